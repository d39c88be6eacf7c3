// Stand-in for the Bukkit API (the real one is not served here): only what GetCase calls.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.error.YAMLException;

public class YamlConfiguration extends ConfigurationSection {

    public YamlConfiguration() {
        super(Map.of());
    }

    /** A missing file is an IOException, broken YAML an InvalidConfigurationException. */
    public void load(File file) throws IOException, InvalidConfigurationException {
        try (Reader reader = Files.newBufferedReader(file.toPath())) {
            Object root = new Yaml().load(reader);
            // A non-map root throws ClassCastException; Bukkit throws
            // InvalidConfigurationException.
            values = root == null ? Map.of() : (Map<?, ?>) root;
        } catch (YAMLException e) {
            throw new InvalidConfigurationException(e);
        }
    }
}
