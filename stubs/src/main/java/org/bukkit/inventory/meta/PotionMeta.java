// Stand-in for Bukkit's PotionMeta, written from the plug-in's calls (both the type and the older data getter).
package org.bukkit.inventory.meta;

import java.util.Map;
import org.bukkit.potion.PotionData;
import org.bukkit.potion.PotionType;

public class PotionMeta extends ItemMeta {
    private PotionData data = new PotionData(PotionType.WATER, false, false);

    public PotionType getBasePotionType() { return data.getType(); }
    public PotionData getBasePotionData() { return data; }
    public void setBasePotionData(PotionData data) { this.data = data; }

    @Override public Map<String, Object> serialize() {
        Map<String, Object> m = super.serialize();
        if (data.getType() != PotionType.WATER || data.isExtended() || data.isUpgraded()) {
            // Bukkit writes one namespaced potion id here, folding in long and strong variants,
            // without extended or upgraded keys.
            m.put("potion-type", data.getType().name());
            if (data.isExtended()) m.put("extended", true);
            if (data.isUpgraded()) m.put("upgraded", true);
        }
        return m;
    }
    @Override protected void read(Map<?, ?> m) {
        super.read(m);
        if (m.get("potion-type") != null) data = new PotionData(PotionType.valueOf(String.valueOf(m.get("potion-type"))),
                Boolean.TRUE.equals(m.get("extended")), Boolean.TRUE.equals(m.get("upgraded")));
    }
}
