/*
 * Http against a small server on 127.0.0.1: a refusal comes back as a status rather than an
 * exception, and only an unreachable site throws.
 */
package com.brinevia.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class HttpTest {

    private HttpServer server;
    private String base;

    @BeforeEach
    void start() throws IOException {
        // Port 0 lets the system pick a free port, which is read back after start to build the
        // base address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // answers with the method, the content type and the body it got; 401 without the key
        server.createContext("/api/ingest/", exchange -> {
            byte[] in = exchange.getRequestBody().readAllBytes();
            // Only the exact key in this header earns a 200; a wrong or absent one gets 401.
            boolean keyed = "ebk_right".equals(exchange.getRequestHeaders().getFirst("X-Brinevia-Key"));
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            byte[] out = (exchange.getRequestMethod() + " " + type + " " + new String(in, StandardCharsets.UTF_8))
                    .getBytes(StandardCharsets.UTF_8);
            // The body length must be sent with the headers before the body is written.
            exchange.sendResponseHeaders(keyed ? 200 : 401, out.length);
            exchange.getResponseBody().write(out);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @AfterEach
    void stop() {
        server.stop(0);
    }

    @Test
    void aRefusalIsAStatusAndAnUnreachableSiteThrows() throws Exception {
        // A wrong key comes back as a 401 status on the result rather than as an exception.
        assertEquals(401, Http.get(base + "/api/ingest/pull", "ebk_wrong", 5).status);
        // A null key also ends in 401, and the post still completes without throwing.
        assertEquals(401, Http.postJson(base + "/api/ingest/status", "{}", null, 5).status);
        int port = server.getAddress().getPort();
        // Once the server is stopped nothing listens on the port, so the next get cannot connect
        // and must throw IOException.
        server.stop(0);
        assertThrows(IOException.class, () -> Http.get("http://127.0.0.1:" + port + "/api/ingest/pull", "k", 5));
    }
}
