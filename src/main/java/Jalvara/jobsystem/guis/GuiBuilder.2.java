package Jalvara.jobsystem.guis;

import Jalvara.jobsystem.JobSystem;
import Jalvara.jobsystem.model.JobDefinition;
import Jalvara.jobsystem.model.JobRegistry;
import Jalvara.jobsystem.utils.GuiPlaceholderUtil;
import Jalvara.jobsystem.utils.Lang;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public class GuiBuilder {

    public static void openMarketMenu(Player p, JobSystem plugin) {
        Inventory gui = Bukkit.createInventory(new JobGuiHolder(GuiType.MARKET), 54, Lang.getNoPrefix("gui_market"));
        
        ItemStack bg = createGuiItem(Material.BLACK_STAINED_GLASS_PANE, " ");
        ItemStack frame = createGuiItem(Material.ORANGE_STAINED_GLASS_PANE, " ");
        ItemStack accent = createGuiItem(Material.YELLOW_STAINED_GLASS_PANE, " ");
        // The background fills every slot first, so the frame and items set later replace it.
        for (int i = 0; i < gui.getSize(); i++) gui.setItem(i, bg);
        for (int i = 0; i < 9; i++) {
            gui.setItem(i, frame);
            gui.setItem(45 + i, frame);
        }
        // Only rows 1 to 4 get side panes here, because rows 0 and 5 were fully framed above.
        for (int row = 1; row <= 4; row++) {
            gui.setItem(row * 9, frame);
            gui.setItem(row * 9 + 8, frame);
        }
        gui.setItem(3, accent);
        gui.setItem(4, accent);
        gui.setItem(5, accent);

        int high = 0;
        int normal = 0;
        int low = 0;
        double total = 0.0;
        int counted = 0;
        for (JobDefinition d : JobRegistry.jobs()) {
            // A job with no stored multiplier is treated as 1.00, which falls in the stable band.
            double multi = plugin.getFeatureManager().ecoMultipliers.getOrDefault(d.key(), 1.00);
            // Both bounds are inclusive, so 1.10 counts as hot and 0.90 as cold. The same
            // thresholds are repeated for the icons below and must stay in step with these counts.
            if (multi >= 1.10) {
                high++;
            } else if (multi <= 0.90) {
                low++;
            } else {
                normal++;
            }
            total += multi;
            counted++;
        }
        // With no registered jobs the average falls back to 1.0 (shown as 100%) instead of
        // dividing by zero. Example: multipliers 1.2, 0.8 and 1.0 average to 1.0, which rounds to
        // 100.
        double average = counted == 0 ? 1.0 : total / counted;
        // This overwrites the accent pane placed at slot 4, so only slots 3 and 5 keep the accent.
        gui.setItem(4, createGuiItem(Material.COMPASS, Lang.getNoPrefix("market_dashboard_title"), Arrays.asList(
                Lang.getNoPrefix("market_dashboard_average").replace("%percent%", String.valueOf(Math.round(average * 100))),
                Lang.getNoPrefix("market_dashboard_hot").replace("%count%", String.valueOf(high)),
                Lang.getNoPrefix("market_dashboard_stable").replace("%count%", String.valueOf(normal)),
                Lang.getNoPrefix("market_dashboard_cold").replace("%count%", String.valueOf(low)),
                "",
                Lang.getNoPrefix("market_dashboard_hint"))));

        // These are the 21 inner slots of rows 1 to 3, inside the frame. Jobs beyond the 21st get
        // no icon, but they are still counted in the dashboard above.
        int[] slots = {10, 11, 12, 13, 14, 15, 16, 19, 20, 21, 22, 23, 24, 25, 28, 29, 30, 31, 32, 33, 34};
        int index = 0;
        for(JobDefinition d : JobRegistry.jobs()) {
            if (index >= slots.length) {
                break;
            }
            double multi = plugin.getFeatureManager().ecoMultipliers.getOrDefault(d.key(), 1.00);
            String state = multi >= 1.10 ? Lang.getNoPrefix("market_high") : (multi <= 0.90 ? Lang.getNoPrefix("market_low") : Lang.getNoPrefix("market_normal"));
            String color = multi >= 1.10 ? "§a" : (multi <= 0.90 ? "§c" : "§e");
            String trend = multi >= 1.10 ? "§a▲" : (multi <= 0.90 ? "§c▼" : "§e●");
            List<String> lore = new ArrayList<>();
            lore.add("§8" + "─────" + "─────" + "─────" + "─────");
            // The percentage is the multiplier rounded, e.g. 1.15 becomes 115.
            lore.add(Lang.getNoPrefix("market_payout_line").replace("%trend%", trend).replace("%percent%", String.valueOf(Math.round(multi * 100))));
            lore.add(Lang.getNoPrefix("market_state_line").replace("%state%", color + state));
            lore.add("");
            lore.add(Lang.getNoPrefix(multi >= 1.10 ? "market_tip_high" : (multi <= 0.90 ? "market_tip_low" : "market_tip_normal")));
            gui.setItem(slots[index++], createJobIcon(plugin, d, color + "§l" + d.key().toUpperCase(), lore));
        }
        // The legend and action items sit on the bottom frame row and replace those frame panes.
        gui.setItem(47, createGuiItem(Material.EMERALD, Lang.getNoPrefix("market_legend_high"), Collections.singletonList(Lang.getNoPrefix("market_legend_high_lore"))));
        gui.setItem(48, createGuiItem(Material.GOLD_INGOT, Lang.getNoPrefix("market_legend_normal"), Collections.singletonList(Lang.getNoPrefix("market_legend_normal_lore"))));
        gui.setItem(49, createGuiItem(Material.REDSTONE, Lang.getNoPrefix("market_legend_low"), Collections.singletonList(Lang.getNoPrefix("market_legend_low_lore"))));
        gui.setItem(51, createActionItem(plugin, Material.CHEST, Lang.getNoPrefix("marketplace_button"), "open_profession_marketplace", Lang.getNoPrefix("marketplace_button_lore")));
        addBackButton(gui, plugin, 53);
        GuiPlaceholderUtil.open(p, gui);
    }

    public static void openBankMenu(Player p, JobSystem plugin) {
        Inventory gui = Bukkit.createInventory(new JobGuiHolder(GuiType.BANK), 27, Lang.getNoPrefix("gui_bank"));
        ItemStack bg = createGuiItem(Material.BLACK_STAINED_GLASS_PANE, " "); for(int i=0; i<27; i++) gui.setItem(i, bg);
        double currentBank = plugin.getBankManager().getBalance(p);
        // The configured rate is a fraction turned into a percent, e.g. 0.02 shows as 2.0.
        double rate = plugin.getConfigManager().getSettings().getDouble("bank.interest-rate", 0.02) * 100.0;
        // The language entry may hold several lines separated by newline characters. Each one
        // becomes its own lore line.
        List<String> infoLore = new ArrayList<>(Arrays.asList(Lang.getNoPrefix("bank_info_lore").replace("%rate%", String.valueOf(rate)).split("\n")));
        infoLore.add("");
        infoLore.add(Lang.getNoPrefix("bank_mode").replace("%mode%", plugin.getBankManager().isVaultMirror() ? Lang.getNoPrefix("bank_mode_vault") : Lang.getNoPrefix("bank_mode_internal"))); gui.setItem(13, createGuiItem(Material.GOLD_BLOCK, Lang.getNoPrefix("bank_info_title"), infoLore));
        String balanceLore = Lang.getNoPrefix("bank_balance").replace("%amount%", plugin.getEcon().format(currentBank));
        // In mirror mode slots 11 and 15 show mirror and sync items instead of deposit and
        // withdraw.
        if (plugin.getBankManager().isVaultMirror()) {
            gui.setItem(11, createGuiItem(Material.LIME_DYE, Lang.getNoPrefix("bank_vault_mirror_title"), Arrays.asList(balanceLore, Lang.getNoPrefix("bank_vault_mirror_lore"))));
            gui.setItem(15, createGuiItem(Material.GRAY_DYE, Lang.getNoPrefix("bank_vault_mirror_sync"), Arrays.asList(Lang.getNoPrefix("bank_vault_mirror_sync_lore"))));
        } else {
            gui.setItem(11, createGuiItem(Material.GOLD_INGOT, Lang.getNoPrefix("bank_deposit_item"), Arrays.asList(balanceLore))); 
            gui.setItem(15, createGuiItem(Material.REDSTONE, Lang.getNoPrefix("bank_withdraw_item"), Arrays.asList(balanceLore)));
        }
        addBackButton(gui, plugin, 26);
        GuiPlaceholderUtil.open(p, gui);
    }

}
