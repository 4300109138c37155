// Stand-in for Bukkit's FileConfiguration (root of a configuration, its defaults, file save/load), written
// from the plug-in's and bStats' calls.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;

public abstract class FileConfiguration extends ConfigurationSection {
    private ConfigurationSection defaults;
    private final YamlConfigurationOptions options = new YamlConfigurationOptions();

    public YamlConfigurationOptions options() { return options; }
    public ConfigurationSection getDefaults() { return defaults; }
    public void setDefaults(ConfigurationSection defaults) { this.defaults = defaults; }
    public void addDefault(String path, Object value) {
        if (defaults == null) defaults = new YamlConfiguration();
        defaults.set(path, value);
    }

    public abstract String saveToString();
    public abstract void loadFromString(String contents) throws InvalidConfigurationException;

    public void save(File file) throws IOException {
        if (file.getParentFile() != null) file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), saveToString(), StandardCharsets.UTF_8);
    }
    public void save(String file) throws IOException { save(new File(file)); }
    public void load(File file) throws IOException, InvalidConfigurationException {
        loadFromString(Files.readString(file.toPath(), StandardCharsets.UTF_8));
    }
    public void load(String file) throws IOException, InvalidConfigurationException { load(new File(file)); }
    public void load(Reader reader) throws IOException, InvalidConfigurationException {
        StringBuilder sb = new StringBuilder();
        char[] buf = new char[8192];
        // Keeps the text exactly as read, line endings included, unlike Bukkit, which reads line
        // by line and puts a newline after each line before loading.
        try (reader) { for (int n; (n = reader.read(buf)) > 0; ) sb.append(buf, 0, n); }
        loadFromString(sb.toString());
    }
}
