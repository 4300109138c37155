/*
 * Keeps per-player job statistics in an in-memory cache keyed by UUID. Each entry is built on
 * first access from a YAML string stored on the player's job record (statisticsState) and is
 * written back there by sync. Event hooks such as join, quit, rewards, kills and marketplace
 * completions change the cached PlayerStats in place. Only some of them call sync at once; the
 * rest reach statisticsState on a later sync, for example syncAllToJobPlayers at shutdown. Job
 * activity advances a daily streak that is turned into money and XP multipliers, and a one-minute
 * timer adds playtime to each online player's last active job.
 */
package Jalvara.jobsystem.managers;

import Jalvara.jobsystem.JobSystem;
import Jalvara.jobsystem.utils.Lang;
import Jalvara.jobsystem.utils.SchedulerUtil;

import java.time.LocalDate;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

public final class StatisticsManager {

    private final JobSystem plugin;

    /**
     * Mutable holder whose public fields are changed directly by the manager's methods. Date
     * fields hold LocalDate.toString values (ISO year-month-day), and an empty string means
     * "never". Per-job maps written through the record methods use lowercased job names as keys.
     */
    public static final class PlayerStats {
        public String lastKnownName = "";
        public double totalEarnings = 0.0D;
        public long totalJobXp = 0L;
        public long blocksBroken = 0L;
        public long fishCaught = 0L;
        public long mobsKilled = 0L;
        public long missionsCompleted = 0L;
        public int streak = 0;
        public String lastStreakDate = "";
        public String lastJobActivityDate = "";
        public String lastActiveJob = "";
        public int rewardCalendarDay = 1;
        public String rewardCalendarLastClaim = "";

        public final Map<String, Long> jobPlaytimeSeconds = new HashMap<>();
        public final Map<String, Long> jobActions = new HashMap<>();
        public final Map<String, Double> jobEarnings = new HashMap<>();
        public final Map<String, Long> jobReputation = new HashMap<>();
        public boolean profilePublic = true;
        public String contractState = "";
        public long marketplaceReputation = 0L;
        public long marketplaceSupplierCompletions = 0L;
        public long marketplaceBuyerCompletions = 0L;
        public long marketplaceItemsDelivered = 0L;
        public long marketplaceReliableDeliveries = 0L;
    }

    /**
     * days is the raw stored streak, even when it is above the cap or bonuses are off; each
     * multiplier is 1.0 plus its percent divided by 100.
     */
    public record StreakBonus(int days, double moneyMultiplier, double xpMultiplier) {}

    /**
     * Entries are created on first get and afterwards are only replaced, by reset; nothing here
     * removes them.
     */
    private final Map<UUID, PlayerStats> cache = new ConcurrentHashMap<>();
    /**
     * Set by the constructor and cleared by shutdown, so a second shutdown call skips the cancel.
     */
    private SchedulerUtil.TaskHandle playtimeTask;

    public StatisticsManager(JobSystem plugin) {
        this.plugin = plugin;
        startPlaytimeTask();
    }

    /**
     * The timer is cancelled before the final sync so no playtime is added after the last
     * serialization. Only the job player records are updated here; writing them to storage is not
     * done by this method.
     */
    public void shutdown() {
        if (playtimeTask != null) {
            playtimeTask.cancel();
            playtimeTask = null;
        }
        syncAllToJobPlayers();
    }

    /**
     * computeIfAbsent gives one PlayerStats per UUID even under concurrent calls. The returned
     * object is live, so callers change cached state directly.
     */
    public PlayerStats get(UUID uuid) {
        return cache.computeIfAbsent(uuid, this::loadFromPlayerState);
    }

    public void handleJoin(Player player) {
        if (player == null) {
            return;
        }
        // The streak is expired before sync, so the stored state already shows a streak broken
        // while the player was away.
        PlayerStats stats = get(player.getUniqueId());
        stats.lastKnownName = player.getName();
        expireStreakIfNeeded(stats);
        sync(player.getUniqueId(), stats);
    }

    public void handleQuit(Player player) {
        if (player == null) {
            return;
        }
        PlayerStats stats = get(player.getUniqueId());
        stats.lastKnownName = player.getName();
        sync(player.getUniqueId(), stats);
    }

    /**
     * Counts as the day's job activity without any reward, so it can advance the streak and
     * message the player. Like recordReward it does not sync.
     */
    public void touchActivity(Player player) {
        if (player == null) {
            return;
        }
        PlayerStats stats = get(player.getUniqueId());
        stats.lastKnownName = player.getName();
        registerDailyActivity(player, stats);
    }

    /**
     * Records a job payment: totals, per-job actions and earnings, and daily streak activity.
     */
    public void recordReward(Player player, String job, int actionAmount, double earnedMoney, int earnedXp) {
        // A non-positive actionAmount drops the whole reward, money and XP included. For example,
        // actionAmount 0 with earnedMoney 5 records nothing.
        if (player == null || job == null || actionAmount <= 0) {
            return;
        }

        PlayerStats stats = get(player.getUniqueId());
        stats.lastKnownName = player.getName();
        // finiteAdd treats negative or non-finite money as 0, so a deduction never lowers the
        // totals.
        stats.totalEarnings = finiteAdd(stats.totalEarnings, earnedMoney);
        stats.totalJobXp = saturatingAdd(stats.totalJobXp, Math.max(0, earnedXp));
        // The lowercased name becomes the single key for this job in every per-job map. The
        // playtime task also reads it.
        stats.lastActiveJob = job.toLowerCase(Locale.ROOT);
        stats.jobActions.merge(stats.lastActiveJob, (long) actionAmount, StatisticsManager::saturatingAdd);
        stats.jobEarnings.merge(stats.lastActiveJob, finiteNonNegative(earnedMoney), StatisticsManager::finiteAdd);
        // The streak is updated last, after all counters. The new values are not written to
        // statisticsState until a later sync.
        registerDailyActivity(player, stats);
    }

    /**
     * Unlike recordReward, this does not touch per-job actions, earnings or the streak. A null or
     * blank job keeps the previous lastActiveJob.
     */
    public void recordGrantedXp(Player player, String job, int xp) {
        if (player == null || xp <= 0) {
            return;
        }
        PlayerStats stats = get(player.getUniqueId());
        stats.lastKnownName = player.getName();
        stats.totalJobXp = saturatingAdd(stats.totalJobXp, xp);
        if (job != null && !job.isBlank()) {
            stats.lastActiveJob = job.toLowerCase(Locale.ROOT);
        }
    }

    /**
     * The plain counters (blocks, fish, kills, missions) neither update the name nor sync.
     * Non-positive amounts are ignored.
     */
    public void recordBlockBreak(Player player, int amount) {
        if (player == null || amount <= 0) return;
        PlayerStats stats = get(player.getUniqueId());
        stats.blocksBroken = saturatingAdd(stats.blocksBroken, amount);
    }

    public void recordFishCaught(Player player, int amount) {
        if (player == null || amount <= 0) return;
        PlayerStats stats = get(player.getUniqueId());
        stats.fishCaught = saturatingAdd(stats.fishCaught, amount);
    }

    public void recordMobKill(Player player, int amount) {
        if (player == null || amount <= 0) return;
        PlayerStats stats = get(player.getUniqueId());
        stats.mobsKilled = saturatingAdd(stats.mobsKilled, amount);
    }

    public void recordMissionCompleted(Player player) {
        if (player == null) {
            return;
        }
        PlayerStats stats = get(player.getUniqueId());
        stats.missionsCompleted = saturatingAdd(stats.missionsCompleted, 1L);
    }

    /**
     * Expiring first means a streak whose last day is older than yesterday gives no bonus. Example
     * with the defaults: streak 5 gives money 5×0.75=3.75% (1.0375) and XP 5×1.5=7.5% (1.075).
     * Streak 20 counts only 14 days: money 10.5% is capped to 10% (1.10) and XP 21% is capped to
     * 20% (1.20).
     */
    public StreakBonus getStreakBonus(UUID uuid) {
        PlayerStats stats = get(uuid);
        expireStreakIfNeeded(stats);
        if (!plugin.isModuleEnabled("streaks")
                || !plugin.getConfigManager().getSettings().getBoolean("job-streak.enabled", true)) {
            return new StreakBonus(stats.streak, 1.0D, 1.0D);
        }
        // The configured cap is clamped to 1..3650 days, so a 0 or negative setting still allows
        // one day.
        int maxDays = Math.max(1, Math.min(3650,
                plugin.getConfigManager().getSettings().getInt("job-streak.max-days", 14)));
        int effectiveDays = stats.streak <= 0 ? 0 : Math.min(stats.streak, maxDays);
        // Negative or non-finite configured percentages become 0, so a multiplier can never fall
        // below 1.0.
        double moneyPerDay = finiteNonNegative(plugin.getConfigManager().getSettings()
                .getDouble("job-streak.money-bonus-per-day-percent", 0.75D));
        double xpPerDay = finiteNonNegative(plugin.getConfigManager().getSettings()
                .getDouble("job-streak.xp-bonus-per-day-percent", 1.50D));
        double maxMoney = finiteNonNegative(plugin.getConfigManager().getSettings()
                .getDouble("job-streak.max-money-bonus-percent", 10.0D));
        double maxXp = finiteNonNegative(plugin.getConfigManager().getSettings()
                .getDouble("job-streak.max-xp-bonus-percent", 20.0D));

        double moneyPercent = Math.min(maxMoney, effectiveDays * moneyPerDay);
        double xpPercent = Math.min(maxXp, effectiveDays * xpPerDay);
        return new StreakBonus(stats.streak, 1.0D + moneyPercent / 100.0D, 1.0D + xpPercent / 100.0D);
    }

    /**
     * Picks the job with the most recorded actions and returns "-" when there are none. Among
     * equal counts, the pick depends on the map's iteration order.
     */
    public String favoriteJob(UUID uuid) {
        return get(uuid).jobActions.entrySet().stream()
                .max(Map.Entry.comparingByValue())
                .map(Map.Entry::getKey)
                .orElse("-");
    }

    /**
     * Every player known to the data manager is loaded first, so offline players are ranked too.
     * Ranks are 1-based by total earnings, highest first. Example: earnings 50, 200 and 10 give
     * the 200 player rank 1. A UUID that is not found gets size+1, or 0 when nobody is known.
     */
    public int ranking(UUID uuid) {
        List<Map.Entry<UUID, PlayerStats>> ranking = allKnownStats().entrySet().stream()
                .sorted((a, b) -> Double.compare(b.getValue().totalEarnings, a.getValue().totalEarnings))
                .toList();
        for (int i = 0; i < ranking.size(); i++) {
            if (ranking.get(i).getKey().equals(uuid)) return i + 1;
        }
        return ranking.isEmpty() ? 0 : ranking.size() + 1;
    }

    /**
     * An exact online match wins. Otherwise the first cached entry whose stored name matches
     * ignoring case is returned, in map iteration order when several share a name.
     */
    public Optional<UUID> findPlayerByName(String name) {
        if (name == null || name.isBlank()) {
            return Optional.empty();
        }
        Player online = Bukkit.getPlayerExact(name);
        if (online != null) {
            return Optional.of(online.getUniqueId());
        }
        for (Map.Entry<UUID, PlayerStats> entry : allKnownStats().entrySet()) {
            if (entry.getValue().lastKnownName.equalsIgnoreCase(name)) {
                return Optional.of(entry.getKey());
            }
        }
        return Optional.empty();
    }

    /**
     * When there is no stored name, the first 8 characters of the UUID string are used. The lookup
     * also creates a cache entry for that UUID.
     */
    public String displayName(UUID uuid) {
        Player online = Bukkit.getPlayer(uuid);
        if (online != null) {
            return online.getName();
        }
        String cached = get(uuid).lastKnownName;
        return cached == null || cached.isBlank() ? uuid.toString().substring(0, 8) : cached;
    }

    /**
     * job must be non-null, since it is lowercased before the lookup.
     */
    public long playtimeSeconds(UUID uuid, String job) {
        return get(uuid).jobPlaytimeSeconds.getOrDefault(job.toLowerCase(Locale.ROOT), 0L);
    }

    public double jobEarnings(UUID uuid, String job) {
        if (uuid == null || job == null) {
            return 0.0D;
        }
        return finiteNonNegative(get(uuid).jobEarnings.getOrDefault(job.toLowerCase(Locale.ROOT), 0.0D));
    }

    public long jobReputation(UUID uuid, String job) {
        if (uuid == null || job == null) {
            return 0L;
        }
        return Math.max(0L, get(uuid).jobReputation.getOrDefault(job.toLowerCase(Locale.ROOT), 0L));
    }

    /**
     * Only positive amounts count. The new value is not synced here.
     */
    public void addJobReputation(UUID uuid, String job, long amount) {
        if (uuid == null || job == null || amount <= 0L) {
            return;
        }
        PlayerStats stats = get(uuid);
        String normalized = job.toLowerCase(Locale.ROOT);
        stats.jobReputation.merge(normalized, amount, StatisticsManager::saturatingAdd);
    }


    /**
     * Players without stored state count as public, because a fresh PlayerStats defaults to true.
     */
    public boolean isProfilePublic(UUID uuid) {
        return uuid != null && get(uuid).profilePublic;
    }

    public void setProfilePublic(UUID uuid, boolean profilePublic) {
        if (uuid == null) {
            return;
        }
        PlayerStats stats = get(uuid);
        stats.profilePublic = profilePublic;
        // The flag is serialized into the job record before the save, so the save picks up the new
        // value.
        sync(uuid, stats);
        // Unlike most setters, this one also schedules a player data save.
        plugin.getDataManager().savePlayerData();
    }

    public record MarketplaceStats(long reputation, long supplierCompletions, long buyerCompletions,
                                   long itemsDelivered, long reliableDeliveries) {
    }

    /**
     * Returns a snapshot with negative values clamped to 0. Later changes to the player's stats do
     * not alter it.
     */
    public MarketplaceStats marketplaceStats(UUID uuid) {
        PlayerStats stats = get(uuid);
        return new MarketplaceStats(Math.max(0L, stats.marketplaceReputation),
                Math.max(0L, stats.marketplaceSupplierCompletions),
                Math.max(0L, stats.marketplaceBuyerCompletions),
                Math.max(0L, stats.marketplaceItemsDelivered),
                Math.max(0L, stats.marketplaceReliableDeliveries));
    }

    /**
     * Each call counts one completion. Negative deliveredItems or reputationPoints add nothing,
     * and unlike the plain counters the result is synced at once.
     */
    public void recordMarketplaceSupplierCompletion(UUID uuid, int deliveredItems, long reputationPoints, boolean reliable) {
        if (uuid == null) {
            return;
        }
        PlayerStats stats = get(uuid);
        stats.marketplaceSupplierCompletions = saturatingAdd(stats.marketplaceSupplierCompletions, 1L);
        stats.marketplaceItemsDelivered = saturatingAdd(stats.marketplaceItemsDelivered, Math.max(0, deliveredItems));
        if (reliable) {
            stats.marketplaceReliableDeliveries = saturatingAdd(stats.marketplaceReliableDeliveries, 1L);
        }
        stats.marketplaceReputation = saturatingAdd(stats.marketplaceReputation, Math.max(0L, reputationPoints));
        sync(uuid, stats);
    }

    /**
     * One buyer completion per call. Reputation goes into the same marketplaceReputation total
     * that supplier completions use.
     */
    public void recordMarketplaceBuyerCompletion(UUID uuid, long reputationPoints) {
        if (uuid == null) {
            return;
        }
        PlayerStats stats = get(uuid);
        stats.marketplaceBuyerCompletions = saturatingAdd(stats.marketplaceBuyerCompletions, 1L);
        stats.marketplaceReputation = saturatingAdd(stats.marketplaceReputation, Math.max(0L, reputationPoints));
        sync(uuid, stats);
    }
    /**
     * The contract state is an opaque string kept only for storage here. It is empty for a null
     * UUID or for a player without one.
     */
    public String contractState(UUID uuid) {
        return uuid == null ? "" : get(uuid).contractState;
    }

    /**
     * null is stored as an empty string, so readers never get null back.
     */
    public void setContractState(UUID uuid, String contractState) {
        if (uuid == null) {
            return;
        }
        PlayerStats stats = get(uuid);
        stats.contractState = contractState == null ? "" : contractState;
        sync(uuid, stats);
    }

    /**
     * Loads the player's stats into the cache when needed, then returns the same YAML that sync
     * would store.
     */
    public String serialize(UUID uuid) {
        return serialize(get(uuid));
    }

    /**
     * Only cached players are written. Players never fetched keep their stored state unchanged.
     */
    public void syncAllToJobPlayers() {
        cache.forEach(this::sync);
    }

    public void reset(UUID uuid) {
        if (uuid == null) return;
        // Reset replaces the whole entry, keeping only the player's name, and schedules a player
        // data save.
        PlayerStats fresh = new PlayerStats();
        // The live name is preferred. For offline players the server's lookup can return null,
        // which is stored as an empty string.
        Player online = Bukkit.getPlayer(uuid);
        if (online != null) {
            fresh.lastKnownName = online.getName();
        } else {
            String known = Bukkit.getOfflinePlayer(uuid).getName();
            fresh.lastKnownName = known == null ? "" : known;
        }
        // Any PlayerStats reference a caller obtained earlier is now detached, and changes made
        // through it no longer reach the cache or storage.
        cache.put(uuid, fresh);
        sync(uuid, fresh);
        plugin.getDataManager().savePlayerData();
    }

    /**
     * The activity date is recorded even when streaks are off. LocalDate.now uses the system
     * default time zone, so "today" follows the server clock.
     */
    private void registerDailyActivity(Player player, PlayerStats stats) {
        LocalDate today = LocalDate.now();
        String todayKey = today.toString();
        stats.lastJobActivityDate = todayKey;

        if (!plugin.isModuleEnabled("streaks")
                || !plugin.getConfigManager().getSettings().getBoolean("job-streak.enabled", true)) {
            return;
        }
        // Repeat activity on the same day returns here, so the streak advances and the message is
        // sent at most once per day.
        if (todayKey.equals(stats.lastStreakDate)) {
            return;
        }

        int maxDays = Math.max(1, Math.min(3650,
                plugin.getConfigManager().getSettings().getInt("job-streak.max-days", 14)));
        String yesterday = today.minusDays(1).toString();
        // Activity on the day right after the last streak day extends the streak. Any larger gap,
        // or no streak date, restarts it at 1.
        if (yesterday.equals(stats.lastStreakDate)) {
            // A streak at or above the cap is pinned to the cap: with max 14, a streak of 14 stays
            // 14 and a streak of 5 becomes 6.
            stats.streak = stats.streak >= maxDays ? maxDays : Math.max(0, stats.streak) + 1;
        } else {
            stats.streak = 1;
        }
        // Clamps again in case the cap was lowered below the stored streak.
        stats.streak = Math.min(stats.streak, maxDays);
        stats.lastStreakDate = todayKey;

        // lastStreakDate is now today, so the expiry inside getStreakBonus cannot reset the streak
        // just advanced.
        StreakBonus bonus = getStreakBonus(player.getUniqueId());
        player.sendMessage(Lang.get("streak_advanced")
                .replace("%days%", String.valueOf(stats.streak))
                .replace("%money%", formatPercent((bonus.moneyMultiplier() - 1.0D) * 100.0D))
                .replace("%xp%", formatPercent((bonus.xpMultiplier() - 1.0D) * 100.0D)));
    }

    /**
     * The streak survives only if its last day is today or yesterday; otherwise it drops to 0.
     * lastStreakDate is kept, so the next activity restarts the streak at 1. Nothing is done
     * without a date or when the streak is already 0.
     */
    private void expireStreakIfNeeded(PlayerStats stats) {
        if (stats.lastStreakDate == null || stats.lastStreakDate.isBlank() || stats.streak == 0) {
            return;
        }
        LocalDate today = LocalDate.now();
        String todayKey = today.toString();
        String yesterday = today.minusDays(1).toString();
        if (!stats.lastStreakDate.equals(todayKey) && !stats.lastStreakDate.equals(yesterday)) {
            stats.streak = 0;
        }
    }

    /**
     * Each run credits 60 seconds per online player, one minute after the previous run. The time
     * goes to the last job they earned from, whatever they did during that minute.
     */
    private void startPlaytimeTask() {
        long intervalTicks =1_200L; // 60 seconds
        this.playtimeTask = SchedulerUtil.runGlobalTimer(plugin, () -> {
            for (Player player : Bukkit.getOnlinePlayers()) {
                // The per-player work is scheduled through SchedulerUtil.runEntity for each player
                // instead of being done inside the global timer callback.
                SchedulerUtil.runEntity(plugin, player, () -> {
                    PlayerStats stats = get(player.getUniqueId());
                    stats.lastKnownName = player.getName();
                    String job = stats.lastActiveJob;
                    if (job == null || job.isBlank()) {
                        return;
                    }
                    // lastActiveJob is lowercased, so the credit only lands when the player's jobs
                    // map uses the same lowercase key. A job the player has left earns no
                    // playtime.
                    if (!plugin.getDataManager().getJobPlayer(player.getUniqueId()).jobs.containsKey(job)) {
                        return;
                    }
                    stats.jobPlaytimeSeconds.merge(job, 60L, StatisticsManager::saturatingAdd);
                });
            }
        }, intervalTicks, intervalTicks);
    }

    /**
     * NaN, infinities, negatives and zero all become 0.0.
     */
    private static double finiteNonNegative(double value) {
        return Double.isFinite(value) && value > 0.0D ? value : 0.0D;
    }

    /**
     * Both operands are sanitized first. A sum that overflows to infinity is pinned to
     * Double.MAX_VALUE; for example, MAX_VALUE + MAX_VALUE returns MAX_VALUE.
     */
    private static double finiteAdd(double left, double right) {
        if (!Double.isFinite(left) || left < 0.0D) {
            left = 0.0D;
        }
        if (!Double.isFinite(right) || right < 0.0D) {
            right = 0.0D;
        }
        double result = left + right;
        return Double.isFinite(result) ? result : Double.MAX_VALUE;
    }

    /**
     * A negative left value is treated as 0, and a non-positive right adds nothing. Overflow
     * saturates: left = Long.MAX_VALUE − 5 with right 10 gives 5 < 10, so the result is
     * Long.MAX_VALUE.
     */
    private static long saturatingAdd(long left, long right) {
        if (left < 0L) left = 0L;
        if (right <= 0L) return left;
        return Long.MAX_VALUE - left < right ? Long.MAX_VALUE : left + right;
    }

    /**
     * Returns the live cache, which can also hold players fetched through get but absent from
     * jobPlayers.
     */
    private Map<UUID, PlayerStats> allKnownStats() {
        for (UUID uuid : plugin.getDataManager().jobPlayers.keySet()) {
            get(uuid); // Loads the player's stored statistics state into the in-memory cache.
        }
        return cache;
    }

    /**
     * Blank or missing state gives defaults. A parse error is logged, and the fields already read
     * before the failure are kept. Negative counts are clamped to 0 and the calendar day to at
     * least 1. The activity date falls back to the streak date when absent.
     */
    private PlayerStats loadFromPlayerState(UUID uuid) {
        PlayerStats stats = new PlayerStats();
        String raw = plugin.getDataManager().getJobPlayer(uuid).statisticsState;
        if (raw == null || raw.isBlank()) {
            return stats;
        }

        try {
            YamlConfiguration yaml = new YamlConfiguration();
            yaml.loadFromString(raw);
            stats.lastKnownName = yaml.getString("name", "");
            stats.totalEarnings = finiteNonNegative(yaml.getDouble("earnings", 0.0D));
            stats.totalJobXp = Math.max(0L, yaml.getLong("xp", 0L));
            stats.blocksBroken = Math.max(0L, yaml.getLong("blocks", 0L));
            stats.fishCaught = Math.max(0L, yaml.getLong("fish", 0L));
            stats.mobsKilled = Math.max(0L, yaml.getLong("kills", 0L));
            stats.missionsCompleted = Math.max(0L, yaml.getLong("missions", 0L));
            stats.streak = Math.max(0, yaml.getInt("streak.days", 0));
            stats.lastStreakDate = yaml.getString("streak.last", "");
            stats.lastJobActivityDate = yaml.getString("activity.last", stats.lastStreakDate);
            stats.lastActiveJob = yaml.getString("last-active-job", "");
            stats.rewardCalendarDay = Math.max(1, yaml.getInt("reward-calendar.day", 1));
            stats.rewardCalendarLastClaim = yaml.getString("reward-calendar.last-claim", "");
            stats.profilePublic = yaml.getBoolean("profile.public", true);
            stats.contractState = yaml.getString("contracts-v2.state", "");
            stats.marketplaceReputation = Math.max(0L, yaml.getLong("marketplace.reputation", 0L));
            stats.marketplaceSupplierCompletions = Math.max(0L, yaml.getLong("marketplace.supplier-completions", 0L));
            stats.marketplaceBuyerCompletions = Math.max(0L, yaml.getLong("marketplace.buyer-completions", 0L));
            stats.marketplaceItemsDelivered = Math.max(0L, yaml.getLong("marketplace.items-delivered", 0L));
            stats.marketplaceReliableDeliveries = Math.max(0L, yaml.getLong("marketplace.reliable-deliveries", 0L));

            ConfigurationSection playtime = yaml.getConfigurationSection("playtime");
            if (playtime != null) {
                // Per-job section keys are loaded exactly as stored, not lowercased.
                for (String job : playtime.getKeys(false)) {
                    stats.jobPlaytimeSeconds.put(job, Math.max(0L, playtime.getLong(job)));
                }
            }
            ConfigurationSection actions = yaml.getConfigurationSection("actions");
            if (actions != null) {
                for (String job : actions.getKeys(false)) {
                    stats.jobActions.put(job, Math.max(0L, actions.getLong(job)));
                }
            }
            ConfigurationSection earnings = yaml.getConfigurationSection("job-earnings");
            if (earnings != null) {
                for (String job : earnings.getKeys(false)) {
                    stats.jobEarnings.put(job, finiteNonNegative(earnings.getDouble(job)));
                }
            }
            ConfigurationSection reputation = yaml.getConfigurationSection("reputation");
            if (reputation != null) {
                for (String job : reputation.getKeys(false)) {
                    stats.jobReputation.put(job, Math.max(0L, reputation.getLong(job)));
                }
            }
        } catch (Exception ex) {
            plugin.getLogger().warning("Could not parse statistics state for " + uuid + ": " + ex.getMessage());
        }
        return stats;
    }

    /**
     * The paths mirror the keys read in loadFromPlayerState, so the two must change together.
     * Dotted paths become nested YAML sections, and per-job entries are nested under their job
     * name.
     */
    private String serialize(PlayerStats stats) {
        YamlConfiguration yaml = new YamlConfiguration();
        yaml.set("name", stats.lastKnownName);
        yaml.set("earnings", stats.totalEarnings);
        yaml.set("xp", stats.totalJobXp);
        yaml.set("blocks", stats.blocksBroken);
        yaml.set("fish", stats.fishCaught);
        yaml.set("kills", stats.mobsKilled);
        yaml.set("missions", stats.missionsCompleted);
        yaml.set("streak.days", stats.streak);
        yaml.set("streak.last", stats.lastStreakDate);
        yaml.set("activity.last", stats.lastJobActivityDate);
        yaml.set("last-active-job", stats.lastActiveJob);
        yaml.set("reward-calendar.day", Math.max(1, stats.rewardCalendarDay));
        yaml.set("reward-calendar.last-claim", stats.rewardCalendarLastClaim);
        yaml.set("profile.public", stats.profilePublic);
        yaml.set("contracts-v2.state", stats.contractState);
        yaml.set("marketplace.reputation", Math.max(0L, stats.marketplaceReputation));
        yaml.set("marketplace.supplier-completions", Math.max(0L, stats.marketplaceSupplierCompletions));
        yaml.set("marketplace.buyer-completions", Math.max(0L, stats.marketplaceBuyerCompletions));
        yaml.set("marketplace.items-delivered", Math.max(0L, stats.marketplaceItemsDelivered));
        yaml.set("marketplace.reliable-deliveries", Math.max(0L, stats.marketplaceReliableDeliveries));
        stats.jobPlaytimeSeconds.forEach((job, seconds) -> yaml.set("playtime." + job, seconds));
        stats.jobActions.forEach((job, actions) -> yaml.set("actions." + job, actions));
        stats.jobEarnings.forEach((job, earnings) -> yaml.set("job-earnings." + job, earnings));
        stats.jobReputation.forEach((job, reputation) -> yaml.set("reputation." + job, reputation));
        return yaml.saveToString();
    }

    public void sync(UUID uuid) {
        sync(uuid, get(uuid));
    }

    /**
     * Only the in-memory job record is updated. Writing it to storage is left to the data
     * manager's save.
     */
    private void sync(UUID uuid, PlayerStats stats) {
        plugin.getDataManager().getJobPlayer(uuid).statisticsState = serialize(stats);
    }

    /**
     * Values within 0.001 of a whole number print without decimals, for example 10.0004 gives
     * "10". Others get one decimal, for example 7.5 gives "7.5". Locale.US keeps the decimal point
     * regardless of the server locale.
     */
    private String formatPercent(double value) {
        if (Math.abs(value - Math.rint(value)) < 0.001D) {
            return String.valueOf((int) Math.rint(value));
        }
        return String.format(java.util.Locale.US, "%.1f", value);
    }
}
