// Stand-in for Vault's Economy, written from the plug-in's calls.
package net.milkbowl.vault.economy;

import org.bukkit.OfflinePlayer;

/**
 * Declares only part of Vault's Economy; the real interface also has account, bank and name-based
 * methods.
 */
public interface Economy {
    boolean isEnabled();
    String getName();
    String format(double amount);
    String currencyNamePlural();
    String currencyNameSingular();
    double getBalance(OfflinePlayer player);
    boolean has(OfflinePlayer player, double amount);
    EconomyResponse withdrawPlayer(OfflinePlayer player, double amount);
    EconomyResponse depositPlayer(OfflinePlayer player, double amount);
}
