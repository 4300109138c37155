// Stand-in for Bukkit's World, written from the plug-in's calls: blocks, biomes, time, weather, drops and
// structures placed from the console (found by locateNearestStructure).
package org.bukkit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import org.bukkit.block.Biome;
import org.bukkit.block.Block;
import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;

public class World {
    public enum Environment { NORMAL, NETHER, THE_END }

    private final String name;
    private final Environment environment;
    private final UUID uid;
    private final Map<String, Block> blocks = new HashMap<>();
    private final Map<String, Biome> biomes = new HashMap<>();
    private final List<Object[]> structures = new ArrayList<>();
    private long time;
    private boolean storm;

    public World(String name, Environment environment) {
        this.name = name;
        this.environment = environment;
        this.uid = UUID.nameUUIDFromBytes(("World:" + name).getBytes());
    }

    public String getName() { return name; }
    public UUID getUID() { return uid; }
    public Environment getEnvironment() { return environment; }
    public long getTime() { return time % 24000; }
    public void setTime(long t) { time = (time - time % 24000) + ((t % 24000) + 24000) % 24000; }
    public long getFullTime() { return time; }
    public void setFullTime(long t) { time = t; }
    public void setStorm(boolean s) { storm = s; }
    /**
     * A fixed spawn point here, while Bukkit returns the world's own spawn location.
     */
    public Location getSpawnLocation() { return new Location(this, 0.5, 64, 0.5); }

    public Block getBlockAt(int x, int y, int z) {
        // Blocks start as air the first time they are asked for, unlike Bukkit, which gives the
        // generated terrain.
        return blocks.computeIfAbsent(x + "," + y + "," + z, k -> new Block(this, x, y, z));
    }
    public Block getBlockAt(Location l) { return getBlockAt(l.getBlockX(), l.getBlockY(), l.getBlockZ()); }

    /** Biomes are kept per chunk; a chunk never set has the world's own biome. */
    public Biome getBiome(int x, int y, int z) {
        Biome b = biomes.get((x >> 4) + "," + (z >> 4));
        return b != null ? b : environment == Environment.NETHER ? Biome.NETHER_WASTES
                : environment == Environment.THE_END ? Biome.THE_END : Biome.PLAINS;
    }
    public void setBiome(int x, int y, int z, Biome b) { biomes.put((x >> 4) + "," + (z >> 4), b); }

    public Item dropItem(Location l, ItemStack item) {
        // Only prints the drop to the console here, while Bukkit spawns the item into the world.
        Bukkit.getServer().print("[" + name + "] drop " + item.getType() + " x" + item.getAmount()
                + " at " + l.getBlockX() + "," + l.getBlockY() + "," + l.getBlockZ());
        return new Item(l.clone(), item.clone());
    }
    public Item dropItemNaturally(Location l, ItemStack item) { return dropItem(l, item); }
    /**
     * Sounds and particles do nothing here, while Bukkit sends them to nearby players.
     */
    public void playSound(Location l, Sound sound, float volume, float pitch) {}
    public void spawnParticle(Particle p, Location l, int count, double dx, double dy, double dz, double extra) {}
    public void spawnParticle(Particle p, Location l, int count, double dx, double dy, double dz) {}
    public void spawnParticle(Particle p, Location l, int count) {}

    /** Console: a structure of this type stands at x/z. */
    public void addStructure(StructureType type, int x, int z) { structures.add(new Object[]{type, x, z}); }

    /** The nearest structure of the type within radius chunks of origin, or null. */
    public Location locateNearestStructure(Location origin, StructureType type, int radius, boolean findUnexplored) {
        Location best = null;
        // Only structures added from the console are found, and findUnexplored is ignored, while
        // Bukkit searches the generated world.
        for (Object[] s : structures) {
            int x = (int) s[1], z = (int) s[2];
            if (s[0] != type || Math.abs((x >> 4) - (origin.getBlockX() >> 4)) > radius
                    || Math.abs((z >> 4) - (origin.getBlockZ() >> 4)) > radius) continue;
            Location l = new Location(this, x, origin.getY(), z);
            if (best == null || l.distanceSquared(origin) < best.distanceSquared(origin)) best = l;
        }
        return best;
    }

    @Override public String toString() { return "World{name=" + name + "}"; }
}
