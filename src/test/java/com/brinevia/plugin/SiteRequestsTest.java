package com.brinevia.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonParser;

import java.util.Map;

import org.junit.jupiter.api.Test;

class SiteRequestsTest {

    @Test
    void wholeNumbersGoBackOutWhole() {
        String json = "{\"id\":12,\"at\":1700000000123,\"price\":1.5,\"rows\":[3,{\"n\":-4}],\"none\":null}";
        Map<String, Object> map = SiteRequests.map(JsonParser.parseString(json).getAsJsonObject());
        assertEquals("12", String.valueOf(map.get("id")));
        assertEquals(json, new GsonBuilder().serializeNulls().create().toJson(map));
    }
}
