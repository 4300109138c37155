package Jalvara.jobsystem.guis;

import Jalvara.jobsystem.JobSystem;
import Jalvara.jobsystem.managers.DataManager;
import Jalvara.jobsystem.managers.MayorHistoryManager;
import Jalvara.jobsystem.managers.MayorManager;
import Jalvara.jobsystem.model.JobDefinition;
import Jalvara.jobsystem.model.JobRegistry;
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
import org.bukkit.inventory.meta.SkullMeta;

/**
 * Static builders for the plugin's chest menus. Each menu is tagged with a JobGuiHolder carrying
 * its GuiType and any state, such as page, season or job, and is opened through
 * GuiPlaceholderUtil.
 */
public class GuiBuilder {
    /**
     * Builds the detail view of one past election. The header, election, approval, term, budget
     * and policy items sit on a 54-slot black-pane background.
     */
    public static void openMayorHistoryDetailMenu(Player p, JobSystem plugin, int season) {
        MayorHistoryManager history = plugin.getMayorHistoryManager();
        // A null manager is treated the same as history being switched off.
        if (history == null || !history.historyEnabled()) {
            p.sendMessage(Lang.get("cmd_feature_disabled"));
            return;
        }

        // A missing record sends the player back to the first page of the history list instead of
        // leaving them with no menu.
        MayorHistoryManager.ElectionRecord record = history.record(season);
        if (record == null) {
            p.sendMessage(Lang.get("mayor_history_not_found"));
            openMayorHistoryMenu(p, plugin, 0);
            return;
        }

        // The season is stored in the holder so the open menu carries which record it shows.
        Inventory gui = Bukkit.createInventory(new JobGuiHolder(GuiType.MAYOR_HISTORY_DETAIL, Map.of("season", season)), 54,
            Lang.getNoPrefix("gui_mayor_history_detail").replace("%season%", String.valueOf(season)));
        // Every slot is filled first, and later setItem calls overwrite individual slots. Any slot
        // not set below stays a glass pane.
        ItemStack background = createGuiItem(Material.BLACK_STAINED_GLASS_PANE, " ");
        for (int i = 0; i < gui.getSize(); i++) {
            gui.setItem(i, background);
        }

        // The runner-up may be null. In that case the name shows the unknown label and the vote
        // count shows "-".
        MayorHistoryManager.CandidateResult runnerUp = record.runnerUp();
        gui.setItem(4, createGuiItem(Material.PLAYER_HEAD,
            Lang.getNoPrefix("mayor_history_record_title")
                .replace("%season%", String.valueOf(record.season()))
                .replace("%player%", record.mayorName()),
            Arrays.asList(
                Lang.getNoPrefix("mayor_history_term_period")
                    .replace("%start%", formatHistoryDate(record.termStartedAt()))
                    .replace("%end%", formatHistoryDate(record.termEndedAt())),
                Lang.getNoPrefix("mayor_history_term_duration")
                    .replace("%time%", formatHistoryDuration(record.termStartedAt(), record.termEndedAt()))
            )));
        gui.setItem(10, createGuiItem(Material.BELL,
            Lang.getNoPrefix("mayor_history_election_title"),
            Arrays.asList(
                Lang.getNoPrefix("mayor_history_winner_votes").replace("%votes%", String.valueOf(record.winnerVotes())),
                Lang.getNoPrefix("mayor_history_runner_up")
                    .replace("%player%", runnerUp == null ? Lang.getNoPrefix("mayor_history_unknown") : runnerUp.name())
                    .replace("%votes%", runnerUp == null ? "-" : String.valueOf(runnerUp.votes())),
                Lang.getNoPrefix("mayor_history_total_votes").replace("%votes%", String.valueOf(record.totalElectionVotes())),
                Lang.getNoPrefix("mayor_history_eligible_voters")
                    .replace("%amount%", record.eligibleVoters() <= 0 ? "-" : String.valueOf(record.eligibleVoters())),
                Lang.getNoPrefix("mayor_history_turnout").replace("%turnout%", formatApprovalPercent(record.turnoutPercent()))
            )));
        gui.setItem(12, createGuiItem(Material.LIME_DYE,
            Lang.getNoPrefix("mayor_history_approval_title"),
            Arrays.asList(
                Lang.getNoPrefix("mayor_history_final_approval")
                    .replace("%approval%", formatApprovalPercent(record.finalApprovalPercent())),
                Lang.getNoPrefix("mayor_approval_positive_count").replace("%amount%", String.valueOf(record.approvalVotes())),
                Lang.getNoPrefix("mayor_approval_negative_count").replace("%amount%", String.valueOf(record.disapprovalVotes()))
            )));
        gui.setItem(14, createGuiItem(Material.CLOCK,
            Lang.getNoPrefix("mayor_history_term_title"),
            Arrays.asList(
                Lang.getNoPrefix("mayor_history_term_period")
                    .replace("%start%", formatHistoryDate(record.termStartedAt()))
                    .replace("%end%", formatHistoryDate(record.termEndedAt())),
                Lang.getNoPrefix("mayor_history_term_duration")
                    .replace("%time%", formatHistoryDuration(record.termStartedAt(), record.termEndedAt()))
            )));
        gui.setItem(16, createGuiItem(Material.GOLD_INGOT,
            Lang.getNoPrefix("mayor_history_budget_title"),
            Arrays.asList(Lang.getNoPrefix("mayor_history_budget_spent")
                .replace("%amount%", plugin.getEcon().format(record.budgetSpent())))));

        MayorHistoryManager.PolicySnapshot policies = record.finalPolicies();
        List<String> policyLore = new ArrayList<>();
        // Without a policy snapshot the book shows a single "unavailable" line in place of the
        // seven policy lines.
        if (policies == null) {
            policyLore.add(Lang.getNoPrefix("mayor_history_policy_unavailable"));
        } else {
            policyLore.add(Lang.getNoPrefix("mayor_history_policy_server_tax")
                .replace("%value%", formatPolicyPercent(policies.serverTaxRate())));
            policyLore.add(Lang.getNoPrefix("mayor_history_policy_company_tax")
                .replace("%value%", formatSignedPolicyPercent(policies.companyTaxModifier())));
            policyLore.add(Lang.getNoPrefix("mayor_history_policy_marketplace_fee")
                .replace("%value%", formatPolicyMultiplier(policies.marketplaceFeeMultiplier())));
            policyLore.add(Lang.getNoPrefix("mayor_history_policy_company_creation")
                .replace("%value%", formatPolicyMultiplier(policies.companyCreationCostMultiplier())));
            policyLore.add(Lang.getNoPrefix("mayor_history_policy_job_xp")
                .replace("%job%", policies.jobXpJob())
                .replace("%value%", formatPolicyMultiplier(policies.jobXpMultiplier())));
            policyLore.add(Lang.getNoPrefix("mayor_history_policy_job_money")
                .replace("%job%", policies.jobMoneyJob())
                .replace("%value%", formatPolicyMultiplier(policies.jobMoneyMultiplier())));
            policyLore.add(Lang.getNoPrefix("mayor_history_policy_fishing")
                .replace("%state%", Lang.getNoPrefix(policies.fishingWeekend() ? "mayor_policy_state_enabled" : "mayor_policy_state_disabled")));
        }
        gui.setItem(31, createGuiItem(Material.WRITABLE_BOOK, Lang.getNoPrefix("mayor_history_policies_title"), policyLore));

        gui.setItem(49, createActionItem(plugin, Material.ARROW, Lang.getNoPrefix("gui_nav_back"), "mayor_history", Collections.emptyList()));
        gui.setItem(53, createActionItem(plugin, Material.BARRIER, Lang.getNoPrefix("gui_nav_close"), "close", Collections.emptyList()));
        GuiPlaceholderUtil.open(p, gui);
    }

    public static void openMayorCandidatesMenu(Player p, JobSystem plugin, int requestedPage) {
        MayorManager mayor = plugin.getMayorManager();
        List<MayorManager.CampaignProfile> candidates = mayor.campaigns();
        // These are the inner 7x4 block of the 54-slot grid, rows 2-5 and columns 2-8, leaving the
        // border for filler and controls. The page size follows the array length.
        int[] contentSlots = {10,11,12,13,14,15,16,19,20,21,22,23,24,25,28,29,30,31,32,33,34,37,38,39,40,41,42,43};
        int pageSize = contentSlots.length;
        // Java integer division truncates toward zero, so an empty list gives (-1)/28 = 0 and
        // still has one page. For example, 28 candidates give page 0 only, and 29 give pages 0 and
        // 1.
        int maxPage = Math.max(0, (candidates.size() - 1) / pageSize);
        // Clamps a negative or stale page number into 0..maxPage. The holder stores the clamped
        // page, not the requested one.
        int page = Math.max(0, Math.min(requestedPage, maxPage));
        Inventory gui = Bukkit.createInventory(new JobGuiHolder(GuiType.MAYOR_CANDIDATES, Map.of("page", page)), 54,
                Lang.getNoPrefix("gui_mayor_candidates"));
        ItemStack filler = createGuiItem(Material.BLACK_STAINED_GLASS_PANE, " ");
        for (int i = 0; i < gui.getSize(); i++) {
            gui.setItem(i, filler);
        }

        List<String> statusLore = new ArrayList<>();
        statusLore.add(Lang.getNoPrefix("mayor_phase").replace("%phase%", mayor.phaseLabel()));
        if (mayor.isElectionOpen()) {
            statusLore.add(Lang.getNoPrefix("mayor_election_ends_in").replace("%time%", mayor.remainingText(mayor.electionEndsAt())));
        }
        statusLore.add(Lang.getNoPrefix("mayor_candidates_count").replace("%amount%", String.valueOf(candidates.size())));
        gui.setItem(4, createGuiItem(Material.BELL, Lang.getNoPrefix("mayor_election_status"), statusLore));

        int start = page * pageSize;
        // Slot 22 is a content slot. It keeps this placeholder only because the loop below places
        // nothing when the list is empty.
        if (candidates.isEmpty()) {
            gui.setItem(22, createGuiItem(Material.GRAY_DYE,
                    Lang.getNoPrefix("mayor_candidates_empty"),
                    Arrays.asList(Lang.getNoPrefix("mayor_candidates_empty_lore"))));
        }
        // Stops at whichever runs out first, the page's slots or the remaining candidates, so the
        // last page can be partly filled.
        for (int i = 0; i < pageSize && start + i < candidates.size(); i++) {
            MayorManager.CampaignProfile profile = candidates.get(start + i);
            UUID candidate = profile.candidate();
            List<String> lore = new ArrayList<>();
            if (!profile.slogan().isBlank()) {
                lore.add(Lang.getNoPrefix("mayor_campaign_slogan_lore").replace("%text%", profile.slogan()));
            }
            if (!profile.description().isBlank()) {
                lore.add(Lang.getNoPrefix("mayor_campaign_description_lore").replace("%text%", profile.description()));
            }
            // Null and blank goals are dropped. The goals header is added only if at least one
            // goal remains.
            List<String> goals = profile.goals().stream()
                .filter(goal -> goal != null && !goal.isBlank())
                .toList();
            if (!goals.isEmpty()) {
                lore.add("");
                lore.add(Lang.getNoPrefix("mayor_campaign_goals_header"));
                for (String goal : goals) {
                    lore.add(Lang.getNoPrefix("mayor_campaign_goal_lore").replace("%text%", goal));
                }
            }
            if (mayor.showLiveVotes()) {
                lore.add("");
                lore.add(Lang.getNoPrefix("mayor_candidate_votes").replace("%votes%", String.valueOf(mayor.votes(candidate))));
            }
            lore.add("");
            // Lore precedence: marking this candidate as the player's own vote wins over "already
            // voted", which wins over "click to vote". The closed notice appears only when none of
            // these apply.
            UUID votedFor = mayor.votedFor(p.getUniqueId());
            if (candidate.equals(votedFor)) {
                lore.add(Lang.getNoPrefix("mayor_candidate_your_vote"));
            } else if (mayor.hasVoted(p.getUniqueId())) {
                lore.add(Lang.getNoPrefix("mayor_candidate_already_voted_lore"));
            } else if (mayor.isElectionOpen()) {
                lore.add(Lang.getNoPrefix("mayor_candidate_click_vote"));
            } else {
                lore.add(Lang.getNoPrefix("mayor_candidate_voting_closed"));
            }

            // The click action encodes the candidate UUID as "mayor_vote:<uuid>".
            ItemStack candidateItem = createActionItem(plugin, Material.PLAYER_HEAD,
                    "\u00a7e" + mayor.playerName(candidate), "mayor_vote:" + candidate, lore);
            // The owner is applied only when the meta is a SkullMeta. The meta must be written
            // back because Bukkit returns a copy from getItemMeta.
            if (candidateItem.getItemMeta() instanceof SkullMeta skullMeta) {
                skullMeta.setOwningPlayer(Bukkit.getOfflinePlayer(candidate));
                candidateItem.setItemMeta(skullMeta);
            }
            gui.setItem(contentSlots[i], candidateItem);
        }

        // Candidates get the campaign editor. Non-candidates get the run button only while the
        // election is open. Otherwise slot 49 keeps the filler pane.
        if (mayor.isCandidate(p.getUniqueId())) {
            gui.setItem(49, createActionItem(plugin, Material.WRITABLE_BOOK,
                Lang.getNoPrefix("mayor_campaign_title"),
                "mayor_campaign_help",
                Arrays.asList(Lang.getNoPrefix("mayor_campaign_edit_hint"))));
        } else if (mayor.isElectionOpen()) {
            // Falls back to 100000 when the mayor config has no registration cost.
            double cost = plugin.getConfigManager().getMayor().getDouble("campaign.registration-cost", 100000);
            gui.setItem(49, createActionItem(plugin, Material.EMERALD,
                Lang.getNoPrefix("mayor_run").replace("%cost%", plugin.getEcon().format(cost)),
                "mayor_run",
                Collections.emptyList()));
        }

        addBackButton(gui, plugin, 45);
        // Navigation arrows appear only when a neighbouring page exists, and each carries its
        // target page in the action string.
        if (page > 0) {
            gui.setItem(48, createActionItem(plugin, Material.ARROW,
                    Lang.getNoPrefix("gui_previous"), "mayor_page:" + (page - 1), Collections.emptyList()));
        }
        if (page < maxPage) {
            gui.setItem(50, createActionItem(plugin, Material.ARROW,
                    Lang.getNoPrefix("gui_next"), "mayor_page:" + (page + 1), Collections.emptyList()));
        }
        gui.setItem(53, createActionItem(plugin, Material.BARRIER,
                Lang.getNoPrefix("gui_nav_close"), "close", Collections.emptyList()));
        GuiPlaceholderUtil.open(p, gui);
    }

    public static void openBlackMarket(Player p, JobSystem plugin) {
        Inventory gui = Bukkit.createInventory(new JobGuiHolder(GuiType.BLACKMARKET), 9, Lang.getNoPrefix("gui_blackmarket"));
        // Reads exactly three entries, so both black market arrays must hold at least three. The
        // deals fill slots 0-2.
        for(int i=0; i<3; i++) {
            Material mat = plugin.getFeatureManager().blackMarketItems[i];
            double price = plugin.getFeatureManager().blackMarketPrices[i];
            List<String> lore = Arrays.asList(Lang.getNoPrefix("bm_req").replace("%item%", mat.name()), Lang.getNoPrefix("bm_payout").replace("%price%", plugin.getEcon().format(price)), "", Lang.getNoPrefix("bm_click_sell"));
            gui.setItem(i, createGuiItem(mat, Lang.getNoPrefix("bm_deal"), lore));
        }
        // Falls back to 25000.0 when the settings have no smuggle cost.
        double smuggleCost = plugin.getConfigManager().getSettings().getDouble("blackmarket.smuggle-cost", 25000.0);
        gui.setItem(7, createGuiItem(Material.LEATHER_BOOTS, Lang.getNoPrefix("bm_smuggle").replace("%cost%", plugin.getEcon().format(smuggleCost)), Collections.emptyList()));
        gui.setItem(8, createGuiItem(Material.TNT, Lang.getNoPrefix("bm_sabotage"), Collections.emptyList()));
        addBackButton(gui, plugin, 4); GuiPlaceholderUtil.open(p, gui);
    }

    public static void openSkillMenu(Player p, String job, JobSystem plugin) {
        Inventory gui = Bukkit.createInventory(new JobGuiHolder(GuiType.SKILLS, Map.of("job", job)), 36, Lang.getNoPrefix("gui_skills") + " - " + job);
        // The loaded JobPlayer is used without a null check, so it must already exist for this
        // player.
        DataManager.JobPlayer jp = plugin.getDataManager().getJobPlayer(p.getUniqueId());
        // A job the player has never worked counts as 0 stored progress before it is converted to
        // a level.
        int lvl = plugin.getDataManager().getLevel(jp.jobs.getOrDefault(job, 0));
        // A job with no saved skills defaults to six zeros. Indices 0-2 are the base skills and
        // 3-5 are their second-tier follow-ups.
        int[] sk = jp.skills.getOrDefault(job, new int[]{0,0,0,0,0,0});
        int totalSkills = sk[0]+sk[1]+sk[2]+sk[3]+sk[4]+sk[5];
        // The player earns one skill point per 5 levels, minus points already spent. For example,
        // level 23 with 6 spent gives 4 - 6 = -2, which the header shows as 0.
        int avail = (lvl/5) - totalSkills;

        gui.setItem(4, createGuiItem(Material.NETHER_STAR, Lang.getNoPrefix("skill_points_title"), Arrays.asList(Lang.getNoPrefix("skill_points_avail").replace("%amount%", String.valueOf(Math.max(0, avail))))));

        gui.setItem(11, createGuiItem(Material.GOLD_INGOT, Lang.getNoPrefix("skill_greed"), Arrays.asList(Lang.getNoPrefix("skill_greed_lore1"), Lang.getNoPrefix("skill_lore_level").replace("%level%", String.valueOf(sk[0])))));
        gui.setItem(13, createGuiItem(Material.EXPERIENCE_BOTTLE, Lang.getNoPrefix("skill_wisdom"), Arrays.asList(Lang.getNoPrefix("skill_wisdom_lore1"), Lang.getNoPrefix("skill_lore_level").replace("%level%", String.valueOf(sk[1])))));
        gui.setItem(15, createGuiItem(Material.ENCHANTED_BOOK, Lang.getNoPrefix("skill_magic"), Arrays.asList(Lang.getNoPrefix("skill_magic_lore1"), Lang.getNoPrefix("skill_lore_level").replace("%level%", String.valueOf(sk[2])))));

        gui.setItem(20, createGuiItem(Material.LIGHT_GRAY_STAINED_GLASS_PANE, "§8↓", ""));
        gui.setItem(22, createGuiItem(Material.LIGHT_GRAY_STAINED_GLASS_PANE, "§8↓", ""));
        gui.setItem(24, createGuiItem(Material.LIGHT_GRAY_STAINED_GLASS_PANE, "§8↓", ""));

        // Each second-tier skill unlocks only once its base skill reaches level 5. Greed unlocks
        // wealth (sk[3]), wisdom unlocks mastery (sk[4]) and magic unlocks sorcery (sk[5]). Until
        // then the slot shows a locked barrier.
        if(sk[0] >= 5) gui.setItem(29, createGuiItem(Material.GOLD_BLOCK, Lang.getNoPrefix("skill_wealth"), Arrays.asList(Lang.getNoPrefix("skill_wealth_lore1"), Lang.getNoPrefix("skill_lore_level").replace("%level%", String.valueOf(sk[3]))))); 
        else gui.setItem(29, createGuiItem(Material.BARRIER, Lang.getNoPrefix("skill_locked"), Arrays.asList(Lang.getNoPrefix("skill_req_greed"))));

        if(sk[1] >= 5) gui.setItem(31, createGuiItem(Material.LAPIS_BLOCK, Lang.getNoPrefix("skill_mastery"), Arrays.asList(Lang.getNoPrefix("skill_mastery_lore1"), Lang.getNoPrefix("skill_lore_level").replace("%level%", String.valueOf(sk[4])))));
        else gui.setItem(31, createGuiItem(Material.BARRIER, Lang.getNoPrefix("skill_locked"), Arrays.asList(Lang.getNoPrefix("skill_req_wisdom"))));

        if(sk[2] >= 5) gui.setItem(33, createGuiItem(Material.BOOKSHELF, Lang.getNoPrefix("skill_sorcery"), Arrays.asList(Lang.getNoPrefix("skill_sorcery_lore1"), Lang.getNoPrefix("skill_lore_level").replace("%level%", String.valueOf(sk[5])))));
        else gui.setItem(33, createGuiItem(Material.BARRIER, Lang.getNoPrefix("skill_locked"), Arrays.asList(Lang.getNoPrefix("skill_req_magic"))));

        addBackButton(gui, plugin, 35); GuiPlaceholderUtil.open(p, gui);
    }

    public static void openBPSubMenu(Player p, JobSystem plugin) {
        Inventory gui = Bukkit.createInventory(new JobGuiHolder(GuiType.BP_SUB), 27, Lang.getNoPrefix("gui_bp_sub"));
        for (JobDefinition job : JobRegistry.jobs()) {
            int slot = job.defaultSlot();
            // Jobs whose default slot lies outside 0..26 are skipped. Jobs sharing a slot
            // overwrite each other in registry order.
            if (slot >= 0 && slot < gui.getSize()) {
                gui.setItem(slot, createJobIcon(plugin, job, Lang.getNoPrefix("bp_pass").replace("%job%", job.key()), Collections.emptyList()));
            }
        }
        // The back button is placed after the job icons, so it replaces any job whose default slot
        // is 26.
        addBackButton(gui, plugin, 26); GuiPlaceholderUtil.open(p, gui);
    }
}
