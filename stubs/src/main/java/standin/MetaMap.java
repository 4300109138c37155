// Stand-in server part: the metadata store shared by blocks and entities (Bukkit's Metadatable).
package standin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.bukkit.metadata.MetadataValue;

public final class MetaMap {
    private final Map<String, List<MetadataValue>> map = new HashMap<>();

    public void set(String key, MetadataValue v) {
        List<MetadataValue> l = map.computeIfAbsent(key, k -> new ArrayList<>());
        l.removeIf(o -> o.getOwningPlugin() == v.getOwningPlugin());
        l.add(v);
    }
    public boolean has(String key) { return !map.getOrDefault(key, List.of()).isEmpty(); }
}
