// Stand-in for the Bukkit API (Paper 1.21): only what Calamity Bosses calls.
package org.bukkit.scheduler;

public interface BukkitTask {
    void cancel();
}
