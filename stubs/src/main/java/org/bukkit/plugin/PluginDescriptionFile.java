// Stand-in for Bukkit's PluginDescriptionFile: plugin.yml as the plug-in and bStats read it.
package org.bukkit.plugin;

import java.io.Reader;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.yaml.snakeyaml.Yaml;

public final class PluginDescriptionFile {
    private final Map<?, ?> map;

    public PluginDescriptionFile(Reader reader) { this((Map<?, ?>) new Yaml().load(reader)); }
    public PluginDescriptionFile(Map<?, ?> map) {
        this.map = map == null ? Map.of() : map;
        for (String k : new String[]{"name", "main", "version"}) {
            // Throws IllegalArgumentException; Bukkit throws its checked
            // InvalidDescriptionException and also rejects names with characters other than
            // letters, digits, spaces, dots, dashes and underscores.
            if (this.map.get(k) == null) throw new IllegalArgumentException(k + " is not defined");
        }
    }

    private String str(String key) { Object o = map.get(key); return o == null ? null : o.toString(); }
    private List<String> list(String key) {
        Object o = map.get(key);
        return o instanceof List<?> l ? l.stream().map(String::valueOf).toList() : o == null ? List.of() : List.of(o.toString());
    }

    public String getName() { return str("name"); }
    public String getMain() { return str("main"); }
    public String getVersion() { return str("version"); }
    public String getAPIVersion() { return str("api-version"); }
    public String getDescription() { return str("description"); }
    public List<String> getDepend() { return list("depend"); }
    public String getFullName() { return getName() + " v" + getVersion(); }

    @SuppressWarnings("unchecked")
    public Map<String, Map<String, Object>> getCommands() {
        Map<String, Map<String, Object>> r = new LinkedHashMap<>();
        if (map.get("commands") instanceof Map<?, ?> c) c.forEach((k, v) -> r.put(k.toString(), v instanceof Map<?, ?> m ? (Map<String, Object>) m : new LinkedHashMap<>()));
        return r;
    }

    /** Declared permissions: node to {default, children}. */
    public Map<?, ?> getPermissionMap() { return map.get("permissions") instanceof Map<?, ?> m ? m : Map.of(); }
    /**
     * Bukkit returns a PermissionDefault here, OP when unset.
     */
    public String getDefaultPermission() { return str("default-permission"); }
}
