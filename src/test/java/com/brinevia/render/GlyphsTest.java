/*
 * Glyphs from bitmap font providers stacked across two sources, as the game stacks packs.
 */
package com.brinevia.render;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GlyphsTest {

    @TempDir Path dir;

    @Test
    void laterPackWinsACodepointAndEarlierOnesStillDraw() throws Exception {
        // The base sheet is 16 by 8 and holds two codepoints in one row, so each cell is 8 pixels
        // square; the space provider covers only the space character.
        new TinyPack(dir.resolve("base"))
                .json("assets/minecraft/font/default.json", "{'providers':[{'type':'space','advances':{' ':4}},"
                        + "{'type':'bitmap','file':'minecraft:font/icons.png','height':9,'ascent':7,'chars':['\\ue000\\ue001']}]}")
                // Cell 0 is drawn in its five left columns, cell 1 fully.
                .png("assets/minecraft/textures/font/icons.png", 16, 8, (x, y) -> x < 5 ? 0xFF00FF00 : x >= 8 ? 0xFFFF8000 : 0);
        new TinyPack(dir.resolve("pack"))
                .json("assets/minecraft/font/default.json",
                        "{'providers':[{'type':'bitmap','file':'coins:glyphs/coin.png','ascent':6,'chars':['\\ue001']}]}")
                .png("assets/coins/textures/glyphs/coin.png", 4, 4, (x, y) -> 0xFFFFFF00);
        try (AssetReader reader = new AssetReader(List.of(dir.resolve("base"), dir.resolve("pack")))) {
            Glyphs glyphs = new Glyphs(reader);
            Glyphs.Glyph leaf = glyphs.of(0xe000).orElseThrow();
            // Cell 0 comes back trimmed to its five drawn columns but keeps the full cell height
            // of 8.
            assertEquals(5, leaf.image().getWidth());
            assertEquals(8, leaf.image().getHeight());
            assertEquals(0xFF00FF00, leaf.image().getRGB(4, 7));
            assertEquals(9, leaf.height());
            assertEquals(7, leaf.ascent());
            Glyphs.Glyph coin = glyphs.of(0xe001).orElseThrow();
            assertEquals(4, coin.image().getWidth());
            assertEquals(0xFFFFFF00, coin.image().getRGB(0, 0));
            // The coin provider gives no height and its image is only 4 tall, yet the height reads
            // 8, so a missing height falls back to 8 rather than to the image's size.
            assertEquals(8, coin.height());
            assertEquals(6, coin.ascent());
            // No provider defines A, the space provider included, so no glyph is found.
            assertTrue(glyphs.of('A').isEmpty());
        }
    }
}
