/*
 * Base for the plugin tests: before each test it builds a fresh ExampleHost from the real
 * plugin.yml, with the plugin's data folder inside a JUnit temporary directory, and after each
 * test it disables the plugin. Subclasses drive the host with text lines through run and read back
 * what the player was sent. They reach the plugin's private manager, items and fights map through
 * the field reflection helper. Every host log line is appended to the shared log list, which the
 * subclass helpers slice by index.
 */
package com.tellebex.thehaze;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.ChatColor;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Mob;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

import standin.ExampleHost;
import standin.StandInEntities;
import standin.StandInPlayer;
import standin.StandInWorld;

/** Starts the stand-in server and enables the plugin from plugin.yml, as the example host does, and drives it the same way. */
abstract class HostTest {
    /**
     * JUnit supplies a new empty directory for each test, so config files and data never carry
     * over between tests.
     */
    @TempDir
    Path data;
    protected ExampleHost host;
    protected StandInPlayer player;
    protected StandInWorld world;
    protected final List<String> log = new ArrayList<>();

    @BeforeEach
    void startServer() throws Exception {
        // Each host log line is appended to log, so helpers can take just the lines after a
        // recorded index.
        host = new ExampleHost(new File("src/main/resources/plugin.yml"), data.resolve("plugins/CalamityBosses").toFile(), log::add);
        player = host.player;
        world = host.world;
    }

    @AfterEach
    void stopServer() {
        // Disabling the plugin ends the fights it is running.
        host.plugin.setEnabled(false);
    }

    /** Runs host lines and returns what the player was sent meanwhile, without colour codes. */
    protected List<String> run(String... lines) {
        int from = player.received().size();
        for (String line : lines) host.run(line);
        // Only messages after the count taken before the lines ran are returned, with colour codes
        // removed.
        return player.received().subList(from, player.received().size()).stream().map(ChatColor::stripColor).toList();
    }

    protected HazeManager manager() {
        // Reads the private field by name, so renaming it in the plugin breaks every test that
        // uses it.
        return (HazeManager) field(host.plugin, "manager");
    }

    protected HazeItems items() {
        return (HazeItems) field(host.plugin, "items");
    }

    protected NamespacedKey key(String name) {
        return new NamespacedKey(host.plugin, name);
    }

    @SuppressWarnings("unchecked")
    protected Map<UUID, CalamityFight> fights() {
        return (Map<UUID, CalamityFight>) field(manager(), "fights");
    }

    /** The boss of the one fight running. */
    protected Mob boss() {
        // Takes the first fight in the map; with no fights this throws, and with several fights
        // the choice depends on the map's iteration order.
        UUID id = fights().values().iterator().next().bossId();
        return (Mob) world.getEntities().stream().filter(entity -> entity.getUniqueId().equals(id)).findFirst().orElseThrow();
    }

    /** Hits the boss as the player until its fight has ended, as many times as it takes. */
    protected void defeat() {
        // The loop stops as soon as the fight map is empty, or after 40 rounds if the fight never
        // ends.
        for (int hit = 0; hit < 40 && !fights().isEmpty(); hit++) {
            Mob boss = boss();
            // A boss that is no longer valid is not hit, but the wait still runs so the fight can
            // move on.
            if (boss.isValid()) boss.damage(4000, player);
            // Waits 40 ticks between hits.
            host.run("wait 40");
        }
    }

    protected List<ItemStack> droppedItems() {
        List<ItemStack> items = new ArrayList<>();
        for (Entity entity : world.getEntities()) if (entity instanceof StandInEntities.ItemEntity item) items.add(item.getItemStack());
        return items;
    }

    protected static Object field(Object owner, String name) {
        try {
            // getDeclaredField sees only fields declared on the object's own runtime class, not
            // inherited ones; any reflection failure becomes an AssertionError that fails the
            // test.
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
