// Stand-in for Bukkit's SpawnerSpawnEvent, written from the plug-in's calls.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;

public class SpawnerSpawnEvent extends EntityEvent implements Cancellable {
    public SpawnerSpawnEvent(Entity spawned) { super(spawned); }
    private boolean cancel;
    @Override public boolean isCancelled() { return cancel; }
    @Override public void setCancelled(boolean cancel) { this.cancel = cancel; }
}
