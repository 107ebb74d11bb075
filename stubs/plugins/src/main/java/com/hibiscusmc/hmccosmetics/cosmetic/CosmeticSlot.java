// Stand-in for HMCCosmetics' CosmeticSlot: the named slots a cosmetic is worn in.
package com.hibiscusmc.hmccosmetics.cosmetic;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/** A slot, looked up by its upper-case name; {@link #values()} is every slot by name. */
public final class CosmeticSlot {
    private static final Map<String, CosmeticSlot> SLOTS = new LinkedHashMap<>();

    static {
        for (String name : new String[] {"HELMET", "CHESTPLATE", "LEGGINGS", "BOOTS",
                "MAINHAND", "OFFHAND", "BACKPACK", "BALLOON"}) {
            SLOTS.put(name, new CosmeticSlot(name));
        }
    }

    private final String name;

    private CosmeticSlot(String name) {
        this.name = name;
    }

    /** Every slot, by name, in the order they were made. */
    public static Map<String, CosmeticSlot> values() {
        return Collections.unmodifiableMap(SLOTS);
    }

    /** The slot of this name in any case, or null. */
    public static CosmeticSlot valueOf(String name) {
        return name == null ? null : SLOTS.get(name.toUpperCase(Locale.ROOT));
    }

    @Override
    public String toString() {
        return name;
    }
}
