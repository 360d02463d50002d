/*
 * Summons calamity boss fights, tracks the active ones, and adds relic item effects to combat.
 * Every summon, whether from a sigil click or a public spawn method, passes canSpawn and
 * findSafeSpawn. It then spawns a tagged mob with config health clamped to 1..1024, wraps the mob
 * in a CalamityFight keyed by its UUID, and starts the fight. Damage, arrow and death events for a
 * registered boss are handed to its fight. Relic effects read the player's held and worn items on
 * attacks, incoming damage, kills and a once-per-second tick, and they share cooldown maps. Block
 * visuals spawned near a fight are stamped with the fight's boss id, so unregister, shutdown and a
 * periodic sweep can remove them.
 */
package com.tellebex.thehaze;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.AbstractArrow;
import org.bukkit.entity.Blaze;
import org.bukkit.entity.BlockDisplay;
import org.bukkit.entity.Bogged;
import org.bukkit.entity.Breeze;
import org.bukkit.entity.Display;
import org.bukkit.entity.ElderGuardian;
import org.bukkit.entity.Enderman;
import org.bukkit.entity.Entity;
import org.bukkit.entity.FallingBlock;
import org.bukkit.entity.Hoglin;
import org.bukkit.entity.IronGolem;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Phantom;
import org.bukkit.entity.Player;
import org.bukkit.entity.PolarBear;
import org.bukkit.entity.Projectile;
import org.bukkit.entity.Ravager;
import org.bukkit.entity.WindCharge;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.EntityChangeBlockEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.EntitySpawnEvent;
import org.bukkit.event.entity.ProjectileHitEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerSwapHandItemsEvent;
import org.bukkit.event.player.PlayerToggleSneakEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;

/**
 * Holds all state in plain HashMaps. These are read and written from synchronous event handlers
 * and from runTaskTimer tasks, which run on the server thread.
 */
public final class HazeManager implements Listener {
    private final HazePlugin plugin;
    private final HazeItems items;
    /**
     * Active fights keyed by the boss entity's UUID. The spawn methods add entries and unregister
     * removes them. The map's size is what canSpawn compares to boss.max-active, and its keys are
     * what isActiveVisualOwner treats as live owners.
     */
    private final Map<UUID, CalamityFight> fights = new HashMap<>();
    /**
     * One ready-at timestamp in epoch millis per player, shared by every relic ability that goes
     * through beginRelicCooldown. Using one relic therefore puts all the others on cooldown too.
     */
    private final Map<UUID, Long> coreCooldowns = new HashMap<>();
    /**
     * Running hit counter per attacker, bumped on every hit made with any relic and never reset.
     * The `hits % n == 0` checks in applyRewardAttack use it, so switching relics carries the
     * count over.
     */
    private final Map<UUID, Integer> relicHits = new HashMap<>();
    /**
     * Ready-at timestamps keyed "playerUUID:procName". Each named proc has its own cooldown per
     * player, so "revision" and "riftstep" never block each other.
     */
    private final Map<String, Long> relicProcCooldowns = new HashMap<>();
    /**
     * Last location of each player holding a Chrono Archivist relic in the off hand, rewritten by
     * every passive tick. The "revision" rescue teleports back to it.
     */
    private final Map<UUID, Location> rewindAnchors = new HashMap<>();
    /**
     * Players whose relic damage is being applied right now. The nested damage event that
     * target.damage fires finds the player here, so applyRewardAttack returns at once instead of
     * stacking bonuses or recursing.
     */
    private final Set<UUID> relicDamageGuard = new HashSet<>();
    /**
     * Time of each player's last sneak press while wearing a legendary relic, used to detect a
     * double tap.
     */
    private final Map<UUID, Long> lastSneak = new HashMap<>();
    private final BlessingService blessingService;
    private final LegendaryAbilityService legendaryAbilities;
    /**
     * Persistent-data key whose string value is the owning boss's UUID. It is saved with the
     * entity, so ownership survives for as long as the entity does.
     */
    private final NamespacedKey visualOwnerKey;

    /**
     * Starts three repeating tasks, each first run after one period. Relic passives run every 20
     * ticks (one second), the blessing tick every 40 ticks, and the orphan sweep every 400 ticks
     * (twenty seconds).
     */
    public HazeManager(HazePlugin plugin, HazeItems items) {
        this.plugin = plugin;
        this.items = items;
        this.blessingService = new BlessingService(plugin, items);
        this.legendaryAbilities = new LegendaryAbilityService(plugin);
        this.visualOwnerKey = new NamespacedKey(plugin, "visual_owner");
        Bukkit.getScheduler().runTaskTimer(plugin, this::tickRelicPassives, 20L, 20L);
        Bukkit.getScheduler().runTaskTimer(plugin, blessingService::tick, 40L, 40L);
        Bukkit.getScheduler().runTaskTimer(plugin, this::sweepOrphanedBlockEntities, 400L, 400L);
    }

    /**
     * Returns true only when a fight was created and started. The sigil handler relies on that to
     * decide whether to consume the item.
     */
    public boolean spawnHaze(Location requested, StormTemplate template, CommandSender sender) {
        if (!canSpawn(requested, sender)) return false;
        // Works on a clone, so the Location the caller passed is never the object that ends up as
        // the spawn point.
        Location location = findSafeSpawn(requested.clone());
        World world = location.getWorld();
        if (world == null) {
            sender.sendMessage(ChatColor.RED + "The Haze could not find a world to enter.");
            return false;
        }

        // The spawn consumer configures the Breeze before it is added to the world, so it appears
        // already named, tagged and with its boss attributes.
        Breeze breeze = world.spawn(location, Breeze.class, spawned -> {
            spawned.setCustomName(template.color() + "The Haze" + ChatColor.DARK_GRAY + " — " + template.displayName());
            spawned.setCustomNameVisible(true);
            spawned.setPersistent(true);
            spawned.setRemoveWhenFarAway(false);
            spawned.setCanPickupItems(false);
            // This scoreboard tag marks the entity as the Haze boss for anything that checks tags
            // rather than the fights map.
            spawned.addScoreboardTag("the_haze_boss");

            setAttribute(spawned, Attribute.MAX_HEALTH, template.maxHealth());
            setAttribute(spawned, Attribute.SCALE, template.baseScale());
            setAttribute(spawned, Attribute.MOVEMENT_SPEED, template.movementSpeed());
            setAttribute(spawned, Attribute.FOLLOW_RANGE, 72.0D);
            setAttribute(spawned, Attribute.KNOCKBACK_RESISTANCE, 1.0D);
            setAttribute(spawned, Attribute.ATTACK_DAMAGE, 38.0D);
            setAttribute(spawned, Attribute.ARMOR, 10.0D);
        });
        // Health is set only after MAX_HEALTH has been raised, because Bukkit rejects a health
        // value above the current maximum. The new body would otherwise start at the entity type's
        // default health.
        breeze.setHealth(template.maxHealth());

        HazeFight fight = new HazeFight(plugin, this, items, breeze, template, HazeAbility.randomFive());
        // Registering under the entity UUID is what lets onDamage, onProjectileHit and onDeath
        // route this boss's events to the fight.
        this.fights.put(breeze.getUniqueId(), fight);
        fight.start();

        sender.sendMessage(template.color() + "The Haze is forming as a " + template.displayName() + ".");
        return true;
    }

    public boolean spawnShatterer(Location requested, CommandSender sender) {
        if (!canSpawn(requested, sender)) return false;
        Location location = findSafeSpawn(requested.clone());
        World world = location.getWorld();
        if (world == null) {
            sender.sendMessage(ChatColor.RED + "The Shatterer could not find solid ground.");
            return false;
        }

        // Config health is clamped into 1..1024. For example, 5000 becomes 1024, 0 becomes 1, and
        // a missing key gives 1000.
        double shattererHealth = Math.max(1.0D, Math.min(1024.0D, plugin.getConfig().getDouble("shatterer.max-health", 1000.0D)));
        Ravager ravager = world.spawn(location, Ravager.class, spawned -> {
            spawned.setCustomName(ChatColor.DARK_RED + "The Shatterer" + ChatColor.DARK_GRAY + " — Living Fault");
            spawned.setCustomNameVisible(true);
            spawned.setPersistent(true);
            spawned.setRemoveWhenFarAway(false);
            spawned.setCanPickupItems(false);
            spawned.setInvisible(true);
            spawned.addScoreboardTag("the_shatterer_boss");
            setAttribute(spawned, Attribute.MAX_HEALTH, shattererHealth);
            setAttribute(spawned, Attribute.SCALE, 1.55D);
            setAttribute(spawned, Attribute.MOVEMENT_SPEED, 0.28D);
            setAttribute(spawned, Attribute.FOLLOW_RANGE, 72.0D);
            setAttribute(spawned, Attribute.KNOCKBACK_RESISTANCE, 1.0D);
            setAttribute(spawned, Attribute.ATTACK_DAMAGE, 26.0D);
            setAttribute(spawned, Attribute.ARMOR, 20.0D);
        });
        // Filled to the new maximum after spawn, for the same reason as in spawnHaze.
        ravager.setHealth(shattererHealth);
        ShattererFight fight = new ShattererFight(plugin, this, items, ravager);
        this.fights.put(ravager.getUniqueId(), fight);
        fight.start();
        sender.sendMessage(ChatColor.DARK_RED + "The Shatterer is rupturing into the world.");
        return true;
    }

    public boolean spawnYeti(Location requested, CommandSender sender) {
        if (!canSpawn(requested, sender)) return false;
        Location location = findSafeSpawn(requested.clone());
        World world = location.getWorld();
        if (world == null) {
            sender.sendMessage(ChatColor.RED + "The Yeti could not find a domain to freeze.");
            return false;
        }
        // Same clamp as the other bosses, defaulting to 950 when yeti.max-health is absent.
        double yetiHealth = Math.max(1.0D, Math.min(1024.0D, plugin.getConfig().getDouble("yeti.max-health", 950.0D)));
        PolarBear bear = world.spawn(location, PolarBear.class, spawned -> {
            spawned.setCustomName(ChatColor.AQUA + "The Yeti" + ChatColor.DARK_GRAY + " — First Winter");
            spawned.setCustomNameVisible(true);
            spawned.setPersistent(true);
            spawned.setRemoveWhenFarAway(false);
            spawned.setCanPickupItems(false);
            spawned.setInvisible(true);
            spawned.addScoreboardTag("the_yeti_boss");
            setAttribute(spawned, Attribute.MAX_HEALTH, yetiHealth);
            setAttribute(spawned, Attribute.SCALE, 2.35D);
            setAttribute(spawned, Attribute.MOVEMENT_SPEED, 0.27D);
            setAttribute(spawned, Attribute.FOLLOW_RANGE, 72.0D);
            setAttribute(spawned, Attribute.KNOCKBACK_RESISTANCE, 1.0D);
            setAttribute(spawned, Attribute.ATTACK_DAMAGE, 24.0D);
            setAttribute(spawned, Attribute.ARMOR, 18.0D);
        });
        // Raised to full health only after the attribute grows, as with the other fixed bosses.
        bear.setHealth(yetiHealth);
        YetiFight fight = new YetiFight(plugin, this, items, bear);
        fights.put(bear.getUniqueId(), fight);
        fight.start();
        sender.sendMessage(ChatColor.AQUA + "The Yeti is dragging winter into this world.");
        return true;
    }

    public boolean spawnMechanism(Location requested, CommandSender sender) {
        if (!canSpawn(requested, sender)) return false;
        Location location = findSafeSpawn(requested.clone());
        World world = location.getWorld();
        if (world == null) {
            sender.sendMessage(ChatColor.RED + "The Mechanism could not find a forge floor.");
            return false;
        }
        // Clamped to 1..1024, with a default of 900.
        double mechanismHealth = Math.max(1.0D, Math.min(1024.0D, plugin.getConfig().getDouble("mechanism.max-health", 900.0D)));
        IronGolem golem = world.spawn(location, IronGolem.class, spawned -> {
            spawned.setCustomName(ChatColor.RED + "The Mechanism" + ChatColor.DARK_GRAY + " — Overclocked Forge");
            spawned.setCustomNameVisible(true);
            spawned.setPersistent(true);
            spawned.setRemoveWhenFarAway(false);
            spawned.setCanPickupItems(false);
            // Marked as not player-created, the flag iron golems use when deciding whether players
            // count as enemies.
            spawned.setPlayerCreated(false);
            spawned.addScoreboardTag("the_mechanism_boss");
            setAttribute(spawned, Attribute.MAX_HEALTH, mechanismHealth);
            setAttribute(spawned, Attribute.SCALE, 2.15D);
            setAttribute(spawned, Attribute.MOVEMENT_SPEED, 0.42D);
            setAttribute(spawned, Attribute.FOLLOW_RANGE, 80.0D);
            setAttribute(spawned, Attribute.KNOCKBACK_RESISTANCE, 1.0D);
            setAttribute(spawned, Attribute.ATTACK_DAMAGE, 20.0D);
            setAttribute(spawned, Attribute.ARMOR, 25.0D);
        });
        golem.setHealth(mechanismHealth);
        MechanismFight fight = new MechanismFight(plugin, this, items, golem);
        fights.put(golem.getUniqueId(), fight);
        fight.start();
        sender.sendMessage(ChatColor.RED + "The Mechanism is powering up. Break its core when it burns.");
        return true;
    }

    public boolean spawnMultiversalKing(Location requested, CommandSender sender) {
        if (!canSpawn(requested, sender)) return false;
        Location location = findSafeSpawn(requested.clone());
        World world = location.getWorld();
        if (world == null) {
            sender.sendMessage(ChatColor.RED + "The Multiversal King could not breach this world.");
            return false;
        }
        // Clamped to 1..1024, with a default of 850. Its knockback resistance of 0.85 is the only
        // one among the fixed bosses below 1.0.
        double kingHealth = Math.max(1.0D, Math.min(1024.0D, plugin.getConfig().getDouble("multiversal-king.max-health", 850.0D)));
        Enderman enderman = world.spawn(location, Enderman.class, spawned -> {
            spawned.setCustomName(ChatColor.DARK_PURPLE + "The Multiversal King" + ChatColor.DARK_GRAY + " — Nether × End");
            spawned.setCustomNameVisible(true);
            spawned.setPersistent(true);
            spawned.setRemoveWhenFarAway(false);
            spawned.setCanPickupItems(false);
            spawned.addScoreboardTag("the_multiversal_king_boss");
            setAttribute(spawned, Attribute.MAX_HEALTH, kingHealth);
            setAttribute(spawned, Attribute.SCALE, 2.2D);
            setAttribute(spawned, Attribute.MOVEMENT_SPEED, 0.38D);
            setAttribute(spawned, Attribute.FOLLOW_RANGE, 80.0D);
            setAttribute(spawned, Attribute.KNOCKBACK_RESISTANCE, 0.85D);
            setAttribute(spawned, Attribute.ATTACK_DAMAGE, 24.0D);
            setAttribute(spawned, Attribute.ARMOR, 14.0D);
        });
        enderman.setHealth(kingHealth);
        MultiversalKingFight fight = new MultiversalKingFight(plugin, this, items, enderman);
        fights.put(enderman.getUniqueId(), fight);
        fight.start();
        sender.sendMessage(ChatColor.DARK_PURPLE + "The Multiversal King has crossed the rift.");
        return true;
    }

    /**
     * Reads aspects.<id>.max-health with the enum's own health as the fallback, then clamps.
     */
    public boolean spawnAspect(Location requested, AspectBossType type, CommandSender sender) {
        if (!canSpawn(requested, sender)) return false;
        Location location = findSafeSpawn(requested.clone());
        World world = location.getWorld();
        if (world == null) { sender.sendMessage(ChatColor.RED + type.displayName() + " could not enter this world."); return false; }
        double health = Math.max(1.0D, Math.min(1024.0D, plugin.getConfig().getDouble("aspects." + type.id() + ".max-health", type.health())));
        // These caps apply after the clamp and override config. For example, a configured 900 for
        // the Cinder Empress ends at 340, while 200 stays 200.
        if (type == AspectBossType.CINDER_EMPRESS) health = Math.min(health, 340.0D);
        if (type == AspectBossType.MOONFALL_HARBINGER) health = Math.min(health, 300.0D);
        // An exhaustive switch over the aspect enum picks each boss's body. Unlike the fixed
        // bosses, no consumer is used, so the mob is already in the world before its name and
        // attributes are applied.
        Mob mob = switch (type) {
            case ABYSSAL_LEVIATHAN -> world.spawn(location, ElderGuardian.class);
            case CINDER_EMPRESS -> world.spawn(location, Blaze.class);
            case ROTMOTHER -> world.spawn(location, Bogged.class);
            case VERDANT_COLOSSUS -> world.spawn(location, Ravager.class);
            case MOONFALL_HARBINGER -> world.spawn(location, Phantom.class);
        };
        mob.setCustomName(type.color() + type.displayName() + ChatColor.DARK_GRAY + " — " + type.subtitle());
        mob.setCustomNameVisible(true); mob.setPersistent(true); mob.setRemoveWhenFarAway(false); mob.setCanPickupItems(false);
        mob.addScoreboardTag("aspect_" + type.id() + "_boss");
        // The Moonfall Harbinger alone gets scale 3.8 and speed 0.40. Every other aspect uses 2.05
        // and 0.31.
        setAttribute(mob, Attribute.MAX_HEALTH, health); setAttribute(mob, Attribute.SCALE, type == AspectBossType.MOONFALL_HARBINGER ? 3.8D : 2.05D);
        setAttribute(mob, Attribute.MOVEMENT_SPEED, type == AspectBossType.MOONFALL_HARBINGER ? 0.40D : 0.31D);
        setAttribute(mob, Attribute.FOLLOW_RANGE, 76.0D); setAttribute(mob, Attribute.KNOCKBACK_RESISTANCE, 0.85D); setAttribute(mob, Attribute.ATTACK_DAMAGE, 20.0D); setAttribute(mob, Attribute.ARMOR, 12.0D);
        // Health is filled after the MAX_HEALTH base is set, then the fight is registered and
        // started in that order, as in the other spawn methods.
        mob.setHealth(health); CinematicAspectFight fight = new CinematicAspectFight(plugin, this, items, mob, type); fights.put(mob.getUniqueId(), fight); fight.start();
        sender.sendMessage(type.color() + type.displayName() + " is entering the arena."); return true;
    }

    /**
     * The body type comes from the enum's entityType(). Anything spawned that is not a Mob is
     * removed again and the summon fails without using the item.
     */
    public boolean spawnCataclysm(Location requested, CataclysmBossType type, CommandSender sender) {
        if (!canSpawn(requested, sender)) return false;
        Location location = findSafeSpawn(requested.clone());
        World world = location.getWorld();
        if (world == null) { sender.sendMessage(ChatColor.RED + type.displayName() + " could not enter this world."); return false; }
        Entity entity = world.spawnEntity(location, type.entityType());
        if (!(entity instanceof Mob mob)) { entity.remove(); sender.sendMessage(ChatColor.RED + "That calamity body could not be created."); return false; }
        // Hoglins would otherwise zombify outside the Nether, which would replace the boss body
        // with a new entity under a different UUID.
        if (mob instanceof Hoglin hoglin) hoglin.setImmuneToZombification(true);
        double health = Math.max(1.0D, Math.min(1024.0D, plugin.getConfig().getDouble("cataclysms." + type.id() + ".max-health", type.health())));
        // Post-clamp caps: the Glass Seraph never exceeds 280 and the Thunder Roc never exceeds
        // 260, whatever the config says.
        if (type == CataclysmBossType.GLASS_SERAPH) health = Math.min(health, 280.0D);
        if (type == CataclysmBossType.THUNDER_ROC) health = Math.min(health, 260.0D);
        mob.setCustomName(type.color() + type.displayName() + ChatColor.DARK_GRAY + " — " + type.subtitle());
        mob.setCustomNameVisible(true); mob.setPersistent(true); mob.setRemoveWhenFarAway(false); mob.setCanPickupItems(false); mob.addScoreboardTag("cataclysm_" + type.id() + "_boss");
        setAttribute(mob, Attribute.MAX_HEALTH, health); setAttribute(mob, Attribute.SCALE, type.scale());
        // Speed follows a nested ternary: Iron Dreadnought 0.24, Thunder Roc 0.46, everything else
        // 0.34.
        setAttribute(mob, Attribute.MOVEMENT_SPEED, type == CataclysmBossType.IRON_DREADNOUGHT ? 0.24D : type == CataclysmBossType.THUNDER_ROC ? 0.46D : 0.34D);
        // The Iron Dreadnought alone is fully knockback-resistant and gets 23 attack damage and 22
        // armor. The other cataclysms get 0.82, 18 and 11.
        setAttribute(mob, Attribute.FOLLOW_RANGE, 82.0D); setAttribute(mob, Attribute.KNOCKBACK_RESISTANCE, type == CataclysmBossType.IRON_DREADNOUGHT ? 1.0D : 0.82D);
        setAttribute(mob, Attribute.ATTACK_DAMAGE, type == CataclysmBossType.IRON_DREADNOUGHT ? 23.0D : 18.0D); setAttribute(mob, Attribute.ARMOR, type == CataclysmBossType.IRON_DREADNOUGHT ? 22.0D : 11.0D);
        mob.setHealth(health); CataclysmFight fight = new CataclysmFight(plugin, this, items, mob, type); fights.put(mob.getUniqueId(), fight); fight.start();
        sender.sendMessage(type.color() + type.displayName() + " is beginning its cinematic."); return true;
    }

    /**
     * Same flow as spawnCataclysm, with no per-type health caps and no hoglin special case.
     */
    public boolean spawnPrimal(Location requested, PrimalBossType type, CommandSender sender) {
        if (!canSpawn(requested, sender)) return false;
        Location location = findSafeSpawn(requested.clone());
        World world = location.getWorld();
        if (world == null) { sender.sendMessage(ChatColor.RED + type.displayName() + " could not claim an arena."); return false; }
        Entity entity = world.spawnEntity(location, type.entityType());
        if (!(entity instanceof Mob mob)) { entity.remove(); sender.sendMessage(ChatColor.RED + "That primal calamity body could not be created."); return false; }
        double health = Math.max(1.0D, Math.min(1024.0D, plugin.getConfig().getDouble("primals." + type.id() + ".max-health", type.health())));
        mob.setCustomName(type.color() + type.displayName() + ChatColor.DARK_GRAY + " — " + type.subtitle());
        mob.setCustomNameVisible(true); mob.setPersistent(true); mob.setRemoveWhenFarAway(false); mob.setCanPickupItems(false); mob.addScoreboardTag("primal_" + type.id() + "_boss");
        // The Swarmmind moves at 0.38. Other primals move at 0.31.
        setAttribute(mob, Attribute.MAX_HEALTH, health); setAttribute(mob, Attribute.SCALE, type.scale()); setAttribute(mob, Attribute.MOVEMENT_SPEED, type == PrimalBossType.SWARMMIND ? 0.38D : 0.31D);
        // Caldera is the heavy variant: full knockback resistance, 23 attack damage and 20 armor,
        // against 0.90, 19 and 14 for the rest.
        setAttribute(mob, Attribute.FOLLOW_RANGE, 82.0D); setAttribute(mob, Attribute.KNOCKBACK_RESISTANCE, type == PrimalBossType.CALDERA ? 1.0D : 0.90D); setAttribute(mob, Attribute.ATTACK_DAMAGE, type == PrimalBossType.CALDERA ? 23.0D : 19.0D); setAttribute(mob, Attribute.ARMOR, type == PrimalBossType.CALDERA ? 20.0D : 14.0D);
        mob.setHealth(health); PrimalCalamityFight fight = new PrimalCalamityFight(plugin, this, items, mob, type); fights.put(mob.getUniqueId(), fight); fight.start();
        sender.sendMessage(type.color() + type.displayName() + " is transforming the battlefield."); return true;
    }

    /**
     * Refuses when the active count has reached the configured limit, which is never below 1, or
     * when an existing fight in the same world is closer than the minimum distance.
     */
    private boolean canSpawn(Location location, CommandSender sender) {
        int max = Math.max(1, plugin.getConfig().getInt("boss.max-active", 3));
        if (fights.size() >= max) { sender.sendMessage(ChatColor.RED + "The server already has the maximum of " + max + " active calamity fights."); return false; }
        double minimum = plugin.getConfig().getDouble("summoning.minimum-distance-between-bosses", 48.0D);
        // Compares squared distances to avoid a square root. With the default minimum of 48, any
        // fight within distanceSquared 2304 blocks the summon. Fights in other worlds are skipped
        // by isInSameWorld.
        for (CalamityFight fight : fights.values()) if (fight.isInSameWorld(location) && fight.location().distanceSquared(location) < minimum * minimum) { sender.sendMessage(ChatColor.RED + "Another calamity is too close to this summoning point."); return false; }
        return true;
    }

    /**
     * Scans one column from five blocks above the requested height down to twelve below, eighteen
     * positions in all. It returns the first spot with two air blocks over a non-air block, so the
     * highest standable spot in range wins.
     */
    private Location findSafeSpawn(Location location) {
        World world = location.getWorld();
        if (world == null) return location;
        // Clamps the start height into the world's build range. For example, a request at y=64
        // scans 69 down to 52, and a request below minHeight starts the scan at minHeight+2.
        int center = Math.min(world.getMaxHeight() - 3, Math.max(world.getMinHeight() + 2, location.getBlockY()));
        for (int y = center + 5; y >= center - 12; y--) {
            Location candidate = new Location(world, location.getBlockX(), y, location.getBlockZ());
            if (candidate.getBlock().getType().isAir() && candidate.clone().add(0, 1, 0).getBlock().getType().isAir()
                    && !candidate.clone().add(0, -1, 0).getBlock().getType().isAir()) return candidate.add(0.5, 0.20, 0.5);
        }
        // When no standable spot exists in the column, the requested location is used unchanged.
        return location;
    }

    /**
     * Attributes the entity type does not have come back null and are skipped silently rather than
     * failing the spawn.
     */
    private static void setAttribute(LivingEntity entity, Attribute attribute, double base) {
        AttributeInstance instance = entity.getAttribute(attribute);
        if (instance != null) {
            instance.setBaseValue(base);
        }
    }

    /**
     * Relic defense runs first and may cancel the event or scale its damage. The attack bonuses
     * and the boss fight's own handler still run afterwards in this same call, on the already
     * adjusted event.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onDamage(EntityDamageEvent event) {
        applyRewardDefense(event);
        if (event instanceof EntityDamageByEntityEvent damageEvent) applyRewardAttack(damageEvent);
        CalamityFight fight = fights.get(event.getEntity().getUniqueId());
        if (fight != null) fight.handleDamage(event);
    }

    /**
     * Resolves the attacking player from melee or from a projectile's shooter. It applies the
     * effect of the relic in the main hand, or of a Chrono Archivist in the off hand via
     * heldRelic.
     */
    private void applyRewardAttack(EntityDamageByEntityEvent event) {
        Player attacker = event.getDamager() instanceof Player player ? player : event.getDamager() instanceof Projectile projectile && projectile.getShooter() instanceof Player shooter ? shooter : null;
        // Hits made through relicDamage are skipped here, so splash, chain and reflect damage
        // never trigger further relic effects.
        if (attacker == null || relicDamageGuard.contains(attacker.getUniqueId()) || !(event.getEntity() instanceof LivingEntity target)) return;
        String type = heldRelic(attacker);
        if (type == null) return;
        // The counter is bumped before the switch, so the first relic hit sees hits=1 and a `% 4`
        // trigger first fires on the fourth hit.
        int hits = relicHits.merge(attacker.getUniqueId(), 1, Integer::sum);
        // Particles are centred one block above the target's feet, roughly at body height.
        Location effect = target.getLocation().add(0, 1, 0);
        switch (type) {
            case "haze" -> {
                // Fires while the attacker is falling or on every fourth hit. It flings the target
                // away from the attacker at horizontal speed 1.25 with upward 0.80 and raises the
                // damage 18%.
                if (attacker.getFallDistance() > 0 || hits % 4 == 0) {
                    target.setVelocity(target.getLocation().toVector().subtract(attacker.getLocation().toVector()).normalize().multiply(1.25).setY(0.80));
                    attacker.getWorld().spawnParticle(Particle.GUST, effect, 35, 1.2, 1.2, 1.2, 0.0);
                    event.setDamage(event.getDamage() * 1.18D);
                }
            }
            case "shatterer" -> {
                // Every third hit splashes 7 damage onto other living entities within 4.5 blocks
                // of the target. The 12% damage bonus applies on every hit.
                if (hits % 3 == 0) {
                    attacker.getWorld().spawnParticle(Particle.DUST_PLUME, effect, 75, 2.5, 1.0, 2.5, 0.10);
                    attacker.getWorld().playSound(effect, Sound.ENTITY_RAVAGER_STEP, 1.2F, 0.55F);
                    splashDamage(attacker, target, 4.5D, 7.0D);
                }
                event.setDamage(event.getDamage() * 1.12D);
            }
            case "mechanism" -> {
                // Every fifth hit chains lightning to up to three more targets and gives the
                // attacker Haste III for three seconds.
                if (hits % 5 == 0) {
                    chainLightning(attacker, target, 3, 8.0D);
                    attacker.addPotionEffect(new PotionEffect(PotionEffectType.HASTE, 60, 2));
                }
                // Heavily armored targets, with armor of 10 or more, take 34% extra damage. Others
                // take 14% extra, and a target without an armor attribute counts as 0.
                double armor = target.getAttribute(Attribute.ARMOR) == null ? 0 : target.getAttribute(Attribute.ARMOR).getValue();
                event.setDamage(event.getDamage() * (armor >= 10 ? 1.34D : 1.14D));
            }
            case "king" -> {
                // Alternates by hit parity: even hits apply Wither II for four seconds, odd hits
                // ignite for at least 80 ticks without shortening a longer burn.
                if (hits % 2 == 0) target.addPotionEffect(new PotionEffect(PotionEffectType.WITHER, 80, 1));
                else target.setFireTicks(Math.max(target.getFireTicks(), 80));
                // The multiplier grows with the attacker's missing health: 1.12 + missingFraction
                // × 0.45. At 5 of 20 health, 0.75 is missing, giving 1.12 + 0.3375 ≈ 1.46. At full
                // health it is 1.12. The max(1, …) guards against dividing by zero.
                event.setDamage(event.getDamage() * (1.12D + (1.0D - attacker.getHealth() / Math.max(1.0D, attacker.getAttribute(Attribute.MAX_HEALTH).getValue())) * 0.45D));
            }
            case "aspect:leviathan" -> {
                // Every hit slows the target with Slowness II for 3.5 seconds.
                target.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, 70, 1));
                // Every third hit pulls the target toward the attacker. The y of 0.25 is set
                // before normalizing, so the whole pull vector has length 1.10.
                if (hits % 3 == 0)
                    target.setVelocity(attacker.getLocation().toVector().subtract(target.getLocation().toVector()).setY(0.25).normalize().multiply(1.10));
            }
            case "aspect:empress" -> {
                // Every hit keeps the target burning for at least five seconds.
                target.setFireTicks(Math.max(target.getFireTicks(), 100));
                // Every third hit adds a visual explosion and 6 splash damage within 4 blocks.
                if (hits % 3 == 0) {
                    attacker.getWorld().spawnParticle(Particle.EXPLOSION, effect, 3, 1, 1, 1, 0);
                    splashDamage(attacker, target, 4.0D, 6.0D);
                }
            }
            case "aspect:rotmother" -> {
                // Every hit poisons with Poison II for five seconds, and every fourth adds 5
                // splash damage within 3.5 blocks.
                target.addPotionEffect(new PotionEffect(PotionEffectType.POISON, 100, 1));
                if (hits % 4 == 0) {
                    attacker.getWorld().spawnParticle(Particle.SPORE_BLOSSOM_AIR, effect, 100, 3, 2, 3, 0.08);
                    splashDamage(attacker, target, 3.5D, 5.0D);
                }
            }
            case "aspect:colossus" -> {
                // Slowness IV (amplifier 3) for 55 ticks on every hit.
                target.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, 55, 3));
                // A falling strike or every fourth hit launches the target straight up and adds
                // 25% damage.
                if (attacker.getFallDistance() > 0 || hits % 4 == 0) {
                    target.setVelocity(new Vector(0, 1.05, 0));
                    event.setDamage(event.getDamage() * 1.25D);
                }
            }
            case "aspect:harbinger" -> {
                // Needs more than one block of fall distance, a stricter test than the haze and
                // colossus cases, which accept any fall above zero.
                if (attacker.getFallDistance() > 1) {
                    event.setDamage(event.getDamage() * 1.35D);
                    attacker.getWorld().spawnParticle(Particle.END_ROD, effect, 50, 2, 2, 2, 0.08);
                }
            }
            case "cat:archivist" -> {
                // Every seventh hit deals 75% extra. This case is also reached when the main hand
                // holds no relic but the off hand holds a Chrono Archivist.
                if (hits % 7 == 0) {
                    event.setDamage(event.getDamage() * 1.75D);
                    attacker.getWorld().spawnParticle(Particle.ENCHANT, effect, 80, 2, 2, 2, 0.08);
                }
            }
            case "cat:roc" -> {
                // Every hit replaces the target's velocity with an upward pop of 0.85. The
                // lightning on every third hit is only an effect and deals no damage of its own.
                target.setVelocity(new Vector(0, 0.85, 0));
                if (hits % 3 == 0) {
                    attacker.getWorld().strikeLightningEffect(target.getLocation());
                    event.setDamage(event.getDamage() * 1.22D);
                }
            }
            case "cat:huntsman" -> {
                // Every hit marks the target with Glowing for five seconds, and every third hit
                // deals 55% extra.
                target.addPotionEffect(new PotionEffect(PotionEffectType.GLOWING, 100, 0));
                if (hits % 3 == 0) {
                    event.setDamage(event.getDamage() * 1.55D);
                    attacker.getWorld().spawnParticle(Particle.CRIMSON_SPORE, effect, 70, 2, 2, 2, 0.08);
                }
            }
            case "cat:stringmaster" -> {
                // Pulls the target toward the attacker at speed 0.70. The 0.20 lift alone adds
                // 0.04 to lengthSquared, so the pull happens only when the horizontal gap squared
                // exceeds 0.06, about a quarter block.
                Vector toward = attacker.getLocation().toVector().subtract(target.getLocation().toVector()).setY(0.20);
                if (toward.lengthSquared() > 0.10) target.setVelocity(toward.normalize().multiply(0.70));
                // Every fourth hit overrides the pull with a sideways fling whose direction is the
                // hit count taken as radians. For hits=4, that is sin(4)·0.9 ≈ −0.68 on x and
                // cos(4)·0.9 ≈ −0.59 on z.
                if (hits % 4 == 0)
                    target.setVelocity(new Vector(Math.sin(hits) * 0.90, 0.45, Math.cos(hits) * 0.90));
            }
            case "primal:devourer" -> {
                if (hits % 4 == 0) {
                    // Every fourth hit splashes 8 damage within 5 blocks.
                    splashDamage(attacker, target, 5.0D, 8.0D);
                    attacker.getWorld().playSound(effect, Sound.ENTITY_GOAT_RAM_IMPACT, 1.4F, 0.5F);
                }
                // Adds 28% while the target is above 65% of its max health. For example, 70 of 100
                // qualifies and 60 of 100 does not.
                if (target.getHealth()
                        / Math.max(1.0D, target.getAttribute(Attribute.MAX_HEALTH).getValue()) > 0.65D) {
                    event.setDamage(event.getDamage() * 1.28D);
                }
            }
            case "primal:choir" -> {
                // Every fourth hit deals 55% extra with a resonance sound.
                if (hits % 4 == 0) {
                    event.setDamage(event.getDamage() * 1.55D);
                    attacker.getWorld().playSound(effect, Sound.BLOCK_AMETHYST_BLOCK_RESONATE, 1.5F,
                            1.2F);
                }
            }
            case "primal:swarmmind" -> {
                // Every hit poisons with Poison II for 3.5 seconds, and every fifth splashes 7
                // damage within 6 blocks.
                target.addPotionEffect(new PotionEffect(PotionEffectType.POISON, 70, 1));
                if (hits % 5 == 0) splashDamage(attacker, target, 6.0D, 7.0D);
            }
            case "primal:caldera" -> {
                // Same armor test as the mechanism case, with slightly different multipliers, plus
                // an 8-damage splash within 4.5 blocks every fifth hit.
                double armor = target.getAttribute(Attribute.ARMOR) == null ? 0
                        : target.getAttribute(Attribute.ARMOR).getValue();
                event.setDamage(event.getDamage() * (armor >= 10 ? 1.32D : 1.12D));
                if (hits % 5 == 0) {
                    attacker.getWorld().playSound(effect, Sound.ENTITY_GENERIC_EXPLODE,
                            1.4F, 0.75F);
                    splashDamage(attacker, target, 4.5D, 8.0D);
                }
            }
        }
    }

    /**
     * Checks run in a fixed order and several return early. A cancelled freeze, fall or projectile
     * hit therefore ends processing before later relic effects are considered.
     */
    private void applyRewardDefense(EntityDamageEvent event) {
        if (!(event.getEntity() instanceof Player player)) return;
        ItemStack chest = player.getInventory().getChestplate();
        ItemStack boots = player.getInventory().getBoots();
        ItemStack helmet = player.getInventory().getHelmet();
        ItemStack offhand = player.getInventory().getItemInOffHand();
        // A Glacial Heart chestplate makes the wearer immune to freeze damage.
        if (items.isGlacialHeart(chest) && event.getCause() == EntityDamageEvent.DamageCause.FREEZE) {
            event.setCancelled(true);
            return;
        }
        // Sand Tyrant boots cancel all fall damage.
        if (items.cataclysmRelicType(boots) == CataclysmBossType.SAND_TYRANT && event.getCause() == EntityDamageEvent.DamageCause.FALL) {
            event.setCancelled(true);
            player.getWorld().spawnParticle(Particle.DUST_PLUME, player.getLocation(), 60, 2, 0.5, 2, 0.08);
            return;
        }
        // Projectile-only dodges: a Moonfall Harbinger chest relic negates 28% of projectile hits,
        // and a Glass Seraph chest relic negates 38%. Both are rolled fresh on each hit.
        if (event instanceof EntityDamageByEntityEvent by && by.getDamager() instanceof Projectile) {
            if (items.aspectRelicType(chest) == AspectBossType.MOONFALL_HARBINGER && ThreadLocalRandom.current().nextDouble() < 0.28D) {
                event.setCancelled(true);
                player.getWorld().spawnParticle(Particle.REVERSE_PORTAL, player.getLocation(), 70, 2, 2, 2, 0.10);
                return;
            }
            if (items.cataclysmRelicType(chest) == CataclysmBossType.GLASS_SERAPH && ThreadLocalRandom.current().nextDouble() < 0.38D) {
                event.setCancelled(true);
                player.getWorld().spawnParticle(Particle.END_ROD, player.getLocation(), 80, 2, 2, 2, 0.10);
                player.getWorld().playSound(player.getLocation(), Sound.BLOCK_GLASS_HIT,
                        1.2F, 1.5F);
                return;
            }
        }
        // The random-free conditions come before procReady in the && chain. The nine-second
        // cooldown therefore starts only when a hit of at least 6 final damage actually lands on a
        // Dreadnought wearer. The hit is cut to 42% and 5 damage is reflected to a living
        // attacker.
        if (items.cataclysmRelicType(chest) == CataclysmBossType.IRON_DREADNOUGHT && event.getFinalDamage() >= 6.0D && procReady(player, "dreadplate", 9_000L)) {
            event.setDamage(event.getDamage() * 0.42D);
            player.getWorld().spawnParticle(Particle.BLOCK_CRUMBLE, player.getLocation().add(0, 1, 0), 55, 1.5, 1.5, 1.5, 0.08, Bukkit.createBlockData(Material.IRON_BLOCK));
            if (event instanceof EntityDamageByEntityEvent by && by.getDamager() instanceof LivingEntity attacker)
                relicDamage(player, attacker, 5.0D);
        }
        CataclysmBossType helmetType = items.cataclysmRelicType(helmet);
        // The 24% roll happens before procReady, so the five-second cooldown starts only on a
        // successful roll.
        if (helmetType == CataclysmBossType.NULL_ENGINE && ThreadLocalRandom.current().nextDouble() < 0.24D && procReady(player, "nullstep", 5_000L)) {
            event.setCancelled(true);
            // Builds a horizontal vector perpendicular to the look direction by rotating (x, z) to
            // (−z, x), then scales it to 5 blocks to a random side. For example, facing +z (0, 0,
            // 1) gives (−1, 0, 0), a jump of 5 blocks along ±x.
            Vector side = new Vector(-player.getLocation().getDirection().getZ(), 0, player.getLocation().getDirection().getX()).normalize().multiply(ThreadLocalRandom.current().nextBoolean() ? 5 : -5);
            Location destination = player.getLocation().add(side);
            // The hit stays cancelled even when the side spot is blocked and the player does not
            // move.
            if (destination.getBlock().isPassable() && destination.clone().add(0, 1, 0).getBlock().isPassable()) player.teleport(destination);
            player.getWorld().spawnParticle(Particle.REVERSE_PORTAL, player.getLocation(), 90, 2, 2, 2, 0.10);
            return;
        }
        // 28% of hits from a living attacker reflect 45% of the final damage, at least 2. A
        // 10-damage hit reflects 4.5, and a 3-damage hit reflects 2.
        if (helmetType == CataclysmBossType.NULL_ENGINE && event instanceof EntityDamageByEntityEvent by && by.getDamager() instanceof LivingEntity attacker && ThreadLocalRandom.current().nextDouble() < 0.28D)
            relicDamage(player, attacker, Math.max(2.0D, event.getFinalDamage() * 0.45D));
        // The Glacial Heart freezes any living attacker fully and slows it with Slowness II for
        // three seconds.
        if (items.isGlacialHeart(chest) && event instanceof EntityDamageByEntityEvent by && by.getDamager() instanceof LivingEntity target) {
            target.setFreezeTicks(target.getMaxFreezeTicks());
            target.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, 60, 1));
        }
        // This else-if chain lets at most one branch run per hit. A Glass Seraph wearer's fall is
        // turned into a 6-damage landing shockwave over a 5×3×5 box, and that hit can never also
        // trigger a lethal-hit rescue.
        if (items.cataclysmRelicType(chest) == CataclysmBossType.GLASS_SERAPH && event.getCause() == EntityDamageEvent.DamageCause.FALL) {
            event.setCancelled(true);
            player.getWorld().spawnParticle(Particle.END_ROD, player.getLocation(), 110, 4, 1, 4, 0.10);
            for (Entity entity : player.getWorld().getNearbyEntities(player.getLocation(), 5, 3, 5)) if (entity instanceof LivingEntity hit && !hit.equals(player)) relicDamage(player, hit, 6.0D);
        } else if (items.aspectRelicType(player.getInventory().getItemInMainHand()) == AspectBossType.CINDER_EMPRESS && player.getHealth() - event.getFinalDamage() <= 0 && procReady(player, "phoenixrebirth", 180_000L)) {
            event.setCancelled(true);
            player.setHealth(Math.min(player.getAttribute(Attribute.MAX_HEALTH).getValue(), 8)); player.setFireTicks(0);
            player.getWorld().spawnParticle(Particle.FLAME, player.getLocation(), 240, 4, 4, 4, 0.16);
            player.getWorld().playSound(player.getLocation(), Sound.ITEM_TOTEM_USE, 1.5F, 0.8F);
        } else if (items.cataclysmRelicType(offhand) == CataclysmBossType.CHRONO_ARCHIVIST && player.getHealth() - event.getFinalDamage() <= 0 && procReady(player, "revision", 90_000L)) {
            event.setCancelled(true);
            player.setHealth(Math.min(player.getAttribute(Attribute.MAX_HEALTH).getValue(), 10));
            Location anchor = rewindAnchors.get(player.getUniqueId());
            if (anchor != null && anchor.getWorld().equals(player.getWorld())) player.teleport(anchor);
            player.getWorld().spawnParticle(Particle.TOTEM_OF_UNDYING, player.getLocation(), 180, 3, 3, 3, 0.12);
            player.getWorld().playSound(player.getLocation(), Sound.ITEM_TOTEM_USE, 1.5F, 0.7F);
        } else {
            // Non-lethal hits on an off-hand Chrono Archivist holder grant brief Haste II.
            if (items.cataclysmRelicType(offhand) == CataclysmBossType.CHRONO_ARCHIVIST) {
                player.addPotionEffect(new PotionEffect(PotionEffectType.HASTE, 45, 1));
            }
            // Multiversal Heart rescue, once per 90 seconds. It uses its own proc key, so it is
            // independent of the two rescues above, but it can only run when neither of them fired
            // on this hit.
            if (items.isMultiversalHeart(player.getInventory().getItemInMainHand()) && player.getHealth() - event.getFinalDamage() <= 0 && procReady(player, "riftstep", 90_000L)) {
                event.setCancelled(true);
                player.setHealth(Math.min(player.getAttribute(Attribute.MAX_HEALTH).getValue(), 8));
                // Steps six blocks backward along the full look vector, including its vertical
                // part. The teleport happens only when the destination feet block is passable,
                // while the hit stays cancelled either way.
                Vector back = player.getLocation().getDirection().multiply(-6);
                Location destination = player.getLocation().add(back);
                if (destination.getBlock().isPassable()) player.teleport(destination);
                player.getWorld().spawnParticle(Particle.PORTAL, player.getLocation(), 140, 3, 3, 3, 0.15);
            }
        }
    }

    /**
     * Maps the held item to the ids used in applyRewardAttack and applyRewardKill. The four hearts
     * are checked first, then the aspect, cataclysm and primal relic types of the main hand. Only
     * when the main hand matches nothing does an off-hand Chrono Archivist count, as
     * "cat:archivist".
     */
    private String heldRelic(Player player) {
        ItemStack hand = player.getInventory().getItemInMainHand();
        if (items.isTempestHeart(hand)) return "haze";
        if (items.isFaultHeart(hand)) return "shatterer";
        if (items.isMachineHeart(hand)) return "mechanism";
        if (items.isMultiversalHeart(hand)) return "king";
        AspectBossType aspect = items.aspectRelicType(hand);
        // Ids are built from the enum ids. An id with no matching switch case still bumps
        // relicHits but has no effect.
        if (aspect != null) return "aspect:" + aspect.id();
        CataclysmBossType cataclysm = items.cataclysmRelicType(hand);
        if (cataclysm != null) return "cat:" + cataclysm.id();
        PrimalBossType primal = items.primalRelicType(hand);
        if (primal != null) return "primal:" + primal.id();
        return items.cataclysmRelicType(player.getInventory().getItemInOffHand()) == CataclysmBossType.CHRONO_ARCHIVIST ? "cat:archivist" : null;
    }

    /**
     * Check-and-start in one call: a true return also begins the cooldown. A missing key reads as
     * 0, so the first use is always ready. For example, at now=1000 with 9000 ms, the proc is next
     * ready at 10000.
     */
    private boolean procReady(Player player, String key, long cooldownMillis) {
        String id = player.getUniqueId() + ":" + key;
        long now = System.currentTimeMillis();
        if (relicProcCooldowns.getOrDefault(id, 0L) > now) return false;
        relicProcCooldowns.put(id, now + cooldownMillis);
        return true;
    }

    /**
     * Set.add returns false when the player is already guarded, so damage nested inside another
     * relic hit is skipped. The finally block clears the guard even if damage throws.
     */
    private void relicDamage(Player player, LivingEntity target, double damage) {
        if (relicDamageGuard.add(player.getUniqueId())) try { target.damage(damage, player); } finally { relicDamageGuard.remove(player.getUniqueId()); }
    }

    /**
     * Uses a cube of ±radius around the target rather than a sphere. The attacker and the primary
     * target, which already takes the event damage, are left out.
     */
    private void splashDamage(Player player, LivingEntity target, double radius, double damage) {
        for (Entity entity : player.getWorld().getNearbyEntities(target.getLocation(), radius, radius, radius)) if (entity instanceof LivingEntity hit && !hit.equals(player) && !hit.equals(target)) relicDamage(player, hit, damage);
    }

    /**
     * Each bounce jumps from the last struck entity to the first not-yet-hit living entity in a
     * 7×5×7 box around it, so it takes the first match rather than the nearest. Each entity is hit
     * at most once, and the chain stops early when none is left. The first target is not damaged
     * by the chain itself.
     */
    private void chainLightning(Player player, LivingEntity first, int bounces, double damage) {
        LivingEntity previous = first; Set<UUID> hit = new HashSet<>(); hit.add(first.getUniqueId());
        for (int i = 0; i < bounces; i++) {
            LivingEntity next = player.getWorld().getNearbyEntities(previous.getLocation(), 7, 5, 7).stream()
                    .filter(LivingEntity.class::isInstance).map(LivingEntity.class::cast)
                    .filter(entity -> !entity.equals(player) && !hit.contains(entity.getUniqueId())).findFirst().orElse(null);
            if (next == null) break;
            hit.add(next.getUniqueId());
            Vector line = next.getLocation().toVector().subtract(previous.getLocation().toVector());
            // Draws the arc as sparks every 0.40 blocks along the segment at body height. A
            // 4-block hop gets 11 points.
            for (double distance = 0; distance <= line.length(); distance += 0.40D)
                player.getWorld().spawnParticle(Particle.ELECTRIC_SPARK, previous.getLocation().add(0, 1, 0).add(line.clone().normalize().multiply(distance)), 2, 0.06, 0.06, 0.06, 0.01);
            relicDamage(player, next, damage); previous = next;
        }
    }

    /**
     * Runs every 20 ticks. Effect durations of 30 to 35 ticks outlast the period, so passives stay
     * unbroken while the item is held and lapse within about a second of removing it. The flags
     * hide ambient particles but keep the icon.
     */
    private void tickRelicPassives() {
        for (Player player : Bukkit.getOnlinePlayers()) {
            ItemStack hand = player.getInventory().getItemInMainHand(); ItemStack chest = player.getInventory().getChestplate(); ItemStack boots = player.getInventory().getBoots(); ItemStack offhand = player.getInventory().getItemInOffHand();
            if (items.isTempestHeart(hand)) player.addPotionEffect(new PotionEffect(PotionEffectType.SPEED, 30, 0, false, false, true));
            if (items.isGlacialHeart(chest)) { player.setFreezeTicks(0); if (player.getHealth() <= 10.0D) player.addPotionEffect(new PotionEffect(PotionEffectType.RESISTANCE, 30, 0, false, false, true)); }
            if (items.aspectRelicType(chest) == AspectBossType.MOONFALL_HARBINGER) player.addPotionEffect(new PotionEffect(PotionEffectType.SLOW_FALLING, 35, 0, false, false, true));
            if (items.aspectRelicType(hand) == AspectBossType.VERDANT_COLOSSUS && player.getVelocity().lengthSquared() < 0.015) player.addPotionEffect(new PotionEffect(PotionEffectType.RESISTANCE, 30, 0, false, false, true));
            CataclysmBossType torso = items.cataclysmRelicType(chest);
            // The Glass Seraph chest relic gives constant Slow Falling, plus Speed II while
            // gliding.
            if (torso == CataclysmBossType.GLASS_SERAPH) { player.addPotionEffect(new PotionEffect(PotionEffectType.SLOW_FALLING, 35, 0, false, false, true)); if (player.isGliding()) player.addPotionEffect(new PotionEffect(PotionEffectType.SPEED, 35, 1, false, false, true)); }
            if (torso == CataclysmBossType.IRON_DREADNOUGHT && player.getHealth() <= 10) player.addPotionEffect(new PotionEffect(PotionEffectType.RESISTANCE, 35, 1, false, false, true));
            if (items.cataclysmRelicType(boots) == CataclysmBossType.SAND_TYRANT) {
                // Sand Tyrant boots give Speed II while standing on sand, red sand or soul sand.
                Material floor = player.getLocation().clone().add(0, -1, 0).getBlock().getType();
                if (floor == Material.SAND || floor == Material.RED_SAND || floor == Material.SOUL_SAND)
                    player.addPotionEffect(new PotionEffect(PotionEffectType.SPEED, 35, 1, false, false, true));
            }
            // Sprinting in Sand Tyrant boots clears Slowness and Weakness at most once per 12
            // seconds. Because of the && order, the cooldown starts only while sprinting.
            if (items.cataclysmRelicType(boots) == CataclysmBossType.SAND_TYRANT && player.isSprinting() && procReady(player, "mirage", 12_000L)) {
                player.removePotionEffect(PotionEffectType.SLOWNESS); player.removePotionEffect(PotionEffectType.WEAKNESS);
                player.getWorld().spawnParticle(Particle.ASH, player.getLocation(), 70, 2, 2, 2, 0.08);
            }
            // Records the rewind anchor once per second for off-hand Chrono Archivist holders.
            if (items.cataclysmRelicType(offhand) == CataclysmBossType.CHRONO_ARCHIVIST) rewindAnchors.put(player.getUniqueId(), player.getLocation().clone());
            if (items.cataclysmRelicType(hand) == CataclysmBossType.THUNDER_ROC && player.getWorld().hasStorm()) { player.addPotionEffect(new PotionEffect(PotionEffectType.SPEED, 35, 1, false, false, true)); player.addPotionEffect(new PotionEffect(PotionEffectType.STRENGTH, 35, 0, false, false, true)); }
        }
    }

    /**
     * Only arrows that hit an entity reach a fight, and only when that entity is a registered
     * boss. The fight's boolean decides whether the impact is cancelled.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onProjectileHit(ProjectileHitEvent event) {
        if (!(event.getEntity() instanceof AbstractArrow arrow) || event.getHitEntity() == null) return;
        CalamityFight fight = fights.get(event.getHitEntity().getUniqueId());
        if (fight != null && fight.handleProjectileImpact(arrow)) event.setCancelled(true);
    }

    /**
     * Registered without ignoreCancelled and at HIGHEST. Kill rewards apply to every death with a
     * player killer, boss or not, before the boss check.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onDeath(EntityDeathEvent event) {
        applyRewardKill(event);
        CalamityFight fight = fights.get(event.getEntity().getUniqueId());
        if (fight == null) {
            return;
        }
        // A boss's vanilla drops and experience are cleared, and the end of the fight is left to
        // finishUnexpectedDeath.
        event.getDrops().clear();
        event.setDroppedExp(0);
        fight.finishUnexpectedDeath();
    }

    /**
     * Kill rewards keyed by heldRelic: Rotmother heals 4 capped at max health, Empress gives Speed
     * II, Huntsman gives Haste II and Speed I, and Stringmaster removes five harmful effects.
     */
    private void applyRewardKill(EntityDeathEvent event) {
        Player killer = event.getEntity().getKiller(); if (killer == null) return; String type = heldRelic(killer);
        if ("aspect:rotmother".equals(type)) { killer.setHealth(Math.min(killer.getAttribute(Attribute.MAX_HEALTH).getValue(), killer.getHealth() + 4)); killer.getWorld().spawnParticle(Particle.SPORE_BLOSSOM_AIR, killer.getLocation(), 55, 2, 2, 2, 0.06); }
        if ("aspect:empress".equals(type)) killer.addPotionEffect(new PotionEffect(PotionEffectType.SPEED, 100, 1));
        if ("cat:huntsman".equals(type)) { killer.addPotionEffect(new PotionEffect(PotionEffectType.HASTE, 80, 1)); killer.addPotionEffect(new PotionEffect(PotionEffectType.SPEED, 80, 0)); }
        if ("cat:stringmaster".equals(type)) { for (PotionEffectType bad : List.of(PotionEffectType.POISON, PotionEffectType.WITHER, PotionEffectType.SLOWNESS, PotionEffectType.WEAKNESS, PotionEffectType.DARKNESS)) killer.removePotionEffect(bad); killer.getWorld().spawnParticle(Particle.END_ROD, killer.getLocation(), 60, 2, 2, 2, 0.07); }
    }

    /**
     * Fires for any entity changing a block, not only falling blocks. An entity carrying one of
     * these three visual tags never places its block: the change is cancelled and the entity
     * removed.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onFallingBlockLand(EntityChangeBlockEvent event) {
        if (event.getEntity().getScoreboardTags().contains("the_haze_visual")
                || event.getEntity().getScoreboardTags().contains("calamity_visual")
                || event.getEntity().getScoreboardTags().contains("calamity_owned_visual")) {
            event.setCancelled(true);
            event.getEntity().remove();
        }
    }

    /**
     * Runs at MONITOR, after other handlers have decided. It only considers displays and falling
     * blocks that appear within 96 blocks of a fight in the same world, and picks the closest such
     * fight as owner.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onVisualSpawn(EntitySpawnEvent event) {
        Entity entity = event.getEntity();
        if (!(entity instanceof Display) && !(entity instanceof FallingBlock)) return;
        CalamityFight nearest = fights.values().stream()
                .filter(fight -> fight.isInSameWorld(entity.getLocation()))
                .filter(fight -> fight.location().distanceSquared(entity.getLocation()) <= 96.0D * 96.0D)
                .min(Comparator.comparingDouble(fight -> fight.location().distanceSquared(entity.getLocation())))
                .orElse(null);
        if (nearest == null) return;
        // A fight tags its visuals, falling blocks only once they have spawned: claim what carries a tag a tick later.
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            // Entities still untagged a tick later are left alone, so unrelated displays near a
            // fight are never claimed.
            if (!isCalamityBlockVisual(entity)) return;
            // The owner captured at spawn time is stamped even if that fight ended during the
            // tick. The sweep then finds the owner inactive and removes the entity.
            entity.getPersistentDataContainer().set(visualOwnerKey, PersistentDataType.STRING, nearest.bossId().toString());
            entity.addScoreboardTag("calamity_owned_visual");
            // Non-persistent entities are not written to disk with their chunk, so claimed visuals
            // do not return after a chunk reload.
            entity.setPersistent(false);
        }, 1L);
    }

    /**
     * Removes every loaded entity in every world whose owner stamp equals this boss id and returns
     * how many were removed. It iterates a copy, so removal cannot disturb the loop.
     */
    public int cleanupVisuals(UUID bossId) {
        String owner = bossId.toString();
        int removed = 0;
        for (World world : Bukkit.getWorlds()) {
            for (Entity entity : new ArrayList<>(world.getEntities())) {
                String found = entity.getPersistentDataContainer().get(visualOwnerKey, PersistentDataType.STRING);
                if (owner.equals(found)) { entity.remove(); removed++; }
            }
        }
        return removed;
    }

    /**
     * Runs every 400 ticks and looks only at block displays and falling blocks. An entity counts
     * as tracked if it has an owner stamp or a calamity tag, and it is removed unless its stamped
     * owner is still in fights. For example, a tagged display that spawned more than 96 blocks
     * from every fight has no stamp and is removed on the next pass.
     */
    private void sweepOrphanedBlockEntities() {
        int removed = 0;
        for (World world : Bukkit.getWorlds()) {
            for (Entity entity : new ArrayList<>(world.getEntities())) {
                if (!(entity instanceof BlockDisplay) && !(entity instanceof FallingBlock)) continue;
                String owner = entity.getPersistentDataContainer().get(visualOwnerKey, PersistentDataType.STRING);
                boolean tracked = owner != null || isCalamityBlockVisual(entity);
                if (tracked && !isActiveVisualOwner(owner)) {
                    entity.remove();
                    removed++;
                }
            }
        }
        // Logged at FINE, so the message appears only when the plugin logger's level allows it.
        if (removed > 0) plugin.getLogger().fine("20-second visual safety sweep removed " + removed + " orphaned block entities.");
    }

    /**
     * A null owner and a string that is not a valid UUID both count as inactive, which makes such
     * visuals removable by the sweep.
     */
    private boolean isActiveVisualOwner(String owner) {
        if (owner == null) return false;
        try { return fights.containsKey(UUID.fromString(owner)); } catch (IllegalArgumentException ignored) { return false; }
    }

    /**
     * Recognises six tags. onFallingBlockLand checks only three of them.
     */
    private static boolean isCalamityBlockVisual(Entity entity) {
        Set<String> tags = entity.getScoreboardTags();
        return tags.contains("the_haze_visual") || tags.contains("calamity_visual")
                || tags.contains("calamity_physical_visual") || tags.contains("calamity_unit_prop")
                || tags.contains("calamity_relic_visual") || tags.contains("calamity_owned_visual");
    }

    /**
     * Reacts only to the main-hand event and returns when item use has been denied. The first
     * matching item check wins, and among the relic abilities only the Tempest Heart is dispatched
     * from here.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onInteract(PlayerInteractEvent event) {
        if (event.getHand() != EquipmentSlot.HAND || event.useItemInHand() == Event.Result.DENY) return;
        ItemStack item = event.getItem();
        if (items.isBlessing(item)) {
            claimBlessing(event, item);
        } else if (items.isSigil(item)) {
            useSigil(event, item);
        } else if (items.isShattererSeal(item)) {
            useShattererSeal(event, item);
        } else if (items.isYetiTotem(item)) {
            useYetiTotem(event, item);
        } else if (items.isMechanismSigil(item)) {
            useMechanismSigil(event, item);
        } else if (items.isMultiversalSigil(item)) {
            useMultiversalSigil(event, item);
        } else if (items.isAspectSigil(item)) {
            useAspectSigil(event, item);
        } else if (items.isCataclysmSigil(item)) {
            useCataclysmSigil(event, item);
        } else if (items.isPrimalSigil(item)) {
            usePrimalSigil(event, item);
        } else if (items.isTempestHeart(item)) {
            useTempestHeart(event);
        }
    }

    /**
     * While any legendary relic is equipped, the swap-hands key is cancelled and casts instead:
     * SECONDARY when sneaking, PRIMARY otherwise.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onRelicSwap(PlayerSwapHandItemsEvent event) {
        Player player = event.getPlayer();
        LegendaryProfile profile = activeLegendary(player);
        if (profile == null) return;
        event.setCancelled(true);
        legendaryAbilities.cast(player, profile, player.isSneaking()
                ? LegendaryAbilityService.Trigger.SECONDARY
                : LegendaryAbilityService.Trigger.PRIMARY);
    }

    /**
     * Two sneak presses within 420 ms cast MOBILITY. Every press overwrites the timestamp, so
     * presses at 0, 300 and 600 ms cast twice, at the second and third press. The very first press
     * compares against 0 and never casts.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onRelicSneak(PlayerToggleSneakEvent event) {
        if (!event.isSneaking()) return;
        Player player = event.getPlayer();
        LegendaryProfile profile = activeLegendary(player);
        if (profile == null) return;
        long now = System.currentTimeMillis();
        long previous = lastSneak.getOrDefault(player.getUniqueId(), 0L);
        lastSneak.put(player.getUniqueId(), now);
        if (now - previous <= 420L) legendaryAbilities.cast(player, profile, LegendaryAbilityService.Trigger.MOBILITY);
    }

    /**
     * Runs the blessing service's tick at once when someone joins, instead of waiting for its next
     * 40-tick run.
     */
    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        blessingService.tick();
    }

    /**
     * Consumes one blessing item only when bind reports success and the player is not in creative
     * mode.
     */
    private void claimBlessing(PlayerInteractEvent event, ItemStack item) {
        if (!isSummoningClick(event)) return;
        event.setCancelled(true);
        Player player = event.getPlayer();
        BlessingType type = BlessingType.fromId(items.blessingType(item));
        if (blessingService.bind(player, type) && player.getGameMode() != GameMode.CREATIVE)
            item.setAmount(item.getAmount() - 1);
    }

    public boolean removeBlessing(Player player, int slot) {
        return blessingService.remove(player, slot);
    }

    public List<String> blessings(Player player) {
        return blessingService.descriptions(player);
    }

    public void dropBlessing(BlessingType type, Location location) {
        blessingService.drop(type, location);
    }

    public BlockData originalTerrain(Block block) {
        return legendaryAbilities.originalTerrain(block);
    }

    /**
     * Checks main hand, off hand, helmet, chestplate, leggings and boots in that order, and the
     * first slot whose relic id maps to a profile wins. With legendaries in both hands, the main
     * hand's profile is used.
     */
    private LegendaryProfile activeLegendary(Player player) {
        ItemStack[] equipment = new ItemStack[]{player.getInventory().getItemInMainHand(), player.getInventory().getItemInOffHand(),
                player.getInventory().getHelmet(), player.getInventory().getChestplate(), player.getInventory().getLeggings(), player.getInventory().getBoots()};
        for (ItemStack item : equipment) {
            LegendaryProfile profile = LegendaryProfile.fromId(items.relicId(item));
            if (profile != null) return profile;
        }
        return null;
    }

    /**
     * Checks permission before the click type, so even a left click by a player without permission
     * gets the refusal message. The other sigil handlers test the click first.
     */
    private void useSigil(PlayerInteractEvent event, ItemStack item) {
        Player player = event.getPlayer();
        if (!player.hasPermission("thehaze.use-sigil")) {
            player.sendMessage(ChatColor.RED + "You cannot use a Haze Sigil.");
            return;
        }
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK && event.getAction() != Action.RIGHT_CLICK_AIR) {
            return;
        }
        event.setCancelled(true);
        Location spawn;
        // Works out the same spawn point that summonLocation computes for the other summon items.
        if (event.getClickedBlock() != null) {
            spawn = event.getClickedBlock().getLocation().add(0.5, 1.2, 0.5);
        } else {
            Vector direction = player.getLocation().getDirection().setY(0);
            if (direction.lengthSquared() < 0.001) {
                direction = new Vector(0, 0, 1);
            } else {
                direction.normalize();
            }
            spawn = player.getLocation().add(direction.multiply(6.0D)).add(0, 1, 0);
        }
        // A random storm template is chosen per summon. The sigil is used up only when the spawn
        // succeeded and the player is not in creative mode.
        if (spawnHaze(spawn, StormTemplate.random(), player) && player.getGameMode() != GameMode.CREATIVE) item.setAmount(item.getAmount() - 1);
    }

    /**
     * The click type is tested before permission, so non-summoning clicks pass through silently.
     */
    private void useShattererSeal(PlayerInteractEvent event, ItemStack item) {
        if (!isSummoningClick(event)) {
            return;
        }
        Player player = event.getPlayer();
        if (!player.hasPermission("thehaze.use-sigil")) {
            player.sendMessage(ChatColor.RED + "You cannot break the Shatterer Seal.");
            return;
        }
        event.setCancelled(true);
        // Consumption follows the spawn result: canSpawn's refusals and findSafeSpawn's null world
        // leave the seal intact.
        if (spawnShatterer(summonLocation(event), player) && player.getGameMode() != GameMode.CREATIVE) item.setAmount(item.getAmount() - 1);
    }

    private void useYetiTotem(PlayerInteractEvent event, ItemStack item) {
        if (!isSummoningClick(event)) return;
        Player player = event.getPlayer();
        if (!player.hasPermission("thehaze.use-sigil")) { player.sendMessage(ChatColor.RED + "You cannot sound the Yeti Totem."); return; }
        event.setCancelled(true);
        if (spawnYeti(summonLocation(event), player) && player.getGameMode() != GameMode.CREATIVE) item.setAmount(item.getAmount() - 1);
    }

    private void useMechanismSigil(PlayerInteractEvent event, ItemStack item) {
        if (!isSummoningClick(event)) return;
        Player player = event.getPlayer();
        if (!player.hasPermission("thehaze.use-sigil")) { player.sendMessage(ChatColor.RED + "You cannot activate the Mechanism Sigil."); return; }
        event.setCancelled(true);
        if (spawnMechanism(summonLocation(event), player) && player.getGameMode() != GameMode.CREATIVE) item.setAmount(item.getAmount() - 1);
    }

    private void useMultiversalSigil(PlayerInteractEvent event, ItemStack item) {
        if (!isSummoningClick(event)) return;
        Player player = event.getPlayer();
        if (!player.hasPermission("thehaze.use-sigil")) { player.sendMessage(ChatColor.RED + "You cannot open the Multiversal Sigil."); return; }
        event.setCancelled(true);
        if (spawnMultiversalKing(summonLocation(event), player) && player.getGameMode() != GameMode.CREATIVE) item.setAmount(item.getAmount() - 1);
    }

    /**
     * A sigil whose aspect type cannot be read is ignored before the permission check, and the
     * event is left uncancelled.
     */
    private void useAspectSigil(PlayerInteractEvent event, ItemStack item) {
        if (!isSummoningClick(event)) return;
        AspectBossType type = items.aspectSigilType(item);
        if (type == null) return;
        Player player = event.getPlayer();
        if (!player.hasPermission("thehaze.use-sigil")) { player.sendMessage(ChatColor.RED + "You cannot activate this calamity sigil."); return; }
        event.setCancelled(true);
        if (spawnAspect(summonLocation(event), type, player) && player.getGameMode() != GameMode.CREATIVE) item.setAmount(item.getAmount() - 1);
    }

    /**
     * Same pattern with the cataclysm sigil type: unknown types return before the event is
     * cancelled.
     */
    private void useCataclysmSigil(PlayerInteractEvent event, ItemStack item) {
        if (!isSummoningClick(event)) return;
        CataclysmBossType type = items.cataclysmSigilType(item);
        if (type == null) return;
        Player player = event.getPlayer();
        if (!player.hasPermission("thehaze.use-sigil")) { player.sendMessage(ChatColor.RED + "You cannot activate this cataclysm sigil."); return; }
        event.setCancelled(true);
        if (spawnCataclysm(summonLocation(event), type, player) && player.getGameMode() != GameMode.CREATIVE) item.setAmount(item.getAmount() - 1);
    }

    /**
     * Same pattern with the primal sigil type.
     */
    private void usePrimalSigil(PlayerInteractEvent event, ItemStack item) {
        if (!isSummoningClick(event)) return;
        PrimalBossType type = items.primalSigilType(item);
        if (type == null) return;
        Player player = event.getPlayer();
        if (!player.hasPermission("thehaze.use-sigil")) { player.sendMessage(ChatColor.RED + "You cannot activate this primal sigil."); return; }
        event.setCancelled(true);
        if (spawnPrimal(summonLocation(event), type, player) && player.getGameMode() != GameMode.CREATIVE) item.setAmount(item.getAmount() - 1);
    }

    /**
     * Only right clicks summon, in the air or on a block.
     */
    private boolean isSummoningClick(PlayerInteractEvent event) {
        return event.getAction() == Action.RIGHT_CLICK_BLOCK || event.getAction() == Action.RIGHT_CLICK_AIR;
    }

    /**
     * On a clicked block, spawns 1.2 above its centre. Otherwise it targets six blocks ahead
     * horizontally and one block up. When looking straight up or down, the flattened direction is
     * near zero and +z is used instead. For example, facing along +x gives a point 6 blocks
     * further along x.
     */
    private Location summonLocation(PlayerInteractEvent event) {
        if (event.getClickedBlock() != null) return event.getClickedBlock().getLocation().add(0.5, 1.2, 0.5);
        Player player = event.getPlayer(); Vector direction = player.getLocation().getDirection().setY(0);
        if (direction.lengthSquared() < 0.001) direction = new Vector(0, 0, 1); else direction.normalize();
        return player.getLocation().add(direction.multiply(6.0D)).add(0, 1, 0);
    }

    /**
     * Cancels the interaction before the cooldown check, so the item's normal use stays blocked
     * even while the relic is reforming.
     */
    private void useTempestHeart(PlayerInteractEvent event) {
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK && event.getAction() != Action.RIGHT_CLICK_AIR) return;
        Player player = event.getPlayer();
        if (!player.hasPermission("thehaze.use-core")) {
            player.sendMessage(ChatColor.RED + "You cannot command the Tempest Heart.");
            return;
        }
        event.setCancelled(true);
        if (!beginRelicCooldown(player, "The Tempest Heart")) return;

        Location eye = player.getEyeLocation();
        Vector direction = eye.getDirection().normalize();
        World world = player.getWorld();
        // Launches a wind charge at 1.65 times the unit look vector and draws a 12-block trail of
        // 16 points spaced 0.75 apart.
        player.launchProjectile(WindCharge.class, direction.clone().multiply(1.65D));
        world.playSound(eye, Sound.ENTITY_WIND_CHARGE_WIND_BURST, 1.8F, 0.65F);
        world.playSound(eye, Sound.ENTITY_BREEZE_WHIRL, 1.1F, 1.35F);
        for (int i = 1; i <= 16; i++) {
            Location point = eye.clone().add(direction.clone().multiply(i * 0.75D));
            world.spawnParticle(Particle.GUST, point, 2, 0.25D, 0.25D, 0.25D, 0.0D);
            world.spawnParticle(Particle.CLOUD, point, 3, 0.35D, 0.35D, 0.35D, 0.02D);
        }
        // Hits living entities in a box centred seven blocks ahead, ±8 horizontally and ±5
        // vertically. Each is pushed away from the player at 1.8 with lift 0.75.
        for (Entity entity : world.getNearbyEntities(eye.clone().add(direction.clone().multiply(7.0D)), 8.0D, 5.0D, 8.0D)) {
            if (entity instanceof LivingEntity living && !living.equals(player)) {
                Vector push = living.getLocation().toVector().subtract(player.getLocation().toVector()).setY(0);
                // An entity at the player's exact horizontal position is pushed along the look
                // direction instead, avoiding a zero-length normalize.
                if (push.lengthSquared() < 0.001D) push = direction.clone();
                else push.normalize();
                push.multiply(1.8D).setY(0.75D);
                living.setVelocity(push);
                // Damage comes from rewards.core-gust-damage, default 24, never below 8.
                living.damage(Math.max(8.0D, plugin.getConfig().getDouble("rewards.core-gust-damage", 24.0D)), player);
            }
        }
    }

    /**
     * Draws ten rings, radius 2 to 11, of 36 points each (every 10°), 360 particles in all. It
     * then throws back and damages for 20 every living entity within an 11×5×11 box.
     */
    private void useFaultHeart(PlayerInteractEvent event) {
        if (!isSummoningClick(event)) return;
        Player player = event.getPlayer();
        if (!player.hasPermission("thehaze.use-core")) {
            player.sendMessage(ChatColor.RED + "You cannot command the Fault Heart.");
            return;
        }
        event.setCancelled(true);
        if (!beginRelicCooldown(player, "The Fault Heart")) return;
        Location source = player.getLocation();
        World world = player.getWorld();
        world.playSound(source, Sound.ENTITY_RAVAGER_ROAR, 1.8F, 0.75F);
        world.playSound(source, Sound.ENTITY_GENERIC_EXPLODE, 1.4F, 0.55F);
        for (int ring = 2; ring <= 11; ring++) {
            for (int angle = 0; angle < 36; angle++) {
                double radians = Math.PI * 2 * angle / 36.0D;
                Location crack = source.clone().add(Math.cos(radians) * ring, 0.2D, Math.sin(radians) * ring);
                world.spawnParticle(Particle.DUST_PLUME, crack, 1, 0.03D, 0.03D, 0.03D, 0.0D);
            }
        }
        for (Entity entity : world.getNearbyEntities(source, 11.0D, 5.0D, 11.0D)) {
            if (entity instanceof LivingEntity living && !living.equals(player)) {
                Vector push = living.getLocation().toVector().subtract(source.toVector()).setY(0);
                // Entities almost exactly at the centre are pushed along +x instead of normalizing
                // a near-zero vector.
                if (push.lengthSquared() < 0.01D) {
                    push = new Vector(1, 0, 0);
                } else {
                    push.normalize();
                }
                living.setVelocity(push.multiply(1.35D).setY(0.75D));
                living.damage(20.0D, player);
            }
        }
    }

    /**
     * Blasts a 10×6×10 box: outward push of 1.10 with lift 0.5, freeze ticks set to full, and 18
     * damage.
     */
    private void useGlacialHeart(PlayerInteractEvent event) {
        if (!isSummoningClick(event)) return;
        Player player = event.getPlayer();
        if (!player.hasPermission("thehaze.use-core")) {
            player.sendMessage(ChatColor.RED + "You cannot command the Glacial Heart.");
            return;
        }
        event.setCancelled(true);
        if (!beginRelicCooldown(player, "The Glacial Heart")) return;
        Location center = player.getLocation().add(0, 1, 0);
        World world = player.getWorld();
        world.playSound(center, Sound.ENTITY_PLAYER_HURT_FREEZE, 1.8F, 0.65F);
        world.playSound(center, Sound.BLOCK_GLASS_BREAK, 1.5F, 0.8F);
        world.spawnParticle(Particle.SNOWFLAKE, center, 260, 9.0D, 4.0D, 9.0D, 0.12D);
        world.spawnParticle(Particle.EXPLOSION, center, 5, 1.0D, 1.0D, 1.0D, 0.0D);
        for (Entity entity : world.getNearbyEntities(center, 10.0D, 6.0D, 10.0D)) {
            if (entity instanceof LivingEntity living && !living.equals(player)) {
                Vector push = living.getLocation().toVector().subtract(center.toVector()).setY(0);
                if (push.lengthSquared() < 0.01D)
                    push = new Vector(1, 0, 0);
                else
                    push.normalize();
                living.setVelocity(push.multiply(1.10D).setY(0.5D));
                living.setFreezeTicks(living.getMaxFreezeTicks());
                living.damage(18.0D, player);
            }
        }
    }

    /**
     * Damages before setting velocity. The outward direction is normalized including its vertical
     * part, then y is overwritten with 0.7.
     */
    private void useMachineHeart(PlayerInteractEvent event) {
        if (!isSummoningClick(event)) return;
        Player player = event.getPlayer();
        if (!player.hasPermission("thehaze.use-core")) {
            player.sendMessage(ChatColor.RED + "You cannot command the Overclocked Dynamo.");
            return;
        }
        event.setCancelled(true);
        if (!beginRelicCooldown(player, "The Overclocked Dynamo")) return;
        Location center = player.getLocation().add(0, 1, 0);
        World world = player.getWorld();
        world.playSound(center, Sound.ENTITY_LIGHTNING_BOLT_THUNDER, 1.7F, 1.25F);
        world.spawnParticle(Particle.ELECTRIC_SPARK, center, 250, 8.0D, 2.5D, 8.0D, 0.15D);
        world.spawnParticle(Particle.EXPLOSION, center, 5, 1.0D, 1.0D, 1.0D, 0.0D);
        for (Entity entity : world.getNearbyEntities(center, 9.0D, 5.0D, 9.0D)) {
            if (entity instanceof LivingEntity living && !living.equals(player)) {
                living.damage(20.0D, player);
                living.setVelocity(living.getLocation().toVector().subtract(center.toVector()).normalize().multiply(1.25D).setY(0.7D));
            }
        }
    }

    /**
     * Pulls entities toward the player instead of pushing them. The pull is skipped when an entity
     * is already within about 0.1 blocks horizontally, while Wither II for six seconds and 18
     * damage still apply.
     */
    private void useMultiversalHeart(PlayerInteractEvent event) {
        if (!isSummoningClick(event)) return;
        Player player = event.getPlayer();
        if (!player.hasPermission("thehaze.use-core")) {
            player.sendMessage(ChatColor.RED + "You cannot command the Rift Sovereign Core.");
            return;
        }
        event.setCancelled(true);
        if (!beginRelicCooldown(player, "The Rift Sovereign Core")) return;
        Location center = player.getLocation().add(0, 1, 0);
        World world = player.getWorld();
        world.playSound(center, Sound.BLOCK_PORTAL_TRAVEL, 1.8F, 0.55F);
        world.spawnParticle(Particle.PORTAL, center, 260, 9.0D, 2.2D, 9.0D, 0.16D);
        for (Entity entity : world.getNearbyEntities(center, 10.0D, 5.0D, 10.0D)) {
            if (entity instanceof LivingEntity living && !living.equals(player)) {
                Vector pull = center.toVector().subtract(living.getLocation().toVector()).setY(0);
                if (pull.lengthSquared() > 0.01D)
                    living.setVelocity(pull.normalize().multiply(1.15D).setY(0.45D));
                living.addPotionEffect(new PotionEffect(PotionEffectType.WITHER, 120, 1));
                living.damage(18.0D, player);
            }
        }
    }

    /**
     * Reads the aspect type first and returns quietly, without cancelling, for items with no
     * readable type. The particle comes from the aspect's primary().
     */
    private void useAspectRelic(PlayerInteractEvent event, ItemStack item) {
        if (!isSummoningClick(event)) return;
        AspectBossType type = items.aspectRelicType(item);
        if (type == null) return;
        Player player = event.getPlayer();
        if (!player.hasPermission("thehaze.use-core")) {
            player.sendMessage(ChatColor.RED + "You cannot command this calamity relic.");
            return;
        }
        event.setCancelled(true);
        if (!beginRelicCooldown(player, type.displayName() + " Relic")) return;
        Location center = player.getLocation().add(0, 1, 0);
        World world = player.getWorld();
        world.playSound(center, Sound.ENTITY_GENERIC_EXPLODE, 1.4F, 0.85F);
        world.spawnParticle(type.primary(), center, 240, 8.0D, 2.4D, 8.0D, 0.14D);
        for (Entity entity : world.getNearbyEntities(center, 9.0D, 5.0D, 9.0D)) {
            if (entity instanceof LivingEntity living && !living.equals(player)) {
                Vector push = living.getLocation().toVector().subtract(center.toVector()).setY(0);
                if (push.lengthSquared() > 0.01D)
                    living.setVelocity(push.normalize().multiply(1.05D).setY(0.55D));
                living.damage(18.0D, player);
            }
        }
    }

    /**
     * Cooldown length comes from config, clamped to 1..10 seconds. It is keyed by player only, so
     * every relic name shares it.
     */
    private boolean beginRelicCooldown(Player player, String relicName) {
        int seconds = Math.max(1, Math.min(10, plugin.getConfig().getInt("rewards.relic-cooldown-seconds", 10)));
        long now = System.currentTimeMillis();
        long readyAt = coreCooldowns.getOrDefault(player.getUniqueId(), 0L);
        if (readyAt > now) {
            // Rounds the remaining time up to whole seconds. For example, 2300 ms left gives (2300
            // + 999) / 1000 = 3, and 1 ms left still shows 1.
            long remaining = (readyAt - now + 999L) / 1000L;
            player.sendMessage(ChatColor.GRAY + relicName + " is reforming for " + remaining + "s.");
            return false;
        }
        coreCooldowns.put(player.getUniqueId(), now + seconds * 1000L);
        return true;
    }

    public int activeCount() {
        return fights.size();
    }

    /**
     * Sorted alphabetically by each fight's description text.
     */
    public List<String> describeActiveFights() {
        return fights.values().stream()
                .sorted(Comparator.comparing(CalamityFight::description))
                .map(CalamityFight::description)
                .toList();
    }

    /**
     * Picks the closest fight in the location's world regardless of distance and returns false
     * only when that world has none. This method does not change fights itself.
     */
    public boolean stopNearest(Location location, boolean dropRewards) {
        CalamityFight nearest = fights.values().stream()
                .filter(fight -> fight.isInSameWorld(location))
                .min(Comparator.comparingDouble(fight -> fight.location().distanceSquared(location)))
                .orElse(null);
        if (nearest == null) return false;
        nearest.stop(dropRewards);
        return true;
    }

    public int stopAll(boolean dropRewards) {
        // Copies the values first, so a stop that ends in unregister cannot disturb the iteration.
        // It returns the number of fights asked to stop.
        List<CalamityFight> current = new ArrayList<>(fights.values());
        current.forEach(fight -> fight.stop(dropRewards));
        return current.size();
    }

    /**
     * Removes every registered fight's visuals first, then shuts down legendary abilities and
     * stops fights without rewards. The final clear drops any entry still left in the map.
     */
    public void shutdown() {
        for (UUID id : new ArrayList<>(fights.keySet())) cleanupVisuals(id);
        legendaryAbilities.shutdown();
        stopAll(false); fights.clear();
    }

    /**
     * Package-private hook taking the finished fight. It removes the fight's visuals before
     * dropping its map entry, which frees a slot for canSpawn.
     */
    void unregister(CalamityFight fight) {
        cleanupVisuals(fight.bossId());
        fights.remove(fight.bossId());
    }
}
