/*
 * Lists twelve abilities, each with a display name and a lowercase key taken from its constant
 * name, and draws a random set of five.
 */
package com.tellebex.thehaze;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public enum HazeAbility {
    GLACIAL_GRAVE("Glacial Grave"),
    SKY_REND("Sky Rend"),
    CYCLONE_BARRAGE("Cyclone Barrage"),
    TERRAIN_RIPPER("Terrain Ripper"),
    SONIC_EYE("Sonic Eye"),
    LIGHTNING_CAGE("Lightning Cage"),
    VOID_PULSE("Void Pulse"),
    HAILSTORM("Hailstorm"),
    WIND_SCYTHES("Wind Scythes"),
    MIRROR_TEMPEST("Mirror Tempest"),
    CRUSHING_PRESSURE("Crushing Pressure"),
    STORM_DASH("Storm Dash");

    private final String displayName;

    HazeAbility(String displayName) {
        this.displayName = displayName;
    }

    public String displayName() {
        return displayName;
    }

    /**
     * Derived from the constant name, for example SKY_REND gives "sky_rend".
     */
    public String key() {
        return name().toLowerCase(Locale.ROOT);
    }

    /**
     * Shuffles a copy of all twelve constants and takes the first five, so the five are always
     * distinct; the returned list cannot be modified.
     */
    public static List<HazeAbility> randomFive() {
        List<HazeAbility> abilities = new ArrayList<>(List.of(values()));
        Collections.shuffle(abilities);
        return List.copyOf(abilities.subList(0, 5));
    }
}
