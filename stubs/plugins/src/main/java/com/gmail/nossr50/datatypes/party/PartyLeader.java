// Stand-in for mcMMO's com.gmail.nossr50.datatypes.party.PartyLeader: a party's leader.
package com.gmail.nossr50.datatypes.party;

import java.util.UUID;

public final class PartyLeader {
    private final UUID uuid;
    private final String playerName;

    public PartyLeader(UUID uuid, String playerName) {
        this.uuid = uuid;
        this.playerName = playerName;
    }

    public UUID getUniqueId() {
        return uuid;
    }

    public String getPlayerName() {
        return playerName;
    }
}
