/*
 * Runs the company side of the jobs plugin: chest-inventory menus for company info, settings,
 * members, roles, stocks, contracts, statistics and logs, plus the money and progress logic behind
 * them. Job activity enters through addCompanyProgress, which turns earnings and job XP into
 * company XP, level-ups, statistics and contract progress while holding the company's monitor.
 * Money that leaves a company bank for players (dividends, scheduled salaries, bonuses) is
 * deducted under that lock first and then put on payoutQueue, which a global timer drains a few
 * entries per run; a failed deposit is refunded to the bank. Share trades reserve shares or funds
 * under the lock, call the economy outside it and roll back on failure. Vault editing is limited
 * to one player per company through activeVaultUsers, taken in openVault and released in
 * closeVault after the contents are copied back.
 */
package Jalvara.jobsystem.managers;

import Jalvara.jobsystem.JobSystem;
import Jalvara.jobsystem.guis.GuiBuilder;
import Jalvara.jobsystem.guis.GuiType;
import Jalvara.jobsystem.guis.JobGuiHolder;
import Jalvara.jobsystem.utils.EconomyTransactions;
import Jalvara.jobsystem.utils.GuiPlaceholderUtil;
import Jalvara.jobsystem.utils.Lang;
import Jalvara.jobsystem.utils.SchedulerUtil;

import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.ThreadLocalRandom;

import net.milkbowl.vault.economy.EconomyResponse;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/**
 * Almost every method that reads or writes company fields across threads does so inside
 * synchronized (company), so the Company object itself is the lock shared with the timer tasks.
 */
public class CompanyManager {
    /**
     * Tags each queued payout so processPayout knows which company statistics to update after a
     * successful deposit; DIVIDEND updates none of them.
     */
    private enum PayoutKind { DIVIDEND, SALARY, BONUS }
    /**
     * One pending deposit: sourceCompany is the bank that already paid out the amount and receives
     * it back on failure; onlineMessage may be null, in which case the recipient is told nothing.
     */
    private record QueuedPayout(DataManager.Company sourceCompany, UUID playerId, double amount, String onlineMessage, PayoutKind kind) {}

    private final JobSystem plugin;
    /**
     * FIFO of payouts whose funds were already taken from a company bank; producers add to the
     * tail and processPayoutQueue takes from the head, so the concurrent deque is needed because
     * both sides can run on different threads.
     */
    private final Deque<QueuedPayout> payoutQueue = new ConcurrentLinkedDeque<>();
    /**
     * Vault lock table keyed by normalized company name, holding the player who currently has that
     * company's vault open; the map's atomic putIfAbsent, replace and two-argument remove are what
     * keep two players from editing one vault.
     */
    private final Map<String, UUID> activeVaultUsers = new ConcurrentHashMap<>();
    /**
     * Handles to the repeating tasks so reloadPayrollSchedule and shutdown can cancel them;
     * payrollTask is null while payroll is disabled.
     */
    private SchedulerUtil.TaskHandle payrollTask;
    private SchedulerUtil.TaskHandle payoutTask;

    /**
     * Starts both timers as soon as the manager is built, so the plugin and its config manager
     * must already be usable when this constructor runs.
     */
    public CompanyManager(JobSystem plugin) {
        this.plugin = plugin;
        reloadPayrollSchedule();
        // Payout timer period in ticks, read once here and clamped to 1..100 with a default of 5;
        // changing it in config needs a new manager, unlike the payroll timer which
        // reloadPayrollSchedule can restart.
        long payoutInterval = Math.max(1, Math.min(100, plugin.getConfigManager().getCompanies().getLong("performance.payout-interval-ticks", 5L)));
        payoutTask = SchedulerUtil.runGlobalTimer(plugin, this::processPayoutQueue, payoutInterval, payoutInterval);
    }

    /**
     * Builds the 54-slot company dashboard for the player's own company and does nothing for a
     * player without one.
     */
    public void openMainGUI(Player p) {
        Inventory gui = Bukkit.createInventory(new JobGuiHolder(GuiType.COMPANY_MAIN), 54, Lang.getNoPrefix("gui_company_main"));
        DataManager dm = plugin.getDataManager();
        DataManager.Company c = dm.getCompanyByMember(p.getUniqueId());
        if (c == null) return;

        ItemStack bg = GuiBuilder.createGuiItem(Material.BLACK_STAINED_GLASS_PANE, " ");
        ItemStack border = GuiBuilder.createGuiItem(Material.GRAY_STAINED_GLASS_PANE, " ");
        // Fills every slot with background first so the unused slots show panes, then overwrites
        // the side border slots and the buttons.
        for (int i = 0; i < gui.getSize(); i++) gui.setItem(i, bg);
        int[] borderSlots = {9, 17, 18, 26, 27, 35, 36, 44};
        for (int s : borderSlots) gui.setItem(s, border);

        // Tax shown is the mayor-adjusted rate when a mayor policy manager exists, else the
        // company's own rate; both are fractions turned into whole percent, so 0.125 shows as 13.
        List<String> infoLore = Arrays.asList(
                Lang.getNoPrefix("comp_info_level").replace("%level%", String.valueOf(c.level)),
                Lang.getNoPrefix("comp_info_bank").replace("%amount%", plugin.getEcon().format(c.bank)),
                Lang.getNoPrefix("comp_info_tax").replace("%tax%", String.valueOf(Math.round((plugin.getMayorPolicyManager() == null ? c.taxRate : plugin.getMayorPolicyManager().effectiveCompanyTaxRate(c.taxRate))*100))),
                Lang.getNoPrefix("comp_info_members").replace("%members%", String.valueOf(c.members.size())).replace("%max%", String.valueOf(getMaxMembers(c))),
                Lang.getNoPrefix("comp_info_spec").replace("%spec%", c.specialization.toUpperCase()),
                Lang.getNoPrefix("comp_info_xp").replace("%xp%", String.valueOf(c.companyXp)).replace("%needed%", String.valueOf(getRequiredCompanyXp(c.level))),
                Lang.getNoPrefix("comp_info_value").replace("%value%", plugin.getEcon().format(getCompanyValue(c))),
                Lang.getNoPrefix("comp_info_contracts").replace("%done%", String.valueOf(c.completedContracts))
        );
        // Each button's slot is what the click handling for COMPANY_MAIN must match, so moving an
        // item here means moving its handler too.
        gui.setItem(4, GuiBuilder.createGuiItem(Material.EMERALD_BLOCK, Lang.getNoPrefix("comp_info_title").replace("%comp%", c.name.toUpperCase()), infoLore));

        gui.setItem(20, GuiBuilder.createGuiItem(Material.PLAYER_HEAD, Lang.getNoPrefix("comp_members"), Arrays.asList(Lang.getNoPrefix("comp_members_lore").split("\n"))));
        gui.setItem(21, GuiBuilder.createGuiItem(Material.NAME_TAG, Lang.getNoPrefix("comp_roles"), Arrays.asList(Lang.getNoPrefix("comp_roles_lore").split("\n"))));
        // The HQ button text tells whether a headquarters location exists.
        String hqLore = c.hq != null ? Lang.getNoPrefix("comp_hq_click") : Lang.getNoPrefix("comp_hq_none");
        gui.setItem(23, GuiBuilder.createGuiItem(Material.ENDER_PEARL, Lang.getNoPrefix("comp_hq"), hqLore));
        gui.setItem(24, GuiBuilder.createGuiItem(Material.CHEST, Lang.getNoPrefix("comp_vault"), ""));

        gui.setItem(28, GuiBuilder.createGuiItem(Material.WRITABLE_BOOK, Lang.getNoPrefix("comp_contracts"), getContractOverviewLore(c)));
        gui.setItem(29, GuiBuilder.createGuiItem(Material.DIAMOND, Lang.getNoPrefix("comp_div"), Arrays.asList(Lang.getNoPrefix("comp_div_lore").split("\n"))));
        gui.setItem(30, GuiBuilder.createGuiItem(Material.PAPER, Lang.getNoPrefix("comp_issue"), Arrays.asList(Lang.getNoPrefix("comp_issue_lore").split("\n"))));
        gui.setItem(31, GuiBuilder.createGuiItem(Material.NETHER_STAR, Lang.getNoPrefix("comp_top"), Arrays.asList(Lang.getNoPrefix("comp_top_lore").split("\n"))));
        gui.setItem(32, GuiBuilder.createGuiItem(Material.BLAZE_POWDER, Lang.getNoPrefix("comp_booster"), Arrays.asList(Lang.getNoPrefix("comp_booster_lore").split("\n"))));
        gui.setItem(33, GuiBuilder.createGuiItem(Material.TNT, Lang.getNoPrefix("comp_sabotage"), Arrays.asList(Lang.getNoPrefix("comp_sabotage_lore").split("\n"))));
        gui.setItem(34, GuiBuilder.createGuiItem(Material.BOOK, Lang.getNoPrefix("comp_logs"), Arrays.asList(Lang.getNoPrefix("comp_logs_lore").split("\n"))));

        gui.setItem(40, GuiBuilder.createGuiItem(Material.FILLED_MAP, Lang.getNoPrefix("comp_statistics"), Arrays.asList(Lang.getNoPrefix("comp_statistics_lore").split("\n"))));
        gui.setItem(49, GuiBuilder.createGuiItem(Material.COMPARATOR, Lang.getNoPrefix("comp_settings"), ""));

        GuiBuilder.addBackButton(gui, plugin, 53);
        GuiPlaceholderUtil.open(p, gui);
    }

    /**
     * Settings screen whose item slots can be overridden from the GUI config under
     * company-settings.slots, with owner-only entries shown greyed out for other members.
     */
    public void openSettingsGUI(Player p) {
        DataManager dm = plugin.getDataManager();
        DataManager.Company c = dm.getCompanyByMember(p.getUniqueId());
        if (c == null) return;

        Inventory gui = Bukkit.createInventory(new JobGuiHolder(GuiType.COMPANY_SETTINGS), 54, Lang.getNoPrefix("gui_company_settings_v2"));
        ItemStack background = GuiBuilder.createGuiItem(Material.BLACK_STAINED_GLASS_PANE, " ");
        ItemStack divider = GuiBuilder.createGuiItem(Material.GRAY_STAINED_GLASS_PANE, " ");
        for (int i = 0; i < gui.getSize(); i++) gui.setItem(i, background);
        for (int slot : new int[]{9,17,18,26,27,35,36,44}) gui.setItem(slot, divider);

        // Anyone who is not the owner is shown their role from the roles map, falling back to
        // MEMBER when none is stored.
        boolean owner = c.owner.equals(p.getUniqueId());
        String role = owner ? "OWNER" : c.roles.getOrDefault(p.getUniqueId(), "MEMBER");
        // Same tax source as the dashboard: mayor-adjusted when a mayor policy manager is present.
        double effectiveTax = plugin.getMayorPolicyManager() == null ? c.taxRate : plugin.getMayorPolicyManager().effectiveCompanyTaxRate(c.taxRate);
        List<String> overviewLore = new ArrayList<>();
        overviewLore.add(Lang.getNoPrefix("comp_settings_overview_company").replace("%company%", c.name));
        overviewLore.add(Lang.getNoPrefix("comp_settings_overview_role").replace("%role%", role));
        overviewLore.add(Lang.getNoPrefix("comp_settings_overview_level").replace("%level%", String.valueOf(c.level)));
        overviewLore.add(Lang.getNoPrefix("comp_settings_overview_bank").replace("%amount%", plugin.getEcon().format(c.bank)));
        overviewLore.add(Lang.getNoPrefix("comp_settings_overview_tax").replace("%tax%", String.valueOf(Math.round(effectiveTax * 100.0))));
        overviewLore.add("");
        overviewLore.add(Lang.getNoPrefix(owner ? "comp_settings_owner_access" : "comp_settings_member_access"));
        setCompanySettingsItem(gui, "overview", 4, GuiBuilder.createGuiItem(Material.BEACON, Lang.getNoPrefix("comp_settings_overview_title"), overviewLore));

        // Maximum tax comes from config, falls back to 0.50 when negative or not a number, and is
        // capped at 1.0 by clampRate before being shown as a percent.
        double maxTax = clampRate(plugin.getConfigManager().getCompanies().getDouble("max-tax-rate", 0.50), 0.50);
        String taxLoreText = Lang.getNoPrefix("comp_tax_lore")
                .replace("%tax%", String.valueOf(Math.round(c.taxRate * 100.0)))
                .replace("%effective%", String.valueOf(Math.round(effectiveTax * 100.0)))
                .replace("%max%", String.valueOf(Math.round(maxTax * 100.0)));
        // Tax, upgrade and specialization entries all test the "upgrade" permission, so one flag
        // controls the hint on all three.
        List<String> taxLore = companySettingsAccessLore(taxLoreText, c.hasPerm(p.getUniqueId(), "upgrade"));
        setCompanySettingsItem(gui, "tax", 10, GuiBuilder.createGuiItem(Material.HOPPER, Lang.getNoPrefix("comp_tax"), taxLore));

        // A missing, zero, negative or non-finite multiplier becomes 50000, so the upgrade cost is
        // level times that: a level 4 company sees 200000.
        double multi = finiteNonNegative(plugin.getConfigManager().getCompanies().getDouble("upgrade-cost-multiplier", 50000.0));
        if (multi <= 0.0) multi = 50000.0;
        double upgradeCost = finiteNonNegative(c.level * multi);
        // Displayed maximum level is clamped to 1..50, matching the cap handleCompanyLevelUps
        // uses.
        int maxLevel = Math.max(1, Math.min(50, plugin.getConfigManager().getCompanies().getInt("progression.max-level", 50)));
        String upgradeLoreText = Lang.getNoPrefix("comp_upg_lore")
                .replace("%cost%", plugin.getEcon().format(upgradeCost))
                .replace("%level%", String.valueOf(c.level))
                .replace("%max%", String.valueOf(maxLevel));
        List<String> upgradeLore = companySettingsAccessLore(upgradeLoreText, c.hasPerm(p.getUniqueId(), "upgrade"));
        setCompanySettingsItem(gui, "upgrade", 12, GuiBuilder.createGuiItem(Material.ANVIL, Lang.getNoPrefix("comp_upg"), upgradeLore));

        String specLoreText = Lang.getNoPrefix("comp_spec_lore").replace("%spec%", c.specialization.toUpperCase(Locale.ROOT));
        List<String> specLore = companySettingsAccessLore(specLoreText, c.hasPerm(p.getUniqueId(), "upgrade"));
        setCompanySettingsItem(gui, "specialization", 14, GuiBuilder.createGuiItem(Material.ENCHANTED_BOOK, Lang.getNoPrefix("comp_spec"), specLore));

        // Only the "set" template gets the world and coordinate placeholders; a world that is no
        // longer loaded is shown as "?".
        String hqState = c.hq == null ? Lang.getNoPrefix("comp_settings_hq_not_set") : Lang.getNoPrefix("comp_settings_hq_set")
                .replace("%world%", c.hq.getWorld() == null ? "?" : c.hq.getWorld().getName())
                .replace("%x%", String.valueOf(c.hq.getBlockX()))
                .replace("%y%", String.valueOf(c.hq.getBlockY()))
                .replace("%z%", String.valueOf(c.hq.getBlockZ()));
        String hqLoreText = Lang.getNoPrefix("comp_sethq_lore").replace("%status%", hqState);
        List<String> hqLore = companySettingsAccessLore(hqLoreText, c.hasPerm(p.getUniqueId(), "hq"));
        setCompanySettingsItem(gui, "headquarters", 16, GuiBuilder.createGuiItem(Material.COMPASS, Lang.getNoPrefix("comp_sethq"), hqLore));

        // Fixed decorative panes between the owner buttons; these slots are not configurable, so a
        // configured slot that lands here will be drawn over them.
        gui.setItem(28, GuiBuilder.createGuiItem(Material.YELLOW_STAINED_GLASS_PANE, " "));
        gui.setItem(30, GuiBuilder.createGuiItem(Material.YELLOW_STAINED_GLASS_PANE, " "));
        gui.setItem(32, GuiBuilder.createGuiItem(Material.YELLOW_STAINED_GLASS_PANE, " "));
        gui.setItem(34, GuiBuilder.createGuiItem(Material.RED_STAINED_GLASS_PANE, " "));
        // Owners get the live payroll, profit-share and disband items; everyone else gets grey dye
        // placeholders in the same slots with the owner-only text.
        if (owner) {
            setCompanySettingsItem(gui, "payroll", 29, GuiBuilder.createGuiItem(Material.GOLD_INGOT, Lang.getNoPrefix("comp_payroll_settings"), getPayrollSettingsLore(c)));
            setCompanySettingsItem(gui, "profitshare", 31, GuiBuilder.createGuiItem(Material.EMERALD, Lang.getNoPrefix("comp_profitshare_settings"), getProfitShareSettingsLore(c)));
            setCompanySettingsItem(gui, "disband", 33, GuiBuilder.createGuiItem(Material.REDSTONE_BLOCK, Lang.getNoPrefix("comp_disband_title"), Arrays.asList(Lang.getNoPrefix("comp_disband_lore").split("\n"))));
        } else {
            List<String> ownerOnlyLore = Arrays.asList(Lang.getNoPrefix("comp_settings_owner_only_lore").split("\n"));
            setCompanySettingsItem(gui, "payroll", 29, GuiBuilder.createGuiItem(Material.GRAY_DYE, Lang.getNoPrefix("comp_payroll_settings"), ownerOnlyLore));
            setCompanySettingsItem(gui, "profitshare", 31, GuiBuilder.createGuiItem(Material.GRAY_DYE, Lang.getNoPrefix("comp_profitshare_settings"), ownerOnlyLore));
            setCompanySettingsItem(gui, "disband", 33, GuiBuilder.createGuiItem(Material.GRAY_DYE, Lang.getNoPrefix("comp_disband_title"), ownerOnlyLore));
        }

        // The back button slot is also configurable; 54 is passed as the size because this
        // inventory has 54 slots.
        int backSlot = companySettingsSlot("back", 49, 54);
        GuiBuilder.addBackButton(gui, plugin, backSlot);
        GuiPlaceholderUtil.open(p, gui);
    }

    /**
     * Places an item at its configured slot, or drops it silently when neither the configured nor
     * the fallback slot fits the inventory.
     */
    private void setCompanySettingsItem(Inventory gui, String key, int fallback, ItemStack item) {
        int slot = companySettingsSlot(key, fallback, gui.getSize());
        if (slot >= 0) gui.setItem(slot, item);
    }

    /**
     * Resolves a settings slot: the configured value wins when it is inside 0..size-1, otherwise
     * the fallback is used if it is in range, and -1 means no valid slot.
     */
    private int companySettingsSlot(String key, int fallback, int size) {
        int configured = plugin.getConfigManager().getGui().getInt("company-settings.slots." + key, fallback);
        if (configured >= 0 && configured < size) return configured;
        return fallback >= 0 && fallback < size ? fallback : -1;
    }

    /**
     * Splits a multi-line lore template on newlines and appends a blank line and an allowed/denied
     * line; a null template yields one empty line before them.
     */
    private List<String> companySettingsAccessLore(String text, boolean allowed) {
        List<String> lore = new ArrayList<>(Arrays.asList((text == null ? "" : text).split("\n")));
        lore.add("");
        lore.add(Lang.getNoPrefix(allowed ? "comp_settings_permission_allowed" : "comp_settings_permission_denied"));
        return lore;
    }

    /**
     * Lists up to 45 members as heads in the first five rows, leaving the bottom row for the back
     * button at slot 49.
     */
    public void openMembersGUI(Player p) {
        Inventory gui = Bukkit.createInventory(new JobGuiHolder(GuiType.COMPANY_MEMBERS), 54, Lang.getNoPrefix("gui_company_members"));
        DataManager dm = plugin.getDataManager();
        DataManager.Company c = dm.getCompanyByMember(p.getUniqueId());
        if (c == null) return;

        int slot = 0;
        for (UUID mem : c.members) {
            if (slot >= 45) break;
            OfflinePlayer op = Bukkit.getOfflinePlayer(mem);
            String name = op.getName() != null ? op.getName() : Lang.getNoPrefix("comp_mem_unknown");
            List<String> lore = new ArrayList<>();
            lore.add(Lang.getNoPrefix("comp_mem_role").replace("%role%", c.roles.getOrDefault(mem, "MEMBER")));
            lore.add(Lang.getNoPrefix("comp_mem_shares").replace("%shares%", String.valueOf(c.shares.getOrDefault(mem, 0))));
            // Last seen is the later of the server's last-played time and the company's own
            // recorded activity, so activity logged through addCompanyProgress counts even if the
            // server time is older.
            long lastLogin = Math.max(op.getLastPlayed(), c.memberLastActivity.getOrDefault(mem, 0L));
            lore.add(Lang.getNoPrefix("comp_mem_last_login").replace("%time%", formatRelativeTime(lastLogin)));
            lore.add(Lang.getNoPrefix("comp_mem_joined").replace("%time%", formatDate(c.memberJoinedAt.getOrDefault(mem, 0L))));
            lore.add(Lang.getNoPrefix("comp_mem_company_earnings").replace("%amount%", plugin.getEcon().format(c.memberCompanyEarnings.getOrDefault(mem, 0D))));
            lore.add(Lang.getNoPrefix("comp_mem_company_xp").replace("%xp%", String.valueOf(c.memberCompanyXp.getOrDefault(mem, 0L))));
            lore.add(Lang.getNoPrefix("comp_mem_contract_progress").replace("%progress%", String.valueOf(c.memberContractProgress.getOrDefault(mem, 0L))));
            lore.add(Lang.getNoPrefix("comp_mem_salary_received").replace("%amount%", plugin.getEcon().format(c.memberSalaryReceived.getOrDefault(mem, 0D))));
            lore.add(Lang.getNoPrefix("comp_mem_activity_status").replace("%status%", getActivityStatus(lastLogin)));
            lore.add("");
            // The owner's head gets an info line instead of the assign and kick hints, since the
            // owner cannot be reassigned or removed from here.
            if (c.owner.equals(mem)) {
                lore.add(Lang.getNoPrefix("comp_mem_owner_info"));
            } else {
                lore.add(Lang.getNoPrefix("comp_mem_assign"));
                lore.add(Lang.getNoPrefix("comp_mem_kick"));
            }
            gui.setItem(slot++, GuiBuilder.createGuiItem(Material.PLAYER_HEAD, "§e" + name, lore));
        }
        gui.setItem(49, GuiBuilder.createGuiItem(Material.BARRIER, Lang.getNoPrefix("comp_back"), ""));
        GuiPlaceholderUtil.open(p, gui);
    }

    /**
     * Player to role name currently open in the role editor, filled by openRoleEditGUI so later
     * clicks know which role a toggle applies to.
     */
    public Map<UUID, String> editingRole = new ConcurrentHashMap<>();
    /**
     * Player to the member whose role they are choosing, filled by openRoleAssignGUI.
     */
    public Map<UUID, UUID> assigningRoleTo = new ConcurrentHashMap<>();

    /**
     * Shows the create button and up to 17 roles in slots 9 through 25; slot 26 is reserved for
     * the back button.
     */
    public void openRolesListGUI(Player p) {
        Inventory gui = Bukkit.createInventory(new JobGuiHolder(GuiType.COMPANY_ROLES_LIST), 27, Lang.getNoPrefix("gui_company_roles_list"));
        DataManager dm = plugin.getDataManager();
        DataManager.Company c = dm.getCompanyByMember(p.getUniqueId());
        if(c == null) return;

        gui.setItem(4, GuiBuilder.createGuiItem(Material.EMERALD_BLOCK, Lang.getNoPrefix("comp_roles_create"), Arrays.asList(Lang.getNoPrefix("comp_roles_create_lore").split("\n"))));

        int slot = 9;
        for (String role : c.roleList) {
            if (slot >= 26) break;
            // Colour and priority are looked up by the upper-cased role name, defaulting to aqua
            // and 10 when the role has no entry.
            String color = c.roleColors.getOrDefault(role.toUpperCase(Locale.ROOT), "§b");
            int priority = c.rolePriority.getOrDefault(role.toUpperCase(Locale.ROOT), 10);
            gui.setItem(slot++, GuiBuilder.createGuiItem(Material.NAME_TAG, color + role.toUpperCase(),
                    Arrays.asList(Lang.getNoPrefix("comp_role_edit_lore1"), Lang.getNoPrefix("comp_role_edit_lore2"), Lang.getNoPrefix("comp_role_priority_lore").replace("%priority%", String.valueOf(priority)))));
        }
        gui.setItem(26, GuiBuilder.createGuiItem(Material.BARRIER, Lang.getNoPrefix("comp_back"), ""));
        GuiPlaceholderUtil.open(p, gui);
    }

    /**
     * Role permission editor; the role name is stored both in the inventory holder and in
     * editingRole for the click handler.
     */
    public void openRoleEditGUI(Player p, String roleName) {
        Inventory gui = Bukkit.createInventory(new JobGuiHolder(GuiType.COMPANY_ROLE_EDIT, Map.of("role", roleName)), 27, Lang.getNoPrefix("gui_company_role_edit"));
        DataManager dm = plugin.getDataManager();
        DataManager.Company c = dm.getCompanyByMember(p.getUniqueId());
        if(c == null) return;
        editingRole.put(p.getUniqueId(), roleName);

        // perms, permNames and slots are parallel arrays of equal length (13): entry i's
        // permission is drawn at slots[i], so adding a permission means extending all three.
        String[] perms = {"invite", "kick", "vault", "booster", "dividends", "bank", "hq", "upgrade", "stocks", "contracts", "disband", "logs", "bonus"};
        String[] permNames = {Lang.getNoPrefix("perm_invite"), Lang.getNoPrefix("perm_kick"), Lang.getNoPrefix("perm_vault"), Lang.getNoPrefix("perm_booster"), Lang.getNoPrefix("perm_dividends"), Lang.getNoPrefix("perm_bank"), Lang.getNoPrefix("perm_hq"), Lang.getNoPrefix("perm_upgrade"), Lang.getNoPrefix("perm_stocks"), Lang.getNoPrefix("perm_contracts"), Lang.getNoPrefix("perm_disband"), Lang.getNoPrefix("perm_logs"), Lang.getNoPrefix("perm_bonus")};
        int[] slots = {9, 10, 11, 12, 13, 14, 15, 16, 20, 21, 22, 23, 24};

        for (int i = 0; i < perms.length; i++) {
            // Permission flags are stored flat as lowercase role name, underscore, permission, for
            // example "miner_vault"; a missing key counts as disabled.
            boolean enabled = c.permissions.getOrDefault(roleName.toLowerCase() + "_" + perms[i], false);
            Material mat = enabled ? Material.GREEN_STAINED_GLASS_PANE : Material.RED_STAINED_GLASS_PANE;
            String stateStr = enabled ? Lang.getNoPrefix("perm_enabled") : Lang.getNoPrefix("perm_disabled");
            gui.setItem(slots[i], GuiBuilder.createGuiItem(mat, permNames[i], Arrays.asList(stateStr)));
        }
        gui.setItem(4, GuiBuilder.createGuiItem(Material.BOOK, Lang.getNoPrefix("comp_role_title").replace("%role%", roleName), ""));
        gui.setItem(26, GuiBuilder.createGuiItem(Material.BARRIER, Lang.getNoPrefix("comp_back"), ""));
        GuiPlaceholderUtil.open(p, gui);
    }

    /**
     * Role picker for one target member; the target is recorded in assigningRoleTo even if the
     * viewer turns out to have no company.
     */
    public void openRoleAssignGUI(Player p, UUID targetUUID) {
        Inventory gui = Bukkit.createInventory(new JobGuiHolder(GuiType.COMPANY_ROLE_ASSIGN, Map.of("target", targetUUID.toString())), 27, Lang.getNoPrefix("gui_company_role_assign"));
        assigningRoleTo.put(p.getUniqueId(), targetUUID);
        DataManager dm = plugin.getDataManager();
        DataManager.Company c = dm.getCompanyByMember(p.getUniqueId());
        if(c == null) return;

        int slot = 0;
        for (String role : c.roleList) {
            if (slot >= 26) break;
            gui.setItem(slot++, GuiBuilder.createGuiItem(Material.NAME_TAG, "§b" + role.toUpperCase(), Arrays.asList(Lang.getNoPrefix("comp_role_assign_lore1"), Lang.getNoPrefix("comp_role_assign_lore2"))));
        }
        gui.setItem(26, GuiBuilder.createGuiItem(Material.BARRIER, Lang.getNoPrefix("comp_back"), ""));
        GuiPlaceholderUtil.open(p, gui);
    }

    /**
     * Opens the stock market in buy mode.
     */
    public void openStockMarket(Player p) {
        openStockMarket(p, false);
    }

    /**
     * Stock market view: a summary row across the top, up to 28 company cards sorted by company
     * value (highest first), and mode, help and back buttons on the bottom row.
     */
    public void openStockMarket(Player p, boolean sellMode) {
        Inventory gui = Bukkit.createInventory(new JobGuiHolder(GuiType.COMPANY_STOCKS, Map.of("mode", sellMode ? "sell" : "buy")), 54, Lang.getNoPrefix("gui_company_stocks"));
        DataManager dm = plugin.getDataManager();
        ItemStack bg = GuiBuilder.createGuiItem(Material.BLACK_STAINED_GLASS_PANE, " ");
        ItemStack top = GuiBuilder.createGuiItem(Material.CYAN_STAINED_GLASS_PANE, " ");
        ItemStack edge = GuiBuilder.createGuiItem(Material.GRAY_STAINED_GLASS_PANE, " ");
        for (int i = 0; i < gui.getSize(); i++) gui.setItem(i, bg);
        for (int i = 0; i < 9; i++) gui.setItem(i, top);
        for (int i = 45; i < 54; i++) gui.setItem(i, edge);
        // Draws the left and right edge panes of rows 1 to 4, framing the 7-wide card area.
        for (int row = 1; row <= 4; row++) {
            gui.setItem(row * 9, edge);
            gui.setItem(row * 9 + 8, edge);
        }

        List<DataManager.Company> companies = new ArrayList<>(dm.companies.values());
        // getCompanyValue takes each company's lock, so sorting takes the lock repeatedly; the
        // order reflects values at sort time.
        companies.sort(Comparator.comparingDouble(this::getCompanyValue).reversed());

        int totalAvailable = 0;
        int ownedSharesTotal = 0;
        int activeListings = 0;
        double portfolioValue = 0.0;
        double totalMarketCap = 0.0;
        double totalSharePrice = 0.0;
        int pricedCompanies = 0;
        // First pass gathers market-wide totals; every per-company read is done under that
        // company's lock so price, value and share counts are consistent with each other.
        for (DataManager.Company c : companies) {
            double price;
            double value;
            int available;
            int owned;
            synchronized (c) {
                price = getDynamicSharePrice(c);
                value = getCompanyValue(c);
                available = Math.max(0, c.sharesForSale);
                owned = Math.max(0, c.shares.getOrDefault(p.getUniqueId(), 0));
            }
            totalAvailable += available;
            if (available > 0) {
                activeListings++;
            }
            ownedSharesTotal += owned;
            // Portfolio value is shares held times the current dynamic price, summed over all
            // companies.
            portfolioValue += owned * price;
            totalMarketCap += value;
            // Only positive finite prices go into the average, so a company that somehow returned
            // no usable price does not drag it down.
            if (Double.isFinite(price) && price > 0.0) {
                totalSharePrice += price;
                pricedCompanies++;
            }
        }
        double avgSharePrice = pricedCompanies == 0 ? 0.0 : totalSharePrice / pricedCompanies;
        // Market state is quiet with no listings, active when listings reach at least max(2,
        // companies/2), else normal: with 10 companies, 5 listings is active and 4 is normal.
        String marketState = activeListings == 0
                ? Lang.getNoPrefix("stock_market_state_quiet")
                : (activeListings >= Math.max(2, companies.size() / 2)
                ? Lang.getNoPrefix("stock_market_state_active")
                : Lang.getNoPrefix("stock_market_state_normal"));

        gui.setItem(4, GuiBuilder.createGuiItem(
                Material.NETHER_STAR,
                Lang.getNoPrefix("stock_dashboard_title"),
                Arrays.asList(
                        "§8━━━━━━━━━━━━━━━━━━━━",
                        Lang.getNoPrefix("stock_dashboard_balance").replace("%amount%", plugin.getEcon().format(plugin.getEcon().getBalance(p))),
                        Lang.getNoPrefix("stock_dashboard_portfolio").replace("%amount%", plugin.getEcon().format(portfolioValue)),
                        Lang.getNoPrefix("stock_dashboard_owned").replace("%amount%", String.valueOf(ownedSharesTotal)),
                        "",
                        Lang.getNoPrefix("stock_market_state").replace("%state%", marketState),
                        Lang.getNoPrefix(sellMode ? "stock_dashboard_hint_sell" : "stock_dashboard_hint")
                )
        ));

        gui.setItem(2, GuiBuilder.createGuiItem(
                Material.EMERALD,
                Lang.getNoPrefix("stock_market_overview_title"),
                Arrays.asList(
                        "§8━━━━━━━━━━━━━━━━━━━━",
                        Lang.getNoPrefix("stock_market_companies").replace("%amount%", String.valueOf(companies.size())),
                        Lang.getNoPrefix("stock_market_listed").replace("%amount%", String.valueOf(activeListings)),
                        Lang.getNoPrefix("stock_dashboard_available").replace("%amount%", String.valueOf(totalAvailable)),
                        Lang.getNoPrefix("stock_market_avg_price").replace("%amount%", plugin.getEcon().format(avgSharePrice))
                )
        ));

        gui.setItem(6, GuiBuilder.createGuiItem(
                Material.GOLD_INGOT,
                Lang.getNoPrefix("stock_market_cap_title"),
                Arrays.asList(
                        "§8━━━━━━━━━━━━━━━━━━━━",
                        Lang.getNoPrefix("stock_market_cap").replace("%amount%", plugin.getEcon().format(totalMarketCap)),
                        Lang.getNoPrefix("stock_market_cap_lore")
                )
        ));

        // The 28 interior slots, four rows of seven inside the border; companies beyond the 28th
        // are not shown.
        int[] slots = {
                10, 11, 12, 13, 14, 15, 16,
                19, 20, 21, 22, 23, 24, 25,
                28, 29, 30, 31, 32, 33, 34,
                37, 38, 39, 40, 41, 42, 43
        };
        int index = 0;
        long now = System.currentTimeMillis();
        for (DataManager.Company c : companies) {
            if (index >= slots.length) break;
            double price;
            double value;
            int yours;
            int available;
            long lastActivity;
            long sabotagedUntil;
            int level;
            int memberCount;
            double ownership;
            // Second pass reads each company again under its lock to build the card; values can
            // differ slightly from the first pass if something changed between them.
            synchronized (c) {
                price = getDynamicSharePrice(c);
                value = getCompanyValue(c);
                yours = Math.max(0, c.shares.getOrDefault(p.getUniqueId(), 0));
                available = Math.max(0, c.sharesForSale);
                // Circulating shares are those still for sale plus all positive holdings, so
                // owning 10 of 40 held shares with 60 for sale is 10 percent.
                long circulating = available;
                for (Integer amount : c.shares.values()) {
                    if (amount != null && amount > 0) circulating += amount;
                }
                lastActivity = c.lastActivity;
                sabotagedUntil = c.sabotagedUntil;
                level = c.level;
                memberCount = c.members.size();
                ownership = circulating <= 0 ? 0.0 : yours * 100.0 / circulating;
            }

            // Whole hours since the company's last activity, with negative gaps and timestamps
            // treated as zero.
            long inactiveHours = Math.max(0L, now - Math.max(0L, lastActivity)) / 3_600_000L;
            // Status priority: sabotaged while the sabotage end time is in the future, otherwise
            // hot up to 24 hours idle, stable up to 72 hours, slow beyond that.
            String activity = sabotagedUntil > now
                    ? Lang.getNoPrefix("stock_status_sabotaged")
                    : (inactiveHours <= 24L
                    ? Lang.getNoPrefix("stock_status_hot")
                    : (inactiveHours <= 72L ? Lang.getNoPrefix("stock_status_stable") : Lang.getNoPrefix("stock_status_slow")));

            List<String> lore = new ArrayList<>();
            lore.add("§8━━━━━━━━━━━━━━━━━━━━");
            lore.add(Lang.getNoPrefix("stock_card_price").replace("%price%", plugin.getEcon().format(price)));
            lore.add(Lang.getNoPrefix("stock_card_value").replace("%value%", plugin.getEcon().format(value)));
            lore.add(Lang.getNoPrefix("stock_company_level").replace("%level%", String.valueOf(level)));
            lore.add(Lang.getNoPrefix("stock_card_members").replace("%amount%", String.valueOf(memberCount)));
            lore.add("");
            lore.add(Lang.getNoPrefix("stock_card_available").replace("%amount%", String.valueOf(available)));
            lore.add(Lang.getNoPrefix("stock_card_owned").replace("%amount%", String.valueOf(yours)));
            lore.add(Lang.getNoPrefix("stock_card_ownership").replace("%percent%", String.format(Locale.US, "%.2f", ownership)));
            lore.add(Lang.getNoPrefix("stock_card_status").replace("%status%", activity));
            lore.add("");
            // Action hints depend on the mode: sell mode needs shares held, buy mode needs shares
            // for sale, otherwise a single "nothing" line is shown.
            if (sellMode) {
                if (yours > 0) {
                    lore.add(Lang.getNoPrefix("stock_sell_left"));
                    lore.add(Lang.getNoPrefix("stock_sell_shift"));
                    lore.add(Lang.getNoPrefix("stock_sell_right"));
                } else {
                    lore.add(Lang.getNoPrefix("stock_nothing_to_sell"));
                }
            } else {
                if (available > 0) {
                    lore.add(Lang.getNoPrefix("stock_buy_left"));
                    lore.add(Lang.getNoPrefix("stock_buy_shift"));
                    lore.add(Lang.getNoPrefix("stock_buy_right"));
                } else {
                    lore.add(Lang.getNoPrefix("stock_sold_out"));
                }
            }

            gui.setItem(slots[index++], GuiBuilder.createGuiItem(
                    Material.PAPER,
                    Lang.getNoPrefix("comp_stock").replace("%name%", c.name),
                    lore
            ));
        }

        // With no companies at all, a barrier in the centre slot replaces the empty card grid.
        if (companies.isEmpty()) {
            gui.setItem(22, GuiBuilder.createGuiItem(
                    Material.BARRIER,
                    Lang.getNoPrefix("stock_empty"),
                    Collections.singletonList(Lang.getNoPrefix("stock_empty_lore"))
            ));
        }

        // The mode button shows the mode you would switch to, so in sell mode it offers buy.
        gui.setItem(45, GuiBuilder.createGuiItem(
                sellMode ? Material.EMERALD : Material.GOLD_INGOT,
                Lang.getNoPrefix(sellMode ? "stock_mode_buy" : "stock_mode_sell"),
                Collections.singletonList(Lang.getNoPrefix(sellMode ? "stock_mode_buy_lore" : "stock_mode_sell_lore"))
        ));

        gui.setItem(49, GuiBuilder.createGuiItem(
                Material.COMPASS,
                Lang.getNoPrefix("stock_help_title"),
                Arrays.asList(
                        Lang.getNoPrefix("stock_help_lore1"),
                        Lang.getNoPrefix("stock_help_lore2"),
                        Lang.getNoPrefix("stock_help_lore3")
                )
        ));

        GuiBuilder.addBackButton(gui, plugin, 53);
        GuiPlaceholderUtil.open(p, gui);
    }

    /**
     * Lists every other company as a sabotage target, up to 53 entries, with slot 53 used for the
     * back button.
     */
    public void openSabotageMenu(Player p) {
        Inventory gui = Bukkit.createInventory(new JobGuiHolder(GuiType.COMPANY_SABOTAGE), 54, Lang.getNoPrefix("gui_company_sabotage"));
        DataManager dm = plugin.getDataManager();
        // The player's company field is compared against each company's normalized name, so this
        // relies on that field holding the normalized form.
        String ownComp = dm.getJobPlayer(p.getUniqueId()).company;

        int slot = 0;
        for(DataManager.Company c : dm.companies.values()) {
            if(DataManager.normalizeCompanyName(c.name).equals(ownComp)) continue;
            if (slot >= 53) break;
            gui.setItem(slot++, GuiBuilder.createGuiItem(Material.TNT, Lang.getNoPrefix("comp_sab").replace("%name%", c.name), Arrays.asList(Lang.getNoPrefix("comp_sab_lore").split("\n"))));
        }
        GuiBuilder.addBackButton(gui, plugin, 53);
        GuiPlaceholderUtil.open(p, gui);
    }

    /**
     * Opens the company vault if nobody else holds its lock; a lock left by a player who is no
     * longer online is taken over.
     */
    public void openVault(Player p) {
        DataManager dm = plugin.getDataManager();
        DataManager.Company c = dm.getCompanyByMember(p.getUniqueId());
        if(c == null) return;

        String companyKey = DataManager.normalizeCompanyName(c.name);
        UUID playerId = p.getUniqueId();
        // Atomic claim: returns null when the lock was free and is now ours, or the current holder
        // otherwise.
        UUID currentUser = activeVaultUsers.putIfAbsent(companyKey, playerId);
        // Reopening by the same player is allowed, since the holder is already this player.
        if (currentUser != null && !currentUser.equals(playerId)) {
            Player active = Bukkit.getPlayer(currentUser);
            if (active != null && active.isOnline()) {
                p.sendMessage(Lang.get("cmd_comp_vault_busy"));
                return;
            }
            // Takes over a stale lock only if it still belongs to the offline holder; if someone
            // else grabbed it in between, replace fails and the player is told the vault is busy.
            if (!activeVaultUsers.replace(companyKey, currentUser, playerId)) {
                p.sendMessage(Lang.get("cmd_comp_vault_busy"));
                return;
            }
        }

        Inventory gui = Bukkit.createInventory(new JobGuiHolder(GuiType.COMPANY_VAULT, Map.of("company", companyKey)), 54, Lang.getNoPrefix("gui_company_vault"));
        // A company without saved contents starts with 54 empty slots.
        gui.setContents(c.vault == null ? new ItemStack[54] : c.vault);
        GuiPlaceholderUtil.open(p, gui);
    }

    /**
     * Called when a vault inventory closes: copies the inventory back into the company and frees
     * the lock for this player.
     */
    public void closeVault(Player player, Inventory inventory, String companyKey) {
        if (player == null || inventory == null || companyKey == null || companyKey.isBlank()) return;
        UUID playerId = player.getUniqueId();
        UUID lockHolder = activeVaultUsers.get(companyKey);
        // Someone else holds the lock, so this inventory is not written back and their lock is
        // left alone.
        if (lockHolder != null && !lockHolder.equals(playerId)) return;

        // The finally block frees the lock even if saving throws, so a failed save does not leave
        // the vault locked.
        try {
            DataManager.Company company = plugin.getDataManager().companies.get(companyKey);
            if (company != null) {
                ItemStack[] contents = inventory.getContents();
                synchronized (company) {
                    // Contents are cloned into a fresh 54-slot array, so later changes to the
                    // closed inventory do not reach the stored vault; extra slots beyond 54 are
                    // dropped.
                    company.vault = new ItemStack[54];
                    for (int i = 0; i < company.vault.length && i < contents.length; i++) {
                        company.vault[i] = contents[i] == null ? null : contents[i].clone();
                    }
                }
                plugin.getDataManager().savePlayerData();
            }
        } finally {
            // Two-argument remove only deletes the entry if it still maps to this player.
            activeVaultUsers.remove(companyKey, playerId);
        }
    }

    /**
     * Frees a company's vault lock whoever holds it, using the same name normalization as
     * openVault.
     */
    public void releaseVaultLock(String companyName) {
        if (companyName != null) {
            activeVaultUsers.remove(DataManager.normalizeCompanyName(companyName));
        }
    }

    /**
     * Pays a fixed 10000 from the company bank to shareholders in proportion to their holdings;
     * the money is deducted now and the deposits are queued.
     */
    public void distributeDividends(Player p, DataManager.Company c) {
        if(plugin.getEcon() == null) {
            p.sendMessage(Lang.get("error_no_economy"));
            return;
        }
        double totalPayout = 10000.0;
        long totalSoldShares = 0L;
        Map<UUID, Integer> shareSnapshot;
        // The bank check, share snapshot and deduction happen in one locked block, so the bank
        // cannot be spent twice and the snapshot matches the amount deducted.
        synchronized (c) {
            if(c.bank < totalPayout) { p.sendMessage(Lang.get("error_div_money")); return; }
            shareSnapshot = new HashMap<>(c.shares);
            for (Integer value : shareSnapshot.values()) {
                // Share totals are summed with saturation, so many holders cannot overflow the
                // long.
                if (value != null && value > 0) totalSoldShares = saturatingAdd(totalSoldShares, value);
            }
            if(totalSoldShares <= 0) { p.sendMessage(Lang.get("error_no_shareholders")); return; }
            // The deducted total is always the full 10000, even when rounding or skipped entries
            // mean slightly less is queued.
            c.bank = Math.max(0.0, c.bank - totalPayout);
        }

        int queuedShareholders = 0;
        for(Map.Entry<UUID, Integer> entry : shareSnapshot.entrySet()) {
            int shares = Math.max(0, entry.getValue() == null ? 0 : entry.getValue());
            if(shares <= 0) continue;
            // Share of the fixed total by holding: with 30 and 10 shares, the holders get 7500 and
            // 2500.
            double shareAmount = totalPayout * (shares / (double) totalSoldShares);
            if(shareAmount <= 0) continue;

            String message = Lang.get("msg_div_received").replace("%comp%", c.name).replace("%amount%", plugin.getEcon().format(shareAmount));
            // Each dividend carries a message to send if the holder is online when the deposit
            // runs; a failed deposit returns its amount to the bank.
            queuePayout(c, entry.getKey(), shareAmount, message, PayoutKind.DIVIDEND);
            queuedShareholders++;
        }

        addCompanyLog(c, p.getName() + " queued dividends to " + queuedShareholders + " shareholders (" + plugin.getEcon().format(totalPayout) + ")");
        plugin.getDataManager().savePlayerData();
        p.sendMessage(Lang.get("msg_div_sent").replace("%players%", String.valueOf(queuedShareholders)));
    }

    /**
     * Server tax log is shared by all managers, newest entry first and capped at 100 entries.
     */
    private static final int SERVER_TAX_LOG_LIMIT = 100;
    public static final List<String> serverTaxLog = Collections.synchronizedList(new ArrayList<>());

    /**
     * Adds an entry at the front and drops the oldest until the cap holds; blank and null entries
     * are ignored.
     */
    public static void addServerTaxLog(String entry) {
        if (entry == null || entry.isBlank()) return;
        synchronized (serverTaxLog) {
            // The explicit lock around the list makes the insert and the trimming one step for
            // other synchronized users of serverTaxLog.
            serverTaxLog.add(0, entry);
            while (serverTaxLog.size() > SERVER_TAX_LOG_LIMIT) {
                serverTaxLog.remove(serverTaxLog.size() - 1);
            }
        }
    }

    /**
     * Copies the log under its lock so the GUI can read it without holding the lock.
     */
    private static List<String> serverTaxLogSnapshot() {
        synchronized (serverTaxLog) {
            return new ArrayList<>(serverTaxLog);
        }
    }

    /**
     * Shows 45 tax entries per page; page 0 covers entries 0 to 44, page 1 entries 45 to 89.
     */
    public void openTaxHistoryGUI(Player p, int page) {
        Inventory gui = Bukkit.createInventory(new JobGuiHolder(GuiType.TAX_HISTORY, Map.of("page", page)), 54, Lang.getNoPrefix("gui_tax_history") + " - " + page);
        int startIndex = page * 45;

        List<String> taxLogSnapshot = serverTaxLogSnapshot();
        for(int i=0; i<45; i++) {
            int index = startIndex + i;
            if(index >= taxLogSnapshot.size()) break;

            // Each entry is expected as name;amount;time; entries with fewer than three fields
            // leave their slot empty, and an unparsable amount shows as zero.
            String[] data = taxLogSnapshot.get(index).split(";");
            if(data.length >= 3) {
                List<String> lore = Arrays.asList("§7Tax Paid: §a" + plugin.getEcon().format(parseDoubleOrZero(data[1])), "§7Time: §e" + data[2]);
                gui.setItem(i, GuiBuilder.createGuiItem(Material.PAPER, "§b" + data[0], lore));
            }
        }

        // Back appears from page 1 on, Next only when entries exist past this page.
        if(page > 0) gui.setItem(45, GuiBuilder.createGuiItem(Material.ARROW, "§cBack", ""));
        if(taxLogSnapshot.size() > startIndex + 45) gui.setItem(53, GuiBuilder.createGuiItem(Material.ARROW, "§aNext", ""));
        GuiBuilder.addBackButton(gui, plugin, 49);
        GuiPlaceholderUtil.open(p, gui);
    }

    /**
     * Returns 0.0 for text that is not a number instead of throwing.
     */
    private double parseDoubleOrZero(String input) {
        try {
            return Double.parseDouble(input);
        } catch (NumberFormatException ignored) {
            return 0.0;
        }
    }

    /**
     * Member limit is base plus a per-level bonus for each level above 1 plus milestone bonuses:
     * with defaults, level 5 gives 5 + 4×2 + 2 = 15, and level 25 gives 5 + 48 + 5 = 58.
     */
    public int getMaxMembers(DataManager.Company company) {
        long base = plugin.getConfigManager().getCompanies().getLong("base-member-limit", 5L);
        long perLevel = plugin.getConfigManager().getCompanies().getLong("extra-members-per-level", 2L);
        long milestoneBonus = 0L;
        // Milestone bonuses stack: +2 from level 5, another +3 from 25, another +5 from 50.
        if (company.level >= 5) milestoneBonus += 2L;
        if (company.level >= 25) milestoneBonus += 3L;
        if (company.level >= 50) milestoneBonus += 5L;
        long levelBonus;
        try {
            // multiplyExact and addExact throw on overflow, which is caught and turned into the
            // extreme value instead of wrapping around.
            levelBonus = Math.multiplyExact(Math.max(0L, company.level - 1L), perLevel);
        } catch (ArithmeticException ex) {
            levelBonus = perLevel >= 0 ? Long.MAX_VALUE : Long.MIN_VALUE;
        }
        long total;
        try {
            total = Math.addExact(Math.addExact(base, levelBonus), milestoneBonus);
        } catch (ArithmeticException ex) {
            total = Long.MAX_VALUE;
        }
        // The result is kept in 1..Integer.MAX_VALUE, so a negative config value still allows one
        // member.
        return (int) Math.max(1L, Math.min(Integer.MAX_VALUE, total));
    }

    /**
     * XP needed to leave a level grows geometrically: base × growth^(level−1), so with defaults
     * level 1 needs 5000 and level 3 needs 5000 × 1.18² ≈ 6962.
     */
    public long getRequiredCompanyXp(int currentLevel) {
        // Levels outside 1..50 are treated as the nearest bound before the exponent is applied.
        int cappedLevel = Math.max(1, Math.min(50, currentLevel));
        long base = Math.max(1L, plugin.getConfigManager().getCompanies().getLong("progression.xp-base", 5000L));
        double growth = plugin.getConfigManager().getCompanies().getDouble("progression.xp-growth", 1.18D);
        if (!Double.isFinite(growth) || growth <= 0.0) growth = 1.18D;
        double required = base * Math.pow(growth, cappedLevel - 1);
        // Huge or non-finite results return Long.MAX_VALUE, which effectively blocks further
        // levelling.
        if (!Double.isFinite(required) || required >= (double) Long.MAX_VALUE) return Long.MAX_VALUE;
        return Math.max(1L, Math.round(required));
    }

    /**
     * Job reward multiplier for members: 1 plus a per-level bonus, plus flat bonuses at level 15
     * and 50 and for the specialization job, all doubled while a booster runs; a missing company
     * gives 1.0.
     */
    public double getCompanyRewardMultiplier(DataManager.Company company, String jobName) {
        if (company == null) return 1.0;
        synchronized (company) {
            double perLevel = plugin.getConfigManager().getCompanies().getDouble("progression.reward-bonus-per-level", 0.010D);
            // Level 15 with defaults: 1 + 14 × 0.01 = 1.14, plus 0.05 = 1.19, plus 0.15 for the
            // specialized job = 1.34, and 2.68 with an active booster.
            double multiplier = 1.0 + Math.max(0, company.level - 1) * perLevel;
            if (company.level >= 15) multiplier += plugin.getConfigManager().getCompanies().getDouble("progression.level-15-bonus", 0.05D);
            if (company.level >= 50) multiplier += plugin.getConfigManager().getCompanies().getDouble("progression.level-50-bonus", 0.10D);
            if (company.specialization.equalsIgnoreCase(jobName)) multiplier += plugin.getConfigManager().getCompanies().getDouble("progression.specialization-bonus", 0.15D);
            if (System.currentTimeMillis() < company.boosterEndTime) multiplier *= 2.0;
            // A negative or non-finite result from odd config values falls back to 1.0.
            return Double.isFinite(multiplier) && multiplier >= 0.0 ? multiplier : 1.0;
        }
    }

    /**
     * Main entry for job activity: converts earnings and job XP into company XP, updates totals
     * and per-member stats, then runs level-ups and contract progress, all while holding the
     * company's lock.
     */
    public void addCompanyProgress(Player player, DataManager.Company company, String jobName, String path, int amount, double generatedMoney, int generatedXp) {
        if (company == null || player == null) return;
        generatedMoney = finiteNonNegative(generatedMoney);
        double moneyToXp = finiteNonNegative(plugin.getConfigManager().getCompanies().getDouble("progression.money-to-xp", 0.05D));
        double jobXpToCompanyXp = finiteNonNegative(plugin.getConfigManager().getCompanies().getDouble("progression.job-xp-to-company-xp", 0.25D));
        // Example with defaults: 200 money × 0.05 + 40 job XP × 0.25 = 20 company XP; any activity
        // yields at least 1 XP after rounding.
        double calculatedXp = generatedMoney * moneyToXp + Math.max(0, generatedXp) * jobXpToCompanyXp;
        long xpGain = Double.isFinite(calculatedXp) && calculatedXp < (double) Long.MAX_VALUE
                ? Math.max(1L, Math.round(calculatedXp))
                : Long.MAX_VALUE;
        // The mayor civic multiplier is applied before the lock is taken.
        if (plugin.getMayorCivicManager() != null) xpGain = plugin.getMayorCivicManager().applyCompanyXpMultiplier(xpGain);
        long now = System.currentTimeMillis();
        synchronized (company) {
            company.companyXp = saturatingAdd(company.companyXp, xpGain);
            company.totalEarned = finiteAdd(company.totalEarned, generatedMoney);
            // Activity score grows by the action amount (at least 1) and is capped at one million.
            company.activityScore = (int) Math.min(1_000_000L, Math.max(0L, company.activityScore) + Math.max(1, amount));
            company.lastActivity = now;
            UUID memberId = player.getUniqueId();
            // Join time is only recorded if missing, so the first tracked activity doubles as a
            // join date for members without one.
            company.memberJoinedAt.putIfAbsent(memberId, now);
            company.memberLastActivity.put(memberId, now);
            company.memberCompanyEarnings.merge(memberId, generatedMoney, CompanyManager::finiteAdd);
            company.memberCompanyXp.merge(memberId, xpGain, CompanyManager::saturatingAdd);
            // Earnings go into the per-minute income log only when positive; cleanup and the bank
            // snapshot run on every call but each throttles itself.
            if (generatedMoney > 0) recordEarningEvent(company, now, generatedMoney);
            cleanupCompanyStatistics(company, now);
            snapshotBank(company, now);
            // Level-ups run before contract progress, and completeContract runs them again after
            // adding reward XP.
            handleCompanyLevelUps(company);
            ensureContracts(company);
            progressContracts(player, company, jobName, path, amount, generatedMoney);
            // Caches the current dynamic price on the company after all changes that feed into it.
            company.dynamicShareValue = getDynamicSharePrice(company);
        }
    }

    /**
     * Spends XP level by level, carrying the remainder, so one large gain can raise several
     * levels; it stops at the configured maximum (at most 50) and leaves any extra XP in place.
     */
    private void handleCompanyLevelUps(DataManager.Company company) {
        int maxLevel = Math.max(1, Math.min(50, plugin.getConfigManager().getCompanies().getInt("progression.max-level", 50)));
        boolean leveled = false;
        // Needed XP is computed for the current level on each pass: with 6000 XP at level 1 (needs
        // 5000), the company reaches level 2 with 1000 XP left.
        while (company.level < maxLevel && company.companyXp >= getRequiredCompanyXp(company.level)) {
            company.companyXp -= getRequiredCompanyXp(company.level);
            company.level++;
            leveled = true;
            announceCompanyLevel(company);
        }
        if (leveled) {
            plugin.getAuditLogManager().companyBank("Company " + company.name + " reached level " + company.level);
        }
    }

    /**
     * Tells every online member about the new level and broadcasts server-wide at levels 5, 10,
     * 15, 25 and 50.
     */
    private void announceCompanyLevel(DataManager.Company company) {
        String companyName = company.name;
        int level = company.level;
        String message = Lang.get("msg_company_levelup").replace("%comp%", companyName).replace("%level%", String.valueOf(level));
        List<UUID> members = new ArrayList<>(company.members);
        for (UUID member : members) {
            Player online = Bukkit.getPlayer(member);
            // Sends are scheduled on each player's own entity scheduler rather than sent from the
            // calling thread.
            if (online != null) SchedulerUtil.runEntity(plugin, online, () -> online.sendMessage(message));
        }
        if (level == 5 || level == 10 || level == 15 || level == 25 || level == 50) {
            String broadcast = Lang.get("broadcast_company_milestone").replace("%comp%", companyName).replace("%level%", String.valueOf(level));
            SchedulerUtil.broadcast(plugin, broadcast);
        }
    }

    /**
     * Company valuation used for sorting, stock prices and display: config-weighted sum of level,
     * bank, lifetime earnings, contracts, members and activity on top of a base value.
     */
    public double getCompanyValue(DataManager.Company company) {
        synchronized (company) {
            double value = plugin.getConfigManager().getCompanies().getDouble("stock.base-value", 25000D);
            value += company.level * plugin.getConfigManager().getCompanies().getDouble("stock.level-value", 3500D);
            value += company.bank * plugin.getConfigManager().getCompanies().getDouble("stock.bank-factor", 0.20D);
            value += company.totalEarned * plugin.getConfigManager().getCompanies().getDouble("stock.earned-factor", 0.05D);
            value += company.completedContracts * plugin.getConfigManager().getCompanies().getDouble("stock.contract-value", 5000D);
            value += company.members.size() * plugin.getConfigManager().getCompanies().getDouble("stock.member-value", 1000D);
            value += company.activityScore * plugin.getConfigManager().getCompanies().getDouble("stock.activity-factor", 15D);
            // Sabotage cuts value by a quarter while it lasts.
            if (company.sabotagedUntil > System.currentTimeMillis()) value *= 0.75;
            long inactiveMillis = System.currentTimeMillis() - Math.max(0L, company.lastActivity);
            long inactiveDays = inactiveMillis / (24L * 60L * 60L * 1000L);
            // After three idle days the value drops 3 percent per extra day, down to a floor of 60
            // percent: 5 idle days gives ×0.94, 20 or more gives ×0.60.
            if (inactiveDays > 3) value *= Math.max(0.60, 1.0 - ((inactiveDays - 3) * 0.03));
            // A non-positive or non-finite result becomes 1.0, so callers always get a positive
            // value to divide or compare.
            return Double.isFinite(value) && value > 0.0 ? value : 1.0;
        }
    }

    /**
     * Price per share: company value divided by all shares (for sale plus held), raised to the
     * configured minimum and, if enabled, to the manual share price.
     */
    public double getDynamicSharePrice(DataManager.Company company) {
        synchronized (company) {
            // With dynamic pricing off the manual price is used, but never below 1.
            if (!plugin.getConfigManager().getCompanies().getBoolean("stock.dynamic-price.enabled", true)) {
                return Math.max(1.0, company.sharePrice);
            }

            // Share totals saturate at Long.MAX_VALUE instead of overflowing.
            long totalShares = Math.max(0L, company.sharesForSale);
            for (Integer shares : company.shares.values()) {
                if (shares != null && shares > 0) {
                    totalShares = totalShares > Long.MAX_VALUE - shares ? Long.MAX_VALUE : totalShares + shares;
                }
            }
            // At least one share is assumed, so a company with no shares is priced at its full
            // value.
            totalShares = Math.max(1L, totalShares);

            // Example: value 50000 over 100 shares gives 500; with a minimum of 100 and a manual
            // price of 600 as floor the price is 600.
            double dynamic = getCompanyValue(company) / totalShares;
            double minimum = plugin.getConfigManager().getCompanies().getDouble("stock.dynamic-price.min-price", 100D);
            if (!Double.isFinite(minimum) || minimum <= 0.0) minimum = 100D;
            double manualFloor = plugin.getConfigManager().getCompanies().getBoolean("stock.dynamic-price.manual-price-is-floor", true)
                    ? company.sharePrice
                    : 0D;
            if (!Double.isFinite(manualFloor) || manualFloor < 0.0) manualFloor = 0D;
            if (!Double.isFinite(dynamic) || dynamic <= 0.0) dynamic = minimum;
            return Math.max(minimum, Math.max(dynamic, manualFloor));
        }
    }

    /**
     * Outcome of a trade; messageKey is a language key the caller can show, and amount and total
     * may be filled in even on failure to explain it.
     */
    public record ShareTradeResult(boolean success, String messageKey, int amount, double total) {}

    /**
     * Buys between 1 and 10 shares at the current dynamic price; the shares are reserved under the
     * lock first and the payment is taken outside it.
     */
    public ShareTradeResult buyShares(Player player, DataManager.Company company, int requestedAmount) {
        if (player == null || company == null) return new ShareTradeResult(false, "stock_trade_invalid", 0, 0);
        int requested = Math.max(1, Math.min(10, requestedAmount));
        int amount;
        double total;
        synchronized (company) {
            if (company.sharesForSale <= 0) return new ShareTradeResult(false, "stock_sold_out", 0, 0);
            // A request larger than the remaining supply buys whatever is left: asking for 10 with
            // 3 for sale buys 3.
            amount = Math.min(requested, company.sharesForSale);
            double price = getDynamicSharePrice(company);
            total = price * amount;
            if (!Double.isFinite(total) || total <= 0.0) return new ShareTradeResult(false, "stock_trade_invalid", 0, 0);
            // This balance check is a quick early exit; the withdrawal below is what actually
            // decides whether the trade goes through.
            if (plugin.getEcon().getBalance(player) < total) return new ShareTradeResult(false, "stock_not_enough_money", amount, total);
            // Shares leave the for-sale pool before the withdrawal so another buyer cannot take
            // the same shares while the economy call runs.
            company.sharesForSale -= amount;
        }
        boolean withdrawn;
        try {
            withdrawn = EconomyTransactions.withdraw(plugin, player, total);
        } catch (RuntimeException ex) {
            withdrawn = false;
            plugin.getLogger().warning("Vault share purchase failed for " + player.getName() + ": " + ex.getMessage());
        }
        // Failed withdrawal puts the reserved shares back into the pool.
        if (!withdrawn) {
            synchronized (company) {
                company.sharesForSale = (int) Math.min(Integer.MAX_VALUE, (long) company.sharesForSale + amount);
            }
            return new ShareTradeResult(false, "error_economy_transaction_failed", 0, total);
        }
        // Only after payment succeeds are the shares credited and the payment added to the bank
        // and lifetime earnings; holdings saturate at Integer.MAX_VALUE.
        synchronized (company) {
            int owned = Math.max(0, company.shares.getOrDefault(player.getUniqueId(), 0));
            long updated = (long) owned + amount;
            company.shares.put(player.getUniqueId(), updated > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) updated);
            company.bank = finiteAdd(company.bank, total);
            company.totalEarned = finiteAdd(company.totalEarned, total);
            company.dynamicShareValue = getDynamicSharePrice(company);
        }
        addCompanyLog(company, player.getName() + " bought " + amount + " share(s) for " + plugin.getEcon().format(total));
        plugin.getAuditLogManager().companyBank(player.getName() + " bought " + amount + " share(s) of " + company.name + " for " + plugin.getEcon().format(total));
        plugin.getDataManager().savePlayerDataImmediate();
        return new ShareTradeResult(true, "stock_purchase_success", amount, total);
    }

    /**
     * Sells shares back to the company at the dynamic price times a configured multiplier, paid
     * from the company bank; holdings and bank are reduced first and restored if the deposit
     * fails.
     */
    public ShareTradeResult sellShares(Player player, DataManager.Company company, int requestedAmount) {
        if (player == null || company == null) return new ShareTradeResult(false, "stock_trade_invalid", 0, 0);
        if (!plugin.getConfigManager().getCompanies().getBoolean("stock.sell.enabled", true)) {
            return new ShareTradeResult(false, "stock_sell_disabled", 0, 0);
        }

        // Per-trade limit comes from config, clamped to 1..1000 with a default of 10.
        int configuredMax = Math.max(1, Math.min(1000, plugin.getConfigManager().getCompanies().getInt("stock.sell.max-per-transaction", 10)));
        int requested = Math.max(1, Math.min(configuredMax, requestedAmount));
        int amount;
        double total;
        synchronized (company) {
            int owned = Math.max(0, company.shares.getOrDefault(player.getUniqueId(), 0));
            if (owned <= 0) return new ShareTradeResult(false, "stock_nothing_to_sell", 0, 0);

            amount = Math.min(requested, owned);
            double multiplier = plugin.getConfigManager().getCompanies().getDouble("stock.sell.price-multiplier", 1.0D);
            if (!Double.isFinite(multiplier) || multiplier <= 0.0) multiplier = 1.0D;
            // The multiplier is capped at 1.0, so selling never pays more than the current price;
            // 0.8 pays 80 percent.
            multiplier = Math.min(1.0D, multiplier);

            total = getDynamicSharePrice(company) * amount * multiplier;
            if (!Double.isFinite(total) || total <= 0.0) return new ShareTradeResult(false, "stock_trade_invalid", 0, 0);
            // The company must be able to cover the payout, with a tiny tolerance for rounding: 3
            // shares at 500 need a bank of about 1500.
            if (company.bank + 0.000001 < total) return new ShareTradeResult(false, "stock_company_no_liquidity", amount, total);

            // Selling every share removes the holder's entry rather than storing zero.
            int remaining = owned - amount;
            if (remaining <= 0) {
                company.shares.remove(player.getUniqueId());
            } else {
                company.shares.put(player.getUniqueId(), remaining);
            }
            company.bank = Math.max(0.0, company.bank - total);
        }

        boolean deposited;
        try {
            deposited = EconomyTransactions.deposit(plugin, player, total);
        } catch (RuntimeException ex) {
            deposited = false;
            plugin.getLogger().warning("Vault share sale failed for " + player.getName() + ": " + ex.getMessage());
        }
        // Failed deposit returns the shares to the holder and the money to the bank; the for-sale
        // pool was not touched yet.
        if (!deposited) {
            synchronized (company) {
                int owned = Math.max(0, company.shares.getOrDefault(player.getUniqueId(), 0));
                long restored = (long) owned + amount;
                company.shares.put(player.getUniqueId(), restored > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) restored);
                company.bank = finiteAdd(company.bank, total);
            }
            return new ShareTradeResult(false, "error_economy_transaction_failed", 0, total);
        }

        // The sold shares re-enter the for-sale pool only after the player was paid.
        synchronized (company) {
            company.sharesForSale = (int) Math.min(Integer.MAX_VALUE, (long) company.sharesForSale + amount);
            company.dynamicShareValue = getDynamicSharePrice(company);
        }
        addCompanyLog(company, player.getName() + " sold " + amount + " share(s) back to the market for " + plugin.getEcon().format(total));
        plugin.getAuditLogManager().companyBank(player.getName() + " sold " + amount + " share(s) of " + company.name + " for " + plugin.getEcon().format(total));
        plugin.getDataManager().savePlayerDataImmediate();
        return new ShareTradeResult(true, "stock_sale_success", amount, total);
    }

    /**
     * Keeps each company at the configured number of open contracts (0 to 3): drops expired ones,
     * trims extras from the end and fills gaps with random new ones.
     */
    public void ensureContracts(DataManager.Company company) {
        if (company == null || !plugin.getConfigManager().getCompanies().getBoolean("contracts.enabled", true)) return;
        synchronized (company) {
            long now = System.currentTimeMillis();
            // A contract with expiresAt of 0 or less never expires here.
            company.contracts.removeIf(contract -> contract.expiresAt > 0 && contract.expiresAt < now);
            int max = Math.max(0, Math.min(3, plugin.getConfigManager().getCompanies().getInt("contracts.active-slots", 3)));
            while (company.contracts.size() > max) {
                company.contracts.remove(company.contracts.size() - 1);
            }
            while (company.contracts.size() < max) {
                DataManager.CompanyContract contract = createRandomContract(company);
                // Stops filling when no contract type is enabled, so a company can end up with
                // fewer than the configured slots.
                if (contract == null) break;
                company.contracts.add(contract);
            }
        }
    }

    /**
     * Builds one contract of a random enabled type, with target and rewards growing linearly with
     * the company's level.
     */
    private DataManager.CompanyContract createRandomContract(DataManager.Company company) {
        ConfigurationSection typesSection = plugin.getConfigManager().getCompanies().getConfigurationSection("contracts.types");
        List<String> supportedTypes = List.of("MINE_STONE", "HARVEST_CROPS", "JOB_EARNINGS", "EXPLORE_CHUNKS", "TRADER_DEALS");
        List<String> enabledTypes = new ArrayList<>();
        if (typesSection != null) {
            for (String key : typesSection.getKeys(false)) {
                String normalized = key.toUpperCase(Locale.ROOT);
                if (supportedTypes.contains(normalized) && typesSection.getBoolean(key + ".enabled", true)) {
                    enabledTypes.add(normalized);
                }
            }
        }
        // Without a contracts.types section every supported type is allowed; with one, only types
        // listed there and not disabled are used, so an empty section yields no contracts.
        if (typesSection == null) enabledTypes.addAll(supportedTypes);
        if (enabledTypes.isEmpty()) return null;
        String type = enabledTypes.get(ThreadLocalRandom.current().nextInt(enabledTypes.size()));
        int level = Math.max(1, company.level);
        String base = "contracts.types." + type + ".";
        int defaultBaseTarget = switch (type) {
            case "MINE_STONE" -> 750;
            case "HARVEST_CROPS" -> 500;
            case "EXPLORE_CHUNKS" -> 80;
            case "TRADER_DEALS" -> 50;
            default -> 10000;
        };
        int defaultTargetPerLevel = switch (type) {
            case "MINE_STONE" -> 80;
            case "HARVEST_CROPS" -> 60;
            case "EXPLORE_CHUNKS" -> 8;
            case "TRADER_DEALS" -> 5;
            default -> 1250;
        };
        double defaultBaseBankReward = type.equals("JOB_EARNINGS") ? 3000D : 1500D;
        double defaultBankRewardPerLevel = type.equals("JOB_EARNINGS") ? 350D : 200D;
        // Target is base plus level times per-level: a level 3 MINE_STONE contract with defaults
        // needs 750 + 3 × 80 = 990 blocks.
        long rawTarget = plugin.getConfigManager().getCompanies().getInt(base + "base-target", defaultBaseTarget)
                + ((long) level * plugin.getConfigManager().getCompanies().getInt(base + "target-per-level", defaultTargetPerLevel));
        // Computed as a long and clamped to 1..Integer.MAX_VALUE so large config values cannot
        // overflow the int target.
        int target = (int) Math.max(1L, Math.min(Integer.MAX_VALUE, rawTarget));
        double rewardBank = plugin.getConfigManager().getCompanies().getDouble(base + "base-bank-reward", defaultBaseBankReward)
                + (level * plugin.getConfigManager().getCompanies().getDouble(base + "bank-reward-per-level", defaultBankRewardPerLevel));
        rewardBank = finiteNonNegative(rewardBank);
        // Reward XP with defaults at level 3 is 1500 + 250 × 3 = 2250, while the MINE_STONE bank
        // reward is 1500 + 3 × 200 = 2100.
        long rewardXp = saturatingAdd(
                Math.max(0L, plugin.getConfigManager().getCompanies().getLong(base + "base-xp-reward", 1500L)),
                saturatingMultiply(Math.max(0L, plugin.getConfigManager().getCompanies().getLong(base + "xp-reward-per-level", 250L)), level)
        );
        // Duration is at least one hour; a saturated duration means the contract has no effective
        // end time.
        long durationHours = Math.max(1L, plugin.getConfigManager().getCompanies().getLong("contracts.duration-hours", 72L));
        long duration = safeMillisFromHours(durationHours);
        String displayKey = plugin.getConfigManager().getCompanies().getString(base + "display-key", "contract_" + type.toLowerCase(Locale.ROOT));
        String display = Lang.getNoPrefix(displayKey);
        long expiresAt = duration == Long.MAX_VALUE ? Long.MAX_VALUE : saturatingAdd(System.currentTimeMillis(), duration);
        return new DataManager.CompanyContract(UUID.randomUUID().toString(), type, display, target, 0D, rewardBank, rewardXp, expiresAt);
    }

    /**
     * Adds this action's contribution to every matching contract, pays out any that reach their
     * target, then removes finished ones and refills the slots; callers hold the company lock.
     */
    private void progressContracts(Player player, DataManager.Company company, String jobName, String path, int amount, double generatedMoney) {
        ensureContracts(company);
        boolean changed = false;
        // Loops over a copy so the list itself can be cleaned up after the loop.
        for (DataManager.CompanyContract contract : new ArrayList<>(company.contracts)) {
            double add = contractProgressAmount(contract.type, jobName, path, amount, generatedMoney);
            if (!Double.isFinite(add) || add <= 0.0) continue;
            double before = contract.progress;
            // Progress stops at the target, and only the part actually applied is credited to the
            // member.
            contract.progress = Math.min(contract.target, contract.progress + add);
            double applied = Math.max(0.0, contract.progress - before);
            // Members are credited in whole units only: 12.7 earnings toward a JOB_EARNINGS
            // contract credits 12, and the fraction is not carried over.
            long wholeUnits = (long) Math.floor(applied);
            if (wholeUnits > 0) {
                company.memberContractProgress.merge(player.getUniqueId(), wholeUnits, Long::sum);
            }
            changed = true;
            if (contract.completed()) completeContract(player, company, contract);
        }
        // Completed contracts are removed in one pass after the loop, then ensureContracts draws
        // replacements.
        if (changed) company.contracts.removeIf(DataManager.CompanyContract::completed);
        ensureContracts(company);
    }

    /**
     * Decides how much an action counts toward a contract type, by path keywords or job name;
     * JOB_EARNINGS counts money, the others count the action amount.
     */
    private double contractProgressAmount(String type, String jobName, String path, int amount, double generatedMoney) {
        String upperPath = path.toUpperCase(Locale.ROOT);
        return switch (type) {
            case "MINE_STONE" -> upperPath.contains("STONE") || upperPath.contains("DEEPSLATE") ? amount : 0D;
            // Farmer actions always count toward crop contracts, and other jobs count only when
            // the path names wheat, carrots or potatoes.
            case "HARVEST_CROPS" -> "farmer".equals(jobName) || upperPath.contains("WHEAT") || upperPath.contains("CARROT") || upperPath.contains("POTATO") ? amount : 0D;
            // Chunk contracts need both the explorer job and a path containing discover-chunk.
            case "EXPLORE_CHUNKS" -> "explorer".equals(jobName) && path.toLowerCase(Locale.ROOT).contains("discover-chunk") ? amount : 0D;
            case "TRADER_DEALS" -> "trader".equals(jobName) ? amount : 0D;
            case "JOB_EARNINGS" -> Double.isFinite(generatedMoney) && generatedMoney > 0.0 ? generatedMoney : 0D;
            default -> 0D;
        };
    }

    /**
     * Prints whole numbers without decimals and others with two: 42.0 gives "42", 12.345 gives
     * "12.35"; non-finite values print as "0".
     */
    private String formatContractProgress(double value) {
        if (!Double.isFinite(value)) return "0";
        double rounded = Math.rint(value);
        if (Math.abs(value - rounded) < 0.000001) {
            return String.valueOf((long) rounded);
        }
        return String.format(Locale.US, "%.2f", value);
    }

    /**
     * Pays a finished contract's bank and XP rewards, bumps completion and activity counters, runs
     * level-ups and notifies online members; the caller holds the lock.
     */
    private void completeContract(Player player, DataManager.Company company, DataManager.CompanyContract contract) {
        company.bank = finiteAdd(company.bank, finiteNonNegative(contract.rewardBank));
        long contractXp = Math.max(0L, contract.rewardXp);
        if (plugin.getMayorCivicManager() != null) {
            contractXp = plugin.getMayorCivicManager().applyCompanyXpMultiplier(contractXp);
        }
        company.companyXp = saturatingAdd(company.companyXp, contractXp);
        // Completion count stops at Integer.MAX_VALUE instead of wrapping.
        company.completedContracts = company.completedContracts == Integer.MAX_VALUE ? Integer.MAX_VALUE : company.completedContracts + 1;
        company.activityScore = (int) Math.min(1_000_000L, Math.max(0L, company.activityScore) + 100L);
        handleCompanyLevelUps(company);
        String companyName = company.name;
        String contractType = contract.type;
        String message = Lang.get("msg_company_contract_complete")
                .replace("%comp%", companyName)
                .replace("%contract%", contract.displayName)
                .replace("%money%", plugin.getEcon().format(contract.rewardBank))
                .replace("%xp%", String.valueOf(contract.rewardXp));
        // Members are copied before looping so sending messages does not iterate the live set.
        List<UUID> members = new ArrayList<>(company.members);
        for (UUID member : members) {
            Player online = Bukkit.getPlayer(member);
            if (online != null) SchedulerUtil.runEntity(plugin, online, () -> online.sendMessage(message));
        }
        plugin.getAuditLogManager().companyBank("Company " + companyName + " completed contract " + contractType + " triggered by " + player.getName());
    }

    /**
     * One lore line per open contract with progress over target, plus a click hint; contracts are
     * refreshed first.
     */
    public List<String> getContractOverviewLore(DataManager.Company company) {
        ensureContracts(company);
        List<DataManager.CompanyContract> contracts;
        synchronized (company) {
            contracts = new ArrayList<>(company.contracts);
        }
        List<String> lore = new ArrayList<>();
        for (DataManager.CompanyContract contract : contracts) {
            lore.add("§8- §e" + contract.displayName + " §7" + formatContractProgress(contract.progress) + "§8/§f" + formatContractProgress(contract.target));
        }
        lore.add("");
        lore.add(Lang.getNoPrefix("comp_contracts_click"));
        return lore;
    }

    /**
     * Shows up to three contracts in slots 11, 13 and 15, matching the three-slot cap in
     * ensureContracts.
     */
    public void openContractsGUI(Player p) {
        Inventory gui = Bukkit.createInventory(new JobGuiHolder(GuiType.COMPANY_CONTRACTS), 36, Lang.getNoPrefix("gui_company_contracts"));
        DataManager.Company c = plugin.getDataManager().getCompanyByMember(p.getUniqueId());
        if (c == null) return;
        ensureContracts(c);
        List<DataManager.CompanyContract> contracts;
        synchronized (c) {
            contracts = new ArrayList<>(c.contracts);
        }
        ItemStack bg = GuiBuilder.createGuiItem(Material.BLACK_STAINED_GLASS_PANE, " ");
        for (int i = 0; i < gui.getSize(); i++) gui.setItem(i, bg);
        int[] slots = {11, 13, 15};
        for (int i = 0; i < Math.min(slots.length, contracts.size()); i++) {
            DataManager.CompanyContract contract = contracts.get(i);
            List<String> lore = new ArrayList<>();
            lore.add(Lang.getNoPrefix("contract_progress").replace("%progress%", formatContractProgress(contract.progress)).replace("%target%", formatContractProgress(contract.target)));
            lore.add(Lang.getNoPrefix("contract_reward_bank").replace("%money%", plugin.getEcon().format(contract.rewardBank)));
            lore.add(Lang.getNoPrefix("contract_reward_xp").replace("%xp%", String.valueOf(contract.rewardXp)));
            gui.setItem(slots[i], GuiBuilder.createGuiItem(Material.MAP, "§e" + contract.displayName, lore));
        }
        GuiBuilder.addBackButton(gui, plugin, 31);
        GuiPlaceholderUtil.open(p, gui);
    }

    /**
     * Leaderboard GUI of up to 45 companies ordered by the chosen sort key.
     */
    public void openCompanyTopGUI(Player p, String sort) {
        Inventory gui = Bukkit.createInventory(new JobGuiHolder(GuiType.COMPANY_TOP, Map.of("sort", sort)), 54, Lang.getNoPrefix("gui_company_top"));
        List<DataManager.Company> top = new ArrayList<>(plugin.getDataManager().companies.values());
        sortCompanies(top, sort);
        int slot = 0;
        for (DataManager.Company c : top) {
            if (slot >= 45) break;
            List<String> lore = Arrays.asList(
                    "§7Level: §e" + c.level,
                    "§7Bank: §a" + plugin.getEcon().format(c.bank),
                    "§7Value: §b" + plugin.getEcon().format(getCompanyValue(c)),
                    "§7Members: §f" + c.members.size() + "§8/§f" + getMaxMembers(c),
                    "§7Contracts: §d" + c.completedContracts,
                    "§7Activity: §6" + c.activityScore
            );
            // slot is already incremented when the name is built, so the first company is labelled
            // #1.
            gui.setItem(slot++, GuiBuilder.createGuiItem(Material.EMERALD_BLOCK, "§e#" + slot + " §a" + c.name, lore));
        }
        GuiBuilder.addBackButton(gui, plugin, 49);
        GuiPlaceholderUtil.open(p, gui);
    }

    /**
     * Sends the top 10 companies as chat lines through an adapter so both players and other
     * senders can receive them.
     */
    public void sendCompanyTop(CommandSenderAdapter target, String sort) {
        List<DataManager.Company> top = new ArrayList<>(plugin.getDataManager().companies.values());
        sortCompanies(top, sort);
        target.send(Lang.getNoPrefix("cmd_company_top_header").replace("%sort%", sort));
        int rank = 1;
        for (DataManager.Company c : top) {
            if (rank > 10) break;
            target.send(Lang.getNoPrefix("cmd_company_top_line")
                    .replace("%rank%", String.valueOf(rank++))
                    .replace("%comp%", c.name)
                    .replace("%level%", String.valueOf(c.level))
                    .replace("%bank%", plugin.getEcon().format(c.bank))
                    .replace("%value%", plugin.getEcon().format(getCompanyValue(c)))
                    .replace("%contracts%", String.valueOf(c.completedContracts))
                    .replace("%activity%", String.valueOf(c.activityScore)));
        }
    }

    /**
     * Sorts highest first by bank, value (also "stock"), contracts, members or activity; any other
     * key sorts by level.
     */
    private void sortCompanies(List<DataManager.Company> companies, String sort) {
        companies.sort((a, b) -> switch (sort.toLowerCase(Locale.ROOT)) {
            case "bank" -> Double.compare(b.bank, a.bank);
            case "value", "stock" -> Double.compare(getCompanyValue(b), getCompanyValue(a));
            case "contracts" -> Integer.compare(b.completedContracts, a.completedContracts);
            case "members" -> Integer.compare(b.members.size(), a.members.size());
            case "activity" -> Integer.compare(b.activityScore, a.activityScore);
            default -> Integer.compare(b.level, a.level);
        });
    }

    /**
     * Minimal output target used by sendCompanyTop so it does not depend on a specific sender
     * type.
     */
    public interface CommandSenderAdapter {
        void send(String message);
    }

    /**
     * Cancels any running payroll timer and starts a new one from current config; nothing is
     * scheduled when the companies module or payroll is disabled.
     */
    public void reloadPayrollSchedule() {
        if (payrollTask != null) {
            payrollTask.cancel();
            payrollTask = null;
        }
        if (!plugin.isModuleEnabled("companies")) return;
        if (!plugin.getConfigManager().getCompanies().getBoolean("payroll.enabled", true)) return;
        // Check interval in ticks at 20 per second, at least one minute: 10 minutes gives 12000
        // ticks.
        long checkIntervalTicks = safeTicksFromMinutes(plugin.getConfigManager().getCompanies().getLong("payroll.check-interval-minutes", 10L));
        payrollTask = SchedulerUtil.runGlobalTimer(plugin, this::processCompanyPayrolls, checkIntervalTicks, checkIntervalTicks);
    }

    /**
     * Frees every vault lock and stops both timers.
     */
    public void shutdown() {
        activeVaultUsers.clear();
        if (payrollTask != null) {
            payrollTask.cancel();
            payrollTask = null;
        }
        if (payoutTask != null) {
            payoutTask.cancel();
            payoutTask = null;
        }
    }

    /**
     * Timer callback that pays every company whose last payroll is at least one interval ago.
     */
    public void processCompanyPayrolls() {
        if (!plugin.isModuleEnabled("companies")) return;
        if (plugin.getEcon() == null) return;
        if (!plugin.getConfigManager().getCompanies().getBoolean("payroll.enabled", true)) return;

        long now = System.currentTimeMillis();
        long intervalMillis = safeMillisFromHours(Math.max(1L, plugin.getConfigManager().getCompanies().getLong("payroll.interval-hours", 24L)));
        for (DataManager.Company company : plugin.getDataManager().companies.values()) {
            boolean due;
            synchronized (company) {
                // A company never paid before only gets its clock started, so its first payroll
                // comes one full interval later.
                if (company.lastPayroll <= 0) {
                    company.lastPayroll = now;
                    continue;
                }
                due = now - company.lastPayroll >= intervalMillis;
            }
            // Payment runs outside this lock block and takes the lock again itself.
            if (due) payScheduledCompanyPayroll(company, now);
        }
    }

    /**
     * Reserves each member's salary from the bank in member order and queues the deposits;
     * lastPayroll moves forward even when nobody could be paid.
     */
    private void payScheduledCompanyPayroll(DataManager.Company company, long now) {
        double paid = 0.0;
        int receivers = 0;
        List<QueuedPayout> reserved = new ArrayList<>();
        synchronized (company) {
            for (UUID member : new ArrayList<>(company.members)) {
                String role = company.roles.getOrDefault(member, "MEMBER").toUpperCase(Locale.ROOT);
                double salary = getRoleSalary(company, role);
                // Roles with no salary are skipped without affecting others.
                if (salary <= 0) continue;
                // Payroll stops at the first salary the bank cannot cover, so members later in the
                // order get nothing that round even if their salary is smaller.
                if (company.bank < salary) break;

                company.bank = Math.max(0.0, company.bank - salary);
                reserved.add(new QueuedPayout(company, member, salary, null, PayoutKind.SALARY));
                paid = finiteAdd(paid, salary);
                receivers++;
            }
            company.lastPayroll = now;
        }

        // Queued after the lock is released; a failed deposit later refunds the bank.
        for (QueuedPayout payout : reserved) payoutQueue.addLast(payout);
        if (paid > 0) {
            addCompanyLog(company, "Automatic payroll queued " + plugin.getEcon().format(paid) + " for " + receivers + " members");
            plugin.getDataManager().savePlayerData();
        }
    }

    /**
     * Pays the same bonus to each matching member from the company bank; returns false only for
     * bad arguments and true once a message has been sent.
     */
    public boolean payCompanyBonus(Player actor, DataManager.Company company, String target, double amount) {
        if (actor == null || company == null || target == null || !Double.isFinite(amount) || amount <= 0) return false;
        if (!company.hasPerm(actor.getUniqueId(), "bonus")) {
            actor.sendMessage(Lang.get("cmd_comp_noperm_role"));
            return true;
        }
        List<UUID> receivers = resolveBonusReceivers(company, target);
        if (receivers.isEmpty()) {
            actor.sendMessage(Lang.get("cmd_comp_bonus_no_targets"));
            return true;
        }

        // Cost is per receiver: a 500 bonus to four members needs 2000 in the bank.
        double total = amount * receivers.size();
        if (!Double.isFinite(total) || total <= 0) {
            actor.sendMessage(Lang.get("cmd_admin_invalid_number"));
            return true;
        }

        // Bank check and deduction share one lock block so the funds are reserved before any
        // payout is queued.
        synchronized (company) {
            if (!Double.isFinite(company.bank) || company.bank < total) {
                actor.sendMessage(Lang.get("error_no_money_comp"));
                return true;
            }
            company.bank = Math.max(0.0, company.bank - total);
        }

        for (UUID receiver : receivers) {
            queuePayout(company, receiver, amount, null, PayoutKind.BONUS);
        }

        addCompanyLog(company, actor.getName() + " queued a bonus of " + plugin.getEcon().format(amount) + " to " + target + " (" + receivers.size() + " receivers)");
        plugin.getDataManager().savePlayerData();
        actor.sendMessage(Lang.get("cmd_comp_bonus_paid").replace("%amount%", plugin.getEcon().format(amount)).replace("%targets%", String.valueOf(receivers.size())));
        return true;
    }

    /**
     * Resolves a bonus target: "all" means every member, a role name means every member with that
     * role, otherwise a player name; no match gives an empty list.
     */
    private List<UUID> resolveBonusReceivers(DataManager.Company company, String target) {
        String normalized = target.trim();
        List<UUID> members;
        List<String> roles;
        Map<UUID, String> memberRoles;
        synchronized (company) {
            members = new ArrayList<>(company.members);
            roles = new ArrayList<>(company.roleList);
            memberRoles = new HashMap<>(company.roles);
        }

        // Works on copies taken under the lock, so the name lookups below run without holding it.
        if (normalized.equalsIgnoreCase("all")) return members;

        // A matching role returns its holders even if that list is empty; members without a stored
        // role count as MEMBER.
        for (String role : roles) {
            if (role.equalsIgnoreCase(normalized)) {
                List<UUID> receivers = new ArrayList<>();
                for (UUID member : members) {
                    if (memberRoles.getOrDefault(member, "MEMBER").equalsIgnoreCase(role)) {
                        receivers.add(member);
                    }
                }
                return receivers;
            }
        }

        // Player names are matched case-insensitively and only the first matching member is
        // returned.
        for (UUID member : members) {
            OfflinePlayer offline = Bukkit.getOfflinePlayer(member);
            if (offline.getName() != null && offline.getName().equalsIgnoreCase(normalized)) {
                return new ArrayList<>(List.of(member));
            }
        }
        return new ArrayList<>();
    }

    /**
     * Takes a profit-share bonus from the company bank and returns it; this method only deducts
     * and records it, so paying the player is up to the caller.
     */
    public double applyProfitSharing(Player player, DataManager.Company company, double memberReward) {
        if (player == null || company == null || memberReward <= 0) return 0.0;
        if (!plugin.getConfigManager().getCompanies().getBoolean("payroll.profit-sharing.enabled", true)) return 0.0;

        double bonus;
        synchronized (company) {
            String role = company.roles.getOrDefault(player.getUniqueId(), "MEMBER").toUpperCase(Locale.ROOT);
            double rate = getRoleProfitShare(company, role);
            if (rate <= 0) return 0.0;

            // Bonus is reward times the role rate: a 200 reward at 10 percent gives 20.
            bonus = finiteNonNegative(memberReward * rate);
            // If the bank cannot cover the whole bonus, nothing is taken and 0 is returned.
            if (bonus <= 0 || !Double.isFinite(company.bank) || company.bank < bonus) return 0.0;
            company.bank = Math.max(0.0, company.bank - bonus);
            company.dailyPayroll = finiteAdd(company.dailyPayroll, bonus);
            company.totalProfitSharePaid = finiteAdd(company.totalProfitSharePaid, bonus);
        }
        if (plugin.getEconomyAnalyticsManager() != null) {
            plugin.getEconomyAnalyticsManager().recordCompanyPayroll(bonus);
        }
        return bonus;
    }

    /**
     * Adds a payout to the tail; non-positive, non-finite or ownerless amounts are ignored, and a
     * missing kind is treated as DIVIDEND.
     */
    private void queuePayout(DataManager.Company sourceCompany, UUID playerId, double amount, String onlineMessage, PayoutKind kind) {
        if (playerId == null || !Double.isFinite(amount) || amount <= 0) return;
        payoutQueue.addLast(new QueuedPayout(
                sourceCompany,
                playerId,
                amount,
                onlineMessage,
                kind == null ? PayoutKind.DIVIDEND : kind
        ));
    }

    /**
     * Timer callback that handles up to the configured number of payouts (1 to 100, default 8) per
     * run, oldest first.
     */
    private void processPayoutQueue() {
        int perTick = Math.max(1, Math.min(100, plugin.getConfigManager().getCompanies().getInt("performance.payouts-per-tick", 8)));
        for (int i = 0; i < perTick && !payoutQueue.isEmpty(); i++) {
            processPayout(payoutQueue.removeFirst());
        }
    }

    /**
     * Deposits one payout through Vault; any failure returns the amount to the company bank, and
     * success updates payroll statistics for salary and bonus payouts.
     */
    private void processPayout(QueuedPayout payout) {
        if (payout == null) return;
        if (plugin.getEcon() == null) {
            refundFailedPayout(payout, "economy provider unavailable");
            return;
        }

        OfflinePlayer recipient = Bukkit.getOfflinePlayer(payout.playerId);
        // Deposits go through the offline-player form, so members who are not online still get
        // paid.
        EconomyResponse response = plugin.getEcon().depositPlayer(recipient, payout.amount);
        // A null response or a failed transaction both trigger the refund, with Vault's error text
        // logged when there is one.
        if (response == null || !response.transactionSuccess()) {
            String reason = response == null || response.errorMessage == null ? "unknown Vault error" : response.errorMessage;
            refundFailedPayout(payout, reason);
            return;
        }

        DataManager.Company source = payout.sourceCompany;
        if (source != null) {
            synchronized (source) {
                if (payout.kind == PayoutKind.SALARY) {
                    source.memberSalaryReceived.merge(payout.playerId, payout.amount, CompanyManager::finiteAdd);
                    source.totalPayrollPaid = finiteAdd(source.totalPayrollPaid, payout.amount);
                    source.dailyPayroll = finiteAdd(source.dailyPayroll, payout.amount);
                } else if (payout.kind == PayoutKind.BONUS) {
                    source.dailyPayroll = finiteAdd(source.dailyPayroll, payout.amount);
                }
            }
            // Only salaries and bonuses count as payroll for analytics, not dividends.
            if ((payout.kind == PayoutKind.SALARY || payout.kind == PayoutKind.BONUS) && plugin.getEconomyAnalyticsManager() != null) {
                plugin.getEconomyAnalyticsManager().recordCompanyPayroll(payout.amount);
            }
        }

        // The optional message is sent only if the recipient is online at deposit time.
        if (payout.onlineMessage != null && recipient.isOnline()) {
            Player online = Bukkit.getPlayer(payout.playerId);
            if (online != null) SchedulerUtil.runEntity(plugin, online, () -> online.sendMessage(payout.onlineMessage));
        }
    }

    /**
     * Puts a failed payout's amount back into the source bank and logs why; payouts without a
     * source company are only logged.
     */
    private void refundFailedPayout(QueuedPayout payout, String reason) {
        if (payout.sourceCompany != null) {
            synchronized (payout.sourceCompany) {
                payout.sourceCompany.bank = finiteAdd(payout.sourceCompany.bank, payout.amount);
            }
        }
        plugin.getLogger().warning("Company payout of " + payout.amount + " to " + payout.playerId
                + " failed; reserved company funds were refunded. Reason: " + reason);
    }

    /**
     * Drains the whole queue on the calling thread, ignoring the per-run limit.
     */
    public void flushPayoutQueue() {
        while (!payoutQueue.isEmpty()) {
            processPayout(payoutQueue.removeFirst());
        }
    }

    /**
     * Statistics screen; all company data is copied under one lock, after cleanup and a bank
     * snapshot, and the inventory is built from those copies.
     */
    public void openCompanyStatisticsGUI(Player player) {
        DataManager.Company company = plugin.getDataManager().getCompanyByMember(player.getUniqueId());
        if (company == null) return;
        long now = System.currentTimeMillis();
        double income24h;
        double income7d;
        long companyXp;
        double totalPayrollPaid;
        double totalProfitSharePaid;
        int completedContracts;
        List<Map.Entry<UUID, Long>> active;
        Set<UUID> members;
        List<DataManager.CompanyBankSnapshot> bankHistory;
        synchronized (company) {
            cleanupCompanyStatistics(company, now);
            snapshotBank(company, now);
            // Income windows are the last 24 hours and the last 7 days, summed from the per-minute
            // earning log.
            income24h = sumIncomeSince(company, now - 24L * 60L * 60L * 1000L);
            income7d = sumIncomeSince(company, now - 7L * 24L * 60L * 60L * 1000L);
            companyXp = company.companyXp;
            totalPayrollPaid = company.totalPayrollPaid;
            totalProfitSharePaid = company.totalProfitSharePaid;
            completedContracts = company.completedContracts;
            active = new ArrayList<>(company.memberLastActivity.entrySet());
            members = new HashSet<>(company.members);
            bankHistory = new ArrayList<>(company.bankHistory);
        }

        Inventory gui = Bukkit.createInventory(new JobGuiHolder(GuiType.COMPANY_STATISTICS), 45, Lang.getNoPrefix("gui_company_statistics"));
        ItemStack bg = GuiBuilder.createGuiItem(Material.BLACK_STAINED_GLASS_PANE, " ");
        for (int i = 0; i < gui.getSize(); i++) gui.setItem(i, bg);
        gui.setItem(10, GuiBuilder.createGuiItem(Material.GOLD_INGOT, Lang.getNoPrefix("comp_stats_income_24h"), Lang.getNoPrefix("comp_stats_amount").replace("%amount%", plugin.getEcon().format(income24h))));
        gui.setItem(11, GuiBuilder.createGuiItem(Material.GOLD_BLOCK, Lang.getNoPrefix("comp_stats_income_7d"), Lang.getNoPrefix("comp_stats_amount").replace("%amount%", plugin.getEcon().format(income7d))));
        gui.setItem(13, GuiBuilder.createGuiItem(Material.EXPERIENCE_BOTTLE, Lang.getNoPrefix("comp_stats_company_xp"), Lang.getNoPrefix("comp_stats_xp").replace("%xp%", String.valueOf(companyXp))));
        gui.setItem(15, GuiBuilder.createGuiItem(Material.EMERALD, Lang.getNoPrefix("comp_stats_payroll"), Lang.getNoPrefix("comp_stats_amount").replace("%amount%", plugin.getEcon().format(totalPayrollPaid))));
        gui.setItem(16, GuiBuilder.createGuiItem(Material.SUNFLOWER, Lang.getNoPrefix("comp_stats_profitshare"), Lang.getNoPrefix("comp_stats_amount").replace("%amount%", plugin.getEcon().format(totalProfitSharePaid))));
        gui.setItem(22, GuiBuilder.createGuiItem(Material.WRITABLE_BOOK, Lang.getNoPrefix("comp_stats_contracts"), Lang.getNoPrefix("comp_stats_contracts_lore").replace("%contracts%", String.valueOf(completedContracts))));
        // Most recently active first; entries for players who have left are skipped, and at most
        // five are shown.
        active.sort(Map.Entry.<UUID, Long>comparingByValue().reversed());
        List<String> activeLore = new ArrayList<>();
        int shown = 0;
        for (Map.Entry<UUID, Long> entry : active) {
            if (!members.contains(entry.getKey())) continue;
            OfflinePlayer op = Bukkit.getOfflinePlayer(entry.getKey());
            // Players without a known name are shown by the first eight characters of their UUID.
            String name = op.getName() == null ? entry.getKey().toString().substring(0, 8) : op.getName();
            activeLore.add("§8- §f" + name + " §7(" + formatRelativeTime(entry.getValue()) + "§7)");
            if (++shown >= 5) break;
        }
        if (activeLore.isEmpty()) activeLore.add(Lang.getNoPrefix("comp_stats_no_activity"));
        gui.setItem(30, GuiBuilder.createGuiItem(Material.PLAYER_HEAD, Lang.getNoPrefix("comp_stats_active_members"), activeLore));
        List<String> bankLore = new ArrayList<>();
        // Shows the last seven bank snapshots, oldest of those first.
        int start = Math.max(0, bankHistory.size() - 7);
        for (int i = start; i < bankHistory.size(); i++) {
            DataManager.CompanyBankSnapshot snap = bankHistory.get(i);
            bankLore.add("§8- §7" + formatDate(snap.timestamp()) + " §f" + plugin.getEcon().format(snap.bank()));
        }
        if (bankLore.isEmpty()) bankLore.add(Lang.getNoPrefix("comp_stats_no_bank_history"));
        gui.setItem(32, GuiBuilder.createGuiItem(Material.CHEST, Lang.getNoPrefix("comp_stats_bank_history"), bankLore));
        gui.setItem(40, GuiBuilder.createGuiItem(Material.BARRIER, Lang.getNoPrefix("comp_back"), ""));
        GuiPlaceholderUtil.open(player, gui);
    }

    /**
     * Adds income to a per-minute log: amounts in the same minute as the last entry are merged
     * into it, so the log grows by at most one entry per minute.
     */
    private void recordEarningEvent(DataManager.Company company, long now, double amount) {
        amount = finiteNonNegative(amount);
        if (amount <= 0) return;
        long bucket = now / 60000L;
        int size = company.earningEvents.size();
        if (size > 0) {
            DataManager.CompanyMoneyEvent last = company.earningEvents.get(size - 1);
            // Only the last entry is checked, which keeps the log in time order.
            if (last.timestamp() / 60000L == bucket) {
                company.earningEvents.set(size - 1, new DataManager.CompanyMoneyEvent(last.timestamp(), finiteAdd(last.amount(), amount)));
                return;
            }
        }
        company.earningEvents.add(new DataManager.CompanyMoneyEvent(now, amount));
    }

    /**
     * Drops earning events and bank snapshots older than the retention window and caps the earning
     * log; runs at most once a minute unless the log is already over its cap.
     */
    private void cleanupCompanyStatistics(DataManager.Company company, long now) {
        int configuredMax = plugin.getConfigManager().getCompanies().getInt("statistics.max-earning-events", 20_000);
        int maxEvents = Math.max(1_000, Math.min(100_000, configuredMax));
        boolean oversized = company.earningEvents.size() > maxEvents;
        if (!oversized && company.lastStatisticsCleanup > 0 && now - company.lastStatisticsCleanup < 60_000L) return;
        company.lastStatisticsCleanup = now;

        // Retention is clamped to 7..3650 days with a default of 14.
        long retentionDays = Math.max(7L, Math.min(3650L, plugin.getConfigManager().getCompanies().getLong("statistics.retention-days", 14L)));
        long retentionMillis = saturatingMultiply(retentionDays, 24L * 60L * 60L * 1000L);
        long cutoff = retentionMillis >= now ? 0L : now - retentionMillis;
        int earningsTrim = 0;
        // Trimming counts from the front and stops at the first entry inside the window, so it
        // depends on the lists being in time order.
        while (earningsTrim < company.earningEvents.size() && company.earningEvents.get(earningsTrim).timestamp() < cutoff) {
            earningsTrim++;
        }
        if (earningsTrim > 0) company.earningEvents.subList(0, earningsTrim).clear();

        int bankTrim = 0;
        while (bankTrim < company.bankHistory.size() && company.bankHistory.get(bankTrim).timestamp() < cutoff) {
            bankTrim++;
        }
        if (bankTrim > 0) company.bankHistory.subList(0, bankTrim).clear();

        // If the cap is still exceeded, the oldest entries are removed until exactly maxEvents
        // remain.
        if (company.earningEvents.size() > maxEvents) company.earningEvents.subList(0, company.earningEvents.size() - maxEvents).clear();
    }

    /**
     * Records the current bank balance when no snapshot exists or the last one is at least the
     * configured interval (minimum one minute, default 60) old.
     */
    private void snapshotBank(DataManager.Company company, long now) {
        long interval = safeMillisFromMinutes(plugin.getConfigManager().getCompanies().getLong("statistics.bank-snapshot-minutes", 60L));
        if (!company.bankHistory.isEmpty() && now - company.bankHistory.get(company.bankHistory.size() - 1).timestamp() < interval) return;
        company.bankHistory.add(new DataManager.CompanyBankSnapshot(now, company.bank));
    }

    /**
     * Sums every logged earning at or after the given time.
     */
    private double sumIncomeSince(DataManager.Company company, long since) {
        double total = 0.0;
        for (DataManager.CompanyMoneyEvent event : company.earningEvents) {
            if (event.timestamp() < since) continue;
            total = finiteAdd(total, event.amount());
        }
        return total;
    }

    /**
     * Active within a day, recent within a week, otherwise inactive; a zero or negative timestamp
     * is unknown.
     */
    private String getActivityStatus(long timestamp) {
        if (timestamp <= 0) return Lang.getNoPrefix("comp_activity_unknown");
        long age = System.currentTimeMillis() - timestamp;
        if (age <= 24L * 60L * 60L * 1000L) return Lang.getNoPrefix("comp_activity_active");
        if (age <= 7L * 24L * 60L * 60L * 1000L) return Lang.getNoPrefix("comp_activity_recent");
        return Lang.getNoPrefix("comp_activity_inactive");
    }

    /**
     * Age as now, minutes, hours or days: 90 seconds gives "1m ago", 50 hours gives "2d ago".
     */
    private String formatRelativeTime(long timestamp) {
        if (timestamp <= 0) return Lang.getNoPrefix("comp_time_never");
        long seconds = Math.max(0L, (System.currentTimeMillis() - timestamp) / 1000L);
        if (seconds < 60) return Lang.getNoPrefix("comp_time_now");
        long minutes = seconds / 60L;
        if (minutes < 60) return minutes + "m ago";
        long hours = minutes / 60L;
        if (hours < 24) return hours + "h ago";
        return (hours / 24L) + "d ago";
    }

    /**
     * Day.month.year format; zero or negative timestamps show as unknown.
     */
    private String formatDate(long timestamp) {
        if (timestamp <= 0) return Lang.getNoPrefix("comp_time_unknown");
        return new SimpleDateFormat("dd.MM.yyyy", Locale.ROOT).format(new Date(timestamp));
    }

    /**
     * Salary for a role: the company's own setting wins, else the config default, and negative or
     * non-finite values become 0.
     */
    public double getRoleSalary(DataManager.Company company, String role) {
        String normalizedRole = normalizePayrollRole(role);
        if (company != null && company.roleSalaries.containsKey(normalizedRole)) {
            return finiteNonNegative(company.roleSalaries.get(normalizedRole));
        }
        return finiteNonNegative(plugin.getConfigManager().getCompanies().getDouble("payroll.role-salaries." + normalizedRole, 0.0));
    }

    /**
     * Profit-share rate for a role, from the company or config, limited to 0..1.
     */
    public double getRoleProfitShare(DataManager.Company company, String role) {
        String normalizedRole = normalizePayrollRole(role);
        double value = company != null && company.roleProfitShares.containsKey(normalizedRole)
                ? company.roleProfitShares.get(normalizedRole)
                : plugin.getConfigManager().getCompanies().getDouble("payroll.profit-sharing.role-bonus." + normalizedRole, 0.0);
        return Math.min(1.0, finiteNonNegative(value));
    }

    /**
     * Owner-only salary change for an existing role (or OWNER); the amount must be between 0 and
     * the configured maximum, default 100000.
     */
    public boolean setCompanyRoleSalary(Player actor, DataManager.Company company, String role, double amount) {
        // canEditCompanyPayroll already messaged the actor on refusal, so true is returned to mark
        // the command as handled.
        if (!canEditCompanyPayroll(actor, company)) return true;
        String normalizedRole = resolveExistingRole(company, role);
        if (normalizedRole == null) {
            actor.sendMessage(Lang.get("msg_role_not_found"));
            return true;
        }
        double maxSalary = plugin.getConfigManager().getCompanies().getDouble("payroll.owner-settings.max-salary", 100000.0);
        if (!Double.isFinite(maxSalary) || maxSalary < 0.0) maxSalary = 100000.0;
        if (!Double.isFinite(amount) || amount < 0.0 || amount > maxSalary) {
            actor.sendMessage(Lang.get("cmd_comp_salary_invalid").replace("%max%", plugin.getEcon().format(maxSalary)));
            return true;
        }
        company.roleSalaries.put(normalizedRole, amount);
        addCompanyLog(company, actor.getName() + " set salary for " + normalizedRole + " to " + plugin.getEcon().format(amount));
        plugin.getDataManager().savePlayerData();
        actor.sendMessage(Lang.get("cmd_comp_salary_set").replace("%role%", normalizedRole).replace("%amount%", plugin.getEcon().format(amount)));
        return true;
    }

    public boolean setCompanyRoleProfitShare(Player actor, DataManager.Company company, String role, double input) {
        if (!canEditCompanyPayroll(actor, company)) return true;
        String normalizedRole = resolveExistingRole(company, role);
        if (normalizedRole == null) {
            actor.sendMessage(Lang.get("msg_role_not_found"));
            return true;
        }
        // Inputs above 1 are read as percents and the rest as fractions: 15 becomes 0.15, 0.2
        // stays 0.2, and exactly 1 means 100 percent.
        double value = input > 1.0 ? input / 100.0 : input;
        double maxPercent = plugin.getConfigManager().getCompanies().getDouble("payroll.owner-settings.max-profit-share-percent", 50.0);
        if (!Double.isFinite(maxPercent) || maxPercent < 0.0) maxPercent = 50.0;
        // The configured maximum percent (default 50) becomes a rate capped at 1.0.
        double maxRate = Math.min(1.0, maxPercent / 100.0);
        if (!Double.isFinite(value) || value < 0.0 || value > maxRate) {
            actor.sendMessage(Lang.get("cmd_comp_profitshare_invalid").replace("%max%", formatPercent(maxRate)));
            return true;
        }
        company.roleProfitShares.put(normalizedRole, value);
        addCompanyLog(company, actor.getName() + " set profit share for " + normalizedRole + " to " + formatPercent(value));
        plugin.getDataManager().savePlayerData();
        actor.sendMessage(Lang.get("cmd_comp_profitshare_set").replace("%role%", normalizedRole).replace("%percent%", formatPercent(value)));
        return true;
    }

    /**
     * Chat listing of each payroll role's salary and profit share, with usage hints for the owner
     * only.
     */
    public void sendPayrollSettings(Player actor, DataManager.Company company) {
        if (actor == null || company == null) return;
        actor.sendMessage(Lang.getNoPrefix("cmd_comp_payroll_header").replace("%comp%", company.name));
        for (String role : getPayrollRoles(company)) {
            actor.sendMessage(Lang.getNoPrefix("cmd_comp_payroll_line")
                    .replace("%role%", role)
                    .replace("%salary%", plugin.getEcon().format(getRoleSalary(company, role)))
                    .replace("%profitshare%", formatPercent(getRoleProfitShare(company, role))));
        }
        if (company.owner.equals(actor.getUniqueId())) {
            actor.sendMessage(Lang.getNoPrefix("cmd_comp_payroll_usage_salary"));
            actor.sendMessage(Lang.getNoPrefix("cmd_comp_payroll_usage_profitshare"));
        }
    }

    /**
     * Lore for the payroll button: one salary line per payroll role, then the settings hint lines.
     */
    public List<String> getPayrollSettingsLore(DataManager.Company company) {
        List<String> lore = new ArrayList<>();
        for (String role : getPayrollRoles(company)) {
            lore.add(Lang.getNoPrefix("comp_payroll_role_lore").replace("%role%", role).replace("%amount%", plugin.getEcon().format(getRoleSalary(company, role))));
        }
        lore.add("");
        lore.addAll(Arrays.asList(Lang.getNoPrefix("comp_payroll_settings_lore").split("\n")));
        return lore;
    }

    /**
     * Lore for the profit-share button in the same layout as the payroll lore.
     */
    public List<String> getProfitShareSettingsLore(DataManager.Company company) {
        List<String> lore = new ArrayList<>();
        for (String role : getPayrollRoles(company)) {
            lore.add(Lang.getNoPrefix("comp_profitshare_role_lore").replace("%role%", role).replace("%percent%", formatPercent(getRoleProfitShare(company, role))));
        }
        lore.add("");
        lore.addAll(Arrays.asList(Lang.getNoPrefix("comp_profitshare_settings_lore").split("\n")));
        return lore;
    }

    /**
     * Allows payroll edits only when owner settings are enabled and the actor owns the company,
     * messaging the actor on each refusal.
     */
    private boolean canEditCompanyPayroll(Player actor, DataManager.Company company) {
        if (actor == null || company == null) return false;
        if (!plugin.getConfigManager().getCompanies().getBoolean("payroll.owner-settings.enabled", true)) {
            actor.sendMessage(Lang.get("cmd_feature_disabled"));
            return false;
        }
        if (!company.owner.equals(actor.getUniqueId())) {
            actor.sendMessage(Lang.get("cmd_comp_owner_only"));
            return false;
        }
        return true;
    }

    /**
     * Role list for payroll screens: OWNER first, then roles from the role list, salary and
     * profit-share settings in that order, normalized and with duplicates and blanks removed.
     */
    private List<String> getPayrollRoles(DataManager.Company company) {
        LinkedHashSet<String> roles = new LinkedHashSet<>();
        roles.add("OWNER");
        if (company != null) {
            for (String role : company.roleList) roles.add(normalizePayrollRole(role));
            for (String role : company.roleSalaries.keySet()) roles.add(normalizePayrollRole(role));
            for (String role : company.roleProfitShares.keySet()) roles.add(normalizePayrollRole(role));
        }
        roles.removeIf(String::isBlank);
        return new ArrayList<>(roles);
    }

    /**
     * Returns the normalized name of a role that exists in the company, accepting OWNER without a
     * list entry; unknown roles give null.
     */
    private String resolveExistingRole(DataManager.Company company, String role) {
        String normalizedRole = normalizePayrollRole(role);
        if (normalizedRole.equals("OWNER")) return normalizedRole;
        if (company != null) {
            for (String existing : company.roleList) {
                if (normalizePayrollRole(existing).equals(normalizedRole)) return normalizePayrollRole(existing);
            }
        }
        return null;
    }

    /**
     * Removes colour codes, trims, turns spaces into underscores and upper-cases: "head miner"
     * becomes "HEAD_MINER"; null becomes an empty string.
     */
    private String normalizePayrollRole(String role) {
        if (role == null) return "";
        return ChatColor.stripColor(role).trim().replace(' ', '_').toUpperCase(Locale.ROOT);
    }

    /**
     * Rate as a two-decimal percent with negatives shown as zero: 0.125 gives "12.50%".
     */
    private String formatPercent(double rate) {
        return String.format(Locale.US, "%.2f%%", Math.max(0.0, rate) * 100.0);
    }

    /**
     * Removes every per-member statistic for a member, under the company lock.
     */
    public void clearMemberActivityData(DataManager.Company company, UUID memberId) {
        if (company == null || memberId == null) return;
        synchronized (company) {
            company.memberJoinedAt.remove(memberId);
            company.memberLastActivity.remove(memberId);
            company.memberCompanyEarnings.remove(memberId);
            company.memberCompanyXp.remove(memberId);
            company.memberContractProgress.remove(memberId);
            company.memberSalaryReceived.remove(memberId);
        }
    }

    /**
     * Prepends a time-stamped entry to the company log and keeps at most the configured number of
     * entries (at least 25, default 120), dropping the oldest.
     */
    public void addCompanyLog(DataManager.Company company, String message) {
        if (company == null || message == null || message.isBlank()) return;
        int max = Math.max(25, plugin.getConfigManager().getCompanies().getInt("logs.max-entries", 120));
        String stamp = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm").format(LocalDateTime.now());
        synchronized (company) {
            company.logs.add(0, "§8[§7" + stamp + "§8] §f" + message);
            while (company.logs.size() > max) company.logs.remove(company.logs.size() - 1);
        }
    }

    /**
     * Shows up to 45 log entries, newest first, to members whose role has the logs permission.
     */
    public void openLogsGUI(Player p) {
        DataManager.Company company = plugin.getDataManager().getCompanyByMember(p.getUniqueId());
        if (company == null) return;
        if (!company.hasPerm(p.getUniqueId(), "logs")) {
            p.sendMessage(Lang.get("cmd_comp_noperm_role"));
            return;
        }
        Inventory gui = Bukkit.createInventory(new JobGuiHolder(GuiType.COMPANY_LOGS), 54, Lang.getNoPrefix("gui_company_logs"));
        ItemStack bg = GuiBuilder.createGuiItem(Material.BLACK_STAINED_GLASS_PANE, " ");
        for (int i = 0; i < gui.getSize(); i++) gui.setItem(i, bg);
        List<String> logSnapshot;
        synchronized (company) {
            logSnapshot = new ArrayList<>(company.logs);
        }
        int slot = 0;
        for (String line : logSnapshot) {
            if (slot >= 45) break;
            gui.setItem(slot++, GuiBuilder.createGuiItem(Material.PAPER, Lang.getNoPrefix("comp_log_entry"), line));
        }
        GuiBuilder.addBackButton(gui, plugin, 49);
        GuiPlaceholderUtil.open(p, gui);
    }

    /**
     * Keeps positive finite values and turns zero, negatives, NaN and infinities into 0.0.
     */
    private static double finiteNonNegative(double value) {
        return Double.isFinite(value) && value > 0.0 ? value : 0.0;
    }

    /**
     * Replaces negative or non-finite rates with the fallback and caps the result at 1.0.
     */
    private static double clampRate(double value, double fallback) {
        if (!Double.isFinite(value) || value < 0.0) value = fallback;
        return Math.min(1.0, value);
    }

    /**
     * Adds two amounts after treating negative or non-finite inputs as zero; a sum that overflows
     * to infinity becomes Double.MAX_VALUE.
     */
    private static double finiteAdd(double left, double right) {
        if (!Double.isFinite(left) || left < 0.0) left = 0.0;
        if (!Double.isFinite(right) || right < 0.0) right = 0.0;
        double result = left + right;
        return Double.isFinite(result) ? result : Double.MAX_VALUE;
    }

    /**
     * Adds after clamping negatives to zero and stops at Long.MAX_VALUE instead of wrapping.
     */
    private static long saturatingAdd(long left, long right) {
        if (left < 0) left = 0L;
        if (right < 0) right = 0L;
        if (Long.MAX_VALUE - left < right) return Long.MAX_VALUE;
        return left + right;
    }

    /**
     * Multiplies positive values, returns 0 when either is zero or negative and Long.MAX_VALUE on
     * overflow.
     */
    private static long saturatingMultiply(long left, long right) {
        if (left <= 0 || right <= 0) return 0L;
        if (left > Long.MAX_VALUE / right) return Long.MAX_VALUE;
        return left * right;
    }

    /**
     * Minutes to milliseconds, treating anything below one minute as one.
     */
    private static long safeMillisFromMinutes(long minutes) {
        return Math.max(60_000L, saturatingMultiply(Math.max(1L, minutes), 60_000L));
    }

    /**
     * Hours to milliseconds, treating anything below one hour as one.
     */
    private static long safeMillisFromHours(long hours) {
        return Math.max(60L * 60L * 1000L, saturatingMultiply(Math.max(1L, hours), 60L * 60L * 1000L));
    }

    /**
     * Minutes to server ticks at 1200 per minute, at least one minute's worth.
     */
    private static long safeTicksFromMinutes(long minutes) {
        return Math.max(20L, saturatingMultiply(Math.max(1L, minutes), 20L * 60L));
    }

    /**
     * Players whose next chat input is a new role name; finishRoleCreation removes them.
     */
    public Set<UUID> pendingRoleCreation = ConcurrentHashMap.newKeySet();

    /**
     * Completes role creation from typed text: "cancel" aborts, otherwise the cleaned name is
     * added with grey colour and priority 10 unless it already exists or is OWNER; the roles list
     * reopens either way.
     */
    public void finishRoleCreation(Player p, String roleName) {
        pendingRoleCreation.remove(p.getUniqueId());
        if (roleName.equalsIgnoreCase("cancel")) {
            p.sendMessage(Lang.get("msg_role_cancel"));
            SchedulerUtil.runEntity(plugin, p, () -> openRolesListGUI(p));
            return;
        }

        DataManager dm = plugin.getDataManager();
        DataManager.Company c = dm.getCompanyByMember(p.getUniqueId());
        if (c != null) {
            // The role name is stored colour-free, upper-cased and with underscores for spaces, so
            // "head miner" becomes "HEAD_MINER".
            String cleanName = ChatColor.stripColor(roleName).toUpperCase().replace(" ", "_");
            if (!c.roleList.contains(cleanName) && !cleanName.equals("OWNER")) {
                c.roleList.add(cleanName);
                c.roleColors.putIfAbsent(cleanName, "§7");
                c.rolePriority.putIfAbsent(cleanName, 10);
                p.sendMessage(Lang.get("msg_role_created").replace("%role%", cleanName));
            } else {
                p.sendMessage(Lang.get("msg_role_exists"));
            }
            SchedulerUtil.runEntity(plugin, p, () -> openRolesListGUI(p));
        }
    }
}
