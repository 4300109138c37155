/*
 * Answers PlaceholderAPI requests for a player's job, company, economy, achievement and treasury
 * values. onRequest builds a cache key from the player's UUID and the lowercased placeholder; on
 * the primary thread it resolves the value at once, while from other threads it returns the last
 * cached value and schedules at most one refresh on the plugin scheduler. resolveRequest
 * lowercases the placeholder, picks a primary job through resolvePrimaryJob, then matches exact
 * names before per-job prefixes, returning null for anything unknown. Both thread paths write into
 * one shared cache.
 */
package Jalvara.jobsystem.hooks;

import Jalvara.jobsystem.JobSystem;
import Jalvara.jobsystem.managers.DataManager;
import Jalvara.jobsystem.managers.StatisticsManager;
import Jalvara.jobsystem.utils.SchedulerUtil;

import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

public class JobPlaceholders extends PlaceholderExpansion {

    private final JobSystem plugin;
    private final String identifier;
    /**
     * Last resolved value per "uuid:placeholder" key, written by both thread paths and read by
     * off-thread requests.
     */
    private final Map<String, String> asyncCache = new ConcurrentHashMap<>();
    /**
     * Keys whose refresh is already scheduled, so repeated off-thread requests queue at most one
     * refresh per key at a time.
     */
    private final Set<String> pendingRefresh = ConcurrentHashMap.newKeySet();

    public JobPlaceholders(JobSystem plugin) {
        this(plugin, "jobsystem");
    }

    public JobPlaceholders(JobSystem plugin, String identifier) {
        this.plugin = plugin;
        // Null or blank identifiers fall back to the default; others are lowercased, so
        // "JobSystem" becomes "jobsystem".
        this.identifier = (identifier == null || identifier.isBlank()) ? "jobsystem" : identifier.toLowerCase(Locale.ROOT);
    }

    @Override
    public boolean persist() {
        return true;
    }

    @Override
    public @NotNull String getIdentifier() {
        return identifier;
    }

    @Override
    public @NotNull String getAuthor() {
        return "ExampleAuthor";
    }

    @Override
    public @NotNull String getVersion() {
        return plugin.getDescription().getVersion();
    }

    @Override
    public String onRequest(OfflinePlayer player, @NotNull String rawIdentifier) {
        if (player == null) return "";

        String cacheKey = player.getUniqueId() + ":" + rawIdentifier.toLowerCase(Locale.ROOT);
        // Off the primary thread the data is not read here; the value is resolved later on a
        // scheduler and this call only sees the cache.
        if (!Bukkit.isPrimaryThread()) {
            // add returns false when a refresh for this key is already pending, so only the first
            // caller schedules one.
            if (pendingRefresh.add(cacheKey)) {
                Runnable refresh = () -> {
                    try {
                        String refreshed = resolveRequest(player, rawIdentifier);
                        if (refreshed == null) {
                            asyncCache.remove(cacheKey);
                        } else {
                            asyncCache.put(cacheKey, refreshed);
                        }
                    } finally {
                        // Removing the key in finally lets a later request schedule a new refresh
                        // even if resolving threw.
                        pendingRefresh.remove(cacheKey);
                    }
                };
                // Online players get the refresh on their entity's scheduler, offline players on
                // the global one.
                Player onlinePlayer = player.getPlayer();
                if (onlinePlayer != null && onlinePlayer.isOnline()) {
                    SchedulerUtil.runEntity(plugin, onlinePlayer, refresh);
                } else {
                    SchedulerUtil.runGlobal(plugin, refresh);
                }
            }
            // The first off-thread request for a key returns an empty string; later ones get the
            // result of the previous refresh.
            return asyncCache.getOrDefault(cacheKey, "");
        }

        // On the primary thread the value is returned as resolved (null for unknown placeholders)
        // and stored for later off-thread requests; a null result drops any cached entry.
        String value = resolveRequest(player, rawIdentifier);
        if (value == null) {
            asyncCache.remove(cacheKey);
        } else {
            asyncCache.put(cacheKey, value);
        }
        return value;
    }

    private String resolveRequest(OfflinePlayer player, String rawIdentifier) {
        String placeholder = rawIdentifier.toLowerCase(Locale.ROOT);
        DataManager dm = plugin.getDataManager();
        UUID uuid = player.getUniqueId();
        DataManager.JobPlayer jp = dm.getJobPlayer(uuid);
        // An empty primary job means the player has no jobs; the job-based cases below then report
        // "0" or "-" instead of reading XP.
        String primaryJob = resolvePrimaryJob(uuid, jp);
        int primaryTotalXp = primaryJob.isEmpty() ? 0 : jp.jobs.getOrDefault(primaryJob, 0);

        // The switch covers exact names built on the primary job, company and boosters; anything
        // it does not return falls through to the checks below.
        switch (placeholder) {
            case "job": return primaryJob.isEmpty() ? "-" : displayJob(primaryJob);
            case "job_level": return primaryJob.isEmpty() ? "0" : String.valueOf(dm.getLevel(primaryTotalXp));
            case "job_xp": return primaryJob.isEmpty() ? "0" : String.valueOf(dm.getXpProgress(primaryTotalXp));
            case "job_xp_total": return String.valueOf(primaryTotalXp);
            case "job_xp_required": return primaryJob.isEmpty() ? "0" : String.valueOf(dm.getXpRequiredForNextLevel(primaryTotalXp));
            case "job_progress": {
                if (primaryJob.isEmpty()) {
                    return "0%";
                }
                // Required XP is clamped to at least 1 so the division never hits zero, and the
                // percentage is floored and capped at 100: 50 of 200 XP gives 25%, 250 of 200
                // gives 100%.
                int required = Math.max(1, dm.getXpRequiredForNextLevel(primaryTotalXp));
                int progress = dm.getXpProgress(primaryTotalXp);
                return Math.min(100, (int) Math.floor((progress * 100.0) / required)) + "%";
            }
            case "money_earned": {
                StatisticsManager stats = plugin.getStatisticsManager();
                // Without a statistics manager this returns a plain "0" instead of a formatted
                // amount.
                return stats == null ? "0" : plugin.getEcon().format(stats.get(uuid).totalEarnings);
            }
            case "prestige":
                return primaryJob.isEmpty() ? "0" : String.valueOf(jp.prestige.getOrDefault(primaryJob, 0));
            case "company": return companyName(dm, jp);
            case "company_level": {
                DataManager.Company company = dm.getCompanyByMember(uuid);
                return company == null ? "0" : String.valueOf(company.level);
            }
            case "company_bank": {
                DataManager.Company company = dm.getCompanyByMember(uuid);
                return company == null ? plugin.getEcon().format(0.0) : plugin.getEcon().format(company.bank);
            }
            case "company_value": {
                DataManager.Company company = dm.getCompanyByMember(uuid);
                return company == null ? plugin.getEcon().format(0.0) : plugin.getEcon().format(plugin.getCompanyManager().getCompanyValue(company));
            }
            case "company_role": {
                DataManager.Company company = dm.getCompanyByMember(uuid);
                // A member with no stored role is shown as MEMBER.
                return company == null ? "-" : company.roles.getOrDefault(uuid, "MEMBER");
            }
            case "booster_money":
                // Multipliers are looked up for the primary job, which is an empty string when the
                // player has no jobs.
                return formatMultiplier(plugin.getBoosterManager().getMoneyMultiplier(uuid, primaryJob));
            case "booster_xp":
                return formatMultiplier(plugin.getBoosterManager().getXpMultiplier(uuid, primaryJob));
            default: break;
        }
        // Remaining exact names are tested one by one before any prefix matching.
        if (placeholder.equals("company_display")) {
            DataManager.Company company = dm.getCompanyByMember(uuid);
            return company == null ? "Keine" : company.name;
        }
        if (placeholder.equals("company_xp")) {
            DataManager.Company company = dm.getCompanyByMember(uuid);
            return company == null ? "0" : String.valueOf(company.companyXp);
        }
        if (placeholder.equals("company_contracts")) {
            DataManager.Company company = dm.getCompanyByMember(uuid);
            return company == null ? "0" : String.valueOf(company.completedContracts);
        }
        if (placeholder.equals("employees")) return String.valueOf(jp.employees);
        if (placeholder.equals("bank")) return plugin.getEcon().format(plugin.getBankManager().getBalance(uuid));
        if (placeholder.equals("daily_streak")) return String.valueOf(jp.dailyStreak);
        if (placeholder.equals("active_jobs")) return String.valueOf(jp.jobs.size());
        if (placeholder.equals("achievement_title")) {
            return plugin.getAchievementManager() == null ? "" : plugin.getAchievementManager().getActiveTitle(uuid);
        }
        if (placeholder.equals("achievement_cosmetic")) {
            return plugin.getAchievementManager() == null ? "" : plugin.getAchievementManager().getActiveCosmetic(uuid);
        }
        if (placeholder.equals("achievements_claimed")) {
            if (plugin.getAchievementManager() == null) {
                return "0";
            }
            long claimed = plugin.getAchievementManager().getTemplates().stream()
                    .filter(a -> plugin.getAchievementManager().isClaimed(uuid, a.id()))
                    .count();
            return String.valueOf(claimed);
        }
        if (placeholder.equals("total_prestige")) {
            return String.valueOf(jp.prestige.values().stream().mapToInt(Integer::intValue).sum());
        }
        // The rate is stored as a fraction and shown as a rounded percentage: 0.075 becomes 8.
        if (placeholder.equals("server_tax_rate")) return String.valueOf(Math.round(dm.serverTaxRate * 100.0));
        if (placeholder.equals("server_tax_vault")) return plugin.getEcon().format(dm.serverTaxVault);
        if (placeholder.equals("city_treasury")) {
            // Without a treasury manager the city treasury falls back to the server tax vault.
            return plugin.getCityTreasuryManager() == null ? plugin.getEcon().format(dm.serverTaxVault)
                    : plugin.getEcon().format(plugin.getCityTreasuryManager().balance());
        }
        if (placeholder.equals("treasury_income_today")) return plugin.getCityTreasuryManager() == null ? "0" : plugin.getEcon().format(plugin.getCityTreasuryManager().incomeToday());
        if (placeholder.equals("treasury_expenses_today")) return plugin.getCityTreasuryManager() == null ? "0" : plugin.getEcon().format(plugin.getCityTreasuryManager().expensesToday());
        if (placeholder.equals("mayor_salary")) return plugin.getCityTreasuryManager() == null ? "0" : plugin.getEcon().format(plugin.getCityTreasuryManager().salaryAmount());
        if (placeholder.equals("mayor")) return dm.currentMayor == null ? "-" : String.valueOf(dm.currentMayor);
        if (placeholder.equals("metrics_enabled")) return String.valueOf(plugin.isMetricsEnabled());
        if (placeholder.equals("protection_hooks")) return plugin.getProtectionManager().getDetectedHooks();
        // Prefix cases run only after all exact names, so "prestige" is answered above and only
        // names such as "prestige_miner" reach the prefix check; the text after the prefix is
        // taken as the id, already lowercased.
        if (placeholder.startsWith("achievement_progress_")) {
            if (plugin.getAchievementManager() == null) {
                return "0";
            }
            String id = placeholder.substring("achievement_progress_".length());
            return plugin.getAchievementManager().formatProgress(plugin.getAchievementManager().getProgress(uuid, id));
        }

        if (placeholder.startsWith("level_")) {
            String job = placeholder.substring("level_".length());
            return String.valueOf(dm.getLevel(jp.jobs.getOrDefault(job, 0)));
        }
        // The longer xp_ prefixes must be tested before plain xp_, otherwise "xp_next_miner" would
        // be read as the XP of a job named "next_miner".
        if (placeholder.startsWith("xp_progress_")) {
            String job = placeholder.substring("xp_progress_".length());
            return String.valueOf(dm.getXpProgress(jp.jobs.getOrDefault(job, 0)));
        }
        if (placeholder.startsWith("xp_next_")) {
            String job = placeholder.substring("xp_next_".length());
            return String.valueOf(dm.getXpRequiredForNextLevel(jp.jobs.getOrDefault(job, 0)));
        }
        if (placeholder.startsWith("xp_")) {
            String job = placeholder.substring("xp_".length());
            return String.valueOf(jp.jobs.getOrDefault(job, 0));
        }
        if (placeholder.startsWith("prestige_")) {
            String job = placeholder.substring("prestige_".length());
            return String.valueOf(jp.prestige.getOrDefault(job, 0));
        }
        if (placeholder.startsWith("talents_")) {
            String job = placeholder.substring("talents_".length());
            // Talent and milestone ids carry their job as a "job:" prefix, so "miner:speed" counts
            // for talents_miner; the colon keeps "mine" from matching entries of "miner".
            long count = jp.prestigeTalents.stream().filter(id -> id.startsWith(job + ":")).count();
            return String.valueOf(count);
        }
        if (placeholder.startsWith("milestones_")) {
            String job = placeholder.substring("milestones_".length());
            long count = jp.claimedMilestones.stream().filter(id -> id.startsWith(job + ":")).count();
            return String.valueOf(count);
        }

        // null marks the placeholder as unknown; onRequest removes any cache entry for it.
        return null;
    }

    /**
     * Chooses the job behind the unsuffixed placeholders: the last active job if the player still
     * has it, then the favorite job, then the job with the most XP. Stored names are lowercased
     * before matching the job keys; no jobs gives an empty string.
     */
    private String resolvePrimaryJob(UUID uuid, DataManager.JobPlayer jp) {
        if (jp.jobs.isEmpty()) {
            return "";
        }
        if (plugin.getStatisticsManager() != null) {
            String last = plugin.getStatisticsManager().get(uuid).lastActiveJob;
            if (last != null && jp.jobs.containsKey(last.toLowerCase(Locale.ROOT))) {
                return last.toLowerCase(Locale.ROOT);
            }
            String favorite = plugin.getStatisticsManager().favoriteJob(uuid);
            if (favorite != null && jp.jobs.containsKey(favorite.toLowerCase(Locale.ROOT))) {
                return favorite.toLowerCase(Locale.ROOT);
            }
        }
        return jp.jobs.entrySet().stream()
                .max(java.util.Map.Entry.comparingByValue())
                .map(java.util.Map.Entry::getKey)
                .orElse("");
    }

    private String companyName(DataManager dm, DataManager.JobPlayer jp) {
        DataManager.Company company = dm.getCompany(jp.company);
        return company == null ? "-" : company.name;
    }

    /**
     * Capitalizes the first letter and lowercases the rest, so "miner" or "MINER" both become
     * "Miner".
     */
    private String displayJob(String job) {
        if (job == null || job.isBlank()) {
            return "-";
        }
        return Character.toUpperCase(job.charAt(0)) + job.substring(1).toLowerCase(Locale.ROOT);
    }

    /**
     * Values within 0.0001 of a whole number print without decimals (2.0 gives "2x"); others print
     * with two decimals, then trailing zeros and a bare dot are stripped: 1.5 goes "1.50x" to
     * "1.5x", and 1.003 goes "1.00x", "1.x", "1x".
     */
    private String formatMultiplier(double value) {
        if (Math.abs(value - Math.rint(value)) < 0.0001) {
            return String.format(Locale.US, "%.0fx", value);
        }
        return String.format(Locale.US, "%.2fx", value).replaceAll("0+x$", "x").replaceAll("\\.x$", "x");
    }

}
