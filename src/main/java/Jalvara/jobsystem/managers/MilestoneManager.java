/*
 * Pays out level milestones from a job's config when a player's level rises. checkAndClaim
 * collects the numeric keys under "milestones" in ascending order and handles each unclaimed level
 * in the range (oldLevel, newLevel]. For each, it deposits the money, records a claim ID of
 * lower-cased job plus ":" plus level, runs console commands and optionally grants a permission
 * through a configurable command. It then messages the player, writes an audit line and saves
 * player data, and a level whose claim ID is already recorded is skipped.
 */
package Jalvara.jobsystem.managers;

import Jalvara.jobsystem.JobSystem;
import Jalvara.jobsystem.utils.EconomyTransactions;
import Jalvara.jobsystem.utils.Lang;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

public final class MilestoneManager {
    private final JobSystem plugin;

    public MilestoneManager(JobSystem plugin) {
        this.plugin = plugin;
    }

    public void checkAndClaim(Player player, String job, int oldLevel, int newLevel) {
        // Only upward changes matter; an equal or lower new level returns at once.
        if (newLevel <= oldLevel) return;
        YamlConfiguration cfg = plugin.getDataManager().jobConfigs.get(job);
        if (cfg == null) return;
        ConfigurationSection section = cfg.getConfigurationSection("milestones");
        if (section == null) return;

        DataManager.JobPlayer jp = plugin.getDataManager().getJobPlayer(player.getUniqueId());
        List<Integer> levels = new ArrayList<>();
        for (String key : section.getKeys(false)) {
            // Non-numeric keys are ignored, and sorting makes rewards fire from the lowest level
            // to the highest.
            try { levels.add(Integer.parseInt(key)); } catch (NumberFormatException ignored) {}
        }
        levels.sort(Comparator.naturalOrder());

        for (int level : levels) {
            // For example, old 4 and new 10 pays milestones 5 and 10 but not 4.
            if (level <= oldLevel || level > newLevel) continue;
            String claimId = job.toLowerCase() + ":" + level;
            if (jp.claimedMilestones.contains(claimId)) continue;

            String path = "milestones." + level;
            double money = cfg.getDouble(path + ".money", 0.0D);
            if (!Double.isFinite(money) || money < 0.0D) money = 0.0D;
            // On a failed deposit the claim is not recorded and no commands run; the loop moves on
            // to the next level.
            if (money > 0.0D && !EconomyTransactions.deposit(plugin, player, money)) {
                player.sendMessage(Lang.get("error_economy_transaction_failed"));
                continue;
            }
            // Recorded before commands run, and only after any money has been deposited.
            jp.claimedMilestones.add(claimId);

            for (String command : cfg.getStringList(path + ".commands")) {
                Bukkit.dispatchCommand(Bukkit.getConsoleSender(), replace(command, player, job, level, money));
            }
            String permission = cfg.getString(path + ".permission", "");
            if (permission != null && !permission.isBlank()) {
                String resolvedPermission = replace(permission, player, job, level, money);
                String grantCommand = plugin.getConfigManager().getSettings().getString(
                        "milestones.permission-command", "lp user %player% permission set %permission% true");
                // %permission% is substituted last, into the command whose other placeholders are
                // already filled.
                Bukkit.dispatchCommand(Bukkit.getConsoleSender(), replace(grantCommand, player, job, level, money)
                        .replace("%permission%", resolvedPermission));
            }

            player.sendMessage(Lang.get("milestone_claimed")
                    .replace("%job%", job)
                    .replace("%level%", String.valueOf(level))
                    .replace("%money%", plugin.getEcon().format(money)));
            plugin.getAuditLogManager().job(player.getName() + " claimed " + job + " milestone level " + level + " (money=" + money + ")");
            // Saves after each claimed milestone rather than once at the end.
            plugin.getDataManager().savePlayerData();
        }
    }

    /**
     * %money% uses the raw double text, such as "250.0", while the player message uses the economy
     * provider's formatting.
     */
    private String replace(String input, Player player, String job, int level, double money) {
        return input.replace("%player%", player.getName())
                .replace("%uuid%", player.getUniqueId().toString())
                .replace("%job%", job)
                .replace("%level%", String.valueOf(level))
                .replace("%money%", String.valueOf(money));
    }
}
