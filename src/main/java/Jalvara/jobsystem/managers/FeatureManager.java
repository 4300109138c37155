/*
 * Runs three repeating tasks on the global scheduler: a random drift of per-job multipliers, bank
 * interest payouts to online players, and rotation of a three-slot black-market catalogue.
 * reloadSchedules cancels existing timers before starting new ones. It reads intervals in minutes
 * and converts them to ticks, and a non-positive or overflowing interval leaves that timer off.
 * Black-market offers are published as an immutable list swapped through a volatile field, after
 * which the public arrays are overwritten to match.
 */
package Jalvara.jobsystem.managers;

import Jalvara.jobsystem.JobSystem;
import Jalvara.jobsystem.model.JobRegistry;
import Jalvara.jobsystem.utils.Lang;
import Jalvara.jobsystem.utils.SchedulerUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;

public class FeatureManager {
    private final JobSystem plugin;

    /**
     * Kept so cancelSchedules can stop each timer before a reload or on shutdown; null while that
     * timer is not running.
     */
    private SchedulerUtil.TaskHandle economyTask;
    private SchedulerUtil.TaskHandle interestTask;
    private SchedulerUtil.TaskHandle blackMarketTask;
    /**
     * Per-slot mirrors of the offer list, overwritten by rotateBlackMarket after the list itself
     * is replaced.
     */
    public Material[] blackMarketItems = new Material[3];
    public double[] blackMarketPrices = new double[3];

    /**
     * Immutable, atomically replaced catalogue. This prevents a reader from
     * observing one offer from one rotation and another from the next.
     */
    public record BlackMarketOffer(Material material, double unitPrice) {}

    /**
     * Stays empty until the first rotation, so blackMarketOffer returns null for every slot while
     * the module is disabled.
     */
    private volatile List<BlackMarketOffer> blackMarketOffers = List.of();

    public BlackMarketOffer blackMarketOffer(int slot) {
        // Reads the volatile field once, so the bounds check and get use the same list; an
        // out-of-range slot returns null.
        List<BlackMarketOffer> snapshot = blackMarketOffers;
        return slot >= 0 && slot < snapshot.size() ? snapshot.get(slot) : null;
    }
    /**
     * Starts at 1.0 for each registered job; fluctuateEconomy keeps every value within [0.5, 1.5].
     */
    public HashMap<String, Double> ecoMultipliers = new HashMap<>();

    public FeatureManager(JobSystem plugin) {
        this.plugin = plugin;
        for (String job : JobRegistry.keys()) ecoMultipliers.put(job, 1.0);
        // Timers start as soon as the manager is constructed.
        reloadSchedules();
    }

    public void reloadSchedules() {
        // Cancels first, so calling this again after a config change does not leave duplicate
        // timers running.
        cancelSchedules();

        // 2-hour economy drift.
        economyTask = SchedulerUtil.runGlobalTimer(plugin, this::fluctuateEconomy, 144000L, 144000L);

        // At 1200 ticks per minute, the default of 60 minutes becomes 72,000 ticks for both the
        // first delay and the period.
        long interestInterval = minutesToTicks(plugin.getConfigManager().getSettings()
                .getLong("bank.interest-interval-minutes", 60L));
        if (interestInterval > 0) {
            interestTask = SchedulerUtil.runGlobalTimer(plugin, this::payoutInterest, interestInterval, interestInterval);
        }

        if (plugin.isModuleEnabled("black-market")) {
            // Rotates immediately so offers exist before the first timer fires.
            rotateBlackMarket();
            long bmInterval = minutesToTicks(plugin.getConfigManager().getSettings()
                    .getLong("blackmarket.rotation-interval-minutes", 60L));
            if (bmInterval > 0) {
                blackMarketTask = SchedulerUtil.runGlobalTimer(plugin, this::rotateBlackMarket, bmInterval, bmInterval);
            }
        }
    }

    public void shutdown() {
        cancelSchedules();
    }

    private void cancelSchedules() {
        if (economyTask != null) { economyTask.cancel(); economyTask = null; }
        if (interestTask != null) { interestTask.cancel(); interestTask = null; }
        if (blackMarketTask != null) { blackMarketTask.cancel(); blackMarketTask = null; }
    }

    // Banking
    public void payoutInterest() {
        double rate = plugin.getConfigManager().getSettings().getDouble("bank.interest-rate", 0.02D);
        // A non-finite or negative configured rate falls back to 0.02.
        if (!Double.isFinite(rate) || rate < 0.0D) rate = 0.02D;
        boolean changed = false;
        for (Player p : Bukkit.getOnlinePlayers()) {
            double payout = plugin.getBankManager().applyInterest(p, rate);
            // Players with no positive payout get no message and are not recorded in analytics.
            if (payout <= 0) continue;
            changed = true;
            if (plugin.getEconomyAnalyticsManager() != null) plugin.getEconomyAnalyticsManager().recordBankInterest(payout);
            p.sendMessage(Lang.get("bank_interest_received").replace("%amount%", plugin.getEcon().format(payout)));
        }
        // Saves once after the loop, only if some player received interest and only when the bank
        // is not in mirror mode.
        if (changed && !plugin.getBankManager().isVaultMirror()) plugin.getDataManager().savePlayerData();
    }

    // Black Market
    public void rotateBlackMarket() {
        if (!plugin.isModuleEnabled("black-market")) return;
        List<String> items = plugin.getConfigManager().getSettings().getStringList("blackmarket-items");
        // A missing or empty list falls back to four built-in entries, so random.nextInt always
        // has a positive bound.
        if (items == null || items.isEmpty()) {
            items = new ArrayList<>();
            items.add("DIAMOND:5000");
            items.add("EMERALD:3000");
            items.add("NETHERITE_INGOT:10000");
            items.add("ANCIENT_DEBRIS:8000");
        }
        ThreadLocalRandom random = ThreadLocalRandom.current();
        List<BlackMarketOffer> nextOffers = new ArrayList<>(3);
        for (int i = 0; i < 3; i++) {
            // Picks with replacement, so one entry can fill several slots.
            String selected = items.get(random.nextInt(items.size()));
            // Entries take the form NAME:PRICE. An unknown material name becomes STONE, and a
            // missing, unparsable, non-finite or negative price becomes 5000.
            String[] split = selected.split(":");
            Material m = Material.getMaterial(split[0].toUpperCase());
            if (m == null) m = Material.STONE;
            
            double price = 5000;
            try { 
                if (split.length > 1) price = Double.parseDouble(split[1]); 
            } catch (NumberFormatException ignored) {}
            if (!Double.isFinite(price) || price < 0.0D) price = 5000.0D;
            nextOffers.add(new BlackMarketOffer(m, price));
        }
        // The full list is built before a single volatile write, so readers see either all old or
        // all new offers.
        blackMarketOffers = List.copyOf(nextOffers);

        // Keep the public arrays in sync with the catalogue for code that
        // reads them directly.
        for (int i = 0; i < nextOffers.size(); i++) {
            blackMarketItems[i] = nextOffers.get(i).material();
            blackMarketPrices[i] = nextOffers.get(i).unitPrice();
        }
    }

    // Economy drifting
    public void fluctuateEconomy() {
        ThreadLocalRandom random = ThreadLocalRandom.current();
        for (String job : ecoMultipliers.keySet()) {
            double current = ecoMultipliers.get(job);
            // Adds a uniform change in [-0.1, 0.1) and then clamps; for example, 1.45 + 0.08 =
            // 1.53 is stored as 1.5.
            double change = (random.nextDouble() * 0.2) - 0.1;
            double newVal = Math.max(0.5, Math.min(1.5, current + change));
            ecoMultipliers.put(job, newVal);
        }
    }

    private long minutesToTicks(long minutes) {
        // Returns -1 as the "disabled" marker for non-positive input, and also when multiplying by
        // 1200 ticks overflows a long.
        if (minutes <= 0L) return -1L;
        try {
            return Math.multiplyExact(minutes, 1200L);
        } catch (ArithmeticException ex) {
            plugin.getLogger().warning("Configured scheduler interval is too large; timer disabled until the config is corrected.");
            return -1L;
        }
    }
}
