// Stand-in for Bukkit's Player, written from the plug-in's calls. What the server sends the player prints
// as one line naming the player: [Name] chat, [Name:title], [Name:actionbar].
package org.bukkit.entity;

import java.util.EnumMap;
import java.util.Map;
import java.util.UUID;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.Server;
import org.bukkit.Sound;
import org.bukkit.Statistic;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;

public class Player extends HumanEntity implements CommandSender, OfflinePlayer {
    private final Server server;
    private final Map<Statistic, Integer> stats = new EnumMap<>(Statistic.class);
    private boolean online;
    private long firstPlayed, lastPlayed;
    private String displayName;

    public Player(Server server, String name, UUID uuid, Location location) {
        super(name, location, uuid);
        this.server = server;
        this.displayName = name;
    }

    @Override public Server getServer() { return server; }
    @Override public boolean isOnline() { return online; }
    /** Stand-in: set by the server when the player joins or quits. */
    public void setOnline(boolean on) {
        long now = System.currentTimeMillis();
        if (on && firstPlayed == 0) firstPlayed = now;
        if (!on) lastPlayed = now;
        online = on;
    }
    /** Stand-in: times kept by the server across restarts. */
    public void setPlayed(long first, long last) { firstPlayed = first; lastPlayed = last; }
    @Override public Player getPlayer() { return online ? this : null; }
    @Override public boolean hasPlayedBefore() { return firstPlayed != 0; }
    @Override public long getFirstPlayed() { return firstPlayed; }
    @Override public long getLastPlayed() { return online ? System.currentTimeMillis() : lastPlayed; }
    public String getDisplayName() { return displayName; }
    public void setDisplayName(String name) { displayName = name == null ? getName() : name; }

    @Override public boolean isOp() { return server.isOp(getUniqueId()); }
    @Override public void setOp(boolean op) { server.setOp(getUniqueId(), op); }
    @Override public boolean hasPermission(String node) { return server.hasPermission(this, node); }
    public boolean performCommand(String line) { return server.dispatchCommand(this, line); }

    @Override public void sendMessage(String message) { send("", message); }
    public void sendMessage(String... messages) { for (String m : messages) sendMessage(m); }
    /**
     * The three timing arguments are ignored here, while Bukkit uses them as the title's fade-in,
     * stay and fade-out ticks.
     */
    public void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut) {
        send(":title", (title == null ? "" : title) + (subtitle == null || subtitle.isEmpty() ? "" : " | " + subtitle));
    }
    public void sendTitle(String title, String subtitle) { sendTitle(title, subtitle, 10, 70, 20); }
    public void sendActionBar(String message) { send(":actionbar", message); }
    private void send(String channel, String message) {
        if (message == null) return;
        for (String line : message.split("\n", -1)) server.print("[" + getName() + channel + "] " + ChatColor.stripColor(line));
    }

    /**
     * Both bodies are empty here, so no sound or particle reaches anyone, while Bukkit sends them
     * to the player's client.
     */
    public void playSound(Location location, Sound sound, float volume, float pitch) {}
    public void spawnParticle(Particle particle, Location location, int count) {}

    public int getStatistic(Statistic s) { return stats.getOrDefault(s, 0); }
    /**
     * No argument checks here, whereas Bukkit rejects an amount of zero or less and a statistic
     * that needs a block, item or entity type.
     */
    public void incrementStatistic(Statistic s, int amount) { stats.merge(s, amount, Integer::sum); }

    /** Equal to any player record with the same id, as on a real server. */
    @Override public boolean equals(Object o) { return o instanceof OfflinePlayer p && getUniqueId().equals(p.getUniqueId()); }
    @Override public int hashCode() { return getUniqueId().hashCode(); }
    @Override public String toString() { return "CraftPlayer{name=" + getName() + "}"; }
}
