// Stand-in for Bukkit's InventoryDragEvent, written from the plug-in's calls.
package org.bukkit.event.inventory;

import java.util.Map;
import java.util.Set;
import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class InventoryDragEvent extends InventoryEvent implements Cancellable {
    private final Map<Integer, ItemStack> items;

    public InventoryDragEvent(InventoryView view, Map<Integer, ItemStack> items) { super(view); this.items = items; }

    public HumanEntity getWhoClicked() { return view.getPlayer(); }
    public Set<Integer> getRawSlots() { return items.keySet(); }
    private boolean cancel;
    @Override public boolean isCancelled() { return cancel; }
    @Override public void setCancelled(boolean cancel) { this.cancel = cancel; }
}
