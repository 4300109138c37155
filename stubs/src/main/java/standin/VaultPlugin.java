// Stand-in for the Vault plug-in with a plain economy provider: balances per player, kept in
// plugins/Vault/balances.yml between starts.
package standin;

import java.io.File;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;
import org.bukkit.OfflinePlayer;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;

public final class VaultPlugin extends JavaPlugin {
    static final String YML = "name: Vault\nversion: 1.7.3-standin\nmain: standin.VaultPlugin\n";
    private final Map<UUID, Double> balances = new ConcurrentHashMap<>();
    boolean registerOnEnable = true;

    private File file() { return new File(getDataFolder(), "balances.yml"); }

    @Override public void onEnable() {
        YamlConfiguration y = YamlConfiguration.loadConfiguration(file());
        y.getKeys(false).forEach(k -> balances.put(UUID.fromString(k), y.getDouble(k)));
        if (registerOnEnable) registerEconomy();
    }
    @Override public void onDisable() {
        YamlConfiguration y = new YamlConfiguration();
        balances.forEach((k, v) -> y.set(k.toString(), v));
        try { y.save(file()); } catch (Exception e) { getLogger().warning("Could not save balances: " + e); }
    }

    /** Registers this economy with the services manager (at start, or later from the console). */
    public void registerEconomy() {
        getServer().getServicesManager().register(Economy.class, economy, this, ServicePriority.Normal);
        getLogger().info("Economy provider registered: " + economy.getName());
    }

    public final Eco economy = new Eco();

    public final class Eco implements Economy {
        @Override public boolean isEnabled() { return VaultPlugin.this.isEnabled(); }

        @Override public String getName() { return "StandinEconomy"; }
        @Override public String format(double amount) { return String.format(Locale.ROOT, "$%,.2f", amount); }
        @Override public String currencyNamePlural() { return "Dollars"; }
        @Override public String currencyNameSingular() { return "Dollar"; }
        @Override public double getBalance(OfflinePlayer p) { return balances.getOrDefault(p.getUniqueId(), 0.0); }
        @Override public boolean has(OfflinePlayer p, double amount) { return getBalance(p) >= amount; }
        public void setBalance(OfflinePlayer p, double amount) { balances.put(p.getUniqueId(), amount); }

        @Override public synchronized EconomyResponse withdrawPlayer(OfflinePlayer p, double amount) {
            if (amount < 0) return new EconomyResponse(0, getBalance(p), EconomyResponse.ResponseType.FAILURE, "Cannot withdraw negative funds");
            if (!has(p, amount)) return new EconomyResponse(0, getBalance(p), EconomyResponse.ResponseType.FAILURE, "Insufficient funds");
            balances.put(p.getUniqueId(), getBalance(p) - amount);
            return new EconomyResponse(amount, getBalance(p), EconomyResponse.ResponseType.SUCCESS, null);
        }
        @Override public synchronized EconomyResponse depositPlayer(OfflinePlayer p, double amount) {
            if (amount < 0) return new EconomyResponse(0, getBalance(p), EconomyResponse.ResponseType.FAILURE, "Cannot deposit negative funds");
            balances.put(p.getUniqueId(), getBalance(p) + amount);
            return new EconomyResponse(amount, getBalance(p), EconomyResponse.ResponseType.SUCCESS, null);
        }
    }
}
