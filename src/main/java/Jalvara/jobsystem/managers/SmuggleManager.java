/*
 * Runs one delivery run per player. start charges a cost and picks a random point a set horizontal
 * distance away in the same world, then stores the target and an expiry time on the player's
 * DataManager.JobPlayer. The event handlers feed player actions into the run. Moving within the
 * completion radius pays the reward. Timeout, a different world or death end the run with a
 * failure message, and so can teleporting or gliding, depending on settings. A run is active while
 * the stored target is non-null, and clearState ends it. All settings are read from the
 * "blackmarket." section of the main settings config.
 */
package Jalvara.jobsystem.managers;

import Jalvara.jobsystem.JobSystem;
import Jalvara.jobsystem.utils.Lang;

import java.util.concurrent.ThreadLocalRandom;

import net.milkbowl.vault.economy.EconomyResponse;

import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public final class SmuggleManager {
    private final JobSystem plugin;

    public SmuggleManager(JobSystem plugin) {
        this.plugin = plugin;
    }

    /**
     * A second run is refused while one is active. A non-finite or negative cost falls back to
     * 25000. The balance is checked before the target is picked, and the withdrawal happens before
     * any state is stored, so a failed withdrawal leaves no run behind.
     */
    public boolean start(Player player) {
        DataManager.JobPlayer data = plugin.getDataManager().getJobPlayer(player.getUniqueId());
        if (isActive(data)) {
            player.sendMessage(Lang.get("smuggle_already_active"));
            return false;
        }

        double cost = finiteNonNegative(settingDouble("smuggle-cost", 25000.0D), 25_000.0D);
        if (plugin.getEcon().getBalance(player) < cost) {
            player.sendMessage(Lang.get("error_no_money"));
            return false;
        }

        // The distance is at least 100 blocks (default 2000) and the timeout at least 1 minute. A
        // uniform angle in [0, 2π) places the target on a circle of that radius around the player,
        // keeping the player's Y. An angle of 0 with a distance of 2000 puts the target 2000
        // blocks along +X.
        int distance = Math.max(100, settingInt("smuggle-distance", 2000));
        int timeoutMinutes = Math.max(1, settingInt("smuggle-timeout-minutes", 30));
        double angle = ThreadLocalRandom.current().nextDouble(0.0D, Math.PI * 2.0D);
        Location origin = player.getLocation();
        Location target = new Location(origin.getWorld(), origin.getX() + (Math.cos(angle) * distance), origin.getY(),
                origin.getZ() + (Math.sin(angle) * distance));

        // A cost of 0 skips the Vault call.
        if (cost > 0.0D) {
            EconomyResponse response = plugin.getEcon().withdrawPlayer(player, cost);
            if (response == null || !response.transactionSuccess()) {
                player.sendMessage(Lang.get("error_no_money"));
                return false;
            }
        }

        data.activeSmugglerTarget = target;
        // The expiry is now plus minutes times 60000 ms: a 30-minute timeout expires 1800000 ms
        // later.
        data.activeSmugglerExpiresAt = System.currentTimeMillis() + (timeoutMinutes * 60_000L);
        if (settingBoolean("smuggle-glowing", false)) {
            // The glow lasts the timeout in ticks (20 per second), capped at Integer.MAX_VALUE; 30
            // minutes gives 36000 ticks. The flag lets clearState remove only a glow this run
            // added.
            long durationTicks = Math.min(Integer.MAX_VALUE, timeoutMinutes * 60L * 20L);
            player.addPotionEffect(new PotionEffect(PotionEffectType.GLOWING, (int) durationTicks, 0, false, false, false));
            data.smuggleGlowApplied = true;
        }

        // The reward shown here is read now. complete reads the setting again, so a config change
        // in between changes the payout.
        double reward = finiteNonNegative(settingDouble("smuggle-reward", 50_000.0D), 50_000.0D);
        player.sendMessage(Lang.get("smuggle_start")
                .replace("%x%", String.valueOf(target.getBlockX()))
                .replace("%z%", String.valueOf(target.getBlockZ()))
                .replace("%reward%", plugin.getEcon().format(reward))
                .replace("%minutes%", String.valueOf(timeoutMinutes)));
        player.playSound(player.getLocation(), Sound.UI_BUTTON_CLICK, 1.0f, 0.8f);
        return true;
    }

    public void handleMove(Player player, Location to) {
        if (to == null) return;
        DataManager.JobPlayer data = plugin.getDataManager().getJobPlayer(player.getUniqueId());
        if (!isActive(data)) return;

        // Expiry is only checked on movement, so a run that has timed out ends on the player's
        // next move.
        if (data.activeSmugglerExpiresAt > 0L && System.currentTimeMillis() >= data.activeSmugglerExpiresAt) {
            fail(player, "smuggle_failed_timeout");
            return;
        }

        Location target = data.activeSmugglerTarget;
        if (target == null || target.getWorld() == null || to.getWorld() == null
                || !target.getWorld().equals(to.getWorld())) {
            fail(player, "smuggle_failed_world");
            return;
        }

        double dx = to.getX() - target.getX();
        double dz = to.getZ() - target.getZ();
        // Completion compares the squared horizontal distance with the squared radius and ignores
        // Y. The radius is at least 1 and defaults to 8. With dx 6 and dz 5, 61 is at most 64, so
        // the run completes.
        double radius = Math.max(1.0D, finiteNonNegative(settingDouble("smuggle-completion-radius", 8.0D), 8.0D));
        if ((dx * dx) + (dz * dz) <= (radius * radius)) {
            complete(player);
        }
    }

    public void handleTeleport(Player player) {
        if (!isActive(player)) return;
        if (settingBoolean("smuggle-fail-on-teleport", true)) fail(player, "smuggle_failed_teleport");
    }

    public void handleGlide(Player player) {
        if (!isActive(player)) return;
        if (settingBoolean("smuggle-fail-on-glide", true)) fail(player, "smuggle_failed_glide");
    }

    public void handleDeath(Player player) {
        if (isActive(player)) fail(player, "smuggle_failed_death");
    }

    /**
     * Quitting ends the run without a message and without refunding the cost.
     */
    public void handleQuit(Player player) {
        DataManager.JobPlayer data = plugin.getDataManager().getJobPlayer(player.getUniqueId());
        if (isActive(data)) clearState(player, data);
    }

    public boolean isActive(Player player) {
        return isActive(plugin.getDataManager().getJobPlayer(player.getUniqueId()));
    }

    private boolean isActive(DataManager.JobPlayer data) {
        return data != null && data.activeSmugglerTarget != null;
    }

    /**
     * A failed payment leaves the run active, so the next move inside the radius tries to pay
     * again. State is cleared only after payment succeeds, and a reward of 0 clears it without
     * calling Vault.
     */
    private void complete(Player player) {
        DataManager.JobPlayer data = plugin.getDataManager().getJobPlayer(player.getUniqueId());
        if (!isActive(data)) return;

        double reward = finiteNonNegative(settingDouble("smuggle-reward", 50_000.0D), 50_000.0D);
        if (reward > 0.0D) {
            EconomyResponse response = plugin.getEcon().depositPlayer(player, reward);
            if (response == null || !response.transactionSuccess()) {
                player.sendMessage(Lang.get("smuggle_reward_failed"));
                String error = response == null || response.errorMessage == null
                        ? "unknown Vault error" : response.errorMessage;
                plugin.getLogger().warning("Could not pay smuggle reward to " + player.getName() + ": " + error);
                return;
            }
        }

        clearState(player, data);
        player.sendMessage(Lang.get("smuggle_success").replace("%reward%", plugin.getEcon().format(reward)));
        player.playSound(player.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 1.0f, 1.2f);
        if (plugin.getAuditLogManager() != null) {
            plugin.getAuditLogManager().job(player.getName() + " completed a smuggle run for " + reward);
        }
    }

    /**
     * A run that is already inactive gets no message or sound, so repeated fail calls do nothing.
     */
    private void fail(Player player, String messageKey) {
        DataManager.JobPlayer data = plugin.getDataManager().getJobPlayer(player.getUniqueId());
        if (!isActive(data)) return;
        clearState(player, data);
        player.sendMessage(Lang.get(messageKey));
        player.playSound(player.getLocation(), Sound.ENTITY_VILLAGER_NO, 1.0f, 1.0f);
    }

    private void clearState(Player player, DataManager.JobPlayer data) {
        data.activeSmugglerTarget = null;
        data.activeSmugglerExpiresAt = 0L;
        if (data.smuggleGlowApplied) {
            player.removePotionEffect(PotionEffectType.GLOWING);
            data.smuggleGlowApplied = false;
        }
    }

    private boolean settingBoolean(String key, boolean fallback) {
        return plugin.getConfigManager().getSettings().getBoolean("blackmarket." + key, fallback);
    }

    private int settingInt(String key, int fallback) {
        return plugin.getConfigManager().getSettings().getInt("blackmarket." + key, fallback);
    }

    /**
     * Non-finite config values fall back to the default here, and callers use finiteNonNegative to
     * also reject negatives.
     */
    private double settingDouble(String key, double fallback) {
        double value = plugin.getConfigManager().getSettings().getDouble("blackmarket." + key, fallback);
        return Double.isFinite(value) ? value : fallback;
    }

    private static double finiteNonNegative(double value, double fallback) {
        return Double.isFinite(value) && value >= 0.0D ? value : fallback;
    }
}
