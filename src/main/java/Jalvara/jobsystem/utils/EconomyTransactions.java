/*
 * Wraps Vault deposit and withdraw so callers get a boolean. A zero amount succeeds without
 * touching the economy. A missing plugin or economy, a null player, or a NaN, infinite or negative
 * amount is rejected and logged. A null or unsuccessful response is logged with the provider's
 * error.
 */
package Jalvara.jobsystem.utils;

import Jalvara.jobsystem.JobSystem;

import net.milkbowl.vault.economy.EconomyResponse;

import org.bukkit.OfflinePlayer;

/** Small, defensive Vault transaction helpers. */
public final class EconomyTransactions {
    private EconomyTransactions() {
    }

    public static boolean deposit(JobSystem plugin, OfflinePlayer player, double amount) {
        // Checked before validation, so zero returns true even when the plugin or economy provider
        // is missing.
        if (amount == 0.0D) {
            return true;
        }
        if (!valid(plugin, player, amount, "deposit")) {
            return false;
        }
        EconomyResponse response = plugin.getEcon().depositPlayer(player, amount);
        if (response != null && response.transactionSuccess()) {
            return true;
        }
        logFailure(plugin, player, amount, "deposit", response);
        return false;
    }

    public static boolean withdraw(JobSystem plugin, OfflinePlayer player, double amount) {
        if (amount == 0.0D) {
            return true;
        }
        if (!valid(plugin, player, amount, "withdraw")) {
            return false;
        }
        EconomyResponse response = plugin.getEcon().withdrawPlayer(player, amount);
        if (response != null && response.transactionSuccess()) {
            return true;
        }
        logFailure(plugin, player, amount, "withdraw", response);
        return false;
    }

    private static boolean valid(JobSystem plugin, OfflinePlayer player, double amount, String operation) {
        // Negative amounts are refused, so deposit never removes money and withdraw never adds it.
        if (plugin == null || plugin.getEcon() == null || player == null
                || !Double.isFinite(amount) || amount < 0.0D) {
            // Without a plugin there is no logger, so that rejection is silent.
            if (plugin != null) {
                plugin.getLogger().warning("Rejected invalid economy " + operation + " for "
                        + safeName(player) + ": " + amount);
            }
            return false;
        }
        return true;
    }

    private static void logFailure(JobSystem plugin, OfflinePlayer player, double amount,
                                   String operation, EconomyResponse response) {
        // A missing response and a null or blank errorMessage each get their own fixed wording
        // below.
        String error = response == null ? "no response from economy provider" : response.errorMessage;
        plugin.getLogger().warning("Economy " + operation + " failed for " + safeName(player)
                + " (amount=" + amount + "): " + (error == null || error.isBlank()
                ? "unknown provider error" : error));
    }

    private static String safeName(OfflinePlayer player) {
        if (player == null) {
            return "<null>";
        }
        String name = player.getName();
        // Falls back to the UUID when the server has no name for the player.
        return name == null ? player.getUniqueId().toString() : name;
    }
}
