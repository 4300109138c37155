/*
 * Decides whether a player may break a block by firing a synthetic BlockBreakEvent and checking
 * whether any listener cancelled it; placing is always allowed. A per-thread flag marks the probe
 * so listeners can tell it apart through isProtectionCheck. A canBreak call nested inside the
 * probe returns true instead of firing again.
 */
package Jalvara.jobsystem.protection;

import Jalvara.jobsystem.JobSystem;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.block.BlockBreakEvent;

public final class EventProtectionHook implements ProtectionHook {
    private static final ThreadLocal<Boolean> PROTECTION_CHECK = ThreadLocal.withInitial(() -> false);

    private final JobSystem plugin;

    public EventProtectionHook(JobSystem plugin) {
        this.plugin = plugin;
    }

    @Override
    public String name() {
        return "BukkitEvent";
    }

    @Override
    public boolean canBreak(Player player, Block block) {
        if (PROTECTION_CHECK.get()) {
            return true;
        }
        BlockBreakEvent event = new BlockBreakEvent(block, player);
        // Cleared in finally so that a listener exception cannot leave the flag stuck on for this
        // thread.
        PROTECTION_CHECK.set(true);
        try {
            plugin.getServer().getPluginManager().callEvent(event);
        } finally {
            PROTECTION_CHECK.set(false);
        }
        return !event.isCancelled();
    }

    @Override
    public boolean canPlace(Player player, Block block) {
        return true;
    }

    public static boolean isProtectionCheck() {
        return PROTECTION_CHECK.get();
    }
}
