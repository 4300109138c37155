/*
 * Builds a 54-slot profile inventory showing one player's job data and handles clicks inside it.
 * open first applies the privacy rule, then totals career figures over every job the target has.
 * It puts a summary head in slot 4 and up to 21 job items sorted by level, highest first, and
 * gives the owner a privacy toggle in slot 40. The target's UUID is stored in the inventory holder
 * under "target". handleClick reads that UUID back, lets only the owner flip the public flag, and
 * then calls open again so the whole view is rebuilt with the new state.
 */
package Jalvara.jobsystem.managers;

import Jalvara.jobsystem.JobSystem;
import Jalvara.jobsystem.guis.GuiBuilder;
import Jalvara.jobsystem.guis.GuiTheme;
import Jalvara.jobsystem.guis.GuiType;
import Jalvara.jobsystem.guis.JobGuiHolder;
import Jalvara.jobsystem.model.JobDefinition;
import Jalvara.jobsystem.model.JobRegistry;
import Jalvara.jobsystem.utils.Lang;
import Jalvara.jobsystem.utils.ProgressBarUtil;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.SkullMeta;

public final class ProfileManager {
    private final JobSystem plugin;
    /**
     * Columns 1 to 7 of rows 1 to 3 in a 9-wide grid, leaving the edge columns and top row to the
     * frame and header. These 21 slots cap how many jobs are shown, and any further jobs are
     * silently left out.
     */
    private static final int[] JOB_SLOTS = {10,11,12,13,14,15,16,19,20,21,22,23,24,25,28,29,30,31,32,33,34};

    public ProfileManager(JobSystem plugin) { this.plugin = plugin; }

    public boolean open(Player viewer, UUID targetId) {
        if (viewer == null || targetId == null) return false;
        boolean self = viewer.getUniqueId().equals(targetId);
        boolean canViewPrivate = viewer.hasPermission("jobsystem.profile.view-private") || viewer.hasPermission("jobsystem.admin.inspect") || viewer.hasPermission("jobsystem.admin");
        // Viewers always see their own profile. Anyone else is turned away from a private profile
        // unless they hold at least one of the three permissions checked above.
        if (!self && !plugin.getStatisticsManager().isProfilePublic(targetId) && !canViewPrivate) {
            viewer.sendMessage(Lang.get("profile_private"));
            return false;
        }

        String targetName = plugin.getStatisticsManager().displayName(targetId);
        // The target id goes into the holder as a string because handleClick has no other way to
        // know whose profile was clicked.
        Inventory gui = Bukkit.createInventory(new JobGuiHolder(GuiType.PROFILE, Map.of("target", targetId.toString())), 54, Lang.getNoPrefix("profile_gui_title").replace("%player%", targetName));
        GuiTheme.frame(gui);

        DataManager.JobPlayer data = plugin.getDataManager().getJobPlayer(targetId);
        StatisticsManager.PlayerStats stats = plugin.getStatisticsManager().get(targetId);
        long careerLevels = 0;
        int prestige = 0;
        long playtime = 0;
        int claimed = 0;
        int totalAchievements = plugin.getAchievementManager() == null ? 0 : plugin.getAchievementManager().getTemplates().size();
        // Floored at 1 so every prestige adds at least one level to the career total, even if the
        // configured maximum is zero or negative.
        int maxLevel = Math.max(1, plugin.getDataManager().getMaxProgressionLevel());
        for (String jobKey : data.jobs.keySet()) {
            int jobPrestige = Math.max(0, data.prestige.getOrDefault(jobKey, 0));
            prestige += jobPrestige;
            // Each prestige counts as a full run to the maximum level, plus the current level. For
            // example, prestige 2 with max 50 and level 13 gives 2*50+13 = 113. Casting to long
            // before multiplying keeps large prestige counts from overflowing int.
            careerLevels += ((long)jobPrestige * maxLevel) + plugin.getDataManager().getLevel(data.jobs.getOrDefault(jobKey, 0));
            playtime += plugin.getStatisticsManager().playtimeSeconds(targetId, jobKey);
        }
        if (plugin.getAchievementManager() != null) {
            for (var tpl : plugin.getAchievementManager().getTemplates()) {
                if (plugin.getAchievementManager().isClaimed(targetId, tpl.id())) claimed++;
            }
        }

        ItemStack head = new ItemStack(Material.PLAYER_HEAD);
        // If the item meta is not a SkullMeta, the head is still placed in slot 4, but without an
        // owner, name or lore.
        if (head.getItemMeta() instanceof SkullMeta meta) {
            OfflinePlayer offline = Bukkit.getOfflinePlayer(targetId);
            meta.setOwningPlayer(offline);
            meta.setDisplayName(Lang.getNoPrefix("profile_summary_title").replace("%player%", targetName));
            List<String> lore = new ArrayList<>();
            lore.add("§8────────────────────");
            lore.add(Lang.getNoPrefix("profile_career_level").replace("%level%", String.valueOf(careerLevels)));
            lore.add(Lang.getNoPrefix("profile_prestige").replace("%prestige%", String.valueOf(prestige)));
            lore.add(Lang.getNoPrefix("profile_total_earnings").replace("%amount%", plugin.getEcon().format(stats.totalEarnings)));
            lore.add(Lang.getNoPrefix("profile_playtime").replace("%time%", formatDuration(playtime)));
            lore.add(Lang.getNoPrefix("profile_favorite_job").replace("%job%", prettify(plugin.getStatisticsManager().favoriteJob(targetId))));
            lore.add(Lang.getNoPrefix("profile_best_ranking").replace("%rank%", String.valueOf(plugin.getStatisticsManager().ranking(targetId))));
            lore.add(Lang.getNoPrefix("profile_achievements").replace("%claimed%", String.valueOf(claimed)).replace("%total%", String.valueOf(totalAchievements)));
            lore.add(Lang.getNoPrefix("profile_privacy_status").replace("%status%", plugin.getStatisticsManager().isProfilePublic(targetId) ? Lang.getNoPrefix("profile_public") : Lang.getNoPrefix("profile_private_status")));
            meta.setLore(lore);
            head.setItemMeta(meta);
        }
        gui.setItem(4, head);

        List<String> displayed = new ArrayList<>(data.jobs.keySet());
        // Sorted by the level derived from each job's total XP, highest first. List.sort is
        // stable, so jobs on equal levels keep their key-set order.
        displayed.sort(Comparator.comparingInt((String key) -> plugin.getDataManager().getLevel(data.jobs.getOrDefault(key, 0))).reversed());
        int index = 0;
        for (String jobKey : displayed) {
            if (index >= JOB_SLOTS.length) break;
            JobDefinition def = JobRegistry.byKey(jobKey).orElse(null);
            // Job keys that are missing from JobRegistry still get an item, shown with a paper
            // icon.
            Material icon = def == null ? Material.PAPER : def.material();
            // Negative stored XP is clamped to 0 so level and progress are computed from a
            // non-negative total.
            int totalXp = Math.max(0, data.jobs.getOrDefault(jobKey, 0));
            int level = plugin.getDataManager().getLevel(totalXp);
            int xp = plugin.getDataManager().getXpProgress(totalXp);
            int need = plugin.getDataManager().getXpRequiredForNextLevel(totalXp);
            int itemPrestige = Math.max(0, data.prestige.getOrDefault(jobKey, 0));
            ReputationManager.Progress rep = plugin.getReputationManager().progress(targetId, jobKey);
            List<String> lore = new ArrayList<>();
            lore.add(Lang.getNoPrefix("profile_job_level").replace("%level%", String.valueOf(level)).replace("%prestige%", String.valueOf(itemPrestige)));
            lore.add("§a" + ProgressBarUtil.bar(xp, need));
            lore.add(Lang.getNoPrefix("profile_job_xp").replace("%current%", String.valueOf(xp)).replace("%required%", String.valueOf(need)));
            lore.add(Lang.getNoPrefix("profile_job_earnings").replace("%amount%", plugin.getEcon().format(plugin.getStatisticsManager().jobEarnings(targetId, jobKey))));
            lore.add(Lang.getNoPrefix("profile_job_reputation").replace("%rank%", rep.current().displayName()).replace("%points%", String.valueOf(rep.points())));
            lore.add(Lang.getNoPrefix("profile_job_playtime").replace("%time%", formatDuration(plugin.getStatisticsManager().playtimeSeconds(targetId, jobKey))));
            gui.setItem(JOB_SLOTS[index++], GuiBuilder.createGuiItem(icon, "§6" + prettify(jobKey), lore));
        }

        // Only the profile's owner gets the toggle button. Its dye colour mirrors the current
        // state: lime when public, gray when private.
        if (self) {
            boolean publicProfile = plugin.getStatisticsManager().isProfilePublic(targetId);
            gui.setItem(40, GuiBuilder.createActionItem(plugin, publicProfile ? Material.LIME_DYE : Material.GRAY_DYE,
                    Lang.getNoPrefix("profile_privacy_button"), "profile_privacy_toggle",
                    Lang.getNoPrefix("profile_privacy_button_lore").replace("%status%", publicProfile ? Lang.getNoPrefix("profile_public") : Lang.getNoPrefix("profile_private_status"))));
        }
        GuiTheme.navigation(gui, plugin, true);
        viewer.openInventory(gui);
        return true;
    }

    public boolean handleClick(Player player, JobGuiHolder holder, InventoryClickEvent event) {
        if (holder == null || holder.type() != GuiType.PROFILE) return false;
        // Every click in a profile inventory is cancelled, so items can never be taken out. The
        // method returns true for any profile click, whatever was hit.
        event.setCancelled(true);
        String action = GuiBuilder.getAction(plugin, event.getCurrentItem());
        if ("profile_privacy_toggle".equals(action)) {
            UUID target;
            // If the stored value cannot be parsed as a UUID, fromString throws. The click is then
            // ignored but still counted as handled.
            try { target = UUID.fromString(holder.string("target").orElse("")); } catch (IllegalArgumentException ex) { return true; }
            // Ownership is checked again here rather than relying on the button appearing only on
            // one's own profile.
            if (!player.getUniqueId().equals(target)) return true;
            boolean next = !plugin.getStatisticsManager().isProfilePublic(target);
            plugin.getStatisticsManager().setProfilePublic(target, next);
            player.sendMessage(Lang.get("profile_privacy_changed").replace("%status%", next ? Lang.getNoPrefix("profile_public") : Lang.getNoPrefix("profile_private_status")));
            // Reopening builds a fresh inventory, so the dye, button lore and the summary's
            // privacy line all match the new flag.
            open(player, target);
            return true;
        }
        return true;
    }

    /**
     * Clamps negatives to zero and drops leftover seconds. For example, 3725 gives "1h 2m", 59
     * gives "0m", and hours appear only when there is at least one.
     */
    private static String formatDuration(long totalSeconds) {
        long safe = Math.max(0L, totalSeconds);
        long hours = safe / 3600L;
        long minutes = (safe % 3600L) / 60L;
        if (hours > 0L) return hours + "h " + minutes + "m";
        return minutes + "m";
    }

    private static String prettify(String key) {
        // Returns "-" for null, blank or "-". Otherwise it lowercases the key, turns underscores
        // and hyphens into spaces, and capitalises the first letter after each space, so
        // "WOOD_CUTTER" becomes "Wood Cutter". Repeated spaces are kept.
        if (key == null || key.isBlank() || key.equals("-")) return "-";
        String lower = key.toLowerCase(Locale.ROOT).replace('_', ' ').replace('-', ' ');
        StringBuilder out = new StringBuilder();
        boolean upper = true;
        for (char c : lower.toCharArray()) {
            if (c == ' ') { out.append(c); upper = true; continue; }
            out.append(upper ? Character.toUpperCase(c) : c);
            upper = false;
        }
        return out.toString();
    }
}
