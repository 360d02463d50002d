/*
 * Runs a boss fight around an iron golem that switches between an armored state, where all damage
 * to it is cancelled, and a timed burning-core state, where it can be hurt. combatTick switches
 * states on tick thresholds: reaching overclockAt opens the core, and reaching coreExpiresAt ends
 * it with a detonation that restores armored health and schedules the next overclock. While
 * armored, castNextAbility draws from a shuffled deck of MechanismAbility values, telegraphs the
 * pick, runs it 22 ticks later through execute and ends the cast at 44 ticks. Most attacks end in
 * impact, laser or strike, which damage and knock back nearby players.
 */
package com.tellebex.thehaze;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.attribute.Attribute;
import org.bukkit.boss.BarColor;
import org.bukkit.entity.BlockDisplay;
import org.bukkit.entity.IronGolem;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.Vector;

public final class MechanismFight extends CalamityFightBase {
    private final IronGolem golem;
    /**
     * Abilities left to draw this round; it is refilled with every MechanismAbility value and
     * reshuffled only when empty, so each value is drawn once per round.
     */
    private final List<MechanismAbility> deck = new ArrayList<>();
    /**
     * The six displays created at the intro reveal; animateOrbitals moves them on every ambient
     * tick and skips any that are no longer valid.
     */
    private final List<BlockDisplay> orbitals = new ArrayList<>();
    /**
     * Remembers the previous pick so that a fresh shuffle does not repeat it straight away.
     */
    private MechanismAbility lastAbility;
    /**
     * True only between beginOverclock and rebootDetonation; it decides damage handling, whether
     * abilities are cast, the lunges, the particles and the boss bar text.
     */
    private boolean burningCore;
    /**
     * Max health restored on each reboot, after the overheat has set max health to 150.
     */
    private final double armoredHealth;
    /**
     * Tick of the next overclock: first at 1200, then 720 ticks after each reboot; bossBarTitle
     * turns the remaining ticks into a countdown.
     */
    private int overclockAt = 1200;
    /**
     * Set to 260 ticks after each overclock starts; reaching it triggers the reboot detonation.
     */
    private int coreExpiresAt;

    public MechanismFight(HazePlugin plugin, HazeManager manager, HazeItems items, IronGolem golem) {
        super(plugin, manager, items, golem, ChatColor.RED + "THE MECHANISM " + ChatColor.DARK_GRAY + "• THE FORGE IS ONLINE", BarColor.RED);
        this.golem = golem;
        // Read before any setAttribute call, so this holds the golem's original base max health.
        armoredHealth = golem.getAttribute(Attribute.MAX_HEALTH).getBaseValue();
    }

    /**
     * Intro animation: the boss spins 8 degrees per tick, and every third tick a spark ring closes
     * in with radius 8 - 0.07*ticks, floored at 1.5 (5.9 at tick 30). The orbitals appear at tick
     * 32, and combat begins from tick 78.
     */
    @Override
    protected void introTick() {
        Location center = boss.getLocation().add(0, 2, 0);
        boss.setRotation(ticks * 8.0f % 360.0f, 0.0f);
        if (ticks == 1) {
            world().playSound(center, Sound.BLOCK_RESPAWN_ANCHOR_CHARGE, 2.0f, 0.55f);
            world().spawnParticle(Particle.ELECTRIC_SPARK, center, 180, 5.0, 2.0, 5.0, 0.12);
        }
        if (ticks % 3 == 0) {
            particleRing(center.clone().add(0, -1.8, 0), Math.max(1.5, 8.0 - ticks * .07), Particle.ELECTRIC_SPARK, 56);
            world().spawnParticle(Particle.BLOCK_CRUMBLE, center, 26, 3.0, 1.4, 3.0, 0.08, Bukkit.createBlockData(Material.COPPER_BLOCK));
        }
        if (ticks == 32) {
            physicalReveal(SpectacleTheme.MECHANISM);
            spawnOrbitals();
            world().playSound(center, Sound.ENTITY_IRON_GOLEM_REPAIR, 2.0f, 0.55f);
        }
        if (ticks == 54) {
            world().spawnParticle(Particle.EXPLOSION_EMITTER, center, 3, 1, 1, 1, 0);
            world().playSound(center, Sound.ENTITY_LIGHTNING_BOLT_THUNDER, 2.0f, .7f);
        }
        if (ticks >= 78) {
            beginCombat();
            // The boss starts combat armored; only beginOverclock clears this flag.
            boss.setInvulnerable(true);
            world().playSound(center, Sound.BLOCK_BEACON_POWER_SELECT, 2.0f, .7f);
        }
    }

    /**
     * While armored, every damage event is cancelled, and once combat has started a spark and
     * click play only on ticks divisible by 8, so rapid hits don't pile up effects. During the
     * burning core the base class handles the damage.
     */
    @Override
    public void handleDamage(EntityDamageEvent event) {
        if (!burningCore) {
            event.setCancelled(true);
            if (combatStarted && ticks % 8 == 0) {
                Location center = boss.getLocation().add(0, 2, 0);
                world().spawnParticle(Particle.ELECTRIC_SPARK, center, 28, 1.2, 1.2, 1.2, .18);
                world().playSound(center, Sound.BLOCK_NOTE_BLOCK_HAT, .85f, .4f);
            }
            return;
        }
        super.handleDamage(event);
    }

    /**
     * Every second tick draws two counter-rotating rings of 28 points: the inner ring (radius 3.4)
     * turns 0.17 rad per tick, the outer ring (radius 4.9) turns -0.13. Heights follow
     * sin(angle*(ring+1)), so the outer ring waves twice per lap. Flames replace sparks while the
     * core burns.
     */
    @Override
    protected void ambientTick() {
        Location center = boss.getLocation().add(0, 2.2, 0);
        if (ticks % 2 == 0) {
            world().spawnParticle(burningCore ? Particle.FLAME : Particle.ELECTRIC_SPARK, center,
                burningCore ? 34 : 22, 2.25, 2.0, 2.25, burningCore ? 0.09 : 0.07);
            world().spawnParticle(Particle.END_ROD, center, 8, 1.8, 2.2, 1.8, 0.015);

            for (int ring = 0; ring < 2; ring++) {
                double radius = 3.4 + ring * 1.5;
                double offset = ticks * (ring == 0 ? 0.17 : -0.13);
                for (int i = 0; i < 28; i++) {
                    double angle = i * Math.PI * 2.0 / 28 + offset;
                    Location point = center.clone().add(
                            Math.cos(angle) * radius,
                            Math.sin(angle * (ring + 1)) * (1.2 + ring),
                            Math.sin(angle) * radius
                    );
                    world().spawnParticle(ring == 0 ? Particle.ELECTRIC_SPARK : Particle.END_ROD,
                            point, 2, 0.05, 0.05, 0.05, 0.01);
                }
            }
        }
        if (ticks % 22 == 0) {
            world().playSound(center, burningCore ? Sound.BLOCK_FIRE_AMBIENT : Sound.BLOCK_BEACON_AMBIENT,
                    1.2f, burningCore ? 0.55f : 1.35f);
            // Pitch steps through 0.65, 0.77, 0.89, 1.01 and 1.13 as ticks % 5 runs from 0 to 4.
            world().playSound(center, Sound.BLOCK_NOTE_BLOCK_HAT, 0.75f, (float) (0.65 + (ticks % 5) * 0.12));
        }
        animateOrbitals(center);
    }

    @Override
    protected void combatTick() {
        clearBossPocket(2, 5);
        // Each state switch returns at once, so no lunge happens on the tick the state changes.
        if (!burningCore && ticks >= overclockAt) { beginOverclock(); return; }
        if (burningCore && ticks >= coreExpiresAt) { rebootDetonation(); return; }
        // Every 50 ticks while armored, the boss lunges horizontally toward the nearest player
        // within 64 blocks at speed 0.52 with a small hop.
        if (ticks % 50 == 0 && !burningCore) {
            Player target = nearestPlayer(64);
            if (target != null) {
                Vector direction = target.getLocation().toVector().subtract(boss.getLocation().toVector()).setY(0);
                // Skips the lunge when the player is almost straight above or below, since
                // normalizing a near-zero vector gives invalid values.
                if (direction.lengthSquared() > 0.01) {
                    boss.setVelocity(direction.normalize().multiply(0.52).setY(0.14));
                }
            }
        }
    }

    /**
     * Opens the damage window: it clears invulnerability, sets max health to 150 and fills it,
     * slows movement to 0.18, and sets the reboot for 260 ticks later. currentAbility reads
     * OVERHEAT and is cleared 18 ticks on.
     */
    private void beginOverclock() {
        burningCore = true;
        physicalPhase(SpectacleTheme.MECHANISM);
        coreExpiresAt = ticks + 260;
        currentAbility = "OVERHEAT";
        boss.setInvulnerable(false);
        setAttribute(Attribute.MAX_HEALTH, 150.0);
        // Health is set only after the new maximum, because Bukkit rejects health above the
        // current max.
        boss.setHealth(150.0);
        setAttribute(Attribute.MOVEMENT_SPEED, 0.18);
        Location center = boss.getLocation().add(0, 2, 0);
        world().playSound(center, Sound.BLOCK_RESPAWN_ANCHOR_DEPLETE, 2.0f, .5f);
        world().playSound(center, Sound.ENTITY_GENERIC_EXPLODE, 1.6f, .6f);
        // Flame and spark rings at radii 4, 7, 10, 13, 16, 19 and 22, each spark ring 0.8 wider
        // and half a block higher.
        for (int i = 4; i <= 22; i += 3) {
            particleRing(center, i, Particle.FLAME, 80);
            particleRing(center.clone().add(0, .5, 0), i + .8, Particle.ELECTRIC_SPARK, 80);
        }
        world().spawnParticle(Particle.EXPLOSION_EMITTER, center, 10, 3, 3, 3, 0);
        later(18L, () -> currentAbility = null);
    }

    /**
     * Reached only if the core is still alive after its 260 ticks. It restores armor and the
     * original health, speeds the boss up to 0.42, sets the next overclock 720 ticks away, and
     * hits each player within 17 blocks for 80, launching them outward at 2.1 with 1.35 lift.
     */
    private void rebootDetonation() {
        burningCore = false;
        currentAbility = "REBOOT";
        boss.setInvulnerable(true);
        setAttribute(Attribute.MAX_HEALTH, armoredHealth);
        boss.setHealth(armoredHealth);
        setAttribute(Attribute.MOVEMENT_SPEED, 0.42);
        overclockAt = ticks + 720;
        Location center = boss.getLocation().add(0, 1.8, 0);
        world().spawnParticle(Particle.EXPLOSION_EMITTER, center, 18, 4, 2, 4, 0);
        world().spawnParticle(Particle.FLAME, center, 380, 12, 3, 12, .18);
        world().playSound(center, Sound.ENTITY_GENERIC_EXPLODE, 3.0f, .4f);
        world().playSound(center, Sound.ENTITY_LIGHTNING_BOLT_THUNDER, 2.4f, .45f);
        for (Player player : nearbyPlayers(17)) {
            player.damage(80, boss);
            player.setVelocity(safeOutward(center, player.getLocation()).multiply(2.1).setY(1.35));
        }
        later(24L, () -> currentAbility = null);
    }

    /**
     * During the burning core nothing is cast; the cooldown is set to 12, so the check comes back
     * soon.
     */
    @Override
    protected void castNextAbility() {
        if (burningCore) { abilityCooldown = 12; return; }
        if (deck.isEmpty()) {
            deck.addAll(List.of(MechanismAbility.values()));
            Collections.shuffle(deck);
            // Swapping the first two cards stops the last ability of one round from opening the
            // next; within a round a repeat can't happen because each value appears once.
            if (deck.size() > 1 && deck.get(0) == lastAbility) Collections.swap(deck, 0, 1);
        }
        MechanismAbility selected = deck.remove(0);
        lastAbility = selected;
        beginCast(selected.displayName());
        telegraph(selected);
        // The attack lands 22 ticks after its telegraph, and the cast state ends at 44 ticks.
        later(22L, () -> execute(selected));
        finishCastAfter(44L);
    }

    /**
     * Each warning matches the area of its attack: a beam line for the lasers, rings under players
     * for targeted strikes, concentric rings for blasts centred on the boss, and falling debris
     * for the barrage.
     */
    private void telegraph(MechanismAbility ability) {
        Location center = boss.getLocation().add(0, 1.7, 0);
        // Passes the ability's enum position, so reordering MechanismAbility changes this
        // argument.
        physicalCast(SpectacleTheme.MECHANISM, ability.ordinal(), 62L);
        world().playSound(center, Sound.BLOCK_BEACON_AMBIENT, 1.4f, 1.2f);
        animatePrecharge(Particle.ELECTRIC_SPARK, Particle.END_ROD,
                Bukkit.createBlockData(Material.COPPER_BLOCK), 22, 24.0);
        switch (ability) {
            case PRISM_LANCE, RAILGUN_SWEEP -> lineTelegraph(center);
            case COPPER_STORM, TESLA_CANOPY -> nearbyPlayers(34).forEach(p ->
                    particleRing(p.getLocation(), 3.5, Particle.ELECTRIC_SPARK, 52));
            case MAGNETIC_CRUSH, SINGULARITY_CORE -> {
                for (int r = 4; r <= 13; r += 3) particleRing(center, r, Particle.END_ROD, 60);
            }
            case ORBITAL_MINES -> particleRing(center, 12, Particle.ELECTRIC_SPARK, 96);
            case PISTON_CHARGE, OVERDRIVE_DASH -> particleRing(center, 9, Particle.FLAME, 60);
            case ARC_CAGE -> nearbyPlayers(28).forEach(p ->
                    particleRing(p.getLocation(), 5.0, Particle.ELECTRIC_SPARK, 72));
            case REDSTONE_NOVA -> {
                for (int r = 4; r <= 20; r += 4) particleRing(center, r, Particle.FLAME, 76);
            }
            case FORGE_BARRAGE -> world().spawnParticle(Particle.BLOCK_CRUMBLE, center.clone().add(0, 8, 0),
                    190, 7, 2, 7, .12, Bukkit.createBlockData(Material.IRON_BLOCK));
        }
    }

    private void execute(MechanismAbility ability) {
        switch (ability) {
            case PRISM_LANCE -> prismLance();
            case RAILGUN_SWEEP -> railgunSweep();
            case COPPER_STORM -> copperStorm();
            case TESLA_CANOPY -> teslaCanopy();
            case MAGNETIC_CRUSH -> magneticCrush();
            case SINGULARITY_CORE -> singularityCore();
            case ORBITAL_MINES -> orbitalMines();
            case PISTON_CHARGE -> pistonCharge();
            case OVERDRIVE_DASH -> overdriveDash();
            case ARC_CAGE -> arcCage();
            case REDSTONE_NOVA -> redstoneNova();
            case FORGE_BARRAGE -> forgeBarrage();
        }
    }

    private void prismLance() {
        Player target = nearestPlayer(48);
        if (target != null) laser(boss.getEyeLocation(), target.getEyeLocation(), 2.0, 19);
    }

    /**
     * Fires seven lasers, one every 3 ticks, fanning from -0.54 to +0.54 rad in steps of 0.18
     * around the boss's horizontal facing taken at cast time. Each beam is 34 blocks long with
     * radius 1.65 and deals 15 damage.
     */
    private void railgunSweep() {
        Location origin = boss.getEyeLocation();
        Vector heading = boss.getLocation().getDirection().setY(0).normalize();
        for (int offset = -3; offset <= 3; offset++) {
            final int current = offset;
            later((current + 3) * 3L, () -> {
                double angle = Math.atan2(heading.getZ(), heading.getX()) + current * 0.18;
                laser(origin, origin.clone().add(Math.cos(angle) * 34, 0, Math.sin(angle) * 34), 1.65, 15);
            });
        }
    }

    /**
     * Lightning falls where each player stood at cast time: 16 ticks later for 17 damage, then 28
     * ticks later at an offset of (2.5, -1.5) for 13.
     */
    private void copperStorm() {
        for (Player player : nearbyPlayers(34)) {
            Location base = player.getLocation().clone();
            later(16L, () -> strike(base, 17));
            later(28L, () -> strike(base.clone().add(2.5, 0, -1.5), 13));
        }
    }

    /**
     * safeOutward's arguments are in the reverse order to impact's, so players within 20 are
     * pulled toward the boss's cast position. A radius-8 blast for 20 damage follows there 22
     * ticks later.
     */
    private void magneticCrush() {
        Location center = boss.getLocation();
        for (Player player : nearbyPlayers(20)) {
            player.setVelocity(safeOutward(player.getLocation(), center).multiply(1.35).setY(0.4));
        }
        later(22L, () -> impact(center, 8, 20, Particle.ELECTRIC_SPARK));
    }

    /**
     * Ten redstone markers are placed 36 degrees apart on a ring of radius 8.5. Each one detonates
     * 34 + 2*index ticks later (34 to 52) in a radius-4 blast for 13 damage.
     */
    private void orbitalMines() {
        Location center = boss.getLocation();
        for (int i = 0; i < 10; i++) {
            final int index = i;
            double angle = i * Math.PI * 2.0 / 10;
            Location mine = center.clone().add(Math.cos(angle) * 8.5, 0.4, Math.sin(angle) * 8.5);
            BlockDisplay marker = world().spawn(mine, BlockDisplay.class, display -> {
                display.setBlock(Bukkit.createBlockData(Material.REDSTONE_BLOCK));
                display.addScoreboardTag("calamity_visual");
            });
            temporaryEntities.add(marker);
            later(34L + index * 2L, () -> {
                // The marker is also in temporaryEntities and may already be gone, so it is
                // removed only if still valid.
                if (marker.isValid()) marker.remove();
                impact(mine, 4, 13, Particle.FLAME);
            });
        }
    }

    private void pistonCharge() {
        chargeAt(nearestPlayer(42), 1.15, 18);
    }

    private void overdriveDash() {
        chargeAt(nearestPlayer(50), 1.65, 20);
    }

    /**
     * Without a target there is no charge. Otherwise the boss launches toward the target with a
     * 0.2 hop, and 10 ticks later a radius-5 blast hits wherever the boss now stands. pistonCharge
     * uses speed 1.15 and 18 damage; overdriveDash uses 1.65 and 20.
     */
    private void chargeAt(Player target, double speed, double damage) {
        if (target == null) return;
        Vector direction = safeOutward(boss.getLocation(), target.getLocation());
        boss.setVelocity(direction.multiply(speed).setY(0.2));
        later(10L, () -> impact(boss.getLocation(), 5, damage, Particle.FLAME));
    }

    /**
     * Around each player within 28 blocks, seven spires stand 5.1 blocks from the centre, with the
     * height argument alternating 4 and 5. After 20 ticks a radius-5.4 blast for 16 damage covers
     * the whole ring.
     */
    private void arcCage() {
        for (Player player : nearbyPlayers(28)) {
            Location center = player.getLocation().clone();
            for (int i = 0; i < 7; i++) {
                double angle = i * Math.PI * 2.0 / 7;
                Location spire = center.clone().add(Math.cos(angle) * 5.1, 0, Math.sin(angle) * 5.1);
                raiseTemporarySpire(spire, Material.COPPER_BLOCK, Material.LIGHTNING_ROD, 4 + (i % 2), 1, 55L);
            }
            later(20L, () -> impact(center, 5.4, 16, Particle.ELECTRIC_SPARK));
        }
    }

    /**
     * Four spark arms at 90-degree steps descend from 10 blocks up at the centre to 4.75 blocks up
     * at 7 out (10 - 7*0.75). Lightning strikes the centre 18 ticks later for 18 damage.
     */
    private void teslaCanopy() {
        for (Player player : nearbyPlayers(34)) {
            Location center = player.getLocation().clone();
            for (int q = 0; q < 4; q++) {
                double angle = q * Math.PI / 2.0;
                for (int i = 0; i < 8; i++) {
                    Location point = center.clone().add(Math.cos(angle) * i, 10 - i * .75, Math.sin(angle) * i);
                    world().spawnParticle(Particle.ELECTRIC_SPARK, point, 5, .18, .18, .18, .08);
                }
            }
            later(18L, () -> strike(center, 18));
        }
    }

    private void redstoneNova() {
        impact(boss.getLocation(), 15, 19, Particle.FLAME);
    }

    /**
     * Drops four blocks per player, 5 ticks apart, 11 blocks up, at x offsets -3, -1, 1 and 3
     * ((index-1.5)*2) and z alternating +2/-2. Each impact comes 10 ticks after its drop, one
     * block above the ground spot (11 - 10), with radius 3.8 for 14 damage.
     */
    private void forgeBarrage() {
        for (Player player : nearbyPlayers(35)) {
            Location target = player.getLocation().clone();
            for (int i = 0; i < 4; i++) {
                final int index = i;
                later(i * 5L, () -> {
                    Location drop = target.clone().add((index - 1.5) * 2.0, 11, index % 2 == 0 ? 2 : -2);
                    spawnDebris(drop, Bukkit.createBlockData(index % 2 == 0 ? Material.IRON_BLOCK : Material.COPPER_BLOCK),
                            new Vector(0, -1.2, 0), 0);
                    later(10L, () -> impact(drop.clone().add(0, -10, 0), 3.8, 14, Particle.BLOCK_CRUMBLE));
                });
            }
        }
    }

    /**
     * Pulls players within 24 toward a point one block above the boss at speed 1.1 with 0.7 lift.
     * A radius-10 blast for 22 damage follows 24 ticks later.
     */
    private void singularityCore() {
        Location center = boss.getLocation().add(0, 1, 0);
        for (Player player : nearbyPlayers(24)) {
            player.setVelocity(center.toVector().subtract(player.getLocation().toVector()).normalize().multiply(1.1).setY(.7));
        }
        later(24L, () -> impact(center, 10, 22, Particle.END_ROD));
    }

    /**
     * Marks 21 points, every 2 blocks from 2 to 42, toward the nearest player within 48 blocks;
     * with no player nothing is drawn.
     */
    private void lineTelegraph(Location origin) {
        Player target = nearestPlayer(48);
        if (target == null) return;
        Vector direction = target.getEyeLocation().toVector().subtract(origin.toVector()).normalize();
        for (int i = 2; i <= 42; i += 2) {
            Location point = origin.clone().add(direction.clone().multiply(i));
            world().spawnParticle(Particle.END_ROD, point, 7, .25, .25, .25, .02);
        }
    }

    /**
     * The beam is capped at 48 blocks and sampled every 0.55, so a 34-block beam checks 62 points
     * (0 to 33.55). The hit set keeps each player to one hit per beam, even though neighbouring
     * sample spheres overlap them many times. Beams shorter than 0.1 stop early, before
     * normalizing.
     */
    private void laser(Location origin, Location destination, double radius, double damage) {
        Vector direction = destination.toVector().subtract(origin.toVector());
        double length = Math.min(48, direction.length());
        if (length < .1) return;
        direction.normalize();
        Set<java.util.UUID> hit = new HashSet<>();
        for (double distance = 0; distance <= length; distance += .55) {
            Location point = origin.clone().add(direction.clone().multiply(distance));
            world().spawnParticle(Particle.END_ROD, point, 3, .04, .04, .04, .01);
            world().spawnParticle(Particle.ELECTRIC_SPARK, point, 5, .12, .12, .12, .05);
            for (Player player : playersNear(point, radius)) {
                if (hit.add(player.getUniqueId())) damage(player, damage);
            }
        }
        world().playSound(origin, Sound.ENTITY_GUARDIAN_ATTACK, 1.6f, 1.65f);
    }

    /**
     * Uses the effect-only lightning; all damage comes from the radius-3.4 impact, 0.4 above the
     * given spot.
     */
    private void strike(Location location, double damage) {
        Location center = location.clone().add(0, .4, 0);
        world().strikeLightningEffect(center);
        world().spawnParticle(Particle.ELECTRIC_SPARK, center.clone().add(0, 7, 0),
                90, .45, 5, .45, .16);
        impact(center, 3.4, damage, Particle.ELECTRIC_SPARK);
    }

    /**
     * Every player within the radius takes the damage and is thrown outward at 1.2 with 0.85 lift.
     * The explosion's particle spread is 0.28 times the radius.
     */
    private void impact(Location location, double radius, double damage, Particle particle) {
        world().spawnParticle(Particle.EXPLOSION, location.clone().add(0, 1, 0), 7,
                radius * .28, .8, radius * .28, 0);
        world().spawnParticle(particle, location, 180, radius * .5, 1.2, radius * .5, .12);
        particleRing(location, radius, Particle.ELECTRIC_SPARK, 92);
        world().playSound(location, Sound.ENTITY_GENERIC_EXPLODE, 1.8f, .85f);
        for (Player player : playersNear(location, radius)) {
            damage(player, damage);
            player.setVelocity(safeOutward(location, player.getLocation()).multiply(1.2).setY(.85));
        }
    }

    /**
     * Six displays in alternating copper and iron, each tagged calamity_visual. They are kept in
     * orbitals for the animation and in temporaryEntities as well.
     */
    private void spawnOrbitals() {
        for (int i = 0; i < 6; i++) {
            Material material = i % 2 == 0 ? Material.COPPER_BLOCK : Material.IRON_BLOCK;
            BlockDisplay orbital = world().spawn(boss.getLocation(), BlockDisplay.class, display -> {
                display.setBlock(Bukkit.createBlockData(material));
                display.addScoreboardTag("calamity_visual");
            });
            orbitals.add(orbital);
            temporaryEntities.add(orbital);
        }
    }

    /**
     * Displays are spaced evenly by 2π divided by their count and orbit at radius 3.5, turning
     * 0.19 rad per tick. Each one bobs ±1.2 around 0.4, with its index shifting the phase.
     */
    private void animateOrbitals(Location center) {
        for (int i = 0; i < orbitals.size(); i++) {
            BlockDisplay display = orbitals.get(i);
            if (!display.isValid()) continue;
            double angle = ticks * 0.19 + i * Math.PI * 2.0 / orbitals.size();
            display.teleport(center.clone().add(
                    Math.cos(angle) * 3.5,
                    0.4 + Math.sin(ticks * .12 + i) * 1.2,
                    Math.sin(angle) * 3.5));
        }
    }

    @Override protected void onPhaseTwo() {}
    @Override protected void onDeathStarted() {
        physicalDeath(SpectacleTheme.MECHANISM);
        world().playSound(boss.getLocation(), Sound.BLOCK_BEACON_DEACTIVATE, 2.0f, .45f);
    }
    /**
     * The reward is given once deathTicks reaches 45.
     */
    @Override protected void deathTick() { if (deathTicks >= 45) finishWithReward(); }

    @Override protected String bossBarTitle() {
        if (burningCore) return ChatColor.GOLD + "THE MECHANISM " + ChatColor.RED + "• BURNING CORE — DESTROY IT";
        // Integer division rounds down and the result is clamped at zero; for example, overclockAt
        // 1200 at tick 1150 gives 2s.
        int seconds = Math.max(0, (overclockAt - ticks) / 20);
        return ChatColor.RED + "THE MECHANISM " + ChatColor.DARK_GRAY + "• ARMORED / OVERCLOCK " + seconds + "s";
    }
    @Override protected String configPath() { return "mechanism"; }
    /**
     * The configured block limit is raised to at least 200 and defaults to 3200.
     */
    @Override protected int terrainLimit() { return Math.max(200, plugin.getConfig().getInt("mechanism.max-changed-blocks", 3200)); }
    @Override protected int defaultExperience() { return 550; }
    @Override protected ItemStack createReward() { return items.createMachineHeart(); }
    @Override protected void rewardEffects(Location location) {
        world().spawnParticle(Particle.ELECTRIC_SPARK, location, 320, 7, 3, 7, .15);
        world().playSound(location, Sound.ENTITY_LIGHTNING_BOLT_THUNDER, 2.0f, 1.15f);
    }
    @Override public String description() { return "The Mechanism — " + (burningCore ? "BURNING CORE" : "ARMORED") + " — " + healthDescription(); }
}
