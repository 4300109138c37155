// Stand-in for Bukkit's PlayerJoinEvent, written from the plug-in's calls.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public class PlayerJoinEvent extends PlayerEvent {
    private final String message;

    public PlayerJoinEvent(Player player, String message) { super(player); this.message = message; }

    public String getJoinMessage() { return message; }
}
