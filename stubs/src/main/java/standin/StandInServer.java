// Part of the stand-in Minecraft server (stubs/): plain host work for the plugin, nothing drawn.
package standin;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarFlag;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.Recipe;
import org.bukkit.inventory.ShapedRecipe;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.java.JavaPluginLoader;
import org.yaml.snakeyaml.Yaml;

/** The server: worlds, players, plugin, commands, recipes and boss bars; time passes only when {@link #tick} is called. */
public final class StandInServer implements Server {
    private final List<World> worlds = new ArrayList<>();
    private final List<StandInPlayer> players = new ArrayList<>();
    private final StandInPluginManager pluginManager = new StandInPluginManager();
    private final StandInScheduler scheduler = new StandInScheduler();
    private final Map<NamespacedKey, Recipe> recipes = new LinkedHashMap<>();
    private final List<StandInBossBar> bossBars = new ArrayList<>();
    private final Map<String, PluginCommand> commands = new LinkedHashMap<>();
    private final Map<String, String> permissionDefaults = new LinkedHashMap<>();
    private final Consumer<String> output;
    private final CommandSender console;
    private int currentTick;

    public StandInServer(Consumer<String> output) {
        this.output = output;
        this.console = new StandInConsole(output);
        Bukkit.setServer(this);
    }

    public StandInWorld createWorld(String name) {
        StandInWorld world = new StandInWorld(name, this);
        worlds.add(world);
        return world;
    }

    public StandInPlayer addPlayer(String name, Location spawn, boolean op) {
        // No join or login event is called when a player is added here, while a real server calls
        // PlayerJoinEvent for each player who connects.
        StandInPlayer player = new StandInPlayer(name, spawn, op, output);
        players.add(player);
        ((StandInWorld) spawn.getWorld()).add(player);
        return player;
    }

    /** Reads plugin.yml, builds its main class with its commands and permission defaults, and enables it. */
    @SuppressWarnings("unchecked")
    public JavaPlugin loadPlugin(File pluginYml, File dataFolder) throws IOException, ReflectiveOperationException {
        Map<String, Object> description;
        try (InputStream in = new FileInputStream(pluginYml)) {
            description = new Yaml().load(in);
        }
        Logger logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override public void publish(LogRecord record) {
                output.accept("[" + record.getLevel() + "] [" + description.get("name") + "] " + record.getMessage() + (record.getThrown() == null ? "" : " " + record.getThrown()));
            }
            @Override public void flush() { }
            @Override public void close() { }
        });
        JavaPlugin plugin = JavaPluginLoader.loadPlugin(this, description, dataFolder, logger);
        ((Map<String, Map<String, Object>>) description.getOrDefault("permissions", Map.of())).forEach((name, spec) ->
                permissionDefaults.put(name, spec == null ? "op" : String.valueOf(spec.getOrDefault("default", "op"))));
        for (String label : ((Map<String, Object>) description.getOrDefault("commands", Map.of())).keySet()) {
            PluginCommand command = plugin.getCommand(label);
            commands.put(command.getName().toLowerCase(Locale.ROOT), command);
            command.getAliases().forEach(alias -> commands.putIfAbsent(alias.toLowerCase(Locale.ROOT), command));
        }
        plugin.setEnabled(true);
        return plugin;
    }

    /** Bukkit's rule: an undeclared permission defaults to operators only. */
    boolean permits(String permission, boolean op) {
        return switch (permissionDefaults.getOrDefault(permission, "op").toLowerCase(Locale.ROOT)) {
            case "true" -> true;
            case "false" -> false;
            case "not op", "!op" -> !op;
            default -> op;
        };
    }

    /** Runs a command line (without the slash) as the sender, as the server's command map does. */
    public void dispatch(CommandSender sender, String line) {
        String[] parts = line.trim().split(" +");
        PluginCommand command = commands.get(parts[0].toLowerCase(Locale.ROOT));
        if (command == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return;
        }
        command.execute(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
    }

    /** Tab completion of a partly typed command line; a trailing space starts a new, empty argument. */
    public List<String> tabComplete(CommandSender sender, String line) {
        String[] parts = line.split(" ", -1);
        PluginCommand command = commands.get(parts[0].toLowerCase(Locale.ROOT));
        return command == null ? List.of() : command.tabComplete(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
    }

    public void tick() {
        currentTick++;
        scheduler.runDue(currentTick);
        for (World world : worlds) ((StandInWorld) world).tick();
    }

    public CommandSender console() { return console; }
    public Map<NamespacedKey, Recipe> recipes() { return recipes; }
    public List<StandInBossBar> bossBars() { return bossBars; }

    @Override public List<StandInPlayer> getOnlinePlayers() { return List.copyOf(players); }
    @Override public List<World> getWorlds() { return List.copyOf(worlds); }
    @Override public StandInPluginManager getPluginManager() { return pluginManager; }
    @Override public StandInScheduler getScheduler() { return scheduler; }
    @Override public int getCurrentTick() { return currentTick; }

    @Override
    public Player getPlayerExact(String name) {
        return players.stream().filter(player -> player.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    @Override
    public boolean addRecipe(Recipe recipe) {
        // Only ShapedRecipe is accepted: any other recipe type fails this cast with
        // ClassCastException, while Bukkit takes every keyed recipe type.
        return recipes.putIfAbsent(((ShapedRecipe) recipe).getKey(), recipe) == null;
    }

    @Override
    public boolean removeRecipe(NamespacedKey key) {
        return recipes.remove(key) != null;
    }

    @Override
    public BlockData createBlockData(Material material) {
        return new StandInBlockData(material);
    }

    @Override
    public BossBar createBossBar(String title, BarColor color, BarStyle style, BarFlag... flags) {
        // Colour, style and flags are dropped; a Bukkit boss bar keeps and reports them.
        StandInBossBar bar = new StandInBossBar(title);
        bossBars.add(bar);
        return bar;
    }

    @Override
    public Inventory createInventory(InventoryHolder owner, int size, String title) {
        // The owner is not passed on, and the size is not checked, where Bukkit requires a
        // multiple of 9 from 9 to 54.
        return new StandInInventory(size, size, title);
    }

    private record StandInConsole(Consumer<String> output) implements CommandSender {
        @Override public void sendMessage(String message) { output.accept("[console] " + message); }
        @Override public boolean hasPermission(String name) { return true; }
        @Override public String getName() { return "CONSOLE"; }
    }
}
