/*
 * Computes the money and XP multipliers a player earns in a job from the gear they have equipped,
 * as set in the equipment config. Each enabled item rule that covers the job and matches the stack
 * in its slot multiplies both values, and also counts one piece toward its named set. Sets that
 * reach their required piece count then multiply in their own bonuses. Results are cached per
 * player and job for cache-millis, so a gear change can show up only after that time unless
 * invalidate or clearCache drops the entry. Null input, or a disabled config, yields IDENTITY.
 */
package Jalvara.jobsystem.managers;

import Jalvara.jobsystem.JobSystem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.ItemMeta;

public final class JobEquipmentManager {

    /**
     * Factors applied to job rewards; IDENTITY is the neutral 1x/1x result.
     */
    public record Multipliers(double moneyMultiplier, double xpMultiplier) {
        public static final Multipliers IDENTITY = new Multipliers(1D, 1D);
    }

    private final JobSystem plugin;
    /**
     * Keyed by player UUID and lower-cased job. Stale entries are not evicted; they are replaced
     * on the next lookup or removed by invalidate or clearCache.
     */
    private final Map<CacheKey, CachedMultipliers> cache = new ConcurrentHashMap<>();

    public JobEquipmentManager(JobSystem plugin) {
        this.plugin = plugin;
    }

    /**
     * An entry is reused while its age is at most the ttl. With the default 1500 ms, a value
     * computed at t=0 is reused through t=1500 and recomputed at t=1501. A negative setting is
     * floored to 0, which reuses a value only within the same millisecond.
     */
    public Multipliers multipliers(Player player, String job) {
        if (player == null || job == null) return Multipliers.IDENTITY;
        YamlConfiguration config = plugin.getConfigManager().getEquipment();
        if (config == null || !config.getBoolean("enabled", true)) return Multipliers.IDENTITY;

        long now = System.currentTimeMillis();
        long ttl = Math.max(0L, config.getLong("cache-millis", 1500L));
        CacheKey key = new CacheKey(player.getUniqueId(), job.toLowerCase(Locale.ROOT));
        CachedMultipliers cached = cache.get(key);
        if (cached != null && now - cached.createdAt <= ttl) {
            return cached.multipliers;
        }

        Multipliers calculated = calculate(player, key.job);
        cache.put(key, new CachedMultipliers(calculated, now));
        return calculated;
    }

    public void invalidate(UUID playerId) {
        if (playerId == null) return;
        cache.keySet().removeIf(key -> key.playerId.equals(playerId));
    }

    public void clearCache() {
        cache.clear();
    }

    /**
     * Factors multiply, so matching items with money 1.2 and 1.5 give 1.8. Several rules on the
     * same slot each apply if each one matches.
     */
    private Multipliers calculate(Player player, String job) {
        YamlConfiguration config = plugin.getConfigManager().getEquipment();
        ConfigurationSection items = config.getConfigurationSection("items");
        if (items == null) return Multipliers.IDENTITY;

        double money = 1D;
        double xp = 1D;
        Map<String, Integer> setPieces = new HashMap<>();

        for (String id : items.getKeys(false)) {
            ConfigurationSection item = items.getConfigurationSection(id);
            if (item == null || !item.getBoolean("enabled", true) || !supportsJob(item, job)) continue;

            ItemStack equipped = resolveSlot(player.getInventory(), item.getString("slot", "main-hand"));
            if (!matches(equipped, item)) continue;

            money *= safeMultiplier(item.getDouble("money-multiplier", 1D));
            xp *= safeMultiplier(item.getDouble("xp-multiplier", 1D));
            String set = item.getString("set", "").trim().toLowerCase(Locale.ROOT);
            // Pieces are counted per lower-cased set name. For example, three matching items in
            // set "miner" count as 3, and the set bonus is still applied once.
            if (!set.isBlank()) setPieces.merge(set, 1, Integer::sum);
        }

        ConfigurationSection sets = config.getConfigurationSection("sets");
        if (sets != null) {
            for (String id : sets.getKeys(false)) {
                ConfigurationSection set = sets.getConfigurationSection(id);
                if (set == null || !set.getBoolean("enabled", true) || !supportsJob(set, job)) continue;
                // required-pieces is floored at 1, and the set id is lower-cased so it lines up
                // with the counts gathered above.
                int required = Math.max(1, set.getInt("required-pieces", 2));
                if (setPieces.getOrDefault(id.toLowerCase(Locale.ROOT), 0) < required) continue;
                money *= safeMultiplier(set.getDouble("money-multiplier", 1D));
                xp *= safeMultiplier(set.getDouble("xp-multiplier", 1D));
            }
        }

        // The product of many finite factors can overflow to infinity; that final value falls back
        // to 1 here.
        return new Multipliers(safeMultiplier(money), safeMultiplier(xp));
    }

    /**
     * A non-empty "jobs" list takes priority over the single "job" key, which defaults to ANY.
     * Matching ignores case, and any ANY entry accepts every job.
     */
    private boolean supportsJob(ConfigurationSection section, String job) {
        List<String> jobs = section.getStringList("jobs");
        if (jobs.isEmpty()) {
            jobs = new ArrayList<>();
            jobs.add(section.getString("job", "ANY"));
        }
        for (String configured : jobs) {
            if (configured.equalsIgnoreCase("ANY") || configured.equalsIgnoreCase(job)) return true;
        }
        return false;
    }

    /**
     * Underscores become hyphens so "off_hand" resolves. Unknown names, and null, fall back to the
     * main hand.
     */
    private ItemStack resolveSlot(PlayerInventory inventory, String rawSlot) {
        String slot = rawSlot == null ? "main-hand" : rawSlot.toLowerCase(Locale.ROOT).replace('_', '-');
        return switch (slot) {
            case "helmet", "head" -> inventory.getHelmet();
            case "chestplate", "chest" -> inventory.getChestplate();
            case "leggings", "legs" -> inventory.getLeggings();
            case "boots", "feet" -> inventory.getBoots();
            case "off-hand", "offhand" -> inventory.getItemInOffHand();
            default -> inventory.getItemInMainHand();
        };
    }

    /**
     * Empty or air stacks never match. Each remaining check is skipped when unset: material ANY,
     * custom-model-data below 0, or a blank display-name. An unknown material name never matches.
     * Display names are compared after translating & codes and stripping colour, ignoring case.
     */
    private boolean matches(ItemStack stack, ConfigurationSection rule) {
        if (stack == null || stack.getType() == Material.AIR) return false;
        String materialName = rule.getString("material", "ANY");
        if (!materialName.equalsIgnoreCase("ANY")) {
            Material expected = Material.matchMaterial(materialName);
            if (expected == null || stack.getType() != expected) return false;
        }

        ItemMeta meta = stack.getItemMeta();
        int modelData = rule.getInt("custom-model-data", -1);
        if (modelData >= 0 && (meta == null || !meta.hasCustomModelData() || meta.getCustomModelData() != modelData)) {
            return false;
        }
        String requiredName = rule.getString("display-name", "");
        if (requiredName == null || requiredName.isBlank()) return true;
        if (meta == null || !meta.hasDisplayName()) return false;
        String actual = ChatColor.stripColor(meta.getDisplayName());
        String expected = ChatColor.stripColor(ChatColor.translateAlternateColorCodes('&', requiredName));
        return actual != null && expected != null && actual.equalsIgnoreCase(expected);
    }

    /**
     * NaN, infinite and negative values become 1; zero is kept and zeroes the whole product.
     */
    private double safeMultiplier(double value) {
        return Double.isFinite(value) && value >= 0D ? value : 1D;
    }

    private record CacheKey(UUID playerId, String job) {}
    private record CachedMultipliers(Multipliers multipliers, long createdAt) {}
}
