/*
 * Collects each player's earnings per job in memory and shows them as chat summaries. record adds
 * money, XP, action and block counts and bonus money to the totals. restart schedules a repeating
 * global timer that calls flushOnline, which sends a summary to online players and drops each
 * period once it is sent. showCurrent sends the same summary on demand but keeps the data.
 * shutdown cancels the timer and clears everything.
 */
package Jalvara.jobsystem.managers;

import Jalvara.jobsystem.JobSystem;
import Jalvara.jobsystem.utils.Lang;
import Jalvara.jobsystem.utils.SchedulerUtil;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public final class EarningsSummaryManager {
    private final JobSystem plugin;
    /**
     * Keyed by player UUID; entries, including those of offline players, stay until a timed flush
     * sends them or shutdown clears the map.
     */
    private final Map<UUID, PlayerPeriod> periods = new HashMap<>();
    private SchedulerUtil.TaskHandle task;
    public EarningsSummaryManager(JobSystem plugin) { this.plugin = plugin; restart(); }
    public void restart() {
        // Cancelling first keeps a restart from leaving two timers running; when disabled, the old
        // handle is cancelled but not nulled.
        if (task != null) task.cancel();
        if (!enabled()) return;
        long seconds = Math.max(30L, plugin.getConfigManager().getSettings().getLong("earnings-summary.interval-seconds", 180));
        // Seconds become ticks at 20 per second, saturating instead of overflowing; the default
        // 180 seconds gives 3600 ticks, and the floor of 30 gives 600.
        long ticks = seconds > Long.MAX_VALUE / 20L ? Long.MAX_VALUE : seconds * 20L;
        task = SchedulerUtil.runGlobalTimer(plugin, this::flushOnline, ticks, ticks);
    }
    public void record(Player player, String job, String path, int amount, double money, int xp, double bonusMoney) {
        // A record needs a positive amount and either positive money or positive XP, so money 0
        // with XP 5 still counts.
        if (!enabled() || player == null || job == null || amount <= 0 || money <= 0.0 && xp <= 0) return;
        PlayerPeriod period = periods.computeIfAbsent(player.getUniqueId(), ignored -> new PlayerPeriod());
        // Job keys are lowercased so differently cased names merge into one entry.
        JobPeriod jp = period.jobs.computeIfAbsent(job.toLowerCase(Locale.ROOT), ignored -> new JobPeriod());
        jp.money = finiteAdd(jp.money, money);
        // Adding in long and clamping keeps XP from wrapping; negative XP adds zero.
        jp.xp = (int) Math.min(Integer.MAX_VALUE, (long) jp.xp + Math.max(0, xp));
        jp.actions = saturatingAdd(jp.actions, amount);
        // Only paths starting with "blocks." in any case count as blocks, while actions grow on
        // every record.
        if (path != null && path.toLowerCase(Locale.ROOT).startsWith("blocks.")) jp.blocks = saturatingAdd(jp.blocks, amount);
        jp.bonusMoney = finiteAdd(jp.bonusMoney, bonusMoney);
    }
    public void flushOnline() {
        if (periods.isEmpty()) return;
        List<UUID> finished = new ArrayList<>();
        for (var entry : periods.entrySet()) {
            Player player = Bukkit.getPlayer(entry.getKey());
            if (player == null || !player.isOnline()) continue;
            // Removal waits until after the loop so the map isn't changed while iterating; periods
            // below the minimums keep accumulating.
            if (send(player, entry.getValue())) finished.add(entry.getKey());
        }
        finished.forEach(periods::remove);
    }
    public boolean showCurrent(Player player) {
        PlayerPeriod period = periods.get(player.getUniqueId());
        if (period == null || period.jobs.isEmpty()) { player.sendMessage(Lang.get("earnings_summary_empty")); return false; }
        // The period isn't removed here, so the next timed flush repeats these totals.
        return send(player, period);
    }
    private boolean send(Player player, PlayerPeriod period) {
        double totalMoney = period.jobs.values().stream().mapToDouble(job -> job.money).sum();
        int totalXp = period.jobs.values().stream().mapToInt(job -> job.xp).sum();
        double minimumMoney = plugin.getConfigManager().getSettings().getDouble("earnings-summary.minimum-money", 0.01);
        if (!Double.isFinite(minimumMoney) || minimumMoney < 0.0) minimumMoney = 0.01;
        int minimumXp = Math.max(0, plugin.getConfigManager().getSettings().getInt("earnings-summary.minimum-xp", 1));
        // Sending is skipped only when both minimums are missed; with the defaults, money 0.00 and
        // XP 1 is still sent.
        if (totalMoney < minimumMoney && totalXp < minimumXp) return false;
        player.sendMessage(Lang.getNoPrefix("earnings_summary_header"));
        period.jobs.entrySet().stream().sorted(Comparator.<Map.Entry<String, JobPeriod>>comparingDouble(e -> e.getValue().money).reversed())
                .forEach(entry -> sendJob(player, entry.getKey(), entry.getValue()));
        player.sendMessage(Lang.getNoPrefix("earnings_summary_footer"));
        return true;
    }
    private void sendJob(Player player, String job, JobPeriod period) {
        String displayJob = job.substring(0, 1).toUpperCase(Locale.ROOT) + job.substring(1);
        player.sendMessage(Lang.getNoPrefix("earnings_summary_job").replace("%job%", displayJob));
        // Money is formatted by the economy when one exists, otherwise with two decimals in US
        // style.
        player.sendMessage(Lang.getNoPrefix("earnings_summary_money").replace("%money%", plugin.getEcon() != null ? plugin.getEcon().format(period.money) : String.format(Locale.US, "%.2f", period.money)));
        player.sendMessage(Lang.getNoPrefix("earnings_summary_xp").replace("%xp%", String.valueOf(period.xp)));
        // The block count is shown whenever any blocks were recorded, otherwise the total of
        // actions.
        String activity = period.blocks > 0 ? Lang.getNoPrefix("earnings_summary_blocks").replace("%amount%", String.valueOf(period.blocks)) : Lang.getNoPrefix("earnings_summary_actions").replace("%amount%", String.valueOf(period.actions));
        player.sendMessage(activity);
        // Bonus under half a cent is not shown.
        if (period.bonusMoney > 0.005) player.sendMessage(Lang.getNoPrefix("earnings_summary_bonus").replace("%bonus%", plugin.getEcon() != null ? plugin.getEcon().format(period.bonusMoney) : String.format(Locale.US, "%.2f", period.bonusMoney)));
    }
    public void shutdown() { if (task != null) task.cancel(); task = null; periods.clear(); }
    /**
     * Negative or non-finite inputs count as zero, and an infinite sum becomes Double.MAX_VALUE,
     * so totals stay finite and nonnegative.
     */
    private static double finiteAdd(double left, double right) { if (!Double.isFinite(left) || left < 0.0) left = 0.0; if (!Double.isFinite(right) || right < 0.0) right = 0.0; double result = left + right; return Double.isFinite(result) ? result : Double.MAX_VALUE; }
    /**
     * Nonpositive right returns left clamped to zero; otherwise the sum caps at Long.MAX_VALUE, so
     * MAX_VALUE minus 1 plus 5 gives MAX_VALUE.
     */
    private static long saturatingAdd(long left, long right) { if (right <= 0) return Math.max(0L, left); if (left < 0L) left = 0L; return Long.MAX_VALUE - left < right ? Long.MAX_VALUE : left + right; }
    /**
     * The flag is read on every call, so record follows config changes at once, while the timer
     * only changes on restart.
     */
    private boolean enabled() { return plugin.getConfigManager().getSettings().getBoolean("earnings-summary.enabled", true); }
    private static final class PlayerPeriod { private final Map<String, JobPeriod> jobs = new HashMap<>(); }
    private static final class JobPeriod { private double money; private double bonusMoney; private int xp; private long blocks; private long actions; }
}
