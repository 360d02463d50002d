// Stand-in for the Bukkit API (Paper 1.21): only what Calamity Bosses calls.
package org.bukkit.entity;

public interface Display extends Entity {
    void setInterpolationDelay(int ticks);

    void setInterpolationDuration(int duration);

    void setTeleportDuration(int duration);

    void setShadowRadius(float radius);

    void setShadowStrength(float strength);

    void setViewRange(float range);
}
