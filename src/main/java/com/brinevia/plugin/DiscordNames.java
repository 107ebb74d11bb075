/*
 * Looks up a player's Discord name and link state from the site and caches each answer per player
 * for KEEP_MS. name and linked both go through known, which returns a fresh cached entry at once
 * or queues ask on the single-thread executor; ask checks the cache again, posts the UUID, parses
 * the reply and stores it. Because every question runs on that one thread, queued duplicates for
 * one player find the first answer already cached. After stop, uncached lookups complete with
 * null.
 */
package com.brinevia.plugin;

import com.brinevia.core.Http;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Asks the site for the Discord name of a player and whether they have a Discord link.
 *
 * Answers are kept for ten minutes per player, so a player is asked for at most once in
 * that time. The questions are sent by POST, one at a time on a single thread.
 */
final class DiscordNames {

    static final String PATH = "/api/ingest/discord";

    /** How long an answer about the same player is kept before asking again. */
    static final long KEEP_MS = 10 * 60_000L;

    private final SiteRequests.Link link;
    private final Logger log;

    /** What the site answers for one player: the Discord name, whether they are linked,
     *  and when that was heard. */
    private record Known(String name, boolean linked, long at) {}

    private static final Gson GSON = new Gson();

    /** The last answer per player. */
    private final Map<UUID, Known> known = new ConcurrentHashMap<>();

    /** One daemon thread asking the site. */
    private final ExecutorService asking = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "BrineVia Discord names");
        t.setDaemon(true);
        return t;
    });

    DiscordNames(SiteRequests.Link link, Logger log) {
        this.link = link;
        this.log = log;
    }

    /** The player's Discord name as the site knows it, or null. */
    CompletableFuture<String> name(UUID player) {
        return known(player).thenApply(k -> k == null ? null : k.name());
    }

    /** Whether the player has a Discord link at the site, or null if unknown. */
    CompletableFuture<Boolean> linked(UUID player) {
        return known(player).thenApply(k -> k == null ? null : k.linked());
    }

    /** A fresh answer right away, or one asked for on the asking thread. */
    private CompletableFuture<Known> known(UUID player) {
        Known k = known.get(player);
        // Fresh means younger than KEEP_MS: an answer heard at t = 0 is reused up to t = 599,999
        // ms, and t = 600,000 asks again.
        if (k != null && System.currentTimeMillis() - k.at() < KEEP_MS) {
            return CompletableFuture.completedFuture(k);
        }
        try {
            // After stop, shutdownNow makes the executor reject new tasks, so the caller gets a
            // completed null instead of an exception.
            return CompletableFuture.supplyAsync(() -> ask(player), asking);
        } catch (RejectedExecutionException stopped) {
            return CompletableFuture.completedFuture(null);
        }
    }

    private Known ask(UUID player) {
        // An earlier question in the queue may already have brought the answer.
        Known k = known.get(player);
        if (k != null && System.currentTimeMillis() - k.at() < KEEP_MS) {
            return k;
        }
        // A question left queued at stop is not asked.
        if (asking.isShutdown()) return null;
        try {
            // The body is {"uuids":["<uuid>"]}, one player per request.
            Http.Response r = link.post(PATH, GSON.toJson(Map.of(
                    "uuids", List.of(player.toString()))), 10);
            // On a failed answer the previous one, even if stale, is kept.
            if (r.status == 200 && r.body != null) {
                JsonObject answer = JsonParser
                        .parseString(r.body).getAsJsonObject();
                JsonObject names = answer.getAsJsonObject("discord");
                String id = player.toString();
                // The name is read from the "discord" object under the UUID string; a missing
                // object or key gives null.
                String name = names != null && names.has(id) ? names.get(id).getAsString() : null;
                boolean hidden = false;
                // A "hidden" value that isn't an array is ignored; otherwise any entry equal to
                // the UUID string marks the player hidden.
                if (answer.has("hidden") && answer.get("hidden").isJsonArray()) {
                    for (JsonElement e : answer.getAsJsonArray("hidden")) {
                        hidden |= id.equals(e.getAsString());
                    }
                }
                // A hidden name still counts as linked.
                Known heard = new Known(name, name != null || hidden, System.currentTimeMillis());
                known.put(player, heard);
                return heard;
            }
        } catch (InterruptedException e) {
            // stop() interrupted the thread: keep the interrupt and give up.
            Thread.currentThread().interrupt();
            return null;
        } catch (Exception e) {
            log.log(Level.FINE, "Couldn't ask the site for a Discord name", e);
        }
        // On any failure this is the entry found at the start: the stale answer, or null if none
        // was ever heard.
        return k;
    }

    /** Stops asking and closes the link; questions still queued are answered with null. */
    void stop() {
        for (Runnable queued : asking.shutdownNow()) queued.run();
        link.close();
    }
}
