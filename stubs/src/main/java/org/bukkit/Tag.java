// Stand-in for Bukkit's Tag, written from the plug-in's calls.
package org.bukkit;

public interface Tag<T> {
    boolean isTagged(T item);

    Tag<Material> LOGS = m -> m.name().matches(".*(_LOG|_WOOD|_HYPHAE|CRIMSON_STEM|WARPED_STEM)");
}
