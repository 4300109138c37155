/*
 * Routes three command names through one executor: jobadmin, fc, and every other name, which is
 * handled as the main player command (its audit entries call it /job). Dispatch is a long chain of
 * string comparisons on the first arguments. Each branch checks permissions or enabled modules,
 * then either opens a menu through GuiBuilder or a manager taken from the plugin, or edits
 * DataManager records directly and saves them. Subcommands that work without a player are matched
 * before the Player check, so the console can reach them, and admin forms go through
 * handleConsoleSafeAdmin before the player-only admin branch. Two maps held by the instance carry
 * confirmation state between calls, so a quit or disband must be requested before the matching
 * confirm step acts.
 */
package Jalvara.jobsystem.commands;

import Jalvara.jobsystem.JobSystem;
import Jalvara.jobsystem.guis.GuiBuilder;
import Jalvara.jobsystem.managers.CompanyManager;
import Jalvara.jobsystem.managers.ConfigManager;
import Jalvara.jobsystem.managers.DataManager;
import Jalvara.jobsystem.managers.MayorHistoryManager;
import Jalvara.jobsystem.managers.MayorManager;
import Jalvara.jobsystem.managers.QuestManager;
import Jalvara.jobsystem.managers.StatisticsManager;
import Jalvara.jobsystem.utils.EconomyTransactions;
import Jalvara.jobsystem.utils.Lang;
import Jalvara.jobsystem.utils.SchedulerUtil;

import java.time.LocalDate;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.Sound;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * The pending quit and disband requests live only in memory, in this object's own fields. A
 * confirm command therefore finds only a request that was recorded by this same executor object.
 */
public class JobCommand implements CommandExecutor {
    private final JobSystem plugin;
    /**
     * Maps a player's UUID to the job name awaiting confirmquit. requestJobQuit fills it, and
     * confirmquit, cancelJobQuit or the delayed task scheduled in requestJobQuit clear it. A
     * concurrent map is used because that delayed removal runs from a scheduler task rather than
     * inside command handling, and both touch the same entries.
     */
    private final Map<UUID, String> pendingJobQuit = new ConcurrentHashMap<>();
    /**
     * Maps an owner's UUID to the normalized company key they asked to disband. Entries have no
     * timeout. They stay until confirmdisband or canceldisband removes them, and a second disband
     * request simply overwrites the first.
     */
    private final Map<UUID, String> pendingCompanyDisband = new ConcurrentHashMap<>();

    public JobCommand(JobSystem plugin) { this.plugin = plugin; }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Fetched once per call and shared by every branch below, which read and change its maps
        // and records directly.
        DataManager dm = plugin.getDataManager();

        // Every jobadmin subcommand checks its own permission node through hasAdminPermission.
        // Non-player senders pass every check, while players need jobsystem.admin, the specific
        // node, or op.
        if (command.getName().equalsIgnoreCase("jobadmin")) {
            // With no arguments, a player gets the admin dashboard and any other sender gets only
            // a usage line, because openDashboard needs a Player.
            if (args.length == 0) {
                if (!hasAdminPermission(sender, "jobsystem.admin")) { sender.sendMessage(Lang.get("error_no_permission")); return true; }
                if (sender instanceof Player p) plugin.getAdminControlCenterManager().openDashboard(p);
                else sender.sendMessage(Lang.get("admin_console_usage"));
                return true;
            }
            if (args[0].equalsIgnoreCase("doctor")) {
                if (!hasAdminPermission(sender, "jobsystem.admin.doctor")) { sender.sendMessage(Lang.get("error_no_permission")); return true; }
                // actionIndex 1 makes handleDoctor read the word after doctor. For example,
                // jobadmin doctor fix reaches the fix action, while jobadmin doctor alone prints
                // the report.
                return handleDoctor(sender, args, 1);
            }
            if (args[0].equalsIgnoreCase("jobs")) {
                if (!hasAdminPermission(sender, "jobsystem.admin.jobs")) { sender.sendMessage(Lang.get("error_no_permission")); return true; }
                if (sender instanceof Player p) plugin.getJobConfigEditorManager().openJobList(p, 0);
                else sender.sendMessage(Lang.get("admin_console_usage"));
                return true;
            }
            if (args[0].equalsIgnoreCase("bank")) {
                if (!hasAdminPermission(sender, "jobsystem.admin.bank")) { sender.sendMessage(Lang.get("error_no_permission")); return true; }
                // Needs at least three words, e.g. jobadmin bank sync Name. A missing or different
                // second word falls to the usage message below.
                if (args.length >= 3 && (args[1].equalsIgnoreCase("sync") || args[1].equalsIgnoreCase("reset"))) {
                    // The name is turned into a UUID through getOfflinePlayer, so the target does
                    // not have to be online for either sync or reset.
                    java.util.UUID targetId = Bukkit.getOfflinePlayer(args[2]).getUniqueId();
                    if (args[1].equalsIgnoreCase("sync")) {
                        // syncInternalFromVault returns the resulting internal balance, which is
                        // written to the audit log and also formatted with the economy for the
                        // reply.
                        double value = plugin.getBankManager().syncInternalFromVault(targetId);
                        plugin.getAuditLogManager().admin(sender.getName() + " synced internal bank from Vault for " + args[2] + " -> " + value);
                        sender.sendMessage(Lang.get("admin_bank_synced").replace("%player%", args[2]).replace("%amount%", plugin.getEcon().format(value)));
                    } else {
                        plugin.getBankManager().resetInternal(targetId);
                        plugin.getAuditLogManager().admin(sender.getName() + " reset internal bank for " + args[2]);
                        sender.sendMessage(Lang.get("admin_bank_reset").replace("%player%", args[2]));
                    }
                    return true;
                }
                sender.sendMessage(Lang.get("admin_bank_usage"));
                return true;
            }
            if (args[0].equalsIgnoreCase("event")) {
                if (!hasAdminPermission(sender, "jobsystem.admin")) { sender.sendMessage(Lang.get("error_no_permission")); return true; }
                if (args.length < 3) { sender.sendMessage(Lang.get("events_admin_usage")); return true; }
                // Both words are lowercased with Locale.ROOT so that neither case nor the server's
                // locale changes matching; START and Start both become start.
                String action = args[1].toLowerCase(Locale.ROOT);
                String eventId = args[2].toLowerCase(Locale.ROOT);
                boolean changed;
                if (action.equals("start")) {
                    // -1 is passed to start when no fourth word is given. A fourth word that is
                    // not a whole number stops with the usage message instead of starting the
                    // event with a default.
                    long duration = -1L;
                    if (args.length >= 4) {
                        try { duration = Long.parseLong(args[3]); }
                        catch (NumberFormatException ignored) { sender.sendMessage(Lang.get("events_admin_usage")); return true; }
                    }
                    changed = plugin.getJobEventManager().start(eventId, duration);
                } else if (action.equals("stop")) {
                    changed = plugin.getJobEventManager().stop(eventId);
                } else {
                    sender.sendMessage(Lang.get("events_admin_usage"));
                    return true;
                }
                // A false result from start or stop selects the unknown-event message. Only a true
                // result is written to the audit log, where the action plus ed yields words such
                // as started.
                sender.sendMessage(Lang.get(changed ? "events_admin_success" : "events_admin_unknown").replace("%event%", eventId));
                if (changed) plugin.getAuditLogManager().admin(sender.getName() + " " + action + "ed job event " + eventId);
                return true;
            }
            if (args[0].equalsIgnoreCase("election")) {
                if (!hasAdminPermission(sender, "jobsystem.admin")) { sender.sendMessage(Lang.get("error_no_permission")); return true; }
                // Only the exact form election end is accepted. Extra words, or any other word,
                // show the election usage.
                if (args.length == 2 && args[1].equalsIgnoreCase("end")) return endMayorElection(sender);
                sender.sendMessage(Lang.get("mayor_admin_election_usage"));
                return true;
            }
            if (args[0].equalsIgnoreCase("mayor")) {
                if (!hasAdminPermission(sender, "jobsystem.admin")) { sender.sendMessage(Lang.get("error_no_permission")); return true; }
                // approve and reject are the only accepted third words; anything else gets the
                // proposal usage. The sender is passed on so resolveEventProposal can reply to
                // them.
                if (args.length >= 3 && args[1].equalsIgnoreCase("eventproposal")) {
                    boolean approve = args[2].equalsIgnoreCase("approve");
                    boolean reject = args[2].equalsIgnoreCase("reject");
                    if (!approve && !reject) {
                        sender.sendMessage(Lang.get("mayor_event_proposal_admin_usage"));
                        return true;
                    }
                    plugin.getMayorPolicyManager().resolveEventProposal(sender, approve);
                    return true;
                }
                // Requires exactly three words, mayor election end, and acts as an alias of
                // election end above.
                if (args.length == 3 && args[1].equalsIgnoreCase("election") && args[2].equalsIgnoreCase("end")) {
                    return endMayorElection(sender);
                }
                sender.sendMessage(Lang.get("mayor_admin_usage"));
                return true;
            }
            if (args[0].equalsIgnoreCase("reload")) {
                if (!hasAdminPermission(sender, "jobsystem.admin.reload")) { sender.sendMessage(Lang.get("error_no_permission")); return true; }
                // The module name defaults to all. reloadPlugin returns false for a name it does
                // not know, which produces the unknown-module message with that name filled in.
                String module = args.length >= 2 ? args[1] : "all";
                if (!plugin.reloadPlugin(module)) sender.sendMessage(Lang.get("admin_unknown_reload").replace("%module%", module));
                else sender.sendMessage(Lang.get("cmd_reload") + " §7(" + module + ")");
                return true;
            }
            if (args[0].equalsIgnoreCase("updatecheck")) {
                if (!hasAdminPermission(sender, "jobsystem.admin.update")) { sender.sendMessage(Lang.get("error_no_permission")); return true; }
                plugin.getUpdateCheckerManager().checkNow(sender);
                return true;
            }
            // Any unrecognized first word falls back to the dashboard, behind the general admin
            // permission, instead of printing a usage line.
            if (!hasAdminPermission(sender, "jobsystem.admin")) { sender.sendMessage(Lang.get("error_no_permission")); return true; }
            if (sender instanceof Player p) plugin.getAdminControlCenterManager().openDashboard(p);
            else sender.sendMessage(Lang.get("admin_console_usage"));
            return true;
        }

        // The fc command sends one line to the sender's company. The checks run in a fixed order:
        // player only, companies module enabled, chat permission, membership, then at least one
        // word of message text.
        if (command.getName().equalsIgnoreCase("fc")) {
            if (!(sender instanceof Player p)) { sender.sendMessage(Lang.get("v114.cmd.players_only")); return true; }
            if (!requireModule(p, "companies")) return true;
            // The player record is read before the permission check because its company field
            // decides the membership test that follows.
            DataManager.JobPlayer jp = dm.getJobPlayer(p.getUniqueId());
            if (!p.hasPermission("jobsystem.chat")) { p.sendMessage(Lang.get("error_no_permission")); return true; }
            if (jp.company.isEmpty()) { p.sendMessage(Lang.get("cmd_comp_no_company")); return true; }
            if (args.length == 0) { p.sendMessage(Lang.get("fc_usage")); return true; }
            // jp.company holds the key into dm.companies. If that key no longer has a company, the
            // command ends without any message.
            DataManager.Company c = dm.companies.get(jp.company);
            if (c == null) return true;
            // All arguments are joined back with single spaces to form the message text.
            String message = String.join(" ", args);
            // A member with no role entry is shown as MEMBER in the %role% placeholder.
            String role = c.roles.getOrDefault(p.getUniqueId(), "MEMBER");
            String formatted = Lang.getNoPrefix("fc_format")
                    .replace("%comp%", c.name)
                    .replace("%player%", p.getName())
                    .replace("%message%", message)
                    .replace("%role%", role);
            // Only members who are online right now receive the line. Nothing is queued for
            // offline members.
            for (UUID mem : c.members) {
                Player online = Bukkit.getPlayer(mem);
                if (online != null) online.sendMessage(formatted);
            }
            return true;
        }

        // These subcommands are checked before the Player requirement below, so the console can
        // run help, version, debug, reload, doctor and admin forms. All of them return once
        // matched except admin, which continues when handleConsoleSafeAdmin finds no match.
        if (args.length > 0) {
            String consoleSub = args[0].toLowerCase(Locale.ROOT);
            if (consoleSub.equals("help")) { sendHelp(sender); return true; }
            if (consoleSub.equals("version")) { sendVersion(sender); return true; }
            if (consoleSub.equals("debug")) {
                if (!hasAdminPermission(sender, "jobsystem.admin.debug")) { sender.sendMessage(Lang.get("error_no_permission")); return true; }
                sendDebug(sender); return true;
            }
            // A successful reload is written to the audit log with the sender and module. An
            // unknown module name returns before anything is logged.
            if (consoleSub.equals("reload")) {
                if (!hasAdminPermission(sender, "jobsystem.admin.reload")) { sender.sendMessage(Lang.get("error_no_permission")); return true; }
                String module = args.length >= 2 ? args[1] : "all";
                if (!plugin.reloadPlugin(module)) {
                    sender.sendMessage(Lang.format("admin_unknown_reload", "%module%", module));
                    return true;
                }
                plugin.getAuditLogManager().admin(sender.getName() + " reloaded JobSystem module " + module + " through /job reload");
                sender.sendMessage(Lang.get("cmd_reload") + " §7(" + module + ")");
                return true;
            }
            if (consoleSub.equals("doctor")) {
                if (!hasAdminPermission(sender, "jobsystem.admin.doctor")) { sender.sendMessage(Lang.get("error_no_permission")); return true; }
                return handleDoctor(sender, args, 1);
            }
            if (consoleSub.equals("admin")) {
                // admin updatecheck is matched before the general admin permission test, so a
                // player holding only jobsystem.admin.update can still run it.
                if (args.length >= 2 && args[1].equalsIgnoreCase("updatecheck")) {
                    if (!hasAdminPermission(sender, "jobsystem.admin.update")) { sender.sendMessage(Lang.get("error_no_permission")); return true; }
                    plugin.getUpdateCheckerManager().checkNow(sender);
                    return true;
                }
                if (!hasAdminPermission(sender, "jobsystem.admin")) { sender.sendMessage(Lang.get("error_no_permission")); return true; }
                // Unhandled admin subcommands fall through to the player admin handling below.
                if (handleConsoleSafeAdmin(sender, args, dm)) return true;
            }
        }

        // Everything after this point needs a Player, because menus, sounds, teleports and the
        // player's own data record are used.
        if (!(sender instanceof Player p)) { sender.sendMessage(Lang.get("v114.cmd.console_limited")); return true; }
        DataManager.JobPlayer jp = dm.getJobPlayer(p.getUniqueId());
        // jobsystem.use gates every remaining subcommand. The narrower checks below add to it
        // rather than replace it.
        if (!p.hasPermission("jobsystem.use")) { p.sendMessage(Lang.get("error_no_permission")); return true; }

        // A bare command and the selection word both open the job menu.
        if (args.length == 0) { GuiBuilder.openJobMenu(p, plugin); return true; }
        if (args[0].equalsIgnoreCase("selection")) { GuiBuilder.openJobMenu(p, plugin); return true; }

        // sub is lowercased with Locale.ROOT, so the comparisons below are case-insensitive.
        String sub = args[0].toLowerCase(Locale.ROOT);
        if (sub.equals("help")) { sendHelp(p); return true; }
        if (sub.equals("version")) { sendVersion(p); return true; }
        if (sub.equals("debug")) {
            if (!p.hasPermission("jobsystem.admin.debug") && !p.hasPermission("jobsystem.admin")) { p.sendMessage(Lang.get("error_no_permission")); return true; }
            sendDebug(p); return true;
        }
        if (sub.equals("doctor")) {
            if (!hasAdminPermission(p, "jobsystem.admin.doctor")) { p.sendMessage(Lang.get("error_no_permission")); return true; }
            return handleDoctor(p, args, 1);
        }
        // profile privacy public or private changes visibility; without a valid third word it
        // shows the privacy usage. Any other second word is read as a player name.
        if (sub.equals("profile")) {
            if (!p.hasPermission("jobsystem.profile")) { p.sendMessage(Lang.get("error_no_permission")); return true; }
            if (args.length >= 2 && args[1].equalsIgnoreCase("privacy")) {
                if (args.length >= 3 && (args[2].equalsIgnoreCase("public") || args[2].equalsIgnoreCase("private"))) {
                    boolean publicProfile = args[2].equalsIgnoreCase("public");
                    plugin.getStatisticsManager().setProfilePublic(p.getUniqueId(), publicProfile);
                    p.sendMessage(Lang.get("profile_privacy_changed")
                            .replace("%status%", publicProfile ? Lang.getNoPrefix("profile_public") : Lang.getNoPrefix("profile_private_status")));
                    return true;
                }
                p.sendMessage(Lang.get("profile_privacy_usage"));
                return true;
            }
            java.util.UUID targetId = p.getUniqueId();
            if (args.length >= 2) {
                // Names are resolved through the statistics data, so only players it already knows
                // are found. An unknown name gets a not-found message.
                java.util.Optional<java.util.UUID> target = plugin.getStatisticsManager().findPlayerByName(args[1]);
                if (target.isEmpty()) {
                    p.sendMessage(Lang.get("stats_player_not_found").replace("%player%", args[1]));
                    return true;
                }
                targetId = target.get();
            }
            // With no name given, the player's own profile is opened.
            plugin.getProfileManager().open(p, targetId);
            return true;
        }

        if (sub.equals("contracts")) {
            if (!p.hasPermission("jobsystem.contracts")) { p.sendMessage(Lang.get("error_no_permission")); return true; }
            plugin.getContractManager().open(p);
            return true;
        }
        // Needs contract accept or claim followed by an id, and the id is passed on as the raw
        // text.
        if (sub.equals("contract")) {
            if (!p.hasPermission("jobsystem.contracts")) { p.sendMessage(Lang.get("error_no_permission")); return true; }
            if (args.length < 3) { p.sendMessage(Lang.get("contracts_usage")); return true; }
            if (args[1].equalsIgnoreCase("accept")) plugin.getContractManager().accept(p, args[2]);
            else if (args[1].equalsIgnoreCase("claim")) plugin.getContractManager().claim(p, args[2]);
            else p.sendMessage(Lang.get("contracts_usage"));
            return true;
        }

        // --- Open Professions Marketplace ---
        if (sub.equals("marketplace") || sub.equals("orders")) {
            // marketplace and orders are aliases. With no further word, the marketplace opens at
            // page 0. create and companycreate build a new order, while accept, deliver, collect
            // and cancel act on an existing numeric order id.
            if (!p.hasPermission("jobsystem.marketplace")) { p.sendMessage(Lang.get("error_no_permission")); return true; }
            if (args.length == 1) {
                plugin.getProfessionMarketplaceManager().open(p, 0);
                return true;
            }
            String action = args[1].toLowerCase(Locale.ROOT);
            if (action.equals("create") || action.equals("companycreate")) {
                // Argument layout is create, material, amount, reward, then optional hours, job
                // and level. For example, orders create wheat 64 100 24 farmer 5 gives amount 64,
                // reward 100.0, hours 24, job farmer and level 5. Leaving out the last three uses
                // default-duration-hours (72 if unset), any job and level 1.
                if (args.length < 5) { p.sendMessage(Lang.get("marketplace_usage")); return true; }
                org.bukkit.Material material = org.bukkit.Material.matchMaterial(args[2]);
                int amount;
                double reward;
                long hours = plugin.getConfigManager().getMarketplace().getLong("default-duration-hours", 72L);
                String requiredJob = args.length >= 7 ? args[6] : "any";
                int requiredLevel = 1;
                // All numbers are parsed before the material is checked, so a bad number reports
                // usage even when the material name is also wrong. No range checks are done here;
                // the values go to the marketplace manager exactly as parsed.
                try {
                    amount = Integer.parseInt(args[3]);
                    reward = Double.parseDouble(args[4]);
                    if (args.length >= 6) hours = Long.parseLong(args[5]);
                    if (args.length >= 8) requiredLevel = Integer.parseInt(args[7]);
                } catch (NumberFormatException ignored) {
                    p.sendMessage(Lang.get("marketplace_usage"));
                    return true;
                }
                // matchMaterial returns null for a name it cannot match, which is reported with
                // the name as typed.
                if (material == null) {
                    p.sendMessage(Lang.get("marketplace_invalid_material").replace("%material%", args[2]));
                    return true;
                }
                // companycreate and create share all parsing and differ only in which manager
                // method receives the order.
                if (action.equals("companycreate")) {
                    plugin.getProfessionMarketplaceManager().createCompany(p, material, amount, reward, hours, requiredJob, requiredLevel);
                } else {
                    plugin.getProfessionMarketplaceManager().create(p, material, amount, reward, hours, requiredJob, requiredLevel);
                }
                return true;
            }
            // All four actions need a third word that parses as a long order id. A non-numeric id
            // shows usage before the switch runs.
            if (java.util.List.of("accept", "deliver", "collect", "cancel").contains(action)) {
                if (args.length < 3) { p.sendMessage(Lang.get("marketplace_usage")); return true; }
                long id;
                try { id = Long.parseLong(args[2]); }
                catch (NumberFormatException ignored) { p.sendMessage(Lang.get("marketplace_usage")); return true; }
                switch (action) {
                    case "accept" -> plugin.getProfessionMarketplaceManager().accept(p, id);
                    case "deliver" -> {
                        // deliver takes an optional amount. When it is omitted, 0 is passed and
                        // the manager decides what that means.
                        int amount = 0;
                        if (args.length >= 4) {
                            try { amount = Integer.parseInt(args[3]); }
                            catch (NumberFormatException ignored) { p.sendMessage(Lang.get("marketplace_usage")); return true; }
                        }
                        plugin.getProfessionMarketplaceManager().deliver(p, id, amount);
                    }
                    case "collect" -> plugin.getProfessionMarketplaceManager().collect(p, id);
                    case "cancel" -> plugin.getProfessionMarketplaceManager().cancel(p, id);
                }
                return true;
            }
            // An unknown action word after marketplace shows the usage line.
            p.sendMessage(Lang.get("marketplace_usage"));
            return true;
        }

        // --- ## BÖRSE (AUCTION HOUSE) ## ---
        if (sub.equals("ah")) {
            // Every ah form needs the auction-house module enabled, including history and search.
            if (!requireModule(p, "auction-house")) return true;
            if (args.length >= 2 && args[1].equalsIgnoreCase("history")) {
                GuiBuilder.openAuctionHistory(p, plugin, 0);
                return true;
            }
            if (args.length >= 2 && args[1].equalsIgnoreCase("search")) {
                // A query is everything from the third word on, trimmed and cut to the search
                // limit, which is never below 8 characters. With the default 40, a 50-character
                // query keeps its first 40 characters, and a configured 5 is raised to 8. clear,
                // reset or a missing query reopens the unfiltered view, and the cleared message
                // appears only when a third word was typed.
                if (args.length >= 3 && !args[2].equalsIgnoreCase("clear") && !args[2].equalsIgnoreCase("reset")) {
                    String query = String.join(" ", Arrays.copyOfRange(args, 2, args.length)).trim();
                    int maxSearchLength = Math.max(8, plugin.getConfigManager().getSettings().getInt("auctionhouse.search-max-length", 40));
                    if (query.length() > maxSearchLength) query = query.substring(0, maxSearchLength);
                    GuiBuilder.openAH(p, plugin, 0, "newest", "all", "all", query);
                    return true;
                }
                GuiBuilder.openAH(p, plugin, 0);
                if (args.length >= 3) p.sendMessage(Lang.get("ah_search_cleared"));
                return true;
            }
            if (args.length >= 3 && args[1].equalsIgnoreCase("sell")) {
                double price;
                // Double.parseDouble accepts NaN and Infinity, so the isFinite test is needed
                // alongside the positive check. Any parse error shows the usage.
                try { price = Double.parseDouble(args[2]); }
                catch (Exception e) { p.sendMessage(Lang.get("ah_usage")); return true; }
                if (!Double.isFinite(price) || price <= 0) { p.sendMessage(Lang.get("ah_usage")); return true; }
                double minPrice = plugin.getConfigManager().getSettings().getDouble("auctionhouse.min-price", 1.0);
                double maxPrice = plugin.getConfigManager().getSettings().getDouble("auctionhouse.max-price", 1_000_000_000D);
                // Broken config values fall back to the defaults. A negative or non-finite minimum
                // becomes 1.0, and a non-positive or non-finite maximum becomes 1,000,000,000.
                // Both bounds are inclusive, so a price equal to either one is accepted.
                if (!Double.isFinite(minPrice) || minPrice < 0) minPrice = 1.0;
                if (!Double.isFinite(maxPrice) || maxPrice <= 0) maxPrice = 1_000_000_000D;
                if (price < minPrice || price > maxPrice) {
                    p.sendMessage(Lang.get("ah_price_range").replace("%min%", plugin.getEcon().format(minPrice)).replace("%max%", plugin.getEcon().format(maxPrice)));
                    return true;
                }

                // A limit of 0 or less turns the per-player cap off. Otherwise all active auctions
                // are scanned and the sender's own are counted; with the default 20, a player
                // already holding 20 listings is refused.
                int maxListings = plugin.getConfigManager().getSettings().getInt("auctionhouse.max-listings-per-player", 20);
                if (maxListings > 0) {
                    int activeListings = 0;
                    for (DataManager.AhItem active : dm.getActiveAuctions()) {
                        if (active.seller.equals(p.getUniqueId())) activeListings++;
                    }
                    if (activeListings >= maxListings) {
                        p.sendMessage(Lang.get("ah_limit_reached").replace("%max%", String.valueOf(maxListings)));
                        return true;
                    }
                }

                ItemStack hand = p.getInventory().getItemInMainHand();
                // An empty main hand is rejected before any fee is charged.
                if (hand == null || hand.getType() == Material.AIR) {
                    p.sendMessage(Lang.get("ah_no_item"));
                    return true;
                }

                // The fee falls back to 50.0 when the config value is negative or not finite, and
                // the mayor policy manager, when present, can then adjust it. The balance check
                // gives a clear no-money message, and the withdraw result still covers the economy
                // refusing the transaction.
                double fee = plugin.getConfigManager().getSettings().getDouble("auctionhouse.listing-fee", 50.0);
                if (!Double.isFinite(fee) || fee < 0) fee = 50.0;
                if (plugin.getMayorPolicyManager() != null) fee = plugin.getMayorPolicyManager().effectiveAuctionFee(fee);
                if (plugin.getEcon().getBalance(p) < fee) {
                    p.sendMessage(Lang.get("error_no_money"));
                    return true;
                }

                if (!EconomyTransactions.withdraw(plugin, p, fee)) {
                    p.sendMessage(Lang.get("error_economy_transaction_failed"));
                    return true;
                }

                // The fee is reported to the city treasury only after the withdraw succeeded, and
                // only when it is above zero.
                if (fee > 0 && plugin.getCityTreasuryManager() != null) {
                    plugin.getCityTreasuryManager().recordAuctionFee(fee, p.getName());
                }

                // Duration is at least one hour. multiplyExact throws on overflow, and in that
                // case seven days in milliseconds is used. The default 168 hours gives 168 ×
                // 3,600,000 = 604,800,000 ms, which is the same seven days.
                long durationHours = Math.max(1L, plugin.getConfigManager().getSettings().getLong("auctionhouse.listing-duration-hours", 168L));
                long durationMillis;
                try { durationMillis = Math.multiplyExact(durationHours, 3_600_000L); }
                catch (ArithmeticException ex) { durationMillis = 7L * 24L * 60L * 60L * 1000L; }

                // nextAhId++ hands out the current id and then advances the counter, so each
                // listing gets a distinct id. The item is cloned before the hand slot is cleared,
                // so the listing keeps its own copy of the stack.
                DataManager.AhItem ahItem = new DataManager.AhItem(dm.nextAhId++, p.getUniqueId(), hand.clone(), price,
                        System.currentTimeMillis() + durationMillis);
                dm.ahItems.add(ahItem);
                plugin.getAuditLogManager().auctionHouse(p.getName() + " listed " + hand.getType().name() + " for " + price);
                // The hand is cleared only after the listing is stored. The save right after
                // writes the new listing at once, using the immediate variant rather than
                // savePlayerData.
                p.getInventory().setItemInMainHand(null);
                dm.savePlayerDataImmediate();
                p.sendMessage(Lang.get("ah_listed").replace("%price%", plugin.getEcon().format(price)));
                p.playSound(p.getLocation(), Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 1f, 1f);
                return true;
            }
            // Plain ah first removes expired auctions and saves only when something was removed,
            // then opens page 0 of the listing view.
            if (dm.removeExpiredAuctions()) dm.savePlayerData();
            GuiBuilder.openAH(p, plugin, 0);
            return true;
        }

        // --- ## MARKT ## ---
        if (sub.equals("market") || sub.equals("markt")) {
            // market and markt are aliases for the same menu.
            if (!p.hasPermission("jobsystem.market")) { p.sendMessage(Lang.get("error_no_permission")); return true; }
            GuiBuilder.openMarketMenu(p, plugin); return true;
        }
        // --- ## MISSIONEN ## ---
        if (sub.equals("quest") || sub.equals("missions") || sub.equals("mission")) {
            // quest, missions and mission are aliases. The module check runs before the permission
            // check, so a disabled module is reported even to players without the permission.
            if (!requireModule(p, "missions")) return true;
            if (!p.hasPermission("jobsystem.quest")) { p.sendMessage(Lang.get("error_no_permission")); return true; }
            GuiBuilder.openQuestMenu(p, plugin); return true;
        }
        // --- ## STATISTIKEN ## ---
        if (sub.equals("stats") || sub.equals("statistics")) {
            // stats has no permission node of its own, only the statistics module check. An
            // optional name selects another known player.
            if (!requireModule(p, "statistics")) return true;
            UUID targetUuid = p.getUniqueId();
            if (args.length >= 2) {
                Optional<UUID> target = plugin.getStatisticsManager().findPlayerByName(args[1]);
                if (target.isEmpty()) {
                    p.sendMessage(Lang.get("stats_player_not_found").replace("%player%", args[1]));
                    return true;
                }
                targetUuid = target.get();
            }
            GuiBuilder.openStatisticsMenu(p, targetUuid, plugin);
            return true;
        }
        // --- ## ERFOLGE ## ---
        if (sub.equals("achievements") || sub.equals("achievement")) {
            if (!requireModule(p, "achievements")) return true;
            if (!p.hasPermission("jobsystem.achievements")) { p.sendMessage(Lang.get("error_no_permission")); return true; }
            GuiBuilder.openAchievementsMenu(p, plugin); return true;
        }

        if (sub.equals("rewards")) {
            if (!p.hasPermission("jobsystem.rewards")) { p.sendMessage(Lang.get("error_no_permission")); return true; }
            GuiBuilder.openBPSubMenu(p, plugin); return true;
        }
        
        if (sub.equals("bank")) {
            if (!p.hasPermission("jobsystem.bank")) { p.sendMessage(Lang.get("error_no_permission")); return true; }
            GuiBuilder.openBankMenu(p, plugin); return true;
        }
        if (sub.equals("mayor")) {
            if (!p.hasPermission("jobsystem.mayor")) { p.sendMessage(Lang.get("error_no_permission")); return true; }
            // mayor alone opens the main mayor menu. The second word is lowercased and matched
            // against the actions below, and an unknown word also ends by opening the main menu.
            if (args.length == 1) { GuiBuilder.openMayorMenu(p, plugin); return true; }
            String mayorAction = args[1].toLowerCase(Locale.ROOT);
            // treasury and salary open the same treasury menu.
            if (mayorAction.equals("treasury") || mayorAction.equals("salary")) { GuiBuilder.openMayorTreasuryMenu(p, plugin); return true; }
            if (mayorAction.equals("policies") || mayorAction.equals("policy")) { GuiBuilder.openMayorPoliciesMenu(p, plugin); return true; }
            if (mayorAction.equals("powers")) { GuiBuilder.openMayorPowersMenu(p, plugin); return true; }
            if (mayorAction.equals("proposeevent") || mayorAction.equals("eventproposal")) {
                // proposeevent and eventproposal take an event id as the third word and pass it on
                // unchanged to the policy manager.
                if (args.length < 3) { p.sendMessage(Lang.get("mayor_event_proposal_usage")); return true; }
                plugin.getMayorPolicyManager().proposeEvent(p, args[2]);
                return true;
            }
            if (mayorAction.equals("projects")) { GuiBuilder.openMayorProjectsMenu(p, plugin); return true; }
            if (mayorAction.equals("project")) {
                if (args.length < 3) { p.sendMessage(Lang.get("mayor_project_usage")); return true; }
                plugin.getMayorCivicManager().startProject(p, args[2]);
                return true;
            }
            if (mayorAction.equals("referendums") || mayorAction.equals("referendum")) {
                // referendums always opens the list, even with more words, and so does referendum
                // with no third word. Only referendum start with an id, and referendum vote yes or
                // no, act.
                if (args.length == 2 || mayorAction.equals("referendums")) { GuiBuilder.openMayorReferendumsMenu(p, plugin); return true; }
                String action = args[2].toLowerCase(Locale.ROOT);
                if (action.equals("start")) {
                    if (args.length < 4) { p.sendMessage(Lang.get("mayor_referendum_usage")); return true; }
                    plugin.getMayorCivicManager().startReferendum(p, args[3]);
                    return true;
                }
                if (action.equals("vote")) {
                    // The vote is accepted only as yes or no, in any case. The boolean passed on
                    // is true only for yes.
                    if (args.length < 4 || (!args[3].equalsIgnoreCase("yes") && !args[3].equalsIgnoreCase("no"))) { p.sendMessage(Lang.get("mayor_referendum_usage")); return true; }
                    plugin.getMayorCivicManager().voteReferendum(p, args[3].equalsIgnoreCase("yes"));
                    return true;
                }
                p.sendMessage(Lang.get("mayor_referendum_usage"));
                return true;
            }
            if (mayorAction.equals("statistics") || mayorAction.equals("stats")) { GuiBuilder.openMayorStatisticsMenu(p, plugin); return true; }
            if (mayorAction.equals("approval")) { GuiBuilder.openMayorApprovalMenu(p, plugin); return true; }
            // approve and disapprove do nothing, and send no message, when the history manager is
            // absent.
            if (mayorAction.equals("approve")) { if (plugin.getMayorHistoryManager() != null) plugin.getMayorHistoryManager().rate(p, true); return true; }
            if (mayorAction.equals("disapprove")) { if (plugin.getMayorHistoryManager() != null) plugin.getMayorHistoryManager().rate(p, false); return true; }
            if (mayorAction.equals("history")) { GuiBuilder.openMayorHistoryMenu(p, plugin, 0); return true; }
            if (mayorAction.equals("candidates")) { GuiBuilder.openMayorCandidatesMenu(p, plugin, 0); return true; }
            if (mayorAction.equals("run")) { plugin.getMayorManager().registerCandidate(p); return true; }
            if (mayorAction.equals("vote")) {
                if (args.length < 3) { p.sendMessage(Lang.get("mayor_vote_usage")); return true; }
                // candidateByName returns null for an unknown name, and that is reported instead
                // of passing a null vote target on.
                UUID candidate = plugin.getMayorManager().candidateByName(args[2]);
                if (candidate == null) { p.sendMessage(Lang.get("mayor_candidate_not_found")); return true; }
                plugin.getMayorManager().vote(p, candidate);
                return true;
            }
            if (mayorAction.equals("campaign")) {
                // campaign without a field prints the help. slogan and description take all
                // remaining words as text, and goal takes a number followed by text.
                if (args.length < 3) { sendMayorCampaignHelp(p); return true; }
                String field = args[2].toLowerCase(Locale.ROOT);
                if (field.equals("slogan")) {
                    if (args.length < 4) { p.sendMessage(Lang.get("mayor_campaign_slogan_usage")); return true; }
                    // joinArgs from index 3 joins the rest, so mayor campaign slogan Vote for me
                    // sets the slogan to Vote for me.
                    plugin.getMayorManager().setSlogan(p, joinArgs(args, 3));
                    return true;
                }
                if (field.equals("description") || field.equals("desc")) {
                    if (args.length < 4) { p.sendMessage(Lang.get("mayor_campaign_description_usage")); return true; }
                    plugin.getMayorManager().setDescription(p, joinArgs(args, 3));
                    return true;
                }
                if (field.equals("goal")) {
                    // goal needs five words; mayor campaign goal 2 Build roads passes goal 2 with
                    // the text Build roads. A non-numeric goal shows the invalid message with
                    // maxGoals filled in, and range checks on the number are left to setGoal.
                    if (args.length < 5) { p.sendMessage(Lang.get("mayor_campaign_goal_usage")); return true; }
                    int goal;
                    try { goal = Integer.parseInt(args[3]); }
                    catch (NumberFormatException ex) { p.sendMessage(Lang.get("mayor_campaign_goal_invalid").replace("%max%", String.valueOf(plugin.getMayorManager().maxGoals()))); return true; }
                    plugin.getMayorManager().setGoal(p, goal, joinArgs(args, 4));
                    return true;
                }
                sendMayorCampaignHelp(p);
                return true;
            }
            GuiBuilder.openMayorMenu(p, plugin);
            return true;
        }
        if (sub.equals("stocks")) {
            // stocks needs both the companies module and the stocks permission before the stock
            // market opens.
            if (!requireModule(p, "companies")) return true;
            if (!p.hasPermission("jobsystem.stocks")) { p.sendMessage(Lang.get("error_no_permission")); return true; }
            plugin.getCompanyManager().openStockMarket(p); return true;
        }
        // --- ## POTIONEN VERKAUFEN MENÜ ## ---
        if (sub.equals("potions") || sub.equals("sellpotions") || sub.equals("alchemist")) {
            // The alchemist sell menu opens only for players who have the alchemist key in their
            // job map.
            if (!jp.jobs.containsKey("alchemist")) { p.sendMessage(Lang.get("cmd_not_active")); return true; }
            GuiBuilder.openAlchemySellMenu(p, plugin); return true;
        }
        if (sub.equals("daily")) {
            if (!p.hasPermission("jobsystem.daily")) { p.sendMessage(Lang.get("error_no_permission")); return true; }
            // claimDaily handles the whole daily reward, including the streak math.
            claimDaily(p, plugin); return true;
        }
        // --- ## BELOHNUNGSKALENDER ## ---
        if (sub.equals("calendar") || sub.equals("rewardcalendar")) {
            if (!requireModule(p, "reward-calendar")) return true;
            if (!p.hasPermission("jobsystem.calendar")) { p.sendMessage(Lang.get("error_no_permission")); return true; }
            GuiBuilder.openRewardCalendar(p, plugin);
            return true;
        }

        // --- ## BOOSTER ## ---
        if (sub.equals("boosters")) {
            if (!requireModule(p, "boosters")) return true;
            if (!p.hasPermission("jobsystem.boosters")) { p.sendMessage(Lang.get("error_no_permission")); return true; }
            GuiBuilder.openBoostersMenu(p, plugin);
            return true;
        }

        // earnings and paycheck need no permission node beyond jobsystem.use.
        if (sub.equals("earnings") || sub.equals("paycheck")) {
            plugin.getEarningsSummaryManager().showCurrent(p);
            return true;
        }

        if (sub.equals("story")) {
            if (!requireModule(p, "missions")) return true;
            if (args.length < 2) { p.sendMessage(Lang.get("cmd_story_usage")); return true; }
            // The job name is lowercased with the default locale here and must already be one of
            // the player's jobs.
            String jobName = args[1].toLowerCase();
            if (!jp.jobs.containsKey(jobName)) { p.sendMessage(Lang.get("cmd_not_active")); return true; }
            GuiBuilder.openStoryMenu(p, jobName, plugin);
            return true;
        }

        // --- ## JOB VERLASSEN ## ---
        if (sub.equals("leave") || sub.equals("quit")) {
            if (args.length < 2) {
                // Without a job name, the single active job is chosen. With zero or several jobs
                // the usage line is shown, so nothing is guessed.
                if (jp.jobs.size() == 1) {
                    String active = jp.jobs.keySet().iterator().next();
                    requestJobQuit(p, active);
                    return true;
                }
                p.sendMessage(Lang.get("cmd_job_leave_usage"));
                return true;
            }
            String jobName = args[1].toLowerCase();
            // A named job must be active. The actual removal happens only after confirmquit.
            if (!jp.jobs.containsKey(jobName)) { p.sendMessage(Lang.get("cmd_not_active")); return true; }
            requestJobQuit(p, jobName);
            return true;
        }

        if (sub.equals("confirmquit")) {
            // The pending entry is taken out first, so it is used up even if the job turns out to
            // be no longer active.
            String job = pendingJobQuit.remove(p.getUniqueId());
            if (job == null) { p.sendMessage(Lang.get("cmd_job_quit_nothing")); return true; }
            if (!jp.jobs.containsKey(job)) { p.sendMessage(Lang.get("cmd_not_active")); return true; }
            // The jobs map holds each job's total XP, as the admin branches show, so removing the
            // key drops that XP. The separate prestige map is not touched.
            jp.jobs.remove(job);
            dm.savePlayerData();
            p.sendMessage(Lang.get("msg_quit_confirmed").replace("%job%", job));
            p.playSound(p.getLocation(), Sound.ENTITY_VILLAGER_NO, 1f, 1f);
            return true;
        }

        // --- ## SKILL MENÜ ## ---
        if (sub.equals("skills")) {
            // skills with no job name returns without a message, before the permission check.
            if (args.length < 2) return true;
            if (!p.hasPermission("jobsystem.skills")) { p.sendMessage(Lang.get("error_no_permission")); return true; }
            String job = args[1].toLowerCase();
            if(!jp.jobs.containsKey(job)) { p.sendMessage(Lang.get("cmd_not_active")); return true; }
            GuiBuilder.openSkillMenu(p, job, plugin); return true;
        }

        if (sub.equals("talents") || sub.equals("prestigetalents")) {
            if (!p.hasPermission("jobsystem.prestige")) { p.sendMessage(Lang.get("error_no_permission")); return true; }
            if (args.length >= 2) {
                String job = args[1].toLowerCase(Locale.ROOT);
                if (!jp.jobs.containsKey(job)) { p.sendMessage(Lang.get("cmd_not_active")); return true; }
                plugin.getPrestigeTalentManager().openMenu(p, job);
                return true;
            }
            // With no job name: no jobs gives a message, exactly one job opens its talent menu
            // directly, and more than one opens a job selector.
            if (jp.jobs.isEmpty()) { p.sendMessage(Lang.get("cmd_no_active_jobs")); return true; }
            if (jp.jobs.size() == 1) plugin.getPrestigeTalentManager().openMenu(p, jp.jobs.keySet().iterator().next());
            else GuiBuilder.openTalentJobSelector(p, plugin);
            return true;
        }

        if (sub.equals("prestige")) {
            // prestige talents followed by a job is an alias for the talents menu and needs that
            // third word.
            if (args.length >= 2 && args[1].equalsIgnoreCase("talents")) {
                if (!p.hasPermission("jobsystem.prestige")) { p.sendMessage(Lang.get("error_no_permission")); return true; }
                if (args.length < 3) { p.sendMessage(Lang.get("v114.cmd.prestige_talents_usage")); return true; }
                String job = args[2].toLowerCase(Locale.ROOT);
                if (!jp.jobs.containsKey(job)) { p.sendMessage(Lang.get("cmd_not_active")); return true; }
                plugin.getPrestigeTalentManager().openMenu(p, job);
                return true;
            }
            // prestige with a job needs exactly two words. Any other count leaves this block and
            // reaches the final return with no reply.
            if (args.length == 2) {
                if (!p.hasPermission("jobsystem.prestige")) { p.sendMessage(Lang.get("error_no_permission")); return true; }
                String job = args[1].toLowerCase();
                if(!jp.jobs.containsKey(job)) { p.sendMessage(Lang.get("cmd_not_active")); return true; }
                // The level is derived from the stored XP through getLevel, and prestige-max-level
                // (default 50) is the level required.
                int currentLvl = dm.getLevel(jp.jobs.get(job)); int maxLvl = plugin.getConfigManager().getSettings().getInt("prestige-max-level", 50); 
                if (currentLvl >= maxLvl) {
                    // On prestige the job's XP is reset to 0 and its prestige count goes up by
                    // one, so prestige 2 becomes 3. The achievement manager, when present, then
                    // recomputes level progress, and the whole server gets a broadcast.
                    jp.jobs.put(job, 0); jp.prestige.put(job, jp.prestige.getOrDefault(job,0)+1); 
                    if (plugin.getAchievementManager() != null) plugin.getAchievementManager().refreshLevelProgress(p, job);
                    p.sendMessage(Lang.get("msg_prestiged").replace("%job%", job)); p.playSound(p.getLocation(), Sound.UI_TOAST_CHALLENGE_COMPLETE, 1f, 0.5f);
                    SchedulerUtil.broadcast(plugin, Lang.get("broadcast_prestige").replace("%player%", p.getName()).replace("%job%", job));
                } else p.sendMessage(Lang.get("msg_not_ready_prestige").replace("%req%",String.valueOf(maxLvl)));
                return true;
            }
        }

        if (sub.equals("top")) {
            if (!p.hasPermission("jobsystem.top")) { p.sendMessage(Lang.get("error_no_permission")); return true; }
            // top company ranks companies by the third word, level by default, and needs the
            // companies module. Any other top form needs the statistics module and a key the
            // leaderboard manager accepts, again defaulting to level.
            if (args.length >= 2 && args[1].equalsIgnoreCase("company")) {
                if (!requireModule(p, "companies")) return true;
                String sort = args.length >= 3 ? args[2].toLowerCase(Locale.ROOT) : "level";
                plugin.getCompanyManager().sendCompanyTop(p::sendMessage, sort);
                return true;
            }
            if (!requireModule(p, "statistics")) return true;
            String key = args.length >= 2 ? args[1].toLowerCase(Locale.ROOT) : "level";
            if (!plugin.getLeaderboardManager().isValidKey(key)) { p.sendMessage(Lang.get("leaderboard_usage")); return true; }
            GuiBuilder.openLeaderboardMenu(p, plugin, key, 0);
            return true; 
        }

        // --- ## FIRMEN SYSTEM ## ---
        if (sub.equals("company")) {
            if (!requireModule(p, "companies")) return true;
            // company requires the module, jobsystem.company.use and a second word.
            if (!p.hasPermission("jobsystem.company.use")) { p.sendMessage(Lang.get("error_no_permission")); return true; }
            if (args.length < 2) { p.sendMessage(Lang.get("cmd_comp_usage")); return true; }
            // The branches up to join work without being in a company. From the membership check
            // onwards, the sender's own company is used.
            String compSub = args[1].toLowerCase();

            if (compSub.equals("top")) {
                String sort = args.length >= 3 ? args[2].toLowerCase(Locale.ROOT) : "level";
                plugin.getCompanyManager().sendCompanyTop(p::sendMessage, sort);
                return true;
            }

            if (compSub.equals("shareprice")) {
                // Only the owner may set the share price. A parse failure leaves 0.0, which fails
                // the at-least-1 rule, so 0.5 and abc both show usage while 1 is accepted.
                DataManager.Company c = dm.companies.get(jp.company);
                if(c == null) { p.sendMessage(Lang.get("cmd_comp_no_company")); return true; }
                if(!c.owner.equals(p.getUniqueId())) { p.sendMessage(Lang.get("cmd_comp_noperm_role")); return true; }
                if (args.length < 3) { p.sendMessage(Lang.get("cmd_comp_shareprice_usage")); return true; }
                double price = 0.0;
                try { price = Double.parseDouble(args[2]); } catch (Exception ignored) {}
                if (!Double.isFinite(price) || price < 1) { p.sendMessage(Lang.get("cmd_comp_shareprice_usage")); return true; }
                c.sharePrice = price;
                dm.savePlayerData();
                p.sendMessage(Lang.get("cmd_comp_shareprice_set").replace("%price%", plugin.getEcon().format(price)));
                return true;
            }

            if (compSub.equals("sellshares") || compSub.equals("sellshare")) {
                if (!p.hasPermission("jobsystem.stocks")) { p.sendMessage(Lang.get("error_no_permission")); return true; }
                if (args.length < 3) { p.sendMessage(Lang.get("cmd_comp_sellshares_usage")); return true; }
                // Shares can be sold in any company found by name through getCompany, not only in
                // the sender's own company.
                DataManager.Company targetC = dm.getCompany(args[2]);
                if (targetC == null) { p.sendMessage(Lang.get("cmd_admin_comp_notfound")); return true; }
                // The amount defaults to 1. A non-numeric amount becomes -1 so that it fails the
                // positive check and shows usage.
                int amount = 1;
                if (args.length >= 4) {
                    try { amount = Integer.parseInt(args[3]); } catch (NumberFormatException ignored) { amount = -1; }
                }
                if (amount <= 0) { p.sendMessage(Lang.get("cmd_comp_sellshares_usage")); return true; }
                CompanyManager.ShareTradeResult result = plugin.getCompanyManager().sellShares(p, targetC, amount);
                // %amount% shows the share count on success and the formatted total otherwise.
                // %price% always shows the formatted total from the result.
                String message = Lang.get(result.messageKey())
                        .replace("%amount%", result.success() ? String.valueOf(result.amount()) : plugin.getEcon().format(result.total()))
                        .replace("%company%", targetC.name)
                        .replace("%price%", plugin.getEcon().format(result.total()));
                p.sendMessage(message);
                if (result.success()) p.playSound(p.getLocation(), Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 1f, 0.9f);
                else p.playSound(p.getLocation(), Sound.ENTITY_VILLAGER_NO, 1f, 1f);
                return true;
            }

            if (compSub.equals("takeover")) {
                // Takeover can be switched off in the companies config, and it is on when the key
                // is missing.
                if (!plugin.getConfigManager().getCompanies().getBoolean("takeover-enabled", true)) { p.sendMessage(Lang.get("cmd_feature_disabled")); return true; }
                if (!p.hasPermission("jobsystem.company.takeover")) { p.sendMessage(Lang.get("error_no_permission")); return true; }
                if (args.length < 3) { p.sendMessage(Lang.get("cmd_comp_takeover_usage")); return true; }
                // The target name is normalized to the same key format used by dm.companies before
                // the lookup.
                String targetCompName = DataManager.normalizeCompanyName(args[2]);
                DataManager.Company targetC = dm.companies.get(targetCompName);
                if (targetC == null) { p.sendMessage(Lang.get("cmd_admin_comp_notfound")); return true; }
                if (targetC.owner.equals(p.getUniqueId())) { p.sendMessage(Lang.get("cmd_comp_takeover_own")); return true; }
                // A player who belongs to another company is refused. Being in no company, or
                // already being in the target, is allowed.
                if (jp.company != null && !jp.company.isBlank() && !DataManager.normalizeCompanyName(jp.company).equals(targetCompName)) { p.sendMessage(Lang.get("cmd_comp_already_in_company")); return true; }
                int playerShares = targetC.shares.getOrDefault(p.getUniqueId(), 0);
                // More than 50 shares are needed, so 51 succeeds and exactly 50 does not.
                if (playerShares > 50) {
                    UUID oldOwnerUUID = targetC.owner;
                    // Ownership moves to the sender, who becomes OWNER, and the previous owner
                    // stays a member as MANAGER. The sender is added to members if missing, keeps
                    // any earlier join time and gets a fresh activity time. The member cache is
                    // rebuilt before saving so lookups see the new membership.
                    targetC.owner = p.getUniqueId();
                    targetC.roles.put(p.getUniqueId(), "OWNER");
                    targetC.roles.put(oldOwnerUUID, "MANAGER"); // Alten Besitzer degradieren
                    
                    if (!targetC.members.contains(p.getUniqueId())) targetC.members.add(p.getUniqueId());
                    targetC.memberJoinedAt.putIfAbsent(p.getUniqueId(), System.currentTimeMillis());
                    targetC.memberLastActivity.put(p.getUniqueId(), System.currentTimeMillis());
                    jp.company = DataManager.normalizeCompanyName(targetC.name);
                    dm.rebuildCompanyMemberCache();
                    dm.savePlayerData();
                    
                    p.sendMessage(Lang.get("cmd_comp_takeover_success").replace("%comp%", targetC.name));
                    p.playSound(p.getLocation(), Sound.ENTITY_ENDER_DRAGON_GROWL, 1f, 1f);

                    // The previous owner is alerted only when online.
                    Player oldOwner = Bukkit.getPlayer(oldOwnerUUID);
                    if (oldOwner != null) {
                        oldOwner.sendMessage(Lang.get("cmd_comp_takeover_alert").replace("%player%", p.getName()).replace("%comp%", targetC.name));
                        oldOwner.playSound(oldOwner.getLocation(), Sound.ENTITY_WITHER_DEATH, 1f, 1f);
                    }
                } else {
                    p.sendMessage(Lang.get("cmd_comp_takeover_not_enough"));
                }
                return true;
            }

            // create needs a name as the third word. Without one, this check fails and the command
            // continues to the later checks, ending with a no-company or usage reply.
            if (compSub.equals("create") && args.length >= 3) {
                if (!p.hasPermission("jobsystem.company.create")) { p.sendMessage(Lang.get("error_no_permission")); return true; }
                if(!jp.company.isEmpty()) { p.sendMessage(Lang.get("cmd_comp_already_in_company")); return true; }
                // The name is sanitized first, and the map key is normalized from the sanitized
                // text, so two names that normalize alike count as the same company. The empty and
                // 32-character checks apply to the sanitized name, not to what was typed.
                String displayName = DataManager.sanitizeCompanyDisplayName(args[2]);
                String companyKey = DataManager.normalizeCompanyName(displayName);
                if (displayName.isEmpty() || displayName.length() > 32) { p.sendMessage(Lang.get("cmd_comp_usage")); return true; }
                if(dm.companies.containsKey(companyKey)) { p.sendMessage(Lang.get("cmd_comp_already_exists")); return true; }
                
                // create-cost falls back to 50000.0 when it is negative or not finite, and the
                // mayor policy manager, when present, may change it. Money is withdrawn before the
                // company is created, so a failed withdraw leaves nothing created.
                double cost = plugin.getConfigManager().getCompanies().getDouble("create-cost", 50000.0);
                if (!Double.isFinite(cost) || cost < 0) cost = 50000.0;
                if (plugin.getMayorPolicyManager() != null) cost = plugin.getMayorPolicyManager().effectiveCompanyCreationCost(cost);
                if (plugin.getEcon().getBalance(p) < cost) { p.sendMessage(Lang.get("error_no_money")); return true; }
                if(!EconomyTransactions.withdraw(plugin, p, cost)) {
                    p.sendMessage(Lang.get("error_economy_transaction_failed"));
                    return true;
                }

                // The company keeps the display name, while dm.companies and jp.company use the
                // normalized key.
                DataManager.Company createdCompany = new DataManager.Company(displayName, p.getUniqueId());
                dm.companies.put(companyKey, createdCompany);
                jp.company = companyKey;
                plugin.getCompanyManager().addCompanyLog(createdCompany, p.getName() + " created the company");
                dm.savePlayerData(); p.sendMessage(Lang.get("cmd_comp_created")); return true;
            }

            if (compSub.equals("join")) {
                if(!jp.company.isEmpty()) { p.sendMessage(Lang.get("cmd_comp_already_in_company")); return true; }
                // companyInvites maps an invited player to a company key, and the invite works
                // only if that company still exists.
                String invitedTo = dm.companyInvites.get(p.getUniqueId());
                if (invitedTo != null && dm.companies.containsKey(invitedTo)) {
                    DataManager.Company invitedC = dm.companies.get(invitedTo);
                    // Capacity comes from getMaxMembers for that company. A full company refuses
                    // the join, and the invite is kept.
                    if (invitedC.members.size() >= plugin.getCompanyManager().getMaxMembers(invitedC)) { p.sendMessage(Lang.get("cmd_comp_limit_reached")); return true; }
                    // A joining member starts as MEMBER with 0 shares and join and activity times
                    // set to now. The invite is removed and the member cache rebuilt before
                    // saving.
                    invitedC.members.add(p.getUniqueId());
                    
                    invitedC.roles.put(p.getUniqueId(), "MEMBER");
                    invitedC.memberJoinedAt.put(p.getUniqueId(), System.currentTimeMillis());
                    invitedC.memberLastActivity.put(p.getUniqueId(), System.currentTimeMillis());
                    invitedC.shares.put(p.getUniqueId(), 0);
                    
                    jp.company = DataManager.normalizeCompanyName(invitedC.name);
                    dm.companyInvites.remove(p.getUniqueId());
                    plugin.getCompanyManager().addCompanyLog(invitedC, p.getName() + " joined the company");
                    dm.rebuildCompanyMemberCache();
                    dm.savePlayerData();
                    p.sendMessage(Lang.get("cmd_comp_joined").replace("%comp%", invitedC.name));
                    
                    // Every online member except the new one is told about the join.
                    for(UUID mem : invitedC.members) {
                        Player mp = Bukkit.getPlayer(mem);
                        if(mp != null && !mp.equals(p)) mp.sendMessage(Lang.get("cmd_comp_member_joined").replace("%player%", p.getName()));
                    }
                } else p.sendMessage(Lang.get("cmd_comp_no_invite"));
                return true;
            }

            // From here on the sender must be in a company. A stale key with no company record
            // ends silently.
            if(jp.company.isEmpty()) { p.sendMessage(Lang.get("cmd_comp_no_company")); return true; }
            DataManager.Company c = dm.companies.get(jp.company);
            if(c == null) return true;

            if (compSub.equals("members")) {
                plugin.getCompanyManager().openMembersGUI(p);
                return true;
            }

            if (compSub.equals("stats") || compSub.equals("statistics")) {
                plugin.getCompanyManager().openCompanyStatisticsGUI(p);
                return true;
            }

            if (compSub.equals("logs")) { plugin.getCompanyManager().openLogsGUI(p); return true; }

            if (compSub.equals("payroll")) {
                plugin.getCompanyManager().sendPayrollSettings(p, c);
                return true;
            }

            // salary with a role and an amount parses the amount, rejects NaN and Infinity, and
            // returns the CompanyManager result directly as the command result. Fewer words show
            // the salary usage.
            if ((compSub.equals("salary") || compSub.equals("setsalary")) && args.length >= 4) {
                double amount;
                try { amount = Double.parseDouble(args[3]); } catch (NumberFormatException ex) { p.sendMessage(Lang.get("cmd_admin_invalid_number")); return true; }
                if (!Double.isFinite(amount)) { p.sendMessage(Lang.get("cmd_admin_invalid_number")); return true; }
                return plugin.getCompanyManager().setCompanyRoleSalary(p, c, args[2], amount);
            }
            if ((compSub.equals("salary") || compSub.equals("setsalary")) && args.length < 4) {
                p.sendMessage(Lang.get("cmd_comp_salary_usage"));
                return true;
            }

            // profitshare follows the same pattern with a percent value, and its range is left to
            // setCompanyRoleProfitShare.
            if ((compSub.equals("profitshare") || compSub.equals("setprofitshare")) && args.length >= 4) {
                double percent;
                try { percent = Double.parseDouble(args[3]); } catch (NumberFormatException ex) { p.sendMessage(Lang.get("cmd_admin_invalid_number")); return true; }
                if (!Double.isFinite(percent)) { p.sendMessage(Lang.get("cmd_admin_invalid_number")); return true; }
                return plugin.getCompanyManager().setCompanyRoleProfitShare(p, c, args[2], percent);
            }
            if ((compSub.equals("profitshare") || compSub.equals("setprofitshare")) && args.length < 4) {
                p.sendMessage(Lang.get("cmd_comp_profitshare_usage"));
                return true;
            }

            // bonus with a target and an amount requires a positive finite amount, so 0 or -5 show
            // the invalid-number message.
            if (compSub.equals("bonus") && args.length >= 4) {
                double amount;
                try { amount = Double.parseDouble(args[3]); } catch (NumberFormatException ex) { p.sendMessage(Lang.get("cmd_admin_invalid_number")); return true; }
                if (!Double.isFinite(amount) || amount <= 0) { p.sendMessage(Lang.get("cmd_admin_invalid_number")); return true; }
                return plugin.getCompanyManager().payCompanyBonus(p, c, args[2], amount);
            }
            if (compSub.equals("bonus") && args.length < 4) {
                p.sendMessage(Lang.get("cmd_comp_bonus_usage"));
                return true;
            }

            if (compSub.equals("contracts")) {
                // Company contracts need the contracts permission of the sender's company role,
                // checked through hasPerm.
                if (!c.hasPerm(p.getUniqueId(), "contracts")) { p.sendMessage(Lang.get("cmd_comp_noperm_role")); return true; }
                plugin.getCompanyManager().openContractsGUI(p);
                return true;
            }

            if (compSub.equals("value")) {
                // Both the value and the share price shown come from CompanyManager calls made at
                // the time of the command.
                p.sendMessage(Lang.get("cmd_comp_value")
                        .replace("%comp%", c.name)
                        .replace("%value%", plugin.getEcon().format(plugin.getCompanyManager().getCompanyValue(c)))
                        .replace("%price%", plugin.getEcon().format(plugin.getCompanyManager().getDynamicSharePrice(c))));
                return true;
            }

            // Only the owner can change role colors and priorities.
            if (compSub.equals("rolecolor") && args.length >= 4) {
                if (!c.owner.equals(p.getUniqueId())) { p.sendMessage(Lang.get("cmd_comp_noperm_role")); return true; }
                // Role names are uppercased with Locale.ROOT and must be in the company's role
                // list or be OWNER.
                String role = args[2].toUpperCase(Locale.ROOT);
                if (!c.roleList.contains(role) && !role.equals("OWNER")) { p.sendMessage(Lang.get("msg_role_not_found")); return true; }
                // Ampersands become section signs, and a missing leading section sign is added: &b
                // becomes §b and a becomes §a.
                String color = args[3].replace('&', '§');
                if (!color.startsWith("§")) color = "§" + color;
                c.roleColors.put(role, color);
                p.sendMessage(Lang.get("msg_role_color_set").replace("%role%", role));
                return true;
            }

            if (compSub.equals("rolepriority") && args.length >= 4) {
                if (!c.owner.equals(p.getUniqueId())) { p.sendMessage(Lang.get("cmd_comp_noperm_role")); return true; }
                String role = args[2].toUpperCase(Locale.ROOT);
                if (!c.roleList.contains(role) && !role.equals("OWNER")) { p.sendMessage(Lang.get("msg_role_not_found")); return true; }
                int priority;
                try { priority = Integer.parseInt(args[3]); } catch (NumberFormatException ex) { p.sendMessage(Lang.get("cmd_admin_invalid_number")); return true; }
                // Priority is clamped to 0..100, so 150 is stored as 100 and -5 as 0. The reply
                // reads the stored value back and so shows the clamped number.
                c.rolePriority.put(role, Math.max(0, Math.min(100, priority)));
                p.sendMessage(Lang.get("msg_role_priority_set").replace("%role%", role).replace("%priority%", String.valueOf(c.rolePriority.get(role))));
                return true;
            }
            if (compSub.equals("disband")) {
                // Any one of the disband permission node, op, or the role's disband permission
                // passes this first check, but only the owner can actually make the request.
                if (!p.hasPermission("jobsystem.company.disband") && !p.isOp() && !c.hasPerm(p.getUniqueId(), "disband")) {
                    p.sendMessage(Lang.get("error_no_permission")); return true;
                }
                if (!c.owner.equals(p.getUniqueId())) { p.sendMessage(Lang.get("cmd_comp_disband_owner_only")); return true; }
                // Only the request is recorded here, under the normalized key. Nothing is deleted
                // until confirmdisband.
                pendingCompanyDisband.put(p.getUniqueId(), DataManager.normalizeCompanyName(c.name));
                p.sendMessage(Lang.get("cmd_comp_disband_confirm").replace("%comp%", c.name));
                p.playSound(p.getLocation(), Sound.ENTITY_VILLAGER_NO, 1f, 0.8f);
                return true;
            }

            if (compSub.equals("confirmdisband")) {
                // The pending entry is removed before the checks, so a wrong or stale confirmation
                // uses it up. It must match the company the sender is in now, so switching
                // companies after the request makes the confirm fail.
                String pendingCompany = pendingCompanyDisband.remove(p.getUniqueId());
                String currentCompany = DataManager.normalizeCompanyName(c.name);
                if (pendingCompany == null || !pendingCompany.equals(currentCompany)) {
                    p.sendMessage(Lang.get("cmd_comp_disband_none"));
                    return true;
                }
                // Ownership is checked again because it may have changed since the request, for
                // example after a transfer.
                if (!c.owner.equals(p.getUniqueId())) { p.sendMessage(Lang.get("cmd_comp_disband_owner_only")); return true; }
                String displayName = c.name;
                // deleteCompany is called with the display name, and a false result is reported as
                // company not found.
                boolean deleted = dm.deleteCompany(displayName);
                if (!deleted) { p.sendMessage(Lang.get("cmd_admin_comp_notfound")); return true; }
                // The sender's open inventory is closed before the success reply.
                p.closeInventory();
                p.sendMessage(Lang.get("cmd_comp_disband_success").replace("%comp%", displayName));
                p.playSound(p.getLocation(), Sound.ENTITY_WITHER_DEATH, 0.7f, 1.2f);
                plugin.getAuditLogManager().admin(p.getName() + " disbanded company " + displayName);
                return true;
            }

            if (compSub.equals("canceldisband")) {
                // Cancelling always replies, whether or not a request was pending.
                pendingCompanyDisband.remove(p.getUniqueId());
                p.sendMessage(Lang.get("cmd_comp_disband_cancelled"));
                return true;
            }

            // For promote, demote, kick and transfer, the third word is matched case-insensitively
            // against the names of current members. Members whose name is unknown are skipped, and
            // a non-member leaves targetUUID null.
            UUID targetUUID = null;
            if(args.length >= 3) {
                for(UUID mem : c.members) {
                    OfflinePlayer op = Bukkit.getOfflinePlayer(mem);
                    if(op.getName() != null && op.getName().equalsIgnoreCase(args[2])) { targetUUID = mem; break; }
                }
            }

            if (compSub.equals("invite") && args.length >= 3) {
                // invite needs the role's invite permission, free capacity, an online target and a
                // target without a company. Storing the invite overwrites any earlier invite for
                // that player, so only the latest one can be joined.
                if (!c.hasPerm(p.getUniqueId(), "invite")) { p.sendMessage(Lang.get("cmd_comp_noperm_role")); return true; }
                if (c.members.size() >= plugin.getCompanyManager().getMaxMembers(c)) { p.sendMessage(Lang.get("cmd_comp_limit_reached")); return true; }
                Player target = Bukkit.getPlayer(args[2]);
                if(target == null) { p.sendMessage(Lang.get("cmd_player_offline")); return true; }
                if(!dm.getJobPlayer(target.getUniqueId()).company.isEmpty()) { p.sendMessage(Lang.get("cmd_comp_already_member")); return true; }
                
                dm.companyInvites.put(target.getUniqueId(), jp.company);
                plugin.getCompanyManager().addCompanyLog(c, p.getName() + " invited " + target.getName());
                target.sendMessage(Lang.get("cmd_comp_invited").replace("%comp%", c.name).replace("%player%", p.getName()));
                p.sendMessage(Lang.get("cmd_comp_invite_sent").replace("%player%", target.getName())); return true;
            }

            if (compSub.equals("promote") && args.length >= 3) {
                // Promote and demote are owner-only and set the role to MANAGER or MEMBER
                // outright, whatever the current role is.
                if (!c.owner.equals(p.getUniqueId())) { p.sendMessage(Lang.get("cmd_comp_noperm_role")); return true; }
                if (targetUUID == null) { p.sendMessage(Lang.get("cmd_comp_not_member")); return true; }
                c.roles.put(targetUUID, "MANAGER"); dm.savePlayerData();
                p.sendMessage(Lang.get("cmd_comp_promoted").replace("%player%", args[2])); return true;
            }

            if (compSub.equals("demote") && args.length >= 3) {
                if (!c.owner.equals(p.getUniqueId())) { p.sendMessage(Lang.get("cmd_comp_noperm_role")); return true; }
                if (targetUUID == null) { p.sendMessage(Lang.get("cmd_comp_not_member")); return true; }
                c.roles.put(targetUUID, "MEMBER"); dm.savePlayerData();
                p.sendMessage(Lang.get("cmd_comp_demoted").replace("%player%", args[2])); return true;
            }

            if (compSub.equals("kick") && args.length >= 3) {
                if (!c.hasPerm(p.getUniqueId(), "kick")) { p.sendMessage(Lang.get("cmd_comp_noperm_role")); return true; }
                if (targetUUID == null) { p.sendMessage(Lang.get("cmd_comp_not_member")); return true; }
                // Kicking needs a strictly larger priority value than the target's, so equal ranks
                // cannot kick each other.
                if (c.priorityOf(targetUUID) >= c.priorityOf(p.getUniqueId())) { p.sendMessage(Lang.get("cmd_comp_noperm_role")); return true; }
                // Membership, role and activity data are removed, the target's company field is
                // cleared and the member cache is rebuilt before saving, whether or not the target
                // is online.
                c.members.remove(targetUUID); c.roles.remove(targetUUID);
                plugin.getCompanyManager().clearMemberActivityData(c, targetUUID);
                dm.getJobPlayer(targetUUID).company = "";
                dm.rebuildCompanyMemberCache();
                dm.savePlayerData();
                plugin.getCompanyManager().addCompanyLog(c, p.getName() + " kicked " + args[2]);
                p.sendMessage(Lang.get("cmd_comp_kicked").replace("%player%", args[2])); return true;
            }

            if (compSub.equals("transfer") && args.length >= 3) {
                // transfer makes the named member the owner, with role OWNER, and turns the sender
                // into a MANAGER.
                if (!c.owner.equals(p.getUniqueId())) { p.sendMessage(Lang.get("error_no_permission")); return true; }
                if (targetUUID == null) { p.sendMessage(Lang.get("cmd_comp_not_member")); return true; }
                c.owner = targetUUID; c.roles.put(p.getUniqueId(), "MANAGER"); c.roles.put(targetUUID, "OWNER"); 
                dm.savePlayerData(); p.sendMessage(Lang.get("cmd_comp_transfer_done").replace("%player%", args[2])); return true;
            }

            if (compSub.equals("sethome") || compSub.equals("sethq")) {
                if (!c.hasPerm(p.getUniqueId(), "hq")) { p.sendMessage(Lang.get("cmd_comp_noperm_role")); return true; }
                // The HQ is the sender's location at the moment the command runs.
                c.hq = p.getLocation(); dm.savePlayerData(); p.sendMessage(Lang.get("cmd_comp_hq_set")); return true;
            }

            if (compSub.equals("home")) {
                // home without a set HQ reports that. Otherwise any member can teleport there.
                if (c.hq == null) { p.sendMessage(Lang.get("error_no_hq_set")); return true; }
                p.teleport(c.hq); p.playSound(p.getLocation(), Sound.ENTITY_ENDERMAN_TELEPORT, 1f, 1f);
                p.sendMessage(Lang.get("msg_hq_welcome")); return true;
            }

            if (compSub.equals("deposit") && args.length >= 3) {
                // A parse failure leaves the amount at 0, which fails the positive check and shows
                // the no-money message. Money is withdrawn from the player first, and the company
                // bank grows only after that succeeded.
                double amount = 0; try { amount = Double.parseDouble(args[2]); } catch (Exception ignored){}
                if(Double.isFinite(amount) && amount > 0 && plugin.getEcon().getBalance(p)>=amount) { 
                    if(!EconomyTransactions.withdraw(plugin, p, amount)) {
                        p.sendMessage(Lang.get("error_economy_transaction_failed"));
                        return true;
                    }
                    // If the sum overflows to infinity, the bank is capped at Double.MAX_VALUE
                    // instead of storing a non-finite balance.
                    double updatedBank = c.bank + amount;
                    c.bank = Double.isFinite(updatedBank) ? updatedBank : Double.MAX_VALUE;
                    plugin.getAuditLogManager().companyBank(p.getName() + " deposited " + amount + " into " + c.name);
                    plugin.getCompanyManager().addCompanyLog(c, p.getName() + " deposited " + plugin.getEcon().format(amount));
                    dm.savePlayerData(); p.sendMessage(Lang.get("cmd_comp_deposited").replace("%amount%", String.valueOf(amount))); 
                } else p.sendMessage(Lang.get("error_no_money")); return true;
            }

            if (compSub.equals("withdraw") && args.length >= 3) {
                // withdraw needs the role's bank permission and a positive amount no larger than
                // the company bank. The player is paid first, and the bank is reduced only if that
                // deposit succeeded, so a failed payout leaves the bank unchanged.
                if (!c.hasPerm(p.getUniqueId(), "bank")) { p.sendMessage(Lang.get("cmd_comp_noperm_role")); return true; }
                double amount = 0; try { amount = Double.parseDouble(args[2]); } catch (Exception ignored){}
                if(Double.isFinite(amount) && amount > 0 && c.bank>=amount) { 
                    if(!EconomyTransactions.deposit(plugin, p, amount)) {
                        p.sendMessage(Lang.get("error_economy_transaction_failed"));
                        return true;
                    }
                    c.bank -= amount; 
                    plugin.getAuditLogManager().companyBank(p.getName() + " withdrew " + amount + " from " + c.name);
                    plugin.getCompanyManager().addCompanyLog(c, p.getName() + " withdrew " + plugin.getEcon().format(amount));
                    dm.savePlayerData(); p.sendMessage(Lang.get("cmd_comp_withdrawn").replace("%amount%", String.valueOf(amount))); 
                } else p.sendMessage(Lang.get("error_no_money_comp")); return true;
            }

            if (compSub.equals("leave")) {
                // The owner cannot leave the company.
                if (c.owner.equals(p.getUniqueId())) { p.sendMessage(Lang.get("cmd_comp_owner_cant_leave")); return true; }
                c.members.remove(p.getUniqueId()); c.roles.remove(p.getUniqueId());
                // A leaving member's shares go to the owner. With 10 shares leaving and the owner
                // holding 40, the owner ends with 50.
                int playerShares = c.shares.getOrDefault(p.getUniqueId(), 0);
                c.shares.remove(p.getUniqueId());
                c.shares.put(c.owner, c.shares.getOrDefault(c.owner, 0) + playerShares);
                plugin.getCompanyManager().clearMemberActivityData(c, p.getUniqueId());
                jp.company = ""; dm.rebuildCompanyMemberCache(); dm.savePlayerData(); p.sendMessage(Lang.get("cmd_comp_left").replace("%comp%", c.name)); return true;
            }
            // Any unmatched company word, or a matched word with too few arguments, ends with the
            // company usage line.
            p.sendMessage(Lang.get("cmd_comp_usage")); return true;
        }

        if (sub.equals("reload") && (p.hasPermission("jobsystem.admin.reload") || p.hasPermission("jobsystem.admin") || p.isOp())) {
            plugin.reloadPlugin(); p.sendMessage(Lang.get("cmd_reload")); p.playSound(p.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 1f, 2f); return true;
        }
        if (sub.equals("booster") && (p.hasPermission("jobsystem.admin") || p.isOp())) {
            // booster passes the full argument array to the booster manager and plays the sound
            // whatever the manager did.
            plugin.getBoosterManager().handleCommand(p, args); p.playSound(p.getLocation(), Sound.ENTITY_ENDER_DRAGON_GROWL, 1f, 1f); return true;
        }

        if (sub.equals("admin") && args.length >= 2 && args[1].equalsIgnoreCase("updatecheck")) {
            if (!hasAdminPermission(p, "jobsystem.admin.update")) { p.sendMessage(Lang.get("error_no_permission")); return true; }
            plugin.getUpdateCheckerManager().checkNow(p);
            return true;
        }
        if (sub.equals("admin") && (p.hasPermission("jobsystem.admin") || p.isOp())) {
            // admin and admin gui open the dashboard. The remaining admin forms here are the ones
            // handleConsoleSafeAdmin did not already take.
            if (args.length == 1 || args.length >= 2 && args[1].equalsIgnoreCase("gui")) {
                plugin.getAdminControlCenterManager().openDashboard(p);
                return true;
            }
            if (args.length >= 2 && args[1].equalsIgnoreCase("jobs")) {
                plugin.getJobConfigEditorManager().openJobList(p, 0);
                return true;
            }
            // actionIndex 2 skips both admin and doctor, so admin doctor player Name reads the
            // name at index 3.
            if (args.length >= 2 && args[1].equalsIgnoreCase("doctor")) return handleDoctor(p, args, 2);
            // admin bank sync or reset followed by a player name needs four words. Any other third
            // word ends with no reply.
            if (args.length >= 4 && args[1].equalsIgnoreCase("bank")) {
                java.util.UUID targetId = Bukkit.getOfflinePlayer(args[3]).getUniqueId();
                if (args[2].equalsIgnoreCase("sync")) {
                    double value = plugin.getBankManager().syncInternalFromVault(targetId);
                    plugin.getAuditLogManager().admin(p.getName() + " synced internal bank from Vault for " + args[3] + " -> " + value);
                    p.sendMessage(Lang.get("admin_bank_synced").replace("%player%", args[3]).replace("%amount%", plugin.getEcon().format(value)));
                } else if (args[2].equalsIgnoreCase("reset")) {
                    plugin.getBankManager().resetInternal(targetId);
                    plugin.getAuditLogManager().admin(p.getName() + " reset internal bank for " + args[3]);
                    p.sendMessage(Lang.get("admin_bank_reset").replace("%player%", args[3]));
                }
                return true;
            }
            if (args.length >= 2 && args[1].equalsIgnoreCase("mayor")) {
                // Here the approve or reject word is the fourth argument, one position later than
                // in jobadmin mayor.
                if (args.length >= 4 && args[2].equalsIgnoreCase("eventproposal")) {
                    boolean approve = args[3].equalsIgnoreCase("approve");
                    boolean reject = args[3].equalsIgnoreCase("reject");
                    if (!approve && !reject) {
                        p.sendMessage(Lang.get("mayor_event_proposal_admin_usage"));
                        return true;
                    }
                    plugin.getMayorPolicyManager().resolveEventProposal(p, approve);
                    return true;
                }
                p.sendMessage(Lang.get("mayor_event_proposal_admin_usage"));
                return true;
            }
            if (args.length >= 2 && args[1].equalsIgnoreCase("reload")) {
                if (!p.hasPermission("jobsystem.admin.reload") && !p.hasPermission("jobsystem.admin")) { p.sendMessage(Lang.get("error_no_permission")); return true; }
                String module = args.length >= 3 ? args[2] : "all";
                if (!plugin.reloadPlugin(module)) {
                    p.sendMessage(Lang.format("admin_unknown_reload", "%module%", module));
                    return true;
                }
                plugin.getAuditLogManager().admin(p.getName() + " reloaded JobSystem module " + module + " through /job admin reload");
                p.sendMessage(Lang.get("cmd_reload") + " §7(" + module + ")"); p.playSound(p.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 1f, 2f); return true;
            }
            if (args.length >= 2 && args[1].equalsIgnoreCase("configcheck")) { sendConfigCheck(p); return true; }
            if (args.length >= 2 && args[1].equalsIgnoreCase("event")) {
                // Argument positions are shifted by one compared with jobadmin event: action at
                // index 2, event id at index 3 and optional duration at index 4.
                if (args.length < 4) { sender.sendMessage(Lang.get("events_admin_usage")); return true; }
                String action = args[2].toLowerCase(Locale.ROOT);
                String eventId = args[3].toLowerCase(Locale.ROOT);
                boolean changed;
                if (action.equals("start")) {
                    long duration = -1L;
                    if (args.length >= 5) {
                        try { duration = Long.parseLong(args[4]); }
                        catch (NumberFormatException ignored) { sender.sendMessage(Lang.get("events_admin_usage")); return true; }
                    }
                    changed = plugin.getJobEventManager().start(eventId, duration);
                } else if (action.equals("stop")) {
                    changed = plugin.getJobEventManager().stop(eventId);
                } else {
                    sender.sendMessage(Lang.get("events_admin_usage"));
                    return true;
                }
                sender.sendMessage(Lang.get(changed ? "events_admin_success" : "events_admin_unknown").replace("%event%", eventId));
                if (changed) plugin.getAuditLogManager().admin(sender.getName() + " " + action + "ed job event " + eventId);
                return true;
            }
            if (args.length >= 2 && args[1].equalsIgnoreCase("economy")) {
                if (!p.hasPermission("jobsystem.admin.economy") && !p.hasPermission("jobsystem.admin")) { p.sendMessage(Lang.get("error_no_permission")); return true; }
                plugin.getEconomyAnalyticsManager().sendReport(p);
                return true;
            }
            // Players get the inspect menu, and the text version for non-players is handled in
            // handleConsoleSafeAdmin. Each inspection is written to the audit log.
            if (args.length >= 3 && args[1].equalsIgnoreCase("inspect")) {
                if (!p.hasPermission("jobsystem.admin.inspect") && !p.hasPermission("jobsystem.admin")) { p.sendMessage(Lang.get("error_no_permission")); return true; }
                OfflinePlayer target = Bukkit.getOfflinePlayer(args[2]);
                GuiBuilder.openAdminInspect(p, target, plugin);
                plugin.getAuditLogManager().admin(p.getName() + " inspected player " + args[2]);
                return true;
            }
            if (args.length == 2 && args[1].equalsIgnoreCase("resolveelection")) {
                return endMayorElection(p);
            }
            if (args.length >= 4 && args[1].equalsIgnoreCase("company")) {
                String act = args[2].toLowerCase();
                if (act.equals("setbank") && args.length >= 5) {
                    DataManager.Company targetC = dm.companies.get(DataManager.normalizeCompanyName(args[3]));
                    if (targetC != null) {
                        double amount;
                        try { amount = Double.parseDouble(args[4]); } catch (NumberFormatException ex) { p.sendMessage(Lang.get("cmd_admin_invalid_number")); return true; }
                        if (!Double.isFinite(amount) || amount < 0) { p.sendMessage(Lang.get("cmd_admin_invalid_number")); return true; }
                        targetC.bank = amount; dm.savePlayerData();
                        plugin.getAuditLogManager().admin(p.getName() + " set company bank of " + targetC.name + " to " + amount);
                        p.sendMessage(Lang.get("cmd_admin_comp_setbank").replace("%comp%", targetC.name).replace("%amount%", plugin.getEcon().format(amount)));
                    } else p.sendMessage(Lang.get("cmd_admin_comp_notfound"));
                } else if (act.equals("kick")) {
                    OfflinePlayer targetOff = Bukkit.getOfflinePlayer(args[3]);
                    DataManager.JobPlayer tJp = dm.getJobPlayer(targetOff.getUniqueId());
                    if (!tJp.company.isEmpty()) {
                        DataManager.Company targetC = dm.companies.get(tJp.company);
                        if (targetC != null) {
                            targetC.members.remove(targetOff.getUniqueId());
                            targetC.roles.remove(targetOff.getUniqueId());
                            targetC.shares.remove(targetOff.getUniqueId());
                            plugin.getCompanyManager().clearMemberActivityData(targetC, targetOff.getUniqueId());
                        }
                        tJp.company = "";
                        dm.rebuildCompanyMemberCache();
                        dm.savePlayerData();
                        p.sendMessage(Lang.get("cmd_admin_comp_kicked").replace("%player%", args[3]).replace("%comp%", targetC != null ? targetC.name : Lang.getNoPrefix("cmd_unknown")));
                    } else p.sendMessage(Lang.get("cmd_admin_comp_notin"));
                } else if (act.equals("delete")) {
                    if (!p.hasPermission("jobsystem.admin.company.delete") && !p.hasPermission("jobsystem.admin") && !p.isOp()) { p.sendMessage(Lang.get("error_no_permission")); return true; }
                    DataManager.Company targetC = dm.getCompany(args[3]);
                    if (targetC == null) { p.sendMessage(Lang.get("cmd_admin_comp_notfound")); return true; }
                    String displayName = targetC.name;
                    if (dm.deleteCompany(displayName)) {
                        plugin.getAuditLogManager().admin(p.getName() + " deleted company " + displayName);
                        p.sendMessage(Lang.get("cmd_admin_comp_deleted").replace("%comp%", displayName));
                    } else p.sendMessage(Lang.get("cmd_admin_comp_notfound"));
                }
                return true;
            }
            if (args.length >= 5) {
                Player target = Bukkit.getPlayer(args[1]);
                if(target==null) { p.sendMessage(Lang.get("cmd_player_offline")); return true; }
                String act = args[2].toLowerCase(); String job = args[3].toLowerCase(); int amt = 0; 
                try { amt = Integer.parseInt(args[4]); } catch (NumberFormatException ex) { p.sendMessage(Lang.get("cmd_admin_invalid_number")); return true; }
                if (amt < 0) { p.sendMessage(Lang.get("cmd_admin_invalid_number")); return true; }
                if(!dm.jobConfigs.containsKey(job)) { p.sendMessage(Lang.get("cmd_not_active")); return true; }
                DataManager.JobPlayer tJp = dm.getJobPlayer(target.getUniqueId());
                if(act.equals("addxp")) { long updated = (long) tJp.jobs.getOrDefault(job, 0) + amt; tJp.jobs.put(job, (int) Math.min(Integer.MAX_VALUE, updated)); plugin.getAuditLogManager().admin(p.getName() + " added " + amt + " XP to " + target.getName() + " in " + job); p.sendMessage(Lang.get("cmd_admin_add")); }
                if(act.equals("removexp")) { tJp.jobs.put(job, Math.max(0, tJp.jobs.getOrDefault(job, 0)-amt)); plugin.getAuditLogManager().admin(p.getName() + " removed " + amt + " XP from " + target.getName() + " in " + job); p.sendMessage(Lang.get("cmd_admin_rem")); }
                if(act.equals("setlevel")) {
                    if(amt > dm.getMaxProgressionLevel()) { p.sendMessage(Lang.get("cmd_admin_invalid_number")); return true; }
                    tJp.jobs.put(job,dm.getTotalXpForLevel(amt)); plugin.getAuditLogManager().admin(p.getName() + " set " + target.getName() + " level in " + job + " to " + amt); p.sendMessage(Lang.get("cmd_admin_set"));
                }
                if(act.equals("addprestige")) { long updated = (long) tJp.prestige.getOrDefault(job, 0) + amt; tJp.prestige.put(job, (int) Math.min(Integer.MAX_VALUE, updated)); plugin.getAuditLogManager().admin(p.getName() + " added " + amt + " prestige to " + target.getName() + " in " + job); p.sendMessage(Lang.get("cmd_admin_pres")); }
                return true;
            }
        }
        return true;
    }


    /**
     * validateAll returns a checked-file count plus warning and error lists. The sender sees only
     * counts, while each warning and error line goes to the server log.
     */
    private void sendConfigCheck(CommandSender sender) {
        ConfigManager.ConfigCheckResult result = plugin.getConfigManager().validateAll();
        sender.sendMessage(Lang.getNoPrefix("v114.separator"));
        sender.sendMessage(Lang.getNoPrefix("v114.configcheck.header"));
        sender.sendMessage(Lang.formatNoPrefix("v114.configcheck.checked", "%amount%", result.checkedFiles()));
        if (!result.warnings().isEmpty()) sender.sendMessage(Lang.formatNoPrefix("v114.configcheck.warning_count", "%amount%", result.warnings().size()));
        if (!result.errors().isEmpty()) sender.sendMessage(Lang.formatNoPrefix("v114.configcheck.error_count", "%amount%", result.errors().size()));
        if (!result.warnings().isEmpty() || !result.errors().isEmpty()) {
            sender.sendMessage(Lang.getNoPrefix("v114.configcheck.console_details"));
            result.warnings().forEach(w -> plugin.getLogger().warning("Config check: " + w));
            result.errors().forEach(e -> plugin.getLogger().severe("Config check: " + e));
        }
        // No warnings and no errors gives the valid line; otherwise a summary with both counts is
        // sent.
        if (result.errors().isEmpty() && result.warnings().isEmpty()) sender.sendMessage(Lang.getNoPrefix("v114.configcheck.valid"));
        else sender.sendMessage(Lang.formatNoPrefix("v114.configcheck.summary", "%warnings%", result.warnings().size(), "%errors%", result.errors().size()));
        sender.sendMessage(Lang.getNoPrefix("v114.separator"));
    }

    /**
     * Prints the campaign help header followed by one line for each of the slogan, description and
     * goal fields.
     */
    private void sendMayorCampaignHelp(Player player) {
        player.sendMessage(Lang.get("mayor_campaign_help_header"));
        player.sendMessage(Lang.getNoPrefix("mayor_campaign_help_slogan"));
        player.sendMessage(Lang.getNoPrefix("mayor_campaign_help_description"));
        player.sendMessage(Lang.getNoPrefix("mayor_campaign_help_goal"));
    }

    /**
     * Joins the arguments from start to the end with single spaces and trims the result. A null
     * array or a start past the end gives an empty string. For example, [mayor, campaign, goal, 2,
     * Build, roads] with start 4 gives Build roads.
     */
    private String joinArgs(String[] args, int start) {
        if (args == null || start >= args.length) return "";
        return String.join(" ", java.util.Arrays.copyOfRange(args, start, args.length)).trim();
    }

    /**
     * Returns true when the module is enabled. Otherwise it tells the player the feature is
     * disabled and returns false, so callers can simply return.
     */
    private boolean requireModule(Player player, String module) {
        if (plugin.isModuleEnabled(module)) return true;
        player.sendMessage(Lang.get("cmd_feature_disabled"));
        return false;
    }

    /**
     * Shared by doctor and admin doctor; actionIndex is where the action word sits. No action
     * word, or an unknown one, sends the full report. The fix action runs fixSafeIssues and
     * reports how many issues were fixed. player needs a following name that exactly matches a
     * player online right now.
     */
    private boolean handleDoctor(CommandSender sender, String[] args, int actionIndex) {
        if (args.length <= actionIndex) {
            plugin.getConfigDoctorManager().sendReport(sender);
            return true;
        }
        String action = args[actionIndex].toLowerCase(Locale.ROOT);
        if (action.equals("fix")) {
            int fixed = plugin.getConfigDoctorManager().fixSafeIssues(sender);
            sender.sendMessage(Lang.get("doctor_fixed").replace("%amount%", String.valueOf(fixed)));
            return true;
        }
        if (action.equals("player")) {
            if (args.length <= actionIndex + 1) {
                sender.sendMessage(Lang.get("v114.cmd.doctor_player_usage"));
                return true;
            }
            Player target = Bukkit.getPlayerExact(args[actionIndex + 1]);
            if (target == null) {
                sender.sendMessage(Lang.get("v114.cmd.doctor_player_online_required"));
                return true;
            }
            plugin.getConfigDoctorManager().sendPlayerReport(sender, target);
            return true;
        }
        plugin.getConfigDoctorManager().sendReport(sender);
        return true;
    }

    /**
     * Any sender that is not a Player, such as the console, passes. Players pass with
     * jobsystem.admin, the given specific node, or op status.
     */
    private boolean hasAdminPermission(CommandSender sender, String specificPermission) {
        return !(sender instanceof Player) || sender.hasPermission("jobsystem.admin") || sender.hasPermission(specificPermission) || sender.isOp();
    }

    /**
     * Returns true when a branch handled the command, even if it only printed an error, and false
     * when nothing matched so onCommand can go on to the player branches. Branches are tried in
     * order, and the first match wins.
     */
    private boolean handleConsoleSafeAdmin(CommandSender sender, String[] args, DataManager dm) {
        if (args.length >= 2 && args[1].equalsIgnoreCase("reload")) {
            if (!hasAdminPermission(sender, "jobsystem.admin.reload")) { sender.sendMessage(Lang.get("error_no_permission")); return true; }
            String module = args.length >= 3 ? args[2] : "all";
            if (!plugin.reloadPlugin(module)) { sender.sendMessage(Lang.format("admin_unknown_reload", "%module%", module)); return true; }
            plugin.getAuditLogManager().admin(sender.getName() + " reloaded JobSystem module " + module + " through /job admin reload");
            sender.sendMessage(Lang.get("cmd_reload") + " §7(" + module + ")");
            return true;
        }
        if (args.length >= 2 && args[1].equalsIgnoreCase("configcheck")) { sendConfigCheck(sender); return true; }
        if (args.length >= 2 && args[1].equalsIgnoreCase("economy")) {
            if (!hasAdminPermission(sender, "jobsystem.admin.economy")) { sender.sendMessage(Lang.get("error_no_permission")); return true; }
            plugin.getEconomyAnalyticsManager().sendReport(sender);
            return true;
        }
        if (args.length >= 3 && args[1].equalsIgnoreCase("player")) {
            // resolveKnownPlayer returns null for names it cannot find, so an unknown name gets
            // the not-found message here.
            OfflinePlayer target = resolveKnownPlayer(args[2]);
            if (target == null) { sender.sendMessage(Lang.get("cmd_admin_player_notfound").replace("%player%", args[2])); return true; }
            sendAdminPlayerOverview(sender, target, dm);
            return true;
        }
        if (args.length >= 3 && args[1].equalsIgnoreCase("mission")) {
            OfflinePlayer target = resolveKnownPlayer(args[2]);
            if (target == null) { sender.sendMessage(Lang.get("cmd_admin_player_notfound").replace("%player%", args[2])); return true; }
            sendAdminMissionOverview(sender, target);
            return true;
        }
        if (args.length >= 3 && args[1].equalsIgnoreCase("resetstats")) {
            OfflinePlayer target = resolveKnownPlayer(args[2]);
            if (target == null) { sender.sendMessage(Lang.get("cmd_admin_player_notfound").replace("%player%", args[2])); return true; }
            plugin.getStatisticsManager().reset(target.getUniqueId());
            // The leaderboard manager is invalidated right after the reset so its rankings are
            // rebuilt from the changed statistics.
            plugin.getLeaderboardManager().invalidate();
            sender.sendMessage(Lang.get("cmd_admin_stats_reset").replace("%player%", targetName(target, args[2])));
            plugin.getAuditLogManager().admin(sender.getName() + " reset statistics for " + targetName(target, args[2]));
            return true;
        }
        if (args.length >= 5 && (args[1].equalsIgnoreCase("setlevel") || args[1].equalsIgnoreCase("addxp"))) {
            String action = args[1].toLowerCase(Locale.ROOT);
            OfflinePlayer target = resolveKnownPlayer(args[2]);
            if (target == null) { sender.sendMessage(Lang.get("cmd_admin_player_notfound").replace("%player%", args[2])); return true; }
            String job = args[3].toLowerCase(Locale.ROOT);
            if (!dm.jobConfigs.containsKey(job)) { sender.sendMessage(Lang.get("cmd_admin_job_notfound").replace("%job%", job)); return true; }
            int amount;
            try { amount = Integer.parseInt(args[4]); }
            catch (NumberFormatException ex) { sender.sendMessage(Lang.get("cmd_admin_invalid_number")); return true; }
            if (amount < 0) { sender.sendMessage(Lang.get("cmd_admin_invalid_number")); return true; }
            // setlevel is capped by the maximum progression level before any data is touched.
            if (action.equals("setlevel") && amount > dm.getMaxProgressionLevel()) { sender.sendMessage(Lang.get("cmd_admin_invalid_number")); return true; }
            DataManager.JobPlayer targetData = dm.getJobPlayer(target.getUniqueId());
            if (action.equals("setlevel")) {
                // setlevel stores the total XP needed for that level, because jobs holds XP rather
                // than levels.
                targetData.jobs.put(job, dm.getTotalXpForLevel(amount));
            } else {
                // addxp adds in long arithmetic and caps the result at Integer.MAX_VALUE. For
                // example, 2,147,483,000 plus 1,000 would be 2,147,484,000, so 2,147,483,647 is
                // stored instead.
                long updatedXp = (long) targetData.jobs.getOrDefault(job, 0) + amount;
                targetData.jobs.put(job, (int) Math.min(Integer.MAX_VALUE, updatedXp));
            }
            // Achievement progress is refreshed only for an online target. An offline target just
            // keeps the new XP.
            if (plugin.getAchievementManager() != null && target.isOnline()) {
                Player online = target.getPlayer();
                if (online != null) plugin.getAchievementManager().refreshLevelProgress(online, job);
            }
            plugin.getLeaderboardManager().invalidate();
            dm.savePlayerData();
            String key = action.equals("setlevel") ? "cmd_admin_setlevel_new" : "cmd_admin_addxp_new";
            sender.sendMessage(Lang.get(key).replace("%player%", targetName(target, args[2])).replace("%job%", job).replace("%amount%", String.valueOf(amount)));
            plugin.getAuditLogManager().admin(sender.getName() + " used " + action + " on " + targetName(target, args[2]) + " job=" + job + " amount=" + amount);
            return true;
        }
        // Exactly three words show the company overview. Longer company forms are matched further
        // down.
        if (args.length == 3 && args[1].equalsIgnoreCase("company")) {
            DataManager.Company company = dm.getCompany(args[2]);
            if (company == null) { sender.sendMessage(Lang.get("cmd_admin_comp_notfound")); return true; }
            sendAdminCompanyOverview(sender, company);
            return true;
        }
        // Only non-player senders get this text inspect; players fall through to the inspect menu.
        if (args.length >= 3 && args[1].equalsIgnoreCase("inspect") && !(sender instanceof Player)) {
            if (!hasAdminPermission(sender, "jobsystem.admin.inspect")) { sender.sendMessage(Lang.get("error_no_permission")); return true; }
            OfflinePlayer target = Bukkit.getOfflinePlayer(args[2]);
            DataManager.JobPlayer targetData = dm.getJobPlayer(target.getUniqueId());
            sender.sendMessage(Lang.getNoPrefix("v114.separator"));
            sender.sendMessage(Lang.formatNoPrefix("v114.admin.inspect_header", "%player%", target.getName() != null ? target.getName() : target.getUniqueId().toString()));
            sender.sendMessage(Lang.formatNoPrefix("v114.admin.inspect_company", "%company%", targetData.company != null && !targetData.company.isBlank() ? targetData.company : Lang.getNoPrefix("v114.state.none")));
            // When no economy is present, the raw number is shown instead of a formatted amount.
            sender.sendMessage(Lang.formatNoPrefix("v114.admin.inspect_bank", "%amount%", plugin.getEcon() != null ? plugin.getEcon().format(targetData.bankInvestments) : targetData.bankInvestments));
            sender.sendMessage(Lang.formatNoPrefix("v114.admin.inspect_streak", "%amount%", targetData.dailyStreak));
            sender.sendMessage(Lang.formatNoPrefix("v114.admin.inspect_jobs", "%jobs%", targetData.jobs.keySet()));
            for (Map.Entry<String, Integer> entry : targetData.jobs.entrySet()) {
                sender.sendMessage(Lang.formatNoPrefix("v114.admin.inspect_job_line", "%job%", entry.getKey(), "%level%", dm.getLevel(entry.getValue()), "%xp%", entry.getValue(), "%prestige%", targetData.prestige.getOrDefault(entry.getKey(), 0)));
            }
            sender.sendMessage(Lang.getNoPrefix("v114.separator"));
            plugin.getAuditLogManager().admin(sender.getName() + " inspected player " + args[2] + " from command");
            return true;
        }
        // election end, mayor election end and resolveelection all end the election. Any other
        // word after election shows the usage.
        if (args.length == 3 && args[1].equalsIgnoreCase("election")) {
            if (!args[2].equalsIgnoreCase("end")) { sender.sendMessage(Lang.get("mayor_admin_election_usage")); return true; }
            return endMayorElection(sender);
        }
        if (args.length == 4 && args[1].equalsIgnoreCase("mayor") && args[2].equalsIgnoreCase("election")) {
            if (!args[3].equalsIgnoreCase("end")) { sender.sendMessage(Lang.get("mayor_admin_election_usage")); return true; }
            return endMayorElection(sender);
        }
        if (args.length == 2 && args[1].equalsIgnoreCase("resolveelection")) {
            return endMayorElection(sender);
        }
        // setbank replaces the company bank with the given amount, which must be finite and not
        // negative; 0 empties it.
        if (args.length >= 5 && args[1].equalsIgnoreCase("company") && args[2].equalsIgnoreCase("setbank")) {
            DataManager.Company targetC = dm.companies.get(DataManager.normalizeCompanyName(args[3]));
            if (targetC == null) { sender.sendMessage(Lang.get("cmd_admin_comp_notfound")); return true; }
            double amount;
            try { amount = Double.parseDouble(args[4]); } catch (NumberFormatException ex) { sender.sendMessage(Lang.get("cmd_admin_invalid_number")); return true; }
            if (!Double.isFinite(amount) || amount < 0) { sender.sendMessage(Lang.get("cmd_admin_invalid_number")); return true; }
            targetC.bank = amount; dm.savePlayerData();
            plugin.getAuditLogManager().admin(sender.getName() + " set company bank of " + targetC.name + " to " + amount);
            sender.sendMessage(Lang.get("cmd_admin_comp_setbank").replace("%comp%", targetC.name).replace("%amount%", plugin.getEcon().format(amount)));
            return true;
        }
        // The player's company link is cleared even when the company record is missing, and in
        // that case the reply uses the unknown placeholder.
        if (args.length >= 4 && args[1].equalsIgnoreCase("company") && args[2].equalsIgnoreCase("kick")) {
            OfflinePlayer targetOff = Bukkit.getOfflinePlayer(args[3]);
            DataManager.JobPlayer tJp = dm.getJobPlayer(targetOff.getUniqueId());
            if (tJp.company == null || tJp.company.isBlank()) { sender.sendMessage(Lang.get("cmd_admin_comp_notin")); return true; }
            DataManager.Company targetC = dm.companies.get(tJp.company);
            if (targetC != null) {
                targetC.members.remove(targetOff.getUniqueId());
                targetC.roles.remove(targetOff.getUniqueId());
                plugin.getCompanyManager().clearMemberActivityData(targetC, targetOff.getUniqueId());
            }
            tJp.company = "";
            dm.rebuildCompanyMemberCache();
            dm.savePlayerData();
            sender.sendMessage(Lang.get("cmd_admin_comp_kicked").replace("%player%", args[3]).replace("%comp%", targetC != null ? targetC.name : Lang.getNoPrefix("cmd_unknown")));
            plugin.getAuditLogManager().admin(sender.getName() + " admin-kicked " + args[3] + " from company " + (targetC != null ? targetC.name : "unknown"));
            return true;
        }
        // Deleting requires its own permission node in addition to the admin permission checked
        // before this method ran.
        if (args.length >= 4 && args[1].equalsIgnoreCase("company") && args[2].equalsIgnoreCase("delete")) {
            if (!hasAdminPermission(sender, "jobsystem.admin.company.delete")) { sender.sendMessage(Lang.get("error_no_permission")); return true; }
            DataManager.Company targetC = dm.getCompany(args[3]);
            if (targetC == null) { sender.sendMessage(Lang.get("cmd_admin_comp_notfound")); return true; }
            String displayName = targetC.name;
            if (dm.deleteCompany(displayName)) {
                plugin.getAuditLogManager().admin(sender.getName() + " deleted company " + displayName);
                sender.sendMessage(Lang.get("cmd_admin_comp_deleted").replace("%comp%", displayName));
            } else sender.sendMessage(Lang.get("cmd_admin_comp_notfound"));
            return true;
        }
        // This is the generic form: admin <player> <addxp|removexp|setlevel|addprestige> <job>
        // <amount>. It runs only after every named subcommand above, so a player whose name equals
        // one of those keywords is routed to that keyword's branch instead. "event" is left to the
        // player-side event branch. Unlike the player-side version, this one resolves offline players.
        if (args.length >= 5 && !args[1].equalsIgnoreCase("event")) {
            OfflinePlayer target = Bukkit.getOfflinePlayer(args[1]);
            String act = args[2].toLowerCase(Locale.ROOT);
            String job = args[3].toLowerCase(Locale.ROOT);
            int amount;
            // The amount is parsed and the job is checked before the action word is looked at, so
            // those messages come first when they fail.
            try { amount = Integer.parseInt(args[4]); } catch (NumberFormatException ex) { sender.sendMessage(Lang.get("cmd_admin_invalid_number")); return true; }
            if (amount < 0) { sender.sendMessage(Lang.get("cmd_admin_invalid_number")); return true; }
            if (!dm.jobConfigs.containsKey(job)) { sender.sendMessage(Lang.get("cmd_not_active")); return true; }
            DataManager.JobPlayer targetData = dm.getJobPlayer(target.getUniqueId());
            String targetName = target.getName() != null ? target.getName() : args[1];
            switch(act) {
                case "addxp" -> {
                    long updated = (long) targetData.jobs.getOrDefault(job, 0) + amount;
                    targetData.jobs.put(job, (int) Math.min(Integer.MAX_VALUE, updated));
                    sender.sendMessage(Lang.get("cmd_admin_add"));
                }
                case "removexp" -> {
                    targetData.jobs.put(job, Math.max(0, targetData.jobs.getOrDefault(job, 0) - amount));
                    sender.sendMessage(Lang.get("cmd_admin_rem"));
                }
                case "setlevel" -> {
                    if (amount > dm.getMaxProgressionLevel()) { sender.sendMessage(Lang.get("cmd_admin_invalid_number")); return true; }
                    targetData.jobs.put(job, dm.getTotalXpForLevel(amount));
                    sender.sendMessage(Lang.get("cmd_admin_set"));
                }
                case "addprestige" -> {
                    long updated = (long) targetData.prestige.getOrDefault(job, 0) + amount;
                    targetData.prestige.put(job, (int) Math.min(Integer.MAX_VALUE, updated));
                    sender.sendMessage(Lang.get("cmd_admin_pres"));
                }
                // An unknown action returns false, so onCommand goes on to the player admin
                // branch.
                default -> { return false; }
            }
            plugin.getAuditLogManager().admin(sender.getName() + " used /job admin " + act + " on " + targetName + " job=" + job + " amount=" + amount);
            return true;
        }
        return false;
    }

    /**
     * Runs the election end on the global scheduler thread: inline when already on it, otherwise
     * scheduled. It returns true at once, so replies may arrive after the command has returned.
     */
    private boolean endMayorElection(CommandSender sender) {
        Runnable action = () -> {
            MayorManager mayorManager = plugin.getMayorManager();
            // A missing mayor manager, or a phase other than ELECTION, ends with the not-open
            // message.
            if (mayorManager == null || mayorManager.phase() != MayorManager.Phase.ELECTION) {
                sendCommandMessage(sender, Lang.get("mayor_election_not_open"));
                return;
            }
            // The candidate count is read before resolveElection, so the reply can tell an
            // election without candidates apart from one with a winner.
            int candidateCount = mayorManager.campaigns().size();
            mayorManager.resolveElection(true);
            if (candidateCount <= 0) {
                sendCommandMessage(sender, Lang.get("mayor_admin_election_ended_no_candidates"));
                plugin.getAuditLogManager().admin(sender.getName() + " manually ended the mayor election with no candidates");
                return;
            }
            // The winner is read from currentMayor after resolving. The name falls back to the
            // UUID text when the server has no name for it, or to the unknown placeholder when no
            // mayor is set.
            UUID winnerId = plugin.getDataManager().currentMayor;
            String winnerName = winnerId == null ? Lang.getNoPrefix("cmd_unknown")
                    : Optional.ofNullable(Bukkit.getOfflinePlayer(winnerId).getName()).orElse(winnerId.toString());
            MayorHistoryManager.ElectionRecord activeRecord = plugin.getMayorHistoryManager() == null ? null
                    : plugin.getMayorHistoryManager().activeRecord();
            // Votes come from the active history record only when its mayor is the winner;
            // otherwise 0 is shown.
            int winnerVotes = activeRecord != null && winnerId != null && winnerId.equals(activeRecord.mayor())
                    ? activeRecord.winnerVotes() : 0;
            sendCommandMessage(sender, Lang.get("mayor_admin_election_ended")
                    .replace("%player%", winnerName)
                    .replace("%votes%", String.valueOf(winnerVotes)));
            plugin.getAuditLogManager().admin(sender.getName() + " manually ended the mayor election; winner=" + winnerName + " votes=" + winnerVotes);
        };
        if (SchedulerUtil.isGlobalThread()) action.run();
        else SchedulerUtil.runGlobal(plugin, action);
        return true;
    }

    private void sendCommandMessage(CommandSender sender, String message) {
        // On Folia, a player's message is sent through that player's entity scheduler, because
        // this may be called from the global thread. Other senders, and all senders when not on
        // Folia, get the message directly.
        if (sender instanceof Player player && SchedulerUtil.isFolia()) {
            SchedulerUtil.runEntity(plugin, player, () -> player.sendMessage(message));
            return;
        }
        sender.sendMessage(message);
    }

    private OfflinePlayer resolveKnownPlayer(String name) {
        // Lookup order is an exact online name, then the statistics data, then a scan of every
        // stored job player comparing names case-insensitively. Null or blank names, and names
        // found nowhere, give null. The scan calls getOfflinePlayer once per stored player.
        if (name == null || name.isBlank()) return null;
        Player online = Bukkit.getPlayerExact(name);
        if (online != null) return online;
        Optional<UUID> knownStats = plugin.getStatisticsManager().findPlayerByName(name);
        if (knownStats.isPresent()) return Bukkit.getOfflinePlayer(knownStats.get());
        for (UUID uuid : plugin.getDataManager().jobPlayers.keySet()) {
            OfflinePlayer offline = Bukkit.getOfflinePlayer(uuid);
            if (offline.getName() != null && offline.getName().equalsIgnoreCase(name)) return offline;
        }
        return null;
    }

    private String targetName(OfflinePlayer player, String fallback) {
        // Returns the server-known name, or the fallback when that name is null.
        return player.getName() == null ? fallback : player.getName();
    }

    /**
     * Reads the target's job data and statistics and sends one line per job with level, XP and
     * prestige, or a no-jobs line when there are none. Each view is also written to the audit log.
     */
    private void sendAdminPlayerOverview(CommandSender sender, OfflinePlayer target, DataManager dm) {
        DataManager.JobPlayer data = dm.getJobPlayer(target.getUniqueId());
        StatisticsManager.PlayerStats stats = plugin.getStatisticsManager().get(target.getUniqueId());
        String name = targetName(target, target.getUniqueId().toString());
        sender.sendMessage(Lang.getNoPrefix("v114.separator"));
        sender.sendMessage(Lang.formatNoPrefix("v114.admin.player_header", "%player%", name));
        sender.sendMessage(Lang.formatNoPrefix("v114.admin.player_company", "%company%", data.company != null && !data.company.isBlank() ? data.company : Lang.getNoPrefix("v114.state.none")));
        sender.sendMessage(Lang.formatNoPrefix("v114.admin.player_earnings", "%amount%", plugin.getEcon().format(stats.totalEarnings)));
        sender.sendMessage(Lang.formatNoPrefix("v114.admin.player_xp_missions", "%xp%", stats.totalJobXp, "%missions%", stats.missionsCompleted));
        sender.sendMessage(Lang.formatNoPrefix("v114.admin.player_streak_favorite", "%streak%", stats.streak, "%job%", plugin.getStatisticsManager().favoriteJob(target.getUniqueId())));
        if (data.jobs.isEmpty()) sender.sendMessage(Lang.getNoPrefix("v114.admin.player_no_jobs"));
        for (Map.Entry<String, Integer> entry : data.jobs.entrySet()) {
            sender.sendMessage(Lang.formatNoPrefix("v114.admin.inspect_job_line", "%job%", entry.getKey(), "%level%", dm.getLevel(entry.getValue()), "%xp%", entry.getValue(), "%prestige%", data.prestige.getOrDefault(entry.getKey(), 0)));
        }
        sender.sendMessage(Lang.getNoPrefix("v114.separator"));
        plugin.getAuditLogManager().admin(sender.getName() + " viewed admin player overview for " + name);
    }

    /**
     * Prints the company's stored level, XP, bank, member count, completed contracts and payroll
     * and profit-share totals, plus its computed value, and writes the view to the audit log.
     */
    private void sendAdminCompanyOverview(CommandSender sender, DataManager.Company company) {
        // When the owner's name is unknown, the owner UUID itself is shown.
        String owner = Bukkit.getOfflinePlayer(company.owner).getName();
        sender.sendMessage(Lang.getNoPrefix("v114.separator"));
        sender.sendMessage(Lang.formatNoPrefix("v114.admin.company_header", "%company%", company.name));
        sender.sendMessage(Lang.formatNoPrefix("v114.admin.company_owner", "%player%", owner == null ? company.owner : owner));
        sender.sendMessage(Lang.formatNoPrefix("v114.admin.company_level_xp", "%level%", company.level, "%xp%", company.companyXp));
        sender.sendMessage(Lang.formatNoPrefix("v114.admin.company_bank", "%amount%", plugin.getEcon().format(company.bank)));
        sender.sendMessage(Lang.formatNoPrefix("v114.admin.company_value", "%amount%", plugin.getEcon().format(plugin.getCompanyManager().getCompanyValue(company))));
        sender.sendMessage(Lang.formatNoPrefix("v114.admin.company_members_contracts", "%members%", company.members.size(), "%contracts%", company.completedContracts));
        sender.sendMessage(Lang.formatNoPrefix("v114.admin.company_payroll", "%amount%", plugin.getEcon().format(company.totalPayrollPaid)));
        sender.sendMessage(Lang.formatNoPrefix("v114.admin.company_profitshare", "%amount%", plugin.getEcon().format(company.totalProfitSharePaid)));
        sender.sendMessage(Lang.getNoPrefix("v114.separator"));
        plugin.getAuditLogManager().admin(sender.getName() + " viewed admin company overview for " + company.name);
    }

    private void sendAdminMissionOverview(CommandSender sender, OfflinePlayer target) {
        String name = targetName(target, target.getUniqueId().toString());
        sender.sendMessage(Lang.getNoPrefix("v114.separator"));
        sender.sendMessage(Lang.formatNoPrefix("v114.admin.missions_header", "%player%", name));
        // Goes through every Period value. DAILY gets the daily header, and any other period gets
        // the weekly header.
        for (QuestManager.Period period : QuestManager.Period.values()) {
            sender.sendMessage(Lang.getNoPrefix(period == QuestManager.Period.DAILY ? "v114.admin.missions_daily" : "v114.admin.missions_weekly"));
            List<QuestManager.ActiveMission> missions = plugin.getQuestManager().getMissions(target.getUniqueId(), period);
            if (missions.isEmpty()) sender.sendMessage(Lang.getNoPrefix("v114.admin.missions_none"));
            for (QuestManager.ActiveMission mission : missions) {
                QuestManager.MissionTemplate template = plugin.getQuestManager().getTemplate(mission);
                // Missions whose template cannot be found are skipped.
                if (template == null) continue;
                // State precedence is claimed, then ready once progress reaches the requirement,
                // then active; progress 10 of 10, unclaimed, shows ready.
                String state = Lang.getNoPrefix(mission.claimed() ? "v114.admin.missions_claimed" : mission.progress() >= template.required() ? "v114.admin.missions_ready" : "v114.admin.missions_active");
                sender.sendMessage(Lang.formatNoPrefix("v114.admin.missions_line", "%mission%", template.description(), "%progress%", mission.progress(), "%required%", template.required(), "%state%", state));
            }
        }
        sender.sendMessage(Lang.getNoPrefix("v114.separator"));
        plugin.getAuditLogManager().admin(sender.getName() + " viewed missions for " + name);
    }

    /**
     * Sends the fixed help lines in order. No permissions are checked, so every sender also sees
     * the admin help line.
     */
    private void sendHelp(CommandSender p) { p.sendMessage(Lang.getNoPrefix("cmd_help_header")); p.sendMessage(Lang.getNoPrefix("cmd_help_jobs")); p.sendMessage(Lang.getNoPrefix("selection_help")); p.sendMessage(Lang.getNoPrefix("cmd_help_company")); p.sendMessage(Lang.getNoPrefix("cmd_help_progress")); p.sendMessage(Lang.getNoPrefix("cmd_help_economy")); p.sendMessage(Lang.getNoPrefix("cmd_help_admin")); }

    private void sendVersion(CommandSender p) {
        // A missing API version is shown as unknown. The cached update status is added only when
        // the update checker exists.
        p.sendMessage(Lang.get("cmd_version").replace("%version%", plugin.getDescription().getVersion()).replace("%api%", plugin.getDescription().getAPIVersion() != null ? plugin.getDescription().getAPIVersion() : "unknown"));
        if (plugin.getUpdateCheckerManager() != null) plugin.getUpdateCheckerManager().sendCachedStatus(p);
    }

    private void sendDebug(CommandSender p) {
        // Collects counts and versions from the data manager, plugin, server and JVM.
        // config-version reads 0 when the key is missing and is shown next to the latest version
        // for comparison.
        DataManager dm = plugin.getDataManager(); p.sendMessage(Lang.getNoPrefix("cmd_debug_header"));
        p.sendMessage(Lang.getNoPrefix("cmd_debug_version").replace("%version%", plugin.getDescription().getVersion()));
        p.sendMessage(Lang.getNoPrefix("cmd_debug_players").replace("%players%", String.valueOf(dm.jobPlayers.size())));
        p.sendMessage(Lang.getNoPrefix("cmd_debug_companies").replace("%companies%", String.valueOf(dm.companies.size())));
        p.sendMessage(Lang.getNoPrefix("cmd_debug_auctions").replace("%auctions%", String.valueOf(dm.ahItems.size())));
        p.sendMessage(Lang.getNoPrefix("cmd_debug_hooks").replace("%hooks%", plugin.getProtectionManager().getDetectedHooks()));
        p.sendMessage(Lang.getNoPrefix("cmd_debug_metrics").replace("%metrics%", String.valueOf(plugin.isMetricsEnabled())));
        p.sendMessage(Lang.formatNoPrefix("v114.debug.java", "%version%", System.getProperty("java.version")));
        p.sendMessage(Lang.formatNoPrefix("v114.debug.server", "%server%", Bukkit.getName() + " " + Bukkit.getVersion()));
        p.sendMessage(Lang.formatNoPrefix("v114.debug.online_players", "%amount%", Bukkit.getOnlinePlayers().size()));
        p.sendMessage(Lang.formatNoPrefix("v114.debug.loaded_jobs", "%amount%", dm.jobConfigs.size(), "%jobs%", dm.jobConfigs.keySet()));
        p.sendMessage(Lang.formatNoPrefix("v114.debug.config_version", "%current%", plugin.getConfigManager().getSettings().getInt("config-version", 0), "%latest%", ConfigManager.latestConfigVersion()));
        p.sendMessage(Lang.formatNoPrefix("v114.debug.database_schema", "%version%", DataManager.currentSchemaVersion()));
        p.sendMessage(Lang.formatNoPrefix("v114.debug.active_boosters", "%amount%", plugin.getBoosterManager().getActiveBoosterCount()));
        p.sendMessage(Lang.formatNoPrefix("v114.debug.economy_provider", "%provider%", plugin.getEcon() != null ? plugin.getEcon().getName() : Lang.getNoPrefix("v114.state.none")));
        p.sendMessage(Lang.formatNoPrefix("v114.debug.placed_cache", "%amount%", dm.placedBlocks.size()));
        p.sendMessage(Lang.formatNoPrefix("v114.debug.city_treasury", "%amount%", plugin.getEcon() != null ? plugin.getEcon().format(dm.serverTaxVault) : dm.serverTaxVault));
    }

    /**
     * Pays the daily reward at most once per calendar day and tracks a streak of consecutive days.
     */
    public void claimDaily(Player p, JobSystem plugin) {
        // Dates are ISO text from LocalDate.now() in the server's default time zone. They are
        // compared as strings with lastDailyClaim, which must not be null.
        DataManager.JobPlayer jp = plugin.getDataManager().getJobPlayer(p.getUniqueId()); String today = LocalDate.now().toString();
        if (jp.lastDailyClaim.equals(today)) { p.sendMessage(Lang.get("cmd_daily_already")); p.playSound(p.getLocation(), Sound.ENTITY_VILLAGER_NO, 1f, 1f); return; }
        
        String yesterday = LocalDate.now().minusDays(1).toString(); 
        // The streak continues only when the last claim was exactly yesterday, and any gap resets
        // it to 1. A negative stored streak counts as 0, and the long arithmetic caps the new
        // streak at Integer.MAX_VALUE.
        int nextStreak = jp.lastDailyClaim.equals(yesterday) ? (int) Math.min(Integer.MAX_VALUE, Math.max(0, jp.dailyStreak) + 1L) : 1;
        int base = Math.max(0, plugin.getConfigManager().getSettings().getInt("daily-base-reward", 2500)); int bonus = Math.max(0, plugin.getConfigManager().getSettings().getInt("daily-streak-bonus", 500)); int maxStreak = Math.max(1, plugin.getConfigManager().getSettings().getInt("daily-max-streak", 30));
        // Reward is base + (capped streak - 1) × bonus, computed as a double so large settings
        // cannot overflow an int. With 2500, 500 and cap 30, streak 5 pays 4500 and streak 40 pays
        // 2500 + 29 × 500 = 17000, while the stored streak stays 40.
        int actualStreak = Math.min(nextStreak, maxStreak); double reward = base + ((double) (actualStreak - 1) * bonus);
        if (!Double.isFinite(reward) || reward < 0) { p.sendMessage(Lang.get("error_economy_transaction_failed")); return; }
        
        // Streak and claim date are updated only after the deposit succeeds, so a failed payment
        // leaves today's claim available.
        if(EconomyTransactions.deposit(plugin, p, reward)) { 
            jp.dailyStreak = nextStreak; jp.lastDailyClaim = today; plugin.getDataManager().savePlayerData();
            p.sendMessage(Lang.get("cmd_daily_claimed").replace("%amount%",plugin.getEcon().format(reward))); p.sendMessage(Lang.get("cmd_daily_streak").replace("%streak%",String.valueOf(jp.dailyStreak)).replace("%bonus%",plugin.getEcon().format((actualStreak - 1L) * bonus)));
            p.playSound(p.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 1f, 1f);
        } else {
            p.sendMessage(Lang.get("error_economy_transaction_failed"));
        }
    }

    /**
     * Records the job, schedules its removal after 6000 ticks (five minutes at 20 ticks per
     * second), and opens the confirm menu. remove(playerId, job) deletes the entry only if it
     * still names this job, so a later request for a different job is not cleared by this timer.
     */
    public void requestJobQuit(Player p, String job) {
        UUID playerId = p.getUniqueId();
        pendingJobQuit.put(playerId, job);
        SchedulerUtil.runEntityLater(plugin, p, () -> pendingJobQuit.remove(playerId, job), 6000L);
        p.sendMessage(Lang.get("cmd_job_quit_confirm").replace("%job%", job));
        GuiBuilder.openJobQuitConfirm(p, job, plugin);
    }

    /**
     * Drops any pending quit and always replies, even when nothing was pending.
     */
    public void cancelJobQuit(Player p) {
        pendingJobQuit.remove(p.getUniqueId());
        p.sendMessage(Lang.get("cmd_job_quit_cancelled"));
    }

    /**
     * Static pass-throughs to GuiBuilder.createGuiItem: one takes the extra strings as varargs,
     * the other as a List.
     */
    public static ItemStack createGuiItem(Material m, String n, String... l) { return GuiBuilder.createGuiItem(m, n, l); }
    public static ItemStack createGuiItem(Material m, String n, List<String> l) { return GuiBuilder.createGuiItem(m, n, l); }
}
