// Stand-in for the Bukkit API (Paper 1.21): only what Calamity Bosses calls.
package org.bukkit.boss;

public enum BarColor {
    BLUE, GREEN, PURPLE, RED, WHITE, YELLOW
}
