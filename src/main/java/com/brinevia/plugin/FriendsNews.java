/*
 * Forwards friend events from the bridge's events feed to the site. heard runs on the feed's side
 * and pushes each event into a bounded queue. One daemon thread drains that queue into batches of
 * up to BATCH and posts each batch as a single JSON body to PATH. listen wires the two together.
 * The caller must later stop the instance, which detaches the feed, interrupts the thread and
 * closes the link. Besides the queue, the two sides share only the volatile stopped flag.
 */
package com.brinevia.plugin;

import com.brinevia.core.Http;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Sends friend events heard on the bridge's events feed to the site's ingest endpoint, in
 * batches, from a background thread.
 */
final class FriendsNews {
    /** The one path news goes to. */
    static final String PATH = "/api/ingest/friends/news";

    /** Most events held while the site is away. The most recent ones matter. */
    static final int MOST_QUEUED = 256;

    /** Most events per batch. */
    static final int BATCH = 50;

    /**
     * serializeNulls keeps fields whose value is null in the posted JSON instead of dropping them.
     * HTML escaping is off, so characters such as < and & are sent as written.
     */
    private static final Gson GSON = new GsonBuilder()
            .serializeNulls()
            .disableHtmlEscaping()
            .create();

    private final SiteRequests.Link link;
    private final Logger log;
    private final BlockingQueue<Map<String, Object>> queue =
            new ArrayBlockingQueue<Map<String, Object>>(MOST_QUEUED);

    private volatile boolean stopped;
    private Thread thread;
    private Consumer<Object> unlisten;

    /** When set, also receives every event of kind "message" that is heard. */
    static volatile Consumer<Map<String, Object>> messagesAlsoTo;

    FriendsNews(SiteRequests.Link link, Logger log) {
        this.link = link;
        this.log = log;
    }

    /**
     * Begin listening on the bridge's events feed and start the sender thread.
     *
     * <p>Returns the listener, or null when the bridge has no events feed; the caller must
     * keep it and {@link #stop} it on disable.
     */
    static FriendsNews listen(Map<?, ?> bridge, Supplier<SiteRequests.Link> link, Logger log) {
        Object feed = bridge.get("events");
        if (!(feed instanceof Consumer)) return null;
        // link.get() is called once. This instance owns the Link it returns and closes it in stop.
        FriendsNews news = new FriendsNews(link.get(), log);
        @SuppressWarnings("unchecked")
        Consumer<Object> events = (Consumer<Object>) feed;
        // The feed consumer is given this listener. stop later passes the same consumer null.
        events.accept((Consumer<Map<String, Object>>) news::heard);
        news.unlisten = events;
        news.start();
        return news;
    }

    /**
     * Take one event from the feed.
     *
     * <p>Never blocks: when the queue is full the oldest event is dropped, since the most
     * recent ones matter most.
     */
    void heard(Map<String, Object> event) {
        // stopped is volatile because stop writes it on another thread.
        if (stopped) return;
        // A second subscriber that throws must not stop the site's copy below.
        Consumer<Map<String, Object>> also = messagesAlsoTo;
        // The extra subscriber gets only events whose kind is "message", and it gets them before
        // they are queued.
        if (also != null && event != null && "message".equals(event.get("kind"))) {
            try { also.accept(event); } catch (RuntimeException ignored) {}
        }
        while (!queue.offer(event)) queue.poll();
    }

    /** Start the sender thread. */
    synchronized void start() {
        thread = new Thread(this::loop, "BrineVia friends news");
        thread.setDaemon(true);
        thread.start();
    }

    synchronized void stop() {
        stopped = true;
        if (unlisten != null) {
            // A throw while detaching must not keep the thread and link from shutting down.
            try { unlisten.accept(null); } catch (RuntimeException ignored) {}
        }
        // The interrupt wakes the sender out of take or sleep, which is how loop exits.
        if (thread != null) thread.interrupt();
        thread = null;
        link.close();
    }

    private void loop() {
        long backoff = 0;
        while (!stopped) {
            try {
                // Block for the first event, then briefly collect the rest of the batch —
                // one post carries many, and a quiet server will never fill it on its own.
                Map<String, Object> first = queue.take();
                List<Map<String, Object>> batch = new ArrayList<Map<String, Object>>();
                batch.add(first);
                // The 100 ms pause lets events that arrive together join this batch. drainTo then
                // takes at most BATCH - 1 more, so a batch never exceeds 50.
                Thread.sleep(100);
                queue.drainTo(batch, BATCH - 1);

                while (!send(batch)) {
                    // Each consecutive failure doubles the pause, 2 s, 4 s, 8 s, 16 s, 32 s, then
                    // holds at 60 s, and any success resets it. After the pause, the same batch is
                    // sent again.
                    backoff = backoff == 0 ? 2000 : Math.min(backoff * 2, 60000);
                    Thread.sleep(backoff);
                }
                backoff = 0;
            } catch (InterruptedException stopping) {
                // Restores the interrupt flag before returning so the thread's interrupted status
                // stays visible.
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /**
     * Post one batch, reporting whether it is done with (true) or should be retried (false).
     *
     * <p>2xx is accepted; 404 and 401 are not worth retrying; anything else, or a failure to
     * reach the site, is retried after a pause.
     */
    boolean send(List<Map<String, Object>> batch) throws InterruptedException {
        try {
            Http.Response response =
                    link.post(PATH, GSON.toJson(Map.of("events", batch)), 10);
            // A 404 or 401 counts as done, so the batch is not waited on. A 503, by contrast,
            // returns false and grows the backoff.
            if (response.status / 100 == 2 || response.status == 404 || response.status == 401) {
                return true;
            }
            // FINE, not WARNING: this repeats for every batch while the site is offline.
            log.fine("The site didn't take friends news (" + response.status + ")");
            return false;
        } catch (InterruptedException stopping) {
            // Rethrown so that an interrupt during the post reaches loop and ends the thread,
            // instead of being logged as a failed send.
            throw stopping;
        } catch (Exception couldNotReach) {
            log.log(Level.FINE, "Couldn't send friends news to the site", couldNotReach);
            return false;
        }
    }
}
