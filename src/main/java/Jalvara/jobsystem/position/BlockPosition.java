/*
 * Identifies a block by world UID and coordinates; record equality makes equal positions usable as
 * map or set keys.
 */
package Jalvara.jobsystem.position;

import java.util.UUID;

import org.bukkit.World;
import org.bukkit.block.Block;

public record BlockPosition(UUID worldId, int x, int y, int z) {
    public static BlockPosition from(Block block) {
        World world = block.getWorld();
        return new BlockPosition(world.getUID(), block.getX(), block.getY(), block.getZ());
    }
}
