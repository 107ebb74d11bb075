/*
 * Samples a block or item model's elements into points of ten floats each (position, normal,
 * colour, glint mark) and moves them with 3×4 affine matrices. of lays each element face out the way
 * the game lays its four vertices, reads the face texture through its uv (with the face's uv turn)
 * at the given tick, and turns the element about its rotation origin; display builds the matrix of
 * a model's display transform, affine and then build and chain others, and transformed applies
 * one to a point array. Points are in block units centred on the origin, so a full cube spans -0.5
 * to 0.5 on every axis, as the game's models are once it has moved them by half a block.
 */
package com.brinevia.render;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Arrays;
import java.util.Map;

/**
 * Point samples of a model's elements and the affine transforms that place them.
 *
 * <p>A matrix is a {@code double[12]} in rows: {@code m00 m01 m02 tx, m10 m11 m12 ty,
 * m20 m21 m22 tz}, so a point p maps to {@code M·p + t}.
 */
public final class ModelPoints {

    /** Samples per model unit (a sixteenth of a block) along each face edge by default. */
    static final double PER_UNIT = 4;

    /** Most samples along one face edge. */
    private static final int MOST_SAMPLES = 512;

    /** Face names in the order of the tables below. */
    private static final String[] FACES = {"down", "up", "north", "south", "west", "east"};

    /**
     * Vertices 0, 1 and 3 of each face as picks of {@code from} (0) or {@code to} (1) per axis, in
     * the order the game lays them: uv corner (u1,v1) goes to vertex 0, (u1,v2) to 1, (u2,v2) to 2
     * and (u2,v1) to 3, and vertex 2 completes the parallelogram.
     */
    private static final int[][] CORNERS = {
        {0, 0, 1,  0, 0, 0,  1, 0, 1},   // down
        {0, 1, 0,  0, 1, 1,  1, 1, 0},   // up
        {1, 1, 0,  1, 0, 0,  0, 1, 0},   // north
        {0, 1, 1,  0, 0, 1,  1, 1, 1},   // south
        {0, 1, 0,  0, 0, 0,  0, 1, 1},   // west
        {1, 1, 1,  1, 0, 1,  1, 1, 0},   // east
    };

    private static final float[][] NORMALS = {{0, -1, 0}, {0, 1, 0}, {0, 0, -1}, {0, 0, 1}, {-1, 0, 0}, {1, 0, 0}};

    private ModelPoints() {}

    /** A growable run of floats, added a point at a time. */
    public static final class FloatList {
        private float[] a = new float[1024];
        private int n;

        public void add(float... v) {
            // Doubling keeps appends amortized constant.
            if (n + v.length > a.length) a = Arrays.copyOf(a, Math.max(a.length * 2, n + v.length));
            System.arraycopy(v, 0, a, n, v.length);
            n += v.length;
        }

        public float[] toArray() { return Arrays.copyOf(a, n); }
    }

    /** The model's points at tick 0. */
    public static float[] of(AssetReader reader, AssetReader.Model model, int tint, boolean glint) {
        return of(reader, model, tint, glint, 0);
    }

    /**
     * The model's element faces as points: each face with a texture is sampled on a grid, texels
     * under half alpha are left out, faces with {@code tintindex} 0 are multiplied by {@code tint}
     * (when it is 0 or more), and every point carries glint 1 when {@code glint} is set. Animated
     * textures show the step that {@code tick} (in game ticks) falls on.
     */
    public static float[] of(AssetReader reader, AssetReader.Model model, int tint, boolean glint, double tick) {
        return of(reader, model, tint, glint, tick, PER_UNIT);
    }

    /** The same, sampling at least {@code perUnit} points per model unit along each face edge. */
    static float[] of(AssetReader reader, AssetReader.Model model, int tint, boolean glint, double tick, double perUnit) {
        FloatList out = new FloatList();
        for (JsonElement ee : model.elements()) {
            JsonObject e = ee.getAsJsonObject();
            double[] from = vec(e, "from", 0), to = vec(e, "to", 0);
            FloatList local = new FloatList();
            JsonObject faces = e.has("faces") ? e.getAsJsonObject("faces") : new JsonObject();
            for (Map.Entry<String, JsonElement> fe : faces.entrySet()) {
                int face = Arrays.asList(FACES).indexOf(fe.getKey());
                if (face < 0) continue;
                JsonObject f = fe.getValue().getAsJsonObject();
                String ref = AssetReader.resolveTexture(model.textures(), f.get("texture"));
                AssetReader.Tex tex = ref == null ? null : reader.tex(ref);
                // A face whose texture is missing draws nothing.
                if (tex == null) continue;
                int rgb = f.has("tintindex") && f.get("tintindex").getAsInt() == 0 ? tint : -1;
                face(local, face, from, to, uv(f, face, from, to), f.has("rotation") ? f.get("rotation").getAsInt() : 0,
                     tex, step(tex, tick), rgb, glint ? 1f : 0f, perUnit);
            }
            // Element units (0..16) become block units centred on the origin after the element's turn.
            double[] place = affine(1 / 16.0, 1 / 16.0, 1 / 16.0, -0.5, -0.5, -0.5);
            if (e.has("rotation")) place = then(turn(e.getAsJsonObject("rotation")), place);
            out.add(transformed(local.toArray(), place));
        }
        return out.toArray();
    }

    /** Whether any face texture of the model animates. */
    public static boolean animated(AssetReader reader, AssetReader.Model model) {
        for (JsonElement ee : model.elements()) {
            JsonObject e = ee.getAsJsonObject();
            if (!e.has("faces")) continue;
            for (Map.Entry<String, JsonElement> fe : e.getAsJsonObject("faces").entrySet()) {
                String ref = AssetReader.resolveTexture(model.textures(), fe.getValue().getAsJsonObject().get("texture"));
                AssetReader.Tex tex = ref == null ? null : reader.tex(ref);
                if (tex != null && tex.frames().size() > 1) return true;
            }
        }
        return false;
    }

    /** The animation step shown at {@code tick}; the sequence loops. */
    private static int[] step(AssetReader.Tex tex, double tick) {
        if (tex.frames().isEmpty()) return tex.argb();
        return tex.frames().get(Math.floorMod((long) Math.floor(tick / tex.ticks()), tex.frames().size()));
    }

    /** A face's uv as {u1, v1, u2, v2}: its own, or the game's default taken from the element's box. */
    private static double[] uv(JsonObject f, int face, double[] a, double[] b) {
        if (f.has("uv")) {
            JsonArray u = f.getAsJsonArray("uv");
            return new double[]{u.get(0).getAsDouble(), u.get(1).getAsDouble(), u.get(2).getAsDouble(), u.get(3).getAsDouble()};
        }
        return switch (face) {
            case 0 -> new double[]{a[0], 16 - b[2], b[0], 16 - a[2]};
            case 1 -> new double[]{a[0], a[2], b[0], b[2]};
            case 2 -> new double[]{16 - b[0], 16 - b[1], 16 - a[0], 16 - a[1]};
            case 3 -> new double[]{a[0], 16 - b[1], b[0], 16 - a[1]};
            case 4 -> new double[]{a[2], 16 - b[1], b[2], 16 - a[1]};
            default -> new double[]{16 - b[2], 16 - b[1], 16 - a[2], 16 - a[1]};
        };
    }

    /** Sample one face on a grid, in element units, into {@code out}. */
    private static void face(FloatList out, int face, double[] from, double[] to, double[] uv, int rotation,
                             AssetReader.Tex tex, int[] px, int tint, float glint, double perUnit) {
        int[] c = CORNERS[face];
        double[][] v = new double[3][3];
        for (int k = 0; k < 3; k++)
            for (int ax = 0; ax < 3; ax++) v[k][ax] = c[k * 3 + ax] == 0 ? from[ax] : to[ax];
        double[] da = {v[2][0] - v[0][0], v[2][1] - v[0][1], v[2][2] - v[0][2]};
        double[] db = {v[1][0] - v[0][0], v[1][1] - v[0][1], v[1][2] - v[0][2]};
        double la = Math.sqrt(da[0] * da[0] + da[1] * da[1] + da[2] * da[2]);
        double lb = Math.sqrt(db[0] * db[0] + db[1] * db[1] + db[2] * db[2]);
        // A face with no area is invisible in the game too.
        if (la == 0 || lb == 0) return;
        // The uv corners in vertex order, shifted by the face's uv turn (90 degrees a step).
        double[][] corner = {{uv[0], uv[1]}, {uv[0], uv[3]}, {uv[2], uv[3]}, {uv[2], uv[1]}};
        int r = Math.floorMod(rotation / 90, 4);
        double[] u0 = corner[r], u1 = corner[(1 + r) % 4], u2 = corner[(2 + r) % 4], u3 = corner[(3 + r) % 4];
        // Texels crossed along each edge, so a fine texture is sampled at least twice a texel.
        double texel = tex.size() / 16.0;
        double ta = Math.max(Math.abs(u3[0] - u0[0]), Math.abs(u3[1] - u0[1])) * texel;
        double tb = Math.max(Math.abs(u1[0] - u0[0]), Math.abs(u1[1] - u0[1])) * texel;
        int na = samples(la * perUnit, ta * 2), nb = samples(lb * perUnit, tb * 2);
        float[] n = NORMALS[face];
        for (int i = 0; i < na; i++) for (int j = 0; j < nb; j++) {
            double a = (i + 0.5) / na, b = (j + 0.5) / nb;
            // Bilinear over the four vertex uvs: vertex 0 at (0,0), 1 at (0,1), 2 at (1,1), 3 at (1,0).
            double u = (1 - a) * (1 - b) * u0[0] + (1 - a) * b * u1[0] + a * b * u2[0] + a * (1 - b) * u3[0];
            double w = (1 - a) * (1 - b) * u0[1] + (1 - a) * b * u1[1] + a * b * u2[1] + a * (1 - b) * u3[1];
            int tx = Math.clamp((long) Math.floor(u * texel), 0, tex.size() - 1);
            int ty = Math.clamp((long) Math.floor(w * texel), 0, tex.size() - 1);
            int argb = px[ty * tex.size() + tx];
            if ((argb >>> 24) < 128) continue;
            if (tint >= 0) argb = AssetReader.multiply(argb, tint);
            out.add((float) (v[0][0] + a * da[0] + b * db[0]), (float) (v[0][1] + a * da[1] + b * db[1]),
                    (float) (v[0][2] + a * da[2] + b * db[2]), n[0], n[1], n[2],
                    (argb >> 16) & 0xFF, (argb >> 8) & 0xFF, argb & 0xFF, glint);
        }
    }

    private static int samples(double byLength, double byTexels) {
        return Math.clamp((long) Math.ceil(Math.max(byLength, byTexels)), 1, MOST_SAMPLES);
    }

    /**
     * An element's rotation as a matrix in element units: turned by {@code angle} degrees about
     * {@code axis} through {@code origin}; with {@code rescale}, the two other axes are stretched by
     * 1/cos(angle) so the element keeps its width across the block.
     */
    private static double[] turn(JsonObject r) {
        double[] o = vec(r, "origin", 8);
        int axis = "xyz".indexOf(r.has("axis") ? r.get("axis").getAsString() : "y");
        double angle = r.has("angle") ? r.get("angle").getAsDouble() : 0;
        double k = r.has("rescale") && r.get("rescale").getAsBoolean() ? 1 / Math.cos(Math.toRadians(angle)) : 1;
        double[] s = {k, k, k};
        s[axis] = 1;
        return then(then(affine(1, 1, 1, -o[0], -o[1], -o[2]), rot(axis, angle)), affine(s[0], s[1], s[2], o[0], o[1], o[2]));
    }

    /** The model's display transform for a context, for the right hand. */
    public static double[] display(AssetReader.Model model, String ctx) {
        return display(model, ctx, false);
    }

    /**
     * The model's display transform for a context ({@code gui}, {@code head},
     * {@code thirdperson_righthand}, ...) as the game applies it: scale, then rotation about z, y and x,
     * then translation (given in sixteenths, kept within ±80; scale within ±4). A left-hand context
     * the model lacks borrows the right-hand one; {@code left} mirrors it (x translation, y and z
     * rotation negated). No transform gives the identity.
     */
    public static double[] display(AssetReader.Model model, String ctx, boolean left) {
        JsonObject d = model.display().get(ctx);
        if (d == null && ctx.endsWith("_lefthand")) d = model.display().get(ctx.replace("_lefthand", "_righthand"));
        if (d == null) return affine(1, 1, 1, 0, 0, 0);
        double[] r = vec(d, "rotation", 0), t = vec(d, "translation", 0), s = vec(d, "scale", 1);
        int m = left ? -1 : 1;
        double[] out = affine(Math.clamp(s[0], -4, 4), Math.clamp(s[1], -4, 4), Math.clamp(s[2], -4, 4), 0, 0, 0);
        out = then(then(then(out, rot(2, m * r[2])), rot(1, m * r[1])), rot(0, r[0]));
        return then(out, affine(1, 1, 1, m * Math.clamp(t[0] / 16, -5, 5), Math.clamp(t[1] / 16, -5, 5), Math.clamp(t[2] / 16, -5, 5)));
    }

    /** Scale each axis, then shift: p maps to (sx·x + tx, sy·y + ty, sz·z + tz). */
    public static double[] affine(double sx, double sy, double sz, double tx, double ty, double tz) {
        return new double[]{sx, 0, 0, tx, 0, sy, 0, ty, 0, 0, sz, tz};
    }

    /** {@code first} and then {@code next}: p maps to next(first(p)). */
    public static double[] then(double[] first, double[] next) {
        double[] out = new double[12];
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 4; col++) {
                double v = col == 3 ? next[row * 4 + 3] : 0;
                for (int k = 0; k < 3; k++) v += next[row * 4 + k] * first[k * 4 + col];
                out[row * 4 + col] = v;
            }
        }
        return out;
    }

    /**
     * A copy of the points moved by {@code m}: positions by the whole matrix, normals by its inverse
     * transpose (so mirrors and uneven scales keep them facing out), made unit length again.
     */
    public static float[] transformed(float[] pts, double[] m) {
        double a = m[0], b = m[1], c = m[2], d = m[4], e = m[5], f = m[6], g = m[8], h = m[9], i = m[10];
        // Cofactors: the inverse transpose times the determinant; its sign is put back below.
        double[] cof = {e * i - f * h, f * g - d * i, d * h - e * g,
                        c * h - b * i, a * i - c * g, b * g - a * h,
                        b * f - c * e, c * d - a * f, a * e - b * d};
        double sign = Math.signum(a * cof[0] + b * cof[1] + c * cof[2]);
        if (sign == 0) sign = 1;
        float[] out = pts.clone();
        for (int p = 0; p < out.length; p += 10) {
            double x = pts[p], y = pts[p + 1], z = pts[p + 2];
            out[p] = (float) (a * x + b * y + c * z + m[3]);
            out[p + 1] = (float) (d * x + e * y + f * z + m[7]);
            out[p + 2] = (float) (g * x + h * y + i * z + m[11]);
            double nx = pts[p + 3], ny = pts[p + 4], nz = pts[p + 5];
            double X = sign * (cof[0] * nx + cof[1] * ny + cof[2] * nz);
            double Y = sign * (cof[3] * nx + cof[4] * ny + cof[5] * nz);
            double Z = sign * (cof[6] * nx + cof[7] * ny + cof[8] * nz);
            double len = Math.sqrt(X * X + Y * Y + Z * Z);
            if (len == 0) len = 1;
            out[p + 3] = (float) (X / len);
            out[p + 4] = (float) (Y / len);
            out[p + 5] = (float) (Z / len);
        }
        return out;
    }

    /** A right-handed turn of {@code degrees} about axis 0 (x), 1 (y) or 2 (z). */
    private static double[] rot(int axis, double degrees) {
        double c = Math.cos(Math.toRadians(degrees)), s = Math.sin(Math.toRadians(degrees));
        return switch (axis) {
            case 0 -> new double[]{1, 0, 0, 0, 0, c, -s, 0, 0, s, c, 0};
            case 1 -> new double[]{c, 0, s, 0, 0, 1, 0, 0, -s, 0, c, 0};
            default -> new double[]{c, -s, 0, 0, s, c, 0, 0, 0, 0, 1, 0};
        };
    }

    /** Three numbers under {@code key}, each {@code fallback} when absent. */
    private static double[] vec(JsonObject o, String key, double fallback) {
        double[] v = {fallback, fallback, fallback};
        if (o.has(key) && o.get(key).isJsonArray()) {
            JsonArray a = o.getAsJsonArray(key);
            for (int i = 0; i < 3 && i < a.size(); i++) v[i] = a.get(i).getAsDouble();
        }
        return v;
    }
}
