// Stand-in for Bukkit's ItemStack, written from the plug-in's calls.
package org.bukkit.inventory;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;

public class ItemStack implements Cloneable {
    private Material type;
    private int amount;
    private ItemMeta meta;

    public ItemStack(Material type) { this(type, 1); }
    public ItemStack(Material type, int amount) { this.type = Objects.requireNonNull(type, "Material cannot be null"); this.amount = amount; }
    public ItemStack(ItemStack other) { this(other.type, other.amount); setItemMeta(other.meta); }

    public Material getType() { return type; }
    public void setType(Material type) { this.type = type; }
    public int getAmount() { return amount; }
    public void setAmount(int amount) { this.amount = amount; }
    public int getMaxStackSize() { return type.getMaxStackSize(); }

    public boolean hasItemMeta() { return meta != null && !meta.serialize().isEmpty(); }
    /** A copy of the meta, as on a real server. Null for air. */
    public ItemMeta getItemMeta() { return type.isAir() ? null : meta != null ? meta.clone() : ItemMeta.forMaterial(type); }
    /**
     * Always true and accepts any meta; Bukkit returns false when the meta doesn't fit the
     * material.
     */
    public boolean setItemMeta(ItemMeta m) { meta = m == null ? null : m.clone(); return true; }

    public boolean isSimilar(ItemStack o) {
        return o != null && o.type == type && Objects.equals(metaMap(), o.metaMap());
    }
    private Map<String, Object> metaMap() { return meta == null ? Map.of() : meta.serialize(); }

    @Override public boolean equals(Object o) { return o instanceof ItemStack i && i.amount == amount && isSimilar(i); }
    @Override public int hashCode() { return Objects.hash(type, amount, metaMap()); }
    @Override public ItemStack clone() {
        try {
            ItemStack c = (ItemStack) super.clone();
            if (meta != null) c.meta = meta.clone();
            return c;
        } catch (CloneNotSupportedException e) { throw new Error(e); }
    }
    @Override public String toString() { return "ItemStack{" + type + " x " + amount + (hasItemMeta() ? ", " + meta.serialize() : "") + "}"; }

    /** YAML form: {==: org.bukkit.inventory.ItemStack, type, amount, meta}. */
    public Map<String, Object> serialize() {
        Map<String, Object> m = new LinkedHashMap<>();
        // Bukkit's map also holds the data version under "v"; this stub writes and reads none.
        m.put("==", "org.bukkit.inventory.ItemStack");
        m.put("type", type.name());
        if (amount != 1) m.put("amount", amount);
        if (hasItemMeta()) m.put("meta", meta.serialize());
        return m;
    }
    public static ItemStack deserialize(Map<String, Object> m) {
        ItemStack i = new ItemStack(Material.valueOf(String.valueOf(m.get("type"))),
                m.get("amount") instanceof Number n ? n.intValue() : 1);
        if (m.get("meta") instanceof Map<?, ?> meta) i.meta = ItemMeta.deserialize(i.type, meta);
        return i;
    }
}
