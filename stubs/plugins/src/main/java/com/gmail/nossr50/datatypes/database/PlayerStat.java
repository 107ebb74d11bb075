// Stand-in for mcMMO's com.gmail.nossr50.datatypes.database.PlayerStat: one leaderboard row.
package com.gmail.nossr50.datatypes.database;

public final class PlayerStat {
    public final String name;
    public final int statVal;

    public PlayerStat(String name, int statVal) {
        this.name = name;
        this.statVal = statVal;
    }
}
