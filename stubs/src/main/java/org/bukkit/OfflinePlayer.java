// Stand-in for Bukkit's OfflinePlayer, written from the plug-in's calls.
package org.bukkit;

import java.util.UUID;
import org.bukkit.entity.Player;

public interface OfflinePlayer {
    String getName();
    UUID getUniqueId();
    boolean isOnline();
    Player getPlayer();
    boolean hasPlayedBefore();
    long getFirstPlayed();
    long getLastPlayed();
    boolean isOp();
}
