/*
 * Checks what enabling and disabling the plugin does on the host. Enabling saves the config,
 * registers the 22 recipes, the commands and the tab completer, and removes entities carrying the
 * plugin's tags that an earlier run left behind. Disabling ends running fights and puts changed
 * blocks back.
 */
package com.tellebex.thehaze;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.entity.BlockDisplay;
import org.bukkit.entity.Mob;
import org.junit.jupiter.api.Test;

class PluginLifecycleTest extends HostTest {
    @Test
    void enableSavesConfigRegistersEverythingAndDisableStopsFights() throws Exception {
        assertTrue(new File(data.toFile(), "plugins/CalamityBosses/config.yml").isFile());
        assertEquals(22, host.server.recipes().size());
        assertTrue(log.stream().anyMatch(line -> line.contains("Calamity Bosses 6.2.2 loaded")));
        // /crecipe was registered at enable, so it answers at all.
        assertFalse(run("/crecipe").isEmpty());
        // Completion through the server's own completer, without the leading slash, reaches the
        // plugin as well.
        assertEquals(List.of("spawn"), host.server.tabComplete(player, "haze sp"));

        run("/haze spawn yeti", "wait 200");
        assertEquals(1, fights().size());
        assertTrue(world.changedBlocks() > 0);
        // Disabling while a fight is running must empty the fight map and restore terrain on its
        // own.
        host.plugin.setEnabled(false);
        assertEquals(0, fights().size());
        assertEquals(0, world.changedBlocks());
    }

    @Test
    void enableRemovesEntitiesTaggedByAnEarlierRun() throws Exception {
        // The plugin is switched off first, so the tagged entities below exist before the next
        // enable runs its cleanup.
        host.plugin.setEnabled(false);
        Mob leftover = world.spawn(new Location(world, 5, 65, 5), org.bukkit.entity.Ravager.class, mob -> mob.addScoreboardTag("aspect_colossus_boss"));
        BlockDisplay visual = world.spawn(new Location(world, 6, 65, 5), BlockDisplay.class, display -> display.addScoreboardTag("calamity_visual"));
        Mob bystander = world.spawn(new Location(world, 7, 65, 5), org.bukkit.entity.Spider.class);
        host.plugin.setEnabled(true);
        assertFalse(leftover.isValid());
        assertFalse(visual.isValid());
        // A mob without any of the plugin's tags survives the cleanup.
        assertTrue(bystander.isValid());
    }
}
