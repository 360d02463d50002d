/*
 * Runs one cataclysm boss fight whose behaviour is chosen entirely by a CataclysmBossType, one of
 * eight types, filling in the hooks of CalamityFightBase. introTick plays a staged reveal and then
 * calls beginCombat. After that, ambientTick draws per-type visuals, combatTick moves the boss,
 * and castNextAbility draws a CataclysmMove from a shuffled deck, telegraphs it and schedules
 * execute, which dispatches to the type's attack method. Attacks are built from shared helpers
 * that draw particle shapes, damage players along lines, rings or moving fronts, and paint ground
 * blocks that are handed to restoreBlock after a delay. State shared across ticks is the move
 * deck, the Archivist's position history and archived health, the Huntsman's marked player, and
 * the Seraph and Dreadnought damage-absorbing counters read by onDamaged.
 */
package com.tellebex.thehaze;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.ChatColor;
import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.attribute.Attribute;
import org.bukkit.block.Block;
import org.bukkit.entity.BlockDisplay;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.bukkit.entity.Skeleton;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;

/**
 * One instance exists per spawned boss. The type stored at construction is the only selector for
 * sounds, visuals and attacks, so every per-type switch below reads the same field.
 */
public final class CataclysmFight extends CalamityFightBase {
    private final CataclysmBossType type;
    /**
     * Moves not yet cast in the current cycle. castNextAbility refills it with every CataclysmMove
     * value only when it is empty and always takes from the front, so each move is used once per
     * cycle before any move repeats.
     */
    private final List<CataclysmMove> deck = new ArrayList<>();
    /**
     * Trail of recent locations per player UUID, filled only for the Chrono Archivist by
     * recordHistory every 8 combat ticks and trimmed to ten entries. past() reads it so attacks
     * can land where a player stood several samples earlier.
     */
    private final Map<UUID, Deque<Location>> history = new HashMap<>();
    /**
     * Remembers the move cast most recently, so that a freshly shuffled deck does not open with
     * that same move.
     */
    private CataclysmMove lastMove;
    /**
     * Huntsman's chosen quarry. It is reassigned by combatTick when lost, by huntersMark, by
     * lastHunt and by onPhaseTwo, and it may hold a player who has since left range, so readers go
     * through validVictim or quarry().
     */
    private Player marked;
    /**
     * Dreadnought plates remaining; onDamaged stops reducing damage once this reaches 0, and
     * bossBarTitle shows the count.
     */
    private int armorPlates = 4;
    /**
     * Damage budget of the current plate, drained by onDamaged and reset to 48 by breakArmorPlate.
     * Example: a frontal hit whose final damage after scaling is 10 costs 4.5, while a rear hit of
     * final damage 10 costs 17, so one plate survives about eleven such frontal hits but only
     * three from behind.
     */
    private double plateIntegrity = 48.0;
    /**
     * Seraph shield count; each shield absorbs 38 points of pre-reduction damage before breaking.
     * onPhaseTwo sets it to 0.
     */
    private int glassShields = 3;
    private double glassIntegrity = 38.0;
    /**
     * Tick value until which the Dreadnought's vent is open. While ticks is below it, onDamaged
     * skips plate reduction and ambientTick shows flame instead of smoke. It starts at 0, so
     * plates are active from the first combat tick.
     */
    private int ventOpenUntil;
    /**
     * Boss health snapshot, taken here and then on every Archivist history sample; authorsRevision
     * heals back toward it plus 35.
     */
    private double archivedHealth;

    public CataclysmFight(HazePlugin plugin, HazeManager manager, HazeItems items, Mob boss, CataclysmBossType type) {
        // Builds the same title that bossBarTitle returns for the first phase, without the plate
        // suffix that bossBarTitle adds for the Dreadnought.
        super(plugin, manager, items, boss, type.color() + type.displayName().toUpperCase() + ChatColor.DARK_GRAY + " • " + type.subtitle().toUpperCase(), type.barColor());
        this.type = type;
        this.archivedHealth = boss.getHealth();
    }

    /**
     * Intro timeline driven by the shared tick counter: an opening sound and particle cloud on
     * tick 1, a shape frame every 4 ticks, the themed reveal on tick 26, an explosion burst on
     * tick 52, and combat from tick 76 on.
     */
    @Override protected void introTick() {
        Location center = boss.getLocation().add(0, 1.6, 0);
        if (ticks == 1) {
            world().playSound(center, awakeningSound(), 2f, 0.48f);
            world().spawnParticle(type.primary(), center, 260, 9, 4, 9, 0.12);
        }
        // Progress p rises linearly to 1 over 76 ticks. Example: at tick 38, p = 0.5, so the
        // Archivist's clock radius 10 - p*4 is 8. The last frame, at tick 76, draws with p = 1 on
        // the same tick beginCombat is called.
        if (ticks % 4 == 0) introFrame(center, Math.min(1.0, ticks / 76.0));
        if (ticks == 26) physicalReveal(spectacleTheme());
        if (ticks == 52) {
            world().spawnParticle(Particle.EXPLOSION_EMITTER, center, 3, 2, 2, 2, 0);
            world().spawnParticle(type.secondary(), center, 360, 10, 5, 10, 0.14);
            world().playSound(center, revealSound(), 2f, 0.6f);
        }
        if (ticks >= 76) beginCombat();
    }

    /**
     * The switch expression has no default, so adding a boss type fails to compile until a sound
     * is chosen here; the same holds for revealSound, tellSound, beamImpactSound and
     * spectacleTheme.
     */
    private Sound awakeningSound() {
        return switch (type) {
            case CHRONO_ARCHIVIST -> Sound.BLOCK_ENCHANTMENT_TABLE_USE;
            case GLASS_SERAPH -> Sound.BLOCK_AMETHYST_BLOCK_RESONATE;
            case IRON_DREADNOUGHT -> Sound.ENTITY_IRON_GOLEM_REPAIR;
            case SAND_TYRANT -> Sound.ENTITY_HUSK_AMBIENT;
            case THUNDER_ROC -> Sound.ENTITY_LIGHTNING_BOLT_THUNDER;
            case BLOODMOON_HUNTSMAN -> Sound.ITEM_CROSSBOW_LOADING_START;
            case STRINGMASTER -> Sound.ENTITY_SKELETON_CONVERTED_TO_STRAY;
            case NULL_ENGINE -> Sound.BLOCK_END_PORTAL_SPAWN;
        };
    }

    /**
     * Played at the tick-52 reveal and again, at a lower pitch, when death starts.
     */
    private Sound revealSound() {
        return switch (type) {
            case CHRONO_ARCHIVIST -> Sound.BLOCK_RESPAWN_ANCHOR_SET_SPAWN;
            case GLASS_SERAPH -> Sound.BLOCK_GLASS_BREAK;
            case IRON_DREADNOUGHT -> Sound.ENTITY_GENERIC_EXPLODE;
            case SAND_TYRANT -> Sound.BLOCK_SAND_BREAK;
            case THUNDER_ROC -> Sound.ENTITY_BREEZE_WIND_BURST;
            case BLOODMOON_HUNTSMAN -> Sound.ITEM_CROSSBOW_SHOOT;
            case STRINGMASTER -> Sound.BLOCK_TRIPWIRE_CLICK_ON;
            case NULL_ENGINE -> Sound.ENTITY_SHULKER_TELEPORT;
        };
    }

    /**
     * Draws one intro frame around c. p is the intro progress in [0, 1] and either grows or
     * shrinks each type's shapes, so the silhouette morphs across the roughly nineteen frames.
     */
    private void introFrame(Location c, double p) {
        switch (type) {
            case CHRONO_ARCHIVIST -> {
                drawClock(c.clone().add(0, 4, 0), 10 - p * 4, ticks * 0.055);
                drawPage(c.clone().add(0, -1.4, 0), 10 + p * 7, 7 + p * 5, Particle.ENCHANT);
            }
            case GLASS_SERAPH -> {
                drawRoseWindow(c.clone().add(0, 6, 0), 11 - p * 4);
                // The byte pair -1 and 1 mirrors one wing drawing to both sides of the boss.
                for (byte side : new byte[]{-1, 1}) drawCrystalWing(c, side, 5 + p * 5);
            }
            case IRON_DREADNOUGHT -> {
                // Five gun muzzles sit 1.2 apart on x and slide from z -3 to z -11 as p goes from
                // 0 to 1. Java's remainder keeps the sign, so i = -1 gives -1 and, like every odd
                // i, spawns sparks; even i spawns smoke.
                for (int i = -2; i <= 2; i++) {
                    Location gun = c.clone().add(i * 1.2, 0, -3 - p * 8);
                    world().spawnParticle(i % 2 == 0 ? Particle.LARGE_SMOKE : Particle.ELECTRIC_SPARK, gun, 16, 0.5, 0.5, 0.5, 0.05);
                }
                drawArmorPlates(c, 4.5 + p * 2.0);
            }
            case SAND_TYRANT -> {
                drawHourglass(c.clone().add(0, 4, 0), 8 - p * 3, Particle.ASH);
                world().spawnParticle(Particle.DUST_PLUME, c, 90, 12, 3, 12, 0.05);
            }
            case THUNDER_ROC -> {
                drawLightningNest(c.clone().add(0, 5, 0), 11 - p * 4);
                drawBirdSilhouette(c.clone().add(0, 4, 0), 8 + p * 4);
            }
            case BLOODMOON_HUNTSMAN -> {
                verticalRing(c.clone().add(0, 6, 0), 9 - p * 3, Particle.CRIMSON_SPORE, 112);
                drawCrosshair(c.clone().add(0, 2, 0), 5 + p * 4, Particle.SOUL_FIRE_FLAME);
            }
            case STRINGMASTER -> {
                // With sway = p, drawCurtain leaves a gap of half-width 13*0.18*p in the middle,
                // which grows from 0 to 2.34, so the curtain opens as the intro advances.
                drawCurtain(c.clone().add(0, 5, 0), 13, 8, p);
                // Nine strings drop from 11 above c to 1.5 below it, with their lower ends swung
                // along z by sin(x)*4 so they do not hang in one plane.
                for (int x = -4; x <= 4; x++)
                    particleLine(c.clone().add(x * 1.2, 11, 0), c.clone().add(x * 1.2, -1.5, Math.sin(x) * 4), Particle.END_ROD, 0.55);
            }
            case NULL_ENGINE -> {
                // The wire cube shrinks from 12 to 7 while spinning 0.035 rad per tick.
                drawWireCube(c.clone().add(0, 4, 0), 12 - p * 5, ticks * 0.035);
                drawAxes(c.clone().add(0, -1.4, 0), 8 + p * 9);
            }
        }
    }

    /**
     * Per-type visual loop. Each type throttles its sounds and heavier shapes with the tick
     * counter modulo a small period, so the work done on a given tick depends on its phase.
     */
    @Override protected void ambientTick() {
        Location c = boss.getLocation().add(0, 1.4, 0);
        switch (type) {
            case CHRONO_ARCHIVIST -> {
                if (ticks % 2 == 0) drawClock(c.clone().add(0, 3, 0), 4.5, ticks * 0.08);
                // ticks is a multiple of 26 here, and 26 mod 4 is 2, so ticks % 4 only takes 0 and
                // 2 and the chime alternates between pitch 0.55 and 0.81.
                if (ticks % 26 == 0) world().playSound(c, Sound.BLOCK_AMETHYST_BLOCK_CHIME, 1f, 0.55f + (ticks % 4) * 0.13f);
            }
            case GLASS_SERAPH -> {
                for (int i = 0; i < 7; i++) {
                    // Seven orbs spaced 2π/7 apart advance 0.13 rad per tick; using sin(2·angle)
                    // for height makes each orb bob twice per lap.
                    double angle = ticks * 0.13 + i * Math.PI * 2 / 7;
                    Location orb = c.clone().add(Math.cos(angle) * 4.6, Math.sin(angle * 2) * 2.3, Math.sin(angle) * 4.6);
                    world().spawnParticle(i % 2 == 0 ? Particle.END_ROD : Particle.WAX_ON, orb, 5, 0.09, 0.09, 0.09, 0.01);
                }
                if (ticks % 22 == 0) world().playSound(c, Sound.BLOCK_AMETHYST_CLUSTER_STEP, 1.1f, 1.4f);
            }
            case IRON_DREADNOUGHT -> {
                // Flame particles mark the open vent, the window in which onDamaged stops applying
                // plate reduction.
                world().spawnParticle(ticks < ventOpenUntil ? Particle.FLAME : Particle.LARGE_SMOKE, c, 18, 2.8, 1.8, 2.8, 0.07);
                if (ticks % 12 == 0) { world().playSound(c, Sound.BLOCK_ANVIL_LAND, 1f, 0.45f); drawArmorPlates(c, 4.5); }
            }
            case SAND_TYRANT -> {
                world().spawnParticle(Particle.ASH, c, 32, 7, 2.5, 7, 0.05);
                // The dust ring's radius swings between 3 and 7 blocks with sin(ticks*0.1).
                if (ticks % 8 == 0) particleRing(boss.getLocation(), 5 + Math.sin(ticks * 0.1) * 2, Particle.DUST_PLUME, 72);
            }
            case THUNDER_ROC -> {
                for (int i = 0; i < 6; i++) {
                    // Six wing tips π/3 apart, alternating spark and gust particles, circle at 0.2
                    // rad per tick.
                    double angle = ticks * 0.2 + i * Math.PI / 3;
                    Location wingTip = c.clone().add(Math.cos(angle) * 4, Math.sin(angle * 2) * 1.7, Math.sin(angle) * 4);
                    world().spawnParticle(i % 2 == 0 ? Particle.ELECTRIC_SPARK : Particle.GUST, wingTip, 7, 0.15, 0.15, 0.15, 0.02);
                }
                if (ticks % 18 == 0) world().playSound(c, Sound.ENTITY_BEE_LOOP, 1.2f, 0.55f);
            }
            case BLOODMOON_HUNTSMAN -> {
                world().spawnParticle(Particle.CRIMSON_SPORE, c, 20, 3.5, 1.8, 3.5, 0.03);
                // The red tether appears only while the marked player is still a valid victim
                // within 72.
                if (marked != null && validVictim(marked, 72)) particleLine(boss.getEyeLocation(), marked.getEyeLocation(), Particle.DUST_COLOR_TRANSITION, 1.4, new Particle.DustTransition(Color.RED, Color.MAROON, 1.2f));
                if (ticks % 28 == 0) world().playSound(c, Sound.ITEM_CROSSBOW_LOADING_MIDDLE, 0.9f, 0.72f);
            }
            case STRINGMASTER -> {
                // The tick check sits inside the loop, so on every third tick each player within
                // 42 gets a string from 7 above the boss, and on other ticks the loop does
                // nothing.
                for (Player player : nearbyPlayers(42)) if (ticks % 3 == 0) particleLine(c.clone().add(0, 7, 0), player.getLocation().add(0, 1, 0), Particle.END_ROD, 1.1);
                if (ticks % 24 == 0) world().playSound(c, Sound.BLOCK_TRIPWIRE_CLICK_ON, 1.1f, 0.6f);
            }
            case NULL_ENGINE -> {
                // The cube edge length oscillates between 4 and 6 while spinning 0.06 rad per
                // tick.
                if (ticks % 2 == 0) drawWireCube(c.clone().add(0, 2.5, 0), 5 + Math.sin(ticks * 0.09), ticks * 0.06);
                world().spawnParticle(Particle.REVERSE_PORTAL, c, 18, 2.5, 2.5, 2.5, 0.08);
                if (ticks % 20 == 0) world().playSound(c, Sound.ENTITY_SHULKER_AMBIENT, 1.2f, 0.45f);
            }
        }
    }

    /**
     * Runs every combat tick: clears the boss pocket, samples Archivist history every 8 ticks,
     * re-acquires the Huntsman's mark, then applies one movement routine for the nearest player
     * within 64. The Archivist has no movement case.
     */
    @Override protected void combatTick() {
        clearBossPocket(2, 6);
        if (type == CataclysmBossType.CHRONO_ARCHIVIST && ticks % 8 == 0) recordHistory();
        // A new mark is taken only on ticks divisible by 20, and only when the old one is missing
        // or no longer valid within 70, so a lost mark can persist for up to 19 ticks.
        if (type == CataclysmBossType.BLOODMOON_HUNTSMAN && (marked == null || !validVictim(marked, 70)) && ticks % 20 == 0)
            marked = nearestPlayer(70);
        Player target = nearestPlayer(64);
        // Movement needs a target, but the history sample and mark refresh above still run when
        // nobody is within 64.
        if (target == null) return;
        switch (type) {
            case GLASS_SERAPH -> { if (ticks % 18 == 0) orbitTarget(target, 11, 7, 0.85); }
            case IRON_DREADNOUGHT -> { if (ticks % 35 == 0) faceTarget(target); }
            case SAND_TYRANT -> { if (ticks % 44 == 0) sandStep(target); }
            case THUNDER_ROC -> { if (ticks % 15 == 0) orbitTarget(target, 14, 10, 1.05); }
            case BLOODMOON_HUNTSMAN -> { if (ticks % 30 == 0) hunterSidestep(target, false); }
            case STRINGMASTER -> { if (ticks % 38 == 0) tugTarget(target, 0.32); }
            // Zeroing velocity on every combat tick, independent of any tick period, holds the
            // Null Engine in place against knockback.
            case NULL_ENGINE -> boss.setVelocity(new Vector(0, 0, 0));
            default -> {}
        }
    }

    /**
     * Refills and reshuffles the deck when it is empty, then pops the front move. beginCast
     * receives the type's ability entry at the move's ordinal. telegraph runs now, the move
     * executes after 18 ticks in phase two or 24 ticks otherwise, and finishCastAfter receives 44.
     */
    @Override protected void castNextAbility() {
        if (deck.isEmpty()) {
            deck.addAll(List.of(CataclysmMove.values()));
            Collections.shuffle(deck);
            // Prevents back-to-back repeats across a refill. Example: the previous cycle ended
            // with SIXTH and the shuffle starts with SIXTH, so positions 0 and 1 swap. The size
            // check keeps the swap in bounds.
            if (deck.size() > 1 && deck.get(0) == lastMove) Collections.swap(deck, 0, 1);
        }
        CataclysmMove move = deck.remove(0);
        lastMove = move;
        beginCast(type.ability(move.ordinal()));
        telegraph(move);
        // The move is captured in the lambda, so a later cast changing lastMove does not affect
        // this execution.
        later(phaseTwo ? 18 : 24, () -> execute(move));
        finishCastAfter(44);
    }

    /**
     * Warns players before execute fires: the themed physical cast (64 ticks, or 58 in phase two),
     * a per-type sound, a precharge animation whose length equals the execute delay, and a
     * type-specific marker over the players about to be attacked.
     */
    private void telegraph(CataclysmMove move) {
        Location c = boss.getLocation().add(0, 1.0, 0);
        physicalCast(spectacleTheme(), move.ordinal(), phaseTwo ? 58 : 64);
        world().playSound(c, tellSound(move), 1.8f, phaseTwo ? 0.58f : 0.78f);
        // Precharge duration 18 or 24 matches the delay used in castNextAbility, so the charge
        // finishes as the move lands.
        animatePrecharge(type.primary(), type.secondary(), org.bukkit.Bukkit.createBlockData(type.accent()), phaseTwo ? 18 : 24, 22);
        switch (type) {
            case CHRONO_ARCHIVIST -> {
                drawClock(c.clone().add(0, 7, 0), 9, move.ordinal() * 0.45);
                nearbyPlayers(52).forEach(p -> drawPage(p.getLocation(), 7, 5, Particle.ENCHANT));
            }
            case GLASS_SERAPH -> {
                drawRoseWindow(c.clone().add(0, 7, 0), 10);
                nearbyPlayers(52).forEach(p -> drawPrism(p.getLocation().add(0, 0.2, 0), 4.2));
            }
            // Even move ordinals draw the broadside grid with lines parallel to x, and odd
            // ordinals draw it with lines parallel to z, centred on the nearest player within 55.
            case IRON_DREADNOUGHT -> { Player p = nearestPlayer(55); if (p != null) markBroadside(p.getLocation(), move.ordinal() % 2 == 0); }
            case SAND_TYRANT -> nearbyPlayers(50).forEach(p -> drawHourglass(p.getLocation().add(0, 5, 0), 5, Particle.ASH));
            case THUNDER_ROC -> { Player p = nearestPlayer(58); if (p != null) drawLightningBranch(c.clone().add(0, 12, 0), p.getLocation(), 6); }
            // Prefers the marked player even if they have left range, falling back to the nearest
            // player within 58 only when no mark exists.
            case BLOODMOON_HUNTSMAN -> { Player p = marked != null ? marked : nearestPlayer(58); if (p != null) { drawCrosshair(p.getLocation().add(0, 1, 0), 4, Particle.CRIMSON_SPORE); particleLine(boss.getEyeLocation(), p.getEyeLocation(), Particle.SOUL_FIRE_FLAME, 0.75); } }
            case STRINGMASTER -> nearbyPlayers(50).forEach(p -> { particleLine(c.clone().add(0, 10, 0), p.getLocation(), Particle.END_ROD, 0.6); drawKnot(p.getLocation(), 4); });
            case NULL_ENGINE -> { drawWireCube(c.clone().add(0, 5, 0), 14, move.ordinal() * 0.22); drawAxes(c, 25); }
        }
    }

    /**
     * Picks a distinct heavier sound for ULTIMATE and one shared cue for every other move of the
     * type.
     */
    private Sound tellSound(CataclysmMove move) {
        return switch (type) {
            case CHRONO_ARCHIVIST -> move == CataclysmMove.ULTIMATE ? Sound.BLOCK_END_PORTAL_SPAWN : Sound.BLOCK_AMETHYST_BLOCK_CHIME;
            case GLASS_SERAPH -> move == CataclysmMove.ULTIMATE ? Sound.ITEM_TOTEM_USE : Sound.BLOCK_GLASS_HIT;
            case IRON_DREADNOUGHT -> move == CataclysmMove.ULTIMATE ? Sound.ENTITY_WITHER_SPAWN : Sound.BLOCK_PISTON_EXTEND;
            case SAND_TYRANT -> move == CataclysmMove.ULTIMATE ? Sound.ENTITY_WITHER_AMBIENT : Sound.BLOCK_SAND_PLACE;
            case THUNDER_ROC -> move == CataclysmMove.ULTIMATE ? Sound.ITEM_TRIDENT_THUNDER : Sound.ENTITY_BREEZE_INHALE;
            case BLOODMOON_HUNTSMAN -> move == CataclysmMove.ULTIMATE ? Sound.ITEM_CROSSBOW_SHOOT : Sound.ITEM_CROSSBOW_LOADING_END;
            case STRINGMASTER -> move == CataclysmMove.ULTIMATE ? Sound.ENTITY_SKELETON_HORSE_DEATH : Sound.BLOCK_TRIPWIRE_CLICK_ON;
            case NULL_ENGINE -> move == CataclysmMove.ULTIMATE ? Sound.BLOCK_TRIAL_SPAWNER_OMINOUS_ACTIVATE : Sound.ENTITY_SHULKER_TELEPORT;
        };
    }

    /**
     * Routes the move to the type's attack table. Each table assigns its own attack to the same
     * CataclysmMove slot, so a slot number means different attacks for different types.
     */
    private void execute(CataclysmMove move) {
        switch (type) {
            case CHRONO_ARCHIVIST -> executeArchivist(move);
            case GLASS_SERAPH -> executeSeraph(move);
            case IRON_DREADNOUGHT -> executeDreadnought(move);
            case SAND_TYRANT -> executeSandTyrant(move);
            case THUNDER_ROC -> executeRoc(move);
            case BLOODMOON_HUNTSMAN -> executeHuntsman(move);
            case STRINGMASTER -> executeStringmaster(move);
            case NULL_ENGINE -> executeNullEngine(move);
        }
    }

    private void executeArchivist(CataclysmMove move) {
        switch (move) {
            case FIRST -> redactionLine();
            case SECOND -> marginCollapse();
            case THIRD -> footnoteParadox();
            case FOURTH -> forcedRevision();
            case FIFTH -> indexOfAsh();
            case SIXTH -> borrowedSecond();
            case SEVENTH -> palimpsest();
            case EIGHTH -> errataStorm();
            case NINTH -> authorsRevision();
            case ULTIMATE -> closedBook();
        }
    }

    private void executeSeraph(CataclysmMove move) {
        switch (move) {
            case FIRST -> prismaticVerdict();
            case SECOND -> shardwingFan();
            case THIRD -> refractionChoir();
            case FOURTH -> kaleidoscopeWalk();
            case FIFTH -> mirrorMartyr();
            case SIXTH -> roseWindow();
            case SEVENTH -> glassRain();
            case EIGHTH -> spectrumSever();
            case NINTH -> saintsReflection();
            case ULTIMATE -> cathedralOfLight();
        }
    }

    private void executeDreadnought(CataclysmMove move) {
        switch (move) {
            case FIRST -> broadsideZero();
            case SECOND -> siegeMortar();
            case THIRD -> treadline();
            case FOURTH -> boilerPurge();
            case FIFTH -> magneticHarpoon();
            case SIXTH -> shrapnelDeck();
            case SEVENTH -> deadAheadRam();
            case EIGHTH -> suppressionGrid();
            case NINTH -> coreVent();
            case ULTIMATE -> allGunsFire();
        }
    }

    private void executeSandTyrant(CataclysmMove move) {
        switch (move) {
            case FIRST -> duneDevourer();
            case SECOND -> pharaohsStep();
            case THIRD -> scarabWake();
            case FOURTH -> hourglassSentence();
            case FIFTH -> buriedAlive();
            case SIXTH -> mirageProcession();
            case SEVENTH -> quicksandMaw();
            case EIGHTH -> siroccoKnives();
            case NINTH -> tombfall();
            case ULTIMATE -> empireOfDust();
        }
    }

    private void executeRoc(CataclysmMove move) {
        switch (move) {
            case FIRST -> talonbolt();
            case SECOND -> skyhook();
            case THIRD -> thunderPerch();
            case FOURTH -> cycloneHunt();
            case FIFTH -> staticPlumage();
            case SIXTH -> stormNest();
            case SEVENTH -> cloudbreakerDive();
            case EIGHTH -> forkedHorizon();
            case NINTH -> eyeOfUpdraft();
            case ULTIMATE -> heavensBeak();
        }
    }

    private void executeHuntsman(CataclysmMove move) {
        switch (move) {
            case FIRST -> huntersMark();
            case SECOND -> threeBeatExecution();
            case THIRD -> ricochetMoon();
            case FOURTH -> predatorsSidestep();
            case FIFTH -> snareline();
            case SIXTH -> bloodTrail();
            case SEVENTH -> deadeyeSilence();
            case EIGHTH -> houndlessPursuit();
            case NINTH -> moonlitGallows();
            case ULTIMATE -> lastHunt();
        }
    }

    private void executeStringmaster(CataclysmMove move) {
        switch (move) {
            case FIRST -> hookedThread();
            case SECOND -> crossedWires();
            case THIRD -> marionetteStep();
            case FOURTH -> puppetExchange();
            case FIFTH -> boneEnsemble();
            case SIXTH -> curtainCall();
            case SEVENTH -> tangledStage();
            case EIGHTH -> dancingCoffin();
            case NINTH -> severance();
            case ULTIMATE -> grandGuignol();
        }
    }

    private void executeNullEngine(CataclysmMove move) {
        switch (move) {
            case FIRST -> axisDelete();
            case SECOND -> coordinateFold();
            case THIRD -> zeroSumGrid();
            case FOURTH -> impossibleCorner();
            case FIFTH -> vectorReversal();
            case SIXTH -> blackoutCube();
            case SEVENTH -> recursiveRoom();
            case EIGHTH -> nullStep();
            case NINTH -> unrenderedSky();
            case ULTIMATE -> divideByZero();
        }
    }

    /**
     * Runs the base handling first, then applies the Seraph's glass shields or the Dreadnought's
     * plates. Both types are checked with separate ifs, but only one can match the stored type.
     */
    @Override protected void onDamaged(EntityDamageEvent raw) {
        super.onDamaged(raw);
        if (type == CataclysmBossType.GLASS_SERAPH && glassShields > 0 && !phaseTwo) {
            // Integrity is drained by the final damage read before the reduction below, so shields
            // wear at the unreduced rate. Example: 20 final damage drops 38 to 18, and the hit
            // itself is cut to 58 percent.
            glassIntegrity -= raw.getFinalDamage();
            raw.setDamage(raw.getDamage() * 0.58);
            world().spawnParticle(Particle.WAX_ON, boss.getLocation().add(0, 1.5, 0), 28, 2, 2, 2, 0.08);
            // Any overflow beyond the remaining integrity is discarded: a shield at 5 hit for 20
            // breaks, and the next shield starts fresh at 38. The break sound drops in pitch from
            // 1.4 to 1.3 to 1.2 as the count falls.
            if (glassIntegrity <= 0) {
                glassShields--;
                glassIntegrity = 38;
                world().spawnParticle(Particle.EXPLOSION, boss.getLocation(), 5, 2, 2, 2, 0);
                world().playSound(boss.getLocation(), Sound.BLOCK_GLASS_BREAK, 1.8f, 1.2f + glassShields * 0.1f);
            }
        }
        // Plates apply only while some remain and the vent is closed, since ventOpenUntil at or
        // below ticks means closed.
        if (type == CataclysmBossType.IRON_DREADNOUGHT && armorPlates > 0 && ticks >= ventOpenUntil) {
            Player attacker = attacker(raw);
            boolean rear = attacker != null && isBehind(attacker.getLocation());
            // Hits from behind are amplified by 1.35 and hits from the front are cut to 0.38. An
            // attacker of null, such as a non-player source, counts as frontal.
            raw.setDamage(raw.getDamage() * (rear ? 1.35 : 0.38));
            // Unlike the glass branch, this reads final damage after setDamage, so plate wear
            // follows the scaled hit and is weighted 1.7 from behind versus 0.45 from the front.
            plateIntegrity -= rear ? raw.getFinalDamage() * 1.7 : raw.getFinalDamage() * 0.45;
            if (plateIntegrity <= 0) breakArmorPlate();
        }
    }

    /**
     * Resolves the player responsible: the direct damager, or the shooter of a projectile. It
     * returns null for any other damage source.
     */
    private Player attacker(EntityDamageEvent raw) {
        if (!(raw instanceof EntityDamageByEntityEvent event)) return null;
        if (event.getDamager() instanceof Player player) return player;
        return event.getDamager() instanceof org.bukkit.entity.Projectile projectile && projectile.getShooter() instanceof Player player ? player : null;
    }

    /**
     * Tests whether the attacker stands behind the boss on the horizontal plane. A dot product
     * below -0.25 means the angle from the boss's facing exceeds about 104.5 degrees.
     */
    private boolean isBehind(Location attackerLocation) {
        Vector forward = boss.getLocation().getDirection().setY(0);
        // A boss looking nearly straight up or down has almost no horizontal facing, so the test
        // reports not behind rather than normalizing a near-zero vector.
        if (forward.lengthSquared() < 0.01) return false;
        forward.normalize();
        Vector toPlayer = attackerLocation.toVector().subtract(boss.getLocation().toVector()).setY(0);
        // An attacker standing on the boss's own x/z also counts as not behind.
        if (toPlayer.lengthSquared() < 0.01) return false;
        return forward.dot(toPlayer.normalize()) < -0.25;
    }

    /**
     * Removes one plate, clamping at 0 because onPhaseTwo calls this without checking the count,
     * and resets integrity for the next plate. The crumble sound's pitch falls with fewer plates
     * left.
     */
    private void breakArmorPlate() {
        armorPlates = Math.max(0, armorPlates - 1);
        plateIntegrity = 48;
        Location spark = boss.getLocation().add(0, 1.4, 0);
        world().spawnParticle(Particle.BLOCK_CRUMBLE, spark, 170, 3.5, 2, 3.5, 0.14, org.bukkit.Bukkit.createBlockData(Material.IRON_BLOCK));
        world().spawnParticle(Particle.EXPLOSION, spark, 5, 1, 1, 1, 0);
        world().playSound(spark, Sound.ENTITY_IRON_GOLEM_DAMAGE, 2f, 0.55f + armorPlates * 0.08f);
    }

    /**
     * Appends each nearby player's current location and drops the oldest entry beyond ten. At the
     * 8-tick sampling rate, the kept trail spans 72 ticks from oldest to newest. The location is
     * cloned so the stored point does not follow later changes.
     */
    private void recordHistory() {
        for (Player player : nearbyPlayers(64)) {
            Deque<Location> trail = history.computeIfAbsent(player.getUniqueId(), ignored -> new ArrayDeque<>());
            trail.addLast(player.getLocation().clone());
            while (trail.size() > 10) trail.removeFirst();
        }
        // Archives health at the same cadence, which is the baseline authorsRevision heals toward.
        archivedHealth = boss.getHealth();
    }

    /**
     * Returns a copy of the location sampled stepsAgo samples before the newest, clamped to the
     * oldest kept sample. With no trail, it returns the player's current location.
     */
    private Location past(Player player, int stepsAgo) {
        Deque<Location> trail = history.get(player.getUniqueId());
        if (trail == null || trail.isEmpty()) return player.getLocation();
        List<Location> list = new ArrayList<>(trail);
        // Example: with 10 samples, stepsAgo 7 reads index 2; with 3 samples, stepsAgo 7 clamps to
        // index 0.
        return list.get(Math.max(0, list.size() - 1 - stepsAgo)).clone();
    }

    /**
     * Draws 18 parallel slashes, each 44 blocks long, along the target's horizontal facing,
     * stepping 1.65 sideways per slash from offset -14 to 14.05. The shared hit set caps the
     * damage at one 15-point hit per player for the whole attack.
     */
    private void redactionLine() {
        Player target = nearestPlayer(54);
        if (target == null) return;
        Location origin = target.getLocation();
        Vector facing = target.getLocation().getDirection().setY(0);
        // When the target looks almost straight up or down, the flattened facing is near zero, so
        // +x is used instead to keep normalize meaningful.
        if (facing.lengthSquared() < 0.1) facing = new Vector(1, 0, 0);
        Vector forward = facing.normalize();
        // side is forward turned 90 degrees in the horizontal plane, and it spaces the slashes
        // across the lane.
        Vector side = new Vector(-forward.getZ(), 0, forward.getX());
        Set<UUID> hit = new HashSet<>();
        for (int slash = 0; slash < 18; slash++) {
            final int s = slash;
            // The origin and both vectors are fixed at cast time, so the slashes do not follow the
            // target after the attack starts.
            later(slash, () -> {
                double offset = -14 + s * 1.65;
                for (double r = -22; r <= 22; r += 0.55) {
                    Location p = origin.clone().add(forward.clone().multiply(r)).add(side.clone().multiply(offset));
                    world().spawnParticle(s % 2 == 0 ? Particle.WITCH : Particle.ENCHANT, p.add(0, 0.4, 0), 3, 0.08, 0.08, 0.08, 0.01);
                    for (Player victim : playersNear(p, 1.1)) if (hit.add(victim.getUniqueId())) damage(victim, 15.0);
                }
            });
        }
        world().playSound(origin, Sound.BLOCK_ENCHANTMENT_TABLE_USE, 1.8f, 0.45f);
    }

    /**
     * Two walls of ink, at x offsets +18 and -18 from the target's cast position, close inward 1.1
     * per step, with the steps 2 ticks apart, reaching 1.5 on the sixteenth step. Each wall covers
     * z from -14 to 14 and height from 0.2 to 5.
     */
    private void marginCollapse() {
        Player target = nearestPlayer(52);
        if (target == null) return;
        Location c = target.getLocation();
        Set<UUID> hit = new HashSet<>();
        for (int i = 0; i < 16; i++) {
            final int n = i;
            later(i * 2L, () -> {
                double wall = 18 - n * 1.1;
                for (byte side : new byte[]{-1, 1}) {
                    for (double z = -14; z <= 14; z += 0.7) for (double y = 0.2; y <= 5; y += 0.8) {
                        Location p = c.clone().add(wall * side, y, z);
                        world().spawnParticle(Particle.ENCHANT, p, 2, 0.05, 0.05, 0.05, 0);
                        // The knockback x of -side pushes each victim toward the centre line, and
                        // the shared hit set lets only the first wall contact deal the 14 damage.
                        for (Player victim : playersNear(p, 0.9)) if (hit.add(victim.getUniqueId())) { damage(victim, 14.0); victim.setVelocity(new Vector(-side * 0.8, 0.4, 0)); }
                    }
                }
            });
        }
    }

    /**
     * For each nearby player, marks where they stood 2, 5 and 8 samples earlier and detonates
     * those spots 10, 16 and 22 ticks later, so standing on old ground is punished.
     */
    private void footnoteParadox() {
        for (Player player : nearbyPlayers(54)) {
            for (byte step = 2; step <= 8; step += 3) {
                Location old = past(player, step);
                int delay = (step - 2) * 2;
                drawPage(old, 4, 3, Particle.WITCH);
                later(10 + delay, () -> inkBurst(old, 3.5, 10));
            }
        }
    }

    /**
     * Teleports every player within 54 back to the location seven samples earlier, about 56 ticks
     * ago at the 8-tick rate, and deals 8 damage. The line is drawn before the teleport, from the
     * pre-jump position.
     */
    private void forcedRevision() {
        for (Player player : nearbyPlayers(54)) {
            Location from = player.getLocation();
            Location old = past(player, 7);
            particleLine(from.add(0, 1, 0), old.clone().add(0, 1, 0), Particle.ENCHANT, 0.45);
            player.teleport(old);
            damage(player, 8.0);
            world().playSound(old, Sound.ENTITY_ENDERMAN_TELEPORT, 1.2f, 1.7f);
        }
    }

    /**
     * Nine glyphs spiral outward from the boss's cast position, one every 3 ticks. Each turns
     * 2.39996 rad from the previous and sits at radius 5 + 1.6n, from 5 out to 17.8. Each glyph
     * bursts for 9 damage 5 ticks after it appears.
     */
    private void indexOfAsh() {
        Location c = boss.getLocation();
        for (int i = 0; i < 9; i++) {
            final int n = i;
            later(i * 3L, () -> {
                double angle = n * 2.39996;
                Location center = c.clone().add(Math.cos(angle) * (5 + n * 1.6), 0, Math.sin(angle) * (5 + n * 1.6));
                drawGlyph(center, 2.5 + n * 0.12, n);
                later(5, () -> inkBurst(center, 2.8, 9.0));
            });
        }
    }

    /**
     * Heavily slows every player within 46 for 28 ticks while the boss's AI is off. After 30 ticks
     * the AI is restored and the boss is launched at the nearest player, with an ink burst around
     * it 8 ticks later.
     */
    private void borrowedSecond() {
        for (Player player : nearbyPlayers(46)) {
            player.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, 28, 8));
            world().spawnParticle(Particle.ENCHANT, player.getLocation(), 90, 1.5, 2.4, 1.5, 0.08);
        }
        boss.setAI(false);
        world().playSound(boss.getLocation(), Sound.BLOCK_AMETHYST_BLOCK_RESONATE, 1.8f, 0.4f);
        later(30, () -> {
            boss.setAI(true);
            Player player = nearestPlayer(52);
            // AI is re-enabled before this check, so the boss never stays frozen even when no
            // target is found.
            if (player == null) return;
            Vector rush = player.getLocation().toVector().subtract(boss.getLocation().toVector()).normalize();
            boss.setVelocity(rush.multiply(1.25));
            later(8, () -> inkBurst(boss.getLocation(), 5.0, 15.0));
        });
    }

    /**
     * Bursts at the locations 1, 3 and 5 samples back, after delays of 2, 6 and 10 ticks, each
     * dealing 7 damage within 2.7.
     */
    private void palimpsest() {
        for (Player player : nearbyPlayers(54)) {
            for (byte step = 1; step <= 6; step += 2) {
                Location old = past(player, step);
                later(step * 2, () -> { drawPage(old, 5, 4, Particle.ENCHANT); inkBurst(old, 2.7, 7.0); });
            }
        }
    }

    /**
     * Drops seven alternating white and black concrete debris per player, one every 3 ticks. The
     * drop point is computed when each piece fires, so it tracks the player's movement.
     */
    private void errataStorm() {
        for (Player player : nearbyPlayers(55)) {
            for (int i = 0; i < 7; i++) {
                final int n = i;
                later(i * 3L, () -> {
                    Location p = player.getLocation().clone().add(Math.sin(n * 4.1) * 6, 12, Math.cos(n * 3.2) * 6);
                    spawnDebris(p, org.bukkit.Bukkit.createBlockData(n % 2 == 0 ? Material.WHITE_CONCRETE : Material.BLACK_CONCRETE), new Vector(0, -0.9, 0), 10);
                    world().spawnParticle(Particle.ENCHANT, p, 35, 1.0, 1.0, 1.0, 0.05);
                });
            }
        }
    }

    /**
     * Heals to the archived health plus 35, capped at maximum health, and never lowers health.
     * Example: with max 600 and archive 400, current 350 becomes 435, while current 450 stays at
     * 450.
     */
    private void authorsRevision() {
        double restored = Math.min(maxHealth(), Math.max(boss.getHealth(), archivedHealth + 35));
        boss.setHealth(restored);
        Location c = boss.getLocation();
        drawClock(c.add(0, 5, 0), 10, -ticks * 0.12);
        world().spawnParticle(Particle.TOTEM_OF_UNDYING, c, 260, 6, 4, 6, 0.12);
        world().playSound(c, Sound.ITEM_TOTEM_USE, 1.7f, 0.75f);
        for (Player player : nearbyPlayers(50)) {
            Location old = past(player, 4);
            particleLine(player.getLocation(), old, Particle.WITCH, 0.55);
        }
    }

    /**
     * Four ink walls, two per axis, close around the target's cast position (or the boss's if no
     * target) from 22 to 3.1 blocks over 22 ticks. Each wall spans 36 blocks and rises to height
     * 7.
     */
    private void closedBook() {
        Player target = nearestPlayer(56);
        Location c = target == null ? boss.getLocation() : target.getLocation();
        Set<UUID> hit = new HashSet<>();
        for (int ring = 0; ring < 22; ring++) {
            final int n = ring;
            later(ring, () -> {
                double radius = 22.0 - n * 0.9;
                for (int axis = 0; axis < 2; axis++) for (byte side : new byte[]{-1, 1}) {
                    for (double t = -18; t <= 18; t += 0.75) for (double y = 0.2; y <= 7; y += 0.85) {
                        Location p = axis == 0 ? c.clone().add(radius * side, y, t) : c.clone().add(t, y, radius * side);
                        world().spawnParticle(axis == 0 ? Particle.ENCHANT : Particle.WITCH, p, 2, 0.05, 0.05, 0.05, 0);
                        // The shared hit set allows one 18-damage wall hit per player. The final
                        // burst at tick 24 is separate, so a player can take both.
                        for (Player victim : playersNear(p, 0.85)) if (hit.add(victim.getUniqueId())) damage(victim, 18.0);
                    }
                }
            });
        }
        later(24, () -> inkBurst(c, 7.0, 19.0));
    }

    /**
     * Fires three bent beams from the boss's eye to points beside and above the target, then down
     * to near the target. Each damageBeam keeps its own hit set, so a player crossing several
     * segments is hit by each one.
     */
    private void prismaticVerdict() {
        Player target = nearestPlayer(58);
        if (target == null) return;
        Location eye = boss.getEyeLocation();
        Location targetEye = target.getEyeLocation();
        for (int beam = -1; beam <= 1; beam++) {
            Location end = targetEye.clone().add(beam * 5, 4 + Math.abs(beam) * 2, beam * -3);
            damageBeam(eye, end, Particle.END_ROD, 1.0, 9.0);
            damageBeam(end, targetEye.clone().add(beam * 3, -1, -beam * 2), beam == 0 ? Particle.WAX_ON : Particle.END_ROD, 1.25, 12.0);
        }
        world().playSound(eye, Sound.BLOCK_AMETHYST_BLOCK_RESONATE, 1.8f, 1.45f);
    }

    /**
     * Seventeen shards fan out ±0.88 rad around the boss's horizontal facing with slight vertical
     * waves. Each waits |slot| ticks, so the centre shard leaves first and the outer ones last.
     */
    private void shardwingFan() {
        Location eye = boss.getEyeLocation();
        Vector front = boss.getLocation().getDirection().setY(0);
        // Falls back to +x when the boss looks straight up or down, since a flat zero facing
        // cannot be normalized.
        if (front.lengthSquared() < 0.1) front = new Vector(1, 0, 0);
        front.normalize();
        for (int slot = -8; slot <= 8; slot++) {
            final Vector dir = rotateY(front, slot * 0.11).setY(Math.sin(slot * 0.22) * 0.12).normalize();
            later(Math.abs(slot), () -> travelingShard(eye, dir, 20, 10.0));
        }
    }

    /**
     * Six nodes on a hexagon of radius 11, eight above the boss, are joined i to i+2, which draws
     * two triangles. Each node then drops a 10-damage light column straight down 11 blocks, one
     * every 3 ticks.
     */
    private void refractionChoir() {
        Location center = boss.getLocation().add(0, 8, 0);
        List<Location> nodes = new ArrayList<>();
        for (int i = 0; i < 6; i++) {
            double angle = i * Math.PI / 3;
            nodes.add(center.clone().add(Math.cos(angle) * 11, Math.sin(angle * 2) * 3, Math.sin(angle) * 11));
        }
        for (int i = 0; i < nodes.size(); i++) {
            Location node = nodes.get(i);
            particleLine(node, nodes.get((i + 2) % nodes.size()), Particle.END_ROD, 0.38);
            Location ground = node.clone().add(0, -11, 0);
            later(i * 3, () -> lightColumn(node, ground, 10.0));
        }
    }

    /**
     * The boss teleports nine times, 3 ticks apart, around the target's cast position. It turns
     * 2π/3 plus 0.32 rad each hop, cycles its distance through 6, 8.5 and 11, and alternates
     * height between 4 and 7. It bursts on the third, sixth and ninth hop.
     */
    private void kaleidoscopeWalk() {
        Player target = nearestPlayer(58);
        if (target == null) return;
        Location base = target.getLocation();
        for (int step = 0; step < 9; step++) {
            final int n = step;
            later(step * 3L, () -> {
                double angle = n * Math.PI * 2 / 3 + n * 0.32;
                double dist = 6 + n % 3 * 2.5;
                Location dest = base.clone().add(Math.cos(angle) * dist, 4 + n % 2 * 3, Math.sin(angle) * dist);
                particleLine(boss.getLocation(), dest, n % 2 == 0 ? Particle.END_ROD : Particle.WAX_ON, 0.35);
                boss.teleport(dest);
                if (n % 3 == 2) crystalBurst(dest, 3.4, 10.0);
            });
        }
    }

    /**
     * Places eight glass displays on a radius-9 ring around the target. The display with index i
     * is removed early at 14 + 2i ticks with a 9-damage burst, well before its 48-tick lifetime.
     */
    private void mirrorMartyr() {
        Player target = nearestPlayer(54);
        Location c = target == null ? boss.getLocation() : target.getLocation();
        for (int i = 0; i < 8; i++) {
            double angle = i * Math.PI / 4;
            Location slot = c.clone().add(Math.cos(angle) * 9, 1.5, Math.sin(angle) * 9);
            BlockDisplay prism = spawnDisplay(slot, i % 2 == 0 ? Material.GLASS : Material.TINTED_GLASS, 48);
            drawPrism(slot, 2.3);
            // isValid guards against the display having already been removed before this runs.
            later(14 + i * 2, () -> { if (prism.isValid()) prism.remove(); crystalBurst(slot, 3.0, 9.0); });
        }
    }

    /**
     * Hangs a rose window 9 blocks above the target, in an upright plane. Its twelve rim points
     * each drop a light column to a ground ring of radius 9, one column every 2 ticks.
     */
    private void roseWindow() {
        Player target = nearestPlayer(55);
        Location c = target == null ? boss.getLocation() : target.getLocation();
        Location windowCenter = c.clone().add(0, 9, 0);
        drawRoseWindow(windowCenter, 10);
        for (int petal = 0; petal < 12; petal++) {
            double angle = petal * Math.PI / 6;
            Location top = windowCenter.clone().add(Math.cos(angle) * 10, Math.sin(angle) * 10, 0);
            Location ground = c.clone().add(Math.cos(angle) * 9, 0, Math.sin(angle) * 9);
            later(petal * 2, () -> lightColumn(top, ground, 9.0));
        }
    }

    /**
     * Each player within 56 receives nine falling glass or amethyst debris, one every 2 ticks,
     * placed around their location at the moment each piece falls and 13 to 15 above it.
     */
    private void glassRain() {
        for (Player player : nearbyPlayers(56)) {
            for (int i = 0; i < 9; i++) {
                final int n = i;
                later(i * 2L, () -> {
                    Location top = player.getLocation().clone().add(Math.sin(n * 4.3) * 7, 13 + n % 3, Math.cos(n * 3.7) * 7);
                    spawnDebris(top, org.bukkit.Bukkit.createBlockData(n % 2 == 0 ? Material.GLASS : Material.AMETHYST_BLOCK), new Vector(0.08 * Math.sin(n), -1, 0.08 * Math.cos(n)), 10);
                    particleLine(top, top.clone().add(0, -13, 0), Particle.WAX_ON, 0.55);
                });
            }
        }
    }

    /**
     * Seven beams, 3 ticks apart, start from the boss's eye shifted 2n sideways. Each runs 48
     * blocks toward where the target stood at cast, drifting 1.3n sideways, so the outer lanes
     * splay apart.
     */
    private void spectrumSever() {
        Player target = nearestPlayer(58);
        if (target == null) return;
        Vector forward = safeOutward(boss.getLocation(), target.getLocation());
        // The perpendicular of forward in the horizontal plane, used to spread the lanes.
        Vector side = new Vector(-forward.getZ(), 0, forward.getX());
        for (int slot = -3; slot <= 3; slot++) {
            final int n = slot;
            later((slot + 3) * 3L, () -> {
                Location o = boss.getEyeLocation().add(side.clone().multiply(n * 2));
                damageBeam(o, o.clone().add(forward.clone().multiply(48)).add(side.clone().multiply(n * 1.3)), n % 2 == 0 ? Particle.END_ROD : Particle.WAX_ON, 1.05, 11.0);
            });
        }
    }

    /**
     * Raises four mirrors around each player's cast position, one every 5 ticks, each firing an
     * 8-damage beam at the player's current eye.
     */
    private void saintsReflection() {
        for (Player player : nearbyPlayers(54)) {
            Location center = player.getLocation();
            for (int i = 0; i < 4; i++) {
                final int n = i;
                later(i * 5L, () -> {
                    // The mirror positions work out to (+5, 2, +6), (-7, 3, +6), (+9, 4, -6) and
                    // (-11, 5, -6) relative to where the player stood.
                    Location mirror = center.clone().add((n % 2 == 0 ? 1 : -1) * (5 + n * 2), 2 + n, (n < 2 ? 1 : -1) * 6);
                    drawPrism(mirror, 2.0);
                    damageBeam(mirror, player.getEyeLocation(), Particle.END_ROD, 0.9, 8.0);
                });
            }
        }
    }

    /**
     * Eleven lanes 3 apart, fired 2 ticks apart from one side to the other, each drop seven light
     * columns 6 apart. Columns fall from a height of 15 - |lane|, so the middle is tallest. At
     * tick 26, every player returned by nearbyPlayers(17) takes 19 damage.
     */
    private void cathedralOfLight() {
        Location center = boss.getLocation();
        for (int lane = -5; lane <= 5; lane++) {
            final int l = lane;
            later((lane + 5) * 2L, () -> {
                for (int depth = -3; depth <= 3; depth++) {
                    Location ground = center.clone().add(l * 3, 0, depth * 6);
                    lightColumn(ground.clone().add(0, 15 - Math.abs(l), 0), ground, 9.0);
                }
            });
        }
        later(26, () -> {
            drawRoseWindow(center.clone().add(0, 10, 0), 16);
            for (Player player : nearbyPlayers(17)) damage(player, 19.0);
        });
    }

    /**
     * Nine cannon shots, 2 ticks apart, leave from muzzles 1.3 apart. They aim at the target's
     * current location shifted 2.4 per slot, so the spread widens toward the target.
     */
    private void broadsideZero() {
        Player target = nearestPlayer(58);
        if (target == null) return;
        Vector forward = safeOutward(boss.getLocation(), target.getLocation());
        Vector side = new Vector(-forward.getZ(), 0, forward.getX());
        for (int slot = -4; slot <= 4; slot++) {
            final int n = slot;
            later((slot + 4) * 2L, () -> cannonShot(boss.getEyeLocation().add(side.clone().multiply(n * 1.3)), target.getLocation().clone().add(side.clone().multiply(n * 2.4)), 12.0));
        }
    }

    /**
     * Places six fixed landing spots around each player at cast time, marked immediately with
     * crosshairs, and calls the mortars every 5 ticks. Each mortar hits 9 ticks after its call.
     */
    private void siegeMortar() {
        for (Player player : nearbyPlayers(58)) {
            for (int i = 0; i < 6; i++) {
                int n = i;
                Location target = player.getLocation().clone().add(Math.sin(n * 4.2) * 7, 0, Math.cos(n * 3.4) * 7);
                drawCrosshair(target, 2.8, Particle.ELECTRIC_SPARK);
                later(n * 5L, () -> mortar(target, 13.0));
            }
        }
    }

    /**
     * A tread advances 1.35 blocks per tick for 24 ticks, reaching 32.4 blocks, along the
     * cast-time direction to the target. Each step paints an iron strip, restored after 90 ticks,
     * and deals an 8-damage metal impact.
     */
    private void treadline() {
        Player target = nearestPlayer(54);
        if (target == null) return;
        Location origin = boss.getLocation();
        Vector direction = safeOutward(origin, target.getLocation());
        for (int step = 1; step <= 24; step++) {
            final int n = step;
            later(step, () -> {
                Location tread = origin.clone().add(direction.clone().multiply(n * 1.35));
                paintStrip(tread, direction, 3, Material.IRON_BLOCK, 90L);
                metalImpact(tread, 2.3, 8.0);
            });
        }
    }

    /**
     * Vents a widening cone behind the boss's cast-time facing for 22 ticks, reaching from 2 to
     * 15.65 blocks. With no hit set, a player inside takes 8 damage and fire on every tick they
     * remain.
     */
    private void boilerPurge() {
        Vector back = boss.getLocation().getDirection().setY(0).normalize().multiply(-1);
        Location c = boss.getLocation().add(0, 1.2, 0);
        for (int step = 0; step < 22; step++) {
            final int n = step;
            later(step, () -> {
                double reach = 2 + n * 0.65;
                Location mouth = c.clone().add(back.clone().multiply(reach));
                world().spawnParticle(n % 2 == 0 ? Particle.LARGE_SMOKE : Particle.FLAME, mouth, 55, reach * 0.35, 1.4, reach * 0.35, 0.1);
                for (Player victim : playersNear(mouth, 2.8 + reach * 0.12)) { damage(victim, 8.0); victim.setFireTicks(55); }
            });
        }
        world().playSound(c, Sound.BLOCK_FIRE_EXTINGUISH, 2f, 0.45f);
    }

    /**
     * Shows the line first, then 5 ticks later yanks the target toward the boss at speed 1.7 and
     * deals 10 damage. Replacing y with 0.25 before normalizing keeps a slight lift: a boss 10
     * blocks east gives roughly (0.99, 0.025, 0) × 1.7.
     */
    private void magneticHarpoon() {
        Player target = nearestPlayer(60);
        if (target == null) return;
        particleLine(boss.getEyeLocation(), target.getEyeLocation(), Particle.ELECTRIC_SPARK, 0.35);
        later(5, () -> {
            Vector pull = boss.getLocation().toVector().subtract(target.getLocation().toVector()).setY(0.25);
            if (pull.lengthSquared() > 0.1) target.setVelocity(pull.normalize().multiply(1.7));
            damage(target, 10.0);
            world().playSound(target.getLocation(), Sound.ITEM_TRIDENT_RETURN, 1.7f, 0.6f);
        });
    }

    /**
     * Twenty-four shards leave 15 degrees apart. The vertical tilt cycles through -0.06, 0.02,
     * 0.10, 0.18 and 0.26 with i % 5, and firing is staggered over four ticks with i % 4.
     */
    private void shrapnelDeck() {
        Location origin = boss.getEyeLocation();
        for (int i = 0; i < 24; i++) {
            double angle = i * Math.PI * 2 / 24;
            double y = 0.10 + ((i % 5) - 2) * 0.08;
            Vector velocity = new Vector(Math.cos(angle), y, Math.sin(angle)).normalize();
            later(i % 4, () -> travelingMetal(origin, velocity, 16, 7.0));
        }
    }

    /**
     * Launches the boss toward the target, then checks a radius of 4.2 around the boss's current
     * position for 20 ticks. There is no hit set, so a player in contact takes 17 damage and is
     * flung along the ram direction on each of those ticks.
     */
    private void deadAheadRam() {
        Player target = nearestPlayer(58);
        if (target == null) return;
        Vector direction = safeOutward(boss.getLocation(), target.getLocation());
        boss.setVelocity(direction.clone().multiply(1.35).setY(0.12));
        for (int tick = 0; tick < 20; tick++) later(tick, () -> {
            Location c = boss.getLocation();
            world().spawnParticle(Particle.DUST_PLUME, c, 40, 3, 0.7, 3, 0.08);
            for (Player victim : playersNear(c, 4.2)) { damage(victim, 17.0); victim.setVelocity(direction.clone().multiply(1.5).setY(0.85)); }
        });
    }

    /**
     * Nine lanes parallel to x, each 44 blocks long and 3.4 apart in z, are warned with sparks and
     * then beamed 4 ticks later, sweeping across the target's cast position 3 ticks apart.
     */
    private void suppressionGrid() {
        Player target = nearestPlayer(58);
        Location c = target == null ? boss.getLocation() : target.getLocation();
        for (int lane = -4; lane <= 4; lane++) {
            final int n = lane;
            later((lane + 4) * 3L, () -> {
                Location left = c.clone().add(-22, 0.4, n * 3.4);
                Location right = c.clone().add(22, 0.4, n * 3.4);
                particleLine(left, right, Particle.ELECTRIC_SPARK, 0.45);
                later(4, () -> damageBeam(left, right, Particle.LARGE_SMOKE, 1.2, 11.0));
            });
        }
    }

    /**
     * Opens the vent for 100 ticks, which switches off plate damage reduction and the smoke
     * visual, and shoves players within 12 outward with 8 damage.
     */
    private void coreVent() {
        ventOpenUntil = ticks + 100;
        Location c = boss.getLocation().add(0, 1.6, 0);
        world().spawnParticle(Particle.FLAME, c, 320, 4, 3, 4, 0.16);
        world().spawnParticle(Particle.ELECTRIC_SPARK, c, 180, 3, 2, 3, 0.13);
        world().playSound(c, Sound.BLOCK_RESPAWN_ANCHOR_DEPLETE, 2f, 0.55f);
        for (Player player : nearbyPlayers(12)) { player.setVelocity(safeOutward(c, player.getLocation()).multiply(1.2).setY(0.65)); damage(player, 8.0); }
    }

    /**
     * Opens the vent first, so the plates stay down for the whole barrage. Twelve guns 30 degrees
     * apart each fire a traveling shell and a mortar 14 blocks out, and a radius-10, 19-damage
     * blast follows at tick 28.
     */
    private void allGunsFire() {
        coreVent();
        Location origin = boss.getLocation();
        for (int gun = 0; gun < 12; gun++) {
            final double angle = gun * Math.PI * 2 / 12;
            later(gun * 2, () -> {
                Vector shell = new Vector(Math.cos(angle), 0.18, Math.sin(angle));
                travelingMetal(origin.clone().add(0, 2, 0), shell, 24, 9.0);
                mortar(origin.clone().add(shell.clone().multiply(14)), 11.0);
            });
        }
        later(28, () -> metalImpact(origin, 10.0, 19.0));
    }

    /**
     * Sends one dune wave of half-width 13 from the boss toward the target, dealing 14 damage once
     * per player.
     */
    private void duneDevourer() {
        Player target = nearestPlayer(56);
        if (target == null) return;
        Vector direction = safeOutward(boss.getLocation(), target.getLocation());
        travelingDune(boss.getLocation(), direction, 20, 13.0, 14.0);
    }

    /**
     * Ten footprints stride along z from -10 to 11.6 around the target, swaying up to 6 blocks on
     * x. Each bursts for 9 damage starting 8 ticks in, 3 ticks apart.
     */
    private void pharaohsStep() {
        Player target = nearestPlayer(54);
        if (target == null) return;
        Location c = target.getLocation();
        for (int i = 0; i < 10; i++) {
            final int n = i;
            Location footprint = c.clone().add(Math.sin(n * 0.9) * 6, 0, n * 2.4 - 10);
            drawFootprint(footprint, n % 2 == 0);
            later(n * 3L + 8, () -> sandBurst(footprint, 2.8, 9.0));
        }
    }

    /**
     * Seven scarab lanes fan out in steps of 0.16 rad, from -0.48 to 0.48. Each lane reads the
     * target's current position when it fires, so later lanes aim at where the target has moved.
     */
    private void scarabWake() {
        Player target = nearestPlayer(54);
        if (target == null) return;
        Location start = boss.getLocation();
        for (int lane = 0; lane < 7; lane++) {
            final int n = lane;
            later(lane * 3L, () -> {
                Vector dir = rotateY(safeOutward(start, target.getLocation()), (n - 3) * 0.16);
                travelingScarab(start, dir, n);
            });
        }
    }

    /**
     * Stacks rings 0.35 higher each tick for 24 ticks. The radius |4.2 - y/2| + 0.6 shrinks from
     * 4.8 at the base to about 0.78 at the top height of 8.05. The last ring triggers a radius-5,
     * 16-damage burst.
     */
    private void hourglassSentence() {
        Player target = nearestPlayer(56);
        if (target == null) return;
        Location c = target.getLocation();
        for (int step = 0; step < 24; step++) {
            final int n = step;
            later(step, () -> {
                double y = n * 0.35;
                double radius = Math.abs(4.2 - y * 0.5) + 0.6;
                particleRing(c.clone().add(0, y, 0), radius, n % 2 == 0 ? Particle.ASH : Particle.DUST_PLUME, 72);
                if (n == 23) sandBurst(c, 5.0, 16.0);
            });
        }
    }

    /**
     * Drops five expanding rings of seven sand blocks from 11 above each player's cast position,
     * one ring every 5 ticks, with radius growing from 2 to 6.
     */
    private void buriedAlive() {
        for (Player player : nearbyPlayers(52)) {
            Location c = player.getLocation();
            for (int pillar = 0; pillar < 5; pillar++) {
                final int n = pillar;
                later(pillar * 5L, () -> {
                    for (int i = 0; i < 7; i++) {
                        double angle = i * Math.PI * 2 / 7 + n * 0.3;
                        Location p = c.clone().add(Math.cos(angle) * (2 + n), 11, Math.sin(angle) * (2 + n));
                        spawnDebris(p, org.bukkit.Bukkit.createBlockData(i % 2 == 0 ? Material.SAND : Material.CUT_SANDSTONE), new Vector(0, -1, 0), 9);
                    }
                });
            }
        }
    }

    /**
     * Eight sandstone idols stand on a radius-10 ring around the target. The idol with index i
     * draws a line to the target's eye after 3i ticks, the even-indexed ones also burst for 7
     * damage at the target's current spot, and all idols are removed at tick 38.
     */
    private void mirageProcession() {
        Player target = nearestPlayer(56);
        if (target == null) return;
        Location c = target.getLocation();
        for (int i = 0; i < 8; i++) {
            final int n = i;
            double angle = i * Math.PI / 4;
            Location mirage = c.clone().add(Math.cos(angle) * 10, 0, Math.sin(angle) * 10);
            // add mutates mirage, so the tracer lines start from the idol's raised position one
            // block up.
            BlockDisplay idol = spawnDisplay(mirage.add(0, 1, 0), Material.CHISELED_SANDSTONE, 55);
            later(i * 3L, () -> {
                particleLine(mirage, target.getEyeLocation(), Particle.ASH, 0.45);
                if (n % 2 == 0) sandBurst(target.getLocation(), 2.5, 7.0);
            });
            later(38, idol::remove);
        }
    }

    /**
     * Paints a radius-9 quicksand field, restored after 130 ticks. For 30 ticks it drags players
     * within 10 toward the centre at 0.25 and slows them. Only players still within 10 on the last
     * tick take 15 damage.
     */
    private void quicksandMaw() {
        Player target = nearestPlayer(54);
        if (target == null) return;
        Location c = target.getLocation();
        paintQuicksand(c, 9, 130L);
        for (int tick = 0; tick < 30; tick++) {
            final int n = tick;
            later(tick, () -> {
                // The ring shrinks 0.24 per tick, from 9 down to 2.04 on the final tick, and never
                // goes below 1.
                double radius = Math.max(1.0, 9.0 - n * 0.24);
                particleRing(c, radius, Particle.DUST_PLUME, 82);
                for (Player player : playersNear(c, 10)) {
                    Vector inward = c.toVector().subtract(player.getLocation().toVector()).setY(-0.2);
                    if (inward.lengthSquared() > 0.1) player.setVelocity(inward.normalize().multiply(0.25));
                    player.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, 25, 2));
                    if (n == 29) damage(player, 15.0);
                }
            });
        }
    }

    /**
     * Eleven sand blades leave the boss's eye 2 ticks apart, spread 0.09 rad apart for a ±0.45
     * fan, centred on the target's cast-time direction.
     */
    private void siroccoKnives() {
        Player target = nearestPlayer(58);
        if (target == null) return;
        Vector forward = safeOutward(boss.getLocation(), target.getLocation());
        for (int slot = -5; slot <= 5; slot++) {
            final int n = slot;
            later((slot + 5) * 2L, () -> travelingSirocco(boss.getEyeLocation(), rotateY(forward, n * 0.09), n));
        }
    }

    /**
     * Marks five tombs around each player, 4 blocks apart on x. Each tomb drops a stack of four
     * sandstone debris from 15 above and bursts for 13 damage 9 ticks after the drop.
     */
    private void tombfall() {
        for (Player player : nearbyPlayers(56)) {
            for (int tomb = 0; tomb < 5; tomb++) {
                final int n = tomb;
                Location c = player.getLocation().clone().add((n - 2) * 4, 0, Math.sin(n * 3) * 5);
                drawPyramidMark(c, 4.0 + n * 0.4);
                later(n * 5L, () -> {
                    Location top = c.clone().add(0, 15, 0);
                    // The offsets (i%2, i/2, i%2) place the four debris blocks at (0,0,0),
                    // (1,0,1), (0,1,0) and (1,1,1).
                    for (int i = 0; i < 4; i++) spawnDebris(top.clone().add(i % 2, i / 2, i % 2), org.bukkit.Bukkit.createBlockData(Material.CHISELED_SANDSTONE), new Vector(0, -1.05, 0), 12);
                    later(9, () -> sandBurst(c, 4.0, 13.0));
                });
            }
        }
    }

    /**
     * Blinds players within 34, then sends five dune waves 7 ticks apart. They start from x
     * offsets -24 to -8 and z -20 and head roughly along +z, each turned 0.18 rad further. At tick
     * 34 a radius-14 quicksand field and a radius-12, 19-damage burst land on the boss's cast
     * position.
     */
    private void empireOfDust() {
        Location c = boss.getLocation();
        world().spawnParticle(Particle.ASH, c.clone().add(0, 8, 0), 1100, 28, 10, 28, 0.12);
        world().playSound(c, Sound.ENTITY_WITHER_AMBIENT, 2f, 0.45f);
        nearbyPlayers(34).forEach(player -> player.addPotionEffect(new PotionEffect(PotionEffectType.DARKNESS, 80, 0)));
        for (int wave = 0; wave < 5; wave++) {
            final int n = wave;
            later(wave * 7L, () -> travelingDune(c.clone().add(-24 + n * 4, 0, -20), rotateY(new Vector(0, 0, 1), n * 0.18), 20, 17.0, 11.0));
        }
        later(34, () -> {
            paintQuicksand(c, 14, 160L);
            sandBurst(c, 12.0, 19.0);
        });
    }

    /**
     * Draws three bolts from 5 above the boss to spots beside the target and strikes them 0, 4 and
     * 8 ticks later for 12 damage within 3.2.
     */
    private void talonbolt() {
        Player target = nearestPlayer(62);
        if (target == null) return;
        Location sky = boss.getLocation().add(0, 5, 0);
        for (int bolt = -1; bolt <= 1; bolt++) {
            Location ground = target.getLocation().add(bolt * 2.4, 0, -bolt * 1.6);
            drawLightningBranch(sky, ground, 7);
            later((bolt + 1) * 4, () -> lightningImpact(ground, 3.2, 12.0));
        }
    }

    /**
     * Launches the target upward, then adds 0.07 lift each tick for 18 ticks while they stay valid
     * within 72. At tick 22 it slams them down at -2 with 11 damage.
     */
    private void skyhook() {
        Player target = nearestPlayer(58);
        if (target == null) return;
        Location c = target.getLocation();
        particleLine(boss.getLocation(), c, Particle.GUST, 0.38);
        target.setVelocity(new Vector(0, 1.65, 0));
        for (int tick = 0; tick < 18; tick++) later(tick, () -> {
            if (!validVictim(target, 72)) return;
            world().spawnParticle(Particle.ELECTRIC_SPARK, target.getLocation(), 16, 0.8, 1, 0.8, 0.04);
            target.setVelocity(target.getVelocity().add(new Vector(0, 0.07, 0)));
        });
        later(22, () -> {
            if (validVictim(target, 72)) {
                target.setVelocity(new Vector(0, -2.0, 0));
                damage(target, 11.0);
                world().playSound(target.getLocation(), Sound.ENTITY_BREEZE_WIND_BURST, 1.5f, 0.55f);
            }
        });
    }

    /**
     * Five perches on a radius-11 pentagon around the target are linked i to i+2, which traces a
     * pentagram. Each perch is struck 5 ticks after the previous one for 10 damage.
     */
    private void thunderPerch() {
        Player target = nearestPlayer(60);
        Location center = target == null ? boss.getLocation() : target.getLocation();
        List<Location> perches = new ArrayList<>();
        for (int i = 0; i < 5; i++) {
            double angle = i * Math.PI * 2 / 5;
            Location perch = center.clone().add(Math.cos(angle) * 11, 0, Math.sin(angle) * 11);
            perches.add(perch);
            spawnDisplay(perch.clone().add(0, 1, 0), i % 2 == 0 ? Material.COPPER_BLOCK : Material.LIGHTNING_ROD, 90);
            world().spawnParticle(Particle.ELECTRIC_SPARK, perch, 70, 1.5, 3, 1.5, 0.08);
        }
        for (int i = 0; i < perches.size(); i++) {
            Location from = perches.get(i);
            Location to = perches.get((i + 2) % perches.size());
            particleLine(from.clone().add(0, 2, 0), to.clone().add(0, 2, 0), Particle.ELECTRIC_SPARK, 0.5);
            later(i * 5, () -> lightningImpact(from, 3.4, 10.0));
        }
    }

    /**
     * Teleports the boss every tick for 34 ticks along a spiral around the target's cast position,
     * turning 0.48 rad and shrinking from radius 13 to 5.74. On ticks 7, 15, 23 and 31 it strikes
     * near the centre for 8 damage.
     */
    private void cycloneHunt() {
        Player target = nearestPlayer(60);
        if (target == null) return;
        Location center = target.getLocation();
        for (int tick = 0; tick < 34; tick++) {
            final int n = tick;
            later(tick, () -> {
                double angle = n * 0.48;
                double radius = 13 - n * 0.22;
                Location dest = center.clone().add(Math.cos(angle) * radius, 6 + Math.sin(angle * 2) * 3, Math.sin(angle) * radius);
                particleLine(boss.getLocation(), dest, Particle.GUST, 0.8);
                boss.teleport(dest);
                if (n % 8 == 7) {
                    drawLightningBranch(dest, center, 5);
                    lightningImpact(center.clone().add(Math.sin(n) * 4, 0, Math.cos(n) * 4), 3.0, 8.0);
                }
            });
        }
    }

    /**
     * Twenty-eight quills leave at 360/28 degree spacing, with a tilt of -0.12 to 0.12 and a
     * launch stagger both taken from quill % 5.
     */
    private void staticPlumage() {
        Location c = boss.getLocation().add(0, 2, 0);
        for (int quill = 0; quill < 28; quill++) {
            double angle = quill * Math.PI * 2 / 28;
            Vector velocity = new Vector(Math.cos(angle), ((quill % 5) - 2) * 0.06, Math.sin(angle));
            later(quill % 5, () -> travelingFeather(c, velocity, 18, 7.0));
        }
    }

    /**
     * Twelve clouds with spacing 2.39996 rad and radii of 2, 5, 8 and 11 (cycled by i % 4) each
     * drop a bolt 6 blocks down, one every 2 ticks.
     */
    private void stormNest() {
        Player target = nearestPlayer(58);
        Location center = target == null ? boss.getLocation() : target.getLocation();
        for (int i = 0; i < 12; i++) {
            double angle = i * 2.39996;
            double radius = 2 + i % 4 * 3;
            Location cloud = center.clone().add(Math.cos(angle) * radius, 4 + i % 3, Math.sin(angle) * radius);
            world().spawnParticle(Particle.CLOUD, cloud, 90, 2.4, 1.2, 2.4, 0.07);
            later(i * 2, () -> {
                drawLightningBranch(cloud, cloud.clone().add(0, -6, 0), 4);
                lightningImpact(cloud.clone().add(0, -6, 0), 2.5, 8.0);
            });
        }
    }

    /**
     * Teleports the boss 18 blocks above the target. Six ticks later it dives at the target's
     * then-current position at speed 2.1, and at tick 20 it blasts radius 7.5 for 17 damage
     * wherever the boss has ended up.
     */
    private void cloudbreakerDive() {
        Player target = nearestPlayer(64);
        if (target == null) return;
        Location high = target.getLocation().add(0, 18, 0);
        boss.teleport(high);
        drawBirdSilhouette(high, 11);
        world().spawnParticle(Particle.CLOUD, high, 180, 5, 2, 5, 0.12);
        later(6, () -> {
            Vector dive = target.getLocation().toVector().subtract(boss.getLocation().toVector()).normalize().multiply(2.1);
            boss.setVelocity(dive);
        });
        for (int tick = 7; tick < 20; tick++) later(tick, () -> world().spawnParticle(Particle.ELECTRIC_SPARK, boss.getLocation(), 35, 2, 2, 2, 0.09));
        later(20, () -> lightningImpact(boss.getLocation(), 7.5, 17.0));
    }

    /**
     * Thirteen bolts from 12 above the boss hit ground points 3.2 apart on x across the target,
     * swinging up to 9 on z, struck 2 ticks apart from one end to the other.
     */
    private void forkedHorizon() {
        Location sky = boss.getLocation().add(0, 12, 0);
        Player target = nearestPlayer(62);
        Location center = target == null ? boss.getLocation() : target.getLocation();
        for (int i = -6; i <= 6; i++) {
            Location ground = center.clone().add(i * 3.2, 0, Math.sin(i * 1.7) * 9);
            drawLightningBranch(sky, ground, 8);
            later((i + 6) * 2L, () -> lightningImpact(ground, 2.6, 9.0));
        }
    }

    /**
     * Nine updraft columns at radii 4, 8 and 12 around the target, one every 3 ticks.
     */
    private void eyeOfUpdraft() {
        Player target = nearestPlayer(58);
        Location center = target == null ? boss.getLocation() : target.getLocation();
        for (int i = 0; i < 9; i++) {
            double angle = i * 2.39996;
            Location base = center.clone().add(Math.cos(angle) * (4 + i % 3 * 4), 0, Math.sin(angle) * (4 + i % 3 * 4));
            later(i * 3, () -> updraftColumn(base));
        }
    }

    /**
     * Two chains of 18 strikes run from a sky point (0, 19, -18) down toward ground points (±18,
     * 0, 12). Step n lands at fraction n/18, so the last strike stops one step short of the
     * ground. Only the positive-side chain's final step fires the radius-10, 19-damage centre
     * strike, so it happens once.
     */
    private void heavensBeak() {
        Player target = nearestPlayer(64);
        Location center = target == null ? boss.getLocation() : target.getLocation();
        Location sky = center.clone().add(0, 19, -18);
        for (byte side : new byte[]{-1, 1}) {
            Location ground = center.clone().add(18 * side, 0, 12);
            particleLine(sky, ground, Particle.ELECTRIC_SPARK, 0.35);
            for (int s = 0; s < 18; s++) {
                final int n = s;
                later(s, () -> {
                    Location hook = sky.clone().add(ground.toVector().subtract(sky.toVector()).multiply(n / 18.0));
                    lightningImpact(hook, 2.4, 7.0);
                    if (side > 0 && n == 17) lightningImpact(center, 10.0, 19.0);
                });
            }
        }
        world().playSound(center, Sound.ITEM_TRIDENT_THUNDER, 2.2f, 0.42f);
    }

    /**
     * Uses the mark while it is valid within 72, otherwise the nearest player within 64. It does
     * not store that fallback into marked.
     */
    private Player quarry() {
        return marked != null && validVictim(marked, 72) ? marked : nearestPlayer(64);
    }

    /**
     * Marks the nearest player for 160 ticks of glowing. The shot at tick 12 reads the marked
     * field when it fires, so a reassignment in the meantime redirects it, and hunterShot still
     * checks range.
     */
    private void huntersMark() {
        marked = nearestPlayer(64);
        if (marked == null) return;
        drawCrosshair(marked.getLocation().add(0, 1, 0), 7, Particle.CRIMSON_SPORE);
        marked.addPotionEffect(new PotionEffect(PotionEffectType.GLOWING, 160, 0));
        world().playSound(marked.getLocation(), Sound.ITEM_CROSSBOW_LOADING_MIDDLE, 1.6f, 0.8f);
        later(12, () -> hunterShot(marked, 12.0, false));
    }

    /**
     * Three shots 8 ticks apart for 8, 11 and 14 damage. Only the third is a finisher with
     * knockback.
     */
    private void threeBeatExecution() {
        Player target = quarry();
        if (target == null) return;
        for (int beat = 0; beat < 3; beat++) {
            final int n = beat;
            later(beat * 8L, () -> { drawCrosshair(target.getLocation().add(0, 1, 0), 3 + n, Particle.CRIMSON_SPORE); hunterShot(target, 8 + n * 3, n == 2); });
        }
    }

    /**
     * Draws a four-leg ricochet path ending at the target's eye. The 15 damage lands 8 ticks later
     * as a single direct hit on the target.
     */
    private void ricochetMoon() {
        Player target = quarry();
        if (target == null) return;
        Location start = boss.getEyeLocation();
        List<Location> bounces = List.of(target.getLocation().clone().add(9, 2, 5), target.getLocation().clone().add(-8, 4, 8), target.getLocation().clone().add(-6, 1, -9), target.getEyeLocation());
        Location cursor = start;
        for (int i = 0; i < bounces.size(); i++) { particleLine(cursor, bounces.get(i), i % 2 == 0 ? Particle.CRIMSON_SPORE : Particle.SOUL_FIRE_FLAME, 0.3); cursor = bounces.get(i); }
        later(8, () -> { damage(target, 15.0); world().playSound(target.getLocation(), Sound.ITEM_CROSSBOW_HIT, 1.6f, 1.35f); });
    }

    private void predatorsSidestep() {
        Player target = quarry();
        if (target == null) return;
        hunterSidestep(target, true);
        later(5, () -> hunterShot(target, 11.0, false));
    }

    /**
     * Five 30-block wires cross at the target's cast position, rotated π/5 apart starting at 0.3
     * rad. Each wire deals 9 damage along itself, then heavily slows players within 1.3 of the
     * segment, searched among players within 16 of the centre.
     */
    private void snareline() {
        Player target = quarry();
        if (target == null) return;
        Location center = target.getLocation();
        for (int wire = 0; wire < 5; wire++) {
            double angle = wire * Math.PI / 5 + 0.3;
            Location start = center.clone().add(Math.cos(angle) * -15, 0.3, Math.sin(angle) * -15);
            Location end = center.clone().add(Math.cos(angle) * 15, 0.3, Math.sin(angle) * 15);
            particleLine(start, end, Particle.CRIMSON_SPORE, 0.38);
            // Wire with index w fires at 4w + 6 ticks.
            later(wire * 4 + 6, () -> { damageLine(start, end, Particle.SOUL_FIRE_FLAME, 1.2, 9.0); for (Player victim : playersNear(center, 16)) if (distanceToSegment(victim.getLocation(), start, end) < 1.3) victim.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, 50, 3)); });
        }
    }

    /**
     * Nine blood marks 4 ticks apart. The first uses the target's cast position and the rest
     * follow their current position. Shots fire on marks 3, 6 and 9.
     */
    private void bloodTrail() {
        Player target = quarry();
        if (target == null) return;
        Location trail = target.getLocation();
        for (int i = 0; i < 9; i++) {
            final int n = i;
            later(i * 4L, () -> {
                Location mark = n == 0 ? trail : target.getLocation();
                world().spawnParticle(Particle.CRIMSON_SPORE, mark, 70, 2.2, 0.4, 2.2, 0.08);
                paintBloodMark(mark, 2, 70L);
                if (n % 3 == 2) hunterShot(target, 8.0, false);
            });
        }
    }

    /**
     * Blinds everyone within 42, slows the quarry, and 22 ticks later fires a 17-damage finisher.
     */
    private void deadeyeSilence() {
        Player target = quarry();
        if (target == null) return;
        nearbyPlayers(42).forEach(player -> player.addPotionEffect(new PotionEffect(PotionEffectType.DARKNESS, 45, 0)));
        target.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, 30, 2));
        particleLine(boss.getEyeLocation(), target.getEyeLocation(), Particle.SOUL_FIRE_FLAME, 0.22);
        world().playSound(target.getLocation(), Sound.ITEM_CROSSBOW_LOADING_START, 2f, 0.45f);
        later(22, () -> hunterShot(target, 17.0, true));
    }

    /**
     * Seven sidesteps 4 ticks apart, with shots on the 2nd, 4th and 6th. Contact damage needs a
     * squared distance below 20, about 4.47 blocks, measured from where the sidestep left the
     * boss.
     */
    private void houndlessPursuit() {
        Player target = quarry();
        if (target == null) return;
        for (int i = 0; i < 7; i++) {
            final int n = i;
            later(i * 4L, () -> {
                hunterSidestep(target, true);
                Location bossLocation = boss.getLocation();
                world().spawnParticle(Particle.SWEEP_ATTACK, bossLocation, 8, 1.5, 1.0, 1.5, 0.0);
                if (n % 2 == 1) hunterShot(target, 7.0, false);
                if (bossLocation.distanceSquared(target.getLocation()) < 20) damage(target, 8.0);
            });
        }
    }

    /**
     * Over each player, hangs a moon 15 up with seven beams 1.5 apart on x, which hit their
     * cast-time spots from tick 8 to tick 26, 3 ticks apart.
     */
    private void moonlitGallows() {
        for (Player player : nearbyPlayers(56)) {
            Location c = player.getLocation();
            Location moon = c.clone().add(0, 15, 0);
            verticalRing(moon, 6, Particle.CRIMSON_SPORE, 100);
            for (int beam = -3; beam <= 3; beam++) {
                Location top = moon.clone().add(beam * 1.5, 0, 0);
                Location spot = c.clone().add(beam * 1.5, 0, 0);
                particleLine(top, spot, Particle.SOUL_FIRE_FLAME, 0.5);
                later((beam + 3) * 3 + 8, () -> bloodImpact(spot, 2.3, 8.0));
            }
        }
    }

    /**
     * Re-marks the nearest player within 70, then resolves the quarry. Eight beats 5 ticks apart
     * shrink the crosshair from 7 to 3.15 and alternate sidesteps. Shots start on the fourth beat,
     * dealing 7 damage each until the eighth, which is an 18-damage finisher.
     */
    private void lastHunt() {
        marked = nearestPlayer(70);
        Player target = quarry();
        if (target == null) return;
        target.addPotionEffect(new PotionEffect(PotionEffectType.GLOWING, 120, 0));
        world().playSound(target.getLocation(), Sound.ENTITY_WITHER_SPAWN, 1.8f, 1.25f);
        for (int i = 0; i < 8; i++) {
            final int n = i;
            later(i * 5L, () -> {
                drawCrosshair(target.getLocation().add(0, 1, 0), 7 - n * 0.55, Particle.CRIMSON_SPORE);
                hunterSidestep(target, n % 2 == 0);
                if (n >= 3) hunterShot(target, n == 7 ? 18.0 : 7.0, n == 7);
            });
        }
    }

    /**
     * Reels the target toward an anchor 10 above the boss's cast position at 0.35 per tick for 20
     * ticks while they stay valid within 70. At tick 21 it deals 12 damage and flings them outward
     * from the boss's current position.
     */
    private void hookedThread() {
        Player target = nearestPlayer(58);
        if (target == null) return;
        Location top = boss.getLocation().add(0, 10, 0);
        particleLine(top, target.getLocation(), Particle.END_ROD, 0.3);
        for (int i = 0; i < 20; i++) later(i, () -> {
            if (!validVictim(target, 70)) return;
            Vector pull = top.toVector().subtract(target.getLocation().toVector());
            if (pull.lengthSquared() > 0.1) target.setVelocity(pull.normalize().multiply(0.35));
            world().spawnParticle(Particle.WITCH, target.getLocation(), 10, 0.7, 1, 0.7, 0.03);
        });
        later(21, () -> { damage(target, 12.0); target.setVelocity(safeOutward(boss.getLocation(), target.getLocation()).multiply(1.1).setY(0.6)); });
    }

    /**
     * Eight wires rotated π/8 apart, starting at 0.2 rad, each rise from 0.4 to a height of 5 to 7
     * across 36 blocks and deal 9 damage, one every 3 ticks.
     */
    private void crossedWires() {
        Player target = nearestPlayer(56);
        Location c = target == null ? boss.getLocation() : target.getLocation();
        for (int i = 0; i < 8; i++) {
            double angle = i * Math.PI / 8 + 0.2;
            Location start = c.clone().add(Math.cos(angle) * -18, 0.4, Math.sin(angle) * -18);
            Location end = c.clone().add(Math.cos(angle) * 18, 5 + i % 3, Math.sin(angle) * 18);
            later(i * 3, () -> { particleLine(start, end, Particle.END_ROD, 0.35); damageLine(start, end, Particle.WITCH, 1.1, 9.0); });
        }
    }

    /**
     * Jerks each player six times, 5 ticks apart, with a fixed sequence of velocities, and deals
     * 10 damage on the last jerk.
     */
    private void marionetteStep() {
        for (Player player : nearbyPlayers(50)) {
            Location above = player.getLocation().clone().add(0, 12, 0);
            for (int i = 0; i < 6; i++) {
                final int n = i;
                later(i * 5L, () -> {
                    particleLine(above, player.getLocation(), Particle.END_ROD, 0.55);
                    player.setVelocity(new Vector(Math.sin(n * 2.1) * 0.75, n % 2 == 0 ? 0.45 : 0.1, Math.cos(n * 1.7) * 0.75));
                    if (n == 5) damage(player, 10.0);
                });
            }
        }
    }

    /**
     * Swaps players pairwise (first with second, third with fourth) after 8 ticks, 7 damage each.
     * An odd player out is left alone, and with fewer than two players the attack becomes
     * hookedThread.
     */
    private void puppetExchange() {
        List<Player> players = new ArrayList<>(nearbyPlayers(52));
        if (players.size() < 2) { hookedThread(); return; }
        for (byte i = 0; i + 1 < players.size(); i += 2) {
            Player a = players.get(i), b = players.get(i + 1);
            Location la = a.getLocation(), lb = b.getLocation();
            particleLine(la.add(0, 1, 0), lb.add(0, 1, 0), Particle.WITCH, 0.35);
            later(8, () -> { a.teleport(lb); b.teleport(la); damage(a, 7.0); damage(b, 7.0); world().playSound(la, Sound.ENTITY_ENDERMAN_TELEPORT, 1.1f, 1.6f); });
        }
    }

    /**
     * Spawns six non-persistent skeletons on a radius-9 ring around the target, aimed at the
     * target, with 18 max health and 0.34 speed. They are tracked in temporaryEntities and removed
     * after 100 ticks.
     */
    private void boneEnsemble() {
        Player target = nearestPlayer(54);
        if (target == null) return;
        Location c = target.getLocation();
        for (int i = 0; i < 6; i++) {
            double angle = i * Math.PI / 3;
            Location spot = c.clone().add(Math.cos(angle) * 9, 0, Math.sin(angle) * 9);
            Skeleton puppet = world().spawn(spot, Skeleton.class, spawned -> {
                spawned.setCustomName(ChatColor.GRAY + "String Puppet");
                spawned.setTarget(target);
                spawned.setPersistent(false);
                setMobAttribute(spawned, Attribute.MAX_HEALTH, 18.0);
                setMobAttribute(spawned, Attribute.MOVEMENT_SPEED, 0.34);
            });
            temporaryEntities.add(puppet);
            later(100, puppet::remove);
            world().spawnParticle(Particle.HAPPY_VILLAGER, spot, 80, 1.5, 2, 1.5, 0.08);
        }
    }

    /**
     * A wavy wall, 36 wide and 9 tall, sweeps along z from -20 to 19.9 at 1.9 per tick through the
     * target's cast position. The shared hit set gives one 14-damage hit per player.
     */
    private void curtainCall() {
        Player target = nearestPlayer(56);
        Location c = target == null ? boss.getLocation() : target.getLocation();
        Set<UUID> hit = new HashSet<>();
        for (int lane = 0; lane < 22; lane++) {
            final int n = lane;
            later(lane, () -> {
                double z = -20 + n * 1.9;
                for (double x = -18; x <= 18; x += 0.6) for (double y = 0.3; y <= 9; y += 0.8) {
                    Location p = c.clone().add(x, y, z + Math.sin(x * 0.3) * 2);
                    // y % 2 < 1 alternates the particle by height band.
                    world().spawnParticle(y % 2 < 1 ? Particle.WITCH : Particle.END_ROD, p, 2, 0.05, 0.05, 0.05, 0);
                    for (Player victim : playersNear(p, 0.85)) if (hit.add(victim.getUniqueId())) damage(victim, 14.0);
                }
            });
        }
    }

    /**
     * Thirteen knots at radii 3 to 15, cycled by i % 5, with sizes 2 to 4, each snapping for 8
     * damage at 2i + 6 ticks.
     */
    private void tangledStage() {
        Player target = nearestPlayer(55);
        Location c = target == null ? boss.getLocation() : target.getLocation();
        for (int i = 0; i < 13; i++) {
            double angle = i * 2.39996;
            Location knot = c.clone().add(Math.cos(angle) * (3 + i % 5 * 3), 0, Math.sin(angle) * (3 + i % 5 * 3));
            drawKnot(knot, 2 + i % 3);
            later(i * 2 + 6, () -> stringSnap(knot, 3.0, 8.0));
        }
    }

    /**
     * Ten bone-block coffins orbit the target's cast position for 24 ticks, turning 0.24 rad per
     * tick and closing from radius 7 to 2.86. A radius-5, 15-damage snap fires at the end.
     */
    private void dancingCoffin() {
        Player target = nearestPlayer(54);
        if (target == null) return;
        Location c = target.getLocation();
        List<BlockDisplay> coffins = new ArrayList<>();
        for (int i = 0; i < 10; i++) {
            double angle = i * Math.PI * 2 / 10;
            coffins.add(spawnDisplay(c.clone().add(Math.cos(angle) * 7, 1 + i % 3, Math.sin(angle) * 7), Material.BONE_BLOCK, 70L));
        }
        for (int tick = 0; tick < 24; tick++) {
            final int n = tick;
            later(tick, () -> {
                for (int i = 0; i < coffins.size(); i++) {
                    BlockDisplay coffin = coffins.get(i);
                    // Skips coffins whose display is no longer valid, so the loop keeps working
                    // after the display's removal.
                    if (!coffin.isValid()) continue;
                    double angle = n * 0.24 + i * Math.PI * 2 / coffins.size();
                    double radius = 7 - n * 0.18;
                    Location dest = c.clone().add(Math.cos(angle) * radius, 1 + Math.sin(angle * 2) * 2, Math.sin(angle) * radius);
                    coffin.teleport(dest);
                    world().spawnParticle(Particle.END_ROD, dest, 5, 0.1, 0.1, 0.1, 0.01);
                }
                if (n == 23) stringSnap(c, 5.0, 15.0);
            });
        }
    }

    /**
     * Ties a string from above the boss to every player within 50. Ten ticks later each is flung
     * outward from the boss's cast position with 13 damage.
     */
    private void severance() {
        Location c = boss.getLocation();
        for (Player player : nearbyPlayers(50)) {
            particleLine(c.clone().add(0, 9, 0), player.getLocation(), Particle.END_ROD, 0.35);
            later(10, () -> {
                world().spawnParticle(Particle.SWEEP_ATTACK, player.getLocation(), 12, 2, 2, 2, 0);
                player.setVelocity(safeOutward(c, player.getLocation()).multiply(1.6).setY(0.85));
                damage(player, 13.0);
            });
        }
        world().playSound(c, Sound.ENTITY_PLAYER_ATTACK_SWEEP, 1.8f, 0.45f);
    }

    /**
     * Pulls each player toward their own point on a radius-8 ring around the boss, picked from the
     * sine and cosine of their entity id. Then it chains boneEnsemble at tick 10, crossedWires at
     * 18 and a radius-12, 19-damage snap at 30.
     */
    private void grandGuignol() {
        Location c = boss.getLocation();
        drawCurtain(c.clone().add(0, 6, 0), 22, 12, 1);
        for (Player player : nearbyPlayers(60)) {
            Location grasp = c.clone().add(Math.sin(player.getEntityId()) * 8, 0, Math.cos(player.getEntityId()) * 8);
            particleLine(player.getLocation(), grasp, Particle.WITCH, 0.4);
            player.setVelocity(grasp.toVector().subtract(player.getLocation().toVector()).normalize().multiply(0.9));
        }
        later(10, this::boneEnsemble);
        later(18, this::crossedWires);
        later(30, () -> stringSnap(c, 12.0, 19.0));
    }

    /**
     * Picks the x axis on even ticks and the z axis on odd ones. It warns along a 56-block line
     * through the target, then 8 ticks later deals 16 damage within 2.3 and paints a black strip
     * of half-width 2, restored after 90 ticks.
     */
    private void axisDelete() {
        Player target = nearestPlayer(60);
        Location c = target == null ? boss.getLocation() : target.getLocation();
        boolean xAxis = ticks % 2 == 0;
        Location start = c.clone().add(xAxis ? -28 : 0, 0.3, xAxis ? 0 : -28);
        Location end = c.clone().add(xAxis ? 28 : 0, 0.3, xAxis ? 0 : 28);
        drawAxisWarning(start, end);
        later(8, () -> {
            damageLine(start, end, Particle.REVERSE_PORTAL, 2.3, 16.0);
            nullPaintLine(start, end, 2, 90L);
        });
    }

    /**
     * Mirrors each player through the boss's position on x and z while keeping their height
     * offset. Example: a player 5 east and 3 north of the boss is sent 5 west and 3 south after 8
     * ticks, with 8 damage.
     */
    private void coordinateFold() {
        Location c = boss.getLocation();
        for (Player player : nearbyPlayers(58)) {
            Location source = player.getLocation();
            Vector relative = source.toVector().subtract(c.toVector());
            Location folded = c.clone().add(-relative.getX(), relative.getY(), -relative.getZ());
            particleLine(source, folded, Particle.REVERSE_PORTAL, 0.3);
            drawWireCube(folded.clone().add(0, 2, 0), 3, ticks * 0.10);
            later(8, () -> { player.teleport(folded); damage(player, 8.0); });
        }
    }

    /**
     * A checkerboard of 61 tiles on the 11×11 grid, those where x + z is even, detonates in
     * diagonal waves from 8 to 18 ticks, delayed by |x + z|. Java's remainder gives 0 for negative
     * even sums too, so both halves of the grid are included.
     */
    private void zeroSumGrid() {
        Player target = nearestPlayer(60);
        Location c = target == null ? boss.getLocation() : target.getLocation();
        for (int x = -5; x <= 5; x++) for (int z = -5; z <= 5; z++) if ((x + z) % 2 == 0) {
            final int ix = x, iz = z;
            Location tile = c.clone().add(x * 3.3, 0.2, z * 3.3);
            drawSquare(tile, 1.45, Particle.TRIAL_SPAWNER_DETECTION_OMINOUS);
            later(8 + Math.abs(x + z), () -> nullTile(tile, ix, iz));
        }
    }

    /**
     * Three 18×18 planes, offset π/3 from each other, rotate around the target at 0.12 rad per
     * tick for 24 ticks. Only ticks 13 to 23 can damage, for 13 once per player. playersNear is
     * queried at each of the 23×23 points per plane per tick.
     */
    private void impossibleCorner() {
        Player target = nearestPlayer(58);
        Location c = target == null ? boss.getLocation() : target.getLocation();
        Set<UUID> hit = new HashSet<>();
        for (int tick = 0; tick < 24; tick++) {
            final int n = tick;
            later(tick, () -> {
                double roll = n * 0.12;
                for (int wall = 0; wall < 3; wall++) {
                    for (double a = -9; a <= 9; a += 0.8) for (double b = -9; b <= 9; b += 0.8) {
                        Vector local = wall == 0 ? new Vector(a, b + 4, 0) : wall == 1 ? new Vector(0, a + 4, b) : new Vector(a, 4, b);
                        Location p = c.clone().add(rotateY(local, roll + wall * Math.PI / 3));
                        // Only points where (int)(a + b) % 4 == 0 show a particle, so the planes
                        // look sparse while every point still checks for hits.
                        if ((int) (a + b) % 4 == 0) world().spawnParticle(Particle.REVERSE_PORTAL, p, 1, 0.03, 0.03, 0.03, 0);
                        for (Player victim : playersNear(p, 0.65)) if (n > 12 && hit.add(victim.getUniqueId())) damage(victim, 13.0);
                    }
                }
            });
        }
    }

    /**
     * Reverses each player's current velocity, adds a pull of 1.2 toward the boss by flipping the
     * outward vector, and sets vertical speed to 0.7, with 9 damage.
     */
    private void vectorReversal() {
        Location c = boss.getLocation();
        for (Player player : nearbyPlayers(54)) {
            Vector velocity = player.getVelocity();
            Vector out = safeOutward(c, player.getLocation());
            player.setVelocity(velocity.multiply(-1).add(out.multiply(-1.2)).setY(0.7));
            world().spawnParticle(Particle.REVERSE_PORTAL, player.getLocation(), 120, 2, 2, 2, 0.12);
            damage(player, 9.0);
        }
        world().playSound(c, Sound.ENTITY_SHULKER_TELEPORT, 1.8f, 0.55f);
    }

    /**
     * Shrinks a cube from 13 to 3.55 over 22 ticks, 4 blocks above the target. With no target it
     * uses the boss's unraised location. On the last tick, players within size + 2 (5.55) are
     * blinded and take 14 damage.
     */
    private void blackoutCube() {
        Player target = nearestPlayer(58);
        Location c = target == null ? boss.getLocation() : target.getLocation().add(0, 4, 0);
        for (int tick = 0; tick < 22; tick++) {
            final int n = tick;
            later(tick, () -> {
                double size = 13 - n * 0.45;
                drawWireCube(c, size, n * 0.08);
                world().spawnParticle(Particle.SQUID_INK, c, 30, size * 0.5, size * 0.5, size * 0.5, 0.03);
                if (n == 21) for (Player victim : playersNear(c, size + 2)) { victim.addPotionEffect(new PotionEffect(PotionEffectType.DARKNESS, 60, 0)); damage(victim, 14.0); }
            });
        }
    }

    /**
     * Six nested cubes, with edges 20, 17, 14, 11, 8 and 5, appear 5 ticks apart around a point 4
     * above the boss. The last one triggers a radius-8, 17-damage burst.
     */
    private void recursiveRoom() {
        Location c = boss.getLocation().add(0, 4, 0);
        for (int room = 0; room < 6; room++) {
            final int n = room;
            later(room * 5L, () -> {
                double size = 20 - n * 3;
                drawWireCube(c, size, n * 0.4);
                for (int corner = 0; corner < 8; corner++) world().spawnParticle(Particle.REVERSE_PORTAL, cubeCorner(c, size, corner), 50, 0.6, 0.6, 0.6, 0.08);
                if (n == 5) nullBurst(c, 8.0, 17.0);
            });
        }
    }

    /**
     * Eight boss teleports, 4 ticks apart, around the target's cast position. They step a quarter
     * turn each, with an extra 0.45 rad from the fifth on through integer division, cycle distance
     * through 6, 9 and 12, and alternate height between 1 and 5. Each arrival bursts for 7 damage.
     */
    private void nullStep() {
        Player target = nearestPlayer(62);
        if (target == null) return;
        Location c = target.getLocation();
        for (int i = 0; i < 8; i++) {
            final int n = i;
            later(i * 4L, () -> {
                double angle = n * Math.PI / 2 + (n / 4) * 0.45;
                Location dest = c.clone().add(Math.cos(angle) * (6 + n % 3 * 3), 1 + n % 2 * 4, Math.sin(angle) * (6 + n % 3 * 3));
                drawWireCube(boss.getLocation().add(0, 2, 0), 3, n);
                boss.teleport(dest);
                nullBurst(dest, 2.5, 7.0);
            });
        }
    }

    private void unrenderedSky() {
        Player target = nearestPlayer(60);
        Location c = target == null ? boss.getLocation() : target.getLocation();
        for (int x = -8; x <= 8; x++) for (int z = -8; z <= 8; z++) {
            // Selects grid points where 7x + 11z is divisible by 5, which Java's remainder also
            // tests correctly for negative values.
            if ((x * 7 + z * 11) % 5 == 0) {
                Location from = c.clone().add(x * 2.5, 14, z * 2.5);
                world().spawnParticle(Particle.SQUID_INK, from, 12, 0.8, 0.3, 0.8, 0.02);
                // floorMod keeps the delay non-negative, spreading the beams over 0 to 24 ticks in
                // steps of 3.
                later(Math.floorMod(x + z, 9) * 3, () -> damageBeam(from, from.clone().add(0, -14, 0), Particle.REVERSE_PORTAL, 1.1, 8.0));
            }
        }
    }

    /**
     * Three phases 8 ticks apart each flatten one axis of every nearby player's offset (x, then y,
     * then z) and pull them toward 0.45 of the flattened point. A radius-12, 20-damage burst
     * follows at tick 27.
     */
    private void divideByZero() {
        Location c = boss.getLocation().add(0, 3, 0);
        world().playSound(c, Sound.BLOCK_TRIAL_SPAWNER_OMINOUS_ACTIVATE, 2.2f, 0.4f);
        for (int phase = 0; phase < 3; phase++) {
            final int n = phase;
            later(phase * 8L, () -> {
                drawAxes(c, 28 - n * 5);
                for (Player player : nearbyPlayers(34)) {
                    Vector relative = player.getLocation().toVector().subtract(c.toVector());
                    Vector singular = n == 0 ? new Vector(0, relative.getY(), relative.getZ()) : n == 1 ? new Vector(relative.getX(), 0, relative.getZ()) : new Vector(relative.getX(), relative.getY(), 0);
                    Location collapsed = c.clone().add(singular.multiply(0.45));
                    particleLine(player.getLocation(), collapsed, Particle.REVERSE_PORTAL, 0.35);
                    player.setVelocity(collapsed.toVector().subtract(player.getLocation().toVector()).normalize().multiply(1.2));
                }
            });
        }
        later(27, () -> { drawWireCube(c, 18, ticks); nullBurst(c, 12.0, 20.0); });
    }

    /**
     * Places one particle every step along the segment, starting at from and stopping at the last
     * point no further than the length. Example: length 1.0 with step 0.3 gives points at 0, 0.3,
     * 0.6 and 0.9. Segments shorter than 0.05 draw nothing.
     */
    private void particleLine(Location from, Location to, Particle particle, double step) {
        Vector delta = to.toVector().subtract(from.toVector());
        double length = delta.length();
        if (length < 0.05) return;
        Vector direction = delta.normalize();
        for (double travelled = 0; travelled <= length; travelled += step) world().spawnParticle(particle, from.clone().add(direction.clone().multiply(travelled)), 1, 0.04, 0.04, 0.04, 0);
    }

    /**
     * Same sampling as the plain overload, passing data through for particles such as dust
     * transitions that need it.
     */
    private void particleLine(Location from, Location to, Particle particle, double step, Object data) {
        Vector delta = to.toVector().subtract(from.toVector());
        double length = delta.length();
        if (length < 0.05) return;
        Vector direction = delta.normalize();
        for (double travelled = 0; travelled <= length; travelled += step) world().spawnParticle(particle, from.clone().add(direction.clone().multiply(travelled)), 1, 0.04, 0.04, 0.04, 0, data);
    }

    /**
     * Samples every 0.35 blocks along the segment, capped at the first 72 blocks, and damages
     * players within radius. Its own hit set means each call deals amount at most once per player.
     */
    private void damageLine(Location from, Location to, Particle particle, double radius, double amount) {
        Vector delta = to.toVector().subtract(from.toVector());
        double length = Math.min(72.0, delta.length());
        if (length < 0.05) return;
        Vector direction = delta.normalize();
        Set<UUID> hit = new HashSet<>();
        for (double travelled = 0; travelled <= length; travelled += 0.35) {
            Location p = from.clone().add(direction.clone().multiply(travelled));
            world().spawnParticle(particle, p, 4, 0.09, 0.09, 0.09, 0.02);
            for (Player victim : playersNear(p, radius)) if (hit.add(victim.getUniqueId())) damage(victim, amount);
        }
    }

    /**
     * Adds a denser visual pass at a 0.22 step, then the damaging pass, which draws its own
     * particles too.
     */
    private void damageBeam(Location from, Location to, Particle particle, double radius, double amount) {
        particleLine(from, to, particle, 0.22);
        damageLine(from, to, particle, radius, amount);
        world().playSound(from, beamImpactSound(), 1.15f, 1.1f);
    }

    private Sound beamImpactSound() {
        return switch (type) {
            case CHRONO_ARCHIVIST -> Sound.BLOCK_ENCHANTMENT_TABLE_USE;
            case GLASS_SERAPH -> Sound.BLOCK_AMETHYST_BLOCK_RESONATE;
            case IRON_DREADNOUGHT -> Sound.BLOCK_PISTON_EXTEND;
            case SAND_TYRANT -> Sound.BLOCK_SAND_BREAK;
            case THUNDER_ROC -> Sound.ITEM_TRIDENT_THUNDER;
            case BLOODMOON_HUNTSMAN -> Sound.ITEM_CROSSBOW_HIT;
            case STRINGMASTER -> Sound.BLOCK_TRIPWIRE_CLICK_OFF;
            case NULL_ENGINE -> Sound.ENTITY_SHULKER_TELEPORT;
        };
    }

    /**
     * Draws a clock in the upright x–y plane. The minute hand turns the opposite way at 1.7 times
     * the hour angle, and there are twelve notches 30 degrees apart.
     */
    private void drawClock(Location center, double radius, double hourAngle) {
        verticalRing(center, radius, Particle.ENCHANT, 96);
        Location hour = center.clone().add(Math.cos(hourAngle) * radius * 0.55, Math.sin(hourAngle) * radius * 0.55, 0);
        Location minute = center.clone().add(Math.cos(-hourAngle * 1.7) * radius * 0.82, Math.sin(-hourAngle * 1.7) * radius * 0.82, 0);
        particleLine(center, hour, Particle.WITCH, 0.30);
        particleLine(center, minute, Particle.ENCHANT, 0.30);
        for (int notch = 0; notch < 12; notch++) {
            double a = notch * Math.PI / 6;
            Location tick = center.clone().add(Math.cos(a) * radius, Math.sin(a) * radius, 0);
            world().spawnParticle(Particle.WITCH, tick, 8, 0.1, 0.1, 0.1, 0.01);
        }
    }

    /**
     * A flat rectangle on x–z centred on c, with four ruled lines at 1/5 to 4/5 of the length,
     * inset 1 block from each side and raised 0.05.
     */
    private void drawPage(Location c, double width, double length, Particle particle) {
        Location a = c.clone().add(-width / 2, 0, -length / 2);
        Location b = c.clone().add(width / 2, 0, -length / 2);
        Location cc = c.clone().add(width / 2, 0, length / 2);
        Location d = c.clone().add(-width / 2, 0, length / 2);
        particleLine(a, b, particle, 0.4); particleLine(b, cc, particle, 0.4); particleLine(cc, d, particle, 0.4); particleLine(d, a, particle, 0.4);
        for (int line = 1; line <= 4; line++) particleLine(a.clone().add(1, 0.05, line * length / 5), b.clone().add(-1, 0.05, line * length / 5), line % 2 == 0 ? Particle.WITCH : particle, 0.65);
    }

    /**
     * Five spokes run from the outer radius to inner points at 0.35 of the radius, turned 2.3
     * times as far, which gives a skewed star. seed rotates the whole glyph.
     */
    private void drawGlyph(Location c, double radius, int seed) {
        for (int spoke = 0; spoke < 5; spoke++) {
            double angle = seed * 0.43 + spoke * Math.PI * 2 / 5;
            particleLine(c.clone().add(Math.cos(angle) * radius, 0.2, Math.sin(angle) * radius), c.clone().add(Math.cos(angle * 2.3) * radius * 0.35, 0.2, Math.sin(angle * 2.3) * radius * 0.35), spoke % 2 == 0 ? Particle.ENCHANT : Particle.WITCH, 0.28);
        }
    }

    /**
     * Damages every player within radius once per call, with no hit set and no knockback.
     */
    private void inkBurst(Location c, double radius, double amount) {
        world().spawnParticle(Particle.SQUID_INK, c.clone().add(0, 1, 0), 100, radius, 1.8, radius, 0.10);
        world().spawnParticle(Particle.WITCH, c, 120, radius, 1, radius, 0.12);
        world().playSound(c, Sound.ENTITY_SQUID_SQUIRT, 1.4f, 0.55f);
        for (Player player : playersNear(c, radius)) damage(player, amount);
    }

    /**
     * Two concentric upright rings plus twelve petals, each joining a rim point to an inner point
     * turned π/6 further.
     */
    private void drawRoseWindow(Location c, double radius) {
        verticalRing(c, radius, Particle.END_ROD, 112);
        verticalRing(c, radius * 0.55, Particle.WAX_ON, 80);
        for (int petal = 0; petal < 12; petal++) {
            double angle = petal * Math.PI / 6;
            particleLine(c.clone().add(Math.cos(angle) * radius, Math.sin(angle) * radius, 0), c.clone().add(Math.cos(angle + Math.PI / 6) * radius * 0.35, Math.sin(angle + Math.PI / 6) * radius * 0.35, 0), petal % 2 == 0 ? Particle.END_ROD : Particle.WAX_ON, 0.35);
        }
    }

    /**
     * Seven feathers step outward by span/9 and rise 0.35 each. Each slants down, back and further
     * out in proportion to its section index.
     */
    private void drawCrystalWing(Location c, int side, double span) {
        Vector direction = new Vector(side, 0, 0);
        for (int section = 0; section < 7; section++) {
            Location joint = c.clone().add(direction.clone().multiply(section * span / 9)).add(0, 2 + section * 0.35, 0);
            particleLine(joint, joint.clone().add(side * (span * 0.55 + section * 0.35), -2 - section * 0.45, -section * 0.5), section % 2 == 0 ? Particle.END_ROD : Particle.WAX_ON, 0.30);
        }
    }

    /**
     * A triangular pyramid: three base points on a circle of radius size and an apex size above c.
     */
    private void drawPrism(Location c, double size) {
        Location top = c.clone().add(0, size, 0);
        List<Location> base = new ArrayList<>();
        for (int side = 0; side < 3; side++) {
            double angle = side * Math.PI * 2 / 3;
            base.add(c.clone().add(Math.cos(angle) * size, 0, Math.sin(angle) * size));
        }
        for (int side = 0; side < 3; side++) {
            particleLine(base.get(side), base.get((side + 1) % 3), Particle.WAX_ON, 0.30);
            particleLine(top, base.get(side), Particle.END_ROD, 0.30);
        }
    }

    /**
     * Moves a damage point 2 blocks per tick from a fixed origin for length ticks. The shared hit
     * set gives one hit per player.
     */
    private void travelingShard(Location origin, Vector direction, int length, double amount) {
        Set<UUID> hit = new HashSet<>();
        Vector vector = direction.clone().normalize();
        for (int n = 0; n < length; n++) {
            final int i = n;
            later(i, () -> {
                Location p = origin.clone().add(vector.clone().multiply(i * 2));
                world().spawnParticle(i % 2 == 0 ? Particle.END_ROD : Particle.WAX_ON, p, 16, 0.35, 0.35, 0.35, 0.04);
                for (Player victim : playersNear(p, 1.2)) if (hit.add(victim.getUniqueId())) damage(victim, amount);
            });
        }
    }

    /**
     * Damages all players within 2.6 of the ground point, without a hit set.
     */
    private void lightColumn(Location top, Location ground, double amount) {
        particleLine(top, ground, Particle.END_ROD, 0.25);
        world().spawnParticle(Particle.WAX_ON, ground, 95, 2.4, 2.2, 2.4, 0.10);
        world().playSound(ground, Sound.BLOCK_AMETHYST_BLOCK_BREAK, 1.2f, 1.5f);
        for (Player victim : playersNear(ground, 2.6)) damage(victim, amount);
    }

    private void crystalBurst(Location c, double radius, double amount) {
        world().spawnParticle(Particle.END_ROD, c, 140, radius, radius, radius, 0.12);
        world().spawnParticle(Particle.WAX_ON, c, 100, radius, radius, radius, 0.10);
        world().spawnParticle(Particle.EXPLOSION, c, 3, 0.7, 0.7, 0.7, 0);
        world().playSound(c, Sound.BLOCK_GLASS_BREAK, 1.5f, 1.25f);
        for (Player victim : playersNear(c, radius)) damage(victim, amount);
    }

    /**
     * Shows one spark per remaining plate, spaced evenly and rotating 0.055 rad per tick. Example:
     * four plates sit 90 degrees apart.
     */
    private void drawArmorPlates(Location c, double radius) {
        for (int plate = 0; plate < armorPlates; plate++) {
            double angle = ticks * 0.055 + plate * Math.PI * 2 / Math.max(1, armorPlates);
            Location spark = c.clone().add(Math.cos(angle) * radius, 0.5 + Math.sin(angle * 2) * 1.2, Math.sin(angle) * radius);
            world().spawnParticle(Particle.BLOCK_CRUMBLE, spark, 16, 0.6, 0.6, 0.6, 0.04, org.bukkit.Bukkit.createBlockData(Material.IRON_BLOCK));
        }
    }

    private void markBroadside(Location c, boolean row) {
        for (int slot = -4; slot <= 4; slot++) particleLine(c.clone().add(row ? -20 : slot * 3, 0.25, row ? slot * 3 : -20), c.clone().add(row ? 20 : slot * 3, 0.25, row ? slot * 3 : 20), Particle.ELECTRIC_SPARK, 0.65);
    }

    /**
     * The iron debris is visual. Damage comes from the straight line from muzzle to aim point,
     * radius 1.5, once per player.
     */
    private void cannonShot(Location from, Location to, double amount) {
        Vector velocity = to.toVector().subtract(from.toVector()).normalize();
        spawnDebris(from, org.bukkit.Bukkit.createBlockData(Material.IRON_BLOCK), velocity.multiply(1.15).setY(0.18), 12);
        damageLine(from, to, Particle.LARGE_SMOKE, 1.5, amount);
        world().playSound(from, Sound.ENTITY_GENERIC_EXPLODE, 1.5f, 0.5f);
    }

    /**
     * The shell falls from a fixed offset (6, 14, -4) above the target and hits 9 ticks later
     * within 3.7.
     */
    private void mortar(Location target, double amount) {
        Location source = target.clone().add(6, 14, -4);
        spawnDebris(source, org.bukkit.Bukkit.createBlockData(Material.IRON_BLOCK), target.toVector().subtract(source.toVector()).normalize().multiply(1.15), 12);
        particleLine(source, target, Particle.LARGE_SMOKE, 0.45);
        later(9, () -> metalImpact(target, 3.7, amount));
    }

    /**
     * Damages and knocks outward every player within radius, without a hit set.
     */
    private void metalImpact(Location c, double radius, double amount) {
        world().spawnParticle(Particle.EXPLOSION_EMITTER, c, 2, 1, 1, 1, 0);
        world().spawnParticle(Particle.ELECTRIC_SPARK, c, 130, radius, 1.5, radius, 0.12);
        world().spawnParticle(Particle.DUST_PLUME, c, 110, radius, 1, radius, 0.10);
        world().playSound(c, Sound.ENTITY_GENERIC_EXPLODE, 1.8f, 0.48f);
        for (Player victim : playersNear(c, radius)) { damage(victim, amount); victim.setVelocity(safeOutward(c, victim.getLocation()).multiply(1.15).setY(0.65)); }
    }

    /**
     * Same pattern as travelingShard, advancing 1.9 blocks per tick.
     */
    private void travelingMetal(Location origin, Vector direction, int length, double amount) {
        Set<UUID> hit = new HashSet<>();
        Vector vector = direction.clone().normalize();
        for (int n = 0; n < length; n++) {
            final int i = n;
            later(i, () -> {
                Location p = origin.clone().add(vector.clone().multiply(i * 1.9));
                world().spawnParticle(Particle.ELECTRIC_SPARK, p, 12, 0.4, 0.4, 0.4, 0.05);
                world().spawnParticle(Particle.LARGE_SMOKE, p, 6, 0.35, 0.35, 0.35, 0.03);
                for (Player victim : playersNear(p, 1.2)) if (hit.add(victim.getUniqueId())) damage(victim, amount);
            });
        }
    }

    /**
     * Top and bottom bars plus crossed diagonals in the upright x–y plane.
     */
    private void drawHourglass(Location c, double span, Particle particle) {
        Location a = c.clone().add(-span, span, 0), b = c.clone().add(span, span, 0), d = c.clone().add(-span, -span, 0), e = c.clone().add(span, -span, 0);
        particleLine(a, b, particle, 0.45); particleLine(d, e, particle, 0.45); particleLine(a, e, particle, 0.35); particleLine(b, d, particle, 0.35);
    }

    /**
     * Four toe puffs 1.2 forward and an oval sole, mirrored on x for left or right feet.
     */
    private void drawFootprint(Location c, boolean left) {
        double side = left ? -1 : 1;
        for (int toe = 0; toe < 4; toe++) world().spawnParticle(Particle.DUST_PLUME, c.clone().add(side * (toe - 1.5) * 0.35, 0.15, -1.2), 12, 0.2, 0.05, 0.2, 0.02);
        drawOval(c.clone().add(side * 0.2, 0.15, 0.2), 1.2, 2.0, Particle.ASH);
    }

    /**
     * The front advances 2 blocks every 2 ticks along the flattened direction. Its cross-section
     * has height 1.2 + 4.5·cos(x/halfWidth·π/2), which is 5.7 at the centre and 1.2 at the edges.
     * Each player is hit once and thrown along the travel direction.
     */
    private void travelingDune(Location origin, Vector direction, int length, double halfWidth, double amount) {
        Vector vector = direction.clone().setY(0).normalize();
        Vector side = new Vector(-vector.getZ(), 0, vector.getX());
        Set<UUID> hit = new HashSet<>();
        for (int n = 0; n < length; n++) {
            final int i = n;
            later(i * 2L, () -> {
                Location front = origin.clone().add(vector.clone().multiply(i * 2));
                for (double x = -halfWidth; x <= halfWidth; x += 0.65) {
                    double curve = Math.cos(x / halfWidth * Math.PI / 2);
                    double height = 1.2 + curve * 4.5;
                    Location column = front.clone().add(side.clone().multiply(x));
                    for (double y = 0.2; y <= height; y += 0.7) world().spawnParticle(y > 2.5 ? Particle.ASH : Particle.DUST_PLUME, column.clone().add(0, y, 0), 3, 0.12, 0.12, 0.12, 0.04);
                    for (Player victim : playersNear(column, 1.2)) if (hit.add(victim.getUniqueId())) { damage(victim, amount); victim.setVelocity(vector.clone().multiply(1.05).setY(0.6)); }
                }
                if (i % 4 == 0) world().playSound(front, Sound.BLOCK_SAND_BREAK, 1.2f, 0.55f);
            });
        }
    }

    /**
     * A ring of nine sparks at radii 1.5 to 3.5 spins 0.4 rad per tick while moving 1.45 blocks
     * per tick for 24 ticks, dealing 8 damage once per player.
     */
    private void travelingScarab(Location origin, Vector direction, int lane) {
        Set<UUID> hit = new HashSet<>();
        for (int n = 0; n < 24; n++) {
            final int i = n;
            later(i, () -> {
                Location center = origin.clone().add(direction.clone().multiply(i * 1.45));
                for (int body = 0; body < 9; body++) {
                    double angle = i * 0.4 + body * Math.PI * 2 / 9;
                    Location spark = center.clone().add(Math.cos(angle) * (1.5 + body % 3), 0.2 + Math.sin(angle * 2) * 0.4, Math.sin(angle) * (1.5 + body % 3));
                    world().spawnParticle(body % 2 == 0 ? Particle.ASH : Particle.DUST_PLUME, spark, 5, 0.12, 0.12, 0.12, 0.03);
                    for (Player victim : playersNear(spark, 0.8)) if (hit.add(victim.getUniqueId())) damage(victim, 8.0);
                }
            });
        }
    }

    /**
     * Sweeps an arched blade 1.8 blocks per tick for 20 ticks, dealing 10 damage once per player.
     * The blade reaches about ±3.7 sideways and rises to height 2 at its middle.
     */
    private void travelingSirocco(Location origin, Vector direction, int lane) {
        Set<UUID> hit = new HashSet<>();
        for (int n = 0; n < 20; n++) {
            final int i = n;
            later(i, () -> {
                Location wall = origin.clone().add(direction.clone().multiply(i * 1.8));
                for (double x = -1.2; x <= 1.2; x += 0.12) {
                    // side is rebuilt on every iteration because Vector.multiply changes the
                    // vector it is called on.
                    Vector side = new Vector(-direction.getZ(), 0, direction.getX());
                    Location grain = wall.clone().add(side.multiply(Math.sin(x) * 4.0)).add(0, Math.cos(x) * 2.0, 0);
                    world().spawnParticle(lane % 2 == 0 ? Particle.ASH : Particle.DUST_PLUME, grain, 3, 0.07, 0.07, 0.07, 0.01);
                    for (Player victim : playersNear(grain, 1.0)) if (hit.add(victim.getUniqueId())) damage(victim, 10.0);
                }
            });
        }
    }

    /**
     * Damages every player within radius once per call.
     */
    private void sandBurst(Location c, double radius, double amount) {
        world().spawnParticle(Particle.DUST_PLUME, c, 180, radius, 1.5, radius, 0.13);
        world().spawnParticle(Particle.ASH, c.add(0, 1, 0), 140, radius, 2.5, radius, 0.10);
        world().playSound(c, Sound.BLOCK_SAND_BREAK, 1.6f, 0.5f);
        for (Player victim : playersNear(c, radius)) damage(victim, amount);
    }

    /**
     * A square base of half-side size plus four edges to an apex size above the centre.
     */
    private void drawPyramidMark(Location c, double size) {
        List<Location> corners = List.of(c.clone().add(-size, 0, -size), c.clone().add(size, 0, -size), c.clone().add(size, 0, size), c.clone().add(-size, 0, size));
        Location apex = c.clone().add(0, size, 0);
        for (int i = 0; i < 4; i++) { particleLine(corners.get(i), corners.get((i + 1) % 4), Particle.DUST_PLUME, 0.4); particleLine(corners.get(i), apex, Particle.ASH, 0.4); }
    }

    /**
     * Seven wires from the centre, rotating 0.04 rad per tick.
     */
    private void drawLightningNest(Location c, double radius) {
        for (int wire = 0; wire < 7; wire++) {
            double angle = wire * Math.PI * 2 / 7 + ticks * 0.04;
            particleLine(c, c.clone().add(Math.cos(angle) * radius, Math.sin(angle * 2) * 2, Math.sin(angle) * radius), wire % 2 == 0 ? Particle.ELECTRIC_SPARK : Particle.GUST, 0.45);
        }
    }

    /**
     * A body line from tail to beak along z, and two wings that reach out ±wingspan and sweep back
     * to the tail.
     */
    private void drawBirdSilhouette(Location c, double wingspan) {
        Location beak = c.clone().add(0, 0, wingspan * 0.5), tail = c.clone().add(0, 0, -wingspan * 0.35);
        particleLine(tail, beak, Particle.ELECTRIC_SPARK, 0.35);
        for (byte side : new byte[]{-1, 1}) {
            Location wingTip = c.clone().add(side * wingspan, 1.5, -wingspan * 0.15);
            particleLine(c, wingTip, Particle.GUST, 0.30);
            particleLine(wingTip, tail, Particle.ELECTRIC_SPARK, 0.35);
        }
    }

    /**
     * Splits the path into steps + 3 segments, each jittered sideways by sin(step·4.7) with an
     * amplitude that shrinks along the bolt. Interior steps sprout short side forks. Example:
     * steps 6 gives 9 segments with forks on steps 2 to 7.
     */
    private void drawLightningBranch(Location from, Location to, int steps) {
        Vector delta = to.toVector().subtract(from.toVector());
        double length = delta.length();
        if (length < 0.1) return;
        Vector direction = delta.normalize();
        Vector side = new Vector(-direction.getZ(), 0, direction.getX());
        Location previous = from;
        for (int step = 1; step <= steps + 3; step++) {
            Location next = from.clone().add(direction.clone().multiply(length * step / (steps + 3.0))).add(side.clone().multiply(Math.sin(step * 4.7) * (1.4 - step / (steps + 4.0))));
            particleLine(previous, next, Particle.ELECTRIC_SPARK, 0.25);
            if (step > 1 && step < steps + 2) particleLine(next, next.clone().add(side.clone().multiply((step % 2 == 0 ? 1 : -1) * (2.0 + step * 0.3))).add(0, -1.5, 0), Particle.GUST, 0.35);
            previous = next;
        }
    }

    /**
     * strikeLightningEffect shows lightning without its own damage, so the damage comes from the
     * loop: every player within radius is hit and lifted at 0.75.
     */
    private void lightningImpact(Location c, double radius, double amount) {
        world().strikeLightningEffect(c);
        world().spawnParticle(Particle.ELECTRIC_SPARK, c, 160, radius, 2.5, radius, 0.15);
        world().spawnParticle(Particle.GUST_EMITTER_LARGE, c, 2, 1, 1, 1, 0);
        for (Player victim : playersNear(c, radius)) { damage(victim, amount); victim.setVelocity(new Vector(0, 0.75, 0)); }
    }

    /**
     * Same pattern as travelingShard, with a hit radius of 1.0.
     */
    private void travelingFeather(Location origin, Vector direction, int length, double amount) {
        Set<UUID> hit = new HashSet<>();
        Vector vector = direction.clone().normalize();
        for (int n = 0; n < length; n++) {
            final int i = n;
            later(i, () -> {
                Location p = origin.clone().add(vector.clone().multiply(i * 2));
                world().spawnParticle(i % 2 == 0 ? Particle.ELECTRIC_SPARK : Particle.GUST, p, 12, 0.3, 0.3, 0.3, 0.04);
                for (Player victim : playersNear(p, 1.0)) if (hit.add(victim.getUniqueId())) damage(victim, amount);
            });
        }
    }

    /**
     * A ring rises 0.75 per tick for 15 ticks. Only the first tick deals damage, but every tick
     * lifts players inside at 1.3.
     */
    private void updraftColumn(Location base) {
        for (int tick = 0; tick < 15; tick++) {
            final int n = tick;
            later(tick, () -> {
                Location cloud = base.clone().add(0, n * 0.75, 0);
                particleRing(cloud, 1.8 + n * 0.08, n % 2 == 0 ? Particle.GUST : Particle.ELECTRIC_SPARK, 54);
                for (Player victim : playersNear(cloud, 2.1)) { if (n == 0) damage(victim, 8.0); victim.setVelocity(new Vector(0, 1.3, 0)); }
            });
        }
    }

    /**
     * Does nothing if the target is not a valid victim within 74. A finisher uses a denser line, a
     * lower pitch and outward knockback.
     */
    private void hunterShot(Player target, double amount, boolean finisher) {
        if (!validVictim(target, 74)) return;
        Location from = boss.getEyeLocation();
        particleLine(from, target.getEyeLocation(), finisher ? Particle.SOUL_FIRE_FLAME : Particle.CRIMSON_SPORE, finisher ? 0.18 : 0.30);
        world().playSound(from, Sound.ITEM_CROSSBOW_SHOOT, 1.5f, finisher ? 0.55f : 1.15f);
        damage(target, amount);
        if (finisher) target.setVelocity(safeOutward(boss.getLocation(), target.getLocation()).multiply(1.35).setY(0.65));
    }

    /**
     * Teleports the boss beside the target, 7 to 10 blocks to one side and 6 back toward its
     * original side. The side flips every 10 ticks. Example: at tick 23, 23/10 = 2 is even, so the
     * side is +1 and the offset is 7 + 3 = 10.
     */
    private void hunterSidestep(Player target, boolean leaveBloodline) {
        Vector toTarget = target.getLocation().toVector().subtract(boss.getLocation().toVector()).setY(0);
        // Returns without moving when the boss is already on the target's x/z, since no direction
        // can be normalized.
        if (toTarget.lengthSquared() < 0.1) return;
        toTarget.normalize();
        Vector side = new Vector(-toTarget.getZ(), 0, toTarget.getX());
        double direction = ticks / 10 % 2 == 0 ? 1 : -1;
        Location destination = target.getLocation().clone().add(side.multiply(direction * (7 + ticks % 4))).add(toTarget.multiply(-6));
        if (leaveBloodline) particleLine(boss.getLocation(), destination, Particle.CRIMSON_SPORE, 0.35);
        boss.teleport(destination);
        world().playSound(destination, Sound.ENTITY_ENDERMAN_TELEPORT, 0.9f, 1.6f);
    }

    /**
     * A horizontal ring with two crossing lines extending 1.4 times the radius.
     */
    private void drawCrosshair(Location c, double radius, Particle particle) {
        particleRing(c, radius, particle, 82);
        particleLine(c.clone().add(-radius * 1.4, 0, 0), c.clone().add(radius * 1.4, 0, 0), particle, 0.35);
        particleLine(c.clone().add(0, 0, -radius * 1.4), c.clone().add(0, 0, radius * 1.4), particle, 0.35);
    }

    /**
     * Damages every player within radius once per call.
     */
    private void bloodImpact(Location c, double radius, double amount) {
        world().spawnParticle(Particle.CRIMSON_SPORE, c, 150, radius, 2.2, radius, 0.12);
        world().spawnParticle(Particle.SOUL_FIRE_FLAME, c, 90, radius, 1.5, radius, 0.08);
        world().playSound(c, Sound.ENTITY_PLAYER_ATTACK_CRIT, 1.4f, 0.6f);
        for (Player victim : playersNear(c, radius)) damage(victim, amount);
    }

    /**
     * Vertical strands every 0.65 across ±width, with a central gap of half-width 0.18·width·sway.
     * (int)x truncates toward zero when choosing the particle.
     */
    private void drawCurtain(Location center, double width, double height, double sway) {
        for (double x = -width; x <= width; x += 0.65) {
            if (Math.abs(x) < width * 0.18 * sway) continue;
            particleLine(center.clone().add(x, height / 2, Math.sin(x * 0.25) * 1.8), center.clone().add(x, -height / 2, Math.sin(x * 0.25) * 1.8), (int) x % 2 == 0 ? Particle.WITCH : Particle.END_ROD, 0.55);
        }
    }

    /**
     * Two strands, half a turn apart in height, trace a twisted loop of 56 points each.
     */
    private void drawKnot(Location c, double radius) {
        for (int strand = 0; strand < 2; strand++) for (int segment = 0; segment < 56; segment++) {
            double angle = segment * Math.PI * 2 / 56;
            Location p = c.clone().add(Math.cos(angle) * radius, 0.2 + Math.sin(angle * 2 + strand * Math.PI) * radius * 0.45, Math.sin(angle) * radius * 0.55);
            world().spawnParticle(strand == 0 ? Particle.END_ROD : Particle.WITCH, p, 1, 0.03, 0.03, 0.03, 0);
        }
    }

    /**
     * Damages and flings every player within radius outward.
     */
    private void stringSnap(Location c, double radius, double amount) {
        world().spawnParticle(Particle.END_ROD, c, 160, radius, 2.0, radius, 0.13);
        world().spawnParticle(Particle.WITCH, c, 110, radius, 1.4, radius, 0.10);
        world().playSound(c, Sound.BLOCK_TRIPWIRE_CLICK_OFF, 1.7f, 0.45f);
        for (Player victim : playersNear(c, radius)) { damage(victim, amount); victim.setVelocity(safeOutward(c, victim.getLocation()).multiply(1.0).setY(0.55)); }
    }

    /**
     * Corner index bits pick the sign on x (bit 1), y (bit 2) and z (bit 4). Each listed edge
     * joins corners that differ in one bit, giving the twelve edges, all rotated around the
     * vertical axis by spin.
     */
    private void drawWireCube(Location center, double size, double spin) {
        List<Location> corners = new ArrayList<>();
        double half = size / 2;
        for (int i = 0; i < 8; i++) {
            Vector point = new Vector((i & 1) == 0 ? -half : half, (i & 2) == 0 ? -half : half, (i & 4) == 0 ? -half : half);
            corners.add(center.clone().add(rotateY(point, spin)));
        }
        for (int[] edge : new int[][]{{0, 1}, {2, 3}, {4, 5}, {6, 7}, {0, 2}, {1, 3}, {4, 6}, {5, 7}, {0, 4}, {1, 5}, {2, 6}, {3, 7}}) particleLine(corners.get(edge[0]), corners.get(edge[1]), edge[0] % 2 == 0 ? Particle.REVERSE_PORTAL : Particle.TRIAL_SPAWNER_DETECTION_OMINOUS, 0.5);
    }

    /**
     * The vertical axis is shorter, running from -0.25 to 0.65 of length.
     */
    private void drawAxes(Location c, double length) {
        particleLine(c.clone().add(-length, 0, 0), c.clone().add(length, 0, 0), Particle.REVERSE_PORTAL, 0.45);
        particleLine(c.clone().add(0, -length * 0.25, 0), c.clone().add(0, length * 0.65, 0), Particle.TRIAL_SPAWNER_DETECTION_OMINOUS, 0.45);
        particleLine(c.clone().add(0, 0, -length), c.clone().add(0, 0, length), Particle.PORTAL, 0.45);
    }

    /**
     * Draws an immediate line, then four stacked copies 0.3 apart, 2 ticks apart.
     */
    private void drawAxisWarning(Location a, Location b) {
        particleLine(a, b, Particle.TRIAL_SPAWNER_DETECTION_OMINOUS, 0.28);
        for (int i = 0; i < 4; i++) {
            final int n = i;
            later(i * 2L, () -> particleLine(a.clone().add(0, n * 0.3, 0), b.clone().add(0, n * 0.3, 0), Particle.REVERSE_PORTAL, 0.42));
        }
    }

    /**
     * apothem is half the side length.
     */
    private void drawSquare(Location c, double apothem, Particle particle) {
        Location a = c.clone().add(-apothem, 0, -apothem), b = c.clone().add(apothem, 0, -apothem), d = c.clone().add(apothem, 0, apothem), e = c.clone().add(-apothem, 0, apothem);
        particleLine(a, b, particle, 0.35); particleLine(b, d, particle, 0.35); particleLine(d, e, particle, 0.35); particleLine(e, a, particle, 0.35);
    }

    /**
     * Same corner bit layout as drawWireCube, but unrotated.
     */
    private Location cubeCorner(Location center, double size, int index) {
        double h = size / 2;
        return center.clone().add((index & 1) == 0 ? -h : h, (index & 2) == 0 ? -h : h, (index & 4) == 0 ? -h : h);
    }

    /**
     * Damages every player within 1.8 for 9. The particle changes where (x + z) % 4 is 0.
     */
    private void nullTile(Location c, int x, int z) {
        world().spawnParticle((x + z) % 4 == 0 ? Particle.REVERSE_PORTAL : Particle.SQUID_INK, c, 90, 1.5, 2.5, 1.5, 0.10);
        world().playSound(c, Sound.ENTITY_SHULKER_TELEPORT, 0.8f, 1.6f);
        for (Player victim : playersNear(c, 1.8)) damage(victim, 9.0);
    }

    /**
     * Damages every player within radius once per call.
     */
    private void nullBurst(Location c, double radius, double amount) {
        world().spawnParticle(Particle.REVERSE_PORTAL, c, 280, radius, radius * 0.6, radius, 0.16);
        world().spawnParticle(Particle.SQUID_INK, c, 150, radius, radius * 0.4, radius, 0.10);
        world().spawnParticle(Particle.EXPLOSION, c, 4, 1, 1, 1, 0);
        world().playSound(c, Sound.BLOCK_END_PORTAL_SPAWN, 1.7f, 1.7f);
        for (Player victim : playersNear(c, radius)) damage(victim, amount);
    }

    /**
     * Rotates about the vertical axis and returns a new vector, leaving the input unchanged. A
     * positive angle turns +x toward +z: (1, 0, 0) by π/2 gives (0, 0, 1).
     */
    private Vector rotateY(Vector vector, double angle) {
        double cos = Math.cos(angle), sin = Math.sin(angle);
        return new Vector(vector.getX() * cos - vector.getZ() * sin, vector.getY(), vector.getX() * sin + vector.getZ() * cos);
    }

    /**
     * A ring in the upright x–y plane, unlike particleRing's use for horizontal rings.
     */
    private void verticalRing(Location center, double radius, Particle particle, int points) {
        for (int i = 0; i < points; i++) {
            double angle = i * Math.PI * 2 / points;
            world().spawnParticle(particle, center.clone().add(Math.cos(angle) * radius, Math.sin(angle) * radius, 0), 1, 0.03, 0.03, 0.03, 0);
        }
    }

    private void drawOval(Location c, double width, double length, Particle particle) {
        for (int i = 0; i < 60; i++) {
            double angle = i * Math.PI * 2 / 60;
            world().spawnParticle(particle, c.clone().add(Math.cos(angle) * width, 0, Math.sin(angle) * length), 1, 0.03, 0.03, 0.03, 0);
        }
    }

    /**
     * Projects the point onto the segment and clamps the projection to the ends. Example: for the
     * segment from (0,0,0) to (10,0,0), the point (4,0,3) projects at fraction 0.4 and is 3 away,
     * while (-2,0,0) clamps to 0 and is 2 away.
     */
    private double distanceToSegment(Location point, Location first, Location second) {
        Vector a = first.toVector(), b = second.toVector(), p = point.toVector();
        Vector ab = b.clone().subtract(a);
        double abLengthSquared = ab.lengthSquared();
        // A segment shorter than about 0.03 is treated as the point a.
        if (abLengthSquared < 0.001) return p.distance(a);
        double fraction = Math.max(0, Math.min(1, p.clone().subtract(a).dot(ab) / abLengthSquared));
        return p.distance(a.add(ab.multiply(fraction)));
    }

    /**
     * Spawns a block display tagged calamity_visual, registers it in temporaryEntities, and
     * schedules its removal after lifetime.
     */
    private BlockDisplay spawnDisplay(Location location, Material material, long lifetime) {
        BlockDisplay display = world().spawn(location, BlockDisplay.class, spawned -> {
            spawned.setBlock(org.bukkit.Bukkit.createBlockData(material));
            spawned.addScoreboardTag("calamity_visual");
        });
        temporaryEntities.add(display);
        later(lifetime, display::remove);
        return display;
    }

    private void setMobAttribute(Mob mob, Attribute attribute, double value) {
        // Mobs without the attribute are left unchanged.
        if (mob.getAttribute(attribute) != null) mob.getAttribute(attribute).setBaseValue(value);
    }

    /**
     * Steers toward a point circling the target at radius and height, advancing 0.09 rad per tick.
     * Velocity is only set when that point is more than about 0.32 blocks away.
     */
    private void orbitTarget(Player target, double radius, double height, double speed) {
        double angle = ticks * 0.09;
        Vector desired = target.getLocation().add(Math.cos(angle) * radius, height, Math.sin(angle) * radius).toVector().subtract(boss.getLocation().toVector());
        if (desired.lengthSquared() > 0.1) boss.setVelocity(desired.normalize().multiply(speed));
    }

    /**
     * Teleports to the same spot with a new facing, which turns the boss without moving it and
     * sets the facing that isBehind measures.
     */
    private void faceTarget(Player target) {
        boss.teleport(boss.getLocation().setDirection(target.getLocation().toVector().subtract(boss.getLocation().toVector())));
    }

    /**
     * Hops the boss 5 blocks horizontally toward the target, doing nothing if already on their
     * x/z.
     */
    private void sandStep(Player target) {
        Location source = boss.getLocation();
        Vector direction = target.getLocation().toVector().subtract(source.toVector()).setY(0);
        if (direction.lengthSquared() < 0.1) return;
        Location dest = source.clone().add(direction.normalize().multiply(5));
        world().spawnParticle(Particle.DUST_PLUME, source, 70, 2, 1, 2, 0.08);
        boss.teleport(dest);
        world().spawnParticle(Particle.ASH, dest, 80, 2, 2, 2, 0.08);
    }

    /**
     * Pulls the target toward the boss at the given speed when more than about 0.32 blocks away.
     */
    private void tugTarget(Player target, double speed) {
        Vector pull = boss.getLocation().toVector().subtract(target.getLocation().toVector());
        if (pull.lengthSquared() > 0.1) target.setVelocity(pull.normalize().multiply(speed));
    }

    // Scatters uneven random patches of the material; the changed blocks are restored after the delay.
    private void paintSmallPatch(Location center, int radius, Material material, long restoreAfter) {
        List<Block> changed = new ArrayList<>();
        ThreadLocalRandom random = ThreadLocalRandom.current();
        int spread = Math.max(1, radius);
        // Example: radius 2 gives spread 2 and three patches, each with a random radius of 1 or 2.
        int patches = Math.max(2, spread + 1);
        for (int patch = 0; patch < patches; patch++) {
            int cx = random.nextInt(-spread, spread + 1);
            int cz = random.nextInt(-spread, spread + 1);
            int patchRadius = random.nextInt(1, Math.max(2, spread / 2 + 2));
            for (int x = -patchRadius; x <= patchRadius; x++) for (int z = -patchRadius; z <= patchRadius; z++) {
                // Skipping 28 percent of cells leaves holes inside each patch.
                if (random.nextDouble() < 0.28) continue;
                // Adding a random value in ±patchRadius to the squared limit roughens the patch
                // edge.
                if (x * x + z * z > patchRadius * patchRadius + random.nextInt(-patchRadius, patchRadius + 1)) continue;
                Block block = findGround(center.getBlockX() + cx + x, center.getBlockZ() + cz + z, center.getBlockY() + 6, 18);
                // Only blocks that changeBlock accepted are recorded, so the restore touches just
                // what this call changed.
                if (block != null && changeBlock(block, material)) changed.add(block);
            }
        }
        later(restoreAfter, () -> changed.forEach(this::restoreBlock));
    }

    /**
     * Covers rows from -length to length along direction and five lanes across. The outer lanes
     * are skipped 42 percent of the time, 8 percent of cells are left out at random, rows jitter
     * ±0.65, and 17 percent of blocks use copper. Example: length 3 gives at most 35 blocks.
     */
    private void paintStrip(Location center, Vector direction, int length, Material material, long restoreAfter) {
        List<Block> changed = new ArrayList<>();
        Vector side = new Vector(-direction.getZ(), 0, direction.getX());
        ThreadLocalRandom random = ThreadLocalRandom.current();
        for (int forward = -length; forward <= length; forward++) {
            for (int lateral = -2; lateral <= 2; lateral++) {
                if (Math.abs(lateral) == 2 && random.nextDouble() < 0.42) continue;
                if (random.nextDouble() < 0.08) continue;
                double jitter = random.nextDouble(-0.65, 0.66);
                Location p = center.clone().add(direction.clone().multiply(forward + jitter)).add(side.clone().multiply(lateral));
                Block block = findGround(p.getBlockX(), p.getBlockZ(), p.getBlockY() + 6, 18);
                Material chosen = random.nextDouble() < 0.17 ? Material.COPPER_BLOCK : material;
                if (block != null && changeBlock(block, chosen)) changed.add(block);
            }
        }
        later(restoreAfter, () -> changed.forEach(this::restoreBlock));
    }

    private void paintQuicksand(Location center, int radius, long restoreAfter) {
        List<Block> changed = new ArrayList<>();
        ThreadLocalRandom random = ThreadLocalRandom.current();
        // The pool count is radius/2 + 3 clamped to 4 through 11. Example: radius 9 gives 7 pools,
        // and radius 14 gives 10.
        int pools = Math.max(4, Math.min(11, radius / 2 + 3));
        for (int pool = 0; pool < pools; pool++) {
            int cx = random.nextInt(-radius, radius + 1);
            int cz = random.nextInt(-radius, radius + 1);
            // Ellipse half-widths are drawn from 2 up to radius/3 + 1. Example: radius 9 gives 2
            // to 4.
            int rx = random.nextInt(2, Math.max(3, radius / 3 + 2));
            int rz = random.nextInt(2, Math.max(3, radius / 3 + 2));
            for (int x = -rx; x <= rx; x++) for (int z = -rz; z <= rz; z++) {
                // Comparing the ellipse value to a random threshold between 0.64 and 1.24 makes
                // the pool edge ragged.
                if ((x * x) / (double) (rx * rx) + (z * z) / (double) (rz * rz) > random.nextDouble(0.64, 1.24)) continue;
                if (random.nextDouble() < 0.18) continue;
                Block block = findGround(center.getBlockX() + cx + x, center.getBlockZ() + cz + z, center.getBlockY() + 6, 18);
                // About 26 percent soul sand, 25 percent sandstone (34 percent of the remainder)
                // and 49 percent sand.
                Material material = random.nextDouble() < 0.26 ? Material.SOUL_SAND : random.nextDouble() < 0.34 ? Material.SANDSTONE : Material.SAND;
                if (block != null && changeBlock(block, material)) changed.add(block);
            }
        }
        later(restoreAfter, () -> changed.forEach(this::restoreBlock));
    }

    private void paintBloodMark(Location center, int radius, long restoreAfter) {
        paintSmallPatch(center, radius, Material.RED_NETHER_BRICKS, restoreAfter);
    }

    /**
     * Steps one block at a time along the line and paints 2·width + 1 lanes across with black
     * concrete, restoring the changed blocks after restoreAfter.
     */
    private void nullPaintLine(Location from, Location to, int width, long restoreAfter) {
        Vector delta = to.toVector().subtract(from.toVector());
        double length = delta.length();
        if (length < 0.1) return;
        Vector direction = delta.normalize();
        Vector side = new Vector(-direction.getZ(), 0, direction.getX());
        List<Block> changed = new ArrayList<>();
        for (double travelled = 0; travelled <= length; travelled += 1.0) {
            for (int lateral = -width; lateral <= width; lateral++) {
                Location p = from.clone().add(direction.clone().multiply(travelled)).add(side.clone().multiply(lateral));
                Block block = findGround(p.getBlockX(), p.getBlockZ(), p.getBlockY() + 5, 16);
                if (block != null && changeBlock(block, Material.BLACK_CONCRETE)) changed.add(block);
            }
        }
        later(restoreAfter, () -> changed.forEach(this::restoreBlock));
    }

    /**
     * One-time phase-two effects. The Archivist heals 70, capped at max health. The Seraph loses
     * all shields, which onDamaged also stops applying in phase two. The Dreadnought breaks a
     * plate and opens its vent for 70 ticks. The Huntsman re-marks a player, and several types get
     * a new movement speed.
     */
    @Override protected void onPhaseTwo() {
        Location c = boss.getLocation().add(0, 1.5, 0);
        physicalPhase(spectacleTheme());
        world().spawnParticle(type.primary(), c, 420, 10, 5, 10, 0.14);
        switch (type) {
            case CHRONO_ARCHIVIST -> { boss.setHealth(Math.min(maxHealth(), boss.getHealth() + 70)); drawClock(c.add(0, 7, 0), 14, -ticks * 0.15); world().playSound(c, Sound.ITEM_TOTEM_USE, 1.8f, 0.55f); }
            case GLASS_SERAPH -> { glassShields = 0; drawRoseWindow(c.add(0, 7, 0), 16); world().spawnParticle(Particle.EXPLOSION, c, 12, 5, 5, 5, 0); world().playSound(c, Sound.BLOCK_GLASS_BREAK, 2.2f, 0.55f); setAttribute(Attribute.MOVEMENT_SPEED, 0.48); }
            case IRON_DREADNOUGHT -> { breakArmorPlate(); ventOpenUntil = ticks + 70; world().playSound(c, Sound.ENTITY_IRON_GOLEM_DEATH, 2f, 0.50f); }
            case SAND_TYRANT -> { paintQuicksand(c, 13, 180L); world().spawnParticle(Particle.ASH, c, 700, 18, 8, 18, 0.10); setAttribute(Attribute.MOVEMENT_SPEED, 0.39); }
            case THUNDER_ROC -> { world().strikeLightningEffect(c); drawLightningNest(c.add(0, 8, 0), 17); setAttribute(Attribute.MOVEMENT_SPEED, 0.52); }
            case BLOODMOON_HUNTSMAN -> { marked = nearestPlayer(70); if (marked != null) marked.addPotionEffect(new PotionEffect(PotionEffectType.GLOWING, 200, 0)); verticalRing(c.add(0, 7, 0), 15, Particle.CRIMSON_SPORE, 150); }
            case STRINGMASTER -> { boneEnsemble(); drawCurtain(c.add(0, 6, 0), 24, 13, 0.4); setAttribute(Attribute.MOVEMENT_SPEED, 0.40); }
            case NULL_ENGINE -> { drawWireCube(c.add(0, 5, 0), 22, ticks); nearbyPlayers(50).forEach(player -> player.addPotionEffect(new PotionEffect(PotionEffectType.DARKNESS, 50, 0))); world().playSound(c, Sound.BLOCK_END_PORTAL_SPAWN, 2f, 1.6f); }
        }
    }

    /**
     * Plays the themed death, the reveal sound at a lower pitch, and a large burst of the type's
     * primary particle.
     */
    @Override protected void onDeathStarted() {
        Location c = boss.getLocation();
        physicalDeath(spectacleTheme());
        world().playSound(c, revealSound(), 2f, 0.45f);
        world().spawnParticle(type.primary(), c, 500, 11, 6, 11, 0.18);
    }

    @Override protected void deathTick() {
        // Every 4 death ticks, draws a ring that shrinks 0.22 per tick from 14, never below 1.
        // Example: at tick 52 the radius is 2.56.
        if (deathTicks % 4 == 0) particleRing(boss.getLocation(), Math.max(1, 14 - deathTicks * 0.22), type.secondary(), 100);
        // finishWithReward is called on every death tick from 52 on.
        if (deathTicks >= 52) finishWithReward();
    }

    @Override protected String bossBarTitle() {
        // Phase two replaces the subtitle with FINAL MOVEMENT, and the Dreadnought always appends
        // its remaining plate count.
        return type.color() + type.displayName().toUpperCase() + ChatColor.DARK_GRAY + " • " + (phaseTwo ? "FINAL MOVEMENT" : type.subtitle().toUpperCase()) + (type == CataclysmBossType.IRON_DREADNOUGHT ? ChatColor.GRAY + " • PLATES " + armorPlates : "");
    }

    /**
     * Maps each boss type one-to-one onto the theme of the same name used by the physical reveal,
     * cast, phase and death effects.
     */
    private SpectacleTheme spectacleTheme() {
        return switch (type) {
            case CHRONO_ARCHIVIST -> SpectacleTheme.CHRONO_ARCHIVIST;
            case GLASS_SERAPH -> SpectacleTheme.GLASS_SERAPH;
            case IRON_DREADNOUGHT -> SpectacleTheme.IRON_DREADNOUGHT;
            case SAND_TYRANT -> SpectacleTheme.SAND_TYRANT;
            case THUNDER_ROC -> SpectacleTheme.THUNDER_ROC;
            case BLOODMOON_HUNTSMAN -> SpectacleTheme.BLOODMOON_HUNTSMAN;
            case STRINGMASTER -> SpectacleTheme.STRINGMASTER;
            case NULL_ENGINE -> SpectacleTheme.NULL_ENGINE;
        };
    }

    @Override protected String configPath() { return "cataclysms"; }

    /**
     * Reads cataclysms.max-changed-blocks with a default of 6000 and never returns less than 2200.
     */
    @Override protected int terrainLimit() { return Math.max(2200, plugin.getConfig().getInt("cataclysms.max-changed-blocks", 6000)); }

    @Override protected int defaultExperience() { return 700; }

    @Override protected ItemStack createReward() { return items.createCataclysmRelic(type); }

    @Override protected void rewardEffects(Location location) {
        world().playSound(location, Sound.UI_TOAST_CHALLENGE_COMPLETE, 2f, 0.8f);
        world().spawnParticle(type.primary(), location, 350, 8, 4, 8, 0.14);
    }

    /**
     * Status line with name, phase label, health and a fixed ability count.
     */
    @Override public String description() {
        return type.displayName() + " — " + (phaseTwo ? "FINAL MOVEMENT" : "AWAKENED") + " — " + healthDescription() + " | 10 fixed abilities";
    }
}
