package Jalvara.jobsystem.guis;

import Jalvara.jobsystem.JobSystem;
import Jalvara.jobsystem.managers.DataManager;
import Jalvara.jobsystem.model.JobDefinition;
import Jalvara.jobsystem.model.JobRegistry;
import Jalvara.jobsystem.utils.GuiPlaceholderUtil;
import Jalvara.jobsystem.utils.Lang;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

public class GuiBuilder {

    /**
     * Whole minutes only, seconds are dropped. 3725 seconds gives "1h 2m".
     */
    private static String formatPlaytime(long seconds) {
        long hours = seconds / 3600L;
        long minutes = seconds % 3600L / 60L;
        return hours + "h " + minutes + "m";
    }

    public static void openStorySubMenu(Player p, JobSystem plugin) {
        Inventory gui = Bukkit.createInventory(new JobGuiHolder(GuiType.STORY_SUB), 27, Lang.getNoPrefix("gui_story_sub"));

        for (JobDefinition job : JobRegistry.jobs()) {
            int slot = job.defaultSlot();
            // Jobs whose default slot falls outside the 27 slots are left out.
            if (slot >= 0 && slot < gui.getSize()) {
                gui.setItem(slot, createJobIcon(plugin, job, Lang.getNoPrefix(job.languageKey()), Collections.emptyList()));
            }
        }

        // The back button is placed after the jobs, so it takes slot 26 even if a job uses that
        // slot.
        addBackButton(gui, plugin, 26);
        GuiPlaceholderUtil.open(p, gui);
    }

    public static void openAH(Player p, JobSystem plugin, int page) {
        // Defaults are newest first, all listings, every category, and no search.
        openAH(p, plugin, page, "newest", "all", "all", "");
    }

    public static void openAH(Player p, JobSystem plugin, int page, String sort, String view) {
        openAH(p, plugin, page, sort, view, "all", "");
    }

    public static void openAH(Player p, JobSystem plugin, int page, String sort, String view, String category, String search) {
        // Abgelaufene Angebote automatisch entfernen
        if (plugin.getDataManager().removeExpiredAuctions()) {
            plugin.getDataManager().savePlayerData();
        }

        String activeSort = normalizeAuctionSort(sort);
        // Any view other than "mine", ignoring case, shows all listings.
        String activeView = "mine".equalsIgnoreCase(view) ? "mine" : "all";
        String activeCategory = normalizeAuctionCategory(category);
        String activeSearch = search == null ? "" : search.trim();

        // Filters run on a copy, so removeIf never touches the data manager's list.
        List<DataManager.AhItem> activeItems = new ArrayList<>(plugin.getDataManager().getActiveAuctions());
        if ("mine".equals(activeView)) {
            activeItems.removeIf(ah -> !ah.seller.equals(p.getUniqueId()));
        }
        String requiredCategory = activeCategory;
        if (!"all".equals(requiredCategory)) {
            activeItems.removeIf(ah -> !auctionCategory(ah.item).equals(requiredCategory));
        }
        // The term is lower-cased once here, so auctionMatchesSearch always receives a lower-case
        // term.
        String searchTerm = activeSearch.toLowerCase(Locale.ROOT);
        if (!searchTerm.isEmpty()) {
            activeItems.removeIf(ah -> !auctionMatchesSearch(ah, searchTerm));
        }
        sortAuctions(activeItems, activeSort);

        // These 28 slots are columns 1 to 7 of rows 1 to 4 in a 54-slot chest, leaving a one-slot
        // frame around the listings.
        int[] slots = {10,11,12,13,14,15,16, 19,20,21,22,23,24,25, 28,29,30,31,32,33,34, 37,38,39,40,41,42,43};
        int totalItems = activeItems.size();
        // At least one page exists even with no listings. For example, 29 listings over 28 slots
        // give 2 pages.
        int maxPages = Math.max(1, (int) Math.ceil((double)totalItems / slots.length));

        // The page is clamped into 0..maxPages-1, so a stale page number after listings disappear
        // still lands on a real page.
        if (page < 0) page = 0;
        if (page >= maxPages) page = maxPages - 1;

        String title = Lang.getNoPrefix("gui_ah") + " §8• §7" + (page + 1) + "/" + maxPages;
        Map<String, Object> context = new HashMap<>();
        context.put("page", page);
        context.put("sort", activeSort);
        context.put("view", activeView);
        context.put("category", activeCategory);
        context.put("search", activeSearch);
        Inventory gui = Bukkit.createInventory(new JobGuiHolder(GuiType.AUCTION_HOUSE, context), 54, title);

        // Schwarzer Glashintergrund, hellgraue Scheiben in der oberen Reihe
        ItemStack wall = createGuiItem(Material.BLACK_STAINED_GLASS_PANE, " ");
        ItemStack edge = createGuiItem(Material.GRAY_STAINED_GLASS_PANE, " ");
        // Order matters here. Fill everything, clear the listing slots, then draw the top edge.
        // Slots 0, 4 and 8 keep the black pane until slot 4 gets the info item.
        for (int i = 0; i < gui.getSize(); i++) gui.setItem(i, wall);
        for (int slot : slots) gui.setItem(slot, null);
        for (int slot : new int[]{1,2,3,5,6,7}) gui.setItem(slot, edge);

        long now = System.currentTimeMillis();
        // Values below 1 are raised to 1, so the market window always covers at least one day.
        int marketDays = Math.max(1, plugin.getConfigManager().getSettings().getInt("auctionhouse.market-price-days", 7));
        int start = page * slots.length;
        for (int i = 0; i < slots.length; i++) {
            int idx = start + i;
            if (idx >= activeItems.size()) break;

            DataManager.AhItem ah = activeItems.get(idx);
            // Lore and data changes go on a clone, so the stored auction item keeps its original
            // lore.
            ItemStack display = ah.item.clone();
            ItemMeta meta = display.getItemMeta();
            if(meta != null) {
                List<String> lore = meta.hasLore() && meta.getLore() != null ? new ArrayList<>(meta.getLore()) : new ArrayList<>();
                if(!lore.isEmpty()) lore.add("");

                lore.add("§8§m------------------------");
                lore.add(Lang.getNoPrefix("ah_price").replace("%price%", plugin.getEcon().format(ah.price)));
                // The amount is clamped to at least 1 so a zero stack size cannot divide by zero.
                // For example, a price of 100 for 16 items gives 6.25 each.
                double unitPrice = ah.price / Math.max(1, ah.item.getAmount());
                lore.add(Lang.getNoPrefix("ah_unit_price").replace("%price%", plugin.getEcon().format(unitPrice)));
                // A seller without a known name is shown as "Unknown".
                String sellerName = Bukkit.getOfflinePlayer(ah.seller).getName();
                lore.add(Lang.getNoPrefix("ah_seller").replace("%player%", sellerName == null ? "Unknown" : sellerName));
                // The remaining time never goes below 0, even when a listing has already passed
                // its expiry.
                lore.add(Lang.getNoPrefix("ah_expires").replace("%time%", formatAuctionTime(Math.max(0L, ah.expire - now))));
                double avgUnit = plugin.getDataManager().getAverageAuctionUnitPrice(ah.item.getType(), marketDays);
                int samples = plugin.getDataManager().getAuctionSaleCount(ah.item.getType(), marketDays);
                // Both checks must pass before dividing by avgUnit, so a zero average never
                // reaches the division.
                if (avgUnit > 0D && samples > 0) {
                    // The deviation is relative to the market average. A unit price of 12 against
                    // an average of 10 gives +20.0%. An equal price gives 0 and counts as below.
                    double diff = ((unitPrice - avgUnit) / avgUnit) * 100D;
                    lore.add(Lang.getNoPrefix("ah_market_price")
                            .replace("%price%", plugin.getEcon().format(avgUnit))
                            .replace("%days%", String.valueOf(marketDays))
                            .replace("%sales%", String.valueOf(samples)));
                    lore.add(Lang.getNoPrefix(diff <= 0D ? "ah_market_below" : "ah_market_above")
                            .replace("%percent%", String.format(Locale.US, "%.1f", Math.abs(diff))));
                } else {
                    lore.add(Lang.getNoPrefix("ah_market_no_data"));
                }
                lore.add("");

                if (ah.seller.equals(p.getUniqueId())) {
                    lore.add(Lang.getNoPrefix("ah_click_cancel"));
                } else {
                    lore.add(Lang.getNoPrefix("ah_click_buy"));
                }

                meta.setLore(lore);
                // Only the shown copy gets the listing id under "auction_id", which ties a clicked
                // slot to its listing. An item without meta is shown without this id.
                meta.getPersistentDataContainer().set(new NamespacedKey(plugin, "auction_id"), PersistentDataType.INTEGER, ah.id);
                display.setItemMeta(meta);
            }
            gui.setItem(slots[i], display);
        }

        int own = 0;
        // This counts all of the player's active listings, ignoring view, category and search. The
        // "active" figure below counts only the filtered list.
        for (DataManager.AhItem item : plugin.getDataManager().getActiveAuctions()) if (item.seller.equals(p.getUniqueId())) own++;
        double fee = plugin.getConfigManager().getSettings().getDouble("auctionhouse.listing-fee", 50.0);
        // The configured fee is passed through the mayor policy only when that manager exists.
        if (plugin.getMayorPolicyManager() != null) fee = plugin.getMayorPolicyManager().effectiveAuctionFee(fee);
        int maxOwn = plugin.getConfigManager().getSettings().getInt("auctionhouse.max-listings-per-player", 20);
        gui.setItem(4, actionItem(plugin, Material.GOLD_INGOT, "info", Lang.getNoPrefix("ah_gui_info"), Arrays.asList(
                Lang.getNoPrefix("ah_gui_info_active").replace("%amount%", String.valueOf(activeItems.size())),
                Lang.getNoPrefix("ah_gui_info_own").replace("%amount%", String.valueOf(own))
                        .replace("%max%", maxOwn <= 0 ? "∞" : String.valueOf(maxOwn)),
                Lang.getNoPrefix("ah_gui_info_fee").replace("%fee%", plugin.getEcon().format(fee)),
                Lang.getNoPrefix("ah_gui_info_balance").replace("%balance%", plugin.getEcon().format(plugin.getEcon().getBalance(p))),
                Lang.getNoPrefix("ah_gui_filter_state")
                        .replace("%category%", auctionCategoryDisplay(activeCategory))
                        .replace("%search%", activeSearch.isEmpty() ? Lang.getNoPrefix("ah_search_none") : activeSearch)
        )));

        // The page text is 1-based. Previous shows page, next shows page + 2. Without a
        // neighbouring page, the slot gets the plain edge pane.
        gui.setItem(45, page > 0
                ? actionItem(plugin, Material.ARROW, "prev", Lang.getNoPrefix("ah_gui_previous"),
                        Collections.singletonList(Lang.getNoPrefix("ah_gui_page").replace("%page%", String.valueOf(page))))
                : edge);
        gui.setItem(53, page + 1 < maxPages
                ? actionItem(plugin, Material.ARROW, "next", Lang.getNoPrefix("ah_gui_next"),
                        Collections.singletonList(Lang.getNoPrefix("ah_gui_page").replace("%page%", String.valueOf(page + 2))))
                : edge);
        gui.setItem(46, actionItem(plugin, Material.CHEST, "category", Lang.getNoPrefix("ah_gui_category"), Arrays.asList(
                Lang.getNoPrefix("ah_gui_category_current").replace("%category%", auctionCategoryDisplay(activeCategory)),
                Lang.getNoPrefix("ah_gui_category_click")
        )));
        gui.setItem(47, actionItem(plugin, Material.HOPPER, "sort", Lang.getNoPrefix("ah_gui_sort"), Arrays.asList(
                Lang.getNoPrefix("ah_gui_sort_current").replace("%sort%", auctionSortDisplay(activeSort)),
                Lang.getNoPrefix("ah_gui_sort_click")
        )));
        gui.setItem(48, actionItem(plugin, Material.BOOK, "history", Lang.getNoPrefix("ah_gui_history"),
                Collections.singletonList(Lang.getNoPrefix("ah_gui_history_lore"))));
        gui.setItem(49, createBackItem(plugin));
        gui.setItem(50, actionItem(plugin, Material.CLOCK, "refresh", Lang.getNoPrefix("ah_gui_refresh"),
                Collections.singletonList(Lang.getNoPrefix("ah_gui_refresh_lore"))));
        gui.setItem(51, actionItem(plugin, "mine".equals(activeView) ? Material.ENDER_EYE : Material.PLAYER_HEAD, "view",
                "mine".equals(activeView) ? Lang.getNoPrefix("ah_gui_view_all") : Lang.getNoPrefix("ah_gui_view_mine"),
                Collections.singletonList(Lang.getNoPrefix("ah_gui_view_lore"))));
        gui.setItem(52, actionItem(plugin, activeSearch.isEmpty() ? Material.NAME_TAG : Material.PAPER, "search",
                Lang.getNoPrefix("ah_gui_search"), Arrays.asList(
                        Lang.getNoPrefix("ah_gui_search_current")
                                .replace("%search%", activeSearch.isEmpty() ? Lang.getNoPrefix("ah_search_none") : activeSearch),
                        Lang.getNoPrefix("ah_gui_search_lore")
                )));

        // Slot 22 is a listing slot, but this placeholder is set only when nothing is listed, so
        // it never covers a listing.
        if (activeItems.isEmpty()) {
            gui.setItem(22, createGuiItem(Material.CHEST, Lang.getNoPrefix("ah_gui_empty"),
                    Arrays.asList(Lang.getNoPrefix("ah_gui_empty_lore").split("\\n"))));
        }

        GuiPlaceholderUtil.open(p, gui);
    }

    public static void openAuctionConfirm(Player p, JobSystem plugin, DataManager.AhItem ah, int page, String sort, String view) {
        openAuctionConfirm(p, plugin, ah, page, sort, view, "all", "");
    }

    public static void openAuctionConfirm(Player p, JobSystem plugin, DataManager.AhItem ah, int page, String sort, String view,
                                          String category, String search) {
        // With no listing, the player gets a message and goes back to the auction house with the
        // same page, sort, view, category and search.
        if (ah == null) {
            p.sendMessage(Lang.get("ah_not_found"));
            openAH(p, plugin, page, sort, view, category, search);
            return;
        }
        // A player opening their own listing gets the cancel variant instead of the buy variant.
        boolean cancel = ah.seller.equals(p.getUniqueId());
        Map<String, Object> context = new HashMap<>();
        context.put("auctionId", ah.id);
        context.put("page", page);
        context.put("sort", normalizeAuctionSort(sort));
        context.put("view", "mine".equalsIgnoreCase(view) ? "mine" : "all");
        context.put("category", normalizeAuctionCategory(category));
        // The search is kept untrimmed here. openAH trims it when it is reopened.
        context.put("search", search == null ? "" : search);
        Inventory gui = Bukkit.createInventory(new JobGuiHolder(GuiType.AUCTION_CONFIRM, context), 27,
                cancel ? Lang.getNoPrefix("ah_confirm_cancel_title") : Lang.getNoPrefix("ah_confirm_buy_title"));
        ItemStack glass = createGuiItem(Material.BLACK_STAINED_GLASS_PANE, " ");
        for (int i = 0; i < gui.getSize(); i++) gui.setItem(i, glass);

        ItemStack preview = ah.item.clone();
        ItemMeta meta = preview.getItemMeta();
        if (meta != null) {
            List<String> lore = meta.hasLore() && meta.getLore() != null ? new ArrayList<>(meta.getLore()) : new ArrayList<>();
            if (!lore.isEmpty()) lore.add("");
            lore.add(Lang.getNoPrefix("ah_price").replace("%price%", plugin.getEcon().format(ah.price)));
            lore.add(Lang.getNoPrefix("ah_unit_price").replace("%price%", plugin.getEcon().format(ah.price / Math.max(1, ah.item.getAmount()))));
            String sellerName = Bukkit.getOfflinePlayer(ah.seller).getName();
            lore.add(Lang.getNoPrefix("ah_seller").replace("%player%", sellerName == null ? "Unknown" : sellerName));
            meta.setLore(lore);
            preview.setItemMeta(meta);
        }
        gui.setItem(13, preview);

        gui.setItem(11, actionItem(plugin, Material.LIME_CONCRETE, "confirm",
                cancel ? Lang.getNoPrefix("ah_confirm_cancel_yes") : Lang.getNoPrefix("ah_confirm_buy_yes"),
                Collections.singletonList(cancel
                        ? Lang.getNoPrefix("ah_confirm_cancel_yes_lore")
                        : Lang.getNoPrefix("ah_confirm_buy_yes_lore").replace("%price%", plugin.getEcon().format(ah.price)))));
        gui.setItem(15, actionItem(plugin, Material.RED_CONCRETE, "deny", Lang.getNoPrefix("ah_confirm_no"),
                Collections.singletonList(Lang.getNoPrefix("ah_confirm_no_lore"))));
        GuiPlaceholderUtil.open(p, gui);
    }

    public static void openAuctionHistory(Player p, JobSystem plugin, int page) {
        List<DataManager.AuctionSale> sales = plugin.getDataManager().getRecentAuctionSales();
        int[] slots = {10,11,12,13,14,15,16, 19,20,21,22,23,24,25, 28,29,30,31,32,33,34, 37,38,39,40,41,42,43};
        int maxPages = Math.max(1, (int) Math.ceil((double) sales.size() / slots.length));
        // The page is clamped the same way as in openAH, so an empty history still opens page 1.
        page = Math.max(0, Math.min(page, maxPages - 1));
        // Page is the only state this view stores in its context.
        Inventory gui = Bukkit.createInventory(new JobGuiHolder(GuiType.AUCTION_HISTORY, Map.of("page", page)), 54,
                Lang.getNoPrefix("ah_history_title") + " §8• §7" + (page + 1) + "/" + maxPages);
        ItemStack wall = createGuiItem(Material.BLACK_STAINED_GLASS_PANE, " ");
        for (int i = 0; i < 54; i++) gui.setItem(i, wall);
        for (int slot : slots) gui.setItem(slot, null);
        int start = page * slots.length;
        // The loop stops at whichever ends first, the slots or the sales.
        for (int i = 0; i < slots.length && start + i < sales.size(); i++) {
            DataManager.AuctionSale sale = sales.get(start + i);
            ItemStack display = sale.item.clone();
            ItemMeta meta = display.getItemMeta();
            if (meta != null) {
                List<String> lore = meta.hasLore() && meta.getLore() != null ? new ArrayList<>(meta.getLore()) : new ArrayList<>();
                if (!lore.isEmpty()) lore.add("");
                String seller = Bukkit.getOfflinePlayer(sale.seller).getName();
                String buyer = Bukkit.getOfflinePlayer(sale.buyer).getName();
                lore.add("§8§m------------------------");
                lore.add(Lang.getNoPrefix("ah_history_price").replace("%price%", plugin.getEcon().format(sale.price)));
                lore.add(Lang.getNoPrefix("ah_unit_price").replace("%price%", plugin.getEcon().format(sale.price / Math.max(1, sale.amount))));
                lore.add(Lang.getNoPrefix("ah_history_seller").replace("%player%", seller == null ? "Unknown" : seller));
                lore.add(Lang.getNoPrefix("ah_history_buyer").replace("%player%", buyer == null ? "Unknown" : buyer));
                // Sale times are formatted in the JVM's default time zone.
                lore.add(Lang.getNoPrefix("ah_history_time").replace("%time%", new SimpleDateFormat("dd.MM.yyyy HH:mm").format(new Date(sale.soldAt))));
                meta.setLore(lore);
                display.setItemMeta(meta);
            }
            gui.setItem(slots[i], display);
        }
        // Missing page arrows leave the black wall pane in place.
        if (page > 0) gui.setItem(45, actionItem(plugin, Material.ARROW, "prev", Lang.getNoPrefix("ah_gui_previous"), Collections.emptyList()));
        if (page + 1 < maxPages) gui.setItem(53, actionItem(plugin, Material.ARROW, "next", Lang.getNoPrefix("ah_gui_next"), Collections.emptyList()));
        gui.setItem(49, createBackItem(plugin));
        if (sales.isEmpty()) gui.setItem(22, createGuiItem(Material.BOOK, Lang.getNoPrefix("ah_history_empty"),
                Collections.singletonList(Lang.getNoPrefix("ah_history_empty_lore"))));
        GuiPlaceholderUtil.open(p, gui);
    }

    /**
     * Tags the item with its action under "gui_action". Without meta, the item carries no action.
     */
    private static ItemStack actionItem(JobSystem plugin, Material material, String action, String name, List<String> lore) {
        ItemStack item = createGuiItem(material, name, lore);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.getPersistentDataContainer().set(new NamespacedKey(plugin, "gui_action"), PersistentDataType.STRING, action);
            item.setItemMeta(meta);
        }
        return item;
    }

    private static String normalizeAuctionSort(String sort) {
        if (sort == null) return "newest";
        return switch (sort.toLowerCase(Locale.ROOT)) {
            // Matching ignores case and returns the lower-cased key. Null or unknown values fall
            // back to "newest", so callers never get an unsupported sort key.
            case "price_low", "price_high", "ending" -> sort.toLowerCase(Locale.ROOT);
            default -> "newest";
        };
    }

    private static void sortAuctions(List<DataManager.AhItem> items, String sort) {
        Comparator<DataManager.AhItem> comparator = switch (normalizeAuctionSort(sort)) {
            case "price_low" -> Comparator.comparingDouble(ah -> ah.price);
            case "price_high" -> Comparator.<DataManager.AhItem>comparingDouble(ah -> ah.price).reversed();
            // Listings with expire <= 0 sort as Long.MAX_VALUE, so listings without an expiry time
            // come after every timed one.
            case "ending" -> Comparator.comparingLong(ah -> ah.expire <= 0L ? Long.MAX_VALUE : ah.expire);
            // Newest means highest id first.
            default -> Comparator.<DataManager.AhItem>comparingInt(ah -> ah.id).reversed();
        };
        // The id tiebreak gives equal keys a fixed order, so the same filter and sort split into
        // the same pages on every open.
        items.sort(comparator.thenComparingInt(ah -> ah.id));
    }

    private static String auctionSortDisplay(String sort) {
        return switch (normalizeAuctionSort(sort)) {
            case "price_low" -> Lang.getNoPrefix("ah_sort_price_low");
            case "price_high" -> Lang.getNoPrefix("ah_sort_price_high");
            case "ending" -> Lang.getNoPrefix("ah_sort_ending");
            default -> Lang.getNoPrefix("ah_sort_newest");
        };
    }

    private static String normalizeAuctionCategory(String category) {
        if (category == null) return "all";
        return switch (category.toLowerCase(Locale.ROOT)) {
            // Only these category keys pass. Null or anything else becomes "all", which turns the
            // category filter off.
            case "blocks", "tools", "weapons", "armor", "farming", "redstone", "food", "misc" ->
                    category.toLowerCase(Locale.ROOT);
            default -> "all";
        };
    }

}
