/*
 * Audits the job plugin's configuration and applies a small set of text-level repairs to job YAML
 * files. audit() starts from ConfigManager's validation warnings and errors, adds its own checks
 * of achievement and mission action names and of Bedrock plugin detection, scans the Jobs folder
 * for fixable keys, and counts jobs, rewards, achievements and missions; sendReport and
 * logStartupAudit present that result. fixSafeIssues rescans, backs up each affected file, edits
 * its lines as plain text, writes them back and reloads job configs. The line helpers treat a root
 * section as an unindented line with a colon and measure indentation in spaces only.
 */
package Jalvara.jobsystem.managers;

import Jalvara.jobsystem.JobSystem;
import Jalvara.jobsystem.model.action.JobActionType;
import Jalvara.jobsystem.utils.BedrockCompatUtil;
import Jalvara.jobsystem.utils.Lang;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;

public final class ConfigDoctorManager {
    /**
     * Names the per-run backup folder under backups; two runs within the same second share a
     * folder, and REPLACE_EXISTING lets the later copies overwrite the earlier ones.
     */
    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss");
    /**
     * Job sections whose keys should be materials; only these are scanned for fixes, so mobs,
     * potions and trades keys are never flagged.
     */
    private static final List<String> MATERIAL_SECTIONS = List.of(
            "blocks", "crops", "fish", "items", "crafting", "placing", "cook"
    );

    private final JobSystem plugin;

    public ConfigDoctorManager(JobSystem plugin) {
        this.plugin = plugin;
    }

    /**
     * Validation lists are copied into new ArrayLists so the checks below can append to them;
     * discoverFixes also appends its entity warnings to the same warnings list.
     */
    public AuditResult audit() {
        ConfigManager.ConfigCheckResult configCheck = plugin.getConfigManager().validateAll();
        List<String> warnings = new ArrayList<>(configCheck.warnings());
        List<String> errors = new ArrayList<>(configCheck.errors());
        validateAchievementActions(errors);
        validateMissionActions(errors);
        validateBedrockIntegration(warnings);
        List<FixCandidate> fixes = discoverFixes(warnings);
        return new AuditResult(
                plugin.getDataManager().jobConfigs.size(),
                countRewardDefinitions(),
                countAchievementDefinitions(),
                countMissionDefinitions(),
                warnings,
                errors,
                fixes
        );
    }

    /**
     * Runs a fresh audit on every call; the sender sees only totals and counts, while individual
     * warnings and errors go to the server log.
     */
    public void sendReport(CommandSender sender) {
        AuditResult result = audit();

        sender.sendMessage(Lang.getNoPrefix("v114.separator"));
        sender.sendMessage(Lang.getNoPrefix("doctor_header"));
        sender.sendMessage(Lang.getNoPrefix("doctor_jobs").replace("%amount%", String.valueOf(result.jobs())));
        sender.sendMessage(Lang.getNoPrefix("doctor_rewards").replace("%amount%", String.valueOf(result.rewards())));
        sender.sendMessage(Lang.getNoPrefix("doctor_achievements").replace("%amount%", String.valueOf(result.achievements())));
        sender.sendMessage(Lang.getNoPrefix("doctor_missions").replace("%amount%", String.valueOf(result.missions())));

        if (!result.warnings().isEmpty()) {
            sender.sendMessage(Lang.formatNoPrefix("v114.configcheck.warning_count", "%amount%", result.warnings().size()));
        }
        if (!result.errors().isEmpty()) {
            sender.sendMessage(Lang.formatNoPrefix("v114.configcheck.error_count", "%amount%", result.errors().size()));
        }
        // The detail lines are logged to the console whichever sender asked, so a player sender is
        // pointed there by the console_details message.
        if (!result.warnings().isEmpty() || !result.errors().isEmpty()) {
            sender.sendMessage(Lang.getNoPrefix("v114.configcheck.console_details"));
            result.warnings().forEach(warning -> plugin.getLogger().warning("Configuration Doctor: " + warning));
            result.errors().forEach(error -> plugin.getLogger().severe("Configuration Doctor: " + error));
        }

        if (result.fixCandidates().isEmpty()) {
            sender.sendMessage(Lang.getNoPrefix("doctor_no_fixes"));
        } else {
            sender.sendMessage(Lang.getNoPrefix("doctor_fixes_available")
                    .replace("%amount%", String.valueOf(result.fixCandidates().size())));
        }

        // Warnings alone do not suppress this line; only a non-empty error list does.
        if (result.errors().isEmpty()) {
            sender.sendMessage(Lang.getNoPrefix("doctor_no_critical"));
        }
        sender.sendMessage(Lang.getNoPrefix("v114.separator"));
    }

    /**
     * Returns silently when either sender or target is null.
     */
    public void sendPlayerReport(CommandSender sender, Player target) {
        if (sender == null || target == null) return;
        DataManager.JobPlayer profile = plugin.getDataManager().getJobPlayer(target.getUniqueId());
        // A null or blank company is shown as "-", as is an empty job map below.
        String company = (profile.company == null || profile.company.isBlank()) ? "-" : profile.company;

        sender.sendMessage(Lang.getNoPrefix("v114.separator"));
        sender.sendMessage(Lang.getNoPrefix("v114.doctor_player.header"));
        sender.sendMessage(Lang.formatNoPrefix("v114.doctor_player.name", "%player%", target.getName()));
        sender.sendMessage(Lang.formatNoPrefix("v114.doctor_player.platform", "%platform%", BedrockCompatUtil.platform(target)));
        sender.sendMessage(Lang.formatNoPrefix("v114.doctor_player.geyser", "%status%", status(BedrockCompatUtil.isGeyserAvailable())));
        sender.sendMessage(Lang.formatNoPrefix("v114.doctor_player.floodgate", "%status%", status(BedrockCompatUtil.isFloodgateAvailable())));
        sender.sendMessage(Lang.formatNoPrefix("v114.doctor_player.jobs", "%jobs%", profile.jobs.isEmpty() ? "-" : String.join(", ", profile.jobs.keySet())));
        sender.sendMessage(Lang.formatNoPrefix("v114.doctor_player.company", "%company%", company));
        // With no economy provider the localized "unavailable" text is shown instead of a provider
        // name.
        sender.sendMessage(Lang.formatNoPrefix("v114.doctor_player.economy", "%provider%", plugin.getEcon() == null ? Lang.getNoPrefix("v114.state.unavailable") : plugin.getEcon().getName()));
        sender.sendMessage(Lang.formatNoPrefix("v114.doctor_player.database", "%status%", status(plugin.getDataManager().isDatabaseConnected())));
        sender.sendMessage(Lang.getNoPrefix("v114.separator"));
    }

    /**
     * Maps a detection flag to the localized ok or not-detected text used by the player report.
     */
    private String status(boolean ok) {
        return ok ? Lang.getNoPrefix("v114.state.ok") : Lang.getNoPrefix("v114.state.not_detected");
    }

    /**
     * A missing action defaults to ANY and passes; any other text that JobActionType.parse turns
     * into ANY is reported as unknown, so "ANY" in any case is accepted but an unrecognised name
     * is an error.
     */
    private void validateAchievementActions(List<String> errors) {
        ConfigurationSection achievements = plugin.getConfigManager().getAchievements().getConfigurationSection("achievements");
        if (achievements == null) return;
        for (String id : achievements.getKeys(false)) {
            String base = id + ".";
            String action = achievements.getString(base + "action", "ANY");
            if (!action.equalsIgnoreCase("ANY") && JobActionType.parse(action) == JobActionType.ANY) {
                errors.add("achievements.yml: achievements." + id + ".action has unknown action '" + action + "'");
            }
        }
    }

    /**
     * Applies the same action rule to the daily and weekly mission pools; a period without a pool
     * section is skipped.
     */
    private void validateMissionActions(List<String> errors) {
        YamlConfiguration quests = plugin.getConfigManager().getQuests();
        for (String period : List.of("daily", "weekly")) {
            ConfigurationSection pool = quests.getConfigurationSection("missions." + period + ".pool");
            if (pool == null) continue;
            for (String id : pool.getKeys(false)) {
                String action = pool.getString(id + ".action", "ANY");
                if (!action.equalsIgnoreCase("ANY") && JobActionType.parse(action) == JobActionType.ANY) {
                    errors.add("missions.yml: missions." + period + ".pool." + id + ".action has unknown action '" + action + "'");
                }
            }
        }
    }

    /**
     * Warns only when a plugin is installed but BedrockCompatUtil cannot see its API; if neither
     * plugin is installed nothing is added.
     */
    private void validateBedrockIntegration(List<String> warnings) {
        boolean geyserPlugin = Bukkit.getPluginManager().getPlugin("Geyser-Spigot") != null;
        boolean floodgatePlugin = Bukkit.getPluginManager().getPlugin("floodgate") != null;
        if (geyserPlugin && !BedrockCompatUtil.isGeyserAvailable()) {
            warnings.add("Geyser-Spigot is installed but its API could not be detected; Bedrock GUI fallbacks may be limited");
        }
        if (floodgatePlugin && !BedrockCompatUtil.isFloodgateAvailable()) {
            warnings.add("Floodgate is installed but its API could not be detected; Bedrock player detection may be limited");
        }
    }

    /**
     * Rediscovers candidates with a throwaway warnings list, so the return value counts changed
     * lines and moved entity blocks, not candidates.
     */
    public int fixSafeIssues(CommandSender sender) {
        List<FixCandidate> candidates = discoverFixes(new ArrayList<>());
        if (candidates.isEmpty()) return 0;

        Path backupRoot = plugin.getDataFolder().toPath()
                .resolve("backups")
                .resolve("doctor-" + STAMP.format(LocalDateTime.now()));
        int fixed = 0;
        Map<Path, List<FixCandidate>> byFile = new LinkedHashMap<>();
        // LinkedHashMap keeps discovery order and groups candidates so each file is backed up,
        // read and written once.
        for (FixCandidate candidate : candidates) byFile.computeIfAbsent(candidate.file(), ignored -> new ArrayList<>()).add(candidate);

        for (Map.Entry<Path, List<FixCandidate>> entry : byFile.entrySet()) {
            try {
                // Directory creation and backup run inside the try, so an IO failure skips only
                // this file and the loop continues with the next one.
                Files.createDirectories(backupRoot);
                // The backup is named after the job file plus .bak and is copied before any edit
                // is made.
                Files.copy(entry.getKey(), backupRoot.resolve(entry.getKey().getFileName().toString() + ".bak"), StandardCopyOption.REPLACE_EXISTING);
                List<String> lines = Files.readAllLines(entry.getKey(), StandardCharsets.UTF_8);
                for (FixCandidate candidate : entry.getValue()) {
                    if (candidate.kind() == FixKind.LEGACY_MATERIAL) {
                        for (int i = 0; i < lines.size(); i++) {
                            // Only lines whose key is WORKBENCH, in any letter case, are
                            // rewritten, at any indent and in any section, so the first
                            // LEGACY_MATERIAL candidate of a file renames every such line and
                            // later candidates for the same file find nothing left.
                            if (lines.get(i).matches("(?i)\\s*WORKBENCH\\s*:.*")) {
                                // Because the matched line starts with optional whitespace then
                                // WORKBENCH, the first match is the key itself; for example "
                                // workbench: 5" becomes "  CRAFTING_TABLE: 5".
                                lines.set(i, lines.get(i).replaceFirst("(?i)WORKBENCH", "CRAFTING_TABLE"));
                                fixed++;
                            }
                        }
                    } else if (candidate.kind() == FixKind.ENTITY_SECTION) {
                        // Counts only when the block was found and moved; a candidate whose key is
                        // not found as a line in its root section changes nothing.
                        if (moveEntityLine(lines, candidate.section(), candidate.key())) {
                            fixed++;
                        }
                    }
                }
                // The file is rewritten from the edited line list even when no candidate changed
                // it.
                Files.write(entry.getKey(), lines, StandardCharsets.UTF_8);
            } catch (IOException e) {
                plugin.getLogger().warning("Doctor could not fix " + entry.getKey().getFileName() + ": " + e.getMessage());
            }
        }

        // Job configs are reloaded and an admin audit entry naming the sender is written only when
        // at least one change was made.
        if (fixed > 0) {
            plugin.getDataManager().reloadJobConfigs();
            plugin.getAuditLogManager().admin(sender.getName() + " applied " + fixed + " safe configuration doctor fixes");
        }
        return fixed;
    }

    /**
     * Caps warnings and errors at eight each so a badly broken configuration does not flood the
     * startup log.
     */
    public void logStartupAudit() {
        AuditResult result = audit();
        plugin.getLogger().info("[Configuration Audit] " + result.jobs() + " jobs, " + result.rewards() + " rewards, " + result.achievements() + " achievements, " + result.missions() + " missions.");
        result.warnings().stream().limit(8).forEach(warning -> plugin.getLogger().warning("Configuration Audit: " + warning));
        result.errors().stream().limit(8).forEach(error -> plugin.getLogger().severe("Configuration Audit: " + error));
        if (result.errors().isEmpty()) {
            plugin.getLogger().info("[Configuration Audit] No critical errors found.");
        }
    }

    /**
     * Scans only files directly inside Jobs whose name ends in .yml in any case; a missing folder
     * yields no candidates and no warning.
     */
    private List<FixCandidate> discoverFixes(List<String> warnings) {
        List<FixCandidate> out = new ArrayList<>();
        Path jobs = plugin.getDataFolder().toPath().resolve("Jobs");
        if (!Files.isDirectory(jobs)) return out;
        try (Stream<Path> stream = Files.list(jobs)) {
            // Files are collected into a list before looping, and each is parsed with
            // YamlConfiguration only to read its keys.
            for (Path file : stream.filter(path -> path.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".yml")).toList()) {
                YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file.toFile());
                for (String sectionName : MATERIAL_SECTIONS) {
                    ConfigurationSection section = yaml.getConfigurationSection(sectionName);
                    if (section == null) continue;
                    for (String raw : section.getKeys(false)) {
                        // Keys are upper-cased for lookups, but the raw spelling is kept in the
                        // candidate because the text edit must match it as written.
                        String key = raw.toUpperCase(Locale.ROOT);
                        // WORKBENCH is tested before the material lookup, so it always becomes a
                        // LEGACY_MATERIAL candidate.
                        if (key.equals("WORKBENCH")) {
                            out.add(new FixCandidate(file, FixKind.LEGACY_MATERIAL, sectionName, raw));
                            continue;
                        }
                        // A key that resolves as a material is never flagged, even if an entity
                        // type has the same name.
                        if (Material.matchMaterial(key) != null) continue;
                        try {
                            // EntityType.valueOf throws IllegalArgumentException for names that
                            // are not entity constants, which the catch treats as not fixable.
                            EntityType.valueOf(key);
                            warnings.add("Jobs/" + file.getFileName() + ": entity " + raw + " detected in material section '" + sectionName + "'; can be moved to mobs automatically");
                            out.add(new FixCandidate(file, FixKind.ENTITY_SECTION, sectionName, raw));
                        } catch (IllegalArgumentException ignored) {
                            // Neither a material nor an entity: nothing safe to fix here.
                        }
                    }
                }
            }
        } catch (IOException e) {
            warnings.add("Could not scan Jobs directory for safe fixes: " + e.getMessage());
        }
        return out;
    }

    /**
     * Cuts the entity's block out of a root material section and appends it, re-indented, to the
     * end of the root mobs section, creating mobs at the file end if absent. Returns false when
     * the section or entity line is missing, leaving lines untouched.
     */
    private boolean moveEntityLine(List<String> lines, String section, String entity) {
        int sectionLine = findRootSection(lines, section);
        if (sectionLine < 0) return false;
        int sectionEnd = findRootSectionEnd(lines, sectionLine + 1);
        int entityLine = -1;
        int entityIndent = -1;
        for (int i = sectionLine + 1; i < sectionEnd; i++) {
            String trimmed = lines.get(i).trim();
            // Takes the first line in the section whose trimmed text starts with the key and a
            // colon, at any indentation.
            if (trimmed.startsWith(entity + ":")) {
                entityLine = i;
                entityIndent = leadingSpaces(lines.get(i));
                break;
            }
        }
        if (entityLine < 0) return false;
        int entityEnd = entityLine + 1;
        while (entityEnd < sectionEnd) {
            String candidate = lines.get(entityEnd);
            String trimmed = candidate.trim();
            // The block runs until the first non-blank, non-comment line indented no deeper than
            // the entity key; blank and comment lines in between travel with it.
            if (!trimmed.isEmpty() && !trimmed.startsWith("#") && leadingSpaces(candidate) <= entityIndent) break;
            entityEnd++;
        }
        // The block is copied first because subList is a view of lines, and clearing it removes
        // those lines from the list.
        List<String> block = new ArrayList<>(lines.subList(entityLine, entityEnd));
        lines.subList(entityLine, entityEnd).clear();

        // Searched after the removal so mobsLine and insertAt refer to the shortened list.
        int mobsLine = findRootSection(lines, "mobs");
        if (mobsLine < 0) {
            // A blank line is added before a new mobs header unless the file is empty or already
            // ends with a blank line.
            if (!lines.isEmpty() && !lines.get(lines.size() - 1).isBlank()) lines.add("");
            lines.add("mobs:");
            mobsLine = lines.size() - 1;
        }
        // Inserting at the section's end appends after existing mobs entries; for a freshly added
        // header this is the list size.
        int insertAt = findRootSectionEnd(lines, mobsLine + 1);
        for (String original : block) {
            if (original.isBlank()) {
                lines.add(insertAt++, original);
                continue;
            }
            int originalIndent = leadingSpaces(original);
            // Keeps nesting relative to the entity key: with the key at indent 4 and a child at 6,
            // the key lands at 2 and the child at 4. Lines shallower than the key, such as
            // comments, clamp to indent 2.
            int relative = Math.max(0, originalIndent - entityIndent);
            lines.add(insertAt++, " ".repeat(2 + relative) + original.stripLeading());
        }
        return true;
    }

    /**
     * Counts only leading space characters; a tab ends the count.
     */
    private int leadingSpaces(String line) {
        int spaces = 0;
        while (spaces < line.length() && line.charAt(spaces) == ' ') spaces++;
        return spaces;
    }

    /**
     * The pattern is anchored with no leading whitespace, so only root keys match, and
     * Pattern.quote makes the section name literal.
     */
    private int findRootSection(List<String> lines, String section) {
        for (int i = 0; i < lines.size(); i++) {
            if (lines.get(i).matches("^" + Pattern.quote(section) + "\\s*:.*")) return i;
        }
        return -1;
    }

    /**
     * Ends at the next unindented line containing a colon, skipping blank lines, comments and
     * unindented lines without a colon; returns the list size when none follows.
     */
    private int findRootSectionEnd(List<String> lines, int start) {
        for (int i = start; i < lines.size(); i++) {
            String line = lines.get(i);
            if (!line.isBlank() && !line.trim().startsWith("#") && !line.startsWith(" ") && line.contains(":")) return i;
        }
        return lines.size();
    }

    /**
     * Counts from the loaded jobConfigs rather than the files on disk, over a wider section list
     * than MATERIAL_SECTIONS.
     */
    private int countRewardDefinitions() {
        int count = 0;
        for (YamlConfiguration yaml : plugin.getDataManager().jobConfigs.values()) {
            for (String sectionName : List.of("blocks", "crops", "mobs", "fish", "items", "crafting", "placing", "cook", "potions", "trades")) {
                ConfigurationSection section = yaml.getConfigurationSection(sectionName);
                if (section == null) continue;
                count += countRewardNodes(section);
            }
        }
        return count;
    }

    /**
     * A child section holding reward, money or xp counts once and is not descended into; otherwise
     * it is searched recursively, and scalar values are ignored. For example blocks: {STONE:
     * {money: 1}, group: {A: {xp: 1}, B: {xp: 2}}} counts 3.
     */
    private int countRewardNodes(ConfigurationSection section) {
        int count = 0;
        for (String key : section.getKeys(false)) {
            ConfigurationSection child = section.getConfigurationSection(key);
            if (child == null) continue;
            if (child.contains("reward") || child.contains("money") || child.contains("xp")) count++;
            else count += countRewardNodes(child);
        }
        return count;
    }

    private int countMissionDefinitions() {
        YamlConfiguration yaml = plugin.getConfigManager().getQuests();
        ConfigurationSection templates = yaml.getConfigurationSection("templates");
        // When a "templates" section exists, only its direct keys are counted. Otherwise the
        // "missions" section contributes its daily and weekly pool entries, and every other
        // top-level section except "settings" counts as one.
        if (templates != null) return templates.getKeys(false).size();
        int count = 0;
        for (String key : yaml.getKeys(false)) {
            // Scalar top-level values and settings are skipped; for example missions with 3 daily
            // and 2 weekly pool entries plus one other section gives 6.
            if (!yaml.isConfigurationSection(key) || key.equals("settings")) continue;
            if (!key.equals("missions")) {
                count++;
                continue;
            }
            for (String period : List.of("daily", "weekly")) {
                ConfigurationSection pool = yaml.getConfigurationSection("missions." + period + ".pool");
                if (pool != null) count += pool.getKeys(false).size();
            }
        }
        return count;
    }

    /**
     * Returns 0 when achievements.yml has no achievements section; otherwise counts its direct
     * keys.
     */
    private int countAchievementDefinitions() {
        YamlConfiguration yaml = plugin.getConfigManager().getAchievements();
        ConfigurationSection achievements = yaml.getConfigurationSection("achievements");
        return achievements == null ? 0 : achievements.getKeys(false).size();
    }

    /**
     * Warning and error lists are the mutable lists built by audit, and fixCandidates is what
     * discoverFixes found for the same scan.
     */
    public record AuditResult(int jobs, int rewards, int achievements, int missions, List<String> warnings, List<String> errors, List<FixCandidate> fixCandidates) {}
    /**
     * Section is the root section that held the key, and key keeps the key's original spelling
     * from the file.
     */
    public record FixCandidate(Path file, FixKind kind, String section, String key) {}
    /**
     * LEGACY_MATERIAL renames WORKBENCH keys in place; ENTITY_SECTION moves an entity key's block
     * into mobs.
     */
    public enum FixKind { LEGACY_MATERIAL, ENTITY_SECTION }
}
