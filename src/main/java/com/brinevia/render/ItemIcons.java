/*
 * Builds a 32x32 ARGB icon for an item, or one of a given size. of resolves the item's gui model and tint through
 * AssetReader; a model with no elements uses its layered flat image, tinted by glint when set,
 * while others are sampled into points by ModelPoints, moved by the model's "gui" display
 * transform and passed to draw. draw splats the points orthographically with a depth test, flat
 * shading and backface culling, then adds glint sheen and a one-pixel dark edge. sheen is shared
 * by both paths.
 */
package com.brinevia.render;

import java.awt.image.BufferedImage;
import java.util.Arrays;

/**
 * Renders an item's model to a small square icon. 3D models are rasterized
 * from their sampled points ({@link ModelPoints}) with the gui-slot transforms
 * ({@code display.gui}) at an orthographic camera, so they keep their shape.
 * Items with no element list take their flat-layer render instead.
 */
public final class ItemIcons {
    public static final int SIZE = 32;

    private ItemIcons() {}

    /** Icon for the item, or null when a model yields no visible pixels. */
    public static BufferedImage of(AssetReader assets, ItemLook item) {
        AssetReader.Model m = assets.model(assets.itemModel(item, AssetReader.Context.GUI));
        int tint = assets.itemTint(item);
        // The flat path can return null when layeredImage yields no image.
        if (m.elements().isEmpty()) {
            BufferedImage flat = assets.layeredImage(m, tint);
            if (flat != null && item.glint()) glint(flat);
            return flat;
        }
        float[] pts = ModelPoints.transformed(ModelPoints.of(assets, m, tint, item.glint()),
                ModelPoints.display(m, "gui"));
        return draw(pts, SIZE, true);
    }

    /** Icon at {@code size} pixels square, with the dark edge. */
    public static BufferedImage of(AssetReader assets, ItemLook item, int size) {
        return of(assets, item, size, true);
    }

    /**
     * Icon at {@code size} pixels square. A model with elements is drawn at a size of at most
     * {@link #MOST_DRAWN} that divides into it, sampled finely enough for that size, and grown by
     * whole pixels; {@code outline} keeps its one-pixel dark edge. A flat item is the two-argument
     * icon grown or shrunk to the size (flat icons have no edge). Null as for the two-argument form.
     */
    public static BufferedImage of(AssetReader assets, ItemLook item, int size, boolean outline) {
        AssetReader.Model m = assets.model(assets.itemModel(item, AssetReader.Context.GUI));
        if (m.elements().isEmpty()) {
            BufferedImage flat = of(assets, item);
            return flat == null ? null : fit(flat, size);
        }
        // 300 px is drawn at 100 and grown three times; 64 px is drawn as is.
        int n = size / ((size + MOST_DRAWN - 1) / MOST_DRAWN);
        double[] gui = ModelPoints.display(m, "gui");
        // Two samples a drawn pixel along the longest axis the transform scales to.
        double scale = 0;
        for (int c = 0; c < 3; c++) scale = Math.max(scale, Math.sqrt(gui[c] * gui[c] + gui[4 + c] * gui[4 + c] + gui[8 + c] * gui[8 + c]));
        double perUnit = Math.clamp(2 * n * scale / 16, ModelPoints.PER_UNIT, 16);
        float[] pts = ModelPoints.transformed(
                ModelPoints.of(assets, m, assets.itemTint(item), item.glint(), 0, perUnit), gui);
        BufferedImage im = draw(pts, n, outline);
        return im == null ? null : fit(im, size);
    }

    /** Largest size a model is drawn at before it is grown. */
    static final int MOST_DRAWN = 128;

    /**
     * The square image on a {@code size} canvas, nearest neighbour: grown by the largest whole factor
     * that fits and centred, or shrunk to the size.
     */
    private static BufferedImage fit(BufferedImage im, int size) {
        int w = im.getWidth();
        if (w == size) return im;
        // A 16 px icon on 50 px grows to 48 px at offset 1.
        int s = w < size ? size / w * w : size, o = (size - s) / 2;
        BufferedImage out = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < s; y++)
            for (int x = 0; x < s; x++) out.setRGB(o + x, o + y, im.getRGB(x * w / s, y * w / s));
        return out;
    }

    /**
     * Orthographic front-view splat of transformed model points (10 floats
     * each): xy are the position in a unit square centred on the origin, z the
     * depth (nearest wins), then the normal (backfaces culled by its z), rgb,
     * and the glint mark, on an n-pixel canvas; {@code outline} adds the dark edge. Null when nothing
     * landed on the canvas.
     */
    static BufferedImage draw(float[] pts, int n, boolean outline) {
        int[] rgb = new int[n * n];
        float[] zb = new float[n * n];
        boolean[] glint = new boolean[n * n];
        Arrays.fill(zb, Float.NEGATIVE_INFINITY);
        boolean any = false;
        for (int i = 0; i < pts.length; i += 10) {
            float nz = pts[i + 5];
            // Points whose normal points away from the camera are dropped, with a 0.01 margin so
            // edge-on faces still draw.
            if (nz < -0.01f) continue;  // backfaces
            // With n 32, x -0.5 maps to column 0, x 0.49 to column 31, and x 0.5 to column 32,
            // which is dropped.
            int sx = (int) Math.floor((pts[i] + 0.5) * n);
            int sy = (int) Math.floor((0.5 - pts[i + 1]) * n);  // model +y is up
            if (sx < 0 || sy < 0 || sx >= n || sy >= n) continue;
            int k = sy * n + sx;
            // Larger z is nearer; on a tie the earlier point keeps the pixel.
            if (pts[i + 2] <= zb[k]) continue;
            zb[k] = pts[i + 2];
            // Flat shade: top lit, front filled, right-facing sides dimmer.
            double shade = 0.62 + 0.38 * Math.max(pts[i + 4], 0f)
                    + 0.20 * Math.max(pts[i + 5], 0f) - 0.12 * pts[i + 3];
            shade = Math.clamp(shade, 0.45, 1.0);
            int r = PlayerSprites.clamp8(pts[i + 6] * shade);
            int g = PlayerSprites.clamp8(pts[i + 7] * shade);
            int b = PlayerSprites.clamp8(pts[i + 8] * shade);
            // Setting full alpha makes every covered pixel nonzero, even pure black, so the loop
            // below can use rgb[k] != 0 as "covered".
            rgb[k] = 0xFF000000 | (r << 16) | (g << 8) | b;
            glint[k] = pts[i + 9] > 0;
            any = true;
        }
        if (!any) return null;
        BufferedImage out = new BufferedImage(n, n, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < n; y++) for (int x = 0; x < n; x++) {
            int k = y * n + x;
            if (rgb[k] != 0) {
                out.setRGB(x, y, glint[k] ? sheen(rgb[k], x, y) : rgb[k]);
            } else {
                // Hairline dark edge around the silhouette.
                boolean edge = false;
                // Only the four direct neighbours count, so the edge is one pixel wide and skips
                // diagonal corners.
                for (int[] d : new int[][]{{1, 0}, {-1, 0}, {0, 1}, {0, -1}}) {
                    int X = x + d[0], Y = y + d[1];
                    if (X >= 0 && Y >= 0 && X < n && Y < n && rgb[Y * n + X] != 0) edge = true;
                }
                if (edge && outline) out.setRGB(x, y, 0xAA221814);
            }
        }
        return out;
    }

    /** Enchant tint over the flat-layer icon's visible pixels. */
    private static void glint(BufferedImage im) {
        for (int y = 0; y < im.getHeight(); y++) {
            for (int x = 0; x < im.getWidth(); x++) {
                int c = im.getRGB(x, y);
                // Only pixels with alpha of at least 128 get the sheen; fainter ones stay
                // untouched.
                if (c >>> 24 >= 128) im.setRGB(x, y, sheen(c, x, y));
            }
        }
    }

    /** Diagonal purple streaks blended over the pixel, keeping its alpha. */
    private static int sheen(int c, int x, int y) {
        // floorMod keeps the result in 0..9, so 3 of every 10 diagonals form the brighter band.
        boolean band = Math.floorMod(x + y, 10) < 3;
        double a = band ? 0.45 : 0.15;
        int[] purple = band ? new int[]{200, 150, 255} : new int[]{140, 80, 220};
        int r = (c >> 16) & 0xFF, g = (c >> 8) & 0xFF, b = c & 0xFF;
        // Linear blend toward the streak colour: red 0 in a band becomes 0 + 200 · 0.45 = 90.
        r = PlayerSprites.clamp8(r + (purple[0] - r) * a);
        g = PlayerSprites.clamp8(g + (purple[1] - g) * a);
        b = PlayerSprites.clamp8(b + (purple[2] - b) * a);
        return (c & 0xFF000000) | (r << 16) | (g << 8) | b;
    }
}
