// Stand-in for PlayerAuctions' com.olziedev.playerauctions.api.expansion.ACurrency: a currency auctions are priced in.
package com.olziedev.playerauctions.api.expansion;

import java.util.Map;

/** A currency: its name, and how a price is written in it (%price% stands for the number). */
public final class ACurrency {
    private final String name;
    private final String prefix;
    private final Map<String, String> prefixes;

    /** {@code prefixes} are for the currency's inner currencies (say, each item of an item currency). */
    public ACurrency(String name, String prefix, Map<String, String> prefixes) {
        this.name = name;
        this.prefix = prefix;
        this.prefixes = Map.copyOf(prefixes);
    }

    public String getCurrencyName() { return name; }

    /** The prefix of the inner currency named, else the currency's own. */
    public String getCurrencyPrefix(String internal) {
        return internal != null && prefixes.containsKey(internal) ? prefixes.get(internal) : prefix;
    }
}
