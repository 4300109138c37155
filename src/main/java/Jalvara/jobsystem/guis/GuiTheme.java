/*
 * Supplies shared GUI styling: frame paints every slot with border panes, navigation puts back,
 * home and close buttons in the bottom row, and the other methods map meanings such as active
 * status or admin actions to icon materials. frame overwrites every slot, so it must run before
 * navigation and before any content is placed, or it erases them.
 */
package Jalvara.jobsystem.guis;

import Jalvara.jobsystem.JobSystem;
import Jalvara.jobsystem.utils.Lang;

import org.bukkit.Material;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/**
 * Centralized visual language for GUIs.
 * Keeps menu icon choices and frames consistent without scattering style decisions across classes.
 */
public final class GuiTheme {
    private GuiTheme() {
    }

    /**
     * Works in rows of nine: every slot first gets the dark pane, then the first row and, with at
     * least two rows, the last row get the accent pane; a null inventory is ignored. For 27 slots,
     * 0-8 and 18-26 become accent and 9-17 stay dark.
     */
    public static void frame(Inventory inventory) {
        if (inventory == null) {
            return;
        }
        ItemStack background = GuiBuilder.createGuiItem(Material.BLACK_STAINED_GLASS_PANE, " ");
        ItemStack accent = GuiBuilder.createGuiItem(Material.PURPLE_STAINED_GLASS_PANE, " ");
        for (int i = 0; i < inventory.getSize(); i++) {
            inventory.setItem(i, background);
        }
        if (inventory.getSize() >= 9) {
            for (int i = 0; i < 9; i++) {
                inventory.setItem(i, accent);
            }
        }
        if (inventory.getSize() >= 18) {
            int lastRow = inventory.getSize() - 9;
            for (int i = lastRow; i < inventory.getSize(); i++) {
                inventory.setItem(i, accent);
            }
        }
        // For each middle row, sets the left and right edge slots (row*9 and row*9+8) to the dark
        // pane; with 27 slots only row 1 qualifies, giving slots 9 and 17.
        for (int row = 1; row < (inventory.getSize() / 9) - 1; row++) {
            inventory.setItem(row * 9, background);
            inventory.setItem(row * 9 + 8, background);
        }
    }

    public static void navigation(Inventory inventory, JobSystem plugin, boolean back) {
        if (inventory == null || inventory.getSize() < 9) {
            return;
        }
        // The bottom row starts at size minus nine, so in a 54-slot inventory the back, home and
        // close items land in slots 45, 49 and 53, replacing the accent panes from frame.
        int base = inventory.getSize() - 9;
        if (back) {
            inventory.setItem(base, GuiBuilder.createBackItem(plugin));
        }
        inventory.setItem(base + 4, GuiBuilder.createActionItem(plugin, Material.NETHER_STAR, Lang.getNoPrefix("gui_nav_home"), "home", Lang.getNoPrefix("gui_nav_home_lore")));
        inventory.setItem(base + 8, GuiBuilder.createActionItem(plugin, Material.BARRIER, Lang.getNoPrefix("gui_nav_close"), "close", Lang.getNoPrefix("gui_nav_close_lore")));
    }

    public static Material status(boolean active) {
        return active ? Material.LIME_DYE : Material.GRAY_DYE;
    }

    public static Material warning() {
        return Material.YELLOW_DYE;
    }

    public static Material admin() {
        return Material.REDSTONE;
    }

    public static Material info() {
        return Material.BOOK;
    }
}
