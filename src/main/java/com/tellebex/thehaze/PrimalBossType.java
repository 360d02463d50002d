/*
 * Defines a fixed catalog of four primal bosses, each constant bundling its lookup id, display
 * name and subtitle, chat and boss-bar colors, health, entity type, scale, two materials, two
 * particles and ten ability names. The data is read-only after construction and is exposed through
 * plain accessors. parse turns a typed string into a constant by id or by one of two aliases, and
 * ability fetches a name by position.
 */
package com.tellebex.thehaze;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.boss.BarColor;
import org.bukkit.entity.EntityType;

public enum PrimalBossType {
    /**
     * Arguments follow the constructor order, and the ten trailing strings become the ability
     * names, so here index 0 is "Ravenous Furrow" and index 9 is "The World Is Food".
     */
    DEVOURER(
            "devourer",
            "The Devourer",
            "Hunger Beneath",
            ChatColor.DARK_GRAY,
            BarColor.PURPLE,
            900.0,
            EntityType.ZOGLIN,
            2.45,
            Material.SCULK_CATALYST,
            Material.DEEPSLATE,
            Particle.SCULK_SOUL,
            Particle.SQUID_INK,
            "Ravenous Furrow",
            "Chasm Bite",
            "Buried Pursuit",
            "Gravelung",
            "Hunger Chains",
            "Terrain Feast",
            "Subduction",
            "False Floor",
            "Satiation Collapse",
            "The World Is Food"
    ),
    RESONANT_CHOIR(
            "choir",
            "The Resonant Choir",
            "The Mountain Sings",
            ChatColor.LIGHT_PURPLE,
            BarColor.WHITE,
            760.0,
            EntityType.GOAT,
            2.35,
            Material.AMETHYST_SHARD,
            Material.AMETHYST_BLOCK,
            Particle.NOTE,
            Particle.END_ROD,
            "First Chime",
            "Counterpoint",
            "Bassline Charge",
            "Shatterbeat",
            "Dissonant Step",
            "Crystal Chorus",
            "Echo Measure",
            "Silence Between",
            "Final Refrain",
            "Cathedral Without Walls"
    ),
    SWARMMIND(
            "swarmmind",
            "The Swarmmind",
            "A Million Legs",
            ChatColor.DARK_GREEN,
            BarColor.GREEN,
            820.0,
            EntityType.SPIDER,
            2.8,
            Material.HONEYCOMB,
            Material.HONEYCOMB_BLOCK,
            Particle.ITEM_SLIME,
            Particle.WHITE_ASH,
            "Broodwake",
            "Silk Drag",
            "Eggburst",
            "Mandible Rush",
            "Living Carpet",
            "Venom Relay",
            "Molting Decoys",
            "Hive Pulse",
            "Queenless Fury",
            "Every Shadow Crawls"
    ),
    CALDERA(
            "caldera",
            "The Caldera",
            "Mountain Without Mercy",
            ChatColor.DARK_RED,
            BarColor.RED,
            980.0,
            EntityType.MAGMA_CUBE,
            3.8,
            Material.MAGMA_CREAM,
            Material.MAGMA_BLOCK,
            Particle.LAVA,
            Particle.ASH,
            "Crustbreaker",
            "Vent Chase",
            "Lahar Front",
            "Bombardment",
            "Pressure Well",
            "Basalt Raft",
            "Glassfall",
            "Mantle Roll",
            "Eruption Window",
            "The Mountain Opens"
    );

    /**
     * Lowercase key that parse matches case-insensitively, so "DEVOURER" and "devourer" both
     * resolve to this constant.
     */
    private final String id;
    private final String name;
    private final String subtitle;
    private final ChatColor color;
    private final BarColor barColor;
    private final double health;
    private final EntityType entityType;
    private final double scale;
    private final Material sigilMaterial;
    private final Material accent;
    private final Particle primary;
    private final Particle secondary;
    /**
     * Filled from the constructor varargs; every constant passes exactly ten names, so valid
     * indexes are 0 through 9.
     */
    private final String[] abilities;

    /**
     * The varargs array is stored as given, with no copy or length check, so the count of ability
     * names is set only by the constant declarations above.
     */
    PrimalBossType(String id,
                   String name,
                   String subtitle,
                   ChatColor color,
                   BarColor barColor,
                   double health,
                   EntityType entityType,
                   double scale,
                   Material sigilMaterial,
                   Material accent,
                   Particle primary,
                   Particle secondary,
                   String... abilities) {
        this.id = id;
        this.name = name;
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

    public String id() {
        return id;
    }

    public String displayName() {
        return name;
    }

    public String subtitle() {
        return subtitle;
    }

    public ChatColor color() {
        return color;
    }

    public BarColor barColor() {
        return barColor;
    }

    public double health() {
        return health;
    }

    public EntityType entityType() {
        return entityType;
    }

    public double scale() {
        return scale;
    }

    public Material sigilMaterial() {
        return sigilMaterial;
    }

    public Material accent() {
        return accent;
    }

    public Particle primary() {
        return primary;
    }

    public Particle secondary() {
        return secondary;
    }

    /**
     * Returns the name at the given position; with ten names per constant, an index below 0 or
     * above 9 throws ArrayIndexOutOfBoundsException instead of returning null.
     */
    public String ability(int index) {
        return abilities[index];
    }

    /**
     * Returns null both for null input and for text that matches nothing, so callers must handle
     * null; input is not trimmed, so surrounding spaces prevent a match.
     */
    public static PrimalBossType parse(String raw) {
        if (raw == null) {
            return null;
        }

        // Because && binds tighter than ||, each alias test applies only to its own constant:
        // "Swarm" reaches SWARMMIND through the alias, while "resonance" never matches DEVOURER.
        for (PrimalBossType type : values()) {
            if (type.id.equalsIgnoreCase(raw)
                    || type == RESONANT_CHOIR && raw.equalsIgnoreCase("resonance")
                    || type == SWARMMIND && raw.equalsIgnoreCase("swarm")) {
                return type;
            }
        }

        return null;
    }
}
