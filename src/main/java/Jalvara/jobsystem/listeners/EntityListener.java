/*
 * Reacts to entity deaths and spawner spawns for the job system. A mob killed by a player passes
 * the anti-exploit checks, is counted in statistics and rewarded as a Hunter action keyed by mob
 * type, and only an accepted reward advances the Hunter quest and rolls bonus drops. A player
 * dying during an active smuggle is handed to the smuggle manager and drops a stolen-goods shulker
 * item, while spawner-spawned entities get from_spawner metadata.
 */
package Jalvara.jobsystem.listeners;

import Jalvara.jobsystem.JobSystem;
import Jalvara.jobsystem.commands.JobCommand;
import Jalvara.jobsystem.managers.DataManager;
import Jalvara.jobsystem.utils.Lang;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.entity.SpawnerSpawnEvent;
import org.bukkit.metadata.FixedMetadataValue;

/**
 * Handles entity-related job actions like Hunter (entity kills).
 */
public class EntityListener implements Listener {

    private final JobSystem plugin;

    public EntityListener(JobSystem plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onEntityDeath(org.bukkit.event.entity.EntityDeathEvent event) {
        // Solo recompensar si hay un asesino y el mob es recompensable
        if (event.getEntity().getKiller() == null || !plugin.getAntiExploitManager().canRewardMob(event.getEntity())) {
            return;
        }
        // No recompensar por matar jugadores
        if (event.getEntity() instanceof Player) {
            return;
        }

        Player p = event.getEntity().getKiller();
        if (!plugin.getAntiExploitManager().canRewardPlayer(p)) {
            return;
        }
        String mobName = event.getEntity().getType().name();
        // The kill is counted before the job action, so statistics include kills that
        // processJobAction later rejects.
        if (plugin.getStatisticsManager() != null) {
            plugin.getStatisticsManager().recordMobKill(p, 1);
        }

        // Intenta buscar una recompensa especifica por el nombre del mob (Ej: "mobs.ZOMBIE")
        // Si no existe en la configuracion del trabajo, usa la recompensa "ANY" (Ej: "mobs.ANY")
        String rewardPath = plugin.getDataManager().jobConfigs.get("hunter") != null && plugin.getDataManager().jobConfigs.get("hunter").contains("mobs." + mobName) ? "mobs." + mobName : "mobs.ANY";

        boolean accepted = plugin.getDataManager().processJobAction(p, "hunter", rewardPath, 1);
        if (!accepted) {
            return;
        }
        if (plugin.getQuestManager() != null) {
            plugin.getQuestManager().updateQuest(p, "hunter", "KILL", 1);
        }

        // Habilidad Magica: Probabilidad de soltar oro extra escalado por nivel
        DataManager.JobPlayer jp = plugin.getDataManager().getJobPlayer(p.getUniqueId());
        // Index 2 of the hunter skill array is read; the default array gives 0 for players without
        // a hunter entry. Each level adds five percent, e.g. level 3 means nextInt(100) < 15, a
        // 15% chance of 3 gold nuggets, and level 20 or more always drops.
        int magicSkillHunter = jp.skills.getOrDefault("hunter",new int[]{0,0,0})[2];
        if (magicSkillHunter > 0) {
            if (java.util.concurrent.ThreadLocalRandom.current().nextInt(100) < (magicSkillHunter * 5)) {
                event.getEntity().getWorld().dropItemNaturally(event.getEntity().getLocation(), new org.bukkit.inventory.ItemStack(org.bukkit.Material.GOLD_NUGGET, magicSkillHunter));
            }
        }

        double doubleDropChance = plugin.getPrestigeTalentManager().getDoubleDropChance(p.getUniqueId(), "hunter");
        if (doubleDropChance > 0 && java.util.concurrent.ThreadLocalRandom.current().nextDouble() < doubleDropChance) {
            // The event's own drops still fall, and a clone of each is spawned beside them, so the
            // loot is doubled.
            event.getDrops().forEach(drop -> event.getEntity().getWorld().dropItemNaturally(event.getEntity().getLocation(), drop.clone()));
        }

        plugin.getPrestigeTalentManager().rollRareDrop(p.getUniqueId(), "hunter").ifPresent(talent ->
                event.getEntity().getWorld().dropItemNaturally(event.getEntity().getLocation(), new org.bukkit.inventory.ItemStack(talent.rareDrop()))
        );
    }

    @EventHandler
    public void onDeath(PlayerDeathEvent event) {
        Player player = event.getEntity();

        if (!plugin.getSmuggleManager().isActive(player)) return;

        plugin.getSmuggleManager().handleDeath(player);
        // handleDeath runs before the shulker item, named by the msg_stolen_goods text, is dropped
        // where the player died.
        player.getWorld().dropItem(player.getLocation(), JobCommand.createGuiItem(Material.SHULKER_BOX, 
            Lang.getNoPrefix("msg_stolen_goods")));
    }

    @EventHandler
    public void onSpawnerSpawn(SpawnerSpawnEvent event) {
        // The value is always true and owned by this plugin, so the key's presence alone marks a
        // spawner-spawned entity.
        event.getEntity().setMetadata("from_spawner", new FixedMetadataValue(plugin, true));
    }
}
