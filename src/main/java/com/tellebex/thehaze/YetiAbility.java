/*
 * Lists twelve abilities as constants, each paired with a fixed label returned by displayName;
 * labels may hold characters a constant name cannot, as WINTERS_HUNGER shows with "Winter's
 * Hunger".
 */
package com.tellebex.thehaze;

public enum YetiAbility {
    AVALANCHE_WALL("Avalanche Wall"),
    WHITEOUT("Whiteout"),
    GLACIAL_SPIKES("Glacial Spikes"),
    FROSTBITE_GRIP("Frostbite Grip"),
    ICEBERG_DROP("Iceberg Drop"),
    PERMAFROST_PRISON("Permafrost Prison"),
    SNOWBLIND_CHARGE("Snowblind Charge"),
    ABSOLUTE_ZERO("Absolute Zero"),
    CRYOQUAKE("Cryoquake"),
    ICE_CLONE_PACK("Ice Clone Pack"),
    GLACIER_LANCE("Glacier Lance"),
    WINTERS_HUNGER("Winter's Hunger");

    private final String displayName;

    YetiAbility(String displayName) {
        this.displayName = displayName;
    }

    public String displayName() {
        return displayName;
    }
}
