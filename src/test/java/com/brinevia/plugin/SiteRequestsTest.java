/*
 * Checks two parts of SiteRequests without a server. map turns a Gson object into plain Java
 * values that serialize back to the same JSON, with whole numbers kept whole. FriendsNews sends a
 * body again when the site answered 503.
 */
package com.brinevia.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.brinevia.core.Http;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParser;

import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;

class SiteRequestsTest {

    @Test
    void wholeNumbersGoBackOutWhole() {
        // Holds a small whole number, one past int range, a fraction, a nested array and object,
        // and a null.
        String json = "{\"id\":12,\"at\":1700000000123,\"price\":1.5,\"rows\":[3,{\"n\":-4}],\"none\":null}";
        Map<String, Object> map = SiteRequests.map(JsonParser.parseString(json).getAsJsonObject());
        // id must read 12, not 12.0 as a double would.
        assertEquals("12", String.valueOf(map.get("id")));
        // serializeNulls keeps "none":null, so the round trip can equal the input text exactly.
        assertEquals(json, new GsonBuilder().serializeNulls().create().toJson(map));
    }

    @Test
    void friendsNewsTheSiteCouldNotTakeIsSentAgain() throws Exception {
        LinkedBlockingQueue<String> posts = new LinkedBlockingQueue<>();
        AtomicInteger sent = new AtomicInteger();
        // The link queues each body and answers 503 to the first post and 200 to every later one.
        SiteRequests.Link site = new SiteRequests.Link() {
            public Http.Response post(String path, String json, int timeoutSeconds) {
                posts.add(json);
                return new Http.Response(sent.getAndIncrement() == 0 ? 503 : 200, "{}");
            }

            public void close() {
            }
        };
        FriendsNews news = new FriendsNews(site, Logger.getAnonymousLogger());
        news.start();
        news.heard(Map.of("kind", "friend", "from", "Alex"));
        try {
            // Two polls, each waiting up to 5 seconds, must get equal bodies: the refused one and
            // the same one sent again.
            assertEquals(posts.poll(5, TimeUnit.SECONDS), posts.poll(5, TimeUnit.SECONDS));
        } finally {
            news.stop();
        }
    }
}
