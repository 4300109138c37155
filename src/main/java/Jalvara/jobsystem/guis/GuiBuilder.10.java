package Jalvara.jobsystem.guis;

import Jalvara.jobsystem.JobSystem;
import Jalvara.jobsystem.managers.DataManager;
import Jalvara.jobsystem.managers.QuestManager;
import Jalvara.jobsystem.model.JobDefinition;
import Jalvara.jobsystem.model.JobRegistry;
import Jalvara.jobsystem.utils.GuiPlaceholderUtil;
import Jalvara.jobsystem.utils.Lang;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class GuiBuilder {

    // ══════════════════════════════════════════════
    // AUCTIONHOUSE CATEGORIES / SEARCH / TIME
    // ══════════════════════════════════════════════

    public static String nextAuctionCategory(String category) {
        // "misc" and any value not in the chain wrap to "all", so repeated calls always cycle back
        // to the start.
        return switch (normalizeAuctionCategory(category)) {
            case "all" -> "blocks";
            case "blocks" -> "tools";
            case "tools" -> "weapons";
            case "weapons" -> "armor";
            case "armor" -> "farming";
            case "farming" -> "redstone";
            case "redstone" -> "food";
            case "food" -> "misc";
            default -> "all";
        };
    }

    private static String auctionCategoryDisplay(String category) {
        return Lang.getNoPrefix("ah_category_" + normalizeAuctionCategory(category));
    }

    private static String auctionCategory(org.bukkit.inventory.ItemStack item) {
        if (item == null) return "misc";

        org.bukkit.Material type = item.getType();
        String name = type.name();

        // Check order decides overlaps: redstone names win over every later rule, and only items
        // matched by no name rule fall through to the edible and block tests.
        if (name.contains("REDSTONE") || name.contains("PISTON") || name.contains("REPEATER")
                || name.contains("COMPARATOR") || name.contains("OBSERVER") || name.contains("HOPPER")) {
            return "redstone";
        }
        if (name.endsWith("_SWORD") || name.endsWith("_BOW") || name.equals("BOW") || name.equals("CROSSBOW")
                || name.equals("TRIDENT") || name.equals("MACE")) {
            return "weapons";
        }
        if (name.endsWith("_HELMET") || name.endsWith("_CHESTPLATE") || name.endsWith("_LEGGINGS")
                || name.endsWith("_BOOTS") || name.equals("SHIELD")) {
            return "armor";
        }
        if (name.endsWith("_PICKAXE") || name.endsWith("_AXE") || name.endsWith("_SHOVEL") || name.endsWith("_HOE")
                || name.equals("SHEARS") || name.equals("FISHING_ROD")) {
            return "tools";
        }
        // Runs before the food and block checks, so edible crops such as carrots, potatoes,
        // beetroot and wheat items (also baked potatoes and golden carrots) are filed under
        // farming, not food.
        if (name.contains("SEEDS") || name.contains("SAPLING") || name.contains("WHEAT") || name.contains("CARROT")
                || name.contains("POTATO") || name.contains("BEETROOT") || name.contains("SUGAR_CANE")) {
            return "farming";
        }
        if (type.isEdible()) return "food";
        if (type.isBlock()) return "blocks";
        return "misc";
    }

    /**
     * The term is matched as given against lowercased text, so a term with capitals never matches.
     * A null item or an empty term matches everything.
     */
    private static boolean auctionMatchesSearch(DataManager.AhItem ah, String term) {
        if (ah == null || ah.item == null || term == null || term.isEmpty()) return true;
        // Underscores become spaces, so "diamond sword" matches DIAMOND_SWORD.
        String matType = ah.item.getType().name().toLowerCase(java.util.Locale.ROOT).replace('_', ' ');
        if (matType.contains(term)) return true;
        // The name is null for players the server has never seen; those sellers are simply not
        // matched by name.
        String sellerName = Bukkit.getOfflinePlayer(ah.seller).getName();
        if (sellerName != null && sellerName.toLowerCase(java.util.Locale.ROOT).contains(term)) return true;
        org.bukkit.inventory.meta.ItemMeta meta = ah.item.getItemMeta();
        if (meta != null) {
            if (meta.hasDisplayName() && meta.getDisplayName().toLowerCase(java.util.Locale.ROOT).contains(term)) return true;
            if (meta.hasLore() && meta.getLore() != null) {
                for (String line : meta.getLore()) {
                    if (org.bukkit.ChatColor.stripColor(line).toLowerCase(java.util.Locale.ROOT).contains(term)) return true;
                }
            }
        }
        return false;
    }

    private static String formatAuctionTime(long millis) {
        long total = Math.max(0L, millis / 1000L);
        long days = total / 86400L;
        long hours = (total % 86400L) / 3600L;
        long minutes = (total % 3600L) / 60L;
        if (days > 0L) return days + "d " + hours + "h";
        if (hours > 0L) return hours + "h " + minutes + "m";
        // Anything under a minute, including zero or negative input, shows as "1m". For example,
        // 90061000 ms is 1d 1h 1m 1s and shows "1d 1h".
        return Math.max(1L, minutes) + "m";
    }

    public static void openStoryMenu(Player p, String job, JobSystem plugin) {
        // The title capitalises the first letter, so an empty job string throws here.
        Inventory gui = Bukkit.createInventory(new JobGuiHolder(GuiType.STORY, java.util.Map.of("job", job)), 27, Lang.getNoPrefix("gui_story") + " - " + job.substring(0, 1).toUpperCase() + job.substring(1));
        DataManager.JobPlayer jp = plugin.getDataManager().getJobPlayer(p.getUniqueId());

        int stage = jp.storyStage.getOrDefault(job, 0);
        int prog = jp.storyProgress.getOrDefault(job, 0);
        QuestManager.StoryQuest sq = plugin.getQuestManager().getStoryQuest(job, stage);

        if (sq != null) {
            // Progress at or past the requirement shows the stage as claimable. A null quest means
            // no stage exists at this index and the storyline counts as finished.
            if (prog >= sq.required) {
                gui.setItem(13, createGuiItem(Material.CHEST_MINECART, "§a" + sq.desc,
                        Arrays.asList("§7Status: §aAbgeschlossen!", "§eKlicke zum Einlösen!", "", "§7Belohnung: §a" + plugin.getEcon().format(sq.rewardMoney) + " & Item")
                ));
            } else {
                gui.setItem(13, createGuiItem(Material.FURNACE_MINECART, "§e" + sq.desc,
                        Arrays.asList("§7Fortschritt: §e" + prog + " / " + sq.required, "", "§7Belohnung: §a" + plugin.getEcon().format(sq.rewardMoney) + " & Item")
                ));
            }
        } else {
            gui.setItem(13, createGuiItem(Material.MINECART, "§aStoryline Abgeschlossen!",
                    Arrays.asList("§7Du hast alle Story-Quests", "§7für diesen Job gemeistert!")));
        }

        addBackButton(gui, plugin, 26);
        GuiPlaceholderUtil.open(p, gui);
    }

    public static void openJobQuitConfirm(Player p, String job, JobSystem plugin) {
        // The holder and the lore use the lowercase key, while the question line shows the
        // uppercase form.
        String normalizedJob = job.toLowerCase();
        String displayJob = job.toUpperCase();
        Inventory gui = Bukkit.createInventory(new JobGuiHolder(GuiType.JOB_QUIT_CONFIRM, java.util.Map.of("job", normalizedJob)), 27,
                Lang.getNoPrefix("gui_job_quit_confirm_title").replace("%job%", normalizedJob));
        // Panes fill every slot first; the buttons placed afterwards overwrite them.
        ItemStack bg = createGuiItem(Material.BLACK_STAINED_GLASS_PANE, " ");
        for (int i = 0; i < gui.getSize(); i++) gui.setItem(i, bg);

        gui.setItem(11, createGuiItem(Material.LIME_CONCRETE, Lang.getNoPrefix("job_quit_confirm_yes"),
                Arrays.asList(Lang.getNoPrefix("job_quit_confirm_yes_lore").replace("%job%", normalizedJob).split("\n"))));
        gui.setItem(15, createGuiItem(Material.RED_CONCRETE, Lang.getNoPrefix("job_quit_confirm_no"),
                Arrays.asList(Lang.getNoPrefix("job_quit_confirm_no_lore").split("\n"))));
        gui.setItem(13, createGuiItem(Material.BOOK,
                Lang.getNoPrefix("job_quit_confirm_question").replace("%job%", displayJob),
                Arrays.asList(Lang.getNoPrefix("job_quit_confirm_question_lore").replace("%job%", normalizedJob).split("\n"))));

        addBackButton(gui, plugin, 22);
        GuiPlaceholderUtil.open(p, gui);
    }

    public static void openAdminInspect(Player admin, OfflinePlayer target, JobSystem plugin) {
        Inventory gui = Bukkit.createInventory(new JobGuiHolder(GuiType.ADMIN_INSPECT, java.util.Map.of("target", target.getUniqueId().toString())), 54,
                "§4Admin Inspect - " + (target.getName() != null ? target.getName() : target.getUniqueId())
        );

        DataManager dm = plugin.getDataManager();
        DataManager.JobPlayer jp = dm.getJobPlayer(target.getUniqueId());

        ItemStack bg = createGuiItem(Material.BLACK_STAINED_GLASS_PANE, " ");
        for (int i = 0; i < gui.getSize(); i++) gui.setItem(i, bg);

        // Kopf des Spielers
        gui.setItem(4, createGuiItem(Material.PLAYER_HEAD,
                "§e" + (target.getName() != null ? target.getName() : target.getUniqueId().toString()),
                Arrays.asList(
                        "§7UUID: §f" + target.getUniqueId(),
                        "§7Company: §b" + (jp.company.isEmpty() ? "-" : jp.company),
                        "§7Bank: §a" + plugin.getEcon().format(plugin.getBankManager().getBalance(target.getUniqueId())),
                        "§7Daily Streak: §e" + jp.dailyStreak,
                        "§7Last Daily: §e" + (jp.lastDailyClaim.isEmpty() ? "-" : jp.lastDailyClaim)
                )
        ));

        // Jobs (Slots 10-16, 19-20)
        int[] jobSlots = {10, 11, 12, 13, 14, 15, 16, 19, 20};
        int idx = 0;
        for (JobDefinition jobDef : JobRegistry.jobs()) {
            // Only nine slots exist, so any jobs past the ninth in registry order are not shown.
            if (idx >= jobSlots.length) break;
            String job = jobDef.key();
            int xp = jp.jobs.getOrDefault(job, 0);
            int lvl = dm.getLevel(xp);
            int prestige = jp.prestige.getOrDefault(job, 0);
            // Players with no skill entry for the job show six zeros.
            int[] skills = jp.skills.getOrDefault(job, new int[]{0,0,0,0,0,0});
            
            List<String> lore = new ArrayList<>();
            // "Active" depends on the key being present, while XP defaults to 0, so an inactive
            // job still shows level and XP values.
            lore.add("§7Active: " + (jp.jobs.containsKey(job) ? "§aYes" : "§cNo"));
            lore.add("§7Level: §e" + lvl);
            lore.add("§7XP: §e" + xp);
            lore.add("§7Prestige: §d" + prestige);
            lore.add("§7Skills: §f" + Arrays.toString(skills));
            // Talents are stored as "job:..." strings, so the count is by key prefix.
            long talentCount = jp.prestigeTalents.stream().filter(t -> t.startsWith(job + ":")).count();
            lore.add("§7Prestige Talents: §d" + talentCount);
            
            if (job.equals("explorer")) {
                lore.add("§7Discovered Chunks: §a" + jp.exploredChunks.size());
            }

            gui.setItem(jobSlots[idx++], createJobIcon(plugin, jobDef, "§b" + job.toUpperCase(), lore));
        }

        // Quest / Security Info
        int questProgress = 0;
        QuestManager.MissionProfile missionProfile = plugin.getQuestManager().getProfile(target.getUniqueId());
        // Daily and weekly progress are summed into one total.
        for (var m : missionProfile.daily()) questProgress += m.progress();
        for (var m : missionProfile.weekly()) questProgress += m.progress();

        gui.setItem(40, createGuiItem(Material.WRITABLE_BOOK, "§6Quest / Security Info", Arrays.asList(
                "§7Total Quest Progress: §e" + questProgress,
                "§7Claimed Milestones: §e" + jp.claimedMilestones.size(),
                "§7Claimed BattlePass: §e" + jp.claimedBattlePass.size(),
                "§7Check logs/jobs.log for recent earnings.",
                "§7Check logs/admin-actions.log for admin changes."
        )));

        addBackButton(gui, plugin, 49);
        GuiPlaceholderUtil.open(admin, gui);
    }

    public static void openAlchemySellMenu(Player player, JobSystem plugin) {
        Inventory gui = Bukkit.createInventory(new JobGuiHolder(GuiType.ALCHEMIST_SELL), 27, Lang.getNoPrefix("gui_alchemist_sell"));
        ItemStack bg = createGuiItem(Material.BLACK_STAINED_GLASS_PANE, " ");
        for (int i = 0; i < gui.getSize(); i++) gui.setItem(i, bg);

        gui.setItem(11, createGuiItem(Material.POTION, Lang.getNoPrefix("item_alchemist_sell_info"),
                Arrays.asList(Lang.getNoPrefix("item_alchemist_sell_info_lore").split("\n"))));
        gui.setItem(13, createGuiItem(Material.EMERALD, Lang.getNoPrefix("item_alchemist_sell_all"),
                Arrays.asList(Lang.getNoPrefix("item_alchemist_sell_all_lore").split("\n"))));
        gui.setItem(15, createGuiItem(Material.BREWING_STAND, Lang.getNoPrefix("item_alchemist_sell_values"),
                Arrays.asList(Lang.getNoPrefix("item_alchemist_sell_values_lore").split("\n"))));

        addBackButton(gui, plugin, 26);
        GuiPlaceholderUtil.open(player, gui);
    }

    public static void addBackButton(Inventory gui, JobSystem plugin, int slot) {
        // Out-of-range slots are ignored silently, so a caller may pass a slot beyond a small
        // inventory without an exception.
        if (slot < 0 || slot >= gui.getSize()) return;
        gui.setItem(slot, createBackItem(plugin));
    }

    public static ItemStack createBackItem(JobSystem plugin) {
        ItemStack item = createGuiItem(Material.ARROW, Lang.getNoPrefix("gui_nav_back"), java.util.Collections.singletonList(Lang.getNoPrefix("gui_nav_back_lore")));
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            // The byte tag marks the button independently of its translated name, so click
            // handling can recognise it in any language.
            meta.getPersistentDataContainer().set(new org.bukkit.NamespacedKey(plugin, "gui_back"), org.bukkit.persistence.PersistentDataType.BYTE, (byte) 1);
            item.setItemMeta(meta);
        }
        return item;
    }

    // ══════════════════════════════════════════════
    // GUI HELPERS
    // ══════════════════════════════════════════════

    public static ItemStack createActionItem(JobSystem plugin, Material material, String name, String action, String... lore) {
        return createActionItem(plugin, material, name, action, lore == null ? java.util.Collections.emptyList() : Arrays.asList(lore));
    }

    public static ItemStack createActionItem(JobSystem plugin, Material material, String name, String action, List<String> lore) {
        ItemStack item = createGuiItem(material, name, lore);
        ItemMeta meta = item.getItemMeta();
        // A null or blank action leaves the item untagged, and getAction then returns null for it.
        if (meta != null && action != null && !action.isBlank()) {
            meta.getPersistentDataContainer().set(new org.bukkit.NamespacedKey(plugin, "gui_action"), org.bukkit.persistence.PersistentDataType.STRING, action);
            item.setItemMeta(meta);
        }
        return item;
    }

    public static String getAction(JobSystem plugin, ItemStack item) {
        // Returns null for items without meta or without the action tag.
        if (item == null || !item.hasItemMeta()) return null;
        return item.getItemMeta().getPersistentDataContainer().get(new org.bukkit.NamespacedKey(plugin, "gui_action"), org.bukkit.persistence.PersistentDataType.STRING);
    }

    public static ItemStack createGuiItem(Material mat, String name, String... lore) {
        return createGuiItem(mat, name, lore == null ? java.util.Collections.emptyList() : Arrays.asList(lore));
    }

    public static ItemStack createGuiItem(Material mat, String name, List<String> lore) {
        ItemStack item = new ItemStack(mat);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(normalizeGuiText(name));
            List<String> normalizedLore = normalizeGuiLore(lore);
            // Empty lore is not set, so the item keeps no lore instead of receiving an empty list.
            if (!normalizedLore.isEmpty()) meta.setLore(normalizedLore);
            meta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES, ItemFlag.HIDE_ENCHANTS, ItemFlag.HIDE_UNBREAKABLE,
                    ItemFlag.HIDE_DESTROYS, ItemFlag.HIDE_PLACED_ON, ItemFlag.HIDE_DYE, ItemFlag.HIDE_ARMOR_TRIM);
            // Looked up by name because Enum.valueOf throws IllegalArgumentException when the
            // running API lacks the constant; such flags are skipped rather than failing the whole
            // item.
            for (String optionalFlag : new String[]{"HIDE_ADDITIONAL_TOOLTIP", "HIDE_POTION_EFFECTS"}) {
                try {
                    meta.addItemFlags(ItemFlag.valueOf(optionalFlag));
                } catch (IllegalArgumentException ignored) {}
            }
            item.setItemMeta(meta);
        }
        return item;
    }

    private static String normalizeGuiText(String text) {
        if (text == null) return "";
        // A display name has one line, so a literal backslash-n becomes a space. A null name gives
        // "".
        return Lang.parseToLegacy(text.replace("\\n", " "));
    }

    private static List<String> normalizeGuiLore(List<String> lore) {
        if (lore == null || lore.isEmpty()) return java.util.Collections.emptyList();
        List<String> out = new ArrayList<>();
        for (String line : lore) {
            if (line == null) continue;
            // CRLF and lone CR become LF first, so the split yields no stray carriage returns.
            String normalized = line.replace("\r\n", "\n").replace("\r", "\n");
            // The pattern splits on a literal backslash-n as well as a real newline. The -1 limit
            // keeps empty parts, so "a\n\nb" gives three lines "a", "", "b" and blank spacer lines
            // survive.
            for (String part : normalized.split("(?:\\\\n|\n)", -1)) {
                out.add(Lang.parseToLegacy(part));
            }
        }
        return out;
    }

    private static String formatApprovalPercent(double percent) {
        // NaN, infinities and negative values show the "not available" text. Values above 100 are
        // clamped, so 150 shows "100.0%".
        if (!Double.isFinite(percent) || percent < 0.0) return Lang.getNoPrefix("mayor_approval_not_available");
        // Locale.US keeps the decimal point a dot whatever the server locale is.
        return String.format(java.util.Locale.US, "%.1f%%", Math.max(0.0, Math.min(100.0, percent)));
    }

    private static String formatPolicyPercent(double percent) {
        // The input is a fraction, so 0.125 shows "12.5%".
        return String.format(java.util.Locale.US, "%.1f%%", percent * 100.0);
    }

    /**
     * Always signed, so 0.05 shows "+5.0%" and -0.05 shows "-5.0%".
     */
    private static String formatSignedPolicyPercent(double percent) { return String.format(java.util.Locale.US, "%+.1f%%", percent * 100.0); }

    /**
     * For example, 1.5 shows "x1.50".
     */
    private static String formatPolicyMultiplier(double multiplier) { return String.format(java.util.Locale.US, "x%.2f", multiplier); }

    private static String formatHistoryDate(long timestamp) {
        // Zero or negative timestamps show the "unknown" text. Other values are formatted in the
        // server's default time zone.
        if (timestamp <= 0) return Lang.getNoPrefix("mayor_history_unknown");
        return java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")
                .withZone(java.time.ZoneId.systemDefault())
                .format(java.time.Instant.ofEpochMilli(timestamp));
    }

    private static String formatHistoryDuration(long start, long end) {
        // End before start counts as zero. Unlike the auction timer, this can show "0m". For
        // example, 90000000 ms is 1500 minutes, which shows "1d 1h".
        long millis = Math.max(0, end - start);
        long minutes = millis / 60000L;
        long days = minutes / (60L * 24L);
        long hours = (minutes % (60L * 24L)) / 60L;
        long mins = minutes % 60L;
        if (days > 0) return days + "d " + hours + "h";
        if (hours > 0) return hours + "h " + mins + "m";
        return mins + "m";
    }

    private static int safeInventorySize(int size, int fallback) {
        // Bukkit chest inventories need a multiple of 9 from 9 to 54. An invalid size uses the
        // fallback, and an invalid fallback becomes 54; for example, 30 with fallback 27 gives 27.
        if (size < 9 || size > 54 || size % 9 != 0) return fallback >= 9 && fallback <= 54 && fallback % 9 == 0 ? fallback : 54;
        return size;
    }
}
