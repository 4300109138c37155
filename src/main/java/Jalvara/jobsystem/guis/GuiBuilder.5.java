package Jalvara.jobsystem.guis;

import Jalvara.jobsystem.JobSystem;
import Jalvara.jobsystem.managers.CityTreasuryManager;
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
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/**
 * Static builders for the mayor menus. Each fills the whole inventory with filler panes before
 * placing its items.
 */
public class GuiBuilder {

    /**
     * Opens the project menu only when both civic projects and the city treasury are enabled,
     * since project costs are shown against the treasury balance.
     */
    public static void openMayorProjectsMenu(Player p, JobSystem plugin) {
        MayorCivicManager civic = plugin.getMayorCivicManager();
        CityTreasuryManager treasury = plugin.getCityTreasuryManager();
        if (civic == null || !civic.projectsEnabled() || treasury == null || !treasury.enabled()) {
            p.sendMessage(Lang.get("cmd_feature_disabled"));
            return;
        }
        Inventory gui = Bukkit.createInventory(new JobGuiHolder(GuiType.MAYOR_PROJECTS), 54, Lang.getNoPrefix("gui_mayor_projects"));
        ItemStack empty = createGuiItem(Material.BLACK_STAINED_GLASS_PANE, " ");
        // Every slot is filled first so later setItem calls overwrite the filler, and any slot
        // left untouched shows a blank pane.
        for (int i = 0; i < gui.getSize(); i++) gui.setItem(i, empty);

        gui.setItem(4, createGuiItem(Material.BEACON, Lang.getNoPrefix("mayor_projects_title"), Arrays.asList(
                Lang.getNoPrefix("mayor_treasury_balance").replace("%amount%", plugin.getEcon().format(treasury.balance())),
                Lang.getNoPrefix("mayor_projects_active").replace("%amount%", String.valueOf(civic.activeProjects().size())),
                "",
                Lang.getNoPrefix("mayor_projects_server_controlled")
        )));

        // 28 inner slots of a 54-slot chest (rows 1 to 4, columns 1 to 7, where slot = row * 9 +
        // column), leaving the outer border as filler. Definitions past the 28th are not shown.
        int[] slots = {10,11,12,13,14,15,16,19,20,21,22,23,24,25,28,29,30,31,32,33,34,37,38,39,40,41,42,43};
        List<MayorCivicManager.ProjectDefinition> defs = civic.projectDefinitions();
        for (int i = 0; i < slots.length && i < defs.size(); i++) {
            MayorCivicManager.ProjectDefinition def = defs.get(i);
            MayorCivicManager.ActiveProject active = civic.activeProject(def.id());
            List<String> lore = new ArrayList<>();
            lore.add(Lang.getNoPrefix("mayor_project_cost").replace("%cost%", plugin.getEcon().format(def.cost())));
            // Whole hours by integer division, so 5,400,000 ms (1.5 h) shows as "1h" and anything
            // under an hour shows as "0h".
            lore.add(Lang.getNoPrefix("mayor_project_duration").replace("%time%", def.durationMillis() / 3600000L + "h"));
            // The switch over the effect enum has no default, so a new effect constant needs its
            // own case here. The bonus is the multiplier's excess as a whole percent, e.g. 1.25
            // gives 25 and 0.9 gives -10.
            String effect = switch (def.effect()) {
                case JOB_MONEY -> Lang.getNoPrefix("mayor_project_effect_job_money")
                        .replace("%job%", def.job())
                        .replace("%bonus%", String.valueOf(Math.round((def.multiplier() - 1.0) * 100.0)));
                case JOB_XP -> Lang.getNoPrefix("mayor_project_effect_job_xp")
                        .replace("%job%", def.job())
                        .replace("%bonus%", String.valueOf(Math.round((def.multiplier() - 1.0) * 100.0)));
                case COMPANY_XP -> Lang.getNoPrefix("mayor_project_effect_company_xp")
                        .replace("%bonus%", String.valueOf(Math.round((def.multiplier() - 1.0) * 100.0)));
            };
            lore.add(effect);
            lore.add("");
            if (active != null) {
                lore.add(Lang.getNoPrefix("mayor_project_active_until")
                        .replace("%time%", plugin.getMayorManager().remainingText(active.endsAt())));
            } else {
                // Non-mayors still see each project, with a mayor-only hint instead of the start
                // prompt.
                boolean canStart = plugin.getMayorManager() != null && plugin.getMayorManager().isActiveMayor(p);
                lore.add(canStart ? Lang.getNoPrefix("mayor_project_click_start") : Lang.getNoPrefix("mayor_project_mayor_only"));
            }
            gui.setItem(slots[i], createActionItem(plugin,
                    def.material(), civic.projectDisplayName(def), "mayor_project_start:" + def.id(), lore));
        }
        // Slot 22 is also one of the definition slots, but it is free whenever this branch runs
        // because there are no definitions.
        if (defs.isEmpty()) {
            gui.setItem(22, createGuiItem(Material.PAPER, Lang.getNoPrefix("mayor_projects_empty"),
                    Arrays.asList(Lang.getNoPrefix("mayor_projects_empty_lore"))));
        }
        gui.setItem(49, createActionItem(plugin, Material.ARROW, Lang.getNoPrefix("gui_nav_back"), "mayor_back", Collections.emptyList()));
        gui.setItem(53, createActionItem(plugin, Material.BARRIER, Lang.getNoPrefix("gui_nav_close"), "close", Collections.emptyList()));
        GuiPlaceholderUtil.open(p, gui);
    }

    /**
     * Opens the referendum menu: a status header, yes/no buttons while a vote runs, and one entry
     * per template with a preview of the policy change.
     */
    public static void openMayorReferendumsMenu(Player p, JobSystem plugin) {
        MayorCivicManager civic = plugin.getMayorCivicManager();
        MayorPolicyManager policies = plugin.getMayorPolicyManager();
        if (civic == null || !civic.referendumsEnabled() || policies == null) {
            p.sendMessage(Lang.get("cmd_feature_disabled"));
            return;
        }
        Inventory gui = Bukkit.createInventory(new JobGuiHolder(GuiType.MAYOR_REFERENDUMS), 54, Lang.getNoPrefix("gui_mayor_referendums"));
        ItemStack empty = createGuiItem(Material.BLACK_STAINED_GLASS_PANE, " ");
        for (int i = 0; i < gui.getSize(); i++) gui.setItem(i, empty);

        MayorCivicManager.Referendum active = civic.referendum();
        List<String> status = new ArrayList<>();
        if (active != null) {
            status.add(Lang.getNoPrefix("mayor_referendum_current").replace("%proposal%", active.name()));
            // The description is optional; null or blank descriptions add no line.
            if (active.description() != null && !active.description().isBlank()) status.add("§7" + active.description());
            status.add(Lang.getNoPrefix("mayor_referendum_policy_change")
                    .replace("%old%", policies.formatValue(active.policy(), active.oldValue()))
                    .replace("%new%", policies.formatValue(active.policy(), active.targetValue())));
            status.add(Lang.getNoPrefix("mayor_referendum_vote_counts")
                    .replace("%yes%", String.valueOf(civic.yesVotes()))
                    .replace("%no%", String.valueOf(civic.noVotes())));
            status.add(Lang.getNoPrefix("mayor_referendum_ends_in")
                    .replace("%time%", plugin.getMayorManager().remainingText(active.endsAt())));
        } else {
            status.add(Lang.getNoPrefix("mayor_referendum_none_lore"));
            MayorCivicManager.ReferendumResult last = civic.lastResult();
            if (last != null) {
                status.add("");
                status.add(Lang.getNoPrefix("mayor_referendum_last_result")
                        .replace("%proposal%", last.name())
                        .replace("%result%", Lang.getNoPrefix(last.passed() ? "mayor_referendum_passed" : "mayor_referendum_failed")));
            }
        }
        gui.setItem(4, createGuiItem(Material.LECTERN, Lang.getNoPrefix("mayor_referendums_title"), status));

        // Vote buttons exist only while a referendum runs; otherwise slots 20 and 24 keep the
        // filler pane.
        if (active != null) {
            // The vote is three-valued: null means not voted yet. Boolean.TRUE/FALSE.equals stays
            // false on null, so neither button gets the marker.
            Boolean vote = civic.voteOf(p.getUniqueId());
            List<String> yes = new ArrayList<>();
            yes.add(Lang.getNoPrefix("mayor_referendum_yes_lore"));
            if (Boolean.TRUE.equals(vote)) yes.add(Lang.getNoPrefix("mayor_referendum_your_vote"));
            List<String> no = new ArrayList<>();
            no.add(Lang.getNoPrefix("mayor_referendum_no_lore"));
            if (Boolean.FALSE.equals(vote)) no.add(Lang.getNoPrefix("mayor_referendum_your_vote"));
            gui.setItem(20, createActionItem(plugin, Material.LIME_CONCRETE,
                    Lang.getNoPrefix("mayor_referendum_yes"), "mayor_referendum_vote:yes", yes));
            gui.setItem(24, createActionItem(plugin, Material.RED_CONCRETE,
                    Lang.getNoPrefix("mayor_referendum_no"), "mayor_referendum_vote:no", no));
        }

        int[] slots = {28,29,30,31,32,33,34,37,38,39,40,41,42,43};
        List<MayorCivicManager.ReferendumTemplate> templates = civic.referendumTemplates();
        for (int i = 0; i < slots.length && i < templates.size(); i++) {
            MayorCivicManager.ReferendumTemplate t = templates.get(i);
            double old = policies.numericValue(t.policy());
            // An absolute target takes precedence over a relative change. With neither set, the
            // target equals the current value. E.g. old 10 and change 5 give 15 before
            // normalization.
            double target = t.target() != null
                    ? t.target()
                    : old + (t.change() == null ? 0.0 : t.change());
            // The preview is passed through the policy's own normalization so the lore shows the
            // value the policy manager would accept rather than the raw sum.
            target = policies.normalizePolicyValue(t.policy(), target);
            List<String> lore = new ArrayList<>();
            String description = civic.referendumTemplateDescription(t);
            // isBlank is called directly, so referendumTemplateDescription must not return null.
            if (!description.isBlank()) lore.add("§7" + description);
            lore.add(Lang.getNoPrefix("mayor_referendum_policy_change")
                    .replace("%old%", policies.formatValue(t.policy(), old))
                    .replace("%new%", policies.formatValue(t.policy(), target)));
            lore.add("");
            boolean canStart = plugin.getMayorManager() != null && plugin.getMayorManager().isActiveMayor(p);
            lore.add(canStart ? Lang.getNoPrefix("mayor_referendum_click_start") : Lang.getNoPrefix("mayor_referendum_mayor_only"));
            gui.setItem(slots[i], createActionItem(plugin, Material.PAPER,
                    civic.referendumTemplateDisplayName(t), "mayor_referendum_start:" + t.id(), lore));
        }
        gui.setItem(49, createActionItem(plugin, Material.ARROW, Lang.getNoPrefix("gui_nav_back"), "mayor_back", Collections.emptyList()));
        gui.setItem(53, createActionItem(plugin, Material.BARRIER, Lang.getNoPrefix("gui_nav_close"), "close", Collections.emptyList()));
        GuiPlaceholderUtil.open(p, gui);
    }

    /**
     * Opens the 27-slot approval menu. Rating buttons are built from the player's current vote.
     */
    public static void openMayorApprovalMenu(Player p, JobSystem plugin) {
        MayorHistoryManager history = plugin.getMayorHistoryManager();
        MayorManager mayor = plugin.getMayorManager();
        if (history == null || !history.approvalEnabled()) {
            p.sendMessage(Lang.get("cmd_feature_disabled"));
            return;
        }
        Inventory gui = Bukkit.createInventory(new JobGuiHolder(GuiType.MAYOR_APPROVAL), 27, Lang.getNoPrefix("gui_mayor_approval"));
        ItemStack empty = createGuiItem(Material.BLACK_STAINED_GLASS_PANE, " ");
        for (int i = 0; i < gui.getSize(); i++) gui.setItem(i, empty);

        UUID currentMayor = plugin.getDataManager().currentMayor;
        String currentName = currentMayor == null
                ? Lang.getNoPrefix("mayor_no_current")
                : history.playerName(currentMayor);
        List<String> summary = new ArrayList<>();
        summary.add(Lang.getNoPrefix("mayor_current").replace("%player%", currentName));
        summary.add(Lang.getNoPrefix("mayor_approval_summary")
                .replace("%approval%", formatApprovalPercent(history.approvalPercent()))
                .replace("%disapproval%", formatApprovalPercent(history.disapprovalPercent())));
        summary.add(Lang.getNoPrefix("mayor_approval_total")
                .replace("%amount%", String.valueOf(history.totalRatings())));
        // The note is added when there is no current mayor or the phase is not TERM, but the vote
        // buttons below are still placed in every case.
        if (currentMayor == null || mayor == null || mayor.phase() != MayorManager.Phase.TERM) {
            summary.add("");
            summary.add(Lang.getNoPrefix("mayor_approval_no_active_mayor"));
        }
        gui.setItem(4, createGuiItem(Material.PLAYER_HEAD, Lang.getNoPrefix("mayor_approval_title"), summary));

        // A null vote means this player has not rated; approved() decides which of the two buttons
        // carries the "your vote" line.
        MayorHistoryManager.ApprovalVote vote = history.voteOf(p.getUniqueId());
        List<String> approve = new ArrayList<>();
        approve.add(Lang.getNoPrefix("mayor_approval_positive_lore"));
        if (vote != null && vote.approved()) approve.add(Lang.getNoPrefix("mayor_approval_your_vote"));
        List<String> disapprove = new ArrayList<>();
        disapprove.add(Lang.getNoPrefix("mayor_approval_negative_lore"));
        if (vote != null && !vote.approved()) disapprove.add(Lang.getNoPrefix("mayor_approval_your_vote"));
        gui.setItem(11, createActionItem(plugin, Material.LIME_CONCRETE,
                Lang.getNoPrefix("mayor_approval_positive"), "mayor_approval_vote:approve", approve));
        gui.setItem(15, createActionItem(plugin, Material.RED_CONCRETE,
                Lang.getNoPrefix("mayor_approval_negative"), "mayor_approval_vote:disapprove", disapprove));
        gui.setItem(13, createGuiItem(Material.PAPER, Lang.getNoPrefix("mayor_approval_breakdown_title"), Arrays.asList(
                Lang.getNoPrefix("mayor_approval_positive_count").replace("%amount%", String.valueOf(history.approvals())),
                Lang.getNoPrefix("mayor_approval_negative_count").replace("%amount%", String.valueOf(history.disapprovals()))
        )));
        gui.setItem(22, createActionItem(plugin, Material.ARROW, Lang.getNoPrefix("gui_nav_back"), "mayor_back", Collections.emptyList()));
        gui.setItem(26, createActionItem(plugin, Material.BARRIER, Lang.getNoPrefix("gui_nav_close"), "close", Collections.emptyList()));
        GuiPlaceholderUtil.open(p, gui);
    }

    /**
     * Opens one page of election records, 28 per page. requestedPage may be out of range.
     */
    public static void openMayorHistoryMenu(Player p, JobSystem plugin, int requestedPage) {
        MayorHistoryManager history = plugin.getMayorHistoryManager();
        if (history == null || !history.historyEnabled()) {
            p.sendMessage(Lang.get("cmd_feature_disabled"));
            return;
        }
        List<MayorHistoryManager.ElectionRecord> records = history.history();
        int[] slots = {10,11,12,13,14,15,16,19,20,21,22,23,24,25,28,29,30,31,32,33,34,37,38,39,40,41,42,43};
        int pageSize = slots.length;
        // Java integer division truncates toward zero, so an empty list gives (0 - 1) / 28 = 0 and
        // maxPage stays 0. With 28 slots per page, 28 records give 27 / 28 = 0 (one page) and 29
        // records give 28 / 28 = 1 (two pages).
        int maxPage = Math.max(0, (records.size() - 1) / pageSize);
        // Clamps any requested page, negative or past the end, into 0..maxPage, so start below
        // never skips past the list.
        int page = Math.max(0, Math.min(requestedPage, maxPage));

        // The clamped page, not the requested one, is stored in the holder, so the open menu
        // always records the page it actually shows.
        Inventory gui = Bukkit.createInventory(new JobGuiHolder(GuiType.MAYOR_HISTORY, Map.of("page", page)), 54,
                Lang.getNoPrefix("gui_mayor_history"));
        ItemStack empty = createGuiItem(Material.BLACK_STAINED_GLASS_PANE, " ");
        for (int i = 0; i < gui.getSize(); i++) gui.setItem(i, empty);
        gui.setItem(4, createGuiItem(Material.BOOKSHELF, Lang.getNoPrefix("mayor_history_title"), Arrays.asList(
                Lang.getNoPrefix("mayor_history_count").replace("%amount%", String.valueOf(records.size())),
                Lang.getNoPrefix("mayor_history_persistent_lore")
        )));
        if (records.isEmpty()) {
            gui.setItem(22, createGuiItem(Material.PAPER, Lang.getNoPrefix("mayor_history_empty"),
                    Arrays.asList(Lang.getNoPrefix("mayor_history_empty_lore"))));
        }

        int start = page * pageSize;
        // Stops at the end of the list, so the last page may be only partly filled.
        for (int i = 0; i < pageSize && start + i < records.size(); i++) {
            MayorHistoryManager.ElectionRecord record = records.get(start + i);
            // The runner-up may be null, in which case the name falls back to the unknown label
            // and the vote count shows as "-".
            MayorHistoryManager.CandidateResult second = record.runnerUp();
            List<String> lore = new ArrayList<>();
            lore.add(Lang.getNoPrefix("mayor_history_winner_votes")
                    .replace("%votes%", String.valueOf(record.winnerVotes())));
            lore.add(Lang.getNoPrefix("mayor_history_runner_up")
                    .replace("%player%", second == null ? Lang.getNoPrefix("mayor_history_unknown") : second.name())
                    .replace("%votes%", second == null ? "-" : String.valueOf(second.votes())));
            lore.add(Lang.getNoPrefix("mayor_history_final_approval")
                    .replace("%approval%", formatApprovalPercent(record.finalApprovalPercent())));
            lore.add(Lang.getNoPrefix("mayor_history_budget_spent")
                    .replace("%amount%", plugin.getEcon().format(record.budgetSpent())));
            lore.add("");
            lore.add(Lang.getNoPrefix("mayor_history_click_details"));
            String name = Lang.getNoPrefix("mayor_history_record_title")
                    .replace("%season%", String.valueOf(record.season()))
                    .replace("%player%", record.mayorName());
            gui.setItem(slots[i], createActionItem(plugin, Material.WRITABLE_BOOK, name, "mayor_history_detail:" + record.season(), lore));
        }

        gui.setItem(45, createActionItem(plugin, Material.ARROW, Lang.getNoPrefix("gui_nav_back"), "mayor_back", Collections.emptyList()));
        // Previous and next buttons appear only when that page exists, and each carries its target
        // page number after the colon.
        if (page > 0) gui.setItem(48, createActionItem(plugin, Material.ARROW,
                Lang.getNoPrefix("gui_previous"), "mayor_history_page:" + (page - 1), Collections.emptyList()));
        if (page < maxPage) gui.setItem(50, createActionItem(plugin, Material.ARROW,
                Lang.getNoPrefix("gui_next"), "mayor_history_page:" + (page + 1), Collections.emptyList()));
        gui.setItem(53, createActionItem(plugin, Material.BARRIER, Lang.getNoPrefix("gui_nav_close"), "close", Collections.emptyList()));
        GuiPlaceholderUtil.open(p, gui);
    }
}
