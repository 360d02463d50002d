// Stand-in for the Bukkit API (Paper 1.21): only what Calamity Bosses calls.
package org.bukkit.configuration.file;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

public class YamlConfiguration extends FileConfiguration {
    public YamlConfiguration(Map<String, Object> root) {
        super(root);
    }

    public static YamlConfiguration load(InputStream in) {
        try (in) {
            Map<String, Object> map = in == null ? null : new Yaml().load(in);
            return new YamlConfiguration(map == null ? new LinkedHashMap<>() : map);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** This configuration's values laid over the defaults, section by section. */
    public YamlConfiguration over(YamlConfiguration defaults) {
        // Bukkit keeps defaults separate and reads them only when a path is unset, rather than
        // merging them into a copy.
        return new YamlConfiguration(merge(defaults.root, root));
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> merge(Map<String, Object> base, Map<String, Object> top) {
        Map<String, Object> merged = new LinkedHashMap<>(base);
        top.forEach((key, value) -> merged.merge(key, value, (old, now) -> old instanceof Map && now instanceof Map
                ? merge((Map<String, Object>) old, (Map<String, Object>) now) : now));
        return merged;
    }
}
