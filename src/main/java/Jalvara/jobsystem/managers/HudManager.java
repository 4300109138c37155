/*
 * Shows each player a boss bar for a while after a job reward. The bar shows their level progress
 * in that job, or the best matching job event with its time left. onReward records the job and
 * time in states and draws the bar at once. The repeating global timer started by restart then
 * redraws each tracked player on that player's scheduler, and drops players who are offline or
 * whose active window has passed. states and bossBars are concurrent maps shared by the reward
 * caller, the timer and per-player tasks. The hud.bossbar setting gates everything, and a tick
 * that finds it off clears every bar.
 */
package Jalvara.jobsystem.managers;

import Jalvara.jobsystem.JobSystem;
import Jalvara.jobsystem.utils.ProgressBarUtil;
import Jalvara.jobsystem.utils.SchedulerUtil;

import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarFlag;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.entity.Player;

public final class HudManager {
    private static final long DEFAULT_ACTIVE_MILLIS = 30_000L;

    private final JobSystem plugin;
    /**
     * Latest rewarded job and reward time per player; only players with an entry get drawn or
     * refreshed.
     */
    private final Map<UUID, HudState> states = new ConcurrentHashMap<>();
    /**
     * At most one bar per player, created lazily in update and dropped on quit, expiry or disable.
     */
    private final Map<UUID, BossBar> bossBars = new ConcurrentHashMap<>();
    private SchedulerUtil.TaskHandle task;

    public HudManager(JobSystem plugin) {
        this.plugin = plugin;
        restart();
    }

    /**
     * Cancels the old timer and detaches all bars before scheduling a new one, so a reload does
     * not keep the old timer running. states survive, so tracked players are redrawn on the next
     * tick. The interval is floored at 10 ticks, so a configured 5 becomes 10.
     */
    public synchronized void restart() {
        if (task != null) task.cancel();
        removeAll();
        if (!bossBarEnabled()) return;
        long intervalTicks = Math.max(10L, plugin.getConfigManager().getEconomy().getLong("hud.bossbar-update-ticks", 20L));
        task = SchedulerUtil.runGlobalTimer(plugin, this::tick, intervalTicks, intervalTicks);
    }

    /**
     * Unlike restart, this also forgets which players were being tracked.
     */
    public synchronized void shutdown() {
        if (task != null) task.cancel();
        task = null;
        removeAll();
        states.clear();
    }

    public void onReward(Player player, String job) {
        if (player == null || job == null || job.isBlank()) return;
        if (!bossBarEnabled()) return;
        // Each reward overwrites the previous entry, so the bar switches to the latest job and its
        // active window starts again.
        states.put(player.getUniqueId(), new HudState(job.toLowerCase(Locale.ROOT), System.currentTimeMillis()));
        // Draws now on the calling thread instead of waiting for the next tick.
        update(player);
    }

    public void handleQuit(Player player) {
        if (player == null) return;
        states.remove(player.getUniqueId());
        BossBar bar = bossBars.remove(player.getUniqueId());
        if (bar != null) bar.removePlayer(player);
    }

    /**
     * Expiry example: with hud.bossbar-active-seconds 30 the window is 30000 ms, so a reward at t
     * is dropped by a tick at t+30001. A configured 2 seconds is raised to 5000 ms.
     */
    private void tick() {
        if (!bossBarEnabled()) {
            removeAll();
            states.clear();
            return;
        }
        long now = System.currentTimeMillis();
        long activeMillis = Math.max(5_000L, plugin.getConfigManager().getEconomy().getLong("hud.bossbar-active-seconds", 30L) * 1_000L);
        for (Map.Entry<UUID, HudState> entry : states.entrySet()) {
            Player player = Bukkit.getPlayer(entry.getKey());
            if (player == null || !player.isOnline() || now - entry.getValue().lastRewardAt > activeMillis) {
                BossBar bar = bossBars.remove(entry.getKey());
                // Detaching runs on the player's scheduler; if the player object is gone, the bar
                // is just forgotten.
                if (bar != null && player != null) SchedulerUtil.runEntity(plugin, player, () -> bar.removePlayer(player));
                // The two-argument remove deletes only this exact state, so a reward that replaced
                // it during the loop is kept.
                states.remove(entry.getKey(), entry.getValue());
                continue;
            }
            SchedulerUtil.runEntity(plugin, player, () -> update(player));
        }
    }

    /**
     * A player with no XP entry for the tracked job is treated like a quit, and their bar is
     * removed.
     */
    private void update(Player player) {
        HudState state = states.get(player.getUniqueId());
        if (state == null || !player.isOnline()) return;
        DataManager.JobPlayer jobPlayer = plugin.getDataManager().getJobPlayer(player.getUniqueId());
        Integer totalXp = jobPlayer.jobs.get(state.job);
        if (totalXp == null) {
            handleQuit(player);
            return;
        }
        int level = plugin.getDataManager().getLevel(totalXp);
        int progress = plugin.getDataManager().getXpProgress(totalXp);
        // required is floored at 1 to avoid dividing by zero, and the ratio is clamped, so
        // progress 150 of 100 gives 1.0.
        int required = Math.max(1, plugin.getDataManager().getXpRequiredForNextLevel(totalXp));
        double ratio = Math.max(0D, Math.min(1D, (double) progress / required));

        Optional<JobEventManager.ActiveEvent> activeEvent = plugin.getJobEventManager() == null
                ? Optional.empty()
                : plugin.getJobEventManager().bestActiveFor(player, state.job);
        String title;
        if (activeEvent.isPresent()) {
            JobEventManager.ActiveEvent event = activeEvent.get();
            long seconds = event.remainingSeconds();
            // The XP figure comes from multipliers, which multiplies every matching active event,
            // not only the one named in the title.
            title = "§6⚡ " + event.displayName()
                    + " §8• §f" + formatDuration(seconds)
                    + " §8• §a" + formatMultiplier(plugin.getJobEventManager().multipliers(player, state.job).xpMultiplier())
                    + " XP";
        } else {
            title = "§6" + prettify(state.job)
                    + " §8• §fLv." + level
                    + " §8• §a" + ProgressBarUtil.bar(progress, required);
        }
        BossBar bar = bossBars.computeIfAbsent(player.getUniqueId(), ignored -> {
            BossBar created = Bukkit.createBossBar(title, BarColor.PURPLE, BarStyle.SEGMENTED_10, new BarFlag[0]);
            created.addPlayer(player);
            return created;
        });
        // Puts the player back on the bar if they are no longer among its viewers.
        if (!bar.getPlayers().contains(player)) bar.addPlayer(player);
        bar.setTitle(title);
        double bossProgress = ratio;
        if (activeEvent.isPresent()) {
            JobEventManager.ActiveEvent event = activeEvent.get();
            // During an event the bar fills by time left instead of XP. For example, a 15-minute
            // template with 450 s left gives 450/900 = 0.5.
            long totalSeconds = Math.max(1L, event.template().durationMinutes() * 60L);
            bossProgress = Math.max(0D, Math.min(1D, (double) event.remainingSeconds() / totalSeconds));
        }
        bar.setProgress(bossProgress);
        bar.setVisible(true);
    }

    private boolean bossBarEnabled() {
        return plugin.getConfigManager() != null
                && plugin.getConfigManager().getEconomy().getBoolean("hud.bossbar", false);
    }

    private void removeAll() {
        for (BossBar bar : bossBars.values()) {
            bar.removeAll();
        }
        bossBars.clear();
    }

    /**
     * Swaps underscores and hyphens for spaces and capitalises only the first character, so
     * "wood_cutter" becomes "Wood cutter".
     */
    private static String prettify(String value) {
        if (value == null || value.isBlank()) return "Job";
        String normalized = value.replace('_', ' ').replace('-', ' ');
        return Character.toUpperCase(normalized.charAt(0)) + normalized.substring(1);
    }

    /**
     * 125 s gives "02:05", and negative values give "00:00". Minutes are not wrapped into hours,
     * so 3725 s gives "62:05".
     */
    private static String formatDuration(long seconds) {
        long safe = Math.max(0L, seconds);
        return String.format(Locale.US, "%02d:%02d", safe / 60L, safe % 60L);
    }

    private static String formatMultiplier(double value) {
        if (!Double.isFinite(value) || value <= 0D) return "1.0x";
        // Two decimals, with ".00" dropped: 2.0 shows "2x" and 1.25 shows "1.25x". Non-finite or
        // non-positive values show "1.0x".
        return String.format(Locale.US, "%.2fx", value).replace(".00", "").replace(".0x", "x");
    }

    private record HudState(String job, long lastRewardAt) {}
}
