/*
 * Exercises the plugin's items: the /crecipe recipe view, summon items for eight boss kinds,
 * relics with on-hit, defensive, passive, cast and on-kill effects, the terrain scars that relics
 * leave, and blessings bound into three persistent player slots. Tests place items straight into
 * inventory slots or give them by command. They then drive the host with lines such as use, swap,
 * sneak, wear, attack and wait, and assert on mob health, velocity, potion effects, changed blocks
 * and the chat lines sent. Some checks use Thread.sleep as well as host ticks, because the
 * cooldown and sneak-timing checks here involve real elapsed time.
 */
package com.tellebex.thehaze;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.attribute.Attribute;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Spider;
import org.bukkit.entity.WindCharge;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerSwapHandItemsEvent;
import org.bukkit.event.player.PlayerToggleSneakEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.Test;

import standin.ExampleHost;
import standin.StandInEntities;

class RelicsTest extends HostTest {
    /**
     * Parallel to TAGS: the item of kind KINDS[i] summons a boss carrying the scoreboard tag
     * TAGS[i].
     */
    private static final String[] KINDS = {"haze", "shatterer", "yeti", "mechanism", "king", "leviathan", "archivist", "devourer"};
    private static final String[] TAGS = {"the_haze_boss", "the_shatterer_boss", "the_yeti_boss", "the_mechanism_boss",
            "the_multiversal_king_boss", "aspect_leviathan_boss", "cataclysm_archivist_boss", "primal_devourer_boss"};

    private Spider mob(double z, double health) {
        // Spiders are placed at x 0.5 and y 65 at the given z, so only z changes which mob is hit
        // or caught in an effect.
        Spider spider = world.spawn(new Location(world, 0.5, 65, z), Spider.class);
        // Max health is raised before current health is set, because Bukkit rejects a current
        // health above the maximum.
        spider.getAttribute(Attribute.MAX_HEALTH).setBaseValue(health);
        spider.setHealth(health);
        return spider;
    }

    private ItemStack slot(int index) {
        return player.getInventory().getItem(index);
    }

    private boolean logged(String line) {
        // Matches whole lines after stripping colour codes, so a partial match does not count.
        return log.stream().map(ChatColor::stripColor).anyMatch(line::equals);
    }

    private List<String> blessingSlots() {
        // Reads blessing_slot_1 to blessing_slot_3 in order, with null for an empty slot.
        return IntStream.rangeClosed(1, 3).mapToObj(i -> player.getPersistentDataContainer().get(key("blessing_slot_" + i), PersistentDataType.STRING)).toList();
    }

    @Test
    void recipeBookShowsTheGridAndResultAndCancelsClicksAndDrags() {
        run("/crecipe haze");
        assertEquals("Calamity Recipe: The Haze", ChatColor.stripColor(player.openView().getTitle()));
        Inventory view = player.openView().getTopInventory();
        assertEquals(27, view.getSize());
        // The 3×3 grid fills columns 1 to 3 of the three 9-slot rows, which are slots 1–3, 10–12
        // and 19–21; the result sits at slot 15.
        Material o = Material.OMINOUS_TRIAL_KEY, b = Material.BREEZE_ROD, c = Material.CHISELED_TUFF_BRICKS;
        assertEquals(List.of(o, Material.TRIAL_KEY, o, b, Material.HEAVY_CORE, b, c, Material.WIND_CHARGE, c),
                IntStream.of(1, 2, 3, 10, 11, 12, 19, 20, 21).mapToObj(i -> view.getItem(i).getType()).toList());
        assertTrue(items().isSigil(view.getItem(15)));
        assertEquals("Haze Sigil", ChatColor.stripColor(view.getItem(15).getItemMeta().getDisplayName()));

        // Clicks on both the result and a grid slot are cancelled, so nothing can be taken out of
        // the view.
        run("click 15", "click 1");
        assertTrue(logged("click 15 in \"Calamity Recipe: The Haze\": cancelled"));
        assertTrue(logged("click 1 in \"Calamity Recipe: The Haze\": cancelled"));
        // The host has no drag line, so the drag event is fired directly and its cancel flag is
        // checked.
        InventoryDragEvent drag = new InventoryDragEvent(player.openView());
        host.server.getPluginManager().callEvent(drag);
        assertTrue(drag.isCancelled());
    }

    @Test
    void recipeBookListsIdsFindsBossesByNameAndRefusesUnknownBossesAndTheConsole() {
        // With no argument, the reply lists all 22 ids in a fixed order.
        assertEquals(List.of("Use /crecipe <boss>. Available: haze, shatterer, yeti, mechanism, king, leviathan, empress, rotmother, colossus, "
                + "harbinger, archivist, seraph, dreadnought, sandtyrant, roc, huntsman, stringmaster, nullengine, devourer, choir, swarmmind, caldera"),
                run("/crecipe"));
        assertEquals(List.of("Unknown boss. Use tab completion to see all recipes."), run("/crecipe wither"));
        // An unknown boss opens no view.
        assertNull(player.openView());
        host.server.dispatch(host.server.console(), "crecipe haze");
        // The console is refused before the boss id is used.
        assertTrue(logged("[console] Only players can open the recipe GUI."));

        // A display name with underscores in place of spaces finds the boss too.
        run("/crecipe Multiversal_King");
        assertEquals("Calamity Recipe: Multiversal King", ChatColor.stripColor(player.openView().getTitle()));
        // A plain chest shows that clicks are cancelled only in the recipe view.
        player.openInventory(Bukkit.createInventory(null, 9, "Chest"));
        run("click 0");
        assertTrue(logged("click 0 in \"Chest\": allowed"));
    }

    @Test
    void eachKindOfSummonItemSummonsItsBossAndIsUsedUp() {
        for (int i = 0; i < KINDS.length; i++) {
            // Clears slot 0 so the given stack lands there and "use" holds it.
            player.getInventory().setItem(0, null);
            // Gives two so that using one leaves exactly one behind.
            run("/haze give " + KINDS[i] + " Steve 2", "use");
            assertEquals(1, fights().size(), KINDS[i]);
            assertTrue(boss().getScoreboardTags().contains(TAGS[i]), KINDS[i]);
            assertEquals(1, slot(0).getAmount(), KINDS[i]);
            // Ends the fight before the next kind, so the proximity check and the three-fight cap
            // do not refuse it.
            run("/haze stop all");
        }
    }

    @Test
    void aSummonItemIsKeptInCreativeAndWhenTheSummoningIsRefused() {
        // "use block" summons on the clicked block; in creative the item is not used up.
        run("/haze give mechanism Steve 2", "creative on", "use block");
        assertEquals(1, fights().size());
        // The boss is within 3 blocks of the clicked block at (0.5, 65, 2.5).
        assertTrue(boss().getLocation().distance(new Location(world, 0.5, 65, 2.5)) < 3, "summoned on the clicked block");
        assertEquals(2, slot(0).getAmount());

        run("creative off");
        // Out of creative, the second summon is refused as too close to the first, and the stack
        // of 2 is left untouched.
        assertEquals(List.of("Another calamity is too close to this summoning point."), run("use"));
        assertEquals(1, fights().size());
        assertEquals(2, slot(0).getAmount());
    }

    @Test
    void noSummonItemWorksWithoutTheUseSigilPermission() throws Exception {
        // The shipped plugin.yml grants thehaze.use-sigil to everyone (default: true), so in the stand-in a player can only
        // lack it on a server whose plugin.yml defaults it to operators.
        Path yml = data.resolve("plugin.yml");
        // Works on a copy of plugin.yml, since the shipped one is not to be changed.
        String text = Files.readString(Path.of("src/main/resources/plugin.yml"));
        // The regex keeps the permission's own description and "default:" through $1 and replaces
        // only "true" with "op".
        Files.writeString(yml, text.replaceFirst("(thehaze\\.use-sigil:\\s+description:[^\\n]*\\n\\s+default:) true", "$1 op"));
        host.plugin.setEnabled(false);
        // A new host is built from the copied file with its own data folder.
        host = new ExampleHost(yml.toFile(), data.resolve("restricted").toFile(), log::add);
        player = host.player;
        world = host.world;
        // Parallel to KINDS: the refusal each kind of item sends.
        String[] refusals = {"You cannot use a Haze Sigil.", "You cannot break the Shatterer Seal.", "You cannot sound the Yeti Totem.",
                "You cannot activate the Mechanism Sigil.", "You cannot open the Multiversal Sigil.", "You cannot activate this calamity sigil.",
                "You cannot activate this cataclysm sigil.", "You cannot activate this primal sigil."};
        for (int i = 0; i < KINDS.length; i++) {
            player.getInventory().setItem(0, null);
            // Operator rights are needed to run the give; they are dropped before "use", so only
            // the sigil permission is being tested.
            run("op on", "/haze give " + KINDS[i] + " Steve 2", "op off");
            assertEquals(List.of(refusals[i]), run("use"));
            assertEquals(0, fights().size());
            assertEquals(2, slot(0).getAmount());
        }
    }

    @Test
    void relicsAddOnHitDefensivePassiveAndOnKillEffects() {
        HazeItems items = items();
        Spider target = mob(3.5, 20), bystander = mob(6.5, 20);
        player.getInventory().setItem(0, items.createFaultHeart());
        run("attack 2", "attack 2", "attack 2");
        // Each 2-damage hit becomes 2 × 1.12 = 2.24, so three hits leave 20 − 6.72 = 13.28.
        assertEquals(20 - 3 * 2 * 1.12, target.getHealth(), 1e-6, "Worldsplitter adds 12% to each hit");
        // Only the third hit splashes, so the bystander takes 7 once: 20 − 7 = 13.
        assertEquals(13, bystander.getHealth(), 1e-6, "every third hit splashes 7 around the target");

        player.getInventory().setItem(1, items.createCataclysmRelic(CataclysmBossType.IRON_DREADNOUGHT));
        run("wear 1");
        // A 10-damage blow is cut to 10 × 0.42 = 4.2, leaving the player at 15.8.
        player.damage(10, bystander);
        assertEquals(20 - 10 * 0.42, player.getHealth(), 1e-6, "the Dreadnought Carapace takes 58% off a heavy blow");
        // The bystander, already at 13, takes the 5-damage strike back and ends at 8.
        assertEquals(8, bystander.getHealth(), 1e-6, "and strikes back for 5");

        player.getInventory().setItem(0, items.createTempestHeart());
        // 20 ticks is one second, enough for the passive to run once.
        run("wait 20");
        assertTrue(player.effects().containsKey(PotionEffectType.SPEED), "the Tempest Sovereign in hand gives speed every second");

        player.getInventory().setItem(0, items.createAspectRelic(AspectBossType.ROTMOTHER));
        // Starting the player at 10 health shows that the poison hit does not heal; only the kill
        // below does.
        player.setHealth(10);
        run("attack 2");
        assertTrue(target.hasPotionEffect(PotionEffectType.POISON));
        assertEquals(10, player.getHealth(), 1e-6);
        run("attack 40");
        assertTrue(target.isDead());
        // The kill heals 4, from 10 to 14.
        assertEquals(14, player.getHealth(), 1e-6, "the Garden of Teeth heals 4 on a kill");
    }

    @Test
    void relicEffectsNeedTheRelicInPlaceAndTheCarapaceProcHasACooldown() {
        Spider target = mob(3.5, 20);
        player.getInventory().setItem(1, items().createTempestHeart());
        run("attack 2", "wait 20");
        // A relic outside the hand adds nothing to the hit: a plain 2 damage takes 20 to 18.
        assertEquals(18, target.getHealth(), 1e-6);
        assertFalse(player.effects().containsKey(PotionEffectType.SPEED), "no speed from a relic outside the hand");

        player.getInventory().setItem(1, items().createCataclysmRelic(CataclysmBossType.IRON_DREADNOUGHT));
        run("wear 1");
        // Two blows close together: only the first is cut to 4.2, the second lands in full,
        // leaving 20 − 4.2 − 10 = 5.8.
        player.damage(10, target);
        player.damage(10, target);
        assertEquals(20 - 4.2 - 10, player.getHealth(), 1e-6, "the second blow within 9 s is not softened");
        // The target lost 2 to the earlier attack and 5 to a single strike back, so the second
        // blow brought no proc either.
        assertEquals(13, target.getHealth(), 1e-6);
    }

    @Test
    void theTempestHeartLaunchesAWindChargeAndAGustThatPushesAndHurts() throws Exception {
        Path config = data.resolve("plugins/CalamityBosses/config.yml");
        // Cuts the relic cooldown from 10 s to 1 s and reloads, so the test only has to sleep a
        // little over a second.
        Files.writeString(config, Files.readString(config).replace("relic-cooldown-seconds: 10", "relic-cooldown-seconds: 1"));
        run("/haze reload");
        Spider target = mob(5.5, 100);
        player.getInventory().setItem(0, items().createTempestHeart());
        run("use block");
        List<Entity> charges = world.getEntities().stream().filter(WindCharge.class::isInstance).toList();
        assertEquals(1, charges.size());
        assertEquals(player, ((WindCharge) charges.get(0)).getShooter());
        // The gust takes 24 from the target, leaving 76 of 100.
        assertEquals(76, target.getHealth(), 1e-6);
        assertEquals(1.8, target.getVelocity().getZ(), 1e-6);
        // The gust pushes the target along +z at 1.8 and lifts it at 0.75.
        assertEquals(0.75, target.getVelocity().getY(), 1e-6);

        // Used again within the 1 s cooldown, the relic only reports the wait and deals no damage.
        assertEquals(List.of("The Tempest Heart is reforming for 1s."), run("use"));
        assertEquals(76, target.getHealth(), 1e-6);
        // 1100 ms is past the 1 s cooldown, so the next use casts again.
        Thread.sleep(1100);
        run("use");
        assertEquals(2, world.getEntities().stream().filter(WindCharge.class::isInstance).count());
        // The second gust takes another 24: 76 − 24 = 52.
        assertEquals(52, target.getHealth(), 1e-6);
    }

    @Test
    void aWornRelicCastsItsPrimarySecondaryAndMobilityByName() throws Exception {
        Spider target = mob(5.5, 100);
        player.getInventory().setItem(1, items().createCataclysmRelic(CataclysmBossType.IRON_DREADNOUGHT));
        run("wear 1");
        // Swap casts the primary: 100 → 78, 22 damage.
        assertEquals(List.of("⚔ Broadside Zero"), run("swap"));
        assertEquals(78, target.getHealth(), 1e-6);
        // Sneaking first turns swap into the secondary: 78 → 57, 21 damage.
        assertEquals(List.of("⚔ Siege Mortar"), run("sneak", "swap"));
        assertEquals(57, target.getHealth(), 1e-6);

        // 450 ms is past the 420 ms double-tap window, so the first sneak-on below does not count
        // as a second tap.
        Thread.sleep(450);
        // off, on (the last sneak was over 420 ms ago: nothing), off, on (within 420 ms: the mobility cast)
        assertEquals(List.of("⚔ Dead-Ahead Ram"), run("sneak", "sneak", "sneak", "sneak"));
        assertTrue(player.effects().containsKey(PotionEffectType.RESISTANCE));
        assertEquals(2.0, player.getVelocity().getZ(), 1e-6);
        // This sneak releases the crouch, so swap goes back to the primary, which is still cooling
        // down.
        List<String> again = run("sneak", "swap");
        assertEquals(1, again.size());
        // The seconds left are not fixed, so any value from 1 to 6 is accepted.
        assertTrue(again.get(0).matches("Broadside Zero reforms in [1-6]s\\."), again.get(0));
    }

    @Test
    @SuppressWarnings("unchecked")
    void overlappingRelicScarsAllGiveTheGroundBack() throws Exception {
        player.getInventory().setItem(0, items().createFaultHeart());
        // Fault Lance leaves a magma scar for 65 ticks; Seismic Rush, cast in the same tick, a tuff scar over its start for 45
        host.server.getPluginManager().callEvent(new PlayerSwapHandItemsEvent(player));
        host.server.getPluginManager().callEvent(new PlayerToggleSneakEvent(player, true));
        // A second sneak-on with no release in between, well within the window, casts the mobility
        // move.
        host.server.getPluginManager().callEvent(new PlayerToggleSneakEvent(player, true));
        // 70 ticks is past both the 65-tick and 45-tick scars, so every block must be back.
        run("wait 70");
        assertEquals(0, world.changedBlocks());

        // a second calamity may not be summoned close to the first
        Location home = player.getLocation();
        // The Haze is summoned 200 blocks away so that the Mechanism at home is not refused as too
        // close.
        player.teleport(home.clone().add(200, 0, 0));
        run("/haze spawn haze");
        player.teleport(home);
        run("/haze spawn mechanism", "wait 40");
        player.getInventory().setItem(0, items().createAspectRelic(AspectBossType.ROTMOTHER));
        run("swap");
        // Reads the private terrainMarkers map inside the private legendaryAbilities field of the
        // manager.
        Map<Block, Material> scars = (Map<Block, Material>) field(field(manager(), "legendaryAbilities"), "terrainMarkers");
        // scars on the flat ground only: one laid over the Mechanism's own blocks keeps those as the ground under it
        List<Block> moss = scars.keySet().stream().filter(block -> block.getType() == Material.MOSS_BLOCK
                && manager().originalTerrain(block).getMaterial() == Material.GRASS_BLOCK).toList();
        // the fights then reshape scarred blocks, as their own ground effects do
        Method spectacleChange = HazeFight.class.getDeclaredMethod("spectacleChange", Block.class, Material.class);
        spectacleChange.setAccessible(true);
        for (CalamityFight fight : fights().values()) {
            // Each fight reshapes a different moss scar, one at index 1 and one at index 0, so the
            // two restore paths do not touch the same block.
            if (fight instanceof HazeFight) spectacleChange.invoke(fight, moss.get(1), Material.OBSIDIAN);
            else ((CalamityFightBase) fight).changeBlock(moss.get(0), Material.OBSIDIAN);
        }
        // 90 ticks outlasts the scars; stopping the fights then has to bring back every block that
        // either the scars or the fights changed.
        run("wait 90", "/haze stop all");
        assertEquals(0, world.changedBlocks());
    }

    @Test
    void fSwapsHandsWithoutARelicAndKeepsAHeldRelicInHand() {
        player.getInventory().setItem(0, new ItemStack(Material.STONE));
        // Without a relic, F swaps hands as normal: the stone moves to the off hand and no message
        // is sent.
        assertEquals(List.of(), run("swap"));
        assertEquals(Material.STONE, player.getInventory().getItemInOffHand().getType());

        player.getInventory().setItem(0, items().createTempestHeart());
        // With a relic held, F casts the relic's primary instead, and the relic stays in slot 0.
        assertEquals(List.of("⚔ Sovereign Wind Charge"), run("swap"));
        assertTrue(items().isTempestHeart(slot(0)));
    }

    @Test
    void aDefeatedBossDropsItsBlessingWhichBindsAndKeepsItsEffects() {
        run("creative on", "/haze spawn yeti", "wait 100");
        // The wait lets the fight start before the defeat helper begins hitting the boss.
        defeat();
        // Finds the dropped blessing item among the item entities; the test fails if none dropped.
        StandInEntities.ItemEntity drop = world.getEntities().stream().filter(StandInEntities.ItemEntity.class::isInstance)
                .map(StandInEntities.ItemEntity.class::cast).filter(item -> items().isBlessing(item.getItemStack())).findFirst().orElseThrow();
        assertEquals("yeti", items().blessingType(drop.getItemStack()));
        player.teleport(drop.getLocation());
        // Leaving creative after pickup makes "use" below a plain survival use.
        run("pickup", "creative off");
        // Looks in hotbar slots 0 to 8 for the slot the blessing landed in.
        int held = IntStream.range(0, 9).filter(i -> items().isBlessing(slot(i))).findFirst().orElseThrow();
        run("hold " + held);
        // Clearing effects first shows that absorption below comes from the binding itself.
        player.effects().clear();

        assertEquals(List.of("Blessing: First Winter has permanently bound to slot 1."), run("use"));
        // Binding uses up the held item.
        assertNull(slot(held));
        assertEquals(Arrays.asList("yeti", null, null), blessingSlots());
        assertTrue(player.effects().containsKey(PotionEffectType.ABSORPTION));
        player.effects().clear();
        // 40 ticks is the 2-second period after which the effect is applied again.
        run("wait 40");
        assertTrue(player.effects().containsKey(PotionEffectType.ABSORPTION), "re-applied every 2 s");
        player.effects().clear();
        // Joining applies the bound blessings again straight away, without waiting for the
        // periodic pass.
        host.server.getPluginManager().callEvent(new PlayerJoinEvent(player));
        assertTrue(player.effects().containsKey(PotionEffectType.ABSORPTION), "re-applied on join");
    }

    @Test
    void legacySlotsMigrateAndDuplicateOrFourthBlessingsAreRefused() {
        var data = player.getPersistentDataContainer();
        // Slot 2 already holds yeti, so only slots 1 and 3 are open to the legacy values.
        data.set(key("blessing_slot_2"), PersistentDataType.STRING, "yeti");
        data.set(key("blessing_one"), PersistentDataType.STRING, "might");
        data.set(key("blessing_two"), PersistentDataType.STRING, "swiftness");
        data.set(key("blessing_three"), PersistentDataType.STRING, "mantle");
        // The periodic pass runs within these 40 ticks and performs the migration.
        run("wait 40");
        // The legacy values land as king in slot 1 and shatterer in slot 3; yeti stays in slot 2,
        // and the swiftness value does not appear in any slot.
        assertEquals(List.of("king", "yeti", "shatterer"), blessingSlots());
        assertFalse(data.has(key("blessing_one"), PersistentDataType.STRING) || data.has(key("blessing_two"), PersistentDataType.STRING)
                || data.has(key("blessing_three"), PersistentDataType.STRING));
        // The migrated blessings take effect in that same pass.
        assertTrue(player.effects().containsKey(PotionEffectType.STRENGTH));

        player.getInventory().setItem(0, items().createBlessing(BlessingType.YETI));
        // A blessing already bound is refused.
        assertEquals(List.of("That blessing is already part of you."), run("use"));
        player.getInventory().setItem(0, items().createBlessing(BlessingType.HAZE));
        // With all three slots full, a new blessing is refused and the item is not used up.
        assertEquals(List.of("All three blessing slots are occupied. Use /calamityboss blessing remove <1|2|3>."), run("use"));
        assertEquals(1, slot(0).getAmount());
        run("/haze blessing remove 2");
        // Freeing slot 2 lets the new blessing bind there, and slots 1 and 3 are left as they
        // were.
        assertEquals(List.of("Blessing: Tempest Pulse has permanently bound to slot 2."), run("use"));
        assertEquals(List.of("king", "haze", "shatterer"), blessingSlots());
    }
}
