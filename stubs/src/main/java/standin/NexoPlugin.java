// Stand-in for the Nexo plug-in: knows the items in plugins/Nexo/items.yml (written from its own copy).
package standin;

import java.io.File;
import java.nio.file.Files;
import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.java.JavaPlugin;

public final class NexoPlugin extends JavaPlugin {
    static final String YML = "name: Nexo\nversion: 1.0-standin\nmain: standin.NexoPlugin\n";
    private YamlConfiguration items = new YamlConfiguration();

    @Override public void onEnable() {
        File f = new File(getDataFolder(), "items.yml");
        if (!f.exists()) {
            f.getParentFile().mkdirs();
            try (var in = getResource("standin/nexo-items.yml")) { Files.copy(in, f.toPath()); } catch (Exception e) { getLogger().warning("Could not write " + f + ": " + e); }
        }
        items = YamlConfiguration.loadConfiguration(f);
        getLogger().info("Loaded " + items.getKeys(false).size() + " items");
    }

    public ItemStack item(String id) {
        ConfigurationSection s = items.getConfigurationSection(id);
        Material m = s == null ? null : Material.matchMaterial(s.getString("material", ""));
        if (m == null) return null;
        ItemStack item = new ItemStack(m);
        ItemMeta meta = item.getItemMeta();
        if (s.contains("name")) meta.setDisplayName(s.getString("name"));
        if (s.contains("lore")) meta.setLore(s.getStringList("lore"));
        if (s.contains("model")) meta.setCustomModelData(s.getInt("model"));
        item.setItemMeta(meta);
        return item;
    }
}
