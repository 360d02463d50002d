/*
 * Runs the Yeti boss encounter on top of CalamityFightBase, which calls the tick, cast, phase and
 * death hooks below. The intro queues a 50 × 50 grid of ground columns, and ambientTick drains
 * that queue in batches, retextures the ground, then raises glacier formations once when the queue
 * is empty. During combat each cast draws from a shuffled deck of the twelve YetiAbility values,
 * shows a telegraph, and runs the matching attack after a short delay. Attacks schedule their own
 * delayed waves, scale damage through power(), and change blocks through base-class helpers so
 * they can be restored later.
 */
package com.tellebex.thehaze;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.block.Block;
import org.bukkit.boss.BarColor;
import org.bukkit.entity.BlockDisplay;
import org.bukkit.entity.Player;
import org.bukkit.entity.PolarBear;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;

public final class YetiFight extends CalamityFightBase {
    private final PolarBear yeti;
    /**
     * Holds one Location per arena column, filled once by queueFrozenArena and emptied by
     * processFreezeWave; only the X and Z of each entry are used.
     */
    private final Queue<Location> freezeColumns = new ArrayDeque<>();
    /**
     * Orbiting block displays spawned at intro tick 38 and shattered at death tick 34; they are
     * also in temporaryEntities.
     */
    private final List<BlockDisplay> iceCrystals = new ArrayList<>();
    /**
     * Shuffle bag: it is refilled with every ability only when empty, so each ability is cast once
     * per pass before any repeats.
     */
    private final List<YetiAbility> abilityDeck = new ArrayList<>();
    private YetiAbility lastAbility;
    /**
     * Counts polled columns, including those where no ground was found; the boss bar and
     * description show it against 2500.
     */
    private int frozenColumns;
    /**
     * Latch so the domain glaciers are raised only the first time the freeze queue is found empty.
     */
    private boolean domainFormationsRaised;

    public YetiFight(HazePlugin plugin, HazeManager manager, HazeItems items, PolarBear yeti) {
        super(plugin, manager, items, yeti, ChatColor.AQUA + "THE YETI " + ChatColor.DARK_GRAY + "• WINTER APPROACHES", BarColor.BLUE);
        this.yeti = yeti;
    }

    @Override
    protected void introTick() {
        // The spin below turns 9 degrees per tick, so one full turn every 40 ticks.
        Location c = boss.getLocation().add(0, 1.2, 0);
        boss.setRotation((ticks * 9F) % 360F, 0F);
        // The boss stays invisible from tick 1 until tick 60, while the reveal effects play around
        // it.
        if (ticks == 1) {
            boss.setInvisible(true);
            queueFrozenArena();
            world().playSound(c, Sound.BLOCK_POWDER_SNOW_BREAK, 2F, .4F);
            world().spawnParticle(Particle.SNOWFLAKE, c, 240, 9, 4, 9, .08);
        }
        if (ticks % 4 == 0) {
            // The ring widens 0.28 blocks per tick from 2 and stops at 25, reached near tick 82,
            // which matches the half-width of the frozen domain.
            double r = Math.min(25, 2 + ticks * .28);
            particleRing(c.clone().add(0, -1, 0), r, Particle.SNOWFLAKE, 60);
            particleRing(c.clone().add(0, -.8, 0), r * .82, Particle.CLOUD, 48);
        }
        if (ticks == 18) {
            physicalReveal(SpectacleTheme.YETI);
            titleNearby(ChatColor.WHITE + "SUMMER HAS BEEN ERASED", ChatColor.AQUA + "The Yeti claims a 50 × 50 domain");
            world().playSound(c, Sound.ENTITY_POLAR_BEAR_WARNING, 2F, .55F);
        }
        if (ticks == 38) {
            spawnIceCrystals();
            world().playSound(c, Sound.BLOCK_GLASS_BREAK, 1.8F, .55F);
            world().spawnParticle(Particle.BLOCK_CRUMBLE, c, 150, 5, 2, 5, .12, Bukkit.createBlockData(Material.BLUE_ICE));
        }
        if (ticks == 60) {
            boss.setInvisible(false);
            world().spawnParticle(Particle.EXPLOSION_EMITTER, c, 3, 1.2, 1.2, 1.2, 0);
            world().spawnParticle(Particle.SNOWFLAKE, c, 320, 7, 4, 7, .14);
            world().playSound(c, Sound.ENTITY_POLAR_BEAR_WARNING, 2F, .72F);
        }
        if (ticks == 78) {
            for (int i = 0; i < 6; i++)
                particleRing(c.clone().add(0, i * .65 - 1, 0), 5.5 - i * .65, Particle.SNOWFLAKE, 42);
            world().playSound(c, Sound.BLOCK_END_PORTAL_SPAWN, 1.7F, 1.65F);
        }
        // Uses >= rather than == so combat still begins if the exact tick is skipped.
        if (ticks >= 96) {
            beginCombat();
            world().playSound(c, Sound.ENTITY_POLAR_BEAR_WARNING, 2F, .5F);
            world().spawnParticle(Particle.FLASH, c, 3, 1, 1, 1, 0, Color.AQUA);
        }
    }

    @Override
    protected void ambientTick() {
        // Each call freezes up to 40 columns, so the 2500 queued columns take 63 calls (62 full
        // batches plus one of 20).
        processFreezeWave(40);
        Location c = boss.getLocation().add(0, 1.4, 0);
        if (ticks % 2 == 0) {
            world().spawnParticle(Particle.SNOWFLAKE, c, 42, 15, 7, 15, .025);
            world().spawnParticle(Particle.CLOUD, c, 12, 3.5, 1.4, 3.5, .02);
            // Three spiral arms 120 degrees apart; each arm has 6 points that move 0.85 blocks
            // outward and 0.75 blocks up per point, and the 0.18 radian twist per point bends the
            // arm.
            for (int arm = 0; arm < 3; arm++) {
                double base = ticks * .15 + arm * Math.PI * 2 / 3;
                for (int i = 0; i < 6; i++) {
                    double dist = 2.2 + i * .85;
                    Location p = c.clone().add(Math.cos(base + i * .18) * dist, -1 + i * .75, Math.sin(base + i * .18) * dist);
                    world().spawnParticle(i % 2 == 0 ? Particle.END_ROD : Particle.SNOWFLAKE, p, 3, .08, .08, .08, .01);
                }
            }
        }
        if (ticks % 10 == 0) world().spawnParticle(Particle.SNOWFLAKE, boss.getLocation().add(0, 10, 0), 125, 25, 9, 25, .02);
        if (ticks % 26 == 0) {
            particleRing(boss.getLocation(), 6.5 + Math.sin(ticks * .08) * 1.5, Particle.SNOWFLAKE, 78);
            // Phase two lowers the pitch from 0.82 to 0.55.
            world().playSound(c, Sound.BLOCK_AMETHYST_BLOCK_RESONATE, 1.1F, phaseTwo ? .55F : .82F);
        }
        animateCrystals(c);
    }

    @Override
    protected void combatTick() {
        // Every other tick the base class clears a pocket around the boss, with arguments 3 and 7.
        if (ticks % 2 == 0) clearBossPocket(3, 7);
        if (ticks % 120 == 0)
            world().playSound(boss.getLocation(), Sound.ENTITY_POLAR_BEAR_AMBIENT, 1.4F, phaseTwo ? .55F : .8F);
    }

    @Override
    protected void castNextAbility() {
        // Refill point: after a reshuffle, if the top card equals the ability just cast it is
        // swapped with the second, so the same ability never runs twice in a row across a refill.
        if (abilityDeck.isEmpty()) {
            abilityDeck.addAll(List.of(YetiAbility.values()));
            Collections.shuffle(abilityDeck);
            if (abilityDeck.size() > 1 && abilityDeck.get(0) == lastAbility)
                Collections.swap(abilityDeck, 0, 1);
        }
        YetiAbility ability = abilityDeck.remove(0);
        lastAbility = ability;
        // Ordering: the name is shown at once, the attack runs 20 ticks later in phase two or 26
        // otherwise, and the cast is marked finished at 46, so every delayed wave the ability
        // schedules still plays after the cast ends.
        beginCast(ability.displayName());
        telegraph(ability);
        later(phaseTwo ? 20 : 26, () -> execute(ability));
        finishCastAfter(46);
    }

    /**
     * Plays the warning for an ability: a sound pitched lower in phase two, a shared precharge
     * animation, then a visual hint that shows where the hit will land.
     */
    private void telegraph(YetiAbility ability) {
        Location c = boss.getLocation().add(0, 1, 0);
        physicalCast(SpectacleTheme.YETI, ability.ordinal(), phaseTwo ? 58 : 64);
        // A switch expression over an enum with no default must cover every constant, so adding an
        // ability without a sound here will not compile.
        Sound sound = switch (ability) {
            case AVALANCHE_WALL, ICEBERG_DROP -> Sound.BLOCK_POWDER_SNOW_BREAK;
            case WHITEOUT, ABSOLUTE_ZERO -> Sound.ENTITY_PLAYER_HURT_FREEZE;
            case GLACIAL_SPIKES, CRYOQUAKE -> Sound.BLOCK_GLASS_BREAK;
            case FROSTBITE_GRIP, WINTERS_HUNGER -> Sound.ENTITY_POLAR_BEAR_WARNING;
            case PERMAFROST_PRISON -> Sound.BLOCK_AMETHYST_BLOCK_RESONATE;
            case SNOWBLIND_CHARGE -> Sound.ENTITY_GOAT_RAM_IMPACT;
            case ICE_CLONE_PACK -> Sound.ENTITY_ILLUSIONER_MIRROR_MOVE;
            case GLACIER_LANCE -> Sound.ITEM_TRIDENT_RIPTIDE_3;
        };
        world().playSound(c, sound, 2F, phaseTwo ? .6F : .82F);
        // The precharge length matches the execute delay chosen in castNextAbility: 20 ticks in
        // phase two, 26 otherwise.
        animatePrecharge(Particle.SNOWFLAKE, Particle.END_ROD, Bukkit.createBlockData(Material.BLUE_ICE), phaseTwo ? 20 : 26, 20);
        switch (ability) {
            case AVALANCHE_WALL -> {
                Player player = nearestPlayer(32);
                if (player != null) {
                    Vector dir = safeOutward(boss.getLocation(), player.getLocation());
                    // Rotating (x, z) to (-z, x) gives a horizontal vector at right angles to the
                    // facing; the same trick builds the wall lanes in avalancheWall.
                    Vector side = new Vector(-dir.getZ(), 0, dir.getX());
                    for (int i = -7; i <= 7; i++) {
                        Location p = boss.getLocation().add(side.clone().multiply(i * .8)).add(dir.clone().multiply(4));
                        world().spawnParticle(Particle.BLOCK_CRUMBLE, p.add(0, .6, 0), 16, .3, .25, .3, .04,
                                Bukkit.createBlockData(i % 3 == 0 ? Material.BLUE_ICE : Material.PACKED_ICE));
                    }
                }
            }
            // Marks each player within 30 blocks, using the wider 4.5 radius for iceberg drops,
            // whose outer impacts land 5.2 blocks out.
            case ICEBERG_DROP, GLACIAL_SPIKES, PERMAFROST_PRISON -> {
                for (Player player : nearbyPlayers(30)) {
                    particleRing(player.getLocation(), ability == YetiAbility.ICEBERG_DROP ? 4.5 : 2.8,
                            Particle.SNOWFLAKE, 44);
                    world().spawnParticle(Particle.END_ROD, player.getLocation().add(0, .2, 0), 18, 1.8, .15, 1.8,
                            .02);
                }
            }
            case WHITEOUT -> world().spawnParticle(Particle.CLOUD, c.add(0, 4, 0), 300, 18, 4, 18, .05);
            case ABSOLUTE_ZERO -> {
                for (int r = 4; r <= 17; r += 3)
                    particleRing(c, r, Particle.END_ROD, 56);
            }
            case CRYOQUAKE -> particleRing(c, 5, Particle.SNOWFLAKE, 54);
            case FROSTBITE_GRIP, WINTERS_HUNGER -> {
                for (int r = 3; r <= 13; r += 2)
                    particleRing(c, r, Particle.SNOWFLAKE, 42);
            }
            case SNOWBLIND_CHARGE -> {
                // Shows the charge path along the boss's current facing, not toward a target, in
                // 2-block steps out to 16 blocks.
                Vector direction = boss.getLocation().getDirection().setY(0).normalize();
                for (int i = 2; i <= 16; i += 2) {
                    Location p = boss.getLocation().add(direction.clone().multiply(i));
                    world().spawnParticle(Particle.SNOWFLAKE, p.add(0, 1, 0), 38, 1.5, 1, 1.5, .06);
                }
            }
            case ICE_CLONE_PACK -> world().spawnParticle(Particle.SOUL_FIRE_FLAME, c, 80, 4, 2, 4, .07);
            case GLACIER_LANCE -> {
                Player player = nearestPlayer(42);
                if (player != null) {
                    world().spawnParticle(Particle.END_ROD, player.getLocation().add(0, .25, 0), 90, 1.5, .25, 1.5, .02);
                }
            }
        }
    }

    /**
     * Maps each ability to its attack; the attacks read the positions of the boss and players when
     * they run, not when the telegraph was shown.
     */
    private void execute(YetiAbility ability) {
        switch (ability) {
            case AVALANCHE_WALL -> avalancheWall();
            case ICEBERG_DROP -> icebergDrop();
            case WHITEOUT -> whiteout();
            case ABSOLUTE_ZERO -> absoluteZero();
            case GLACIAL_SPIKES -> glacialSpikes();
            case CRYOQUAKE -> cryoquake();
            case FROSTBITE_GRIP -> frostbiteGrip();
            case WINTERS_HUNGER -> wintersHunger();
            case PERMAFROST_PRISON -> permafrostPrison();
            case SNOWBLIND_CHARGE -> snowblindCharge();
            case ICE_CLONE_PACK -> iceClonePack();
            case GLACIER_LANCE -> glacierLance();
        }
    }

    /**
     * Sends a 15-lane wall of ice from the boss toward the nearest player within 32 blocks,
     * advancing 1.35 blocks every 2 ticks for 16 waves, so it reaches 21.6 blocks out at tick 32.
     */
    private void avalancheWall() {
        Player player = nearestPlayer(32);
        if (player == null) return;
        Vector direction = player.getLocation().toVector().subtract(boss.getLocation().toVector()).setY(0);
        // If the player is almost straight above or below the boss, the flat direction is near
        // zero and normalizing would fail, so it falls back to +X.
        if (direction.lengthSquared() < .01) direction = new Vector(1, 0, 0); else direction.normalize();
        Vector forward = direction.clone();
        Vector side = new Vector(-direction.getZ(), 0, direction.getX());
        Location origin = boss.getLocation();
        // Shared by all 16 waves, so each player is hit at most once per wall however many waves
        // sweep past.
        Set<UUID> hit = new HashSet<>();
        for (int wave = 1; wave <= 16; wave++) {
            final int step = wave;
            later(wave * 2L, () -> {
                Location center = origin.clone().add(forward.clone().multiply(step * 1.35));
                // Lanes -7..7 spaced 0.85 apart make the wall about 11.9 blocks wide; spires rise
                // only on lanes 0, ±3 and ±6, five per wave.
                for (int lane = -7; lane <= 7; lane++) {
                    Location pillar = center.clone().add(side.clone().multiply(lane * .85));
                    Block ground = findGround(pillar.getBlockX(), pillar.getBlockZ(), pillar.getBlockY() + 6, 16);
                    if (ground != null && Math.abs(lane) % 3 == 0)
                        raiseTemporarySpire(ground.getLocation(), Material.PACKED_ICE, Material.BLUE_ICE, 3, 0, 45);
                    world().spawnParticle(Particle.BLOCK_CRUMBLE, pillar.add(0, 1, 0), 18, .55,
                            1.25, .55, .08,
                            Bukkit.createBlockData(lane % 3 == 0 ? Material.BLUE_ICE : Material.PACKED_ICE));
                }
                world().spawnParticle(Particle.SNOWFLAKE, center.clone().add(0, 1.5, 0), 95, 7, 1.8, 1.2, .11);
                for (Player target : playersNear(center, 7.2)) {
                    // The dot product with the unit side vector gives the sideways offset from the
                    // wall's center line; together with the 7.2 sphere check it limits hits to a
                    // band about 6.2 blocks to each side.
                    double lateral = target.getLocation().toVector().subtract(center.toVector()).dot(side);
                    if (Math.abs(lateral) <= 6.2 && hit.add(target.getUniqueId())) {
                        damage(target, 20 * power());
                        target.setVelocity(forward.clone().multiply(1.65).setY(.8));
                    }
                }
            });
        }
        world().playSound(origin, Sound.BLOCK_POWDER_SNOW_BREAK, 2F, .45F);
    }

    /**
     * Five blizzard pulses 10 ticks apart (at 0, 10, 20, 30 and 40) around the spot the boss held
     * when the cast began; each pulse hurts, blinds, slows and adds 25 freeze ticks, capped at the
     * maximum.
     */
    private void whiteout() {
        Location c = boss.getLocation();
        for (int i = 0; i < 5; i++) later(i * 10L, () -> {
            world().spawnParticle(Particle.SNOWFLAKE, c.clone().add(0, 2, 0), 280, 16, 5, 16, .12);
            world().spawnParticle(Particle.CLOUD, c, 120, 15, 3, 15, .04);
            for (Player player : nearbyPlayers(18)) {
                damage(player, 3.5 * power());
                player.addPotionEffect(new PotionEffect(PotionEffectType.DARKNESS, 45, 0, false, false, true));
                player.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, 45, 1, false, true, true));
                player.setFreezeTicks(Math.min(player.getMaxFreezeTicks(), player.getFreezeTicks() + 25));
            }
        });
    }

    /**
     * Gives each player within 28 blocks seven spikes around the spot they stood on at cast time:
     * one in the middle, then six on a 3.2-block ring, landing 5 ticks apart from tick 4 to tick
     * 34.
     */
    private void glacialSpikes() {
        for (Player player : nearbyPlayers(28)) {
            Location origin = player.getLocation().clone();
            for (int i = 0; i < 7; i++) {
                final int spike = i;
                later(4 + i * 5L, () -> {
                    // The angle uses sevenths of a turn, but spike 0 has radius zero, so the ring
                    // holds only six spikes at angles 1/7 to 6/7; the gap falls where angle zero
                    // would be.
                    double angle = spike * Math.PI * 2 / 7;
                    Location column = origin.clone().add(Math.cos(angle) * (spike == 0 ? 0 : 3.2), 0,
                            Math.sin(angle) * (spike == 0 ? 0 : 3.2));
                    Block ground = findGround(column.getBlockX(), column.getBlockZ(), column.getBlockY() + 5, 14);
                    if (ground == null) return;
                    groundBurst(ground.getLocation(), Bukkit.createBlockData(Material.BLUE_ICE),
                            Particle.SNOWFLAKE, 92, 1.4F, 1.45F);
                    // The center spike is taller (8 vs 5), uses 1 instead of 0 for the sixth
                    // argument, hits in a radius of 3 instead of 2, and deals 22 instead of 14
                    // before scaling.
                    raiseTemporarySpire(ground.getLocation(), Material.PACKED_ICE, Material.BLUE_ICE, spike == 0 ? 8 : 5,
                            spike == 0 ? 1 : 0, 80);
                    for (Player target : playersNear(ground.getLocation(), spike == 0 ? 3 : 2)) {
                        damage(target, (spike == 0 ? 22 : 14) * power());
                        target.setVelocity(safeOutward(ground.getLocation(), target.getLocation()).multiply(.9).setY(1.05));
                    }
                });
            }
        }
    }

    /**
     * Eight pull pulses every 4 ticks (ticks 0 to 28) while the ring shrinks from 12 to 5.7
     * blocks, then a hit at tick 34 on anyone still within 6 blocks of the boss's starting point.
     */
    private void frostbiteGrip() {
        Location center = boss.getLocation().add(0, 1, 0);
        for (int i = 0; i < 8; i++) {
            final int step = i;
            later(i * 4L, () -> {
                particleRing(center, 12 - step * .9, Particle.SNOWFLAKE, 42);
                for (Player player : playersNear(center, 14)) {
                    Vector pull = center.toVector().subtract(player.getLocation().toVector());
                    // Skips players standing at the center, where the pull vector is near zero and
                    // normalizing it would not give a direction; otherwise current velocity is
                    // halved and 0.38 toward the center is added.
                    if (pull.lengthSquared() > .01)
                        player.setVelocity(player.getVelocity().multiply(.5).add(pull.normalize().multiply(.38)));
                    player.setFreezeTicks(Math.min(player.getMaxFreezeTicks(), player.getFreezeTicks() + 18));
                }
            });
        }
        later(34, () -> {
            for (Player player : playersNear(center, 6)) {
                damage(player, 11 * power());
                player.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, 70, 3, false, true, true));
            }
        });
    }

    /**
     * For each player within 30 blocks, eight ice blocks fall in a ring around their cast-time
     * position, alternating between 2.8 and 5.2 blocks out so near and far spots are both covered.
     */
    private void icebergDrop() {
        for (Player player : nearbyPlayers(30)) {
            Location center = player.getLocation().clone();
            for (int i = 0; i < 8; i++) {
                double angle = i * Math.PI * 2 / 8;
                Location impact = center.clone().add(Math.cos(angle) * (i % 2 == 0 ? 2.8 : 5.2), 0,
                        Math.sin(angle) * (i % 2 == 0 ? 2.8 : 5.2));
                // Debris starts 15 to 17 blocks above the impact point, cycling with i % 3.
                Location spawn = impact.clone().add(0, 15 + (i % 3), 0);
                Material material = i % 3 == 0 ? Material.BLUE_ICE : Material.PACKED_ICE;
                spawnDebris(spawn, Bukkit.createBlockData(material), new Vector(0, -1.35, 0),
                        (int) Math.round(18 * power()));
                // Impacts land 3 ticks apart from tick 16 (i = 0) to tick 37 (i = 7); the ground
                // is looked up then, so terrain changed in the meantime is taken into account.
                later(16 + i * 3L, () -> {
                    Block ground = findGround(impact.getBlockX(), impact.getBlockZ(), impact.getBlockY() + 8, 22);
                    if (ground == null) return;
                    groundBurst(ground.getLocation(), Bukkit.createBlockData(material), Particle.SNOWFLAKE, 105, 1.8F, .5F);
                    raiseTemporarySpire(ground.getLocation(), Material.PACKED_ICE, Material.BLUE_ICE, 4, 1, 60);
                    for (Player target : playersNear(ground.getLocation(), 3.4)) {
                        damage(target, 19 * power());
                        target.setVelocity(safeOutward(ground.getLocation(), target.getLocation()).multiply(1.2).setY(.75));
                    }
                });
            }
        }
    }

    /**
     * Builds a ring-shaped ice wall around each player within 24 blocks, detonates inside it at
     * tick 40 and puts the wall blocks back at tick 65.
     */
    private void permafrostPrison() {
        for (Player player : nearbyPlayers(24)) {
            // Snaps to the middle of the player's block so the rounded wall offsets are symmetric
            // around it.
            Location c = player.getLocation().getBlock().getLocation().add(.5, 0, .5);
            List<Block> changed = new ArrayList<>();
            // 24 posts, one every 15 degrees; the five posts at 0, 15, 30, 330 and 345 degrees
            // count as the gap.
            for (int deg = 0; deg < 360; deg += 15) {
                // Near 0 degrees the wall starts higher up, leaving a gap at the bottom.
                boolean gap = !(deg < 330 && deg > 30);
                double rad = Math.toRadians(deg);
                // Post height cycles 3, 4, 5, 6 with every 15-degree step, giving a jagged top
                // edge.
                int height = 3 + Math.floorMod(deg / 15, 4);
                for (int y = gap ? 3 : 0; y <= height; y++) {
                    // The radius shrinks 0.17 per layer (4.8 at y = 0, 3.78 at y = 6), so the wall
                    // leans inward.
                    double radius = 4.8 - y * .17;
                    Location block = c.clone().add((int) Math.round(Math.cos(rad) * radius), y,
                            (int) Math.round(Math.sin(rad) * radius));
                    Block b = block.getBlock();
                    // Only blocks accepted by rememberAir are changed and kept in changed, so
                    // restoreBlock at tick 65 touches only blocks this wall placed.
                    if (rememberAir(b)) {
                        b.setType((deg + y * 15) % 45 == 0 ? Material.BLUE_ICE : Material.PACKED_ICE, false);
                        changed.add(b);
                    }
                }
            }
            for (int i = 0; i < 7; i++) {
                // Seven outer spires at radius 7, turned 0.3 radians so they do not line up with
                // the wall posts, with heights 5 to 8.
                double rad = i * Math.PI * 2 / 7 + .3;
                raiseTemporarySpire(c.clone().add(Math.cos(rad) * 7, 0, Math.sin(rad) * 7),
                        Material.PACKED_ICE, Material.BLUE_ICE, 5 + i % 4, 1, 65);
            }
            world().spawnParticle(Particle.SNOWFLAKE, c.clone().add(0, 2.8, 0), 360, 7.5, 3.5, 7.5, .12);
            world().spawnParticle(Particle.BLOCK_CRUMBLE, c.clone().add(0, 2, 0), 180, 5.5, 2.5, 5.5, .11,
                    Bukkit.createBlockData(Material.BLUE_ICE));
            later(40, () -> {
                world().spawnParticle(Particle.EXPLOSION_EMITTER, c.clone().add(0, 2, 0), 4, 2, 1.5, 2, 0);
                for (Player target : playersNear(c, 4.8)) {
                    damage(target, 13 * power());
                    target.setFreezeTicks(target.getMaxFreezeTicks());
                    target.setVelocity(safeOutward(c, target.getLocation()).multiply(1).setY(.65));
                }
            });
            later(65, () -> changed.forEach(this::restoreBlock));
        }
    }

    /**
     * Charges the boss toward the nearest player within 34 blocks for at most 18 blocks, moving it
     * in 12 teleport steps 2 ticks apart while its AI is off.
     */
    private void snowblindCharge() {
        Player target = nearestPlayer(34);
        if (target == null) return;
        Location start = boss.getLocation();
        Vector toTarget = target.getLocation().toVector().subtract(start.toVector()).setY(0);
        double distance = Math.min(18, toTarget.length());
        // A target under 1 block away ends the cast early, before AI is turned off, so nothing
        // needs to be turned back on.
        if (distance < 1) return;
        Vector direction = toTarget.normalize();
        boss.setAI(false);
        Set<UUID> hit = new HashSet<>();
        for (int i = 1; i <= 12; i++) {
            final int step = i;
            later(i * 2L, () -> {
                // Step 6 of a 12-block charge puts the boss 12 × 6 / 12 = 6 blocks out; step 12
                // always lands on the full capped distance.
                Location next = start.clone().add(direction.clone().multiply(distance * step / 12));
                boss.teleport(next);
                world().spawnParticle(Particle.SNOWFLAKE, next.clone().add(0, 1, 0), 80, 2.2, 1.3, 2.2, .12);
                // Ice patches are laid on even steps only, so six patches along the path.
                if (step % 2 == 0) {
                    Block ground = findGround(next.getBlockX(), next.getBlockZ(), next.getBlockY() + 5, 14);
                    if (ground != null) {
                        paintGroundPatch(ground.getLocation(), 2, Material.PACKED_ICE, 100);
                        world().spawnParticle(Particle.BLOCK_CRUMBLE, ground.getLocation().add(.5, .7, .5), 32, 1.3, .5, 1.3, .08,
                                Bukkit.createBlockData(Material.PACKED_ICE));
                    }
                }
                for (Player player : playersNear(next, 2.8))
                    if (hit.add(player.getUniqueId())) {
                        damage(player, 15 * power());
                        player.setVelocity(safeOutward(next, player.getLocation()).multiply(1.25).setY(.55));
                    }
            });
        }
        // Runs 4 ticks after the last step at tick 24, giving back the boss's AI and choosing a
        // new target.
        later(28, () -> {
            boss.setAI(true);
            retarget();
        });
    }

    /**
     * Ten shrinking warning rings 3 ticks apart (radius 14 down to 3.2), then at tick 32 a blast
     * that freezes the ground, raises 8 spires at 6.5 blocks and hits everyone within 8 blocks.
     */
    private void absoluteZero() {
        Location center = boss.getLocation().add(0, 1, 0);
        for (int ring = 0; ring < 10; ring++) {
            final int currentRing = ring;
            later(ring * 3L, () -> {
                double radius = 14 - currentRing * 1.2;
                particleRing(center, radius, Particle.SNOWFLAKE, 54);
                world().spawnParticle(Particle.CLOUD, center, 18, radius * .55, .5, radius * .55, .02);
            });
        }
        later(32, () -> {
            world().playSound(center, Sound.ENTITY_PLAYER_HURT_FREEZE, 2F, .35F);
            world().spawnParticle(Particle.EXPLOSION_EMITTER, center, 4, 1.5, 1.5, 1.5, 0);
            paintGroundPatch(center, 8, Material.BLUE_ICE, 150);
            for (int deg = 0; deg < 360; deg += 45) {
                double rad = Math.toRadians(deg);
                raiseTemporarySpire(center.clone().add(Math.cos(rad) * 6.5, 0, Math.sin(rad) * 6.5),
                        Material.PACKED_ICE, Material.BLUE_ICE, 5, 0, 105);
            }
            for (Player player : playersNear(center, 8)) {
                damage(player, 24 * power());
                player.setFreezeTicks(player.getMaxFreezeTicks());
                player.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, 90, 4, false, true, true));
            }
        });
    }

    /**
     * Sends an expanding shockwave ring from the boss's starting spot, one block wider every 2
     * ticks, from radius 2 at tick 4 to radius 15 at tick 30.
     */
    private void cryoquake() {
        Location origin = boss.getLocation();
        Set<UUID> hit = new HashSet<>();
        for (int ring = 2; ring <= 15; ring++) {
            final int radius = ring;
            later(ring * 2L, () -> {
                particleRing(origin, radius, Particle.SNOWFLAKE, 46);
                for (int deg = 0; deg < 360; deg += 30) {
                    double rad = Math.toRadians(deg);
                    Location p = origin.clone().add(Math.cos(rad) * radius, 0, Math.sin(rad) * radius);
                    // deg is always a multiple of 30 and so of 3, so this keeps only radii 3, 6,
                    // 9, 12 and 15, each getting all 12 spires.
                    if ((radius + deg) % 3 == 0)
                        raiseTemporarySpire(p, Material.PACKED_ICE, Material.BLUE_ICE, 3, 0, 45);
                }
                // A player is hit when their horizontal distance is within 1.1 of the current
                // radius; the shared hit set lets the wave hit each player only once.
                for (Player player : nearbyPlayers(radius + 1))
                    if (Math.abs(horizontalDistance(player.getLocation(), origin) - radius) <= 1.1 && hit.add(player.getUniqueId())) {
                        damage(player, 10 * power());
                        player.setVelocity(new Vector(0, .72, 0));
                    }
            });
        }
    }

    /**
     * Spawns four frozen, invulnerable polar bear decoys 5 blocks from the boss at 90-degree
     * steps; each explodes and is removed at tick 50.
     */
    private void iceClonePack() {
        List<PolarBear> clones = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            double angle = i * Math.PI / 2;
            Location spawn = boss.getLocation().add(Math.cos(angle) * 5, 0, Math.sin(angle) * 5);
            PolarBear clone = world().spawn(spawn, PolarBear.class, bear -> {
                bear.setAI(false);
                bear.setGravity(false);
                bear.setInvulnerable(true);
                bear.setGlowing(true);
                bear.setPersistent(false);
                bear.setCustomName(ChatColor.AQUA + "Winter Echo");
                bear.setCustomNameVisible(false);
                bear.addScoreboardTag("calamity_visual");
                AttributeInstance scale = bear.getAttribute(Attribute.SCALE);
                if (scale != null) scale.setBaseValue(1.7);
            });
            clones.add(clone);
            // Also added to temporaryEntities, so the base class can clean up decoys that are
            // still present if the fight ends before tick 50.
            temporaryEntities.add(clone);
        }
        later(50, () -> {
            for (PolarBear clone : clones) {
                // Decoys already gone are skipped, so they neither explode nor deal damage.
                if (!clone.isValid()) continue;
                Location p = clone.getLocation();
                world().spawnParticle(Particle.EXPLOSION, p, 4, .8, .8, .8, 0);
                world().spawnParticle(Particle.SNOWFLAKE, p, 80, 2, 2, 2, .08);
                for (Player player : playersNear(p, 4)) {
                    damage(player, 8 * power());
                    player.setVelocity(safeOutward(p, player.getLocation()).multiply(.9).setY(.4));
                }
                clone.remove();
            }
        });
    }

    /**
     * Fires a straight line from the boss's eyes to the eyes of the nearest player within 40
     * blocks and hits anyone with eyes within 1.35 blocks of that line who the boss can see.
     */
    private void glacierLance() {
        Player target = nearestPlayer(40);
        if (target == null) return;
        Location start = boss.getEyeLocation();
        Location end = target.getEyeLocation();
        Vector path = end.toVector().subtract(start.toVector());
        double length = path.length();
        Vector step = path.normalize().multiply(.45);
        // One particle every 0.45 blocks, capped at 100 steps (45 blocks); for a 9-block gap,
        // ceil(9 / 0.45) = 20 gives 21 points from start to end.
        int loops = Math.min(100, (int) Math.ceil(length / .45));
        for (int i = 0; i <= loops; i++) {
            Location point = start.clone().add(step.clone().multiply(i));
            world().spawnParticle(i % 3 == 0 ? Particle.END_ROD : Particle.SNOWFLAKE, point, 1, .02, .02, .02, 0);
        }
        world().playSound(start, Sound.ITEM_TRIDENT_RIPTIDE_3, 2F, 1.45F);
        for (Player player : nearbyPlayers(48)) {
            // The hit check uses the segment between the two eye points, so players behind the
            // boss or past the target only count if their eyes are within 1.35 of an endpoint.
            if (distanceToLine(player.getEyeLocation(), start, end) <= 1.35 && boss.hasLineOfSight(player)) {
                damage(player, 24 * power());
                player.setFreezeTicks(player.getMaxFreezeTicks());
                player.setVelocity(player.getVelocity().setY(.65));
            }
        }
    }

    /**
     * Drains each player within 16 blocks and heals the boss 18 for each one, capped at
     * maxHealth(); three players heal 54.
     */
    private void wintersHunger() {
        Location origin = boss.getLocation().add(0, 1.2, 0);
        double stolen = 0;
        for (Player player : nearbyPlayers(16)) {
            damage(player, 8 * power());
            player.addPotionEffect(new PotionEffect(PotionEffectType.WEAKNESS, 80, 2, false, true, true));
            player.setFreezeTicks(Math.min(player.getMaxFreezeTicks(), player.getFreezeTicks() + 70));
            stolen += 18;
            for (int i = 0; i < 24; i++) {
                // Draws 24 points from the player's eyes to the boss, spaced i/24 of the way
                // along.
                Location p = player.getEyeLocation().clone().add(origin.toVector().subtract(player.getEyeLocation().toVector()).multiply(i / 24.0));
                world().spawnParticle(Particle.SNOWFLAKE, p, 1, .05, .05, .05, 0);
            }
        }
        boss.setHealth(Math.min(maxHealth(), boss.getHealth() + stolen));
        world().playSound(origin, Sound.BLOCK_AMETHYST_BLOCK_RESONATE, 1.7F, 1.25F);
    }

    /**
     * Offsets -25..24 on both axes give 50 × 50 = 2500 columns, the total shown on the boss bar;
     * they are queued row by row, so the freeze sweeps across the arena.
     */
    private void queueFrozenArena() {
        Location c = boss.getLocation();
        for (int x = -25; x < 25; x++) for (int z = -25; z < 25; z++)
            freezeColumns.add(new Location(world(), c.getBlockX() + x, c.getBlockY(), c.getBlockZ() + z));
    }

    private void processFreezeWave(int columnsPerTick) {
        for (int i = 0; i < columnsPerTick && !freezeColumns.isEmpty(); i++) {
            Location c = freezeColumns.poll();
            // Once the queue is empty the raise step below is also reached in every later call,
            // and domainFormationsRaised keeps it from running again.
            if (c == null) return;
            freezeColumn(c.getBlockX(), c.getBlockZ());
            frozenColumns++;
        }
        if (freezeColumns.isEmpty() && !domainFormationsRaised) {
            domainFormationsRaised = true;
            raiseFrozenDomainFormations();
            Location c = boss.getLocation();
            world().playSound(c, Sound.BLOCK_GLASS_BREAK, 2F, .45F);
            world().spawnParticle(Particle.BLOCK_CRUMBLE, c, 420, 24, 2, 24, .12, Bukkit.createBlockData(Material.BLUE_ICE));
        }
    }

    /**
     * Replaces the top ground block of one column by kind: rocky blocks become packed ice with
     * some blue ice, soil becomes snow, water becomes ice, lava becomes obsidian, and anything
     * else is left as it is.
     */
    private void freezeColumn(int x, int z) {
        // Looks for ground starting 9 blocks above the boss's current height, with 25 as the
        // search range, so the columns follow the boss's height when each batch runs.
        Block ground = findGround(x, z, boss.getLocation().getBlockY() + 9, 25);
        if (ground == null) return;
        Material replacement = switch (ground.getType()) {
            case STONE, COBBLESTONE, DEEPSLATE, COBBLED_DEEPSLATE, TUFF, GRAVEL, SAND, RED_SAND ->
                    Math.floorMod(x * 31 + z * 17, 7) == 0 ? Material.BLUE_ICE : Material.PACKED_ICE;
            case DIRT, COARSE_DIRT, ROOTED_DIRT, PODZOL, MYCELIUM, MUD, GRASS_BLOCK -> Material.SNOW_BLOCK;
            case WATER -> Material.ICE;
            case LAVA -> Material.OBSIDIAN;
            default -> null;
        };
        if (replacement != null) changeBlock(ground, replacement);
        // frozenColumns is increased only after this call, so the first column (count 0) and every
        // 18th after it get snow particles; columns with no ground return earlier and get none.
        if (frozenColumns % 18 == 0)
            world().spawnParticle(Particle.SNOWFLAKE, ground.getLocation().add(.5, 1, .5), 14, .5, .5, .5, .02);
    }

    private void raiseFrozenDomainFormations() {
        // Twelve fixed offsets, all within ±22 blocks, so every glacier stands inside the 50 × 50
        // domain; heights cycle 4, 5, 6, 7.
        int[][] offsets = {{-20, -14}, {-16, 16}, {-10, -4}, {-3, 20}, {5, -18}, {12, 8},
                {19, -5}, {21, 18}, {-22, 4}, {0, 13}, {-8, -20}, {15, -17}};
        for (int i = 0; i < offsets.length; i++)
            raiseDomainGlacier(boss.getLocation().add(offsets[i][0], 0, offsets[i][1]), 4 + i % 4);
    }

    /**
     * Builds one glacier from five leaning ice arms: arm 0 stands on the ground block, the other
     * four sit 2.6 blocks out, and the ring is turned a little by the low two bits of the ground
     * X.
     */
    private void raiseDomainGlacier(Location spawn, int height) {
        Block ground = findGround(spawn.getBlockX(), spawn.getBlockZ(), spawn.getBlockY() + 8, 22);
        if (ground == null) return;
        for (int arm = 0; arm < 5; arm++) {
            double angle = arm * Math.PI * 2 / 5 + (ground.getX() & 3) * .21;
            // Arms 0 and 3 use the base height, arms 1 and 4 add 2, and arm 2 adds 4.
            int axisHeight = height + arm % 3 * 2;
            int armBaseX = (int) Math.round(Math.cos(angle) * (arm == 0 ? 0 : 2.6));
            int armBaseZ = (int) Math.round(Math.sin(angle) * (arm == 0 ? 0 : 2.6));
            for (int y = 1; y <= axisHeight; y++) {
                // Layers up to half the arm height are 2 wide for the center arm and 1 for the
                // others, then 1, and the top two layers are 0; for arm 0 with height 4 this gives
                // radius 2 at y = 1 and 2, and 0 at y = 3 and 4.
                int radius = y <= axisHeight / 2 ? arm == 0 ? 2 : 1 : y < axisHeight - 1 ? 1 : 0;
                // Each layer leans 0.28 blocks further along the arm's angle, so a 7-high arm
                // leans about 2 blocks at the top.
                int leanX = (int) Math.round(Math.cos(angle) * y * .28);
                int leanZ = (int) Math.round(Math.sin(angle) * y * .28);
                for (int x = -radius; x <= radius; x++)
                    for (int z = -radius; z <= radius; z++) {
                        // The extra 0.25 turns the square into a rounded disc: radius 1 keeps the
                        // plus shape and drops the corners, since 2 > 1.25.
                        if (x * x + z * z > radius * radius + .25) continue;
                        Block column = ground.getRelative(armBaseX + leanX + x, y, armBaseZ + leanZ + z);
                        if (rememberAir(column)) {
                            // Records the block under the first layer as well, so restoring can
                            // also put it back.
                            if (y == 1) rememberBlockState(column.getRelative(0, -1, 0));
                            column.setType(y < axisHeight - 1 && (x + z + arm) % 5 != 0 ? Material.PACKED_ICE : Material.BLUE_ICE, false);
                        }
                    }
            }
        }
        world().spawnParticle(Particle.BLOCK_CRUMBLE, ground.getLocation().add(.5, 1.5, .5), 180, 5.5, 4.5, 5.5, .13,
                Bukkit.createBlockData(Material.BLUE_ICE));
    }

    private void spawnIceCrystals() {
        Material[] materials = {Material.BLUE_ICE, Material.PACKED_ICE, Material.SNOW_BLOCK, Material.BLUE_ICE, Material.PACKED_ICE};
        for (Material material : materials) {
            // Each display's block is chosen from the material list, so the five crystals are blue
            // ice, packed ice, snow, blue ice and packed ice.
            BlockDisplay display = world().spawn(boss.getLocation().add(0, 1.5, 0), BlockDisplay.class, crystal -> {
                crystal.setBlock(Bukkit.createBlockData(material));
                // A 2-tick teleport and interpolation time lets the position updates from
                // animateCrystals slide smoothly instead of jumping.
                crystal.setTeleportDuration(2);
                crystal.setInterpolationDuration(2);
                crystal.setViewRange(64F);
                crystal.setShadowRadius(0F);
                crystal.addScoreboardTag("calamity_visual");
            });
            iceCrystals.add(display);
            temporaryEntities.add(display);
        }
    }

    /**
     * Moves each crystal around the given point, spread evenly by index, turning 0.16 radians per
     * call; before the crystals spawn the list is empty and nothing happens.
     */
    private void animateCrystals(Location c) {
        int count = iceCrystals.size();
        for (int i = 0; i < count; i++) {
            BlockDisplay crystal = iceCrystals.get(i);
            if (!crystal.isValid()) continue;
            double angle = ticks * .16 + i * Math.PI * 2 / count;
            // Even-indexed crystals orbit at 2.5 blocks and odd ones at 3.0; the bob uses a 1.6
            // times faster sine so the height is out of step with the orbit.
            double radius = 2.5 + i % 2 * .5;
            // The -0.5 on every axis centers the display's block on the orbit point, since a block
            // display is drawn from its corner.
            crystal.teleport(c.clone().add(Math.cos(angle) * radius - .5, Math.sin(angle * 1.6) * .75 - .5,
                    Math.sin(angle) * radius - .5));
            crystal.setRotation((float) Math.toDegrees(-angle), (float) Math.sin(angle) * 22F);
        }
    }

    private double horizontalDistance(Location a, Location b) {
        double dx = a.getX() - b.getX();
        double dz = a.getZ() - b.getZ();
        return Math.sqrt(dx * dx + dz * dz);
    }

    /**
     * Distance from a point to the segment from start to end; if start and end are almost the same
     * point it falls back to plain distance.
     */
    private double distanceToLine(Location point, Location start, Location end) {
        Vector line = end.toVector().subtract(start.toVector());
        double lengthSquared = line.lengthSquared();
        if (lengthSquared < .001) return point.distance(start);
        // t is the fraction along the segment of the point's projection; for start (0,0,0), end
        // (10,0,0) and point (4,1,0), t = 0.4 and the result is 1.
        double t = point.toVector().subtract(start.toVector()).dot(line) / lengthSquared;
        // A projection before the start or past the end uses the nearer endpoint instead.
        if (t < 0 || t > 1) return Math.min(point.distance(start), point.distance(end));
        // multiply changes line itself, which is harmless only because line is not used again.
        Vector projected = start.toVector().add(line.multiply(t));
        return point.toVector().subtract(projected).length();
    }

    /**
     * Damage scale: the configured multiplier, default 1.05 and never below 0.75, times 1.14 in
     * phase two; with the default, phase two gives 1.197, so a 20-damage avalanche deals 23.94.
     */
    private double power() {
        return Math.max(.75, plugin.getConfig().getDouble("yeti.damage-multiplier", 1.05)) * (phaseTwo ? 1.14 : 1);
    }

    @Override
    protected void onPhaseTwo() {
        physicalPhase(SpectacleTheme.YETI);
        bossBar.setColor(BarColor.WHITE);
        setAttribute(Attribute.MOVEMENT_SPEED, .31);
        setAttribute(Attribute.ARMOR, 14);
        // Sets the base-class cooldown between casts to 25 for the rest of the fight.
        abilityCooldown = 25;
        titleNearby(ChatColor.WHITE + "THE HEART OF WINTER OPENS", ChatColor.AQUA + "The blizzard intensifies");
        world().playSound(boss.getLocation(), Sound.BLOCK_END_PORTAL_SPAWN, 2F, 1.5F);
        world().spawnParticle(Particle.SNOWFLAKE, boss.getLocation().add(0, 1.5, 0), 300, 8, 5, 8, .14);
    }

    @Override
    protected void onDeathStarted() {
        physicalDeath(SpectacleTheme.YETI);
        titleNearby(ChatColor.AQUA + "WINTER IS BREAKING", ChatColor.GRAY + "The frozen domain begins to thaw");
        world().playSound(boss.getLocation(), Sound.ENTITY_POLAR_BEAR_DEATH, 2F, .55F);
    }

    @Override
    protected void deathTick() {
        Location c = boss.getLocation().add(0, 1.2, 0);
        // The scale shrinks 0.017 per death tick from 2.35 and reaches the 0.65 floor at tick 100.
        setAttribute(Attribute.SCALE, Math.max(.65, 2.35 - deathTicks * .017));
        // Spins at 20 degrees per tick, more than twice the intro speed.
        boss.setRotation((deathTicks * 20F) % 360F, 0F);
        if (deathTicks % 3 == 0) {
            particleRing(c, Math.max(.4, 6.5 - deathTicks * .055), Particle.SNOWFLAKE, 48);
            world().spawnParticle(Particle.CLOUD, c, 35, 3, 2, 3, .03);
        }
        // The crystals break into debris thrown outward from the boss, and each is removed after
        // its debris is spawned.
        if (deathTicks == 34) {
            iceCrystals.forEach(crystal -> {
                if (!crystal.isValid()) return;
                spawnDebris(crystal.getLocation().add(.5, .5, .5), crystal.getBlock(),
                        safeOutward(c, crystal.getLocation()).multiply(1.15).setY(.75), 0);
                crystal.remove();
            });
            world().playSound(c, Sound.BLOCK_GLASS_BREAK, 2F, .45F);
        }
        if (deathTicks == 78) {
            world().spawnParticle(Particle.EXPLOSION_EMITTER, c, 7, 1.5, 1.5, 1.5, 0);
            world().spawnParticle(Particle.FLASH, c, 5, 1, 1, 1, 0, Color.AQUA);
            world().playSound(c, Sound.ENTITY_GENERIC_EXPLODE, 2F, .55F);
            boss.setInvisible(true);
        }
        // Checked with >= so the reward is still given if tick 105 is passed over.
        if (deathTicks >= 105) finishWithReward();
    }

    /**
     * Order matters: the thawing title beats the intro freeze counter, which beats the name of the
     * ability being cast, which beats the normal phase title.
     */
    @Override
    protected String bossBarTitle() {
        if (dying) return ChatColor.AQUA + "THE YETI " + ChatColor.DARK_GRAY + "• DOMAIN THAWING";
        if (!combatStarted)
            return ChatColor.AQUA + "THE YETI " + ChatColor.DARK_GRAY + "• FREEZING " + frozenColumns + "/2500";
        if (currentAbility != null)
            return ChatColor.WHITE + "THE YETI " + ChatColor.DARK_GRAY + "• " + ChatColor.AQUA
                    + currentAbility.toUpperCase();
        return phaseTwo
                ? ChatColor.WHITE + "THE YETI " + ChatColor.AQUA + "• HEART OF WINTER • 12 POWERS"
                : ChatColor.AQUA + "THE YETI " + ChatColor.DARK_GRAY + "• FROZEN DOMAIN • 12 POWERS";
    }

    @Override
    protected String configPath() {
        return "yeti";
    }

    @Override
    protected int terrainLimit() {
        // Changed-block budget from config, default 6000 and never below 5000, leaving room for
        // the 2500 arena columns plus formations and attacks.
        return Math.max(5000, plugin.getConfig().getInt("yeti.max-changed-blocks", 6000));
    }

    @Override
    protected int defaultExperience() {
        return 450;
    }

    @Override
    protected ItemStack createReward() {
        return items.createGlacialHeart();
    }

    @Override
    protected void rewardEffects(Location center) {
        world().spawnParticle(Particle.TOTEM_OF_UNDYING, center.add(0, 1, 0), 180, 2.5, 2.5, 2.5, .18);
        world().spawnParticle(Particle.SNOWFLAKE, center, 240, 5, 4, 5, .12);
        world().playSound(center, Sound.ITEM_TOTEM_USE, 2F, 1.45F);
        titleNearby(ChatColor.AQUA + "THE YETI WAS THAWED", ChatColor.WHITE + "The Glacial Heart remains");
    }

    @Override
    public String description() {
        // Shows the same frozen-column counter as the intro boss bar.
        return ChatColor.AQUA + "The Yeti" + ChatColor.GRAY + " | " + healthDescription() + " | "
                + frozenColumns + "/2500 frozen columns | 12 fixed abilities";
    }
}
