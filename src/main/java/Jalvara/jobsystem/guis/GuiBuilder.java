package Jalvara.jobsystem.guis;

import Jalvara.jobsystem.JobSystem;
import Jalvara.jobsystem.managers.DataManager;
import Jalvara.jobsystem.managers.ReputationManager;
import Jalvara.jobsystem.model.JobDefinition;
import Jalvara.jobsystem.model.JobRegistry;
import Jalvara.jobsystem.utils.GuiPlaceholderUtil;
import Jalvara.jobsystem.utils.Lang;
import Jalvara.jobsystem.utils.ProgressBarUtil;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

public class GuiBuilder {

    // ────────────────────────────────────────────
    //  MAIN MENU
    // ────────────────────────────────────────────

    public static void openJobMenu(Player p, JobSystem plugin) {
        int mainSize = safeInventorySize(plugin.getConfigManager().getGui().getInt("main-size", 54), 54);
        Inventory gui = Bukkit.createInventory(new JobGuiHolder(GuiType.MAIN), mainSize, Lang.getNoPrefix("gui_main"));
        DataManager dm = plugin.getDataManager();
        DataManager.JobPlayer jp = dm.getJobPlayer(p.getUniqueId());

        // Fondo y filas de color del menú principal.
        applyModernMainLayout(gui);

        double bal     = plugin.getEcon().getBalance(p);
        // An empty company string means no company. A key that is missing from companies also
        // falls back to "-".
        DataManager.Company profileCompany = jp.company.isEmpty() ? null : dm.companies.get(jp.company);
        int openJobs = jp.jobs.size();
        int totalLevels = 0;
        // The total is the sum of the levels of each job, not the level of the summed XP; a null
        // XP counts as level 0.
        for (Integer xp : jp.jobs.values()) totalLevels += dm.getLevel(xp == null ? 0 : xp);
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
        ItemStack perfil = createGuiItem(Material.PLAYER_HEAD, Lang.getNoPrefix("profile_name").replace("%player%", p.getName()), profileLore);
        ItemMeta perfilMeta = perfil.getItemMeta();
        if (perfilMeta != null) {
            // The gui_action value identifies the head as the profile button independently of its
            // translated name.
            perfilMeta.getPersistentDataContainer().set(new NamespacedKey(plugin, "gui_action"), PersistentDataType.STRING, "open_profile");
            perfil.setItemMeta(perfilMeta);
        }
        gui.setItem(plugin.getConfigManager().getGui().getInt("personal.profile.slot", 4), perfil);

        List<JobDefinition> jobs = JobRegistry.jobs();
        List<Integer> jobSlots = configuredSlots(plugin, "main.top-job-slots", List.of(10, 11, 12, 13, 14, 15));
        int limit = Math.min(jobs.size(), jobSlots.size());
        // The cap of 6 must match the start index of 6 in openMoreJobsMenu. If the two differ,
        // jobs are either shown in both menus or left out of both. With fewer than six configured
        // slots, showCount drops below 6 while the other menu still starts at index 6.
        int showCount = Math.min(6, limit);

        for (int i = 0; i < showCount; i++) {
            JobDefinition j = jobs.get(i);
            int slot = jobSlots.get(i);
            // i still advances here, so a job whose configured slot lies outside the inventory is
            // left out rather than placed in a later slot.
            if (slot < 0 || slot >= gui.getSize()) continue; // Ignora slots fuera del GUI.
            gui.setItem(slot, createJobIcon(plugin, j, Lang.getNoPrefix(j.languageKey()),
                    getJobStatsInfo(p.getUniqueId(), jp, j.key(), plugin)));
        }

        if (jobs.size() > showCount) {
            int moreJobsSlot = plugin.getConfigManager().getGui().getInt("main.more-jobs-slot", 16);
            // The count is every job after the first showCount. For example, 10 jobs with 6 shown
            // gives 4, even if the more-jobs slots hold fewer than that.
            gui.setItem(moreJobsSlot, createMoreJobsItem(plugin, jobs.size() - showCount));
        }

        // Slots come from config and are not checked against each other. If two features share a
        // slot, the one placed later in this method wins.
        if (plugin.getConfigManager().getGui().getBoolean("features.market.enabled", true)) {
            gui.setItem(plugin.getConfigManager().getGui().getInt("features.market.slot", 37),
                    createGuiItem(Material.SUNFLOWER,
                            Lang.getNoPrefix("item_market"),
                            Arrays.asList(Lang.getNoPrefix("item_market_lore").split("\\n"))));
        }

        // The null check comes first so that enabled() is never called on a missing manager.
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


        if (plugin.getConfigManager().getGui().getBoolean("features.bank.enabled", true)) {
            gui.setItem(plugin.getConfigManager().getGui().getInt("features.bank.slot", 38),
                    createGuiItem(Material.ENDER_CHEST,
                            Lang.getNoPrefix("item_bank"),
                            Arrays.asList(Lang.getNoPrefix("item_bank_lore").split("\n"))));
        }

        if (plugin.isModuleEnabled("auction-house") && plugin.getConfigManager().getGui().getBoolean("features.auctionhouse.enabled", true)) {
            gui.setItem(plugin.getConfigManager().getGui().getInt("features.auctionhouse.slot", 39),
                    createGuiItem(Material.GOLDEN_HORSE_ARMOR,
                            Lang.getNoPrefix("item_ah_button"),
                            Arrays.asList(Lang.getNoPrefix("item_ah_lore").split("\\n"))));
        }

        if (plugin.isModuleEnabled("companies") && plugin.getConfigManager().getGui().getBoolean("features.companies.enabled", true)) {
            gui.setItem(plugin.getConfigManager().getGui().getInt("features.companies.slot", 40),
                    createGuiItem(Material.BEACON,
                            Lang.getNoPrefix("item_companies"),
                            Arrays.asList(Lang.getNoPrefix("item_companies_lore").split("\n"))));
        }

        if (plugin.isModuleEnabled("companies") && plugin.getConfigManager().getGui().getBoolean("features.stocks.enabled", true)) {
            gui.setItem(plugin.getConfigManager().getGui().getInt("features.stocks.slot", 41),
                    createGuiItem(Material.PAPER,
                            Lang.getNoPrefix("item_stocks"),
                            Arrays.asList(Lang.getNoPrefix("item_stocks_lore").split("\n"))));
        }

        if (plugin.getConfigManager().getGui().getBoolean("features.mayor.enabled", true)) {
            gui.setItem(plugin.getConfigManager().getGui().getInt("features.mayor.slot", 42),
                    createGuiItem(Material.GOLD_BLOCK,
                            Lang.getNoPrefix("item_mayor"),
                            Arrays.asList(Lang.getNoPrefix("item_mayor_lore").split("\n"))));
        }

        if (plugin.isModuleEnabled("black-market") && plugin.getConfigManager().getGui().getBoolean("features.blackmarket.enabled", true)) {
            gui.setItem(plugin.getConfigManager().getGui().getInt("features.blackmarket.slot", 43),
                    createGuiItem(Material.WITHER_SKELETON_SKULL,
                            Lang.getNoPrefix("item_blackmarket"),
                            Arrays.asList(Lang.getNoPrefix("item_blackmarket_lore").split("\n"))));
        }

        // Módulos personales.
        String today = LocalDate.now().toString();
        // LocalDate.now() uses the server's default time zone, and toString gives yyyy-MM-dd. The
        // claim becomes available again at the server's local midnight, and lastDailyClaim must be
        // stored in that same format.
        boolean canClaim = !jp.lastDailyClaim.equals(today);
        String status = canClaim ? Lang.getNoPrefix("item_daily_lore_avail") : Lang.getNoPrefix("item_daily_lore_unavail");

        if (plugin.isModuleEnabled("missions")) {
            gui.setItem(plugin.getConfigManager().getGui().getInt("personal.quests.slot", 46),
                    createGuiItem(Material.WRITABLE_BOOK,
                            Lang.getNoPrefix("item_quests_button"),
                            Arrays.asList(Lang.getNoPrefix("item_quests_lore").split("\n"))));
        }
        // Contracts need both the contracts config and the GUI toggle to be enabled.
        if (plugin.getConfigManager().getContracts().getBoolean("enabled", true) && plugin.getConfigManager().getGui().getBoolean("personal.contracts.enabled", true)) {
            gui.setItem(plugin.getConfigManager().getGui().getInt("personal.contracts.slot", 48),
                    createActionItem(plugin, Material.BOOK, Lang.getNoPrefix("contracts_button"), "open_contracts", Lang.getNoPrefix("contracts_button_lore")));
        }
        if (plugin.isModuleEnabled("achievements")) {
            gui.setItem(plugin.getConfigManager().getGui().getInt("personal.achievements.slot", 50),
                    createGuiItem(Material.NETHER_STAR,
                            Lang.getNoPrefix("item_achievements_button"),
                            Arrays.asList(Lang.getNoPrefix("item_achievements_lore").split("\n"))));
        }
        // The daily button has no module or feature check, so it is always placed.
        gui.setItem(plugin.getConfigManager().getGui().getInt("personal.daily.slot", 49), createGuiItem(Material.GOLD_INGOT,
                Lang.getNoPrefix("item_daily"),
                Arrays.asList(Lang.getNoPrefix("item_daily_lore1"),
                        Lang.getNoPrefix("item_daily_lore2"),
                        "",
                        status)));

        if (plugin.isModuleEnabled("statistics")) {
            gui.setItem(plugin.getConfigManager().getGui().getInt("personal.leaderboard.slot", 52),
                    createGuiItem(Material.GOLDEN_APPLE,
                            Lang.getNoPrefix("item_leaderboard"),
                            Arrays.asList(Lang.getNoPrefix("item_leaderboard_lore").split("\\n"))));
        }

        // The menu is opened only after every item is set, so the player never sees a half-filled
        // menu.
        GuiPlaceholderUtil.open(p, gui);
    }


    private static void applyModernMainLayout(Inventory gui) {
        ItemStack panel = createGuiItem(Material.BLACK_STAINED_GLASS_PANE, " ");
        ItemStack top = createGuiItem(Material.CYAN_STAINED_GLASS_PANE, " ");
        ItemStack jobs = createGuiItem(Material.BLUE_STAINED_GLASS_PANE, " ");
        ItemStack divider = createGuiItem(Material.GRAY_STAINED_GLASS_PANE, " ");
        ItemStack social = createGuiItem(Material.LIME_STAINED_GLASS_PANE, " ");
        ItemStack bottom = createGuiItem(Material.PURPLE_STAINED_GLASS_PANE, " ");

        // The whole inventory is painted first. Any slot that no row fill or item reaches then
        // still shows the dark panel.
        for (int i = 0; i < gui.getSize(); i++) gui.setItem(i, panel);
        fillRow(gui, 0, top);
        fillRow(gui, 1, jobs);
        fillRow(gui, 2, divider);
        fillRow(gui, 3, panel);
        fillRow(gui, 4, social);
        fillRow(gui, 5, bottom);

        // Bordes laterales oscuros en las filas 1 a 5.
        for (int row = 1; row < 6; row++) {
            int left = row * 9;
            int right = left + 8;
            if (left < gui.getSize()) gui.setItem(left, panel);
            if (right < gui.getSize()) gui.setItem(right, panel);
        }
    }

    /**
     * This assumes 9 columns per row. Rows past the inventory's size are silently skipped, so this
     * is safe for menus with fewer than six rows.
     */
    private static void fillRow(Inventory gui, int row, ItemStack item) {
        int start = row * 9;
        for (int i = 0; i < 9; i++) {
            int slot = start + i;
            if (slot >= 0 && slot < gui.getSize()) gui.setItem(slot, item);
        }
    }

    private static List<Integer> configuredSlots(JobSystem plugin, String path, List<Integer> fallback) {
        List<Integer> slots = plugin.getConfigManager().getGui().getIntegerList(path);
        // A missing path gives an empty list here, so both an absent key and an explicitly empty
        // list use the fallback slots.
        return slots.isEmpty() ? fallback : slots;
    }

    private static ItemStack createJobIcon(JobSystem plugin, JobDefinition job, String displayName, List<String> lore) {
        ItemStack item = null;
        YamlConfiguration jobCfg = plugin.getDataManager().jobConfigs.get(job.key());
        if (jobCfg != null && plugin.getNexoItemHook() != null && plugin.getNexoItemHook().isAvailable()) {
            String nexoId = jobCfg.getString("job.nexo-item", "");
            if (nexoId != null && !nexoId.isBlank()) {
                item = plugin.getNexoItemHook().createItem(nexoId);
            }
        }
        // This covers a missing job config, an unavailable hook, a blank id, and a null result
        // from createItem.
        if (item == null) item = new ItemStack(job.material());

        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(displayName);
            // When the lore is empty or null, the item keeps whatever lore it already had, for
            // example from a Nexo item.
            if (lore != null && !lore.isEmpty()) meta.setLore(lore);
            // The job_key tag is how the icon carries its job's key; the display name is
            // translated and cannot serve that purpose.
            meta.getPersistentDataContainer().set(new NamespacedKey(plugin, "job_key"), PersistentDataType.STRING, job.key());
            item.setItemMeta(meta);
        }
        return item;
    }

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
        int moreJobsSize = safeInventorySize(plugin.getConfigManager().getGui().getInt("more-jobs.size", 36), 36);
        Inventory gui = Bukkit.createInventory(new JobGuiHolder(GuiType.MORE_JOBS), moreJobsSize, Lang.getNoPrefix("gui_more_jobs"));
        DataManager.JobPlayer jp = plugin.getDataManager().getJobPlayer(p.getUniqueId());

        ItemStack bg     = createGuiItem(Material.BLACK_STAINED_GLASS_PANE, " ");
        ItemStack border = createGuiItem(Material.PURPLE_STAINED_GLASS_PANE, " ");

        for (int i = 0; i < gui.getSize(); i++) gui.setItem(i, bg);
        // These fixed slots are rows 0 and 3 of a 36-slot inventory. Entries past the size are
        // skipped, and the back button at 31 is placed over the border later.
        for (int slot : new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 27, 28, 29, 30, 31, 32, 33, 34, 35}) {
            if (slot < gui.getSize()) gui.setItem(slot, border);
        }

        List<JobDefinition> jobs = JobRegistry.jobs();
        List<Integer> slots = configuredSlots(plugin, "more-jobs.slots", List.of(10, 11, 12, 13, 14, 15, 16, 19, 20, 21, 22, 23, 24, 25));
        int slotIndex = 0;
        // Los seis primeros trabajos ya aparecen en el menú principal.
        for (int i = 6; i < jobs.size() && slotIndex < slots.size(); i++) {
            JobDefinition j = jobs.get(i);
            // slotIndex advances even when the slot is then skipped. An out-of-range configured
            // slot therefore uses up one job, and that job is not moved to the next slot.
            int slot = slots.get(slotIndex++);
            if (slot < 0 || slot >= gui.getSize()) continue;
            gui.setItem(slot, createJobIcon(plugin, j, Lang.getNoPrefix(j.languageKey()),
                    getJobStatsInfo(p.getUniqueId(), jp, j.key(), plugin)));
        }
        addBackButton(gui, plugin, plugin.getConfigManager().getGui().getInt("more-jobs.back-slot", 31));
        GuiPlaceholderUtil.open(p, gui);
    }

    // ────────────────────────────────────────────
    //  SHARED HELPERS
    // ────────────────────────────────────────────

    private static List<String> getJobStatsInfo(UUID playerId, DataManager.JobPlayer jp, String jobName, JobSystem plugin) {
        if (jp.jobs.containsKey(jobName)) {
            int rawXp = Math.max(0, jp.jobs.getOrDefault(jobName, 0));
            int lvl = plugin.getDataManager().getLevel(rawXp);
            int visibleXp = plugin.getDataManager().getXpProgress(rawXp);
            // At least 1, so the bar and the XP line never get a zero total.
            int needed = Math.max(1, plugin.getDataManager().getXpRequiredForNextLevel(rawXp));
            int prestige = Math.max(0, jp.prestige.getOrDefault(jobName, 0));
            double earned = plugin.getStatisticsManager().jobEarnings(playerId, jobName);
            long seconds = plugin.getStatisticsManager().playtimeSeconds(playerId, jobName);
            ReputationManager.Progress reputation = plugin.getReputationManager().progress(playerId, jobName);
            List<String> lore = new ArrayList<>();
            lore.add(Lang.getNoPrefix("job_card_level").replace("%level%", String.valueOf(lvl)).replace("%prestige%", String.valueOf(prestige)));
            lore.add("§a" + ProgressBarUtil.bar(visibleXp, needed));
            lore.add(Lang.getNoPrefix("job_card_xp").replace("%current%", String.valueOf(visibleXp)).replace("%required%", String.valueOf(needed)));
            lore.add(Lang.getNoPrefix("job_card_earnings").replace("%amount%", plugin.getEcon().format(earned)));
            lore.add(Lang.getNoPrefix("job_card_reputation").replace("%rank%", reputation.current().displayName()).replace("%points%", String.valueOf(reputation.points())));
            lore.add(Lang.getNoPrefix("job_card_playtime").replace("%time%", formatPlaytime(seconds)));
            lore.add("");
            lore.add(Lang.getNoPrefix("job_card_click_manage"));
            return lore;
        }
        // Players who have not joined the job get a short three-line card with a join hint instead
        // of the stats.
        return List.of(Lang.getNoPrefix("job_card_inactive"), "", Lang.getNoPrefix("job_card_click_join"));
    }

}
