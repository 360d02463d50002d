// Stand-in for the Bukkit API (Paper 1.21): only what Calamity Bosses calls.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

/** Built by {@link JavaPluginLoader} from plugin.yml; the jar's resources are read from the class path. */
public abstract class JavaPlugin implements Plugin {
    private Server server;
    private String name;
    private File dataFolder;
    private Logger logger;
    private Map<String, PluginCommand> commands;
    private FileConfiguration config;
    private boolean enabled;

    final void init(Server server, String name, File dataFolder, Map<String, PluginCommand> commands, Logger logger) {
        this.server = server;
        this.name = name;
        this.dataFolder = dataFolder;
        this.commands = commands;
        this.logger = logger;
    }

    @Override public String getName() { return name; }
    @Override public Server getServer() { return server; }
    @Override public Logger getLogger() { return logger; }

    /**
     * Public here; in Bukkit this is protected and called by the plugin loader.
     */
    public final void setEnabled(boolean enabled) {
        if (this.enabled == enabled) return;
        this.enabled = enabled;
        if (enabled) onEnable();
        else onDisable();
    }

    @Override
    public void onEnable() {
    }

    @Override
    public void onDisable() {
    }

    public PluginCommand getCommand(String name) {
        // Only declared labels are keys, so an alias gives null; Bukkit's lookup goes through the
        // server's command map, which also knows aliases.
        return commands.get(name.toLowerCase(java.util.Locale.ROOT));
    }

    public InputStream getResource(String filename) {
        return getClass().getClassLoader().getResourceAsStream(filename);
    }

    public void saveDefaultConfig() {
        File file = new File(dataFolder, "config.yml");
        if (file.exists()) return;
        try (InputStream in = getResource("config.yml")) {
            if (in == null) throw new IllegalArgumentException("The embedded resource 'config.yml' cannot be found");
            Files.createDirectories(dataFolder.toPath());
            Files.copy(in, file.toPath());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public FileConfiguration getConfig() {
        if (config == null) reloadConfig();
        return config;
    }

    public void reloadConfig() {
        File file = new File(dataFolder, "config.yml");
        // An IOException on the saved file throws here, where Bukkit's
        // YamlConfiguration.loadConfiguration logs it and goes on with an empty configuration.
        try {
            YamlConfiguration saved = YamlConfiguration.load(file.exists() ? new FileInputStream(file) : null);
            config = saved.over(YamlConfiguration.load(getResource("config.yml")));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
