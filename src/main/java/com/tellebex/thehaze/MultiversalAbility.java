/*
 * Fixed set of twelve ability constants, each holding the readable name that displayName()
 * returns. The constructor stores that name once and it never changes; declaration order sets each
 * constant's ordinal().
 */
package com.tellebex.thehaze;

public enum MultiversalAbility {
    HELLFIRE_BLINK("Hellfire Blink"), VOIDFIRE_LANCE("Voidfire Lance"),
    DIMENSIONAL_RING("Dimensional Ring"), REVERSE_FLASH_CIRCUIT("Reverse Flash Circuit"),
    NETHER_END_MESH("Nether-End Mesh"), WITHER_GRASP("Wither Grasp"),
    CHORUS_AMBUSH("Chorus Ambush"), RIFT_BARRAGE("Rift Barrage"),
    SOULFIRE_CASCADE("Soulfire Cascade"), ECHO_CLONES("Echo Clones"),
    OBSIDIAN_FRACTURE("Obsidian Fracture"), MULTIVERSAL_COLLAPSE("Multiversal Collapse");

    private final String displayName;
    MultiversalAbility(String displayName) { this.displayName = displayName; }
    public String displayName() { return displayName; }
}
