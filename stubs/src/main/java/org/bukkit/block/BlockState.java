// Stand-in for the Bukkit API (Paper 1.21): only what Calamity Bosses calls.
package org.bukkit.block;

import org.bukkit.Material;

public interface BlockState {
    Material getType();
}
