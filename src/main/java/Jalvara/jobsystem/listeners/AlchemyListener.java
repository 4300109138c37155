/*
 * Pays alchemist job rewards for brewing and throwing potions. Clicking a brewing stand records
 * the player and time under the stand's position, and a later brew at that position is credited to
 * that player if the record is recent enough, the player is online, holds the alchemist job and
 * passes the anti-exploit check. Each potion is priced from the "potions." section of the
 * alchemist config, with multipliers for strong, extended, splash or lingering variants, and the
 * brewing ingredient can earn its own reward. Thrown potions get the same potion pricing plus a
 * throw action, and any accepted reward advances an alchemist quest.
 */
package Jalvara.jobsystem.listeners;

import Jalvara.jobsystem.JobSystem;
import Jalvara.jobsystem.managers.DataManager;
import Jalvara.jobsystem.position.BlockPosition;
import Jalvara.jobsystem.utils.PotionUtil;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.entity.ThrownPotion;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.ProjectileLaunchEvent;
import org.bukkit.event.inventory.BrewEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.ItemStack;

public class AlchemyListener implements Listener {
    private static final String JOB = "alchemist";
    private final JobSystem plugin;
    /**
     * Keyed by stand position; each click replaces the earlier entry, so the most recent clicker
     * at a stand is the one credited for its next brew.
     */
    private final Map<BlockPosition, BrewerSession> lastBrewers = new HashMap<>();

    public AlchemyListener(JobSystem plugin) { this.plugin = plugin; }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBrewingStandInteract(PlayerInteractEvent event) {
        Block clicked = event.getClickedBlock();
        if (clicked == null || clicked.getType() != Material.BREWING_STAND) return;
        // Recorded for any player, with or without the alchemist job; the job is checked only when
        // the brew happens.
        lastBrewers.put(BlockPosition.from(clicked), new BrewerSession(event.getPlayer().getUniqueId(), System.currentTimeMillis()));
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBrew(BrewEvent event) {
        BrewerSession session = lastBrewers.get(BlockPosition.from(event.getBlock()));
        if (session == null) return;
        // The session window is clamped to 1..525600 minutes, with a default of 10. For example, a
        // configured 0 becomes 1 minute, so a brew finishing more than 60,000 ms after the click
        // earns nothing.
        long maxAgeMinutes = Math.max(1L, Math.min(525600L, alchemistLong("brewer-session-minutes", 10L)));
        long maxAgeMillis = maxAgeMinutes * 60_000L;
        if (System.currentTimeMillis() - session.lastInteraction() > maxAgeMillis) return;
        // An offline player gives null here, so nothing is paid to someone who has left since
        // clicking.
        Player player = Bukkit.getPlayer(session.playerId());
        if (player == null) return;
        DataManager.JobPlayer jobPlayer = plugin.getDataManager().getJobPlayer(session.playerId());
        if (!jobPlayer.jobs.containsKey(JOB)) return;
        if (!plugin.getAntiExploitManager().canRewardPlayer(player)) return;

        int rewardedPotions = 0;
        boolean acceptedBrewReward = false;
        // Each result stack is priced on its own. rewardedPotions adds each accepted stack's
        // amount, at least 1, so three accepted single potions give 3 quest progress.
        for (ItemStack result : brewResults(event)) {
            if (!PotionUtil.isPotion(result)) continue;
            boolean accepted = rewardPotion(player, result, "brew");
            if (accepted) {
                rewardedPotions += Math.max(1, result.getAmount());
                acceptedBrewReward = true;
            }
        }

        // Fallback when no result matched a configured potion: one generic actions.brew reward is
        // tried, so brewing unlisted potions can still pay and count.
        if (!acceptedBrewReward) {
            acceptedBrewReward = plugin.getDataManager().processJobAction(player, JOB, "actions.brew", 1, "BREW");
        }

        ItemStack ingredient = brewIngredient(event);
        YamlConfiguration config = plugin.getDataManager().jobConfigs.get(JOB);
        // The ingredient reward is independent of the potion rewards and never affects quest
        // progress. An ingredient-specific path takes precedence over the generic rare-ingredient
        // action.
        if (config != null && ingredient != null && ingredient.getType() != Material.AIR) {
            String ingredientPath = "ingredients." + PotionUtil.materialKey(ingredient);
            if (config.contains(ingredientPath)) {
                plugin.getRewardService().process(player, JOB, ingredientPath, 1);
            } else if (config.contains("actions.rare-ingredient")) {
                plugin.getRewardService().process(player, JOB, "actions.rare-ingredient", 1);
            }
        }

        if (acceptedBrewReward) {
            // Ensures at least 1 progress when only the fallback action was accepted and
            // rewardedPotions is still 0.
            updateAlchemistQuest(player, "BREW", Math.max(1, rewardedPotions));
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPotionThrow(ProjectileLaunchEvent event) {
        Projectile projectile = event.getEntity();
        if (!(projectile instanceof ThrownPotion potion)) return;
        if (!(projectile.getShooter() instanceof Player player)) return;

        DataManager.JobPlayer jobPlayer = plugin.getDataManager().getJobPlayer(player.getUniqueId());
        if (!jobPlayer.jobs.containsKey(JOB)) return;

        ItemStack item = potion.getItem();
        if (!PotionUtil.isPotion(item)) return;
        if (!plugin.getAntiExploitManager().canRewardPlayer(player)) return;

        boolean potionRewarded = rewardPotion(player, item, "throw");
        // The throw action is processed whatever the potion reward returned, so both can pay for
        // one throw.
        boolean actionRewarded = plugin.getDataManager().processJobAction(player, JOB, throwActionPath(item), 1);
        if (potionRewarded || actionRewarded) {
            updateAlchemistQuest(player, "POTION", 1);
        }
    }

    /**
     * Returns true if either the potion's base reward or, for brews, the per-amount actions.brew
     * action was accepted. Multipliers stack multiplicatively. With defaults, a strong extended
     * splash potion gets 1.35 × 1.20 × 1.10 = 1.782. The result is passed as both multiplier
     * arguments of process.
     */
    private boolean rewardPotion(Player player, ItemStack item, String source) {
        String potionKey = PotionUtil.potionKey(item);
        String basePath = "potions." + potionKey;
        YamlConfiguration config = plugin.getDataManager().jobConfigs.get(JOB);
        // An unlisted potion key pays nothing and returns false, which lets onBrew fall back to
        // its generic brew action.
        if (config == null || !config.contains(basePath)) return false;

        double multiplier = 1.0D;
        if (PotionUtil.isUpgraded(item)) multiplier *= safeMultiplier(config.getDouble(basePath + ".strong-multiplier", 1.35D), 1.35D);
        if (PotionUtil.isExtended(item)) multiplier *= safeMultiplier(config.getDouble(basePath + ".extended-multiplier", 1.20D), 1.20D);
        if (PotionUtil.isSplash(item)) multiplier *= safeMultiplier(config.getDouble(basePath + ".splash-multiplier", 1.10D), 1.10D);
        else if (PotionUtil.isLingering(item)) multiplier *= safeMultiplier(config.getDouble(basePath + ".lingering-multiplier", 1.25D), 1.25D);

        int amount = Math.max(1, item.getAmount());
        boolean baseRewarded = plugin.getRewardService().process(player, JOB, basePath, amount, multiplier, multiplier);
        // Only brews add actions.brew here; throws get their action from throwActionPath in
        // onPotionThrow.
        boolean actionRewarded = source.equals("brew")
            && plugin.getDataManager().processJobAction(player, JOB, "actions.brew", amount, "BREW");
        return baseRewarded || actionRewarded;
    }

    /**
     * Lingering is tested before splash, and anything else is treated as a plain drinkable throw.
     */
    private String throwActionPath(ItemStack item) {
        if (PotionUtil.isLingering(item)) return "actions.throw-lingering-potion";
        if (PotionUtil.isSplash(item)) return "actions.throw-splash-potion";
        return "actions.throw-potion";
    }

    /**
     * Reads results through reflection, so no particular BrewEvent method has to exist. It first
     * tries event.getResults(), keeping only ItemStack elements. If that is missing, is not a list
     * or holds no stacks, it falls back to the brewer inventory's contents array, skipping null
     * slots. That array can hold non-potion slots, which onBrew filters out with
     * PotionUtil.isPotion.
     */
    private List<ItemStack> brewResults(BrewEvent event) {
        List<ItemStack> results = new ArrayList<>();
        Object reflectedResults = invokeNoArg(event, "getResults");
        if (reflectedResults instanceof List<?> list) {
            for (Object value : list) {
                if (value instanceof ItemStack item) results.add(item);
            }
            if (!results.isEmpty()) return results;
        }

        Object contents = invokeNoArg(event, "getContents");
        Object inventoryContents = contents == null ? null : invokeNoArg(contents, "getContents");
        if (inventoryContents instanceof ItemStack[] stacks) {
            for (ItemStack stack : stacks) {
                if (stack != null) results.add(stack);
            }
        }
        return results;
    }

    /**
     * Follows event.getContents().getIngredient() by reflection. It returns null if either call
     * fails or does not yield an ItemStack.
     */
    private ItemStack brewIngredient(BrewEvent event) {
        Object contents = invokeNoArg(event, "getContents");
        Object ingredient = contents == null ? null : invokeNoArg(contents, "getIngredient");
        return ingredient instanceof ItemStack item ? item : null;
    }

    /**
     * getMethod finds only public methods, including inherited ones. Any reflective or runtime
     * failure becomes null, so callers treat a missing method the same as a missing value.
     */
    private Object invokeNoArg(Object target, String methodName) {
        if (target == null) return null;
        try {
            Method method = target.getClass().getMethod(methodName);
            method.setAccessible(true);
            return method.invoke(target);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return null;
        }
    }

    private void updateAlchemistQuest(Player player, String type, int amount) {
        // Quest progress is skipped when no quest manager is present.
        if (plugin.getQuestManager() != null) plugin.getQuestManager().updateQuest(player, JOB, type, amount);
    }

    private record BrewerSession(UUID playerId, long lastInteraction) {}

    /**
     * An empty configuration stands in for a missing alchemist config, so lookups return their
     * fallback values.
     */
    private YamlConfiguration jobConfig() {
        YamlConfiguration config = plugin.getDataManager().jobConfigs.get(JOB);
        return config == null ? new YamlConfiguration() : config;
    }

    /**
     * Rejects NaN, infinities and negative values in favour of the fallback; zero is accepted and
     * cancels the reward. For example, -2 with fallback 1.35 yields 1.35.
     */
    private static double safeMultiplier(double value, double fallback) {
        return Double.isFinite(value) && value >= 0.0D ? value : fallback;
    }

    /**
     * Reads "settings.<key>" from the alchemist config.
     */
    private long alchemistLong(String key, long fallback) {
        return jobConfig().getLong("settings." + key, fallback);
    }

}
