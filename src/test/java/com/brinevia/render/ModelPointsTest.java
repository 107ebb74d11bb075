/*
 * The rules ModelPoints follows from the game's model format: display transforms and their
 * left-hand mirror, element turns with rescale, tint by tintindex, and animated textures by tick.
 */
package com.brinevia.render;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ModelPointsTest {

    @TempDir Path dir;

    @Test
    void leftHandBorrowsTheRightHandTransformMirrored() throws Exception {
        new TinyPack(dir).json("assets/minecraft/models/item/wand.json",
                "{'display':{'thirdperson_righthand':{'rotation':[0,90,0],'translation':[4,0,0]}}}");
        try (AssetReader reader = new AssetReader(List.of(dir))) {
            AssetReader.Model m = reader.model("item/wand");
            // Each point is ten floats: position x, y, z, normal x, y, z, then red, green and blue
            // on a 0 to 255 scale, then alpha; this one is a block east with an east-facing
            // normal.
            float[] east = {1, 0, 0, 1, 0, 0, 0, 0, 0, 0};
            // A quarter turn about y takes east to north; the translation is in sixteenths.
            float[] right = ModelPoints.transformed(east, ModelPoints.display(m, "thirdperson_righthand"));
            // The turn sends both position and normal to z = -1, and the 4 sixteenths of
            // translation add 0.25 to x after the turn; added before it, they would give z = -1.25
            // instead.
            assertArrayEquals(new float[]{0.25f, 0, -1, 0, 0, -1}, java.util.Arrays.copyOf(right, 6), 1e-6f);
            float[] left = ModelPoints.transformed(east, ModelPoints.display(m, "thirdperson_lefthand", true));
            // The model defines no left-hand transform; with the flag set, the right-hand one
            // comes back mirrored across x, so the turn sends east to south (z = 1) and the
            // translation becomes -0.25.
            assertArrayEquals(new float[]{-0.25f, 0, 1, 0, 0, 1}, java.util.Arrays.copyOf(left, 6), 1e-6f);
        }
    }

    @Test
    void rescaledTurnKeepsTheElementAcrossTheBlock() throws Exception {
        new TinyPack(dir)
                .json("assets/minecraft/models/block/slab.json", "{'textures':{'all':'block/white'},'elements':[{"
                        + "'from':[0,0,0],'to':[16,16,16],'rotation':{'origin':[8,8,8],'axis':'y','angle':45,'rescale':true},"
                        + "'faces':{'up':{'texture':'#all'}}}]}")
                .png("assets/minecraft/textures/block/white.png", 16, 16, (x, y) -> 0xFFFFFFFF);
        try (AssetReader reader = new AssetReader(List.of(dir))) {
            float[] pts = ModelPoints.of(reader, reader.model("block/slab"), -1, false);
            float most = 0;
            // Stepping by ten visits the x of every point and keeps the largest.
            for (int i = 0; i < pts.length; i += 10) most = Math.max(most, pts[i]);
            // The corner turned onto the x axis is stretched by 1/cos 45° back to the block's edge
            // (0.71 without rescale).
            assertEquals(1.0, most, 0.03);
            // pts[4] is the first point's normal y: the only face is up, and a turn about y leaves
            // that normal pointing straight up.
            assertEquals(1f, pts[4]);
        }
    }

    @Test
    void onlyTintIndexZeroFacesTakeTheTint() throws Exception {
        new TinyPack(dir)
                .json("assets/minecraft/models/block/two.json", "{'textures':{'all':'block/white'},'elements':[{"
                        + "'from':[0,0,0],'to':[16,16,16],'faces':{'south':{'texture':'#all','tintindex':0},"
                        + "'north':{'texture':'#all','tintindex':1}}}]}")
                .png("assets/minecraft/textures/block/white.png", 16, 16, (x, y) -> 0xFFFFFFFF);
        try (AssetReader reader = new AssetReader(List.of(dir))) {
            float[] pts = ModelPoints.of(reader, reader.model("block/two"), 0x336699, true);
            for (int i = 0; i < pts.length; i += 10) {
                // A positive normal z marks the south face, the one with tintindex 0, which gets
                // white times 0x336699, that is 51, 102, 153; the north face, with tintindex 1,
                // stays 255.
                float[] rgb = pts[i + 5] > 0 ? new float[]{0x33, 0x66, 0x99} : new float[]{255, 255, 255};
                assertArrayEquals(rgb, new float[]{pts[i + 6], pts[i + 7], pts[i + 8]});
                assertEquals(1f, pts[i + 9]);
            }
        }
    }

    @Test
    void animatedTextureShowsTheStepTheTickFallsOn() throws Exception {
        new TinyPack(dir)
                .json("assets/minecraft/models/block/lamp.json", "{'textures':{'all':'block/lamp'},'elements':[{"
                        + "'from':[0,0,0],'to':[16,16,16],'faces':{'up':{'texture':'#all'}}}]}")
                .png("assets/minecraft/textures/block/lamp.png", 16, 32, (x, y) -> y < 16 ? 0xFFFF0000 : 0xFF0000FF)
                .json("assets/minecraft/textures/block/lamp.png.mcmeta", "{'animation':{'frametime':2}}");
        try (AssetReader reader = new AssetReader(List.of(dir))) {
            AssetReader.Model m = reader.model("block/lamp");
            assertTrue(ModelPoints.animated(reader, m));
            // Two steps of two ticks each, looping: red, blue, red.
            assertEquals(255f, ModelPoints.of(reader, m, -1, false, 1.5)[6]);
            // Tick 2 starts the second step, so blue, at index 8, is full.
            assertEquals(255f, ModelPoints.of(reader, m, -1, false, 2)[8]);
            // Tick 4 completes one loop of 4 ticks and lands on red again.
            assertEquals(255f, ModelPoints.of(reader, m, -1, false, 4)[6]);
        }
    }
}
