// Stand-in for Factions' com.massivecraft.factions.Factions: every faction, the special ones included.
package com.massivecraft.factions;

import com.brinevia.stubs.factions.FactionsPlugin;

import java.util.ArrayList;

/** Reads what the enabled Factions stand-in loaded. */
public final class Factions {

    private static final Factions INSTANCE = new Factions();

    private Factions() { }

    public static Factions getInstance() {
        return INSTANCE;
    }

    /** Wilderness, SafeZone and WarZone first, then the players' factions. */
    public ArrayList<Faction> getAllFactions() {
        return new ArrayList<>(FactionsPlugin.loaded().factions());
    }
}
