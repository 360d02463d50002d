// Stand-in for the Bukkit API (Paper 1.21): only what Calamity Bosses calls.
package org.bukkit.entity;

import org.bukkit.GameMode;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.PlayerInventory;

public interface Player extends LivingEntity, CommandSender {
    boolean isOnline();

    GameMode getGameMode();

    void setGameMode(GameMode mode);

    PlayerInventory getInventory();

    InventoryView openInventory(Inventory inventory);

    void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut);

    boolean isSneaking();

    boolean isSprinting();

    boolean isGliding();
}
