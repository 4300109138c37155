package Jalvara.jobsystem.utils;

import Jalvara.jobsystem.guis.GuiType;
import Jalvara.jobsystem.guis.JobGuiHolder;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Parser de placeholders para los menús. Soporta:
 * <ul>
 *   <li>{@code {player}} y {@code %player%} — nombre del jugador (siempre).</li>
 *   <li>Cualquier {@code %placeholder%} de PlaceholderAPI — si el paquete
 *       {@code me.clip.placeholderapi.PlaceholderAPI} está en classpath y el
 *       plugin está cargado.</li>
 * </ul>
 *
 * PlaceholderAPI se accede por reflexión. El {@code Method} se cachea la primera vez.
 */
public final class GuiPlaceholderUtil {
    /** Caches lazy. */
    private static volatile Boolean placeholderApiAvailable;
    /**
     * Resolved once from the first view class passed in. titleMethodResolved also records a failed
     * lookup, so a missing method is never searched again.
     */
    private static volatile Method inventoryViewSetTitle;
    private static volatile boolean titleMethodResolved;
    private static volatile Method placeholderSetPlaceholders;

    private GuiPlaceholderUtil() {}

    /**
     * Sustituye los placeholders en {@code text} para el jugador {@code player}.
     * Este método asume {@code player != null}.
     */
    public static String parse(Player player, String text) {
        // Null or empty text is returned unchanged.
        if (text == null || text.isEmpty()) return text;
        String out = text;
        // The player name is substituted before PlaceholderAPI runs, so it sees the name already
        // in place.
        out = out.replace("%player%", player.getName());
        out = out.replace("{player}", player.getName());
        // If PlaceholderAPI throws, the text keeps the player-name substitution and still gets
        // color codes.
        if (hasPlaceholderApi()) {
            try {
                Method setPh = resolvePlaceholderMethod();
                if (setPh != null) {
                    Object parsed = setPh.invoke(null, player, out);
                    if (parsed instanceof String s) out = s;
                }
            } catch (Throwable ignored) {
                // Si PAPI lanza, devolvemos lo que llevamos parseado.
            }
        }
        // Colors are translated last, so '&' codes coming from placeholder values are translated
        // too.
        return ChatColor.translateAlternateColorCodes('&', out);
    }

    /**
     * Abre el inventario aplicando {@link #parse} a DisplayName y Lore de los ítems
     * (salvo en los tipos excluidos por {@link #shouldParseItems}) y, si el view
     * ofrece {@code setTitle}, también al título.
     */
    public static void open(Player player, Inventory inventory) {
        if (player == null || inventory == null) return;
        // Items are rewritten inside the inventory itself, so anyone else viewing it sees this
        // player's substitutions.
        if (shouldParseItems(inventory)) {
            applyToItems(player, inventory);
        }
        InventoryView view = player.openInventory(inventory);
        // The title is parsed after opening because the view only exists once the inventory is
        // open.
        setParsedTitle(player, view);
    }

    /** Aplica el parser a name+lore de cada item, reemplazando el slot por una copia si cambia. */
    public static void applyToItems(Player player, Inventory inventory) {
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            ItemStack source = inventory.getItem(slot);
            if (source == null || !source.hasItemMeta()) continue;
            // Works on a clone, and the slot is written back only when some text actually changed.
            ItemStack item = source.clone();
            ItemMeta meta = item.getItemMeta();
            boolean changed = false;
            if (meta.hasDisplayName()) {
                String original = meta.getDisplayName();
                String parsed = parse(player, original);
                if (!original.equals(parsed)) {
                    meta.setDisplayName(parsed);
                    changed = true;
                }
            }
            // Null is checked as well, since hasLore alone does not stop the loop below from
            // failing on a null list.
            if (meta.hasLore() && meta.getLore() != null) {
                List<String> originalLore = meta.getLore();
                List<String> parsedLore = new ArrayList<>(originalLore.size());
                boolean loreChanged = false;
                for (String line : originalLore) {
                    String parsed = parse(player, line);
                    parsedLore.add(parsed);
                    if (!Objects.equals(line, parsed)) loreChanged = true;
                }
                if (loreChanged) {
                    meta.setLore(parsedLore);
                    changed = true;
                }
            }
            if (changed) {
                item.setItemMeta(meta);
                inventory.setItem(slot, item);
            }
        }
    }

    private static void setParsedTitle(Player player, InventoryView view) {
        if (view == null) return;
        String title = parse(player, view.getTitle());
        // Skips the reflective call when parsing changed nothing.
        if (title == null || title.equals(view.getTitle())) return;
        Method method = resolveSetTitle(view.getClass());
        if (method == null) return;
        try {
            method.invoke(view, title);
        } catch (ReflectiveOperationException ignored) {
            // Si falla, el título queda sin parsear.
        }
    }

    /** Resuelve y cachea {@code InventoryView#setTitle} por reflexión. */
    private static Method resolveSetTitle(Class<?> viewClass) {
        if (titleMethodResolved) return inventoryViewSetTitle;
        // Double-checked so concurrent first calls resolve the method only once.
        synchronized (GuiPlaceholderUtil.class) {
            if (titleMethodResolved) return inventoryViewSetTitle;
            try {
                inventoryViewSetTitle = viewClass.getMethod("setTitle", String.class);
            } catch (NoSuchMethodException ignored) {
                inventoryViewSetTitle = null;
            }
            titleMethodResolved = true;
        }
        return inventoryViewSetTitle;
    }

    /** Los tipos de menú listados aquí no parsean sus ítems. */
    private static boolean shouldParseItems(Inventory inventory) {
        // Inventories not held by a JobGuiHolder are never parsed. The listed menu types are
        // opened with their items as-is.
        if (inventory.getHolder() instanceof JobGuiHolder holder) {
            GuiType type = holder.type();
            return type != GuiType.COMPANY_VAULT
                    && type != GuiType.AUCTION_HOUSE
                    && type != GuiType.MARKET
                    && type != GuiType.BLACKMARKET
                    && type != GuiType.ALCHEMIST_SELL;
        }
        return false;
    }

    // ---- Hook PlaceholderAPI ----

    /** Cachea el {@code Method} para no repetir la resolución cada apertura. */
    private static Method resolvePlaceholderMethod() {
        // Concurrent first calls may both resolve; each stores the same method. A failed lookup is
        // not cached, so it is retried on every parse.
        Method cached = placeholderSetPlaceholders;
        if (cached != null) return cached;
        try {
            Class<?> api = Class.forName("me.clip.placeholderapi.PlaceholderAPI");
            placeholderSetPlaceholders = api.getMethod("setPlaceholders", OfflinePlayer.class, String.class);
            return placeholderSetPlaceholders;
        } catch (ReflectiveOperationException ignored) {
            return null;
        }
    }

    private static boolean hasPlaceholderApi() {
        Boolean cached = placeholderApiAvailable;
        if (cached != null) return cached;
        // Plugin presence is fixed at first call. resetHookCache must run before a later load or
        // unload of PlaceholderAPI is noticed.
        boolean available = Bukkit.getPluginManager().getPlugin("PlaceholderAPI") != null;
        placeholderApiAvailable = available;
        return available;
    }

    /** Limpia la caché del hook de PlaceholderAPI. */
    public static void resetHookCache() {
        // The setTitle cache is not cleared here.
        placeholderApiAvailable = null;
        placeholderSetPlaceholders = null;
    }
}
