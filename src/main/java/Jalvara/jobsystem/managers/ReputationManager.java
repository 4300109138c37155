/*
 * Turns a player's job actions into reputation points, which the statistics manager stores per
 * player and job, and maps those points onto ranks read from the reputation config. record adds
 * points, and progress walks the threshold-sorted list from ranks() to find the current and next
 * rank; rank and progressBar are built on that result. meets compares a required total with one
 * job's points or, for a blank, null or "ANY" job, with the best job in the registry. Nothing is
 * cached, so every call reads the config again.
 */
package Jalvara.jobsystem.managers;

import Jalvara.jobsystem.JobSystem;
import Jalvara.jobsystem.model.JobRegistry;
import Jalvara.jobsystem.utils.ProgressBarUtil;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;

public final class ReputationManager {
    private final JobSystem plugin;

    public ReputationManager(JobSystem plugin) {
        this.plugin = plugin;
    }

    public boolean enabled() {
        return plugin.getConfigManager().getReputation().getBoolean("enabled", true);
    }

    /**
     * Does nothing when reputation is disabled, for a null player or job, or for a non-positive
     * amount. The points added are points-per-action times actionAmount: 3 per action and 4
     * actions add 12. A negative config value clamps to 0, which also ends the call.
     */
    public void record(Player player, String job, int actionAmount) {
        if (!enabled() || player == null || job == null || actionAmount <= 0) return;
        long perAction = Math.max(0L, plugin.getConfigManager().getReputation().getLong("points-per-action", 1L));
        if (perAction <= 0) return;
        long amount;
        try {
            amount = Math.multiplyExact(perAction, actionAmount);
        } catch (ArithmeticException ignored) {
            amount = Long.MAX_VALUE;
        }
        plugin.getStatisticsManager().addJobReputation(player.getUniqueId(), job, amount);
    }

    public long points(UUID uuid, String job) {
        return plugin.getStatisticsManager().jobReputation(uuid, job);
    }

    public Rank rank(UUID uuid, String job) {
        return progress(uuid, job).current();
    }

    /**
     * ranks() returns a non-empty list sorted by threshold that starts at 0, so get(0) is always
     * valid. The loop keeps the last rank whose threshold the points reach, and the first rank
     * above them becomes next. With thresholds 0, 500 and 2500 and 700 points, current is 500,
     * next is 2500, into is 200 and needed is 2000.
     */
    public Progress progress(UUID uuid, String job) {
        long points = points(uuid, job);
        List<Rank> ranks = ranks();
        Rank current = ranks.get(0);
        Rank next = null;
        for (int i = 0; i < ranks.size(); i++) {
            Rank candidate = ranks.get(i);
            if (points < candidate.threshold()) {
                next = candidate;
                break;
            }
            current = candidate;
        }
        // When no rank lies above the points, this is the top rank and both progress values are 0.
        if (next == null) {
            return new Progress(current, null, points, 0L, 0L);
        }
        // If the points fall below the first threshold, the loop breaks at index 0 and current
        // equals next. These floors then give into 0 and needed 1 instead of a zero divisor.
        long into = Math.max(0L, points - current.threshold());
        long needed = Math.max(1L, next.threshold() - current.threshold());
        return new Progress(current, next, points, into, needed);
    }

    public String progressBar(UUID uuid, String job) {
        Progress p = progress(uuid, job);
        // Both progress values are 0 at the top rank, so a full 1.0 of 1.0 bar is drawn instead.
        if (p.maxRank()) return ProgressBarUtil.bar(1.0, 1.0);
        return ProgressBarUtil.bar(p.intoRank(), p.neededForNext());
    }

    /**
     * A requirement of zero or less always passes. For "ANY", the best score across all registered
     * jobs is compared, and an empty registry leaves best at 0.
     */
    public boolean meets(UUID uuid, String job, long required) {
        if (required <= 0) return true;
        if (job == null || job.isBlank() || job.equalsIgnoreCase("ANY")) {
            long best = 0L;
            for (String jobKey : JobRegistry.keys()) best = Math.max(best, points(uuid, jobKey));
            return best >= required;
        }
        return points(uuid, job) >= required;
    }

    /**
     * Each key under "ranks" becomes a rank: the id is lowercased, the display name comes from the
     * raw key, and a negative threshold clamps to 0. A missing or empty section yields the six
     * built-in ranks. The sort is stable, so ranks with equal thresholds keep config order. If the
     * lowest threshold is above 0, a zero-threshold rank is inserted first, which progress relies
     * on. The returned list is unmodifiable.
     */
    public List<Rank> ranks() {
        ConfigurationSection section = plugin.getConfigManager().getReputation().getConfigurationSection("ranks");
        List<Rank> ranks = new ArrayList<>();
        if (section != null) {
            for (String id : section.getKeys(false)) {
                long threshold = Math.max(0L, section.getLong(id, 0L));
                String display = prettify(id);
                ranks.add(new Rank(id.toLowerCase(Locale.ROOT), display, threshold));
            }
        }
        if (ranks.isEmpty()) {
            ranks.add(new Rank("unknown-worker", "Unknown Worker", 0L));
            ranks.add(new Rank("experienced", "Experienced", 500L));
            ranks.add(new Rank("expert", "Expert", 2500L));
            ranks.add(new Rank("master", "Master", 10000L));
            ranks.add(new Rank("legend", "Legend", 50000L));
            ranks.add(new Rank("mythic", "Mythic", 150000L));
        }
        ranks.sort(Comparator.comparingLong(Rank::threshold));
        if (ranks.get(0).threshold() > 0L) ranks.add(0, new Rank("unknown-worker", "Unknown Worker", 0L));
        return List.copyOf(ranks);
    }

    /**
     * Underscores and hyphens become spaces, and the first character and each character after a
     * space are upper-cased while the rest keep their case: "master_miner" becomes "Master Miner".
     */
    private String prettify(String id) {
        if (id == null || id.isBlank()) return "Unknown Worker";
        StringBuilder out = new StringBuilder();
        boolean upper = true;
        for (char c : id.replace('_', ' ').replace('-', ' ').toCharArray()) {
            if (c == ' ') {
                out.append(' ');
                upper = true;
            } else {
                out.append(upper ? Character.toUpperCase(c) : c);
                upper = false;
            }
        }
        return out.toString();
    }

    public record Rank(String id, String displayName, long threshold) {}

    /**
     * maxRank is true exactly when no rank lies above current.
     */
    public record Progress(Rank current, Rank next, long points, long intoRank, long neededForNext) {
        public boolean maxRank() {
            return next == null;
        }
    }
}
