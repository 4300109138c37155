// Stand-in for Bukkit's LivingEntity, written from the plug-in's calls.
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import org.bukkit.Location;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public class LivingEntity extends Entity {
    private Player killer;
    private boolean gliding;
    private final List<PotionEffect> effects = new ArrayList<>();

    public LivingEntity(EntityType type, Location location) { super(type, location); }
    protected LivingEntity(EntityType type, Location location, UUID uuid) { super(type, location, uuid); }

    public Player getKiller() { return killer; }
    public void setKiller(Player killer) { this.killer = killer; }
    public boolean isGliding() { return gliding; }
    public void setGliding(boolean gliding) { this.gliding = gliding; }

    /**
     * Always overwrites an active effect of the same type, whereas a real server does not simply
     * replace it.
     */
    public boolean addPotionEffect(PotionEffect effect) {
        removePotionEffect(effect.getType());
        return effects.add(effect);
    }
    public void removePotionEffect(PotionEffectType type) { effects.removeIf(e -> e.getType() == type); }
}
