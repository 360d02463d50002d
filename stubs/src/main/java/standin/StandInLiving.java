// Part of the stand-in Minecraft server (stubs/): plain host work for the plugin, nothing drawn.
package standin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.entity.Entity;
import org.bukkit.entity.ExperienceOrb;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;

/** Health, attributes, effects and damage: damage fires its event, honours cancel and setDamage, and at 0 health the entity dies. */
public class StandInLiving extends StandInEntity implements LivingEntity {
    private final Map<Attribute, StandInAttribute> attributes = new HashMap<>();
    private final Map<PotionEffectType, PotionEffect> effects = new HashMap<>();
    private final double eyeHeight;
    protected double health = 20.0;
    private Player killer;

    protected StandInLiving(String kind, Location location, double eyeHeight) {
        super(kind, location);
        this.eyeHeight = eyeHeight;
    }

    public Map<PotionEffectType, PotionEffect> effects() { return effects; }

    @Override
    public AttributeInstance getAttribute(Attribute attribute) {
        // Every attribute is made on first request, with base 20 for MAX_HEALTH, 1 for SCALE and 0
        // for the rest; Bukkit returns null for an attribute the entity type does not have.
        return attributes.computeIfAbsent(attribute, key -> new StandInAttribute(key == Attribute.MAX_HEALTH ? 20.0 : key == Attribute.SCALE ? 1.0 : 0.0));
    }

    @Override public double getHealth() { return health; }
    @Override public Player getKiller() { return killer; }
    @Override public Location getEyeLocation() { return getLocation().add(0, eyeHeight, 0); }
    @Override public boolean addPotionEffect(PotionEffect effect) { effects.put(effect.getType(), effect); return true; }
    @Override public void removePotionEffect(PotionEffectType type) { effects.remove(type); }
    @Override public boolean hasPotionEffect(PotionEffectType type) { return effects.containsKey(type); }
    // No mob AI runs and nothing is drawn here.
    @Override public void setAI(boolean ai) { }
    @Override public void setInvisible(boolean invisible) { }
    @Override public void setCanPickupItems(boolean pickup) { }
    @Override public void setRemoveWhenFarAway(boolean remove) { }

    @Override
    public void setHealth(double value) {
        double max = getAttribute(Attribute.MAX_HEALTH).getValue();
        if (value < 0 || value > max) throw new IllegalArgumentException("Health must be between 0 and " + max + "(" + value + ")");
        health = value;
        if (value == 0 && !dead) die();
    }

    /** A line of sight is clear when no block stands on the straight line between the two eyes. */
    @Override
    public boolean hasLineOfSight(Entity other) {
        if (other.getWorld() != getWorld()) return false;
        Location from = getEyeLocation();
        Location to = other instanceof LivingEntity living ? living.getEyeLocation() : other.getLocation();
        Vector step = to.toVector().subtract(from.toVector());
        int samples = (int) Math.ceil(step.length() * 2);
        for (int i = 1; i < samples; i++) {
            if (!from.clone().add(step.clone().multiply((double) i / samples)).getBlock().getType().isAir()) return false;
        }
        return true;
    }

    @Override
    public void damage(double amount) {
        damage(amount, null);
    }

    @Override
    public void damage(double amount, Entity source) {
        // There are no hurt ticks after a hit here, so every call can deal damage, whereas a real
        // entity briefly ignores repeat hits no stronger than the last one.
        if (dead || isInvulnerable() || exempt()) return;
        EntityDamageEvent event = source == null ? new EntityDamageEvent(this, EntityDamageEvent.DamageCause.CUSTOM, amount)
                : new EntityDamageByEntityEvent(source, this, source instanceof Projectile ? EntityDamageEvent.DamageCause.PROJECTILE : EntityDamageEvent.DamageCause.ENTITY_ATTACK, amount);
        world().server().getPluginManager().callEvent(event);
        if (event.isCancelled() || dead) return;
        Player attacker = source instanceof Player player ? player
                : source instanceof Projectile projectile && projectile.getShooter() instanceof Player shooter ? shooter : null;
        if (attacker != null) killer = attacker;
        // The event carries no armour or effect modifiers, so health falls by exactly the amount
        // the handlers leave, unlike Bukkit, where armour and resistance reduce it.
        health = Math.max(0, health - event.getFinalDamage());
        if (health == 0) die();
    }

    /** Creative and spectator players take no damage. */
    protected boolean exempt() {
        return this instanceof Player player && (player.getGameMode() == GameMode.CREATIVE || player.getGameMode() == GameMode.SPECTATOR);
    }

    /** Mobs here have no loot tables, and players keep their inventory. */
    protected void die() {
        dead = true;
        health = 0;
        EntityDeathEvent event = new EntityDeathEvent(this, new ArrayList<>(), 0);
        world().server().getPluginManager().callEvent(event);
        for (ItemStack drop : event.getDrops()) getWorld().dropItemNaturally(getLocation(), drop);
        if (event.getDroppedExp() > 0) getWorld().spawn(getLocation(), ExperienceOrb.class, orb -> orb.setExperience(event.getDroppedExp()));
        if (!(this instanceof Player)) world().removeEntity(this);
    }

    @Override
    public <T extends Projectile> T launchProjectile(Class<? extends T> projectile, Vector velocity) {
        return getWorld().spawn(getEyeLocation(), projectile, spawned -> {
            spawned.setShooter(this);
            spawned.setVelocity(velocity);
        });
    }
}
