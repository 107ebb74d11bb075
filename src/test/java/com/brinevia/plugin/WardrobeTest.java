/*
 * Builds a tiny resource pack, cosmetic, pet and mob files and a skin image, then checks the look
 * sheet and catalog the plug-in posts for a player the site asks for. It also checks a new look
 * after a cosmetic is removed, and the site's asset asks. Everything is written before
 * Stage.start, then Alex joins; posts reads the numbered post files in order. The png helpers fill
 * a whole image with one ARGB colour, so drawnInBlue can tell Alex's blue skin from the pack's
 * colours. The second test only waits for the assets service to be ready when the pack path
 * setting holds a NUL character.
 */
package com.brinevia.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brinevia.api.BrineviaAssets;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.Test;

class WardrobeTest {

    private static final String ALEX = "069a79f4-44e9-4726-a5be-fca90e38aaf5";

    @Test
    void drawsTheWantedPlayerAndSendsThemAgainWhenTheirCosmeticsChange() throws Exception {
        try (Stage stage = new Stage("ebk_abcdefgh12", "EnderAssets", "HMCCosmetics", "MCPets", "MythicMobs")) {
            Path pack = stage.root.resolve("plugins/EnderAssets/resourcepacks/tiny/");
            // put turns ' into " for .mcmeta, .json and .bbmodel files, so these texts land as
            // JSON.
            Stage.put(pack, "pack.mcmeta", "{'pack':{'pack_format':46,'description':'tiny'}}");
            // The pack's own skin is 0xC08060: r 192, g 128, b 96, which drawnInBlue does not
            // count as blue.
            png(pack, "assets/minecraft/textures/entity/player/wide/steve.png", 64, 64, 0xFFC08060);
            Stage.put(pack, "assets/minecraft/equipment/iron.json", "{'layers':{'humanoid':[{'texture':'minecraft:iron'}]}}");
            png(pack, "assets/minecraft/textures/entity/equipment/humanoid/iron.png", 64, 32, 0xFFB0B0B0);
            // Paper with custom_model_data 1 uses the crown model, matching the crown cosmetic's
            // material PAPER and model-data 1.
            Stage.put(pack, "assets/minecraft/items/paper.json", "{'model':{'type':'range_dispatch','property':'custom_model_data',"
                    + "'entries':[{'threshold':1,'model':{'type':'model','model':'minecraft:item/crown'}}],"
                    + "'fallback':{'type':'model','model':'minecraft:item/crown'}}}");
            Stage.put(pack, "assets/minecraft/models/item/crown.json", "{'textures':{'0':'minecraft:item/crown'},'elements':[{'from':[4,0,4],"
                    + "'to':[12,4,12],'faces':{'north':{'uv':[0,0,16,16],'texture':'#0'},'up':{'uv':[0,0,16,16],'texture':'#0'}}}]}");
            png(pack, "assets/minecraft/textures/item/crown.png", 16, 16, 0xFFFFD700);
            // A blueprint with one cube whose texture is a green PNG embedded as a base64 data
            // URL.
            Stage.put(stage.root, "plugins/EnderAssets/blueprints/dragon_pet.bbmodel", "{'name':'dragon_pet','elements':[{'uuid':'e1',"
                    + "'from':[-4,0,-4],'to':[4,8,4],'faces':{'north':{'uv':[0,0,8,8]},'up':{'uv':[0,0,8,8]}}}],"
                    + "'outliner':[{'name':'body','uuid':'g1','origin':[0,0,0],'children':['e1']}],'textures':[{'name':'dragon',"
                    + "'source':'data:image/png;base64," + Base64.getEncoder().encodeToString(png(16, 16, 0xFF30A030)) + "'}]}");
            // Alex owns the crown and wears it in the HELMET slot, which the look reports as
            // helmet.
            Stage.put(stage.root, "plugins/HMCCosmetics/cosmetics.yml", "cosmetics:\n  crown:\n    slot: HELMET\n    item:\n"
                    + "      material: PAPER\n      model-data: 1\nusers:\n  " + ALEX + ":\n    owned: [crown]\n"
                    + "    wearing:\n      HELMET: crown\n");
            // The dragon pet names the mob DragonPet, whose spawn skill uses the dragon_pet model,
            // tying the pet to that blueprint.
            Stage.put(stage.root, "plugins/MCPets/pets.yml", "pets:\n  dragon:\n    name: Little Dragon\n    mythic-mob: DragonPet\n"
                    + "players:\n  " + ALEX + ":\n    available: [dragon]\n    active: dragon\n");
            Stage.put(stage.root, "plugins/MythicMobs/Mobs/pets.yml", "DragonPet:\n  Skills:\n  - model{mid=dragon_pet} @self ~onSpawn\n");
            // the game's skin host, pointed at the site stand-in by stubs/hosts
            png(stage.site, "files/alex.png", 64, 64, 0xFF3040D0);
            // The skin URL uses the site server's port, and the chestplate is the iron one the
            // pack gives a layer.
            Stage.put(stage.root, "world/playerdata/" + ALEX + ".json", "{'skin':'http://textures.minecraft.net:"
                    + stage.port() + "/files/alex.png','items':{'chestplate':'iron_chestplate'}}");
            // The site asks for Alex's look by uuid.
            Stage.put(stage.site, "pull.json", "{'lookPlayers':['" + ALEX + "']}");
            stage.start();
            stage.console("join Alex " + ALEX);

            JsonObject look = posts(stage, "wardrobe_look", 1).getFirst();
            JsonObject meta = look.getAsJsonObject("meta");
            BufferedImage sheet = ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode(look.get("sheet").getAsString())));
            // The sheet is a grid: fw times frames wide and fh times 4 tall.
            assertEquals(meta.get("fw").getAsInt() * meta.get("frames").getAsInt(), sheet.getWidth());
            assertEquals(meta.get("fh").getAsInt() * 4, sheet.getHeight());
            // Alex's skin is 0x3040D0: r 48, g 64, b 208, and 208 is more than 60 above both 48
            // and 64.
            assertTrue(drawnInBlue(sheet), "the look is drawn in Alex's own (blue) skin");
            assertEquals("[{\"slot\":\"helmet\",\"id\":\"crown\"}]", meta.getAsJsonArray("cosmetics").toString());
            assertEquals("dragon", meta.getAsJsonObject("pet").get("id").getAsString());
            // the catalog that went with the look; one may have gone before the player was wanted
            JsonObject catalog = posts(stage, "wardrobe_catalog", 1).getLast();
            assertTrue(catalog.getAsJsonArray("cosmetics").get(0).getAsJsonObject().has("icon"), catalog.toString());
            assertTrue(catalog.getAsJsonArray("pets").get(0).getAsJsonObject().has("icon"), catalog.toString());

            // Taking the helmet off must bring a second look post with no cosmetics.
            stage.console("cosmetics remove Alex helmet");
            assertTrue(posts(stage, "wardrobe_look", 2).get(1).getAsJsonObject("meta").getAsJsonArray("cosmetics").isEmpty());

            // the site's picture requests draw from the same pack
            assertTrue(SiteAsksTest.ask(stage, "assets.items", "{}").get("items").toString().contains("minecraft:paper"));
            // The picture is drawn at the asked size, 32 pixels wide.
            JsonObject picture = SiteAsksTest.ask(stage, "assets.picture", "{'id':'minecraft:paper','size':32}");
            assertEquals(32, ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode(picture.get("png").getAsString()))).getWidth(), picture.toString());
            // An ask with no id is refused with why set to no-id.
            assertEquals("no-id", SiteAsksTest.ask(stage, "assets.picture", "{}").get("why").getAsString());
        }
    }

    @Test
    void theAssetsAreReadyEvenWhenAConfiguredPackPathIsInvalid() throws Exception {
        try (Stage stage = new Stage("ebk_abcdefgh12", "EnderAssets")) {
            // In a double-quoted YAML string \0 is a NUL, so the pack path can't be used as a
            // path.
            Stage.put(stage.root, "plugins/EnderAssets/config.yml", "assets:\n  resource-packs: [\"no\\0path\"]\n");
            stage.start();
            // get throws if the ready future has not completed within 10 seconds.
            Bukkit.getServicesManager().load(BrineviaAssets.class).ready().get(10, TimeUnit.SECONDS);
        }
    }

    /** The posts whose path ends so, in order, once there are at least n, waiting up to 30 seconds. */
    private static List<JsonObject> posts(Stage stage, String path, int n) throws Exception {
        // Returns every matching post, which can be more than n; reads that throw while a file is
        // being written are not caught here.
        long until = System.currentTimeMillis() + 30_000;
        while (System.currentTimeMillis() < until) {
            try (Stream<Path> posts = Files.list(stage.site.resolve("posts"))) {
                List<Path> found = posts.filter(p -> p.getFileName().toString().endsWith(path + ".json"))
                        .sorted((a, b) -> Integer.compare(number(a), number(b))).toList();
                if (found.size() >= n) {
                    List<JsonObject> out = new ArrayList<>();
                    for (Path f : found) out.add(JsonParser.parseString(Files.readString(f)).getAsJsonObject());
                    return out;
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("Fewer than " + n + " posts to " + path);
    }

    /**
     * Post files are named with their number before the first '-', so
     * "12-_api_ingest_wardrobe_look.json" gives 12.
     */
    private static int number(Path post) {
        String name = post.getFileName().toString();
        return Integer.parseInt(name.substring(0, name.indexOf('-')));
    }


    /** Whether a lit, clearly blue pixel is in the picture (the pack's own pictures have none). */
    private static boolean drawnInBlue(BufferedImage sheet) {
        for (int y = 0; y < sheet.getHeight(); y++) for (int x = 0; x < sheet.getWidth(); x++) {
            int p = sheet.getRGB(x, y);
            int r = p >> 16 & 0xFF, g = p >> 8 & 0xFF, b = p & 0xFF;
            // A pixel counts if its alpha is above 0 and blue beats both red and green by more
            // than 60.
            if (p >>> 24 > 0 && b > r + 60 && b > g + 60) return true;
        }
        return false;
    }

    /**
     * Writes a one-colour PNG under root, making its folders.
     */
    private static void png(Path root, String path, int w, int h, int argb) throws IOException {
        Path f = root.resolve(path);
        Files.createDirectories(f.getParent());
        Files.write(f, png(w, h, argb));
    }

    private static byte[] png(int w, int h, int argb) throws IOException {
        BufferedImage im = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) im.setRGB(x, y, argb);
        var out = new java.io.ByteArrayOutputStream();
        ImageIO.write(im, "png", out);
        return out.toByteArray();
    }
}
