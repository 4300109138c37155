/*
 * Runs timed job events that multiply money and XP for players whose job, world, biome and
 * environment match the event's template. Templates are read from the events config when an event
 * starts. Running events sit in a concurrent map keyed by lower-cased id, each with an end time. A
 * once-per-second global timer removes and announces ended events. When automatic starts are
 * enabled, it also rolls a chance at each check interval to start a random template that is not
 * already running. multipliers combines every matching running event, while bestActiveFor picks a
 * single one.
 */
package Jalvara.jobsystem.managers;

import Jalvara.jobsystem.JobSystem;
import Jalvara.jobsystem.utils.Lang;
import Jalvara.jobsystem.utils.SchedulerUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

public final class JobEventManager {

    public record Multipliers(double moneyMultiplier, double xpMultiplier) {
        public static final Multipliers IDENTITY = new Multipliers(1D, 1D);
    }
    /**
     * Holds the template as read at start, so editing the config does not change a running event.
     * endsAt is in epoch milliseconds.
     */
    public record ActiveEvent(Template template, long endsAt) {
        public String id() {
            return template.id;
        }

        public String displayName() {
            return template.displayName;
        }

        /**
         * Integer division truncates: 90900 ms left gives 90, and any time after the end gives 0.
         */
        public long remainingSeconds() {
            return Math.max(0L, (endsAt - System.currentTimeMillis()) / 1_000L);
        }
    }
    /**
     * Its filter lists are lower-cased; an empty list means no restriction.
     */
    public record Template(
            String id,
            String displayName,
            long durationMinutes,
            double moneyMultiplier,
            double xpMultiplier,
            List<String> jobs,
            List<String> worlds,
            List<String> biomes,
            List<String> environments
    ) {}

    private final JobSystem plugin;
    /**
     * One run per id: starting an id that is already running replaces its end time.
     */
    private final Map<String, ActiveEvent> active = new ConcurrentHashMap<>();
    private SchedulerUtil.TaskHandle task;
    /**
     * Epoch millisecond time of the next automatic roll, written by restart and tick.
     */
    private volatile long nextAutomaticCheck;

    public JobEventManager(JobSystem plugin) {
        this.plugin = plugin;
        restart();
    }

    /**
     * Clears running events without an end broadcast, and pushes the first automatic roll a full
     * interval out.
     */
    public synchronized void restart() {
        if (task != null) task.cancel();
        active.clear();

        YamlConfiguration events = plugin.getConfigManager().getEvents();
        nextAutomaticCheck = System.currentTimeMillis() + automaticCheckIntervalMillis(events);

        task = SchedulerUtil.runGlobalTimer(plugin, this::tick, 20L, 20L);
    }

    public synchronized void shutdown() {
        if (task != null) task.cancel();
        task = null;
        active.clear();
    }

    public boolean start(String id) {
        return start(id, -1L);
    }

    /**
     * Only an override above 0 replaces the template duration, so 0 or -1 keep it. Returns false
     * for unknown or disabled templates. Starting a running id resets its end time and announces
     * it again.
     */
    public boolean start(String id, long durationMinutesOverride) {
        Template template = template(id);
        if (template == null) return false;
        long durationMinutes = durationMinutesOverride > 0 ? durationMinutesOverride : template.durationMinutes;
        long end = System.currentTimeMillis() + Math.max(1L, durationMinutes) * 60_000L;
        active.put(template.id, new ActiveEvent(template, end));
        broadcast(Lang.get("events.started")
                .replace("%event%", template.displayName)
                .replace("%minutes%", String.valueOf(Math.max(1L, durationMinutes))));
        return true;
    }

    public boolean stop(String id) {
        if (id == null) return false;
        // Lower-cased because the map keys are lower-cased template ids.
        ActiveEvent removed = active.remove(id.toLowerCase(Locale.ROOT));
        if (removed == null) return false;
        broadcast(Lang.get("events.ended").replace("%event%", removed.template.displayName));
        return true;
    }

    public Collection<String> templateIds() {
        YamlConfiguration config = plugin.getConfigManager().getEvents();
        ConfigurationSection section = config == null ? null : config.getConfigurationSection("events");
        if (section == null) return List.of();
        List<String> ids = new ArrayList<>(section.getKeys(false));
        ids.sort(String.CASE_INSENSITIVE_ORDER);
        return Collections.unmodifiableList(ids);
    }

    /**
     * Returns a sorted copy, soonest-ending first. It skips events that have passed their end but
     * have not yet been removed by tick.
     */
    public List<ActiveEvent> activeEvents() {
        List<ActiveEvent> result = new ArrayList<>(active.values());
        result.removeIf(event -> event.endsAt <= System.currentTimeMillis());
        result.sort(Comparator.comparingLong(ActiveEvent::endsAt));
        return result;
    }

    /**
     * Matching events multiply together, so money events of 2x and 1.5x give 3x. Ended events that
     * tick has not yet removed are skipped.
     */
    public Multipliers multipliers(Player player, String job) {
        if (player == null || job == null) return Multipliers.IDENTITY;
        double money = 1D;
        double xp = 1D;
        long now = System.currentTimeMillis();
        for (ActiveEvent event : active.values()) {
            if (event.endsAt <= now || !matches(event.template, player, job)) continue;
            money *= event.template.moneyMultiplier;
            xp *= event.template.xpMultiplier;
        }
        return new Multipliers(safeMultiplier(money), safeMultiplier(xp));
    }

    /**
     * Ranks events by money times XP, so a 2x/1x event (product 2) beats a 1.5x/1.2x event
     * (product 1.8).
     */
    public Optional<ActiveEvent> bestActiveFor(Player player, String job) {
        if (player == null || job == null) return Optional.empty();
        long now = System.currentTimeMillis();
        return active.values().stream()
                .filter(event -> event.endsAt > now && matches(event.template, player, job))
                .max(Comparator.comparingDouble(event -> event.template.moneyMultiplier * event.template.xpMultiplier));
    }

    private void tick() {
        long now = System.currentTimeMillis();
        // Loops over a copy. The two-argument remove only removes the exact expired value, so an
        // event restarted in the meantime stays and is not announced as ended.
        for (Map.Entry<String, ActiveEvent> entry : new ArrayList<>(active.entrySet())) {
            if (entry.getValue().endsAt <= now && active.remove(entry.getKey(), entry.getValue())) {
                broadcast(Lang.get("events.ended").replace("%event%", entry.getValue().template.displayName));
            }
        }

        YamlConfiguration config = plugin.getConfigManager().getEvents();
        if (config == null || !config.getBoolean("automatic.enabled", false) || now < nextAutomaticCheck) return;
        // The next check is booked before the player, overlap and chance checks, so any failed
        // round waits a full interval.
        nextAutomaticCheck = now + automaticCheckIntervalMillis(config);
        if (Bukkit.getOnlinePlayers().size() < Math.max(0, config.getInt("automatic.minimum-online-players", 1))) return;
        if (!config.getBoolean("automatic.allow-overlap", false) && !active.isEmpty()) return;

        double chance;
        // chance-percent (0-100) takes precedence over start-chance (0.0-1.0)
        if (config.contains("automatic.chance-percent")) {
            chance = config.getDouble("automatic.chance-percent", 10.00) / 100.0;
        } else {
            chance = config.getDouble("automatic.start-chance", 0.05);
        }

        // Clamped into 0..1, so a chance-percent of 150 becomes 1.0. nextDouble is below 1, so a
        // chance of 1.0 always passes.
        chance = Math.max(0D, Math.min(1D, chance));
        if (ThreadLocalRandom.current().nextDouble() > chance) return;

        // Candidates are all config keys minus running ids. If a disabled template is picked,
        // start returns false and nothing begins this round.
        List<String> ids = new ArrayList<>(templateIds());
        ids.removeIf(id -> active.containsKey(id.toLowerCase(Locale.ROOT)));
        if (ids.isEmpty()) return;
        start(ids.get(ThreadLocalRandom.current().nextInt(ids.size())));
    }

    /**
     * The minutes key wins, floored at 1 minute. Otherwise the seconds key is used, floored at 5
     * s, so a value of 2 gives 5000 ms. The default and a null config both give 15 minutes.
     */
    private long automaticCheckIntervalMillis(YamlConfiguration config) {
        if (config == null) return 15 * 60_000L;
        if (config.contains("automatic.check-interval-minutes")) {
            return Math.max(1L, config.getLong("automatic.check-interval-minutes", 15L)) * 60_000L;
        }
        return Math.max(5L, config.getLong("automatic.check-interval-seconds", 900L)) * 1000L;
    }

    /**
     * Finds the config key ignoring case; the template id is the lower-cased input. display-name
     * defaults to the id, duration is floored at 1 minute, and invalid multipliers become 1.
     */
    private Template template(String input) {
        if (input == null || input.isBlank()) return null;
        String id = input.toLowerCase(Locale.ROOT);
        YamlConfiguration config = plugin.getConfigManager().getEvents();
        ConfigurationSection events = config == null ? null : config.getConfigurationSection("events");
        ConfigurationSection section = null;
        if (events != null) {
            for (String key : events.getKeys(false)) {
                if (key.toLowerCase(Locale.ROOT).equals(id)) {
                    section = events.getConfigurationSection(key);
                    break;
                }
            }
        }
        if (section == null || !section.getBoolean("enabled", true)) return null;
        return new Template(
                id,
                section.getString("display-name", id),
                Math.max(1L, section.getLong("duration-minutes", 15L)),
                safeMultiplier(section.getDouble("money-multiplier", 1D)),
                safeMultiplier(section.getDouble("xp-multiplier", 1D)),
                lower(section.getStringList("jobs")),
                lower(section.getStringList("worlds")),
                lower(section.getStringList("biomes")),
                lower(section.getStringList("environments"))
        );
    }

    /**
     * All four filters must pass. The biome is read at the player's block position, and enum names
     * such as "plains" or "normal" are compared in lower case.
     */
    private boolean matches(Template template, Player player, String job) {
        if (!matchesAny(template.jobs, job)) return false;
        World world = player.getWorld();
        if (!matchesAny(template.worlds, world.getName())) return false;
        String biome = world.getBiome(player.getLocation().getBlockX(), player.getLocation().getBlockY(), player.getLocation().getBlockZ()).name();
        if (!matchesAny(template.biomes, biome)) return false;
        return matchesAny(template.environments, world.getEnvironment().name());
    }

    /**
     * An empty list or an "any" entry accepts everything. A null value becomes "" and only passes
     * through those two cases.
     */
    private boolean matchesAny(List<String> configured, String actual) {
        if (configured.isEmpty()) return true;
        String normalized = actual == null ? "" : actual.toLowerCase(Locale.ROOT);
        return configured.contains("any") || configured.contains(normalized);
    }

    private List<String> lower(List<String> values) {
        if (values == null || values.isEmpty()) return List.of();
        List<String> result = new ArrayList<>(values.size());
        // Null and blank entries are dropped, so a list of only blanks ends up as no restriction.
        for (String value : values) if (value != null && !value.isBlank()) result.add(value.toLowerCase(Locale.ROOT));
        return result;
    }

    private void broadcast(String message) {
        if (message == null || message.isBlank()) return;
        for (Player player : Bukkit.getOnlinePlayers()) {
            // Each message is sent on the receiving player's own scheduler.
            SchedulerUtil.runEntity(plugin, player, () -> player.sendMessage(message));
        }
    }

    private double safeMultiplier(double value) {
        return Double.isFinite(value) && value >= 0D ? value : 1D;
    }
}
