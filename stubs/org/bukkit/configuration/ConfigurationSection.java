// Stand-in for the Bukkit API (the real one is not served here): only what GetCase calls.
package org.bukkit.configuration;

import java.util.Map;

/** Values read from YAML; a path's keys are joined by dots, e.g. "messages.not_yet". */
public class ConfigurationSection {

    protected Map<?, ?> values;

    public ConfigurationSection(Map<?, ?> values) {
        this.values = values;
    }

    public String getString(String path) {
        Object value = get(path);
        return value == null ? null : value.toString();
    }

    public ConfigurationSection getConfigurationSection(String path) {
        return get(path) instanceof Map<?, ?> map ? new ConfigurationSection(map) : null;
    }

    private Object get(String path) {
        Object value = values;
        for (String key : path.split("\\.")) {
            value = value instanceof Map<?, ?> map ? map.get(key) : null;
        }
        return value;
    }
}
