/*
 * Runs one Aspect boss encounter, drawing every effect in the particles and block data of its
 * AspectBossType. The base class drives it through introTick, ambientTick, combatTick,
 * castNextAbility and the phase and death hooks. castNextAbility deals moves from a shuffled deck,
 * so each AspectMove value is used once per cycle, and it schedules the chosen move to run after a
 * wind-up. execute then sends that move to its own method unless the death sequence has begun.
 * Every move deals damage through hit or impact, which can share a per-move struck set so a player
 * is hurt once per move, and scaled raises amounts by a fifth in phase two.
 */
package com.tellebex.thehaze;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.attribute.Attribute;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.Vector;

/** Shared implementation for the five Aspect encounters: one moveset, drawn in each type's particles and blocks. */
public final class CinematicAspectFight extends CalamityFightBase {
    private final AspectBossType type;
    /**
     * Built once from type.ground() and reused for block-crumble particles, ground bursts, impacts
     * and falling debris.
     */
    private final BlockData groundData;
    private final BlockData accentData;
    /**
     * Moves still to be dealt in the current cycle; castNextAbility refills and reshuffles it only
     * once it is empty.
     */
    private final List<AspectMove> deck = new ArrayList<>();
    /**
     * The move dealt most recently, kept across refills so a fresh shuffle does not open with it.
     */
    private AspectMove lastMove;

    public CinematicAspectFight(HazePlugin plugin, HazeManager manager, HazeItems items, Mob boss, AspectBossType type) {
        // The first boss bar title, such as colour + "NAME • SUBTITLE"; bossBarTitle builds the
        // same text but puts UNBOUND in place of the subtitle in phase two.
        super(plugin, manager, items, boss, type.color() + type.displayName().toUpperCase() + ChatColor.DARK_GRAY + " • " + type.subtitle().toUpperCase(), type.barColor());
        this.type = type;
        this.groundData = Bukkit.createBlockData(type.ground());
        this.accentData = Bukkit.createBlockData(type.accent());
    }

    @Override protected void introTick() {
        Location center = boss.getLocation().add(0, 1.2, 0);
        if (ticks == 1) {
            world().playSound(center, Sound.BLOCK_END_PORTAL_SPAWN, 2f, 0.5f);
            titleNearby(type.color() + type.displayName().toUpperCase() + " AWAKENS", ChatColor.GRAY + type.subtitle());
        }
        // Progress rises from 0 to 1 over 72 ticks: at tick 36 it is 0.5, so the ground ring has
        // shrunk to radius 8.5 and the upper ring sits 2 blocks up at radius 5.
        double progress = Math.min(1.0, ticks / 72.0);
        // The two rings use ticks 0 and 2 modulo 4, so they never draw on the same tick.
        if (ticks % 4 == 0) particleRing(boss.getLocation().add(0, 0.2, 0), 13 - progress * 9, type.primary(), 96);
        if (ticks % 4 == 2) particleRing(center.clone().add(0, progress * 4, 0), 2 + progress * 6, type.secondary(), 72);
        if (ticks == 24) physicalReveal(theme());
        if (ticks == 48) { groundBurst(boss.getLocation(), groundData, type.primary(), 140, 2.4f, 0.55f); paintGroundPatch(boss.getLocation(), 6, type.ground(), 160L); }
        if (ticks >= 72) beginCombat();
    }

    @Override protected void ambientTick() {
        // Draws every 5 ticks, bobbing between 0.3 and 2.3 blocks above the boss; multiples of 10
        // use the primary particle and the other multiples of 5 use the secondary one.
        if (ticks % 5 == 0) particleRing(boss.getLocation().add(0, 1.3 + Math.sin(ticks * 0.1), 0), 3.2, ticks % 10 == 0 ? type.primary() : type.secondary(), 28);
    }

    @Override protected void combatTick() {
        clearBossPocket(2, 6);
    }

    @Override protected void castNextAbility() {
        if (deck.isEmpty()) {
            deck.addAll(List.of(AspectMove.values()));
            Collections.shuffle(deck);
            // lastMove is null on the first refill, so no swap happens then; later swaps keep a
            // move from repeating across a cycle boundary, which needs at least two moves in the
            // deck.
            if (deck.getFirst() == lastMove) Collections.swap(deck, 0, 1);
        }
        AspectMove move = deck.removeFirst();
        lastMove = move;
        // The ability name is looked up by ordinal, so type.ability must list names in AspectMove
        // declaration order.
        beginCast(type.ability(move.ordinal()));
        boolean ultimate = move == AspectMove.APOCALYPSE;
        // Phase two shortens the wind-up from 22 to 16 ticks.
        int windup = phaseTwo ? 16 : 22;
        physicalCast(theme(), move.ordinal(), windup + 40L);
        animatePrecharge(type.primary(), type.secondary(), accentData, windup, ultimate ? 26 : 16);
        for (Player player : nearbyPlayers(56)) particleRing(player.getLocation().add(0, 0.2, 0), 2.4, type.secondary(), 40);
        if (ultimate) titleNearby(type.color() + type.ability(move.ordinal()).toUpperCase(), ChatColor.GRAY + type.displayName() + " unleashes everything");
        // The move fires when the wind-up ends; execute checks dying first, so a boss killed
        // during its wind-up launches nothing.
        later(windup, () -> execute(move));
        // APOCALYPSE holds the cast for windup + 66 ticks, such as 22 + 66 = 88, which outlasts
        // its last blast 56 ticks after execute; other moves hold it for windup + 28.
        finishCastAfter(windup + (ultimate ? 66 : 28));
    }

    private void execute(AspectMove move) {
        if (dying) return;
        switch (move) {
            case LANCE -> lance();
            case RING -> ring();
            case BARRAGE -> barrage();
            case CHARGE -> charge();
            case VORTEX -> vortex();
            case DOMAIN -> domain();
            case SPIRES -> spires();
            case BLADES -> blades();
            case SKYFALL -> skyfall();
            case APOCALYPSE -> apocalypse();
        }
    }

    /**
     * Fires a 36-block beam in nine 4-block segments, one segment per tick, followed by an impact
     * at the target's feet.
     */
    private void lance() {
        Player target = nearestPlayer(56);
        if (target == null) return;
        Location origin = boss.getLocation().add(0, 1.2, 0), aim = target.getLocation();
        Vector direction = aim.clone().add(0, 1, 0).toVector().subtract(origin.toVector());
        // Leaves before normalizing when the target's chest is within 0.1 block of the origin,
        // where the direction would have no usable length.
        if (direction.lengthSquared() < 0.01) return;
        direction.normalize();
        // Shared by every segment and by the closing impact, so a player takes damage from this
        // cast at most once.
        Set<UUID> struck = new HashSet<>();
        world().playSound(origin, Sound.ITEM_TRIDENT_THUNDER, 1.8f, 0.7f);
        for (int segment = 0; segment < 9; segment++) {
            final int from = segment * 4;
            later(segment, () -> {
                for (double distance = from; distance < from + 4; distance += 0.5) {
                    Location point = origin.clone().add(direction.clone().multiply(distance));
                    // Distance steps by 0.5, so whole even distances (0, 2, 4 …) use the secondary
                    // particle and every other point uses the primary one.
                    world().spawnParticle(distance % 2 == 0 ? type.secondary() : type.primary(), point, 2, 0.12, 0.12, 0.12, 0.01);
                    hit(point, 1.5, 14.0, struck);
                }
            });
        }
        // Times the impact to the tick the beam reaches the aim: for a target 18 blocks away, 18 /
        // 4 gives tick 4, the segment covering 16 to 20; the delay is capped at 9.
        later(Math.min(9, (long) (origin.distance(aim) / 4)), () -> impact(aim, 3.0, 8.0, struck));
    }

    private void ring() {
        Location center = boss.getLocation();
        Set<UUID> struck = new HashSet<>();
        world().playSound(center, Sound.ENTITY_BREEZE_WIND_BURST, 2f, 0.6f);
        // Twelve rings spread every 2 ticks, from radius 2.5 out to 2.5 + 11 × 1.6 = 20.1, all
        // centred where the boss stood at cast.
        for (int step = 0; step < 12; step++) {
            final double radius = 2.5 + step * 1.6;
            later(step * 2L, () -> {
                particleRing(center.clone().add(0, 0.3, 0), radius, type.primary(), 120);
                particleRing(center.clone().add(0, 1.1, 0), radius, type.secondary(), 80);
                for (Player player : playersNear(center, radius + 1.2)) {
                    Location at = player.getLocation();
                    // Only players inside the ring's 1.2-block band are hit, so anyone within
                    // radius − 1.2 of the centre, or more than 2.2 blocks above it, is passed
                    // over.
                    if (at.distanceSquared(center) < (radius - 1.2) * (radius - 1.2) || at.getY() > center.getY() + 2.2) continue; // jumped over
                    // The struck set limits each player to one hit and one outward knock per cast,
                    // even though later rings sweep past them again.
                    if (struck.add(player.getUniqueId())) { damage(player, scaled(12.0)); player.setVelocity(safeOutward(center, at).multiply(0.9).setY(0.45)); }
                }
            });
        }
    }

    private void barrage() {
        for (Player player : nearbyPlayers(56)) {
            for (int i = 0; i < 5; i++) {
                // The first strike lands on the player's spot at cast time and the other four fall
                // 1.5 to 5 blocks around it; sites are fixed, so moving dodges them.
                Location site = i == 0 ? player.getLocation() : around(player.getLocation(), 1.5, 5.0);
                later(i * 4L, () -> particleRing(site.clone().add(0, 0.2, 0), 2.2, type.secondary(), 36));
                // Each strike lands 10 ticks after its warning ring; a null struck set lets
                // overlapping strikes each deal damage.
                later(i * 4L + 10, () -> { world().spawnParticle(type.primary(), site.clone().add(0, 4, 0), 40, 0.2, 4, 0.2, 0.02); impact(site, 2.4, 9.0, null); });
            }
        }
    }

    private void charge() {
        Player target = nearestPlayer(48);
        if (target == null) return;
        // The direction is fixed at cast, so the charge does not follow a target who moves.
        Vector direction = safeOutward(boss.getLocation(), target.getLocation());
        Set<UUID> struck = new HashSet<>();
        world().playSound(boss.getLocation(), Sound.ENTITY_RAVAGER_ROAR, 2f, 0.8f);
        for (int step = 0; step < 10; step++) {
            // Ten pushes 2 ticks apart drive the boss at 1.35; the last slows it to 0.2 and ends
            // in an impact.
            final boolean last = step == 9;
            later(step * 2L, () -> {
                boss.setVelocity(direction.clone().multiply(last ? 0.2 : 1.35).setY(0.08));
                Location body = boss.getLocation();
                world().spawnParticle(type.primary(), body.clone().add(0, 1, 0), 24, 1.2, 0.8, 1.2, 0.05);
                world().spawnParticle(Particle.BLOCK_CRUMBLE, body, 16, 1, 0.2, 1, 0.1, groundData);
                for (Player player : playersNear(body, 3.0))
                    if (struck.add(player.getUniqueId())) { damage(player, scaled(16.0)); player.setVelocity(direction.clone().multiply(1.1).setY(0.55)); }
                // The closing impact reuses struck, so a player already run over is not hurt again
                // by it.
                if (last) impact(body, 4.5, 10.0, struck);
            });
        }
    }

    private void vortex() {
        Location center = boss.getLocation();
        world().playSound(center, Sound.ENTITY_BREEZE_INHALE, 2f, 0.5f);
        // Eight pulses, 3 ticks apart, pull players within 20 blocks inward while the rings
        // tighten, the outer one from radius 16 to 16 − 7 × 1.7 = 4.1.
        for (int pulse = 0; pulse < 8; pulse++) {
            final int n = pulse;
            later(pulse * 3L, () -> {
                particleRing(center.clone().add(0, 0.4 + n * 0.2, 0), 16 - n * 1.7, type.primary(), 110);
                particleRing(center.clone().add(0, 1.2 + n * 0.2, 0), 12 - n * 1.3, type.secondary(), 80);
                for (Player player : playersNear(center, 20)) {
                    Vector pull = center.toVector().subtract(player.getLocation().toVector()).setY(0);
                    // Players within 1 block of the centre horizontally are skipped, which also
                    // keeps the pull vector from being normalized at zero length.
                    if (pull.lengthSquared() < 1) continue;
                    // Turning the pull 90° in the horizontal plane gives a sideways 0.22 push that
                    // spins players around the centre while 0.55 pulls them inward.
                    Vector swirl = new Vector(-pull.getZ(), 0, pull.getX()).normalize().multiply(0.22);
                    player.setVelocity(pull.normalize().multiply(0.55).add(swirl).setY(0.12));
                }
                // Only the last pulse, 21 ticks in, deals damage: 15 within radius 5.
                if (n == 7) impact(center, 5.0, 15.0, null);
            });
        }
    }

    private void domain() {
        Location center = boss.getLocation();
        // The patches last 110 ticks, longer than the last pulse at 8 × 12 = 96, so every pulse
        // finds them still in place.
        paintGroundPatch(center, 10, type.ground(), 110L);
        paintGroundPatch(center, 5, type.accent(), 110L);
        world().playSound(center, Sound.BLOCK_TRIAL_SPAWNER_OMINOUS_ACTIVATE, 2f, 0.7f);
        for (int pulse = 1; pulse <= 8; pulse++) {
            later(pulse * 12L, () -> {
                particleRing(center.clone().add(0, 0.3, 0), 11, type.secondary(), 110);
                for (Player player : playersNear(center, 14)) {
                    Location at = player.getLocation();
                    Block below = findGround(at.getBlockX(), at.getBlockZ(), at.getBlockY(), 2);
                    // Damages only players standing over a block this fight has changed that still
                    // holds the ground or accent material; anywhere else on the floor is safe.
                    if (below == null || !changedBlocks.containsKey(below) || (below.getType() != type.ground() && below.getType() != type.accent())) continue;
                    world().spawnParticle(type.primary(), at, 12, 0.4, 0.6, 0.4, 0.03);
                    damage(player, scaled(5.0));
                }
            });
        }
    }

    private void spires() {
        world().playSound(boss.getLocation(), Sound.ENTITY_WITHER_BREAK_BLOCK, 1.6f, 0.6f);
        for (Player player : nearbyPlayers(56)) {
            for (int i = 0; i < 3; i++) {
                // The three spires around each player rise to heights 5, 6 and 7, each 12 ticks
                // after its warning ring.
                final int height = 5 + i;
                Location site = around(player.getLocation(), 1.0, 4.0);
                later(i * 5L, () -> particleRing(site.clone().add(0, 0.2, 0), 1.8, type.secondary(), 30));
                later(i * 5L + 12, () -> {
                    for (Player victim : playersNear(site, 2.4)) { damage(victim, scaled(11.0)); victim.setVelocity(new Vector(0, 0.9, 0)); }
                    groundBurst(site, accentData, type.primary(), 30, 1.4f, 0.7f);
                    raiseTemporarySpire(site, type.ground(), type.accent(), height, 1, 120L);
                });
            }
        }
    }

    private void blades() {
        Player target = nearestPlayer(40);
        if (target == null) return;
        Location origin = boss.getLocation();
        double facing = Math.atan2(target.getLocation().getZ() - origin.getZ(), target.getLocation().getX() - origin.getX());
        for (int sweep = 0; sweep < 3; sweep++) {
            // Sweeps alternate their turning direction: 1, −1, 1.
            final int side = sweep % 2 == 0 ? 1 : -1;
            // A new set per sweep lets a player be cut once by each of the three sweeps.
            Set<UUID> struck = new HashSet<>();
            later(sweep * 12L, () -> world().playSound(boss.getLocation(), Sound.ENTITY_PLAYER_ATTACK_SWEEP, 2f, 0.6f));
            for (int step = 0; step <= 8; step++) {
                // Each sweep turns through half a circle in π/8 steps, from facing − side·π/2 at
                // step 0 to facing + side·π/2 at step 8, centred on where the target stood at
                // cast.
                final double angle = facing - side * Math.PI / 2 + side * step * Math.PI / 8;
                later(sweep * 12L + step, () -> {
                    Location center = boss.getLocation().add(0, 0.8, 0);
                    // The blade runs from 2 to 14 blocks out from the boss's position at each
                    // tick; points past 11 blocks use the secondary particle.
                    for (double r = 2; r <= 14; r += 0.75) {
                        Location point = center.clone().add(Math.cos(angle) * r, 0, Math.sin(angle) * r);
                        world().spawnParticle(r > 11 ? type.secondary() : type.primary(), point, 1, 0.05, 0.2, 0.05, 0);
                        hit(point, 1.3, 10.0, struck);
                    }
                });
            }
        }
    }

    private void skyfall() {
        world().playSound(boss.getLocation(), Sound.ENTITY_WITHER_SHOOT, 1.8f, 0.5f);
        for (Player player : nearbyPlayers(56)) {
            for (int i = 0; i < 4; i++) {
                // Debris alternates ground and accent blocks, dropped from 14 blocks up; each site
                // is struck 16 ticks after its warning ring.
                BlockData data = i % 2 == 0 ? groundData : accentData;
                Location site = i == 0 ? player.getLocation() : around(player.getLocation(), 1.5, 5.5);
                later(i * 5L, () -> { particleRing(site.clone().add(0, 0.2, 0), 2.0, type.secondary(), 36); spawnDebris(site.clone().add(0, 14, 0), data, new Vector(0, -0.6, 0), 0); });
                later(i * 5L + 16, () -> impact(site, 2.6, 11.0, null));
            }
        }
    }

    /**
     * Chains vortex at once, ring at 26 ticks, skyfall at 30 and spires at 40, then a radius-8
     * blast of 18 damage at 56 around the boss's position at cast; the chained moves read the
     * boss's position when they run.
     */
    private void apocalypse() {
        Location center = boss.getLocation();
        world().playSound(center, Sound.ENTITY_WITHER_SPAWN, 2.2f, 0.6f);
        paintGroundPatch(center, 12, type.accent(), 140L);
        vortex();
        later(26, this::ring);
        later(30, this::skyfall);
        later(40, this::spires);
        later(56, () -> { world().spawnParticle(Particle.EXPLOSION_EMITTER, center.clone().add(0, 1, 0), 3, 2, 1, 2, 0); impact(center, 8.0, 18.0, null); });
    }

    /**
     * Draws a burst and a ring at the site, then damages through hit with the same struck rule.
     */
    private void impact(Location site, double radius, double amount, Set<UUID> struck) {
        groundBurst(site, groundData, type.secondary(), 40, 1.5f, 0.8f);
        particleRing(site.clone().add(0, 0.2, 0), radius, type.primary(), 40);
        hit(site, radius, amount, struck);
    }

    private void hit(Location site, double radius, double amount, Set<UUID> struck) {
        // With a null set every player in range is damaged; otherwise only players not already
        // recorded, who are then added.
        for (Player player : playersNear(site, radius)) if (struck == null || struck.add(player.getUniqueId())) damage(player, scaled(amount));
    }

    /**
     * In phase two amounts rise by a fifth: 14 becomes 16.8.
     */
    private double scaled(double amount) { return phaseTwo ? amount * 1.2 : amount; }

    /**
     * Picks a random point level with the centre, at a uniform angle and a distance in [min, max).
     */
    private Location around(Location center, double min, double max) {
        double angle = ThreadLocalRandom.current().nextDouble(Math.PI * 2), distance = ThreadLocalRandom.current().nextDouble(min, max);
        return center.clone().add(Math.cos(angle) * distance, 0, Math.sin(angle) * distance);
    }

    @Override protected void onPhaseTwo() {
        physicalPhase(theme());
        titleNearby(type.color() + "THE ASPECT IS UNBOUND", ChatColor.GRAY + type.displayName() + " sheds its restraint");
        groundBurst(boss.getLocation(), accentData, type.primary(), 180, 2.4f, 0.5f);
        paintGroundPatch(boss.getLocation(), 8, type.accent(), 220L);
        // Moonfall Harbinger gets movement speed 0.48; every other type gets 0.38.
        setAttribute(Attribute.MOVEMENT_SPEED, type == AspectBossType.MOONFALL_HARBINGER ? 0.48 : 0.38);
    }

    @Override protected void onDeathStarted() {
        physicalDeath(theme());
        titleNearby(type.color() + type.displayName().toUpperCase() + " FALLS", ChatColor.GRAY + type.subtitle() + " is broken");
        world().spawnParticle(type.primary(), boss.getLocation().add(0, 1, 0), 400, 9, 5, 9, 0.16);
    }

    @Override protected void deathTick() {
        // The ring shrinks by 0.24 per tick from radius 14 and never goes below 1; bursts every 12
        // ticks rise in pitch, and the reward comes at tick 56.
        if (deathTicks % 4 == 0) particleRing(boss.getLocation().add(0, 0.4, 0), Math.max(1, 14 - deathTicks * 0.24), type.secondary(), 100);
        if (deathTicks % 12 == 0) groundBurst(boss.getLocation(), groundData, type.primary(), 50, 1.6f, 0.6f + deathTicks * 0.01f);
        if (deathTicks >= 56) finishWithReward();
    }

    @Override protected String bossBarTitle() {
        return type.color() + type.displayName().toUpperCase() + ChatColor.DARK_GRAY + " • " + (phaseTwo ? "UNBOUND" : type.subtitle().toUpperCase());
    }

    @Override protected String configPath() { return "aspects." + type.id(); }
    /**
     * Reads aspects.max-changed-blocks, defaulting to 6000, and never allows fewer than 2200.
     */
    @Override protected int terrainLimit() { return Math.max(2200, plugin.getConfig().getInt("aspects.max-changed-blocks", 6000)); }
    @Override protected int defaultExperience() { return 600; }
    @Override protected ItemStack createReward() { return items.createAspectRelic(type); }

    @Override protected void rewardEffects(Location location) {
        world().playSound(location, Sound.UI_TOAST_CHALLENGE_COMPLETE, 2f, 0.8f);
        world().spawnParticle(type.primary(), location, 300, 8, 4, 8, 0.14);
        particleRing(location.clone().add(0, 0.3, 0), 6, type.secondary(), 90);
    }

    @Override public String description() {
        return type.displayName() + " — " + (phaseTwo ? "UNBOUND" : "AWAKENED") + " — " + healthDescription() + " | 10 fixed abilities";
    }

    private SpectacleTheme theme() {
        // Every type except the Abyssal Leviathan needs a SpectacleTheme constant with the same
        // name, or valueOf throws IllegalArgumentException.
        return type == AspectBossType.ABYSSAL_LEVIATHAN ? SpectacleTheme.LEVIATHAN : SpectacleTheme.valueOf(type.name());
    }
}
