/*
 * Loads prestige talents for each job from the prestige-talents settings section and gives a
 * built-in set to any registered job left without talents. Unlocked talents are stored as
 * lowercase "job:id" strings in the player's prestigeTalents set, which hasTalent reads and
 * handleClick adds to. The bonus getters sum the effects of the talents a player owns. openMenu
 * draws a 27-slot inventory and tags each item with a hidden lore marker that handleClick reads
 * back to find the clicked talent. Prestige works as a threshold: unlocking compares the player's
 * prestige for that job with the cost and leaves the prestige value unchanged.
 */
package Jalvara.jobsystem.managers;

import Jalvara.jobsystem.JobSystem;
import Jalvara.jobsystem.guis.GuiBuilder;
import Jalvara.jobsystem.guis.GuiType;
import Jalvara.jobsystem.guis.JobGuiHolder;
import Jalvara.jobsystem.model.JobRegistry;
import Jalvara.jobsystem.utils.GuiPlaceholderUtil;
import Jalvara.jobsystem.utils.Lang;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;

public final class PrestigeTalentManager {
    private final JobSystem plugin;

    /**
     * Bonuses are fractions, where 0.05 means +5%. After loading, every chance lies in [0, 1]. A
     * rareDrop of AIR means the talent never drops anything.
     */
    public record Talent(String id, String job, String displayName, int cost, double moneyBonus, double xpBonus,
                         double autoSmeltChance, double doubleDropChance, double rareDropChance, Material rareDrop) {}

    /**
     * Keyed by lowercase job name. reload clears and refills this plain HashMap in place.
     */
    private final Map<String, List<Talent>> talentsByJob = new HashMap<>();

    public PrestigeTalentManager(JobSystem plugin) {
        this.plugin = plugin;
        // The talents load at construction, so the config manager must already be available.
        reload();
    }

    public void reload() {
        talentsByJob.clear();
        ConfigurationSection root = plugin.getConfigManager().getSettings().getConfigurationSection("prestige-talents");
        // If the whole section is missing, every registered job gets the default talents.
        if (root == null) { loadDefaults(); return; }

        for (String job : root.getKeys(false)) {
            ConfigurationSection jobSection = root.getConfigurationSection(job);
            if (jobSection == null) continue;
            List<Talent> talents = new ArrayList<>();
            for (String id : jobSection.getKeys(false)) {
                // Values are read from root through the dotted path "job.id.key", not from
                // jobSection.
                String path = job + "." + id + ".";
                String display = root.getString(path + "display", id);
                // A cost of zero or below is raised to 1, so no talent is free.
                int cost = Math.max(1, root.getInt(path + "cost", 1));
                double money = finiteNonNegative(root.getDouble(path + "money-bonus", 0));
                double xp = finiteNonNegative(root.getDouble(path + "xp-bonus", 0));
                double autoSmelt = chance(root.getDouble(path + "auto-smelt-chance", 0));
                double doubleDrop = chance(root.getDouble(path + "double-drop-chance", 0));
                double rareChance = chance(root.getDouble(path + "rare-drop-chance", 0));
                // An unknown or missing material name becomes AIR, which rollRareDrop skips.
                Material rareDrop = Material.matchMaterial(root.getString(path + "rare-drop", "AIR"));
                talents.add(new Talent(id.toLowerCase(Locale.ROOT), job.toLowerCase(Locale.ROOT), display, cost, money, xp, autoSmelt, doubleDrop, rareChance, rareDrop == null ? Material.AIR : rareDrop));
            }
            // Ascending cost sets both the menu order and the order in which rollRareDrop tries
            // talents.
            talents.sort(Comparator.comparingInt(Talent::cost));
            // A configured job with no talents is skipped here. A configured job that is not
            // registered is still loaded.
            if (!talents.isEmpty()) talentsByJob.put(job.toLowerCase(Locale.ROOT), talents);
        }
        // Only registered jobs fall back to defaults, including those left empty above.
        for (String job : JobRegistry.keys()) {
            if (!talentsByJob.containsKey(job) || talentsByJob.get(job).isEmpty()) {
                talentsByJob.put(job, defaultTalents(job));
            }
        }
    }

    /**
     * NaN, infinities and negative values all become 0.
     */
    private static double finiteNonNegative(double value) {
        return Double.isFinite(value) && value >= 0.0 ? value : 0.0;
    }

    /**
     * Clamps to [0, 1]; for example, 1.5 becomes 1.0 and -0.2 becomes 0.
     */
    private static double chance(double value) {
        return Math.min(1.0, finiteNonNegative(value));
    }

    /**
     * Every job gets four default talents, and miner also gets auto_smelt. The list is not
     * re-sorted by cost.
     */
    private List<Talent> defaultTalents(String job) {
        List<Talent> talents = new ArrayList<>();
        talents.add(new Talent("money_1", job, "§6+5% Money", 1, 0.05, 0, 0, 0, 0, Material.AIR));
        talents.add(new Talent("xp_1", job, "§b+3% XP", 1, 0, 0.03, 0, 0, 0, Material.AIR));
        talents.add(new Talent("double_drop", job, "§aDouble Drop Chance", 2, 0, 0, 0, 0.03, 0, Material.AIR));
        talents.add(new Talent("rare_drop", job, "§dRare Drop Unlock", 3, 0, 0, 0, 0, 0.01, Material.DIAMOND));
        if (job.equals("miner")) talents.add(new Talent("auto_smelt", job, "§cAuto-Smelt Chance", 2, 0, 0, 0.10, 0, 0, Material.AIR));
        return talents;
    }

    private void loadDefaults() {
        for (String job : JobRegistry.keys()) talentsByJob.put(job, defaultTalents(job));
    }

    public boolean hasTalent(UUID playerId, String job, String talentId) {
        DataManager.JobPlayer jp = plugin.getDataManager().getJobPlayer(playerId);
        // key lowercases both parts, so the caller's letter case does not affect the match.
        return jp.prestigeTalents.contains(key(job, talentId));
    }

    public double getMoneyMultiplier(UUID playerId, String job) {
        // Owned bonuses add together rather than multiply: talents of 0.05 and 0.10 give 1.15.
        return 1.0 + getTalents(job).stream().filter(t -> hasTalent(playerId, job, t.id())).mapToDouble(Talent::moneyBonus).sum();
    }

    public double getXpMultiplier(UUID playerId, String job) {
        return 1.0 + getTalents(job).stream().filter(t -> hasTalent(playerId, job, t.id())).mapToDouble(Talent::xpBonus).sum();
    }

    public double getAutoSmeltChance(UUID playerId, String job) {
        // The chances are summed without clamping, so two owned talents of 0.6 each return 1.2.
        return getTalents(job).stream().filter(t -> hasTalent(playerId, job, t.id())).mapToDouble(Talent::autoSmeltChance).sum();
    }

    public double getDoubleDropChance(UUID playerId, String job) {
        return getTalents(job).stream().filter(t -> hasTalent(playerId, job, t.id())).mapToDouble(Talent::doubleDropChance).sum();
    }

    /**
     * Each eligible talent gets its own roll, in list order. The lazy stream stops at the first
     * success, so one call yields at most one talent.
     */
    public Optional<Talent> rollRareDrop(UUID playerId, String job) {
        return getTalents(job).stream()
                .filter(t -> hasTalent(playerId, job, t.id()))
                .filter(t -> t.rareDrop() != Material.AIR && t.rareDropChance() > 0)
                .filter(t -> ThreadLocalRandom.current().nextDouble() < t.rareDropChance())
                .findFirst();
    }

    public List<Talent> getTalents(String job) {
        // An unknown job gives an empty list, which makes the multipliers 1.0 and the chances 0.
        return talentsByJob.getOrDefault(job.toLowerCase(Locale.ROOT), Collections.emptyList());
    }

    public void openMenu(Player player, String job) {
        String normalizedJob = job.toLowerCase(Locale.ROOT);
        // The holder carries the lowercase job so that handleClick can read it back without
        // parsing the title.
        Inventory gui = Bukkit.createInventory(new JobGuiHolder(GuiType.PRESTIGE_TALENTS, Map.of("job", normalizedJob)), 27, Lang.getNoPrefix("prestige_talents_title").replace("%job%", normalizedJob));
        DataManager.JobPlayer jp = plugin.getDataManager().getJobPlayer(player.getUniqueId());
        int prestige = jp.prestige.getOrDefault(normalizedJob, 0);
        // Talents fill slots 10 to 16 and then continue from 19.
        int slot = 10;
        for (Talent talent : getTalents(normalizedJob)) {
            boolean unlocked = jp.prestigeTalents.contains(key(normalizedJob, talent.id()));
            boolean canUnlock = prestige >= talent.cost();
            // A nether star marks an owned talent, an experience bottle an affordable one, and a
            // barrier one the player cannot yet unlock.
            Material material = unlocked ? Material.NETHER_STAR : (canUnlock ? Material.EXPERIENCE_BOTTLE : Material.BARRIER);
            List<String> lore = new ArrayList<>();

            lore.add("§7Cost: §e" + talent.cost() + " Prestige");
            lore.add("§7Your Prestige: §e" + prestige);
            // Percent labels use Math.round(fraction * 100); for example, 0.03 shows as 3%.
            if (talent.moneyBonus() > 0) lore.add("§6Money: +" + Math.round(talent.moneyBonus() * 100) + "%");
            if (talent.xpBonus() > 0) lore.add("§bXP: +" + Math.round(talent.xpBonus() * 100) + "%");
            if (talent.autoSmeltChance() > 0) lore.add("§cAuto-Smelt: +" + Math.round(talent.autoSmeltChance() * 100) + "%");
            if (talent.doubleDropChance() > 0) lore.add("§aDouble Drop: +" + Math.round(talent.doubleDropChance() * 100) + "%");
            if (talent.rareDropChance() > 0) lore.add("§dRare Drop: +" + Math.round(talent.rareDropChance() * 100) + "%");
            lore.add("");
            lore.add(unlocked ? "§aUnlocked" : (canUnlock ? "§eClick to unlock" : "§cNot enough prestige"));
            // Hidden marker line used by handleClick to identify the talent
            lore.add("§0TALENT:" + talent.id());
            gui.setItem(slot++, GuiBuilder.createGuiItem(material, talent.displayName(), lore));
            if (slot == 17) slot = 19;
        }
        // The back button is placed at slot 22, after the talents.
        GuiBuilder.addBackButton(gui, plugin, 22);
        GuiPlaceholderUtil.open(player, gui);
    }

    public void handleClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player player)) return;
        // The click is cancelled before any other check, so no item can be taken out of this menu.
        event.setCancelled(true);
        if (event.getCurrentItem() == null || !event.getCurrentItem().hasItemMeta()) return;
        String title = event.getView().getTitle();
        String job = null;
        if (event.getInventory().getHolder() instanceof JobGuiHolder holder) {
            job = holder.string("job").orElse(null);
        }
        // As a fallback, the job is taken from the title text after " - ", with colour codes
        // stripped. A title without that separator ignores the click.
        if (job == null || job.isBlank()) {
            int separator = title.indexOf(" - ");
            if (separator < 0) return;
            job = ChatColor.stripColor(title.substring(separator + 3)).toLowerCase(Locale.ROOT);
        }
        String talentId = null;
        if (event.getCurrentItem().getItemMeta().hasLore()) {
            for (String line : event.getCurrentItem().getItemMeta().getLore()) {
                String stripped = ChatColor.stripColor(line);
                // stripColor removes the §0 prefix of the marker line, and the first matching line
                // wins.
                if (stripped.startsWith("TALENT:")) { talentId = stripped.substring("TALENT:".length()).toLowerCase(Locale.ROOT); break; }
            }
        }
        if (talentId == null) return;
        String selectedTalentId = talentId;
        // The id must still exist in the job's current talent list, so a talent removed by reload
        // is ignored.
        Talent talent = getTalents(job).stream().filter(t -> t.id().equals(selectedTalentId)).findFirst().orElse(null);
        if (talent == null) return;

        DataManager.JobPlayer jp = plugin.getDataManager().getJobPlayer(player.getUniqueId());
        String key = key(job, talent.id());
        // Ownership is checked before cost, so an owned talent always reports "already" whatever
        // the player's prestige.
        if (jp.prestigeTalents.contains(key)) { player.sendMessage(Lang.get("prestige_talent_already")); return; }
        if (jp.prestige.getOrDefault(job, 0) < talent.cost()) { player.sendMessage(Lang.get("prestige_talent_not_enough")); return; }
        // The key goes into the in-memory set directly, and no prestige is subtracted.
        jp.prestigeTalents.add(key);
        player.sendMessage(Lang.get("prestige_talent_unlocked").replace("%talent%", ChatColor.stripColor(talent.displayName())));
        plugin.getAuditLogManager().job(player.getName() + " unlocked prestige talent " + key);
        // Reopening the menu redraws every item so the new state shows.
        openMenu(player, job);
    }

    /**
     * Both parts are lowercased, so "Miner" with "XP_1" becomes "miner:xp_1".
     */
    private String key(String job, String talentId) {
        return job.toLowerCase(Locale.ROOT) + ":" + talentId.toLowerCase(Locale.ROOT);
    }
}
