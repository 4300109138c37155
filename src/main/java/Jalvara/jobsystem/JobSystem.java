/*
 * Bukkit plugin entry point that checks for Vault and a Vault Economy provider, retrying on the
 * global scheduler for about five seconds if the provider is not registered yet, and then builds
 * every manager in a fixed order before registering commands, listeners and PlaceholderAPI
 * placeholders. The managers live in fields of this class and are reached through its getters,
 * since each one is constructed with the plugin instance. Reloading re-reads configuration for one
 * module and restarts only the subsystems tied to it. Disabling shuts the managers down, flushes
 * buffered payouts and audit entries, and closes the database as its final step.
 */
package Jalvara.jobsystem;

import Jalvara.jobsystem.commands.JobCommand;
import Jalvara.jobsystem.commands.JobTabCompleter;
import Jalvara.jobsystem.hooks.JobPlaceholders;
import Jalvara.jobsystem.hooks.NexoItemHook;
import Jalvara.jobsystem.listeners.AlchemyListener;
import Jalvara.jobsystem.listeners.BlockListener;
import Jalvara.jobsystem.listeners.ChefListener;
import Jalvara.jobsystem.listeners.EnchanterListener;
import Jalvara.jobsystem.listeners.EngineerListener;
import Jalvara.jobsystem.listeners.EntityListener;
import Jalvara.jobsystem.listeners.ExplorerListener;
import Jalvara.jobsystem.listeners.GuiListener;
import Jalvara.jobsystem.listeners.PlayerListener;
import Jalvara.jobsystem.listeners.TraderListener;
import Jalvara.jobsystem.managers.AchievementManager;
import Jalvara.jobsystem.managers.AdminControlCenterManager;
import Jalvara.jobsystem.managers.AntiExploitManager;
import Jalvara.jobsystem.managers.AuditLogManager;
import Jalvara.jobsystem.managers.BankManager;
import Jalvara.jobsystem.managers.BoosterManager;
import Jalvara.jobsystem.managers.CityTreasuryManager;
import Jalvara.jobsystem.managers.CompanyManager;
import Jalvara.jobsystem.managers.ConfigDoctorManager;
import Jalvara.jobsystem.managers.ConfigManager;
import Jalvara.jobsystem.managers.ContractManager;
import Jalvara.jobsystem.managers.DataManager;
import Jalvara.jobsystem.managers.EarningsSummaryManager;
import Jalvara.jobsystem.managers.EconomyAnalyticsManager;
import Jalvara.jobsystem.managers.EconomyRewardBuffer;
import Jalvara.jobsystem.managers.FeatureManager;
import Jalvara.jobsystem.managers.HudManager;
import Jalvara.jobsystem.managers.JobConfigEditorManager;
import Jalvara.jobsystem.managers.JobEquipmentManager;
import Jalvara.jobsystem.managers.JobEventManager;
import Jalvara.jobsystem.managers.LeaderboardManager;
import Jalvara.jobsystem.managers.MayorCivicManager;
import Jalvara.jobsystem.managers.MayorHistoryManager;
import Jalvara.jobsystem.managers.MayorManager;
import Jalvara.jobsystem.managers.MayorPolicyManager;
import Jalvara.jobsystem.managers.MetricsManager;
import Jalvara.jobsystem.managers.MilestoneManager;
import Jalvara.jobsystem.managers.PrestigeTalentManager;
import Jalvara.jobsystem.managers.ProfessionMarketplaceManager;
import Jalvara.jobsystem.managers.ProfileManager;
import Jalvara.jobsystem.managers.ProtectionManager;
import Jalvara.jobsystem.managers.QuestManager;
import Jalvara.jobsystem.managers.ReputationManager;
import Jalvara.jobsystem.managers.RewardCalendarManager;
import Jalvara.jobsystem.managers.SmuggleManager;
import Jalvara.jobsystem.managers.StatisticsManager;
import Jalvara.jobsystem.managers.UpdateCheckerManager;
import Jalvara.jobsystem.services.RewardService;
import Jalvara.jobsystem.utils.Lang;
import Jalvara.jobsystem.utils.SchedulerUtil;

import java.util.Locale;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Main plugin class. Orchestrates the bootstrapping of all managers,
 * listeners, and commands.
 */
public final class JobSystem extends JavaPlugin {

    /**
     * Set only by setupEconomy; stays null until a registered Economy provider is found, so
     * getEcon returns null during the retry window.
     */
    private Economy econ = null;

    /**
     * Doubles as the "already initialized" marker: initializePlugin returns early once this is
     * non-null, and reloadPlugin refuses to run while it is null.
     */
    private ConfigManager configManager;
    private DataManager dataManager;
    private FeatureManager featureManager;
    private CompanyManager companyManager;
    private QuestManager questManager;
    private AchievementManager achievementManager;
    private StatisticsManager statisticsManager;
    private LeaderboardManager leaderboardManager;
    private RewardCalendarManager rewardCalendarManager;
    private EarningsSummaryManager earningsSummaryManager;
    private AntiExploitManager antiExploitManager;
    private ProtectionManager protectionManager;
    private MilestoneManager milestoneManager;
    private PrestigeTalentManager prestigeTalentManager;
    private BoosterManager boosterManager;
    private AuditLogManager auditLogManager;
    /**
     * Shut down in onDisable before the company payout queue and audit log are flushed and before
     * the database is closed.
     */
    private EconomyRewardBuffer rewardBuffer;
    private EconomyAnalyticsManager economyAnalyticsManager;
    private RewardService rewardService;
    private MetricsManager metricsManager;
    private SmuggleManager smuggleManager;
    private NexoItemHook nexoItemHook;
    private BankManager bankManager;
    private ConfigDoctorManager configDoctorManager;
    private JobConfigEditorManager jobConfigEditorManager;
    private AdminControlCenterManager adminControlCenterManager;
    private ReputationManager reputationManager;
    private JobEquipmentManager jobEquipmentManager;
    private JobEventManager jobEventManager;
    private HudManager hudManager;
    private ProfileManager profileManager;
    private ContractManager contractManager;
    private ProfessionMarketplaceManager professionMarketplaceManager;
    private UpdateCheckerManager updateCheckerManager;
    private MayorManager mayorManager;
    private MayorHistoryManager mayorHistoryManager;
    private MayorPolicyManager mayorPolicyManager;
    private MayorCivicManager mayorCivicManager;
    private CityTreasuryManager cityTreasuryManager;

    /**
     * Starts at 0 until assigned; volatile so a value written on one thread is visible to reads on
     * another, for example from tasks run through SchedulerUtil.
     */
    public volatile long boosterEndTime = 0L;

    @Override
    public void onEnable() {
        // Captured before the Vault checks so the load time in the startup summary includes any
        // wait for the economy provider.
        long startupStartedAt = System.nanoTime();

        Plugin vault = getServer().getPluginManager().getPlugin("Vault");
        // Without an enabled Vault the plugin disables itself before creating any manager, so
        // onDisable finds every field null and only logs its final line.
        if (vault == null || !vault.isEnabled()) {
            getLogger().severe("Vault is missing or not enabled. JobSystem requires Vault and an Economy provider.");
            getServer().getPluginManager().disablePlugin(this);
            return;
        }

        // Vault may be present while the economy plugin has not registered its provider yet;
        // onEnable returns here, leaving the plugin enabled but with no commands, listeners or
        // managers until a retry succeeds.
        if (!setupEconomy()) {
            getLogger().warning("Vault " + vault.getDescription().getVersion() + " is loaded, but no Economy provider is registered yet. Waiting for the economy plugin to finish enabling...");
            waitForEconomyProvider(startupStartedAt, 0);
            return;
        }

        initializePlugin(startupStartedAt);
    }

    /**
     * Builds all runtime state once the economy is available; called directly from onEnable or
     * later from a scheduled retry.
     */
    private void initializePlugin(long startupStartedAt) {
        // Stops a retry from running initialization on a plugin that was disabled in the meantime,
        // and stops initialization from running twice.
        if (!isEnabled() || configManager != null) {
            return;
        }
        // econ is non-null here because both callers reach this method only after setupEconomy
        // returned true.
        getLogger().info("Vault economy hooked: " + econ.getName());

        // Initialize in strict order to honor dependencies
        configManager = new ConfigManager(this);
        // Language setup follows ConfigManager creation; reloadPlugin calls Lang.init again after
        // language-related config reloads.
        Lang.init(this);
        logUpdateNotes();
        auditLogManager = new AuditLogManager(this);
        rewardBuffer = new EconomyRewardBuffer(this);
        economyAnalyticsManager = new EconomyAnalyticsManager(this);
        dataManager = new DataManager(this);
        // Managers created before this check (audit log, reward buffer, analytics, data) stay
        // assigned when the plugin disables, so onDisable still runs beginShutdown, the buffer
        // shutdown, the audit flush and closeDatabase on them. configManager is already set, so no
        // later retry can restart initialization.
        if (!dataManager.isDatabaseConnected()) {
            getLogger().severe("Database connection could not be initialized. Disabling JobSystem to prevent data loss.");
            getServer().getPluginManager().disablePlugin(this);
            return;
        }
        bankManager = new BankManager(this);
        nexoItemHook = new NexoItemHook(this);

        // Initialize managers
        statisticsManager = new StatisticsManager(this);
        leaderboardManager = new LeaderboardManager(this);
        smuggleManager = new SmuggleManager(this);
        featureManager = new FeatureManager(this);
        companyManager = new CompanyManager(this);
        cityTreasuryManager = new CityTreasuryManager(this);
        mayorPolicyManager = new MayorPolicyManager(this);
        mayorCivicManager = new MayorCivicManager(this);
        mayorHistoryManager = new MayorHistoryManager(this);
        // Created after the treasury, policy, civic and history managers; reloadPlugin keeps the
        // same order and restarts this one last.
        mayorManager = new MayorManager(this);
        questManager = new QuestManager(this);
        achievementManager = new AchievementManager(this);
        antiExploitManager = new AntiExploitManager(this);
        protectionManager = new ProtectionManager(this);
        milestoneManager = new MilestoneManager(this);
        prestigeTalentManager = new PrestigeTalentManager(this);
        boosterManager = new BoosterManager(this);
        rewardCalendarManager = new RewardCalendarManager(this);
        earningsSummaryManager = new EarningsSummaryManager(this);
        reputationManager = new ReputationManager(this);
        jobEquipmentManager = new JobEquipmentManager(this);
        jobEventManager = new JobEventManager(this);
        hudManager = new HudManager(this);
        profileManager = new ProfileManager(this);
        contractManager = new ContractManager(this);
        professionMarketplaceManager = new ProfessionMarketplaceManager(this);
        // RewardService is built after the anti-exploit, booster, prestige and statistics managers
        // it is created alongside.
        rewardService = new RewardService(this);
        metricsManager = new MetricsManager(this);
        // Metrics start only when configuration allows it; isMetricsEnabled reports the result.
        metricsManager.enableIfConfigured();
        configDoctorManager = new ConfigDoctorManager(this);
        jobConfigEditorManager = new JobConfigEditorManager(this);
        adminControlCenterManager = new AdminControlCenterManager(this);
        updateCheckerManager = new UpdateCheckerManager(this);
        // Started once here, restarted on an "integrations" or "all" reload, and shut down in
        // onDisable.
        updateCheckerManager.start();

        // Register commands
        JobCommand jobCommand = new JobCommand(this);
        // getCommand returns null for a command not declared in plugin.yml, so each command is
        // wired only if it exists; "fc" gets no tab completer.
        if (getCommand("job") != null) {
            getCommand("job").setExecutor(jobCommand);
            getCommand("job").setTabCompleter(new JobTabCompleter(this));
        }
        if (getCommand("jobadmin") != null) {
            getCommand("jobadmin").setExecutor(jobCommand);
            getCommand("jobadmin").setTabCompleter(new JobTabCompleter(this));
        }
        if (getCommand("fc") != null) {
            getCommand("fc").setExecutor(jobCommand);
        }

        // Register listeners
        PluginManager pm = getServer().getPluginManager();
        // Listeners are registered only here; reloadPlugin never registers them again, so a reload
        // cannot create duplicate event handlers.
        pm.registerEvents(new GuiListener(this), this);
        pm.registerEvents(new BlockListener(this), this);
        pm.registerEvents(new EntityListener(this), this);
        pm.registerEvents(new PlayerListener(this), this);
        pm.registerEvents(new ExplorerListener(this), this);
        pm.registerEvents(new AlchemyListener(this), this);
        pm.registerEvents(new EnchanterListener(this), this);
        pm.registerEvents(new TraderListener(this), this);
        pm.registerEvents(new EngineerListener(this), this);
        pm.registerEvents(new ChefListener(this), this);

        // Detects PlaceholderAPI by presence alone, not by its enabled state; the same
        // placeholders are then registered under two namespaces.
        if (Bukkit.getPluginManager().getPlugin("PlaceholderAPI") != null) {
            new JobPlaceholders(this, "jobsystem").register();
            // Alias namespace for the same placeholders.
            new JobPlaceholders(this, "vrxjobs").register();
            getLogger().info("PlaceholderAPI hooked: %jobsystem_*% and %vrxjobs_*% namespaces registered.");
        }

        if (configDoctorManager != null) {
            configDoctorManager.logStartupAudit();
        }
        // Runs last so the summary reflects the managers and hooks that were actually set up.
        logStartupSummary(startupStartedAt);
    }

    /**
     * Every step is null-checked because the plugin may disable after partial initialization, for
     * example with Vault missing (all fields null) or the database unreachable (only the earliest
     * managers set).
     */
    @Override
    public void onDisable() {
        // First, so the managers' saves below no longer schedule debounced tasks; closeDatabase
        // still writes everything with its blocking save.
        if (dataManager != null) {
            dataManager.beginShutdown();
        }
        if (earningsSummaryManager != null) {
            // Managers are shut down before the reward buffer, payout queue and audit log flushes,
            // and closeDatabase is the final step, after all of them.
            earningsSummaryManager.shutdown();
        }
        if (updateCheckerManager != null) {
            updateCheckerManager.shutdown();
        }
        if (mayorManager != null) {
            mayorManager.shutdown();
        }
        if (mayorHistoryManager != null) {
            mayorHistoryManager.shutdown();
        }
        if (mayorCivicManager != null) {
            mayorCivicManager.shutdown();
        }
        if (cityTreasuryManager != null) {
            cityTreasuryManager.shutdown();
        }
        if (professionMarketplaceManager != null) {
            professionMarketplaceManager.shutdown();
        }
        if (contractManager != null) {
            contractManager.shutdown();
        }
        if (hudManager != null) {
            hudManager.shutdown();
        }
        if (jobEventManager != null) {
            jobEventManager.shutdown();
        }
        if (featureManager != null) {
            featureManager.shutdown();
        }
        if (companyManager != null) {
            companyManager.shutdown();
        }
        if (statisticsManager != null) {
            statisticsManager.shutdown();
        }
        if (rewardBuffer != null) {
            rewardBuffer.shutdown();
        }
        // companyManager appears twice: it is shut down above, then its payout queue is flushed
        // here after the reward buffer has shut down.
        if (companyManager != null) {
            companyManager.flushPayoutQueue();
        }
        if (auditLogManager != null) {
            auditLogManager.flushAll();
        }
        if (dataManager != null) {
            dataManager.closeDatabase();
        }
        getLogger().info("JobSystem successfully disabled!");
    }

    /**
     * Full reload; the success flag from the module reload is discarded.
     */
    public void reloadPlugin() {
        reloadPlugin("all");
    }

    /** Reloads the configuration for the given module, then refreshes only the affected subsystems. */
    public boolean reloadPlugin(String module) {
        // A null module means a full reload; lowercasing with Locale.ROOT makes "MAYOR" become
        // "mayor" whatever the server locale is.
        String target = module == null ? "all" : module.toLowerCase(java.util.Locale.ROOT);
        // The config reload happens first, and on failure the method returns false without
        // touching any running subsystem; it also returns false before initialization, when
        // configManager is still null.
        if (configManager == null || !configManager.reloadModule(target)) {
            // Leave runtime systems untouched if the config failed to reload.
            return false;
        }
        // Several module names fan out to more than one subsystem. For example "config" reloads
        // languages and the Nexo hook, prestige talents, feature schedules, the earnings summary,
        // company payroll and the HUD, while "economy" only restarts feature schedules, earnings
        // summaries and the HUD.
        if (target.equals("all") || target.equals("core") || target.equals("config") || target.equals("integrations") || target.equals("languages") || target.equals("messages")) {
            Lang.init(this);
            if (nexoItemHook != null) nexoItemHook.reload();
        }
        if ((target.equals("all") || target.equals("jobs")) && dataManager != null) {
            dataManager.reloadJobConfigs();
        }
        // "missions" and "quests" are aliases that both reload the quest manager.
        if ((target.equals("all") || target.equals("missions") || target.equals("quests")) && questManager != null) {
            questManager.reload();
        }
        if ((target.equals("all") || target.equals("achievements")) && achievementManager != null) {
            achievementManager.reload();
        }
        if ((target.equals("all") || target.equals("core") || target.equals("config")) && prestigeTalentManager != null) {
            prestigeTalentManager.reload();
        }
        // A booster reload only runs cleanup; it does not rebuild the booster manager.
        if ((target.equals("all") || target.equals("boosters")) && boosterManager != null) {
            boosterManager.cleanup();
        }
        if (target.equals("all") || target.equals("economy") || target.equals("core") || target.equals("config")) {
            if (featureManager != null) featureManager.reloadSchedules();
            if (earningsSummaryManager != null) earningsSummaryManager.restart();
        }
        // "companies" and "company" are both accepted for the payroll schedule.
        if ((target.equals("all") || target.equals("companies") || target.equals("company") || target.equals("core") || target.equals("config")) && companyManager != null) {
            companyManager.reloadPayrollSchedule();
        }
        if ((target.equals("all") || target.equals("performance")) && rewardBuffer != null) {
            rewardBuffer.restart();
        }
        if ((target.equals("all") || target.equals("events")) && jobEventManager != null) {
            jobEventManager.restart();
        }
        // The mayor subsystems reload in construction order, with mayorManager restarted after the
        // treasury, policy, civic and history managers it was created after.
        if (target.equals("all") || target.equals("mayor") || target.equals("elections")) {
            if (cityTreasuryManager != null) cityTreasuryManager.reload();
            if (mayorPolicyManager != null) mayorPolicyManager.reload();
            if (mayorCivicManager != null) mayorCivicManager.reload();
            if (mayorHistoryManager != null) mayorHistoryManager.reload();
            if (mayorManager != null) mayorManager.restart();
        }
        if ((target.equals("all") || target.equals("economy") || target.equals("core") || target.equals("config")) && hudManager != null) {
            hudManager.restart();
        }
        if ((target.equals("all") || target.equals("integrations")) && updateCheckerManager != null) {
            updateCheckerManager.restart();
        }
        if ((target.equals("all") || target.equals("equipment")) && jobEquipmentManager != null) {
            jobEquipmentManager.clearCache();
        }
        if ((target.equals("all") || target.equals("contracts")) && contractManager != null) {
            contractManager.reload();
        }

        // Commands and listeners are deliberately not re-registered here.
        if (leaderboardManager != null) leaderboardManager.invalidate();
        getLogger().info("Safely reloaded JobSystem module '" + target + "' without re-registering listeners.");
        return true;
    }

    /**
     * Prints the startup banner; it is called only at the end of initializePlugin, when
     * configManager is known to be set.
     */
    private void logStartupSummary(long startupStartedAt) {
        // Storage type defaults to "sqlite" when database.type is absent.
        String storage = configManager.getSettings().getString("database.type", "sqlite");
        // The job count comes from the data manager's loaded job configs.
        int jobs = dataManager != null ? dataManager.jobConfigs.size() : 0;
        getLogger().info("--------------------------------------------------------");
        getLogger().info("VRX JobSystem v" + getDescription().getVersion());
        getLogger().info("Minecraft API: " + getDescription().getAPIVersion() + " | Storage: " + storage.toUpperCase());
        getLogger().info("Jobs: " + jobs + " loaded | Companies: " + enabledModule("companies"));
        getLogger().info("Missions: " + enabledModule("missions") + " | Achievements: " + enabledModule("achievements"));
        getLogger().info("PlaceholderAPI: " + (Bukkit.getPluginManager().getPlugin("PlaceholderAPI") != null ? "Hooked" : "Not installed"));
        getLogger().info("Nexo: " + ((nexoItemHook != null && nexoItemHook.isAvailable()) ? "Hooked" : "Not installed/disabled"));
        getLogger().info("Modrinth Update Checker: " + ((updateCheckerManager != null && updateCheckerManager.isEnabled()) ? "Enabled" : "Disabled"));
        // Converts elapsed nanoseconds to milliseconds and clamps at zero. For example,
        // 1_250_000_000 ns gives 1250 ms, and a startup that waited through two economy retries
        // includes about 1000 ms of that wait.
        long loadedMillis = Math.max(0L, (System.nanoTime() - startupStartedAt) / 1_000_000L);
        getLogger().info("Config layout: modular v" + ConfigManager.latestConfigVersion() + " | /job admin configcheck");
        getLogger().info("Loaded successfully in " + loadedMillis + "ms");
        getLogger().info("--------------------------------------------------------");
    }

    /**
     * Formats isModuleEnabled for the startup summary.
     */
    private String enabledModule(String key) { return isModuleEnabled(key) ? "Enabled" : "Disabled"; }

    /**
     * Reads "modules.<key>" from the plugin's main config through getConfig, so "companies" checks
     * modules.companies. A null or blank key, or a missing entry, counts as enabled.
     */
    public boolean isModuleEnabled(String key) {
        if (key == null || key.isBlank()) return true;
        return getConfig().getBoolean("modules." + key, true);
    }

    /**
     * Prints fixed release notes; only the version and API values come from the plugin
     * description.
     */
    private void logUpdateNotes() {
        getLogger().info("---------------- JobSystem Update Notes ----------------");
        getLogger().info("Version: " + getDescription().getVersion() + " | API: " + getDescription().getAPIVersion());
        getLogger().info("Added /job help, /job version, /job debug and /job admin reload.");
        getLogger().info("Added Company Empire features: company level 1-50, contracts, dynamic share value and company leaderboards.");
        getLogger().info("Added Missions 2.0, persistent Job Achievements, daily Job Streak bonuses and the Statistics GUI.");
        getLogger().info("Added paginated player leaderboards and the active-player Job Reward Calendar.");
        getLogger().info("Added a professional Booster GUI and configurable Job Earnings paycheck summaries.");
        getLogger().info("Added company payroll, role salaries, bonus payouts, company logs and economy analytics.");
        getLogger().info("Added new jobs: Explorer, Alchemist, Enchanter, Builder, Digger, Trader and Engineer.");
        getLogger().info("RewardService now centralizes money, XP, boosters, taxes and anti-exploit checks.");
        getLogger().info("Explorer now supports biome, dimension, structure, streak and cartography rewards.");
        getLogger().info("Alchemist now supports potion-type rewards, rare ingredients and potion selling.");
        getLogger().info("Database saves now use larger batches and performance indexes.");
        getLogger().info("Added MiniMessage-ready language utility methods and extended PlaceholderAPI placeholders.");
        getLogger().info("Config migrations create timestamped backups in backups/.");
        getLogger().info("Optional hooks: PlaceholderAPI, WorldGuard, GriefPrevention, Lands, Towny, Residence, PlotSquared.");
        getLogger().info("--------------------------------------------------------");
    }


    /**
     * Each attempt schedules the next one instead of blocking the server thread. attempt starts at
     * 0, and the chain gives up when nextAttempt reaches 10, so there are 10 checks 10 ticks
     * apart, about 5 seconds at 20 ticks per second, which matches the log message.
     */
    private void waitForEconomyProvider(long startupStartedAt, int attempt) {
        final int maxAttempts = 10;
        final long retryDelayTicks = 10L; // 0.5 seconds per attempt/5 seconds total.
        // Retry on the global scheduler instead of blocking startup.
        SchedulerUtil.runGlobalLater(this, () -> {
            // Ends the retry chain if the plugin was disabled while waiting.
            if (!isEnabled()) return;
            if (setupEconomy()) {
                getLogger().info("Economy provider became available: " + econ.getName());
                // initializePlugin checks again for a disabled plugin or a finished initialization
                // before doing any work.
                initializePlugin(startupStartedAt);
                return;
            }
            int nextAttempt = attempt + 1;
            if (nextAttempt < maxAttempts) {
                waitForEconomyProvider(startupStartedAt, nextAttempt);
                return;
            }
            // Vault is looked up again because its state may have changed since onEnable checked
            // it.
            Plugin vault = getServer().getPluginManager().getPlugin("Vault");
            String vaultStatus = vault == null ? "not installed" : (vault.isEnabled() ? "enabled v" + vault.getDescription().getVersion() : "installed but disabled");
            getLogger().severe("Vault is " + vaultStatus + ", but no Vault Economy provider was registered after 5.0 seconds.");
            getLogger().severe("Install/enable an economy plugin with Vault support (for example EssentialsX Economy, CMI, XConomy or TheNewEconomy). Vault alone does not provide balances.");
            getServer().getPluginManager().disablePlugin(this);
        }, retryDelayTicks);
    }

    /**
     * Returns true only when Vault is loaded and a registered Economy provider is non-null; on
     * success it also stores that provider in econ.
     */
    private boolean setupEconomy() {
        // Only checks whether Vault is loaded, not whether it is enabled; onEnable checks the
        // enabled state before calling this.
        if (getServer().getPluginManager().getPlugin("Vault") == null) {
            // Do not disable here; the caller decides whether to continue.
            return false;
        }
        RegisteredServiceProvider<Economy> rsp = getServer()
                .getServicesManager()
                .getRegistration(Economy.class);
        if (rsp == null)
            return false;
        econ = rsp.getProvider();
        return econ != null;
    }

    /**
     * Returns null until setupEconomy has found a provider.
     */
    public Economy getEcon() {
        return econ;
    }

    /**
     * This getter and every manager getter below return null if initializePlugin has not reached
     * the matching assignment, for example while waiting for the economy or after a database
     * failure; BankManager and later managers are never set in that second case.
     */
    public ConfigManager getConfigManager() {
        return configManager;
    }

    public DataManager getDataManager() {
        return dataManager;
    }

    public FeatureManager getFeatureManager() {
        return featureManager;
    }

    public CompanyManager getCompanyManager() {
        return companyManager;
    }

    public QuestManager getQuestManager() {
        return questManager;
    }

    public AchievementManager getAchievementManager() {
        return achievementManager;
    }

    public StatisticsManager getStatisticsManager() {
        return statisticsManager;
    }

    public LeaderboardManager getLeaderboardManager() {
        return leaderboardManager;
    }

    public RewardCalendarManager getRewardCalendarManager() {
        return rewardCalendarManager;
    }

    public EarningsSummaryManager getEarningsSummaryManager() {
        return earningsSummaryManager;
    }

    public AntiExploitManager getAntiExploitManager() {
        return antiExploitManager;
    }

    public ProtectionManager getProtectionManager() {
        return protectionManager;
    }

    public MilestoneManager getMilestoneManager() {
        return milestoneManager;
    }

    public PrestigeTalentManager getPrestigeTalentManager() {
        return prestigeTalentManager;
    }

    public BoosterManager getBoosterManager() {
        return boosterManager;
    }

    public AuditLogManager getAuditLogManager() {
        return auditLogManager;
    }

    public EconomyRewardBuffer getRewardBuffer() {
        return rewardBuffer;
    }

    public EconomyAnalyticsManager getEconomyAnalyticsManager() {
        return economyAnalyticsManager;
    }

    public RewardService getRewardService() {
        return rewardService;
    }

    public SmuggleManager getSmuggleManager() {
        return smuggleManager;
    }

    public NexoItemHook getNexoItemHook() {
        return nexoItemHook;
    }


    public BankManager getBankManager() {
        return bankManager;
    }

    public ConfigDoctorManager getConfigDoctorManager() {
        return configDoctorManager;
    }

    public JobConfigEditorManager getJobConfigEditorManager() {
        return jobConfigEditorManager;
    }

    public AdminControlCenterManager getAdminControlCenterManager() {
        return adminControlCenterManager;
    }

    public ReputationManager getReputationManager() {
        return reputationManager;
    }

    public JobEquipmentManager getJobEquipmentManager() {
        return jobEquipmentManager;
    }

    public JobEventManager getJobEventManager() {
        return jobEventManager;
    }

    public HudManager getHudManager() {
        return hudManager;
    }

    public ProfileManager getProfileManager() {
        return profileManager;
    }

    public ContractManager getContractManager() {
        return contractManager;
    }

    public ProfessionMarketplaceManager getProfessionMarketplaceManager() {
        return professionMarketplaceManager;
    }

    public UpdateCheckerManager getUpdateCheckerManager() {
        return updateCheckerManager;
    }

    public MayorManager getMayorManager() {
        return mayorManager;
    }

    public MayorHistoryManager getMayorHistoryManager() {
        return mayorHistoryManager;
    }

    public MayorPolicyManager getMayorPolicyManager() {
        return mayorPolicyManager;
    }

    public MayorCivicManager getMayorCivicManager() {
        return mayorCivicManager;
    }

    public CityTreasuryManager getCityTreasuryManager() {
        return cityTreasuryManager;
    }

    /**
     * Reports false when the metrics manager was never created, and otherwise defers to the
     * manager's own enabled state.
     */
    public boolean isMetricsEnabled() { return metricsManager != null && metricsManager.isEnabled(); }
}
