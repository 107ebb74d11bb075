/*
 * Loads resource-pack style assets (JSON, PNG textures, block and item models, item definitions,
 * equipment layers) from an ordered list of byte sources and turns them into data a renderer can
 * draw. Every lookup goes through read, which asks the sources from last to first, so a later pack
 * shadows an earlier one. Parsed JSON, textures and merged models are memoized in concurrent maps
 * that live as long as the reader, and defineModel/defineTexture seed those same maps before
 * anything is read from disk. Item rendering runs in stages: itemModel walks an items/ definition
 * tree to a model ref, model merges that ref's parent chain, and layeredImage or the equipment
 * methods composite the resolved textures into a BufferedImage.
 */
package com.brinevia.render;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Reads assets from pluggable {@linkplain Source sources}: folders, zip/jar files, or any other
 * implementation. Sources are searched from the last to the first, so later sources override earlier ones.
 * Parsed JSON, textures and models are cached by their asset path or ref.
 */
public class AssetReader implements Closeable {

    /** A byte source. {@code read} returns the asset's bytes, or {@code null} if this source lacks it. */
    public interface Source extends Closeable {
        /** @return the asset bytes, or null if absent from this source. */
        byte[] read(String path) throws IOException;
        /**
         * A no-op default lets a plain lambda act as a Source without holding anything to release.
         */
        @Override default void close() throws IOException {}
        /** Every asset path this source holds, {@code /}-separated; empty when it cannot list them. */
        default List<String> paths() throws IOException { return List.of(); }
    }

    /** Adapt a directory on disk. */
    public static Source folder(Path dir) {
        // The requested path is resolved against the directory and normalized; only a regular file
        // that still lies under dir is read, and everything else counts as absent, so the next
        // earlier source is tried.
        return new Source() {
            public byte[] read(String path) throws IOException { Path f = dir.resolve(path).normalize(); return f.startsWith(dir) && Files.isRegularFile(f) ? Files.readAllBytes(f) : null; }
            public List<String> paths() throws IOException {
                try (var files = Files.walk(dir)) { return files.filter(Files::isRegularFile).map(f -> dir.relativize(f).toString().replace('\\', '/')).toList(); }
            }
        };
    }
    /** Adapt a zip/jar file. */
    public static Source zip(Path file) throws IOException {
        // The archive is opened right away and kept open for every later read; only the returned
        // Source's close releases it.
        ZipFile zip = new ZipFile(file.toFile());
        return new Source() {
            public byte[] read(String path) throws IOException { ZipEntry e = zip.getEntry(path); if (e == null) return null; try (var in = zip.getInputStream(e)) { return in.readAllBytes(); } }
            public void close() throws IOException { zip.close(); }
            public List<String> paths() { return zip.stream().filter(e -> !e.isDirectory()).map(ZipEntry::getName).toList(); }
        };
    }

    /** Adapt anything on disk: a zip/jar file, or a directory. */
    public static Source of(Path p) throws IOException { return Files.isDirectory(p) ? folder(p) : zip(p); }

    /**
     * Search order is this list reversed: index 0 has the lowest priority.
     */
    private final List<Source> sources;
    /**
     * Holds parsed files and the models registered by defineModel under the same asset path, so
     * model cannot tell the two apart.
     */
    private final Map<String, JsonObject> jsonCache = new ConcurrentHashMap<>();
    /**
     * A sentinel compared by identity, so that a missing or broken file is cached once and then
     * reported as null rather than read again.
     */
    private static final JsonObject MISSING = new JsonObject();
    private final Map<String, Tex> textureCache = new ConcurrentHashMap<>();
    private final Map<String, Model> modelCache = new ConcurrentHashMap<>();
    /** The models whose parents this thread is merging. */
    private final ThreadLocal<java.util.Set<String>> merging = ThreadLocal.withInitial(java.util.HashSet::new);
    /**
     * Identity sentinel for a missing or unreadable texture, cached like MISSING and turned into
     * null by tex.
     */
    private static final Tex NO_TEXTURE = new Tex(0, new int[0], java.util.List.of(), 1);

    /**
     * Each path becomes a folder or zip source; list order is kept, so a later path overrides an
     * earlier one.
     */
    public AssetReader(List<Path> paths) throws IOException {
        sources = new ArrayList<>();
        // A zip that fails to open ends the constructor with that IOException, after closing the
        // sources already opened.
        for (Path p : paths) try { sources.add(of(p)); } catch (IOException e) { close(); throw e; }
    }

    /** Read assets from an already-adapted list of sources. */
    public AssetReader(List<Source> sources, boolean unused) { this.sources = new ArrayList<>(sources); }
    /**
     * Names the source-list constructor, so callers need not pass the extra boolean.
     */
    public static AssetReader of(List<Source> sources) { return new AssetReader(sources, true); }

    /**
     * Closes every source, including zips opened by the constructor, so cached data stays usable
     * but read can no longer reach those sources.
     */
    @Override public void close() throws IOException { for (Source s : sources) s.close(); }

    /** Raw bytes of an asset path, or null if no source has it. */
    public byte[] read(String path) {
        // Walking from the end makes the last added source win; for example, with sources
        // [vanilla, pack], a file both contain comes from pack.
        for (int i = sources.size() - 1; i >= 0; i--) {   // last source wins
            // A source that fails with an IOException is treated like one that lacks the file, and
            // the search continues with the earlier sources.
            try { byte[] b = sources.get(i).read(path); if (b != null) return b; } catch (IOException ignored) {}
        }
        // Null only when every source lacks the path or failed on it.
        return null;
    }

    /** The bytes of an asset path from every source that has it, the last source first. */
    List<byte[]> readAll(String path) {
        List<byte[]> out = new ArrayList<>();
        // A source that fails is skipped, as in read.
        for (int i = sources.size() - 1; i >= 0; i--)
            try { byte[] b = sources.get(i).read(path); if (b != null) out.add(b); } catch (IOException ignored) {}
        return out;
    }

    /**
     * The item ids ({@code namespace:path}) that the resource packs among the sources define with an
     * {@code assets/<namespace>/items/<path>.json} definition, sorted and without repeats. Only a source
     * with a {@code pack.mcmeta} and without the client jar's {@code version.json} counts as a pack, so
     * the client jar's own items are left out.
     */
    public List<String> packItems() {
        java.util.TreeSet<String> out = new java.util.TreeSet<>();
        for (Source s : sources) {
            try {
                if (s.read("pack.mcmeta") == null || s.read("version.json") != null) continue;
                for (String p : s.paths()) {
                    // "assets/mod/items/tools/wand.json" gives "mod:tools/wand".
                    String[] at = p.split("/", 4);
                    if (at.length == 4 && at[0].equals("assets") && at[2].equals("items") && at[3].endsWith(".json"))
                        out.add(at[1] + ":" + at[3].substring(0, at[3].length() - 5));
                }
            } catch (IOException ignored) {}
        }
        return List.copyOf(out);
    }

    /** Parsed JSON of an asset path, or null. Cached; missing or unparsable results are cached too. */
    public JsonObject json(String path) {
        // The loader runs at most once per path; its result, including the MISSING sentinel, stays
        // cached for the reader's lifetime.
        JsonObject o = jsonCache.computeIfAbsent(path, k -> {
            byte[] raw = read(k);
            if (raw == null) return MISSING;
            // Bytes are decoded as UTF-8. Text that is not JSON, or JSON whose top level is not an
            // object, throws a RuntimeException here and is cached as MISSING.
            try { return JsonParser.parseString(new String(raw, StandardCharsets.UTF_8)).getAsJsonObject(); }
            catch (RuntimeException e) { return MISSING; }
        });
        // Callers never see the sentinel; they get null instead.
        return o == MISSING ? null : o;
    }

    /**
     * Register a synthesized model definition under a {@code namespace:path} ref, so {@link #model} treats
     * it like a model on disk. The supplier runs only if no JSON is cached for that path yet; a null result
     * stores nothing.
     */
    public void defineModel(String ref, Supplier<JsonObject> make) {
        // The ref must contain a colon; "mymod:item/wand" maps to
        // assets/mymod/models/item/wand.json, the same key model builds.
        String ns = ref.substring(0, ref.indexOf(':')), path = ref.substring(ref.indexOf(':') + 1);
        // computeIfAbsent stores nothing when the supplier returns null, so a later json() for
        // that path still reads from the sources.
        jsonCache.computeIfAbsent("assets/" + ns + "/models/" + path + ".json", k -> make.get());
    }

    /**
     * Register a synthesized texture under a texture ref ({@code namespace:path}, {@code minecraft:} when
     * bare), so {@code tex(ref)} hands it back like one read off disk. Does nothing if a texture is already
     * cached for that key; a null result is cached as missing.
     */
    public void defineTexture(String ref, Supplier<Tex> make) {
        // Uses the same key rules as tex, so a bare ref lands under minecraft with block/ implied.
        String key = textureKey(ref);
        // A texture already read, or already marked missing, is kept and the supplier is not
        // called.
        if (textureCache.containsKey(key)) return;     // already cached: keep it
        Tex t = make.get();
        // putIfAbsent keeps whatever another thread stored between the check above and this call.
        textureCache.putIfAbsent(key, t == null ? NO_TEXTURE : t);
    }

    /**
     * A texture as square ARGB frames, scaled down to at most 256px - {@code argb} is the first frame of its
     * animation. If the texture animates ({@code .mcmeta} with {@code animation}), {@code frames} holds one
     * ARGB image per sequence entry (at most {@link #MAX_FRAMES}) and {@code ticks} the frame time. Unlike
     * {@link #layeredImage} no tint is baked in. Null when missing or unreadable. Cached.
     */
    public Tex tex(String ref) {
        // Keyed by the full asset path, so "stone" and "minecraft:block/stone" share one cache
        // entry.
        Tex t = textureCache.computeIfAbsent(textureKey(ref), k -> {
            byte[] raw = read(k);
            // An absent file is cached as NO_TEXTURE, so a later defineTexture for that key does
            // nothing.
            if (raw == null) return NO_TEXTURE;
            try {
                BufferedImage im = javax.imageio.ImageIO.read(new ByteArrayInputStream(raw));
                // ImageIO returns null for bytes it cannot decode; those are cached as missing
                // too.
                if (im == null) return NO_TEXTURE;
                // Frames are as tall as the image is wide. A 16x48 strip gives fw=16, fh=16; a
                // 32x16 image gives fw=32, fh=16, so its 16 rows are stretched over 32 output
                // rows.
                int fw = im.getWidth(), fh = Math.min(im.getWidth(), im.getHeight());   // frame size: square
                // Output is square with side min(width, 256): a 512-wide image becomes 256x256 by
                // taking every second pixel.
                int size = Math.min(fw, 256);
                // The number of stacked frames: 16x48 gives 3, and any image wider than it is tall
                // gives 1.
                int strip = im.getHeight() >= im.getWidth() ? im.getHeight() / fw : 1;  // vertical frame strip

                // The animation sequence: which strip frame goes at each time step of .mcmeta, and for how many ticks.
                java.util.List<Integer> order = new java.util.ArrayList<>();
                // The frame time defaults to 1 tick and is raised to at least 1, so a zero or
                // negative frametime becomes 1.
                int ticks = 1;
                // The .mcmeta file is looked up only for multi-frame strips and goes through the
                // JSON cache, so a missing one is remembered as well.
                com.google.gson.JsonObject meta = strip > 1 ? json(k + ".mcmeta") : null;
                // A strip whose .mcmeta has no animation object leaves order empty.
                com.google.gson.JsonObject anim = meta != null && meta.has("animation") ? meta.getAsJsonObject("animation") : null;
                if (anim != null) {
                    // Frames may be bare indices or objects with an index; per-frame time fields
                    // are not read.
                    if (anim.has("frametime")) ticks = Math.max(1, anim.get("frametime").getAsInt());
                    if (anim.has("frames"))
                        for (var f : anim.getAsJsonArray("frames"))
                            order.add(f.isJsonObject() ? f.getAsJsonObject().get("index").getAsInt() : f.getAsInt());
                    else                                    // no explicit order: every frame, in file order
                        for (int i = 0; i < strip; i++) order.add(i);
                }
                // A single-frame image, or a strip with no animation data, ends up with one step
                // showing frame 0.
                if (order.isEmpty()) order.add(0);           // a non-animated strip file just shows its top frame

                // One image per time step, rendered on demand and shared between steps that use the same frame.
                java.util.List<int[]> steps = new java.util.ArrayList<>();
                // Keyed by the wrapped strip index, so a sequence such as 0,1,0,1 builds only two
                // pixel arrays and repeats the same references.
                java.util.Map<Integer, int[]> frames = new java.util.HashMap<>();
                // Only the first MAX_FRAMES sequence entries become steps; anything after the 64th
                // is dropped.
                for (int idx : order.subList(0, Math.min(order.size(), MAX_FRAMES))) {
                    // floorMod maps every index into 0..strip-1: with strip=3, index -1 becomes 2
                    // and index 4 becomes 1.
                    int f = Math.floorMod(idx, strip);       // negative or out-of-range indices wrap into the strip
                    // The argb array passed to the loader is filled from frame fi only.
                    steps.add(frames.computeIfAbsent(f, fi -> {
                        int[] argb = new int[size * size];
                        for (int y = 0; y < size; y++)
                            for (int x = 0; x < size; x++)
                                argb[y * size + x] = im.getRGB(x * fw / size, fi * fh + y * fh / size);
                        return argb;
                    }));
                }
                // A single step leaves frames empty, so callers can tell static textures from
                // animated ones; argb is always the first step.
                return new Tex(size, steps.getFirst(), steps.size() > 1 ? steps : java.util.List.of(), ticks);
            } catch (IOException e) { return NO_TEXTURE; }
        });
        return t == NO_TEXTURE ? null : t;
    }

    /**
     * A texture as {@code size}×{@code size} ARGB pixels, row by row. {@code argb} is the first animation
     * step; {@code frames} holds every step (at most {@link #MAX_FRAMES}) when the texture animates and is
     * empty otherwise, and {@code ticks} is how many game ticks each step shows.
     */
    public record Tex(int size, int[] argb, List<int[]> frames, int ticks) {}

    /** Most animation steps materialized from a strip. */
    protected static final int MAX_FRAMES = 64;

    /** The texture key for a {@code namespace:path} ref - {@code minecraft:} when bare, {@code block/} implied for minecraft. */
    public static String textureKey(String ref) {
        // A bare ref belongs to the minecraft namespace.
        String ns = "minecraft", name = ref;
        int colon = ref.indexOf(':');
        if (colon >= 0) { ns = ref.substring(0, colon); name = ref.substring(colon + 1); }
        // Only minecraft refs without a folder get block/: "stone" becomes
        // assets/minecraft/textures/block/stone.png, "item/stick" stays under item/, and "mod:foo"
        // becomes assets/mod/textures/foo.png.
        if (ns.equals("minecraft") && !name.contains("/")) name = "block/" + name;
        return "assets/" + ns + "/textures/" + name + ".png";
    }

    /**
     * A model with the whole {@code parent} chain merged in: its own {@code textures} override its
     * parents', the nearest model's {@code elements} win, and for {@code display}, the model's own entry
     * replaces the parent's for the same key. {@code chain} lists the models consulted, leaf-first - enough
     * to spot an ancestor like {@code item/generated} or a {@code .../handheld} parent.
     */
    public record Model(Map<String, com.google.gson.JsonElement> textures, JsonArray elements,
                         Map<String, JsonObject> display, List<String> chain) {
        /** True if this resolves to a flat 2D item (no elements and an {@code item/generated} ancestor). */
        public boolean generated() {
            // Both conditions must hold: a model with its own elements is never flat, even with an
            // item/generated parent.
            return elements.isEmpty() && chain.stream().anyMatch(p -> p.endsWith("item/generated") || p.equals("builtin/generated"));
        }
        /** True for the {@code handheld} family. */
        public boolean handheld() { return chain.stream().anyMatch(p -> p.contains("handheld")); }
    }

    /** A model ref (bare or {@code ns:path}) with its parent chain merged. Cached. */
    public Model model(String ref) {
        // Normalizing before the cache lookup makes "block/stone" and "minecraft:block/stone"
        // share one entry.
        if (!ref.contains(":")) ref = "minecraft:" + ref;
        // The cache is checked before any parent is resolved, so a shared parent such as
        // item/generated is merged only once.
        Model cached = modelCache.get(ref);
        if (cached != null) return cached;
        String ns = ref.substring(0, ref.indexOf(':')), path = ref.substring(ref.indexOf(':') + 1);
        JsonObject m = json("assets/" + ns + "/models/" + path + ".json");
        Map<String, com.google.gson.JsonElement> textures = new HashMap<>();
        Map<String, JsonObject> display = new HashMap<>();
        List<String> chain = new ArrayList<>();
        // The leaf comes first; parents are appended after it in ancestry order.
        chain.add(ref);
        JsonArray elements = null;
        // A missing model file still yields a Model, with empty maps, no elements and a chain
        // holding only this ref.
        if (m != null) {
            if (m.has("parent")) {
                String parent = m.get("parent").getAsString();
                // Builtin parents are recorded in the chain (which generated() checks) but nothing
                // is read for them.
                if (parent.startsWith("builtin/")) chain.add(parent);    // builtin parents have no file
                // A model already being merged on this thread is not merged again, so a parent
                // cycle, or a model naming itself without a namespace, ends there.
                else if (!parent.equals(ref) && merging.get().add(ref)) { try { Model pm = model(parent);
                    // The parent's data goes in first so that this model's own entries, applied
                    // below, replace matching keys; elements are inherited only when this model
                    // declares none.
                    textures.putAll(pm.textures); display.putAll(pm.display); chain.addAll(pm.chain); elements = pm.elements;
                    } finally { merging.get().remove(ref); } }
            }
            // Texture values are kept raw, as strings like "#all" or sprite objects, and are
            // resolved later by resolveTexture.
            if (m.has("textures")) for (var e : m.getAsJsonObject("textures").entrySet()) textures.put(e.getKey(), e.getValue());
            if (m.has("display")) for (var e : m.getAsJsonObject("display").entrySet())
                if (e.getValue().isJsonObject()) display.put(e.getKey(), e.getValue().getAsJsonObject());
            if (m.has("elements")) elements = m.getAsJsonArray("elements");
        }
        // The chain is copied to an immutable list; an absent elements array becomes an empty one,
        // which generated() relies on.
        Model out = new Model(textures, elements == null ? new JsonArray() : elements, display, List.copyOf(chain));
        modelCache.put(ref, out);
        return out;
    }

    /**
     * Resolve a texture entry through a model's textures map, following {@code #} indirection for at most
     * 10 steps. An entry may be a string ({@code "#key"} or {@code "ns:name"}) or a sprite object
     * ({@code {"sprite":"ns:name"}}).
     */
    public static String resolveTexture(Map<String, com.google.gson.JsonElement> textures, com.google.gson.JsonElement ref) {
        // The 10-step cap ends cycles: with {a:"#b", b:"#a"}, the lookup runs out of steps and
        // yields null.
        for (int i = 0; i < 10 && ref != null; i++) {
            // A sprite object is replaced by its sprite field, which must then be a string.
            if (ref.isJsonObject()) ref = ref.getAsJsonObject().get("sprite");   // sprite -> its texture id
            if (ref == null || !ref.isJsonPrimitive()) return null;
            String s = ref.getAsString();
            // "#key" follows the map: with {layer0:"#all", all:"minecraft:item/stick"}, resolving
            // "#all" gives "minecraft:item/stick"; a key the map lacks gives null.
            if (s.startsWith("#")) ref = textures.get(s.substring(1)); else return s;
        }
        return null;
    }

    /** The display transforms, keyed the way {@link Model#display} keys them: {@code gui}, {@code head},
     *  {@code thirdperson_righthand}/{@code thirdperson_lefthand}, {@code ground}, {@code fixed}. */
    public enum Context {
        /**
         * Each id must equal a display key in the model JSON and the string that select compares
         * against display_context cases.
         */
        GUI("gui"), HEAD("head"),
        RIGHT_HAND("thirdperson_righthand"), LEFT_HAND("thirdperson_lefthand"),
        GROUND("ground"), FIXED("fixed");
        public final String id;
        Context(String id) { this.id = id; }
    }

    /**
     * The model ref an item shows: reads {@code items/<name>.json} and walks its tree, choosing branches by
     * the item's {@link ItemLook}. Properties not handled here take each node's default branch.
     *
     * <p>Falls back to the legacy {@code item/<name>} model (with its {@code custom_model_data} overrides)
     * when the walk finds no model ref.
     */
    public String itemModel(ItemLook item, Context ctx) {
        // item.model() must hold a namespace and a colon; a dye-free "minecraft:diamond_sword"
        // reads assets/minecraft/items/diamond_sword.json.
        String ns = item.model().substring(0, item.model().indexOf(':'));
        String path = item.model().substring(item.model().indexOf(':') + 1);
        JsonObject d = json("assets/" + ns + "/items/" + path + ".json");
        JsonElement m = d == null ? null : d.get("model");
        // At most 12 object nodes are followed; reaching a string, null or the cap ends the walk.
        for (int i = 0; i < 12 && m != null && m.isJsonObject(); i++) {   // depth cap
            JsonObject mo = m.getAsJsonObject();
            // The minecraft: prefix is dropped, so "minecraft:select" and "select" are handled the
            // same way.
            String type = stripNs(mo.has("type") ? mo.get("type").getAsString() : "");
            switch (type) {
                case "model" -> {
                    // A model node whose model field is not a string ends the walk with no result.
                    if (mo.has("model") && mo.get("model").isJsonPrimitive()) return mo.get("model").getAsString();
                    m = null;
                }
                // For a special node, only its base model is followed.
                case "special" -> m = mo.has("base") ? mo.get("base") : null;
                // For a composite, only the first submodel is followed; the others are not drawn.
                case "composite" -> m = mo.has("models") && !mo.getAsJsonArray("models").isEmpty()
                        ? mo.getAsJsonArray("models").get(0) : null;
                case "condition" -> m = condition(mo, item);
                case "select" -> m = select(mo, item, ctx);
                case "range_dispatch" -> m = range(mo, item);
                // An unrecognized node type still has a path forward through its fallback,
                // on_false, or first case or entry.
                default -> m = dispatchDefault(mo);   // unknown type: its default branch
            }
            // Branches may be written as plain strings, which are model refs and end the walk at
            // once.
            if (m != null && m.isJsonPrimitive()) return m.getAsString();   // a bare string is a model ref
        }
        // Reached when the definition is missing or the walk ends without a ref; the legacy model
        // is named item/<name> in the item's namespace.
        String legacy = ns + ":item/" + path;
        return overridden(legacy, item);
    }

    /**
     * A legacy item model's {@code overrides} walk: the last override in file order whose
     * {@code custom_model_data} is &lt;= the item's first float wins; the ref itself when none matches.
     */
    private String overridden(String ref, ItemLook item) {
        // Without floats there is nothing to compare, so the plain legacy ref is returned without
        // reading the model.
        if (item.floats().isEmpty()) return ref;
        String ns = ref.substring(0, ref.indexOf(':')), path = ref.substring(ref.indexOf(':') + 1);
        JsonObject m = json("assets/" + ns + "/models/" + path + ".json");
        if (m != null && m.has("overrides")) {
            // Only the first float is compared against every override.
            float cmd = item.floats().getFirst();
            String best = ref;
            for (JsonElement e : m.getAsJsonArray("overrides")) {
                JsonObject o = e.getAsJsonObject();
                JsonObject p = o.has("predicate") ? o.getAsJsonObject("predicate") : null;
                // Every matching override replaces best, so file order decides: with thresholds 1,
                // 2, 3 and cmd 2.5, the override with 2 wins; overrides without a
                // custom_model_data predicate are skipped.
                if (p != null && p.has("custom_model_data") && o.has("model")
                        && cmd >= p.get("custom_model_data").getAsFloat())
                    best = o.get("model").getAsString();
            }
            return best;
        }
        return ref;
    }

    /**
     * Removes only the minecraft: prefix (10 characters); other namespaces are kept.
     */
    private static String stripNs(String s) { return s.startsWith("minecraft:") ? s.substring(10) : s; }

    /** The {@code index} of a node, 0 when absent. */
    private static int index(JsonObject mo) { return mo.has("index") ? mo.get("index").getAsInt() : 0; }

    private static JsonElement condition(JsonObject mo, ItemLook item) {
        String prop = stripNs(mo.has("property") ? mo.get("property").getAsString() : "");
        if (prop.equals("custom_model_data")) {
            int i = index(mo);
            // An index past the end of the flags list counts as false.
            boolean v = i < item.flags().size() && item.flags().get(i);
            // The branch may be null when the node lacks that key, which ends the walk in the
            // caller.
            return v ? mo.get("on_true") : mo.get("on_false");
        }
        // Any other property takes the default branch, which prefers on_false when there is no
        // fallback.
        return dispatchDefault(mo);   // other properties: default branch
    }

    /** Matches each {@code when} (an array matches any of its entries) against the property value, else
     *  {@code fallback}. Properties not handled here take the default branch. */
    private static JsonElement select(JsonObject mo, ItemLook item, Context ctx) {
        String prop = stripNs(mo.has("property") ? mo.get("property").getAsString() : "");
        String v;
        switch (prop) {
            // An index with no string leaves v null, so no case is checked and fallback is
            // returned.
            case "custom_model_data" -> { int i = index(mo); v = i < item.strings().size() ? item.strings().get(i) : null; }
            case "display_context" -> {
                // itemTint passes a null context, so display-dependent choices fall back to the
                // default branch there.
                if (ctx == null) return dispatchDefault(mo);   // no context asked: cannot pick a case
                v = ctx.id;
            }
            // A null trim material also skips the cases and leads to fallback.
            case "trim_material" -> v = item.trimMaterial();
            default -> { return dispatchDefault(mo); }
        }
        if (v != null && mo.has("cases"))
            for (JsonElement ce : mo.getAsJsonArray("cases")) {
                JsonObject c = ce.getAsJsonObject();
                JsonElement when = c.get("when");
                // A case without when can never match.
                if (when == null) continue;
                if (when.isJsonArray()) {
                    // The first matching case in file order wins, whether when is a single value
                    // or one entry of an array.
                    for (JsonElement w : when.getAsJsonArray()) if (matches(w, v)) return c.get("model");
                } else if (matches(when, v)) return c.get("model");
            }
        // Null when there is no fallback, which ends the walk in the caller.
        return mo.get("fallback");
    }

    private static boolean matches(JsonElement when, String v) {
        if (!when.isJsonPrimitive()) return false;
        String w = when.getAsString();
        // The comparison ignores the minecraft: prefix on either side, so "minecraft:gold" matches
        // "gold".
        return w.equals(v) || stripNs(w).equals(stripNs(v));
    }

    private static JsonElement range(JsonObject mo, ItemLook item) {
        String prop = stripNs(mo.has("property") ? mo.get("property").getAsString() : "");
        if (!prop.equals("custom_model_data")) return dispatchDefault(mo);   // other properties: default branch
        int i = index(mo);
        // A missing float skips the entries and goes straight to fallback.
        if (i >= item.floats().size()) return mo.get("fallback");
        // The value is scaled before comparing; for example, float 0.5 with scale 10 is tested as
        // 5.
        float scale = mo.has("scale") ? mo.get("scale").getAsFloat() : 1f;
        float v = item.floats().get(i) * scale;
        JsonElement best = null; float at = Float.NEGATIVE_INFINITY;   // greatest threshold <= v
        if (mo.has("entries"))
            for (JsonElement ee : mo.getAsJsonArray("entries")) {
                JsonObject e = ee.getAsJsonObject();
                float t = e.get("threshold").getAsFloat();
                // Picks the greatest threshold not above v: with thresholds 0, 5 and 10 and v=7,
                // the entry at 5 wins. Because of >=, a later entry with an equal threshold
                // replaces an earlier one.
                if (t <= v && t >= at) { at = t; best = e.get("model"); }
            }
        // When v is below every threshold, fallback is used, and it may be null.
        return best != null ? best : mo.get("fallback");
    }

    /**
     * The default branch of a node: its {@code fallback}, else {@code on_false}, else the model of the
     * first entry of {@code cases} or {@code entries}; null when none exists.
     */
    public static JsonElement dispatchDefault(JsonObject mo) {
        // The order matters: a condition node with both fallback and on_false takes fallback.
        if (mo.has("fallback")) return mo.get("fallback");
        if (mo.has("on_false")) return mo.get("on_false");
        for (String list : new String[]{"cases", "entries"})
            if (mo.has(list) && mo.get(list).isJsonArray() && !mo.getAsJsonArray(list).isEmpty())
                return mo.getAsJsonArray(list).get(0).getAsJsonObject().get("model");
        return null;
    }

    /**
     * The {@code 0xRRGGBB} tint of an item, or {@code -1} for untinted: its dye when set, else the first
     * tint source found walking its {@code items/} definition. White counts as untinted.
     */
    public int itemTint(ItemLook item) {
        // A dyed item offers its own color
        if (item.dye() >= 0) return item.dye();
        // Finds the definition the same way itemModel does, and likewise needs a colon in
        // item.model().
        String ns = item.model().substring(0, item.model().indexOf(':'));
        String path = item.model().substring(item.model().indexOf(':') + 1);
        JsonObject d = json("assets/" + ns + "/items/" + path + ".json");
        JsonElement m = d == null ? null : d.get("model");
        // The walk follows the same branch choices as itemModel, with the same 12-node cap, but
        // looks for a tints array on the way.
        for (int i = 0; i < 12 && m != null && m.isJsonObject(); i++) {
            JsonObject mo = m.getAsJsonObject();
            // Only the first tint of the nearest node that has any is used; later tints and deeper
            // nodes are ignored.
            if (mo.has("tints") && !mo.getAsJsonArray("tints").isEmpty()) {
                JsonObject t = mo.getAsJsonArray("tints").get(0).getAsJsonObject();
                String type = stripNs(t.has("type") ? t.get("type").getAsString() : "");
                int c;
                if (type.equals("custom_model_data")) {
                    int idx = index(t);
                    // An index past the colors list falls back to the tint's default, then to
                    // untinted.
                    c = idx < item.colors().size() ? item.colors().get(idx)
                            : t.has("default") ? t.get("default").getAsInt() : -1;
                } else if (type.equals("constant")) {
                    // value is tried first, then default, then untinted.
                    c = t.has("value") ? t.get("value").getAsInt() : t.has("default") ? t.get("default").getAsInt() : -1;
                } else {
                    // Other tint types are not computed; only their default colour is used.
                    c = t.has("default") ? t.get("default").getAsInt() : -1;
                }
                // Alpha is removed: 0xFF3366CC becomes 0x3366CC, while 0xFFFFFFFF (which is also
                // -1) and 0xFFFFFF both count as untinted.
                return c == -1 || (c & 0xFFFFFF) == 0xFFFFFF ? -1 : c & 0xFFFFFF;
            }
            String type = stripNs(mo.has("type") ? mo.get("type").getAsString() : "");
            m = switch (type) {
                case "condition" -> condition(mo, item);
                // With a null context, a display_context select takes its default branch.
                case "select" -> select(mo, item, null);
                case "range_dispatch" -> range(mo, item);
                // A model or special node is a leaf: tints are looked for only on the way to it.
                case "model", "special" -> null;
                default -> dispatchDefault(mo);
            };
        }
        return -1;
    }

    /** Whether a model ref or one of its parents (up to 8 models deep) has {@code handheld} anywhere in
     *  its ref. */
    public boolean modelIsHandheld(String modelRef) {
        // Checks the ref strings themselves, not any flag inside the JSON.
        String m = modelRef;
        for (int i = 0; i < 8 && m != null; i++) {
            if (m.contains("handheld")) return true;
            // A bare parent such as "item/handheld" is read from the minecraft namespace.
            String ns = m.contains(":") ? m.substring(0, m.indexOf(':')) : "minecraft";
            String path = m.contains(":") ? m.substring(m.indexOf(':') + 1) : m;
            JsonObject j = json("assets/" + ns + "/models/" + path + ".json");
            // Stops when a model file is missing or has no parent; the 8-step cap also ends parent
            // cycles.
            m = j != null && j.has("parent") ? j.get("parent").getAsString() : null;
        }
        return false;
    }

    /** Any asset as an image, or null. */
    public BufferedImage image(String path) {
        // Unlike tex, results are neither cached nor resized, and animation strips stay whole.
        byte[] raw = read(path);
        if (raw == null) return null;
        try { return javax.imageio.ImageIO.read(new ByteArrayInputStream(raw)); } catch (IOException e) { return null; }
    }

    /** Multiply a pixel's RGB channels by an RGB tint, keeping its alpha. */
    public static int multiply(int argb, int rgb) {
        // Each channel becomes channel*tint/255, rounded down. 0x80FF8040 tinted by 0x808080 gives
        // r=255*128/255=128, g=128*128/255=64, b=64*128/255=32, so the result is 0x80804020.
        int r = ((argb >> 16) & 0xff) * ((rgb >> 16) & 0xff) / 255;
        int g = ((argb >> 8) & 0xff) * ((rgb >> 8) & 0xff) / 255;
        int b = (argb & 0xff) * (rgb & 0xff) / 255;
        // Alpha is copied unchanged from the source pixel.
        return (argb & 0xff000000) | (r << 16) | (g << 8) | b;
    }

    /** An asset ref (bare path or {@code ns:path}) as the {@code assets/<ns>/textures/<folder><path>.png}
     *  path; bare means {@code minecraft}. */
    public static String texturePath(String ref, String folder) {
        // Unlike textureKey, nothing is added to the name; the caller's folder is put in front, so
        // ("mod:steel", "entity/equipment/humanoid/") gives
        // assets/mod/textures/entity/equipment/humanoid/steel.png.
        String ns = ref.contains(":") ? ref.substring(0, ref.indexOf(':')) : "minecraft";
        String name = ref.contains(":") ? ref.substring(ref.indexOf(':') + 1) : ref;
        return "assets/" + ns + "/textures/" + folder + name + ".png";
    }

    /** Composite a model's {@code layer0..layer5} textures into one image at the largest layer size,
     *  layer0 additionally multiplied by {@code tint} (when {@code >= 0}); null if no layer is present.
     *  Only each texture's first frame is used, and pixels under half alpha are skipped. */
    public BufferedImage layeredImage(Model m, int tint) {
        List<Tex> layers = new ArrayList<>();
        // Layers must be consecutive: the first missing or unresolvable layer stops the loop, so
        // layer3 is ignored when layer2 is absent.
        for (int i = 0; i < 6; i++) {
            String t = resolveTexture(m.textures(), m.textures().get("layer" + i));
            Tex tx = t == null ? null : tex(t);
            if (tx == null) break;
            layers.add(tx);
        }
        if (layers.isEmpty()) return null;
        int n = 0;
        // The canvas side is the largest layer side, so layers of 16 and 32 give a 32x32 image.
        for (Tex t : layers) n = Math.max(n, t.size());
        var out = new BufferedImage(n, n, BufferedImage.TYPE_INT_ARGB);
        for (int i = 0; i < layers.size(); i++) {
            Tex t = layers.get(i);
            for (int y = 0; y < n; y++)
                for (int x = 0; x < n; x++) {
                    // Nearest-neighbour upscaling from the layer's first frame; for a 16-px layer
                    // on a 32-px canvas, pixel (x, y) reads source (x/2, y/2).
                    int c = t.argb()[(y * t.size() / n) * t.size() + x * t.size() / n];
                    // Later layers overwrite earlier ones without blending; pixels with alpha
                    // below 128 leave what is beneath, and only layer 0 gets the tint.
                    if ((c >>> 24) >= 128) out.setRGB(x, y, (i == 0 && tint >= 0) ? multiply(c, tint) : c);
                }
        }
        return out;
    }

    /**
     * An equipment layer without a trim; the same as
     * {@link #equipmentImage(String, String, int, String, String)} with null trim and material.
     */
    public BufferedImage equipmentImage(String asset, String layer, int dye) {
        // Leaving the trim and material null skips the trim overlay.
        return equipmentImage(asset, layer, dye, null, null);
    }

    /** Composite an equipment layer from {@code equipment/<asset>.json}: each texture of the layer painted
     *  in order, dyeable pieces tinted by {@code dye} (or their undyed color), then the armor trim painted
     *  over when both trim and material are given. Null if the layer or all its textures are missing. */
    public BufferedImage equipmentImage(String asset, String layer, int dye, String trim, String trimMaterial) {
        // A bare asset name belongs to the minecraft namespace; the bare name is also passed to
        // trimImage for the _darker check.
        String ns = asset.contains(":") ? asset.substring(0, asset.indexOf(':')) : "minecraft";
        String name = asset.contains(":") ? asset.substring(asset.indexOf(':') + 1) : asset;
        JsonObject eq = json("assets/" + ns + "/equipment/" + name + ".json");
        JsonObject layers = eq != null && eq.has("layers") ? eq.getAsJsonObject("layers") : null;
        if (layers == null || !layers.has(layer)) return null;
        BufferedImage out = null;
        // Textures are painted in array order, so later entries cover earlier ones.
        for (var le : layers.getAsJsonArray(layer)) {
            JsonObject l = le.getAsJsonObject();
            // Texture refs are resolved under entity/equipment/<layer>/, so the same ref gives a
            // different file for each layer.
            BufferedImage t = image(texturePath(l.get("texture").getAsString(), "entity/equipment/" + layer + "/"));
            // Missing textures are skipped, and the others are still painted.
            if (t == null) continue;
            int tint = -1;                                      // only dyeable pieces are tinted
            if (l.has("dyeable")) {
                JsonObject d = l.getAsJsonObject("dyeable");
                // A dye of 0 or more wins over color_when_undyed; an undyed piece with no such
                // colour is drawn untinted.
                tint = dye >= 0 ? dye : d.has("color_when_undyed") ? d.get("color_when_undyed").getAsInt() & 0xffffff : -1;
            }
            // The first texture found sets the output size; later textures are scaled to it in
            // paintOver.
            if (out == null) out = new BufferedImage(t.getWidth(), t.getHeight(), BufferedImage.TYPE_INT_ARGB);
            paintOver(out, t, tint);
        }
        if (out != null && trim != null && trimMaterial != null) {
            // The trim is drawn only on a base image; when the pattern is missing, the armor is
            // returned without it.
            BufferedImage tr = trimImage(trim, trimMaterial, layer, name);
            if (tr != null) paintOver(out, tr, -1);
        }
        return out;
    }

    /** Paint {@code t}, scaled to {@code out}'s size, over {@code out}: pixels under half alpha are
     *  skipped, the rest optionally multiplied by a tint. */
    private static void paintOver(BufferedImage out, BufferedImage t, int tint) {
        for (int y = 0; y < out.getHeight(); y++)
            for (int x = 0; x < out.getWidth(); x++) {
                // Nearest-neighbour sampling maps each output pixel to the matching spot in t,
                // whatever t's size.
                int c = t.getRGB(x * t.getWidth() / out.getWidth(), y * t.getHeight() / out.getHeight());
                // Pixels with alpha below 128 leave the existing colour; the rest replace it with
                // no blending.
                if ((c >>> 24) >= 128) out.setRGB(x, y, tint >= 0 ? multiply(c, tint) : c);
            }
    }

    /** The trim pattern texture ({@code trims/entity/<layer>/<pattern>}) recolored from the
     *  {@code trim_palette} key colors to the material's palette - its {@code _darker} variant when the
     *  material matches the armor asset. The plain pattern when a palette is missing; null without a pattern. */
    BufferedImage trimImage(String trim, String material, String layer, String armorAsset) {
        String pns = trim.contains(":") ? trim.substring(0, trim.indexOf(':')) : "minecraft";
        String pat = trim.contains(":") ? trim.substring(trim.indexOf(':') + 1) : trim;
        // The pattern file lives in the trim's namespace, under the layer's folder.
        BufferedImage t = image("assets/" + pns + "/textures/trims/entity/" + layer + "/" + pat + ".png");
        if (t == null) return null;
        String mat = material.contains(":") ? material.substring(material.indexOf(':') + 1) : material;
        String mns = material.contains(":") ? material.substring(0, material.indexOf(':')) : "minecraft";
        // The key palette is always read from the minecraft namespace, whatever the material's
        // namespace.
        BufferedImage key = image("assets/minecraft/textures/trims/color_palettes/trim_palette.png");
        // The _darker palette is tried only when the material's path equals the armor asset name,
        // for example a gold trim on gold armor; when that file is missing, the plain palette is
        // used.
        BufferedImage pal = mat.equals(armorAsset) ? image("assets/" + mns + "/textures/trims/color_palettes/" + mat + "_darker.png") : null;
        if (pal == null) pal = image("assets/" + mns + "/textures/trims/color_palettes/" + mat + ".png");
        // Without both palettes the pattern is returned with its own colours.
        if (key == null || pal == null) return t;
        java.util.Map<Integer, Integer> swap = new java.util.HashMap<>();
        // Only row 0 of each palette is read, over the width both share: pixel i of the key maps
        // to pixel i of the material palette, comparing RGB only.
        for (int i = 0; i < Math.min(key.getWidth(), pal.getWidth()); i++)
            swap.put(key.getRGB(i, 0) & 0xffffff, pal.getRGB(i, 0) & 0xffffff);
        BufferedImage out = new BufferedImage(t.getWidth(), t.getHeight(), BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < t.getHeight(); y++)
            for (int x = 0; x < t.getWidth(); x++) {
                int c = t.getRGB(x, y);
                // Colours not found in the key pass through unchanged; alpha is never part of the
                // lookup.
                Integer to = swap.get(c & 0xffffff);
                out.setRGB(x, y, to == null ? c : (c & 0xff000000) | to);   // keep the pattern's alpha
            }
        return out;
    }
}
