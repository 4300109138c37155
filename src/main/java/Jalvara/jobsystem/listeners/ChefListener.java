/*
 * Pays the chef job when a player takes items out of a furnace: the extracted material is looked
 * up under "cook." in the chef config, and the extracted amount is paid and counted toward COOK
 * quests.
 */
package Jalvara.jobsystem.listeners;

import Jalvara.jobsystem.JobSystem;
import Jalvara.jobsystem.managers.DataManager;

import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.FurnaceExtractEvent;

public final class ChefListener implements Listener {
    private static final String JOB = "chef";
    private final JobSystem plugin;

    public ChefListener(JobSystem plugin) { this.plugin = plugin; }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onFurnaceExtract(FurnaceExtractEvent event) {
        Player player = event.getPlayer();
        // The anti-exploit check runs before any job or config lookup.
        if (!plugin.getAntiExploitManager().canRewardPlayer(player)) return;

        DataManager.JobPlayer jobPlayer = plugin.getDataManager().getJobPlayer(player.getUniqueId());
        if (!jobPlayer.jobs.containsKey(JOB)) return;

        Material result = event.getItemType();
        // A negative amount is clamped to 0, so it stops at the next check along with an empty
        // extraction.
        int amount = Math.max(0, event.getItemAmount());
        if (result == null || result.isAir() || amount <= 0) return;

        // For example, extracting 8 COOKED_BEEF looks up "cook.COOKED_BEEF" with amount 8, and an
        // accepted reward adds 8 quest progress.
        String path = "cook." + result.name();
        YamlConfiguration config = plugin.getDataManager().jobConfigs.get(JOB);
        if (config == null || !config.contains(path)) return;

        boolean rewarded = plugin.getDataManager().processJobAction(player, JOB, path, amount, "COOK");
        if (rewarded && plugin.getQuestManager() != null) {
            plugin.getQuestManager().updateQuest(player, JOB, "COOK", amount);
        }
    }
}
