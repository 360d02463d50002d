/*
 * Runs the active abilities of legendary relics for players. cast checks permission and a cooldown
 * kept per player, per profile and per trigger, then dispatches through primary, secondary or
 * mobility, which pick an effect shape and its numbers from the LegendaryProfile. Most shapes end
 * in affect, which deals damage, adds a potion effect and sets velocity; the movement shapes set
 * velocity on or teleport the caster instead. Some shapes repaint the ground for a while:
 * changeSurface records each block's original data and a claim count in the shared terrain maps,
 * and restoreLater puts the block back when its last claim expires. Delayed steps are scheduled in
 * ticks with runTaskLater, and shutdown restores every recorded block at once.
 */
package com.tellebex.thehaze;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.block.Block;
import org.bukkit.block.TileState;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;

public final class LegendaryAbilityService {
    /**
     * The three casts a relic offers; each has its own cooldown length, sound pitch and dispatch
     * table.
     */
    public enum Trigger { PRIMARY, SECONDARY, MOBILITY }

    private final HazePlugin plugin;
    /**
     * Maps "uuid:profileId:trigger" to the epoch-millisecond time at which that ability may be
     * cast again.
     */
    private final Map<String, Long> cooldowns = new HashMap<>();
    /**
     * Block data captured before the first marker was placed on a block; later overlapping scars
     * keep this first value, so restoring always returns the pre-relic terrain.
     */
    private final Map<Block, BlockData> originalTerrain = new HashMap<>();
    // Number of pending restorations per changed block; the original is put back when it drops to zero.
    private final Map<Block, Integer> terrainClaims = new HashMap<>();
    /**
     * The marker material most recently placed on each block, compared at restore time to tell
     * whether the block was changed since.
     */
    private final Map<Block, Material> terrainMarkers = new HashMap<>();

    /**
     * Block types that changeSurface never overwrites; blocks whose state is a TileState are
     * skipped as well.
     */
    private static final Set<Material> PROTECTED = EnumSet.of(
            Material.BEDROCK, Material.BARRIER, Material.END_PORTAL, Material.END_PORTAL_FRAME,
            Material.NETHER_PORTAL, Material.REINFORCED_DEEPSLATE, Material.COMMAND_BLOCK,
            Material.CHAIN_COMMAND_BLOCK, Material.REPEATING_COMMAND_BLOCK, Material.STRUCTURE_BLOCK,
            Material.JIGSAW, Material.TRIAL_SPAWNER, Material.VAULT, Material.SPAWNER);

    public LegendaryAbilityService(HazePlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Puts every recorded block back straight away, without the marker check restoreLater makes.
     * Restore tasks still pending afterwards find no claim and no original, so they change
     * nothing.
     */
    public void shutdown() {
        originalTerrain.forEach((block, data) -> block.setBlockData(data, false));
        originalTerrain.clear();
        terrainClaims.clear();
        terrainMarkers.clear();
    }

    /** The block as it stood before any relic scar covered it. */
    public BlockData originalTerrain(Block block) {
        // Falls back to the block's current data when no scar covers it, and always returns a
        // clone so callers cannot alter the stored copy.
        return originalTerrain.getOrDefault(block, block.getBlockData()).clone();
    }

    public void cast(Player player, LegendaryProfile profile, Trigger trigger) {
        if (profile == null || !player.hasPermission("thehaze.use-core")) return;
        // Seconds of cooldown: mobility 4, primary 6, secondary 9.
        int cooldown = trigger == Trigger.MOBILITY ? 4 : trigger == Trigger.PRIMARY ? 6 : 9;
        String key = player.getUniqueId() + ":" + profile.id() + ":" + trigger;
        long now = System.currentTimeMillis();
        long readyAt = cooldowns.getOrDefault(key, 0L);
        // The remaining time is rounded up to whole seconds, e.g. 1500 ms left gives (1500 + 999)
        // / 1000 = 2s.
        if (readyAt > now) {
            player.sendMessage(ChatColor.GRAY + abilityName(profile, trigger) + " reforms in "
                    + ((readyAt - now + 999) / 1000L) + "s.");
            return;
        }
        // The cooldown is stored before the ability runs, so an ability that finds no target or no
        // clear spot still uses it up.
        cooldowns.put(key, now + cooldown * 1000L);
        player.sendMessage(profile.color() + "⚔ " + abilityName(profile, trigger));
        profileSound(player, profile, trigger);
        switch (trigger) {
            case PRIMARY -> primary(player, profile);
            case SECONDARY -> secondary(player, profile);
            case MOBILITY -> mobility(player, profile);
        }
    }

    private String abilityName(LegendaryProfile profile, Trigger trigger) {
        return switch (trigger) {
            case PRIMARY -> profile.primary();
            case SECONDARY -> profile.secondary();
            case MOBILITY -> profile.mobility();
        };
    }

    /**
     * Dispatch table for the primary cast. Argument orders differ by shape: beam takes damage,
     * range, width; fan takes damage, range; chain takes links, range, damage. A scar, where
     * present, is laid before the beam fires.
     */
    private void primary(Player player, LegendaryProfile profile) {
        switch (profile) {
            case HAZE -> beam(player, profile, 15, 22, 1.4, Motion.PUSH, null, 0);
            case SHATTERER -> { terrainScar(player, Material.MAGMA_BLOCK, 19, 65); beam(player, profile, 17, 18, 1.8, Motion.LAUNCH, null, 0); }
            case YETI -> fan(player, profile, 12, 17, PotionEffectType.SLOWNESS, 2, true);
            case MECHANISM -> beam(player, profile, 20, 30, .9, Motion.NONE, PotionEffectType.GLOWING, 0);
            case KING -> fan(player, profile, 17, 21, PotionEffectType.WITHER, 1, false);
            case LEVIATHAN -> beam(player, profile, 14, 24, 1.5, Motion.PULL, PotionEffectType.SLOWNESS, 1);
            case EMPRESS -> fan(player, profile, 15, 20, null, 0, false);
            case ROTMOTHER -> { terrainScar(player, Material.MOSS_BLOCK, 17, 80); beam(player, profile, 12, 20, 1.4, Motion.NONE, PotionEffectType.POISON, 1); }
            case COLOSSUS -> { terrainScar(player, Material.ROOTED_DIRT, 20, 90); beam(player, profile, 18, 17, 2.0, Motion.LAUNCH, PotionEffectType.SLOWNESS, 2); }
            case HARBINGER -> beam(player, profile, 16, 27, 1.1, Motion.LAUNCH, PotionEffectType.GLOWING, 0);
            case ARCHIVIST -> beam(player, profile, 13, 25, 1.2, Motion.NONE, PotionEffectType.SLOWNESS, 3);
            case SERAPH -> fan(player, profile, 14, 23, PotionEffectType.GLOWING, 0, false);
            case DREADNOUGHT -> beam(player, profile, 22, 22, 2.2, Motion.PUSH, null, 0);
            case SAND_TYRANT -> fan(player, profile, 12, 18, PotionEffectType.BLINDNESS, 0, false);
            case ROC -> chain(player, profile, 6, 14, 13);
            case HUNTSMAN -> beam(player, profile, 20, 32, .75, Motion.NONE, PotionEffectType.GLOWING, 0);
            case STRINGMASTER -> beam(player, profile, 11, 26, 1.5, Motion.PULL, PotionEffectType.SLOWNESS, 1);
            case NULL_ENGINE -> beam(player, profile, 16, 25, 1.5, Motion.PULL, PotionEffectType.DARKNESS, 1);
            // forwardBurst takes the forward distance first, so here the burst is 7 blocks ahead
            // with radius 7 and deals 20 damage.
            case DEVOURER -> forwardBurst(player, profile, 7, 20, Motion.PULL, PotionEffectType.WEAKNESS, 1);
            case CHOIR -> beam(player, profile, 16, 23, 2.4, Motion.LAUNCH, null, 0);
            case SWARMMIND -> fan(player, profile, 12, 21, PotionEffectType.POISON, 1, false);
            case CALDERA -> { terrainScar(player, Material.MAGMA_BLOCK, 22, 100); beam(player, profile, 19, 19, 2.0, Motion.LAUNCH, null, 0); }
        }
    }

    /**
     * Dispatch table for the secondary cast; field takes radius, pulses, damage per pulse, then
     * motion, effect, amplifier and the ground material.
     */
    private void secondary(Player player, LegendaryProfile profile) {
        switch (profile) {
            case HAZE -> field(player, profile, 9, 4, 8, Motion.PULL, null, 0, Material.PACKED_ICE);
            case SHATTERER -> field(player, profile, 11, 3, 13, Motion.LAUNCH, PotionEffectType.SLOWNESS, 1, Material.MAGMA_BLOCK);
            case YETI -> field(player, profile, 12, 5, 8, Motion.NONE, PotionEffectType.SLOWNESS, 3, Material.BLUE_ICE);
            case MECHANISM -> chain(player, profile, 10, 18, 14);
            case KING -> field(player, profile, 10, 5, 10, Motion.PULL, PotionEffectType.WITHER, 1, Material.CRYING_OBSIDIAN);
            case LEVIATHAN -> field(player, profile, 12, 4, 8, Motion.PULL, PotionEffectType.SLOWNESS, 2, Material.PRISMARINE);
            case EMPRESS -> meteor(player, profile, 19, 9, Material.MAGMA_BLOCK, true);
            case ROTMOTHER -> field(player, profile, 11, 5, 7, Motion.PULL, PotionEffectType.POISON, 2, Material.MUD);
            case COLOSSUS -> field(player, profile, 10, 3, 14, Motion.LAUNCH, PotionEffectType.SLOWNESS, 3, Material.MOSS_BLOCK);
            case HARBINGER -> field(player, profile, 11, 4, 8, Motion.LAUNCH, PotionEffectType.SLOWNESS, 2, Material.AMETHYST_BLOCK);
            // ARCHIVIST uses revision for both secondary and mobility; the two triggers have
            // separate cooldown keys, so both can be pending at once.
            case ARCHIVIST -> revision(player, profile);
            case SERAPH -> field(player, profile, 9, 4, 10, Motion.PUSH, PotionEffectType.GLOWING, 0, Material.TINTED_GLASS);
            case DREADNOUGHT -> meteor(player, profile, 21, 11, Material.IRON_BLOCK, false);
            case SAND_TYRANT -> field(player, profile, 12, 5, 6, Motion.PULL, PotionEffectType.SLOWNESS, 4, Material.SOUL_SAND);
            case ROC -> field(player, profile, 13, 3, 11, Motion.LAUNCH, null, 0, Material.OXIDIZED_COPPER);
            case HUNTSMAN -> field(player, profile, 9, 4, 11, Motion.PULL, PotionEffectType.GLOWING, 0, Material.RED_NETHER_BRICKS);
            case STRINGMASTER -> field(player, profile, 10, 5, 7, Motion.PULL, PotionEffectType.SLOWNESS, 4, Material.COBWEB);
            case NULL_ENGINE -> field(player, profile, 10, 4, 9, Motion.PULL, PotionEffectType.DARKNESS, 1, Material.PURPUR_BLOCK);
            case DEVOURER -> field(player, profile, 11, 3, 14, Motion.PULL, PotionEffectType.WEAKNESS, 2, Material.SCULK_CATALYST);
            case CHOIR -> field(player, profile, 12, 4, 10, Motion.PUSH, PotionEffectType.GLOWING, 0, Material.AMETHYST_BLOCK);
            case SWARMMIND -> field(player, profile, 13, 6, 6, Motion.PULL, PotionEffectType.POISON, 2, Material.HONEYCOMB_BLOCK);
            case CALDERA -> meteor(player, profile, 23, 12, Material.MAGMA_BLOCK, true);
        }
    }

    /**
     * Dispatch table for the mobility cast; dash takes speed, vertical lift and a self-applied
     * effect.
     */
    private void mobility(Player player, LegendaryProfile profile) {
        switch (profile) {
            case HAZE -> dash(player, profile, 2.1, .45, PotionEffectType.SPEED);
            case SHATTERER -> { terrainScar(player, Material.TUFF, 10, 45); dash(player, profile, 1.65, .18, PotionEffectType.RESISTANCE); }
            case YETI -> dash(player, profile, 1.75, .9, PotionEffectType.ABSORPTION);
            case MECHANISM -> dash(player, profile, 2.45, .2, PotionEffectType.HASTE);
            case KING -> blink(player, profile, 11, true);
            case LEVIATHAN -> dash(player, profile, 2.3, .32, PotionEffectType.DOLPHINS_GRACE);
            case EMPRESS -> dash(player, profile, 1.9, 1.05, PotionEffectType.FIRE_RESISTANCE);
            case ROTMOTHER -> blink(player, profile, 8, false);
            case COLOSSUS -> dash(player, profile, 1.8, .25, PotionEffectType.RESISTANCE);
            // A negative lift sends the dash downward.
            case HARBINGER -> dash(player, profile, 2.05, -.65, PotionEffectType.SLOW_FALLING);
            case ARCHIVIST -> revision(player, profile);
            case SERAPH -> blink(player, profile, 9, true);
            case DREADNOUGHT -> dash(player, profile, 2.0, .15, PotionEffectType.RESISTANCE);
            case SAND_TYRANT -> { blink(player, profile, 8, false); player.addPotionEffect(new PotionEffect(PotionEffectType.INVISIBILITY, 35, 0)); }
            case ROC -> dash(player, profile, 1.75, 1.35, PotionEffectType.SLOW_FALLING);
            case HUNTSMAN -> lateralStep(player, profile, 8);
            case STRINGMASTER -> puppetExchange(player, profile);
            case NULL_ENGINE -> blink(player, profile, 12, true);
            case DEVOURER -> { blink(player, profile, 7, false); player.addPotionEffect(new PotionEffect(PotionEffectType.INVISIBILITY, 24, 0)); }
            case CHOIR -> {
                // The departure point is copied before the blink so the notes appear where the
                // caster stood, 8 ticks later.
                Location music = player.getLocation().clone();
                blink(player, profile, 8, false);
                Bukkit.getScheduler().runTaskLater(plugin, () -> player.getWorld().spawnParticle(Particle.NOTE, music, 24, 1, 1, 1, 0), 8L);
            }
            case SWARMMIND -> { dash(player, profile, 2.25, .12, PotionEffectType.SPEED); player.addPotionEffect(new PotionEffect(PotionEffectType.SPEED, 55, 2)); }
            case CALDERA -> { terrainScar(player, Material.MAGMA_BLOCK, 12, 55); dash(player, profile, 1.9, .5, PotionEffectType.FIRE_RESISTANCE); }
        }
    }

    /**
     * Walks a ray from the eye in 0.55-block steps from 1 block out to range, stopping at the
     * first non-passable block. Each step queries a box of half-size width, and the hit set limits
     * each entity to one hit per beam.
     */
    private void beam(Player player, LegendaryProfile profile, double damage, double range, double width,
                      Motion motion, PotionEffectType effect, int amplifier) {
        Location origin = player.getEyeLocation();
        Vector direction = origin.getDirection().normalize();
        Set<UUID> hit = new HashSet<>();
        for (double d = 1; d <= range; d += .55) {
            Location point = origin.clone().add(direction.clone().multiply(d));
            // Denser particles mark every second block: d = 2.1 gives 2.1 % 2 = 0.1 < 0.6, so two
            // particles; d = 1.0 gives one.
            player.getWorld().spawnParticle(profile.particle(), point, d % 2.0 < .6 ? 2 : 1, .08, .08, .08, .01);
            if (!point.getBlock().isPassable()) break;
            for (Entity entity : player.getWorld().getNearbyEntities(point, width, width, width)) {
                if (entity instanceof LivingEntity living && !living.equals(player) && hit.add(living.getUniqueId())) {
                    affect(player, living, damage, motion, effect, amplifier);
                }
            }
        }
    }

    private void fan(Player player, LegendaryProfile profile, double damage, double range,
                     PotionEffectType effect, int amplifier, boolean freeze) {
        // The pitch is clamped at -0.15 so the fan cannot be aimed steeply into the ground.
        Vector facing = player.getEyeLocation().getDirection().setY(Math.max(-.15, player.getEyeLocation().getDirection().getY())).normalize();
        // Five rays at -21, -10.5, 0, 10.5 and 21 degrees around the facing.
        for (int i = -2; i <= 2; i++) {
            Vector direction = rotateY(facing, Math.toRadians(i * 10.5));
            Location origin = player.getEyeLocation();
            // The hit set is made per ray, so a target crossed by several rays is affected once
            // per ray. Fan rays do not stop at blocks.
            Set<UUID> hit = new HashSet<>();
            for (double d = 1; d <= range; d += .75) {
                Location point = origin.clone().add(direction.clone().multiply(d));
                player.getWorld().spawnParticle(profile.particle(), point, 1, .1, .1, .1, .01);
                for (Entity entity : player.getWorld().getNearbyEntities(point, 1, 1, 1)) {
                    if (entity instanceof LivingEntity living && !living.equals(player) && hit.add(living.getUniqueId())) {
                        affect(player, living, damage, Motion.PUSH, effect, amplifier);
                        if (freeze) living.setFreezeTicks(living.getMaxFreezeTicks());
                    }
                }
            }
        }
    }

    private void forwardBurst(Player player, LegendaryProfile profile, double forward, double damage,
                              Motion motion, PotionEffectType effect, int amplifier) {
        // The centre is forward blocks ahead on the horizontal plane, and forward also serves as
        // the burst radius.
        burst(player, profile, player.getLocation().add(player.getLocation().getDirection().setY(0).normalize().multiply(forward)),
                forward, damage, motion, effect, amplifier);
    }

    private void field(Player player, LegendaryProfile profile, double radius, int pulses, double damage,
                       Motion motion, PotionEffectType effect, int amplifier, Material material) {
        // The centre is fixed at cast time, so the pulses stay put while the caster moves.
        Location center = player.getLocation().clone();
        // Ground colonies appear at once and are restored after 90 ticks, independent of the pulse
        // timing.
        terrainColonies(center, material, radius, 90);
        for (int i = 0; i < pulses; i++) {
            final int pulse = i;
            // Pulse i runs at tick i * 10, e.g. 4 pulses at ticks 0, 10, 20 and 30, and each pulse
            // hits everything in range again; the sound plays only on the last one.
            Bukkit.getScheduler().runTaskLater(plugin, () -> {
                player.getWorld().spawnParticle(profile.particle(), center.clone().add(0, 1, 0), 28, radius * .65, 1.2, radius * .65, .05);
                burst(player, profile, center, radius, damage, motion, effect, amplifier);
                if (pulse == pulses - 1) player.getWorld().playSound(center, profile.sound(), 1.35f, .72f);
            }, i * 10L);
        }
    }

    private void meteor(Player player, LegendaryProfile profile, double damage, double radius,
                        Material crater, boolean fire) {
        // The impact point is 10 blocks ahead horizontally, fixed at cast time.
        Location target = player.getLocation().add(player.getLocation().getDirection().setY(0).normalize().multiply(10));
        for (int i = 0; i < 18; i++) {
            final int frame = i;
            // Frame i runs at tick i, drawing the falling shard from 14 blocks up down to 14 - 17
            // * 0.75 = 1.25 blocks at frame 17.
            Bukkit.getScheduler().runTaskLater(plugin, () -> player.getWorld().spawnParticle(profile.particle(), target.clone().add(0, 14 - frame * .75, 0), 4, .3, .3, .3, .02), i);
        }
        // Impact comes at tick 19, after the last frame. Fire is set after the burst on every
        // target in the same radius.
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            terrainColonies(target, crater, radius, 100);
            burst(player, profile, target, radius, damage, Motion.LAUNCH, null, 0);
            if (fire) targets(player, target, radius).forEach(entity -> entity.setFireTicks(100));
            player.getWorld().spawnParticle(Particle.EXPLOSION_EMITTER, target, 2, 1, 1, 1, 0);
        }, 19L);
    }

    /**
     * Jumps from the caster to the nearest target, then from each struck target to the nearest
     * target around it that has not been hit yet. It stops after links hits or when no new target
     * is found within range.
     */
    private void chain(Player player, LegendaryProfile profile, int links, double range, double damage) {
        LivingEntity current = nearestTarget(player, player.getLocation(), range, Set.of());
        Location from = player.getEyeLocation();
        Set<UUID> hit = new HashSet<>();
        for (int i = 0; i < links && current != null; i++) {
            line(player.getWorld(), from, current.getLocation().add(0, 1, 0), profile.particle());
            current.damage(damage, player);
            // Keeps the target's horizontal velocity and sets only the upward part.
            current.setVelocity(current.getVelocity().setY(.55));
            hit.add(current.getUniqueId());
            from = current.getLocation().add(0, 1, 0);
            current = nearestTarget(player, current.getLocation(), range, hit);
        }
    }

    /**
     * Snapshots position and health, grants speed, and 50 ticks later pulls the caster back.
     * Health becomes the higher of current and saved, capped at max health: saved 16, now 9, max
     * 20 gives 16.
     */
    private void revision(Player player, LegendaryProfile profile) {
        Location past = player.getLocation().clone();
        double health = player.getHealth();
        player.addPotionEffect(new PotionEffect(PotionEffectType.SPEED, 55, 1));
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            // Skipped entirely if the caster logged out, died or changed worlds in the meantime.
            if (!player.isOnline() || player.isDead() || !player.getWorld().equals(past.getWorld())) return;
            line(player.getWorld(), player.getLocation().add(0, 1, 0), past.clone().add(0, 1, 0), profile.particle());
            player.teleport(past);
            player.setHealth(Math.min(player.getAttribute(Attribute.MAX_HEALTH).getValue(), Math.max(player.getHealth(), health)));
            player.getWorld().playSound(past, profile.sound(), 1.3f, 1.2f);
        }, 50L);
    }

    private void dash(Player player, LegendaryProfile profile, double speed, double lift,
                      PotionEffectType effect) {
        // The look direction is clamped to a vertical part of ±0.65 before normalising, so a
        // near-vertical look still gives horizontal travel. After scaling by speed, Y is replaced
        // by lift outright.
        Vector velocity = player.getLocation().getDirection();
        if (Math.abs(velocity.getY()) > .65) velocity.setY(Math.copySign(.65, velocity.getY()));
        velocity.normalize().multiply(speed).setY(lift);
        player.setVelocity(velocity);
        // The self effect lasts 55 ticks at amplifier 1, and the particle trail follows the caster
        // for 12 ticks.
        player.addPotionEffect(new PotionEffect(effect, 55, 1));
        trail(player, profile, 12);
    }

    /**
     * Samples the look direction every 0.5 blocks and keeps the farthest sample where both the
     * feet and head blocks are passable. With phase the search goes on past walls; without it, it
     * stops at the first blocked sample.
     */
    private void blink(Player player, LegendaryProfile profile, double distance, boolean phase) {
        Location start = player.getLocation().clone();
        Vector direction = start.getDirection().normalize();
        // If no sample is clear, destination stays at start and the teleport leaves the caster in
        // place.
        Location destination = start;
        for (double d = 1; d <= distance; d += .5) {
            Location next = start.clone().add(direction.clone().multiply(d));
            if (next.getBlock().isPassable() && next.clone().add(0, 1, 0).getBlock().isPassable()) {
                destination = next;
            } else if (!phase) {
                break;
            }
        }
        line(player.getWorld(), start.clone().add(0, 1, 0), destination.clone().add(0, 1, 0), profile.particle());
        player.teleport(destination);
        player.getWorld().spawnParticle(profile.particle(), destination.clone().add(0, 1, 0), 35, 1, 1.5, 1, .08);
    }

    private void lateralStep(Player player, LegendaryProfile profile, double distance) {
        // (-z, 0, x) is the horizontal vector perpendicular to the facing, and a coin flip picks
        // left or right.
        Vector side = player.getLocation().getDirection().setY(0).normalize();
        side = new Vector(-side.getZ(), 0, side.getX()).multiply(ThreadLocalRandom.current().nextBoolean() ? distance : -distance);
        Location destination = player.getLocation().add(side);
        // Needs passable feet and head blocks at the destination; otherwise nothing happens.
        if (destination.getBlock().isPassable() && destination.clone().add(0, 1, 0).getBlock().isPassable()) {
            line(player.getWorld(), player.getLocation().add(0, 1, 0), destination.clone().add(0, 1, 0), profile.particle());
            player.teleport(destination);
        }
    }

    /**
     * Swaps places with the nearest target within 12 blocks and slows it. With no target it falls
     * back to a 7-block lateral step.
     */
    private void puppetExchange(Player player, LegendaryProfile profile) {
        LivingEntity puppet = nearestTarget(player, player.getLocation(), 12, Set.of());
        if (puppet == null) {
            lateralStep(player, profile, 7);
            return;
        }
        Location own = player.getLocation().clone();
        Location foe = puppet.getLocation().clone();
        // The swap only happens if the target's spot has room for the caster's feet and head.
        if (foe.getBlock().isPassable() && foe.clone().add(0, 1, 0).getBlock().isPassable()) {
            player.teleport(foe);
            puppet.teleport(own);
            puppet.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, 50, 3));
            // own and foe are changed in place here, which is harmless because both teleports have
            // already run.
            line(player.getWorld(), own.add(0, 1, 0), foe.add(0, 1, 0), profile.particle());
        }
    }

    /**
     * Damage is credited to the caster, and the effect lasts 80 ticks. Motion is worked out on the
     * horizontal line from caster to target.
     */
    private void affect(Player player, LivingEntity target, double damage, Motion motion,
                        PotionEffectType effect, int amplifier) {
        target.damage(damage, player);
        if (effect != null) target.addPotionEffect(new PotionEffect(effect, 80, amplifier));
        Vector push = target.getLocation().toVector().subtract(player.getLocation().toVector()).setY(0);
        // A target within 0.1 blocks of the caster horizontally has no usable direction, so +X is
        // used instead of normalising a zero vector.
        if (push.lengthSquared() < .01) push = new Vector(1, 0, 0);
        push.normalize();
        switch (motion) {
            // PUSH sends the target away at 1.05 with 0.3 up, PULL sends it toward the caster at
            // 1.15 with 0.22 up, and LAUNCH sends it mostly upward (1.05) with a 0.35 push away.
            case PUSH -> target.setVelocity(push.multiply(1.05).setY(.3));
            case PULL -> target.setVelocity(push.multiply(-1.15).setY(.22));
            case LAUNCH -> target.setVelocity(push.multiply(.35).setY(1.05));
            case NONE -> { }
        }
    }

    private void burst(Player player, LegendaryProfile profile, Location center, double radius, double damage,
                       Motion motion, PotionEffectType effect, int amplifier) {
        for (LivingEntity target : targets(player, center, radius)) affect(player, target, damage, motion, effect, amplifier);
    }

    /**
     * Searches a box with the given horizontal half-size and a vertical half-size of at least 4,
     * e.g. radius 9 gives 5.4 and radius 5 gives 4. Every living entity except the caster counts,
     * other players included.
     */
    private List<LivingEntity> targets(Player player, Location center, double radius) {
        List<LivingEntity> result = new ArrayList<>();
        for (Entity entity : player.getWorld().getNearbyEntities(center, radius, Math.max(4, radius * .6), radius)) {
            if (entity instanceof LivingEntity living && !living.equals(player)) result.add(living);
        }
        return result;
    }

    /**
     * Picks the target with the smallest squared distance to center among those not in ignored, or
     * null if none remain.
     */
    private LivingEntity nearestTarget(Player player, Location center, double radius, Set<UUID> ignored) {
        return targets(player, center, radius).stream()
                .filter(entity -> !ignored.contains(entity.getUniqueId()))
                .min(Comparator.comparingDouble(entity -> entity.getLocation().distanceSquared(center)))
                .orElse(null);
    }

    /**
     * Lays a wandering strip of marker blocks ahead of the caster, from 1 to length blocks out,
     * restored after restoreDelay ticks.
     */
    private void terrainScar(Player player, Material marker, int length, long restoreDelay) {
        Location origin = player.getLocation();
        Vector forward = origin.getDirection().setY(0);
        // Looking straight up or down leaves no horizontal facing, so the strip defaults to +Z.
        if (forward.lengthSquared() < .01) forward = new Vector(0, 0, 1);
        forward.normalize();
        Vector side = new Vector(-forward.getZ(), 0, forward.getX());
        Set<Block> changed = new HashSet<>();
        double offset = 0;
        for (int i = 1; i <= length; i++) {
            // The strip's sideways offset is a random walk of up to ±0.65 blocks per step.
            offset += ThreadLocalRandom.current().nextDouble(-.65, .65);
            // Every fourth step is three blocks wide, with (j - 1) giving -1, 0, +1 times a random
            // 1.1 to 2.8 spread. On one-wide steps j is 0, so the single block sits 1.1 to 2.8
            // blocks to one side of the offset.
            int width = i % 4 == 0 ? 3 : 1;
            for (int j = 0; j < width; j++) {
                double spread = offset + (j - 1) * ThreadLocalRandom.current().nextDouble(1.1, 2.8);
                Location p = origin.clone().add(forward.clone().multiply(i)).add(side.clone().multiply(spread));
                changeSurface(p, marker, changed);
            }
        }
        restoreLater(changed, marker, restoreDelay);
    }

    /**
     * Scatters max(3, radius / 2) colonies, e.g. radius 9 gives 4 and radius 5 gives 3. Each sits
     * at a random angle and a distance between 1.5 and radius, so radius must exceed 1.5 or
     * nextDouble throws.
     */
    private void terrainColonies(Location center, Material marker, double radius, long restoreDelay) {
        Set<Block> changed = new HashSet<>();
        ThreadLocalRandom random = ThreadLocalRandom.current();
        int colonies = Math.max(3, (int) (radius / 2));
        for (int i = 0; i < colonies; i++) {
            double angle = random.nextDouble(Math.PI * 2);
            double distance = random.nextDouble(1.5, radius);
            double colonyRadius = random.nextDouble(1.4, 3.4);
            Location colony = center.clone().add(Math.cos(angle) * distance, 0, Math.sin(angle) * distance);
            // Each colony takes about colonyRadius * 5 Gaussian samples around its centre, e.g.
            // 2.3 gives 12 samples, and repeated cells are filtered out in changeSurface.
            for (int j = 0; j < colonyRadius * 5; j++) {
                Location p = colony.clone().add(random.nextGaussian() * colonyRadius, 0,
                        random.nextGaussian() * colonyRadius);
                changeSurface(p, marker, changed);
            }
        }
        restoreLater(changed, marker, restoreDelay);
    }

    /**
     * Changes at most one block per column, scanning from 5 above to 12 below the position, kept
     * inside world height so the block above is always in range.
     */
    private void changeSurface(Location position, Material marker, Set<Block> registry) {
        World world = position.getWorld();
        if (world == null) return;
        int x = position.getBlockX();
        int z = position.getBlockZ();
        int startY = Math.min(world.getMaxHeight() - 2, position.getBlockY() + 5);
        int endY = Math.max(world.getMinHeight() + 1, position.getBlockY() - 12);
        // Scan downward for the topmost solid block with air above it.
        for (int y = startY; y >= endY; y--) {
            Block block = world.getBlockAt(x, y, z);
            if (block.getType().isAir() || !block.getRelative(0, 1, 0).getType().isAir()) continue;
            // If the top surface is protected, a tile entity or already in this scar, the column
            // is left alone; the scan does not look deeper.
            if (!PROTECTED.contains(block.getType()) && !(block.getState() instanceof TileState)
                    && !registry.contains(block)) {
                // putIfAbsent keeps the data from before any scar, while the claim count grows by
                // one per scar covering the block. The registry ensures one scar claims a block
                // only once.
                originalTerrain.putIfAbsent(block, block.getBlockData().clone());
                terrainClaims.merge(block, 1, Integer::sum);
                registry.add(block);
                terrainMarkers.put(block, marker);
                // Physics is off, so placing the marker does not update neighbouring blocks.
                block.setType(marker, false);
            }
            return;
        }
    }

    private void restoreLater(Set<Block> scar, Material marker, long delay) {
        Bukkit.getScheduler().runTaskLater(plugin, () -> scar.forEach(block -> {
            // Only the last claim restores the block: two overlapping scars give a count of 2, the
            // first expiry drops it to 1 and changes nothing, and the second restores the
            // original.
            if (terrainClaims.merge(block, -1, Integer::sum) <= 0) {
                terrainClaims.remove(block);
                BlockData original = originalTerrain.remove(block);
                // The block is put back only if it still holds the last recorded marker, so a
                // block changed in the meantime, e.g. broken, keeps its new state.
                if (original != null && block.getType() == terrainMarkers.remove(block)) block.setBlockData(original, false);
            }
        }), delay);
    }

    /**
     * Draws particles every 0.45 blocks from from toward to, starting at from; segments shorter
     * than 0.01 blocks draw nothing.
     */
    private void line(World world, Location from, Location to, Particle particle) {
        Vector between = to.toVector().subtract(from.toVector());
        double length = between.length();
        if (length < .01) return;
        Vector step = between.normalize().multiply(.45);
        Location point = from.clone();
        for (double d = 0; d <= length; d += .45) {
            world.spawnParticle(particle, point, 1, .04, .04, .04, .01);
            point.add(step);
        }
    }

    private void trail(Player player, LegendaryProfile profile, int ticks) {
        for (int i = 0; i < ticks; i++) {
            // Runs once per tick for the given number of ticks, following the caster's current
            // position each time.
            Bukkit.getScheduler().runTaskLater(plugin, () -> {
                if (player.isOnline()) player.getWorld().spawnParticle(profile.particle(),
                        player.getLocation().add(0, 1, 0), 8, .6, .8, .6, .03);
            }, i);
        }
    }

    /**
     * Rotates about the vertical axis, keeping Y, and renormalises the result.
     */
    private Vector rotateY(Vector vector, double radians) {
        double cos = Math.cos(radians), sin = Math.sin(radians);
        return new Vector(vector.getX() * cos - vector.getZ() * sin, vector.getY(),
                vector.getX() * sin + vector.getZ() * cos).normalize();
    }

    private void profileSound(Player player, LegendaryProfile profile, Trigger trigger) {
        // Pitch marks the trigger: 1.2 for primary, 0.72 for secondary, 1.55 for mobility.
        float pitch = trigger == Trigger.PRIMARY ? 1.2f : trigger == Trigger.SECONDARY ? .72f : 1.55f;
        player.getWorld().playSound(player.getLocation(), profile.sound(), 1.45f, pitch);
    }

    /**
     * How affect moves a struck target: away, toward the caster, upward, or not at all.
     */
    private enum Motion { PUSH, PULL, LAUNCH, NONE }
}
