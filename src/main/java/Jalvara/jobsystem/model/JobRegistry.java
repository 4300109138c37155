/*
 * Holds the active job list, seeded in registration order from fourteen built-in definitions and
 * replaced wholesale by reloadFromConfigs. Config files can override or add jobs on top of the
 * defaults, and one with job.enabled false removes that job. Each reload publishes a fresh
 * immutable list through a volatile field, so lookups stream either the old or the new list, never
 * a half-built one.
 */
package Jalvara.jobsystem.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;

public final class JobRegistry {
    /**
     * Written only during static initialization; its insertion order becomes the order of jobs()
     * and the starting order for every reload.
     */
    private static final Map<String, JobDefinition> DEFAULTS = new LinkedHashMap<>();
    private static volatile List<JobDefinition> jobs;

    static {
        registerDefault(new JobDefinition("miner", Material.IRON_PICKAXE, "item_miner", 10));
        registerDefault(new JobDefinition("lumberjack", Material.IRON_AXE, "item_lumberjack", 11));
        registerDefault(new JobDefinition("farmer", Material.GOLDEN_HOE, "item_farmer", 12));
        registerDefault(new JobDefinition("hunter", Material.IRON_SWORD, "item_hunter", 14));
        registerDefault(new JobDefinition("fisherman", Material.FISHING_ROD, "item_fisherman", 15));
        registerDefault(new JobDefinition("crafter", Material.CRAFTING_TABLE, "item_crafter", 16));
        registerDefault(new JobDefinition("explorer", Material.COMPASS, "item_explorer", 19));
        registerDefault(new JobDefinition("alchemist", Material.BREWING_STAND, "item_alchemist", 20));
        registerDefault(new JobDefinition("enchanter", Material.ENCHANTING_TABLE, "item_enchanter", 21));
        registerDefault(new JobDefinition("builder", Material.BRICKS, "item_builder", 22));
        registerDefault(new JobDefinition("digger", Material.DIAMOND_SHOVEL, "item_digger", 23));
        registerDefault(new JobDefinition("trader", Material.EMERALD, "item_trader", 24));
        registerDefault(new JobDefinition("engineer", Material.REDSTONE, "item_engineer", 25));
        registerDefault(new JobDefinition("chef", Material.SMOKER, "item_chef", 26));
        jobs = List.copyOf(DEFAULTS.values());
    }

    private JobRegistry() {
    }

    /**
     * A repeated key would replace the earlier definition but keep its original position in the
     * map.
     */
    private static void registerDefault(JobDefinition definition) {
        DEFAULTS.put(definition.key(), definition);
    }

    public static List<JobDefinition> jobs() {
        return jobs;
    }

    public static List<String> keys() {
        // Builds a new list on each call, in the same order as jobs().
        return jobs.stream().map(JobDefinition::key).toList();
    }

    public static Optional<JobDefinition> byMaterial(Material material) {
        if (material == null) {
            return Optional.empty();
        }
        // If two jobs share an icon, the one earlier in list order wins.
        return jobs.stream().filter(job -> job.material() == material).findFirst();
    }

    public static Optional<JobDefinition> byKey(String key) {
        if (key == null) {
            return Optional.empty();
        }
        // Uses the same normalization as config ids, so " Miner " finds "miner".
        String normalized = normalize(key);
        return jobs.stream().filter(job -> job.key().equals(normalized)).findFirst();
    }

    public static void reloadFromConfigs(Map<String, YamlConfiguration> jobConfigs) {
        // A null or empty map discards every custom job and goes back to the defaults only.
        if (jobConfigs == null || jobConfigs.isEmpty()) {
            jobs = List.copyOf(DEFAULTS.values());
            return;
        }

        // Starts from the defaults rather than the current list, so a job from an earlier reload
        // disappears when its file is gone.
        LinkedHashMap<String, JobDefinition> loaded = new LinkedHashMap<>(DEFAULTS);
        List<String> sortedNames = new ArrayList<>(jobConfigs.keySet());
        // Sorting by file name makes the result repeatable; if two files give the same id, the
        // later name wins and takes the earlier file's values as its fallbacks.
        Collections.sort(sortedNames);
        for (String fileKey : sortedNames) {
            YamlConfiguration config = jobConfigs.get(fileKey);
            if (config == null) {
                continue;
            }
            String id = normalize(config.getString("job.id", fileKey));
            if (id.isBlank()) {
                continue;
            }
            // Removes even a built-in job; a later file with the same id brings it back, falling
            // back to the built-in values through DEFAULTS.
            if (!config.getBoolean("job.enabled", true)) {
                loaded.remove(id);
                continue;
            }

            // Prefers what an earlier file already loaded for this id, then the built-in default;
            // null only for a brand-new id.
            JobDefinition fallback = loaded.getOrDefault(id, DEFAULTS.get(id));
            String display = config.getString("job.display-name", fallback != null ? fallback.displayName() : id);
            String iconName = config.getString("job.icon", fallback != null ? fallback.material().name() : "BARRIER");
            // An unknown icon name gives null here, which JobDefinition turns into BARRIER.
            Material icon = Material.matchMaterial(iconName == null ? "BARRIER" : iconName);
            String langKey = config.getString("job.language-key", fallback != null ? fallback.languageKey() : "item_" + id);
            // A new job without a slot gets the first slot, from 10 plus the current count
            // upward, that no loaded job uses yet.
            int slot = config.getInt("job.slot", fallback != null ? fallback.defaultSlot() : nextFreeSlot(loaded));
            int maxLevel = config.getInt("job.max-level", fallback != null ? fallback.maxLevel() : 50);
            // Replacing an existing id keeps its position; new ids are appended after the defaults
            // in file-name order.
            loaded.put(id, new JobDefinition(id, display, icon, langKey, slot, maxLevel));
        }
        jobs = List.copyOf(loaded.values());
    }

    private static int nextFreeSlot(Map<String, JobDefinition> loaded) {
        List<Integer> used = loaded.values().stream().map(JobDefinition::defaultSlot).toList();
        // Example with all fourteen defaults loaded: start at 24; 24, 25 and 26 are taken, so the
        // result is 27.
        int slot = 10 + loaded.size();
        while (used.contains(slot)) slot++;
        return slot;
    }

    private static String normalize(String input) {
        // Null becomes "", then trims, lowercases and turns spaces into underscores; "Master Chef"
        // becomes "master_chef", and hyphens are kept.
        return input == null ? "" : input.trim().toLowerCase(Locale.ROOT).replace(' ', '_');
    }
}
