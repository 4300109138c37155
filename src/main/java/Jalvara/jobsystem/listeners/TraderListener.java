/*
 * Pays trader-job players for taking an item from a villager's trade result slot. The reward comes
 * from the trades.<MATERIAL> entry and is paid through DataManager.processJobAction. TRADE
 * missions move on only when that call reports a reward. The handler runs at MONITOR and skips
 * cancelled clicks, so it acts only on clicks that earlier listeners let through. The checks run
 * in this order: slot, clicker, result, cursor, anti-exploit, job membership, then the config
 * entry.
 */
package Jalvara.jobsystem.listeners;

import Jalvara.jobsystem.JobSystem;

import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.ItemStack;

/**
 * Pays the trader for taking the result of a villager trade (trades.<MATERIAL>).
 */
public final class TraderListener implements Listener {
    private static final String JOB = "trader";
    private final JobSystem plugin;

    public TraderListener(JobSystem plugin) { this.plugin = plugin; }

    /**
     * Counts the items of the taken result once per click; a shift-click that repeats the trade
     * still counts one result.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onTrade(InventoryClickEvent event) {
        // Only the merchant result slot counts, so clicks on the trade inputs or on the player's
        // own inventory return at once.
        if (event.getInventory().getType() != InventoryType.MERCHANT || event.getSlotType() != InventoryType.SlotType.RESULT) return;
        if (!(event.getWhoClicked() instanceof Player player)) return;
        ItemStack result = event.getCurrentItem();
        if (result == null || result.getType() == Material.AIR) return;
        ItemStack cursor = event.getCursor();
        // A plain click with an item already on the cursor is skipped when that item differs from
        // the result or the two would overflow one stack. For example, 60 held plus a result of 5
        // exceeds 64. Shift-clicks skip this test.
        if (!event.isShiftClick() && cursor != null && cursor.getType() != Material.AIR
                && (!cursor.isSimilar(result) || cursor.getAmount() + result.getAmount() > cursor.getMaxStackSize())) return;
        if (!plugin.getAntiExploitManager().canRewardPlayer(player)) return;
        if (!plugin.getDataManager().getJobPlayer(player.getUniqueId()).jobs.containsKey(JOB)) return;

        String path = "trades." + result.getType().name();
        YamlConfiguration config = plugin.getDataManager().jobConfigs.get(JOB);
        if (config == null || !config.contains(path)) return;
        int amount = Math.max(1, result.getAmount());
        boolean rewarded = plugin.getDataManager().processJobAction(player, JOB, path, amount, "TRADE");
        if (rewarded && plugin.getQuestManager() != null) {
            plugin.getQuestManager().updateQuest(player, JOB, "TRADE", amount);
        }
    }
}
