/*
 * Answers the site's requests for item pictures drawn from the server's assets: assets.picture
 * (one item), assets.pictures (several at once, up to MOST) and assets.items (the items the
 * packs define). Every answer carries the assets' version, so the site can key what it keeps by
 * it. A malformed request is answered {"ok":false,"why":…} as the other site requests are.
 */
package com.brinevia.plugin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

/**
 * Item pictures for the site, as base64 PNGs.
 */
final class ItemPictures {

    /** The size drawn when the request names none. */
    static final int SIZE = 64;
    /** The largest size drawn. */
    static final int MOST_SIZE = 512;
    /** The most pictures one request asks for. */
    static final int MOST = 100;

    private final LookRenderer renderer;
    private final Supplier<String> version;

    ItemPictures(LookRenderer renderer, Supplier<String> version) {
        this.renderer = renderer;
        this.version = version;
    }

    /**
     * One item: {id, size?, outline?, dye?} gives {ok, version, id, png}; a picture that can't be
     * drawn gives why "not-drawn".
     */
    Map<String, Object> picture(Map<String, Object> body) {
        if (!(body.get("id") instanceof String id) || id.isBlank()) return Map.of("ok", false, "why", "no-id");
        Integer size = size(body);
        if (size == null) return Map.of("ok", false, "why", "bad-size");
        if (body.containsKey("dye") && !(body.get("dye") instanceof Long)) return Map.of("ok", false, "why", "bad-dye");
        int dye = body.get("dye") instanceof Long d ? d.intValue() : -1;
        String png = LookRenderer.base64(renderer.picture(id, size, outline(body), dye));
        if (png == null) return Map.of("ok", false, "why", "not-drawn");
        return Map.of("ok", true, "version", version.get(), "id", id, "png", png);
    }

    /**
     * Several items: {ids, size?, outline?} gives {ok, version, pictures: {id: png}}; an item
     * that can't be drawn is left out.
     */
    Map<String, Object> pictures(Map<String, Object> body) {
        if (!(body.get("ids") instanceof List<?> ids)) return Map.of("ok", false, "why", "no-ids");
        if (ids.size() > MOST) return Map.of("ok", false, "why", "too-many");
        Integer size = size(body);
        if (size == null) return Map.of("ok", false, "why", "bad-size");
        boolean outline = outline(body);
        Map<String, Object> out = new LinkedHashMap<>();
        for (Object id : ids) {
            if (!(id instanceof String s) || out.containsKey(s)) continue;
            String png = LookRenderer.base64(renderer.picture(s, size, outline));
            if (png != null) out.put(s, png);
        }
        return Map.of("ok", true, "version", version.get(), "pictures", out);
    }

    /** The items the packs define: {ok, version, items}. */
    Map<String, Object> items(Map<String, Object> body) {
        return Map.of("ok", true, "version", version.get(), "items", new ArrayList<>(renderer.packItems()));
    }

    /** The size asked for, SIZE when none; null when it isn't a whole number from 1 to MOST_SIZE. */
    private static Integer size(Map<String, Object> body) {
        Object size = body.get("size");
        if (size == null) return SIZE;
        return size instanceof Long n && n >= 1 && n <= MOST_SIZE ? n.intValue() : null;
    }

    /** Outlined unless the request says false. */
    private static boolean outline(Map<String, Object> body) {
        return !Boolean.FALSE.equals(body.get("outline"));
    }
}
