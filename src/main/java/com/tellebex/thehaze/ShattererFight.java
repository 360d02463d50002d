/*
 * Runs a Ravager boss fight as a subclass of CalamityFightBase, which supplies the shared counters
 * and flags (ticks, deathTicks, phaseTwo, dying, combatStarted, currentAbility) and the helpers
 * this file calls. An intro sequence keyed to exact tick values hides and reveals the boss, spawns
 * orbiting block-display shards and calls beginCombat from tick 94 on. During combat,
 * castNextAbility draws from a shuffled deck of the twelve ShattererAbility constants, shows a
 * telegraph at once and schedules the matching attack after a delay. Every attack scales its
 * damage through power(), and the death sequence ends in finishWithReward.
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
import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.attribute.Attribute;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.boss.BarColor;
import org.bukkit.entity.BlockDisplay;
import org.bukkit.entity.Player;
import org.bukkit.entity.Ravager;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;

/**
 * ShattererAbility is switched on without a default in the switch expression in telegraph, so the
 * language guarantees it has exactly the twelve constants listed there; adding a constant fails to
 * compile until every switch here handles it.
 */
public final class ShattererFight extends CalamityFightBase {

    private final Ravager ravager;
    /**
     * Filled once, by spawnTectonicShards at intro tick 36; animateShards and deathTick index into
     * this list and skip entries that are no longer valid.
     */
    private final List<BlockDisplay> tectonicShards = new ArrayList<>();
    /**
     * A shuffle bag: castNextAbility refills it with all constants only when it is empty, so every
     * ability is cast once before any is repeated.
     */
    private final List<ShattererAbility> abilityDeck = new ArrayList<>();
    /**
     * Survives deck refills so the first card of a new shuffle can be compared with the last card
     * of the previous one.
     */
    private ShattererAbility lastAbility;

    public ShattererFight(HazePlugin plugin, HazeManager manager, HazeItems items, Ravager boss) {
        super(
                plugin,
                manager,
                items,
                boss,
                ChatColor.DARK_RED + "THE SHATTERER " + ChatColor.DARK_GRAY + "• THE FAULT AWAKENS",
                BarColor.RED
        );
        this.ravager = boss;
    }

    @Override
    protected void introTick() {
        Location core = boss.getLocation().add(0.0, 1.0, 0.0);
        // Spins the boss 11 degrees per tick during the intro; the modulo keeps the yaw within 0
        // to 360.
        boss.setRotation((ticks * 11.0f) % 360.0f, 0.0f);

        if (ticks % 3 == 0) {
            // The ring contracts from 7.5 blocks at tick 0 toward a floor of 1.0, which would only
            // be reached at tick 100; at tick 93, the last multiple of 3 before combat, it is 7.5
            // - 6.045 = 1.455.
            double expansion = Math.max(1.0, 7.5 - ticks * 0.065);
            particleRing(core.clone().add(0.0, -0.7, 0.0), expansion, Particle.DUST_PLUME, 34);
            world().spawnParticle(Particle.BLOCK_CRUMBLE, core, 18, expansion * 0.55, 0.25, expansion * 0.55,
                    0.08, Bukkit.createBlockData(Material.TUFF));
        }

        // The boss stays invisible from tick 1 until tick 58, so the reveal at tick 20 and the
        // shards at tick 36 appear before the body does.
        if (ticks == 1) {
            boss.setInvisible(true);
            world().playSound(core, Sound.BLOCK_RESPAWN_ANCHOR_DEPLETE, 2.0f, 0.4f);
            world().spawnParticle(Particle.LARGE_SMOKE, core, 160, 5.0, 1.0, 5.0, 0.04);
        }

        if (ticks == 20) {
            physicalReveal(SpectacleTheme.SHATTERER);
            titleNearby(ChatColor.DARK_RED + "THE GROUND HAS A HEARTBEAT",
                    ChatColor.GOLD + "The Shatterer is rising");
            world().playSound(core, Sound.ENTITY_RAVAGER_ROAR, 2.0f, 0.45f);
        }

        if (ticks == 36) {
            spawnTectonicShards();
            for (int i = 0; i < 6; i++) {
                // Six fractures at 60 degree steps (angle = πi/3) on a 5.5 block circle one block
                // below the core.
                double angle = Math.PI * i / 3.0;
                Location fracture = core.clone().add(Math.cos(angle) * 5.5, -1.0, Math.sin(angle) * 5.5);
                world().spawnParticle(Particle.EXPLOSION, fracture, 2, 0.4, 0.2, 0.4, 0.0);
            }
            world().playSound(core, Sound.ENTITY_WITHER_BREAK_BLOCK, 2.0f, 0.55f);
        }

        if (ticks == 58) {
            boss.setInvisible(false);
            world().spawnParticle(Particle.EXPLOSION_EMITTER, core, 4, 1.0, 0.7, 1.0, 0.0);
            world().spawnParticle(Particle.LAVA, core, 90, 4.0, 1.6, 4.0, 0.08);
            world().playSound(core, Sound.ENTITY_RAVAGER_STUNNED, 2.0f, 0.5f);
        }

        if (ticks == 76) {
            // Schedules four expanding rings of radius 2, 4, 6 and 8 with delays 0, 4, 8 and 12;
            // pulse copies the loop variable because the lambda needs an effectively final value.
            for (int radius = 2; radius <= 8; radius += 2) {
                final int pulse = radius;
                later((radius - 2) * 2L, () -> cosmeticFaultRing(core, pulse));
            }
        }

        // Uses >= rather than ==, so beginCombat runs on every intro tick from 94 onward that
        // reaches this method.
        if (ticks >= 94) {
            beginCombat();
            world().playSound(core, Sound.ENTITY_RAVAGER_ROAR, 2.0f, 0.7f);
            world().spawnParticle(Particle.FLASH, core, 3, 1.0, 1.0, 1.0, 0.0, Color.RED);
        }
    }

    @Override
    protected void ambientTick() {
        Location core = boss.getLocation().add(0.0, 1.3, 0.0);

        if (ticks % 2 == 0) {
            world().spawnParticle(Particle.DUST_PLUME, core, 16, 2.8, 1.0, 2.8, 0.035);
            world().spawnParticle(Particle.LAVA, core.clone().add(0.0, -0.8, 0.0), 5, 1.8, 0.25, 1.8, 0.0);
            // Every third particle burst, when ticks is a multiple of 6, uses magma block data
            // instead of tuff.
            world().spawnParticle(Particle.BLOCK_CRUMBLE, core, 12, 2.5, 1.0, 2.5, 0.07,
                    Bukkit.createBlockData(ticks % 6 == 0 ? Material.MAGMA_BLOCK : Material.TUFF));
        }

        // Seven ground streams fan out every 18 ticks; each base angle 2πi/7 wobbles by up to
        // ±0.28 radians, and stream length is 8 + i % 3, so streams 0, 1 and 2 reach 8, 9 and 10
        // blocks. With a 0.75 step starting at 2.0, stream 0 gets nine points, 2.0 through 8.0.
        if (ticks % 18 == 0) {
            int streams = 7;
            for (int i = 0; i < streams; i++) {
                double angle = Math.PI * 2.0 * i / streams + Math.sin(ticks * 0.04 + i) * 0.28;
                for (double distance = 2.0; distance <= 8 + i % 3; distance += 0.75) {
                    Location particleLocation = boss.getLocation()
                            .add(Math.cos(angle) * distance, 0.18, Math.sin(angle) * distance);
                    world().spawnParticle(i % 2 == 0 ? Particle.FLAME : Particle.DUST_PLUME,
                            particleLocation, 2, 0.13, 0.04, 0.13, 0.01);
                }
            }
            world().playSound(core, Sound.ENTITY_RAVAGER_STEP, 1.25f, phaseTwo ? 0.48f : 0.62f);
        }

        // Shards are repositioned every ambient tick, which keeps their orbit smooth against the
        // two-tick teleport interpolation set at spawn.
        animateShards(core);
    }

    @Override
    protected void combatTick() {
        if (ticks % 3 == 0) {
            // Runs clearBossPocket every third combat tick with the arguments 2 and 5.
            clearBossPocket(2, 5);
        }
        if (ticks % 90 == 0) {
            world().playSound(boss.getLocation(), Sound.ENTITY_RAVAGER_STEP, 1.5f, phaseTwo ? 0.55f : 0.75f);
            particleRing(boss.getLocation(), 3.0, Particle.DUST_PLUME, 28);
        }
    }

    @Override
    protected void castNextAbility() {
        // Refill only when empty; after shuffling, if the top card equals the previous cast,
        // swapping it with the second card prevents the same ability from firing twice in a row
        // across the refill boundary.
        if (abilityDeck.isEmpty()) {
            abilityDeck.addAll(List.of(ShattererAbility.values()));
            Collections.shuffle(abilityDeck);
            if (abilityDeck.size() > 1 && abilityDeck.get(0) == lastAbility) {
                Collections.swap(abilityDeck, 0, 1);
            }
        }

        // remove(0) consumes the card; lastAbility is updated before casting so the next refill
        // check sees it.
        ShattererAbility ability = abilityDeck.remove(0);
        lastAbility = ability;
        beginCast(ability.displayName());
        telegraph(ability);
        // The attack lands 20 units after the telegraph in phase two and 26 before it, while the
        // cast window passed to finishCastAfter stays 46 either way, so phase two leaves a longer
        // gap after the attack.
        later(phaseTwo ? 20L : 26L, () -> execute(ability));
        finishCastAfter(46L);
    }

    /**
     * Plays the warning for an ability: a themed physical cast, a cue sound picked per ability, a
     * precharge animation whose duration matches the execute delay (20 or 26), and
     * ability-specific ground markers. Markers are drawn from positions at telegraph time, while
     * execute reads positions again when it runs.
     */
    private void telegraph(ShattererAbility ability) {
        Location center = boss.getLocation().add(0.0, 0.5, 0.0);
        // The enum ordinal is passed to physicalCast, so reordering ShattererAbility constants
        // changes which value each ability sends.
        physicalCast(SpectacleTheme.SHATTERER, ability.ordinal(), phaseTwo ? 58L : 64L);
        // The switch expression has no default, so it must name all twelve constants; pairs of
        // related abilities share one cue.
        Sound cueSound = switch (ability) {
            case FAULT_RUPTURE, FISSURE_CHASE -> Sound.ENTITY_WITHER_BREAK_BLOCK;
            case SEISMIC_RING, AFTERSHOCK_CHAIN -> Sound.ENTITY_RAVAGER_STEP;
            case MANTLE_GEYSERS, MAGMA_UPLIFT -> Sound.BLOCK_LAVA_POP;
            case CATACLYSM -> Sound.ENTITY_WITHER_SPAWN;
            case OBSIDIAN_PRISON -> Sound.BLOCK_RESPAWN_ANCHOR_DEPLETE;
            case BOULDER_BARRAGE -> Sound.ENTITY_WITHER_SHOOT;
            case PLATE_SHIFT, TECTONIC_SLAM -> Sound.ENTITY_RAVAGER_ATTACK;
            case SINKHOLE -> Sound.BLOCK_GRAVEL_BREAK;
        };
        world().playSound(center, cueSound, 2.0f, phaseTwo ? 0.55f : 0.75f);
        animatePrecharge(Particle.DUST_PLUME, Particle.FLAME, Bukkit.createBlockData(Material.MAGMA_BLOCK),
                phaseTwo ? 20 : 26, 21.0);

        switch (ability) {
            case FAULT_RUPTURE, FISSURE_CHASE -> {
                Player target = nearestPlayer(36.0);
                if (target != null) {
                    // Nine flame markers at 2, 4, ..., 18 blocks along safeOutward from boss to
                    // target preview the rupture line; danger.add mutates danger, which is a fresh
                    // location each iteration.
                    Vector path = safeOutward(boss.getLocation(), target.getLocation());
                    for (int distance = 2; distance <= 18; distance += 2) {
                        Location danger = boss.getLocation().add(path.clone().multiply(distance));
                        world().spawnParticle(Particle.FLAME, danger.add(0.0, 0.25, 0.0),
                                16, 0.65, 0.1, 0.65, 0.02);
                    }
                }
            }
            case MAGMA_UPLIFT, MANTLE_GEYSERS -> {
                for (Player player : nearbyPlayers(30.0)) {
                    particleRing(player.getLocation(), 3.3, Particle.FLAME, 40);
                    world().spawnParticle(Particle.LAVA, player.getLocation().add(0.0, 0.4, 0.0), 26, 1.7, 0.1, 1.7, 0.02);
                }
            }
            case SEISMIC_RING, AFTERSHOCK_CHAIN -> {
                for (int radius = 3; radius <= 13; radius += 2) {
                    particleRing(center, radius, Particle.DUST_PLUME, 46);
                }
            }
            case TECTONIC_SLAM -> {
                world().spawnParticle(Particle.LARGE_SMOKE, center.clone().add(0.0, 5.0, 0.0), 130, 3.0, 2.0, 3.0, 0.06);
                particleRing(center, 9.0, Particle.FLAME, 54);
            }
            case PLATE_SHIFT -> {
                // forward is the boss's facing flattened to the ground plane; side is forward
                // rotated a quarter turn, so lanes -10..10 give 21 markers spread sideways, each 5
                // blocks ahead.
                Vector forward = boss.getLocation().getDirection().setY(0).normalize();
                Vector side = new Vector(-forward.getZ(), 0.0, forward.getX());
                for (int lane = -10; lane <= 10; lane++) {
                    Location path = boss.getLocation().add(side.clone().multiply(lane));
                    world().spawnParticle(Particle.DUST_PLUME, path.add(forward.clone().multiply(5.0)),
                            14, 0.3, 0.3, 0.3, 0.03);
                }
            }
            case OBSIDIAN_PRISON -> {
                for (Player player : nearbyPlayers(24.0)) {
                    particleRing(player.getLocation(), 2.8, Particle.PORTAL, 42);
                }
            }
            case BOULDER_BARRAGE -> world().spawnParticle(Particle.BLOCK_CRUMBLE, center.clone().add(0.0, 4.0, 0.0),
                    130, 3.5, 1.6, 3.5, 0.08, Bukkit.createBlockData(Material.TUFF));
            case SINKHOLE -> {
                for (int radius = 5; radius <= 12; radius += 2) {
                    particleRing(center, radius, Particle.LARGE_SMOKE, 44);
                }
            }
            case CATACLYSM -> {
                for (int radius = 5; radius <= 18; radius += 3) {
                    particleRing(center, radius, Particle.FLAME, 60);
                }
                world().spawnParticle(Particle.LAVA, center, 140, 8.0, 1.0, 8.0, 0.08);
            }
        }
    }

    /**
     * Dispatches each constant to one attack method; a constant missing here compiles but does
     * nothing when drawn, because this is a switch statement, not an expression.
     */
    private void execute(ShattererAbility ability) {
        switch (ability) {
            case FAULT_RUPTURE -> faultRupture();
            case FISSURE_CHASE -> fissureChase();
            case MAGMA_UPLIFT -> magmaUplift();
            case MANTLE_GEYSERS -> mantleGeysers();
            case SEISMIC_RING -> seismicRing();
            case AFTERSHOCK_CHAIN -> aftershockChain();
            case TECTONIC_SLAM -> tectonicSlam();
            case PLATE_SHIFT -> plateShift();
            case OBSIDIAN_PRISON -> obsidianPrison();
            case BOULDER_BARRAGE -> boulderBarrage();
            case SINKHOLE -> sinkhole();
            case CATACLYSM -> cataclysm();
        }
    }

    /**
     * Sends a crack outward toward the nearest player within 32 blocks, one block per step for 20
     * steps, with step n scheduled at delay n. origin and the direction are captured once, so the
     * line does not follow the boss or target after it starts. Returns without effect when no
     * player is found.
     */
    private void faultRupture() {
        Player target = nearestPlayer(32.0);
        if (target == null) {
            return;
        }

        Location origin = boss.getLocation();
        Vector path = target.getLocation().toVector().subtract(origin.toVector()).setY(0);
        // When the target stands almost exactly on the boss (horizontal offset under 0.1 blocks),
        // normalizing would be meaningless, so the crack runs along +X instead.
        if (path.lengthSquared() < 0.01) {
            path = new Vector(1, 0, 0);
        } else {
            path.normalize();
        }

        // Shared by all 20 scheduled steps, so each player is damaged and launched at most once
        // per rupture even though segments overlap within 2.6 blocks.
        Set<UUID> hit = new HashSet<>();
        Vector finalPath = path;
        Vector side = new Vector(-path.getZ(), 0.0, path.getX());
        for (int step = 1; step <= 20; step++) {
            final int currentStep = step;
            later(step, () -> {
                Location segment = origin.clone().add(finalPath.clone().multiply(currentStep));
                rupturePoint(segment, true);
                // The centre cell is always molten; the two side cells 0.8 blocks either side are
                // molten only on even steps, giving an alternating magma and deepslate edge.
                rupturePoint(segment.clone().add(side.clone().multiply(0.8)), currentStep % 2 == 0);
                rupturePoint(segment.clone().subtract(side.clone().multiply(0.8)), currentStep % 2 == 0);
                for (Player player : playersNear(segment, 2.6)) {
                    if (hit.add(player.getUniqueId())) {
                        // Worked number: with the default multiplier 1.15 in phase one this deals
                        // 19 * 1.15 = 21.85.
                        damage(player, 19.0 * power());
                        player.setVelocity(safeOutward(origin, player.getLocation()).multiply(0.65).setY(1.15));
                    }
                }
            });
        }
    }

    /**
     * Marks the spot each player within 28 blocks occupies at cast time; after 26 the eruption
     * happens at that fixed spot, so moving more than 3.7 blocks away avoids the hit.
     */
    private void magmaUplift() {
        for (Player player : nearbyPlayers(28.0)) {
            Location marked = player.getLocation().clone();
            particleRing(marked, 2.8, Particle.FLAME, 34);

            later(26L, () -> {
                // The search column is the marked block's X and Z, starting three blocks above the
                // marked Y with 10 as the last argument; if no block comes back the eruption is
                // skipped for that player.
                Block ground = findGround(marked.getBlockX(), marked.getBlockZ(), marked.getBlockY() + 3, 10);
                if (ground == null) {
                    return;
                }

                paintGroundPatch(ground.getLocation(), 2, Material.MAGMA_BLOCK, 110L);
                groundBurst(ground.getLocation(), Bukkit.createBlockData(Material.MAGMA_BLOCK), Particle.LAVA, 130, 1.9f, 0.45f);
                raiseTemporarySpire(ground.getLocation(), Material.BASALT, Material.MAGMA_BLOCK, 5, 1, 75L);

                for (Player victim : playersNear(ground.getLocation(), 3.7)) {
                    damage(victim, 22.0 * power());
                    victim.setFireTicks(100);
                    victim.setVelocity(safeOutward(ground.getLocation(), victim.getLocation()).multiply(0.7).setY(1.35));
                }
            });
        }
    }

    /**
     * Sends a ring outward from the cast position, growing one block each 2 units of delay from
     * radius 2 at 4 to radius 16 at 32.
     */
    private void seismicRing() {
        Location origin = boss.getLocation();
        Set<UUID> damaged = new HashSet<>();

        for (int radius = 2; radius <= 16; radius++) {
            final int currentRadius = radius;
            later(radius * 2L, () -> {
                particleRing(origin, currentRadius, Particle.DUST_PLUME, 42);
                for (Player player : nearbyPlayers(currentRadius + 1.2)) {
                    // A player is inside the front when their horizontal distance is within 1.2 of
                    // the current radius; a player 7.5 blocks out matches both radius 7 and radius
                    // 8, and the damaged set limits them to one hit.
                    if (Math.abs(horizontalDistance(player.getLocation(), origin) - currentRadius) <= 1.2
                            && damaged.add(player.getUniqueId())) {
                        damage(player, 14.0 * power());
                        player.setVelocity(safeOutward(origin, player.getLocation()).multiply(1.35).setY(0.75));
                    }
                }
            });
        }
    }

    /**
     * Disables AI and launches the boss upward, then 15 later teleports it back onto the captured
     * landing spot and restores AI, so the slam always lands where it began regardless of drift
     * while airborne.
     */
    private void tectonicSlam() {
        Location landing = boss.getLocation();
        boss.setAI(false);
        boss.setVelocity(new Vector(0.0, 1.2, 0.0));

        later(15L, () -> {
            boss.teleport(landing);
            boss.setAI(true);
            world().playSound(landing, Sound.ENTITY_GENERIC_EXPLODE, 2.0f, 0.45f);
            world().spawnParticle(Particle.EXPLOSION_EMITTER, landing, 4, 2.0, 0.6, 2.0, 0.0);
            paintGroundPatch(landing, 7, Material.COBBLED_DEEPSLATE, 140L);
            // Twelve spires at 30 degree steps on a 6 block circle frame the 9 block damage
            // radius.
            for (int angle = 0; angle < 360; angle += 30) {
                double radians = Math.toRadians(angle);
                raiseTemporarySpire(landing.clone().add(Math.cos(radians) * 6.0, 0.0, Math.sin(radians) * 6.0),
                        Material.TUFF, Material.MAGMA_BLOCK, 3, 0, 80L);
            }
            for (Player player : playersNear(landing, 9.0)) {
                damage(player, 25.0 * power());
                player.setVelocity(safeOutward(landing, player.getLocation()).multiply(1.65).setY(1.05));
            }
        });
    }

    /**
     * Ten strikes follow one locked target at delays 0, 5, ..., 45. Each marks where the target
     * stands, then checks 5 later; the hit lands only if the target is still within sqrt(5), about
     * 2.24 blocks, of that mark.
     */
    private void fissureChase() {
        Player target = nearestPlayer(36.0);
        if (target == null) {
            return;
        }

        for (int stage = 0; stage < 10; stage++) {
            later(stage * 5L, () -> {
                // Each stage re-checks the target with validVictim(target, 42.0), so a target that
                // fails that check stops the chase at the next stage.
                if (!validVictim(target, 42.0)) {
                    return;
                }
                Location strike = target.getLocation().clone();
                rupturePoint(strike, true);
                later(5L, () -> {
                    if (target.getLocation().distanceSquared(strike) <= 5.0) {
                        // Small per-strike damage; a target who never moves takes all ten, 48 *
                        // power() in total.
                        damage(target, 4.8 * power());
                        target.setVelocity(target.getVelocity().add(new Vector(0.0, 0.42, 0.0)));
                    }
                });
            });
        }
    }

    /**
     * Builds an obsidian ring around every player within 24 blocks, detonates inside it after 38
     * and restores the placed blocks after 62. Each player's changed list holds only the blocks
     * this cast placed for that prison, so restoration undoes exactly those.
     */
    private void obsidianPrison() {
        for (Player player : nearbyPlayers(24.0)) {
            Location center = player.getLocation().getBlock().getLocation().add(0.5, 0.0, 0.5);
            List<Block> changed = new ArrayList<>();

            for (int angle = 0; angle < 360; angle += 12) {
                // Gates near 0 and 180 degrees leave the lower three layers open
                boolean gate = !(angle > 18 && angle < 168 || angle > 198 && angle < 348);
                double radians = Math.toRadians(angle);
                // Wall height cycles 4, 5, 6, 7 with each 12 degree step, giving a jagged top.
                int wallHeight = 4 + Math.floorMod(angle / 12, 4);
                for (int y = gate ? 3 : 0; y <= wallHeight; y++) {
                    // The wall leans inward as it rises: tilt grows 0.16 per layer, capped at
                    // 1.25, so the radius shrinks from 5.4 at y = 0 to 5.4 - 1.12 = 4.28 at y = 7.
                    double tilt = Math.min(1.25, y * 0.16);
                    int x = (int) Math.round(Math.cos(radians) * (5.4 - tilt));
                    int z = (int) Math.round(Math.sin(radians) * (5.4 - tilt));
                    Block block = center.clone().add(x, y, z).getBlock();
                    // Only blocks for which rememberAir returns true are changed and recorded, so
                    // the restore pass touches nothing else.
                    if (rememberAir(block)) {
                        // Magma appears only on the bottom layer at multiples of 36 degrees;
                        // elsewhere multiples of 48 degrees get crying obsidian and the rest plain
                        // obsidian.
                        block.setType(y == 0 && angle % 36 == 0
                                ? Material.MAGMA_BLOCK
                                : angle % 48 == 0 ? Material.CRYING_OBSIDIAN : Material.OBSIDIAN, false);
                        changed.add(block);
                    }

                    // Solid columns at multiples of 24 degrees get an extra block on layers 0 to
                    // 2, offset by the signs of (-sin, cos) of the angle; at 24 degrees that is
                    // one block -X and one +Z.
                    if (!gate && y <= 2 && angle % 24 == 0) {
                        int inwardX = (int) Math.signum(-Math.sin(radians));
                        int inwardZ = (int) Math.signum(Math.cos(radians));
                        Block counterfort = center.clone().add(x + inwardX, y, z + inwardZ).getBlock();
                        if (rememberAir(counterfort)) {
                            counterfort.setType(angle % 48 == 0 ? Material.CRYING_OBSIDIAN : Material.OBSIDIAN, false);
                            changed.add(counterfort);
                        }
                    }
                }
            }

            for (int spire = 0; spire < 8; spire++) {
                // Eight spires on a 7.5 block circle, offset by π/8 from the axes; heights cycle
                // 5, 6, 7, and their 62 lifetime matches the restore delay below.
                double angle = Math.PI * spire / 4.0 + Math.PI / 8.0;
                Location spireBase = center.clone().add(Math.cos(angle) * 7.5, 0.0, Math.sin(angle) * 7.5);
                raiseTemporarySpire(spireBase, Material.OBSIDIAN,
                        spire % 2 == 0 ? Material.CRYING_OBSIDIAN : Material.MAGMA_BLOCK,
                        5 + spire % 3, 1, 62L);
            }

            world().spawnParticle(Particle.PORTAL, center.clone().add(0.0, 3.0, 0.0), 420, 7.0, 3.5, 7.0, 0.18);
            world().playSound(center, Sound.BLOCK_RESPAWN_ANCHOR_SET_SPAWN, 2.0f, 0.45f);

            later(38L, () -> {
                world().spawnParticle(Particle.EXPLOSION_EMITTER, center.clone().add(0.0, 2.0, 0.0), 5, 2.5, 1.5, 2.5, 0.0);
                world().spawnParticle(Particle.BLOCK_CRUMBLE, center.clone().add(0.0, 2.0, 0.0),
                        260, 6.0, 3.0, 6.0, 0.14, Bukkit.createBlockData(Material.OBSIDIAN));
                // The 5 block blast radius lies inside the 5.4 block base ring, so only players
                // still inside the prison are hit.
                for (Player victim : playersNear(center, 5.0)) {
                    damage(victim, 18.0 * power());
                    victim.addPotionEffect(new PotionEffect(PotionEffectType.WEAKNESS, 80, 1, false, true, true));
                    victim.setVelocity(safeOutward(center, victim.getLocation()).multiply(1.25).setY(0.75));
                }
            });

            later(62L, () -> changed.forEach(this::restoreBlock));
        }
    }

    /**
     * For every player within 30 blocks, launches seven debris blocks from random points 8 to 13
     * blocks above the boss toward random spots within 4.5 blocks of where the player stood at
     * cast time. The debris is visual; damage is applied by a separate scheduled impact at each
     * landing spot.
     */
    private void boulderBarrage() {
        for (Player player : nearbyPlayers(30.0)) {
            Location playerSpot = player.getLocation().clone();
            for (int shot = 0; shot < 7; shot++) {
                final int currentShot = shot;
                Location launchPoint = boss.getLocation().add(
                        ThreadLocalRandom.current().nextDouble(-3.0, 3.0),
                        ThreadLocalRandom.current().nextDouble(8.0, 13.0),
                        ThreadLocalRandom.current().nextDouble(-3.0, 3.0)
                );
                Location landing = playerSpot.clone().add(
                        ThreadLocalRandom.current().nextDouble(-4.5, 4.5),
                        0.0,
                        ThreadLocalRandom.current().nextDouble(-4.5, 4.5)
                );
                // Launch speed rises 0.05 per shot, from 1.25 for shot 0 to 1.55 for shot 6.
                Vector momentum = landing.toVector().subtract(launchPoint.toVector()).normalize().multiply(1.25 + shot * 0.05);
                Material stone = shot % 2 == 0 ? Material.TUFF : Material.DEEPSLATE;
                // The last spawnDebris argument scales with power(); at the default 1.15 it is
                // round(23.0) = 23.
                spawnDebris(launchPoint, Bukkit.createBlockData(stone), momentum, (int) Math.round(20 * power()));

                // Impacts land at 15, 18, ..., 33; each searches a column from 9 above the landing
                // block with 22 as the last argument.
                later(15L + currentShot * 3L, () -> {
                    Block ground = findGround(landing.getBlockX(), landing.getBlockZ(), landing.getBlockY() + 9, 22);
                    if (ground == null) {
                        return;
                    }
                    groundBurst(ground.getLocation(), Bukkit.createBlockData(stone),
                            Particle.DUST_PLUME, 92, 1.35f, 0.62f);
                    for (Player victim : playersNear(ground.getLocation(), 2.8)) {
                        damage(victim, 18.0 * power());
                        victim.setVelocity(safeOutward(ground.getLocation(), victim.getLocation()).multiply(0.9).setY(0.75));
                    }
                });
            }
        }
    }

    /**
     * Pulls players within 11 blocks of the cast position toward it in eight stages at delays 0 to
     * 28, then damages those within 5 blocks at 34. The soul sand patch (radius 10) lasts 110,
     * longer than the whole pull.
     */
    private void sinkhole() {
        Location center = boss.getLocation();
        paintGroundPatch(center, 10, Material.SOUL_SAND, 110L);

        for (int stage = 0; stage < 8; stage++) {
            final int currentStage = stage;
            later(stage * 4L, () -> {
                // The smoke ring shrinks 0.75 per stage, from 9.0 to 3.75, showing the closing
                // pull.
                particleRing(center, 9.0 - currentStage * 0.75, Particle.LARGE_SMOKE, 40);
                for (Player player : playersNear(center, 11.0)) {
                    Vector pull = center.toVector().subtract(player.getLocation().toVector()).setY(-0.18);
                    if (pull.lengthSquared() > 0.01) {
                        // Each stage keeps 55% of the current velocity and adds 0.35 toward the
                        // centre; the pull's Y is set to -0.18 before normalizing, so it also
                        // drags slightly downward.
                        player.setVelocity(player.getVelocity().multiply(0.55).add(pull.normalize().multiply(0.35)));
                    }
                    player.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, 45, 2, false, true, true));
                }
            });
        }

        later(34L, () -> {
            for (Player victim : playersNear(center, 5.0)) {
                damage(victim, 21.0 * power());
                victim.setVelocity(new Vector(0.0, 0.8, 0.0));
            }
            groundBurst(center, Bukkit.createBlockData(Material.TUFF), Particle.DUST_PLUME, 180, 2.0f, 0.38f);
        });
    }

    /**
     * Three quakes centred on the boss's position at each wave time, at delays 0, 16 and 32. With
     * no hit set, a player within 12 blocks takes all three: damage 9, 11 and 13 times power(),
     * lift 0.45, 0.61 and 0.77, while the sound pitch drops 0.8, 0.68, 0.56.
     */
    private void aftershockChain() {
        for (int wave = 0; wave < 3; wave++) {
            final int currentWave = wave;
            later(wave * 16L, () -> {
                world().playSound(boss.getLocation(), Sound.ENTITY_RAVAGER_STEP, 1.8f, 0.8f - currentWave * 0.12f);
                world().spawnParticle(Particle.BLOCK_CRUMBLE, boss.getLocation(), 120, 9.0, 0.8, 9.0, 0.1,
                        Bukkit.createBlockData(Material.COBBLED_DEEPSLATE));
                for (Player player : nearbyPlayers(12.0)) {
                    damage(player, (9.0 + currentWave * 2.0) * power());
                    // Only the vertical component is replaced, so horizontal momentum from other
                    // attacks is kept.
                    player.setVelocity(player.getVelocity().setY(0.45 + currentWave * 0.16));
                }
            });
        }
    }

    /**
     * Three geysers per player within 30 blocks, at delays 0, 11 and 22, each at a fresh random
     * offset up to 3.4 blocks from the spot the player held at cast time. Later geysers grow:
     * spire height 4, 5, 6, damage 15, 18, 21 times power(), lift 1.15, 1.27, 1.39.
     */
    private void mantleGeysers() {
        for (Player target : nearbyPlayers(30.0)) {
            Location center = target.getLocation().clone();
            for (int geyser = 0; geyser < 3; geyser++) {
                final int burst = geyser;
                later(geyser * 11L, () -> {
                    Location origin = center.clone().add(
                            ThreadLocalRandom.current().nextDouble(-3.4, 3.4), 0.0,
                            ThreadLocalRandom.current().nextDouble(-3.4, 3.4));
                    // Particles fire before the ground search, so a geyser is still visible when
                    // findGround returns null and no spire or damage follows.
                    world().spawnParticle(Particle.LAVA, origin, 45, 0.8, 2.8, 0.8, 0.1);
                    world().spawnParticle(Particle.FLAME, origin, 55, 0.9, 3.0, 0.9, 0.08);
                    Block ground = findGround(origin.getBlockX(), origin.getBlockZ(), origin.getBlockY() + 5, 16);
                    if (ground == null) {
                        return;
                    }
                    raiseTemporarySpire(ground.getLocation(), Material.BASALT, Material.MAGMA_BLOCK, 4 + burst, 0, 50L);
                    for (Player victim : playersNear(ground.getLocation(), 2.6)) {
                        damage(victim, (15.0 + burst * 3.0) * power());
                        victim.setFireTicks(70);
                        victim.setVelocity(victim.getVelocity().setY(1.15 + burst * 0.12));
                    }
                });
            }
        }
    }

    /**
     * Three breach lines cross the boss's facing at 4.5, 9 and 13.5 blocks ahead, at delays 7, 14
     * and 21. forward and launch are captured at cast time, so turning the boss afterwards does
     * not redirect the waves.
     */
    private void plateShift() {
        Location launch = boss.getLocation();
        Vector forward = boss.getLocation().getDirection().setY(0).normalize();
        Vector side = new Vector(-forward.getZ(), 0.0, forward.getX());

        for (int wave = 1; wave <= 3; wave++) {
            final int currentWave = wave;
            later(wave * 7L, () -> {
                Location lane = launch.clone().add(forward.clone().multiply(currentWave * 4.5));
                world().spawnParticle(Particle.GUST_EMITTER_LARGE, lane, 3, 7.0, 0.8, 1.0, 0.0);
                // Nineteen breaches spaced 0.9 apart span -8.1 to +8.1 blocks sideways; the
                // even-numbered middle wave is molten.
                for (int width = -9; width <= 9; width++) {
                    Location breach = lane.clone().add(side.clone().multiply(width * 0.9));
                    rupturePoint(breach, currentWave % 2 == 0);
                }
                for (Player player : playersNear(lane, 9.0)) {
                    Vector fromLane = player.getLocation().toVector().subtract(lane.toVector());
                    // Players within 9 blocks of the lane centre are hit only if their sideways
                    // offset, the dot product with the unit side vector, is at most 8; they are
                    // thrown along the facing direction, possibly into the next wave.
                    if (Math.abs(fromLane.dot(side)) <= 8.0) {
                        damage(player, 18.0 * power());
                        player.setVelocity(forward.clone().multiply(2.25).setY(0.7));
                    }
                }
            });
        }
    }

    /**
     * Four expanding shockwave rings from the cast position at delays 0, 13, 26 and 39, with radii
     * 5.0, 8.6, 12.2 and 15.8. The shared hit set allows each player one hit per cast, but later
     * pulses throw harder, 1.35 up to 1.95.
     */
    private void cataclysm() {
        Location center = boss.getLocation();
        Set<UUID> hit = new HashSet<>();

        for (int pulse = 0; pulse < 4; pulse++) {
            final int currentPulse = pulse;
            later(pulse * 13L, () -> {
                world().playSound(center, Sound.ENTITY_GENERIC_EXPLODE, 2.0f, 0.65f - currentPulse * 0.08f);
                world().spawnParticle(Particle.EXPLOSION_EMITTER, center, 2 + currentPulse, 2.0 + currentPulse, 0.5, 2.0 + currentPulse, 0.0);
                double radius = 5.0 + currentPulse * 3.6;
                particleRing(center, radius, currentPulse % 2 == 0 ? Particle.FLAME : Particle.DUST_PLUME, 70);

                // Fifteen ruptures at 24 degree steps mark each ring's circumference.
                for (int angle = 0; angle < 360; angle += 24) {
                    double radians = Math.toRadians(angle);
                    Location crack = center.clone().add(Math.cos(radians) * radius, 0.0, Math.sin(radians) * radius);
                    rupturePoint(crack, true);
                }

                for (Player player : nearbyPlayers(radius + 1.4)) {
                    // A player counts as on the ring when within 1.45 of its radius horizontally,
                    // slightly wider than seismicRing's 1.2 band.
                    if (Math.abs(horizontalDistance(player.getLocation(), center) - radius) <= 1.45
                            && hit.add(player.getUniqueId())) {
                        damage(player, 24.0 * power());
                        player.setVelocity(safeOutward(center, player.getLocation()).multiply(1.35 + currentPulse * 0.2).setY(0.85));
                    }
                }
            });
        }
    }

    /**
     * Cracks the ground block found below target. Its block data is cloned before changeBlock, so
     * the crumble particles show the original material. A non-molten rupture leaves existing magma
     * in place, so overlapping ruptures keep the molten look.
     */
    private void rupturePoint(Location target, boolean moltenCore) {
        Block ground = findGround(target.getBlockX(), target.getBlockZ(), target.getBlockY() + 4, 12);
        if (ground == null) {
            return;
        }
        BlockData before = ground.getBlockData().clone();
        if (moltenCore) {
            changeBlock(ground, Material.MAGMA_BLOCK);
        } else if (ground.getType() != Material.MAGMA_BLOCK) {
            changeBlock(ground, Material.COBBLED_DEEPSLATE);
        }
        Location burst = ground.getLocation().add(0.5, 0.8, 0.5);
        world().spawnParticle(Particle.BLOCK_CRUMBLE, burst, 42, 0.75, 0.85, 0.75, 0.1, before);
        world().spawnParticle(moltenCore ? Particle.LAVA : Particle.DUST_PLUME, burst, 18, 0.55, 1.2, 0.55, 0.05);
        world().spawnParticle(moltenCore ? Particle.FLAME : Particle.SMOKE, burst, 12, 0.5, 0.9, 0.5, 0.04);
        world().playSound(burst, Sound.BLOCK_STONE_BREAK, 1.0f, moltenCore ? 0.48f : 0.6f);
    }

    /**
     * Purely visual ring used by the intro pulses; it applies no damage or knockback.
     */
    private void cosmeticFaultRing(Location center, int radius) {
        particleRing(center, radius, Particle.DUST_PLUME, 38);
        world().spawnParticle(Particle.LAVA, center, 12, radius * 0.6, 0.2, radius * 0.6, 0.0);
        world().playSound(center, Sound.ENTITY_RAVAGER_STEP, 1.2f, 0.65f);
    }

    /**
     * Spawns six block displays at the boss (tuff appears twice in the array) and adds each to
     * both the shard list and temporaryEntities.
     */
    private void spawnTectonicShards() {
        Material[] materials = {
                Material.TUFF, Material.DEEPSLATE, Material.MAGMA_BLOCK,
                Material.BASALT, Material.TUFF, Material.OBSIDIAN
        };
        for (Material material : materials) {
            BlockDisplay shard = world().spawn(boss.getLocation().add(0.0, 1.2, 0.0), BlockDisplay.class, display -> {
                display.setBlock(Bukkit.createBlockData(material));
                // Teleport and interpolation durations of 2 let the per-tick orbit updates in
                // animateShards blend smoothly.
                display.setTeleportDuration(2);
                display.setInterpolationDuration(2);
                display.setViewRange(64.0f);
                display.setShadowRadius(0.0f);
                display.addScoreboardTag("calamity_visual");
            });
            tectonicShards.add(shard);
            temporaryEntities.add(shard);
        }
    }

    /**
     * Spaces shards evenly around the core: angle = ticks * 0.13 + 2πi/count, radius alternates
     * 2.7 and 3.25, and the height bobs by sin(1.8 * angle) * 0.55. With count 0 the loop body
     * never runs, so the division is not reached.
     */
    private void animateShards(Location core) {
        int count = tectonicShards.size();
        for (int i = 0; i < count; i++) {
            BlockDisplay shard = tectonicShards.get(i);
            if (!shard.isValid()) {
                continue;
            }
            double angle = ticks * 0.13 + Math.PI * 2.0 * i / count;
            double radius = 2.7 + i % 2 * 0.55;
            // The -0.5 offsets on each axis move the display by half a block, because a block
            // display renders from its corner rather than its centre.
            Location orbital = core.clone().add(
                    Math.cos(angle) * radius - 0.5,
                    Math.sin(angle * 1.8) * 0.55 - 0.5,
                    Math.sin(angle) * radius - 0.5
            );
            shard.teleport(orbital);
            shard.setRotation((float) Math.toDegrees(-angle), (float) Math.sin(angle) * 20.0f);
        }
    }

    /**
     * Distance in the X/Z plane only, so ring checks ignore height differences between player and
     * origin.
     */
    private double horizontalDistance(Location first, Location second) {
        double x = first.getX() - second.getX();
        double z = first.getZ() - second.getZ();
        return Math.sqrt(x * x + z * z);
    }

    /**
     * Configured multiplier with a floor of 0.8 (default 1.15), times 1.18 in phase two; at the
     * default, phase two gives 1.15 * 1.18 = 1.357.
     */
    private double power() {
        return Math.max(0.8, plugin.getConfig().getDouble("shatterer.damage-multiplier", 1.15))
                * (phaseTwo ? 1.18 : 1.0);
    }

    @Override
    protected void onPhaseTwo() {
        physicalPhase(SpectacleTheme.SHATTERER);
        bossBar.setColor(BarColor.PURPLE);
        setAttribute(Attribute.MOVEMENT_SPEED, 0.34);
        setAttribute(Attribute.ARMOR, 16.0);
        // Sets abilityCooldown to 25 when the fight enters phase two.
        abilityCooldown = 25;
        titleNearby(ChatColor.DARK_RED + "THE MANTLE IS EXPOSED",
                ChatColor.GOLD + "Aftershocks accelerate");
        world().playSound(boss.getLocation(), Sound.BLOCK_END_PORTAL_SPAWN, 2.0f, 0.55f);
        world().spawnParticle(Particle.LAVA, boss.getLocation().add(0.0, 1.0, 0.0),
                180, 4.0, 2.0, 4.0, 0.12);
    }

    @Override
    protected void onDeathStarted() {
        physicalDeath(SpectacleTheme.SHATTERER);
        titleNearby(ChatColor.GOLD + "THE FAULT IS SEALING",
                ChatColor.GRAY + "The Shatterer returns to stone");
        world().playSound(boss.getLocation(), Sound.ENTITY_RAVAGER_DEATH, 2.0f, 0.55f);
    }

    /**
     * The death sequence runs on deathTicks: the boss spins 18 degrees per tick, shards burst into
     * debris at 35, the body vanishes at 78 and the reward is granted from 100 on.
     */
    @Override
    protected void deathTick() {
        Location center = boss.getLocation().add(0.0, 1.0, 0.0);
        boss.setRotation((deathTicks * 18.0f) % 360.0f, 0.0f);
        if (deathTicks % 3 == 0) {
            // The ring shrinks 0.05 per tick from 6.0; the 0.5 floor would only be reached at
            // deathTicks 110, after the sequence ends.
            particleRing(center, Math.max(0.5, 6.0 - deathTicks * 0.05), Particle.DUST_PLUME, 42);
            world().spawnParticle(Particle.BLOCK_CRUMBLE, center, 25, 2.5, 1.5, 2.5, 0.08,
                    Bukkit.createBlockData(Material.TUFF));
        }
        if (deathTicks == 35) {
            tectonicShards.forEach(shard -> {
                if (shard.isValid()) {
                    // Each surviving shard becomes debris using its own block data, thrown away
                    // from the centre, and is then removed.
                    spawnDebris(shard.getLocation().add(0.5, 0.5, 0.5), shard.getBlock(),
                            safeOutward(center, shard.getLocation()).multiply(1.2).setY(0.8), 0);
                    shard.remove();
                }
            });
            world().playSound(center, Sound.ENTITY_WITHER_BREAK_BLOCK, 2.0f, 0.45f);
        }
        if (deathTicks == 78) {
            world().spawnParticle(Particle.EXPLOSION_EMITTER, center, 8, 1.5, 1.0, 1.5, 0.0);
            world().spawnParticle(Particle.FLASH, center, 5, 1.0, 1.0, 1.0, 0.0, Color.RED);
            world().playSound(center, Sound.ENTITY_GENERIC_EXPLODE, 2.0f, 0.35f);
            boss.setInvisible(true);
        }
        if (deathTicks >= 100) {
            finishWithReward();
        }
    }

    /**
     * Title priority: the dying title first, then the intro title before combat starts, then the
     * active ability name, then the phase title.
     */
    @Override
    protected String bossBarTitle() {
        if (dying) {
            return ChatColor.GOLD + "THE SHATTERER " + ChatColor.DARK_GRAY + "• FAULT SEALING";
        }
        if (!combatStarted) {
            return ChatColor.DARK_RED + "THE SHATTERER " + ChatColor.DARK_GRAY + "• THE FAULT AWAKENS";
        }
        if (currentAbility != null) {
            return ChatColor.RED + "THE SHATTERER " + ChatColor.DARK_GRAY + "• "
                    + ChatColor.GOLD + currentAbility.toUpperCase();
        }
        return phaseTwo
                ? ChatColor.DARK_RED + "THE SHATTERER " + ChatColor.GOLD + "• MANTLE EXPOSED • 12 FAULTS"
                : ChatColor.RED + "THE SHATTERER " + ChatColor.DARK_GRAY + "• 12 FAULTS ARMED";
    }

    @Override
    protected String configPath() {
        return "shatterer";
    }

    @Override
    protected int terrainLimit() {
        // Configured changed-block cap with a floor of 200 (default 900), read fresh from the
        // config on every call.
        return Math.max(200, plugin.getConfig().getInt("shatterer.max-changed-blocks", 900));
    }

    @Override
    protected int defaultExperience() {
        return 425;
    }

    @Override
    protected ItemStack createReward() {
        return items.createFaultHeart();
    }

    @Override
    protected void rewardEffects(Location location) {
        // Location.add mutates the passed location, so the sound and everything after it use the
        // point one block higher.
        world().spawnParticle(Particle.TOTEM_OF_UNDYING, location.add(0.0, 1.0, 0.0),
                180, 2.5, 2.0, 2.5, 0.15);
        world().playSound(location, Sound.ITEM_TOTEM_USE, 2.0f, 0.45f);
        titleNearby(ChatColor.GOLD + "THE SHATTERER WAS BURIED",
                ChatColor.WHITE + "The Fault Heart remains");
    }

    /**
     * One-line status combining the boss name, healthDescription() and the current phase.
     */
    @Override
    public String description() {
        return ChatColor.RED + "The Shatterer" + ChatColor.GRAY + " | "
                + healthDescription() + " | "
                + (phaseTwo ? "mantle exposed" : "armored") + " | 12 fixed abilities";
    }
}
