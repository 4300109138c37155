// Stand-in for Bukkit's Villager, the holder of a merchant inventory (console trade line).
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

public class Villager extends LivingEntity implements InventoryHolder {
    private Inventory inventory;

    public Villager(Location location) { super(EntityType.VILLAGER, location); }

    @Override public Inventory getInventory() { return inventory; }
    public void setInventory(Inventory inventory) { this.inventory = inventory; }
}
