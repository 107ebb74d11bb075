// Stand-in for the Bukkit API's org.bukkit.ChatColor: Minecraft's legacy colour codes.
package org.bukkit;

import java.util.regex.Pattern;

/** The § codes. */
public final class ChatColor {
    private static final char COLOR_CHAR = '\u00a7';
    private static final Pattern STRIP = Pattern.compile("(?i)" + COLOR_CHAR + "[0-9A-FK-ORX]");

    private ChatColor() { }

    /** The text without § codes; null stays null. */
    public static String stripColor(String text) {
        return text == null ? null : STRIP.matcher(text).replaceAll("");
    }
}
