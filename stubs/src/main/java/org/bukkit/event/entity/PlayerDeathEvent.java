// Stand-in for Bukkit's PlayerDeathEvent, written from the plug-in's calls.
package org.bukkit.event.entity;

import java.util.List;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class PlayerDeathEvent extends EntityDeathEvent {
    private final String message;

    public PlayerDeathEvent(Player player, List<ItemStack> drops, String message) { super(player, drops); this.message = message; }

    @Override public Player getEntity() { return (Player) entity; }
    public String getDeathMessage() { return message; }
}
