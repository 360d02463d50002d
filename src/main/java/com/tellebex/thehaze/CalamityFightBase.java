/*
 * Runs one scripted boss fight on a repeating one-tick scheduler task. start freezes the boss and
 * begins tick, which moves through intro, combat and a scripted death by calling the abstract
 * hooks a subclass fills in. handleDamage filters hits, triggers phase two at half health and
 * turns a lethal hit into beginDeath; finish tears everything down, restores edited blocks and
 * drops rewards. Every block edit goes through the changedBlocks ledger, which PhysicalSpectacle
 * shares through callbacks, so all edits can be undone in one place.
 */
package com.tellebex.thehaze;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Bukkit;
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
import org.bukkit.entity.Entity;
import org.bukkit.entity.ExperienceOrb;
import org.bukkit.entity.FallingBlock;
import org.bukkit.entity.Item;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.Vector;

public abstract class CalamityFightBase implements CalamityFight {
    /**
     * canChange rejects these materials, so none of the block-editing helpers below ever overwrite
     * them.
     */
    private static final Set<Material> PROTECTED_BLOCKS = EnumSet.of(
            Material.BEDROCK,
            Material.BARRIER,
            Material.END_PORTAL,
            Material.END_PORTAL_FRAME,
            Material.NETHER_PORTAL,
            Material.OBSIDIAN,
            Material.CRYING_OBSIDIAN,
            Material.REINFORCED_DEEPSLATE,
            Material.COMMAND_BLOCK,
            Material.CHAIN_COMMAND_BLOCK,
            Material.REPEATING_COMMAND_BLOCK,
            Material.STRUCTURE_BLOCK,
            Material.JIGSAW,
            Material.TRIAL_SPAWNER,
            Material.VAULT,
            Material.SPAWNER
    );

    protected final HazePlugin plugin;
    protected final HazeManager manager;
    protected final HazeItems items;
    protected final Mob boss;
    protected final BossBar bossBar;
    /**
     * Effect entities spawned during the fight; finish removes them all, including any whose own
     * delayed removal was skipped.
     */
    protected final List<Entity> temporaryEntities = new ArrayList<>();
    /**
     * Maps each edited block to its data from before the first edit. putIfAbsent keeps that first
     * value when the block is edited again. The insertion order is the order restoreTerrain writes
     * blocks back. New keys are refused once the size reaches terrainLimit.
     */
    protected final Map<Block, BlockData> changedBlocks = new LinkedHashMap<>();
    /**
     * The callbacks route the spectacle's block edits and undos through spectacleChange,
     * restoreBlock and the same ledger lookup.
     */
    protected final PhysicalSpectacle physicalSpectacle;

    /**
     * Set by handleDamage from a direct hit or from the shooter of a projectile.
     */
    protected Player lastDamager;
    /**
     * Non-null while an ability is being cast; tick counts the cooldown down only while this is
     * null.
     */
    protected String currentAbility;
    protected boolean combatStarted;
    protected boolean phaseTwo;
    protected boolean dying;
    protected boolean finished;
    /**
     * Counts ticks since start. It is incremented before any hook runs, so the first tick sees 1;
     * the every-10 and every-40 checks key off it.
     */
    protected int ticks;
    protected int deathTicks;

    /**
     * Countdown in ticks to the next cast. beginCombat replaces this initial 80 with 24.
     */
    protected int abilityCooldown = 80;

    private BukkitTask tickTask;

    protected CalamityFightBase(HazePlugin plugin, HazeManager manager, HazeItems items, Mob boss, String bossBarTitle, BarColor color) {
        this.plugin = plugin;
        this.manager = manager;
        this.items = items;
        this.boss = boss;
        this.physicalSpectacle = new PhysicalSpectacle(plugin, boss, this::spectacleChange, this::restoreBlock, changedBlocks::containsKey);
        // The bar has no viewers until updateViewers adds nearby players.
        this.bossBar = Bukkit.createBossBar(bossBarTitle, color, BarStyle.SEGMENTED_20,
                BarFlag.CREATE_FOG, BarFlag.DARKEN_SKY);
    }

    @Override
    public final void start() {
        // The boss stays frozen and invulnerable until beginCombat reverses these three settings.
        boss.setAI(false);
        boss.setGravity(false);
        boss.setInvulnerable(true);
        bossBar.setVisible(true);
        // The first run is after one tick, then once every tick until finish cancels the task.
        tickTask = Bukkit.getScheduler().runTaskTimer(plugin, this::tick, 1L, 1L);
    }

    private void tick() {
        if (finished) return;
        // If the boss entity vanished, the fight ends, with rewards only when it was already dying
        // or had no health left.
        if (!boss.isValid() || boss.isDead()) {
            stop(dying || boss.getHealth() <= 0D);
            return;
        }
        ticks++;
        updateBossBar();
        updateViewers();
        ambientTick();

        // While dying, only deathTick runs after the shared updates; the combat logic below is
        // skipped.
        if (dying) {
            deathTicks++;
            deathTick();
            return;
        }

        if (!combatStarted) {
            introTick();
            return;
        }

        // Polled check for phase two. It catches health loss that does not pass through
        // handleDamage, and the flag keeps onPhaseTwo to a single call.
        if (!phaseTwo && healthRatio() <= 0.50D) {
            phaseTwo = true;
            onPhaseTwo();
        }

        // Retargets every 40 ticks.
        if (ticks % 40 == 0) {
            retarget();
        }
        combatTick();

        // After beginCombat sets 24, the first cast comes on the 24th combat tick. castNextAbility
        // has to call beginCast, otherwise the counter stays at zero or below and it is called
        // again on the next tick.
        if (currentAbility == null) {
            abilityCooldown--;
            if (abilityCooldown <= 0) {
                castNextAbility();
            }
        }
    }

    /**
     * Has no effect when called a second time, or after death has begun, so an intro can call it
     * freely.
     */
    protected final void beginCombat() {
        if (combatStarted || dying || finished) return;
        combatStarted = true;
        boss.setAI(true);
        boss.setGravity(true);
        boss.setInvulnerable(false);
        abilityCooldown = 24;
        retarget();
    }

    protected final void beginCast(String name) {
        currentAbility = name;
    }

    /**
     * The reset runs through later, so it is skipped once dying starts; beginDeath clears
     * currentAbility itself.
     */
    protected final void finishCastAfter(long delayTicks) {
        later(delayTicks, () -> {
            currentAbility = null;
            abilityCooldown = nextCooldown();
        });
    }

    /**
     * The config value is clamped to 18 to 34 ticks, then in phase two scaled by 0.72 with a floor
     * of 16. For example, 28 gives round(20.16) = 20, and 18 gives 13, which is raised to 16.
     */
    protected int nextCooldown() {
        int base = plugin.getConfig().getInt(configPath() + ".ability-cooldown-ticks", 28);
        base = Math.max(18, Math.min(34, base));
        if (phaseTwo) {
            base = Math.max(16, (int) Math.round(base * 0.72D));
        }
        return base;
    }

    @Override
    public void handleDamage(EntityDamageEvent event) {
        // Hits are cancelled before combat, during the death sequence and after finish, on top of
        // the boss being invulnerable in those stages.
        if (finished || dying || !combatStarted) {
            event.setCancelled(true);
            return;
        }
        if (event instanceof EntityDamageByEntityEvent byEntity) {
            Player player = resolvePlayer(byEntity.getDamager());
            if (player != null) lastDamager = player;
        }
        onDamaged(event);
        // Read after onDamaged, so any phase-two scaling is already part of the final damage used
        // in the prediction.
        double predictedHealth = boss.getHealth() - event.getFinalDamage();
        // The flip is deferred one tick so it happens after this hit lands. The flag is checked
        // again inside because tick may have flipped it in the meantime.
        if (!phaseTwo && predictedHealth <= maxHealth() * 0.50D) {
            later(1L, () -> {
                if (!phaseTwo && !dying) {
                    phaseTwo = true;
                    onPhaseTwo();
                }
            });
        }
        // A lethal hit is cancelled so the boss never dies normally; the scripted death replaces
        // vanilla death.
        if (predictedHealth <= 0D) {
            event.setCancelled(true);
            beginDeath();
        }
    }

    /**
     * Adds 8% to the raw damage in phase two, for example 10 becomes 10.8. Subclasses may override
     * this, and handleDamage calls it before predicting health.
     */
    protected void onDamaged(EntityDamageEvent event) {
        if (phaseTwo) {
            event.setDamage(event.getDamage() * 1.08D);
        }
    }

    protected final void beginDeath() {
        if (dying || finished) return;
        dying = true;
        deathTicks = 0;
        currentAbility = null;
        // Clamping from both sides to 1 sets health to exactly 1 whatever it was, so the boss
        // stays alive during the death sequence.
        boss.setHealth(Math.max(1D, Math.min(1D, boss.getHealth())));
        boss.setInvulnerable(true);
        boss.setAI(false);
        boss.setGravity(false);
        onDeathStarted();
    }

    /**
     * Subclasses call this at the end of the death sequence; the finished guard makes repeated
     * calls harmless.
     */
    protected final void finishWithReward() {
        finish(true);
    }

    @Override
    public final void finishUnexpectedDeath() {
        if (!finished) finish(true);
    }

    @Override
    public final void stop(boolean reward) {
        if (!finished) finish(reward);
    }

    /**
     * The steps run in a fixed order. The location and blessing type are captured before the boss
     * is removed. The tick task is cancelled so nothing else runs. The spectacle and terrain are
     * restored, and unregistering happens before rewards are dropped.
     */
    private void finish(boolean rewardPlayer) {
        if (finished) return;
        finished = true;
        // The boss is removed a few lines below, so the reward point is copied here first.
        Location reward = boss.getLocation().clone();
        BlessingType type = BlessingType.fromBoss(boss);

        if (tickTask != null) tickTask.cancel();
        bossBar.removeAll();
        bossBar.setVisible(false);
        temporaryEntities.forEach(Entity::remove);
        temporaryEntities.clear();
        if (boss.isValid()) boss.remove();
        physicalSpectacle.restoreAll();
        restoreTerrain();
        manager.unregister(this);

        if (rewardPlayer) {
            ItemStack singleReward = createReward();
            if (singleReward != null) {
                Item item = world().dropItemNaturally(reward, singleReward);
                item.setGlowing(true);
            }
            dropVictorySpoils(reward);
            manager.dropBlessing(type, reward);
            // A negative configured value becomes 0, and at 0 no orb is spawned.
            int xp = Math.max(0, plugin.getConfig().getInt(configPath() + ".experience", defaultExperience()));
            if (xp > 0) world().spawn(reward, ExperienceOrb.class, orb -> orb.setExperience(xp));
            rewardEffects(reward);
        }
    }

    /**
     * The upper bound of nextInt is exclusive, so drops are 3 to 6 diamonds, 1 to 2 netherite
     * scrap, 2 to 4 golden apples and 12 to 24 bottles. An enchanted golden apple drops with an
     * 18% chance.
     */
    private void dropVictorySpoils(Location reward) {
        if (!plugin.getConfig().getBoolean("rewards.bonus-loot-enabled", true)) return;
        ThreadLocalRandom random = ThreadLocalRandom.current();
        world().dropItemNaturally(reward, new ItemStack(Material.DIAMOND, random.nextInt(3, 7))).setGlowing(true);
        world().dropItemNaturally(reward, new ItemStack(Material.NETHERITE_SCRAP, random.nextInt(1, 3))).setGlowing(true);
        world().dropItemNaturally(reward, new ItemStack(Material.GOLDEN_APPLE, random.nextInt(2, 5)));
        world().dropItemNaturally(reward, new ItemStack(Material.EXPERIENCE_BOTTLE, random.nextInt(12, 25)));
        if (random.nextDouble() < 0.18D) {
            world().dropItemNaturally(reward, new ItemStack(Material.ENCHANTED_GOLDEN_APPLE)).setGlowing(true);
        }
    }

    private void updateBossBar() {
        // The clamp keeps the value in 0 to 1, the only range a boss bar accepts.
        bossBar.setProgress(Math.max(0D, Math.min(1D, healthRatio())));
        bossBar.setTitle(bossBarTitle());
    }

    private void updateViewers() {
        // Runs every 10 ticks.
        if (ticks % 10 != 0) return;
        double radius = plugin.getConfig().getDouble("boss.tracking-radius", 72.0D);
        double radius2 = radius * radius;
        // The loop below only visits the boss's world, so viewers who changed worlds are removed
        // here first.
        bossBar.getPlayers().stream().filter(player -> !player.getWorld().equals(world())).forEach(bossBar::removePlayer);
        for (Player player : world().getPlayers()) {
            // Squared distances avoid a square root; the default radius of 72 compares against
            // 5184.
            boolean near = player.getLocation().distanceSquared(boss.getLocation()) <= radius2;
            if (near && !bossBar.getPlayers().contains(player)) bossBar.addPlayer(player);
            else if (!near && bossBar.getPlayers().contains(player)) bossBar.removePlayer(player);
        }
    }

    protected final void retarget() {
        // If no player is within 64 blocks, the previous target is kept.
        Player target = nearestPlayer(64D);
        if (target != null) {
            boss.setTarget(target);
        }
    }

    /**
     * Returns null when no eligible player is in range.
     */
    protected final Player nearestPlayer(double radius) {
        return playersNear(boss.getLocation(), radius).stream()
                .min((a, b) -> Double.compare(
                        a.getLocation().distanceSquared(boss.getLocation()),
                        b.getLocation().distanceSquared(boss.getLocation())))
                .orElse(null);
    }

    protected final List<Player> nearbyPlayers(double radius) {
        return playersNear(boss.getLocation(), radius);
    }

    /**
     * Skips spectators and creative players, so targeting and titles ignore them.
     */
    protected final List<Player> playersNear(Location center, double radius) {
        double radius2 = radius * radius;
        return world().getPlayers().stream()
                .filter(player -> player.getGameMode() != GameMode.SPECTATOR)
                .filter(player -> player.getGameMode() != GameMode.CREATIVE)
                .filter(player -> player.getLocation().distanceSquared(center) <= radius2)
                .toList();
    }

    /**
     * A player only counts as a victim if they are alive, in the boss's world, in a mode that can
     * be hurt, and within maxDistance.
     */
    protected final boolean validVictim(Player player, double maxDistance) {
        return player.isValid() && !player.isDead()
                && player.getWorld().equals(world())
                && player.getGameMode() != GameMode.CREATIVE
                && player.getGameMode() != GameMode.SPECTATOR
                && player.getLocation().distanceSquared(boss.getLocation()) <= maxDistance * maxDistance;
    }

    protected final void damage(Player player, double amount) {
        // Players more than 96 blocks from the boss are never damaged.
        if (!validVictim(player, 96D)) return;
        double before = player.getHealth();
        player.damage(amount, boss);
        // No top-up is applied if the hit already killed the player.
        if (player.isDead() || !player.isValid()) return;

        // Tops up the hit when armor or effects absorbed it below the minimum impact.
        double actualLoss = Math.max(0D, before - player.getHealth());
        // For example, an attempted 20 gives a floor of 8. If armor let only 5 through, the extra
        // 3 is taken directly with setHealth, bypassing armor. The particle count is then max(4,
        // round(16)) = 16.
        double floor = minimumImpactDamage(amount);
        if (actualLoss < floor) {
            player.setHealth(Math.max(0D, player.getHealth() - (floor - actualLoss)));
            world().spawnParticle(Particle.DAMAGE_INDICATOR, player.getLocation().add(0D, 1D, 0D),
                    Math.max(4, (int) Math.round(floor * 2.0D)), 0.45D, 0.65D, 0.45D, 0.12D);
        }
    }

    /**
     * Tiered minimum loss by attempted damage. Below 6, the minimum is 38% of the attempt, never
     * under 1; for example, 4 gives 1.52.
     */
    private double minimumImpactDamage(double attemptedDamage) {
        if (attemptedDamage >= 24D) return 11D;
        if (attemptedDamage >= 18D) return 8D;
        if (attemptedDamage >= 13D) return 6D;
        if (attemptedDamage >= 9D) return 4D;
        if (attemptedDamage >= 6D) return 2.5D;
        return Math.max(1D, attemptedDamage * 0.38D);
    }

    protected final void titleNearby(String title, String subtitle) {
        for (Player player : nearbyPlayers(plugin.getConfig().getDouble("boss.tracking-radius", 72.0D))) {
            // The fade-in, stay and fade-out times are 8, 45 and 14 ticks.
            player.sendTitle(title, subtitle, 8, 45, 14);
        }
    }

    /**
     * Particle density comes from config, clamped to 0.08 to 1 with a default of 0.36. For
     * example, 72 requested points gives round(25.92) = 26, never fewer than 5.
     */
    protected final void particleRing(Location center, double radius, Particle particle, int points) {
        double density = Math.max(0.08D, Math.min(1.0D, plugin.getConfig().getDouble("visuals.particle-density", 0.36D)));
        int actualPoints = Math.max(5, (int) Math.round(points * density));
        for (int i = 0; i < actualPoints; i++) {
            double angle = i * Math.PI * 2D / actualPoints;
            Location point = center.clone().add(Math.cos(angle) * radius, 0D, Math.sin(angle) * radius);
            world().spawnParticle(particle, point, 1, 0.03D, 0.03D, 0.03D, 0D);
        }
    }

    /**
     * Returns a horizontal unit vector from origin to target. When the two points nearly coincide
     * it returns +X instead of normalizing a zero-length vector.
     */
    protected final Vector safeOutward(Location origin, Location target) {
        Vector direction = target.toVector().subtract(origin.toVector()).setY(0D);
        if (direction.lengthSquared() < 0.001D) return new Vector(1D, 0D, 0D);
        return direction.normalize();
    }

    /**
     * Scans downward from startY, capped below the world top, for up to depth blocks. It returns
     * the first solid block with air above it, or null if there is none.
     */
    protected final Block findGround(int x, int z, int startY, int depth) {
        int start = Math.min(world().getMaxHeight() - 2, startY);
        int end = Math.max(world().getMinHeight() + 1, startY - depth);
        for (int y = start; y >= end; y--) {
            Block block = world().getBlockAt(x, y, z);
            if (!block.getType().isAir() && block.getRelative(0, 1, 0).getType().isAir()) {
                return block;
            }
        }
        return null;
    }

    /**
     * Blocks already in the ledger may be edited again even when the ledger is full. Physics is
     * not applied, so neighbouring blocks are not updated by the change.
     */
    protected final boolean changeBlock(Block block, BlockData data) {
        if (!canChange(block)) return false;
        if (!changedBlocks.containsKey(block) && changedBlocks.size() >= terrainLimit()) return false;
        changedBlocks.putIfAbsent(block, manager.originalTerrain(block));
        physicalSpectacle.nativeEdit(block);
        block.setBlockData(data, false);
        return true;
    }

    protected final boolean changeBlock(Block block, Material material) {
        return changeBlock(block, Bukkit.createBlockData(material));
    }

    /**
     * Air fails canChange, so air is recorded through rememberAir instead; solid blocks take the
     * normal changeBlock path.
     */
    private boolean spectacleChange(Block block, Material material) {
        if (block.getType().isAir()) {
            if (!rememberAir(block)) return false;
            block.setType(material, false);
            return true;
        }
        return changeBlock(block, material);
    }

    /**
     * Blocks with a tile state, such as containers, are never edited, so their contents are not
     * lost.
     */
    protected final boolean canChange(Block block) {
        Material material = block.getType();
        if (material.isAir() || !material.isBlock() || PROTECTED_BLOCKS.contains(material)) return false;
        return !(block.getState() instanceof TileState);
    }

    /**
     * Records an air block's own data so a later restore turns it back into air.
     */
    protected final boolean rememberAir(Block block) {
        if (!block.getType().isAir()) return false;
        if (!changedBlocks.containsKey(block) && changedBlocks.size() >= terrainLimit()) return false;
        changedBlocks.putIfAbsent(block, block.getBlockData().clone());
        physicalSpectacle.nativeEdit(block);
        return true;
    }

    /**
     * Records the original data without changing the block. Spires use this for the block beneath
     * their base.
     */
    protected final boolean rememberBlockState(Block block) {
        if (!canChange(block)) return false;
        if (!changedBlocks.containsKey(block) && changedBlocks.size() >= terrainLimit()) return false;
        changedBlocks.putIfAbsent(block, manager.originalTerrain(block));
        physicalSpectacle.nativeEdit(block);
        return true;
    }

    /**
     * Removing the entry first means restoreTerrain will not write the block back a second time.
     */
    protected final void restoreBlock(Block block) {
        BlockData data = changedBlocks.remove(block);
        if (data != null && block.getWorld().equals(world())) {
            block.setBlockData(data, false);
        }
    }

    /**
     * Debris never drops items. It deals 4 per block fallen, capped at damage, and hurts entities
     * only when damage is positive. It is removed after 80 ticks, or at finish if the fight ends
     * first.
     */
    protected final FallingBlock spawnDebris(Location location, BlockData data, Vector velocity, int damage) {
        FallingBlock debris = world().spawnFallingBlock(location, data);
        debris.setDropItem(false);
        debris.setCancelDrop(true);
        debris.setHurtEntities(damage > 0);
        debris.setDamagePerBlock(4.0F);
        debris.setMaxDamage(damage);
        debris.setVelocity(velocity);
        debris.addScoreboardTag("calamity_visual");
        temporaryEntities.add(debris);
        later(80L, debris::remove);
        return debris;
    }

    /**
     * Searches from 6 blocks above the center down through 18 blocks for ground. The spire is
     * skipped if that ground is within 5 blocks horizontally of the boss, since 5 squared is 25.
     */
    protected final void raiseTemporarySpire(Location center, Material body, Material cap, int height, int baseRadius, long cleanupTicks) {
        Block ground = findGround(center.getBlockX(), center.getBlockZ(), center.getBlockY() + 6, 18);
        if (ground == null) return;
        double dx = ground.getX() + 0.5D - boss.getLocation().getX();
        double dz = ground.getZ() + 0.5D - boss.getLocation().getZ();
        if (dx * dx + dz * dz < 25D) return;

        List<Block> changed = new ArrayList<>();
        // The seed is derived from position and height, so the same spot and height always give
        // the same shape.
        int seed = Math.abs(ground.getX() * 31 + ground.getZ() * 17 + height * 13);
        // Spires of height 4 or more are at least radius 1 at the root.
        int rootRadius = Math.max(baseRadius, height >= 4 ? 1 : 0);
        for (int y = 1; y <= height; y++) {
            // The radius tapers above the middle. For height 8 and root radius 1, layers 1 to 4
            // have radius 1, layer 5 has 1 − (2/2) = 0, and higher layers stay at 0.
            int radius = y <= Math.max(2, height / 2) ? rootRadius : Math.max(0, rootRadius - ((y - (height / 2) + 1) / 2));
            // The lean grows with height, up to about 0.24 times y, so layer 8 can shift by up to
            // 2 blocks.
            int wobbleX = (int) Math.round(Math.sin(seed * 0.19D + y * 0.72D) * y * 0.24D);
            int wobbleZ = (int) Math.round(Math.cos(seed * 0.13D + y * 0.63D) * y * 0.24D);
            for (int ox = -radius; ox <= radius; ox++) {
                for (int oz = -radius; oz <= radius; oz++) {
                    // Disk test with 0.25 of slack, so a radius of 1 gives a plus-shaped cross.
                    if (ox * ox + oz * oz > radius * radius + 0.25D) continue;
                    Block block = ground.getRelative(ox + wobbleX, y, oz + wobbleZ);
                    // Only air cells are filled, and rememberAir refuses new cells once the ledger
                    // is full.
                    if (!rememberAir(block)) continue;
                    if (y == 1) rememberBlockState(block.getRelative(0, -1, 0));
                    block.setType(y == height ? cap : body, false);
                    changed.add(block);
                }
            }
        }
        // Tall spires get 4 limbs and short ones get 2, spaced evenly around a start angle from
        // the seed.
        int limbCount = height >= 5 ? 4 : 2;
        for (int limb = 0; limb < limbCount; limb++) {
            double angle = ((seed % 360) + limb * (360D / limbCount)) * Math.PI / 180D;
            // Each limb is 2 to 4 blocks long.
            int length = 2 + Math.floorMod(seed + limb * 7, 3);
            for (int step = 1; step <= length; step++) {
                int ox = (int) Math.round(Math.cos(angle) * step);
                int oz = (int) Math.round(Math.sin(angle) * step);
                int y = Math.max(1, (height / 2) - (step / 2) + (limb % 2));
                Block block = ground.getRelative(ox, y, oz);
                if (rememberAir(block)) {
                    if (y == 1) rememberBlockState(block.getRelative(0, -1, 0));
                    block.setType(step == length ? cap : body, false);
                    changed.add(block);
                }
                // The first two steps of each limb get a support block below them.
                if (step <= 2) {
                    Block support = ground.getRelative(ox, Math.max(1, y - 1), oz);
                    if (rememberAir(support)) {
                        if (support.getY() == ground.getY() + 1) rememberBlockState(support.getRelative(0, -1, 0));
                        support.setType(body, false);
                        changed.add(support);
                    }
                }
            }
        }
        // Cleanup runs through later, so during death or after finish the ledger and
        // restoreTerrain handle these blocks instead.
        later(cleanupTicks, () -> changed.forEach(this::restoreBlock));
    }

    /**
     * Only reverts cells that were air before the fight and are solid now, clearing placed blocks
     * out of the way around the boss.
     */
    protected final void clearBossPocket(int radius, int height) {
        Location origin = boss.getLocation();
        for (int x = -radius; x <= radius; x++) {
            for (int z = -radius; z <= radius; z++) {
                if (x * x + z * z > radius * radius + 1D) continue;
                for (int y = 0; y <= height; y++) {
                    Block block = world().getBlockAt(origin.getBlockX() + x, origin.getBlockY() + y, origin.getBlockZ() + z);
                    BlockData original = changedBlocks.get(block);
                    if (original != null && original.getMaterial().isAir() && !block.getType().isAir()) {
                        restoreBlock(block);
                    }
                }
            }
        }
    }

    /**
     * The ground patch lasts 10 ticks longer than the charge. One frame is scheduled every 3
     * ticks; for example, a duration of 30 gives frames at 0, 3, … 30, eleven in all.
     */
    protected final void animatePrecharge(Particle outer, Particle inner, BlockData data, int durationTicks, double radius) {
        Sound chargeSound = prechargeSound(data.getMaterial());
        paintGroundPatch(boss.getLocation(), Math.max(2, (int) Math.ceil(radius / 2D)),
                data.getMaterial(), durationTicks + 10L);
        for (int t = 0; t <= durationTicks; t += 3) {
            final int step = t;
            later(t, () -> {
                // Frames stop once the cast is cleared or death begins.
                if (currentAbility == null || dying) return;
                // The outer ring grows while the inner ring shrinks. For example, at step 0 with
                // duration 30 the ratio is 0.1.
                double ratio = Math.min(1D, (step + 3D) / Math.max(1D, durationTicks));
                Location below = boss.getLocation().add(0D, 0.35D, 0D);
                particleRing(below, 3.0D + radius * ratio, outer, 72);
                particleRing(below.clone().add(0D, 0.35D, 0D), 2.0D + radius * (1D - ratio), inner, 54);
                world().spawnParticle(Particle.BLOCK_CRUMBLE, below, 12, 3.6D, 1.1D, 3.6D, 0.08D, data);
                // A sound plays at the start and once more, in the 3-tick window at the halfway
                // point, which exactly one frame falls into.
                if (step == 0 || (step >= durationTicks / 2 && step < durationTicks / 2 + 3)) {
                    world().playSound(below, chargeSound, 1.45F, step == 0 ? 0.55F : 0.82F);
                }
                // The flash fires on frames within 2 ticks of the end.
                if (step >= durationTicks - 2) {
                    world().spawnParticle(Particle.FLASH, below.clone().add(0D, 2.0D, 0D), 3, 1D, 1D, 1D, 0D, Color.WHITE);
                    world().playSound(below, chargeSound, 1.8F, 1.18F);
                }
            });
        }
    }

    /**
     * Picks the charge sound by the patch material; any unlisted material uses the default.
     */
    private Sound prechargeSound(Material material) {
        return switch (material) {
            case NETHERRACK, BASALT, BLACKSTONE, MAGMA_BLOCK -> Sound.BLOCK_RESPAWN_ANCHOR_CHARGE;
            case ICE, PACKED_ICE, BLUE_ICE, SNOW_BLOCK -> Sound.BLOCK_AMETHYST_BLOCK_RESONATE;
            case COPPER_BLOCK, CUT_COPPER, IRON_BLOCK, REDSTONE_BLOCK -> Sound.BLOCK_BEACON_POWER_SELECT;
            case PRISMARINE, DARK_PRISMARINE -> Sound.BLOCK_CONDUIT_AMBIENT;
            case CRYING_OBSIDIAN, END_STONE, AMETHYST_BLOCK -> Sound.BLOCK_PORTAL_AMBIENT;
            case MUD, ROOTED_DIRT, GRASS_BLOCK, MOSS_BLOCK -> Sound.BLOCK_SCULK_CATALYST_BLOOM;
            default -> Sound.BLOCK_TRIAL_SPAWNER_OMINOUS_ACTIVATE;
        };
    }

    /**
     * Patch count is 1 + extent/2, clamped to 2 to 7; for example, a radius of 4 gives 3 patches.
     * Centers are offset up to extent/2 from the center.
     */
    protected final void paintGroundPatch(Location center, int radius, Material material, long cleanupTicks) {
        List<Block> changed = new ArrayList<>();
        ThreadLocalRandom random = ThreadLocalRandom.current();
        int extent = Math.max(1, radius);
        int patchCount = Math.max(2, Math.min(7, 1 + extent / 2));
        for (int patch = 0; patch < patchCount; patch++) {
            int centerX = random.nextInt(-Math.max(1, extent / 2), Math.max(1, extent / 2) + 1);
            int centerZ = random.nextInt(-Math.max(1, extent / 2), Math.max(1, extent / 2) + 1);
            // Oval radii are 35% to 78% of extent, never under 1.25.
            double rx = Math.max(1.25D, extent * random.nextDouble(0.35D, 0.78D));
            double rz = Math.max(1.25D, extent * random.nextDouble(0.35D, 0.78D));
            int scanX = (int) Math.ceil(rx) + 1;
            int scanZ = (int) Math.ceil(rz) + 1;
            for (int x = -scanX; x <= scanX; x++) {
                for (int z = -scanZ; z <= scanZ; z++) {
                    double roughOval = x * x / (rx * rx) + z * z / (rz * rz);
                    // A random threshold from 0.72 to 1.30 roughens the edge, and about 13% of the
                    // cells inside are skipped as holes.
                    if (roughOval > 0.72D + random.nextDouble(0.0D, 0.58D)) continue;
                    if (random.nextDouble() < 0.13D) continue;
                    Block surface = findGround(center.getBlockX() + centerX + x, center.getBlockZ() + centerZ + z, center.getBlockY() + 6, 18);
                    // Only blocks that changeBlock accepts are restored later.
                    if (surface != null && changeBlock(surface, material)) changed.add(surface);
                }
            }
        }
        later(cleanupTicks, () -> changed.forEach(this::restoreBlock));
    }

    protected final void groundBurst(Location contact, BlockData data, Particle secondary, int intensity, float volume, float pitch) {
        Location point = contact.clone().add(0D, 0.8D, 0D);
        world().spawnParticle(Particle.BLOCK_CRUMBLE, point, intensity, 1.10D, 1.10D, 1.10D, 0.13D, data);
        world().spawnParticle(secondary, point, Math.max(8, intensity / 3), 1.0D, 1.35D, 1.0D, 0.08D);
        world().spawnParticle(Particle.EXPLOSION, point, 3, 0.7D, 0.45D, 0.7D, 0D);
        world().playSound(point, Sound.ENTITY_GENERIC_EXPLODE, volume, pitch);
    }

    /**
     * When the config option is off, blocks stay as they are and the ledger is left as it was.
     */
    private void restoreTerrain() {
        if (!plugin.getConfig().getBoolean("terrain.restore-after-fight", true)) return;
        for (Map.Entry<Block, BlockData> entry : changedBlocks.entrySet()) {
            if (entry.getKey().getWorld().equals(world())) {
                entry.getKey().setBlockData(entry.getValue(), false);
            }
        }
        changedBlocks.clear();
    }

    /**
     * Does nothing when the boss has no such attribute.
     */
    protected final void setAttribute(Attribute attribute, double value) {
        AttributeInstance instance = boss.getAttribute(attribute);
        if (instance == null) return;
        instance.setBaseValue(value);
    }

    /**
     * Falls back to current health when there is no max-health attribute, which makes the ratio 1.
     */
    protected final double maxHealth() {
        AttributeInstance instance = boss.getAttribute(Attribute.MAX_HEALTH);
        return instance == null ? boss.getHealth() : instance.getValue();
    }

    /**
     * Returns 0 rather than dividing when max health is 0 or less.
     */
    protected final double healthRatio() {
        double max = maxHealth();
        return max <= 0D ? 0D : boss.getHealth() / max;
    }

    protected final World world() {
        return boss.getWorld();
    }

    /**
     * The wrapped work runs only while the fight is active, so delayed effects never run during
     * death or after finish.
     */
    protected final void later(long delayTicks, Runnable runnable) {
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            if (!finished && !dying && boss.isValid()) runnable.run();
        }, delayTicks);
    }

    @Override
    public final UUID bossId() {
        return boss.getUniqueId();
    }

    @Override
    public final Location location() {
        return boss.getLocation();
    }

    @Override
    public final boolean isInSameWorld(Location location) {
        // A location with no world is treated as being in a different world.
        return location.getWorld() != null && location.getWorld().equals(world());
    }

    /**
     * For example, 149.6 of 300 gives "150/300 HP".
     */
    protected final String healthDescription() {
        return Math.round(boss.getHealth()) + "/" + Math.round(maxHealth()) + " HP";
    }

    private Player resolvePlayer(Entity entity) {
        if (entity instanceof Player player) return player;
        if (entity instanceof Projectile projectile && projectile.getShooter() instanceof Player player) return player;
        return null;
    }

    /**
     * Each spectacle call gets a copy of the boss location, so its effects are not shifted when
     * the boss moves later.
     */
    protected final void physicalReveal(SpectacleTheme theme) {
        physicalSpectacle.reveal(theme, boss.getLocation().clone());
    }

    protected final void physicalCast(SpectacleTheme theme, int serial, long cleanupTicks) {
        physicalSpectacle.cast(theme, serial, boss.getLocation().clone(), cleanupTicks);
    }

    protected final void physicalPhase(SpectacleTheme theme) {
        physicalSpectacle.phase(theme, boss.getLocation().clone());
    }

    protected final void physicalDeath(SpectacleTheme theme) {
        physicalSpectacle.death(theme, boss.getLocation().clone());
    }

    /**
     * Runs every tick before combat. Combat only starts through beginCombat, so an intro has to
     * call it.
     */
    protected abstract void introTick();

    /**
     * Runs every tick in every stage, after the boss bar and viewer updates.
     */
    protected abstract void ambientTick();

    /**
     * Runs each combat tick, after the periodic retarget and before the cooldown check.
     */
    protected abstract void combatTick();

    protected abstract void castNextAbility();

    /**
     * Called at most once, because both tick and handleDamage check the phaseTwo flag first.
     */
    protected abstract void onPhaseTwo();

    /**
     * Called once from beginDeath, after health is pinned at 1 and the boss is frozen.
     */
    protected abstract void onDeathStarted();

    /**
     * The only stage hook that runs while dying. later skips its work during death, so the
     * sequence has to be timed with deathTicks and ended with finishWithReward.
     */
    protected abstract void deathTick();

    protected abstract String bossBarTitle();

    /**
     * Prefix for this boss's config keys, used for the cooldown and experience settings.
     */
    protected abstract String configPath();

    /**
     * Maximum number of distinct blocks the ledger will hold for this fight.
     */
    protected abstract int terrainLimit();

    protected abstract int defaultExperience();

    /**
     * May return null, in which case no single reward item is dropped.
     */
    protected abstract ItemStack createReward();

    protected abstract void rewardEffects(Location location);
}
