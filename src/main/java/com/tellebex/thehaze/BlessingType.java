/*
 * Defines each blessing a player can hold: its id, boss name, display name, item material,
 * description, and one or two potion effects with amplifiers. apply grants those effects for 120
 * ticks, plus extra per-type handling for five constants. BlessingService calls apply on bind and
 * again each time its tick runs. fromId resolves the stored string ids, and fromBoss picks the
 * blessing that matches a boss entity from its scoreboard tags.
 */
package com.tellebex.thehaze;

import java.util.Arrays;
import java.util.Set;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public enum BlessingType
{
    /**
     * Arguments run id, boss name, display name, material, description, first effect, first
     * amplifier, second effect, second amplifier; amplifier 0 means level I.
     */
    HAZE("haze", "The Haze", "Tempest Pulse", Material.BREEZE_ROD, "Speed and jump power", PotionEffectType.SPEED, 0, PotionEffectType.JUMP_BOOST, 0),
    /**
     * A null second effect means apply grants only the first one; its amplifier of 0 is then never
     * used.
     */
    SHATTERER("shatterer", "The Shatterer", "Unbroken Mantle", Material.ECHO_SHARD, "Resistance and knockback recovery", PotionEffectType.RESISTANCE, 0, null, 0),
    YETI("yeti", "The Yeti", "First Winter", Material.BLUE_ICE, "Absorption and immunity to freezing", PotionEffectType.ABSORPTION, 0, null, 0),
    MECHANISM("mechanism", "The Mechanism", "Perfect Overclock", Material.REDSTONE_BLOCK, "Haste and faster movement", PotionEffectType.HASTE, 0, PotionEffectType.SPEED, 0),
    KING("king", "The Multiversal King", "Sovereign Paradox", Material.ENDER_EYE, "Strength and fire resistance", PotionEffectType.STRENGTH, 0, PotionEffectType.FIRE_RESISTANCE, 0),
    LEVIATHAN("leviathan", "The Abyssal Leviathan", "Drowned Crown", Material.HEART_OF_THE_SEA, "Dolphin's grace and water breathing", PotionEffectType.DOLPHINS_GRACE, 0, PotionEffectType.WATER_BREATHING, 0),
    EMPRESS("empress", "The Cinder Empress", "Ashen Rebirth", Material.BLAZE_POWDER, "Fire resistance and regeneration", PotionEffectType.FIRE_RESISTANCE, 0, PotionEffectType.REGENERATION, 0),
    ROTMOTHER("rotmother", "The Rotmother", "Carrion Bloom", Material.SPORE_BLOSSOM, "Regeneration and poison immunity", PotionEffectType.REGENERATION, 0, null, 0),
    COLOSSUS("colossus", "The Verdant Colossus", "Heartwood Blood", Material.MOSS_BLOCK, "Extra health and resistance", PotionEffectType.HEALTH_BOOST, 0, PotionEffectType.RESISTANCE, 0),
    /**
     * The only amplifier above 0: 1 gives Jump Boost II.
     */
    HARBINGER("harbinger", "The Moonfall Harbinger", "Moonless Gravity", Material.AMETHYST_SHARD, "Slow falling and jump power", PotionEffectType.SLOW_FALLING, 0, PotionEffectType.JUMP_BOOST, 1),
    ARCHIVIST("archivist", "The Chrono Archivist", "Borrowed Second", Material.CLOCK, "Haste and speed", PotionEffectType.HASTE, 0, PotionEffectType.SPEED, 0),
    SERAPH("seraph", "The Glass Seraph", "Unbroken Light", Material.AMETHYST_CLUSTER, "Slow falling and absorption", PotionEffectType.SLOW_FALLING, 0, PotionEffectType.ABSORPTION, 0),
    DREADNOUGHT("dreadnought", "The Ironclad Dreadnought", "Siegeplate Soul", Material.NETHERITE_SCRAP, "Resistance and extra health", PotionEffectType.RESISTANCE, 0, PotionEffectType.HEALTH_BOOST, 0),
    SAND_TYRANT("sandtyrant", "The Sand Tyrant", "Empire Beneath", Material.CHISELED_SANDSTONE, "Speed and jump power", PotionEffectType.SPEED, 0, PotionEffectType.JUMP_BOOST, 0),
    /**
     * The strength named in the description is not a stored effect; apply adds it only while the
     * player's world has a storm.
     */
    ROC("roc", "The Thunder Roc", "Stormblood", Material.LIGHTNING_ROD, "Speed and strength during storms", PotionEffectType.SPEED, 0, null, 0),
    HUNTSMAN("huntsman", "The Bloodmoon Huntsman", "No Quarry Escapes", Material.RECOVERY_COMPASS, "Strength and night vision", PotionEffectType.STRENGTH, 0, PotionEffectType.NIGHT_VISION, 0),
    STRINGMASTER("stringmaster", "The Stringmaster", "Severed Strings", Material.STRING, "Speed and immunity to slowness", PotionEffectType.SPEED, 0, null, 0),
    NULL_ENGINE("nullengine", "The Null Engine", "Zero-Sum Body", Material.STRUCTURE_VOID, "Resistance and slow falling", PotionEffectType.RESISTANCE, 0, PotionEffectType.SLOW_FALLING, 0),
    DEVOURER("devourer", "The Devourer", "Satiated Hunger", Material.SCULK_CATALYST, "Strength and regeneration", PotionEffectType.STRENGTH, 0, PotionEffectType.REGENERATION, 0),
    CHOIR("choir", "The Resonant Choir", "Perfect Measure", Material.AMETHYST_BLOCK, "Haste and absorption", PotionEffectType.HASTE, 0, PotionEffectType.ABSORPTION, 0),
    SWARMMIND("swarmmind", "The Swarmmind", "Millionfold Instinct", Material.HONEYCOMB, "Speed and night vision", PotionEffectType.SPEED, 0, PotionEffectType.NIGHT_VISION, 0),
    CALDERA("caldera", "The Caldera", "Mantleborn", Material.MAGMA_CREAM, "Fire resistance and resistance", PotionEffectType.FIRE_RESISTANCE, 0, PotionEffectType.RESISTANCE, 0);

    private final String id;
    private final String bossName;
    private final String displayName;
    private final String description;
    private final Material material;
    private final PotionEffectType first;
    private final PotionEffectType second;
    private final int firstAmplifier;
    private final int secondAmplifier;

    /**
     * The parameter order puts material before description, which differs from the field order
     * above.
     */
    BlessingType(String id, String bossName, String displayName, Material material, String description, PotionEffectType first, int firstAmplifier, PotionEffectType second, int secondAmplifier)
    {
        this.id = id;
        this.bossName = bossName;
        this.displayName = displayName;
        this.material = material;
        this.description = description;
        this.first = first;
        this.firstAmplifier = firstAmplifier;
        this.second = second;
        this.secondAmplifier = secondAmplifier;
    }

    public String id() { return id; }

    public String bossName() { return bossName; }

    public String displayName() { return displayName; }

    public Material material() { return material; }

    public String description() { return description; }

    public String coloredName()
    {
        return ChatColor.LIGHT_PURPLE + "Blessing: " + ChatColor.WHITE + displayName;
    }

    public void apply(Player player)
    {
        // Arguments are duration 120 ticks, the amplifier, ambient true, particles false and icon
        // true, so the effect shows in the HUD without swirl particles.
        player.addPotionEffect(new PotionEffect(first, 120, firstAmplifier, true, false, true));
        if (second != null)
            player.addPotionEffect(new PotionEffect(second, 120, secondAmplifier, true, false, true));

        // Clearing freeze ticks only on each call means freezing can build up between calls.
        if (this == YETI)
            player.setFreezeTicks(0);

        // Poison is stripped on each call rather than blocked, so it can act briefly before the
        // next tick.
        if (this == ROTMOTHER)
            player.removePotionEffect(PotionEffectType.POISON);

        // Checks the world's storm state at the time of the call; a storm that ends keeps the
        // strength until its 120 ticks run out.
        if (this == ROC && player.getWorld().hasStorm())
            player.addPotionEffect(new PotionEffect(PotionEffectType.STRENGTH, 120, 0, true, false, true));

        // Slowness is removed only when apply runs, in the same way as poison for ROTMOTHER.
        if (this == STRINGMASTER)
            player.removePotionEffect(PotionEffectType.SLOWNESS);
    }

    /**
     * Case-insensitive match in declaration order, so "HAZE" gives HAZE. Null and unknown ids both
     * return null.
     */
    public static BlessingType fromId(String value)
    {
        if (value == null)
            return null;

        return Arrays.stream(values()).filter(type -> type.id.equalsIgnoreCase(value)).findFirst().orElse(null);
    }

    /**
     * Five fixed tag names are checked first. Then each constant in declaration order is tried
     * with the aspect_, cataclysm_ and primal_ prefixes, so "primal_caldera_boss" gives CALDERA
     * and "aspect_sandtyrant_boss" gives SAND_TYRANT. With several matching tags, the earliest
     * check wins; with none, the result is null.
     */
    public static BlessingType fromBoss(Entity entity)
    {
        Set<String> tags = entity.getScoreboardTags();

        if (tags.contains("the_haze_boss"))
            return HAZE;

        if (tags.contains("the_shatterer_boss"))
            return SHATTERER;

        if (tags.contains("the_yeti_boss"))
            return YETI;

        if (tags.contains("the_mechanism_boss"))
            return MECHANISM;

        if (tags.contains("the_multiversal_king_boss"))
            return KING;

        for (BlessingType type : values())
        {
            if (tags.contains("aspect_" + type.id + "_boss") || tags.contains("cataclysm_" + type.id + "_boss") || tags.contains("primal_" + type.id + "_boss"))
                return type;
        }

        return null;
    }
}
