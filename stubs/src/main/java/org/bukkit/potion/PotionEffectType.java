// Stand-in for the Bukkit API (Paper 1.21): only what Calamity Bosses calls.
package org.bukkit.potion;

public abstract class PotionEffectType {
    public static final PotionEffectType ABSORPTION = of("absorption");
    public static final PotionEffectType BLINDNESS = of("blindness");
    public static final PotionEffectType DARKNESS = of("darkness");
    public static final PotionEffectType DOLPHINS_GRACE = of("dolphins_grace");
    public static final PotionEffectType FIRE_RESISTANCE = of("fire_resistance");
    public static final PotionEffectType GLOWING = of("glowing");
    public static final PotionEffectType HASTE = of("haste");
    public static final PotionEffectType HEALTH_BOOST = of("health_boost");
    public static final PotionEffectType INVISIBILITY = of("invisibility");
    public static final PotionEffectType JUMP_BOOST = of("jump_boost");
    public static final PotionEffectType LEVITATION = of("levitation");
    public static final PotionEffectType NIGHT_VISION = of("night_vision");
    public static final PotionEffectType POISON = of("poison");
    public static final PotionEffectType REGENERATION = of("regeneration");
    public static final PotionEffectType RESISTANCE = of("resistance");
    public static final PotionEffectType SLOWNESS = of("slowness");
    public static final PotionEffectType SLOW_FALLING = of("slow_falling");
    public static final PotionEffectType SPEED = of("speed");
    public static final PotionEffectType STRENGTH = of("strength");
    public static final PotionEffectType WATER_BREATHING = of("water_breathing");
    public static final PotionEffectType WEAKNESS = of("weakness");
    public static final PotionEffectType WITHER = of("wither");

    public abstract String getName();

    /**
     * Each constant is a new anonymous object with only a name; Bukkit's types are registry
     * entries that also carry a key and a color.
     */
    private static PotionEffectType of(String name) {
        return new PotionEffectType() {
            @Override
            public String getName() {
                // Bukkit's getName gives uppercase names, not these lowercase ones.
                return name;
            }
        };
    }
}
