// Stand-in for Bukkit's YamlConfiguration over SnakeYAML, written from the plug-in's and bStats' calls.
// Item stacks are kept in the "==: org.bukkit.inventory.ItemStack" map form.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.inventory.ItemStack;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;
import org.yaml.snakeyaml.representer.Representer;

public class YamlConfiguration extends FileConfiguration {
    private static Yaml yaml() {
        DumperOptions d = new DumperOptions();
        d.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        d.setIndent(2);
        d.setSplitLines(false);
        d.setAllowUnicode(true);
        LoaderOptions l = new LoaderOptions();
        l.setMaxAliasesForCollections(Integer.MAX_VALUE);
        l.setCodePointLimit(Integer.MAX_VALUE);
        return new Yaml(new SafeConstructor(l), new Representer(d), d, l);
    }

    @Override public String saveToString() {
        String dump = yaml().dump(plain(this));
        if (dump.equals("{}\n")) dump = "";
        String header = options().header();
        if (header == null || header.isEmpty()) return dump;
        StringBuilder sb = new StringBuilder();
        for (String line : header.split("\n", -1)) sb.append(line.isEmpty() ? "#" : "# " + line).append('\n');
        return sb.append('\n').append(dump).toString();
    }

    private static Object plain(Object v) {
        if (v instanceof ConfigurationSection s) {
            Map<String, Object> m = new LinkedHashMap<>();
            s.getValues(false).forEach((k, x) -> m.put(k, plain(x)));
            return m;
        }
        if (v instanceof ItemStack i) return i.serialize();
        if (v instanceof Object[] a) v = java.util.Arrays.asList(a);
        if (v instanceof List<?> l) { List<Object> r = new ArrayList<>(); l.forEach(x -> r.add(plain(x))); return r; }
        if (v instanceof Map<?, ?> mm) { Map<Object, Object> m = new LinkedHashMap<>(); mm.forEach((k, x) -> m.put(k, plain(x))); return m; }
        if (v instanceof Enum<?> e) return e.name();
        return v == null || v instanceof String || v instanceof Number || v instanceof Boolean || v instanceof java.util.Date ? v : v.toString();
    }

    @Override public void loadFromString(String contents) throws InvalidConfigurationException {
        Object input;
        try {
            input = yaml().load(contents);
        } catch (YAMLException e) {
            throw new InvalidConfigurationException(e.getMessage(), e);
        } catch (ClassCastException e) {
            throw new InvalidConfigurationException("Top level is not a Map.");
        }
        // Comments in the text, the header included, are dropped here, while Bukkit's loader reads
        // them back into the section and options.
        map.clear();
        if (input == null) return;
        if (!(input instanceof Map<?, ?> m)) throw new InvalidConfigurationException("Top level is not a Map.");
        fill(this, m);
    }

    private static void fill(ConfigurationSection s, Map<?, ?> m) {
        m.forEach((k, v) -> {
            Object x = load(v);
            if (x instanceof Map<?, ?> sub) fill(s.createSection(String.valueOf(k)), sub);
            else s.set(String.valueOf(k), x);
        });
    }

    @SuppressWarnings("unchecked")
    private static Object load(Object v) {
        if (v instanceof Map<?, ?> m) {
            // Only item stacks are rebuilt from a "==" map, and any other such map becomes a plain
            // section, while Bukkit's loader rebuilds every registered serializable class.
            if ("org.bukkit.inventory.ItemStack".equals(m.get("=="))) return ItemStack.deserialize((Map<String, Object>) m);
            Map<Object, Object> r = new LinkedHashMap<>();
            m.forEach((k, x) -> r.put(k, load(x)));
            return r;
        }
        if (v instanceof List<?> l) { List<Object> r = new ArrayList<>(); l.forEach(x -> r.add(load(x))); return r; }
        return v;
    }

    private static void warn(String message, Exception e) {
        if (Bukkit.getServer() != null) Bukkit.getServer().log(Level.SEVERE, message, e);
        else System.err.println(message + ": " + e);
    }

    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration c = new YamlConfiguration();
        try {
            c.load(file);
        } catch (FileNotFoundException | java.nio.file.NoSuchFileException ignored) {
        } catch (IOException | InvalidConfigurationException e) {
            warn("Cannot load " + file, e);
        }
        return c;
    }

    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration c = new YamlConfiguration();
        try {
            c.load(reader);
        } catch (IOException | InvalidConfigurationException e) {
            warn("Cannot load configuration from stream", e);
        }
        return c;
    }
}
