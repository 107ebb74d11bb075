package com.brinevia.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.brinevia.core.Http;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;

class SiteRequestsTest {

    @Test
    void wholeNumbersGoBackOutWhole() {
        String json = "{\"id\":12,\"at\":1700000000123,\"price\":1.5,\"rows\":[3,{\"n\":-4}],\"none\":null}";
        Map<String, Object> map = SiteRequests.map(JsonParser.parseString(json).getAsJsonObject());
        assertEquals("12", String.valueOf(map.get("id")));
        assertEquals(json, new GsonBuilder().serializeNulls().create().toJson(map));
    }

    @Test
    void anUnknownRequestIsAnsweredNotOk() throws Exception {
        BlockingQueue<String> polls = new LinkedBlockingQueue<>();
        SiteRequests.Link link = new SiteRequests.Link() {
            @Override
            public Http.Response post(String path, String json, int timeoutSeconds) throws Exception {
                polls.add(json);
                if (polls.size() == 1) {
                    return new Http.Response(200, "{\"requests\":[{\"id\":\"a\",\"name\":\"no.such\",\"body\":{}}]}");
                }
                Thread.sleep(60_000);
                return new Http.Response(200, "{}");
            }

            @Override
            public void close() {
            }
        };
        SiteRequests relay = new SiteRequests(link, Map.of("known", body -> Map.of("ok", true)),
                Logger.getLogger("test"));
        relay.start();
        try {
            assertNotNull(polls.poll(30, TimeUnit.SECONDS));
            JsonObject answer = JsonParser.parseString(polls.poll(30, TimeUnit.SECONDS)).getAsJsonObject()
                    .getAsJsonArray("answers").get(0).getAsJsonObject();
            assertEquals("a", answer.get("id").getAsString());
            assertFalse(answer.getAsJsonObject("answer").get("ok").getAsBoolean());
            assertEquals("unknown", answer.getAsJsonObject("answer").get("why").getAsString());
        } finally {
            relay.stop();
        }
    }
}
