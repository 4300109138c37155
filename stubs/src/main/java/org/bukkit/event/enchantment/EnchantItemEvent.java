// Stand-in for Bukkit's EnchantItemEvent, written from the plug-in's calls.
package org.bukkit.event.enchantment;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.inventory.InventoryEvent;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class EnchantItemEvent extends InventoryEvent implements Cancellable {
    private final Player enchanter;
    private final ItemStack item;
    private final int cost;

    public EnchantItemEvent(Player enchanter, InventoryView view, ItemStack item, int cost) {
        super(view); this.enchanter = enchanter; this.item = item; this.cost = cost;
    }

    public Player getEnchanter() { return enchanter; }
    public ItemStack getItem() { return item; }
    public int getExpLevelCost() { return cost; }
    private boolean cancel;
    @Override public boolean isCancelled() { return cancel; }
    @Override public void setCancelled(boolean cancel) { this.cancel = cancel; }
}
