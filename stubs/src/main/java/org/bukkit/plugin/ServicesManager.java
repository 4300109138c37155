// Stand-in for Bukkit's ServicesManager, written from the plug-in's calls.
package org.bukkit.plugin;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class ServicesManager {
    private final List<RegisteredServiceProvider<?>> providers = new ArrayList<>();

    /**
     * Registering fires no ServiceRegisterEvent here, unlike Bukkit, whose services manager calls
     * one per registration.
     */
    public synchronized <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority) {
        providers.add(new RegisteredServiceProvider<>(service, provider, priority, plugin));
    }

    @SuppressWarnings("unchecked")
    public synchronized <T> RegisteredServiceProvider<T> getRegistration(Class<T> service) {
        return (RegisteredServiceProvider<T>) providers.stream().filter(p -> p.getService() == service)
                .max(Comparator.comparing(RegisteredServiceProvider::getPriority)).orElse(null);
    }

    public <T> T load(Class<T> service) {
        RegisteredServiceProvider<T> r = getRegistration(service);
        return r == null ? null : r.getProvider();
    }

    public synchronized void unregisterAll(Plugin plugin) { providers.removeIf(p -> p.getPlugin() == plugin); }
    public synchronized void unregister(Class<?> service, Object provider) {
        providers.removeIf(p -> p.getService() == service && p.getProvider() == provider);
    }
}
