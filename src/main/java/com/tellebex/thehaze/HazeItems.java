/*
 * Builds the plugin's custom items as Bukkit ItemStacks (boss-summoning sigils, relic weapons and
 * armor, and blessings) and recognizes them later by a tag written into each item's persistent
 * data container under a plugin-namespaced key. Items for the five fixed bosses carry a byte
 * marker of 1. Aspect, cataclysm and primal items and blessings instead store their type's id
 * string, which the read-side helpers turn back into a type through that enum's parse method.
 * Relic builders finish by appending a controls block taken from LegendaryProfile, and relicId
 * maps any relic back to the same id format used for that lookup. registerRecipe first removes
 * every sigil recipe key and then, unless the config switch is off, re-adds shaped recipes whose
 * results come from the same sigil factories and whose center slot is always a heavy core.
 */
package com.tellebex.thehaze;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.ShapedRecipe;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

/**
 * Keeps no per-item state beyond its keys: each create method builds a new stack and each query
 * inspects only the stack passed in, so factories and queries can be called in any order once the
 * constructor has run.
 */
public final class HazeItems {
    /**
     * Owning plugin; it namespaces every key here and supplies the config read by registerRecipe.
     */
    private final HazePlugin plugin;
    /**
     * The key's string is what gets written into item data, so changing it in the constructor
     * would make sigils already held by players stop matching isSigil.
     */
    private final NamespacedKey sigilKey;
    /**
     * Marker written by createTempestHeart and checked by isTempestHeart and relicId.
     */
    private final NamespacedKey coreKey;
    private final NamespacedKey shattererSealKey;
    private final NamespacedKey yetiTotemKey;
    private final NamespacedKey faultHeartKey;
    private final NamespacedKey glacialHeartKey;
    private final NamespacedKey mechanismSigilKey;
    private final NamespacedKey machineHeartKey;
    private final NamespacedKey multiversalSigilKey;
    private final NamespacedKey multiversalHeartKey;
    /**
     * The aspect, cataclysm and primal keys from here through primalRelicKey hold a STRING type id
     * rather than a byte, so one key per family covers every boss in it. Sigil and relic keys stay
     * separate, so a sigil built here never reads as a relic.
     */
    private final NamespacedKey aspectSigilKey;
    private final NamespacedKey aspectRelicKey;
    private final NamespacedKey cataclysmSigilKey;
    private final NamespacedKey cataclysmRelicKey;
    private final NamespacedKey primalSigilKey;
    private final NamespacedKey primalRelicKey;
    /**
     * Holds a blessing's type id as a string; blessingType returns it without parsing.
     */
    private final NamespacedKey blessingKey;
    /**
     * Recipe keys for the five fixed sigils only. Family recipe keys are not stored; they are
     * rebuilt from type.id() + "_sigil_recipe" both when removing and when adding, and the two
     * spellings must stay identical or removal misses the registered recipe.
     */
    private final NamespacedKey hazeRecipeKey;
    private final NamespacedKey shattererRecipeKey;
    private final NamespacedKey yetiRecipeKey;
    private final NamespacedKey mechanismRecipeKey;
    private final NamespacedKey multiversalRecipeKey;

    /**
     * Builds every key up front from the plugin instance, which supplies each key's namespace.
     * NamespacedKey accepts only lowercase letters, digits and a few punctuation characters in the
     * key part, so a new key string outside that set throws here, during construction.
     */
    public HazeItems(HazePlugin plugin) {
        this.plugin = plugin;
        this.sigilKey = new NamespacedKey(plugin, "haze_sigil");
        this.coreKey = new NamespacedKey(plugin, "tempest_heart");
        this.shattererSealKey = new NamespacedKey(plugin, "shatterer_seal");
        this.yetiTotemKey = new NamespacedKey(plugin, "yeti_totem");
        this.faultHeartKey = new NamespacedKey(plugin, "fault_heart");
        this.glacialHeartKey = new NamespacedKey(plugin, "glacial_heart");
        this.mechanismSigilKey = new NamespacedKey(plugin, "mechanism_sigil");
        this.machineHeartKey = new NamespacedKey(plugin, "machine_heart");
        this.multiversalSigilKey = new NamespacedKey(plugin, "multiversal_sigil");
        this.multiversalHeartKey = new NamespacedKey(plugin, "multiversal_heart");
        this.aspectSigilKey = new NamespacedKey(plugin, "aspect_sigil");
        this.aspectRelicKey = new NamespacedKey(plugin, "aspect_relic");
        this.cataclysmSigilKey = new NamespacedKey(plugin, "cataclysm_sigil");
        this.cataclysmRelicKey = new NamespacedKey(plugin, "cataclysm_relic");
        this.primalSigilKey = new NamespacedKey(plugin, "primal_sigil");
        this.primalRelicKey = new NamespacedKey(plugin, "primal_relic");
        this.blessingKey = new NamespacedKey(plugin, "calamity_blessing");
        this.hazeRecipeKey = new NamespacedKey(plugin, "haze_sigil_recipe");
        this.shattererRecipeKey = new NamespacedKey(plugin, "shatterer_seal_recipe");
        this.yetiRecipeKey = new NamespacedKey(plugin, "yeti_totem_recipe");
        this.mechanismRecipeKey = new NamespacedKey(plugin, "mechanism_sigil_recipe");
        this.multiversalRecipeKey = new NamespacedKey(plugin, "multiversal_sigil_recipe");
    }

    /**
     * Returns a new one-item Haze Sigil stack on each call. registerRecipe also uses it as the
     * recipe result, so crafted sigils carry the same marker as ones handed out directly.
     */
    public ItemStack createSigil() {
        // The material alone does not make a sigil; only the tag written below does, so an
        // ordinary ominous trial key never passes isSigil.
        ItemStack item = new ItemStack(Material.OMINOUS_TRIAL_KEY);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName(ChatColor.DARK_AQUA + "Haze Sigil");
        meta.setLore(List.of(
            ChatColor.GRAY + "A trial key swallowed by a living storm.",
            ChatColor.AQUA + "Right-click a block to summon The Haze.",
            ChatColor.DARK_GRAY + "Each summoning mutates differently."
        ));
        // Forces the enchanted shimmer even though this item gets no enchantment.
        meta.setEnchantmentGlintOverride(true);
        // Writes the byte 1 that hasKey requires; any other byte value under this key would not
        // count as a sigil.
        meta.getPersistentDataContainer().set(sigilKey, PersistentDataType.BYTE, (byte) 1);
        // getItemMeta hands back a copy, so none of the changes above reach the stack until the
        // meta is set back here.
        item.setItemMeta(meta);
        return item;
    }

    /**
     * Builds the relic that relicId reports as "haze", a mace. Its stat lore is written first and
     * the F, Shift+F and double-sneak controls are appended after it.
     */
    public ItemStack createTempestHeart() {
        ItemStack item = new ItemStack(Material.MACE);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName(ChatColor.AQUA + "Tempest Sovereign");
        meta.setLore(List.of(
            ChatColor.GRAY + "The exposed core forged around a trial mace.",
            ChatColor.AQUA + "Stormbound: " + ChatColor.WHITE + "+20% movement while held",
            ChatColor.AQUA + "Eye Strike: " + ChatColor.WHITE + "critical hits launch enemies",
            ChatColor.AQUA + "Right-click: " + ChatColor.WHITE + "fires an aimed Sovereign Wind Charge"
        ));
        meta.setEnchantmentGlintOverride(true);
        meta.setUnbreakable(true);
        // Hides the tooltip line that setUnbreakable would otherwise add, so only the custom lore
        // describes the item.
        meta.addItemFlags(ItemFlag.HIDE_UNBREAKABLE);
        // The true flag bypasses the vanilla level cap, which is what allows Unbreaking 5 here
        // when the normal maximum is 3.
        meta.addEnchant(Enchantment.DENSITY, 5, true);
        meta.addEnchant(Enchantment.WIND_BURST, 3, true);
        meta.addEnchant(Enchantment.UNBREAKING, 5, true);
        meta.getPersistentDataContainer().set(coreKey, PersistentDataType.BYTE, (byte) 1);
        // Must run after setLore, because it copies the current lore and appends to it; a setLore
        // call placed after it would wipe the controls block.
        appendLegendaryControls(meta, LegendaryProfile.HAZE);
        item.setItemMeta(meta);
        return item;
    }

    public ItemStack createShattererSeal() {
        ItemStack item = new ItemStack(Material.ECHO_SHARD);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName(ChatColor.DARK_RED + "Shatterer Seal");
        meta.setLore(List.of(
            ChatColor.GRAY + "A tectonic scar compressed into an echo shard.",
            ChatColor.GOLD + "Right-click a block to awaken The Shatterer.",
            ChatColor.DARK_GRAY + "The earth will remember the fight."
        ));
        meta.setEnchantmentGlintOverride(true);
        meta.getPersistentDataContainer().set(shattererSealKey, PersistentDataType.BYTE, (byte) 1);
        item.setItemMeta(meta);
        return item;
    }

    public ItemStack createYetiTotem() {
        ItemStack item = new ItemStack(Material.GOAT_HORN);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName(ChatColor.AQUA + "Yeti Totem");
        meta.setLore(List.of(
            ChatColor.GRAY + "A horn carrying the first blizzard.",
            ChatColor.WHITE + "Right-click a block to call The Yeti.",
            ChatColor.DARK_GRAY + "A 50 × 50 domain will freeze and later restore."
        ));
        meta.setEnchantmentGlintOverride(true);
        meta.getPersistentDataContainer().set(yetiTotemKey, PersistentDataType.BYTE, (byte) 1);
        item.setItemMeta(meta);
        return item;
    }

    /**
     * Builds the relic relicId reports as "shatterer", a second mace told apart from the Haze one
     * only by faultHeartKey, and gives it the SHATTERER controls profile.
     */
    public ItemStack createFaultHeart() {
        ItemStack item = new ItemStack(Material.MACE);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName(ChatColor.GOLD + "Worldsplitter");
        meta.setLore(List.of(
            ChatColor.GRAY + "The Shatterer's heart reforged as a tectonic maul.",
            ChatColor.RED + "Faultstrike: " + ChatColor.WHITE + "heavy hits erupt beneath the victim",
            ChatColor.GOLD + "Aftershock: " + ChatColor.WHITE + "slam damage splashes nearby enemies",
            ChatColor.DARK_RED + "Mantleborn: " + ChatColor.WHITE + "fire and explosion damage reduced while held"
        ));
        meta.setEnchantmentGlintOverride(true);
        meta.setUnbreakable(true);
        meta.addItemFlags(ItemFlag.HIDE_UNBREAKABLE);
        // Density 6 is one level above the vanilla cap of 5; the true flag lets it through.
        meta.addEnchant(Enchantment.DENSITY, 6, true);
        meta.addEnchant(Enchantment.BREACH, 4, true);
        meta.addEnchant(Enchantment.UNBREAKING, 5, true);
        meta.getPersistentDataContainer().set(faultHeartKey, PersistentDataType.BYTE, (byte) 1);
        appendLegendaryControls(meta, LegendaryProfile.SHATTERER);
        item.setItemMeta(meta);
        return item;
    }

    /**
     * Builds the relic reported as "yeti" on a netherite chestplate, marked with glacialHeartKey
     * and given the YETI controls profile.
     */
    public ItemStack createGlacialHeart() {
        ItemStack item = new ItemStack(Material.NETHERITE_CHESTPLATE);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName(ChatColor.AQUA + "Heart of the First Winter");
        meta.setLore(List.of(
            ChatColor.GRAY + "Living armor carved from the Yeti's frozen heart.",
            ChatColor.AQUA + "Permafrost: " + ChatColor.WHITE + "freezes and slows melee attackers",
            ChatColor.WHITE + "Whiteout Hide: " + ChatColor.AQUA + "resistance below five hearts",
            ChatColor.BLUE + "Winterwalker: " + ChatColor.WHITE + "never takes freezing damage"
        ));
        meta.setEnchantmentGlintOverride(true);
        meta.setUnbreakable(true);
        meta.addItemFlags(ItemFlag.HIDE_UNBREAKABLE);
        // Protection 6 and Thorns 4 each exceed their vanilla caps of 4 and 3, which the true flag
        // permits.
        meta.addEnchant(Enchantment.PROTECTION, 6, true);
        meta.addEnchant(Enchantment.THORNS, 4, true);
        meta.addEnchant(Enchantment.UNBREAKING, 5, true);
        meta.getPersistentDataContainer().set(glacialHeartKey, PersistentDataType.BYTE, (byte) 1);
        appendLegendaryControls(meta, LegendaryProfile.YETI);
        item.setItemMeta(meta);
        return item;
    }

    /**
     * Builds the Mechanism sigil on a lodestone base. Like the other sigils, it carries only a
     * byte marker, with no enchantments and no controls block.
     */
    public ItemStack createMechanismSigil() {
        ItemStack item = new ItemStack(Material.LODESTONE);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName(ChatColor.RED + "Mechanism Sigil");
        meta.setLore(List.of(
            ChatColor.GRAY + "A reactor lock etched into magnetic stone.",
            ChatColor.GOLD + "Right-click a block to activate The Mechanism.",
            ChatColor.DARK_GRAY + "Its core only opens after it overclocks."
        ));
        meta.setEnchantmentGlintOverride(true);
        meta.getPersistentDataContainer().set(mechanismSigilKey, PersistentDataType.BYTE, (byte) 1);
        item.setItemMeta(meta);
        return item;
    }

    /**
     * Builds the relic reported as "mechanism" on a netherite pickaxe, marked with machineHeartKey
     * and given the MECHANISM controls profile.
     */
    public ItemStack createMachineHeart() {
        ItemStack item = new ItemStack(Material.NETHERITE_PICKAXE);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName(ChatColor.GOLD + "Overclocked Breaker");
        meta.setLore(List.of(
            ChatColor.GRAY + "The seized Dynamo mounted in a mining chassis.",
            ChatColor.YELLOW + "Arc Chain: " + ChatColor.WHITE + "hits jump lightning to three enemies",
            ChatColor.RED + "Overclock: " + ChatColor.WHITE + "every fifth hit gains enormous speed",
            ChatColor.GOLD + "Machinebane: " + ChatColor.WHITE + "bonus damage to armored targets"
        ));
        meta.setEnchantmentGlintOverride(true);
        meta.setUnbreakable(true);
        meta.addItemFlags(ItemFlag.HIDE_UNBREAKABLE);
        meta.addEnchant(Enchantment.EFFICIENCY, 7, true);
        meta.addEnchant(Enchantment.SHARPNESS, 6, true);
        meta.addEnchant(Enchantment.UNBREAKING, 5, true);
        meta.getPersistentDataContainer().set(machineHeartKey, PersistentDataType.BYTE, (byte) 1);
        appendLegendaryControls(meta, LegendaryProfile.MECHANISM);
        item.setItemMeta(meta);
        return item;
    }

    /**
     * Builds the Multiversal King sigil on an ender eye base, marked with multiversalSigilKey.
     */
    public ItemStack createMultiversalSigil() {
        ItemStack item = new ItemStack(Material.ENDER_EYE);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName(ChatColor.DARK_PURPLE + "Multiversal Sigil");
        meta.setLore(List.of(
            ChatColor.GRAY + "An Ender Eye burning with Nether flame.",
            ChatColor.GOLD + "Right-click a block to summon The Multiversal King.",
            ChatColor.DARK_GRAY + "The End and Nether will bleed together."
        ));
        meta.setEnchantmentGlintOverride(true);
        meta.getPersistentDataContainer().set(multiversalSigilKey, PersistentDataType.BYTE, (byte) 1);
        item.setItemMeta(meta);
        return item;
    }

    /**
     * Builds the relic that relicId reports as "king", a netherite sword, matching the KING
     * profile passed below.
     */
    public ItemStack createMultiversalHeart() {
        ItemStack item = new ItemStack(Material.NETHERITE_SWORD);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName(ChatColor.DARK_PURPLE + "Sovereign of Two Realms");
        meta.setLore(List.of(
            ChatColor.GRAY + "The final King's surviving edge.",
            ChatColor.DARK_PURPLE + "Realm Rend: " + ChatColor.WHITE + "alternates Wither and Soulfire hits",
            ChatColor.LIGHT_PURPLE + "Riftstep: " + ChatColor.WHITE + "lethal damage may blink you to safety",
            ChatColor.RED + "Apex Edge: " + ChatColor.WHITE + "damage rises as your health falls"
        ));
        meta.setEnchantmentGlintOverride(true);
        meta.setUnbreakable(true);
        meta.addItemFlags(ItemFlag.HIDE_UNBREAKABLE);
        // Sharpness 7, Fire Aspect 3 and Looting 4 each run past their vanilla caps of 5, 2 and 3,
        // allowed by the true flag.
        meta.addEnchant(Enchantment.SHARPNESS, 7, true);
        meta.addEnchant(Enchantment.FIRE_ASPECT, 3, true);
        meta.addEnchant(Enchantment.LOOTING, 4, true);
        meta.addEnchant(Enchantment.UNBREAKING, 5, true);
        meta.getPersistentDataContainer().set(multiversalHeartKey, PersistentDataType.BYTE, (byte) 1);
        appendLegendaryControls(meta, LegendaryProfile.KING);
        item.setItemMeta(meta);
        return item;
    }

    /**
     * Builds the sigil for any aspect boss from values its type supplies: material, color, display
     * name and subtitle. The id is stored as a string, so aspectSigilType recovers the exact boss
     * from a crafted or given item.
     */
    public ItemStack createAspectSigil(AspectBossType type) {
        ItemStack item = new ItemStack(type.sigilMaterial());
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName(type.color() + type.displayName() + " Sigil");
        meta.setLore(List.of(
            ChatColor.GRAY + "A cinematic calamity seal.",
            ChatColor.GOLD + "Right-click a block to summon " + type.displayName() + ".",
            ChatColor.DARK_GRAY + "The " + type.subtitle() + " answers."
        ));
        meta.setEnchantmentGlintOverride(true);
        // One string key serves every aspect type; the value stored here is what
        // AspectBossType.parse receives when the item is read back.
        meta.getPersistentDataContainer().set(aspectSigilKey, PersistentDataType.STRING, type.id());
        item.setItemMeta(meta);
        return item;
    }

    /**
     * Builds an aspect boss's relic. The material, name and lore come from switch expressions with
     * no default branch, so adding a constant to AspectBossType stops this method compiling until
     * all three switches cover it.
     */
    public ItemStack createAspectRelic(AspectBossType type) {
        ItemStack item = new ItemStack(switch (type) {
            case VERDANT_COLOSSUS -> Material.MACE;
            case CINDER_EMPRESS -> Material.NETHERITE_SWORD;
            case ABYSSAL_LEVIATHAN -> Material.TRIDENT;
            case ROTMOTHER -> Material.BOW;
            case MOONFALL_HARBINGER -> Material.ELYTRA;
        });
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName(type.color() + switch (type) {
            case ABYSSAL_LEVIATHAN -> "Trident of the Drowned Crown";
            case CINDER_EMPRESS -> "Phoenixbrand";
            case ROTMOTHER -> "Garden of Teeth";
            case VERDANT_COLOSSUS -> "Worldroot Maul";
            case MOONFALL_HARBINGER -> "Eclipse Wings";
        });
        List<String> lore = switch (type) {
            case ABYSSAL_LEVIATHAN -> List.of(
                ChatColor.GRAY + "Three gifts of the abyss.",
                ChatColor.AQUA + "Riptide Hunter: " + ChatColor.WHITE + "hits launch an undertow",
                ChatColor.DARK_AQUA + "Drowned Crown: " + ChatColor.WHITE + "water grants speed and strength",
                ChatColor.BLUE + "Trenchbite: " + ChatColor.WHITE + "slows struck enemies"
            );
            case CINDER_EMPRESS -> List.of(
                ChatColor.GRAY + "A blade that survived Crownfall.",
                ChatColor.RED + "Phoenix Brand: " + ChatColor.WHITE + "ignites and detonates combo hits",
                ChatColor.GOLD + "Rebirth: " + ChatColor.WHITE + "one lethal hit per life restores four hearts",
                ChatColor.DARK_RED + "Ashen Tempo: " + ChatColor.WHITE + "kills grant speed"
            );
            case ROTMOTHER -> List.of(
                ChatColor.GRAY + "A living bow grown from the Great Rot.",
                ChatColor.DARK_GREEN + "Blight Arrows: " + ChatColor.WHITE + "shots poison and seed victims",
                ChatColor.GREEN + "Garden Feed: " + ChatColor.WHITE + "poisoned kills restore health",
                ChatColor.YELLOW + "Sporeburst: " + ChatColor.WHITE + "every fourth arrow blooms on impact"
            );
            case VERDANT_COLOSSUS -> List.of(
                ChatColor.GRAY + "The weight of an awakened Worldroot.",
                ChatColor.GREEN + "Rootbreak: " + ChatColor.WHITE + "slams pin nearby enemies",
                ChatColor.DARK_GREEN + "Heartwood: " + ChatColor.WHITE + "standing still builds resistance",
                ChatColor.GOLD + "Seedfall: " + ChatColor.WHITE + "critical hits throw the target upward"
            );
            case MOONFALL_HARBINGER -> List.of(
                ChatColor.GRAY + "Wings cut from a total eclipse.",
                ChatColor.AQUA + "Moonflight: " + ChatColor.WHITE + "permanent slow falling while worn",
                ChatColor.DARK_PURPLE + "Gravity Veil: " + ChatColor.WHITE + "projectiles sometimes miss you",
                ChatColor.WHITE + "Comet Dive: " + ChatColor.AQUA + "falling attacks deal bonus damage"
            );
        };
        meta.setLore(lore);
        meta.setEnchantmentGlintOverride(true);
        meta.setUnbreakable(true);
        meta.addItemFlags(ItemFlag.HIDE_UNBREAKABLE);
        // A switch statement, unlike the expressions above, need not cover every constant, so a
        // type missing here would quietly get only the Unbreaking added after it.
        switch (type) {
            case ABYSSAL_LEVIATHAN -> {
                meta.addEnchant(Enchantment.IMPALING, 6, true);
                meta.addEnchant(Enchantment.LOYALTY, 4, true);
                meta.addEnchant(Enchantment.CHANNELING, 1, true);
            }
            case VERDANT_COLOSSUS -> {
                meta.addEnchant(Enchantment.DENSITY, 6, true);
                meta.addEnchant(Enchantment.BREACH, 3, true);
                meta.addEnchant(Enchantment.WIND_BURST, 2, true);
            }
            case CINDER_EMPRESS -> {
                meta.addEnchant(Enchantment.SHARPNESS, 6, true);
                meta.addEnchant(Enchantment.FIRE_ASPECT, 3, true);
                meta.addEnchant(Enchantment.LOOTING, 3, true);
            }
            case ROTMOTHER -> {
                meta.addEnchant(Enchantment.POWER, 6, true);
                meta.addEnchant(Enchantment.PUNCH, 3, true);
                meta.addEnchant(Enchantment.INFINITY, 1, true);
            }
            // The elytra relic gets just Protection 5 from this switch.
            case MOONFALL_HARBINGER -> {
                meta.addEnchant(Enchantment.PROTECTION, 5, true);
            }
        }
        // Placed after the switch so every aspect relic gets Unbreaking 5, whichever branch ran.
        meta.addEnchant(Enchantment.UNBREAKING, 5, true);
        // aspectRelicType parses this id back, and relicId prefixes it with "aspect:".
        meta.getPersistentDataContainer().set(aspectRelicKey, PersistentDataType.STRING, type.id());
        // The profile id uses the same "aspect:" prefix that relicId returns, so both lookups
        // agree. If fromId yields null, appendLegendaryControls leaves the lore as set above.
        appendLegendaryControls(meta, LegendaryProfile.fromId("aspect:" + type.id()));
        item.setItemMeta(meta);
        return item;
    }


    /**
     * Same layout as the aspect sigil but under cataclysmSigilKey, so the two families are told
     * apart by key, not by material.
     */
    public ItemStack createCataclysmSigil(CataclysmBossType type) {
        ItemStack item = new ItemStack(type.sigilMaterial());
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName(type.color() + type.displayName() + " Sigil");
        meta.setLore(List.of(
            ChatColor.GRAY + "A seal for a singular calamity.",
            ChatColor.GOLD + "Right-click a block to summon " + type.displayName() + ".",
            ChatColor.DARK_GRAY + type.subtitle() + " answers."
        ));
        meta.setEnchantmentGlintOverride(true);
        meta.getPersistentDataContainer().set(cataclysmSigilKey, PersistentDataType.STRING, type.id());
        item.setItemMeta(meta);
        return item;
    }

    /**
     * Builds a cataclysm boss's relic. As with aspect relics, the three switch expressions must
     * name every CataclysmBossType constant for the class to compile.
     */
    public ItemStack createCataclysmRelic(CataclysmBossType type) {
        ItemStack item = new ItemStack(switch (type) {
            case IRON_DREADNOUGHT -> Material.NETHERITE_CHESTPLATE;
            case THUNDER_ROC -> Material.TRIDENT;
            case SAND_TYRANT -> Material.NETHERITE_BOOTS;
            // CHRONO_ARCHIVIST's relic is a clock; its lore describes it as held in the offhand.
            case CHRONO_ARCHIVIST -> Material.CLOCK;
            case GLASS_SERAPH -> Material.ELYTRA;
            case NULL_ENGINE -> Material.NETHERITE_HELMET;
            case BLOODMOON_HUNTSMAN -> Material.CROSSBOW;
            case STRINGMASTER -> Material.BOW;
        });
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName(type.color() + switch (type) {
            case IRON_DREADNOUGHT -> "Dreadnought Carapace";
            case THUNDER_ROC -> "Heavenpiercer";
            case SAND_TYRANT -> "Sandstrider Greaves";
            case CHRONO_ARCHIVIST -> "The Last Revision";
            case GLASS_SERAPH -> "Seraphic Prismwings";
            case NULL_ENGINE -> "Nullspace Crown";
            case BLOODMOON_HUNTSMAN -> "The Last Quarry";
            case STRINGMASTER -> "Marionette's Bow";
        });
        List<String> lore = switch (type) {
            case IRON_DREADNOUGHT -> List.of(
                ChatColor.GRAY + "Four invisible plates orbit the wearer.",
                ChatColor.DARK_GRAY + "Siege Plate: " + ChatColor.WHITE + "reduces the first four heavy hits",
                ChatColor.RED + "Boiler Heart: " + ChatColor.WHITE + "low health grants resistance",
                ChatColor.GOLD + "Retaliation: " + ChatColor.WHITE + "blocked hits damage attackers"
            );
            case THUNDER_ROC -> List.of(
                ChatColor.GRAY + "A trident made from the Roc's final talon.",
                ChatColor.YELLOW + "Talonbolt: " + ChatColor.WHITE + "critical hits call visual lightning",
                ChatColor.AQUA + "Skyhook: " + ChatColor.WHITE + "throws enemies upward",
                ChatColor.BLUE + "Stormhunter: " + ChatColor.WHITE + "rain grants speed and power"
            );
            case SAND_TYRANT -> List.of(
                ChatColor.GRAY + "Greaves that walk on a moving empire.",
                ChatColor.YELLOW + "Dunewalk: " + ChatColor.WHITE + "speed on sand and soul sand",
                ChatColor.GOLD + "Mirage: " + ChatColor.WHITE + "sprinting may leave a decoy and cleanse slows",
                ChatColor.GRAY + "Tombless: " + ChatColor.WHITE + "negates fall damage"
            );
            case CHRONO_ARCHIVIST -> List.of(
                ChatColor.GRAY + "An offhand relic that remembers you.",
                ChatColor.GOLD + "Revision: " + ChatColor.WHITE + "lethal damage rewinds health and position",
                ChatColor.YELLOW + "Borrowed Second: " + ChatColor.WHITE + "damage grants brief haste",
                ChatColor.LIGHT_PURPLE + "Footnote: " + ChatColor.WHITE + "every seventh hit repeats"
            );
            case GLASS_SERAPH -> List.of(
                ChatColor.GRAY + "Unbreakable wings of living prism glass.",
                ChatColor.AQUA + "Refraction: " + ChatColor.WHITE + "chance to deflect projectiles",
                ChatColor.WHITE + "Prism Glide: " + ChatColor.AQUA + "faster aerial movement",
                ChatColor.LIGHT_PURPLE + "Shatterlight: " + ChatColor.WHITE + "hard landings burst nearby enemies"
            );
            case NULL_ENGINE -> List.of(
                ChatColor.GRAY + "A crown occupying several coordinates.",
                ChatColor.DARK_PURPLE + "Nullstep: " + ChatColor.WHITE + "sometimes folds you away from damage",
                ChatColor.LIGHT_PURPLE + "Vector Shield: " + ChatColor.WHITE + "reduces knockback",
                ChatColor.WHITE + "Zero Sum: " + ChatColor.DARK_PURPLE + "taking damage may return part to the attacker"
            );
            case BLOODMOON_HUNTSMAN -> List.of(
                ChatColor.GRAY + "The weapon reserved for the last quarry.",
                ChatColor.DARK_RED + "Hunter's Mark: " + ChatColor.WHITE + "first shot marks a target",
                ChatColor.RED + "Execution: " + ChatColor.WHITE + "third shot against a mark deals bonus damage",
                ChatColor.GOLD + "Predator's Tempo: " + ChatColor.WHITE + "rapid kills reload your crossbow"
            );
            case STRINGMASTER -> List.of(
                ChatColor.GRAY + "Its arrows still trail invisible hands.",
                ChatColor.LIGHT_PURPLE + "Hooked Thread: " + ChatColor.WHITE + "arrows pull victims toward you",
                ChatColor.DARK_PURPLE + "Puppet Step: " + ChatColor.WHITE + "every fourth hit forces a sideways stumble",
                ChatColor.WHITE + "Severance: " + ChatColor.LIGHT_PURPLE + "kills cut all negative effects"
            );
        };
        meta.setLore(lore);
        meta.setEnchantmentGlintOverride(true);
        meta.setUnbreakable(true);
        meta.addItemFlags(ItemFlag.HIDE_UNBREAKABLE);
        // Unlike the aspect and primal builders, nothing adds Unbreaking after this switch. Only
        // GLASS_SERAPH gets Unbreaking 5, and CHRONO_ARCHIVIST has no case, so its clock carries
        // no enchantments and only the forced glint.
        switch (type) {
            case IRON_DREADNOUGHT -> {
                // Protection 7 and Thorns 4, above vanilla caps of 4 and 3.
                meta.addEnchant(Enchantment.PROTECTION, 7, true);
                meta.addEnchant(Enchantment.THORNS, 4, true);
            }
            case THUNDER_ROC -> {
                meta.addEnchant(Enchantment.IMPALING, 7, true);
                meta.addEnchant(Enchantment.LOYALTY, 4, true);
                meta.addEnchant(Enchantment.CHANNELING, 1, true);
            }
            case SAND_TYRANT -> {
                meta.addEnchant(Enchantment.PROTECTION, 5, true);
                // Feather Falling 7 and Soul Speed 4 exceed their vanilla caps of 4 and 3.
                meta.addEnchant(Enchantment.FEATHER_FALLING, 7, true);
                meta.addEnchant(Enchantment.SOUL_SPEED, 4, true);
            }
            case GLASS_SERAPH -> {
                meta.addEnchant(Enchantment.PROTECTION, 5, true);
                meta.addEnchant(Enchantment.UNBREAKING, 5, true);
            }
            case NULL_ENGINE -> {
                meta.addEnchant(Enchantment.PROTECTION, 6, true);
                meta.addEnchant(Enchantment.PROJECTILE_PROTECTION, 6, true);
            }
            case BLOODMOON_HUNTSMAN -> {
                // Quick Charge 5 and Piercing 5 are above vanilla caps of 3 and 4; Multishot 1 is
                // its normal maximum.
                meta.addEnchant(Enchantment.QUICK_CHARGE, 5, true);
                meta.addEnchant(Enchantment.MULTISHOT, 1, true);
                meta.addEnchant(Enchantment.PIERCING, 5, true);
            }
            case STRINGMASTER -> {
                meta.addEnchant(Enchantment.POWER, 6, true);
                meta.addEnchant(Enchantment.PUNCH, 3, true);
                meta.addEnchant(Enchantment.INFINITY, 1, true);
            }
        }
        // Read back by cataclysmRelicType. relicId reports it as "cat:" plus this id, the same
        // string built for the profile lookup below.
        meta.getPersistentDataContainer().set(cataclysmRelicKey, PersistentDataType.STRING, type.id());
        appendLegendaryControls(meta, LegendaryProfile.fromId("cat:" + type.id()));
        item.setItemMeta(meta);
        return item;
    }


    /**
     * Builds a primal boss's sigil from the type's material, color, name and subtitle, tagged with
     * primalSigilKey.
     */
    public ItemStack createPrimalSigil(PrimalBossType type) {
        ItemStack item = new ItemStack(type.sigilMaterial());
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName(type.color() + type.displayName() + " Sigil");
        meta.setLore(List.of(
            ChatColor.GRAY + "A seal torn from a grounded calamity.",
            ChatColor.GOLD + "Right-click a block to summon " + type.displayName() + ".",
            ChatColor.DARK_GRAY + type.subtitle() + " will reshape the battlefield."
        ));
        meta.setEnchantmentGlintOverride(true);
        meta.getPersistentDataContainer().set(primalSigilKey, PersistentDataType.STRING, type.id());
        item.setItemMeta(meta);
        return item;
    }

    /**
     * Builds a primal boss's relic. Its lore has two ability lines where the other relic families
     * have three, and the controls block is appended after them.
     */
    public ItemStack createPrimalRelic(PrimalBossType type) {
        ItemStack item = new ItemStack(switch (type) {
            case DEVOURER -> Material.NETHERITE_AXE;
            case RESONANT_CHOIR -> Material.MACE;
            case SWARMMIND -> Material.BOW;
            case CALDERA -> Material.NETHERITE_PICKAXE;
        });
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName(type.color() + switch (type) {
            case DEVOURER -> "Hunger of the Deep";
            case RESONANT_CHOIR -> "The Final Chime";
            case SWARMMIND -> "Broodstring";
            case CALDERA -> "Mantlebreaker";
        });
        List<String> lore = switch (type) {
            case DEVOURER -> List.of(
                ChatColor.GRAY + "The jaw that could not finish eating the world.",
                ChatColor.DARK_GRAY + "Ravenous: " + ChatColor.WHITE + "every fourth hit tears an area bite",
                ChatColor.DARK_PURPLE + "Satiated Edge: " + ChatColor.WHITE + "bonus damage to high-health targets"
            );
            case RESONANT_CHOIR -> List.of(
                ChatColor.GRAY + "A weapon tuned to the mountain's last note.",
                ChatColor.LIGHT_PURPLE + "Four-Beat Measure: " + ChatColor.WHITE + "every fourth hit resonates twice",
                ChatColor.AQUA + "Shatterchime: " + ChatColor.WHITE + "critical impacts launch crystal force"
            );
            case SWARMMIND -> List.of(
                ChatColor.GRAY + "Every strand still remembers the hive.",
                ChatColor.DARK_GREEN + "Venom Relay: " + ChatColor.WHITE + "arrows poison and spread to nearby enemies",
                ChatColor.GREEN + "Broodwake: " + ChatColor.WHITE + "every fifth shot releases a damaging swarm"
            );
            case CALDERA -> List.of(
                ChatColor.GRAY + "A drill cooled in the open mantle.",
                ChatColor.RED + "Crustbreak: " + ChatColor.WHITE + "heavy hits detonate armor",
                ChatColor.GOLD + "Pressure Strike: " + ChatColor.WHITE + "every fifth hit erupts beneath the target"
            );
        };
        meta.setLore(lore);
        meta.setEnchantmentGlintOverride(true);
        meta.setUnbreakable(true);
        meta.addItemFlags(ItemFlag.HIDE_UNBREAKABLE);
        switch (type) {
            case DEVOURER -> {
                meta.addEnchant(Enchantment.SHARPNESS, 7, true);
                meta.addEnchant(Enchantment.EFFICIENCY, 6, true);
            }
            case RESONANT_CHOIR -> {
                meta.addEnchant(Enchantment.DENSITY, 7, true);
                meta.addEnchant(Enchantment.BREACH, 4, true);
            }
            case SWARMMIND -> {
                meta.addEnchant(Enchantment.POWER, 7, true);
                meta.addEnchant(Enchantment.PUNCH, 3, true);
                meta.addEnchant(Enchantment.INFINITY, 1, true);
            }
            case CALDERA -> {
                // CALDERA's pickaxe carries Sharpness 6 alongside Efficiency 8 and Fortune 4, the
                // last two above vanilla caps of 5 and 3.
                meta.addEnchant(Enchantment.EFFICIENCY, 8, true);
                meta.addEnchant(Enchantment.FORTUNE, 4, true);
                meta.addEnchant(Enchantment.SHARPNESS, 6, true);
            }
        }
        // As with aspect relics, Unbreaking 5 is added after the switch for every primal type.
        meta.addEnchant(Enchantment.UNBREAKING, 5, true);
        meta.getPersistentDataContainer().set(primalRelicKey, PersistentDataType.STRING, type.id());
        // The "primal:" prefix matches what relicId returns for this item.
        appendLegendaryControls(meta, LegendaryProfile.fromId("primal:" + type.id()));
        item.setItemMeta(meta);
        return item;
    }

    /**
     * Builds a blessing whose material and colored name come from the type; only the type id is
     * stored, under blessingKey.
     */
    public ItemStack createBlessing(BlessingType type) {
        ItemStack item = new ItemStack(type.material());
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName(type.coloredName());
        meta.setLore(List.of(
            ChatColor.GRAY + "Claimed from " + type.bossName() + ".",
            ChatColor.LIGHT_PURPLE + type.description(),
            ChatColor.GOLD + "Right-click to bind permanently.",
            ChatColor.DARK_GRAY + "Three blessing slots • duplicate-proof • one use"
        ));
        meta.setEnchantmentGlintOverride(true);
        // blessingType hands back exactly this string, so it is the only record of which blessing
        // the item holds.
        meta.getPersistentDataContainer().set(blessingKey, PersistentDataType.STRING, type.id());
        item.setItemMeta(meta);
        return item;
    }

    /** Returns the blessing type id if {@code item} is a blessing, else null. */
    public String blessingType(ItemStack item) {
        if (item == null || !item.hasItemMeta()) return null;
        // The value is returned without parsing, so any string stored under blessingKey makes
        // isBlessing true.
        return item.getItemMeta().getPersistentDataContainer()
            .get(blessingKey, PersistentDataType.STRING);
    }

    public boolean isBlessing(ItemStack item) {
        return blessingType(item) != null;
    }

    /**
     * Tries each relic kind in a fixed order and returns the first match. The five fixed relics
     * give plain ids such as "haze" or "king"; family relics give a prefix plus the type id, for
     * example "cat:" followed by the CataclysmBossType id. A stack that matches none, including
     * null, yields null.
     */
    public String relicId(ItemStack item) {
        if (isTempestHeart(item)) return "haze";
        if (isFaultHeart(item)) return "shatterer";
        if (isGlacialHeart(item)) return "yeti";
        if (isMachineHeart(item)) return "mechanism";
        if (isMultiversalHeart(item)) return "king";
        AspectBossType aspect = aspectRelicType(item);
        if (aspect != null) return "aspect:" + aspect.id();
        CataclysmBossType cataclysm = cataclysmRelicType(item);
        if (cataclysm != null) return "cat:" + cataclysm.id();
        PrimalBossType primal = primalRelicType(item);
        // Last check; a null primal type becomes the method's null result.
        return primal == null ? null : "primal:" + primal.id();
    }

    /**
     * Adds a blank separator line and then three control lines (F, Shift+F, double-sneak) whose
     * text comes from the profile.
     */
    private void appendLegendaryControls(ItemMeta meta, LegendaryProfile profile) {
        // A null profile leaves the meta untouched, which lets callers pass fromId results without
        // checking them.
        if (profile == null) return;
        // The existing lore is copied into a new ArrayList before appending. An item with no lore
        // starts from an empty list, so the controls block then becomes its whole lore.
        List<String> lore = meta.hasLore() ? new ArrayList<>(meta.getLore()) : new ArrayList<>();
        lore.add("");
        lore.add(ChatColor.GOLD + "F — " + ChatColor.WHITE + profile.primary());
        lore.add(ChatColor.YELLOW + "Shift+F — " + ChatColor.WHITE + profile.secondary());
        lore.add(ChatColor.AQUA + "Double-sneak — " + ChatColor.WHITE + profile.mobility());
        meta.setLore(lore);
    }

    /**
     * Every fixed-item predicate reduces to hasKey with its own marker key, so the material plays
     * no part in recognition.
     */
    public boolean isSigil(ItemStack item) { return hasKey(item, sigilKey); }
    public boolean isTempestHeart(ItemStack item) { return hasKey(item, coreKey); }
    public boolean isShattererSeal(ItemStack item) { return hasKey(item, shattererSealKey); }
    public boolean isYetiTotem(ItemStack item) { return hasKey(item, yetiTotemKey); }
    public boolean isFaultHeart(ItemStack item) { return hasKey(item, faultHeartKey); }
    public boolean isGlacialHeart(ItemStack item) { return hasKey(item, glacialHeartKey); }
    public boolean isMechanismSigil(ItemStack item) { return hasKey(item, mechanismSigilKey); }
    public boolean isMachineHeart(ItemStack item) { return hasKey(item, machineHeartKey); }
    public boolean isMultiversalSigil(ItemStack item) { return hasKey(item, multiversalSigilKey); }
    public boolean isMultiversalHeart(ItemStack item) { return hasKey(item, multiversalHeartKey); }
    /**
     * Family predicates are true only when the stored string parses to a type; the Type accessors
     * below return that parsed value, or null.
     */
    public boolean isAspectSigil(ItemStack item) { return getAspectType(item, aspectSigilKey) != null; }
    public boolean isAspectRelic(ItemStack item) { return getAspectType(item, aspectRelicKey) != null; }
    public AspectBossType aspectSigilType(ItemStack item) { return getAspectType(item, aspectSigilKey); }
    public AspectBossType aspectRelicType(ItemStack item) { return getAspectType(item, aspectRelicKey); }
    public boolean isCataclysmSigil(ItemStack item) { return cataclysmType(item, cataclysmSigilKey) != null; }
    public boolean isCataclysmRelic(ItemStack item) { return cataclysmType(item, cataclysmRelicKey) != null; }
    public CataclysmBossType cataclysmSigilType(ItemStack item) { return cataclysmType(item, cataclysmSigilKey); }
    public CataclysmBossType cataclysmRelicType(ItemStack item) { return cataclysmType(item, cataclysmRelicKey); }


    public boolean isPrimalSigil(ItemStack item) { return primalType(item, primalSigilKey) != null; }
    public boolean isPrimalRelic(ItemStack item) { return primalType(item, primalRelicKey) != null; }
    public PrimalBossType primalSigilType(ItemStack item) { return primalType(item, primalSigilKey); }
    public PrimalBossType primalRelicType(ItemStack item) { return primalType(item, primalRelicKey); }
    /**
     * Shared byte-marker check used by all ten fixed-item predicates.
     */
    private boolean hasKey(ItemStack item, NamespacedKey key) {
        // Null, air and meta-less stacks return false before the data container is touched.
        if (item == null || item.getType().isAir() || !item.hasItemMeta()) return false;
        Byte marker = item.getItemMeta().getPersistentDataContainer().get(key, PersistentDataType.BYTE);
        // The null check must come first: comparing the boxed Byte with a byte unboxes it, which
        // would throw on an absent key.
        return marker != null && marker == (byte) 1;
    }

    /**
     * When the key is absent the container returns null, and that null goes straight to
     * AspectBossType.parse, so the result for an untagged item depends on how parse handles null.
     */
    private AspectBossType getAspectType(ItemStack item, NamespacedKey key) {
        if (item == null || item.getType().isAir() || !item.hasItemMeta()) return null;
        return AspectBossType.parse(item.getItemMeta().getPersistentDataContainer()
            .get(key, PersistentDataType.STRING));
    }

    /**
     * Same guard and parse step as getAspectType, reading through CataclysmBossType.parse.
     */
    private CataclysmBossType cataclysmType(ItemStack item, NamespacedKey key) {
        if (item == null || item.getType().isAir() || !item.hasItemMeta()) return null;
        return CataclysmBossType.parse(item.getItemMeta().getPersistentDataContainer()
            .get(key, PersistentDataType.STRING));
    }


    /**
     * Same guard and parse step, reading through PrimalBossType.parse.
     */
    private PrimalBossType primalType(ItemStack item, NamespacedKey key) {
        if (item == null || item.getType().isAir() || !item.hasItemMeta()) return null;
        return PrimalBossType.parse(item.getItemMeta().getPersistentDataContainer()
            .get(key, PersistentDataType.STRING));
    }

    /**
     * Re-syncs every sigil recipe with the config. All keys are removed before anything is added,
     * so the method can be called more than once without registering a key twice.
     */
    public void registerRecipe() {
        Bukkit.removeRecipe(hazeRecipeKey);
        Bukkit.removeRecipe(shattererRecipeKey);
        Bukkit.removeRecipe(yetiRecipeKey);
        Bukkit.removeRecipe(mechanismRecipeKey);
        Bukkit.removeRecipe(multiversalRecipeKey);
        // These keys are rebuilt from each type's id exactly as the register methods build them; a
        // mismatch would leave an earlier recipe registered.
        for (AspectBossType type : AspectBossType.values()) Bukkit.removeRecipe(new NamespacedKey(plugin, type.id() + "_sigil_recipe"));
        for (CataclysmBossType type : CataclysmBossType.values()) Bukkit.removeRecipe(new NamespacedKey(plugin, type.id() + "_sigil_recipe"));
        for (PrimalBossType type : PrimalBossType.values()) Bukkit.removeRecipe(new NamespacedKey(plugin, type.id() + "_sigil_recipe"));
        // Checked only after removal, so turning the setting off also withdraws recipes added by
        // an earlier call. A missing setting counts as enabled.
        if (!plugin.getConfig().getBoolean("summoning.recipe-enabled", true)) return;

        // The result is a freshly built sigil, so a crafted one carries the same name, lore and
        // marker as one from createSigil.
        ShapedRecipe recipe = new ShapedRecipe(hazeRecipeKey, createSigil());
        // Rows read top to bottom: ominous trial key, trial key, ominous trial key; breeze rod,
        // heavy core, breeze rod; chiseled tuff bricks, wind charge, chiseled tuff bricks.
        recipe.shape("OTO", "BHB", "CWC");
        // Ingredients are given as plain materials, so slots are matched by material alone.
        recipe.setIngredient('O', Material.OMINOUS_TRIAL_KEY);
        recipe.setIngredient('T', Material.TRIAL_KEY);
        recipe.setIngredient('B', Material.BREEZE_ROD);
        recipe.setIngredient('H', Material.HEAVY_CORE);
        recipe.setIngredient('C', Material.CHISELED_TUFF_BRICKS);
        recipe.setIngredient('W', Material.WIND_CHARGE);
        Bukkit.addRecipe(recipe);

        // Obsidian in the four corners, magma cream above and below the center, and tuff bricks
        // left and right of the heavy core.
        ShapedRecipe shattererRecipe = new ShapedRecipe(shattererRecipeKey, createShattererSeal());
        shattererRecipe.shape("OMO", "THT", "OMO");
        shattererRecipe.setIngredient('O', Material.OBSIDIAN);
        shattererRecipe.setIngredient('M', Material.MAGMA_CREAM);
        shattererRecipe.setIngredient('T', Material.TUFF_BRICKS);
        shattererRecipe.setIngredient('H', Material.HEAVY_CORE);
        Bukkit.addRecipe(shattererRecipe);

        // Packed ice in the corners, blue ice top middle, goat horns flanking the core, and a snow
        // block bottom middle.
        ShapedRecipe yetiRecipe = new ShapedRecipe(yetiRecipeKey, createYetiTotem());
        yetiRecipe.shape("PBP", "GHG", "PSP");
        yetiRecipe.setIngredient('P', Material.PACKED_ICE);
        yetiRecipe.setIngredient('B', Material.BLUE_ICE);
        yetiRecipe.setIngredient('G', Material.GOAT_HORN);
        yetiRecipe.setIngredient('H', Material.HEAVY_CORE);
        yetiRecipe.setIngredient('S', Material.SNOW_BLOCK);
        Bukkit.addRecipe(yetiRecipe);

        // Top row iron, redstone, iron; middle copper, core, copper; bottom redstone, copper,
        // redstone.
        ShapedRecipe mechanismRecipe = new ShapedRecipe(mechanismRecipeKey, createMechanismSigil());
        mechanismRecipe.shape("IRI", "CHC", "RCR");
        mechanismRecipe.setIngredient('I', Material.IRON_BLOCK);
        mechanismRecipe.setIngredient('R', Material.REDSTONE_BLOCK);
        mechanismRecipe.setIngredient('C', Material.COPPER_BLOCK);
        mechanismRecipe.setIngredient('H', Material.HEAVY_CORE);
        Bukkit.addRecipe(mechanismRecipe);

        // Blaze rods in the four corners, ender eyes above and below the core, and crying obsidian
        // on either side.
        ShapedRecipe multiversalRecipe = new ShapedRecipe(multiversalRecipeKey, createMultiversalSigil());
        multiversalRecipe.shape("BEB", "CHC", "BEB");
        multiversalRecipe.setIngredient('B', Material.BLAZE_ROD);
        multiversalRecipe.setIngredient('E', Material.ENDER_EYE);
        multiversalRecipe.setIngredient('C', Material.CRYING_OBSIDIAN);
        multiversalRecipe.setIngredient('H', Material.HEAVY_CORE);
        Bukkit.addRecipe(multiversalRecipe);

        // Family recipes go last; each method builds and registers one recipe per enum constant.
        registerAspectRecipes();
        registerCataclysmRecipes();
        registerPrimalRecipes();
    }

    /**
     * Adds one recipe per aspect type, keyed by type.id() + "_sigil_recipe". The switch has no
     * default, so a new AspectBossType constant needs its own case; without one, no shape is set
     * before the shared H ingredient is added.
     */
    private void registerAspectRecipes() {
        for (AspectBossType type : AspectBossType.values()) {
            ShapedRecipe recipe = new ShapedRecipe(new NamespacedKey(plugin, type.id() + "_sigil_recipe"), createAspectSigil(type));
            switch (type) {
                case VERDANT_COLOSSUS -> {
                    // Corners are azalea leaves, amethyst shards sit above and below the core, and
                    // moss blocks sit on either side.
                    recipe.shape("LAL", "MHM", "LAL");
                    recipe.setIngredient('L', Material.AZALEA_LEAVES);
                    recipe.setIngredient('A', Material.AMETHYST_SHARD);
                    recipe.setIngredient('M', Material.MOSS_BLOCK);
                }
                case CINDER_EMPRESS -> {
                    recipe.shape("BMB", "CHC", "BMB");
                    recipe.setIngredient('B', Material.BLAZE_ROD);
                    recipe.setIngredient('M', Material.MAGMA_CREAM);
                    recipe.setIngredient('C', Material.CRYING_OBSIDIAN);
                }
                case ABYSSAL_LEVIATHAN -> {
                    recipe.shape("PBP", "CHC", "PBP");
                    recipe.setIngredient('P', Material.PRISMARINE);
                    recipe.setIngredient('B', Material.HEART_OF_THE_SEA);
                    recipe.setIngredient('C', Material.CONDUIT);
                }
                case ROTMOTHER -> {
                    recipe.shape("FNF", "MHM", "FNF");
                    recipe.setIngredient('F', Material.FERMENTED_SPIDER_EYE);
                    recipe.setIngredient('N', Material.NETHER_WART);
                    recipe.setIngredient('M', Material.MOSS_BLOCK);
                }
                case MOONFALL_HARBINGER -> {
                    recipe.shape("AEA", "CHC", "AEA");
                    recipe.setIngredient('A', Material.AMETHYST_SHARD);
                    recipe.setIngredient('E', Material.ENDER_PEARL);
                    recipe.setIngredient('C', Material.END_STONE);
                }
            }
            // Every shape above puts H in the center, so each aspect sigil costs one heavy core.
            // This line must follow the switch, because a symbol only becomes bindable once a
            // shape containing it is set.
            recipe.setIngredient('H', Material.HEAVY_CORE);
            Bukkit.addRecipe(recipe);
        }
    }

    /**
     * Same pattern as the aspect loop. The keys share the "_sigil_recipe" suffix with the other
     * families, so two enums with an equal id would produce the same recipe key.
     */
    private void registerCataclysmRecipes() {
        for (CataclysmBossType type : CataclysmBossType.values()) {
            ShapedRecipe recipe = new ShapedRecipe(new NamespacedKey(plugin, type.id() + "_sigil_recipe"), createCataclysmSigil(type));
            switch (type) {
                case IRON_DREADNOUGHT -> {
                    recipe.shape("INI", "RHR", "INI");
                    recipe.setIngredient('I', Material.IRON_BLOCK);
                    recipe.setIngredient('N', Material.NETHERITE_SCRAP);
                    recipe.setIngredient('R', Material.REDSTONE_BLOCK);
                }
                case THUNDER_ROC -> {
                    recipe.shape("FLF", "CHC", "FLF");
                    recipe.setIngredient('F', Material.FEATHER);
                    recipe.setIngredient('L', Material.LIGHTNING_ROD);
                    recipe.setIngredient('C', Material.COPPER_BLOCK);
                }
                case SAND_TYRANT -> {
                    recipe.shape("SES", "CHC", "SES");
                    recipe.setIngredient('S', Material.CHISELED_SANDSTONE);
                    recipe.setIngredient('E', Material.ECHO_SHARD);
                    recipe.setIngredient('C', Material.CLOCK);
                }
                case CHRONO_ARCHIVIST -> {
                    recipe.shape("ACA", "BHB", "ACA");
                    recipe.setIngredient('A', Material.AMETHYST_SHARD);
                    recipe.setIngredient('C', Material.CLOCK);
                    recipe.setIngredient('B', Material.BOOK);
                }
                case GLASS_SERAPH -> {
                    // The middle row is asymmetric: a ghast tear left of the core, and glass to
                    // its right and also above and below it, with amethyst clusters in the
                    // corners.
                    recipe.shape("AGA", "THG", "AGA");
                    recipe.setIngredient('A', Material.AMETHYST_CLUSTER);
                    recipe.setIngredient('G', Material.GLASS);
                    recipe.setIngredient('T', Material.GHAST_TEAR);
                }
                case NULL_ENGINE -> {
                    recipe.shape("PEP", "OHO", "PEP");
                    recipe.setIngredient('P', Material.PURPUR_BLOCK);
                    recipe.setIngredient('E', Material.ENDER_EYE);
                    recipe.setIngredient('O', Material.OBSIDIAN);
                }
                case BLOODMOON_HUNTSMAN -> {
                    recipe.shape("CRC", "BHB", "CRC");
                    recipe.setIngredient('C', Material.CROSSBOW);
                    recipe.setIngredient('R', Material.RECOVERY_COMPASS);
                    recipe.setIngredient('B', Material.REDSTONE_BLOCK);
                }
                case STRINGMASTER -> {
                    // Also asymmetric: a tripwire hook left of the core, string to its right and
                    // in all four corners, and bone blocks above and below.
                    recipe.shape("SBS", "THS", "SBS");
                    recipe.setIngredient('S', Material.STRING);
                    recipe.setIngredient('B', Material.BONE_BLOCK);
                    recipe.setIngredient('T', Material.TRIPWIRE_HOOK);
                }
            }
            // Shared heavy core in the center slot that every cataclysm shape above declares.
            recipe.setIngredient('H', Material.HEAVY_CORE);
            Bukkit.addRecipe(recipe);
        }
    }

    /**
     * Same per-type loop for primal bosses, using the same key format and heavy-core center.
     */
    private void registerPrimalRecipes() {
        for (PrimalBossType type : PrimalBossType.values()) {
            ShapedRecipe recipe = new ShapedRecipe(new NamespacedKey(plugin, type.id() + "_sigil_recipe"), createPrimalSigil(type));
            switch (type) {
                case DEVOURER -> {
                    // Sculk catalysts in the corners, deepslate tiles above and below the core,
                    // and echo shards on either side.
                    recipe.shape("SDS", "EHE", "SDS");
                    recipe.setIngredient('S', Material.SCULK_CATALYST);
                    recipe.setIngredient('D', Material.DEEPSLATE_TILES);
                    recipe.setIngredient('E', Material.ECHO_SHARD);
                }
                case RESONANT_CHOIR -> {
                    recipe.shape("AGA", "NHN", "AGA");
                    recipe.setIngredient('A', Material.AMETHYST_BLOCK);
                    recipe.setIngredient('G', Material.GOAT_HORN);
                    recipe.setIngredient('N', Material.NOTE_BLOCK);
                }
                case SWARMMIND -> {
                    recipe.shape("CEC", "WHW", "CEC");
                    recipe.setIngredient('C', Material.COBWEB);
                    recipe.setIngredient('E', Material.FERMENTED_SPIDER_EYE);
                    recipe.setIngredient('W', Material.HONEYCOMB_BLOCK);
                }
                case CALDERA -> {
                    recipe.shape("MBM", "OHO", "MBM");
                    recipe.setIngredient('M', Material.MAGMA_BLOCK);
                    recipe.setIngredient('B', Material.BASALT);
                    recipe.setIngredient('O', Material.OBSIDIAN);
                }
            }
            // Shared heavy core, bound after the switch so the shape already contains H.
            recipe.setIngredient('H', Material.HEAVY_CORE);
            Bukkit.addRecipe(recipe);
        }
    }
}
