// Stand-in for the BrineVia site: the ingest API the plug-in talks to, on 127.0.0.1, over a folder.
package com.brinevia.stubs.site;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The site's side of every path the plug-in calls, read from and written to one folder:
 *
 * <ul>
 * <li>key.txt: the ingest key; /api/ingest/ answers 401 to any other X-Brinevia-Key;</li>
 * <li>posts/ and posts.log: every POST under /api/ingest/ (the relay's polls aside);</li>
 * <li>pull.json: the answer to GET /api/ingest/pull, less the actions already acknowledged, with a
 * bootId of this run unless the file names one;</li>
 * <li>discord.json: {"discord":{uuid:name}, "hidden":[uuid]}, answered for the uuids asked;</li>
 * <li>get/: other GETs under /api/ingest/, as get/&lt;path with / as _&gt;.json;</li>
 * <li>files/: served at /files/&lt;name&gt;;</li>
 * <li>requests.jsonl and answers.jsonl: the site requests (see {@link RequestQueue});</li>
 * <li>map.json and map/: the map tunnel, and the map's viewer at /map/ (see {@link MapTunnel}).</li>
 * </ul>
 *
 * HTTP/1.1 and the WebSocket upgrade are spoken by hand on one port, since the tunnel must share
 * the port of the api base; each connection is closed after its answer.
 */
public final class SiteServer {

    private final Path folder;
    private final int askedPort;
    private final String bootId = Long.toString(System.currentTimeMillis(), 36);
    private final AtomicInteger posted = new AtomicInteger();
    /** Action ids the plug-in has acknowledged, left out of later pulls. */
    private final Set<String> acked = ConcurrentHashMap.newKeySet();
    private final Set<Socket> open = ConcurrentHashMap.newKeySet();
    private final RequestQueue requests;
    private final MapTunnel tunnel;
    private ServerSocket server;

    public SiteServer(Path folder, int port) {
        this.folder = folder;
        this.askedPort = port;
        this.requests = new RequestQueue(folder);
        this.tunnel = new MapTunnel(folder, this::siteUrl);
    }

    public synchronized void start() throws IOException {
        Files.createDirectories(folder.resolve("posts"));
        try (var old = Files.list(folder.resolve("posts"))) {
            posted.set((int) old.count());
        }
        server = new ServerSocket(askedPort, 50, InetAddress.getLoopbackAddress());
        ServerSocket listening = server;
        Thread.ofVirtual().name("site accept").start(() -> {
            while (!listening.isClosed()) {
                try {
                    Socket socket = listening.accept();
                    open.add(socket);
                    Thread.ofVirtual().start(() -> serve(socket));
                } catch (IOException closed) {
                    return;
                }
            }
        });
    }

    public int port() {
        return server.getLocalPort();
    }

    public synchronized void stop() {
        try {
            if (server != null) server.close();
        } catch (IOException ignored) {
        }
        for (Socket socket : open) {
            try { socket.close(); } catch (IOException ignored) { }
        }
    }

    public static void main(String[] args) throws Exception {
        Path folder = Path.of(args.length > 0 ? args[0] : "site");
        SiteServer site = new SiteServer(folder, args.length > 1 ? Integer.parseInt(args[1]) : 8080);
        site.start();
        System.out.println("Site stand-in on http://127.0.0.1:" + site.port() + " over " + folder.toAbsolutePath());
        Thread.currentThread().join();
    }

    /** The site address named in pull.json, else this server's own. */
    private String siteUrl() {
        JsonObject pull = readObject(folder.resolve("pull.json"));
        if (pull.has("siteUrl") && pull.get("siteUrl").isJsonPrimitive()) return pull.get("siteUrl").getAsString();
        return "http://127.0.0.1:" + port();
    }

    // ---- one connection: one request ----

    private void serve(Socket socket) {
        try (socket) {
            InputStream in = new BufferedInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            String head = readHead(in);
            if (head == null) return;
            String[] lines = head.split("\r\n");
            String[] start = lines[0].split(" ");
            if (start.length < 2) return;
            Map<String, String> headers = new LinkedHashMap<>();
            for (int i = 1; i < lines.length; i++) {
                int colon = lines[i].indexOf(':');
                if (colon > 0) headers.put(lines[i].substring(0, colon).trim().toLowerCase(Locale.ROOT),
                        lines[i].substring(colon + 1).trim());
            }
            String method = start[0];
            String target = start[1];
            String path = target.contains("?") ? target.substring(0, target.indexOf('?')) : target;
            int length = Integer.parseInt(headers.getOrDefault("content-length", "0"));
            byte[] body = in.readNBytes(length);

            if (path.startsWith("/api/ingest/") && !keyMatches(headers.get("x-brinevia-key"))) {
                respond(out, 401, "application/json", json("{\"error\":\"bad key\"}"), Map.of());
            } else if ("websocket".equalsIgnoreCase(headers.get("upgrade")) && path.equals(MapTunnel.PATH)) {
                tunnel.serve(headers.get("sec-websocket-key"), in, out);
            } else if (method.equals("POST") && path.startsWith("/api/ingest/")) {
                post(out, path, new String(body, StandardCharsets.UTF_8));
            } else if (method.equals("GET") && path.equals("/api/ingest/pull")) {
                respond(out, 200, "application/json", json(pull().toString()), Map.of());
            } else if (method.equals("GET") && path.startsWith("/api/ingest/")) {
                file(out, folder.resolve("get"), path.replace('/', '_') + ".json");
            } else if (method.equals("GET") && path.startsWith("/files/")) {
                file(out, folder.resolve("files"), path.substring("/files/".length()));
            } else if (method.equals("GET") && path.startsWith("/map/")) {
                MapTunnel.Answer a = tunnel.relay(target.substring("/map".length()),
                        String.valueOf(socket.getInetAddress()));
                respond(out, a.status(), a.type(), a.body(), a.headers());
            } else {
                respond(out, 404, "text/plain", json("not found"), Map.of());
            }
        } catch (IOException | RuntimeException e) {
            // a dropped connection or a malformed request: nothing to answer
        } finally {
            open.remove(socket);
        }
    }

    private void post(OutputStream out, String path, String body) throws IOException {
        if (path.equals(RequestQueue.PATH)) {
            respond(out, 200, "application/json", json(requests.poll(body)), Map.of());
            return;
        }
        int n = posted.incrementAndGet();
        // written whole under another name first, so a reader of posts/ never sees a half-written body
        Path file = folder.resolve("posts").resolve(n + "-" + path.replace('/', '_') + ".json");
        Files.move(Files.writeString(file.resolveSibling(file.getFileName() + ".part"), body), file, StandardCopyOption.ATOMIC_MOVE);
        Files.writeString(folder.resolve("posts.log"),
                "POST " + path + " " + body.getBytes(StandardCharsets.UTF_8).length + "\n",
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        String answer = "{\"ok\":true}";
        if (path.equals("/api/ingest/discord")) {
            answer = discord(JsonParser.parseString(body).getAsJsonObject()).toString();
        } else if (path.equals("/api/ingest/players")) {
            // every player sent is kept
            answer = "{\"ok\":true,\"written\":" + JsonParser.parseString(body).getAsJsonObject().getAsJsonArray("players").size() + "}";
        } else if (path.equals("/api/ingest/actions/ack")) {
            for (JsonElement id : JsonParser.parseString(body).getAsJsonObject().getAsJsonArray("ids")) {
                acked.add(id.getAsString());
            }
        }
        respond(out, 200, "application/json", json(answer), Map.of());
    }

    /** pull.json, without the acknowledged actions, with this run's boot id unless it names one. */
    private JsonObject pull() {
        JsonObject pull = readObject(folder.resolve("pull.json"));
        if (!pull.has("bootId")) pull.addProperty("bootId", bootId);
        if (pull.has("actions") && pull.get("actions").isJsonArray()) {
            JsonArray left = new JsonArray();
            for (JsonElement action : pull.getAsJsonArray("actions")) {
                JsonElement id = action.isJsonObject() ? action.getAsJsonObject().get("id") : null;
                if (id == null || !acked.contains(id.getAsString())) left.add(action);
            }
            pull.add("actions", left);
        }
        return pull;
    }

    /** The names and hidden flags discord.json holds for the uuids asked. */
    private JsonObject discord(JsonObject asked) {
        JsonObject known = readObject(folder.resolve("discord.json"));
        JsonObject names = known.has("discord") ? known.getAsJsonObject("discord") : new JsonObject();
        JsonArray hidden = known.has("hidden") ? known.getAsJsonArray("hidden") : new JsonArray();
        JsonObject found = new JsonObject();
        JsonArray hiddenFound = new JsonArray();
        for (JsonElement uuid : asked.getAsJsonArray("uuids")) {
            if (names.has(uuid.getAsString())) found.add(uuid.getAsString(), names.get(uuid.getAsString()));
            if (hidden.contains(uuid)) hiddenFound.add(uuid);
        }
        JsonObject answer = new JsonObject();
        answer.add("discord", found);
        answer.add("hidden", hiddenFound);
        return answer;
    }

    private boolean keyMatches(String given) {
        try {
            return given != null && given.equals(Files.readString(folder.resolve("key.txt")).trim());
        } catch (IOException noKey) {
            return false;
        }
    }

    /** A file inside {@code dir}, or 404. */
    private static void file(OutputStream out, Path dir, String name) throws IOException {
        Path file = dir.resolve(name).normalize();
        if (!file.startsWith(dir) || !Files.isRegularFile(file)) {
            respond(out, 404, "text/plain", json("not found"), Map.of());
            return;
        }
        String type = name.endsWith(".json") ? "application/json"
                : name.endsWith(".zip") ? "application/zip" : "application/octet-stream";
        respond(out, 200, type, Files.readAllBytes(file), Map.of());
    }

    static JsonObject readObject(Path file) {
        try {
            return JsonParser.parseString(Files.readString(file)).getAsJsonObject();
        } catch (IOException | RuntimeException missing) {
            return new JsonObject();
        }
    }

    private static byte[] json(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    /** The request line and headers, up to the blank line; null at the end of the stream. */
    private static String readHead(InputStream in) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        int matched = 0;
        for (int b; (b = in.read()) >= 0; ) {
            head.write(b);
            matched = (b == '\r' || b == '\n') && "\r\n\r\n".charAt(matched) == b ? matched + 1 : b == '\r' ? 1 : 0;
            if (matched == 4) return head.toString(StandardCharsets.ISO_8859_1);
        }
        return null;
    }

    static void respond(OutputStream out, int status, String type, byte[] body, Map<String, String> extra)
            throws IOException {
        StringBuilder head = new StringBuilder("HTTP/1.1 ").append(status).append(status < 300 ? " OK" : " Error")
                .append("\r\nContent-Type: ").append(type)
                .append("\r\nContent-Length: ").append(body.length)
                .append("\r\nConnection: close\r\n");
        extra.forEach((k, v) -> head.append(k).append(": ").append(v).append("\r\n"));
        out.write(head.append("\r\n").toString().getBytes(StandardCharsets.ISO_8859_1));
        out.write(body);
        out.flush();
    }
}
