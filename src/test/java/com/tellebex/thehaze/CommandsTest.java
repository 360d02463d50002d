/*
 * Drives the plugin's /haze, /calamityboss and /crecipe commands through the host and checks the
 * chat lines each subcommand sends back: help, spawn, give, abilities, list, stop, reload,
 * blessing and tab completion. Player output comes from the inherited run helper, console output
 * from console, and completions from tab. Each helper reads only the entries appended after its
 * own starting index, so earlier output in the same test never reaches an assertion. Fights,
 * inventory and player data carry over between calls within one test, so the order of lines inside
 * a test matters.
 */
package com.tellebex.thehaze;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.bukkit.ChatColor;
import org.bukkit.entity.Mob;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.Recipe;
import org.bukkit.persistence.PersistentDataType;
import org.junit.jupiter.api.Test;

import standin.StandInEntity;

class CommandsTest extends HostTest {
    /**
     * The refusal line expected whenever a subcommand is run after "op off".
     */
    private static final String DENIED = "You do not have permission to do that.";

    /** What the console was told when it ran the command line. */
    private List<String> console(String line) {
        // Records the log length first so that only lines appended by this dispatch are returned.
        int from = log.size();
        host.server.dispatch(host.server.console(), line);
        // Keeps only entries the host prefixes with "[console] ", whose length is 10 characters,
        // so substring(10) leaves just the message, which then has its colour codes stripped.
        return log.subList(from, log.size()).stream().filter(l -> l.startsWith("[console] ")).map(l -> ChatColor.stripColor(l.substring(10))).toList();
    }

    /** The completions the host prints for a partly typed line. */
    private List<String> tab(String line) {
        int from = log.size();
        // Relies on the host printing all completions as one log line, separated by ", ".
        host.run("tab " + line);
        String printed = log.get(from);
        // An empty line must map to an empty list, because "".split(", ") would give a one-element
        // list holding an empty string.
        return printed.isEmpty() ? List.of() : List.of(printed.split(", "));
    }

    @Test
    void helpListsTheCommandsUnderTheLabelTyped() {
        List<String> help = run("/haze");
        assertEquals(9, help.size());
        assertEquals("Calamity Bosses — twenty-two cinematic fights", help.get(0));
        assertTrue(help.contains("/haze spawn <boss> [template] - tab-complete all twenty-two bosses"));
        assertTrue(help.contains("/crecipe <boss> - open the exact 3×3 summon recipe"));
        // The help subcommand and any unknown subcommand print the same listing as the bare label.
        assertEquals(help, run("/haze help"));
        assertEquals(help, run("/haze bogus"));
        // The listing echoes whichever label was typed, so under /calamityboss the usage lines
        // show that label.
        assertTrue(run("/calamityboss").contains("/calamityboss stop [all] - safely end fights"));
    }

    @Test
    void spawnPutsTheBossSevenBlocksAheadAndStartsItsFight() {
        // The second argument picks the Haze template, and the reply names the template's display
        // form, Thunderhead.
        assertTrue(run("/haze spawn haze thunderhead").contains("The Haze is forming as a Thunderhead."));
        assertEquals(1, fights().size());
        Mob boss = boss();
        assertTrue(boss.getScoreboardTags().contains("the_haze_boss"));
        assertEquals("The Haze — Thunderhead", ChatColor.stripColor(((StandInEntity) boss).customName()));
        // The boss stands on a block centre, x 0.5 and z 7.5, within a 0.01 tolerance, rather than
        // on a block corner.
        assertEquals(0.5, boss.getLocation().getX(), 0.01);
        assertEquals(7.5, boss.getLocation().getZ(), 0.01);
        assertEquals(65, boss.getLocation().getBlockY());
    }

    @Test
    void spawnRefusals() {
        // The permission check comes first: even a valid boss id is refused once the player is no
        // longer an operator.
        run("op off");
        assertEquals(List.of(DENIED), run("/haze spawn yeti"));
        run("op on");
        // The console has a permission but no position, so the spawn is refused before the boss id
        // is looked at.
        assertEquals(List.of("Players must use this command so a spawn location can be chosen."), console("haze spawn yeti"));
        assertEquals(List.of("Unknown boss. Use tab completion or /haze abilities <boss> for all twenty-two bosses."), run("/haze spawn dragon"));
        assertEquals(List.of("Unknown Haze template. Use random, glacial, thunderhead, abyssal, cinderstorm, sculkstorm, or dust_devil."), run("/haze spawn haze tornado"));
        // None of the refused attempts above left a fight behind.
        assertTrue(fights().isEmpty());

        run("creative on");
        assertTrue(run("/haze spawn glacial").contains("The Haze is forming as a Glacial Tempest."));
        // A spawn point reached by walking 20 is refused as too close to the glacial Haze, whereas
        // the points reached by the 100-block walks below are accepted.
        assertEquals(List.of("Another calamity is too close to this summoning point."), run("walk 20", "/haze spawn yeti"));
        run("walk 100", "/haze spawn leviathan", "walk 100", "/haze spawn caldera");
        assertEquals(3, fights().size());
        // The fourth spawn is refused by the server-wide cap of three fights, even though it is
        // far enough from the others.
        assertTrue(run("walk 100", "/haze spawn yeti").contains("The server already has the maximum of 3 active calamity fights."));
        assertEquals(3, fights().size());
    }

    @Test
    void giveAddsTheSigilClampedToOneStack() {
        // An amount of 500 is clamped down to one stack of 64.
        assertEquals(List.of("Gave 64 Yeti Totem(s) to Steve."), run("/haze give yeti Steve 500"));
        // An amount of 0 is raised to 1, and the lowercase name "steve" still finds the player
        // Steve.
        assertEquals(List.of("Gave 1 The Abyssal Leviathan Sigil(s) to Steve."), run("/haze give leviathan steve 0"));
        // With no arguments, the kind is haze, the target is the sender and the amount is 1.
        assertEquals(List.of("Gave 1 Haze Sigil(s) to Steve."), run("/haze give"));
        // The three gives above filled slots 0, 1 and 2, in the order they ran.
        ItemStack totem = player.getInventory().getItem(0), sigil = player.getInventory().getItem(1), haze = player.getInventory().getItem(2);
        assertEquals(64, totem.getAmount());
        assertEquals("Yeti Totem", ChatColor.stripColor(totem.getItemMeta().getDisplayName()));
        // Summon items are recognised by a marker in their persistent data under the plugin's
        // namespace; the aspect sigil stores which boss it summons as a string.
        assertEquals((byte) 1, totem.getItemMeta().getPersistentDataContainer().get(key("yeti_totem"), PersistentDataType.BYTE));
        assertEquals(1, sigil.getAmount());
        assertEquals("leviathan", sigil.getItemMeta().getPersistentDataContainer().get(key("aspect_sigil"), PersistentDataType.STRING));
        assertEquals((byte) 1, haze.getItemMeta().getPersistentDataContainer().get(key("haze_sigil"), PersistentDataType.BYTE));
    }

    @Test
    void giveRefusals() {
        // Alex is not on the server, so the usage line is sent back.
        assertEquals(List.of("Player not found. Usage: /haze give [haze|shatterer|yeti] <player> [amount]"), run("/haze give yeti Alex"));
        // The console cannot fall back to itself as the target, so leaving out the player name
        // fails the same way.
        assertEquals(List.of("Player not found. Usage: /haze give [haze|shatterer|yeti] <player> [amount]"), console("haze give yeti"));
        // A non-numeric amount is refused outright, unlike 500 and 0 above, which are clamped.
        assertEquals(List.of("Amount must be a number from 1 to 64."), run("/haze give yeti Steve lots"));
        run("op off");
        assertEquals(List.of(DENIED), run("/haze give yeti"));
        // None of the refused gives put anything in the first slot.
        assertEquals(null, player.getInventory().getItem(0));
    }

    @Test
    void abilitiesListTheBossMovesByName() {
        List<String> yeti = run("/haze abilities yeti");
        // The reply has 13 lines: one header line followed by the 12 abilities.
        assertEquals(13, yeti.size());
        assertEquals("The Yeti — 12 abilities", yeti.get(0));
        // Entries are numbered from " 1. ", with a leading space, and follow the declaration order
        // of YetiAbility.
        assertEquals(" 1. " + YetiAbility.values()[0].displayName(), yeti.get(1));
        // "moves" is accepted as an alias of "abilities".
        List<String> leviathan = run("/haze moves leviathan");
        assertEquals(List.of("The Abyssal Leviathan — 10 abilities", " 1. Sovereign Current"), leviathan.subList(0, 2));
        // Index 10 is ability 10, because index 0 holds the header.
        assertEquals(" 10. Leviathan's Wake", leviathan.get(10));
        assertEquals(" 10. The World Is Food", run("/haze abilities devourer").get(10));
        assertEquals(List.of("Usage: /haze abilities <haze|shatterer|yeti|mechanism|king|leviathan|empress|rotmother|colossus|harbinger>"), run("/haze abilities"));
        assertEquals(List.of("Unknown boss."), run("/haze abilities dragon"));
    }

    @Test
    void listCountsAndDescribesTheActiveFights() {
        assertEquals(List.of("Active calamity fights: 0"), run("/haze list"));
        run("/haze spawn yeti");
        List<String> list = run("/haze list");
        assertEquals(2, list.size());
        assertEquals("Active calamity fights: 1", list.get(0));
        // Current HP and frozen columns change as the fight runs, so only their maxima, 950 and
        // 2500, are pinned; the line itself is passed as the failure message.
        assertTrue(list.get(1).matches(" - The Yeti \\| \\d+/950 HP \\| \\d+/2500 frozen columns \\| 12 fixed abilities"), list.get(1));
    }

    @Test
    void stopEndsTheNearestFightThenAllWithoutRewardAndRestoresTerrain() {
        // The 200-tick wait gives both fights time to change blocks, so the restore below has
        // something to undo.
        run("creative on", "/haze spawn yeti", "walk 100", "/haze spawn shatterer", "wait 200");
        assertTrue(world.changedBlocks() > 0);
        // Without "all", only the fight nearest the player ends; after the walk that is the
        // Shatterer, so the Yeti fight remains.
        assertTrue(run("/haze stop").contains("Stopped the nearest calamity fight."));
        assertEquals(1, fights().size());
        assertTrue(boss().getScoreboardTags().contains("the_yeti_boss"));
        assertTrue(run("/haze stop all").contains("Stopped 1 calamity fight(s)."));
        assertTrue(fights().isEmpty());
        // Stopping puts every changed block back, drops no reward items and leaves no mobs in the
        // world.
        assertEquals(0, world.changedBlocks());
        assertTrue(droppedItems().isEmpty());
        assertTrue(world.getEntities().stream().noneMatch(e -> e instanceof Mob));
    }

    @Test
    void stopRefusals() {
        assertEquals(List.of("No active calamity was found nearby."), run("/haze stop"));
        run("/haze spawn yeti");
        // The console has no position to measure "nearest" from, so it is told to use "stop all".
        assertEquals(List.of("Console usage: /haze stop all"), console("haze stop"));
        run("op off");
        assertEquals(List.of(DENIED), run("/haze stop all"));
        // The denied stop left the running fight in place.
        assertEquals(1, fights().size());
        // The console still has the permission that the de-opped player lacks.
        assertEquals(List.of("Stopped 1 calamity fight(s)."), console("haze stop all"));
    }

    @Test
    void reloadRereadsTheSavedConfigAndReaddsRecipes() throws Exception {
        Path config = data.resolve("plugins/CalamityBosses/config.yml");
        String saved = Files.readString(config);
        // Turns recipes off and lowers the minimum boss spacing from 48 to 4, so two spawns about
        // 12 blocks apart are both accepted.
        Files.writeString(config, saved.replace("recipe-enabled: true", "recipe-enabled: false")
                .replace("minimum-distance-between-bosses: 48.0", "minimum-distance-between-bosses: 4.0"));
        // The reply is the same even though the reloaded config has recipes switched off.
        assertEquals(List.of("Calamity configuration and all twenty-two recipes were reloaded."), run("/haze reload"));
        assertTrue(host.server.recipes().isEmpty());
        run("/haze spawn yeti", "walk 12", "/haze spawn shatterer");
        assertEquals(2, fights().size());

        Files.writeString(config, saved);
        run("/haze reload");
        // Restoring the saved file brings all 22 recipes back.
        assertEquals(22, host.server.recipes().size());
        Recipe first = host.server.recipes().values().iterator().next();
        run("/haze reload");
        assertEquals(22, host.server.recipes().size());
        // A second reload replaces the recipes instead of adding more: the count stays 22, and the
        // first entry is a new object.
        assertNotSame(first, host.server.recipes().values().iterator().next());
        run("op off");
        assertEquals(List.of(DENIED), run("/haze reload"));
    }

    @Test
    void blessingListsTheThreeSlotsAndUnbindsOne() {
        player.getInventory().setItem(0, items().createBlessing(BlessingType.YETI));
        // "use" binds the held blessing into the first free slot.
        run("use");
        assertEquals(List.of("Calamity Blessings — three permanent slots", " 1. First Winter — Absorption and immunity to freezing",
                " 2. Empty", " 3. Empty", "Remove one: /calamityboss blessing remove <1|2|3>"), run("/haze blessing"));
        assertEquals(List.of("Blessing slot 1 was unbound."), run("/haze blessing remove 1"));
        // "blessings" is accepted as an alias, and the freed slot shows as Empty again.
        assertEquals(" 1. Empty", run("/calamityboss blessings").get(1));
    }

    @Test
    void blessingRefusals() {
        // The console has no player data, so it has no blessing slots to list.
        assertEquals(List.of("Only players have blessings."), console("haze blessing"));
        assertEquals(List.of("That blessing slot is empty or invalid."), run("/haze blessing remove 1"));
        // An empty slot and the out-of-range slot 4 get the same reply.
        assertEquals(List.of("That blessing slot is empty or invalid."), run("/haze blessing remove 4"));
        // Only a non-numeric slot gets the usage line.
        assertEquals(List.of("Usage: /calamityboss blessing remove <1|2|3>"), run("/haze blessing remove one"));
    }

    @Test
    void tabCompletesSubCommandsBossesTemplatesPlayersAndSlots() {
        // Sub-commands are offered in this fixed order; the "moves" alias is accepted but not
        // offered.
        assertEquals(List.of("spawn", "give", "abilities", "blessing", "list", "stop", "reload", "help"), tab("/haze "));
        // Prefix matching ignores case, so "SP" completes to "spawn".
        assertEquals(List.of("spawn"), tab("/calamityboss SP"));
        List<String> spawn = tab("/haze spawn ");
        // 29 = the 22 boss ids plus the 7 Haze templates, which are also offered after spawn.
        assertEquals(29, spawn.size());
        assertTrue(spawn.containsAll(List.of("haze", "king", "leviathan", "nullengine", "caldera", "random", "dust_devil")));
        // After "haze", only the seven templates are offered, in the order the refusal message
        // lists them.
        assertEquals(List.of("random", "glacial", "thunderhead", "abyssal", "cinderstorm", "sculkstorm", "dust_devil"), tab("/haze spawn haze "));
        assertEquals(List.of("colossus", "choir", "caldera"), tab("/haze moves c"));
        // The first argument of give offers both kind ids and online player names, so "st" matches
        // stringmaster and Steve.
        assertEquals(List.of("stringmaster", "Steve"), tab("/haze give st"));
        assertEquals(List.of("Steve"), tab("/haze give yeti "));
        assertEquals(List.of("1", "2", "3"), tab("/haze blessing remove "));
        assertEquals(List.of("all"), tab("/haze stop "));
        // list takes no argument, so nothing is offered.
        assertEquals(List.of(), tab("/haze list "));
        assertEquals(22, tab("/crecipe ").size());
        assertEquals(List.of("yeti"), tab("/crecipe ye"));
        // /crecipe takes one argument, so nothing follows a complete boss id.
        assertEquals(List.of(), tab("/crecipe yeti "));
    }
}
