/*
 * Plays whole boss fights through commands: each test spawns a boss with /haze spawn, advances
 * server ticks with "wait", and checks messages, health, dropped items and the world. The fight
 * helper carries one boss from spawn to reward and returns what the player was told and which
 * abilities were seen cast. awaitCast and awaitBurningCore wait for a named state before a test
 * acts. Other tests cover a boss removed without dying, casts cut short by a killing blow, a ring
 * that strikes where it was cast, and the owning and sweeping of display and falling-block
 * visuals.
 */
package com.tellebex.thehaze;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.attribute.Attribute;
import org.bukkit.entity.BlockDisplay;
import org.bukkit.entity.Entity;
import org.bukkit.entity.ExperienceOrb;
import org.bukkit.entity.FallingBlock;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Trident;
import org.bukkit.event.entity.ProjectileHitEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.util.Vector;
import org.junit.jupiter.api.Test;

import standin.StandInBossBar;
import standin.StandInEntities.ItemEntity;

/** Jobs 13-20: one boss of each family fought from spawn to reward; job 25: visual safety. */
class BossFightTest extends HostTest {
    /**
     * Boxed so it compares equal to the Byte read from a relic whose key holds a byte rather than
     * a string.
     */
    private static final Byte MARK = 1;

    /**
     * The colour-stripped messages the player received during the fight, and the distinct ability
     * names seen cast, uppercased, in first-seen order.
     */
    private record Fight(List<String> said, Set<String> casts) {
    }

    @Test
    void hazeTakesArrowsOnImpactGrowsStormMassOpensItsCoreAndLeavesTheTempestSovereign() {
        // Filled from the Haze's /haze list line, so the abilities seen cast can be checked
        // against it.
        List<String> pool = new ArrayList<>();
        Fight fight = fight("haze", "The Haze is forming as a ", "(title) THE CORE IS EXPOSED", "Tempest Sovereign", "tempest_heart", MARK, 250, false, () -> {
            // Waits up to 100 ticks, 5 at a time, while any decoy-tagged entity remains.
            for (int i = 0; i < 20 && world.getEntities().stream().anyMatch(e -> e.getScoreboardTags().contains("the_haze_decoy")); i++) run("wait 5");
            Mob boss = boss();
            double health = boss.getHealth();
            run("shoot");
            // 2 damage x speed 3 x 1.25 (critical) x 1.2 (core open), dealt on impact; the cancelled hit event keeps the arrow from striking twice
            assertEquals(health - 9.0, boss.getHealth(), 1e-6);
            // A trident hit on the boss is raised by hand to check that the Haze leaves the
            // trident alive.
            Trident trident = player.launchProjectile(Trident.class, new Vector(0, 0, 3));
            host.server.getPluginManager().callEvent(new ProjectileHitEvent(trident, boss));
            assertTrue(trident.isValid(), "a trident that strikes the Haze is left to its thrower");
            run("creative on");
            double before = player.getHealth();
            // 400 ticks of the Haze's attacks against a player in creative mode.
            run("wait 400");
            assertEquals(before, player.getHealth(), "its blows take nothing from a player in creative");
            run("creative off");
            // The exposed core shows as an item entity, named after the reward, that players
            // cannot pick up.
            assertTrue(world.getEntities().stream().anyMatch(e -> e instanceof ItemEntity core && !core.canPlayerPickup()
                    && core.getScoreboardTags().contains("the_haze_visual") && name(core.getItemStack()).equals("Tempest Sovereign")));
            String line = run("/haze list").get(1);
            // Mass must be a positive whole number without a leading zero.
            assertTrue(line.matches(".*\\| mass [1-9]\\d* \\| .*"), line);
            // Takes the text after the last " | " and splits it on ", ", so "… | A, B, C, D, E"
            // gives five names.
            pool.addAll(List.of(line.substring(line.lastIndexOf(" | ") + 3).toUpperCase().split(", ")));
        });
        assertEquals(5, pool.size());
        assertTrue(pool.containsAll(fight.casts()), fight.casts() + " outside " + pool);
        assertTrue(fight.said().contains("(title) THE HAZE WAS DISPERSED / The Tempest Heart remains"));
    }

    @Test
    void shattererFightEndsWithWorldsplitter() {
        fight("shatterer", "The Shatterer is rupturing into the world.", "(title) THE MANTLE IS EXPOSED", "Worldsplitter", "fault_heart", MARK, 425, true, () -> { });
    }

    @Test
    void yetiFightEndsWithHeartOfTheFirstWinter() {
        fight("yeti", "The Yeti is dragging winter into this world.", "(title) THE HEART OF WINTER OPENS", "Heart of the First Winter", "glacial_heart", MARK, 450, true, () -> { });
    }

    @Test
    void mechanismShrugsOffHitsUntilOverclockThenItsBurningCoreBreaksForTheOverclockedBreaker() {
        // A null phase-two sign makes the helper skip driving the Mechanism below half health.
        fight("mechanism", "The Mechanism is powering up. Break its core when it burns.", null, "Overclocked Breaker", "machine_heart", MARK, 550, true, () -> {
            Mob golem = boss();
            // A 300-point hit before the overclock leaves the golem at 900.
            golem.damage(300, player);
            assertEquals(900, golem.getHealth());
            awaitBurningCore();
            assertEquals(150, golem.getHealth());
        });
    }

    @Test
    void mechanismCoreLeftBurningRebootsArmoredAndBlastsNearbyPlayers() {
        run("/haze spawn mechanism");
        awaitBurningCore();
        // Waits up to 300 ticks for the golem to return to full health, which marks the reboot.
        for (int tick = 0; tick < 300 && boss().getHealth() != 900; tick++) host.run("wait 1");
        assertTrue(player.isDead(), "the reboot blast (80 damage within 17 blocks) kills the player");
        assertEquals(" - The Mechanism — ARMORED — 900/900 HP", run("/haze list").get(1));
    }

    @Test
    void multiversalKingFightEndsWithSovereignOfTwoRealms() {
        fight("king", "The Multiversal King has crossed the rift.", "The Multiversal King — COLLAPSING", "Sovereign of Two Realms", "multiversal_heart", MARK, 650, true, () -> { });
    }

    @Test
    void aspectBossCastsTheAbilitiesItListsHurtsThePlayerAndLeavesItsRelic() {
        // The relic value here is the string "empress", not the byte MARK.
        Fight fight = fight("empress", "The Cinder Empress is entering the arena.", "(title) THE ASPECT IS UNBOUND", "Phoenixbrand", "aspect_relic", "empress", 600, true, () -> {
            assertInstanceOf(CinematicAspectFight.class, fights().get(boss().getUniqueId()));
            // Waits up to 2000 ticks for the first damage or death.
            for (int tick = 0; tick < 2000 && !player.isDead() && player.getHealth() == 20; tick++) host.run("wait 1");
            assertTrue(player.isDead() || player.getHealth() < 20, "its abilities hurt the player");
        });
        assertTrue(fight.said().contains("(title) THE CINDER EMPRESS AWAKENS / Ashen Crown"));
        assertTrue(fight.said().contains("(title) THE CINDER EMPRESS FALLS / Ashen Crown is broken"));
    }

    @Test
    void cataclysmFightEndsWithItsRelic() {
        fight("stringmaster", "The Stringmaster is beginning its cinematic.", "FINAL MOVEMENT", "Marionette's Bow", "cataclysm_relic", "stringmaster", 700, true, () -> { });
    }

    @Test
    void primalFightEndsWithItsRelic() {
        fight("devourer", "The Devourer is transforming the battlefield.", "HUNGER CORE EXPOSED", "Hunger of the Deep", "primal_relic", "devourer", 620, true, () -> { });
    }

    @Test
    void aBossThatVanishesUndefeatedEndsItsFightWithoutReward() {
        for (String id : List.of("haze", "shatterer")) {
            // After 100 ticks the boss entity is removed outright instead of being killed.
            run("/haze spawn " + id, "wait 100");
            boss().remove(); // as when its chunk unloads
            run("wait 1");
            assertTrue(fights().isEmpty(), id);
        }
        // A fight ended this way leaves no drops and no experience orbs.
        assertTrue(droppedItems().isEmpty(), droppedItems().toString());
        assertTrue(world.getEntities().stream().noneMatch(ExperienceOrb.class::isInstance));
    }

    @Test
    void theFissureChaseMissesAPlayerWhoKeepsMoving() {
        awaitCast("shatterer", "Fissure Chase");
        Location center = boss().getLocation();
        double health = player.getHealth();
        for (int tick = 0; tick < 80; tick++) {
            // The player circles at radius 10, 0.07 rad per tick, which covers 5.6 rad over 80
            // ticks, close to a full lap.
            double angle = tick * 0.07;
            player.teleport(center.clone().add(Math.cos(angle) * 10, 0, Math.sin(angle) * 10));
            host.run("wait 1");
        }
        assertEquals(health, player.getHealth(), 1e-6);
    }

    @Test
    void aBossStruckDownMidCastLaunchesNothingMore() throws Exception {
        awaitCast("shatterer", "Fissure Chase");
        double health = player.getHealth();
        // The killing blow lands during the cast; 60 ticks later the player's health is unchanged.
        boss().damage(100000, player);
        run("wait 60");
        assertEquals(health, player.getHealth(), 1e-6, "the fissure chase cast before the killing blow does not strike");

        run("/haze stop", "/haze spawn haze");
        HazeFight haze = (HazeFight) fights().values().iterator().next();
        // Polls the private combatStarted field for up to 400 ticks, then calls the private
        // crushingPressure directly through reflection.
        for (int tick = 0; tick < 400 && !(boolean) field(haze, "combatStarted"); tick++) host.run("wait 1");
        Method crushingPressure = HazeFight.class.getDeclaredMethod("crushingPressure");
        crushingPressure.setAccessible(true);
        crushingPressure.invoke(haze);
        health = player.getHealth();
        boss().damage(100000, player);
        run("wait 30");
        assertEquals(health, player.getHealth(), 1e-6, "the crushing pressure cast before the killing blow does not strike");
    }

    @Test
    void theDimensionalRingStrikesAroundWhereItWasCastAfterTheKingHasMoved() {
        awaitCast("king", "Dimensional Ring");
        Location center = boss().getLocation();
        // The player leaves for 25 ticks, then the boss is moved 70 blocks away and the player is
        // set on the ring's path around the original centre.
        player.teleport(center.clone().add(100, 0, 0)); // beyond the King's blink
        run("wait 25");
        boss().teleport(center.clone().add(0, 0, 70));
        player.teleport(center.clone().add(12, 0, 0));
        double health = player.getHealth();
        run("wait 20");
        assertTrue(player.getHealth() < health, "the ring of radius 12 reaches a player standing on it");
    }

    @Test
    void visualsNearAFightAreOwnedNeverLandAndOrphansAreSwept() {
        // Spawned before the fight and tagged as a fight visual with no owner, so the periodic
        // sweep should remove it.
        BlockDisplay orphan = display(30, display -> display.addScoreboardTag("calamity_visual"));
        BlockDisplay plain = display(32, display -> { });
        run("/haze spawn mechanism", "wait 40");
        String owner = boss().getUniqueId().toString();
        BlockDisplay near = display(10, display -> { });
        // Untagged displays spawned after the fight starts, one near it and one 200 blocks away,
        // must not be claimed.
        BlockDisplay far = display(200, display -> { });
        FallingBlock falling = world.spawnFallingBlock(new Location(world, 0.5, 75, -69.5), Bukkit.createBlockData(Material.SAND));
        FallingBlock stray = world.spawnFallingBlock(new Location(world, 200.5, 75, 0.5), Bukkit.createBlockData(Material.SAND));
        // Tagged only after spawning, as the fight tags its own falling blocks.
        FallingBlock debris = world.spawnFallingBlock(new Location(world, 3.5, 75, 0.5), Bukkit.createBlockData(Material.STONE));
        debris.addScoreboardTag("calamity_visual"); // as a fight tags its falling blocks, once spawned
        run("wait 1");
        // Every block display and falling block that the test did not make itself belongs to the
        // fight, including the tagged debris.
        List<Entity> owned = world.getEntities().stream().filter(e -> e instanceof BlockDisplay || e instanceof FallingBlock)
                .filter(e -> !List.of(orphan, plain, near, far, falling, stray).contains(e)).toList();
        assertTrue(owned.size() > 2 && owned.contains(debris), "the fight's own visuals are owned: " + owned);
        for (Entity visual : owned) {
            assertTrue(visual.getScoreboardTags().contains("calamity_owned_visual"), visual.toString());
            assertEquals(owner, visual.getPersistentDataContainer().get(key("visual_owner"), PersistentDataType.STRING));
        }
        // untagged displays and falling sand near the fight are not its visuals
        for (Entity other : List.of(orphan, plain, near, far, falling, stray)) assertFalse(other.getScoreboardTags().contains("calamity_owned_visual"));

        // Advances to server tick 401 so the 400-tick sweep has run.
        run("wait " + (401 - host.server.getCurrentTick()));
        assertFalse(orphan.isValid(), "the 400-tick sweep removes a tracked display without a live owner");
        assertTrue(plain.isValid() && near.isValid());
        // The untagged falling sand has landed and placed a sand block, as has the stray one far
        // away.
        assertFalse(falling.isValid());
        assertEquals(Material.SAND, world.getBlockAt(0, 65, -70).getType());
        assertEquals(Material.SAND, world.getBlockAt(200, 65, 0).getType());

        // Stopping removes only the owned visuals, and the count left by the world's changedBlocks
        // is 2.
        assertEquals(List.of("Stopped the nearest calamity fight."), run("/haze stop"));
        assertTrue(owned.stream().noneMatch(Entity::isValid));
        assertTrue(plain.isValid() && near.isValid() && far.isValid());
        assertEquals(2, world.changedBlocks());
    }

    /**
     * Spawns the boss by command (an arrow during the intro does nothing), waits for combat and three casts, all named by
     * `/haze abilities`, drives it into phase two (its sign among what the player is told), runs {@code during}, deals the
     * killing blow, lets the death cinematic end, and checks the reward, the restored terrain and the fight list.
     */
    private Fight fight(String id, String spawned, String phaseTwo, String relic, String key, Object value, int xp, boolean bonus, Runnable during) {
        // Notes where the message list stands, so the returned messages cover only this fight.
        int from = player.received().size();
        List<String> said = run("/haze spawn " + id, "shoot");
        assertTrue(said.get(0).startsWith(spawned), said.toString());
        Mob boss = boss();
        CalamityFight fight = fights().get(boss.getUniqueId());
        double max = boss.getAttribute(Attribute.MAX_HEALTH).getValue();
        // Full health confirms that the arrow shot during the intro did no damage.
        assertEquals(max, boss.getHealth());
        // Drops the header line and keeps the text after the first ". ", uppercased, so "1.
        // Fissure Chase" becomes "FISSURE CHASE".
        List<String> listed = run("/haze abilities " + id).stream().skip(1).map(line -> line.substring(line.indexOf(". ") + 2).toUpperCase()).toList();
        Set<String> casts = new LinkedHashSet<>();
        // Samples the current cast each tick, for up to 1000 ticks, until three distinct abilities
        // have been seen.
        for (int tick = 0; tick < 1000 && casts.size() < 3; tick++) {
            host.run("wait 1");
            String cast = casting(fight);
            if (cast != null) casts.add(cast.toUpperCase());
        }
        assertEquals(3, casts.size());
        assertTrue(listed.containsAll(casts), casts + " outside " + listed);

        if (phaseTwo != null) {
            int before = player.received().size();
            // Hits of a tenth of max health, one per tick, until health is at or below half, with
            // a cap of 100 hits.
            for (int hit = 0; hit < 100 && boss.getHealth() > max / 2; hit++) {
                boss.damage(max / 10, player);
                host.run("wait 1");
            }
            // The /haze list run adds its line to what the player is told, so a sign shown only in
            // the fight's description can still match.
            run("wait 5", "/haze list");
            List<String> told = player.received().subList(before, player.received().size()).stream().map(ChatColor::stripColor).toList();
            assertTrue(told.stream().anyMatch(line -> line.contains(phaseTwo)), told.toString());
        }
        during.run();

        // Each blow is large enough to kill, yet the death cinematic holds the boss at 1 health
        // while the fight stays listed.
        for (int hit = 0; hit < 40 && boss.getHealth() > 1; hit++) {
            boss.damage(100000, player);
            host.run("wait 1");
        }
        assertTrue(boss.isValid() && boss.getHealth() == 1 && fights().containsValue(fight), "the death cinematic holds the fight");
        // Waits up to 200 ticks, in steps of 10, for the fight to finish.
        for (int wait = 0; wait < 20 && !fights().isEmpty(); wait++) run("wait 10");
        assertFalse(boss.isValid());
        assertEquals("Active calamity fights: 0", run("/haze list").get(0));
        assertEquals(0, world.changedBlocks());

        List<ItemStack> relics = droppedItems().stream().filter(item -> name(item).equals(relic)).toList();
        assertEquals(1, relics.size());
        PersistentDataContainer data = relics.get(0).getItemMeta().getPersistentDataContainer();
        NamespacedKey relicKey = key(key);
        // A String value is read back with the STRING type and any other value with BYTE.
        assertEquals(value, value instanceof String ? data.get(relicKey, PersistentDataType.STRING) : data.get(relicKey, PersistentDataType.BYTE));
        assertTrue(droppedItems().stream().anyMatch(item -> name(item).startsWith("Blessing: ")
                && id.equals(item.getItemMeta().getPersistentDataContainer().get(key("calamity_blessing"), PersistentDataType.STRING))));
        assertTrue(world.getEntities().stream().anyMatch(e -> e instanceof ExperienceOrb orb && orb.getExperience() == xp));
        // The four bonus items must all drop exactly when bonus is true.
        assertEquals(bonus, droppedItems().stream().map(ItemStack::getType).toList()
                .containsAll(List.of(Material.DIAMOND, Material.NETHERITE_SCRAP, Material.GOLDEN_APPLE, Material.EXPERIENCE_BOTTLE)));
        return new Fight(player.received().subList(from, player.received().size()).stream().map(ChatColor::stripColor).toList(), casts);
    }

    /** The ability being cast: the Haze names it on its boss bar, the other fights hold it in currentAbility. */
    private String casting(CalamityFight fight) {
        // Every CalamityFightBase exposes its ability directly; only a fight that is not one has
        // to be read from its boss bar.
        if (fight instanceof CalamityFightBase base) return base.currentAbility;
        String[] bar = host.server.bossBars().stream().filter(StandInBossBar::isVisible).map(b -> ChatColor.stripColor(b.getTitle()))
                .filter(title -> title.startsWith("THE HAZE")).findFirst().orElse("").split(" • ");
        // A bar titled "THE HAZE • X" yields X, except while it reads AWAKENING.
        return bar.length == 2 && !bar[1].equals("AWAKENING") ? bar[1] : null;
    }

    /** Gives the player 1000 HP to outlast the fight, summons the boss and lets it run until it begins to cast the named ability. */
    private void awaitCast(String id, String ability) {
        player.getAttribute(Attribute.MAX_HEALTH).setBaseValue(1000);
        player.setHealth(1000);
        run("/haze spawn " + id);
        CalamityFightBase fight = (CalamityFightBase) fights().values().iterator().next();
        // Polls for up to 3000 ticks and then requires the named ability to be the one in
        // progress.
        for (int tick = 0; tick < 3000 && !ability.equals(fight.currentAbility); tick++) host.run("wait 1");
        assertEquals(ability, fight.currentAbility);
    }

    private void awaitBurningCore() {
        String line = "";
        // Polls the fight list line up to 80 times until it shows the burning core.
        for (int i = 0; i < 80 && !line.contains("BURNING CORE"); i++) line = run("/haze list").get(1);
        assertTrue(line.startsWith(" - The Mechanism — BURNING CORE — "), line);
    }

    private BlockDisplay display(double x, Consumer<BlockDisplay> setup) {
        // The setup runs inside the spawn callback, so tags are in place before the display joins
        // the world.
        return world.spawn(new Location(world, x, 66, 0), BlockDisplay.class, display -> {
            display.setBlock(Bukkit.createBlockData(Material.STONE));
            setup.accept(display);
        });
    }

    private static String name(ItemStack item) {
        // Gives the colour-stripped display name, or an empty string when the item has none.
        return item.hasItemMeta() && item.getItemMeta().hasDisplayName() ? ChatColor.stripColor(item.getItemMeta().getDisplayName()) : "";
    }
}
