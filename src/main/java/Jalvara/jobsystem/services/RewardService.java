/*
 * Turns a player's job action into money and XP. process looks up the per-path reward in the job's
 * YAML config and scales it by the amount and by a chain of multipliers: economy tuning, mayor
 * policy, skills and boosters, equipment, events and civic. It then takes company and server taxes
 * from the money and caps both values against per-action and per-minute limits. The XP is written
 * into the player's job map and the money goes to the reward buffer; statistics, achievements,
 * contracts, the HUD and level-up effects are updated afterwards. Per-player one-minute windows,
 * actionbar timestamps and a cache of resolved config entries live in concurrent maps shared by
 * all calls, while grantMissionXp adds raw XP with no multipliers, taxes or limits.
 */
package Jalvara.jobsystem.services;

import Jalvara.jobsystem.JobSystem;
import Jalvara.jobsystem.managers.CompanyManager;
import Jalvara.jobsystem.managers.DataManager;
import Jalvara.jobsystem.managers.JobEquipmentManager;
import Jalvara.jobsystem.managers.JobEventManager;
import Jalvara.jobsystem.managers.MayorCivicManager;
import Jalvara.jobsystem.managers.MayorPolicyManager;
import Jalvara.jobsystem.managers.QuestManager;
import Jalvara.jobsystem.managers.StatisticsManager;
import Jalvara.jobsystem.model.action.JobActionContext;
import Jalvara.jobsystem.model.action.JobActionType;
import Jalvara.jobsystem.utils.ActionBarUtil;
import Jalvara.jobsystem.utils.Lang;
import Jalvara.jobsystem.utils.SchedulerUtil;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Reaches every other subsystem through the plugin instance. Some managers are null-checked before
 * each use, while others, such as the reward buffer, booster manager and config manager, are
 * called directly.
 */
public final class RewardService {

    private final JobSystem plugin;

    /**
     * One granted reward stamped with the epoch millis at which it was added. Entries are appended
     * as they are granted, so with a steady clock createdAt rises from head to tail.
     */
    private record RewardWindowEntry(long createdAt, double money, int xp) {
    }

    /**
     * Sliding one-minute history of grants for one player and one job, read by applyRewardLimits
     * to enforce the per-minute caps.
     */
    private static final class RewardWindow {

        private final ArrayDeque<RewardWindowEntry> entries = new ArrayDeque<>();

        /**
         * Drops entries older than 60 seconds and stops at the first newer one, relying on the
         * time ordering. For example, with now = 100000 the cutoff is 40000: an entry at 39999 is
         * removed and one at 40000 is kept.
         */
        void cleanup(long now) {
            long min = now - 60_000L;

            while (!this.entries.isEmpty() && this.entries.peekFirst().createdAt() < min) {
                this.entries.removeFirst();
            }
        }

        void add(double money, int xp) {
            this.entries.addLast(new RewardWindowEntry(System.currentTimeMillis(), money, xp));
        }

        /**
         * Only finite, non-negative money values are ever added (see applyRewardLimits), so a
         * plain sum is enough here.
         */
        double moneySum() {
            double sum = 0.0;

            for (RewardWindowEntry entry : this.entries) {
                sum += entry.money();
            }

            return sum;
        }

        /**
         * Accumulates in a long and saturates at Integer.MAX_VALUE, so a busy window cannot wrap
         * to a negative total. For example, two entries of 2,000,000,000 return Integer.MAX_VALUE
         * instead of overflowing.
         */
        int xpSum() {
            long sum = 0L;

            for (RewardWindowEntry entry : this.entries) {
                sum += (long) entry.xp();

                if (sum >= (long) Integer.MAX_VALUE) {
                    return Integer.MAX_VALUE;
                }
            }

            return (int) sum;
        }
    }

    /**
     * Per-unit base money and XP read from the job config, before the amount and any multiplier
     * are applied.
     */
    private record ResolvedReward(
            double money,
            int xp
    ) {
    }

    /**
     * Pair of factors applied to money and XP; 1.0 means neutral.
     */
    private record RewardMultipliers(
            double moneyMultiplier,
            double xpMultiplier
    ) {
    }

    /**
     * Money and XP after per-action and per-minute caps, with XP already rounded to an int.
     */
    private record RewardAmount(
            double money,
            int xp
    ) {
    }

    /**
     * Money left after company and server taxes, plus the player's company. The company is null
     * when the companies module is off, the player has none, the company is not found, or the
     * incoming reward was zero or less.
     */
    private record RewardCompanyResult(
            double reward,
            DataManager.Company company
    ) {
    }

    /**
     * Remembers which config object the reward was read from. A config replaced by a new instance
     * no longer matches by identity, so the entry is re-resolved.
     */
    private record CachedResolvedReward(
            YamlConfiguration source,
            ResolvedReward reward
    ) {
    }

    /**
     * Player UUID to job name to that job's one-minute reward window.
     */
    private final Map<UUID, Map<String, RewardWindow>> rewardWindows = new ConcurrentHashMap<>();

    /**
     * Epoch millis of the last actionbar actually sent to each player, used for throttling.
     */
    private final Map<UUID, Long> lastActionbarAt = new ConcurrentHashMap<>();

    /**
     * Keyed by the job name and the reward path joined with a NUL character.
     */
    private final Map<String, CachedResolvedReward> resolvedRewardCache = new ConcurrentHashMap<>();

    public RewardService(JobSystem plugin) {
        this.plugin = plugin;
    }

    /**
     * Every overload ends in the full process method. Versions without an action type resolve one
     * from the action string (or null), job and path; versions without multipliers pass the
     * neutral 1.0.
     */
    public boolean process(Player player, String jobName, String path, int amount) {
        return this.process(player, jobName, path, amount, JobActionType.resolve(null, jobName, path), 1.0, 1.0);
    }

    public boolean process(Player player, String jobName, String path, int amount, String action) {
        return this.process(player, jobName, path, amount, JobActionType.resolve(action, jobName, path), 1.0, 1.0);
    }

    public boolean process(Player player, String jobName, String path, int amount, double moneyMultiplier, double xpMultiplier) {
        return this.process(player, jobName, path, amount, JobActionType.resolve(null, jobName, path), moneyMultiplier, xpMultiplier);
    }

    public boolean process(Player player, String jobName, String path, int amount, String action, double moneyMultiplier, double xpMultiplier) {
        return this.process(player, jobName, path, amount, JobActionType.resolve(action, jobName, path), moneyMultiplier, xpMultiplier);
    }

    public boolean process(Player player, String jobName, String path, int amount, JobActionType actionType) {
        return this.process(player, jobName, path, amount, actionType, 1.0, 1.0);
    }

    /**
     * Returns true only when money or XP is still positive after every multiplier, tax and cap,
     * and the XP has been stored. Any earlier exit leaves the player's data untouched.
     */
    public boolean process(Player player, String jobName, String path, int amount, JobActionType actionType, double moneyMultiplier, double xpMultiplier) {
        if (player == null || jobName == null || path == null || amount <= 0) {
            return false;
        }

        // Lowercased once so the keys used in jobs, jobConfigs, the caches and the economy
        // sections all match.
        String normalizedJob = jobName.toLowerCase();

        DataManager dataManager = this.plugin.getDataManager();
        DataManager.JobPlayer jobPlayer = dataManager.getJobPlayer(player.getUniqueId());

        // Only jobs the player has joined pay out. The anti-exploit check runs next, before any
        // config is read.
        if (!jobPlayer.jobs.containsKey(normalizedJob)) {
            return false;
        }

        if (!this.plugin.getAntiExploitManager().canRewardAction(player, normalizedJob, path)) {
            return false;
        }

        YamlConfiguration config = dataManager.jobConfigs.get(normalizedJob);

        // A job with no config earns nothing, and a config without job.enabled counts as enabled.
        if (config == null || !config.getBoolean("job.enabled", true)) {
            return false;
        }

        ResolvedReward resolvedReward = this.resolveRewardCached(config, normalizedJob, path);

        // Null means neither the path nor any fallback entry exists, so this action earns nothing.
        if (resolvedReward == null) {
            return false;
        }

        // Base times amount times the caller's multiplier; for example, money 0.25, amount 4 and
        // multiplier 1.5 give 1.5, and xp 2 gives 12.0. A negative or non-finite caller multiplier
        // falls back to 1.0, not 0.
        double moneyDouble = finiteNonNegative(resolvedReward.money()) * amount * safeMultiplier(moneyMultiplier);
        double xpDouble = (double) Math.max(0, resolvedReward.xp()) * amount * safeMultiplier(xpMultiplier);

        // Sanitized again because the products can overflow to infinity.
        moneyDouble = finiteNonNegative(moneyDouble);
        xpDouble = finiteNonNegative(xpDouble);

        // Returns before statistics are touched and before calculateMultipliers moves the market
        // multiplier.
        if (moneyDouble <= 0.0 && xpDouble <= 0.0) {
            return false;
        }

        int currentTotalXp = jobPlayer.jobs.getOrDefault(normalizedJob, 0);
        // Level before this reward. It feeds the level bonus in calculateMultipliers and is
        // compared with newLevel to detect a level-up.
        int oldLevel = dataManager.getLevel(currentTotalXp);

        RewardMultipliers economyTuning = this.getJobEconomyTuning(normalizedJob);
        moneyDouble = finiteNonNegative(moneyDouble * safeMultiplier(economyTuning.moneyMultiplier()));
        xpDouble = finiteNonNegative(xpDouble * safeMultiplier(economyTuning.xpMultiplier()));

        if (this.plugin.getMayorPolicyManager() != null) {
            MayorPolicyManager.Multipliers policy = this.plugin.getMayorPolicyManager().jobMultipliers(normalizedJob);
            moneyDouble = finiteNonNegative(moneyDouble * safeMultiplier(policy.moneyMultiplier()));
            xpDouble = finiteNonNegative(xpDouble * safeMultiplier(policy.xpMultiplier()));
        }

        // Money after job tuning and mayor policy but before player-specific bonuses. The retained
        // bonus reported later is measured against this value.
        double summaryBaseMoney = moneyDouble;

        if (this.plugin.getStatisticsManager() != null) {
            this.plugin.getStatisticsManager().touchActivity(player);
        }

        // calculateMultipliers also lowers the job's shared market multiplier, so each successful
        // pass through here moves it once.
        RewardMultipliers multipliers = this.calculateMultipliers(player, jobPlayer, normalizedJob, amount, oldLevel);
        moneyDouble = finiteNonNegative(moneyDouble * safeMultiplier(multipliers.moneyMultiplier()));
        xpDouble = finiteNonNegative(xpDouble * safeMultiplier(multipliers.xpMultiplier()));

        if (this.plugin.getJobEquipmentManager() != null) {
            JobEquipmentManager.Multipliers equipment = this.plugin.getJobEquipmentManager().multipliers(player, normalizedJob);
            moneyDouble = finiteNonNegative(moneyDouble * safeMultiplier(equipment.moneyMultiplier()));
            xpDouble = finiteNonNegative(xpDouble * safeMultiplier(equipment.xpMultiplier()));
        }

        if (this.plugin.getJobEventManager() != null) {
            JobEventManager.Multipliers event = this.plugin.getJobEventManager().multipliers(player, normalizedJob);
            moneyDouble = finiteNonNegative(moneyDouble * safeMultiplier(event.moneyMultiplier()));
            xpDouble = finiteNonNegative(xpDouble * safeMultiplier(event.xpMultiplier()));
        }


        if (this.plugin.getMayorCivicManager() != null) {
            MayorCivicManager.Multipliers civic = this.plugin.getMayorCivicManager().jobMultipliers(normalizedJob);
            moneyDouble = finiteNonNegative(moneyDouble * safeMultiplier(civic.moneyMultiplier()));
            xpDouble = finiteNonNegative(xpDouble * safeMultiplier(civic.xpMultiplier()));
        }

        // Money after all multipliers but before company and server taxes; this gross figure is
        // what analytics receives.
        double grossGeneratedMoney = moneyDouble;

        // Only money is taxed; XP passes through unchanged.
        RewardCompanyResult companyResult = this.applyCompanyAndTaxes(player, jobPlayer, normalizedJob, moneyDouble, amount);

        if (this.plugin.getEconomyAnalyticsManager() != null) {
            this.plugin.getEconomyAnalyticsManager().recordJobReward(
                    player,
                    normalizedJob,
                    companyResult.company(),
                    grossGeneratedMoney
            );
        }

        moneyDouble = companyResult.reward();

        // Limits apply after taxes, so the per-minute money cap counts net money. XP becomes an
        // int here.
        RewardAmount limited = this.applyRewardLimits(player, normalizedJob, moneyDouble, xpDouble);
        moneyDouble = limited.money();
        int xp = limited.xp();

        // Caps of zero, or a full minute window, can reduce both values to nothing.
        if (moneyDouble <= 0.0 && xp <= 0) {
            return false;
        }

        // Net money before profit sharing, which is what the company's progress is credited with.
        double companyProgressMoney = moneyDouble;

        if (companyResult.company() != null && moneyDouble > 0.0) {
            // The profit-sharing amount returned by the company manager is added to the player's
            // money. This happens after applyRewardLimits, so that addition is neither capped nor
            // recorded in the minute window.
            moneyDouble += this.plugin.getCompanyManager().applyProfitSharing(player, companyResult.company(), moneyDouble);
        }

        // Widened to long and clamped so total XP saturates. For example, 2,147,483,000 plus 1,000
        // stores 2,147,483,647.
        long newXpLong = (long) currentTotalXp + xp;
        int newXp = (int) Math.min((long) Integer.MAX_VALUE, newXpLong);

        // Stored before any listener below runs, so they all see the new total and level.
        jobPlayer.jobs.put(normalizedJob, newXp);

        int newLevel = dataManager.getLevel(newXp);

        if (companyResult.company() != null) {
            JobActionContext companyActionContext = new JobActionContext(
                    player.getUniqueId(),
                    normalizedJob,
                    actionType == null ? JobActionType.resolve(null, normalizedJob, path) : actionType,
                    path,
                    amount,
                    companyProgressMoney,
                    xp,
                    newLevel
            );

            this.plugin.getCompanyManager().addCompanyProgress(player, companyResult.company(), companyActionContext.jobId(), companyActionContext.rewardPath(), companyActionContext.amount(), companyActionContext.money(), companyActionContext.xp());
        }

        // Story progress counts the action amount, whatever money it earned.
        this.updateStoryProgress(player, jobPlayer, normalizedJob, amount);

        String progressBar = dataManager.getProgressBar(newXp);
        double finalReward = finiteNonNegative(moneyDouble);

        // No money is deposited here. It goes to the reward buffer together with the XP, level and
        // progress bar for this action.
        this.plugin.getRewardBuffer().addReward(
                player,
                finalReward,
                normalizedJob,
                path,
                xp,
                newLevel,
                progressBar
        );

        if (this.plugin.getEarningsSummaryManager() != null) {
            // Bonus kept after taxes, clamped at zero because taxes can push the final amount
            // below the pre-bonus base. For example, a base of 10 and a final of 13 report 3.
            double retainedBonus = Math.max(0.0, finalReward - summaryBaseMoney);

            this.plugin.getEarningsSummaryManager().record(
                    player,
                    normalizedJob,
                    path,
                    amount,
                    finalReward,
                    xp,
                    retainedBonus
            );
        }

        if (this.plugin.getStatisticsManager() != null) {
            this.plugin.getStatisticsManager().recordReward(player, normalizedJob, amount, Math.max(0.0, moneyDouble), xp);
        }

        JobActionContext actionContext = new JobActionContext(
                player.getUniqueId(),
                normalizedJob,
                actionType == null ? JobActionType.resolve(null, normalizedJob, path) : actionType,
                path,
                amount,
                Math.max(0.0, finalReward),
                xp,
                newLevel
        );

        if (this.plugin.getAchievementManager() != null) {
            this.plugin.getAchievementManager().recordJobReward(player, actionContext);
        }

        if (this.plugin.getReputationManager() != null) {
            this.plugin.getReputationManager().record(player, normalizedJob, amount);
        }

        if (this.plugin.getContractManager() != null) {
            this.plugin.getContractManager().recordReward(
                    player,
                    normalizedJob,
                    path,
                    amount,
                    finalReward,
                    newLevel
            );
        }

        // Sent only when hud.actionbar is on (the default), and further throttled inside
        // sendLiveActionbar.
        if (this.plugin.getConfigManager().getSettings().getBoolean("hud.actionbar", true)) {
            this.sendLiveActionbar(player, normalizedJob, moneyDouble, xp, newLevel, progressBar);
        }

        if (this.plugin.getHudManager() != null) {
            this.plugin.getHudManager().onReward(player, normalizedJob);
        }

        // Runs last, after every record above, and returns at once when no level was gained.
        this.handleLevelUp(player, config, normalizedJob, oldLevel, newLevel);
        return true;
    }

    /**
     * Adds raw mission XP with no multipliers, limits, taxes or window entry. The wildcard name
     * "ANY" is rejected, as is any job the player has not joined.
     */
    public void grantMissionXp(Player player, String jobName, int xp) {
        if (player == null || jobName == null || xp <= 0 || jobName.equalsIgnoreCase("ANY")) {
            return;
        }

        String normalizedJob = jobName.toLowerCase();

        DataManager.JobPlayer jobPlayer = this.plugin.getDataManager().getJobPlayer(player.getUniqueId());

        if (!jobPlayer.jobs.containsKey(normalizedJob)) {
            return;
        }

        int currentXp = jobPlayer.jobs.getOrDefault(normalizedJob, 0);
        int oldLevel = this.plugin.getDataManager().getLevel(currentXp);

        long newXpLong = (long) currentXp + xp;
        // Same saturating addition as in process, so XP never wraps past Integer.MAX_VALUE.
        int newXp = (int) Math.min((long) Integer.MAX_VALUE, newXpLong);

        jobPlayer.jobs.put(normalizedJob, newXp);

        if (this.plugin.getStatisticsManager() != null) {
            this.plugin.getStatisticsManager().recordGrantedXp(player, normalizedJob, xp);
        }

        int newLevel = this.plugin.getDataManager().getLevel(newXp);
        YamlConfiguration config = this.plugin.getDataManager().jobConfigs.get(normalizedJob);

        // Needs the job config because handleLevelUp reads item rewards from it. Without a config
        // the XP is still kept, but no level-up feedback is shown.
        if (config != null && newLevel > oldLevel) {
            this.handleLevelUp(player, config, normalizedJob, oldLevel, newLevel);
        }
    }

    /**
     * The NUL separator keeps job and path apart inside one key. A null result is cached too, so
     * paths with no reward are not looked up again until the config instance changes. Concurrent
     * misses simply overwrite each other with the same result.
     */
    private ResolvedReward resolveRewardCached(YamlConfiguration config, String jobName, String path) {
        String key = jobName + "\0" + path;
        CachedResolvedReward cached = this.resolvedRewardCache.get(key);

        if (cached != null && cached.source() == config) {
            return cached.reward();
        }

        ResolvedReward resolved = this.resolveReward(config, jobName, path);
        this.resolvedRewardCache.put(key, new CachedResolvedReward(config, resolved));
        return resolved;
    }

    /**
     * Lookup order is the exact path, then section.default, then section.ANY, then a builder
     * fallback for block paths. For example, a missing "blocks.STONE" tries "blocks.default", then
     * "blocks.ANY"; for the builder job it then uses reward.builder-default (money 0.15, xp 1 when
     * unset), and for any other job it returns null.
     */
    private ResolvedReward resolveReward(YamlConfiguration config, String jobName, String path) {
        if (config.contains(path)) {
            return new ResolvedReward(
                    this.getMoney(config, path),
                    this.getXp(config, path)
            );
        }

        String section = null;
        int separator = path.indexOf('.');

        // Requiring separator > 0 means a path with no dot, or one starting with a dot, has no
        // section and skips the section fallbacks.
        if (separator > 0) {
            section = path.substring(0, separator);
        }

        if (section != null) {
            String defaultPath = section + ".default";
            String anyPath = section + ".ANY";

            if (config.contains(defaultPath)) {
                return new ResolvedReward(
                        this.getMoney(config, defaultPath),
                        this.getXp(config, defaultPath)
                );
            }

            if (config.contains(anyPath)) {
                return new ResolvedReward(
                        this.getMoney(config, anyPath),
                        this.getXp(config, anyPath)
                );
            }
        }

        // Only block paths reach the builder fallback; every other unmatched path yields null.
        if (!path.startsWith("blocks.")) {
            return null;
        }

        if ("builder".equalsIgnoreCase(jobName)) {
            double money = this.plugin.getConfigManager().getSettings().getDouble("reward.builder-default.money", 0.15);
            int xp = this.plugin.getConfigManager().getSettings().getInt("reward.builder-default.xp", 1);

            return new ResolvedReward(money, xp);
        }

        return null;
    }

    /**
     * Prefers the .reward key over .money when both are present; with neither the value is 0.
     * Negative or non-finite values become 0.
     */
    private double getMoney(YamlConfiguration config, String path) {
        double value = config.contains(path + ".reward")
                ? config.getDouble(path + ".reward", 0.0)
                : config.getDouble(path + ".money", 0.0);

        return finiteNonNegative(value);
    }

    /**
     * Missing XP reads as 0 and negative XP is clamped to 0.
     */
    private int getXp(YamlConfiguration config, String path) {
        return Math.max(0, config.getInt(path + ".xp", 0));
    }

    /**
     * Builds additive bonuses first (skills, prestige, level), then multiplies in talents,
     * permissions, synergy, the global booster, personal boosters, streak and market. For example,
     * skills[0]=2 and skills[3]=1 give money 1 + 0.10 + 0.15 = 1.25, and prestige 3 at the default
     * 0.1 adds 0.3 for 1.55 before the multiplicative factors.
     */
    private RewardMultipliers calculateMultipliers(
            Player player,
            DataManager.JobPlayer jobPlayer,
            String jobName,
            int amount,
            int level
    ) {
        double money = 1.0;
        double xp = 1.0;

        // A player with no skill data for this job gets six zeros. Indices 0 and 3 feed money, 1
        // and 4 feed XP, and the array must hold at least five entries for the reads below.
        int[] skills = jobPlayer.skills.getOrDefault(jobName, new int[]{0, 0, 0, 0, 0, 0});
        money += skills[0] * 0.05 + skills[3] * 0.15;
        xp += skills[1] * 0.05 + skills[4] * 0.15;

        int prestige = jobPlayer.prestige.getOrDefault(jobName, 0);
        money += prestige * this.plugin.getConfigManager().getSettings().getDouble("prestige-money-bonus", 0.1);

        double levelMoneyBonus = this.plugin.getConfigManager().getSettings()
                .getDouble("reward.level-money-bonus-per-level", 0.0);

        double levelXpBonus = this.plugin.getConfigManager().getSettings()
                .getDouble("reward.level-xp-bonus-per-level", 0.0);

        // Level 1 gets no bonus. Level 10 with 0.02 per level adds 9 × 0.02 = 0.18.
        money += Math.max(0, level - 1) * levelMoneyBonus;
        xp += Math.max(0, level - 1) * levelXpBonus;

        money *= this.plugin.getPrestigeTalentManager().getMoneyMultiplier(player.getUniqueId(), jobName);
        xp *= this.plugin.getPrestigeTalentManager().getXpMultiplier(player.getUniqueId(), jobName);

        RewardMultipliers permissionBonuses = this.getPermissionBonuses(player);
        money *= permissionBonuses.moneyMultiplier();
        xp *= permissionBonuses.xpMultiplier();

        // Job synergy scales money only.
        money *= this.getJobSynergyMultiplier(jobPlayer);

        // While the plugin-wide booster end time lies in the future, both values double.
        if (System.currentTimeMillis() < this.plugin.boosterEndTime) {
            money *= 2.0;
            xp *= 2.0;
        }

        money *= this.plugin.getBoosterManager().getMoneyMultiplier(player, jobName);
        xp *= this.plugin.getBoosterManager().getXpMultiplier(player, jobName);

        if (this.plugin.getStatisticsManager() != null) {
            StatisticsManager.StreakBonus streak = this.plugin.getStatisticsManager().getStreakBonus(player.getUniqueId());
            money *= streak.moneyMultiplier();
            xp *= streak.xpMultiplier();
        }

        // Market multiplier decays slightly with each reward, floored at 0.5
        double marketMultiplier = this.plugin.getFeatureManager().ecoMultipliers.getOrDefault(jobName, 1.0);
        money *= marketMultiplier;
        // Each reward lowers the stored value by 0.00005, so 10,000 rewards take it from 1.0 to
        // the 0.5 floor. A stored value below 0.5 is still used once as-is and then reset to 0.5.
        this.plugin.getFeatureManager().ecoMultipliers.put(jobName, Math.max(0.5, marketMultiplier - 0.00005));

        // A negative or non-finite product becomes the neutral 1.0 here rather than zero.
        return new RewardMultipliers(
                safeMultiplier(money),
                safeMultiplier(xp)
        );
    }

    /**
     * Reads reward.job-economy.<job>. A missing section or invalid numbers give the neutral 1.0
     * for that value.
     */
    private RewardMultipliers getJobEconomyTuning(String jobName) {
        ConfigurationSection section = this.plugin.getConfigManager().getSettings()
                .getConfigurationSection("reward.job-economy." + jobName);

        if (section == null) {
            return new RewardMultipliers(1.0, 1.0);
        }

        return new RewardMultipliers(
                safeMultiplier(section.getDouble("money-multiplier", 1.0)),
                safeMultiplier(section.getDouble("xp-multiplier", 1.0))
        );
    }

    /**
     * A limit below zero (the default -1) means unlimited, non-finite limits are treated the same,
     * and a limit of 0 blocks that value entirely. The per-minute allowance is the limit minus the
     * window sum; for example, with a limit of 100 and 95 already granted, a reward of 10 is cut
     * to 5.
     */
    private RewardAmount applyRewardLimits(Player player, String jobName, double money, double xpDouble) {
        ConfigurationSection section = this.plugin.getConfigManager().getSettings()
                .getConfigurationSection("reward.job-economy." + jobName);

        double maxMoneyPerAction = finiteLimit(section == null ? -1.0 : section.getDouble("max-money-per-action", -1.0));
        double maxXpPerAction = finiteLimit(section == null ? -1.0 : section.getDouble("max-xp-per-action", -1.0));
        double maxMoneyPerMinute = finiteLimit(section == null ? -1.0 : section.getDouble("max-money-per-minute", -1.0));
        double maxXpPerMinute = finiteLimit(section == null ? -1.0 : section.getDouble("max-xp-per-minute", -1.0));

        money = finiteNonNegative(money);
        xpDouble = finiteNonNegative(xpDouble);

        if (maxMoneyPerAction >= 0) {
            money = Math.min(money, maxMoneyPerAction);
        }

        if (maxXpPerAction >= 0) {
            xpDouble = Math.min(xpDouble, maxXpPerAction);
        }

        // The window is created and fed even when no per-minute limit is set, so enabling one
        // later counts what was granted in the last minute.
        RewardWindow window = this.rewardWindows
                .computeIfAbsent(player.getUniqueId(), ignored -> new ConcurrentHashMap<>())
                .computeIfAbsent(jobName, ignored -> new RewardWindow());

        // Pruned before summing so only the last 60 seconds count against the caps.
        window.cleanup(System.currentTimeMillis());

        if (maxMoneyPerMinute >= 0) {
            money = Math.min(money, Math.max(0.0, maxMoneyPerMinute - window.moneySum()));
        }

        if (maxXpPerMinute >= 0) {
            xpDouble = Math.min(xpDouble, Math.max(0.0, maxXpPerMinute - window.xpSum()));
        }

        int xp;

        // Values at or above Integer.MAX_VALUE saturate. Otherwise Math.round rounds halves up, so
        // 2.5 becomes 3 and 2.4 becomes 2.
        if (xpDouble >= (double) Integer.MAX_VALUE) {
            xp = Integer.MAX_VALUE;
        } else {
            xp = Math.max(0, (int) Math.round(xpDouble));
        }

        money = finiteNonNegative(money);

        // Only the capped amount that was actually granted is recorded, and zero grants are not
        // stored.
        if (money > 0.0 || xp > 0) {
            window.add(money, xp);
        }

        return new RewardAmount(money, xp);
    }

    /**
     * Skips the message when less than the throttle (350 ms by default) has passed since the last
     * one sent to this player. A negative throttle acts as none. The timestamp moves only on an
     * actual send, so skipped rewards do not extend the wait.
     */
    private void sendLiveActionbar(
            Player player,
            String jobName,
            double money,
            int xp,
            int level,
            String progressBar
    ) {
        long now = System.currentTimeMillis();
        long throttle = this.plugin.getConfigManager().getSettings().getLong("reward.actionbar-throttle-millis", 350L);
        long last = this.lastActionbarAt.getOrDefault(player.getUniqueId(), 0L);

        if (now - last < Math.max(0L, throttle)) {
            return;
        }

        this.lastActionbarAt.put(player.getUniqueId(), now);

        // Uses the economy's own money format when one is available; otherwise the amount is shown
        // with two decimals.
        String formattedMoney = this.plugin.getEcon() != null
                ? this.plugin.getEcon().format(money)
                : String.format("%.2f", money);

        String actionbar = Lang.getNoPrefix("actionbar")
                .replace("%job%", prettify(jobName))
                .replace("%money%", formattedMoney)
                .replace("%level%", String.valueOf(level))
                .replace("%bar%", progressBar)
                .replace("%xp%", String.valueOf(xp));

        boolean fallbackToChat = this.plugin.getConfigManager().getSettings()
                .getBoolean("messages.actionbar-fallback-chat", false);

        ActionBarUtil.send(player, actionbar, fallbackToChat);
    }

    /**
     * Each entry under reward.permission-bonuses whose non-blank permission the player holds
     * multiplies the totals. For example, 1.5 and 1.2 stack to 1.8, and entries with a blank
     * permission are ignored.
     */
    private RewardMultipliers getPermissionBonuses(Player player) {
        ConfigurationSection section = this.plugin.getConfigManager().getSettings()
                .getConfigurationSection("reward.permission-bonuses");

        if (section == null) {
            return new RewardMultipliers(1.0, 1.0);
        }

        double money = 1.0;
        double xp = 1.0;

        for (String key : section.getKeys(false)) {
            String permission = section.getString(key + ".permission", "");

            if (!permission.isBlank() && player.hasPermission(permission)) {
                money *= safeMultiplier(section.getDouble(key + ".money-multiplier", 1.0));
                xp *= safeMultiplier(section.getDouble(key + ".xp-multiplier", 1.0));
            }
        }

        return new RewardMultipliers(money, xp);
    }

    /**
     * Each combination whose listed jobs the player has all joined multiplies by 1 + bonus. For
     * example, bonuses of 0.1 and 0.2 give 1.1 × 1.2 = 1.32. An empty jobs list counts as
     * satisfied, and a product that overflows resets the whole result to the neutral 1.0.
     */
    private double getJobSynergyMultiplier(DataManager.JobPlayer jobPlayer) {
        ConfigurationSection comboSection = this.plugin.getConfigManager().getSettings()
                .getConfigurationSection("job-combinations");

        if (comboSection == null) {
            return 1.0;
        }

        double multiplier = 1.0;

        for (String key : comboSection.getKeys(false)) {
            List<String> requiredJobs = comboSection.getStringList(key + ".jobs");
            boolean hasAll = true;

            for (String requiredJob : requiredJobs) {
                if (!jobPlayer.jobs.containsKey(requiredJob.toLowerCase())) {
                    hasAll = false;
                    break;
                }
            }

            if (hasAll) {
                double bonus = finiteNonNegative(comboSection.getDouble(key + ".bonus", 0.0));

                if (bonus > 0.0) {
                    multiplier *= 1.0 + bonus;
                }

                if (!Double.isFinite(multiplier)) {
                    return 1.0;
                }
            }
        }

        return multiplier;
    }

    /**
     * Company work runs only with the companies module on and a known company, and all company
     * fields change under that company's lock. While the company is sabotaged the reward is
     * halved, and both the company multiplier and co-op progress are skipped. Otherwise reaching
     * the co-op target pays twice the target into the bank, resets progress and raises the target
     * by 2500; for example, target 5000 with progress 4990 and amount 20 pays 10,000 and sets the
     * target to 7500.
     */
    private RewardCompanyResult applyCompanyAndTaxes(
            Player player,
            DataManager.JobPlayer jobPlayer,
            String jobName,
            double reward,
            int amount
    ) {
        if (reward <= 0.0) {
            return new RewardCompanyResult(0.0, null);
        }

        DataManager dataManager = this.plugin.getDataManager();
        DataManager.Company rewardCompany = null;

        if (this.plugin.isModuleEnabled("companies") && !jobPlayer.company.isEmpty()) {
            DataManager.Company company = dataManager.companies.get(jobPlayer.company);

            if (company != null) {
                rewardCompany = company;
                // Member list is copied inside the lock, and the messages are sent after it is
                // released.
                List<UUID> coopCompletedMembers = null;

                synchronized (company) {
                    if (company.sabotagedUntil > System.currentTimeMillis()) {
                        reward *= 0.5;
                    } else {
                        reward = finiteNonNegative(
                                reward * safeMultiplier(
                                        this.plugin.getCompanyManager().getCompanyRewardMultiplier(company, jobName)
                                )
                        );

                        long nextProgress = Math.max(0L, company.coopProgress) + Math.max(0L, amount);
                        company.coopProgress = (int) Math.min((long) Integer.MAX_VALUE, nextProgress);

                        if (company.coopProgress >= Math.max(1, company.coopTarget)) {
                            company.bank = finiteAdd(company.bank, Math.max(1, company.coopTarget) * 2.0);
                            company.coopProgress = 0;

                            long nextTarget = (long) Math.max(1, company.coopTarget) + 2500L;
                            company.coopTarget = (int) Math.min((long) Integer.MAX_VALUE, nextTarget);

                            coopCompletedMembers = new ArrayList<>(company.members);
                        }
                    }

                    // Rate clamped to the range 0 to 1, after any mayor policy adjustment; the tax
                    // is paid into the company bank.
                    double companyTaxRate = this.plugin.getMayorPolicyManager() == null
                            ? clampRate(company.taxRate)
                            : clampRate(this.plugin.getMayorPolicyManager().effectiveCompanyTaxRate(company.taxRate));

                    double companyTax = finiteNonNegative(reward * companyTaxRate);
                    company.bank = finiteAdd(company.bank, companyTax);
                    reward = finiteNonNegative(reward - companyTax);
                }

                if (coopCompletedMembers != null) {
                    // Notify online members on their own entity scheduler
                    for (UUID member : coopCompletedMembers) {
                        // Bukkit.getPlayer returns null for offline members, who are skipped.
                        Player memberPlayer = Bukkit.getPlayer(member);
                        if (memberPlayer != null) {
                            SchedulerUtil.runEntity(this.plugin, memberPlayer, () -> memberPlayer.sendMessage(Lang.get("coop_done")));
                        }
                    }
                }
            }
        }

        // Server tax comes off what remains after company tax. For example, 100 with a 10% company
        // tax leaves 90, and a 5% server tax then takes 4.5, leaving 85.5. Taxes count as enabled
        // when the setting is missing.
        if (this.plugin.getConfigManager().getSettings().getBoolean("taxes.enabled", true)) {
            double serverTax = finiteNonNegative(reward * clampRate(dataManager.serverTaxRate));
            reward = finiteNonNegative(reward - serverTax);

            if (this.plugin.getCityTreasuryManager() != null) {
                this.plugin.getCityTreasuryManager().recordServerTax(serverTax, player.getName());
            } else {
                // Without a city treasury the tax is added to the data manager's vault under its
                // lock.
                synchronized (dataManager) {
                    dataManager.serverTaxVault = finiteAdd(dataManager.serverTaxVault, serverTax);
                }
            }

            // Log entry is the player name, the tax amount and the local time as day.month.year
            // hours:minutes, separated by semicolons.
            String time = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm").format(LocalDateTime.now());
            CompanyManager.addServerTaxLog(player.getName() + ";" + serverTax + ";" + time);
        }

        return new RewardCompanyResult(finiteNonNegative(reward), rewardCompany);
    }

    /**
     * Adds the action amount to the current story stage's progress. The stage itself is not
     * advanced here, and progress stops being added once the requirement is met.
     */
    private void updateStoryProgress(Player player, DataManager.JobPlayer jobPlayer, String jobName, int amount) {
        QuestManager questManager = this.plugin.getQuestManager();

        if (questManager == null) {
            return;
        }

        int currentStage = jobPlayer.storyStage.getOrDefault(jobName, 0);
        QuestManager.StoryQuest currentQuest = questManager.getStoryQuest(jobName, currentStage);

        if (currentQuest == null) {
            return;
        }

        int currentProgress = jobPlayer.storyProgress.getOrDefault(jobName, 0);

        // Already complete, which keeps the completion message from repeating.
        if (currentProgress >= currentQuest.required) {
            return;
        }

        long nextProgress = (long) currentProgress + Math.max(0, amount);
        int newProgress = (int) Math.min((long) Integer.MAX_VALUE, nextProgress);

        jobPlayer.storyProgress.put(jobName, newProgress);

        // Fires only on the call that crosses the requirement.
        if (newProgress >= currentQuest.required) {
            player.sendMessage(Lang.get("story_quest_complete").replace("%job%", jobName));
            player.playSound(player.getLocation(), Sound.UI_TOAST_CHALLENGE_COMPLETE, 1.0F, 1.0F);
        }
    }

    /**
     * Awards a talent-point message when the new level is a multiple of 5. Levels that are a
     * multiple of 25, or equal to the maximum progression level, get longer titles, louder sounds
     * and more particles. Only newLevel is tested, not the levels skipped between the old and new
     * level.
     */
    private void handleLevelUp(Player player, YamlConfiguration config, String jobName, int oldLevel, int newLevel) {
        if (newLevel <= oldLevel) {
            return;
        }

        boolean talentPoint = newLevel % 5 == 0;
        boolean majorMilestone = newLevel == this.plugin.getDataManager().getMaxProgressionLevel() || newLevel % 25 == 0;
        String displayJob = prettify(jobName);
        Material unlockedMaterial = null;

        // rewards.<level> names a material, matched in upper case. An unknown name gives null,
        // which means no item and the no-reward text.
        if (config.contains("rewards." + newLevel)) {
            unlockedMaterial = Material.getMaterial(config.getString("rewards." + newLevel, "").toUpperCase(Locale.ROOT));
        }

        // Every feedback toggle is read from the economy config and defaults to on.
        YamlConfiguration feedback = this.plugin.getConfigManager().getEconomy();

        // Chooses between the detailed banner and the single-line level_up message.
        if (feedback.getBoolean("feedback.level-up.chat", true)) {
            String rewardText;

            if (unlockedMaterial == null) {
                rewardText = Lang.getNoPrefix("level_up_no_reward");
            } else {
                rewardText = Lang.getNoPrefix("level_up_reward_item")
                        .replace("%item%", prettify(unlockedMaterial.name()));
            }

            player.sendMessage(
                    Lang.getNoPrefix("level_up_banner")
                            .replace("%job%", displayJob)
                            .replace("%old_level%", String.valueOf(oldLevel))
                            .replace("%new_level%", String.valueOf(newLevel))
                            .replace("%talent%", talentPoint ? Lang.getNoPrefix("level_up_talent_point") : "")
                            .replace("%reward%", rewardText)
            );
        } else {
            player.sendMessage(Lang.get("level_up")
                    .replace("%job%", displayJob)
                    .replace("%level%", String.valueOf(newLevel)));
        }

        if (talentPoint && feedback.getBoolean("feedback.level-up.talent-message", true)) {
            player.sendMessage(Lang.get("skillpoint").replace("%job%", displayJob));
        }

        // Title timings are in ticks: 10 to fade in, 60 or 40 to stay, and 15 to fade out.
        if (feedback.getBoolean("feedback.level-up.title", true)) {
            player.sendTitle(
                    Lang.getNoPrefix("level_up_title"),
                    Lang.getNoPrefix("level_up_subtitle")
                            .replace("%job%", displayJob)
                            .replace("%old_level%", String.valueOf(oldLevel))
                            .replace("%new_level%", String.valueOf(newLevel)),
                    10,
                    majorMilestone ? 60 : 40,
                    15
            );
        }

        if (feedback.getBoolean("feedback.level-up.sound", true)) {
            player.playSound(player.getLocation(),
                    majorMilestone ? Sound.UI_TOAST_CHALLENGE_COMPLETE : Sound.ENTITY_PLAYER_LEVELUP,
                    majorMilestone ? 1.2F : 1.0F,
                    majorMilestone ? 0.9F : 1.15F);
        }

        if (feedback.getBoolean("feedback.level-up.particles", true)) {
            int amount = majorMilestone ? 45 : 20;
            player.getWorld().spawnParticle(
                    Particle.TOTEM_OF_UNDYING,
                    player.getLocation().add(0.0, 1.0, 0.0),
                    amount,
                    0.6,
                    0.8,
                    0.6,
                    0.05
            );
        }

        // Item is handed out after the messages and effects, then milestones are checked with both
        // levels.
        if (unlockedMaterial != null) {
            this.giveOrDrop(player, new ItemStack(unlockedMaterial));
        }

        this.plugin.getMilestoneManager().checkAndClaim(player, jobName, oldLevel, newLevel);
    }

    /**
     * Lowercases, turns underscores and hyphens into spaces and capitalises each word. For
     * example, "wood_cutter" becomes "Wood Cutter" and "MINING-job" becomes "Mining Job"; null or
     * blank gives "Job".
     */
    private static String prettify(String raw) {
        if (raw == null || raw.isBlank()) {
            return "Job";
        }

        String normalized = raw.toLowerCase(Locale.ROOT).replace('_', ' ').replace('-', ' ');
        StringBuilder out = new StringBuilder(normalized.length());
        boolean upper = true;

        for (char c : normalized.toCharArray()) {
            if (c == ' ') {
                out.append(c);
                upper = true;
            } else {
                out.append(upper ? Character.toUpperCase(c) : c);
                upper = false;
            }
        }

        return out.toString();
    }

    /**
     * Whatever does not fit in the inventory is dropped at the player's location. Air, empty
     * stacks and null input are ignored.
     */
    private void giveOrDrop(Player player, ItemStack item) {
        if (player == null || item == null || item.getType() == Material.AIR || item.getAmount() <= 0) {
            return;
        }

        HashMap<Integer, ItemStack> leftovers = player.getInventory().addItem(item);
        leftovers.values().forEach(left -> player.getWorld().dropItemNaturally(player.getLocation(), left));
    }

    /**
     * NaN, infinities, negative values and zero all become 0.0.
     */
    private static double finiteNonNegative(double value) {
        return Double.isFinite(value) && value > 0.0 ? value : 0.0;
    }

    /**
     * Invalid factors (NaN, infinities, negatives) become the neutral 1.0, while 0.0 is kept and
     * zeroes the value.
     */
    private static double safeMultiplier(double value) {
        return Double.isFinite(value) && value >= 0.0 ? value : 1.0;
    }

    /**
     * Non-finite limits map to -1, which the callers treat as unlimited.
     */
    private static double finiteLimit(double value) {
        return Double.isFinite(value) ? value : -1.0;
    }

    /**
     * NaN and infinities become 0. For example, 1.5 clamps to 1.0 and -0.2 clamps to 0.0.
     */
    private static double clampRate(double value) {
        if (!Double.isFinite(value)) {
            return 0.0;
        }

        return Math.max(0.0, Math.min(1.0, value));
    }

    /**
     * Invalid or negative inputs count as 0, and a sum that overflows saturates at
     * Double.MAX_VALUE, so bank and vault totals stay finite.
     */
    private static double finiteAdd(double left, double right) {
        if (!Double.isFinite(left) || left < 0.0) {
            left = 0.0;
        }

        if (!Double.isFinite(right) || right < 0.0) {
            right = 0.0;
        }

        double result = left + right;
        return Double.isFinite(result) ? result : Double.MAX_VALUE;
    }
}
