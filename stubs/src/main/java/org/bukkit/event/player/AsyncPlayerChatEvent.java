// Stand-in for Bukkit's AsyncPlayerChatEvent, written from the plug-in's calls.
package org.bukkit.event.player;

import java.util.Set;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

public class AsyncPlayerChatEvent extends PlayerEvent implements Cancellable {
    private final Set<Player> recipients;
    private final String message;

    public AsyncPlayerChatEvent(boolean async, Player who, String message, Set<Player> recipients) {
        super(who, async); this.message = message; this.recipients = recipients;
    }

    public String getMessage() { return message; }
    /**
     * The format is fixed here, while Bukkit starts with this same pattern but lets listeners
     * replace it through setFormat.
     */
    public String getFormat() { return "<%1$s> %2$s"; }
    public Set<Player> getRecipients() { return recipients; }
    private boolean cancel;
    @Override public boolean isCancelled() { return cancel; }
    @Override public void setCancelled(boolean cancel) { this.cancel = cancel; }
}
