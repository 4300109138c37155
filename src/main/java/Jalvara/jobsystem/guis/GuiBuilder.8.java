package Jalvara.jobsystem.guis;

import Jalvara.jobsystem.JobSystem;
import Jalvara.jobsystem.managers.BoosterManager;
import Jalvara.jobsystem.managers.DataManager;
import Jalvara.jobsystem.managers.LeaderboardManager;
import Jalvara.jobsystem.managers.RewardCalendarManager;
import Jalvara.jobsystem.managers.StatisticsManager;
import Jalvara.jobsystem.model.JobDefinition;
import Jalvara.jobsystem.model.JobRegistry;
import Jalvara.jobsystem.utils.GuiPlaceholderUtil;
import Jalvara.jobsystem.utils.Lang;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class GuiBuilder {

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
        String companyKey = plugin.getDataManager().getJobPlayer(p.getUniqueId()).company;
        for (BoosterManager.Booster booster : plugin.getBoosterManager().getActiveBoosters()) {
            switch (booster.scope()) {
                case GLOBAL, JOB -> globals.add(booster);
                // Player-scoped boosters appear only to their owner. Global and job boosters
                // appear to everyone.
                case PLAYER, PLAYER_JOB -> { if (p.getUniqueId().equals(booster.owner())) personal.add(booster); }
                // A blank company key means the viewer has no company. Company boosters match
                // their key case-insensitively.
                case COMPANY -> { if (!companyKey.isBlank() && companyKey.equalsIgnoreCase(booster.key())) company.add(booster); }
            }
        }
        int[] globalSlots = {10, 11, 12, 13, 14, 15, 16};
        int[] personalSlots = {19, 20, 21, 22, 23, 24, 25};
        int[] companySlots = {37, 38, 39, 40, 41, 42, 43};
        fillBoosterSection(gui, globals, globalSlots);
        fillBoosterSection(gui, personal, personalSlots);
        fillBoosterSection(gui, company, companySlots);
        long now = System.currentTimeMillis();
        // The legacy server booster takes the first global slot after the listed boosters, and
        // only if one is still free. It shows 2x money and 2x XP.
        if (plugin.boosterEndTime > now && globals.size() < globalSlots.length) {
            gui.setItem(globalSlots[globals.size()], createLegacyBoosterItem(Lang.getNoPrefix("boosters_legacy_global"), 2.0, 2.0, plugin.boosterEndTime - now, Lang.getNoPrefix("boosters_activated_server")));
        }
        if (!companyKey.isBlank()) {
            DataManager.Company c = plugin.getDataManager().companies.get(companyKey);
            // The legacy company booster follows the same slot rule and shows 2x money with XP
            // unchanged.
            if (c != null && c.boosterEndTime > now && company.size() < companySlots.length) {
                gui.setItem(companySlots[company.size()], createLegacyBoosterItem(Lang.getNoPrefix("boosters_legacy_company").replace("%company%", c.name), 2.0, 1.0, c.boosterEndTime - now, Lang.getNoPrefix("boosters_activated_company")));
            }
        }
        DataManager.Company viewerCompany = companyKey.isBlank() ? null : plugin.getDataManager().companies.get(companyKey);
        // Each active legacy booster adds one to the count, even when its section had no free slot
        // to draw it.
        int visibleActive = globals.size() + personal.size() + company.size();
        if (plugin.boosterEndTime > now) visibleActive++;
        if (viewerCompany != null && viewerCompany.boosterEndTime > now) visibleActive++;
        gui.setItem(4, createGuiItem(Material.NETHER_STAR, Lang.getNoPrefix("boosters_overview_title"), List.of(Lang.getNoPrefix("boosters_overview_active").replace("%amount%", String.valueOf(visibleActive)), Lang.getNoPrefix("boosters_overview_hint"))));
        // The "none" markers go in the middle slot of each section row. The global and company
        // markers are skipped while a legacy booster of that kind is active.
        if (globals.isEmpty() && plugin.boosterEndTime <= now) gui.setItem(13, createGuiItem(Material.GRAY_DYE, Lang.getNoPrefix("boosters_none"), Collections.emptyList()));
        if (personal.isEmpty()) gui.setItem(22, createGuiItem(Material.GRAY_DYE, Lang.getNoPrefix("boosters_none"), Collections.emptyList()));
        if (company.isEmpty() && (viewerCompany == null || viewerCompany.boosterEndTime <= now)) gui.setItem(40, createGuiItem(Material.GRAY_DYE, Lang.getNoPrefix("boosters_none"), Collections.emptyList()));
        gui.setItem(48, createGuiItem(Material.CLOCK, Lang.getNoPrefix("boosters_refresh"), List.of(Lang.getNoPrefix("boosters_refresh_lore"))));
        addBackButton(gui, plugin, 49);
        GuiPlaceholderUtil.open(p, gui);
    }

    private static void fillBoosterSection(Inventory gui, List<BoosterManager.Booster> boosters, int[] slots) {
        long now = System.currentTimeMillis();
        // Boosters beyond the seven slots of a section are not shown.
        for (int i = 0; i < boosters.size() && i < slots.length; i++) {
            BoosterManager.Booster booster = boosters.get(i);
            // A booster that targets only XP shows money at 1x, and one that targets only money
            // shows XP at 1x. BOTH applies its multiplier to each.
            double money = booster.target() == BoosterManager.Target.XP ? 1.0 : booster.multiplier();
            double xp = booster.target() == BoosterManager.Target.MONEY ? 1.0 : booster.multiplier();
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

    private static ItemStack createLegacyBoosterItem(String title, double money, double xp, long remaining, String actor) {
        return createGuiItem(Material.BLAZE_POWDER, title, List.of(
                Lang.getNoPrefix("boosters_money_multiplier").replace("%multiplier%", formatMultiplier(money)),
                Lang.getNoPrefix("boosters_xp_multiplier").replace("%multiplier%", formatMultiplier(xp)),
                Lang.getNoPrefix("boosters_remaining").replace("%time%", formatDuration(remaining)),
                Lang.getNoPrefix("boosters_activated_by").replace("%player%", actor)));
    }

    private static String formatMultiplier(double multiplier) {
        // Locale.US keeps the dot, so the suffix replacements match. For example, 2.0 gives "2x",
        // 1.5 gives "1.5x" and 1.25 stays "1.25x".
        return String.format(Locale.US, "%.2fx", multiplier).replace(".00x", "x").replace(".50x", ".5x");
    }

    private static String formatDuration(long millis) {
        // Negative remaining time is clamped to zero. For example, 3725000 ms gives "1h 02m 05s"
        // and 65000 ms gives "1m 05s".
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
        int currentDay = manager.currentDay(p);
        boolean claimedToday = manager.hasClaimedToday(p);
        boolean activeToday = manager.isActiveToday(p);
        int cycleLength = manager.cycleLength();
        int size = cycleLength <= 7 ? 27 : 54;
        // The holder records the current day as a string alongside the inventory.
        Inventory gui = Bukkit.createInventory(new JobGuiHolder(GuiType.REWARD_CALENDAR, Map.of("currentDay", String.valueOf(currentDay))), size, Lang.getNoPrefix("gui_reward_calendar"));

        ItemStack bg = createGuiItem(Material.BLACK_STAINED_GLASS_PANE, " ");
        for (int i = 0; i < size; i++) gui.setItem(i, bg);

        // 7-day layout, centered in the second row.
        int[] sevenDaySlots = {10, 11, 12, 13, 14, 15, 16};

        for (int day = 1; day <= cycleLength; day++) {
            // Cycles of up to 7 days sit centered in the second row of a 27-slot inventory. Longer
            // cycles map day N straight to slot N-1 of a 54-slot inventory.
            int slot = cycleLength <= 7 ? sevenDaySlots[day - 1] : day - 1;
            RewardCalendarManager.RewardDay reward = manager.getDay(day);
            ItemStack display = null;
            // A Nexo icon is used only when one is set and the hook is present. It falls back to
            // the Material icon when the hook returns null.
            if (!reward.nexoIcon().isBlank() && plugin.getNexoItemHook() != null) {
                display = plugin.getNexoItemHook().createItem(reward.nexoIcon());
            }
            if (display == null) display = new ItemStack(reward.icon());

            List<String> lore = new ArrayList<>();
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

            // After today's claim the current day points past the day just claimed, so that day is
            // the one before it, wrapping from day 1 back to the last day. For example, with a
            // 7-day cycle and currentDay 1, day 7 is marked claimed. The value -1 matches no day
            // when nothing was claimed today.
            int claimedDay = claimedToday ? (currentDay == 1 ? cycleLength : currentDay - 1) : -1;
            if (day == claimedDay) lore.add(Lang.getNoPrefix("calendar_status_claimed"));
            else if (day == currentDay) {
                if (claimedToday) lore.add(Lang.getNoPrefix("calendar_status_tomorrow"));
                else if (!activeToday) lore.add(Lang.getNoPrefix("calendar_status_activity"));
                else lore.add(Lang.getNoPrefix("calendar_click_claim"));
            } else lore.add(day < currentDay && !claimedToday ? Lang.getNoPrefix("calendar_status_previous") : Lang.getNoPrefix("calendar_status_locked"));

            ItemMeta meta = display.getItemMeta();
            // Without item meta, the item is shown without a day title or lore.
            if (meta != null) {
                meta.setDisplayName(Lang.parseToLegacy(Lang.getNoPrefix("calendar_day_title").replace("%day%", String.valueOf(day))));
                meta.setLore(lore);
                display.setItemMeta(meta);
            }
            gui.setItem(slot, display);
        }

        // The info item sits in the top row of the small layout and the bottom row of the large
        // one. The back button always takes the last slot, 26 or 53.
        int infoSlot = size == 27 ? 4 : 49;
        gui.setItem(infoSlot, createGuiItem(Material.CLOCK, Lang.getNoPrefix("calendar_info_title"), List.of(
                Lang.getNoPrefix("calendar_info_day").replace("%day%", String.valueOf(currentDay)),
                activeToday ? Lang.getNoPrefix("calendar_info_active") : Lang.getNoPrefix("calendar_info_inactive"))));
        addBackButton(gui, plugin, size - 1);
        GuiPlaceholderUtil.open(p, gui);
    }

    private static String formatCalendarMoney(double amount) {
        // Example outputs: 1234.5 gives "$1,234.5" and 1000 gives "$1,000".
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
        // The TreeSet sorts job keys so the order is stable. Only the first 20 jobs get a slot.
        for (String job : new TreeSet<>(jp.jobs.keySet())) {
            if (index >= slots.length) break;
            int prestige = jp.prestige.getOrDefault(job, 0);
            // The trailing colon keeps a job whose key is a prefix of another's from counting that
            // other job's talents.
            long unlocked = jp.prestigeTalents.stream().filter(t -> t.startsWith(job + ":")).count();
            List<String> lore = new ArrayList<>();
            lore.add(Lang.getNoPrefix("talent_selector_prestige").replace("%prestige%", String.valueOf(prestige)));
            lore.add(Lang.getNoPrefix("talent_selector_unlocked").replace("%count%", String.valueOf(unlocked)));
            lore.add("");
            lore.add(Lang.getNoPrefix("talent_selector_click"));
            // The job key travels in the item lore as "TALENT_JOB:<key>" in black text, so
            // anything reading it relies on this exact prefix.
            lore.add("§0TALENT_JOB:" + job);
            gui.setItem(slots[index++], createGuiItem(Material.NETHER_STAR, Lang.getNoPrefix("talent_selector_job").replace("%job%", job), lore));
        }
        addBackButton(gui, plugin, 49);
        GuiPlaceholderUtil.open(p, gui);
    }

    private static String leaderboardTitle(LeaderboardManager.Board board, JobSystem plugin) {
        return switch (board.type()) {
            // Job board keys are upper-cased with Locale.ROOT so the result does not depend on the
            // server locale.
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
        // The holder records the target's UUID as a string, since the viewer may be looking at
        // another player.
        Inventory gui = Bukkit.createInventory(new JobGuiHolder(GuiType.STATISTICS, Map.of("target", targetUuid.toString())), 54, Lang.getNoPrefix("gui_statistics").replace("%player%", targetName));
        ItemStack bg = createGuiItem(Material.BLACK_STAINED_GLASS_PANE, " ");
        for (int i = 0; i < gui.getSize(); i++) gui.setItem(i, bg);
        DataManager.JobPlayer target = plugin.getDataManager().getJobPlayer(targetUuid);
        // Prestige here is the sum across all of the target's jobs.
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
        gui.setItem(22, createGuiItem(Material.BLAZE_POWDER, Lang.getNoPrefix("stats_streak_title"), List.of(
                Lang.getNoPrefix("stats_streak_days").replace("%days%", String.valueOf(streak.days())),
                Lang.getNoPrefix("stats_streak_money").replace("%percent%", String.format(Locale.US, "%.1f", (streak.moneyMultiplier() - 1.0) * 100.0)),
                Lang.getNoPrefix("stats_streak_xp").replace("%percent%", String.format(Locale.US, "%.1f", (streak.xpMultiplier() - 1.0) * 100.0)))));
        int[] jobSlots = {28, 29, 30, 31, 32, 33, 34, 37, 38, 39, 40, 41, 42, 43};
        List<JobDefinition> jobs = JobRegistry.jobs();
        // Only the first 14 registered jobs fit the job slots.
        for (int i = 0; i < jobs.size() && i < jobSlots.length; i++) {
            JobDefinition job = jobs.get(i);
            // Jobs the target has no entry for read as 0 before level conversion.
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
}
