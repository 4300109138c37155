/*
 * Pays block-based job rewards and tracks player-placed blocks so they cannot be farmed. Placing a
 * tracked block marks its position, and breaking a marked position clears the mark and pays
 * nothing; piston moves carry the marks to the blocks' new positions. Placing pays the builder job
 * for configured blocks or solid, non-technical ones. Breaking first applies the miner auto-smelt
 * and lumberjack timber perks. It then picks a single job among those the player holds whose
 * config lists the block, pays it, and rolls prestige double and rare drops, the farmer bonus crop
 * and quest progress.
 */
package Jalvara.jobsystem.listeners;

import Jalvara.jobsystem.JobSystem;
import Jalvara.jobsystem.managers.DataManager;
import Jalvara.jobsystem.model.JobRegistry;
import Jalvara.jobsystem.position.BlockPosition;
import Jalvara.jobsystem.protection.EventProtectionHook;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.Tag;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPistonExtendEvent;
import org.bukkit.event.block.BlockPistonRetractEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.inventory.ItemStack;

public class BlockListener implements Listener {
    private final JobSystem plugin;

    public BlockListener(JobSystem plugin) { this.plugin = plugin; }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBlockPlace(BlockPlaceEvent event) {
        // Crops with Ageable data and saplings are skipped entirely, with no mark and no builder
        // pay, so planting does not block the later harvest reward.
        if (event.getBlock().getBlockData() instanceof org.bukkit.block.data.Ageable || event.getBlock().getType().name().contains("SAPLING")) return;
        // Marking happens before the anti-exploit check, so a placement that earns no builder
        // reward still blocks a later break reward at that spot.
        if (plugin.getDataManager().isRewardTrackedBlock(event.getBlock().getType())) plugin.getDataManager().markPlacedBlock(BlockPosition.from(event.getBlock()));
        if (!plugin.getAntiExploitManager().canRewardPlace(event.getPlayer(), event.getBlock())) return;
        String builderPath = "blocks." + event.getBlock().getType().name();
        if (!isBuilderRewardableBlock(event.getBlock().getType(), builderPath)) return;

        boolean rewarded = plugin.getDataManager().processJobAction(event.getPlayer(), "builder", builderPath, 1, "PLACE");
        if (rewarded && plugin.getQuestManager() != null) {
            plugin.getQuestManager().updateQuest(event.getPlayer(), "builder", "PLACE", 1);
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onBlockBreak(BlockBreakEvent event) {
        if (EventProtectionHook.isProtectionCheck()) return;
        Player p = event.getPlayer(); Block b = event.getBlock(); BlockPosition loc = BlockPosition.from(b);
        // removePlacedBlock returns true only for a marked position and clears the mark, so each
        // placement cancels exactly one break reward there.
        if (plugin.getDataManager().removePlacedBlock(loc)) return;
        if (!plugin.getAntiExploitManager().canRewardPlayer(p)) return;
        if (!plugin.getAntiExploitManager().canRewardConfirmedBlockBreak(p, b)) return;
        // Statistics are recorded before any job is resolved, so the break counts even when no job
        // pays.
        if (plugin.getStatisticsManager()!=null) plugin.getStatisticsManager().recordBlockBreak(p,1);
        String blockName = b.getType().name(); DataManager.JobPlayer jp = plugin.getDataManager().getJobPlayer(p.getUniqueId());
        // Skill arrays default to six zeros. Index 2 is the value read for the miner, lumberjack
        // and farmer perks.
        int magicSkillMiner = jp.skills.getOrDefault("miner", new int[]{0,0,0,0,0,0})[2];
        int magicSkillHolz = jp.skills.getOrDefault("lumberjack", new int[]{0,0,0,0,0,0})[2];
        if (blockName.endsWith("_ORE") && plugin.getDataManager().isJobLevel(p,"miner",30)) {
            // The chance is a percentage: the setting (default 25), plus 2 per skill point, plus
            // the prestige chance converted from a fraction. For example, skill 3 and prestige
            // 0.05 give 25 + 6 + 5 = 36, so nextInt(100) < 36 fires 36% of the time.
            int chance=plugin.getConfigManager().getSettings().getInt("perks.auto-smelt-chance",25) + (magicSkillMiner*2) + (int)Math.round(plugin.getPrestigeTalentManager().getAutoSmeltChance(p.getUniqueId(), "miner") * 100D);
            if(ThreadLocalRandom.current().nextInt(100)<chance) {
                // Matched by substring, so deepslate variants count too. Other ores return null
                // and keep their normal drops.
                Material drop= blockName.contains("IRON")?Material.IRON_INGOT: blockName.contains("GOLD")?Material.GOLD_INGOT: blockName.contains("COPPER")?Material.COPPER_INGOT:null;
                // An empty getDrops result means the held tool cannot harvest the block, and then
                // nothing is replaced. Otherwise the normal drops are suppressed and exactly one
                // ingot is dropped.
                if(drop!=null && !b.getDrops(p.getInventory().getItemInMainHand(), p).isEmpty()){event.setDropItems(false); b.getWorld().dropItemNaturally(b.getLocation(),new ItemStack(drop)); b.getWorld().playSound(b.getLocation(), Sound.BLOCK_FIRE_EXTINGUISH,1,1);}
            }
        }
        if (Tag.LOGS.isTagged(b.getType()) && plugin.getDataManager().isJobLevel(p,"lumberjack",40)) {
            // Needs lumberjack level 40; the chance is the setting (default 20) plus 2 per skill
            // point.
            int chance = plugin.getConfigManager().getSettings().getInt("perks.timber-chance",20) + (magicSkillHolz*2);
            if (ThreadLocalRandom.current().nextInt(100)<chance) {
                // Checks up to seven blocks straight above and stops at the first non-log or at a
                // log the protection manager refuses.
                for(int i=1;i<8;i++) {
                    Block up=b.getRelative(0,i,0); Material upType=up.getType();
                    if(Tag.LOGS.isTagged(upType) && plugin.getProtectionManager().canBreak(p,up)) {
                        // A player-placed log is still broken and its mark cleared, but it pays
                        // nothing.
                        boolean wasPlayerPlaced = plugin.getDataManager().removePlacedBlock(BlockPosition.from(up));
                        up.breakNaturally(p.getInventory().getItemInMainHand());
                        if (!wasPlayerPlaced) {
                            String timberPath = "blocks." + upType.name();
                            // Each extra log is paid directly as a lumberjack BREAK when the
                            // lumberjack config lists its type, without going through
                            // resolveBreakRewardJob.
                            if (plugin.getDataManager().jobConfigs.get("lumberjack") != null && plugin.getDataManager().jobConfigs.get("lumberjack").contains(timberPath)) {
                                if (plugin.getStatisticsManager() != null) plugin.getStatisticsManager().recordBlockBreak(p, 1);
                                boolean rewarded = plugin.getDataManager().processJobAction(p, "lumberjack", timberPath, 1, "BREAK");
                                if (rewarded && plugin.getQuestManager() != null) {
                                    plugin.getQuestManager().updateQuest(p, "lumberjack", "BREAK", 1);
                                }
                            }
                        }
                    }
                    else break;
                }
            }
        }
        // Crops that are not fully grown stop here, after the perks and statistics but before any
        // job reward.
        String path = "blocks."+blockName; if(b.getBlockData() instanceof org.bukkit.block.data.Ageable a && a.getAge()!=a.getMaximumAge()) return;
        // A null result means no job the player holds lists this block.
        String job = resolveBreakRewardJob(p, b, path); if (job == null) return;
        boolean rewarded = plugin.getDataManager().processJobAction(p,job,path,1,"BREAK");
        // Double drops, rare drops, farmer bonuses and quest progress all require an accepted
        // reward.
        if (!rewarded) return;

        // The chance is a fraction compared with nextDouble, so 0.1 means 10%. The extra drops are
        // a second copy of the normal drops for the held item.
        double doubleDropChance = plugin.getPrestigeTalentManager().getDoubleDropChance(p.getUniqueId(), job);
        if (doubleDropChance > 0D && ThreadLocalRandom.current().nextDouble() < doubleDropChance) {
            b.getDrops(p.getInventory().getItemInMainHand(), p).forEach(item -> b.getWorld().dropItemNaturally(b.getLocation(), item));
        }
        plugin.getPrestigeTalentManager().rollRareDrop(p.getUniqueId(), job).ifPresent(talent -> b.getWorld().dropItemNaturally(b.getLocation(), new ItemStack(talent.rareDrop())));
        if(b.getBlockData() instanceof org.bukkit.block.data.Ageable) {
            int magicSkillFarmer=jp.skills.getOrDefault("farmer", new int[]{0,0,0,0,0,0})[2];
            // Crops whose block and item materials differ are mapped to their item; other Ageable
            // blocks drop their own block material.
            Material bonus = switch (b.getType()) { case CARROTS -> Material.CARROT; case POTATOES -> Material.POTATO; case BEETROOTS -> Material.BEETROOT; case COCOA -> Material.COCOA_BEANS; default -> b.getType(); };
            // 5% per skill point; for example, skill 4 gives nextInt(100) < 20.
            if(magicSkillFarmer>0 && ThreadLocalRandom.current().nextInt(100)<(magicSkillFarmer*5)) b.getWorld().dropItemNaturally(b.getLocation(),new ItemStack(bonus));
        }
        if (plugin.getQuestManager()!=null) plugin.getQuestManager().updateQuest(p,job, "BREAK",1);
    }

    /**
     * A block listed in the builder config is accepted even if not solid. Otherwise it must be
     * solid, must avoid the listed materials, and its name must contain none of the substrings.
     * Because these are substring tests, REDSTONE_BLOCK, for example, is also excluded.
     */
    private boolean isBuilderRewardableBlock(Material type, String path) {
        if (type == null || !type.isBlock() || type.isAir()) return false;
        if (plugin.getDataManager().jobConfigs.get("builder") != null && plugin.getDataManager().jobConfigs.get("builder").contains(path)) return true;
        if (!type.isSolid()) return false;
        String name = type.name();
        return !name.contains("BUTTON") && !name.contains("PRESSURE_PLATE") && !name.contains("SIGN") && !name.contains("DOOR")
                && !name.contains("TRAPDOOR") && !name.contains("FENCE_GATE") && !name.contains("RAIL") && !name.contains("REDSTONE")
                && !name.contains("REPEATER") && !name.contains("COMPARATOR") && !name.contains("TORCH") && !name.contains("FIRE")
                && !name.contains("TNT") && !name.contains("SPAWNER") && type != Material.BEDROCK && type != Material.BARRIER
                && type != Material.COMMAND_BLOCK && type != Material.CHAIN_COMMAND_BLOCK && type != Material.REPEATING_COMMAND_BLOCK
                && type != Material.STRUCTURE_BLOCK && type != Material.JIGSAW;
    }


    /**
     * Candidates are the jobs the player holds whose config contains the path, in JobRegistry.keys
     * order, and a single candidate wins outright. Ties go first to the job suited to the block
     * kind, then to the priority list. For example, a log listed by both lumberjack and builder
     * goes to lumberjack.
     */
    private String resolveBreakRewardJob(Player player, Block block, String path) {
        List<String> configuredPriority = plugin.getConfigManager().getSettings().getStringList("reward.block-job-priority");
        // Configured names are lowercased; the built-in order applies only when the setting is
        // empty.
        List<String> priority = configuredPriority.isEmpty() ? List.of("digger", "farmer", "lumberjack", "miner", "builder") : configuredPriority.stream().map(String::toLowerCase).toList();
        List<String> matches = new ArrayList<>();
        DataManager.JobPlayer jobPlayer = plugin.getDataManager().getJobPlayer(player.getUniqueId());
        for (String job : JobRegistry.keys()) {
            if (jobPlayer.jobs.containsKey(job) && plugin.getDataManager().jobConfigs.get(job) != null && plugin.getDataManager().jobConfigs.get(job).contains(path)) matches.add(job);
        }
        if (matches.isEmpty()) return null;
        if (matches.size() == 1) return matches.get(0);

        Material type = block.getType();
        if (block.getBlockData() instanceof org.bukkit.block.data.Ageable) return matches.contains("farmer") ? "farmer" : firstByPriority(matches, priority);
        if (Tag.LOGS.isTagged(type)) return matches.contains("lumberjack") ? "lumberjack" : firstByPriority(matches, priority);
        // Digger and miner are preferred only when they matched. SANDSTONE contains both SAND and
        // STONE, and digger wins because it is checked first.
        if (isDiggerMaterial(type) && matches.contains("digger")) return "digger";
        if (isMinerMaterial(type) && matches.contains("miner")) return "miner";
        return firstByPriority(matches, priority);
    }


    /**
     * Jobs missing from the priority list rank as Integer.MAX_VALUE. On equal ranks the earlier
     * match is kept, so if none is listed the first match in registry order wins.
     */
    private String firstByPriority(List<String> matches, List<String> priority) {
        return matches.stream().min(Comparator.comparingInt(job -> {
            int index = priority.indexOf(job);
            return index < 0 ? Integer.MAX_VALUE : index;
        })).orElse(matches.get(0));
    }

    /**
     * Uses substring tests on the material name, so variants such as COARSE_DIRT or RED_SAND also
     * match.
     */
    private boolean isDiggerMaterial(Material type) {
        String name = type.name();
        return name.contains("DIRT") || name.contains("SAND") || name.contains("GRAVEL") || name.contains("CLAY") || name.contains("MUD") || name.contains("TERRACOTTA");
    }

    /**
     * Uses substring tests, so any material whose name contains STONE, such as COBBLESTONE,
     * counts.
     */
    private boolean isMinerMaterial(Material type) {
        String name = type.name();
        return name.contains("ORE") || name.contains("STONE") || name.contains("DEEPSLATE") || name.contains("NETHERRACK") || name.contains("BASALT") || name.contains("TUFF") || name.contains("BLACKSTONE");
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onPistonExtend(BlockPistonExtendEvent event) {
        // Destinations are collected first and marked only after every source is cleared.
        // Otherwise, clearing a later block's source could erase a mark just moved onto that same
        // position.
        List<BlockPosition> destinations = new ArrayList<>();
        for (Block block : event.getBlocks()) {
            if (plugin.getDataManager().isRewardTrackedBlock(block.getType())) {
                // The new position is one block along the piston direction.
                destinations.add(BlockPosition.from(block.getRelative(event.getDirection())));
            }
            plugin.getDataManager().removePlacedBlock(BlockPosition.from(block));
        }
        for (BlockPosition target : destinations) plugin.getDataManager().markPlacedBlock(target);
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onPistonRetract(BlockPistonRetractEvent event) {
        // Uses the same two-pass move as extension, shifting each tracked block's mark one block
        // along event.getDirection().
        List<BlockPosition> destinations = new ArrayList<>();
        for (Block block : event.getBlocks()) {
            if (plugin.getDataManager().isRewardTrackedBlock(block.getType())) {
                destinations.add(BlockPosition.from(block.getRelative(event.getDirection())));
            }
            plugin.getDataManager().removePlacedBlock(BlockPosition.from(block));
        }
        for (BlockPosition target : destinations) plugin.getDataManager().markPlacedBlock(target);
    }
}
