/*
 * Ten ordered move slots, ordinals 0 to 9, ending with ULTIMATE.
 */
package com.tellebex.thehaze;

public enum CataclysmMove {
    FIRST, SECOND, THIRD, FOURTH, FIFTH, SIXTH, SEVENTH, EIGHTH, NINTH, ULTIMATE
}
