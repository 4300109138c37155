/*
 * Names the kinds of job action and turns config text into one of them. resolve tries parse on the
 * explicit value and falls back to infer, which reads the job name and reward path. ANY is both
 * the wildcard and the result for text that cannot be placed.
 */
package Jalvara.jobsystem.model.action;

import java.util.Locale;

public enum JobActionType {
    BREAK,
    PLACE,
    KILL,
    FISH,
    TRADE,
    CRAFT,
    EXPLORE,
    BIOME,
    STRUCTURE,
    DIMENSION,
    BREW,
    ENCHANT,
    COOK,
    SELL,
    USE,
    ANY;

    public static JobActionType resolve(String explicitAction, String job, String path) {
        JobActionType explicit = parse(explicitAction);
        // Only an explicit "ANY" is kept; unknown or missing values fall back to inference.
        if (explicit != ANY || (explicitAction != null && explicitAction.equalsIgnoreCase("ANY"))) {
            return explicit;
        }
        return infer(job, path);
    }

    /**
     * Trims, upper-cases in the root locale and maps hyphens to underscores, so " cook " gives
     * COOK. Null, blank or unknown text gives ANY.
     */
    public static JobActionType parse(String value) {
        if (value == null || value.isBlank()) {
            return ANY;
        }
        try {
            return JobActionType.valueOf(value.trim()
                    .toUpperCase(Locale.ROOT)
                    .replace('-', '_'));
        } catch (IllegalArgumentException ignored) {
            return ANY;
        }
    }

    public static JobActionType infer(String job, String path) {
        String normalizedJob = job == null ? "" : job.toLowerCase(Locale.ROOT);
        // Underscores become hyphens so that "discover_biome" and "discover-biome" pass the same
        // checks.
        String normalizedPath = path == null ? "" : path.toLowerCase(Locale.ROOT).replace('_', '-');

        // Checks run in order and the first match wins. The specific discover- keys come before
        // the broad explor test, and prefix checks such as mobs. come before the job-name checks,
        // so path "mobs.zombie" gives KILL even for job "alchemist".
        if (normalizedPath.contains("discover-chunk")) {
            return EXPLORE;
        }
        if (normalizedPath.contains("discover-biome")) {
            return BIOME;
        }
        if (normalizedPath.contains("discover-structure")) {
            return STRUCTURE;
        }
        if (normalizedPath.contains("discover-dimension")) {
            return DIMENSION;
        }
        if (normalizedPath.contains("cartograph") || normalizedPath.contains("explor")) {
            return EXPLORE;
        }
        if (normalizedPath.startsWith("mobs.")) {
            return KILL;
        }
        if (normalizedPath.startsWith("place.")) {
            return PLACE;
        }
        if (normalizedPath.startsWith("cook.")) {
            return COOK;
        }
        if (normalizedPath.contains("brew") || normalizedJob.equals("alchemist")) {
            return BREW;
        }
        if (normalizedPath.contains("enchant") || normalizedJob.equals("enchanter")) {
            return ENCHANT;
        }
        if (normalizedPath.contains("trade") || normalizedJob.equals("trader")) {
            return TRADE;
        }
        // Fisherman and crafter are matched by job name alone, after the path checks above, so
        // path "brew.x" for a fisherman yields BREW.
        if (normalizedJob.equals("fisherman")) {
            return FISH;
        }
        if (normalizedJob.equals("crafter")) {
            return CRAFT;
        }
        // The blocks. prefix is tested last, so "blocks.stone" with job "trader" yields TRADE
        // rather than BREAK.
        if (normalizedPath.startsWith("blocks.")) {
            return BREAK;
        }
        return ANY;
    }
}
