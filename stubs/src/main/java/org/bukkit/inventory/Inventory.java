// Stand-in for Bukkit's Inventory, written from the plug-in's calls. getItem hands out the stored stack
// (changes to it show in the inventory, as on a real server); setItem stores a copy.
package org.bukkit.inventory;

import java.util.HashMap;
import org.bukkit.Material;
import org.bukkit.event.inventory.InventoryType;

public class Inventory {
    protected final ItemStack[] items;
    private final InventoryHolder holder;
    private final InventoryType type;
    private final String title;

    public Inventory(InventoryHolder holder, InventoryType type, int size, String title) {
        this.holder = holder; this.type = type; this.items = new ItemStack[size]; this.title = title;
    }

    public int getSize() { return items.length; }
    public InventoryHolder getHolder() { return holder; }
    public InventoryType getType() { return type; }
    /** The title it was created with (a real server keeps it in the view). */
    public String getTitle() { return title; }
    protected int storageSize() { return items.length; }

    public ItemStack getItem(int slot) { return items[slot]; }
    public void setItem(int slot, ItemStack item) { items[slot] = item == null || item.getType().isAir() ? null : item.clone(); }
    public ItemStack[] getContents() { return items.clone(); }
    public void setContents(ItemStack[] contents) {
        if (contents.length > items.length) throw new IllegalArgumentException("Invalid inventory size (" + contents.length + "); expected " + items.length + " or less");
        for (int i = 0; i < items.length; i++) setItem(i, i < contents.length ? contents[i] : null);
    }
    public ItemStack[] getStorageContents() { ItemStack[] r = new ItemStack[storageSize()]; System.arraycopy(items, 0, r, 0, r.length); return r; }
    public void setStorageContents(ItemStack[] contents) {
        if (contents.length > storageSize()) throw new IllegalArgumentException("Invalid inventory size (" + contents.length + "); expected " + storageSize() + " or less");
        for (int i = 0; i < storageSize(); i++) setItem(i, i < contents.length ? contents[i] : null);
    }

    public boolean contains(Material m, int amount) {
        int n = 0;
        // Counts every slot, so a PlayerInventory's armour and off hand count too; Bukkit counts
        // storage slots only.
        for (ItemStack i : items) if (i != null && i.getType() == m) n += i.getAmount();
        return n >= amount;
    }

    public HashMap<Integer, ItemStack> addItem(ItemStack... add) {
        HashMap<Integer, ItemStack> left = new HashMap<>();
        for (int k = 0; k < add.length; k++) {
            // A null element throws NullPointerException here; Bukkit checks it and throws
            // IllegalArgumentException.
            ItemStack it = add[k];
            int rest = it.getAmount(), max = it.getMaxStackSize();
            for (int i = 0; i < storageSize() && rest > 0; i++) {
                if (items[i] != null && items[i].isSimilar(it) && items[i].getAmount() < max) {
                    int n = Math.min(rest, max - items[i].getAmount());
                    items[i].setAmount(items[i].getAmount() + n);
                    rest -= n;
                }
            }
            for (int i = 0; i < storageSize() && rest > 0; i++) {
                if (items[i] == null) {
                    items[i] = it.clone();
                    items[i].setAmount(Math.min(rest, max));
                    rest -= items[i].getAmount();
                }
            }
            if (rest > 0) { ItemStack l = it.clone(); l.setAmount(rest); left.put(k, l); }
        }
        return left;
    }

    public HashMap<Integer, ItemStack> removeItem(ItemStack... remove) {
        HashMap<Integer, ItemStack> left = new HashMap<>();
        for (int k = 0; k < remove.length; k++) {
            int rest = remove[k].getAmount();
            // Takes from every slot, armour and off hand of a PlayerInventory included, while
            // Bukkit removes from storage slots only.
            for (int i = 0; i < items.length && rest > 0; i++) {
                if (items[i] != null && items[i].isSimilar(remove[k])) {
                    int n = Math.min(rest, items[i].getAmount());
                    rest -= n;
                    if (n == items[i].getAmount()) items[i] = null; else items[i].setAmount(items[i].getAmount() - n);
                }
            }
            if (rest > 0) { ItemStack l = remove[k].clone(); l.setAmount(rest); left.put(k, l); }
        }
        return left;
    }
}
