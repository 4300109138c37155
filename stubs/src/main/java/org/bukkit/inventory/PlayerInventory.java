// Stand-in for Bukkit's PlayerInventory, written from the plug-in's calls: 36 storage slots (0-8 hot bar),
// boots 36, leggings 37, chestplate 38, helmet 39, off hand 40.
package org.bukkit.inventory;

import org.bukkit.Material;
import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;

public class PlayerInventory extends Inventory {
    private int held;

    public PlayerInventory(HumanEntity owner) { super(owner, InventoryType.PLAYER, 41, "Inventory"); }

    @Override protected int storageSize() { return 36; }
    private ItemStack orAir(int slot) { return items[slot] != null ? items[slot] : new ItemStack(Material.AIR); }

    /**
     * No range check; Bukkit throws IllegalArgumentException for slots outside 0-8.
     */
    public void setHeldItemSlot(int slot) { held = slot; }
    public ItemStack getItemInMainHand() { return orAir(held); }
    public void setItemInMainHand(ItemStack item) { setItem(held, item); }
    public ItemStack getItemInOffHand() { return orAir(40); }
    public ItemStack getBoots() { return items[36]; }
    public ItemStack getLeggings() { return items[37]; }
    public ItemStack getChestplate() { return items[38]; }
    public ItemStack getHelmet() { return items[39]; }
}
