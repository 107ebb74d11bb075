// Stand-in for the BrineVia site's end of the hosted map's WebSocket tunnel, and the map's viewer page.
package com.brinevia.stubs.site;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;
import java.util.stream.Stream;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * One map connected at a time. Over the socket the map says hello (text) and is told ready, with
 * the stores flag, the site and map addresses and "since", the time the last update lines came;
 * then consent (map.json's "consent" uuids) and viewers. It sends update lines (binary 2, one
 * deflate stream per connection), appended to map/lines.log; tiles to store (binary 3: a 4-byte
 * header length, the header {id, world, level, tx, tz}, the JPEG), kept in
 * map/tiles/world/level/tx_tz.jpg while they fit map.json's "budget" and answered with a text put;
 * asks for tiles back (text get), answered as binary 5 (id, found, JPEG); and answers the viewer
 * requests relayed to it as req (binary 1: id, status, metadata length, metadata JSON, body).
 * GET /map/… on the site is such a viewer request.
 */
final class MapTunnel {

    static final String PATH = "/api/ingest/map/tunnel";

    private static final String ACCEPT_GUID = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11";
    private static final long DEFAULT_BUDGET = 50_000_000L;

    private final Path folder;
    private final Path map;
    private final Supplier<String> siteUrl;
    private volatile Connection current;
    private final AtomicInteger ids = new AtomicInteger();
    private final Map<Integer, CompletableFuture<Answer>> waiting = new ConcurrentHashMap<>();
    /** When each viewer address last asked for the map. */
    private final Map<String, Long> viewers = new ConcurrentHashMap<>();
    private volatile int viewersSaid = -1;

    /** What a relayed request is answered. */
    record Answer(int status, String type, byte[] body, Map<String, String> headers) {}

    MapTunnel(Path folder, Supplier<String> siteUrl) {
        this.folder = folder;
        this.map = folder.resolve("map");
        this.siteUrl = siteUrl;
    }

    /** Takes over an upgraded connection and reads it until it closes. */
    void serve(String key, InputStream in, OutputStream out) throws IOException {
        String accept;
        try {
            accept = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1")
                    .digest((key + ACCEPT_GUID).getBytes(StandardCharsets.ISO_8859_1)));
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
        out.write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
                + "Sec-WebSocket-Accept: " + accept + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        out.flush();
        Files.createDirectories(map);
        Connection c = new Connection(new DataInputStream(in), out);
        current = c;
        try {
            c.read();
        } finally {
            if (current == c) current = null;
            for (CompletableFuture<Answer> f : waiting.values()) f.complete(null);
        }
    }

    /** A viewer's request for {@code path}, passed to the map and answered as it answers. */
    Answer relay(String path, String viewer) throws IOException {
        Connection c = current;
        if (c == null) return new Answer(503, "text/plain", bytes("The map isn't connected."), Map.of());
        long now = System.currentTimeMillis();
        viewers.put(viewer, now);
        viewers.values().removeIf(at -> now - at > 60_000);
        if (viewers.size() != viewersSaid) {
            viewersSaid = viewers.size();
            c.text("{\"t\":\"viewers\",\"n\":" + viewersSaid + "}");
        }
        int id = ids.incrementAndGet();
        CompletableFuture<Answer> f = new CompletableFuture<>();
        waiting.put(id, f);
        JsonObject req = new JsonObject();
        req.addProperty("t", "req");
        req.addProperty("id", id);
        req.addProperty("path", path.isEmpty() ? "/" : path);
        c.text(req.toString());
        Answer a = f.completeOnTimeout(null, 30, TimeUnit.SECONDS).join();
        waiting.remove(id);
        return a != null ? a : new Answer(504, "text/plain", bytes("The map didn't answer."), Map.of());
    }

    private final class Connection {
        private final DataInputStream in;
        private final OutputStream out;
        private final Inflater inflater = new Inflater(true);

        Connection(DataInputStream in, OutputStream out) {
            this.in = in;
            this.out = out;
        }

        /** Frames until a close: fragments joined, pings answered. */
        void read() throws IOException {
            ByteArrayOutputStream message = new ByteArrayOutputStream();
            int kind = 0;
            try {
                for (;;) {
                    int b0 = in.readUnsignedByte();
                    int b1 = in.readUnsignedByte();
                    long length = b1 & 0x7f;
                    if (length == 126) length = in.readUnsignedShort();
                    else if (length == 127) length = in.readLong();
                    byte[] mask = new byte[4];
                    if ((b1 & 0x80) != 0) in.readFully(mask);
                    byte[] payload = new byte[(int) length];
                    in.readFully(payload);
                    for (int i = 0; i < payload.length; i++) payload[i] ^= mask[i & 3];
                    int opcode = b0 & 0x0f;
                    if (opcode == 8) {
                        send(8, payload);
                        return;
                    }
                    if (opcode == 9) {
                        send(10, payload);
                        continue;
                    }
                    if (opcode == 10) continue;
                    if (opcode != 0) kind = opcode;
                    message.writeBytes(payload);
                    if ((b0 & 0x80) == 0) continue;
                    byte[] whole = message.toByteArray();
                    message.reset();
                    if (kind == 1) onText(new String(whole, StandardCharsets.UTF_8));
                    else onBinary(whole);
                }
            } finally {
                inflater.end();
            }
        }

        private void onText(String text) throws IOException {
            JsonObject msg = JsonParser.parseString(text).getAsJsonObject();
            String t = msg.get("t").getAsString();
            if (t.equals("hello")) {
                Files.writeString(map.resolve("hello.json"), text);
                JsonObject settings = SiteServer.readObject(folder.resolve("map.json"));
                Path lines = map.resolve("lines.log");
                JsonObject ready = new JsonObject();
                ready.addProperty("t", "ready");
                ready.addProperty("stores", !settings.has("stores") || settings.get("stores").getAsBoolean());
                ready.addProperty("siteUrl", siteUrl.get());
                ready.addProperty("mapUrl", siteUrl.get() + "/map/");
                ready.addProperty("since", Files.exists(lines) ? Files.getLastModifiedTime(lines).toMillis() : 0);
                text(ready.toString());
                JsonObject consent = new JsonObject();
                consent.addProperty("t", "consent");
                consent.add("uuids", settings.has("consent") ? settings.getAsJsonArray("consent") : new JsonArray());
                text(consent.toString());
                text("{\"t\":\"viewers\",\"n\":" + Math.max(0, viewersSaid) + "}");
            } else if (t.equals("get")) {
                Path tile = tile(msg);
                byte[] jpg = Files.exists(tile) ? Files.readAllBytes(tile) : new byte[0];
                send(2, ByteBuffer.allocate(6 + jpg.length).put((byte) 5).putInt(msg.get("id").getAsInt())
                        .put((byte) (Files.exists(tile) ? 1 : 0)).put(jpg).array());
            }
        }

        private void onBinary(byte[] data) throws IOException {
            ByteBuffer b = ByteBuffer.wrap(data);
            byte type = b.get();
            if (type == 2) {
                inflater.setInput(data, 1, data.length - 1);
                ByteArrayOutputStream lines = new ByteArrayOutputStream();
                byte[] buf = new byte[16_384];
                try {
                    for (int n; (n = inflater.inflate(buf)) > 0; ) lines.write(buf, 0, n);
                } catch (DataFormatException e) {
                    throw new IOException(e);
                }
                Files.write(map.resolve("lines.log"), lines.toByteArray(),
                        StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            } else if (type == 3) {
                byte[] header = new byte[b.getInt()];
                b.get(header);
                JsonObject where = JsonParser.parseString(new String(header, StandardCharsets.UTF_8)).getAsJsonObject();
                byte[] jpg = new byte[b.remaining()];
                b.get(jpg);
                Path tile = tile(where);
                long budget = SiteServer.readObject(folder.resolve("map.json")).has("budget")
                        ? SiteServer.readObject(folder.resolve("map.json")).get("budget").getAsLong() : DEFAULT_BUDGET;
                long used = used() - (Files.exists(tile) ? Files.size(tile) : 0) + jpg.length;
                boolean ok = used <= budget;
                if (ok) {
                    Files.createDirectories(tile.getParent());
                    Files.write(tile, jpg);
                }
                text("{\"t\":\"put\",\"id\":" + where.get("id").getAsInt() + ",\"ok\":" + ok
                        + ",\"used\":" + used() + ",\"budget\":" + budget + "}");
            } else if (type == 1) {
                int id = b.getInt();
                int status = b.getShort() & 0xffff;
                byte[] meta = new byte[b.getShort() & 0xffff];
                b.get(meta);
                byte[] body = new byte[b.remaining()];
                b.get(body);
                JsonObject m = JsonParser.parseString(new String(meta, StandardCharsets.UTF_8)).getAsJsonObject();
                Map<String, String> headers = new LinkedHashMap<>();
                if (m.has("cache")) headers.put("Cache-Control", m.get("cache").getAsString());
                if (m.has("encoding")) headers.put("Content-Encoding", m.get("encoding").getAsString());
                if (m.has("etag")) headers.put("ETag", m.get("etag").getAsString());
                CompletableFuture<Answer> f = waiting.remove(id);
                if (f != null) f.complete(new Answer(status,
                        m.has("type") ? m.get("type").getAsString() : "application/octet-stream", body, headers));
            }
        }

        /** Where a tile named by world, level, tx and tz is kept. */
        private Path tile(JsonObject where) throws IOException {
            Path tiles = map.resolve("tiles");
            Path tile = tiles.resolve(where.get("world").getAsString()).resolve(where.get("level").getAsString())
                    .resolve(where.get("tx").getAsInt() + "_" + where.get("tz").getAsInt() + ".jpg").normalize();
            if (!tile.startsWith(tiles)) throw new IOException("tile outside the map folder");
            return tile;
        }

        private long used() throws IOException {
            if (!Files.isDirectory(map.resolve("tiles"))) return 0;
            try (Stream<Path> all = Files.walk(map.resolve("tiles"))) {
                return all.filter(Files::isRegularFile).mapToLong(p -> p.toFile().length()).sum();
            }
        }

        void text(String text) throws IOException {
            send(1, bytes(text));
        }

        /** One unmasked frame, as a server sends. */
        synchronized void send(int opcode, byte[] payload) throws IOException {
            ByteArrayOutputStream frame = new ByteArrayOutputStream();
            frame.write(0x80 | opcode);
            if (payload.length < 126) {
                frame.write(payload.length);
            } else if (payload.length < 65_536) {
                frame.write(126);
                frame.writeBytes(ByteBuffer.allocate(2).putShort((short) payload.length).array());
            } else {
                frame.write(127);
                frame.writeBytes(ByteBuffer.allocate(8).putLong(payload.length).array());
            }
            frame.writeBytes(payload);
            out.write(frame.toByteArray());
            out.flush();
        }
    }

    private static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }
}
