// Stand-in for Bukkit's Server, and the stand-in server itself: worlds, players (online and offline, ops,
// permissions from plugin.yml defaults plus grants), commands, plug-in loading, the output every line prints.
package org.bukkit;

import java.io.File;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import org.bukkit.boss.BossBar;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import standin.Offline;
import standin.PluginLoader;
import standin.TickScheduler;

public class Server {
    private final File dir;
    private final PluginManager plugins = new PluginManager(this);
    private final ServicesManager services = new ServicesManager();
    private final TickScheduler scheduler = new TickScheduler(this);
    private final Map<String, World> worlds = new LinkedHashMap<>();
    private final Map<UUID, Player> players = new LinkedHashMap<>();
    private final Map<UUID, Map<String, Boolean>> grants = new HashMap<>();
    private final Set<UUID> ops = Collections.synchronizedSet(new java.util.HashSet<>());
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final Set<BossBar> bars = Collections.newSetFromMap(Collections.synchronizedMap(new WeakHashMap<>()));
    private final List<PluginLoader> loaders = new ArrayList<>();
    private final List<String> captured = new ArrayList<>();
    private final CommandSender console = new CommandSender() {
        public void sendMessage(String m) { if (m != null) for (String l : m.split("\n", -1)) print("[console] " + ChatColor.stripColor(l)); }
        public String getName() { return "CONSOLE"; }
        public boolean hasPermission(String node) { return true; }
        public boolean isOp() { return true; }
        public void setOp(boolean op) {}
        public Server getServer() { return Server.this; }
    };
    private volatile Thread mainThread = Thread.currentThread();

    public Server(File dir) {
        this.dir = dir;
        for (World w : new World[]{new World("world", World.Environment.NORMAL), new World("world_nether", World.Environment.NETHER),
                new World("world_the_end", World.Environment.THE_END)}) worlds.put(w.getName(), w);
        YamlConfiguration state = YamlConfiguration.loadConfiguration(new File(dir, "players.yml"));
        for (String id : state.getKeys(false)) {
            ConfigurationSection s = state.getConfigurationSection(id);
            Player p = new Player(this, s.getString("name"), UUID.fromString(id), worlds.get("world").getSpawnLocation());
            p.setPlayed(s.getLong("first"), s.getLong("last"));
            players.put(p.getUniqueId(), p);
            if (s.getBoolean("op")) ops.add(p.getUniqueId());
        }
    }

    // ---- output
    public void print(String line) {
        synchronized (captured) { captured.add(line); }
        System.out.println(line);
    }
    /** Everything printed since the last call. */
    public List<String> takeOutput() {
        synchronized (captured) { List<String> r = new ArrayList<>(captured); captured.clear(); return r; }
    }
    public void log(Level level, String message, Throwable t) { log("[Server] ", level, message, t); }
    private void log(String prefix, Level level, String message, Throwable t) {
        print(prefix + (level == Level.INFO ? "" : level.getName() + ": ") + message);
        for (int d = 0; t != null && d < 4; t = t.getCause(), d++) {
            print((d == 0 ? "  " : "  Caused by: ") + t);
            StackTraceElement[] st = t.getStackTrace();
            for (int i = 0; i < Math.min(st.length, 6); i++) print("    at " + st[i]);
        }
    }
    /** A plug-in logger: prints "[Name] message". */
    public Logger createLogger(String name) {
        Logger l = Logger.getAnonymousLogger();
        l.setUseParentHandlers(false);
        l.addHandler(new Handler() {
            @Override public void publish(LogRecord r) { log("[" + name + "] ", r.getLevel(), new SimpleFormatter().formatMessage(r), r.getThrown()); }
            @Override public void flush() {}
            @Override public void close() {}
        });
        return l;
    }

    // ---- basics
    public String getName() { return "Standin"; }
    /**
     * A fixed text, whereas Bukkit reports the running build and Minecraft version.
     */
    public String getVersion() { return "1.0-standin (MC: 1.21.1)"; }
    /**
     * Always false, whereas Bukkit reports the server's online-mode setting.
     */
    public boolean getOnlineMode() { return false; }
    public PluginManager getPluginManager() { return plugins; }
    public ServicesManager getServicesManager() { return services; }
    public BukkitScheduler getScheduler() { return scheduler; }
    public TickScheduler ticks() { return scheduler; }
    public CommandSender getConsoleSender() { return console; }
    public boolean isPrimaryThread() { return Thread.currentThread() == mainThread; }
    /** The thread that runs console lines is the server's main thread. */
    public void setMainThread(Thread t) { mainThread = t; }
    public Set<BossBar> bossBars() { return bars; }

    public World getWorld(String name) { return worlds.get(name); }

    public Inventory createInventory(InventoryHolder holder, int size, String title) {
        if (size < 9 || size > 54 || size % 9 != 0) throw new IllegalArgumentException("Chests must have a size that is a multiple of 9 between 9 and 54 slots (was " + size + ")");
        return new Inventory(holder, InventoryType.CHEST, size, title);
    }

    /** Ticks passed: world clocks and play time move on. */
    public void passTime(long ticks) {
        worlds.values().forEach(w -> w.setFullTime(w.getFullTime() + ticks));
        getOnlinePlayers().forEach(p -> p.incrementStatistic(Statistic.PLAY_ONE_MINUTE, (int) ticks));
    }

    // ---- players
    public static UUID offlineId(String name) { return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)); }
    public synchronized Collection<Player> getOnlinePlayers() { return players.values().stream().filter(Player::isOnline).toList(); }
    public synchronized Player knownPlayer(UUID id) { return players.get(id); }
    public synchronized Player knownPlayer(String name) {
        return players.values().stream().filter(p -> p.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }
    /** The player record for a joining name, created on the first join. */
    public synchronized Player playerFor(String name) {
        Player p = knownPlayer(name);
        if (p == null) {
            p = new Player(this, name, offlineId(name), worlds.get("world").getSpawnLocation());
            players.put(p.getUniqueId(), p);
        }
        return p;
    }
    public Player getPlayer(UUID id) { Player p = knownPlayer(id); return p != null && p.isOnline() ? p : null; }
    public Player getPlayerExact(String name) { Player p = knownPlayer(name); return p != null && p.isOnline() ? p : null; }
    public Player getPlayer(String name) {
        Player p = getPlayerExact(name);
        if (p != null) return p;
        String n = name.toLowerCase(Locale.ROOT);
        // Returns the first online player in join order whose name starts with the text, whereas
        // Bukkit picks the prefix match whose name is closest in length.
        return getOnlinePlayers().stream().filter(o -> o.getName().toLowerCase(Locale.ROOT).startsWith(n)).findFirst().orElse(null);
    }
    public OfflinePlayer getOfflinePlayer(String name) {
        Player p = getPlayerExact(name);
        if (p != null) return p;
        Player k = knownPlayer(name);
        return k != null ? new Offline(this, k.getUniqueId(), k.getName()) : new Offline(this, offlineId(name), name);
    }
    public OfflinePlayer getOfflinePlayer(UUID id) {
        Player p = getPlayer(id);
        if (p != null) return p;
        Player k = knownPlayer(id);
        return new Offline(this, id, k == null ? null : k.getName());
    }

    public boolean isOp(UUID id) { return ops.contains(id); }
    public void setOp(UUID id, boolean op) { if (op) ops.add(id); else ops.remove(id); }
    public synchronized void grant(UUID id, String node, boolean value) { grants.computeIfAbsent(id, k -> new HashMap<>()).put(node.toLowerCase(Locale.ROOT), value); }

    /** Grants (with children) first, then ops have every node, then the defaults that plugin.yml declares. */
    public synchronized boolean hasPermission(Player p, String node) {
        node = node.toLowerCase(Locale.ROOT);
        Map<String, Boolean> set = new HashMap<>();
        grants.getOrDefault(p.getUniqueId(), Map.of()).forEach((n, v) -> apply(set, n, v, 0));
        if (set.containsKey(node)) return set.get(node);
        // An op passes every node not granted otherwise, even one that plugin.yml defaults to
        // false; Bukkit refuses an op such a node.
        if (p.isOp()) return true;
        for (Plugin pl : plugins.getPlugins()) {
            pl.getDescription().getPermissionMap().forEach((n, spec) -> {
                Object d = spec instanceof Map<?, ?> m ? m.get("default") : null;
                String def = String.valueOf(d != null ? d : pl.getDescription().getDefaultPermission() != null ? pl.getDescription().getDefaultPermission() : "op")
                        .toLowerCase(Locale.ROOT).replaceAll("[\\s_]", "");
                boolean on = def.equals("true") || def.matches("!op|notop|!operator|notoperator|!admin|notadmin");
                if (on && !set.containsKey(n.toString().toLowerCase(Locale.ROOT))) apply(set, n.toString(), true, 0);
            });
        }
        return set.getOrDefault(node, false);
    }
    private void apply(Map<String, Boolean> set, String node, boolean value, int depth) {
        set.put(node.toLowerCase(Locale.ROOT), value);
        if (depth > 16) return;
        for (Plugin pl : plugins.getPlugins()) {
            if (pl.getDescription().getPermissionMap().get(node) instanceof Map<?, ?> m && m.get("children") instanceof Map<?, ?> children) {
                children.forEach((c, v) -> apply(set, c.toString(), Boolean.TRUE.equals(v) == value, depth + 1));
            }
        }
    }

    // ---- commands
    public synchronized PluginCommand getPluginCommand(String name) { return commands.get(name.toLowerCase(Locale.ROOT)); }
    public boolean dispatchCommand(CommandSender sender, String line) {
        String[] parts = line.split(" ");
        PluginCommand c = getPluginCommand(parts[0]);
        if (c == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return false;
        }
        try {
            c.execute(sender, parts[0], java.util.Arrays.copyOfRange(parts, 1, parts.length));
        } catch (Throwable t) {
            sender.sendMessage("\u00A7cAn internal error occurred while attempting to perform this command");
            log(Level.SEVERE, "Unhandled exception executing '" + line + "' in " + c.getPlugin().getDescription().getFullName(), t);
        }
        return true;
    }
    public List<String> tabComplete(CommandSender sender, String line) {
        String[] parts = line.split(" ", -1);
        PluginCommand c = getPluginCommand(parts[0]);
        return c == null ? null : c.tabComplete(sender, parts[0], java.util.Arrays.copyOfRange(parts, 1, parts.length));
    }

    // ---- plug-ins
    /** Loads a plug-in from its jar or classes folder (plugin.yml at the top) and adds it; null if it can't. */
    public Plugin loadPlugin(File path) {
        try {
            PluginLoader loader = new PluginLoader(path, getClass().getClassLoader());
            URL yml = loader.findResource("plugin.yml");
            if (yml == null) throw new IllegalArgumentException("no plugin.yml in " + path);
            PluginDescriptionFile d;
            try (InputStreamReader r = new InputStreamReader(yml.openStream(), StandardCharsets.UTF_8)) { d = new PluginDescriptionFile(r); }
            loaders.add(loader);
            return addPlugin((JavaPlugin) Class.forName(d.getMain(), true, loader).getDeclaredConstructor().newInstance(), d, path, loader);
        } catch (Throwable t) {
            log(Level.SEVERE, "Could not load '" + path + "'", t);
            return null;
        }
    }
    /** Adds a plug-in built into the server (Vault, PlaceholderAPI, Nexo stand-ins). */
    public Plugin addPlugin(JavaPlugin p, PluginDescriptionFile d, File file, ClassLoader loader) {
        for (String dep : d.getDepend()) {
            if (plugins.getPlugin(dep) == null) throw new IllegalStateException("Unknown/missing dependency plugins: [" + dep + "]. Please download and install these plugins to run '" + d.getName() + "'.");
        }
        p.init(this, d, new File(dir, "plugins/" + d.getName()), file, loader);
        plugins.addPlugin(p);
        synchronized (this) {
            d.getCommands().forEach((name, spec) -> {
                PluginCommand c = new PluginCommand(name, spec, p);
                commands.put(d.getName().toLowerCase(Locale.ROOT) + ":" + name.toLowerCase(Locale.ROOT), c);
                commands.putIfAbsent(name.toLowerCase(Locale.ROOT), c);
                c.getAliases().forEach(a -> commands.putIfAbsent(a.toLowerCase(Locale.ROOT), c));
            });
        }
        p.onLoad();
        return p;
    }

    /** Stops: plug-ins disabled in reverse order, players' records saved, loaders closed. */
    public void shutdown() {
        Plugin[] all = plugins.getPlugins();
        for (int i = all.length - 1; i >= 0; i--) plugins.disablePlugin(all[i]);
        scheduler.drain();
        scheduler.shutdown();
        getOnlinePlayers().forEach(p -> p.setOnline(false));
        YamlConfiguration state = new YamlConfiguration();
        synchronized (this) {
            players.values().forEach(p -> {
                String k = p.getUniqueId().toString();
                state.set(k + ".name", p.getName());
                state.set(k + ".first", p.getFirstPlayed());
                state.set(k + ".last", p.getLastPlayed());
                state.set(k + ".op", isOp(p.getUniqueId()));
            });
        }
        try { state.save(new File(dir, "players.yml")); } catch (Exception e) { log(Level.WARNING, "Could not save players.yml", e); }
        for (PluginLoader l : loaders) { try { l.close(); } catch (Exception ignored) { } }
    }
}
