// Stand-in for the Bukkit API (Paper 1.21): only what Calamity Bosses calls.
package org.bukkit;

public enum ChatColor {
    AQUA('b'), BLUE('9'), DARK_AQUA('3'), DARK_GRAY('8'), DARK_GREEN('2'), DARK_PURPLE('5'), DARK_RED('4'), GOLD('6'), GRAY('7'),
    GREEN('a'), LIGHT_PURPLE('d'), RED('c'), WHITE('f'), YELLOW('e');

    public static final char COLOR_CHAR = '\u00A7';
    private final String code;

    ChatColor(char code) {
        this.code = new String(new char[]{COLOR_CHAR, code});
    }

    /**
     * Strips lowercase codes only and not x, unlike Bukkit's case-blind pattern.
     */
    public static String stripColor(String input) {
        return input == null ? null : input.replaceAll(COLOR_CHAR + "[0-9a-fk-or]", "");
    }

    @Override
    public String toString() {
        return code;
    }
}
