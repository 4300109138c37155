// Stand-in for Bukkit's PlayerFishEvent, written from the plug-in's calls.
package org.bukkit.event.player;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

public class PlayerFishEvent extends PlayerEvent implements Cancellable {
    public enum State { FISHING, CAUGHT_FISH, CAUGHT_ENTITY, IN_GROUND, FAILED_ATTEMPT, REEL_IN, BITE }

    private final Entity caught;
    private final State state;

    /**
     * Takes no FishHook, unlike Bukkit's constructor, which also gets the hook that was cast.
     */
    public PlayerFishEvent(Player player, Entity caught, State state) { super(player); this.caught = caught; this.state = state; }

    public Entity getCaught() { return caught; }
    public State getState() { return state; }
    private boolean cancel;
    @Override public boolean isCancelled() { return cancel; }
    @Override public void setCancelled(boolean cancel) { this.cancel = cancel; }
}
