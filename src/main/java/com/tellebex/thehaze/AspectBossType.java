/*
 * Defines the boss kinds and the fixed data for each one: display text, chat and boss-bar colours,
 * base health, three block or item materials, two particles and ten ability names. The constants
 * are the only source of this data, since every field is final and set once by the constructor.
 * parse maps a typed id back to a constant, and ability(index) reads one of the ten names.
 */
package com.tellebex.thehaze;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.boss.BarColor;

public enum AspectBossType
{
    /**
     * Arguments run id, display name, subtitle, chat colour, bar colour, health, sigil material,
     * ground, accent, primary particle, secondary particle, then the ten ability names; here
     * health is 740 and the first ability is "Sovereign Current".
     */
    ABYSSAL_LEVIATHAN("leviathan", "The Abyssal Leviathan", "Drowned Crown", ChatColor.DARK_AQUA, BarColor.BLUE, 740, Material.HEART_OF_THE_SEA, Material.PRISMARINE, Material.DARK_PRISMARINE, Particle.BUBBLE, Particle.SPLASH,
        "Sovereign Current", "World-Drain Undertow", "Coral Shrapnel", "Tsunami Front", "Eye of the Deep", "Flooded Court", "Trench Exhalation", "Crosscurrent", "Oceanfall", "Leviathan's Wake"),

    /**
     * The id "empress", like the other four ids here, is also an id in BlessingType, so
     * BlessingType.fromId on it resolves to that blessing.
     */
    CINDER_EMPRESS("empress", "The Cinder Empress", "Ashen Crown", ChatColor.RED, BarColor.RED, 340, Material.BLAZE_ROD, Material.NETHERRACK, Material.MAGMA_BLOCK, Particle.FLAME, Particle.SOUL_FIRE_FLAME,
        "Solar Brand", "Pyrewheel", "Meteor Court", "Phoenix Hunt", "Furnace Heart", "Ashen Dominion", "Basalt Bloom", "Searing Wings", "Hellfire Curtain", "Crownfall"),

    ROTMOTHER("rotmother", "The Rotmother", "Bloom of Decay", ChatColor.DARK_GREEN, BarColor.GREEN, 720, Material.FERMENTED_SPIDER_EYE, Material.MOSS_BLOCK, Material.MUD, Particle.SPORE_BLOSSOM_AIR, Particle.HAPPY_VILLAGER,
        "Blight Thorn", "Spore Infection", "Garden of Teeth", "Carrion Lunge", "Bog Maw", "Fungal Dominion", "Creeping Labyrinth", "Briar Tide", "Toxic Canopy", "The Great Rot"),

    VERDANT_COLOSSUS("colossus", "The Verdant Colossus", "Heartwood Titan", ChatColor.GREEN, BarColor.GREEN, 780, Material.MOSS_BLOCK, Material.GRASS_BLOCK, Material.AZALEA_LEAVES, Particle.HAPPY_VILLAGER, Particle.SPORE_BLOSSOM_AIR,
        "Worldroot Spear", "Canopy Crash", "Boulder Seeds", "Stampede Bloom", "Wildwood Snare", "Living Grove", "Ancient Rootways", "Forest Divide", "Skyseed Fall", "Worldroot Awakening"),

    MOONFALL_HARBINGER("harbinger", "The Moonfall Harbinger", "Eclipse Wing", ChatColor.AQUA, BarColor.WHITE, 300, Material.AMETHYST_SHARD, Material.END_STONE, Material.AMETHYST_BLOCK, Particle.END_ROD, Particle.REVERSE_PORTAL,
        "Judgment of Luna", "Eclipse Halo", "Sevenfold Starfall", "Lunar Dive", "Gravity Inversion", "Nightfall Field", "Crystal Constellation", "Crescent Procession", "Comet Fall", "Total Eclipse");

    private final String id;
    private final String name;
    private final String subtitle;
    private final ChatColor color;
    private final BarColor barColor;
    private final double health;
    private final Material sigilMaterial;
    private final Material ground;
    private final Material accent;
    private final Particle primary;
    private final Particle secondary;
    /**
     * Filled from the varargs tail of each constant, which holds ten names in every case, so valid
     * indexes are 0 to 9.
     */
    private final String[] abilities;

    AspectBossType(String id, String name, String subtitle, ChatColor color, BarColor barColor, double health, Material sigilMaterial, Material ground, Material accent, Particle primary, Particle secondary, String... abilities)
    {
        this.id = id;
        this.name = name;
        this.subtitle = subtitle;
        this.color = color;
        this.barColor = barColor;
        this.health = health;
        this.sigilMaterial = sigilMaterial;
        this.ground = ground;
        this.accent = accent;
        this.primary = primary;
        this.secondary = secondary;
        this.abilities = abilities;
    }

    public String id() { return id; }
    public String displayName() { return name; }
    public String subtitle() { return subtitle; }
    public ChatColor color() { return color; }
    public BarColor barColor() { return barColor; }
    public double health() { return health; }
    public Material sigilMaterial() { return sigilMaterial; }
    public Material ground() { return ground; }
    public Material accent() { return accent; }
    public Particle primary() { return primary; }
    public Particle secondary() { return secondary; }
    /**
     * No bounds check: index 10 or -1 throws ArrayIndexOutOfBoundsException.
     */
    public String ability(int index) { return abilities[index]; }

    /**
     * Scans the constants in declaration order and matches the id ignoring case, so "Leviathan"
     * and "LEVIATHAN" both give ABYSSAL_LEVIATHAN.
     */
    public static AspectBossType parse(String value)
    {
        for (AspectBossType type : values())
        {
            if (type.id.equalsIgnoreCase(value))
                return type;
        }

        // Reached for an unknown id or for null, because equalsIgnoreCase(null) is false; callers
        // must check for null.
        return null;
    }
}
