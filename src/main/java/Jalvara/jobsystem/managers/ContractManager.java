/*
 * Loads contract templates from the contracts YAML and keeps three kinds of live contract state:
 * one set per player (solo), one per company, and a single server-wide set. Job reward events
 * reach recordReward, which advances matching objectives in all three sets. The chest GUI built by
 * open lets players accept and claim contracts through tagged click actions. State sets are loaded
 * lazily from YAML strings held by the statistics and data managers, cached in maps, and
 * serialized back whenever a method here changes them. The server contract rotates by time bucket
 * and is checked on most entry points.
 */
package Jalvara.jobsystem.managers;

import Jalvara.jobsystem.JobSystem;
import Jalvara.jobsystem.guis.GuiBuilder;
import Jalvara.jobsystem.guis.GuiTheme;
import Jalvara.jobsystem.guis.GuiType;
import Jalvara.jobsystem.guis.JobGuiHolder;
import Jalvara.jobsystem.utils.EconomyTransactions;
import Jalvara.jobsystem.utils.Lang;
import Jalvara.jobsystem.utils.ProgressBarUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public final class ContractManager {

    public enum Scope { SOLO, COMPANY, SERVER }

    public enum ObjectiveType { ACTION, EARNINGS, LEVEL }

    /**
     * Objective target is always positive after loading; a job of "ANY" or null matches every job,
     * and a blank pathContains matches every path.
     */
    public record Objective(String id, ObjectiveType type, String job, String pathContains, double target) {
    }

    /**
     * Templates built by reload carry a normalized id, a duration of at least one hour,
     * non-negative reputation, money and XP, and at least one objective.
     */
    public record Template(String id, Scope scope, String rarity, String displayName, long durationMillis,
                           long reputationRequired, List<Objective> objectives, double rewardMoney, int rewardXp) {
    }

    /**
     * Inventory slot indices, so at most seven solo and seven company templates are shown; later
     * templates of that scope are skipped.
     */
    private static final int[] SOLO_SLOTS = {10, 11, 12, 13, 14, 15, 16};
    private static final int[] COMPANY_SLOTS = {28, 29, 30, 31, 32, 33, 34};

    private final JobSystem plugin;
    /**
     * Keyed by normalized id; insertion order follows the config and decides both GUI slot order
     * and the server rotation index.
     */
    private final Map<String, Template> templates = new LinkedHashMap<>();
    /**
     * Keyed by player UUID; entries are only dropped when reload clears the map.
     */
    private final Map<UUID, ContractStateSet> soloCache = new ConcurrentHashMap<>();
    /**
     * Keys are lowercased company names, as produced by company().
     */
    private final Map<String, ContractStateSet> companyCache = new ConcurrentHashMap<>();
    /**
     * Volatile because it is replaced in reload and lazily in ensureServerContract, while
     * recordReward reads it without holding the lock.
     */
    private volatile ContractStateSet serverState;

    public ContractManager(JobSystem plugin) {
        this.plugin = plugin;
        this.reload();
    }

    /**
     * Rebuilds the templates from config, then resets every cache and the server state;
     * synchronized so it cannot interleave with ensureServerContract.
     */
    public synchronized void reload() {
        templates.clear();
        YamlConfiguration yaml = plugin.getConfigManager().getContracts();
        ConfigurationSection root = yaml == null ? null : yaml.getConfigurationSection("templates");
        if (root != null) for (String rawId : root.getKeys(false)) {
            ConfigurationSection s = root.getConfigurationSection(rawId);
            // Disabled templates are skipped entirely, so their ids stop resolving in accept and
            // claim.
            if (s == null || !s.getBoolean("enabled", true)) continue;
            Scope scope;
            // Scope defaults to solo and matches case-insensitively, so "company" and "COMPANY"
            // both parse; anything else skips the whole template.
            try { scope = Scope.valueOf(s.getString("scope", "solo").toUpperCase(Locale.ROOT)); }
            catch (IllegalArgumentException ex) {
                plugin.getLogger().warning("Skipping contract '" + rawId + "': invalid scope.");
                continue;
            }

            List<Objective> objectives = new ArrayList<>();
            ConfigurationSection os = s.getConfigurationSection("objectives");
            if (os != null) for (String oid : os.getKeys(false)) {
                ConfigurationSection o = os.getConfigurationSection(oid);
                if (o == null) continue;
                ObjectiveType type;
                try { type = ObjectiveType.valueOf(o.getString("type", "action").toUpperCase(Locale.ROOT)); }
                catch (IllegalArgumentException ex) {
                    plugin.getLogger().warning("Skipping objective '" + rawId + "." + oid + "': invalid type.");
                    continue;
                }
                // A missing, non-finite or non-positive target becomes 1.0, so a target of -5
                // turns into a single-step objective.
                double target = o.getDouble("target", 1.0);
                if (!Double.isFinite(target) || target <= 0.0) target = 1.0;
                objectives.add(new Objective(oid, type, o.getString("job", "ANY"),
                        o.getString("path-contains", ""), target));
            }
            // Templates with no valid objective are dropped, since completed() would report them
            // finished at once.
            if (objectives.isEmpty()) continue;
            double money = finiteNonNegative(s.getDouble("rewards.money", 0.0));
            int xp = Math.max(0, s.getInt("rewards.xp", 0));
            // The map key and the id are both normalized, so "Big_Haul" is stored as "big-haul"
            // and, without display-name, shown as "Big Haul"; duration-hours defaults to 72.
            templates.put(normalize(rawId), new Template(normalize(rawId), scope,
                    s.getString("rarity", "common"), s.getString("display-name", prettify(rawId)),
                    hoursToMillis(s.getLong("duration-hours", 72)),
                    Math.max(0, s.getLong("reputation-required", 0)), List.copyOf(objectives), money, xp));
        }

        // Cached sets can be dropped here because each change made by this class has already been
        // serialized; the next access reloads them from the stored strings.
        soloCache.clear();
        companyCache.clear();
        serverState = deserialize(plugin.getDataManager().serverContractsV2State);
        // Restored server state may be stale or empty, so rotation is checked straight away.
        ensureServerContract();
    }

    /**
     * Writes every cached state out; each persist call also saves all player data, so this saves
     * once per cached set.
     */
    public void shutdown() {
        persistServer();
        soloCache.forEach(this::persistSolo);
        companyCache.forEach(this::persistCompany);
    }

    public Collection<Template> templates() { return Collections.unmodifiableCollection(templates.values()); }

    /**
     * Applies one reward event to the player's solo set, then their company set, then the server
     * set, persisting each only when progress actually rose. An amount of zero or less stops the
     * whole call, so earnings and level objectives also stay unchanged for such events.
     */
    public void recordReward(Player player, String job, String path, int amount, double money, int contributorLevel) {
        if (!isEnabled() || player == null || job == null || path == null || amount <= 0) return;
        long now = System.currentTimeMillis();
        ContractStateSet solo = solo(player.getUniqueId());
        if (progress(solo, Scope.SOLO, player, job, path, amount, money, contributorLevel, now))
            persistSolo(player.getUniqueId(), solo);
        DataManager.JobPlayer jp = plugin.getDataManager().getJobPlayer(player.getUniqueId());
        // The company set is only touched when the company still exists in the data manager.
        if (jp.company != null && !jp.company.isBlank()) {
            DataManager.Company c = plugin.getDataManager().companies.get(jp.company);
            if (c != null) {
                ContractStateSet company = company(jp.company);
                if (progress(company, Scope.COMPANY, player, job, path, amount, money, contributorLevel, now))
                    persistCompany(jp.company, company);
            }
        }
        // Rotation is checked first so progress never lands on a contract that should already have
        // been replaced.
        ensureServerContract();
        ContractStateSet server = serverState;
        // A player joins the server participants only when their event raised progress;
        // participation is required later to claim the server reward.
        if (progress(server, Scope.SERVER, player, job, path, amount, money, contributorLevel, now)) {
            server.participants.add(player.getUniqueId());
            persistServer();
        }
    }

    /**
     * Builds the 54-slot contracts GUI: header at slot 4, solo templates in row two, company
     * templates in row four and the server contract at slot 22.
     */
    public void open(Player player) {
        if (!isEnabled() || player == null) {
            if (player != null) player.sendMessage(Lang.get("cmd_feature_disabled"));
            return;
        }
        // Expired solo and company entries are removed first, so expired contracts render as
        // acceptable again.
        cleanupExpired(player);
        Inventory inv = Bukkit.createInventory(new JobGuiHolder(GuiType.CONTRACTS_V2), 54, Lang.getNoPrefix("contracts_gui_title"));
        GuiTheme.frame(inv);
        inv.setItem(4, GuiBuilder.createGuiItem(Material.WRITABLE_BOOK, Lang.getNoPrefix("contracts_header"),
                List.of(Lang.getNoPrefix("contracts_header_lore"), Lang.getNoPrefix("contracts_reputation_hint"))));
        int solo = 0, company = 0;
        ContractStateSet soloState = solo(player.getUniqueId());
        DataManager.JobPlayer jp = plugin.getDataManager().getJobPlayer(player.getUniqueId());
        // Without a company the state is null, and contractItem then treats company templates as
        // not yet accepted.
        ContractStateSet companyState = jp.company == null || jp.company.isBlank() ? null : company(jp.company);
        for (Template t : templates.values()) {
            if (t.scope == Scope.SERVER) continue;
            int slot;
            ContractStateSet state;
            if (t.scope == Scope.SOLO) {
                if (solo >= SOLO_SLOTS.length) continue;
                slot = SOLO_SLOTS[solo++];
                state = soloState;
            } else {
                if (company >= COMPANY_SLOTS.length) continue;
                slot = COMPANY_SLOTS[company++];
                state = companyState;
            }
            inv.setItem(slot, contractItem(player, t, state));
        }
        ensureServerContract();
        ActiveContract active = currentServerContract();
        // ensureServerContract resets any contract whose template is gone, so this lookup finds
        // the template whenever a contract is active.
        if (active != null) inv.setItem(22, contractItem(player, templates.get(active.templateId), serverState));
        else inv.setItem(22, GuiBuilder.createGuiItem(Material.CLOCK, Lang.getNoPrefix("contracts_server_none"), Lang.getNoPrefix("contracts_server_none_lore")));
        GuiTheme.navigation(inv, plugin, true);
        player.openInventory(inv);
    }

    /**
     * Returns false only for other GUI types so the caller can route them; any contracts GUI click
     * is cancelled so items cannot be taken. After accept or claim the GUI is reopened to show the
     * new state.
     */
    public boolean handleClick(Player player, JobGuiHolder holder, InventoryClickEvent event) {
        if (holder == null || holder.type() != GuiType.CONTRACTS_V2) return false;
        event.setCancelled(true);
        String action = GuiBuilder.getAction(plugin, event.getCurrentItem());
        if (action == null || action.isBlank()) return true;
        if (action.startsWith("contract_accept:")) {
            accept(player, action.substring("contract_accept:".length()));
            open(player);
        } else if (action.startsWith("contract_claim:")) {
            claim(player, action.substring("contract_claim:".length()));
            open(player);
        }
        return true;
    }

    /**
     * Starts a solo or company contract after checking reputation, the solo limit or the company
     * "contracts" permission. A running, unexpired and unclaimed copy of the same contract makes
     * it return false without a message, while an expired or claimed entry is simply overwritten.
     */
    public boolean accept(Player player, String id) {
        if (!isEnabled() || player == null) return false;
        Template t = templates.get(normalize(id));
        if (t == null || t.scope == Scope.SERVER) return false;
        if (!meetsReputation(player, t)) { player.sendMessage(Lang.get("contracts_reputation_required")); return false; }
        ContractStateSet state;
        if (t.scope == Scope.SOLO) {
            state = solo(player.getUniqueId());
            // Only live contracts count toward the limit; with max-active-solo 3 and three
            // running, a fourth id is refused.
            long active = state.active.values().stream().filter(c -> !c.claimed && !expired(c)).count();
            // The limit is floored at 1, so a configured 0 or negative value still allows one
            // contract.
            int max = Math.max(1, plugin.getConfigManager().getContracts().getInt("max-active-solo", 3));
            if (!state.active.containsKey(t.id) && active >= max) { player.sendMessage(Lang.get("contracts_too_many")); return false; }
        } else {
            DataManager.JobPlayer jp = plugin.getDataManager().getJobPlayer(player.getUniqueId());
            if (jp.company == null || jp.company.isBlank()) { player.sendMessage(Lang.get("cmd_comp_no_company")); return false; }
            DataManager.Company c = plugin.getDataManager().companies.get(jp.company);
            if (c == null || !c.hasPerm(player.getUniqueId(), "contracts"))
            { player.sendMessage(Lang.get("cmd_comp_noperm_role")); return false; }
            state = company(jp.company);
        }
        ActiveContract existing = state.active.get(t.id);
        if (existing != null && !existing.claimed && !expired(existing)) return false;
        long now = System.currentTimeMillis();
        // A new entry starts with empty progress and expires duration later, saturating at
        // Long.MAX_VALUE.
        state.active.put(t.id, new ActiveContract(t.id, now, saturatingAdd(now, t.durationMillis), new HashMap<>(), false));
        if (t.scope == Scope.SOLO) persistSolo(player.getUniqueId(), state);
        else persistCompany(plugin.getDataManager().getJobPlayer(player.getUniqueId()).company, state);
        player.sendMessage(Lang.get("contracts_accepted").replace("%contract%", t.displayName));
        return true;
    }

    /**
     * Pays out a completed contract. Solo rewards go to the player and company rewards to the
     * company bank and company XP, and in both cases the entry is removed. Server contracts keep
     * their entry and record the player in claimedPlayers, so each participant claims once.
     */
    public boolean claim(Player player, String id) {
        if (!isEnabled() || player == null) return false;
        Template t = templates.get(normalize(id));
        if (t == null) return false;
        cleanupExpired(player);
        if (t.scope == Scope.SOLO) {
            ContractStateSet state = solo(player.getUniqueId());
            ActiveContract active = state.active.get(t.id);
            if (!claimable(t, active)) { player.sendMessage(Lang.get("contracts_not_complete")); return false; }
            // A failed deposit returns before the entry is touched, so the player can retry the
            // claim.
            if (!givePlayerReward(player, t)) return false;
            active.claimed = true;
            state.active.remove(t.id);
            persistSolo(player.getUniqueId(), state);
        } else if (t.scope == Scope.COMPANY) {
            DataManager.JobPlayer jp = plugin.getDataManager().getJobPlayer(player.getUniqueId());
            if (jp.company == null || jp.company.isBlank()) return false;
            DataManager.Company c = plugin.getDataManager().companies.get(jp.company);
            if (c == null || !c.hasPerm(player.getUniqueId(), "contracts"))
            { player.sendMessage(Lang.get("cmd_comp_noperm_role")); return false; }
            ContractStateSet state = company(jp.company);
            ActiveContract active = state.active.get(t.id);
            if (!claimable(t, active)) { player.sendMessage(Lang.get("contracts_not_complete")); return false; }
            c.bank = finiteAdd(c.bank, t.rewardMoney);
            long rewardXp = Math.max(0L, t.rewardXp);
            // The mayor multiplier applies only when that manager exists; otherwise the template
            // XP is added as is.
            if (plugin.getMayorCivicManager() != null) rewardXp = plugin.getMayorCivicManager().applyCompanyXpMultiplier(rewardXp);
            c.companyXp = saturatingAdd(c.companyXp, rewardXp);
            // The counter stops at Integer.MAX_VALUE instead of wrapping, and a negative stored
            // count restarts from 0.
            if (c.completedContracts < Integer.MAX_VALUE) c.completedContracts = Math.max(0, c.completedContracts) + 1;
            active.claimed = true;
            state.active.remove(t.id);
            persistCompany(jp.company, state);
        } else {
            ContractStateSet state = serverState;
            ActiveContract active = state.active.get(t.id);
            // Server claims need completion within the grace window, prior participation and no
            // earlier claim by this player.
            if (!serverClaimable(t, active) || !state.participants.contains(player.getUniqueId()) || state.claimedPlayers.contains(player.getUniqueId())) {
                player.sendMessage(Lang.get("contracts_not_complete"));
                return false;
            }
            if (!givePlayerReward(player, t)) return false;
            state.claimedPlayers.add(player.getUniqueId());
            persistServer();
        }
        plugin.getDataManager().savePlayerData();
        player.sendMessage(Lang.get("contracts_claimed").replace("%contract%", t.displayName));
        return true;
    }

    /**
     * Lists the ids claim would accept for this player, using the same checks but without removing
     * expired entries or changing anything.
     */
    public List<String> claimableIds(Player player) {
        if (!isEnabled() || player == null) return List.of();
        List<String> out = new ArrayList<>();
        for (Template t : templates.values()) {
            ActiveContract active = stateFor(player, t).active.get(t.id);
            boolean ok = t.scope == Scope.SERVER ? serverClaimable(t, active) : claimable(t, active);
            if (ok && (t.scope != Scope.SERVER || (serverState.participants.contains(player.getUniqueId())
                    && !serverState.claimedPlayers.contains(player.getUniqueId())))) out.add(t.id);
        }
        return out;
    }

    /**
     * Adds one event to each live contract of the given scope. ACTION objectives count amount only
     * when the path contains the fragment, EARNINGS count the money regardless of path, and LEVEL
     * keeps the highest level seen. All values are capped at the target; for example, a target of
     * 100 with progress 95 and amount 10 ends at 100. Returns true only if some value rose, and
     * callers persist only then.
     */
    private boolean progress(ContractStateSet state, Scope scope, Player player, String job, String path,
                             int amount, double money, int level, long now) {
        if (state == null) return false;
        boolean changed = false;
        // Iterates over a copy so the loop does not see concurrent changes to the live map.
        for (ActiveContract active : new ArrayList<>(state.active.values())) {
            Template t = templates.get(active.templateId);
            if (t == null || t.scope != scope || active.claimed || active.expiresAt <= now) continue;
            for (Objective o : t.objectives) {
                if (!matchesJob(o.job, job)) continue;
                double increment = switch (o.type) {
                    case ACTION -> matchesPath(o.pathContains, path) ? amount : 0.0;
                    case EARNINGS -> Math.max(0.0, money);
                    case LEVEL -> Math.max(0.0, level - active.progress.getOrDefault(o.id, 0.0));
                };
                if (o.type == ObjectiveType.LEVEL) {
                    // Level objectives track the highest level reached, not a running sum
                    double before = active.progress.getOrDefault(o.id, 0.0);
                    // With a target of 20 and stored 12, level 15 stores 15 while level 10 leaves
                    // 12 unchanged.
                    double after = Math.min(o.target, Math.max(before, level));
                    if (after > before) { active.progress.put(o.id, after); changed = true; }
                } else if (increment > 0) {
                    double before = active.progress.getOrDefault(o.id, 0.0);
                    double after = Math.min(o.target, finiteAdd(before, increment));
                    if (after > before) { active.progress.put(o.id, after); changed = true; }
                }
            }
        }
        return changed;
    }

    /**
     * Builds the GUI icon for one contract, with the icon chosen by rarity, a lore line and
     * progress bar per objective, and the reward lines. Only accept or claim states get an action
     * item; other states get a plain item with a status line.
     */
    private ItemStack contractItem(Player player, Template t, ContractStateSet state) {
        ActiveContract active = state == null ? null : state.active.get(t.id);
        boolean hasActive = active != null && !expired(active) && !active.claimed;
        // Server completion uses the grace-aware check, so the server contract stays claimable
        // after it expires.
        boolean complete = t.scope == Scope.SERVER ? serverClaimable(t, active) : hasActive && completed(t, active);
        boolean alreadyClaimed = t.scope == Scope.SERVER && state != null
                && state.claimedPlayers.contains(player.getUniqueId());
        Material icon = switch (t.rarity.toLowerCase(Locale.ROOT)) {
            case "legendary" -> Material.NETHER_STAR;
            case "epic" -> Material.AMETHYST_SHARD;
            case "rare" -> Material.DIAMOND;
            default -> Material.PAPER;
        };
        List<String> lore = new ArrayList<>();
        lore.add(Lang.getNoPrefix("contracts_scope").replace("%scope%", t.scope.name()));
        lore.add(Lang.getNoPrefix("contracts_rarity").replace("%rarity%", prettify(t.rarity)));
        lore.add("");
        for (Objective o : t.objectives) {
            double progress = active == null ? 0.0 : active.progress.getOrDefault(o.id, 0.0);
            lore.add("§7" + prettify(o.id) + ": §f" + formatNumber(progress) + " / " + formatNumber(o.target));
            lore.add("§a" + ProgressBarUtil.bar(progress, o.target));
        }
        lore.add("");
        lore.add(Lang.getNoPrefix("contracts_reward_money").replace("%amount%", plugin.getEcon().format(t.rewardMoney)));
        lore.add(Lang.getNoPrefix("contracts_reward_xp").replace("%xp%", String.valueOf(t.rewardXp)));
        if (t.reputationRequired > 0)
            lore.add(Lang.getNoPrefix("contracts_required_reputation").replace("%amount%", String.valueOf(t.reputationRequired)));
        lore.add("");
        String action = null;
        if (t.scope == Scope.SERVER) {
            // Players who never added progress see the active text instead of a claim button.
            if (complete && !alreadyClaimed && state.participants.contains(player.getUniqueId())) {
                lore.add(Lang.getNoPrefix("contracts_click_claim")); action = "contract_claim:" + t.id;
            } else if (alreadyClaimed) lore.add(Lang.getNoPrefix("contracts_already_claimed"));
            else lore.add(Lang.getNoPrefix("contracts_server_active"));
        } else if (!hasActive) {
            lore.add(meetsReputation(player, t) ? Lang.getNoPrefix("contracts_click_accept") : Lang.getNoPrefix("contracts_locked_reputation"));
            if (meetsReputation(player, t)) action = "contract_accept:" + t.id;
        } else if (complete) {
            lore.add(Lang.getNoPrefix("contracts_click_claim")); action = "contract_claim:" + t.id;
        } else {
            // Remaining seconds, shown by formatDuration; for example 5400 becomes "1h 30m".
            long left = Math.max(0, (active.expiresAt - System.currentTimeMillis()) / 1000L);
            lore.add(Lang.getNoPrefix("contracts_time_left").replace("%time%", formatDuration(left)));
        }
        return action == null ? GuiBuilder.createGuiItem(icon, rarityColor(t.rarity) + t.displayName, lore)
                : GuiBuilder.createActionItem(plugin, icon, rarityColor(t.rarity) + t.displayName, action, lore.toArray(String[]::new));
    }

    /**
     * For players without a company this returns a fresh, uncached empty set, so no company
     * contract is found.
     */
    private ContractStateSet stateFor(Player player, Template t) {
        if (t.scope == Scope.SOLO) return solo(player.getUniqueId());
        if (t.scope == Scope.SERVER) return serverState;
        String company = plugin.getDataManager().getJobPlayer(player.getUniqueId()).company;
        return company == null || company.isBlank() ? new ContractStateSet() : company(company);
    }

    /**
     * Money is paid first, and a failed deposit ends the method before any XP is granted. XP is
     * skipped when rewardJob finds no job.
     */
    private boolean givePlayerReward(Player player, Template template) {
        if (template.rewardMoney > 0 && !EconomyTransactions.deposit(plugin, player, template.rewardMoney)) {
            player.sendMessage(Lang.get("error_economy_transaction_failed"));
            return false;
        }
        if (template.rewardXp > 0) {
            String job = rewardJob(template, player);
            if (job != null) plugin.getRewardService().grantMissionXp(player, job, template.rewardXp);
        }
        return true;
    }

    /**
     * Prefers the first objective job the player has, keyed in lowercase, and otherwise falls back
     * to the player's first job. It returns null when the player has no jobs.
     */
    private String rewardJob(Template template, Player player) {
        DataManager.JobPlayer jp = plugin.getDataManager().getJobPlayer(player.getUniqueId());
        for (Objective o : template.objectives) if (o.job != null && !o.job.equalsIgnoreCase("ANY")) {
            String key = o.job.toLowerCase(Locale.ROOT);
            if (jp.jobs.containsKey(key)) return key;
        }
        return jp.jobs.keySet().stream().findFirst().orElse(null);
    }

    private boolean claimable(Template t, ActiveContract active) {
        return active != null && !active.claimed && !expired(active) && completed(t, active);
    }

    /**
     * Allows a claim until expiresAt plus server-claim-grace-hours (default 24), so a contract
     * expiring at time T stays claimable until T + 86,400,000 ms.
     */
    private boolean serverClaimable(Template t, ActiveContract active) {
        if (t == null || active == null || active.claimed || !completed(t, active)) return false;
        long grace = Math.max(0L, plugin.getConfigManager().getContracts()
                .getLong("server-claim-grace-hours", 24)) * 3_600_000L;
        return System.currentTimeMillis() <= active.expiresAt + grace;
    }

    private boolean completed(Template t, ActiveContract active) {
        if (t == null || active == null) return false;
        // The 1e-9 tolerance lets rounding leftovers such as 99.9999999999 count as reaching 100.
        for (Objective o : t.objectives)
            if (active.progress.getOrDefault(o.id, 0.0) + 1.0E-9 < o.target) return false;
        return true;
    }

    /**
     * A missing entry counts as expired, which lets accept start a new contract.
     */
    private boolean expired(ActiveContract active) { return active == null || active.expiresAt <= System.currentTimeMillis(); }

    /**
     * Drops solo and company entries past their expiry, including completed but unclaimed ones,
     * and persists only when something was removed; it then checks server rotation.
     */
    private void cleanupExpired(Player player) {
        long now = System.currentTimeMillis();
        ContractStateSet solo = solo(player.getUniqueId());
        if (solo.active.entrySet().removeIf(e -> e.getValue().expiresAt <= now)) persistSolo(player.getUniqueId(), solo);
        String company = plugin.getDataManager().getJobPlayer(player.getUniqueId()).company;
        if (company != null && !company.isBlank()) {
            ContractStateSet state = company(company);
            if (state.active.entrySet().removeIf(e -> e.getValue().expiresAt <= now)) persistCompany(company, state);
        }
        ensureServerContract();
    }

    /**
     * Keeps the current server contract while it is unexpired, or completed and still inside the
     * grace window. Otherwise it wipes entries, participants and claims and picks a server
     * template by rotation bucket. With 24-hour rotation and three server templates, bucket 19801
     * picks floorMod(19801, 3) = index 1.
     */
    private synchronized void ensureServerContract() {
        long now = System.currentTimeMillis();
        if (serverState == null) serverState = deserialize(plugin.getDataManager().serverContractsV2State);
        ActiveContract current = currentServerContract();
        long grace = Math.max(0L, plugin.getConfigManager().getContracts()
                .getLong("server-claim-grace-hours", 24)) * 3_600_000L;
        Template currentTemplate = current == null ? null : templates.get(current.templateId);
        if (current != null && currentTemplate != null
                && (current.expiresAt > now
                || (completed(currentTemplate, current) && current.expiresAt + grace > now))) return;
        serverState.active.clear();
        serverState.participants.clear();
        serverState.claimedPlayers.clear();
        List<Template> choices = templates.values().stream().filter(t -> t.scope == Scope.SERVER).toList();
        // With no server templates the cleared state is saved and stays empty until a reload adds
        // some.
        if (choices.isEmpty()) { persistServer(); return; }
        // Pick the server contract from the current rotation window
        long interval = Math.max(1L, plugin.getConfigManager().getContracts().getLong("server-rotation-hours", 24)) * 3_600_000L;
        long bucket = now / interval;
        Template chosen = choices.get(Math.floorMod(bucket, choices.size()));
        // The new contract lasts at least one rotation window even if the template duration is
        // shorter.
        long duration = Math.max(chosen.durationMillis, hoursToMillis(
                plugin.getConfigManager().getContracts().getLong("server-rotation-hours", 24)));
        serverState.active.put(chosen.id, new ActiveContract(chosen.id, now, now + duration, new HashMap<>(), false));
        persistServer();
    }

    /**
     * ensureServerContract inserts a single entry, so the first value is the current contract.
     */
    private ActiveContract currentServerContract() {
        if (serverState == null || serverState.active.isEmpty()) return null;
        return serverState.active.values().stream().findFirst().orElse(null);
    }

    /**
     * Reputation is checked against the first objective job other than ANY, or against "ANY" when
     * every objective accepts any job.
     */
    private boolean meetsReputation(Player player, Template t) {
        if (t.reputationRequired <= 0) return true;
        String job = t.objectives.stream().map(Objective::job).filter(j -> j != null && !j.equalsIgnoreCase("ANY")).findFirst().orElse("ANY");
        return plugin.getReputationManager().meets(player.getUniqueId(), job, t.reputationRequired);
    }

    /**
     * Loads the player's set on first use from the string kept by the statistics manager.
     */
    private ContractStateSet solo(UUID id) { return soloCache.computeIfAbsent(id, ignored -> deserialize(plugin.getStatisticsManager().contractState(id))); }
    /**
     * A missing company yields an empty set that is cached under its name as well.
     */
    private ContractStateSet company(String key) {
        String normalized = key == null ? "" : key.toLowerCase(Locale.ROOT);
        return companyCache.computeIfAbsent(normalized, ignored -> {
            DataManager.Company c = plugin.getDataManager().companies.get(normalized);
            return deserialize(c == null ? "" : c.contractsV2State);
        });
    }

    /**
     * Serializes and then saves all player data, so every solo change is written at once.
     */
    private void persistSolo(UUID id, ContractStateSet state) {
        plugin.getStatisticsManager().setContractState(id, serialize(state));
        plugin.getDataManager().savePlayerData();
    }

    /**
     * Company state is kept only while the company exists; otherwise the change is not stored.
     */
    private void persistCompany(String key, ContractStateSet state) {
        DataManager.Company c = plugin.getDataManager().companies.get(key == null ? "" : key.toLowerCase(Locale.ROOT));
        if (c != null) { c.contractsV2State = serialize(state); plugin.getDataManager().savePlayerData(); }
    }

    private void persistServer() { if (serverState != null) { plugin.getDataManager().serverContractsV2State = serialize(serverState); plugin.getDataManager().savePlayerData(); } }

    /**
     * Layout is active.<templateId>.started, expires, claimed and progress.<objectiveId>, plus
     * participants and claimed-players as UUID strings.
     */
    private String serialize(ContractStateSet state) {
        YamlConfiguration y = new YamlConfiguration();
        for (ActiveContract a : state.active.values()) {
            String b = "active." + a.templateId + ".";
            y.set(b + "started", a.startedAt); y.set(b + "expires", a.expiresAt); y.set(b + "claimed", a.claimed);
            a.progress.forEach((k, v) -> y.set(b + "progress." + k, v));
        }
        y.set("participants", state.participants.stream().map(UUID::toString).toList());
        y.set("claimed-players", state.claimedPlayers.stream().map(UUID::toString).toList());
        return y.saveToString();
    }

    /**
     * A blank input gives an empty set. A parse error is logged, and the entries read before it
     * are kept. Ids are normalized and progress is floored at 0.
     */
    private ContractStateSet deserialize(String raw) {
        ContractStateSet s = new ContractStateSet();
        if (raw == null || raw.isBlank()) return s;
        try {
            YamlConfiguration y = new YamlConfiguration(); y.loadFromString(raw);
            ConfigurationSection root = y.getConfigurationSection("active");
            if (root != null) for (String id : root.getKeys(false)) {
                String b = "active." + id + ".";
                Map<String, Double> progress = new HashMap<>();
                ConfigurationSection ps = y.getConfigurationSection(b + "progress");
                if (ps != null) for (String k : ps.getKeys(false))
                    progress.put(k, Math.max(0, ps.getDouble(k)));
                s.active.put(normalize(id), new ActiveContract(normalize(id), y.getLong(b + "started", 0L),
                        y.getLong(b + "expires", 0L), progress, y.getBoolean(b + "claimed", false)));
            }
            parseUuids(y.getStringList("participants"), s.participants);
            parseUuids(y.getStringList("claimed-players"), s.claimedPlayers);
        } catch (Exception ex) { plugin.getLogger().warning("Could not parse Contracts 2.0 state: " + ex.getMessage()); }
        return s;
    }

    /**
     * Malformed UUID strings are skipped.
     */
    private void parseUuids(List<String> source, Set<UUID> target) {
        for (String value : source) {
            try { target.add(UUID.fromString(value)); }
            catch (IllegalArgumentException ignored) { }
        }
    }

    /**
     * Negatives, zero, NaN and infinities all become 0.
     */
    private static double finiteNonNegative(double value) {
        return Double.isFinite(value) && value > 0 ? value : 0;
    }

    /**
     * Negative inputs count as 0, and an overflow to infinity is clamped to Double.MAX_VALUE.
     */
    private static double finiteAdd(double left, double right) {
        double value = Math.max(0, left) + Math.max(0, right);
        return Double.isFinite(value) ? value : Double.MAX_VALUE;
    }

    /**
     * Hours below 1 become 1; 72 hours gives 259,200,000 ms, and values that would overflow give
     * Long.MAX_VALUE.
     */
    private static long hoursToMillis(long hours) {
        long safeHours = Math.max(1L, hours);
        return safeHours > Long.MAX_VALUE / 3_600_000L ? Long.MAX_VALUE : safeHours * 3_600_000L;
    }

    /**
     * A negative left counts as 0, a non-positive right adds nothing, and sums past the limit
     * return Long.MAX_VALUE.
     */
    private static long saturatingAdd(long left, long right) {
        return right > 0L && left < Long.MAX_VALUE - right ? Math.max(0, left) + right
                : (right <= 0L ? Math.max(0, left) : Long.MAX_VALUE);
    }

    /**
     * Contracts are on unless the contracts config sets enabled to false.
     */
    public boolean isEnabled() { return plugin.getConfigManager().getContracts().getBoolean("enabled", true); }
    private static boolean matchesJob(String configured, String actual) { return configured == null || configured.equalsIgnoreCase("ANY") || configured.equalsIgnoreCase(actual); }
    private static boolean matchesPath(String fragment, String path) { return fragment == null || fragment.isBlank() || path.toUpperCase(Locale.ROOT).contains(fragment.toUpperCase(Locale.ROOT)); }
    /**
     * For example, " Daily Mine_Run" becomes "daily-mine-run".
     */
    private static String normalize(String id) { return id == null ? "" : id.trim().toLowerCase(Locale.ROOT).replace(' ', '-').replace('_', '-'); }
    /**
     * Turns "daily-mine_run" into "Daily Mine Run"; null or blank ids give "Contract".
     */
    private static String prettify(String id) {
        if (id == null || id.isBlank()) return "Contract";
        String text = id.replace('_', ' ').replace('-', ' ').toLowerCase(Locale.ROOT);
        StringBuilder out = new StringBuilder();
        boolean up = true;
        for (char c : text.toCharArray()) { if (c == ' ') { out.append(c); up = true; } else { out.append(up ? Character.toUpperCase(c) : c); up = false; } }
        return out.toString();
    }
    /**
     * Returns legacy section-sign colour codes per rarity, falling back to white.
     */
    private static String rarityColor(String r) { return switch (r == null ? "" : r.toLowerCase(Locale.ROOT)) { case "legendary" -> "§6§l"; case "epic" -> "§5§l"; case "rare" -> "§b§l"; default -> "§f"; }; }
    /**
     * Values within 0.001 of a whole number print as integers, so 4.9996 shows "5" and 2.5 shows
     * "2.50".
     */
    private static String formatNumber(double v) { return Math.abs(v - Math.rint(v)) < 0.001 ? String.valueOf((long) Math.rint(v)) : String.format(Locale.US, "%.2f", v); }
    /**
     * Shows minutes only when under an hour; 3725 seconds gives "1h 2m".
     */
    private static String formatDuration(long seconds) { long h = Math.max(0, seconds) / 3600, m = (Math.max(0, seconds) % 3600) / 60; return h > 0 ? h + "h " + m + "m" : m + "m"; }

    /**
     * Active entries are keyed by normalized template id; participants and claimedPlayers are only
     * filled for the server set.
     */
    private static final class ContractStateSet { final Map<String, ActiveContract> active = new LinkedHashMap<>();
        final Set<UUID> participants = new HashSet<>(); final Set<UUID> claimedPlayers = new HashSet<>(); }
    /**
     * Expiry is fixed at creation, while progress and claimed are changed in place by progress and
     * claim.
     */
    private static final class ActiveContract { final String templateId; final long startedAt, expiresAt; final Map<String, Double> progress;
        boolean claimed; ActiveContract(String templateId, long startedAt, long expiresAt, Map<String, Double> progress, boolean claimed) {
            this.templateId = templateId; this.startedAt = startedAt; this.expiresAt = expiresAt; this.progress = progress; this.claimed = claimed; } }
}
