/*
 * Item icons drawn from a tiny pack: a cube model through its gui display transform, and a flat
 * item grown to a picture size.
 */
package com.brinevia.render;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.image.BufferedImage;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ItemIconsTest {

    @TempDir Path dir;

    @Test
    void cubeShowsItsSouthFaceLeftToRightInsideADarkEdge() throws Exception {
        new TinyPack(dir)
                .json("assets/minecraft/items/cube.json", "{'model':{'type':'model','model':'minecraft:item/cube'}}")
                .json("assets/minecraft/models/item/cube.json", TinyPack.cube("{'all':'block/halves'}",
                        "'display':{'gui':{'rotation':[0,0,0],'scale':[0.5,0.5,0.5]}}"))
                .png("assets/minecraft/textures/block/halves.png", 16, 16, (x, y) -> x < 8 ? 0xFFFF0000 : 0xFF0000FF);
        try (AssetReader reader = new AssetReader(List.of(dir))) {
            BufferedImage icon = ItemIcons.of(reader, ItemLook.of("cube"));
            // Half a block wide on 32 px: columns 8 to 23, front lit at 0.82.
            assertEquals(0xFFD10000, icon.getRGB(10, 16));
            assertEquals(0xFF0000D1, icon.getRGB(20, 16));
            assertEquals(0xAA221814, icon.getRGB(7, 16));
            assertEquals(0, icon.getRGB(2, 2));

            BufferedImage big = ItemIcons.of(reader, ItemLook.of("cube"), 300, false);
            // Drawn at 100 px and grown three times: the edge is left off.
            assertEquals(300, big.getWidth());
            assertEquals(0xFFD10000, big.getRGB(90, 150));
            assertEquals(0, big.getRGB(72, 150));
        }
    }

    @Test
    void flatItemGrowsByWholePixelsCentred() throws Exception {
        new TinyPack(dir)
                .json("assets/minecraft/models/item/gem.json", "{'parent':'item/generated','textures':{'layer0':'item/gem'}}")
                .png("assets/minecraft/textures/item/gem.png", 16, 16, (x, y) -> x + y == 0 ? 0xFFFF0000 : 0xFFFFFF00);
        try (AssetReader reader = new AssetReader(List.of(dir))) {
            BufferedImage im = ItemIcons.of(reader, ItemLook.of("gem"), 50);
            // 16 px grows three times to 48 px, one pixel in from each side.
            assertEquals(0, im.getRGB(0, 0));
            assertEquals(0xFFFF0000, im.getRGB(1, 1));
            assertEquals(0xFFFF0000, im.getRGB(3, 3));
            assertEquals(0xFFFFFF00, im.getRGB(4, 4));
            assertEquals(0xFFFFFF00, im.getRGB(48, 48));
            assertEquals(0, im.getRGB(49, 49));
        }
    }
}
