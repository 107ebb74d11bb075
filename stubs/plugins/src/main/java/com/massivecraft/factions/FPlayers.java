// Stand-in for Factions' com.massivecraft.factions.FPlayers: the players Factions tracks.
package com.massivecraft.factions;

import com.brinevia.stubs.factions.FactionsPlugin;

import org.bukkit.OfflinePlayer;

/** Finds a player's FPlayer; one Factions hasn't seen is a new one in the Wilderness. */
public final class FPlayers {

    private static final FPlayers INSTANCE = new FPlayers();

    private FPlayers() { }

    public static FPlayers getInstance() {
        return INSTANCE;
    }

    public FPlayer getByOfflinePlayer(OfflinePlayer player) {
        FactionsPlugin.Loaded loaded = FactionsPlugin.loaded();
        String id = player.getUniqueId().toString();
        for (FPlayer known : loaded.players()) {
            if (known.getId().equals(id)) return known;
        }
        return new FPlayer(id, player.getName(), loaded.factions().get(0));
    }
}
