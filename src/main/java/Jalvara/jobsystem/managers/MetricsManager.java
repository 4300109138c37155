/*
 * Registers the plugin with bStats when the metrics.enabled setting allows it, which it does by
 * default. It adds two pie charts that report the configured database type and language, and
 * isEnabled reports whether the Metrics instance was created.
 */
package Jalvara.jobsystem.managers;

import Jalvara.jobsystem.JobSystem;
import org.bstats.bukkit.Metrics;
import org.bstats.charts.SimplePie;

public final class MetricsManager {
    private static final int BSTATS_PLUGIN_ID = 33567;

    private final JobSystem plugin;
    private Metrics metrics;

    public MetricsManager(JobSystem plugin) {
        this.plugin = plugin;
    }

    public void enableIfConfigured() {
        if (!plugin.getConfigManager().getSettings().getBoolean("metrics.enabled", true)) {
            plugin.getLogger().info("bStats metrics are disabled in configs/integrations.yml.");
            return;
        }

        try {
            metrics = new Metrics(plugin, BSTATS_PLUGIN_ID);
            // bStats calls these suppliers whenever it collects data, so they read the current
            // settings, falling back to sqlite and en.
            metrics.addCustomChart(new SimplePie("database_type",
                    () -> plugin.getConfigManager().getSettings().getString("database.type", "sqlite")));
            metrics.addCustomChart(new SimplePie("language",
                    () -> plugin.getConfigManager().getSettings().getString("language", "en")));
            plugin.getLogger().info("bStats metrics enabled.");
        } catch (Throwable throwable) {
            plugin.getLogger().warning("Could not enable bStats metrics: " + throwable.getMessage());
        }
    }

    public boolean isEnabled() {
        return metrics != null;
    }
}
