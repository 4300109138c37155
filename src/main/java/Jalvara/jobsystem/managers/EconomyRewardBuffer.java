/*
 * Buffers money and XP rewards per player UUID and pays them out in batches on a repeating global
 * timer. addReward merges each new reward into the player's pending entry. flushOnline removes
 * each entry, deposits its money, optionally shows an action-bar summary to the player if online,
 * and writes an audit line. A failed deposit puts the money back for a later flush. The
 * constructor calls restart to start the timer, and shutdown cancels it and then flushes what is
 * left.
 */
package Jalvara.jobsystem.managers;

import Jalvara.jobsystem.JobSystem;
import Jalvara.jobsystem.utils.ActionBarUtil;
import Jalvara.jobsystem.utils.EconomyTransactions;
import Jalvara.jobsystem.utils.Lang;
import Jalvara.jobsystem.utils.SchedulerUtil;

import java.util.ArrayList;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

public final class EconomyRewardBuffer {
    private final JobSystem plugin;
    private final Map<UUID, PendingReward> pendingRewards = new ConcurrentHashMap<>();
    private SchedulerUtil.TaskHandle flushTask;

    public EconomyRewardBuffer(JobSystem plugin) {
        this.plugin = plugin;
        restart();
    }

    public void restart() {
        // Cancelling first keeps a reload from leaving two timers running.
        if (flushTask != null) flushTask.cancel();
        long configured = plugin.getConfigManager().getSettings().getLong("performance.reward-buffer-flush-ticks", 80L);
        // Clamps the interval to 20..72000 ticks, so a setting of 5 becomes 20, 100000 becomes
        // 72000, and a missing key gives 80.
        long intervalTicks = Math.max(20L, Math.min(72000L, configured));
        flushTask = SchedulerUtil.runGlobalTimer(plugin, this::flushOnline, intervalTicks, intervalTicks);
    }

    public void shutdown() {
        if (flushTask != null) {
            flushTask.cancel();
            flushTask = null;
        }
        flushAll();
    }

    public void addReward(Player player, double money, String job, String path, int xp, int level, String progressBar) {
        // NaN, infinite or negative money counts as 0, and negative XP counts as 0, so a call
        // carrying nothing is dropped before it touches the map.
        money = Double.isFinite(money) && money > 0D ? money : 0D;
        xp = Math.max(0, xp);
        if (money <= 0 && xp <= 0) return;
        UUID uuid = player.getUniqueId();
        double safeMoney = money;
        int safeXp = xp;
        // compute updates each key atomically, so concurrent rewards for the same player add up
        // without losing any.
        pendingRewards.compute(uuid, (ignored, reward) -> {
            if (reward == null) reward = new PendingReward(player.getName());
            double combinedMoney = reward.money + safeMoney;
            // If the sum overflows to infinity, it is held at Double.MAX_VALUE.
            reward.money = Double.isFinite(combinedMoney) ? combinedMoney : Double.MAX_VALUE;
            // Adding in long keeps the sum from wrapping, so Integer.MAX_VALUE - 1 plus 5 is
            // capped at Integer.MAX_VALUE.
            reward.xp = (int) Math.min(Integer.MAX_VALUE, (long) reward.xp + safeXp);
            // Money and XP are running totals, but these fields keep only the most recent reward's
            // job, path, level and bar for the summary.
            reward.lastJob = job;
            reward.lastPath = path;
            reward.lastLevel = level;
            reward.lastProgressBar = progressBar;
            return reward;
        });
    }

    public void flushOnline() {
        if (pendingRewards.isEmpty()) return;
        // Iterates over a snapshot, and the two-argument remove claims an entry only while it
        // still maps to that same object, so an entry already taken is skipped.
        for (Map.Entry<UUID, PendingReward> entry : new ArrayList<>(pendingRewards.entrySet())) {
            UUID uuid = entry.getKey();
            PendingReward reward = entry.getValue();
            if (!pendingRewards.remove(uuid, reward)) continue;
            OfflinePlayer offlinePlayer = Bukkit.getOfflinePlayer(uuid);
            // An entry with only XP skips the deposit and goes straight to the summary and audit
            // steps.
            if (reward.money > 0 && !EconomyTransactions.deposit(plugin, offlinePlayer, reward.money)) {
                // Deposit failed: put the money back into the buffer for the next flush.
                pendingRewards.compute(uuid, (ignored, retry) -> {
                    // Adds onto any reward that was buffered after this entry was removed.
                    if (retry == null) retry = new PendingReward(reward.playerName);
                    double retriedMoney = retry.money + reward.money;
                    retry.money = Double.isFinite(retriedMoney) ? retriedMoney : Double.MAX_VALUE;
                    retry.lastJob = reward.lastJob;
                    retry.lastPath = reward.lastPath;
                    retry.lastLevel = reward.lastLevel;
                    retry.lastProgressBar = reward.lastProgressBar;
                    return retry;
                });
                continue;
            }
            Player online = Bukkit.getPlayer(uuid);
            boolean flushActionbar = plugin.getConfigManager().getSettings().getBoolean("reward.actionbar-flush-summary", false);
            if (flushActionbar && online != null && online.isOnline()) {
                String moneyText = plugin.getEcon() != null ? plugin.getEcon().format(reward.money) : String.format("%.2f", reward.money);
                String actionbar = Lang.getNoPrefix("actionbar")
                        .replace("%job%", reward.lastJob)
                        .replace("%money%", moneyText)
                        .replace("%level%", String.valueOf(reward.lastLevel))
                        .replace("%bar%", reward.lastProgressBar)
                        .replace("%xp%", String.valueOf(reward.xp));
                boolean fallbackToChat = plugin.getConfigManager().getSettings().getBoolean("messages.actionbar-fallback-chat", false);
                ActionBarUtil.send(online, actionbar, fallbackToChat);
            }
            // Logs each entry that got past the deposit step, including XP-only ones.
            plugin.getAuditLogManager().job(reward.playerName + " earned " + reward.money + " buffered from " + reward.lastJob + " " + reward.lastPath + " (xp=" + reward.xp + ")");
        }
    }

    public void flushAll() {
        flushOnline();
    }

    /**
     * Mutable totals for one player.
     */
    private static final class PendingReward {
        private final String playerName;
        private double money;
        private int xp;
        private String lastJob = "unknown";
        private String lastPath = "unknown";
        private int lastLevel = 1;
        private String lastProgressBar = "";

        private PendingReward(String playerName) {
            this.playerName = playerName;
        }
    }
}
