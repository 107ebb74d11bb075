/*
 * Relays the site's named requests to the handlers this server offers. One virtual thread
 * long-polls POST PATH with the answers it has so far, {"answers":[{"id":…,"answer":{…}}]}; the
 * site holds the poll until it has requests, then answers {"requests":[{"id":…,"name":…,
 * "body":{…}}]}. Each request is handled in turn and its answer rides on the next poll, so answers
 * are dropped only once the site has taken them. An unknown name, a handler that throws and one
 * that answers null are answered {"ok":false,"why":…}. On an error the poll backs off, doubling
 * from one second up to a minute. stop ends the thread, closes the link and runs what alsoStop
 * was given.
 */
package com.brinevia.plugin;

import com.brinevia.core.Http;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Answers the site's requests, by name, with the handlers given.
 */
final class SiteRequests {

    /** The one path the relay polls. */
    static final String PATH = "/api/ingest/requests";

    /** The longest one poll may take; the site holds it for less. */
    static final int POLL_SECONDS = 60;

    /** The longest pause after failed polls. */
    static final long MOST_BACKOFF_MS = 60_000L;

    private static final Gson GSON = new Gson();

    /** How the relay reaches the site. */
    interface Link {
        Http.Response post(String path, String json, int timeoutSeconds) throws Exception;

        void close();
    }

    /** A link that posts to the site over HTTP with the ingest key. */
    static Link overHttp(Supplier<String> apiBase, String key) {
        return new Link() {
            @Override
            public Http.Response post(String path, String json, int timeoutSeconds) throws Exception {
                return Http.postJson(apiBase.get() + path, json, key, timeoutSeconds);
            }

            @Override
            public void close() {
                // each post stands alone: nothing is held open between them
            }
        };
    }

    /**
     * A JSON object as plain values: objects become maps, arrays lists, and numbers stay whole
     * (a Long) where they are whole, so ids and epoch millis go back out as they came.
     */
    static Map<String, Object> map(JsonObject object) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
            out.put(entry.getKey(), value(entry.getValue()));
        }
        return out;
    }

    private static Object value(JsonElement element) {
        if (element == null || element.isJsonNull()) return null;
        if (element.isJsonObject()) return map(element.getAsJsonObject());
        if (element.isJsonArray()) {
            List<Object> list = new ArrayList<>();
            for (JsonElement each : element.getAsJsonArray()) list.add(value(each));
            return list;
        }
        JsonPrimitive primitive = element.getAsJsonPrimitive();
        if (primitive.isBoolean()) return primitive.getAsBoolean();
        if (primitive.isString()) return primitive.getAsString();
        BigDecimal number = primitive.getAsBigDecimal();
        try {
            return number.longValueExact();
        } catch (ArithmeticException notWhole) {
            return number.doubleValue();
        }
    }

    private final Link link;
    private final Map<String, Function<Map<String, Object>, Map<String, Object>>> handlers;
    private final Logger log;
    private final List<Runnable> alsoStop = new CopyOnWriteArrayList<>();

    private volatile boolean stopped;
    private Thread thread;

    SiteRequests(Link link, Map<String, Function<Map<String, Object>, Map<String, Object>>> handlers, Logger log) {
        this.link = link;
        this.handlers = new LinkedHashMap<>(handlers);
        this.log = log;
    }

    synchronized void start() {
        thread = Thread.ofVirtual().name("BrineVia site requests").start(this::loop);
    }

    synchronized void stop() {
        stopped = true;
        if (thread != null) thread.interrupt();
        thread = null;
        link.close();
        for (Runnable also : alsoStop) {
            // one that throws must not keep the others running
            try { also.run(); } catch (RuntimeException ignored) { }
        }
    }

    /** Run when the relay stops. */
    void alsoStop(Runnable also) {
        alsoStop.add(also);
    }

    /** Whether a request of this name is answered. */
    boolean handles(String name) {
        return handlers.containsKey(name);
    }

    /** Whether any request whose name starts with {@code prefix} is answered. */
    boolean handlesAny(String prefix) {
        for (String name : handlers.keySet()) {
            if (name.startsWith(prefix)) return true;
        }
        return false;
    }

    private void loop() {
        JsonArray answers = new JsonArray();
        long backoff = 0;
        while (!stopped) {
            try {
                JsonObject poll = new JsonObject();
                poll.add("answers", answers);
                Http.Response response = link.post(PATH, GSON.toJson(poll), POLL_SECONDS);
                if (response.status >= 300) throw new IOException("HTTP " + response.status);
                // the site has the answers now
                answers = new JsonArray();
                backoff = 0;
                JsonObject body = JsonParser.parseString(response.body).getAsJsonObject();
                if (!body.has("requests") || !body.get("requests").isJsonArray()) continue;
                for (JsonElement request : body.getAsJsonArray("requests")) {
                    if (stopped) return;
                    if (request.isJsonObject()) answers.add(answer(request.getAsJsonObject()));
                }
            } catch (InterruptedException stopping) {
                return;
            } catch (Exception e) {
                // FINE, not WARNING: this repeats for as long as the site is away
                log.log(Level.FINE, "Couldn't reach the site for its requests", e);
                backoff = backoff == 0 ? 1_000L : Math.min(backoff * 2, MOST_BACKOFF_MS);
                try {
                    Thread.sleep(backoff);
                } catch (InterruptedException stopping) {
                    return;
                }
            }
        }
    }

    /** One request's answer, under the request's id. */
    private JsonObject answer(JsonObject request) {
        String name = request.has("name") && request.get("name").isJsonPrimitive()
                ? request.get("name").getAsString() : "";
        Map<String, Object> body = request.has("body") && request.get("body").isJsonObject()
                ? map(request.getAsJsonObject("body")) : new LinkedHashMap<>();
        Function<Map<String, Object>, Map<String, Object>> handler = handlers.get(name);
        Map<String, Object> result;
        if (handler == null) {
            result = Map.of("ok", false, "why", "unknown");
        } else {
            try {
                result = handler.apply(body);
            } catch (RuntimeException | LinkageError e) {
                log.log(Level.WARNING, "The site's request " + name + " failed", e);
                result = null;
            }
            if (result == null) result = Map.of("ok", false, "why", "failed");
        }
        JsonObject out = new JsonObject();
        out.add("id", request.get("id"));
        out.add("answer", GSON.toJsonTree(result));
        return out;
    }
}
