// Stand-in for mcMMO's com.gmail.nossr50.datatypes.party.Party: a party as plugins/mcMMO/data.yml has it.
package com.gmail.nossr50.datatypes.party;

import java.util.LinkedHashMap;
import java.util.UUID;

public final class Party {
    private final String name;
    private final PartyLeader leader;
    private final LinkedHashMap<UUID, String> members;
    private final boolean locked;
    /**
     * The level is fixed once built; mcMMO's parties gain experience and level up while it runs.
     */
    private final int level;
    private Party ally;

    public Party(String name, PartyLeader leader, LinkedHashMap<UUID, String> members, boolean locked, int level) {
        this.name = name;
        this.leader = leader;
        this.members = members;
        this.locked = locked;
        this.level = level;
    }

    public String getName() {
        return name;
    }

    public PartyLeader getLeader() {
        return leader;
    }

    /** Member uuid → name. */
    public LinkedHashMap<UUID, String> getMembers() {
        return members;
    }

    public boolean isLocked() {
        return locked;
    }

    public int getLevel() {
        return level;
    }

    /** The allied party, or null. */
    public Party getAlly() {
        return ally;
    }

    public void setAlly(Party ally) {
        this.ally = ally;
    }
}
