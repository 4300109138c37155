// Stand-in for Bukkit's InventoryHolder, written from the plug-in's calls.
package org.bukkit.inventory;

public interface InventoryHolder {
    Inventory getInventory();
}
