/*
 * Runs a single city mayor cycle through three phases: a mayor's term, a cooldown with no mayor,
 * and an election, then back to a term. A global timer calls tick, which moves between phases when
 * the stored deadlines pass, while players register, vote and edit campaigns through the public
 * methods. Changes to shared state happen under one lock, and the state lives both in this
 * object's fields and maps and in DataManager (currentMayor, electionResolved, mayoralCandidates
 * vote counts, hasVoted). persistState writes that state as a YAML string into data.mayorState,
 * and loadState reads it back. The constructor must load first, then fill missing deadlines, then
 * start the timer.
 */
package Jalvara.jobsystem.managers;

import Jalvara.jobsystem.JobSystem;
import Jalvara.jobsystem.utils.EconomyTransactions;
import Jalvara.jobsystem.utils.Lang;
import Jalvara.jobsystem.utils.SchedulerUtil;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.Statistic;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

/**
 * Mayoral lifecycle authority.
 *
 * Phase model:
 * - TERM: an active mayor exists and cannot be changed.
 * - COOLDOWN: no mayor exists yet, but campaigns are not open.
 * - ELECTION: players may register
 *   and vote. Reaching electionEndsAt resolves the election automatically.
 */
public final class MayorManager {

    /**
     * Stored by its name in the serialized state; loadState upper-cases the saved name and falls
     * back to TERM when it matches no constant.
     */
    public enum Phase {
        TERM,
        COOLDOWN,
        ELECTION
    }

    /**
     * Holds one candidate's campaign text, but not the vote count, which lives in
     * data.mayoralCandidates. Slogan and description are volatile because updateCampaignText
     * rewrites them in place under the lock while readers such as serializeState or the GUI read
     * them without it.
     */
    public static final class CampaignProfile {
        private final UUID candidate;
        private volatile String slogan;
        private volatile String description;
        private final List<String> goals;
        private final long registeredAt;

        /**
         * Null texts become empty strings and the goals list is forced to exactly three slots. For
         * example, ["a"] becomes ["a","",""], and five goals keep only the first three.
         */
        private CampaignProfile(UUID candidate, String slogan, String description, List<String> goals,
                        long registeredAt) {
            this.candidate = candidate;
            this.slogan = slogan == null ? "" : slogan;
            this.description = description == null ? "" : description;
            this.goals = new CopyOnWriteArrayList<>(goals == null ? List.of() : goals);
            while (this.goals.size() < 3) this.goals.add("");
            // Truncation is done in place on the copy-on-write list, so the field stays the same
            // list object that setGoal later writes into by index.
            if (this.goals.size() > 3) this.goals.subList(3, this.goals.size()).clear();
            this.registeredAt = registeredAt;
        }

        public UUID candidate() { return candidate; }
        public String slogan() { return slogan; }
        public String description() { return description; }
        /**
         * Hands out an unmodifiable copy, so callers cannot change goals; only updateCampaignText
         * writes the underlying list.
         */
        public List<String> goals() { return List.copyOf(goals); }
        public long registeredAt() { return registeredAt; }
    }

    private final JobSystem plugin;
    private final DataManager data;
    private final Object lock = new Object();
    /**
     * Keyed by candidate UUID. Membership here is what makes a player a candidate for vote,
     * updateCampaignText and resolveElection.
     */
    private final Map<UUID, CampaignProfile> campaigns = new ConcurrentHashMap<>();
    /**
     * Maps voter to chosen candidate. A voter appears at most once per election, so the map size
     * equals the number of votes cast.
     */
    private final Map<UUID, UUID> votesByVoter = new ConcurrentHashMap<>();
    // Players whose registration payment is in progress; prevents a second
    // withdrawal while the first one has not finished.
    private final Set<UUID> candidateRegistrationsInProgress = ConcurrentHashMap.newKeySet();
    /**
     * Starts as TERM. The constructor then overwrites it from saved state or normalizeInitialState
     * before any tick runs.
     */
    private volatile Phase phase = Phase.TERM;
    private volatile long termStartedAt;
    private volatile long termEndsAt;
    private volatile long electionStartsAt;
    private volatile long electionEndsAt;
    /**
     * Stores the electionEndsAt value the ending reminder was last sent for. A reminder is sent
     * once per election end time, and every phase change resets this to 0.
     */
    private volatile long endingReminderSentForElectionEndsAt;
    /**
     * Not volatile. restart and shutdown are expected to be called from the same thread that owns
     * the plugin lifecycle.
     */
    private SchedulerUtil.TaskHandle lifecycleTask;

    /**
     * Order matters: loadState fills fields from data.mayorState, normalizeInitialState supplies
     * any missing deadlines, and only then does restart schedule the timer and run a first tick.
     */
    public MayorManager(JobSystem plugin) {
        this.plugin = plugin;
        this.data = plugin.getDataManager();
        loadState(data.mayorState);
        normalizeInitialState();
        restart();
    }

    /**
     * Cancels any previous timer so two tickers never run at once. The configured interval is
     * clamped to at least 15 seconds and converted at 20 server ticks per second, so the default
     * of 30 s gives a period of 600 ticks, with the first scheduled run after 20 ticks. tick is
     * also called directly so phase changes happen at once.
     */
    public void restart() {
        if (lifecycleTask != null) lifecycleTask.cancel();
        long seconds = Math.max(15L, plugin.getConfigManager().getMayor().getLong("term.check-interval-seconds", 30L));
        lifecycleTask = SchedulerUtil.runGlobalTimer(plugin, this::tick, 20L, seconds * 20L);
        tick();
    }

    /**
     * persistState(false) only refreshes the data.mayorState string; writing it to disk is left to
     * the data manager's own shutdown save.
     */
    public void shutdown() {
        if (lifecycleTask != null) lifecycleTask.cancel();
        lifecycleTask = null;
        persistState(false);
    }

    public boolean enabled() {
        return plugin.getConfigManager().getMayor().getBoolean("enabled", true);
    }

    public Phase phase() { return phase; }
    public long termStartedAt() { return termStartedAt; }
    public long termEndsAt() { return termEndsAt; }
    public long electionStartsAt() { return electionStartsAt; }
    public long electionEndsAt() { return electionEndsAt; }

    /**
     * Needs the TERM phase and a stored mayor, plus one of these: no end time, an end time not yet
     * reached, or term expiry turned off in config. Between the end time passing and the next
     * tick, this returns false even though the phase is still TERM.
     */
    public boolean isTermActive() {
        long now = System.currentTimeMillis();
        return enabled()
                && phase == Phase.TERM
                && data.currentMayor != null
                && (termEndsAt <= 0L || now < termEndsAt
                        || !plugin.getConfigManager().getMayor().getBoolean("term.enabled", true));
    }

    public boolean isActiveMayor(Player player) {
        return player != null
                && player.hasPermission("jobsystem.mayor")
                && isTermActive()
                && player.getUniqueId().equals(data.currentMayor);
    }

    /**
     * Also needs the end time to be in the future, so voting closes at electionEndsAt even before
     * tick resolves the election.
     */
    public boolean isElectionOpen() {
        return enabled() && phase == Phase.ELECTION && electionEndsAt > System.currentTimeMillis();
    }

    public boolean isCandidate(UUID uuid) {
        return uuid != null && campaigns.containsKey(uuid);
    }

    public boolean hasVoted(UUID uuid) {
        return uuid != null && votesByVoter.containsKey(uuid);
    }

    public UUID votedFor(UUID uuid) {
        return uuid == null ? null : votesByVoter.get(uuid);
    }

    public int currentElectionVoters() {
        return votesByVoter.size();
    }

    /**
     * The number of voters is used as a floor, so the turnout below never goes over 100%. For
     * example, 3 voters and 10 job players give 10, and 12 voters with 10 job players give 12.
     */
    public int eligibleVoters() {
        return Math.max(currentElectionVoters(), data.jobPlayers.size());
    }

    /**
     * Returns -1 when nobody is eligible, so callers can show "unknown". Otherwise, 3 voters of 10
     * eligible gives 30.0, clamped to the range 0 to 100.
     */
    public double currentElectionTurnoutPercent() {
        int eligible = eligibleVoters();
        return eligible <= 0 ? -1D : Math.max(0D, Math.min(100D, currentElectionVoters() * 100D / eligible));
    }

    /**
     * Ordered by registration time, then UUID string, so lists, name suggestions and the
     * serialized YAML come out in a stable order.
     */
    public List<CampaignProfile> campaigns() {
        return campaigns.values().stream()
                .sorted(Comparator.comparingLong(CampaignProfile::registeredAt)
                        .thenComparing(c -> c.candidate().toString()))
                .toList();
    }

    public Optional<CampaignProfile> campaign(UUID candidate) {
        return Optional.ofNullable(campaigns.get(candidate));
    }

    /**
     * Reads the count from data.mayoralCandidates. Missing entries give 0 and negative counts are
     * clamped to 0.
     */
    public int votes(UUID candidate) {
        return candidate == null ? 0 : Math.max(0, data.mayoralCandidates.getOrDefault(candidate, 0));
    }

    public boolean showLiveVotes() {
        return plugin.getConfigManager().getMayor().getBoolean("election.show-live-votes", false);
    }

    /**
     * Clamped to 1..3 to match the three goal slots every profile has. A configured 5 gives 3, and
     * 0 gives 1.
     */
    public int maxGoals() {
        return Math.max(1, Math.min(3, plugin.getConfigManager().getMayor().getInt("campaign.max-goals", 3)));
    }

    /**
     * Tries the online name, then the cached offline name, then the first 8 characters of the UUID
     * string.
     */
    public String playerName(UUID uuid) {
        if (uuid == null) return Lang.getNoPrefix("cmd_unknown");
        Player online = Bukkit.getPlayer(uuid);
        if (online != null) return online.getName();
        OfflinePlayer offline = Bukkit.getOfflinePlayer(uuid);
        return offline.getName() == null ? uuid.toString().substring(0, 8) : offline.getName();
    }

    public List<String> candidateNames() {
        List<String> names = new ArrayList<>();
        for (CampaignProfile profile : campaigns()) {
            names.add(playerName(profile.candidate()));
        }
        return names;
    }

    /**
     * Compares case-insensitively against the same resolved names playerName returns. If two
     * candidates resolve to the same name, the earlier registration wins.
     */
    public UUID candidateByName(String name) {
        if (name == null || name.isBlank()) return null;
        for (CampaignProfile profile : campaigns()) {
            if (playerName(profile.candidate()).equalsIgnoreCase(name)) {
                return profile.candidate();
            }
        }
        return null;
    }

    public String phaseLabel() {
        return switch (phase) {
            case TERM -> Lang.getNoPrefix("mayor_phase_term");
            case COOLDOWN -> Lang.getNoPrefix("mayor_phase_cooldown");
            case ELECTION -> Lang.getNoPrefix("mayor_phase_election");
        };
    }

    /**
     * Rounds up to whole seconds and shows only the two largest units. For example, 61,500 ms
     * becomes 62 s, which is 1 minute, giving "1m". 90,062 s is 1501 minutes, giving "1d 1h". A
     * target in the past gives "0s".
     */
    public String remainingText(long targetMillis) {
        long millis = Math.max(0L, targetMillis - System.currentTimeMillis());
        long totalSeconds = (millis + 999L) / 1000L;
        long totalMinutes = totalSeconds / 60L;
        long days = totalMinutes / 1440L;
        long hours = (totalMinutes % 1440L) / 60L;
        long minutes = totalMinutes % 60L;
        if (days > 0) return days + "d " + hours + "h";
        if (hours > 0) return hours + "h " + minutes + "m";
        if (minutes > 0) return minutes + "m";
        return Math.max(0L, totalSeconds) + "s";
    }

    /**
     * Runs in a set order: permission, election open and playtime checks; a per-player in-progress
     * marker taken under the lock; the fee withdrawn outside the lock; and a re-check under the
     * lock before the campaign is published. If the election closed or the player already became a
     * candidate in the meantime, the fee is refunded.
     */
    public boolean registerCandidate(Player player) {
        if (player == null) return false;
        if (!player.hasPermission("jobsystem.mayor")) {
            player.sendMessage(Lang.get("error_no_permission"));
            return false;
        }
        if (!enabled() || !isElectionOpen()) {
            player.sendMessage(Lang.get("mayor_election_not_open"));
            return false;
        }
        if (!hasRequiredPlaytime(player, "election.minimum-playtime-minutes", 60L)) return false;
        UUID uuid = player.getUniqueId();
        synchronized (lock) {
            // The campaign is only published after payment; a separate
            // in-progress marker prevents duplicate payments meanwhile.
            if (campaigns.containsKey(uuid)) {
                player.sendMessage(Lang.get("mayor_already_candidate"));
                return false;
            }
            // Set.add returns false when a registration for this player is already running, so a
            // second concurrent attempt is refused before any money moves.
            if (!candidateRegistrationsInProgress.add(uuid)) {
                player.sendMessage(Lang.get("mayor_candidate_registration_pending"));
                return false;
            }
        }
        // A NaN, infinite or negative configured cost falls back to 100000. A cost of 0 is allowed
        // and skips the withdrawal.
        double cost = plugin.getConfigManager().getMayor().getDouble("campaign.registration-cost", 100000D);
        if (!Double.isFinite(cost) || cost < 0D) cost = 100000D;
        boolean withdrawn = false;
        boolean accepted = false;
        try {
            // The fee is withdrawn first; the candidate profile is published
            // only afterwards and the fee is refunded if that fails.
            if (plugin.getEcon().getBalance(player) < cost) {
                player.sendMessage(Lang.get("error_no_money"));
                return false;
            }
            // With zero cost, withdrawn stays false, so the refund branch below never deposits
            // money that was never taken.
            if (cost > 0D) {
                withdrawn = EconomyTransactions.withdraw(plugin, player, cost);
                if (!withdrawn) {
                    player.sendMessage(Lang.get("error_economy_transaction_failed"));
                    return false;
                }
            }
            // Must be re-checked because the election may have ended or been resolved while the
            // payment ran outside the lock.
            synchronized (lock) {
                if (!isElectionOpen() || campaigns.containsKey(uuid)) {
                    accepted = false;
                } else {
                    campaigns.put(uuid, new CampaignProfile(uuid, "", "", List.of("", "", ""), System.currentTimeMillis()));
                    // The vote count starts at 0. persistState(false) only updates the string,
                    // because the immediate save further down writes it together with the treasury
                    // record.
                    data.mayoralCandidates.put(uuid, 0);
                    data.electionResolved = false;
                    persistState(false);
                    accepted = true;
                }
            }
            if (!accepted) {
                // Refunds only when a withdrawal actually happened.
                if (withdrawn) EconomyTransactions.deposit(plugin, player, cost);
                player.sendMessage(Lang.get("mayor_election_not_open"));
                return false;
            }

            // The treasury records the fee only once the candidacy is accepted, so refunded
            // attempts never appear there.
            if (cost > 0D && plugin.getCityTreasuryManager() != null) {
                plugin.getCityTreasuryManager().recordElectionFee(cost, player.getName());
            }
            // Candidatura y cobro se persisten de inmediato tras abrir la
            // campaña y registrar la tesorería.
            data.savePlayerDataImmediate();
            player.sendMessage(Lang.get("mayor_candidate"));
            return true;
        } finally {
            candidateRegistrationsInProgress.remove(uuid);
        }
    }

    /**
     * Repeats the election-open check under the lock after the unlocked checks. A recorded vote
     * cannot be changed, because a voter already in votesByVoter is refused.
     */
    public boolean vote(Player voter, UUID candidate) {
        if (voter == null || candidate == null) return false;
        if (!voter.hasPermission("jobsystem.mayor")) {
            voter.sendMessage(Lang.get("error_no_permission"));
            return false;
        }
        if (!isElectionOpen()) {
            voter.sendMessage(Lang.get("mayor_election_not_open"));
            return false;
        }
        if (!hasRequiredPlaytime(voter, "election.minimum-playtime-minutes", 60L)) return false;
        synchronized (lock) {
            if (!isElectionOpen()) {
                voter.sendMessage(Lang.get("mayor_election_not_open"));
                return false;
            }
            if (!campaigns.containsKey(candidate)) {
                voter.sendMessage(Lang.get("mayor_candidate_not_found"));
                return false;
            }
            UUID voterId = voter.getUniqueId();
            if (votesByVoter.containsKey(voterId)) {
                voter.sendMessage(Lang.get("mayor_already_voted"));
                return false;
            }
            // These three structures must change together: the voter map, the DataManager hasVoted
            // mirror, and the count, where merge creates 1 for a candidate with no entry.
            votesByVoter.put(voterId, candidate);
            data.hasVoted.add(voterId);
            data.mayoralCandidates.merge(candidate, 1, Integer::sum);
            persistState(true);
        }
        voter.sendMessage(Lang.get("mayor_vote_recorded").replace("%player%", playerName(candidate)));
        return true;
    }

    public boolean setSlogan(Player player, String text) {
        return updateCampaignText(player, "slogan", text, 0);
    }

    public boolean setDescription(Player player, String text) {
        return updateCampaignText(player, "description", text, 0);
    }

    public boolean setGoal(Player player, int index, String text) {
        return updateCampaignText(player, "goal", text, index);
    }

    /**
     * Shared by slogan, description and goal updates, with the field string choosing the branch;
     * goalIndex is 1-based and used only for goals. The profile is fetched before the lock, and
     * inside the lock only its presence is checked again before it is changed in place.
     */
    private boolean updateCampaignText(Player player, String field, String raw, int goalIndex) {
        if (player == null) return false;
        if (!player.hasPermission("jobsystem.mayor")) {
            player.sendMessage(Lang.get("error_no_permission"));
            return false;
        }
        UUID uuid = player.getUniqueId();
        CampaignProfile profile = campaigns.get(uuid);
        if (!plugin.getConfigManager().getMayor().getBoolean("campaign.enabled", true)) {
            player.sendMessage(Lang.get("cmd_feature_disabled"));
            return false;
        }
        if (profile == null || !isElectionOpen()) {
            player.sendMessage(Lang.get("mayor_campaign_not_candidate"));
            return false;
        }
        // Each field has its own configured limit, and sanitize is called with at least 8. For
        // example, a slogan limit of 4 is raised to 8.
        int maxLength = switch (field) {
            case "slogan" -> plugin.getConfigManager().getMayor().getInt("campaign.slogan-max-length", 64);
            case "description" -> plugin.getConfigManager().getMayor().getInt("campaign.description-max-length", 160);
            default -> plugin.getConfigManager().getMayor().getInt("campaign.goal-max-length", 72);
        };
        String clean = sanitize(raw, Math.max(8, maxLength));
        // Typing "clear" in any case empties a goal slot. Only goals may end up blank; an empty
        // slogan or description is rejected.
        if (field.equals("goal") && goalIndex >= 1 && goalIndex <= 3 && clean.equalsIgnoreCase("clear")) {
            clean = "";
        }
        if (clean.isBlank() && !field.equals("goal")) {
            player.sendMessage(Lang.get("mayor_campaign_empty"));
            return false;
        }
        synchronized (lock) {
            if (!isElectionOpen() || !campaigns.containsKey(uuid)) {
                player.sendMessage(Lang.get("mayor_campaign_not_candidate"));
                return false;
            }
            if (field.equals("slogan")) {
                profile.slogan = clean;
            } else if (field.equals("description")) {
                profile.description = clean;
            } else {
                int maxGoals = maxGoals();
                // Validated against maxGoals, not the three list slots. With max-goals 2, index 3
                // is rejected even though the list has room.
                if (goalIndex < 1 || goalIndex > maxGoals) {
                    player.sendMessage(Lang.get("mayor_campaign_goal_invalid").replace("%max%", String.valueOf(maxGoals)));
                    return false;
                }
                profile.goals.set(goalIndex - 1, clean);
            }
            persistState(true);
        }
        player.sendMessage(Lang.get("mayor_campaign_updated"));
        return true;
    }

    /**
     * Resolves an election exactly once. Ties resolve deterministically by
     * earliest registration, then UUID. The winner is stored in
     * DataManager.currentMayor.
     */
    public void resolveElection(boolean manual) {
        // Calls made off the global thread are re-posted to it and return at once, so all the work
        // happens in the rescheduled call.
        if (!SchedulerUtil.isGlobalThread()) {
            SchedulerUtil.runGlobal(plugin, () -> resolveElection(manual));
            return;
        }
        synchronized (lock) {
            // Once a resolution leaves the ELECTION phase, later calls (a manual one and a timed
            // one, for example) return here, so the election resolves only once.
            if (phase != Phase.ELECTION) {
                return;
            }
            // With no candidates, nobody is elected. The cooldown is started with
            // noCandidateElection true, which suppresses the term-ended broadcast, and a new
            // election opens after the cooldown.
            if (campaigns.isEmpty()) {
                data.electionResolved = true;
                if (notificationEnabled("no-candidate-result", true)) {
                    broadcast(Lang.get("election_none"));
                }
                beginCooldown(System.currentTimeMillis(), true);
                persistState(true);
                return;
            }

            // Sorts by most votes, then earliest registration, then UUID string. For example, A
            // with 5 votes registered at time 100 and B with 5 votes registered at 50 gives B.
            CampaignProfile winnerProfile = campaigns().stream()
                    .sorted(Comparator.comparingInt((CampaignProfile c) -> votes(c.candidate())).reversed()
                            .thenComparingLong(CampaignProfile::registeredAt)
                            .thenComparing(c -> c.candidate().toString()))
                    .findFirst()
                    .orElse(null);
            if (winnerProfile == null) return;
            UUID winner = winnerProfile.candidate();
            int winnerVotes = votes(winner);
            // The percentage uses the number of voters as its denominator, so 3 votes out of 4
            // cast gives 75.0, and no votes gives 0.
            int totalVotes = Math.max(0, votesByVoter.size());
            double winnerPercent = totalVotes <= 0 ? 0D : Math.max(0D, Math.min(100D, winnerVotes * 100D / totalVotes));
            long resolvedAt = System.currentTimeMillis();
            // Copied before clearElectionData empties data.mayoralCandidates, so the history hook
            // still receives the final counts.
            Map<UUID, Integer> electionResults = new HashMap<>(data.mayoralCandidates);

            // Set before startTerm, because startTerm passes data.currentMayor to the treasury,
            // policy and history hooks.
            data.currentMayor = winner;
            data.electionResolved = true;
            if (plugin.getMayorHistoryManager() != null) {
                plugin.getMayorHistoryManager().onElectionResolved(winner, electionStartsAt, resolvedAt, electionResults, resolvedAt);
            }
            startTerm(resolvedAt);
            clearElectionData();
            persistState(true);

            // Locale.US keeps the decimal point as a dot in the percentage, for example "66.7".
            if (notificationEnabled("election-winner", true)) {
                broadcastMultiline(Lang.getNoPrefix("election_winner_banner")
                        .replace("%player%", playerName(winner))
                        .replace("%votes%", String.valueOf(winnerVotes))
                        .replace("%percent%", String.format(Locale.US, "%.1f", winnerPercent)));
            }
        }
    }

    /**
     * Every call follows the same order: the civic tick (even when mayors are disabled), then the
     * enabled check, then the treasury salary tick, then at most one phase step under the lock.
     * The one exception is a term end that passes through COOLDOWN straight into ELECTION in the
     * same call.
     */
    private void tick() {
        // Civic effects tick even when the mayoralty itself is disabled.
        if (plugin.getMayorCivicManager() != null) plugin.getMayorCivicManager().tick();
        if (!enabled()) return;
        // Treasury salary ticks on every lifecycle check, even when no phase
        // change is due.
        if (plugin.getCityTreasuryManager() != null) plugin.getCityTreasuryManager().tickSalary();
        long now = System.currentTimeMillis();
        synchronized (lock) {
            if (phase == Phase.TERM) {
                // With term.enabled false the TERM phase is frozen: terms never expire and no
                // election starts, even with no mayor.
                if (!plugin.getConfigManager().getMayor().getBoolean("term.enabled", true)) return;
                // A TERM with no mayor skips the cooldown and opens an election at once.
                if (data.currentMayor == null) {
                    startElection(now, true);
                    persistState(true);
                    return;
                }
                // The cooldown counts from the scheduled end time, not from now. After a long
                // server downtime the cooldown may already be over; for example, a term ending at
                // 10:00 with a 24 h cooldown and a restart at 12:00 the next day opens the
                // election in this same tick.
                if (termEndsAt > 0L && now >= termEndsAt) {
                    long endedAt = termEndsAt;
                    if (plugin.getMayorHistoryManager() != null && data.currentMayor != null) {
                        plugin.getMayorHistoryManager().onTermEnded(data.currentMayor, endedAt);
                    }
                    beginCooldown(endedAt, false);
                    if (now >= electionStartsAt) startElection(now, false);
                    persistState(true);
                }
                return;
            }
            if (phase == Phase.COOLDOWN) {
                if (now >= electionStartsAt) {
                    startElection(now, false);
                    persistState(true);
                }
                return;
            }
            // Resolving and sending the reminder are mutually exclusive within one tick.
            if (phase == Phase.ELECTION && electionEndsAt > 0L && now >= electionEndsAt) {
                resolveElection(false);
                return;
            }
            if (phase == Phase.ELECTION) {
                maybeSendEndingReminder(now);
            }
        }
    }

    /**
     * With no saved state, this opens an election if there is no mayor, or starts a fresh term
     * from now for an existing one. With saved state, it only fills zero deadlines: a TERM without
     * an end gets a new full term (which also runs the startTerm hooks), an ELECTION gets a full
     * duration, and a COOLDOWN gets a full cooldown.
     */
    private void normalizeInitialState() {
        synchronized (lock) {
            long now = System.currentTimeMillis();
            boolean loaded = data.mayorState != null && !data.mayorState.isBlank();
            if (!loaded) {
                if (data.currentMayor == null) {
                    startElection(now, false);
                } else {
                    startTerm(now);
                }
                persistState(true);
                return;
            }
            if (phase == Phase.TERM && data.currentMayor != null && termEndsAt <= 0L) {
                startTerm(now);
            }
            if (phase == Phase.ELECTION && electionEndsAt <= 0L) {
                electionEndsAt = safeAdd(now, electionDurationMillis());
            }
            if (phase == Phase.COOLDOWN && electionStartsAt <= 0L) {
                electionStartsAt = safeAdd(now, cooldownMillis());
            }
            // Aligns the DataManager mirrors with the maps loaded by loadState before the first
            // tick.
            syncCompatibilityCollections();
            // Makes sure the history manager has a term record, using the saved start time when
            // there is one.
            if (phase == Phase.TERM && data.currentMayor != null && plugin.getMayorHistoryManager() != null) {
                plugin.getMayorHistoryManager().ensureTermStarted(data.currentMayor, termStartedAt > 0L ? termStartedAt : now);
            }
        }
    }

    /**
     * Callers must set data.currentMayor first. This does not clear campaigns or votes;
     * resolveElection does that after calling it.
     */
    private void startTerm(long now) {
        phase = Phase.TERM;
        termStartedAt = now;
        termEndsAt = safeAdd(now, termDurationMillis());
        electionStartsAt = 0L;
        electionEndsAt = 0L;
        endingReminderSentForElectionEndsAt = 0L;
        data.electionResolved = true;
        if (plugin.getCityTreasuryManager() != null) {
            plugin.getCityTreasuryManager().onMayorTermStarted(data.currentMayor, now);
        }
        if (plugin.getMayorPolicyManager() != null) {
            plugin.getMayorPolicyManager().onMayorTermStarted(data.currentMayor, now);
        }
        if (plugin.getMayorHistoryManager() != null && data.currentMayor != null) {
            plugin.getMayorHistoryManager().ensureTermStarted(data.currentMayor, now);
        }
    }

    /**
     * Clears the mayor and all election data. electionStartsAt becomes now plus the cooldown; a
     * cooldown of 0 leaves it equal to now, so the next check opens the election.
     */
    private void beginCooldown(long now, boolean noCandidateElection) {
        phase = Phase.COOLDOWN;
        termStartedAt = 0L;
        termEndsAt = 0L;
        electionEndsAt = 0L;
        endingReminderSentForElectionEndsAt = 0L;
        electionStartsAt = safeAdd(now, cooldownMillis());
        data.currentMayor = null;
        clearElectionData();
        if (!noCandidateElection && notificationEnabled("term-ended", true)) {
            // remainingText measures from the real current time, not from now, so a cooldown
            // counted from a past term end shows the shorter time actually left.
            broadcast(Lang.get("mayor_term_ended").replace("%time%", remainingText(electionStartsAt)));
        }
    }

    /**
     * Clears any leftover candidates and votes, so every election starts empty, and marks it
     * unresolved until resolveElection runs.
     */
    private void startElection(long now, boolean fromNoMayor) {
        phase = Phase.ELECTION;
        electionStartsAt = now;
        electionEndsAt = safeAdd(now, electionDurationMillis());
        endingReminderSentForElectionEndsAt = 0L;
        termStartedAt = 0L;
        termEndsAt = 0L;
        clearElectionData();
        data.electionResolved = false;
        if (notificationEnabled("election-start", true)) {
            broadcast(Lang.get("election_started").replace("%time%", remainingText(electionEndsAt)));
        }
    }

    /**
     * Clears both this manager's maps and the DataManager mirrors so the two stay consistent.
     */
    private void clearElectionData() {
        campaigns.clear();
        votesByVoter.clear();
        data.mayoralCandidates.clear();
        data.hasVoted.clear();
    }

    /**
     * The window is clamped to between 1 and 1440 minutes, and the reminder goes out on the first
     * tick inside it. For example, with a 60-minute window and 45 minutes left, the reminder is
     * sent once and the marker is set to electionEndsAt.
     */
    private void maybeSendEndingReminder(long now) {
        if (!notificationEnabled("election-ending-reminder", true) || electionEndsAt <= now) return;
        long reminderMinutes = Math.max(1L, Math.min(24L * 60L,
                plugin.getConfigManager().getMayor().getLong("notifications.ending-reminder-minutes", 60L)));
        long reminderWindow = safeMultiply(reminderMinutes, 60_000L);
        long remaining = electionEndsAt - now;
        if (remaining > reminderWindow || endingReminderSentForElectionEndsAt == electionEndsAt) return;
        endingReminderSentForElectionEndsAt = electionEndsAt;
        persistState(false);
        // The anti-spam marker is saved immediately so the reminder is not
        // repeated after a restart.
        data.savePlayerDataImmediate();
        broadcast(Lang.get("election_ending")
                .replace("%time%", remainingText(electionEndsAt))
                .replace("%candidates%", String.valueOf(campaigns.size())));
    }

    /**
     * The PLAY_ONE_MINUTE statistic is counted in game ticks, so the requirement is converted at
     * 1200 ticks per minute. For example, 60 minutes needs 72,000 ticks, and 50,000 played ticks
     * is reported as 41 minutes. A configured value of 0 or less removes the requirement.
     */
    private boolean hasRequiredPlaytime(Player player, String path, long defaultMinutes) {
        long requiredMinutes = Math.max(0L, plugin.getConfigManager().getMayor().getLong(path, defaultMinutes));
        if (requiredMinutes <= 0L) return true;
        long playedTicks = Math.max(0L, player.getStatistic(Statistic.PLAY_ONE_MINUTE));
        long requiredTicks = safeMultiply(requiredMinutes, 20L * 60L);
        if (playedTicks >= requiredTicks) return true;
        long playedMinutes = playedTicks / (20L * 60L);
        player.sendMessage(Lang.get("mayor_election_playtime_required")
                .replace("%required%", String.valueOf(requiredMinutes))
                .replace("%played%", String.valueOf(playedMinutes)));
        return false;
    }

    /**
     * Both the master notifications.enabled switch and the per-message switch must be true.
     */
    private boolean notificationEnabled(String key, boolean defaultValue) {
        return plugin.getConfigManager().getMayor().getBoolean("notifications.enabled", true)
                && plugin.getConfigManager().getMayor().getBoolean("notifications." + key, defaultValue);
    }

    /**
     * At least 1 day. The default of 14 days gives 1,209,600,000 ms.
     */
    private long termDurationMillis() {
        long days = Math.max(1L, plugin.getConfigManager().getMayor().getLong("term.duration-days", 14L));
        return safeMultiply(days, 24L * 60L * 60L * 1000L);
    }

    /**
     * At least 1 hour. The default of 48 hours gives 172,800,000 ms.
     */
    private long electionDurationMillis() {
        long hours = Math.max(1L, plugin.getConfigManager().getMayor().getLong("term.election-duration-hours", 48L));
        return safeMultiply(hours, 60L * 60L * 1000L);
    }

    /**
     * May be 0, which makes the election open as soon as the cooldown begins.
     */
    private long cooldownMillis() {
        long hours = Math.max(0L, plugin.getConfigManager().getMayor().getLong("term.cooldown-hours", 24L));
        return safeMultiply(hours, 60L * 60L * 1000L);
    }


    /**
     * A non-positive operand gives 0, and a product that would overflow is capped at
     * Long.MAX_VALUE instead of wrapping negative.
     */
    private static long safeMultiply(long left, long right) {
        if (left <= 0L || right <= 0L) return 0L;
        return left > Long.MAX_VALUE / right ? Long.MAX_VALUE : left * right;
    }

    /**
     * A non-positive delta leaves base unchanged, and a sum that would overflow is capped at
     * Long.MAX_VALUE, so deadlines never wrap into the past.
     */
    private static long safeAdd(long base, long delta) {
        if (delta <= 0L) return base;
        return base > Long.MAX_VALUE - delta ? Long.MAX_VALUE : base + delta;
    }

    /**
     * Turns section signs, tabs and line breaks into spaces, removes & colour and format codes,
     * swaps angle brackets for square ones, collapses repeated whitespace, then truncates and
     * trims. For example, "&aHi  <b>" becomes "Hi [b]".
     */
    private String sanitize(String raw, int maxLength) {
        if (raw == null) return "";
        String clean = raw
                .replace('§', ' ')
                .replace('\n', ' ')
                .replace('\r', ' ')
                .replace('\t', ' ')
                .replaceAll("(?i)&[0-9A-FK-ORX]", "")
                .replace('<', '[')
                .replace('>', ']')
                .replaceAll("\\p{Cntrl}", " ")
                .replaceAll("\\s{2,}", " ")
                .trim();
        if (clean.length() > maxLength) {
            clean = clean.substring(0, maxLength).trim();
        }
        return clean;
    }

    private void broadcast(String message) {
        SchedulerUtil.broadcast(plugin, message);
    }

    private void broadcastMultiline(String message) {
        if (message == null || message.isBlank()) return;
        // The -1 limit keeps empty lines, so blank banner lines are sent too. Console output is
        // direct, and each online player gets the lines through their own entity scheduler task.
        String[] lines = message.split("\\r?\\n", -1);
        for (String line : lines) Bukkit.getConsoleSender().sendMessage(line);
        for (Player player : Bukkit.getOnlinePlayers()) {
            SchedulerUtil.runEntity(plugin, player, () -> {
                for (String line : lines) player.sendMessage(line);
            });
        }
    }

    /**
     * Always refreshes data.mayorState. Only queueSave true asks DataManager to save, so callers
     * passing false either save immediately themselves or rely on a later save.
     */
    private void persistState(boolean queueSave) {
        data.mayorState = serializeState();
        if (queueSave) data.savePlayerData();
    }

    /**
     * Vote counts come from data.mayoralCandidates, and individual votes are stored as voter UUID
     * to candidate UUID string. The keys must match the ones loadState reads.
     */
    private String serializeState() {
        YamlConfiguration state = new YamlConfiguration();
        state.set("phase", phase.name());
        state.set("term-started-at", termStartedAt);
        state.set("term-ends-at", termEndsAt);
        state.set("election-starts-at", electionStartsAt);
        state.set("election-ends-at", electionEndsAt);
        state.set("ending-reminder-sent-for-election-ends-at", endingReminderSentForElectionEndsAt);
        for (CampaignProfile profile : campaigns()) {
            String base = "candidates." + profile.candidate();
            state.set(base + ".votes", votes(profile.candidate()));
            state.set(base + ".registered-at", profile.registeredAt());
            state.set(base + ".slogan", profile.slogan());
            state.set(base + ".description", profile.description());
            state.set(base + ".goals", profile.goals());
        }
        for (Map.Entry<UUID, UUID> entry : votesByVoter.entrySet()) {
            state.set("votes." + entry.getKey(), entry.getValue().toString());
        }
        return state.saveToString();
    }

    /**
     * The collections are cleared before parsing, so a bad string leaves an empty election.
     * Entries with unparsable UUIDs are skipped one by one, and votes for unknown candidates are
     * dropped. A total parse failure is logged, and fields not yet set keep their previous values.
     */
    private void loadState(String serialized) {
        campaigns.clear();
        votesByVoter.clear();
        data.mayoralCandidates.clear();
        data.hasVoted.clear();
        if (serialized == null || serialized.isBlank()) return;
        try {
            YamlConfiguration state = new YamlConfiguration();
            state.loadFromString(serialized);
            try {
                phase = Phase.valueOf(state.getString("phase", Phase.TERM.name()).toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException ex) {
                phase = Phase.TERM;
            }
            termStartedAt = Math.max(0L, state.getLong("term-started-at", 0L));
            termEndsAt = Math.max(0L, state.getLong("term-ends-at", 0L));
            electionStartsAt = Math.max(0L, state.getLong("election-starts-at", 0L));
            electionEndsAt = Math.max(0L, state.getLong("election-ends-at", 0L));
            endingReminderSentForElectionEndsAt = Math.max(0L, state.getLong("ending-reminder-sent-for-election-ends-at", 0L));

            ConfigurationSection candidateSection = state.getConfigurationSection("candidates");
            if (candidateSection != null) {
                for (String key : candidateSection.getKeys(false)) {
                    try {
                        UUID uuid = UUID.fromString(key);
                        String base = "candidates." + key;
                        // The stored count is restored as saved and is not recomputed from the
                        // votes section.
                        CampaignProfile profile = new CampaignProfile(
                                uuid,
                                state.getString(base + ".slogan", ""),
                                state.getString(base + ".description", ""),
                                state.getStringList(base + ".goals"),
                                Math.max(0L, state.getLong(base + ".registered-at", System.currentTimeMillis()))
                        );
                        campaigns.put(uuid, profile);
                        data.mayoralCandidates.put(uuid, Math.max(0, state.getInt(base + ".votes", 0)));
                    } catch (IllegalArgumentException ignored) {
                    }
                }
            }
            ConfigurationSection voteSection = state.getConfigurationSection("votes");
            if (voteSection != null) {
                for (String voterKey : voteSection.getKeys(false)) {
                    try {
                        UUID voter = UUID.fromString(voterKey);
                        UUID candidate = UUID.fromString(state.getString("votes." + voterKey, ""));
                        if (campaigns.containsKey(candidate)) {
                            votesByVoter.put(voter, candidate);
                        }
                    } catch (IllegalArgumentException ignored) {
                    }
                }
            }
            syncCompatibilityCollections();
        } catch (Exception ex) {
            plugin.getLogger().warning("Could not load mayor election state: " + ex.getMessage());
        }
    }

    /**
     * Rebuilds hasVoted from votesByVoter, gives every candidate a count entry of at least 0, and
     * removes counts for UUIDs that are no longer candidates.
     */
    private void syncCompatibilityCollections() {
        data.hasVoted.clear();
        data.hasVoted.addAll(votesByVoter.keySet());
        for (UUID candidate : campaigns.keySet()) {
            data.mayoralCandidates.putIfAbsent(candidate, 0);
        }
        data.mayoralCandidates.keySet().removeIf(uuid -> !campaigns.containsKey(uuid));
    }
}
