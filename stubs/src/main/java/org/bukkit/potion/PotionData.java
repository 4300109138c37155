// Stand-in for Bukkit's PotionData, written from the plug-in's calls (read by reflection in PotionUtil).
package org.bukkit.potion;

public final class PotionData {
    private final PotionType type;
    private final boolean extended, upgraded;

    /**
     * Unchecked; Bukkit rejects both flags set, or flags the type cannot take.
     */
    public PotionData(PotionType type, boolean extended, boolean upgraded) { this.type = type; this.extended = extended; this.upgraded = upgraded; }

    public PotionType getType() { return type; }
    public boolean isExtended() { return extended; }
    public boolean isUpgraded() { return upgraded; }
    @Override public boolean equals(Object o) { return o instanceof PotionData d && d.type == type && d.extended == extended && d.upgraded == upgraded; }
    @Override public int hashCode() { return type.hashCode() * 4 + (extended ? 2 : 0) + (upgraded ? 1 : 0); }
}
