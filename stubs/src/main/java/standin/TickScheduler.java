// Stand-in server part: Bukkit's scheduler by ticks. Time moves only by advance(n); tasks due now run
// when the console line ends (drain). Async tasks run on an executor and are waited for.
package standin;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.PriorityQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.logging.Level;
import org.bukkit.Server;
import org.bukkit.plugin.IllegalPluginAccessException;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

public final class TickScheduler implements BukkitScheduler {
    private final class Task extends BukkitTask {
        final Runnable body;
        final long period;
        long due, seq;

        Task(Plugin p, Runnable body, long delay, long period, boolean sync) {
            super(++ids, p, sync);
            this.body = body;
            this.period = period;
            this.due = now + Math.max(0, delay);
        }
    }

    private final Server server;
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "standin-async"); t.setDaemon(true); return t; });
    private final PriorityQueue<Task> queue = new PriorityQueue<>(Comparator.<Task>comparingLong(t -> t.due).thenComparingLong(t -> t.seq));
    private final List<Future<?>> running = new ArrayList<>();
    private int ids;
    private long now, seqs;

    public TickScheduler(Server server) { this.server = server; }

    public synchronized long currentTick() { return now; }

    private synchronized Task add(Plugin p, Runnable r, long delay, long period, boolean sync) {
        if (p == null || r == null) throw new IllegalArgumentException("Plugin and task cannot be null");
        if (!p.isEnabled()) throw new IllegalPluginAccessException("Plugin attempted to register task while disabled");
        Task t = new Task(p, r, delay, period == 0 ? 1 : period, sync);
        t.seq = ++seqs;
        queue.add(t);
        return t;
    }

    @Override public BukkitTask runTask(Plugin p, Runnable r) { return add(p, r, 0, -1, true); }
    @Override public BukkitTask runTaskLater(Plugin p, Runnable r, long delay) { return add(p, r, delay, -1, true); }
    @Override public BukkitTask runTaskTimer(Plugin p, Runnable r, long delay, long period) { return add(p, r, delay, period, true); }
    @Override public BukkitTask runTaskAsynchronously(Plugin p, Runnable r) { return add(p, r, 0, -1, false); }
    @Override public BukkitTask runTaskLaterAsynchronously(Plugin p, Runnable r, long delay) { return add(p, r, delay, -1, false); }
    @Override public BukkitTask runTaskTimerAsynchronously(Plugin p, Runnable r, long delay, long period) { return add(p, r, delay, period, false); }

    @Override public synchronized void cancelTask(int id) { queue.forEach(t -> { if (t.getTaskId() == id) t.cancel(); }); }
    @Override public synchronized void cancelTasks(Plugin p) { queue.forEach(t -> { if (t.getOwner() == p) t.cancel(); }); }

    /** Runs every task due at the current tick (sync ones on this thread), waiting for async ones. */
    public void drain() {
        while (true) {
            Task t;
            synchronized (this) {
                t = queue.peek();
                if (t != null && t.due <= now) queue.poll();
                else t = null;
            }
            if (t == null) {
                if (!awaitAsync()) return;
                continue;
            }
            if (t.isCancelled()) continue;
            if (t.period > 0) {
                synchronized (this) { t.due = now + t.period; t.seq = ++seqs; queue.add(t); }
            }
            Task task = t;
            if (task.isSync()) run(task);
            else synchronized (running) { running.add(pool.submit(() -> run(task))); }
        }
    }

    private void run(Task t) {
        try {
            t.body.run();
        } catch (Throwable e) {
            server.log(Level.WARNING, "Task #" + t.getTaskId() + " for " + t.getOwner().getDescription().getFullName() + " generated an exception", e);
        }
    }

    /** Waits for the async tasks started so far; true if there were any. */
    private boolean awaitAsync() {
        List<Future<?>> list;
        synchronized (running) { list = new ArrayList<>(running); running.clear(); }
        for (Future<?> f : list) {
            try { f.get(); } catch (Exception ignored) { }
        }
        return !list.isEmpty();
    }

    /** Advances time through every due moment up to now + ticks, running what falls due. */
    public void advance(long ticks) {
        long end = currentTick() + ticks;
        drain();
        while (true) {
            long next, d;
            synchronized (this) {
                next = queue.stream().filter(x -> !x.isCancelled()).mapToLong(x -> x.due).min().orElse(Long.MAX_VALUE);
                next = Math.max(now, Math.min(next, end));
                d = next - now;
                now = next;
            }
            if (d > 0) server.passTime(d);
            drain();
            if (next >= end) return;
        }
    }

    public void shutdown() {
        synchronized (this) { queue.clear(); }
        pool.shutdownNow();
    }
}
