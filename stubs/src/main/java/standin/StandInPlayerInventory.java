// Part of the stand-in Minecraft server (stubs/): plain host work for the plugin, nothing drawn.
package standin;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/** Storage 0-35 (hot bar 0-8), boots 36, leggings 37, chestplate 38, helmet 39, off hand 40. */
public final class StandInPlayerInventory extends StandInInventory implements PlayerInventory {
    public static final int BOOTS = 36;
    public static final int LEGGINGS = 37;
    public static final int CHESTPLATE = 38;
    public static final int HELMET = 39;
    public static final int OFF_HAND = 40;

    private int heldSlot;

    StandInPlayerInventory() {
        super(41, 36, "Inventory");
    }

    public int getHeldItemSlot() { return heldSlot; }
    /**
     * Any slot is taken here; Bukkit rejects one outside 0-8.
     */
    public void setHeldItemSlot(int slot) { heldSlot = slot; }

    /** The held stack, or an air stack when the hand is empty, as Bukkit answers. */
    @Override
    public ItemStack getItemInMainHand() {
        ItemStack item = getItem(heldSlot);
        return item != null ? item : new ItemStack(Material.AIR, 0);
    }

    @Override
    public ItemStack getItemInOffHand() {
        ItemStack item = getItem(OFF_HAND);
        return item != null ? item : new ItemStack(Material.AIR, 0);
    }

    @Override public ItemStack getHelmet() { return getItem(HELMET); }
    @Override public ItemStack getChestplate() { return getItem(CHESTPLATE); }
    @Override public ItemStack getLeggings() { return getItem(LEGGINGS); }
    @Override public ItemStack getBoots() { return getItem(BOOTS); }
}
