// Stand-in for the PlaceholderAPI plug-in: keeps the registered expansions by identifier.
package standin;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import me.clip.placeholderapi.expansion.PlaceholderExpansion;
import org.bukkit.plugin.java.JavaPlugin;

public final class PapiPlugin extends JavaPlugin {
    static final String YML = "name: PlaceholderAPI\nversion: 2.11.6-standin\nmain: standin.PapiPlugin\n";
    private final Map<String, PlaceholderExpansion> expansions = new ConcurrentHashMap<>();

    public boolean register(PlaceholderExpansion e) {
        if (expansions.putIfAbsent(e.getIdentifier().toLowerCase(Locale.ROOT), e) != null) return false;
        getLogger().info("Successfully registered internal expansion: " + e.getIdentifier() + " [" + e.getVersion() + "]");
        return true;
    }
    public PlaceholderExpansion expansion(String id) { return expansions.get(id.toLowerCase(Locale.ROOT)); }

    @Override public void onDisable() { expansions.clear(); }
}
