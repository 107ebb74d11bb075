/*
 * Collects up to MAX auction listings from every source on the server thread, turns each into a
 * JSON object and posts them to the site once any item or glyph pictures the site lacks have been
 * uploaded. soon() debounces with a flag and a delayed async task, and run() uses busy and again
 * so only one pass is in flight. The read happens on the main thread, then the rows go to a single
 * daemon thread where sendAll builds the body. Picture keys are hashes, and sentIcons, owned by
 * that thread, records the keys already uploaded so each picture goes once until resend clears it.
 * Listings are only posted after every picture batch succeeds.
 */
package com.brinevia.plugin;

import com.brinevia.render.Glyphs;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BiConsumer;
import java.util.function.BiPredicate;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

/**
 * Reads the auction houses and sends their listings to the site, with each item's picture and the
 * pictures of any glyphs in its price text.
 *
 * <p>Reading happens on the main thread; drawing and sending happen on a single background thread.
 * {@link #soon} is called when something changes and sends after a short wait.
 */
final class AuctionFeed {

    /** The most listings read across all houses in one pass. */
    static final int MAX = 500;

    /**
     * The drawing version, part of every item picture's key. Changing it makes every item picture be
     * drawn and sent again.
     */
    static final String DRAWING = "2";

    /** Pictures per upload request. */
    static final int ICON_BATCH = 40;

    /**
     * One serializer for every run; a Gson instance can be shared between threads.
     */
    private static final Gson GSON = new Gson();

    private final Plugin plugin;
    private final List<AuctionSource> sources;
    private final LookRenderer renderer;
    /**
     * Read each time a key is built, on the drawing thread; its text goes into every picture key,
     * so a different value yields new keys and fresh uploads.
     */
    private final Supplier<String> pack;
    /**
     * Used only for the final listings post, and its outcome is not checked.
     */
    private final BiConsumer<String, String> send;
    /**
     * Used only for picture uploads; a false from it ends the run before any listings are sent.
     */
    private final BiPredicate<String, String> sendOnce;
    private final Logger log;

    /** Drawing and sending happen here, one batch at a time, off the main thread. */
    private final ExecutorService drawing = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "BrineVia auction pictures");
        // A daemon, so a batch still drawing doesn't keep the JVM alive at shutdown.
        t.setDaemon(true);
        // Lowest priority, so drawing yields to the server's own threads.
        t.setPriority(Thread.MIN_PRIORITY);
        return t;
    });

    /** Keys of the pictures the site already holds. Only touched on the drawing thread. */
    private final Set<String> sentIcons = new HashSet<>();

    /**
     * Set by run and cleared when the read fails or when the drawing task ends, whatever its
     * outcome. It is volatile because the main thread, the async scheduler and the drawing thread
     * all touch it.
     */
    private volatile boolean busy;

    /** How long {@link #soon} waits, so a burst of changes is sent once. */
    static final long SOON_TICKS = 60L;

    /** Whether a {@link #soon} is already waiting. */
    private final AtomicBoolean scheduled = new AtomicBoolean();

    /** A run was asked for while one was still busy; another follows when it finishes. */
    private volatile boolean again;

    /**
     * renderer may be null. Then no item or glyph pictures are drawn, listings go out without an
     * icon, and private-use characters are dropped from price text.
     */
    AuctionFeed(Plugin plugin, List<AuctionSource> sources, LookRenderer renderer, Supplier<String> pack,
                BiConsumer<String, String> send, BiPredicate<String, String> sendOnce, Logger log) {
        this.plugin = plugin;
        this.sources = sources;
        this.renderer = renderer;
        this.pack = pack;
        this.send = send;
        this.sendOnce = sendOnce;
        this.log = log;
    }

    /**
     * A listing changed. Send after a short wait; further changes in that wait join the one already
     * waiting.
     */
    void soon() {
        // Only the first caller in a waiting window schedules. For example, ten changes within
        // SOON_TICKS (three seconds at 20 ticks per second) lead to one run.
        if (!scheduled.compareAndSet(false, true)) {
            // One is already waiting.
            return;
        }
        // The task fires on a scheduler worker thread, and run then moves the read back to the
        // main thread.
        Bukkit.getScheduler().runTaskLaterAsynchronously(plugin, () -> {
            // Released before running, so a change arriving during the run schedules another one.
            scheduled.set(false);
            run();
        }, SOON_TICKS);
    }

    /**
     * Read every house on the main thread, then draw and send on the drawing thread. If a run is
     * already busy, another one follows it.
     */
    void run() {
        // A call during a busy pass only marks again. The drawing task's finally block turns that
        // mark into soon(), so the change is picked up after another wait rather than lost.
        if (busy) {
            again = true;
            return;
        }
        busy = true;
        // Requests made before this point are covered by the read that follows.
        again = false;
        // runTask runs the read on the main thread at its next tick.
        Bukkit.getScheduler().runTask(plugin, () -> {
            // Only the reading needs the main thread.
            List<Row> rows;
            try {
                rows = read();
            } catch (RuntimeException | LinkageError e) {
                // The drawing task never runs on this path, so busy must be cleared here or no
                // later run would start.
                busy = false;
                log.log(Level.WARNING, "Couldn't read the auction house", e);
                return;
            }
            // From here on only the drawing thread uses the rows.
            drawing.execute(() -> {
                try {
                    sendAll(rows);
                } catch (RuntimeException e) {
                    log.log(Level.WARNING, "Couldn't send the auction house to the site", e);
                } finally {
                    busy = false;
                    if (again) {
                        // soon rather than run, so the follow-up waits SOON_TICKS and gathers any
                        // further changes.
                        soon();
                    }
                }
            });
        });
    }

    /** Forget which pictures the site holds, so the next batch sends them again. */
    void resend() {
        // On the thread that owns this set.
        drawing.execute(sentIcons::clear);
    }

    /** Stop the drawing thread. */
    void stop() {
        // Running work is interrupted and queued work, including any pending resend clear, is
        // dropped.
        drawing.shutdownNow();
    }

    /**
     * The listing as read on the main thread. itemJson is the item already serialized there, and
     * sendAll never reads the listing's ItemStack.
     */
    private record Row(String source, AuctionSource.Listing listing, String itemJson) {}

    /** Read everything that needs the server, up to {@link #MAX} listings. */
    private List<Row> read() {
        List<Row> rows = new ArrayList<>();
        for (AuctionSource source : sources) {
            // Each source is asked only for the room left. For example, 320 rows from the first
            // house means the second is asked for 180.
            for (AuctionSource.Listing l : source.listings(MAX - rows.size())) {
                // Serialized here because this is the part that runs on the main thread.
                rows.add(new Row(source.name(), l, ItemJson.of(l.item(), true)));
            }
            // Once full, the remaining sources aren't asked at all.
            if (rows.size() >= MAX) {
                break;
            }
        }
        return rows;
    }

    /** Draw what the site doesn't hold yet, upload it, then send the listings. */
    private void sendAll(List<Row> rows) {
        JsonArray listings = new JsonArray();
        // Picture key to base64 PNG. It is shared by item pictures and glyphs, so a key queued for
        // one listing isn't drawn again for another in the same pass.
        JsonObject pending = new JsonObject();
        // Lowercase hex code point to its icon key and metrics, sent once in the body for all
        // listings.
        JsonObject glyphs = new JsonObject();

        for (Row row : rows) {
            AuctionSource.Listing l = row.listing();
            // Parsed back from the text captured on the main thread.
            JsonObject item = JsonParser.parseString(row.itemJson()).getAsJsonObject();

            JsonObject o = new JsonObject();
            // Prefixed with the house name, so "shop" listing 42 becomes "shop:42" and ids from
            // different houses can't collide.
            o.addProperty("id", row.source() + ":" + l.id());
            o.addProperty("source", row.source());
            o.add("item", LookRenderer.tooltip(item));
            if (l.title() != null && !l.title().isBlank()) o.addProperty("title", l.title());
            o.addProperty("price", l.price());
            // The formatted price lets withGlyphs drop text that only repeats it. For example,
            // price 2251.5 with price text "2,251.5" sends no priceText.
            String priceText = withGlyphs(l.priceText(), number(l.price()), glyphs, pending);
            if (priceText != null) o.addProperty("priceText", priceText);
            if (l.currency() != null) o.addProperty("currency", l.currency());
            if (l.seller() != null) o.addProperty("seller", l.seller().toString());
            if (l.sellerName() != null) o.addProperty("sellerName", l.sellerName());
            o.addProperty("listedAt", l.listedAt());
            if (l.expiresAt() != null) o.addProperty("expiresAt", l.expiresAt());
            o.addProperty("bid", l.bid());
            o.addProperty("amount", l.amount());

            String hash = picture(item, pending);
            // A null key means no picture, so the listing goes without an icon field.
            if (hash != null) o.addProperty("icon", hash);
            listings.add(o);
        }

        // Batches uploaded before a failure are already in sentIcons. The failed ones stay
        // unrecorded and are drawn and queued again on the next pass.
        if (!sendIcons(pending)) {
            // Don't send listings whose pictures didn't arrive.
            return;
        }

        JsonObject body = new JsonObject();
        body.add("listings", listings);
        // The glyphs field appears only when some price text used a drawn character.
        if (!glyphs.isEmpty()) body.add("glyphs", glyphs);
        send.accept("/api/ingest/auctions", GSON.toJson(body));
    }

    /**
     * The key of an item's picture, queueing the picture if the site doesn't hold it yet. Null when
     * there is no renderer or the item couldn't be drawn.
     */
    private String picture(JsonObject item, JsonObject pending) {
        // With no renderer, every listing goes without an icon.
        if (renderer == null) return null;

        // The pack and the drawing version are part of the key, so a change to either draws anew.
        String key = hash(pack.get() + "|" + DRAWING + "|" + LookRenderer.item(item));

        // Both checks matter: sentIcons covers earlier passes and pending covers this pass, so an
        // item repeated across listings is drawn once.
        if (!sentIcons.contains(key) && !pending.has(key)) {
            byte[] png = renderer.icon(item);
            // A failed drawing leaves nothing queued, and the next pass tries again.
            if (png == null) return null;
            pending.addProperty(key, LookRenderer.base64(png));
        }
        return key;
    }

    /**
     * The text with its pack-drawn characters registered as glyph pictures. Private-use characters
     * that can't be drawn are dropped. Null when nothing is left or the text only repeats the number.
     */
    private String withGlyphs(String text, String number, JsonObject glyphs, JsonObject pending) {
        // No price text from the house means no priceText field.
        if (text == null) return null;
        StringBuilder kept = new StringBuilder();
        // Code points rather than chars, so a supplementary character is handled as one unit, not
        // as two surrogates.
        text.codePoints().forEach(cp -> {
            // For example, U+E001 becomes "e001": lowercase, unpadded.
            String hex = Integer.toHexString(cp);
            // A character with a glyph is kept whatever its type, and glyphs.has skips drawing it
            // again within this pass.
            if (glyphs.has(hex) || glyph(cp, hex, glyphs, pending)) {
                kept.appendCodePoint(cp);
            } else if (Character.getType(cp) != Character.PRIVATE_USE) {
                kept.appendCodePoint(cp);
            }
        });
        // Runs of whitespace, including those left where characters were dropped, collapse to one
        // space. For example, "  2,251.5   coins " becomes "2,251.5 coins".
        String out = kept.toString().replaceAll("\\s+", " ").trim();
        // A null result tells sendAll to leave priceText off, so the site shows the numeric price.
        return out.isEmpty() || out.equals(number) ? null : out;
    }

    /**
     * Register one character as a glyph picture, queueing the picture if the site doesn't hold it yet.
     * Returns false when there is no glyph for it or it couldn't be drawn.
     */
    private boolean glyph(int cp, String hex, JsonObject glyphs, JsonObject pending) {
        // With no renderer, withGlyphs keeps only ordinary characters.
        if (renderer == null) return false;
        Glyphs.Glyph g = renderer.glyph(cp);
        if (g == null) return false;
        // Unlike item keys, DRAWING is not part of this key, so changing it doesn't resend glyph
        // pictures.
        String key = hash(pack.get() + "|glyph|" + hex);
        if (!sentIcons.contains(key) && !pending.has(key)) {
            byte[] png = LookRenderer.png(g);
            // A failed PNG leaves the character unregistered, so it is dropped if it is
            // private-use.
            if (png == null) return false;
            pending.addProperty(key, LookRenderer.base64(png));
        }
        JsonObject o = new JsonObject();
        o.addProperty("icon", key);
        o.addProperty("height", g.height());
        o.addProperty("ascent", g.ascent());
        // Added even when the picture is already held, because the metrics travel with every
        // listings body.
        glyphs.add(hex, o);
        return true;
    }

    /** Upload the queued pictures in batches of {@link #ICON_BATCH}. Returns false if one failed. */
    private boolean sendIcons(JsonObject pending) {
        // Keys are snapshotted so they can be sliced by index. For example, 95 keys go as 0–39,
        // 40–79 and 80–94, which is three requests.
        List<String> keys = new ArrayList<>(pending.keySet());
        for (int i = 0; i < keys.size(); i += ICON_BATCH) {
            JsonObject icons = new JsonObject();
            for (String k : keys.subList(i, Math.min(keys.size(), i + ICON_BATCH))) {
                icons.add(k, pending.get(k));
            }
            JsonObject body = new JsonObject();
            body.add("icons", icons);
            // sendOnce reports whether the upload went through.
            if (!sendOnce.test("/api/ingest/auctions/icons", GSON.toJson(body))) return false;
            // Only remembered once the site has them.
            sentIcons.addAll(icons.keySet());
        }
        // Also true when nothing was queued, so a pass with no new pictures posts the listings
        // directly.
        return true;
    }

    /** The price as {@code 2,251.5}, with grouping and up to two decimals. */
    static String number(double d) {
        // A new format on each call, since DecimalFormat is not meant to be shared between
        // threads. Locale.US fixes comma grouping and a dot decimal whatever the server locale.
        // For example, 1234567.891 gives "1,234,567.89" and 5.0 gives "5".
        return new DecimalFormat("#,##0.##", DecimalFormatSymbols.getInstance(Locale.US)).format(d);
    }

    /** The first ten bytes of the SHA-256 of the text, in hex. */
    static String hash(String s) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder b = new StringBuilder();
            // Ten bytes give a 20-character lowercase key.
            for (int i = 0; i < 10; i++) b.append(String.format("%02x", d[i]));
            return b.toString();
        } catch (Exception e) {
            // Every Java platform must provide SHA-256, so this is not expected to be reached.
            throw new IllegalStateException(e);
        }
    }
}
