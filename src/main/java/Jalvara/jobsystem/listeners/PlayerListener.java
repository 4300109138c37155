package Jalvara.jobsystem.listeners;

import Jalvara.jobsystem.JobSystem;
import Jalvara.jobsystem.guis.GuiBuilder;
import Jalvara.jobsystem.managers.DataManager;
import Jalvara.jobsystem.utils.Lang;
import Jalvara.jobsystem.utils.SchedulerUtil;

import java.util.UUID;

import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityToggleGlideEvent;
import org.bukkit.event.inventory.CraftItemEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerFishEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.ItemStack;

/**
 * Player lifecycle hooks, the chat input that menus wait for, smuggling movement, and the
 * fisherman and crafter rewards.
 */
public class PlayerListener implements Listener {
    private final JobSystem plugin;

    public PlayerListener(JobSystem plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        if (plugin.getStatisticsManager() != null) plugin.getStatisticsManager().handleJoin(player);
        // Rolls daily and weekly missions over when a period ended while the player was away.
        if (plugin.getQuestManager() != null) plugin.getQuestManager().checkAndResetQuests(player.getUniqueId());
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        UUID id = player.getUniqueId();
        // A chat input still awaited is dropped, so the next chat line after rejoining is chat.
        DataManager.JobPlayer jobPlayer = plugin.getDataManager().getJobPlayer(id);
        jobPlayer.bankAction = "";
        plugin.getCompanyManager().pendingRoleCreation.remove(id);
        plugin.getSmuggleManager().handleQuit(player);
        if (plugin.getStatisticsManager() != null) plugin.getStatisticsManager().handleQuit(player);
        plugin.getHudManager().handleQuit(player);
        plugin.getAchievementManager().unload(id);
        plugin.getJobEquipmentManager().invalidate(id);
        plugin.getAntiExploitManager().forget(id);
        // handleQuit wrote the statistics into the player's stored state; the save is debounced.
        plugin.getDataManager().savePlayerData();
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onMove(PlayerMoveEvent event) {
        plugin.getSmuggleManager().handleMove(event.getPlayer(), event.getTo());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onTeleport(PlayerTeleportEvent event) {
        plugin.getSmuggleManager().handleTeleport(event.getPlayer());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onGlide(EntityToggleGlideEvent event) {
        // Only starting to glide counts; landing does not.
        if (event.getEntity() instanceof Player player && event.isGliding()) plugin.getSmuggleManager().handleGlide(player);
    }

    /**
     * Runs first and cancels the line when a menu waits for typed input: a company role name or a
     * bank amount. The work itself runs on the player's thread, because chat arrives async.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onChat(AsyncPlayerChatEvent event) {
        Player player = event.getPlayer();
        UUID id = player.getUniqueId();
        String message = event.getMessage().trim();
        if (plugin.getCompanyManager().pendingRoleCreation.contains(id)) {
            event.setCancelled(true);
            SchedulerUtil.runEntity(plugin, player, () -> plugin.getCompanyManager().finishRoleCreation(player, message));
            return;
        }
        if (!plugin.getDataManager().hasPendingBankAction(id)) return;
        event.setCancelled(true);
        DataManager.JobPlayer jobPlayer = plugin.getDataManager().getJobPlayer(id);
        String action = jobPlayer.bankAction;
        // Cleared at once, so a second line typed before the task runs is chat again.
        jobPlayer.bankAction = "";
        // The bank menu opens again afterwards, showing the new balance.
        SchedulerUtil.runEntity(plugin, player, () -> {
            double amount;
            try {
                amount = Double.parseDouble(message.replace(',', '.'));
            } catch (NumberFormatException ex) {
                amount = -1.0D;
            }
            if (message.equalsIgnoreCase("cancel")) player.sendMessage(Lang.get("bank_cancelled"));
            else if (!Double.isFinite(amount) || amount <= 0.0D) player.sendMessage(Lang.get("bank_invalid_amount"));
            else if (action.equals("deposit")) plugin.getBankManager().deposit(player, amount);
            else plugin.getBankManager().withdraw(player, amount);
            GuiBuilder.openBankMenu(player, plugin);
        });
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onFish(PlayerFishEvent event) {
        if (event.getState() != PlayerFishEvent.State.CAUGHT_FISH || !(event.getCaught() instanceof Item caught)) return;
        Player player = event.getPlayer();
        if (!plugin.getAntiExploitManager().canRewardPlayer(player)) return;
        ItemStack stack = caught.getItemStack();
        if (stack == null || stack.getType() == Material.AIR) return;
        // Counted for every player, like mob kills, even when no fisherman reward follows.
        if (plugin.getStatisticsManager() != null) plugin.getStatisticsManager().recordFishCaught(player, 1);
        if (!plugin.getDataManager().getJobPlayer(player.getUniqueId()).jobs.containsKey("fisherman")) return;

        // A catch without its own entry pays fish.ANY (RewardService falls back to it).
        String path = "fish." + stack.getType().name();
        boolean rewarded = plugin.getDataManager().processJobAction(player, "fisherman", path, 1, "FISH");
        if (rewarded && plugin.getQuestManager() != null) {
            plugin.getQuestManager().updateQuest(player, "fisherman", "FISH", 1);
        }
    }

    /**
     * Shift-click counts up to eight crafts, limited by ingredients and free inventory space, capped
     * at 64 items, as for the engineer.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onCraft(CraftItemEvent event) {
        if (!(event.getWhoClicked() instanceof Player player)) return;
        if (!plugin.getAntiExploitManager().canRewardPlayer(player)) return;
        if (!plugin.getDataManager().getJobPlayer(player.getUniqueId()).jobs.containsKey("crafter")) return;
        ItemStack result = event.getRecipe() == null ? null : event.getRecipe().getResult();
        if (result == null || result.getType() == Material.AIR) return;

        String path = "crafting." + result.getType().name();
        YamlConfiguration config = plugin.getDataManager().jobConfigs.get("crafter");
        if (config == null || !config.contains(path)) return;
        int amount = Math.max(1, result.getAmount());
        if (event.isShiftClick()) amount = EngineerListener.shiftCraftAmount(event, player, result, amount);
        if (amount <= 0) return;
        boolean rewarded = plugin.getDataManager().processJobAction(player, "crafter", path, amount, "CRAFT");
        if (rewarded && plugin.getQuestManager() != null) {
            plugin.getQuestManager().updateQuest(player, "crafter", "CRAFT", amount);
        }
    }
}
