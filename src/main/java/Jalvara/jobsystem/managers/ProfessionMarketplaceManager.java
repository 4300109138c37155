/*
 * Runs a player marketplace for material orders. A creator, or a company member with spending
 * rights, escrows a money reward; another player accepts the order and hands over items from their
 * inventory until the target is met, then receives the reward, after which the owner collects the
 * items. All order state lives in the data manager's professionOrders map, and each state change
 * is followed by an immediate save; the public mutators are synchronized on this manager so
 * accept, deliver, collect, cancel and expiry do not interleave. A timer started in the
 * constructor calls expireOrders, which refunds overdue OPEN or ACCEPTED orders and purges old
 * finished ones; accept, deliver and open also call it first. The chest GUI renders visible orders
 * with action tags that handleClick parses back into these same calls, and completed deliveries
 * feed reputation statistics whose configured thresholds form ranks.
 */
package Jalvara.jobsystem.managers;

import Jalvara.jobsystem.JobSystem;
import Jalvara.jobsystem.guis.GuiBuilder;
import Jalvara.jobsystem.guis.GuiTheme;
import Jalvara.jobsystem.guis.GuiType;
import Jalvara.jobsystem.guis.JobGuiHolder;
import Jalvara.jobsystem.managers.DataManager.Company;
import Jalvara.jobsystem.managers.DataManager.ProfessionOrder;
import Jalvara.jobsystem.managers.DataManager.ProfessionOrderStatus;
import Jalvara.jobsystem.model.JobDefinition;
import Jalvara.jobsystem.model.JobRegistry;
import Jalvara.jobsystem.utils.EconomyTransactions;
import Jalvara.jobsystem.utils.Lang;
import Jalvara.jobsystem.utils.ProgressBarUtil;
import Jalvara.jobsystem.utils.SchedulerUtil;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/**
 * Holds only the plugin reference and the expiry timer handle; order data is read and written
 * through plugin.getDataManager() on every call, not cached here.
 */
public final class ProfessionMarketplaceManager {
    /**
     * Page size is CONTENT.length (28), so page p shows orders p*28 through p*28+27. The slots are
     * columns 1–7 of rows 1–4 of the 6x9 chest, leaving the border free for GuiTheme.frame and the
     * bottom row for paging and navigation.
     */
    private static final int[] CONTENT = {10, 11, 12, 13, 14, 15, 16, 19, 20, 21, 22, 23, 24, 25, 28, 29, 30, 31, 32, 33, 34, 37, 38, 39, 40, 41, 42, 43};
    /**
     * The only filter values normalizeFilter lets through; any other value falls back to "all".
     */
    private static final Set<String> FILTERS = Set.of("all", "job", "company");

    private final JobSystem plugin;
    /**
     * Repeating expiry task; set to null in shutdown so a second shutdown does not cancel it
     * again.
     */
    private SchedulerUtil.TaskHandle expiryTask;

    public ProfessionMarketplaceManager(JobSystem plugin) {
        this.plugin = plugin;
        // Ticks run at 20 per second: the first run is after 1200 ticks (one minute), then every
        // 6000 ticks (five minutes). Between runs, overdue orders are still caught because accept,
        // deliver and open call expireOrders first.
        this.expiryTask = SchedulerUtil.runGlobalTimer(plugin, this::expireOrders, 20L * 60L, 20L * 60L * 5L);
    }

    /**
     * Stops the timer first, then runs one last expiry pass so orders that fell due since the last
     * tick are refunded and saved before the plugin stops.
     */
    public void shutdown() {
        if (expiryTask != null) expiryTask.cancel();
        expiryTask = null;
        expireOrders();
    }

    /**
     * Master switch read fresh from the marketplace config on every call, defaulting to true when
     * the key is absent; companyOrdersEnabled also requires it.
     */
    public boolean enabled() {
        return plugin.getConfigManager().getMarketplace().getBoolean("enabled", true);
    }

    public boolean companyOrdersEnabled() {
        return enabled() && plugin.getConfigManager().getMarketplace().getBoolean("company-orders.enabled", true);
    }

    /**
     * Overload with no job requirement; the empty job string makes resolveRequirement return an
     * empty Requirement.
     */
    public synchronized boolean create(Player creator, Material material, int amount, double reward, long durationHours) {
        return create(creator, material, amount, reward, durationHours, "", 0);
    }

    /**
     * Creates a personal order. Checks run in this order: values, job requirement, open-order cap,
     * then money. The player is charged only after every other check has passed. Every rejection
     * returns false with a message, except basicCreateValidation's early exit for a disabled
     * marketplace, a null creator or an unusable material, which returns false without one.
     */
    public synchronized boolean create(Player creator, Material material, int amount, double reward, long durationHours,
                                       String requiredJob, int requiredLevel) {
        if (!basicCreateValidation(creator, material, amount, reward)) return false;

        // null means the job name was unknown, and the player has already been told.
        Requirement requirement = resolveRequirement(creator, requiredJob, requiredLevel);
        if (requirement == null) return false;

        // Counts this player's personal orders that are still OPEN or ACCEPTED; company orders
        // they created count toward the company cap instead.
        long openCount = plugin.getDataManager().professionOrders.values().stream()
                .filter(o -> !o.isCompanyOrder() && o.creator.equals(creator.getUniqueId()) && active(o)).count();
        // The config value is floored at 1, so a 0 or negative setting still allows one open
        // order. Example: with the default 5 and five active orders, openCount >= maxOpen and
        // creation is refused.
        int maxOpen = Math.max(1, plugin.getConfigManager().getMarketplace().getInt("max-open-orders-per-player", 5));
        if (openCount >= maxOpen) {
            creator.sendMessage(Lang.get("marketplace_limit"));
            return false;
        }

        // The small epsilon keeps a balance that equals the reward, apart from floating rounding,
        // from being rejected. The balance check short-circuits, so withdraw is only tried when
        // funds look sufficient; a failed withdraw is reported as no money too.
        if (plugin.getEcon().getBalance(creator) + 1.0E-9 < reward || !EconomyTransactions.withdraw(plugin, creator, reward)) {
            creator.sendMessage(Lang.get("error_no_money"));
            return false;
        }

        // An empty company name marks a personal order. From here the reward is held by the order
        // and leaves only by deposit to the worker or through refundEscrow.
        ProfessionOrder order = newOrder(creator, "", material, amount, reward, durationHours, requirement);
        plugin.getDataManager().professionOrders.put(order.id, order);
        plugin.getDataManager().savePlayerDataImmediate();
        sendCreatedMessage(creator, order);
        // Unit price is reward / amount; amount is already at least 1 after validation. Example: a
        // reward of 640 for 64 items gives 10 per item.
        sendPriceInsight(creator, material, reward / Math.max(1, amount));
        return true;
    }

    /**
     * Company variant: the escrow comes from the company bank instead of the creator's account,
     * the cap counts per company, and the stored company name ties ownership to membership rather
     * than to the creator.
     */
    public synchronized boolean createCompany(Player creator, Material material, int amount, double reward, long durationHours,
                                              String requiredJob, int requiredLevel) {
        // creator may still be null here because this check runs before basicCreateValidation.
        if (!companyOrdersEnabled() || !plugin.isModuleEnabled("companies")) {
            if (creator != null) creator.sendMessage(Lang.get("cmd_feature_disabled"));
            return false;
        }
        if (!basicCreateValidation(creator, material, amount, reward)) return false;

        Requirement requirement = resolveRequirement(creator, requiredJob, requiredLevel);
        if (requirement == null) return false;

        Company company = plugin.getDataManager().getCompanyByMember(creator.getUniqueId());
        if (company == null) {
            creator.sendMessage(Lang.get("marketplace_company_required"));
            return false;
        }
        // Requires membership plus both the contracts and bank permissions.
        if (!canSpendCompanyMarketplace(creator, company)) {
            creator.sendMessage(Lang.get("marketplace_company_no_permission"));
            return false;
        }

        // Company names are always compared through normalizeCompanyName, the same key
        // companyForOrder uses to look up the companies map.
        String companyKey = DataManager.normalizeCompanyName(company.name);
        long openCount = plugin.getDataManager().professionOrders.values().stream()
                .filter(o -> o.isCompanyOrder() && DataManager.normalizeCompanyName(o.companyName).equals(companyKey) && active(o)).count();
        int maxOpen = Math.max(1, plugin.getConfigManager().getMarketplace().getInt("company-orders.max-open-orders-per-company", 10));
        if (openCount >= maxOpen) {
            creator.sendMessage(Lang.get("marketplace_company_limit"));
            return false;
        }

        // Locks the company so the balance check and the deduction happen as one step relative to
        // other code that synchronizes on the same company. A NaN or infinite bank is refused
        // outright, and Math.max stops the epsilon from pushing the bank below zero.
        synchronized (company) {
            if (!Double.isFinite(company.bank) || company.bank + 1.0E-9 < reward) {
                creator.sendMessage(Lang.get("marketplace_company_no_money"));
                return false;
            }
            company.bank = Math.max(0.0D, company.bank - reward);
        }

        ProfessionOrder order = newOrder(creator, company.name, material, amount, reward, durationHours, requirement);
        plugin.getDataManager().professionOrders.put(order.id, order);
        // Writes an audit entry to the company log that shows the escrowed amount.
        plugin.getCompanyManager().addCompanyLog(company, "Profession marketplace order #" + order.id
                + " created by " + creator.getName() + " (-" + plugin.getEcon().format(reward) + ")");
        plugin.getDataManager().savePlayerDataImmediate();
        sendCreatedMessage(creator, order);
        sendPriceInsight(creator, material, reward / Math.max(1, amount));
        return true;
    }

    /**
     * Moves an OPEN order to ACCEPTED for one worker. Expiry runs first, so an order past its
     * deadline is refunded and marked EXPIRED instead of accepted; expired(order) guards the same
     * condition a second time. Only one worker can hold an order, because its status leaves OPEN
     * here.
     */
    public synchronized boolean accept(Player worker, long id) {
        expireOrders();
        ProfessionOrder order = plugin.getDataManager().professionOrders.get(id);
        if (worker == null || order == null || order.status != ProfessionOrderStatus.OPEN || expired(order)) return false;
        // Players cannot take their own order; for a company order, any member of the owning
        // company counts as the owner.
        if (isOwnOrder(worker, order)) {
            worker.sendMessage(Lang.get(order.isCompanyOrder() ? "marketplace_own_company_order" : "marketplace_own_order"));
            return false;
        }
        // Checked again here, with a message, because the view the GUI showed may be out of date.
        if (!meetsRequirement(worker, order, true)) return false;

        order.worker = worker.getUniqueId();
        order.status = ProfessionOrderStatus.ACCEPTED;
        plugin.getDataManager().savePlayerDataImmediate();
        worker.sendMessage(Lang.get("marketplace_accepted").replace("%id%", String.valueOf(id)));
        return true;
    }

    /**
     * Takes items from the worker's inventory toward an ACCEPTED order and returns how many were
     * taken, or 0 on any refusal. A requestedAmount of 0 or less means deliver everything
     * available, capped at what the order still needs. Delivery can be split over several calls,
     * and the reward is paid only on the call that fills the order.
     */
    public synchronized int deliver(Player worker, long id, int requestedAmount) {
        expireOrders();
        ProfessionOrder order = plugin.getDataManager().professionOrders.get(id);
        if (worker == null || order == null || order.status != ProfessionOrderStatus.ACCEPTED
                || !worker.getUniqueId().equals(order.worker) || expired(order)) return 0;
        if (!meetsRequirement(worker, order, true)) return 0;

        int remaining = order.remainingToDeliver();
        if (remaining <= 0) return 0;
        int available = countMaterial(worker, order.material);
        // Example: the order needs 100 with 40 delivered (60 remaining) and the worker holds 80.
        // With requestedAmount 0 the amount is 60; with requestedAmount 25 it is 25.
        int amount = Math.min(remaining, requestedAmount <= 0 ? available : Math.min(available, requestedAmount));
        if (amount <= 0) {
            worker.sendMessage(Lang.get("marketplace_missing_items").replace("%material%", prettify(order.material.name())));
            return 0;
        }
        // Items are removed before any order state changes, so a failed removal leaves the order
        // untouched.
        if (!removeMaterial(worker, order.material, amount)) return 0;

        int previous = order.deliveredAmount;
        // Math.min keeps deliveredAmount from going past the target; amount is already capped by
        // remaining.
        order.deliveredAmount = Math.min(order.requestedAmount, previous + amount);
        if (order.deliveredAmount >= order.requestedAmount) {
            // The reward comes from the escrow taken at creation, so nobody is charged here. If
            // the deposit fails, the delivery is rolled back: the count is restored and the items
            // go back to the worker, dropped at their feet if the inventory has filled meanwhile.
            if (!EconomyTransactions.deposit(plugin, worker, order.reward)) {
                order.deliveredAmount = previous;
                giveOrDrop(worker, order.material, amount);
                worker.sendMessage(Lang.get("error_economy_transaction_failed"));
                return 0;
            }
            // COMPLETED lets the owner collect the items; reputation is recorded only on this
            // transition.
            order.status = ProfessionOrderStatus.COMPLETED;
            recordMarketplaceReputation(order, worker);
            worker.sendMessage(Lang.get("marketplace_completed_worker").replace("%id%", String.valueOf(id))
                    .replace("%reward%", plugin.getEcon().format(order.reward)));
            notifyOrderOwnerCompleted(order);
        } else {
            worker.sendMessage(Lang.get("marketplace_delivered").replace("%amount%", String.valueOf(amount))
                    .replace("%current%", String.valueOf(order.deliveredAmount)).replace("%target%", String.valueOf(order.requestedAmount)));
        }
        plugin.getDataManager().savePlayerDataImmediate();
        return amount;
    }

    /**
     * Hands order items to a player and returns the number actually moved. This happens in two
     * cases: the owner, or a company member with contracts permission, collects a COMPLETED order;
     * or the worker of an EXPIRED order takes back items they delivered that were never collected.
     * Partial collection is allowed, and collectedAmount tracks what has left the order.
     */
    public synchronized int collect(Player player, long id) {
        ProfessionOrder order = plugin.getDataManager().professionOrders.get(id);
        if (player == null || order == null) return 0;
        boolean ownerCollect = order.status == ProfessionOrderStatus.COMPLETED && canCollectOrder(player, order);
        boolean workerReturn = order.worker != null && order.worker.equals(player.getUniqueId())
                && order.status == ProfessionOrderStatus.EXPIRED && order.deliveredAmount > order.collectedAmount;
        if (!ownerCollect && !workerReturn) return 0;

        int available = order.availableToCollect();
        if (available <= 0) return 0;
        // Only as many items as fit are handed over; the rest stay on the order for a later
        // collect.
        int transferred = giveToInventory(player, order.material, available);
        if (transferred <= 0) {
            player.sendMessage(Lang.get("marketplace_inventory_full"));
            return 0;
        }
        order.collectedAmount += transferred;
        plugin.getDataManager().savePlayerDataImmediate();
        player.sendMessage(Lang.get(workerReturn ? "marketplace_returned_items" : "marketplace_collected")
                .replace("%amount%", String.valueOf(transferred)).replace("%material%", prettify(order.material.name())));
        return transferred;
    }

    /**
     * Cancels an OPEN order and returns its escrow; ACCEPTED orders cannot be cancelled. For a
     * company order, any member with contracts and bank permission may cancel, not only the
     * creator. The order stays OPEN if the refund fails.
     */
    public synchronized boolean cancel(Player actor, long id) {
        ProfessionOrder order = plugin.getDataManager().professionOrders.get(id);
        if (actor == null || order == null || order.status != ProfessionOrderStatus.OPEN) return false;
        if (order.isCompanyOrder()) {
            Company company = companyForOrder(order);
            if (company == null || !canSpendCompanyMarketplace(actor, company)) {
                actor.sendMessage(Lang.get("marketplace_company_no_permission"));
                return false;
            }
        } else if (!order.creator.equals(actor.getUniqueId())) {
            return false;
        }
        if (!refundEscrow(order)) {
            actor.sendMessage(Lang.get("error_economy_transaction_failed"));
            return false;
        }
        order.status = ProfessionOrderStatus.CANCELLED;
        plugin.getDataManager().savePlayerDataImmediate();
        actor.sendMessage(Lang.get("marketplace_cancelled").replace("%id%", String.valueOf(id)));
        return true;
    }

    public void open(Player player, int page) {
        open(player, page, "all");
    }

    /**
     * Builds and opens the 54-slot marketplace chest for one player. The holder stores the clamped
     * page and filter so handleClick can reopen the same view after an action. Contents are
     * rebuilt from current data on each call, so every click shows fresh state.
     */
    public void open(Player player, int page, String filter) {
        if (!enabled() || player == null) {
            if (player != null) player.sendMessage(Lang.get("cmd_feature_disabled"));
            return;
        }
        expireOrders();
        String safeFilter = normalizeFilter(filter);
        List<ProfessionOrder> orders = visibleOrders(safeFilter);
        // Example: 0 or 28 orders give maxPage 0 ((28-1)/28 = 0), and 29 orders give 1. A
        // requested page outside 0..maxPage is clamped into that range.
        int maxPage = Math.max(0, (orders.size() - 1) / CONTENT.length);
        int safePage = Math.max(0, Math.min(maxPage, page));
        Inventory gui = Bukkit.createInventory(new JobGuiHolder(GuiType.PROFESSION_MARKETPLACE, Map.of("page", safePage, "filter", safeFilter)),
                54, Lang.getNoPrefix("marketplace_gui_title"));
        GuiTheme.frame(gui);

        // Top row: filter buttons in slots 0, 2 and 6, the header in 4 and reputation in 8. Price
        // info sits in slot 47 of the bottom row.
        gui.setItem(0, filterItem(Material.COMPASS, "marketplace_filter_all", "all", safeFilter));
        gui.setItem(2, filterItem(Material.IRON_PICKAXE, "marketplace_filter_job", "job", safeFilter));
        gui.setItem(4, GuiBuilder.createGuiItem(Material.CHEST, Lang.getNoPrefix("marketplace_header"),
                List.of(Lang.getNoPrefix("marketplace_header_lore"), Lang.getNoPrefix("marketplace_create_hint"),
                        Lang.getNoPrefix("marketplace_company_create_hint"))));
        gui.setItem(6, filterItem(Material.EMERALD_BLOCK, "marketplace_filter_company", "company", safeFilter));
        gui.setItem(8, reputationItem(player));
        gui.setItem(47, priceInfoItem());

        int from = safePage * CONTENT.length;
        for (int i = 0; i < CONTENT.length && from + i < orders.size(); i++) {
            gui.setItem(CONTENT[i], orderItem(player, orders.get(from + i)));
        }
        // Paging arrows in slots 48 and 50 carry the target page in their action tag, which
        // handleClick parses back.
        if (safePage > 0) gui.setItem(48, GuiBuilder.createActionItem(plugin, Material.ARROW, Lang.getNoPrefix("gui_previous"), "marketplace_page:" + (safePage - 1)));
        if (safePage < maxPage) gui.setItem(50, GuiBuilder.createActionItem(plugin, Material.ARROW, Lang.getNoPrefix("gui_next"), "marketplace_page:" + (safePage + 1)));
        GuiTheme.navigation(gui, plugin, true);
        player.openInventory(gui);
    }

    /**
     * Returns false only when the inventory is not the marketplace, so callers can pass the click
     * to other handlers. Otherwise it cancels the click so nothing can be taken out of the GUI,
     * and returns true even when no action matched. Action tags have the form
     * "marketplace_<verb>:<value>".
     */
    public boolean handleClick(Player player, JobGuiHolder holder, InventoryClickEvent event) {
        if (holder == null || holder.type() != GuiType.PROFESSION_MARKETPLACE) return false;
        event.setCancelled(true);
        String action = GuiBuilder.getAction(plugin, event.getCurrentItem());
        if (action == null || action.isBlank()) return true;
        // The current filter from the holder is reused so paging and order actions keep the view;
        // a filter click starts again at page 0.
        String filter = normalizeFilter(holder.string("filter").orElse("all"));
        if (action.startsWith("marketplace_filter:")) {
            open(player, 0, action.substring("marketplace_filter:".length()));
            return true;
        }
        if (action.startsWith("marketplace_page:")) {
            // A non-numeric page falls back to 0, and open clamps out-of-range pages.
            open(player, parseLong(action.substring("marketplace_page:".length()), 0L).intValue(), filter);
            return true;
        }

        // The order actions share one parser that reads the text after the last colon; a tag
        // without a numeric id is ignored.
        Long id = parseId(action);
        if (id == null) return true;
        if (action.startsWith("marketplace_accept:")) accept(player, id);
        else if (action.startsWith("marketplace_deliver:")) deliver(player, id, 0);
        else if (action.startsWith("marketplace_collect:")) collect(player, id);
        else if (action.startsWith("marketplace_cancel:")) {
            // Cancelling needs a shift right-click so a refund is not triggered by accident; other
            // clicks only show the hint.
            if (event.getClick() != ClickType.SHIFT_RIGHT) {
                player.sendMessage(Lang.get("marketplace_shift_cancel"));
            } else {
                cancel(player, id);
            }
        }
        // After any order action, the GUI reopens on the stored page and filter so the changed
        // order state is visible.
        open(player, holder.intValue("page", 0), filter);
        return true;
    }

    /**
     * Lists, in ascending id order, the orders on which the player can perform the named action,
     * using the same conditions orderItem uses to offer buttons. An unknown action gives an empty
     * list. action must not be null, since it is lowercased for each order.
     */
    public List<Long> idsFor(Player player, String action) {
        if (!enabled() || player == null) return List.of();
        UUID id = player.getUniqueId();
        return plugin.getDataManager().professionOrders.values().stream()
                .filter(order -> switch (action.toLowerCase(Locale.ROOT)) {
                    case "accept" -> order.status == ProfessionOrderStatus.OPEN && !isOwnOrder(player, order)
                            && !expired(order) && meetsRequirement(player, order, false);
                    case "deliver" -> order.status == ProfessionOrderStatus.ACCEPTED && id.equals(order.worker) && !expired(order);
                    // Mirrors collect(): the owner of a COMPLETED order with items left, or the
                    // worker of an EXPIRED order with items left.
                    case "collect" -> (order.status == ProfessionOrderStatus.COMPLETED && canCollectOrder(player, order))
                            || (id.equals(order.worker) && order.status == ProfessionOrderStatus.EXPIRED && order.availableToCollect() > 0);
                    case "cancel" -> order.status == ProfessionOrderStatus.OPEN && canCancelOrder(player, order) && !expired(order);
                    default -> false;
                })
                .sorted(Comparator.comparingLong(order -> order.id))
                .map(order -> order.id)
                .toList();
    }

    /**
     * Makes two passes. First, each OPEN or ACCEPTED order past its deadline has its escrow
     * refunded and becomes EXPIRED only if the refund succeeds; an order whose refund fails stays
     * active and is retried on the next call. Second, orders in a terminal state with nothing left
     * to collect and a deadline at least seven days past are removed. It saves once, and only if
     * something changed.
     */
    public synchronized void expireOrders() {
        long now = System.currentTimeMillis();
        boolean changed = false;
        for (ProfessionOrder order : plugin.getDataManager().professionOrders.values()) {
            if (active(order) && order.expiresAt <= now && refundEscrow(order)) {
                order.status = ProfessionOrderStatus.EXPIRED;
                changed = true;
                // Tells the worker they can reclaim delivered items. The message is scheduled on
                // the worker's entity because this may run from the global timer.
                if (order.worker != null && order.deliveredAmount > order.collectedAmount) {
                    Player worker = Bukkit.getPlayer(order.worker);
                    if (worker != null) SchedulerUtil.runEntity(plugin, worker, () ->
                            worker.sendMessage(Lang.get("marketplace_expired_return_available").replace("%id%", String.valueOf(order.id))));
                }
            }
        }

        // Seven days in milliseconds is 1000*60*60*24*7 = 604,800,000. Retention counts from
        // expiresAt, not from when the order finished.
        long retentionCutoff = now - (1000L * 60L * 60L * 24L * 7L);
        // Iterates over a copy so removal does not disturb the loop; remove(key, value) deletes
        // only the exact order object seen.
        for (ProfessionOrder order : new ArrayList<>(plugin.getDataManager().professionOrders.values())) {
            boolean terminal = order.status == ProfessionOrderStatus.CANCELLED
                    || order.status == ProfessionOrderStatus.COMPLETED
                    || order.status == ProfessionOrderStatus.EXPIRED;
            if (terminal && order.availableToCollect() <= 0 && order.expiresAt <= retentionCutoff
                    && plugin.getDataManager().professionOrders.remove(order.id, order)) {
                changed = true;
            }
        }
        if (changed) plugin.getDataManager().savePlayerDataImmediate();
    }

    /**
     * Display name of the rank that matches the player's current reputation total.
     */
    public String reputationRank(UUID uuid) {
        long points = plugin.getStatisticsManager().marketplaceStats(uuid).reputation();
        return rankDisplay(currentRank(points));
    }

    public long reputationPoints(UUID uuid) {
        return plugin.getStatisticsManager().marketplaceStats(uuid).reputation();
    }

    /**
     * Compares the offered price per item with the average auction sale price for that material
     * over the configured window, and sends the percent difference. Nothing is sent when the
     * feature is disabled. A separate no-data message goes out when there were no sales or the
     * average is not positive, which also avoids dividing by zero.
     */
    public void sendPriceInsight(Player player, Material material, double offeredUnitPrice) {
        if (player == null || material == null) return;
        if (!plugin.getConfigManager().getMarketplace().getBoolean("price-intelligence.enabled", true)) return;
        int days = Math.max(1, plugin.getConfigManager().getMarketplace().getInt("price-intelligence.history-days", 30));
        int sales = plugin.getDataManager().getAuctionSaleCount(material, days);
        double average = plugin.getDataManager().getAverageAuctionUnitPrice(material, days);
        if (sales <= 0 || average <= 0.0D) {
            player.sendMessage(Lang.get("marketplace_price_no_data")
                    .replace("%material%", prettify(material.name())).replace("%days%", String.valueOf(days)));
            return;
        }
        // Example: with an average of 8, an offer of 10 gives (10-8)/8*100 = +25.0%, and an offer
        // of 6 gives -25.0%.
        double difference = ((offeredUnitPrice - average) / average) * 100.0D;
        player.sendMessage(Lang.get("marketplace_price_suggestion")
                .replace("%average%", plugin.getEcon().format(average))
                .replace("%offer%", plugin.getEcon().format(offeredUnitPrice))
                .replace("%difference%", signedPercent(difference))
                .replace("%sales%", String.valueOf(sales)));
    }

    /**
     * Shared checks for both create paths. Bounds come from config, with each maximum floored at
     * its minimum, so a maximum set below the minimum collapses the range to one value. With the
     * defaults, amounts run from 1 to 1,000,000 and rewards from 1 to 10,000,000; a NaN or
     * infinite reward is rejected.
     */
    private boolean basicCreateValidation(Player creator, Material material, int amount, double reward) {
        if (!enabled() || creator == null || material == null || material == Material.AIR || !material.isItem()) return false;
        YamlConfiguration config = plugin.getConfigManager().getMarketplace();
        int minAmount = Math.max(1, config.getInt("minimum-amount", 1));
        int maxAmount = Math.max(minAmount, config.getInt("maximum-amount", 1_000_000));
        double minReward = Math.max(0.0D, config.getDouble("minimum-reward", 1.0D));
        double maxReward = Math.max(minReward, config.getDouble("maximum-reward", 10_000_000.0D));
        if (amount < minAmount || amount > maxAmount || !Double.isFinite(reward) || reward < minReward || reward > maxReward) {
            creator.sendMessage(Lang.get("marketplace_invalid_values"));
            return false;
        }
        return true;
    }

    /**
     * Turns player input into a job requirement. It returns an empty requirement when job orders
     * are disabled or the input is blank, "any", "none" or "-", and returns null, after a message,
     * when the job key is unknown. The level is clamped to 1..min(configured cap, the job's max
     * level), and 0 or less becomes 1. Example: cap 1000, job max 50, request 80 gives 50.
     */
    private Requirement resolveRequirement(Player actor, String jobInput, int requestedLevel) {
        if (!plugin.getConfigManager().getMarketplace().getBoolean("job-orders.enabled", true)) return new Requirement("", 0);
        String job = jobInput == null ? "" : jobInput.trim().toLowerCase(Locale.ROOT);
        if (job.isBlank() || job.equals("any") || job.equals("none") || job.equals("-")) return new Requirement("", 0);
        Optional<JobDefinition> definition = JobRegistry.byKey(job);
        if (definition.isEmpty()) {
            actor.sendMessage(Lang.get("marketplace_invalid_job").replace("%job%", jobInput));
            return null;
        }
        int maxConfigured = Math.max(1, plugin.getConfigManager().getMarketplace().getInt("job-orders.maximum-required-level", 1000));
        int maxLevel = Math.min(maxConfigured, definition.get().maxLevel());
        int level = Math.max(1, Math.min(maxLevel, requestedLevel <= 0 ? 1 : requestedLevel));
        return new Requirement(definition.get().key(), level);
    }

    /**
     * Builds a new OPEN order with no worker and zero delivered and collected counts; the duration
     * is clamped to 1..max hours.
     */
    private ProfessionOrder newOrder(Player creator, String companyName, Material material, int amount, double reward,
                                     long durationHours, Requirement requirement) {
        long maxHours = Math.max(1, plugin.getConfigManager().getMarketplace().getLong("maximum-duration-hours", 168));
        long hours = Math.max(1, Math.min(maxHours, durationHours));
        long now = System.currentTimeMillis();
        long durationMillis;
        try {
            // If the product overflows long, or adding it to now would pass Long.MAX_VALUE, the
            // deadline saturates at Long.MAX_VALUE instead of wrapping to a past time. Example: 24
            // hours adds 86,400,000 ms to now.
            durationMillis = Math.multiplyExact(hours, 1000L * 60L * 60L);
        } catch (ArithmeticException ex) {
            durationMillis = Long.MAX_VALUE - now;
        }
        long expiresAt = durationMillis > Long.MAX_VALUE - now ? Long.MAX_VALUE : now + durationMillis;
        // The id comes from the data manager's counter and is also the key in professionOrders.
        long id = plugin.getDataManager().nextProfessionOrderId();
        return new ProfessionOrder(id, creator.getUniqueId(), null, material, amount, 0, 0, reward, now, expiresAt,
                ProfessionOrderStatus.OPEN, companyName, requirement.job(), requirement.level());
    }

    private void sendCreatedMessage(Player creator, ProfessionOrder order) {
        String key = order.isCompanyOrder() ? "marketplace_company_created" : "marketplace_created";
        creator.sendMessage(Lang.get(key).replace("%id%", String.valueOf(order.id))
                .replace("%company%", order.companyName).replace("%amount%", String.valueOf(order.requestedAmount))
                .replace("%material%", prettify(order.material.name())).replace("%reward%", plugin.getEcon().format(order.reward)));
        if (order.hasJobRequirement()) {
            creator.sendMessage(Lang.get("marketplace_created_requirement")
                    .replace("%job%", jobDisplay(order.requiredJob)).replace("%level%", String.valueOf(order.requiredLevel)));
        }
    }

    /**
     * Returns true when the order has no job requirement. message controls whether a failing
     * player is told; the GUI and idsFor pass false to check silently.
     */
    private boolean meetsRequirement(Player player, ProfessionOrder order, boolean message) {
        if (!order.hasJobRequirement()) return true;
        boolean passes = plugin.getDataManager().isJobLevel(player, order.requiredJob, order.requiredLevel);
        if (!passes && message) {
            player.sendMessage(Lang.get("marketplace_job_required")
                    .replace("%job%", jobDisplay(order.requiredJob)).replace("%level%", String.valueOf(order.requiredLevel)));
        }
        return passes;
    }

    private boolean isOwnOrder(Player player, ProfessionOrder order) {
        if (player == null || order == null) return false;
        if (!order.isCompanyOrder()) return order.creator.equals(player.getUniqueId());
        Company company = plugin.getDataManager().getCompanyByMember(player.getUniqueId());
        return company != null && DataManager.normalizeCompanyName(company.name).equals(DataManager.normalizeCompanyName(order.companyName));
    }

    /**
     * All three conditions must hold. They are read under the company lock so membership and
     * permissions are consistent with other code that locks the same company.
     */
    private boolean canSpendCompanyMarketplace(Player player, Company company) {
        if (player == null || company == null) return false;
        synchronized (company) {
            return company.members.contains(player.getUniqueId())
                    && company.hasPerm(player.getUniqueId(), "contracts")
                    && company.hasPerm(player.getUniqueId(), "bank");
        }
    }

    /**
     * Decides who may take items from an order. For personal orders, only the creator. For company
     * orders, a current member of that company with contracts permission; if the company no longer
     * exists, the creator takes over as owner.
     */
    private boolean canCollectOrder(Player player, ProfessionOrder order) {
        if (player == null || order == null || order.availableToCollect() <= 0) return false;
        if (!order.isCompanyOrder()) return order.creator.equals(player.getUniqueId());
        Company company = companyForOrder(order);
        if (company == null) return order.creator.equals(player.getUniqueId());
        Company memberCompany = plugin.getDataManager().getCompanyByMember(player.getUniqueId());
        if (memberCompany == null || !DataManager.normalizeCompanyName(memberCompany.name).equals(DataManager.normalizeCompanyName(company.name))) return false;
        synchronized (company) {
            return company.hasPerm(player.getUniqueId(), "contracts");
        }
    }

    private boolean canCancelOrder(Player player, ProfessionOrder order) {
        if (!order.isCompanyOrder()) return order.creator.equals(player.getUniqueId());
        Company company = companyForOrder(order);
        return company != null && canSpendCompanyMarketplace(player, company);
    }

    /**
     * Returns the order's reward to whoever paid it: the company bank for a company order,
     * otherwise the creator's account. If a company order's company no longer exists, the money
     * goes to the creator personally. A company refund always succeeds, with a bank that would
     * overflow to infinity capped at Double.MAX_VALUE. The boolean tells callers whether money was
     * placed and so whether to change the status.
     */
    private boolean refundEscrow(ProfessionOrder order) {
        if (order.isCompanyOrder()) {
            Company company = companyForOrder(order);
            if (company != null) {
                synchronized (company) {
                    double result = company.bank + order.reward;
                    company.bank = Double.isFinite(result) ? result : Double.MAX_VALUE;
                }
                plugin.getCompanyManager().addCompanyLog(company, "Profession marketplace order #" + order.id + " refunded (+" + plugin.getEcon().format(order.reward) + ")");
                return true;
            }
            OfflinePlayer fallback = Bukkit.getOfflinePlayer(order.creator);
            return EconomyTransactions.deposit(plugin, fallback, order.reward);
        }
        return EconomyTransactions.deposit(plugin, Bukkit.getOfflinePlayer(order.creator), order.reward);
    }

    /**
     * Looks the company up by normalized name; returns null for personal orders or a company that
     * no longer exists.
     */
    private Company companyForOrder(ProfessionOrder order) {
        if (order == null || !order.isCompanyOrder()) return null;
        return plugin.getDataManager().companies.get(DataManager.normalizeCompanyName(order.companyName));
    }

    /**
     * For personal orders, notifies the creator if online. For company orders, logs the completion
     * and messages every online member. The member list is copied under the lock so messaging
     * neither holds the lock nor races with membership changes; each message is scheduled on that
     * player's entity.
     */
    private void notifyOrderOwnerCompleted(ProfessionOrder order) {
        if (!order.isCompanyOrder()) {
            Player creator = Bukkit.getPlayer(order.creator);
            if (creator != null) SchedulerUtil.runEntity(plugin, creator, () -> creator.sendMessage(Lang.get("marketplace_completed_creator").replace("%id%", String.valueOf(order.id))));
            return;
        }
        Company company = companyForOrder(order);
        if (company == null) return;
        plugin.getCompanyManager().addCompanyLog(company, "Profession marketplace order #" + order.id + " completed");
        List<UUID> members;
        synchronized (company) { members = new ArrayList<>(company.members); }
        for (UUID member : members) {
            Player online = Bukkit.getPlayer(member);
            if (online != null) SchedulerUtil.runEntity(plugin, online, () ->
                    online.sendMessage(Lang.get("marketplace_company_completed").replace("%company%", company.name).replace("%id%", String.valueOf(order.id))));
        }
    }

    /**
     * Supplier points are base + item points + reliability bonus, each from config and kept
     * non-negative, added with saturation. Item points are requestedAmount / itemsPerPoint, capped
     * at the configured maximum. A delivery counts as reliable when at least the configured
     * percent of the order's lifetime was left. Example with defaults: 640 items give 10 item
     * points, and finishing with 40% of the time left (at least 25) gives 25+10+15 = 50. The buyer
     * gets a flat amount.
     */
    private void recordMarketplaceReputation(ProfessionOrder order, Player worker) {
        if (!plugin.getConfigManager().getMarketplace().getBoolean("reputation.enabled", true)) return;
        YamlConfiguration config = plugin.getConfigManager().getMarketplace();
        long baseSupplier = Math.max(0, config.getLong("reputation.supplier-completion-points", 25));
        long buyer = Math.max(0, config.getLong("reputation.buyer-completion-points", 10));
        int itemsPerPoint = Math.max(1, config.getInt("reputation.items-per-point", 64));
        long maxItemPoints = Math.max(0, config.getLong("reputation.max-item-points-per-order", 100));
        long itemPoints = Math.min(maxItemPoints, Math.max(0, order.requestedAmount / itemsPerPoint));
        double reliablePercent = Math.max(0.0D, Math.min(100.0D, config.getDouble("reputation.reliable-min-remaining-percent", 25.0D)));
        long reliableBonus = Math.max(0, config.getLong("reputation.reliable-delivery-bonus", 15));
        // The duration is floored at 1 ms so the percent division never divides by zero.
        long duration = Math.max(1, order.expiresAt - order.createdAt);
        long remaining = Math.max(0, order.expiresAt - System.currentTimeMillis());
        double remainingPercent = Math.min(100.0D, (remaining * 100.0D) / duration);
        boolean reliable = remainingPercent >= reliablePercent;
        long supplierPoints = saturatingAdd(saturatingAdd(baseSupplier, itemPoints), reliable ? reliableBonus : 0L);
        plugin.getStatisticsManager().recordMarketplaceSupplierCompletion(worker.getUniqueId(),
                order.requestedAmount, supplierPoints, reliable);
        plugin.getStatisticsManager().recordMarketplaceBuyerCompletion(order.creator, buyer);
        worker.sendMessage(Lang.get("marketplace_reputation_gained")
                .replace("%points%", String.valueOf(supplierPoints)).replace("%rank%", reputationRank(worker.getUniqueId())));
    }

    /**
     * Shows OPEN and ACCEPTED orders, plus finished ones that still hold uncollected items;
     * CANCELLED orders never show. OPEN orders sort first, then all orders by soonest deadline.
     */
    private List<ProfessionOrder> visibleOrders(String filter) {
        return plugin.getDataManager().professionOrders.values().stream()
                .filter(o -> switch (o.status) {
                    case OPEN, ACCEPTED -> true;
                    case COMPLETED, EXPIRED -> o.availableToCollect() > 0;
                    case CANCELLED -> false;
                })
                .filter(o -> switch (filter) {
                    case "job" -> o.hasJobRequirement();
                    case "company" -> o.isCompanyOrder();
                    default -> true;
                })
                .sorted(Comparator.comparing((ProfessionOrder o) -> o.status != ProfessionOrderStatus.OPEN)
                        .thenComparingLong(o -> o.expiresAt))
                .toList();
    }

    /**
     * Builds a filter button whose second line says either selected or click-to-select.
     */
    private ItemStack filterItem(Material material, String langKey, String filter, String currentFilter) {
        boolean selected = filter.equals(currentFilter);
        String state = selected ? Lang.getNoPrefix("marketplace_filter_selected") : Lang.getNoPrefix("marketplace_filter_click");
        return GuiBuilder.createActionItem(plugin, material, Lang.getNoPrefix(langKey), "marketplace_filter:" + filter, state);
    }

    /**
     * The progress bar measures points earned since the current rank's threshold against the gap
     * to the next rank. Example: ranks at 100 and 500 with 300 points give progress 200 of a span
     * of 400, with 200 points to go. At the top rank only the max message shows.
     */
    private ItemStack reputationItem(Player player) {
        StatisticsManager.MarketplaceStats stats = plugin.getStatisticsManager().marketplaceStats(player.getUniqueId());
        Rank current = currentRank(stats.reputation());
        Rank next = nextRank(stats.reputation());
        List<String> lore = new ArrayList<>();
        lore.add(Lang.getNoPrefix("marketplace_reputation_rank").replace("%rank%", rankDisplay(current)));
        lore.add(Lang.getNoPrefix("marketplace_reputation_points").replace("%points%", String.valueOf(stats.reputation())));
        if (next != null) {
            long span = Math.max(1, next.threshold() - current.threshold());
            long progress = Math.max(0, stats.reputation() - current.threshold());
            lore.add("§a" + ProgressBarUtil.bar(progress, span));
            lore.add(Lang.getNoPrefix("marketplace_reputation_next").replace("%rank%", rankDisplay(next))
                    .replace("%points%", String.valueOf(Math.max(0, next.threshold() - stats.reputation()))));
        } else {
            lore.add(Lang.getNoPrefix("marketplace_reputation_max"));
        }
        lore.add("");
        lore.add(Lang.getNoPrefix("marketplace_reputation_supplier_orders").replace("%amount%", String.valueOf(stats.supplierCompletions())));
        lore.add(Lang.getNoPrefix("marketplace_reputation_buyer_orders").replace("%amount%", String.valueOf(stats.buyerCompletions())));
        lore.add(Lang.getNoPrefix("marketplace_reputation_items").replace("%amount%", String.valueOf(stats.itemsDelivered())));
        lore.add(Lang.getNoPrefix("marketplace_reputation_reliable").replace("%amount%", String.valueOf(stats.reliableDeliveries())));
        return GuiBuilder.createGuiItem(Material.NETHER_STAR, Lang.getNoPrefix("marketplace_reputation_title"), lore);
    }

    private ItemStack priceInfoItem() {
        int days = Math.max(1, plugin.getConfigManager().getMarketplace().getInt("price-intelligence.history-days", 30));
        return GuiBuilder.createGuiItem(Material.PAPER, Lang.getNoPrefix("marketplace_price_title"), List.of(
                Lang.getNoPrefix("marketplace_price_lore").replace("%days%", String.valueOf(days)),
                Lang.getNoPrefix("marketplace_price_create_lore")));
    }

    /**
     * Builds one order icon with at most one action, chosen in this priority: collect, return,
     * cancel, deliver, accept. An order that matches none of these stays a plain item, so clicking
     * it does nothing. A player who fails the job requirement sees a locked line instead of
     * accept.
     */
    private ItemStack orderItem(Player player, ProfessionOrder order) {
        List<String> lore = new ArrayList<>();
        lore.add(Lang.getNoPrefix("marketplace_order_id").replace("%id%", String.valueOf(order.id)));
        if (order.isCompanyOrder()) lore.add(Lang.getNoPrefix("marketplace_order_company").replace("%company%", order.companyName));
        else lore.add(Lang.getNoPrefix("marketplace_order_creator").replace("%player%", name(order.creator)));
        lore.add(Lang.getNoPrefix("marketplace_order_reward").replace("%reward%", plugin.getEcon().format(order.reward)));
        lore.add(Lang.getNoPrefix("marketplace_order_unit_price").replace("%price%", plugin.getEcon().format(order.reward / Math.max(1, order.requestedAmount))));
        appendPriceLore(lore, order);
        if (order.hasJobRequirement()) {
            lore.add(Lang.getNoPrefix("marketplace_order_required_job").replace("%job%", jobDisplay(order.requiredJob))
                    .replace("%level%", String.valueOf(order.requiredLevel)));
        }
        lore.add("");
        lore.add(Lang.getNoPrefix("marketplace_order_progress")
                .replace("%current%", String.valueOf(order.deliveredAmount)).replace("%target%", String.valueOf(order.requestedAmount)));
        lore.add("§a" + ProgressBarUtil.bar(order.deliveredAmount, order.requestedAmount));
        lore.add(Lang.getNoPrefix("marketplace_order_status").replace("%status%", Lang.getNoPrefix("marketplace_status_" + order.status.name().toLowerCase(Locale.ROOT))));
        if (order.worker != null) lore.add(Lang.getNoPrefix("marketplace_order_worker").replace("%player%", name(order.worker)));
        lore.add("");

        String action = null;
        UUID uuid = player.getUniqueId();
        if (order.status == ProfessionOrderStatus.COMPLETED && order.availableToCollect() > 0 && canCollectOrder(player, order)) {
            lore.add(Lang.getNoPrefix("marketplace_click_collect"));
            action = "marketplace_collect:" + order.id;
        } else if (uuid.equals(order.worker) && order.status == ProfessionOrderStatus.EXPIRED && order.availableToCollect() > 0) {
            lore.add(Lang.getNoPrefix("marketplace_click_return"));
            action = "marketplace_collect:" + order.id;
        } else if (order.status == ProfessionOrderStatus.OPEN && canCancelOrder(player, order)) {
            lore.add(Lang.getNoPrefix("marketplace_click_cancel"));
            action = "marketplace_cancel:" + order.id;
        } else if (uuid.equals(order.worker) && order.status == ProfessionOrderStatus.ACCEPTED) {
            lore.add(Lang.getNoPrefix("marketplace_click_deliver"));
            action = "marketplace_deliver:" + order.id;
        } else if (!isOwnOrder(player, order) && order.status == ProfessionOrderStatus.OPEN && !expired(order)) {
            if (meetsRequirement(player, order, false)) {
                lore.add(Lang.getNoPrefix("marketplace_click_accept"));
                action = "marketplace_accept:" + order.id;
            } else {
                lore.add(Lang.getNoPrefix("marketplace_requirement_locked")
                        .replace("%job%", jobDisplay(order.requiredJob)).replace("%level%", String.valueOf(order.requiredLevel)));
            }
        }

        // The title prefix marks company orders first, then job-restricted orders; anything else
        // gets a plain colour.
        String prefix = order.isCompanyOrder() ? "§bCompany §8• §f" : order.hasJobRequirement() ? "§6Job §8• §f" : "§6";
        String title = prefix + order.requestedAmount + "x " + prettify(order.material.name());
        return action == null ? GuiBuilder.createGuiItem(order.material, title, lore)
                : GuiBuilder.createActionItem(plugin, order.material, title, action, lore.toArray(String[]::new));
    }

    /**
     * The same price comparison as sendPriceInsight, written into the item's lore instead of a
     * chat message.
     */
    private void appendPriceLore(List<String> lore, ProfessionOrder order) {
        if (!plugin.getConfigManager().getMarketplace().getBoolean("price-intelligence.enabled", true)) return;
        int days = Math.max(1, plugin.getConfigManager().getMarketplace().getInt("price-intelligence.history-days", 30));
        int sales = plugin.getDataManager().getAuctionSaleCount(order.material, days);
        double average = plugin.getDataManager().getAverageAuctionUnitPrice(order.material, days);
        if (sales <= 0 || average <= 0.0D) {
            lore.add(Lang.getNoPrefix("marketplace_order_market_no_data"));
            return;
        }
        double offer = order.reward / Math.max(1, order.requestedAmount);
        double difference = ((offer - average) / average) * 100.0D;
        lore.add(Lang.getNoPrefix("marketplace_order_market_average").replace("%average%", plugin.getEcon().format(average)));
        lore.add(Lang.getNoPrefix("marketplace_order_market_difference").replace("%difference%", signedPercent(difference)));
    }

    /**
     * Reads rank thresholds from config, lowercases the keys, floors negatives at 0 and sorts
     * ascending. The built-in list is used only when the section is missing or empty. The list is
     * rebuilt on every call.
     */
    private List<Rank> ranks() {
        YamlConfiguration config = plugin.getConfigManager().getMarketplace();
        ConfigurationSection section = config.getConfigurationSection("reputation.ranks");
        List<Rank> ranks = new ArrayList<>();
        if (section != null) for (String key : section.getKeys(false))
            ranks.add(new Rank(key.toLowerCase(Locale.ROOT), Math.max(0, section.getLong(key))));
        if (ranks.isEmpty()) return List.of(
                new Rank("newcomer", 0), new Rank("trader", 100),
                new Rank("merchant", 500), new Rank("professional", 1500), new Rank("elite_supplier", 5000));
        ranks.sort(Comparator.comparingLong(Rank::threshold));
        return ranks;
    }

    /**
     * Walks the ranks in ascending order and keeps the last one whose threshold is reached; the
     * first rank is returned even when the points fall below its threshold.
     */
    private Rank currentRank(long points) {
        Rank current = ranks().get(0);
        for (Rank rank : ranks()) if (points >= rank.threshold()) current = rank;
        else break;
        return current;
    }

    /**
     * Returns the first rank whose threshold is strictly above the points, or null at the top
     * rank.
     */
    private Rank nextRank(long points) {
        for (Rank rank : ranks()) if (rank.threshold() > points) return rank;
        return null;
    }

    /**
     * Uses a lang entry when one exists. A translation that starts with the missing-lang marker
     * counts as absent, and the raw rank key is prettified instead.
     */
    private String rankDisplay(Rank rank) {
        if (rank == null) return "-";
        String key = "marketplace_rank_" + rank.key();
        String translated = Lang.getNoPrefix(key);
        return translated.startsWith("§cMissing Lang:") ? prettify(rank.key()) : translated;
    }

    private String jobDisplay(String key) {
        return JobRegistry.byKey(key).map(JobDefinition::displayName).orElseGet(() -> prettify(key));
    }

    /**
     * Counts only items similar to a plain stack of the material, so items with custom names,
     * enchantments or other meta are neither counted nor taken. Only storage contents are scanned.
     */
    private int countMaterial(Player player, Material material) {
        int count = 0;
        ItemStack plain = new ItemStack(material);
        for (ItemStack stack : player.getInventory().getStorageContents()) {
            if (stack != null && stack.getAmount() > 0 && stack.isSimilar(plain)) count += stack.getAmount();
        }
        return count;
    }

    /**
     * Takes items slot by slot until the amount is met, then writes the changed array back. The
     * count is checked first, so nothing is removed when there is not enough.
     */
    private boolean removeMaterial(Player player, Material material, int amount) {
        if (countMaterial(player, material) < amount) return false;
        int remaining = amount;
        ItemStack plain = new ItemStack(material);
        ItemStack[] contents = player.getInventory().getStorageContents();
        for (int i = 0; i < contents.length && remaining > 0; i++) {
            ItemStack stack = contents[i];
            if (stack == null || !stack.isSimilar(plain)) continue;
            int take = Math.min(stack.getAmount(), remaining);
            stack.setAmount(stack.getAmount() - take);
            if (stack.getAmount() <= 0) contents[i] = null;
            remaining -= take;
        }
        player.getInventory().setStorageContents(contents);
        return remaining == 0;
    }

    /**
     * First works out the free room: each empty slot holds a full stack, and each similar stack
     * holds the rest up to the max stack size. It then adds at most that many, in stack-sized
     * chunks, stopping at the first partial insert, and returns the number inserted. Example: max
     * stack 64, two empty slots and a stack of 50 give a capacity of 142.
     */
    private int giveToInventory(Player player, Material material, int amount) {
        if (player == null || material == null || amount <= 0) return 0;
        ItemStack plain = new ItemStack(material);
        int maxStack = Math.max(1, material.getMaxStackSize());
        long capacity = 0L;
        for (ItemStack stack : player.getInventory().getStorageContents()) {
            if (stack == null || stack.getType() == Material.AIR) capacity += maxStack;
            else if (stack.isSimilar(plain)) capacity += Math.max(0, maxStack - stack.getAmount());
        }
        int toGive = (int) Math.min(amount, capacity);
        int remaining = toGive;
        while (remaining > 0) {
            int stackSize = Math.min(maxStack, remaining);
            Map<Integer, ItemStack> leftovers = player.getInventory().addItem(new ItemStack(material, stackSize));
            int notInserted = leftovers.values().stream().mapToInt(ItemStack::getAmount).sum();
            int inserted = stackSize - notInserted;
            remaining -= inserted;
            if (inserted <= 0 || notInserted > 0) break;
        }
        return toGive - remaining;
    }

    /**
     * Fills the inventory first; whatever does not fit is dropped at the player's location in
     * max-size stacks, so no items are lost.
     */
    private void giveOrDrop(Player player, Material material, int amount) {
        int inserted = giveToInventory(player, material, amount);
        int remaining = Math.max(0, amount - inserted);
        int maxStack = Math.max(1, material.getMaxStackSize());
        while (remaining > 0) {
            int stackSize = Math.min(maxStack, remaining);
            player.getWorld().dropItemNaturally(player.getLocation(), new ItemStack(material, stackSize));
            remaining -= stackSize;
        }
    }

    /**
     * OPEN and ACCEPTED are the states that hold escrow and count toward the open-order caps.
     */
    private boolean active(ProfessionOrder order) {
        return order.status == ProfessionOrderStatus.OPEN || order.status == ProfessionOrderStatus.ACCEPTED;
    }

    /**
     * Also true at the exact deadline millisecond.
     */
    private boolean expired(ProfessionOrder order) {
        return order.expiresAt <= System.currentTimeMillis();
    }

    private String normalizeFilter(String filter) {
        String normalized = filter == null ? "all" : filter.toLowerCase(Locale.ROOT);
        return FILTERS.contains(normalized) ? normalized : "all";
    }

    /**
     * Falls back to the first 8 characters of the UUID when the server has no name for the player.
     */
    private String name(UUID uuid) {
        String name = Bukkit.getOfflinePlayer(uuid).getName();
        return name == null ? uuid.toString().substring(0, 8) : name;
    }

    private Long parseId(String action) {
        int i = action.lastIndexOf(':');
        if (i < 0) return null;
        try { return Long.parseLong(action.substring(i + 1)); } catch (NumberFormatException ex) { return null; }
    }

    private static Long parseLong(String value, long fallback) {
        try { return Long.parseLong(value); } catch (NumberFormatException ex) { return fallback; }
    }

    /**
     * Treats a negative left as 0, ignores a non-positive right, and clamps the sum at
     * Long.MAX_VALUE.
     */
    private static long saturatingAdd(long left, long right) {
        if (left < 0L) left = 0L;
        if (right <= 0L) return left;
        if (Long.MAX_VALUE - left < right) return Long.MAX_VALUE;
        return left + right;
    }

    /**
     * Always signed with one decimal in US format: 25 gives "+25.0%" and -3.14 gives "-3.1%".
     * Non-finite values show as 0.0%.
     */
    private static String signedPercent(double value) {
        if (!Double.isFinite(value)) return "0.0%";
        return String.format(Locale.US, "%+.1f%%", value);
    }

    /**
     * Title-cases enum-style names, so "IRON_INGOT" becomes "Iron Ingot"; hyphens also become
     * spaces. Null or blank input gives "-".
     */
    private static String prettify(String raw) {
        if (raw == null || raw.isBlank()) return "-";
        String v = raw.toLowerCase(Locale.ROOT).replace('_', ' ').replace('-', ' ');
        StringBuilder o = new StringBuilder();
        boolean upper = true;
        for (char c : v.toCharArray()) {
            if (c == ' ') { o.append(c); upper = true; }
            else { o.append(upper ? Character.toUpperCase(c) : c); upper = false; }
        }
        return o.toString();
    }

    /**
     * The rank key used for lang lookup, and the minimum reputation points needed to hold the
     * rank.
     */
    private record Rank(String key, long threshold) {}

    /**
     * Job key and minimum level for an order; an empty job means no requirement.
     */
    private record Requirement(String job, int level) {
        boolean enabled() {
            return job != null && !job.isBlank();
        }
    }
}
