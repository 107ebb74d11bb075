/*
 * Builds a point-cloud player model from a skin texture and renders it into small sprite frames,
 * each with its depth buffer. buildModel samples every skin texel at 2×2 sub-points into coloured
 * points that carry normals, grouped by limb pivot, and appends armor-layer and wing points to
 * those groups. renderFrame poses each group about its pivot, turns the result to the view
 * direction and depth-tests the points into a per-frame Canvas. While a limb is drawn, heldItem
 * first draws that arm's item into the same Canvas and tags its pixels, so the arm's own points
 * can leave them visible. applyGlint then tints enchanted pixels, and outline adds a border and
 * packs the bytes; a Model must be built once and can then be reused for any number of frames.
 */
package com.brinevia.render;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;

/**
 * Renders a Minecraft player model from a 64×64 (or legacy 64×32) skin texture
 * into small sprite frames, with armor, wings and held items, plus the depth
 * buffer each frame was drawn with.
 */
public final class PlayerSprites {

    /** Frame size in sprite pixels, and the feet anchor (x, y). */
    public static final int FW = 56, FH = 60, AX = 28, AY = 50;
    /** Sub-points per skin texel along each axis. */
    public static final int SAMPLES = 2;
    static final int S = 10;

    /**
     * Only static methods are used; the class is never instantiated.
     */
    private PlayerSprites() {}

    /** An image as dense RGBA for fast texel access. */
    public static final class Pic {
        public final int w, h;
        final int[] px; // r, g, b, a per pixel, length w*h*4
        /** Item key used to pick how the item is held. */
        public String key = "";
        /** Icon kind; "shield" selects the shield hold. */
        public String kind;
        /** Held like a tool rather than as a flat generated item. */
        public boolean handheld;
        /** Draw-stage images indexed by use stage, or null when the item has none. */
        public Pic[] pull;
        /** Lazily built 45°-turned copy, used for bows and crossbows. */
        Pic turned;
        /**
         * Keeps the given array as is, with no copy; px must hold w*h*4 channel values in r, g, b,
         * a order.
         */
        public Pic(int w, int h, int[] px) { this.w = w; this.h = h; this.px = px; }
        /**
         * Splits each packed ARGB int from getRGB into four 0..255 ints; alpha uses an unsigned
         * shift so a fully opaque pixel gives 255, not a negative value.
         */
        public static Pic of(BufferedImage im) {
            int w = im.getWidth(), h = im.getHeight();
            int[] px = new int[w * h * 4];
            for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) {
                int c = im.getRGB(x, y); int i = (y * w + x) * 4;
                px[i] = (c >> 16) & 255; px[i + 1] = (c >> 8) & 255; px[i + 2] = c & 255; px[i + 3] = (c >>> 24) & 255;
            }
            return new Pic(w, h, px);
        }
    }

    /** Items in the main and off hand, plus what is being used and its stage. */
    public record Gear(Pic main, Pic off, String use, boolean useOff,
                        boolean leftHanded, Integer stage) {
        /**
         * No active use, so use and stage are null: renderFrame applies no use pose and heldItem
         * never swaps in a draw-stage image.
         */
        public static Gear holding(Pic main, Pic off) {
            return new Gear(main, off, null, false, false, null);
        }
    }

    /** One rendered frame: straight-RGBA pixels + the depth buffer it was drawn with. */
    public record Frame(int w, int h, int ax, int ay, byte[] rgba, float[] depth) {}

    // ── Model mesh: each part is a flat float array of point verts after UV mapping.
    // Layout per vertex (10 floats): x, y, z, nx, ny, nz, r, g, b, glint.
    // `glint` is 1 on enchanted armor fragments (drawn with an animated sheen on top).
    static final class Part {
        /**
         * Rotation centre for this group in model space; the points themselves are stored unposed,
         * in model space.
         */
        final double[] pivot; // x, y, z
        float[] pts;          // 10 floats per vertex
        Part(double[] pivot, float[] pts) { this.pivot = pivot; this.pts = pts; }
        /**
         * Replaces pts with a concatenated copy, so appended points share this group's pivot and
         * are posed with it; each call copies everything held so far.
         */
        void add(float[] more) {
            float[] a = new float[pts.length + more.length];
            System.arraycopy(pts, 0, a, 0, pts.length);
            System.arraycopy(more, 0, a, pts.length, more.length);
            pts = a;
        }
    }

    /** The full model: pivot parts, optional wings, and arm holding flags. */
    public static final class Model {
        /**
         * Each group is posed separately in renderFrame; heldItem reads aw from here to shift
         * items for slim arms.
         */
        final Part head, body, rarm, larm, rleg, lleg;
        /** Wing planes keyed by pose: "stand" | "sneak" | "glide". Null when the
         *  chest piece carries no wing art. */
        Map<String, Part> wings;
        /** True when the right/left arm should be posed as holding something
         *  even without an item in that hand. */
        public boolean holdsRight, holdsLeft;
        final int aw; // arm width: 4, or 3 for slim
        Model(Part head, Part body, Part rarm, Part larm, Part rleg, Part lleg, int aw) {
            this.head = head; this.body = body; this.rarm = rarm; this.larm = larm;
            this.rleg = rleg; this.lleg = lleg; this.aw = aw;
        }
        /** Attach armor-fragment verts to a pivot group (used after construction). */
        public void attach(String part, float[] pts) {
            // Names must match the part strings used in ARMOR_BOXES; anything else throws
            // IllegalArgumentException before any point is added.
            Part p = switch (part) {
                case "head" -> head; case "body" -> body; case "rarm" -> rarm;
                case "larm" -> larm; case "rleg" -> rleg; case "lleg" -> lleg;
                default -> throw new IllegalArgumentException(part);
            };
            p.add(pts);
        }
    }

    // ── Armor: cuboids to outfit per slot ──
    /** {@code layers} keyed "humanoid" | "humanoid_leggings" | "wings". */
    public record Armor(Map<String, Pic> layers, boolean glint) {}

    /**
     * Per-slot outfit boxes: each slot names its layer texture (laid out as
     * 64×32) and lists {part, U, V, W, H, D, dx,dy,dz, inflate}. A slot whose
     * layer is missing is skipped.
     */
    private static final Object[][] ARMOR_BOXES = {
        {"humanoid", new Object[][]{{"head",0,0, 8,8,8, -4,24,-4, 1.0}}},
        {"humanoid", new Object[][]{
            {"body",16,16, 8,12,4, -4,12,-2, 1.0}, {"rarm",40,16,4,12,4,-8,12,-2,1.0},
            {"larm",40,16, 4,12,4, 4,12,-2,1.0}}},
        {"humanoid_leggings", new Object[][]{
            {"body",16,16, 8,12,4, -4,12,-2,0.5}, {"rleg",0,16, 4,12,4, -4,0,-2,0.5},
            {"lleg",0,16, 4,12,4, 0,0,-2,0.5}}},
        {"humanoid", new Object[][]{
            {"rleg",0,16, 4,12,4, -4,0,-2, 1.0}, {"lleg",0,16, 4,12,4, 0,0,-2, 1.0}}},
    };

    /**
     * Maps normalised face coordinates, each in 0..1 with v running downward, to a point in model
     * space on one face of a box.
     */
    private interface Pos { double[] at(double u, double v); } // u,v in 0..1

    /** Texture source for box faces: RGBA texels, row width and glint flag. */
    private static final class Sheet { int[] px; int tw; float glint; }

    /**
     * Adds all six faces of a cuboid with the usual cross-shaped UV unwrap: a strip of height d at
     * v0 holds top and bottom, and the row below it holds left, front, right and back side by
     * side.
     */
    private static void addBox(ModelPoints.FloatList pts, Sheet sh, int u0, int v0, int w, int h, int d,
                               double[] o, double e, boolean overlay) {
        // Inflating by e grows the geometry on every side but not the texture footprint; for
        // example the head overlay (w 8, e 0.5) spans 9 units starting at x -4.5.
        double x0 = o[0] - e, y0 = o[1] - e, z0 = o[2] - e;
        double W = w + 2 * e, Hh = h + 2 * e, D = d + 2 * e;
        Pos frontZ  = (a, b) -> new double[]{x0 + a * W, y0 + Hh - b * Hh, z0 + D};
        Pos backZ   = (a, b) -> new double[]{x0 + W - a * W, y0 + Hh - b * Hh, z0};
        Pos leftX   = (a, b) -> new double[]{x0, y0 + Hh - b * Hh, z0 + a * D};
        Pos rightX  = (a, b) -> new double[]{x0 + W, y0 + Hh - b * Hh, z0 + D - a * D};
        Pos topY    = (a, b) -> new double[]{x0 + a * W, y0 + Hh, z0 + b * D};
        Pos bottomY = (a, b) -> new double[]{x0 + a * W, y0, z0 + D - b * D};
        // U/V chosen to keep left/right/front/back orientation when viewed from outside.
        face(pts, sh, u0 + d,            v0 + d, w, h, overlay, frontZ,   0, 0, 1);
        // The back strip comes after the left, front and right strips, at u0 + d + w + d; its Pos
        // runs x backward so the texture is not mirrored when seen from behind.
        face(pts, sh, u0 + 2 * d + w,    v0 + d, w, h, overlay, backZ,    0, 0, -1);
        face(pts, sh, u0,                v0 + d, d, h, overlay, leftX,   -1, 0, 0);
        face(pts, sh, u0 + d + w,        v0 + d, d, h, overlay, rightX,   1, 0, 0);
        face(pts, sh, u0 + d,            v0,     w, d, overlay, topY,     0, 1, 0);
        // The bottom texture sits right of the top one, and its Pos runs z from D down to 0.
        face(pts, sh, u0 + d + w,        v0,     w, d, overlay, bottomY,  0,-1, 0);
    }

    /**
     * Emits four points per texel: su and sv step in halves, so a w×h face yields 4·w·h points,
     * each carrying the face normal and the texel's colour.
     */
    private static void face(ModelPoints.FloatList pts, Sheet sh, double uu, double vv, int fw, int fh, boolean overlay,
                             Pos pos, float nx, float ny, float nz) {
        for (int su = 0; su < fw * SAMPLES; su++) for (int sv = 0; sv < fh * SAMPLES; sv++) {
            // Sub-point centres fall at 0.25, 0.75, 1.25 and so on; for example su = 3 gives u =
            // 1.75, which reads texel column uu + 1.
            double u = (su + 0.5) / SAMPLES, v = (sv + 0.5) / SAMPLES;
            int i = (int)(((vv + Math.floor(v)) * sh.tw + uu + Math.floor(u)) * 4);
            // Indices outside the texel array are skipped rather than read, so a face that reaches
            // past the sheet only loses points.
            if (i < 0 || i + 3 >= sh.px.length) continue;
            // Only overlay boxes drop faint texels; base boxes draw every texel at full opacity
            // whatever its alpha.
            if (overlay && sh.px[i + 3] < 100) continue; // skip mostly transparent overlay texels
            // Dividing by the face size turns the texel position into the 0..1 range that Pos
            // expects.
            double[] p = pos.at(u / fw, v / fh);
            // Colour is stored as raw 0..255 floats and alpha is dropped; shading is applied
            // later, at render time.
            pts.add((float) p[0], (float) p[1], (float) p[2], nx, ny, nz,
                    sh.px[i], sh.px[i+1], sh.px[i+2], sh.glint);
        }
    }

    /** Build one pivot group from boxes; null entries are skipped. */
    private static Part part(Sheet sh, double[] pivot, Object[]... groups) {
        // Each group is an Object[] from box(): u0, v0, w, h, d, origin, inflate and an overlay
        // flag of 1 or 0. A null group lets a legacy skin leave out its second layer.
        ModelPoints.FloatList pts = new ModelPoints.FloatList();
        for (Object[] g : groups) { if (g == null) continue;
            addBox(pts, sh, (int) g[0], (int) g[1], (int) g[2], (int) g[3], (int) g[4],
                   (double[]) g[5], ((Number) g[6]).doubleValue(), (int) g[7] == 1); }
        return new Part(pivot, pts.toArray());
    }
    /**
     * Packs one box in the order that part() unpacks it; the inflate value is boxed as a Double
     * and read back through Number.
     */
    private static Object[] box(int u0, int v0, int w, int h, int d, double x, double y, double z, double e, int overlay) {
        return new Object[]{u0, v0, w, h, d, new double[]{x, y, z}, e, overlay};
    }

    /** Cuboid player model with armor fragments baked into the pivot groups. */
    public static Model buildModel(Pic skin, boolean slim, List<Armor> armor) {
        // A skin only 32 rows tall uses the legacy layout: it has no second-layer boxes, and its
        // left limbs reuse the right-limb texture regions.
        boolean legacy = skin.h == 32;
        int aw = slim ? 3 : 4;
        // The skin sheet is always addressed as 64 texels wide, whatever skin.w is.
        Sheet sh = new Sheet(); sh.px = skin.px; sh.tw = 64;
        // Second-layer boxes use overlay flag 1 and inflate 0.5 on the head and 0.25 elsewhere.
        // The right arm starts at x -4-aw so it always touches the body: -8 for a normal arm, -7
        // for a slim one.
        Model m = new Model(
            part(sh, new double[]{0,24,0}, box(0,0, 8,8,8, -4,24,-4, 0,0), box(32,0, 8,8,8, -4,24,-4, 0.5,1)),
            part(sh, new double[]{0,24,0}, box(16,16, 8,12,4, -4,12,-2, 0,0), legacy ? null : box(16,32, 8,12,4, -4,12,-2, 0.25,1)),
            part(sh, new double[]{-5,22,0}, box(40,16, aw,12,4, -4-aw,12,-2, 0,0), legacy ? null : box(40,32, aw,12,4, -4-aw,12,-2, 0.25,1)),
            part(sh, new double[]{5,22,0},
                legacy ? box(40,16, aw,12,4, 4,12,-2, 0,0) : box(32,48, aw,12,4, 4,12,-2, 0,0),
                legacy ? null : box(48,48, aw,12,4, 4,12,-2, 0.25,1)),
            part(sh, new double[]{-2,12,0}, box(0,16, 4,12,4, -4,0,-2, 0,0), legacy ? null : box(0,32, 4,12,4, -4,0,-2, 0.25,1)),
            part(sh, new double[]{2,12,0},
                legacy ? box(0,16, 4,12,4, 0,0,-2, 0,0) : box(16,48, 4,12,4, 0,0,-2, 0,0),
                legacy ? null : box(0,48, 4,12,4, 0,0,-2, 0.25,1)), aw);
        // Armor fragments: per-slot boxes, skipped when the slot's layer is absent.
        if (armor != null) for (int slot = 0; slot < Math.min(4, armor.size()); slot++) {
            // The list index picks the ARMOR_BOXES row: 0 covers the head, 1 the body and arms, 2
            // the body and legs on the leggings layer, and 3 the legs. Entries past four are
            // ignored and null entries are skipped.
            Armor a = armor.get(slot); if (a == null) continue;
            String kind = (String) ARMOR_BOXES[slot][0];
            Pic im = a.layers().get(kind); if (im == null) continue;
            // Every armor texel gets this piece's glint flag, so renderFrame later tints the whole
            // piece.
            Sheet t = new Sheet(); t.px = im.px; t.tw = im.w; t.glint = a.glint() ? 1f : 0f;
            for (Object[] b : (Object[][]) ARMOR_BOXES[slot][1]) {
                ModelPoints.FloatList extra = new ModelPoints.FloatList();
                // UV corners are written in 64×32 units and scaled to the layer's real size; for
                // example U 40 on a 128-wide layer becomes 80. Box sizes stay in model units, and
                // armor is always treated as an overlay, so faint texels are dropped.
                addBox(extra, t, (int)(((Integer) b[1]).intValue() * im.w / 64.0),
                        (int)(((Integer) b[2]).intValue() * im.h / 32.0), (Integer) b[3], (Integer) b[4],
                       (Integer) b[5], new double[]{((Number) b[6]).doubleValue(), ((Number) b[7]).doubleValue(),
                       ((Number) b[8]).doubleValue()}, (Double) b[9], true);
                // Attaching to the named pivot group means the armor swings and turns with the
                // limb it covers.
                m.attach((String) b[0], extra.toArray());
            }
        }
        // Wings: one plane is built from the chest layer, then mirrored for the
        // other side and posed per animation.
        Armor chest = armor != null && armor.size() > 1 ? armor.get(1) : null;
        // Wing art comes only from the chest slot, index 1; without it Model.wings stays null and
        // renderFrame draws no wings.
        Pic wings = chest == null ? null : chest.layers().get("wings");
        if (wings != null) {
            Sheet t = new Sheet(); t.px = wings.px; t.tw = wings.w; t.glint = chest.glint() ? 1f : 0f;
            ModelPoints.FloatList w = new ModelPoints.FloatList();
            // A 10×20×2 box at scaled U 22, inflated by 1, gives a plane spanning x -11..1 and y
            // -21..1 that hangs down from the origin before it is turned.
            addBox(w, t, (int)(22 * wings.w / 64.0), 0, 10, 20, 2, new double[]{-10, -20, -2}, 1.0, true);
            float[] left = w.toArray(); // left wing; mirrored for the right wing
            m.wings = new HashMap<>();
            // Each pose stores a ready-turned left and right pair, so renderFrame only has to
            // swing it with the body angle.
            m.wings.put("stand", wing(left, 15*Math.PI/180, -15*Math.PI/180, 0));
            m.wings.put("sneak", wing(left, 0.6981317, -45*Math.PI/180, 3));
            m.wings.put("glide", wing(left, 0.34906584, -90*Math.PI/180, 0));
        }
        return m;
    }

    /** Build a wing Part: rotate the left plane about x, then z, mirror it for
     *  the right wing and place both at the back; {@code drop} lowers them. */
    private static Part wing(float[] left, double xr, double zr, double drop) {
        // The left-wing points fill the first half and their mirrored copies the second half, at
        // offset left.length.
        float[] out = new float[left.length * 2];
        double cx = Math.cos(xr), sx = Math.sin(xr);
        // zr is negated before its cosine and sine are taken, so turnWing turns by -zr about z.
        double cz = Math.cos(-zr), sz = Math.sin(-zr);
        for (int i = 0; i < left.length; i += 10) {
            double[] p = turnWing(left[i], left[i+1], left[i+2], cx, sx, cz, sz);
            double[] n = turnWing(left[i+3], left[i+4], left[i+5], cx, sx, cz, sz);
            // The left wing moves to x +5, up to height 24 minus drop, and 2 back. The right copy
            // negates x for both position and normal, so back-face culling still sees it facing
            // outward.
            float[] a = {(float)(p[0] + 5), (float)(p[1] + 24 - drop), (float)(p[2] - 2),
                         (float)n[0], (float)n[1], (float)n[2], left[i+6], left[i+7], left[i+8], left[i+9]};
            float[] b = {(float)(-p[0] - 5), (float)(p[1] + 24 - drop), (float)(p[2] - 2),
                         (float)-n[0], (float)n[1], (float)n[2], left[i+6], left[i+7], left[i+8], left[i+9]};
            System.arraycopy(a, 0, out, i, 10);
            System.arraycopy(b, 0, out, left.length + i, 10);
        }
        // The pivot matches the body's pivot at {0,24,0}, so the wings lean with bodyA just as the
        // torso does.
        return new Part(new double[]{0, 24, 0}, out);
    }
    private static double[] turnWing(double x, double y, double z, double cx, double sx, double cz, double sz) {
        // Turns about x first, then about z; renderFrame passes normals through the same turn, and
        // a pure rotation keeps their length.
        double y1 = y * cx - z * sx, z1 = y * sx + z * cx; // rx
        return new double[]{x * cz - y1 * sz, x * sz + y1 * cz, z1}; // then rz
    }

    // ── Held items: item plane origin and axes per hold style (l = left-hand variant) ──
    private record Hold(double[] o, double[] u, double[] v, Hold l) {
        Hold(double[] o, double[] u, double[] v) { this(o, u, v, null); }
    }
    private static double[] v3(double x, double y, double z) { return new double[]{x, y, z}; }
    /**
     * Kinds without an l variant reuse the right-hand hold, and heldItem mirrors its x by
     * multiplying by -1.
     */
    private static final java.util.Map<String, Hold> HOLDS = java.util.Map.of(
        "handheld", new Hold(v3(-1, -9.5, 6), v3(0, 0.488, 0.696), v3(0, -0.696, 0.488)),
        "rod",      new Hold(v3(-1, -7.5, 6), v3(0, -0.488, 0.696), v3(0, 0.696, 0.488)),
        "generated", new Hold(v3(-1, -9, 5), v3(-0.55, 0, 0), v3(0, 0, 0.55),
                              new Hold(v3(-1, -9, 5), v3(0.55, 0, 0), v3(0, 0, 0.55))),
        "bow",      new Hold(v3(0, -7.5, 0), v3(0.12, 0.688, 0.568), v3(0.10, -0.580, 0.681)),
        "crossbow", new Hold(v3(-3, -13, 2.1), v3(-0.45, 0.779, 0), v3(-0.779, -0.45, 0),
                              new Hold(v3(-3, -13, 2.1), v3(0.779, 0.45, 0), v3(0.45, -0.779, 0))),
        "shield",   new Hold(v3(-5, -6, 0), v3(0, -1, 0), v3(0, 0, 1),
                              new Hold(v3(-5, -6, 0), v3(0, 1, 0), v3(0, 0, 1))),
        "shield_blocking", new Hold(v3(-2.225, -11.421, 1.107), v3(0.906, -0.299, 0.299),
                              v3(0, 0.707, 0.707), new Hold(v3(-2.724, -11.702, 1.889), v3(-0.906, 0.299, -0.299),
                              v3(0, 0.707, 0.707))));
    /**
     * Only generated items shrink, to half size and only on the resampled path; every other kind
     * uses a factor of 1.0.
     */
    private static final java.util.Map<String, Double> HOLD_SIZE =
        java.util.Map.of("generated", 0.5);

    /** Rotates an icon by 45°: upscales it 8× with three Scale2x passes, then
     *  samples the rotated grid into a square large enough to hold it. */
    static Pic turn45(Pic p) {
        // Packs each opaque texel (alpha 128 or more) as its colour plus 1 and each transparent
        // texel as 0, so black stays distinct from empty.
        int w = p.w, h = p.h; int[] g = new int[w * h];
        for (int i = 0; i < w * h; i++) g[i] = p.px[i * 4 + 3] >= 128
            ? ((p.px[i * 4] << 16) | (p.px[i * 4 + 1] << 8) | p.px[i * 4 + 2]) + 1 : 0;
        // Three doubling passes enlarge the grid 8×; for example a 16×16 icon becomes 128×128.
        for (int k = 0; k < 3; k++) {
            // o has 2w × 2h cells, and W is the new row width. fw, fh and fg are per-pass copies
            // that the lambda can capture.
            int[] o = new int[w * h * 4]; int W = w * 2, fw = w, fh = h; int[] fg = g;
            java.util.function.BiFunction<Integer, Integer, Integer> at =
                (x, y) -> (x >= 0 && y >= 0 && x < fw && y < fh) ? fg[y * fw + x] : 0;
            for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) {
                // P is the centre texel, A the one above, B right, C left and D below; reads
                // outside the grid return 0, the empty value.
                int P = at.apply(x, y), A = at.apply(x, y - 1), B = at.apply(x + 1, y),
                    C = at.apply(x - 1, y), D = at.apply(x, y + 1);
                int i = 2*y*W + 2*x;
                // Each output corner takes the colour of its two adjacent neighbours when those
                // agree and the opposite neighbours differ; otherwise it keeps P. This keeps
                // diagonal edges sharp rather than blocky.
                o[i] = C==A && C!=D && A!=B ? A : P; o[i+1] = A==B && A!=C && B!=D ? B : P;
                o[i+W] = D==C && D!=B && C!=A ? C : P; o[i+W+1] = B==D && B!=A && D!=C ? D : P;
            }
            g = o; w = W; h = 2 * h;
        }
        // The output square must hold the rotated icon's diagonal: for 16 pixels, ceil(16·√2/2) =
        // 12, doubled to 24 so the centre lands between pixels.
        int n = (int) (Math.ceil(Math.max(p.w, p.h) * Math.sqrt(2) / 2) * 2);
        double r = Math.sqrt(0.5); int[] px = new int[n * n * 4];
        for (int Y = 0; Y < n; Y++) for (int X = 0; X < n; X++) {
            double dx = X + 0.5 - n / 2.0, dy = Y + 0.5 - n / 2.0;
            // Rotates each output pixel centre back by 45° into source coordinates around the icon
            // centre, then multiplies by 8 to index the enlarged grid.
            int gx = (int) Math.floor(((dx - dy) * r + p.w / 2.0) * 8);
            int gy = (int) Math.floor(((dx + dy) * r + p.h / 2.0) * 8);
            int c = (gx >= 0 && gy >= 0 && gx < w && gy < h) ? g[gy * w + gx] : 0;
            if (c != 0) { int k = (Y * n + X) * 4;
                // Removing the +1 marker gives back the original colour; every covered pixel
                // becomes fully opaque.
                px[k] = ((c - 1) >> 16) & 255; px[k+1] = ((c - 1) >> 8) & 255; px[k+2] = (c - 1) & 255; px[k+3] = 255; }
        }
        return new Pic(n, n, px);
    }

    /** Arm pose while using an item: {using arm x-rot, other arm x-rot (NaN =
     *  unchanged), using arm yaw, other arm yaw, 1 when the arms turn with the
     *  head}; {@code w} is the walk swing, {@code g} the charge progress.
     *  Null when the use has no pose. */
    // Charge progress per use stage.
    private static final double[] CHARGE_AT = {0.30, 0.80, 1.00};
    /**
     * Only charge reads g, and only block, brush and trident read w. Every other entry is a fixed
     * angle; NaN in slot 1 leaves the other arm's pose as it was.
     */
    private static double[] usePose(String use, double w, double g) {
        if ("block".equals(use))    return new double[]{w * .5 - 0.9425, Double.NaN, -0.5236, 0, 0};
        if ("spyglass".equals(use)) return new double[]{-1.9199, Double.NaN, -0.2618, 0, 0};
        if ("horn".equals(use))     return new double[]{-1.4835, Double.NaN, -0.5236, 0, 0};
        if ("brush".equals(use))    return new double[]{w * .5 - 0.6283185307179586, Double.NaN, 0, 0, 0};
        if ("trident".equals(use))  return new double[]{w * .5 - Math.PI, Double.NaN, 0, 0, 0};
        // The other arm goes from -0.9708 at g 0 to about -1.571 at g 1; at stage 1 (g 0.8) its
        // x-rotation is about -1.451 and its yaw 0.76.
        if ("charge".equals(use))   return new double[]{-0.9708, -0.9708 + -0.5999963267948966 * g,
                                                        -.8, 0.4 + 0.45 * g, 0};
        // A last entry of 1 makes renderFrame subtract headYaw from both arm yaws, so a drawn bow
        // or crossbow follows the look direction.
        if ("bow".equals(use))      return new double[]{-Math.PI / 2, -Math.PI / 2, -.1, .5, 1};
        if ("crossbow".equals(use)) return new double[]{-1.4707963267948965, -1.5, -.3, .6, 1};
        return null;
    }

    /** Draw target: colour, depth, glint and held-item flags per pixel, plus
     *  the view rotation shared by the body and held items. */
    private static final class Canvas {
        /**
         * held stores per-pixel item flags: bit 1 for a single-sample item pixel, bit 2 for a
         * voted or edge-on one, bit 4 for the left hand, bit 8 near the grip; 0 means a body
         * pixel. Larger depth values are nearer the viewer.
         */
        final int w, h, ax, ay; final double tilt;
        final float[] rgba; final float[] zb; final float[] glint; final int[] held;
        double cf, sf, cp, sp, pitch, lift; Model model; // view state
        Canvas(int w, int h, int ax, int ay, double tilt) { this.tilt = tilt; this.w = w; this.h = h; this.ax = ax; this.ay = ay;
            rgba = new float[w * h * 4]; zb = new float[w * h]; held = new int[w * h]; glint = new float[w * h];
            // -1e9 marks an empty pixel; it is also the value outline tests for to find drawn
            // neighbours.
            java.util.Arrays.fill(zb, -1e9f); }
        /**
         * Only a strictly nearer depth replaces a pixel, so on a tie the first point drawn stays.
         * Item pixels clear glint, so held items never show the enchant sheen.
         */
        void put(int sx, int sy, double d, int[] px, int i, int how) {
            if (sx < 0 || sy < 0 || sx >= w || sy >= h) return;
            int k = sy * w + sx;
            if (d <= zb[k]) return;
            zb[k] = (float) d; held[k] = how; glint[k] = 0f;
            rgba[k*4] = px[i]; rgba[k*4+1] = px[i+1]; rgba[k*4+2] = px[i+2]; rgba[k*4+3] = 255;
        }
    }
    /**
     * Out-of-range coordinates count as transparent, so texels on the icon border are never
     * counted as inside when votes are weighted.
     */
    private static boolean opaque(Pic p, int x, int y) {
        if (x < 0 || y < 0 || x >= p.w || y >= p.h) return false;
        return p.px[(y * p.w + x) * 4 + 3] >= 128;
    }
    private static double dot(double[] a, double[] b) { return a[0]*b[0] + a[1]*b[1] + a[2]*b[2]; }

    private static void heldItem(Canvas cv, Pic icon, boolean left, Gear using,
                                  double swingA, double yaw, double cx, double cy, double cz,
                                  double thick, double dz) {
        // A null key is read as empty, which falls through every key test to handheld or
        // generated.
        String key = icon.key == null ? "" : icon.key;
        Integer stage = using != null ? using.stage() : null;
        // A draw-stage image is used only for bow or charge uses with a stage set; a stage with no
        // image falls back to the base icon.
        boolean drawing = stage != null && ("bow".equals(using.use()) || "charge".equals(using.use()));
        Pic pic = (drawing && icon.pull != null)
                ? (stage < icon.pull.length && icon.pull[stage] != null ? icon.pull[stage] : icon)
                : icon;
        boolean shield = "shield".equals(icon.kind);
        // The tests run in order: shield kind first, then a crossbow key, then the bow prefix,
        // then rods, then the handheld flag. A key containing crossbow therefore never reaches the
        // bow test.
        String kind = shield ? (using != null && "block".equals(using.use()) ? "shield_blocking" : "shield")
                : key.contains("crossbow") ? "crossbow"
                : key.startsWith("minecraft:bow") ? "bow"
                : key.contains("fishing_rod") || key.contains("_on_a_stick") ? "rod"
                : icon.handheld ? "handheld" : "generated";
        Hold B = left && HOLDS.get(kind).l() != null ? HOLDS.get(kind).l() : HOLDS.get(kind);
        int m = left ? -1 : 1;
        // The item plane is TW×TH units, centred on B.o: 16×16 for items and 12×22 for shields.
        int TW = shield ? 12 : 16, TH = shield ? 22 : 16;
        // A slim arm (aw 3) shifts the item 0.5 in x before mirroring, following the narrower
        // hand.
        double slim = (4 - cv.model.aw) / 2.0;
        double cs = Math.cos(swingA), ss = Math.sin(swingA), cyw = Math.cos(yaw), syw = Math.sin(yaw);
        double hx = left ? 1 : -1;
        // Hand depth: only the hand position is scaled by thick, the item keeps its own depth around it.
        double depth = -hx * syw + (-10) * ss * cyw;
        // texel (tu,tv) → screen-point + depth, arm-local.
        java.util.function.BiFunction<Double, Double, double[]> toScreen = (tu, tv) -> {
            double x = (B.o()[0] + slim + B.u()[0] * tu + B.v()[0] * tv) * m,
                   y = B.o()[1] + B.u()[1] * tu + B.v()[1] * tv,
                   z = B.o()[2] + B.u()[2] * tu + B.v()[2] * tv;
            double y2 = y * cs - z * ss, z2 = y * ss + z * cs;
            double x2 = x * cyw + z2 * syw, z3 = -x * syw + z2 * cyw;
            x = x2 + cx; y = y2 + cy;
            z = (depth + cz) * thick + (z3 - depth) + dz;
            if (cv.pitch != 0) { double y3 = y * cv.cp - z * cv.sp, z4 = y * cv.sp + z * cv.cp; y = y3 + cv.lift; z = z4; }
            double X = x * cv.cf + z * cv.sf, Z  = -x * cv.sf + z * cv.cf;
            // Returns screen x and y relative to the anchor, plus the same depth measure that
            // renderFrame writes to zb.
            return new double[]{X, Z * cv.tilt - y, Z + y * cv.tilt};
        };
        int side0 = left ? 4 : 0;
        // Grip: the point of the item plane nearest the hand, clamped to the item.
        double[] d = {-1 - B.o()[0], -10 - B.o()[1], 2 - B.o()[2]};
        double uu = dot(B.u(), B.u()), uv = dot(B.u(), B.v()), vv = dot(B.v(), B.v());
        double du = dot(d, B.u()), dv = dot(d, B.v()), D = uu * vv - uv * uv;
        // Solves the 2×2 least-squares system by Cramer's rule, then clamps the result to the
        // item. For generated: d = (0,-1,-3), uu = vv = 0.3025, uv = 0, du = 0 and dv = -1.65,
        // which give the grip (0, -5.45).
        double[] grip = {Math.max(-TW / 2.0, Math.min(TW / 2.0, (du * vv - dv * uv) / D)),
                         Math.max(-TH / 2.0, Math.min(TH / 2.0, (dv * uu - du * uv) / D))};
        // Because the map is affine, the images of the origin and of single steps along u and v
        // are enough to place any plane point on screen.
        double[] o = toScreen.apply(0.0, 0.0), pu = toScreen.apply(1.0, 0.0), pv = toScreen.apply(0.0, 1.0);
        double[] gs = toScreen.apply(grip[0], grip[1]);
        double[] U = {pu[0]-o[0], pu[1]-o[1]}, V = {pv[0]-o[0], pv[1]-o[1]};
        // Depth change per unit along each item axis.
        double ud = pu[2] - o[2], vd = pv[2] - o[2];
        // Projected area of the item plane relative to its true size.
        double s0 = Math.sqrt(B.u()[0]*B.u()[0] + B.u()[1]*B.u()[1] + B.u()[2]*B.u()[2]);
        // Dividing by s0² turns the screen area into a ratio against the plane's own scale; above
        // 0.25 the item is resampled as a picture, and below it the item is drawn as a line.
        double det = (U[0]*V[1] - V[0]*U[1]) / (s0 * s0);
        // Plane units per icon pixel: a 16-pixel icon gives 1, a 32-pixel icon 0.5.
        double tw = (double) TW / pic.w, th = (double) TH / pic.h;
        // Item seen face-on enough: resample the icon onto the screen grid.
        if (Math.abs(det) > 0.25) {
            double R = Math.sqrt(0.5);
            boolean ranged = key.startsWith("minecraft:bow") || key.startsWith("minecraft:crossbow");
            List<Object[]> pics = new ArrayList<>();
            // Each candidate holds an image, its column direction (a1,b1), its row direction
            // (a2,b2) and a strict flag. Ranged items also try the 45°-turned copy, with axes
            // turned 45°, and accept it only when it fits the pixel grid almost exactly.
            pics.add(new Object[]{pic, 1.0, 0.0, 0.0, 1.0, false});
            if (ranged) {
                // The turned copy is cached on the Pic itself, so later frames that use the same
                // icon object reuse it.
                if (pic.turned == null) pic.turned = turn45(pic);
                pics.add(new Object[]{pic.turned, R, -R, R, R, true});
            }
            Object[] best = null; double bestErr = 0;
            for (Object[] c : pics) {
                double a1 = (Double) c[1], b1 = (Double) c[2], a2 = (Double) c[3], b2 = (Double) c[4]; boolean strict = (Boolean) c[5];
                // r and up are the screen images of the candidate's column and row directions.
                double[] r = {a1 * U[0] + b1 * V[0], a1 * U[1] + b1 * V[1]}, up = {a2 * U[0] + b2 * V[0], a2 * U[1] + b2 * V[1]};
                double n2 = r[0]*r[0] + r[1]*r[1] + up[0]*up[0] + up[1]*up[1];
                // Tries the 8 screen orientations (four quarter turns, each with or without a
                // flip) and scores how much of the squared length falls outside them. For example,
                // with r = (1,0) and up = (0,-1), q 0 gives e1 = (1,0) and e2 = (0,-1), so err =
                // 0.
                for (int q = 0; q < 8; q++) {
                    int cc = (new int[]{1,0,-1,0})[q & 3], sn = (new int[]{0,1,0,-1})[q & 3], f = q < 4 ? 1 : -1;
                    double[] e1 = {cc, sn}, e2 = {sn * f, -cc * f};
                    double pr = r[0]*e1[0] + r[1]*e1[1], pp = up[0]*e2[0] + up[1]*e2[1];
                    double err = (n2 - Math.pow(Math.max(pr, 0), 2) - Math.pow(Math.max(pp, 0), 2)) / n2;
                    if (strict && err > 0.05) continue;
                    // Besides the image and axes, the best choice keeps pr/s0 and pp/s0, the
                    // screen pixels per plane unit along each chosen axis.
                    if (best == null || err < bestErr) { bestErr = err; best = new Object[]{c[0], a1, b1, a2, b2, e1, e2, pr / s0, pp / s0}; }
                }
            }
            Pic P = (Pic) best[0]; double a1 = (Double) best[1], b1 = (Double) best[2], a2 = (Double) best[3], b2 = (Double) best[4];
            double[] e1 = (double[]) best[5], e2 = (double[]) best[6]; double bkr = (Double) best[7], bkp = (Double) best[8];
            double size = HOLD_SIZE.getOrDefault(kind, 1.0);
            // kr and kp are screen pixels per icon pixel. Scales above 0.7 snap to 1 so the icon
            // stays pixel-sharp, and smaller ones are held at 0.2 or more; generated items then
            // halve, so each screen pixel spans two icon pixels.
            double kr = size * (bkr > 0.7 ? 1 : Math.max(bkr, 0.2)) * tw, kp = size * (bkp > 0.7 ? 1 : Math.max(bkp, 0.2)) * th;
            // Moves the grip into the chosen image's pixel space; gc and gw are the column and row
            // of the icon pixel at the grip.
            double gr = (grip[0] * a1 + grip[1] * b1) / tw, gp = (grip[0] * a2 + grip[1] * b2) / th;
            int gc = (int) Math.floor(gr + P.w / 2.0), gw = (int) Math.floor(P.h / 2.0 - gp);
            // Snapping to the centre of the grip's screen pixel puts the icon grid on whole
            // pixels.
            double gx = Math.floor(gs[0]) + 0.5, gy = Math.floor(gs[1]) + 0.5;
            // Sub-samples per screen pixel along each axis: kr 0.5 gives ceil(1.99) = 2, while kr
            // 1 gives 1, since the 0.01 keeps rounding error from adding a second sample.
            int nr = (int) Math.ceil(1 / kr - 0.01), np = (int) Math.ceil(1 / kp - 0.01);
            // The scan square around the grip covers the largest projected extent of the icon plus
            // two pixels of margin.
            double ext = Math.max(P.w * kr, P.h * kp) + 2;
            for (int r = (int) Math.floor(gy - ext); r <= gy + ext; r++)
             for (int X = (int) Math.floor(gx - ext); X <= gx + ext; X++) {
                double ex = X + 0.5 - gx, er = r + 0.5 - gy;
                // fr and fp are this pixel's offsets from the grip in icon pixels, along the
                // chosen screen axes.
                double fr = (ex * e1[0] + er * e1[1]) / kr, fp = (ex * e2[0] + er * e2[1]) / kp;
                int pick = -1, bestN = 0; Map<Integer,Integer> votes = nr * np > 1 ? new HashMap<>() : null;
                outer:
                for (int a = 0; a < nr; a++) for (int b = 0; b < np; b++) {
                    // Sub-samples are spread evenly across the screen pixel: with nr 2 they fall a
                    // quarter pixel either side of its centre, in icon units.
                    int col = gc + (int) Math.floor(fr + 0.5 + (((a + 0.5) / nr) - 0.5) / kr);
                    int row = gw - (int) Math.floor(fp + 0.5 + (((b + 0.5) / np) - 0.5) / kp);
                    if (!opaque(P, col, row)) continue;
                    int i = (row * P.w + col) * 4;
                    // With a single sample, the first opaque texel wins and is flagged 1, which
                    // outline later uses to draw a faint border.
                    if (votes == null) { pick = i; break outer; }
                    boolean inside = opaque(P, col - 1, row) && opaque(P, col + 1, row)
                                  && opaque(P, col, row - 1) && opaque(P, col, row + 1);
                    int cKey = (P.px[i] << 16) | (P.px[i+1] << 8) | P.px[i+2];
                    // When shrinking, the colour with the most weight wins. Interior texels count
                    // 3 and edge texels 1, so thin outlines inside the icon do not take over small
                    // sprites.
                    int n = votes.getOrDefault(cKey, 0) + (inside ? 3 : 1);
                    votes.put(cKey, n); if (n > bestN) { bestN = n; pick = i; }
                }
                if (pick < 0) continue;
                double pr = gc + 0.5 - P.w / 2.0 + fr, pq = P.h / 2.0 - gw - 0.5 + fp;
                // Maps the icon position back to plane units so depth follows the plane's
                // gradient, matching the depth the body would have at that spot.
                double tu = (pr * a1 + pq * a2) * tw, tv = (pr * b1 + pq * b2) * th;
                cv.put(X + cv.ax, r + cv.ay, o[2] + tu * ud + tv * vd, P.px, pick,
                       (votes != null ? 2 : 1) | side0 | (ex*ex + er*er < 6 ? 8 : 0));
             }
            // The resampled path is complete; the edge-on line below is only for planes seen
            // nearly side-on.
            return;
        }
        // Item seen edge-on: draw it as a line along its longer screen axis.
        double[] L = Math.hypot(U[0], U[1]) > Math.hypot(V[0], V[1]) ? U : V;
        double ln = Math.hypot(L[0], L[1]);
        double[] w = {L[0] / ln, L[1] / ln};
        int major = Math.abs(w[0]) > Math.abs(w[1]) ? 0 : 1;
        // step makes each cell advance exactly one pixel along the major axis; for a direction of
        // (0.8, 0.6), major is x and step is 1.25.
        double step = 1.0 / Math.abs(w[major]);
        // Each texel is spread over at least one cell, or over its projected width when that is
        // larger.
        double half = 0.5 * Math.max(Math.max(Math.abs(U[0]*w[0] + U[1]*w[1]) * tw,
                                              Math.abs(V[0]*w[0] + V[1]*w[1]) * th), step);
        // One best pixel per cell along the line, its depth from the max covered texel.
        Map<Long, double[]> cellD = new LinkedHashMap<>();
        Map<Long, Map<Integer,Integer>> cellVotes = new java.util.HashMap<>();
        Map<Long, int[]> cellBest = new java.util.HashMap<>(); // votes, source idx
        // Each opaque texel is projected to a position t along the line and added to every cell it
        // covers; cells that no texel reaches are never drawn.
        for (int y = 0; y < pic.h; y++) for (int x = 0; x < pic.w; x++) {
            if (!opaque(pic, x, y)) continue;
            double tu = (x + 0.5) * tw - TW / 2.0, tv = TH / 2.0 - (y + 0.5) * th;
            double t = (tu * U[0] + tv * V[0]) * w[0] + (tu * U[1] + tv * V[1]) * w[1];
            int i = (y * pic.w + x) * 4;
            double d1 = o[2] + tu * ud + tv * vd;
            int cKey = (pic.px[i] << 16) | (pic.px[i+1] << 8) | pic.px[i+2];
            int wt = opaque(pic, x-1, y) && opaque(pic, x+1, y) && opaque(pic, x, y-1) && opaque(pic, x, y+1) ? 3 : 1;
            for (long k = Math.round((t - half) / step); k <= Math.round((t + half) / step); k++) {
                // A cell takes the nearest depth of all texels it covers; the LinkedHashMap keeps
                // first-seen order for drawing.
                cellD.computeIfAbsent(k, _k -> new double[]{-1e9})[0] = Math.max(cellD.get(k)[0], d1);
                Map<Integer,Integer> vt = cellVotes.computeIfAbsent(k, _k -> new HashMap<>());
                int n = vt.getOrDefault(cKey, 0) + wt; vt.put(cKey, n);
                int[] cb = cellBest.computeIfAbsent(k, _k -> new int[]{0, -1});
                // cellBest keeps the texel whose colour has the highest running vote, with
                // interior texels weighted 3 as on the resampled path.
                if (n > cb[0]) { cb[0] = n; cb[1] = i; }
            }
        }
        // Shields get a second, slightly deeper copy one pixel across the line for thickness.
        int[] out = major == 0 ? new int[]{0, o[1] > -20 ? 1 : -1} : new int[]{o[0] > 0 ? 1 : -1, 0};
        for (var en : cellD.entrySet()) {
            long k = en.getKey();
            double X = o[0] + w[0] * k * step, Rr= o[1] + w[1] * k * step;
            // Edge-on pixels always carry flag 2, so outline draws a dark border around them, not
            // a faint one.
            int how = 2 | side0 | (Math.pow(X - gs[0], 2) + Math.pow(Rr - gs[1], 2) < 6 ? 8 : 0);
            int ci = cellBest.get(k)[1];
            cv.put((int) Math.floor(X) + cv.ax, (int) Math.floor(Rr) + cv.ay, en.getValue()[0], pic.px, ci, how);
            if (shield) cv.put((int) Math.floor(X) + cv.ax + out[0], (int) Math.floor(Rr) + cv.ay + out[1],
                               en.getValue()[0] - 0.5, pic.px, ci, how);
        }
    }

    /**
     * Render one frame at the default size and anchor.
     * @param dir view direction in quarter turns  @param phase walk cycle phase, 0..1  @param amp walk amplitude 0..1
     * @param headYaw radians  @param pose "sneak"|"sit"|"swim"|"glide"|"sleep", anything else stands
     * @param swing 0..1 attack swing  @param gear held items, or null  @param glintPhase glint band offset
     */
    public static Frame renderFrame(Model model, int dir, double phase, double amp, double headYaw,
                                    String pose, double swing, Gear gear, int glintPhase) {
        // Uses the default 56×60 frame with the feet anchor at (28, 50).
        return renderFrame(model, dir, phase, amp, headYaw, pose, swing, gear, glintPhase, FW, FH, AX, AY);
    }

    /** Variant with an explicit canvas + anchor. */
    public static Frame renderFrame(Model model, int dir, double phase, double amp, double headYaw,
                                    String pose, double swing, Gear gear, int glintPhase, int w, int h, int ax, int ay) {
        // A tilt of 1.0 lets depth and height count equally in both screen y and the depth value.
        return renderFrame(model, dir, phase, amp, headYaw, pose, swing, gear, glintPhase, w, h, ax, ay, 1.0);
    }

    /**
     * Render one frame of the posed player with depth-sorted points, held items
     * via {@link #heldItem}, glint and outline. {@code tilt} sets how much depth
     * shifts points vertically on screen.
     */
    public static Frame renderFrame(Model model, int dir, double phase, double amp, double headYaw,
                                    String pose, double swing, Gear gear, int glintPhase,
                                    int w, int h, int ax, int ay, double tilt) {
        // A fresh canvas per frame keeps frames independent; the model is stored so heldItem can
        // read the arm width.
        Canvas cv = new Canvas(w, h, ax, ay, tilt);
        cv.model = model;
        // A single sine drives legs and arms in opposite directions; for phase 0.25 and amp 1, s =
        // 1, legA = 0.42 and armA = -0.38.
        double s = Math.sin(phase * Math.PI * 2);
        double legA = s * 0.42 * amp, armA = -s * 0.38 * amp, bodyA = 0, upperDy = 0, legZ = 0;
        // Near the ends of a brisk stride (amp above 0.3 and |s| above 0.72) the upper body drops
        // one unit.
        double bob = amp > 0.3 && Math.abs(s) > 0.72 ? -1 : 0;
        double pitch = 0, lift = 0;
        // Sneaking leans the torso 0.45 rad, lowers the upper body by 2 and moves both legs 3 units
        // back in depth; both arms lean 0.35 forward with it below.
        if ("sneak".equals(pose)) { bodyA = 0.45; upperDy = -2; legZ = -3; }
        if ("sit".equals(pose))   { legA = -1.4137167; } // legs forward
        // Swim and glide pitch the whole model 90° and lift it by 5; gliding also straightens both
        // legs and arms.
        if ("swim".equals(pose) || "glide".equals(pose)) { pitch = Math.PI / 2; lift = 5; legA *= 0.5; if ("glide".equals(pose)) { legA = 0; armA = 0; } }
        if ("sleep".equals(pose)) { pitch = -Math.PI / 2; lift = 9; legA = 0; armA = 0; }
        // The attack swing adds up to -1.5 rad to the right arm, peaking at swing 0.5 and
        // returning to 0 at swing 1.
        double swingR = swing > 0 ? -Math.sin(swing * Math.PI) * 1.5 : 0;
        // Each quarter turn of dir turns the view by -90°; dir 1 gives a cosine of about 0 and a
        // sine of -1.
        double phi = (-dir * Math.PI / 2);
        cv.cf = Math.cos(phi); cv.sf = Math.sin(phi);
        double depthK = (dir % 2) == 1 ? 1.6 : 1.0; // side views get more depth
        cv.pitch = pitch; cv.lift = lift; cv.cp = Math.cos(pitch); cv.sp = Math.sin(pitch);
        {
            boolean lh = gear != null && gear.leftHanded();
            Pic rItem = gear != null ? (lh ? gear.off() : gear.main()) : null;
            Pic lItem = gear != null ? (lh ? gear.main() : gear.off()) : null;
            // An arm that holds something, even with an empty hand when the model's flag is set,
            // is raised by π/10 and swings half as much while walking.
            boolean rHolds = rItem != null || model.holdsRight;
            boolean lHolds = lItem != null || model.holdsLeft;
            double rArm = rHolds ? armA * 0.5 - Math.PI / 10 : armA;
            double lArm = lHolds ? -armA * 0.5 - Math.PI / 10 : -armA;
            if ("sit".equals(pose)) { rArm -= 0.6283185307179586; lArm -= 0.6283185307179586; } // arms forward
            if ("sneak".equals(pose)) { rArm += 0.35; lArm += 0.35; } // both arms lean with the body
            rArm += swingR;
            double rYaw = 0, lYaw = 0;
            // The first call only checks whether the use has a pose; the second passes the real
            // walk swing and charge progress.
            double[] up = gear != null && gear.use() != null ? usePose(gear.use(), 0, 0) : null;
            if (up != null) {
                // The main hand is the right arm unless the player is left-handed, and useOff
                // picks the other hand; for example, a left-handed main-hand use lands on the left
                // arm.
                boolean useRight = !(gear.useOff() ^ lh);
                up = usePose(gear.use(), useRight ? armA : -armA,
                             gear.stage() == null ? 0 : CHARGE_AT[gear.stage()]);
                double useA = up[0], otherA = up[1], useY = up[2], otherY = up[3];
                if (useRight) {
                    if (!Double.isNaN(useA)) rArm = useA;
                    if (!Double.isNaN(otherA)) { lArm = otherA; lYaw = otherY; }
                    rYaw = useY;
                } else {
                    if (!Double.isNaN(useA)) lArm = useA;
                    if (!Double.isNaN(otherA)) { rArm = otherA; rYaw = -otherY; } // mirrored
                    lYaw = -useY;
                }
                if (up[4] == 1) { rYaw -= headYaw; lYaw -= headYaw; } // arms turn with the head
            }
            // {part, swingA, yawA, dy, dz}
            List<Object[]> poses = new ArrayList<>();
            poses.add(new Object[]{model.rleg, legA, "sit".equals(pose) ? -Math.PI / 10 : 0.0, 0.0, legZ});
            // When sitting, both legs share legA and point forward, splayed by ±π/10 of yaw;
            // otherwise the left leg swings opposite the right.
            poses.add(new Object[]{model.lleg, "sit".equals(pose) ? legA : -legA, "sit".equals(pose) ? Math.PI / 10 : 0.0, 0.0, legZ});
            poses.add(new Object[]{model.body, bodyA, 0.0, bob + upperDy, 0.0});
            poses.add(new Object[]{model.rarm, rArm, -rYaw, bob + upperDy, 0.0});
            poses.add(new Object[]{model.larm, lArm, -lYaw, bob + upperDy, 0.0});
            poses.add(new Object[]{model.head, 0.0, headYaw, bob + upperDy, 0.0});
            if (model.wings != null) poses.add(new Object[]{
                    "glide".equals(pose) ? model.wings.get("glide")
                  : "sneak".equals(pose) ? model.wings.get("sneak") : model.wings.get("stand"),
                  bodyA, 0.0, bob + upperDy, 0.0});
            // Only the hand doing the use passes gear to heldItem, so the draw stage and blocking
            // hold apply to that item alone.
            Pic inUse = gear != null && gear.use() != null ? (gear.useOff() ? gear.off() : gear.main()) : null;
            for (Object[] ps : poses) {
                Part pt = (Part) ps[0]; double swingA = (double) ps[1], yawH = (double) ps[2], dy = (double) ps[3], dz = (double) ps[4];
                float[] P = pt.pts; double cx = pt.pivot[0], cy = pt.pivot[1], cz = pt.pivot[2];
                boolean arm = pt == model.rarm || pt == model.larm;
                // The head never gets extra depth; an arm gets the side-view depth boost scaled by
                // cos² of its swing, so with depthK 1.6 a hanging arm gets 1.6 and an arm raised
                // to ±π/2 gets 1.0.
                double thick = pt == model.head ? 1.0
                             : arm ? 1.0 + (depthK - 1.0) * Math.pow(Math.cos(swingA), 2) : depthK;
                Pic item = pt == model.rarm ? rItem : pt == model.larm ? lItem : null;
                if (item != null) heldItem(cv, item, pt == model.larm,
                        item == inUse ? gear : null, swingA, yawH, cx, cy + dy, cz, thick, dz);
                double cs = Math.cos(swingA), ss = Math.sin(swingA);
                double ch = Math.cos(yawH), sh = Math.sin(yawH);
                for (int i = 0; i < P.length; i += 10) {
                    double x = P[i] - cx, y = P[i+1] - cy, z = P[i+2] - cz;
                    double nx = P[i+3], ny = P[i+4], nz = P[i+5];
                    // Swinging turns about the pivot's x axis; normals turn the same way so
                    // shading and culling follow the limb.
                    if (swingA != 0) { double y2 = y * cs - z * ss, z2 = y * ss + z * cs; y = y2; z = z2;
                        double n2 = ny * cs - nz * ss, n3 = ny * ss + nz * cs; ny = n2; nz = n3; }
                    if (yawH != 0) { double x2 = x * ch + z * sh, z2 = -x * sh + z * ch; x = x2; z = z2;
                        double m2 = nx * ch + nz * sh, m3 = -nx * sh + nz * ch; nx = m2; nz = m3; }
                    // Depth is scaled only after the pivot is added back, matching heldItem's
                    // hand-depth scaling so items line up with the stretched arm.
                    x = x + cx; y = y + cy + dy; z = (z + cz) * thick + dz;
                    if (pitch != 0) { double y3 = y * cv.cp - z * cv.sp, z3 = y * cv.sp + z * cv.cp;
                        y = y3 + lift; z = z3;
                        double n2 = ny * cv.cp - nz * cv.sp, n3 = ny * cv.sp + nz * cv.cp; ny = n2; nz = n3; }
                    double X = x * cv.cf + z * cv.sf, Z = -x * cv.sf + z * cv.cf;
                    double NX = nx * cv.cf + nz * cv.sf, NZ = -nx * cv.sf + nz * cv.cf;
                    // The culling test uses the normal's component toward the viewer under the
                    // same tilt as the projection.
                    if (ny * cv.tilt + NZ <= 0.01) continue; // back-facing
                    int sx = (int) Math.floor(X) + cv.ax, sy = (int) Math.floor(Z * cv.tilt - y) + cv.ay;
                    if (sx < 0 || sy < 0 || sx >= cv.w || sy >= cv.h) continue;
                    int k = sy * cv.w + sx;
                    double d = Z + y * cv.tilt;
                    // An arm does not cover its own hand's item pixels (away from the
                    // grip) unless it is well in front of them.
                    if (d <= cv.zb[k]) continue;
                    // The point is skipped when the pixel holds an item pixel that is not near the
                    // grip (bit 8 clear), belongs to this same arm (bit 4 set only for the left
                    // hand) and this point is less than 8 depth units nearer.
                    if (cv.held[k] != 0 && arm && (cv.held[k] & 8) == 0 && ((cv.held[k] & 4) == 0) == (pt == model.rarm) && d - cv.zb[k] < 8) continue;
                    // A limb point that wins clears the item flag, so outline then treats the
                    // pixel as body.
                    cv.zb[k] = (float) d; cv.held[k] = 0;
                    // Lighting starts at 0.8, adds up to 0.2 for upward normals, dims by up to
                    // 0.06 as the normal turns toward screen right and adds up to 0.03 toward the
                    // viewer; clamp8 handles any overshoot.
                    double shade = 0.80 + 0.20 * Math.max(ny, 0) - 0.06 * NX + 0.03 * NZ;
                    cv.rgba[k*4] = clamp8(P[i+6] * shade); cv.rgba[k*4+1] = clamp8(P[i+7] * shade); cv.rgba[k*4+2] = clamp8(P[i+8] * shade); cv.rgba[k*4+3] = 255;
                    // Stores the point's glint flag, which is 1 on enchanted armor and wings, for
                    // the tint pass.
                    cv.glint[k] = P[i+9];
                }
            }
        }

        // The tint runs before outline, so outline pixels, which are added afterwards, are never
        // tinted.
        applyGlint(cv, glintPhase);
        return outline(cv);
    }

    /**
     * Math.rint rounds halves to the even value, so 254.5 becomes 254 and 255.5 becomes 256, then
     * clamps to 255.
     */
    static int clamp8(double v) { return v <= 0 ? 0 : v >= 255 ? 255 : (int) Math.rint(v); }

    /** Purple sheen over enchanted fragments, with a brighter diagonal band
     *  whose position is set by {@code glintPhase}. */
    private static void applyGlint(Canvas cv, int glintPhase) {
        for (int y = 0; y < cv.h; y++) for (int x = 0; x < cv.w; x++) {
            int k = y * cv.w + x;
            if (cv.glint[k] <= 0f) continue;
            // floorMod keeps the result in 0..9 for any phase. 3 of every 10 diagonals form the
            // band, and raising glintPhase moves it toward larger x+y; for example x+y = 12 with
            // phase 2 falls in the band.
            boolean band = Math.floorMod((x + y) - glintPhase, 10) < 3;
            double a = band ? 0.50 : 0.18;
            int[] purple = band ? new int[]{200, 150, 255} : new int[]{140, 80, 220};
            for (int c = 0; c < 3; c++)
                cv.rgba[k*4+c] = clamp8(cv.rgba[k*4+c] + (purple[c] - cv.rgba[k*4+c]) * a);
        }
    }

    /** Dark one-pixel outline around drawn pixels, fainter where it only borders
     *  resampled item pixels. Outline pixels take the nearest neighbour's depth. */
    private static Frame outline(Canvas cv) {
        // zo is a separate copy, so outline depths never change the neighbour depths read while
        // scanning.
        byte[] out = new byte[cv.w * cv.h * 4]; float[] zo = cv.zb.clone();
        // Casting each float 0..255 channel to a byte keeps the low 8 bits, so 128..255 become
        // negative bytes with the right unsigned value.
        for (int i = 0; i < out.length; i++) out[i] = (byte) cv.rgba[i];
        for (int y = 0; y < cv.h; y++) for (int x = 0; x < cv.w; x++) {
            int k = y * cv.w + x;
            // Only empty pixels can become outline; any drawn pixel keeps its colour.
            if (cv.rgba[k*4+3] != 0) continue;
            double best = -1e9; boolean faint = true;
            for (int[] dd : new int[][]{{1,0},{-1,0},{0,1},{0,-1}}) {
                int X = x + dd[0], Y = y + dd[1]; if (X < 0 || Y < 0 || X >= cv.w || Y >= cv.h) continue;
                int j = Y * cv.w + X; if (cv.rgba[j*4+3] == 0) continue;
                // Neighbours are read from cv, not out, so new outline pixels never spread
                // further. faint stays true only when every drawn neighbour is a single-sample
                // item pixel.
                if ((cv.held[j] & 3) != 1) faint = false; best = Math.max(best, cv.zb[j]);
            }
            // The border takes the nearest neighbour's depth and alpha 90 when faint or 170
            // otherwise; pixels with no drawn neighbour stay fully transparent.
            if (best > -1e9) { out[k*4] = 0x22; out[k*4+1] = 0x18; out[k*4+2] = 0x14; out[k*4+3] = (byte)(faint ? 90 : 170); zo[k] = (float) best; }
        }
        // Returns the packed colour bytes with the outline depth copy, using the canvas size and
        // anchor that were passed in.
        return new Frame(cv.w, cv.h, cv.ax, cv.ay, out, zo);
    }
}
