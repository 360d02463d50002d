// Stand-in for the Bukkit API (Paper 1.21): only what Calamity Bosses calls.
package org.bukkit.plugin.java;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;

public final class JavaPluginLoader {
    private JavaPluginLoader() {
    }

    /** Builds the main class that plugin.yml names, with the commands it declares. */
    @SuppressWarnings("unchecked")
    public static JavaPlugin loadPlugin(Server server, Map<String, Object> description, File dataFolder, Logger logger) throws ReflectiveOperationException {
        String name = (String) description.get("name");
        // Unlike Bukkit, which loads from a jar through its own class loader and checks that the
        // main class extends JavaPlugin, this only casts a no-argument instance.
        JavaPlugin plugin = (JavaPlugin) Class.forName((String) description.get("main")).getDeclaredConstructor().newInstance();
        Map<String, PluginCommand> commands = new LinkedHashMap<>();
        Map<String, Map<String, Object>> declared = (Map<String, Map<String, Object>>) description.getOrDefault("commands", Map.of());
        declared.forEach((label, spec) -> {
            Object aliases = spec == null ? null : spec.get("aliases");
            List<String> list = aliases instanceof List<?> many ? (List<String>) many : aliases == null ? List.of() : List.of(aliases.toString());
            commands.put(label.toLowerCase(Locale.ROOT), new PluginCommand(label, list));
        });
        plugin.init(server, name, dataFolder, commands, logger);
        return plugin;
    }
}
