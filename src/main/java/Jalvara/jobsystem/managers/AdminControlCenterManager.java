/*
 * Builds the admin control center as a set of 54-slot Bukkit chest screens and handles clicks on
 * them. Each open method creates an inventory tagged with a JobGuiHolder carrying a GuiType and
 * context such as page, target, job or company. It fills the inventory with items whose embedded
 * action strings come from GuiBuilder.createActionItem, then opens it for the admin. handleClick
 * reads the action string back from the clicked item and dispatches on it by prefix, either
 * reopening a screen or changing player, company or event state. Each change is saved where the
 * code calls for it, written to the audit log, and followed by a redraw of the edited screen.
 */
package Jalvara.jobsystem.managers;

import Jalvara.jobsystem.JobSystem;
import Jalvara.jobsystem.guis.GuiBuilder;
import Jalvara.jobsystem.guis.GuiTheme;
import Jalvara.jobsystem.guis.GuiType;
import Jalvara.jobsystem.guis.JobGuiHolder;
import Jalvara.jobsystem.model.JobDefinition;
import Jalvara.jobsystem.model.JobRegistry;
import Jalvara.jobsystem.utils.Lang;
import Jalvara.jobsystem.utils.ProgressBarUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public final class AdminControlCenterManager {
    /**
     * The 28 inner slots of a six-row inventory: columns 1 to 7 of rows 1 to 4, leaving the outer
     * ring for GuiTheme.frame. Its length is the page size for every paged list and the cap for
     * the audit and event screens.
     */
    private static final int[] CONTENT = {10,11,12,13,14,15,16,19,20,21,22,23,24,25,28,29,30,31,32,33,34,37,38,39,40,41,42,43};
    /**
     * The only instance state, so every screen rebuilds from the plugin's managers each time it
     * opens and nothing is cached between clicks.
     */
    private final JobSystem plugin;
    public AdminControlCenterManager(JobSystem plugin) { this.plugin = plugin; }

    /**
     * Dashboard summary counts only online players: a player is active if their job map is
     * non-empty, and each held job key adds one to that job's tally.
     */
    public void openDashboard(Player admin) {
        Inventory gui = Bukkit.createInventory(new JobGuiHolder(GuiType.ADMIN_CONTROL_CENTER), 54, Lang.getNoPrefix("admin_center_title"));
        GuiTheme.frame(gui);
        int active = 0; Map<String, Integer> jobCounts = new HashMap<>();
        for (Player pl : Bukkit.getOnlinePlayers()) { var jd = plugin.getDataManager().getJobPlayer(pl.getUniqueId()); if (!jd.jobs.isEmpty()) active++; for (String key : jd.jobs.keySet()) jobCounts.merge(key, 1, Integer::sum); }
        // Picks the job held by the most online players, or "-" when nobody online has a job; on a
        // tie the winner depends on HashMap iteration order.
        String topJob = jobCounts.entrySet().stream().max(Map.Entry.comparingByValue()).map(Map.Entry::getKey).orElse("-");
        // Slot 4 is the top-centre header; its lore lines fill %amount%, %job%, %state% and %mode%
        // by plain string replace on the language entries.
        gui.setItem(4, GuiBuilder.createGuiItem(Material.COMMAND_BLOCK, Lang.getNoPrefix("admin_center_header"), List.of(
                Lang.getNoPrefix("admin_summary_players").replace("%amount%", String.valueOf(Bukkit.getOnlinePlayers().size())),
                Lang.getNoPrefix("admin_summary_active_players").replace("%amount%", String.valueOf(active)),
                Lang.getNoPrefix("admin_summary_top_job").replace("%job%", topJob),
                Lang.getNoPrefix("admin_summary_companies").replace("%amount%", String.valueOf(plugin.getDataManager().companies.size())),
                Lang.getNoPrefix("admin_summary_jobs").replace("%amount%", String.valueOf(plugin.getDataManager().jobConfigs.size())),
                Lang.getNoPrefix("admin_summary_database").replace("%state%", plugin.getDataManager().isDatabaseConnected() ? Lang.getNoPrefix("admin_database_healthy") : Lang.getNoPrefix("admin_database_unavailable")),
                Lang.getNoPrefix("admin_summary_bank").replace("%mode%", plugin.getBankManager().modeKey()))));
        // Actions with a ":0" suffix open page 0 and are parsed later by parseTailInt; the
        // suffix-free actions below are matched by exact equality in handleClick.
        gui.setItem(11, action(Material.PLAYER_HEAD, "§e" + Lang.getNoPrefix("admin_center_players"), "admin_players:0", "admin_center_players_lore"));
        gui.setItem(13, action(Material.IRON_PICKAXE, "§b" + Lang.getNoPrefix("admin_center_jobs"), "admin_jobs:0", "admin_center_jobs_lore"));
        gui.setItem(15, action(Material.BEACON, "§6" + Lang.getNoPrefix("admin_center_companies"), "admin_companies:0", "admin_center_companies_lore"));
        gui.setItem(29, action(Material.EMERALD, "§a" + Lang.getNoPrefix("admin_center_economy"), "admin_economy", "admin_center_economy_lore"));
        gui.setItem(31, action(Material.REDSTONE, "§c" + Lang.getNoPrefix("admin_center_diagnostics"), "admin_doctor", "admin_center_diagnostics_lore"));
        gui.setItem(20, action(Material.BLAZE_POWDER, "§d" + Lang.getNoPrefix("admin_center_boosters"), "admin_boosters", "admin_center_boosters_lore"));
        gui.setItem(22, action(Material.BELL, "§6" + Lang.getNoPrefix("admin_center_events"), "admin_events", "admin_center_events_lore"));
        gui.setItem(24, action(Material.CHEST, "§e" + Lang.getNoPrefix("admin_center_marketplace"), "admin_marketplace", "admin_center_marketplace_lore"));
        gui.setItem(33, action(Material.BOOK, "§d" + Lang.getNoPrefix("admin_center_audit"), "admin_audit", "admin_center_audit_lore"));
        gui.setItem(40, action(Material.CLOCK, "§e" + Lang.getNoPrefix("admin_center_reload"), "admin_reload", "admin_center_reload_lore"));
        // Passes false here, while every sub-screen in this class passes true.
        GuiTheme.navigation(gui, plugin, false);
        admin.openInventory(gui);
    }

    /**
     * Lists every player with stored job data plus any online player not yet stored, sorted
     * case-insensitively by the name displayName resolves.
     */
    public void openPlayers(Player admin, int requestedPage) {
        List<UUID> ids = new ArrayList<>(plugin.getDataManager().jobPlayers.keySet());
        // The contains check on a list keeps each online UUID from appearing twice when it is
        // already a key of jobPlayers.
        for (Player pl : Bukkit.getOnlinePlayers()) if (!ids.contains(pl.getUniqueId())) ids.add(pl.getUniqueId());
        // The sort key calls displayName on each comparison, so online names, statistics names and
        // UUID prefixes all sort together.
        ids.sort(Comparator.comparing(id -> displayName(id).toLowerCase(Locale.ROOT)));
        // Integer division truncates toward zero, so 0 or 28 entries give maxPage 0 and 29 entries
        // give 1; the outer max keeps the empty case at 0.
        int maxPage = Math.max(0, (ids.size() - 1) / CONTENT.length);
        // Clamps the request into [0, maxPage]: asking for page 5 with maxPage 1 shows page 1, and
        // a negative page shows page 0.
        int page = Math.max(0, Math.min(requestedPage, maxPage));
        // The clamped page is stored in the holder context so the screen knows which page it
        // shows.
        Inventory gui = Bukkit.createInventory(new JobGuiHolder(GuiType.ADMIN_PLAYER_LIST, Map.of("page", page)), 54, Lang.getNoPrefix("admin_players_title"));
        GuiTheme.frame(gui);
        // First list index for this page, e.g. page 1 starts at index 28; the loop below stops
        // early on a short last page.
        int start = page * CONTENT.length;
        for (int i = 0; i < CONTENT.length && start + i < ids.size(); i++) {
            UUID id = ids.get(start + i);
            var jd = plugin.getDataManager().getJobPlayer(id);
            var stats = plugin.getStatisticsManager().get(id);
            // The action "admin_player:<uuid>" is turned back into a UUID in handleClick to open
            // the per-player editor.
            gui.setItem(CONTENT[i], GuiBuilder.createActionItem(plugin, Material.PLAYER_HEAD, "§e" + displayName(id), "admin_player:" + id, List.of(
                    Lang.getNoPrefix("admin_player_jobs").replace("%amount%", String.valueOf(jd.jobs.size())),
                    Lang.getNoPrefix("admin_player_earnings").replace("%amount%", plugin.getEcon().format(stats.totalEarnings)),
                    Lang.getNoPrefix("admin_player_company").replace("%company%", jd.company.isBlank() ? "-" : jd.company),
                    Lang.getNoPrefix("admin_player_online").replace("%state%", (Bukkit.getPlayer(id) != null ? "§a" + Lang.getNoPrefix("state_online") : "§7" + Lang.getNoPrefix("state_offline"))),
                    "",
                    Lang.getNoPrefix("admin_job_editor_open"))));
        }
        // Adds previous and next arrows only where another page exists.
        pageButtons(gui, "admin_players", page, maxPage);
        GuiTheme.navigation(gui, plugin, true);
        admin.openInventory(gui);
    }

    /**
     * Per-player editor: the header shows the Vault balance read through the OfflinePlayer and the
     * internal bank balance read by UUID, so the two can be compared before a bank sync.
     */
    public void openPlayer(Player admin, UUID id) {
        OfflinePlayer off = Bukkit.getOfflinePlayer(id);
        var jd = plugin.getDataManager().getJobPlayer(id);
        var stats = plugin.getStatisticsManager().get(id);
        Inventory gui = Bukkit.createInventory(new JobGuiHolder(GuiType.ADMIN_PLAYER_EDIT, Map.of("target", id.toString())), 54,
                Lang.getNoPrefix("admin_player_editor_title").replace("%player%", displayName(id)));
        GuiTheme.frame(gui);
        gui.setItem(4, GuiBuilder.createGuiItem(Material.PLAYER_HEAD, "§e§l" + displayName(id), List.of(
                Lang.getNoPrefix("admin_player_uuid").replace("%uuid%", id.toString()),
                Lang.getNoPrefix("admin_player_vault").replace("%amount%", plugin.getEcon().format(plugin.getEcon().getBalance(off))),
                Lang.getNoPrefix("admin_player_bank").replace("%amount%", plugin.getEcon().format(plugin.getBankManager().getBalance(id))),
                Lang.getNoPrefix("admin_player_total_earnings").replace("%amount%", plugin.getEcon().format(stats.totalEarnings)),
                Lang.getNoPrefix("admin_player_company").replace("%company%", jd.company.isBlank() ? "-" : jd.company))));
        // Only the first 14 jobs in JobRegistry order get a tile, filling the first two content
        // rows (slots 10–16 and 19–25); rows three and four stay empty here.
        int i = 0;
        for (JobDefinition j : JobRegistry.jobs()) {
            if (i >= 14) break;
            // A job the player has never joined reads as 0 XP, and level, progress and the XP
            // needed are all derived from that XP total by DataManager.
            int xp = jd.jobs.getOrDefault(j.key(), 0);
            int level = plugin.getDataManager().getLevel(xp), progress = plugin.getDataManager().getXpProgress(xp), need = plugin.getDataManager().getXpRequiredForNextLevel(xp);
            // The action "admin_player_job:<uuid>:<key>" is split with a limit of 3 in
            // handleClick, so everything after the second colon becomes the job key.
            gui.setItem(CONTENT[i++], GuiBuilder.createActionItem(plugin, j.material(), "§b" + j.displayName(), "admin_player_job:" + id + ":" + j.key(), List.of(
                    Lang.getNoPrefix("admin_job_active").replace("%state%", jd.jobs.containsKey(j.key()) ? "§a" + Lang.getNoPrefix("state_online") : "§c" + Lang.getNoPrefix("state_offline")),
                    Lang.getNoPrefix("admin_job_level").replace("%level%", String.valueOf(level)),
                    Lang.getNoPrefix("admin_job_xp").replace("%xp%", String.valueOf(xp)),
                    "§a" + ProgressBarUtil.bar(progress, need),
                    Lang.getNoPrefix("admin_job_prestige").replace("%prestige%", String.valueOf(jd.prestige.getOrDefault(j.key(), 0))),
                    "",
                    Lang.getNoPrefix("admin_job_editor_open"))));
        }
        // The bank sync, inspect and reset buttons embed the target UUID; the reset only takes
        // effect on a shift-right click, enforced in handleClick.
        gui.setItem(38, action(Material.ENDER_CHEST, "§a" + Lang.getNoPrefix("admin_bank_sync"), "admin_bank_sync:" + id, "admin_bank_sync_lore"));
        gui.setItem(40, action(Material.BOOK, "§e" + Lang.getNoPrefix("admin_open_inspect"), "admin_open_inspect:" + id, "admin_open_inspect_lore"));
        gui.setItem(42, action(Material.TNT, "§c" + Lang.getNoPrefix("admin_reset_stats"), "admin_reset_stats:" + id, "admin_reset_stats_confirm"));
        GuiTheme.navigation(gui, plugin, true);
        admin.openInventory(gui);
    }

    /**
     * The job key comes from the click action and need not exist in JobRegistry; in that case the
     * header falls back to a PAPER icon while the XP and prestige shown are still read from the
     * player's maps.
     */
    public void openPlayerJob(Player admin, UUID id, String job) {
        var jd = plugin.getDataManager().getJobPlayer(id);
        int xp = jd.jobs.getOrDefault(job, 0), level = plugin.getDataManager().getLevel(xp);
        Inventory gui = Bukkit.createInventory(new JobGuiHolder(GuiType.ADMIN_PLAYER_JOB_EDIT, Map.of("target", id.toString(), "job", job)), 54,
                Lang.getNoPrefix("admin_player_job_title").replace("%player%", displayName(id)).replace("%job%", job));
        GuiTheme.frame(gui);
        gui.setItem(4, GuiBuilder.createGuiItem(JobRegistry.byKey(job).map(JobDefinition::material).orElse(Material.PAPER), "§b§l" + job.toUpperCase(Locale.ROOT), List.of(
                Lang.getNoPrefix("admin_player_name").replace("%player%", displayName(id)),
                Lang.getNoPrefix("admin_job_level").replace("%level%", String.valueOf(level)),
                Lang.getNoPrefix("admin_job_xp").replace("%xp%", String.valueOf(xp)),
                Lang.getNoPrefix("admin_job_prestige").replace("%prestige%", String.valueOf(jd.prestige.getOrDefault(job, 0))))));
        // Each adjuster encodes "admin_pjob:<uuid>:<job>:<field>:<delta>", which
        // handlePlayerJobDelta splits back into its parts; level buttons move whole levels rather
        // than XP.
        gui.setItem(19, action(Material.RED_DYE, "§c-100 XP", "admin_pjob:" + id + ":" + job + ":xp:-100", "admin_adjust_lore"));
        gui.setItem(20, action(Material.RED_DYE, "§c-1 Level", "admin_pjob:" + id + ":" + job + ":level:-1", "admin_adjust_lore"));
        gui.setItem(24, action(Material.LIME_DYE, "§a+1 Level", "admin_pjob:" + id + ":" + job + ":level:1", "admin_adjust_lore"));
        gui.setItem(25, action(Material.LIME_DYE, "§a+100 XP", "admin_pjob:" + id + ":" + job + ":xp:100", "admin_adjust_lore"));
        gui.setItem(29, action(Material.EXPERIENCE_BOTTLE, "§a+1000 XP", "admin_pjob:" + id + ":" + job + ":xp:1000", "admin_adjust_lore"));
        gui.setItem(31, action(Material.NETHER_STAR, "§d+1 Prestige", "admin_pjob:" + id + ":" + job + ":prestige:1", "admin_adjust_lore"));
        gui.setItem(33, action(Material.TNT, "§c" + Lang.getNoPrefix("admin_reset_job"), "admin_pjob_reset:" + id + ":" + job, "admin_reset_job_confirm"));
        GuiTheme.navigation(gui, plugin, true);
        admin.openInventory(gui);
    }

    /**
     * Company list uses the same 28-per-page clamping as the player list, sorted
     * case-insensitively by display name.
     */
    public void openCompanies(Player admin, int requestedPage) {
        List<DataManager.Company> companies = new ArrayList<>(plugin.getDataManager().companies.values());
        companies.sort(Comparator.comparing(comp -> comp.name.toLowerCase(Locale.ROOT)));
        int maxPage = Math.max(0, (companies.size() - 1) / CONTENT.length), page = Math.max(0, Math.min(requestedPage, maxPage));
        Inventory gui = Bukkit.createInventory(new JobGuiHolder(GuiType.ADMIN_COMPANY_LIST, Map.of("page", page)), 54, Lang.getNoPrefix("admin_companies_title"));
        GuiTheme.frame(gui);
        int start = page * CONTENT.length;
        for (int i = 0; i < CONTENT.length && start + i < companies.size(); i++) {
            var comp = companies.get(start + i);
            // The action carries the normalized company name, so openCompany and the edit handlers
            // all look companies up by that normalized key.
            gui.setItem(CONTENT[i], GuiBuilder.createActionItem(plugin, Material.BEACON, "§6" + comp.name, "admin_company:" + DataManager.normalizeCompanyName(comp.name), List.of(
                    Lang.getNoPrefix("admin_company_level").replace("%level%", String.valueOf(comp.level)),
                    Lang.getNoPrefix("admin_company_bank").replace("%amount%", plugin.getEcon().format(comp.bank)),
                    Lang.getNoPrefix("admin_company_members").replace("%amount%", String.valueOf(comp.members.size())),
                    Lang.getNoPrefix("admin_company_contracts").replace("%amount%", String.valueOf(comp.completedContracts)),
                    "",
                    Lang.getNoPrefix("admin_job_editor_open"))));
        }
        pageButtons(gui, "admin_companies", page, maxPage);
        GuiTheme.navigation(gui, plugin, true);
        admin.openInventory(gui);
    }

    /**
     * An unknown company name only sends a not-found message; no inventory is opened.
     */
    public void openCompany(Player admin, String companyName) {
        var company = plugin.getDataManager().getCompany(companyName);
        if (company == null) { admin.sendMessage(Lang.get("cmd_admin_comp_notfound")); return; }
        // Normalizing once here keeps the holder context and every button action on the same key
        // that getCompany accepts.
        String key = DataManager.normalizeCompanyName(company.name);
        Inventory gui = Bukkit.createInventory(new JobGuiHolder(GuiType.ADMIN_COMPANY_EDIT, Map.of("company", key)), 54, Lang.getNoPrefix("admin_company_editor_title").replace("%company%", company.name));
        GuiTheme.frame(gui);
        gui.setItem(4, GuiBuilder.createGuiItem(Material.BEACON, "§6§l" + company.name, List.of(
                Lang.getNoPrefix("admin_company_owner").replace("%player%", displayName(company.owner)),
                Lang.getNoPrefix("admin_company_level").replace("%level%", String.valueOf(company.level)),
                Lang.getNoPrefix("admin_company_bank").replace("%amount%", plugin.getEcon().format(company.bank)),
                Lang.getNoPrefix("admin_company_members").replace("%amount%", String.valueOf(company.members.size())),
                Lang.getNoPrefix("admin_company_xp").replace("%xp%", String.valueOf(company.companyXp)))));
        // Bank buttons move the balance by a fixed 10,000 in either direction and level buttons by
        // 1; both are clamped in their handlers.
        gui.setItem(19, action(Material.RED_DYE, "§c-$10,000", "admin_company_bank:" + key + ":-10000", "admin_adjust_lore"));
        gui.setItem(20, action(Material.RED_DYE, "§c-1 Level", "admin_company_level:" + key + ":-1", "admin_adjust_lore"));
        gui.setItem(24, action(Material.LIME_DYE, "§a+1 Level", "admin_company_level:" + key + ":1", "admin_adjust_lore"));
        gui.setItem(25, action(Material.LIME_DYE, "§a+$10,000", "admin_company_bank:" + key + ":10000", "admin_adjust_lore"));
        // Deleting needs both a permission and a shift-right click, checked in handleClick.
        gui.setItem(31, action(Material.TNT, "§4" + Lang.getNoPrefix("admin_company_delete"), "admin_company_delete:" + key, "admin_company_delete_confirm"));
        GuiTheme.navigation(gui, plugin, true);
        admin.openInventory(gui);
    }

    /**
     * Shows up to 28 recent lines from the admin action log, one paper item per line, each wrapped
     * to about 42 characters of lore.
     */
    public void openAudit(Player admin) {
        Inventory gui = Bukkit.createInventory(new JobGuiHolder(GuiType.ADMIN_AUDIT_LOG), 54, Lang.getNoPrefix("admin_audit_title"));
        GuiTheme.frame(gui);
        List<String> lines = plugin.getAuditLogManager().readRecent("admin-actions.log", CONTENT.length);
        // Reverses the order that readRecent returns before laying the lines out into the content
        // slots.
        Collections.reverse(lines);
        for (int i = 0; i < lines.size() && i < CONTENT.length; i++) gui.setItem(CONTENT[i], GuiBuilder.createGuiItem(Material.PAPER, "§e" + Lang.getNoPrefix("admin_audit_action"), wrap(lines.get(i).trim(), 42)));
        GuiTheme.navigation(gui, plugin, true);
        admin.openInventory(gui);
    }

    /**
     * Lists every event template as a tile, lime when running and gray when not; clicking a tile
     * toggles the event.
     */
    public void openEvents(Player admin) {
        Inventory gui = Bukkit.createInventory(new JobGuiHolder(GuiType.ADMIN_EVENTS), 54, Lang.getNoPrefix("admin_events_title"));
        GuiTheme.frame(gui);
        Map<String, JobEventManager.ActiveEvent> active = new HashMap<>();
        // Indexes running events by id so each template can be checked in one lookup.
        for (JobEventManager.ActiveEvent event : plugin.getJobEventManager().activeEvents()) active.put(event.id(), event);
        int i = 0;
        for (String id : plugin.getJobEventManager().templateIds()) {
            if (i >= CONTENT.length) break;
            // The lookup uses the lowercase template id, so a template only shows as running when
            // the active event's id equals that lowercase form.
            JobEventManager.ActiveEvent running = active.get(id.toLowerCase(Locale.ROOT));
            boolean isActive = running != null;
            List<String> lore = new ArrayList<>();
            lore.add(Lang.getNoPrefix("admin_event_status").replace("%status%", isActive ? Lang.getNoPrefix("state_enabled") : Lang.getNoPrefix("state_disabled")));
            if (isActive) lore.add(Lang.getNoPrefix("admin_event_remaining").replace("%time%", formatSeconds(running.remainingSeconds())));
            lore.add("");
            lore.add(isActive ? Lang.getNoPrefix("admin_event_click_stop") : Lang.getNoPrefix("admin_event_click_start"));
            // The action keeps the template id as given, not lowercased, and handleClick passes it
            // unchanged to start or stop.
            gui.setItem(CONTENT[i++], GuiBuilder.createActionItem(plugin, isActive ? Material.LIME_DYE : Material.GRAY_DYE,
                    (isActive ? "§a" : "§7") + prettify(id), (isActive ? "admin_event_stop:" : "admin_event_start:") + id, lore.toArray(String[]::new)));
        }
        GuiTheme.navigation(gui, plugin, true);
        admin.openInventory(gui);
    }

    /**
     * Returns false for clicks outside the admin GUI types so the caller can route them elsewhere;
     * for admin screens it always cancels the click, so items cannot be taken out, and returns
     * true.
     */
    public boolean handleClick(Player admin, JobGuiHolder holder, InventoryClickEvent event) {
        if (holder == null || !isAdminGui(holder.type())) return false;
        event.setCancelled(true);
        String action = GuiBuilder.getAction(plugin, event.getCurrentItem());
        // Frame and header items carry no action, so clicking them does nothing.
        if (action == null || action.isBlank()) return true;
        // UUID.fromString, Integer.parseInt and Double.parseDouble throw RuntimeExceptions on a
        // malformed action; the catch below turns those, and manager failures, into a log warning
        // and a chat message.
        try {
            if (action.equals("admin_economy")) { admin.closeInventory(); plugin.getEconomyAnalyticsManager().sendReport(admin); return true; }
            if (action.equals("admin_doctor")) { admin.closeInventory(); plugin.getConfigDoctorManager().sendReport(admin); return true; }
            if (action.equals("admin_boosters")) { GuiBuilder.openBoostersMenu(admin, plugin); return true; }
            if (action.equals("admin_events")) { openEvents(admin); return true; }
            if (action.equals("admin_marketplace")) { plugin.getProfessionMarketplaceManager().open(admin, 0); return true; }
            // Prefixes are told apart by the character after the shared stem, e.g. "admin_player:"
            // cannot match "admin_player_job:…" because the next character there is '_'.
            if (action.startsWith("admin_event_start:")) {
                String id = action.substring("admin_event_start:".length());
                // The audit entry is written only when start reports success, but the events
                // screen is redrawn either way.
                if (plugin.getJobEventManager().start(id)) plugin.getAuditLogManager().admin(admin.getName() + " started job event " + id);
                openEvents(admin); return true;
            }
            if (action.startsWith("admin_event_stop:")) {
                String id = action.substring("admin_event_stop:".length());
                if (plugin.getJobEventManager().stop(id)) plugin.getAuditLogManager().admin(admin.getName() + " stopped job event " + id);
                openEvents(admin); return true;
            }
            if (action.equals("admin_audit")) { openAudit(admin); return true; }
            // Reloads the plugin first, then rebuilds the dashboard so its counts reflect the
            // reloaded config.
            if (action.equals("admin_reload")) { plugin.reloadPlugin(); admin.sendMessage(Lang.get("cmd_reload")); openDashboard(admin); return true; }
            // Job list paging is delegated to the job config editor, with the page taken from
            // after the last colon.
            if (action.startsWith("admin_jobs:")) { plugin.getJobConfigEditorManager().openJobList(admin, parseTailInt(action)); return true; }
            if (action.startsWith("admin_players:")) { openPlayers(admin, parseTailInt(action)); return true; }
            if (action.startsWith("admin_companies:")) { openCompanies(admin, parseTailInt(action)); return true; }
            if (action.startsWith("admin_player:")) { openPlayer(admin, UUID.fromString(action.substring("admin_player:".length()))); return true; }
            if (action.startsWith("admin_player_job:")) { String[] p = action.split(":", 3); openPlayerJob(admin, UUID.fromString(p[1]), p[2]); return true; }
            if (action.startsWith("admin_bank_sync:")) {
                UUID id = UUID.fromString(action.substring("admin_bank_sync:".length()));
                // The synced amount returned by the bank manager is both logged and shown to the
                // admin.
                double synced = plugin.getBankManager().syncInternalFromVault(id);
                plugin.getAuditLogManager().admin(admin.getName() + " synced internal bank from Vault for " + displayName(id) + " -> " + synced);
                admin.sendMessage(Lang.get("admin_bank_synced").replace("%player%", displayName(id)).replace("%amount%", plugin.getEcon().format(synced)));
                openPlayer(admin, id); return true;
            }
            if (action.startsWith("admin_open_inspect:")) { UUID id = UUID.fromString(action.substring("admin_open_inspect:".length())); GuiBuilder.openAdminInspect(admin, Bukkit.getOfflinePlayer(id), plugin); return true; }
            if (action.startsWith("admin_reset_stats:")) {
                UUID id = UUID.fromString(action.substring("admin_reset_stats:".length()));
                // Any click other than shift-right only sends the confirmation hint, so a plain
                // click never resets.
                if (event.getClick() != ClickType.SHIFT_RIGHT) { admin.sendMessage(Lang.get("admin_shift_right_confirm")); return true; }
                plugin.getStatisticsManager().reset(id); plugin.getAuditLogManager().admin(admin.getName() + " reset statistics for " + displayName(id)); openPlayer(admin, id); return true;
            }
            if (action.startsWith("admin_pjob_reset:")) {
                String[] p = action.split(":", 3); UUID id = UUID.fromString(p[1]); String job = p[2];
                if (event.getClick() != ClickType.SHIFT_RIGHT) { admin.sendMessage(Lang.get("admin_shift_right_confirm")); return true; }
                // Sets the job's XP to 0 but keeps its key in the map, so the job stays joined;
                // prestige is left untouched. The full player data is saved before the audit
                // entry.
                var jd = plugin.getDataManager().getJobPlayer(id); jd.jobs.put(job, 0); plugin.getDataManager().savePlayerData(); plugin.getAuditLogManager().admin(admin.getName() + " reset job XP for " + displayName(id) + " job=" + job);
                openPlayerJob(admin, id, job); return true;
            }
            if (action.startsWith("admin_pjob:")) { handlePlayerJobDelta(admin, action); return true; }
            if (action.startsWith("admin_company:")) { openCompany(admin, action.substring("admin_company:".length())); return true; }
            if (action.startsWith("admin_company_bank:")) { handleCompanyBank(admin, action); return true; }
            if (action.startsWith("admin_company_level:")) { handleCompanyLevel(admin, action); return true; }
            if (action.startsWith("admin_company_delete:")) {
                String key = action.substring("admin_company_delete:".length());
                // Either the specific delete node or the general admin node allows the delete.
                if (!admin.hasPermission("jobsystem.admin.company.delete") && !admin.hasPermission("jobsystem.admin")) { admin.sendMessage(Lang.get("error_no_permission")); return true; }
                if (event.getClick() != ClickType.SHIFT_RIGHT) { admin.sendMessage(Lang.get("admin_shift_right_confirm")); return true; }
                // Captures the display name before deleting, falling back to the raw key when the
                // lookup fails.
                var comp = plugin.getDataManager().getCompany(key); String name = comp == null ? key : comp.name;
                // The audit entry, message and return to company page 0 happen only when
                // deleteCompany reports success; otherwise the current screen stays open.
                if (plugin.getDataManager().deleteCompany(key)) { plugin.getAuditLogManager().admin(admin.getName() + " deleted company " + name + " from admin control center"); admin.sendMessage(Lang.get("cmd_admin_comp_deleted").replace("%comp%", name)); openCompanies(admin, 0); }
                return true;
            }
            // Unrecognized actions are consumed silently.
            return true;
        } catch (RuntimeException ex) {
            plugin.getLogger().warning("Admin Control Center action failed: " + ex.getMessage()); admin.sendMessage(Lang.get("admin_action_failed")); return true;
        }
    }

    /**
     * Applies one adjuster button: p[1] is the UUID, p[2] the job, p[3] the field and p[4] the
     * signed delta.
     */
    private void handlePlayerJobDelta(Player admin, String action) {
        String[] p = action.split(":", 6); UUID id = UUID.fromString(p[1]); String job = p[2], field = p[3]; int delta = Integer.parseInt(p[4]);
        var jd = plugin.getDataManager().getJobPlayer(id);
        if (field.equals("xp")) {
            // Adds in long so a large delta cannot wrap around, then clamps to [0,
            // Integer.MAX_VALUE]; e.g. 50 XP with -100 becomes 0.
            long updated = (long) jd.jobs.getOrDefault(job, 0) + delta;
            jd.jobs.put(job, (int) Math.max(0L, Math.min(Integer.MAX_VALUE, updated)));
        } else if (field.equals("level")) {
            // Level edits convert XP to a level, add the delta, clamp to [1, max level] and then
            // set XP to the total for that level. Any partial progress is dropped, e.g. level 5
            // plus 1 sets XP to exactly the total for level 6.
            int level = plugin.getDataManager().getLevel(jd.jobs.getOrDefault(job, 0));
            int target = Math.max(1, Math.min(plugin.getDataManager().getMaxProgressionLevel(), level + delta));
            jd.jobs.put(job, plugin.getDataManager().getTotalXpForLevel(target));
        } else if (field.equals("prestige")) {
            // Prestige never drops below 0.
            int current = jd.prestige.getOrDefault(job, 0); jd.prestige.put(job, Math.max(0, current + delta));
        }
        // Runs for any field value, so an unknown field still saves, logs and redraws without
        // changing anything.
        plugin.getDataManager().savePlayerData();
        plugin.getAuditLogManager().admin(admin.getName() + " edited " + displayName(id) + " job=" + job + " field=" + field + " delta=" + delta);
        openPlayerJob(admin, id, job);
    }

    /**
     * A missing company returns silently with no redraw; otherwise the bank is floored at 0, e.g.
     * a balance of 4,000 with -10,000 becomes 0.
     */
    private void handleCompanyBank(Player admin, String action) {
        String[] p = action.split(":", 3); var comp = plugin.getDataManager().getCompany(p[1]);
        if (comp == null) return; double delta = Double.parseDouble(p[2]); comp.bank = Math.max(0, comp.bank + delta);
        plugin.getDataManager().savePlayerData(); plugin.getAuditLogManager().admin(admin.getName() + " changed company bank " + comp.name + " by " + delta); openCompany(admin, p[1]);
    }

    private void handleCompanyLevel(Player admin, String action) {
        String[] p = action.split(":", 3); var comp = plugin.getDataManager().getCompany(p[1]);
        if (comp == null) return; int delta = Integer.parseInt(p[2]);
        // The cap comes from progression.max-level in the companies config, 50 by default, and is
        // never below 1; e.g. level 50 with +1 stays 50.
        int maxLevel = Math.max(1, plugin.getConfigManager().getCompanies().getInt("progression.max-level", 50));
        comp.level = Math.max(1, Math.min(maxLevel, comp.level + delta));
        plugin.getDataManager().savePlayerData(); plugin.getAuditLogManager().admin(admin.getName() + " changed company level " + comp.name + " by " + delta); openCompany(admin, p[1]);
    }

    /**
     * Formats a remaining time as MM:SS with negatives shown as 00:00; minutes are not rolled into
     * hours, so 125 gives "02:05" and 3700 gives "61:40".
     */
    private static String formatSeconds(long seconds) {
        long s = Math.max(0L, seconds);
        long mins = s / 60L;
        long secs = s % 60L;
        return String.format(Locale.ROOT, "%02d:%02d", mins, secs);
    }

    /**
     * Turns an id into a title-cased label: "double_xp-weekend" becomes "Double Xp Weekend". Null
     * or blank gives "-", and runs of separators keep one space each.
     */
    private static String prettify(String value) {
        if (value == null || value.isBlank()) return "-";
        String out = value.toLowerCase(Locale.ROOT).replace('_', ' ').replace('-', ' ');
        StringBuilder fixed = new StringBuilder();
        boolean cap = true;
        for (char c : out.toCharArray()) {
            if (c == ' ') { fixed.append(c); cap = true; continue; }
            fixed.append(cap ? Character.toUpperCase(c) : c);
            cap = false;
        }
        return fixed.toString();
    }

    /**
     * Shorthand for action buttons whose lore is the single language line under loreKey.
     */
    private ItemStack action(Material material, String title, String action, String loreKey) {
        return GuiBuilder.createActionItem(plugin, material, title, action, Lang.getNoPrefix(loreKey));
    }

    /**
     * Previous and next arrows sit in slots 48 and 50 of the bottom row; their "prefix:page"
     * actions loop back through parseTailInt into the matching open method.
     */
    private void pageButtons(Inventory gui, String prefix, int page, int maxPage) {
        if (page > 0) gui.setItem(48, GuiBuilder.createActionItem(plugin, Material.ARROW, Lang.getNoPrefix("gui_previous"), prefix + ":" + (page - 1)));
        if (page < maxPage) gui.setItem(50, GuiBuilder.createActionItem(plugin, Material.ARROW, Lang.getNoPrefix("gui_next"), prefix + ":" + (page + 1)));
    }

    /**
     * Prefers the live name of an online player, then the name stored by the statistics manager,
     * and finally the first 8 characters of the UUID string.
     */
    private String displayName(UUID id) { Player p = Bukkit.getPlayer(id); if (p != null) return p.getName(); String n = plugin.getStatisticsManager().displayName(id); return n == null ? id.toString().substring(0, 8) : n; }
    /**
     * Parses whatever follows the last colon; non-numeric text throws NumberFormatException, which
     * handleClick catches.
     */
    private int parseTailInt(String action) { int idx = action.lastIndexOf(':'); return Integer.parseInt(action.substring(idx + 1)); }
    /**
     * Greedy word wrap where each line starts with the "§7" colour code, and those 2 characters
     * count toward width. A line is flushed when the next word would push it past width, and the
     * final line is added only if something followed the colour code.
     */
    private List<String> wrap(String value, int width) { List<String> out = new ArrayList<>(); StringBuilder line = new StringBuilder("§7"); for (String word : value.split(" ")) { if (line.length() + word.length() > width) { out.add(line.toString()); line = new StringBuilder("§7"); } line.append(word).append(' '); } if (line.length() > 2) out.add(line.toString().trim()); return out; }
    /**
     * These eight types are the only screens handleClick claims; every other GuiType falls to
     * default and is left to the caller.
     */
    private boolean isAdminGui(GuiType type) { return switch (type) { case ADMIN_CONTROL_CENTER, ADMIN_PLAYER_LIST, ADMIN_PLAYER_EDIT, ADMIN_PLAYER_JOB_EDIT, ADMIN_COMPANY_LIST, ADMIN_COMPANY_EDIT, ADMIN_AUDIT_LOG, ADMIN_EVENTS -> true; default -> false; }; }
}
