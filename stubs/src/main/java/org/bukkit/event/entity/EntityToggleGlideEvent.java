// Stand-in for Bukkit's EntityToggleGlideEvent, written from the plug-in's calls.
package org.bukkit.event.entity;

import org.bukkit.entity.LivingEntity;
import org.bukkit.event.Cancellable;

public class EntityToggleGlideEvent extends EntityEvent implements Cancellable {
    private final boolean gliding;

    public EntityToggleGlideEvent(LivingEntity who, boolean gliding) { super(who); this.gliding = gliding; }

    @Override public LivingEntity getEntity() { return (LivingEntity) entity; }
    public boolean isGliding() { return gliding; }
    private boolean cancel;
    @Override public boolean isCancelled() { return cancel; }
    @Override public void setCancelled(boolean cancel) { this.cancel = cancel; }
}
