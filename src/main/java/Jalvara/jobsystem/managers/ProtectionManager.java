/*
 * Decides whether a player may break or place a block by asking each registered protection hook in
 * turn. The first hook that denies, or that throws, ends the check with false. Only
 * EventProtectionHook is registered. The named third-party plugins are only detected and logged at
 * construction, and are reported through getDetectedHooks.
 */
package Jalvara.jobsystem.managers;

import Jalvara.jobsystem.JobSystem;
import Jalvara.jobsystem.protection.EventProtectionHook;
import Jalvara.jobsystem.protection.ProtectionHook;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;

public final class ProtectionManager {
    private final JobSystem plugin;
    /**
     * Hooks consulted by canBreak and canPlace, in insertion order. This list is filled only once,
     * in the constructor.
     */
    private final List<ProtectionHook> hooks = new ArrayList<>();
    /**
     * Names of the optional plugins found at startup, used only for reporting.
     */
    private final List<String> detectedHooks = new ArrayList<>();

    public ProtectionManager(JobSystem plugin) {
        this.plugin = plugin;
        registerHooks();
    }

    private void registerHooks() {
        hooks.add(new EventProtectionHook(plugin));
        logOptional("WorldGuard");
        logOptional("GriefPrevention");
        logOptional("Lands");
        logOptional("Towny");
        logOptional("Residence");
        logOptional("PlotSquared");
    }

    private void logOptional(String name) {
        // A name is recorded only when the server's plugin manager knows a plugin by that exact
        // name.
        if (Bukkit.getPluginManager().getPlugin(name) == null) return;
        detectedHooks.add(name);
        plugin.getLogger().info("Detected optional protection plugin: " + name + " (handled via Bukkit cancelled events / optional hooks).");
    }

    public String getDetectedHooks() {
        // Returns "none" when nothing was found; otherwise a comma-separated list in detection
        // order.
        return detectedHooks.isEmpty() ? "none" : String.join(", ", detectedHooks);
    }

    public boolean canBreak(Player player, Block block) {
        for (ProtectionHook hook : hooks) {
            try {
                if (!hook.canBreak(player, block)) return false;
            } catch (Throwable throwable) {
                plugin.getLogger().warning("Protection hook failed: " + hook.name() + " - " + throwable.getMessage());
                return false;
            }
        }
        return true;
    }

    public boolean canPlace(Player player, Block block) {
        for (ProtectionHook hook : hooks) {
            try {
                if (!hook.canPlace(player, block)) return false;
            } catch (Throwable throwable) {
                plugin.getLogger().warning("Protection hook failed: " + hook.name() + " - " + throwable.getMessage());
                return false;
            }
        }
        return true;
    }
}
