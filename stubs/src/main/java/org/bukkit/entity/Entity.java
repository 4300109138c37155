// Stand-in for Bukkit's Entity, written from the plug-in's calls.
package org.bukkit.entity;

import java.util.UUID;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.metadata.MetadataValue;
import standin.MetaMap;

public class Entity {
    private final EntityType type;
    private final UUID uuid;
    protected Location location;
    private final MetaMap meta = new MetaMap();

    public Entity(EntityType type, Location location) { this(type, location, UUID.randomUUID()); }
    protected Entity(EntityType type, Location location, UUID uuid) { this.type = type; this.location = location; this.uuid = uuid; }

    public EntityType getType() { return type; }
    public UUID getUniqueId() { return uuid; }
    public Location getLocation() { return location.clone(); }
    public World getWorld() { return location.getWorld(); }
    /**
     * Teleporting always succeeds here and fires no event, whereas Bukkit can refuse a teleport
     * and return false.
     */
    public boolean teleport(Location to) { location = to.clone(); return true; }
    public String getName() { return type.name(); }

    public void setMetadata(String key, MetadataValue value) { meta.set(key, value); }
    public boolean hasMetadata(String key) { return meta.has(key); }
}
