package Jalvara.jobsystem.listeners;

import Jalvara.jobsystem.JobSystem;
import Jalvara.jobsystem.managers.DataManager;
import Jalvara.jobsystem.utils.PotionUtil;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.CraftItemEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerPortalEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.ItemStack;

/**
 * Rewards the explorer job for first visits to chunks, dimensions, biomes and nearby structures,
 * for discovery streaks, and for map and compass work. Teleports, portals and world changes start
 * a grace period that blocks chunk rewards.
 */
public class ExplorerListener implements Listener {

    private static final String JOB = "explorer";

    private static final String CHUNK_ACTION = "actions.discover-chunk";
    private static final String BIOME_ACTION = "actions.discover-biome";
    private static final String DIMENSION_ACTION = "actions.discover-dimension";
    private static final String STRUCTURE_ACTION = "actions.discover-structure";
    private static final String STREAK_ACTION = "actions.discovery-streak";
    private static final String CARTOGRAPHY_ACTION = "actions.cartography";

    private final JobSystem plugin;

    /**
     * Maps are keyed by player UUID. No entry is removed in this class.
     */
    private final Map<UUID, Long> movementGraceUntil = new HashMap<>();

    private final Map<UUID, Long> lastStructureScan = new HashMap<>();

    // Serverwide structure cache:
    // Evita repetir exactamente el mismo scan de estructura en el mismo chunk.
    private final Map<String, Long> scannedStructureChunks = new HashMap<>();

    // Serverwide rate limit global para locateNearestStructure.
    private long globalStructureWindowStartedAt = 0L;
    private int globalStructureScansInWindow = 0;

    private final ConcurrentMap<Class<?>, Optional<Method>> locateMethodCache = new ConcurrentHashMap<>();

    private final ConcurrentMap<StructureConstantKey, Optional<Object>> structureConstantCache = new ConcurrentHashMap<>();

    public ExplorerListener(JobSystem plugin) {
        this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlayerMove(PlayerMoveEvent event) {
        Location from = event.getFrom();
        Location to = event.getTo();

        if (to == null || from.getWorld() == null || to.getWorld() == null) {
            return;
        }

        // The arithmetic shift rounds toward negative infinity: block x 15 is chunk 0, 16 is chunk
        // 1, and -1 is chunk -1.
        int fromChunkX = from.getBlockX() >> 4;
        int fromChunkZ = from.getBlockZ() >> 4;
        int toChunkX = to.getBlockX() >> 4;
        int toChunkZ = to.getBlockZ() >> 4;

        // Only a change of chunk passes. A move between worlds at the same chunk coordinates still
        // goes on and is caught by the world check below.
        if (fromChunkX == toChunkX && fromChunkZ == toChunkZ && from.getWorld().equals(to.getWorld())) {
            return;
        }

        Player player = event.getPlayer();
        DataManager.JobPlayer jp = plugin.getDataManager().getJobPlayer(player.getUniqueId());

        if (!jp.jobs.containsKey(JOB)) {
            return;
        }

        // Evita sumar chunks durante tiempo recomendable por teleport, warp, portal o cambio de mundo.
        if (isInMovementGrace(player)) {
            resetStreak(jp);
            return;
        }

        // Doble anti-exploit: es mejor revisar from y to antes de premiar chunks/biomas/dimensiones.
        if (!from.getWorld().equals(to.getWorld())) {
            markMovementGrace(player);
            resetStreak(jp);
            return;
        }

        if (!plugin.getAntiExploitManager().canRewardExplorer(player, from, to)) {
            resetStreak(jp);
            return;
        }

        int maxChunkJump = explorerInt("max-chunk-jump", 3);
        int jumpX = Math.abs(fromChunkX - toChunkX);
        int jumpZ = Math.abs(fromChunkZ - toChunkZ);

        // Each axis is checked on its own. With the default 3, moving from chunk x 0 to x 4 is a
        // jump of 4, so it is not rewarded and the streak resets.
        if (jumpX > maxChunkJump || jumpZ > maxChunkJump) {
            resetStreak(jp);
            return;
        }

        boolean discoveredSomething = false;

        String key = chunkKey(to.getWorld(), toChunkX, toChunkZ);

        // The discovery limit applies only to chunks this player has not explored yet. When it
        // refuses, the method returns here, so dimension, biome and structure checks are skipped
        // for this move.
        if (!jp.exploredChunks.contains(key)
                && !plugin.getAntiExploitManager().canRewardExplorerDiscovery(player)) {
            resetStreak(jp);
            return;
        }

        if (jp.exploredChunks.add(key)) {
            if (plugin.getDataManager().processJobAction(player, JOB, CHUNK_ACTION, 1, "EXPLORE")) {
                updateExplorerQuest(player, "EXPLORE", 1);
            }

            discoveredSomething = true;
            handleStreak(player, jp);
        }

        String dimensionKey = dimensionKey(to.getWorld());

        if (jp.explorerDimensions.add(dimensionKey)) {
            if (plugin.getDataManager().processJobAction(player, JOB, DIMENSION_ACTION, 1, "DIMENSION")) {
                updateExplorerQuest(player, "DIMENSION", 1);
            }

            discoveredSomething = true;
        }

        String biomeKey = biomeKey(to);

        if (jp.explorerBiomes.add(biomeKey)) {
            if (plugin.getDataManager().processJobAction(player, JOB, BIOME_ACTION, 1, "BIOME")) {
                updateExplorerQuest(player, "BIOME", 1);
            }

            discoveredSomething = true;
        }

        String structureKey = locateStructureKey(player, to);

        // An empty key means nothing was found or the scan was skipped by a rate limit.
        if (!structureKey.isEmpty() && jp.explorerStructures.add(structureKey)) {
            if (plugin.getDataManager().processJobAction(player, JOB, STRUCTURE_ACTION, 1, "STRUCTURE")) {
                updateExplorerQuest(player, "STRUCTURE", 1);
            }

            discoveredSomething = true;
        }

        // Guardado periodico muy ligero.
        if (discoveredSomething) {
            // Math.max keeps a config value of 0 or less from causing a modulo by zero.
            int saveEvery = Math.max(1, explorerInt("save-every-new-chunks", 25));

            // Any discovery leads to this check, not only a new chunk. A biome or dimension found
            // while the chunk count sits on a multiple of saveEvery saves again.
            if (jp.exploredChunks.size() % saveEvery == 0) {
                plugin.getDataManager().savePlayerData();
            }
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onCartographyInteract(PlayerInteractEvent event) {
        Block block = event.getClickedBlock();

        if (block == null || block.getType() != Material.CARTOGRAPHY_TABLE) {
            return;
        }

        Player player = event.getPlayer();
        DataManager.JobPlayer jp = plugin.getDataManager().getJobPlayer(player.getUniqueId());

        if (!jp.jobs.containsKey(JOB)) {
            return;
        }

        if (!plugin.getAntiExploitManager().canRewardPlayer(player)) {
            return;
        }

        ItemStack main = player.getInventory().getItemInMainHand();
        ItemStack off = player.getInventory().getItemInOffHand();

        // No recompensar usar una table sin mapa/brujula real.
        if (!isMapOrCompass(main) && !isMapOrCompass(off)) {
            // Either hand may hold the map or compass.
            return;
        }

        if (!plugin.getAntiExploitManager().canRewardExplorerCartography(player, 1)) {
            return;
        }

        // The job action is recorded under the EXPLORE target, while the quest progress uses
        // CARTOGRAPHY.
        if (plugin.getDataManager().processJobAction(player, JOB, CARTOGRAPHY_ACTION, 1, "EXPLORE")) {
            updateExplorerQuest(player, "CARTOGRAPHY", 1);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onMapCraft(CraftItemEvent event) {
        if (!(event.getWhoClicked() instanceof Player player)) {
            return;
        }

        // The recipe's result is used, so the amount is the output of one craft.
        ItemStack result = event.getRecipe().getResult();

        if (!isMapOrCompass(result)) {
            return;
        }

        DataManager.JobPlayer jp = plugin.getDataManager().getJobPlayer(player.getUniqueId());

        if (!jp.jobs.containsKey(JOB)) {
            return;
        }

        // Shift-click puede intentar craftear varias veces de golpe.
        // Usamos una estimacion conservadora.
        int rewardAmount = getCraftRewardAmount(event, result);

        if (!plugin.getAntiExploitManager().canRewardExplorerCartography(player, rewardAmount)) {
            return;
        }

        if (plugin.getDataManager().processJobAction(player, JOB, CARTOGRAPHY_ACTION, rewardAmount, "EXPLORE")) {
            updateExplorerQuest(player, "CARTOGRAPHY", rewardAmount);
        }
    }

    private int getCraftRewardAmount(CraftItemEvent event, ItemStack result) {
        int normalAmount = Math.max(1, result.getAmount());

        if (!event.isShiftClick()) {
            return normalAmount;
        }

        int maxShiftReward = plugin.getConfigManager()
                .getSettings()
                .getInt("anti-exploit.explorer.max-cartography-shift-reward-amount", 8);

        // A shift-click pays the recipe output times the crafts the smallest ingredient stack
        // allows, capped by the config value. A cap of 0 or less still pays 1.
        return Math.max(1, Math.min(maxShiftReward, normalAmount * EngineerListener.maxShiftCrafts(event.getInventory().getMatrix())));
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onTeleport(PlayerTeleportEvent event) {
        markMovementGrace(event.getPlayer());
        resetStreak(plugin.getDataManager().getJobPlayer(event.getPlayer().getUniqueId()));
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPortal(PlayerPortalEvent event) {
        markMovementGrace(event.getPlayer());
        resetStreak(plugin.getDataManager().getJobPlayer(event.getPlayer().getUniqueId()));
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onWorldChange(PlayerChangedWorldEvent event) {
        markMovementGrace(event.getPlayer());
        resetStreak(plugin.getDataManager().getJobPlayer(event.getPlayer().getUniqueId()));
    }

    private void handleStreak(Player player, DataManager.JobPlayer jp) {
        jp.explorerDiscoveryStreak++;

        int every = explorerInt("discovery-streak.reward-every", 20);
        int max = explorerInt("discovery-streak.max-streak", 60);

        // The streak is clamped to max. With the defaults (every 20, max 60), it stays at 60 once
        // reached, and 60 % 20 == 0, so each further new chunk pays the streak action until
        // something resets it.
        if (max > 0 && jp.explorerDiscoveryStreak > max) {
            jp.explorerDiscoveryStreak = max;
        }

        // A value of every that is zero or less turns off streak rewards.
        if (every > 0 && jp.explorerDiscoveryStreak > 0 && jp.explorerDiscoveryStreak % every == 0) {
            if (plugin.getDataManager().processJobAction(player, JOB, STREAK_ACTION, 1, "EXPLORE")) {
                updateExplorerQuest(player, "STREAK", 1);
            }
        }
    }

    private void resetStreak(DataManager.JobPlayer jp) {
        if (jp != null) {
            jp.explorerDiscoveryStreak = 0;
        }
    }

    private boolean isInMovementGrace(Player player) {
        long until = movementGraceUntil.getOrDefault(player.getUniqueId(), 0L);
        return until > System.currentTimeMillis();
    }

    private void markMovementGrace(Player player) {
        long millis = explorerLong("movement-grace-millis", 10_000L);
        // Negative config values are clamped to 0, so the grace period ends at once.
        movementGraceUntil.put(player.getUniqueId(), System.currentTimeMillis() + Math.max(0L, millis));
    }

    private void updateExplorerQuest(Player player, String target, int amount) {
        if (plugin.getQuestManager() != null) {
            plugin.getQuestManager().updateQuest(player, JOB, target, amount);
        }
    }

    private boolean isMapOrCompass(ItemStack item) {
        if (item == null) {
            return false;
        }

        Material type = item.getType();

        return type == Material.MAP
                || type == Material.FILLED_MAP
                || type == Material.COMPASS;
    }

    private String chunkKey(World world, int x, int z) {
        return world.getUID() + ":" + x + ":" + z;
    }

    private String dimensionKey(World world) {
        return world.getUID() + ":" + world.getEnvironment().name().toLowerCase(Locale.ROOT);
    }

    private String biomeKey(Location location) {
        return location.getWorld().getUID() + ":" + PotionUtil.normalize(location.getBlock().getBiome().name());
    }

    // Structure checks are reflective so the locate method is found at runtime.
    // Rate limits incluidos:
    // 1. por jugador
    // 2. por chunk serverwide
    // 3. global por ventana
    private String locateStructureKey(Player player, Location location) {
        if (!explorerBoolean("structures.enabled", true)) {
            return "";
        }

        long now = System.currentTimeMillis();
        long interval = explorerLong("structures.scan-interval-millis", 60_000L);

        long last = lastStructureScan.getOrDefault(player.getUniqueId(), 0L);
        if (now - last < interval) {
            return "";
        }

        // The per-player timestamp is written before the chunk cache and global limit are checked,
        // so a scan refused further down still uses up this player's interval.
        lastStructureScan.put(player.getUniqueId(), now);

        String scanChunkKey = chunkKey(location.getWorld(), location.getBlockX() >> 4, location.getBlockZ() >> 4);
        long chunkCacheMillis = explorerLong("structures.chunk-cache-millis", 10 * 60_000L);
        long lastChunkScan = scannedStructureChunks.getOrDefault(scanChunkKey, 0L);

        // A cache time of zero or less turns off the per-chunk cache.
        if (chunkCacheMillis > 0L && now - lastChunkScan < chunkCacheMillis) {
            return "";
        }

        if (!canRunGlobalStructureScan(now)) {
            return "";
        }

        // The chunk is marked only after the global limit has allowed a scan, so a chunk refused
        // by the global window can be scanned again on a later try.
        scannedStructureChunks.put(scanChunkKey, now);

        List<String> types = explorerStringList("structures.types");
        if (types.isEmpty()) {
            return "";
        }

        int radius = explorerInt("structures.search-radius", 16);
        int maxDistance = explorerInt("structures.max-distance-blocks", 96);

        for (String type : types) {
            Location found = locateNearestStructure(location, type, radius);

            if (found == null) {
                continue;
            }

            if (!found.getWorld().equals(location.getWorld())) {
                continue;
            }

            double distanceSquared = found.distanceSquared(location);

            // The squared distance is compared in doubles, so no square root is needed and large
            // values cannot overflow an int. The default 96 becomes 9216.
            if (distanceSquared > (double) maxDistance * (double) maxDistance) {
                continue;
            }

            // The key holds the chunk of the structure that was found, not the player's chunk.
            // Finding the same structure from several chunks gives one key, so it is rewarded once
            // per player.
            return location.getWorld().getUID()
                    + ":" + PotionUtil.normalize(type)
                    + ":" + (found.getBlockX() >> 4)
                    + ":" + (found.getBlockZ() >> 4);
        }

        return "";
    }

    private boolean canRunGlobalStructureScan(long now) {
        long windowMillis = explorerLong("structures.global-scan-window-millis", 60_000L);
        int maxGlobalScans = explorerInt("structures.max-global-scans-per-window", 20);

        // A limit of zero or less turns off every structure scan, not just the excess ones.
        if (maxGlobalScans <= 0) {
            return false;
        }

        // A start time of zero means no window has started yet. The window is never shorter than
        // 1000 ms. With the defaults (60000 ms, 20 scans), the 21st scan within one minute is
        // refused until the window rolls over.
        if (globalStructureWindowStartedAt <= 0L || now - globalStructureWindowStartedAt >= Math.max(1000L, windowMillis)) {
            globalStructureWindowStartedAt = now;
            globalStructureScansInWindow = 0;
        }

        if (globalStructureScansInWindow >= maxGlobalScans) {
            return false;
        }

        globalStructureScansInWindow++;
        return true;
    }

    private Location locateNearestStructure(Location origin, String structureName, int radius) {
        try {
            Class<?> worldClass = origin.getWorld().getClass();

            // The lookup runs once per world class. An empty Optional stores a miss, so a server
            // without the method is not searched again.
            Optional<Method> cachedMethod = locateMethodCache.computeIfAbsent(worldClass, this::findLocateStructureMethod);

            if (cachedMethod.isEmpty()) {
                return null;
            }

            Method method = cachedMethod.get();
            // The second parameter's type is not checked when the method is found. It is read here
            // so the name can be matched against that type's constants.
            Class<?> structureClass = method.getParameterTypes()[1];

            Object structure = findStructureConstant(structureClass, structureName);
            if (structure == null) {
                return null;
            }

            // The arguments follow the matched signature: origin Location, structure constant, int
            // radius, and false for the boolean.
            Object result = method.invoke(origin.getWorld(), origin, structure, radius, false);
            return extractLocation(result);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return null;
        }
    }

    private Optional<Method> findLocateStructureMethod(Class<?> worldClass) {
        for (Method method : worldClass.getMethods()) {
            if (!method.getName().equals("locateNearestStructure")) {
                continue;
            }

            if (method.getParameterCount() != 4) {
                continue;
            }

            Class<?>[] params = method.getParameterTypes();

            if (!Location.class.isAssignableFrom(params[0])) {
                continue;
            }

            if (params[2] != int.class) {
                continue;
            }

            if (params[3] != boolean.class) {
                continue;
            }

            return Optional.of(method);
        }

        return Optional.empty();
    }

    private Object findStructureConstant(Class<?> structureClass, String name) {
        // A config name like "ancient-city" or "ancient city" becomes "ANCIENT_CITY" before
        // matching.
        String normalized = name.toUpperCase(Locale.ROOT)
                .replace('-', '_')
                .replace(' ', '_');

        StructureConstantKey key = new StructureConstantKey(structureClass, normalized);

        // Misses are cached as empty too. A name that matches no constant keeps returning null
        // without repeating reflection.
        return structureConstantCache.computeIfAbsent(key,
                ignored -> resolveStructureConstant(structureClass, normalized)
        ).orElse(null);
    }

    private Optional<Object> resolveStructureConstant(Class<?> structureClass, String normalized) {
        try {
            if (structureClass.isEnum()) {
                Object[] constants = structureClass.getEnumConstants();

                for (Object constant : constants) {
                    // Enum constants are matched by their string form, ignoring case. Public
                    // fields are tried after that, including on non-enum types.
                    if (String.valueOf(constant).equalsIgnoreCase(normalized)) {
                        return Optional.of(constant);
                    }
                }
            }

            for (Field field : structureClass.getFields()) {
                if (field.getName().equalsIgnoreCase(normalized)) {
                    // field.get(null) works only for static fields. An instance field throws, and
                    // the catch below turns that into an empty result.
                    return Optional.ofNullable(field.get(null));
                }
            }
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return Optional.empty();
        }

        return Optional.empty();
    }

    /**
     * This accepts either a Location or any result that has a public getLocation() returning a
     * Location. Anything else gives null.
     */
    private Location extractLocation(Object result) {
        if (result == null) {
            return null;
        }

        if (result instanceof Location location) {
            return location;
        }

        try {
            Method getLocation = result.getClass().getMethod("getLocation");
            Object location = getLocation.invoke(result);

            if (location instanceof Location bukkitLocation) {
                return bukkitLocation;
            }
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return null;
        }

        return null;
    }

    /**
     * If the job has no config, a blank one is used, so every setting falls back to its default.
     */
    private YamlConfiguration jobConfig() {
        YamlConfiguration config = plugin.getDataManager().jobConfigs.get(JOB);

        if (config == null) {
            return new YamlConfiguration();
        }

        return config;
    }

    private int explorerInt(String path, int def) {
        return jobConfig().getInt("settings." + path, def);
    }

    private long explorerLong(String path, long def) {
        return jobConfig().getLong("settings." + path, def);
    }

    private boolean explorerBoolean(String path, boolean def) {
        return jobConfig().getBoolean("settings." + path, def);
    }

    private List<String> explorerStringList(String path) {
        return jobConfig().getStringList("settings." + path);
    }

    private record StructureConstantKey(Class<?> type, String normalizedName) {
    }
}
