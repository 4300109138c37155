// Stand-in for Bukkit's HumanEntity, written from the plug-in's calls.
package org.bukkit.entity;

import java.util.UUID;
import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.PlayerInventory;

public class HumanEntity extends LivingEntity implements InventoryHolder {
    private final String name;
    private final PlayerInventory inventory = new PlayerInventory(this);
    private final Inventory crafting = new Inventory(this, InventoryType.CRAFTING, 5, "Crafting");
    private InventoryView view;
    private GameMode gameMode = GameMode.SURVIVAL;

    protected HumanEntity(String name, Location location, UUID uuid) { super(EntityType.PLAYER, location, uuid); this.name = name; }

    @Override public String getName() { return name; }
    @Override public PlayerInventory getInventory() { return inventory; }
    public GameMode getGameMode() { return gameMode; }
    public void setGameMode(GameMode mode) { gameMode = mode; }

    /** The open view; with nothing open, the player's own inventory (crafting grid on top). */
    public InventoryView getOpenInventory() { return view != null ? view : new InventoryView(crafting, this, "Crafting"); }
    public boolean hasOpenView() { return view != null; }

    public InventoryView openInventory(Inventory inv) {
        closeInventory();
        return view = new InventoryView(inv, this, inv.getTitle());
    }

    /** Opens a view without events, as the game does for its own screens (console trade/craft lines). */
    public void showView(InventoryView v) { closeInventory(); view = v; }

    public void closeInventory() {
        InventoryView old = view;
        if (old == null) return;
        view = null;
        Bukkit.getPluginManager().callEvent(new InventoryCloseEvent(old));
    }
}
