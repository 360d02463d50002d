/*
 * Lists twelve named abilities, each holding a fixed display name that other code reads through
 * displayName().
 */
package com.tellebex.thehaze;

public enum MechanismAbility {
    PRISM_LANCE("Prism Lance"),
    RAILGUN_SWEEP("Railgun Sweep"),
    COPPER_STORM("Copper Storm"),
    MAGNETIC_CRUSH("Magnetic Crush"),
    ORBITAL_MINES("Orbital Mines"),
    PISTON_CHARGE("Piston Charge"),
    ARC_CAGE("Arc Cage"),
    TESLA_CANOPY("Tesla Canopy"),
    REDSTONE_NOVA("Redstone Nova"),
    FORGE_BARRAGE("Forge Barrage"),
    OVERDRIVE_DASH("Overdrive Dash"),
    SINGULARITY_CORE("Singularity Core");

    private final String displayName;

    /**
     * The display name is a literal string rather than something computed from name(), so renaming
     * a constant leaves the shown text unchanged.
     */
    MechanismAbility(String displayName) {
        this.displayName = displayName;
    }

    public String displayName() {
        return displayName;
    }
}
