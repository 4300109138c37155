// Stand-in for Bukkit's PersistentDataContainer, written from the plug-in's calls.
package org.bukkit.persistence;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import org.bukkit.NamespacedKey;

public class PersistentDataContainer {
    private final Map<NamespacedKey, Object> values = new LinkedHashMap<>();

    /**
     * Stores the value as given, null included; Bukkit rejects a null value.
     */
    public <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value) { values.put(key, value); }
    public <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type) {
        Object v = values.get(key);
        // A stored value of another type is converted or gives null; Bukkit throws
        // IllegalArgumentException.
        return v == null ? null : type.read(v);
    }
    public <P, C> C getOrDefault(NamespacedKey key, PersistentDataType<P, C> type, C def) {
        C v = get(key, type);
        return v == null ? def : v;
    }
    public <P, C> boolean has(NamespacedKey key, PersistentDataType<P, C> type) { return get(key, type) != null; }
    public boolean has(NamespacedKey key) { return values.containsKey(key); }
    public void remove(NamespacedKey key) { values.remove(key); }
    public Set<NamespacedKey> getKeys() { return Set.copyOf(values.keySet()); }
    public boolean isEmpty() { return values.isEmpty(); }

    /** Stand-in helpers for copying and the YAML form of an item. */
    public PersistentDataContainer copy() {
        PersistentDataContainer c = new PersistentDataContainer();
        c.values.putAll(values);
        return c;
    }
    public Map<String, Object> toMap() {
        Map<String, Object> m = new LinkedHashMap<>();
        values.forEach((k, v) -> m.put(k.toString(), v));
        return m;
    }
    public void fromMap(Map<?, ?> m) { m.forEach((k, v) -> values.put(NamespacedKey.fromString(String.valueOf(k)), v)); }
}
