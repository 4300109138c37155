/*
 * Pluggable check, identified by a name, of whether a player may break or place a block.
 */
package Jalvara.jobsystem.protection;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;

public interface ProtectionHook {
    String name();

    boolean canBreak(Player player, Block block);

    boolean canPlace(Player player, Block block);
}
