// The stand-in server's console: starts the server (Vault with its economy, PlaceholderAPI, Nexo, then the
// plug-in) and plays the game's part, one typed or piped line per action. Usable in-process:
// Console c = Console.start(dir, plugin, vault, economy); List<String> out = c.run("join Steve"); c.stop();
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;
import me.clip.placeholderapi.PlaceholderAPI;
import net.milkbowl.vault.economy.Economy;
import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.StructureType;
import org.bukkit.World;
import org.bukkit.block.Biome;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.Ageable;
import org.bukkit.boss.BossBar;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.ThrownPotion;
import org.bukkit.entity.Villager;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.enchantment.EnchantItemEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.EntityToggleGlideEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.entity.ProjectileLaunchEvent;
import org.bukkit.event.entity.SpawnerSpawnEvent;
import org.bukkit.event.inventory.BrewEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.CraftItemEvent;
import org.bukkit.event.inventory.FurnaceExtractEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerFishEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerPortalEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.BrewerInventory;
import org.bukkit.inventory.CraftingInventory;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.PotionMeta;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionData;
import org.bukkit.potion.PotionType;

public final class Console implements AutoCloseable {
    static final String USAGE = """
            join|quit <player> | cmd <player|console> <command> | tab <player|console> <command> | chat <player> <text>
            click <player> <slot> [LEFT|RIGHT|SHIFT_LEFT|SHIFT_RIGHT] | close <player> | inv <player> | bossbar <player>
            break <player> <MATERIAL> [x y z] [age=N] | place <player> <MATERIAL> [x y z] | block <world> <x> <y> <z> <MATERIAL>
            kill <player> <ENTITY> [spawner] | fish <player> <MATERIAL> | craft <player> <MATERIAL> [amount] [shift [crafts]]
            trade <player> <MATERIAL> [amount] | brew <player> <INGREDIENT> <potion>... | throw <player> <SPLASH|LINGERING> [potion]
            enchant <player> <MATERIAL> <levels> | furnace <player> <MATERIAL> [amount] | interact <player> <MATERIAL>
            move <player> <x> <z> [biome] | tp <player> <x> <z> [world] | portal <player> <world> | world <player> <world>
            glide <player> on|off | die <player> | structure <world> <TYPE> <x> <z>
            give <player> <MATERIAL|nexo:id> [amount] [name] | hand <player> <slot> | wear <player> | balance <player> [set <amount>]
            op|deop <player> | perm <player> <node> [true|false] | gamemode <player> <mode> | papi <player> <text>
            time <world> <ticks> | tick <n> | economy register | update-server <version>...|off | stop""";

    private final Server server;
    private final int updatePort;
    private final VaultPlugin vault;
    private final List<String> startLog;
    private UpdateServer update;
    private boolean stopped;

    private static final class Usage extends RuntimeException {
        Usage(String m) { super(m); }
    }

    /** Starts a server in serverDir with the plug-in jar or classes folder (null: none). */
    public static Console start(Path serverDir, Path pluginPath, boolean vault, boolean economy) {
        List<String> a = new ArrayList<>(List.of("--dir", serverDir.toString(), "--plugin", pluginPath == null ? "" : pluginPath.toString()));
        if (!vault) a.add("--no-vault");
        if (!economy) a.add("--no-economy");
        return start(a.toArray(new String[0]));
    }

    /** Starts with the command-line options: [--dir run] [--plugin target/JobSystem.jar] [--no-vault] [--no-economy] [--update-port N]. */
    public static Console start(String... args) {
        String dir = "run", plugin = "target/JobSystem.jar";
        boolean vault = true, economy = true;
        int port = 25580;
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--dir" -> dir = args[++i];
                case "--plugin" -> plugin = args[++i];
                case "--no-vault" -> vault = false;
                case "--no-economy" -> economy = false;
                case "--update-port" -> port = Integer.parseInt(args[++i]);
                default -> throw new IllegalArgumentException("unknown option " + args[i]);
            }
        }
        return new Console(new File(dir), plugin.isEmpty() ? null : new File(plugin), vault, economy, port);
    }

    private Console(File dir, File plugin, boolean withVault, boolean economy, int updatePort) {
        this.updatePort = updatePort;
        File bstats = new File(dir, "plugins/bStats/config.yml");
        YamlConfiguration b = YamlConfiguration.loadConfiguration(bstats);
        b.set("enabled", false);
        try { b.save(bstats); } catch (Exception e) { throw new IllegalStateException("Cannot write " + bstats, e); }
        // The run's own setting, as bStats' above: the plug-in's update checker asks the local update
        // stand-in on this port, never an outside host. Written once; the plug-in merges its defaults in.
        File integrations = new File(dir, "plugins/JobSystem/configs/integrations.yml");
        if (!integrations.exists()) {
            YamlConfiguration u = new YamlConfiguration();
            u.set("update-checker.api-url", "http://127.0.0.1:" + updatePort + "/v2");
            try { u.save(integrations); } catch (Exception e) { throw new IllegalStateException("Cannot write " + integrations, e); }
        }
        server = new Server(dir);
        Bukkit.setServer(server);
        server.setMainThread(Thread.currentThread());
        server.print("[Server] Starting the stand-in server in " + dir);
        vault = (VaultPlugin) builtin(new VaultPlugin(), VaultPlugin.YML);
        vault.registerOnEnable = economy;
        Plugin papi = builtin(new PapiPlugin(), PapiPlugin.YML), nexo = builtin(new NexoPlugin(), NexoPlugin.YML);
        Plugin main = null;
        if (plugin == null) server.print("[Server] No plug-in given");
        else if (!plugin.exists()) server.print("[Server] Could not load plug-in: " + plugin + " does not exist");
        else main = server.loadPlugin(plugin);
        if (withVault) server.getPluginManager().enablePlugin(vault);
        else server.print("[Server] Vault stays disabled (--no-vault)");
        server.getPluginManager().enablePlugin(papi);
        server.getPluginManager().enablePlugin(nexo);
        if (main != null) server.getPluginManager().enablePlugin(main);
        server.ticks().drain();
        if (main != null && !main.isEnabled()) server.print("[Server] " + main.getName() + " is not enabled");
        server.print("[Server] Done. Type a line (help lists them).");
        startLog = server.takeOutput();
    }

    private Plugin builtin(JavaPlugin p, String yml) {
        return server.addPlugin(p, new PluginDescriptionFile(new StringReader(yml)), new File("standin-server.jar"), getClass().getClassLoader());
    }

    public Server server() { return server; }
    /** What the start printed. */
    public List<String> startLog() { return startLog; }
    /** The update stand-in's base URL (for update-checker.api-url), or null while it is off. */
    public String updateServerUrl() { return update == null ? null : update.baseUrl(); }
    public boolean isStopped() { return stopped; }

    /** Runs one line and returns exactly what it printed (also echoed to stdout). */
    public synchronized List<String> run(String line) {
        line = line.trim();
        if (stopped || line.isEmpty() || line.startsWith("#")) return List.of();
        server.setMainThread(Thread.currentThread());
        try {
            exec(line);
            if (!stopped) server.ticks().drain();
        } catch (Usage u) {
            server.print("? " + u.getMessage());
        } catch (Throwable t) {
            server.log(Level.SEVERE, "Line failed: " + line, t);
        }
        return server.takeOutput();
    }

    /** Disables the plug-ins in reverse order (closing their data), saves and stops; returns what that printed. */
    public synchronized List<String> stop() {
        halt();
        return server.takeOutput();
    }

    private void halt() {
        if (stopped) return;
        stopped = true;
        server.setMainThread(Thread.currentThread());
        server.print("[Server] Stopping the server");
        server.shutdown();
        if (update != null) update.stop();
        server.print("[Server] Stopped");
        Bukkit.setServer(null);
    }

    @Override public void close() { stop(); }

    public static void main(String[] args) throws Exception {
        Console c = start(args);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        boolean echo = System.console() == null;
        for (String line; !c.stopped && (line = in.readLine()) != null; ) {
            if (echo) System.out.println("> " + line);
            c.run(line);
        }
        c.stop();
        System.exit(0);
    }

    // ---- helpers
    private static String rest(String line, int words) {
        String[] p = line.split("\\s+", words + 1);
        return p.length > words ? p[words] : "";
    }
    private static String arg(String[] a, int i, String what) {
        if (a.length <= i) throw new Usage("missing " + what);
        return a[i];
    }
    private Player online(String name) {
        Player p = server.getPlayerExact(name);
        if (p == null) throw new Usage(name + " is not online");
        return p;
    }
    private static Material material(String s) {
        Material m = Material.matchMaterial(s);
        if (m == null) throw new Usage("unknown material " + s);
        return m;
    }
    private static <E extends Enum<E>> E constant(Class<E> type, String s) {
        try { return Enum.valueOf(type, s.toUpperCase(Locale.ROOT)); } catch (IllegalArgumentException e) { throw new Usage("unknown " + type.getSimpleName() + " " + s); }
    }
    private static int num(String s) {
        try { return Integer.parseInt(s); } catch (NumberFormatException e) { throw new Usage("not a number: " + s); }
    }
    private World world(String name) {
        World w = server.getWorld(name);
        if (w == null) throw new Usage("unknown world " + name + " (world, world_nether, world_the_end)");
        return w;
    }
    private <T extends Event> T call(T e) { server.getPluginManager().callEvent(e); return e; }
    private boolean cancelled(Event e) {
        boolean c = e instanceof Cancellable x && x.isCancelled();
        if (c) server.print("~ " + e.getEventName() + " cancelled");
        return c;
    }
    private void broadcast(String message) {
        if (message != null && !message.isEmpty()) server.getOnlinePlayers().forEach(p -> p.sendMessage(message));
    }
    /** The block in front of the player, or the one at x y z given from index i. */
    private Block target(Player p, String[] a, int i) {
        if (a.length > i + 2 && a[i].matches("-?\\d+")) return p.getWorld().getBlockAt(num(a[i]), num(a[i + 1]), num(a[i + 2]));
        Location l = p.getLocation();
        // Always the block one step toward positive z, whatever way the player faces, whereas in
        // the game the player's view picks the block.
        return p.getWorld().getBlockAt(l.getBlockX(), l.getBlockY(), l.getBlockZ() + 1);
    }
    private void give(Player p, ItemStack item) {
        p.getInventory().addItem(item).values().forEach(left -> p.getWorld().dropItem(p.getLocation(), left));
    }
    /** [SPLASH_|LINGERING_][STRONG_|LONG_]TYPE, e.g. SWIFTNESS, STRONG_HEALING, SPLASH_LONG_POISON. */
    private static ItemStack potion(String spec, Material kind) {
        String s = spec.toUpperCase(Locale.ROOT);
        if (s.startsWith("SPLASH_")) { kind = Material.SPLASH_POTION; s = s.substring(7); }
        else if (s.startsWith("LINGERING_")) { kind = Material.LINGERING_POTION; s = s.substring(10); }
        boolean strong = s.startsWith("STRONG_"), lng = s.startsWith("LONG_");
        if (strong || lng) s = s.substring(strong ? 7 : 5);
        ItemStack item = new ItemStack(kind);
        PotionMeta meta = (PotionMeta) item.getItemMeta();
        meta.setBasePotionData(new PotionData(constant(PotionType.class, s), lng, strong));
        item.setItemMeta(meta);
        return item;
    }
    private static String describe(int slot, ItemStack i) {
        ItemMeta m = i.getItemMeta();
        StringBuilder sb = new StringBuilder().append(slot).append(' ').append(i.getType()).append(" x").append(i.getAmount());
        if (m != null && m.hasDisplayName()) sb.append(" \"").append(ChatColor.stripColor(m.getDisplayName())).append('"');
        if (m != null && m.hasLore()) m.getLore().forEach(l -> sb.append(" | ").append(ChatColor.stripColor(l)));
        return sb.toString();
    }

    private void exec(String line) {
        String[] a = line.split("\\s+");
        String cmd = a[0].toLowerCase(Locale.ROOT);
        if (cmd.equals("help")) { USAGE.lines().forEach(server::print); return; }
        if (cmd.equals("stop")) { halt(); return; }
        if (cmd.equals("tick")) { server.ticks().advance(num(arg(a, 1, "ticks"))); return; }
        if (cmd.equals("economy") && a.length > 1 && a[1].equalsIgnoreCase("register")) {
            if (!vault.isEnabled()) throw new Usage("Vault is not enabled");
            vault.registerEconomy();
            return;
        }
        if (cmd.equals("update-server")) { updateServer(Arrays.copyOfRange(a, 1, a.length)); return; }
        if (cmd.equals("time")) { world(arg(a, 1, "world")).setTime(num(arg(a, 2, "ticks"))); return; }
        if (cmd.equals("structure")) {
            world(arg(a, 1, "world")).addStructure(constant(StructureType.class, arg(a, 2, "type")), num(arg(a, 3, "x")), num(arg(a, 4, "z")));
            return;
        }
        if (cmd.equals("block")) {
            world(arg(a, 1, "world")).getBlockAt(num(arg(a, 2, "x")), num(arg(a, 3, "y")), num(arg(a, 4, "z"))).setType(material(arg(a, 5, "material")));
            return;
        }
        String name = arg(a, 1, "player");
        switch (cmd) {
            case "join" -> {
                Player p = server.playerFor(name);
                if (p.isOnline()) throw new Usage(name + " is already online");
                p.setOnline(true);
                broadcast(call(new PlayerJoinEvent(p, "\u00A7e" + p.getName() + " joined the game")).getJoinMessage());
            }
            case "quit" -> {
                Player p = online(name);
                p.closeInventory();
                PlayerQuitEvent e = call(new PlayerQuitEvent(p, "\u00A7e" + p.getName() + " left the game"));
                p.setOnline(false);
                broadcast(e.getQuitMessage());
            }
            case "cmd", "tab" -> {
                CommandSender s = name.equalsIgnoreCase("console") ? server.getConsoleSender() : online(name);
                String c = rest(line, 2);
                if (c.startsWith("/")) c = c.substring(1);
                if (c.isEmpty()) throw new Usage("missing command");
                if (cmd.equals("cmd")) server.dispatchCommand(s, c);
                else server.print("~ " + server.tabComplete(s, c));
            }
            case "chat" -> chat(online(name), rest(line, 2));
            case "click" -> click(online(name), num(arg(a, 2, "slot")), a.length > 3 ? constant(ClickType.class, a[3]) : ClickType.LEFT);
            case "close" -> {
                Player p = online(name);
                if (!p.hasOpenView()) throw new Usage(name + " has no inventory open");
                p.closeInventory();
            }
            case "inv" -> {
                Player p = online(name);
                Inventory inv = p.hasOpenView() ? p.getOpenInventory().getTopInventory() : p.getInventory();
                String title = p.hasOpenView() ? p.getOpenInventory().getTitle() : "Inventory";
                server.print("[" + p.getName() + ":inv] " + ChatColor.stripColor(title) + " (" + inv.getSize() + ")");
                for (int i = 0; i < inv.getSize(); i++) if (inv.getItem(i) != null) server.print("[" + p.getName() + ":inv] " + describe(i, inv.getItem(i)));
            }
            case "bossbar" -> {
                Player p = online(name);
                for (BossBar b : new ArrayList<>(server.bossBars())) {
                    if (b.isVisible() && b.getPlayers().contains(p)) server.print("[" + p.getName() + ":bossbar] " + ChatColor.stripColor(b.getTitle()) + " (" + Math.round(b.getProgress() * 100) + "%)");
                }
            }
            case "break" -> breakBlock(online(name), material(arg(a, 2, "material")), a);
            case "place" -> place(online(name), material(arg(a, 2, "material")), a);
            case "kill" -> kill(online(name), constant(EntityType.class, arg(a, 2, "entity")), a.length > 3 && a[3].equalsIgnoreCase("spawner"));
            case "fish" -> {
                Player p = online(name);
                ItemStack catchItem = new ItemStack(material(arg(a, 2, "material")));
                // Casting and catching fire back to back, with no wait for a bite as in the game;
                // cancelling the cast skips the catch.
                if (cancelled(call(new PlayerFishEvent(p, null, PlayerFishEvent.State.FISHING)))) return;
                Item caught = new Item(p.getLocation(), catchItem);
                if (!cancelled(call(new PlayerFishEvent(p, caught, PlayerFishEvent.State.CAUGHT_FISH)))) give(p, caught.getItemStack());
            }
            case "craft" -> {
                int shift = a.length > 3 && a[3].equalsIgnoreCase("shift") ? 3 : a.length > 4 && a[4].equalsIgnoreCase("shift") ? 4 : -1;
                craft(online(name), new ItemStack(material(arg(a, 2, "material")), a.length > 3 && shift != 3 ? num(a[3]) : 1),
                        shift > 0, shift > 0 && a.length > shift + 1 ? num(a[shift + 1]) : 64);
            }
            case "trade" -> trade(online(name), new ItemStack(material(arg(a, 2, "material")), a.length > 3 ? num(a[3]) : 1));
            case "brew" -> brew(online(name), material(arg(a, 2, "ingredient")), Arrays.copyOfRange(a, 3, a.length));
            case "throw" -> {
                Player p = online(name);
                String kind = arg(a, 2, "SPLASH|LINGERING").toUpperCase(Locale.ROOT);
                if (!kind.equals("SPLASH") && !kind.equals("LINGERING")) throw new Usage("SPLASH or LINGERING");
                ItemStack item = potion(a.length > 3 ? a[3] : "WATER", Material.valueOf(kind + "_POTION"));
                // Only the launch fires: the potion never lands, so none of the splash events the
                // game raises on impact follow.
                cancelled(call(new ProjectileLaunchEvent(new ThrownPotion(p, item))));
            }
            case "enchant" -> {
                Player p = online(name);
                ItemStack item = new ItemStack(material(arg(a, 2, "material")));
                target(p, a, 99).setType(Material.ENCHANTING_TABLE);
                Inventory inv = new Inventory(null, InventoryType.ENCHANTING, 2, "Enchant");
                inv.setItem(0, item);
                InventoryView v = new InventoryView(inv, p, "Enchant");
                p.showView(v);
                // The console itself adds no enchantment and hands the item back after the event,
                // where the game would apply the enchantments the table offered.
                if (!cancelled(call(new EnchantItemEvent(p, v, item, num(arg(a, 3, "levels")))))) give(p, item);
                p.closeInventory();
            }
            case "furnace" -> {
                Player p = online(name);
                Material m = material(arg(a, 2, "material"));
                int n = a.length > 3 ? num(a[3]) : 1;
                Block furnace = target(p, a, 99);
                furnace.setType(Material.FURNACE);
                call(new FurnaceExtractEvent(p, furnace, m, n));
                give(p, new ItemStack(m, n));
            }
            case "interact" -> {
                Player p = online(name);
                Block b = target(p, a, 99);
                b.setType(material(arg(a, 2, "material")));
                ItemStack hand = p.getInventory().getItemInMainHand();
                cancelled(call(new PlayerInteractEvent(p, Action.RIGHT_CLICK_BLOCK, hand.getType().isAir() ? null : hand, b, BlockFace.UP)));
            }
            case "move" -> move(online(name), num(arg(a, 2, "x")), num(arg(a, 3, "z")), a.length > 4 ? a[4] : null);
            case "tp" -> {
                Player p = online(name);
                World w = a.length > 4 ? world(a[4]) : p.getWorld();
                teleport(p, new Location(w, num(arg(a, 2, "x")) + 0.5, 64, num(arg(a, 3, "z")) + 0.5), PlayerTeleportEvent.TeleportCause.COMMAND, false);
            }
            case "portal" -> {
                Player p = online(name);
                World w = world(arg(a, 2, "world"));
                Location f = p.getLocation();
                double scale = p.getWorld().getEnvironment() == World.Environment.NETHER ? 8 : w.getEnvironment() == World.Environment.NETHER ? 0.125 : 1;
                Location to = w.getEnvironment() == World.Environment.THE_END ? new Location(w, 100.5, 49, 0.5)
                        : p.getWorld().getEnvironment() == World.Environment.THE_END ? w.getSpawnLocation()
                        : new Location(w, Math.floor(f.getX() * scale) + 0.5, 64, Math.floor(f.getZ() * scale) + 0.5);
                boolean end = w.getEnvironment() == World.Environment.THE_END || p.getWorld().getEnvironment() == World.Environment.THE_END;
                teleport(p, to, end ? PlayerTeleportEvent.TeleportCause.END_PORTAL : PlayerTeleportEvent.TeleportCause.NETHER_PORTAL, true);
            }
            case "world" -> {
                Player p = online(name);
                World from = p.getWorld(), w = world(arg(a, 2, "world"));
                p.teleport(w.getSpawnLocation());
                if (from != w) call(new PlayerChangedWorldEvent(p, from));
            }
            case "glide" -> {
                Player p = online(name);
                boolean on = arg(a, 2, "on|off").equalsIgnoreCase("on");
                if (!cancelled(call(new EntityToggleGlideEvent(p, on)))) p.setGliding(on);
            }
            case "die" -> {
                Player p = online(name);
                // The drop list is empty, whereas in the game it holds the player's dropped items
                // unless inventories are kept.
                PlayerDeathEvent e = call(new PlayerDeathEvent(p, new ArrayList<>(), p.getName() + " died"));
                broadcast(e.getDeathMessage());
            }
            case "give" -> {
                Player p = online(name);
                String id = arg(a, 2, "material");
                ItemStack item;
                if (id.startsWith("nexo:")) {
                    item = server.getPluginManager().getPlugin("Nexo") instanceof NexoPlugin n && n.isEnabled() ? n.item(id.substring(5)) : null;
                    if (item == null) throw new Usage("unknown Nexo item " + id);
                } else item = new ItemStack(material(id));
                if (a.length > 3) item.setAmount(num(a[3]));
                if (a.length > 4) {
                    ItemMeta m = item.getItemMeta();
                    m.setDisplayName(ChatColor.translateAlternateColorCodes('&', rest(line, 4)));
                    item.setItemMeta(m);
                }
                give(p, item);
            }
            case "hand" -> online(name).getInventory().setHeldItemSlot(Math.floorMod(num(arg(a, 2, "slot")), 9));
            case "wear" -> { // as a right-click with armour in hand: it moves to its armour slot
                var inv = online(name).getInventory();
                ItemStack held = inv.getItemInMainHand();
                String m = held.getType().name();
                int slot = m.endsWith("_BOOTS") ? 36 : m.endsWith("_LEGGINGS") ? 37 : m.endsWith("_CHESTPLATE") ? 38 : m.endsWith("_HELMET") ? 39 : -1;
                if (slot < 0) throw new Usage(name + " holds no armour");
                inv.setItem(slot, held);
                inv.setItemInMainHand(null);
            }
            case "balance" -> {
                Economy e = server.getServicesManager().load(Economy.class);
                if (e == null) throw new Usage("no economy registered");
                var who = server.getOfflinePlayer(name);
                if (a.length > 3 && a[2].equalsIgnoreCase("set")) {
                    e.withdrawPlayer(who, e.getBalance(who));
                    e.depositPlayer(who, Double.parseDouble(a[3]));
                }
                server.print("~ " + name + " balance " + String.format(Locale.ROOT, "%.2f", e.getBalance(who)));
            }
            case "op", "deop" -> server.setOp(server.getOfflinePlayer(name).getUniqueId(), cmd.equals("op"));
            case "perm" -> server.grant(server.getOfflinePlayer(name).getUniqueId(), arg(a, 2, "node"), a.length < 4 || Boolean.parseBoolean(a[3]));
            case "gamemode" -> online(name).setGameMode(constant(GameMode.class, arg(a, 2, "mode")));
            case "papi" -> server.print("~ " + PlaceholderAPI.setPlaceholders(server.getOfflinePlayer(name), rest(line, 2)));
            default -> throw new Usage(line.split("\\s+")[0] + " (help lists the lines)");
        }
    }

    private void updateServer(String[] versions) {
        if (versions.length == 0) throw new Usage("update-server <version>...|off");
        if (versions[0].equalsIgnoreCase("off")) {
            if (update != null) update.stop();
            update = null;
            server.print("~ update server off");
            return;
        }
        try {
            if (update == null) update = new UpdateServer(updatePort);
        } catch (Exception e) {
            throw new Usage("cannot start the update server: " + e.getMessage());
        }
        update.setVersions(List.of(versions));
        server.print("~ update server " + update.baseUrl() + " serves " + String.join(", ", versions));
    }

    private void chat(Player p, String text) {
        // The event runs off the main thread as chat does in the game, but the console waits for
        // it to finish before sending, so the line's output is complete when run returns.
        AsyncPlayerChatEvent e = new AsyncPlayerChatEvent(true, p, text, new LinkedHashSet<>(server.getOnlinePlayers()));
        Thread t = new Thread(() -> server.getPluginManager().callEvent(e), "Async Chat Thread");
        t.start();
        try { t.join(); } catch (InterruptedException ex) { Thread.currentThread().interrupt(); }
        if (!cancelled(e)) {
            String msg = String.format(e.getFormat(), p.getDisplayName(), e.getMessage());
            e.getRecipients().forEach(r -> r.sendMessage(msg));
        }
    }

    private void click(Player p, int raw, ClickType type) {
        if (!p.hasOpenView()) throw new Usage(p.getName() + " has no inventory open");
        InventoryView v = p.getOpenInventory();
        if (raw < 0 || raw >= v.countSlots()) throw new Usage("slot 0.." + (v.countSlots() - 1));
        InventoryClickEvent e = call(new InventoryClickEvent(v, v.getSlotType(raw), raw, type));
        if (e.isCancelled() || p.getOpenInventory() != v) return;
        ItemStack item = v.getItem(raw);
        if (item == null) return;
        Inventory to = raw < v.getTopInventory().getSize() ? p.getInventory() : v.getTopInventory();
        // Any click type, left included, moves the whole stack to the other inventory as a shift
        // click does in the game, where a plain click lifts it onto the cursor; addItem keys what
        // would not fit under argument index 0, so that leftover stays in the slot and null clears
        // it.
        v.setItem(raw, to.addItem(item.clone()).get(0));
    }

    private void breakBlock(Player p, Material m, String[] a) {
        Block b = target(p, a, 3);
        b.setType(m);
        for (String s : a) {
            if (s.startsWith("age=") && b.getBlockData() instanceof Ageable ag) {
                try { ag.setAge(num(s.substring(4))); } catch (IllegalArgumentException e) { throw new Usage(e.getMessage()); }
            }
        }
        // Nothing drops here; in the game an uncancelled break by a survival player with a fitting
        // tool drops the block's items.
        if (!cancelled(call(new BlockBreakEvent(b, p)))) b.setType(Material.AIR);
    }

    private void place(Player p, Material m, String[] a) {
        if (!m.isBlock()) throw new Usage(m + " is not a block");
        Block b = target(p, a, 3);
        b.setType(m);
        if (b.getBlockData() instanceof Ageable ag) ag.setAge(0);
        ItemStack hand = p.getInventory().getItemInMainHand();
        // The block is set whether or not the player holds it, unlike the game; only a held stack
        // of the same material loses one, and one brought to zero is cleared from the hand.
        if (cancelled(call(new BlockPlaceEvent(b, p)))) b.setType(Material.AIR);
        else if (hand.getType() == m) hand.setAmount(hand.getAmount() - 1);
        if (hand.getType() == m && hand.getAmount() <= 0) p.getInventory().setItemInMainHand(null);
    }

    private void kill(Player p, EntityType type, boolean spawner) {
        Location l = p.getLocation().add(2, 0, 0);
        LivingEntity mob = type == EntityType.VILLAGER ? new Villager(l) : new LivingEntity(type, l);
        if (spawner) {
            Block s = p.getWorld().getBlockAt(l.getBlockX(), l.getBlockY() - 1, l.getBlockZ());
            s.setType(Material.SPAWNER);
            if (cancelled(call(new SpawnerSpawnEvent(mob)))) return;
        }
        mob.setKiller(p);
        // The mob dies with no damage and an empty drop list, where the game's event would list
        // the loot it leaves.
        call(new EntityDeathEvent(mob, new ArrayList<>()));
    }

    /** The grid holds one ingredient stack that lasts for the given number of crafts (the stand-in knows no recipes). */
    private void craft(Player p, ItemStack result, boolean shift, int crafts) {
        CraftingInventory table = new CraftingInventory(null, "Crafting");
        table.setItem(0, result);
        table.setItem(1, new ItemStack(Material.STICK, crafts));
        InventoryView v = new InventoryView(table, p, "Crafting");
        p.showView(v);
        // A shift click still gives one result stack and nothing leaves the grid, whereas in the
        // game it crafts again and again until the ingredients run out.
        if (!cancelled(call(new CraftItemEvent(result::clone, v, InventoryType.SlotType.RESULT, 0, shift ? ClickType.SHIFT_LEFT : ClickType.LEFT)))) give(p, result);
        p.closeInventory();
    }

    private void trade(Player p, ItemStack result) {
        Villager villager = new Villager(p.getLocation().add(2, 0, 0));
        Inventory merchant = new Inventory(villager, InventoryType.MERCHANT, 3, "Villager");
        villager.setInventory(merchant);
        merchant.setItem(2, result);
        InventoryView v = new InventoryView(merchant, p, "Villager");
        p.showView(v);
        // The result comes free: no payment items are taken, unlike a game trade, which uses up
        // the offered items.
        if (!cancelled(call(new InventoryClickEvent(v, InventoryType.SlotType.RESULT, 2, ClickType.LEFT)))) {
            give(p, result);
            merchant.setItem(2, null);
        }
        p.closeInventory();
    }

    private void brew(Player p, Material ingredient, String[] potions) {
        if (potions.length == 0) throw new Usage("brew <player> <INGREDIENT> <potion>...");
        Block stand = target(p, new String[0], 0);
        stand.setType(Material.BREWING_STAND);
        ItemStack hand = p.getInventory().getItemInMainHand();
        if (cancelled(call(new PlayerInteractEvent(p, Action.RIGHT_CLICK_BLOCK, hand.getType().isAir() ? null : hand, stand, BlockFace.UP)))) return;
        BrewerInventory inv = new BrewerInventory(null);
        inv.setIngredient(new ItemStack(ingredient));
        List<ItemStack> results = new ArrayList<>();
        for (String s : potions) results.add(potion(s, Material.POTION));
        for (int i = 0; i < Math.min(3, results.size()); i++) inv.setItem(i, results.get(i));
        // BrewEvent fires at once with no fuel or brewing time, where a game brewing stand raises
        // it only when its timer ends; only the first three results go into bottle slots 0 to 2,
        // e.g. four specs leave the fourth in the results list alone.
        cancelled(call(new BrewEvent(stand, inv, results)));
    }

    private void move(Player p, int x, int z, String extra) {
        if (extra != null) {
            World w = server.getWorld(extra);
            if (w != null && w != p.getWorld()) throw new Usage("move stays in " + p.getWorld().getName() + "; use tp, portal or world");
            if (w == null) p.getWorld().setBiome(x, 64, z, constant(Biome.class, extra));
        }
        Location from = p.getLocation();
        double dx = x + 0.5 - from.getX(), dz = z + 0.5 - from.getZ();
        // The game raises a move event for each position update it gets; here the path is cut into
        // legs of at most 8 blocks, e.g. a distance of 20 gives ceil(20/8) = 3 events, and zero
        // distance still gives one.
        int steps = Math.max(1, (int) Math.ceil(Math.hypot(dx, dz) / 8));
        for (int i = 1; i <= steps; i++) {
            Location to = from.clone().add(dx * i / steps, 0, dz * i / steps);
            PlayerMoveEvent e = call(new PlayerMoveEvent(p, p.getLocation(), to));
            if (cancelled(e)) return;
            p.teleport(e.getTo());
        }
    }

    private void teleport(Player p, Location to, PlayerTeleportEvent.TeleportCause cause, boolean portal) {
        World from = p.getWorld();
        PlayerTeleportEvent e = call(portal ? new PlayerPortalEvent(p, p.getLocation(), to, cause) : new PlayerTeleportEvent(p, p.getLocation(), to, cause));
        if (cancelled(e)) return;
        p.teleport(e.getTo());
        if (from != p.getWorld()) call(new PlayerChangedWorldEvent(p, from));
    }
}
