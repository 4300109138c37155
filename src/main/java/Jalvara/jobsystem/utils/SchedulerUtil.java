/*
 * Routes plugin tasks either to the classic Bukkit scheduler or to Folia's global, entity and
 * async schedulers, choosing once at class load by probing Bukkit for two Folia-only methods. Each
 * scheduling method branches on FOLIA. The classic branch wraps the returned BukkitTask, while the
 * Folia branch finds scheduler methods reflectively by name and parameter count through
 * findMethod, whose results are shared in METHOD_CACHE. Tasks are adapted into Consumer callbacks,
 * and Folia's returned task objects are wrapped so cancel is invoked reflectively. Tasks sent to
 * the global scheduler also set a thread-local flag that isGlobalThread reads.
 */
package Jalvara.jobsystem.utils;

import java.lang.reflect.Method;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * Small reflection-backed compatibility layer for Bukkit's schedulers.
 *
 * <p>Folia's region-aware schedulers are looked up reflectively, so the same build
 * runs on classic platforms when the Folia-only methods are absent.</p>
 */
public final class SchedulerUtil {

    /**
     * Keyed by the runtime class, so each scheduler implementation class gets its own entries; a
     * concurrent map because lookups come from whatever thread schedules work.
     */
    private static final ConcurrentMap<MethodKey, Method> METHOD_CACHE = new ConcurrentHashMap<>();
    /**
     * Evaluated once during class initialisation and never changes afterwards.
     */
    private static final boolean FOLIA = detectFolia();
    // Marks threads currently running a task submitted through the global region scheduler
    private static final ThreadLocal<Boolean> GLOBAL_CONTEXT = ThreadLocal.withInitial(() -> false);

    private SchedulerUtil() {
    }

    public static boolean isFolia() {
        return FOLIA;
    }

    /**
     * Returns whether the current thread is the Minecraft main thread, or, when Folia
     * is detected, a global tick thread or a task started through the global scheduler.
     */
    public static boolean isGlobalThread() {
        if (!FOLIA) {
            return Bukkit.isPrimaryThread();
        }

        // Checked before the reflective probe so that any task wrapped by globalRunnable counts as
        // global for its whole run.
        if (Boolean.TRUE.equals(GLOBAL_CONTEXT.get())) {
            return true;
        }

        try {
            // Looked up reflectively because classic Bukkit lacks this method; a result that is
            // not a Boolean is treated as false.
            Object value = findMethod(Bukkit.class, "isGlobalTickThread", 0).invoke(null);
            return value instanceof Boolean bool && bool;
        } catch (ReflectiveOperationException ignored) {
            return false;
        }
    }

    public static TaskHandle runGlobal(Plugin plugin, Runnable task) {
        if (!FOLIA) {
            return wrap(Bukkit.getScheduler().runTask(plugin, task));
        }

        try {
            Object scheduler = findMethod(Bukkit.class, "getGlobalRegionScheduler", 0).invoke(null);
            // Resolved with exact parameter types through getMethod rather than findMethod, so
            // this lookup bypasses the cache.
            Method execute = scheduler.getClass().getMethod("execute", Plugin.class, Runnable.class);
            execute.invoke(scheduler, plugin, globalRunnable(task));
            // The value returned by execute is not kept, so cancelling this handle does nothing.
            return () -> {};
        } catch (ReflectiveOperationException ex) {
            throw schedulerFailure("global task", ex);
        }
    }

    public static TaskHandle runGlobalLater(Plugin plugin, Runnable task, long delayTicks) {
        if (!FOLIA) {
            return wrap(Bukkit.getScheduler().runTaskLater(plugin, task, delayTicks));
        }

        // Folia's delayed run is clamped to at least one tick, so a delay of 0 becomes 1, whereas
        // the classic branch passes the delay unchanged.
        return invokeScheduled(BukkitSchedulerKind.GLOBAL, plugin, null, task, Math.max(1L, delayTicks), 0L);
    }

    public static TaskHandle runGlobalTimer(Plugin plugin, Runnable task, long delayTicks, long periodTicks) {
        if (!FOLIA) {
            return wrap(Bukkit.getScheduler().runTaskTimer(plugin, task, delayTicks, periodTicks));
        }

        // The period must be clamped as well, because invokeScheduled picks the repeating branch
        // only when period is greater than 0; a period of 0 would silently become a one-shot task.
        return invokeScheduled(BukkitSchedulerKind.GLOBAL, plugin, null, task,
                Math.max(1L, delayTicks), Math.max(1L, periodTicks));
    }

    public static TaskHandle runEntity(Plugin plugin, Player player, Runnable task) {
        if (!FOLIA) {
            // The player is not used here; the task runs on the main thread like any other
            // synchronous task.
            return wrap(Bukkit.getScheduler().runTask(plugin, task));
        }

        try {
            Object scheduler = findMethod(player.getClass(), "getScheduler", 0).invoke(player);
            Method method = findMethod(scheduler.getClass(), "run", 3);
            // The empty Runnable fills the scheduler's third parameter, so no extra work is done
            // in that case.
            Object scheduled = method.invoke(scheduler, plugin, consumer(task), (Runnable) () -> {});
            return wrapFolia(scheduled);
        } catch (ReflectiveOperationException ex) {
            throw schedulerFailure("entity task", ex);
        }
    }

    public static TaskHandle runEntityLater(Plugin plugin, Player player, Runnable task, long delayTicks) {
        if (!FOLIA) {
            return wrap(Bukkit.getScheduler().runTaskLater(plugin, task, delayTicks));
        }

        return invokeScheduled(BukkitSchedulerKind.ENTITY, plugin, player, task, Math.max(1L, delayTicks), 0L);
    }

    public static TaskHandle runAsync(Plugin plugin, Runnable task) {
        if (!FOLIA) {
            return wrap(Bukkit.getScheduler().runTaskAsynchronously(plugin, task));
        }

        try {
            Object scheduler = findMethod(Bukkit.class, "getAsyncScheduler", 0).invoke(null);
            Method method = findMethod(scheduler.getClass(), "runNow", 2);
            Object scheduled = method.invoke(scheduler, plugin, consumer(task));
            return wrapFolia(scheduled);
        } catch (ReflectiveOperationException ex) {
            throw schedulerFailure("async task", ex);
        }
    }

    public static TaskHandle runAsyncTimer(Plugin plugin, Runnable task, long delayTicks, long periodTicks) {
        if (!FOLIA) {
            return wrap(Bukkit.getScheduler().runTaskTimerAsynchronously(plugin, task, delayTicks, periodTicks));
        }

        try {
            Object scheduler = findMethod(Bukkit.class, "getAsyncScheduler", 0).invoke(null);
            // Folia's async scheduler works in wall-clock time, so ticks are converted to
            // milliseconds; for example, a delay of 20 ticks becomes 1000 ms.
            Method method = findMethod(scheduler.getClass(), "runAtFixedRate", 5);
            Object scheduled = method.invoke(scheduler, plugin, consumer(task),
                    ticksToMillis(delayTicks), ticksToMillis(periodTicks), TimeUnit.MILLISECONDS);
            return wrapFolia(scheduled);
        } catch (ReflectiveOperationException ex) {
            throw schedulerFailure("async repeating task", ex);
        }
    }

    /**
     * Sends a message to the console and every online player, using the thread
     * each recipient belongs to.
     */
    public static void broadcast(Plugin plugin, String message) {
        // Null arguments and blank messages are dropped without sending anything.
        if (plugin == null || message == null || message.isBlank()) {
            return;
        }

        if (!FOLIA) {
            Runnable bukkitDispatch = () -> {
                Bukkit.getConsoleSender().sendMessage(message);
                for (Player player : Bukkit.getOnlinePlayers()) {
                    player.sendMessage(message);
                }
            };
            // Sends inline when already on the main thread; otherwise the dispatch hops there
            // through runGlobal.
            if (Bukkit.isPrimaryThread()) {
                bukkitDispatch.run();
            } else {
                runGlobal(plugin, bukkitDispatch);
            }
            return;
        }

        // The console message goes out from the global context, but each player's message is
        // scheduled on that player's own entity scheduler.
        Runnable dispatch = () -> {
            Bukkit.getConsoleSender().sendMessage(message);
            for (Player player : Bukkit.getOnlinePlayers()) {
                runEntity(plugin, player, () -> player.sendMessage(message));
            }
        };
        // Because isGlobalThread also honours the thread-local flag, a broadcast issued from
        // inside a runGlobal task runs inline instead of being queued again.
        if (isGlobalThread()) {
            dispatch.run();
        } else {
            runGlobal(plugin, dispatch);
        }
    }

    public interface TaskHandle {
        void cancel();
    }

    private enum BukkitSchedulerKind {
        GLOBAL,
        ENTITY
    }

    /**
     * When period is greater than 0 a repeating task is created, otherwise a delayed one. The
     * global methods take one parameter fewer than the entity ones, since the entity variants
     * receive an extra empty Runnable, which is why the arities differ (4 versus 5, 3 versus 4).
     * Only global tasks are wrapped with globalRunnable.
     */
    private static TaskHandle invokeScheduled(BukkitSchedulerKind kind, Plugin plugin, Player player,
                                              Runnable task, long delay, long period) {
        try {
            Object scheduler = kind == BukkitSchedulerKind.GLOBAL
                    ? findMethod(Bukkit.class, "getGlobalRegionScheduler", 0).invoke(null)
                    : findMethod(player.getClass(), "getScheduler", 0).invoke(player);

            Object scheduled;
            if (period > 0) {
                if (kind == BukkitSchedulerKind.GLOBAL) {
                    Method method = findMethod(scheduler.getClass(), "runAtFixedRate", 4);
                    scheduled = method.invoke(scheduler, plugin, consumer(globalRunnable(task)), delay, period);
                } else {
                    Method method = findMethod(scheduler.getClass(), "runAtFixedRate", 5);
                    scheduled = method.invoke(scheduler, plugin, consumer(task), (Runnable) () -> {}, delay, period);
                }
            } else {
                if (kind == BukkitSchedulerKind.GLOBAL) {
                    Method method = findMethod(scheduler.getClass(), "runDelayed", 3);
                    scheduled = method.invoke(scheduler, plugin, consumer(globalRunnable(task)), delay);
                } else {
                    Method method = findMethod(scheduler.getClass(), "runDelayed", 4);
                    scheduled = method.invoke(scheduler, plugin, consumer(task), (Runnable) () -> {}, delay);
                }
            }
            return wrapFolia(scheduled);
        } catch (ReflectiveOperationException ex) {
            // Produces messages such as "global scheduled task" or "entity scheduled task".
            throw schedulerFailure(kind.name().toLowerCase() + " scheduled task", ex);
        }
    }

    private static Consumer<Object> consumer(Runnable task) {
        // The task object that Folia passes to the callback is discarded.
        return ignored -> task.run();
    }

    private static Runnable globalRunnable(Runnable task) {
        return () -> {
            // The previous value is restored rather than reset to false, so nested wrapped tasks
            // do not clear the flag early; the finally block restores it even if the task throws.
            boolean previous = Boolean.TRUE.equals(GLOBAL_CONTEXT.get());
            GLOBAL_CONTEXT.set(true);
            try {
                task.run();
            } finally {
                GLOBAL_CONTEXT.set(previous);
            }
        };
    }

    /**
     * Non-positive tick counts become 1 ms, and 3 ticks become 150 ms. The threshold is
     * Long.MAX_VALUE / 50, the largest count whose product still fits in a long.
     */
    private static long ticksToMillis(long ticks) {
        if (ticks <= 0) {
            return 1L;
        }
        // Clamp instead of overflowing when converting ticks (50 ms each) to milliseconds
        return Math.max(1L, ticks > 184467440737095516L ? Long.MAX_VALUE : ticks * 50L);
    }

    /**
     * Only public methods are searched, because getMethods is used, and the first match by name
     * and parameter count is taken. putIfAbsent keeps whichever result was stored first when
     * threads race, so every caller gets the same Method.
     */
    private static Method findMethod(Class<?> type, String name, int parameterCount) throws NoSuchMethodException {
        MethodKey key = new MethodKey(type, name, parameterCount);
        Method cached = METHOD_CACHE.get(key);
        if (cached != null) return cached;

        for (Method method : type.getMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == parameterCount) {
                Method existing = METHOD_CACHE.putIfAbsent(key, method);
                return existing == null ? method : existing;
            }
        }
        // Failed lookups are not cached, so each later call scans the type's methods again.
        throw new NoSuchMethodException(type.getName() + "#" + name + "/" + parameterCount);
    }

    private static TaskHandle wrap(BukkitTask task) {
        return task::cancel;
    }

    private static TaskHandle wrapFolia(Object task) {
        // A null result yields a handle whose cancel does nothing.
        if (task == null) {
            return () -> {};
        }
        return () -> {
            try {
                findMethod(task.getClass(), "cancel", 0).invoke(task);
            } catch (ReflectiveOperationException e) {
                // Cancellation is best effort
            }
        };
    }

    /**
     * Folia is assumed only when both scheduler accessors exist on Bukkit.
     */
    private static boolean detectFolia() {
        try {
            Bukkit.class.getMethod("getGlobalRegionScheduler");
            Bukkit.class.getMethod("getAsyncScheduler");
            return true;
        } catch (NoSuchMethodException ignored) {
            return false;
        }
    }

    private static IllegalStateException schedulerFailure(String type, Exception ex) {
        return new IllegalStateException("Could not schedule " + type + " on Folia", ex);
    }

    /**
     * Record equality makes the key compare by class, name and count together.
     */
    private record MethodKey(Class<?> type, String name, int parameterCount) {
    }
}
