// Stand-in for Bukkit's InventoryView: the open top inventory over the player's own (raw slots count the
// top first, then the player's storage 9-35 and the hot bar 0-8).
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;

public class InventoryView {
    private final Inventory top;
    private final HumanEntity player;
    private String title;

    public InventoryView(Inventory top, HumanEntity player, String title) { this.top = top; this.player = player; this.title = title; }

    public Inventory getTopInventory() { return top; }
    public PlayerInventory getBottomInventory() { return player.getInventory(); }
    public HumanEntity getPlayer() { return player; }
    public InventoryType getType() { return top.getType(); }
    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public int countSlots() { return top.getSize() + 36; }

    /**
     * No upper bound here; Bukkit throws IllegalArgumentException for slots past countSlots.
     */
    public Inventory getInventory(int raw) { return raw < 0 ? null : raw < top.getSize() ? top : getBottomInventory(); }
    public int convertSlot(int raw) {
        if (raw < top.getSize()) return raw;
        int i = raw - top.getSize();
        return i < 27 ? i + 9 : i - 27;
    }
    public ItemStack getItem(int raw) { Inventory i = getInventory(raw); return i == null ? null : i.getItem(convertSlot(raw)); }
    public void setItem(int raw, ItemStack item) { Inventory i = getInventory(raw); if (i != null) i.setItem(convertSlot(raw), item); }
    public InventoryType.SlotType getSlotType(int raw) {
        if (raw < 0) return InventoryType.SlotType.OUTSIDE;
        if (raw >= top.getSize()) return raw - top.getSize() >= 27 ? InventoryType.SlotType.QUICKBAR : InventoryType.SlotType.CONTAINER;
        InventoryType t = top.getType();
        // Bukkit also gives CRAFTING for grid slots and FUEL for a furnace's fuel slot, where this
        // stub says CONTAINER.
        boolean result = raw == 0 && (t == InventoryType.WORKBENCH || t == InventoryType.CRAFTING)
                || raw == 2 && (t == InventoryType.MERCHANT || t == InventoryType.FURNACE || t == InventoryType.SMOKER || t == InventoryType.BLAST_FURNACE);
        return result ? InventoryType.SlotType.RESULT : InventoryType.SlotType.CONTAINER;
    }
}
