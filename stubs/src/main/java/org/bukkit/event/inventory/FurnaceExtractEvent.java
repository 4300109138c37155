// Stand-in for Bukkit's FurnaceExtractEvent, written from the plug-in's calls.
package org.bukkit.event.inventory;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.block.BlockEvent;

public class FurnaceExtractEvent extends BlockEvent {
    private final Player player;
    private final Material type;
    private final int amount;

    public FurnaceExtractEvent(Player player, Block furnace, Material type, int amount) {
        super(furnace); this.player = player; this.type = type; this.amount = amount;
    }

    public Player getPlayer() { return player; }
    public Material getItemType() { return type; }
    public int getItemAmount() { return amount; }
}
