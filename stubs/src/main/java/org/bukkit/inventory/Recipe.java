// Stand-in for Bukkit's Recipe, written from the plug-in's calls (CraftItemEvent.getRecipe).
package org.bukkit.inventory;

public interface Recipe {
    ItemStack getResult();
}
