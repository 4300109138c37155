package Jalvara.jobsystem.managers;

import Jalvara.jobsystem.JobSystem;
import Jalvara.jobsystem.utils.EconomyTransactions;
import Jalvara.jobsystem.utils.Lang;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * The personal bank. In "internal" mode (configs/economy.yml bank.mode) the money lives in
 * JobPlayer.bankInvestments and moves to and from Vault by deposit and withdraw. In "vault-mirror"
 * mode the bank shows the Vault balance itself, and interest is paid into Vault.
 */
public final class BankManager {
    private final JobSystem plugin;

    public BankManager(JobSystem plugin) {
        this.plugin = plugin;
    }

    public boolean isVaultMirror() {
        return modeKey().equals("vault-mirror");
    }

    /** "internal" or "vault-mirror"; any other configured value counts as internal. */
    public String modeKey() {
        String mode = plugin.getConfigManager().getSettings().getString("bank.mode", "internal");
        return mode != null && mode.trim().equalsIgnoreCase("vault-mirror") ? "vault-mirror" : "internal";
    }

    public double getBalance(Player player) {
        if (player == null) return 0.0D;
        if (isVaultMirror()) return finiteNonNegative(plugin.getEcon().getBalance(player));
        return getBalance(player.getUniqueId());
    }

    /** Reads without creating a player entry, so an unknown player shows 0. */
    public double getBalance(UUID playerId) {
        if (playerId == null) return 0.0D;
        if (isVaultMirror()) return finiteNonNegative(plugin.getEcon().getBalance(Bukkit.getOfflinePlayer(playerId)));
        DataManager.JobPlayer jobPlayer = plugin.getDataManager().jobPlayers.get(playerId);
        return jobPlayer == null ? 0.0D : finiteNonNegative(jobPlayer.bankInvestments);
    }

    /**
     * Pays balance × rate and returns the payout, or 0 when nothing was paid. Internal balances
     * grow in memory (the caller saves); vault-mirror pays into Vault.
     */
    public double applyInterest(Player player, double rate) {
        if (player == null || !Double.isFinite(rate) || rate <= 0.0D) return 0.0D;
        double payout = getBalance(player) * rate;
        if (!Double.isFinite(payout) || payout <= 0.0D) return 0.0D;
        if (isVaultMirror()) return EconomyTransactions.deposit(plugin, player, payout) ? payout : 0.0D;
        DataManager.JobPlayer jobPlayer = plugin.getDataManager().getJobPlayer(player.getUniqueId());
        jobPlayer.bankInvestments = finiteAdd(jobPlayer.bankInvestments, payout);
        return payout;
    }

    /** Moves money from the player's Vault balance into the internal bank. */
    public void deposit(Player player, double amount) {
        if (isVaultMirror()) { player.sendMessage(Lang.get("bank_vault_mirror_click")); return; }
        if (!Double.isFinite(amount) || amount <= 0.0D || plugin.getEcon().getBalance(player) < amount) {
            player.sendMessage(Lang.get("error_no_money"));
            return;
        }
        if (!EconomyTransactions.withdraw(plugin, player, amount)) {
            player.sendMessage(Lang.get("error_economy_transaction_failed"));
            return;
        }
        DataManager.JobPlayer jobPlayer = plugin.getDataManager().getJobPlayer(player.getUniqueId());
        jobPlayer.bankInvestments = finiteAdd(jobPlayer.bankInvestments, amount);
        plugin.getDataManager().savePlayerData();
        player.sendMessage(Lang.get("bank_deposited").replace("%amount%", plugin.getEcon().format(amount)));
    }

    /**
     * Pays the player before the bank is reduced, so a failed Vault deposit leaves the bank
     * untouched.
     */
    public void withdraw(Player player, double amount) {
        if (isVaultMirror()) { player.sendMessage(Lang.get("bank_vault_mirror_click")); return; }
        DataManager.JobPlayer jobPlayer = plugin.getDataManager().getJobPlayer(player.getUniqueId());
        if (!Double.isFinite(amount) || amount <= 0.0D || jobPlayer.bankInvestments < amount) {
            player.sendMessage(Lang.get("bank_no_funds"));
            return;
        }
        if (!EconomyTransactions.deposit(plugin, player, amount)) {
            player.sendMessage(Lang.get("error_economy_transaction_failed"));
            return;
        }
        jobPlayer.bankInvestments = Math.max(0.0D, jobPlayer.bankInvestments - amount);
        plugin.getDataManager().savePlayerData();
        player.sendMessage(Lang.get("bank_withdrawn").replace("%amount%", plugin.getEcon().format(amount)));
    }

    /** Sets the internal bank to the player's current Vault balance and returns that value. */
    public double syncInternalFromVault(UUID playerId) {
        double value = finiteNonNegative(plugin.getEcon().getBalance(Bukkit.getOfflinePlayer(playerId)));
        plugin.getDataManager().getJobPlayer(playerId).bankInvestments = value;
        plugin.getDataManager().savePlayerData();
        return value;
    }

    public void resetInternal(UUID playerId) {
        plugin.getDataManager().getJobPlayer(playerId).bankInvestments = 0.0D;
        plugin.getDataManager().savePlayerData();
    }

    private static double finiteNonNegative(double value) {
        return Double.isFinite(value) && value > 0.0D ? value : 0.0D;
    }

    /** A sum that overflows to infinity is stored as Double.MAX_VALUE instead. */
    private static double finiteAdd(double current, double amount) {
        double sum = finiteNonNegative(current) + amount;
        return Double.isFinite(sum) ? sum : Double.MAX_VALUE;
    }
}
