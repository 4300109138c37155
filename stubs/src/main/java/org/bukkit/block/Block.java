// Stand-in for Bukkit's Block, written from the plug-in's calls.
package org.bukkit.block;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Entity;
import org.bukkit.inventory.ItemStack;
import org.bukkit.metadata.MetadataValue;
import standin.MetaMap;

public class Block {
    private final World world;
    private final int x, y, z;
    private BlockData data = BlockData.of(Material.AIR);
    private final MetaMap meta = new MetaMap();

    public Block(World world, int x, int y, int z) { this.world = world; this.x = x; this.y = y; this.z = z; }

    public World getWorld() { return world; }
    public int getX() { return x; }
    public int getY() { return y; }
    public int getZ() { return z; }
    public Location getLocation() { return new Location(world, x, y, z); }
    public Material getType() { return data.getMaterial(); }
    public void setType(Material type) { data = BlockData.of(type); }
    public BlockData getBlockData() { return data; }
    public Biome getBiome() { return world.getBiome(x, y, z); }
    public Block getRelative(int dx, int dy, int dz) { return world.getBlockAt(x + dx, y + dy, z + dz); }
    public Block getRelative(BlockFace f) { return getRelative(f.getModX(), f.getModY(), f.getModZ()); }

    public Collection<ItemStack> getDrops(ItemStack tool, Entity entity) {
        List<ItemStack> drops = new ArrayList<>();
        // One item of the block's own type, whatever the tool, while Bukkit uses the block's loot
        // table and the tool.
        if (getType().isItem()) drops.add(new ItemStack(getType()));
        return drops;
    }
    public boolean breakNaturally(ItemStack tool) {
        if (getType().isAir()) return false;
        getDrops(tool, null).forEach(i -> world.dropItemNaturally(getLocation(), i));
        setType(Material.AIR);
        return true;
    }

    public void setMetadata(String key, MetadataValue value) { meta.set(key, value); }
    public boolean hasMetadata(String key) { return meta.has(key); }

    @Override public String toString() { return "Block{" + world.getName() + "," + x + "," + y + "," + z + "," + getType() + "}"; }
}
