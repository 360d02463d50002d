// Stand-in for the Bukkit API (Paper 1.21): only what Calamity Bosses calls. Since 1.21.3 Attribute is an interface of constants.
package org.bukkit.attribute;

public interface Attribute {
    Attribute ARMOR = of("ARMOR");
    Attribute ATTACK_DAMAGE = of("ATTACK_DAMAGE");
    Attribute FOLLOW_RANGE = of("FOLLOW_RANGE");
    Attribute KNOCKBACK_RESISTANCE = of("KNOCKBACK_RESISTANCE");
    Attribute MAX_HEALTH = of("MAX_HEALTH");
    Attribute MOVEMENT_SPEED = of("MOVEMENT_SPEED");
    Attribute SCALE = of("SCALE");

    String name();

    private static Attribute of(String name) {
        return () -> name;
    }
}
