// Stand-in for Bukkit's BlockData, written from the plug-in's calls.
package org.bukkit.block.data;

import java.util.Map;
import org.bukkit.Material;

public class BlockData implements Cloneable {
    private static final Map<String, Integer> MAX_AGE = Map.ofEntries(Map.entry("WHEAT", 7), Map.entry("CARROTS", 7),
            Map.entry("POTATOES", 7), Map.entry("BEETROOTS", 3), Map.entry("NETHER_WART", 3), Map.entry("COCOA", 2),
            Map.entry("SWEET_BERRY_BUSH", 3), Map.entry("MELON_STEM", 7), Map.entry("PUMPKIN_STEM", 7),
            Map.entry("SUGAR_CANE", 15), Map.entry("CACTUS", 15), Map.entry("KELP", 25), Map.entry("BAMBOO", 1),
            Map.entry("TORCHFLOWER_CROP", 1), Map.entry("PITCHER_CROP", 4), Map.entry("FIRE", 15));
    private final Material material;

    protected BlockData(Material material) { this.material = material; }

    /** Crops and other growing blocks get Ageable data, fully grown. */
    public static BlockData of(Material m) {
        Integer max = MAX_AGE.get(m.name());
        // New growing data starts fully grown here, whereas Bukkit's default data for these blocks
        // has age 0.
        return max == null ? new BlockData(m) : new Ageable(m, max);
    }

    public Material getMaterial() { return material; }
    @Override public BlockData clone() {
        try { return (BlockData) super.clone(); } catch (CloneNotSupportedException e) { throw new Error(e); }
    }
}
