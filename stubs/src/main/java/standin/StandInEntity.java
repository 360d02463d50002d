// Part of the stand-in Minecraft server (stubs/): plain host work for the plugin, nothing drawn.
package standin;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.util.Vector;

/** What every entity has: place, motion, tags, data and flags. It moves only by teleport, or by {@link #tick} where a kind says so. */
public class StandInEntity implements Entity {
    private static final AtomicInteger IDS = new AtomicInteger();

    private final UUID uuid = UUID.randomUUID();
    private final int id = IDS.incrementAndGet();
    private final String kind;
    private final Set<String> tags = new LinkedHashSet<>();
    private final StandInDataContainer data = new StandInDataContainer();
    protected Location location;
    protected Vector velocity = new Vector();
    protected boolean gravity = true;
    protected boolean dead;
    private boolean removed;
    private String customName;
    private boolean invulnerable;
    private int fireTicks;
    private int freezeTicks;

    protected StandInEntity(String kind, Location location) {
        this.kind = kind;
        this.location = location.clone();
    }

    /** The entity type's name, as the example host shows it. */
    public String kind() { return kind; }
    public String customName() { return customName; }
    public boolean isInvulnerable() { return invulnerable; }

    protected StandInWorld world() {
        return (StandInWorld) location.getWorld();
    }

    void tick() {
    }

    @Override public UUID getUniqueId() { return uuid; }
    @Override public int getEntityId() { return id; }
    @Override public World getWorld() { return location.getWorld(); }
    @Override public Location getLocation() { return location.clone(); }
    @Override public Vector getVelocity() { return velocity.clone(); }
    @Override public void setVelocity(Vector velocity) { this.velocity = velocity.clone(); }
    @Override public float getFallDistance() { return 0F; } // nothing falls: no entity physics here
    @Override public boolean isValid() { return !removed && !dead; }
    @Override public boolean isDead() { return dead || removed; }
    @Override public Set<String> getScoreboardTags() { return tags; }
    @Override public boolean addScoreboardTag(String tag) { return tags.add(tag); }
    @Override public PersistentDataContainer getPersistentDataContainer() { return data; }
    @Override public void setCustomName(String name) { customName = name; }
    /**
     * Visibility is dropped, and only the name itself is kept.
     */
    @Override public void setCustomNameVisible(boolean visible) { }
    @Override public void setPersistent(boolean persistent) { } // nothing is saved between runs
    @Override public void setGravity(boolean gravity) { this.gravity = gravity; }
    @Override public void setInvulnerable(boolean invulnerable) { this.invulnerable = invulnerable; }
    @Override public void setGlowing(boolean glowing) { } // nothing is drawn
    @Override public int getFireTicks() { return fireTicks; }
    @Override public void setFireTicks(int ticks) { fireTicks = ticks; }
    @Override public int getFreezeTicks() { return freezeTicks; }
    /**
     * A negative value is clamped to zero here, where the server rejects it with an exception.
     */
    @Override public void setFreezeTicks(int ticks) { freezeTicks = Math.max(0, Math.min(getMaxFreezeTicks(), ticks)); }
    @Override public int getMaxFreezeTicks() { return 140; }

    @Override
    public boolean teleport(Location target) {
        // This always returns true and fires no teleport event. The server can refuse, for example
        // for a removed entity or one carrying passengers.
        if (target.getWorld() != location.getWorld()) {
            world().removeEntity(this);
            ((StandInWorld) target.getWorld()).add(this);
        }
        location = target.clone();
        return true;
    }

    @Override
    public void setRotation(float yaw, float pitch) {
        location = new Location(location.getWorld(), location.getX(), location.getY(), location.getZ(), yaw, pitch);
    }

    @Override
    public void remove() {
        removed = true;
        world().removeEntity(this);
    }
}
