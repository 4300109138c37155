// Stand-in for Bukkit's PluginManager: plug-ins by name, enable/disable, listeners by @EventHandler in
// priority order honouring ignoreCancelled, and callEvent.
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import org.bukkit.Server;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

public class PluginManager {
    private record Handler(Plugin plugin, Object listener, Method method, Class<?> type, EventHandler info) {}

    private final Server server;
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private final List<Handler> handlers = new CopyOnWriteArrayList<>();

    public PluginManager(Server server) { this.server = server; }

    /** Stand-in: the server adds each plug-in it loaded. */
    public synchronized void addPlugin(Plugin p) { plugins.put(p.getName(), p); }
    public synchronized Plugin getPlugin(String name) { return plugins.get(name); }
    public synchronized Plugin[] getPlugins() { return plugins.values().toArray(new Plugin[0]); }
    public boolean isPluginEnabled(String name) { Plugin p = getPlugin(name); return p != null && p.isEnabled(); }

    public void enablePlugin(Plugin p) {
        if (p.isEnabled()) return;
        server.print("[Server] Enabling " + p.getDescription().getFullName());
        try {
            ((JavaPlugin) p).setEnabled(true);
        } catch (Throwable t) {
            server.log(Level.SEVERE, "Error occurred while enabling " + p.getDescription().getFullName() + " (Is it up to date?)", t);
            disablePlugin(p);
        }
    }

    public void disablePlugin(Plugin p) {
        if (!p.isEnabled()) return;
        server.print("[Server] Disabling " + p.getDescription().getFullName());
        try {
            ((JavaPlugin) p).setEnabled(false);
        } catch (Throwable t) {
            server.log(Level.SEVERE, "Error occurred while disabling " + p.getDescription().getFullName(), t);
        }
        server.getScheduler().cancelTasks(p);
        server.getServicesManager().unregisterAll(p);
        handlers.removeIf(h -> h.plugin == p);
    }

    public void registerEvents(Listener listener, Plugin plugin) {
        if (!plugin.isEnabled()) throw new IllegalPluginAccessException("Plugin attempted to register " + listener + " while not enabled");
        Set<Method> methods = new HashSet<>(List.of(listener.getClass().getMethods()));
        methods.addAll(List.of(listener.getClass().getDeclaredMethods()));
        for (Method m : methods) {
            EventHandler info = m.getAnnotation(EventHandler.class);
            // Bad signatures are skipped silently; Bukkit logs a severe message for each and also
            // throws if the event class has no static getHandlerList.
            if (info == null || m.isBridge() || m.isSynthetic() || m.getParameterCount() != 1
                    || !Event.class.isAssignableFrom(m.getParameterTypes()[0])) continue;
            m.setAccessible(true);
            handlers.add(new Handler(plugin, listener, m, m.getParameterTypes()[0], info));
        }
    }

    public void callEvent(Event event) {
        // Bukkit also throws when an asynchronous event is fired from the primary thread.
        if (!event.isAsynchronous() && !server.isPrimaryThread()) {
            throw new IllegalStateException(event.getEventName() + " may only be triggered synchronously.");
        }
        List<Handler> all = new ArrayList<>(handlers);
        for (EventPriority priority : EventPriority.values()) {
            for (Handler h : all) {
                // Matching by isInstance reaches every superclass handler; Bukkit goes by the
                // event's HandlerList, so a superclass handler gets a subclass event only when
                // both share that list.
                if (h.info.priority() != priority || !h.type.isInstance(event)) continue;
                if (h.info.ignoreCancelled() && event instanceof Cancellable c && c.isCancelled()) continue;
                try {
                    h.method.invoke(h.listener, event);
                } catch (InvocationTargetException e) {
                    server.log(Level.SEVERE, "Could not pass event " + event.getEventName() + " to " + h.plugin.getDescription().getFullName(), e.getCause());
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }
}
