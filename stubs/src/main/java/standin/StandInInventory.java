// Part of the stand-in Minecraft server (stubs/): plain host work for the plugin, nothing drawn.
package standin;

import java.util.HashMap;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

/** Slots of item stacks: a stack goes in as a copy and comes out live, so changing its amount changes the slot. */
public class StandInInventory implements Inventory {
    /**
     * One cap for every item here; Bukkit uses each item's own limit, such as 16 for ender pearls
     * or 1 for a sword.
     */
    private static final int MAX_STACK = 64;

    private final ItemStack[] slots;
    private final int storage;
    private final String title;

    StandInInventory(int size, int storage, String title) {
        this.slots = new ItemStack[size];
        this.storage = storage;
        this.title = title;
    }

    /** What a player sees while this inventory is open. */
    public final class View implements InventoryView {
        @Override public Inventory getTopInventory() { return StandInInventory.this; }
        @Override public String getTitle() { return title; }
    }

    @Override
    public int getSize() {
        return slots.length;
    }

    @Override
    public ItemStack getItem(int index) {
        ItemStack item = slots[index];
        if (item != null && item.getAmount() <= 0) slots[index] = item = null;
        return item;
    }

    @Override
    public void setItem(int index, ItemStack item) {
        slots[index] = item == null ? null : item.clone();
    }

    /** Fills similar stacks first, then empty storage slots; returns what did not fit, by argument index. */
    @Override
    public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> leftovers = new HashMap<>();
        for (int i = 0; i < items.length; i++) {
            int remaining = items[i].getAmount();
            for (int slot = 0; slot < storage && remaining > 0; slot++) {
                ItemStack present = getItem(slot);
                if (present == null || !present.isSimilar(items[i])) continue;
                int moved = Math.min(remaining, MAX_STACK - present.getAmount());
                present.setAmount(present.getAmount() + Math.max(0, moved));
                remaining -= Math.max(0, moved);
            }
            for (int slot = 0; slot < storage && remaining > 0; slot++) {
                if (getItem(slot) != null) continue;
                ItemStack placed = items[i].clone();
                placed.setAmount(Math.min(remaining, MAX_STACK));
                slots[slot] = placed;
                remaining -= placed.getAmount();
            }
            if (remaining > 0) {
                ItemStack left = items[i].clone();
                left.setAmount(remaining);
                leftovers.put(i, left);
            }
        }
        return leftovers;
    }
}
