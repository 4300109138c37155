// Stand-in for Bukkit's PlayerTeleportEvent, written from the plug-in's calls.
package org.bukkit.event.player;

import org.bukkit.Location;
import org.bukkit.entity.Player;

public class PlayerTeleportEvent extends PlayerMoveEvent {
    public enum TeleportCause { COMMAND, PLUGIN, NETHER_PORTAL, END_PORTAL, ENDER_PEARL, SPECTATE, UNKNOWN }

    public PlayerTeleportEvent(Player player, Location from, Location to, TeleportCause cause) { super(player, from, to); }
}
