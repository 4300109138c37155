/*
 * Rewards players who hold the enchanter job when they enchant an item, passing the clamped level
 * cost to the data manager and, only when that call reports a reward, to the quest manager as
 * ENCHANT progress.
 */
package Jalvara.jobsystem.listeners;

import Jalvara.jobsystem.JobSystem;
import Jalvara.jobsystem.managers.DataManager;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.enchantment.EnchantItemEvent;

public class EnchanterListener implements Listener {
    private static final String JOB = "enchanter";
    private final JobSystem plugin;

    public EnchanterListener(JobSystem plugin) {
        this.plugin = plugin;
    }

    /**
     * MONITOR priority with ignoreCancelled means this runs after other handlers and skips
     * cancelled enchants.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onEnchant(EnchantItemEvent event) {
        Player player = event.getEnchanter();
        DataManager.JobPlayer jobPlayer = plugin.getDataManager().getJobPlayer(player.getUniqueId());
        if (!jobPlayer.jobs.containsKey(JOB)) return;

        // Keeps the amount within 1..30, so a cost of 0 counts as 1 and a cost of 45 counts as 30.
        int amount = Math.max(1, Math.min(30, event.getExpLevelCost()));
        boolean rewarded = plugin.getDataManager().processJobAction(player, JOB, "actions.enchant", amount);
        // Quest progress is skipped when there is no quest manager or no reward was given.
        if (rewarded && plugin.getQuestManager() != null) {
            plugin.getQuestManager().updateQuest(player, JOB, "ENCHANT", amount);
        }
    }
}
