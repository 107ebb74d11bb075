/*
 * Tracks each player's value from every TownSource, keyed by the source's noun, and emits only the
 * players whose values changed since the last call. previous is the only state and diff replaces
 * it on every call, so calls must not overlap, and the first call reports every member. A source
 * that is unavailable, or that returns null, keeps its last known values instead of appearing to
 * drop all of its members. The changes go out as JSON bodies of at most CHUNK players each.
 */
package com.brinevia.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class MembershipDiff {

    public static final int CHUNK = 500;

    /**
     * Player UUID to noun-to-value map, as it stood at the end of the previous diff.
     */
    private Map<UUID, Map<String, String>> previous = new HashMap<>();

    /**
     * One body to send, together with the number of players it contains.
     */
    public static final class Push {
        public final String json;
        public final int changed;
        Push(String json, int changed) {
            this.json = json;
            this.changed = changed;
        }
    }

    public List<Push> diff(List<TownSource> sources) {
        Map<UUID, Map<String, String>> current = new HashMap<>();
        Set<String> answered = new HashSet<>();
        for (TownSource source : sources) {
            if (source == null || !source.isAvailable()) {
                continue;
            }
            Map<UUID, String> members = source.memberships();
            if (members == null) {
                continue;
            }
            // An empty map still counts as an answer, so every earlier entry for that noun is
            // dropped.
            answered.add(source.noun());
            for (Map.Entry<UUID, String> e : members.entrySet()) {
                Map<String, String> forUuid = current.get(e.getKey());
                if (forUuid == null) {
                    forUuid = new LinkedHashMap<>();
                    current.put(e.getKey(), forUuid);
                }
                // When two sources share a noun, the one later in the list wins for a player both
                // report.
                forUuid.put(source.noun(), e.getValue());
            }
        }
        // Sources that didn't answer this round keep their previous memberships.
        for (Map.Entry<UUID, Map<String, String>> e : previous.entrySet()) {
            for (Map.Entry<String, String> filled : e.getValue().entrySet()) {
                if (answered.contains(filled.getKey())) {
                    continue;
                }
                Map<String, String> forUuid = current.get(e.getKey());
                if (forUuid == null) {
                    forUuid = new LinkedHashMap<>();
                    current.put(e.getKey(), forUuid);
                }
                forUuid.put(filled.getKey(), filled.getValue());
            }
        }
        List<UUID> moved = new ArrayList<>();
        for (Map.Entry<UUID, Map<String, String>> e : current.entrySet()) {
            // Map.equals compares entries regardless of insertion order, so a player whose sources
            // merely answered in a different order is not reported.
            if (!e.getValue().equals(previous.get(e.getKey()))) {
                moved.add(e.getKey());
            }
        }
        // A player who disappears entirely is also reported, and is written as null so the
        // receiver can clear them.
        for (UUID old : previous.keySet()) {
            if (!current.containsKey(old)) {
                moved.add(old);
            }
        }
        // Replaced before the JSON is built; the chunks below read from current.
        previous = current;

        List<Push> pushes = new ArrayList<>();
        // With 1200 changed players, this gives chunks of 500, 500 and 200.
        for (int i = 0; i < moved.size(); i += CHUNK) {
            int end = Math.min(i + CHUNK, moved.size());
            StringBuilder sb = new StringBuilder("{\"players\":{");
            boolean first = true;
            for (UUID id : moved.subList(i, end)) {
                if (!first) {
                    sb.append(',');
                }
                first = false;
                sb.append('"').append(id).append("\":");
                Map<String, String> forUuid = current.get(id);
                if (forUuid == null) {
                    sb.append("null");
                    continue;
                }
                sb.append('{');
                boolean firstField = true;
                for (Map.Entry<String, String> field : forUuid.entrySet()) {
                    if (!firstField) {
                        sb.append(',');
                    }
                    firstField = false;
                    sb.append('"').append(Feeds.escape(field.getKey())).append("\":\"")
                            .append(Feeds.escape(field.getValue())).append('"');
                }
                sb.append('}');
            }
            pushes.add(new Push(sb.append("}}").toString(), end - i));
        }
        return pushes;
    }
}
