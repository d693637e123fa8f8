// Stand-in (stubs/): a plain replacement for the Bukkit API of a Minecraft server, written from
// the plug-in's calls. It is not the real server and holds only what the plug-in uses.
package org.bukkit;

/** Colour and format codes; a code is written as the section sign followed by its character. */
public enum ChatColor {
    /**
     * Only eleven of Bukkit's colour and format constants are here; BLACK, BLUE, ITALIC and the
     * rest are missing.
     */
    DARK_GRAY('8'), GRAY('7'), GREEN('a'), AQUA('b'), RED('c'), LIGHT_PURPLE('d'), YELLOW('e'),
    GOLD('6'), WHITE('f'), BOLD('l'), RESET('r');

    public static final char COLOR_CHAR = '\u00A7';
    private static final String CODES = "0123456789AaBbCcDdEeFfKkLlMmNnOoRrXx";

    private final char code;

    ChatColor(char code) { this.code = code; }

    @Override
    public String toString() { return new String(new char[] {COLOR_CHAR, code}); }

    /** Replaces altColorChar by the section sign wherever a valid code character follows it. */
    public static String translateAlternateColorCodes(char altColorChar, String text) {
        char[] chars = text.toCharArray();
        for (int i = 0; i < chars.length - 1; i++) {
            if (chars[i] == altColorChar && CODES.indexOf(chars[i + 1]) >= 0) {
                chars[i] = COLOR_CHAR;
                chars[i + 1] = Character.toLowerCase(chars[i + 1]);
            }
        }
        return new String(chars);
    }

    /** Removes every colour and format code; null stays null. */
    public static String stripColor(String text) {
        return text == null ? null : text.replaceAll("(?i)" + COLOR_CHAR + "[0-9A-FK-ORX]", "");
    }
}
