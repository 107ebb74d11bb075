/*
 * Runs a staged server with both auction plugins and a resource-pack plugin, then checks the
 * auction feed it posts. The test writes a tiny resource pack holding a diamond item model and a
 * one-glyph bitmap font, plus one zAuctionHouse listing priced in that glyph, starts the stage and
 * adds a PlayerAuctions listing by console command. The icons post is read before the auctions
 * post, so every icon key a listing or glyph names can be checked against the posted icon set. A
 * purchase afterwards must shrink the next auctions post.
 */
package com.brinevia.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

class AuctionsTest {

    @Test
    void bothAuctionHousesArePostedWithItemAndPriceGlyphPicturesWhenOneChanges() throws Exception {
        // PlayerAuctions starts from its own sample data: two auctions, priced in "$" and "%price% gems"
        try (Stage stage = new Stage("ebk_abcdefgh12", "PlayerAuctions", "zAuctionHouse", "EnderAssets")) {
            Path pack = stage.root.resolve("plugins/EnderAssets/resourcepacks/tiny");
            Stage.put(pack, "pack.mcmeta", "{'pack':{'pack_format':46,'description':'tiny'}}");
            Stage.put(pack, "assets/minecraft/items/diamond.json", "{'model':{'type':'model','model':'minecraft:item/diamond'}}");
            Stage.put(pack, "assets/minecraft/models/item/diamond.json", "{'parent':'minecraft:item/generated','textures':{'layer0':'minecraft:item/diamond'}}");
            png(pack, "assets/minecraft/textures/item/diamond.png", 16);
            // The font maps one private-use character to gem.png with ascent 7; the feed later
            // reports it as glyph "e001".
            Stage.put(pack, "assets/minecraft/font/default.json", "{'providers':[{'type':'bitmap','file':'minecraft:font/gem.png','ascent':7,'chars':['\\ue001']}]}");
            png(pack, "assets/minecraft/textures/font/gem.png", 8);
            // The gems economy formats prices with that glyph character, so the apples' price text
            // must carry it.
            Stage.put(stage.root, "plugins/zAuctionHouse/items.yml", "economies:\n  gems: {name: gems, format: '%price% \ue001'}\nitems:\n"
                    + "- {id: 1, seller: 069a79f4-44e9-4726-a5be-fca90e38aaf5, seller-name: Notch, items: [{type: GOLDEN_APPLE, amount: 16}],"
                    + " price: 320, economy: gems, status: AVAILABLE, created: 1767225600000, expires: 0}\n");
            stage.start();
            // Adds a third PlayerAuctions listing: 3 diamonds for 12.5.
            stage.console("pa sell Steve 12.5 DIAMOND 3");

            JsonObject icons = stage.post("auctions/icons", 0).getAsJsonObject("icons");
            JsonObject body = stage.post("auctions", 0);
            JsonArray listings = body.getAsJsonArray("listings");
            // The two sample auctions, the diamonds just listed and the zAuctionHouse apples make
            // 4.
            assertEquals(4, listings.size(), listings.toString());
            JsonObject sword = find(listings, "PlayerAuctions:1");
            assertEquals("$2,500", sword.get("priceText").getAsString());
            assertEquals("Vault", sword.get("currency").getAsString());
            assertEquals("Notch", sword.get("sellerName").getAsString());
            // The first sample listing names no icon, while the diamond listing below does.
            assertFalse(sword.has("icon"));
            // The "%price% gems" format of the second sample listing gives "40 gems".
            assertEquals("40 gems", find(listings, "PlayerAuctions:2").get("priceText").getAsString());
            assertTrue(find(listings, "PlayerAuctions:2").get("bid").getAsBoolean());
            JsonObject diamonds = find(listings, "PlayerAuctions:3");
            assertEquals(12.5, diamonds.get("price").getAsDouble());
            assertEquals(3, diamonds.get("amount").getAsInt());
            // The diamond's icon key must be one of the icons already posted.
            assertTrue(icons.has(diamonds.get("icon").getAsString()), icons.keySet().toString());
            JsonObject apples = find(listings, "zAuctionHouse:1");
            assertEquals(16, apples.get("amount").getAsInt());
            assertEquals("320 \ue001", apples.get("priceText").getAsString());
            // The glyph is keyed by its character code in hex, without any prefix.
            JsonObject gem = body.getAsJsonObject("glyphs").getAsJsonObject("e001");
            assertEquals(7, gem.get("ascent").getAsInt());
            // The glyph's picture comes from gem.png and must also be among the posted icons.
            assertTrue(icons.has(gem.get("icon").getAsString()), icons.keySet().toString());

            // Buying zAuctionHouse listing 1 removes the apples, so the next post holds 3
            // listings.
            stage.console("zah buy Alex 1");
            assertEquals(3, stage.post("auctions", 1).getAsJsonArray("listings").size());
        }
    }

    private static JsonObject find(JsonArray listings, String id) {
        for (JsonElement listing : listings) {
            if (listing.getAsJsonObject().get("id").getAsString().equals(id)) return listing.getAsJsonObject();
        }
        // The whole array goes into the failure message, showing which ids were there.
        throw new AssertionError("No " + id + " in " + listings);
    }


    /** A square of one colour. */
    private static void png(Path root, String path, int size) throws IOException {
        BufferedImage im = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < size; y++) for (int x = 0; x < size; x++) im.setRGB(x, y, 0xFF40E0D0);
        // ImageIO does not create folders, so the parents are made first.
        Files.createDirectories(root.resolve(path).getParent());
        ImageIO.write(im, "png", root.resolve(path).toFile());
    }
}
