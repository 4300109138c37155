// Stand-in for Bukkit's BrewEvent, written from the plug-in's calls.
package org.bukkit.event.inventory;

import java.util.List;
import org.bukkit.block.Block;
import org.bukkit.event.Cancellable;
import org.bukkit.event.block.BlockEvent;
import org.bukkit.inventory.BrewerInventory;
import org.bukkit.inventory.ItemStack;

public class BrewEvent extends BlockEvent implements Cancellable {
    private final BrewerInventory contents;
    private final List<ItemStack> results;

    public BrewEvent(Block brewer, BrewerInventory contents, List<ItemStack> results) {
        super(brewer); this.contents = contents; this.results = results;
    }

    public BrewerInventory getContents() { return contents; }
    public List<ItemStack> getResults() { return results; }
    private boolean cancel;
    @Override public boolean isCancelled() { return cancel; }
    @Override public void setCancelled(boolean cancel) { this.cancel = cancel; }
}
