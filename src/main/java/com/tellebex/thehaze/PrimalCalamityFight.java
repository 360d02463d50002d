/*
 * Runs one of four primal boss fights, chosen by the PrimalBossType passed in, on top of the
 * lifecycle hooks of CalamityFightBase: intro, ambient, combat, casting, damage, phase two and
 * death. castNextAbility draws moves from a shuffled deck, bumps a per-type meter, and schedules
 * dispatch, which routes to the type's move methods. Those methods build their attacks from shared
 * helpers such as impact, rush, movingRupture, fallingProp and the BlockDisplay prop spawners.
 * Four counters carry state between ticks, casts and damage: hunger and exposedUntil (Devourer),
 * measure (Choir) and pressure and eruptionUntil (Caldera). onDamaged and bossBarTitle read those
 * counters, and Swarmmind reads its live brood count from temporaryEntities.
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
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.attribute.Attribute;
import org.bukkit.block.Block;
import org.bukkit.entity.BlockDisplay;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.bukkit.entity.Silverfish;
import org.bukkit.entity.Spider;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;

/** Shared implementation for the four Primal Calamity encounters. */
public final class PrimalCalamityFight extends CalamityFightBase {
    /**
     * Chosen once in the constructor; every per-type switch in the class branches on it.
     */
    private final PrimalBossType type;
    /**
     * Shuffle bag of moves. It is refilled with every PrimalMove only when empty, so each move is
     * cast once before any repeats.
     */
    private final List<PrimalMove> deck = new ArrayList<>();
    /**
     * Move cast most recently, used when refilling the deck so the same move is not drawn twice in
     * a row across a refill.
     */
    private PrimalMove lastMove;
    /**
     * Devourer meter from 0 to 100. It rises on ambient ticks and casts, and exposeDevourer sets
     * it back to 0 once a cast brings it to 100.
     */
    private int hunger;
    /**
     * Tick deadline of the Devourer's exposed window; while ticks is below it, the boss moves
     * slower and takes 1.45x damage instead of 0.42x.
     */
    private int exposedUntil;
    /**
     * Caldera counterpart of hunger, capped at 100 and reset to 0 by eruptCaldera.
     */
    private int pressure;
    /**
     * Tick deadline of the Caldera's open-crust window, during which incoming damage is scaled by
     * 1.5 instead of 0.56.
     */
    private int eruptionUntil;
    /**
     * Choir beat counter, kept in 0..3 by floorMod. Only measure 0 grants the 1.18 damage bonus,
     * and the bar shows it as measure+1 of 4.
     */
    private int measure;

    /**
     * Builds the bar title as the type's colored name, a gray bullet and the subtitle in upper
     * case. bossBarTitle later replaces the subtitle with live meter text.
     */
    public PrimalCalamityFight(HazePlugin plugin, HazeManager manager, HazeItems items, Mob boss, PrimalBossType type) {
        super(plugin, manager, items, boss,
                type.color() + type.displayName().toUpperCase() + ChatColor.DARK_GRAY + " • "
                        + type.subtitle().toUpperCase(),
                type.barColor());
        this.type = type;
    }

    /**
     * Intro schedule keyed on ticks: a sound and burst at tick 1, the theme reveal at 24, a second
     * burst with particles at 48, and combat from 72 onward. Exact equality tests mean each effect
     * fires only if ticks passes through that value.
     */
    @Override
    protected void introTick() {
        Location center = boss.getLocation().add(0, 1.1, 0);
        if (ticks == 1) {
            world().playSound(center, awakeningSound(), 2.2f, 0.5f);
            unitBurst(center, type.accent(), 14, 9.0, 56);
        }
        if (ticks == 24) physicalReveal(theme());
        if (ticks == 48) {
            unitBurst(center, secondaryBlock(), 22, 13.0, 45);
            world().playSound(center, revealSound(), 2.4f, 0.62f);
            world().spawnParticle(type.primary(), center, 28, 7.0, 2.5, 7.0, 0.03);
        }
        if (ticks >= 72) beginCombat();
    }

    /**
     * Cosmetic particles and sounds for each type. After combat starts, every 40 ticks it also
     * advances that type's passive meter.
     */
    @Override
    protected void ambientTick() {
        Location center = boss.getLocation().add(0, 1.2, 0);
        switch (type) {
            case DEVOURER -> {
                // Every third tick; the wide offsets spread the soul particles over roughly a 5.6
                // block area around the boss.
                if (ticks % 3 == 0) world().spawnParticle(Particle.SCULK_SOUL, center, 10, 2.8, 0.8, 2.8, 0.025);
                if (ticks % 14 == 0) {
                    double phase = ticks * 0.17;
                    // Seven mouths around the boss. Odd indices sit at radius 4.2 and even ones at
                    // 3.2, and phase rotates the whole ring by 0.17 radians per tick.
                    for (int i = 0; i < 7; i++) {
                        double angle = phase + (Math.PI * 2 * i / 7);
                        Location mouth = boss.getLocation().add(Math.cos(angle) * (3.2 + (i % 2)), 0.18,
                                Math.sin(angle) * (3.2 + (i % 2)));
                        world().spawnParticle(Particle.SQUID_INK, mouth, 5, 0.25, 0.12, 0.25, 0.02);
                    }
                }
            }
            case RESONANT_CHOIR -> {
                if (ticks % 4 == 0) {
                    // Picks one of four stacked rings, shifted by measure. For layer 2 the ring
                    // sits 0.9 up, has radius 4.2, uses NOTE particles and draws 40 of them.
                    int layer = Math.floorMod(measure + (ticks / 4), 4);
                    particleRing(center.clone().add(0, layer * 0.45, 0), 2.6 + (layer * 0.8),
                            layer % 2 == 0 ? Particle.NOTE : Particle.END_ROD, 28 + (layer * 6));
                }
                // Chime pitch follows measure, from 0.72 at measure 0 to 1.26 at measure 3.
                if (ticks % 24 == 0)
                    world().playSound(center, Sound.BLOCK_AMETHYST_BLOCK_CHIME, 0.8f, 0.72f + measure * 0.18f);
            }
            case SWARMMIND -> {
                if (ticks % 2 == 0) {
                    for (int thread = 0; thread < 5; thread++) {
                        // The x axis uses angle and the z axis uses angle times 1.23, so each of
                        // the five threads traces a looping, non-circular path whose radius grows
                        // 0.55 per thread.
                        double angle = ticks * 0.23 + thread * 1.37;
                        Location silk = boss.getLocation().add(Math.cos(angle) * (2.7 + thread * 0.55), 0.15,
                                Math.sin(angle * 1.23) * (2.7 + thread * 0.55));
                        world().spawnParticle(thread % 2 == 0 ? Particle.ITEM_SLIME : Particle.WHITE_ASH, silk, 4,
                                0.35, 0.08, 0.35, 0.02);
                    }
                }
            }
            case CALDERA -> {
                if (ticks % 3 == 0)
                    world().spawnParticle(Particle.LAVA, center, 9, 2.6, 1.2, 2.6, 0.03);
                if (ticks % 16 == 0) {
                    for (int vent = 0; vent < 4; vent++) {
                        // Four vents a quarter turn apart, slowly rotating, at radii 3.5, 4.5, 5.5
                        // and 6.5.
                        double angle = ticks * 0.07 + vent * Math.PI / 2;
                        Location ember = boss.getLocation().add(Math.cos(angle) * (3.5 + vent), 0.25,
                                Math.sin(angle) * (3.5 + vent));
                        world().spawnParticle(Particle.FLAME, ember, 16, 0.45, 1.7, 0.45, 0.06);
                    }
                }
            }
        }
        // Passive meter step every 40 combat ticks: +2 hunger or pressure capped at 100, the next
        // Choir measure, or, for Swarmmind, dropping invalid entities from temporaryEntities so
        // the list does not keep dead brood.
        if (combatStarted && ticks % 40 == 0) {
            if (type == PrimalBossType.DEVOURER) hunger = Math.min(100, hunger + 2);
            else if (type == PrimalBossType.RESONANT_CHOIR) measure = Math.floorMod(measure + 1, 4);
            else if (type == PrimalBossType.SWARMMIND) clearDeadBrood();
            else if (type == PrimalBossType.CALDERA) pressure = Math.min(100, pressure + 2);
        }
    }

    /**
     * Per-tick movement tuning. With no player within 64 blocks it does nothing at all, including
     * leaving movement speed untouched.
     */
    @Override
    protected void combatTick() {
        Player target = nearestPlayer(64);
        if (target == null) return;
        switch (type) {
            case DEVOURER -> {
                // Slower while exposed, so the exposed window is also easier to hit.
                setAttribute(Attribute.MOVEMENT_SPEED, ticks < exposedUntil ? 0.23 : 0.32);
                // Every 46 ticks the nearest player is pulled toward the boss at speed 0.18
                // through tug.
                if (ticks % 46 == 0) tug(target, 0.18);
            }
            case RESONANT_CHOIR -> {
                setAttribute(Attribute.MOVEMENT_SPEED, 0.37);
                // Copies the target's own yaw, so the boss faces the same way the player faces
                // rather than turning toward them.
                if (ticks % 30 == 0) boss.setRotation(target.getLocation().getYaw(), 0);
            }
            case SWARMMIND -> {
                setAttribute(Attribute.MOVEMENT_SPEED, phaseTwo ? 0.45 : 0.38);
                // Keeps at least some brood alive: every 36 ticks, if broodCount finds none, two
                // more spawn at the boss.
                if (ticks % 36 == 0 && broodCount() == 0) spawnBrood(2);
            }
            case CALDERA -> {
                setAttribute(Attribute.MOVEMENT_SPEED, ticks < eruptionUntil ? 0.20 : 0.31);
                // Leaves a magma patch of size 3 under the boss every 45 ticks, marking where it
                // has walked.
                if (ticks % 45 == 0) paintGroundPatch(boss.getLocation(), 3, Material.MAGMA_BLOCK, 160);
            }
        }
    }

    /**
     * Draws the next move, announces it, updates the type meter, and schedules the move itself 16
     * ticks later. Phase two lengthens the physical cast animation and adds precharge props, yet
     * shortens the cast window from 58 to 50.
     */
    @Override
    protected void castNextAbility() {
        if (deck.isEmpty()) {
            deck.addAll(List.of(PrimalMove.values()));
            // If the shuffled deck starts with lastMove, swapping the first two entries stops the
            // same move from running twice across a refill. A one-move deck is left alone because
            // it cannot be swapped.
            Collections.shuffle(deck);
            if (deck.size() > 1 && deck.getFirst() == lastMove)
                Collections.swap(deck, 0, 1);
        }
        // removeFirst and getFirst are the List sequenced-collection methods; the deck is never
        // empty here because it was refilled just above.
        PrimalMove move = deck.removeFirst();
        lastMove = move;
        beginCast(type.ability(move.ordinal()));
        physicalCast(theme(), move.ordinal(), phaseTwo ? 78 : 68);
        prechargeProps(type.accent(), phaseTwo ? 10 : 7, 18);
        world().playSound(boss.getLocation(), castSound(move), 1.8f, 0.65f + move.ordinal() * 0.025f);
        if (type == PrimalBossType.DEVOURER) {
            // Adds 11 plus ordinal/3 using integer division, so ordinals 0-2 add 11 and 3-5 add
            // 12. Reaching 100 exposes the boss at once, before the move lands.
            hunger = Math.min(100, hunger + 11 + (move.ordinal() / 3));
            if (hunger >= 100) exposeDevourer();
        } else if (type == PrimalBossType.RESONANT_CHOIR) {
            measure = Math.floorMod(measure + 1, 4);
        } else if (type == PrimalBossType.SWARMMIND && (move.ordinal() == 2 || move.ordinal() == 5)) {
            spawnBrood(phaseTwo ? 5 : 3);
        } else if (type == PrimalBossType.CALDERA) {
            // Same growth rule as hunger; a full meter erupts the Caldera, which sets pressure
            // back to 0.
            pressure = Math.min(100, pressure + 12 + (move.ordinal() / 3));
            if (pressure >= 100) eruptCaldera();
        }
        // The move is captured in the lambda, so it runs even if another cast changes lastMove
        // during the delay.
        later(16, () -> dispatch(move));
        finishCastAfter(phaseTwo ? 50 : 58);
    }

    /**
     * Routes a drawn move to the method set of this fight's type. Arrow switch statements need not
     * cover every constant, so a new PrimalBossType would simply do nothing here.
     */
    private void dispatch(PrimalMove move) {
        switch (type) {
            case DEVOURER -> executeDevourer(move);
            case RESONANT_CHOIR -> executeChoir(move);
            case SWARMMIND -> executeSwarmmind(move);
            case CALDERA -> executeCaldera(move);
        }
    }

    /**
     * Maps each PrimalMove constant to one Devourer attack; the same constant picks a different
     * attack in each type's executor.
     */
    private void executeDevourer(PrimalMove move) {
        switch (move) {
            case FIRST -> ravenousFurrow();
            case SECOND -> chasmBite();
            case THIRD -> buriedPursuit();
            case FOURTH -> gravelung();
            case FIFTH -> hungerChains();
            case SIXTH -> terrainFeast();
            case SEVENTH -> subduction();
            case EIGHTH -> falseFloor();
            case NINTH -> satiationCollapse();
            case ULTIMATE -> worldIsFood();
        }
    }

    private void executeChoir(PrimalMove move) {
        switch (move) {
            case FIRST -> firstChime();
            case SECOND -> counterpoint();
            case THIRD -> basslineCharge();
            case FOURTH -> shatterbeat();
            case FIFTH -> dissonantStep();
            case SIXTH -> crystalChorus();
            case SEVENTH -> echoMeasure();
            case EIGHTH -> silenceBetween();
            case NINTH -> finalRefrain();
            case ULTIMATE -> cathedralWithoutWalls();
        }
    }

    private void executeSwarmmind(PrimalMove move) {
        switch (move) {
            case FIRST -> broodwake();
            case SECOND -> silkDrag();
            case THIRD -> eggburst();
            case FOURTH -> mandibleRush();
            case FIFTH -> livingCarpet();
            case SIXTH -> venomRelay();
            case SEVENTH -> moltingDecoys();
            case EIGHTH -> hivePulse();
            case NINTH -> queenlessFury();
            case ULTIMATE -> everyShadowCrawls();
        }
    }

    private void executeCaldera(PrimalMove move) {
        switch (move) {
            case FIRST -> crustbreaker();
            case SECOND -> ventChase();
            case THIRD -> laharFront();
            case FOURTH -> bombardment();
            case FIFTH -> pressureWell();
            case SIXTH -> basaltRaft();
            case SEVENTH -> glassfall();
            case EIGHTH -> mantleRoll();
            case NINTH -> eruptionWindow();
            case ULTIMATE -> mountainOpens();
        }
    }

    /**
     * Start and end are read when the move fires, so the rupture follows the sculk trail toward
     * where the target stood, not where it moves next.
     */
    private void ravenousFurrow() {
        Player target = nearestPlayer(58);
        if (target == null) return;
        Location start = boss.getLocation();
        Location end = target.getLocation();
        blockTrail(start, end, Material.SCULK, 11, 34);
        // The rupture starts 12 after the trail props, giving players time to leave the marked
        // line.
        later(12, () -> movingRupture(start, end, Material.DEEPSLATE, 12, 10.0));
    }

    /**
     * Marks each player's spot, then 14 later strikes that fixed spot with radius 6.5 and 15
     * damage. Darkness is applied to the player wherever they have moved by then.
     */
    private void chasmBite() {
        for (Player player : nearbyPlayers(58)) {
            Location spot = player.getLocation();
            unitBurst(spot.clone().add(0, 0.2, 0), Material.COBBLED_DEEPSLATE, 12, 5.0, 34);
            // spot is captured per player, so each delayed strike lands on the location that
            // player had at cast time.
            later(14, () -> {
                paintGroundPatch(spot, 6, Material.SCULK, 150);
                impact(spot, 6.5, 15.0, 0.8);
                player.addPotionEffect(new PotionEffect(PotionEffectType.DARKNESS, 55, 0));
            });
        }
    }

    /**
     * Boss AI is off for the whole sequence and only turned back on in the fifth emergence, so the
     * boss holds still while decoy eruptions track the target.
     */
    private void buriedPursuit() {
        Player target = nearestPlayer(62);
        if (target == null) return;
        boss.setAI(false);
        for (int emergence = 1; emergence <= 5; emergence++) {
            final int order = emergence;
            // Emergences run at 5, 10, 15, 20 and 25. Each reads the target's location when it
            // runs, within ±3 on x and z, so the eruptions follow a moving player.
            later(emergence * 5L, () -> {
                Location site = target.getLocation().clone().add(ThreadLocalRandom.current().nextDouble(-3, 3), 0,
                        ThreadLocalRandom.current().nextDouble(-3, 3));
                paintGroundPatch(site, 2, Material.SOUL_SOIL, 80);
                unitBurst(site, Material.TUFF, 5, 2.5, 22);
                // Only the last emergence moves the boss, deals the radius 7.0 impact and restores
                // AI plus targeting.
                if (order == 5) {
                    boss.teleport(site.clone().add(0, 0.3, 0));
                    impact(site, 7.0, 17.0, 1.1);
                    boss.setAI(true);
                    retarget();
                }
            });
        }
    }

    private void gravelung() {
        for (Player player : nearbyPlayers(64)) {
            // Four props per player, alternating tuff and deepslate, landing at timings 8, 11, 14
            // and 17 within ±7 blocks of the player's cast-time position.
            for (int i = 0; i < 4; i++) {
                Location site = player.getLocation().clone().add(ThreadLocalRandom.current().nextDouble(-7, 7), 0,
                        ThreadLocalRandom.current().nextDouble(-7, 7));
                Material material = i % 2 == 0 ? Material.TUFF : Material.DEEPSLATE;
                fallingProp(site, material, 8 + i * 3L, () -> impact(site, 3.3, 10.0, 0.55));
            }
        }
    }

    private void hungerChains() {
        Location center = boss.getLocation().add(0, 1.2, 0);
        for (Player player : nearbyPlayers(34)) {
            blockTrail(player.getLocation(), center, Material.IRON_BARS, 8, 36);
            // Four pulls at 5, 10, 15 and 20, each at speed 0.48 with 5 damage, so a player under
            // all four takes 20.
            for (int pull = 1; pull <= 4; pull++) later(pull * 5L, () -> { tug(player, 0.48); damage(player, 5.0); });
        }
    }

    private void terrainFeast() {
        Location center = boss.getLocation();
        // Fourteen probes 6 to 23 blocks out. A probe removes ground only where findGround returns
        // a block and changeBlock reports success, so the number of removed blocks varies.
        for (int i = 0; i < 14; i++) {
            Location probe = randomOffset(center, 6, 23);
            Block ground = findGround(probe.getBlockX(), probe.getBlockZ(), probe.getBlockY() + 7, 20);
            if (ground != null && changeBlock(ground, Material.AIR)) {
                unitBurst(ground.getLocation().add(.5, 1, .5), Material.SCULK, 3, 1.5, 45);
                // Only players within 2.6 of a removed block take the 8 damage, once per removed
                // block they stand near.
                for (Player player : playersNear(ground.getLocation(), 2.6)) damage(player, 8.0);
            }
        }
        // Adds 20 hunger without checking for 100; exposure then waits for the next cast's check.
        hunger = Math.min(100, hunger + 20);
    }

    private void subduction() {
        Player target = nearestPlayer(60);
        if (target == null) return;
        movingRupture(boss.getLocation(), target.getLocation(), Material.BLACKSTONE, 18, 12.0);
        later(18, () -> {
            for (Player player : nearbyPlayers(24)) {
                // Pushes each player within 24 away from the boss at 0.6 strength with a fixed
                // downward y of -0.75, so they are thrown down into the ruptured ground.
                Vector fall = safeOutward(boss.getLocation(), player.getLocation()).multiply(0.6).setY(-0.75);
                player.setVelocity(fall);
            }
        });
    }

    private void falseFloor() {
        for (Player player : nearbyPlayers(60)) {
            // Gathers up to 24 ground blocks within 6 of each player's cast-time position. Black
            // concrete markers show them before they are removed.
            List<Block> blocks = irregularGround(player.getLocation(), 6, 24);
            blocks.forEach(block -> unitBurst(block.getLocation().add(.5, 1.1, .5),
                    Material.BLACK_CONCRETE, 1, 0.2, 28));
            // After 18 the marked blocks become air. The 12 damage and downward push apply to the
            // player whether or not they are still standing over the removed blocks.
            later(18, () -> {
                blocks.forEach(block -> changeBlock(block, Material.AIR));
                damage(player, 12.0);
                player.setVelocity(player.getVelocity().setY(-0.45));
            });
        }
    }

    /**
     * Exposes the boss first, so the collapse plays out during the weak window it opens.
     */
    private void satiationCollapse() {
        exposeDevourer();
        Location center = boss.getLocation();
        for (int collapse = 0; collapse < 4; collapse++) {
            final int ring = collapse;
            // Four collapses at 0, 5, 10 and 15, each further out and stronger. Ring 3, for
            // example, lands 13 to 25 away with patch size 7, radius 8, damage 16 and lift 0.96.
            later(ring * 5L, () -> {
                Location site = randomOffset(center, 4 + ring * 3, 10 + ring * 5);
                paintGroundPatch(site, 4 + ring, Material.SCULK, 130);
                impact(site, 5 + ring, 10 + ring * 2, 0.6 + ring * 0.12);
            });
        }
    }

    /**
     * Exposes the boss, fans seven ruptures out to points 18 to 30 blocks away at 3-tick
     * intervals, then lands a radius 18 impact at the cast-time center after 30.
     */
    private void worldIsFood() {
        exposeDevourer();
        Location center = boss.getLocation();
        for (int i = 0; i < 7; i++) {
            Location target = randomOffset(center, 18, 30);
            later(i * 3L, () -> movingRupture(center, target, Material.SCULK, 18, 13.0));
        }
        later(30, () -> impact(center, 18, 21.0, 1.25));
    }

    /**
     * Drops a chime marker on the target's cast-time spot; the impact 12 later hits whoever is
     * still within 5.5 of it.
     */
    private void firstChime() {
        Player target = nearestPlayer(60);
        if (target == null) return;
        Location site = target.getLocation();
        spawnUnit(site.clone().add(0, 0.4, 0), Material.AMETHYST_BLOCK, 34);
        world().playSound(site, Sound.BLOCK_NOTE_BLOCK_CHIME, 2.0f, 0.75f);
        later(12, () -> { world().playSound(site, Sound.BLOCK_AMETHYST_BLOCK_RESONATE, 2.4f, 1.3f); impact(site, 5.5, 13.0, 0.65); });
    }

    /**
     * Two fixed voice points 7 to 16 from the boss fire alternately: notes 0 and 2 at voiceA, 1
     * and 3 at voiceB, at 0, 7, 14 and 21, with damage rising from 9 to 12 and pitch from 0.6 to
     * 0.9.
     */
    private void counterpoint() {
        Location center = boss.getLocation();
        Location voiceA = randomOffset(center, 7, 16);
        Location voiceB = randomOffset(center, 7, 16);
        unitBurst(voiceA, Material.SMOOTH_BASALT, 9, 4, 48);
        unitBurst(voiceB, Material.AMETHYST_BLOCK, 9, 4, 48);
        for (int note = 0; note < 4; note++) {
            final int voice = note;
            later(note * 7L, () -> {
                Location source = voice % 2 == 0 ? voiceA : voiceB;
                world().playSound(source, Sound.BLOCK_NOTE_BLOCK_BASS, 2.0f, 0.6f + voice * 0.1f);
                impact(source, 6, 9 + voice, 0.45);
            });
        }
    }

    /**
     * Charge of 12 steps dealing 15 to each player it passes; rush caps the distance at 28 and
     * skips the charge if the target is almost on top of the boss.
     */
    private void basslineCharge() {
        Player target = nearestPlayer(55);
        if (target == null) return;
        world().playSound(boss.getLocation(), Sound.BLOCK_NOTE_BLOCK_BASS, 2.2f, 0.4f);
        rush(target.getLocation(), Material.SMOOTH_BASALT, 12, 15.0);
    }

    /**
     * Nine shards, with tinted glass for shards 0, 3 and 6. Each detonates at 5 plus 3 per shard,
     * from 5 up to 29.
     */
    private void shatterbeat() {
        Location center = boss.getLocation();
        for (int shard = 0; shard < 9; shard++) {
            Location site = randomOffset(center, 5, 22).add(0, 0.5, 0);
            spawnUnit(site, shard % 3 == 0 ? Material.TINTED_GLASS : Material.AMETHYST_BLOCK, 55);
            later(5 + shard * 3L, () -> {
                world().playSound(site, Sound.BLOCK_GLASS_BREAK, 1.6f, 1.2f);
                impact(site, 3.5, 9.0, 0.4);
            });
        }
    }

    private void dissonantStep() {
        Player target = nearestPlayer(60);
        if (target == null) return;
        // Five teleports at 0 to 20, spaced 5 apart, around the target's live position. Step 0
        // lands 5 blocks along +z (sin 0 = 0, cos 0 = 1); only the fifth one deals damage.
        for (int step = 0; step < 5; step++) {
            final int order = step;
            later(step * 5L, () -> {
                Location site = target.getLocation().clone().add(Math.sin(order * 2.3) * 5, 0, Math.cos(order * 1.7) * 5);
                boss.teleport(site);
                unitBurst(site, Material.CALCITE, 5, 2.5, 22);
                if (order == 4) impact(site, 5, 14.0, 0.8);
            });
        }
    }

    /**
     * Places all twelve crystals first, then rings them 2 apart with pitch rising by 0.055 each,
     * so the impacts sweep in spawn order.
     */
    private void crystalChorus() {
        Location center = boss.getLocation();
        List<Location> crystals = new ArrayList<>();
        for (int i = 0; i < 12; i++) {
            Location crystal = randomOffset(center, 5, 25).add(0, 0.4, 0);
            crystals.add(crystal);
            spawnUnit(crystal, i % 2 == 0 ? Material.AMETHYST_BLOCK : Material.CALCITE, 70);
        }
        for (int i = 0; i < crystals.size(); i++) {
            Location crystal = crystals.get(i); final int order = i;
            later(i * 2L, () -> { world().playSound(crystal, Sound.BLOCK_NOTE_BLOCK_CHIME, 1.5f, 0.55f + order * 0.055f); impact(crystal, 2.8, 7.0, 0.25); });
        }
    }

    private void echoMeasure() {
        // Locations are cloned when cast, so the three beats hit where players stood rather than
        // following them.
        List<Location> notes = nearbyPlayers(62).stream().map(p -> p.getLocation().clone()).toList();
        for (Location note : notes) unitBurst(note, Material.PEARLESCENT_FROGLIGHT, 4, 2.0, 70);
        // Beats at 10, 19 and 28 widen and hit harder: radius 4, 5, 6, damage 8, 10, 12 and lift
        // 0.35, 0.47, 0.59.
        for (int beat = 0; beat < 3; beat++) {
            final int order = beat;
            later(10 + beat * 9L, () -> notes.forEach(note -> {
                world().playSound(note, Sound.BLOCK_NOTE_BLOCK_HARP, 1.6f, 0.7f + order * 0.2f);
                impact(note, 4 + order, 8 + order * 2, 0.35 + order * 0.12);
            }));
        }
    }

    private void silenceBetween() {
        // Chooses one gap 1 to 5 blocks from each player when cast. The glass marker stays up 36,
        // while the strike comes at 22.
        List<Location> gaps = nearbyPlayers(60).stream().map(p -> randomOffset(p.getLocation(), 1, 5)).toList();
        gaps.forEach(gap -> spawnUnit(gap, Material.TINTED_GLASS, 36));
        later(22, () -> {
            gaps.forEach(gap -> { paintGroundPatch(gap, 5, Material.AMETHYST_BLOCK, 120); impact(gap, 6, 16.0, 0.9); });
            world().playSound(boss.getLocation(), Sound.BLOCK_BEACON_DEACTIVATE, 2.6f, 0.45f);
        });
    }

    /**
     * Each shot's site is picked when it fires, not when cast. Shot 5 fires at 30 with radius
     * 6.25, damage 18 and lift 0.7.
     */
    private void finalRefrain() {
        Location center = boss.getLocation();
        for (int shot = 0; shot < 6; shot++) {
            final int order = shot;
            later(order * 6L, () -> {
                Location site = randomOffset(center, 4, 23);
                unitBurst(site, Material.AMETHYST_BLOCK, 6, 3.0, 24);
                world().playSound(site, Sound.BLOCK_NOTE_BLOCK_CHIME, 2.0f, 0.55f + order * 0.12f);
                impact(site, 4 + order * 0.45, 8 + order * 2, 0.3 + order * 0.08);
            });
        }
    }

    private void cathedralWithoutWalls() {
        Location center = boss.getLocation();
        for (int column = 0; column < 16; column++) {
            // Location.add changes the location in place, so the patch is painted at ground level.
            // The spawnUnit call below then lifts site by 0.5, and the delayed impact uses that
            // raised point.
            Location site = randomOffset(center, 4, 29);
            paintGroundPatch(site, ThreadLocalRandom.current().nextInt(2, 6),
                    column % 3 == 0 ? Material.SMOOTH_BASALT : Material.AMETHYST_BLOCK, 180);
            spawnUnit(site.add(0, 0.5, 0), column % 4 == 0 ? Material.PEARLESCENT_FROGLIGHT : Material.CALCITE, 85);
            // Column impacts fall at 8 up to 38 in steps of 2. The center blast of radius 16
            // follows at 42, after all sixteen.
            later(8L + column * 2L, () -> impact(site, 3.5, 8.0, 0.3));
        }
        later(42, () -> impact(center, 16, 19.0, 1.0));
    }

    private void broodwake() {
        // Brood spawn at the boss: 8 in phase two, 5 otherwise. Each player also gets five small
        // podzol patches 2 to 9 blocks around them.
        spawnBrood(phaseTwo ? 8 : 5);
        for (Player player : nearbyPlayers(55)) {
            Location spot = player.getLocation();
            for (int i = 0; i < 5; i++) paintGroundPatch(randomOffset(spot, 2, 9), 2, Material.PODZOL, 120);
        }
    }

    private void silkDrag() {
        for (Player player : nearbyPlayers(40)) {
            blockTrail(player.getLocation(), boss.getLocation(), Material.COBWEB, 9, 45);
            // Slowness with amplifier 3 for 60, along with four pulls toward the boss at 0, 5, 10
            // and 15.
            player.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, 60, 3));
            for (int pull = 0; pull < 4; pull++) later(pull * 5L, () -> tug(player, 0.42));
        }
    }

    private void eggburst() {
        Location center = boss.getLocation();
        for (int i = 0; i < 10; i++) {
            Location egg = randomOffset(center, 4, 22);
            // add raises egg in place by 0.4, so both the marker and the later impact use the
            // raised point.
            spawnUnit(egg.add(0, 0.4, 0), Material.HONEYCOMB_BLOCK, 45);
            later(10 + i * 2L, () -> {
                impact(egg, 3.4, 8.0, 0.45);
                // Each of the ten eggs has an even chance to hatch one brood, so the count ranges
                // from 0 to 10.
                if (ThreadLocalRandom.current().nextBoolean()) spawnBroodAt(egg, 1);
            });
        }
    }

    private void mandibleRush() {
        Player target = nearestPlayer(58);
        if (target == null) return;
        rush(target.getLocation(), Material.HONEYCOMB_BLOCK, 14, 14.0);
        // The poison comes 18 after the charge starts and is applied to the target whether or not
        // the charge struck them.
        later(18, () -> target.addPotionEffect(new PotionEffect(PotionEffectType.POISON, 80, 1)));
    }

    private void livingCarpet() {
        for (Player player : nearbyPlayers(60)) {
            for (int waypoint = 0; waypoint < 7; waypoint++) {
                final int order = waypoint;
                // Seven waypoints at 4-tick steps, each placed relative to the player's live
                // position, so the carpet trails the player and leaves one brood per waypoint.
                later(waypoint * 4L, () -> {
                    Location site = player.getLocation().clone().add(Math.sin(order * 1.8) * 3, 0, Math.cos(order * 2.2) * 3);
                    paintGroundPatch(site, 2, order % 2 == 0 ? Material.MUD : Material.PODZOL, 100);
                    spawnBroodAt(site, 1);
                    for (Player near : playersNear(site, 2.2)) damage(near, 5.0);
                });
            }
        }
    }

    private void venomRelay() {
        List<Player> players = nearbyPlayers(60);
        // Links players in a ring: each one trails to the next, and the last wraps to the first.
        // One player links to themself, and with no players the loop never runs, so the modulo
        // never divides by zero.
        for (int i = 0; i < players.size(); i++) {
            Player source = players.get(i);
            Player next = players.get((i + 1) % players.size());
            blockTrail(source.getLocation(), next.getLocation(), Material.SLIME_BLOCK, 7, 40);
            // Poison and 9 damage land on each source in turn, 3 apart starting at 12.
            later(12L + i * 3L, () -> { source.addPotionEffect(new PotionEffect(PotionEffectType.POISON, 90, 1)); damage(source, 9.0); });
        }
    }

    private void moltingDecoys() {
        Player target = nearestPlayer(60);
        if (target == null) return;
        for (int i = 0; i < 4; i++) {
            // Four spider decoys 4 to 10 from the target with health capped at 8. They are tagged
            // calamity_visual, not primal_brood, so broodCount ignores them; each is removed after
            // 80.
            Spider decoy = world().spawn(randomOffset(target.getLocation(), 4, 10), Spider.class, shell -> {
                shell.setCustomName(ChatColor.DARK_GREEN + "Molted Shell");
                shell.setCustomNameVisible(true); shell.setHealth(Math.min(shell.getHealth(), 8.0));
                shell.setTarget(target); shell.addScoreboardTag("calamity_visual");
            });
            temporaryEntities.add(decoy); later(80, decoy::remove);
        }
    }

    private void hivePulse() {
        Location center = boss.getLocation();
        // Heals 5 per live brood before the pulses, capped at maxHealth. With 6 brood the boss
        // gains 30.
        boss.setHealth(Math.min(maxHealth(), boss.getHealth() + broodCount() * 5.0));
        for (int pulse = 0; pulse < 4; pulse++) {
            final int order = pulse;
            // Pulses at 0, 7, 14 and 21 around the cast-time center, with radius 7, 10, 13, 16 and
            // damage 7 to 10. Each hit also pushes the player outward.
            later(pulse * 7L, () -> {
                world().playSound(center, Sound.BLOCK_BEEHIVE_WORK, 1.7f, 0.6f + order * 0.15f);
                for (Player player : playersNear(center, 7 + order * 3)) {
                    damage(player, 7 + order); player.setVelocity(safeOutward(center, player.getLocation()).multiply(0.5).setY(0.3));
                }
            });
        }
    }

    private void queenlessFury() {
        // Raises speed to 0.55 for four chained rushes at 0, 8, 16 and 24. Each rush re-picks the
        // nearest player, and speed returns to the combat value at 44.
        setAttribute(Attribute.MOVEMENT_SPEED, 0.55);
        for (int strike = 0; strike < 4; strike++) {
            later(strike * 8L, () -> {
                Player target = nearestPlayer(60);
                if (target != null) rush(target.getLocation(), Material.COBWEB, 6, 9.0);
            });
        }
        later(44, () -> setAttribute(Attribute.MOVEMENT_SPEED, phaseTwo ? 0.45 : 0.38));
    }

    private void everyShadowCrawls() {
        Location center = boss.getLocation();
        // Twelve brood at the boss, plus two more at every third of the 18 honeycomb patches (i =
        // 0, 3, ..., 15), for 24 in total.
        spawnBrood(12);
        for (int i = 0; i < 18; i++) {
            Location site = randomOffset(center, 5, 30);
            paintGroundPatch(site, ThreadLocalRandom.current().nextInt(2, 5), Material.HONEYCOMB_BLOCK, 170);
            if (i % 3 == 0) spawnBroodAt(site, 2);
        }
        // After 30, every player within 34 of the boss at that moment takes 17 damage and poison.
        later(30, () -> nearbyPlayers(34).forEach(player -> { damage(player, 17.0); player.addPotionEffect(new PotionEffect(PotionEffectType.POISON, 100, 1)); }));
    }

    /**
     * Five magma ruptures toward random points 15 to 28 out, 4 apart, all starting from the boss's
     * cast-time location.
     */
    private void crustbreaker() {
        Location center = boss.getLocation();
        for (int i = 0; i < 5; i++) {
            Location target = randomOffset(center, 15, 28);
            later(i * 4L, () -> movingRupture(center, target, Material.MAGMA_BLOCK, 16, 12.0));
        }
    }

    private void ventChase() {
        for (Player player : nearbyPlayers(64)) {
            for (int vent = 0; vent < 5; vent++) {
                final int order = vent;
                // Every 6, a vent appears at each player's current spot and strikes 5 later with
                // damage 8 to 12. site.add raises the location in place, so the impact uses the
                // raised point.
                later(vent * 6L, () -> {
                    Location site = player.getLocation().clone();
                    spawnUnit(site.add(0, 0.2, 0), Material.MAGMA_BLOCK, 24);
                    later(5, () -> impact(site, 3.8, 8 + order, 0.55));
                });
            }
        }
    }

    private void laharFront() {
        Player target = nearestPlayer(62);
        if (target == null) return;
        Location start = boss.getLocation();
        Vector forward = safeOutward(start, target.getLocation());
        // Perpendicular to forward in the horizontal plane, used to sway the front side to side
        // and to spread it across its width.
        Vector side = new Vector(-forward.getZ(), 0, forward.getX());
        for (int distance = 1; distance <= 14; distance++) {
            final int order = distance;
            // Fourteen rows 1.7 apart, each 2 after the last, reaching about 23.8 blocks. Each row
            // sways by sin(order*0.7)*2 sideways.
            later(distance * 2L, () -> {
                Location center = start.clone().add(forward.clone().multiply(order * 1.7))
                        .add(side.clone().multiply(Math.sin(order * .7) * 2.0));
                for (int width = -3; width <= 3; width++) {
                    // Seven patches across each row, about 1.5 apart with a small sine jitter. A
                    // player within 2.3 of several patches in one row is hit once per patch.
                    Location site = center.clone().add(side.clone().multiply((width * 1.5) + Math.sin(width + order) * .5));
                    paintGroundPatch(site, 2, order % 3 == 0 ? Material.MAGMA_BLOCK : Material.BLACKSTONE, 110);
                    for (Player hit : playersNear(site, 2.3)) { damage(hit, 9.0); hit.setFireTicks(70); }
                }
            });
        }
    }

    private void bombardment() {
        for (Player player : nearbyPlayers(64)) {
            // Six props per player within ±9 blocks, landing at 8, 12, ..., 28; each lands with a
            // magma patch and a radius 4.5 impact.
            for (int i = 0; i < 6; i++) {
                Location site = player.getLocation().clone().add(ThreadLocalRandom.current().nextDouble(-9, 9), 0,
                        ThreadLocalRandom.current().nextDouble(-9, 9));
                Material stone = i % 2 == 0 ? Material.MAGMA_BLOCK : Material.BLACKSTONE;
                fallingProp(site, stone, 8 + i * 4L, () -> { paintGroundPatch(site, 3, Material.MAGMA_BLOCK, 150); impact(site, 4.5, 11.0, 0.7); });
            }
        }
    }

    private void pressureWell() {
        Location heart = boss.getLocation();
        unitBurst(heart, Material.OBSIDIAN, 14, 8.0, 55);
        for (int pull = 0; pull < 6; pull++) {
            final int power = pull;
            // Players are re-gathered at each of six pulls (0 to 25), with pull speed rising from
            // 0.24 to 0.44. Only the last pull, power 5, deals 16 damage and sets fire.
            later(pull * 5L, () -> nearbyPlayers(26).forEach(player -> {
                tug(player, 0.24 + power * 0.04);
                if (power == 5) { damage(player, 16.0); player.setFireTicks(90); }
            }));
        }
    }

    private void basaltRaft() {
        Location center = boss.getLocation();
        // Twelve rafts, magma for every third and smooth basalt otherwise, painted at once. Their
        // impacts follow at 12 up to 34.
        for (int i = 0; i < 12; i++) {
            Location site = randomOffset(center, 5, 25);
            Material stone = i % 3 == 0 ? Material.MAGMA_BLOCK : Material.SMOOTH_BASALT;
            paintGroundPatch(site, ThreadLocalRandom.current().nextInt(2, 6), stone, 180);
            unitBurst(site, stone, 4, 2.5, 60);
            later(12L + i * 2L, () -> impact(site, 3.5, 8.0, 0.35));
        }
    }

    private void glassfall() {
        for (Player player : nearbyPlayers(64)) {
            for (int i = 0; i < 7; i++) {
                Location site = randomOffset(player.getLocation(), 2, 10);
                Material material = i % 2 == 0 ? Material.RED_STAINED_GLASS : Material.OBSIDIAN;
                // Timing starts at 0 here, so the first glass starts its fall at once and all
                // seven land within 18 plus the fall steps.
                fallingProp(site, material, i * 3L, () -> impact(site, 3.2, 9.0, 0.45));
            }
        }
    }

    private void mantleRoll() {
        Player target = nearestPlayer(62);
        if (target == null) return;
        rush(target.getLocation(), Material.MAGMA_BLOCK, 16, 16.0);
        // Patches are painted under wherever the boss is at 0, 4, ..., 16, so they follow its
        // position during the charge.
        for (int i = 0; i < 5; i++) later(i * 4L, () -> paintGroundPatch(boss.getLocation(), 3, Material.MAGMA_BLOCK, 140));
    }

    private void eruptionWindow() {
        // eruptCaldera sets pressure to 0 and opens the crust window right away, so this move
        // always grants the 1.5x damage window.
        pressure = 100; eruptCaldera();
        Location center = boss.getLocation();
        for (int i = 0; i < 10; i++) {
            Location site = randomOffset(center, 4, 24);
            unitBurst(site, Material.MAGMA_BLOCK, 5, 3.0, 50);
            later(i * 2L, () -> impact(site, 4, 9.0, 0.55));
        }
    }

    /**
     * Erupts first, then fans nine ruptures out 20 to 32 blocks, drops twelve falling props, and
     * ends with a radius 19 impact dealing 22 at 42.
     */
    private void mountainOpens() {
        eruptCaldera();
        Location center = boss.getLocation();
        for (int i = 0; i < 9; i++) {
            Location site = randomOffset(center, 20, 32);
            later(i * 3L, () -> movingRupture(center, site, Material.MAGMA_BLOCK, 20, 14.0));
        }
        for (int i = 0; i < 12; i++) {
            Location site = randomOffset(center, 5, 29);
            Material stone = i % 3 == 0 ? Material.OBSIDIAN : Material.MAGMA_BLOCK;
            fallingProp(site, stone, 10 + i * 2L, () -> impact(site, 4.5, 11.0, 0.65));
        }
        later(42, () -> impact(center, 19, 22.0, 1.3));
    }

    /**
     * Lets the base class handle the event first, then scales the damage it left. For Swarmmind
     * the scale is 1 - 0.075 per live brood with a floor of 0.42: 4 brood give 0.7, and 8 or more
     * hit the floor.
     */
    @Override
    protected void onDamaged(EntityDamageEvent event) {
        super.onDamaged(event);
        switch (type) {
            case DEVOURER -> event.setDamage(event.getDamage() * (ticks < exposedUntil ? 1.45 : .42));
            case RESONANT_CHOIR -> event.setDamage(event.getDamage() * (measure == 0 ? 1.18 : .92));
            case SWARMMIND -> event.setDamage(event.getDamage() * Math.max(.42, 1 - broodCount() * 0.075));
            case CALDERA -> event.setDamage(event.getDamage() * (ticks < eruptionUntil ? 1.5 : .56));
        }
    }

    /**
     * Resets hunger and opens a 120-tick weak window. The max keeps a longer window already
     * running from being shortened.
     */
    private void exposeDevourer() {
        hunger = 0;
        exposedUntil = Math.max(exposedUntil, ticks + 120);
        world().playSound(boss.getLocation(), Sound.ENTITY_ENDER_DRAGON_GROWL, 2.4f, 0.72f);
        unitBurst(boss.getLocation().add(0, 1, 0), Material.SCULK_CATALYST, 18, 8.0, 90);
    }

    /**
     * Caldera counterpart of exposeDevourer, with a 110-tick window that likewise never shrinks an
     * open one.
     */
    private void eruptCaldera() {
        pressure = 0; eruptionUntil = Math.max(eruptionUntil, ticks + 110);
        world().playSound(boss.getLocation(), Sound.ENTITY_GENERIC_EXPLODE, 2.6f, 0.45f);
        unitBurst(boss.getLocation().add(0, 1, 0), Material.MAGMA_BLOCK, 20, 10.0, 85);
    }

    /**
     * Counts only entities in temporaryEntities that are still valid and carry the primal_brood
     * tag, so props and molted shells are excluded.
     */
    private int broodCount() {
        return (int) temporaryEntities.stream().filter(Entity::isValid)
                .filter(entity -> entity.getScoreboardTags().contains("primal_brood")).count();
    }

    /**
     * Removes every invalid entry, not just brood, so spent props leave the list too.
     */
    private void clearDeadBrood() {
        temporaryEntities.removeIf(entity -> !entity.isValid());
    }

    private void spawnBrood(int count) {
        spawnBroodAt(boss.getLocation(), count);
    }

    /**
     * The nearest player is looked up once, so every silverfish in this batch targets the same
     * player, or none if nobody is within 64.
     */
    private void spawnBroodAt(Location origin, int count) {
        Player target = nearestPlayer(64);
        for (int i = 0; i < count; i++) {
            // Each brood lands 2 to 9 blocks from origin, is non-persistent, and is removed after
            // 180 even if still alive.
            Silverfish brood = world().spawn(randomOffset(origin, 2, 9), Silverfish.class, fish -> {
                fish.setCustomName(ChatColor.DARK_GREEN + "Brood Anchor");
                fish.setCustomNameVisible(true);
                fish.setPersistent(false);
                fish.setRemoveWhenFarAway(true);
                fish.addScoreboardTag("primal_brood");
                if (target != null) fish.setTarget(target);
            });
            temporaryEntities.add(brood);
            later(180, brood::remove);
        }
    }

    /**
     * Sets velocity straight toward the boss at the given speed with a fixed y of 0.16. Players
     * within about 0.32 blocks (squared length 0.1) are skipped so a near-zero vector is never
     * normalized.
     */
    private void tug(Player player, double speed) {
        Vector pull = boss.getLocation().toVector().subtract(player.getLocation().toVector());
        if (pull.lengthSquared() > 0.1) player.setVelocity(pull.normalize().multiply(speed).setY(0.16));
    }

    /**
     * Teleports the boss in steps along a flat line toward target, capped at 28 blocks. With
     * distance 20 and 12 steps, step 6 puts it 10 blocks out. AI stays off until the final step
     * re-enables it.
     */
    private void rush(Location target, Material trail, int steps, double damage) {
        Location start = boss.getLocation();
        Vector forward = target.toVector().subtract(start.toVector()).setY(0);
        double distance = Math.min(28, forward.length());
        // Returns before setAI(false), so a rush too short to run never leaves the boss without
        // AI.
        if (distance < .2) return;
        forward.normalize();
        boss.setAI(false);
        // Holds the ids of players already struck, so each player takes the rush damage and
        // knockback at most once per rush even when several steps pass near them.
        Set<UUID> struck = new HashSet<>();
        for (int step = 1; step <= steps; step++) {
            final int order = step;
            later(step, () -> {
                Location point = start.clone().add(forward.clone().multiply(distance * order / steps));
                boss.teleport(point);
                if (order % 3 == 0) paintGroundPatch(point, 2, trail, 110);
                for (Player player : playersNear(point, 2.8)) {
                    if (struck.add(player.getUniqueId())) { damage(player, damage); player.setVelocity(safeOutward(point, player.getLocation()).multiply(1.1).setY(0.55)); }
                }
                if (order == steps) { boss.setAI(true); retarget(); }
            });
        }
    }

    /**
     * Drives a winding line of ground damage from start toward end, capped at 34 blocks, one step
     * every 2. Unlike impact, it lifts players straight up without pushing them sideways.
     */
    private void movingRupture(Location start, Location end, Material material, int steps, double damage) {
        Vector path = end.toVector().subtract(start.toVector()).setY(0);
        double length = Math.min(34, path.length());
        if (length < .1) return;
        path.normalize();
        Vector side = new Vector(-path.getZ(), 0, path.getX());
        for (int step = 1; step <= steps; step++) {
            final int order = step;
            later(step * 2L, () -> {
                Location site = start.clone().add(path.clone().multiply(length * order / steps))
                        .add(side.clone().multiply(Math.sin(order * 1.7) * 1.8));
                paintGroundPatch(site, 2 + (order % 3), material, 140);
                unitBurst(site, material, 3, 1.7, 24);
                for (Player player : playersNear(site, 3.2)) { damage(player, damage); player.setVelocity(new Vector(0, 0.55, 0)); }
            });
        }
    }

    /**
     * Shared area hit: a crumble particle in the type's accent block, then each player within
     * radius takes damage and is pushed outward at 0.65 with vertical speed set to lift.
     */
    private void impact(Location center, double radius, double damage, double lift) {
        world().spawnParticle(Particle.BLOCK_CRUMBLE, center.clone().add(0, 0.4, 0), 18,
                radius * .3, 0.4, radius * .3, 0.05, Bukkit.createBlockData(type.accent()));
        world().playSound(center, impactSound(), 1.7f, 0.65f);
        for (Player player : playersNear(center, radius)) {
            damage(player, damage);
            player.setVelocity(safeOutward(center, player.getLocation()).multiply(0.65).setY(lift));
        }
    }

    /**
     * Random ground blocks near center: at most maxBlocks*4 probes, and about 24% of probes are
     * skipped at random. It can return fewer than maxBlocks, and duplicate blocks are dropped.
     */
    private List<Block> irregularGround(Location center, int radius, int maxBlocks) {
        List<Block> blocks = new ArrayList<>();
        ThreadLocalRandom random = ThreadLocalRandom.current();
        for (int probes = 0; probes < maxBlocks * 4 && blocks.size() < maxBlocks; probes++) {
            int x = random.nextInt(-radius, radius + 1);
            int z = random.nextInt(-radius, radius + 1);
            if (random.nextDouble() < 0.24) continue;
            Block block = findGround(center.getBlockX() + x, center.getBlockZ() + z, center.getBlockY() + 6, 18);
            if (block != null && !blocks.contains(block)) blocks.add(block);
        }
        return blocks;
    }

    /**
     * Random point at a uniform angle, with a horizontal distance between minimum and maximum. The
     * max guard keeps the bound above the origin, because nextDouble(origin, bound) throws unless
     * origin < bound.
     */
    private Location randomOffset(Location origin, double minimum, double maximum) {
        ThreadLocalRandom random = ThreadLocalRandom.current();
        double angle = random.nextDouble(Math.PI * 2);
        double radius = random.nextDouble(minimum, Math.max(minimum + 0.1, maximum));
        return origin.clone().add(Math.cos(angle) * radius, 0, Math.sin(angle) * radius);
    }

    /**
     * Every visual prop goes through here. It is tagged, added to temporaryEntities for the base
     * class, and removal is scheduled after lifetime.
     */
    private BlockDisplay spawnUnit(Location location, Material material, long lifetime) {
        BlockDisplay display = world().spawn(location, BlockDisplay.class, entity -> {
            entity.setBlock(Bukkit.createBlockData(material));
            entity.setViewRange(64);
            entity.setInterpolationDuration(2);
            entity.setInterpolationDelay(0);
            entity.addScoreboardTag("calamity_unit_prop");
        });
        temporaryEntities.add(display);
        later(lifetime, display::remove);
        return display;
    }

    private void unitBurst(Location center, Material material, int count, double spread, long lifetime) {
        ThreadLocalRandom random = ThreadLocalRandom.current();
        for (int i = 0; i < count; i++) {
            double angle = random.nextDouble(Math.PI * 2);
            // Radius starts at 1.0, so position never equals center and the outward vector below
            // can always be normalized.
            double radius = random.nextDouble(1.0, Math.max(1.1, spread));
            Location position = center.clone().add(Math.cos(angle) * radius,
                    random.nextDouble(0.15, 2.8), Math.sin(angle) * radius);
            BlockDisplay display = spawnUnit(position, material, lifetime);
            Vector velocity = position.toVector().subtract(center.toVector()).normalize()
                    .multiply(0.7 + random.nextDouble());
            // Props make a single outward hop of 0.7 to 1.7 blocks after 2 to 6, which reads as a
            // burst.
            later(2 + random.nextInt(5), () -> display.teleport(display.getLocation().add(velocity)));
        }
    }

    /**
     * Spawns count props 3 to 8 out from the boss, lasting delay + 8. Halfway through delay each
     * jumps 62% of the way back toward the boss center.
     */
    private void prechargeProps(Material material, int count, long delay) {
        Location center = boss.getLocation().add(0, 0.5, 0);
        ThreadLocalRandom random = ThreadLocalRandom.current();
        for (int i = 0; i < count; i++) {
            BlockDisplay display = spawnUnit(randomOffset(center, 3, 8)
                    .add(0, random.nextDouble(0.2, 2.4), 0), material, delay + 8);
            later(delay / 2, () -> {
                // The prop may already be gone by this time, so it is only moved while still
                // valid.
                if (!display.isValid()) return;
                Vector toward = center.toVector().subtract(display.getLocation().toVector()).multiply(0.62);
                display.teleport(display.getLocation().add(toward));
            });
        }
    }

    /**
     * Spaces count props evenly along from→to, leaving out both ends. With count 11 they sit at
     * 1/12 through 11/12, each raised by a 0 to 0.7 sine wave.
     */
    private void blockTrail(Location from, Location to, Material material, int count, long lifetime) {
        Vector travel = to.toVector().subtract(from.toVector());
        for (int i = 1; i <= count; i++) {
            Location point = from.clone().add(travel.clone().multiply((double) i / (count + 1)));
            point.add(0, 0.35 + Math.sin(i * 1.8) * 0.35, 0);
            spawnUnit(point, material, lifetime);
        }
    }

    /**
     * The prop spawns 14 up with ±2 horizontal jitter. Starting at timing, it steps down every 3
     * over seven steps to heights 14, 11.8, ..., 0.8, directly above location. The last step
     * removes it and runs impact.
     */
    private void fallingProp(Location location, Material material, long timing, Runnable impact) {
        BlockDisplay display = spawnUnit(location.clone().add(ThreadLocalRandom.current().nextDouble(-2, 2), 14,
                ThreadLocalRandom.current().nextDouble(-2, 2)), material, timing + 35);
        for (int step = 0; step < 7; step++) {
            final int height = step;
            later(timing + step * 3L, () -> {
                if (display.isValid()) display.teleport(location.clone().add(0, Math.max(.35, 14 - height * 2.2), 0));
                // The impact runs on the last step even if the prop was already invalid, so the
                // damage does not depend on the prop surviving.
                if (height == 6) { display.remove(); impact.run(); }
            });
        }
    }

    /**
     * Phase-two transition: the theme visuals, then a one-time meter event for the type. Choir's
     * measure goes to 0, which gives the 1.18 damage beat.
     */
    @Override
    protected void onPhaseTwo() {
        physicalPhase(theme());
        unitBurst(boss.getLocation(), secondaryBlock(), 24, 13.0, 90);
        world().playSound(boss.getLocation(), phaseSound(), 2.4f, 0.55f);
        switch (type) {
            case DEVOURER -> exposeDevourer();
            case RESONANT_CHOIR -> measure = 0;
            case SWARMMIND -> spawnBrood(8);
            case CALDERA -> eruptCaldera();
        }
    }

    @Override
    protected void onDeathStarted() {
        physicalDeath(theme());
        unitBurst(boss.getLocation(), type.accent(), 26, 15.0, 65);
        world().playSound(boss.getLocation(), deathSound(), 2.5f, 0.48f);
    }

    /**
     * Small bursts every 8 death ticks until deathTicks reaches 62, at which point the reward step
     * runs.
     */
    @Override
    protected void deathTick() {
        if (deathTicks % 8 == 0) unitBurst(boss.getLocation(), secondaryBlock(), 4, 7.0, 24);
        if (deathTicks >= 62) finishWithReward();
    }

    /**
     * Live bar text built from the meters. Switch expressions must cover every PrimalBossType, so
     * a new type would not compile until it is handled here and in the other mapping methods.
     */
    @Override
    protected String bossBarTitle() {
        String state = switch (type) {
            case DEVOURER -> ticks < exposedUntil ? "HUNGER CORE EXPOSED" : "HUNGER " + hunger + "%";
            case RESONANT_CHOIR -> "MEASURE " + (measure + 1) + "/4";
            case SWARMMIND -> broodCount() + " BROOD ANCHORS";
            case CALDERA -> ticks < eruptionUntil ? "CRUST OPEN" : "PRESSURE " + pressure + "%";
        };
        return type.color() + type.displayName().toUpperCase() + ChatColor.DARK_GRAY + " • " + state;
    }

    /**
     * Settings for each fight are looked up under primals.<type id>.
     */
    @Override protected String configPath() { return "primals." + type.id(); }
    /**
     * The configured cap on changed blocks, default 10000, never drops below 6500 whatever the
     * config holds.
     */
    @Override protected int terrainLimit() { return Math.max(6500, plugin.getConfig().getInt("primals.max-changed-blocks", 10000)); }
    @Override protected int defaultExperience() { return 620; }
    @Override protected ItemStack createReward() { return items.createPrimalRelic(type); }
    @Override protected void rewardEffects(Location location) { world().playSound(location, Sound.ITEM_TOTEM_USE, 2f, 0.7f); unitBurst(location, type.accent(), 18, 10.0, 60); }
    /**
     * Status line combining the name, the current bar state and the base class health text.
     */
    @Override public String description() { return type.displayName() + " — " + bossBarTitle() + " — " + healthDescription() + " | 10 fixed abilities"; }

    /**
     * Picks the SpectacleTheme used by the physical reveal, cast, phase and death effects for this
     * type.
     */
    private SpectacleTheme theme() {
        return switch (type) {
            case DEVOURER -> SpectacleTheme.DEVOURER;
            case RESONANT_CHOIR -> SpectacleTheme.RESONANT_CHOIR;
            case SWARMMIND -> SpectacleTheme.SWARMMIND;
            case CALDERA -> SpectacleTheme.CALDERA;
        };
    }

    /**
     * Block used for the reveal, phase-two and death bursts, separate from the type's accent
     * block.
     */
    private Material secondaryBlock() {
        return switch (type) {
            case DEVOURER -> Material.SCULK_CATALYST;
            case RESONANT_CHOIR -> Material.CALCITE;
            case SWARMMIND -> Material.COBWEB;
            case CALDERA -> Material.OBSIDIAN;
        };
    }

    private Sound awakeningSound() {
        return switch (type) {
            case DEVOURER -> Sound.BLOCK_RESPAWN_ANCHOR_DEPLETE;
            case RESONANT_CHOIR -> Sound.BLOCK_AMETHYST_BLOCK_RESONATE;
            case SWARMMIND -> Sound.ENTITY_SPIDER_AMBIENT;
            case CALDERA -> Sound.BLOCK_LAVA_EXTINGUISH;
        };
    }

    private Sound revealSound() {
        return switch (type) {
            case DEVOURER -> Sound.ENTITY_ENDER_DRAGON_GROWL;
            case RESONANT_CHOIR -> Sound.BLOCK_BEACON_ACTIVATE;
            case SWARMMIND -> Sound.BLOCK_BEEHIVE_WORK;
            case CALDERA -> Sound.ENTITY_GENERIC_EXPLODE;
        };
    }

    /**
     * Alternates between two sounds per type by move ordinal parity; castNextAbility also raises
     * the pitch by 0.025 per ordinal.
     */
    private Sound castSound(PrimalMove move) {
        return switch (type) {
            case DEVOURER -> move.ordinal() % 2 == 0 ? Sound.ENTITY_GOAT_RAM_IMPACT : Sound.BLOCK_RESPAWN_ANCHOR_DEPLETE;
            case RESONANT_CHOIR -> move.ordinal() % 2 == 0 ? Sound.BLOCK_NOTE_BLOCK_CHIME : Sound.BLOCK_NOTE_BLOCK_HARP;
            case SWARMMIND -> move.ordinal() % 2 == 0 ? Sound.ENTITY_SPIDER_STEP : Sound.ENTITY_SILVERFISH_STEP;
            case CALDERA -> move.ordinal() % 2 == 0 ? Sound.ENTITY_MAGMA_CUBE_SQUISH : Sound.BLOCK_LAVA_POP;
        };
    }

    /**
     * Played by every impact call, so each type's area hits sound alike.
     */
    private Sound impactSound() {
        return switch (type) {
            case DEVOURER -> Sound.ENTITY_GOAT_RAM_IMPACT;
            case RESONANT_CHOIR -> Sound.BLOCK_AMETHYST_BLOCK_RESONATE;
            case SWARMMIND -> Sound.BLOCK_HONEY_BLOCK_BREAK;
            case CALDERA -> Sound.ENTITY_GENERIC_EXPLODE;
        };
    }

    /**
     * Played once on entering phase two.
     */
    private Sound phaseSound() {
        return switch (type) {
            case DEVOURER -> Sound.ENTITY_ENDER_DRAGON_GROWL;
            case RESONANT_CHOIR -> Sound.BLOCK_BEACON_POWER_SELECT;
            case SWARMMIND -> Sound.ENTITY_SPIDER_AMBIENT;
            case CALDERA -> Sound.BLOCK_RESPAWN_ANCHOR_CHARGE;
        };
    }

    /**
     * Played once when the death sequence starts.
     */
    private Sound deathSound() {
        return switch (type) {
            case DEVOURER -> Sound.BLOCK_RESPAWN_ANCHOR_DEPLETE;
            case RESONANT_CHOIR -> Sound.BLOCK_BEACON_DEACTIVATE;
            case SWARMMIND -> Sound.ENTITY_SPIDER_DEATH;
            case CALDERA -> Sound.BLOCK_LAVA_EXTINGUISH;
        };
    }
}
