/*
 * Value record naming an item's look for rendering; the compact constructor normalises nulls and
 * bare model ids so every instance holds immutable lists and a namespaced id, and two factories
 * cover the plain and single-integer cases.
 */
package com.brinevia.render;

import java.util.List;

/**
 * An item's render identity. Components are carried as small friendly values
 * rather than opaque NBT:
 *
 * <ul><li>{@code model} — item model id, namespaced with "minecraft:" when bare</li>
 *     <li>{@code floats} — the custom_model_data floats</li>
 *     <li>{@code flags} — the custom_model_data booleans</li>
 *     <li>{@code strings} — the custom_model_data strings</li>
 *     <li>{@code colors} — the custom_model_data colors</li>
 *     <li>{@code dye} — dye tint rgb ({@code -1} = unset)</li>
 *     <li>{@code trim} / {@code trimMaterial} — armour trim pattern and
 *         material; null when absent</li>
 *     <li>{@code glint} — enchantment glint</li></ul>
 *
 * Null lists become empty immutable lists.
 */
public record ItemLook(String model, List<Float> floats, List<Boolean> flags,
                       List<String> strings, List<Integer> colors,
                       int dye, String trim, String trimMaterial, boolean glint) {
    public ItemLook {
        // List.copyOf makes an immutable copy and rejects null elements.
        floats = floats == null ? List.of() : List.copyOf(floats);
        flags = flags == null ? List.of() : List.copyOf(flags);
        strings = strings == null ? List.of() : List.copyOf(strings);
        colors = colors == null ? List.of() : List.copyOf(colors);
        // model must not be null; "stone" gets the default namespace prefix, while any id already
        // containing a colon is kept as given.
        if (!model.contains(":")) model = "minecraft:" + model;
    }

    public static ItemLook of(String model) {
        // dye -1 marks no dye; trim, trim material and glint are absent.
        return new ItemLook(model, null, null, null, null, -1, null, null, false);
    }

    /** Item with a single integer custom model data value, stored as one float. */
    public static ItemLook withLegacyModelData(String model, int cmd) {
        // The int becomes one float, so values beyond 16,777,216 in magnitude round to a nearby
        // float.
        return new ItemLook(model, List.of((float) cmd), null, null, null, -1, null, null, false);
    }
}
