/*
 * The item ids the packs define, read from a folder pack and a zip pack, leaving out a source
 * that is not a pack; models whose parents name each other.
 */
package com.brinevia.render;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AssetReaderTest {

    @TempDir Path dir;

    @Test
    void packItemsListsItemDefinitionsOfPacksOnly() throws Exception {
        // The client root carries version.json next to its pack.mcmeta, and its dirt item is
        // missing from the expected list, while the folder root, which has no version.json,
        // counts.
        new TinyPack(dir.resolve("client")).json("pack.mcmeta", "{}").json("version.json", "{}")
                .json("assets/minecraft/items/dirt.json", "{}");
        // Stone is defined both here and in the zip yet is listed once; the file under models/item
        // adds no id.
        new TinyPack(dir.resolve("folder")).json("pack.mcmeta", "{}").json("assets/minecraft/items/stone.json", "{}")
                .json("assets/minecraft/models/item/stone.json", "{}");
        Path zip = dir.resolve("pack.zip");
        try (OutputStream out = Files.newOutputStream(zip); ZipOutputStream z = new ZipOutputStream(out)) {
            // Every entry is written empty. The bare items/ folder entry yields no id, and
            // wand.json under tools becomes mod:tools/wand, so the id keeps the subfolder and
            // drops .json.
            for (String name : new String[]{"pack.mcmeta", "assets/mod/items/", "assets/mod/items/tools/wand.json",
                    "assets/minecraft/items/stone.json"}) {
                z.putNextEntry(new ZipEntry(name));
                z.closeEntry();
            }
        }
        try (AssetReader reader = new AssetReader(List.of(dir.resolve("client"), dir.resolve("folder"), zip))) {
            assertEquals(List.of("minecraft:stone", "mod:tools/wand"), reader.packItems());
        }
    }

    @Test
    void modelsWhoseParentsNameEachOtherAreStillRead() throws Exception {
        // Besides a and b naming each other, c names itself as its parent.
        new TinyPack(dir).json("assets/minecraft/models/item/a.json", "{'parent':'minecraft:item/b'}")
                .json("assets/minecraft/models/item/b.json", "{'parent':'item/a','textures':{'all':'minecraft:block/b'}}")
                .json("assets/minecraft/models/item/c.json", "{'parent':'item/c'}");
        try (AssetReader reader = new AssetReader(List.of(dir))) {
            // a still gets the all texture from its parent b, so the cycle is cut only after b has
            // been read.
            assertEquals("minecraft:block/b", reader.model("item/a").textures().get("all").getAsString());
            // The chain of a model that names itself starts with its own id, with the minecraft
            // namespace added.
            assertEquals("minecraft:item/c", reader.model("item/c").chain().getFirst());
        }
    }
}
