/*
 * Runs one boss encounter around a Breeze entity, from spawn to removal, paced by a one-tick
 * repeating task that start launches. Each tick advances a shared counter. That counter drives
 * three phases in turn: a scripted 100-tick intro, then combat, then a death sequence that begins
 * once a lethal hit is caught and ends in finish. During combat the boss absorbs mass, repositions
 * and fires randomly chosen abilities, each with a warning first. Follow-up effects are scheduled
 * through later, which drops them once the boss is dying or the fight is over. Terrain edits are
 * logged with their prior block data in changedBlocks so that finish can put them back, and finish
 * also removes spawned entities, unregisters from the manager and may drop rewards.
 */
package com.tellebex.thehaze;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Color;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.block.Block;
import org.bukkit.block.TileState;
import org.bukkit.block.data.BlockData;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarFlag;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.entity.AbstractArrow;
import org.bukkit.entity.BlockDisplay;
import org.bukkit.entity.Breeze;
import org.bukkit.entity.Entity;
import org.bukkit.entity.ExperienceOrb;
import org.bukkit.entity.FallingBlock;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.entity.Trident;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.Vector;

public final class HazeFight implements CalamityFight {
    /**
     * Block types this fight refuses to alter. Both canChange and spectacleChange return false for
     * a block whose current type is in this set.
     */
    private static final Set<Material> PROTECTED_BLOCKS = EnumSet.of(
            Material.BEDROCK, Material.BARRIER, Material.END_PORTAL, Material.END_PORTAL_FRAME,
            Material.NETHER_PORTAL, Material.OBSIDIAN, Material.CRYING_OBSIDIAN, Material.REINFORCED_DEEPSLATE,
            Material.COMMAND_BLOCK, Material.CHAIN_COMMAND_BLOCK, Material.REPEATING_COMMAND_BLOCK,
            Material.STRUCTURE_BLOCK, Material.JIGSAW, Material.TRIAL_SPAWNER, Material.VAULT, Material.SPAWNER);

    private final HazePlugin plugin;
    private final HazeManager manager;
    private final HazeItems items;
    private final Breeze boss;
    private final StormTemplate template;
    private final List<HazeAbility> abilities;
    private final BossBar bossBar;
    /**
     * Block displays circling the boss. Five are added at intro tick 36 and one per storm-mass
     * gain, and animateOrbit drops any that have become invalid.
     */
    private final List<BlockDisplay> orbitBlocks = new ArrayList<>();
    /**
     * Core item, projectiles, debris and decoys that finish removes in one sweep, whatever state
     * each is in by then.
     */
    private final List<Entity> temporaryEntities = new ArrayList<>();
    /**
     * Each block this fight changed, mapped to the data it had before. Every writer uses
     * putIfAbsent, so a block edited twice still restores to its first recorded state.
     * physicalSpectacle checks membership here through containsKey.
     */
    private final Map<Block, BlockData> changedBlocks = new LinkedHashMap<>();
    private final PhysicalSpectacle physicalSpectacle;
    /**
     * Stays null until start runs; finish cancels it to stop the per-tick loop.
     */
    private BukkitTask tickTask;
    /**
     * Null until the core is exposed. permanentAura then holds it at the boss each tick.
     */
    private Item exposedCore;
    /**
     * Last player who hit the boss, directly or with a projectile. It stands in as the killer when
     * the lethal hit has no player source.
     */
    private Player lastDamager;
    /**
     * Non-null from the moment an ability is picked until it is cleared. The cooldown countdown in
     * tick is paused while this is set.
     */
    private HazeAbility currentAbility;
    /**
     * Excluded from the next random pick, so the same ability is never chosen twice in a row.
     */
    private HazeAbility lastAbility;
    /**
     * Set once, at intro tick 100. Before that, damage is cancelled and tick runs only the intro.
     */
    private boolean combatStarted;
    private boolean coreOpen;
    private boolean dying;
    /**
     * Once true, tick, later, handleDamage, stop and finish all return without acting.
     */
    private boolean finished;
    /**
     * Starts at 0 and reaches 1 on the first run of tick. It counts only ticks in which the boss
     * was valid, and serves as the intro timeline and the clock for every modulo cadence.
     */
    private int ticks;
    private int deathTicks;
    /**
     * Count of absorbed blocks. Size, speed, attack, damage power, cooldowns and the radii of the
     * orbit and aura all scale with it.
     */
    private int stormMass;
    /**
     * Ticks left before the next ability. The intro sets it to 24 before the first countdown, and
     * exposeCore, nextCooldown and finishAbilityEarly replace it later.
     */
    private int abilityCooldown = 110;

    public HazeFight(HazePlugin plugin, HazeManager manager, HazeItems items, Breeze boss,
                     StormTemplate template, List<HazeAbility> abilities) {
        this.plugin = plugin;
        this.manager = manager;
        this.items = items;
        this.boss = boss;
        this.template = template;
        // List.copyOf takes an unmodifiable snapshot, so later edits to the caller's list do not
        // change the ability pool.
        this.abilities = List.copyOf(abilities);
        // The spectacle receives this fight's block-change and restore callbacks, plus a check on
        // whether a block is already logged. Its edits therefore share changedBlocks and its
        // limit.
        this.physicalSpectacle = new PhysicalSpectacle(plugin, boss, this::spectacleChange, this::restoreSpectacleBlock, changedBlocks::containsKey);
        this.bossBar = Bukkit.createBossBar(template.color() + "THE HAZE " + ChatColor.DARK_GRAY + "• AWAKENING",
                template.barColor(), BarStyle.SEGMENTED_10, BarFlag.CREATE_FOG, BarFlag.DARKEN_SKY);
    }

    @Override
    public void start() {
        boss.setAI(false);
        boss.setGravity(false);
        boss.setInvulnerable(true);
        boss.setInvisible(true);
        bossBar.setVisible(true);
        tickTask = Bukkit.getScheduler().runTaskTimer(plugin, this::tick, 1L, 1L);
    }

    /**
     * In every phase, including death, each tick updates the bar, viewers, orbit and aura. After
     * that exactly one branch runs: death, intro or combat.
     */
    private void tick() {
        if (finished) return;
        // The entity left the world without the scripted death finishing. Rewards drop if the
        // death sequence was running or health had hit zero, so a removal with health left ends
        // the fight without drops.
        if (!boss.isValid() || boss.isDead()) {
            stop(dying || boss.getHealth() <= 0.0D);
            return;
        }
        ticks++;
        updateBossBar();
        updateViewers();
        animateOrbit();
        permanentAura();
        if (dying) {
            tickDeathCinematic();
            return;
        }
        if (!combatStarted) {
            tickSpawnCinematic();
            return;
        }
        // Checked every tick as well as after each hit in handleDamage. exposeCore returns at once
        // when the core is already open, so repeated calls do nothing.
        if (!coreOpen && healthRatio() <= 0.50D) {
            exposeCore();
        }
        // Combat cadence: absorb every 100 ticks, retarget every 40, stormStep every 160, ambient
        // sound every 220. At tick 800, for example, the first three all run in the same tick.
        if (ticks % 100 == 0) {
            absorbStormBlock();
        }
        if (ticks % 40 == 0) {
            retarget();
        }
        if (ticks % 160 == 0) {
            stormStep();
        }
        if (ticks % 220 == 0) {
            world().playSound(boss.getLocation(), template.ambientSound(), 1.2F, coreOpen ? 0.7F : 1.0F);
        }
        // The countdown runs only between abilities. When an ability clears, executeAbility or
        // finishAbilityEarly writes a fresh value.
        if (currentAbility == null) {
            abilityCooldown--;
            if (abilityCooldown <= 0) {
                beginRandomAbility();
            }
        }
    }

    /**
     * Intro timeline keyed to exact tick values. A rising spiral plays while ticks is under 100,
     * one-shot beats fire at 1, 20, 36, 54, 70 and 86, and combat begins at 100.
     */
    private void tickSpawnCinematic() {
        Location center = boss.getLocation().add(0.0D, 1.0D, 0.0D);
        if (ticks < 100) {
            // Spins the boss 16 degrees per tick.
            boss.setRotation((float) ((ticks * 16) % 360), 0.0F);
            if (ticks % 3 == 0) {
                // Each 36-tick cycle the spiral rises and tightens, then restarts. At tick 18,
                // progress is 0.5, so the ring has radius 3.85 and sits 1.7 above center.
                double progress = ((ticks % 36) / 36.0D);
                double radius = 6.0D - (progress * 4.3D);
                double y = -0.7D + (progress * 4.8D);
                particleRing(center.clone().add(0.0D, y, 0.0D), radius, Particle.CLOUD, 20);
                world().spawnParticle(template.auraParticle(), center.clone().add(0.0D, y, 0.0D), 8, radius * 0.45D, 0.12D, radius * 0.45D, 0.025D);
            }
        }
        if (ticks == 1) {
            world().playSound(center, Sound.BLOCK_TRIAL_SPAWNER_OMINOUS_ACTIVATE, 2.0F, 0.55F);
            world().spawnParticle(Particle.OMINOUS_SPAWNING, center, 120, 3.5D, 1.5D, 3.5D, 0.02D);
        }
        if (ticks == 20) {
            physicalSpectacle.reveal(SpectacleTheme.HAZE, boss.getLocation().clone());
            titleNearby(ChatColor.DARK_AQUA + "THE AIR IS BEING HOLLOWED OUT", template.color() + template.displayName());
            world().playSound(center, Sound.ENTITY_BREEZE_INHALE, 2.0F, 0.45F);
            for (int i = 1; i <= 4; i++) particleRing(center, i * 1.25D, Particle.CLOUD, 26);
        }
        if (ticks == 36) {
            // These five displays use the template material and do not add to stormMass.
            for (int i = 0; i < 5; i++) addOrbitBlock(Bukkit.createBlockData(template.orbitMaterial()));
            world().playSound(center, Sound.ENTITY_WITHER_SPAWN, 1.5F, 1.75F);
        }
        if (ticks == 54) {
            for (int i = 0; i < 4; i++) {
                // Four visual strikes at 90-degree steps, 5 blocks out from center.
                double angle = i * Math.PI / 2.0D;
                world().strikeLightningEffect(center.clone().add(Math.cos(angle) * 5.0D, 0.0D, Math.sin(angle) * 5.0D));
            }
            world().playSound(center, Sound.ITEM_TRIDENT_THUNDER, 1.7F, 0.65F);
            world().spawnParticle(Particle.ELECTRIC_SPARK, center, 140, 4.5D, 2.5D, 4.5D, 0.08D);
        }
        if (ticks == 70) {
            boss.setInvisible(false);
            world().spawnParticle(Particle.GUST_EMITTER_LARGE, center, 8, 1.5D, 1.0D, 1.5D, 0.0D);
            world().spawnParticle(template.auraParticle(), center, 160, 2.5D, 2.5D, 2.5D, 0.08D);
            world().playSound(center, Sound.ENTITY_BREEZE_WHIRL, 1.3F, 1.1F);
        }
        if (ticks == 86) {
            BlockData data = Bukkit.createBlockData(template.orbitMaterial());
            for (int i = 1; i <= 5; i++) {
                particleRing(center.clone().add(0.0D, -0.8D + i * 0.18D, 0.0D), i * 1.15D, Particle.GUST, 30);
            }
            world().spawnParticle(Particle.BLOCK_CRUMBLE, center, 180, 5.0D, 0.7D, 5.0D, 0.12D, data);
            world().playSound(center, Sound.BLOCK_END_PORTAL_SPAWN, 1.7F, 1.85F);
        }
        // Runs once: after combatStarted is set, tick no longer calls this method. It restores AI
        // and gravity, lifts immunity, and schedules the first ability 24 ticks later.
        if (ticks >= 100) {
            combatStarted = true;
            boss.setAI(true);
            boss.setGravity(true);
            boss.setInvulnerable(false);
            abilityCooldown = 24;
            retarget();
            world().playSound(center, Sound.ENTITY_BREEZE_WIND_BURST, 2.0F, 0.65F);
            world().playSound(center, Sound.ENTITY_WITHER_AMBIENT, 1.4F, 1.35F);
            world().spawnParticle(Particle.FLASH, center, 3, 0.8D, 0.8D, 0.8D, 0.0D, Color.WHITE);
        }
    }

    private void permanentAura() {
        Location center = boss.getLocation().add(0.0D, 1.0D, 0.0D);
        // The aura widens with mass: radius 1.7 at mass 0, 2.66 at mass 12.
        double auraRadius = 1.7D + stormMass * 0.08D;
        if (ticks % 2 == 0) {
            for (int i = 0; i < 16; i++) {
                double angle = ticks * 0.15D + i * (Math.PI * 2.0D / 16.0D);
                // Height cycles every 45 ticks from 0.2 up to about 3.13 (1.0 is subtracted
                // below). Each of the 16 points is offset by 7 ticks, so they climb at staggered
                // heights.
                double y = 0.2D + ((ticks + i * 7) % 45) / 15.0D;
                Location point = center.clone().add(Math.cos(angle) * auraRadius, y - 1.0D, Math.sin(angle) * auraRadius);
                world().spawnParticle(template.auraParticle(), point, 2, 0.08D, 0.08D, 0.08D, 0.01D);
                world().spawnParticle(Particle.CLOUD, point, 2, 0.10D, 0.06D, 0.10D, 0.01D);
            }
        }
        if (ticks % 6 == 0) {
            world().spawnParticle(Particle.GUST, center, 5, auraRadius * 0.7D, 1.8D, auraRadius * 0.7D, 0.0D);
            // The outer ring breathes in and out by one block on a sine wave.
            particleRing(center.clone().add(0.0D, -0.8D, 0.0D), auraRadius + 2.0D + Math.sin(ticks * 0.09D),
                    template.auraParticle(), 52);
        }
        if (ticks % 28 == 0) {
            Sound ambient = switch (template) {
                case THUNDERHEAD -> Sound.ENTITY_LIGHTNING_BOLT_THUNDER;
                case SCULKSTORM -> Sound.BLOCK_SCULK_CATALYST_BLOOM;
                case DUST_DEVIL -> Sound.ENTITY_BREEZE_IDLE_GROUND;
                case CINDERSTORM -> Sound.ENTITY_BLAZE_AMBIENT;
                case ABYSSAL -> Sound.ENTITY_ELDER_GUARDIAN_AMBIENT;
                case GLACIAL -> Sound.BLOCK_AMETHYST_BLOCK_RESONATE;
            };
            world().playSound(center, ambient, 1.0F, 1.25F);
        }
        // The core item has no gravity and is teleported every tick, which keeps it 1.3 above the
        // boss wherever the boss moves.
        if (exposedCore != null && exposedCore.isValid()) {
            exposedCore.teleport(boss.getLocation().add(0.0D, 1.3D, 0.0D));
            world().spawnParticle(Particle.ELECTRIC_SPARK, exposedCore.getLocation(), 4, 0.25D, 0.25D, 0.25D, 0.03D);
            world().spawnParticle(Particle.END_ROD, exposedCore.getLocation(), 2, 0.16D, 0.16D, 0.16D, 0.0D);
        }
    }

    private void animateOrbit() {
        if (orbitBlocks.isEmpty()) return;
        Location center = boss.getLocation().add(0.0D, 1.0D, 0.0D);
        int count = orbitBlocks.size();
        // Walks the list backwards so removing an invalid display does not shift entries not yet
        // visited. count is read before the loop, so this tick's spacing uses the size before
        // removal.
        for (int i = count - 1; i >= 0; i--) {
            BlockDisplay display = orbitBlocks.get(i);
            if (!display.isValid()) {
                orbitBlocks.remove(i);
                continue;
            }
            // Each display gets an even offset of 2π/count, and higher indices spin slightly
            // faster, so the ring slowly spreads out. With 5 displays, index 2 starts 2.51 rad
            // ahead and turns 0.195 rad per tick.
            double angle = ticks * (0.19D + i * 0.0025D) + i * (Math.PI * 2.0D / Math.max(1, count));
            // i%3 adds 0, 0.35 or 0.7 to the radius and i%4 adds steps of 0.55 to the height,
            // which layers the displays into bands.
            double radius = 2.25D + stormMass * 0.075D + (i % 3) * 0.35D;
            double y = Math.sin(angle * 1.7D) * 1.1D + i % 4 * 0.55D;
            // A block display is drawn from its corner, so subtracting 0.5 on each axis centres
            // the block on the orbit point.
            display.teleport(center.clone().add(Math.cos(angle) * radius - 0.5D, y - 0.5D, Math.sin(angle) * radius - 0.5D));
            display.setRotation((float) Math.toDegrees(-angle), (float) (Math.sin(angle) * 18.0D));
        }
    }

    private void updateBossBar() {
        // Clamped because BossBar.setProgress accepts only values from 0 to 1.
        bossBar.setProgress(Math.max(0.0D, Math.min(1.0D, healthRatio())));
        // Title priority: dying, then intro, then active ability, then core open, then the default
        // showing template name and mass.
        if (dying) {
            bossBar.setTitle(ChatColor.WHITE + "THE HAZE " + ChatColor.DARK_GRAY + "• STORM COLLAPSING");
        } else if (!combatStarted) {
            bossBar.setTitle(template.color() + "THE HAZE " + ChatColor.DARK_GRAY + "• AWAKENING");
        } else if (currentAbility != null) {
            bossBar.setTitle(template.color() + "THE HAZE " + ChatColor.DARK_GRAY + "• "
                    + ChatColor.WHITE + currentAbility.displayName().toUpperCase());
        } else if (coreOpen) {
            bossBar.setTitle(ChatColor.RED + "THE HAZE " + ChatColor.DARK_RED + "• CORE EXPOSED • "
                    + ChatColor.WHITE + "MASS " + stormMass);
        } else {
            bossBar.setTitle(template.color() + "THE HAZE " + ChatColor.DARK_GRAY + "• "
                    + template.displayName().toUpperCase() + " • MASS " + stormMass);
        }
    }

    private void updateViewers() {
        // Membership is recomputed every 10 ticks only.
        if (ticks % 10 != 0) return;
        double range = plugin.getConfig().getDouble("boss.tracking-radius", 72.0D);
        double rangeSquared = range * range;
        // Players who have left the boss's world are removed first. Location.distanceSquared
        // throws across worlds, and the loop below sees only players in this world.
        bossBar.getPlayers().stream().filter(player -> !player.getWorld().equals(world())).forEach(bossBar::removePlayer);
        for (Player player : world().getPlayers()) {
            // Compared as squared distances; the default radius 72 gives 5184.
            boolean viewing = player.getLocation().distanceSquared(boss.getLocation()) <= rangeSquared;
            if (viewing && !bossBar.getPlayers().contains(player)) bossBar.addPlayer(player);
            else if (!viewing && bossBar.getPlayers().contains(player)) bossBar.removePlayer(player);
        }
    }

    private void retarget() {
        // Creative and spectator players are never chosen. If nobody is within 64, the current
        // target is kept.
        Player target = nearestPlayer(64.0D);
        if (target != null) boss.setTarget(target);
    }

    /**
     * Acts only when the nearest player within 56 is more than 24 away. The boss then teleports to
     * 5 blocks short of that player on its own side, 1 block up. For example, boss at x=0 and
     * target at x=30 gives side (-30,0,0), scaled to 5, so the boss lands at x=25.
     */
    private void stormStep() {
        Player target = nearestPlayer(56.0D);
        if (target == null || boss.getLocation().distanceSquared(target.getLocation()) < 24.0D * 24.0D) return;
        Location old = boss.getLocation();
        Vector side = old.toVector().subtract(target.getLocation().toVector()).setY(0.0D);
        // If the boss is straight above or below the target, the offset falls back to +X so
        // normalize has a direction.
        if (side.lengthSquared() < 0.01D) side = new Vector(1.0D, 0.0D, 0.0D);
        side.normalize().multiply(5.0D);
        Location destination = target.getLocation().add(side).add(0.0D, 1.0D, 0.0D);
        world().spawnParticle(Particle.GUST_EMITTER_SMALL, old.add(0.0D, 1.0D, 0.0D), 3, 0.7D, 0.7D, 0.7D, 0.0D);
        boss.teleport(destination);
        world().spawnParticle(Particle.GUST_EMITTER_LARGE, destination.add(0.0D, 1.0D, 0.0D), 3, 0.7D, 0.7D, 0.7D, 0.0D);
        world().playSound(destination, Sound.ENTITY_BREEZE_JUMP, 1.4F, 0.75F);
    }

    private void absorbStormBlock() {
        // The cap is taken from config, at least 1 (default 12); at the cap nothing changes.
        int cap = Math.max(1, plugin.getConfig().getInt("boss.max-storm-mass", 12));
        if (stormMass >= cap) return;
        BlockData data = Bukkit.createBlockData(template.orbitMaterial());
        // With terrain enabled, tries to tear out a real ground block 4 to 9 blocks away,
        // searching from 4 above the boss down 14 layers, and uses its data. If terrain is off or
        // no block qualifies, the template material is used instead.
        if (terrainEnabled()) {
            double angle = ThreadLocalRandom.current().nextDouble(Math.PI * 2.0D);
            double radius = ThreadLocalRandom.current().nextDouble(4.0D, 9.0D);
            Block near = findGround(boss.getLocation().getBlockX() + (int) Math.round(Math.cos(angle) * radius),
                    boss.getLocation().getBlockZ() + (int) Math.round(Math.sin(angle) * radius),
                    boss.getLocation().getBlockY() + 4, 14);
            if (near != null && canChange(near)) {
                // The data is copied before the block becomes air, so the orbit shows the original
                // block.
                data = near.getBlockData().clone();
                remember(near);
                // Physics is off, so clearing this block does not trigger neighbour updates.
                near.setType(Material.AIR, false);
                world().spawnParticle(Particle.BLOCK_CRUMBLE, near.getLocation().add(0.5D, 0.5D, 0.5D),
                        26, 0.4D, 0.4D, 0.4D, 0.05D, data);
            }
        }
        addOrbitBlock(data);
        stormMass++;
        // Stats are recomputed from mass rather than stacked. At mass 12 attack is 38+20.4=58.4,
        // capped to 58; speed is template speed plus 0.048, capped at 0.42; scale is capped at
        // 4.5.
        setAttribute(Attribute.SCALE, Math.min(4.5D, template.baseScale() + stormMass * 0.115D));
        setAttribute(Attribute.MOVEMENT_SPEED, Math.min(0.42D, template.movementSpeed() + stormMass * 0.004D));
        setAttribute(Attribute.ATTACK_DAMAGE, Math.min(58.0D, 38.0D + stormMass * 1.7D));
        // Pitch falls 0.04 per mass with a floor of 0.45; mass 12 gives 0.67.
        world().playSound(boss.getLocation(), Sound.ENTITY_BREEZE_INHALE, 1.1F,
                Math.max(0.45F, 1.15F - stormMass * 0.04F));
    }

    private void addOrbitBlock(BlockData data) {
        Location start = boss.getLocation().add(-0.5D, 1.5D, -0.5D);
        // The consumer sets up the display before it enters the world. Teleport and interpolation
        // durations of 2 smooth the per-tick teleports from animateOrbit.
        BlockDisplay display = world().spawn(start, BlockDisplay.class, block -> {
            block.setBlock(data);
            block.setTeleportDuration(2);
            block.setInterpolationDuration(2);
            block.setViewRange(64.0F);
            block.setShadowRadius(0.0F);
            block.setShadowStrength(0.0F);
            block.setInvulnerable(true);
            block.addScoreboardTag("the_haze_visual");
        });
        orbitBlocks.add(display);
    }

    @Override
    public void handleDamage(EntityDamageEvent event) {
        // All damage is cancelled during the intro, during the death sequence and after finish.
        if (finished || dying || !combatStarted) {
            event.setCancelled(true);
            return;
        }
        Player damager = null;
        // Credits the shooter when the damager is a projectile fired by a player.
        if (event instanceof EntityDamageByEntityEvent damageEntity) damager = resolvePlayer(damageEntity.getDamager());
        if (damager != null) lastDamager = damager;
        if (coreOpen) {
            // The 20% core bonus is applied before getFinalDamage is read below.
            event.setDamage(event.getDamage() * 1.20D);
            world().spawnParticle(Particle.ELECTRIC_SPARK, boss.getLocation().add(0.0D, 1.2D, 0.0D),
                    10, 0.5D, 0.6D, 0.5D, 0.08D);
        } else {
            world().spawnParticle(Particle.GUST_EMITTER_SMALL, boss.getLocation().add(0.0D, 1.0D, 0.0D),
                    1, 0.4D, 0.6D, 0.4D, 0.0D);
        }
        // Predicts health after the hit. A lethal hit is cancelled and becomes the death sequence,
        // which keeps the entity alive for the cinematic. Example: 40 health and 50 final damage
        // gives -10, so the hit is cancelled.
        double nextHealth = boss.getHealth() - event.getFinalDamage();
        // Deferred one tick through later. If this same hit was lethal, beginDeath has set dying
        // by then and the task is skipped.
        if (!coreOpen && nextHealth <= maxHealth() * 0.50D) later(1L, this::exposeCore);
        if (nextHealth <= 0.0D) {
            event.setCancelled(true);
            beginDeath(damager != null ? damager : lastDamager);
        }
    }

    /**
     * Turns an arrow hit into direct damage: arrow damage times its speed clamped to 0.5–3, times
     * 1.25 if critical, with the result clamped to 2–24. Example: damage 2 at speed 3.4 uses 3,
     * giving 6, or 7.5 if critical. Returns false and does nothing outside combat.
     */
    @Override
    public boolean handleProjectileImpact(AbstractArrow arrow) {
        if (finished || dying || !combatStarted || !boss.isValid()) return false;
        double velocity = Math.max(0.5D, Math.min(3.0D, arrow.getVelocity().length()));
        double amount = arrow.getDamage() * velocity;
        if (arrow.isCritical()) amount *= 1.25D;
        amount = Math.max(2.0D, Math.min(24.0D, amount));
        // Credits the shooter when it is an entity, otherwise the arrow itself.
        Entity source = arrow.getShooter() instanceof Entity shooter ? shooter : arrow;
        boss.damage(amount, source);
        world().spawnParticle(Particle.CRIT, boss.getLocation().add(0.0D, 1.2D, 0.0D), 16, 0.7D, 0.8D, 0.7D, 0.18D);
        world().playSound(boss.getLocation(), Sound.ENTITY_ARROW_HIT_PLAYER, 1.1F, 0.70F);
        // A trident is marked as having dealt its damage and left in place; any other arrow is
        // removed.
        if (arrow instanceof Trident trident) trident.setHasDealtDamage(true); else arrow.remove();
        return true;
    }

    private Player resolvePlayer(Entity entity) {
        if (entity instanceof Player player) return player;
        if (entity instanceof Projectile projectile && projectile.getShooter() instanceof Player player) return player;
        return null;
    }

    private void exposeCore() {
        if (coreOpen || dying || finished || !boss.isValid()) return;
        coreOpen = true;
        bossBar.setColor(BarColor.RED);
        bossBar.setStyle(BarStyle.SEGMENTED_20);
        // Adds 0.075 to the mass-based speed, capped at 0.45, and sets armor to 4.
        setAttribute(Attribute.MOVEMENT_SPEED, Math.min(0.45D, template.movementSpeed() + 0.075D + stormMass * 0.004D));
        setAttribute(Attribute.ARMOR, 4.0D);
        // The heart item is for display only: no gravity, no pickup, no aging, immune to damage.
        // It is listed in temporaryEntities so finish removes it.
        exposedCore = world().dropItem(boss.getLocation().add(0.0D, 1.3D, 0.0D), items.createTempestHeart());
        exposedCore.setGravity(false);
        exposedCore.setInvulnerable(true);
        exposedCore.setGlowing(true);
        exposedCore.setCanPlayerPickup(false);
        exposedCore.setCanMobPickup(false);
        exposedCore.setWillAge(false);
        exposedCore.addScoreboardTag("the_haze_visual");
        temporaryEntities.add(exposedCore);
        titleNearby(ChatColor.RED + "THE CORE IS EXPOSED", ChatColor.WHITE + "Strike the heart for amplified damage");
        world().playSound(boss.getLocation(), Sound.BLOCK_END_PORTAL_SPAWN, 2.0F, 1.60F);
        world().playSound(boss.getLocation(), Sound.BLOCK_RESPAWN_ANCHOR_SET_SPAWN, 2.0F, 0.55F);
        world().playSound(boss.getLocation(), Sound.ITEM_TOTEM_USE, 1.5F, 0.70F);
        world().spawnParticle(Particle.EXPLOSION, boss.getLocation().add(0.0D, 1.3D, 0.0D), 10, 1.4D, 1.4D, 1.4D, 0.05D);
        world().spawnParticle(Particle.END_ROD, boss.getLocation().add(0.0D, 1.3D, 0.0D), 180, 2.5D, 2.5D, 2.5D, 0.18D);
        physicalSpectacle.phase(SpectacleTheme.HAZE, boss.getLocation().clone());
        // Shortens the wait to 25 ticks. If an ability is running, its clear step in
        // executeAbility overwrites this value.
        abilityCooldown = 25;
    }

    private void beginRandomAbility() {
        // Leaves out the previous ability so picks never repeat back to back.
        List<HazeAbility> candidates = abilities.stream().filter(ability -> ability != lastAbility).toList();
        HazeAbility ability = candidates.get(ThreadLocalRandom.current().nextInt(candidates.size()));
        currentAbility = ability;
        lastAbility = ability;
        physicalSpectacle.cast(SpectacleTheme.HAZE, ability.ordinal(), boss.getLocation().clone(), 58L);
        playTelegraphSound(ability);
        telegraphParticles(ability);
        // The wind-up is 20 ticks with the core open, 26 otherwise. animateHazePrecharge fills
        // that gap, and executeAbility fires at its end unless the boss is dying by then.
        int preCast = coreOpen ? 20 : 26;
        animateHazePrecharge(ability, preCast);
        later(preCast, () -> executeAbility(ability));
    }

    private void playTelegraphSound(HazeAbility ability) {
        Sound sound = switch (ability) {
            case GLACIAL_GRAVE -> Sound.ENTITY_CREAKING_FREEZE;
            case SKY_REND -> Sound.ENTITY_BREEZE_INHALE;
            case CYCLONE_BARRAGE -> Sound.ENTITY_BREEZE_SHOOT;
            case TERRAIN_RIPPER -> Sound.ENTITY_WITHER_BREAK_BLOCK;
            case SONIC_EYE -> Sound.ENTITY_GUARDIAN_ATTACK;
            case LIGHTNING_CAGE -> Sound.ITEM_TRIDENT_THUNDER;
            case VOID_PULSE -> Sound.BLOCK_RESPAWN_ANCHOR_CHARGE;
            case HAILSTORM -> Sound.BLOCK_AMETHYST_BLOCK_RESONATE;
            case WIND_SCYTHES -> Sound.ENTITY_PLAYER_ATTACK_SWEEP;
            case MIRROR_TEMPEST -> Sound.ENTITY_ILLUSIONER_PREPARE_MIRROR;
            case CRUSHING_PRESSURE -> Sound.BLOCK_TRIAL_SPAWNER_OMINOUS_ACTIVATE;
            case STORM_DASH -> Sound.ENTITY_BREEZE_JUMP;
        };
        // Both pitches are below 1, and the core-open one, 0.65, is the lower.
        world().playSound(boss.getLocation(), sound, 2.0F, coreOpen ? 0.65F : 0.85F);
    }

    private void telegraphParticles(HazeAbility ability) {
        Particle particle = switch (ability) {
            case GLACIAL_GRAVE, HAILSTORM -> Particle.SNOWFLAKE;
            case SKY_REND, CYCLONE_BARRAGE, WIND_SCYTHES, STORM_DASH -> Particle.GUST;
            case TERRAIN_RIPPER -> Particle.DUST_PLUME;
            case SONIC_EYE, CRUSHING_PRESSURE -> Particle.SCULK_SOUL;
            case LIGHTNING_CAGE -> Particle.ELECTRIC_SPARK;
            case VOID_PULSE -> Particle.REVERSE_PORTAL;
            case MIRROR_TEMPEST -> Particle.WITCH;
        };
        Location center = boss.getLocation().add(0.0D, 0.4D, 0.0D);
        particleRing(center, 12.0D, particle, 72);
        particleRing(center.clone().add(0.0D, 0.35D, 0.0D), 6.0D, Particle.END_ROD, 48);
        // These four abilities strike where players stand, so each player within 34 also gets a
        // warning ring at their feet.
        if (ability == HazeAbility.LIGHTNING_CAGE || ability == HazeAbility.HAILSTORM || ability == HazeAbility.SKY_REND || ability == HazeAbility.CRUSHING_PRESSURE) {
            for (Player player : nearbyPlayers(34.0D)) particleRing(player.getLocation(), 4.5D, particle, 48);
        }
    }

    /**
     * Schedules a frame every 3 ticks from 0 through delay. A frame does nothing if the ability
     * has changed or the boss is dying.
     */
    private void animateHazePrecharge(HazeAbility ability, int delay) {
        Particle primary = switch (ability) {
            case GLACIAL_GRAVE, HAILSTORM -> Particle.SNOWFLAKE;
            case SKY_REND, CYCLONE_BARRAGE, WIND_SCYTHES, STORM_DASH -> Particle.GUST;
            case TERRAIN_RIPPER -> Particle.DUST_PLUME;
            case SONIC_EYE, CRUSHING_PRESSURE -> Particle.SCULK_SOUL;
            case LIGHTNING_CAGE -> Particle.ELECTRIC_SPARK;
            case VOID_PULSE -> Particle.REVERSE_PORTAL;
            case MIRROR_TEMPEST -> Particle.WITCH;
        };
        Particle secondary = switch (ability) {
            case GLACIAL_GRAVE, HAILSTORM -> Particle.END_ROD;
            case SONIC_EYE, CRUSHING_PRESSURE -> Particle.SOUL_FIRE_FLAME;
            case LIGHTNING_CAGE -> Particle.ENCHANT;
            case VOID_PULSE, MIRROR_TEMPEST -> Particle.PORTAL;
            default -> Particle.CLOUD;
        };
        BlockData data = Bukkit.createBlockData(template.orbitMaterial());
        for (int tick = 0; tick <= delay; tick += 3) {
            final int animationTick = tick;
            later(tick, () -> {
                if (currentAbility != ability || dying) return;
                // Example with delay 26 at frame 12: progress is 15/26 ≈ 0.58, the outer ring is
                // 15.5 and the inner ring 9.9. Over the wind-up the outer ring grows to 24 while
                // the inner one shrinks to 4.
                double progress = Math.min(1.0D, (animationTick + 3.0D) / Math.max(1.0D, delay));
                Location center = boss.getLocation().add(0.0D, 0.4D, 0.0D);
                double outerRadius = 4.0D + progress * 20.0D;
                particleRing(center, outerRadius, primary, 82);
                particleRing(center.clone().add(0.0D, 0.5D, 0.0D), 18.0D - progress * 14.0D, secondary, 58);
                // Five spiral rays of nine points each. Every step rises 0.72 and pulls in 0.52,
                // from radius 6.8 down to 2.64.
                for (int ray = 0; ray < 5; ray++) {
                    for (int step = 0; step < 9; step++) {
                        double angle = animationTick * 0.30D + ray * (Math.PI * 2.0D / 5.0D) + step * 0.28D;
                        double radius = 6.8D - step * 0.52D;
                        Location point = center.clone().add(Math.cos(angle) * radius, step * 0.72D, Math.sin(angle) * radius);
                        world().spawnParticle(step % 2 == 0 ? primary : secondary, point, 2, 0.08D, 0.08D, 0.08D, 0.015D);
                    }
                }
                world().spawnParticle(Particle.BLOCK_CRUMBLE, center, 46, 5.0D, 2.5D, 5.0D, 0.12D, data);
                // Fires on the last frame only. With delay 26 the frames are 0 to 24 and only 24
                // qualifies; with delay 20 only frame 18 does.
                if (animationTick >= delay - 2) {
                    world().spawnParticle(Particle.GUST_EMITTER_LARGE, center.clone().add(0.0D, 2.0D, 0.0D), 8, 3.0D, 2.0D, 3.0D, 0.0D);
                }
            });
        }
    }

    private void executeAbility(HazeAbility ability) {
        // Drops the ability if the fight state changed, or a different ability took over, during
        // the wind-up.
        if (finished || dying || !combatStarted || currentAbility != ability) return;
        switch (ability) {
            case GLACIAL_GRAVE -> glacialGrave();
            case SKY_REND -> skyRend();
            case CYCLONE_BARRAGE -> cycloneBarrage();
            case TERRAIN_RIPPER -> terrainRipper();
            case SONIC_EYE -> sonicEye();
            case LIGHTNING_CAGE -> lightningCage();
            case VOID_PULSE -> voidPulse();
            case HAILSTORM -> hailstorm();
            case WIND_SCYTHES -> windScythes();
            case MIRROR_TEMPEST -> mirrorTempest();
            case CRUSHING_PRESSURE -> crushingPressure();
            case STORM_DASH -> stormDash();
        }
        // 22 ticks later the ability slot is freed and a new cooldown drawn, but only if this
        // ability is still current. Effects scheduled further out, such as mirrorTempest's burst
        // at 65 ticks, can still be running when the next ability starts.
        later(22L, () -> {
            if (currentAbility == ability) {
                currentAbility = null;
                abilityCooldown = nextCooldown();
            }
        });
    }

    private int nextCooldown() {
        // The config minimum is clamped to 16–34 and the maximum to minimum–34. The draw includes
        // both ends and is then divided by a scale that grows with mass and core state, with a
        // floor of 14. Example: mass 6 with core open gives scale 1.46; a draw of 28 becomes 19
        // and a draw of 20 becomes 14.
        int minimum = Math.max(16, Math.min(34, plugin.getConfig().getInt("boss.ability-cooldown-min-ticks", 20)));
        int maximum = Math.max(minimum, Math.min(34, plugin.getConfig().getInt("boss.ability-cooldown-max-ticks", 28)));
        int random = ThreadLocalRandom.current().nextInt(minimum, maximum + 1);
        double scale = 1.0D + stormMass * 0.035D + (coreOpen ? 0.25D : 0.0D);
        return Math.max(14, (int) Math.round(random / scale));
    }

    private void glacialGrave() {
        Location center = boss.getLocation();
        world().playSound(center, Sound.BLOCK_GLASS_BREAK, 2.0F, 0.45F);
        world().playSound(center, Sound.ENTITY_PLAYER_HURT_FREEZE, 1.4F, 0.60F);
        world().spawnParticle(Particle.SNOWFLAKE, center.add(0.0D, 1.0D, 0.0D), 320, 9.0D, 2.5D, 9.0D, 0.12D);
        if (terrainEnabled()) {
            // Samples every second block over -9..9 on both axes. It keeps points with x²+z² ≤ 82
            // and, of those, about 72% at random, then turns their ground to packed or blue ice.
            for (int x = -9; x <= 9; x += 2) {
                for (int z = -9; z <= 9; z += 2) {
                    if (x * x + z * z > 82 || ThreadLocalRandom.current().nextDouble() > 0.72D) continue;
                    Block ground = findGround(boss.getLocation().getBlockX() + x, boss.getLocation().getBlockZ() + z,
                            boss.getLocation().getBlockY() + 4, 12);
                    if (ground != null && canChange(ground)) {
                        remember(ground);
                        ground.setType(ThreadLocalRandom.current().nextBoolean() ? Material.PACKED_ICE : Material.BLUE_ICE, false);
                    }
                }
            }
        }
        // Players within 10 take 17×power, get Slowness III for 4.5 s, gain 90 freeze ticks up to
        // the maximum, and are lifted 0.65.
        for (Player player : nearbyPlayers(10.0D)) {
            impact(player, 17.0D * power());
            player.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, 90, 2, false, true, true));
            player.setFreezeTicks(Math.min(player.getMaxFreezeTicks(), player.getFreezeTicks() + 90));
            player.setVelocity(player.getVelocity().setY(0.65D));
        }
    }

    private void skyRend() {
        Location center = boss.getLocation();
        world().playSound(center, Sound.ENTITY_BREEZE_WIND_BURST, 2.0F, 0.55F);
        world().spawnParticle(Particle.GUST_EMITTER_LARGE, center.add(0.0D, 1.0D, 0.0D), 12, 6.0D, 1.0D, 6.0D, 0.0D);
        List<Player> victims = nearbyPlayers(15.0D);
        for (Player player : victims) {
            // Pulls players toward the boss at 0.55 horizontally and launches them at 1.75. A
            // player right at the center gets only the lift.
            Vector pull = boss.getLocation().toVector().subtract(player.getLocation().toVector()).setY(0.0D);
            if (pull.lengthSquared() >= 0.001D) pull.normalize().multiply(0.55D);
            pull.setY(1.75D);
            player.setVelocity(pull);
            impact(player, 8.0D * power());
            player.addPotionEffect(new PotionEffect(PotionEffectType.LEVITATION, 18, 2, false, true, true));
        }
        // The victim list is captured at cast time. 27 ticks later, only those still valid within
        // 24 are slammed down.
        later(27L, () -> {
            world().playSound(boss.getLocation(), Sound.BLOCK_ANVIL_LAND, 1.8F, 0.55F);
            for (Player player : victims) {
                if (!validVictim(player, 24.0D)) continue;
                player.setVelocity(player.getVelocity().setY(-2.2D));
                impact(player, 14.0D * power());
                world().spawnParticle(Particle.GUST, player.getLocation(), 18, 0.8D, 1.2D, 0.8D, 0.05D);
            }
        });
    }

    private void cycloneBarrage() {
        world().playSound(boss.getLocation(), Sound.ENTITY_WITHER_SHOOT, 1.5F, 1.45F);
        for (Player player : nearbyPlayers(24.0D)) {
            // Four blocks per player within 24. Each spawns up to 2.5 horizontally and 1–4 up from
            // the boss, aimed at the player's eyes, with speeds from 1.15 to 1.33.
            for (int i = 0; i < 4; i++) {
                Location spawn = boss.getLocation().add(ThreadLocalRandom.current().nextDouble(-2.5D, 2.5D),
                        ThreadLocalRandom.current().nextDouble(1.0D, 4.0D),
                        ThreadLocalRandom.current().nextDouble(-2.5D, 2.5D));
                FallingBlock projectile = world().spawnFallingBlock(spawn, randomDebrisData());
                projectile.setDropItem(false);
                projectile.setCancelDrop(true);
                projectile.setHurtEntities(true);
                projectile.setDamagePerBlock(5.0F);
                // Falling-block damage is 5 per block fallen, capped at 16×power rounded; at power
                // 1.8 that cap is 29.
                projectile.setMaxDamage((int) Math.round(16.0D * power()));
                projectile.addScoreboardTag("the_haze_visual");
                projectile.setVelocity(player.getEyeLocation().toVector().subtract(spawn.toVector()).normalize().multiply(1.15D + i * 0.06D));
                temporaryEntities.add(projectile);
                later(75L, projectile::remove);
            }
        }
        world().spawnParticle(Particle.BLOCK, boss.getLocation().add(0.0D, 2.0D, 0.0D), 90, 3.0D, 2.0D, 3.0D, 0.12D, randomDebrisData());
    }

    private void terrainRipper() {
        Location center = boss.getLocation();
        world().playSound(center, Sound.ENTITY_WITHER_BREAK_BLOCK, 2.0F, 0.60F);
        // Eight rings with radius 2 to 9, spaced 3 ticks apart (radius 9 at tick 21). All are
        // centred on the location captured at cast time, even if the boss moves.
        for (int radius = 2; radius <= 9; radius++) {
            final int pulseRadius = radius;
            later((radius - 2) * 3L, () -> ripTerrainRing(center, pulseRadius));
        }
    }

    private void ripTerrainRing(Location center, int radius) {
        Set<UUID> hit = new HashSet<>();
        // Twenty sample points, 18 degrees apart.
        for (int angleIndex = 0; angleIndex < 360; angleIndex += 18) {
            double angle = Math.toRadians(angleIndex);
            Block ground = findGround(center.getBlockX() + (int) Math.round(Math.cos(angle) * radius),
                    center.getBlockZ() + (int) Math.round(Math.sin(angle) * radius),
                    center.getBlockY() + 4, 12);
            if (ground == null) continue;
            // The data is copied before any removal, so particles and debris show the original
            // block even when terrain editing is off.
            BlockData data = ground.getBlockData().clone();
            if (terrainEnabled() && canChange(ground)) {
                remember(ground);
                ground.setType(Material.AIR, false);
            }
            world().spawnParticle(Particle.BLOCK_CRUMBLE, ground.getLocation().add(0.5D, 0.7D, 0.5D),
                    8, 0.3D, 0.35D, 0.3D, 0.04D, data);
            // Debris flies at 7 of the 20 points (0, 54, … 324 degrees), thrown outward, and is
            // removed after 55 ticks.
            if (angleIndex % 54 == 0) {
                FallingBlock debris = world().spawnFallingBlock(ground.getLocation().add(0.5D, 0.6D, 0.5D), data);
                debris.setDropItem(false);
                debris.setCancelDrop(true);
                debris.setVelocity(new Vector(Math.cos(angle) * 0.45D, 0.75D, Math.sin(angle) * 0.45D));
                debris.addScoreboardTag("the_haze_visual");
                temporaryEntities.add(debris);
                later(55L, debris::remove);
            }
        }
        for (Player player : nearbyPlayers(radius + 1.2D)) {
            // Hits players whose horizontal distance from center is within 1.2 of this ring's
            // radius. The set is per ring, so a player can be caught by more than one ring.
            if (Math.abs(horizontalDistance(player.getLocation(), center) - radius) > 1.2D || !hit.add(player.getUniqueId())) continue;
            impact(player, 7.0D * power());
            player.setVelocity(safeOutward(center, player.getLocation()).multiply(0.8D).setY(0.6D));
        }
    }

    private void sonicEye() {
        Player target = nearestPlayer(36.0D);
        // With no target, the ability slot frees at once instead of waiting the usual 22 ticks.
        if (target == null) {
            finishAbilityEarly();
            return;
        }
        Location eye = boss.getEyeLocation();
        Vector line = target.getEyeLocation().toVector().subtract(eye.toVector());
        double distance = line.length();
        Vector direction = line.normalize().multiply(0.65D);
        // Draws the beam in 0.65-block steps, capped at 64 steps (about 41.6 blocks). A 20-block
        // gap gives 31 steps, or 32 particles counting the start.
        int parts = Math.min(64, (int) Math.ceil(distance / 0.65D));
        for (int i = 0; i <= parts; i++) {
            Location point = eye.clone().add(direction.clone().multiply(i));
            world().spawnParticle(Particle.SONIC_BOOM, point, 1, 0.0D, 0.0D, 0.0D, 0.0D);
        }
        world().playSound(eye, Sound.ENTITY_GUARDIAN_ATTACK, 2.0F, 1.25F);
        // Damage needs the target still valid within 44 and in the boss's line of sight. The
        // knockback pushes them 1.7 away.
        if (validVictim(target, 44.0D) && boss.hasLineOfSight(target)) {
            impact(target, 29.0D * power());
            target.setVelocity(target.getLocation().toVector().subtract(boss.getLocation().toVector()).normalize().multiply(1.70D).setY(0.45D));
        }
    }

    private void lightningCage() {
        List<Player> victims = nearbyPlayers(22.0D);
        world().playSound(boss.getLocation(), Sound.ENTITY_LIGHTNING_BOLT_THUNDER, 2.0F, 1.35F);
        for (Player player : victims) {
            // Eight visual-only strikes form a ring of radius 4.5 around each player within 22.
            for (int i = 0; i < 8; i++) {
                double angle = i * Math.PI * 2.0D / 8.0D;
                Location point = player.getLocation().add(Math.cos(angle) * 4.5D, 0.0D, Math.sin(angle) * 4.5D);
                world().strikeLightningEffect(point);
                world().spawnParticle(Particle.ELECTRIC_SPARK, point.add(0.0D, 1.0D, 0.0D), 30, 0.6D, 1.4D, 0.6D, 0.16D);
            }
            // 18 ticks later, strikes wherever the player now stands: 23×power and Slowness III
            // for 2.5 s, if still valid within 30.
            later(18L, () -> {
                if (!validVictim(player, 30.0D)) return;
                world().strikeLightningEffect(player.getLocation());
                impact(player, 23.0D * power());
                player.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, 50, 2, false, true, true));
            });
        }
    }

    private void voidPulse() {
        Location center = boss.getLocation().add(0.0D, 1.0D, 0.0D);
        world().playSound(center, Sound.BLOCK_END_PORTAL_SPAWN, 2.0F, 0.45F);
        world().playSound(center, Sound.BLOCK_RESPAWN_ANCHOR_DEPLETE, 1.6F, 0.70F);
        // Twelve pulses, 2 ticks apart (ticks 0 to 22). The ring shrinks from 12 to 5.4 while pull
        // strength grows from 0.32 to 0.485.
        for (int pulse = 0; pulse < 12; pulse++) {
            final int current = pulse;
            later(current * 2L, () -> {
                particleRing(center, 12.0D - current * 0.6D, Particle.REVERSE_PORTAL, 42);
                for (Player player : nearbyPlayers(14.0D)) {
                    Vector pull = center.toVector().subtract(player.getLocation().toVector());
                    if (pull.lengthSquared() >= 0.001D) pull.normalize().multiply(0.32D + current * 0.015D);
                    pull.setY(Math.max(0.05D, pull.getY()));
                    // Current velocity is damped to 45% before the pull is added, and the vertical
                    // part of the pull stays at least 0.05.
                    player.setVelocity(player.getVelocity().multiply(0.45D).add(pull));
                    player.addPotionEffect(new PotionEffect(PotionEffectType.DARKNESS, 45, 0, false, false, true));
                }
            });
        }
        // Detonates at tick 26, after the last pulse, hitting players within 8.
        later(26L, () -> {
            world().spawnParticle(Particle.EXPLOSION_EMITTER, center, 2, 0.5D, 0.5D, 0.5D, 0.0D);
            world().playSound(center, Sound.ENTITY_GENERIC_EXPLODE, 1.8F, 0.55F);
            for (Player player : nearbyPlayers(8.0D)) {
                impact(player, 24.0D * power());
                player.setVelocity(player.getVelocity().setY(1.0D));
            }
        });
    }

    private void hailstorm() {
        List<Player> victims = nearbyPlayers(26.0D);
        world().playSound(boss.getLocation(), Sound.BLOCK_AMETHYST_CLUSTER_BREAK, 2.0F, 0.55F);
        for (Player player : victims) {
            // Six blocks per player within 26, spawned within 4.5 horizontally and 10–16 above
            // them, fired down at 1.25. Indices 0 and 3 are blue ice.
            for (int i = 0; i < 6; i++) {
                Location spawn = player.getLocation().add(ThreadLocalRandom.current().nextDouble(-4.5D, 4.5D),
                        ThreadLocalRandom.current().nextDouble(10.0D, 16.0D),
                        ThreadLocalRandom.current().nextDouble(-4.5D, 4.5D));
                FallingBlock hail = world().spawnFallingBlock(spawn, Bukkit.createBlockData(i % 3 == 0 ? Material.BLUE_ICE : Material.PACKED_ICE));
                hail.setDropItem(false);
                hail.setCancelDrop(true);
                hail.setHurtEntities(true);
                hail.setDamagePerBlock(3.5F);
                hail.setMaxDamage((int) Math.round(15.0D * power()));
                hail.setVelocity(new Vector(0.0D, -1.25D, 0.0D));
                hail.addScoreboardTag("the_haze_visual");
                temporaryEntities.add(hail);
                later(70L, hail::remove);
            }
            // After 30 ticks, adds 70 freeze ticks, capped at the maximum.
            later(30L, () -> {
                if (validVictim(player, 34.0D)) player.setFreezeTicks(Math.min(player.getMaxFreezeTicks(), player.getFreezeTicks() + 70));
            });
        }
        world().spawnParticle(Particle.SNOWFLAKE, boss.getLocation().add(0.0D, 8.0D, 0.0D), 220, 13.0D, 5.0D, 13.0D, 0.08D);
    }

    private void windScythes() {
        Location center = boss.getLocation();
        world().playSound(center, Sound.ENTITY_PLAYER_ATTACK_SWEEP, 2.0F, 0.45F);
        // Three waves, 12 ticks apart. Each wave expands through radii 3, 5, … 13 at 2 ticks per
        // block, reaching 13 at 20 ticks into the wave.
        for (int wave = 0; wave < 3; wave++) {
            final int currentWave = wave;
            later(wave * 12L, () -> {
                // A fresh set per wave: a player can be struck once per wave, so up to three times
                // in total.
                Set<UUID> hit = new HashSet<>();
                for (int radius = 3; radius <= 14; radius += 2) {
                    final int currentRadius = radius;
                    later((currentRadius - 3) * 2L, () -> {
                        particleRing(center, currentRadius, Particle.SWEEP_ATTACK, 30);
                        particleRing(center.clone().add(0.0D, 0.4D + currentWave * 0.6D, 0.0D), currentRadius, Particle.GUST, 30);
                        for (Player player : nearbyPlayers(currentRadius + 1.0D)) {
                            if (Math.abs(horizontalDistance(player.getLocation(), center) - currentRadius) > 1.15D || !hit.add(player.getUniqueId())) continue;
                            impact(player, 10.0D * power());
                            player.setVelocity(safeOutward(center, player.getLocation()).multiply(0.9D).setY(0.28D));
                        }
                    });
                }
            });
        }
    }

    private void mirrorTempest() {
        world().playSound(boss.getLocation(), Sound.ENTITY_ILLUSIONER_MIRROR_MOVE, 2.0F, 0.70F);
        boss.setInvisible(true);
        List<Breeze> echoes = new ArrayList<>();
        // Four decoys at 90-degree steps, 5 blocks out, with no AI, immune to damage, scaled to
        // 78% of base. They are also listed in temporaryEntities so finish removes them.
        for (int i = 0; i < 4; i++) {
            double angle = i * Math.PI * 2.0D / 4.0D;
            Location spawn = boss.getLocation().add(Math.cos(angle) * 5.0D, 0.5D, Math.sin(angle) * 5.0D);
            Breeze echo = world().spawn(spawn, Breeze.class, entity -> {
                entity.setCustomName(ChatColor.DARK_GRAY + "Haze Echo");
                entity.setCustomNameVisible(false);
                entity.setAI(false);
                entity.setGravity(false);
                entity.setInvulnerable(true);
                entity.setGlowing(true);
                entity.setPersistent(false);
                entity.addScoreboardTag("the_haze_decoy");
                AttributeInstance scale = entity.getAttribute(Attribute.SCALE);
                if (scale != null) scale.setBaseValue(template.baseScale() * 0.78D);
            });
            echoes.add(echo);
            temporaryEntities.add(echo);
        }
        // After 65 ticks the boss reappears. Each surviving echo bursts, hitting players within 4
        // of it, and is then removed.
        later(65L, () -> {
            boss.setInvisible(false);
            world().playSound(boss.getLocation(), Sound.ENTITY_ILLUSIONER_CAST_SPELL, 1.8F, 0.50F);
            for (Breeze echo : echoes) {
                if (!echo.isValid()) continue;
                Location location = echo.getLocation();
                world().spawnParticle(Particle.GUST_EMITTER_LARGE, location, 3, 0.5D, 0.5D, 0.5D, 0.0D);
                for (Player player : playersNear(location, 4.0D)) {
                    impact(player, 8.0D * power());
                    player.setVelocity(safeOutward(location, player.getLocation()).multiply(1.1D).setY(0.45D));
                }
                echo.remove();
            }
        });
    }

    private void crushingPressure() {
        List<Player> victims = nearbyPlayers(14.0D);
        world().playSound(boss.getLocation(), Sound.ENTITY_BREEZE_WHIRL, 1.8F, 0.55F);
        world().spawnParticle(Particle.SQUID_INK, boss.getLocation().add(0.0D, 2.0D, 0.0D), 120, 8.0D, 2.5D, 8.0D, 0.08D);
        for (Player player : victims) {
            // Players within 14 get Slowness V and Weakness III for 3.5 s and are pushed down.
            player.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, 70, 4, false, true, true));
            player.addPotionEffect(new PotionEffect(PotionEffectType.WEAKNESS, 70, 2, false, true, true));
            player.setVelocity(player.getVelocity().setY(-0.80D));
        }
        // 24 ticks later, those from the list still valid within 18 take 26×power, and their
        // velocity is replaced by a small lift.
        later(24L, () -> {
            world().playSound(boss.getLocation(), Sound.BLOCK_ANVIL_LAND, 2.0F, 0.35F);
            world().spawnParticle(Particle.DUST_PLUME, boss.getLocation(), 150, 9.0D, 0.8D, 9.0D, 0.08D);
            for (Player victim : victims) if (validVictim(victim, 18.0D)) {
                impact(victim, 26.0D * power());
                victim.setVelocity(new Vector(0.0D, 0.25D, 0.0D));
            }
        });
    }

    private void stormDash() {
        Player target = nearestPlayer(32.0D);
        if (target == null) {
            finishAbilityEarly();
            return;
        }
        Location start = boss.getLocation();
        Vector direction = target.getLocation().toVector().subtract(start.toVector()).setY(0.0D);
        // The path is capped at 16 blocks; a target under 1 block away horizontally cancels the
        // dash.
        double distance = Math.min(16.0D, direction.length());
        if (distance < 1.0D) {
            finishAbilityEarly();
            return;
        }
        direction.normalize();
        // AI is off during the dash so movement comes only from the teleports; the 24-tick task
        // turns it back on.
        boss.setAI(false);
        Set<UUID> hit = new HashSet<>();
        world().playSound(start, Sound.ENTITY_BREEZE_SLIDE, 2.0F, 0.55F);
        for (int tick = 1; tick <= 10; tick++) {
            final int step = tick;
            later(tick * 2L, () -> {
                // Step k places the boss k/10 along the path, plus an arc peaking at 1.2 on step
                // 5. Example with distance 16 at step 3: 4.8 along and about 0.97 up.
                Location point = start.clone().add(direction.clone().multiply(distance * step / 10.0D))
                        .add(0.0D, Math.sin(step * Math.PI / 10.0D) * 1.2D, 0.0D);
                boss.teleport(point);
                world().spawnParticle(Particle.GUST_EMITTER_SMALL, point.add(0.0D, 1.0D, 0.0D), 3, 0.5D, 0.8D, 0.5D, 0.0D);
                for (Player player : playersNear(point, 2.6D)) {
                    // One set per dash, so each player is hit at most once.
                    if (!hit.add(player.getUniqueId())) continue;
                    impact(player, 20.0D * power());
                    player.setVelocity(player.getLocation().toVector().subtract(point.toVector()).normalize().multiply(1.5D).setY(0.65D));
                }
            });
        }
        later(24L, () -> {
            boss.setAI(true);
            retarget();
            world().playSound(boss.getLocation(), Sound.ENTITY_BREEZE_LAND, 1.6F, 0.65F);
        });
    }

    /**
     * Frees the ability slot at once with an 18-tick cooldown. When executeAbility's 22-tick clear
     * runs, it finds a different current ability and leaves it alone.
     */
    private void finishAbilityEarly() {
        currentAbility = null;
        abilityCooldown = 18;
    }

    private void beginDeath(Player player) {
        if (dying || finished) return;
        dying = true;
        lastDamager = player;
        deathTicks = 0;
        // With dying set and no current ability, later tasks and precharge frames still pending
        // are all skipped.
        currentAbility = null;
        // Always ends at 1.0: min brings anything higher down to 1 and max brings anything lower
        // up to 1.
        boss.setHealth(Math.max(1.0D, Math.min(boss.getHealth(), 1.0D)));
        boss.setInvulnerable(true);
        boss.setAI(false);
        boss.setGravity(false);
        titleNearby(ChatColor.WHITE + "THE STORM IS COLLAPSING", ChatColor.GRAY + "The Haze has lost its core");
        physicalSpectacle.death(SpectacleTheme.HAZE, boss.getLocation().clone());
        world().playSound(boss.getLocation(), Sound.ENTITY_BREEZE_WIND_BURST, 2.0F, 0.45F);
    }

    /**
     * Driven from tick, since later skips everything while dying. Beats at 26, 52, 76 and 88, then
     * finish at 105.
     */
    private void tickDeathCinematic() {
        deathTicks++;
        Location center = boss.getLocation().add(0.0D, 1.2D, 0.0D);
        // Scale shrinks 0.032 per tick from the mass-based size, with a floor of 0.55; a size of
        // 3.0 reaches the floor after about 77 ticks.
        setAttribute(Attribute.SCALE, Math.max(0.55D, Math.min(4.5D, template.baseScale() + stormMass * 0.115D) - deathTicks * 0.032D));
        boss.setRotation((float) ((deathTicks * 25) % 360), (float) Math.sin(deathTicks * 0.20D) * 12.0F);
        if (deathTicks % 2 == 0) {
            // Radius 5.5, shrinking 0.05 per tick to a floor of 0.3, reached at tick 104.
            double radius = Math.max(0.3D, 5.5D - deathTicks * 0.05D);
            particleRing(center, radius, Particle.END_ROD, 30);
            world().spawnParticle(Particle.REVERSE_PORTAL, center, 18, radius, radius * 0.45D, radius, 0.06D);
        }
        if (deathTicks % 5 == 0 && deathTicks < 88) {
            particleRing(center.clone().add(0.0D, -1.0D + (deathTicks % 30) * 0.12D, 0.0D),
                    Math.max(0.6D, 5.0D - deathTicks * 0.04D), Particle.CLOUD, 34);
        }
        if (deathTicks == 26) {
            world().playSound(center, Sound.BLOCK_CONDUIT_DEACTIVATE, 2.0F, 0.45F);
            // Iterates over a copy. Each valid display becomes a falling block thrown outward at
            // 1.55 and up 0.95 that deals no damage. All displays are removed and the list
            // cleared, so animateOrbit stops.
            for (BlockDisplay orbit : new ArrayList<>(orbitBlocks)) {
                if (orbit.isValid()) {
                    Location from = orbit.getLocation().add(0.5D, 0.5D, 0.5D);
                    FallingBlock debris = world().spawnFallingBlock(from, orbit.getBlock());
                    debris.setDropItem(false);
                    debris.setCancelDrop(true);
                    debris.setHurtEntities(false);
                    debris.addScoreboardTag("the_haze_visual");
                    debris.setVelocity(from.toVector().subtract(center.toVector()).normalize().multiply(1.55D).setY(0.95D));
                    temporaryEntities.add(debris);
                }
                orbit.remove();
            }
            orbitBlocks.clear();
        }
        if (deathTicks == 52) {
            world().playSound(center, Sound.ENTITY_BREEZE_INHALE, 2.0F, 0.35F);
            world().spawnParticle(Particle.GUST_EMITTER_LARGE, center, 10, 2.0D, 2.0D, 2.0D, 0.0D);
            for (int i = 1; i <= 5; i++) particleRing(center, i * 0.8D, template.auraParticle(), 28);
        }
        if (deathTicks == 76) {
            for (int i = 0; i < 4; i++) {
                double angle = i * Math.PI / 2.0D + Math.PI / 4.0D;
                world().strikeLightningEffect(center.clone().add(Math.cos(angle) * 3.5D, 0.0D, Math.sin(angle) * 3.5D));
            }
            world().playSound(center, Sound.ENTITY_GENERIC_EXPLODE, 2.0F, 0.70F);
            world().spawnParticle(Particle.SONIC_BOOM, center, 3, 0.6D, 0.6D, 0.6D, 0.0D);
        }
        if (deathTicks == 88) {
            world().strikeLightningEffect(center);
            world().spawnParticle(Particle.EXPLOSION_EMITTER, center, 9, 1.4D, 1.4D, 1.4D, 0.0D);
            world().spawnParticle(Particle.FLASH, center, 6, 1.0D, 1.0D, 1.0D, 0.0D, Color.WHITE);
            world().playSound(center, Sound.ENTITY_GENERIC_EXPLODE, 2.0F, 0.40F);
            boss.setInvisible(true);
        }
        // Ends with rewards.
        if (deathTicks >= 105) finish(true);
    }

    @Override
    public void finishUnexpectedDeath() {
        // Ends the fight with rewards unless it has already finished.
        if (finished) return;
        finish(true);
    }

    @Override
    public void stop(boolean dropRewards) {
        // The caller decides whether rewards drop; nothing happens once the fight has finished.
        if (finished) return;
        finish(dropRewards);
    }

    private void finish(boolean drops) {
        if (finished) return;
        finished = true;
        // Location and blessing are read while the boss entity still exists, because it is removed
        // below.
        Location location = boss.getLocation().clone();
        BlessingType blessing = BlessingType.fromBoss(boss);
        // Cleanup order: stop ticking, clear the bar, remove visuals and the boss, restore
        // spectacle blocks and then terrain, unregister. Rewards come last and only when drops is
        // true.
        if (tickTask != null) tickTask.cancel();
        bossBar.removeAll();
        bossBar.setVisible(false);
        orbitBlocks.forEach(Entity::remove);
        temporaryEntities.forEach(Entity::remove);
        orbitBlocks.clear();
        temporaryEntities.clear();
        if (boss.isValid()) boss.remove();
        physicalSpectacle.restoreAll();
        restoreTerrain();
        manager.unregister(this);
        if (!drops) return;
        if (plugin.getConfig().getBoolean("rewards.drop-tempest-heart", true)) {
            world().dropItemNaturally(location, items.createTempestHeart()).setGlowing(true);
        }
        manager.dropBlessing(blessing, location);
        // Experience defaults to 250; a negative value becomes 0 and no orb spawns.
        int experience = Math.max(0, plugin.getConfig().getInt("rewards.experience", 250));
        if (experience > 0) world().spawn(location, ExperienceOrb.class, orb -> orb.setExperience(experience));
        world().spawnParticle(Particle.TOTEM_OF_UNDYING, location.add(0.0D, 1.0D, 0.0D), 180, 2.5D, 2.5D, 2.5D, 0.20D);
        world().playSound(location, Sound.ITEM_TOTEM_USE, 2.0F, 0.55F);
        // This title uses a fixed 72-block radius, not tracking-radius.
        for (Player player : playersNear(location, 72.0D)) {
            player.sendTitle(ChatColor.AQUA + "THE HAZE WAS DISPERSED", ChatColor.WHITE + "The Tempest Heart remains", 10, 70, 20);
        }
    }

    private void restoreTerrain() {
        // With restoration turned off, blocks stay as they are and the ledger is not cleared.
        // Entries for blocks in another world are skipped.
        if (!plugin.getConfig().getBoolean("terrain.restore-after-fight", true)) return;
        for (Map.Entry<Block, BlockData> entry : changedBlocks.entrySet()) {
            Block block = entry.getKey();
            if (block.getWorld().equals(world())) block.setBlockData(entry.getValue(), false);
        }
        changedBlocks.clear();
    }

    /**
     * When orbit displays exist, half the time this copies the data of a random one; otherwise it
     * picks one of four materials.
     */
    private BlockData randomDebrisData() {
        if (!orbitBlocks.isEmpty() && ThreadLocalRandom.current().nextBoolean()) {
            return orbitBlocks.get(ThreadLocalRandom.current().nextInt(orbitBlocks.size())).getBlock().clone();
        }
        Material[] choices = {template.orbitMaterial(), Material.TUFF, Material.COBBLED_DEEPSLATE, Material.PACKED_ICE};
        return Bukkit.createBlockData(choices[ThreadLocalRandom.current().nextInt(choices.length)]);
    }

    private boolean terrainEnabled() {
        return plugin.getConfig().getBoolean("terrain.enabled", true);
    }

    private void remember(Block block) {
        // Records a block only while under the limit, and the first record wins. Callers run
        // canChange first.
        if (changedBlocks.size() < terrainChangeLimit()) {
            changedBlocks.putIfAbsent(block, manager.originalTerrain(block));
            physicalSpectacle.nativeEdit(block);
        }
    }

    /**
     * Rejects air, non-block materials, protected types and blocks with a tile state. A block
     * already logged is allowed even at the limit, since changing it adds no entry.
     */
    private boolean canChange(Block block) {
        Material material = block.getType();
        if (material.isAir() || !material.isBlock() || PROTECTED_BLOCKS.contains(material)
                || block.getState() instanceof TileState) return false;
        return changedBlocks.containsKey(block) || changedBlocks.size() < terrainChangeLimit();
    }

    /**
     * The smaller of the terrain limit (at least 0) and the visual budget (at least 200). Example:
     * terrain 5000 and visuals 100 raises the budget to 200, so the limit is 200; terrain 0 allows
     * no new edits.
     */
    private int terrainChangeLimit() {
        int configured = Math.max(0, plugin.getConfig().getInt("terrain.max-changed-blocks", 3500));
        int visualBudget = Math.max(200, plugin.getConfig().getInt("visuals.max-total-real-formation-blocks", 3500));
        return Math.min(configured, visualBudget);
    }

    /**
     * Callback for physicalSpectacle; returns whether the block was changed. Unlike canChange, it
     * accepts air blocks and non-block types are not checked.
     */
    private boolean spectacleChange(Block block, Material material) {
        if (!terrainEnabled() || block.getState() instanceof TileState
                || PROTECTED_BLOCKS.contains(block.getType())) return false;
        if (!changedBlocks.containsKey(block) && changedBlocks.size() >= terrainChangeLimit()) {
            return false;
        }
        changedBlocks.putIfAbsent(block, manager.originalTerrain(block));
        block.setType(material, false);
        return true;
    }

    /**
     * Removes the ledger entry and restores the block at once, so restoreTerrain later skips it.
     */
    private void restoreSpectacleBlock(Block block) {
        BlockData data = changedBlocks.remove(block);
        if (data != null && block.getWorld().equals(world())) {
            block.setBlockData(data, false);
        }
    }

    /**
     * Scans down from top (clamped to max height minus 2) to top minus depth (clamped to min
     * height plus 1). Returns the first non-air block with air directly above, or null. With depth
     * 14 that covers 15 layers.
     */
    private Block findGround(int x, int z, int top, int depth) {
        int safeTop = Math.min(world().getMaxHeight() - 2, top);
        int bottom = Math.max(world().getMinHeight() + 1, top - depth);
        for (int y = safeTop; y >= bottom; y--) {
            Block block = world().getBlockAt(x, y, z);
            if (!block.getType().isAir() && block.getRelative(0, 1, 0).getType().isAir()) return block;
        }
        return null;
    }

    private void particleRing(Location center, double radius, Particle particle, int count) {
        // Density from config (default 0.36, clamped 0.08–1), with at least 5 points. Example: 72
        // requested gives 26 points; 20 requested gives 7.
        double density = Math.max(0.08D, Math.min(1.0D, plugin.getConfig().getDouble("visuals.particle-density", 0.36D)));
        int adjustedCount = Math.max(5, (int) Math.round(count * density));
        for (int i = 0; i < adjustedCount; i++) {
            double angle = i * Math.PI * 2.0D / adjustedCount;
            Location point = center.clone().add(Math.cos(angle) * radius, 0.0D, Math.sin(angle) * radius);
            world().spawnParticle(particle, point, 1, 0.02D, 0.02D, 0.02D, 0.0D);
        }
    }

    private void titleNearby(String title, String subtitle) {
        for (Player player : nearbyPlayers(plugin.getConfig().getDouble("boss.tracking-radius", 72.0D))) {
            player.sendTitle(title, subtitle, 8, 42, 12);
        }
    }

    private List<Player> nearbyPlayers(double range) {
        return playersNear(boss.getLocation(), range);
    }

    /**
     * Leaves out spectators only. Creative players are listed, but impact skips them through
     * validVictim.
     */
    private List<Player> playersNear(Location location, double range) {
        double squared = range * range;
        return world().getPlayers().stream()
                .filter(player -> player.getGameMode() != GameMode.SPECTATOR)
                .filter(player -> player.getLocation().distanceSquared(location) <= squared)
                .toList();
    }

    private Player nearestPlayer(double range) {
        double squared = range * range;
        Player best = null;
        double bestDistance = Double.MAX_VALUE;
        for (Player player : world().getPlayers()) {
            // Leaves out both spectators and creative players, and returns the closest within
            // range or null.
            if (player.getGameMode() == GameMode.SPECTATOR || player.getGameMode() == GameMode.CREATIVE) continue;
            double distance = player.getLocation().distanceSquared(boss.getLocation());
            if (distance <= squared && distance < bestDistance) {
                best = player;
                bestDistance = distance;
            }
        }
        return best;
    }

    /**
     * Online, alive, in the boss's world, not creative, and within range of the boss.
     */
    private boolean validVictim(Player player, double range) {
        return player.isOnline() && !player.isDead() && player.getWorld().equals(world())
                && player.getGameMode() != GameMode.CREATIVE
                && player.getLocation().distanceSquared(boss.getLocation()) <= range * range;
    }

    private void impact(Player player, double amount) {
        if (!validVictim(player, 96.0D)) return;
        double before = player.getHealth();
        player.damage(amount, boss);
        // If the hit killed or removed the player, no top-up is applied.
        if (player.isDead() || !player.isValid()) return;
        double actuallyDealt = Math.max(0.0D, before - player.getHealth());
        // Minimum real health loss for each damage tier. Example: amount 17 has a floor of 5.5; if
        // armor cut the loss to 3, another 2.5 is taken directly through setHealth.
        double guaranteedFloor = amount >= 32.0D ? 12.0D : amount >= 25.0D ? 10.0D : amount >= 18.0D ? 8.0D : amount >= 12.0D ? 5.5D : amount >= 8.0D ? 3.5D : 2.0D;
        if (actuallyDealt < guaranteedFloor) {
            double missing = guaranteedFloor - actuallyDealt;
            player.setHealth(Math.max(0.0D, player.getHealth() - missing));
            world().spawnParticle(Particle.DAMAGE_INDICATOR, player.getLocation().add(0.0D, 1.0D, 0.0D),
                    Math.max(5, (int) Math.round(guaranteedFloor * 2.0D)), 0.45D, 0.70D, 0.45D, 0.12D);
        }
    }

    private double horizontalDistance(Location left, Location right) {
        double x = left.getX() - right.getX();
        double z = left.getZ() - right.getZ();
        return Math.sqrt(x * x + z * z);
    }

    /**
     * Horizontal unit vector from center to point, falling back to +X when the point is right on
     * the center.
     */
    private Vector safeOutward(Location center, Location point) {
        Vector outward = point.toVector().subtract(center.toVector()).setY(0.0D);
        if (outward.lengthSquared() < 0.001D) outward = new Vector(1.0D, 0.0D, 0.0D);
        return outward.normalize();
    }

    private void setAttribute(Attribute attribute, double value) {
        AttributeInstance instance = boss.getAttribute(attribute);
        if (instance != null) instance.setBaseValue(value);
    }

    private double maxHealth() {
        AttributeInstance attribute = boss.getAttribute(Attribute.MAX_HEALTH);
        // Uses the attribute's full value, modifiers included, and falls back to the template
        // value when the attribute is missing.
        return attribute == null ? template.maxHealth() : attribute.getValue();
    }

    private double healthRatio() {
        // A max health of zero or less gives a ratio of 0 rather than dividing by it.
        return maxHealth() <= 0.0D ? 0.0D : boss.getHealth() / maxHealth();
    }

    /**
     * The config multiplier (default 1.8, clamped 1–1.8) times a bonus for mass and core. Example:
     * mass 12 with core open gives 1.8 × 1.70 = 3.06, so glacialGrave deals about 52.
     */
    private double power() {
        return Math.max(1.0D, Math.min(1.8D, plugin.getConfig().getDouble("boss.damage-multiplier", 1.8D)))
                * (1.0D + stormMass * 0.045D + (coreOpen ? 0.16D : 0.0D));
    }

    private World world() {
        return boss.getWorld();
    }

    // Delayed task that is skipped once the boss is dying, the fight has ended or the boss entity is gone.
    private void later(long delay, Runnable task) {
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            if (!finished && !dying && boss.isValid()) task.run();
        }, delay);
    }

    @Override public UUID bossId() { return boss.getUniqueId(); }
    public StormTemplate template() { return template; }
    @Override public Location location() { return boss.getLocation(); }
    /**
     * Returns false for a location with no world.
     */
    @Override public boolean isInSameWorld(Location location) { return location.getWorld() != null && location.getWorld().equals(world()); }

    @Override
    public String description() {
        // Health is rounded, followed by mass and the pooled ability names joined by commas.
        String pool = abilities.stream().map(HazeAbility::displayName).collect(Collectors.joining(", "));
        return template.color() + template.displayName() + ChatColor.GRAY + " | "
                + Math.round(boss.getHealth()) + "/" + Math.round(maxHealth()) + " HP"
                + " | mass " + stormMass + " | " + pool;
    }
}
