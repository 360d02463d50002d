// Stand-in for the Bukkit API (Paper 1.21): only what Calamity Bosses calls.
package org.bukkit.entity;

import java.util.Set;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.persistence.PersistentDataHolder;
import org.bukkit.util.Vector;

public interface Entity extends PersistentDataHolder {
    UUID getUniqueId();

    int getEntityId();

    World getWorld();

    Location getLocation();

    boolean teleport(Location location);

    void setRotation(float yaw, float pitch);

    Vector getVelocity();

    void setVelocity(Vector velocity);

    float getFallDistance();

    boolean isValid();

    boolean isDead();

    void remove();

    Set<String> getScoreboardTags();

    boolean addScoreboardTag(String tag);

    void setCustomName(String name);

    void setCustomNameVisible(boolean visible);

    void setPersistent(boolean persistent);

    void setGravity(boolean gravity);

    void setInvulnerable(boolean invulnerable);

    void setGlowing(boolean glowing);

    int getFireTicks();

    void setFireTicks(int ticks);

    int getFreezeTicks();

    void setFreezeTicks(int ticks);

    int getMaxFreezeTicks();
}
