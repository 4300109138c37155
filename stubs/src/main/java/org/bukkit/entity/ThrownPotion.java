// Stand-in for Bukkit's ThrownPotion, written from the plug-in's calls.
package org.bukkit.entity;

import org.bukkit.inventory.ItemStack;

public class ThrownPotion extends Projectile {
    private ItemStack item;

    public ThrownPotion(LivingEntity shooter, ItemStack item) {
        super(EntityType.POTION, shooter.getLocation(), shooter);
        this.item = item;
    }

    public ItemStack getItem() { return item.clone(); }
    public void setItem(ItemStack item) { this.item = item.clone(); }
}
