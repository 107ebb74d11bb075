/*
 * Cleans the free text a town or faction carries (a Towny board, a faction description) before it
 * goes on a board: colour codes removed and the text trimmed, with nothing left giving null.
 */
package com.brinevia.core;

public final class Descriptions {

    private Descriptions() {}

    /** The text without colour codes, trimmed; null when it is null or nothing is left. */
    public static String clean(String text) {
        if (text == null) return null;
        String plain = Colours.strip(text).trim();
        return plain.isEmpty() ? null : plain;
    }
}
