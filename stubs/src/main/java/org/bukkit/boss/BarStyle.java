// Stand-in for the Bukkit API (Paper 1.21): only what Calamity Bosses calls.
package org.bukkit.boss;

public enum BarStyle {
    SEGMENTED_10, SEGMENTED_20
}
