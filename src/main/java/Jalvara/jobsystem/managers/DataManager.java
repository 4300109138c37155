/*
 * Keeps the job system's shared state in memory and moves it to and from a single SQLite or MySQL
 * connection. The constructor sets up the job YAML files, connects, creates tables and runs the
 * numbered migrations, then loads every table into the public maps and lists and the placed-block
 * markers. Saving is split by thread: createSnapshot copies live state on the global thread, and
 * saveSnapshot writes that copy in one transaction under dbWriteLock. saveLock debounces save
 * requests and keeps at most one save running, with at most one newer snapshot waiting.
 * Placed-block changes take their own batched path, and shutdown must call beginShutdown before
 * closeDatabase.
 */
package Jalvara.jobsystem.managers;

import Jalvara.jobsystem.JobSystem;
import Jalvara.jobsystem.model.JobRegistry;
import Jalvara.jobsystem.model.action.JobActionType;
import Jalvara.jobsystem.position.BlockPosition;
import Jalvara.jobsystem.utils.Lang;
import Jalvara.jobsystem.utils.SchedulerUtil;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Holds the in-memory model that commands and managers read and change directly through public
 * fields. All disk I/O for that model goes through the save and load methods here. Most
 * collections are concurrent types, but the nested HashMaps and lists inside JobPlayer and Company
 * are plain, so writers and the snapshot copy see each other's changes without any guard here
 * beyond the per-company monitor that createSnapshot holds.
 */
public class DataManager {

    private final JobSystem plugin;
    /**
     * The one JDBC connection for everything. saveSnapshot may replace it through connectDatabase
     * when it finds it closed. Work that runs after startup takes dbWriteLock before using it.
     */
    private Connection connection;

    /**
     * Must equal the highest migrateToV method that runRmigrations calls. saveSnapshot also writes
     * it into system_data on every save, so the stored version always reads as current after a
     * successful save.
     */
    private static final int CURRENT_SCHEMA_VERSION = 14;

    // --- ASYNC SAVE STATE ---
    private final Object saveLock = new Object();
    /**
     * Serializes every statement that runs after startup. saveSnapshot turns auto-commit off for
     * its whole save, so an insert from another thread that slipped in between would be committed
     * or rolled back as part of that save's transaction.
     */
    private final Object dbWriteLock = new Object();
    /**
     * True while a snapshot is being written, whether by the async worker or by
     * savePlayerDataBlocking. Read and written only under saveLock, and it decides whether a new
     * snapshot starts a worker or just waits in queuedSnapshot.
     */
    private boolean saveRunning = false;
    /**
     * Holds at most one snapshot waiting behind a running save. A newer snapshot overwrites an
     * older one, so intermediate states are skipped and only the latest is written.
     */
    private DataSnapshot queuedSnapshot = null;
    /**
     * Handle of the debounced save task that savePlayerData scheduled. While it is non-null,
     * further savePlayerData calls add nothing. Cancelled by savePlayerDataImmediate,
     * savePlayerDataBlocking and beginShutdown.
     */
    private SchedulerUtil.TaskHandle pendingSaveTask = null;
    /**
     * Cached XP table. Volatile so xpCurve() can read it without locking, and rebuilt whenever the
     * three config values it was built from change.
     */
    private volatile XpCurve xpCurve;
    /**
     * Set once by beginShutdown. After that, savePlayerData, savePlayerDataImmediate,
     * markPlacedBlock and the placed-block scheduler do nothing. savePlayerDataBlocking and
     * closeDatabase still write.
     */
    private volatile boolean shuttingDown;
    /**
     * True only after loadPlayerData read every table. Stale-row deletes run only then.
     */
    private volatile boolean dataLoaded;

    // --- CONFIGS Y MEMORIA ---
    public HashMap<String, YamlConfiguration> jobConfigs = new HashMap<>();

    // --- PERSISTENCIA DE BLOQUES (Anti Contra Farm) ---
    public Set<BlockPosition> placedBlocks = ConcurrentHashMap.newKeySet();
    /**
     * Replaced as a whole by reloadJobConfigs with an unmodifiable copy, so readers only ever see
     * a complete old set or a complete new one, never a set being filled.
     */
    private volatile Set<Material> trackedBlockMaterials = Set.of();

    /**
     * Lists the block materials named under any job config's blocks section, plus ANCIENT_DEBRIS,
     * which reloadJobConfigs always adds. Anything else returns false.
     */
    public boolean isRewardTrackedBlock(Material material) {
        return trackedBlockMaterials.contains(material);
    }

    /**
     * Pending database edits for placed-block markers: TRUE means insert the row and FALSE means
     * delete it. Because it is a map, a later change to the same position replaces the earlier
     * one, so only the final state is written. The map also serves as the monitor that guards
     * pendingPlacedBlockTask.
     */
    private final Map<BlockPosition, Boolean> pendingPlacedBlockChanges = new ConcurrentHashMap<>();
    /**
     * Non-null while a delayed flush is scheduled. Guarded by synchronizing on
     * pendingPlacedBlockChanges.
     */
    private SchedulerUtil.TaskHandle pendingPlacedBlockTask;

    /**
     * Adds the marker to memory at once and queues an insert. Null positions are ignored, and so
     * are calls after shutdown begins, so placements during shutdown are neither tracked nor
     * saved.
     */
    public void markPlacedBlock(BlockPosition position) {
        if (position == null || shuttingDown) return;
        placedBlocks.add(position);
        pendingPlacedBlockChanges.put(position, Boolean.TRUE);
        schedulePlacedBlockFlush();
    }

    /**
     * Queues a delete only when the position was actually marked, so breaking an unmarked block
     * causes no database work. Unlike markPlacedBlock it still records during shutdown, and
     * closeDatabase's final flush writes that pending delete.
     */
    public boolean removePlacedBlock(BlockPosition position) {
        if (position == null) return false;
        boolean removed = placedBlocks.remove(position);
        if (removed) {
            pendingPlacedBlockChanges.put(position, Boolean.FALSE);
            schedulePlacedBlockFlush();
        }
        return removed;
    }

    /**
     * Groups changes into one write: only one delayed task exists at a time, and it fires after 40
     * ticks, two seconds at the normal 20 ticks per second. Every change made in that window goes
     * out in a single async flush. Nothing is scheduled while shutting down or when the plugin is
     * disabled, which leaves the changes for closeDatabase.
     */
    private void schedulePlacedBlockFlush() {
        synchronized (pendingPlacedBlockChanges) {
            if (shuttingDown || pendingPlacedBlockTask != null || !plugin.isEnabled()) return;
            pendingPlacedBlockTask = SchedulerUtil.runGlobalLater(plugin, () -> {
                synchronized (pendingPlacedBlockChanges) {
                    // The handle is cleared before the async flush is dispatched, so a change
                    // arriving from here on schedules a fresh task instead of being stranded
                    // behind one that has already fired.
                    pendingPlacedBlockTask = null;
                }
                if (!shuttingDown && !pendingPlacedBlockChanges.isEmpty()) {
                    SchedulerUtil.runAsync(plugin, this::flushPlacedBlockChanges);
                }
            }, 40L);
        }
    }

    /**
     * Runs once from the constructor and adds every stored marker to placedBlocks. Rows whose
     * world id is not a valid UUID are skipped one by one, and a database error only logs, leaving
     * the set with whatever was read so far.
     */
    private void loadPlacedBlocks() {
        synchronized (dbWriteLock) {
            if (connection == null) return;
            try (PreparedStatement ps = connection.prepareStatement("SELECT world, x, y, z FROM placed_blocks");
                 ResultSet rs = ps.executeQuery()) {
                int count = 0;
                while (rs.next()) {
                    try {
                        placedBlocks.add(new BlockPosition(
                                UUID.fromString(rs.getString(1)),
                                rs.getInt(2),
                                rs.getInt(3),
                                rs.getInt(4)
                        ));
                        count++;
                    } catch (IllegalArgumentException ignored) {
                        // Ignore malformed entries.
                    }
                }
                plugin.getLogger().info("Restored " + count + " persistent player-placed block markers.");
            } catch (SQLException ex) {
                plugin.getLogger().severe("Could not load persistent placed blocks: " + ex.getMessage());
            }
        }
    }

    /**
     * Writes a copy of the pending changes as two batches. The copy means changes arriving during
     * the write are not lost. On SQLException nothing is removed from the pending map, so the same
     * changes are retried on the next flush, which only runs after another change is scheduled or
     * at closeDatabase.
     */
    private void flushPlacedBlockChanges() {
        synchronized (dbWriteLock) {
            if (connection == null || pendingPlacedBlockChanges.isEmpty()) return;
            Map<BlockPosition, Boolean> updates = new HashMap<>(pendingPlacedBlockChanges);
            try (PreparedStatement delete = connection.prepareStatement("DELETE FROM placed_blocks WHERE world = ? AND x = ? AND y = ? AND z = ?")) {
                // SQLite's upsert is spelled INSERT OR REPLACE and MySQL's is REPLACE INTO, so the
                // configured database type picks the statement text.
                boolean mysql = plugin.getConfigManager().getSettings().getString("database.type", "sqlite")
                        .equalsIgnoreCase("mysql");
                try (PreparedStatement replace = connection.prepareStatement(mysql
                        ? "REPLACE INTO placed_blocks (world, x, y, z) VALUES (?, ?, ?, ?)"
                        : "INSERT OR REPLACE INTO placed_blocks (world, x, y, z) VALUES (?, ?, ?, ?)")) {
                    for (Map.Entry<BlockPosition, Boolean> change : updates.entrySet()) {
                        BlockPosition pos = change.getKey();
                        // Each position appears once in the copied map, so it lands in exactly one
                        // of the two batches. That makes the order of the two executeBatch calls
                        // below irrelevant for any single position.
                        PreparedStatement ps = change.getValue() ? replace : delete;
                        ps.setString(1, pos.worldId().toString());
                        ps.setInt(2, pos.x());
                        ps.setInt(3, pos.y());
                        ps.setInt(4, pos.z());
                        ps.addBatch();
                    }
                    replace.executeBatch();
                    delete.executeBatch();
                }
                // The two-argument remove drops an entry only if it still holds the value that was
                // written. Example: position P is copied as TRUE, then the block is broken and P
                // becomes FALSE. remove(P, TRUE) then fails, so the FALSE stays queued for the
                // next flush.
                updates.forEach((position, state) -> pendingPlacedBlockChanges.remove(position, state));
            } catch (SQLException ex) {
                plugin.getLogger().severe("Could not persist placed block markers: " + ex.getMessage());
            }
        }
    }

    // --- JOB PLAYER CLASS ---
    public static class JobPlayer {
        /**
         * Job key to total accumulated XP, not to level. getLevel and the other XP helpers turn
         * this total into a level and progress.
         */
        public HashMap<String, Integer> jobs = new HashMap<>();
        /**
         * Prestige count per job key. Stored in the same player_jobs row as the XP, and 0 is
         * written when a job has XP but no prestige entry.
         */
        public HashMap<String, Integer> prestige = new HashMap<>();
        /**
         * Six skill values per job, saved as columns s1 to s6. createSnapshot pads shorter arrays
         * with zeros and cuts longer ones to six, and a job without an entry is saved as all
         * zeros.
         */
        public HashMap<String, int[]> skills = new HashMap<>();
        public HashMap<String, Integer> storyStage = new HashMap<>();
        /**
         * Saved only for jobs that also have a storyStage entry. Progress for a job missing from
         * storyStage is not written.
         */
        public HashMap<String, Integer> storyProgress = new HashMap<>();

        public int employees = 0;
        public double bankInvestments = 0;
        /**
         * A non-empty value marks a pending bank action for hasPendingBankAction. It is not part
         * of JobPlayerSnapshot, so it is never saved and starts empty after a restart.
         */
        public volatile String bankAction = "";
        /**
         * Company key in normalized form, lowercase and trimmed; empty means no company.
         * createSnapshot normalizes it again before saving.
         */
        public String company = "";
        /**
         * Saved as one comma-joined string and split on commas when loaded, so entries must not
         * contain commas or they come back as several entries. The same format applies to the
         * explorer, milestone and talent sets below.
         */
        public List<String> claimedBattlePass = new ArrayList<>();
        public Set<String> claimedMilestones = new HashSet<>();
        public Set<String> prestigeTalents = new HashSet<>();
        public Set<String> exploredChunks = new HashSet<>();
        public Set<String> explorerBiomes = new HashSet<>();
        public Set<String> explorerDimensions = new HashSet<>();
        public Set<String> explorerStructures = new HashSet<>();
        public int explorerDiscoveryStreak = 0;
        /**
         * These three smuggling fields are not in JobPlayerSnapshot, so they are never saved and
         * reset to their defaults on every restart.
         */
        public Location activeSmugglerTarget = null;
        public long activeSmugglerExpiresAt = 0L;
        public boolean smuggleGlowApplied = false;

        /**
         * Saved in player_daily together with dailyStreak. The last_date and streak columns of
         * player_quests are always written as empty and 0.
         */
        public String lastDailyClaim = "";
        public int dailyStreak = 0;
        /**
         * Stored in player_quests.prog. A blank stored value is ignored on load, so the field
         * keeps its default empty string.
         */
        public String missionState = "";
        /**
         * Stored in player_quests.claim, separately from the per-achievement ledger held in
         * claimedAchievements.
         */
        public String achievementState = "";
        /**
         * Loaded from player_achievement_claims with ids lowercased. Each save deletes the
         * player's ledger rows and writes them again, so the stored claimed_at is the time of the
         * latest save, not the time of the claim.
         */
        public java.util.Set<String> claimedAchievements = java.util.concurrent.ConcurrentHashMap.newKeySet();
        /**
         * Used on save only when no StatisticsManager exists. Otherwise the manager's serialize
         * output for this player is saved instead.
         */
        public String statisticsState = "";
    }
    /**
     * Filled by loadPlayerData and extended by getJobPlayer, which creates an entry for any UUID
     * it is asked about. Every entry is written on each save.
     */
    public ConcurrentHashMap<UUID, DataManager.JobPlayer> jobPlayers = new ConcurrentHashMap<>();
    /**
     * Cache from member UUID to normalized company key. getCompanyByMember checks and repairs it,
     * and rebuildCompanyMemberCache refills it.
     */
    private final Map<UUID, String> companyByMemberCache = new ConcurrentHashMap<>();


    public static int currentSchemaVersion() {
        return CURRENT_SCHEMA_VERSION;
    }

    /**
     * Creates and stores an empty JobPlayer on first access, so any lookup, even for a UUID that
     * never played, adds a player that the next save writes to the database.
     */
    public JobPlayer getJobPlayer(UUID uuid) {
        return jobPlayers.computeIfAbsent(uuid, k -> new JobPlayer());
    }

    /**
     * Uses get instead of getJobPlayer so that checking an unknown UUID does not create a record
     * for it.
     */
    public boolean hasPendingBankAction(UUID uuid) {
        JobPlayer player = jobPlayers.get(uuid);
        return player != null && player.bankAction != null && !player.bankAction.isEmpty();
    }

    // --- SISTEMA DE EMPRESAS ---
    public Map<String, DataManager.Company> companies = new ConcurrentHashMap<>();
    /**
     * Invitee UUID to the name of the inviting company, so each player holds at most one pending
     * invite. deleteCompany compares names after normalizing them.
     */
    public Map<UUID, String> companyInvites = new ConcurrentHashMap<>();

    /**
     * Saved by name(). On load, an unknown or null stored status falls back to OPEN.
     */
    public enum ProfessionOrderStatus {
        OPEN,
        ACCEPTED,
        COMPLETED,
        CANCELLED,
        EXPIRED
    }

    public static class ProfessionOrder {
        public final long id;
        public final UUID creator;
        public final String companyName;
        /**
         * The only mutable party field; null means no worker is assigned. Saved as SQL NULL in
         * that case.
         */
        public UUID worker;
        public final Material material;
        public final int requestedAmount;
        public int deliveredAmount;
        public int collectedAmount;
        public final double reward;
        public final long createdAt;
        public final long expiresAt;
        public final String requiredJob;
        public final int requiredLevel;
        public ProfessionOrderStatus status;

        /**
         * Builds an order with no company, no job requirement and a required level of 0, by
         * calling the full constructor below.
         */
        public ProfessionOrder(long id, UUID creator, UUID worker, Material material, int requestedAmount,
                               int deliveredAmount, int collectedAmount, double reward, long createdAt,
                               long expiresAt, ProfessionOrderStatus status) {
            this(id, creator, worker, material, requestedAmount, deliveredAmount, collectedAmount,
                    reward, createdAt, expiresAt, status, "", "", 0);
        }

        /**
         * Cleans every input, so rows loaded from the database and orders created in game obey the
         * same bounds. Example: requested 3, delivered 5, collected 7 becomes delivered 3 and
         * collected 3. A negative or NaN reward becomes 0, and a null status becomes OPEN.
         */
        public ProfessionOrder(long id, UUID creator, UUID worker, Material material, int requestedAmount,
                               int deliveredAmount, int collectedAmount, double reward, long createdAt,
                               long expiresAt, ProfessionOrderStatus status, String companyName,
                               String requiredJob, int requiredLevel) {
            this.id = id;
            this.creator = creator;
            this.companyName = companyName == null ? "" : companyName.trim();
            this.worker = worker;
            this.material = material;
            // requestedAmount is clamped first, so the delivered bound below uses the corrected
            // value. A requested 0 becomes 1, which caps delivered at 1.
            this.requestedAmount = Math.max(1, requestedAmount);
            this.deliveredAmount = Math.max(0, Math.min(this.requestedAmount, deliveredAmount));
            this.collectedAmount = Math.max(0, Math.min(this.deliveredAmount, collectedAmount));
            this.reward = finiteNonNegative(reward);
            this.createdAt = Math.max(0L, createdAt);
            // The expiry is never earlier than the creation time, so an order whose stored expiry
            // is before its creation time counts as expiring at the moment it was created.
            this.expiresAt = Math.max(this.createdAt, expiresAt);
            // A null job or the word ANY, in any case, means no requirement and is stored as an
            // empty string. Any other job is trimmed and lowercased, so " Miner " becomes "miner".
            this.requiredJob = requiredJob == null || requiredJob.equalsIgnoreCase("ANY")
                    ? ""
                    : requiredJob.trim().toLowerCase(Locale.ROOT);
            // The level is forced to 0 when there is no job requirement and to at least 1 when
            // there is one. Example: job "miner" with level 0 becomes level 1.
            this.requiredLevel = this.requiredJob.isBlank() ? 0 : Math.max(1, requiredLevel);
            this.status = status == null ? ProfessionOrderStatus.OPEN : status;
        }

        public boolean isCompanyOrder() {
            return !this.companyName.isBlank();
        }

        public boolean hasJobRequirement() {
            return !this.requiredJob.isBlank();
        }

        /**
         * How much still has to be delivered, never below zero.
         */
        public int remainingToDeliver() {
            return Math.max(0, requestedAmount - deliveredAmount);
        }

        /**
         * Amount delivered but not yet counted as collected. The constructor keeps collectedAmount
         * no higher than deliveredAmount.
         */
        public int availableToCollect() {
            return Math.max(0, deliveredAmount - collectedAmount);
        }
    }

    /**
     * Order id to order. loadPlayerData fills it from profession_marketplace, and each save writes
     * every entry and deletes rows whose id is no longer here.
     */
    public final ConcurrentHashMap<Long, ProfessionOrder> professionOrders = new ConcurrentHashMap<>();
    /**
     * Seeded from the current time in milliseconds and raised by loadPlayerData to at least the
     * highest stored id, so new ids come after every loaded one.
     */
    private final AtomicLong nextProfessionOrderId = new AtomicLong(System.currentTimeMillis());

    /**
     * Atomic increment, so concurrent callers each get a different id.
     */
    public long nextProfessionOrderId() {
        return nextProfessionOrderId.incrementAndGet();
    }

    // --- AUCTION HOUSE ---
    public static class AhItem {
        public int id;
        public UUID seller;
        public ItemStack item;
        public double price;
        /**
         * Expiry time in epoch milliseconds. A value of 0 or less means the listing never expires,
         * both in removeExpiredAuctions and in getActiveAuctions.
         */
        public long expire;
        public AhItem(int id, UUID seller, ItemStack item, double price, long expire) {
            this.id = id; this.seller = seller; this.item = item; this.price = price; this.expire = expire;
        }
    }
    /**
     * Copy-on-write, so the loops in removeExpiredAuctions and createSnapshot run over a fixed
     * snapshot of the list and removing an element during the loop cannot break iteration.
     */
    public List<AhItem> ahItems = new CopyOnWriteArrayList<>();
    /**
     * Next listing id. loadPlayerData raises it to one more than the highest stored id. It is a
     * plain int with no synchronization here.
     */
    public int nextAhId = 1;

    // --- HISTORIAL PERSISTENTE DE COMPRAS DEL AUCTION HOUSE ---
    public static class AuctionSale {
        public final long saleId;
        public final int auctionId;
        public final UUID seller;
        public final UUID buyer;
        public final ItemStack item;
        /**
         * Taken from the item's type name so the price statistics can compare it with
         * Material.name() without deserializing the item again.
         */
        public final String material;
        public final int amount;
        public final double price;
        public final long soldAt;

        public AuctionSale(long saleId, int auctionId, UUID seller, UUID buyer, ItemStack item,
                           double price, long soldAt) {
            this.saleId = saleId;
            this.auctionId = auctionId;
            this.seller = seller;
            this.buyer = buyer;
            // A null item becomes a single STONE stack, and other items are cloned, so later
            // changes to the listing's stack do not alter the recorded sale.
            this.item = item == null ? new ItemStack(Material.STONE) : item.clone();
            this.material = this.item.getType().name();
            // Never below 1, which keeps the per-unit price division in getAverageAuctionUnitPrice
            // well defined.
            this.amount = Math.max(1, this.item.getAmount());
            this.price = price;
            this.soldAt = soldAt;
        }
    }

    /**
     * Newest sale first: recordAuctionSale inserts at the front and loadPlayerData reads in
     * descending sold_at order. trimAuctionSalesMemory cuts the tail, which drops the oldest
     * sales.
     */
    private final List<AuctionSale> auctionSales = new CopyOnWriteArrayList<>();
    /**
     * Seeded from the current time in milliseconds times 1000 and raised by loadPlayerData to the
     * largest stored sale id, so new ids keep growing past the loaded ones.
     */
    private final AtomicLong nextSaleId = new AtomicLong(System.currentTimeMillis() * 1000L);

    // --- MAYOR & GLOBAL EVENTS ---
    public volatile UUID currentMayor = null;
    /**
     * Stored as a fraction, not a percent. On load, finitePercentage clamps it to at most 1.0 and
     * uses 0.05 for negative or non-finite values.
     */
    public volatile double serverTaxRate = 0.05;
    public volatile double serverTaxVault = 0.0;
    /**
     * This and the following state strings are opaque text owned by other managers. Each is saved
     * as its own system_data row and restored as "" when the stored value is null.
     */
    public volatile String serverContractsV2State = "";
    public volatile String mayorState = "";
    public volatile String cityTreasuryState = "";
    public volatile String mayorPolicyState = "";
    public volatile String mayorCivicState = "";
    public volatile String mayorHistoryState = "";
    /**
     * Candidate UUID to vote count. resolveElection's fallback path picks the winner from it and
     * then clears it. It is not part of the snapshot, so it is never saved.
     */
    public ConcurrentHashMap<UUID, Integer> mayoralCandidates = new ConcurrentHashMap<>();
    public Set<UUID> hasVoted = ConcurrentHashMap.newKeySet();
    public volatile boolean electionResolved = false;

    /**
     * A company and all of its settings. Only the core fields map to companies table columns;
     * everything from companyXp down, plus permissions and roles, is packed by createSnapshot into
     * the YAML stored in the vault column. Members and shares go to their own tables.
     */
    public static class Company {
        public String name; public UUID owner; public List<UUID> members = new ArrayList<>();
        public HashMap<UUID, String> roles = new HashMap<>(); public double bank = 0; public int level = 1;
        public Location hq = null; public double taxRate = 0.05; public double dailyPayroll = 0;
        public long lastPayroll = 0; public String specialization = "NONE";
        public long boosterEndTime = 0; public long sabotagedUntil = 0; public int coopProgress = 0;
        /**
         * A fixed 54-slot array. Loading fills at most 54 slots and ignores stored entries that
         * are not ItemStacks.
         */
        public int coopTarget = 5000; public ItemStack[] vault = new ItemStack[54];
        /**
         * Holder to share count. Holders do not have to be members, which is why company_shares is
         * saved separately from company_members.
         */
        public HashMap<UUID, Integer> shares = new HashMap<>(); public int sharesForSale = 0; public double sharePrice = 0.0;

        // Empire, analytics and contracts
        public long companyXp = 0;
        public double totalEarned = 0;
        public int completedContracts = 0;
        public long lastActivity = System.currentTimeMillis();
        public int activityScore = 0;
        public double dynamicShareValue = 0;
        public List<CompanyContract> contracts = new ArrayList<>();
        public String contractsV2State = "";
        public List<String> logs = new ArrayList<>();

        // Roles and permissions
        public HashMap<String, Boolean> permissions = new HashMap<>();
        /**
         * Custom role names beside the built-in ones. OWNER is not in the list but is always
         * handled by role name in hasPerm and priorityOf.
         */
        public List<String> roleList = new ArrayList<>(Arrays.asList("MANAGER", "MEMBER"));
        public HashMap<String, String> roleColors = new HashMap<>();
        public HashMap<String, Integer> rolePriority = new HashMap<>();

        // Individual salaries and profit sharing by role
        public HashMap<String, Double> roleSalaries = new HashMap<>();
        /**
         * Profit share per role. Loading caps each value at 100 and turns negative or non-finite
         * ones into 0.
         */
        public HashMap<String, Double> roleProfitShares = new HashMap<>();

        // Indicadores por jugador dentro de la empresa
        public HashMap<UUID, Long> memberJoinedAt = new HashMap<>();
        public HashMap<UUID, Long> memberLastActivity = new HashMap<>();
        public HashMap<UUID, Double> memberCompanyEarnings = new HashMap<>();
        public HashMap<UUID, Long> memberCompanyXp = new HashMap<>();
        public HashMap<UUID, Long> memberContractProgress = new HashMap<>();
        public HashMap<UUID, Double> memberSalaryReceived = new HashMap<>();
        public double totalPayrollPaid = 0;
        public double totalProfitSharePaid = 0;

        // Empresa statistics
        public List<CompanyMoneyEvent> earningEvents = new ArrayList<>();
        public List<CompanyBankSnapshot> bankHistory = new ArrayList<>();
        public long lastStatisticsCleanup = 0;

        /**
         * Starts the owner as the only member, with role OWNER and 100 shares. Permission keys
         * have the form lowercase role, underscore, permission; managers get most rights by
         * default and members none. Stored perm_ entries override these defaults when the company
         * is loaded.
         */
        public Company(String name, UUID owner) {
            this.name = name; this.owner = owner;
            this.members.add(owner); this.roles.put(owner, "OWNER"); this.shares.put(owner, 100);
            this.memberJoinedAt.put(owner, System.currentTimeMillis());
            this.permissions.put("manager_invite", true); this.permissions.put("manager_kick", true);
            this.permissions.put("manager_booster", true); this.permissions.put("manager_dividends", true);
            this.permissions.put("manager_vault", true); this.permissions.put("manager_bank", true);
            this.permissions.put("manager_hq", true); this.permissions.put("manager_upgrade", true);
            this.permissions.put("manager_stocks", true); this.permissions.put("manager_contracts", true);
            this.permissions.put("manager_disband", false); this.permissions.put("manager_logs", true);
            this.permissions.put("manager_bonus", true);

            this.permissions.put("member_invite", false); this.permissions.put("member_vault", false);
            this.permissions.put("member_bank", false); this.permissions.put("member_hq", false);
            this.permissions.put("member_upgrade", false); this.permissions.put("member_stocks", false);
            this.permissions.put("member_contracts", false); this.permissions.put("member_disband", false);

            this.roleColors.put("OWNER", "§6");
            this.roleColors.put("MANAGER", "§b");
            this.roleColors.put("MEMBER", "§7");

            this.rolePriority.put("OWNER", 100);
            this.rolePriority.put("MANAGER", 50);
            this.rolePriority.put("MEMBER", 10);
        }

        /**
         * OWNER passes every check. Any other role is looked up as a lowercased key, and an
         * unknown role or permission is denied. Example: MANAGER with "vault" reads manager_vault,
         * true by default; MEMBER with "vault" reads member_vault, false. A UUID without a role
         * counts as MEMBER.
         */
        public boolean hasPerm(UUID p, String perm) {
            String role = roles.getOrDefault(p, "MEMBER");
            if (role.equals("OWNER")) return true;
            return permissions.getOrDefault(role.toLowerCase() + "_" + perm, false);
        }

        /**
         * The role is uppercased before lookup. A role with no priority entry gets 100 if it is
         * OWNER and 0 otherwise. Example: a custom role TRADER with no entry gets 0, ranking below
         * MEMBER's default 10.
         */
        public int priorityOf(UUID uuid) {
            String role = roles.getOrDefault(uuid, "MEMBER").toUpperCase(Locale.ROOT);
            return rolePriority.getOrDefault(role, role.equals("OWNER") ? 100 : 0);
        }
    }

    /**
     * One earnings record, saved in the vault YAML under statistics.earnings-events.
     */
    public record CompanyMoneyEvent(long timestamp, double amount) {}
    public record CompanyBankSnapshot(long timestamp, double bank) {}

    /**
     * A company contract with numeric target and progress. Saved in the vault YAML under contracts
     * with its index as the key.
     */
    public static class CompanyContract {
        public String id; public String type; public String displayName;
        public double target; public double progress;
        public double rewardBank; public long rewardXp; public long expiresAt;

        public CompanyContract(String id, String type, String displayName,
                               double target, double progress, double rewardBank,
                               long rewardXp, long expiresAt) {
            this.id = id;
            this.type = type;
            this.displayName = displayName;
            this.target = target;
            this.progress = progress;
            this.rewardBank = rewardBank;
            this.rewardXp = rewardXp;
            this.expiresAt = expiresAt;
        }

        /**
         * Loaded contracts always have a target of at least 1, so a contract with zero progress
         * never counts as completed right after loading.
         */
        public boolean completed() { return progress >= target; }
    }

    /**
     * Maps NaN, both infinities and negative values to 0, so corrupt or hand-edited money values
     * load as zero instead of spreading through later sums.
     */
    private static double finiteNonNegative(double value) {
        return Double.isFinite(value) && value >= 0.0 ? value : 0.0;
    }

    /**
     * Keeps a fraction within 0 to 1. Values above 1 are capped, while negative or non-finite
     * values use the fallback instead of being clamped. Example: 1.5 gives 1.0, and -0.2 with
     * fallback 0.05 gives 0.05.
     */
    private static double finitePercentage(double value, double fallback) {
        if (!Double.isFinite(value) || value < 0.0) return fallback;
        return Math.min(1.0, value);
    }

    /**
     * The map-key form for company names: trimmed and lowercased with the root locale, so " Miners
     * " and "miners" point at the same company. Null becomes "".
     */
    public static String normalizeCompanyName(String input) {
        if (input == null) return "";
        return input.trim().toLowerCase(Locale.ROOT);
    }

    /**
     * Trims, then removes every character except ASCII letters, digits, underscore and hyphen.
     * Example: " Gold Corp! " becomes "GoldCorp". Null becomes "".
     */
    public static String sanitizeCompanyDisplayName(String input) {
        if (input == null) return "";
        return input.trim().replaceAll("[^A-Za-z0-9_\\-]", "");
    }

    public Company getCompany(String input) {
        return companies.get(normalizeCompanyName(input));
    }

    /**
     * Tries the cache first and trusts an entry only if that company still lists the UUID as a
     * member, dropping stale entries. Otherwise it falls back to the player's stored company
     * field, which is not checked against the member list, and caches that result. Returns null
     * when neither path finds an existing company.
     */
    public Company getCompanyByMember(UUID uuid) {
        String companyKey = companyByMemberCache.get(uuid);
        if (companyKey != null) {
            Company cached = companies.get(companyKey);
            if (cached != null && cached.members.contains(uuid)) return cached;
            companyByMemberCache.remove(uuid);
        }
        JobPlayer player = jobPlayers.get(uuid);
        if (player != null && player.company != null && !player.company.isEmpty()) {
            companyKey = normalizeCompanyName(player.company);
            Company company = companies.get(companyKey);
            if (company != null) {
                companyByMemberCache.put(uuid, companyKey);
                return company;
            }
        }
        return null;
    }

    /**
     * Two passes: company member lists first, then each player's company field. Because the second
     * pass writes later, a player's own field wins wherever the two disagree.
     */
    public void rebuildCompanyMemberCache() {
        companyByMemberCache.clear();
        for (Map.Entry<String, Company> entry : companies.entrySet()) {
            String key = normalizeCompanyName(entry.getKey());
            for (UUID member : entry.getValue().members) {
                companyByMemberCache.put(member, key);
            }
        }
        for (Map.Entry<UUID, JobPlayer> entry : jobPlayers.entrySet()) {
            if (entry.getValue().company != null && !entry.getValue().company.isEmpty()) {
                companyByMemberCache.put(entry.getKey(), normalizeCompanyName(entry.getValue().company));
            }
        }
    }

    /**
     * Removes the company from memory, releases its vault lock, clears the company field of every
     * player who named it, drops invites to it, rebuilds the cache and requests a debounced save.
     * The database rows disappear during that save through deleteStaleCompanies, which only runs
     * once a complete load has finished. Returns false for a blank or unknown name.
     */
    public boolean deleteCompany(String companyName) {
        String companyKey = normalizeCompanyName(companyName);
        if (companyKey.isEmpty()) return false;
        Company removed = companies.remove(companyKey);
        if (removed == null) return false;
        if (plugin.getCompanyManager() != null) {
            plugin.getCompanyManager().releaseVaultLock(companyKey);
        }
        for (JobPlayer player : jobPlayers.values()) {
            if (player.company != null && normalizeCompanyName(player.company).equals(companyKey)) {
                player.company = "";
            }
        }
        companyInvites.entrySet().removeIf(entry -> normalizeCompanyName(entry.getValue()).equals(companyKey));
        rebuildCompanyMemberCache();
        savePlayerData();
        return true;
    }

    // Expired listings are only returned to sellers who are currently online.
    public boolean removeExpiredAuctions() {
        // An expired listing is handed back only if this call's remove succeeded, so a listing
        // removed elsewhere at the same moment is not returned twice. Items that do not fit in the
        // inventory drop at the seller's feet. Listings of offline sellers stay in the list until
        // a later pass finds the seller online.
        long now = System.currentTimeMillis();
        boolean changed = false;
        for (AhItem auction : ahItems) {
            if (auction.expire <= 0L || auction.expire > now) continue;
            Player seller = Bukkit.getPlayer(auction.seller);
            if (seller != null && seller.isOnline() && ahItems.remove(auction)) {
                Map<Integer, ItemStack> leftovers = seller.getInventory().addItem(auction.item.clone());
                leftovers.values().forEach(item -> seller.getWorld().dropItemNaturally(seller.getLocation(), item));
                seller.sendMessage(Lang.get("ah_expired_returned"));
                changed = true;
            }
        }
        return changed;
    }

    /**
     * Leaves out listings that are expired but not yet returned, while removeExpiredAuctions keeps
     * them in ahItems until their seller is online.
     */
    public List<AhItem> getActiveAuctions() {
        long now = System.currentTimeMillis();
        List<AhItem> active = new ArrayList<>();
        for (AhItem auction : ahItems) {
            if (auction.expire > 0L && auction.expire <= now) continue;
            active.add(auction);
        }
        return active;
    }

    /**
     * Records the sale in memory first, so statistics see it at once. The row is then written on
     * an async thread under dbWriteLock, with the item stored as YAML under key "i". Any failure
     * while writing is only logged, so the sale can be missing from the database while it is still
     * in memory.
     */
    public void recordAuctionSale(AhItem auction, UUID buyer) {
        if (auction == null || buyer == null || auction.item == null) return;
        long now = System.currentTimeMillis();
        AuctionSale sale = new AuctionSale(nextSaleId.incrementAndGet(), auction.id, auction.seller, buyer,
                auction.item, auction.price, now);
        auctionSales.add(0, sale);
        trimAuctionSalesMemory();
        SchedulerUtil.runAsync(plugin, () -> {
            synchronized (dbWriteLock) {
                if (connection == null) return;
                try (PreparedStatement ps = connection.prepareStatement("INSERT INTO auction_sales (sale_id, auction_id, seller, buyer, material, item, amount, price, sold_at) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)")) {
                    YamlConfiguration yaml = new YamlConfiguration();
                    yaml.set("i", sale.item);
                    ps.setLong(1, sale.saleId);
                    ps.setInt(2, sale.auctionId);
                    ps.setString(3, sale.seller.toString());
                    ps.setString(4, sale.buyer.toString());
                    ps.setString(5, sale.material);
                    ps.setString(6, yaml.saveToString());
                    ps.setInt(7, sale.amount);
                    ps.setDouble(8, sale.price);
                    ps.setLong(9, sale.soldAt);
                    ps.executeUpdate();
                    // Old rows are purged after every recorded sale, while dbWriteLock is still
                    // held, because this method only runs here.
                    cleanupOldAuctionSales();
                } catch (Exception ex) {
                    plugin.getLogger().warning("Could not persist auction sale #" + sale.saleId + ": " + ex.getMessage());
                }
            }
        });
    }

    public List<AuctionSale> getRecentAuctionSales() {
        return new ArrayList<>(auctionSales);
    }

    /**
     * Averages per-sale unit prices rather than dividing total money by total items. Example: 10
     * items sold for 50 and 1 item for 9 give (5 + 9) / 2 = 7, not 59 / 11. Only the in-memory
     * history is used, which trimAuctionSalesMemory caps.
     */
    public double getAverageAuctionUnitPrice(Material material, int days) {
        if (material == null) return 0.0;
        // One day is 86,400,000 ms. The int day count times a long literal is computed in long
        // arithmetic, and days below 1 count as 1.
        long cutoff = System.currentTimeMillis() - Math.max(1, days) * 86400000L;
        double total = 0.0;
        int count = 0;
        for (AuctionSale sale : auctionSales) {
            if (sale.soldAt >= cutoff && sale.material.equals(material.name()) && sale.amount > 0) {
                total += sale.price / sale.amount;
                count++;
            }
        }
        return count == 0 ? 0.0 : total / count;
    }

    /**
     * Counts sales, not items, so a single sale of 64 items adds 1.
     */
    public int getAuctionSaleCount(Material material, int days) {
        if (material == null) return 0;
        long cutoff = System.currentTimeMillis() - Math.max(1, days) * 86400000L;
        int count = 0;
        for (AuctionSale sale : auctionSales) {
            if (sale.soldAt >= cutoff && sale.material.equals(material.name())) count++;
        }
        return count;
    }

    /**
     * The configured cap cannot go below 100 (default 1000). The oldest sales are removed from the
     * end of the list until the size fits.
     */
    private void trimAuctionSalesMemory() {
        int max = Math.max(100, plugin.getConfigManager().getSettings().getInt("auctionhouse.history.max-memory-entries", 1000));
        while (auctionSales.size() > max) {
            auctionSales.remove(auctionSales.size() - 1);
        }
    }

    /**
     * Deletes database rows older than the retention period, at least 1 day and 90 by default.
     * This trims only the table and leaves the in-memory list unchanged.
     */
    private void cleanupOldAuctionSales() throws SQLException {
        int retentionDays = Math.max(1, plugin.getConfigManager().getSettings().getInt("auctionhouse.history.retention-days", 90));
        long cutoff = System.currentTimeMillis() - retentionDays * 86400000L;
        try (PreparedStatement ps = connection.prepareStatement("DELETE FROM auction_sales WHERE sold_at < ?")) {
            ps.setLong(1, cutoff);
            ps.executeUpdate();
        }
    }

    // --- CONSTRUCTOR ---
    public DataManager(JobSystem plugin) {
        // The order matters: initFiles loads job configs and tracked materials, connectDatabase
        // must run before either load, and the 12000-tick timer starts last. If the connection
        // fails, both loads return early and dataLoaded stays false, so later saves never delete
        // stale rows.
        this.plugin = plugin;
        initFiles();
        connectDatabase();
        loadPlayerData();
        loadPlacedBlocks();

        // Auto-save every 10 minutes.
        SchedulerUtil.runGlobalTimer(plugin, this::savePlayerData, 12000L, 12000L);
    }

    // --- DATABASE CONNECTION ---
    public boolean isDatabaseConnected() {
        // Reports false when there is no connection or when asking about its state throws.
        try {
            return connection != null && !connection.isClosed();
        } catch (SQLException ex) {
            return false;
        }
    }

    /**
     * Any value of database.type other than mysql means SQLite, stored as database.db in the
     * plugin folder. After connecting it creates every table, builds the indexes and runs
     * migrations. Every failure ends in one log line and may leave connection null or half set up.
     * saveSnapshot also calls this to reconnect.
     */
    private void connectDatabase() {
        try {
            String type = plugin.getConfigManager().getSettings().getString("database.type", "sqlite").toLowerCase();
            if (type.equals("mysql")) {
                String host = plugin.getConfigManager().getSettings().getString("database.mysql.host", "localhost");
                int port = plugin.getConfigManager().getSettings().getInt("database.mysql.port", 3306);
                String db = plugin.getConfigManager().getSettings().getString("database.mysql.database", "jobsystem");
                String user = plugin.getConfigManager().getSettings().getString("database.mysql.username", "root");
                String pass = plugin.getConfigManager().getSettings().getString("database.mysql.password", "");
                boolean ssl = plugin.getConfigManager().getSettings().getBoolean("database.mysql.useSSL", false);

                // Tries the current MySQL driver class first and the older class name second. If
                // both are missing, the second ClassNotFoundException reaches the outer catch.
                try {
                    Class.forName("com.mysql.cj.jdbc.Driver");
                } catch (ClassNotFoundException e) {
                    Class.forName("com.mysql.jdbc.Driver");
                }

                // The host, port, database and SSL flag from config are joined into the JDBC URL
                // with autoReconnect=true.
                String url = "jdbc:mysql://" + host + ":" + port + "/" + db + "?useSSL=" + ssl + "&autoReconnect=true";
                connection = DriverManager.getConnection(url, user, pass);
                plugin.getLogger().info("Connected to MySQL Database!");
            } else {
                Class.forName("org.sqlite.JDBC");
                File dbFile = new File(plugin.getDataFolder(), "database.db");
                connection = DriverManager.getConnection("jdbc:sqlite:" + dbFile.getAbsolutePath());
                plugin.getLogger().info("Connected to SQLite Database!");
            }

            // Fresh databases get every current column here. For tables that already exist, IF NOT
            // EXISTS leaves them unchanged, and the migrations add the newer columns instead.
            try (Statement stmt = connection.createStatement()) {
                stmt.execute("CREATE TABLE IF NOT EXISTS system_data (`key` VARCHAR(100) PRIMARY KEY, `value` TEXT)");
                stmt.execute("CREATE TABLE IF NOT EXISTS players (uuid VARCHAR(36) PRIMARY KEY, employees INTEGER, bank REAL, company VARCHAR(100), bp TEXT, milestones TEXT, talents TEXT, explored TEXT, explorer_biomes TEXT, explorer_dimensions TEXT, explorer_structures TEXT, explorer_streak INTEGER DEFAULT 0)");
                stmt.execute("CREATE TABLE IF NOT EXISTS player_jobs (uuid VARCHAR(36), job VARCHAR(50), xp INTEGER, prestige INTEGER, s1 INTEGER, s2 INTEGER, s3 INTEGER, s4 INTEGER, s5 INTEGER, s6 INTEGER, PRIMARY KEY(uuid, job))");
                stmt.execute("CREATE TABLE IF NOT EXISTS player_quests (uuid VARCHAR(36) PRIMARY KEY, prog TEXT, claim TEXT, last_date VARCHAR(50), streak INTEGER)");
                stmt.execute("CREATE TABLE IF NOT EXISTS player_daily (uuid VARCHAR(36) PRIMARY KEY, last_claim VARCHAR(50), streak INTEGER)");
                stmt.execute("CREATE TABLE IF NOT EXISTS player_story (uuid VARCHAR(36), job VARCHAR(50), stage INTEGER, progress INTEGER, PRIMARY KEY(uuid, job))");
                stmt.execute("CREATE TABLE IF NOT EXISTS player_statistics (uuid VARCHAR(36) PRIMARY KEY, state TEXT)");
                stmt.execute("CREATE TABLE IF NOT EXISTS companies (name VARCHAR(100) PRIMARY KEY, owner VARCHAR(36), bank REAL, level INTEGER, taxRate REAL, payroll REAL, spec VARCHAR(50), booster BIGINT, sabotaged BIGINT, coopP INTEGER, coopT INTEGER, hq TEXT, sharesForSale INTEGER, sharePrice REAL, vault TEXT)");
                stmt.execute("CREATE TABLE IF NOT EXISTS company_members (company VARCHAR(100), uuid VARCHAR(36), role VARCHAR(50), shares INTEGER, PRIMARY KEY(company, uuid))");
                stmt.execute("CREATE TABLE IF NOT EXISTS company_shares (company VARCHAR(100), uuid VARCHAR(36), shares INTEGER, PRIMARY KEY(company, uuid))");
                stmt.execute("CREATE TABLE IF NOT EXISTS auctions (id INTEGER PRIMARY KEY, seller VARCHAR(36), item TEXT, price REAL, expire BIGINT)");
                stmt.execute("CREATE TABLE IF NOT EXISTS auction_sales (sale_id BIGINT PRIMARY KEY, auction_id INTEGER, seller VARCHAR(36), buyer VARCHAR(36), material VARCHAR(100), item TEXT, amount INTEGER, price REAL, sold_at BIGINT)");
                stmt.execute("CREATE TABLE IF NOT EXISTS profession_marketplace (id BIGINT PRIMARY KEY, creator VARCHAR(36), worker VARCHAR(36), material VARCHAR(100), requested INTEGER, delivered INTEGER, collected INTEGER, reward REAL, created_at BIGINT, expires_at BIGINT, status VARCHAR(20), company VARCHAR(100), required_job VARCHAR(50), required_level INTEGER DEFAULT 0)");
                stmt.execute("CREATE TABLE IF NOT EXISTS player_achievement_claims (uuid VARCHAR(36), achievement VARCHAR(128), claimed_at BIGINT, PRIMARY KEY(uuid, achievement))");
                stmt.execute("CREATE TABLE IF NOT EXISTS placed_blocks (world VARCHAR(36) NOT NULL, x INTEGER NOT NULL, y INTEGER NOT NULL, z INTEGER NOT NULL, PRIMARY KEY (world, x, y, z))");
            }

            // Indexes are attempted before migrations. Failures are ignored, so on an older table
            // missing a newer column the matching index simply fails here.
            createPerformanceIndexes();
            runMigrations();
        } catch (Exception e) { plugin.getLogger().severe("Database Error: " + e.getMessage()); }
    }

    /**
     * Runs each step whose number is above the stored version. Each step stores its own version,
     * so if one throws, the version stays at the last finished step and the next start resumes
     * there. Example: stored 11 runs steps 12, 13 and 14, then writes 14.
     */
    private void runMigrations() {
        int version = getSchemaVersion();
        try {
            if (version < 1) migrateToV1();
            if (version < 2) migrateToV2();
            if (version < 3) migrateToV3();
            if (version < 4) migrateToV4();
            if (version < 5) migrateToV5();
            if (version < 6) migrateToV6();
            if (version < 7) migrateToV7();
            if (version < 8) migrateToV8();
            if (version < 9) migrateToV9();
            if (version < 10) migrateToV10();
            if (version < 11) migrateToV11();
            if (version < 12) migrateToV12();
            if (version < 13) migrateToV13();
            if (version < 14) migrateToV14();
            setSchemaVersion(CURRENT_SCHEMA_VERSION);
        } catch (SQLException e) {
            plugin.getLogger().severe("Database migration failed: " + e.getMessage());
        }
    }

    /**
     * Returns 0 when the row is missing, not a number, or the query fails, which makes every
     * migration run. The migrations survive that because their table and index creation either
     * uses IF NOT EXISTS or ignores errors.
     */
    private int getSchemaVersion() {
        try (PreparedStatement ps = connection.prepareStatement("SELECT `value` FROM system_data WHERE `key` = ?")) {
            ps.setString(1, "schema_version");
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) return Integer.parseInt(rs.getString("value"));
            }
        } catch (Exception ignored) {
        }
        return 0;
    }

    /**
     * Upserts the single schema_version row. REPLACE INTO is accepted by both MySQL and SQLite, so
     * no branch on database type is needed here.
     */
    private void setSchemaVersion(int version) throws SQLException {
        try (PreparedStatement ps = connection.prepareStatement("REPLACE INTO system_data (`key`, `value`) VALUES (?, ?)")) {
            ps.setString(1, "schema_version");
            ps.setString(2, String.valueOf(version));
            ps.executeUpdate();
        }
    }

    /**
     * Marks the base schema without changing anything, since connectDatabase has already created
     * the tables.
     */
    private void migrateToV1() throws SQLException {
        plugin.getLogger().info("Applying database migration v1...");
        setSchemaVersion(1);
    }

    /**
     * Each ALTER is tried on its own and its error ignored, so a column that already exists, as in
     * tables freshly created with s4 to s6, does not stop the others.
     */
    private void migrateToV2() throws SQLException {
        plugin.getLogger().info("Applying database migration v2: player skill columns...");
        try (Statement stmt = connection.createStatement()) {
            try { stmt.execute("ALTER TABLE player_jobs ADD COLUMN s4 INTEGER DEFAULT 0"); } catch (SQLException ignored) {}
            try { stmt.execute("ALTER TABLE player_jobs ADD COLUMN s5 INTEGER DEFAULT 0"); } catch (SQLException ignored) {}
            try { stmt.execute("ALTER TABLE player_jobs ADD COLUMN s6 INTEGER DEFAULT 0"); } catch (SQLException ignored) {}
        }
        setSchemaVersion(2);
    }

    private void migrateToV3() throws SQLException {
        plugin.getLogger().info("Applying database migration v3: normalized company references...");
        try (Statement stmt = connection.createStatement()) {
            tryCreateIndex(stmt, "CREATE INDEX idx_company_members_uuid ON company_members(uuid)");
            tryCreateIndex(stmt, "CREATE INDEX idx_company_shares_uuid ON company_shares(uuid)");
            tryCreateIndex(stmt, "CREATE INDEX idx_company_shares_company ON company_shares(company)");
        }
        setSchemaVersion(3);
    }

    private void migrateToV4() throws SQLException {
        plugin.getLogger().info("Applying database migration v4: milestones and prestige talents...");
        try (Statement stmt = connection.createStatement()) {
            try { stmt.execute("ALTER TABLE players ADD COLUMN milestones TEXT"); } catch (SQLException ignored) {}
            try { stmt.execute("ALTER TABLE players ADD COLUMN talents TEXT"); } catch (SQLException ignored) {}
        }
        setSchemaVersion(4);
    }

    private void migrateToV5() throws SQLException {
        plugin.getLogger().info("Applying database migration v5: explorer progress...");
        try (Statement stmt = connection.createStatement()) {
            try { stmt.execute("ALTER TABLE players ADD COLUMN explored TEXT"); } catch (SQLException ignored) {}
        }
        setSchemaVersion(5);
    }

    /**
     * Runs the same index set as connectDatabase, a second attempt that succeeds once the earlier
     * migrations have added the needed columns.
     */
    private void migrateToV6() throws SQLException {
        plugin.getLogger().info("Applying database migration v6: database performance indexes...");
        createPerformanceIndexes();
        setSchemaVersion(6);
    }

    private void migrateToV7() throws SQLException {
        plugin.getLogger().info("Applying database migration v7: advanced explorer progress...");
        try (Statement stmt = connection.createStatement()) {
            try { stmt.execute("ALTER TABLE players ADD COLUMN explorer_biomes TEXT"); } catch (SQLException ignored) {}
            try { stmt.execute("ALTER TABLE players ADD COLUMN explorer_dimensions TEXT"); } catch (SQLException ignored) {}
            try { stmt.execute("ALTER TABLE players ADD COLUMN explorer_structures TEXT"); } catch (SQLException ignored) {}
            try { stmt.execute("ALTER TABLE players ADD COLUMN explorer_streak INTEGER DEFAULT 0"); } catch (SQLException ignored) {}
        }
        setSchemaVersion(7);
    }

    /**
     * Creates the shareholder table for databases that predate it. loadPlayerData still reads the
     * old shares column from company_members and lets company_shares override it.
     */
    private void migrateToV8() throws SQLException {
        plugin.getLogger().info("Applying database migration v8: separate company shareholders...");
        try (Statement stmt = connection.createStatement()) {
            stmt.execute("CREATE TABLE IF NOT EXISTS company_shares (company VARCHAR(100), uuid VARCHAR(36), shares INTEGER, PRIMARY KEY(company, uuid))");
            tryCreateIndex(stmt, "CREATE INDEX idx_company_shares_uuid ON company_shares(uuid)");
            tryCreateIndex(stmt, "CREATE INDEX idx_company_shares_company ON company_shares(company)");
        }
        setSchemaVersion(8);
    }


    /**
     * Records the version only. The empire fields live in the vault YAML, so the table shape does
     * not change.
     */
    private void migrateToV9() throws SQLException {
        plugin.getLogger().info("Applying database migration v9: company empire metadata stored in company vault payload...");
        // The company table remains backwards-compatible: empire data is stored in the existing vault YAML payload.
        setSchemaVersion(9);
    }

    private void migrateToV10() throws SQLException {
        plugin.getLogger().info("Applying database migration v10: company payroll/log metadata stored in company vault payload...");
        // Backwards-compatible: payroll/log fields are stored inside the existing vault YAML payload.
        setSchemaVersion(10);
    }

    private void migrateToV11() throws SQLException {
        plugin.getLogger().info("Applying database migration v11: persistent job streaks and player statistics...");
        try (Statement stmt = connection.createStatement()) {
            stmt.execute("CREATE TABLE IF NOT EXISTS player_statistics (uuid VARCHAR(36) PRIMARY KEY, state TEXT)");
        }
        setSchemaVersion(11);
    }

    /**
     * Older databases get the marketplace table with every current column, so migrateToV14 later
     * finds its columns already there and ignores the errors.
     */
    private void migrateToV12() throws SQLException {
        plugin.getLogger().info("Applying database migration v12: profession marketplace orders...");
        try (Statement stmt = connection.createStatement()) {
            stmt.execute("CREATE TABLE IF NOT EXISTS profession_marketplace (id BIGINT PRIMARY KEY, creator VARCHAR(36), worker VARCHAR(36), material VARCHAR(100), requested INTEGER, delivered INTEGER, collected INTEGER, reward REAL, created_at BIGINT, expires_at BIGINT, status VARCHAR(20), company VARCHAR(100), required_job VARCHAR(50), required_level INTEGER DEFAULT 0)");
            tryCreateIndex(stmt, "CREATE INDEX idx_profession_marketplace_status ON profession_marketplace(status)");
            tryCreateIndex(stmt, "CREATE INDEX idx_profession_marketplace_creator ON profession_marketplace(creator)");
            tryCreateIndex(stmt, "CREATE INDEX idx_profession_marketplace_worker ON profession_marketplace(worker)");
            tryCreateIndex(stmt, "CREATE INDEX idx_profession_marketplace_expire ON profession_marketplace(expires_at)");
            tryCreateIndex(stmt, "CREATE INDEX idx_profession_marketplace_company ON profession_marketplace(company)");
            tryCreateIndex(stmt, "CREATE INDEX idx_profession_marketplace_required_job ON profession_marketplace(required_job)");
        }
        setSchemaVersion(12);
    }

    private void migrateToV13() throws SQLException {
        plugin.getLogger().info("Applying database migration v13: durable achievement claim ledger...");
        try (Statement stmt = connection.createStatement()) {
            stmt.execute("CREATE TABLE IF NOT EXISTS player_achievement_claims (uuid VARCHAR(36), achievement VARCHAR(128), claimed_at BIGINT, PRIMARY KEY(uuid, achievement))");
            tryCreateIndex(stmt, "CREATE INDEX idx_achievement_claims_uuid ON player_achievement_claims(uuid)");
        }
        setSchemaVersion(13);
    }

    /**
     * Adds the company and job-requirement columns to marketplace tables that lack them. The ALTER
     * errors raised when a column already exists are ignored.
     */
    private void migrateToV14() throws SQLException {
        plugin.getLogger().info("Applying database migration v14: profession marketplace job requirements and company orders...");
        try (Statement stmt = connection.createStatement()) {
            try { stmt.execute("ALTER TABLE profession_marketplace ADD COLUMN company VARCHAR(100)"); } catch (SQLException ignored) {}
            try { stmt.execute("ALTER TABLE profession_marketplace ADD COLUMN required_job VARCHAR(50)"); } catch (SQLException ignored) {}
            try { stmt.execute("ALTER TABLE profession_marketplace ADD COLUMN required_level INTEGER DEFAULT 0"); } catch (SQLException ignored) {}
            tryCreateIndex(stmt, "CREATE INDEX idx_profession_marketplace_company ON profession_marketplace(company)");
            tryCreateIndex(stmt, "CREATE INDEX idx_profession_marketplace_required_job ON profession_marketplace(required_job)");
        }
        setSchemaVersion(14);
    }

    /**
     * Every index is attempted independently. An index that already exists makes its CREATE fail,
     * and tryCreateIndex ignores that, so this can run on each start.
     */
    private void createPerformanceIndexes() throws SQLException {
        try (Statement stmt = connection.createStatement()) {
            tryCreateIndex(stmt, "CREATE UNIQUE INDEX idx_player_jobs_uuid_job ON player_jobs(uuid, job)");
            tryCreateIndex(stmt, "CREATE INDEX idx_player_jobs_job ON player_jobs(job)");
            tryCreateIndex(stmt, "CREATE UNIQUE INDEX idx_player_story_uuid_job ON player_story(uuid, job)");
            tryCreateIndex(stmt, "CREATE INDEX idx_players_company ON players(company)");
            tryCreateIndex(stmt, "CREATE INDEX idx_company_members_uuid ON company_members(uuid)");
            tryCreateIndex(stmt, "CREATE INDEX idx_company_members_company ON company_members(company)");
            tryCreateIndex(stmt, "CREATE INDEX idx_company_shares_uuid ON company_shares(uuid)");
            tryCreateIndex(stmt, "CREATE INDEX idx_company_shares_company ON company_shares(company)");
            tryCreateIndex(stmt, "CREATE INDEX idx_auctions_seller ON auctions(seller)");
            tryCreateIndex(stmt, "CREATE INDEX idx_auctions_expire ON auctions(expire)");
            tryCreateIndex(stmt, "CREATE INDEX idx_auction_sales_material_time ON auction_sales(material, sold_at)");
            tryCreateIndex(stmt, "CREATE INDEX idx_auction_sales_seller ON auction_sales(seller)");
            tryCreateIndex(stmt, "CREATE INDEX idx_auction_sales_buyer ON auction_sales(buyer)");
            tryCreateIndex(stmt, "CREATE INDEX idx_profession_marketplace_status ON profession_marketplace(status)");
            tryCreateIndex(stmt, "CREATE INDEX idx_profession_marketplace_creator ON profession_marketplace(creator)");
            tryCreateIndex(stmt, "CREATE INDEX idx_profession_marketplace_worker ON profession_marketplace(worker)");
            tryCreateIndex(stmt, "CREATE INDEX idx_profession_marketplace_expire ON profession_marketplace(expires_at)");
            tryCreateIndex(stmt, "CREATE INDEX idx_profession_marketplace_company ON profession_marketplace(company)");
            tryCreateIndex(stmt, "CREATE INDEX idx_profession_marketplace_required_job ON profession_marketplace(required_job)");
        }
    }

    /**
     * Ignores any SQLException, so a failure caused by something other than an existing index is
     * also silently skipped.
     */
    private void tryCreateIndex(Statement stmt, String sql) {
        try { stmt.execute(sql); } catch (SQLException ignored) {}
    }

    /**
     * Sets the flag before cancelling, so a scheduler call racing with shutdown sees it and
     * schedules nothing new. It does not wait for a save already running; closeDatabase does that
     * through savePlayerDataBlocking.
     */
    public void beginShutdown() {
        shuttingDown = true;
        synchronized (pendingPlacedBlockChanges) {
            if (pendingPlacedBlockTask != null) {
                pendingPlacedBlockTask.cancel();
                pendingPlacedBlockTask = null;
            }
        }
        synchronized (saveLock) {
            if (pendingSaveTask != null) {
                pendingSaveTask.cancel();
                pendingSaveTask = null;
            }
        }
    }

    /**
     * Writes a final snapshot and the pending block changes on the calling thread, then closes the
     * connection under dbWriteLock so no async writer is in the middle of a statement. If the
     * connection is already down, nothing is saved and only the close is attempted.
     */
    public void closeDatabase() {
        if (isDatabaseConnected()) {
            savePlayerDataBlocking();
            flushPlacedBlockChanges();
        }
        synchronized (dbWriteLock) {
            try {
                if (connection != null && !connection.isClosed()) {
                    connection.close();
                }
            } catch (SQLException ex) {
                plugin.getLogger().warning("Could not close database: " + ex.getMessage());
            }
        }
    }

    /**
     * Moves a legacy lowercase jobs folder to Jobs, copies a bundled YAML for every registered job
     * that has no file, then loads all configs. Must run before anything reads jobConfigs or the
     * tracked block materials.
     */
    private void initFiles() {
        File jobsFolder = new File(plugin.getDataFolder(), "Jobs");
        File lowercaseJobsFolder = new File(plugin.getDataFolder(), "jobs");
        // On a case-insensitive file system both names resolve to the same folder, so
        // jobsFolder.exists() is already true and nothing is moved.
        if (!jobsFolder.exists() && lowercaseJobsFolder.isDirectory()) {
            try {
                Files.move(lowercaseJobsFolder.toPath(), jobsFolder.toPath(), StandardCopyOption.REPLACE_EXISTING);
                plugin.getLogger().info("Migrated jobs/ folder to Jobs/.");
            } catch (Exception ex) {
                // If the rename fails, the .yml files are copied one by one, errors per file are
                // ignored, and the old folder is left in place.
                plugin.getLogger().warning("Could not rename jobs/ to Jobs/; copying job configs instead: " + ex.getMessage());
                jobsFolder.mkdirs();
                File[] oldFiles = lowercaseJobsFolder.listFiles((dir, name) -> name.toLowerCase(Locale.ROOT).endsWith(".yml"));
                if (oldFiles != null) {
                    for (File old : oldFiles) {
                        try {
                            Files.copy(old.toPath(), new File(jobsFolder, old.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
                        } catch (Exception ignored) {
                        }
                    }
                }
            }
        }
        if (!jobsFolder.exists() && !jobsFolder.mkdirs()) {
            plugin.getLogger().severe("Could not create Jobs directory: " + jobsFolder.getAbsolutePath());
        }

        // Copy the bundled config for every registered job that has no file yet.
        for (String job : JobRegistry.keys()) {
            File jobFile = new File(jobsFolder, job + ".yml");
            if (!jobFile.exists()) copyBundledJobResource(job, jobFile);
        }
        reloadJobConfigs();
    }

    /**
     * Looks for the resource under jobs/ first and Jobs/ second. A missing resource only logs, so
     * that job starts with no file and no entry in jobConfigs.
     */
    private void copyBundledJobResource(String job, File target) {
        String fileName = job + ".yml";
        String[] candidates = new String[] {"jobs/" + fileName, "Jobs/" + fileName};
        InputStream stream = null;
        String foundPath = null;
        for (String candidate : candidates) {
            stream = plugin.getResource(candidate);
            if (stream != null) {
                foundPath = candidate;
                break;
            }
        }
        if (stream == null) {
            plugin.getLogger().severe("Missing bundled job resource: jobs/" + fileName + " (also checked Jobs/" + fileName + "). The plugin JAR was built without its YAML resources.");
            return;
        }
        try (InputStream in = stream) {
            Files.createDirectories(target.toPath().getParent());
            Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            plugin.getLogger().info("Created Jobs/" + fileName + " from bundled resource " + foundPath + ".");
        } catch (Exception ex) {
            plugin.getLogger().severe("Could not create Jobs/" + fileName + ": " + ex.getMessage());
        }
    }

    /**
     * Rebuilds jobConfigs from every .yml file in Jobs, keyed by file name without the extension,
     * so miner.yml becomes key miner. Missing defaults are merged in and the result is pushed to
     * JobRegistry. The tracked block materials are then recomputed from each config's blocks
     * section.
     */
    public void reloadJobConfigs() {
        jobConfigs.clear();
        File jobsFolder = new File(plugin.getDataFolder(), "Jobs");
        File[] files = jobsFolder.exists() ? jobsFolder.listFiles() : null;
        if (files != null) {
            for (File file : files) {
                // The extension check is case-sensitive, so a file named MINER.YML is not loaded.
                if (file.getName().endsWith(".yml")) {
                    String jobKey = file.getName().substring(0, file.getName().length() - 4);
                    YamlConfiguration config = YamlConfiguration.loadConfiguration(file);
                    mergeMissingJobDefaults(file, jobKey, config);
                    jobConfigs.put(jobKey, config);
                }
            }
        }
        JobRegistry.reloadFromConfigs(jobConfigs);
        Set<Material> materials = new HashSet<>();
        for (YamlConfiguration config : jobConfigs.values()) {
            ConfigurationSection blocks = config.getConfigurationSection("blocks");
            if (blocks == null) continue;
            for (String key : blocks.getKeys(false)) {
                // Keys that match no material, or name a material that is not a block, are
                // skipped.
                Material type = Material.matchMaterial(key);
                if (type != null && type.isBlock()) {
                    materials.add(type);
                }
            }
        }
        materials.add(Material.ANCIENT_DEBRIS);
        trackedBlockMaterials = Set.copyOf(materials);
    }

    /**
     * Copies into the user's file every leaf key found in the bundled default but missing from the
     * user's copy, and keeps values the user already set. Section keys are skipped because their
     * leaves are copied one by one. The file is written only when something was added, and
     * failures only log.
     */
    private void mergeMissingJobDefaults(File file, String jobKey, YamlConfiguration config) {
        String fileName = jobKey + ".yml";
        InputStream stream = plugin.getResource("jobs/" + fileName);
        if (stream == null) stream = plugin.getResource("Jobs/" + fileName);
        if (stream == null) return;

        try (InputStream in = stream; Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            YamlConfiguration defaults = YamlConfiguration.loadConfiguration(reader);
            boolean changed = false;
            for (String key : defaults.getKeys(true)) {
                if (defaults.isConfigurationSection(key) || config.contains(key)) continue;
                config.set(key, defaults.get(key));
                changed = true;
            }
            if (changed) config.save(file);
        } catch (Exception ex) {
            plugin.getLogger().warning("Could not merge missing defaults for " + fileName + ": " + ex.getMessage());
        }
    }

    /**
     * required[level] is the XP needed to go from level to level + 1. totalForLevel[level] is the
     * total XP needed to reach level. Index 0 is unused. The percentage is stored as raw bits so
     * the cache check compares doubles exactly.
     */
    private record XpCurve(int maxLevel, int baseXp, long percentageBits,
                           int[] required, long[] totalForLevel) {
    }

    /**
     * Reads the three settings on each call and returns the cached curve when they match.
     * Otherwise it rebuilds under a lock, checking again so concurrent callers build only once.
     * Example with base 100 and 20%: required is 100, 120, 144, 172, and totals are 0, 100, 220,
     * 364 for levels 1 to 4.
     */
    private XpCurve xpCurve() {
        int maxLevel = Math.max(1, Math.min(1000, plugin.getConfigManager().getSettings().getInt("prestige-max-level", 50)));
        int baseXp = Math.max(1, plugin.getConfigManager().getSettings().getInt("xp-needed-per-level", 100));
        double percentage = plugin.getConfigManager().getSettings().getDouble("xp-increase-percentage", 20.0);
        // A negative or non-finite percentage falls back to 20, and max level is clamped to
        // between 1 and 1000, so the arrays hold at most 1001 entries.
        if (!Double.isFinite(percentage) || percentage < 0.0) percentage = 20.0;
        long percentageBits = Double.doubleToLongBits(percentage);

        XpCurve cached = xpCurve;
        if (cached != null
                && cached.maxLevel() == maxLevel
                && cached.baseXp() == baseXp
                && cached.percentageBits() == percentageBits) {
            return cached;
        }

        synchronized (this) {
            cached = xpCurve;
            if (cached != null
                    && cached.maxLevel() == maxLevel
                    && cached.baseXp() == baseXp
                    && cached.percentageBits() == percentageBits) {
                return cached;
            }

            int[] required = new int[maxLevel + 1];
            long[] totalForLevel = new long[maxLevel + 1];
            totalForLevel[1] = 0L;
            double multiplier = 1.0 + percentage / 100.0;
            double currentRequired = baseXp;
            for (int level = 1; level <= maxLevel; level++) {
                int req;
                // Once the compounded requirement reaches the int limit or stops being finite,
                // every later level requires Integer.MAX_VALUE.
                if (!Double.isFinite(currentRequired) || currentRequired >= Integer.MAX_VALUE) {
                    req = Integer.MAX_VALUE;
                } else {
                    // Truncates toward zero and never goes below 1. The running value keeps its
                    // fraction, so 172.8 is stored as 172 and the next level uses 172.8 × 1.2 =
                    // 207.36, giving 207.
                    req = Math.max(1, (int) currentRequired);
                }
                required[level] = req;
                if (level < maxLevel) {
                    long currentTotal = totalForLevel[level];
                    // Saturating addition: when adding req would pass Long.MAX_VALUE, the total
                    // stays at Long.MAX_VALUE instead of overflowing.
                    totalForLevel[level + 1] = Long.MAX_VALUE - currentTotal < req ? Long.MAX_VALUE : currentTotal + req;
                }
                currentRequired *= multiplier;
            }

            XpCurve rebuilt = new XpCurve(maxLevel, baseXp, percentageBits, required, totalForLevel);
            xpCurve = rebuilt;
            return rebuilt;
        }
    }

    /**
     * Levels outside 1 to maxLevel are clamped, so level 0 reads level 1 and any level past the
     * cap reads the last entry.
     */
    public int getXpRequiredForLevel(int level) {
        XpCurve curve = xpCurve();
        int safeLevel = Math.max(1, Math.min(curve.maxLevel(), level));
        return curve.required()[safeLevel];
    }

    public int getMaxProgressionLevel() {
        return xpCurve().maxLevel();
    }

    /**
     * Binary search for the highest level whose total threshold is not more than the XP. With the
     * example curve, 250 XP passes 220 (level 3) but not 364, giving level 3. Negative XP counts
     * as 0 and gives level 1, and the result never passes maxLevel.
     */
    public int getLevel(int totalXp) {
        XpCurve curve = xpCurve();
        long xp = Math.max(0L, totalXp);
        int low = 1;
        int high = curve.maxLevel();
        while (low < high) {
            // Rounding the midpoint up is what ends the loop: when low and high are next to each
            // other, mid equals high, so setting low = mid always moves forward.
            int mid = (low + high + 1) >>> 1;
            if (curve.totalForLevel()[mid] <= xp) {
                low = mid;
            } else {
                high = mid - 1;
            }
        }
        return low;
    }

    /**
     * XP earned inside the current level, capped at that level's requirement so progress at max
     * level never reads past full. With the example curve, 250 XP gives 250 − 220 = 30 of 144.
     */
    public int getXpProgress(int totalXp) {
        XpCurve curve = xpCurve();
        int level = getLevel(totalXp);
        long progress = Math.max(0L, totalXp) - curve.totalForLevel()[level];
        return (int) Math.min(curve.required()[level], progress);
    }

    public int getXpRequiredForNextLevel(int totalXp) {
        XpCurve curve = xpCurve();
        return curve.required()[getLevel(totalXp)];
    }

    /**
     * Clamps the level like getXpRequiredForLevel, then caps the long total at Integer.MAX_VALUE
     * before narrowing it to int.
     */
    public int getTotalXpForLevel(int targetLevel) {
        XpCurve curve = xpCurve();
        int safeTarget = Math.max(1, Math.min(curve.maxLevel(), targetLevel));
        return (int) Math.min(Integer.MAX_VALUE, curve.totalForLevel()[safeTarget]);
    }

    /**
     * Calls getJobPlayer, so checking a player with no record creates one. A job the player has no
     * XP entry for fails the check.
     */
    public boolean isJobLevel(Player p, String job, int lvl) {
        JobPlayer jp = getJobPlayer(p.getUniqueId());
        return jp.jobs.containsKey(job) && getLevel(jp.jobs.get(job)) >= lvl;
    }

    /**
     * Ten segments; the filled count is progress divided by requirement times ten, truncated.
     * Example: 30 of 144 gives 2.08, so 2 segments are filled. The requirement is always at least
     * 1, so the division is defined.
     */
    public String getProgressBar(int currentTotalXp) {
        int progress = getXpProgress(currentTotalXp);
        int req = getXpRequiredForNextLevel(currentTotalXp);
        int filled = (int) ((double) progress / req * 10);
        StringBuilder bar = new StringBuilder("§8[");
        for (int i = 0; i < 10; i++) bar.append(i < filled ? "§a■" : "§7□");
        return bar.append("§8]").toString();
    }

    /**
     * These overloads hand the work to the reward service and return false when it does not exist
     * yet. The string overload first turns its action text into a JobActionType.
     */
    public boolean processJobAction(Player p, String jobName, String path, int amount) {
        if (plugin.getRewardService() == null) return false;
        return plugin.getRewardService().process(p, jobName, path, amount);
    }

    public boolean processJobAction(Player p, String jobName, String path, int amount, String action) {
        if (plugin.getRewardService() == null) return false;
        return plugin.getRewardService()
                .process(p, jobName, path, amount, JobActionType.resolve(action, jobName, path));
    }

    public boolean processJobAction(Player p, String jobName, String path, int amount, JobActionType actionType) {
        if (plugin.getRewardService() == null) return false;
        return plugin.getRewardService().process(p, jobName, path, amount, actionType);
    }

    /**
     * With a MayorManager present it handles the election. Otherwise the candidate with the most
     * votes wins; on a tie the first one met in the map's iteration order wins, which
     * ConcurrentHashMap does not define. Candidates and votes are cleared afterwards, and no save
     * is requested here.
     */
    public void resolveElection() {
        if (plugin.getMayorManager() != null) {
            plugin.getMayorManager().resolveElection(true);
            return;
        }
        if (mayoralCandidates.isEmpty()) {
            SchedulerUtil.broadcast(plugin, Lang.get("election_none"));
            electionResolved = true;
            return;
        }

        UUID winner = null;
        int maxVotes = -1;
        for (UUID cand : mayoralCandidates.keySet()) {
            int votes = mayoralCandidates.get(cand);
            if (votes > maxVotes) {
                maxVotes = votes;
                winner = cand;
            }
        }

        currentMayor = winner;
        mayoralCandidates.clear();
        hasVoted.clear();
        electionResolved = true;

        // An offline winner is still elected, and the broadcast then uses the localized unknown
        // name instead of the player's name.
        Player p = Bukkit.getPlayer(winner);
        String name = p != null ? p.getName() : Lang.getNoPrefix("cmd_unknown");
        SchedulerUtil.broadcast(plugin, Lang.get("election_done").replace("%player%", name));
    }

    // --- GUARDADO ASÍNCRONO ---
    private record JobPlayerSnapshot(int employees, double bankInvestments, String company,
                                     List<String> claimedBattlePass, String lastDailyClaim, int dailyStreak,
                                     String missionState, String achievementState, Set<String> claimedAchievements,
                                     String statisticsState,
                                     Set<String> claimedMilestones, Set<String> prestigeTalents,
                                     Set<String> exploredChunks, Set<String> explorerBiomes,
                                     Set<String> explorerDimensions, Set<String> explorerStructures,
                                     int explorerDiscoveryStreak,
                                     Map<String, Integer> jobs, Map<String, Integer> prestige,
                                     Map<String, int[]> skills, Map<String, Integer> storyStage,
                                     Map<String, Integer> storyProgress) {}

    /**
     * key is the normalized map key and name is the display name. The database uses name as the
     * companies primary key and in the member and share tables. vaultData is the YAML text holding
     * every field that has no column of its own.
     */
    private record CompanySnapshot(String key, String name, UUID owner, double bank, int level,
                                   double taxRate, double dailyPayroll, String specialization,
                                   long boosterEndTime, long sabotagedUntil, int coopProgress, int coopTarget,
                                   String hq, int sharesForSale, double sharePrice,
                                   String vaultData, List<UUID> members, Map<UUID, String> roles,
                                   Map<UUID, Integer> shares) {}

    /**
     * The item is turned into YAML text while the snapshot is taken, so the async writer never
     * touches the live ItemStack.
     */
    private record AhItemSnapshot(int id, UUID seller, String itemData, double price, long expire) {}

    private record ProfessionOrderSnapshot(long id, UUID creator, UUID worker, String material,
                                           int requested, int delivered, int collected, double reward,
                                           long createdAt, long expiresAt, String status,
                                           String companyName, String requiredJob, int requiredLevel) {}

    /**
     * A copy of everything saveSnapshot writes, made on the global thread, so the async writer
     * reads only this copy and never the live maps other threads keep changing.
     */
    private record DataSnapshot(UUID currentMayor, double serverTaxRate, double serverTaxVault,
                                boolean electionResolved, String mayorState, String cityTreasuryState,
                                String mayorPolicyState,
                                String mayorCivicState,
                                String mayorHistoryState,
                                String serverContractsV2State,
                                Map<UUID, JobPlayerSnapshot> players,
                                List<CompanySnapshot> companies, List<AhItemSnapshot> auctions,
                                List<ProfessionOrderSnapshot> professionOrders) {}

    /**
     * Debounced save. Calls from other threads are moved to the global thread, and while a task is
     * pending, further calls add nothing. Example: five calls within the default 40 ticks produce
     * one snapshot. The delay comes from database.save-debounce-ticks and is at least 1.
     */
    public void savePlayerData() {
        if (shuttingDown) return;
        // createSnapshot gives items back to online players and reads live game state, so it must
        // run on the global thread.
        if (!SchedulerUtil.isGlobalThread()) {
            SchedulerUtil.runGlobal(plugin, this::savePlayerData);
            return;
        }

        synchronized (saveLock) {
            if (pendingSaveTask != null) return;
            long delay = Math.max(1L, plugin.getConfigManager().getSettings().getLong("database.save-debounce-ticks", 40L));
            // The task clears its own handle before building the snapshot, so a savePlayerData
            // call made during the snapshot schedules a new save instead of being ignored.
            pendingSaveTask = SchedulerUtil.runGlobalLater(plugin, () -> {
                synchronized (saveLock) {
                    pendingSaveTask = null;
                }
                queueSnapshot(createSnapshot());
            }, delay);
        }
    }

    /**
     * Skips the debounce: any pending delayed save is cancelled and a snapshot is taken right away
     * on the global thread. The write itself still goes through queueSnapshot.
     */
    public void savePlayerDataImmediate() {
        if (shuttingDown) return;
        if (!SchedulerUtil.isGlobalThread()) {
            SchedulerUtil.runGlobal(plugin, this::savePlayerDataImmediate);
            return;
        }

        synchronized (saveLock) {
            if (pendingSaveTask != null) {
                pendingSaveTask.cancel();
                pendingSaveTask = null;
            }
        }
        queueSnapshot(createSnapshot());
    }

    /**
     * When a save is running, the snapshot just replaces any queued one and the running worker
     * will pick it up. Otherwise this call claims saveRunning under the lock and starts a worker,
     * so two workers never write at the same time.
     */
    private void queueSnapshot(DataSnapshot snapshot) {
        synchronized (saveLock) {
            if (saveRunning) {
                queuedSnapshot = snapshot;
                return;
            }
            saveRunning = true;
        }

        saveSnapshotAsync(snapshot);
    }

    /**
     * The worker writes its snapshot, then takes whatever was queued meanwhile and loops.
     * saveRunning is cleared under the same lock only when the queue is empty, so a snapshot
     * queued right after is never stranded. notifyAll wakes savePlayerDataBlocking.
     */
    private void saveSnapshotAsync(DataSnapshot snapshot) {
        SchedulerUtil.runAsync(plugin, () -> {
            DataSnapshot current = snapshot;
            while (current != null) {
                saveSnapshot(current);
                synchronized (saveLock) {
                    current = queuedSnapshot;
                    queuedSnapshot = null;
                    if (current == null) {
                        saveRunning = false;
                        saveLock.notifyAll();
                    }
                }
            }
        });
    }

    /**
     * Saves on the calling thread and ignores shuttingDown, which lets closeDatabase use it. If a
     * worker is running, this snapshot is queued for that worker and the call waits up to 30
     * seconds, checking every 250 ms, then returns either way. Otherwise it writes directly, and
     * the finally block drops any snapshot queued by others while it ran.
     */
    public void savePlayerDataBlocking() {
        synchronized (saveLock) {
            if (pendingSaveTask != null) {
                pendingSaveTask.cancel();
                pendingSaveTask = null;
            }
        }

        // Built on whatever thread called this, usually the shutdown thread, without the
        // global-thread switch that savePlayerData makes.
        DataSnapshot snapshot = createSnapshot();
        synchronized (saveLock) {
            if (saveRunning) {
                queuedSnapshot = snapshot;
                long deadline = System.currentTimeMillis() + 30_000L;
                while (saveRunning && System.currentTimeMillis() < deadline) {
                    try {
                        saveLock.wait(250L);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        break;
                    }
                }
                if (saveRunning) {
                    plugin.getLogger().severe("Database save did not finish within 30 seconds during shutdown. Skipped forced parallel save to prevent database corruption/locking.");
                    return;
                }
                return;
            }
            saveRunning = true;
            queuedSnapshot = null;
        }

        try {
            saveSnapshot(snapshot);
        } finally {
            synchronized (saveLock) {
                saveRunning = false;
                queuedSnapshot = null;
                saveLock.notifyAll();
            }
        }
    }

    /**
     * Returns due auctions first, so they are gone from the saved listings, then calls
     * prepareSnapshot on each manager that exists before the state strings are copied. Every
     * collection is copied into a new list, set or map, so the snapshot does not share collection
     * objects with live state.
     */
    private DataSnapshot createSnapshot() {
        removeExpiredAuctions();
        if (plugin.getCityTreasuryManager() != null) {
            plugin.getCityTreasuryManager().prepareSnapshot();
        }
        if (plugin.getMayorCivicManager() != null) {
            plugin.getMayorCivicManager().prepareSnapshot();
        }
        if (plugin.getMayorHistoryManager() != null) {
            plugin.getMayorHistoryManager().prepareSnapshot();
        }

        Map<UUID, JobPlayerSnapshot> playerSnapshots = new LinkedHashMap<>();
        for (Map.Entry<UUID, DataManager.JobPlayer> entry : new ArrayList<>(jobPlayers.entrySet())) {
            DataManager.JobPlayer jp = entry.getValue();
            Map<String, int[]> skillCopy = new HashMap<>();
            for (Map.Entry<String, int[]> skillEntry : jp.skills.entrySet()) {
                skillCopy.put(skillEntry.getKey(), Arrays.copyOf(skillEntry.getValue(), 6));
            }
            // The company key is normalized again on the way out. Statistics come from the
            // StatisticsManager when it exists, so its current data wins over the stored string.
            playerSnapshots.put(entry.getKey(), new JobPlayerSnapshot(
                    jp.employees,
                    jp.bankInvestments,
                    normalizeCompanyName(jp.company),
                    new ArrayList<>(jp.claimedBattlePass),
                    jp.lastDailyClaim,
                    jp.dailyStreak,
                    jp.missionState == null ? "" : jp.missionState,
                    jp.achievementState == null ? "" : jp.achievementState,
                    new HashSet<>(jp.claimedAchievements),
                    plugin.getStatisticsManager() != null
                            ? plugin.getStatisticsManager().serialize(entry.getKey())
                            : (jp.statisticsState == null ? "" : jp.statisticsState),
                    new HashSet<>(jp.claimedMilestones),
                    new HashSet<>(jp.prestigeTalents),
                    new HashSet<>(jp.exploredChunks),
                    new HashSet<>(jp.explorerBiomes),
                    new HashSet<>(jp.explorerDimensions),
                    new HashSet<>(jp.explorerStructures),
                    jp.explorerDiscoveryStreak,
                    new HashMap<>(jp.jobs),
                    new HashMap<>(jp.prestige),
                    skillCopy,
                    new HashMap<>(jp.storyStage),
                    new HashMap<>(jp.storyProgress)));
        }

        List<CompanySnapshot> companySnapshots = new ArrayList<>();
        for (Map.Entry<String, DataManager.Company> entry : new ArrayList<>(companies.entrySet())) {
            DataManager.Company c = entry.getValue();
            // Holds the company's monitor while reading its many fields, so code that changes a
            // Company under that same monitor is never seen half done.
            synchronized (c) {
                // Everything without its own column goes into this YAML, which is stored in the
                // vault column. loadPlayerData reads back exactly these key names, so renaming one
                // here without changing the load side loses that field on restart.
                YamlConfiguration vaultConf = new YamlConfiguration();
                vaultConf.set("items", c.vault);
                vaultConf.set("company-xp", c.companyXp);
                vaultConf.set("total-earned", c.totalEarned);
                vaultConf.set("completed-contracts", c.completedContracts);
                vaultConf.set("contracts-v2-state", c.contractsV2State == null ? "" : c.contractsV2State);
                vaultConf.set("last-activity", c.lastActivity);

                vaultConf.set("last-payroll", c.lastPayroll);
                vaultConf.set("activity-score", c.activityScore);
                vaultConf.set("dynamic-share-value", c.dynamicShareValue);
                vaultConf.set("company-logs", new ArrayList<>(c.logs));
                vaultConf.set("statistics.total-payroll-paid", c.totalPayrollPaid);
                vaultConf.set("statistics.total-profit-share-paid", c.totalProfitSharePaid);
                for (Map.Entry<UUID, Long> e : c.memberJoinedAt.entrySet())
                    vaultConf.set("member-stats." + e.getKey() + ".joined-at", e.getValue());
                for (Map.Entry<UUID, Long> e : c.memberLastActivity.entrySet())
                    vaultConf.set("member-stats." + e.getKey() + ".last-activity", e.getValue());
                for (Map.Entry<UUID, Double> e : c.memberCompanyEarnings.entrySet())
                    vaultConf.set("member-stats." + e.getKey() + ".earnings", e.getValue());
                for (Map.Entry<UUID, Long> e : c.memberCompanyXp.entrySet())
                    vaultConf.set("member-stats." + e.getKey() + ".company-xp", e.getValue());
                for (Map.Entry<UUID, Long> e : c.memberContractProgress.entrySet())
                    vaultConf.set("member-stats." + e.getKey() + ".contract-progress", e.getValue());
                for (Map.Entry<UUID, Double> e : c.memberSalaryReceived.entrySet())
                    vaultConf.set("member-stats." + e.getKey() + ".salary-received", e.getValue());
                // Lists are written as sections keyed 0, 1, 2 and so on. Loading walks those keys
                // in the order the YAML returns them.
                for (int i = 0; i < c.earningEvents.size(); i++) {
                    CompanyMoneyEvent event = c.earningEvents.get(i);
                    vaultConf.set("statistics.earnings-events." + i + ".timestamp", event.timestamp());
                    vaultConf.set("statistics.earnings-events." + i + ".amount", event.amount());
                }
                for (int i = 0; i < c.bankHistory.size(); i++) {
                    CompanyBankSnapshot snapshot = c.bankHistory.get(i);
                    vaultConf.set("statistics.bank-history." + i + ".timestamp", snapshot.timestamp());
                    vaultConf.set("statistics.bank-history." + i + ".bank", snapshot.bank());
                }
                // Each permission is written as a top-level perm_ key. Loading strips the prefix
                // and lets these values override the constructor defaults.
                for (String key : c.permissions.keySet()) vaultConf.set("perm_" + key, c.permissions.get(key));
                vaultConf.set("roles", c.roleList);
                for (String role : c.roleColors.keySet()) vaultConf.set("role-colors." + role, c.roleColors.get(role));
                for (String role : c.rolePriority.keySet()) vaultConf.set("role-priority." + role, c.rolePriority.get(role));
                for (String role : c.roleSalaries.keySet()) vaultConf.set("payroll.role-salaries." + role, c.roleSalaries.get(role));
                for (String role : c.roleProfitShares.keySet()) vaultConf.set("payroll.profit-sharing." + role, c.roleProfitShares.get(role));

                for (int i = 0; i < c.contracts.size(); i++) {
                    CompanyContract contract = c.contracts.get(i);
                    String base = "contracts." + i + ".";
                    vaultConf.set(base + "id", contract.id);
                    vaultConf.set(base + "type", contract.type);
                    vaultConf.set(base + "display", contract.displayName);
                    vaultConf.set(base + "target", contract.target);
                    vaultConf.set(base + "progress", contract.progress);
                    vaultConf.set(base + "reward-bank", contract.rewardBank);
                    vaultConf.set(base + "reward-xp", contract.rewardXp);
                    vaultConf.set(base + "expires-at", contract.expiresAt);
                }

                companySnapshots.add(new CompanySnapshot(
                        normalizeCompanyName(entry.getKey()),
                        c.name, c.owner, c.bank, c.level, c.taxRate, c.dailyPayroll,
                        c.specialization, c.boosterEndTime, c.sabotagedUntil, c.coopProgress, c.coopTarget,
                        c.hq != null ? locToString(c.hq) : "", c.sharesForSale, c.sharePrice,
                        vaultConf.saveToString(), new ArrayList<>(c.members), new HashMap<>(c.roles), new HashMap<>(c.shares)));
            }
        }

        List<AhItemSnapshot> auctionSnapshots = new ArrayList<>();
        for (DataManager.AhItem ah : new ArrayList<>(ahItems)) {
            YamlConfiguration itemConf = new YamlConfiguration();
            itemConf.set("i", ah.item);
            auctionSnapshots.add(new AhItemSnapshot(ah.id, ah.seller, itemConf.saveToString(), ah.price, ah.expire));
        }

        List<ProfessionOrderSnapshot> professionSnapshots = new ArrayList<>();
        for (DataManager.ProfessionOrder order : new ArrayList<>(professionOrders.values())) {
            professionSnapshots.add(new ProfessionOrderSnapshot(order.id, order.creator, order.worker,
                    order.material.name(), order.requestedAmount, order.deliveredAmount,
                    order.collectedAmount, order.reward, order.createdAt, order.expiresAt,
                    order.status.name(), order.companyName, order.requiredJob, order.requiredLevel));
        }

        // Null state strings become empty strings, so the system_data rows are never written with
        // a null value.
        return new DataSnapshot(currentMayor, serverTaxRate, serverTaxVault, electionResolved,
                mayorState == null ? "" : mayorState,
                cityTreasuryState == null ? "" : cityTreasuryState,
                mayorPolicyState == null ? "" : mayorPolicyState,
                mayorCivicState == null ? "" : mayorCivicState,
                mayorHistoryState == null ? "" : mayorHistoryState,
                serverContractsV2State == null ? "" : serverContractsV2State,
                playerSnapshots, companySnapshots, auctionSnapshots, professionSnapshots);
    }

    /**
     * Writes a whole snapshot in one transaction under dbWriteLock. A closed or missing connection
     * is reopened through connectDatabase first, which also re-runs table creation and migrations.
     * Any exception rolls back everything written by this save, logs, and leaves the previous
     * database contents in place.
     */
    private void saveSnapshot(DataSnapshot snapshot) {
        synchronized (dbWriteLock) {
            try { if (connection == null || connection.isClosed()) connectDatabase(); } catch(Exception e){}
            if (connection == null) return;

            try {
            connection.setAutoCommit(false); // Atomic save

            // The singleton server values are upserted one row each through the same statement,
            // which is reused by resetting both parameters before each update.
            try (PreparedStatement ps = connection.prepareStatement("REPLACE INTO system_data (`key`, `value`) VALUES (?, ?)")) {
                ps.setString(1, "schema_version"); ps.setString(2, String.valueOf(CURRENT_SCHEMA_VERSION)); ps.executeUpdate();
                ps.setString(1, "mayor_current"); ps.setString(2, snapshot.currentMayor() != null ? snapshot.currentMayor().toString() : ""); ps.executeUpdate();
                ps.setString(1, "mayor_tax"); ps.setString(2, String.valueOf(snapshot.serverTaxRate())); ps.executeUpdate();
                ps.setString(1, "mayor_vault"); ps.setString(2, String.valueOf(snapshot.serverTaxVault())); ps.executeUpdate();
                ps.setString(1, "mayor_resolved"); ps.setString(2, String.valueOf(snapshot.electionResolved())); ps.executeUpdate();
                ps.setString(1, "mayor_state"); ps.setString(2, snapshot.mayorState()); ps.executeUpdate();
                ps.setString(1, "city_treasury_state"); ps.setString(2, snapshot.cityTreasuryState()); ps.executeUpdate();
                ps.setString(1, "mayor_policy_state"); ps.setString(2, snapshot.mayorPolicyState()); ps.executeUpdate();
                ps.setString(1, "mayor_civic_state"); ps.setString(2, snapshot.mayorCivicState()); ps.executeUpdate();
                ps.setString(1, "mayor_history_state"); ps.setString(2, snapshot.mayorHistoryState()); ps.executeUpdate();
                ps.setString(1, "contracts_v2_server"); ps.setString(2, snapshot.serverContractsV2State()); ps.executeUpdate();
            }

            // For each player, the job, story and achievement-claim rows are deleted right away,
            // before that player's new rows are batched. Batches run later, so a player's new rows
            // are always inserted after their old ones were removed, and a job dropped in memory
            // leaves no row behind.
            try (
                    PreparedStatement ps = connection.prepareStatement("REPLACE INTO players (uuid, employees, bank, company, bp, milestones, talents, explored, explorer_biomes, explorer_dimensions, explorer_structures, explorer_streak) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
                    PreparedStatement deleteJobs = connection.prepareStatement("DELETE FROM player_jobs WHERE uuid = ?");
                    PreparedStatement deleteStory = connection.prepareStatement("DELETE FROM player_story WHERE uuid = ?");
                    PreparedStatement pj = connection.prepareStatement("REPLACE INTO player_jobs (uuid, job, xp, prestige, s1, s2, s3, s4, s5, s6) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
                    PreparedStatement pd = connection.prepareStatement("REPLACE INTO player_daily (uuid, last_claim, streak) VALUES (?, ?, ?)");
                    PreparedStatement pmq = connection.prepareStatement("REPLACE INTO player_quests (uuid, prog, claim, last_date, streak) VALUES (?, ?, ?, ?, ?)");
                    PreparedStatement psq = connection.prepareStatement("REPLACE INTO player_story (uuid, job, stage, progress) VALUES (?, ?, ?, ?)");
                    PreparedStatement pst = connection.prepareStatement("REPLACE INTO player_statistics (uuid, state) VALUES (?, ?)");
                    PreparedStatement deleteAchievementClaims = connection.prepareStatement("DELETE FROM player_achievement_claims WHERE uuid = ?");
                    PreparedStatement pac = connection.prepareStatement("REPLACE INTO player_achievement_claims (uuid, achievement, claimed_at) VALUES (?, ?, ?)")
            ) {
                int playerBatch = 0;
                int jobBatch = 0;
                int storyBatch = 0;
                // The batch size comes from database.batch-size with a minimum of 1 and a default
                // of 250. The per-player statements run every batchSize players, and the job and
                // story batches keep their own counters.
                int batchSize = Math.max(1, plugin.getConfigManager().getSettings().getInt("database.batch-size", 250));

                for (Map.Entry<UUID, JobPlayerSnapshot> entry : snapshot.players().entrySet()) {
                    UUID uuid = entry.getKey();
                    JobPlayerSnapshot jp = entry.getValue();
                    String uuidText = uuid.toString();

                    ps.setString(1, uuidText);
                    ps.setInt(2, jp.employees());
                    ps.setDouble(3, jp.bankInvestments());
                    ps.setString(4, jp.company());
                    ps.setString(5, String.join(",", jp.claimedBattlePass()));
                    ps.setString(6, String.join(",", jp.claimedMilestones()));
                    ps.setString(7, String.join(",", jp.prestigeTalents()));
                    ps.setString(8, String.join(",", jp.exploredChunks()));
                    ps.setString(9, String.join(",", jp.explorerBiomes()));
                    ps.setString(10, String.join(",", jp.explorerDimensions()));
                    ps.setString(11, String.join(",", jp.explorerStructures()));
                    ps.setInt(12, jp.explorerDiscoveryStreak());
                    ps.addBatch();

                    deleteJobs.setString(1, uuidText);
                    deleteJobs.executeUpdate();
                    deleteStory.setString(1, uuidText);
                    deleteStory.executeUpdate();
                    deleteAchievementClaims.setString(1, uuidText);
                    deleteAchievementClaims.executeUpdate();

                    pd.setString(1, uuidText);
                    pd.setString(2, jp.lastDailyClaim());
                    pd.setInt(3, jp.dailyStreak());
                    pd.addBatch();

                    pmq.setString(1, uuidText);
                    pmq.setString(2, jp.missionState());
                    pmq.setString(3, jp.achievementState());
                    // These two columns are no longer used for data: daily claim and streak are
                    // kept in player_daily, so they are always written as empty and 0.
                    pmq.setString(4, "");
                    pmq.setInt(5, 0);
                    pmq.addBatch();

                    pst.setString(1, uuidText);
                    pst.setString(2, jp.statisticsState());
                    pst.addBatch();

                    playerBatch++;
                    if (playerBatch % batchSize == 0) {
                        ps.executeBatch();
                        pd.executeBatch();
                        pmq.executeBatch();
                        pst.executeBatch();
                    }

                    // Blank ids are skipped, and every claim gets the current time because the
                    // rows were just deleted above.
                    for (String achievementId : jp.claimedAchievements()) {
                        if (achievementId == null || achievementId.isBlank()) continue;
                        pac.setString(1, uuidText);
                        pac.setString(2, achievementId);
                        pac.setLong(3, System.currentTimeMillis());
                        pac.addBatch();
                    }

                    for (Map.Entry<String, Integer> jobEntry : jp.jobs().entrySet()) {
                        String job = jobEntry.getKey();
                        pj.setString(1, uuidText);
                        pj.setString(2, job);
                        pj.setInt(3, jobEntry.getValue());
                        pj.setInt(4, jp.prestige().getOrDefault(job, 0));
                        // A job with XP but no skill array is saved with all six skills at 0.
                        int[] skills = jp.skills().getOrDefault(job, new int[]{0, 0, 0, 0, 0, 0});
                        pj.setInt(5, skills[0]);
                        pj.setInt(6, skills[1]);
                        pj.setInt(7, skills[2]);
                        pj.setInt(8, skills[3]);
                        pj.setInt(9, skills[4]);
                        pj.setInt(10, skills[5]);
                        pj.addBatch();
                        jobBatch++;
                        if (jobBatch % batchSize == 0) pj.executeBatch();
                    }

                    for (Map.Entry<String, Integer> storyEntry : jp.storyStage().entrySet()) {
                        String job = storyEntry.getKey();
                        psq.setString(1, uuidText);
                        psq.setString(2, job);
                        psq.setInt(3, storyEntry.getValue());
                        psq.setInt(4, jp.storyProgress().getOrDefault(job, 0));
                        psq.addBatch();
                        storyBatch++;
                        if (storyBatch % batchSize == 0) psq.executeBatch();
                    }
                }
                // Flushes whatever is left from the partial final batch of each statement before
                // moving on to companies.
                ps.executeBatch();
                pd.executeBatch();
                pst.executeBatch();
                pmq.executeBatch();
                pac.executeBatch();
                pj.executeBatch();
                psq.executeBatch();
            }

            // Company rows are keyed by display name. Member and share rows are deleted and
            // rewritten for each company, so members who left and holders who sold out disappear
            // in the same transaction.
            try (
                    PreparedStatement pc = connection.prepareStatement("REPLACE INTO companies (name, owner, bank, level, taxRate, payroll, spec, booster, sabotaged, coopP, coopT, hq, sharesForSale, sharePrice, vault) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
                    PreparedStatement deleteMembers = connection.prepareStatement("DELETE FROM company_members WHERE company = ?");
                    PreparedStatement deleteShares = connection.prepareStatement("DELETE FROM company_shares WHERE company = ?");
                    PreparedStatement pm = connection.prepareStatement("REPLACE INTO company_members (company, uuid, role, shares) VALUES (?, ?, ?, ?)");
                    PreparedStatement psh = connection.prepareStatement("REPLACE INTO company_shares (company, uuid, shares) VALUES (?, ?, ?)")
            ) {
                int batchSize = Math.max(1, plugin.getConfigManager().getSettings().getInt("database.batch-size", 250));
                int companyBatch = 0;
                int memberBatch = 0;
                int shareBatch = 0;
                for (CompanySnapshot c : snapshot.companies()) {
                    pc.setString(1, c.name()); pc.setString(2, c.owner().toString()); pc.setDouble(3, c.bank());
                    pc.setInt(4, c.level()); pc.setDouble(5, c.taxRate()); pc.setDouble(6, c.dailyPayroll());
                    pc.setString(7, c.specialization()); pc.setLong(8, c.boosterEndTime()); pc.setLong(9, c.sabotagedUntil());
                    pc.setInt(10, c.coopProgress()); pc.setInt(11, c.coopTarget()); pc.setString(12, c.hq());
                    pc.setInt(13, c.sharesForSale()); pc.setDouble(14, c.sharePrice()); pc.setString(15, c.vaultData()); pc.addBatch();
                    companyBatch++;
                    if (companyBatch % batchSize == 0) pc.executeBatch();

                    deleteMembers.setString(1, c.name());
                    deleteMembers.executeUpdate();
                    deleteShares.setString(1, c.name());
                    deleteShares.executeUpdate();
                    for (UUID member : c.members()) {
                        pm.setString(1, c.name());
                        pm.setString(2, member.toString());
                        // A member with no role entry is saved as MEMBER. The member row also
                        // carries that member's share count in the old shares column.
                        pm.setString(3, c.roles().getOrDefault(member, "MEMBER"));
                        pm.setInt(4, c.shares().getOrDefault(member, 0));
                        pm.addBatch();
                        memberBatch++;
                        if (memberBatch % batchSize == 0) pm.executeBatch();
                    }
                    for (Map.Entry<UUID, Integer> shareEntry : c.shares().entrySet()) {
                        // Only positive counts are written to company_shares. Null, zero and
                        // negative entries are skipped, which drops holders whose shares reached
                        // zero.
                        int shares = Math.max(0, shareEntry.getValue() == null ? 0 : shareEntry.getValue());
                        if (shares <= 0) continue;
                        psh.setString(1, c.name());
                        psh.setString(2, shareEntry.getKey().toString());
                        psh.setInt(3, shares);
                        psh.addBatch();
                        shareBatch++;
                        if (shareBatch % batchSize == 0) psh.executeBatch();
                    }
                }
                pc.executeBatch();
                pm.executeBatch();
                psh.executeBatch();
            }

            // This runs after the upserts in the same transaction, and only after a complete load.
            // A company removed from memory loses its rows together with the rest of this save.
            if (dataLoaded) deleteStaleCompanies(snapshot.companies());

            // Upserts every listing in memory by id. Listings that are gone from memory, whether
            // sold or returned, are then removed by deleteStaleAuctions, which only runs after a
            // complete load.
            try (PreparedStatement pa = connection.prepareStatement("REPLACE INTO auctions (id, seller, item, price, expire) VALUES (?, ?, ?, ?, ?)")) {
                int batchSize = Math.max(1, plugin.getConfigManager().getSettings().getInt("database.batch-size", 250));
                int auctionBatch = 0;
                for (AhItemSnapshot ah : snapshot.auctions()) {
                    pa.setInt(1, ah.id()); pa.setString(2, ah.seller().toString()); pa.setString(3, ah.itemData());
                    pa.setDouble(4, ah.price()); pa.setLong(5, ah.expire()); pa.addBatch();
                    auctionBatch++;
                    if (auctionBatch % batchSize == 0) pa.executeBatch();
                }
                pa.executeBatch();
            }

            if (dataLoaded) deleteStaleAuctions(snapshot.auctions());

            try (PreparedStatement pm = connection.prepareStatement("REPLACE INTO profession_marketplace (id, creator, worker, material, requested, delivered, collected, reward, created_at, expires_at, status, company, required_job, required_level) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)")) {
                int batchSize = Math.max(1, plugin.getConfigManager().getSettings().getInt("database.batch-size", 250));
                int batch = 0;
                for (ProfessionOrderSnapshot order : snapshot.professionOrders()) {
                    pm.setLong(1, order.id());
                    pm.setString(2, order.creator().toString());
                    // No worker, a blank company and a blank job are all stored as SQL NULL. On
                    // load, the order constructor turns a null company or job back into an empty
                    // string.
                    if (order.worker() == null) pm.setNull(3, Types.VARCHAR);
                    else pm.setString(3, order.worker().toString());
                    pm.setString(4, order.material());
                    pm.setInt(5, order.requested());
                    pm.setInt(6, order.delivered());
                    pm.setInt(7, order.collected());
                    pm.setDouble(8, order.reward());
                    pm.setLong(9, order.createdAt());
                    pm.setLong(10, order.expiresAt());
                    pm.setString(11, order.status());
                    if (order.companyName() == null || order.companyName().isBlank()) pm.setNull(12, Types.VARCHAR);
                    else pm.setString(12, order.companyName());
                    if (order.requiredJob() == null || order.requiredJob().isBlank()) pm.setNull(13, Types.VARCHAR);
                    else pm.setString(13, order.requiredJob());
                    pm.setInt(14, Math.max(0, order.requiredLevel()));
                    pm.addBatch();
                    batch++;
                    if (batch % batchSize == 0) pm.executeBatch();
                }
                pm.executeBatch();
            }
            if (dataLoaded) deleteStaleProfessionOrders(snapshot.professionOrders());

            // Commits only after every section, the stale deletes included, has succeeded.
            connection.commit();
            } catch (Exception e) {
                try { if (connection != null) connection.rollback(); } catch (Exception ignored) {}
                plugin.getLogger().severe("Database Save Error: " + e.getMessage());
            } finally {
                // Auto-commit is turned back on even after a failure, so later single statements
                // such as the placed-block flush or the sale insert commit on their own.
                try { if (connection != null) connection.setAutoCommit(true); } catch (Exception ignored) {}
            }
        }
    }

    /**
     * Compares stored names with the snapshot after normalizing both, so a row whose name differs
     * only in case or surrounding spaces is kept. Example: the database holds Alpha and Beta while
     * memory holds alpha, so only Beta's rows are deleted. Deletes use the exact stored name.
     */
    private void deleteStaleCompanies(List<CompanySnapshot> currentCompanies) throws SQLException {
        java.util.Set<String> keep = new java.util.HashSet<>();
        for (CompanySnapshot company : currentCompanies) keep.add(normalizeCompanyName(company.name()));

        try (Statement stmt = connection.createStatement(); ResultSet rs = stmt.executeQuery("SELECT name FROM companies")) {
            List<String> staleDatabaseNames = new ArrayList<>();
            while (rs.next()) {
                String databaseName = rs.getString("name");
                if (!keep.contains(normalizeCompanyName(databaseName))) staleDatabaseNames.add(databaseName);
            }

            try (
                    PreparedStatement deleteCompany = connection.prepareStatement("DELETE FROM companies WHERE name = ?");
                    PreparedStatement deleteMembers = connection.prepareStatement("DELETE FROM company_members WHERE company = ?");
                    PreparedStatement deleteShares = connection.prepareStatement("DELETE FROM company_shares WHERE company = ?")
            ) {
                for (String databaseName : staleDatabaseNames) {
                    deleteCompany.setString(1, databaseName); deleteCompany.addBatch();
                    deleteMembers.setString(1, databaseName); deleteMembers.addBatch();
                    deleteShares.setString(1, databaseName); deleteShares.addBatch();
                }
                // Child rows are deleted before the company row itself, so no share or member row
                // is left pointing at a deleted company.
                deleteShares.executeBatch();
                deleteMembers.executeBatch();
                deleteCompany.executeBatch();
            }
        }
    }

    /**
     * Reads every stored id and deletes those missing from the snapshot, which is how sold and
     * returned listings leave the table.
     */
    private void deleteStaleAuctions(List<AhItemSnapshot> currentAuctions) throws SQLException {
        java.util.Set<Integer> keep = new java.util.HashSet<>();
        for (AhItemSnapshot auction : currentAuctions) keep.add(auction.id());
        try (Statement stmt = connection.createStatement(); ResultSet rs = stmt.executeQuery("SELECT id FROM auctions")) {
            List<Integer> stale = new ArrayList<>();
            while (rs.next()) {
                int id = rs.getInt("id");
                if (!keep.contains(id)) stale.add(id);
            }
            try (PreparedStatement deleteAuction = connection.prepareStatement("DELETE FROM auctions WHERE id = ?")) {
                for (Integer id : stale) { deleteAuction.setInt(1, id); deleteAuction.addBatch(); }
                deleteAuction.executeBatch();
            }
        }
    }

    /**
     * Works like deleteStaleAuctions, but for marketplace orders keyed by their long id.
     */
    private void deleteStaleProfessionOrders(List<ProfessionOrderSnapshot> currentOrders) throws SQLException {
        java.util.Set<Long> keep = new java.util.HashSet<>();
        for (ProfessionOrderSnapshot order : currentOrders) keep.add(order.id());
        try (Statement stmt = connection.createStatement(); ResultSet rs = stmt.executeQuery("SELECT id FROM profession_marketplace")) {
            List<Long> stale = new ArrayList<>();
            while (rs.next()) {
                long id = rs.getLong("id");
                if (!keep.contains(id)) stale.add(id);
            }
            try (PreparedStatement delete = connection.prepareStatement("DELETE FROM profession_marketplace WHERE id = ?")) {
                for (Long id : stale) { delete.setLong(1, id); delete.addBatch(); }
                delete.executeBatch();
            }
        }
    }

    /**
     * Reads each table into memory, adding to what is already there, and ends by rebuilding the
     * member cache and setting dataLoaded. A bad UUID or number in any section without its own
     * catch aborts the rest through the outer catch and leaves dataLoaded false. Rows for a UUID
     * seen only in a child table still create that player.
     */
    public void loadPlayerData() {
        if (connection == null) return;
        try {
            // System data
            try (Statement stmt = connection.createStatement(); ResultSet rs = stmt.executeQuery("SELECT * FROM system_data")) {
                while (rs.next()) {
                    String key = rs.getString("key"); String val = rs.getString("value");
                    // An empty mayor_current means no mayor. The numeric values are parsed and
                    // then clamped by finitePercentage and finiteNonNegative, and unknown keys are
                    // ignored.
                    if (key.equals("mayor_current") && !val.isEmpty()) currentMayor = UUID.fromString(val);
                    else if (key.equals("mayor_tax")) serverTaxRate = finitePercentage(Double.parseDouble(val), 0.05);
                    else if (key.equals("mayor_vault")) serverTaxVault = finiteNonNegative(Double.parseDouble(val));
                    else if (key.equals("mayor_resolved")) electionResolved = Boolean.parseBoolean(val);
                    else if (key.equals("mayor_state")) mayorState = val == null ? "" : val;
                    else if (key.equals("city_treasury_state")) cityTreasuryState = val == null ? "" : val;
                    else if (key.equals("mayor_policy_state")) mayorPolicyState = val == null ? "" : val;
                    else if (key.equals("mayor_civic_state")) mayorCivicState = val == null ? "" : val;
                    else if (key.equals("mayor_history_state")) mayorHistoryState = val == null ? "" : val;
                    else if (key.equals("contracts_v2_server")) serverContractsV2State = val == null ? "" : val;
                }
            }

            // Players
            try (Statement stmt = connection.createStatement(); ResultSet rs = stmt.executeQuery("SELECT * FROM players")) {
                while (rs.next()) {
                    UUID playerId = UUID.fromString(rs.getString("uuid")); DataManager.JobPlayer jp = getJobPlayer(playerId);
                    jp.employees = Math.max(0, rs.getInt("employees"));
                    jp.bankInvestments = finiteNonNegative(rs.getDouble("bank"));
                    String comp = rs.getString("company"); if (comp != null && !comp.isEmpty()) jp.company = normalizeCompanyName(comp);
                    // The players query uses SELECT *, and the newer columns below are read in
                    // separate try blocks, so a column that an old table lacks raises an error
                    // that is caught for that field alone.
                    String bp = rs.getString("bp"); if (bp != null && !bp.isEmpty()) jp.claimedBattlePass = new ArrayList<>(Arrays.asList(bp.split(",")));
                    try { String ms = rs.getString("milestones"); if (ms != null && !ms.isEmpty()) jp.claimedMilestones = new HashSet<>(Arrays.asList(ms.split(","))); } catch (SQLException ignored) {}
                    try { String talents = rs.getString("talents"); if (talents != null && !talents.isEmpty()) jp.prestigeTalents = new HashSet<>(Arrays.asList(talents.split(","))); } catch (SQLException ignored) {}
                    try { String explored = rs.getString("explored"); if (explored != null && !explored.isEmpty()) jp.exploredChunks = new HashSet<>(Arrays.asList(explored.split(","))); } catch (SQLException ignored) {}
                    try { String biomes = rs.getString("explorer_biomes"); if (biomes != null && !biomes.isEmpty()) jp.explorerBiomes = new HashSet<>(Arrays.asList(biomes.split(","))); } catch (SQLException ignored) {}
                    try { String dimensions = rs.getString("explorer_dimensions"); if (dimensions != null && !dimensions.isEmpty()) jp.explorerDimensions = new HashSet<>(Arrays.asList(dimensions.split(","))); } catch (SQLException ignored) {}
                    try { String structures = rs.getString("explorer_structures"); if (structures != null && !structures.isEmpty()) jp.explorerStructures = new HashSet<>(Arrays.asList(structures.split(","))); } catch (SQLException ignored) {}
                    try { jp.explorerDiscoveryStreak = Math.max(0, rs.getInt("explorer_streak")); } catch (SQLException ignored) {}
                }
            }

            // Daily claims; mission and achievement state is read below from player_quests.
            try (Statement stmt = connection.createStatement(); ResultSet rs = stmt.executeQuery("SELECT * FROM player_daily")) {
                // Only the streak is clamped to zero or more. A null last_claim is stored on the
                // player unchanged.
                while (rs.next()) { UUID playerId = UUID.fromString(rs.getString("uuid")); DataManager.JobPlayer jp = getJobPlayer(playerId); jp.lastDailyClaim = rs.getString("last_claim"); jp.dailyStreak = Math.max(0, rs.getInt("streak")); }
            }
            try (Statement stmt = connection.createStatement(); ResultSet rs = stmt.executeQuery("SELECT * FROM player_quests")) {
                while (rs.next()) {
                    UUID playerId = UUID.fromString(rs.getString("uuid")); DataManager.JobPlayer jp = getJobPlayer(playerId);
                    String state = rs.getString("prog");
                    // Blank stored states are skipped, so the player keeps the default empty
                    // string.
                    if (state != null && !state.isBlank()) jp.missionState = state;
                    try {
                        String achievementState = rs.getString("claim");
                        if (achievementState != null && !achievementState.isBlank()) jp.achievementState = achievementState;
                    } catch (SQLException ignored) {}
                }
            }
            // Has its own catch, so a missing ledger table only logs instead of ending the load.
            // Ids are lowercased, so claims saved in mixed case are merged.
            try (Statement stmt = connection.createStatement(); ResultSet rs = stmt.executeQuery("SELECT uuid, achievement FROM player_achievement_claims")) {
                while (rs.next()) {
                    UUID playerId = UUID.fromString(rs.getString("uuid"));
                    String achievement = rs.getString("achievement");
                    if (achievement != null && !achievement.isBlank()) getJobPlayer(playerId).claimedAchievements.add(achievement.toLowerCase(Locale.ROOT));
                }
            } catch (SQLException ex) {
                plugin.getLogger().warning("Could not load achievement claim ledger: " + ex.getMessage());
            }
            try (Statement stmt = connection.createStatement(); ResultSet rs = stmt.executeQuery("SELECT * FROM player_statistics")) {
                while (rs.next()) {
                    UUID playerId = UUID.fromString(rs.getString("uuid"));
                    DataManager.JobPlayer jp = getJobPlayer(playerId);
                    String state = rs.getString("state");
                    if (state != null) jp.statisticsState = state;
                }
            }
            try (Statement stmt = connection.createStatement(); ResultSet rs = stmt.executeQuery("SELECT * FROM player_jobs")) {
                while (rs.next()) { UUID playerId = UUID.fromString(rs.getString("uuid")); DataManager.JobPlayer jp = getJobPlayer(playerId); String job = rs.getString("job");
                    // XP, prestige and all six skills are clamped to zero or more, so negative
                    // stored values load as 0.
                    jp.jobs.put(job, Math.max(0, rs.getInt("xp"))); jp.prestige.put(job, Math.max(0, rs.getInt("prestige")));
                    jp.skills.put(job, new int[]{Math.max(0, rs.getInt("s1")), Math.max(0, rs.getInt("s2")), Math.max(0, rs.getInt("s3")), Math.max(0, rs.getInt("s4")), Math.max(0, rs.getInt("s5")), Math.max(0, rs.getInt("s6"))});
                }
            }

            try (Statement stmt = connection.createStatement(); ResultSet rs = stmt.executeQuery("SELECT * FROM player_story")) {
                while (rs.next()) { UUID playerId = UUID.fromString(rs.getString("uuid")); DataManager.JobPlayer jp = getJobPlayer(playerId); String job = rs.getString("job"); jp.storyStage.put(job, Math.max(0, rs.getInt("stage"))); jp.storyProgress.put(job, Math.max(0, rs.getInt("progress"))); }
            }

            // Companies
            try (Statement stmt = connection.createStatement(); ResultSet rs = stmt.executeQuery("SELECT * FROM companies")) {
                while (rs.next()) {
                    DataManager.Company c = new DataManager.Company(rs.getString("name"), UUID.fromString(rs.getString("owner")));
                    // The constructor adds the owner as a member, so the list is emptied and
                    // rebuilt from company_members. The owner's OWNER role stays unless later rows
                    // overwrite it, and shares are rebuilt from the stored rows.
                    c.members.clear(); // Los miembros se cargan desde company_members
                    // Share counts are rebuilt only from the stored member and shareholder rows
                    // read below.
                    c.shares.clear();

                    c.bank = finiteNonNegative(rs.getDouble("bank"));
                    // Level is clamped to between 1 and 50, and the co-op target to at least 1.
                    c.level = Math.max(1, Math.min(50, rs.getInt("level")));
                    c.taxRate = finitePercentage(rs.getDouble("taxRate"), 0.05);
                    c.dailyPayroll = finiteNonNegative(rs.getDouble("payroll"));
                    c.specialization = rs.getString("spec");
                    c.boosterEndTime = rs.getLong("booster"); c.sabotagedUntil = rs.getLong("sabotaged");
                    c.coopProgress = Math.max(0, rs.getInt("coopP"));
                    c.coopTarget = Math.max(1, rs.getInt("coopT"));
                    // Returns null when the stored world is not loaded or the text is malformed,
                    // which leaves the company without an HQ.
                    c.hq = stringToLoc(rs.getString("hq"));
                    c.sharesForSale = Math.max(0, rs.getInt("sharesForSale"));
                    c.sharePrice = finiteNonNegative(rs.getDouble("sharePrice"));

                    String vData = rs.getString("vault");
                    if (vData != null && !vData.isEmpty()) {
                        YamlConfiguration vc = new YamlConfiguration(); vc.loadFromString(vData);
                        List<?> items = vc.getList("items"); if (items != null) {
                            for (int i = 0; i < items.size() && i < 54; i++) {
                                if (items.get(i) instanceof ItemStack) c.vault[i] = (ItemStack) items.get(i);
                            }
                        }

                        c.companyXp = Math.max(0, vc.getLong("company-xp", 0));
                        c.totalEarned = finiteNonNegative(vc.getDouble("total-earned", 0));
                        c.completedContracts = Math.max(0, vc.getInt("completed-contracts", 0));
                        c.contractsV2State = vc.getString("contracts-v2-state", "");
                        // A company whose YAML has no last-activity value gets the current time.
                        c.lastActivity = Math.max(0, vc.getLong("last-activity", System.currentTimeMillis()));

                        c.lastPayroll = Math.max(0, vc.getLong("last-payroll", 0));
                        c.activityScore = Math.max(0, vc.getInt("activity-score", 0));
                        c.dynamicShareValue = finiteNonNegative(vc.getDouble("dynamic-share-value", 0));
                        c.logs = new ArrayList<>(vc.getStringList("company-logs"));
                        c.totalPayrollPaid = finiteNonNegative(vc.getDouble("statistics.total-payroll-paid", 0));
                        c.totalProfitSharePaid = finiteNonNegative(vc.getDouble("statistics.total-profit-share-paid", 0));
                        if (vc.isConfigurationSection("member-stats")) {
                            // Every UUID found under member-stats gets an entry in all six
                            // per-member maps, using 0 for missing values. Keys that are not valid
                            // UUIDs are skipped.
                            for (String uuidText : vc.getConfigurationSection("member-stats").getKeys(false)) {
                                try {
                                    UUID memberId = UUID.fromString(uuidText);
                                    String base = "member-stats." + uuidText + ".";
                                    c.memberJoinedAt.put(memberId, vc.getLong(base + "joined-at", 0));
                                    c.memberLastActivity.put(memberId, vc.getLong(base + "last-activity", 0));
                                    c.memberCompanyEarnings.put(memberId, finiteNonNegative(vc.getDouble(base + "earnings", 0)));
                                    c.memberCompanyXp.put(memberId, Math.max(0, vc.getLong(base + "company-xp", 0)));
                                    c.memberContractProgress.put(memberId, Math.max(0, vc.getLong(base + "contract-progress", 0)));
                                    c.memberSalaryReceived.put(memberId, finiteNonNegative(vc.getDouble(base + "salary-received", 0)));
                                } catch (IllegalArgumentException ignored) {}
                            }
                        }
                        if (vc.isConfigurationSection("statistics.earnings-events")) {
                            for (String key : vc.getConfigurationSection("statistics.earnings-events").getKeys(false)) {
                                String base = "statistics.earnings-events." + key + ".";
                                c.earningEvents.add(new CompanyMoneyEvent(Math.max(0, vc.getLong(base + "timestamp")), finiteNonNegative(vc.getDouble(base + "amount"))));
                            }
                        }
                        if (vc.isConfigurationSection("statistics.bank-history")) {
                            for (String key : vc.getConfigurationSection("statistics.bank-history").getKeys(false)) {
                                String base = "statistics.bank-history." + key + ".";
                                c.bankHistory.add(new CompanyBankSnapshot(Math.max(0, vc.getLong(base + "timestamp")), finiteNonNegative(vc.getDouble(base + "bank"))));
                            }
                        }

                        // Strips the perm_ prefix and sets the value, overriding the constructor's
                        // default for the same key.
                        for (String key : vc.getKeys(false)) { if (key.startsWith("perm_")) c.permissions.put(key.replace("perm_", ""), vc.getBoolean(key)); }
                        // Replaces the default role list completely when roles is present, even
                        // with an empty list.
                        if (vc.contains("roles")) c.roleList = vc.getStringList("roles");
                        if (vc.isConfigurationSection("role-colors")) {
                            // Role keys are uppercased on load, matching how priorityOf looks
                            // roles up.
                            for (String role : vc.getConfigurationSection("role-colors").getKeys(false)) c.roleColors.put(role.toUpperCase(Locale.ROOT), vc.getString("role-colors." + role, "§7"));
                        }
                        if (vc.isConfigurationSection("role-priority")) {
                            for (String role : vc.getConfigurationSection("role-priority").getKeys(false)) c.rolePriority.put(role.toUpperCase(Locale.ROOT), vc.getInt("role-priority." + role, 10));
                        }
                        if (vc.isConfigurationSection("payroll.role-salaries")) {
                            for (String role : vc.getConfigurationSection("payroll.role-salaries").getKeys(false)) {
                                c.roleSalaries.put(role.toUpperCase(Locale.ROOT), finiteNonNegative(vc.getDouble("payroll.role-salaries." + role, 0)));
                            }
                        }
                        if (vc.isConfigurationSection("payroll.profit-sharing")) {
                            for (String role : vc.getConfigurationSection("payroll.profit-sharing").getKeys(false)) {
                                c.roleProfitShares.put(role.toUpperCase(Locale.ROOT), Math.min(100, finiteNonNegative(vc.getDouble("payroll.profit-sharing." + role, 0))));
                            }
                        }
                        // The saved list replaces the current contracts. Entries without an id or
                        // type are dropped, and targets below 1 are raised to 1.
                        if (vc.isConfigurationSection("contracts")) {
                            c.contracts.clear();
                            for (String key : vc.getConfigurationSection("contracts").getKeys(false)) {
                                String base = "contracts." + key + ".";
                                String id = vc.getString(base + "id", "");
                                String type = vc.getString(base + "type", "");
                                if (id.isEmpty() || type.isEmpty()) continue;
                                c.contracts.add(new CompanyContract(
                                        id,
                                        type,
                                        vc.getString(base + "display", type),
                                        Math.max(1, vc.getDouble(base + "target", 1)),
                                        Math.max(0, vc.getDouble(base + "progress", 0)),
                                        finiteNonNegative(vc.getDouble(base + "reward-bank", 0)),
                                        Math.max(0, vc.getLong(base + "reward-xp", 0)),
                                        vc.getLong(base + "expires-at", 0)
                                ));
                            }
                        }
                    }
                    // Stored by normalized name, while c.name keeps the stored display name that
                    // saveSnapshot later uses as the row key.
                    companies.put(normalizeCompanyName(c.name), c);
                }
            }

            // Company members
            try (Statement stmt = connection.createStatement(); ResultSet rs = stmt.executeQuery("SELECT * FROM company_members")) {
                // Rows for a company that was not loaded are ignored. Duplicate member rows add
                // the UUID only once but overwrite its role.
                while (rs.next()) {
                    String compName = rs.getString("company");
                    String compKey = normalizeCompanyName(compName);
                    if (companies.containsKey(compKey)) {
                        UUID memberId = UUID.fromString(rs.getString("uuid")); DataManager.Company c = companies.get(compKey);
                        if (!c.members.contains(memberId)) c.members.add(memberId); // EVITAR DUPLICADOS
                        c.roles.put(memberId, rs.getString("role"));
                        int legacyShares = rs.getInt("shares");
                        // Positive counts from the old member column are used as a starting point.
                        // company_shares is read after this and overwrites them for the same
                        // holder.
                        if (legacyShares > 0) c.shares.put(memberId, legacyShares); // Compatibilidad si la tabla heredada guardó acciones en la columna vieja
                    }
                }
            }

            // Company shareholders independent from membership
            try (Statement stmt = connection.createStatement(); ResultSet rs = stmt.executeQuery("SELECT * FROM company_shares")) {
                // Has its own catch, so a missing or unreadable shareholder table leaves the old
                // member-column counts in place.
                while (rs.next()) {
                    String compKey = normalizeCompanyName(rs.getString("company"));
                    if (!companies.containsKey(compKey)) continue;
                    UUID holder = UUID.fromString(rs.getString("uuid"));
                    int shares = Math.max(0, rs.getInt("shares"));
                    if (shares > 0) companies.get(compKey).shares.put(holder, shares);
                }
            } catch (SQLException ignored) {}

            // Auctions
            try (Statement stmt = connection.createStatement(); ResultSet rs = stmt.executeQuery("SELECT * FROM auctions")) {
                while (rs.next()) {
                    try {
                        // The next listing id is moved past every stored id, even for rows skipped
                        // below. Rows with an unreadable item or a zero price are left out of
                        // memory, and the next save's stale delete removes them from the table.
                        int id = rs.getInt("id"); if (id >= nextAhId) nextAhId = id + 1; UUID seller = UUID.fromString(rs.getString("seller"));
                        double price = finiteNonNegative(rs.getDouble("price")); long expire = rs.getLong("expire");
                        YamlConfiguration ic = new YamlConfiguration(); ic.loadFromString(rs.getString("item"));
                        ItemStack item = ic.getItemStack("i");
                        if (item != null && price > 0) ahItems.add(new DataManager.AhItem(id, seller, item, price, expire));
                    } catch (Exception ignored) {}
                }
            }


            // Compras del Auction House persistentes, limitadas por caché en memoria.
            try (Statement stmt = connection.createStatement(); ResultSet rs = stmt.executeQuery("SELECT * FROM auction_sales ORDER BY sold_at DESC")) {
                // Reads newest first and stops at the memory cap, at least 100. The table keeps
                // older rows until cleanupOldAuctionSales removes them by age.
                int max = Math.max(100, plugin.getConfigManager().getSettings().getInt("auctionhouse.history.max-memory-entries", 1000));
                while (rs.next() && auctionSales.size() < max) {
                    try {
                        YamlConfiguration ic = new YamlConfiguration();
                        ic.loadFromString(rs.getString("item"));
                        ItemStack item = ic.getItemStack("i");
                        // When the item YAML holds no item, a plain stack is rebuilt from the
                        // material and amount columns. A material name that does not exist throws,
                        // and the row is skipped.
                        if (item == null) item = new ItemStack(Material.valueOf(rs.getString("material")), Math.max(1, rs.getInt("amount")));
                        long saleId = rs.getLong("sale_id");
                        nextSaleId.accumulateAndGet(saleId, Math::max);
                        auctionSales.add(new AuctionSale(saleId, rs.getInt("auction_id"), UUID.fromString(rs.getString("seller")),
                                UUID.fromString(rs.getString("buyer")), item, finiteNonNegative(rs.getDouble("price")), rs.getLong("sold_at")));
                    } catch (Exception ignored) {}
                }
            } catch (SQLException ignored) {}

            // Profession marketplace orders
            try (Statement stmt = connection.createStatement(); ResultSet rs = stmt.executeQuery("SELECT * FROM profession_marketplace")) {
                // Rows are skipped when the creator or worker is not a valid UUID or the material
                // is unknown or AIR. An unreadable status becomes OPEN, and the constructor clamps
                // the amounts and fixes the requirement fields.
                while (rs.next()) {
                    try {
                        long id = rs.getLong("id");
                        UUID creator = UUID.fromString(rs.getString("creator"));
                        String workerRaw = rs.getString("worker");
                        UUID worker = workerRaw == null || workerRaw.isBlank() ? null : UUID.fromString(workerRaw);
                        Material material = Material.matchMaterial(rs.getString("material"));
                        if (material == null || material == Material.AIR) continue;
                        DataManager.ProfessionOrderStatus status;
                        try { status = DataManager.ProfessionOrderStatus.valueOf(rs.getString("status").toUpperCase(Locale.ROOT)); }
                        catch (Exception ex) { status = DataManager.ProfessionOrderStatus.OPEN; }
                        String companyName = rs.getString("company");
                        String requiredJob = rs.getString("required_job");
                        int requiredLevel = rs.getInt("required_level");
                        DataManager.ProfessionOrder order = new DataManager.ProfessionOrder(
                                id, creator, worker, material, rs.getInt("requested"), rs.getInt("delivered"),
                                rs.getInt("collected"), rs.getDouble("reward"), rs.getLong("created_at"),
                                rs.getLong("expires_at"), status, companyName, requiredJob, requiredLevel);
                        professionOrders.put(id, order);
                        // The id counter is raised to the largest loaded id, so the next order
                        // gets a higher one.
                        nextProfessionOrderId.accumulateAndGet(id, Math::max);
                    } catch (Exception ignored) {}
                }
            } catch (SQLException ignored) {}

            // Set only after every section above ran without reaching the outer catch. This is
            // what allows saveSnapshot's stale-row deletes from then on.
            rebuildCompanyMemberCache();
            dataLoaded = true;

        } catch (Exception e) { plugin.getLogger().severe("Database Load Error: " + e.getMessage()); }
    }

    /**
     * Writes world name, x, y, z, yaw and pitch separated by semicolons, for example
     * world;10.5;64.0;-3.5;90.0;0.0. A null location or world gives an empty string.
     */
    private String locToString(Location loc) { if (loc == null || loc.getWorld() == null) return ""; return loc.getWorld().getName() + ";" + loc.getX() + ";" + loc.getY() + ";" + loc.getZ() + ";" + loc.getYaw() + ";" + loc.getPitch(); }
    /**
     * Reverses locToString. It returns null for empty text, fewer than six fields, a world that is
     * not loaded, unparseable numbers or non-finite values. Fields after the sixth are ignored.
     */
    private Location stringToLoc(String str) { if (str == null || str.isEmpty()) return null; String[] p = str.split(";"); if (p.length < 6) return null; try { World world = Bukkit.getWorld(p[0]); if (world == null) return null; double x = Double.parseDouble(p[1]); double y = Double.parseDouble(p[2]); double z = Double.parseDouble(p[3]); float yaw = Float.parseFloat(p[4]); float pitch = Float.parseFloat(p[5]); if (!Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z) || !Float.isFinite(yaw) || !Float.isFinite(pitch)) return null; return new Location(world, x, y, z, yaw, pitch); } catch (NumberFormatException ex) { return null; } }

}
