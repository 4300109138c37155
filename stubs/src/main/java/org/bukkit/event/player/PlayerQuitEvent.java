// Stand-in for Bukkit's PlayerQuitEvent, written from the plug-in's calls.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public class PlayerQuitEvent extends PlayerEvent {
    private final String message;

    public PlayerQuitEvent(Player player, String message) { super(player); this.message = message; }

    public String getQuitMessage() { return message; }
}
