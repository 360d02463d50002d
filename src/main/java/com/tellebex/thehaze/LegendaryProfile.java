/*
 * Defines a fixed table of 22 legendary profiles, each with a lookup id, several display names, a
 * chat color and a block, particle and sound from Bukkit. Other code can read each value through
 * its accessor or resolve a profile from its id with fromId. Each field is final and set once by
 * the constructor, so profiles never change at runtime.
 */
package com.tellebex.thehaze;

import java.util.Arrays;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;

/**
 * Each constant passes nine positional values in the constructor's order: id, item name, primary,
 * secondary and mobility names, then color, terrain block, particle and sound.
 */
public enum LegendaryProfile {
    /**
     * The first five ids have no prefix, while the rest carry a prefix such as "aspect:", "cat:"
     * or "primal:" as part of the id string itself.
     */
    HAZE("haze", "Tempest Sovereign", "Sovereign Wind Charge", "Eye of the Storm", "Slipstream", ChatColor.AQUA, Material.PACKED_ICE, Particle.GUST, Sound.ENTITY_BREEZE_WIND_BURST),
    SHATTERER("shatterer", "Worldsplitter", "Fault Lance", "Mantle Rupture", "Seismic Rush", ChatColor.DARK_RED, Material.MAGMA_BLOCK, Particle.DUST_PLUME, Sound.ENTITY_RAVAGER_ROAR),
    YETI("yeti", "Heart of the First Winter", "Glacier Fang", "Whiteout Domain", "Frostbound Pounce", ChatColor.WHITE, Material.BLUE_ICE, Particle.SNOWFLAKE, Sound.ENTITY_POLAR_BEAR_WARNING),
    MECHANISM("mechanism", "Overclocked Breaker", "Rail Laser", "Copper Thunder Array", "Overclock Drive", ChatColor.GOLD, Material.COPPER_BLOCK, Particle.ELECTRIC_SPARK, Sound.BLOCK_BEACON_POWER_SELECT),
    KING("king", "Sovereign of Two Realms", "Realm Rend", "Convergence Mesh", "Riftstep", ChatColor.DARK_PURPLE, Material.CRYING_OBSIDIAN, Particle.REVERSE_PORTAL, Sound.ENTITY_ENDERMAN_SCREAM),
    /**
     * The "aspect:" prefix is part of the id, so a lookup must include it, e.g.
     * fromId("aspect:leviathan") rather than "leviathan".
     */
    LEVIATHAN("aspect:leviathan", "Trident of the Drowned Crown", "Trench Harpoon", "World-Drain Undertow", "Riptide Breach", ChatColor.DARK_AQUA, Material.PRISMARINE, Particle.BUBBLE, Sound.ENTITY_ELDER_GUARDIAN_CURSE),
    EMPRESS("aspect:empress", "Phoenixbrand", "Solar Brand", "Crownfall Meteor", "Phoenix Pursuit", ChatColor.RED, Material.MAGMA_BLOCK, Particle.FLAME, Sound.ENTITY_BLAZE_SHOOT),
    /**
     * The item name and the secondary name are the same string here, so display names are not
     * unique even within one profile.
     */
    ROTMOTHER("aspect:rotmother", "Garden of Teeth", "Blight Thorn", "Garden of Teeth", "Bog Burrow", ChatColor.DARK_GREEN, Material.MOSS_BLOCK, Particle.SPORE_BLOSSOM_AIR, Sound.BLOCK_SCULK_CATALYST_BLOOM),
    COLOSSUS("aspect:colossus", "Worldroot Maul", "Worldroot Spear", "Canopy Crash", "Heartwood Charge", ChatColor.GREEN, Material.ROOTED_DIRT, Particle.HAPPY_VILLAGER, Sound.ENTITY_IRON_GOLEM_ATTACK),
    HARBINGER("aspect:harbinger", "Eclipse Wings", "Lunar Verdict", "Gravity Eclipse", "Comet Dive", ChatColor.AQUA, Material.AMETHYST_BLOCK, Particle.END_ROD, Sound.BLOCK_END_PORTAL_SPAWN),
    /**
     * The "cat:" ids do not always match the constant name: SAND_TYRANT uses "cat:sandtyrant" and
     * NULL_ENGINE uses "cat:nullengine", with no underscore.
     */
    ARCHIVIST("cat:archivist", "The Last Revision", "Redaction Line", "Forced Revision", "Borrowed Second", ChatColor.GOLD, Material.GILDED_BLACKSTONE, Particle.ENCHANT, Sound.BLOCK_AMETHYST_BLOCK_CHIME),
    SERAPH("cat:seraph", "Seraphic Prismwings", "Prismatic Verdict", "Rose Window", "Refraction Step", ChatColor.AQUA, Material.TINTED_GLASS, Particle.WAX_ON, Sound.BLOCK_AMETHYST_CLUSTER_BREAK),
    DREADNOUGHT("cat:dreadnought", "Dreadnought Carapace", "Broadside Zero", "Siege Mortar", "Dead-Ahead Ram", ChatColor.DARK_GRAY, Material.IRON_BLOCK, Particle.LARGE_SMOKE, Sound.ENTITY_GENERIC_EXPLODE),
    SAND_TYRANT("cat:sandtyrant", "Sandstrider Greaves", "Sirocco Knives", "Quicksand Maw", "Mirage Step", ChatColor.YELLOW, Material.CHISELED_SANDSTONE, Particle.ASH, Sound.ENTITY_HUSK_AMBIENT),
    ROC("cat:roc", "Heavenpiercer", "Talonbolt", "Forked Horizon", "Skyhook", ChatColor.YELLOW, Material.OXIDIZED_COPPER, Particle.ELECTRIC_SPARK, Sound.ITEM_TRIDENT_THUNDER),
    HUNTSMAN("cat:huntsman", "The Last Quarry", "Deadeye Sentence", "Moonlit Snare", "Predator Sidestep", ChatColor.DARK_RED, Material.RED_NETHER_BRICKS, Particle.CRIMSON_SPORE, Sound.ENTITY_PILLAGER_CELEBRATE),
    STRINGMASTER("cat:stringmaster", "Marionette's Bow", "Hooked Thread", "Curtain Call", "Puppet Exchange", ChatColor.LIGHT_PURPLE, Material.BONE_BLOCK, Particle.WITCH, Sound.ENTITY_ALLAY_ITEM_TAKEN),
    NULL_ENGINE("cat:nullengine", "Nullspace Crown", "Axis Delete", "Zero-Sum Grid", "Null Step", ChatColor.DARK_PURPLE, Material.PURPUR_BLOCK, Particle.TRIAL_SPAWNER_DETECTION_OMINOUS, Sound.BLOCK_END_PORTAL_FRAME_FILL),
    /**
     * The "primal:" group follows the same rule, with the prefix kept in the id.
     */
    DEVOURER("primal:devourer", "Hunger of the Deep", "Chasm Bite", "False Floor", "Buried Pursuit", ChatColor.DARK_GRAY, Material.SCULK_CATALYST, Particle.SCULK_SOUL, Sound.ENTITY_WARDEN_ROAR),
    CHOIR("primal:choir", "The Final Chime", "First Chime", "Crystal Chorus", "Echo Step", ChatColor.LIGHT_PURPLE, Material.AMETHYST_BLOCK, Particle.NOTE, Sound.BLOCK_AMETHYST_BLOCK_RESONATE),
    SWARMMIND("primal:swarmmind", "Broodstring", "Venom Relay", "Living Carpet", "Skitterstep", ChatColor.DARK_GREEN, Material.HONEYCOMB_BLOCK, Particle.ITEM_SLIME, Sound.ENTITY_SPIDER_AMBIENT),
    CALDERA("primal:caldera", "Mantlebreaker", "Crustbreaker", "Eruption Window", "Mantle Roll", ChatColor.DARK_RED, Material.MAGMA_BLOCK, Particle.LAVA, Sound.ENTITY_MAGMA_CUBE_SQUISH);

    /**
     * This is the only key fromId matches on, and it is distinct for every constant shown, so each
     * id resolves to exactly one profile.
     */
    private final String id;
    private final String itemName;
    private final String primary;
    private final String secondary;
    private final String mobility;
    private final ChatColor color;
    /**
     * Terrain, particle and color repeat across profiles (MAGMA_BLOCK is used three times), so
     * none of them can identify a profile.
     */
    private final Material terrain;
    private final Particle particle;
    private final Sound sound;

    /**
     * All five leading parameters are Strings, so swapping two of them in a constant still
     * compiles and only shows up as wrong text.
     */
    LegendaryProfile(String id, String itemName, String primary, String secondary, String mobility, ChatColor color, Material terrain, Particle particle, Sound sound) {
        this.id = id;
        this.itemName = itemName;
        this.primary = primary;
        this.secondary = secondary;
        this.mobility = mobility;
        this.color = color;
        this.terrain = terrain;
        this.particle = particle;
        this.sound = sound;
    }

    public String id() { return id; }
    public String itemName() { return itemName; }
    public String primary() { return primary; }
    public String secondary() { return secondary; }
    public String mobility() { return mobility; }
    public ChatColor color() { return color; }
    public Material terrain() { return terrain; }
    public Particle particle() { return particle; }
    public Sound sound() { return sound; }

    /**
     * This returns null both for a null id and for an id no constant has, so callers must handle
     * null.
     */
    public static LegendaryProfile fromId(String id) {
        if (id == null) return null;
        // This scans all constants in declaration order with exact, case-sensitive equals. For
        // example, "cat:roc" gives ROC, but "roc" or "CAT:ROC" gives null.
        return Arrays.stream(values()).filter(profile -> profile.id.equals(id)).findFirst().orElse(null);
    }
}
