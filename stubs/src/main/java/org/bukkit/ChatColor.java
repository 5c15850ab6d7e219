// Stand-in for Bukkit's ChatColor: legacy colour codes in chat text.
package org.bukkit;

public enum ChatColor {
    AQUA('b'), GOLD('6'), GRAY('7'), GREEN('a'), LIGHT_PURPLE('d'), RED('c'), WHITE('f'), YELLOW('e');

    private final char code;

    ChatColor(char code) { this.code = code; }

    /**
     * Unlike Bukkit, uppercase codes and x stay.
     */
    public static String stripColor(String text) { return text == null ? null : text.replaceAll("\u00a7[0-9a-fk-or]", ""); }
    @Override public String toString() { return "\u00a7" + code; }
}
