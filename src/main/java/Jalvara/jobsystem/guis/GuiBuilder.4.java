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
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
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

    /**
     * Read-only overview of the mayor, the election, the treasury, projects and policies. Every
     * manager except the mayor and data managers may be null, and each section falls back to a
     * default when its manager is missing.
     */
    public static void openMayorStatisticsMenu(Player p, JobSystem plugin) {
        MayorManager mayors = plugin.getMayorManager();
        MayorHistoryManager history = plugin.getMayorHistoryManager();
        MayorCivicManager civic = plugin.getMayorCivicManager();
        MayorPolicyManager policies = plugin.getMayorPolicyManager();
        CityTreasuryManager treasury = plugin.getCityTreasuryManager();
        DataManager data = plugin.getDataManager();
        // The holder carries the GuiType of this menu, with 54 slots as six rows of nine.
        Inventory gui = Bukkit.createInventory(new JobGuiHolder(GuiType.MAYOR_STATISTICS), 54, Lang.getNoPrefix("gui_mayor_statistics"));
        ItemStack border = createGuiItem(Material.BLACK_STAINED_GLASS_PANE, " ");
        // Every slot gets the border pane first, and the content items placed after it overwrite
        // their slots.
        for (int i = 0; i < gui.getSize(); i++) {
            gui.setItem(i, border);
        }

        String currentMayor = data.currentMayor == null ? Lang.getNoPrefix("mayor_no_current") : mayors.playerName(data.currentMayor);
        // Days count only while a term is running and has a recorded start. Integer division by
        // 86,400,000 ms rounds down, so 36 hours in office shows 1. Math.max keeps a start time
        // later than the clock from giving a negative count.
        long daysInOffice = mayors.phase() == MayorManager.Phase.TERM && mayors.termStartedAt() > 0L ? Math.max(0L, (System.currentTimeMillis() - mayors.termStartedAt()) / 86_400_000L) : 0L;
        // -1 marks an approval value that cannot be known because there is no history manager.
        double lastApproval = history == null ? -1D : history.approvalPercent();

        MayorHistoryManager.ElectionRecord lastElection = history == null ? null : history.latestCompletedRecord();
        boolean liveElection = mayors.isElectionOpen();
        // During an open election all three figures come from the live count. Otherwise they come
        // from the latest completed record. With no record they fall back to 0 voters, 0 eligible
        // and -1 turnout.
        int totalVoters = liveElection ? mayors.currentElectionVoters() : (lastElection == null ? 0 : lastElection.totalElectionVotes());
        int eligibleVoters = liveElection ? mayors.eligibleVoters() : (lastElection == null ? 0 : lastElection.eligibleVoters());
        double turnout = liveElection ? mayors.currentElectionTurnoutPercent() : (lastElection == null ? -1D : lastElection.turnoutPercent());
        gui.setItem(4, createGuiItem(Material.COMPARATOR, Lang.getNoPrefix("mayor_statistics_title"), Arrays.asList(
                Lang.getNoPrefix("mayor_statistics_scope").replace("%scope%", Lang.getNoPrefix(liveElection ? "mayor_statistics_scope_current" : "mayor_statistics_scope_last")),
                Lang.getNoPrefix("mayor_statistics_live_lore")
        )));
        gui.setItem(10, createGuiItem(Material.PLAYER_HEAD, Lang.getNoPrefix("mayor_statistics_mayor_title"), Arrays.asList(
                Lang.getNoPrefix("mayor_statistics_current_mayor").replace("%player%", currentMayor),
                Lang.getNoPrefix("mayor_statistics_days_in_office").replace("%days%", String.valueOf(daysInOffice)),
                Lang.getNoPrefix("mayor_statistics_approval").replace("%approval%", formatApprovalPercent(lastApproval))
        )));
        gui.setItem(12, createGuiItem(Material.BELL, Lang.getNoPrefix("mayor_statistics_election_title"), Arrays.asList(
                Lang.getNoPrefix("mayor_statistics_total_voters").replace("%amount%", String.valueOf(totalVoters)),
                Lang.getNoPrefix("mayor_statistics_eligible_voters").replace("%amount%", eligibleVoters <= 0 ? "-" : String.valueOf(eligibleVoters)),
                Lang.getNoPrefix("mayor_statistics_turnout").replace("%turnout%", formatApprovalPercent(turnout))
        )));

        // Without a treasury manager the balance comes from the stored tax vault and revenue reads
        // 0.
        double balance = treasury == null ? data.serverTaxVault : treasury.balance();
        double taxRevenue = treasury == null ? 0D : treasury.totalServerTaxIncome();
        gui.setItem(14, createGuiItem(Material.GOLD_BLOCK, Lang.getNoPrefix("mayor_statistics_treasury_title"), Arrays.asList(
                Lang.getNoPrefix("mayor_treasury_balance").replace("%amount%", plugin.getEcon().format(balance)),
                Lang.getNoPrefix("mayor_statistics_tax_revenue").replace("%amount%", plugin.getEcon().format(taxRevenue)),
                treasury == null ? "" : Lang.getNoPrefix("mayor_statistics_total_expenses").replace("%amount%", plugin.getEcon().format(treasury.totalExpenses()))
        )));
        gui.setItem(16, createGuiItem(Material.BEACON, Lang.getNoPrefix("mayor_statistics_projects_title"), Arrays.asList(
                Lang.getNoPrefix("mayor_projects_active").replace("%amount%", String.valueOf(civic == null ? 0 : civic.activeProjects().size())),
                Lang.getNoPrefix("mayor_statistics_projects_completed").replace("%amount%", String.valueOf(civic == null ? 0L : civic.completedProjects()))
        )));

        List<String> policyLore = new ArrayList<>();
        // A missing or disabled policy manager gives a single unavailable line instead of the
        // policy values.
        if (policies == null || !policies.enabled()) {
            policyLore.add(Lang.getNoPrefix("mayor_statistics_policies_unavailable"));
        } else {
            policyLore.add(Lang.getNoPrefix("mayor_statistics_policy_server_tax").replace("%value%", formatPolicyPercent(policies.serverTaxRate())));
            policyLore.add(Lang.getNoPrefix("mayor_statistics_policy_company_tax").replace("%value%", formatSignedPolicyPercent(policies.companyTaxModifier())));
            policyLore.add(Lang.getNoPrefix("mayor_statistics_policy_marketplace_fee").replace("%value%", formatPolicyMultiplier(policies.marketplaceFeeMultiplier())));
            policyLore.add(Lang.getNoPrefix("mayor_statistics_policy_company_creation").replace("%value%", formatPolicyMultiplier(policies.companyCreationCostMultiplier())));
            policyLore.add(Lang.getNoPrefix("mayor_statistics_policy_job_xp").replace("%job%", policies.jobXpJob()).replace("%value%", formatPolicyMultiplier(policies.jobXpMultiplier())));
            policyLore.add(Lang.getNoPrefix("mayor_statistics_policy_job_money").replace("%job%", policies.jobMoneyJob()).replace("%value%", formatPolicyMultiplier(policies.jobMoneyMultiplier())));
            policyLore.add(Lang.getNoPrefix("mayor_statistics_policy_fishing").replace("%state%", Lang.getNoPrefix(policies.fishingWeekendEnabled() ? "mayor_policy_state_enabled" : "mayor_policy_state_disabled")));
        }
        gui.setItem(31, createGuiItem(Material.WRITABLE_BOOK, Lang.getNoPrefix("mayor_statistics_policies_title"), policyLore));

        // This menu puts home at 49 and back at 45. The other mayor menus use 49 for back.
        gui.setItem(45, createActionItem(plugin, Material.ARROW, Lang.getNoPrefix("gui_nav_back"), "mayor_back", Collections.emptyList()));
        gui.setItem(49, createActionItem(plugin, Material.COMPASS, Lang.getNoPrefix("gui_nav_home"), "home", Collections.emptyList()));
        gui.setItem(53, createActionItem(plugin, Material.BARRIER, Lang.getNoPrefix("gui_nav_close"), "close", Collections.emptyList()));
        GuiPlaceholderUtil.open(p, gui);
    }

    /**
     * Shows the treasury balance, income, expenses, salary state and recent ledger. It refuses to
     * open with a message when the treasury is missing or disabled.
     */
    public static void openMayorTreasuryMenu(Player p, JobSystem plugin) {
        CityTreasuryManager treasury = plugin.getCityTreasuryManager();
        // This check comes before any inventory is built, so a disabled treasury never opens an
        // empty menu.
        if (treasury == null || !treasury.enabled()) {
            p.sendMessage(Lang.get("cmd_feature_disabled"));
            return;
        }

        Inventory gui = Bukkit.createInventory(new JobGuiHolder(GuiType.MAYOR_TREASURY), 54, Lang.getNoPrefix("gui_mayor_treasury"));
        ItemStack border = createGuiItem(Material.BLACK_STAINED_GLASS_PANE, " ");
        for (int i = 0; i < gui.getSize(); i++) {
            gui.setItem(i, border);
        }

        gui.setItem(4, createGuiItem(Material.GOLD_BLOCK, Lang.getNoPrefix("mayor_treasury_title"), Arrays.asList(
                Lang.getNoPrefix("mayor_treasury_balance").replace("%amount%", plugin.getEcon().format(treasury.balance())),
                "",
                Lang.getNoPrefix("mayor_treasury_public_lore")
        )));

        gui.setItem(11, createGuiItem(Material.EMERALD, Lang.getNoPrefix("mayor_treasury_income_title"), Arrays.asList(
                Lang.getNoPrefix("mayor_treasury_today").replace("%amount%", plugin.getEcon().format(treasury.incomeToday())),
                Lang.getNoPrefix("mayor_treasury_total").replace("%amount%", plugin.getEcon().format(treasury.totalIncome()))
        )));
        gui.setItem(15, createGuiItem(Material.REDSTONE, Lang.getNoPrefix("mayor_treasury_expenses_title"), Arrays.asList(
                Lang.getNoPrefix("mayor_treasury_today").replace("%amount%", plugin.getEcon().format(treasury.expensesToday())),
                Lang.getNoPrefix("mayor_treasury_total").replace("%amount%", plugin.getEcon().format(treasury.totalExpenses()))
        )));

        // With no current mayor a localized placeholder is shown instead of a player name.
        String mayor = plugin.getDataManager().currentMayor == null ? Lang.getNoPrefix("mayor_no_current") : plugin.getMayorManager().playerName(plugin.getDataManager().currentMayor);
        List<String> salaryLore = new ArrayList<>();
        salaryLore.add(Lang.getNoPrefix("mayor_salary_mayor").replace("%player%", mayor));
        salaryLore.add(Lang.getNoPrefix("mayor_salary_amount").replace("%amount%", plugin.getEcon().format(treasury.salaryAmount())));
        if (!treasury.salaryEnabled()) {
            salaryLore.add(Lang.getNoPrefix("mayor_salary_disabled"));
        } else if (treasury.nextSalaryAt() > 0L) {
            salaryLore.add(Lang.getNoPrefix("mayor_salary_next").replace("%time%", plugin.getMayorManager().remainingText(treasury.nextSalaryAt())));
        } else {
            salaryLore.add(Lang.getNoPrefix("mayor_salary_waiting"));
        }
        gui.setItem(13, createGuiItem(Material.SUNFLOWER, Lang.getNoPrefix("mayor_salary_title"), salaryLore));

        List<CityTreasuryManager.LedgerEntry> entries = treasury.recentEntries();
        // Two rows of seven inner slots, 28-34 and 37-43, so at most 14 entries show. Later
        // entries from recentEntries() are not drawn, and the order is kept as returned.
        int[] ledgerSlots = new int[]{28, 29, 30, 31, 32, 33, 34, 37, 38, 39, 40, 41, 42, 43};
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm");
        for (int i = 0; i < ledgerSlots.length && i < entries.size(); i++) {
            CityTreasuryManager.LedgerEntry entry = entries.get(i);
            boolean income = entry.direction() == CityTreasuryManager.Direction.INCOME;
            Material material = income ? Material.LIME_DYE : Material.RED_DYE;
            String source = Lang.getNoPrefix(treasury.sourceLanguageKey(entry.source()));
            // The sign comes from the entry's direction, not from the amount itself.
            String amount = (income ? "+" : "-") + plugin.getEcon().format(entry.amount());
            // Times use the server's default zone, not the viewer's.
            String time = Instant.ofEpochMilli(entry.timestamp()).atZone(ZoneId.systemDefault()).format(formatter);
            List<String> lore = new ArrayList<>();
            lore.add(Lang.getNoPrefix("mayor_treasury_entry_source").replace("%source%", source));
            lore.add(Lang.getNoPrefix("mayor_treasury_entry_amount").replace("%amount%", amount));
            lore.add(Lang.getNoPrefix("mayor_treasury_entry_time").replace("%time%", time));
            // Entries with a blank detail get no detail line.
            if (!entry.detail().isBlank()) {
                lore.add(Lang.getNoPrefix("mayor_treasury_entry_detail").replace("%detail%", entry.detail()));
            }
            gui.setItem(ledgerSlots[i], createGuiItem(material, income ? Lang.getNoPrefix("mayor_treasury_income_entry") : Lang.getNoPrefix("mayor_treasury_expense_entry"), lore));
        }
        // Slot 31 is one of the ledger slots. The placeholder can only land there when no entry
        // was drawn, so it never covers a ledger item.
        if (entries.isEmpty()) {
            gui.setItem(31, createGuiItem(Material.PAPER, Lang.getNoPrefix("mayor_treasury_no_history"), Collections.emptyList()));
        }

        gui.setItem(49, createActionItem(plugin, Material.ARROW, Lang.getNoPrefix("gui_nav_back"), "mayor_back", Collections.emptyList()));
        gui.setItem(53, createActionItem(plugin, Material.BARRIER, Lang.getNoPrefix("gui_nav_close"), "close", Collections.emptyList()));
        GuiPlaceholderUtil.open(p, gui);
    }

    /**
     * Shows the numeric policies and the fishing weekend toggle. It opens only when the policy
     * manager exists and is enabled.
     */
    public static void openMayorPoliciesMenu(Player p, JobSystem plugin) {
        MayorPolicyManager policies = plugin.getMayorPolicyManager();
        if (policies == null || !policies.enabled()) {
            p.sendMessage(Lang.get("cmd_feature_disabled"));
            return;
        }
        Inventory gui = Bukkit.createInventory(new JobGuiHolder(GuiType.MAYOR_POLICIES), 54, Lang.getNoPrefix("gui_mayor_policies"));
        ItemStack border = createGuiItem(Material.BLACK_STAINED_GLASS_PANE, " ");
        for (int i = 0; i < gui.getSize(); i++) {
            gui.setItem(i, border);
        }
        // The power check only picks the lore text. Every policy slot is still built as an action
        // item whatever the viewer's power.
        boolean editable = policies.hasPower(p, MayorPolicyManager.Power.CHANGE_POLICIES);
        gui.setItem(4, createGuiItem(Material.WRITABLE_BOOK, Lang.getNoPrefix("mayor_policies_title"), Arrays.asList(
                Lang.getNoPrefix(editable ? "mayor_policy_editable" : "mayor_policy_readonly"),
                Lang.getNoPrefix("mayor_policy_server_limits")
        )));

        gui.setItem(10, policyItem(plugin, Material.HOPPER, MayorPolicyManager.NumericPolicy.SERVER_TAX, policies.serverTaxRate(), null, "mayor_policy:server-tax"));
        gui.setItem(12, policyItem(plugin, Material.IRON_INGOT, MayorPolicyManager.NumericPolicy.COMPANY_TAX_MODIFIER, policies.companyTaxModifier(), null, "mayor_policy:company-tax-modifier"));
        gui.setItem(14, policyItem(plugin, Material.EMERALD, MayorPolicyManager.NumericPolicy.MARKETPLACE_FEE_MULTIPLIER, policies.marketplaceFeeMultiplier(), null, "mayor_policy:marketplace-fee-multiplier"));
        gui.setItem(16, policyItem(plugin, Material.OAK_SIGN, MayorPolicyManager.NumericPolicy.COMPANY_CREATION_COST_MULTIPLIER, policies.companyCreationCostMultiplier(), null, "mayor_policy:company-creation-cost-multiplier"));

        gui.setItem(28, policyItem(plugin, Material.EXPERIENCE_BOTTLE, MayorPolicyManager.NumericPolicy.JOB_XP_MULTIPLIER, policies.jobXpMultiplier(), policies.jobXpJob(), "mayor_policy:job-xp-multiplier"));
        gui.setItem(30, policyItem(plugin, Material.GOLD_INGOT, MayorPolicyManager.NumericPolicy.JOB_MONEY_MULTIPLIER, policies.jobMoneyMultiplier(), policies.jobMoneyJob(), "mayor_policy:job-money-multiplier"));
        List<String> fishingLore = new ArrayList<>();
        fishingLore.add(Lang.getNoPrefix("mayor_policy_state").replace("%state%", Lang.getNoPrefix(policies.fishingWeekendEnabled() ? "mayor_policy_state_enabled" : "mayor_policy_state_disabled")));
        // The stored setting and whether the weekend is active now are shown separately, since
        // they are separate values.
        fishingLore.add(Lang.getNoPrefix("mayor_policy_fishing_active").replace("%state%", Lang.getNoPrefix(policies.isFishingWeekendActive() ? "mayor_policy_state_enabled" : "mayor_policy_state_disabled")));
        fishingLore.add("");
        fishingLore.add(Lang.getNoPrefix("mayor_policy_click_toggle"));
        gui.setItem(32, createActionItem(plugin, Material.FISHING_ROD, Lang.getNoPrefix("mayor_policy_fishing_weekend"), "mayor_policy:fishing-weekend", fishingLore));

        gui.setItem(49, createActionItem(plugin, Material.ARROW, Lang.getNoPrefix("gui_nav_back"), "mayor_back", Collections.emptyList()));
        gui.setItem(53, createActionItem(plugin, Material.BARRIER, Lang.getNoPrefix("gui_nav_close"), "close", Collections.emptyList()));
        GuiPlaceholderUtil.open(p, gui);
    }

    /**
     * Builds one numeric policy button. A non-null scopedJob marks a policy bound to one job. It
     * adds the job line and the shift-click hint that only those policies offer.
     */
    private static ItemStack policyItem(JobSystem plugin, Material material, MayorPolicyManager.NumericPolicy policy, double value, String scopedJob, String action) {
        MayorPolicyManager policies = plugin.getMayorPolicyManager();
        List<String> lore = new ArrayList<>();
        if (scopedJob != null) lore.add(Lang.getNoPrefix("mayor_policy_job").replace("%job%", scopedJob));
        // Values go through the policy manager's own formatting, so the menu matches how each
        // policy displays elsewhere.
        lore.add(Lang.getNoPrefix("mayor_policy_value").replace("%value%", policies.formatValue(policy, value)));
        lore.add("");
        lore.add(Lang.getNoPrefix("mayor_policy_click_adjust"));
        if (scopedJob != null) {
            lore.add(Lang.getNoPrefix("mayor_policy_shift_job"));
        }
        return createActionItem(plugin, material, policies.policyDisplay(policy), action, lore);
    }

    /**
     * Lists the mayor's powers and the events that can be proposed. It is gated on the policy
     * manager like the policies menu.
     */
    public static void openMayorPowersMenu(Player p, JobSystem plugin) {
        MayorPolicyManager policies = plugin.getMayorPolicyManager();
        if (policies == null || !policies.enabled()) {
            p.sendMessage(Lang.get("cmd_feature_disabled"));
            return;
        }
        Inventory gui = Bukkit.createInventory(new JobGuiHolder(GuiType.MAYOR_POWERS), 54, Lang.getNoPrefix("gui_mayor_powers"));
        ItemStack border = createGuiItem(Material.BLACK_STAINED_GLASS_PANE, " ");
        for (int i = 0; i < gui.getSize(); i++) {
            gui.setItem(i, border);
        }
        gui.setItem(4, createGuiItem(Material.RECOVERY_COMPASS, Lang.getNoPrefix("mayor_powers_title"), Arrays.asList(
                Lang.getNoPrefix("mayor_powers_internal_lore"),
                Lang.getNoPrefix("mayor_powers_no_admin_lore")
        )));

        boolean canPolicies = policies.hasPower(p, MayorPolicyManager.Power.CHANGE_POLICIES);
        gui.setItem(11, createActionItem(plugin, Material.WRITABLE_BOOK, Lang.getNoPrefix("mayor_power_change_policies"), "mayor_policies", Arrays.asList(
                Lang.getNoPrefix(canPolicies ? "mayor_power_available" : "mayor_power_unavailable")
        )));
        MayorPolicyManager.EventProposal proposal = policies.pendingEventProposal();
        List<String> eventLore = new ArrayList<>();
        eventLore.add(Lang.getNoPrefix(policies.hasPower(p, MayorPolicyManager.Power.PROPOSE_EVENTS) ? "mayor_power_available" : "mayor_power_unavailable"));
        // With a pending proposal its event id is shown; otherwise the lore asks the player to
        // choose one.
        if (proposal != null) {
            eventLore.add("");
            eventLore.add(Lang.getNoPrefix("mayor_event_proposal_current").replace("%event%", proposal.eventId()));
        } else {
            eventLore.add("");
            eventLore.add(Lang.getNoPrefix("mayor_event_proposal_choose"));
        }
        gui.setItem(15, createGuiItem(Material.BEACON, Lang.getNoPrefix("mayor_power_propose_event"), eventLore));

        int[] eventSlots = new int[]{28, 29, 30, 31, 32, 33, 34, 37, 38, 39, 40, 41, 42, 43};
        // The ids are copied into a list for index access. They fill the same 14 slots as the
        // ledger, and ids beyond the fourteenth get no button.
        List<String> ids = new ArrayList<>(policies.proposableEventIds());
        for (int i = 0; i < eventSlots.length && i < ids.size(); i++) {
            String id = ids.get(i);
            // The id is appended to the action string, so each button carries the event it
            // proposes.
            gui.setItem(eventSlots[i], createActionItem(plugin, Material.FIREWORK_STAR, "§e" + id, "mayor_event_propose:" + id, Arrays.asList(
                    Lang.getNoPrefix("mayor_event_proposal_click")
            )));
        }

        gui.setItem(49, createActionItem(plugin, Material.ARROW, Lang.getNoPrefix("gui_nav_back"), "mayor_back", Collections.emptyList()));
        gui.setItem(53, createActionItem(plugin, Material.BARRIER, Lang.getNoPrefix("gui_nav_close"), "close", Collections.emptyList()));
        GuiPlaceholderUtil.open(p, gui);
    }

}
