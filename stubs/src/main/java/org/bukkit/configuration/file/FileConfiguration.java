// Stand-in for the server API: a section over the maps that SnakeYAML reads.
package org.bukkit.configuration.file;

import java.io.*;
import java.nio.file.Files;
import java.util.*;
import org.bukkit.configuration.ConfigurationSection;
import org.yaml.snakeyaml.Yaml;

public class FileConfiguration implements ConfigurationSection {
    private final Map<String, Object> values = new LinkedHashMap<>();
    public FileConfiguration(Map<?, ?> map) {
        map.forEach((k, v) -> values.put(String.valueOf(k), v));
    }
    public static FileConfiguration load(File file) {
        try (Reader r = Files.newBufferedReader(file.toPath())) {
            return new FileConfiguration(new Yaml().load(r) instanceof Map<?, ?> m ? m : Map.of());
        } catch (IOException e) {
            return new FileConfiguration(Map.of()); // a missing file is an empty configuration
        }
    }
    /**
     * deep is ignored and only top-level keys are returned; Bukkit with deep true also lists
     * nested paths.
     */
    public Set<String> getKeys(boolean deep) {
        return values.keySet();
    }
    /**
     * A path here is a single key, with no dotted nested lookup as in Bukkit.
     */
    public ConfigurationSection getConfigurationSection(String path) {
        return values.get(path) instanceof Map<?, ?> m ? new FileConfiguration(m) : null;
    }
    public boolean getBoolean(String path, boolean def) {
        return values.get(path) instanceof Boolean b ? b : def;
    }
    public boolean isString(String path) {
        return values.get(path) instanceof String;
    }
    public String getString(String path, String def) {
        return Objects.toString(values.get(path), def);
    }
    public List<?> getList(String path, List<?> def) {
        return values.get(path) instanceof List<?> l ? l : def;
    }
    public boolean isSet(String path) {
        return values.get(path) != null;
    }
    public Object get(String path, Object def) {
        return isSet(path) ? values.get(path) : def;
    }
}
