/*
 * Builds every chest menu of the job plugin: the main menu and job lists, market, bank, the mayor
 * dashboard and its sub-menus, auction house, boosters, quests, achievements, leaderboards,
 * statistics, reward calendar, skills and admin inspect. Each public open method creates an
 * inventory whose JobGuiHolder carries a GuiType and, where a menu needs it, a context map such as
 * page, job, sort or target. It then fills background panes, places icons built from manager data,
 * and opens the result through GuiPlaceholderUtil.open. Clickable icons store a string in the
 * item's persistent data container under "gui_action" (or "job_key", "auction_id", "gui_back"),
 * and getAction reads it back, so these strings must stay in step with whatever handles the
 * clicks. Most items pass through createGuiItem, which converts text with Lang.parseToLegacy,
 * splits lore lines and hides tooltips.
 */
package Jalvara.jobsystem.guis;

import Jalvara.jobsystem.JobSystem;
import Jalvara.jobsystem.managers.AchievementManager;
import Jalvara.jobsystem.managers.BoosterManager;
import Jalvara.jobsystem.managers.CityTreasuryManager;
import Jalvara.jobsystem.managers.DataManager;
import Jalvara.jobsystem.managers.LeaderboardManager;
import Jalvara.jobsystem.managers.MayorCivicManager;
import Jalvara.jobsystem.managers.MayorHistoryManager;
import Jalvara.jobsystem.managers.MayorManager;
import Jalvara.jobsystem.managers.MayorPolicyManager;
import Jalvara.jobsystem.managers.QuestManager;
import Jalvara.jobsystem.managers.ReputationManager;
import Jalvara.jobsystem.managers.RewardCalendarManager;
import Jalvara.jobsystem.managers.StatisticsManager;
import Jalvara.jobsystem.model.JobDefinition;
import Jalvara.jobsystem.model.JobRegistry;
import Jalvara.jobsystem.utils.GuiPlaceholderUtil;
import Jalvara.jobsystem.utils.Lang;
import Jalvara.jobsystem.utils.ProgressBarUtil;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.OfflinePlayer;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.persistence.PersistentDataType;

/**
 * Holds only static builders and no fields, so every call rebuilds its inventory from the current
 * state of the managers; nothing is cached between two openings of the same menu.
 */
public class GuiBuilder {

    // ────────────────────────────────────────────
    //  MAIN MENU
    // ────────────────────────────────────────────

    public static void openJobMenu(Player p, JobSystem plugin) {
        // The size comes from the gui config key "main-size"; safeInventorySize replaces any value
        // that is not a multiple of 9 between 9 and 54 with 54, so 50 becomes 54 while 27 stays
        // 27. With a smaller size, fillRow skips the rows that do not exist.
        int mainSize = safeInventorySize(plugin.getConfigManager().getGui().getInt("main-size", 54), 54);
        // The holder tagged GuiType.MAIN is how click handling can tell this inventory apart from
        // the other menus; the title is the localized "gui_main" text without the chat prefix.
        Inventory gui = Bukkit.createInventory(new JobGuiHolder(GuiType.MAIN), mainSize, Lang.getNoPrefix("gui_main"));
        DataManager dm = plugin.getDataManager();
        // The fields of jp (company, jobs, dailyStreak, lastDailyClaim) are read directly below,
        // so getJobPlayer has to return a non-null record for any online player.
        DataManager.JobPlayer jp = dm.getJobPlayer(p.getUniqueId());

        // Fondo y filas de color del menú principal.
        applyModernMainLayout(gui);

        double bal     = plugin.getEcon().getBalance(p);
        // An empty company key means the player has no company. A key whose company is no longer
        // in dm.companies yields null too, and both cases show "-" in the lore.
        DataManager.Company profileCompany = jp.company.isEmpty() ? null : dm.companies.get(jp.company);
        int openJobs = jp.jobs.size();
        // totalLevels adds up the level of every joined job, so XP values that map to levels 3 and
        // 7 give 10; a null XP entry counts as 0 XP and is not skipped.
        int totalLevels = 0;
        for (Integer xp : jp.jobs.values()) totalLevels += dm.getLevel(xp == null ? 0 : xp);
        // The lore order is fixed: separator, wallet balance, bank balance, company, job count
        // with summed levels, streak, an empty line and the hint. Each placeholder is filled by
        // plain string replacement.
        List<String> profileLore = Arrays.asList(
                "§8────────────────────",
                Lang.getNoPrefix("profile_lore_bal").replace("%amount%", plugin.getEcon().format(bal)),
                Lang.getNoPrefix("profile_lore_bank").replace("%amount%", plugin.getEcon().format(plugin.getBankManager().getBalance(p))),
                Lang.getNoPrefix("profile_lore_comp").replace("%comp%", profileCompany == null ? "-" : profileCompany.name),
                Lang.getNoPrefix("profile_lore_jobs").replace("%jobs%", String.valueOf(openJobs)).replace("%level%", String.valueOf(totalLevels)),
                Lang.getNoPrefix("profile_lore_streak").replace("%streak%", String.valueOf(jp.dailyStreak)),
                "",
                Lang.getNoPrefix("profile_lore_hint")
        );
        // The head shows the viewer's name through the %player% placeholder; it gets no skull
        // owner, so it shows the default head texture.
        ItemStack perfil = createGuiItem(Material.PLAYER_HEAD, Lang.getNoPrefix("profile_name").replace("%player%", p.getName()), profileLore);
        ItemMeta perfilMeta = perfil.getItemMeta();
        if (perfilMeta != null) {
            // The "open_profile" action under the gui_action key is what lets a click on the head
            // be routed; createGuiItem alone does not tag items.
            perfilMeta.getPersistentDataContainer().set(new NamespacedKey(plugin, "gui_action"), PersistentDataType.STRING, "open_profile");
            perfil.setItemMeta(perfilMeta);
        }
        // The configured slot is passed to setItem as is, so "personal.profile.slot" has to lie
        // inside the inventory size chosen above.
        gui.setItem(plugin.getConfigManager().getGui().getInt("personal.profile.slot", 4), perfil);

        // Registry order decides which jobs reach the main page: the first showCount entries are
        // shown here and the rest go to the more-jobs menu.
        List<JobDefinition> jobs = JobRegistry.jobs();
        // configuredSlots returns the configured list unchanged, or the six-slot row 10 to 15 when
        // the path is missing or empty.
        List<Integer> jobSlots = configuredSlots(plugin, "main.top-job-slots", List.of(10, 11, 12, 13, 14, 15));
        // limit is the smaller of the job count and the slot count, so with 4 jobs and 6 slots
        // only 4 icons are placed.
        int limit = Math.min(jobs.size(), jobSlots.size());
        // The cap of 6 must match the cap used for the start index in openMoreJobsMenu. If the two
        // differ, jobs are either shown in both menus or left out of both. With fewer than six
        // configured slots, showCount drops below 6 and the other menu starts at that same index.
        int showCount = Math.min(6, limit);

        for (int i = 0; i < showCount; i++) {
            JobDefinition j = jobs.get(i);
            int slot = jobSlots.get(i);
            // A slot outside the inventory is skipped, yet its job still counts toward showCount,
            // so openMoreJobsMenu does not list that job either.
            if (slot < 0 || slot >= gui.getSize()) continue; // Ignora slots fuera del GUI.
            // Icons come from createJobIcon, which tags each with job_key; the lore is the
            // per-player card from getJobStatsInfo (stats for joined jobs, a join prompt
            // otherwise).
            gui.setItem(slot, createJobIcon(plugin, j, Lang.getNoPrefix(j.languageKey()),
                    getJobStatsInfo(p.getUniqueId(), jp, j.key(), plugin)));
        }

        // The arrow appears only when the registry holds more jobs than were shown; with 10 jobs
        // and 6 shown the lore reads 4 hidden jobs.
        if (jobs.size() > showCount) {
            // The more-jobs slot is not range-checked, so the configured value has to fit the
            // inventory.
            int moreJobsSlot = plugin.getConfigManager().getGui().getInt("main.more-jobs-slot", 16);
            gui.setItem(moreJobsSlot, createMoreJobsItem(plugin, jobs.size() - showCount));
        }

        // Each feature button below is shown when its gui flag (default true) is set, and several
        // also need a plugin module; a disabled button simply leaves the background pane in its
        // slot.
        if (plugin.getConfigManager().getGui().getBoolean("features.market.enabled", true)) {
            gui.setItem(plugin.getConfigManager().getGui().getInt("features.market.slot", 37),
                    createGuiItem(Material.SUNFLOWER,
                            Lang.getNoPrefix("item_market"),
                            Arrays.asList(Lang.getNoPrefix("item_market_lore").split("\\n"))));
        }

        // The marketplace button needs the manager to exist and be enabled as well as the gui
        // flag; it is the only feature button here whose slot is range-checked before placing.
        if (plugin.getProfessionMarketplaceManager() != null
                && plugin.getProfessionMarketplaceManager().enabled()
                && plugin.getConfigManager().getGui().getBoolean("features.profession-marketplace.enabled", true)) {
            int slot = plugin.getConfigManager().getGui().getInt("features.profession-marketplace.slot", 47);
            if (slot >= 0 && slot < gui.getSize()) {
                gui.setItem(slot, createActionItem(plugin, Material.CHEST,
                        Lang.getNoPrefix("marketplace_button"), "open_profession_marketplace",
                        Lang.getNoPrefix("marketplace_button_lore")));
            }
        }


        // The bank button depends only on its gui flag and not on a module check.
        if (plugin.getConfigManager().getGui().getBoolean("features.bank.enabled", true)) {
            gui.setItem(plugin.getConfigManager().getGui().getInt("features.bank.slot", 38),
                    createGuiItem(Material.ENDER_CHEST,
                            Lang.getNoPrefix("item_bank"),
                            Arrays.asList(Lang.getNoPrefix("item_bank_lore").split("\n"))));
        }

        // The auction house button needs both the "auction-house" module and its gui flag.
        if (plugin.isModuleEnabled("auction-house") && plugin.getConfigManager().getGui().getBoolean("features.auctionhouse.enabled", true)) {
            gui.setItem(plugin.getConfigManager().getGui().getInt("features.auctionhouse.slot", 39),
                    createGuiItem(Material.GOLDEN_HORSE_ARMOR,
                            Lang.getNoPrefix("item_ah_button"),
                            Arrays.asList(Lang.getNoPrefix("item_ah_lore").split("\\n"))));
        }

        // The companies button needs the "companies" module as well as its gui flag.
        if (plugin.isModuleEnabled("companies") && plugin.getConfigManager().getGui().getBoolean("features.companies.enabled", true)) {
            gui.setItem(plugin.getConfigManager().getGui().getInt("features.companies.slot", 40),
                    createGuiItem(Material.BEACON,
                            Lang.getNoPrefix("item_companies"),
                            Arrays.asList(Lang.getNoPrefix("item_companies_lore").split("\n"))));
        }

        // The stocks button is gated by the same "companies" module as the companies button, plus
        // its own "features.stocks.enabled" flag.
        if (plugin.isModuleEnabled("companies") && plugin.getConfigManager().getGui().getBoolean("features.stocks.enabled", true)) {
            gui.setItem(plugin.getConfigManager().getGui().getInt("features.stocks.slot", 41),
                    createGuiItem(Material.PAPER,
                            Lang.getNoPrefix("item_stocks"),
                            Arrays.asList(Lang.getNoPrefix("item_stocks_lore").split("\n"))));
        }

        // The mayor button depends only on its gui flag.
        if (plugin.getConfigManager().getGui().getBoolean("features.mayor.enabled", true)) {
            gui.setItem(plugin.getConfigManager().getGui().getInt("features.mayor.slot", 42),
                    createGuiItem(Material.GOLD_BLOCK,
                            Lang.getNoPrefix("item_mayor"),
                            Arrays.asList(Lang.getNoPrefix("item_mayor_lore").split("\n"))));
        }

        // The black market button needs the "black-market" module and its gui flag.
        if (plugin.isModuleEnabled("black-market") && plugin.getConfigManager().getGui().getBoolean("features.blackmarket.enabled", true)) {
            gui.setItem(plugin.getConfigManager().getGui().getInt("features.blackmarket.slot", 43),
                    createGuiItem(Material.WITHER_SKELETON_SKULL,
                            Lang.getNoPrefix("item_blackmarket"),
                            Arrays.asList(Lang.getNoPrefix("item_blackmarket_lore").split("\n"))));
        }

        // Módulos personales.
        String today = LocalDate.now().toString();
        // The claim check compares the stored claim string with today's date in the ISO form
        // LocalDate.toString() produces, in the server's default zone, so lastDailyClaim has to be
        // stored in that same form and must not be null.
        boolean canClaim = !jp.lastDailyClaim.equals(today);
        // status becomes the last lore line of the daily item; it only reflects the date check,
        // the claim itself is not made here.
        String status = canClaim ? Lang.getNoPrefix("item_daily_lore_avail") : Lang.getNoPrefix("item_daily_lore_unavail");

        // The quests button appears only when the "missions" module is on.
        if (plugin.isModuleEnabled("missions")) {
            gui.setItem(plugin.getConfigManager().getGui().getInt("personal.quests.slot", 46),
                    createGuiItem(Material.WRITABLE_BOOK,
                            Lang.getNoPrefix("item_quests_button"),
                            Arrays.asList(Lang.getNoPrefix("item_quests_lore").split("\n"))));
        }
        // Contracts need two switches: "enabled" in the contracts config and
        // "personal.contracts.enabled" in the gui config; this item is tagged "open_contracts".
        if (plugin.getConfigManager().getContracts().getBoolean("enabled", true) && plugin.getConfigManager().getGui().getBoolean("personal.contracts.enabled", true)) {
            gui.setItem(plugin.getConfigManager().getGui().getInt("personal.contracts.slot", 48),
                    createActionItem(plugin, Material.BOOK, Lang.getNoPrefix("contracts_button"), "open_contracts", Lang.getNoPrefix("contracts_button_lore")));
        }
        // The achievements button appears only when the "achievements" module is on.
        if (plugin.isModuleEnabled("achievements")) {
            gui.setItem(plugin.getConfigManager().getGui().getInt("personal.achievements.slot", 50),
                    createGuiItem(Material.NETHER_STAR,
                            Lang.getNoPrefix("item_achievements_button"),
                            Arrays.asList(Lang.getNoPrefix("item_achievements_lore").split("\n"))));
        }
        // The daily reward item is always placed: two description lines, a blank line, then the
        // availability status computed above.
        gui.setItem(plugin.getConfigManager().getGui().getInt("personal.daily.slot", 49), createGuiItem(Material.GOLD_INGOT,
                Lang.getNoPrefix("item_daily"),
                Arrays.asList(Lang.getNoPrefix("item_daily_lore1"),
                        Lang.getNoPrefix("item_daily_lore2"),
                        "",
                        status)));

        // The leaderboard button is placed under the "statistics" module.
        if (plugin.isModuleEnabled("statistics")) {
            gui.setItem(plugin.getConfigManager().getGui().getInt("personal.leaderboard.slot", 52),
                    createGuiItem(Material.GOLDEN_APPLE,
                            Lang.getNoPrefix("item_leaderboard"),
                            Arrays.asList(Lang.getNoPrefix("item_leaderboard_lore").split("\\n"))));
        }

        // Every menu in this class is opened through GuiPlaceholderUtil.open rather than by
        // opening the inventory on the player directly.
        GuiPlaceholderUtil.open(p, gui);
    }


    /**
     * Paints the main menu background: all slots dark first, then one colour per row (row 0 cyan,
     * row 1 blue, row 2 gray, row 3 dark, row 4 lime, row 5 purple), then dark side columns on
     * rows 1 to 5.
     */
    private static void applyModernMainLayout(Inventory gui) {
        ItemStack panel = createGuiItem(Material.BLACK_STAINED_GLASS_PANE, " ");
        ItemStack top = createGuiItem(Material.CYAN_STAINED_GLASS_PANE, " ");
        ItemStack jobs = createGuiItem(Material.BLUE_STAINED_GLASS_PANE, " ");
        ItemStack divider = createGuiItem(Material.GRAY_STAINED_GLASS_PANE, " ");
        ItemStack social = createGuiItem(Material.LIME_STAINED_GLASS_PANE, " ");
        ItemStack bottom = createGuiItem(Material.PURPLE_STAINED_GLASS_PANE, " ");

        // Filling every slot first covers any slot no row fill reaches.
        for (int i = 0; i < gui.getSize(); i++) gui.setItem(i, panel);
        fillRow(gui, 0, top);
        fillRow(gui, 1, jobs);
        fillRow(gui, 2, divider);
        // Row 3 repeats the dark panel, so it reads as a plain spacer between the gray divider and
        // the lime row.
        fillRow(gui, 3, panel);
        fillRow(gui, 4, social);
        fillRow(gui, 5, bottom);

        // Bordes laterales oscuros en las filas 1 a 5.
        for (int row = 1; row < 6; row++) {
            // For row r the edges are slots 9r and 9r+8, so row 2 gets dark panes at 18 and 26;
            // row 0 is not in the loop and keeps its full cyan top.
            int left = row * 9;
            int right = left + 8;
            // Both edge writes are bounds-checked, so in a 36-slot menu rows 4 and 5 write
            // nothing.
            if (left < gui.getSize()) gui.setItem(left, panel);
            if (right < gui.getSize()) gui.setItem(right, panel);
        }
    }

    /**
     * Writes one item into the nine slots of a row, from row*9 to row*9+8, skipping slots beyond
     * the inventory, so row 5 in a 45-slot menu is a no-op.
     */
    private static void fillRow(Inventory gui, int row, ItemStack item) {
        int start = row * 9;
        for (int i = 0; i < 9; i++) {
            int slot = start + i;
            if (slot >= 0 && slot < gui.getSize()) gui.setItem(slot, item);
        }
    }

    /**
     * Reads an integer list from the gui config; when the path is missing or the list is empty,
     * the given fallback is returned. Values are not deduplicated or range-checked here, callers
     * check them.
     */
    private static List<Integer> configuredSlots(JobSystem plugin, String path, List<Integer> fallback) {
        List<Integer> slots = plugin.getConfigManager().getGui().getIntegerList(path);
        return slots.isEmpty() ? fallback : slots;
    }

    /**
     * Builds a job icon, preferring the job's custom item when its job config names one and the
     * item hook is present and available. Otherwise, or when the hook returns null, it uses
     * job.material(). Unlike createGuiItem, the name and lore are set without parseToLegacy and no
     * hide flags are added.
     */
    private static ItemStack createJobIcon(JobSystem plugin, JobDefinition job, String displayName, List<String> lore) {
        ItemStack item = null;
        // jobConfigs is keyed by job key; a job without its own config gets the plain material
        // icon.
        YamlConfiguration jobCfg = plugin.getDataManager().jobConfigs.get(job.key());
        if (jobCfg != null && plugin.getNexoItemHook() != null && plugin.getNexoItemHook().isAvailable()) {
            String nexoId = jobCfg.getString("job.nexo-item", "");
            // A blank or missing "job.nexo-item" value means no custom item, so the material
            // fallback below applies.
            if (nexoId != null && !nexoId.isBlank()) {
                item = plugin.getNexoItemHook().createItem(nexoId);
            }
        }
        // This fallback also covers a custom item id the hook could not resolve, since createItem
        // then left item null.
        if (item == null) item = new ItemStack(job.material());

        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(displayName);
            // Lore is only set when non-empty, so an icon built with empty lore keeps whatever
            // lore the custom item already had.
            if (lore != null && !lore.isEmpty()) meta.setLore(lore);
            // The job_key tag is what identifies the clicked job; every job icon carries it
            // regardless of which menu places it.
            meta.getPersistentDataContainer().set(new NamespacedKey(plugin, "job_key"), PersistentDataType.STRING, job.key());
            item.setItemMeta(meta);
        }
        return item;
    }

    /**
     * Builds the arrow that leads to the more-jobs menu: one hint line plus the hidden count, for
     * example "§74 " followed by the localized amount word, tagged with the "more_jobs" action.
     */
    private static ItemStack createMoreJobsItem(JobSystem plugin, int hiddenJobs) {
        List<String> lore = new ArrayList<>();
        lore.add(Lang.getNoPrefix("item_more_jobs_lore"));
        lore.add("§7" + hiddenJobs + " " + Lang.getNoPrefix("item_more_jobs_amount"));
        ItemStack item = createGuiItem(Material.ARROW, Lang.getNoPrefix("item_more_jobs"), lore);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.getPersistentDataContainer().set(new NamespacedKey(plugin, "gui_action"), PersistentDataType.STRING, "more_jobs");
            item.setItemMeta(meta);
        }
        return item;
    }

    // ────────────────────────────────────────────
    //  MORE JOBS MENU
    // ────────────────────────────────────────────

    public static void openMoreJobsMenu(Player p, JobSystem plugin) {
        // The size comes from "more-jobs.size" with a default of 36, checked by safeInventorySize
        // like the main menu.
        int moreJobsSize = safeInventorySize(plugin.getConfigManager().getGui().getInt("more-jobs.size", 36), 36);
        Inventory gui = Bukkit.createInventory(new JobGuiHolder(GuiType.MORE_JOBS), moreJobsSize, Lang.getNoPrefix("gui_more_jobs"));
        DataManager.JobPlayer jp = plugin.getDataManager().getJobPlayer(p.getUniqueId());

        ItemStack bg     = createGuiItem(Material.BLACK_STAINED_GLASS_PANE, " ");
        ItemStack border = createGuiItem(Material.PURPLE_STAINED_GLASS_PANE, " ");

        for (int i = 0; i < gui.getSize(); i++) gui.setItem(i, bg);
        // The fixed list paints rows 0 and 3 purple (slots 0-8 and 27-35); entries beyond a
        // smaller inventory are skipped, and in a 54-slot menu rows 4 and 5 stay plain background.
        for (int slot : new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 27, 28, 29, 30, 31, 32, 33, 34, 35}) {
            if (slot < gui.getSize()) gui.setItem(slot, border);
        }

        List<JobDefinition> jobs = JobRegistry.jobs();
        // The default grid is rows 1 and 2, columns 1 to 7: fourteen slots for jobs beyond those
        // on the main page.
        List<Integer> slots = configuredSlots(plugin, "more-jobs.slots", List.of(10, 11, 12, 13, 14, 15, 16, 19, 20, 21, 22, 23, 24, 25));
        int slotIndex = 0;
        // Los primeros trabajos ya aparecen en el menú principal.
        int firstHidden = Math.min(6, configuredSlots(plugin, "main.top-job-slots", List.of(10, 11, 12, 13, 14, 15)).size());
        // The loop stops when jobs or slots run out; with 6 on the main page and the 14 default
        // slots, a registry of 20 jobs fits, while a 21st job appears in neither menu.
        for (int i = firstHidden; i < jobs.size() && slotIndex < slots.size(); i++) {
            JobDefinition j = jobs.get(i);
            // slotIndex advances before the range check, so an out-of-range slot consumes its job
            // and that job is not shown anywhere.
            int slot = slots.get(slotIndex++);
            if (slot < 0 || slot >= gui.getSize()) continue;
            gui.setItem(slot, createJobIcon(plugin, j, Lang.getNoPrefix(j.languageKey()),
                    getJobStatsInfo(p.getUniqueId(), jp, j.key(), plugin)));
        }
        // The back button slot defaults to 31, the centre of the purple row 3; addBackButton
        // ignores it if it falls outside the inventory.
        addBackButton(gui, plugin, plugin.getConfigManager().getGui().getInt("more-jobs.back-slot", 31));
        GuiPlaceholderUtil.open(p, gui);
    }

    // ────────────────────────────────────────────
    //  SHARED HELPERS
    // ────────────────────────────────────────────

    private static List<String> getJobStatsInfo(UUID playerId, DataManager.JobPlayer jp, String jobName, JobSystem plugin) {
        // Builds the lore of a job card. A job the player has joined (its key is in jp.jobs) gets
        // level and prestige, an XP bar, XP numbers, earnings, reputation, playtime and a manage
        // hint; any other job gets a three-line join prompt.
        if (jp.jobs.containsKey(jobName)) {
            // Negative stored XP is treated as 0 before it is turned into a level and progress.
            int rawXp = Math.max(0, jp.jobs.getOrDefault(jobName, 0));
            int lvl = plugin.getDataManager().getLevel(rawXp);
            int visibleXp = plugin.getDataManager().getXpProgress(rawXp);
            // needed is at least 1, so the bar and the "current / required" line never show a zero
            // requirement even when getXpRequiredForNextLevel returns 0.
            int needed = Math.max(1, plugin.getDataManager().getXpRequiredForNextLevel(rawXp));
            // Prestige is clamped to 0 or more; a job without a prestige entry shows 0.
            int prestige = Math.max(0, jp.prestige.getOrDefault(jobName, 0));
            double earned = plugin.getStatisticsManager().jobEarnings(playerId, jobName);
            long seconds = plugin.getStatisticsManager().playtimeSeconds(playerId, jobName);
            // Reputation progress supplies both the rank display name and the point total shown on
            // the card.
            ReputationManager.Progress reputation = plugin.getReputationManager().progress(playerId, jobName);
            List<String> lore = new ArrayList<>();
            lore.add(Lang.getNoPrefix("job_card_level").replace("%level%", String.valueOf(lvl)).replace("%prestige%", String.valueOf(prestige)));
            // The bar compares XP gained inside the current level with the XP needed for the next,
            // not the raw total.
            lore.add("§a" + ProgressBarUtil.bar(visibleXp, needed));
            lore.add(Lang.getNoPrefix("job_card_xp").replace("%current%", String.valueOf(visibleXp)).replace("%required%", String.valueOf(needed)));
            lore.add(Lang.getNoPrefix("job_card_earnings").replace("%amount%", plugin.getEcon().format(earned)));
            lore.add(Lang.getNoPrefix("job_card_reputation").replace("%rank%", reputation.current().displayName()).replace("%points%", String.valueOf(reputation.points())));
            // Playtime is shown as hours and minutes via formatPlaytime, so 3,725 seconds reads
            // "1h 2m".
            lore.add(Lang.getNoPrefix("job_card_playtime").replace("%time%", formatPlaytime(seconds)));
            lore.add("");
            lore.add(Lang.getNoPrefix("job_card_click_manage"));
            return lore;
        }
        // List.of returns an unmodifiable list; createJobIcon only reads it.
        return List.of(Lang.getNoPrefix("job_card_inactive"), "", Lang.getNoPrefix("job_card_click_join"));
    }

    public static void openMarketMenu(Player p, JobSystem plugin) {
        // The market menu is always 54 slots because the frame, legend and back-button slots below
        // are fixed numbers.
        Inventory gui = Bukkit.createInventory(new JobGuiHolder(GuiType.MARKET), 54, Lang.getNoPrefix("gui_market"));
        
        ItemStack bg = createGuiItem(Material.BLACK_STAINED_GLASS_PANE, " ");
        ItemStack frame = createGuiItem(Material.ORANGE_STAINED_GLASS_PANE, " ");
        ItemStack accent = createGuiItem(Material.YELLOW_STAINED_GLASS_PANE, " ");
        for (int i = 0; i < gui.getSize(); i++) gui.setItem(i, bg);
        // Rows 0 and 5 are fully orange; the side-column loop below completes the frame on rows 1
        // to 4 (slots 9, 17, 18, 26, and so on).
        for (int i = 0; i < 9; i++) {
            gui.setItem(i, frame);
            gui.setItem(45 + i, frame);
        }
        for (int row = 1; row <= 4; row++) {
            gui.setItem(row * 9, frame);
            gui.setItem(row * 9 + 8, frame);
        }
        // The yellow accents in slots 3 to 5 frame the dashboard; slot 4 is overwritten by the
        // compass a few lines below.
        gui.setItem(3, accent);
        gui.setItem(4, accent);
        gui.setItem(5, accent);

        // Jobs are bucketed by their economy multiplier, with a missing entry read as 1.00: 1.10
        // or more is hot, 0.90 or less is cold, anything between is stable, so 1.10 is hot and
        // 0.95 stable.
        int high = 0;
        int normal = 0;
        int low = 0;
        double total = 0.0;
        int counted = 0;
        for (JobDefinition d : JobRegistry.jobs()) {
            double multi = plugin.getFeatureManager().ecoMultipliers.getOrDefault(d.key(), 1.00);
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
        // With no registered jobs the average is treated as 1.0 (100%) instead of dividing by
        // zero; multipliers 1.2 and 0.8 average to 1.0, shown as "100".
        double average = counted == 0 ? 1.0 : total / counted;
        gui.setItem(4, createGuiItem(Material.COMPASS, Lang.getNoPrefix("market_dashboard_title"), Arrays.asList(
                Lang.getNoPrefix("market_dashboard_average").replace("%percent%", String.valueOf(Math.round(average * 100))),
                Lang.getNoPrefix("market_dashboard_hot").replace("%count%", String.valueOf(high)),
                Lang.getNoPrefix("market_dashboard_stable").replace("%count%", String.valueOf(normal)),
                Lang.getNoPrefix("market_dashboard_cold").replace("%count%", String.valueOf(low)),
                "",
                Lang.getNoPrefix("market_dashboard_hint"))));

        // Twenty-one slots on rows 1 to 3 inside the frame; jobs past the 21st are not shown.
        int[] slots = {10, 11, 12, 13, 14, 15, 16, 19, 20, 21, 22, 23, 24, 25, 28, 29, 30, 31, 32, 33, 34};
        int index = 0;
        for(JobDefinition d : JobRegistry.jobs()) {
            if (index >= slots.length) {
                break;
            }
            double multi = plugin.getFeatureManager().ecoMultipliers.getOrDefault(d.key(), 1.00);
            // State, colour and arrow use the same 1.10 and 0.90 thresholds as the dashboard
            // counts above; changing one set without the other would make the counts disagree with
            // the icons.
            String state = multi >= 1.10 ? Lang.getNoPrefix("market_high") : (multi <= 0.90 ? Lang.getNoPrefix("market_low") : Lang.getNoPrefix("market_normal"));
            String color = multi >= 1.10 ? "§a" : (multi <= 0.90 ? "§c" : "§e");
            String trend = multi >= 1.10 ? "§a▲" : (multi <= 0.90 ? "§c▼" : "§e●");
            List<String> lore = new ArrayList<>();
            lore.add("§8" + "─────" + "─────" + "─────" + "─────");
            // The payout percent is the multiplier times 100, rounded, so 1.234 shows as 123.
            lore.add(Lang.getNoPrefix("market_payout_line").replace("%trend%", trend).replace("%percent%", String.valueOf(Math.round(multi * 100))));
            lore.add(Lang.getNoPrefix("market_state_line").replace("%state%", color + state));
            lore.add("");
            lore.add(Lang.getNoPrefix(multi >= 1.10 ? "market_tip_high" : (multi <= 0.90 ? "market_tip_low" : "market_tip_normal")));
            // The market icon title is the colour code plus the upper-cased job key rather than
            // the localized job name; createJobIcon still adds the job_key tag.
            gui.setItem(slots[index++], createJobIcon(plugin, d, color + "§l" + d.key().toUpperCase(), lore));
        }
        // The three legend items explain the colour buckets; they are plain items without an
        // action tag.
        gui.setItem(47, createGuiItem(Material.EMERALD, Lang.getNoPrefix("market_legend_high"), Collections.singletonList(Lang.getNoPrefix("market_legend_high_lore"))));
        gui.setItem(48, createGuiItem(Material.GOLD_INGOT, Lang.getNoPrefix("market_legend_normal"), Collections.singletonList(Lang.getNoPrefix("market_legend_normal_lore"))));
        gui.setItem(49, createGuiItem(Material.REDSTONE, Lang.getNoPrefix("market_legend_low"), Collections.singletonList(Lang.getNoPrefix("market_legend_low_lore"))));
        // The marketplace shortcut carries the same "open_profession_marketplace" action as the
        // main-menu button.
        gui.setItem(51, createActionItem(plugin, Material.CHEST, Lang.getNoPrefix("marketplace_button"), "open_profession_marketplace", Lang.getNoPrefix("marketplace_button_lore")));
        addBackButton(gui, plugin, 53);
        GuiPlaceholderUtil.open(p, gui);
    }

    public static void openBankMenu(Player p, JobSystem plugin) {
        // The bank menu has a fixed 27 slots; the background loop below uses the literal 27,
        // matching that size.
        Inventory gui = Bukkit.createInventory(new JobGuiHolder(GuiType.BANK), 27, Lang.getNoPrefix("gui_bank"));
        ItemStack bg = createGuiItem(Material.BLACK_STAINED_GLASS_PANE, " "); for(int i=0; i<27; i++) gui.setItem(i, bg);
        double currentBank = plugin.getBankManager().getBalance(p);
        // The interest rate is stored as a fraction and shown as a percent via String.valueOf, so
        // 0.02 becomes "2.0" and 0.015 becomes "1.5".
        double rate = plugin.getConfigManager().getSettings().getDouble("bank.interest-rate", 0.02) * 100.0;
        // The info lore is split on newlines after the rate is filled in, and copied into an
        // ArrayList because Arrays.asList cannot grow and two more lines are added.
        List<String> infoLore = new ArrayList<>(Arrays.asList(Lang.getNoPrefix("bank_info_lore").replace("%rate%", String.valueOf(rate)).split("\n")));
        infoLore.add("");
        // The mode line names mirror or internal mode; the gold block info item goes to the centre
        // slot 13.
        infoLore.add(Lang.getNoPrefix("bank_mode").replace("%mode%", plugin.getBankManager().isVaultMirror() ? Lang.getNoPrefix("bank_mode_vault") : Lang.getNoPrefix("bank_mode_internal"))); gui.setItem(13, createGuiItem(Material.GOLD_BLOCK, Lang.getNoPrefix("bank_info_title"), infoLore));
        String balanceLore = Lang.getNoPrefix("bank_balance").replace("%amount%", plugin.getEcon().format(currentBank));
        // In mirror mode slots 11 and 15 show a status item and a sync notice instead of the
        // deposit and withdraw items; both branches show the same formatted balance line.
        if (plugin.getBankManager().isVaultMirror()) {
            gui.setItem(11, createGuiItem(Material.LIME_DYE, Lang.getNoPrefix("bank_vault_mirror_title"), Arrays.asList(balanceLore, Lang.getNoPrefix("bank_vault_mirror_lore"))));
            gui.setItem(15, createGuiItem(Material.GRAY_DYE, Lang.getNoPrefix("bank_vault_mirror_sync"), Arrays.asList(Lang.getNoPrefix("bank_vault_mirror_sync_lore"))));
        } else {
            // Deposit and withdraw carry no action tags; they are plain items identified by their
            // slot, with the current bank balance as lore.
            gui.setItem(11, createGuiItem(Material.GOLD_INGOT, Lang.getNoPrefix("bank_deposit_item"), Arrays.asList(balanceLore))); 
            gui.setItem(15, createGuiItem(Material.REDSTONE, Lang.getNoPrefix("bank_withdraw_item"), Arrays.asList(balanceLore)));
        }
        addBackButton(gui, plugin, 26);
        GuiPlaceholderUtil.open(p, gui);
    }

    public static void openMayorMenu(Player p, JobSystem plugin) {
        // The dashboard size comes from "mayor.dashboard.size" (default 54) and every item below
        // checks its slot against the real size, so a smaller dashboard drops items rather than
        // failing. The whole inventory is filled with background first.
        int size = safeInventorySize(plugin.getConfigManager().getGui().getInt("mayor.dashboard.size", 54), 54); Inventory gui = Bukkit.createInventory(new JobGuiHolder(GuiType.MAYOR), size, Lang.getNoPrefix("gui_mayor")); ItemStack bg = createGuiItem(Material.BLACK_STAINED_GLASS_PANE, " "); for(int i=0; i<gui.getSize(); i++) gui.setItem(i, bg);
        
        // The mayor manager is dereferenced here without a null check, so it must exist. Approval
        // is -1 when history is missing, which formatApprovalPercent shows as "not available".
        // Days in office only count during TERM with a known start and are floored, so 2.9 days
        // shows 2. Without a treasury manager the balance falls back to the stored server tax
        // vault.
        DataManager dm = plugin.getDataManager(); MayorManager mayor = plugin.getMayorManager(); MayorHistoryManager history = plugin.getMayorHistoryManager(); MayorCivicManager civic = plugin.getMayorCivicManager(); MayorPolicyManager policies = plugin.getMayorPolicyManager(); CityTreasuryManager treasury = plugin.getCityTreasuryManager(); boolean isMayor = mayor != null && mayor.isActiveMayor(p); String mayorName = dm.currentMayor == null ? Lang.getNoPrefix("mayor_no_current") : mayor.playerName(dm.currentMayor); long daysInOffice = mayor.phase() == MayorManager.Phase.TERM && mayor.termStartedAt() > 0L ? Math.max(0L, (System.currentTimeMillis() - mayor.termStartedAt()) / 86400000L) : 0L; double approval = history == null ? -1.0D : history.approvalPercent(); double treasuryBalance = treasury == null ? dm.serverTaxVault : treasury.balance();
        
        // The info lore shows at most one countdown, chosen by phase: TERM shows time to term end,
        // COOLDOWN time to election start, ELECTION time to election end; each appears only when
        // its timestamp is positive.
        List<String> infoLore = new ArrayList<>(); infoLore.add(Lang.getNoPrefix("mayor_current").replace("%player%", mayorName)); infoLore.add(Lang.getNoPrefix("mayor_phase").replace("%phase%", mayor.phaseLabel())); if (mayor.phase() == MayorManager.Phase.TERM && mayor.termEndsAt() > 0L) infoLore.add(Lang.getNoPrefix("mayor_term_remaining").replace("%time%", mayor.remainingText(mayor.termEndsAt()))); else if (mayor.phase() == MayorManager.Phase.COOLDOWN && mayor.electionStartsAt() > 0L) infoLore.add(Lang.getNoPrefix("mayor_election_starts_in").replace("%time%", mayor.remainingText(mayor.electionStartsAt()))); else if (mayor.phase() == MayorManager.Phase.ELECTION && mayor.electionEndsAt() > 0L) infoLore.add(Lang.getNoPrefix("mayor_election_ends_in").replace("%time%", mayor.remainingText(mayor.electionEndsAt()))); infoLore.add(""); infoLore.add(Lang.getNoPrefix("mayor_treasury_balance").replace("%amount%", plugin.getEcon().format(treasuryBalance))); infoLore.add(Lang.getNoPrefix("mayor_dashboard_hint"));
        // Material.matchMaterial returns null for an unknown configured name, in which case the
        // nether star fallback is used. Every dashboard item below follows this same slot,
        // material and fallback pattern.
        int infoSlot = plugin.getConfigManager().getGui().getInt("mayor.dashboard.items.info.slot", 4); Material infoMat = Material.matchMaterial(plugin.getConfigManager().getGui().getString("mayor.dashboard.items.info.material", "NETHER_STAR")); if (infoSlot >= 0 && infoSlot < gui.getSize()) gui.setItem(infoSlot, createGuiItem(infoMat != null ? infoMat : Material.NETHER_STAR, Lang.getNoPrefix("mayor_hall"), infoLore));

        // The mayor card repeats days in office and approval and carries the "mayor_approval"
        // action; the configured material defaults to a player head but gets no skull owner.
        int mayorSlot = plugin.getConfigManager().getGui().getInt("mayor.dashboard.items.mayor.slot", 10); if (mayorSlot >= 0 && mayorSlot < gui.getSize()) { Material matMayor = Material.matchMaterial(plugin.getConfigManager().getGui().getString("mayor.dashboard.items.mayor.material", "PLAYER_HEAD")); List<String> lore = new ArrayList<>(); lore.add(Lang.getNoPrefix("mayor_dashboard_mayor_name").replace("%player%", mayorName)); lore.add(Lang.getNoPrefix("mayor_statistics_days_in_office").replace("%days%", String.valueOf(daysInOffice))); lore.add(Lang.getNoPrefix("mayor_statistics_approval").replace("%approval%", formatApprovalPercent(approval))); lore.add(""); lore.add(Lang.getNoPrefix("mayor_dashboard_mayor_lore")); gui.setItem(mayorSlot, createActionItem(plugin, matMayor != null ? matMayor : Material.PLAYER_HEAD, Lang.getNoPrefix("mayor_dashboard_mayor_title"), "mayor_approval", lore)); }
        // While an election is open, the voter count and turnout are live; otherwise they come
        // from the latest completed record, and with no record they show 0 votes and a turnout of
        // -1, rendered as "not available".
        int electionSlot = plugin.getConfigManager().getGui().getInt("mayor.dashboard.items.elections.slot", 12); if (electionSlot >= 0 && electionSlot < gui.getSize()) { Material matElection = Material.matchMaterial(plugin.getConfigManager().getGui().getString("mayor.dashboard.items.elections.material", "BELL")); int votes; double turnout; if (mayor.isElectionOpen()) { votes = mayor.currentElectionVoters(); turnout = mayor.currentElectionTurnoutPercent(); } else { MayorHistoryManager.ElectionRecord latest = history == null ? null : history.latestCompletedRecord(); votes = latest == null ? 0 : latest.totalElectionVotes(); turnout = latest == null ? -1.0D : latest.turnoutPercent(); } List<String> lore = new ArrayList<>(); lore.add(Lang.getNoPrefix("mayor_phase").replace("%phase%", mayor.phaseLabel())); lore.add(Lang.getNoPrefix("mayor_candidates_count").replace("%amount%", String.valueOf(mayor.campaigns().size()))); lore.add(Lang.getNoPrefix("mayor_statistics_total_voters").replace("%amount%", String.valueOf(votes))); lore.add(Lang.getNoPrefix("mayor_statistics_turnout").replace("%turnout%", formatApprovalPercent(turnout))); lore.add(""); lore.add(Lang.getNoPrefix("mayor_dashboard_elections_lore")); gui.setItem(electionSlot, createActionItem(plugin, matElection != null ? matElection : Material.BELL, Lang.getNoPrefix("mayor_dashboard_elections_title"), "mayor_candidates", lore)); }
        // The treasury item appears only when the treasury manager exists and is enabled; it shows
        // the balance and the total server tax income.
        int treasurySlot = plugin.getConfigManager().getGui().getInt("mayor.dashboard.items.treasury.slot", 14); if (treasurySlot >= 0 && treasurySlot < gui.getSize() && treasury != null && treasury.enabled()) { Material matTreasury = Material.matchMaterial(plugin.getConfigManager().getGui().getString("mayor.dashboard.items.treasury.material", "GOLD_BLOCK")); gui.setItem(treasurySlot, createActionItem(plugin, matTreasury != null ? matTreasury : Material.GOLD_BLOCK, Lang.getNoPrefix("mayor_treasury_title"), "mayor_treasury", Arrays.asList(Lang.getNoPrefix("mayor_treasury_balance").replace("%amount%", plugin.getEcon().format(treasury.balance())), Lang.getNoPrefix("mayor_statistics_tax_revenue").replace("%amount%", plugin.getEcon().format(treasury.totalServerTaxIncome())), "", Lang.getNoPrefix("mayor_treasury_open_lore")))); }
        // The tax line rounds the rate times 100, so 0.075 shows as 8; the XP and money lines name
        // the job each policy targets and its multiplier in the "x1.25" form.
        int policySlot = plugin.getConfigManager().getGui().getInt("mayor.dashboard.items.change_tax.slot", 16); if (policySlot >= 0 && policySlot < gui.getSize() && policies != null && policies.enabled()) { Material matPolicy = Material.matchMaterial(plugin.getConfigManager().getGui().getString("mayor.dashboard.items.change_tax.material", "WRITABLE_BOOK")); gui.setItem(policySlot, createActionItem(plugin, matPolicy != null ? matPolicy : Material.WRITABLE_BOOK, Lang.getNoPrefix("mayor_policies_title"), "mayor_policies", Arrays.asList(Lang.getNoPrefix("mayor_tax_current").replace("%tax%", String.valueOf(Math.round(policies.serverTaxRate() * 100.0D))), Lang.getNoPrefix("mayor_statistics_policy_job_xp").replace("%job%", policies.jobXpJob()).replace("%value%", formatPolicyMultiplier(policies.jobXpMultiplier())), Lang.getNoPrefix("mayor_statistics_policy_job_money").replace("%job%", policies.jobMoneyJob()).replace("%value%", formatPolicyMultiplier(policies.jobMoneyMultiplier())), "", Lang.getNoPrefix("mayor_policies_open_lore")))); }
        // The statistics item is always placed when its slot fits; with no civic manager the
        // completed-project count shows 0.
        int statsSlot = plugin.getConfigManager().getGui().getInt("mayor.dashboard.items.statistics.slot", 28); if (statsSlot >= 0 && statsSlot < gui.getSize()) { Material matStats = Material.matchMaterial(plugin.getConfigManager().getGui().getString("mayor.dashboard.items.statistics.material", "COMPARATOR")); gui.setItem(statsSlot, createActionItem(plugin, matStats != null ? matStats : Material.COMPARATOR, Lang.getNoPrefix("mayor_statistics_title"), "mayor_statistics", Arrays.asList(Lang.getNoPrefix("mayor_statistics_days_in_office").replace("%days%", String.valueOf(daysInOffice)), Lang.getNoPrefix("mayor_statistics_approval").replace("%approval%", formatApprovalPercent(approval)), Lang.getNoPrefix("mayor_statistics_projects_completed").replace("%amount%", String.valueOf(civic == null ? 0L : civic.completedProjects())), "", Lang.getNoPrefix("mayor_statistics_open_lore")))); }
        // The projects item needs a civic manager with projects enabled and shows active and
        // completed counts.
        int projectSlot = plugin.getConfigManager().getGui().getInt("mayor.dashboard.items.projects.slot", 30); if (projectSlot >= 0 && projectSlot < gui.getSize() && civic != null && civic.projectsEnabled()) { Material matProject = Material.matchMaterial(plugin.getConfigManager().getGui().getString("mayor.dashboard.items.projects.material", "BEACON")); gui.setItem(projectSlot, createActionItem(plugin, matProject != null ? matProject : Material.BEACON, Lang.getNoPrefix("mayor_projects_title"), "mayor_projects", Arrays.asList(Lang.getNoPrefix("mayor_projects_active").replace("%amount%", String.valueOf(civic.activeProjects().size())), Lang.getNoPrefix("mayor_statistics_projects_completed").replace("%amount%", String.valueOf(civic.completedProjects())), "", Lang.getNoPrefix("mayor_projects_open_lore")))); }
        // The referendum item needs a civic manager with referendums enabled; with no running
        // referendum it shows a single "none" line, otherwise name, yes and no counts and time
        // left.
        int referendumSlot = plugin.getConfigManager().getGui().getInt("mayor.dashboard.items.referendums.slot", 32); if (referendumSlot >= 0 && referendumSlot < gui.getSize() && civic != null && civic.referendumsEnabled()) { Material matReferendum = Material.matchMaterial(plugin.getConfigManager().getGui().getString("mayor.dashboard.items.referendums.material", "LECTERN")); MayorCivicManager.Referendum current = civic.referendum(); List<String> lore = new ArrayList<>(); if (current == null) lore.add(Lang.getNoPrefix("mayor_referendum_none_lore")); else { lore.add(Lang.getNoPrefix("mayor_referendum_current").replace("%proposal%", current.name())); lore.add(Lang.getNoPrefix("mayor_referendum_vote_counts").replace("%yes%", String.valueOf(civic.yesVotes())).replace("%no%", String.valueOf(civic.noVotes()))); lore.add(Lang.getNoPrefix("mayor_referendum_ends_in").replace("%time%", mayor.remainingText(current.endsAt()))); } lore.add(""); lore.add(Lang.getNoPrefix("mayor_referendums_open_lore")); gui.setItem(referendumSlot, createActionItem(plugin, matReferendum != null ? matReferendum : Material.LECTERN, Lang.getNoPrefix("mayor_referendums_title"), "mayor_referendums", lore)); }
        // The history item needs a history manager with history enabled and shows how many
        // elections are recorded.
        int historySlot = plugin.getConfigManager().getGui().getInt("mayor.dashboard.items.history.slot", 34); if (historySlot >= 0 && historySlot < gui.getSize() && history != null && history.historyEnabled()) { Material matHistory = Material.matchMaterial(plugin.getConfigManager().getGui().getString("mayor.dashboard.items.history.material", "BOOK")); gui.setItem(historySlot, createActionItem(plugin, matHistory != null ? matHistory : Material.BOOK, Lang.getNoPrefix("mayor_history_title"), "mayor_history", Arrays.asList(Lang.getNoPrefix("mayor_history_count").replace("%amount%", String.valueOf(history.history().size())), "", Lang.getNoPrefix("mayor_history_open_lore")))); }
        // Only the active mayor sees the four power items: tax history, powers, weather and
        // booster. The weather and booster costs are read from the mayor config (defaults 5000 and
        // 50000) and shown formatted in the item names.
        if (isMayor) { int statementSlot = plugin.getConfigManager().getGui().getInt("mayor.dashboard.items.tax_history.slot", 37); if (statementSlot >= 0 && statementSlot < gui.getSize()) { Material matStatement = Material.matchMaterial(plugin.getConfigManager().getGui().getString("mayor.dashboard.items.tax_history.material", "PAPER")); gui.setItem(statementSlot, createActionItem(plugin, matStatement != null ? matStatement : Material.PAPER, Lang.getNoPrefix("item_tax_history"), "mayor_tax_history", Arrays.asList(Lang.getNoPrefix("mayor_dashboard_tax_history_lore")))); } int powersSlot = plugin.getConfigManager().getGui().getInt("mayor.dashboard.items.powers.slot", 39); if (powersSlot >= 0 && powersSlot < gui.getSize()) { Material matPowers = Material.matchMaterial(plugin.getConfigManager().getGui().getString("mayor.dashboard.items.powers.material", "RECOVERY_COMPASS")); gui.setItem(powersSlot, createActionItem(plugin, matPowers != null ? matPowers : Material.RECOVERY_COMPASS, Lang.getNoPrefix("mayor_powers_title"), "mayor_powers", Arrays.asList(Lang.getNoPrefix("mayor_powers_open_lore")))); } int rainSlot = plugin.getConfigManager().getGui().getInt("mayor.dashboard.items.rain.slot", 41); double rainCost = plugin.getConfigManager().getMayor().getDouble("powers.weather-cost", 5000.0D); if (rainSlot >= 0 && rainSlot < gui.getSize()) { Material matRain = Material.matchMaterial(plugin.getConfigManager().getGui().getString("mayor.dashboard.items.rain.material", "WATER_BUCKET")); gui.setItem(rainSlot, createActionItem(plugin, matRain != null ? matRain : Material.WATER_BUCKET, Lang.getNoPrefix("mayor_rain").replace("%cost%", plugin.getEcon().format(rainCost)), "mayor_weather", Arrays.asList(Lang.getNoPrefix("mayor_dashboard_mayor_action_lore")))); } int boosterSlot = plugin.getConfigManager().getGui().getInt("mayor.dashboard.items.booster.slot", 43); double boosterCost = plugin.getConfigManager().getMayor().getDouble("powers.booster-cost", 50000.0D); if (boosterSlot >= 0 && boosterSlot < gui.getSize()) { Material matBooster = Material.matchMaterial(plugin.getConfigManager().getGui().getString("mayor.dashboard.items.booster.material", "BLAZE_POWDER")); gui.setItem(boosterSlot, createActionItem(plugin, matBooster != null ? matBooster : Material.BLAZE_POWDER, Lang.getNoPrefix("mayor_booster").replace("%cost%", plugin.getEcon().format(boosterCost)), "mayor_booster", Arrays.asList(Lang.getNoPrefix("mayor_dashboard_mayor_action_lore")))); } }
        
        // A 54-slot dashboard gets back at 45, home at 49 and close at 53; any smaller size gets
        // only the back button in its last slot, so a 45-slot dashboard has it at 44.
        if (gui.getSize() >= 54) { gui.setItem(45, createBackItem(plugin)); gui.setItem(49, createActionItem(plugin, Material.COMPASS, Lang.getNoPrefix("gui_nav_home"), "home", Collections.emptyList())); gui.setItem(53, createActionItem(plugin, Material.BARRIER, Lang.getNoPrefix("gui_nav_close"), "close", Collections.emptyList())); } else { addBackButton(gui, plugin, Math.max(0, gui.getSize() - 1)); }
        GuiPlaceholderUtil.open(p, gui);
    }

    public static void openMayorStatisticsMenu(Player p, JobSystem plugin) {
        MayorManager mayors = plugin.getMayorManager();
        MayorHistoryManager history = plugin.getMayorHistoryManager();
        MayorCivicManager civic = plugin.getMayorCivicManager();
        MayorPolicyManager policies = plugin.getMayorPolicyManager();
        CityTreasuryManager treasury = plugin.getCityTreasuryManager();
        DataManager data = plugin.getDataManager();
        // The statistics page is a fixed 54 slots, since all of its item slots are literal
        // numbers.
        Inventory gui = Bukkit.createInventory(new JobGuiHolder(GuiType.MAYOR_STATISTICS), 54, Lang.getNoPrefix("gui_mayor_statistics"));
        ItemStack border = createGuiItem(Material.BLACK_STAINED_GLASS_PANE, " ");
        for (int i = 0; i < gui.getSize(); i++) {
            gui.setItem(i, border);
        }

        String currentMayor = data.currentMayor == null ? Lang.getNoPrefix("mayor_no_current") : mayors.playerName(data.currentMayor);
        // Days in office use the same rule as the dashboard: whole days since the term start, and
        // 0 outside the TERM phase or without a start time.
        long daysInOffice = mayors.phase() == MayorManager.Phase.TERM && mayors.termStartedAt() > 0L ? Math.max(0L, (System.currentTimeMillis() - mayors.termStartedAt()) / 86_400_000L) : 0L;
        double lastApproval = history == null ? -1D : history.approvalPercent();

        MayorHistoryManager.ElectionRecord lastElection = history == null ? null : history.latestCompletedRecord();
        boolean liveElection = mayors.isElectionOpen();
        // Voters, eligible voters and turnout all come from the same source: the live election
        // while one is open, otherwise the latest completed record; with neither, turnout is -1.
        int totalVoters = liveElection ? mayors.currentElectionVoters() : (lastElection == null ? 0 : lastElection.totalElectionVotes());
        int eligibleVoters = liveElection ? mayors.eligibleVoters() : (lastElection == null ? 0 : lastElection.eligibleVoters());
        double turnout = liveElection ? mayors.currentElectionTurnoutPercent() : (lastElection == null ? -1D : lastElection.turnoutPercent());
        // The scope line tells the reader whether the numbers below describe the current or the
        // last election.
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

        // Without a treasury manager, the balance falls back to the stored server tax vault,
        // revenue shows 0, and the expenses line below becomes an empty lore line.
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
        // A missing or disabled policy manager replaces the whole policy list with one
        // "unavailable" line.
        if (policies == null || !policies.enabled()) {
            policyLore.add(Lang.getNoPrefix("mayor_statistics_policies_unavailable"));
        } else {
            // Server tax is a fraction shown as a percent (0.05 becomes "5.0%"), the company tax
            // modifier is signed (-0.02 becomes "-2.0%"), and the remaining values are multipliers
            // (1.25 becomes "x1.25").
            policyLore.add(Lang.getNoPrefix("mayor_statistics_policy_server_tax").replace("%value%", formatPolicyPercent(policies.serverTaxRate())));
            policyLore.add(Lang.getNoPrefix("mayor_statistics_policy_company_tax").replace("%value%", formatSignedPolicyPercent(policies.companyTaxModifier())));
            policyLore.add(Lang.getNoPrefix("mayor_statistics_policy_marketplace_fee").replace("%value%", formatPolicyMultiplier(policies.marketplaceFeeMultiplier())));
            policyLore.add(Lang.getNoPrefix("mayor_statistics_policy_company_creation").replace("%value%", formatPolicyMultiplier(policies.companyCreationCostMultiplier())));
            policyLore.add(Lang.getNoPrefix("mayor_statistics_policy_job_xp").replace("%job%", policies.jobXpJob()).replace("%value%", formatPolicyMultiplier(policies.jobXpMultiplier())));
            policyLore.add(Lang.getNoPrefix("mayor_statistics_policy_job_money").replace("%job%", policies.jobMoneyJob()).replace("%value%", formatPolicyMultiplier(policies.jobMoneyMultiplier())));
            policyLore.add(Lang.getNoPrefix("mayor_statistics_policy_fishing").replace("%state%", Lang.getNoPrefix(policies.fishingWeekendEnabled() ? "mayor_policy_state_enabled" : "mayor_policy_state_disabled")));
        }
        gui.setItem(31, createGuiItem(Material.WRITABLE_BOOK, Lang.getNoPrefix("mayor_statistics_policies_title"), policyLore));

        // This menu puts home at 49 and back at 45.
        gui.setItem(45, createActionItem(plugin, Material.ARROW, Lang.getNoPrefix("gui_nav_back"), "mayor_back", Collections.emptyList()));
        // The back arrow just placed is a "mayor_back" action item rather than createBackItem, so
        // its click is told apart by that action string and not by the gui_back tag; home and
        // close use the shared "home" and "close" actions.
        gui.setItem(49, createActionItem(plugin, Material.COMPASS, Lang.getNoPrefix("gui_nav_home"), "home", Collections.emptyList()));
        gui.setItem(53, createActionItem(plugin, Material.BARRIER, Lang.getNoPrefix("gui_nav_close"), "close", Collections.emptyList()));
        GuiPlaceholderUtil.open(p, gui);
    }

    public static void openMayorTreasuryMenu(Player p, JobSystem plugin) {
        CityTreasuryManager treasury = plugin.getCityTreasuryManager();
        // Without an enabled treasury, the player gets the feature-disabled message and no
        // inventory is opened.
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

        // Income and expenses each show today's and the all-time amount, as reported by the
        // treasury manager.
        gui.setItem(11, createGuiItem(Material.EMERALD, Lang.getNoPrefix("mayor_treasury_income_title"), Arrays.asList(
                Lang.getNoPrefix("mayor_treasury_today").replace("%amount%", plugin.getEcon().format(treasury.incomeToday())),
                Lang.getNoPrefix("mayor_treasury_total").replace("%amount%", plugin.getEcon().format(treasury.totalIncome()))
        )));
        gui.setItem(15, createGuiItem(Material.REDSTONE, Lang.getNoPrefix("mayor_treasury_expenses_title"), Arrays.asList(
                Lang.getNoPrefix("mayor_treasury_today").replace("%amount%", plugin.getEcon().format(treasury.expensesToday())),
                Lang.getNoPrefix("mayor_treasury_total").replace("%amount%", plugin.getEcon().format(treasury.totalExpenses()))
        )));

        // The mayor manager is only used when a current mayor is stored, so with no mayor the
        // localized "no current" text is shown without touching it.
        String mayor = plugin.getDataManager().currentMayor == null ? Lang.getNoPrefix("mayor_no_current") : plugin.getMayorManager().playerName(plugin.getDataManager().currentMayor);
        List<String> salaryLore = new ArrayList<>();
        salaryLore.add(Lang.getNoPrefix("mayor_salary_mayor").replace("%player%", mayor));
        salaryLore.add(Lang.getNoPrefix("mayor_salary_amount").replace("%amount%", plugin.getEcon().format(treasury.salaryAmount())));
        // The salary status picks one line: disabled when salaries are off, a countdown when a
        // next payment time is known, otherwise a waiting note.
        if (!treasury.salaryEnabled()) {
            salaryLore.add(Lang.getNoPrefix("mayor_salary_disabled"));
        } else if (treasury.nextSalaryAt() > 0L) {
            salaryLore.add(Lang.getNoPrefix("mayor_salary_next").replace("%time%", plugin.getMayorManager().remainingText(treasury.nextSalaryAt())));
        } else {
            salaryLore.add(Lang.getNoPrefix("mayor_salary_waiting"));
        }
        gui.setItem(13, createGuiItem(Material.SUNFLOWER, Lang.getNoPrefix("mayor_salary_title"), salaryLore));

        // Entries are shown in the order recentEntries returns them; fourteen fit in rows 3 and 4,
        // and any further ones are not shown.
        List<CityTreasuryManager.LedgerEntry> entries = treasury.recentEntries();
        int[] ledgerSlots = new int[]{28, 29, 30, 31, 32, 33, 34, 37, 38, 39, 40, 41, 42, 43};
        // Ledger times use the day.month.year 24-hour pattern in the server's default time zone.
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm");
        for (int i = 0; i < ledgerSlots.length && i < entries.size(); i++) {
            CityTreasuryManager.LedgerEntry entry = entries.get(i);
            boolean income = entry.direction() == CityTreasuryManager.Direction.INCOME;
            Material material = income ? Material.LIME_DYE : Material.RED_DYE;
            String source = Lang.getNoPrefix(treasury.sourceLanguageKey(entry.source()));
            // The sign comes from the entry direction, while the amount itself is formatted as
            // stored, so an expense of 50 reads "-" followed by the formatted 50.
            String amount = (income ? "+" : "-") + plugin.getEcon().format(entry.amount());
            String time = Instant.ofEpochMilli(entry.timestamp()).atZone(ZoneId.systemDefault()).format(formatter);
            List<String> lore = new ArrayList<>();
            lore.add(Lang.getNoPrefix("mayor_treasury_entry_source").replace("%source%", source));
            lore.add(Lang.getNoPrefix("mayor_treasury_entry_amount").replace("%amount%", amount));
            lore.add(Lang.getNoPrefix("mayor_treasury_entry_time").replace("%time%", time));
            // The detail line is added only for non-blank details; detail() must not be null,
            // since isBlank is called on it.
            if (!entry.detail().isBlank()) {
                lore.add(Lang.getNoPrefix("mayor_treasury_entry_detail").replace("%detail%", entry.detail()));
            }
            gui.setItem(ledgerSlots[i], createGuiItem(material, income ? Lang.getNoPrefix("mayor_treasury_income_entry") : Lang.getNoPrefix("mayor_treasury_expense_entry"), lore));
        }
        // With no entries, a paper note takes slot 31 in the middle of the ledger area.
        if (entries.isEmpty()) {
            gui.setItem(31, createGuiItem(Material.PAPER, Lang.getNoPrefix("mayor_treasury_no_history"), Collections.emptyList()));
        }

        // In the treasury, policies, powers, projects and referendum menus, back sits at 49 and
        // close at 53, unlike the statistics page where 49 is home.
        gui.setItem(49, createActionItem(plugin, Material.ARROW, Lang.getNoPrefix("gui_nav_back"), "mayor_back", Collections.emptyList()));
        gui.setItem(53, createActionItem(plugin, Material.BARRIER, Lang.getNoPrefix("gui_nav_close"), "close", Collections.emptyList()));
        GuiPlaceholderUtil.open(p, gui);
    }

    public static void openMayorPoliciesMenu(Player p, JobSystem plugin) {
        MayorPolicyManager policies = plugin.getMayorPolicyManager();
        // Without an enabled policy manager the player gets the disabled message and no menu
        // opens.
        if (policies == null || !policies.enabled()) {
            p.sendMessage(Lang.get("cmd_feature_disabled"));
            return;
        }
        Inventory gui = Bukkit.createInventory(new JobGuiHolder(GuiType.MAYOR_POLICIES), 54, Lang.getNoPrefix("gui_mayor_policies"));
        ItemStack border = createGuiItem(Material.BLACK_STAINED_GLASS_PANE, " ");
        for (int i = 0; i < gui.getSize(); i++) {
            gui.setItem(i, border);
        }
        // editable only changes the header line here; every policy item below still carries its
        // "mayor_policy:" action.
        boolean editable = policies.hasPower(p, MayorPolicyManager.Power.CHANGE_POLICIES);
        gui.setItem(4, createGuiItem(Material.WRITABLE_BOOK, Lang.getNoPrefix("mayor_policies_title"), Arrays.asList(
                Lang.getNoPrefix(editable ? "mayor_policy_editable" : "mayor_policy_readonly"),
                Lang.getNoPrefix("mayor_policy_server_limits")
        )));

        // The four global policies pass null as scopedJob, so their lore has no job line and no
        // shift-click hint.
        gui.setItem(10, policyItem(plugin, Material.HOPPER, MayorPolicyManager.NumericPolicy.SERVER_TAX, policies.serverTaxRate(), null, "mayor_policy:server-tax"));
        gui.setItem(12, policyItem(plugin, Material.IRON_INGOT, MayorPolicyManager.NumericPolicy.COMPANY_TAX_MODIFIER, policies.companyTaxModifier(), null, "mayor_policy:company-tax-modifier"));
        gui.setItem(14, policyItem(plugin, Material.EMERALD, MayorPolicyManager.NumericPolicy.MARKETPLACE_FEE_MULTIPLIER, policies.marketplaceFeeMultiplier(), null, "mayor_policy:marketplace-fee-multiplier"));
        gui.setItem(16, policyItem(plugin, Material.OAK_SIGN, MayorPolicyManager.NumericPolicy.COMPANY_CREATION_COST_MULTIPLIER, policies.companyCreationCostMultiplier(), null, "mayor_policy:company-creation-cost-multiplier"));

        // The job-scoped XP and money policies pass their target job, which adds a job line and
        // the shift-click hint to their lore.
        gui.setItem(28, policyItem(plugin, Material.EXPERIENCE_BOTTLE, MayorPolicyManager.NumericPolicy.JOB_XP_MULTIPLIER, policies.jobXpMultiplier(), policies.jobXpJob(), "mayor_policy:job-xp-multiplier"));
        gui.setItem(30, policyItem(plugin, Material.GOLD_INGOT, MayorPolicyManager.NumericPolicy.JOB_MONEY_MULTIPLIER, policies.jobMoneyMultiplier(), policies.jobMoneyJob(), "mayor_policy:job-money-multiplier"));
        List<String> fishingLore = new ArrayList<>();
        // The first line shows whether the fishing weekend policy is switched on; the second
        // whether it is active at this moment, which can differ.
        fishingLore.add(Lang.getNoPrefix("mayor_policy_state").replace("%state%", Lang.getNoPrefix(policies.fishingWeekendEnabled() ? "mayor_policy_state_enabled" : "mayor_policy_state_disabled")));
        fishingLore.add(Lang.getNoPrefix("mayor_policy_fishing_active").replace("%state%", Lang.getNoPrefix(policies.isFishingWeekendActive() ? "mayor_policy_state_enabled" : "mayor_policy_state_disabled")));
        fishingLore.add("");
        fishingLore.add(Lang.getNoPrefix("mayor_policy_click_toggle"));
        gui.setItem(32, createActionItem(plugin, Material.FISHING_ROD, Lang.getNoPrefix("mayor_policy_fishing_weekend"), "mayor_policy:fishing-weekend", fishingLore));

        gui.setItem(49, createActionItem(plugin, Material.ARROW, Lang.getNoPrefix("gui_nav_back"), "mayor_back", Collections.emptyList()));
        gui.setItem(53, createActionItem(plugin, Material.BARRIER, Lang.getNoPrefix("gui_nav_close"), "close", Collections.emptyList()));
        GuiPlaceholderUtil.open(p, gui);
    }

    /**
     * Builds one policy button: an optional job line, the value formatted by the policy manager, a
     * blank line, the adjust hint and, for job policies, the shift hint. Callers have already
     * checked that the policy manager is non-null.
     */
    private static ItemStack policyItem(JobSystem plugin, Material material, MayorPolicyManager.NumericPolicy policy, double value, String scopedJob, String action) {
        MayorPolicyManager policies = plugin.getMayorPolicyManager();
        List<String> lore = new ArrayList<>();
        if (scopedJob != null) lore.add(Lang.getNoPrefix("mayor_policy_job").replace("%job%", scopedJob));
        lore.add(Lang.getNoPrefix("mayor_policy_value").replace("%value%", policies.formatValue(policy, value)));
        lore.add("");
        lore.add(Lang.getNoPrefix("mayor_policy_click_adjust"));
        if (scopedJob != null) {
            lore.add(Lang.getNoPrefix("mayor_policy_shift_job"));
        }
        return createActionItem(plugin, material, policies.policyDisplay(policy), action, lore);
    }

    public static void openMayorPowersMenu(Player p, JobSystem plugin) {
        MayorPolicyManager policies = plugin.getMayorPolicyManager();
        // The powers menu has the same guard as the policies menu: a missing or disabled policy
        // manager means a message and no menu.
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

        // canPolicies only picks the "available" or "unavailable" lore; the item still carries the
        // "mayor_policies" action either way.
        boolean canPolicies = policies.hasPower(p, MayorPolicyManager.Power.CHANGE_POLICIES);
        gui.setItem(11, createActionItem(plugin, Material.WRITABLE_BOOK, Lang.getNoPrefix("mayor_power_change_policies"), "mayor_policies", Arrays.asList(
                Lang.getNoPrefix(canPolicies ? "mayor_power_available" : "mayor_power_unavailable")
        )));
        // A pending proposal replaces the "choose an event" hint with the id of the event already
        // proposed.
        MayorPolicyManager.EventProposal proposal = policies.pendingEventProposal();
        List<String> eventLore = new ArrayList<>();
        eventLore.add(Lang.getNoPrefix(policies.hasPower(p, MayorPolicyManager.Power.PROPOSE_EVENTS) ? "mayor_power_available" : "mayor_power_unavailable"));
        if (proposal != null) {
            eventLore.add("");
            eventLore.add(Lang.getNoPrefix("mayor_event_proposal_current").replace("%event%", proposal.eventId()));
        } else {
            eventLore.add("");
            eventLore.add(Lang.getNoPrefix("mayor_event_proposal_choose"));
        }
        // The beacon at slot 15 is information only and carries no action.
        gui.setItem(15, createGuiItem(Material.BEACON, Lang.getNoPrefix("mayor_power_propose_event"), eventLore));

        int[] eventSlots = new int[]{28, 29, 30, 31, 32, 33, 34, 37, 38, 39, 40, 41, 42, 43};
        // The ids are copied into a list so they can be read by index; at most fourteen fit in
        // rows 3 and 4.
        List<String> ids = new ArrayList<>(policies.proposableEventIds());
        for (int i = 0; i < eventSlots.length && i < ids.size(); i++) {
            String id = ids.get(i);
            // Each event item's action is "mayor_event_propose:" followed by the id, and its name
            // is the raw id in yellow.
            gui.setItem(eventSlots[i], createActionItem(plugin, Material.FIREWORK_STAR, "§e" + id, "mayor_event_propose:" + id, Arrays.asList(
                    Lang.getNoPrefix("mayor_event_proposal_click")
            )));
        }

        gui.setItem(49, createActionItem(plugin, Material.ARROW, Lang.getNoPrefix("gui_nav_back"), "mayor_back", Collections.emptyList()));
        gui.setItem(53, createActionItem(plugin, Material.BARRIER, Lang.getNoPrefix("gui_nav_close"), "close", Collections.emptyList()));
        GuiPlaceholderUtil.open(p, gui);
    }

    public static void openMayorProjectsMenu(Player p, JobSystem plugin) {
        MayorCivicManager civic = plugin.getMayorCivicManager();
        CityTreasuryManager treasury = plugin.getCityTreasuryManager();
        // Projects need both an enabled civic project feature and an enabled treasury, since the
        // header shows the treasury balance.
        if (civic == null || !civic.projectsEnabled() || treasury == null || !treasury.enabled()) {
            p.sendMessage(Lang.get("cmd_feature_disabled"));
            return;
        }
        Inventory gui = Bukkit.createInventory(new JobGuiHolder(GuiType.MAYOR_PROJECTS), 54, Lang.getNoPrefix("gui_mayor_projects"));
        ItemStack empty = createGuiItem(Material.BLACK_STAINED_GLASS_PANE, " ");
        for (int i = 0; i < gui.getSize(); i++) gui.setItem(i, empty);

        gui.setItem(4, createGuiItem(Material.BEACON, Lang.getNoPrefix("mayor_projects_title"), Arrays.asList(
                Lang.getNoPrefix("mayor_treasury_balance").replace("%amount%", plugin.getEcon().format(treasury.balance())),
                Lang.getNoPrefix("mayor_projects_active").replace("%amount%", String.valueOf(civic.activeProjects().size())),
                "",
                Lang.getNoPrefix("mayor_projects_server_controlled")
        )));

        // Twenty-eight slots cover rows 1 to 4, columns 1 to 7; definitions past the 28th are not
        // shown.
        int[] slots = {10,11,12,13,14,15,16,19,20,21,22,23,24,25,28,29,30,31,32,33,34,37,38,39,40,41,42,43};
        List<MayorCivicManager.ProjectDefinition> defs = civic.projectDefinitions();
        for (int i = 0; i < slots.length && i < defs.size(); i++) {
            MayorCivicManager.ProjectDefinition def = defs.get(i);
            // activeProject returns null for a project that is not running, which selects the
            // start-or-mayor-only lore below.
            MayorCivicManager.ActiveProject active = civic.activeProject(def.id());
            List<String> lore = new ArrayList<>();
            lore.add(Lang.getNoPrefix("mayor_project_cost").replace("%cost%", plugin.getEcon().format(def.cost())));
            // Duration is shown in whole hours, floored, so 90 minutes reads "1h".
            lore.add(Lang.getNoPrefix("mayor_project_duration").replace("%time%", def.durationMillis() / 3600000L + "h"));
            // The switch expression must list every effect type, so a new effect needs its own
            // case here. Bonus is (multiplier - 1) times 100, rounded: 1.25 gives 25 and 0.9 gives
            // -10.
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
                // Only the lore depends on whether the viewer is the active mayor; the item
                // carries its "mayor_project_start:" action for everyone.
                boolean canStart = plugin.getMayorManager() != null && plugin.getMayorManager().isActiveMayor(p);
                lore.add(canStart ? Lang.getNoPrefix("mayor_project_click_start") : Lang.getNoPrefix("mayor_project_mayor_only"));
            }
            gui.setItem(slots[i], createActionItem(plugin,
                    def.material(), civic.projectDisplayName(def), "mayor_project_start:" + def.id(), lore));
        }
        // With no project definitions, a paper note is shown in slot 22.
        if (defs.isEmpty()) {
            gui.setItem(22, createGuiItem(Material.PAPER, Lang.getNoPrefix("mayor_projects_empty"),
                    Arrays.asList(Lang.getNoPrefix("mayor_projects_empty_lore"))));
        }
        gui.setItem(49, createActionItem(plugin, Material.ARROW, Lang.getNoPrefix("gui_nav_back"), "mayor_back", Collections.emptyList()));
        gui.setItem(53, createActionItem(plugin, Material.BARRIER, Lang.getNoPrefix("gui_nav_close"), "close", Collections.emptyList()));
        GuiPlaceholderUtil.open(p, gui);
    }

    public static void openMayorReferendumsMenu(Player p, JobSystem plugin) {
        MayorCivicManager civic = plugin.getMayorCivicManager();
        MayorPolicyManager policies = plugin.getMayorPolicyManager();
        // Referendums also need the policy manager, because old and new values are formatted
        // through it.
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
            // The description line is optional and skipped when null or blank.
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
            // When no referendum runs, the last result, if any, is listed with a passed or failed
            // label.
            MayorCivicManager.ReferendumResult last = civic.lastResult();
            if (last != null) {
                status.add("");
                status.add(Lang.getNoPrefix("mayor_referendum_last_result")
                        .replace("%proposal%", last.name())
                        .replace("%result%", Lang.getNoPrefix(last.passed() ? "mayor_referendum_passed" : "mayor_referendum_failed")));
            }
        }
        gui.setItem(4, createGuiItem(Material.LECTERN, Lang.getNoPrefix("mayor_referendums_title"), status));

        if (active != null) {
            // voteOf returns TRUE for yes, FALSE for no and null for no vote yet;
            // Boolean.TRUE.equals and Boolean.FALSE.equals handle the null without unboxing.
            Boolean vote = civic.voteOf(p.getUniqueId());
            List<String> yes = new ArrayList<>();
            yes.add(Lang.getNoPrefix("mayor_referendum_yes_lore"));
            if (Boolean.TRUE.equals(vote)) yes.add(Lang.getNoPrefix("mayor_referendum_your_vote"));
            List<String> no = new ArrayList<>();
            no.add(Lang.getNoPrefix("mayor_referendum_no_lore"));
            if (Boolean.FALSE.equals(vote)) no.add(Lang.getNoPrefix("mayor_referendum_your_vote"));
            // The yes and no buttons appear only while a referendum is running.
            gui.setItem(20, createActionItem(plugin, Material.LIME_CONCRETE,
                    Lang.getNoPrefix("mayor_referendum_yes"), "mayor_referendum_vote:yes", yes));
            gui.setItem(24, createActionItem(plugin, Material.RED_CONCRETE,
                    Lang.getNoPrefix("mayor_referendum_no"), "mayor_referendum_vote:no", no));
        }

        int[] slots = {28,29,30,31,32,33,34,37,38,39,40,41,42,43};
        List<MayorCivicManager.ReferendumTemplate> templates = civic.referendumTemplates();
        for (int i = 0; i < slots.length && i < templates.size(); i++) {
            MayorCivicManager.ReferendumTemplate t = templates.get(i);
            // A template with a fixed target uses it; otherwise the target is the current value
            // plus the change, with a null change read as 0. The result is normalized by the
            // policy manager, so 0.05 plus 0.01 gives 0.06 before normalizing.
            double old = policies.numericValue(t.policy());
            double target = t.target() != null
                    ? t.target()
                    : old + (t.change() == null ? 0.0 : t.change());
            target = policies.normalizePolicyValue(t.policy(), target);
            List<String> lore = new ArrayList<>();
            String description = civic.referendumTemplateDescription(t);
            if (!description.isBlank()) lore.add("§7" + description);
            lore.add(Lang.getNoPrefix("mayor_referendum_policy_change")
                    .replace("%old%", policies.formatValue(t.policy(), old))
                    .replace("%new%", policies.formatValue(t.policy(), target)));
            lore.add("");
            // As with projects, only the lore depends on the mayor check; every template item
            // carries its "mayor_referendum_start:" action.
            boolean canStart = plugin.getMayorManager() != null && plugin.getMayorManager().isActiveMayor(p);
            lore.add(canStart ? Lang.getNoPrefix("mayor_referendum_click_start") : Lang.getNoPrefix("mayor_referendum_mayor_only"));
            gui.setItem(slots[i], createActionItem(plugin, Material.PAPER,
                    civic.referendumTemplateDisplayName(t), "mayor_referendum_start:" + t.id(), lore));
        }
        gui.setItem(49, createActionItem(plugin, Material.ARROW, Lang.getNoPrefix("gui_nav_back"), "mayor_back", Collections.emptyList()));
        gui.setItem(53, createActionItem(plugin, Material.BARRIER, Lang.getNoPrefix("gui_nav_close"), "close", Collections.emptyList()));
        GuiPlaceholderUtil.open(p, gui);
    }

    public static void openMayorApprovalMenu(Player p, JobSystem plugin) {
        MayorHistoryManager history = plugin.getMayorHistoryManager();
        MayorManager mayor = plugin.getMayorManager();
        // Without an enabled approval feature in the history manager, the message is sent and
        // nothing opens.
        if (history == null || !history.approvalEnabled()) {
            p.sendMessage(Lang.get("cmd_feature_disabled"));
            return;
        }
        Inventory gui = Bukkit.createInventory(new JobGuiHolder(GuiType.MAYOR_APPROVAL), 27, Lang.getNoPrefix("gui_mayor_approval"));
        ItemStack empty = createGuiItem(Material.BLACK_STAINED_GLASS_PANE, " ");
        for (int i = 0; i < gui.getSize(); i++) gui.setItem(i, empty);

        UUID currentMayor = plugin.getDataManager().currentMayor;
        // With no current mayor the localized "no current" text is used; otherwise the name comes
        // from the history manager.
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
        // The extra note appears when there is no mayor, no mayor manager, or the phase is
        // anything other than TERM.
        if (currentMayor == null || mayor == null || mayor.phase() != MayorManager.Phase.TERM) {
            summary.add("");
            summary.add(Lang.getNoPrefix("mayor_approval_no_active_mayor"));
        }
        gui.setItem(4, createGuiItem(Material.PLAYER_HEAD, Lang.getNoPrefix("mayor_approval_title"), summary));

        // The viewer's earlier vote, if any, adds a "your vote" line to the matching button:
        // approved() true marks approve, false marks disapprove.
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
        // The approval menu has only 27 slots, so back and close move to 22 and 26.
        gui.setItem(22, createActionItem(plugin, Material.ARROW, Lang.getNoPrefix("gui_nav_back"), "mayor_back", Collections.emptyList()));
        gui.setItem(26, createActionItem(plugin, Material.BARRIER, Lang.getNoPrefix("gui_nav_close"), "close", Collections.emptyList()));
        GuiPlaceholderUtil.open(p, gui);
    }

    public static void openMayorHistoryMenu(Player p, JobSystem plugin, int requestedPage) {
        MayorHistoryManager history = plugin.getMayorHistoryManager();
        // Without enabled history, the player gets the disabled message and no menu.
        if (history == null || !history.historyEnabled()) {
            p.sendMessage(Lang.get("cmd_feature_disabled"));
            return;
        }
        List<MayorHistoryManager.ElectionRecord> records = history.history();
        int[] slots = {10,11,12,13,14,15,16,19,20,21,22,23,24,25,28,29,30,31,32,33,34,37,38,39,40,41,42,43};
        int pageSize = slots.length;
        // With 28 records per page, maxPage is (count - 1) / 28: 0 or 28 records give 0, and 29
        // give 1. Java integer division truncates, so -1 / 28 is 0 and an empty list still has
        // page 0.
        int maxPage = Math.max(0, (records.size() - 1) / pageSize);
        // The requested page is clamped into 0 to maxPage, so a negative or too-large request
        // shows the first or last page.
        int page = Math.max(0, Math.min(requestedPage, maxPage));

        // The holder stores the clamped page, not the requested one, so page buttons work from
        // what is actually shown.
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

        // start is the index of the first record on this page; page 1 starts at record 28.
        int start = page * pageSize;
        for (int i = 0; i < pageSize && start + i < records.size(); i++) {
            MayorHistoryManager.ElectionRecord record = records.get(start + i);
            // A record without a runner-up shows the "unknown" text and "-" for votes.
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
            // Each record item's action is "mayor_history_detail:" followed by its season number.
            gui.setItem(slots[i], createActionItem(plugin, Material.WRITABLE_BOOK, name, "mayor_history_detail:" + record.season(), lore));
        }

        gui.setItem(45, createActionItem(plugin, Material.ARROW, Lang.getNoPrefix("gui_nav_back"), "mayor_back", Collections.emptyList()));
        // Previous and next carry the target page in their action, so only existing pages are
        // linked.
        if (page > 0) gui.setItem(48, createActionItem(plugin, Material.ARROW,
                Lang.getNoPrefix("gui_previous"), "mayor_history_page:" + (page - 1), Collections.emptyList()));
        if (page < maxPage) gui.setItem(50, createActionItem(plugin, Material.ARROW,
                Lang.getNoPrefix("gui_next"), "mayor_history_page:" + (page + 1), Collections.emptyList()));
        gui.setItem(53, createActionItem(plugin, Material.BARRIER, Lang.getNoPrefix("gui_nav_close"), "close", Collections.emptyList()));
        GuiPlaceholderUtil.open(p, gui);
    }

    public static void openMayorHistoryDetailMenu(Player p, JobSystem plugin, int season) {
        MayorHistoryManager history = plugin.getMayorHistoryManager();
        if (history == null || !history.historyEnabled()) {
            p.sendMessage(Lang.get("cmd_feature_disabled"));
            return;
        }

        // An unknown season sends a not-found message and falls back to the first history page
        // instead of opening an empty detail view.
        MayorHistoryManager.ElectionRecord record = history.record(season);
        if (record == null) {
            p.sendMessage(Lang.get("mayor_history_not_found"));
            openMayorHistoryMenu(p, plugin, 0);
            return;
        }

        // The season goes into the holder context and also fills the %season% placeholder in the
        // title.
        Inventory gui = Bukkit.createInventory(new JobGuiHolder(GuiType.MAYOR_HISTORY_DETAIL, Map.of("season", season)), 54,
            Lang.getNoPrefix("gui_mayor_history_detail").replace("%season%", String.valueOf(season)));
        ItemStack background = createGuiItem(Material.BLACK_STAINED_GLASS_PANE, " ");
        for (int i = 0; i < gui.getSize(); i++) {
            gui.setItem(i, background);
        }

        MayorHistoryManager.CandidateResult runnerUp = record.runnerUp();
        // The head at 4 and the clock at 14 show the same term period and duration lines.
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

        // A record without a policy snapshot shows one "unavailable" line in place of the policy
        // list.
        MayorHistoryManager.PolicySnapshot policies = record.finalPolicies();
        List<String> policyLore = new ArrayList<>();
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

        // Back here uses the "mayor_history" action instead of "mayor_back".
        gui.setItem(49, createActionItem(plugin, Material.ARROW, Lang.getNoPrefix("gui_nav_back"), "mayor_history", Collections.emptyList()));
        gui.setItem(53, createActionItem(plugin, Material.BARRIER, Lang.getNoPrefix("gui_nav_close"), "close", Collections.emptyList()));
        GuiPlaceholderUtil.open(p, gui);
    }

    public static void openMayorCandidatesMenu(Player p, JobSystem plugin, int requestedPage) {
        // The mayor manager is dereferenced at once, so it must exist whenever this menu is
        // opened.
        MayorManager mayor = plugin.getMayorManager();
        List<MayorManager.CampaignProfile> candidates = mayor.campaigns();
        int[] contentSlots = {10,11,12,13,14,15,16,19,20,21,22,23,24,25,28,29,30,31,32,33,34,37,38,39,40,41,42,43};
        int pageSize = contentSlots.length;
        // Paging uses the same 28-per-page rule as the history menu: 29 candidates give two pages.
        int maxPage = Math.max(0, (candidates.size() - 1) / pageSize);
        int page = Math.max(0, Math.min(requestedPage, maxPage));
        Inventory gui = Bukkit.createInventory(new JobGuiHolder(GuiType.MAYOR_CANDIDATES, Map.of("page", page)), 54,
                Lang.getNoPrefix("gui_mayor_candidates"));
        ItemStack filler = createGuiItem(Material.BLACK_STAINED_GLASS_PANE, " ");
        for (int i = 0; i < gui.getSize(); i++) {
            gui.setItem(i, filler);
        }

        List<String> statusLore = new ArrayList<>();
        statusLore.add(Lang.getNoPrefix("mayor_phase").replace("%phase%", mayor.phaseLabel()));
        // The election countdown is shown only while voting is open.
        if (mayor.isElectionOpen()) {
            statusLore.add(Lang.getNoPrefix("mayor_election_ends_in").replace("%time%", mayor.remainingText(mayor.electionEndsAt())));
        }
        statusLore.add(Lang.getNoPrefix("mayor_candidates_count").replace("%amount%", String.valueOf(candidates.size())));
        gui.setItem(4, createGuiItem(Material.BELL, Lang.getNoPrefix("mayor_election_status"), statusLore));

        int start = page * pageSize;
        // With no candidates, a gray dye note is placed in slot 22; the paging loop below then
        // places nothing.
        if (candidates.isEmpty()) {
            gui.setItem(22, createGuiItem(Material.GRAY_DYE,
                    Lang.getNoPrefix("mayor_candidates_empty"),
                    Arrays.asList(Lang.getNoPrefix("mayor_candidates_empty_lore"))));
        }
        for (int i = 0; i < pageSize && start + i < candidates.size(); i++) {
            MayorManager.CampaignProfile profile = candidates.get(start + i);
            UUID candidate = profile.candidate();
            List<String> lore = new ArrayList<>();
            // Slogan and description lines are added only when non-blank; both must be non-null
            // because isBlank is called on them.
            if (!profile.slogan().isBlank()) {
                lore.add(Lang.getNoPrefix("mayor_campaign_slogan_lore").replace("%text%", profile.slogan()));
            }
            if (!profile.description().isBlank()) {
                lore.add(Lang.getNoPrefix("mayor_campaign_description_lore").replace("%text%", profile.description()));
            }
            // Null and blank goals are dropped, and the goals header appears only if at least one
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
            // Vote counts are shown only when the mayor manager allows live votes.
            if (mayor.showLiveVotes()) {
                lore.add("");
                lore.add(Lang.getNoPrefix("mayor_candidate_votes").replace("%votes%", String.valueOf(mayor.votes(candidate))));
            }
            lore.add("");
            // The status line checks in order: the viewer voted for this candidate, the viewer
            // voted for someone else, voting is open, else voting is closed.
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

            // The action is "mayor_vote:" followed by the candidate's UUID in its standard string
            // form.
            ItemStack candidateItem = createActionItem(plugin, Material.PLAYER_HEAD,
                    "\u00a7e" + mayor.playerName(candidate), "mayor_vote:" + candidate, lore);
            // The pattern match only applies when the meta is a SkullMeta, and the owning player
            // gives the head its texture; the meta is written back because getItemMeta returns a
            // copy.
            if (candidateItem.getItemMeta() instanceof SkullMeta skullMeta) {
                skullMeta.setOwningPlayer(Bukkit.getOfflinePlayer(candidate));
                candidateItem.setItemMeta(skullMeta);
            }
            gui.setItem(contentSlots[i], candidateItem);
        }

        // A candidate sees the campaign help book at 49; a non-candidate sees the run button only
        // while voting is open, its cost read from "campaign.registration-cost" (default 100000);
        // otherwise slot 49 stays background.
        if (mayor.isCandidate(p.getUniqueId())) {
            gui.setItem(49, createActionItem(plugin, Material.WRITABLE_BOOK,
                Lang.getNoPrefix("mayor_campaign_title"),
                "mayor_campaign_help",
                Arrays.asList(Lang.getNoPrefix("mayor_campaign_edit_hint"))));
        } else if (mayor.isElectionOpen()) {
            double cost = plugin.getConfigManager().getMayor().getDouble("campaign.registration-cost", 100000);
            gui.setItem(49, createActionItem(plugin, Material.EMERALD,
                Lang.getNoPrefix("mayor_run").replace("%cost%", plugin.getEcon().format(cost)),
                "mayor_run",
                Collections.emptyList()));
        }

        // Unlike the other mayor sub-menus, this one uses the generic back item at 45.
        addBackButton(gui, plugin, 45);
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
        // The black market is a single nine-slot row with no background fill; slots 3, 5 and 6
        // stay empty.
        Inventory gui = Bukkit.createInventory(new JobGuiHolder(GuiType.BLACKMARKET), 9, Lang.getNoPrefix("gui_blackmarket"));
        for(int i=0; i<3; i++) {
            // The first three entries of both feature-manager arrays are read, so each array must
            // hold at least three elements.
            Material mat = plugin.getFeatureManager().blackMarketItems[i];
            double price = plugin.getFeatureManager().blackMarketPrices[i];
            // The requirement line shows the raw material enum name, such as its upper-case form
            // with underscores.
            List<String> lore = Arrays.asList(Lang.getNoPrefix("bm_req").replace("%item%", mat.name()), Lang.getNoPrefix("bm_payout").replace("%price%", plugin.getEcon().format(price)), "", Lang.getNoPrefix("bm_click_sell"));
            gui.setItem(i, createGuiItem(mat, Lang.getNoPrefix("bm_deal"), lore));
        }
        double smuggleCost = plugin.getConfigManager().getSettings().getDouble("blackmarket.smuggle-cost", 25000.0);
        // The smuggle cost comes from "blackmarket.smuggle-cost" (default 25000) and is shown only
        // in the item name.
        gui.setItem(7, createGuiItem(Material.LEATHER_BOOTS, Lang.getNoPrefix("bm_smuggle").replace("%cost%", plugin.getEcon().format(smuggleCost)), Collections.emptyList()));
        gui.setItem(8, createGuiItem(Material.TNT, Lang.getNoPrefix("bm_sabotage"), Collections.emptyList()));
        addBackButton(gui, plugin, 4); GuiPlaceholderUtil.open(p, gui);
    }

    public static void openSkillMenu(Player p, String job, JobSystem plugin) {
        // The job key goes into the holder context and, unchanged, into the title.
        Inventory gui = Bukkit.createInventory(new JobGuiHolder(GuiType.SKILLS, Map.of("job", job)), 36, Lang.getNoPrefix("gui_skills") + " - " + job);
        DataManager.JobPlayer jp = plugin.getDataManager().getJobPlayer(p.getUniqueId());
        // A job the player has not joined reads as 0 XP, so its level comes from getLevel(0).
        int lvl = plugin.getDataManager().getLevel(jp.jobs.getOrDefault(job, 0));
        // Six skill levels per job: indices 0 to 2 are the base skills, 3 to 5 the upgrades
        // unlocked by them; the zero default array is not stored.
        int[] sk = jp.skills.getOrDefault(job, new int[]{0,0,0,0,0,0});
        int totalSkills = sk[0]+sk[1]+sk[2]+sk[3]+sk[4]+sk[5];
        // One point per five levels, minus points spent: level 23 gives 4, and with 3 spent 1
        // remains; a negative result is shown as 0.
        int avail = (lvl/5) - totalSkills;

        gui.setItem(4, createGuiItem(Material.NETHER_STAR, Lang.getNoPrefix("skill_points_title"), Arrays.asList(Lang.getNoPrefix("skill_points_avail").replace("%amount%", String.valueOf(Math.max(0, avail))))));

        gui.setItem(11, createGuiItem(Material.GOLD_INGOT, Lang.getNoPrefix("skill_greed"), Arrays.asList(Lang.getNoPrefix("skill_greed_lore1"), Lang.getNoPrefix("skill_lore_level").replace("%level%", String.valueOf(sk[0])))));
        gui.setItem(13, createGuiItem(Material.EXPERIENCE_BOTTLE, Lang.getNoPrefix("skill_wisdom"), Arrays.asList(Lang.getNoPrefix("skill_wisdom_lore1"), Lang.getNoPrefix("skill_lore_level").replace("%level%", String.valueOf(sk[1])))));
        gui.setItem(15, createGuiItem(Material.ENCHANTED_BOOK, Lang.getNoPrefix("skill_magic"), Arrays.asList(Lang.getNoPrefix("skill_magic_lore1"), Lang.getNoPrefix("skill_lore_level").replace("%level%", String.valueOf(sk[2])))));

        // Passing "" as lore yields one empty lore line, since normalizeGuiLore keeps empty parts.
        gui.setItem(20, createGuiItem(Material.LIGHT_GRAY_STAINED_GLASS_PANE, "§8↓", ""));
        gui.setItem(22, createGuiItem(Material.LIGHT_GRAY_STAINED_GLASS_PANE, "§8↓", ""));
        gui.setItem(24, createGuiItem(Material.LIGHT_GRAY_STAINED_GLASS_PANE, "§8↓", ""));

        // Each upgrade unlocks once its base skill reaches level 5: slot 29 needs index 0, slot 31
        // index 1, slot 33 index 2; below that a barrier explains the requirement.
        if(sk[0] >= 5) gui.setItem(29, createGuiItem(Material.GOLD_BLOCK, Lang.getNoPrefix("skill_wealth"), Arrays.asList(Lang.getNoPrefix("skill_wealth_lore1"), Lang.getNoPrefix("skill_lore_level").replace("%level%", String.valueOf(sk[3]))))); 
        else gui.setItem(29, createGuiItem(Material.BARRIER, Lang.getNoPrefix("skill_locked"), Arrays.asList(Lang.getNoPrefix("skill_req_greed"))));

        if(sk[1] >= 5) gui.setItem(31, createGuiItem(Material.LAPIS_BLOCK, Lang.getNoPrefix("skill_mastery"), Arrays.asList(Lang.getNoPrefix("skill_mastery_lore1"), Lang.getNoPrefix("skill_lore_level").replace("%level%", String.valueOf(sk[4])))));
        else gui.setItem(31, createGuiItem(Material.BARRIER, Lang.getNoPrefix("skill_locked"), Arrays.asList(Lang.getNoPrefix("skill_req_wisdom"))));

        if(sk[2] >= 5) gui.setItem(33, createGuiItem(Material.BOOKSHELF, Lang.getNoPrefix("skill_sorcery"), Arrays.asList(Lang.getNoPrefix("skill_sorcery_lore1"), Lang.getNoPrefix("skill_lore_level").replace("%level%", String.valueOf(sk[5])))));
        else gui.setItem(33, createGuiItem(Material.BARRIER, Lang.getNoPrefix("skill_locked"), Arrays.asList(Lang.getNoPrefix("skill_req_magic"))));

        // The back button takes the last slot of the 36-slot grid.
        addBackButton(gui, plugin, 35); GuiPlaceholderUtil.open(p, gui);
    }

    public static void openBPSubMenu(Player p, JobSystem plugin) {
        // Icons are placed at each job's own default slot instead of a configured list, and their
        // names use the job key rather than the localized name.
        Inventory gui = Bukkit.createInventory(new JobGuiHolder(GuiType.BP_SUB), 36, Lang.getNoPrefix("gui_bp_sub"));
        for (JobDefinition job : JobRegistry.jobs()) {
            int slot = job.defaultSlot();
            // Jobs whose default slot lies outside the 36 slots are skipped. Jobs sharing a slot
            // overwrite each other in registry order.
            if (slot >= 0 && slot < gui.getSize()) {
                gui.setItem(slot, createJobIcon(plugin, job, Lang.getNoPrefix("bp_pass").replace("%job%", job.key()), Collections.emptyList()));
            }
        }
        // The back button sits in the row below the job icons (slots 0-26).
        addBackButton(gui, plugin, 31); GuiPlaceholderUtil.open(p, gui);
    }

    public static void openRewardsMenu(Player p, String job, JobSystem plugin) {
        DataManager.JobPlayer jp = plugin.getDataManager().getJobPlayer(p.getUniqueId());
        // A player who has not joined the job gets no menu and no message.
        if (!jp.jobs.containsKey(job)) {
            return;
        }
        // The job key goes into the holder so a click can be tied to that job's tiers.
        Inventory gui = Bukkit.createInventory(new JobGuiHolder(GuiType.BATTLE_PASS, Map.of("job", job)), 27, Lang.getNoPrefix("gui_bp"));
        int pLvl = plugin.getDataManager().getLevel(jp.jobs.get(job));
        List<String> claimed = jp.claimedBattlePass;
        // Five tiers at levels 10 to 50 occupy slots 11 to 15.
        int[] tiers = { 10, 20, 30, 40, 50 };
        for (int i = 0; i < tiers.length; ++i) {
            // Claims are recorded as the job key, an underscore and the tier, so job "fish" at
            // tier 20 is "fish_20".
            String claimId = job + "_" + tiers[i];
            // Claimed tiers are checked first, so a claimed tier shows the claimed minecart even
            // though the player's level still qualifies.
            if (claimed.contains(claimId)) {
                gui.setItem(11 + i, GuiBuilder.createGuiItem(Material.MINECART, Lang.getNoPrefix("bp_locked").replace("%lvl%", String.valueOf(tiers[i])), Arrays.asList(Lang.getNoPrefix("bp_claimed"))));
                continue;
            }
            // A reachable tier shows its cost as tier times 1000, so tier 20 costs 20000.
            if (pLvl >= tiers[i]) {
                gui.setItem(11 + i, GuiBuilder.createGuiItem(Material.CHEST_MINECART,
                        Lang.getNoPrefix("bp_reward").replace("%lvl%", String.valueOf(tiers[i])),
                        Arrays.asList(Lang.getNoPrefix("bp_job").replace("%job%", job),
                                Lang.getNoPrefix("bp_cost").replace("%cost%", String.valueOf(tiers[i] * 1000)))));
                continue;
            }
            // A tier still out of reach shows the player's current level, not the required one,
            // through the %lvl% placeholder.
            gui.setItem(11 + i, GuiBuilder.createGuiItem(Material.FURNACE_MINECART,
                    Lang.getNoPrefix("bp_locked").replace("%lvl%", String.valueOf(tiers[i])),
                    Arrays.asList(Lang.getNoPrefix("bp_req").replace("%lvl%", String.valueOf(pLvl)))));
        }
        GuiBuilder.addBackButton(gui, plugin, 26);
        GuiPlaceholderUtil.open(p, gui);
    }

    public static void openQuestMenu(Player p, JobSystem plugin) {
        Inventory gui = Bukkit.createInventory(new JobGuiHolder(GuiType.QUESTS), 54, Lang.getNoPrefix("gui_quests"));
        ItemStack bg = GuiBuilder.createGuiItem(Material.BLACK_STAINED_GLASS_PANE, " ", new String[0]);
        for (int i = 0; i < gui.getSize(); ++i) {
            gui.setItem(i, bg);
        }
        QuestManager qm = plugin.getQuestManager();
        UUID uuid = p.getUniqueId();
        // The mission profile supplies the streak shown in the header.
        QuestManager.MissionProfile profile = qm.getProfile(uuid);
        gui.setItem(4, GuiBuilder.createGuiItem(Material.NETHER_STAR,
                Lang.getNoPrefix("mission_streak_title").replace("%streak%", String.valueOf(profile.streak())),
                Arrays.asList(Lang.getNoPrefix("mission_streak_lore").split("\n"))));
        // The clock at 9 and the compass at 27 mark the daily and weekly rows and show rerolls
        // left for each period.
        gui.setItem(9, GuiBuilder.createGuiItem(Material.CLOCK,
                Lang.getNoPrefix("mission_daily_title"),
                List.of(Lang.getNoPrefix("mission_rerolls_left")
                        .replace("%amount%", String.valueOf(qm.getRerollsRemaining(uuid, QuestManager.Period.DAILY))))));
        gui.setItem(27, GuiBuilder.createGuiItem(Material.RECOVERY_COMPASS,
                Lang.getNoPrefix("mission_weekly_title"),
                List.of(Lang.getNoPrefix("mission_rerolls_left")
                        .replace("%amount%", String.valueOf(qm.getRerollsRemaining(uuid, QuestManager.Period.WEEKLY))))));
        // Seven daily slots on row 1 and seven weekly slots on row 3; any missions past the
        // seventh are not shown.
        int[] dailySlots = { 10, 11, 12, 13, 14, 15, 16 };
        List<QuestManager.ActiveMission> daily = qm.getMissions(uuid, QuestManager.Period.DAILY);
        for (int i = 0; i < daily.size() && i < dailySlots.length; ++i) {
            gui.setItem(dailySlots[i], createMissionDisplay(plugin, qm, daily.get(i)));
        }
        int[] weeklySlots = { 28, 29, 30, 31, 32, 33, 34 };
        List<QuestManager.ActiveMission> weekly = qm.getMissions(uuid, QuestManager.Period.WEEKLY);
        for (int i = 0; i < weekly.size() && i < weeklySlots.length; ++i) {
            gui.setItem(weeklySlots[i], createMissionDisplay(plugin, qm, weekly.get(i)));
        }
        // The story button at 49 is a plain item without an action tag.
        gui.setItem(49, GuiBuilder.createGuiItem(Material.WRITTEN_BOOK,
                Lang.getNoPrefix("quest_story_button"), Arrays.asList(Lang.getNoPrefix("quest_story_lore").split("\n"))));
        GuiBuilder.addBackButton(gui, plugin, 53);
        GuiPlaceholderUtil.open(p, gui);
    }

    /**
     * Builds one mission icon: difficulty, job, progress against required, the non-empty rewards
     * and a status line. A custom icon is used only for unfinished, unclaimed missions.
     */
    private static ItemStack createMissionDisplay(JobSystem plugin, QuestManager manager, QuestManager.ActiveMission active) {
        QuestManager.MissionTemplate mission = manager.getTemplate(active);
        if (mission == null) {
            // A mission whose template is gone gets a barrier with a fixed English name instead of
            // throwing.
            return GuiBuilder.createGuiItem(Material.BARRIER, "§cInvalid Mission", new String[0]);
        }
        ArrayList<String> lore = new ArrayList<String>();
        lore.add(Lang.getNoPrefix("mission_difficulty").replace("%difficulty%", mission.difficulty().name()));
        lore.add(Lang.getNoPrefix("mission_job").replace("%job%", mission.job()));
        lore.add("");
        lore.add(Lang.getNoPrefix("mission_progress").replace("%progress%", String.valueOf(active.progress())).replace("%required%", String.valueOf(mission.required())));
        lore.add("");
        lore.add(Lang.getNoPrefix("mission_rewards_title"));
        QuestManager.MissionReward reward = mission.reward();
        // Only positive money and XP rewards are listed; a custom item id takes precedence over a
        // vanilla item, which needs a non-air material and a positive amount.
        if (reward.money() > 0.0) {
            lore.add(Lang.getNoPrefix("mission_reward_money").replace("%amount%", plugin.getEcon().format(reward.money())));
        }
        if (reward.xp() > 0) {
            lore.add(Lang.getNoPrefix("mission_reward_xp").replace("%amount%", String.valueOf(reward.xp())));
        }
        if (reward.nexoItem() != null && !reward.nexoItem().isBlank()) {
            lore.add(Lang.getNoPrefix("mission_reward_item").replace("%item%", reward.nexoItem()).replace("%amount%", String.valueOf(reward.nexoAmount())));
        } else if (reward.item() != null && reward.item() != Material.AIR && reward.itemAmount() > 0) {
            lore.add(Lang.getNoPrefix("mission_reward_item").replace("%item%", reward.item().name()).replace("%amount%", String.valueOf(reward.itemAmount())));
        }
        if (reward.booster() != null) {
            // Booster minutes are floored, so a 90,000 ms booster reads "1".
            lore.add(Lang.getNoPrefix("mission_reward_booster")
                    .replace("%multiplier%", String.valueOf(reward.booster().multiplier()))
                    .replace("%minutes%", String.valueOf(reward.booster().durationMillis() / 60_000L)));
        }
        lore.add("");
        // The fallback material shows the state: minecart for claimed, chest minecart for
        // claimable, otherwise the template's own icon.
        Material fallback = active.claimed() ? Material.MINECART : (active.progress() >= mission.required() ? Material.CHEST_MINECART : mission.icon());
        if (active.claimed()) {
            lore.add(Lang.getNoPrefix("mission_status_claimed"));
        } else if (active.progress() >= mission.required()) {
            lore.add(Lang.getNoPrefix("mission_click_claim"));
        } else {
            lore.add(Lang.getNoPrefix("mission_right_click_reroll"));
        }
        ItemStack display = null;
        // A custom icon is only attempted for missions still in progress, so claimable and claimed
        // missions always show the state material.
        if (!active.claimed() && active.progress() < mission.required()
                && mission.nexoIcon() != null && !mission.nexoIcon().isBlank()
                && plugin.getNexoItemHook() != null) {
            display = plugin.getNexoItemHook().createItem(mission.nexoIcon());
        }
        if (display == null) {
            // The fallback path runs through createGuiItem and so through parseToLegacy; the
            // custom-icon path below sets name and lore directly.
            return GuiBuilder.createGuiItem(fallback, mission.description(), lore);
        }
        ItemMeta meta = display.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(mission.description());
            meta.setLore(lore);
            display.setItemMeta(meta);
        }
        return display;
    }

    public static void openAchievementsMenu(Player p, JobSystem plugin) {
        Inventory gui = Bukkit.createInventory(new JobGuiHolder(GuiType.ACHIEVEMENTS), 54, Lang.getNoPrefix("gui_achievements"));
        ItemStack bg = GuiBuilder.createGuiItem(Material.BLACK_STAINED_GLASS_PANE, " ", new String[0]);
        for (int i = 0; i < gui.getSize(); ++i) {
            gui.setItem(i, bg);
        }
        AchievementManager manager = plugin.getAchievementManager();
        AchievementManager.AchievementProfile profile = manager.getProfile(p.getUniqueId());
        // The templates are copied into a list so they can be indexed; twenty-eight fit in rows 1
        // to 4.
        List<AchievementManager.AchievementTemplate> achievements = new ArrayList<AchievementManager.AchievementTemplate>(manager.getTemplates());
        int[] slots = { 10, 11, 12, 13, 14, 15, 16, 19, 20, 21, 22, 23, 24, 25, 28, 29, 30, 31, 32, 33, 34,
                37, 38, 39, 40, 41, 42, 43 };
        for (int i = 0; i < achievements.size() && i < slots.length; ++i) {
            AchievementManager.AchievementTemplate achievement = achievements.get(i);
            // Progress is capped at the requirement, so 130 of 100 shows as 100 of 100.
            double progress = Math.min(achievement.required(), manager.getProgress(p.getUniqueId(), achievement.id()));
            boolean claimed = manager.isClaimed(p.getUniqueId(), achievement.id());
            boolean complete = progress >= achievement.required();
            ArrayList<String> lore = new ArrayList<String>();
            if (!achievement.description().isBlank()) {
                lore.add(achievement.description());
            }
            lore.add("");
            lore.add(Lang.getNoPrefix("achievement_progress")
                    .replace("%progress%", manager.formatProgress(progress))
                    .replace("%required%", manager.formatProgress(achievement.required())));
            lore.add("");
            lore.add(Lang.getNoPrefix("achievement_rewards_title"));
            AchievementManager.AchievementReward reward = achievement.reward();
            if (reward.money() > 0.0) {
                lore.add(Lang.getNoPrefix("achievement_reward_money").replace("%amount%", plugin.getEcon().format(reward.money())));
            }
            if (reward.xp() > 0) {
                // The XP reward names its own job when set, otherwise the achievement's job; xpJob
                // must be non-null because isBlank is called on it.
                lore.add(Lang.getNoPrefix("achievement_reward_xp")
                        .replace("%amount%", String.valueOf(reward.xp()))
                        .replace("%job%", reward.xpJob().isBlank() ? achievement.job() : reward.xpJob()));
            }
            if (reward.booster() != null) {
                lore.add(Lang.getNoPrefix("achievement_reward_booster")
                        .replace("%multiplier%", String.valueOf(reward.booster().multiplier()))
                        .replace("%minutes%", String.valueOf(reward.booster().durationMillis() / 60_000L)));
            }
            if (reward.title() != null && !reward.title().isBlank()) {
                lore.add(Lang.getNoPrefix("achievement_reward_title").replace("%title%", reward.title()));
            }
            if (reward.cosmetic() != null && !reward.cosmetic().isBlank()) {
                lore.add(Lang.getNoPrefix("achievement_reward_cosmetic").replace("%cosmetic%", reward.cosmetic()));
            }
            if (reward.permission() != null && !reward.permission().isBlank()) {
                lore.add(Lang.getNoPrefix("achievement_reward_permission").replace("%permission%", reward.permission()));
            }
            lore.add("");
            if (claimed) {
                lore.add(Lang.getNoPrefix("achievement_status_claimed"));
            } else if (complete) {
                lore.add(Lang.getNoPrefix("achievement_click_claim"));
            } else {
                lore.add(Lang.getNoPrefix("achievement_status_locked"));
            }
            // A custom icon is used for anything not yet claimed, including complete ones; claimed
            // achievements always show lime dye.
            ItemStack display = null;
            if (!claimed && achievement.nexoIcon() != null && !achievement.nexoIcon().isBlank()
                    && plugin.getNexoItemHook() != null) {
                display = plugin.getNexoItemHook().createItem(achievement.nexoIcon());
            }
            // material is only used when no custom icon was created: claimed lime dye, complete
            // chest minecart, otherwise the template icon.
            Material material = claimed ? Material.LIME_DYE : (complete ? Material.CHEST_MINECART : achievement.icon());
            if (display == null) {
                display = GuiBuilder.createGuiItem(material, achievement.name(), lore);
            } else {
                ItemMeta meta = display.getItemMeta();
                if (meta != null) {
                    meta.setDisplayName(achievement.name());
                    meta.setLore(lore);
                    display.setItemMeta(meta);
                }
            }
            gui.setItem(slots[i], display);
        }
        // The profile summary goes in slot 4, outside the achievement grid, with "-" when no title
        // is active.
        gui.setItem(4, GuiBuilder.createGuiItem(Material.AMETHYST_SHARD,
                Lang.getNoPrefix("achievement_profile_title"),
                List.of(
                        Lang.getNoPrefix("achievement_profile_unlocked").replace("%amount%", String.valueOf(profile.unlockedTitles().size())),
                        Lang.getNoPrefix("achievement_profile_cosmetics").replace("%amount%", String.valueOf(profile.unlockedCosmetics().size())),
                        Lang.getNoPrefix("achievement_profile_active_title").replace("%title%", profile.activeTitle().isBlank() ? "-" : profile.activeTitle())
                )));
        GuiBuilder.addBackButton(gui, plugin, 49);
        GuiPlaceholderUtil.open(p, gui);
    }

    public static void openLeaderboardMenu(Player p, JobSystem plugin, String key, int page) {
        LeaderboardManager.Board board = plugin.getLeaderboardManager().build(key);
        // Forty-five entries per page fill rows 0 to 4: 0 or 45 entries give one page and 46 give
        // two; the minimum is 1, so the title never shows page 1 of 0.
        int totalPages = Math.max(1, (board.entries().size() + 44) / 45);
        // The page is clamped to the existing range, so the holder and title always name a real
        // page.
        int safePage = Math.max(0, Math.min(page, totalPages - 1));
        String title = Lang.getNoPrefix("gui_leaderboard")
                .replace("%type%", GuiBuilder.leaderboardTitle(board, plugin))
                .replace("%page%", String.valueOf(safePage + 1))
                .replace("%pages%", String.valueOf(totalPages));
        // The board key and clamped page go into the holder so paging can rebuild the same board.
        Inventory gui = Bukkit.createInventory(new JobGuiHolder(GuiType.LEADERBOARD, Map.of(
                "key", board.key(),
                "page", safePage
        )), 54, title);
        // Entries map straight onto slots 0 to 44 via i - start, so the rank is the global index
        // plus one.
        int start = safePage * 45;
        int end = Math.min(board.entries().size(), start + 45);
        for (int i = start; i < end; ++i) {
            LeaderboardManager.Entry entry = board.entries().get(i);
            int rank = i + 1;
            // Ranks 1 to 3 get gold, iron and copper blocks; the rest get a player head without an
            // owner.
            Material material = rank == 1 ? Material.GOLD_BLOCK
                    : rank == 2 ? Material.IRON_BLOCK
                    : rank == 3 ? Material.COPPER_BLOCK
                    : Material.PLAYER_HEAD;
            ArrayList<String> lore = new ArrayList<String>();
            switch (board.type()) {
                case JOB -> {
                    lore.add(Lang.getNoPrefix("leaderboard_job_level").replace("%level%", String.valueOf(entry.level())));
                    // Job scores are cast to long for XP, while level and prestige boards cast to
                    // int.
                    lore.add(Lang.getNoPrefix("leaderboard_job_xp").replace("%xp%", String.valueOf((long) entry.score())));
                    lore.add(Lang.getNoPrefix("leaderboard_prestige").replace("%prestige%", String.valueOf(entry.prestige())));
                }
                case MONEY -> lore.add(Lang.getNoPrefix("leaderboard_money").replace("%amount%", plugin.getEcon().format(entry.score())));
                case LEVEL -> lore.add(Lang.getNoPrefix("leaderboard_total_level").replace("%level%", String.valueOf((int) entry.score())));
                case PRESTIGE -> lore.add(Lang.getNoPrefix("leaderboard_prestige").replace("%prestige%", String.valueOf((int) entry.score())));
                case MISSIONS -> lore.add(Lang.getNoPrefix("leaderboard_missions").replace("%missions%", String.valueOf(entry.missions())));
            }
            lore.add(Lang.getNoPrefix("leaderboard_open_stats"));
            gui.setItem(i - start, GuiBuilder.createGuiItem(material,
                    Lang.getNoPrefix("leaderboard_entry").replace("%rank%", String.valueOf(rank)).replace("%player%", entry.name()),
                    lore));
        }
        // The paging arrows and the barrier are plain items without action tags, placed only when
        // a previous or next page exists.
        if (safePage > 0) {
            gui.setItem(45, GuiBuilder.createGuiItem(Material.ARROW, Lang.getNoPrefix("leaderboard_previous"), Collections.emptyList()));
        }
        gui.setItem(49, GuiBuilder.createGuiItem(Material.BARRIER, Lang.getNoPrefix("item_back"), Collections.emptyList()));
        if (safePage + 1 < totalPages) {
            gui.setItem(53, GuiBuilder.createGuiItem(Material.ARROW, Lang.getNoPrefix("leaderboard_next"), Collections.emptyList()));
        }
        GuiPlaceholderUtil.open(p, gui);
    }

    public static void openBoostersMenu(Player p, JobSystem plugin) {
        Inventory gui = Bukkit.createInventory(new JobGuiHolder(GuiType.BOOSTERS), 54, Lang.getNoPrefix("gui_boosters"));
        ItemStack bg = createGuiItem(Material.BLACK_STAINED_GLASS_PANE, " ");
        for (int i = 0; i < gui.getSize(); i++) gui.setItem(i, bg);
        gui.setItem(9, createGuiItem(Material.BEACON, Lang.getNoPrefix("boosters_global_title"), Collections.emptyList()));
        gui.setItem(18, createGuiItem(Material.PLAYER_HEAD, Lang.getNoPrefix("boosters_personal_title"), Collections.emptyList()));
        gui.setItem(36, createGuiItem(Material.EMERALD_BLOCK, Lang.getNoPrefix("boosters_company_title"), Collections.emptyList()));
        List<BoosterManager.Booster> globals = new ArrayList<>();
        List<BoosterManager.Booster> personal = new ArrayList<>();
        List<BoosterManager.Booster> company = new ArrayList<>();
        // The company key is compared case-insensitively below; an empty key means no company.
        String companyKey = plugin.getDataManager().getJobPlayer(p.getUniqueId()).company;
        for (BoosterManager.Booster booster : plugin.getBoosterManager().getActiveBoosters()) {
            // Global and job-wide boosters go to the top row; personal ones only when owned by the
            // viewer; company ones only when their key matches the viewer's company.
            switch (booster.scope()) {
                case GLOBAL, JOB -> globals.add(booster);
                case PLAYER, PLAYER_JOB -> { if (p.getUniqueId().equals(booster.owner())) personal.add(booster); }
                case COMPANY -> { if (!companyKey.isBlank() && companyKey.equalsIgnoreCase(booster.key())) company.add(booster); }
            }
        }
        int[] globalSlots = {10, 11, 12, 13, 14, 15, 16};
        int[] personalSlots = {19, 20, 21, 22, 23, 24, 25};
        int[] companySlots = {37, 38, 39, 40, 41, 42, 43};
        // Each section shows up to seven boosters in the order the booster manager returns them.
        fillBoosterSection(gui, globals, globalSlots);
        fillBoosterSection(gui, personal, personalSlots);
        fillBoosterSection(gui, company, companySlots);
        long now = System.currentTimeMillis();
        // An older server-wide booster, tracked only by plugin.boosterEndTime, is shown as 2x
        // money and 2x XP in the next free global slot, if one is left.
        if (plugin.boosterEndTime > now && globals.size() < globalSlots.length) {
            gui.setItem(globalSlots[globals.size()], createLegacyBoosterItem(Lang.getNoPrefix("boosters_legacy_global"), 2.0, 2.0, plugin.boosterEndTime - now, Lang.getNoPrefix("boosters_activated_server")));
        }
        if (!companyKey.isBlank()) {
            DataManager.Company c = plugin.getDataManager().companies.get(companyKey);
            // An older company booster is shown as 2x money and 1x XP in the next free company
            // slot, when the viewer's company has one running.
            if (c != null && c.boosterEndTime > now && company.size() < companySlots.length) {
                gui.setItem(companySlots[company.size()], createLegacyBoosterItem(Lang.getNoPrefix("boosters_legacy_company").replace("%company%", c.name), 2.0, 1.0, c.boosterEndTime - now, Lang.getNoPrefix("boosters_activated_company")));
            }
        }
        DataManager.Company viewerCompany = companyKey.isBlank() ? null : plugin.getDataManager().companies.get(companyKey);
        // The count includes the older server and company boosters even when there was no free
        // slot to show them.
        int visibleActive = globals.size() + personal.size() + company.size();
        if (plugin.boosterEndTime > now) visibleActive++;
        if (viewerCompany != null && viewerCompany.boosterEndTime > now) visibleActive++;
        gui.setItem(4, createGuiItem(Material.NETHER_STAR, Lang.getNoPrefix("boosters_overview_title"), List.of(Lang.getNoPrefix("boosters_overview_active").replace("%amount%", String.valueOf(visibleActive)), Lang.getNoPrefix("boosters_overview_hint"))));
        // Each empty section gets a gray "none" marker in its centre slot (13, 22 or 40), taking
        // both kinds of booster into account.
        if (globals.isEmpty() && plugin.boosterEndTime <= now) gui.setItem(13, createGuiItem(Material.GRAY_DYE, Lang.getNoPrefix("boosters_none"), Collections.emptyList()));
        if (personal.isEmpty()) gui.setItem(22, createGuiItem(Material.GRAY_DYE, Lang.getNoPrefix("boosters_none"), Collections.emptyList()));
        if (company.isEmpty() && (viewerCompany == null || viewerCompany.boosterEndTime <= now)) gui.setItem(40, createGuiItem(Material.GRAY_DYE, Lang.getNoPrefix("boosters_none"), Collections.emptyList()));
        // The refresh clock at 48 is a plain item without an action tag.
        gui.setItem(48, createGuiItem(Material.CLOCK, Lang.getNoPrefix("boosters_refresh"), List.of(Lang.getNoPrefix("boosters_refresh_lore"))));
        addBackButton(gui, plugin, 49);
        GuiPlaceholderUtil.open(p, gui);
    }

    /**
     * Fills one row of booster items. An XP-only booster shows 1.0 for money and a money-only one
     * shows 1.0 for XP, so a MONEY booster at 1.5 reads money "1.5x" and XP "1x". The time left is
     * taken against the time read at the start of the call.
     */
    private static void fillBoosterSection(Inventory gui, List<BoosterManager.Booster> boosters, int[] slots) {
        long now = System.currentTimeMillis();
        for (int i = 0; i < boosters.size() && i < slots.length; i++) {
            BoosterManager.Booster booster = boosters.get(i);
            double money = booster.target() == BoosterManager.Target.XP ? 1.0 : booster.multiplier();
            double xp = booster.target() == BoosterManager.Target.MONEY ? 1.0 : booster.multiplier();
            // Both switch expressions must cover every target and scope constant, so a new
            // constant needs a case here.
            Material icon = switch (booster.target()) {
                case MONEY -> Material.GOLD_INGOT;
                case XP -> Material.EXPERIENCE_BOTTLE;
                case BOTH -> Material.NETHER_STAR;
            };
            String scope = switch (booster.scope()) {
                case GLOBAL -> Lang.getNoPrefix("boosters_scope_global");
                case JOB -> Lang.getNoPrefix("boosters_scope_job").replace("%job%", booster.key());
                case PLAYER -> Lang.getNoPrefix("boosters_scope_personal");
                case PLAYER_JOB -> Lang.getNoPrefix("boosters_scope_personal_job").replace("%job%", booster.key());
                case COMPANY -> Lang.getNoPrefix("boosters_scope_company").replace("%company%", booster.key());
            };
            List<String> lore = new ArrayList<>();
            lore.add(scope);
            lore.add(Lang.getNoPrefix("boosters_money_multiplier").replace("%multiplier%", formatMultiplier(money)));
            lore.add(Lang.getNoPrefix("boosters_xp_multiplier").replace("%multiplier%", formatMultiplier(xp)));
            lore.add(Lang.getNoPrefix("boosters_remaining").replace("%time%", formatDuration(booster.remainingMillis(now))));
            lore.add(Lang.getNoPrefix("boosters_activated_by").replace("%player%", booster.activatedBy()));
            gui.setItem(slots[i], createGuiItem(icon, Lang.getNoPrefix("boosters_entry_title"), lore));
        }
    }

    /**
     * Builds the display for the older timer-based boosters, which have no booster record; the
     * actor text says who activated them.
     */
    private static ItemStack createLegacyBoosterItem(String title, double money, double xp, long remaining, String actor) {
        return createGuiItem(Material.BLAZE_POWDER, title, List.of(
                Lang.getNoPrefix("boosters_money_multiplier").replace("%multiplier%", formatMultiplier(money)),
                Lang.getNoPrefix("boosters_xp_multiplier").replace("%multiplier%", formatMultiplier(xp)),
                Lang.getNoPrefix("boosters_remaining").replace("%time%", formatDuration(remaining)),
                Lang.getNoPrefix("boosters_activated_by").replace("%player%", actor)));
    }

    /**
     * Two decimals in US form, then ".00x" and ".50x" are shortened: 2.0 gives "2x", 1.5 gives
     * "1.5x", 1.25 stays "1.25x" and 1.1 stays "1.10x".
     */
    private static String formatMultiplier(double multiplier) {
        return String.format(Locale.US, "%.2fx", multiplier).replace(".00x", "x").replace(".50x", ".5x");
    }

    /**
     * Negative remainders become 0. Hours appear only when non-zero: 3,725,000 ms gives "1h 02m
     * 05s", and 65,000 ms gives "1m 05s".
     */
    private static String formatDuration(long millis) {
        long totalSeconds = Math.max(0, millis / 1000);
        long hours = totalSeconds / 3600;
        long minutes = totalSeconds % 3600 / 60;
        long seconds = totalSeconds % 60;
        return hours > 0
                ? String.format(Locale.US, "%dh %02dm %02ds", hours, minutes, seconds)
                : String.format(Locale.US, "%dm %02ds", minutes, seconds);
    }

    public static void openRewardCalendar(Player p, JobSystem plugin) {
        RewardCalendarManager manager = plugin.getRewardCalendarManager();
        // currentDay is read from the manager; after today's claim it already points at the next
        // day, which the claimed-day rule below depends on.
        int currentDay = manager.currentDay(p);
        boolean claimedToday = manager.hasClaimedToday(p);
        boolean activeToday = manager.isActiveToday(p);
        int cycleLength = manager.cycleLength();
        // Cycles up to seven days use a 27-slot menu with days centred in row 1; longer cycles use
        // 54 slots, with day n in slot n - 1.
        int size = cycleLength <= 7 ? 27 : 54;
        // The current day is stored in the holder as a String, not an Integer.
        Inventory gui = Bukkit.createInventory(new JobGuiHolder(GuiType.REWARD_CALENDAR, Map.of("currentDay", String.valueOf(currentDay))), size, Lang.getNoPrefix("gui_reward_calendar"));

        ItemStack bg = createGuiItem(Material.BLACK_STAINED_GLASS_PANE, " ");
        for (int i = 0; i < size; i++) gui.setItem(i, bg);

        // 7-day layout, centered in the second row.
        int[] sevenDaySlots = {10, 11, 12, 13, 14, 15, 16};

        for (int day = 1; day <= cycleLength; day++) {
            int slot = cycleLength <= 7 ? sevenDaySlots[day - 1] : day - 1;
            RewardCalendarManager.RewardDay reward = manager.getDay(day);
            ItemStack display = null;
            // A custom icon is tried when one is set and the hook exists; nexoIcon must be
            // non-null, and a failed lookup falls back to the plain icon.
            if (!reward.nexoIcon().isBlank() && plugin.getNexoItemHook() != null) {
                display = plugin.getNexoItemHook().createItem(reward.nexoIcon());
            }
            if (display == null) display = new ItemStack(reward.icon());

            List<String> lore = new ArrayList<>();
            // Each reward kind adds a line only when present, and money goes through
            // formatCalendarMoney rather than the economy formatter.
            if (reward.money() > 0) lore.add(Lang.getNoPrefix("calendar_reward_money").replace("%amount%", formatCalendarMoney(reward.money())));
            if (reward.xp() > 0) lore.add(Lang.getNoPrefix("calendar_reward_xp").replace("%amount%", String.valueOf(reward.xp())));
            if (reward.item() != Material.AIR && reward.itemAmount() > 0) {
                lore.add(Lang.getNoPrefix("calendar_reward_item").replace("%amount%", String.valueOf(reward.itemAmount())).replace("%item%", reward.item().name()));
            }
            if (!reward.nexoItem().isBlank() && reward.nexoItemAmount() > 0) {
                lore.add(Lang.getNoPrefix("calendar_reward_item").replace("%amount%", String.valueOf(reward.nexoItemAmount())).replace("%item%", reward.nexoItem()));
            }
            if (reward.boosterEnabled()) {
                lore.add(Lang.getNoPrefix("calendar_reward_booster")
                        .replace("%multiplier%", String.format(Locale.US, "%.2f", reward.boosterMultiplier()))
                        .replace("%minutes%", String.valueOf(reward.boosterDurationMillis() / 60000L)));
            }
            if (!reward.commands().isEmpty()) lore.add(Lang.getNoPrefix("calendar_reward_special"));

            // When today is already claimed, the claimed day is the one before currentDay,
            // wrapping to the last day: in a seven-day cycle with currentDay 3 that is day 2, and
            // with currentDay 1 it is day 7.
            int claimedDay = claimedToday ? (currentDay == 1 ? cycleLength : currentDay - 1) : -1;
            // Status order: the day just claimed, then the current day (tomorrow, needs activity,
            // or claimable), then earlier days shown as previous only if nothing was claimed
            // today, and all others as locked.
            if (day == claimedDay) lore.add(Lang.getNoPrefix("calendar_status_claimed"));
            else if (day == currentDay) {
                if (claimedToday) lore.add(Lang.getNoPrefix("calendar_status_tomorrow"));
                else if (!activeToday) lore.add(Lang.getNoPrefix("calendar_status_activity"));
                else lore.add(Lang.getNoPrefix("calendar_click_claim"));
            } else lore.add(day < currentDay && !claimedToday ? Lang.getNoPrefix("calendar_status_previous") : Lang.getNoPrefix("calendar_status_locked"));

            ItemMeta meta = display.getItemMeta();
            if (meta != null) {
                // The name is passed through parseToLegacy here because the meta is set directly
                // instead of through createGuiItem.
                meta.setDisplayName(Lang.parseToLegacy(Lang.getNoPrefix("calendar_day_title").replace("%day%", String.valueOf(day))));
                meta.setLore(lore);
                display.setItemMeta(meta);
            }
            gui.setItem(slot, display);
        }

        // The info clock sits top-centre in the small layout and bottom-centre in the large one.
        int infoSlot = size == 27 ? 4 : 49;
        gui.setItem(infoSlot, createGuiItem(Material.CLOCK, Lang.getNoPrefix("calendar_info_title"), List.of(
                Lang.getNoPrefix("calendar_info_day").replace("%day%", String.valueOf(currentDay)),
                activeToday ? Lang.getNoPrefix("calendar_info_active") : Lang.getNoPrefix("calendar_info_inactive"))));
        // The back button takes the last slot of either size.
        addBackButton(gui, plugin, size - 1);
        GuiPlaceholderUtil.open(p, gui);
    }

    private static String formatCalendarMoney(double amount) {
        // US symbols with a grouping separator and up to two decimals: 1234.5 gives "$1,234.5" and
        // 1000 gives "$1,000".
        DecimalFormat format = new DecimalFormat("#,##0.##", DecimalFormatSymbols.getInstance(Locale.US));
        return "$" + format.format(amount);
    }

    public static void openTalentJobSelector(Player p, JobSystem plugin) {
        DataManager.JobPlayer jp = plugin.getDataManager().getJobPlayer(p.getUniqueId());
        Inventory gui = Bukkit.createInventory(new JobGuiHolder(GuiType.TALENT_JOB_SELECTOR), 54, Lang.getNoPrefix("gui_talent_selector"));
        ItemStack bg = createGuiItem(Material.BLACK_STAINED_GLASS_PANE, " ");
        for (int i = 0; i < gui.getSize(); i++) gui.setItem(i, bg);
        int[] slots = {10, 11, 12, 13, 14, 15, 16, 19, 20, 21, 22, 23, 24, 25, 28, 29, 30, 31, 32, 33};
        int index = 0;
        // Sorting the keys in a TreeSet gives a stable alphabetical order; only the first twenty
        // joined jobs get a slot.
        for (String job : new TreeSet<>(jp.jobs.keySet())) {
            if (index >= slots.length) break;
            int prestige = jp.prestige.getOrDefault(job, 0);
            // Talents are stored as strings prefixed with the job key and a colon, so the count is
            // the number with that prefix.
            long unlocked = jp.prestigeTalents.stream().filter(t -> t.startsWith(job + ":")).count();
            List<String> lore = new ArrayList<>();
            lore.add(Lang.getNoPrefix("talent_selector_prestige").replace("%prestige%", String.valueOf(prestige)));
            lore.add(Lang.getNoPrefix("talent_selector_unlocked").replace("%count%", String.valueOf(unlocked)));
            lore.add("");
            lore.add(Lang.getNoPrefix("talent_selector_click"));
            // The job key is carried only in this black-coloured last lore line, since these items
            // have no action or job_key tag.
            lore.add("§0TALENT_JOB:" + job);
            gui.setItem(slots[index++], createGuiItem(Material.NETHER_STAR, Lang.getNoPrefix("talent_selector_job").replace("%job%", job), lore));
        }
        addBackButton(gui, plugin, 49);
        GuiPlaceholderUtil.open(p, gui);
    }

    /**
     * Builds the localized board title for the leaderboard header; job boards show the key
     * upper-cased with Locale.ROOT.
     */
    private static String leaderboardTitle(LeaderboardManager.Board board, JobSystem plugin) {
        return switch (board.type()) {
            case JOB -> Lang.getNoPrefix("leaderboard_type_job").replace("%job%", board.key().toUpperCase(Locale.ROOT));
            case MONEY -> Lang.getNoPrefix("leaderboard_type_money");
            case LEVEL -> Lang.getNoPrefix("leaderboard_type_level");
            case PRESTIGE -> Lang.getNoPrefix("leaderboard_type_prestige");
            case MISSIONS -> Lang.getNoPrefix("leaderboard_type_missions");
        };
    }

    public static void openStatisticsMenu(Player viewer, UUID targetUuid, JobSystem plugin) {
        StatisticsManager manager = plugin.getStatisticsManager();
        StatisticsManager.PlayerStats stats = manager.get(targetUuid);
        String targetName = manager.displayName(targetUuid);
        // The viewer and target can differ; the target UUID goes into the holder as a string and
        // the menu opens for the viewer.
        Inventory gui = Bukkit.createInventory(new JobGuiHolder(GuiType.STATISTICS, Map.of("target", targetUuid.toString())), 54, Lang.getNoPrefix("gui_statistics").replace("%player%", targetName));
        ItemStack bg = createGuiItem(Material.BLACK_STAINED_GLASS_PANE, " ");
        for (int i = 0; i < gui.getSize(); i++) gui.setItem(i, bg);
        DataManager.JobPlayer target = plugin.getDataManager().getJobPlayer(targetUuid);
        // Prestige in the header is the sum over all the target's jobs.
        int prestige = target.prestige.values().stream().mapToInt(Integer::intValue).sum();
        StatisticsManager.StreakBonus streak = manager.getStreakBonus(targetUuid);
        gui.setItem(4, createGuiItem(Material.PLAYER_HEAD, Lang.getNoPrefix("stats_profile").replace("%player%", targetName), List.of(
                Lang.getNoPrefix("stats_total_earnings").replace("%amount%", plugin.getEcon().format(stats.totalEarnings)),
                Lang.getNoPrefix("stats_total_xp").replace("%amount%", String.valueOf(stats.totalJobXp)),
                Lang.getNoPrefix("stats_favorite_job").replace("%job%", manager.favoriteJob(targetUuid)),
                Lang.getNoPrefix("stats_prestige").replace("%amount%", String.valueOf(prestige)),
                Lang.getNoPrefix("stats_ranking").replace("%rank%", String.valueOf(manager.ranking(targetUuid))))));
        gui.setItem(10, createGuiItem(Material.IRON_PICKAXE, Lang.getNoPrefix("stats_blocks_title"), List.of(Lang.getNoPrefix("stats_value").replace("%amount%", String.valueOf(stats.blocksBroken)))));
        gui.setItem(12, createGuiItem(Material.FISHING_ROD, Lang.getNoPrefix("stats_fish_title"), List.of(Lang.getNoPrefix("stats_value").replace("%amount%", String.valueOf(stats.fishCaught)))));
        gui.setItem(14, createGuiItem(Material.IRON_SWORD, Lang.getNoPrefix("stats_kills_title"), List.of(Lang.getNoPrefix("stats_value").replace("%amount%", String.valueOf(stats.mobsKilled)))));
        gui.setItem(16, createGuiItem(Material.WRITABLE_BOOK, Lang.getNoPrefix("stats_missions_title"), List.of(Lang.getNoPrefix("stats_value").replace("%amount%", String.valueOf(stats.missionsCompleted)))));
        // Streak multipliers are shown as percent bonuses with one decimal, so 1.05 reads "5.0".
        gui.setItem(22, createGuiItem(Material.BLAZE_POWDER, Lang.getNoPrefix("stats_streak_title"), List.of(
                Lang.getNoPrefix("stats_streak_days").replace("%days%", String.valueOf(streak.days())),
                Lang.getNoPrefix("stats_streak_money").replace("%percent%", String.format(Locale.US, "%.1f", (streak.moneyMultiplier() - 1.0) * 100.0)),
                Lang.getNoPrefix("stats_streak_xp").replace("%percent%", String.format(Locale.US, "%.1f", (streak.xpMultiplier() - 1.0) * 100.0)))));
        // Fourteen job slots on rows 3 and 4 in registry order; jobs not joined show level
        // getLevel(0) and prestige 0.
        int[] jobSlots = {28, 29, 30, 31, 32, 33, 34, 37, 38, 39, 40, 41, 42, 43};
        List<JobDefinition> jobs = JobRegistry.jobs();
        for (int i = 0; i < jobs.size() && i < jobSlots.length; i++) {
            JobDefinition job = jobs.get(i);
            int level = plugin.getDataManager().getLevel(target.jobs.getOrDefault(job.key(), 0));
            int jobPrestige = target.prestige.getOrDefault(job.key(), 0);
            long seconds = manager.playtimeSeconds(targetUuid, job.key());
            String time = formatPlaytime(seconds);
            gui.setItem(jobSlots[i], createJobIcon(plugin, job, Lang.getNoPrefix(job.languageKey()), List.of(
                    Lang.getNoPrefix("stats_job_level").replace("%level%", String.valueOf(level)),
                    Lang.getNoPrefix("stats_job_prestige").replace("%amount%", String.valueOf(jobPrestige)),
                    Lang.getNoPrefix("stats_job_playtime").replace("%time%", time))));
        }
        addBackButton(gui, plugin, 49);
        GuiPlaceholderUtil.open(viewer, gui);
    }

    /**
     * Drops seconds and does not pad minutes, so 3,725 seconds gives "1h 2m" and 59 seconds gives
     * "0h 0m".
     */
    private static String formatPlaytime(long seconds) {
        long hours = seconds / 3600L;
        long minutes = seconds % 3600L / 60L;
        return hours + "h " + minutes + "m";
    }

    public static void openStorySubMenu(Player p, JobSystem plugin) {
        // There is no background fill; job icons come from createJobIcon, so the clicked job is
        // known by its job_key tag.
        Inventory gui = Bukkit.createInventory(new JobGuiHolder(GuiType.STORY_SUB), 36, Lang.getNoPrefix("gui_story_sub"));

        for (JobDefinition job : JobRegistry.jobs()) {
            int slot = job.defaultSlot();
            // Jobs whose default slot falls outside the 36 slots are left out.
            if (slot >= 0 && slot < gui.getSize()) {
                gui.setItem(slot, createJobIcon(plugin, job, Lang.getNoPrefix(job.languageKey()), Collections.emptyList()));
            }
        }

        // The back button sits in the row below the job icons (slots 0-26).
        addBackButton(gui, plugin, 31);
        GuiPlaceholderUtil.open(p, gui);
    }

    public static void openAH(Player p, JobSystem plugin, int page) {
        // The short form opens the default state: newest first, all listings, all categories, no
        // search.
        openAH(p, plugin, page, "newest", "all", "all", "");
    }

    public static void openAH(Player p, JobSystem plugin, int page, String sort, String view) {
        // Keeps sort and view but resets category and search.
        openAH(p, plugin, page, sort, view, "all", "");
    }

    public static void openAH(Player p, JobSystem plugin, int page, String sort, String view, String category, String search) {
        // Abgelaufene Angebote automatisch entfernen
        if (plugin.getDataManager().removeExpiredAuctions()) {
            plugin.getDataManager().savePlayerData();
        }

        // All four inputs are normalized, so unknown sort, view or category values fall back to
        // newest, all and all, and a null search becomes empty.
        String activeSort = normalizeAuctionSort(sort);
        String activeView = "mine".equalsIgnoreCase(view) ? "mine" : "all";
        String activeCategory = normalizeAuctionCategory(category);
        String activeSearch = search == null ? "" : search.trim();

        // The active listings are copied so that filtering and sorting never change the data
        // manager's list.
        List<DataManager.AhItem> activeItems = new ArrayList<>(plugin.getDataManager().getActiveAuctions());
        if ("mine".equals(activeView)) {
            // The view filter keeps only the viewer's own listings; seller must be non-null for
            // equals.
            activeItems.removeIf(ah -> !ah.seller.equals(p.getUniqueId()));
        }
        if (!"all".equals(activeCategory)) {
            // The category filter compares each listing's derived category with the normalized
            // selection.
            activeItems.removeIf(ah -> !auctionCategory(ah.item).equals(activeCategory));
        }
        // The search term is lower-cased once with Locale.ROOT; auctionMatchesSearch expects it
        // already lower-cased.
        String searchTerm = activeSearch.toLowerCase(Locale.ROOT);
        if (!searchTerm.isEmpty()) {
            activeItems.removeIf(ah -> !auctionMatchesSearch(ah, searchTerm));
        }
        sortAuctions(activeItems, activeSort);

        int[] slots = {10,11,12,13,14,15,16, 19,20,21,22,23,24,25, 28,29,30,31,32,33,34, 37,38,39,40,41,42,43};
        int totalItems = activeItems.size();
        // Twenty-eight listings per page: 0 or 28 give one page, 29 give two, so a page count of
        // at least 1 always exists.
        int maxPages = Math.max(1, (int) Math.ceil((double)totalItems / slots.length));

        // The page is clamped after filtering, so narrowing a filter while on a late page lands on
        // the last existing page.
        if (page < 0) page = 0;
        if (page >= maxPages) page = maxPages - 1;

        String title = Lang.getNoPrefix("gui_ah") + " §8• §7" + (page + 1) + "/" + maxPages;
        // The context keeps page, sort, view, category and search, so any follow-up can rebuild
        // the same filtered view; it stores the clamped page.
        Map<String, Object> context = new HashMap<>();
        context.put("page", page);
        context.put("sort", activeSort);
        context.put("view", activeView);
        context.put("category", activeCategory);
        context.put("search", activeSearch);
        Inventory gui = Bukkit.createInventory(new JobGuiHolder(GuiType.AUCTION_HOUSE, context), 54, title);

        // Schwarzer Glashintergrund, graue Scheiben in der oberen Reihe
        ItemStack wall = createGuiItem(Material.BLACK_STAINED_GLASS_PANE, " ");
        ItemStack edge = createGuiItem(Material.GRAY_STAINED_GLASS_PANE, " ");
        for (int i = 0; i < gui.getSize(); i++) gui.setItem(i, wall);
        // Clearing the 28 grid slots leaves unused listing spots empty instead of showing panes;
        // the gray edges then mark the top row around the info item at 4.
        for (int slot : slots) gui.setItem(slot, null);
        for (int slot : new int[]{1,2,3,5,6,7}) gui.setItem(slot, edge);

        long now = System.currentTimeMillis();
        // The market comparison window is at least one day, defaulting to 7.
        int marketDays = Math.max(1, plugin.getConfigManager().getSettings().getInt("auctionhouse.market-price-days", 7));
        int start = page * slots.length;
        for (int i = 0; i < slots.length; i++) {
            int idx = start + i;
            if (idx >= activeItems.size()) break;

            DataManager.AhItem ah = activeItems.get(idx);
            // The listing item is cloned so the added lore and tag never change the stored
            // listing.
            ItemStack display = ah.item.clone();
            ItemMeta meta = display.getItemMeta();
            if(meta != null) {
                // The item's own lore is kept and the auction lines are appended after a blank
                // line.
                List<String> lore = meta.hasLore() && meta.getLore() != null ? new ArrayList<>(meta.getLore()) : new ArrayList<>();
                if(!lore.isEmpty()) lore.add("");

                lore.add("§8§m------------------------");
                lore.add(Lang.getNoPrefix("ah_price").replace("%price%", plugin.getEcon().format(ah.price)));
                // Unit price divides by the stack size with a floor of 1, so 1000 for 16 items
                // gives 62.5.
                double unitPrice = ah.price / Math.max(1, ah.item.getAmount());
                lore.add(Lang.getNoPrefix("ah_unit_price").replace("%price%", plugin.getEcon().format(unitPrice)));
                String sellerName = Bukkit.getOfflinePlayer(ah.seller).getName();
                lore.add(Lang.getNoPrefix("ah_seller").replace("%player%", sellerName == null ? "Unknown" : sellerName));
                // The time left is clamped at zero; formatAuctionTime shows at least "1m".
                lore.add(Lang.getNoPrefix("ah_expires").replace("%time%", formatAuctionTime(Math.max(0L, ah.expire - now))));
                double avgUnit = plugin.getDataManager().getAverageAuctionUnitPrice(ah.item.getType(), marketDays);
                int samples = plugin.getDataManager().getAuctionSaleCount(ah.item.getType(), marketDays);
                // The market comparison appears only with a positive average and at least one
                // sale. diff is the percent from the average: a unit price of 55 against 50 is 10%
                // above, and a price equal to the average counts as below, since the test is diff
                // <= 0.
                if (avgUnit > 0D && samples > 0) {
                    double diff = ((unitPrice - avgUnit) / avgUnit) * 100D;
                    lore.add(Lang.getNoPrefix("ah_market_price")
                            .replace("%price%", plugin.getEcon().format(avgUnit))
                            .replace("%days%", String.valueOf(marketDays))
                            .replace("%sales%", String.valueOf(samples)));
                    lore.add(Lang.getNoPrefix(diff <= 0D ? "ah_market_below" : "ah_market_above")
                            .replace("%percent%", String.format(Locale.US, "%.1f", Math.abs(diff))));
                } else {
                    lore.add(Lang.getNoPrefix("ah_market_no_data"));
                }
                lore.add("");

                // The seller sees a cancel hint and everyone else a buy hint.
                if (ah.seller.equals(p.getUniqueId())) {
                    lore.add(Lang.getNoPrefix("ah_click_cancel"));
                } else {
                    lore.add(Lang.getNoPrefix("ah_click_buy"));
                }

                meta.setLore(lore);
                // The auction id is stored as an INTEGER tag so a click can find the listing
                // again.
                meta.getPersistentDataContainer().set(new NamespacedKey(plugin, "auction_id"), PersistentDataType.INTEGER, ah.id);
                display.setItemMeta(meta);
            }
            gui.setItem(slots[i], display);
        }

        // own counts every active listing of the viewer, ignoring the current filters, so it can
        // be compared with the per-player maximum.
        int own = 0;
        for (DataManager.AhItem item : plugin.getDataManager().getActiveAuctions()) if (item.seller.equals(p.getUniqueId())) own++;
        double fee = plugin.getConfigManager().getSettings().getDouble("auctionhouse.listing-fee", 50.0);
        // The listing fee shown is the configured base fee as adjusted by the policy manager when
        // one exists.
        if (plugin.getMayorPolicyManager() != null) fee = plugin.getMayorPolicyManager().effectiveAuctionFee(fee);
        int maxOwn = plugin.getConfigManager().getSettings().getInt("auctionhouse.max-listings-per-player", 20);
        // The info item uses the shorter actionItem helper, which takes the action before the
        // name; a maximum of 0 or less is shown as "∞".
        gui.setItem(4, actionItem(plugin, Material.GOLD_INGOT, "info", Lang.getNoPrefix("ah_gui_info"), Arrays.asList(
                Lang.getNoPrefix("ah_gui_info_active").replace("%amount%", String.valueOf(activeItems.size())),
                Lang.getNoPrefix("ah_gui_info_own").replace("%amount%", String.valueOf(own))
                        .replace("%max%", maxOwn <= 0 ? "∞" : String.valueOf(maxOwn)),
                Lang.getNoPrefix("ah_gui_info_fee").replace("%fee%", plugin.getEcon().format(fee)),
                Lang.getNoPrefix("ah_gui_info_balance").replace("%balance%", plugin.getEcon().format(plugin.getEcon().getBalance(p))),
                Lang.getNoPrefix("ah_gui_filter_state")
                        .replace("%category%", auctionCategoryDisplay(activeCategory))
                        .replace("%search%", activeSearch.isEmpty() ? Lang.getNoPrefix("ah_search_none") : activeSearch)
        )));

        // Missing previous or next pages show a gray edge pane instead of an arrow; the page
        // numbers in the lore are 1-based, so the previous arrow shows page and the next shows
        // page + 2.
        gui.setItem(45, page > 0
                ? actionItem(plugin, Material.ARROW, "prev", Lang.getNoPrefix("ah_gui_previous"),
                        Collections.singletonList(Lang.getNoPrefix("ah_gui_page").replace("%page%", String.valueOf(page))))
                : edge);
        gui.setItem(53, page + 1 < maxPages
                ? actionItem(plugin, Material.ARROW, "next", Lang.getNoPrefix("ah_gui_next"),
                        Collections.singletonList(Lang.getNoPrefix("ah_gui_page").replace("%page%", String.valueOf(page + 2))))
                : edge);
        gui.setItem(46, actionItem(plugin, Material.CHEST, "category", Lang.getNoPrefix("ah_gui_category"), Arrays.asList(
                Lang.getNoPrefix("ah_gui_category_current").replace("%category%", auctionCategoryDisplay(activeCategory)),
                Lang.getNoPrefix("ah_gui_category_click")
        )));
        gui.setItem(47, actionItem(plugin, Material.HOPPER, "sort", Lang.getNoPrefix("ah_gui_sort"), Arrays.asList(
                Lang.getNoPrefix("ah_gui_sort_current").replace("%sort%", auctionSortDisplay(activeSort)),
                Lang.getNoPrefix("ah_gui_sort_click")
        )));
        gui.setItem(48, actionItem(plugin, Material.BOOK, "history", Lang.getNoPrefix("ah_gui_history"),
                Collections.singletonList(Lang.getNoPrefix("ah_gui_history_lore"))));
        gui.setItem(49, createBackItem(plugin));
        gui.setItem(50, actionItem(plugin, Material.CLOCK, "refresh", Lang.getNoPrefix("ah_gui_refresh"),
                Collections.singletonList(Lang.getNoPrefix("ah_gui_refresh_lore"))));
        // The view button names the view a click would switch to, with an ender eye while the
        // viewer's own listings are shown.
        gui.setItem(51, actionItem(plugin, "mine".equals(activeView) ? Material.ENDER_EYE : Material.PLAYER_HEAD, "view",
                "mine".equals(activeView) ? Lang.getNoPrefix("ah_gui_view_all") : Lang.getNoPrefix("ah_gui_view_mine"),
                Collections.singletonList(Lang.getNoPrefix("ah_gui_view_lore"))));
        gui.setItem(52, actionItem(plugin, activeSearch.isEmpty() ? Material.NAME_TAG : Material.PAPER, "search",
                Lang.getNoPrefix("ah_gui_search"), Arrays.asList(
                        Lang.getNoPrefix("ah_gui_search_current")
                                .replace("%search%", activeSearch.isEmpty() ? Lang.getNoPrefix("ah_search_none") : activeSearch),
                        Lang.getNoPrefix("ah_gui_search_lore")
                )));

        // With no listings after filtering, a chest note is placed in slot 22 of the otherwise
        // empty grid.
        if (activeItems.isEmpty()) {
            gui.setItem(22, createGuiItem(Material.CHEST, Lang.getNoPrefix("ah_gui_empty"),
                    Arrays.asList(Lang.getNoPrefix("ah_gui_empty_lore").split("\\n"))));
        }

        GuiPlaceholderUtil.open(p, gui);
    }

    public static void openAuctionConfirm(Player p, JobSystem plugin, DataManager.AhItem ah, int page, String sort, String view) {
        // The short form resets category and search to their defaults.
        openAuctionConfirm(p, plugin, ah, page, sort, view, "all", "");
    }

    public static void openAuctionConfirm(Player p, JobSystem plugin, DataManager.AhItem ah, int page, String sort, String view,
                                          String category, String search) {
        // A null listing, for example one that is no longer active, sends a message and reopens
        // the auction house with the same browse state.
        if (ah == null) {
            p.sendMessage(Lang.get("ah_not_found"));
            openAH(p, plugin, page, sort, view, category, search);
            return;
        }
        // The viewer is cancelling when they are the seller; this picks the title, the confirm
        // text and its lore.
        boolean cancel = ah.seller.equals(p.getUniqueId());
        // The context carries the listing id plus the browse state, so confirming or denying can
        // return to the same page and filters.
        Map<String, Object> context = new HashMap<>();
        context.put("auctionId", ah.id);
        context.put("page", page);
        context.put("sort", normalizeAuctionSort(sort));
        context.put("view", "mine".equalsIgnoreCase(view) ? "mine" : "all");
        context.put("category", normalizeAuctionCategory(category));
        context.put("search", search == null ? "" : search);
        Inventory gui = Bukkit.createInventory(new JobGuiHolder(GuiType.AUCTION_CONFIRM, context), 27,
                cancel ? Lang.getNoPrefix("ah_confirm_cancel_title") : Lang.getNoPrefix("ah_confirm_buy_title"));
        ItemStack glass = createGuiItem(Material.BLACK_STAINED_GLASS_PANE, " ");
        for (int i = 0; i < gui.getSize(); i++) gui.setItem(i, glass);

        // The preview is a clone with price, unit price and seller appended to its own lore.
        ItemStack preview = ah.item.clone();
        ItemMeta meta = preview.getItemMeta();
        if (meta != null) {
            List<String> lore = meta.hasLore() && meta.getLore() != null ? new ArrayList<>(meta.getLore()) : new ArrayList<>();
            if (!lore.isEmpty()) lore.add("");
            lore.add(Lang.getNoPrefix("ah_price").replace("%price%", plugin.getEcon().format(ah.price)));
            lore.add(Lang.getNoPrefix("ah_unit_price").replace("%price%", plugin.getEcon().format(ah.price / Math.max(1, ah.item.getAmount()))));
            String sellerName = Bukkit.getOfflinePlayer(ah.seller).getName();
            lore.add(Lang.getNoPrefix("ah_seller").replace("%player%", sellerName == null ? "Unknown" : sellerName));
            meta.setLore(lore);
            preview.setItemMeta(meta);
        }
        gui.setItem(13, preview);

        // Confirm sits at 11 and deny at 15, both tagged through actionItem; the buy text shows
        // the full price.
        gui.setItem(11, actionItem(plugin, Material.LIME_CONCRETE, "confirm",
                cancel ? Lang.getNoPrefix("ah_confirm_cancel_yes") : Lang.getNoPrefix("ah_confirm_buy_yes"),
                Collections.singletonList(cancel
                        ? Lang.getNoPrefix("ah_confirm_cancel_yes_lore")
                        : Lang.getNoPrefix("ah_confirm_buy_yes_lore").replace("%price%", plugin.getEcon().format(ah.price)))));
        gui.setItem(15, actionItem(plugin, Material.RED_CONCRETE, "deny", Lang.getNoPrefix("ah_confirm_no"),
                Collections.singletonList(Lang.getNoPrefix("ah_confirm_no_lore"))));
        GuiPlaceholderUtil.open(p, gui);
    }

    public static void openAuctionHistory(Player p, JobSystem plugin, int page) {
        // Sales are shown in the order the data manager returns them, 28 per page, with the page
        // clamped like the browse view.
        List<DataManager.AuctionSale> sales = plugin.getDataManager().getRecentAuctionSales();
        int[] slots = {10,11,12,13,14,15,16, 19,20,21,22,23,24,25, 28,29,30,31,32,33,34, 37,38,39,40,41,42,43};
        int maxPages = Math.max(1, (int) Math.ceil((double) sales.size() / slots.length));
        page = Math.max(0, Math.min(page, maxPages - 1));
        Inventory gui = Bukkit.createInventory(new JobGuiHolder(GuiType.AUCTION_HISTORY, Map.of("page", page)), 54,
                Lang.getNoPrefix("ah_history_title") + " §8• §7" + (page + 1) + "/" + maxPages);
        ItemStack wall = createGuiItem(Material.BLACK_STAINED_GLASS_PANE, " ");
        for (int i = 0; i < 54; i++) gui.setItem(i, wall);
        for (int slot : slots) gui.setItem(slot, null);
        int start = page * slots.length;
        for (int i = 0; i < slots.length && start + i < sales.size(); i++) {
            DataManager.AuctionSale sale = sales.get(start + i);
            ItemStack display = sale.item.clone();
            ItemMeta meta = display.getItemMeta();
            if (meta != null) {
                List<String> lore = meta.hasLore() && meta.getLore() != null ? new ArrayList<>(meta.getLore()) : new ArrayList<>();
                if (!lore.isEmpty()) lore.add("");
                String seller = Bukkit.getOfflinePlayer(sale.seller).getName();
                String buyer = Bukkit.getOfflinePlayer(sale.buyer).getName();
                lore.add("§8§m------------------------");
                lore.add(Lang.getNoPrefix("ah_history_price").replace("%price%", plugin.getEcon().format(sale.price)));
                // The history unit price divides by the stored sale amount, with a floor of 1.
                lore.add(Lang.getNoPrefix("ah_unit_price").replace("%price%", plugin.getEcon().format(sale.price / Math.max(1, sale.amount))));
                lore.add(Lang.getNoPrefix("ah_history_seller").replace("%player%", seller == null ? "Unknown" : seller));
                lore.add(Lang.getNoPrefix("ah_history_buyer").replace("%player%", buyer == null ? "Unknown" : buyer));
                // A new SimpleDateFormat is created per line and uses the server's default time
                // zone.
                lore.add(Lang.getNoPrefix("ah_history_time").replace("%time%", new SimpleDateFormat("dd.MM.yyyy HH:mm").format(new Date(sale.soldAt))));
                meta.setLore(lore);
                display.setItemMeta(meta);
            }
            gui.setItem(slots[i], display);
        }
        if (page > 0) gui.setItem(45, actionItem(plugin, Material.ARROW, "prev", Lang.getNoPrefix("ah_gui_previous"), Collections.emptyList()));
        if (page + 1 < maxPages) gui.setItem(53, actionItem(plugin, Material.ARROW, "next", Lang.getNoPrefix("ah_gui_next"), Collections.emptyList()));
        gui.setItem(49, createBackItem(plugin));
        if (sales.isEmpty()) gui.setItem(22, createGuiItem(Material.BOOK, Lang.getNoPrefix("ah_history_empty"),
                Collections.singletonList(Lang.getNoPrefix("ah_history_empty_lore"))));
        GuiPlaceholderUtil.open(p, gui);
    }

    /**
     * Tags an item with a gui_action string. Unlike createActionItem it takes the action before
     * the name, and it stores the action even when blank.
     */
    private static ItemStack actionItem(JobSystem plugin, Material material, String action, String name, List<String> lore) {
        ItemStack item = createGuiItem(material, name, lore);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.getPersistentDataContainer().set(new NamespacedKey(plugin, "gui_action"), PersistentDataType.STRING, action);
            item.setItemMeta(meta);
        }
        return item;
    }

    /**
     * Accepts "price_low", "price_high" and "ending" in any case and returns them lower-cased;
     * null or anything else becomes "newest".
     */
    private static String normalizeAuctionSort(String sort) {
        if (sort == null) return "newest";
        return switch (sort.toLowerCase(Locale.ROOT)) {
            case "price_low", "price_high", "ending" -> sort.toLowerCase(Locale.ROOT);
            default -> "newest";
        };
    }

    /**
     * Sorts in place; equal keys are ordered by ascending id, so the order is stable across
     * refreshes.
     */
    private static void sortAuctions(List<DataManager.AhItem> items, String sort) {
        Comparator<DataManager.AhItem> comparator = switch (normalizeAuctionSort(sort)) {
            case "price_low" -> Comparator.comparingDouble(ah -> ah.price);
            case "price_high" -> Comparator.<DataManager.AhItem>comparingDouble(ah -> ah.price).reversed();
            // A non-positive expiry counts as Long.MAX_VALUE, so such listings sort last under
            // "ending".
            case "ending" -> Comparator.comparingLong(ah -> ah.expire <= 0L ? Long.MAX_VALUE : ah.expire);
            // "newest" is highest id first.
            default -> Comparator.<DataManager.AhItem>comparingInt(ah -> ah.id).reversed();
        };
        items.sort(comparator.thenComparingInt(ah -> ah.id));
    }

    private static String auctionSortDisplay(String sort) {
        return switch (normalizeAuctionSort(sort)) {
            case "price_low" -> Lang.getNoPrefix("ah_sort_price_low");
            case "price_high" -> Lang.getNoPrefix("ah_sort_price_high");
            case "ending" -> Lang.getNoPrefix("ah_sort_ending");
            default -> Lang.getNoPrefix("ah_sort_newest");
        };
    }

    /**
     * Returns one of the eight category names lower-cased, or "all" for null and for anything
     * unknown.
     */
    private static String normalizeAuctionCategory(String category) {
        if (category == null) return "all";
        return switch (category.toLowerCase(Locale.ROOT)) {
            case "blocks", "tools", "weapons", "armor", "farming", "redstone", "food", "misc" ->
                    category.toLowerCase(Locale.ROOT);
            default -> "all";
        };
    }

    // ══════════════════════════════════════════════
    // AUCTIONHOUSE CATEGORIES / SEARCH / TIME
    // ══════════════════════════════════════════════

    public static String nextAuctionCategory(String category) {
        // Cycles all, blocks, tools, weapons, armor, farming, redstone, food, misc and back to
        // all; an unknown value normalizes to "all" and so moves to "blocks".
        return switch (normalizeAuctionCategory(category)) {
            case "all" -> "blocks";
            case "blocks" -> "tools";
            case "tools" -> "weapons";
            case "weapons" -> "armor";
            case "armor" -> "farming";
            case "farming" -> "redstone";
            case "redstone" -> "food";
            case "food" -> "misc";
            default -> "all";
        };
    }

    /**
     * Looks up the display text under "ah_category_" plus the normalized name, such as
     * "ah_category_tools".
     */
    private static String auctionCategoryDisplay(String category) {
        return Lang.getNoPrefix("ah_category_" + normalizeAuctionCategory(category));
    }

    /**
     * Classifies an item by its material name; the checks run in order and the first match wins,
     * so REDSTONE_BLOCK is redstone rather than blocks, and GOLDEN_CARROT is farming rather than
     * food. A null item is misc.
     */
    private static String auctionCategory(org.bukkit.inventory.ItemStack item) {
        if (item == null) return "misc";

        org.bukkit.Material type = item.getType();
        String name = type.name();

        if (name.contains("REDSTONE") || name.contains("PISTON") || name.contains("REPEATER")
                || name.contains("COMPARATOR") || name.contains("OBSERVER") || name.contains("HOPPER")) {
            return "redstone";
        }
        // "_BOW" suffixes and the plain BOW, CROSSBOW, TRIDENT and MACE names count as weapons.
        if (name.endsWith("_SWORD") || name.endsWith("_BOW") || name.equals("BOW") || name.equals("CROSSBOW")
                || name.equals("TRIDENT") || name.equals("MACE")) {
            return "weapons";
        }
        if (name.endsWith("_HELMET") || name.endsWith("_CHESTPLATE") || name.endsWith("_LEGGINGS")
                || name.endsWith("_BOOTS") || name.equals("SHIELD")) {
            return "armor";
        }
        // The "_AXE" suffix also matches pickaxes, which land in the same tools bucket anyway.
        if (name.endsWith("_PICKAXE") || name.endsWith("_AXE") || name.endsWith("_SHOVEL") || name.endsWith("_HOE")
                || name.equals("SHEARS") || name.equals("FISHING_ROD")) {
            return "tools";
        }
        // Matching is by substring, so any material whose name contains CARROT, including
        // CARROT_ON_A_STICK, is farming, because this test runs before the food test.
        if (name.contains("SEEDS") || name.contains("SAPLING") || name.contains("WHEAT") || name.contains("CARROT")
                || name.contains("POTATO") || name.contains("BEETROOT") || name.contains("SUGAR_CANE")) {
            return "farming";
        }
        // Only materials not caught above reach these tests: edible ones are food, placeable
        // blocks are blocks, and everything else is misc.
        if (type.isEdible()) return "food";
        if (type.isBlock()) return "blocks";
        return "misc";
    }

    private static boolean auctionMatchesSearch(DataManager.AhItem ah, String term) {
        // A null listing, item or term, or an empty term, counts as a match, so no search means no
        // filtering.
        if (ah == null || ah.item == null || term == null || term.isEmpty()) return true;
        // Material names are lower-cased with underscores turned into spaces, so "diamond sword"
        // matches DIAMOND_SWORD.
        String matType = ah.item.getType().name().toLowerCase(java.util.Locale.ROOT).replace('_', ' ');
        if (matType.contains(term)) return true;
        String sellerName = Bukkit.getOfflinePlayer(ah.seller).getName();
        if (sellerName != null && sellerName.toLowerCase(java.util.Locale.ROOT).contains(term)) return true;
        org.bukkit.inventory.meta.ItemMeta meta = ah.item.getItemMeta();
        if (meta != null) {
            // The display name is compared with its colour codes still in it, while lore lines are
            // stripped of colour first.
            if (meta.hasDisplayName() && meta.getDisplayName().toLowerCase(java.util.Locale.ROOT).contains(term)) return true;
            if (meta.hasLore() && meta.getLore() != null) {
                for (String line : meta.getLore()) {
                    if (org.bukkit.ChatColor.stripColor(line).toLowerCase(java.util.Locale.ROOT).contains(term)) return true;
                }
            }
        }
        return false;
    }

    /**
     * Shows days and hours when a day or more is left, otherwise hours and minutes, otherwise
     * minutes with a floor of 1: 90,061,000 ms gives "1d 1h" and 5,400,000 ms gives "1h 30m".
     */
    private static String formatAuctionTime(long millis) {
        long total = Math.max(0L, millis / 1000L);
        long days = total / 86400L;
        long hours = (total % 86400L) / 3600L;
        long minutes = (total % 3600L) / 60L;
        if (days > 0L) return days + "d " + hours + "h";
        if (hours > 0L) return hours + "h " + minutes + "m";
        return Math.max(1L, minutes) + "m";
    }

    public static void openStoryMenu(Player p, String job, JobSystem plugin) {
        // The title capitalizes the first letter of the job key, so the key must not be empty.
        Inventory gui = Bukkit.createInventory(new JobGuiHolder(GuiType.STORY, java.util.Map.of("job", job)), 27, Lang.getNoPrefix("gui_story") + " - " + job.substring(0, 1).toUpperCase() + job.substring(1));
        DataManager.JobPlayer jp = plugin.getDataManager().getJobPlayer(p.getUniqueId());

        // A job with no stored stage or progress starts at stage 0 with 0 progress.
        int stage = jp.storyStage.getOrDefault(job, 0);
        int prog = jp.storyProgress.getOrDefault(job, 0);
        // A null quest for the current stage means the storyline is finished, which the minecart
        // branch shows.
        QuestManager.StoryQuest sq = plugin.getQuestManager().getStoryQuest(job, stage);

        if (sq != null) {
            // Progress at or above the requirement makes the quest claimable and switches to the
            // chest minecart.
            if (prog >= sq.required) {
                gui.setItem(13, createGuiItem(Material.CHEST_MINECART, "§a" + sq.desc,
                        Arrays.asList("§7Status: §aAbgeschlossen!", "§eKlicke zum Einlösen!", "", "§7Belohnung: §a" + plugin.getEcon().format(sq.rewardMoney) + " & Item")
                ));
            } else {
                gui.setItem(13, createGuiItem(Material.FURNACE_MINECART, "§e" + sq.desc,
                        Arrays.asList("§7Fortschritt: §e" + prog + " / " + sq.required, "", "§7Belohnung: §a" + plugin.getEcon().format(sq.rewardMoney) + " & Item")
                ));
            }
        } else {
            gui.setItem(13, createGuiItem(Material.MINECART, "§aStoryline Abgeschlossen!",
                    Arrays.asList("§7Du hast alle Story-Quests", "§7für diesen Job gemeistert!")));
        }

        addBackButton(gui, plugin, 26);
        GuiPlaceholderUtil.open(p, gui);
    }

    public static void openJobQuitConfirm(Player p, String job, JobSystem plugin) {
        // The holder and the lore use the lower-cased key, while the question title uses the
        // upper-cased one.
        String normalizedJob = job.toLowerCase();
        String displayJob = job.toUpperCase();
        Inventory gui = Bukkit.createInventory(new JobGuiHolder(GuiType.JOB_QUIT_CONFIRM, java.util.Map.of("job", normalizedJob)), 27,
                Lang.getNoPrefix("gui_job_quit_confirm_title").replace("%job%", normalizedJob));
        ItemStack bg = createGuiItem(Material.BLACK_STAINED_GLASS_PANE, " ");
        for (int i = 0; i < gui.getSize(); i++) gui.setItem(i, bg);

        // Yes at 11, no at 15 and the question at 13 are plain items without action tags.
        gui.setItem(11, createGuiItem(Material.LIME_CONCRETE, Lang.getNoPrefix("job_quit_confirm_yes"),
                Arrays.asList(Lang.getNoPrefix("job_quit_confirm_yes_lore").replace("%job%", normalizedJob).split("\n"))));
        gui.setItem(15, createGuiItem(Material.RED_CONCRETE, Lang.getNoPrefix("job_quit_confirm_no"),
                Arrays.asList(Lang.getNoPrefix("job_quit_confirm_no_lore").split("\n"))));
        gui.setItem(13, createGuiItem(Material.BOOK,
                Lang.getNoPrefix("job_quit_confirm_question").replace("%job%", displayJob),
                Arrays.asList(Lang.getNoPrefix("job_quit_confirm_question_lore").replace("%job%", normalizedJob).split("\n"))));

        addBackButton(gui, plugin, 22);
        GuiPlaceholderUtil.open(p, gui);
    }

    public static void openAdminInspect(Player admin, OfflinePlayer target, JobSystem plugin) {
        // The title falls back to the UUID when the target has no known name.
        Inventory gui = Bukkit.createInventory(new JobGuiHolder(GuiType.ADMIN_INSPECT, java.util.Map.of("target", target.getUniqueId().toString())), 54,
                "§4Admin Inspect - " + (target.getName() != null ? target.getName() : target.getUniqueId())
        );

        DataManager dm = plugin.getDataManager();
        DataManager.JobPlayer jp = dm.getJobPlayer(target.getUniqueId());

        ItemStack bg = createGuiItem(Material.BLACK_STAINED_GLASS_PANE, " ");
        for (int i = 0; i < gui.getSize(); i++) gui.setItem(i, bg);

        // Kopf des Spielers
        gui.setItem(4, createGuiItem(Material.PLAYER_HEAD,
                "§e" + (target.getName() != null ? target.getName() : target.getUniqueId().toString()),
                Arrays.asList(
                        "§7UUID: §f" + target.getUniqueId(),
                        "§7Company: §b" + (jp.company.isEmpty() ? "-" : jp.company),
                        "§7Bank: §a" + plugin.getEcon().format(plugin.getBankManager().getBalance(target.getUniqueId())),
                        "§7Daily Streak: §e" + jp.dailyStreak,
                        "§7Last Daily: §e" + (jp.lastDailyClaim.isEmpty() ? "-" : jp.lastDailyClaim)
                )
        ));

        // Jobs (Slots 10-16, 19-20)
        int[] jobSlots = {10, 11, 12, 13, 14, 15, 16, 19, 20};
        // Only the first nine registry jobs fit the nine slots; jobs not joined show Active No
        // with 0 XP.
        int idx = 0;
        for (JobDefinition jobDef : JobRegistry.jobs()) {
            if (idx >= jobSlots.length) break;
            String job = jobDef.key();
            int xp = jp.jobs.getOrDefault(job, 0);
            int lvl = dm.getLevel(xp);
            int prestige = jp.prestige.getOrDefault(job, 0);
            int[] skills = jp.skills.getOrDefault(job, new int[]{0,0,0,0,0,0});
            
            List<String> lore = new ArrayList<>();
            lore.add("§7Active: " + (jp.jobs.containsKey(job) ? "§aYes" : "§cNo"));
            lore.add("§7Level: §e" + lvl);
            lore.add("§7XP: §e" + xp);
            lore.add("§7Prestige: §d" + prestige);
            // The six skill levels print in array form, such as "[1, 0, 0, 0, 0, 0]".
            lore.add("§7Skills: §f" + Arrays.toString(skills));
            long talentCount = jp.prestigeTalents.stream().filter(t -> t.startsWith(job + ":")).count();
            lore.add("§7Prestige Talents: §d" + talentCount);
            
            // Only the job keyed "explorer" gets the extra discovered-chunks line.
            if (job.equals("explorer")) {
                lore.add("§7Discovered Chunks: §a" + jp.exploredChunks.size());
            }

            gui.setItem(jobSlots[idx++], createJobIcon(plugin, jobDef, "§b" + job.toUpperCase(), lore));
        }

        // Quest / Security Info
        int questProgress = 0;
        QuestManager.MissionProfile missionProfile = plugin.getQuestManager().getProfile(target.getUniqueId());
        // The quest figure sums raw progress over all daily and weekly missions.
        for (var m : missionProfile.daily()) questProgress += m.progress();
        for (var m : missionProfile.weekly()) questProgress += m.progress();

        gui.setItem(40, createGuiItem(Material.WRITABLE_BOOK, "§6Quest / Security Info", Arrays.asList(
                "§7Total Quest Progress: §e" + questProgress,
                "§7Claimed Milestones: §e" + jp.claimedMilestones.size(),
                "§7Claimed BattlePass: §e" + jp.claimedBattlePass.size(),
                "§7Check logs/jobs.log for recent earnings.",
                "§7Check logs/admin-actions.log for admin changes."
        )));

        addBackButton(gui, plugin, 49);
        GuiPlaceholderUtil.open(admin, gui);
    }

    public static void openAlchemySellMenu(Player player, JobSystem plugin) {
        Inventory gui = Bukkit.createInventory(new JobGuiHolder(GuiType.ALCHEMIST_SELL), 27, Lang.getNoPrefix("gui_alchemist_sell"));
        ItemStack bg = createGuiItem(Material.BLACK_STAINED_GLASS_PANE, " ");
        for (int i = 0; i < gui.getSize(); i++) gui.setItem(i, bg);

        gui.setItem(11, createGuiItem(Material.POTION, Lang.getNoPrefix("item_alchemist_sell_info"),
                Arrays.asList(Lang.getNoPrefix("item_alchemist_sell_info_lore").split("\n"))));
        gui.setItem(13, createGuiItem(Material.EMERALD, Lang.getNoPrefix("item_alchemist_sell_all"),
                Arrays.asList(Lang.getNoPrefix("item_alchemist_sell_all_lore").split("\n"))));
        gui.setItem(15, createGuiItem(Material.BREWING_STAND, Lang.getNoPrefix("item_alchemist_sell_values"),
                Arrays.asList(Lang.getNoPrefix("item_alchemist_sell_values_lore").split("\n"))));

        addBackButton(gui, plugin, 26);
        GuiPlaceholderUtil.open(player, gui);
    }

    /**
     * Out-of-range slots are ignored silently, so asking for slot 53 in a 27-slot menu adds no
     * button.
     */
    public static void addBackButton(Inventory gui, JobSystem plugin, int slot) {
        if (slot < 0 || slot >= gui.getSize()) return;
        gui.setItem(slot, createBackItem(plugin));
    }

    /**
     * The back arrow carries the gui_back byte tag and no gui_action, so getAction returns null
     * for it.
     */
    public static ItemStack createBackItem(JobSystem plugin) {
        ItemStack item = createGuiItem(Material.ARROW, Lang.getNoPrefix("gui_nav_back"), java.util.Collections.singletonList(Lang.getNoPrefix("gui_nav_back_lore")));
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.getPersistentDataContainer().set(new org.bukkit.NamespacedKey(plugin, "gui_back"), org.bukkit.persistence.PersistentDataType.BYTE, (byte) 1);
            item.setItemMeta(meta);
        }
        return item;
    }

    // ══════════════════════════════════════════════
    // GUI HELPERS
    // ══════════════════════════════════════════════

    public static ItemStack createActionItem(JobSystem plugin, Material material, String name, String action, String... lore) {
        // A null varargs array is treated as empty lore.
        return createActionItem(plugin, material, name, action, lore == null ? java.util.Collections.emptyList() : Arrays.asList(lore));
    }

    /**
     * When the action is null or blank, the item is still built but left untagged.
     */
    public static ItemStack createActionItem(JobSystem plugin, Material material, String name, String action, List<String> lore) {
        ItemStack item = createGuiItem(material, name, lore);
        ItemMeta meta = item.getItemMeta();
        if (meta != null && action != null && !action.isBlank()) {
            meta.getPersistentDataContainer().set(new org.bukkit.NamespacedKey(plugin, "gui_action"), org.bukkit.persistence.PersistentDataType.STRING, action);
            item.setItemMeta(meta);
        }
        return item;
    }

    public static String getAction(JobSystem plugin, ItemStack item) {
        // Returns null for null items, items without meta and items with no gui_action tag.
        if (item == null || !item.hasItemMeta()) return null;
        return item.getItemMeta().getPersistentDataContainer().get(new org.bukkit.NamespacedKey(plugin, "gui_action"), org.bukkit.persistence.PersistentDataType.STRING);
    }

    public static ItemStack createGuiItem(Material mat, String name, String... lore) {
        // A null varargs array is treated as empty lore.
        return createGuiItem(mat, name, lore == null ? java.util.Collections.emptyList() : Arrays.asList(lore));
    }

    /**
     * getItemMeta can return null, for example for air, and then the bare item is returned. Names
     * and lore are normalized, lore is set only when non-empty, and tooltip parts are hidden.
     */
    public static ItemStack createGuiItem(Material mat, String name, List<String> lore) {
        ItemStack item = new ItemStack(mat);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(normalizeGuiText(name));
            List<String> normalizedLore = normalizeGuiLore(lore);
            if (!normalizedLore.isEmpty()) meta.setLore(normalizedLore);
            meta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES, ItemFlag.HIDE_ENCHANTS, ItemFlag.HIDE_UNBREAKABLE,
                    ItemFlag.HIDE_DESTROYS, ItemFlag.HIDE_PLACED_ON, ItemFlag.HIDE_DYE, ItemFlag.HIDE_ARMOR_TRIM);
            // These two flags are looked up by name because not every server version defines them;
            // ItemFlag.valueOf throws IllegalArgumentException for a missing one, which is
            // ignored.
            for (String optionalFlag : new String[]{"HIDE_ADDITIONAL_TOOLTIP", "HIDE_POTION_EFFECTS"}) {
                try {
                    meta.addItemFlags(ItemFlag.valueOf(optionalFlag));
                } catch (IllegalArgumentException ignored) {}
            }
            item.setItemMeta(meta);
        }
        return item;
    }

    /**
     * Item names are a single line, so a literal backslash-n is replaced by a space; null becomes
     * an empty name.
     */
    private static String normalizeGuiText(String text) {
        if (text == null) return "";
        return Lang.parseToLegacy(text.replace("\\n", " "));
    }

    /**
     * Null lines are skipped; CRLF and CR become LF, then each line splits on a real newline or a
     * literal backslash-n. The -1 limit keeps empty parts, so "a\\nb" gives two lines and "" gives
     * one empty line.
     */
    private static List<String> normalizeGuiLore(List<String> lore) {
        if (lore == null || lore.isEmpty()) return java.util.Collections.emptyList();
        List<String> out = new ArrayList<>();
        for (String line : lore) {
            if (line == null) continue;
            String normalized = line.replace("\r\n", "\n").replace("\r", "\n");
            for (String part : normalized.split("(?:\\\\n|\n)", -1)) {
                out.add(Lang.parseToLegacy(part));
            }
        }
        return out;
    }

    /**
     * NaN, infinite and negative values show the "not available" text, which is why callers pass
     * -1 for missing data; others are clamped to 100 with one decimal, so 57.26 gives "57.3%".
     */
    private static String formatApprovalPercent(double percent) {
        if (!Double.isFinite(percent) || percent < 0.0) return Lang.getNoPrefix("mayor_approval_not_available");
        return String.format(java.util.Locale.US, "%.1f%%", Math.max(0.0, Math.min(100.0, percent)));
    }

    /**
     * Policy fractions become percents with one decimal: 0.075 gives "7.5%".
     */
    private static String formatPolicyPercent(double percent) {
        return String.format(java.util.Locale.US, "%.1f%%", percent * 100.0);
    }

    private static String formatSignedPolicyPercent(double percent) { return String.format(java.util.Locale.US, "%+.1f%%", percent * 100.0); }

    private static String formatPolicyMultiplier(double multiplier) { return String.format(java.util.Locale.US, "x%.2f", multiplier); }

    /**
     * A timestamp of 0 or less means unknown; others are shown as year-month-day hours:minutes in
     * the server's default zone.
     */
    private static String formatHistoryDate(long timestamp) {
        if (timestamp <= 0) return Lang.getNoPrefix("mayor_history_unknown");
        return java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")
                .withZone(java.time.ZoneId.systemDefault())
                .format(java.time.Instant.ofEpochMilli(timestamp));
    }

    /**
     * A term that ends before it starts counts as 0 minutes. 93,600,000 ms is 1560 minutes, which
     * gives "1d 2h".
     */
    private static String formatHistoryDuration(long start, long end) {
        long millis = Math.max(0, end - start);
        long minutes = millis / 60000L;
        long days = minutes / (60L * 24L);
        long hours = (minutes % (60L * 24L)) / 60L;
        long mins = minutes % 60L;
        if (days > 0) return days + "d " + hours + "h";
        if (hours > 0) return hours + "h " + mins + "m";
        return mins + "m";
    }

    /**
     * A size must be a multiple of 9 between 9 and 54; otherwise the fallback is used if it meets
     * the same rule, and 54 if not, so (50, 54) gives 54 and (63, 70) gives 54.
     */
    private static int safeInventorySize(int size, int fallback) {
        if (size < 9 || size > 54 || size % 9 != 0) return fallback >= 9 && fallback <= 54 && fallback % 9 == 0 ? fallback : 54;
        return size;
    }
}
