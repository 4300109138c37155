/*
 * Turns block placements and crafts of redstone, rail, copper and similar utility materials into
 * Engineer job progress. Both handlers filter the material by name, pass an action key
 * ("blocks.<MATERIAL>" or "items.<MATERIAL>") and a count to the data manager, and advance the
 * Engineer quest only when the data manager accepts the action. Placements must also pass the
 * anti-exploit manager, and their position is stored in the data manager's placed-block set. A
 * shift-click craft's count comes from shiftCraftAmount, which weighs the ingredient grid against
 * free inventory space.
 */
package Jalvara.jobsystem.listeners;

import Jalvara.jobsystem.JobSystem;
import Jalvara.jobsystem.position.BlockPosition;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.inventory.ItemStack;

/**
 * Handles Engineer job rewards for placing and crafting redstone/utility items.
 */
public final class EngineerListener implements Listener {
    
    private final JobSystem plugin;
    
    public EngineerListener(JobSystem plugin) {
        this.plugin = plugin;
    }
    
    /**
     * Rewards Engineer for redstone/utility blocks placed by a player.
     * Placements rejected by the anti-exploit manager are not rewarded.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onEngineerPlace(BlockPlaceEvent event) {
        Player player = event.getPlayer();
        Material type = event.getBlock().getType();
        // The cheap name filter runs first, so the anti-exploit manager is only consulted for
        // Engineer blocks.
        if (!isEngineerBlock(type)) return;
        if (!plugin.getAntiExploitManager().canRewardPlace(player, event.getBlock())) return;
        // The position is stored before the job action, so it stays recorded even when
        // processJobAction rejects the reward.
        plugin.getDataManager().placedBlocks.add(BlockPosition.from(event.getBlock()));
        boolean accepted = plugin.getDataManager().processJobAction(player, "engineer", "blocks." + type.name(), 1);
        if (accepted && plugin.getQuestManager() != null) {
            plugin.getQuestManager().updateQuest(player, "engineer", "PLACE", 1);
        }
    }
    
    /**
     * Rewards Engineer for crafting machine/redstone/rail items.
     * Shift-click counts up to eight crafts, limited by ingredients and free inventory space, capped at 64 items.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onEngineerCraft(org.bukkit.event.inventory.CraftItemEvent event) {
        if (!(event.getWhoClicked() instanceof Player player)) return;
        ItemStack result = event.getRecipe() == null ? null : event.getRecipe().getResult();
        if (result == null || result.getType() == Material.AIR) return;
        Material type = result.getType();
        if (!isEngineerItem(type)) return;
        // Math.max keeps the count at least 1 even if the recipe result reports an amount of 0.
        int amount = Math.max(1, result.getAmount());
        if (event.isShiftClick()) amount = shiftCraftAmount(event, player, result, amount);
        // A shift-click with an empty grid or no inventory room yields 0, and no reward is given.
        if (amount <= 0) return;
        boolean accepted = plugin.getDataManager().processJobAction(player, "engineer", "items." + type.name(), amount);
        if (accepted && plugin.getQuestManager() != null) {
            plugin.getQuestManager().updateQuest(player, "engineer", "CRAFT", amount);
        }
    }
    
    /**
     * The items a shift-click crafts: up to eight crafts, as many as the smallest ingredient stack
     * and the free inventory space allow, capped at 64 items; 0 when nothing is crafted.
     */
    static int shiftCraftAmount(org.bukkit.event.inventory.CraftItemEvent event, Player player, ItemStack result, int amount) {
        // Example: a recipe giving 16 items, a smallest ingredient stack of 5 and room for 20
        // crafts gives min(5, 20) = 5 crafts, and 16 * 5 = 80 is capped to 64.
        int crafts = Math.min(maxShiftCrafts(event.getInventory().getMatrix()), fittingCrafts(player, result));
        return Math.min(64, amount * Math.min(8, crafts));
    }
    
    static int maxShiftCrafts(ItemStack[] matrix) {
        // Integer.MAX_VALUE means no non-air ingredient was seen, so a null or all-empty grid
        // returns 0 instead of the sentinel.
        int min = Integer.MAX_VALUE;
        if (matrix != null) {
            for (ItemStack it : matrix) {
                if (it != null && it.getType() != Material.AIR) min = Math.min(min, it.getAmount());
            }
        }
        return min == Integer.MAX_VALUE ? 0 : min;
    }
    
    private static int fittingCrafts(Player player, ItemStack result) {
        // An empty slot takes a full stack of the result, a matching stack adds only what it
        // lacks, and other slots add nothing; dividing by the items per craft gives whole crafts,
        // e.g. two empty 64-stack slots with 16 per craft give 128 / 16 = 8.
        int per = Math.max(1, result.getAmount());
        int space = 0;
        for (ItemStack slot : player.getInventory().getStorageContents()) {
            if (slot == null || slot.getType() == Material.AIR) {
                space += result.getMaxStackSize();
            } else if (slot.isSimilar(result)) {
                space += Math.max(0, slot.getMaxStackSize() - slot.getAmount());
            }
        }
        return space / per;
    }
    
    private boolean isEngineerBlock(Material type) {
        // Non-block materials are rejected, names are matched as substrings for families such as
        // any name containing COPPER or RAIL, and the last four names must match exactly.
        if (type == null || !type.isBlock()) return false;
        String name = type.name().toUpperCase(java.util.Locale.ROOT);
        return name.contains("REDSTONE")
                || name.contains("RAIL")
                || name.contains("PISTON")
                || name.contains("OBSERVER")
                || name.contains("DISPENSER")
                || name.contains("DROPPER")
                || name.contains("HOPPER")
                || name.contains("COMPARATOR")
                || name.contains("REPEATER")
                || name.contains("COPPER")
                || name.equals("TARGET")
                || name.equals("SCULK_SENSOR")
                || name.equals("CALIBRATED_SCULK_SENSOR")
                || name.equals("DAYLIGHT_DETECTOR");
    }
    
    private boolean isEngineerItem(Material type) {
        // Same name families as isEngineerBlock, but with no block requirement and no sculk
        // sensors in the exact-name list.
        if (type == null) return false;
        String name = type.name().toUpperCase(java.util.Locale.ROOT);
        return name.contains("REDSTONE")
                || name.contains("RAIL")
                || name.contains("PISTON")
                || name.contains("OBSERVER")
                || name.contains("DISPENSER")
                || name.contains("DROPPER")
                || name.contains("HOPPER")
                || name.contains("COMPARATOR")
                || name.contains("REPEATER")
                || name.contains("COPPER")
                || name.equals("TARGET")
                || name.equals("DAYLIGHT_DETECTOR");
    }
}
