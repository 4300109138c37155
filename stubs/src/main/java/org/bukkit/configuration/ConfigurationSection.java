// Stand-in for Bukkit's ConfigurationSection as MemorySection does it: dotted paths into nested sections,
// defaults from the root's default configuration, typed getters; written from the plug-in's and bStats' calls.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.inventory.ItemStack;

public class ConfigurationSection {
    protected final Map<String, Object> map = new LinkedHashMap<>();
    private final ConfigurationSection parent;
    private final String name, path;

    protected ConfigurationSection() { parent = null; name = ""; path = ""; }
    protected ConfigurationSection(ConfigurationSection parent, String name) {
        this.parent = parent;
        this.name = name;
        this.path = parent.path.isEmpty() ? name : parent.path + "." + name;
    }

    public String getName() { return name; }
    public ConfigurationSection getParent() { return parent; }
    public FileConfiguration getRoot() { ConfigurationSection s = this; while (s.parent != null) s = s.parent; return (FileConfiguration) s; }

    private boolean copyDefaults() { return getRoot().options().copyDefaults(); }
    public ConfigurationSection getDefaultSection() {
        ConfigurationSection d = getRoot().getDefaults();
        return d != null && d.isConfigurationSection(path) ? d.getConfigurationSection(path) : null;
    }
    private Object getDefault(String p) {
        ConfigurationSection d = getRoot().getDefaults();
        return d == null ? null : d.get(path.isEmpty() ? p : path + "." + p);
    }

    public Set<String> getKeys(boolean deep) {
        Set<String> out = new LinkedHashSet<>();
        ConfigurationSection d = copyDefaults() ? getDefaultSection() : null;
        if (d != null) out.addAll(d.getKeys(deep));
        collect(this, "", deep, out, null);
        return out;
    }
    public Map<String, Object> getValues(boolean deep) {
        Map<String, Object> out = new LinkedHashMap<>();
        ConfigurationSection d = copyDefaults() ? getDefaultSection() : null;
        if (d != null) out.putAll(d.getValues(deep));
        collect(this, "", deep, null, out);
        return out;
    }
    private static void collect(ConfigurationSection s, String prefix, boolean deep, Set<String> keys, Map<String, Object> values) {
        for (Map.Entry<String, Object> e : s.map.entrySet()) {
            String k = prefix + e.getKey();
            if (keys != null) keys.add(k); else values.put(k, e.getValue());
            if (deep && e.getValue() instanceof ConfigurationSection c) collect(c, k + ".", true, keys, values);
        }
    }

    public boolean contains(String p) { return contains(p, false); }
    public boolean contains(String p, boolean ignoreDefault) { return (ignoreDefault ? get(p, null) : get(p)) != null; }
    public boolean isSet(String p) { return copyDefaults() ? contains(p) : get(p, null) != null; }

    public Object get(String p) { return get(p, getDefault(p)); }
    public Object get(String p, Object def) {
        if (p.isEmpty()) return this;
        ConfigurationSection s = this;
        int i;
        // The path separator is always a dot here, while Bukkit takes it from the root's options.
        while ((i = p.indexOf('.')) >= 0) {
            String head = p.substring(0, i);
            if (!s.contains(head, true)) return def;
            s = s.getConfigurationSection(head);
            if (s == null) return def;
            p = p.substring(i + 1);
        }
        Object v = s.map.get(p);
        return v == null ? def : v;
    }

    public void set(String p, Object value) {
        ConfigurationSection s = this;
        int i;
        while ((i = p.indexOf('.')) >= 0) {
            String head = p.substring(0, i);
            ConfigurationSection sub = s.getConfigurationSection(head);
            if (sub == null) {
                if (value == null) return;
                sub = s.createSection(head);
            }
            s = sub;
            p = p.substring(i + 1);
        }
        if (value == null) s.map.remove(p); else s.map.put(p, value);
    }

    public ConfigurationSection createSection(String p) {
        ConfigurationSection s = this;
        int i;
        while ((i = p.indexOf('.')) >= 0) {
            String head = p.substring(0, i);
            ConfigurationSection sub = s.getConfigurationSection(head);
            s = sub != null ? sub : s.createSection(head);
            p = p.substring(i + 1);
        }
        ConfigurationSection r = new ConfigurationSection(s, p);
        s.map.put(p, r);
        return r;
    }
    public ConfigurationSection createSection(String p, Map<?, ?> values) {
        ConfigurationSection s = createSection(p);
        values.forEach((k, v) -> {
            if (v instanceof Map<?, ?> m) s.createSection(k.toString(), m); else s.set(k.toString(), v);
        });
        return s;
    }

    public ConfigurationSection getConfigurationSection(String p) {
        Object v = get(p, null);
        if (v != null) return v instanceof ConfigurationSection c ? c : null;
        return get(p, getDefault(p)) instanceof ConfigurationSection ? createSection(p) : null;
    }
    public boolean isConfigurationSection(String p) { return get(p) instanceof ConfigurationSection; }

    public String getString(String p) { Object d = getDefault(p); return getString(p, d != null ? d.toString() : null); }
    public String getString(String p, String def) { Object v = get(p, def); return v != null ? v.toString() : def; }
    public int getInt(String p) { return getInt(p, getDefault(p) instanceof Number n ? n.intValue() : 0); }
    public int getInt(String p, int def) { return get(p, def) instanceof Number n ? n.intValue() : def; }
    public long getLong(String p) { return getLong(p, getDefault(p) instanceof Number n ? n.longValue() : 0); }
    public long getLong(String p, long def) { return get(p, def) instanceof Number n ? n.longValue() : def; }
    public double getDouble(String p) { return getDouble(p, getDefault(p) instanceof Number n ? n.doubleValue() : 0); }
    public double getDouble(String p, double def) { return get(p, def) instanceof Number n ? n.doubleValue() : def; }
    public boolean getBoolean(String p) { return getBoolean(p, getDefault(p) instanceof Boolean b && b); }
    public boolean getBoolean(String p, boolean def) { return get(p, def) instanceof Boolean b ? b : def; }
    public ItemStack getItemStack(String p) { return getItemStack(p, null); }
    public ItemStack getItemStack(String p, ItemStack def) { return get(p, def) instanceof ItemStack i ? i : def; }

    public List<?> getList(String p) { return getList(p, getDefault(p) instanceof List<?> l ? l : null); }
    public List<?> getList(String p, List<?> def) { return get(p, def) instanceof List<?> l ? l : def; }
    public List<String> getStringList(String p) {
        List<String> r = new ArrayList<>();
        List<?> l = getList(p);
        if (l != null) for (Object o : l) if (o instanceof String || o instanceof Number || o instanceof Boolean || o instanceof Character) r.add(String.valueOf(o));
        return r;
    }
    public List<Integer> getIntegerList(String p) {
        List<Integer> r = new ArrayList<>();
        List<?> l = getList(p);
        if (l != null) for (Object o : l) {
            // Character entries are skipped here, while Bukkit adds their char code.
            if (o instanceof Number n) r.add(n.intValue());
            else if (o instanceof String s) try { r.add(Integer.valueOf(s.trim())); } catch (NumberFormatException ignored) { }
        }
        return r;
    }

    @Override public String toString() { return getClass().getSimpleName() + "[path='" + path + "']"; }
}
