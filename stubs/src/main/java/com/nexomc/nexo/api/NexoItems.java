// Stand-in for Nexo's NexoItems API as hooks/NexoItemHook reaches it by reflection: itemFromId -> builder.
package com.nexomc.nexo.api;

import org.bukkit.Bukkit;
import org.bukkit.inventory.ItemStack;
import standin.NexoPlugin;

public final class NexoItems {
    private NexoItems() {}

    /** The builder for a known id, or null. */
    public static Builder itemFromId(String id) {
        if (!(Bukkit.getPluginManager().getPlugin("Nexo") instanceof NexoPlugin nexo)) return null;
        ItemStack item = nexo.item(id);
        return item == null ? null : new Builder(item);
    }

    public static final class Builder {
        private final ItemStack item;

        Builder(ItemStack item) { this.item = item; }

        public ItemStack build() { return item.clone(); }
    }
}
