/*
 * Turns every .bbmodel file under a folder into a Model that holds JSON geometry, texture name,
 * embedded PNG bytes, an optional seat point and parsed keyframe animations. read walks the folder
 * and hands each file to one, which indexes elements and groups by UUID, then recursively walks
 * the outliner with walk and addCube to fill a single root part. While walking, walk records each
 * kept group's UUID against its name path from the root. Model.posed later uses that map to find a
 * bone by an animator's UUID, samples its channels with sample, and offsets the pose of a deep
 * copy. layers collects the rest geometry of many models into one sorted map.
 */
package com.brinevia.render;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.BiConsumer;
import java.util.stream.Stream;

/**
 * Reads Blockbench <b>.bbmodel</b> files directly and turns each into one geometry layer
 * (MAIN) built from the model's own outliner hierarchy, together with its embedded texture,
 * an optional seat point and the model's keyframe animations.
 */
public final class Blueprints {
    private static final int PLAIN_CUBE = 15;

    private Blueprints() {}

    /**
     * A parsed model: the main layer's geometry, its texture name (no extension), the
     * embedded PNG bytes (null when none was embedded), the optional seat point (the
     * "mount" group's origin), the model's animations and, per outliner group UUID, the
     * name path of the bone it produced.
     */
    public record Model(String key, String texture, byte[] png, JsonObject geometry,
                        float[] seat, Map<String, Animation> animations,
                        Map<String, List<String>> bonePaths) {
        /**
         * Convenience form with no animations and no bone paths, so posed returns null for every
         * animation name.
         */
        public Model(String key, String texture, byte[] png, JsonObject geometry, float[] seat) {
            this(key, texture, png, geometry, seat, Map.of(), Map.of());
        }

        /**
         * The model posed at an instant of one animation: a deep copy of the rest geometry
         * with each animated bone's pose offset by the sampled rotation (degrees), position
         * and scale.
         *
         * @param animation the animation name
         * @param seconds   the pose instant; looping clips wrap at their length
         * @return the posed geometry, or null if the animation is unknown
         */
        public JsonObject posed(String animation, double seconds) {
            Animation a = animations.get(animation);
            if (a == null) return null;
            // Looping clips wrap in whole microseconds with floorMod so negative times wrap
            // forward too: length 2.0 and seconds 5.3 give 5300000 mod 2000000, i.e. 1.3, and
            // seconds -0.5 give 1.5. With length 0 or no loop the time is used as is and sample
            // clamps it.
            double t = (a.length() > 0 && a.loop())
                    ? Math.floorMod((long) Math.floor(seconds * 1e6),
                                    Math.round(a.length() * 1e6)) / 1e6
                    : seconds;
            // Work on a deep copy so the rest geometry stays unposed for later calls.
            JsonObject out = geometry.deepCopy();
            // Animator keys are looked up in bonePaths, which walk fills with group UUIDs, so
            // animators for groups that were dropped or never emitted are skipped.
            for (Map.Entry<String, Map<String, List<Key>>> bone : a.bones().entrySet()) {
                List<String> path = bonePaths.get(bone.getKey());
                if (path == null) continue;                       // bone not exported
                JsonObject part = out.getAsJsonObject("root");
                for (String k : path) {                           // name path → exported part
                    JsonObject kids = part.getAsJsonObject("children");
                    part = kids != null && kids.has(k) ? kids.getAsJsonObject(k) : null;
                    if (part == null) break;
                }
                if (part == null) continue;
                JsonArray pose = part.getAsJsonArray("pose");     // [T*3, R*3, S*3]
                float[] rot = Blueprints.sample(bone.getValue().get("rotation"), t);
                float[] pos = Blueprints.sample(bone.getValue().get("position"), t);
                float[] scale = Blueprints.sample(bone.getValue().get("scale"), t);
                // Rotation is added in radians with Y and Z negated, and position with X and Y
                // negated, on top of the rest pose that part built.
                if (rot != null) {
                    add(pose, 3, (float) Math.toRadians(rot[0]));
                    add(pose, 4, (float) Math.toRadians(-rot[1]));
                    add(pose, 5, (float) Math.toRadians(-rot[2]));
                }
                if (pos != null) {
                    add(pose, 0, -pos[0]);
                    add(pose, 1, -pos[1]);
                    add(pose, 2, pos[2]);
                }
                // Scale multiplies, unlike rotation and position, so the rest scale of 1 becomes
                // the sampled value.
                if (scale != null)
                    for (int i = 0; i < 3; i++)
                        pose.set(6 + i, new JsonPrimitive(pose.get(6 + i).getAsFloat() * scale[i]));
            }
            return out;
        }

        /**
         * Reads, changes and writes back one pose slot, since the JsonArray holds immutable
         * primitives.
         */
        private static void add(JsonArray pose, int i, float by) {
            pose.set(i, new JsonPrimitive(pose.get(i).getAsFloat() + by));
        }
    }

    /** A bbmodel animation: per outliner bone, per channel, sorted keys. */
    public record Animation(double length, boolean loop, Map<String, Map<String, List<Key>>> bones) {}

    /** One keyframe: its time, the values entering and leaving it, and its interpolation. */
    public record Key(double time, float[] in, float[] out, String interpolation) {}

    /**
     * Evaluate one channel's keyframes at time t: clamped at the ends, held on "step",
     * Catmull-Rom when either neighbouring key is "catmullrom", linear otherwise.
     */
    static float[] sample(List<Key> keys, double t) {
        // A channel with no keys yields null, which posed treats as "leave this part of the pose
        // alone".
        if (keys == null || keys.isEmpty()) return null;
        if (t <= keys.getFirst().time()) return keys.getFirst().in();
        if (t >= keys.getLast().time()) return keys.getLast().out();
        // Both end checks above ensure first.time < t < last.time here, so this scan always stops
        // before the last key and b.time() is strictly greater than a.time(), keeping the division
        // nonzero even with duplicate times.
        int i = 0;
        while (keys.get(i + 1).time() <= t) i++;
        Key a = keys.get(i), b = keys.get(i + 1);
        // s is the fraction of the way from a to b: keys at 0 and 1 with values 0 and 10 give s =
        // 0.25 at t = 0.25, and linear output 2.5.
        double s = (t - a.time()) / (b.time() - a.time());
        if ("step".equals(a.interpolation())) return a.out();     // hold until the next key
        float[] out = new float[3];
        // Either end being smooth makes the whole segment smooth.
        boolean smooth = "catmullrom".equals(a.interpolation()) || "catmullrom".equals(b.interpolation());
        // At the ends the missing neighbour is replaced by the segment's own endpoint, so the
        // curve still runs from v1 at s = 0 to v2 at s = 1.
        float[] p0 = i > 0 ? keys.get(i - 1).out() : a.out();
        float[] p3 = i + 2 < keys.size() ? keys.get(i + 2).in() : b.in();
        for (int c = 0; c < 3; c++) {
            double v1 = a.out()[c], v2 = b.in()[c];
            if (!smooth)
                out[c] = (float) (v1 + (v2 - v1) * s);
            else {
                double v0 = p0[c], v3 = p3[c], s2 = s * s, s3 = s2 * s;
                // Catmull-Rom basis: passes through v1 and v2, tangents from neighbours.
                out[c] = (float) (0.5 * ((2 * v1) + (-v0 + v2) * s + (2 * v0 - 5 * v1 + 4 * v2 - v3) * s2
                        + (-v0 + 3 * v1 - 3 * v2 + v3) * s3));
            }
        }
        return out;
    }

    /**
     * Read every .bbmodel under dir; a file that fails to read is passed to the callback
     * and skipped.  Files are sorted for a deterministic order.
     */
    public static List<Model> read(Path dir, BiConsumer<Path, Exception> onError) {
        // Errors never stop the scan; a missing folder simply yields an empty list.
        List<Model> out = new ArrayList<>();
        if (!Files.isDirectory(dir)) return out;
        try (Stream<Path> files = Files.walk(dir)) {
            // Files.walk descends into subfolders, and sorting by path keeps the result order
            // stable across runs.
            for (Path f : files.filter(p -> p.getFileName().toString().endsWith(".bbmodel"))
                    .sorted().toList()) {
                try {
                    Model m = one(f);
                    // A null model comes from a name that sanitizes to nothing and is dropped
                    // without reaching onError.
                    if (m != null) out.add(m);
                } catch (Exception e) {
                    onError.accept(f, e);
                }
            }
        } catch (IOException e) {
            onError.accept(dir, e);
        }
        return out;
    }

    /** Parse one .bbmodel: key, embedded texture PNG, main geometry, seat point, animations. */
    static Model one(Path file) throws IOException {
        // Any parse or cast failure here escapes as an exception, which read reports through its
        // callback.
        JsonObject bb = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject();
        String name = bb.has("name") && bb.get("name").isJsonPrimitive()
                ? bb.get("name").getAsString() : file.getFileName().toString().replaceFirst("\\.bbmodel$", "");
        // The key keeps only a-z, 0-9 and _: "My Dragon!" becomes "my_dragon_" and then
        // "my_dragon" once one leading or trailing underscore is stripped; a name of only symbols
        // becomes empty and the file is skipped.
        name = name.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_]+", "_").replaceAll("^_|_$", "");
        if (name.isEmpty()) return null;
        JsonObject res = bb.has("resolution") ? bb.getAsJsonObject("resolution") : new JsonObject();
        // The texture size defaults to 16 by 16 when the resolution block or either field is
        // missing.
        int tw = res.has("width") ? res.get("width").getAsInt() : 16;
        int th = res.has("height") ? res.get("height").getAsInt() : 16;

        Map<String, JsonObject> elements = new HashMap<>();
        for (JsonElement e : arr(bb, "elements")) {
            JsonObject o = e.getAsJsonObject();
            if (o.has("uuid")) elements.put(o.get("uuid").getAsString(), o);
        }
        Map<String, JsonObject> groups = new HashMap<>();
        for (JsonElement g : arr(bb, "groups")) {
            JsonObject o = g.getAsJsonObject();
            if (o.has("uuid")) groups.put(o.get("uuid").getAsString(), o);
        }

        // Every outliner tree builds into the single MAIN root.
        JsonObject root = part(new float[]{0f, -FEET, 0f}, new float[]{0f, 0f, 0f});
        JsonObject children = root.getAsJsonObject("children");
        // n is a running counter over outliner nodes, threaded through walk to make fallback names
        // like "bone7" and "turn7".
        int n = 0;
        Map<String, List<String>> paths = new HashMap<>();
        for (JsonElement node : arr(bb, "outliner"))
            n = walk(node, elements, groups, root, children,
                    new float[]{0f, 0f, 0f}, n, List.of(), paths);

        String texture = "";
        byte[] png = null;
        // Textures are scanned in order; the loop stops at the first one with a name, so the PNG
        // kept is the last decodable data URI seen up to and including that texture.
        for (JsonElement t : arr(bb, "textures")) {
            JsonObject o = t.getAsJsonObject();
            if (o.has("source") && o.get("source").isJsonPrimitive()) {   // embedded data URI
                String src = o.get("source").getAsString();
                int comma = src.indexOf(',');
                if (src.startsWith("data:image") && comma > 0)
                    try { png = Base64.getDecoder().decode(src.substring(comma + 1)); }
                    catch (IllegalArgumentException ignored) {}
            }
            if (o.has("name")) {
                texture = o.get("name").getAsString()
                        .replaceFirst("\\.png$", "").toLowerCase(Locale.ROOT)
                        .replaceAll("[^a-z0-9_/-]+", "_");
                break;
            }
        }

        JsonObject geometry = new JsonObject();
        JsonArray tex = new JsonArray();
        tex.add(tw);
        tex.add(th);
        geometry.add("tex", tex);
        geometry.add("root", root);
        // The seat and animations are read from the raw JSON separately from the geometry walk;
        // only paths ties animations to the emitted bones.
        return new Model(name, texture, png, geometry, seat(bb, groups), animations(bb), paths);
    }

    // ── the outliner walk: rig tree + main-layer cubes ─────────────────────────

    // Group name prefixes whose direct cubes are left out of the MAIN layer.
    private static final String[] HIDDEN_TAGS = {"b_", "ob_", "p_", "ih_", "ir_", "il_",
            "g_", "tag_", "l_", "seg_", "segf_", "tl_", "tlf_", "phead_", "prarm_",
            "plarm_", "pbody_", "prleg_", "plleg_",
            "limb["};

    /**
     * The root part is built with origin Y of -FEET, which part flips to a pose Y of +24.
     */
    private static final float FEET = 24f;   // ground lift applied to the root

    /** A hidden group: "hitbox", "mount" or a name starting with one of HIDDEN_TAGS. */
    private static boolean reserved(JsonObject bone) {
        // A missing or non-string name counts as empty and so never matches.
        String name = bone.has("name") && bone.get("name").isJsonPrimitive()
                ? bone.get("name").getAsString().toLowerCase(Locale.ROOT).strip() : "";
        if (name.equals("hitbox") || name.equals("mount")) return true;
        // Matching is by prefix on the lower-cased, stripped name, so "Hitbox " matches but
        // "my_hitbox" does not.
        for (String tag : HIDDEN_TAGS) if (name.startsWith(tag)) return true;
        return false;
    }

    /**
     * Descend one outliner node beneath parent (pivot at): a group becomes a bone (origin
     * rebased to the parent); a uuid string draws its element's cube into parent.  paths
     * maps each emitted bone's group UUID to its name path from the root.
     */
    private static int walk(JsonElement node, Map<String, JsonObject> elements,
                            Map<String, JsonObject> groups, JsonObject parent, JsonObject into,
                            float[] at, int n, List<String> path, Map<String, List<String>> paths) {
        // A string node is an element UUID: its cube goes into parent and it takes one count, even
        // when the UUID is unknown.
        if (node.isJsonPrimitive()) {
            JsonObject el = elements.get(node.getAsString());
            if (el != null) addCube(el, parent, into, at, n);
            return n + 1;
        }
        JsonObject g = node.getAsJsonObject();
        // The outliner node carries the children, but origin, rotation and name come from the
        // matching groups entry when there is one.
        JsonObject def = g.has("uuid") && groups.containsKey(g.get("uuid").getAsString())
                ? groups.get(g.get("uuid").getAsString()) : g;
        float[] origin = vec(def, "origin");
        float[] rot = vec(def, "rotation");
        // The bone's origin is made relative to the enclosing pivot: a group at Y 12 under a
        // parent at Y 8 sits 4 up, which part stores as pose Y -4.
        JsonObject bone = part(new float[]{origin[0] - at[0], origin[1] - at[1], origin[2] - at[2]}, rot);
        // Duplicate names among siblings get suffixes via unique, so the name path stays
        // unambiguous for posed.
        String key = unique(into, def.has("name") ? def.get("name").getAsString() : "bone" + n);
        List<String> here = new ArrayList<>(path);
        here.add(key);
        String uuid = g.has("uuid") ? g.get("uuid").getAsString() : null;
        int i = n;
        JsonObject kids = bone.getAsJsonObject("children");
        boolean hidden = reserved(def);
        for (JsonElement c : arr(g, "children")) {
            // A hidden group skips its own cubes but still descends into subgroups.
            if (hidden && c.isJsonPrimitive()) { i++; continue; }
            // Children use this group's absolute origin as their pivot and its path as their
            // prefix.
            i = walk(c, elements, groups, bone, kids, origin, i, here, paths);
        }
        // Only bones with cubes or children are kept.
        if (!bone.getAsJsonArray("cubes").isEmpty() || !kids.entrySet().isEmpty()) {
            into.add(key, bone);
            // Paths are recorded only after the subtree is built and only for kept bones, so posed
            // never resolves a path that is not in the geometry.
            if (uuid != null) paths.put(uuid, here);
        }
        return i + 1;
    }

    private static void addCube(JsonObject el, JsonObject parent, JsonObject into, float[] at, int n) {
        // Elements flagged invisible or not for export contribute nothing, though walk still
        // counted them.
        if (el.has("visibility") && !el.get("visibility").getAsBoolean()) return;
        if (el.has("export") && !el.get("export").getAsBoolean()) return;

        float[] from = vec(el, "from"), to = vec(el, "to"), rot = vec(el, "rotation");
        float grow = el.has("inflate") ? el.get("inflate").getAsFloat() : 0f;

        // A rotated element gets its own bone pivoting at the element's origin.
        boolean turned = Math.abs(rot[0]) > 1e-6 || Math.abs(rot[1]) > 1e-6
                || Math.abs(rot[2]) > 1e-6;
        JsonObject holder = parent;
        float[] pivot = at;
        if (turned) {
            float[] origin = vec(el, "origin");
            // The extra bone is named "turn" plus the counter and pivots at the element origin,
            // made relative to the current pivot like a group.
            JsonObject bone = part(new float[]{origin[0] - at[0], origin[1] - at[1], origin[2] - at[2]}, rot);
            into.add(unique(into, "turn" + n), bone);
            holder = bone;
            pivot = origin;
        }
        float x = from[0] - pivot[0];
        // Y is flipped and taken from the top face: from Y 0 to Y 8 at pivot 0 gives y = -8 with h
        // = 8.
        float y = -(to[1] - pivot[1]);
        float z = from[2] - pivot[2];
        float w = to[0] - from[0], h = to[1] - from[1], d = to[2] - from[2];

        JsonArray cube = new JsonArray();
        // The cube array is a fixed sequence: UV offset (2), position (3), size (3), inflate on
        // each axis (3), then 0, 1 and 1, then the face mask and, when faces exist, 24 UV floats.
        float[] uvOffset = vec(el, "uv_offset");
        cube.add(uvOffset[0]);
        cube.add(uvOffset[1]);
        cube.add(x); cube.add(y); cube.add(z);
        cube.add(w); cube.add(h); cube.add(d);
        cube.add(grow); cube.add(grow); cube.add(grow);
        cube.add(0);
        cube.add(1); cube.add(1);
        // Per-face UV rectangles in face order, with a bit mask of the faces that have one.
        JsonObject f = el.has("faces") && el.get("faces").isJsonObject()
                ? el.getAsJsonObject("faces") : null;
        String[] order = {"up", "down", "north", "south", "west", "east"};
        int mask = 0;
        JsonArray rects = new JsonArray();
        for (int b = 0; b < 6; b++) {
            float[] uv = faceUv(f, order[b]);
            // Bit b marks face order[b]: only up and north give 1 | 4 = 5.
            if (uv != null) mask |= 1 << b;
            for (float q : (uv == null ? new float[]{0, 0, 0, 0} : uv)) rects.add(q);
        }
        cube.add(mask);
        // Missing faces still fill four zeros so each rectangle stays at a fixed offset, but with
        // no faces object the rectangles are omitted entirely.
        if (f != null) for (JsonElement q : rects) cube.add(q);
        holder.getAsJsonArray("cubes").add(cube);
    }

    /** One face's UV as {u, v, w, h}, or null for a missing or empty face. */
    private static float[] faceUv(JsonObject faces, String name) {
        // Any face that is absent, not an object, without uv or with fewer than four numbers
        // counts as missing.
        if (faces == null || !faces.has(name) || !faces.get(name).isJsonObject()) return null;
        JsonObject f = faces.getAsJsonObject(name);
        if (!f.has("uv")) return null;
        JsonArray uv = f.getAsJsonArray("uv");
        if (uv.size() < 4) return null;
        float u1 = uv.get(0).getAsFloat(), v1 = uv.get(1).getAsFloat(),
              u2 = uv.get(2).getAsFloat(), v2 = uv.get(3).getAsFloat();
        if (u1 == u2 || v1 == v2) return null;           // zero-area face
        // Corners become origin plus size, keeping the sign: [8, 0, 0, 4] gives {8, 0, -8, 4}.
        return new float[]{u1, v1, u2 - u1, v2 - v1};
    }

    // ── the bbmodel's own animations ───────────────────────────────────────────

    /** Parse "animations" into sorted, channel-split key lists per animator. */
    private static Map<String, Animation> animations(JsonObject bb) {
        // Animations are keyed by name, so a later one with the same name replaces an earlier one.
        Map<String, Animation> out = new HashMap<>();
        for (JsonElement ae : arr(bb, "animations")) {
            if (!ae.isJsonObject()) continue;
            JsonObject a = ae.getAsJsonObject();
            if (!a.has("name")) continue;
            Map<String, Map<String, List<Key>>> bones = new HashMap<>();
            JsonObject animators = a.has("animators") && a.get("animators").isJsonObject()
                    ? a.getAsJsonObject("animators") : new JsonObject();
            for (Map.Entry<String, JsonElement> an : animators.entrySet()) {
                if (!an.getValue().isJsonObject()) continue;
                JsonObject animator = an.getValue().getAsJsonObject();
                Map<String, List<Key>> channels = new HashMap<>();
                for (JsonElement ke : arr(animator, "keyframes")) {
                    JsonObject k = ke.getAsJsonObject();
                    JsonArray points = arr(k, "data_points");
                    // Keyframes lacking points, a channel or a time are dropped rather than
                    // failing the file.
                    if (points.isEmpty() || !k.has("channel") || !k.has("time")) continue;
                    // With two data points the key is a jump, arriving at the first value and
                    // leaving from the second; with one both are the same.
                    float[] in = point(points.get(0));            // first point enters, last leaves
                    float[] outV = point(points.get(points.size() - 1));
                    String interp = k.has("interpolation") ? k.get("interpolation").getAsString() : "linear";
                    channels.computeIfAbsent(k.get("channel").getAsString(), c -> new ArrayList<>())
                            .add(new Key(k.get("time").getAsDouble(), in, outV, interp));
                }
                // sample relies on this ascending order; the sort is stable, so keys with equal
                // times keep file order.
                for (List<Key> keys : channels.values()) keys.sort(Comparator.comparingDouble(Key::time));
                // Animators with no usable keys are left out, so posed skips those bones.
                if (!channels.isEmpty()) bones.put(an.getKey(), channels);
            }
            double length = a.has("length") ? a.get("length").getAsDouble() : 0.0;
            // Only the exact string "loop" enables wrapping; any other value plays once and
            // clamps.
            boolean loop = a.has("loop") && "loop".equals(a.get("loop").getAsString());
            out.put(a.get("name").getAsString(), new Animation(length, loop, bones));
        }
        return out;
    }

    /** One data point's xyz; values that don't parse as numbers (molang) become zero. */
    private static float[] point(JsonElement e) {
        float[] v = new float[3];
        if (!e.isJsonObject()) return v;
        JsonObject o = e.getAsJsonObject();
        String[] axes = {"x", "y", "z"};
        for (int i = 0; i < 3; i++) if (o.has(axes[i])) {
            // Values are read as strings and parsed: "1.5" gives 1.5, while any expression that
            // fails to parse becomes 0.
            try { v[i] = Float.parseFloat(o.get(axes[i]).getAsString().trim()); }
            catch (NumberFormatException molang) { v[i] = 0f; }
        }
        return v;
    }

    /**
     * The pose is nine floats, translation, rotation in radians, then scale set to 1, with origin
     * Y negated: a relative origin of (2, 6, 0) gives translation (2, -6, 0).
     */
    private static JsonObject part(float[] origin, float[] rot) {
        JsonObject p = new JsonObject();
        JsonArray pose = new JsonArray();
        pose.add(origin[0]);
        pose.add(-origin[1]);
        pose.add(origin[2]);
        pose.add((float) Math.toRadians(-rot[0]));  // X and Z rotations are negated,
        pose.add((float) Math.toRadians(rot[1]));   // Y is kept
        pose.add((float) Math.toRadians(-rot[2]));
        pose.add(1);
        pose.add(1);
        pose.add(1);
        p.add("pose", pose);
        p.add("cubes", new JsonArray());
        p.add("children", new JsonObject());
        return p;
    }

    /**
     * Appends _2, _3 and so on until free: with "arm" and "arm_2" taken, the result is "arm_3"; a
     * null or blank name starts from "bone".
     */
    private static String unique(JsonObject in, String name) {
        String base = name == null || name.isBlank() ? "bone" : name;
        String key = base;
        int i = 2;
        while (in.has(key)) key = base + "_" + i++;
        return key;
    }

    private static JsonArray arr(JsonObject o, String key) {
        // A missing or non-array key yields a fresh empty array, so callers can loop without
        // checks.
        return o.has(key) && o.get(key).isJsonArray() ? o.getAsJsonArray(key) : new JsonArray();
    }

    /**
     * The seat point: the origin of the first group named "mount", searched breadth-first
     * through the outliner, with Y measured up from the feet.  Null if there is none.
     */
    private static float[] seat(JsonObject bb, Map<String, JsonObject> groups) {
        // Breadth-first, so a shallower "mount" wins over a deeper one that comes earlier in the
        // file.
        ArrayDeque<JsonElement> todo = new ArrayDeque<>();
        for (JsonElement e : arr(bb, "outliner")) todo.add(e);
        while (!todo.isEmpty()) {
            JsonElement e = todo.poll();
            if (!e.isJsonObject()) continue;                       // element uuid leaf
            JsonObject g = e.getAsJsonObject();
            JsonObject def = g.has("uuid") && groups.containsKey(g.get("uuid").getAsString())
                    ? groups.get(g.get("uuid").getAsString()) : g;
            String name = def.has("name") && def.get("name").isJsonPrimitive()
                    ? def.get("name").getAsString().toLowerCase(Locale.ROOT).strip() : "";
            if (name.equals("mount")) {
                float[] o = vec(def, "origin");
                // Y is FEET minus the origin Y: an origin at Y 10 gives 14.
                return new float[]{o[0], FEET - o[1], o[2]};
            }
            // Children are taken from the outliner node, not the groups entry, matching how walk
            // descends.
            for (JsonElement c : arr(g, "children")) todo.add(c);
        }
        return null;
    }

    private static float[] vec(JsonObject o, String key) {
        float[] v = new float[3];
        if (o.has(key) && o.get(key).isJsonArray()) {
            JsonArray a = o.getAsJsonArray(key);
            // Missing or short arrays leave the remaining axes at zero.
            for (int i = 0; i < 3 && i < a.size(); i++) v[i] = a.get(i).getAsFloat();
        }
        return v;
    }

    /** Geometry entries keyed "modelengine:&lt;key&gt;#main", one per model. */
    public static Map<String, JsonObject> layers(List<Model> models) {
        // Two models with the same key map to one entry; the later one in the list wins.
        Map<String, JsonObject> out = new TreeMap<>();   // sorted: deterministic order
        for (Model m : models)
            out.put("modelengine:" + m.key() + "#main", m.geometry());
        return out;
    }
}
