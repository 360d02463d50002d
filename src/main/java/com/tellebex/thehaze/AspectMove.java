/*
 * Lists ten kinds of boss attack, from LANCE to APOCALYPSE.
 */
package com.tellebex.thehaze;

public enum AspectMove
{
    LANCE,
    RING,
    BARRAGE,
    CHARGE,
    VORTEX,
    DOMAIN,
    SPIRES,
    BLADES,
    SKYFALL,
    APOCALYPSE
}
