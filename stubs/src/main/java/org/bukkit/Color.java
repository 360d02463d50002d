// Stand-in for the Bukkit API (Paper 1.21): only what Calamity Bosses calls.
package org.bukkit;

public final class Color {
    public static final Color AQUA = fromRGB(0x00FFFF);
    public static final Color MAROON = fromRGB(0x800000);
    public static final Color RED = fromRGB(0xFF0000);
    public static final Color WHITE = fromRGB(0xFFFFFF);

    private final int rgb;

    private Color(int rgb) {
        this.rgb = rgb;
    }

    /**
     * High bits are masked off here, while Bukkit throws on them.
     */
    public static Color fromRGB(int rgb) {
        return new Color(rgb & 0xFFFFFF);
    }
}
