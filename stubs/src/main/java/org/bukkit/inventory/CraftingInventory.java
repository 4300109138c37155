// Stand-in for Bukkit's CraftingInventory, written from the plug-in's calls: slot 0 holds the result,
// slots 1-9 the crafting grid.
package org.bukkit.inventory;

import org.bukkit.event.inventory.InventoryType;

public class CraftingInventory extends Inventory {
    public CraftingInventory(InventoryHolder holder, String title) { super(holder, InventoryType.WORKBENCH, 10, title); }

    public ItemStack[] getMatrix() { ItemStack[] grid = new ItemStack[9]; System.arraycopy(items, 1, grid, 0, 9); return grid; }
}
