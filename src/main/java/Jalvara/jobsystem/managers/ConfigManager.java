/*
 * Loads the plugin's YAML configuration from its data folder, moves old file layouts into the
 * modular one, fills in missing bundled defaults and then checks the loaded values for sane
 * ranges. A full load runs in a fixed order. First config.yml is created and cleaned. Next, legacy
 * files are migrated, and each module file is created from the jar if absent and merged with its
 * bundled defaults. Finally the two GUI files are merged into one view and a combined settings
 * view is rebuilt from config.yml plus four module files. Rewrites during cleanup and version
 * migration are preceded by a timestamped copy under backups/. validateAll parses every YAML file
 * for syntax, checks the configurations held from the last load, and collects the problems as
 * warnings and errors.
 */
package Jalvara.jobsystem.managers;

import Jalvara.jobsystem.JobSystem;
import Jalvara.jobsystem.model.JobRegistry;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.DayOfWeek;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.EntityType;

/**
 * Loads, migrates and validates the plugin's modular YAML layout:
 * - config.yml: language, storage and gameplay settings.
 * - configs/economy.yml: rewards, bank, black market and auction house.
 * - configs/integrations.yml: integrations, messages and metrics.
 * - configs/performance.yml: anti-exploit and performance settings.
 * - configs/streaks.yml: job streak settings.
 * - gui/main.yml and gui/company.yml: player-facing menus.
 *
 * Every module owns a small YamlConfiguration. Built-in defaults are merged
 * only while a file's config-version is older than the latest version.
 */
public final class ConfigManager {

    /**
     * Target schema version that mergeDefaults compares each file's config-version against. A file
     * reading 44, or missing the key and so read as 0, is backed up and gets its absent defaults
     * filled in. When its bundled copy carries config-version, it is also stamped 47.
     */
    private static final int LATEST_CONFIG_VERSION = 47;
    /**
     * Second-resolution stamp used to name backup folders such as
     * backups/config-yyyy-MM-dd_HH-mm-ss. Folders therefore sort by time, and every backup taken
     * within the same second lands in one folder.
     */
    private static final DateTimeFormatter BACKUP_STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss");

    /**
     * Owning plugin, which supplies the data folder, bundled jar resources, the logger and the
     * main config.yml through getConfig.
     */
    private final JobSystem plugin;
    /**
     * Derived view rebuilt by rebuildCompatibilitySettings after every load or accepted module
     * reload. It mirrors selected config.yml keys under flattened paths and overlays four module
     * files. Nothing in this class saves it.
     */
    private YamlConfiguration settings = new YamlConfiguration();
    /**
     * The module configs below are replaced with new objects on each load rather than updated in
     * place. A caller that kept an old reference keeps the old values after a reload.
     */
    private YamlConfiguration companies;
    /**
     * Merged view of gui/main.yml and gui/company.yml, not backed by either file.
     * validateGuiBounds reads its combined paths.
     */
    private YamlConfiguration gui = new YamlConfiguration();
    private YamlConfiguration quests;
    private YamlConfiguration achievements;
    private YamlConfiguration rewardCalendar;
    private YamlConfiguration economy;
    /**
     * Created once and returned by getBoosters. No method in this class loads a file into it, and
     * the boosters module reload accepts the name without touching it.
     */
    private final YamlConfiguration boosters = new YamlConfiguration();
    private YamlConfiguration integrations;
    private YamlConfiguration performance;
    private YamlConfiguration streaks;
    private YamlConfiguration reputation;
    private YamlConfiguration equipment;
    private YamlConfiguration events;
    private YamlConfiguration contracts;
    private YamlConfiguration marketplace;
    private YamlConfiguration mayor;

    /**
     * Performs a full load during construction, so each getter returns a loaded configuration as
     * soon as the manager exists.
     */
    public ConfigManager(JobSystem plugin) {
        this.plugin = plugin;
        loadConfigs();
    }

    /**
     * Reloads every plugin-owned configuration file in one deliberate pass.
     */
    public synchronized void loadConfigs() {
        // Order matters here. config.yml must exist and be cleaned first, because the legacy
        // migration loads and rewrites it from disk. The legacy migration must also run before any
        // module file is created, since it only migrates settings.yml while configs/economy.yml
        // does not exist yet.
        ensureMainConfig();
        migrateLegacyLayoutIfNeeded();
        // Rereads config.yml so getConfig reflects anything the legacy migration wrote to disk
        // after ensureMainConfig's own reload.
        plugin.reloadConfig();

        // Both folders are created up front so loadConfig can build file paths inside them. The
        // returned File is used even if creation failed.
        File configsDir = mkdir("configs");
        File guiDir = mkdir("gui");

        // Each call creates the file from its jar resource when absent, removes deprecated keys,
        // then merges missing defaults while the file's config-version is behind. The second
        // argument is the on-disk name and the third the bundled resource path; they differ only
        // by folder.
        companies = loadConfig(configsDir, "companies.yml", "configs/companies.yml");
        quests = loadConfig(configsDir, "missions.yml", "configs/missions.yml");
        achievements = loadConfig(configsDir, "achievements.yml", "configs/achievements.yml");
        rewardCalendar = loadConfig(configsDir, "reward_calendar.yml", "configs/reward_calendar.yml");
        economy = loadConfig(configsDir, "economy.yml", "configs/economy.yml");
        integrations = loadConfig(configsDir, "integrations.yml", "configs/integrations.yml");
        performance = loadConfig(configsDir, "performance.yml", "configs/performance.yml");
        streaks = loadConfig(configsDir, "streaks.yml", "configs/streaks.yml");
        reputation = loadConfig(configsDir, "reputation.yml", "configs/reputation.yml");
        equipment = loadConfig(configsDir, "equipment.yml", "configs/equipment.yml");
        events = loadConfig(configsDir, "events.yml", "configs/events.yml");
        contracts = loadConfig(configsDir, "contracts.yml", "configs/contracts.yml");
        marketplace = loadConfig(configsDir, "marketplace.yml", "configs/marketplace.yml");
        mayor = loadConfig(configsDir, "mayor.yml", "configs/mayor.yml");

        // Starts from an empty object so keys removed from either GUI file since the last load do
        // not survive in the merged view.
        gui = new YamlConfiguration();
        // company.yml is merged after main.yml, so a leaf path present in both ends up with
        // company.yml's value.
        mergeInto(gui, loadConfig(guiDir, "main.yml", "gui/main.yml"));
        mergeInto(gui, loadConfig(guiDir, "company.yml", "gui/company.yml"));

        // Must run last, because it copies from the freshly loaded config.yml, economy,
        // integrations, performance and streaks objects.
        rebuildCompatibilitySettings();
    }

    /**
     * Reloads a single module, or everything for "all" or null.
     * Returns false when the module name is unknown.
     */
    public synchronized boolean reloadModule(String module) {
        // Null and any capitalisation of all fall through to a full load. Other names are matched
        // lower-cased, so ECONOMY and economy are treated alike.
        String normalized = module == null ? "all" : module.toLowerCase(Locale.ROOT);
        if (normalized.equals("all")) {
            loadConfigs();
            return true;
        }

        // A single-module reload skips ensureMainConfig and the legacy layout migration, so those
        // run only on a full load.
        File configsDir = mkdir("configs");
        switch (normalized) {
            // Only rereads config.yml. Deprecated-option cleanup and default merging for it happen
            // only through loadConfigs.
            case "core", "config" -> plugin.reloadConfig();
            case "economy" -> economy = loadConfig(configsDir, "economy.yml", "configs/economy.yml");
            case "company", "companies" -> companies = loadConfig(configsDir, "companies.yml", "configs/companies.yml");
            case "quests", "missions" -> quests = loadConfig(configsDir, "missions.yml", "configs/missions.yml");
            case "achievements" -> achievements = loadConfig(configsDir, "achievements.yml", "configs/achievements.yml");
            case "calendar", "reward-calendar" -> rewardCalendar = loadConfig(configsDir, "reward_calendar.yml", "configs/reward_calendar.yml");
            // Accepted name with nothing to reload, since the boosters field is not backed by a
            // file here.
            case "boosters" -> {
            }
            case "integrations" -> integrations = loadConfig(configsDir, "integrations.yml", "configs/integrations.yml");
            case "performance" -> performance = loadConfig(configsDir, "performance.yml", "configs/performance.yml");
            case "streaks", "streak" -> streaks = loadConfig(configsDir, "streaks.yml", "configs/streaks.yml");
            case "reputation" -> reputation = loadConfig(configsDir, "reputation.yml", "configs/reputation.yml");
            case "equipment" -> equipment = loadConfig(configsDir, "equipment.yml", "configs/equipment.yml");
            case "events" -> events = loadConfig(configsDir, "events.yml", "configs/events.yml");
            case "contracts" -> contracts = loadConfig(configsDir, "contracts.yml", "configs/contracts.yml");
            case "marketplace" -> marketplace = loadConfig(configsDir, "marketplace.yml", "configs/marketplace.yml");
            case "mayor", "elections" -> mayor = loadConfig(configsDir, "mayor.yml", "configs/mayor.yml");
            // Rebuilds the merged GUI view from scratch, in the same main-then-company order as a
            // full load.
            case "gui" -> {
                File guiDir = mkdir("gui");
                gui = new YamlConfiguration();
                mergeInto(gui, loadConfig(guiDir, "main.yml", "gui/main.yml"));
                mergeInto(gui, loadConfig(guiDir, "company.yml", "gui/company.yml"));
            }
            case "messages", "languages", "jobs" -> {
                // Accepted module names without a file managed here.
            }
            // Returning inside the switch skips the settings rebuild below, so an unknown name
            // leaves every configuration untouched.
            default -> { return false; }
        }
        // Reruns after any accepted module so the combined settings view reflects the reloaded
        // file. This includes names such as messages that reloaded nothing.
        rebuildCompatibilitySettings();
        return true;
    }

    /**
     * Builds a fresh settings object in two layers. First, selected config.yml values are copied
     * to flat paths. Then every leaf of economy, integrations, performance and streaks is merged
     * on top at its own path.
     */
    private void rebuildCompatibilitySettings() {
        settings = new YamlConfiguration();
        FileConfiguration main = plugin.getConfig();
        settings.set("language", main.getString("language", "en"));
        // storage leaves are exposed under database, so storage.type in config.yml becomes
        // database.type here.
        copySection(main, "storage", settings, "database");
        // Absent gameplay keys fall back to the literal given, so max-jobs reads 2 and
        // xp-increase-percentage reads 20.0 when config.yml omits them.
        copyScalar(main, "gameplay.max-jobs", settings, "max-jobs", 2);
        copyScalar(main, "gameplay.xp-needed-per-level", settings, "xp-needed-per-level", 100);
        copyScalar(main, "gameplay.xp-increase-percentage", settings, "xp-increase-percentage", 20.0);
        copyScalar(main, "gameplay.show-company-tags", settings, "show-company-tags", true);
        copyScalar(main, "gameplay.show-prestige-stars", settings, "show-prestige-stars", true);
        copyScalar(main, "gameplay.prestige-max-level", settings, "prestige-max-level", 50);
        copyScalar(main, "gameplay.prestige-money-bonus", settings, "prestige-money-bonus", 0.10D);
        copySection(main, "gameplay.perks", settings, "perks");
        copySection(main, "gameplay.milestones", settings, "milestones");
        copySection(main, "gameplay.prestige-talents", settings, "prestige-talents");
        copySection(main, "gameplay.leaderboards", settings, "leaderboards");
        copySection(main, "modules", settings, "modules");
        // Module merges come after the main-file copies and in this order. A leaf path present in
        // several sources keeps the value from the last one merged, so streaks.yml wins for any
        // path it holds.
        mergeInto(settings, economy);
        mergeInto(settings, integrations);
        mergeInto(settings, performance);
        mergeInto(settings, streaks);
    }

    private void ensureMainConfig() {
        // Looks only at the data-folder copy. saveDefaultConfig writes the bundled config.yml only
        // when it is missing.
        File file = new File(plugin.getDataFolder(), "config.yml");
        if (!file.exists()) { plugin.saveDefaultConfig(); }
        // Reloads so the cleanup and merge below see the file as it is on disk, including a copy
        // just written.
        plugin.reloadConfig();
        // Cleanup precedes the default merge, so legacy gameplay.jobs values are moved to job
        // files and removed before the version check rewrites the file.
        cleanupDeprecatedMainOptions(file, plugin.getConfig());
        mergeDefaults(file, plugin.getConfig(), "config.yml");
    }

    /**
     * Always returns a loaded object. A missing file is first created from the jar, or as an empty
     * file when the jar has no such resource. A file that fails to parse loads as an empty
     * configuration through loadConfiguration.
     */
    private YamlConfiguration loadConfig(File dir, String name, String resourcePath) {
        File file = new File(dir, name);
        if (!file.exists()) { saveResource(resourcePath, file); }
        YamlConfiguration config = YamlConfiguration.loadConfiguration(file);
        // Cleanup runs first so values it carries over, such as hud.actionbar taken from the old
        // reward.actionbar-live, are already present. The merge therefore does not replace them
        // with bundled defaults.
        cleanupDeprecatedModuleOptions(file, config, resourcePath);
        mergeDefaults(file, config, resourcePath);
        return config;
    }

    /**
     * Removes deprecated keys from config.yml after migrating supported job
     * settings. The file is backed up before it is rewritten.
     */
    private void cleanupDeprecatedMainOptions(File file, FileConfiguration config) {
        // Tracks whether anything was removed, so the backup and save below happen only when the
        // file actually changes.
        boolean changed = false;
        // Job settings are copied into Jobs/explorer.yml and Jobs/alchemist.yml before the whole
        // gameplay.jobs section is cleared, so their values outlive the removal.
        if (config.getConfigurationSection("gameplay.jobs") != null) {
            migrateLegacyJobSettings(config, "gameplay.jobs");
            config.set("gameplay.jobs", null);
            changed = true;
        }
        if (config.contains("debug")) {
            config.set("debug", null);
            changed = true;
        }
        // An unchanged file is neither backed up nor rewritten.
        if (!changed) return;

        // The backup copies the file still on disk, so it holds config.yml with the deprecated
        // keys present.
        backupFile(file, "deprecated-options");
        try {
            // Rewrites config.yml from the in-memory object. On failure only a warning is logged
            // and loading continues.
            config.save(file);
            plugin.getLogger().info("Removed deprecated options from config.yml after preserving supported values.");
        } catch (IOException ex) {
            plugin.getLogger().warning("Could not clean deprecated options from config.yml: " + ex.getMessage());
        }
    }

    /**
     * Removes deprecated duplicates from user files without touching the defaults
     * packaged in the jar. Every modified file is backed up first.
     */
    private void cleanupDeprecatedModuleOptions(
            File file,
            YamlConfiguration config,
            String resourcePath
    ) {
        // Only economy.yml has deprecated module keys, so every other module returns here
        // unchanged.
        if (!"configs/economy.yml".equals(resourcePath)) return;

        boolean changed = false;
        // The old value is carried over only when hud.actionbar is absent, so an explicit new
        // setting wins. A non-boolean old value carries over as true.
        if (config.contains("reward.actionbar-live")) {
            // hud.actionbar owns this preference now; the old key duplicated it.
            if (!config.contains("hud.actionbar")) {
                config.set("hud.actionbar", config.getBoolean("reward.actionbar-live", true));
            }
            // Setting a path to null removes it from the configuration, so the key disappears from
            // the saved file.
            config.set("reward.actionbar-live", null);
            changed = true;
        }
        // auctionhouse.enabled is dropped outright, with no value carried to another key.
        if (config.contains("auctionhouse.enabled")) {
            config.set("auctionhouse.enabled", null);
            changed = true;
        }
        if (!changed) return;

        // As with config.yml, the on-disk file is copied before the cleaned version overwrites it.
        backupFile(file, "deprecated-options");
        try {
            config.save(file);
            plugin.getLogger().info("Removed deprecated duplicate options from configs/economy.yml.");
        } catch (IOException ex) {
            plugin.getLogger().warning("Could not clean deprecated economy options: " + ex.getMessage());
        }
    }

    /**
     * Fills in bundled defaults that a user file lacks, but only while its config-version is below
     * LATEST_CONFIG_VERSION. Files that are already current are left alone, so options removed
     * from them are not brought back.
     */
    private void mergeDefaults(File file, FileConfiguration config, String resourcePath) {
        // A jar without this resource yields a null reader, which try-with-resources accepts. The
        // method then returns with the file untouched and unversioned.
        try (Reader reader = resourceReader(resourcePath)) {
            if (reader == null) return;

            YamlConfiguration defaults = YamlConfiguration.loadConfiguration(reader);
            // A file with no config-version reads as 0, so a freshly created empty file or one
            // from before versioning takes the migration branch.
            int currentVersion = config.getInt("config-version", 0);
            boolean changed = false;
            int addedOptions = 0;

            if (currentVersion < LATEST_CONFIG_VERSION) {
                plugin.getLogger().info("Updating configuration: " + resourcePath + " v" + currentVersion + " -> v" + LATEST_CONFIG_VERSION);
                // The backup suffix records the version being left. For example, a v44 economy.yml
                // is saved as economy.yml.migration-v44.bak.
                backupFile(file, "migration-v" + currentVersion);

                // Files from v44 or older that still hold the old default cooldown
                // of 3 seconds get 0; a customised value is kept.
                if ("configs/mayor.yml".equals(resourcePath)
                        && currentVersion <= 44
                        && config.getLong("policies.change-cooldown-seconds", 3L) == 3L) {
                    // This change counts toward saving but not toward addedOptions, which counts
                    // only keys copied from defaults.
                    config.set("policies.change-cooldown-seconds", 0L);
                    changed = true;
                }

                // Files from v44 or older that still use the default 36-slot
                // company settings menu are enlarged to 54; a customised size is kept.
                if ("gui/company.yml".equals(resourcePath)
                        && currentVersion <= 44
                        && config.getInt("company-settings.size", 36) == 36) {
                    config.set("company-settings.size", 54);
                    changed = true;
                }

                // getKeys(true) lists every nested path, such as a, a.b and a.b.c. Section paths
                // are skipped so only leaf values are copied, and an existing section in the user
                // file keeps its other children.
                for (String key : defaults.getKeys(true)) {
                    if (defaults.isConfigurationSection(key)) continue;
                    // Only missing options are added; existing values are kept.
                    if (!config.contains(key, true)) {
                        // The check above uses contains(key, true), which ignores attached
                        // defaults, so only values actually in the file count as present. A key
                        // missing from the file is copied in, while one the file sets to 0 keeps
                        // 0.
                        config.set(key, defaults.get(key));
                        changed = true;
                        addedOptions++;
                    }
                }
                // The version is stamped only when the bundled file itself carries config-version.
                // It then jumps straight to LATEST_CONFIG_VERSION, whatever the bundled number is.
                if (defaults.contains("config-version")) {
                    config.set("config-version", LATEST_CONFIG_VERSION); changed = true;
                }
            }

            // One save covers both the special-case fixes and the added defaults. If saving
            // throws, the catch below logs a warning and loading carries on with the in-memory
            // values.
            if (changed) {
                config.save(file);
                plugin.getLogger().info("Added " + addedOptions + " missing option(s) to " + resourcePath + ".");
                plugin.getLogger().info("Configuration migrated successfully: " + resourcePath);
            }
        } catch (Exception ex) {
            // Any exception, such as an I/O error while saving, is reduced to a warning so the
            // remaining modules still load.
            plugin.getLogger().warning("Could not migrate " + resourcePath + ": " + ex.getMessage());
        }
    }

    /**
     * Migrates older layouts to the modular one. Every legacy file is backed up
     * before it is removed.
     */
    private void migrateLegacyLayoutIfNeeded() {
        // Whether configs/economy.yml exists decides how settings.yml is handled. If it is absent,
        // the modular layout was never created and settings.yml is migrated; if present, the
        // legacy file is only backed up.
        File legacySettings = new File(plugin.getDataFolder(), "configs/settings.yml");
        File economyFile = new File(plugin.getDataFolder(), "configs/economy.yml");
        if (legacySettings.isFile()) {
            if (!economyFile.exists()) {
                YamlConfiguration legacy = YamlConfiguration.loadConfiguration(legacySettings);
                // The legacy file is loaded into memory and backed up before its values are spread
                // over config.yml and the module files. It is then deleted below.
                backupFile(legacySettings, "legacy-layout");
                migrateLegacySettings(legacy);
                plugin.getLogger().info("Migrated legacy configs/settings.yml to the modular configuration layout.");
            } else {
                // Once the modular files exist, the legacy settings.yml is only
                // backed up before it is removed.
                backupFile(legacySettings, "deprecated");
            }
            // The file is deleted in both branches; the backup taken in each branch keeps a copy.
            deleteLegacyFile(legacySettings, "configs/settings.yml");
        }

        File legacyQuests = new File(plugin.getDataFolder(), "configs/quests.yml");
        File missions = new File(plugin.getDataFolder(), "configs/missions.yml");
        // quests.yml is copied to missions.yml only when missions.yml is absent. Otherwise the
        // existing missions.yml is kept, and quests.yml is only backed up and removed.
        if (legacyQuests.isFile()) {
            backupFile(legacyQuests, "deprecated");
            if (!missions.exists()) {
                try {
                    Files.copy(legacyQuests.toPath(), missions.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    plugin.getLogger().info("Migrated legacy configs/quests.yml to configs/missions.yml.");
                } catch (IOException ex) {
                    plugin.getLogger().warning("Could not migrate quests.yml: " + ex.getMessage());
                    // Returning before the delete leaves quests.yml in place, so the next load
                    // sees it again and retries the copy. The later steps in this method also wait
                    // for that load.
                    return;
                }
            }
            deleteLegacyFile(legacyQuests, "configs/quests.yml");
        }

        File legacyGui = new File(plugin.getDataFolder(), "configs/gui.yml");
        File newMainGui = new File(plugin.getDataFolder(), "gui/main.yml");
        if (legacyGui.isFile()) {
            backupFile(legacyGui, "deprecated");
            if (!newMainGui.exists()) {
                // gui/ may not exist yet at this point in a load, so it is created before copying
                // into it.
                mkdir("gui");
                try {
                    Files.copy(legacyGui.toPath(), newMainGui.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    plugin.getLogger().info("Migrated legacy configs/gui.yml to gui/main.yml.");
                } catch (IOException ex) {
                    plugin.getLogger().warning("Could not migrate gui.yml: " + ex.getMessage());
                    return;
                }
            }
            deleteLegacyFile(legacyGui, "configs/gui.yml");
        }
        // Runs after the gui.yml copy so options inherited from the legacy file are cleaned from
        // the new gui/main.yml in the same pass.
        migrateLegacyGuiMainOptions();

        // These files are no longer read; back them up and remove them.
        for (String unusedGuiName : List.of("achievements.yml", "missions.yml", "stats.yml")) {
            // Each path is relative to the data folder, for example gui/stats.yml. Only regular
            // files are touched, so a directory with that name is left alone.
            File unusedGui = new File(plugin.getDataFolder(), "gui/" + unusedGuiName);
            if (unusedGui.isFile()) {
                backupFile(unusedGui, "deprecated");
                deleteLegacyFile(unusedGui, "gui/" + unusedGuiName);
            }
        }
        // configs/boosters.yml gets the same backup-then-delete treatment.
        File unusedBoosters = new File(plugin.getDataFolder(), "configs/boosters.yml");
        if (unusedBoosters.isFile()) {
            backupFile(unusedBoosters, "deprecated");
            deleteLegacyFile(unusedBoosters, "configs/boosters.yml");
        }
    }

    /**
     * Moves mayor costs kept under mayor.items in gui/main.yml into configs/mayor.yml, and strips
     * GUI sections that are no longer read. The GUI file is rewritten once, after a backup, and
     * only if something was removed.
     */
    private void migrateLegacyGuiMainOptions() {
        File guiFile = new File(plugin.getDataFolder(), "gui/main.yml");
        if (!guiFile.isFile()) return;
        YamlConfiguration legacyGui = YamlConfiguration.loadConfiguration(guiFile);
        boolean guiChanged = false;

        boolean hasOldMayorItems = legacyGui.getConfigurationSection("mayor.items") != null;
        if (hasOldMayorItems) {
            File mayorFile = new File(plugin.getDataFolder(), "configs/mayor.yml");
            boolean mayorFileExisted = mayorFile.isFile();
            // If mayor.yml has to be created from the jar here, the costs the GUI file held
            // replace the bundled ones. An existing mayor.yml keeps its own values and only gains
            // costs it lacks.
            if (!mayorFileExisted) saveResource("configs/mayor.yml", mayorFile);
            // Re-checked because saveResource only logs on failure. If mayor.yml still does not
            // exist, the costs are not moved, but the old GUI keys are still removed below.
            if (mayorFile.isFile()) {
                YamlConfiguration mayorConfig = YamlConfiguration.loadConfiguration(mayorFile);
                boolean mayorChanged = false;
                // The |= operator keeps mayorChanged true once any of the three moves writes a
                // value. For example, run_for_mayor.cost goes to campaign.registration-cost.
                mayorChanged |= migrateScalar(legacyGui, "mayor.items.run_for_mayor.cost", mayorConfig, "campaign.registration-cost", !mayorFileExisted);
                mayorChanged |= migrateScalar(legacyGui, "mayor.items.rain.cost", mayorConfig, "powers.weather-cost", !mayorFileExisted);
                mayorChanged |= migrateScalar(legacyGui, "mayor.items.booster.cost", mayorConfig, "powers.booster-cost", !mayorFileExisted);
                if (mayorChanged) {
                    // mayor.yml is backed up only when a cost was written. A save failure is
                    // logged and does not stop the GUI cleanup.
                    backupFile(mayorFile, "gui-cost-migration");
                    try {
                        mayorConfig.save(mayorFile);
                    } catch (IOException ex) {
                        plugin.getLogger().warning("Could not migrate Mayor costs to configs/mayor.yml: " + ex.getMessage());
                    }
                }
            }
            // Runs whether or not the costs could be moved, so the old mayor menu layout is always
            // dropped once detected.
            legacyGui.set("mayor.items", null);
            legacyGui.set("mayor.size", null);
            guiChanged = true;
        }
        // The GUI-level job catalogue is no longer used; jobs are defined in Jobs/*.yml.
        if (legacyGui.getConfigurationSection("jobs") != null) {
            legacyGui.set("jobs", null);
            guiChanged = true;
        }
        if (!guiChanged) return;
        backupFile(guiFile, "deprecated-options");
        try {
            legacyGui.save(guiFile);
            plugin.getLogger().info("Removed deprecated GUI options from gui/main.yml.");
        } catch (IOException ex) {
            plugin.getLogger().warning("Could not clean deprecated GUI options: " + ex.getMessage());
        }
    }

    /**
     * Copies one value between files and reports whether it wrote anything. Nothing happens when
     * the source lacks the path, or when the target already has it and overrideExisting is false.
     */
    private boolean migrateScalar(
            ConfigurationSection source,
            String sourcePath,
            YamlConfiguration target,
            String targetPath,
            boolean overrideExisting
    ) {
        if (!source.contains(sourcePath) || (!overrideExisting && target.contains(targetPath))) return false;
        target.set(targetPath, source.get(sourcePath));
        return true;
    }

    private void deleteLegacyFile(File file, String displayPath) {
        try {
            // deleteIfExists returns false for a file already gone, which ends quietly without the
            // log line.
            if (!Files.deleteIfExists(file.toPath())) return;
            plugin.getLogger().info("Removed deprecated configuration file " + displayPath + ". A backup was created first.");
        } catch (IOException ex) {
            plugin.getLogger().warning("Could not remove deprecated configuration file " + displayPath + ": " + ex.getMessage());
        }
    }

    /**
     * Spreads an old single-file settings.yml over the new layout. Main options go into config.yml
     * under their new paths, job settings into job files, and module-owned sections into module
     * files that do not exist yet.
     */
    private void migrateLegacySettings(YamlConfiguration legacy) {
        // language/database/gameplay belong in config.yml only.
        YamlConfiguration main = YamlConfiguration.loadConfiguration(new File(plugin.getDataFolder(), "config.yml"));
        // Language precedence is the legacy value, then the one already in config.yml, then en.
        main.set("language", legacy.getString("language", main.getString("language", "en")));
        // The legacy database section becomes storage, the reverse of the mapping
        // rebuildCompatibilitySettings uses. For example, database.host becomes storage.host.
        copySection(legacy, "database", main, "storage");
        // Flat legacy keys move under gameplay, so max-jobs becomes gameplay.max-jobs. Keys absent
        // from settings.yml leave config.yml's current value.
        for (String key : List.of("max-jobs", "xp-needed-per-level", "xp-increase-percentage",
                "show-company-tags", "show-prestige-stars", "prestige-max-level",
                "prestige-money-bonus")) {
            if (legacy.contains(key)) main.set("gameplay." + key, legacy.get(key));
        }
        for (String key : List.of("perks", "milestones", "prestige-talents", "leaderboards")) {
            copySection(legacy, key, main, "gameplay." + key);
        }
        // The legacy file kept job settings under jobs rather than gameplay.jobs, so the root path
        // differs from the config.yml cleanup.
        migrateLegacyJobSettings(legacy, "jobs");
        // A failed save here is logged. The backup of settings.yml taken before this call still
        // holds the values.
        try { main.save(new File(plugin.getDataFolder(), "config.yml")); } catch (IOException ex) {
            plugin.getLogger().warning("Could not write migrated legacy settings to config.yml: " + ex.getMessage());
        }

        // Module-owned top-level sections keep their original paths inside modular files.
        writeSelectedLegacySections(legacy, "configs/economy.yml", List.of(
                "daily-base-reward", "daily-streak-bonus", "daily-max-streak", "bank", "employee-cost", "taxes",
                "auctionhouse", "job-combinations", "blackmarket", "blackmarket-items", "reward", "analytics", "earnings-summary"));
        // Each call writes only a module file that does not exist yet, so an existing modular file
        // is never overwritten by legacy values.
        writeSelectedLegacySections(legacy, "configs/integrations.yml", List.of("integrations", "messages", "metrics"));
        writeSelectedLegacySections(legacy, "configs/performance.yml", List.of("anti-exploit", "performance"));
        writeSelectedLegacySections(legacy, "configs/streaks.yml", List.of("job-streak"));
    }

    /**
     * Migrates legacy settings of the explorer and alchemist jobs into the
     * settings section of their Jobs/*.yml files.
     */
    private void migrateLegacyJobSettings(ConfigurationSection source, String rootPath) {
        // The two jobs are handled independently; a missing section for either is skipped.
        migrateLegacyJobSettings(source, rootPath, "explorer");
        migrateLegacyJobSettings(source, rootPath, "alchemist");
    }

    /**
     * Only leaf values are moved, each under settings in the job file. For example,
     * gameplay.jobs.explorer.a.b becomes settings.a.b in Jobs/explorer.yml.
     */
    private void migrateLegacyJobSettings(ConfigurationSection source, String rootPath, String job) {
        ConfigurationSection legacySection = source.getConfigurationSection(rootPath + "." + job);
        if (legacySection == null) return;

        File jobsDir = mkdir("Jobs");
        File jobFile = new File(jobsDir, job + ".yml");
        boolean existed = jobFile.isFile();
        // A job file created from the jar here receives every legacy value, overriding bundled
        // settings. An existing file keeps its own settings and gains only those it lacks.
        if (!existed) saveResource("Jobs/" + job + ".yml", jobFile);
        // If the file could not be created at all, nothing is migrated for this job.
        if (!jobFile.isFile()) return;

        YamlConfiguration target = YamlConfiguration.loadConfiguration(jobFile);
        boolean changed = false;
        for (String key : legacySection.getKeys(true)) {
            if (legacySection.isConfigurationSection(key)) continue;
            String targetPath = "settings." + key;
            if (existed && target.contains(targetPath)) continue;
            target.set(targetPath, legacySection.get(key));
            changed = true;
        }
        if (!changed) return;

        try {
            target.save(jobFile);
            plugin.getLogger().info("Migrated legacy " + job + " settings to Jobs/" + job + ".yml.");
        } catch (IOException ex) {
            plugin.getLogger().warning("Could not migrate legacy settings for " + job + ": " + ex.getMessage());
        }
    }

    /**
     * Creates a module file from the jar and overlays the listed top-level sections from the
     * legacy file at the same paths, replacing the bundled values for those keys. An existing file
     * is left untouched.
     */
    private void writeSelectedLegacySections(YamlConfiguration legacy, String target, List<String> keys) {
        File file = new File(plugin.getDataFolder(), target);
        if (file.exists()) return;
        saveResource(target, file);
        // Reloaded from disk so the overlay starts from the bundled content that saveResource just
        // wrote.
        YamlConfiguration out = YamlConfiguration.loadConfiguration(file);
        for (String key : keys) if (legacy.contains(key)) out.set(key, legacy.get(key));
        // Stamping the latest version makes the later loadConfig treat this file as current.
        // mergeDefaults then neither backs it up nor adds defaults to it.
        out.set("config-version", LATEST_CONFIG_VERSION);
        try { out.save(file); } catch (IOException ex) {
            plugin.getLogger().warning("Could not write " + target + ": " + ex.getMessage());
        }
    }

    /**
     * Parses every plugin YAML file outside the backup folders without modifying
     * user content. Warnings are nonfatal; invalid YAML and impossible values are
     * reported as errors.
     */
    public ConfigCheckResult validateAll() {
        // Problems are sorted into two lists: warnings, which valid() ignores, and errors, which
        // make the result invalid.
        List<String> warnings = new ArrayList<>();
        List<String> errors = new ArrayList<>();
        List<File> files = new ArrayList<>();
        // Recursively gathers every .yml under the data folder, including job files and backup
        // copies; the backups are filtered out below.
        collectYaml(plugin.getDataFolder(), files);

        int checkedFiles = 0;
        // Parsing into a throwaway object checks syntax only. The range checks further down read
        // the configurations held from the last load, not these freshly parsed files.
        for (File file : files) {
            // A path counts as a backup when backups or config-backups appears as a whole folder
            // name. File.separator matches the form getPath returns on each platform.
            if (file.getPath().contains(File.separator + "backups" + File.separator)
                    || file.getPath().contains(File.separator + "config-backups" + File.separator)) continue;
            // Counted before parsing, so files with invalid YAML still count as checked.
            checkedFiles++;
            YamlConfiguration yaml = new YamlConfiguration();
            try {
                yaml.load(file);
            } catch (IOException | InvalidConfigurationException ex) {
                errors.add(relative(file) + ": invalid YAML - " + ex.getMessage());
            }
        }

        // storage.type is compared case-insensitively, so SQLite and MYSQL both pass.
        String storageType = plugin.getConfig().getString("storage.type", "sqlite").toLowerCase(Locale.ROOT);
        if (!storageType.equals("sqlite") && !storageType.equals("mysql")) {
            errors.add("config.yml: storage.type must be sqlite or mysql");
        }
        int batchSize = plugin.getConfig().getInt("storage.batch-size", 250);
        // A batch size of 0 or less is an error, while the same situation for save-debounce-ticks
        // below is only a warning.
        if (batchSize <= 0) {
            errors.add("config.yml: storage.batch-size must be greater than 0");
        }
        int saveDebounceTicks = plugin.getConfig().getInt("storage.save-debounce-ticks", 40);
        if (saveDebounceTicks < 1) {
            warnings.add("config.yml: storage.save-debounce-ticks should be at least 1");
        }

        // max-jobs outside 1 to 20 is only a warning, while the xp-needed-per-level and
        // prestige-max-level bounds below are errors.
        int maxJobs = plugin.getConfig().getInt("gameplay.max-jobs", 2);
        if (maxJobs < 1 || maxJobs > 20) {
            warnings.add("config.yml: gameplay.max-jobs should be between 1 and 20");
        }
        int baseXp = plugin.getConfig().getInt("gameplay.xp-needed-per-level", 100);
        if (baseXp <= 0) errors.add("config.yml: gameplay.xp-needed-per-level must be greater than 0");
        double xpIncrease = plugin.getConfig().getDouble("gameplay.xp-increase-percentage", 20D);
        // Double.isFinite rejects NaN and both infinities, which plain comparisons would let
        // through. NaN < 0 is false, so NaN would otherwise pass the negative check.
        if (!Double.isFinite(xpIncrease) || xpIncrease < 0D) {
            errors.add("config.yml: gameplay.xp-increase-percentage must be a finite number >= 0");
        }
        int prestigeMaxLevel = plugin.getConfig().getInt("gameplay.prestige-max-level", 50);
        if (prestigeMaxLevel < 1 || prestigeMaxLevel > 1000) {
            errors.add("config.yml: gameplay.prestige-max-level must be between 1 and 1000");
        }
        int leaderboardCache = plugin.getConfig().getInt("gameplay.leaderboards.cache-seconds", 30);
        if (leaderboardCache < 0) warnings.add("config.yml: gameplay.leaderboards.cache-seconds should not be negative");

        // bank.mode is case-insensitive and limited to the two modes named.
        String bankMode = economy.getString("bank.mode", "internal").toLowerCase(Locale.ROOT);
        if (!bankMode.equals("internal") && !bankMode.equals("vault-mirror")) {
            errors.add("configs/economy.yml: bank.mode must be internal or vault-mirror");
        }
        double interestRate = economy.getDouble("bank.interest-rate", 0D);
        if (!Double.isFinite(interestRate) || interestRate < 0D) {
            errors.add("configs/economy.yml: bank.interest-rate must be a finite number >= 0");
        }
        double listingFee = economy.getDouble("auctionhouse.listing-fee", 0D);
        if (!Double.isFinite(listingFee) || listingFee < 0D) {
            errors.add("configs/economy.yml: auctionhouse.listing-fee must be a finite number >= 0");
        }
        // Non-positive intervals are only warnings; the messages describe them as switching the
        // payout or rotation off.
        long interestMinutes = economy.getLong("bank.interest-interval-minutes", 60L);
        if (interestMinutes <= 0L) warnings.add("configs/economy.yml: bank.interest-interval-minutes <= 0 disables interest payouts");
        long blackMarketMinutes = economy.getLong("blackmarket.rotation-interval-minutes", 60L);
        if (blackMarketMinutes <= 0L) warnings.add("configs/economy.yml: blackmarket.rotation-interval-minutes <= 0 disables automatic rotations");
        // The interval is checked only when the summary is enabled. For example, interval-seconds
        // 0 with enabled false passes, but with enabled true or absent it is an error.
        int earningsInterval = economy.getInt("earnings-summary.interval-seconds", 180);
        if (earningsInterval < 1 && economy.getBoolean("earnings-summary.enabled", true)) {
            errors.add("configs/economy.yml: earnings-summary.interval-seconds must be greater than 0 when enabled");
        }
        int rewardBufferTicks = performance.getInt("performance.reward-buffer-flush-ticks", 80);
        if (rewardBufferTicks < 1) errors.add("configs/performance.yml: performance.reward-buffer-flush-ticks must be greater than 0");

        // Company max level is capped at 50, tighter than the 1 to 1000 prestige range checked
        // above.
        int companyMaxLevel = companies.getInt("progression.max-level", 50);
        if (companyMaxLevel < 1 || companyMaxLevel > 50) {
            errors.add("configs/companies.yml: progression.max-level must be between 1 and 50");
        }
        double companyCreateCost = companies.getDouble("create-cost", 50000D);
        if (!Double.isFinite(companyCreateCost) || companyCreateCost < 0D) {
            errors.add("configs/companies.yml: create-cost must be a finite number >= 0");
        }
        // Company timing values must be at least 1, so 0 hours or minutes is rejected.
        long contractHours = companies.getLong("contracts.duration-hours", 72L);
        if (contractHours < 1L) errors.add("configs/companies.yml: contracts.duration-hours must be greater than 0");
        long payrollCheckMinutes = companies.getLong("payroll.check-interval-minutes", 10L);
        if (payrollCheckMinutes < 1L) errors.add("configs/companies.yml: payroll.check-interval-minutes must be greater than 0");
        long payrollHours = companies.getLong("payroll.interval-hours", 24L);
        if (payrollHours < 1L) errors.add("configs/companies.yml: payroll.interval-hours must be greater than 0");
        // The sell multiplier must lie in (0, 1]: 1.0 passes, while 0 and 1.2 fail.
        double stockSellMultiplier = companies.getDouble("stock.sell.price-multiplier", 1.0D);
        if (!Double.isFinite(stockSellMultiplier) || stockSellMultiplier <= 0D || stockSellMultiplier > 1D) {
            errors.add("configs/companies.yml: stock.sell.price-multiplier must be finite and between 0 (exclusive) and 1.0");
        }
        int stockSellMax = companies.getInt("stock.sell.max-per-transaction", 10);
        if (stockSellMax < 1 || stockSellMax > 1000) {
            errors.add("configs/companies.yml: stock.sell.max-per-transaction must be between 1 and 1000");
        }

        // Calendar cycles run from 1 to 45 days; the fallback of 7 passes.
        int calendarDays = rewardCalendar.getInt("settings.cycle-days", 7);
        if (calendarDays < 1 || calendarDays > 45) {
            errors.add("configs/reward_calendar.yml: settings.cycle-days must be between 1 and 45");
        }
        // Each module check below skips itself when its config object is null, except
        // validateGuiBounds and validateJobMaterials, which read gui and the Jobs folder directly.
        validateReputationConfig(warnings, errors);
        validateEquipmentConfig(warnings, errors);
        validateEventConfig(warnings, errors);
        validateContractConfig(warnings, errors);
        validateMarketplaceConfig(warnings, errors);
        validateHudConfig(warnings, errors);
        validateUpdateCheckerConfig(warnings, errors);
        validateMayorConfig(warnings, errors);
        validateGuiBounds(warnings, errors);
        validateJobMaterials(warnings);

        // List.copyOf gives the result unmodifiable lists detached from the working lists.
        return new ConfigCheckResult(checkedFiles, List.copyOf(warnings), List.copyOf(errors));
    }

    /**
     * Validates the mayor configuration. Disabled policies are allowed to
     * contain inactive values, but all enabled ranges, defaults and scheduler
     * values must be internally coherent.
     */
    private void validateMayorConfig(List<String> warnings, List<String> errors) {
        // A disabled mayor module skips every check below, so mayor.yml values are not
        // range-checked while enabled is false.
        if (mayor == null || !mayor.getBoolean("enabled", true)) return;

        // Term timing bounds are as follows. Duration runs up to 3650 days, election and cooldown
        // up to 720 hours (30 days), and the check interval from 15 seconds to one hour.
        long termDays = mayor.getLong("term.duration-days", 14L);
        long electionHours = mayor.getLong("term.election-duration-hours", 48L);
        long cooldownHours = mayor.getLong("term.cooldown-hours", 24L);
        long checkSeconds = mayor.getLong("term.check-interval-seconds", 30L);
        if (termDays < 1L || termDays > 3650L) errors.add("configs/mayor.yml: term.duration-days must be between 1 and 3650");
        if (electionHours < 1L || electionHours > 720L) errors.add("configs/mayor.yml: term.election-duration-hours must be between 1 and 720");
        if (cooldownHours < 0L || cooldownHours > 720L) errors.add("configs/mayor.yml: term.cooldown-hours must be between 0 and 720");
        if (checkSeconds < 15L || checkSeconds > 3600L) errors.add("configs/mayor.yml: term.check-interval-seconds must be between 15 and 3600");

        // Each cost must be finite and non-negative, so 0 is accepted.
        double registrationCost = mayor.getDouble("campaign.registration-cost", 100000D);
        if (!Double.isFinite(registrationCost) || registrationCost < 0D) errors.add("configs/mayor.yml: campaign.registration-cost must be a finite number >= 0");
        double weatherCost = mayor.getDouble("powers.weather-cost", 5000D);
        if (!Double.isFinite(weatherCost) || weatherCost < 0D) errors.add("configs/mayor.yml: powers.weather-cost must be a finite number >= 0");
        double boosterCost = mayor.getDouble("powers.booster-cost", 50000D);
        if (!Double.isFinite(boosterCost) || boosterCost < 0D) errors.add("configs/mayor.yml: powers.booster-cost must be a finite number >= 0");

        // Each text length limit has its own window. For example, a slogan limit of 4 is rejected
        // because it is below 8.
        int slogan = mayor.getInt("campaign.slogan-max-length", 64);
        int description = mayor.getInt("campaign.description-max-length", 160);
        int goal = mayor.getInt("campaign.goal-max-length", 72);
        int maxGoals = mayor.getInt("campaign.max-goals", 3);
        if (slogan < 8 || slogan > 128) errors.add("configs/mayor.yml: campaign.slogan-max-length must be between 8 and 128");
        if (description < 16 || description > 512) errors.add("configs/mayor.yml: campaign.description-max-length must be between 16 and 512");
        if (goal < 8 || goal > 160) errors.add("configs/mayor.yml: campaign.goal-max-length must be between 8 and 160");
        if (maxGoals < 1 || maxGoals > 3) errors.add("configs/mayor.yml: campaign.max-goals must be between 1 and 3");

        int historySize = mayor.getInt("treasury.history-size", 100);
        if (historySize < 10 || historySize > 500) errors.add("configs/mayor.yml: treasury.history-size must be between 10 and 500");

        double salaryAmount = mayor.getDouble("salary.amount", 2500D);
        if (!Double.isFinite(salaryAmount) || salaryAmount < 0D) {
            errors.add("configs/mayor.yml: salary.amount must be a finite number >= 0");
        }
        long salaryHours = mayor.getLong("salary.interval-hours", 24L);
        if (salaryHours < 1L || salaryHours > 720L) {
            errors.add("configs/mayor.yml: salary.interval-hours must be between 1 and 720");
        }
        long salaryRetry = mayor.getLong("salary.insufficient-funds-retry-minutes", 60L);
        if (salaryRetry < 1L || salaryRetry > 1440L) {
            errors.add("configs/mayor.yml: salary.insufficient-funds-retry-minutes must be between 1 and 1440");
        }

        // Policy ranges, allowed jobs and fishing-weekend values are checked only while policies
        // are enabled. The proposal limits below are checked either way.
        if (mayor.getBoolean("policies.enabled", true)) {
            validateMayorPolicyRange("server-tax", 0D, 1D, errors);
            validateMayorPolicyRange("company-tax-modifier", -1D, 1D, errors);
            validateMayorPolicyRange("marketplace-fee-multiplier", 0D, 5D, errors);
            validateMayorPolicyRange("company-creation-cost-multiplier", 0D, 5D, errors);
            validateMayorPolicyRange("job-xp-multiplier", 0D, 5D, errors);
            validateMayorPolicyRange("job-money-multiplier", 0D, 5D, errors);
            // Unknown job names in the allowed lists are only warnings.
            validateJobReferences("configs/mayor.yml", "policies.job-xp-multiplier.allowed-jobs", mayor.getStringList("policies.job-xp-multiplier.allowed-jobs"), warnings);
            validateJobReferences("configs/mayor.yml", "policies.job-money-multiplier.allowed-jobs", mayor.getStringList("policies.job-money-multiplier.allowed-jobs"), warnings);
            String defaultXpJob = mayor.getString("policies.job-xp-multiplier.default-job", "miner");
            String defaultMoneyJob = mayor.getString("policies.job-money-multiplier.default-job", "farmer");
            // Default jobs are matched in lower case against the registry keys, so Miner and miner
            // are treated alike.
            if (defaultXpJob != null && !JobRegistry.keys().contains(defaultXpJob.toLowerCase(Locale.ROOT))) {
                warnings.add("configs/mayor.yml: policies.job-xp-multiplier.default-job references unknown job '" + defaultXpJob + "'");
            }
            if (defaultMoneyJob != null && !JobRegistry.keys().contains(defaultMoneyJob.toLowerCase(Locale.ROOT))) {
                warnings.add("configs/mayor.yml: policies.job-money-multiplier.default-job references unknown job '" + defaultMoneyJob + "'");
            }
            double fishingMoney = mayor.getDouble("policies.fishing-weekend.money-multiplier", 1.10D);
            double fishingXp = mayor.getDouble("policies.fishing-weekend.xp-multiplier", 1.10D);
            if (!Double.isFinite(fishingMoney) || fishingMoney < 0D || fishingMoney > 2D) errors.add("configs/mayor.yml: policies.fishing-weekend.money-multiplier must be between 0 and 2");
            if (!Double.isFinite(fishingXp) || fishingXp < 0D || fishingXp > 2D) errors.add("configs/mayor.yml: policies.fishing-weekend.xp-multiplier must be between 0 and 2");
            // Day names are uppercased before DayOfWeek.valueOf, so saturday and SATURDAY both
            // pass. Anything else, such as sat, is warned about.
            for (String day : mayor.getStringList("policies.fishing-weekend.active-days")) {
                try { DayOfWeek.valueOf(day.toUpperCase(Locale.ROOT)); }
                catch (Exception ex) { warnings.add("configs/mayor.yml: policies.fishing-weekend.active-days contains unknown day '" + day + "'"); }
            }
        }

        long proposalCooldown = mayor.getLong("powers.propose-events.cooldown-hours", 12L);
        long proposalExpiry = mayor.getLong("powers.propose-events.proposal-expire-hours", 24L);
        if (proposalCooldown < 0L || proposalCooldown > 720L) errors.add("configs/mayor.yml: powers.propose-events.cooldown-hours must be between 0 and 720");
        if (proposalExpiry < 1L || proposalExpiry > 720L) errors.add("configs/mayor.yml: powers.propose-events.proposal-expire-hours must be between 1 and 720");

        // Projects are validated only when the feature is on. An enabled feature with no projects
        // is a warning, not an error.
        if (mayor.getBoolean("public-projects.enabled", true)) {
            int maxActive = mayor.getInt("public-projects.max-active", 3);
            if (maxActive < 1 || maxActive > 10) errors.add("configs/mayor.yml: public-projects.max-active must be between 1 and 10");
            long startCooldown = mayor.getLong("public-projects.start-cooldown-seconds", 3L);
            if (startCooldown < 0L || startCooldown > 3600L) errors.add("configs/mayor.yml: public-projects.start-cooldown-seconds must be between 0 and 3600");
            ConfigurationSection projects = mayor.getConfigurationSection("public-projects.projects");
            if (projects == null || projects.getKeys(false).isEmpty()) {
                warnings.add("configs/mayor.yml: public-projects is enabled but no projects are configured");
            } else {
                Set<String> effects = Set.of("JOB_MONEY", "JOB_XP", "COMPANY_XP");
                for (String id : projects.getKeys(false)) {
                    ConfigurationSection project = projects.getConfigurationSection(id);
                    // Individually disabled projects are skipped, so their values are not checked.
                    if (project == null || !project.getBoolean("enabled", true)) continue;
                    double cost = project.getDouble("cost", 0D);
                    if (!Double.isFinite(cost) || cost < 0D) errors.add("configs/mayor.yml: public-projects.projects." + id + ".cost must be a finite number >= 0");
                    long duration = project.getLong("duration-hours", 1L);
                    if (duration < 1L || duration > 720L) errors.add("configs/mayor.yml: public-projects.projects." + id + ".duration-hours must be between 1 and 720");
                    double multiplier = project.getDouble("multiplier", 1D);
                    // The multiplier window is 1 to 5: 1.0 and 5.0 pass, while 0.5 and 6 fail.
                    if (!Double.isFinite(multiplier) || multiplier < 1D || multiplier > 5D) errors.add("configs/mayor.yml: public-projects.projects." + id + ".multiplier must be between 1 and 5");
                    String effect = project.getString("effect", "JOB_XP");
                    // effect is uppercased before the set lookup. A null value becomes an empty
                    // string, which the set does not contain.
                    effect = effect == null ? "" : effect.toUpperCase(Locale.ROOT);
                    if (!effects.contains(effect)) errors.add("configs/mayor.yml: public-projects.projects." + id + ".effect must be JOB_MONEY, JOB_XP or COMPANY_XP");
                    String material = project.getString("material", "BEACON");
                    // matchMaterial also accepts materials that are not items, so isItem is
                    // checked as well. Either failure is only a warning.
                    Material parsedMaterial = Material.matchMaterial(material == null ? "" : material);
                    if (parsedMaterial == null || !parsedMaterial.isItem()) warnings.add("configs/mayor.yml: public-projects.projects." + id + ".material is not a valid item material: '" + material + "'");
                    // Only the two job-scoped effects look at job. The value any, in any case, is
                    // not checked.
                    if (effect.equals("JOB_MONEY") || effect.equals("JOB_XP")) {
                        String job = project.getString("job", "any");
                        if (job != null && !job.equalsIgnoreCase("any") && !JobRegistry.keys().contains(job.toLowerCase(Locale.ROOT))) {
                            warnings.add("configs/mayor.yml: public-projects.projects." + id + ".job references unknown job '" + job + "'");
                        }
                    }
                }
            }
        }

        // Referendum checks run only when referendums are enabled, independently of the policies
        // switch above.
        if (mayor.getBoolean("referendums.enabled", true)) {
            long duration = mayor.getLong("referendums.duration-hours", 24L);
            if (duration < 1L || duration > 720L) errors.add("configs/mayor.yml: referendums.duration-hours must be between 1 and 720");
            int minimumVotes = mayor.getInt("referendums.minimum-votes", 1);
            if (minimumVotes < 0 || minimumVotes > 1_000_000) errors.add("configs/mayor.yml: referendums.minimum-votes must be between 0 and 1000000");
            double requiredApproval = mayor.getDouble("referendums.required-approval-percent", 50D);
            if (!Double.isFinite(requiredApproval) || requiredApproval < 0D || requiredApproval > 100D) errors.add("configs/mayor.yml: referendums.required-approval-percent must be between 0 and 100");
            long referendumCooldown = mayor.getLong("referendums.proposal-cooldown-hours", 6L);
            if (referendumCooldown < 0L || referendumCooldown > 720L) errors.add("configs/mayor.yml: referendums.proposal-cooldown-hours must be between 0 and 720");
            // These names match the six policy ranges validated above. Template policies are
            // lowercased before lookup, so Server-Tax passes.
            Set<String> supportedPolicies = Set.of(
                    "server-tax", "company-tax-modifier", "marketplace-fee-multiplier",
                    "company-creation-cost-multiplier", "job-xp-multiplier", "job-money-multiplier");
            ConfigurationSection templates = mayor.getConfigurationSection("referendums.templates");
            if (templates == null || templates.getKeys(false).isEmpty()) {
                warnings.add("configs/mayor.yml: referendums is enabled but no templates are configured");
            } else {
                for (String id : templates.getKeys(false)) {
                    ConfigurationSection template = templates.getConfigurationSection(id);
                    if (template == null || !template.getBoolean("enabled", true)) continue;
                    String policy = template.getString("policy", "");
                    if (policy == null || !supportedPolicies.contains(policy.toLowerCase(Locale.ROOT))) {
                        errors.add("configs/mayor.yml: referendums.templates." + id + ".policy is unsupported: '" + policy + "'");
                    }
                    // A template needs at least one of target or change. When both exist, it is
                    // only a warning.
                    boolean hasTarget = template.contains("target");
                    boolean hasChange = template.contains("change");
                    if (!hasTarget && !hasChange) {
                        errors.add("configs/mayor.yml: referendums.templates." + id + " must define target or change");
                    }
                    if (hasTarget && !Double.isFinite(template.getDouble("target"))) {
                        errors.add("configs/mayor.yml: referendums.templates." + id + ".target must be finite");
                    }
                    if (hasChange && !Double.isFinite(template.getDouble("change"))) {
                        errors.add("configs/mayor.yml: referendums.templates." + id + ".change must be finite");
                    }
                    if (hasTarget && hasChange) {
                        warnings.add("configs/mayor.yml: referendums.templates." + id + " defines both target and change; target takes precedence");
                    }
                }
            }
        }
    }

    /**
     * Checks one policy's window against hard bounds given by the caller. min and max must be
     * finite, ordered and inside those bounds, step must be positive, and default must fall within
     * min and max. For server-tax with bounds 0 to 1, values of min 0.05, max 0.3, step 0.01 and
     * default 0.1 pass, while max 1.5 fails.
     */
    private void validateMayorPolicyRange(String key, double absoluteMin, double absoluteMax, List<String> errors) {
        String base = "policies." + key;
        if (!mayor.getBoolean(base + ".enabled", true)) return;
        // Missing min, max or step read as 0, so a policy without step always fails the step
        // check.
        double min = mayor.getDouble(base + ".min");
        double max = mayor.getDouble(base + ".max");
        double step = mayor.getDouble(base + ".step");
        // A missing default falls back to min, which lies inside the range whenever min and max
        // are valid.
        double def = mayor.getDouble(base + ".default", min);
        if (!Double.isFinite(min) || !Double.isFinite(max) || min < absoluteMin || max > absoluteMax || max < min) {
            errors.add("configs/mayor.yml: " + base + " min/max are invalid or outside supported safety bounds");
        }
        if (!Double.isFinite(step) || step <= 0D) errors.add("configs/mayor.yml: " + base + ".step must be a finite number > 0");
        if (!Double.isFinite(def) || def < min || def > max) errors.add("configs/mayor.yml: " + base + ".default must be inside min/max");
    }

    /**
     * Checks the update checker settings when the checker is enabled.
     */
    private void validateUpdateCheckerConfig(List<String> warnings, List<String> errors) {
        // The checker's settings are checked only when it is enabled; with no integrations object
        // the checks are skipped too.
        if (integrations == null || !integrations.getBoolean("update-checker.enabled", true)) {
            return;
        }

        String projectId = integrations.getString("update-checker.project-id", "");
        if (projectId == null || projectId.isBlank()) {
            errors.add("configs/integrations.yml: update-checker.project-id must not be empty when enabled");
        }

        String channel = integrations.getString("update-checker.channel", "release");
        channel = channel == null ? "" : channel.toLowerCase(Locale.ROOT);
        // Channel is compared lower-cased, so BETA is accepted.
        if (!Set.of("release", "beta", "alpha").contains(channel)) {
            errors.add("configs/integrations.yml: update-checker.channel must be release, beta or alpha");
        }

        // The interval is bounded from one hour to one week (168 hours).
        long interval = integrations.getLong("update-checker.interval-hours", 6L);
        if (interval < 1L || interval > 168L) {
            errors.add("configs/integrations.yml: update-checker.interval-hours must be between 1 and 168");
        }

        long timeout = integrations.getLong("update-checker.timeout-seconds", 5L);
        if (timeout < 2L || timeout > 30L) {
            errors.add("configs/integrations.yml: update-checker.timeout-seconds must be between 2 and 30");
        }

        String downloadUrl = integrations.getString("update-checker.download-url", "");
        if (downloadUrl == null || (!downloadUrl.startsWith("https://") && !downloadUrl.startsWith("http://"))) {
            warnings.add("configs/integrations.yml: update-checker.download-url should be an http(s) URL");
        }
    }

    /**
     * Checks the reputation points, and checks that rank thresholds are non-negative and rise in
     * file order.
     */
    private void validateReputationConfig(List<String> warnings, List<String> errors) {
        if (reputation == null) return;
        int points = reputation.getInt("points-per-action", 1);
        if (points < 0) errors.add("configs/reputation.yml: points-per-action must be >= 0");
        ConfigurationSection ranks = reputation.getConfigurationSection("ranks");
        if (ranks == null || ranks.getKeys(false).isEmpty()) {
            warnings.add("configs/reputation.yml: no reputation ranks are configured");
            return;
        }
        // previous holds the highest threshold seen so far and starts at -1, so the first rank is
        // never flagged. With ranks 0, 100, 50 the third triggers the warning, and previous stays
        // 100, so a following 120 does not.
        long previous = -1L;
        for (String key : ranks.getKeys(false)) {
            // A missing or non-numeric threshold reads as -1 and is reported as an error.
            long threshold = ranks.getLong(key, -1L);
            if (threshold < 0L) errors.add("configs/reputation.yml: ranks." + key + " must be >= 0");
            if (previous > threshold) warnings.add("configs/reputation.yml: rank thresholds are not in ascending order near '" + key + "'");
            previous = Math.max(previous, threshold);
        }
    }

    /**
     * Checks the cache time, then every equipment item and set. Item errors cover material, slot
     * and model data, while unknown job names are warnings.
     */
    private void validateEquipmentConfig(List<String> warnings, List<String> errors) {
        if (equipment == null) return;
        long cacheMillis = equipment.getLong("cache-millis", 1500L);
        if (cacheMillis < 0L) errors.add("configs/equipment.yml: cache-millis must be >= 0");
        // Both spellings of each slot are accepted, for example chest and chestplate.
        Set<String> slots = Set.of("helmet", "head", "chestplate", "chest", "leggings", "legs",
                "boots", "feet", "main-hand", "mainhand", "off-hand", "offhand");
        ConfigurationSection items = equipment.getConfigurationSection("items");
        if (items != null) {
            for (String id : items.getKeys(false)) {
                ConfigurationSection item = items.getConfigurationSection(id);
                if (item == null) continue;
                String material = item.getString("material", "");
                if (Material.matchMaterial(material == null ? "" : material) == null) {
                    errors.add("configs/equipment.yml: items." + id + ".material is unknown: '" + material + "'");
                }
                // The slot is lower-cased and underscores are turned into hyphens before lookup,
                // so MAIN_HAND becomes main-hand and passes.
                String slot = item.getString("slot", "main-hand").toLowerCase(Locale.ROOT).replace('_', '-');
                if (!slots.contains(slot)) errors.add("configs/equipment.yml: items." + id + ".slot is invalid: '" + slot + "'");
                int modelData = item.getInt("custom-model-data", -1);
                if (modelData < -1) errors.add("configs/equipment.yml: items." + id + ".custom-model-data must be -1 or >= 0");
                validateMultiplier("configs/equipment.yml", "items." + id + ".money-multiplier", item.getDouble("money-multiplier", 1D), errors);
                validateMultiplier("configs/equipment.yml", "items." + id + ".xp-multiplier", item.getDouble("xp-multiplier", 1D), errors);
                validateJobReferences("configs/equipment.yml", "items." + id + ".jobs", item.getStringList("jobs"), warnings);
            }
        }
        ConfigurationSection sets = equipment.getConfigurationSection("sets");
        if (sets != null) {
            for (String id : sets.getKeys(false)) {
                ConfigurationSection set = sets.getConfigurationSection(id);
                if (set == null) continue;
                // A set without required-pieces defaults to 2 and passes.
                if (set.getInt("required-pieces", 2) < 1) errors.add("configs/equipment.yml: sets." + id + ".required-pieces must be >= 1");
                validateMultiplier("configs/equipment.yml", "sets." + id + ".money-multiplier", set.getDouble("money-multiplier", 1D), errors);
                validateMultiplier("configs/equipment.yml", "sets." + id + ".xp-multiplier", set.getDouble("xp-multiplier", 1D), errors);
                validateJobReferences("configs/equipment.yml", "sets." + id + ".jobs", set.getStringList("jobs"), warnings);
            }
        }
    }

    /**
     * Checks automatic event scheduling, then each event template.
     */
    private void validateEventConfig(List<String> warnings, List<String> errors) {
        if (events == null) return;
        long intervalMinutes = events.getLong("automatic.check-interval-minutes", 15L);
        if (intervalMinutes < 1L) errors.add("configs/events.yml: automatic.check-interval-minutes must be >= 1");
        double chance = events.getDouble("automatic.chance-percent", 10D);
        // chance-percent is a percentage, so 0 and 100 pass while 150 fails.
        if (!Double.isFinite(chance) || chance < 0D || chance > 100D) errors.add("configs/events.yml: automatic.chance-percent must be between 0 and 100");
        if (events.getInt("automatic.minimum-online-players", 0) < 0) errors.add("configs/events.yml: automatic.minimum-online-players must be >= 0");
        ConfigurationSection root = events.getConfigurationSection("events");
        if (root == null || root.getKeys(false).isEmpty()) {
            warnings.add("configs/events.yml: no event templates are configured");
            return;
        }
        for (String id : root.getKeys(false)) {
            ConfigurationSection event = root.getConfigurationSection(id);
            if (event == null) continue;
            if (event.getLong("duration-minutes", 15L) < 1L) errors.add("configs/events.yml: events." + id + ".duration-minutes must be >= 1");
            validateMultiplier("configs/events.yml", "events." + id + ".money-multiplier", event.getDouble("money-multiplier", 1D), errors);
            validateMultiplier("configs/events.yml", "events." + id + ".xp-multiplier", event.getDouble("xp-multiplier", 1D), errors);
            validateJobReferences("configs/events.yml", "events." + id + ".jobs", event.getStringList("jobs"), warnings);
            for (String environment : event.getStringList("environments")) {
                // Blank entries and ANY are skipped. Other names are trimmed and uppercased before
                // World.Environment.valueOf, so nether matches NETHER.
                if (environment == null || environment.isBlank() || environment.equalsIgnoreCase("ANY")) continue;
                try { World.Environment.valueOf(environment.trim().toUpperCase(Locale.ROOT)); }
                catch (IllegalArgumentException ex) { warnings.add("configs/events.yml: events." + id + ".environments contains unknown environment '" + environment + "'"); }
            }
        }
    }

    /**
     * Checks the global contract limits, then every template and its objectives.
     */
    private void validateContractConfig(List<String> warnings, List<String> errors) {
        if (contracts == null) return;
        if (contracts.getInt("max-active-solo", 3) < 1) errors.add("configs/contracts.yml: max-active-solo must be >= 1");
        if (contracts.getLong("server-rotation-hours", 24L) < 1L) errors.add("configs/contracts.yml: server-rotation-hours must be >= 1");
        if (contracts.getLong("server-claim-grace-hours", 24L) < 0L) errors.add("configs/contracts.yml: server-claim-grace-hours must be >= 0");
        ConfigurationSection root = contracts.getConfigurationSection("templates");
        if (root == null || root.getKeys(false).isEmpty()) {
            warnings.add("configs/contracts.yml: no contract templates are configured");
            return;
        }
        for (String id : root.getKeys(false)) {
            ConfigurationSection template = root.getConfigurationSection(id);
            if (template == null) continue;
            // scope defaults to solo and is uppercased, so Company passes as COMPANY.
            String scope = template.getString("scope", "solo").toUpperCase(Locale.ROOT);
            if (!Set.of("SOLO", "COMPANY", "SERVER").contains(scope)) errors.add("configs/contracts.yml: templates." + id + ".scope is invalid: '" + scope + "'");
            if (template.getLong("duration-hours", 72L) < 1L) errors.add("configs/contracts.yml: templates." + id + ".duration-hours must be >= 1");
            if (template.getLong("reputation-required", 0L) < 0L) errors.add("configs/contracts.yml: templates." + id + ".reputation-required must be >= 0");
            double money = template.getDouble("rewards.money", 0D);
            if (!Double.isFinite(money) || money < 0D) errors.add("configs/contracts.yml: templates." + id + ".rewards.money must be finite and >= 0");
            if (template.getInt("rewards.xp", 0) < 0) errors.add("configs/contracts.yml: templates." + id + ".rewards.xp must be >= 0");
            ConfigurationSection objectives = template.getConfigurationSection("objectives");
            // A template without objectives is an error, and continue skips its objective checks;
            // the remaining templates are still checked.
            if (objectives == null || objectives.getKeys(false).isEmpty()) {
                errors.add("configs/contracts.yml: templates." + id + " needs at least one objective");
                continue;
            }
            for (String objectiveId : objectives.getKeys(false)) {
                ConfigurationSection objective = objectives.getConfigurationSection(objectiveId);
                if (objective == null) continue;
                // Objective type defaults to action; only ACTION, EARNINGS and LEVEL pass after
                // uppercasing.
                String type = objective.getString("type", "action").toUpperCase(Locale.ROOT);
                if (!Set.of("ACTION", "EARNINGS", "LEVEL").contains(type)) {
                    errors.add("configs/contracts.yml: templates." + id + ".objectives." + objectiveId + ".type is invalid: '" + type + "'");
                }
                double target = objective.getDouble("target", 0D);
                // The target must be strictly positive, so 0 fails even though it is finite.
                if (!Double.isFinite(target) || target <= 0D) errors.add("configs/contracts.yml: templates." + id + ".objectives." + objectiveId + ".target must be finite and > 0");
                String job = objective.getString("job", "ANY");
                // job defaults to ANY, which validateJobReference ignores.
                validateJobReference("configs/contracts.yml", "templates." + id + ".objectives." + objectiveId + ".job", job, warnings);
            }
        }
    }

    /**
     * Checks order limits and durations, then marketplace reputation points and ranks.
     */
    private void validateMarketplaceConfig(List<String> warnings, List<String> errors) {
        if (marketplace == null) return;
        int minAmount = marketplace.getInt("minimum-amount", 1);
        int maxAmount = marketplace.getInt("maximum-amount", 1_000_000);
        if (minAmount < 1) errors.add("configs/marketplace.yml: minimum-amount must be >= 1");
        // Amounts and rewards are checked as ordered pairs. For example, minimum 10 with maximum 5
        // is an error.
        if (maxAmount < minAmount) errors.add("configs/marketplace.yml: maximum-amount must be >= minimum-amount");
        double minReward = marketplace.getDouble("minimum-reward", 1D);
        double maxReward = marketplace.getDouble("maximum-reward", 10_000_000D);
        if (!Double.isFinite(minReward) || minReward < 0D) errors.add("configs/marketplace.yml: minimum-reward must be finite and >= 0");
        if (!Double.isFinite(maxReward) || maxReward < minReward) errors.add("configs/marketplace.yml: maximum-reward must be finite and >= minimum-reward");
        if (marketplace.getInt("max-open-orders-per-player", 5) < 1) errors.add("configs/marketplace.yml: max-open-orders-per-player must be >= 1");
        long defaultHours = marketplace.getLong("default-duration-hours", 72L);
        long maxHours = marketplace.getLong("maximum-duration-hours", 168L);
        if (defaultHours < 1L) errors.add("configs/marketplace.yml: default-duration-hours must be >= 1");
        if (maxHours < defaultHours) errors.add("configs/marketplace.yml: maximum-duration-hours must be >= default-duration-hours");
        if (marketplace.getInt("job-orders.maximum-required-level", 1000) < 1) errors.add("configs/marketplace.yml: job-orders.maximum-required-level must be >= 1");
        if (marketplace.getInt("company-orders.max-open-orders-per-company", 10) < 1) errors.add("configs/marketplace.yml: company-orders.max-open-orders-per-company must be >= 1");
        int historyDays = marketplace.getInt("price-intelligence.history-days", 30);
        if (historyDays < 1 || historyDays > 3650) errors.add("configs/marketplace.yml: price-intelligence.history-days must be between 1 and 3650");
        if (marketplace.getLong("reputation.supplier-completion-points", 25L) < 0L) errors.add("configs/marketplace.yml: reputation.supplier-completion-points must be >= 0");
        if (marketplace.getLong("reputation.buyer-completion-points", 10L) < 0L) errors.add("configs/marketplace.yml: reputation.buyer-completion-points must be >= 0");
        if (marketplace.getInt("reputation.items-per-point", 64) < 1) errors.add("configs/marketplace.yml: reputation.items-per-point must be >= 1");
        if (marketplace.getLong("reputation.max-item-points-per-order", 100L) < 0L) errors.add("configs/marketplace.yml: reputation.max-item-points-per-order must be >= 0");
        if (marketplace.getLong("reputation.reliable-delivery-bonus", 15L) < 0L) errors.add("configs/marketplace.yml: reputation.reliable-delivery-bonus must be >= 0");
        double reliablePercent = marketplace.getDouble("reputation.reliable-min-remaining-percent", 25D);
        if (!Double.isFinite(reliablePercent) || reliablePercent < 0D || reliablePercent > 100D) errors.add("configs/marketplace.yml: reputation.reliable-min-remaining-percent must be between 0 and 100");
        ConfigurationSection ranks = marketplace.getConfigurationSection("reputation.ranks");
        // Missing ranks are warned about only when reputation is enabled. When ranks exist, they
        // are range-checked even if reputation is disabled.
        if (marketplace.getBoolean("reputation.enabled", true) && (ranks == null || ranks.getKeys(false).isEmpty())) warnings.add("configs/marketplace.yml: reputation is enabled but no ranks are configured");
        else if (ranks != null) for (String key : ranks.getKeys(false)) if (ranks.getLong(key, -1L) < 0L) errors.add("configs/marketplace.yml: reputation.ranks." + key + " must be >= 0");
    }

    /**
     * Checks boss bar timing in the hud section of economy.yml.
     */
    private void validateHudConfig(List<String> warnings, List<String> errors) {
        if (economy == null) return;
        int bossbarTicks = economy.getInt("hud.bossbar-update-ticks", 20);
        if (bossbarTicks < 1) errors.add("configs/economy.yml: hud.bossbar-update-ticks must be >= 1");
        // A value of 0 produces both the error above and this warning, since the two thresholds
        // overlap; a value of 5 produces only the warning.
        if (bossbarTicks < 10) warnings.add("configs/economy.yml: hud.bossbar-update-ticks below 10 can create unnecessary update load");
        if (economy.getInt("hud.bossbar-active-seconds", 30) < 1) errors.add("configs/economy.yml: hud.bossbar-active-seconds must be >= 1");
    }

    /**
     * Shared by the equipment and event checks. A multiplier of 0 passes, while negative, NaN or
     * infinite values are errors.
     */
    private void validateMultiplier(String file, String path, double value, List<String> errors) {
        if (!Double.isFinite(value) || value < 0D) errors.add(file + ": " + path + " must be a finite number >= 0");
    }

    /**
     * A null list is skipped. Each entry is checked on its own, so one list can yield several
     * warnings.
     */
    private void validateJobReferences(String file, String path, List<String> jobs, List<String> warnings) {
        if (jobs == null) return;
        for (String job : jobs) validateJobReference(file, path, job, warnings);
    }

    /**
     * Blank names and ANY in any case are exempt. Other names are looked up through
     * JobRegistry.byKey, and an empty result is only a warning.
     */
    private void validateJobReference(String file, String path, String job, List<String> warnings) {
        if (job == null || job.isBlank() || job.equalsIgnoreCase("ANY")) return;
        if (JobRegistry.byKey(job).isEmpty()) {
            warnings.add(file + ": " + path + " references unknown or disabled job '" + job + "'");
        }
    }

    /**
     * Sizes are validated as errors first. Slots are then checked as warnings against the size of
     * the menu they belong to, and features and personal entries against the main menu.
     */
    private void validateGuiBounds(List<String> warnings, List<String> errors) {
        int mainSize = gui.getInt("main-size", 54);
        int moreJobsSize = gui.getInt("more-jobs.size", 36);
        int mayorDashboardSize = gui.getInt("mayor.dashboard.size", 54);
        validateInventorySize("gui/main.yml", "main-size", mainSize, errors);
        validateInventorySize("gui/main.yml", "more-jobs.size", moreJobsSize, errors);
        validateInventorySize("gui/main.yml", "mayor.dashboard.size", mayorDashboardSize, errors);
        validateSlotList("gui/main.yml", "main.top-job-slots", gui.getIntegerList("main.top-job-slots"), mainSize, warnings);
        validateSlot("gui/main.yml", "main.more-jobs-slot", gui.getInt("main.more-jobs-slot", 16), mainSize, warnings);
        validateSlotList("gui/main.yml", "more-jobs.slots", gui.getIntegerList("more-jobs.slots"), moreJobsSize, warnings);
        validateSlot("gui/main.yml", "more-jobs.back-slot", gui.getInt("more-jobs.back-slot", 31), moreJobsSize, warnings);
        ConfigurationSection features = gui.getConfigurationSection("features");
        // Only entries that define a slot are checked; entries without one are skipped.
        if (features != null) for (String key : features.getKeys(false)) if (features.contains(key + ".slot")) validateSlot("gui/main.yml", "features." + key + ".slot", features.getInt(key + ".slot"), mainSize, warnings);
        ConfigurationSection personal = gui.getConfigurationSection("personal");
        if (personal != null) for (String key : personal.getKeys(false)) if (personal.contains(key + ".slot")) validateSlot("gui/main.yml", "personal." + key + ".slot", personal.getInt(key + ".slot"), mainSize, warnings);
        ConfigurationSection mayorDashboardItems = gui.getConfigurationSection("mayor.dashboard.items");
        if (mayorDashboardItems != null) {
            for (String key : mayorDashboardItems.getKeys(false)) {
                if (mayorDashboardItems.contains(key + ".slot")) {
                    validateSlot("gui/main.yml", "mayor.dashboard.items." + key + ".slot", mayorDashboardItems.getInt(key + ".slot"), mayorDashboardSize, warnings);
                }
            }
        }
    }

    private void validateSlotList(String file, String path, List<Integer> slots, int inventorySize, List<String> warnings) {
        for (int slot : slots) validateSlot(file, path, slot, inventorySize, warnings);
    }

    /**
     * Slots are checked only when the size is between 9 and 54, so an out-of-range size reports
     * one error instead of a warning for every slot. With size 36, slots 0 to 35 pass and 36 is
     * warned about.
     */
    private void validateSlot(String file, String path, int slot, int inventorySize, List<String> warnings) {
        if (inventorySize >= 9 && inventorySize <= 54 && (slot < 0 || slot >= inventorySize)) {
            warnings.add(file + ": " + path + " contains slot " + slot + " outside inventory size " + inventorySize);
        }
    }

    /**
     * A chest inventory holds whole rows of nine, so 9, 18, 27, 36, 45 and 54 pass; 40 fails
     * because 40 % 9 is 4.
     */
    private void validateInventorySize(String file, String path, int size, List<String> errors) {
        if (size < 9 || size > 54 || size % 9 != 0) errors.add(file + ": " + path + " must be a multiple of 9 between 9 and 54");
    }

    /**
     * Loads every job file and warns about an unknown icon or reward key; none of these problems
     * are errors.
     */
    private void validateJobMaterials(List<String> warnings) {
        File jobsDir = new File(plugin.getDataFolder(), "Jobs");
        // Falls back to a lowercase jobs folder when Jobs is not a directory. If neither exists,
        // listFiles returns null and nothing is checked.
        if (!jobsDir.isDirectory()) {
            jobsDir = new File(plugin.getDataFolder(), "jobs");
        }
        // The filter lowercases names, so .YML files are included here, unlike in collectYaml.
        File[] files = jobsDir.listFiles((dir, name) -> name.toLowerCase(Locale.ROOT).endsWith(".yml"));
        if (files == null) return;
        for (File file : files) {
            // Each file is parsed on its own. A file that fails to parse loads as empty and yields
            // no warnings here.
            YamlConfiguration y = YamlConfiguration.loadConfiguration(file);
            String icon = y.getString("job.icon", "STONE");
            if (Material.matchMaterial(icon == null ? "" : icon) == null) warnings.add("Jobs/" + file.getName() + ": unknown job.icon '" + icon + "' (STONE fallback will be used)");
            for (String sectionName : List.of("blocks", "crops", "mobs", "fish", "items", "crafting", "placing", "cook")) {
                ConfigurationSection section = y.getConfigurationSection(sectionName);
                if (section == null) continue;
                for (String rawKey : section.getKeys(false)) {
                    String key = rawKey == null ? "" : rawKey.trim().toUpperCase(Locale.ROOT);
                    // ANY and DEFAULT are skipped rather than looked up as materials or entities.
                    if (key.equals("ANY") || key.equals("DEFAULT")) continue;
                    if (sectionName.equals("mobs")) {
                        // mobs keys must name an EntityType exactly after uppercasing, so zombie
                        // passes as ZOMBIE.
                        try { EntityType.valueOf(key); } catch (IllegalArgumentException ex) {
                            warnings.add("Jobs/" + file.getName() + ": unknown entity type '" + rawKey + "' in mobs");
                        }
                    } else {
                        // WORKBENCH is translated to CRAFTING_TABLE before lookup, so WORKBENCH
                        // keys are not warned about.
                        String materialName = switch (key) { case "WORKBENCH" -> "CRAFTING_TABLE"; default -> key; };
                        if (Material.matchMaterial(materialName) == null) {
                            warnings.add("Jobs/" + file.getName() + ": unknown material '" + rawKey + "' in " + sectionName);
                        }
                    }
                }
            }
        }
    }

    /**
     * Depth-first walk that appends every file whose name ends in lower-case .yml. A directory
     * that cannot be listed returns null and is skipped.
     */
    private void collectYaml(File dir, List<File> out) {
        File[] files = dir.listFiles();
        if (files == null) return;
        for (File file : files) {
            if (file.isDirectory()) collectYaml(file, out);
            else if (file.getName().endsWith(".yml")) out.add(file);
        }
    }

    /**
     * Builds the path shown in messages relative to the data folder, with backslashes turned into
     * forward slashes so Windows paths read like configs/economy.yml.
     */
    private String relative(File file) {
        return plugin.getDataFolder().toPath().relativize(file.toPath()).toString().replace('\\', '/');
    }

    /**
     * Creates target from the jar resource at the same relative path, or as an empty file when the
     * jar has none. Failures are logged as severe and not rethrown.
     */
    private void saveResource(String resourcePath, File target) {
        try {
            File parent = target.getParentFile();
            if (parent != null) parent.mkdirs();
            try (InputStream resource = plugin.getResource(resourcePath)) {
                // plugin.saveResource writes to the data folder at resourcePath rather than at
                // target, so every caller here passes a target at that same location. With replace
                // set to false, an existing file is kept.
                if (resource != null) plugin.saveResource(resourcePath, false);
                else if (!target.exists()) target.createNewFile();
            }
        } catch (Exception ex) {
            plugin.getLogger().severe("Could not create " + resourcePath + ": " + ex.getMessage());
        }
    }

    /**
     * Decodes bundled resources as UTF-8 regardless of the platform charset. Returns null when the
     * jar has no such resource; the caller closes the reader.
     */
    private Reader resourceReader(String resourcePath) {
        InputStream stream = plugin.getResource(resourcePath);
        return stream == null ? null : new InputStreamReader(stream, StandardCharsets.UTF_8);
    }

    /**
     * Creates the folder under the data folder if missing and returns it either way.
     */
    private File mkdir(String relative) {
        File f = new File(plugin.getDataFolder(), relative);
        if (!f.exists()) f.mkdirs();
        return f;
    }

    /**
     * Copies a regular file into a per-second backup folder as name.reason.bak, for example
     * backups/config-yyyy-MM-dd_HH-mm-ss/mayor.yml.gui-cost-migration.bak. A missing file is
     * skipped, and a copy error only logs a warning.
     */
    private void backupFile(File file, String reason) {
        if (file == null || !file.isFile()) return;
        try {
            File root = new File(plugin.getDataFolder(), "backups/config-" + BACKUP_STAMP.format(LocalDateTime.now()));
            root.mkdirs();
            // REPLACE_EXISTING means a second backup of the same file with the same reason in the
            // same second overwrites the first.
            Files.copy(file.toPath(), new File(root, file.getName() + "." + reason + ".bak").toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException ex) {
            plugin.getLogger().warning("Could not back up " + file.getName() + ": " + ex.getMessage());
        }
    }

    /**
     * Copies only leaf values, so sections in target are extended rather than replaced; merging
     * a.x into a target holding a.y leaves both. A null source is ignored.
     */
    private static void mergeInto(YamlConfiguration target, YamlConfiguration source) {
        if (source == null) return;
        for (String key : source.getKeys(true)) if (!source.isConfigurationSection(key)) target.set(key, source.get(key));
    }

    /**
     * Copies each leaf of the source section under a new prefix, so section a with leaf b.c copied
     * to x becomes x.b.c. A missing section copies nothing.
     */
    private static void copySection(ConfigurationSection source, String from, YamlConfiguration target, String to) {
        ConfigurationSection section = source.getConfigurationSection(from);
        if (section == null) return;
        for (String key : section.getKeys(true)) if (!section.isConfigurationSection(key)) target.set(to + "." + key, section.get(key));
    }

    /**
     * Unlike copySection, a missing key still produces a value, because the fallback is written.
     * settings therefore always holds these paths.
     */
    private static void copyScalar(ConfigurationSection source, String from, YamlConfiguration target, String to, Object fallback) {
        target.set(to, source.contains(from) ? source.get(from) : fallback);
    }

    /**
     * Static, so the schema version can be read without a ConfigManager instance.
     */
    public static int latestConfigVersion() { return LATEST_CONFIG_VERSION; }

    /**
     * Each getter returns the object held now. Loads replace these objects, so fetch them again
     * after a reload rather than keeping the reference.
     */
    public YamlConfiguration getSettings() { return settings; }
    public YamlConfiguration getCompanies() { return companies; }
    public YamlConfiguration getGui() { return gui; }
    public YamlConfiguration getQuests() { return quests; }
    public YamlConfiguration getAchievements() { return achievements; }
    public YamlConfiguration getRewardCalendar() { return rewardCalendar; }
    public YamlConfiguration getEconomy() { return economy; }
    public YamlConfiguration getBoosters() { return boosters; }
    public YamlConfiguration getIntegrations() { return integrations; }
    public YamlConfiguration getPerformance() { return performance; }
    public YamlConfiguration getStreaks() { return streaks; }
    public YamlConfiguration getReputation() { return reputation; }
    public YamlConfiguration getEquipment() { return equipment; }
    public YamlConfiguration getEvents() { return events; }
    public YamlConfiguration getContracts() { return contracts; }
    public YamlConfiguration getMarketplace() { return marketplace; }
    public YamlConfiguration getMayor() { return mayor; }

    /**
     * Outcome of validateAll: the number of YAML files parsed, plus the collected warnings and
     * errors.
     */
    public record ConfigCheckResult(int checkedFiles, List<String> warnings, List<String> errors) {
        /**
         * Warnings never affect validity; a single error makes the result invalid.
         */
        public boolean valid() { return errors.isEmpty(); }
    }
}
