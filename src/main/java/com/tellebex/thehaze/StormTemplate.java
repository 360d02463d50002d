/*
 * Defines six storm variants, each constant fixing the colors, aura particle, orbiting block
 * material, boss-bar color, health, movement speed, base scale and ambient sound for that storm.
 * Lookups go through parse, which falls back to a uniformly random variant for null or "random".
 * key gives a lowercase id that parse accepts back.
 */
package com.tellebex.thehaze;

import java.util.Locale;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.boss.BarColor;

public enum StormTemplate {
    /**
     * Arguments follow the constructor order: display name, chat color, aura particle, orbit
     * material, bar color, max health, movement speed, base scale, then ambient sound.
     */
    GLACIAL(
            "Glacial Tempest",
            ChatColor.AQUA,
            Particle.SNOWFLAKE,
            Material.PACKED_ICE,
            BarColor.BLUE,
            520.0,
            0.255,
            3.0,
            Sound.ENTITY_CREAKING_FREEZE
    ),
    THUNDERHEAD(
            "Thunderhead",
            ChatColor.YELLOW,
            Particle.ELECTRIC_SPARK,
            Material.OXIDIZED_COPPER,
            BarColor.YELLOW,
            500.0,
            0.300,
            3.0,
            Sound.ENTITY_LIGHTNING_BOLT_THUNDER
    ),
    ABYSSAL(
            "Abyssal Vortex",
            ChatColor.DARK_PURPLE,
            Particle.REVERSE_PORTAL,
            Material.CRYING_OBSIDIAN,
            BarColor.PURPLE,
            560.0,
            0.240,
            3.1,
            Sound.BLOCK_END_PORTAL_SPAWN
    ),
    CINDERSTORM(
            "Cinderstorm",
            ChatColor.RED,
            Particle.ASH,
            Material.MAGMA_BLOCK,
            BarColor.RED,
            500.0,
            0.285,
            3.0,
            Sound.ENTITY_BLAZE_AMBIENT
    ),
    SCULKSTORM(
            "Sculkstorm",
            ChatColor.DARK_AQUA,
            Particle.SCULK_SOUL,
            Material.SCULK,
            BarColor.PURPLE,
            580.0,
            0.230,
            3.2,
            Sound.BLOCK_SCULK_SHRIEKER_SHRIEK
    ),
    DUST_DEVIL(
            "Dust Devil",
            ChatColor.GOLD,
            Particle.DUST_PLUME,
            Material.SANDSTONE,
            BarColor.WHITE,
            480.0,
            0.325,
            2.9,
            Sound.ENTITY_BREEZE_WHIRL
    );

    private final String displayName;
    private final ChatColor color;
    private final Particle auraParticle;
    private final Material orbitMaterial;
    private final BarColor barColor;
    private final double maxHealth;
    private final double movementSpeed;
    private final double baseScale;
    private final Sound ambientSound;

    StormTemplate(String displayName,
                  ChatColor color,
                  Particle auraParticle,
                  Material orbitMaterial,
                  BarColor barColor,
                  double maxHealth,
                  double movementSpeed,
                  double baseScale,
                  Sound ambientSound) {
        this.displayName = displayName;
        this.color = color;
        this.auraParticle = auraParticle;
        this.orbitMaterial = orbitMaterial;
        this.barColor = barColor;
        this.maxHealth = maxHealth;
        this.movementSpeed = movementSpeed;
        this.baseScale = baseScale;
        this.ambientSound = ambientSound;
    }

    public String displayName() {
        return displayName;
    }

    public ChatColor color() {
        return color;
    }

    public Particle auraParticle() {
        return auraParticle;
    }

    public Material orbitMaterial() {
        return orbitMaterial;
    }

    public BarColor barColor() {
        return barColor;
    }

    public double maxHealth() {
        return maxHealth;
    }

    public double movementSpeed() {
        return movementSpeed;
    }

    public double baseScale() {
        return baseScale;
    }

    public Sound ambientSound() {
        return ambientSound;
    }

    /**
     * Lowercases the constant name with Locale.ROOT so the result does not depend on the server's
     * default locale; DUST_DEVIL gives "dust_devil", which parse turns back into DUST_DEVIL.
     */
    public String key() {
        return name().toLowerCase(Locale.ROOT);
    }

    /**
     * Picks each of the six constants with equal chance; ThreadLocalRandom avoids sharing one
     * Random instance across threads.
     */
    public static StormTemplate random() {
        StormTemplate[] values = values();
        return values[ThreadLocalRandom.current().nextInt(values.length)];
    }

    /**
     * Unlike PrimalBossType.parse, null yields a random template instead of null; null comes back
     * only when the text matches nothing.
     */
    public static StormTemplate parse(String raw) {
        if (raw == null || raw.equalsIgnoreCase("random")) {
            return random();
        }

        // Normalizing lets spaced or hyphenated input reach the constant name: " dust-devil "
        // trims to "dust-devil" and becomes "DUST_DEVIL".
        String normalized = raw.trim()
                .replace('-', '_')
                .replace(' ', '_')
                .toUpperCase(Locale.ROOT);

        for (StormTemplate template : values()) {
            // The display-name test covers names that differ from the constant, such as "glacial
            // tempest": it normalizes to GLACIAL_TEMPEST, which no constant has, but equals
            // GLACIAL's display name ignoring case. This test compares against the untrimmed raw
            // text.
            if (template.name().equals(normalized)
                    || template.displayName.equalsIgnoreCase(raw)) {
                return template;
            }
        }

        return null;
    }
}
