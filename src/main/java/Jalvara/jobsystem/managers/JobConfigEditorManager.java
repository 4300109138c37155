/*
 * Builds four 54-slot chest screens: a paged job list, one job's enabled flag and max level, a
 * paged list of reward entries, and money/XP step buttons for one entry. Each clickable item
 * carries an action string that handleClick splits on colons to choose the next screen or edit;
 * reward paths travel Base64-url-encoded inside these strings. Edits go through patchScalar or
 * patchRewardField, which read the file as lines, find the key by indentation with findNode,
 * rewrite or insert a single line and write it back through a temp file. afterEdit then reloads
 * the configs so the reopened screen shows the new values. The backedUp set is the only state kept
 * between clicks.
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

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/** In-GUI editor for the Jobs/*.yml reward files.
 *
 * Each click patches one scalar line in place, keeping the surrounding lines and
 * comments, and then reloads the job configs. A timestamped backup of the original
 * file is created before its first change in this process. */
public final class JobConfigEditorManager {
    /**
     * Twenty-eight slots: columns 1–7 of rows 1–4 (10–16, 19–25, 28–34, 37–43). Both paged lists
     * use this length as their page size, so page 1 starts at list index 28; slots 48 and 50 in
     * the bottom row hold the arrows.
     */
    private static final int[] CONTENT_SLOTS = {10,11,12,13,14,15,16,19,20,21,22,23,24,25,28,29,30,31,32,33,34,37,38,39,40,41,42,43};
    /**
     * Second precision: files first edited within the same second share one backup folder, each
     * under its own file name.
     */
    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss");
    private final JobSystem plugin;
    /**
     * Absolute, normalized paths already copied by this instance, so each file gets at most one
     * backup and it holds the content from before the first edit. Every access locks the set
     * itself.
     */
    private final Set<java.nio.file.Path> backedUp = new HashSet<>();

    public JobConfigEditorManager(JobSystem plugin) { this.plugin = plugin; }

    public void openJobList(Player admin, int page) {
        List<JobDefinition> jobs = new ArrayList<>(JobRegistry.jobs());
        jobs.sort(Comparator.comparing(JobDefinition::key));
        // Integer division truncates toward zero: 0 or 28 jobs give maxPage 0, 29 give 1, and an
        // empty list gives (−1)/28 = 0.
        int maxPage = Math.max(0, (jobs.size() - 1) / CONTENT_SLOTS.length);
        // Clamps the page from the action string, so a stale or out-of-range value still opens a
        // real page.
        int safePage = Math.max(0, Math.min(page, maxPage));
        Inventory gui = Bukkit.createInventory(new JobGuiHolder(GuiType.ADMIN_JOB_LIST, Map.of("page", safePage)), 54, Lang.getNoPrefix("admin_job_editor_title"));
        GuiTheme.frame(gui);
        int start = safePage * CONTENT_SLOTS.length;
        for (int i = 0; i < CONTENT_SLOTS.length && start + i < jobs.size(); i++) {
            JobDefinition job = jobs.get(start + i);
            YamlConfiguration config = plugin.getDataManager().jobConfigs.get(job.key());
            // A registered job with no loaded config leaves its slot empty; later jobs keep their
            // positions.
            if (config == null) continue;
            boolean enabled = config.getBoolean("job.enabled", true);
            // rewardEntries walks the job's whole config, so building this page reads every job's
            // reward tree once.
            int rewardCount = rewardEntries(job.key()).size();
            List<String> lore = List.of(
                Lang.getNoPrefix("admin_job_editor_enabled").replace("%state%", enabled ? "§a" + Lang.getNoPrefix("state_enabled") : "§c" + Lang.getNoPrefix("state_disabled")),
                Lang.getNoPrefix("admin_job_editor_max_level").replace("%level%", String.valueOf(config.getInt("job.max-level", job.maxLevel()))),
                Lang.getNoPrefix("admin_job_editor_rewards").replace("%amount%", String.valueOf(rewardCount)),
                "",
                Lang.getNoPrefix("admin_job_editor_open")
            );
            // The action "admin_job:<key>" is handled in handleClick, and openJobEditor normalizes
            // the key again.
            gui.setItem(CONTENT_SLOTS[i], GuiBuilder.createActionItem(plugin, job.material(), "§b§l" + job.displayName(), "admin_job:" + job.key(), lore));
        }
        if (safePage > 0) gui.setItem(48, GuiBuilder.createActionItem(plugin, Material.ARROW, Lang.getNoPrefix("gui_previous"), "admin_job_page:" + (safePage - 1)));
        if (safePage < maxPage) gui.setItem(50, GuiBuilder.createActionItem(plugin, Material.ARROW, Lang.getNoPrefix("gui_next"), "admin_job_page:" + (safePage + 1)));
        GuiTheme.navigation(gui, plugin, true);
        admin.openInventory(gui);
    }

    public void openJobEditor(Player admin, String raw) {
        // Trimmed and lower-cased before both lookups, so the editor needs a loaded config and a
        // registry entry under that exact key.
        String job = normalize(raw);
        YamlConfiguration config = plugin.getDataManager().jobConfigs.get(job);
        JobDefinition definition = JobRegistry.byKey(job).orElse(null);
        if (config == null || definition == null) { admin.sendMessage(Lang.get("admin_job_editor_missing").replace("%job%", job)); return; }
        Inventory gui = Bukkit.createInventory(new JobGuiHolder(GuiType.ADMIN_JOB_EDIT, Map.of("job", job)), 54, Lang.getNoPrefix("admin_job_editor_edit_title").replace("%job%", definition.displayName()));
        GuiTheme.frame(gui);
        boolean enabled = config.getBoolean("job.enabled", true);
        // A stored max level of zero or below is shown as 1, matching the floor applied when it is
        // changed.
        int maxLevel = Math.max(1, config.getInt("job.max-level", definition.maxLevel()));
        List<RewardEntry> rewards = rewardEntries(job);
        // Both averages fall back to 0 when the job has no reward entries; values are already
        // floored at zero by collectRewards.
        double avgMoney = rewards.stream().mapToDouble(RewardEntry::money).average().orElse(0D);
        double avgXp = rewards.stream().mapToInt(RewardEntry::xp).average().orElse(0D);

        gui.setItem(4, GuiBuilder.createGuiItem(definition.material(), "§b§l" + definition.displayName(), List.of(
            Lang.getNoPrefix("admin_job_editor_id").replace("%id%", job),
            Lang.getNoPrefix("admin_job_editor_enabled").replace("%state%", enabled ? "§a" + Lang.getNoPrefix("state_enabled") : "§c" + Lang.getNoPrefix("state_disabled")),
            Lang.getNoPrefix("admin_job_editor_max_level").replace("%level%", String.valueOf(maxLevel)),
            Lang.getNoPrefix("admin_job_editor_rewards").replace("%amount%", String.valueOf(rewards.size())),
            Lang.getNoPrefix("admin_job_editor_average_money").replace("%amount%", format(avgMoney)),
            Lang.getNoPrefix("admin_job_editor_average_xp").replace("%amount%", format(avgXp))
        )));
        gui.setItem(11, GuiBuilder.createActionItem(plugin, GuiTheme.status(enabled), enabled ? "§a" + Lang.getNoPrefix("state_enabled") : "§c" + Lang.getNoPrefix("state_disabled"), "admin_job_toggle:" + job, Lang.getNoPrefix("admin_job_editor_toggle_lore")));
        // The action "admin_job_level:<job>:-5" is split with limit 3, so the minus sign stays
        // with the number.
        gui.setItem(20, GuiBuilder.createActionItem(plugin, Material.RED_DYE, "§c-5 " + Lang.getNoPrefix("admin_job_editor_levels"), "admin_job_level:" + job + ":-5", Lang.getNoPrefix("admin_job_editor_level_lore")));
        // The bar's maximum is at least 50: level 20 is passed as 20 of 50, level 80 as 80 of 80.
        gui.setItem(22, GuiBuilder.createGuiItem(Material.EXPERIENCE_BOTTLE, "§e" + Lang.getNoPrefix("admin_job_editor_max_level_short") + ": §f" + maxLevel, List.of(ProgressBarUtil.bar(maxLevel, Math.max(50, maxLevel), 10))));
        gui.setItem(24, GuiBuilder.createActionItem(plugin, Material.LIME_DYE, "§a+5 " + Lang.getNoPrefix("admin_job_editor_levels"), "admin_job_level:" + job + ":5", Lang.getNoPrefix("admin_job_editor_level_lore")));
        gui.setItem(31, GuiBuilder.createActionItem(plugin, Material.BOOK, Lang.getNoPrefix("admin_job_editor_reward_browser"), "admin_job_rewards:" + job + ":0", Lang.getNoPrefix("admin_job_editor_reward_browser_lore").replace("%amount%", String.valueOf(rewards.size()))));
        // This action only re-reads the files and writes nothing, which picks up edits made
        // outside the game.
        gui.setItem(40, GuiBuilder.createActionItem(plugin, Material.CLOCK, Lang.getNoPrefix("admin_job_editor_reload"), "admin_job_reload:" + job, Lang.getNoPrefix("admin_job_editor_reload_lore")));
        GuiTheme.navigation(gui, plugin, true);
        admin.openInventory(gui);
    }

    public void openRewardList(Player admin, String raw, int page) {
        String job = normalize(raw);
        // An unknown job yields an empty list, so the page opens with no entries instead of an
        // error.
        List<RewardEntry> entries = rewardEntries(job);
        int maxPage = Math.max(0, (entries.size() - 1) / CONTENT_SLOTS.length);
        int safePage = Math.max(0, Math.min(page, maxPage));
        Inventory gui = Bukkit.createInventory(new JobGuiHolder(GuiType.ADMIN_JOB_REWARDS, Map.of("job", job, "page", safePage)), 54, Lang.getNoPrefix("admin_job_rewards_title").replace("%job%", job));
        GuiTheme.frame(gui);
        int start = safePage * CONTENT_SLOTS.length;
        for (int i = 0; i < CONTENT_SLOTS.length && start + i < entries.size(); i++) {
            RewardEntry entry = entries.get(start + i);
            // The last dotted segment is used as the item name, e.g. "blocks.ores.diamond_ore"
            // gives "diamond_ore"; names that matchMaterial doesn't know are shown as paper.
            String materialName = entry.path().substring(entry.path().lastIndexOf('.') + 1);
            Material material = Material.matchMaterial(materialName);
            if (material == null) material = Material.PAPER;
            // The page number rides along in the action so the reward editor can return to this
            // page.
            gui.setItem(CONTENT_SLOTS[i], GuiBuilder.createActionItem(plugin, material, "§e" + materialName, "admin_reward:" + job + ":" + encodePath(entry.path()) + ":" + safePage, List.of(
                "§8" + entry.path(),
                Lang.getNoPrefix("admin_job_editor_money").replace("%amount%", format(entry.money())),
                Lang.getNoPrefix("admin_job_editor_xp").replace("%amount%", String.valueOf(entry.xp())),
                "", Lang.getNoPrefix("admin_job_editor_open")
            )));
        }
        if (safePage > 0) gui.setItem(48, GuiBuilder.createActionItem(plugin, Material.ARROW, Lang.getNoPrefix("gui_previous"), "admin_rewards_page:" + job + ":" + (safePage - 1)));
        if (safePage < maxPage) gui.setItem(50, GuiBuilder.createActionItem(plugin, Material.ARROW, Lang.getNoPrefix("gui_next"), "admin_rewards_page:" + job + ":" + (safePage + 1)));
        GuiTheme.navigation(gui, plugin, true);
        admin.openInventory(gui);
    }

    public void openRewardEditor(Player admin, String raw, String path, int returnPage) {
        String job = normalize(raw);
        // Matches the exact full path against freshly read entries. If the entry has vanished
        // since the list was drawn, the admin is told and sent back to the list page.
        RewardEntry entry = rewardEntries(job).stream().filter(value -> value.path().equals(path)).findFirst().orElse(null);
        if (entry == null) { admin.sendMessage(Lang.get("admin_job_reward_missing").replace("%path%", path)); openRewardList(admin, job, returnPage); return; }
        Inventory gui = Bukkit.createInventory(new JobGuiHolder(GuiType.ADMIN_JOB_REWARD_EDIT, Map.of("job", job, "path", path, "page", returnPage)), 54, Lang.getNoPrefix("admin_job_reward_edit_title"));
        GuiTheme.frame(gui);
        gui.setItem(4, GuiBuilder.createGuiItem(Material.PAPER, "§e" + path.substring(path.lastIndexOf('.') + 1), List.of(
            "§8" + path,
            Lang.getNoPrefix("admin_job_editor_money").replace("%amount%", format(entry.money())),
            Lang.getNoPrefix("admin_job_editor_xp").replace("%amount%", String.valueOf(entry.xp())),
            "", Lang.getNoPrefix("admin_job_reward_preserve_comments")
        )));
        // Each button carries its own step in its action: money moves by 1.00 or 0.10, XP by 10 or
        // 1.
        putDelta(gui, 19, Material.RED_DYE, "§c-1.00", "money", -1D, job, path, returnPage);
        putDelta(gui, 20, Material.RED_DYE, "§c-0.10", "money", -0.10D, job, path, returnPage);
        // The language line is recoloured here: §7 is removed and §a becomes §f before the amount
        // is filled in.
        gui.setItem(22, GuiBuilder.createGuiItem(Material.GOLD_INGOT, "§6" + Lang.getNoPrefix("admin_job_editor_money").replace("§7", "").replace("§a", "§f").replace("%amount%", format(entry.money()))));
        putDelta(gui, 24, Material.LIME_DYE, "§a+0.10", "money", 0.10D, job, path, returnPage);
        putDelta(gui, 25, Material.LIME_DYE, "§a+1.00", "money", 1D, job, path, returnPage);
        putDelta(gui, 28, Material.RED_DYE, "§c-10 XP", "xp", -10D, job, path, returnPage);
        putDelta(gui, 29, Material.RED_DYE, "§c-1 XP", "xp", -1D, job, path, returnPage);
        gui.setItem(31, GuiBuilder.createGuiItem(Material.EXPERIENCE_BOTTLE, "§b" + Lang.getNoPrefix("admin_job_editor_xp").replace("§7", "").replace("§b", "§f").replace("%amount%", String.valueOf(entry.xp()))));
        putDelta(gui, 33, Material.LIME_DYE, "§a+1 XP", "xp", 1D, job, path, returnPage);
        putDelta(gui, 34, Material.LIME_DYE, "§a+10 XP", "xp", 10D, job, path, returnPage);
        GuiTheme.navigation(gui, plugin, true);
        admin.openInventory(gui);
    }

    private void putDelta(Inventory gui, int slot, Material material, String name, String field, double delta, String job, String path, int page) {
        // The delta is appended with Double's string form, so −0.10 becomes "-0.1" and the XP
        // steps become "10.0" or "-1.0". The fields are job, encoded path, field, delta and page,
        // which handleClick reads with a split limit of 7.
        gui.setItem(slot, GuiBuilder.createActionItem(plugin, material, name, "admin_reward_delta:" + job + ":" + encodePath(path) + ":" + field + ":" + delta + ":" + page, Lang.getNoPrefix("admin_job_reward_adjust_lore")));
    }

    public boolean handleClick(Player admin, JobGuiHolder holder, InventoryClickEvent event) {
        // Returns false for non-editor screens so other code can handle them. Every editor click
        // is cancelled first, so no item can be taken out.
        if (holder == null || !isEditor(holder.type())) return false;
        event.setCancelled(true);
        ItemStack item = event.getCurrentItem();
        String action = GuiBuilder.getAction(plugin, item);
        // Items without an action, such as frame panes and info items, are consumed and ignored.
        if (action == null || action.isBlank()) return true;
        try {
            // The prefixes never shadow each other: "admin_job:" has a colon where
            // "admin_job_page:" has an underscore, and likewise for "admin_reward:" and
            // "admin_reward_delta:".
            if (action.startsWith("admin_job:")) openJobEditor(admin, action.substring("admin_job:".length()));
            else if (action.startsWith("admin_job_page:")) openJobList(admin, Integer.parseInt(action.substring("admin_job_page:".length())));
            else if (action.startsWith("admin_job_toggle:")) {
                String job = action.substring("admin_job_toggle:".length());
                YamlConfiguration config = plugin.getDataManager().jobConfigs.get(job);
                // Writes the inverse of the loaded value; a missing key counts as enabled, so the
                // first toggle writes false, and a job without a loaded config gets true.
                boolean target = config == null || !config.getBoolean("job.enabled", true);
                // patchScalar returns false when the file, key or parent is missing. The reload,
                // audit and reopen then all happen only after a real write.
                if (patchScalar(job, List.of("job", "enabled"), String.valueOf(target))) {
                    afterEdit(admin, job, "job.enabled=" + target);
                    openJobEditor(admin, job);
                }
            } else if (action.startsWith("admin_job_level:")) {
                // A colon cannot occur in a job key here, so parts[1] is the whole key and
                // parts[2] the signed step.
                String[] parts = action.split(":", 3);
                String job = parts[1];
                int delta = Integer.parseInt(parts[2]);
                YamlConfiguration config = plugin.getDataManager().jobConfigs.get(job);
                // Falls back from the file value to the registry's max level, then to 50, and
                // floors the result at 1.
                int current = config == null ? 50 : Math.max(1, config.getInt("job.max-level", JobRegistry.byKey(job).map(JobDefinition::maxLevel).orElse(50)));
                // Clamped to 1..1000: a current level of 3 with −5 gives −2, which becomes 1; 998
                // with +5 gives 1000.
                int target = Math.max(1, Math.min(1000, current + delta));
                if (patchScalar(job, List.of("job", "max-level"), String.valueOf(target))) {
                    afterEdit(admin, job, "job.max-level=" + target);
                    openJobEditor(admin, job);
                }
            } else if (action.startsWith("admin_job_rewards:")) {
                String[] parts = action.split(":", 3);
                openRewardList(admin, parts[1], Integer.parseInt(parts[2]));
            } else if (action.startsWith("admin_rewards_page:")) {
                String[] parts = action.split(":", 3);
                openRewardList(admin, parts[1], Integer.parseInt(parts[2]));
            } else if (action.startsWith("admin_reward:")) {
                String[] parts = action.split(":", 4);
                // The path is decoded from Base64 before lookup, because raw paths contain dots
                // and could contain colons.
                openRewardEditor(admin, parts[1], decodePath(parts[2]), Integer.parseInt(parts[3]));
            } else if (action.startsWith("admin_reward_delta:")) {
                // An action with fewer than six fields throws an index error here, which the catch
                // below reports.
                String[] parts = action.split(":", 7);
                String job = parts[1];
                String path = decodePath(parts[2]);
                String field = parts[3];
                double delta = Double.parseDouble(parts[4]);
                int page = Integer.parseInt(parts[5]);
                adjustReward(admin, job, path, field, delta, page);
            } else if (action.startsWith("admin_job_reload:")) {
                String job = action.substring("admin_job_reload:".length());
                plugin.getDataManager().reloadJobConfigs();
                admin.sendMessage(Lang.get("admin_job_editor_reloaded").replace("%job%", job));
                openJobEditor(admin, job);
            }
        } catch (Exception exception) {
            plugin.getLogger().warning("Job editor action failed for " + admin.getName() + ": " + exception.getMessage());
            admin.sendMessage(Lang.get("admin_job_editor_write_failed"));
        }
        return true;
    }

    private void adjustReward(Player admin, String job, String path, String field, double delta, int page) throws IOException {
        // The step is applied to the value currently loaded, not the one shown when the screen was
        // drawn.
        RewardEntry entry = rewardEntries(job).stream().filter(value -> value.path().equals(path)).findFirst().orElse(null);
        if (entry == null) { admin.sendMessage(Lang.get("admin_job_reward_missing").replace("%path%", path)); return; }
        if (field.equals("money")) {
            // Rounds to cents, then floors at zero: 1.25 + 0.10 gives 1.35, and 0.05 − 0.10 gives
            // −0.05, which becomes 0. formatRaw writes 1.35 as "1.35" and 2 as "2.0".
            double target = Math.max(0D, Math.round((entry.money() + delta) * 100D) / 100D);
            // The value is written under whichever key the entry already uses, "reward" or
            // "money".
            if (patchRewardField(job, path, entry.moneyField(), formatRaw(target))) afterEdit(admin, job, path + "." + entry.moneyField() + "=" + target);
        } else if (field.equals("xp")) {
            // Steps arrive as doubles like 10.0 and are rounded back to int; the result is floored
            // at zero.
            int target = Math.max(0, entry.xp() + (int) Math.round(delta));
            if (patchRewardField(job, path, "xp", String.valueOf(target))) afterEdit(admin, job, path + ".xp=" + target);
        }
        // Reopened even when nothing was written, so the screen always shows the values now
        // loaded.
        openRewardEditor(admin, job, path, page);
    }

    private void afterEdit(Player admin, String job, String detail) {
        // The reload must come first, so that rewardEntries and the reopened screen read the value
        // just written.
        plugin.getDataManager().reloadJobConfigs();
        plugin.getAuditLogManager().admin(admin.getName() + " edited Jobs/" + job + ".yml: " + detail);
        admin.sendMessage(Lang.get("admin_job_editor_saved").replace("%job%", job).replace("%path%", detail));
    }

    private boolean patchScalar(String job, List<String> path, String value) {
        java.nio.file.Path file = jobFile(job);
        if (file == null) return false;
        try {
            // The backup is taken before reading, and even when the key later turns out to be
            // missing and nothing is written.
            backup(file);
            List<String> lines = Files.readAllLines(file, StandardCharsets.UTF_8);
            Node node = findNode(lines, path);
            if (node == null) {
                // A missing key is added only under an existing parent, with two more spaces of
                // indent. findSectionEnd skips blank and comment-only lines, so the new line lands
                // after them, directly above the next less-indented key.
                if (path.size() < 2) return false;
                Node parent = findNode(lines, path.subList(0, path.size() - 1));
                if (parent == null) return false;
                int insertAt = findSectionEnd(lines, parent.line() + 1, parent.indent());
                lines.add(insertAt, " ".repeat(parent.indent() + 2) + path.get(path.size() - 1) + ": " + value);
            } else {
                String old = lines.get(node.line());
                String comment = trailingComment(old);
                // Keeps everything up to and including the first colon: "  enabled: true # toggle"
                // becomes "  enabled: false # toggle".
                String prefix = old.substring(0, old.indexOf(':') + 1);
                lines.set(node.line(), prefix + " " + value + comment);
            }
            atomicWrite(file, lines);
            return true;
        } catch (IOException exception) {
            plugin.getLogger().warning("Could not edit " + file + ": " + exception.getMessage());
            // IO errors are rethrown unchecked, so callers see false only for a missing file or
            // key, and handleClick's catch reports the error.
            throw new java.io.UncheckedIOException(exception);
        }
    }

    /**
     * Unlike patchScalar, IO errors escape as checked IOException to adjustReward and then to
     * handleClick's catch.
     */
    private boolean patchRewardField(String job, String rewardPath, String field, String value) throws IOException {
        java.nio.file.Path file = jobFile(job);
        if (file == null) return false;
        backup(file);
        List<String> lines = Files.readAllLines(file, StandardCharsets.UTF_8);
        // Each dot in the reward path is one nesting level, so "mobs.zombie" looks for "zombie:"
        // two spaces under "mobs:".
        Node node = findNode(lines, java.util.Arrays.asList(rewardPath.split("\\.")));
        if (node == null) return false;
        String line = lines.get(node.line());
        // Handles two layouts: a block mapping with child lines, or an inline map on the node's
        // own line such as "zombie: {reward: 1.5, xp: 3}".
        if (!line.contains("{") || !line.contains("}")) {
            int childIndent = node.indent() + 2;
            int end = findSectionEnd(lines, node.line() + 1, node.indent());
            int fieldLine = -1;
            // Only direct children at childIndent are scanned. An exact key match wins and stops
            // the loop; for money, the first "reward:" or "money:" line is kept as a fallback when
            // the exact key is absent.
            for (int i = node.line() + 1; i < end; i++) {
                String trimmed = stripComment(lines.get(i)).trim();
                if (indent(lines.get(i)) == childIndent && trimmed.startsWith(field + ":")) { fieldLine = i; break; }
                if (fieldLine < 0 && (field.equals("reward") || field.equals("money")) && indent(lines.get(i)) == childIndent && (trimmed.startsWith("reward:") || trimmed.startsWith("money:"))) fieldLine = i;
            }
            if (fieldLine >= 0) {
                String old = lines.get(fieldLine);
                // The key already in the file is reused, so a fallback match keeps its own
                // spelling; indentation is rebuilt from childIndent.
                String existingKey = stripComment(old).trim().substring(0, stripComment(old).trim().indexOf(':'));
                lines.set(fieldLine, " ".repeat(childIndent) + existingKey + ": " + value + trailingComment(old));
            } else {
                // With no matching child, the new field becomes the first line of the block.
                lines.add(node.line() + 1, " ".repeat(childIndent) + field + ": " + value);
            }
        } else {
            String patched = patchInlineField(line, field, value);
            // An unchanged line means nothing was written and false is returned. This happens when
            // the braces are malformed, or when the value is rewritten with identical text, e.g. "
            // xp: 3" set to 3.
            if (patched.equals(line)) return false;
            lines.set(node.line(), patched);
        }
        atomicWrite(file, lines);
        return true;
    }

    /** Patches a scalar inside an inline YAML map without rewriting the rest of the line. */
    private String patchInlineField(String line, String requestedField, String value) {
        // Uses the last '}' so the body is everything between the outer braces; text after it,
        // such as a trailing comment, stays in after.
        int open = line.indexOf('{');
        int close = line.lastIndexOf('}');
        if (open < 0 || close <= open) return line;
        String before = line.substring(0, open + 1);
        String body = line.substring(open + 1, close);
        String after = line.substring(close);
        // Limit −1 keeps empty trailing parts, so joining them back restores every original comma.
        List<String> parts = new ArrayList<>(java.util.Arrays.asList(body.split(",", -1)));
        boolean changed = false;
        // The other money key is matched only when the requested one is absent.
        boolean moneyAlias = (requestedField.equals("reward") || requestedField.equals("money")) && !body.contains(requestedField + ":");
        for (int i = 0; i < parts.size(); i++) {
            String part = parts.get(i);
            int colon = part.indexOf(':');
            if (colon < 0) continue;
            String key = part.substring(0, colon).trim();
            if (key.equals(requestedField) || (moneyAlias && (key.equals("reward") || key.equals("money")))) {
                // Keeps the whitespace before the key but replaces the rest of the part. "{reward:
                // 1.5, xp: 3}" with xp 4 becomes "{reward: 1.5, xp: 4}", while a space before '}'
                // in the last part is dropped.
                String lead = part.substring(0, Math.max(0, part.indexOf(key)));
                parts.set(i, lead + key + ": " + value);
                changed = true;
                break;
            }
        }
        if (!changed) {
            // A missing key is appended as the last entry; empty braces "{}" become "{ xp: 4 }".
            if (!body.isBlank()) parts.add(" " + requestedField + ": " + value);
            else parts = new ArrayList<>(List.of(" " + requestedField + ": " + value + " "));
        }
        return before + String.join(",", parts) + after;
    }

    private List<RewardEntry> rewardEntries(String job) {
        YamlConfiguration config = plugin.getDataManager().jobConfigs.get(normalize(job));
        if (config == null) return List.of();
        List<RewardEntry> out = new ArrayList<>();
        // Only these top-level sections are scanned; any other section in the file is never listed
        // or edited.
        for (String sectionName : List.of("blocks", "crops", "mobs", "fish", "items", "crafting", "placing", "cook", "potions", "trades")) {
            ConfigurationSection section = config.getConfigurationSection(sectionName);
            if (section == null) continue;
            collectRewards(section, sectionName, out);
        }
        // Sorting by full path keeps page contents stable between redraws, so a page number from
        // an action still finds the same entries.
        out.sort(Comparator.comparing(RewardEntry::path));
        return out;
    }

    private void collectRewards(ConfigurationSection section, String prefix, List<RewardEntry> out) {
        for (String key : section.getKeys(false)) {
            String path = prefix + "." + key;
            ConfigurationSection child = section.getConfigurationSection(key);
            if (child == null) continue;
            // Any section with reward, money or xp counts as an entry; otherwise the walk
            // descends, so "mobs.hostile.zombie" is found. Non-section values are skipped.
            boolean rewardNode = child.contains("reward") || child.contains("money") || child.contains("xp");
            if (rewardNode) {
                // "reward" wins when both keys exist; an xp-only entry records "money", so a later
                // money edit adds a money line.
                String moneyField = child.contains("reward") ? "reward" : "money";
                out.add(new RewardEntry(path, Math.max(0D, child.getDouble(moneyField, 0D)), Math.max(0, child.getInt("xp", 0)), moneyField));
            } else collectRewards(child, path, out);
        }
    }

    /**
     * Walks the key path one level at a time: the first key at indent 0, each later key at exactly
     * its parent's indent plus two, searched only inside the parent's block. Returns the last
     * key's line and indent, or null as soon as one level is missing.
     */
    private Node findNode(List<String> lines, List<String> path) {
        int searchStart = 0; int parentIndent = -1; int searchEnd = lines.size(); Node node = null;
        for (String key : path) {
            node = null;
            for (int i = searchStart; i < searchEnd; i++) {
                String raw = lines.get(i);
                String stripped = stripComment(raw).trim();
                if (stripped.isEmpty()) continue;
                int indent = indent(raw);
                // Stops at the first non-blank line not deeper than the parent, i.e. when the
                // search leaves the parent's block.
                if (indent <= parentIndent && i > searchStart) break;
                int colon = stripped.indexOf(':');
                if (colon < 0) continue;
                // Keys are compared after removing surrounding quotes, so "'zombie':" matches
                // zombie.
                String candidate = unquote(stripped.substring(0, colon).trim());
                if (indent == parentIndent + 2 && candidate.equals(key)) { node = new Node(i, indent); break; }
                // At top level parentIndent + 2 is 1, which the line above never matches for
                // indent-0 keys; this branch finds the first key.
                if (parentIndent == -1 && indent == 0 && candidate.equals(key)) { node = new Node(i, indent); break; }
            }
            if (node == null) return null;
            // Narrows the next level's search to the block under the key just found.
            parentIndent = node.indent(); searchStart = node.line() + 1; searchEnd = findSectionEnd(lines, searchStart, parentIndent);
        }
        return node;
    }

    /**
     * Blank and comment-only lines never end a block; the end is the index of the first real line
     * indented no deeper than parentIndent, or the list size.
     */
    private int findSectionEnd(List<String> lines, int start, int parentIndent) {
        for (int i = start; i < lines.size(); i++) {
            String stripped = stripComment(lines.get(i)).trim();
            if (!stripped.isEmpty() && indent(lines.get(i)) <= parentIndent) return i;
        }
        return lines.size();
    }

    private java.nio.file.Path jobFile(String job) {
        java.nio.file.Path jobs = plugin.getDataFolder().toPath().resolve("Jobs");
        // normalize() folds ".." segments, so a key such as "../config" resolves outside Jobs and
        // is rejected. The target must also already exist as a regular file; edits never create
        // files.
        java.nio.file.Path target = jobs.resolve(normalize(job) + ".yml").normalize();
        return target.startsWith(jobs.normalize()) && Files.isRegularFile(target) ? target : null;
    }

    private void backup(java.nio.file.Path file) throws IOException {
        java.nio.file.Path normalized = file.toAbsolutePath().normalize();
        // add() returns false for a path already copied. The path is reserved before copying and
        // released if the copy fails, so the next edit tries again.
        synchronized (backedUp) { if (!backedUp.add(normalized)) return; }
        java.nio.file.Path root = plugin.getDataFolder().toPath().resolve("backups").resolve("job-editor-" + STAMP.format(LocalDateTime.now()));
        try {
            Files.createDirectories(root);
            Files.copy(file, root.resolve(file.getFileName().toString() + ".bak"), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException exception) {
            synchronized (backedUp) { backedUp.remove(normalized); }
            throw exception;
        }
    }

    private void atomicWrite(java.nio.file.Path file, List<String> lines) throws IOException {
        // The temp file sits beside the target so the move stays within one directory. Files.write
        // ends every line with the platform separator, so the file's original line endings are not
        // preserved.
        java.nio.file.Path temp = file.resolveSibling(file.getFileName() + ".tmp");
        Files.write(temp, lines, StandardCharsets.UTF_8);
        // Falls back to a plain replacing move where the file system can't move atomically.
        try { Files.move(temp, file, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING); }
        catch (AtomicMoveNotSupportedException ignored) { Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING); }
    }

    private boolean isEditor(GuiType type) {
        return type == GuiType.ADMIN_JOB_LIST || type == GuiType.ADMIN_JOB_EDIT || type == GuiType.ADMIN_JOB_REWARDS || type == GuiType.ADMIN_JOB_REWARD_EDIT;
    }
    /**
     * Counts leading spaces only; a tab-indented line has indent 0.
     */
    private static int indent(String line) { int i = 0; while (i < line.length() && line.charAt(i) == ' ') i++; return i; }
    private static String stripComment(String line) {
        boolean single = false, dbl = false;
        // Cuts at the first '#' outside quotes. Single quotes toggle freely, and a double quote
        // counts unless preceded by a backslash: `name: "a#b" # note` becomes `name: "a#b" `.
        for (int i = 0; i < line.length(); i++) { char c = line.charAt(i); if (c == '\'' && !dbl) single = !single; else if (c == '"' && !single && (i == 0 || line.charAt(i - 1) != '\\')) dbl = !dbl; else if (c == '#' && !single && !dbl) return line.substring(0, i); }
        return line;
    }
    /**
     * Returns the comment with exactly one space before it: "xp: 3   # base" gives " # base".
     * Returns an empty string when there is none.
     */
    private static String trailingComment(String line) { String s = stripComment(line); return s.length() == line.length() ? "" : " " + line.substring(s.length()).trim(); }
    private static String unquote(String value) { if (value.length() >= 2 && ((value.startsWith("\"") && value.endsWith("\"")) || (value.startsWith("'") && value.endsWith("'")))) return value.substring(1, value.length() - 1); return value; }
    private static String normalize(String value) { return value == null ? "" : value.trim().toLowerCase(Locale.ROOT); }
    /**
     * The URL-safe alphabet without padding contains no ':', so an encoded path never adds fields
     * to the colon-split action.
     */
    private static String encodePath(String value) { return Base64.getUrlEncoder().withoutPadding().encodeToString(value.getBytes(StandardCharsets.UTF_8)); }
    private static String decodePath(String value) { return new String(Base64.getUrlDecoder().decode(value), StandardCharsets.UTF_8); }
    /**
     * For display only: 2.0 shows as "2" and 1.5 as "1.50".
     */
    private static String format(double value) { return String.format(Locale.US, value == Math.rint(value) ? "%.0f" : "%.2f", value); }
    /**
     * For writing: near-whole values keep one decimal, so 2 is written as "2.0" and YAML still
     * reads it as a decimal number; other values are written with two decimals.
     */
    private static String formatRaw(double value) { if (Math.abs(value - Math.rint(value)) < 0.000001D) return String.format(Locale.US, "%.1f", value); return String.format(Locale.US, "%.2f", value); }

    /**
     * Zero-based index into the line list, plus that line's count of leading spaces.
     */
    private record Node(int line, int indent) {}
    /**
     * moneyField records which key holds the money, so writes go back under the same key.
     */
    private record RewardEntry(String path, double money, int xp, String moneyField) {}
}
