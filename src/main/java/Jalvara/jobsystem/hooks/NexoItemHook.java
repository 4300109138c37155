/*
 * Builds item stacks from Nexo item ids through reflection when the Nexo plugin is enabled and the
 * integration setting allows it. hook finds the itemFromId method and its target object and sets
 * available; createItem calls it, then reflectively calls build on the returned builder and hands
 * back a copy. Warnings are logged once per item id until reload clears them and hooks again.
 */
package Jalvara.jobsystem.hooks;

import Jalvara.jobsystem.JobSystem;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashSet;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;

/**
 * Optional Nexo item integration.
 *
 * <p>Uses Bukkit's plugin classloader instead of a compile-time Nexo dependency,
 * so JobSystem can still run on normal Paper/Spigot without Nexo installed.</p>
 */
public final class NexoItemHook {
    private static final String NEXO_ITEMS_CLASS = "com.nexomc.nexo.api.NexoItems";

    private final JobSystem plugin;
    private final Set<String> warnedItemIds = new HashSet<>();

    private boolean available;
    private Method itemFromIdMethod;
    private Object apiTarget;
    /**
     * Cached build method, reused while each new builder is an instance of its declaring class.
     */
    private Method buildMethod;

    public NexoItemHook(JobSystem plugin) {
        this.plugin = plugin;
        hook();
    }

    public void reload() {
        warnedItemIds.clear();
        // The cached build method is dropped because a re-hooked API may hand out builders of
        // other classes.
        buildMethod = null;
        hook();
    }

    private void hook() {
        available = false;
        itemFromIdMethod = null;
        apiTarget = null;

        if (!plugin.getConfigManager().getSettings().getBoolean("integrations.nexo.enabled", true)) {
            return;
        }
        Plugin nexo = Bukkit.getPluginManager().getPlugin("Nexo");
        if (nexo == null || !nexo.isEnabled()) {
            return;
        }

        try {
            // Loading through Nexo's own class loader reaches its API without a compile-time
            // dependency; any lookup failure leaves available false and only logs a warning.
            Class<?> apiClass = Class.forName(NEXO_ITEMS_CLASS, true, nexo.getClass().getClassLoader());
            itemFromIdMethod = apiClass.getMethod("itemFromId", String.class);
            // A non-static itemFromId is called on the object in the public static INSTANCE field;
            // for a static method apiTarget stays null, which Method.invoke ignores.
            if (!Modifier.isStatic(itemFromIdMethod.getModifiers())) {
                Field instance = apiClass.getField("INSTANCE");
                apiTarget = instance.get(null);
            }
            available = true;
            plugin.getLogger().info("Nexo detected: custom JobSystem GUI icons are enabled.");
        } catch (ReflectiveOperationException | LinkageError | SecurityException ex) {
            plugin.getLogger().warning("Nexo is installed, but its item API could not be hooked: " + ex.getMessage());
        }
    }

    public boolean isAvailable() {
        return available;
    }

    public ItemStack createItem(String itemId) {
        if (!available || itemFromIdMethod == null || itemId == null || itemId.isBlank()) {
            return null;
        }

        try {
            Object builder = itemFromIdMethod.invoke(apiTarget, itemId.trim());
            if (builder == null) {
                warnInvalidId(itemId);
                return null;
            }

            // Cache the build method and look it up again when the builder is of an unrelated class.
            if (buildMethod == null || !buildMethod.getDeclaringClass().isInstance(builder)) {
                buildMethod = builder.getClass().getMethod("build");
            }
            Object built = buildMethod.invoke(builder);
            if (!(built instanceof ItemStack stack)) {
                return null;
            }
            // A clone is returned so callers can change the stack without touching the object
            // build produced.
            return stack.clone();
        } catch (ReflectiveOperationException | LinkageError ex) {
            // Exceptions thrown inside build arrive wrapped in InvocationTargetException, a
            // ReflectiveOperationException; because unknown ids share the same warned set, each id
            // is warned about at most once across both failure kinds.
            if (warnedItemIds.add(itemId)) {
                plugin.getLogger().warning("Could not build Nexo item '" + itemId + "': " + ex.getMessage());
            }
            return null;
        }
    }

    private void warnInvalidId(String itemId) {
        if (warnedItemIds.add(itemId)) {
            plugin.getLogger().warning("Unknown Nexo item id configured as JobSystem icon: " + itemId);
        }
    }
}
