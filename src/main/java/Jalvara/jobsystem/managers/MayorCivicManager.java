/*
 * Runs two mayor-led civic features: timed public projects that multiply job money, job XP or
 * company XP, and referendums that vote on changing one numeric policy value. Live state sits in
 * concurrent maps and volatile fields, so reads need no lock, while every compound change runs
 * under one lock and ends by serializing all state to YAML in the data manager's mayorCivicState
 * string, sometimes also saving to disk. The constructor loads that string, runs one tick, then
 * writes the normalized state back. tick must be called periodically to expire projects and
 * resolve overdue referendums. Project definitions and referendum templates are re-read from the
 * mayor config on each lookup, so config edits take effect without restarting active projects.
 */
package Jalvara.jobsystem.managers;

import Jalvara.jobsystem.JobSystem;
import Jalvara.jobsystem.model.JobRegistry;
import Jalvara.jobsystem.utils.Lang;
import Jalvara.jobsystem.utils.SchedulerUtil;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Material;
import org.bukkit.Statistic;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

public final class MayorCivicManager {
    /**
     * JOB_MONEY and JOB_XP only affect the job named in the definition, or every job when it is
     * "any"; COMPANY_XP ignores the job field.
     */
    public enum ProjectEffect { JOB_MONEY, JOB_XP, COMPANY_XP }

    /**
     * Built only by projectDefinition, which lowercases the id, turns duration-hours into
     * milliseconds and rejects multipliers outside 1 to 5.
     */
    public record ProjectDefinition(
        String id, String nameKey, String fallbackName, Material material, double cost,
        long durationMillis, ProjectEffect effect, String job, double multiplier
    ) {}

    /**
     * endsAt is an absolute epoch-millis time; startedBy can be null when a saved entry had an
     * unparsable UUID.
     */
    public record ActiveProject(String id, UUID startedBy, long startedAt, long endsAt) {}

    /**
     * target and change are nullable; when both are set target wins, and a template with neither
     * is rejected.
     */
    public record ReferendumTemplate(
        String id, String nameKey, String fallbackName, String descriptionKey,
        String fallbackDescription, MayorPolicyManager.NumericPolicy policy,
        Double target, Double change
    ) {}

    /**
     * Name and description are resolved once at proposal time and oldValue is the policy value
     * then, so later config or language edits do not alter a running vote.
     */
    public record Referendum(
        String templateId, String name, String description,
        MayorPolicyManager.NumericPolicy policy, double oldValue,
        double targetValue, UUID proposedBy, long startedAt, long endsAt
    ) {}

    /**
     * passed is true only when the vote succeeded and the policy manager accepted the new value.
     */
    public record ReferendumResult(
        String name, boolean passed, int yesVotes, int noVotes,
        long resolvedAt, double oldValue, double targetValue
    ) {}

    public record Multipliers(double moneyMultiplier, double xpMultiplier) {
        /**
         * Returned unchanged when projects are disabled or no job is given, so callers can always
         * multiply by it.
         */
        public static final Multipliers IDENTITY = new Multipliers(1D, 1D);
    }

    private final JobSystem plugin;
    private final DataManager data;
    /**
     * Guards check-then-act sequences; the maps and volatile fields let getters read without
     * taking it.
     */
    private final Object lock = new Object();

    /**
     * Keyed by lowercase project id; expired entries may remain until cleanupExpiredProjects runs,
     * so every reader filters on endsAt.
     */
    private final Map<String, ActiveProject> activeProjects = new ConcurrentHashMap<>();
    /**
     * One entry per voter, true for yes and false for no; cleared when a referendum starts and
     * when it resolves.
     */
    private final Map<UUID, Boolean> referendumVotes = new ConcurrentHashMap<>();
    private volatile Referendum referendum;
    private volatile ReferendumResult lastResult;
    /**
     * Zero means nothing has started yet, which makes the cooldown checks skip.
     */
    private volatile long lastProjectStartedAt;
    private volatile long lastReferendumStartedAt;
    /**
     * Counts projects that expired, including ones found already expired while loading; the
     * increment stops at Long.MAX_VALUE.
     */
    private volatile long completedProjects;

    public MayorCivicManager(JobSystem plugin) {
        this.plugin = plugin;
        this.data = plugin.getDataManager();
        // Load before tick so projects and a referendum that ended while the server was down are
        // handled at once.
        loadState(data.mayorCivicState);
        tick();
        // Writes the normalized state back into the data manager without saving to disk.
        persist(false);
    }

    public boolean projectsEnabled() { return plugin.getConfigManager().getMayor().getBoolean("public-projects.enabled", true); }
    public boolean referendumsEnabled() { return plugin.getConfigManager().getMayor().getBoolean("referendums.enabled", true); }

    /**
     * Expires projects against the current time and refreshes the serialized state; config is read
     * lazily elsewhere, so nothing else needs reloading.
     */
    public void reload() { synchronized (lock) { cleanupExpiredProjects(System.currentTimeMillis()); persist(false); } }
    public void shutdown() { synchronized (lock) { persist(false); } }
    /**
     * Only refreshes the serialized string for a caller that saves the data itself.
     */
    public void prepareSnapshot() { synchronized (lock) { data.mayorCivicState = serializeState(); } }

    public void tick() {
        long now = System.currentTimeMillis();
        Referendum toResolve = null;
        // The overdue referendum is captured under the lock but resolved after releasing it,
        // because resolveReferendum takes the lock itself and then broadcasts and logs.
        synchronized (lock) {
            boolean changed = cleanupExpiredProjects(now);
            if (referendum != null && referendum.endsAt() <= now) toResolve = referendum;
            if (changed) persist(false);
        }
        // resolveReferendum checks identity again, so a second tick or a new referendum started
        // meanwhile cannot cause double resolution.
        if (toResolve != null) resolveReferendum(toResolve);
    }

    public List<ProjectDefinition> projectDefinitions() {
        // Entries whose definition fails validation are silently left out.
        if (!projectsEnabled()) return List.of();
        ConfigurationSection section = plugin.getConfigManager().getMayor().getConfigurationSection("public-projects.projects");
        if (section == null) return List.of();
        List<ProjectDefinition> result = new ArrayList<>();
        for (String rawId : section.getKeys(false)) {
            ProjectDefinition definition = projectDefinition(rawId);
            if (definition != null) result.add(definition);
        }
        // Ids are already lowercase, so this gives a stable alphabetical order for display.
        result.sort(Comparator.comparing(ProjectDefinition::id, String.CASE_INSENSITIVE_ORDER));
        return List.copyOf(result);
    }

    public List<ActiveProject> activeProjects() {
        long now = System.currentTimeMillis();
        // Drops entries that ended but were not yet cleaned up, and lists the soonest-ending
        // project first.
        return activeProjects.values().stream().filter(project -> project.endsAt() > now).sorted(Comparator.comparingLong(ActiveProject::endsAt)).toList();
    }

    public long completedProjects() { return Math.max(0L, completedProjects); }

    public ActiveProject activeProject(String id) {
        if (id == null) return null;
        // Ids are stored lowercase, so the lookup is case-insensitive for callers.
        ActiveProject project = activeProjects.get(id.toLowerCase(Locale.ROOT));
        return project != null && project.endsAt() > System.currentTimeMillis() ? project : null;
    }

    public String projectDisplayName(ProjectDefinition definition) {
        if (definition == null) return "-";
        return translatedOrFallback(definition.nameKey(), definition.fallbackName(), definition.id());
    }

    /**
     * Cheap permission, feature and power checks run before the lock; mayor power is checked again
     * inside it in case the player's status changed in between.
     */
    public boolean startProject(Player player, String projectId) {
        if (player == null || projectId == null || projectId.isBlank()) return false;
        if (!player.hasPermission("jobsystem.mayor")) { player.sendMessage(Lang.get("error_no_permission")); return false; }
        if (!projectsEnabled()) { player.sendMessage(Lang.get("cmd_feature_disabled")); return false; }
        if (!hasMayorPower(player, "start-projects")) { player.sendMessage(Lang.get("mayor_power_denied")); return false; }
        ProjectDefinition definition = projectDefinition(projectId);
        if (definition == null) { player.sendMessage(Lang.get("mayor_project_unknown")); return false; }

        long now = System.currentTimeMillis();
        synchronized (lock) {
            if (!hasMayorPower(player, "start-projects")) { player.sendMessage(Lang.get("mayor_power_denied")); return false; }
            cleanupExpiredProjects(now);
            // Seconds to milliseconds: the default 3 gives 3000 ms, and a negative setting becomes
            // 0, which disables the cooldown.
            long cooldownMillis = safeMultiply(Math.max(0L, plugin.getConfigManager().getMayor().getLong("public-projects.start-cooldown-seconds", 3L)), 1000L);
            // Example: last start at 10_000, cooldown 3000, now 12_000 is before 13_000, so the
            // start is refused.
            if (cooldownMillis > 0L && lastProjectStartedAt > 0L && now < lastProjectStartedAt + cooldownMillis) {
                player.sendMessage(Lang.get("mayor_power_cooldown").replace("%time%", plugin.getMayorManager().remainingText(lastProjectStartedAt + cooldownMillis)));
                return false;
            }
            // A project id can run only once at a time; an expired entry does not block because
            // activeProject filters it.
            if (activeProject(definition.id()) != null) { player.sendMessage(Lang.get("mayor_project_already_active")); return false; }
            // Clamped to 1 through 10, so a setting of 0 allows one project and 50 allows ten.
            int maxActive = Math.max(1, Math.min(10, plugin.getConfigManager().getMayor().getInt("public-projects.max-active", 3)));
            // activeProjects() counts only unexpired entries, so stale ones do not use up slots.
            if (activeProjects().size() >= maxActive) { player.sendMessage(Lang.get("mayor_project_limit")); return false; }

            CityTreasuryManager treasury = plugin.getCityTreasuryManager();
            if (treasury == null || !treasury.enabled()) { player.sendMessage(Lang.get("cmd_feature_disabled")); return false; }
            // Spending is attempted only after every other check passes, so a refused start never
            // charges the treasury; a zero-cost project skips the treasury call.
            if (definition.cost() > 0D && !treasury.trySpendDeferred(CityTreasuryManager.Source.PUBLIC_PROJECT, definition.cost(), definition.id() + " by " + player.getName())) {
                player.sendMessage(Lang.get("mayor_treasury_insufficient"));
                return false;
            }
            // safeAdd saturates, so a huge duration pins the end at Long.MAX_VALUE instead of
            // wrapping negative.
            long endsAt = safeAdd(now, definition.durationMillis());
            activeProjects.put(definition.id(), new ActiveProject(definition.id(), player.getUniqueId(), now, endsAt));
            lastProjectStartedAt = now;
            // Project starts are saved through the immediate save path, unlike the other changes
            // here.
            persist(true, true);
        }
        String displayName = projectDisplayName(definition);
        // Broadcast and audit happen after the lock is released.
        broadcast(Lang.get("mayor_project_started_broadcast").replace("%project%", displayName).replace("%time%", plugin.getMayorManager().remainingText(System.currentTimeMillis() + definition.durationMillis())));
        if (plugin.getAuditLogManager() != null) plugin.getAuditLogManager().treasury("PUBLIC_PROJECT " + definition.id() + " started by " + player.getName() + " for " + definition.cost());
        return true;
    }

    /**
     * Multiplies together the multipliers of every running project that matches; for example two
     * JOB_MONEY projects of 1.5 and 2.0 for this job or "any" give money 3.0 and xp 1.0.
     */
    public Multipliers jobMultipliers(String job) {
        if (!projectsEnabled() || job == null) return Multipliers.IDENTITY;
        String normalizedJob = job.toLowerCase(Locale.ROOT);
        long now = System.currentTimeMillis();
        double money = 1D;
        double xp = 1D;
        for (ActiveProject active : activeProjects.values()) {
            if (active.endsAt() <= now) continue;
            // The definition is re-read from config, so disabling or removing a project stops its
            // effect even while its entry is still running.
            ProjectDefinition definition = projectDefinition(active.id());
            if (definition == null) continue;
            if ((definition.effect() == ProjectEffect.JOB_MONEY || definition.effect() == ProjectEffect.JOB_XP)
                    && !definition.job().equals("any") && !definition.job().equals(normalizedJob)) continue;
            if (definition.effect() == ProjectEffect.JOB_MONEY) money *= definition.multiplier();
            if (definition.effect() == ProjectEffect.JOB_XP) xp *= definition.multiplier();
        }
        // safeMultiplier turns a non-finite or negative product into 1.
        return new Multipliers(safeMultiplier(money), safeMultiplier(xp));
    }

    /**
     * Same product rule as jobMultipliers but only for COMPANY_XP projects, with no job filter.
     */
    public double companyXpMultiplier() {
        if (!projectsEnabled()) return 1D;
        long now = System.currentTimeMillis();
        double multiplier = 1D;
        for (ActiveProject active : activeProjects.values()) {
            if (active.endsAt() <= now) continue;
            ProjectDefinition definition = projectDefinition(active.id());
            if (definition != null && definition.effect() == ProjectEffect.COMPANY_XP) multiplier *= definition.multiplier();
        }
        return safeMultiplier(multiplier);
    }

    public long applyCompanyXpMultiplier(long baseXp) {
        // Non-positive input always returns 0, whatever the multiplier.
        if (baseXp <= 0L) return 0L;
        double adjusted = baseXp * companyXpMultiplier();
        // Example: 100 base XP at 1.5 gives 150; a product at or beyond the long range saturates
        // at Long.MAX_VALUE.
        if (!Double.isFinite(adjusted) || adjusted >= Long.MAX_VALUE) return Long.MAX_VALUE;
        return Math.max(0L, Math.round(adjusted));
    }

    public List<ReferendumTemplate> referendumTemplates() {
        // Templates that fail validation are left out, and the list is sorted by lowercase id.
        if (!referendumsEnabled()) return List.of();
        ConfigurationSection section = plugin.getConfigManager().getMayor().getConfigurationSection("referendums.templates");
        if (section == null) return List.of();
        List<ReferendumTemplate> result = new ArrayList<>();
        for (String rawId : section.getKeys(false)) {
            ReferendumTemplate template = referendumTemplate(rawId);
            if (template != null) result.add(template);
        }
        result.sort(Comparator.comparing(ReferendumTemplate::id, String.CASE_INSENSITIVE_ORDER));
        return List.copyOf(result);
    }

    public Referendum referendum() {
        Referendum current = referendum;
        // Returns null once the end time has passed even if tick has not yet resolved it, so
        // callers never see a finished vote as open.
        return current != null && current.endsAt() > System.currentTimeMillis() ? current : null;
    }

    /**
     * Kept across referendums and restarts until the next resolution replaces it.
     */
    public ReferendumResult lastResult() { return lastResult; }

    /**
     * Counted by scanning the vote map without the lock, so a reading taken during a vote can be
     * one behind.
     */
    public int yesVotes() {
        int votes = 0;
        for (Boolean value : referendumVotes.values()) if (Boolean.TRUE.equals(value)) votes++;
        return votes;
    }

    public int noVotes() {
        int votes = 0;
        for (Boolean value : referendumVotes.values()) if (Boolean.FALSE.equals(value)) votes++;
        return votes;
    }

    /**
     * Null means this player has not voted in the current referendum.
     */
    public Boolean voteOf(UUID player) { return player == null ? null : referendumVotes.get(player); }

    public String referendumTemplateDisplayName(ReferendumTemplate template) {
        if (template == null) return "-";
        return translatedOrFallback(template.nameKey(), template.fallbackName(), template.id());
    }

    public String referendumTemplateDescription(ReferendumTemplate template) {
        if (template == null) return "";
        // With no description key or text the result is the parsed empty string.
        return translatedOrFallback(template.descriptionKey(), template.fallbackDescription(), "");
    }

    /**
     * Same guard order as startProject, and the policy manager must also be present and enabled.
     */
    public boolean startReferendum(Player player, String templateId) {
        if (player == null || templateId == null || templateId.isBlank()) return false;
        if (!player.hasPermission("jobsystem.mayor")) { player.sendMessage(Lang.get("error_no_permission")); return false; }
        if (!referendumsEnabled()) { player.sendMessage(Lang.get("cmd_feature_disabled")); return false; }
        if (!hasMayorPower(player, "start-referendums")) { player.sendMessage(Lang.get("mayor_power_denied")); return false; }
        ReferendumTemplate template = referendumTemplate(templateId);
        if (template == null) { player.sendMessage(Lang.get("mayor_referendum_unknown")); return false; }
        MayorPolicyManager policies = plugin.getMayorPolicyManager();
        if (policies == null || !policies.enabled()) { player.sendMessage(Lang.get("cmd_feature_disabled")); return false; }

        long now = System.currentTimeMillis();
        Referendum expired = null;
        // A referendum that has ended but was not resolved by tick is resolved first, publishing
        // its result and freeing the slot for the new proposal.
        synchronized (lock) {
            if (referendum != null && referendum.endsAt() <= now) expired = referendum;
        }
        if (expired != null) resolveReferendum(expired);

        now = System.currentTimeMillis();
        synchronized (lock) {
            if (!hasMayorPower(player, "start-referendums")) { player.sendMessage(Lang.get("mayor_power_denied")); return false; }
            if (referendum != null && referendum.endsAt() > now) { player.sendMessage(Lang.get("mayor_referendum_pending")); return false; }
            // Hours to milliseconds: the default 6 gives 21_600_000 ms between proposals.
            long cooldownMillis = safeMultiply(Math.max(0L, plugin.getConfigManager().getMayor().getLong("referendums.proposal-cooldown-hours", 6L)), 3600000L);
            if (cooldownMillis > 0L && lastReferendumStartedAt > 0L && now < lastReferendumStartedAt + cooldownMillis) {
                player.sendMessage(Lang.get("mayor_power_cooldown").replace("%time%", plugin.getMayorManager().remainingText(lastReferendumStartedAt + cooldownMillis)));
                return false;
            }
            double oldValue = policies.numericValue(template.policy());
            // Example: with current value 5, a change of 2 targets 7; a template target of 10
            // would be used instead of any change.
            double target = template.target() != null
                    ? template.target()
                    : oldValue + (template.change() == null ? 0D : template.change());
            // The policy manager may adjust the raw target, so the result can end up equal to the
            // current value.
            target = policies.normalizePolicyValue(template.policy(), target);
            // A difference below 1e-7 counts as no change and the proposal is refused.
            if (Math.abs(target - oldValue) < 0.0000001D) { player.sendMessage(Lang.get("mayor_referendum_no_change")); return false; }
            // Clamped to 1 through 720 hours; the default 24 gives an end 86_400_000 ms after now.
            long durationHours = Math.max(1L, Math.min(720L, plugin.getConfigManager().getMayor().getLong("referendums.duration-hours", 24L)));
            String name = referendumTemplateDisplayName(template);
            String description = referendumTemplateDescription(template);
            referendum = new Referendum(template.id(), name, description, template.policy(), oldValue, target, player.getUniqueId(), now, safeAdd(now, safeMultiply(durationHours, 3600000L)));
            // Votes from a previous referendum must not carry over.
            referendumVotes.clear();
            lastReferendumStartedAt = now;
            persist(true, false);
        }
        // Messages are built outside the lock from the referendum field.
        Referendum current = referendum;
        broadcast(Lang.get("mayor_referendum_started_broadcast").replace("%proposal%", current.name())
                .replace("%old%", policies.formatValue(current.policy(), current.oldValue()))
                .replace("%new%", policies.formatValue(current.policy(), current.targetValue()))
                .replace("%time%", plugin.getMayorManager().remainingText(current.endsAt())));
        return true;
    }

    public boolean voteReferendum(Player player, boolean yes) {
        if (player == null || !referendumsEnabled()) return false;
        if (!player.hasPermission("jobsystem.mayor")) { player.sendMessage(Lang.get("error_no_permission")); return false; }
        // hasRequiredReferendumPlaytime sends its own message when it refuses.
        if (!hasRequiredReferendumPlaytime(player)) return false;
        synchronized (lock) {
            long now = System.currentTimeMillis();
            if (referendum == null || referendum.endsAt() <= now) { player.sendMessage(Lang.get("mayor_referendum_none")); return false; }
            UUID voter = player.getUniqueId();
            Boolean previous = referendumVotes.get(voter);
            boolean allowChange = plugin.getConfigManager().getMayor().getBoolean("referendums.allow-vote-change", false);
            // No earlier vote is always recorded; with changes disabled any earlier vote is
            // refused.
            if (previous != null && !allowChange) { player.sendMessage(Lang.get("mayor_referendum_already_voted")); return false; }
            // With changes allowed, repeating the same choice is refused and only a switch
            // overwrites the earlier vote.
            if (previous != null && previous == yes) { player.sendMessage(Lang.get("mayor_referendum_already_voted")); return false; }
            referendumVotes.put(voter, yes);
            persist(true, false);
        }
        player.sendMessage(Lang.get("mayor_referendum_vote_recorded").replace("%vote%", Lang.getNoPrefix(yes ? "mayor_referendum_yes" : "mayor_referendum_no")));
        return true;
    }

    /**
     * Applies the vote outcome to the policy, records lastResult and clears the referendum;
     * callers pass the instance they saw as overdue.
     */
    private void resolveReferendum(Referendum expected) {
        Referendum resolved;
        int yes;
        int no;
        boolean passed;
        String broadcastKey;
        synchronized (lock) {
            // Identity comparison: if this referendum was already resolved or replaced by another
            // thread, nothing is done.
            if (referendum == null || referendum != expected) return;
            resolved = referendum;
            yes = yesVotes();
            no = noVotes();
            int total = yes + no;
            // Negative minimums become 0; the approval setting falls back to 50 when non-finite
            // and is clamped to 0 through 100.
            int minVotes = Math.max(0, plugin.getConfigManager().getMayor().getInt("referendums.minimum-votes", 1));
            double required = plugin.getConfigManager().getMayor().getDouble("referendums.required-approval-percent", 50D);
            if (!Double.isFinite(required)) required = 50D;
            required = Math.max(0D, Math.min(100D, required));
            double approval = total <= 0 ? 0D : yes * 100D / total;
            // Example: 3 yes and 1 no give 75 percent and pass at the default 50; 1 yes and 1 no
            // reach 50 percent but fail because a tie never passes, and zero votes always fail for
            // the same reason.
            passed = total >= minVotes && approval >= required && yes > no;
            if (passed) {
                MayorPolicyManager policies = plugin.getMayorPolicyManager();
                // A vote that passed becomes a failure if the policy manager is missing or refuses
                // to apply the value.
                passed = policies != null && policies.applyReferendumValue(resolved.policy(), resolved.oldValue(), resolved.targetValue());
            }
            // The vote map is cleared next, so the counts are kept here for display.
            lastResult = new ReferendumResult(resolved.name(), passed, yes, no, System.currentTimeMillis(), resolved.oldValue(), resolved.targetValue());
            referendum = null;
            referendumVotes.clear();
            persist(true, false);
            broadcastKey = passed ? "mayor_referendum_passed_broadcast" : "mayor_referendum_failed_broadcast";
        }
        // Broadcast and audit log run after the lock is released.
        broadcast(Lang.get(broadcastKey)
            .replace("%proposal%", resolved.name())
            .replace("%yes%", String.valueOf(yes))
            .replace("%no%", String.valueOf(no)));
        if (plugin.getAuditLogManager() != null) {
            plugin.getAuditLogManager().admin("Referendum " + resolved.templateId() + " resolved "
                + (passed ? "PASSED" : "FAILED") + " (yes=" + yes + ", no=" + no + ")");
        }
    }

    /**
     * Returns null for a missing or disabled section, an unknown effect, a job-specific effect
     * naming an unknown job, a negative or non-finite cost, or a multiplier outside 1 to 5.
     */
    private ProjectDefinition projectDefinition(String input) {
        if (input == null || input.isBlank()) return null;
        String id = input.toLowerCase(Locale.ROOT);
        ConfigurationSection section = plugin.getConfigManager().getMayor().getConfigurationSection("public-projects.projects." + id);
        if (section == null || !section.getBoolean("enabled", true)) return null;
        ProjectEffect effect;
        try {
            // Effect defaults to JOB_XP and is matched case-insensitively; an unknown name makes
            // valueOf throw, and the definition is dropped.
            effect = ProjectEffect.valueOf(section.getString("effect", "JOB_XP").toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException exception) {
            return null;
        }
        // Job-specific effects need "any" or a job key known to JobRegistry; COMPANY_XP accepts
        // any job text.
        String job = section.getString("job", "any").toLowerCase(Locale.ROOT);
        if ((effect == ProjectEffect.JOB_MONEY || effect == ProjectEffect.JOB_XP)
                && !job.equals("any") && !JobRegistry.keys().contains(job)) {
            return null;
        }
        double cost = section.getDouble("cost", 0D);
        if (!Double.isFinite(cost) || cost < 0D) return null;
        // Duration is clamped to 1 through 720 hours, defaulting to 1.
        long durationHours = Math.max(1L, Math.min(720L, section.getLong("duration-hours", 1L)));
        double multiplier = section.getDouble("multiplier", 1D);
        if (!Double.isFinite(multiplier) || multiplier < 1D || multiplier > 5D) return null;
        Material material = Material.matchMaterial(section.getString("material", "BEACON"));
        // An unknown or non-item material falls back to BEACON so menus always have an icon.
        if (material == null || !material.isItem()) material = Material.BEACON;
        // The fallback display name is the id, and the duration is stored in milliseconds.
        return new ProjectDefinition(id, section.getString("name-key", ""), section.getString("display-name", id), material, cost, safeMultiply(durationHours, 3600000L), effect, job, multiplier);
    }

    private ReferendumTemplate referendumTemplate(String input) {
        if (input == null || input.isBlank()) return null;
        String id = input.toLowerCase(Locale.ROOT);
        ConfigurationSection section = plugin.getConfigManager().getMayor().getConfigurationSection("referendums.templates." + id);
        if (section == null || !section.getBoolean("enabled", true)) return null;
        MayorPolicyManager.NumericPolicy policy = null;
        // Policy defaults to "server-tax" and is matched case-insensitively against each
        // NumericPolicy key; no match drops the template.
        String policyKey = section.getString("policy", "server-tax");
        for (MayorPolicyManager.NumericPolicy candidate : MayorPolicyManager.NumericPolicy.values()) {
            if (candidate.key().equalsIgnoreCase(policyKey)) { policy = candidate; break; }
        }
        if (policy == null) return null;
        // contains is checked first because Bukkit's getDouble returns 0 for a missing key, which
        // would read as a real target of 0.
        Double target = section.contains("target") ? section.getDouble("target") : null;
        Double change = section.contains("change") ? section.getDouble("change") : null;
        if (target != null && !Double.isFinite(target)) target = null;
        if (change != null && !Double.isFinite(change)) change = null;
        if (target == null && change == null) return null;
        return new ReferendumTemplate(id, section.getString("name-key", ""), section.getString("display-name", id),
                section.getString("description-key", ""), section.getString("description", ""), policy, target, change);
    }

    /**
     * Needs an active mayor and the config switch powers.<key>.enabled, which defaults to true.
     */
    private boolean hasMayorPower(Player player, String key) {
        return player != null && plugin.getMayorManager() != null && plugin.getMayorManager().isActiveMayor(player)
                && plugin.getConfigManager().getMayor().getBoolean("powers." + key + ".enabled", true);
    }

    private boolean cleanupExpiredProjects(long now) {
        boolean changed = false;
        // Iterates a copy of the entries, and the two-argument remove deletes only if the key
        // still maps to this exact record, so an entry replaced meanwhile is neither dropped nor
        // counted.
        for (Map.Entry<String, ActiveProject> entry : new ArrayList<>(activeProjects.entrySet())) {
            ActiveProject active = entry.getValue();
            if (active.endsAt() <= now && activeProjects.remove(entry.getKey(), active)) {
                changed = true;
                if (completedProjects < Long.MAX_VALUE) completedProjects++;
                ProjectDefinition definition = projectDefinition(active.id());
                // The end broadcast is skipped when the project definition is no longer valid in
                // config.
                if (definition != null) broadcast(Lang.get("mayor_project_ended_broadcast").replace("%project%", projectDisplayName(definition)));
            }
        }
        return changed;
    }

    private boolean hasRequiredReferendumPlaytime(Player player) {
        // Negative settings become 0, and 0 turns the playtime requirement off.
        long requiredMinutes = Math.max(0L, plugin.getConfigManager().getMayor().getLong("referendums.minimum-playtime-minutes", 60L));
        if (requiredMinutes <= 0L) return true;
        // The Minecraft play-time statistic counts game ticks, 20 per second, so one minute is
        // 1200 ticks; the default 60 minutes needs 72_000.
        long playedTicks = Math.max(0L, player.getStatistic(Statistic.PLAY_ONE_MINUTE));
        long requiredTicks = safeMultiply(requiredMinutes, 1_200L);
        if (playedTicks >= requiredTicks) return true;
        // Integer division rounds down, so 71_999 ticks is reported as 59 minutes.
        long playedMinutes = playedTicks / 1_200L;
        player.sendMessage(Lang.get("mayor_referendum_playtime_required")
                .replace("%required%", String.valueOf(requiredMinutes))
                .replace("%played%", String.valueOf(playedMinutes)));
        return false;
    }

    private void persist(boolean save) { persist(save, false); }

    /**
     * Always refreshes the serialized string; save decides whether to write to disk, and immediate
     * picks the immediate save path over the regular one.
     */
    private void persist(boolean save, boolean immediate) {
        data.mayorCivicState = serializeState();
        if (save) {
            if (immediate) data.savePlayerDataImmediate();
            else data.savePlayerData();
        }
    }

    private String serializeState() {
        YamlConfiguration state = new YamlConfiguration();
        state.set("last-project-started-at", lastProjectStartedAt);
        state.set("last-referendum-started-at", lastReferendumStartedAt);
        state.set("completed-projects", completedProjects);
        // Projects are written under running index keys, not ids; loadState reads the id from
        // inside each entry.
        int projectIndex = 0;
        for (ActiveProject active : activeProjects.values()) {
            String base = "projects." + projectIndex++;
            state.set(base + ".id", active.id());
            // A null starter is written as an empty string, which parseUuid turns back into null.
            state.set(base + ".started-by", active.startedBy() == null ? "" : active.startedBy().toString());
            state.set(base + ".started-at", active.startedAt());
            state.set(base + ".ends-at", active.endsAt());
        }
        Referendum current = referendum;
        if (current != null) {
            state.set("referendum.template-id", current.templateId());
            state.set("referendum.name", current.name());
            state.set("referendum.description", current.description());
            state.set("referendum.policy", current.policy().key());
            state.set("referendum.old-value", current.oldValue());
            state.set("referendum.target-value", current.targetValue());
            state.set("referendum.proposed-by", current.proposedBy().toString());
            state.set("referendum.started-at", current.startedAt());
            state.set("referendum.ends-at", current.endsAt());
            // Votes are keyed by the voter's UUID string, one boolean each.
            for (Map.Entry<UUID, Boolean> vote : referendumVotes.entrySet()) {
                state.set("referendum.votes." + vote.getKey(), vote.getValue());
            }
        }
        ReferendumResult result = lastResult;
        if (result != null) {
            state.set("last-result.name", result.name());
            state.set("last-result.passed", result.passed());
            state.set("last-result.yes", result.yesVotes());
            state.set("last-result.no", result.noVotes());
            state.set("last-result.resolved-at", result.resolvedAt());
            state.set("last-result.old-value", result.oldValue());
            state.set("last-result.target-value", result.targetValue());
        }
        // The whole state is rebuilt as one YAML string each time, with no partial updates.
        return state.saveToString();
    }

    private void loadState(String serialized) {
        // Missing or blank state leaves every field at its default.
        if (serialized == null || serialized.isBlank()) return;
        try {
            YamlConfiguration state = new YamlConfiguration();
            state.loadFromString(serialized);
            lastProjectStartedAt = Math.max(0L, state.getLong("last-project-started-at", 0L));
            lastReferendumStartedAt = Math.max(0L, state.getLong("last-referendum-started-at", 0L));
            completedProjects = Math.max(0L, state.getLong("completed-projects", 0L));
            ConfigurationSection projects = state.getConfigurationSection("projects");
            if (projects != null) {
                long now = System.currentTimeMillis();
                for (String key : projects.getKeys(false)) {
                    String base = "projects." + key;
                    // Ids are lowercased so the keys match the lookups used everywhere else.
                    String id = state.getString(base + ".id", "").toLowerCase(Locale.ROOT);
                    long endsAt = Math.max(0L, state.getLong(base + ".ends-at", 0L));
                    if (id.isBlank()) continue;
                    // Projects that ended while the server was down are counted as completed with
                    // no end broadcast, and are not restored.
                    if (endsAt <= now) {
                        if (completedProjects < Long.MAX_VALUE) completedProjects++;
                        continue;
                    }
                    UUID startedBy = parseUuid(state.getString(base + ".started-by", ""));
                    activeProjects.put(id, new ActiveProject(id, startedBy, Math.max(0L, state.getLong(base + ".started-at", 0L)), endsAt));
                }
            }
            String templateId = state.getString("referendum.template-id", "");
            String policyKey = state.getString("referendum.policy", "");
            UUID proposedBy = parseUuid(state.getString("referendum.proposed-by", ""));
            MayorPolicyManager.NumericPolicy policy = null;
            for (MayorPolicyManager.NumericPolicy candidate : MayorPolicyManager.NumericPolicy.values()) {
                if (candidate.key().equalsIgnoreCase(policyKey)) { policy = candidate; break; }
            }
            // A referendum is restored only with a template id, a known policy and a valid
            // proposer UUID; one already past its end is resolved by the constructor's tick.
            if (!templateId.isBlank() && policy != null && proposedBy != null) {
                referendum = new Referendum(templateId.toLowerCase(Locale.ROOT), state.getString("referendum.name", templateId),
                        state.getString("referendum.description", ""), policy, state.getDouble("referendum.old-value", 0D),
                        state.getDouble("referendum.target-value", 0D), proposedBy, Math.max(0L, state.getLong("referendum.started-at", 0L)),
                        Math.max(0L, state.getLong("referendum.ends-at", 0L)));
                ConfigurationSection votes = state.getConfigurationSection("referendum.votes");
                // Vote keys that are not valid UUIDs are skipped.
                if (votes != null) for (String rawUuid : votes.getKeys(false)) {
                    UUID uuid = parseUuid(rawUuid);
                    if (uuid != null) referendumVotes.put(uuid, votes.getBoolean(rawUuid));
                }
            }
            // The presence of the name key decides whether a last result exists.
            if (state.contains("last-result.name")) {
                lastResult = new ReferendumResult(state.getString("last-result.name", ""), state.getBoolean("last-result.passed", false),
                        Math.max(0, state.getInt("last-result.yes", 0)), Math.max(0, state.getInt("last-result.no", 0)),
                        Math.max(0L, state.getLong("last-result.resolved-at", 0L)),
                        state.getDouble("last-result.old-value", 0D), state.getDouble("last-result.target-value", 0D));
            }
        } catch (Exception exception) {
            plugin.getLogger().warning("Could not load City Hall civic state: " + exception.getMessage());
            // After a parse failure, projects, votes, the referendum and the last result are
            // cleared; counters and timestamps already read are kept.
            activeProjects.clear();
            referendumVotes.clear();
            referendum = null;
            lastResult = null;
        }
    }

    private String translatedOrFallback(String key, String fallback, String defaultValue) {
        // A result containing "Missing Lang:" is treated as no translation, so the fallback text
        // is used.
        if (key != null && !key.isBlank()) {
            String translated = Lang.getNoPrefix(key);
            if (translated != null && !translated.contains("Missing Lang:")) return translated;
        }
        // Order of preference: translation, then configured fallback text, then the default value,
        // then an empty string.
        String value = fallback == null || fallback.isBlank() ? defaultValue : fallback;
        return Lang.parseToLegacy(value == null ? "" : value);
    }

    private void broadcast(String message) { SchedulerUtil.broadcast(plugin, message); }

    private static UUID parseUuid(String input) {
        if (input == null || input.isBlank()) return null;
        // Returns null for blank or malformed input so callers can skip bad entries.
        try { return UUID.fromString(input); } catch (IllegalArgumentException ignored) { return null; }
    }

    private static double safeMultiplier(double value) {
        // Zero is allowed, so a zero product cancels the reward; NaN, infinity and negatives
        // become 1.
        return Double.isFinite(value) && value >= 0D ? value : 1D;
    }

    // Saturates at Long.MAX_VALUE; non-positive operands yield 0.
    private static long safeMultiply(long left, long right) {
        // Example: 720 hours times 3_600_000 gives 2_592_000_000 ms, well within range.
        if (left <= 0L || right <= 0L) return 0L;
        return left > Long.MAX_VALUE / right ? Long.MAX_VALUE : left * right;
    }

    // Saturates at Long.MAX_VALUE; a non-positive delta leaves the base unchanged.
    private static long safeAdd(long base, long delta) {
        if (delta <= 0L) return base;
        return base > Long.MAX_VALUE - delta ? Long.MAX_VALUE : base + delta;
    }
}
