/*
 * Enumerates the cataclysm-tier bosses. Each constant carries fixed traits that are read through
 * accessor methods: a short id, a display name and subtitle, chat and boss-bar colours, a health
 * value, an entity type, a scale value, two materials, two particles and ten ability names. parse
 * maps a text id back to its constant without regard to case. The recipe menu in this document
 * uses id and displayName to register each boss's recipe.
 */
package com.tellebex.thehaze;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.boss.BarColor;
import org.bukkit.entity.EntityType;

public enum CataclysmBossType {
    /**
     * Arguments follow the constructor's order. The trailing strings become the abilities array;
     * every constant lists exactly ten, the same count as the CataclysmMove constants.
     */
    CHRONO_ARCHIVIST("archivist", "The Chrono Archivist", "Keeper of the Last Draft", ChatColor.GOLD, BarColor.YELLOW, 690, EntityType.EVOKER, 1.75, Material.CLOCK, Material.GILDED_BLACKSTONE, Particle.ENCHANT, Particle.WITCH,
            "Redaction Line", "Margin Collapse", "Footnote Paradox", "Forced Revision", "Index of Ash", "Borrowed Second", "Palimpsest", "Errata Storm", "Author's Revision", "The Closed Book"),
    GLASS_SERAPH("seraph", "The Glass Seraph", "Saint of Broken Light", ChatColor.AQUA, BarColor.WHITE, 280, EntityType.VEX, 3.2, Material.AMETHYST_CLUSTER, Material.TINTED_GLASS, Particle.END_ROD, Particle.WAX_ON,
            "Prismatic Verdict", "Shardwing Fan", "Refraction Choir", "Kaleidoscope Walk", "Mirror Martyr", "Rose Window", "Glass Rain", "Spectrum Sever", "Saint's Reflection", "Cathedral of Light"),
    IRON_DREADNOUGHT("dreadnought", "The Ironclad Dreadnought", "Walking Siege", ChatColor.DARK_GRAY, BarColor.RED, 900, EntityType.HOGLIN, 2.35, Material.NETHERITE_SCRAP, Material.IRON_BLOCK, Particle.ELECTRIC_SPARK, Particle.DUST_PLUME,
            "Broadside Zero", "Siege Mortar", "Treadline", "Boiler Purge", "Magnetic Harpoon", "Shrapnel Deck", "Dead-Ahead Ram", "Suppression Grid", "Core Vent", "All Guns Fire"),
    SAND_TYRANT("sandtyrant", "The Sand Tyrant", "Pharaoh of the Moving Grave", ChatColor.YELLOW, BarColor.YELLOW, 740, EntityType.HUSK, 2.15, Material.ECHO_SHARD, Material.CHISELED_SANDSTONE, Particle.DUST_PLUME, Particle.ASH,
            "Dune Devourer", "Pharaoh's Step", "Scarab Wake", "Hourglass Sentence", "Buried Alive", "Mirage Procession", "Quicksand Maw", "Sirocco Knives", "Tombfall", "Empire of Dust"),
    THUNDER_ROC("roc", "The Thunder Roc", "Predator Above the Storm", ChatColor.YELLOW, BarColor.BLUE, 260, EntityType.BEE, 5.0, Material.LIGHTNING_ROD, Material.OXIDIZED_COPPER, Particle.ELECTRIC_SPARK, Particle.GUST,
            "Talonbolt", "Skyhook", "Thunder Perch", "Cyclone Hunt", "Static Plumage", "Storm Nest", "Cloudbreaker Dive", "Forked Horizon", "Eye of the Updraft", "Heaven's Beak"),
    BLOODMOON_HUNTSMAN("huntsman", "The Bloodmoon Huntsman", "No Quarry Escapes", ChatColor.DARK_RED, BarColor.RED, 700, EntityType.PILLAGER, 1.9, Material.RECOVERY_COMPASS, Material.RED_NETHER_BRICKS, Particle.CRIMSON_SPORE, Particle.SOUL_FIRE_FLAME,
            "Hunter's Mark", "Three-Beat Execution", "Ricochet Moon", "Predator's Sidestep", "Snareline", "Blood Trail", "Deadeye Silence", "Houndless Pursuit", "Moonlit Gallows", "The Last Hunt"),
    STRINGMASTER("stringmaster", "The Stringmaster", "Hands Behind the Curtain", ChatColor.LIGHT_PURPLE, BarColor.PURPLE, 710, EntityType.SKELETON, 2.0, Material.STRING, Material.BONE_BLOCK, Particle.WITCH, Particle.END_ROD,
            "Hooked Thread", "Crossed Wires", "Marionette Step", "Puppet Exchange", "Bone Ensemble", "Curtain Call", "Tangled Stage", "Dancing Coffin", "Severance", "Grand Guignol"),
    NULL_ENGINE("nullengine", "The Null Engine", "Machine Outside Geometry", ChatColor.DARK_PURPLE, BarColor.PURPLE, 760, EntityType.SHULKER, 3.0, Material.STRUCTURE_VOID, Material.PURPUR_BLOCK, Particle.REVERSE_PORTAL, Particle.TRIAL_SPAWNER_DETECTION_OMINOUS,
            "Axis Delete", "Coordinate Fold", "Zero-Sum Grid", "Impossible Corner", "Vector Reversal", "Blackout Cube", "Recursive Room", "Null Step", "Unrendered Sky", "Divide by Zero");

    private final String id;
    private final String displayName;
    private final String subtitle;
    private final ChatColor color;
    private final BarColor barColor;
    /**
     * Kept as a double although every constant passes a whole number.
     */
    private final double health;
    private final EntityType entityType;
    private final double scale;
    private final Material sigilMaterial;
    private final Material accent;
    private final Particle primary;
    private final Particle secondary;
    /**
     * Filled from the constructor's varargs; indexes run from 0 to 9 in the order the names are
     * listed on each constant.
     */
    private final String[] abilities;

    /**
     * Enum constructors run once per constant when the class loads, so all these fields are fixed
     * from then on.
     */
    CataclysmBossType(String id, String displayName, String subtitle, ChatColor color, BarColor barColor, double health, EntityType entityType, double scale, Material sigilMaterial, Material accent, Particle primary, Particle secondary, String... abilities) {
        this.id = id;
        this.displayName = displayName;
        this.subtitle = subtitle;
        this.color = color;
        this.barColor = barColor;
        this.health = health;
        this.entityType = entityType;
        this.scale = scale;
        this.sigilMaterial = sigilMaterial;
        this.accent = accent;
        this.primary = primary;
        this.secondary = secondary;
        this.abilities = abilities;
    }

    public String id() { return id; }
    public String displayName() { return displayName; }
    public String subtitle() { return subtitle; }
    public ChatColor color() { return color; }
    public BarColor barColor() { return barColor; }
    public double health() { return health; }
    public EntityType entityType() { return entityType; }
    public double scale() { return scale; }
    public Material sigilMaterial() { return sigilMaterial; }
    public Material accent() { return accent; }
    public Particle primary() { return primary; }
    public Particle secondary() { return secondary; }
    /**
     * The index must be in 0–9; any other value throws ArrayIndexOutOfBoundsException.
     */
    public String ability(int index) { return abilities[index]; }

    /**
     * Scans the constants with a case-insensitive comparison, so "ROC" returns THUNDER_ROC. The
     * ids are distinct, so at most one constant can match. Null or unknown input returns null
     * rather than throwing as valueOf does.
     */
    public static CataclysmBossType parse(String id) {
        if (id == null) return null;
        for (CataclysmBossType type : values()) if (type.id.equalsIgnoreCase(id)) return type;
        return null;
    }
}
