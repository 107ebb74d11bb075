/*
 * A player sheet drawn from a tiny pack: a skin the test paints and a block worn on the head; a
 * sneaking player seen from the front.
 */
package com.brinevia.render;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.image.BufferedImage;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ArmorStandTest {

    @TempDir Path dir;

    @Test
    void blockWornOnTheHeadCoversTheFaceAboveTheSkinnedBody() throws Exception {
        new TinyPack(dir)
                .json("assets/minecraft/items/cap.json", "{'model':{'type':'model','model':'minecraft:item/cap'}}")
                .json("assets/minecraft/models/item/cap.json", TinyPack.cube("{'all':'block/cap'}", ""))
                .png("assets/minecraft/textures/block/cap.png", 16, 16, (x, y) -> 0xFF0000FF);
        // The skin's base layer is red and its second layer left empty.
        BufferedImage skin = new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < 64; y++)
            for (int x = 0; x < 64; x++)
                if (y < 16 ? x < 32 : y < 32 || y >= 48 && x >= 16 && x < 48) skin.setRGB(x, y, 0xFFFF0000);
        try (AssetReader reader = new AssetReader(List.of(dir))) {
            ArmorStand.Look look = new ArmorStand.Look(skin, false,
                    List.of(new ArmorStand.Worn(ItemLook.of("cap"), null)), null, null, null, false);
            ArmorStand.Sheet sheet = ArmorStand.render(reader, look, 2);
            assertEquals(2, sheet.frames());
            assertEquals(4 * sheet.frameHeight(), sheet.image().getHeight());
            // Facing front: the cap's front (10 px wide, above the arms) is nearer than the face.
            int ax = sheet.anchorX(), ay = sheet.anchorY();
            int cap = sheet.image().getRGB(ax, ay - 29), body = sheet.image().getRGB(ax, ay - 17);
            assertEquals(0xFF, cap >>> 24);
            assertEquals(0, (cap >> 16) & 0xFF);
            assertEquals(0xFF, body >>> 24);
            assertEquals(0, body & 0xFF);
            assertEquals(0, sheet.image().getRGB(ax + 7, ay - 29) >>> 24);
        }
    }

    @Test
    void aSneakingPlayerLeansBothArmsAlike() {
        int[] px = new int[64 * 64 * 4];
        for (int i = 3; i < px.length; i += 4) px[i] = 0xFF;
        PlayerSprites.Model model = PlayerSprites.buildModel(new PlayerSprites.Pic(64, 64, px), false, List.of());
        PlayerSprites.Frame front = PlayerSprites.renderFrame(model, 0, 0, 0, 0, "sneak", 0, null, 0);
        // Seen from the front, the drawn outline is the same on both sides of the anchor.
        for (int y = 0; y < front.h(); y++)
            for (int x = 0; x < front.ax(); x++)
                assertEquals(front.rgba()[(y * front.w() + x) * 4 + 3] != 0,
                        front.rgba()[(y * front.w() + 2 * front.ax() - 1 - x) * 4 + 3] != 0, x + "," + y);
    }
}
