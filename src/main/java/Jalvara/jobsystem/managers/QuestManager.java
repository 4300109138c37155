/*
 * Keeps each player's daily and weekly missions, and loads per-job story quests from the quests
 * configuration. reload builds a template map keyed "PERIOD:id" from the config pools. getProfile
 * decodes a player's profile from the JobPlayer missionState string on first use, caches it, and
 * runs ensureCurrent on every access so lists are regenerated when the day or ISO week changes or
 * the stored list no longer fits the pool. updateQuest, claim and reroll change the cached profile
 * and then call persist, which re-encodes it onto the JobPlayer. Only claim and reroll also call
 * savePlayerData.
 */
package Jalvara.jobsystem.managers;

import Jalvara.jobsystem.JobSystem;
import Jalvara.jobsystem.utils.EconomyTransactions;
import Jalvara.jobsystem.utils.Lang;

import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.temporal.WeekFields;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public final class QuestManager {

    /**
     * Chooses both the config subtree (missions.daily or missions.weekly) and which list of a
     * profile a call reads or changes.
     */
    public enum Period { DAILY, WEEKLY }

    /**
     * Read case-insensitively from each pool entry's difficulty; parseDifficulty turns any unknown
     * value into EASY.
     */
    public enum Difficulty { EASY, MEDIUM, HARD }

    /**
     * Built only by parseBooster, so multiplier is at least 1.0 and durationMillis is at least one
     * minute in milliseconds; giveReward applies it only when multiplier is above 1.0.
     */
    public record BoosterReward(BoosterManager.Target target, double multiplier, long durationMillis) {}

    /**
     * Values are clamped at load: money is finite and non-negative, xp and itemAmount are at least
     * 0, and nexoAmount is at least 1. An item of AIR or a blank nexoItem means that item part
     * gives nothing.
     */
    public record MissionReward(
            double money,
            int xp,
            Material item,
            int itemAmount,
            String nexoItem,
            int nexoAmount,
            BoosterReward booster
    ) {}

    /**
     * The id is the period name, a colon and the config key, so the same key in both pools yields
     * two distinct templates. job is lower-cased and action upper-cased at load, and "ANY" in
     * either acts as a wildcard; required is at least 1.
     */
    public record MissionTemplate(
            String id,
            Period period,
            Difficulty difficulty,
            String job,
            String action,
            String descriptionKey,
            String description,
            int required,
            Material icon,
            String nexoIcon,
            MissionReward reward
    ) {}

    /**
     * One slot in a player's list, holding only a template id, so a reload that drops the template
     * makes getTemplate return null and isValid regenerate the list. Progress is clamped to zero
     * in both the constructor and setProgress, and the private setters are reachable only from
     * within QuestManager.
     */
    public static final class ActiveMission {
        private String templateId;
        private int progress;
        private boolean claimed;

        public ActiveMission(String templateId, int progress, boolean claimed) {
            this.templateId = templateId;
            this.progress = Math.max(0, progress);
            this.claimed = claimed;
        }

        public String templateId() {
            return templateId;
        }

        public int progress() {
            return progress;
        }

        public boolean claimed() {
            return claimed;
        }

        private void setProgress(int value) {
            this.progress = Math.max(0, value);
        }

        private void setClaimed(boolean value) {
            this.claimed = value;
        }

        private void setTemplateId(String value) {
            this.templateId = value;
        }
    }

    /**
     * dailyKey and weeklyKey record the date and week key the lists were generated for; the empty
     * defaults never match, so the first ensureCurrent always generates both lists. The getters
     * return read-only views, while QuestManager edits the fields directly. lastStreakDate is the
     * date of the last claim that counted toward the streak.
     */
    public static final class MissionProfile {
        private String dailyKey = "";
        private String weeklyKey = "";
        private final List<ActiveMission> daily = new ArrayList<>();
        private final List<ActiveMission> weekly = new ArrayList<>();
        private int dailyRerolls = 0;
        private int weeklyRerolls = 0;
        private int streak = 0;
        private String lastStreakDate = "";

        public List<ActiveMission> daily() {
            return Collections.unmodifiableList(daily);
        }

        public List<ActiveMission> weekly() {
            return Collections.unmodifiableList(weekly);
        }

        public int dailyRerolls() {
            return dailyRerolls;
        }

        public int weeklyRerolls() {
            return weeklyRerolls;
        }

        public int streak() {
            return streak;
        }
    }

    /**
     * One configured story stage: job is lower-cased, required is at least 1, rewardMoney is
     * finite and non-negative, and rewardItem is null when no usable item is configured.
     */
    public static class StoryQuest {
        public final String job;
        public final int stage;
        public final String desc;
        public final int required;
        public final double rewardMoney;
        public final Material rewardItem;

        public StoryQuest(String job, int stage, String desc, int required, double rewardMoney, Material rewardItem) {
            this.job = job;
            this.stage = stage;
            this.desc = desc;
            this.required = required;
            this.rewardMoney = rewardMoney;
            this.rewardItem = rewardItem;
        }
    }

    private final JobSystem plugin;
    /**
     * Keyed by template id. Insertion order follows the config, so candidate lists in pickRandom
     * keep that order and only the random index varies.
     */
    private final Map<String, MissionTemplate> templates = new LinkedHashMap<>();
    /**
     * Decoded profiles by player. While cached, this copy is the one that gets changed, and
     * persist writes its encoded form back to the JobPlayer.
     */
    private final Map<UUID, MissionProfile> profiles = new HashMap<>();
    public final List<StoryQuest> storyQuests = new ArrayList<>();

    /**
     * Calls reload at once, so the config manager must already be available. The profile cache is
     * still empty here, so the revalidation loop in reload does nothing.
     */
    public QuestManager(JobSystem plugin) {
        this.plugin = plugin;
        reload();
    }

    /**
     * Templates are rebuilt before profiles are revalidated, so ensureCurrent judges each cached
     * list against the new pool. Lists that reference removed templates, or whose length no longer
     * fits, are regenerated.
     */
    public void reload() {
        templates.clear();
        loadMissionPool(Period.DAILY);
        loadMissionPool(Period.WEEKLY);
        loadStoryQuests();
        // Iterates over a copy of the keys, so any change ensureCurrent makes to the map cannot
        // disturb the loop.
        for (UUID uuid : new ArrayList<>(profiles.keySet())) {
            ensureCurrent(uuid);
        }
    }

    /**
     * The first call decodes the stored state; if it is missing or cannot be read, an empty
     * profile results, which ensureCurrent then fills. Every call runs ensureCurrent, so a day or
     * week rollover takes effect at the next read rather than on a timer.
     */
    public MissionProfile getProfile(UUID uuid) {
        MissionProfile existing = profiles.get(uuid);
        if (existing != null) {
            ensureCurrent(uuid);
            return existing;
        }
        DataManager.JobPlayer jp = plugin.getDataManager().getJobPlayer(uuid);
        MissionProfile loaded = deserialize(jp.missionState);
        profiles.put(uuid, loaded);
        ensureCurrent(uuid);
        return loaded;
    }

    /**
     * Returns null for a null mission, or when its template id is no longer in the pool after a
     * reload.
     */
    public MissionTemplate getTemplate(ActiveMission mission) {
        return mission == null ? null : templates.get(mission.templateId());
    }

    /**
     * The returned view is read-only; changes go through updateQuest, claim and reroll.
     */
    public List<ActiveMission> getMissions(UUID uuid, Period period) {
        MissionProfile profile = getProfile(uuid);
        return period == Period.DAILY ? profile.daily() : profile.weekly();
    }

    public int getStreak(UUID uuid) {
        return getProfile(uuid).streak();
    }

    /**
     * The used count can exceed a limit lowered by reload, so the result is clamped. For example,
     * max 1 and used 2 gives 0, not -1.
     */
    public int getRerollsRemaining(UUID uuid, Period period) {
        MissionProfile profile = getProfile(uuid);
        int max = rerollsPerPeriod(period);
        int used = period == Period.DAILY ? profile.dailyRerolls : profile.weeklyRerolls;
        return Math.max(0, max - used);
    }

    /**
     * Loads the profile and applies any pending day or week rollover through getProfile.
     */
    public void checkAndResetQuests(UUID uuid) {
        getProfile(uuid);
    }

    /**
     * One gameplay event is offered to both lists, and persist runs once if either changed. Zero
     * or negative amounts are ignored. This only sets missionState; savePlayerData is not called
     * here.
     */
    public void updateQuest(Player player, String job, String action, int amount) {
        if (!this.plugin.isModuleEnabled("missions")) return;
        if (player == null || job == null || action == null || amount <= 0) return;
        MissionProfile profile = getProfile(player.getUniqueId());
        boolean changed = updateList(player, profile.daily, job, action, amount);
        changed |= updateList(player, profile.weekly, job, action, amount);
        if (changed) persist(player.getUniqueId(), profile);
    }

    /**
     * Skips missions that are claimed, have an unknown template, do not match, or are already
     * complete, and skips job-specific templates when the player's jobs map has no entry for that
     * lower-cased job name.
     */
    private boolean updateList(Player player, List<ActiveMission> active, String job, String action, int amount) {
        boolean changed = false;
        for (ActiveMission mission : active) {
            if (mission.claimed()) continue;
            MissionTemplate template = getTemplate(mission);
            if (template == null || !matches(template, job, action)) continue;
            if (mission.progress() >= template.required()) continue;
            if (!template.job().equalsIgnoreCase("ANY")
                    && !this.plugin.getDataManager().getJobPlayer(player.getUniqueId()).jobs.containsKey(template.job())) {
                continue;
            }
            int before = mission.progress();
            // Adds as long so a huge amount cannot wrap around, then clamps to required. For
            // example, progress 8, amount 5 and required 10 gives 13, stored as 10.
            long progressed = (long) before + (long) amount;
            mission.setProgress((int) Math.min(template.required(), Math.min(Integer.MAX_VALUE, progressed)));
            changed = true;
            // Fires only on the step that crosses required. Later events are already skipped by
            // the completed check above, so the toast plays once per mission.
            if (before < template.required() && mission.progress() >= template.required()) {
                player.sendMessage(Lang.get("mission_completed").replace("%mission%", template.description()));
                player.playSound(player.getLocation(), Sound.UI_TOAST_CHALLENGE_COMPLETE, 1.0f, 1.0f);
            }
        }
        return changed;
    }

    /**
     * "ANY" on the template side matches any job or action; all comparisons ignore case.
     */
    private boolean matches(MissionTemplate template, String job, String action) {
        boolean jobMatches = template.job().equalsIgnoreCase("ANY") || template.job().equalsIgnoreCase(job);
        boolean actionMatches = template.action().equalsIgnoreCase("ANY") || template.action().equalsIgnoreCase(action);
        return jobMatches && actionMatches;
    }

    /**
     * index is the position in the period's list. The reward is given before anything is marked
     * claimed, so a failed money deposit returns false with the mission still claimable.
     */
    public boolean claim(Player player, Period period, int index) {
        if (!this.plugin.isModuleEnabled("missions")) return false;
        MissionProfile profile = getProfile(player.getUniqueId());
        List<ActiveMission> list = period == Period.DAILY ? profile.daily : profile.weekly;
        if (index < 0 || index >= list.size()) return false;
        ActiveMission active = list.get(index);
        MissionTemplate template = getTemplate(active);
        if (template == null || active.claimed() || active.progress() < template.required()) return false;

        if (!giveReward(player, template)) {
            player.sendMessage(Lang.get("error_economy_transaction_failed"));
            return false;
        }

        // Set only after the reward succeeds; the streak, achievement and statistics hooks run
        // only for a successful claim.
        active.setClaimed(true);
        updateStreak(profile);
        if (this.plugin.getAchievementManager() != null) {
            this.plugin.getAchievementManager().recordMissionClaim(player);
        }
        if (this.plugin.getStatisticsManager() != null) {
            this.plugin.getStatisticsManager().recordMissionCompleted(player);
        }
        // Unlike updateQuest, a claim is written through at once with savePlayerData, so the
        // claimed flag is saved together with the reward.
        persist(player.getUniqueId(), profile);
        this.plugin.getDataManager().savePlayerData();
        player.sendMessage(Lang.get("mission_claimed").replace("%mission%", template.description()));
        return true;
    }

    /**
     * Replaces one unclaimed slot with a random template not already in the list. It returns false
     * without using a reroll when the index is out of range, the slot is claimed, none are left,
     * or no candidate remains.
     */
    public boolean reroll(Player player, Period period, int index) {
        if (!this.plugin.isModuleEnabled("missions")) return false;
        MissionProfile profile = getProfile(player.getUniqueId());
        List<ActiveMission> list = period == Period.DAILY ? profile.daily : profile.weekly;
        if (index < 0 || index >= list.size()) return false;
        if (list.get(index).claimed()) return false;
        if (getRerollsRemaining(player.getUniqueId(), period) <= 0) return false;

        // Holds every current id, including the slot being replaced, so the new template differs
        // from all missions in the list.
        Set<String> excluded = new HashSet<>();
        for (ActiveMission mission : list) excluded.add(mission.templateId());
        MissionTemplate replacement = pickRandom(player.getUniqueId(), period, excluded);
        if (replacement == null) return false;

        list.get(index).setTemplateId(replacement.id());
        list.get(index).setProgress(0);
        list.get(index).setClaimed(false);
        // The counter rises only after a replacement was found, and ensureCurrent resets it to 0
        // when the period changes.
        if (period == Period.DAILY) profile.dailyRerolls++;
        else profile.weeklyRerolls++;
        persist(player.getUniqueId(), profile);
        this.plugin.getDataManager().savePlayerData();
        player.sendMessage(Lang.get("mission_rerolled").replace("%mission%", replacement.description()));
        return true;
    }

    /**
     * Returns false only when the money deposit fails. Money is handled first, so on that failure
     * no xp, item or booster has been given. XP needs the reward service and the booster needs the
     * booster manager.
     */
    private boolean giveReward(Player player, MissionTemplate template) {
        MissionReward reward = template.reward();
        if (reward.money() > 0 && !EconomyTransactions.deposit(this.plugin, player, reward.money())) {
            return false;
        }
        if (reward.xp() > 0 && this.plugin.getRewardService() != null) {
            this.plugin.getRewardService().grantMissionXp(player, template.job(), reward.xp());
        }
        // With a non-blank nexoItem but no hook, this test fails and the plain item branch runs
        // instead. With a hook whose createItem returns null, no item is given at all.
        if (reward.nexoItem() != null && !reward.nexoItem().isBlank() && this.plugin.getNexoItemHook() != null) {
            ItemStack nexo = this.plugin.getNexoItemHook().createItem(reward.nexoItem());
            if (nexo != null) {
                // Clamped to between 1 and the stack's maximum size. For example, nexoAmount 100
                // with a maximum stack of 64 gives 64.
                nexo.setAmount(Math.max(1, Math.min(nexo.getMaxStackSize(), reward.nexoAmount())));
                giveItem(player, nexo);
            }
        } else if (reward.item() != null && reward.item() != Material.AIR && reward.itemAmount() > 0) {
            giveItem(player, new ItemStack(reward.item(), Math.max(1, reward.itemAmount())));
        }
        if (reward.booster() != null && reward.booster().multiplier() > 1.0 && reward.booster().durationMillis() > 0) {
            // An "ANY" template grants a player-wide booster under the key "global"; any other
            // template grants one scoped to that player and job.
            String jobKey = template.job().equalsIgnoreCase("ANY") ? "global" : template.job();
            BoosterManager.Scope scope = template.job().equalsIgnoreCase("ANY")
                    ? BoosterManager.Scope.PLAYER
                    : BoosterManager.Scope.PLAYER_JOB;
            this.plugin.getBoosterManager().addBooster(
                    scope,
                    reward.booster().target(),
                    jobKey,
                    player.getUniqueId(),
                    reward.booster().multiplier(),
                    reward.booster().durationMillis()
            );
        }
        return true;
    }

    /**
     * addItem returns whatever did not fit, and each leftover stack is dropped at the player's
     * location so nothing is lost.
     */
    private void giveItem(Player player, ItemStack item) {
        Map<Integer, ItemStack> leftovers = player.getInventory().addItem(item);
        leftovers.values().forEach(left -> player.getWorld().dropItemNaturally(player.getLocation(), left));
    }

    /**
     * Counts at most once per calendar day in the server's default time zone. With the last claim
     * yesterday and a streak of 3, the streak becomes 4; after any gap it starts again at 1; a
     * second claim on the same day changes nothing.
     */
    private void updateStreak(MissionProfile profile) {
        LocalDate today = LocalDate.now();
        String todayKey = today.toString();
        if (todayKey.equals(profile.lastStreakDate)) return;
        if (today.minusDays(1).toString().equals(profile.lastStreakDate)) profile.streak++;
        else profile.streak = 1;
        profile.lastStreakDate = todayKey;
    }

    /**
     * Runs on every getProfile. computeIfAbsent creates an empty profile when reload or a caller
     * reaches a player who is not cached yet. Regenerating a list discards its progress and
     * claimed flags and resets that period's rerolls.
     */
    private void ensureCurrent(UUID uuid) {
        MissionProfile profile = profiles.computeIfAbsent(uuid, ignored -> new MissionProfile());
        String day = LocalDate.now().toString();
        String week = currentWeekKey();
        boolean changed = false;
        // Once the last counted claim is older than yesterday the streak drops to 0; the next
        // claim then sets it to 1 in updateStreak.
        if (!profile.lastStreakDate.isBlank()
                && !profile.lastStreakDate.equals(day)
                && !profile.lastStreakDate.equals(LocalDate.now().minusDays(1).toString())
                && profile.streak != 0) {
            profile.streak = 0;
            changed = true;
        }
        // Compares the stored day key by equality only, so any change of date regenerates the
        // list, not only a move forward.
        if (!day.equals(profile.dailyKey) || !isValid(profile.daily, Period.DAILY)) {
            profile.dailyKey = day;
            profile.daily.clear();
            profile.daily.addAll(generate(uuid, Period.DAILY, missionCount(Period.DAILY)));
            profile.dailyRerolls = 0;
            changed = true;
        }
        if (!week.equals(profile.weeklyKey) || !isValid(profile.weekly, Period.WEEKLY)) {
            profile.weeklyKey = week;
            profile.weekly.clear();
            profile.weekly.addAll(generate(uuid, Period.WEEKLY, missionCount(Period.WEEKLY)));
            profile.weeklyRerolls = 0;
            changed = true;
        }
        // Writes only when something was reset or regenerated, so plain reads leave missionState
        // untouched.
        if (changed) persist(uuid, profile);
    }

    private boolean isValid(List<ActiveMission> list, Period period) {
        // The length must equal the configured active-count, or the period's pool size when that is
        // smaller, so changing that setting discards and regenerates every player's list on next access.
        long poolSize = templates.values().stream().filter(template -> template.period() == period).count();
        if (list.size() != Math.min(missionCount(period), poolSize)) return false;
        // Every slot must resolve to a template of this period; one stale id regenerates the whole
        // list, including the progress on the other slots.
        for (ActiveMission mission : list) {
            MissionTemplate template = getTemplate(mission);
            if (template == null || template.period() != period) return false;
        }
        return true;
    }

    /**
     * The used set keeps each template at most once within a generated list.
     */
    private List<ActiveMission> generate(UUID uuid, Period period, int count) {
        List<ActiveMission> result = new ArrayList<>();
        Set<String> used = new HashSet<>();
        for (int i = 0; i < count; i++) {
            MissionTemplate template = pickRandom(uuid, period, used);
            // If the pool has fewer eligible templates than count, the list comes back short.
            // isValid accepts a list as long as the pool allows.
            if (template == null) break;
            used.add(template.id());
            result.add(new ActiveMission(template.id(), 0, false));
        }
        return result;
    }

    /**
     * Candidates are the period's templates that are not excluded and are either "ANY" or for a
     * job the player has joined; a player with no jobs sees all of them. The pick is uniform over
     * the candidates.
     */
    private MissionTemplate pickRandom(UUID uuid, Period period, Set<String> excluded) {
        Set<String> joinedJobs = this.plugin.getDataManager().getJobPlayer(uuid).jobs.keySet();
        List<MissionTemplate> candidates = templates.values().stream()
                .filter(template -> template.period() == period)
                .filter(template -> !excluded.contains(template.id()))
                .filter(template -> joinedJobs.isEmpty()
                        || template.job().equalsIgnoreCase("ANY")
                        || joinedJobs.contains(template.job()))
                .toList();
        // When the job filter leaves nothing, all non-excluded templates are allowed. Missions for
        // jobs the player has not joined then do not advance in updateList until that job appears
        // in the player's jobs map.
        if (candidates.isEmpty()) {
            candidates = templates.values().stream()
                    .filter(template -> template.period() == period)
                    .filter(template -> !excluded.contains(template.id()))
                    .toList();
        }
        if (candidates.isEmpty()) return null;
        return candidates.get(ThreadLocalRandom.current().nextInt(candidates.size()));
    }

    /**
     * Reads every key under missions.<period>.pool and skips entries whose enabled flag is false
     * (it defaults to true). A set description-key is resolved through Lang here, at load time, so
     * a change of language text takes effect only after reload; otherwise the literal description
     * is used, or the id when that is absent.
     */
    private void loadMissionPool(Period period) {
        YamlConfiguration config = this.plugin.getConfigManager().getQuests();
        String root = "missions." + period.name().toLowerCase(Locale.ROOT) + ".pool";
        ConfigurationSection pool = config.getConfigurationSection(root);
        if (pool == null) return;
        for (String id : pool.getKeys(false)) {
            String base = root + "." + id + ".";
            if (!config.getBoolean(base + "enabled", true)) continue;
            Difficulty difficulty = parseDifficulty(config.getString(base + "difficulty", "EASY"));
            String job = config.getString(base + "job", "ANY").toLowerCase(Locale.ROOT);
            String action = config.getString(base + "action", "ANY").toUpperCase(Locale.ROOT);
            String descriptionKey = config.getString(base + "description-key", "");
            String description = descriptionKey != null && !descriptionKey.isBlank()
                    ? Lang.getNoPrefix(descriptionKey)
                    : config.getString(base + "description", id);
            // A minimum of 1 means no mission counts as complete at zero progress.
            int required = Math.max(1, config.getInt(base + "required", 1));
            Material icon = parseMaterial(config.getString(base + "icon", "PAPER"), Material.PAPER);
            String nexoIcon = config.getString(base + "nexo-icon", "");
            MissionReward reward = new MissionReward(
                    finiteNonNegative(config.getDouble(base + "rewards.money", 0.0)),
                    Math.max(0, config.getInt(base + "rewards.xp", 0)),
                    parseMaterial(config.getString(base + "rewards.item.material", "AIR"), Material.AIR),
                    Math.max(0, config.getInt(base + "rewards.item.amount", 0)),
                    config.getString(base + "rewards.nexo-item.id", ""),
                    Math.max(1, config.getInt(base + "rewards.nexo-item.amount", 1)),
                    parseBooster(config, base + "rewards.booster.")
            );
            // Prefixing the period keeps the daily and weekly pools in separate id spaces within
            // one map.
            templates.put(period.name() + ":" + id, new MissionTemplate(
                    period.name() + ":" + id,
                    period,
                    difficulty,
                    job,
                    action,
                    descriptionKey,
                    description,
                    required,
                    icon,
                    nexoIcon,
                    reward
            ));
        }
    }

    /**
     * Returns null unless enabled is true. An unknown target falls back to BOTH, and a non-finite
     * or below-1.0 multiplier becomes 1.0, which giveReward treats as no booster. A duration of 30
     * minutes becomes 1,800,000 ms; values above Long.MAX_VALUE / 60000 are capped at
     * Long.MAX_VALUE instead of overflowing.
     */
    private BoosterReward parseBooster(YamlConfiguration config, String base) {
        if (!config.getBoolean(base + "enabled", false)) return null;
        BoosterManager.Target target;
        try {
            target = BoosterManager.Target.valueOf(config.getString(base + "target", "BOTH").toUpperCase(Locale.ROOT));
        } catch (Exception ignored) {
            target = BoosterManager.Target.BOTH;
        }
        double multiplier = config.getDouble(base + "multiplier", 1.0);
        if (!Double.isFinite(multiplier) || multiplier < 1.0) multiplier = 1.0;
        long durationMinutes = Math.max(1L, config.getLong(base + "duration-minutes", 30L));
        long durationMillis = durationMinutes > Long.MAX_VALUE / 60000L
                ? Long.MAX_VALUE
                : durationMinutes * 60000L;
        return new BoosterReward(target, multiplier, durationMillis);
    }

    /**
     * NaN, the infinities, negative values and zero all become 0.0.
     */
    private static double finiteNonNegative(double value) {
        return Double.isFinite(value) && value > 0 ? value : 0.0;
    }

    /**
     * Clamped to the range 1 to 7, with defaults of 3 for daily and 2 for weekly; a configured 10
     * becomes 7 and 0 becomes 1.
     */
    private int missionCount(Period period) {
        String path = "missions." + period.name().toLowerCase(Locale.ROOT) + ".active-count";
        return Math.max(1, Math.min(7, this.plugin.getConfigManager().getQuests().getInt(path, period == Period.DAILY ? 3 : 2)));
    }

    /**
     * Defaults to 1; negative config values become 0, which disables rerolls for that period.
     */
    private int rerollsPerPeriod(Period period) {
        String path = "missions." + period.name().toLowerCase(Locale.ROOT) + ".rerolls-per-period";
        return Math.max(0, this.plugin.getConfigManager().getQuests().getInt(path, 1));
    }

    /**
     * Uses the ISO week-based year, so days at the turn of the year that belong to the same ISO
     * week share one key. The week number is not zero-padded, giving keys like year-W1.
     */
    private String currentWeekKey() {
        LocalDate date = LocalDate.now();
        WeekFields wf = WeekFields.ISO;
        return date.get(wf.weekBasedYear()) + "-W" + date.get(wf.weekOfWeekBasedYear());
    }

    /**
     * Matches the enum name ignoring case; anything that fails to parse becomes EASY.
     */
    private Difficulty parseDifficulty(String raw) {
        try {
            return Difficulty.valueOf(raw.toUpperCase(Locale.ROOT));
        } catch (Exception ignored) {
            return Difficulty.EASY;
        }
    }

    /**
     * Blank or unrecognized names return the fallback, so a typo in the config yields PAPER or AIR
     * instead of an error.
     */
    private Material parseMaterial(String value, Material fallback) {
        if (value == null || value.isBlank()) return fallback;
        Material material = Material.matchMaterial(value.trim().toUpperCase(Locale.ROOT));
        return material != null ? material : fallback;
    }

    /**
     * Only replaces the in-memory missionState field of the JobPlayer; writing it to storage
     * depends on savePlayerData.
     */
    private void persist(UUID uuid, MissionProfile profile) {
        this.plugin.getDataManager().getJobPlayer(uuid).missionState = serialize(profile);
    }

    /**
     * Builds YAML text and Base64-encodes its UTF-8 bytes so the whole profile fits in one string
     * field. The keys here must match those read in deserialize and readActive.
     */
    private String serialize(MissionProfile profile) {
        YamlConfiguration yaml = new YamlConfiguration();
        yaml.set("daily-key", profile.dailyKey);
        yaml.set("weekly-key", profile.weeklyKey);
        yaml.set("daily-rerolls", profile.dailyRerolls);
        yaml.set("weekly-rerolls", profile.weeklyRerolls);
        yaml.set("streak", profile.streak);
        yaml.set("last-streak-date", profile.lastStreakDate);
        writeActive(yaml, "daily", profile.daily);
        writeActive(yaml, "weekly", profile.weekly);
        return Base64.getEncoder().encodeToString(yaml.saveToString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Each mission goes under its list index, such as daily.0.id, daily.0.progress and
     * daily.0.claimed; an empty list writes no section at all.
     */
    private void writeActive(YamlConfiguration yaml, String path, List<ActiveMission> missions) {
        for (int i = 0; i < missions.size(); i++) {
            ActiveMission mission = missions.get(i);
            String base = path + "." + i + ".";
            yaml.set(base + "id", mission.templateId());
            yaml.set(base + "progress", mission.progress());
            yaml.set(base + "claimed", mission.claimed());
        }
    }

    /**
     * Counters are clamped to be non-negative. On any decode or parse failure the warning is
     * logged and the profile is returned with whatever fields were set before the error, and
     * ensureCurrent then regenerates whatever no longer fits.
     */
    private MissionProfile deserialize(String encoded) {
        MissionProfile profile = new MissionProfile();
        if (encoded == null || encoded.isBlank()) return profile;
        try {
            String raw = new String(Base64.getDecoder().decode(encoded), StandardCharsets.UTF_8);
            YamlConfiguration yaml = new YamlConfiguration();
            yaml.loadFromString(raw);
            profile.dailyKey = yaml.getString("daily-key", "");
            profile.weeklyKey = yaml.getString("weekly-key", "");
            profile.dailyRerolls = Math.max(0, yaml.getInt("daily-rerolls", 0));
            profile.weeklyRerolls = Math.max(0, yaml.getInt("weekly-rerolls", 0));
            profile.streak = Math.max(0, yaml.getInt("streak", 0));
            profile.lastStreakDate = yaml.getString("last-streak-date", "");
            readActive(yaml, "daily", profile.daily);
            readActive(yaml, "weekly", profile.weekly);
        } catch (Exception ex) {
            this.plugin.getLogger().warning("Could not load Missions 2.0 state; a fresh mission set will be generated: " + ex.getMessage());
        }
        return profile;
    }

    /**
     * Keys are sorted as integers so the slot order matches the order they were written in; keys
     * that are not numbers sort last. Entries with a blank id are skipped, which shortens the list
     * and makes isValid regenerate it.
     */
    private void readActive(YamlConfiguration yaml, String path, List<ActiveMission> target) {
        ConfigurationSection section = yaml.getConfigurationSection(path);
        if (section == null) return;
        List<String> keys = new ArrayList<>(section.getKeys(false));
        keys.sort(Comparator.comparingInt(sortKey -> {
            try {
                return Integer.parseInt(sortKey);
            } catch (Exception ignored) {
                return Integer.MAX_VALUE;
            }
        }));
        for (String key : keys) {
            String base = path + "." + key + ".";
            String id = yaml.getString(base + "id", "");
            if (id.isBlank()) continue;
            target.add(new ActiveMission(
                    id,
                    yaml.getInt(base + "progress", 0),
                    yaml.getBoolean(base + "claimed", false)
            ));
        }
    }

    /**
     * Reads story.<job>.<stage>, skipping stage keys that are not integers and stages without a
     * description-key. A reward-item of AIR or an unknown name becomes null. The list is cleared
     * first, so repeated reloads do not add duplicates.
     */
    public void loadStoryQuests() {
        storyQuests.clear();
        YamlConfiguration config = this.plugin.getConfigManager().getQuests();
        ConfigurationSection story = config.getConfigurationSection("story");
        if (story == null) return;
        for (String jobKey : story.getKeys(false)) {
            ConfigurationSection stages = story.getConfigurationSection(jobKey);
            if (stages == null) continue;
            for (String stageKey : stages.getKeys(false)) {
                int stage;
                try { stage = Integer.parseInt(stageKey); } catch (NumberFormatException ignored) { continue; }
                String base = "story." + jobKey + "." + stageKey + ".";
                String descriptionKey = config.getString(base + "description-key", "");
                if (descriptionKey == null || descriptionKey.isBlank()) continue;
                Material rewardItem = parseMaterial(config.getString(base + "reward-item", "AIR"), Material.AIR);
                if (rewardItem == Material.AIR) rewardItem = null;
                storyQuests.add(new StoryQuest(
                        jobKey.toLowerCase(Locale.ROOT),
                        stage,
                        Lang.getNoPrefix(descriptionKey),
                        Math.max(1, config.getInt(base + "required", 1)),
                        finiteNonNegative(config.getDouble(base + "reward-money", 0.0)),
                        rewardItem
                ));
            }
        }
    }

    /**
     * Linear search with the job compared ignoring case; the first match in load order wins, and
     * null means no such stage is configured.
     */
    public StoryQuest getStoryQuest(String job, int stage) {
        for (StoryQuest quest : storyQuests) {
            if (quest.job.equalsIgnoreCase(job) && quest.stage == stage) {
                return quest;
            }
        }
        return null;
    }
}
