/*
 * Keeps a community treasury whose balance is the data manager's serverTaxVault field, while this
 * class tracks daily and lifetime income and expense totals, a bounded newest-first ledger and the
 * mayor salary schedule. Income and spending calls change the vault and counters under one lock,
 * add ledger entries (except for server tax) and write audit lines. State is serialized to a YAML
 * string in data.cityTreasuryState, with or without a save request. tickSalary is called
 * repeatedly: it schedules, postpones or pays the current mayor, reserving funds under the lock
 * and making the economy deposit outside it. Daily counters reset when the local date changes,
 * checked at most once a minute.
 */
package Jalvara.jobsystem.managers;

import Jalvara.jobsystem.JobSystem;
import Jalvara.jobsystem.utils.EconomyTransactions;
import Jalvara.jobsystem.utils.Lang;
import Jalvara.jobsystem.utils.SchedulerUtil;

import java.time.LocalDate;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

/**
 * Server-owned community treasury. Mayor taxes and functional fee income feed the treasury; public projects
 * and weather/booster effects can spend from it.
 */
public final class CityTreasuryManager {

    public enum Direction { INCOME, EXPENSE }

    public enum Source {
        SERVER_TAX,
        AUCTION_FEE,
        ELECTION_FEE,
        MAYOR_SALARY,
        PUBLIC_PROJECT,
        WEATHER,
        BOOSTER
    }

    /**
     * One ledger row; amount is always positive here because zero or invalid amounts are rejected
     * before an entry is built or loaded.
     */
    public record LedgerEntry(
        long timestamp,
        Direction direction,
        Source source,
        double amount,
        String detail
    ) {}

    private final JobSystem plugin;
    private final DataManager data;
    /**
     * Guards the vault field, counters, history and salary fields; every mutation and most reads
     * go through it.
     */
    private final Object lock = new Object();
    /**
     * Newest entry at the head: addHistory uses addFirst and trims from the tail, so the oldest
     * entries are dropped first.
     */
    private final Deque<LedgerEntry> history = new ArrayDeque<>();

    /**
     * Local epoch day that incomeToday and expensesToday belong to; rolloverDay zeroes them when
     * it changes.
     */
    private long accountingDay = LocalDate.now().toEpochDay();
    /** Limits the day rollover check to once a minute. */
    private long nextDayCheckAt;
    /**
     * Per-day counters, reset by rolloverDay; the total* fields below are lifetime sums and never
     * reset.
     */
    private double incomeToday;
    private double expensesToday;
    private double totalIncome;
    private double totalExpenses;
    private double totalServerTaxIncome;
    /**
     * Mayor the current salary schedule was built for; a different current mayor makes tickSalary
     * and reload reschedule from scratch.
     */
    private UUID salaryMayor;
    private long lastSalaryPaidAt;
    /**
     * Epoch millis when the next payout is due; 0 means nothing is scheduled yet, which tickSalary
     * treats as a request to schedule.
     */
    private long nextSalaryAt;

    /**
     * Loads persisted ledger/salary state. Older installations without treasury state take their income totals
     * once from the existing server-tax vault.
     */
    public CityTreasuryManager(JobSystem plugin) {
        this.plugin = plugin;
        this.data = plugin.getDataManager();

        // Checked on the raw string, because loadState leaves fields at defaults both for empty
        // input and for unreadable input.
        boolean hadState = data.cityTreasuryState != null && !data.cityTreasuryState.isBlank();
        loadState(data.cityTreasuryState);

        // Migration: with no saved treasury state, the existing vault balance is counted once as
        // both total income and server-tax income, and only the in-memory string is updated here,
        // with no save request.
        if (!hadState && data.serverTaxVault > 0) {
            totalIncome = finiteNonNegative(data.serverTaxVault);
            totalServerTaxIncome = finiteNonNegative(data.serverTaxVault);
            data.cityTreasuryState = serializeState();
        }
    }

    public boolean enabled() {
        return plugin.getConfigManager().getMayor().getBoolean("treasury.enabled", true);
    }

    /**
     * Reads the shared vault field; the rollover call keeps daily counters current even when no
     * money moves.
     */
    public double balance() { synchronized (lock) { rolloverDay(); return finiteNonNegative(data.serverTaxVault); } }
    public double incomeToday() { synchronized (lock) { rolloverDay(); return incomeToday; } }
    public double expensesToday() { synchronized (lock) { rolloverDay(); return expensesToday; } }
    public double totalIncome() { synchronized (lock) { return totalIncome; } }
    public double totalExpenses() { synchronized (lock) { return totalExpenses; } }
    public double totalServerTaxIncome() { synchronized (lock) { return totalServerTaxIncome; } }
    public long lastSalaryPaidAt() { synchronized (lock) { return lastSalaryPaidAt; } }
    public long nextSalaryAt() { synchronized (lock) { return nextSalaryAt; } }

    /** A non-negative configured salary. Zero disables automatic mayor salary payouts. */
    public double salaryAmount() {
        double amount = plugin.getConfigManager().getMayor().getDouble("salary.amount", 2500.0);
        // NaN, infinite or negative config values fall back to 2500 rather than to zero.
        return Double.isFinite(amount) && amount >= 0 ? amount : 2500.0;
    }

    public boolean salaryEnabled() {
        return enabled()
            && plugin.getConfigManager().getMayor().getBoolean("salary.enabled", true)
            && salaryAmount() > 0;
    }

    public List<LedgerEntry> recentEntries() {
        // Returns an unmodifiable copy so callers can iterate without holding the lock.
        synchronized (lock) { return List.copyOf(history); }
    }

    /** Counts server tax as treasury income; it is not listed in the public ledger. */
    public void recordServerTax(double amount, String playerName) {
        if (!plugin.getConfigManager().getMayor().getBoolean("treasury.income.server-taxes", true)) return;
        recordIncome(Source.SERVER_TAX, amount, playerName, false);
    }

    /** Records an auction listing fee as treasury income. */
    public void recordAuctionFee(double amount, String playerName) {
        if (!plugin.getConfigManager().getMayor().getBoolean("treasury.income.auction-listing-fees", true)) return;
        recordIncome(Source.AUCTION_FEE, amount, playerName, false);
    }

    /** Records an election fee as treasury income. */
    public void recordElectionFee(double amount, String playerName) {
        if (!plugin.getConfigManager().getMayor().getBoolean("treasury.income.election-fees", true)) return;
        recordIncome(Source.ELECTION_FEE, amount, playerName, false);
    }

    /**
     * Spends from the treasury and saves immediately. Fails before any debit if funds are insufficient.
     */
    public boolean trySpend(Source source, double amount, String detail) {
        return trySpendInternal(source, amount, detail, true);
    }

    /**
     * Spends without saving immediately; the serialized state is updated for the next save.
     */
    public boolean trySpendDeferred(Source source, double amount, String detail) {
        return trySpendInternal(source, amount, detail, false);
    }

    private boolean trySpendInternal(Source source, double amount, String detail, boolean saveImmediately) {
        // Rejects null source and non-finite, negative or zero amounts before taking the lock.
        if (source == null || !validAmount(amount) || amount <= 0) return false;

        synchronized (lock) {
            rolloverDay();
            double balance = finiteNonNegative(data.serverTaxVault);
            // Allows a shortfall of up to 0.000001 for rounding; for example a balance of
            // 99.9999995 covers 100, and the max(0, ...) below then leaves the vault at 0 instead
            // of a tiny negative.
            if (balance + 0.000001 < amount) return false;
            data.serverTaxVault = Math.max(0, balance - amount);
            expensesToday = finiteAdd(expensesToday, amount);
            totalExpenses = finiteAdd(totalExpenses, amount);
            addHistory(new LedgerEntry(
                System.currentTimeMillis(), Direction.EXPENSE, source, amount, safeDetail(detail)
            ));
            // Both paths refresh data.cityTreasuryState; only the immediate path forces a save
            // through savePlayerDataImmediate.
            if (saveImmediately) persistStateImmediate();
            else persistState(false);
            audit(Direction.EXPENSE, source, amount, detail);
            return true;
        }
    }

    /** Resets the salary schedule for a new mayor term so no old due time is inherited. */
    public void onMayorTermStarted(UUID mayor, long termStartedAt) {
        synchronized (lock) {
            salaryMayor = mayor;
            lastSalaryPaidAt = 0;
            // The due time is counted from the later of now and the term start (negative starts
            // clamped to 0), so a past term start never makes a payout due at once; with no mayor
            // or salary disabled it stays 0.
            nextSalaryAt = mayor != null && salaryEnabled()
                ? safeAdd(Math.max(System.currentTimeMillis(), Math.max(0, termStartedAt)), salaryIntervalMillis())
                : 0;
            persistState(true);
        }
    }

    /**
     * Pays salary during the active term if the treasury can afford it. Insufficient funds do not overdraw;
     * the payout is retried after the configured delay.
     */
    public void tickSalary() {
        if (!salaryEnabled()) return;
        MayorManager mayorManager = plugin.getMayorManager();
        // Pays only during the TERM phase and, below, not once a positive termEndsAt has passed.
        if (mayorManager == null || mayorManager.phase() != MayorManager.Phase.TERM) return;
        UUID currentMayor = data.currentMayor;
        if (currentMayor == null) return;

        long now = System.currentTimeMillis();
        if (mayorManager.termEndsAt() > 0 && now >= mayorManager.termEndsAt()) return;
        // Read before the lock, so the reserve, refund and ledger all use this single value even
        // if config changes meanwhile.
        double amount = salaryAmount();

        synchronized (lock) {
            rolloverDay();
            // The first tick for a new mayor only schedules: with a 24-hour interval and a term
            // started an hour ago, the payout becomes due 24 hours from now, not 23.
            if (!currentMayor.equals(salaryMayor)) {
                salaryMayor = currentMayor;
                lastSalaryPaidAt = 0;
                nextSalaryAt = safeAdd(Math.max(now, mayorManager.termStartedAt()), salaryIntervalMillis());
                persistState(true);
                return;
            }
            if (nextSalaryAt <= 0) {
                nextSalaryAt = safeAdd(Math.max(now, mayorManager.termStartedAt()), salaryIntervalMillis());
                persistState(true);
                return;
            }
            // Not due yet; nothing changes and no state is written.
            if (now < nextSalaryAt) return;

            double balance = finiteNonNegative(data.serverTaxVault);
            // Same rounding allowance as trySpendInternal; a shortfall moves the due time by the
            // retry delay without touching the vault.
            if (balance + 0.000001 < amount) {
                // Only postpone the payout; the complete amount remains in the treasury.
                nextSalaryAt = safeAdd(now, salaryRetryMillis());
                persistState(true);
                return;
            }

            // Reserve the amount before the Vault call; it is refunded if the deposit fails.
            data.serverTaxVault = Math.max(0, balance - amount);
        }

        // From here the lock is released, so the economy call cannot block other treasury calls;
        // the reserved amount is already out of the vault, so concurrent spends cannot use it.
        OfflinePlayer recipient = Bukkit.getOfflinePlayer(currentMayor);
        boolean deposited;
        try {
            // A false return and a thrown RuntimeException are handled the same way, as a failed
            // deposit.
            deposited = EconomyTransactions.deposit(plugin, recipient, amount);
        } catch (RuntimeException ex) {
            deposited = false;
            plugin.getLogger().warning("Mayor salary Vault payout failed: " + ex.getMessage());
        }

        synchronized (lock) {
            if (!deposited) {
                // Refunds the reserved amount and schedules a retry; no ledger entry or expense is
                // recorded for the failed attempt.
                data.serverTaxVault = finiteAdd(data.serverTaxVault, amount);
                nextSalaryAt = safeAdd(now, salaryRetryMillis());
                persistStateImmediate();
                return;
            }

            // The expense is counted only after a confirmed deposit, since the vault was already
            // debited in the first locked block.
            expensesToday = finiteAdd(expensesToday, amount);
            totalExpenses = finiteAdd(totalExpenses, amount);
            lastSalaryPaidAt = now;
            nextSalaryAt = safeAdd(now, salaryIntervalMillis());
            // Falls back to the UUID text when the player has no known name.
            String name = recipient.getName() == null ? currentMayor.toString() : recipient.getName();
            addHistory(new LedgerEntry(now, Direction.EXPENSE, Source.MAYOR_SALARY, amount, name));
            persistStateImmediate();
            audit(Direction.EXPENSE, Source.MAYOR_SALARY, amount, name);
        }

        // The chat message goes through SchedulerUtil.runEntity for the online mayor; offline
        // mayors are paid without a message.
        Player online = Bukkit.getPlayer(currentMayor);
        if (online != null) {
            SchedulerUtil.runEntity(plugin, online, () -> online.sendMessage(
                Lang.get("mayor_salary_paid").replace("%amount%", plugin.getEcon().format(amount))
            ));
        }
    }

    /** Serializes the latest ledger/salary state into the data manager before a snapshot. */
    public void prepareSnapshot() {
        synchronized (lock) {
            rolloverDay();
            // Income from recordIncome does not refresh the serialized string on its own, so this
            // call brings it up to date before data is written.
            data.cityTreasuryState = serializeState();
        }
    }

    /** Applies the reloaded history size and salary settings. */
    public void reload() {
        synchronized (lock) {
            // History size is clamped to 10..500; for example a configured 1000 keeps only the
            // newest 500 entries.
            int limit = Math.max(10, Math.min(500, plugin.getConfigManager().getMayor().getInt("treasury.history-size", 100)));
            while (history.size() > limit) history.removeLast();
            // Disabling the salary clears the due time; with the salary enabled, a new mayor or a
            // missing schedule gets a fresh due time one interval after the later of now and the
            // term start.
            if (!salaryEnabled()) {
                nextSalaryAt = 0;
            } else if (data.currentMayor != null && (salaryMayor == null || !salaryMayor.equals(data.currentMayor)
                || nextSalaryAt <= 0)) {
                salaryMayor = data.currentMayor;
                long base = plugin.getMayorManager() == null ? System.currentTimeMillis()
                    : Math.max(System.currentTimeMillis(), plugin.getMayorManager().termStartedAt());
                nextSalaryAt = safeAdd(base, salaryIntervalMillis());
            }
            persistState(true);
        }
    }

    public void shutdown() {
        // Only refreshes the serialized string without requesting a save; the shutdown sequence is
        // expected to save data afterwards.
        synchronized (lock) { persistState(false); }
    }

    public String sourceLanguageKey(Source source) {
        if (source == null) return "treasury_source_unknown";
        // For example SERVER_TAX maps to "treasury_source_server_tax".
        return "treasury_source_" + source.name().toLowerCase(Locale.ROOT);
    }

    /**
     * Every caller passes saveImmediately as false, so income only changes memory and the
     * serialized string is refreshed by a later persist or prepareSnapshot call.
     */
    private void recordIncome(Source source, double amount, String detail, boolean saveImmediately) {
        if (source == null || !validAmount(amount) || amount <= 0) return;
        synchronized (lock) {
            rolloverDay();
            data.serverTaxVault = finiteAdd(data.serverTaxVault, amount);
            incomeToday = finiteAdd(incomeToday, amount);
            totalIncome = finiteAdd(totalIncome, amount);
            // Server tax is the only source added to totalServerTaxIncome and the only source kept
            // out of the ledger and audit log.
            if (source == Source.SERVER_TAX) totalServerTaxIncome = finiteAdd(totalServerTaxIncome, amount);
            if (source != Source.SERVER_TAX) {
                // Server tax is only counted in the totals; other income is listed in the public ledger.
                addHistory(new LedgerEntry(System.currentTimeMillis(), Direction.INCOME, source, amount, safeDetail(detail)));
                audit(Direction.INCOME, source, amount, detail);
            }
            if (saveImmediately) persistStateImmediate();
        }
    }

    private void rolloverDay() {
        long now = System.currentTimeMillis();
        // Without this throttle every read would create a LocalDate; the cost is that counters may
        // reset up to a minute after midnight.
        if (now < nextDayCheckAt) return;
        // nextDayCheckAt starts at 0, so the first call after construction always checks the date.
        nextDayCheckAt = safeAdd(now, 60_000L);
        long today = LocalDate.now().toEpochDay();
        if (today == accountingDay) return;
        accountingDay = today;
        incomeToday = 0;
        expensesToday = 0;
    }

    private void addHistory(LedgerEntry entry) {
        history.addFirst(entry);
        // Same 10..500 clamp as reload, read from config on every insert so a new size applies
        // from the next entry.
        int limit = Math.max(10, Math.min(500, plugin.getConfigManager().getMayor().getInt("treasury.history-size", 100)));
        while (history.size() > limit) history.removeLast();
    }

    private void persistState(boolean queueSave) {
        data.cityTreasuryState = serializeState();
        // When false, only the in-memory string is updated and a later save picks it up.
        if (queueSave) data.savePlayerData();
    }

    private void persistStateImmediate() {
        data.cityTreasuryState = serializeState();
        data.savePlayerDataImmediate();
    }

    private String serializeState() {
        YamlConfiguration state = new YamlConfiguration();
        state.set("accounting-day", accountingDay);
        state.set("income-today", incomeToday);
        state.set("expenses-today", expensesToday);
        state.set("total-income", totalIncome);
        state.set("total-expenses", totalExpenses);
        state.set("total-server-tax-income", totalServerTaxIncome);
        // A missing mayor is written as an empty string, which loadState reads back as null.
        state.set("salary-mayor", salaryMayor == null ? "" : salaryMayor.toString());
        state.set("last-salary-paid-at", lastSalaryPaidAt);
        state.set("next-salary-at", nextSalaryAt);

        // Keys history.0, history.1 and so on follow deque order, so index 0 is the newest entry.
        int i = 0;
        for (LedgerEntry entry : history) {
            String base = "history." + (i++);
            state.set(base + ".timestamp", entry.timestamp());
            state.set(base + ".direction", entry.direction().name());
            state.set(base + ".source", entry.source().name());
            state.set(base + ".amount", entry.amount());
            state.set(base + ".detail", entry.detail());
        }
        // Serialized to one YAML string that is kept in the data manager instead of a separate
        // file.
        return state.saveToString();
    }

    private void loadState(String serialized) {
        // Null or blank input leaves all fields at their initial values.
        if (serialized == null || serialized.isBlank()) return;
        try {
            YamlConfiguration state = new YamlConfiguration();
            state.loadFromString(serialized);
            // A missing day defaults to today, so loaded daily counters are kept instead of reset.
            accountingDay = state.getLong("accounting-day", LocalDate.now().toEpochDay());
            incomeToday = finiteNonNegative(state.getDouble("income-today", 0));
            expensesToday = finiteNonNegative(state.getDouble("expenses-today", 0));
            totalIncome = finiteNonNegative(state.getDouble("total-income", 0));
            totalExpenses = finiteNonNegative(state.getDouble("total-expenses", 0));
            totalServerTaxIncome = finiteNonNegative(state.getDouble("total-server-tax-income", 0));
            String salaryMayorRaw = state.getString("salary-mayor", "");
            try {
                // A malformed UUID becomes null, which makes the next tickSalary or reload
                // reschedule for the current mayor.
                salaryMayor = salaryMayorRaw == null || salaryMayorRaw.isBlank() ? null : UUID.fromString(salaryMayorRaw);
            } catch (IllegalArgumentException ignored) {
                salaryMayor = null;
            }
            lastSalaryPaidAt = Math.max(0, state.getLong("last-salary-paid-at", 0));
            nextSalaryAt = Math.max(0, state.getLong("next-salary-at", 0));

            ConfigurationSection section = state.getConfigurationSection("history");
            if (section != null) {
                List<String> keys = new ArrayList<>(section.getKeys(false));
                // Sorted numerically so "10" follows "9" and order matches serializeState;
                // non-numeric keys sort last via parseIndex.
                keys.sort((a, b) -> Integer.compare(parseIndex(a), parseIndex(b)));
                for (String key : keys) {
                    String base = "history." + key;
                    try {
                        Direction direction = Direction.valueOf(state.getString(base + ".direction", "INCOME").toUpperCase(Locale.ROOT));
                        Source source = Source.valueOf(state.getString(base + ".source", "SERVER_TAX").toUpperCase(Locale.ROOT));
                        double amount = finiteNonNegative(state.getDouble(base + ".amount", 0));
                        // Entries with zero, negative or non-finite amounts are dropped; an
                        // unknown enum name skips only that entry through the catch below.
                        if (amount <= 0) continue;
                        history.addLast(new LedgerEntry(
                            Math.max(0, state.getLong(base + ".timestamp", 0)), direction, source, amount,
                            safeDetail(state.getString(base + ".detail", ""))
                        ));
                    } catch (IllegalArgumentException ignored) { /* skip one corrupt entry, preserve the rest */ }
                }
            }
            // Resets the loaded daily counters when the saved accounting day is not today.
            rolloverDay();
        } catch (Exception ex) {
            // Any other failure keeps the fields loaded so far and logs a warning instead of
            // stopping construction.
            plugin.getLogger().warning("Could not load City Treasury state: " + ex.getMessage());
        }
    }

    private void audit(Direction direction, Source source, double amount, String detail) {
        if (plugin.getAuditLogManager() == null) return;
        // The blank check uses the raw detail, but the text written is the cleaned form, so
        // control characters never reach the log line.
        plugin.getAuditLogManager().treasury(direction.name() + " " + source.name() + " " + amount
            + (detail == null || detail.isBlank() ? "" : " [" + safeDetail(detail) + "]"));
    }

    private long salaryIntervalMillis() {
        long hours = Math.max(1, plugin.getConfigManager().getMayor().getLong("salary.interval-hours", 24));
        // For example 24 hours gives 86,400,000 ms; values below 1 become 1 hour.
        return safeMultiply(hours, 3_600_000L);
    }

    /**
     * Delay used after insufficient funds or a failed deposit; values below 1 become 1 minute.
     */
    private long salaryRetryMillis() {
        long minutes = Math.max(1, plugin.getConfigManager().getMayor().getLong("salary.insufficient-funds-retry-minutes", 60));
        return safeMultiply(minutes, 60_000L);
    }

    /**
     * Non-numeric keys return Integer.MAX_VALUE so they sort after all numbered entries.
     */
    private static int parseIndex(String input) {
        try { return Integer.parseInt(input); } catch (NumberFormatException ex) { return Integer.MAX_VALUE; }
    }

    /**
     * Null becomes "", control characters become spaces, and the trimmed result is cut to 96
     * characters so ledger details stay on one line.
     */
    private static String safeDetail(String input) {
        if (input == null) return "";
        String clean = input.replace('\n', ' ').replace('\r', ' ').replaceAll("\\p{Cntrl}", " ").trim();
        return clean.length() > 96 ? clean.substring(0, 96) : clean;
    }

    /**
     * Zero passes here; callers reject it with their own amount <= 0 check.
     */
    private static boolean validAmount(double value) {
        return Double.isFinite(value) && value >= 0;
    }

    /**
     * NaN, infinities, negatives and zero all map to 0.
     */
    private static double finiteNonNegative(double value) {
        return Double.isFinite(value) && value > 0 ? value : 0;
    }

    private static double finiteAdd(double current, double delta) {
        current = finiteNonNegative(current);
        delta = finiteNonNegative(delta);
        double result = current + delta;
        // Overflow saturates instead of becoming infinite: Double.MAX_VALUE plus Double.MAX_VALUE
        // yields Double.MAX_VALUE.
        return Double.isFinite(result) ? result : Double.MAX_VALUE;
    }

    /**
     * Returns 0 for any non-positive factor and caps at Long.MAX_VALUE instead of wrapping.
     */
    private static long safeMultiply(long left, long right) {
        if (left <= 0 || right <= 0) return 0;
        return left > Long.MAX_VALUE / right ? Long.MAX_VALUE : left * right;
    }

    private static long safeAdd(long base, long delta) {
        // A non-positive delta returns base unchanged; a sum past Long.MAX_VALUE is capped there,
        // so a huge interval pushes the due time beyond reach instead of wrapping negative.
        if (delta <= 0) return base;
        return base > Long.MAX_VALUE - delta ? Long.MAX_VALUE : base + delta;
    }
}
