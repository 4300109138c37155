// Stand-in for Bukkit's CraftItemEvent, written from the plug-in's calls.
package org.bukkit.event.inventory;

import org.bukkit.inventory.CraftingInventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.Recipe;

public class CraftItemEvent extends InventoryClickEvent {
    private final Recipe recipe;

    public CraftItemEvent(Recipe recipe, InventoryView view, InventoryType.SlotType type, int slot, ClickType click) {
        super(view, type, slot, click); this.recipe = recipe;
    }

    public Recipe getRecipe() { return recipe; }
    @Override public CraftingInventory getInventory() { return (CraftingInventory) super.getInventory(); }
}
