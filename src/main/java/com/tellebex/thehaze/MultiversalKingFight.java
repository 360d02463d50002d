/*
 * Runs a boss fight for an Enderman, driven by hooks that CalamityFightBase calls with its shared
 * `ticks`, `phaseTwo` and `boss` state. The intro hook plays a scripted sequence and calls
 * beginCombat from tick 78. After that, the ambient and combat hooks keep particles, sounds,
 * periodic terrain painting and repositioning going. castNextAbility draws abilities from a
 * shuffled deck, telegraphs each one at once and hands its attack to `later` with a
 * phase-dependent delay. The attacks are built from a few shared helpers (impact, riftImpact,
 * ringImpact, laser) that damage players, add Wither and knock them back. paintMultiverseMesh and
 * combatTick share the `meshActive` flag, which stops combatTick from starting a new mesh while
 * one is waiting to be restored.
 */
package com.tellebex.thehaze;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.attribute.Attribute;
import org.bukkit.block.Block;
import org.bukkit.boss.BarColor;
import org.bukkit.entity.BlockDisplay;
import org.bukkit.entity.Enderman;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;

/**
 * Adds the fight-specific hooks, the ability deck and the attack helpers; `boss`, `ticks`,
 * `deathTicks`, `phaseTwo`, `plugin`, `items` and `temporaryEntities` are not declared here, so
 * they come from the base class.
 */
public final class MultiversalKingFight extends CalamityFightBase {

    private final Enderman enderman;
    /**
     * Draw pile of abilities that still remain in the current cycle; castNextAbility takes from
     * index 0 and refills it only when it is empty.
     */
    private final List<MultiversalAbility> deck = new ArrayList<>();

    /**
     * Kept across refills so that a fresh shuffle can avoid opening with the ability that ended
     * the previous cycle.
     */
    private MultiversalAbility lastAbility;
    /**
     * Set when a mesh is painted and cleared by that mesh's restore callback; combatTick reads it
     * to skip its periodic mesh.
     */
    private boolean meshActive;

    public MultiversalKingFight(HazePlugin plugin,
                                HazeManager manager,
                                HazeItems items,
                                Enderman enderman) {
        // The fixed subtitle passed here is "REALMS COLLIDE", while bossBarTitle returns "NETHER ×
        // END" or "REALITIES COLLAPSING" depending on phase.
        super(plugin,
                manager,
                items,
                enderman,
                ChatColor.DARK_PURPLE + "THE MULTIVERSAL KING " + ChatColor.DARK_GRAY + "• REALMS COLLIDE",
                BarColor.PURPLE);

        this.enderman = enderman;
    }

    @Override
    protected void introTick() {
        // Effects are centred two blocks above the boss's feet, roughly at its upper body.
        Location location = boss.getLocation().add(0, 2, 0);

        // The one-off stare sound and portal burst fire only on the first intro tick.
        if (ticks == 1) {
            world().playSound(location, Sound.ENTITY_ENDERMAN_STARE, 2.0F, 0.45F);
            world().spawnParticle(Particle.PORTAL, location, 260, 7.0, 2.5, 7.0, 0.25);
        }

        if (ticks % 3 == 0) {
            // Converging rings shrink by 0.09 per tick, with a floor of 1.0. For example, tick 30
            // gives 7.3 and tick 78 gives 2.98, so the floor only matters if intro ticks run past
            // 100.
            double radius = Math.max(1.0, 10.0 - ticks * 0.09);

            particleRing(
                    location.clone().add(0, -1.8, 0),
                    radius,
                    Particle.PORTAL,
                    68);

            particleRing(
                    location.clone().add(0, -1.5, 0),
                    radius + 1.2,
                    Particle.SOUL_FIRE_FLAME,
                    58);
        }

        // At tick 28 the reveal runs, and a radius-18 mesh is painted that is only restored 2400
        // ticks later, so it long outlasts the intro.
        if (ticks == 28) {
            physicalReveal(SpectacleTheme.MULTIVERSAL_KING);
            paintMultiverseMesh(18, 2400L);
            world().playSound(location, Sound.BLOCK_PORTAL_TRAVEL, 2.0F, 0.6F);
        }

        if (ticks == 55) {
            world().spawnParticle(Particle.EXPLOSION_EMITTER, location, 5, 2.0, 1.0, 2.0, 0.0);
            world().playSound(location, Sound.ENTITY_ENDERMAN_SCREAM, 2.0F, 0.55F);
        }

        // The check is >= and not ==, so beginCombat is called again on every intro tick from 78
        // onward for as long as this hook keeps running.
        if (ticks >= 78) {
            beginCombat();
        }
    }

    @Override
    protected void ambientTick() {
        Location location = boss.getLocation().add(0, 1.6, 0);

        // All ambient particles run on even ticks only, which halves their cost.
        if (ticks % 2 == 0) {
            world().spawnParticle(
                    Particle.PORTAL,
                    location,
                    26,
                    2.2,
                    3.2,
                    2.2,
                    0.17);

            world().spawnParticle(
                    Particle.SOUL_FIRE_FLAME,
                    location,
                    12,
                    1.9,
                    2.4,
                    1.9,
                    0.04);

            world().spawnParticle(
                    Particle.REVERSE_PORTAL,
                    location,
                    9,
                    1.7,
                    2.1,
                    1.7,
                    0.06);

            // Two rings with radii 4.2 and 6.0 spin in opposite directions, at +0.12 and -0.16
            // radians per tick.
            for (int ring = 0; ring < 2; ring++) {
                double radius = 4.2 + ring * 1.8;
                double rotation = ticks * (ring == 0 ? 0.12 : -0.16);

                for (int i = 0; i < 34; i++) {
                    // There are 34 evenly spaced points per ring, shifted by the ring's current
                    // rotation.
                    double angle = i * Math.PI * 2.0 / 34.0 + rotation;

                    // The vertical offset uses twice the angle, so each ring rises and falls twice
                    // per lap, by up to 2.4 blocks. Adding `ring` puts the two waves out of step.
                    Location particlePos = location.clone().add(
                            Math.cos(angle) * radius,
                            Math.sin(angle * 2.0 + ring) * 2.4,
                            Math.sin(angle) * radius);

                    world().spawnParticle(
                            ring == 0
                                    ? Particle.SOUL_FIRE_FLAME
                                    : Particle.REVERSE_PORTAL,
                            particlePos,
                            2,
                            0.05,
                            0.05,
                            0.05,
                            0.01);
                }
            }
        }

        // Plays every 24 ticks and alternates: multiples of 48 play the enderman ambient sound,
        // and the other multiples play portal ambient. Pitch drops in phase two.
        if (ticks % 24 == 0) {
            world().playSound(
                    location,
                    ticks % 48 == 0
                            ? Sound.ENTITY_ENDERMAN_AMBIENT
                            : Sound.BLOCK_PORTAL_AMBIENT,
                    1.25F,
                    phaseTwo ? 0.48F : 0.68F);
        }
    }

    @Override
    protected void combatTick() {
        clearBossPocket(2, 5);

        // Every 240 combat ticks a smaller radius-13 mesh is painted and restored after 220 ticks.
        // It is skipped while an earlier mesh has not been restored yet.
        if (!meshActive && ticks % 240 == 0) {
            paintMultiverseMesh(13, 220L);
        }

        // Every 44 ticks the boss repositions to 5 blocks from the nearest player within 60
        // blocks. The false flag means this blink never deals damage.
        if (ticks % 44 == 0) {
            Player target = nearestPlayer(60.0);

            if (target != null) {
                blinkNear(target, 5.0, false);
            }
        }
    }

    @Override
    protected void castNextAbility() {
        // Refilling only when empty means every ability in the enum is drawn once per cycle before
        // any repeats.
        if (deck.isEmpty()) {
            deck.addAll(List.of(MultiversalAbility.values()));

            Collections.shuffle(deck);

            // If the shuffle put last cycle's final ability first, it is swapped to second place
            // so the same ability never plays twice in a row across a refill.
            if (deck.size() > 1 && deck.get(0) == lastAbility) {
                Collections.swap(deck, 0, 1);
            }
        }

        // The drawn ability is removed from the pile and remembered for the next refill check.
        MultiversalAbility ability = deck.remove(0);
        lastAbility = ability;

        beginCast(ability.displayName());
        telegraph(ability);

        // The attack itself is handed to `later` with a delay of 18 ticks in phase two and 24
        // before that, which gives players time to react to the telegraph.
        later(
                phaseTwo ? 18L : 24L,
                () -> execute(ability));

        // The cast is closed after 44 ticks regardless of phase, which is later than either attack
        // delay.
        finishCastAfter(44L);
    }

    private void telegraph(MultiversalAbility ability) {
        Location location = boss.getLocation().add(0, 1, 0);

        // The ability's enum ordinal is passed as the cast variant, so reordering the enum
        // constants changes which variant each ability receives.
        physicalCast(
                SpectacleTheme.MULTIVERSAL_KING,
                ability.ordinal(),
                phaseTwo ? 58L : 64L);

        // Abilities are paired by flavour: blinks share the teleport sound, projectiles the dragon
        // shot, area rings the portal travel sound, and the heavy attacks the wither spawn.
        Sound sound =
                switch (ability) {
                    case HELLFIRE_BLINK,
                            CHORUS_AMBUSH ->
                            Sound.ENTITY_ENDERMAN_TELEPORT;

                    case VOIDFIRE_LANCE,
                            RIFT_BARRAGE ->
                            Sound.ENTITY_ENDER_DRAGON_SHOOT;

                    case REVERSE_FLASH_CIRCUIT,
                            DIMENSIONAL_RING ->
                            Sound.BLOCK_PORTAL_TRAVEL;

                    case WITHER_GRASP,
                            MULTIVERSAL_COLLAPSE ->
                            Sound.ENTITY_WITHER_SPAWN;

                    // Every constant not listed above falls back to the enderman stare sound.
                    default ->
                            Sound.ENTITY_ENDERMAN_STARE;
                };

        world().playSound(
                location,
                sound,
                1.9F,
                phaseTwo ? 0.62F : 0.78F);

        // The precharge length (18 or 24) matches the delay given to `later` in castNextAbility,
        // so the charge-up ends as the attack fires.
        animatePrecharge(
                Particle.PORTAL,
                Particle.SOUL_FIRE_FLAME,
                Bukkit.createBlockData(Material.CRYING_OBSIDIAN),
                phaseTwo ? 18 : 24,
                23.0);

        // Draws a hint shaped like the coming attack: rings under targeted players, a line for
        // projectiles, concentric rings for area attacks.
        switch (ability) {
            case HELLFIRE_BLINK,
                    CHORUS_AMBUSH,
                    WITHER_GRASP -> {

                nearbyPlayers(34.0)
                        .forEach(player -> particleRing(
                                player.getLocation(),
                                3.4,
                                Particle.SOUL_FIRE_FLAME,
                                50));
            }

            case VOIDFIRE_LANCE,
                    RIFT_BARRAGE -> {

                // nearestPlayer may return null; lineMark returns early in that case, so no line
                // is drawn.
                lineMark(
                        location,
                        nearestPlayer(48.0));
            }

            case REVERSE_FLASH_CIRCUIT,
                    DIMENSIONAL_RING -> {

                // Draws five portal rings, at radii 5, 8, 11, 14 and 17.
                for (int radius = 5; radius <= 18; radius += 3) {
                    particleRing(
                            location,
                            radius,
                            Particle.PORTAL,
                            68);
                }
            }

            case MULTIVERSAL_COLLAPSE -> {

                // Draws seven rings at radii 4 through 22 in steps of 3, wider than the other area
                // hints to match the larger collapse.
                for (int radius = 4; radius <= 22; radius += 3) {
                    particleRing(
                            location,
                            radius,
                            Particle.SOUL_FIRE_FLAME,
                            82);
                }
            }

            case NETHER_END_MESH,
                    OBSIDIAN_FRACTURE -> {

                particleRing(
                        location,
                        16.0,
                        Particle.DUST_PLUME,
                        100);
            }

            case SOULFIRE_CASCADE -> {

                nearbyPlayers(34.0)
                        .forEach(player -> world().spawnParticle(
                                Particle.SOUL_FIRE_FLAME,
                                player.getLocation().add(
                                        0,
                                        8,
                                        0),
                                85,
                                2.3,
                                0.5,
                                2.3,
                                0.06));
            }

            // ECHO_CLONES shows one reverse-portal ring at radius 10, close to the radius of 8.5
            // at which the clones spawn.
            case ECHO_CLONES ->
                    particleRing(
                            location,
                            10.0,
                            Particle.REVERSE_PORTAL,
                            96);
        }
    }

    /**
     * Dispatches the delayed attack. Each constant gets its own method, except NETHER_END_MESH,
     * which is handled inline.
     */
    private void execute(MultiversalAbility ability) {
        switch (ability) {
            case HELLFIRE_BLINK -> hellfireBlink();
            case CHORUS_AMBUSH -> chorusAmbush();
            case VOIDFIRE_LANCE -> voidfireLance();
            case RIFT_BARRAGE -> riftBarrage();
            case REVERSE_FLASH_CIRCUIT -> reverseFlashCircuit();
            case DIMENSIONAL_RING -> dimensionalRing();
            case WITHER_GRASP -> witherGrasp();
            case MULTIVERSAL_COLLAPSE -> multiversalCollapse();

            case NETHER_END_MESH -> {
                // A radius-20 mesh is kept for 480 ticks, plus a blast around the boss with radius
                // 10 and damage 16.
                paintMultiverseMesh(20, 480L);
                impact(boss.getLocation(), 10.0, 16.0);
            }

            case OBSIDIAN_FRACTURE -> obsidianFracture();
            case SOULFIRE_CASCADE -> soulfireCascade();
            case ECHO_CLONES -> echoClones();
        }
    }

    /**
     * Targets only the player that is nearest when the attack fires. Later blinks keep chasing
     * that same player even if someone else comes closer.
     */
    private void hellfireBlink() {
        Player target = nearestPlayer(48.0);

        if (target == null) {
            return;
        }

        // Five attacking blinks at delays of 0, 4, 8, 12 and 16 ticks, landing 3.4, 4.4, 5.4, 6.4
        // and 7.4 blocks from the target.
        for (int i = 0; i < 5; i++) {
            final int step = i;

            later(
                    i * 4L,
                    () -> blinkNear(
                            target,
                            3.4 + step,
                            true));
        }
    }

    /**
     * Eight quicker blinks at delays 0 through 21 ticks in steps of 3.
     */
    private void chorusAmbush() {
        Player target = nearestPlayer(48.0);

        if (target == null) {
            return;
        }

        for (int i = 0; i < 8; i++) {
            final int step = i;

            // Distance cycles through 2.5, 3.5 and 4.5, and only even steps (4 of the 8) try to
            // hit.
            later(
                    i * 3L,
                    () -> blinkNear(
                            target,
                            2.5 + (step % 3),
                            step % 2 == 0));
        }
    }

    /**
     * Teleports the boss to a point beside the target and, when `attack` is true, may strike the
     * target from there. Scheduled callers rely on this method to drop targets that are no longer
     * valid.
     */
    private void blinkNear(Player target,
                           double distance,
                           boolean attack) {
        // The target is checked again here because calls run later than they were scheduled, when
        // the player may have left the 64-block range or the fight.
        if (!validVictim(
                target,
                64.0)) {
            return;
        }

        // The landing angle depends on the current tick and the distance, so repeated blinks
        // circle the target. For example, ticks 100 and distance 5 give (37 + 9) mod 2π ≈ 2.02
        // rad, an offset of about (-2.17, 4.50).
        double angle =
                (ticks * 0.37 + distance * 1.8) % (Math.PI * 2.0);

        Location origin =
                boss.getLocation().add(
                        0,
                        1.2,
                        0);

        // The target's location is cloned before adding, so the player's own location is left
        // unchanged.
        Location destination =
                target.getLocation().clone()
                        .add(
                                Math.cos(angle)
                                        * distance,
                                0.1,
                                Math.sin(angle)
                                        * distance);

        particleTrail(
                origin,
                destination,
                Particle.PORTAL);

        // The trail is drawn before the teleport because it starts from the boss's old position.
        boss.teleport(destination);

        world().playSound(
                destination,
                Sound.ENTITY_ENDERMAN_TELEPORT,
                1.45F,
                1.15F);

        // Location.add changes `destination` itself, so the hit check and knockback below use the
        // point 1.1 blocks above the target's feet, not the landing spot.
        world().spawnParticle(
                Particle.SOUL_FIRE_FLAME,
                destination.add(0, 1, 0),
                45,
                1.0,
                1.3,
                1.0,
                0.08);

        // The threshold of 28 is about 5.29 blocks. If the target stands still, the squared
        // distance is distance² + 1.21: distance 3.4 gives 12.77 and hits, while distance 5.4
        // gives 30.37 and does not.
        if (attack
                && target.getLocation()
                .distanceSquared(
                        destination)
                <= 28.0) {

            // This is the only damage scaled by power(). With the default multiplier of 1.38 it
            // deals 22.08, and at the 0.8 floor it deals 12.8.
            damage(
                    target,
                    16.0 * power());

            target.addPotionEffect(
                    new PotionEffect(
                            PotionEffectType.WITHER,
                            100,
                            1,
                            true,
                            true,
                            true));

            // Knockback points from the raised destination toward the player, scaled by 1.05, with
            // a fixed upward speed of 0.6.
            target.setVelocity(
                    safeOutward(
                                    destination,
                                    target.getLocation())
                            .multiply(1.05)
                            .setY(0.6));
        }
    }

    /**
     * Fires one beam from the boss's eye to the nearest player's eye within 50 blocks, with hit
     * radius 1.8 and damage 20.
     */
    private void voidfireLance() {
        Player target = nearestPlayer(50.0);

        if (target == null) {
            return;
        }

        laser(
                boss.getEyeLocation(),
                target.getEyeLocation(),
                1.8,
                20.0);
    }

    /**
     * Each player within 40 blocks gets four rifts around the spot where they stood when the
     * attack fired, so moving away avoids them.
     */
    private void riftBarrage() {
        for (Player player : nearbyPlayers(40.0)) {
            Location center =
                    player.getLocation().clone();

            for (int i = 0; i < 4; i++) {
                final int step = i;

                // Offsets run x = -3.3, -1.1, 1.1 and 3.3, with z alternating +2 and -2, at delays
                // 0, 5, 10 and 15. This makes a zigzag across the captured spot.
                later(
                        i * 5L,
                        () -> riftImpact(
                                center.clone().add(
                                        (step - 1.5)
                                                * 2.2,
                                        0,
                                        step % 2 == 0
                                                ? 2.0
                                                : -2.0),
                                14.0));
            }
        }
    }

    /**
     * Expanding shockwave made of five rings at radii 4, 8, 12, 16 and 20 around the boss's
     * position at cast time.
     */
    private void dimensionalRing() {
        Location center = boss.getLocation();

        for (int radius = 4; radius <= 20; radius += 4) {
            final int ring = radius;

            // The delay is (radius - 4) × 2 ticks, which gives 0, 8, 16, 24 and 32, so the wave
            // grows outward at about 2 blocks per tick.
            later(
                    (radius - 4) * 2L,
                    () -> ringImpact(
                            center,
                            ring));
        }
    }

    /**
     * The boss dashes around a fixed circle of radius 13 centred where it stood at cast time,
     * moving once per tick for 32 ticks.
     */
    private void reverseFlashCircuit() {
        Location center = boss.getLocation();
        double radius = 13.0;

        for (int i = 0; i < 32; i++) {
            final int step = i;

            later(
                    i,
                    () -> {
                        // Each step advances 0.66 rad, so the 32 steps cover about 21.1 rad,
                        // roughly 3.4 laps.
                        double angle = step * 0.66;

                        Location destination =
                                center.clone().add(
                                        Math.cos(angle) * radius,
                                        0.35,
                                        Math.sin(angle) * radius);

                        // The trail starts from wherever the boss is at that tick, which after the
                        // first step is the previous dash point, so the trails form chords of the
                        // circle.
                        particleTrail(
                                boss.getLocation().add(
                                        0,
                                        1,
                                        0),
                                destination.clone().add(
                                        0,
                                        1,
                                        0),
                                Particle.SOUL_FIRE_FLAME);

                        boss.teleport(destination);

                        world().spawnParticle(
                                Particle.PORTAL,
                                destination,
                                30,
                                0.8,
                                1.0,
                                0.8,
                                0.11);

                        // A small blast (radius 4, damage 12) hits on steps 0, 6, 12, 18, 24 and
                        // 30.
                        if (step % 6 == 0) {
                            impact(
                                    destination,
                                    4.0,
                                    12.0);
                        }
                    });
        }

        // At 34 ticks, just after the last dash at tick 31, a radius-14 mesh and a central blast
        // of radius 12 and damage 21 finish the circuit.
        later(
                34L,
                () -> {
                    paintMultiverseMesh(14, 220L);
                    impact(
                            center,
                            12.0,
                            21.0);
                });
    }

    /**
     * Affects players within 24 blocks at once, then after 22 ticks blasts the cast-time centre
     * with radius 8 and damage 19.
     */
    private void witherGrasp() {
        Location center = boss.getLocation();

        for (Player player : nearbyPlayers(24.0)) {
            // The arguments are the player's location first and the centre second, the reverse of
            // impact, which passes the blast origin first and the player second.
            player.setVelocity(
                    safeOutward(
                            player.getLocation(),
                            center)
                            .multiply(1.25)
                            .setY(0.45));

            player.addPotionEffect(
                    new PotionEffect(
                            PotionEffectType.WITHER,
                            150,
                            1,
                            true,
                            true,
                            true));
        }

        later(
                22L,
                () -> impact(
                        center,
                        8.0,
                        19.0));
    }

    /**
     * Each player within 34 blocks is hit three times at the spot where they stood, at delays 0, 8
     * and 16, for 16 damage each within 3.7 blocks.
     */
    private void soulfireCascade() {
        for (Player player : nearbyPlayers(34.0)) {
            Location center =
                    player.getLocation().clone();

            for (int i = 0; i < 3; i++) {
                later(
                        i * 8L,
                        () -> riftImpact(
                                center,
                                16.0));
            }
        }
    }

    /**
     * Seven crying-obsidian displays appear in a ring of radius 8.5 around the boss, each about
     * 51.4 degrees apart, and each one bursts into a rift later.
     */
    private void echoClones() {
        Location center = boss.getLocation();

        for (int i = 0; i < 7; i++) {
            double angle =
                    i * Math.PI * 2.0 / 7.0;

            Location spawnPoint =
                    center.clone().add(
                            Math.cos(angle) * 8.5,
                            0.2,
                            Math.sin(angle) * 8.5);

            // The tag is set inside the spawn callback, so the entity already carries it when it
            // enters the world.
            BlockDisplay clone =
                    world().spawn(
                            spawnPoint,
                            BlockDisplay.class,
                            display -> {
                                display.setBlock(
                                        Bukkit.createBlockData(
                                                Material.CRYING_OBSIDIAN));
                                display.addScoreboardTag("calamity_visual");
                            });

            // Registered with the base class's temporary entities as well as removed below, so the
            // fight can find it even if the fight ends before the delayed removal runs.
            temporaryEntities.add(clone);

            // Clones burst one after another at 30, 32 and so on up to 42 ticks. The isValid check
            // skips remove on a display that is already gone, but the rift still fires.
            later(
                    30L + i * 2L,
                    () -> {
                        if (clone.isValid()) {
                            clone.remove();
                        }

                        riftImpact(
                                spawnPoint,
                                13.0);
                    });
        }
    }

    /**
     * Each player within 32 blocks is ringed by six spires at radius 5.5 and 60 degrees apart,
     * then blasted at their cast-time position.
     */
    private void obsidianFracture() {
        for (Player player : nearbyPlayers(32.0)) {
            Location center =
                    player.getLocation();

            for (int i = 0; i < 6; i++) {
                double angle =
                        i * Math.PI * 2.0 / 6.0;

                Location point =
                        center.clone().add(
                                Math.cos(angle) * 5.5,
                                0,
                                Math.sin(angle) * 5.5);

                // Spire heights cycle 5, 6, 7, 5, 6, 7. The last two arguments, 1 and 70, are
                // passed unchanged for every spire.
                raiseTemporarySpire(
                        point,
                        Material.CRYING_OBSIDIAN,
                        Material.MAGMA_BLOCK,
                        5 + (i % 3),
                        1,
                        70L);
            }

            // The blast radius of 5.5 equals the spire ring's radius, so players who stay inside
            // the ring are hit.
            later(
                    22L,
                    () -> impact(
                            center,
                            5.5,
                            18.0));
        }
    }

    /**
     * The strongest attack: an immediate shove with Wither II on everyone within 30 blocks,
     * expanding rings, then a large mesh and blast.
     */
    private void multiversalCollapse() {
        Location center = boss.getLocation();

        for (Player player : nearbyPlayers(30.0)) {
            player.setVelocity(
                    safeOutward(
                            player.getLocation(),
                            center)
                            .multiply(1.55)
                            .setY(0.8));

            player.addPotionEffect(
                    new PotionEffect(
                            PotionEffectType.WITHER,
                            180,
                            2,
                            true,
                            true,
                            true));
        }

        // Seven rings at radii 5, 8 and so on up to 23, with delays equal to radius - 5, so 0, 3,
        // up to 18 ticks.
        for (int radius = 5; radius <= 24; radius += 3) {
            final int current = radius;

            later(
                    radius - 5,
                    () -> particleRing(
                            center,
                            current,
                            Particle.SOUL_FIRE_FLAME,
                            100));
        }

        // At 28 ticks it paints a radius-24 mesh restored after 360 ticks, plus a blast of radius
        // 16 and damage 24, the largest in the class.
        later(
                28L,
                () -> {
                    paintMultiverseMesh(24, 360L);
                    impact(
                            center,
                            16.0,
                            24.0);
                });
    }

    /**
     * Hits only players near the edge of the ring, so standing inside it is safe.
     */
    private void ringImpact(Location center,
                            double radius) {
        particleRing(
                center,
                radius,
                Particle.SOUL_FIRE_FLAME,
                100);

        for (Player player : playersNear(center, radius + 1.4)) {
            // Keeps players whose distance from the centre differs from the radius by less than 2.
            // For radius 8, a player at 9.0 passes (|9 - 8| = 1) and one at 5.0 does not.
            if (Math.abs(
                    player.getLocation()
                            .distance(
                                    center)
                            - radius)
                    < 2.0) {

                damage(
                        player,
                        15.0);

                player.addPotionEffect(
                        new PotionEffect(
                                PotionEffectType.WITHER,
                                80,
                                0));
            }
        }
    }

    /**
     * A point strike with no knockback. Players returned by playersNear with radius 3.7 take the
     * given damage and Wither for 100 ticks.
     */
    private void riftImpact(Location location,
                            double damage) {
        world().spawnParticle(
                Particle.PORTAL,
                location.clone().add(
                        0,
                        1,
                        0),
                180,
                2.0,
                2.8,
                2.0,
                0.18);

        world().spawnParticle(
                Particle.SOUL_FIRE_FLAME,
                location,
                90,
                1.6,
                0.9,
                1.6,
                0.06);

        world().playSound(
                location,
                Sound.ENTITY_ENDERMAN_TELEPORT,
                1.5F,
                0.55F);

        // Damage is applied once per call, so a player standing in repeated rifts at one spot, as
        // in soulfireCascade, is hit by each of them.
        for (Player player
                : playersNear(
                location,
                3.7)) {

            damage(
                    player,
                    damage);

            player.addPotionEffect(
                    new PotionEffect(
                            PotionEffectType.WITHER,
                            100,
                            1));
        }
    }

    /**
     * Shared blast: particles scaled to the radius, an explosion sound, then damage, Wither and
     * knockback away from `location` for players within the radius.
     */
    private void impact(Location location,
                        double radius,
                        double damage) {
        // Particle spread grows with the radius: a radius-16 blast uses an explosion spread of 4
        // and a portal spread of 8.8.
        world().spawnParticle(
                Particle.EXPLOSION,
                location.clone().add(
                        0,
                        1,
                        0),
                7,
                radius * 0.25,
                0.8,
                radius * 0.25,
                0.0);

        world().spawnParticle(
                Particle.PORTAL,
                location,
                240,
                radius * 0.55,
                1.4,
                radius * 0.55,
                0.15);

        particleRing(
                location,
                radius,
                Particle.SOUL_FIRE_FLAME,
                100);

        world().playSound(
                location,
                Sound.ENTITY_GENERIC_EXPLODE,
                1.8F,
                0.7F);

        for (Player player
                : playersNear(
                location,
                radius)) {

            damage(
                    player,
                    damage);

            player.addPotionEffect(
                    new PotionEffect(
                            PotionEffectType.WITHER,
                            100,
                            1));

            // The knockback direction runs from the blast origin to the player, scaled by 1.15,
            // with upward speed fixed at 0.75 regardless of distance.
            player.setVelocity(
                    safeOutward(
                                    location,
                                    player.getLocation())
                            .multiply(1.15)
                            .setY(0.75));
        }
    }

    /**
     * Walks a straight beam from start to end in steps of 0.55, drawing particles and hitting
     * players near each sample point.
     */
    private void laser(Location start,
                       Location end,
                       double hitRadius,
                       double damage) {
        Vector direction =
                end.toVector()
                        .subtract(
                                start.toVector());

        // The beam is capped at 50 blocks even if `end` is farther away.
        double length =
                Math.min(
                        50.0,
                        direction.length());

        // Stops before normalize when start and end nearly coincide, since a zero-length direction
        // cannot be normalized.
        if (length < 0.1) {
            return;
        }

        direction.normalize();

        // Each player is hit at most once per beam
        Set<java.util.UUID> hit =
                new HashSet<>();

        // A full 50-block beam samples 91 points (0 up to 49.5), so with a 1.8 hit radius the hit
        // zones of neighbouring points overlap.
        for (double d = 0.0;
             d < length;
             d += 0.55) {

            Location point =
                    start.clone().add(
                            direction.clone().multiply(d));

            world().spawnParticle(
                    Particle.SOUL_FIRE_FLAME,
                    point,
                    4,
                    0.08,
                    0.08,
                    0.08,
                    0.02);

            world().spawnParticle(
                    Particle.PORTAL,
                    point,
                    3,
                    0.1,
                    0.1,
                    0.1,
                    0.04);

            for (Player player
                    : playersNear(
                    point,
                    hitRadius)) {

                // HashSet.add returns false for an id that is already present, so a player caught
                // by several nearby sample points still takes damage only once.
                if (hit.add(
                        player.getUniqueId())) {

                    damage(
                            player,
                            damage);

                    player.addPotionEffect(
                            new PotionEffect(
                                    PotionEffectType.WITHER,
                                    120,
                                    1));
                }
            }
        }

        // The sound plays once, after the whole beam has been drawn and applied.
        world().playSound(
                start,
                Sound.ENTITY_ENDER_DRAGON_SHOOT,
                1.5F,
                0.55F);
    }

    /**
     * Draws an aiming line from `location` toward the target's eye.
     */
    private void lineMark(Location location,
                          Player target) {
        if (target == null) {
            return;
        }

        Vector direction =
                target.getEyeLocation()
                        .toVector()
                        .subtract(
                                location.toVector())
                        .normalize();

        // The line has 22 points, from 2 to 44 blocks, whatever the target's actual distance.
        for (int i = 2; i <= 44; i += 2) {
            world().spawnParticle(
                    Particle.SOUL_FIRE_FLAME,
                    location.clone().add(
                            direction.clone().multiply(i)),
                    9,
                    0.22,
                    0.22,
                    0.22,
                    0.02);
        }
    }

    /**
     * Draws the particle path for a teleport or dash, with one puff every 0.7 blocks.
     */
    private void particleTrail(Location start,
                               Location end,
                               Particle particle) {
        Vector direction =
                end.toVector()
                        .subtract(
                                start.toVector());

        double length =
                direction.length();

        // Very short trails are skipped, which also avoids normalizing a zero vector.
        if (length < 0.1) {
            return;
        }

        direction.normalize();

        for (double d = 0.0;
             d < length;
             d += 0.7) {

            world().spawnParticle(
                    particle,
                    start.clone().add(
                            direction.clone().multiply(d)),
                    3,
                    0.06,
                    0.06,
                    0.06,
                    0.04);
        }
    }

    /**
     * Replaces ground blocks around the boss with nether and end materials, in random elliptical
     * patches plus one winding path. Every block it changes is restored after `delayTicks`.
     */
    private void paintMultiverseMesh(int radius,
                                     long delayTicks) {
        meshActive = true;

        // Holds only the blocks that changeBlock reported as changed, so the restore pass touches
        // nothing else.
        List<Block> changed =
                new ArrayList<>();

        Location center =
                boss.getLocation();

        ThreadLocalRandom random =
                ThreadLocalRandom.current();

        // END_STONE appears twice, so it is picked with probability 2/7 and each other material
        // with 1/7.
        Material[] materials =
                new Material[]{
                        Material.END_STONE,
                        Material.END_STONE,
                        Material.BLACKSTONE,
                        Material.SOUL_SAND,
                        Material.MAGMA_BLOCK,
                        Material.CRYING_OBSIDIAN,
                        Material.NETHERRACK
                };

        // The patch count follows the radius, clamped to 7 through 22: radius 13 gives 13 patches
        // and radius 24 gives 22.
        int patches =
                Math.max(
                        7,
                        Math.min(
                                22,
                                radius));

        // Scattered ragged elliptical patches
        for (int i = 0; i < patches; i++) {
            int cx =
                    random.nextInt(
                            -radius,
                            radius + 1);

            int cz =
                    random.nextInt(
                            -radius,
                            radius + 1);

            // nextInt's upper bound is exclusive. For radius 13 the bound is 13/4 + 2 = 5, so the
            // half-widths are 2 to 4; for radius 20 they are 2 to 6.
            int rx =
                    random.nextInt(
                            2,
                            Math.max(
                                    3,
                                    (radius / 4)
                                            + 2));

            int rz =
                    random.nextInt(
                            2,
                            Math.max(
                                    3,
                                    (radius / 4)
                                            + 2));

            for (int x = -rx; x <= rx; x++) {
                for (int z = -rz; z <= rz; z++) {
                    // Standard ellipse test against a threshold drawn anew for each cell, between
                    // 0.58 and 1.24, which gives the patch edges their ragged shape.
                    boolean outside =
                            (double) (x * x)
                                    / (rx * rx)
                                    + (double) (z * z)
                                    / (rz * rz)
                                    > random.nextDouble(
                                    0.58,
                                    1.24);

                    // Another 23% of the cells inside the ellipse are skipped at random, leaving
                    // holes in each patch.
                    if (outside
                            || random.nextDouble()
                            < 0.23) {
                        continue;
                    }

                    // Searches from 6 blocks above the boss's block height, with 18 passed as the
                    // search limit. A null result leaves that cell untouched.
                    Block block =
                            findGround(
                                    center.getBlockX()
                                            + cx
                                            + x,
                                    center.getBlockZ()
                                            + cz
                                            + z,
                                    center.getBlockY()
                                            + 6,
                                    18);

                    if (block != null
                            && changeBlock(
                            block,
                            materials[
                                    random.nextInt(
                                            materials.length)])) {

                        changed.add(block);
                    }
                }
            }
        }

        // The path starts within ±max(1, radius/3) of the boss; for radius 13 that is ±4 blocks.
        int gx =
                random.nextInt(
                        -Math.max(
                                1,
                                radius / 3),
                        Math.max(
                                1,
                                radius / 3)
                                + 1);

        int gz =
                random.nextInt(
                        -Math.max(
                                1,
                                radius / 3),
                        Math.max(
                                1,
                                radius / 3)
                                + 1);

        // The starting heading is a uniform random angle in radians.
        double direction =
                random.nextDouble(
                        Math.PI * 2.0);

        // Wandering path until it leaves the radius
        for (int step = 0;
             step < radius * 2;
             step++) {

            // The heading drifts by -0.38 to +0.39 rad each step, so the path bends gradually and
            // does not zigzag.
            direction +=
                    random.nextDouble(
                            -0.38,
                            0.39);

            // cos and sin cannot both round to zero, since one of them always has magnitude of at
            // least 0.707, so each step moves the path at least one block.
            gx +=
                    (int) Math.round(
                            Math.cos(direction));

            gz +=
                    (int) Math.round(
                            Math.sin(direction));

            // The path ends early once it leaves the square of the radius; otherwise it stops
            // after radius × 2 steps.
            if (Math.abs(gx) > radius
                    || Math.abs(gz) > radius) {
                break;
            }

            // The brush is a square with half-width 1 to 3, so 3×3 up to 7×7 blocks, with 31% of
            // the cells skipped.
            int width =
                    random.nextInt(1, 4);

            for (int x = -width;
                 x <= width;
                 x++) {

                for (int z = -width;
                     z <= width;
                     z++) {

                    if (random.nextDouble()
                            < 0.31) {
                        continue;
                    }

                    Block block =
                            findGround(
                                    center.getBlockX()
                                            + gx
                                            + x,
                                    center.getBlockZ()
                                            + gz
                                            + z,
                                    center.getBlockY()
                                            + 6,
                                    18);

                    if (block != null
                            && changeBlock(
                            block,
                            materials[
                                    random.nextInt(
                                            materials.length)])) {

                        changed.add(block);
                    }
                }
            }
        }

        // A single crumble burst spread over about two thirds of the radius marks the whole mesh.
        world().spawnParticle(
                Particle.BLOCK_CRUMBLE,
                center,
                280,
                radius * 0.65,
                1.0,
                radius * 0.65,
                0.13,
                Bukkit.createBlockData(
                        Material.END_STONE));

        // The restore runs after `delayTicks`. The flag is cleared here without checking for other
        // meshes, so any restore clears it even if a later mesh is still waiting.
        later(
                delayTicks,
                () -> {
                    changed.forEach(
                            this::restoreBlock);

                    meshActive = false;
                });
    }

    /**
     * Reads the damage multiplier from config, default 1.38, and never returns less than 0.8, even
     * if the config holds a smaller value or a negative one.
     */
    private double power() {
        return Math.max(
                0.8,
                plugin.getConfig()
                        .getDouble(
                                "multiversal-king"
                                        + ".damage-multiplier",
                                1.38));
    }

    /**
     * Runs on the switch to phase two, and raises movement speed to 0.46 for the rest of the
     * fight.
     */
    @Override
    protected void onPhaseTwo() {
        physicalPhase(
                SpectacleTheme.MULTIVERSAL_KING);

        world().playSound(
                boss.getLocation(),
                Sound.ENTITY_ENDER_DRAGON_GROWL,
                2.0F,
                0.55F);

        setAttribute(
                Attribute.MOVEMENT_SPEED,
                0.46);
    }

    @Override
    protected void onDeathStarted() {
        physicalDeath(
                SpectacleTheme.MULTIVERSAL_KING);

        world().spawnParticle(
                Particle.PORTAL,
                boss.getLocation(),
                500,
                9.0,
                4.0,
                9.0,
                0.25);
    }

    /**
     * Once 50 death ticks have passed, the reward is handed out. The check uses >=, so the call
     * repeats on every later tick this hook still receives.
     */
    @Override
    protected void deathTick() {
        if (deathTicks >= 50) {
            finishWithReward();
        }
    }

    /**
     * The subtitle shows the phase, and the purple and grey colours match the constructor title.
     */
    @Override
    protected String bossBarTitle() {
        return ChatColor.DARK_PURPLE
                + "THE MULTIVERSAL KING "
                + ChatColor.DARK_GRAY
                + "• "
                + (phaseTwo
                ? "REALITIES COLLAPSING"
                : "NETHER × END");
    }

    @Override
    protected String configPath() {
        return "multiversal-king";
    }

    /**
     * The terrain budget comes from config with a default of 7000 and a floor of 600, so a low or
     * missing value still allows the meshes to change some blocks.
     */
    @Override
    protected int terrainLimit() {
        return Math.max(
                600,
                plugin.getConfig()
                        .getInt(
                                "multiversal-king"
                                        + ".max-changed-blocks",
                                7000));
    }

    @Override
    protected int defaultExperience() {
        return 650;
    }

    @Override
    protected ItemStack createReward() {
        return items.createMultiversalHeart();
    }

    /**
     * Plays a low portal sound and a wide reverse-portal burst at the reward location.
     */
    @Override
    protected void rewardEffects(Location location) {
        world().playSound(
                location,
                Sound.BLOCK_PORTAL_TRAVEL,
                2.0F,
                0.4F);

        world().spawnParticle(
                Particle.REVERSE_PORTAL,
                location,
                320,
                7.0,
                3.0,
                7.0,
                0.18);
    }

    /**
     * A plain status line: the phase label (RIFTWALKER, then COLLAPSING) followed by the base
     * class's health text.
     */
    @Override
    public String description() {
        return "The Multiversal King — "
                + (phaseTwo
                ? "COLLAPSING"
                : "RIFTWALKER")
                + " — "
                + healthDescription();
    }
}
