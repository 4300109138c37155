/*
 * Keeps players' approval ratings of the sitting mayor and a season-numbered list of election and
 * term records, with all mutable state guarded by one lock and serialized to a YAML string held on
 * the data manager. Resolving an election or starting a term opens an active record, first closing
 * any different open one with its final tallies, budget spent and policy snapshot. Ratings then
 * fill the per-player vote map until the term ends, when the tallies are frozen into the record
 * and the map is cleared. Each mutation re-serializes the state through persist, and trimming caps
 * how many completed records are kept.
 */
package Jalvara.jobsystem.managers;

import Jalvara.jobsystem.JobSystem;
import Jalvara.jobsystem.utils.Lang;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.Statistic;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

/**
 * Stores approval ratings and mayor election/rule history.
 */
public final class MayorHistoryManager {

    /**
     * One player's current rating; changedAt is the System.currentTimeMillis value of the last
     * change and is the base for the change cooldown.
     */
    public record ApprovalVote(boolean approved, long changedAt) {
    }

    public record CandidateResult(UUID candidate, String name, int votes) {
    }

    /**
     * Policy values captured when a term closes; a record holds null here while open or when no
     * policy manager was available.
     */
    public record PolicySnapshot(double serverTaxRate,
                                 double companyTaxModifier,
                                 double marketplaceFeeMultiplier,
                                 double companyCreationCostMultiplier,
                                 String jobXpJob,
                                 double jobXpMultiplier,
                                 String jobMoneyJob,
                                 double jobMoneyMultiplier,
                                 boolean fishingWeekend) {
    }

    /**
     * Record of one season; the non-final fields are written directly by the outer class when a
     * term closes, and a record counts as completed once termEndedAt is above 0.
     */
    public static final class ElectionRecord {
        private final int season;
        private final UUID mayor;
        private final String mayorName;
        private final long electionStartedAt;
        private final long electionEndedAt;
        private final List<CandidateResult> candidates;
        private final int eligibleVoters;
        private final long termStartedAt;
        private long termEndedAt;
        private final double treasuryExpensesAtStart;
        private double budgetSpent;
        private int approvalVotes;
        private int disapprovalVotes;
        private double finalApprovalPercent;
        private PolicySnapshot finalPolicies;

        private ElectionRecord(int season,
                               UUID mayor,
                               String mayorName,
                               long electionStartedAt,
                               long electionEndedAt,
                               List<CandidateResult> candidates,
                               int eligibleVoters,
                               long termStartedAt,
                               long termEndedAt,
                               double treasuryExpensesAtStart,
                               double budgetSpent,
                               int approvalVotes,
                               int disapprovalVotes,
                               double finalApprovalPercent,
                               PolicySnapshot finalPolicies) {
            // Every input is clamped so loaded or freshly built records share the same ranges:
            // season at least 1, times and counts at least 0, money finite and non-negative.
            this.season = Math.max(1, season);
            this.mayor = mayor;
            // A missing or blank name falls back to the first 8 characters of the mayor UUID.
            this.mayorName = mayorName == null || mayorName.isBlank() ? shortUuid(mayor) : mayorName;
            this.electionStartedAt = Math.max(0L, electionStartedAt);
            this.electionEndedAt = Math.max(0L, electionEndedAt);
            this.candidates = List.copyOf(candidates == null ? List.of() : candidates);
            // A non-positive count means unknown and stays 0; otherwise it is raised to at least
            // the votes cast, so eligible 3 with 5 votes becomes 5 and turnout cannot pass 100.
            this.eligibleVoters = eligibleVoters <= 0 ? 0 : Math.max(totalCandidateVotes(this.candidates), eligibleVoters);
            this.termStartedAt = Math.max(0L, termStartedAt);
            this.termEndedAt = Math.max(0L, termEndedAt);
            this.treasuryExpensesAtStart = finiteNonNegative(treasuryExpensesAtStart);
            this.budgetSpent = finiteNonNegative(budgetSpent);
            this.approvalVotes = Math.max(0, approvalVotes);
            this.disapprovalVotes = Math.max(0, disapprovalVotes);
            // Negative or non-finite input becomes -1, the marker for no ratings; anything else is
            // clamped to at most 100.
            this.finalApprovalPercent = validPercentOrUnknown(finalApprovalPercent);
            this.finalPolicies = finalPolicies;
        }

        public int season() { return season; }
        public UUID mayor() { return mayor; }
        public String mayorName() { return mayorName; }
        public long electionStartedAt() { return electionStartedAt; }
        public long electionEndedAt() { return electionEndedAt; }
        public List<CandidateResult> candidates() { return candidates; }
        public int eligibleVoters() { return eligibleVoters; }
        public long termStartedAt() { return termStartedAt; }
        public long termEndedAt() { return termEndedAt; }
        public boolean completed() { return termEndedAt > 0L; }
        public double budgetSpent() { return budgetSpent; }
        public int approvalVotes() { return approvalVotes; }
        public int disapprovalVotes() { return disapprovalVotes; }
        public int totalApprovalRatings() { return approvalVotes + disapprovalVotes; }
        public double finalApprovalPercent() { return finalApprovalPercent; }
        public PolicySnapshot finalPolicies() { return finalPolicies; }

        /**
         * Returns 0 when the mayor is not among the candidates, as in records opened by
         * ensureActiveRecordUnsafe with an empty candidate list.
         */
        public int winnerVotes() {
            for (CandidateResult result : candidates) {
                if (result.candidate().equals(mayor)) return result.votes();
            }
            return 0;
        }

        /**
         * Picks the non-mayor candidate with the most votes, breaking ties by case-insensitive
         * name; null when the mayor ran alone or no candidates were stored.
         */
        public CandidateResult runnerUp() {
            return candidates.stream()
                    .filter(result -> !result.candidate().equals(mayor))
                    .sorted(Comparator.comparingInt(CandidateResult::votes).reversed()
                            .thenComparing(CandidateResult::name, String.CASE_INSENSITIVE_ORDER))
                    .findFirst()
                    .orElse(null);
        }

        public int totalElectionVotes() {
            return totalCandidateVotes(candidates);
        }

        /**
         * Returns -1 when the electorate is unknown; with 12 votes and 40 eligible voters the
         * result is 12 * 100 / 40 = 30.0.
         */
        public double turnoutPercent() {
            if (eligibleVoters <= 0) return -1.0;
            return Math.max(0.0, Math.min(100.0, totalElectionVotes() * 100.0D / eligibleVoters));
        }

        /**
         * Sums in a long and saturates at Integer.MAX_VALUE so a large total cannot wrap negative.
         */
        private static int totalCandidateVotes(List<CandidateResult> values) {
            long total = 0L;
            for (CandidateResult result : values) total += Math.max(0, result.votes());
            return total > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) total;
        }
    }

    private final JobSystem plugin;
    private final DataManager data;
    /**
     * Guards approvalVotes, records, nextSeason and activeRecord; methods ending in Unsafe expect
     * the caller to hold it.
     */
    private final Object lock = new Object();
    /**
     * Ratings for the current term only, keyed by player UUID; every place that opens or closes a
     * record clears it.
     */
    private final Map<UUID, ApprovalVote> approvalVotes = new LinkedHashMap<>();
    /**
     * Holds completed records and the open one; the public history queries filter to completed
     * records.
     */
    private final List<ElectionRecord> records = new ArrayList<>();
    /**
     * Season number for the next record, used and then incremented.
     */
    private int nextSeason;
    private ElectionRecord activeRecord;

    /**
     * Loads the stored string, repairs it, and writes the normalized form back without queueing a
     * save.
     */
    public MayorHistoryManager(JobSystem plugin) {
        this.plugin = plugin;
        this.data = plugin.getDataManager();
        loadState(data.mayorHistoryState);
        normalizeState();
        persist(false);
    }

    public boolean approvalEnabled() {
        return plugin.getConfigManager().getMayor().getBoolean("approval.enabled", true);
    }

    public boolean historyEnabled() {
        return plugin.getConfigManager().getMayor().getBoolean("history.enabled", true);
    }

    /**
     * Reapplies the config-dependent record cap and starting season, then saves.
     */
    public void reload() {
        synchronized (lock) {
            trimHistory();
            normalizeNextSeason();
            persist(true);
        }
    }

    /**
     * Refreshes the serialized state on the data manager without queueing a save.
     */
    public void shutdown() {
        synchronized (lock) {
            persist(false);
        }
    }

    /**
     * Writes the current state into the data manager's field only.
     */
    public void prepareSnapshot() {
        synchronized (lock) {
            data.mayorHistoryState = serializeState();
        }
    }

    public ApprovalVote voteOf(UUID playerId) {
        synchronized (lock) {
            return playerId == null ? null : approvalVotes.get(playerId);
        }
    }

    public int approvals() {
        synchronized (lock) {
            int count = 0;
            for (ApprovalVote vote : approvalVotes.values()) if (vote.approved()) count++;
            return count;
        }
    }

    public int disapprovals() {
        synchronized (lock) {
            int count = 0;
            for (ApprovalVote vote : approvalVotes.values()) if (!vote.approved()) count++;
            return count;
        }
    }

    public int totalRatings() {
        synchronized (lock) {
            return approvalVotes.size();
        }
    }

    /**
     * Returns -1 when nobody has rated yet.
     */
    public double approvalPercent() {
        synchronized (lock) {
            return approvalPercentUnsafe();
        }
    }

    /**
     * Complement of the approval share: 3 approvals of 4 ratings gives 75.0 here as approval and
     * 25.0 as disapproval; -1 stays -1.
     */
    public double disapprovalPercent() {
        synchronized (lock) {
            double approval = approvalPercentUnsafe();
            return approval < 0.0D ? -1.0D : Math.max(0.0D, 100.0D - approval);
        }
    }

    /**
     * Checks run in order: permission, feature toggle, active mayor, self-rating, playtime, then
     * the vote rules under the lock. Returns true only when a vote was stored, and every rejection
     * sends the player a message.
     */
    public boolean rate(Player player, boolean approved) {
        if (player == null) return false;
        if (!player.hasPermission("jobsystem.mayor")) {
            player.sendMessage(Lang.get("error_no_permission"));
            return false;
        }
        if (!approvalEnabled()) {
            player.sendMessage(Lang.get("cmd_feature_disabled"));
            return false;
        }

        MayorManager mayorManager = plugin.getMayorManager();
        UUID mayor = data.currentMayor;
        // First check runs without the lock so common rejections avoid it; the mayor is checked
        // again once the lock is held.
        if (mayorManager == null || mayor == null || !mayorManager.isTermActive()) {
            player.sendMessage(Lang.get("mayor_approval_no_active_mayor"));
            return false;
        }

        if (!plugin.getConfigManager().getMayor().getBoolean("approval.allow-mayor-self-rating", false)
                && mayor.equals(player.getUniqueId())) {
            player.sendMessage(Lang.get("mayor_approval_self_denied"));
            return false;
        }

        // A negative config value is raised to 0, which disables the playtime requirement.
        long minimumMinutes = Math.max(0L,
                plugin.getConfigManager().getMayor().getLong("approval.minimum-playtime-minutes", 60L));
        if (minimumMinutes > 0L) {
            // The statistic counts ticks, 20 per second, so one minute is 1,200 ticks and the
            // default 60 minutes needs 72,000.
            long requiredTicks = safeMultiply(minimumMinutes, 1_200L);
            long playedTicks = Math.max(0L, player.getStatistic(Statistic.PLAY_ONE_MINUTE));
            if (playedTicks < requiredTicks) {
                // Integer division floors, so 71,999 ticks is reported as 59 minutes played.
                long playedMinutes = playedTicks / 1_200L;
                player.sendMessage(Lang.get("mayor_approval_playtime_required")
                        .replace("%required%", String.valueOf(minimumMinutes))
                        .replace("%played%", String.valueOf(playedMinutes)));
                return false;
            }
        }

        long now = System.currentTimeMillis();
        UUID ratedMayor;
        String messageKey;
        // The mayor may have changed between the first check and taking the lock, so the vote is
        // only stored for the same mayor whose term is still active.
        synchronized (lock) {
            ratedMayor = data.currentMayor;
            if (ratedMayor == null || !ratedMayor.equals(mayor) || !mayorManager.isTermActive()) {
                player.sendMessage(Lang.get("mayor_approval_no_active_mayor"));
                return false;
            }
            // Opens a record if none is open for this mayor; opening one clears the vote map, so
            // the previous lookup below sees only this term.
            ensureActiveRecordUnsafe(mayor, mayorManager.termStartedAt());
            ApprovalVote previous = approvalVotes.get(player.getUniqueId());
            // Repeating the same choice is rejected and does not refresh changedAt.
            if (previous != null && previous.approved() == approved) {
                player.sendMessage(Lang.get("mayor_approval_already_rated"));
                return false;
            }
            if (previous != null) {
                if (!plugin.getConfigManager().getMayor().getBoolean("approval.allow-change", true)) {
                    player.sendMessage(Lang.get("mayor_approval_change_disabled"));
                    return false;
                }
                // Hours become milliseconds, so 24 hours is 86,400,000 ms; safeMultiply saturates
                // instead of overflowing.
                long cooldown = safeMultiply(
                        Math.max(0L, plugin.getConfigManager().getMayor().getLong("approval.change-cooldown-hours", 24L)),
                        3_600_000L);
                long availableAt = safeAdd(previous.changedAt(), cooldown);
                // A zero cooldown lets a player switch at once; otherwise the switch waits until
                // changedAt plus the cooldown.
                if (cooldown > 0L && now < availableAt) {
                    player.sendMessage(Lang.get("mayor_approval_change_cooldown")
                            .replace("%time%", mayorManager.remainingText(availableAt)));
                    return false;
                }
            }
            approvalVotes.put(player.getUniqueId(), new ApprovalVote(approved, now));
            persist(true);
            messageKey = approved ? "mayor_approval_recorded_positive" : "mayor_approval_recorded_negative";
        }
        // Sent after leaving the lock, with the mayor name captured while it was held.
        player.sendMessage(Lang.get(messageKey).replace("%player%", playerName(ratedMayor)));
        return true;
    }

    /**
     * Records a finished election as a new open record for the winner; a null winner changes
     * nothing.
     */
    public void onElectionResolved(UUID winner,
                                   long electionStartedAt,
                                   long electionEndedAt,
                                   Map<UUID, Integer> candidateVotes,
                                   long termStartedAt) {
        if (winner == null) return;
        synchronized (lock) {
            // Closes the open record unless it belongs to the same mayor with the same term start.
            finalizeActiveIfDifferentUnsafe(winner, termStartedAt);
            int season = nextSeason++;
            List<CandidateResult> results = new ArrayList<>();
            if (candidateVotes != null) {
                for (Map.Entry<UUID, Integer> entry : candidateVotes.entrySet()) {
                    // Null candidate keys are skipped and null or negative vote counts become 0.
                    if (entry.getKey() == null) continue;
                    results.add(new CandidateResult(entry.getKey(), playerName(entry.getKey()),
                            Math.max(0, entry.getValue() == null ? 0 : entry.getValue())));
                }
            }
            results.sort(Comparator.comparingInt(CandidateResult::votes).reversed()
                    .thenComparing(CandidateResult::name, String.CASE_INSENSITIVE_ORDER));
            // Uses the larger of votes cast and the job player count; 7 votes with 5 job players
            // gives 7.
            int eligibleVoters = Math.max(totalVotes(results), data.jobPlayers.size());
            // Term end 0 keeps the record open, -1 marks approval unknown, and policies stay null
            // until the term closes.
            activeRecord = new ElectionRecord(season, winner, playerName(winner), electionStartedAt,
                    electionEndedAt, results, eligibleVoters, termStartedAt, 0L,
                    currentTreasuryExpenses(), 0.0D, 0, 0, -1.0D, null);
            records.add(activeRecord);
            // A new term starts with no ratings.
            approvalVotes.clear();
            trimHistory();
            persist(true);
        }
    }

    /**
     * Saves only when a new record had to be opened.
     */
    public void ensureTermStarted(UUID mayor, long termStartedAt) {
        if (mayor == null) return;
        synchronized (lock) {
            if (ensureActiveRecordUnsafe(mayor, termStartedAt)) persist(true);
        }
    }

    /**
     * Ignored when nothing is open, the open record belongs to another mayor, or it is already
     * closed.
     */
    public void onTermEnded(UUID mayor, long termEndedAt) {
        if (mayor == null) return;
        synchronized (lock) {
            ElectionRecord record = activeRecord;
            if (record == null || !record.mayor().equals(mayor) || record.completed()) return;
            // The end time is clamped so it cannot precede the term start.
            record.termEndedAt = Math.max(record.termStartedAt(), termEndedAt);
            record.approvalVotes = approvalsUnsafe();
            record.disapprovalVotes = disapprovalsUnsafe();
            record.finalApprovalPercent = approvalPercentUnsafe();
            // Budget spent is the growth in the treasury's total expenses since the term opened,
            // floored at 0: 1,200 at start and 1,950 now gives 750.
            record.budgetSpent = Math.max(0.0D, currentTreasuryExpenses() - record.treasuryExpensesAtStart);
            record.finalPolicies = currentPolicySnapshot();
            approvalVotes.clear();
            activeRecord = null;
            trimHistory();
            persist(true);
        }
    }

    public ElectionRecord activeRecord() {
        synchronized (lock) {
            return activeRecord;
        }
    }

    /**
     * Completed records only, newest season first; toList yields an unmodifiable list.
     */
    public List<ElectionRecord> history() {
        synchronized (lock) {
            return records.stream()
                    .filter(ElectionRecord::completed)
                    .sorted(Comparator.comparingInt(ElectionRecord::season).reversed())
                    .toList();
        }
    }

    /**
     * Returns null when the season is missing or still open.
     */
    public ElectionRecord record(int season) {
        synchronized (lock) {
            for (ElectionRecord record : records) {
                if (record.season() == season && record.completed()) return record;
            }
            return null;
        }
    }

    public ElectionRecord latestCompletedRecord() {
        synchronized (lock) {
            return records.stream().filter(ElectionRecord::completed)
                    .max(Comparator.comparingInt(ElectionRecord::season)).orElse(null);
        }
    }

    /**
     * Prefers the online name, then the cached offline name, then the short UUID; a null id gives
     * the localized unknown text.
     */
    public String playerName(UUID uuid) {
        if (uuid == null) return Lang.getNoPrefix("cmd_unknown");
        Player online = Bukkit.getPlayer(uuid);
        if (online != null) return online.getName();
        OfflinePlayer offline = Bukkit.getOfflinePlayer(uuid);
        return offline.getName() == null ? shortUuid(uuid) : offline.getName();
    }

    /**
     * Returns true only when a new record was opened. Such a record has no election data, so its
     * eligible voter count is 0 and its turnout reads as -1.
     */
    private boolean ensureActiveRecordUnsafe(UUID mayor, long termStartedAt) {
        if (activeRecord != null && activeRecord.mayor().equals(mayor) && !activeRecord.completed()) return false;
        finalizeActiveIfDifferentUnsafe(mayor, termStartedAt);
        int season = nextSeason++;
        activeRecord = new ElectionRecord(season, mayor, playerName(mayor), 0L, 0L,
                List.of(), 0, Math.max(0L, termStartedAt), 0L, currentTreasuryExpenses(),
                0.0D, 0, 0, -1.0D, null);
        records.add(activeRecord);
        approvalVotes.clear();
        trimHistory();
        return true;
    }

    /**
     * Closes the open record with the same tallies as onTermEnded, ending it at the next term's
     * start but never before its own start. It neither trims nor persists, so callers do both.
     */
    private void finalizeActiveIfDifferentUnsafe(UUID nextMayor, long nextTermStartedAt) {
        ElectionRecord active = activeRecord;
        if (active == null || active.completed()) return;
        if (active.mayor().equals(nextMayor) && active.termStartedAt() == Math.max(0L, nextTermStartedAt)) return;
        long ended = Math.max(active.termStartedAt(), Math.max(0L, nextTermStartedAt));
        active.termEndedAt = ended;
        active.approvalVotes = approvalsUnsafe();
        active.disapprovalVotes = disapprovalsUnsafe();
        active.finalApprovalPercent = approvalPercentUnsafe();
        active.budgetSpent = Math.max(0.0D, currentTreasuryExpenses() - active.treasuryExpensesAtStart);
        active.finalPolicies = currentPolicySnapshot();
        activeRecord = null;
        approvalVotes.clear();
    }

    private int approvalsUnsafe() {
        int count = 0;
        for (ApprovalVote vote : approvalVotes.values()) if (vote.approved()) count++;
        return count;
    }

    private int disapprovalsUnsafe() {
        int count = 0;
        for (ApprovalVote vote : approvalVotes.values()) if (!vote.approved()) count++;
        return count;
    }

    /**
     * With 2 approvals among 5 ratings this yields 40.0; an empty map yields -1.
     */
    private double approvalPercentUnsafe() {
        int total = approvalVotes.size();
        return total <= 0 ? -1.0D : approvalsUnsafe() * 100.0D / total;
    }

    /**
     * Reads 0 when no treasury manager is available.
     */
    private double currentTreasuryExpenses() {
        CityTreasuryManager treasury = plugin.getCityTreasuryManager();
        return treasury == null ? 0.0D : finiteNonNegative(treasury.totalExpenses());
    }

    private PolicySnapshot currentPolicySnapshot() {
        MayorPolicyManager policies = plugin.getMayorPolicyManager();
        if (policies == null) return null;
        return new PolicySnapshot(policies.serverTaxRate(), policies.companyTaxModifier(),
                policies.marketplaceFeeMultiplier(), policies.companyCreationCostMultiplier(),
                policies.jobXpJob(), policies.jobXpMultiplier(), policies.jobMoneyJob(),
                policies.jobMoneyMultiplier(), policies.fishingWeekendEnabled());
    }

    /**
     * Drops records without a mayor, orders the list by season, and if no open record was marked
     * active, adopts the open record with the highest season.
     */
    private void normalizeState() {
        synchronized (lock) {
            records.removeIf(record -> record == null || record.mayor() == null);
            records.sort(Comparator.comparingInt(ElectionRecord::season));
            if (activeRecord != null && activeRecord.completed()) activeRecord = null;
            if (activeRecord == null) {
                for (int i = records.size() - 1; i >= 0; i--) {
                    ElectionRecord candidate = records.get(i);
                    if (!candidate.completed()) {
                        activeRecord = candidate;
                        break;
                    }
                }
            }
            normalizeNextSeason();
            trimHistory();
        }
    }

    /**
     * nextSeason becomes the largest of the configured start, its current value and the highest
     * stored season plus 1; with start 1, nextSeason 5 and records up to season 7 it becomes 8.
     */
    private void normalizeNextSeason() {
        int configuredStart = Math.max(1, plugin.getConfigManager().getMayor()
                .getInt("history.starting-season", 1));
        int maxSeason = configuredStart - 1;
        for (ElectionRecord record : records) maxSeason = Math.max(maxSeason, record.season());
        nextSeason = Math.max(Math.max(configuredStart, nextSeason), maxSeason + 1);
    }

    /**
     * The cap is clamped to 5 through 500. Each pass removes the first completed, non-active
     * record in list order, and open records never count toward the cap.
     */
    private void trimHistory() {
        int max = Math.max(5, Math.min(500, plugin.getConfigManager().getMayor().getInt("history.max-records", 50)));
        while (completedRecordCountUnsafe() > max) {
            boolean removed = false;
            for (int i = 0; i < records.size(); i++) {
                ElectionRecord record = records.get(i);
                if (record == activeRecord || !record.completed()) continue;
                records.remove(i);
                removed = true;
                break;
            }
            // Stops when no completed record can be removed, so the loop cannot spin.
            if (!removed) return;
        }
    }

    private int completedRecordCountUnsafe() {
        int count = 0;
        for (ElectionRecord record : records) if (record.completed()) count++;
        return count;
    }

    /**
     * Always refreshes the stored string; only callers that pass true also queue a data save.
     */
    private void persist(boolean queueSave) {
        data.mayorHistoryState = serializeState();
        if (queueSave) data.savePlayerData();
    }

    /**
     * Layout: next-season, active-season with 0 for none, approval keyed by player UUID, and
     * records keyed by season with candidates nested by UUID. Policies are written only when a
     * snapshot exists.
     */
    private String serializeState() {
        YamlConfiguration config = new YamlConfiguration();
        config.set("next-season", nextSeason);
        config.set("active-season", activeRecord == null ? 0 : activeRecord.season());
        for (Map.Entry<UUID, ApprovalVote> entry : approvalVotes.entrySet()) {
            String path = "approval." + entry.getKey();
            config.set(path + ".approved", entry.getValue().approved());
            config.set(path + ".changed-at", entry.getValue().changedAt());
        }
        for (ElectionRecord record : records) {
            String path = "records." + record.season();
            config.set(path + ".mayor", record.mayor().toString());
            config.set(path + ".mayor-name", record.mayorName());
            config.set(path + ".election-started-at", record.electionStartedAt());
            config.set(path + ".election-ended-at", record.electionEndedAt());
            config.set(path + ".eligible-voters", record.eligibleVoters());
            config.set(path + ".term-started-at", record.termStartedAt());
            config.set(path + ".term-ended-at", record.termEndedAt());
            config.set(path + ".treasury-expenses-at-start", record.treasuryExpensesAtStart);
            config.set(path + ".budget-spent", record.budgetSpent());
            config.set(path + ".approval-votes", record.approvalVotes());
            config.set(path + ".disapproval-votes", record.disapprovalVotes());
            config.set(path + ".final-approval-percent", record.finalApprovalPercent());
            for (CandidateResult result : record.candidates()) {
                String candidatePath = path + ".candidates." + result.candidate();
                config.set(candidatePath + ".name", result.name());
                config.set(candidatePath + ".votes", result.votes());
            }
            PolicySnapshot policies = record.finalPolicies();
            if (policies != null) {
                String policyPath = path + ".policies";
                config.set(policyPath + ".server-tax-rate", policies.serverTaxRate());
                config.set(policyPath + ".company-tax-modifier", policies.companyTaxModifier());
                config.set(policyPath + ".marketplace-fee-multiplier", policies.marketplaceFeeMultiplier());
                config.set(policyPath + ".company-creation-cost-multiplier", policies.companyCreationCostMultiplier());
                config.set(policyPath + ".job-xp-job", policies.jobXpJob());
                config.set(policyPath + ".job-xp-multiplier", policies.jobXpMultiplier());
                config.set(policyPath + ".job-money-job", policies.jobMoneyJob());
                config.set(policyPath + ".job-money-multiplier", policies.jobMoneyMultiplier());
                config.set(policyPath + ".fishing-weekend", policies.fishingWeekend());
            }
        }
        return config.saveToString();
    }

    /**
     * Resets state, then parses the stored YAML; a bad key or UUID skips only that entry, while
     * any other exception discards every vote and record.
     */
    private void loadState(String state) {
        approvalVotes.clear();
        records.clear();
        activeRecord = null;
        // The configured starting season is the fallback when no next-season is stored.
        nextSeason = Math.max(1, plugin.getConfigManager().getMayor().getInt("history.starting-season", 1));
        if (state == null || state.isBlank()) return;
        try {
            YamlConfiguration config = new YamlConfiguration();
            config.loadFromString(state);
            nextSeason = Math.max(1, config.getInt("next-season", nextSeason));
            int activeSeason = Math.max(0, config.getInt("active-season", 0));

            ConfigurationSection approvalSection = config.getConfigurationSection("approval");
            if (approvalSection != null) {
                for (String key : approvalSection.getKeys(false)) {
                    try {
                        UUID playerId = UUID.fromString(key);
                        approvalVotes.put(playerId, new ApprovalVote(
                                config.getBoolean("approval." + key + ".approved", true),
                                Math.max(0L, config.getLong("approval." + key + ".changed-at", 0L))));
                    } catch (IllegalArgumentException ignored) {
                    }
                }
            }

            ConfigurationSection recordsSection = config.getConfigurationSection("records");
            if (recordsSection != null) {
                for (String seasonKey : recordsSection.getKeys(false)) {
                    int season;
                    // Records whose season key is not an integer or whose mayor is not a valid
                    // UUID are skipped.
                    try { season = Integer.parseInt(seasonKey); } catch (NumberFormatException ignored) { continue; }
                    String path = "records." + seasonKey;
                    UUID mayor;
                    try { mayor = UUID.fromString(config.getString(path + ".mayor", "")); } catch (IllegalArgumentException ignored) { continue; }
                    List<CandidateResult> candidates = new ArrayList<>();
                    ConfigurationSection candidateSection = config.getConfigurationSection(path + ".candidates");
                    if (candidateSection != null) {
                        for (String candidateKey : candidateSection.getKeys(false)) {
                            try {
                                UUID candidate = UUID.fromString(candidateKey);
                                candidates.add(new CandidateResult(candidate,
                                        config.getString(path + ".candidates." + candidateKey + ".name", shortUuid(candidate)),
                                        Math.max(0, config.getInt(path + ".candidates." + candidateKey + ".votes", 0))));
                            } catch (IllegalArgumentException ignored) {
                            }
                        }
                    }
                    // Same order as when the election was resolved, since YAML key order does not
                    // carry it.
                    candidates.sort(Comparator.comparingInt(CandidateResult::votes).reversed()
                            .thenComparing(CandidateResult::name, String.CASE_INSENSITIVE_ORDER));
                    PolicySnapshot policies = null;
                    // Policy values are reloaded through the same clamps, with job names reduced
                    // by safeText.
                    if (config.isConfigurationSection(path + ".policies")) {
                        policies = new PolicySnapshot(
                                finiteNonNegative(config.getDouble(path + ".policies.server-tax-rate", 0.0D)),
                                finiteNumber(config.getDouble(path + ".policies.company-tax-modifier", 0.0D)),
                                finiteNonNegative(config.getDouble(path + ".policies.marketplace-fee-multiplier", 1.0D)),
                                finiteNonNegative(config.getDouble(path + ".policies.company-creation-cost-multiplier", 1.0D)),
                                safeText(config.getString(path + ".policies.job-xp-job", "miner"), "miner"),
                                finiteNonNegative(config.getDouble(path + ".policies.job-xp-multiplier", 1.0D)),
                                safeText(config.getString(path + ".policies.job-money-job", "farmer"), "farmer"),
                                finiteNonNegative(config.getDouble(path + ".policies.job-money-multiplier", 1.0D)),
                                config.getBoolean(path + ".policies.fishing-weekend", false));
                    }
                    ElectionRecord record = new ElectionRecord(season, mayor,
                            config.getString(path + ".mayor-name", shortUuid(mayor)),
                            Math.max(0L, config.getLong(path + ".election-started-at", 0L)),
                            Math.max(0L, config.getLong(path + ".election-ended-at", 0L)),
                            candidates,
                            Math.max(0, config.getInt(path + ".eligible-voters", 0)),
                            Math.max(0L, config.getLong(path + ".term-started-at", 0L)),
                            Math.max(0L, config.getLong(path + ".term-ended-at", 0L)),
                            finiteNonNegative(config.getDouble(path + ".treasury-expenses-at-start", 0.0D)),
                            finiteNonNegative(config.getDouble(path + ".budget-spent", 0.0D)),
                            Math.max(0, config.getInt(path + ".approval-votes", 0)),
                            Math.max(0, config.getInt(path + ".disapproval-votes", 0)),
                            config.getDouble(path + ".final-approval-percent", -1.0D),
                            policies);
                    records.add(record);
                    // Only an open record whose season matches active-season becomes active here;
                    // normalizeState covers the case where none matches.
                    if (record.season() == activeSeason && !record.completed()) activeRecord = record;
                }
            }
        } catch (Exception ex) {
            plugin.getLogger().warning("Could not load mayor approval/history state: " + ex.getMessage());
            approvalVotes.clear();
            records.clear();
            activeRecord = null;
        }
    }

    private static int totalVotes(List<CandidateResult> results) {
        long total = 0L;
        for (CandidateResult result : results) total += Math.max(0, result.votes());
        return total > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) total;
    }

    /**
     * Lowercases and keeps only letters, digits, underscores and hyphens, so "Miner!" becomes
     * "miner"; blank or fully stripped input returns the fallback.
     */
    private static String safeText(String value, String fallback) {
        if (value == null || value.isBlank()) return fallback;
        String clean = value.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_\\-]", "");
        return clean.isBlank() ? fallback : clean;
    }

    private static String shortUuid(UUID uuid) {
        return uuid == null ? "unknown" : uuid.toString().substring(0, 8);
    }

    /**
     * Non-positive inputs give 0, and a product that would overflow saturates at Long.MAX_VALUE.
     */
    private static long safeMultiply(long left, long right) {
        if (left <= 0L || right <= 0L) return 0L;
        return left > Long.MAX_VALUE / right ? Long.MAX_VALUE : left * right;
    }

    /**
     * A non-positive delta returns base unchanged; an overflowing sum saturates at Long.MAX_VALUE.
     */
    private static long safeAdd(long base, long delta) {
        if (delta <= 0L) return base;
        return base > Long.MAX_VALUE - delta ? Long.MAX_VALUE : base + delta;
    }

    /**
     * Non-finite or negative values become 0, and large values are capped at 1e18.
     */
    private static double finiteNonNegative(double value) {
        return Double.isFinite(value) && value >= 0.0D ? Math.min(value, 1.0E18D) : 0.0D;
    }

    /**
     * Allows negatives, unlike finiteNonNegative, and clamps to plus or minus 1e9; non-finite
     * values become 0.
     */
    private static double finiteNumber(double value) {
        return Double.isFinite(value) ? Math.max(-1.0E9D, Math.min(1.0E9D, value)) : 0.0D;
    }

    private static double validPercentOrUnknown(double value) {
        if (!Double.isFinite(value) || value < 0.0D) return -1.0D;
        return Math.max(0.0D, Math.min(100.0D, value));
    }
}
