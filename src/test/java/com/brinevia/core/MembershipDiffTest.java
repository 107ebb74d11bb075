/*
 * Membership changes: only players whose groups moved are sent, a silent source keeps its members,
 * and a player who left every group is sent as null.
 */
package com.brinevia.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class MembershipDiffTest {

    /** A source whose members and availability the test sets. */
    private static final class Source implements TownSource {
        final String noun;
        /**
         * memberships returns this live map, so edits the test makes between diffs are seen by the
         * next one.
         */
        Map<UUID, String> members = new HashMap<>();
        /**
         * Cleared by the test to make the source report itself unavailable.
         */
        boolean available = true;
        Source(String noun) { this.noun = noun; }
        public String noun() { return noun; }
        public boolean isAvailable() { return available; }
        public List<Town> towns(int limit) { return List.of(); }
        public Map<UUID, String> memberships() { return members; }
    }

    /**
     * Parses a push's JSON and returns its players object, keyed by UUID string.
     */
    private static JsonObject players(MembershipDiff.Push push) {
        return JsonParser.parseString(push.json).getAsJsonObject().getAsJsonObject("players");
    }

    @Test
    void sendsOnlyWhatChanged() {
        UUID a = UUID.randomUUID();
        UUID b = UUID.randomUUID();
        Source towns = new Source("town");
        Source factions = new Source("faction");
        towns.members.put(a, "Rivertown");
        towns.members.put(b, "Hill");
        factions.members.put(a, "Reds");
        MembershipDiff diff = new MembershipDiff();
        List<TownSource> sources = List.of(towns, factions);

        List<MembershipDiff.Push> first = diff.diff(sources);
        // The first diff has nothing remembered, so both a and b count as changed.
        assertEquals(2, first.get(0).changed);
        // a's entry holds a key per source noun, so the faction sits beside the town in one
        // object.
        assertEquals("Reds", players(first.get(0)).getAsJsonObject(a.toString()).get("faction").getAsString());

        // Nothing moved since the last diff, so no push is produced at all.
        assertTrue(diff.diff(sources).isEmpty());

        // factions goes quiet: its members are kept, not dropped; b leaves his town entirely
        factions.available = false;
        towns.members.remove(b);
        towns.members.put(a, "Seaport");
        JsonObject moved = players(diff.diff(sources).get(0));
        // Only a and b are sent: a moved town and b left his.
        assertEquals(2, moved.size());
        assertEquals("Seaport", moved.getAsJsonObject(a.toString()).get("town").getAsString());
        // The unavailable factions source keeps its last members, so a still carries Reds next to
        // the new town.
        assertEquals("Reds", moved.getAsJsonObject(a.toString()).get("faction").getAsString());
        // b belongs to no group in any source, so he is sent as JSON null rather than left out.
        assertTrue(moved.get(b.toString()).isJsonNull());
    }

    @Test
    void splitsIntoChunks() {
        Source towns = new Source("town");
        // Three more members than one push holds, all new.
        for (int i = 0; i < MembershipDiff.CHUNK + 3; i++) towns.members.put(UUID.randomUUID(), "T" + i);
        List<MembershipDiff.Push> pushes = new MembershipDiff().diff(List.of(towns));
        // The first push takes a full CHUNK of players and the second the 3 left over.
        assertEquals(2, pushes.size());
        assertEquals(MembershipDiff.CHUNK, players(pushes.get(0)).size());
        assertEquals(3, pushes.get(1).changed);
    }
}
