/*
 * Contract for one running boss fight: starting, damage and arrow handling, shutdown with or
 * without rewards, and queries for the boss, its place and its world.
 */
package com.tellebex.thehaze;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.entity.AbstractArrow;
import org.bukkit.event.entity.EntityDamageEvent;

public interface CalamityFight
{
    void start();

    void handleDamage(EntityDamageEvent event);

    /**
     * By default an arrow is reported as not handled.
     */
    default boolean handleProjectileImpact(AbstractArrow arrow)
    {
        return false;
    }

    void finishUnexpectedDeath();

    void stop(boolean dropRewards);

    UUID bossId();

    Location location();

    boolean isInSameWorld(Location other);

    String description();
}
