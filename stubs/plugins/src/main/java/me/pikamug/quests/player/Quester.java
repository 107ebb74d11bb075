// Stand-in for Quests' me.pikamug.quests.player.Quester: a player's quest record.
package me.pikamug.quests.player;

import java.util.Set;

public final class Quester {
    private final Set<String> completed;

    public Quester(Set<String> completed) {
        this.completed = completed;
    }

    /** The names of the quests the player has completed. */
    public Set<String> getCompletedQuests() {
        return completed;
    }
}
