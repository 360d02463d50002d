// Stand-in for the Bukkit API (Paper 1.21): only what Calamity Bosses calls.
package org.bukkit.entity;

public interface Hoglin extends Mob {
    void setImmuneToZombification(boolean flag);
}
