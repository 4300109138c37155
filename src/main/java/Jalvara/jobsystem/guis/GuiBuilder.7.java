package Jalvara.jobsystem.guis;

import Jalvara.jobsystem.JobSystem;
import Jalvara.jobsystem.managers.AchievementManager;
import Jalvara.jobsystem.managers.DataManager;
import Jalvara.jobsystem.managers.LeaderboardManager;
import Jalvara.jobsystem.managers.QuestManager;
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
import org.bukkit.inventory.meta.ItemMeta;

public class GuiBuilder {
    public static void openRewardsMenu(Player p, String job, JobSystem plugin) {
        DataManager.JobPlayer jp = plugin.getDataManager().getJobPlayer(p.getUniqueId());
        // Players without this job get no menu at all and no message.
        if (!jp.jobs.containsKey(job)) {
            return;
        }
        Inventory gui = Bukkit.createInventory(new JobGuiHolder(GuiType.BATTLE_PASS, Map.of("job", job)), 27, Lang.getNoPrefix("gui_bp"));
        int pLvl = plugin.getDataManager().getLevel(jp.jobs.get(job));
        List<String> claimed = jp.claimedBattlePass;
        // Tier i goes in slot 11 + i, so the five tiers fill slots 11-15.
        int[] tiers = { 10, 20, 30, 40, 50 };
        for (int i = 0; i < tiers.length; ++i) {
            // Claim ids take the form "<job>_<tier>", e.g. "<job>_20". They must match the entries
            // stored in claimedBattlePass.
            String claimId = job + "_" + tiers[i];
            // The claimed check runs before the level check, so a claimed tier shows as claimed
            // whatever the current level is.
            if (claimed.contains(claimId)) {
                gui.setItem(11 + i, GuiBuilder.createGuiItem(Material.MINECART, Lang.getNoPrefix("bp_locked").replace("%lvl%", String.valueOf(tiers[i])), Arrays.asList(Lang.getNoPrefix("bp_claimed"))));
                continue;
            }
            if (pLvl >= tiers[i]) {
                gui.setItem(11 + i, GuiBuilder.createGuiItem(Material.CHEST_MINECART,
                        Lang.getNoPrefix("bp_reward").replace("%lvl%", String.valueOf(tiers[i])),
                        Arrays.asList(Lang.getNoPrefix("bp_job").replace("%job%", job),
                                Lang.getNoPrefix("bp_cost").replace("%cost%", String.valueOf(tiers[i] * 1000)))));
                continue;
            }
            gui.setItem(11 + i, GuiBuilder.createGuiItem(Material.FURNACE_MINECART,
                    Lang.getNoPrefix("bp_locked").replace("%lvl%", String.valueOf(tiers[i])),
                    Arrays.asList(Lang.getNoPrefix("bp_req").replace("%lvl%", String.valueOf(pLvl)))));
        }
        GuiBuilder.addBackButton(gui, plugin, 26);
        GuiPlaceholderUtil.open(p, gui);
    }

    public static void openQuestMenu(Player p, JobSystem plugin) {
        Inventory gui = Bukkit.createInventory(new JobGuiHolder(GuiType.QUESTS), 54, Lang.getNoPrefix("gui_quests"));
        // Every slot is filled with the background first, and the real items overwrite it
        // afterwards. Slots with no item therefore show the pane.
        ItemStack bg = GuiBuilder.createGuiItem(Material.BLACK_STAINED_GLASS_PANE, " ", new String[0]);
        for (int i = 0; i < gui.getSize(); ++i) {
            gui.setItem(i, bg);
        }
        QuestManager qm = plugin.getQuestManager();
        UUID uuid = p.getUniqueId();
        QuestManager.MissionProfile profile = qm.getProfile(uuid);
        gui.setItem(4, GuiBuilder.createGuiItem(Material.NETHER_STAR,
                Lang.getNoPrefix("mission_streak_title").replace("%streak%", String.valueOf(profile.streak())),
                Arrays.asList(Lang.getNoPrefix("mission_streak_lore").split("\n"))));
        gui.setItem(9, GuiBuilder.createGuiItem(Material.CLOCK,
                Lang.getNoPrefix("mission_daily_title"),
                List.of(Lang.getNoPrefix("mission_rerolls_left")
                        .replace("%amount%", String.valueOf(qm.getRerollsRemaining(uuid, QuestManager.Period.DAILY))))));
        gui.setItem(27, GuiBuilder.createGuiItem(Material.RECOVERY_COMPASS,
                Lang.getNoPrefix("mission_weekly_title"),
                List.of(Lang.getNoPrefix("mission_rerolls_left")
                        .replace("%amount%", String.valueOf(qm.getRerollsRemaining(uuid, QuestManager.Period.WEEKLY))))));
        int[] dailySlots = { 10, 11, 12, 13, 14, 15, 16 };
        List<QuestManager.ActiveMission> daily = qm.getMissions(uuid, QuestManager.Period.DAILY);
        // Only the first seven missions of each period are shown. Any further missions are not
        // displayed.
        for (int i = 0; i < daily.size() && i < dailySlots.length; ++i) {
            gui.setItem(dailySlots[i], createMissionDisplay(plugin, qm, daily.get(i)));
        }
        int[] weeklySlots = { 28, 29, 30, 31, 32, 33, 34 };
        List<QuestManager.ActiveMission> weekly = qm.getMissions(uuid, QuestManager.Period.WEEKLY);
        for (int i = 0; i < weekly.size() && i < weeklySlots.length; ++i) {
            gui.setItem(weeklySlots[i], createMissionDisplay(plugin, qm, weekly.get(i)));
        }
        gui.setItem(49, GuiBuilder.createGuiItem(Material.WRITTEN_BOOK,
                Lang.getNoPrefix("quest_story_button"), Arrays.asList(Lang.getNoPrefix("quest_story_lore").split("\n"))));
        GuiBuilder.addBackButton(gui, plugin, 53);
        GuiPlaceholderUtil.open(p, gui);
    }

    /**
     * Builds the icon for one mission. Missions whose template cannot be found show a barrier
     * instead of failing.
     */
    private static ItemStack createMissionDisplay(JobSystem plugin, QuestManager manager, QuestManager.ActiveMission active) {
        QuestManager.MissionTemplate mission = manager.getTemplate(active);
        if (mission == null) {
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
        if (reward.money() > 0.0) {
            lore.add(Lang.getNoPrefix("mission_reward_money").replace("%amount%", plugin.getEcon().format(reward.money())));
        }
        if (reward.xp() > 0) {
            lore.add(Lang.getNoPrefix("mission_reward_xp").replace("%amount%", String.valueOf(reward.xp())));
        }
        // A custom item reward takes precedence. The vanilla item is listed only when there is no
        // custom item, and only if it is not AIR and its amount is positive.
        if (reward.nexoItem() != null && !reward.nexoItem().isBlank()) {
            lore.add(Lang.getNoPrefix("mission_reward_item").replace("%item%", reward.nexoItem()).replace("%amount%", String.valueOf(reward.nexoAmount())));
        } else if (reward.item() != null && reward.item() != Material.AIR && reward.itemAmount() > 0) {
            lore.add(Lang.getNoPrefix("mission_reward_item").replace("%item%", reward.item().name()).replace("%amount%", String.valueOf(reward.itemAmount())));
        }
        if (reward.booster() != null) {
            lore.add(Lang.getNoPrefix("mission_reward_booster")
                    .replace("%multiplier%", String.valueOf(reward.booster().multiplier()))
                    .replace("%minutes%", String.valueOf(reward.booster().durationMillis() / 60_000L)));
        }
        lore.add("");
        // Claimed and completed missions always use a fixed material, whatever icon the template
        // sets.
        Material fallback = active.claimed() ? Material.MINECART : (active.progress() >= mission.required() ? Material.CHEST_MINECART : mission.icon());
        if (active.claimed()) {
            lore.add(Lang.getNoPrefix("mission_status_claimed"));
        } else if (active.progress() >= mission.required()) {
            lore.add(Lang.getNoPrefix("mission_click_claim"));
        } else {
            lore.add(Lang.getNoPrefix("mission_right_click_reroll"));
        }
        ItemStack display = null;
        // The custom icon is used only for missions that are still in progress. If the hook is
        // missing or returns null, the fallback material is used.
        if (!active.claimed() && active.progress() < mission.required()
                && mission.nexoIcon() != null && !mission.nexoIcon().isBlank()
                && plugin.getNexoItemHook() != null) {
            display = plugin.getNexoItemHook().createItem(mission.nexoIcon());
        }
        if (display == null) {
            return GuiBuilder.createGuiItem(fallback, mission.description(), lore);
        }
        ItemMeta meta = display.getItemMeta();
        // If the item has no meta, it is returned without the mission name or lore.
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
        List<AchievementManager.AchievementTemplate> achievements = new ArrayList<AchievementManager.AchievementTemplate>(manager.getTemplates());
        // Seven slots per row on rows 1-4 leave the border columns empty. This gives at most 28
        // achievements, shown in the order getTemplates returns, and any beyond that are not
        // displayed.
        int[] slots = { 10, 11, 12, 13, 14, 15, 16, 19, 20, 21, 22, 23, 24, 25, 28, 29, 30, 31, 32, 33, 34,
                37, 38, 39, 40, 41, 42, 43 };
        for (int i = 0; i < achievements.size() && i < slots.length; ++i) {
            AchievementManager.AchievementTemplate achievement = achievements.get(i);
            // Progress is capped at the required amount, so the display never shows more than
            // required, e.g. 150 of 100 shows as 100/100.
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
            ItemStack display = null;
            // Unlike missions, a completed but unclaimed achievement still uses its custom icon.
            // Only claimed achievements switch to the fixed material.
            if (!claimed && achievement.nexoIcon() != null && !achievement.nexoIcon().isBlank()
                    && plugin.getNexoItemHook() != null) {
                display = plugin.getNexoItemHook().createItem(achievement.nexoIcon());
            }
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
        // Pages hold 45 entries each and there is always at least one page: 0 or 45 entries give 1
        // page, 46 give 2.
        int totalPages = Math.max(1, (board.entries().size() + 44) / 45);
        // Clamps the requested page into 0..totalPages-1, so a negative or too large page shows
        // the nearest valid one.
        int safePage = Math.max(0, Math.min(page, totalPages - 1));
        String title = Lang.getNoPrefix("gui_leaderboard")
                .replace("%type%", GuiBuilder.leaderboardTitle(board, plugin))
                .replace("%page%", String.valueOf(safePage + 1))
                .replace("%pages%", String.valueOf(totalPages));
        // The holder stores the clamped page, not the requested one, so page navigation starts
        // from the page actually shown.
        Inventory gui = Bukkit.createInventory(new JobGuiHolder(GuiType.LEADERBOARD, Map.of(
                "key", board.key(),
                "page", String.valueOf(safePage)
        )), 54, title);
        int start = safePage * 45;
        int end = Math.min(board.entries().size(), start + 45);
        // Entries fill slots 0-44 only; the bottom row (45-53) is kept for the previous, back and
        // next buttons.
        for (int i = start; i < end; ++i) {
            LeaderboardManager.Entry entry = board.entries().get(i);
            // Rank counts across all pages, so the first entry on the second page is rank 46.
            int rank = i + 1;
            Material material = rank == 1 ? Material.GOLD_BLOCK
                    : rank == 2 ? Material.IRON_BLOCK
                    : rank == 3 ? Material.COPPER_BLOCK
                    : Material.PLAYER_HEAD;
            ArrayList<String> lore = new ArrayList<String>();
            switch (board.type()) {
                case JOB -> {
                    lore.add(Lang.getNoPrefix("leaderboard_job_level").replace("%level%", String.valueOf(entry.level())));
                    // The score is truncated to a whole number for display, e.g. 1234.9 shows as
                    // 1234.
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
        // The previous and next arrows appear only when such a page exists, so their slots stay
        // empty on the first and last page.
        if (safePage > 0) {
            gui.setItem(45, GuiBuilder.createGuiItem(Material.ARROW, Lang.getNoPrefix("leaderboard_previous"), Collections.emptyList()));
        }
        gui.setItem(49, GuiBuilder.createGuiItem(Material.BARRIER, Lang.getNoPrefix("item_back"), Collections.emptyList()));
        if (safePage + 1 < totalPages) {
            gui.setItem(53, GuiBuilder.createGuiItem(Material.ARROW, Lang.getNoPrefix("leaderboard_next"), Collections.emptyList()));
        }
        GuiPlaceholderUtil.open(p, gui);
    }

}
