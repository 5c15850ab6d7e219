// Stand-in for Bukkit's Color: an RGB colour (not rendered, so not kept).
package org.bukkit;

public final class Color {
    public static final Color RED = new Color(0xFF0000);
    private Color(int rgb) { }
}
