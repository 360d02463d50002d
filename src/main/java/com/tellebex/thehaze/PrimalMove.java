/*
 * Ten move slots: FIRST through NINTH, then ULTIMATE.
 */
package com.tellebex.thehaze;

public enum PrimalMove {
    FIRST,
    SECOND,
    THIRD,
    FOURTH,
    FIFTH,
    SIXTH,
    SEVENTH,
    EIGHTH,
    NINTH,
    ULTIMATE
}
