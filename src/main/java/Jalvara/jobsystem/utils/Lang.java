package Jalvara.jobsystem.utils;

import Jalvara.jobsystem.JobSystem;

import java.io.File;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.bukkit.ChatColor;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Server-wide messages from languages/<language>.yml in the data folder, chosen by config.yml
 * "language". Dotted keys address nested sections, and every value has its & colour codes turned
 * into § codes once at load.
 */
public final class Lang {
    private static final String MISSING = "§cMissing Lang: ";

    /**
     * Replaced as a whole on init, so readers on other threads see either the old or the new map.
     */
    private static volatile Map<String, String> messages = Map.of();
    private static volatile String prefix = "";

    private Lang() {
    }

    /**
     * Called on startup and again on reload. A language the jar does not ship, and that has no
     * file in the data folder, falls back to en.
     */
    public static void init(JobSystem plugin) {
        // Only letters, digits, '-' and '_' survive, so the value can never leave the languages
        // folder.
        String language = plugin.getConfigManager().getSettings().getString("language", "en").replaceAll("[^A-Za-z0-9_-]", "");
        if (language.isEmpty()) language = "en";
        File file = new File(plugin.getDataFolder(), "languages/" + language + ".yml");
        if (!file.exists()) {
            if (!hasResource(plugin, "languages/" + language + ".yml")) {
                plugin.getLogger().warning("Language '" + language + "' is not available, using en.");
                language = "en";
                file = new File(plugin.getDataFolder(), "languages/en.yml");
            }
            if (!file.exists() && hasResource(plugin, "languages/" + language + ".yml")) plugin.saveResource("languages/" + language + ".yml", false);
        }

        YamlConfiguration config = YamlConfiguration.loadConfiguration(file);
        Map<String, String> loaded = new HashMap<>();
        for (String key : config.getKeys(true)) {
            Object value = config.get(key);
            // Sections only group keys; their leaves are visited on their own.
            if (value == null || value instanceof ConfigurationSection) continue;
            loaded.put(key, parseToLegacy(String.valueOf(value)));
        }
        prefix = loaded.getOrDefault("prefix", "");
        messages = loaded;
    }

    private static boolean hasResource(JobSystem plugin, String path) {
        try (InputStream stream = plugin.getResource(path)) {
            return stream != null;
        } catch (Exception ex) {
            return false;
        }
    }

    public static String get(String key) {
        return prefix + getNoPrefix(key);
    }

    /**
     * Never null. A missing key gives "§cMissing Lang: <key>", which callers test for to use a
     * fallback text.
     */
    public static String getNoPrefix(String key) {
        String message = key == null ? null : messages.get(key);
        return message != null ? message : MISSING + key;
    }

    /**
     * Replaces placeholder/value pairs, e.g. format("key", "%amount%", 5). A trailing placeholder
     * without a value is ignored.
     */
    public static String format(String key, Object... replacements) {
        return prefix + formatNoPrefix(key, replacements);
    }

    public static String formatNoPrefix(String key, Object... replacements) {
        String message = getNoPrefix(key);
        for (int i = 0; replacements != null && i + 1 < replacements.length; i += 2) {
            message = message.replace(String.valueOf(replacements[i]), String.valueOf(replacements[i + 1]));
        }
        return message;
    }

    /** Turns & colour and format codes into § codes. Null gives "". */
    public static String parseToLegacy(String text) {
        return text == null ? "" : ChatColor.translateAlternateColorCodes('&', text);
    }
}
