// Stand-in for VotingPlugin's com.bencodez.votingplugin.topvoter.TopVoterPlayer: one player on a top-voter list.
package com.bencodez.votingplugin.topvoter;

import java.util.UUID;

public final class TopVoterPlayer {
    private final UUID uuid;
    private final String playerName;

    public TopVoterPlayer(UUID uuid, String playerName) {
        this.uuid = uuid;
        this.playerName = playerName;
    }

    public UUID getUuid() {
        return uuid;
    }

    public String getPlayerName() {
        return playerName;
    }
}
