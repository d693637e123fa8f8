// Stand-in (stubs/): a plain replacement for the Bukkit API of a Minecraft server, written from
// the plug-in's calls. It is not the real server and holds only what the plug-in uses.
package org.bukkit;

public final class Color {
    private final int rgb;

    private Color(int rgb) { this.rgb = rgb; }

    /**
     * No 0 to 255 check here, unlike Bukkit, which throws IllegalArgumentException.
     */
    public static Color fromRGB(int red, int green, int blue) { return new Color(red << 16 | green << 8 | blue); }
}
