/*
 * Immutable job descriptor whose compact constructor normalizes every component. The key is
 * trimmed and lowercased, a blank display name is derived from the key, a missing icon becomes
 * BARRIER, and a blank language key becomes "item_" plus the key. The slot is raised to at least 0
 * and the max level to at least 1.
 */
package Jalvara.jobsystem.model;

import java.util.Locale;

import org.bukkit.Material;

public record JobDefinition(
        String key,
        String displayName,
        Material material,
        String languageKey,
        int defaultSlot,
        int maxLevel
) {
    public JobDefinition(String key, Material material, String languageKey, int defaultSlot) {
        // Derives the display name from the raw key before the compact constructor runs, which
        // then only trims it; max level defaults to 50.
        this(key, defaultDisplayName(key), material, languageKey, defaultSlot, 50);
    }

    public JobDefinition {
        key = key == null ? "" : key.toLowerCase(Locale.ROOT).trim();
        // The key has already been normalized at this point, so a null key (now "") yields
        // "Unknown".
        displayName = displayName == null || displayName.isBlank()
                ? defaultDisplayName(key)
                : displayName.trim();
        material = material == null ? Material.BARRIER : material;
        languageKey = languageKey == null || languageKey.isBlank() ? "item_" + key : languageKey.trim();
        defaultSlot = Math.max(0, defaultSlot);
        maxLevel = Math.max(1, maxLevel);
    }

    private static String defaultDisplayName(String key) {
        if (key == null || key.isBlank()) {
            return "Unknown";
        }
        // Example: "iron-pick_axe" becomes "iron pick axe", then "Iron Pick Axe"; repeated
        // separators keep their repeated spaces.
        String normalized = key.toLowerCase(Locale.ROOT).replace('_', ' ').replace('-', ' ');
        StringBuilder builder = new StringBuilder(normalized.length());
        boolean nextUpper = true;
        for (char c : normalized.toCharArray()) {
            if (Character.isWhitespace(c)) {
                builder.append(' ');
                nextUpper = true;
                continue;
            }
            builder.append(nextUpper ? Character.toUpperCase(c) : c);
            nextUpper = false;
        }
        return builder.toString();
    }
}
