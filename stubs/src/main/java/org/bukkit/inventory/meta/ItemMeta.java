// Stand-in for Bukkit's ItemMeta, written from the plug-in's calls.
package org.bukkit.inventory.meta;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.bukkit.Material;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.persistence.PersistentDataContainer;

public class ItemMeta implements Cloneable {
    private String displayName;
    private List<String> lore;
    private EnumSet<ItemFlag> flags = EnumSet.noneOf(ItemFlag.class);
    private Integer customModelData;
    private PersistentDataContainer pdc = new PersistentDataContainer();

    public static ItemMeta forMaterial(Material m) {
        // Only player heads and potion items get a subclass here; Bukkit's item factory has meta
        // classes for many more materials.
        return m == Material.PLAYER_HEAD ? new SkullMeta() : m.name().endsWith("POTION") ? new PotionMeta() : new ItemMeta();
    }

    public boolean hasDisplayName() { return displayName != null; }
    public String getDisplayName() { return displayName == null ? "" : displayName; }
    public void setDisplayName(String name) { displayName = name; }
    public boolean hasLore() { return lore != null && !lore.isEmpty(); }
    public List<String> getLore() { return lore == null ? null : new ArrayList<>(lore); }
    public void setLore(List<String> lore) { this.lore = lore == null ? null : new ArrayList<>(lore); }
    public void addItemFlags(ItemFlag... f) { flags.addAll(List.of(f)); }
    public boolean hasCustomModelData() { return customModelData != null; }
    /**
     * Gives 0 when unset; Bukkit throws IllegalStateException and wants hasCustomModelData checked
     * first.
     */
    public int getCustomModelData() { return customModelData == null ? 0 : customModelData; }
    public void setCustomModelData(Integer data) { customModelData = data; }
    public PersistentDataContainer getPersistentDataContainer() { return pdc; }

    @Override public ItemMeta clone() {
        try {
            ItemMeta c = (ItemMeta) super.clone();
            c.lore = lore == null ? null : new ArrayList<>(lore);
            c.flags = EnumSet.copyOf(flags);
            c.pdc = pdc.copy();
            return c;
        } catch (CloneNotSupportedException e) { throw new Error(e); }
    }
    @Override public boolean equals(Object o) { return o instanceof ItemMeta m && m.serialize().equals(serialize()); }
    @Override public int hashCode() { return serialize().hashCode(); }

    public Map<String, Object> serialize() {
        // Bukkit's map also names the meta class under "meta-type"; here the class comes from the
        // material instead.
        Map<String, Object> m = new LinkedHashMap<>();
        if (displayName != null) m.put("display-name", displayName);
        if (hasLore()) m.put("lore", new ArrayList<>(lore));
        if (!flags.isEmpty()) m.put("ItemFlags", flags.stream().map(Enum::name).toList());
        if (customModelData != null) m.put("custom-model-data", customModelData);
        if (!pdc.isEmpty()) m.put("PublicBukkitValues", pdc.toMap());
        return m;
    }

    protected void read(Map<?, ?> m) {
        if (m.get("display-name") instanceof String s) displayName = s;
        if (m.get("lore") instanceof List<?> l) lore = l.stream().map(String::valueOf).toList();
        if (m.get("ItemFlags") instanceof List<?> l) l.forEach(f -> flags.add(ItemFlag.valueOf(String.valueOf(f))));
        if (m.get("custom-model-data") instanceof Number n) customModelData = n.intValue();
        if (m.get("PublicBukkitValues") instanceof Map<?, ?> p) pdc.fromMap(p);
    }
    public static ItemMeta deserialize(Material type, Map<?, ?> m) {
        ItemMeta meta = forMaterial(type);
        meta.read(m);
        return meta;
    }
}
