// Stand-in server part: an offline player as Bukkit.getOfflinePlayer returns it (the server's records).
package standin;

import java.util.UUID;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.entity.Player;

public final class Offline implements OfflinePlayer {
    private final Server server;
    private final UUID uuid;
    private final String name;

    public Offline(Server server, UUID uuid, String name) { this.server = server; this.uuid = uuid; this.name = name; }

    private Player known() { return server.knownPlayer(uuid); }
    @Override public String getName() { return name; }
    @Override public UUID getUniqueId() { return uuid; }
    @Override public boolean isOnline() { return getPlayer() != null; }
    @Override public Player getPlayer() { return server.getPlayer(uuid); }
    @Override public boolean hasPlayedBefore() { return known() != null && known().hasPlayedBefore(); }
    @Override public long getFirstPlayed() { return known() == null ? 0 : known().getFirstPlayed(); }
    @Override public long getLastPlayed() { return known() == null ? 0 : known().getLastPlayed(); }
    @Override public boolean isOp() { return server.isOp(uuid); }
    @Override public boolean equals(Object o) { return o instanceof OfflinePlayer p && uuid.equals(p.getUniqueId()); }
    @Override public int hashCode() { return uuid.hashCode(); }
    @Override public String toString() { return "OfflinePlayer{name=" + name + "}"; }
}
