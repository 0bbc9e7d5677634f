// Stand-in for the server API.
package org.bukkit.configuration;

import java.util.List;
import java.util.Set;

public interface ConfigurationSection {
    Set<String> getKeys(boolean deep);
    ConfigurationSection getConfigurationSection(String path);
    boolean getBoolean(String path, boolean def);
    boolean isString(String path);
    String getString(String path, String def);
    List<?> getList(String path, List<?> def);
    boolean isSet(String path);
    Object get(String path, Object def);
}
