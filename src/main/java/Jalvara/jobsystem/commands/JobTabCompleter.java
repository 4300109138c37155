/*
 * Suggests tab completions for the player job command and for the separate "jobadmin" command.
 * onTabComplete sends "jobadmin" to completeAdminRoot. For the other command it picks candidates
 * from the argument count and the tokens already typed, mixing fixed word lists with live data
 * read from the plugin's managers on each call: companies, mayor candidates, contracts,
 * marketplace ids and event templates. Whatever list a branch chooses goes through filter, which
 * keeps the entries that start with the token being typed. isAdmin and hasAdminPermission decide
 * which admin words a sender sees.
 */
package Jalvara.jobsystem.commands;

import Jalvara.jobsystem.JobSystem;
import Jalvara.jobsystem.managers.ContractManager;
import Jalvara.jobsystem.managers.MayorCivicManager;
import Jalvara.jobsystem.model.JobRegistry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * Registered as the completer for both commands. It holds no mutable state, so it can be asked
 * repeatedly as the player types.
 */
public final class JobTabCompleter implements TabCompleter {

    private final JobSystem plugin;
    /**
     * Lowercase names of every item material except AIR. They are built once in the constructor,
     * because the material set is fixed while the server runs. List.copyOf makes the list
     * unmodifiable.
     */
    private final List<String> materialNames;

    public JobTabCompleter(JobSystem plugin) {
        this.plugin = plugin;
        List<String> materials = new ArrayList<>();
        for (Material material : Material.values()) {
            // isItem drops materials that cannot exist as items, and AIR is removed explicitly.
            // Lowercasing with Locale.ROOT keeps the names the same on servers with a locale such
            // as Turkish, where default lowercasing changes "I".
            if (material != Material.AIR && material.isItem()) materials.add(material.name().toLowerCase(Locale.ROOT));
        }
        this.materialNames = List.copyOf(materials);
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // The admin command has its own tree in which the subcommand is args[0]. The player
        // command reaches the same actions only after the "admin" word.
        if (command.getName().equalsIgnoreCase("jobadmin")) return completeAdminRoot(sender, args);

        List<String> options = new ArrayList<>();
        if (args.length == 1) {
            options.addAll(Arrays.asList(
                    "help", "version", "company", "market", "bank", "mayor", "stocks", "daily", "quest", "missions", "achievements",
                    "stats", "calendar", "boosters", "earnings", "paycheck", "rewards", "skills", "talents", "prestige",
                    "top", "ah", "profile", "contracts", "contract", "marketplace", "orders", "leave", "quit", "confirmquit", "potions", "sellpotions"
            ));
            // Full admins get all four admin entry words. A sender with only the update node gets
            // just "admin", which at the next position leads only to "updatecheck".
            if (isAdmin(sender)) options.addAll(Arrays.asList("admin", "booster", "reload", "debug"));
            else if (hasAdminPermission(sender, "jobsystem.admin.update")) options.add("admin");
            // Any sender that is not a Player, such as the console, passes hasAdminPermission, so
            // "doctor" is always offered to it.
            if (hasAdminPermission(sender, "jobsystem.admin.doctor")) options.add("doctor");
            return filter(options, args[0]);
        }

        if (args.length == 2) {
            // Lowercased once so that the switch labels match regardless of how the player typed
            // the word, like the equalsIgnoreCase checks used elsewhere.
            String sub = args[0].toLowerCase(Locale.ROOT);
            switch (sub) {
                case "company" -> options.addAll(Arrays.asList(
                        "create", "invite", "join", "leave", "deposit", "withdraw", "promote", "demote", "kick", "sethq",
                        "home", "transfer", "takeover", "shareprice", "sellshares", "contracts", "top", "value", "rolecolor", "rolepriority",
                        "payroll", "salary", "setsalary", "profitshare", "setprofitshare", "bonus", "logs", "members", "stats", "statistics",
                        "disband", "confirmdisband", "canceldisband"
                ));
                // Non-admins typing "booster" get an empty list instead of the subcommands.
                case "booster" -> { if (isAdmin(sender)) options.addAll(List.of("start", "give")); }
                case "mayor" -> options.addAll(List.of("treasury", "salary", "policies", "powers", "statistics", "stats", "projects", "project", "referendums", "referendum", "approval", "approve", "disapprove", "history", "proposeevent", "candidates", "run", "campaign", "vote"));
                // The fixed ranking categories come first, followed by every registered job key,
                // so "/job top m" matches both "money" and "missions" plus any job key starting
                // with "m".
                case "top" -> { options.addAll(List.of("company", "money", "level", "prestige", "missions")); options.addAll(JobRegistry.keys()); }
                case "skills", "talents", "prestige", "leave", "quit" -> options.addAll(JobRegistry.keys());
                case "ah" -> options.addAll(Arrays.asList("sell", "search", "history"));
                case "contract" -> options.addAll(List.of("accept", "claim"));
                case "marketplace", "orders" -> options.addAll(List.of("create", "companycreate", "accept", "deliver", "collect", "cancel"));
                // Offers the "privacy" word alongside online player names, so a profile can be
                // looked up by name.
                case "profile" -> { options.add("privacy"); options.addAll(onlinePlayers()); }
                case "doctor" -> { if (hasAdminPermission(sender, "jobsystem.admin.doctor")) options.add("fix"); }
                // The two checks are independent. A full admin with the update node sees the admin
                // actions plus "updatecheck", and an update-only sender sees "updatecheck" alone.
                case "admin" -> {
                    if (isAdmin(sender)) options.addAll(Arrays.asList("gui", "jobs", "doctor", "bank", "reload", "configcheck", "election", "resolveelection", "inspect", "economy", "event", "mayor", "player", "company", "mission", "setlevel", "addxp", "resetstats"));
                    if (hasAdminPermission(sender, "jobsystem.admin.update")) options.add("updatecheck");
                }
                // An unknown first word leaves options empty, and filter then returns an empty
                // list.
                default -> {}
            }
            // Returning here keeps the later length branches from running for two-argument input.
            return filter(options, args[1]);
        }

        // In each length block the first matching check returns, so the order of these tests
        // decides which list wins.
        if (args.length == 3) {
            if (args[0].equalsIgnoreCase("ah") && args[1].equalsIgnoreCase("search")) return filter(List.of("clear"), args[2]);
            // "company top" and "top company" are treated as the same path and share one set of
            // sort keys.
            if ((args[0].equalsIgnoreCase("company") && args[1].equalsIgnoreCase("top")) || (args[0].equalsIgnoreCase("top") && args[1].equalsIgnoreCase("company"))) return filter(List.of("level", "bank", "value", "contracts", "members", "activity"), args[2]);
            // The role names are uppercase, but filter compares lowercased text, so typing "ma"
            // still suggests "MANAGER".
            if (args[0].equalsIgnoreCase("company") && List.of("salary", "setsalary", "profitshare", "setprofitshare").contains(args[1].toLowerCase(Locale.ROOT))) return filter(List.of("OWNER", "MANAGER", "MEMBER"), args[2]);
            // Company names are read live from the data manager's companies map on every
            // completion. "sellshare" is accepted here even though only "sellshares" is suggested
            // at position two.
            if (args[0].equalsIgnoreCase("company") && List.of("sellshares", "sellshare").contains(args[1].toLowerCase(Locale.ROOT))) return filter(plugin.getDataManager().companies.values().stream().map(c -> c.name).toList(), args[2]);
            if (args[0].equalsIgnoreCase("mayor")) {
                if (args[1].equalsIgnoreCase("campaign")) return filter(List.of("slogan", "description", "goal"), args[2]);
                if (args[1].equalsIgnoreCase("vote")) return filter(plugin.getMayorManager().candidateNames(), args[2]);
                if (args[1].equalsIgnoreCase("proposeevent")) return filter(plugin.getMayorPolicyManager().proposableEventIds(), args[2]);
                if (args[1].equalsIgnoreCase("project")) return filter(plugin.getMayorCivicManager().projectDefinitions().stream().map(MayorCivicManager.ProjectDefinition::id).toList(), args[2]);
                if (args[1].equalsIgnoreCase("referendum")) return filter(List.of("start", "vote"), args[2]);
            }
            // Marketplace id lookups need the Player, so senders that are not players fall through
            // and receive no suggestions here.
            if ((args[0].equalsIgnoreCase("marketplace") || args[0].equalsIgnoreCase("orders")) && sender instanceof Player player) {
                String action = args[1].toLowerCase(Locale.ROOT);
                if (action.equals("create") || action.equals("companycreate")) return filter(materialNames, args[2]);
                // idsFor takes the player and the action, and each id is turned into text with
                // String.valueOf before prefix filtering.
                if (List.of("accept", "deliver", "collect", "cancel").contains(action)) return filter(plugin.getProfessionMarketplaceManager().idsFor(player, action).stream().map(String::valueOf).toList(), args[2]);
            }
            if (args[0].equalsIgnoreCase("contract") && sender instanceof Player player) {
                if (args[1].equalsIgnoreCase("claim")) return filter(plugin.getContractManager().claimableIds(player), args[2]);
                if (args[1].equalsIgnoreCase("accept")) {
                    // Templates with SERVER scope are left out, so only the other scopes are
                    // suggested for accept.
                    List<String> ids = plugin.getContractManager().templates().stream().filter(t -> t.scope() != ContractManager.Scope.SERVER).map(ContractManager.Template::id).toList();
                    return filter(ids, args[2]);
                }
            }
            if (args[0].equalsIgnoreCase("profile") && args[1].equalsIgnoreCase("privacy")) return filter(List.of("public", "private"), args[2]);
            if (args[0].equalsIgnoreCase("admin") && isAdmin(sender)) {
                String action = args[1].toLowerCase(Locale.ROOT);
                if (action.equals("reload")) return filter(reloadModules(), args[2]);
                if (action.equals("company")) return filter(List.of("setbank", "kick", "delete"), args[2]);
                if (action.equals("doctor")) return filter(List.of("fix"), args[2]);
                if (action.equals("bank")) return filter(List.of("sync", "reset"), args[2]);
                if (action.equals("event")) return filter(List.of("start", "stop"), args[2]);
                if (action.equals("election")) return filter(List.of("end"), args[2]);
                if (action.equals("mayor")) return filter(List.of("eventproposal", "election"), args[2]);
                // These actions take a player next, so they complete with the names of online
                // players.
                if (List.of("player", "mission", "resetstats", "setlevel", "addxp", "inspect").contains(action)) return filter(onlinePlayers(), args[2]);
                // Any other admin action, apart from resolveelection and economy, falls into this
                // catch-all, including words the switch never suggested. Because it comes last,
                // each action listed above it must stay above it.
                if (!action.equals("resolveelection") && !action.equals("economy")) return filter(List.of("addxp", "removexp", "setlevel", "addprestige"), args[2]);
            }
        }

        // Fourth argument. The numeric lists below are fixed hints only, and filter lets the
        // player type any other value.
        if (args.length == 4) {
            if ((args[0].equalsIgnoreCase("marketplace") || args[0].equalsIgnoreCase("orders")) && List.of("create", "companycreate").contains(args[1].toLowerCase(Locale.ROOT))) return filter(List.of("64", "128", "256", "1000", "3000"), args[3]);
            if ((args[0].equalsIgnoreCase("marketplace") || args[0].equalsIgnoreCase("orders")) && args[1].equalsIgnoreCase("deliver")) return filter(List.of("16", "32", "64", "128", "256"), args[3]);
            if (args[0].equalsIgnoreCase("company") && List.of("sellshares", "sellshare").contains(args[1].toLowerCase(Locale.ROOT))) return filter(List.of("1", "5", "10"), args[3]);
            if (args[0].equalsIgnoreCase("company") && List.of("salary", "setsalary").contains(args[1].toLowerCase(Locale.ROOT))) return filter(List.of("0", "250", "500", "1000", "2500"), args[3]);
            if (args[0].equalsIgnoreCase("company") && List.of("profitshare", "setprofitshare").contains(args[1].toLowerCase(Locale.ROOT))) return filter(List.of("0", "2.5", "5", "10", "15"), args[3]);
            // The two admin mayor branches differ only in args[2]: election leads to "end", while
            // eventproposal is handled two lines below.
            if (args[0].equalsIgnoreCase("admin") && args[1].equalsIgnoreCase("mayor") && args[2].equalsIgnoreCase("election") && isAdmin(sender)) return filter(List.of("end"), args[3]);
            if (args[0].equalsIgnoreCase("admin") && args[1].equalsIgnoreCase("event") && isAdmin(sender)) return filter(plugin.getJobEventManager().templateIds(), args[3]);
            if (args[0].equalsIgnoreCase("admin") && args[1].equalsIgnoreCase("mayor") && args[2].equalsIgnoreCase("eventproposal") && isAdmin(sender)) return filter(List.of("approve", "reject"), args[3]);
            if (args[0].equalsIgnoreCase("mayor") && args[1].equalsIgnoreCase("referendum")) {
                if (args[2].equalsIgnoreCase("start")) return filter(plugin.getMayorCivicManager().referendumTemplates().stream().map(MayorCivicManager.ReferendumTemplate::id).toList(), args[3]);
                if (args[2].equalsIgnoreCase("vote")) return filter(List.of("yes", "no"), args[3]);
            }
            if (args[0].equalsIgnoreCase("mayor") && args[1].equalsIgnoreCase("campaign") && args[2].equalsIgnoreCase("goal")) {
                List<String> goals = new ArrayList<>();
                // Builds the strings 1 through maxGoals. For example, maxGoals 3 gives "1", "2",
                // "3", and 0 or less gives an empty list.
                for (int i = 1; i <= plugin.getMayorManager().maxGoals(); i++) goals.add(String.valueOf(i));
                return filter(goals, args[3]);
            }
            // Must stay ahead of the next line, which would otherwise offer job keys after "admin
            // bank".
            if (args[0].equalsIgnoreCase("admin") && args[1].equalsIgnoreCase("bank") && isAdmin(sender)) return filter(onlinePlayers(), args[3]);
            // Fallback for the fourth token of any admin action except company. It suggests job
            // keys, which suits player-targeted actions such as setlevel followed by a player
            // name.
            if (args[0].equalsIgnoreCase("admin") && !args[1].equalsIgnoreCase("company") && isAdmin(sender)) return filter(JobRegistry.keys(), args[3]);
        }
        // Fifth token of "admin event start <template>". The fixed numeric choices mirror the
        // jobadmin path.
        if (args.length == 5 && args[0].equalsIgnoreCase("admin") && args[1].equalsIgnoreCase("event") && args[2].equalsIgnoreCase("start") && isAdmin(sender)) return filter(List.of("5", "10", "15", "30", "60"), args[4]);
        if (args.length == 5 && (args[0].equalsIgnoreCase("marketplace") || args[0].equalsIgnoreCase("orders")) && List.of("create", "companycreate").contains(args[1].toLowerCase(Locale.ROOT))) return filter(List.of("1000", "5000", "18000", "25000", "50000"), args[4]);
        if (args.length == 6 && (args[0].equalsIgnoreCase("marketplace") || args[0].equalsIgnoreCase("orders")) && List.of("create", "companycreate").contains(args[1].toLowerCase(Locale.ROOT))) return filter(List.of("24", "48", "72", "168"), args[5]);
        // Seventh token of a marketplace create. "any" is put first, ahead of the job keys.
        if (args.length == 7 && (args[0].equalsIgnoreCase("marketplace") || args[0].equalsIgnoreCase("orders")) && List.of("create", "companycreate").contains(args[1].toLowerCase(Locale.ROOT))) {
            List<String> jobs = new ArrayList<>(); jobs.add("any"); jobs.addAll(JobRegistry.keys());
            return filter(jobs, args[6]);
        }
        if (args.length == 8 && (args[0].equalsIgnoreCase("marketplace") || args[0].equalsIgnoreCase("orders")) && List.of("create", "companycreate").contains(args[1].toLowerCase(Locale.ROOT))) return filter(List.of("1", "10", "20", "30", "50", "100"), args[7]);
        // No branch matched. An empty list means Bukkit shows nothing, whereas null would make it
        // fall back to player names.
        return List.of();
    }

    /**
     * Handles "jobadmin", where args[0] is the action itself. Each action is gated by its own
     * permission node through hasAdminPermission, except event, election and mayor, which need
     * isAdmin. Every deeper line repeats the permission check, so typing an action in full without
     * the right node still yields nothing.
     */
    private List<String> completeAdminRoot(CommandSender sender, String[] args) {
        if (args.length == 1) {
            List<String> options = new ArrayList<>();
            if (hasAdminPermission(sender, "jobsystem.admin.jobs")) options.add("jobs");
            if (hasAdminPermission(sender, "jobsystem.admin.doctor")) options.add("doctor");
            if (hasAdminPermission(sender, "jobsystem.admin.bank")) options.add("bank");
            if (isAdmin(sender)) {
                options.add("event"); options.add("election"); options.add("mayor");
            }
            if (hasAdminPermission(sender, "jobsystem.admin.reload")) options.add("reload");
            if (hasAdminPermission(sender, "jobsystem.admin.update")) options.add("updatecheck");
            return filter(options, args[0]);
        }
        // Each line tests the length, the leading tokens and the permission together and returns
        // on the first match. Unlike the player path, these checks do not depend on order.
        if (args.length == 2 && args[0].equalsIgnoreCase("doctor") && hasAdminPermission(sender, "jobsystem.admin.doctor")) return filter(List.of("fix"), args[1]);
        if (args.length == 2 && args[0].equalsIgnoreCase("bank") && hasAdminPermission(sender, "jobsystem.admin.bank")) return filter(List.of("sync", "reset"), args[1]);
        if (args.length == 3 && args[0].equalsIgnoreCase("bank") && hasAdminPermission(sender, "jobsystem.admin.bank")) return filter(onlinePlayers(), args[2]);
        if (args.length == 2 && args[0].equalsIgnoreCase("event") && isAdmin(sender)) return filter(List.of("start", "stop"), args[1]);
        if (args.length == 2 && args[0].equalsIgnoreCase("election") && isAdmin(sender)) return filter(List.of("end"), args[1]);
        if (args.length == 2 && args[0].equalsIgnoreCase("mayor") && isAdmin(sender)) return filter(List.of("eventproposal", "election"), args[1]);
        if (args.length == 3 && args[0].equalsIgnoreCase("event") && isAdmin(sender)) return filter(plugin.getJobEventManager().templateIds(), args[2]);
        if (args.length == 3 && args[0].equalsIgnoreCase("mayor") && args[1].equalsIgnoreCase("eventproposal") && isAdmin(sender)) return filter(List.of("approve", "reject"), args[2]);
        if (args.length == 3 && args[0].equalsIgnoreCase("mayor") && args[1].equalsIgnoreCase("election") && isAdmin(sender)) return filter(List.of("end"), args[2]);
        if (args.length == 4 && args[0].equalsIgnoreCase("event") && args[1].equalsIgnoreCase("start") && isAdmin(sender)) return filter(List.of("5", "10", "15", "30", "60"), args[3]);
        if (args.length == 2 && args[0].equalsIgnoreCase("reload") && hasAdminPermission(sender, "jobsystem.admin.reload")) return filter(reloadModules(), args[1]);
        return List.of();
    }

    /**
     * Shared by the "admin reload" path of the player command and by "jobadmin reload", so both
     * offer the same names.
     */
    private List<String> reloadModules() {
        return List.of("all", "core", "jobs", "companies", "missions", "achievements", "calendar", "boosters", "economy",
                "streaks", "integrations", "performance", "reputation", "equipment", "events", "contracts", "marketplace", "mayor", "gui", "languages");
    }

    /**
     * Names are gathered fresh on each call, so players who log out disappear from the next
     * completion.
     */
    private List<String> onlinePlayers() {
        List<String> result = new ArrayList<>();
        Bukkit.getOnlinePlayers().forEach(player -> result.add(player.getName()));
        return result;
    }

    /**
     * Returns true for any sender that is not a Player, for operators, for holders of the general
     * "jobsystem.admin" node, or for holders of the given specific node. isAdmin has no exemption
     * for non-players.
     */
    private boolean hasAdminPermission(CommandSender sender, String permission) {
        return !(sender instanceof Player) || sender.isOp() || sender.hasPermission("jobsystem.admin") || sender.hasPermission(permission);
    }

    /**
     * Requires operator status or the general admin node. The narrower per-action nodes are not
     * accepted here.
     */
    private boolean isAdmin(CommandSender sender) {
        return sender.isOp() || sender.hasPermission("jobsystem.admin");
    }

    /**
     * Keeps source entries whose lowercase form starts with the lowercase token, with their
     * original casing and order. For example, token "Ma" against "market", "MANAGER", "bank"
     * returns "market" and "MANAGER". A null or empty token keeps everything, and each call
     * returns a new mutable list.
     */
    private List<String> filter(Iterable<String> source, String token) {
        String prefix = token == null ? "" : token.toLowerCase(Locale.ROOT);
        List<String> result = new ArrayList<>();
        for (String value : source) if (value.toLowerCase(Locale.ROOT).startsWith(prefix)) result.add(value);
        return result;
    }
}
