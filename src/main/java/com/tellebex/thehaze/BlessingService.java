/*
 * Keeps up to three blessings per player as string ids in the player's persistent data container
 * and reapplies their effects. bind writes into the first empty slot and grants the effects at
 * once. tick then renews them for every online player, because apply gives effects lasting only
 * 120 ticks. types also moves values from three older keys into the current slots before reading.
 * drop spawns the blessing as a glowing item that never despawns.
 */
package com.tellebex.thehaze;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.persistence.PersistentDataType;

public final class BlessingService
{
    private final HazePlugin plugin;
    private final HazeItems items;
    /**
     * Array order sets the 1-based slot numbers shown to players and accepted by remove.
     */
    private final NamespacedKey[] slots;
    /**
     * legacySlots[i] is migrated into slots[i], so both arrays must keep the same length and
     * order.
     */
    private final NamespacedKey[] legacySlots;

    public BlessingService(HazePlugin plugin, HazeItems items)
    {
        this.plugin = plugin;
        this.items = items;
        slots = new NamespacedKey[]
        {
            new NamespacedKey(plugin, "blessing_slot_1"),
            new NamespacedKey(plugin, "blessing_slot_2"),
            new NamespacedKey(plugin, "blessing_slot_3")
        };

        legacySlots = new NamespacedKey[]
        {
            new NamespacedKey(plugin, "blessing_one"),
            new NamespacedKey(plugin, "blessing_two"),
            new NamespacedKey(plugin, "blessing_three")
        };
    }

    /**
     * Returns false for a null type, a blessing already bound, or three full slots. types() runs
     * first, so legacy values are migrated and count as occupied before an empty slot is sought.
     */
    public boolean bind(Player player, BlessingType type)
    {
        if (type == null)
            return false;

        if (types(player).contains(type))
        {
            player.sendMessage(ChatColor.RED + "That blessing is already part of you.");
            return false;
        }

        for (NamespacedKey slot : slots)
        {
            // The first slot without a string value wins; with slot 1 filled and slot 2 empty, the
            // id goes into slot 2 and the message reads "slot 2" (indexOf 1, plus 1).
            if (!player.getPersistentDataContainer().has(slot, PersistentDataType.STRING))
            {
                player.getPersistentDataContainer().set(slot, PersistentDataType.STRING, type.id());
                type.apply(player);
                player.getWorld().playSound(player.getLocation(), Sound.ITEM_TOTEM_USE, 1.35f, 1.18f);
                player.getWorld().spawnParticle(Particle.TOTEM_OF_UNDYING, player.getLocation().add(0, 1, 0), 65, 1.2, 1.5, 1.2, 0.08);
                player.sendMessage(type.coloredName() + ChatColor.LIGHT_PURPLE + " has permanently bound to slot " + (indexOf(slot) + 1) + ".");
                return true;
            }
        }

        player.sendMessage(ChatColor.RED + "All three blessing slots are occupied. Use /calamityboss blessing remove <1|2|3>.");
        return false;
    }

    /**
     * slot is 1-based, so 0 or 4 returns false, as does an empty slot. Effects already applied are
     * left in place and lapse once tick stops renewing them.
     */
    public boolean remove(Player player, int slot)
    {
        if (slot < 1 || slot > slots.length)
            return false;

        NamespacedKey key = slots[slot - 1];

        if (!player.getPersistentDataContainer().has(key, PersistentDataType.STRING))
            return false;

        player.getPersistentDataContainer().remove(key);
        return true;
    }

    /**
     * Slots with no value or an id that fromId does not know are skipped. The list can therefore
     * be shorter than three, and its positions need not match slot numbers.
     */
    public List<BlessingType> types(Player player)
    {
        migrateLegacy(player);
        List<BlessingType> types = new ArrayList<>();

        for (NamespacedKey slot : slots)
        {
            BlessingType type = BlessingType.fromId(player.getPersistentDataContainer().get(slot, PersistentDataType.STRING));
            if (type != null)
                types.add(type);
        }

        return types;
    }

    /**
     * Always returns three lines, one per slot, with "Empty" for a missing or unknown id. It does
     * not migrate, so a legacy-only value shows as Empty until types() runs for that player.
     */
    public List<String> descriptions(Player player)
    {
        List<String> lines = new ArrayList<>();

        for (NamespacedKey slot : slots)
        {
            BlessingType type = BlessingType.fromId(player.getPersistentDataContainer().get(slot, PersistentDataType.STRING));
            lines.add(type == null ? "Empty" : type.displayName() + " — " + type.description());
        }

        return lines;
    }

    /**
     * Each call renews the 120-tick effects. They run out if tick is not called again within that
     * time.
     */
    public void tick()
    {
        for (Player player : plugin.getServer().getOnlinePlayers())
        {
            for (BlessingType type : types(player))
                type.apply(player);
        }
    }

    /**
     * Silently does nothing for a null type or a location without a world.
     */
    public void drop(BlessingType type, Location location)
    {
        if (type == null || location.getWorld() == null)
            return;

        Item item = location.getWorld().dropItemNaturally(location, items.createBlessing(type));
        item.setGlowing(true);
        item.setUnlimitedLifetime(true);
    }

    /**
     * Returns -1 only for a key not in slots; bind only ever passes keys from slots.
     */
    private int indexOf(NamespacedKey key)
    {
        for (int i = 0; i < slots.length; i++)
        {
            if (slots[i].equals(key))
                return i;
        }

        return -1;
    }

    /**
     * Runs on every types() call. After the first pass the legacy keys are gone, so later passes
     * only do lookups.
     */
    private void migrateLegacy(Player player)
    {
        for (int i = 0; i < legacySlots.length; i++)
        {
            String legacy = player.getPersistentDataContainer().get(legacySlots[i], PersistentDataType.STRING);
            if (legacy == null)
                continue;

            // "might" becomes KING and "swiftness" becomes HAZE; any other stored string becomes
            // SHATTERER.
            BlessingType converted = switch (legacy)
            {
                case "might" -> BlessingType.KING;
                case "swiftness" -> BlessingType.HAZE;
                default -> BlessingType.SHATTERER;
            };

            // An occupied current slot is never overwritten. The legacy key is still removed
            // below, so its value is lost in that case.
            if (!player.getPersistentDataContainer().has(slots[i], PersistentDataType.STRING))
                player.getPersistentDataContainer().set(slots[i], PersistentDataType.STRING, converted.id());

            player.getPersistentDataContainer().remove(legacySlots[i]);
        }
    }
}
