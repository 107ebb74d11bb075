/*
 * Turns a JSON bone tree plus one PNG texture into a cloud of coloured, normal-carrying sample
 * points once per registered key, then splats those points into RGBA and depth buffers for a given
 * facing and animation pose. add parses and stores a model; frame renders on the small map canvas
 * and returns encoded bytes cached under a key/facing/pose-step string, while draw renders on the
 * larger portrait canvas and returns an uncached Frame. Each render runs bone posing with limb
 * swing, back-face culling, a depth test and flat shading, then outline, then crop. Both maps are
 * concurrent and shared by all callers; a key must be added before frame or draw return anything
 * but null.
 */
package com.brinevia.render;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

/**
 * Renders entity models to per-direction RGBA frames from geometry plus a single
 * texture, with on-the-fly pose animation. The render shows the model with no
 * floor. Frames are keyed by a coarse pose phase/amplitude so idle and walk
 * become facing-quantized animation strips.
 *
 * <p>Encoded frames are cached per (model, dir, pose) in a
 * {@link ConcurrentHashMap}, so each frame renders once and all callers share it.
 * The caches are cleared by {@link #clear}.</p>
 */
public final class EntitySprites {
    /** Sample points per texture unit along each face axis, before growth. */
    private static final int SAMPLES = 2;
    /**
     * Map canvas is 128x128; the anchor (64,104) is the pixel where a point at model x 0, zero
     * depth and the feet plane lands, leaving 104 rows above it for the body and 24 below.
     */
    private static final int EW = 128, EH = 128, EAX = 64, EAY = 104;

    /**
     * tilt scales depth into screen rows, light and lift feed lit; the four-argument form gives
     * tilt 1, light 1, lift 0, which lit treats as the untouched path.
     */
    private record Canvas(int w, int h, int ax, int ay, float tilt, float light, float lift) {
        Canvas(int w, int h, int ax, int ay) { this(w, h, ax, ay, 1f, 1f, 0f); }
    }

    /**
     * MAP serves the cached frame path; PORTRAIT only supplies size and anchor, since draw builds
     * a fresh Canvas with the caller's tilt and lighting.
     */
    private static final Canvas MAP = new Canvas(EW, EH, EAX, EAY);
    private static final Canvas PORTRAIT = new Canvas(320, 320, 160, 200);
    /**
     * Model y of the feet plane: render uses BASE - y as height, so a point at y 24 sits on the
     * anchor row and one at y 0 sits 24 rows above it at tilt 1 and zero depth.
     */
    private static final float BASE = 24f;

    /**
     * pose holds at least nine floats: 0-2 pivot offset, 3-5 rotation in radians about x, y, z,
     * and 6-8 per-axis scale, as read by walk and render.
     */
    private record Bone(String name, float[] pose) {}
    /** One geometry part: its full bone chain (for posing) and its cubes' points. */
    private record Part(List<Bone> chain, float[] pts) {}  // 9 floats per point: position, normal, rgb

    /** One pre-parsed model: its parts' sampling points. */
    public record Model(List<Part> parts) {}

    /**
     * ax and ay give the anchor inside the cropped image; depth is row-major like rgba, and pixels
     * inside the crop that nothing covered keep the -1e9 sentinel.
     */
    public record Frame(int w, int h, int ax, int ay, byte[] rgba, float[] depth) {}

    private final Map<String, Model> models = new ConcurrentHashMap<>();
    /**
     * Keys look like "key/dir-phase-amp" and are built only in frame.
     */
    private final Map<String, byte[]> frames = new ConcurrentHashMap<>();
    /**
     * Once the map holds more than 4096 entries, the next miss empties it wholesale before storing
     * the new frame.
     */
    private static final int MAX_CACHED = 4096;

    /** Register one type by parsing its geometry + texture once; rendering is then
     *  cheap geometry transforms (no mesh/quad is built). */
    public void add(String key, JsonObject geometry, byte[] png) throws IOException {
        // ImageIO.read returns null when no installed reader recognises the bytes, which is why
        // the next line checks for it.
        BufferedImage im = ImageIO.read(new ByteArrayInputStream(png));
        if (im == null) throw new IOException("not an image: " + key);
        // Re-adding a key replaces its model; frames already cached under that key stay until
        // clear empties the map.
        models.put(key, build(geometry, im));
    }

    /** Drop all registered models and cached frames. */
    public void clear() { models.clear(); frames.clear(); }

    public boolean has(String key) { return models.containsKey(key); }
    public int size() { return models.size(); }

    /** Encoded EMSP sprite for a type/facing/pose, or null if not registered.
     *  Phase and amplitude come as coarse steps (phase in twelfths, amplitude in
     *  quarters) so the cache stays bounded. */
    public byte[] frame(String key, int dir, int phaseStep, int ampStep) {
        Model m = models.get(key);
        if (m == null) return null;
        // For example key "cow", dir 1, phaseStep 3, ampStep 4 gives id "cow/1-3-4".
        String id = key + "/" + dir + "-" + phaseStep + "-" + ampStep;
        byte[] got = frames.get(id);
        if (got != null) return got;
        if (frames.size() > MAX_CACHED) frames.clear();   // coarse bound; re-render lazily
        // Steps become fractions: phaseStep 3 gives phase 0.25, where sin(2π·0.25) = 1 is the peak
        // swing, and ampStep 4 gives amplitude 1.
        byte[] made = encode(render(m, dir, phaseStep / 12f, ampStep / 4f, MAP));
        // Two threads missing on the same id may both render; the frames are identical because
        // render depends only on its arguments, so whichever put lands last is harmless.
        frames.put(id, made);
        return made;
    }

    /** Flat full-resolution RGBA frame for client-side rendering, or null if absent. */
    public Frame draw(String key, int dir, float phase, float amp) {
        return draw(key, dir, phase, amp, 1f);
    }

    /** Flat frame with an elevation tilt (1 = side view, ~0 = top-down). */
    public Frame draw(String key, int dir, float phase, float amp, float tilt) {
        return draw(key, dir, phase, amp, tilt, 1f, 0f);
    }

    /** Portrait-canvas frame with the given tilt and lighting applied, or null
     *  if not registered. */
    public Frame draw(String key, int dir, float phase, float amp, float tilt,
                      float light, float lift) {
        Model m = models.get(key);
        // Nothing here is cached; every call renders the whole model again.
        return m == null ? null : render(m, dir, phase, amp,
                new Canvas(PORTRAIT.w(), PORTRAIT.h(), PORTRAIT.ax(), PORTRAIT.ay(), tilt, light, lift));
    }

    private static float[] floats(JsonArray a) {
        float[] out = new float[a.size()];
        for (int i = 0; i < out.length; i++) out[i] = a.get(i).getAsFloat();
        return out;
    }

    /** Parse the root tree into flat sampling points, once. Each visible cube face
     *  becomes a grid of points (about two per model unit, scaled by the bones'
     *  growth) carrying local position, face normal and rgb, so rendering is just
     *  per-point transforms — no mesh, no quads. */
    private static Model build(JsonObject def, BufferedImage im) {
        // tex holds the texture size the geometry's UVs are measured in; su and sv scale those
        // units to real pixels, so a declared 64x32 with a 128x64 image gives su = sv = 2.
        JsonArray tex = def.getAsJsonArray("tex");
        float su = im.getWidth() / tex.get(0).getAsFloat();
        float sv = im.getHeight() / tex.get(1).getAsFloat();
        // The whole image is read once as row-major ARGB ints, so addCube indexes it as px[ty * iw
        // + tx].
        int[] px = im.getRGB(0, 0, im.getWidth(), im.getHeight(), null, 0, im.getWidth());
        List<Part> parts = new ArrayList<>();
        // The root node starts with an empty chain and growth 1; its own bone is named "root".
        walk(def.getAsJsonObject("root"), "root", List.of(), 1f, px, im.getWidth(), im.getHeight(), su, sv, parts);
        return new Model(List.copyOf(parts));
    }

    /** Walk the tree, emitting one part (all its cubes' points, in the part's
     *  local space) per part node, carrying its bone chain so rendering animates
     *  every limb with its own swing. */
    private static void walk(JsonObject part, String name, List<Bone> chain, float grow,
                             int[] px, int iw, int ih, float su, float sv, List<Part> out) {
        float[] pose = floats(part.getAsJsonArray("pose"));
        // The chain is copied so sibling subtrees each extend their own list rather than a shared
        // one.
        List<Bone> ch = new ArrayList<>(chain);
        ch.add(new Bone(name, pose));
        // Growth multiplies the largest scale axis down the tree: a parent scaled 2 and a child
        // scaled 1.5 give the child growth 3, so enlarged parts are sampled more densely and leave
        // no gaps when splatted.
        float g2 = grow * Math.max(pose[6], Math.max(pose[7], pose[8]));
        List<Float> pts = new ArrayList<>();
        if (part.has("cubes")) {
            for (JsonElement c : part.getAsJsonArray("cubes"))
                addCube(pts, floats(c.getAsJsonArray()), px, iw, ih, su, sv, g2);
        }
        // A node with no cubes, or whose texels were all skipped, emits no Part but still passes
        // its bone down to its children through ch.
        if (!pts.isEmpty()) {
            float[] arr = new float[pts.size()];
            for (int i = 0; i < arr.length; i++) arr[i] = pts.get(i);
            out.add(new Part(List.copyOf(ch), arr));
        }
        // Children are visited in JSON object order, and each child's chain ends with its own
        // bone.
        if (part.has("children"))
            for (Map.Entry<String, JsonElement> e : part.getAsJsonObject("children").entrySet())
                walk(e.getValue().getAsJsonObject(), e.getKey(), ch, g2, px, iw, ih, su, sv, out);
    }

    /** Emit the cube's visible-face points (9 floats each: position, face
     *  normal, rgb) in the cube's own local space. */
    private static void addCube(List<Float> pts, float[] cube, int[] px, int iw, int ih,
                                float su, float sv, float grow) {
        // cube: {u,v, x,y,z,w,h,d, gx,gy,gz, mirror, tsu,tsv, faceMask[, fu,fv,fw,fh ×6]}
        float u = cube[0], v = cube[1], x = cube[2], y = cube[3], z = cube[4];
        float w = cube[5], h = cube[6], d = cube[7], gx = cube[8], gy = cube[9], gz = cube[10];
        boolean mirror = cube[11] != 0;
        float tsu = cube[12], tsv = cube[13];
        // Bits 0-5 follow the face order below; a clear bit hides that face.
        int mask = (int) cube[14];
        // When present, the trailing 24 floats give an explicit UV rectangle (u, v, width, height)
        // per face in the same order, replacing the box-unwrap layout.
        float[] rects = cube.length > 15 ? Arrays.copyOfRange(cube, 15, cube.length) : null;
        // Inflation widens the geometry on both sides but leaves the UV sizes alone, so the
        // texture stretches over the larger box.
        float x0 = x - gx, x1 = x + w + gx, y0 = y - gy, y1 = y + h + gy, z0 = z - gz, z1 = z + d + gz;
        float W = x1 - x0, H = y1 - y0, D = z1 - z0;
        for (int bit = 0; bit < 6; bit++) {
            float fu, fv, fw, fh;
            switch (bit) {  // face order: down, up, north(-z), south(+z), west(-x), east(+x)
                // Box-unwrap layout: with u = v = 0 and w = h = d = 8, down is at (8,0), up
                // (16,0), north (8,8), south (24,8), west (0,8), east (16,8), each 8x8.
                case 0 -> { fu = u + d;         fv = v;     fw = w; fh = d; }
                case 1 -> { fu = u + d + w;     fv = v;     fw = w; fh = d; }
                case 2 -> { fu = u + d;         fv = v + d; fw = w; fh = h; }
                case 3 -> { fu = u + 2 * d + w; fv = v + d; fw = w; fh = h; }
                case 4 -> { fu = u;             fv = v + d; fw = d; fh = h; }
                default -> { fu = u + d + w;    fv = v + d; fw = d; fh = h; }
            }
            if (rects != null) { fu = rects[bit * 4]; fv = rects[bit * 4 + 1];
                fw = rects[bit * 4 + 2]; fh = rects[bit * 4 + 3]; }
            // Negative widths or heights (flipped UVs) are kept; only zero-size faces and masked
            // faces are dropped.
            if ((mask & (1 << bit)) == 0 || fw == 0 || fh == 0) continue;
            // About two samples per texture unit times growth: fw 8 at growth 1 gives 16 columns,
            // while fw 0.2 rounds to 0 and is raised to 1.
            int nu = Math.max(1, Math.round(Math.abs(fw) * SAMPLES * grow));
            int nv = Math.max(1, Math.round(Math.abs(fh) * SAMPLES * grow));
            for (int iu = 0; iu < nu; iu++) for (int jv = 0; jv < nv; jv++) {
                // a = across fw, b = across fh
                float a = (iu + 0.5f) / nu, b = (jv + 0.5f) / nv;
                // Worked example: fu 8, fw 8, a 0.5, tsu 1, su 2 gives floor(12 · 2) = texel 24.
                int tx = (int) Math.floor((fu + a * fw) / tsu * su);
                int ty = (int) Math.floor((fv + b * fh) / tsv * sv);
                if (tx < 0 || ty < 0 || tx >= iw || ty >= ih) continue;
                int argb = px[ty * iw + tx];
                // Fully transparent texels emit no point, so cutout textures leave holes in the
                // model.
                if (((argb >>> 24) & 0xff) < 1) continue;
                float X, Y, Z, nx, ny, nz;
                switch (bit) {
                    // Each case lays (a, b) across the face in the orientation its texture region
                    // is read, and gives the face's axis-aligned unit normal.
                    case 0 -> { X = x0 + a * W; Y = y0;     Z = z1 - b * D; nx = 0; ny = -1; nz = 0; }
                    case 1 -> { X = x0 + a * W; Y = y1;     Z = z1 - b * D; nx = 0; ny = 1;  nz = 0; }
                    case 2 -> { X = x0 + a * W; Y = y0 + b * H; Z = z0;     nx = 0; ny = 0;  nz = -1; }
                    case 3 -> { X = x1 - a * W; Y = y0 + b * H; Z = z1;     nx = 0; ny = 0;  nz = 1; }
                    case 4 -> { X = x0;     Y = y0 + b * H; Z = z1 - a * D; nx = -1; ny = 0; nz = 0; }
                    default -> { X = x1;    Y = y0 + b * H; Z = z0 + a * D; nx = 1;  ny = 0; nz = 0; }
                }
                // Mirroring reflects X about the centre of the inflated box, so texels run the
                // other way across x.
                if (mirror) { X = x0 + x1 - X; nx = -nx; }  // reflect position + face normal about the box center
                // Nine floats per point, matching Part: position, normal, then rgb as 0-255
                // values.
                pts.add(X); pts.add(Y); pts.add(Z);
                pts.add(nx); pts.add(ny); pts.add(nz);
                pts.add((float) ((argb >> 16) & 0xff)); pts.add((float) ((argb >> 8) & 0xff));
                pts.add((float) (argb & 0xff));
            }
        }
    }

    /** Per-limb swing angles (x, y, z) for a bone name, by phase s and amplitude amp.
     *  Four-legged mobs pass legs in diagonal pairs (right-front+left-hind phase
     *  opposite left-front+right-hind) so the gait stays; nested parts inherit via
     *  the parent chain. */
    private static void limbSwing(String name, float s, float amp, float[] into) {
        // At amplitude 1 and the peak of s this is 0.6 rad for legs and 0.48 rad for arms; s is
        // negative for half the cycle, so paired limbs reverse.
        float A = 0.6f * amp * s;
        into[0] = into[1] = into[2] = 0f;
        // Names must match exactly; unmatched names get zero swing and move only through their
        // parents' bones.
        switch (name) {
            case "right_hind_leg", "left_front_leg", "right_leg" -> into[0] = A;
            case "left_hind_leg", "right_front_leg", "left_leg" -> into[0] = -A;
            case "right_arm" -> into[0] = -A * 0.8f;
            case "left_arm" -> into[0] = A * 0.8f;
            default -> {
                // wings flap about z, tail fins/body gesture about y, tentacles undulate about x
                if (name.contains("wing")) into[2] = (name.startsWith("left") ? 1 : -1) * 0.9f * amp * s;
                else if (name.contains("tail_fin") || name.contains("back_fin") || name.equals("body_back")
                        || name.equals("tail")) into[1] = 0.45f * amp * s;
                else if (name.startsWith("tentacle")) into[0] = 0.3f * amp * s;
            }
        }
    }

    /** Render the model into the canvas. Each part's points are posed through its
     *  bone chain with per-limb swing (see {@link #limbSwing}); points are
     *  back-face culled, depth-tested and flat-lit, a 1px dark outline traces the
     *  edges, and the canvas is cropped to the opaque pixels. dir is a quarter-turn
     *  yaw step. */
    private static Frame render(Model model, int dir, float phase, float amp, Canvas cv) {
        // A zeroed buffer means every pixel starts transparent black.
        byte[] rgba = new byte[cv.w() * cv.h() * 4];
        float[] zb = new float[cv.w() * cv.h()];
        // The sentinel is below any real depth, and larger depth means nearer, so the first point
        // on a pixel always wins.
        Arrays.fill(zb, -1e9f);
        // phase 0 and 0.5 give s = 0, 0.25 gives 1, 0.75 gives -1.
        float s = (float) Math.sin(phase * Math.PI * 2);

        // Yaw convention: 0 front, 1 right, 2 back, 3 left.
        float phi = (float) (-dir * Math.PI / 2);
        float cf = (float) Math.cos(phi), sf = (float) Math.sin(phi);

        float[] swing = new float[3];
        for (Part part : model.parts()) {
            // This part's chain frames, outermost first (each bone rotates about
            // its pivot within its parent's frame).
            float[][] R = new float[part.chain().size()][], S = new float[part.chain().size()][];
            float[][] off = new float[part.chain().size()][];
            for (int i = 0; i < R.length; i++) {
                Bone b = part.chain().get(i);
                float[] p = b.pose();
                limbSwing(b.name(), s, amp, swing);
                float xr = p[3] + swing[0], yr = p[4] + swing[1], zr = p[5] + swing[2];
                float cx = (float) Math.cos(xr), sx = (float) Math.sin(xr);
                float cy = (float) Math.cos(yr), sy = (float) Math.sin(yr);
                float cz = (float) Math.cos(zr), sz = (float) Math.sin(zr);
                // Row-major Rz·Ry·Rx, so a vector is turned about x first, then y, then z.
                R[i] = new float[]{cz * cy, cz * sy * sx - sz * cx, cz * sy * cx + sz * sx,
                        sz * cy, sz * sy * sx + cz * cx, sz * sy * cx - cz * sx,
                        -sy, cy * sx, cy * cx};
                S[i] = new float[]{p[6], p[7], p[8]};
                off[i] = new float[]{p[0], p[1], p[2]};
            }

            float[] P = part.pts();
            for (int i = 0; i < P.length; i += 9) {
                // Push the point outward through the part's bones, innermost first.
                float x = P[i], y = P[i + 1], z = P[i + 2];
                float nx = P[i + 3], ny = P[i + 4], nz = P[i + 5];
                // Innermost bone first: each step scales, rotates and offsets the point into its
                // parent's frame until it reaches root space.
                for (int m = R.length - 1; m >= 0; m--) {
                    float[] r = R[m], sc = S[m], o = off[m];
                    float X = x * sc[0], Y = y * sc[1], Z = z * sc[2];
                    x = r[0] * X + r[1] * Y + r[2] * Z + o[0];
                    y = r[3] * X + r[4] * Y + r[5] * Z + o[1];
                    z = r[6] * X + r[7] * Y + r[8] * Z + o[2];
                    // Normals take only the rotation, not the scale or offset.
                    float a = r[0] * nx + r[1] * ny + r[2] * nz;
                    float b = r[3] * nx + r[4] * ny + r[5] * nz;
                    float c = r[6] * nx + r[7] * ny + r[8] * nz;
                    nx = a; ny = b; nz = c;
                }
                // Flip y about the feet plane, then apply the yaw.
                float wy = BASE - y, wnz = -nz, wny = -ny;
                float X = x * cf + (-z) * sf;
                float Z = -x * sf + (-z) * cf;
                float NX = nx * cf + wnz * sf;
                float NZ = -nx * sf + wnz * cf;
                // View coords: X right, screen y = depth * tilt - height; view
                // depth = depth + height * tilt.
                float VY = Z * cv.tilt() - wy, VZ = Z + wy * cv.tilt(), VNY = wny * cv.tilt() + NZ;
                // Culls points whose view-space normal faces away from, or nearly edge-on to, the
                // viewer at this tilt.
                if (VNY <= 0.01f) continue;  // back-facing at this tilt
                int pxx = (int) Math.floor(X) + cv.ax();
                int pyy = (int) Math.floor(VY) + cv.ay();
                if (pxx < 0 || pyy < 0 || pxx >= cv.w() || pyy >= cv.h()) continue;
                int k = pyy * cv.w() + pxx;
                // On an exact depth tie the earlier point keeps the pixel.
                if (VZ <= zb[k]) continue;  // nearer = larger view depth
                zb[k] = VZ;
                // Flat face shading: upward faces brightest, small side terms.
                float shade = 0.8f + 0.2f * Math.max(wny, 0f) - 0.06f * NX + 0.03f * NZ;
                rgba[k * 4] = lit(P[i + 6] * shade, cv);
                rgba[k * 4 + 1] = lit(P[i + 7] * shade, cv);
                rgba[k * 4 + 2] = lit(P[i + 8] * shade, cv);
                // Before outlining, alpha is only ever 0 or 255.
                rgba[k * 4 + 3] = (byte) 0xff;
            }
        }
        // Outline runs after every part is drawn so it rings only the final silhouette, and crop
        // runs last so the ring stays inside the bounds.
        outline(rgba, zb, cv);
        return crop(rgba, zb, cv);
    }

    /** Lighting for portraits: scale by `light`, then lift toward white by
     *  `lift`. The identity case (ground sprites) stays bit-exact. */
    private static byte lit(float v, Canvas cv) {
        // Identity settings take the plain clamp so map sprites keep their exact values.
        if (cv.light() == 1f && cv.lift() == 0f) return clamp(v);
        // light 0.5, lift 0.2, v 200: c = 100, then 100 + 155 · 0.2 = 131.
        float c = Math.min(255f, v * cv.light());
        return clamp(c + (255f - c) * cv.lift());
    }

    /**
     * Values are clamped to 0..255 and truncated toward zero, so 254.9 becomes 254.
     */
    private static byte clamp(float v) { return (byte) (v < 0 ? 0 : v > 255 ? 255 : (int) v); }

    /** Trace a 1px dark silhouette ring around the opaque region, at the
     *  nearest neighbouring depth. */
    private static void outline(byte[] rgba, float[] zb, Canvas cv) {
        // Reading from a copy keeps freshly written outline pixels from counting as opaque
        // neighbours, so the ring stays one pixel wide.
        byte[] src = rgba.clone();
        int[] dx = {1, -1, 0, 0}, dy = {0, 0, 1, -1};
        for (int y = 0; y < cv.h(); y++) for (int x = 0; x < cv.w(); x++) {
            int k = y * cv.w() + x;
            if (src[k * 4 + 3] != 0) continue;
            // The ring pixel takes the largest neighbouring depth, i.e. the nearest opaque
            // neighbour.
            float best = -1e9f;
            for (int i = 0; i < 4; i++) {
                int X = x + dx[i], Y = y + dy[i];
                if (X < 0 || Y < 0 || X >= cv.w() || Y >= cv.h()) continue;
                int j = Y * cv.w() + X;
                if (src[j * 4 + 3] != 0 && zb[j] > best) best = zb[j];
            }
            if (best > -1e9f) {
                rgba[k * 4] = 0x22; rgba[k * 4 + 1] = 0x18; rgba[k * 4 + 2] = 0x14;
                // Alpha below 255 leaves the ring semi-transparent.
                rgba[k * 4 + 3] = (byte) 0xaa;
                // Depth is written so the ring carries a usable depth in the frame and encoding.
                zb[k] = best;
            }
        }
    }

    private static Frame crop(byte[] rgba, float[] zb, Canvas cv) {
        // Bounds start inverted so the first opaque pixel sets all four.
        int x0 = cv.w(), y0 = cv.h(), x1 = -1, y1 = -1;
        for (int y = 0; y < cv.h(); y++) for (int x = 0; x < cv.w(); x++) {
            if (rgba[(y * cv.w() + x) * 4 + 3] == 0) continue;
            if (x < x0) x0 = x; if (x > x1) x1 = x;
            if (y < y0) y0 = y; if (y > y1) y1 = y;
        }
        // With no opaque pixel the result is a 1x1 transparent frame with anchor 0,0 and depth 0.
        if (x1 < 0) return new Frame(1, 1, 0, 0, new byte[4], new float[1]);
        int w = x1 - x0 + 1, h = y1 - y0 + 1;
        byte[] out = new byte[w * h * 4];
        float[] depth = new float[w * h];
        for (int y = 0; y < h; y++) {
            System.arraycopy(rgba, ((y + y0) * cv.w() + x0) * 4, out, y * w * 4, w * 4);
            System.arraycopy(zb, (y + y0) * cv.w() + x0, depth, y * w, w);
        }
        // The anchor shifts by the crop origin: ax 64 with x0 40 becomes 24.
        return new Frame(w, h, cv.ax() - x0, cv.ay() - y0, out, depth);
    }

    /** EMSP encoding: "EMSP", 4 u16s (w, h, ax, ay), w*h RGBA bytes, then per-pixel
     *  u16 depth = round((depthUnits + 512) * 64), clamped to 0..65535:
     *  ~0.0156-unit steps over ±512 model units (transparent pixels store 0). */
    private static byte[] encode(Frame f) {
        // A 12-byte header, four bytes per pixel and two per depth: a 10x20 frame encodes to 12 +
        // 800 + 400 = 1212 bytes.
        byte[] out = new byte[12 + f.rgba().length + f.w() * f.h() * 2];
        out[0] = 'E'; out[1] = 'M'; out[2] = 'S'; out[3] = 'P';
        putShort(out, 4, f.w()); putShort(out, 6, f.h());
        putShort(out, 8, f.ax()); putShort(out, 10, f.ay());
        System.arraycopy(f.rgba(), 0, out, 12, f.rgba().length);
        int at = 12 + f.rgba().length;
        for (int i = 0; i < f.depth().length; i++) {
            // Depth 0 encodes as 32768; the -1e9 sentinel clamps to 0; 512 and above clamp to
            // 65535.
            int d = Math.round((f.depth()[i] + 512f) * 64f);
            putShort(out, at + i * 2, Math.max(0, Math.min(65535, d)));
        }
        return out;
    }

    private static void putShort(byte[] a, int at, int v) {
        // Big-endian, high byte first; only the low 16 bits of v are kept.
        a[at] = (byte) (v >> 8); a[at + 1] = (byte) v;
    }
}
