/*
 * Starts and stops the plugin. On enable it writes the default config if absent, deletes leftover
 * entities carrying the plugin's tags, and builds the item factory, fight manager, command handler
 * and recipe menu. It then registers the two listeners and three commands, and registers recipes
 * last. On disable it asks the manager to shut down. The items and manager are created once per
 * enable and shared by the handlers built from them.
 */
package com.tellebex.thehaze;

import java.util.Objects;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.plugin.java.JavaPlugin;

public final class HazePlugin extends JavaPlugin {
    private HazeItems items;
    private HazeManager manager;

    @Override
    public void onEnable() {
        saveDefaultConfig();
        // Runs before the manager exists, so it cannot remove anything the new manager spawns; it
        // only sees entities in currently loaded chunks.
        removeOrphanedVisuals();
        items = new HazeItems(this);
        manager = new HazeManager(this, items);
        HazeCommand commandHandler = new HazeCommand(this, manager, items);
        CalamityRecipeMenu recipeMenu = new CalamityRecipeMenu(items);

        Bukkit.getPluginManager().registerEvents(manager, this);
        Bukkit.getPluginManager().registerEvents(recipeMenu, this);

        // requireNonNull throws with the given message if a command is not declared in plugin.yml,
        // which aborts enabling.
        Objects.requireNonNull(getCommand("haze"), "haze command missing from plugin.yml").setExecutor(commandHandler);
        Objects.requireNonNull(getCommand("haze"), "haze command missing from plugin.yml").setTabCompleter(commandHandler);
        // Both command names share one handler, so /calamityboss behaves exactly like /haze.
        Objects.requireNonNull(getCommand("calamityboss"), "calamityboss command missing from plugin.yml").setExecutor(commandHandler);
        Objects.requireNonNull(getCommand("calamityboss"), "calamityboss command missing from plugin.yml").setTabCompleter(commandHandler);
        Objects.requireNonNull(getCommand("crecipe"), "crecipe command missing from plugin.yml").setExecutor(recipeMenu);
        Objects.requireNonNull(getCommand("crecipe"), "crecipe command missing from plugin.yml").setTabCompleter(recipeMenu);

        items.registerRecipe();
        getLogger().info("Calamity Bosses 6.2.2 loaded: merged arenas, 20-second visual safety sweeps, 66 legendary casts, and 22 blessings.");
    }

    @Override
    public void onDisable() {
        // The manager stays null if enabling failed before it was created, and shutdown is skipped
        // in that case.
        if (manager != null) {
            manager.shutdown();
        }
    }

    private void removeOrphanedVisuals() {
        for (World world : Bukkit.getWorlds()) {
            for (Entity entity : world.getEntities()) {
                // Matches fixed boss and visual tags, plus any tag shaped like aspect_*_boss,
                // cataclysm_*_boss or primal_*_boss, so new enum bosses are covered without
                // listing their tags here.
                if (entity.getScoreboardTags().contains("the_haze_visual")
                        || entity.getScoreboardTags().contains("the_haze_decoy")
                        || entity.getScoreboardTags().contains("the_haze_boss")
                        || entity.getScoreboardTags().contains("the_shatterer_boss")
                        || entity.getScoreboardTags().contains("the_yeti_boss")
                        || entity.getScoreboardTags().contains("the_mechanism_boss")
                        || entity.getScoreboardTags().contains("the_multiversal_king_boss")
                        || entity.getScoreboardTags().stream().anyMatch(tag -> tag.startsWith("aspect_") && tag.endsWith("_boss"))
                        || entity.getScoreboardTags().stream().anyMatch(tag -> tag.startsWith("cataclysm_") && tag.endsWith("_boss"))
                        || entity.getScoreboardTags().stream().anyMatch(tag -> tag.startsWith("primal_") && tag.endsWith("_boss"))
                        || entity.getScoreboardTags().contains("calamity_visual")
                        || entity.getScoreboardTags().contains("calamity_physical_visual")
                        || entity.getScoreboardTags().contains("calamity_unit_prop")
                        || entity.getScoreboardTags().contains("calamity_relic_visual")
                        || entity.getScoreboardTags().contains("calamity_owned_visual")) {
                    entity.remove();
                }
            }
        }
    }

}
