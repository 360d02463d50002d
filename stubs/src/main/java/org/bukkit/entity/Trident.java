// Stand-in for the Bukkit API (Paper 1.21): only what Calamity Bosses calls.
package org.bukkit.entity;

public interface Trident extends AbstractArrow {
    void setHasDealtDamage(boolean hasDealtDamage);
}
