/*
 * The plug-in's requests to its site: a GET, and a POST of a JSON body. The ingest key travels in
 * the X-Brinevia-Key header. Any answer the site gives, 2xx or not, comes back as a Response; only
 * a failure to reach the site throws. One client is shared by every call.
 */
package com.brinevia.core;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

public final class Http {

    private Http() {}

    private static final HttpClient CLIENT = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10)).build();

    /** The site's answer: its HTTP status and its body as text. */
    public static final class Response {
        public final int status;
        public final String body;

        public Response(int status, String body) {
            this.status = status;
            this.body = body;
        }
    }

    public static Response get(String url, String key, int timeoutSeconds)
            throws IOException, InterruptedException {
        return send(request(url, key, timeoutSeconds).GET());
    }

    public static Response postJson(String url, String json, String key, int timeoutSeconds)
            throws IOException, InterruptedException {
        return send(request(url, key, timeoutSeconds)
                .header("Content-Type", "application/json; charset=utf-8")
                .POST(HttpRequest.BodyPublishers.ofString(json, StandardCharsets.UTF_8)));
    }

    /** The timeout covers the whole request, not only the connect. A null key is sent as "". */
    private static HttpRequest.Builder request(String url, String key, int timeoutSeconds) {
        return HttpRequest.newBuilder(URI.create(url))
                .timeout(Duration.ofSeconds(timeoutSeconds))
                .header("X-Brinevia-Key", key == null ? "" : key);
    }

    private static Response send(HttpRequest.Builder request) throws IOException, InterruptedException {
        HttpResponse<String> r = CLIENT.send(request.build(),
                HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        return new Response(r.statusCode(), r.body());
    }
}
