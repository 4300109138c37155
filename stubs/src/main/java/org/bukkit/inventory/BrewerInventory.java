// Stand-in for Bukkit's BrewerInventory (bottles 0-2, ingredient 3), written from the plug-in's calls.
package org.bukkit.inventory;

import org.bukkit.event.inventory.InventoryType;

public class BrewerInventory extends Inventory {
    public BrewerInventory(InventoryHolder holder) { super(holder, InventoryType.BREWING, 5, "Brewing Stand"); }

    public ItemStack getIngredient() { return getItem(3); }
    public void setIngredient(ItemStack item) { setItem(3, item); }
}
