// Stand-in for FactionsUUID's dev.kitteh.factions.FPlayers: the players FactionsUUID tracks.
package dev.kitteh.factions;

import com.brinevia.stubs.factionsuuid.FactionsUuidPlugin;

import java.util.UUID;

/** Finds a player's FPlayer; one FactionsUUID hasn't seen is a new one in the Wilderness. */
public final class FPlayers {

    private static final FPlayers INSTANCE = new FPlayers();

    private FPlayers() { }

    public static FPlayers fPlayers() {
        return INSTANCE;
    }

    public FPlayer get(UUID uuid) {
        FactionsUuidPlugin.Loaded loaded = FactionsUuidPlugin.loaded();
        for (FPlayer known : loaded.players()) {
            if (known.uniqueId().equals(uuid)) return known;
        }
        return new FPlayer(uuid, null, loaded.factions().get(0));
    }
}
