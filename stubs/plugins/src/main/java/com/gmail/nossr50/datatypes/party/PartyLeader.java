// Stand-in for mcMMO's com.gmail.nossr50.datatypes.party.PartyLeader: a party's leader.
package com.gmail.nossr50.datatypes.party;

public final class PartyLeader {
    private final String playerName;

    public PartyLeader(String playerName) {
        this.playerName = playerName;
    }

    public String getPlayerName() {
        return playerName;
    }
}
