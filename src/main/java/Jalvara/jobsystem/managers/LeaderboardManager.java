/*
 * Builds ranked player leaderboards from the in-memory job data and caches each result per key
 * until a configured time-to-live passes. A request key is normalized, looked up in the cache, and
 * on a miss sent either to the per-job board, when it names a registered job, or to the money,
 * level, prestige or missions board. Every builder walks the data manager's jobPlayers map, takes
 * display names and mission counts from the statistics manager, and sorts entries by score,
 * highest first. invalidate empties the cache so the next build reads current data.
 */
package Jalvara.jobsystem.managers;

import Jalvara.jobsystem.JobSystem;
import Jalvara.jobsystem.model.JobRegistry;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class LeaderboardManager {
    private final JobSystem plugin;

    public enum Type { JOB, MONEY, LEVEL, PRESTIGE, MISSIONS }

    /**
     * score is the value the board ranks by. The job board puts that job's level in level and that
     * job's prestige in prestige; the other boards put totals across all jobs there.
     */
    public record Entry(UUID uuid, String name, double score, int level, int prestige, long missions) {}
    public record Board(Type type, String key, List<Entry> entries) {}

    /**
     * expiresAt is an absolute epoch time in milliseconds, compared against
     * System.currentTimeMillis().
     */
    private record CachedBoard(Board board, long expiresAt) {}

    /**
     * Keyed by the normalized key. Two threads that miss at the same moment may both build a
     * board, and the later put replaces the earlier one.
     */
    private final Map<String, CachedBoard> cache = new ConcurrentHashMap<>();

    public LeaderboardManager(JobSystem plugin) {
        this.plugin = plugin;
    }

    public Board build(String rawKey) {
        String key = normalizeKey(rawKey);
        long now = System.currentTimeMillis();
        CachedBoard cached = cache.get(key);
        // The strict comparison makes an entry stale at exactly its expiresAt.
        if (cached != null && cached.expiresAt() > now) return cached.board();
        // Registered job keys are checked before the fixed board names, so a job whose key equals
        // one of those names gets the job board.
        Board board = JobRegistry.keys().contains(key) ? buildJob(key) : switch (key) {
            case "money" -> buildMoney();
            case "prestige" -> buildPrestige();
            case "missions" -> buildMissions();
            case "level" -> buildLevel();
            // Any unrecognised key gets a level board, but that board is cached under the
            // unrecognised key itself, not under "level".
            default -> buildLevel();
        };
        // A missing setting gives 30 seconds, and zero or negative values are raised to 1 second.
        long ttlSeconds = Math.max(1, plugin.getConfigManager().getSettings().getLong("leaderboards.cache-seconds", 30));
        // Saturate instead of overflowing on huge configured TTLs
        long ttlMillis = ttlSeconds > Long.MAX_VALUE / 1000L ? Long.MAX_VALUE : ttlSeconds * 1000L;
        // If now plus the TTL would pass Long.MAX_VALUE, expiry is pinned at Long.MAX_VALUE, so
        // the entry lasts until invalidate is called.
        long expiresAt = ttlMillis > Long.MAX_VALUE - now ? Long.MAX_VALUE : now + ttlMillis;
        cache.put(key, new CachedBoard(board, expiresAt));
        return board;
    }

    public void invalidate() {
        cache.clear();
    }

    /**
     * A null key becomes "level", and the aliases map to their canonical names, so "Earnings" and
     * "money" share one cache entry.
     */
    private String normalizeKey(String rawKey) {
        String key = rawKey == null ? "level" : rawKey.toLowerCase(Locale.ROOT);
        return switch (key) {
            case "earnings" -> "money";
            case "mission" -> "missions";
            case "levels" -> "level";
            default -> key;
        };
    }

    /**
     * Accepts the same aliases as normalizeKey plus every registered job key, and rejects null.
     * build itself accepts any key.
     */
    public boolean isValidKey(String rawKey) {
        if (rawKey == null) return false;
        String key = rawKey.toLowerCase(Locale.ROOT);
        return JobRegistry.keys().contains(key)
                || key.equals("money") || key.equals("earnings")
                || key.equals("level") || key.equals("levels")
                || key.equals("prestige")
                || key.equals("missions") || key.equals("mission");
    }

    /**
     * Adds only positive values, using a long, and clamps at Integer.MAX_VALUE. For example,
     * {Integer.MAX_VALUE, 5} returns Integer.MAX_VALUE after the first element, and an empty array
     * returns 0.
     */
    private static int safeIntSum(int[] values) {
        long sum = 0L;
        for (int value : values) {
            if (value <= 0) continue;
            sum += value;
            if (sum >= Integer.MAX_VALUE) return Integer.MAX_VALUE;
        }
        return (int) sum;
    }

    /**
     * Players with no XP entry for this job are left off. The score is raw XP, and the level is
     * derived from that XP.
     */
    private Board buildJob(String job) {
        DataManager dm = plugin.getDataManager();
        List<Entry> entries = new ArrayList<>();
        for (Map.Entry<UUID, DataManager.JobPlayer> e : dm.jobPlayers.entrySet()) {
            Integer xp = e.getValue().jobs.get(job);
            if (xp == null) continue;
            entries.add(new Entry(e.getKey(), plugin.getStatisticsManager().displayName(e.getKey()), xp, dm.getLevel(xp),
                    e.getValue().prestige.getOrDefault(job, 0), plugin.getStatisticsManager().get(e.getKey()).missionsCompleted));
        }
        // List.sort is stable, so tied scores keep the order in which the jobPlayers map was
        // iterated.
        entries.sort(Comparator.comparingDouble(Entry::score).reversed());
        // List.copyOf makes the cached board unmodifiable for every caller that receives it.
        return new Board(Type.JOB, job, List.copyOf(entries));
    }

    /**
     * Ranks players by the totalEarnings statistic taken from baseEntries.
     */
    private Board buildMoney() {
        List<Entry> entries = baseEntries();
        entries.sort(Comparator.comparingDouble(Entry::score).reversed());
        return new Board(Type.MONEY, "money", List.copyOf(entries));
    }

    private Board buildLevel() {
        DataManager dm = plugin.getDataManager();
        List<Entry> entries = new ArrayList<>();
        for (Map.Entry<UUID, DataManager.JobPlayer> e : dm.jobPlayers.entrySet()) {
            // Total level is the sum of the levels of all the player's jobs. It serves as both
            // score and level.
            int totalLevel = safeIntSum(e.getValue().jobs.values().stream().mapToInt(dm::getLevel).toArray());
            int totalPrestige = safeIntSum(e.getValue().prestige.values().stream().mapToInt(Integer::intValue).toArray());
            long missions = plugin.getStatisticsManager().get(e.getKey()).missionsCompleted;
            entries.add(new Entry(e.getKey(), plugin.getStatisticsManager().displayName(e.getKey()), totalLevel, totalLevel, totalPrestige, missions));
        }
        entries.sort(Comparator.comparingDouble(Entry::score).reversed());
        return new Board(Type.LEVEL, "level", List.copyOf(entries));
    }

    private Board buildPrestige() {
        DataManager dm = plugin.getDataManager();
        List<Entry> entries = new ArrayList<>();
        for (Map.Entry<UUID, DataManager.JobPlayer> e : dm.jobPlayers.entrySet()) {
            int totalLevel = safeIntSum(e.getValue().jobs.values().stream().mapToInt(dm::getLevel).toArray());
            int totalPrestige = safeIntSum(e.getValue().prestige.values().stream().mapToInt(Integer::intValue).toArray());
            long missions = plugin.getStatisticsManager().get(e.getKey()).missionsCompleted;
            // The totals are the same as in buildLevel, but total prestige is the score.
            entries.add(new Entry(e.getKey(), plugin.getStatisticsManager().displayName(e.getKey()), totalPrestige, totalLevel, totalPrestige, missions));
        }
        entries.sort(Comparator.comparingDouble(Entry::score).reversed());
        return new Board(Type.PRESTIGE, "prestige", List.copyOf(entries));
    }

    private Board buildMissions() {
        DataManager dm = plugin.getDataManager();
        List<Entry> entries = new ArrayList<>();
        for (UUID uuid : dm.jobPlayers.keySet()) {
            StatisticsManager.PlayerStats stats = plugin.getStatisticsManager().get(uuid);
            int totalLevel = safeIntSum(dm.getJobPlayer(uuid).jobs.values().stream().mapToInt(dm::getLevel).toArray());
            int totalPrestige = safeIntSum(dm.getJobPlayer(uuid).prestige.values().stream().mapToInt(Integer::intValue).toArray());
            // The mission count is a long, and it is widened to double to become the score.
            entries.add(new Entry(uuid, plugin.getStatisticsManager().displayName(uuid), stats.missionsCompleted, totalLevel, totalPrestige, stats.missionsCompleted));
        }
        entries.sort(Comparator.comparingDouble(Entry::score).reversed());
        return new Board(Type.MISSIONS, "missions", List.copyOf(entries));
    }

    /**
     * Returns a mutable, unsorted list so the caller can sort it before copying.
     */
    private List<Entry> baseEntries() {
        DataManager dm = plugin.getDataManager();
        List<Entry> entries = new ArrayList<>();
        for (UUID uuid : dm.jobPlayers.keySet()) {
            StatisticsManager.PlayerStats stats = plugin.getStatisticsManager().get(uuid);
            int totalLevel = safeIntSum(dm.getJobPlayer(uuid).jobs.values().stream().mapToInt(dm::getLevel).toArray());
            int totalPrestige = safeIntSum(dm.getJobPlayer(uuid).prestige.values().stream().mapToInt(Integer::intValue).toArray());
            entries.add(new Entry(uuid, plugin.getStatisticsManager().displayName(uuid), stats.totalEarnings, totalLevel, totalPrestige, stats.missionsCompleted));
        }
        return entries;
    }
}
