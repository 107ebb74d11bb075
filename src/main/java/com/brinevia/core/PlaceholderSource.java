/*
 * A source of placeholder values about this server (PlaceholderAPI through PlaceholderBridge), and
 * the JSON body that carries them to /api/ingest/placeholders: {"values":{"<placeholder>":"<value>"}}
 * in the order resolve gave them.
 */
package com.brinevia.core;

import java.util.List;
import java.util.Map;

public interface PlaceholderSource {

    /** Whether placeholders can be resolved right now. */
    boolean isAvailable();

    /** Each placeholder that resolved, mapped to its value; the ones that didn't are left out. */
    Map<String, String> resolve(List<String> placeholders);

    static String json(Map<String, String> values) {
        StringBuilder out = new StringBuilder("{\"values\":{");
        boolean first = true;
        for (Map.Entry<String, String> e : values.entrySet()) {
            if (!first) out.append(',');
            first = false;
            // A null value is written as JSON null rather than the word "null".
            out.append('"').append(Feeds.escape(e.getKey())).append("\":")
                    .append(e.getValue() == null ? "null" : "\"" + Feeds.escape(e.getValue()) + "\"");
        }
        return out.append("}}").toString();
    }
}
