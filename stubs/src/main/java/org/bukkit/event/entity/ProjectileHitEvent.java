// Stand-in for the Bukkit API (Paper 1.21): only what Calamity Bosses calls.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Projectile;
import org.bukkit.event.Cancellable;

/**
 * Bukkit's event also reports a hit block and face; this stub has neither.
 */
public class ProjectileHitEvent extends EntityEvent implements Cancellable {
    private final Entity hitEntity;
    private boolean cancelled;

    public ProjectileHitEvent(Projectile projectile, Entity hitEntity) {
        super(projectile);
        this.hitEntity = hitEntity;
    }

    @Override
    public Projectile getEntity() {
        return (Projectile) entity;
    }

    public Entity getHitEntity() { return hitEntity; }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
}
