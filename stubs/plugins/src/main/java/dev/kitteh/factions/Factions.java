// Stand-in for FactionsUUID's dev.kitteh.factions.Factions: every faction, the special ones included.
package dev.kitteh.factions;

import com.brinevia.stubs.factionsuuid.FactionsUuidPlugin;

import java.util.List;

/** Reads what the enabled FactionsUUID stand-in loaded. */
public final class Factions {

    private static final Factions INSTANCE = new Factions();

    private Factions() { }

    public static Factions factions() {
        return INSTANCE;
    }

    /** Wilderness, SafeZone and WarZone first, then the players' factions. */
    public List<Faction> all() {
        return List.copyOf(FactionsUuidPlugin.loaded().factions());
    }
}
