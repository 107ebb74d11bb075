/*
 * Holds how a rank prefix is displayed. of derives the plain text and the first colour through
 * Colours, and gives null when there would be nothing to show.
 */
package com.brinevia.core;

/**
 * How a rank looks: its raw prefix, that prefix without colour codes, its
 * first colour, and a weight.
 */
public final class RankStyle {

    /** The prefix as handed over, colour codes included. */
    public final String raw;

    /** {@code raw} with its colour codes removed and trimmed. */
    public final String text;

    /** The prefix's first colour, or {@code null} when it has none. */
    public final String colour;

    /** The rank's weight, if any. */
    public final Integer weight;

    public RankStyle(String raw, String text, String colour, Integer weight) {
        this.raw = raw;
        this.text = text;
        this.colour = colour;
        this.weight = weight;
    }

    /**
     * From a raw prefix, or {@code null} when the prefix is {@code null} or
     * has neither text nor colour.
     */
    public static RankStyle of(String rawPrefix, Integer weight) {
        if (rawPrefix == null) return null;
        String text = Colours.strip(rawPrefix).trim();
        String colour = Colours.firstColour(rawPrefix);
        // A prefix made only of colour codes still gives a style, because its colour is kept; only
        // a prefix with neither text nor colour is dropped.
        if (text.isEmpty() && colour == null) return null;
        return new RankStyle(rawPrefix, text, colour, weight);
    }
}
