/*
 * Wraps Gson reads of a JSON text so that every failure gives null or an empty list instead of an
 * exception. Empty input, malformed text, a root that is not an object, a missing key and a value
 * of the wrong type are all such failures. string and stringArray parse the text again on every
 * call, so callers reading many keys may prefer object followed by number.
 */
package com.brinevia.core;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

public final class Json {

    private Json() {}

    public static JsonObject object(String json) {
        if (json == null || json.isEmpty()) {
            return null;
        }
        try {
            JsonElement el = JsonParser.parseString(json);
            return (el != null && el.isJsonObject()) ? el.getAsJsonObject() : null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Only primitive, non-empty elements are kept, so numbers and booleans appear in their string
     * form while nested objects, arrays and JSON nulls are skipped.
     */
    public static List<String> stringArray(String json, String key) {
        List<String> out = new ArrayList<String>();
        JsonObject obj = object(json);
        if (obj == null) {
            return out;
        }
        JsonElement el = obj.get(key);
        if (el == null || !el.isJsonArray()) {
            return out;
        }
        JsonArray arr = el.getAsJsonArray();
        for (int i = 0; i < arr.size(); i++) {
            JsonElement x = arr.get(i);
            if (x != null && x.isJsonPrimitive()) {
                String s = x.getAsString();
                if (!s.isEmpty()) {
                    out.add(s);
                }
            }
        }
        return out;
    }

    public static String string(String json, String key) {
        JsonObject obj = object(json);
        if (obj == null) {
            return null;
        }
        JsonElement el = obj.get(key);
        if (el == null || !el.isJsonPrimitive()) {
            return null;
        }
        String s = el.getAsString();
        // An empty string is treated the same as an absent key.
        return s.isEmpty() ? null : s;
    }

    /**
     * Every path element except the last must name an object. number(root, "a", "b") reads
     * root.a.b, and an empty path gives null.
     */
    public static Long number(JsonObject root, String... path) {
        JsonObject at = root;
        for (int i = 0; i < path.length - 1; i++) {
            if (at == null) {
                return null;
            }
            JsonElement next = at.get(path[i]);
            at = (next != null && next.isJsonObject()) ? next.getAsJsonObject() : null;
        }
        if (at == null || path.length == 0) {
            return null;
        }
        JsonElement leaf = at.get(path[path.length - 1]);
        if (leaf == null || !leaf.isJsonPrimitive()) {
            return null;
        }
        try {
            return leaf.getAsLong();
        } catch (NumberFormatException nonNumeric) {
            return null;
        }
    }
}
