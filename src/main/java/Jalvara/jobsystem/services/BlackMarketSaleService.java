/*
 * Sells plain stacks of one material from a player's storage slots for money, paying through
 * EconomyTransactions. When an audit log manager exists, each sale is recorded there.
 * countEligible reports how many items qualify, and sell removes up to a limit and returns the
 * quantity and payout, or null when no sale happens. The static ACTIVE set is shared by all calls
 * and keeps one sale per player at a time.
 */
package Jalvara.jobsystem.services;

import Jalvara.jobsystem.JobSystem;
import Jalvara.jobsystem.utils.EconomyTransactions;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public final class BlackMarketSaleService {
    // Players with a sale in progress; blocks overlapping sales for the same player.
    private static final Set<UUID> ACTIVE = ConcurrentHashMap.newKeySet();

    private BlackMarketSaleService() {}

    public record Sale(int amount, double paid) {}

    /**
     * Only stacks without item meta count, so renamed, enchanted or otherwise modified items of
     * the same type are left alone.
     */
    private static boolean eligible(ItemStack item, Material material) {
        return item != null && item.getType() == material && !item.hasItemMeta();
    }

    public static int countEligible(Player player, Material material) {
        if (player == null || material == null) return 0;
        int total = 0;
        for (ItemStack item : player.getInventory().getStorageContents()) {
            if (eligible(item, material)) total += item.getAmount();
        }
        return total;
    }

    /**
     * Returns null if the player is offline, in creative or spectator, or already selling. It also
     * returns null if the arguments are invalid, nothing matched, or the deposit failed or threw;
     * in those last cases the original slots are put back.
     */
    public static Sale sell(JobSystem plugin, Player player, Material material, double unitPrice, int limit) {
        if (player == null || !player.isOnline()) return null;
        if (player.getGameMode() == GameMode.CREATIVE || player.getGameMode() == GameMode.SPECTATOR) return null;
        // add is false when the id is already present; from here on the finally block removes the
        // id on every path.
        if (!ACTIVE.add(player.getUniqueId())) return null;
        try {
            if (material == null || !material.isItem() || limit <= 0 || !Double.isFinite(unitPrice) || unitPrice <= 0.0D) {
                return null;
            }

            // Stacks are cloned into updated, so the changes below leave original's stacks as they
            // were for a rollback.
            ItemStack[] original = player.getInventory().getStorageContents();
            ItemStack[] updated = new ItemStack[original.length];
            for (int i = 0; i < original.length; i++) updated[i] = original[i] == null ? null : original[i].clone();

            int remaining = limit;
            int sold = 0;
            // Slots are taken in index order until the limit is met. For example, a limit of 40
            // over stacks of 32 and 16 takes all 32 and then 8 of the 16, leaving 8 in that slot.
            for (int i = 0; i < updated.length && remaining > 0; i++) {
                ItemStack item = updated[i];
                if (!eligible(item, material)) continue;
                int take = Math.min(remaining, item.getAmount());
                sold += take;
                remaining -= take;
                if (take == item.getAmount()) updated[i] = null;
                else item.setAmount(item.getAmount() - take);
            }

            // A product that overflows to infinity is rejected on the next line, before the
            // inventory is changed.
            double payout = sold * unitPrice;
            if (sold == 0 || !Double.isFinite(payout) || payout <= 0.0D) return null;

            // Items are removed first and restored if the payout does not go through.
            player.getInventory().setStorageContents(updated);
            try {
                if (!EconomyTransactions.deposit(plugin, player, payout)) {
                    player.getInventory().setStorageContents(original);
                    return null;
                }
            } catch (RuntimeException ex) {
                player.getInventory().setStorageContents(original);
                plugin.getLogger().warning("Black Market payout failed for " + player.getUniqueId() + ": " + ex.getMessage());
                return null;
            }

            if (plugin.getAuditLogManager() != null) {
                plugin.getAuditLogManager().job("Black Market sale player=" + player.getUniqueId()
                        + " material=" + material + " quantity=" + sold + " payout=" + payout);
            }
            return new Sale(sold, payout);
        } finally {
            ACTIVE.remove(player.getUniqueId());
        }
    }
}
