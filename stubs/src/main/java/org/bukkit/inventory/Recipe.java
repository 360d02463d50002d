// Stand-in for the Bukkit API (Paper 1.21): only what Calamity Bosses calls.
package org.bukkit.inventory;

public interface Recipe {
    ItemStack getResult();
}
