// Stand-in for the Bukkit API (Paper 1.21): only what Calamity Bosses calls.
package org.bukkit.enchantments;

public abstract class Enchantment {
    public static final Enchantment BREACH = of("breach");
    public static final Enchantment CHANNELING = of("channeling");
    public static final Enchantment DENSITY = of("density");
    public static final Enchantment EFFICIENCY = of("efficiency");
    public static final Enchantment FEATHER_FALLING = of("feather_falling");
    public static final Enchantment FIRE_ASPECT = of("fire_aspect");
    public static final Enchantment FORTUNE = of("fortune");
    public static final Enchantment IMPALING = of("impaling");
    public static final Enchantment INFINITY = of("infinity");
    public static final Enchantment LOOTING = of("looting");
    public static final Enchantment LOYALTY = of("loyalty");
    public static final Enchantment MULTISHOT = of("multishot");
    public static final Enchantment PIERCING = of("piercing");
    public static final Enchantment POWER = of("power");
    public static final Enchantment PROJECTILE_PROTECTION = of("projectile_protection");
    public static final Enchantment PROTECTION = of("protection");
    public static final Enchantment PUNCH = of("punch");
    public static final Enchantment QUICK_CHARGE = of("quick_charge");
    public static final Enchantment SHARPNESS = of("sharpness");
    public static final Enchantment SOUL_SPEED = of("soul_speed");
    public static final Enchantment THORNS = of("thorns");
    public static final Enchantment UNBREAKING = of("unbreaking");
    public static final Enchantment WIND_BURST = of("wind_burst");

    /**
     * Gives the lowercase key path, whereas Bukkit's deprecated getName returns an upper-case
     * legacy name.
     */
    public abstract String getName();

    private static Enchantment of(String name) {
        return new Enchantment() {
            @Override
            public String getName() {
                return name;
            }
        };
    }
}
