/*
 * Lists twelve abilities as constants, each holding a fixed human-readable label that displayName
 * returns, so code can switch on the constant while showing players the spaced, capitalized text.
 */
package com.tellebex.thehaze;

public enum ShattererAbility {
    FAULT_RUPTURE("Fault Rupture"),
    MAGMA_UPLIFT("Magma Uplift"),
    SEISMIC_RING("Seismic Ring"),
    TECTONIC_SLAM("Tectonic Slam"),
    FISSURE_CHASE("Fissure Chase"),
    OBSIDIAN_PRISON("Obsidian Prison"),
    BOULDER_BARRAGE("Boulder Barrage"),
    SINKHOLE("Sinkhole"),
    AFTERSHOCK_CHAIN("Aftershock Chain"),
    MANTLE_GEYSERS("Mantle Geysers"),
    PLATE_SHIFT("Plate Shift"),
    CATACLYSM("Cataclysm");

    private final String displayName;

    ShattererAbility(String displayName) {
        this.displayName = displayName;
    }

    public String displayName() {
        return displayName;
    }
}
