/*
 * Holds the mayor's economy policies: six bounded numeric values, two target jobs, a
 * fishing-weekend flag and a single pending job-event proposal, and turns them into effective
 * taxes, fees and job multipliers for economy code. Values are cached in volatile fields for
 * lock-free reads, while the server tax lives directly in DataManager's serverTaxRate. Every read
 * passes through config-driven bounds and per-policy enable switches, so disabled policies yield
 * neutral values. Player-driven changes check power first, re-check inside synchronized(lock),
 * then write, stamp the cooldown, serialize everything to YAML in DataManager's mayorPolicyState
 * and save. Auditing and player messages happen after the lock is released.
 */
package Jalvara.jobsystem.managers;

import Jalvara.jobsystem.JobSystem;
import Jalvara.jobsystem.model.JobRegistry;
import Jalvara.jobsystem.utils.Lang;
import Jalvara.jobsystem.utils.SchedulerUtil;

import java.time.DayOfWeek;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

/**
 * State and safety rules for mayor policies and powers. All numeric changes are bounded here,
 * audited and persisted.
 */
public final class MayorPolicyManager {

    /**
     * Each constant's configKey is read by hasPower as powers.<key>.enabled in the mayor config.
     */
    public enum Power {
        CHANGE_POLICIES("change-policies"),
        PROPOSE_EVENTS("propose-events");

        private final String configKey;

        Power(String configKey) { this.configKey = configKey; }

        public String configKey() { return configKey; }
    }

    /**
     * The key builds the config paths policies.<key>.enabled, .min, .max, .step and .default, and
     * the language key in policyDisplay. Most keys also name the serialized fields, but SERVER_TAX
     * is stored in DataManager rather than in the YAML state.
     */
    public enum NumericPolicy {
        SERVER_TAX("server-tax"),
        COMPANY_TAX_MODIFIER("company-tax-modifier"),
        MARKETPLACE_FEE_MULTIPLIER("marketplace-fee-multiplier"),
        COMPANY_CREATION_COST_MULTIPLIER("company-creation-cost-multiplier"),
        JOB_XP_MULTIPLIER("job-xp-multiplier"),
        JOB_MONEY_MULTIPLIER("job-money-multiplier");

        private final String key;

        NumericPolicy(String key) { this.key = key; }

        public String key() { return key; }
    }

    /** Final effect multipliers resolved from normal policies and the optional fishing-weekend flag. */
    public record Multipliers(double moneyMultiplier, double xpMultiplier) {
        /**
         * Returned by jobMultipliers when the policy system is disabled or no job is given, so
         * callers can always multiply without a null check.
         */
        public static final Multipliers IDENTITY = new Multipliers(1.0, 1.0);
    }

    /**
     * A mayor-proposed event awaiting admin approval. Only the event id, the proposer UUID and the
     * creation time are stored, so the proposal round-trips through the serialized policy state.
     */
    public record EventProposal(String eventId, UUID proposedBy, long createdAt) {}

    /**
     * plugin is used on every config read, so bounds and switches follow the current mayor config
     * rather than values captured at construction.
     */
    private final JobSystem plugin;
    private final DataManager data;
    /**
     * Guards the read-check-write sequences in the mutators and the proposal slot; the volatile
     * fields let the getters read without taking it.
     */
    private final Object lock = new Object();

    // Cached policy values; DataManager keeps the serialized copy in mayorPolicyState.
    private volatile double companyTaxModifier;
    private volatile double marketplaceFeeMultiplier = 1.0D;
    private volatile double companyCreationCostMultiplier = 1.0D;
    /**
     * Target jobs are stored as strings and may stop matching the job registry; jobXpJob() and
     * jobMoneyJob() fall back to firstJob() in that case.
     */
    private volatile String jobXpJob = "miner";
    private volatile double jobXpMultiplier = 1.0D;
    private volatile String jobMoneyJob = "farmer";
    private volatile double jobMoneyMultiplier = 1.0D;
    private volatile boolean fishingWeekend;
    /**
     * Epoch millis of the last policy change; 0 means no cooldown is running, which
     * checkPolicyCooldown treats as always allowed.
     */
    private volatile long lastPolicyChangeAt;
    private volatile long lastEventProposalAt;
    /**
     * At most one proposal exists at a time. The raw field may hold an expired proposal until
     * expireProposalIfNeeded runs, so outside code should read it through pendingEventProposal().
     */
    private volatile EventProposal pendingEventProposal;

    /**
     * Requires the plugin's DataManager to exist already. persist(false) writes the normalized
     * state back into mayorPolicyState without saving to disk, so in-memory serialized state
     * matches the fields from the start.
     */
    public MayorPolicyManager(JobSystem plugin) {
        this.plugin = plugin;
        this.data = plugin.getDataManager();
        loadState(data.mayorPolicyState);
        normalizeState();
        persist(false);
    }

    /**
     * Re-applies the current config bounds and job validity to the cached values; it does not
     * re-read the serialized state.
     */
    public void reload() {
        normalizeState();
        persist(false);
    }

    public boolean enabled() {
        return plugin.getConfigManager().getMayor().getBoolean("policies.enabled", true);
    }

    /**
     * Three gates must all pass: the policy system is enabled, the player is the active mayor
     * according to the mayor manager, and the specific power is not switched off in config
     * (default on).
     */
    public boolean hasPower(Player player, Power power) {
        if (player == null || power == null || !enabled()) return false;
        return plugin.getMayorManager() != null && plugin.getMayorManager().isActiveMayor(player)
                && plugin.getConfigManager().getMayor().getBoolean("powers." + power.configKey() + ".enabled", true);
    }

    /**
     * Compares against DataManager's currentMayor only and ignores whether policies are enabled.
     */
    public boolean isCurrentMayor(UUID uuid) {
        return uuid != null && uuid.equals(data.currentMayor);
    }

    /**
     * Unlike the other getters, this one is not gated by a per-policy enable switch; it is only
     * clamped to the configured bounds.
     */
    public double serverTaxRate() {
        return bounded(NumericPolicy.SERVER_TAX, data.serverTaxRate);
    }

    /**
     * Returns 0.0 when disabled, so effectiveCompanyTaxRate then adds nothing to the base rate.
     */
    public double companyTaxModifier() {
        return policyEnabled(NumericPolicy.COMPANY_TAX_MODIFIER.key())
                ? bounded(NumericPolicy.COMPANY_TAX_MODIFIER, companyTaxModifier) : 0.0D;
    }

    public double marketplaceFeeMultiplier() {
        return policyEnabled(NumericPolicy.MARKETPLACE_FEE_MULTIPLIER.key())
                ? bounded(NumericPolicy.MARKETPLACE_FEE_MULTIPLIER, marketplaceFeeMultiplier) : 1.0D;
    }

    public double companyCreationCostMultiplier() {
        return policyEnabled(NumericPolicy.COMPANY_CREATION_COST_MULTIPLIER.key())
                ? bounded(NumericPolicy.COMPANY_CREATION_COST_MULTIPLIER, companyCreationCostMultiplier) : 1.0D;
    }

    /**
     * The stored name is returned unchanged when valid; otherwise the alphabetically first
     * registered job is used.
     */
    public String jobXpJob() {
        return validJob(jobXpJob) ? jobXpJob : firstJob();
    }

    public double jobXpMultiplier() {
        return policyEnabled(NumericPolicy.JOB_XP_MULTIPLIER.key())
                ? bounded(NumericPolicy.JOB_XP_MULTIPLIER, jobXpMultiplier) : 1.0D;
    }

    public String jobMoneyJob() {
        return validJob(jobMoneyJob) ? jobMoneyJob : firstJob();
    }

    public double jobMoneyMultiplier() {
        return policyEnabled(NumericPolicy.JOB_MONEY_MULTIPLIER.key())
                ? bounded(NumericPolicy.JOB_MONEY_MULTIPLIER, jobMoneyMultiplier) : 1.0D;
    }

    /**
     * True only when the stored flag is on and the policy switch allows it; whether today is an
     * active day is decided separately in isFishingWeekendActive.
     */
    public boolean fishingWeekendEnabled() {
        return fishingWeekend && policyEnabled("fishing-weekend");
    }

    public long lastPolicyChangeAt() {
        return lastPolicyChangeAt;
    }

    /**
     * Read-only expiry view that does not clear the field. For example, with createdAt 1000 and
     * the default 24-hour expiry, this returns null from 1000 + 86_400_000 onward. A createdAt of
     * 0 never expires.
     */
    public EventProposal pendingEventProposal() {
        EventProposal proposal = pendingEventProposal;
        if (proposal == null) return null;
        long maxAge = proposalExpiryMillis();
        return proposal.createdAt() > 0L && System.currentTimeMillis() >= proposal.createdAt() + maxAge
                ? null : proposal;
    }

    //Economy integrations//

    public double effectiveCompanyTaxRate(double baseRate) {
        // Example: base 0.10 with modifier +0.03 gives 0.13. Base 0.98 with +0.05 is clamped to
        // 1.0. A non-finite base makes the sum non-finite, and clamp then returns 0.0.
        return clamp(baseRate + companyTaxModifier(), 0.0D, 1.0D);
    }

    /**
     * Negative or non-finite fees become 0. Example: base 200 with multiplier 1.25 gives 250.
     * safeMoney caps results at 1e18.
     */
    public double effectiveAuctionFee(double baseFee) {
        if (!Double.isFinite(baseFee) || baseFee < 0.0D) return 0.0D;
        return safeMoney(baseFee * marketplaceFeeMultiplier());
    }

    /**
     * Follows the same rules as effectiveAuctionFee. Example: base 1000 with multiplier 0.8 gives
     * 800.
     */
    public double effectiveCompanyCreationCost(double baseCost) {
        if (!Double.isFinite(baseCost) || baseCost < 0.0D) return 0.0D;
        return safeMoney(baseCost * companyCreationCostMultiplier());
    }

    /**
     * Lower-cases the job and compares it with each target job. Example: money target farmer at
     * x1.20 and job "Farmer" gives money 1.20 and xp 1.0. A fisherman on an active fishing weekend
     * is further multiplied by config values clamped to [1.0, 2.0], default 1.10.
     */
    public Multipliers jobMultipliers(String job) {
        if (!enabled() || job == null) return Multipliers.IDENTITY;
        String normalized = job.toLowerCase(Locale.ROOT);
        double money = normalized.equals(jobMoneyJob()) ? jobMoneyMultiplier() : 1.0D;
        double xp = normalized.equals(jobXpJob()) ? jobXpMultiplier() : 1.0D;
        if (normalized.equals("fisherman") && isFishingWeekendActive()) {
            money *= boundedConfig("policies.fishing-weekend.money-multiplier", 1.10D, 1.0D, 2.0D);
            xp *= boundedConfig("policies.fishing-weekend.xp-multiplier", 1.10D, 1.0D, 2.0D);
        }
        return new Multipliers(safeMultiplier(money), safeMultiplier(xp));
    }

    /**
     * Uses the system default time zone. A missing or empty active-days list means Saturday and
     * Sunday. Entries are matched case-insensitively against DayOfWeek names such as "SATURDAY".
     */
    public boolean isFishingWeekendActive() {
        if (!fishingWeekendEnabled()) return false;
        List<String> configured = plugin.getConfigManager().getMayor()
                .getStringList("policies.fishing-weekend.active-days");
        if (configured == null || configured.isEmpty()) configured = List.of("SATURDAY", "SUNDAY");
        DayOfWeek now = ZonedDateTime.now().getDayOfWeek();
        for (String value : configured) {
            if (value != null && value.equalsIgnoreCase(now.name())) return true;
        }
        return false;
    }

    //Mutations//

    public boolean adjust(Player player, NumericPolicy policy, int direction) {
        if (player == null || policy == null || direction == 0) return false;
        if (!hasPower(player, Power.CHANGE_POLICIES)) {
            player.sendMessage(Lang.get("mayor_power_denied"));
            return false;
        }
        if (!policyEnabled(policy.key())) {
            player.sendMessage(Lang.get("mayor_policy_disabled"));
            return false;
        }
        // This is the effective value, already bounded and gated, so the step starts from what
        // players actually see.
        double current = numericValue(policy);
        int normalizedDirection = Integer.signum(direction);
        double requested = current + step(policy) * normalizedDirection;
        double normalized = normalizePolicyValue(policy, requested);
        if (samePolicyValue(current, normalized)) {
            String key = normalizedDirection > 0 ? "mayor_policy_at_max" : "mayor_policy_at_min";
            player.sendMessage(Lang.get(key)
                    .replace("%policy%", policyDisplay(policy))
                    .replace("%value%", formatValue(policy, current)));
            return false;
        }
        // setNumeric repeats the power and switch checks and adds the cooldown and locked
        // re-check.
        return setNumeric(player, policy, normalized);
    }

    /**
     * The flow is: power and switch checks, normalization, an unlocked no-change check, the
     * cooldown check, then a locked re-check and write. A request that changes nothing reports "no
     * change" rather than a cooldown.
     */
    public boolean setNumeric(Player player, NumericPolicy policy, double requested) {
        if (player == null || policy == null) return false;
        if (!hasPower(player, Power.CHANGE_POLICIES)) {
            player.sendMessage(Lang.get("mayor_power_denied"));
            return false;
        }
        if (!policyEnabled(policy.key())) {
            player.sendMessage(Lang.get("mayor_policy_disabled"));
            return false;
        }
        // The requested value is bounded and snapped to the step grid, so callers may pass any
        // double, including non-finite ones, which clamp sends to the minimum.
        double value = normalizePolicyValue(policy, requested);
        double current = numericValue(policy);

        if (samePolicyValue(current, value)) {
            player.sendMessage(Lang.get("mayor_policy_no_change")
                    .replace("%policy%", policyDisplay(policy))
                    .replace("%value%", formatValue(policy, current)));
            return false;
        }
        if (!checkPolicyCooldown(player)) return false;

        final boolean changed;
        // Power and the current value are checked again under the lock because another caller may
        // have changed either since the unlocked checks.
        synchronized (lock) {
            if (!hasPower(player, Power.CHANGE_POLICIES)) {
                player.sendMessage(Lang.get("mayor_power_denied"));
                return false;
            }
            double lockedCurrent = numericValue(policy);
            if (samePolicyValue(lockedCurrent, value)) {
                changed = false;
            } else {
                switch (policy) {
                    case SERVER_TAX -> data.serverTaxRate = value;
                    case COMPANY_TAX_MODIFIER -> companyTaxModifier = value;
                    case MARKETPLACE_FEE_MULTIPLIER -> marketplaceFeeMultiplier = value;
                    case COMPANY_CREATION_COST_MULTIPLIER -> companyCreationCostMultiplier = value;
                    case JOB_XP_MULTIPLIER -> jobXpMultiplier = value;
                    case JOB_MONEY_MULTIPLIER -> jobMoneyMultiplier = value;
                }
                // The time is stamped only when a cooldown is configured. Otherwise 0 is stored,
                // so enabling a cooldown later does not block the next change.
                lastPolicyChangeAt = policyCooldownMillis() > 0 ? System.currentTimeMillis() : 0L;
                // Serializing and saving inside the lock keeps mayorPolicyState consistent with
                // the fields written just above.
                persist(true);
                changed = true;
            }
        }
        if (!changed) {
            player.sendMessage(Lang.get("mayor_policy_no_change")
                    .replace("%policy%", policyDisplay(policy))
                    .replace("%value%", formatValue(policy, value)));
            return false;
        }
        // The audit entry records the normalized value actually stored, not the raw request.
        audit(player, "changed policy " + policy.key() + " to " + value);
        player.sendMessage(Lang.get("mayor_policy_changed")
                .replace("%policy%", policyDisplay(policy))
                .replace("%value%", formatValue(policy, value)));
        return true;
    }

    /**
     * Returns effective values, not raw fields. A disabled company-tax modifier reads as 0.0 and a
     * disabled multiplier as 1.0, and adjust and setNumeric compare against these.
     */
    public double numericValue(NumericPolicy policy) {
        if (policy == null) return 0.0D;
        return switch (policy) {
            case SERVER_TAX -> serverTaxRate();
            case COMPANY_TAX_MODIFIER -> companyTaxModifier();
            case MARKETPLACE_FEE_MULTIPLIER -> marketplaceFeeMultiplier();
            case COMPANY_CREATION_COST_MULTIPLIER -> companyCreationCostMultiplier();
            case JOB_XP_MULTIPLIER -> jobXpMultiplier();
            case JOB_MONEY_MULTIPLIER -> jobMoneyMultiplier();
        };
    }

    /** Normalizes a proposed policy value using the same bounds and step snapping as mayor controls. */
    public double normalizePolicyValue(NumericPolicy policy, double requested) {
        if (policy == null) return 0.0D;
        return snapToStep(policy, bounded(policy, requested));
    }

    /**
     * Applies a player-referendum proposal after verifying that the current value is still the value
     * present when the proposal passed. This prevents a citizen vote from silently overriding a newer
     * policy change made while voting was in progress.
     */
    public boolean applyReferendumValue(NumericPolicy policy, double expectedCurrent, double requested) {
        // Does not check any player's power, the cooldown, or whether the value actually changes;
        // it only requires the feature and policy to be enabled and the live value to still match
        // expectedCurrent within 1e-7.
        if (policy == null || !enabled() || !policyEnabled(policy.key())) return false;
        double value = normalizePolicyValue(policy, requested);
        synchronized (lock) {
            double current = numericValue(policy);
            if (Math.abs(current - expectedCurrent) > 0.0000001D) return false;
            switch (policy) {
                case SERVER_TAX -> data.serverTaxRate = value;
                case COMPANY_TAX_MODIFIER -> companyTaxModifier = value;
                case MARKETPLACE_FEE_MULTIPLIER -> marketplaceFeeMultiplier = value;
                case COMPANY_CREATION_COST_MULTIPLIER -> companyCreationCostMultiplier = value;
                case JOB_XP_MULTIPLIER -> jobXpMultiplier = value;
                case JOB_MONEY_MULTIPLIER -> jobMoneyMultiplier = value;
            }
            // A referendum also stamps the change time, so it starts the mayor's policy cooldown.
            lastPolicyChangeAt = policyCooldownMillis() > 0 ? System.currentTimeMillis() : 0L;
            persist(true);
        }
        if (plugin.getAuditLogManager() != null) {
            plugin.getAuditLogManager().admin("Player referendum changed policy " + policy.key() + " to " + value);
        }
        return true;
    }

    /**
     * canChangePolicies includes the cooldown check. The target cycles through allowedJobs in
     * sorted order and wraps in both directions.
     */
    public boolean cycleJob(Player player, boolean xpPolicy, int direction) {
        if (player == null || direction == 0 || !canChangePolicies(player)) return false;
        NumericPolicy numeric = xpPolicy ? NumericPolicy.JOB_XP_MULTIPLIER : NumericPolicy.JOB_MONEY_MULTIPLIER;
        if (!policyEnabled(numeric.key())) {
            player.sendMessage(Lang.get("mayor_policy_disabled"));
            return false;
        }
        List<String> jobs = allowedJobs(numeric.key());
        if (jobs.isEmpty()) {
            player.sendMessage(Lang.get("mayor_policy_no_jobs"));
            return false;
        }
        synchronized (lock) {
            if (!canChangePolicies(player)) return false;
            String current = xpPolicy ? jobXpJob() : jobMoneyJob();
            // A current job that is not in the allowed list is treated as index 0, so +1 then
            // selects the second allowed job.
            int index = jobs.indexOf(current);
            if (index < 0) index = 0;
            // floorMod keeps the index in range. Example with [farmer, fisherman, miner]: miner
            // (2) plus 1 gives 0, farmer; farmer (0) minus 1 gives 2, miner.
            int next = Math.floorMod(index + Integer.signum(direction), jobs.size());
            if (xpPolicy) jobXpJob = jobs.get(next);
            else jobMoneyJob = jobs.get(next);
            lastPolicyChangeAt = policyCooldownMillis() > 0 ? System.currentTimeMillis() : 0L;
            persist(true);
        }
        String job = xpPolicy ? jobXpJob() : jobMoneyJob();
        audit(player, "changed " + numeric.key() + " target job to " + job);
        player.sendMessage(Lang.get("mayor_policy_job_changed").replace("%job%", job));
        return true;
    }

    /**
     * Flips only the stored flag. The config switch and the active-day check still decide at read
     * time whether any bonus applies.
     */
    public boolean toggleFishingWeekend(Player player) {
        if (player == null || !canChangePolicies(player)) return false;
        if (!policyEnabled("fishing-weekend")) {
            player.sendMessage(Lang.get("mayor_policy_disabled"));
            return false;
        }
        synchronized (lock) {
            if (!canChangePolicies(player)) return false;
            fishingWeekend = !fishingWeekend;
            lastPolicyChangeAt = policyCooldownMillis() > 0 ? System.currentTimeMillis() : 0L;
            persist(true);
        }
        audit(player, "set fishing-weekend to " + fishingWeekend);
        player.sendMessage(Lang.get(fishingWeekend ? "mayor_policy_enabled" : "mayor_policy_disabled_state")
                .replace("%policy%", Lang.getNoPrefix("mayor_policy_fishing_weekend")));
        return true;
    }

    /**
     * Job-event ids the mayor is allowed to propose, resolved against the loaded event templates and
     * trimmed by the {@code allowed-events} config list (absent, empty or "any" allows every loaded
     * event). The list is sorted.
     */
    public List<String> proposableEventIds() {
        // Returns an empty list when no job-event manager exists. Otherwise it returns an
        // immutable, sorted list of lower-cased template ids.
        if (plugin.getJobEventManager() == null) return List.of();
        List<String> allowed = plugin.getConfigManager().getMayor().getStringList("powers.propose-events.allowed-events");
        // The token "any", matched in any case, anywhere in the list opens every loaded template,
        // just like an absent or empty list.
        boolean any = allowed == null || allowed.isEmpty() || allowed.stream().anyMatch(v -> v != null && v.equalsIgnoreCase("any"));
        List<String> result = new ArrayList<>();
        for (String id : plugin.getJobEventManager().templateIds()) {
            if (any || allowed.stream().anyMatch(v -> v != null && v.equalsIgnoreCase(id))) result.add(id.toLowerCase(Locale.ROOT));
        }
        result.sort(String.CASE_INSENSITIVE_ORDER);
        return List.copyOf(result);
    }

    /**
     * Checks run in this order: power, template existence, the allowed list, then under the lock
     * power again, expiry, the single-slot rule and the proposal cooldown. Only one proposal may
     * wait at a time.
     */
    public boolean proposeEvent(Player player, String eventId) {
        if (player == null || eventId == null || eventId.isBlank()) return false;
        if (!hasPower(player, Power.PROPOSE_EVENTS)) {
            player.sendMessage(Lang.get("mayor_power_denied"));
            return false;
        }
        String normalized = eventId.toLowerCase(Locale.ROOT);
        // An unknown template and a template that exists but is not allowed produce different
        // messages.
        if (plugin.getJobEventManager() == null || plugin.getJobEventManager().templateIds().stream().noneMatch(v -> v.equalsIgnoreCase(normalized))) {
            player.sendMessage(Lang.get("events_admin_unknown").replace("%event%", normalized));
            return false;
        }
        if (proposableEventIds().stream().noneMatch(v -> v.equalsIgnoreCase(normalized))) {
            player.sendMessage(Lang.get("mayor_event_proposal_not_allowed"));
            return false;
        }
        long now = System.currentTimeMillis();
        synchronized (lock) {
            if (!hasPower(player, Power.PROPOSE_EVENTS)) {
                player.sendMessage(Lang.get("mayor_power_denied"));
                return false;
            }
            expireProposalIfNeeded(now);
            if (pendingEventProposal != null) {
                player.sendMessage(Lang.get("mayor_event_proposal_pending"));
                return false;
            }
            // cooldown-hours defaults to 12, and negative values are treated as 0, which disables
            // the cooldown. Example: a proposal at T with 12 hours blocks until T + 43_200_000.
            long cooldown = Math.max(0L, plugin.getConfigManager().getMayor().getLong("powers.propose-events.cooldown-hours", 12L)) * 3_600_000L;
            if (lastEventProposalAt > 0L && cooldown > 0L && now < lastEventProposalAt + cooldown) {
                player.sendMessage(Lang.get("mayor_power_cooldown")
                        .replace("%time%", plugin.getMayorManager().remainingText(lastEventProposalAt + cooldown)));
                return false;
            }
            // now was taken before the lock, so the cooldown check and createdAt share the same
            // timestamp.
            pendingEventProposal = new EventProposal(normalized, player.getUniqueId(), now);
            lastEventProposalAt = now;
            persist(true);
        }
        audit(player, "proposed job event " + normalized);
        player.sendMessage(Lang.get("mayor_event_proposal_created").replace("%event%", normalized));
        // Admins are notified only after the lock is released and the state is saved.
        notifyAdmins(Lang.get("mayor_event_proposal_admin_notify")
                .replace("%player%", player.getName()).replace("%event%", normalized));
        return true;
    }

    /**
     * Requires the jobsystem.admin permission. The slot is cleared and saved before the event
     * starts, so a concurrent resolve finds no proposal instead of acting twice.
     */
    public boolean resolveEventProposal(CommandSender admin, boolean approve) {
        if (admin == null || !admin.hasPermission("jobsystem.admin")) {
            if (admin != null) admin.sendMessage(Lang.get("error_no_permission"));
            return false;
        }
        final EventProposal proposal;
        synchronized (lock) {
            expireProposalIfNeeded(System.currentTimeMillis());
            proposal = pendingEventProposal;
            if (proposal == null) {
                admin.sendMessage(Lang.get("mayor_event_proposal_none"));
                return false;
            }
            pendingEventProposal = null;
            persist(true);
        }
        if (approve) {
            // A failed start restores the proposal slot instead of silently dropping it.
            if (plugin.getJobEventManager() == null || !plugin.getJobEventManager().start(proposal.eventId())) {
                synchronized (lock) {
                    // The proposal is restored only if the slot is still empty, so a proposal
                    // created in the meantime is not overwritten.
                    if (pendingEventProposal == null) {
                        pendingEventProposal = proposal;
                        persist(true);
                    }
                }
                admin.sendMessage(Lang.get("events_admin_unknown").replace("%event%", proposal.eventId()));
                return false;
            }
        }
        String action = approve ? "approved" : "rejected";
        plugin.getAuditLogManager().admin(admin.getName() + " " + action + " mayor event proposal " + proposal.eventId());
        admin.sendMessage(Lang.get(approve ? "mayor_event_proposal_approved" : "mayor_event_proposal_rejected")
                .replace("%event%", proposal.eventId()));
        // The mayor is told the outcome only if online, and the message is sent through
        // SchedulerUtil.runEntity for that player.
        Player mayor = Bukkit.getPlayer(proposal.proposedBy());
        if (mayor != null) {
            SchedulerUtil.runEntity(plugin, mayor, () -> mayor.sendMessage(Lang.get(approve ? "mayor_event_proposal_approved_mayor" : "mayor_event_proposal_rejected_mayor").replace("%event%", proposal.eventId())));
        }
        return true;
    }

    /**
     * Clears the pending proposal and both cooldown stamps on every new term. Policy values return
     * to config defaults only when reset-on-new-term is true.
     */
    public void onMayorTermStarted(UUID mayor, long now) {
        synchronized (lock) {
            pendingEventProposal = null;
            lastPolicyChangeAt = 0L;
            lastEventProposalAt = 0L;
            if (plugin.getConfigManager().getMayor().getBoolean("policies.reset-on-new-term", false)) {
                resetToDefaults();
            }
            persist(true);
        }
    }

    //Formatting/helpers//

    public String policyDisplay(NumericPolicy policy) {
        // Example: "server-tax" looks up the language key "mayor_policy_server_tax".
        return Lang.getNoPrefix("mayor_policy_" + policy.key().replace('-', '_'));
    }

    /**
     * Locale.US forces a dot as the decimal mark. Examples: a tax of 0.05 shows "5.0%", a modifier
     * of -0.01 shows "-1.0%", and a multiplier of 1.25 shows "x1.25".
     */
    public String formatValue(NumericPolicy policy, double value) {
        return switch (policy) {
            case SERVER_TAX -> String.format(Locale.US, "%.1f%%", value * 100.0D);
            case COMPANY_TAX_MODIFIER -> String.format(Locale.US, "%+.1f%%", value * 100.0D);
            case MARKETPLACE_FEE_MULTIPLIER, COMPANY_CREATION_COST_MULTIPLIER,
                    JOB_XP_MULTIPLIER, JOB_MONEY_MULTIPLIER -> String.format(Locale.US, "x%.2f", value);
        };
    }

    /**
     * Sends the denial message itself. The cooldown check may send its own message, so callers
     * just return false.
     */
    private boolean canChangePolicies(Player player) {
        if (!hasPower(player, Power.CHANGE_POLICIES)) {
            player.sendMessage(Lang.get("mayor_power_denied"));
            return false;
        }
        return checkPolicyCooldown(player);
    }

    /**
     * Example: with a 300-second cooldown and a change at T, changes are refused until T +
     * 300_000. With no cooldown, the stamp is cleared so a later enabled cooldown starts fresh.
     */
    private boolean checkPolicyCooldown(Player player) {
        long cooldown = policyCooldownMillis();
        if (cooldown <= 0) {
            lastPolicyChangeAt = 0L;
            return true;
        }
        long now = System.currentTimeMillis();
        if (lastPolicyChangeAt > 0L && now < lastPolicyChangeAt + cooldown) {
            player.sendMessage(Lang.get("mayor_power_cooldown")
                    .replace("%time%", plugin.getMayorManager().remainingText(lastPolicyChangeAt + cooldown)));
            return false;
        }
        return true;
    }

    /**
     * Negative seconds count as 0. Values above Long.MAX_VALUE / 1000 return Long.MAX_VALUE
     * instead of multiplying, which would overflow.
     */
    private long policyCooldownMillis() {
        long seconds = Math.max(0L, plugin.getConfigManager().getMayor().getLong("policies.change-cooldown-seconds", 0L));
        if (seconds > 9_223_372_036_854_775L) return Long.MAX_VALUE;
        return seconds * 1000L;
    }

    /**
     * The 1e-7 tolerance absorbs floating-point noise left after snapping, so equal-looking values
     * count as unchanged.
     */
    private boolean samePolicyValue(double first, double second) {
        return Math.abs(first - second) < 0.0000001D;
    }

    /**
     * Both the global policies.enabled switch and the per-policy switch default to true when
     * absent.
     */
    private boolean policyEnabled(String key) {
        return enabled() && plugin.getConfigManager().getMayor().getBoolean("policies." + key + ".enabled", true);
    }

    /**
     * Fallback bounds are [0, 0.15] for the server tax, [-0.05, 0.05] for the company-tax modifier
     * and [0.5, 1.5] for every multiplier. Non-finite config bounds fall back, and inverted ones
     * are swapped, so min 0.8 and max 0.6 become [0.6, 0.8].
     */
    private double bounded(NumericPolicy policy, double value) {
        String base = "policies." + policy.key();
        double fallbackMin = switch (policy) {
            case SERVER_TAX -> 0.0D;
            case COMPANY_TAX_MODIFIER -> -0.05D;
            default -> 0.5D;
        };
        double fallbackMax = switch (policy) {
            case SERVER_TAX -> 0.15D;
            case COMPANY_TAX_MODIFIER -> 0.05D;
            default -> 1.5D;
        };
        double min = plugin.getConfigManager().getMayor().getDouble(base + ".min", fallbackMin);
        double max = plugin.getConfigManager().getMayor().getDouble(base + ".max", fallbackMax);
        if (!Double.isFinite(min)) min = fallbackMin;
        if (!Double.isFinite(max)) max = fallbackMax;
        if (max < min) {
            double tmp = min;
            min = max;
            max = tmp;
        }
        return clamp(value, min, max);
    }

    /**
     * Defaults to 0.01 for the two tax policies and 0.05 for the multipliers. A non-finite or
     * non-positive configured step falls back to these.
     */
    private double step(NumericPolicy policy) {
        double fallback = switch (policy) {
            case SERVER_TAX, COMPANY_TAX_MODIFIER -> 0.01D;
            default -> 0.05D;
        };
        double value = plugin.getConfigManager().getMayor().getDouble("policies." + policy.key() + ".step", fallback);
        return Double.isFinite(value) && value > 0.0D ? value : fallback;
    }

    /**
     * The step grid is anchored at the policy minimum, not at zero. bounded(policy,
     * -Double.MAX_VALUE) yields that minimum. Example: min 0.5, step 0.05 and value 1.07 give
     * (0.57 / 0.05) = 11.4, rounded to 11, so 1.05.
     */
    private double snapToStep(NumericPolicy policy, double value) {
        double step = step(policy);
        if (step <= 0.0D) return bounded(policy, value);
        double min = bounded(policy, -Double.MAX_VALUE);
        // Rounding can land above the maximum when the maximum is not on the grid. With max 1.53,
        // a value of 1.53 snaps to 1.55, and the final bounded call pulls it back to 1.53.
        double snapped = min + Math.round((value - min) / step) * step;
        // Remove binary floating-point noise (e.g. 1.05000000000000004) before the final clamp.
        return bounded(policy, Math.round(snapped * 10_000.0D) / 10_000.0D);
    }

    /**
     * An absent or empty list, or one containing "any", allows every registry key. Otherwise
     * entries are lower-cased, kept only if registered, de-duplicated and then sorted.
     */
    private List<String> allowedJobs(String policyKey) {
        List<String> configured = plugin.getConfigManager().getMayor().getStringList("policies." + policyKey + ".allowed-jobs");
        List<String> available = JobRegistry.keys();
        List<String> result = new ArrayList<>();
        if (configured == null || configured.isEmpty() || configured.stream().anyMatch(v -> v != null && v.equalsIgnoreCase("any"))) {
            result.addAll(available);
        } else {
            for (String value : configured) {
                if (value == null) continue;
                String normalized = value.toLowerCase(Locale.ROOT);
                if (available.contains(normalized) && !result.contains(normalized)) result.add(normalized);
            }
        }
        result.sort(String.CASE_INSENSITIVE_ORDER);
        return result;
    }

    /**
     * The name is lower-cased before the lookup, so "Miner" counts as valid when the registry
     * holds the key "miner".
     */
    private boolean validJob(String job) {
        return job != null && JobRegistry.keys().contains(job.toLowerCase(Locale.ROOT));
    }

    /**
     * Picks the alphabetically first registry key, or "miner" when the registry is empty.
     */
    private String firstJob() {
        return JobRegistry.keys().stream().sorted().findFirst().orElse("miner");
    }

    /**
     * Only bounds the values and does not snap them to the step grid. It leaves the fishing flag
     * and the cooldown stamps untouched and drops an expired proposal.
     */
    private void normalizeState() {
        synchronized (lock) {
            data.serverTaxRate = bounded(NumericPolicy.SERVER_TAX, data.serverTaxRate);
            companyTaxModifier = bounded(NumericPolicy.COMPANY_TAX_MODIFIER, companyTaxModifier);
            marketplaceFeeMultiplier = bounded(NumericPolicy.MARKETPLACE_FEE_MULTIPLIER, marketplaceFeeMultiplier);
            companyCreationCostMultiplier = bounded(NumericPolicy.COMPANY_CREATION_COST_MULTIPLIER, companyCreationCostMultiplier);
            jobXpMultiplier = bounded(NumericPolicy.JOB_XP_MULTIPLIER, jobXpMultiplier);
            jobMoneyMultiplier = bounded(NumericPolicy.JOB_MONEY_MULTIPLIER, jobMoneyMultiplier);
            if (!validJob(jobXpJob)) jobXpJob = firstJob();
            if (!validJob(jobMoneyJob)) jobMoneyJob = firstJob();
            expireProposalIfNeeded(System.currentTimeMillis());
        }
    }

    /**
     * Each default is read from policies.<key>.default and clamped to the current bounds. The
     * callers here run it inside the lock or from the constructor.
     */
    private void resetToDefaults() {
        data.serverTaxRate = bounded(NumericPolicy.SERVER_TAX, plugin.getConfigManager().getMayor().getDouble("policies.server-tax.default", 0.05D));
        companyTaxModifier = bounded(NumericPolicy.COMPANY_TAX_MODIFIER, plugin.getConfigManager().getMayor().getDouble("policies.company-tax-modifier.default", 0.0D));
        marketplaceFeeMultiplier = bounded(NumericPolicy.MARKETPLACE_FEE_MULTIPLIER, plugin.getConfigManager().getMayor().getDouble("policies.marketplace-fee-multiplier.default", 1.0D));
        companyCreationCostMultiplier = bounded(NumericPolicy.COMPANY_CREATION_COST_MULTIPLIER, plugin.getConfigManager().getMayor().getDouble("policies.company-creation-cost-multiplier.default", 1.0D));
        jobXpJob = validConfiguredJob("policies.job-xp-multiplier.default-job", "miner");
        jobXpMultiplier = bounded(NumericPolicy.JOB_XP_MULTIPLIER, plugin.getConfigManager().getMayor().getDouble("policies.job-xp-multiplier.default", 1.0D));
        jobMoneyJob = validConfiguredJob("policies.job-money-multiplier.default-job", "farmer");
        jobMoneyMultiplier = bounded(NumericPolicy.JOB_MONEY_MULTIPLIER, plugin.getConfigManager().getMayor().getDouble("policies.job-money-multiplier.default", 1.0D));
        fishingWeekend = plugin.getConfigManager().getMayor().getBoolean("policies.fishing-weekend.default", false);
    }

    /**
     * A valid configured name is returned lower-cased. Otherwise the given fallback is used if
     * registered, and failing that the first registered job.
     */
    private String validConfiguredJob(String path, String fallback) {
        String value = plugin.getConfigManager().getMayor().getString(path, fallback);
        return validJob(value) ? value.toLowerCase(Locale.ROOT) : (validJob(fallback) ? fallback : firstJob());
    }

    /**
     * Mutating counterpart of pendingEventProposal(); callers hold the lock. A createdAt of 0
     * marks a proposal that never expires.
     */
    private void expireProposalIfNeeded(long now) {
        if (pendingEventProposal == null) return;
        long maxAge = proposalExpiryMillis();
        if (pendingEventProposal.createdAt() > 0L && now >= pendingEventProposal.createdAt() + maxAge) {
            pendingEventProposal = null;
        }
    }

    /** Clamps the configured proposal expiry to between one hour and one year. */
    private long proposalExpiryMillis() {
        long hours = Math.max(1L, plugin.getConfigManager().getMayor()
                .getLong("powers.propose-events.proposal-expire-hours", 24L));
        return Math.min(hours, 8_760L) * 3_600_000L;
    }

    /**
     * Each online player with jobsystem.admin gets the message through SchedulerUtil.runEntity,
     * and the console always receives a copy.
     */
    private void notifyAdmins(String message) {
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (!player.hasPermission("jobsystem.admin")) continue;
            SchedulerUtil.runEntity(plugin, player, () -> player.sendMessage(message));
        }
        Bukkit.getConsoleSender().sendMessage(message);
    }

    /**
     * Auditing is skipped when no audit log manager exists, so mutations still succeed without
     * one.
     */
    private void audit(Player player, String action) {
        if (plugin.getAuditLogManager() != null) {
            plugin.getAuditLogManager().admin("Mayor " + player.getName() + " " + action);
        }
    }

    /**
     * Always refreshes the in-memory YAML string. With save set to true, it also asks DataManager
     * to write player data.
     */
    private void persist(boolean save) {
        data.mayorPolicyState = serializeState();
        if (save) data.savePlayerData();
    }

    /**
     * The server tax is not part of this YAML because it is stored in DataManager's own field. The
     * proposal section is written only while a proposal is pending, and loadState treats its
     * absence as no proposal.
     */
    private String serializeState() {
        YamlConfiguration state = new YamlConfiguration();
        state.set("company-tax-modifier", companyTaxModifier);
        state.set("marketplace-fee-multiplier", marketplaceFeeMultiplier);
        state.set("company-creation-cost-multiplier", companyCreationCostMultiplier);
        state.set("job-xp-job", jobXpJob);
        state.set("job-xp-multiplier", jobXpMultiplier);
        state.set("job-money-job", jobMoneyJob);
        state.set("job-money-multiplier", jobMoneyMultiplier);
        state.set("fishing-weekend", fishingWeekend);
        state.set("last-policy-change-at", lastPolicyChangeAt);
        state.set("last-event-proposal-at", lastEventProposalAt);
        if (pendingEventProposal != null) {
            state.set("event-proposal.id", pendingEventProposal.eventId());
            state.set("event-proposal.proposed-by", pendingEventProposal.proposedBy().toString());
            state.set("event-proposal.created-at", pendingEventProposal.createdAt());
        }
        return state.saveToString();
    }

    /**
     * A missing or blank state means first start, so config defaults are used. Loaded values are
     * taken raw, and the constructor's normalizeState bounds them afterwards.
     */
    private void loadState(String serialized) {
        if (serialized == null || serialized.isBlank()) {
            resetToDefaults();
            return;
        }
        try {
            YamlConfiguration state = new YamlConfiguration();
            state.loadFromString(serialized);
            companyTaxModifier = state.getDouble("company-tax-modifier", 0.0D);
            marketplaceFeeMultiplier = state.getDouble("marketplace-fee-multiplier", 1.0D);
            companyCreationCostMultiplier = state.getDouble("company-creation-cost-multiplier", 1.0D);
            jobXpJob = state.getString("job-xp-job", "miner");
            jobXpMultiplier = state.getDouble("job-xp-multiplier", 1.0D);
            jobMoneyJob = state.getString("job-money-job", "farmer");
            jobMoneyMultiplier = state.getDouble("job-money-multiplier", 1.0D);
            fishingWeekend = state.getBoolean("fishing-weekend", false);
            lastPolicyChangeAt = Math.max(0L, state.getLong("last-policy-change-at", 0L));
            lastEventProposalAt = Math.max(0L, state.getLong("last-event-proposal-at", 0L));
            String id = state.getString("event-proposal.id", "");
            String uuid = state.getString("event-proposal.proposed-by", "");
            // A missing or negative creation time becomes 0, which expireProposalIfNeeded treats
            // as never expiring.
            long created = Math.max(0L, state.getLong("event-proposal.created-at", 0L));
            if (!id.isBlank() && !uuid.isBlank()) {
                // A malformed UUID makes UUID.fromString throw, so the catch block below resets
                // all values to defaults, not just the proposal.
                pendingEventProposal = new EventProposal(id.toLowerCase(Locale.ROOT), UUID.fromString(uuid), created);
            }
        } catch (Exception ex) {
            plugin.getLogger().warning("Could not load mayor policy state: " + ex.getMessage());
            resetToDefaults();
            pendingEventProposal = null;
        }
    }

    /**
     * Clamps a config value that has fixed limits. A non-finite entry falls back to the given
     * default before clamping.
     */
    private double boundedConfig(String path, double fallback, double min, double max) {
        double value = plugin.getConfigManager().getMayor().getDouble(path, fallback);
        if (!Double.isFinite(value)) value = fallback;
        return clamp(value, min, max);
    }

    /**
     * Negative or non-finite products become the neutral 1.0 rather than 0, so a bad config cannot
     * zero out rewards.
     */
    private static double safeMultiplier(double value) {
        return Double.isFinite(value) && value >= 0.0D ? value : 1.0D;
    }

    /**
     * Negative or non-finite amounts become 0, and large ones are capped at 1e18.
     */
    private static double safeMoney(double value) {
        return Double.isFinite(value) && value >= 0.0D ? Math.min(value, 1_000_000_000_000_000.0D) : 0.0D;
    }

    /**
     * Any non-finite value, including positive infinity, returns min rather than max.
     */
    private static double clamp(double value, double min, double max) {
        if (!Double.isFinite(value)) return min;
        return Math.max(min, Math.min(max, value));
    }
}
