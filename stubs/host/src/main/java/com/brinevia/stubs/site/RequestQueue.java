// Stand-in for the BrineVia site's request queue: the named requests it makes of a server.
package com.brinevia.stubs.site;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The site's end of the relay. The plug-in polls with POST {@link #PATH}
 * {"answers":[{"id":…,"answer":{…}}]} and is answered {"requests":[{"id":…,"name":…,"body":{…}}]},
 * held open up to {@link #HOLD_MS} until a request is waiting.
 *
 * Requests are the lines of requests.jsonl, {"name":"chat.recent","body":{…}} with an optional
 * "id" (else "r" and the line number), each given out once a run and never again once answered.
 * Answers are appended to answers.jsonl as {"id":…,"name":…,"answer":{…}}.
 */
final class RequestQueue {

    static final String PATH = "/api/ingest/requests";

    /** How long a poll is held while nothing is waiting. */
    static final long HOLD_MS = 25_000;

    private final Path requests;
    private final Path answers;
    /** Ids given out this run, with their names; answered ones are read from answers.jsonl. */
    private final Map<String, String> given = new ConcurrentHashMap<>();
    private final Set<String> answered = ConcurrentHashMap.newKeySet();
    private boolean readAnswers;

    RequestQueue(Path folder) {
        this.requests = folder.resolve("requests.jsonl");
        this.answers = folder.resolve("answers.jsonl");
    }

    /** Records the answers a poll carries, then gives out the waiting requests. */
    String poll(String body) throws IOException {
        JsonObject sent = JsonParser.parseString(body).getAsJsonObject();
        if (sent.has("answers")) {
            for (JsonElement element : sent.getAsJsonArray("answers")) {
                JsonObject answer = element.getAsJsonObject();
                String id = answer.get("id").getAsString();
                JsonObject line = new JsonObject();
                line.add("id", answer.get("id"));
                line.addProperty("name", given.getOrDefault(id, ""));
                line.add("answer", answer.get("answer"));
                answered.add(id);
                Files.writeString(answers, line + "\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            }
        }
        long until = System.currentTimeMillis() + HOLD_MS;
        JsonArray waiting = take();
        while (waiting.isEmpty() && System.currentTimeMillis() < until) {
            try {
                Thread.sleep(200);
            } catch (InterruptedException stopping) {
                Thread.currentThread().interrupt();
                break;
            }
            waiting = take();
        }
        JsonObject out = new JsonObject();
        out.add("requests", waiting);
        return out.toString();
    }

    /** The lines of requests.jsonl not yet given out or answered. */
    private synchronized JsonArray take() throws IOException {
        if (!readAnswers) {
            readAnswers = true;
            for (String line : lines(answers)) {
                try {
                    answered.add(JsonParser.parseString(line).getAsJsonObject().get("id").getAsString());
                } catch (RuntimeException unreadable) {
                    // not an answer line
                }
            }
        }
        JsonArray out = new JsonArray();
        List<String> lines = lines(requests);
        for (int i = 0; i < lines.size(); i++) {
            if (lines.get(i).isBlank()) continue;
            JsonObject request;
            try {
                request = JsonParser.parseString(lines.get(i)).getAsJsonObject();
            } catch (RuntimeException unreadable) {
                continue;
            }
            if (!request.has("id")) request.addProperty("id", "r" + (i + 1));
            String id = request.get("id").getAsString();
            if (given.containsKey(id) || answered.contains(id)) continue;
            String name = request.has("name") ? request.get("name").getAsString() : "";
            given.put(id, name);
            if (!request.has("body")) request.add("body", new JsonObject());
            out.add(request);
        }
        return out;
    }

    private static List<String> lines(Path file) throws IOException {
        return Files.exists(file) ? Files.readAllLines(file) : List.of();
    }
}
