/*
 * Decides what one sync cycle sends and writes the JSON request body by hand. run reads the
 * persisted PlayerSyncState, asks PlayerFiles for the newest-first UUIDs inside the retention or
 * delta window, slices them, and passes the slice to chunk. The state is updated only after the
 * Sender accepts the body. chunk pulls each player's name, stats, advancements, rank, group
 * memberships and extras from the sources it is given and writes one object per player. run also
 * restarts the backfill once the state's completion time is older than RECONCILE_MS.
 */
package com.brinevia.core;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Builds and ships the player-sync feed: every player with a save file within
 * {@link #RETENTION_MS}, with name, last save time, first join, rank, groups, playtime,
 * advancements, a curated set of vanilla stats and any extras the server supplies.
 *
 * <p>A backfill first walks the most-recently-saved list in chunks of {@link #CHUNK}, one
 * chunk per {@link #run} call, resumed from a persisted cursor. Once it has completed,
 * each call ships the players saved since the last delta, less {@link #DELTA_OVERLAP_MS}.
 * A failed send persists nothing, so the next call retries the same chunk.
 *
 * <p>Values that are unknown are sent as {@code null}. The chunk builder takes all of its
 * sources as arguments.
 */
public final class PlayerSync {
    private PlayerSync() {}

    /** The largest number of players shipped in one request. */
    public static final int CHUNK = 500;

    /**
     * How far behind the last delta's time a delta starts looking for saved players, so a
     * file saved around the previous cycle is not missed.
     */
    public static final long DELTA_OVERLAP_MS = 10 * 60 * 1000L;

    /** The backfill ships every player with a save file no older than this. */
    public static final long RETENTION_MS = 365L * 24 * 60 * 60 * 1000L;

    /**
     * How long a completed backfill is trusted before the whole retention window is
     * shipped again. A delta only carries players whose file changed, while rank, balance
     * and town can change without touching the player's own file.
     */
    public static final long RECONCILE_MS = 7L * 24 * 60 * 60 * 1000L;

    /** Optional per-player extras that don't come from a vanilla file (mcMMO, recent playtime). */
    public interface Extras { Extra forPlayer(UUID uuid); }

    /** First-seen epoch ms for a player, or {@code null} when unknown. */
    public interface FirstJoined { Long forPlayer(UUID uuid); }

    /**
     * Immutable holder of per-player values from an Extras source. A null scalar field is written
     * as null by chunk, and a null map field is left out.
     */
    public static final class Extra {
        public final Integer mcmmoPowerLevel;
        public final Integer recentPlaytimeMinutes;
        /** Economy balance, or {@code null}. */
        public final Double balance;
        /** Per-skill levels keyed by skill name, or {@code null}. */
        public final Map<String, Integer> mcmmoSkills;
        /** Level per progression measure, keyed by its name, or {@code null}. */
        public final Map<String, Integer> progression;

        /**
         * The shorter constructors chain to the full one, setting the values they don't take to
         * null.
         */
        public Extra(Integer mcmmoPowerLevel, Integer recentPlaytimeMinutes) {
            this(mcmmoPowerLevel, recentPlaytimeMinutes, null);
        }

        public Extra(Integer mcmmoPowerLevel, Integer recentPlaytimeMinutes, Double balance) {
            this(mcmmoPowerLevel, recentPlaytimeMinutes, balance, null, null);
        }

        public Extra(Integer mcmmoPowerLevel, Integer recentPlaytimeMinutes,
                     Double balance, Map<String, Integer> mcmmoSkills,
                     Map<String, Integer> progression) {
            this.mcmmoPowerLevel = mcmmoPowerLevel;
            this.recentPlaytimeMinutes = recentPlaytimeMinutes;
            this.balance = balance;
            this.mcmmoSkills = mcmmoSkills;
            this.progression = progression;
        }
    }

    /** Everything a sync chunk is assembled from. */
    public static final class Sources {
        public final PlayerFiles players;
        public final StatsFiles stats;
        public final AdvancementFiles advancements;
        public final java.io.File runDirectory;
        public final RankSource ranks;
        public final FirstJoined firstJoined;
        public final Extras extras;
        public final java.util.List<TownSource> groups;
        /** Names to fall back on for players missing from {@code usercache.json}; may be {@code null}. */
        public final UserCache.Fallback names;

        public Sources(PlayerFiles players, StatsFiles stats, AdvancementFiles advancements,
                       java.io.File runDirectory, RankSource ranks, FirstJoined firstJoined,
                       Extras extras, java.util.List<TownSource> groups) {
            this(players, stats, advancements, runDirectory, ranks, firstJoined, extras, groups, null);
        }

        public Sources(PlayerFiles players, StatsFiles stats, AdvancementFiles advancements,
                       java.io.File runDirectory, RankSource ranks, FirstJoined firstJoined,
                       Extras extras, java.util.List<TownSource> groups,
                       UserCache.Fallback names) {
            this.names = names;
            this.players = players;
            this.stats = stats;
            this.advancements = advancements;
            this.runDirectory = runDirectory;
            this.ranks = ranks;
            this.firstJoined = firstJoined;
            this.extras = extras;
            // Normalises a null group list to an empty immutable one.
            this.groups = groups == null
                    ? java.util.Collections.<TownSource>emptyList() : groups;
        }
    }

    /** Ships one JSON body to an endpoint; returns whether it was accepted. */
    public interface Sender { boolean send(String endpoint, String jsonBody); }

    /** What one {@link #run} call did. */
    public enum Outcome {
        IDLE,
        BACKFILL_CHUNK,     // a backfill chunk was shipped and persisted
        BACKFILL_COMPLETE,  // it was the last backfill chunk
        DELTA,              // players saved since the last delta were shipped
        FAILED              // the send was refused; progress was not persisted
    }

    /**
     * One sync cycle: while the backfill is incomplete, ship its next chunk and advance the
     * persisted cursor on success; otherwise ship the players saved since the last delta
     * and, on success, advance the delta time.
     */
    public static Outcome run(Sources sources, PlayerSyncState state, Sender sender) {
        // Any missing collaborator makes the cycle a no-op; nothing is read or persisted.
        if (sources == null || state == null || sender == null) return Outcome.IDLE;
        // Start a fresh backfill once the completed one is older than RECONCILE_MS.
        state.reconcileIfStale(RECONCILE_MS);
        // Read the usercache once for this cycle.
        UserCache cachedNames =
                UserCache.read(new java.io.File(sources.runDirectory, "usercache.json"))
                        .orAsk(sources.names);

        // Backfill branch: the cursor counts entries already shipped from the newest-first list,
        // and that list is recomputed on each call.
        if (!state.isComplete()) {
            List<UUID> all = sources.players.savedSince(System.currentTimeMillis() - RETENTION_MS);
            // An empty list from a usable directory still falls through. A server with no recent
            // players therefore ships one empty chunk marked complete, and the state moves on to
            // deltas.
            if (all.isEmpty() && !sources.players.isUsable()) return Outcome.IDLE;
            // Clamped because the list can shrink between calls as files age out of the window; a
            // cursor that covers the whole list then gives an empty last chunk, which completes the
            // backfill.
            int from = Math.min(state.cursor(), all.size());
            // Example: with 1,234 players and cursor 1,000, from is 1,000 and to is 1,234, so last
            // is true and this chunk completes the backfill. With cursor 500 the slice would be
            // 500 to 1,000 and not last.
            int to = Math.min(from + CHUNK, all.size());
            boolean last = to >= all.size();
            // currentSyncId() is evaluated here, before the send, so a newly created id is
            // persisted even when the send then fails.
            String body = chunk(sources.stats, sources.advancements, sources.players,
                    cachedNames, sources.ranks, all.subList(from, to), sources.firstJoined,
                    sources.extras, sources.groups, state.currentSyncId(), last);
            // On refusal nothing is persisted, so the next call rebuilds and resends the same
            // slice.
            if (!sender.send("/api/ingest/players", body)) return Outcome.FAILED;
            if (last) {
                // The completion time is what the reconcile counts from.
                state.markComplete(System.currentTimeMillis());
                return Outcome.BACKFILL_COMPLETE;
            }
            // The cursor is stored as the index after the last shipped entry, which becomes the
            // next call's from.
            state.advance(to);
            return Outcome.BACKFILL_CHUNK;
        }

        // Delta: ship only the players saved since the last delta.
        long now = System.currentTimeMillis();
        // The window starts DELTA_OVERLAP_MS before the previous delta. For example, a lastDeltaAt
        // of 1,000,000 ms looks for files stamped after 400,000 ms, so players saved inside the
        // overlap are shipped again.
        List<UUID> changed = sources.players.savedSince(state.lastDeltaAt() - DELTA_OVERLAP_MS);
        if (changed.isEmpty()) {
            // Nothing changed — still advance the delta time.
            state.noteDelta(now);
            return Outcome.IDLE;
        }
        // At most one chunk per request: more changed players go in further requests, so none is
        // skipped when the delta time advances.
        for (int from = 0; from < changed.size(); from += CHUNK) {
            String body = chunk(sources.stats, sources.advancements, sources.players, cachedNames, sources.ranks,
                    changed.subList(from, Math.min(from + CHUNK, changed.size())), sources.firstJoined,
                    sources.extras, sources.groups, null, false);
            if (!sender.send("/api/ingest/players", body)) return Outcome.FAILED;
        }
        // now was read before the listing, so a file saved while this cycle ran still falls inside
        // the next window.
        state.noteDelta(now);
        return Outcome.DELTA;
    }

    /** How many players a full backfill would ship. */
    public static int retainedCount(PlayerFiles players) {
        // Goes through savedSince, so it shares the two-minute cached ordering.
        return players.savedSince(System.currentTimeMillis() - RETENTION_MS).size();
    }

    /** The curated vanilla {@code minecraft:custom} allowlist shipped as the {@code stats} map. */
    private static final String[] CUSTOM_KEYS = {
            "minecraft:play_one_minute", "minecraft:play_time",
            "minecraft:player_kills", "minecraft:mob_kills", "minecraft:deaths",
            "minecraft:damage_dealt", "minecraft:damage_taken",
            "minecraft:jump", "minecraft:walk_one_cm", "minecraft:sprint_one_cm", "minecraft:swim_one_cm",
            "minecraft:fish_caught", "minecraft:time_since_rest", "minecraft:sneak_time",
            "minecraft:leave_game", "minecraft:animals_bred", "minecraft:traded_with_villager",
            "minecraft:enchant_item", "minecraft:raid_win",
            "minecraft:aviate_one_cm", "minecraft:boat_one_cm", "minecraft:horse_one_cm"};

    /** Builds a player-sync chunk without group memberships. */
    public static String chunk(StatsFiles stats, AdvancementFiles advancements, PlayerFiles players,
                               UserCache names, RankSource ranks, List<UUID> ids, FirstJoined firstJoined,
                               Extras extras, String syncId, boolean complete) {
        // Passes an empty group list, so this overload never writes a groups field.
        return chunk(stats, advancements, players, names, ranks, ids, firstJoined, extras,
                Collections.<TownSource>emptyList(), syncId, complete);
    }

    /**
     * Builds a player-sync chunk. Every entry carries the same set of keys, with
     * {@code null} for unknown values; players without a known name are skipped.
     */
    public static String chunk(StatsFiles stats, AdvancementFiles advancements, PlayerFiles players,
                               UserCache names, RankSource ranks, List<UUID> ids, FirstJoined firstJoined,
                               Extras extras, List<TownSource> groups, String syncId, boolean complete) {
        StringBuilder b = new StringBuilder();
        b.append("{");
        // syncId is written only when non-null, so delta bodies have no syncId key.
        if (syncId != null) b.append("\"syncId\":\"").append(Feeds.escape(syncId)).append("\",");
        b.append("\"complete\":").append(complete);
        b.append(",\"players\":[");
        boolean firstEntry = true;
        for (UUID id : ids) {
            String name = names.nameOf(id);
            // A skipped player writes nothing, and firstEntry is cleared only by a written entry,
            // so commas stay correct however many players are skipped.
            if (name == null) continue;   // skip players whose name is unknown

            if (!firstEntry) b.append(',');
            firstEntry = false;

            b.append("{\"uuid\":\"").append(id).append('"');
            b.append(",\"username\":\"").append(Feeds.escape(name)).append('"');
            // lastSaved returns the literal text null when the time is unknown, so its result is
            // appended as-is.
            b.append(",\"lastSeenAt\":").append(lastSaved(players, id));

            // Read once and used both for the firstJoined fallback and for the advancements count.
            AdvancementFiles.Progress prog = advancements.isUsable() ? advancements.read(id) : null;
            Long first = firstJoined == null ? null : firstJoined.forPlayer(id);
            // The source's value wins; the earliest advancement time is used only when the source
            // is absent or returns null.
            if (first == null && prog != null) first = prog.earliestAt; // vanilla fallback
            b.append(",\"firstJoined\":").append(first == null ? "null" : first.toString());

            // Only ask for a rank when the source says it can answer.
            boolean reporting = ranks != null && ranks.isAvailable();
            String rankName = reporting ? ranks.rankOf(id, name) : null;
            b.append(",\"rank\":").append(rankName == null ? "null" : "\"" + Feeds.escape(rankName) + "\"");

            // Group memberships keyed by each source's noun; omitted when there are none.
            if (groups != null && !groups.isEmpty()) {
                StringBuilder memberships = new StringBuilder();
                for (TownSource source : groups) {
                    // Unavailable sources, and sources with no group for this player, add nothing
                    // to the map.
                    if (source == null || !source.isAvailable()) continue;
                    String place = source.groupOf(id, name);
                    if (place == null) continue;
                    if (memberships.length() > 0) memberships.append(',');
                    memberships.append('"').append(Feeds.escape(source.noun()))
                            .append("\":\"").append(Feeds.escape(place)).append('"');
                }
                // When no source reported a group, the groups key is left out rather than sent
                // empty.
                if (memberships.length() > 0) {
                    b.append(",\"groups\":{").append(memberships).append('}');
                }
            }

            Long minutes = stats.playtimeMinutes(id);
            b.append(",\"playtimeMinutes\":").append(minutes == null ? "null" : minutes);
            b.append(",\"advancements\":").append(prog == null ? "null" : prog.completed);

            // Asks the stats reader for the allowlisted custom keys plus the totalled categories
            // in one call.
            Map<String, Long> stat = stats.stats(id, "minecraft:custom", Arrays.asList(CUSTOM_KEYS),
                    Arrays.asList(TOTAL_CATEGORIES));
            b.append(",\"stats\":{");
            boolean firstStat = true;
            // Writing follows this fixed list rather than the returned map, so keys come out in
            // the same order for every player and nothing outside the list is written.
            List<String> keys = new java.util.ArrayList<String>(Arrays.asList(CUSTOM_KEYS));
            keys.addAll(Arrays.asList(TOTAL_CATEGORIES));
            for (String key : keys) {
                Long v = stat.get(key);
                if (v == null || v <= 0) continue; // omit zero/missing
                if (!firstStat) b.append(',');
                firstStat = false;
                b.append('"').append(Feeds.escape(key)).append("\":").append(v);
            }
            b.append('}');

            // A null Extras source or a null Extra leaves every extra field null and omits both
            // level maps.
            Extra extra = extras == null ? null : extras.forPlayer(id);
            b.append(",\"mcmmoPowerLevel\":").append(extra == null || extra.mcmmoPowerLevel == null
                    ? "null" : extra.mcmmoPowerLevel);
            b.append(",\"recentPlaytimeMinutes\":").append(extra == null || extra.recentPlaytimeMinutes == null
                    ? "null" : extra.recentPlaytimeMinutes);
            b.append(",\"balance\":").append(extra == null || extra.balance == null
                    ? "null" : extra.balance.toString());
            appendLevels(b, "mcmmoSkills", extra == null ? null : extra.mcmmoSkills);
            appendLevels(b, "progression", extra == null ? null : extra.progression);
            b.append("}");  // close the player object
        }
        b.append("]}");
        return b.toString();
    }

    /** Epoch millis when the player's file last changed on disk, or {@code "null"}. */
    private static String lastSaved(PlayerFiles players, UUID id) {
        // The file is checked on disk directly rather than through the cached stamps, so the value
        // is the time when the body is built.
        if (!players.isUsable()) return "null";
        java.io.File f = new java.io.File(players.directory(), id + ".dat");
        long seen = f.lastModified();
        // lastModified returns 0 for a missing file; this maps that, and any negative time, to
        // null.
        return seen <= 0 ? "null" : Long.toString(seen);
    }

    /** The stat categories the feed totals, shared with {@link Feeds}. */
    private static final String[] TOTAL_CATEGORIES = Feeds.TOTAL_CATEGORIES.toArray(new String[0]);

    /**
     * Writes a nested object of name-to-level entries. The whole field is omitted for a null or
     * empty map, entries with a null key or value are skipped, and key order follows the map's own
     * iteration order.
     */
    private static void appendLevels(StringBuilder b, String field, Map<String, Integer> levels) {
        if (levels == null || levels.isEmpty()) return;
        b.append(",\"").append(field).append("\":{");
        boolean first = true;
        for (Map.Entry<String, Integer> e : levels.entrySet()) {
            if (e.getKey() == null || e.getValue() == null) continue;
            if (!first) b.append(',');
            first = false;
            b.append('"').append(Feeds.escape(e.getKey())).append("\":").append(e.getValue());
        }
        b.append('}');
    }
}
