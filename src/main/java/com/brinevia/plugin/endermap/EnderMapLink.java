/*
 * Keeps one outgoing WebSocket to the ingest tunnel open for the map renderer and carries several
 * kinds of traffic over it. Renderer calls (feed, put, get) only enqueue onto outbox, and a single
 * sender thread drains it, batching update lines into one deflated binary message. WebSocket
 * callbacks parse incoming messages, complete waiting put and get futures by id, and answer
 * relayed requests on virtual threads. A failure, close or error goes through retry, which clears
 * the socket, fails everything pending and schedules connect on the timer with doubling backoff.
 * start must run before any traffic flows; stop ends the timer, the sender and the link.
 */
package com.brinevia.plugin.endermap;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BiFunction;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.IntConsumer;
import java.util.function.LongFunction;
import java.util.function.Supplier;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.Deflater;

/**
 * The server's end of EnderMap's tunnel to BrineVia: one outgoing WebSocket.
 *
 * <p>Over it we send the map's update lines, answer the viewers' HTTP requests
 * relayed to us, store and fetch tile images, and learn how many people are
 * watching, who has consented, and where the site is.
 *
 * <p>It reconnects, because the other end restarts.
 */
public final class EnderMapLink implements WebSocket.Listener {

  /**
   * The API base with its scheme turned into ws or wss and the tunnel path appended.
   */
  private final URI url;
  private final String key;
  private final Logger log;
  private final String version;
  private final Supplier<String> assets;
  /**
   * Called with a relayed request path; its map may carry status, body, type, cache, encoding,
   * etag and handheld, which frame packs into the reply.
   */
  private final Function<String, Map<String, Object>> answer;
  /**
   * Given the since value of a ready message, returns the update lines to replay.
   */
  private final LongFunction<List<String>> changedSince;
  /**
   * Told the count from each viewers message, and 0 whenever the connection is lost.
   */
  private final IntConsumer viewers;
  /** Told the UUIDs BrineVia lists in a `consent` message. */
  private final Consumer<Collection<String>> consent;

  /**
   * Told the site URL from each `ready` message BrineVia sends; empty when
   * the message names none.
   */
  private final Consumer<String> site;
  /**
   * Run once, from stop.
   */
  private final Runnable detach;

  /**
   * Runs the pings and the delayed reconnects on a daemon thread, so it never keeps the JVM alive.
   */
  private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
    Thread t = new Thread(r, "BrineVia map link");
    t.setDaemon(true);
    return t;
  });
  private final HttpClient http = HttpClient.newBuilder()
      .connectTimeout(Duration.ofSeconds(10)).build();

  // Everything to send goes through one queue, drained by one sender thread:
  // a WebSocket sends at most one message at a time. Lines are batched and
  // deflated; byte buffers and strings go out as they are.
  private record Line(String line) {}
  /** Marks a new connection: the deflate stream starts over there. */
  private static final Object RESET = new Object();
  /**
   * Ends the sender loop when it is taken.
   */
  private static final Object STOP = new Object();
  /**
   * Holds Line, RESET, STOP, ByteBuffer (sent as binary) and String (sent as text); sendLoop
   * handles each by its type, in queue order.
   */
  private final LinkedBlockingQueue<Object> outbox = new LinkedBlockingQueue<>();
  /**
   * Characters of Line entries still queued: feed adds, sendLoop subtracts as it takes lines, and
   * feed reads it to shed non-tile lines.
   */
  private final AtomicLong queuedChars = new AtomicLong();
  /**
   * Text message parts received so far; only onText touches it, and listener callbacks arrive one
   * at a time.
   */
  private final StringBuilder text = new StringBuilder();

  /**
   * Set by onOpen and cleared by retry; read without a lock, so each reader copies it to a local
   * before use.
   */
  private volatile WebSocket ws;
  private volatile boolean stopped;
  /** Whether this end will store images; read off the `ready` message. */
  private volatile boolean stores;

  /** Put and get requests waiting for an answer, by id. */
  private final AtomicInteger ids = new AtomicInteger();
  /**
   * Futures by request id, removed on their answer or timeout, or completed all at once by
   * failPending.
   */
  private final Map<Integer, CompletableFuture<Map<String, Object>>> puts = new ConcurrentHashMap<>();
  private final Map<Integer, CompletableFuture<byte[]>> gets = new ConcurrentHashMap<>();
  /** A binary message seen so far, while more of it is still coming. */
  private final ByteArrayOutputStream binary = new ByteArrayOutputStream();

  /**
   * Seconds to wait before the next connect: 0 after an open, then doubling from 1 up to 300.
   */
  private int backoff;
  /**
   * When the current outage began, 0 while connected; used for the one-minute warning.
   */
  private long downSince;
  private boolean saidDown;
  /**
   * Only the first ready message logs that the map is live; later reconnects stay quiet.
   */
  private boolean firstReady = true;

  /** The answer to a put that could not be stored, or got no answer in time. */
  private static final Map<String, Object> CANNOT = Map.of("ok", false, "unsupported", true);

  private static final long QUIET_MS = 60_000;

  /**
   * @param bridge what EnderMap contributes to the link: "version", "assets"
   *               (the asset version sent in the hello), "answer" for the
   *               relayed requests, "changedSince" for the tiles changed while
   *               disconnected, "viewers", "consent", "site", "detach" (run on
   *               stop) and "attach", which is handed this link's hooks.
   */
  public EnderMapLink(String apiBase, String key, Logger log, Map<String, Object> bridge) {
    // Only the leading http is replaced, so https becomes wss; trailing slashes are stripped first
    // so the tunnel path never follows a double slash.
    this.url = URI.create(apiBase.replaceFirst("^http", "ws").replaceAll("/+$", "")
        + "/api/ingest/map/tunnel");
    this.key = key;
    this.log = log;
    this.version = String.valueOf(bridge.get("version"));
    // Each entry is cast to the interface it must implement, so an entry of the wrong kind fails
    // here with ClassCastException.
    this.assets = (Supplier<String>) bridge.get("assets");
    this.answer = (Function<String, Map<String, Object>>) bridge.get("answer");
    this.changedSince = (LongFunction<List<String>>) bridge.get("changedSince");
    this.viewers = (IntConsumer) bridge.get("viewers");
    this.consent = (Consumer<Collection<String>>) bridge.get("consent");
    this.site = (Consumer<String>) bridge.get("site");
    this.detach = (Runnable) bridge.get("detach");

    // The calls EnderMap makes into this link.
    Map<String, Object> hooks = Map.of(
        "feed", (Consumer<String>) this::feed,
        "put", (BiFunction<Map<String, Object>, byte[], CompletableFuture<Map<String, Object>>>) this::put,
        "get", (Function<Map<String, Object>, CompletableFuture<byte[]>>) this::get,
        "stores", (BooleanSupplier) () -> stores && ws != null);
    ((Consumer<Map<String, Object>>) bridge.get("attach")).accept(hooks);
  }

  public void start() {
    // The sender starts before connecting, so the RESET and hello that onOpen queues are drained
    // as soon as they arrive.
    Thread.ofVirtual().name("BrineVia map sender").start(this::sendLoop);
    connect();
    // A ping every 30 seconds, the first after 30, on whichever socket is current; nothing is sent
    // while disconnected.
    timer.scheduleAtFixedRate(() -> {
      WebSocket w = ws;
      if (w != null) w.sendPing(ByteBuffer.allocate(0));
    }, 30, 30, TimeUnit.SECONDS);
  }

  public void stop() {
    // Set first so retry, reached through the close below, fails pending calls but schedules no
    // reconnect.
    stopped = true;
    timer.shutdownNow();
    WebSocket w = ws;
    if (w != null) w.sendClose(WebSocket.NORMAL_CLOSURE, "server stopping");
    // sendLoop returns when it reaches STOP; entries queued ahead of it are taken first.
    outbox.offer(STOP);
    detach.run();
  }

  /** Renderer entry point: one update line, carried to the relay. */
  private void feed(String line) {
    if (ws == null) return;  // nobody is going to see it
    // Tile lines are never dropped; anything else is dropped while the queue
    // is backed up.
    boolean tile = line.contains("\ttile\t");
    // With 4,000,001 characters waiting, a non-tile line is dropped, while a tile line is still
    // queued and grows the count.
    if (!tile && queuedChars.get() > 4_000_000) return;
    queuedChars.addAndGet(line.length());
    outbox.offer(new Line(line));
  }

  /** Send an image to BrineVia for storage; completes with its answer, or CANNOT. */
  private CompletableFuture<Map<String, Object>> put(Map<String, Object> where, byte[] jpg) {
    // Without a socket, or without the stores flag from the ready message, the caller gets CANNOT
    // at once and nothing is queued.
    if (ws == null || !stores) return CompletableFuture.completedFuture(CANNOT);
    int id = ids.incrementAndGet();
    CompletableFuture<Map<String, Object>> f = new CompletableFuture<>();
    puts.put(id, f);
    byte[] h = header(id, where).getBytes(StandardCharsets.UTF_8);
    // The frame is type byte 3, a 4-byte big-endian header length, the UTF-8 JSON header, then the
    // JPEG, so a 40-byte header with a 1000-byte image makes 1045 bytes; flip readies it for
    // sending.
    ByteBuffer b = ByteBuffer.allocate(1 + 4 + h.length + jpg.length)
        .put((byte) 3).putInt(h.length).put(h).put(jpg).flip();
    outbox.offer(b);
    // Whichever comes first completes the future: the put answer in handle, CANNOT after 60
    // seconds, or failPending on disconnect. The id entry is removed in every case.
    return f.completeOnTimeout(CANNOT, 60, TimeUnit.SECONDS)
        .whenComplete((r, e) -> puts.remove(id));
  }

  /** Fetch a stored image back; completes with null when there is none. */
  private CompletableFuture<byte[]> get(Map<String, Object> where) {
    if (ws == null || !stores) return CompletableFuture.completedFuture(null);
    int id = ids.incrementAndGet();
    CompletableFuture<byte[]> f = new CompletableFuture<>();
    gets.put(id, f);
    // The header's opening brace is cut off so its fields continue the get object; id 7 gives
    // {"t":"get","id":7,...}. The answer comes back as a binary frame of type RESP.
    outbox.offer("{\"t\":\"get\"," + header(id, where).substring(1));
    // Give up after 30 seconds rather than wait for ever.
    return f.completeOnTimeout(null, 30, TimeUnit.SECONDS)
        .whenComplete((r, e) -> gets.remove(id));
  }

  /** The JSON naming an image: request id, world, level and tile coordinates. */
  private static String header(int id, Map<String, Object> where) {
    // world is escaped with json; level, tx and tz must be Numbers and are truncated to int.
    return "{\"id\":" + id + ",\"world\":\"" + json(String.valueOf(where.get("world")))
        + "\",\"level\":" + ((Number) where.get("level")).intValue()
        + ",\"tx\":" + ((Number) where.get("tx")).intValue()
        + ",\"tz\":" + ((Number) where.get("tz")).intValue() + "}";
  }

  /**
   * Called on every disconnect: waiting puts get CANNOT and gets get null, and a half-received
   * binary message is dropped because its rest will not come.
   */
  private void failPending() {
    for (var f : puts.values()) f.complete(CANNOT);
    for (var f : gets.values()) f.complete(null);
    synchronized (binary) { binary.reset(); }
  }

  private void connect() {
    if (stopped) return;
    // Only failures are handled in the callback below; a success arrives through onOpen, because
    // this object is the listener.
    http.newWebSocketBuilder()
        .header("X-Brinevia-Key", key)
        .header("User-Agent", "EnderMap/" + version)
        .connectTimeout(Duration.ofSeconds(15))
        .buildAsync(url, this)
        .whenComplete((w, err) -> {
          if (err == null) return;
          String why = err.getCause() instanceof java.net.http.WebSocketHandshakeException refused
              ? "HTTP " + refused.getResponse().statusCode()
              : err.getCause() != null ? err.getCause().getMessage() : err.getMessage();
          // A rejected key is recognised only by 401 in the failure message; the next attempt then
          // waits the full 300 seconds, and the one-minute warning is suppressed.
          if (why != null && why.contains("401")) {
            log.warning("BrineVia didn't accept the ingest key for the map. Check ingest-key in config.yml.");
            backoff = 300;
            saidDown = true;
          } else if (!saidDown && downSince > 0 && System.currentTimeMillis() - downSince >= QUIET_MS) {
            // One warning once it has been down a minute, so an outage is
            // noticed without a warning for every retry.
            log.warning("The map hasn't reached BrineVia for a minute (" + why + "). Still trying.");
            saidDown = true;
          } else {
            log.fine("Couldn't connect the map to BrineVia (" + why + "). Retrying in " + backoff + " s.");
          }
          // Every failure path schedules another attempt.
          retry();
        });
  }

  /**
   * Synchronized because it is reached from the connect callback, the socket callbacks and the
   * sender thread, and each of them updates backoff and downSince.
   */
  private synchronized void retry() {
    // viewers is told 0 once per lost connection, not on each failed attempt.
    if (ws != null) {
      ws = null;
      viewers.accept(0);
    }
    stores = false;
    failPending();
    if (stopped) return;
    if (downSince == 0) downSince = System.currentTimeMillis();
    int wait = backoff;
    // From a fresh outage the waits run 0, 1, 2, 4 and so on up to 256 seconds, then 300 each
    // time.
    backoff = backoff == 0 ? 1 : Math.min(300, backoff * 2);
    timer.schedule(this::connect, wait, TimeUnit.SECONDS);
  }

  // ---- WebSocket callbacks ----

  @Override
  public void onOpen(WebSocket w) {
    // The counters reset only on a real open, so the next outage starts again at a 0-second wait.
    ws = w;
    if (saidDown) log.info("The map is reaching BrineVia again.");
    backoff = 0;
    downSince = 0;
    saidDown = false;
    // Start a fresh deflate stream for the new connection.
    outbox.offer(RESET);
    // The hello names the plugin version and the asset version EnderMap draws with.
    outbox.offer("{\"t\":\"hello\",\"version\":\"" + json(version) + "\",\"assets\":\"" + json(assets.get()) + "\"}");
    // No message is delivered until one is requested; each callback asks for the next.
    w.request(1);
  }

  @Override
  public CompletionStage<?> onText(WebSocket w, CharSequence data, boolean last) {
    text.append(data);
    // Parts of one text message accumulate until the last, then the whole is handled and the
    // builder cleared.
    if (last) {
      String msg = text.toString();
      text.setLength(0);
      try {
        // A malformed message is logged at fine and skipped, so it cannot end the listener.
        handle(msg);
      } catch (RuntimeException e) {
        log.fine("Bad message from BrineVia: " + e);
      }
    }
    w.request(1);
    return null;
  }

  /**
   * Finds the first "t" string field, whose value picks the case in handle.
   */
  private static final Pattern TYPE = Pattern.compile("\"t\"\\s*:\\s*\"(\\w+)\"");

  private void handle(String msg) {
    Matcher t = TYPE.matcher(msg);
    if (!t.find()) return;
    switch (t.group(1)) {
      case "ready" -> {
        // Matched anywhere in the text, so any "stores": true field turns storing on, and its
        // absence turns it off.
        this.stores = msg.matches("(?s).*\"stores\"\\s*:\\s*true.*");
        String siteUrl = string(msg, "siteUrl");
        String mapUrl = string(msg, "mapUrl");
        // The site consumer gets an empty string rather than null when no site URL is named.
        site.accept(siteUrl == null ? "" : siteUrl);
        if (firstReady) {
          log.info("The map is live on BrineVia" + (mapUrl == null ? "." : ": " + mapUrl));
          firstReady = false;
        }
        // number returns 0 when since is absent, and then nothing is replayed.
        long since = number(msg, "since");
        // Off the socket's thread: collecting the changed tiles may take a while.
        if (since > 0) Thread.ofVirtual().start(() -> {
          List<String> changed = changedSince.apply(since);
          // Replayed lines go through feed, so non-tile lines are shed like any others if the
          // queue is backed up, and all of them are dropped if the socket is gone.
          for (String line : changed) feed(line);
          if (!changed.isEmpty()) log.fine("Told BrineVia about " + changed.size() + " map tile(s) changed while disconnected.");
        });
      }
      case "put" -> {
        // An answer whose id is no longer waiting, after a timeout or reconnect, finds no future
        // and is ignored.
        CompletableFuture<Map<String, Object>> f = puts.remove((int) number(msg, "id"));
        if (f != null) f.complete(Map.of(
            "ok", msg.matches("(?s).*\"ok\"\\s*:\\s*true.*"),
            "used", number(msg, "used"),
            "budget", number(msg, "budget")));
      }
      case "viewers" -> viewers.accept((int) number(msg, "n"));
      case "consent" -> consent.accept(strings(msg, "uuids"));
      case "req" -> {
        int id = (int) number(msg, "id");
        String path = string(msg, "path");
        // Each request is answered on a thread of its own, so a slow answer
        // does not hold up the others.
        Thread.ofVirtual().start(() -> {
          Map<String, Object> r = null;
          try {
            // Only paths starting with a slash are passed on; anything else, or an exception from
            // answer, leaves r null and the reply becomes a 500 with an empty body.
            if (path != null && path.startsWith("/")) r = answer.apply(path);
          } catch (RuntimeException ignored) {
          }
          outbox.offer(frame(id, r));
        });
      }
      default -> { }
    }
  }

  /** Type byte of an answer to a get: a u32 id, a found flag, then the image. */
  private static final byte RESP = 5;

  /** Our answer to a relayed request: type, id, status, metadata length, metadata JSON, body. */
  private static ByteBuffer frame(int id, Map<String, Object> r) {
    // The status defaults to 500 when the answer names none.
    int status = r == null ? 500 : ((Number) r.getOrDefault("status", 500)).intValue();
    byte[] body = r != null && r.get("body") instanceof byte[] b ? b : new byte[0];
    StringBuilder meta = new StringBuilder("{");
    // Only these fields go into the metadata, in this order, each skipped when null; a comma is
    // added whenever something already follows the opening brace.
    if (r != null) for (String k : List.of("type", "cache", "encoding", "etag")) {
      Object v = r.get(k);
      if (v != null) meta.append(meta.length() > 1 ? "," : "")
          .append('"').append(k).append("\":\"").append(json(v.toString())).append('"');
    }
    if (Boolean.TRUE.equals(r != null ? r.get("handheld") : null))
      meta.append(meta.length() > 1 ? "," : "").append("\"handheld\":true");
    byte[] mb = meta.append('}').toString().getBytes(StandardCharsets.UTF_8);
    ByteBuffer b = ByteBuffer.allocate(1 + 8 + mb.length + body.length);
    // The layout is byte 1, the id in 4 bytes, the status in 2, the metadata length in 2, then
    // metadata and body. The 8 in the allocation counts those fixed fields after the type byte, so
    // {"type":"image/png"} (20 bytes) with a 100-byte body makes 129 bytes.
    b.put(FRAME_RESP).putInt(id).putShort((short) status).putShort((short) mb.length)
        .put(mb).put(body).flip();
    return b;
  }

  private static final byte FRAME_RESP = 1;

  @Override
  public CompletionStage<?> onBinary(WebSocket w, ByteBuffer data, boolean last) {
    // A message may arrive in parts: collect them until the last one, then
    // see whether it answers a get.
    synchronized (binary) {
      // The bytes are copied out because the buffer goes back to the socket once this method
      // returns.
      byte[] part = new byte[data.remaining()];
      data.get(part);
      binary.writeBytes(part);
      if (last) {
        byte[] whole = binary.toByteArray();
        binary.reset();
        // At least 6 bytes: type, a 4-byte id and the found flag. A found answer's image is
        // everything from byte 6 on, and a not-found answer completes the get with null.
        if (whole.length >= 6 && whole[0] == RESP) {
          ByteBuffer b = ByteBuffer.wrap(whole, 1, whole.length - 1);
          int id = b.getInt();
          boolean found = b.get() == 1;
          var f = gets.remove(id);
          if (f != null) f.complete(found ? Arrays.copyOfRange(whole, 6, whole.length) : null);
        }
      }
    }
    w.request(1);
    return null;
  }

  @Override
  public CompletionStage<?> onClose(WebSocket w, int statusCode, String reason) {
    // Logged quietly; retry then decides, from stopped, whether to reconnect.
    if (!stopped) log.fine("Map link to BrineVia closed (" + statusCode + (reason.isEmpty() ? "" : ", " + reason) + "), reconnecting");
    retry();
    return null;
  }

  @Override
  public void onError(WebSocket w, Throwable error) {
    if (!stopped) log.fine("Map link to BrineVia failed: " + error);
    retry();
  }

  // ---- Sending: one message in the air at a time, batched when it falls behind. ----

  private void sendLoop() {
    // One raw deflate stream across messages, sync-flushed so each message
    // inflates as soon as it arrives; it starts over at each RESET.
    Deflater deflater = new Deflater(Deflater.DEFAULT_COMPRESSION, true);
    // Reused for each batch and reset before filling.
    ByteArrayOutputStream lines = new ByteArrayOutputStream();
    byte[] buf = new byte[16_384];
    // The connection the deflater was last reset for: lines go to that socket alone, so lines
    // queued for an earlier connection never reach a newer one ahead of its RESET.
    WebSocket open = null;
    try {
      for (;;) {
        Object o = outbox.take();
        if (o == STOP) return;
        // RESET is queued ahead of the hello on each new connection, so the receiver's inflater
        // and this deflater start together.
        if (o == RESET) {
          deflater.reset();
          open = ws;
          continue;
        }
        // The socket is read once per entry, so each message goes to the connection current when
        // it was taken.
        WebSocket w = ws;
        if (o instanceof Line first) {
          // Whatever lines have built up go as one message.
          lines.reset();
          // Lines are taken while the head of the queue is a Line, stopping at the first other
          // entry so its place in the order is kept. Three lines then a String go out as one
          // deflated message, then the String.
          for (Line l = first; l != null; l = outbox.peek() instanceof Line ? (Line) outbox.poll() : null) {
            // The queued count drops even when the lines are then discarded for want of a socket.
            queuedChars.addAndGet(-l.line().length());
            lines.writeBytes((l.line() + "\n").getBytes(StandardCharsets.UTF_8));
          }
          if (w == null || w != open) continue;  // there was nobody to see them with this stream
          deflater.setInput(lines.toByteArray());
          ByteArrayOutputStream z = new ByteArrayOutputStream();
          // The first byte, 2, marks a deflated batch of lines.
          z.write(FRAME_LOG);
          int n;
          while ((n = deflater.deflate(buf, 0, buf.length, Deflater.SYNC_FLUSH)) > 0) z.write(buf, 0, n);
          // Each send is awaited for up to 30 seconds before the next entry is taken, keeping one
          // message in the air; a timeout throws into the handler below.
          w.sendBinary(ByteBuffer.wrap(z.toByteArray()), true).get(30, TimeUnit.SECONDS);
        } else if (o instanceof ByteBuffer b) {
          if (w != null) w.sendBinary(b, true).get(30, TimeUnit.SECONDS);
        } else if (o instanceof String s && w != null) {
          w.sendText(s, true).get(30, TimeUnit.SECONDS);
        }
      }
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    } catch (Exception e) {
      // On a send failure the socket is aborted, pending calls fail, and a fresh sender thread
      // replaces this one; entries still queued are left for it.
      if (!stopped) {
        log.warning("Map link to BrineVia couldn't send: " + e);
        WebSocket w = ws;
        if (w != null) w.abort();
        retry();
        Thread.ofVirtual().name("BrineVia map sender").start(this::sendLoop);
      }
    } finally {
      // Releases this loop's native deflate state; a restarted loop makes its own Deflater.
      deflater.end();
    }
  }

  private static final byte FRAME_LOG = 2;

  // ---- Wire helpers: the JSON here is written and read by hand. ----

  private static String json(String s) {
    // Escapes only backslash and double quote; callers place the result inside quotes.
    return s.replace("\\", "\\\\").replace("\"", "\\\"");
  }

  private static String string(String msg, String field) {
    // Matches a quoted value that may contain escaped characters, then undoes only the escaped
    // slash, quote and backslash; an absent field gives null.
    Matcher m = Pattern.compile("\"" + field + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(msg);
    return m.find() ? m.group(1).replace("\\/", "/").replace("\\\"", "\"").replace("\\\\", "\\") : null;
  }

  private static long number(String msg, String field) {
    Matcher m = Pattern.compile("\"" + field + "\"\\s*:\\s*(-?\\d+)").matcher(msg);
    // Reads whole integers only; a missing field gives 0, which callers treat as none.
    return m.find() ? Long.parseLong(m.group(1)) : 0;
  }

  /** A flat array of strings. */
  private static List<String> strings(String msg, String field) {
    List<String> out = new ArrayList<>();
    // Takes the text up to the first closing bracket, so the array must hold only plain quoted
    // strings; a missing field gives an empty list.
    Matcher m = Pattern.compile("\"" + field + "\"\\s*:\\s*\\[([^\\]]*)]").matcher(msg);
    if (!m.find()) return out;
    Matcher s = Pattern.compile("\"([^\"]*)\"").matcher(m.group(1));
    while (s.find()) out.add(s.group(1));
    return out;
  }
}
