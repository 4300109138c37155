// Stand-in for Bukkit's BossBar, written from the plug-in's calls. Silent; the console's bossbar line shows it.
package org.bukkit.boss;

import java.util.ArrayList;
import java.util.List;
import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public class BossBar {
    private String title;
    private double progress = 1.0;
    private boolean visible = true;
    private final List<Player> players = new ArrayList<>();

    /**
     * Color, style and flags are dropped here, while Bukkit's bar keeps and reports them.
     */
    public BossBar(String title, BarColor color, BarStyle style, BarFlag... flags) {
        this.title = title;
        Bukkit.getServer().bossBars().add(this);
    }

    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public double getProgress() { return progress; }
    public void setProgress(double p) {
        if (p < 0 || p > 1) throw new IllegalArgumentException("Progress must be between 0.0 and 1.0 (" + p + ")");
        progress = p;
    }
    public boolean isVisible() { return visible; }
    public void setVisible(boolean visible) { this.visible = visible; }
    public synchronized void addPlayer(Player p) { if (!players.contains(p)) players.add(p); }
    public synchronized void removePlayer(Player p) { players.remove(p); }
    public synchronized void removeAll() { players.clear(); }
    public synchronized List<Player> getPlayers() { return new ArrayList<>(players); }
}
