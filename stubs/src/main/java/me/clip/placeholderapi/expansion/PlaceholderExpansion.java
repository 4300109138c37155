// Stand-in for PlaceholderAPI's PlaceholderExpansion, written from the plug-in's calls: register() adds it
// to the PlaceholderAPI plug-in under its identifier.
package me.clip.placeholderapi.expansion;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import standin.PapiPlugin;

public abstract class PlaceholderExpansion {
    public abstract String getIdentifier();
    public abstract String getAuthor();
    public abstract String getVersion();
    public boolean persist() { return false; }
    public boolean canRegister() { return true; }

    public String onRequest(OfflinePlayer player, String params) {
        return onPlaceholderRequest(player == null ? null : player.getPlayer(), params);
    }
    public String onPlaceholderRequest(Player player, String params) { return null; }

    private static PapiPlugin papi() {
        return Bukkit.getPluginManager().getPlugin("PlaceholderAPI") instanceof PapiPlugin p && p.isEnabled() ? p : null;
    }
    public boolean register() { PapiPlugin p = papi(); return p != null && canRegister() && p.register(this); }
}
