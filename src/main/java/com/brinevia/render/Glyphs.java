/*
 * The characters the default font draws from bitmaps. The constructor reads
 * assets/minecraft/font/default.json from every source, the last source first as the game stacks
 * packs, and notes for each codepoint the first bitmap provider that has it: its sheet, the cell's
 * row and column, and the provider's height and ascent. of cuts that cell out of the sheet on first
 * use, trimmed to the columns that hold any pixel, and keeps it. Other provider types (space,
 * reference, ttf, unihex) draw nothing here.
 */
package com.brinevia.render;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.image.BufferedImage;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Font glyphs from the packs' bitmap providers, as images with the height and ascent the font
 * gives them.
 */
public final class Glyphs {

    /**
     * One glyph: its pixels at the sheet's own resolution, the height it is drawn at in font pixels
     * (the provider's {@code height}, 8 by default) and its {@code ascent} above the baseline.
     */
    public record Glyph(BufferedImage image, int height, int ascent) {}

    /** Where a codepoint's cell lies: the sheet's asset path, the cell and the grid, and the metrics. */
    private record Cell(String sheet, int row, int col, int rows, int cols, int height, int ascent) {}

    private final AssetReader reader;
    private final Map<Integer, Cell> cells = new HashMap<>();
    private final Map<Integer, Optional<Glyph>> cut = new ConcurrentHashMap<>();

    public Glyphs(AssetReader reader) {
        this.reader = reader;
        for (byte[] raw : reader.readAll("assets/minecraft/font/default.json")) {
            // A file that is not a font's JSON adds what it held before the part that can't be read.
            try { providers(JsonParser.parseString(new String(raw, StandardCharsets.UTF_8)).getAsJsonObject()); }
            catch (RuntimeException ignored) {}
        }
    }

    /** Note the cells of one font file's bitmap providers, in file order. */
    private void providers(JsonObject font) {
        if (!font.has("providers")) return;
        for (JsonElement pe : font.getAsJsonArray("providers")) {
            JsonObject p = pe.getAsJsonObject();
            if (!p.has("type") || !p.get("type").getAsString().equals("bitmap")
                    || !p.has("file") || !p.has("ascent") || !p.has("chars")) continue;
            // "minecraft:font/ascii.png" lies at assets/minecraft/textures/font/ascii.png.
            String sheet = AssetReader.texturePath(p.get("file").getAsString().replaceFirst("\\.png$", ""), "");
            int height = p.has("height") ? p.get("height").getAsInt() : 8;
            int ascent = p.get("ascent").getAsInt();
            var rows = p.getAsJsonArray("chars");
            int cols = rows.isEmpty() ? 0 : (int) rows.get(0).getAsString().codePoints().count();
            for (int r = 0; r < rows.size(); r++) {
                int[] cps = rows.get(r).getAsString().codePoints().toArray();
                // U+0000 marks an empty cell; an earlier provider keeps a codepoint it already has.
                for (int c = 0; c < Math.min(cols, cps.length); c++)
                    if (cps[c] != 0) cells.putIfAbsent(cps[c], new Cell(sheet, r, c, rows.size(), cols, height, ascent));
            }
        }
    }

    /** The glyph the font draws for a codepoint; empty when no bitmap has it or its sheet is missing. */
    public Optional<Glyph> of(int codepoint) {
        Cell c = cells.get(codepoint);
        if (c == null) return Optional.empty();
        return cut.computeIfAbsent(codepoint, k -> Optional.ofNullable(cut(c)));
    }

    /** The cell cut out of its sheet, as wide as its rightmost column with any pixel (whole when blank). */
    private Glyph cut(Cell c) {
        BufferedImage sheet = reader.image(c.sheet());
        if (sheet == null) return null;
        int cw = sheet.getWidth() / c.cols(), ch = sheet.getHeight() / c.rows();
        int x0 = c.col() * cw, y0 = c.row() * ch, w = 0;
        for (int x = 0; x < cw; x++)
            for (int y = 0; y < ch; y++)
                if ((sheet.getRGB(x0 + x, y0 + y) >>> 24) != 0) w = x + 1;
        if (w == 0) w = cw;
        BufferedImage out = new BufferedImage(w, ch, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < ch; y++)
            for (int x = 0; x < w; x++) out.setRGB(x, y, sheet.getRGB(x0 + x, y0 + y));
        return new Glyph(out, c.height(), c.ascent());
    }
}
