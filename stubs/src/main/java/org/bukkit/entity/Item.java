// Stand-in for the Bukkit API (Paper 1.21): only what Calamity Bosses calls.
package org.bukkit.entity;

import org.bukkit.inventory.ItemStack;

public interface Item extends Entity {
    ItemStack getItemStack();

    void setCanMobPickup(boolean pickup);

    void setCanPlayerPickup(boolean pickup);

    boolean canPlayerPickup();

    void setUnlimitedLifetime(boolean unlimited);

    void setWillAge(boolean age);
}
