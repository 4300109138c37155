/*
 * Keeps an in-memory list of timed reward multipliers and combines every live one that applies to
 * a player and job into a single product for money or XP. Boosters are added directly through
 * addBooster or through handleCommand, whose "give" and "start" branches parse scope, target,
 * multiplier and duration text before delegating to addBooster. Every read path calls cleanup
 * first, so expired entries are dropped lazily when read rather than on a timer.
 */
package Jalvara.jobsystem.managers;

import Jalvara.jobsystem.JobSystem;
import Jalvara.jobsystem.utils.Lang;
import Jalvara.jobsystem.utils.SchedulerUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public final class BoosterManager {
    /**
     * Scope picks which booster field matching compares: GLOBAL matches everyone, JOB compares key
     * with the job, PLAYER compares owner, PLAYER_JOB compares both, and COMPANY compares key with
     * the player's company.
     */
    public enum Scope {GLOBAL, JOB, PLAYER, PLAYER_JOB, COMPANY}
    /**
     * BOTH boosters count in money lookups and in XP lookups alike.
     */
    public enum Target {MONEY, XP, BOTH}

    /**
     * expiresAt is epoch milliseconds; addBooster lowercases key and stores "global" when none is
     * given.
     */
    public record Booster(Scope scope, Target target, String key, double multiplier, long expiresAt, java.util.UUID owner, String activatedBy) {
        /**
         * Clamped at zero, so expiresAt 5000 with now 7000 gives 0 rather than -2000.
         */
        public long remainingMillis(long now) { return Math.max(0, expiresAt - now); }
    }

    /**
     * One run of digits followed by a single unit letter: "90m" matches, while "1h30m" and "1.5h"
     * do not.
     */
    private static final Pattern DURATION_PATTERN = Pattern.compile("^(\\d+)([smhd])$", Pattern.CASE_INSENSITIVE);

    private final JobSystem plugin;
    /**
     * Duplicates are allowed, and overlapping boosters stack multiplicatively.
     */
    private final List<Booster> boosters = new ArrayList<>();

    public BoosterManager(JobSystem plugin) { this.plugin = plugin; }

    public void addBooster(Scope scope, Target target, String key, java.util.UUID owner, double multiplier, long durationMillis) {
        // A null owner is recorded as "Server"; otherwise the owner's name is looked up.
        addBooster(scope, target, key, owner, multiplier, durationMillis, owner == null ? "Server" : resolveName(owner));
    }

    public void addBooster(Scope scope, Target target, String key, java.util.UUID owner, double multiplier, long durationMillis, String activatedBy) {
        if (!plugin.isModuleEnabled("boosters")) return;
        // Invalid input is dropped silently; requiring multiplier > 1 means a booster can only
        // raise rewards, so 1.0, 0.5 and NaN are all ignored.
        if (scope == null || target == null || !Double.isFinite(multiplier) || multiplier <= 1 || durationMillis <= 0) return;
        String normalizedKey = key == null || key.isBlank() ? "global" : key.toLowerCase(Locale.ROOT);
        String actor = activatedBy == null || activatedBy.isBlank() ? "Server" : activatedBy;
        long now = System.currentTimeMillis();
        // Saturate instead of overflowing for very long durations
        long expiresAt = durationMillis > Long.MAX_VALUE - now ? Long.MAX_VALUE : now + durationMillis;
        boosters.add(new Booster(scope, target, normalizedKey, multiplier, expiresAt, owner, actor));
        plugin.getAuditLogManager().admin("Booster started: scope=" + scope + ", target=" + target + ", key=" + normalizedKey + ", multiplier=" + multiplier + ", durationMs=" + durationMillis + ", activatedBy=" + actor);
    }

    public double getMoneyMultiplier(Player player, String job) { return getMultiplier(player, job, Target.MONEY); }
    public double getXpMultiplier(Player player, String job) { return getMultiplier(player, job, Target.XP); }
    public double getMoneyMultiplier(java.util.UUID uuid, String job) { return getMultiplier(uuid, job, Target.MONEY); }
    public double getXpMultiplier(java.util.UUID uuid, String job) { return getMultiplier(uuid, job, Target.XP); }

    /**
     * The result is the product of every matching booster, so a global 2.0 BOTH booster plus a 1.5
     * MONEY booster for the job gives 3.0 for money and 2.0 for XP.
     */
    private double getMultiplier(Player player, String job, Target target) {
        if (!plugin.isModuleEnabled("boosters")) return 1;
        cleanup();
        double result = 1;
        DataManager.JobPlayer jp = plugin.getDataManager().getJobPlayer(player.getUniqueId());
        for (Booster booster : boosters) {
            if (booster.target() != Target.BOTH && booster.target() != target) continue;
            if (matches(booster, player, job, jp)) result *= booster.multiplier();
        }
        return result;
    }

    /**
     * Same product as the Player variant, with matching inlined; a null job becomes "", which
     * never equals a stored key because blank keys are stored as "global".
     */
    private double getMultiplier(java.util.UUID uuid, String job, Target target) {
        if (!plugin.isModuleEnabled("boosters")) return 1;
        cleanup();
        // cleanup still runs before a null UUID returns the neutral 1.
        if (uuid == null) return 1;
        String normalizedJob = job == null ? "" : job.toLowerCase(Locale.ROOT);
        DataManager.JobPlayer jp = plugin.getDataManager().getJobPlayer(uuid);
        double result = 1;
        for (Booster booster : boosters) {
            if (booster.target() != Target.BOTH && booster.target() != target) continue;
            boolean match = switch (booster.scope()) {
                case GLOBAL -> true;
                case JOB -> booster.key().equalsIgnoreCase(normalizedJob);
                case PLAYER -> booster.owner() != null && booster.owner().equals(uuid);
                case PLAYER_JOB -> booster.owner() != null && booster.owner().equals(uuid) && booster.key().equalsIgnoreCase(normalizedJob);
                case COMPANY -> jp.company != null && !jp.company.isEmpty() && booster.key().equalsIgnoreCase(jp.company);
            };
            if (match) result *= booster.multiplier();
        }
        return result;
    }

    /**
     * jp is only read for COMPANY scope; a null job matches no JOB or PLAYER_JOB booster because
     * equalsIgnoreCase(null) is false.
     */
    private boolean matches(Booster booster, Player player, String job, DataManager.JobPlayer jp) {
        return switch (booster.scope()) {
            case GLOBAL -> true;
            case JOB -> booster.key().equalsIgnoreCase(job);
            case PLAYER -> booster.owner() != null && booster.owner().equals(player.getUniqueId());
            case PLAYER_JOB -> booster.owner() != null && booster.owner().equals(player.getUniqueId()) && booster.key().equalsIgnoreCase(job);
            case COMPANY -> jp.company != null && !jp.company.isEmpty() && booster.key().equalsIgnoreCase(jp.company);
        };
    }

    /**
     * Returns an immutable snapshot, so callers cannot alter the internal list.
     */
    public List<Booster> getActiveBoosters() { cleanup(); return List.copyOf(boosters); }
    public int getActiveBoosterCount() { cleanup(); return boosters.size(); }
    /**
     * A booster whose expiresAt equals now already counts as expired.
     */
    public void cleanup() { long now = System.currentTimeMillis(); boosters.removeIf(booster -> booster.expiresAt() <= now); }

    /**
     * Always returns true, with the usage message covering unrecognised input. Exactly one
     * argument starts a 2x GLOBAL BOTH booster for 30 * 60 * 1000 = 1,800,000 ms.
     */
    public boolean handleCommand(Player sender, String[] args) {
        if (args.length == 1) {
            addBooster(Scope.GLOBAL, Target.BOTH, "global", null, 2.0, 30 * 60 * 1000L, sender.getName());
            SchedulerUtil.broadcast(plugin, Lang.get("booster_active"));
            return true;
        }
        // Layout: args[2] player, args[3] scope, args[4] target, args[5] multiplier, optional
        // args[6] duration, and args[7] job for JOB.
        if (args.length >= 6 && args[1].equalsIgnoreCase("give")) {
            Player target = Bukkit.getPlayer(args[2]);
            if (target == null) { sender.sendMessage(Lang.get("cmd_player_offline")); return true; }
            Scope scope = parseScope(args[3]);
            Target targetType = parseTarget(args[4]);
            double multiplier = parseMultiplier(args[5]);
            // A JOB booster needs args[7], so its duration in args[6] is effectively required too.
            long duration = args.length >= 7 ? parseDuration(args[6]) : 30 * 60 * 1000L;
            // A JOB scope names its job as the last argument; without it the booster could never apply.
            if (scope == null || targetType == null || !Double.isFinite(multiplier) || multiplier <= 1 || duration <= 0 || (scope == Scope.JOB && args.length < 8)) { sender.sendMessage(Lang.get("booster_usage")); return true; }
            String key = scope == Scope.JOB ? args[7].toLowerCase(Locale.ROOT) : "global";
            // give always binds to the recipient: JOB becomes PLAYER_JOB, and every other scope,
            // GLOBAL and COMPANY included, becomes PLAYER.
            addBooster(scope == Scope.JOB ? Scope.PLAYER_JOB : Scope.PLAYER, targetType, key, target.getUniqueId(), multiplier, duration, sender.getName());
            sender.sendMessage(Lang.get("booster_created"));
            target.sendMessage(Lang.get("booster_received"));
            return true;
        }
        // Layout: args[2] scope, args[3] target, args[4] multiplier, args[5] required duration,
        // and args[6] job for JOB or PLAYER_JOB.
        if (args.length >= 6 && args[1].equalsIgnoreCase("start")) {
            Scope scope = parseScope(args[2]);
            Target targetType = parseTarget(args[3]);
            double multiplier = parseMultiplier(args[4]);
            long duration = parseDuration(args[5]);
            if (scope == null || targetType == null || !Double.isFinite(multiplier) || multiplier <= 1 || duration <= 0 || ((scope == Scope.JOB || scope == Scope.PLAYER_JOB) && args.length < 7)) { sender.sendMessage(Lang.get("booster_usage")); return true; }
            String key = switch (scope) {
                case GLOBAL -> "global";
                case JOB, PLAYER_JOB -> args[6].toLowerCase(Locale.ROOT);
                // The key is stored for display only; PLAYER matching compares owner, not key.
                case PLAYER -> sender.getUniqueId().toString();
                // The sender's company name becomes the key; a blank or missing company is
                // rejected just below.
                case COMPANY -> plugin.getDataManager().getJobPlayer(sender.getUniqueId()).company;
            };
            if (scope == Scope.COMPANY && (key == null || key.isBlank())) { sender.sendMessage(Lang.get("cmd_comp_no_company")); return true; }
            // Only player-bound scopes get an owner; GLOBAL, JOB and COMPANY boosters are stored
            // with a null owner.
            addBooster(scope, targetType, key, scope == Scope.PLAYER || scope == Scope.PLAYER_JOB ? sender.getUniqueId() : null, multiplier, duration, sender.getName());
            // The broadcast is sent for every scope, personal ones included.
            SchedulerUtil.broadcast(plugin, Lang.get("booster_active"));
            return true;
        }
        sender.sendMessage(Lang.get("booster_usage"));
        return true;
    }

    private String resolveName(java.util.UUID uuid) {
        String name = Bukkit.getOfflinePlayer(uuid).getName();
        // Falls back to "Player" when the server has no name for that UUID.
        return name == null ? "Player" : name;
    }

    /**
     * An unknown name, or a null raw value, throws inside the try and yields null, which the
     * callers reject.
     */
    private Scope parseScope(String raw) { try { return Scope.valueOf(raw.toUpperCase(Locale.ROOT)); } catch (Exception ignored) { return null; } }
    private Target parseTarget(String raw) { try { return Target.valueOf(raw.toUpperCase(Locale.ROOT)); } catch (Exception ignored) { return null; } }
    private double parseMultiplier(String raw) {
        // Every 'x' is stripped, so "2x" and "x2" both parse as 2.0; parse failures and infinities
        // return -1, which the multiplier > 1 checks reject.
        try { double value = Double.parseDouble(raw.toLowerCase(Locale.ROOT).replace("x", "")); return Double.isFinite(value) ? value : -1; }
        catch (Exception ignored) { return -1; }
    }

    private long parseDuration(String raw) {
        Matcher matcher = DURATION_PATTERN.matcher(raw.trim());
        if (!matcher.matches()) return -1;
        try {
            long value = Long.parseLong(matcher.group(1));
            // For example "2h" gives 2 * 3,600,000 = 7,200,000 ms; the regex only admits s, m, h
            // or d, so the default branch does not occur.
            long factor = switch (matcher.group(2).toLowerCase(Locale.ROOT)) { case "s" -> 1000L; case "m" -> 60L * 1000L; case "h" -> 60L * 60L * 1000L; case "d" -> 24L * 60L * 60L * 1000L; default -> -1L; };
            // multiplyExact throws on overflow, and a digit run too long for a long throws
            // NumberFormatException; both become -1.
            return factor <= 0 ? -1 : Math.multiplyExact(value, factor);
        } catch (ArithmeticException | NumberFormatException ignored) {
            return -1;
        }
    }
}
