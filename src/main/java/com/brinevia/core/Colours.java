/*
 * Removes Minecraft colour and format codes from text and finds the first colour in it. Codes come
 * with a section sign or an ampersand: single codes (&a, §l, &r), the #rrggbb form (&#ff8800) and
 * the x form that spells a hex colour one digit per code (§x§f§f§8§8§0§0). Case doesn't matter.
 */
package com.brinevia.core;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Colours {

    private Colours() {}

    /**
     * The hex branches come first, so a whole x form or #rrggbb goes at once instead of leaving its
     * digits behind. Group 1 is the x form's digits with their prefixes, group 2 the #rrggbb digits
     * and group 3 a single code.
     */
    private static final Pattern CODE = Pattern.compile(
            "(?i)[&\u00A7]x((?:[&\u00A7][0-9a-f]){6})|[&\u00A7]#([0-9a-f]{6})|[&\u00A7]([0-9a-fk-or])");

    /** The sixteen legacy colours 0 to f as RGB. */
    private static final String[] PALETTE = {
        "#000000", "#0000aa", "#00aa00", "#00aaaa", "#aa0000", "#aa00aa", "#ffaa00", "#aaaaaa",
        "#555555", "#5555ff", "#55ff55", "#55ffff", "#ff5555", "#ff55ff", "#ffff55", "#ffffff"};

    /** The text without colour or format codes; null gives "". */
    public static String strip(String text) {
        if (text == null) return "";
        return CODE.matcher(text).replaceAll("");
    }

    /**
     * The first colour in the text as lowercase #rrggbb, or null when it has none. Format codes
     * and resets (&l, &r) are not colours and are passed over, so "&l&6Gold" gives #ffaa00.
     */
    public static String firstColour(String text) {
        if (text == null) return null;
        Matcher m = CODE.matcher(text);
        while (m.find()) {
            if (m.group(1) != null) {
                // Every other character is a prefix: §x§f§f§8§8§0§0 gives #ff8800.
                StringBuilder hex = new StringBuilder("#");
                for (int i = 1; i < m.group(1).length(); i += 2) hex.append(m.group(1).charAt(i));
                return hex.toString().toLowerCase(Locale.ROOT);
            }
            if (m.group(2) != null) return "#" + m.group(2).toLowerCase(Locale.ROOT);
            int i = Character.digit(m.group(3).charAt(0), 16);
            if (i >= 0) return PALETTE[i];
        }
        return null;
    }
}
