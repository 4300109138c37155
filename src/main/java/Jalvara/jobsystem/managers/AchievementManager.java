/*
 * Loads achievement templates from the achievements config into a map keyed by lowercased id. It
 * keeps a cache of per-player profiles, built lazily from stored player data. Profiles advance
 * through three feeds: job rewards, level refreshes and mission claims. Progress only rises and is
 * capped at each template's required value, and a completion message is sent when progress first
 * reaches that value. Every feed that changes progress, and every claim, writes the profile back
 * to the stored JobPlayer through persist as a Base64 YAML string plus the claimed list. The
 * constructor runs reload, so templates exist before any feed is called.
 */
package Jalvara.jobsystem.managers;

import Jalvara.jobsystem.JobSystem;
import Jalvara.jobsystem.model.action.JobActionContext;
import Jalvara.jobsystem.model.action.JobActionType;
import Jalvara.jobsystem.utils.EconomyTransactions;
import Jalvara.jobsystem.utils.Lang;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

/** Player achievement engine with stored progress, claims and rewards. */
public final class AchievementManager {
    /**
     * Selects which feed advances a template: JOB_ACTION adds action amounts, JOB_EARNINGS adds
     * money earned, JOB_LEVEL tracks overall level including prestige, and MISSIONS_COMPLETED adds
     * one per recordMissionClaim call.
     */
    public enum Type { JOB_ACTION, JOB_EARNINGS, JOB_LEVEL, MISSIONS_COMPLETED }

    /**
     * durationMillis is converted from duration-minutes in readBooster. A job that is null, blank,
     * "global" or "ANY" makes giveReward add a player-wide booster instead of a job one.
     */
    public record BoosterReward(BoosterManager.Target target, double multiplier, long durationMillis, String job) {}
    /**
     * permissionCommand comes from the shared settings.permission-command entry; giveReward fills
     * in %player%, %uuid% and %permission% when the command runs.
     */
    public record AchievementReward(double money, int xp, String xpJob, BoosterReward booster, String title,
                                    String cosmetic, String permission, String permissionCommand) {}

    /**
     * The id is lowercased. A job or action of "ANY" matches everything, and pathContains and
     * pathSuffixes are case-insensitive filters on the reward path. reload guarantees that
     * required is at least 1.
     */
    public record AchievementTemplate(
            String id,
            Type type,
            String job,
            String action,
            String pathContains,
            List<String> pathSuffixes,
            double required,
            String name,
            String description,
            Material icon,
            String nexoIcon,
            AchievementReward reward) {
    }

    /** Player-specific progress, claims and unlocked cosmetics. */
    public static final class AchievementProfile {
        /**
         * The feeds store values capped at the template's required value; progress() also clamps
         * reads to zero or more.
         */
        private final Map<String, Double> progress = new ConcurrentHashMap<>();
        /**
         * Adding an id here is the reservation step in claim, so a duplicate add means the
         * achievement was already claimed.
         */
        private final Set<String> claimed = ConcurrentHashMap.newKeySet();
        private final Set<String> unlockedTitles = ConcurrentHashMap.newKeySet();
        private final Set<String> unlockedCosmetics = ConcurrentHashMap.newKeySet();
        /**
         * giveReward sets this to the most recently unlocked title; it is volatile so reads from
         * other threads see the latest value.
         */
        private volatile String activeTitle = "";
        private volatile String activeCosmetic = "";

        public double progress(String id) { return Math.max(0.0D, progress.getOrDefault(id, 0.0D)); }
        public boolean claimed(String id) { return claimed.contains(id); }
        public Set<String> unlockedTitles() { return Collections.unmodifiableSet(unlockedTitles); }
        public Set<String> unlockedCosmetics() { return Collections.unmodifiableSet(unlockedCosmetics); }
        public String activeTitle() { return activeTitle; }
        public String activeCosmetic() { return activeCosmetic; }
    }

    private final JobSystem plugin;
    /**
     * LinkedHashMap keeps config order for the feeds and getTemplates. reload clears and refills
     * it in place.
     */
    private final Map<String, AchievementTemplate> templates = new LinkedHashMap<>();
    /**
     * Cache of loaded profiles. Entries are created by getProfile and dropped by unload.
     */
    private final Map<UUID, AchievementProfile> profiles = new ConcurrentHashMap<>();

    public AchievementManager(JobSystem plugin) {
        this.plugin = plugin;
        reload();
    }

    /**
     * Rebuilds the template map from the achievements section and returns with the map empty when
     * that section is missing. Entries with enabled false, or with a type name that is not a Type
     * constant, are skipped. A required value that is not finite or is below 1 becomes 1; for
     * example, 0.5 becomes 1.
     */
    public void reload() {
        templates.clear();
        var cfg = plugin.getConfigManager().getAchievements();
        ConfigurationSection root = cfg.getConfigurationSection("achievements");
        if (root == null) return;
        for (String id : root.getKeys(false)) {
            String base = "achievements." + id + ".";
            if (!cfg.getBoolean(base + "enabled", true)) continue;
            Type type;
            // The type is uppercased, so "job_level" in config parses to JOB_LEVEL. If the key is
            // absent it defaults to JOB_ACTION.
            try { type = Type.valueOf(cfg.getString(base + "type", "JOB_ACTION").toUpperCase(Locale.ROOT)); }
            catch (IllegalArgumentException e) { plugin.getLogger().warning("Skipping achievement '" + id + "': invalid type."); continue; }
            double required = cfg.getDouble(base + "required", 1.0D);
            if (!Double.isFinite(required) || required < 1.0D) required = 1.0D;
            Material icon = parseMaterial(cfg.getString(base + "icon", "NETHER_STAR"), Material.NETHER_STAR);
            String nameKey = cfg.getString(base + "name-key", "");
            String descKey = cfg.getString(base + "description-key", "");
            // When a name-key or description-key is set, the language entry wins over the literal
            // text; the name otherwise falls back to the id.
            String name = resolveText(nameKey, cfg.getString(base + "name", id));
            String description = resolveText(descKey, cfg.getString(base + "description", ""));
            // Reward money that is negative, zero or not finite becomes 0, and negative xp becomes
            // 0, so giveReward skips those parts.
            AchievementReward reward = new AchievementReward(
                    finiteNonNegative(cfg.getDouble(base + "rewards.money", 0.0D)),
                    Math.max(0, cfg.getInt(base + "rewards.xp", 0)),
                    cfg.getString(base + "rewards.xp-job", ""),
                    readBooster(cfg, base + "rewards.booster."),
                    colorize(cfg.getString(base + "rewards.title", "")),
                    cfg.getString(base + "rewards.cosmetic", ""),
                    cfg.getString(base + "rewards.permission", ""),
                    cfg.getString("settings.permission-command", "lp user %player% permission set %permission% true")
            );
            // Lowercasing both the map key and the id lets getTemplate and the stored progress
            // keys match regardless of case.
            templates.put(id.toLowerCase(Locale.ROOT), new AchievementTemplate(
                    id.toLowerCase(Locale.ROOT), type,
                    cfg.getString(base + "job", "ANY"),
                    cfg.getString(base + "action", "ANY"),
                    cfg.getString(base + "path-contains", ""),
                    List.copyOf(cfg.getStringList(base + "path-suffixes")),
                    required, name, description, icon, cfg.getString(base + "nexo-icon", ""), reward));
        }
    }

    public Collection<AchievementTemplate> getTemplates() { return Collections.unmodifiableCollection(templates.values()); }
    public AchievementTemplate getTemplate(String id) { return id == null ? null : templates.get(id.toLowerCase(Locale.ROOT)); }

    /**
     * On first access, builds the profile from the stored Base64 state and merges the claimed ids
     * in both directions. For example, an id found only in the stored claimedAchievements list is
     * added to the profile, and one found only in the serialized state is added to the list.
     */
    public AchievementProfile getProfile(UUID uuid) {
        return profiles.computeIfAbsent(uuid, key -> {
            DataManager.JobPlayer stored = plugin.getDataManager().getJobPlayer(key);
            AchievementProfile profile = deserialize(stored.achievementState);
            profile.claimed.addAll(stored.claimedAchievements);
            stored.claimedAchievements.addAll(profile.claimed);
            return profile;
        });
    }

    /**
     * Dropping the cache entry is enough, because persist has already copied state into the stored
     * JobPlayer. The next getProfile rebuilds the profile from that record.
     */
    public void unload(UUID uuid) { if (uuid != null) profiles.remove(uuid); }
    public double getProgress(UUID uuid, String id) { return getProfile(uuid).progress(id); }
    public boolean isClaimed(UUID uuid, String id) { return getProfile(uuid).claimed(id); }
    public String getActiveTitle(UUID uuid) { return getProfile(uuid).activeTitle(); }
    public String getActiveCosmetic(UUID uuid) { return getProfile(uuid).activeCosmetic(); }

    /** Feed where the action is inferred from the reward path. */
    public void recordJobReward(Player player, String job, String path, int amount, double money, int level) {
        // Passing a null action lets JobActionType.resolve infer it from the job and reward path.
        JobActionType action = JobActionType.resolve(null, job, path);
        recordJobReward(player, new JobActionContext(player == null ? null : player.getUniqueId(), job, action,
                path, amount, money, 0, level));
    }

    /** Feed for call sites that already know the action. */
    public void recordJobReward(Player player, String job, String path, String action, int amount, double money, int level) {
        JobActionType type = JobActionType.resolve(action, job, path);
        recordJobReward(player, new JobActionContext(player == null ? null : player.getUniqueId(), job, type,
                path, amount, money, 0, level));
    }

    /**
     * Returns early when the module is off, the player or context is null, the job id or path is
     * blank, or the amount is zero or less. Earnings therefore only count when the amount is
     * positive. For each unclaimed template it computes a candidate progress and keeps it only if
     * it is higher. Example: a JOB_ACTION template with required 100, current progress 95 and
     * amount 10 gets 100, which also triggers the completion message.
     */
    public void recordJobReward(Player player, JobActionContext ctx) {
        if (!plugin.isModuleEnabled("achievements")) return;
        if (player == null || ctx == null || ctx.jobId().isBlank() || ctx.rewardPath().isBlank() || ctx.amount() <= 0) return;
        AchievementProfile profile = getProfile(player.getUniqueId());
        boolean changed = false;
        for (AchievementTemplate template : templates.values()) {
            if (profile.claimed(template.id())) continue;
            double before = profile.progress(template.id());
            double next = before;
            switch (template.type()) {
                case JOB_ACTION -> {
                    if (matches(template, ctx)) next = Math.min(template.required(), before + ctx.amount());
                }
                case JOB_EARNINGS -> {
                    if (jobMatches(template.job(), ctx.jobId()) && ctx.money() > 0.0D) {
                        next = Math.min(template.required(), before + ctx.money());
                    }
                }
                case JOB_LEVEL -> {
                    // Inside the switch this continue moves on to the next template, so templates
                    // for other jobs are left untouched.
                    if (!jobMatches(template.job(), ctx.jobId())) continue;
                    var stored = plugin.getDataManager().getJobPlayer(player.getUniqueId());
                    int prestige = stored.prestige.getOrDefault(ctx.jobId().toLowerCase(Locale.ROOT), 0);
                    int maxLevel = Math.max(1, plugin.getConfigManager().getSettings().getInt("prestige-max-level", 50));
                    // The overall level is prestige × max level + current level, with the level at
                    // least 1. For example, prestige 2, max 50 and level 7 give 107. The long
                    // arithmetic avoids int overflow.
                    long overall = ((long) prestige * maxLevel) + Math.max(1, ctx.level());
                    // Taking the max with the current progress keeps the stored level progress
                    // from ever dropping, for example after a prestige reset lowers the current
                    // level.
                    next = Math.min(template.required(), Math.max(before, overall));
                }
                // Mission progress comes only from recordMissionClaim.
                case MISSIONS_COMPLETED -> {}
            }
            // Only rising progress is stored, and persist runs once after the loop if any template
            // changed.
            if (next > before) {
                profile.progress.put(template.id(), next);
                changed = true;
                notifyCompleted(player, template, before, next);
            }
        }
        if (changed) persist(player.getUniqueId(), profile);
    }

    /**
     * Recomputes the job's level from stored experience and sends it through the reward feed.
     * Amount 1 passes that feed's amount > 0 check, and money 0 leaves earnings templates
     * untouched.
     */
    public void refreshLevelProgress(Player player, String job) {
        if (!plugin.isModuleEnabled("achievements")) return;
        if (player == null || job == null) return;
        var stored = plugin.getDataManager().getJobPlayer(player.getUniqueId());
        int current = plugin.getDataManager().getLevel(stored.jobs.getOrDefault(job.toLowerCase(Locale.ROOT), 0));
        recordJobReward(player, job, "level.refresh", 1, 0.0D, current);
    }

    /**
     * Each call adds 1, capped at required, to every unclaimed MISSIONS_COMPLETED template and
     * persists once if any rose.
     */
    public void recordMissionClaim(Player player) {
        if (!plugin.isModuleEnabled("achievements")) return;
        if (player == null) return;
        AchievementProfile profile = getProfile(player.getUniqueId());
        boolean changed = false;
        for (AchievementTemplate template : templates.values()) {
            if (template.type() != Type.MISSIONS_COMPLETED || profile.claimed(template.id())) continue;
            double before = profile.progress(template.id());
            double after = Math.min(template.required(), before + 1.0D);
            if (after > before) {
                profile.progress.put(template.id(), after);
                changed = true;
                notifyCompleted(player, template, before, after);
            }
        }
        if (changed) persist(player.getUniqueId(), profile);
    }

    /** Reserves the claim before handing out rewards and releases it only when the reward is refused. */
    public boolean claim(Player player, String achievementId) {
        if (!plugin.isModuleEnabled("achievements")) return false;
        AchievementTemplate template = getTemplate(achievementId);
        if (player == null || template == null) return false;
        UUID uuid = player.getUniqueId();
        AchievementProfile profile = getProfile(uuid);
        if (profile.progress(template.id()) < template.required() || !profile.claimed.add(template.id())) return false;
        // Persisting the reservation before paying out means the stored record already shows the
        // achievement as claimed while rewards are handed out.
        persist(uuid, profile);
        boolean completed;
        try {
            completed = giveReward(player, profile, template);
        } catch (RuntimeException e) {
            persist(uuid, profile); // The claim stays reserved when the reward failed part-way.
            plugin.getDataManager().savePlayerDataImmediate();
            plugin.getLogger().severe("Achievement reward failed after claim reservation for "
                    + player.getName() + " / " + template.id() + ": " + e.getMessage());
            player.sendMessage(Lang.get("achievement_claim_error"));
            return false;
        }
        // false from giveReward means the money deposit was refused before anything else was
        // given, so the reservation is removed and the player can claim again.
        if (!completed) {
            profile.claimed.remove(template.id());
            persist(uuid, profile);
            plugin.getDataManager().savePlayerDataImmediate();
            player.sendMessage(Lang.get("error_economy_transaction_failed"));
            return false;
        }
        // Persists again so that the titles and cosmetics unlocked in giveReward are included in
        // the stored state.
        persist(uuid, profile);
        plugin.getDataManager().savePlayerDataImmediate();
        player.sendMessage(Lang.get("achievement_claimed").replace("%achievement%", template.name()));
        player.playSound(player.getLocation(), Sound.UI_TOAST_CHALLENGE_COMPLETE, 1f, 1f);
        return true;
    }

    /**
     * Messages only when progress crosses the threshold: before is below required and after is at
     * or above it. For example, with required 10, going from 8 to 10 notifies, while a later 10 →
     * 10 never reaches here because the callers need next > before.
     */
    private void notifyCompleted(Player player, AchievementTemplate template, double before, double after) {
        if (before >= template.required() || after < template.required()) return;
        player.sendMessage(Lang.get("achievement_completed").replace("%achievement%", template.name()));
        player.playSound(player.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 1f, 1.15f);
    }

    /**
     * Checks the job, then the action, then the path substring, then the path suffixes, all
     * case-insensitively. For example, suffixes ["_ORE"] accept the path "blocks.iron_ore".
     */
    private boolean matches(AchievementTemplate t, JobActionContext ctx) {
        if (!jobMatches(t.job(), ctx.jobId())) return false;
        if (!t.action().equalsIgnoreCase("ANY")) {
            JobActionType required = JobActionType.parse(t.action());
            // A configured action that parses to ANY, rather than being the literal "ANY", never
            // matches.
            if (required == JobActionType.ANY || required != ctx.actionType()) return false;
        }
        String path = ctx.rewardPath();
        if (t.pathContains() != null && !t.pathContains().isBlank()
                && !path.toUpperCase(Locale.ROOT).contains(t.pathContains().toUpperCase(Locale.ROOT))) return false;
        if (t.pathSuffixes() != null && !t.pathSuffixes().isEmpty()) {
            String upper = path.toUpperCase(Locale.ROOT);
            boolean anySuffix = t.pathSuffixes().stream().filter(Objects::nonNull)
                    .map(s -> s.toUpperCase(Locale.ROOT)).anyMatch(upper::endsWith);
            if (!anySuffix) return false;
        }
        return true;
    }

    /**
     * A null or "ANY" expected job accepts any job; otherwise the comparison ignores case.
     */
    private boolean jobMatches(String expected, String actual) {
        return expected == null || expected.equalsIgnoreCase("ANY") || expected.equalsIgnoreCase(actual);
    }

    /**
     * Returns false only when the money deposit fails, which is checked before any other reward is
     * given. Every later step returns true even when it is skipped. XP goes to xpJob, or else to
     * the template job, and only if that job is not ANY and the player already has it.
     */
    private boolean giveReward(Player player, AchievementProfile profile, AchievementTemplate t) {
        AchievementReward r = t.reward();
        if (r.money() > 0.0D && !EconomyTransactions.deposit(plugin, player, r.money()))
            return false;
        if (r.xp() > 0 && plugin.getRewardService() != null) {
            String xpJob = r.xpJob();
            if (xpJob == null || xpJob.isBlank()) xpJob = t.job();
            if (xpJob != null && !xpJob.equalsIgnoreCase("ANY")
                    && plugin.getDataManager().getJobPlayer(player.getUniqueId()).jobs.containsKey(xpJob.toLowerCase(Locale.ROOT))) {
                plugin.getRewardService().grantMissionXp(player, xpJob.toLowerCase(Locale.ROOT), r.xp());
            }
        }
        // A booster whose multiplier is not above 1 or whose duration is 0 is not added;
        // readBooster produces exactly these values for invalid config.
        if (r.booster() != null && r.booster().multiplier() > 1.0D && r.booster().durationMillis() > 0L) {
            String boosterJob = r.booster().job();
            boolean global = boosterJob == null || boosterJob.isBlank() || boosterJob.equalsIgnoreCase("global") || boosterJob.equalsIgnoreCase("ANY");
            // A global booster uses Scope.PLAYER with the key "global"; otherwise it uses
            // Scope.PLAYER_JOB keyed by the lowercased job.
            plugin.getBoosterManager().addBooster(global ? BoosterManager.Scope.PLAYER : BoosterManager.Scope.PLAYER_JOB,
                    r.booster().target(), global ? "global" : boosterJob.toLowerCase(Locale.ROOT), player.getUniqueId(),
                    r.booster().multiplier(), r.booster().durationMillis());
        }
        // An unlocked title also becomes the active one, replacing any previous active title;
        // cosmetics below follow the same rule.
        if (r.title() != null && !r.title().isBlank()) {
            profile.unlockedTitles.add(r.title());
            profile.activeTitle = r.title();
        }
        if (r.cosmetic() != null && !r.cosmetic().isBlank()) {
            profile.unlockedCosmetics.add(r.cosmetic());
            profile.activeCosmetic = r.cosmetic();
        }
        if (r.permission() != null && !r.permission().isBlank()) {
            String command = r.permissionCommand();
            // The command runs as the console, with the player name, UUID and permission
            // substituted into the configured template.
            if (command != null && !command.isBlank()) Bukkit.dispatchCommand(Bukkit.getConsoleSender(), command
                    .replace("%player%", player.getName())
                    .replace("%uuid%", player.getUniqueId().toString())
                    .replace("%permission%", r.permission()));
        }
        return true;
    }

    /**
     * Returns null when the booster is disabled. An unknown target becomes BOTH, and a multiplier
     * that is not finite or is below 1 becomes 1. Minutes convert to milliseconds and saturate at
     * Long.MAX_VALUE instead of overflowing. For example, 30 minutes gives 1,800,000 ms.
     */
    private BoosterReward readBooster(YamlConfiguration cfg, String base) {
        if (!cfg.getBoolean(base + "enabled", false)) return null;
        BoosterManager.Target target;
        try { target = BoosterManager.Target.valueOf(cfg.getString(base + "target", "BOTH").toUpperCase(Locale.ROOT)); }
        catch (IllegalArgumentException e) { target = BoosterManager.Target.BOTH; }
        double multiplier = cfg.getDouble(base + "multiplier", 1.0D);
        if (!Double.isFinite(multiplier) || multiplier < 1.0D) multiplier = 1.0D;
        long minutes = Math.max(0L, cfg.getLong(base + "duration-minutes", 0L));
        long duration = minutes > Long.MAX_VALUE / 60_000L ? Long.MAX_VALUE : minutes * 60_000L;
        return new BoosterReward(target, multiplier, duration, cfg.getString(base + "job", "global"));
    }

    /**
     * NaN, infinities, negatives and zero all become 0.
     */
    private static double finiteNonNegative(double v) { return Double.isFinite(v) && v > 0.0D ? v : 0.0D; }
    private String resolveText(String key, String fallback) { return key == null || key.isBlank() ? (fallback == null ? "" : fallback) : Lang.getNoPrefix(key); }
    private String colorize(String value) { return value == null || value.isBlank() ? "" : ChatColor.translateAlternateColorCodes('&', value); }

    /**
     * A null value or an unknown material name returns the fallback.
     */
    private Material parseMaterial(String value, Material fallback) {
        if (value == null) return fallback;
        try { return Material.valueOf(value.toUpperCase(Locale.ROOT)); }
        catch (IllegalArgumentException e) { return fallback; }
    }

    /**
     * Updates only the stored JobPlayer record. claim additionally calls savePlayerDataImmediate
     * to write it out at once.
     */
    private void persist(UUID uuid, AchievementProfile profile) {
        DataManager.JobPlayer stored = plugin.getDataManager().getJobPlayer(uuid);
        stored.achievementState = serialize(profile);
        // The claimed list is cleared and refilled so it mirrors the profile exactly, including
        // ids removed when a claim is released.
        stored.claimedAchievements.clear();
        stored.claimedAchievements.addAll(profile.claimed);
    }

    /**
     * Builds YAML with a progress entry per id plus claimed, titles, cosmetics and the active
     * values, then Base64-encodes its UTF-8 text. deserialize reverses these exact keys.
     */
    private String serialize(AchievementProfile profile) {
        YamlConfiguration yaml = new YamlConfiguration();
        for (Map.Entry<String, Double> entry : profile.progress.entrySet()) yaml.set("progress." + entry.getKey(), entry.getValue());
        yaml.set("claimed", new ArrayList<>(profile.claimed));
        yaml.set("titles", new ArrayList<>(profile.unlockedTitles));
        yaml.set("cosmetics", new ArrayList<>(profile.unlockedCosmetics));
        yaml.set("active-title", profile.activeTitle);
        yaml.set("active-cosmetic", profile.activeCosmetic);
        return Base64.getEncoder().encodeToString(yaml.saveToString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Returns an empty profile for null or blank input. On any decode or parse error it logs a
     * warning and returns whatever was filled before the failure. Loaded progress values are
     * cleaned with finiteNonNegative.
     */
    private AchievementProfile deserialize(String opaque) {
        AchievementProfile profile = new AchievementProfile();
        if (opaque == null || opaque.isBlank()) return profile;
        try {
            String text = new String(Base64.getDecoder().decode(opaque), StandardCharsets.UTF_8);
            YamlConfiguration yaml = new YamlConfiguration();
            yaml.loadFromString(text);
            ConfigurationSection progress = yaml.getConfigurationSection("progress");
            if (progress != null) for (String id : progress.getKeys(false))
                profile.progress.put(id, finiteNonNegative(progress.getDouble(id, 0.0D)));
            profile.claimed.addAll(yaml.getStringList("claimed"));
            profile.unlockedTitles.addAll(yaml.getStringList("titles"));
            profile.unlockedCosmetics.addAll(yaml.getStringList("cosmetics"));
            profile.activeTitle = yaml.getString("active-title", "");
            profile.activeCosmetic = yaml.getString("active-cosmetic", "");
        } catch (Exception e) {
            plugin.getLogger().warning("Could not load achievement state for a player: " + e.getMessage());
        }
        return profile;
    }

    /**
     * Values within 0.0001 of a whole number print without decimals and all values use US
     * grouping; for example, 1234.0 gives "1,234" and 12.5 gives "12.50".
     */
    public String formatProgress(double value) {
        if (Math.abs(value - Math.rint(value)) < 0.0001D) return String.format(Locale.US, "%,.0f", value);
        return String.format(Locale.US, "%,.2f", value);
    }
}
