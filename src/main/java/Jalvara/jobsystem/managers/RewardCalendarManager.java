/*
 * Runs a daily reward cycle in which each claim moves a player one day forward, from 1 up to the
 * cycle length and then back to 1, paying rewards configured per day. The player's calendar day
 * and last-claim date live on StatisticsManager.PlayerStats; normalizeState repairs them and
 * restarts the cycle after too many missed days. claim checks the module, one claim per date and
 * job activity, builds the day with getDay and pays it with grant, and only then records the date,
 * advances the day and saves. Dates are compared as ISO strings of LocalDate.now() in the server's
 * default time zone.
 */
package Jalvara.jobsystem.managers;

import Jalvara.jobsystem.JobSystem;
import Jalvara.jobsystem.utils.EconomyTransactions;
import Jalvara.jobsystem.utils.Lang;

import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public final class RewardCalendarManager {
    private final JobSystem plugin;

    public RewardCalendarManager(JobSystem plugin) {
        this.plugin = plugin;
    }

    public int cycleLength() {
        // Clamped to 1..45, with 7 as the default.
        return Math.max(1, Math.min(45, config().getInt("settings.cycle-days", 7)));
    }

    /**
     * normalizeState runs first and may rewrite the stored day, for example resetting it to 1
     * after missed days. The result is clamped into 1..cycleLength, so a stored day above a
     * shortened cycle reads as its last day.
     */
    public int currentDay(Player player) {
        StatisticsManager.PlayerStats stats = plugin.getStatisticsManager().get(player.getUniqueId());
        normalizeState(stats);
        return Math.max(1, Math.min(cycleLength(), stats.rewardCalendarDay));
    }

    public boolean hasClaimedToday(Player player) {
        // Any other date, a blank value or a null value counts as not claimed today.
        return LocalDate.now().toString().equals(plugin.getStatisticsManager().get(player.getUniqueId()).rewardCalendarLastClaim);
    }

    public boolean isActiveToday(Player player) {
        // With the requirement switched off this always passes; otherwise job activity must be
        // recorded under today's date.
        if (!config().getBoolean("settings.require-job-activity", true)) return true;
        return LocalDate.now().toString().equals(plugin.getStatisticsManager().get(player.getUniqueId()).lastJobActivityDate);
    }

    /**
     * The day is clamped into range, so a request for day 0 reads "days.1". Each field falls back
     * to a default. Non-finite or negative money becomes 0, negative xp and item amounts become 0,
     * and a multiplier below 1 or non-finite becomes 1, which grant treats as no booster.
     */
    public RewardDay getDay(int day) {
        int normalized = Math.max(1, Math.min(cycleLength(), day));
        String path = "days." + normalized;
        YamlConfiguration cfg = config();
        String name = cfg.getString(path + ".name", "Day " + normalized);
        Material icon = material(cfg.getString(path + ".icon", "CHEST"), Material.CHEST);
        String nexoIcon = cfg.getString(path + ".nexo-icon", "");
        double money = cfg.getDouble(path + ".rewards.money", 0.0D);
        if (!Double.isFinite(money) || money < 0.0D) money = 0.0D;
        int xp = Math.max(0, cfg.getInt(path + ".rewards.xp", 0));
        String xpJob = cfg.getString(path + ".rewards.xp-job", "active");
        Material item = material(cfg.getString(path + ".rewards.item.material", "AIR"), Material.AIR);
        int itemAmount = Math.max(0, cfg.getInt(path + ".rewards.item.amount", 0));
        String nexoItem = cfg.getString(path + ".rewards.nexo-item.id", "");
        int nexoAmount = Math.max(0, cfg.getInt(path + ".rewards.nexo-item.amount", 0));
        boolean boosterEnabled = cfg.getBoolean(path + ".rewards.booster.enabled", false);
        BoosterManager.Target boosterTarget = parseTarget(cfg.getString(path + ".rewards.booster.target", "XP"));
        double boosterMultiplier = cfg.getDouble(path + ".rewards.booster.multiplier", 1.0D);
        if (!Double.isFinite(boosterMultiplier) || boosterMultiplier < 1.0D) boosterMultiplier = 1.0D;
        // The duration is at least 1 minute and is converted to milliseconds (15 minutes gives
        // 900000). Minute counts too large to convert without overflow saturate at Long.MAX_VALUE.
        long durationMinutes = Math.max(1L, cfg.getLong(path + ".rewards.booster.duration-minutes", 15L));
        long duration = durationMinutes > Long.MAX_VALUE / 60_000L ? Long.MAX_VALUE : durationMinutes * 60_000L;
        List<String> commands = new ArrayList<>(cfg.getStringList(path + ".rewards.commands"));
        return new RewardDay(normalized, name, icon, nexoIcon, money, xp, xpJob, item, itemAmount,
                nexoItem, nexoAmount, boosterEnabled, boosterTarget, boosterMultiplier, duration,
                List.copyOf(commands));
    }

    public boolean claim(Player player) {
        if (!plugin.isModuleEnabled("reward-calendar")) {
            player.sendMessage(Lang.get("cmd_feature_disabled"));
            return false;
        }
        StatisticsManager.PlayerStats stats = plugin.getStatisticsManager().get(player.getUniqueId());
        // Normalizing before the checks matters. A last-claim value that cannot be parsed is
        // cleared here, so hasClaimedToday then sees no claim.
        normalizeState(stats);
        if (hasClaimedToday(player)) {
            player.sendMessage(Lang.get("calendar_already_claimed"));
            return false;
        }
        if (!isActiveToday(player)) {
            player.sendMessage(Lang.get("calendar_activity_required"));
            return false;
        }

        int day = currentDay(player);
        RewardDay reward = getDay(day);
        // grant can only fail on the money deposit, which it attempts first, so nothing has been
        // handed out yet and the unchanged state lets the player retry.
        if (!grant(player, reward)) {
            player.sendMessage(Lang.get("error_economy_transaction_failed"));
            return false;
        }

        stats.rewardCalendarLastClaim = LocalDate.now().toString();
        // The day wraps after the last day of the cycle: with 7 days, day 7 goes to 1 and day 3
        // goes to 4. The sync and save calls persist the date and the new day.
        stats.rewardCalendarDay = day >= cycleLength() ? 1 : day + 1;
        plugin.getStatisticsManager().sync(player.getUniqueId());
        plugin.getDataManager().savePlayerData();
        player.sendMessage(Lang.get("calendar_claimed")
                .replace("%day%", String.valueOf(day))
                .replace("%reward%", reward.name()));
        return true;
    }

    /**
     * Rewards are given in a fixed order: money, XP, a vanilla item, a Nexo item, a booster, then
     * console commands. Only a failed money deposit returns false. The other parts are skipped
     * quietly when the job, the hook or the item cannot be resolved.
     */
    private boolean grant(Player player, RewardDay reward) {
        if (reward.money() > 0 && !EconomyTransactions.deposit(plugin, player, reward.money())) return false;
        if (reward.xp() > 0) {
            String job = resolveXpJob(player, reward.xpJob());
            if (job != null && plugin.getRewardService() != null) plugin.getRewardService().grantMissionXp(player, job, reward.xp());
        }
        if (reward.item() != Material.AIR && reward.itemAmount() > 0) {
            giveAmount(player, new ItemStack(reward.item()), reward.itemAmount());
        }
        if (!reward.nexoItem().isBlank() && reward.nexoItemAmount() > 0 && plugin.getNexoItemHook() != null) {
            ItemStack stack = plugin.getNexoItemHook().createItem(reward.nexoItem());
            if (stack != null) giveAmount(player, stack, reward.nexoItemAmount());
        }
        if (reward.boosterEnabled() && reward.boosterMultiplier() > 1.0D) {
            String key = resolveXpJob(player, "active");
            // The booster attaches to the player's resolved job. When the player has no job, it
            // attaches to the player as a whole under the key "global".
            BoosterManager.Scope scope = key == null ? BoosterManager.Scope.PLAYER : BoosterManager.Scope.PLAYER_JOB;
            plugin.getBoosterManager().addBooster(scope, reward.boosterTarget(), key == null ? "global" : key, player.getUniqueId(),
                    reward.boosterMultiplier(), reward.boosterDurationMillis());
        }
        for (String command : reward.commands()) {
            if (command != null && !command.isBlank()) {
                // Each non-blank command runs as the console with %player% replaced by the
                // player's name.
                Bukkit.dispatchCommand(Bukkit.getConsoleSender(), command.replace("%player%", player.getName()));
            }
        }
        return true;
    }

    /**
     * The amount is split into clones no larger than the item's max stack size, so 100 of a
     * 64-stack item gives 64 and then 36. A non-positive amount gives nothing.
     */
    private void giveAmount(Player player, ItemStack prototype, int requestedAmount) {
        int remaining = Math.max(0, requestedAmount);
        int maxStack = Math.max(1, prototype.getMaxStackSize());
        while (remaining > 0) {
            int amount = Math.min(maxStack, remaining);
            ItemStack stack = prototype.clone();
            stack.setAmount(amount);
            giveItem(player, stack);
            remaining -= amount;
        }
    }

    /**
     * An explicit job name is lowercased and returned only if the player has that job; otherwise
     * the result is null. For "active", blank or null, it uses lastActiveJob if the player still
     * has that job, then the first key of the player's job map, then null when the player has no
     * jobs.
     */
    private String resolveXpJob(Player player, String configured) {
        DataManager.JobPlayer jp = plugin.getDataManager().getJobPlayer(player.getUniqueId());
        if (configured != null && !configured.isBlank() && !configured.equalsIgnoreCase("active")) {
            String job = configured.toLowerCase(Locale.ROOT);
            return jp.jobs.containsKey(job) ? job : null;
        }
        String active = plugin.getStatisticsManager().get(player.getUniqueId()).lastActiveJob;
        if (active != null && jp.jobs.containsKey(active)) return active;
        return jp.jobs.keySet().stream().findFirst().orElse(null);
    }

    private void giveItem(Player player, ItemStack item) {
        Map<Integer, ItemStack> overflow = player.getInventory().addItem(item);
        // Whatever does not fit in the inventory is dropped at the player's location.
        overflow.values().forEach(stack -> player.getWorld().dropItemNaturally(player.getLocation(), stack));
    }

    /**
     * A stored day of 0 or less becomes 1. If the days since the last claim reach
     * reset-after-missed-days (at least 1, default 2), the cycle restarts at day 1: with the
     * default, a claim two days ago resets it and a claim yesterday keeps it. An unparsable date
     * clears the claim and also resets.
     */
    private void normalizeState(StatisticsManager.PlayerStats stats) {
        if (stats.rewardCalendarDay <= 0) stats.rewardCalendarDay = 1;
        if (stats.rewardCalendarLastClaim == null || stats.rewardCalendarLastClaim.isBlank()) return;
        try {
            LocalDate last = LocalDate.parse(stats.rewardCalendarLastClaim);
            long days = ChronoUnit.DAYS.between(last, LocalDate.now());
            int resetAfter = Math.max(1, config().getInt("settings.reset-after-missed-days", 2));
            if (days >= resetAfter) stats.rewardCalendarDay = 1;
        } catch (Exception ignored) {
            stats.rewardCalendarLastClaim = "";
            stats.rewardCalendarDay = 1;
        }
    }

    private YamlConfiguration config() { return plugin.getConfigManager().getRewardCalendar(); }

    private Material material(String raw, Material fallback) {
        if (raw == null) return fallback;
        // Names are upper-cased and then matched with Material.matchMaterial. A null or unknown
        // name yields the fallback.
        Material found = Material.matchMaterial(raw.toUpperCase(Locale.ROOT));
        return found == null ? fallback : found;
    }

    private BoosterManager.Target parseTarget(String raw) {
        // A null or unknown target name falls back to XP.
        try { return BoosterManager.Target.valueOf(raw == null ? "XP" : raw.toUpperCase(Locale.ROOT)); }
        catch (Exception ignored) { return BoosterManager.Target.XP; }
    }

    public record RewardDay(int day, String name, Material icon, String nexoIcon, double money, int xp,
                            String xpJob, Material item, int itemAmount, String nexoItem, int nexoItemAmount,
                            boolean boosterEnabled, BoosterManager.Target boosterTarget,
                            double boosterMultiplier, long boosterDurationMillis, List<String> commands) {}
}
