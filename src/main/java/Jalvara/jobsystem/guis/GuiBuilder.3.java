package Jalvara.jobsystem.guis;

import Jalvara.jobsystem.JobSystem;
import Jalvara.jobsystem.managers.CityTreasuryManager;
import Jalvara.jobsystem.managers.DataManager;
import Jalvara.jobsystem.managers.MayorCivicManager;
import Jalvara.jobsystem.managers.MayorHistoryManager;
import Jalvara.jobsystem.managers.MayorManager;
import Jalvara.jobsystem.managers.MayorPolicyManager;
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

/**
 * Builds the inventory menus. Each item slot and material is read from the GUI config, with a
 * built-in default for each.
 */
public class GuiBuilder {

    /**
     * Opens the mayor dashboard for the player. Optional managers that are null or disabled hide
     * their buttons, and the mayor-only actions appear only for the active mayor.
     */
    public static void openMayorMenu(Player p, JobSystem plugin) {
        // Every slot is filled with a blank pane first, so any slot that gets no item below still
        // shows a background. Later setItem calls replace the pane in their slot.
        int size = safeInventorySize(plugin.getConfigManager().getGui().getInt("mayor.dashboard.size", 54), 54); Inventory gui = Bukkit.createInventory(new JobGuiHolder(GuiType.MAYOR), size, Lang.getNoPrefix("gui_mayor")); ItemStack bg = createGuiItem(Material.BLACK_STAINED_GLASS_PANE, " "); for(int i=0; i<gui.getSize(); i++) gui.setItem(i, bg);
        
        // Days in office are whole days, rounded down, at 86400000 ms per day. For example, 36
        // hours in office shows 1. Math.max turns a start time later than the current clock into
        // 0. Outside a term, or before a start time is set, the count is 0. An approval of -1
        // marks that no history manager exists. Without a treasury manager, the balance falls back
        // to the raw server tax vault.
        DataManager dm = plugin.getDataManager(); MayorManager mayor = plugin.getMayorManager(); MayorHistoryManager history = plugin.getMayorHistoryManager(); MayorCivicManager civic = plugin.getMayorCivicManager(); MayorPolicyManager policies = plugin.getMayorPolicyManager(); CityTreasuryManager treasury = plugin.getCityTreasuryManager(); boolean isMayor = mayor != null && mayor.isActiveMayor(p); String mayorName = dm.currentMayor == null ? Lang.getNoPrefix("mayor_no_current") : mayor.playerName(dm.currentMayor); long daysInOffice = mayor.phase() == MayorManager.Phase.TERM && mayor.termStartedAt() > 0L ? Math.max(0L, (System.currentTimeMillis() - mayor.termStartedAt()) / 86400000L) : 0L; double approval = history == null ? -1.0D : history.approvalPercent(); double treasuryBalance = treasury == null ? dm.serverTaxVault : treasury.balance();
        
        // Only one countdown line is added, chosen by the current phase. A phase whose timestamp
        // is still 0 shows no countdown. The empty string is a blank spacer line in the lore.
        List<String> infoLore = new ArrayList<>(); infoLore.add(Lang.getNoPrefix("mayor_current").replace("%player%", mayorName)); infoLore.add(Lang.getNoPrefix("mayor_phase").replace("%phase%", mayor.phaseLabel())); if (mayor.phase() == MayorManager.Phase.TERM && mayor.termEndsAt() > 0L) infoLore.add(Lang.getNoPrefix("mayor_term_remaining").replace("%time%", mayor.remainingText(mayor.termEndsAt()))); else if (mayor.phase() == MayorManager.Phase.COOLDOWN && mayor.electionStartsAt() > 0L) infoLore.add(Lang.getNoPrefix("mayor_election_starts_in").replace("%time%", mayor.remainingText(mayor.electionStartsAt()))); else if (mayor.phase() == MayorManager.Phase.ELECTION && mayor.electionEndsAt() > 0L) infoLore.add(Lang.getNoPrefix("mayor_election_ends_in").replace("%time%", mayor.remainingText(mayor.electionEndsAt()))); infoLore.add(""); infoLore.add(Lang.getNoPrefix("mayor_treasury_balance").replace("%amount%", plugin.getEcon().format(treasuryBalance))); infoLore.add(Lang.getNoPrefix("mayor_dashboard_hint"));
        // A slot outside the inventory skips the item instead of failing. An unknown material name
        // falls back to the default. This item is built without an action id, unlike the buttons
        // below.
        int infoSlot = plugin.getConfigManager().getGui().getInt("mayor.dashboard.items.info.slot", 4); Material infoMat = Material.matchMaterial(plugin.getConfigManager().getGui().getString("mayor.dashboard.items.info.material", "NETHER_STAR")); if (infoSlot >= 0 && infoSlot < gui.getSize()) gui.setItem(infoSlot, createGuiItem(infoMat != null ? infoMat : Material.NETHER_STAR, Lang.getNoPrefix("mayor_hall"), infoLore));

        // The mayor card repeats the days in office and approval figures so they show without
        // opening the statistics menu.
        int mayorSlot = plugin.getConfigManager().getGui().getInt("mayor.dashboard.items.mayor.slot", 10); if (mayorSlot >= 0 && mayorSlot < gui.getSize()) { Material matMayor = Material.matchMaterial(plugin.getConfigManager().getGui().getString("mayor.dashboard.items.mayor.material", "PLAYER_HEAD")); List<String> lore = new ArrayList<>(); lore.add(Lang.getNoPrefix("mayor_dashboard_mayor_name").replace("%player%", mayorName)); lore.add(Lang.getNoPrefix("mayor_statistics_days_in_office").replace("%days%", String.valueOf(daysInOffice))); lore.add(Lang.getNoPrefix("mayor_statistics_approval").replace("%approval%", formatApprovalPercent(approval))); lore.add(""); lore.add(Lang.getNoPrefix("mayor_dashboard_mayor_lore")); gui.setItem(mayorSlot, createActionItem(plugin, matMayor != null ? matMayor : Material.PLAYER_HEAD, Lang.getNoPrefix("mayor_dashboard_mayor_title"), "mayor_approval", lore)); }
        // While an election is open, this shows the live voter count and turnout. Otherwise it
        // shows the latest completed election. With no such record it shows 0 votes and a turnout
        // of -1.
        int electionSlot = plugin.getConfigManager().getGui().getInt("mayor.dashboard.items.elections.slot", 12); if (electionSlot >= 0 && electionSlot < gui.getSize()) { Material matElection = Material.matchMaterial(plugin.getConfigManager().getGui().getString("mayor.dashboard.items.elections.material", "BELL")); int votes; double turnout; if (mayor.isElectionOpen()) { votes = mayor.currentElectionVoters(); turnout = mayor.currentElectionTurnoutPercent(); } else { MayorHistoryManager.ElectionRecord latest = history == null ? null : history.latestCompletedRecord(); votes = latest == null ? 0 : latest.totalElectionVotes(); turnout = latest == null ? -1.0D : latest.turnoutPercent(); } List<String> lore = new ArrayList<>(); lore.add(Lang.getNoPrefix("mayor_phase").replace("%phase%", mayor.phaseLabel())); lore.add(Lang.getNoPrefix("mayor_candidates_count").replace("%amount%", String.valueOf(mayor.campaigns().size()))); lore.add(Lang.getNoPrefix("mayor_statistics_total_voters").replace("%amount%", String.valueOf(votes))); lore.add(Lang.getNoPrefix("mayor_statistics_turnout").replace("%turnout%", formatApprovalPercent(turnout))); lore.add(""); lore.add(Lang.getNoPrefix("mayor_dashboard_elections_lore")); gui.setItem(electionSlot, createActionItem(plugin, matElection != null ? matElection : Material.BELL, Lang.getNoPrefix("mayor_dashboard_elections_title"), "mayor_candidates", lore)); }
        // The treasury button appears only when a treasury manager exists and is enabled.
        // Otherwise its slot keeps the background pane.
        int treasurySlot = plugin.getConfigManager().getGui().getInt("mayor.dashboard.items.treasury.slot", 14); if (treasurySlot >= 0 && treasurySlot < gui.getSize() && treasury != null && treasury.enabled()) { Material matTreasury = Material.matchMaterial(plugin.getConfigManager().getGui().getString("mayor.dashboard.items.treasury.material", "GOLD_BLOCK")); gui.setItem(treasurySlot, createActionItem(plugin, matTreasury != null ? matTreasury : Material.GOLD_BLOCK, Lang.getNoPrefix("mayor_treasury_title"), "mayor_treasury", Arrays.asList(Lang.getNoPrefix("mayor_treasury_balance").replace("%amount%", plugin.getEcon().format(treasury.balance())), Lang.getNoPrefix("mayor_statistics_tax_revenue").replace("%amount%", plugin.getEcon().format(treasury.totalServerTaxIncome())), "", Lang.getNoPrefix("mayor_treasury_open_lore")))); }
        // The tax rate is a fraction, shown as a rounded whole percent. For example, 0.075 shows
        // as 8. This item reads the "change_tax" config keys even though it opens the policies
        // menu.
        int policySlot = plugin.getConfigManager().getGui().getInt("mayor.dashboard.items.change_tax.slot", 16); if (policySlot >= 0 && policySlot < gui.getSize() && policies != null && policies.enabled()) { Material matPolicy = Material.matchMaterial(plugin.getConfigManager().getGui().getString("mayor.dashboard.items.change_tax.material", "WRITABLE_BOOK")); gui.setItem(policySlot, createActionItem(plugin, matPolicy != null ? matPolicy : Material.WRITABLE_BOOK, Lang.getNoPrefix("mayor_policies_title"), "mayor_policies", Arrays.asList(Lang.getNoPrefix("mayor_tax_current").replace("%tax%", String.valueOf(Math.round(policies.serverTaxRate() * 100.0D))), Lang.getNoPrefix("mayor_statistics_policy_job_xp").replace("%job%", policies.jobXpJob()).replace("%value%", formatPolicyMultiplier(policies.jobXpMultiplier())), Lang.getNoPrefix("mayor_statistics_policy_job_money").replace("%job%", policies.jobMoneyJob()).replace("%value%", formatPolicyMultiplier(policies.jobMoneyMultiplier())), "", Lang.getNoPrefix("mayor_policies_open_lore")))); }
        int statsSlot = plugin.getConfigManager().getGui().getInt("mayor.dashboard.items.statistics.slot", 28); if (statsSlot >= 0 && statsSlot < gui.getSize()) { Material matStats = Material.matchMaterial(plugin.getConfigManager().getGui().getString("mayor.dashboard.items.statistics.material", "COMPARATOR")); gui.setItem(statsSlot, createActionItem(plugin, matStats != null ? matStats : Material.COMPARATOR, Lang.getNoPrefix("mayor_statistics_title"), "mayor_statistics", Arrays.asList(Lang.getNoPrefix("mayor_statistics_days_in_office").replace("%days%", String.valueOf(daysInOffice)), Lang.getNoPrefix("mayor_statistics_approval").replace("%approval%", formatApprovalPercent(approval)), Lang.getNoPrefix("mayor_statistics_projects_completed").replace("%amount%", String.valueOf(civic == null ? 0L : civic.completedProjects())), "", Lang.getNoPrefix("mayor_statistics_open_lore")))); }
        // Projects need the civic manager present with projects enabled. The statistics item above
        // instead shows 0 completed projects when the civic manager is missing.
        int projectSlot = plugin.getConfigManager().getGui().getInt("mayor.dashboard.items.projects.slot", 30); if (projectSlot >= 0 && projectSlot < gui.getSize() && civic != null && civic.projectsEnabled()) { Material matProject = Material.matchMaterial(plugin.getConfigManager().getGui().getString("mayor.dashboard.items.projects.material", "BEACON")); gui.setItem(projectSlot, createActionItem(plugin, matProject != null ? matProject : Material.BEACON, Lang.getNoPrefix("mayor_projects_title"), "mayor_projects", Arrays.asList(Lang.getNoPrefix("mayor_projects_active").replace("%amount%", String.valueOf(civic.activeProjects().size())), Lang.getNoPrefix("mayor_statistics_projects_completed").replace("%amount%", String.valueOf(civic.completedProjects())), "", Lang.getNoPrefix("mayor_projects_open_lore")))); }
        // With no running referendum, the lore shows a single "none" line instead of the name, the
        // vote counts and the end time.
        int referendumSlot = plugin.getConfigManager().getGui().getInt("mayor.dashboard.items.referendums.slot", 32); if (referendumSlot >= 0 && referendumSlot < gui.getSize() && civic != null && civic.referendumsEnabled()) { Material matReferendum = Material.matchMaterial(plugin.getConfigManager().getGui().getString("mayor.dashboard.items.referendums.material", "LECTERN")); MayorCivicManager.Referendum current = civic.referendum(); List<String> lore = new ArrayList<>(); if (current == null) lore.add(Lang.getNoPrefix("mayor_referendum_none_lore")); else { lore.add(Lang.getNoPrefix("mayor_referendum_current").replace("%proposal%", current.name())); lore.add(Lang.getNoPrefix("mayor_referendum_vote_counts").replace("%yes%", String.valueOf(civic.yesVotes())).replace("%no%", String.valueOf(civic.noVotes()))); lore.add(Lang.getNoPrefix("mayor_referendum_ends_in").replace("%time%", mayor.remainingText(current.endsAt()))); } lore.add(""); lore.add(Lang.getNoPrefix("mayor_referendums_open_lore")); gui.setItem(referendumSlot, createActionItem(plugin, matReferendum != null ? matReferendum : Material.LECTERN, Lang.getNoPrefix("mayor_referendums_title"), "mayor_referendums", lore)); }
        int historySlot = plugin.getConfigManager().getGui().getInt("mayor.dashboard.items.history.slot", 34); if (historySlot >= 0 && historySlot < gui.getSize() && history != null && history.historyEnabled()) { Material matHistory = Material.matchMaterial(plugin.getConfigManager().getGui().getString("mayor.dashboard.items.history.material", "BOOK")); gui.setItem(historySlot, createActionItem(plugin, matHistory != null ? matHistory : Material.BOOK, Lang.getNoPrefix("mayor_history_title"), "mayor_history", Arrays.asList(Lang.getNoPrefix("mayor_history_count").replace("%amount%", String.valueOf(history.history().size())), "", Lang.getNoPrefix("mayor_history_open_lore")))); }
        // These four buttons are added only for the active mayor. The weather and booster costs
        // come from the mayor config, with defaults of 5000 and 50000, and are shown in the item
        // titles.
        if (isMayor) { int statementSlot = plugin.getConfigManager().getGui().getInt("mayor.dashboard.items.tax_history.slot", 37); if (statementSlot >= 0 && statementSlot < gui.getSize()) { Material matStatement = Material.matchMaterial(plugin.getConfigManager().getGui().getString("mayor.dashboard.items.tax_history.material", "PAPER")); gui.setItem(statementSlot, createActionItem(plugin, matStatement != null ? matStatement : Material.PAPER, Lang.getNoPrefix("item_tax_history"), "mayor_tax_history", Arrays.asList(Lang.getNoPrefix("mayor_dashboard_tax_history_lore")))); } int powersSlot = plugin.getConfigManager().getGui().getInt("mayor.dashboard.items.powers.slot", 39); if (powersSlot >= 0 && powersSlot < gui.getSize()) { Material matPowers = Material.matchMaterial(plugin.getConfigManager().getGui().getString("mayor.dashboard.items.powers.material", "RECOVERY_COMPASS")); gui.setItem(powersSlot, createActionItem(plugin, matPowers != null ? matPowers : Material.RECOVERY_COMPASS, Lang.getNoPrefix("mayor_powers_title"), "mayor_powers", Arrays.asList(Lang.getNoPrefix("mayor_powers_open_lore")))); } int rainSlot = plugin.getConfigManager().getGui().getInt("mayor.dashboard.items.rain.slot", 41); double rainCost = plugin.getConfigManager().getMayor().getDouble("powers.weather-cost", 5000.0D); if (rainSlot >= 0 && rainSlot < gui.getSize()) { Material matRain = Material.matchMaterial(plugin.getConfigManager().getGui().getString("mayor.dashboard.items.rain.material", "WATER_BUCKET")); gui.setItem(rainSlot, createActionItem(plugin, matRain != null ? matRain : Material.WATER_BUCKET, Lang.getNoPrefix("mayor_rain").replace("%cost%", plugin.getEcon().format(rainCost)), "mayor_weather", Arrays.asList(Lang.getNoPrefix("mayor_dashboard_mayor_action_lore")))); } int boosterSlot = plugin.getConfigManager().getGui().getInt("mayor.dashboard.items.booster.slot", 43); double boosterCost = plugin.getConfigManager().getMayor().getDouble("powers.booster-cost", 50000.0D); if (boosterSlot >= 0 && boosterSlot < gui.getSize()) { Material matBooster = Material.matchMaterial(plugin.getConfigManager().getGui().getString("mayor.dashboard.items.booster.material", "BLAZE_POWDER")); gui.setItem(boosterSlot, createActionItem(plugin, matBooster != null ? matBooster : Material.BLAZE_POWDER, Lang.getNoPrefix("mayor_booster").replace("%cost%", plugin.getEcon().format(boosterCost)), "mayor_booster", Arrays.asList(Lang.getNoPrefix("mayor_dashboard_mayor_action_lore")))); } }
        
        // Navigation is placed last, so it overwrites any configured item on slots 45, 49 or 53.
        // Those slots are the left, middle and right of the bottom row, which exists only when the
        // size is at least 54. A smaller menu gets just a back button in its last slot, and
        // Math.max keeps that index at 0 or more.
        if (gui.getSize() >= 54) { gui.setItem(45, createBackItem(plugin)); gui.setItem(49, createActionItem(plugin, Material.COMPASS, Lang.getNoPrefix("gui_nav_home"), "home", Collections.emptyList())); gui.setItem(53, createActionItem(plugin, Material.BARRIER, Lang.getNoPrefix("gui_nav_close"), "close", Collections.emptyList())); } else { addBackButton(gui, plugin, Math.max(0, gui.getSize() - 1)); }
        GuiPlaceholderUtil.open(p, gui);
    }

}
