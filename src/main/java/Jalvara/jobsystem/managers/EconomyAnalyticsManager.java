/*
 * Accumulates money-flow totals in memory and prints them to a command sender as a report. Each
 * record method and sendReport first calls rotateIfNeeded. That call clears the daily totals and
 * the per-job, per-player and per-company maps when the calendar date changes, and clears the
 * weekly total when the Monday-based week changes. Job rewards and bank interest feed the
 * generated-today and generated-this-week figures, while auction turnover and company payroll are
 * kept only as separate totals. The public methods are synchronized, so the counters and maps
 * share one lock, and finiteNonNegative and finiteAdd keep every total finite and non-negative.
 */
package Jalvara.jobsystem.managers;

import Jalvara.jobsystem.JobSystem;
import Jalvara.jobsystem.utils.Lang;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public final class EconomyAnalyticsManager {
    private final JobSystem plugin;
    /**
     * Day and week that the current counters belong to; rotateIfNeeded compares them with
     * LocalDate.now(), which uses the system default time zone.
     */
    private LocalDate currentDay = LocalDate.now();
    private LocalDate currentWeekStart = weekStart(LocalDate.now());

    /**
     * Reset on each new date; inflationRisk compares only this figure with its thresholds.
     */
    private double generatedToday;
    /**
     * Cleared only when the week changes, so it keeps growing across the daily resets.
     */
    private double generatedThisWeek;
    /**
     * These three are also cleared on each date change in rotateIfNeeded, so they hold the current
     * day's amounts.
     */
    private double auctionHouseTurnover;
    private double bankInterestTotal;
    private double companyPayrollTotal;

    /**
     * Keyed by the job name lower-cased with Locale.ROOT, so "Miner" and "miner" share one entry.
     */
    private final Map<String, Double> jobTotals = new HashMap<>();
    private final Map<UUID, Double> playerTotals = new HashMap<>();
    /**
     * Keyed by the normalized company name; sendTopCompanies maps the key back to a display name
     * when printing.
     */
    private final Map<String, Double> companyTotals = new HashMap<>();

    public EconomyAnalyticsManager(JobSystem plugin) {
        this.plugin = plugin;
    }

    /**
     * Adds a positive reward to both generated totals and to the job and player rankings, and to
     * the company ranking only when company is non-null. A NaN, infinite, zero or negative amount
     * becomes 0, so the method returns after rotation without changing anything. For example, -5
     * or NaN records nothing.
     */
    public synchronized void recordJobReward(Player player, String job, DataManager.Company company, double grossGeneratedMoney) {
        rotateIfNeeded();
        double amount = finiteNonNegative(grossGeneratedMoney);
        if (amount <= 0) {
            return;
        }
        generatedToday = finiteAdd(generatedToday, amount);
        generatedThisWeek = finiteAdd(generatedThisWeek, amount);
        // finiteAdd serves as the merge function, so a key's running sum is capped at
        // Double.MAX_VALUE instead of reaching infinity.
        jobTotals.merge(job.toLowerCase(Locale.ROOT), amount, EconomyAnalyticsManager::finiteAdd);
        playerTotals.merge(player.getUniqueId(), amount, EconomyAnalyticsManager::finiteAdd);

        if (company != null) {
            companyTotals.merge(DataManager.normalizeCompanyName(company.name), amount, EconomyAnalyticsManager::finiteAdd);
        }
    }

    /**
     * Turnover is kept on its own and does not count as generated money, so it never affects the
     * inflation rating.
     */
    public synchronized void recordAuctionHouseTurnover(double amount) {
        rotateIfNeeded();
        auctionHouseTurnover = finiteAdd(auctionHouseTurnover, finiteNonNegative(amount));
    }

    /**
     * Interest counts as newly generated money, so unlike turnover and payroll it raises
     * generatedToday and with it the inflation rating.
     */
    public synchronized void recordBankInterest(double amount) {
        rotateIfNeeded();
        double safe = finiteNonNegative(amount);
        bankInterestTotal = finiteAdd(bankInterestTotal, safe);
        generatedToday = finiteAdd(generatedToday, safe);
        generatedThisWeek = finiteAdd(generatedThisWeek, safe);
    }

    public synchronized void recordCompanyPayroll(double amount) {
        rotateIfNeeded();
        companyPayrollTotal = finiteAdd(companyPayrollTotal, finiteNonNegative(amount));
    }

    /**
     * Rotates first, so a report requested after midnight shows zeroed daily values rather than
     * the previous day's. It then prints the totals and the inflation rating, followed by up to
     * five entries from each ranking.
     */
    public synchronized void sendReport(CommandSender sender) {
        rotateIfNeeded();
        sender.sendMessage(Lang.getNoPrefix("v114.separator"));
        sender.sendMessage(Lang.getNoPrefix("v114.analytics.header"));
        sender.sendMessage(Lang.formatNoPrefix("v114.analytics.generated_today", "%amount%", format(generatedToday)));
        sender.sendMessage(Lang.formatNoPrefix("v114.analytics.generated_week", "%amount%", format(generatedThisWeek)));
        sender.sendMessage(Lang.formatNoPrefix("v114.analytics.auction_turnover", "%amount%", format(auctionHouseTurnover)));
        sender.sendMessage(Lang.formatNoPrefix("v114.analytics.bank_interest", "%amount%", format(bankInterestTotal)));
        sender.sendMessage(Lang.formatNoPrefix("v114.analytics.company_payroll", "%amount%", format(companyPayrollTotal)));
        sender.sendMessage(Lang.formatNoPrefix("v114.analytics.inflation_risk", "%risk%", inflationRisk()));
        sender.sendMessage(" ");
        sender.sendMessage(Lang.getNoPrefix("v114.analytics.top_jobs"));
        sendTopStringMap(sender, jobTotals, 5);
        sender.sendMessage(" ");
        sender.sendMessage(Lang.getNoPrefix("v114.analytics.top_players"));
        sendTopPlayers(sender, playerTotals, 5);
        sender.sendMessage(" ");
        sender.sendMessage(Lang.getNoPrefix("v114.analytics.top_companies"));
        sendTopCompanies(sender, companyTotals, 5);
        sender.sendMessage(Lang.getNoPrefix("v114.separator"));
    }

    /**
     * Ranks count from 1 in descending amount order. The no-data line appears only when the map is
     * empty, so a non-empty map prints ranked lines instead.
     */
    private void sendTopStringMap(CommandSender sender, Map<String, Double> values, int limit) {
        int rank = 1;
        for (Map.Entry<String, Double> entry : sortedStrings(values, limit).entrySet()) {
            sender.sendMessage(Lang.formatNoPrefix("v114.analytics.top_line", "%rank%", rank++, "%name%", entry.getKey(), "%amount%", format(entry.getValue())));
        }
        if (values.isEmpty()) {
            sender.sendMessage(Lang.getNoPrefix("v114.analytics.no_data"));
        }
    }

    private void sendTopPlayers(CommandSender sender, Map<UUID, Double> values, int limit) {
        int rank = 1;
        for (Map.Entry<UUID, Double> entry : sortedUuids(values, limit).entrySet()) {
            OfflinePlayer offline = Bukkit.getOfflinePlayer(entry.getKey());
            // Falls back to the UUID string when the server's offline-player record has no name.
            String name = offline.getName() != null ? offline.getName() : entry.getKey().toString();
            sender.sendMessage(Lang.formatNoPrefix("v114.analytics.top_line", "%rank%", rank++, "%name%", name, "%amount%", format(entry.getValue())));
        }
        if (values.isEmpty()) {
            sender.sendMessage(Lang.getNoPrefix("v114.analytics.no_data"));
        }
    }

    private void sendTopCompanies(CommandSender sender, Map<String, Double> values, int limit) {
        int rank = 1;
        for (Map.Entry<String, Double> entry : sortedStrings(values, limit).entrySet()) {
            // Looks the company up by its normalized key to show its display name; a company
            // missing from the companies map is shown by its stored key.
            DataManager.Company company = plugin.getDataManager().companies.get(DataManager.normalizeCompanyName(entry.getKey()));
            String name = company != null ? company.name : entry.getKey();
            sender.sendMessage(Lang.formatNoPrefix("v114.analytics.top_line", "%rank%", rank++, "%name%", name, "%amount%", format(entry.getValue())));
        }
        if (values.isEmpty()) {
            sender.sendMessage(Lang.getNoPrefix("v114.analytics.no_data"));
        }
    }

    /**
     * Sorts by amount, highest first, and keeps the first limit entries; the LinkedHashMap
     * preserves that order. Equal amounts keep HashMap iteration order, which has no defined
     * sequence.
     */
    private LinkedHashMap<String, Double> sortedStrings(Map<String, Double> values, int limit) {
        LinkedHashMap<String, Double> sorted = new LinkedHashMap<>();
        values.entrySet().stream()
                .sorted(Map.Entry.<String, Double>comparingByValue(Comparator.reverseOrder()))
                .limit(limit)
                .forEach(e -> sorted.put(e.getKey(), e.getValue()));
        return sorted;
    }

    /**
     * Same ranking as sortedStrings, for UUID keys.
     */
    private LinkedHashMap<UUID, Double> sortedUuids(Map<UUID, Double> values, int limit) {
        LinkedHashMap<UUID, Double> sorted = new LinkedHashMap<>();
        values.entrySet().stream()
                .sorted(Map.Entry.<UUID, Double>comparingByValue(Comparator.reverseOrder()))
                .limit(limit)
                .forEach(e -> sorted.put(e.getKey(), e.getValue()));
        return sorted;
    }

    /**
     * Compares generatedToday with the two configured thresholds, checking high first. With the
     * defaults of 1,000,000 and 5,000,000, a day at 2,500,000 rates medium and a day at exactly
     * 5,000,000 rates high.
     */
    private String inflationRisk() {
        double medium = plugin.getConfigManager().getSettings().getDouble("analytics.inflation.medium-generated-per-day", 1_000_000.0D);
        double high = plugin.getConfigManager().getSettings().getDouble("analytics.inflation.high-generated-per-day", 5_000_000.0D);
        if (generatedToday >= high) return "§cHIGH";
        if (generatedToday >= medium) return "§eMEDIUM";
        return "§aLOW";
    }

    private String format(double amount) {
        // Uses the economy provider's formatting when one is present; otherwise it prints two
        // decimals with a dot, so 1234.5 becomes "1234.50".
        return plugin.getEcon() != null ? plugin.getEcon().format(amount) : String.format(Locale.US, "%.2f", amount);
    }

    /**
     * The daily and weekly checks are independent: the first call on a Monday resets both, while
     * other days reset only the daily values. Because the check uses equals, a clock that moves
     * backwards also triggers a reset.
     */
    private void rotateIfNeeded() {
        LocalDate today = LocalDate.now();
        if (!today.equals(currentDay)) {
            currentDay = today;
            generatedToday = 0.0D;
            auctionHouseTurnover = 0.0D;
            bankInterestTotal = 0.0D;
            companyPayrollTotal = 0.0D;
            jobTotals.clear();
            playerTotals.clear();
            companyTotals.clear();
        }
        LocalDate week = weekStart(today);
        if (!week.equals(currentWeekStart)) {
            currentWeekStart = week;
            generatedThisWeek = 0.0D;
        }
    }


    private static double finiteNonNegative(double value) {
        // Maps NaN, both infinities, zero and negatives to 0.
        return Double.isFinite(value) && value > 0.0D ? value : 0.0D;
    }

    /**
     * Treats bad operands as 0 and caps an overflow at Double.MAX_VALUE; for example, MAX_VALUE +
     * MAX_VALUE overflows to infinity and returns MAX_VALUE.
     */
    private static double finiteAdd(double left, double right) {
        if (!Double.isFinite(left) || left < 0.0D) left = 0.0D;
        if (!Double.isFinite(right) || right < 0.0D) right = 0.0D;
        double result = left + right;
        return Double.isFinite(result) ? result : Double.MAX_VALUE;
    }

    private static LocalDate weekStart(LocalDate date) {
        // Returns the Monday of the same Monday-to-Sunday week, so a Sunday maps to the Monday six
        // days earlier.
        return date.with(DayOfWeek.MONDAY);
    }
}
