// Stand-in for Bukkit's InventoryClickEvent, written from the plug-in's calls.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class InventoryClickEvent extends InventoryEvent implements Cancellable {
    private final InventoryType.SlotType slotType;
    private final int raw;
    private final ClickType click;

    public InventoryClickEvent(InventoryView view, InventoryType.SlotType slotType, int rawSlot, ClickType click) {
        super(view); this.slotType = slotType; this.raw = rawSlot; this.click = click;
    }

    public HumanEntity getWhoClicked() { return view.getPlayer(); }
    public ClickType getClick() { return click; }
    public boolean isRightClick() { return click.isRightClick(); }
    public boolean isShiftClick() { return click.isShiftClick(); }
    public int getRawSlot() { return raw; }
    public InventoryType.SlotType getSlotType() { return slotType; }
    /**
     * Always reads the view at the raw slot, whereas Bukkit returns a stored item, null by
     * default, for clicks outside the window.
     */
    public ItemStack getCurrentItem() { return view.getItem(raw); }
    /** The console's clicks are made with an empty cursor. */
    public ItemStack getCursor() { return null; }
    private boolean cancel;
    @Override public boolean isCancelled() { return cancel; }
    @Override public void setCancelled(boolean cancel) { this.cancel = cancel; }
}
