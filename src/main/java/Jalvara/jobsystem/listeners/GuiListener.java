/*
 * Handles clicks, drags and closes for the plugin's job GUIs. A screen is recognised by the
 * GuiType on its JobGuiHolder, and several screens also match on their localized title when no
 * holder is present. onInventoryClick runs as one ordered chain: it gates disabled modules,
 * cancels item movement, handles the tagged back button, dispatches global actions read from item
 * tags, offers the click to feature managers' handleClick, and then runs a per-screen branch keyed
 * on material, slot and click type. Branches change the shared DataManager records (players,
 * companies, auctions), save through savePlayerData, and reopen a GUI to redraw it. Private
 * helpers resolve job keys, price and sell potions, and map each screen to its parent.
 */
package Jalvara.jobsystem.listeners;

import Jalvara.jobsystem.JobSystem;
import Jalvara.jobsystem.commands.JobCommand;
import Jalvara.jobsystem.guis.GuiBuilder;
import Jalvara.jobsystem.guis.GuiType;
import Jalvara.jobsystem.guis.JobGuiHolder;
import Jalvara.jobsystem.managers.AchievementManager;
import Jalvara.jobsystem.managers.CityTreasuryManager;
import Jalvara.jobsystem.managers.CompanyManager;
import Jalvara.jobsystem.managers.DataManager;
import Jalvara.jobsystem.managers.LeaderboardManager;
import Jalvara.jobsystem.managers.MayorPolicyManager;
import Jalvara.jobsystem.managers.QuestManager;
import Jalvara.jobsystem.model.JobRegistry;
import Jalvara.jobsystem.utils.EconomyTransactions;
import Jalvara.jobsystem.utils.Lang;
import Jalvara.jobsystem.utils.PotionUtil;
import Jalvara.jobsystem.utils.SchedulerUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.OfflinePlayer;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;

/**
 * Keeps no per-player state of its own; everything a click changes lives in DataManager or in the
 * managers reached through the plugin.
 */
public class GuiListener implements Listener {

    /**
     * Source of every manager, config section and economy handle used below; set once in the
     * constructor.
     */
    private final JobSystem plugin;

    public GuiListener(JobSystem plugin) {
        this.plugin = plugin;
    }

    /**
     * Only company vault closes are acted on: the inventory's current contents go to closeVault
     * under the company key stored in the holder, and if the holder has no "company" string
     * nothing happens.
     */
    @EventHandler
    public void onInventoryClose(InventoryCloseEvent e) {
        JobGuiHolder holder = e.getInventory().getHolder() instanceof JobGuiHolder h ? h : null;
        // isGui already rejects a null holder, so holder is non-null inside this branch.
        if (isGui(holder, GuiType.COMPANY_VAULT) && e.getPlayer() instanceof Player p) {
            holder.string("company").ifPresent(companyKey -> plugin.getCompanyManager().closeVault(p, e.getInventory(), companyKey));
        }
    }

    /**
     * Stops drags that place items into the top (GUI) inventory of any job screen except the
     * vault, while drags that stay in the player's own inventory go through.
     */
    @EventHandler
    public void onInventoryDrag(InventoryDragEvent e) {
        JobGuiHolder holder = e.getInventory().getHolder() instanceof JobGuiHolder h ? h : null;
        if (holder == null) return;
        // A disabled module cancels every drag, the vault's included, before the vault exemption
        // below is reached.
        if (!isGuiModuleEnabled(holder.type())) {
            e.setCancelled(true);
            return;
        }
        if (holder.type() == GuiType.COMPANY_VAULT) return;
        // Raw slots below the top inventory size belong to the GUI; in a 54-slot menu raw slot 53
        // is the GUI's last slot and 54 is the player's first.
        int topSize = e.getView().getTopInventory().getSize();
        for (int raw : e.getRawSlots()) {
            if (raw < topSize) {
                e.setCancelled(true);
                return;
            }
        }
    }

    /**
     * Checks run in a fixed order and the first match returns, so a new global action or screen
     * branch must go above any earlier check that could claim the same item.
     */
    @EventHandler
    public void onInventoryClick(InventoryClickEvent e) {
        if (!(e.getWhoClicked() instanceof Player p)) return;
        // The title is only needed by the fallback matches on screens opened without a
        // JobGuiHolder.
        String title = e.getView().getTitle();
        JobGuiHolder holder = e.getInventory().getHolder() instanceof JobGuiHolder h ? h : null;
        // A click in a GUI whose module was switched off while it was open closes the menu instead
        // of acting on stale buttons.
        if (holder != null && !isGuiModuleEnabled(holder.type())) {
            e.setCancelled(true);
            p.closeInventory();
            p.sendMessage(Lang.get("cmd_feature_disabled"));
            return;
        }
        // Only the company vault lets players move items; every other job GUI is fixed-layout.
        if (holder != null && holder.type() != GuiType.COMPANY_VAULT) {
            e.setCancelled(true);
            // The event is still cancelled for clicks in the player's own inventory, which blocks
            // shift-clicks from pushing items into the GUI; such clicks are then ignored.
            if (e.getRawSlot() >= e.getView().getTopInventory().getSize()) return;
        }
        // Empty slots end handling here; vault clicks that pass this point are left uncancelled,
        // so normal item movement still works there.
        if (e.getCurrentItem() == null || e.getCurrentItem().getType() == Material.AIR) return;
        DataManager dm = plugin.getDataManager();
        UUID u = p.getUniqueId();
        // Looked up once for the whole method; every branch that reads jp relies on getJobPlayer
        // returning a record for an online player.
        DataManager.JobPlayer jp = dm.getJobPlayer(u);
        Material type = e.getCurrentItem().getType();
        int slot = e.getRawSlot();
        // The back button is checked before actions so any item tagged as back navigates to the
        // parent screen from openPreviousGui; it needs a holder because the parent is chosen by
        // the holder's type.
        if (holder != null && isBackButton(e.getCurrentItem())) {
            e.setCancelled(true);
            openPreviousGui(p, holder);
            p.playSound(p.getLocation(), Sound.UI_BUTTON_CLICK, 1.0f, 1.0f);
            return;
        }
        // getAction returns the item's tagged action or null; the "x".equals(globalAction) form
        // tolerates null, and every startsWith check below tests for null first.
        String globalAction = GuiBuilder.getAction(plugin, e.getCurrentItem());
        if ("close".equals(globalAction)) { e.setCancelled(true); p.closeInventory(); return; }
        if ("home".equals(globalAction)) { e.setCancelled(true); GuiBuilder.openJobMenu(p, plugin); return; }
        if ("open_profile".equals(globalAction)) { e.setCancelled(true); plugin.getProfileManager().open(p, p.getUniqueId()); return; }
        if ("open_contracts".equals(globalAction)) { e.setCancelled(true); plugin.getContractManager().open(p); return; }
        if ("open_profession_marketplace".equals(globalAction)) {
            e.setCancelled(true);
            // Permission is checked before the manager is looked up, so a player without access
            // gets the permission message even when the feature is off.
            if (!p.hasPermission("jobsystem.marketplace")) { p.sendMessage(Lang.get("error_no_permission")); return; }
            if (plugin.getProfessionMarketplaceManager() == null || !plugin.getProfessionMarketplaceManager().enabled()) { p.sendMessage(Lang.get("cmd_feature_disabled")); return; }
            plugin.getProfessionMarketplaceManager().open(p, 0);
            return;
        }
        if ("mayor_treasury".equals(globalAction)) { e.setCancelled(true); GuiBuilder.openMayorTreasuryMenu(p, plugin); return; }
        if ("mayor_policies".equals(globalAction)) { e.setCancelled(true); GuiBuilder.openMayorPoliciesMenu(p, plugin); return; }
        if ("mayor_powers".equals(globalAction)) { e.setCancelled(true); GuiBuilder.openMayorPowersMenu(p, plugin); return; }
        if ("mayor_statistics".equals(globalAction)) { e.setCancelled(true); GuiBuilder.openMayorStatisticsMenu(p, plugin); return; }
        if ("mayor_tax_history".equals(globalAction)) {
            e.setCancelled(true);
            // Only the current mayor may open the tax history; a missing mayor manager is treated
            // the same as not being mayor.
            if (plugin.getMayorManager() == null || !plugin.getMayorManager().isActiveMayor(p)) { p.sendMessage(Lang.get("mayor_power_denied")); return; }
            plugin.getCompanyManager().openTaxHistoryGUI(p, 0);
            return;
        }
        if ("mayor_weather".equals(globalAction)) {
            e.setCancelled(true);
            if (plugin.getMayorManager() == null || !plugin.getMayorManager().isActiveMayor(p)) { p.sendMessage(Lang.get("mayor_power_denied")); return; }
            CityTreasuryManager treasury = plugin.getCityTreasuryManager();
            // A negative, NaN or infinite configured cost falls back to 5000; trySpend takes the
            // money from the city treasury, and if it refuses nothing else happens.
            double cost = finiteNonNegative(plugin.getConfigManager().getMayor().getDouble("powers.weather-cost", 5000), 5000);
            if (treasury == null || !treasury.trySpend(CityTreasuryManager.Source.WEATHER, cost, p.getName())) {
                p.sendMessage(Lang.get("mayor_treasury_insufficient"));
                return;
            }
            // The world is captured at click time so the scheduled task starts the storm in the
            // world the mayor stood in, even if they move before it runs.
            World world = p.getWorld();
            SchedulerUtil.runGlobal(plugin, () -> world.setStorm(true));
            GuiBuilder.openMayorMenu(p, plugin);
            return;
        }
        if ("mayor_booster".equals(globalAction)) {
            e.setCancelled(true);
            if (plugin.getMayorManager() == null || !plugin.getMayorManager().isActiveMayor(p)) { p.sendMessage(Lang.get("mayor_power_denied")); return; }
            CityTreasuryManager treasury = plugin.getCityTreasuryManager();
            double cost = finiteNonNegative(plugin.getConfigManager().getMayor().getDouble("powers.booster-cost", 50_000), 50_000);
            if (treasury == null || !treasury.trySpend(CityTreasuryManager.Source.BOOSTER, cost, p.getName())) {
                p.sendMessage(Lang.get("mayor_treasury_insufficient"));
                return;
            }
            // Sets the global booster to end one hour (3,600,000 ms) from now, replacing any
            // earlier end time rather than adding to it.
            plugin.boosterEndTime = System.currentTimeMillis() + 3_600_000L;
            SchedulerUtil.broadcast(plugin, Lang.getNoPrefix("booster_active"));
            GuiBuilder.openMayorMenu(p, plugin);
            return;
        }
        // The text after "mayor_policy:" names the policy: "fishing-weekend" toggles, and any
        // other key is matched case-insensitively against NumericPolicy.key().
        if (globalAction != null && globalAction.startsWith("mayor_policy:")) {
            e.setCancelled(true);
            MayorPolicyManager policies = plugin.getMayorPolicyManager();
            if (policies == null) return;
            String key = globalAction.substring("mayor_policy:".length());
            boolean changed = false;
            if (key.equals("fishing-weekend")) changed = policies.toggleFishingWeekend(p);
            else {
                MayorPolicyManager.NumericPolicy policy = null;
                for (MayorPolicyManager.NumericPolicy candidate : MayorPolicyManager.NumericPolicy.values()) if (candidate.key().equalsIgnoreCase(key)) { policy = candidate; break; }
                if (policy != null) {
                    // Left click raises a numeric policy by one step and right click lowers it.
                    int direction = e.isRightClick() ? -1 : 1;
                    // Shift-clicking either job multiplier changes which job it targets, cycling
                    // in the click's direction, instead of changing its amount.
                    if (e.isShiftClick() && (policy == MayorPolicyManager.NumericPolicy.JOB_XP_MULTIPLIER || policy == MayorPolicyManager.NumericPolicy.JOB_MONEY_MULTIPLIER)) changed = policies.cycleJob(p, policy == MayorPolicyManager.NumericPolicy.JOB_XP_MULTIPLIER, direction);
                    else changed = policies.adjust(p, policy, direction);
                }
            }
            // The menu is redrawn only when the manager reports a change, so a refused change
            // leaves the screen as it is.
            if (changed) { p.playSound(p.getLocation(), Sound.UI_BUTTON_CLICK, 1.0f, 1.15f); GuiBuilder.openMayorPoliciesMenu(p, plugin); }
            return;
        }
        if (globalAction != null && globalAction.startsWith("mayor_event_propose:")) {
            e.setCancelled(true);
            // The event id comes after the colon; proposeEvent decides whether it is valid and the
            // powers menu is redrawn only on success.
            String eventId = globalAction.substring("mayor_event_propose:".length());
            if (plugin.getMayorPolicyManager() != null && plugin.getMayorPolicyManager().proposeEvent(p, eventId)) { p.playSound(p.getLocation(), Sound.BLOCK_NOTE_BLOCK_PLING, 0.8f, 1.2f); GuiBuilder.openMayorPowersMenu(p, plugin); }
            return;
        }
        if ("mayor_projects".equals(globalAction)) { e.setCancelled(true); GuiBuilder.openMayorProjectsMenu(p, plugin); return; }
        if (globalAction != null && globalAction.startsWith("mayor_project_start:")) {
            e.setCancelled(true);
            // Same id-after-colon pattern as event proposals; the projects menu reopens only when
            // startProject accepts the project.
            String projectId = globalAction.substring("mayor_project_start:".length());
            if (plugin.getMayorCivicManager() != null && plugin.getMayorCivicManager().startProject(p, projectId)) { p.playSound(p.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 0.8f, 1.15f); GuiBuilder.openMayorProjectsMenu(p, plugin); }
            return;
        }
        if ("mayor_referendums".equals(globalAction)) { e.setCancelled(true); GuiBuilder.openMayorReferendumsMenu(p, plugin); return; }
        if (globalAction != null && globalAction.startsWith("mayor_referendum_start:")) {
            e.setCancelled(true);
            String templateId = globalAction.substring("mayor_referendum_start:".length());
            if (plugin.getMayorCivicManager() != null && plugin.getMayorCivicManager().startReferendum(p, templateId)) { p.playSound(p.getLocation(), Sound.BLOCK_NOTE_BLOCK_PLING, 0.9f, 1.1f); GuiBuilder.openMayorReferendumsMenu(p, plugin); }
            return;
        }
        if (globalAction != null && globalAction.startsWith("mayor_referendum_vote:")) {
            e.setCancelled(true);
            String vote = globalAction.substring("mayor_referendum_vote:".length());
            // Only "yes" or "no" (any case) are counted; any other suffix leaves both conditions
            // false and the click does nothing.
            boolean yes = vote.equalsIgnoreCase("yes");
            if ((yes || vote.equalsIgnoreCase("no")) && plugin.getMayorCivicManager() != null && plugin.getMayorCivicManager().voteReferendum(p, yes)) {
                // The pitch tells the vote apart: 1.2 for yes, 0.8 for no.
                p.playSound(p.getLocation(), Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 0.9f, yes ? 1.2f : 0.8f);
                GuiBuilder.openMayorReferendumsMenu(p, plugin);
            }
            return;
        }
        if ("mayor_approval".equals(globalAction)) { e.setCancelled(true); GuiBuilder.openMayorApprovalMenu(p, plugin); return; }
        if (globalAction != null && globalAction.startsWith("mayor_approval_vote:")) {
            e.setCancelled(true);
            String rating = globalAction.substring("mayor_approval_vote:".length());
            // Accepts "approve" or "disapprove" in any case; rate() is not called for any other
            // value.
            boolean approve = rating.equalsIgnoreCase("approve");
            if ((approve || rating.equalsIgnoreCase("disapprove")) && plugin.getMayorHistoryManager() != null && plugin.getMayorHistoryManager().rate(p, approve)) {
                p.playSound(p.getLocation(), Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 0.8f, approve ? 1.2f : 0.8f);
                GuiBuilder.openMayorApprovalMenu(p, plugin);
            }
            return;
        }
        if ("mayor_history".equals(globalAction)) { e.setCancelled(true); GuiBuilder.openMayorHistoryMenu(p, plugin, 0); return; }
        // The page number follows the colon; a suffix that doesn't parse shows page 0 instead of
        // failing.
        if (globalAction != null && globalAction.startsWith("mayor_history_page:")) { e.setCancelled(true); try { GuiBuilder.openMayorHistoryMenu(p, plugin, Integer.parseInt(globalAction.substring("mayor_history_page:".length()))); } catch (NumberFormatException ignored) { GuiBuilder.openMayorHistoryMenu(p, plugin, 0); } return; }
        // A detail index that doesn't parse falls back to the history list's first page.
        if (globalAction != null && globalAction.startsWith("mayor_history_detail:")) { e.setCancelled(true); try { GuiBuilder.openMayorHistoryDetailMenu(p, plugin, Integer.parseInt(globalAction.substring("mayor_history_detail:".length()))); } catch (NumberFormatException ignored) { GuiBuilder.openMayorHistoryMenu(p, plugin, 0); } return; }

        if ("mayor_back".equals(globalAction)) {
            e.setCancelled(true);
            GuiBuilder.openMayorMenu(p, plugin);
            return;
        }
        if ("mayor_candidates".equals(globalAction)) {
            e.setCancelled(true);
            GuiBuilder.openMayorCandidatesMenu(p, plugin, 0);
            return;
        }
        if ("mayor_run".equals(globalAction)) {
            e.setCancelled(true);
            // registerCandidate decides eligibility; the menu reopens with a sound only when
            // registration succeeds.
            if (plugin.getMayorManager().registerCandidate(p)) {
                GuiBuilder.openMayorMenu(p, plugin);
                p.playSound(p.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 0.8f, 1.25f);
            }
            return;
        }
        if ("mayor_campaign_help".equals(globalAction)) {
            e.setCancelled(true);
            p.sendMessage(Lang.get("mayor_campaign_help_header"));
            p.sendMessage(Lang.getNoPrefix("mayor_campaign_help_slogan"));
            p.sendMessage(Lang.getNoPrefix("mayor_campaign_help_description"));
            p.sendMessage(Lang.getNoPrefix("mayor_campaign_help_goal"));
            return;
        }
        if (globalAction != null && globalAction.startsWith("mayor_page:")) {
            e.setCancelled(true);
            // The page number follows "mayor_page:"; a bad number shows the first page of
            // candidates.
            try { GuiBuilder.openMayorCandidatesMenu(p, plugin, Integer.parseInt(globalAction.substring("mayor_page:".length()))); }
            catch (NumberFormatException ignored) { GuiBuilder.openMayorCandidatesMenu(p, plugin, 0); }
            return;
        }
        if (globalAction != null && globalAction.startsWith("mayor_vote:")) {
            e.setCancelled(true);
            try {
                // UUID.fromString throws IllegalArgumentException on a malformed id, which the
                // catch below ignores, so a bad tag casts no vote.
                UUID candidate = UUID.fromString(globalAction.substring("mayor_vote:".length()));
                if (plugin.getMayorManager().vote(p, candidate)) {
                    // The page stored on the holder keeps the voter on the candidates page they
                    // were viewing.
                    int page = holder == null ? 0 : holder.intValue("page", 0);
                    GuiBuilder.openMayorCandidatesMenu(p, plugin, page);
                    p.playSound(p.getLocation(), Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 1.0f, 1.2f);
                }
            } catch (IllegalArgumentException ignored) {}
            return;
        }
        // Each manager's handleClick returns true when it owned the click, and the first one to
        // return true ends handling, so their order decides who wins a screen they both claim.
        if (holder != null && plugin.getProfileManager() != null && plugin.getProfileManager().handleClick(p, holder, e)) return;
        if (holder != null && plugin.getContractManager() != null && plugin.getContractManager().handleClick(p, holder, e)) return;
        if (holder != null && plugin.getProfessionMarketplaceManager() != null && plugin.getProfessionMarketplaceManager().handleClick(p, holder, e)) return;
        if (holder != null && plugin.getJobConfigEditorManager() != null && plugin.getJobConfigEditorManager().handleClick(p, holder, e)) return;
        if (holder != null && plugin.getAdminControlCenterManager() != null && plugin.getAdminControlCenterManager().handleClick(p, holder, e)) return;

        // Without a holder, the localized confirm title with its %job% placeholder removed serves
        // as a title prefix that any job name can follow.
        if (isGui(holder, GuiType.JOB_QUIT_CONFIRM) || title.startsWith(Lang.getNoPrefix("gui_job_quit_confirm_title").replace("%job%", ""))) {
            e.setCancelled(true);
            if (type == Material.LIME_CONCRETE) {
                p.closeInventory();
                // Confirmation goes through the "job confirmquit" command, which carries out the
                // quit that is pending.
                p.performCommand("job confirmquit");
            } else if (type == Material.RED_CONCRETE || type == Material.BARRIER) {
                ((JobCommand)plugin.getCommand("job").getExecutor()).cancelJobQuit(p);
                p.closeInventory();
            }
            return;
        }
        // The job key comes from a lore line beginning "TALENT_JOB:" once colours are stripped,
        // lowercased with the ROOT locale; items without that line do nothing.
        if (isGui(holder, GuiType.TALENT_JOB_SELECTOR)) {
            e.setCancelled(true);
            if (e.getCurrentItem().hasItemMeta() && e.getCurrentItem().getItemMeta().hasLore()) {
                for (String line : e.getCurrentItem().getItemMeta().getLore()) {
                    String stripped = ChatColor.stripColor(line);
                    if (stripped != null && stripped.startsWith("TALENT_JOB:")) {
                        String job = stripped.substring("TALENT_JOB:".length()).toLowerCase(Locale.ROOT);
                        plugin.getPrestigeTalentManager().openMenu(p, job);
                        p.playSound(p.getLocation(), Sound.UI_BUTTON_CLICK, 1.0f, 1.0f);
                        return;
                    }
                }
            }
            return;
        }
        // The whole event goes to the talent manager; this branch does not cancel it, though
        // clicks on a holder screen were already cancelled above.
        if (isGui(holder, GuiType.PRESTIGE_TALENTS) || title.startsWith("§5Prestige Talents - ")) {
            plugin.getPrestigeTalentManager().handleClick(e);
            return;
        }
        // A read-only view: only the barrier does anything, and it closes the inventory.
        if (isGui(holder, GuiType.ADMIN_INSPECT) || title.startsWith("§4Admin Inspect - ")) {
            e.setCancelled(true);
            if (type == Material.BARRIER) p.closeInventory();
            return;
        }
        // Items tagged with a known job are handled first, so a job icon whose material also
        // serves as a button here (gold ingot, emerald, paper) opens job handling rather than that
        // button.
        if (isGui(holder, GuiType.MAIN) || title.equals(Lang.getNoPrefix("gui_main"))) {
            e.setCancelled(true);
            String taggedJob = getTaggedJobKey(e.getCurrentItem());
            if (!taggedJob.isEmpty()) { handleJobClick(e, p, jp, e.getCurrentItem()); return; }

            // Decorative panes and display-only items are ignored so they don't reach the job
            // fallback at the end.
            if (type == Material.BLACK_STAINED_GLASS_PANE || type == Material.GRAY_STAINED_GLASS_PANE || type == Material.BLUE_STAINED_GLASS_PANE || type == Material.GREEN_STAINED_GLASS_PANE || type == Material.BROWN_STAINED_GLASS_PANE || type == Material.END_CRYSTAL || type == Material.PLAYER_HEAD) return;

            // More jobs opens either from its action tag or from the arrow material.
            if (isGuiAction(e.getCurrentItem(), "more_jobs") || type == Material.ARROW) {
                GuiBuilder.openMoreJobsMenu(p, plugin);
                p.playSound(p.getLocation(), Sound.UI_BUTTON_CLICK, 1.0f, 1.0f);
            }
            else if (type == Material.GOLD_INGOT) {
                if (!p.hasPermission("jobsystem.daily")) { p.sendMessage(Lang.get("error_no_permission")); return; }
                ((JobCommand)plugin.getCommand("job").getExecutor()).claimDaily(p, plugin);
                p.closeInventory();
            }
            else if (type == Material.WRITABLE_BOOK) { GuiBuilder.openQuestMenu(p, plugin); }
            else if (type == Material.NETHER_STAR) {
                if (!p.hasPermission("jobsystem.achievements")) { p.sendMessage(Lang.get("error_no_permission")); return; }
                GuiBuilder.openAchievementsMenu(p, plugin);
            }
            else if (type == Material.GOLDEN_APPLE) { p.closeInventory(); p.performCommand("job top company"); }
            else if (type == Material.GOLDEN_HORSE_ARMOR) { GuiBuilder.openAH(p, plugin, 0); }
            else if (type == Material.EMERALD && plugin.getConfigManager().getGui().getBoolean("features.employee.enabled", true)) {
                if (!p.hasPermission("jobsystem.employee")) { p.sendMessage(Lang.get("error_no_permission")); return; }
                // A negative or non-finite configured price falls back to 10000.
                double eCost = plugin.getConfigManager().getSettings().getDouble("employee-cost", 10000.0);
                if (!Double.isFinite(eCost) || eCost < 0) eCost = 10000.0;
                // The balance is checked first, but withdraw can still fail, so employees is
                // increased only after a successful withdrawal and then saved.
                if (plugin.getEcon().getBalance(p) >= eCost) {
                    if (!EconomyTransactions.withdraw(plugin, p, eCost)) {
                        p.sendMessage(Lang.get("error_economy_transaction_failed"));
                        return;
                    }
                    jp.employees++;
                    dm.savePlayerData();
                    p.sendMessage(Lang.get("employee_bought").replace("%cost%", plugin.getEcon().format(eCost)));
                    GuiBuilder.openJobMenu(p, plugin);
                } else { p.sendMessage(Lang.get("error_no_money")); }
            }
            else if (type == Material.BEACON && plugin.getConfigManager().getGui().getBoolean("features.companies.enabled", true)) { 
                if (!p.hasPermission("jobsystem.company.use")) { p.sendMessage(Lang.get("error_no_permission")); return; }
                // An empty company string means the player belongs to no company, so they get the
                // usage hint instead of the company menu.
                if (!jp.company.isEmpty()) plugin.getCompanyManager().openMainGUI(p);
                else p.sendMessage(Lang.get("cmd_comp_usage")); 
            }
            else if (type == Material.PAPER && plugin.getConfigManager().getGui().getBoolean("features.stocks.enabled", true)) { 
                if (!p.hasPermission("jobsystem.stocks")) { p.sendMessage(Lang.get("error_no_permission")); return; }
                plugin.getCompanyManager().openStockMarket(p); 
            }
            else if (type == Material.GOLD_BLOCK && plugin.getConfigManager().getGui().getBoolean("features.mayor.enabled", true)) { 
                if (!p.hasPermission("jobsystem.mayor")) { p.sendMessage(Lang.get("error_no_permission")); return; }
                GuiBuilder.openMayorMenu(p, plugin); 
            }
            else if (type == Material.ENDER_CHEST && plugin.getConfigManager().getGui().getBoolean("features.bank.enabled", true)) { 
                if (!p.hasPermission("jobsystem.bank")) { p.sendMessage(Lang.get("error_no_permission")); return; }
                GuiBuilder.openBankMenu(p, plugin); 
            }
            else if (type == Material.WITHER_SKELETON_SKULL && plugin.getConfigManager().getGui().getBoolean("features.blackmarket.enabled", true)) { 
                if (!plugin.isModuleEnabled("black-market")) { p.sendMessage(Lang.get("cmd_feature_disabled")); return; }
                if (!p.hasPermission("jobsystem.blackmarket")) { p.sendMessage(Lang.get("error_no_permission")); return; }
                // The black market opens only while the world's time is within ticks 13000 to
                // 23000, both ends included.
                if (p.getWorld().getTime() >= 13000L && p.getWorld().getTime() <= 23000L) GuiBuilder.openBlackMarket(p, plugin);
                else p.sendMessage(Lang.get("cmd_only_night")); 
            }
            else if (type == Material.SUNFLOWER) { 
                if (!p.hasPermission("jobsystem.market")) { p.sendMessage(Lang.get("error_no_permission")); return; }
                GuiBuilder.openMarketMenu(p, plugin); 
            }
            else {
                // Any other item is looked up as a job icon by its material; getJobKey returns ""
                // for unrelated items, which handleJobClick ignores.
                handleJobClick(e, p, jp, e.getCurrentItem());
            }
        }
        else if (isGui(holder, GuiType.MORE_JOBS) || title.equals(Lang.getNoPrefix("gui_more_jobs"))) {
            e.setCancelled(true);
            // Tagged job icons win first; panes are ignored; every remaining item is tried as a
            // job by material.
            if (!getTaggedJobKey(e.getCurrentItem()).isEmpty()) { handleJobClick(e, p, jp, e.getCurrentItem()); return; }
            if (type == Material.BLACK_STAINED_GLASS_PANE || type == Material.PURPLE_STAINED_GLASS_PANE || type == Material.GRAY_STAINED_GLASS_PANE) return;
            handleJobClick(e, p, jp, e.getCurrentItem());
        }
        else if (isGui(holder, GuiType.STATISTICS)) {
            e.setCancelled(true);
            // The arrow returns to the main job menu; every other click is only cancelled.
            if (type == Material.ARROW) GuiBuilder.openJobMenu(p, plugin);
        }
        else if (isGui(holder, GuiType.BOOSTERS)) {
            e.setCancelled(true);
            // Only the clock in slot 48 does anything, and it rebuilds the boosters menu.
            if (slot == 48 && type == Material.CLOCK) {
                GuiBuilder.openBoostersMenu(p, plugin);
                p.playSound(p.getLocation(), Sound.UI_BUTTON_CLICK, 1.0f, 1.15f);
            }
        }
        else if (isGui(holder, GuiType.BANK) || title.equals(Lang.getNoPrefix("gui_bank"))) {
            e.setCancelled(true);
            if (type == Material.BLACK_STAINED_GLASS_PANE || type == Material.GOLD_BLOCK) return;
            // In vault-mirror mode the deposit and withdraw dyes only send an explanation message,
            // and the ingot and redstone buttons below are never reached.
            if (plugin.getBankManager().isVaultMirror()) {
                if (type == Material.LIME_DYE || type == Material.GRAY_DYE) p.sendMessage(Lang.get("bank_vault_mirror_click"));
                return;
            }
            // The chosen action is stored as a string on the player record and the menu closes;
            // the record keeps it after this handler returns.
            if (type == Material.GOLD_INGOT) { jp.bankAction = "deposit"; p.closeInventory(); p.sendMessage(Lang.get("bank_type_deposit")); }
            else if (type == Material.REDSTONE) { jp.bankAction = "withdraw"; p.closeInventory(); p.sendMessage(Lang.get("bank_type_withdraw")); }
        }
        else if (isGui(holder, GuiType.BLACKMARKET) || title.equals(Lang.getNoPrefix("gui_blackmarket"))) {
            e.setCancelled(true);
            if (type == Material.LEATHER_BOOTS) {
                // The menu closes only when the smuggle manager reports the run started.
                if (plugin.getSmuggleManager().start(p)) p.closeInventory();
            } else if (type == Material.TNT) {
                // Sabotage requires a company; a player without one gets no response.
                if (jp.company.isEmpty()) return;
                plugin.getCompanyManager().openSabotageMenu(p);
            } else if (slot >= 0 && slot < 3) {
                Material req = plugin.getFeatureManager().blackMarketItems[slot];
                if (req != null && type == req) {
                    if (p.getInventory().contains(req, 1)) {
                        double salePrice = plugin.getFeatureManager().blackMarketPrices[slot];
                        // The payment is made before the item is removed, so a failed deposit or a
                        // negative or non-finite price leaves the inventory untouched.
                        if (!Double.isFinite(salePrice) || salePrice < 0 || !EconomyTransactions.deposit(plugin, p, salePrice)) {
                            p.sendMessage(Lang.get("error_economy_transaction_failed"));
                            return;
                        }
                        p.getInventory().removeItem(new ItemStack(req, 1));
                        p.sendMessage(Lang.get("blackmarket_sell"));
                        p.playSound(p.getLocation(), Sound.ENTITY_VILLAGER_TRADE, 1f, 1f);
                        p.closeInventory();
                    } else { p.sendMessage(Lang.get("bm_missing_item").replace("%item%", req.name())); p.playSound(p.getLocation(), Sound.ENTITY_VILLAGER_NO, 1f, 1f); }
                }
            }
        }
        else if (isGui(holder, GuiType.COMPANY_SABOTAGE) || title.equals(Lang.getNoPrefix("gui_company_sabotage"))) {
            e.setCancelled(true);
            if (type == Material.TNT) {
                // Only the owner of the player's own company can sabotage, and only while its bank
                // holds at least 250,000.
                DataManager.Company ownC = dm.companies.get(jp.company);
                if (ownC == null) return;
                if (!ownC.roles.getOrDefault(u, "MEMBER").equals("OWNER")) return;
                if (ownC.bank < 250000.0) return;
                if (e.getCurrentItem() == null || e.getCurrentItem().getItemMeta() == null) return;
                // The target company is found by the clicked item's display name with colours
                // stripped; an unknown name costs nothing.
                String targetCompName = ChatColor.stripColor(e.getCurrentItem().getItemMeta().getDisplayName());
                DataManager.Company targetC = dm.getCompany(targetCompName);
                if (targetC != null) {
                    // The attacker pays 250,000 from the company bank and the target is marked
                    // sabotaged for 24 hours (86,400,000 ms).
                    ownC.bank -= 250000.0;
                    targetC.sabotagedUntil = System.currentTimeMillis() + 86400000L;
                    p.sendMessage(Lang.get("msg_sabotaged"));
                    p.closeInventory();
                }
            }
        }
        else if (isGui(holder, GuiType.SKILLS) || title.startsWith(Lang.getNoPrefix("gui_skills"))) {
            e.setCancelled(true);
            // The job key comes from the holder, or else from the part of the title after " - ".
            String job = holder != null ? holder.string("job").orElse(title.split(" - ")[1]) : title.split(" - ")[1];
            int lvl = dm.getLevel(jp.jobs.getOrDefault(job, 0));
            // A new six-slot array is used when the job has no skills yet; it is stored by the put
            // below only if an upgrade happens.
            int[] sk = jp.skills.getOrDefault(job, new int[]{0, 0, 0, 0, 0, 0});
            int totalSkills = sk[0] + sk[1] + sk[2] + sk[3] + sk[4] + sk[5];
            // One point is earned every five levels, using integer division; at level 23 the
            // player has 4 points, and with 3 spent, 1 remains.
            int avail = lvl / 5 - totalSkills;
            if (avail > 0) {
                boolean upgraded = false;
                // Slots 11, 13 and 15 hold the first-tier skills; each button needs its slot and
                // its material to match before a point is spent.
                if (slot == 11 && type == Material.GOLD_INGOT) { sk[0]++; upgraded = true; }
                else if (slot == 13 && type == Material.EXPERIENCE_BOTTLE) { sk[1]++; upgraded = true; }
                else if (slot == 15 && type == Material.ENCHANTED_BOOK) { sk[2]++; upgraded = true; }
                // Second-tier skills need five points in the matching first-tier skill.
                else if (slot == 29 && type == Material.GOLD_BLOCK && sk[0] >= 5) { sk[3]++; upgraded = true; }
                else if (slot == 31 && type == Material.LAPIS_BLOCK && sk[1] >= 5) { sk[4]++; upgraded = true; }
                else if (slot == 33 && type == Material.BOOKSHELF && sk[2] >= 5) { sk[5]++; upgraded = true; }
                // Existing arrays are changed in place, and the put stores a newly created array;
                // the menu reopens to show the new counts.
                if (upgraded) {
                    jp.skills.put(job, sk);
                    p.playSound(p.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 1f, 2f);
                    GuiBuilder.openSkillMenu(p, job, plugin);
                } else if (type == Material.BARRIER) {
                    p.playSound(p.getLocation(), Sound.ENTITY_VILLAGER_NO, 1f, 1f);
                }
            } else {
                // With no points left, any click in the skill menu gives the refusal sound.
                p.playSound(p.getLocation(), Sound.ENTITY_VILLAGER_NO, 1f, 1f);
            }
        }
        else if (isGui(holder, GuiType.COMPANY_MAIN) || title.equals(Lang.getNoPrefix("gui_company_main"))) {
            e.setCancelled(true);
            // Decorative panes and the emerald block are display items; if the player's company
            // record is missing, clicks do nothing.
            if (type == Material.BLACK_STAINED_GLASS_PANE || type == Material.GRAY_STAINED_GLASS_PANE || type == Material.EMERALD_BLOCK) return;
            DataManager.Company c = dm.companies.get(jp.company);
            if (c == null) return;
            
            // These checks are separate ifs rather than an else chain, but each tests a different
            // material, so at most one runs per click.
            if (type == Material.CHEST) { if (c.hasPerm(u, "vault")) plugin.getCompanyManager().openVault(p); else p.sendMessage(Lang.get("cmd_comp_noperm_role")); }
            if (type == Material.WRITABLE_BOOK) { if (c.hasPerm(u, "contracts")) plugin.getCompanyManager().openContractsGUI(p); else p.sendMessage(Lang.get("cmd_comp_noperm_role")); }
            if (type == Material.NETHER_STAR) plugin.getCompanyManager().openCompanyTopGUI(p, "level");
            if (type == Material.DIAMOND) { if (c.hasPerm(u, "dividends")) { plugin.getCompanyManager().distributeDividends(p, c); p.closeInventory(); } else p.sendMessage(Lang.get("cmd_comp_noperm_role")); }
            if (type == Material.COMPARATOR) { if (c.hasPerm(u, "upgrade") || c.hasPerm(u, "hq")) plugin.getCompanyManager().openSettingsGUI(p); else p.sendMessage(Lang.get("cmd_comp_noperm_role")); }
            if (type == Material.PLAYER_HEAD) plugin.getCompanyManager().openMembersGUI(p);
            // Only the owner may manage the role list, whatever the role permissions say.
            if (type == Material.NAME_TAG) { if (c.roles.getOrDefault(u, "MEMBER").equals("OWNER")) plugin.getCompanyManager().openRolesListGUI(p); else p.sendMessage(Lang.get("cmd_comp_noperm_role")); }
            if (type == Material.ENDER_PEARL) { 
                // Teleports to the stored HQ location; if none is set, the player gets an error
                // and a refusal sound.
                if (c.hq != null) {
                    p.teleport(c.hq);
                    p.playSound(p.getLocation(), Sound.ENTITY_ENDERMAN_TELEPORT, 1f, 1f);
                    p.sendMessage(Lang.get("msg_hq_welcome"));
                } else {
                    p.sendMessage(Lang.get("error_no_hq_set_cmd")); 
                    p.playSound(p.getLocation(), Sound.ENTITY_VILLAGER_NO, 1f, 1f);
                }
            }
            // A company booster costs 50,000 from the company bank and lasts two hours (7,200,000
            // ms); it needs the "booster" permission.
            if (type == Material.BLAZE_POWDER) { if(c.hasPerm(u, "booster")) { if (c.bank >= 50000.0) { c.bank -= 50000.0; c.boosterEndTime = System.currentTimeMillis() + 7200000L; dm.savePlayerData(); p.playSound(p.getLocation(), Sound.ENTITY_ENDER_DRAGON_GROWL, 1f, 1f); SchedulerUtil.broadcast(plugin, Lang.get("msg_booster_activated").replace("%comp%", c.name)); p.closeInventory(); } else p.sendMessage(Lang.get("error_booster_money")); } else p.sendMessage(Lang.get("cmd_comp_noperm_role")); }
            // The owner moves 10 of their own shares onto the market and must hold more than 10,
            // so at least one stays with them (11 becomes 1); a share price of zero or less is set
            // to 10,000.
            if (type == Material.PAPER && c.owner.equals(u)) { if(c.shares.getOrDefault(u, 0) > 10) { c.shares.put(u, c.shares.get(u) - 10); c.sharesForSale += 10; plugin.getCompanyManager().addCompanyLog(c, p.getName() + " issued 10 company shares"); if(c.sharePrice <= 0) c.sharePrice = 10000.0; dm.savePlayerData(); p.sendMessage(Lang.get("msg_shares_issued")); p.playSound(p.getLocation(), Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 1f, 1f); plugin.getCompanyManager().openMainGUI(p); } else p.sendMessage(Lang.get("cmd_comp_cant_sell_last")); }
            if (type == Material.TNT) { plugin.getCompanyManager().openSabotageMenu(p); }
            if (type == Material.BOOK) { plugin.getCompanyManager().openLogsGUI(p); }
            if (type == Material.FILLED_MAP) { plugin.getCompanyManager().openCompanyStatisticsGUI(p); }
            
        }
        else if (isGui(holder, GuiType.COMPANY_STATISTICS) || title.equals(Lang.getNoPrefix("gui_company_statistics"))) {
            e.setCancelled(true);
            // Only the barrier does anything here, returning to the company main menu.
            if (type == Material.BARRIER) plugin.getCompanyManager().openMainGUI(p);
        }
        else if (isGui(holder, GuiType.COMPANY_MEMBERS) || title.equals(Lang.getNoPrefix("gui_company_members"))) {
            e.setCancelled(true);
            DataManager.Company c = dm.companies.get(jp.company);
            if (c == null) return;
            // The barrier returns to the main company menu before any owner check.
            if (type == Material.BARRIER) { plugin.getCompanyManager().openMainGUI(p); return; }
            if (type == Material.PLAYER_HEAD) {
                // Only the owner can act on members; for everyone else the member list is
                // view-only.
                if (!c.roles.getOrDefault(u, "MEMBER").equals("OWNER")) return;
                if (e.getCurrentItem() == null || e.getCurrentItem().getItemMeta() == null) return;
                String targetName = ChatColor.stripColor(e.getCurrentItem().getItemMeta().getDisplayName());
                OfflinePlayer targetOff = null;
                // The clicked head's name is matched against the names of the company's members;
                // members whose name is unknown are skipped, and a name that matches nobody does
                // nothing.
                for (UUID memUUID : c.members) { OfflinePlayer op = Bukkit.getOfflinePlayer(memUUID); if (op.getName() != null && op.getName().equals(targetName)) { targetOff = op; break; } }
                if (targetOff == null) return;
                UUID tUuid = targetOff.getUniqueId(); String tRole = c.roles.getOrDefault(tUuid, "MEMBER");
                // Left click opens role assignment for anyone but the owner; shift-right kicks
                // when the clicker has the "kick" permission.
                if (e.getClick() == ClickType.LEFT) { if (!tRole.equals("OWNER")) plugin.getCompanyManager().openRoleAssignGUI(p, tUuid); }
                else if (e.getClick() == ClickType.SHIFT_RIGHT) {
                    if (c.hasPerm(u, "kick")) {
                        // The clicker can never kick themself or the owner.
                        if (!tUuid.equals(u) && !tRole.equals("OWNER")) {
                            // The kicked player is removed from the member set and role map, has
                            // activity data cleared and their company set to empty, and the member
                            // cache is rebuilt after those changes, before saving.
                            c.members.remove(tUuid); c.roles.remove(tUuid); plugin.getCompanyManager().clearMemberActivityData(c, tUuid); plugin.getDataManager().getJobPlayer(tUuid).company = ""; plugin.getDataManager().rebuildCompanyMemberCache(); dm.savePlayerData(); p.playSound(p.getLocation(), Sound.ENTITY_WITHER_DEATH, 1f, 1f); plugin.getCompanyManager().openMembersGUI(p);
                        }
                    } else p.sendMessage(Lang.get("cmd_comp_noperm_role"));
                }
            }
        }
        else if (isGui(holder, GuiType.COMPANY_ROLE_ASSIGN) || title.equals(Lang.getNoPrefix("gui_company_role_assign"))) {
            e.setCancelled(true);
            if (type == Material.BARRIER) { plugin.getCompanyManager().openMembersGUI(p); return; }
            if (type == Material.NAME_TAG) {
                // The target is the member recorded for this player in assigningRoleTo; if none is
                // recorded the click does nothing.
                UUID targetUuid = plugin.getCompanyManager().assigningRoleTo.get(u);
                if (targetUuid == null) return;
                if (e.getCurrentItem().getItemMeta() == null) return;
                String roleName = ChatColor.stripColor(e.getCurrentItem().getItemMeta().getDisplayName());
                DataManager.Company c = dm.companies.get(jp.company);
                // Only the owner may assign roles, and the target must still be a member, must not
                // be the clicker and must not be the owner.
                if (c == null || !c.roles.getOrDefault(u, "MEMBER").equals("OWNER")) return;
                if (!c.members.contains(targetUuid) || targetUuid.equals(u) || c.roles.getOrDefault(targetUuid, "MEMBER").equals("OWNER")) return;
                // The role name comes from the tag's display name; "OWNER" can never be assigned
                // this way.
                if (roleName == null || roleName.equalsIgnoreCase("OWNER")) return;
                c.roles.put(targetUuid, roleName); dm.savePlayerData(); p.playSound(p.getLocation(), Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 1f, 1f); plugin.getCompanyManager().openMembersGUI(p);
            }
        }
        else if (isGui(holder, GuiType.COMPANY_SETTINGS) || title.equals(Lang.getNoPrefix("gui_company_settings")) || title.equals(Lang.getNoPrefix("gui_company_settings_v2"))) {
            e.setCancelled(true);
            // Every stained glass pane colour counts as decoration, matched by the material's name
            // suffix.
            if (type.name().endsWith("_STAINED_GLASS_PANE")) return;
            DataManager.Company c = dm.companies.get(jp.company);
            if (c == null) return;
            
            if (type == Material.HOPPER) {
                if (!c.hasPerm(u, "upgrade")) { p.sendMessage(Lang.get("cmd_comp_noperm_role")); return; }
                // A negative or non-finite increment falls back to 0.05; clampRate keeps the
                // maximum between 0 and 1.
                double increment = finiteNonNegative(plugin.getConfigManager().getCompanies().getDouble("tax-rate-increment", 0.05), 0.05);
                double maxTax = clampRate(plugin.getConfigManager().getCompanies().getDouble("max-tax-rate", 0.5), 0.5);
                c.taxRate += increment;
                // The rate cycles: going past the maximum resets it to 0, so with increment 0.05
                // and max 0.5, a rate of 0.5 becomes 0.55 and then 0.0.
                if (c.taxRate > maxTax) c.taxRate = 0.0;
                dm.savePlayerData(); 
                plugin.getCompanyManager().openSettingsGUI(p);
            }
            else if (type == Material.ANVIL) {
                if (!c.hasPerm(u, "upgrade")) { p.sendMessage(Lang.get("cmd_comp_noperm_role")); return; }
                // The cost grows with level: level 3 with the default multiplier of 50,000 costs
                // 150,000; a NaN or negative product becomes Double.MAX_VALUE, which no bank can
                // pay.
                double multi = finiteNonNegative(plugin.getConfigManager().getCompanies().getDouble("upgrade-cost-multiplier", 50000.0), 50000.0);
                double cost = finiteNonNegative(c.level * multi, Double.MAX_VALUE);
                // The configured maximum level is limited to the range 1 to 50.
                int maxLevel = Math.max(1, Math.min(50, plugin.getConfigManager().getCompanies().getInt("progression.max-level", 50)));
                if (c.level >= maxLevel) { p.sendMessage(Lang.get("cmd_company_max_level")); return; }
                if (c.bank >= cost) {
                    c.bank -= cost;
                    // The upgrade adds the XP needed for the current level instead of setting the
                    // level, adding with saturation so companyXp stops at Long.MAX_VALUE rather
                    // than wrapping.
                    long requiredXp = plugin.getCompanyManager().getRequiredCompanyXp(c.level);
                    c.companyXp = c.companyXp > Long.MAX_VALUE - requiredXp ? Long.MAX_VALUE : c.companyXp + requiredXp;
                    dm.savePlayerData(); 
                    p.playSound(p.getLocation(), Sound.BLOCK_ANVIL_USE, 1f, 1f);
                    plugin.getCompanyManager().openSettingsGUI(p);
                } else { p.sendMessage(Lang.get("error_no_money")); p.playSound(p.getLocation(), Sound.ENTITY_VILLAGER_NO, 1f, 1f); }
            }
            else if (type == Material.COMPASS) { 
                if (!c.hasPerm(u, "hq")) { p.sendMessage(Lang.get("cmd_comp_noperm_role")); return; }
                // HQ is set to the player's current location, including their world.
                c.hq = p.getLocation(); dm.savePlayerData(); p.sendMessage(Lang.get("cmd_comp_hq_set")); 
                p.playSound(p.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 1f, 1f); 
                plugin.getCompanyManager().openSettingsGUI(p); 
            }
            else if (type == Material.ENCHANTED_BOOK) {
                if (!c.hasPerm(u, "upgrade")) { p.sendMessage(Lang.get("cmd_comp_noperm_role")); return; }
                List<String> specs = new ArrayList<>();
                specs.add("NONE");
                specs.addAll(JobRegistry.keys());
                // The cycle is NONE followed by every registered job; an unknown value has index
                // -1 and wraps to 0, and from the last job the next pick is NONE again, so with
                // [NONE, a, b], b goes to NONE.
                int nextIndex = (specs.indexOf(c.specialization) + 1) % specs.size();
                c.specialization = specs.get(nextIndex);
                dm.savePlayerData(); 
                plugin.getCompanyManager().openSettingsGUI(p);
            }
            else if (type == Material.GOLD_INGOT || type == Material.EMERALD) {
                // Gold ingot and emerald both lead to payroll settings, which only the company's
                // owner may open.
                if (!c.owner.equals(u)) { p.sendMessage(Lang.get("cmd_comp_owner_only")); return; }
                p.closeInventory();
                plugin.getCompanyManager().sendPayrollSettings(p, c);
            }
            else if (type == Material.REDSTONE_BLOCK) {
                if (!c.owner.equals(u)) { p.sendMessage(Lang.get("cmd_comp_disband_owner_only")); return; }
                p.closeInventory();
                // Disbanding runs through the "job company disband" command instead of deleting
                // the company here.
                p.performCommand("job company disband");
            }
            else if (type == Material.BARRIER) plugin.getCompanyManager().openMainGUI(p);
        }
        else if (isGui(holder, GuiType.COMPANY_CONTRACTS) || title.equals(Lang.getNoPrefix("gui_company_contracts"))) {
            e.setCancelled(true);
            if (type == Material.BARRIER) plugin.getCompanyManager().openMainGUI(p);
        }
        else if (isGui(holder, GuiType.COMPANY_TOP) || title.equals(Lang.getNoPrefix("gui_company_top"))) {
            e.setCancelled(true);
            if (type == Material.BARRIER) plugin.getCompanyManager().openMainGUI(p);
        }
        else if (isGui(holder, GuiType.COMPANY_ROLES_LIST) || title.equals(Lang.getNoPrefix("gui_company_roles_list"))) {
            e.setCancelled(true);
            // Barrier goes back; the emerald block closes the menu and adds the player to
            // pendingRoleCreation so the name they type next can be taken as a new role.
            if (type == Material.BARRIER) { plugin.getCompanyManager().openMainGUI(p); return; }
            if (type == Material.EMERALD_BLOCK) { 
                p.closeInventory(); plugin.getCompanyManager().pendingRoleCreation.add(p.getUniqueId()); 
                p.sendMessage(Lang.getNoPrefix("msg_type_role_name")); 
                return; 
            }
            if (type == Material.NAME_TAG) {
                // The role name is the tag's display name with colours stripped.
                String roleName = ChatColor.stripColor(e.getCurrentItem().getItemMeta().getDisplayName());
                if (e.getClick() == ClickType.SHIFT_RIGHT) {
                    // The three default roles can't be deleted; the check ignores case.
                    if (roleName.equalsIgnoreCase("MANAGER") || roleName.equalsIgnoreCase("MEMBER") || roleName.equalsIgnoreCase("OWNER")) {
                        p.sendMessage(Lang.get("error_delete_default_role")); p.playSound(p.getLocation(), Sound.ENTITY_VILLAGER_NO, 1f, 1f); return;
                    }
                    DataManager.Company c = dm.companies.get(jp.company);
                    if (c == null) return;
                    // Members who held the deleted role fall back to MEMBER.
                    c.roleList.remove(roleName);
                    for (Map.Entry<UUID, String> entry : c.roles.entrySet()) {
                        if (entry.getValue().equalsIgnoreCase(roleName)) entry.setValue("MEMBER");
                    }
                    // Only keys shaped "<role>_<perm>" with no further underscore are removed: for
                    // role "mod", "mod_kick" goes but "mod_team_kick" stays, since its last
                    // underscore is not right after "mod".
                    c.permissions.entrySet().removeIf(e1 -> e1.getKey().startsWith(roleName.toLowerCase() + "_") && e1.getKey().lastIndexOf('_') == roleName.toLowerCase().length());
                    dm.savePlayerData(); p.playSound(p.getLocation(), Sound.BLOCK_ANVIL_BREAK, 1f, 1f);
                    plugin.getCompanyManager().openRolesListGUI(p);
                } else {
                    plugin.getCompanyManager().openRoleEditGUI(p, roleName);
                }
            }
        }
        else if (isGui(holder, GuiType.COMPANY_ROLE_EDIT) || title.equals(Lang.getNoPrefix("gui_company_role_edit"))) {
            e.setCancelled(true);
            DataManager.Company c = dm.companies.get(jp.company);
            // Only the owner can edit permissions; the role being edited comes from editingRole
            // for this player.
            if (c == null || !c.roles.getOrDefault(u, "MEMBER").equals("OWNER")) return;
            if (type == Material.BARRIER) { plugin.getCompanyManager().openRolesListGUI(p); return; }
            String roleName = plugin.getCompanyManager().editingRole.get(u);
            if (roleName == null) return;
            
            String permKey = null;
            // Slots 9 to 16 and 20 to 24 each map to one permission; other slots leave permKey
            // null and nothing changes.
            if (slot == 9) permKey = "invite";
            else if (slot == 10) permKey = "kick";
            else if (slot == 11) permKey = "vault";
            else if (slot == 12) permKey = "booster";
            else if (slot == 13) permKey = "dividends";
            else if (slot == 14) permKey = "bank";
            else if (slot == 15) permKey = "hq";
            else if (slot == 16) permKey = "upgrade";
            else if (slot == 20) permKey = "stocks";
            else if (slot == 21) permKey = "contracts";
            else if (slot == 22) permKey = "disband";
            else if (slot == 23) permKey = "logs";
            else if (slot == 24) permKey = "bonus";

            if (permKey != null) {
                // Keys combine the lowercased role and the permission, such as "manager_kick"; a
                // missing key counts as false, so the first click grants it.
                String fullKey = roleName.toLowerCase() + "_" + permKey;
                boolean current = c.permissions.getOrDefault(fullKey, false);
                c.permissions.put(fullKey, !current);
                dm.savePlayerData(); p.playSound(p.getLocation(), Sound.UI_BUTTON_CLICK, 1f, 1f);
                plugin.getCompanyManager().openRoleEditGUI(p, roleName);
            }
        }
        else if (isGui(holder, GuiType.COMPANY_STOCKS) || title.equals(Lang.getNoPrefix("gui_company_stocks"))) {
            e.setCancelled(true);
            // The mode is read from the holder and is buy unless it says "sell"; the slot 45
            // toggle reopens the market in the other mode.
            boolean sellMode = holder != null && holder.string("mode").orElse("buy").equalsIgnoreCase("sell");
            if (slot == 45) {
                plugin.getCompanyManager().openStockMarket(p, !sellMode);
                p.playSound(p.getLocation(), Sound.UI_BUTTON_CLICK, 0.8f, 1.2f);
                return;
            }
            if (type == Material.PAPER) {
                if (e.getCurrentItem() == null || e.getCurrentItem().getItemMeta() == null) return;
                String displayName = ChatColor.stripColor(e.getCurrentItem().getItemMeta().getDisplayName());
                DataManager.Company targetC = null;
                // The company is found by building each company's expected display name from the
                // localized template and comparing it with the clicked name.
                for (DataManager.Company comp : dm.companies.values()) {
                    String expectedName = ChatColor.stripColor(Lang.getNoPrefix("comp_stock").replace("%name%", comp.name));
                    if (displayName.equals(expectedName)) { targetC = comp; break; }
                }
                if (targetC == null) return;
                // Shift is checked first, so any shift-click trades 5 shares; a plain right click
                // trades 10 and a left click 1.
                int requested = e.isShiftClick() ? 5 : e.isRightClick() ? 10 : 1;
                CompanyManager.ShareTradeResult result = sellMode
                        ? plugin.getCompanyManager().sellShares(p, targetC, requested)
                        : plugin.getCompanyManager().buyShares(p, targetC, requested);
                // On success the market reopens in the same mode; the sound's pitch is a little
                // lower for sells.
                if (result.success()) {
                    String message = Lang.get(result.messageKey())
                            .replace("%amount%", String.valueOf(result.amount()))
                            .replace("%company%", targetC.name)
                            .replace("%price%", plugin.getEcon().format(result.total()));
                    p.sendMessage(message);
                    p.playSound(p.getLocation(), Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 1f, sellMode ? 0.9f : 1.1f);
                    plugin.getCompanyManager().openStockMarket(p, sellMode);
                } else {
                    // In the failure message, %amount% is filled with the formatted total, the
                    // same value as %price%.
                    String message = Lang.get(result.messageKey())
                            .replace("%amount%", plugin.getEcon().format(result.total()))
                            .replace("%company%", targetC.name)
                            .replace("%price%", plugin.getEcon().format(result.total()));
                    p.sendMessage(message);
                    p.playSound(p.getLocation(), Sound.ENTITY_VILLAGER_NO, 1f, 1f);
                }
            }
        }
        else if (isGui(holder, GuiType.BP_SUB) || title.equals(Lang.getNoPrefix("gui_bp_sub"))) { 
            // Opens the rewards of the job matched by tag or by material; unrelated items do
            // nothing.
            e.setCancelled(true); String j = getJobKey(e.getCurrentItem()); 
            if (!j.isEmpty()) GuiBuilder.openRewardsMenu(p, j, plugin); 
        }
        else if (isGui(holder, GuiType.BATTLE_PASS) || title.equals(Lang.getNoPrefix("gui_bp"))) {
            e.setCancelled(true);
            if (type == Material.CHEST_MINECART) {
                if (e.getCurrentItem() == null || e.getCurrentItem().getItemMeta() == null) return;
                int lvl;
                try {
                    // The level is made from every digit in the display name, so "Level 12" gives
                    // 12; a name with no digits throws here and the click is ignored.
                    lvl = Integer.parseInt(ChatColor.stripColor(e.getCurrentItem().getItemMeta().getDisplayName()).replaceAll("[^0-9]", ""));
                } catch (NumberFormatException ignored) {
                    return;
                }
                String jobName = "";
                // The job name is what remains of the first lore line that contains the localized
                // job prefix once that prefix is removed.
                for(String str : e.getCurrentItem().getItemMeta().getLore()) { 
                    if(str.contains(Lang.getNoPrefix("bp_job").replace("%job%", ""))) { jobName = str.replace(Lang.getNoPrefix("bp_job").replace("%job%", ""), ""); break; } 
                }
                // Claims are recorded as "<job>_<level>", so job x at level 12 is "x_12"; each
                // pair can be claimed only once.
                String claimId = jobName + "_" + lvl;
                if(!jp.claimedBattlePass.contains(claimId)) { 
                    // The reward is the level times 1000 (level 12 pays 12,000), and the claim is
                    // recorded only after the deposit succeeds.
                    double reward = lvl * 1000.0;
                    if (!EconomyTransactions.deposit(plugin, p, reward)) {
                        p.sendMessage(Lang.get("error_economy_transaction_failed"));
                        return;
                    }
                    jp.claimedBattlePass.add(claimId); 
                    dm.savePlayerData(); 
                    p.closeInventory(); 
                }
            }
        }
        else if (isGui(holder, GuiType.ACHIEVEMENTS) || title.equals(Lang.getNoPrefix("gui_achievements"))) {
            e.setCancelled(true);
            // 28 achievement slots in four rows of seven, skipping the border columns; slot 19
            // gives index 7, the eighth template in list order.
            int[] achievementSlots = {10, 11, 12, 13, 14, 15, 16, 19, 20, 21, 22, 23, 24, 25, 28, 29, 30, 31, 32, 33, 34, 37, 38, 39, 40, 41, 42, 43};
            int achievementIndex = -1;
            for (int i = 0; i < achievementSlots.length; i++) {
                if (slot == achievementSlots[i]) { achievementIndex = i; break; }
            }
            if (achievementIndex < 0) return;
            AchievementManager manager = plugin.getAchievementManager();
            List<AchievementManager.AchievementTemplate> achievements = new ArrayList<>(manager.getTemplates());
            if (achievementIndex >= achievements.size()) return;
            AchievementManager.AchievementTemplate achievement = achievements.get(achievementIndex);
            // claim is tried first, and the not-ready message appears only if it fails on an
            // achievement that isn't already claimed, so clicking a claimed one is silent.
            if (!manager.claim(p, achievement.id()) && !manager.isClaimed(p.getUniqueId(), achievement.id())) {
                p.sendMessage(Lang.get("achievement_not_ready"));
                p.playSound(p.getLocation(), Sound.ENTITY_VILLAGER_NO, 1.0f, 1.0f);
            }
            GuiBuilder.openAchievementsMenu(p, plugin);
        }
        else if (isGui(holder, GuiType.QUESTS) || title.equals(Lang.getNoPrefix("gui_quests"))) {
            e.setCancelled(true);
            if (e.getCurrentItem() == null || type == Material.BLACK_STAINED_GLASS_PANE) return;
            // Slot 49 or a written book opens the story submenu.
            if (slot == 49 || type == Material.WRITTEN_BOOK) { GuiBuilder.openStorySubMenu(p, plugin); return; }
            QuestManager.Period period = null; int missionIndex = -1;
            int[] dailySlots = new int[]{10, 11, 12, 13, 14, 15, 16};
            int[] weeklySlots = new int[]{28, 29, 30, 31, 32, 33, 34};
            // Daily missions fill slots 10 to 16 and weekly ones 28 to 34, so slot 30 is weekly
            // mission index 2.
            for (int i = 0; i < dailySlots.length; i++) if (slot == dailySlots[i]) { period = QuestManager.Period.DAILY; missionIndex = i; break; }
            if (period == null) for (int i = 0; i < weeklySlots.length; i++) if (slot == weeklySlots[i]) { period = QuestManager.Period.WEEKLY; missionIndex = i; break; }
            if (period != null && missionIndex >= 0) {
                QuestManager qm = plugin.getQuestManager();
                List<QuestManager.ActiveMission> missions = qm.getMissions(p.getUniqueId(), period);
                // An index past the player's mission list, or a mission without a template, does
                // nothing.
                if (missionIndex >= missions.size()) return;
                QuestManager.ActiveMission active = missions.get(missionIndex); QuestManager.MissionTemplate mission = qm.getTemplate(active);
                if (mission == null) return;
                // Right-clicking an unfinished, unclaimed mission asks for a reroll; the menu is
                // redrawn whether or not the reroll succeeds.
                if (e.isRightClick() && !active.claimed() && active.progress() < mission.required()) {
                    if (!qm.reroll(p, period, missionIndex)) { p.sendMessage(Lang.get("mission_reroll_unavailable")); p.playSound(p.getLocation(), Sound.ENTITY_VILLAGER_NO, 1.0f, 1.0f); }
                    GuiBuilder.openQuestMenu(p, plugin); return;
                }
                // A finished, unclaimed mission is claimed on any other click; claimed or
                // unfinished missions do nothing.
                if (active.progress() >= mission.required() && !active.claimed()) {
                    if (qm.claim(p, period, missionIndex)) p.playSound(p.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 1.0f, 1.2f);
                    GuiBuilder.openQuestMenu(p, plugin); return;
                }
            }
        }
        else if (isGui(holder, GuiType.STORY_SUB) || title.equals(Lang.getNoPrefix("gui_story_sub"))) {
            e.setCancelled(true); String j = getJobKey(e.getCurrentItem());
            if (!j.isEmpty()) {
                // Stories open only for jobs the player holds; any other job icon gives the
                // refusal sound.
                if (jp.jobs.containsKey(j)) GuiBuilder.openStoryMenu(p, j, plugin);
                else p.playSound(p.getLocation(), Sound.ENTITY_VILLAGER_NO, 1f, 1f);
            }
        }
        else if (isGui(holder, GuiType.LEADERBOARD)) {
            e.setCancelled(true);
            if (holder == null) return;
            // The board key and page come from the holder and default to "level" and page 0.
            String key = holder.string("key").orElse("level");
            int page = holder.intValue("page", 0);
            // Slot 45 goes to the previous page, 53 to the next and 49 back to the job menu; the
            // page passed may be -1 when on page 0.
            if (slot == 45 && type == Material.ARROW) GuiBuilder.openLeaderboardMenu(p, plugin, key, page - 1);
            else if (slot == 53 && type == Material.ARROW) GuiBuilder.openLeaderboardMenu(p, plugin, key, page + 1);
            else if (slot == 49 && type == Material.BARRIER) GuiBuilder.openJobMenu(p, plugin);
            else if (slot >= 0 && slot < 45) {
                LeaderboardManager.Board board = plugin.getLeaderboardManager().build(key);
                // Each page shows 45 entries, so slot 3 on page 2 is entry 93; indexes outside the
                // board do nothing.
                int index = page * 45 + slot;
                if (index >= 0 && index < board.entries().size()) GuiBuilder.openStatisticsMenu(p, board.entries().get(index).uuid(), plugin);
            }
            return;
        }
        else if (isGui(holder, GuiType.REWARD_CALENDAR)) {
            e.setCancelled(true);
            int currentDay = plugin.getRewardCalendarManager().currentDay(p);
            int cycleLength = plugin.getRewardCalendarManager().cycleLength();
            int[] sevenDaySlots = new int[]{10, 11, 12, 13, 14, 15, 16};
            int clickedDay = -1;
            // Cycles of up to 7 days use slots 10 to 16; longer ones use one slot per day from
            // slot 0, showing at most 45 days, so with a 30-day cycle slot 4 is day 5.
            if (cycleLength <= 7) {
                for (int i = 0; i < sevenDaySlots.length && i < cycleLength; i++) if (slot == sevenDaySlots[i]) { clickedDay = i + 1; break; }
            } else if (slot >= 0 && slot < Math.min(cycleLength, 45)) {
                clickedDay = slot + 1;
            }
            // Only today's slot can be claimed; clicking any other day does nothing, and an
            // unmapped slot leaves clickedDay at -1.
            if (clickedDay == currentDay) {
                if (plugin.getRewardCalendarManager().claim(p)) p.playSound(p.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 1.0f, 1.15f);
                else p.playSound(p.getLocation(), Sound.ENTITY_VILLAGER_NO, 1.0f, 1.0f);
                GuiBuilder.openRewardCalendar(p, plugin);
            }
            return;
        }
        else if (isGui(holder, GuiType.MARKET) || title.equals(Lang.getNoPrefix("gui_market"))) {
            // The market screen is view-only in this listener; clicks are only cancelled.
            e.setCancelled(true);
        }
        else if (isGui(holder, GuiType.AUCTION_HOUSE) || title.startsWith(Lang.getNoPrefix("gui_ah"))) {
            // The page, sort, view, category and search filters come from the holder, with
            // defaults, and are passed unchanged when the house reopens so the browsing state is
            // kept.
            e.setCancelled(true); int page = holder != null ? holder.intValue("page", 0) : 0; String sort = holder != null ? holder.string("sort").orElse("newest") : "newest"; String view = holder != null ? holder.string("view").orElse("all") : "all"; String category = holder != null ? holder.string("category").orElse("all") : "all"; String search = holder != null ? holder.string("search").orElse("") : "";
            if (isGuiAction(e.getCurrentItem(), "prev")) { GuiBuilder.openAH(p, plugin, Math.max(0, page - 1), sort, view, category, search); return; }
            if (isGuiAction(e.getCurrentItem(), "next")) { GuiBuilder.openAH(p, plugin, page + 1, sort, view, category, search); return; }
            if (isGuiAction(e.getCurrentItem(), "refresh")) { p.playSound(p.getLocation(), Sound.BLOCK_NOTE_BLOCK_PLING, 0.55f, 1.7f); GuiBuilder.openAH(p, plugin, page, sort, view, category, search); return; }
            if (isGuiAction(e.getCurrentItem(), "sort")) {
                // Sorting cycles newest, price_low, price_high, ending, then back to newest; an
                // unknown value also goes to newest, and the page resets to 0.
                String nextSort = switch (sort) { case "newest" -> "price_low"; case "price_low" -> "price_high"; case "price_high" -> "ending"; default -> "newest"; };
                p.playSound(p.getLocation(), Sound.UI_BUTTON_CLICK, 0.7f, 1.2f);
                GuiBuilder.openAH(p, plugin, 0, nextSort, view, category, search); return;
            }
            // The view switches between the player's own listings ("mine") and all listings,
            // starting again on the first page.
            if (isGuiAction(e.getCurrentItem(), "view")) { String nextView = "mine".equals(view) ? "all" : "mine"; p.playSound(p.getLocation(), Sound.UI_BUTTON_CLICK, 0.7f, 1.2f); GuiBuilder.openAH(p, plugin, 0, sort, nextView, category, search); return; }
            if (isGuiAction(e.getCurrentItem(), "category")) {
                GuiBuilder.openAH(p, plugin, 0, sort, view, GuiBuilder.nextAuctionCategory(category), search);
                p.playSound(p.getLocation(), Sound.UI_BUTTON_CLICK, 0.7f, 1.25f); return;
            }
            if (isGuiAction(e.getCurrentItem(), "history")) { GuiBuilder.openAuctionHistory(p, plugin, 0); return; }
            // Search closes the menu and shows help; the extra message on clearing appears only
            // while a search is active.
            if (isGuiAction(e.getCurrentItem(), "search")) { p.closeInventory(); p.sendMessage(Lang.get("ah_search_help")); if (!search.isEmpty()) p.sendMessage(Lang.get("ah_search_clear_help")); return; }
            if (isBackButton(e.getCurrentItem())) { GuiBuilder.openJobMenu(p, plugin); return; }
            // A listing is recognised by the integer "auction_id" stored on its item; items
            // without it, such as fillers, do nothing.
            Integer ahId = e.getCurrentItem().getItemMeta() == null ? null : e.getCurrentItem().getItemMeta().getPersistentDataContainer().get(new NamespacedKey(plugin, "auction_id"), PersistentDataType.INTEGER);
            if (ahId == null) return;
            DataManager.AhItem targetAh = findAuction(dm, ahId);
            if (targetAh == null) { p.sendMessage(Lang.get("ah_not_found")); GuiBuilder.openAH(p, plugin, page, sort, view, category, search); return; }
            // An expire value of zero or less means the listing never expires; expired listings
            // are purged, and data is saved only if the purge removed something.
            if (targetAh.expire > 0 && targetAh.expire <= System.currentTimeMillis()) {
                if (dm.removeExpiredAuctions()) dm.savePlayerData();
                p.sendMessage(Lang.get("ah_expired")); GuiBuilder.openAH(p, plugin, page, sort, view, category, search); return;
            }
            // Buying or cancelling is never done on the first click; it goes to a confirmation
            // screen that carries the same browsing state.
            GuiBuilder.openAuctionConfirm(p, plugin, targetAh, page, sort, view, category, search);
            p.playSound(p.getLocation(), Sound.UI_BUTTON_CLICK, 0.7f, 1f);
        }
        else if (isGui(holder, GuiType.AUCTION_HISTORY)) {
            e.setCancelled(true);
            int page = holder != null ? holder.intValue("page", 0) : 0;
            if (isGuiAction(e.getCurrentItem(), "prev")) { GuiBuilder.openAuctionHistory(p, plugin, Math.max(0, page - 1)); return; }
            if (isGuiAction(e.getCurrentItem(), "next")) { GuiBuilder.openAuctionHistory(p, plugin, page + 1); return; }
            if (isBackButton(e.getCurrentItem())) { GuiBuilder.openAH(p, plugin, 0); return; }
        }
        else if (isGui(holder, GuiType.AUCTION_CONFIRM)) {
            e.setCancelled(true);
            int page = holder != null ? holder.intValue("page", 0) : 0;
            // The listing id comes from the holder; the default -1 is used when there is no
            // holder.
            int ahId = holder != null ? holder.intValue("auctionId", -1) : -1;
            String sort = holder != null ? holder.string("sort").orElse("newest") : "newest";
            String view = holder != null ? holder.string("view").orElse("all") : "all";
            String category = holder != null ? holder.string("category").orElse("all") : "all";
            String search = holder != null ? holder.string("search").orElse("") : "";
            if (isGuiAction(e.getCurrentItem(), "deny") || isBackButton(e.getCurrentItem())) { GuiBuilder.openAH(p, plugin, page, sort, view, category, search); return; }
            if (!isGuiAction(e.getCurrentItem(), "confirm")) return;
            DataManager.AhItem targetAh = findAuction(dm, ahId);
            // The listing is checked again at confirm time, because it may have been bought,
            // cancelled or expired since the confirmation screen opened.
            if (targetAh == null || (targetAh.expire > 0 && targetAh.expire <= System.currentTimeMillis())) {
                if (dm.removeExpiredAuctions()) dm.savePlayerData();
                p.sendMessage(Lang.get("ah_not_found"));
                GuiBuilder.openAH(p, plugin, page, sort, view, category, search);
                return;
            }
            // Removing the listing first reserves it; a false result means it was already gone,
            // and every later exit that does not complete a trade adds it back, except the
            // invalid-price exit.
            if (!dm.ahItems.remove(targetAh)) {
                p.sendMessage(Lang.get("ah_not_found"));
                GuiBuilder.openAH(p, plugin, page, sort, view, category, search);
                return;
            }
            // A seller confirming their own listing cancels it: they get a copy of the item back
            // and no money moves.
            if (targetAh.seller.equals(u)) {
                giveOrDrop(p, targetAh.item.clone());
                dm.savePlayerData();
                plugin.getAuditLogManager().auctionHouse(p.getName() + " cancelled auction #" + targetAh.id); p.sendMessage(Lang.get("ah_cancelled")); p.playSound(p.getLocation(), Sound.BLOCK_NOTE_BLOCK_BASS, 1f, 1f);
                GuiBuilder.openAH(p, plugin, page, sort, view, category, search);
                return;
            }
            // A listing whose price is non-finite or not positive is logged and not added back to
            // the list, then data is saved.
            if (!Double.isFinite(targetAh.price) || targetAh.price <= 0) {
                plugin.getLogger().warning("Blocked auction #" + targetAh.id + " because it has an invalid price: " + targetAh.price);
                p.sendMessage(Lang.get("ah_not_found"));
                dm.savePlayerData();
                GuiBuilder.openAH(p, plugin, page, sort, view, category, search);
                return;
            }
            // If the buyer can't afford it, the listing is restored before returning.
            if (plugin.getEcon().getBalance(p) < targetAh.price) {
                dm.ahItems.add(targetAh);
                p.sendMessage(Lang.get("error_no_money"));
                GuiBuilder.openAH(p, plugin, page, sort, view, category, search);
                return;
            }
            OfflinePlayer sellerOp = Bukkit.getOfflinePlayer(targetAh.seller);
            // Money moves in two steps: withdraw from the buyer, then deposit to the seller; if
            // the seller deposit fails, the buyer is refunded and the listing restored, and a
            // failed refund is logged as severe.
            if (!EconomyTransactions.withdraw(plugin, p, targetAh.price)) {
                dm.ahItems.add(targetAh);
                p.sendMessage(Lang.get("error_economy_transaction_failed"));
                GuiBuilder.openAH(p, plugin, page, sort, view, category, search);
                return;
            }
            if (!EconomyTransactions.deposit(plugin, sellerOp, targetAh.price)) {
                boolean refunded = EconomyTransactions.deposit(plugin, p, targetAh.price);
                dm.ahItems.add(targetAh);
                if (!refunded) plugin.getLogger().severe("Could not refund buyer " + p.getName() + " after failed auction seller payout for #" + targetAh.id);
                p.sendMessage(Lang.get("error_economy_transaction_failed"));
                GuiBuilder.openAH(p, plugin, page, sort, view, category, search);
                return;
            }
            // The item is given only after both transfers succeed, followed by the sale record and
            // a save.
            giveOrDrop(p, targetAh.item.clone());
            dm.recordAuctionSale(targetAh, p.getUniqueId());
            dm.savePlayerData();
            plugin.getAuditLogManager().auctionHouse(p.getName() + " bought auction #" + targetAh.id + " for " + targetAh.price); if (plugin.getEconomyAnalyticsManager() != null) plugin.getEconomyAnalyticsManager().recordAuctionHouseTurnover(targetAh.price); p.sendMessage(Lang.get("ah_buy_success").replace("%price%", plugin.getEcon().format(targetAh.price))); p.playSound(p.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 1f, 1f);
            // The seller is told only if online; the payment was already made either way.
            if (sellerOp.isOnline() && sellerOp.getPlayer() != null) {
                Player seller = sellerOp.getPlayer(); seller.sendMessage(Lang.get("ah_sold").replace("%player%", p.getName()).replace("%price%", plugin.getEcon().format(targetAh.price))); seller.playSound(seller.getLocation(), Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 1f, 1f);
            }
            GuiBuilder.openAH(p, plugin, page, sort, view, category, search);
        }
        else if (isGui(holder, GuiType.ALCHEMIST_SELL) || title.equals(Lang.getNoPrefix("gui_alchemist_sell"))) {
            e.setCancelled(true);
            // Every potion in the player's inventory is sold at once, then the menu is rebuilt.
            if (type == Material.EMERALD) {
                sellInventoryPotions(p);
                GuiBuilder.openAlchemySellMenu(p, plugin);
            }
        }
        else if (isGui(holder, GuiType.TAX_HISTORY) || title.startsWith(Lang.getNoPrefix("gui_tax_history"))) {
            e.setCancelled(true); int page = holder != null ? holder.intValue("page", 0) : 0;
            // Without a holder, the page is taken from the text after " - " in the title, and it
            // stays 0 if that fails.
            if (holder == null) try { page = Integer.parseInt(title.split(" - ")[1]); } catch(Exception ex) {}
            // Arrows in slots 45 and 53 page back and forward; the barrier in 49 returns to the
            // mayor menu.
            if (slot == 45 && type == Material.ARROW) plugin.getCompanyManager().openTaxHistoryGUI(p, page - 1);
            else if (slot == 53 && type == Material.ARROW) plugin.getCompanyManager().openTaxHistoryGUI(p, page + 1);
            else if (slot == 49 && type == Material.BARRIER) GuiBuilder.openMayorMenu(p, plugin);
        }
        else if (isGui(holder, GuiType.STORY) || title.startsWith(Lang.getNoPrefix("gui_story"))) {
            e.setCancelled(true);
            // Slot 26 closes the story view.
            if (slot == 26) { p.closeInventory(); return; }
            if (slot == 13 && type == Material.CHEST_MINECART) {
                // The job comes from the holder, or from the lowercased title text after " - ".
                String job = holder != null ? holder.string("job").orElse(title.split(" - ")[1].toLowerCase()) : title.split(" - ")[1].toLowerCase();
                int stage = jp.storyStage.getOrDefault(job, 0);
                QuestManager.StoryQuest sq = plugin.getQuestManager().getStoryQuest(job, stage);
                // The current stage's quest can be claimed once progress reaches its requirement;
                // if there is no quest for that stage, nothing happens.
                if (sq != null && jp.storyProgress.getOrDefault(job, 0) >= sq.required) {
                    // A money reward is paid before anything advances; a non-finite reward counts
                    // as a failed payment, so stage and progress stay unchanged.
                    if (sq.rewardMoney > 0 && (!Double.isFinite(sq.rewardMoney) || !EconomyTransactions.deposit(plugin, p, sq.rewardMoney))) {
                        p.sendMessage(Lang.get("error_economy_transaction_failed"));
                        return;
                    }
                    // The stage moves up by one and progress resets to 0 for the next quest; an
                    // item reward goes into the inventory, or is dropped if it doesn't fit.
                    jp.storyStage.put(job, stage + 1); jp.storyProgress.put(job, 0); if (sq.rewardItem != null) giveOrDrop(p, new ItemStack(sq.rewardItem));
                    dm.savePlayerData(); p.sendMessage(Lang.get("story_quest_claimed")); p.playSound(p.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 1f, 1f); p.closeInventory();
                }
            }
        }
    }

    /**
     * Returns the lowercased "job_key" tag only when JobRegistry recognises it, so stale or
     * unknown tags act like untagged items; otherwise "".
     */
    private String getTaggedJobKey(ItemStack item) {
        if (item == null || item.getType() == Material.AIR || !item.hasItemMeta()) return "";
        String tagged = item.getItemMeta().getPersistentDataContainer().get(new NamespacedKey(plugin, "job_key"), PersistentDataType.STRING);
        if (tagged == null || JobRegistry.byKey(tagged).isEmpty()) return "";
        return tagged.toLowerCase();
    }

    /**
     * The tag takes priority, and the registry's material lookup is the fallback; the result is ""
     * when neither finds a job.
     */
    private String getJobKey(ItemStack item) {
        if (item == null || item.getType() == Material.AIR) return "";
        String tagged = getTaggedJobKey(item);
        if (!tagged.isEmpty()) return tagged;
        return JobRegistry.byMaterial(item.getType()).map(j -> j.key()).orElse("");
    }

    /**
     * Joins a job the player doesn't have; for a held job, shift-left prestiges, shift-right asks
     * for quit confirmation, and any other click opens the skill menu.
     */
    private void handleJobClick(InventoryClickEvent e, Player p, DataManager.JobPlayer jp, ItemStack clickedItem) {
        String jobName = getJobKey(clickedItem);
        if (jobName.isEmpty()) return;

        if (!jp.jobs.containsKey(jobName)) {
            // With the default max-jobs of 2, a player holding one job can join a second; the new
            // job starts with a stored value of 0.
            if (jp.jobs.size() < plugin.getConfigManager().getSettings().getInt("max-jobs", 2)) {
                jp.jobs.put(jobName, 0);
                p.sendMessage(Lang.get("msg_employed").replace("%job%", jobName));
                p.playSound(p.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 1f, 1f);
                GuiBuilder.openJobMenu(p, plugin);
            } else { p.sendMessage(Lang.get("error_max_jobs")); p.playSound(p.getLocation(), Sound.ENTITY_VILLAGER_NO, 1f, 1f); }
        } else {
            if (e.getClick() == ClickType.SHIFT_LEFT) {
                if (!p.hasPermission("jobsystem.prestige")) { p.sendMessage(Lang.get("error_no_permission")); return; }
                p.closeInventory(); 
                // Prestige runs through the command, so its own rules apply; the menu closes
                // first.
                p.performCommand("job prestige " + jobName); 
            }
            else if (e.getClick() == ClickType.SHIFT_RIGHT) { 
                ((JobCommand)plugin.getCommand("job").getExecutor()).requestJobQuit(p, jobName);
            }
            else {
                if (!p.hasPermission("jobsystem.skills")) { p.sendMessage(Lang.get("error_no_permission")); return; }
                GuiBuilder.openSkillMenu(p, jobName, plugin);
            }
        }
    }

    /**
     * Sells every potion in the player's inventory in one payment and requires the alchemist job.
     */
    private void sellInventoryPotions(Player p) {
        DataManager.JobPlayer jp = plugin.getDataManager().getJobPlayer(p.getUniqueId());
        if (!jp.jobs.containsKey("alchemist")) { p.sendMessage(Lang.get("cmd_not_active")); return; }
        double total = 0;
        int sold = 0;
        List<Integer> soldSlots = new ArrayList<>();
        // Checks each slot of the player's inventory by index and remembers which slots were
        // counted so only those are cleared.
        for (int slot = 0; slot < p.getInventory().getSize(); slot++) {
            ItemStack item = p.getInventory().getItem(slot);
            if (PotionUtil.isPotion(item)) {
                double priceEach = getPotionSellPrice(item);
                // Potions with no price or an invalid price are skipped and left in the inventory.
                if (!Double.isFinite(priceEach) || priceEach <= 0) continue;
                int amount = Math.max(1, item.getAmount());
                // The stack counts at least 1; three potions at 40 each add 120.
                double lineTotal = priceEach * amount;
                // A stack that would push the total to infinity is skipped rather than sold.
                if (!Double.isFinite(lineTotal) || !Double.isFinite(total + lineTotal)) continue;
                total += lineTotal;
                sold += amount;
                soldSlots.add(slot);
            }
        }
        if (sold <= 0 || total <= 0) {
            p.sendMessage(Lang.get("alchemist_sell_none"));
            p.playSound(p.getLocation(), Sound.ENTITY_VILLAGER_NO, 1f, 1f);
            return;
        }
        // A single deposit covers the whole sale, and the slots are cleared only after it
        // succeeds, so a failed payment takes nothing from the player.
        if (!EconomyTransactions.deposit(plugin, p, total)) {
            p.sendMessage(Lang.get("error_economy_transaction_failed"));
            return;
        }
        for (int slot : soldSlots) p.getInventory().setItem(slot, null);
        YamlConfiguration alchConf = plugin.getDataManager().jobConfigs.get("alchemist");
        // Job progress for selling is counted per potion, and only when the alchemist config
        // defines the potion-sell action.
        if (alchConf != null && alchConf.contains("actions.potion-sell")) {
            plugin.getDataManager().processJobAction(p, "alchemist", "actions.potion-sell", sold);
        }
        if (plugin.getAuditLogManager() != null) plugin.getAuditLogManager().job(p.getName() + " sold " + sold + " potions for " + total);
        p.sendMessage(Lang.get("alchemist_sell_success").replace("%amount%", String.valueOf(sold)).replace("%money%", plugin.getEcon().format(total)));
        p.playSound(p.getLocation(), Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 1f, 1f);
    }

    /**
     * Items that don't fit in the inventory are dropped at the player's feet, so rewards are kept
     * even with a full inventory; null, air or empty stacks are ignored.
     */
    private void giveOrDrop(Player p, ItemStack item) {
        if (item == null || item.getType() == Material.AIR || item.getAmount() <= 0) return;
        Map<Integer, ItemStack> leftovers = p.getInventory().addItem(item);
        leftovers.values().forEach(left -> p.getWorld().dropItemNaturally(p.getLocation(), left));
    }

    /**
     * The base price is looked up in order: potion-sell.<key>, potions.<key>.sell,
     * potion-sell.default, then 0; a base of zero or less returns 0 before any multiplier.
     */
    private double getPotionSellPrice(ItemStack item) {
        String key = PotionUtil.potionKey(item);
        YamlConfiguration conf = plugin.getDataManager().jobConfigs.get("alchemist");
        if (conf == null) return 0;
        double price = finiteNonNegative(conf.getDouble("potion-sell." + key, conf.getDouble("potions." + key + ".sell", conf.getDouble("potion-sell.default", 0))), 0);
        if (price <= 0) return 0;
        // The multipliers stack: a base of 100 that is strong and splash sells for 100 × 1.35 ×
        // 1.10 = 148.5 with the defaults; invalid configured multipliers use those defaults.
        if (PotionUtil.isUpgraded(item)) price *= finiteNonNegative(conf.getDouble("potions." + key + ".strong-multiplier", 1.35), 1.35);
        if (PotionUtil.isExtended(item)) price *= finiteNonNegative(conf.getDouble("potions." + key + ".extended-multiplier", 1.20), 1.20);
        if (PotionUtil.isSplash(item)) price *= finiteNonNegative(conf.getDouble("potions." + key + ".splash-multiplier", 1.10), 1.10);
        if (PotionUtil.isLingering(item)) price *= finiteNonNegative(conf.getDouble("potions." + key + ".lingering-multiplier", 1.25), 1.25);
        return finiteNonNegative(price, 0);
    }

    /**
     * Returns value if it is finite and at least 0, or fallback otherwise, such as for NaN,
     * infinity or a negative number.
     */
    private static double finiteNonNegative(double value, double fallback) {
        return Double.isFinite(value) && value >= 0 ? value : fallback;
    }

    /**
     * Scans the live listing list and returns the first listing with that id, or null.
     */
    private DataManager.AhItem findAuction(DataManager dm, int id) {
        for (DataManager.AhItem ah : dm.ahItems) if (ah.id == id) return ah;
        return null;
    }

    /**
     * Treats a negative or non-finite side as 0 and saturates a sum that overflows to
     * Double.MAX_VALUE.
     */
    private static double finiteAdd(double left, double right) {
        if (!Double.isFinite(left) || left < 0) left = 0;
        if (!Double.isFinite(right) || right < 0) right = 0;
        double result = left + right;
        return Double.isFinite(result) ? result : Double.MAX_VALUE;
    }

    /**
     * An invalid or negative rate uses the fallback, and anything above 1 is capped: 1.5 gives
     * 1.0.
     */
    private static double clampRate(double value, double fallback) {
        if (!Double.isFinite(value) || value < 0) value = fallback;
        return Math.min(1.0, value);
    }

    /**
     * Compares the item's "gui_action" tag with the expected string; an untagged item gives null,
     * which never equals an action.
     */
    private boolean isGuiAction(ItemStack item, String action) {
        if (item == null || !item.hasItemMeta()) return false;
        String stored = item.getItemMeta().getPersistentDataContainer().get(new NamespacedKey(plugin, "gui_action"), PersistentDataType.STRING);
        return action.equals(stored);
    }

    /**
     * Any item carrying a byte "gui_back" tag counts as a back button, whatever value the tag
     * holds.
     */
    private boolean isBackButton(ItemStack item) {
        if (item == null || !item.hasItemMeta()) return false;
        return item.getItemMeta().getPersistentDataContainer().has(new NamespacedKey(plugin, "gui_back"), PersistentDataType.BYTE);
    }

    /**
     * Maps each screen type to the screen the back button opens; types not listed do nothing.
     */
    private void openPreviousGui(Player p, JobGuiHolder holder) {
        switch (holder.type()) {
            case MORE_JOBS, MARKET, BANK, MAYOR, BLACKMARKET, QUESTS, ACHIEVEMENTS, BP_SUB,
                 AUCTION_HOUSE, AUCTION_CONFIRM, AUCTION_HISTORY,
                 ADMIN_INSPECT,
                 PROFILE, CONTRACTS_V2, PROFESSION_MARKETPLACE, SKILLS,
                 TALENT_JOB_SELECTOR, PRESTIGE_TALENTS, JOB_QUIT_CONFIRM,
                 COMPANY_MAIN, COMPANY_STOCKS, ALCHEMIST_SELL, LEADERBOARD, REWARD_CALENDAR,
                 STATISTICS, BOOSTERS -> GuiBuilder.openJobMenu(p, plugin);
            // Every mayor sub-screen returns to the main mayor menu.
            case MAYOR_CANDIDATES, MAYOR_TREASURY, MAYOR_POLICIES, MAYOR_POWERS, MAYOR_PROJECTS, MAYOR_REFERENDUMS, MAYOR_APPROVAL, MAYOR_STATISTICS, MAYOR_HISTORY -> GuiBuilder.openMayorMenu(p, plugin);
            case MAYOR_HISTORY_DETAIL -> GuiBuilder.openMayorHistoryMenu(p, plugin, 0);
            // The admin dashboard is the root of its tree, so back closes it.
            case ADMIN_CONTROL_CENTER -> p.closeInventory();
            case ADMIN_JOB_LIST, ADMIN_PLAYER_LIST, ADMIN_COMPANY_LIST, ADMIN_AUDIT_LOG, ADMIN_EVENTS -> plugin.getAdminControlCenterManager().openDashboard(p);
            case ADMIN_JOB_EDIT -> plugin.getJobConfigEditorManager().openJobList(p, 0);
            // The job being edited is read from the holder so back returns to that job's editor.
            case ADMIN_JOB_REWARDS -> plugin.getJobConfigEditorManager().openJobEditor(p, holder.string("job").orElse(""));
            case ADMIN_JOB_REWARD_EDIT -> plugin.getJobConfigEditorManager().openRewardList(p, holder.string("job").orElse(""), holder.intValue("page", 0));
            case ADMIN_PLAYER_EDIT -> plugin.getAdminControlCenterManager().openPlayers(p, 0);
            // A missing or malformed target UUID falls back to the first page of the player list.
            case ADMIN_PLAYER_JOB_EDIT -> {
                try {
                    plugin.getAdminControlCenterManager().openPlayer(p, UUID.fromString(holder.string("target").orElse("")));
                } catch (IllegalArgumentException ignored) {
                    plugin.getAdminControlCenterManager().openPlayers(p, 0);
                }
            }
            case ADMIN_COMPANY_EDIT -> plugin.getAdminControlCenterManager().openCompanies(p, 0);
            case BATTLE_PASS -> GuiBuilder.openBPSubMenu(p, plugin);
            case STORY_SUB -> GuiBuilder.openQuestMenu(p, plugin);
            case STORY -> GuiBuilder.openStorySubMenu(p, plugin);
            case COMPANY_SETTINGS, COMPANY_MEMBERS, COMPANY_STATISTICS, COMPANY_ROLES_LIST, COMPANY_SABOTAGE, COMPANY_CONTRACTS, COMPANY_TOP, COMPANY_LOGS -> plugin.getCompanyManager().openMainGUI(p);
            case COMPANY_ROLE_EDIT -> plugin.getCompanyManager().openRolesListGUI(p);
            case COMPANY_ROLE_ASSIGN -> plugin.getCompanyManager().openMembersGUI(p);
            case TAX_HISTORY -> GuiBuilder.openMayorMenu(p, plugin);
            // The vault and the main menu have no parent, so back closes the inventory.
            case COMPANY_VAULT, MAIN -> p.closeInventory();
            default -> {}
        }
    }

    /**
     * Maps a screen to the module that must be enabled for it; screens with no module listed are
     * always allowed.
     */
    private boolean isGuiModuleEnabled(GuiType type) {
        return switch (type) {
            case BLACKMARKET -> plugin.isModuleEnabled("black-market");
            case QUESTS, STORY_SUB, STORY -> plugin.isModuleEnabled("missions");
            case ACHIEVEMENTS -> plugin.isModuleEnabled("achievements");
            case AUCTION_HOUSE, AUCTION_CONFIRM, AUCTION_HISTORY -> plugin.isModuleEnabled("auction-house");
            case COMPANY_MAIN, COMPANY_STOCKS, COMPANY_SETTINGS, COMPANY_MEMBERS,
                 COMPANY_STATISTICS, COMPANY_ROLES_LIST, COMPANY_SABOTAGE, COMPANY_CONTRACTS,
                 COMPANY_TOP, COMPANY_LOGS, COMPANY_ROLE_EDIT, COMPANY_ROLE_ASSIGN,
                 COMPANY_VAULT -> plugin.isModuleEnabled("companies");
            case LEADERBOARD, STATISTICS -> plugin.isModuleEnabled("statistics");
            case REWARD_CALENDAR -> plugin.isModuleEnabled("reward-calendar");
            case BOOSTERS -> plugin.isModuleEnabled("boosters");
            default -> true;
        };
    }

    /**
     * True only for a non-null holder of exactly the given type; screens without a holder never
     * match.
     */
    private boolean isGui(JobGuiHolder holder, GuiType type) {
        return holder != null && holder.type() == type;
    }
}
