/*
 * Turns a player's look JSON into a PNG sprite sheet with four direction rows and N frame columns,
 * plus metadata describing it, and also makes single item pictures, pet icons and font glyphs from
 * the asset reader. draw resolves cosmetics and armour into ItemLooks and fetches a skin, which is
 * cached by URL. It then renders the base sheet through ArmorStand and composites a balloon and
 * then a pet onto it, each step widening the frame and re-deriving the anchor. Pet blueprints are
 * reloaded by hasModel at most once a minute into the shared pets and blueprints maps, and
 * petFrame bakes extra poses into the same pets store. Because a reload clears both maps, baked
 * poses last only until the next reload.
 */
package com.brinevia.plugin;

import com.brinevia.api.BrineviaAssets;
import com.brinevia.render.ArmorStand;
import com.brinevia.render.AssetReader;
import com.brinevia.render.Blueprints;
import com.brinevia.render.EntitySprites;
import com.brinevia.render.Glyphs;
import com.brinevia.render.ItemIcons;
import com.brinevia.render.ItemLook;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import javax.imageio.ImageIO;

/**
 * Draws players' looks, their pets and balloons, and item pictures from the client assets.
 */
final class LookRenderer {

    // The only host a skin is fetched from.
    private static final String SKIN_HOST = "textures.minecraft.net";

    private final BrineviaAssets assets;
    private final Logger log;
    /**
     * Shared by skin() and profileSkin(). Each request also sets its own 10 second timeout, so a
     * slow response is cut off as well as a slow connect.
     */
    private final HttpClient http = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10))
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build();

    // Fetched skins, keyed by their URL.
    private final Map<String, BufferedImage> skins = new ConcurrentHashMap<>();

    /**
     * The directory list is kept as given and walked in order on every reload, so when two
     * directories hold the same key, the earlier one wins.
     */
    LookRenderer(BrineviaAssets assets, Logger log, List<Path> blueprintDirs) {
        this.assets = assets;
        this.log = log;
        this.blueprintDirs = blueprintDirs;
    }

    // Directories the ModelEngine blueprints are read from.
    private final List<Path> blueprintDirs;

    // Pet sprites and their blueprints, re-read from the directories at most once a minute.
    private final EntitySprites pets = new EntitySprites();
    /**
     * Holds the blueprint for each key that made it into pets, so idleOf and petFrame can re-pose
     * it; it is cleared and refilled together with pets.
     */
    private final Map<String, Blueprints.Model> blueprints = new ConcurrentHashMap<>();
    /**
     * Time of the last reload in milliseconds. It starts at 0, so the first lookup of an unknown
     * model always reads the disk.
     */
    private volatile long petsReadAt;

    // Whether the pet model can be drawn; the blueprints are re-read when the last read is a minute old.
    private synchronized boolean hasModel(String model) {
        // A key already loaded answers at once without checking the clock. The method is
        // synchronized so two requests never reload at the same time.
        if (pets.has(model)) return true;
        long now = System.currentTimeMillis();
        // Example: read at t=100 000 and asked again at t=130 000 for an unknown model; 30 000 <
        // 60 000, so the answer is false without a reload.
        if (now - petsReadAt < 60_000) return missing(model); // do not touch the disk for every request
        petsReadAt = now;
        // Both maps are emptied first so blueprints removed from disk disappear. This also drops
        // every pose baked by petFrame, which is rebaked on demand.
        pets.clear();
        blueprints.clear();
        for (Path dir : blueprintDirs) {
            for (Blueprints.Model m : Blueprints.read(dir, (f, e) -> log.fine(
                    "Couldn't read the blueprint " + f + ": " + e))) {
                // Blueprints without a texture, and keys already taken, are skipped.
                if (m.png() == null || pets.has(m.key())) continue;
                try {
                    // If the texture can't be read, the put below is skipped too, so blueprints
                    // never holds a key that pets lacks.
                    pets.add(m.key(), m.geometry(), m.png());
                    blueprints.put(m.key(), m);
                } catch (IOException e) {
                    log.fine("Couldn't read the texture of " + m.key() + ": " + e);
                }
            }
        }
        // A model still absent after a fresh read goes through missing(), so its message is logged
        // at that point.
        return pets.has(model) || missing(model);
    }

    // Models already reported missing, so each is logged once.
    private final Set<String> saidMissing = ConcurrentHashMap.newKeySet();
    private static final String IDLE = "idle";

    // Frame pace without, and with, a pet's idle animation.
    static final int FRAME_MS = 180;
    /**
     * Also used by framesFor to turn an animation's length into a frame count.
     */
    static final int ANIMATED_FRAME_MS = 90;
    private static final float PET_LIGHT = 1.2f, PET_LIFT = 0.08f;
    // How far from the player's anchor the pet is drawn.
    private static final int PET_FROM_FEET = 16;

    // Logs once that a model is missing; always false.
    private boolean missing(String model) {
        // Set.add is false for a name already present, so the message appears at most once per
        // model name for the life of this renderer.
        if (saidMissing.add(model)) {
            log.info("A pet wears the ModelEngine model \"" + model
                    + "\", which isn't in plugins/EnderAssets/blueprints/, so Portraits show it without "
                    + "its pet. Copy its .bbmodel there (from plugins/ModelEngine/blueprints/) to have "
                    + "it drawn; it's picked up within a minute.");
        }
        return false;
    }

    /**
     * The idle animation a pet plays, or `null` to draw it at rest: also when the animation
     * has no length or moves no bones.
     */
    private Blueprints.Animation idleOf(String model) {
        Blueprints.Model bp = model == null ? null : blueprints.get(model);
        var idle = bp == null ? null : bp.animations().get(IDLE);
        return idle == null || idle.length() <= 0 || idle.bones().isEmpty() ? null : idle;
    }

    /** The frame pace: faster when the pet has an idle animation. */
    private int frameMsFor(String model) {
        // draw passes this pace to the renderer and records it as frameMs in the metadata.
        return idleOf(model) == null ? FRAME_MS : ANIMATED_FRAME_MS;
    }

    /**
     * The frames one idle cycle takes at the animated pace, between 8 and 48; 8 without an
     * animation.
     */
    private int framesFor(String model) {
        var idle = idleOf(model);
        if (idle == null) return 8;
        // Example: a length of 2 gives 2000 / 90 ≈ 22.2, rounded to 22 frames. A length of 0.5
        // gives 6, raised to 8, and a length of 10 gives 111, capped at 48.
        return Math.max(8, Math.min(48, (int) Math.round(idle.length() * 1000 / ANIMATED_FRAME_MS)));
    }

    /**
     * One pose of a pet: the blueprint at `frame` of `frames` in its idle animation, or at
     * rest when there is none. Each pose is baked once and kept under its own key.
     */
    private synchronized EntitySprites.Frame petFrame(String model, int dir, int frame, int frames, double scale) {
        var bp = blueprints.get(model);
        if (bp == null) return null;
        var idle = idleOf(model);
        // Scale goes into the key in thousandths, so 1.0 becomes 1000 and poses baked at different
        // scales never share a sprite.
        long s = Math.round(scale * 1000);
        // Example: model "m" with an idle animation at frame 3 of 22 and scale 1.0 gives
        // "m@idle@3/22@1000". Without an animation, every frame maps to "m@rest@1000", so the rest
        // pose is baked once.
        String key = model + "@" + (idle == null ? "rest" : IDLE + '@' + frame + '/' + frames) + '@' + s;
        if (!pets.has(key)) {
            // The rest pose is deep-copied so the scaling below leaves the blueprint's own
            // geometry untouched.
            var g = idle == null ? bp.geometry().deepCopy()
                    : bp.posed(IDLE, frame * idle.length() / frames);
            var pose = g.getAsJsonObject("root").getAsJsonArray("pose");
            // Only the pose's entries 6 to 8 are scaled.
            for (int i = 6; i < 9; i++) pose.set(i, new JsonPrimitive(
                    pose.get(i).getAsFloat() * (float) scale));
            // A texture failure returns null, and withPet then drops the pet from the whole sheet.
            try { pets.add(key, g, bp.png()); } catch (IOException e) { return null; }
        }
        return pets.draw(key, dir, 0, 0, 0.6F, PET_LIGHT, PET_LIFT);
    }

    /**
     * The player's sheet with their ModelEngine pet drawn beside them in every frame; the
     * frame grows to hold both. Without a drawable pet the sheet is returned as it is.
     */
    private ArmorStand.Sheet withPet(ArmorStand.Sheet player, String model) {
        if (model == null || !hasModel(model)) return player;
        // The frame count comes from the player sheet, so pet poses line up one to one with the
        // player's frames.
        int n = player.frames();
        double scale = 1.0;
        // Every pose is baked before any pixel is drawn, because the new frame size depends on the
        // widest pet and on its furthest reach above and below its anchor over all frames and
        // directions.
        EntitySprites.Frame[][] byDir = new EntitySprites.Frame[4][n];
        int petW = 0, above = 0, below = 0;
        for (int dir = 0; dir < 4; dir++)
            for (int fr = 0; fr < n; fr++) {
                var f = petFrame(model, dir, fr, n, scale);
                // A single failing pose abandons the pet entirely rather than leaving gaps in the
                // animation.
                if (f == null) return player;
                byDir[dir][fr] = f;
                petW = Math.max(petW, f.w());
                above = Math.max(above, f.ay());
                below = Math.max(below, f.h() - f.ay());
            }
        int pw = player.frameWidth();
        int ph = player.frameHeight();
        int ay = player.anchorY();

        // The player stands at the frame's anchor and the pet a fixed distance to the side.
        int pax = player.anchorX();
        // petBack is the most pixels left of the pet's anchor and petFront the most to its right,
        // over every frame and direction.
        int petBack = 0, petFront = 0;
        for (EntitySprites.Frame[] fs : byDir) for (EntitySprites.Frame f : fs) {
            petBack = Math.max(petBack, f.ax());
            petFront = Math.max(petFront, f.w() - f.ax());
        }
        // Example: pax=20, pw=40, petBack=10, petFront=14 give petFeet=26, minX=min(-20,16)=-20
        // and maxX=max(20,40)=40, so fw=60 and ax=20.
        int petFeet = PET_FROM_FEET + petBack;
        int minX = Math.min(-pax, PET_FROM_FEET);
        int maxX = Math.max(pw - pax, petFeet + petFront);
        int fw = maxX - minX;
        int ax = -minX;                        // the player's anchor column
        // Example: ay=50, above=30, ph=60, below=5 give top=50 and fh=50+max(10,5)=60.
        int top = Math.max(ay, above);         // the anchor row, room enough above it for both
        int fh = top + Math.max(ph - ay, below);

        // Cells are laid out with rows by direction and columns by frame, matching the player
        // sheet's layout.
        var out = new BufferedImage(fw * n, fh * 4, BufferedImage.TYPE_INT_ARGB);
        var src = player.image();
        for (int dir = 0; dir < 4; dir++)
            for (int fr = 0; fr < n; fr++) {
                var f = byDir[dir][fr];
                int ox = fr * fw, oy = dir * fh;
                for (int y = 0; y < ph; y++) for (int x = 0; x < pw; x++) {
                    int c = src.getRGB(fr * pw + x, dir * ph + y);
                    // Only non-transparent player pixels are copied. The pet drawn afterwards
                    // replaces the player wherever they overlap.
                    if (c >>> 24 != 0)
                        out.setRGB(ox + ax - pax + x, oy + top - ay + y, c);
                }
                // the pet's anchor on the player's anchor row, petFeet to the side
                int px = ox + ax + petFeet - f.ax();
                int py = oy + top - f.ay();
                for (int y = 0; y < f.h(); y++)
                    for (int x = 0; x < f.w(); x++) {
                        // The pet's rgba holds four bytes per pixel in R, G, B, A order, row by
                        // row. For example, x=2, y=1 in a 10-wide frame starts at byte 48.
                        int i = (y * f.w() + x) * 4;
                        int a = f.rgba()[i + 3] & 0xFF;
                        if (a == 0) continue;
                        // setRGB replaces the pixel rather than blending, so a half-transparent
                        // pet pixel overwrites whatever was beneath it.
                        out.setRGB(px + x, py + y, a << 24
                                | (f.rgba()[i] & 0xFF) << 16
                                | (f.rgba()[i + 1] & 0xFF) << 8
                                | (f.rgba()[i + 2] & 0xFF));
                    }
            }
        // The returned anchor is still the player's feet, so later placement and the metadata
        // refer to the player, not to the pet.
        return new ArmorStand.Sheet(out, fw, fh, ax, top);
    }

    // The colour of the balloon's lead.
    private static final int LEAD = 0xFF5E4127;
    private static final int HAND = 12;             // how far above the anchor the lead starts
    private static final int BALLOON_UP = 44, BALLOON_SIDE = -14; // the balloon's offset from the anchor

    /**
     * The player's sheet with a balloon floating beside them on a lead, drawn behind the
     * player. The frame grows to hold the balloon as it bobs.
     */
    private static ArmorStand.Sheet withBalloon(ArmorStand.Sheet player, ArmorStand.Sheet balloon) {
        // Without a balloon sheet, the player sheet is returned unchanged.
        if (balloon == null) return player;
        int pw = player.frameWidth();
        int ph = player.frameHeight();
        int pax = player.anchorX();
        int pay = player.anchorY();
        int bw = balloon.frameWidth();
        int bh = balloon.frameHeight();
        int bax = balloon.anchorX();
        int bay = balloon.anchorY();

        // The bounds of the player and of the balloon's pixels over all frames.
        int minX = -pax, minY = -pay, maxX = pw - pax, maxY = ph - pay;
        boolean any = false;
        int n = player.frames();
        for (int dir = 0; dir < 4; dir++)
            for (int fr = 0; fr < n; fr++)
                for (int y = 0; y < bh; y++)
                    for (int x = 0; x < bw; x++) {
                        // Transparent balloon pixels are skipped, so empty margins in the balloon
                        // sheet never enlarge the frame.
                        if (balloon.image().getRGB(fr * bw + x, dir * bh + y) >>> 24 == 0) continue;
                        any = true;
                        int cx = x - bax + BALLOON_SIDE;
                        // Example: pixel (5,3) with balloon anchor (8,20) in a frame whose bob is
                        // -1 gives cx = 5-8-14 = -17 and cy = 3-20-44-1 = -62.
                        int cy = y - bay - BALLOON_UP + bob(fr, n);
                        minX = Math.min(minX, cx);
                        minY = Math.min(minY, cy);
                        maxX = Math.max(maxX, cx + 1);
                        maxY = Math.max(maxY, cy + 1);
                    }
        if (!any) return player; // the balloon has no visible pixels
        // The new anchor is the distance from the top-left bound to the old anchor; for example,
        // minX=-17 gives ax=17.
        int fw = maxX - minX;
        int fh = maxY - minY;
        int ax = -minX;
        int ay = -minY;

        var out = new BufferedImage(fw * n, fh * 4, BufferedImage.TYPE_INT_ARGB);
        for (int dir = 0; dir < 4; dir++)
            for (int fr = 0; fr < n; fr++) {
                // ox and oy mark this cell's anchor, so every offset below is measured from the
                // player's feet.
                int ox = fr * fw + ax;
                int oy = dir * fh + ay;
                // The lead first, then the balloon over it, then the player over both.
                line(out, ox - 7, oy - HAND, ox + BALLOON_SIDE, oy - BALLOON_UP + bob(fr, n));
                for (int y = 0; y < bh; y++)
                    for (int x = 0; x < bw; x++) {
                        int c = balloon.image().getRGB(fr * bw + x, dir * bh + y);
                        if (c >>> 24 != 0)
                            out.setRGB(ox + x - bax + BALLOON_SIDE, oy + y - bay - BALLOON_UP + bob(fr, n), c);
                    }
                for (int y = 0; y < ph; y++)
                    for (int x = 0; x < pw; x++) {
                        int c = player.image().getRGB(fr * pw + x, dir * ph + y);
                        if (c >>> 24 != 0) out.setRGB(ox + x - pax, oy + y - pay, c);
                    }
            }
        return new ArmorStand.Sheet(out, fw, fh, ax, ay);
    }

    // The balloon's vertical offset over one loop of frames.
    private static final int[] BALLOON_BOB = {0, 0, -1, -1, -1, -1, 0, 0};
    /**
     * frame × 8 / frames maps any frame count onto the eight entries. With 16 frames, frame 5
     * gives 40/16 = 2, an offset of -1, so the balloon rises one pixel mid-loop and settles back.
     */
    private static int bob(int frame, int frames) {
        return BALLOON_BOB[frame * BALLOON_BOB.length / frames];
    }

    // A Bresenham line in the lead's colour, clipped to the image.
    private static void line(BufferedImage im, int x0, int y0, int x1, int y1) {
        // dy is kept negative so that a single error term tracks both axes. On each step, e2
        // decides whether x, y or both advance toward the end point.
        int dx = Math.abs(x1 - x0), dy = -Math.abs(y1 - y0);
        int sx = x0 < x1 ? 1 : -1, sy = y0 < y1 ? 1 : -1;
        int err = dx + dy;
        while (true) {
            // Points off the image are skipped rather than shortening the line, so the walk always
            // reaches the end point.
            if (x0 >= 0 && y0 >= 0 && x0 < im.getWidth() && y0 < im.getHeight()) im.setRGB(x0, y0, LEAD);
            if (x0 == x1 && y0 == y1) break;
            int e2 = 2 * err;
            if (e2 >= dy) { err += dy; x0 += sx; }
            if (e2 <= dx) { err += dx; y0 += sy; }
        }
    }

    /**
     * A pet model drawn at rest in the first direction, as a PNG. `null` when it can't be drawn.
     */
    byte[] petIcon(String model) {
        // Draws the key as hasModel added it, which is the unscaled rest geometry, never a pose
        // baked by petFrame.
        if (model == null || !hasModel(model)) return null;
        var f = pets.draw(model, 0, 0, 0, 0.6F, PET_LIGHT, PET_LIFT);
        if (f == null) return null;
        var im = new BufferedImage(f.w(), f.h(), BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < f.h(); y++)
            for (int x = 0; x < f.w(); x++) {
                int i = (y * f.w() + x) * 4;
                int a = f.rgba()[i + 3] & 0xFF;
                // Uses the same RGBA unpacking as withPet. Transparent pixels stay zero in the
                // fresh ARGB image.
                if (a != 0) im.setRGB(x, y, a << 24 | (f.rgba()[i] & 0xFF) << 16
                        | (f.rgba()[i + 1] & 0xFF) << 8 | (f.rgba()[i + 2] & 0xFF));
            }
        try { return png(im); } catch (IOException e) { return null; }
    }

    /**
     * A drawn look: the sprite sheet, the featured item's icon and the sheet's metadata.
     */
    record Drawn(byte[] sheet, byte[] featuredIcon, JsonObject meta) {}

    /**
     * Draws a player's look with their armour, cosmetics, balloon and pet.
     *
     * `tryOn` cosmetics are laid over the look's own cosmetics for this call only.
     */
    Drawn draw(JsonObject look, JsonObject featured,
               Map<String, JsonObject> tryOn) throws IOException {
        // With no reader, draw fails with the reason attached, whereas icon, picture, packItems
        // and glyph quietly return null or empty.
        AssetReader reader = assets.reader();
        if (reader == null) throw new IOException("nothing to draw with: " + assets.whyNoClientJar());
        var cosmetics = look.has("cosmetics") && look.get("cosmetics").isJsonObject()
                ? look.getAsJsonObject("cosmetics").deepCopy() : new JsonObject();
        // JsonObject.add replaces a key already present, so a try-on cosmetic overrides the worn
        // one in the same slot.
        if (tryOn != null) tryOn.forEach(cosmetics::add);

        // A cosmetic in an armour slot replaces the armour piece worn there.
        var armorJson = look.has("armor") && look.get("armor").isJsonArray()
                ? look.getAsJsonArray("armor") : new JsonArray();
        // Armour array entries are matched to these slot names by position; a short array or a
        // non-object entry leaves that slot empty unless a cosmetic fills it.
        String[] slots = {"helmet", "chestplate", "leggings", "boots"};
        List<ArmorStand.Worn> armor = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            var item = obj(i < armorJson.size() ? armorJson.get(i) : null);
            var cosmetic = obj(cosmetics.get(slots[i]));
            // A cosmetic without an item object leaves the real armour piece in place.
            if (cosmetic != null && obj(cosmetic.get("item")) != null)
                item = dyed(obj(cosmetic.get("item")), cosmetic);
            // Empty slots stay as null so the list always has four entries in slot order.
            armor.add(item == null ? null : new ArmorStand.Worn(item(item), str(item, "asset")));
        }

        var backpack = obj(cosmetics.get("backpack"));
        var mainhand = obj(cosmetics.get("mainhand"));
        var offhand = obj(cosmetics.get("offhand"));
        // The featured item, when there is one, is held in the main hand.
        ItemLook main = featured != null ? item(featured)
                : mainhand != null ? item(dyed(obj(mainhand.get("item")), mainhand)) : null;
        ItemLook off = offhand != null ? item(dyed(obj(offhand.get("item")), offhand)) : null;
        BufferedImage skin = skin(look, reader);
        if (skin == null) throw new IOException("no skin to draw");
        boolean slim = look.has("slim") && look.get("slim").getAsBoolean();
        var scene = new ArmorStand.Look(skin, slim, armor, main, off,
                backpack == null ? null : item(dyed(obj(backpack.get("item")), backpack)),
                look.has("leftHanded") && look.get("leftHanded").getAsBoolean());
        // The pet is read first, because its animation sets the frame count and pace.
        var pet = obj(look.get("pet"));
        String petModel = pet == null ? null : str(pet, "model");
        boolean hasPet = petModel != null && hasModel(petModel);
        // Without a drawable pet, the sheet uses 8 frames at FRAME_MS.
        int frames = hasPet ? framesFor(petModel) : 8;
        int frameMs = hasPet ? frameMsFor(petModel) : FRAME_MS;

        // The pace is passed in units of 50 ms: 90 ms becomes 1.8 and 180 ms becomes 3.6.
        var sheet = ArmorStand.render(reader, scene, frames, frameMs / 50.0);
        var balloon = obj(cosmetics.get("balloon"));
        // The balloon goes on before the pet, so the pet is placed relative to the anchor of the
        // balloon-widened sheet.
        if (balloon != null)
            sheet = withBalloon(sheet, ArmorStand.balloon(reader, item(dyed(obj(balloon.get("item")), balloon)),
                    frames, frameMs / 50.0));
        if (pet != null) sheet = withPet(sheet, str(pet, "model"));

        // The metadata lets a client slice the sheet: fw and fh are one cell, ax and ay the feet
        // within it, dirs the rows and frames the columns.
        var meta = new JsonObject();
        meta.addProperty("fw", sheet.frameWidth());
        meta.addProperty("fh", sheet.frameHeight());
        meta.addProperty("ax", sheet.anchorX());
        meta.addProperty("ay", sheet.anchorY());
        meta.addProperty("dirs", 4);
        meta.addProperty("frames", sheet.frames());
        meta.addProperty("frameMs", frameMs);
        // The worn cosmetics that have an id, by slot.
        var worn = new JsonArray();
        // Slots whose value isn't an object, or has no id, are left out; this includes try-on
        // entries.
        for (var e : cosmetics.entrySet()) {
            var c = obj(e.getValue());
            if (c == null || !c.has("id")) continue;
            var row = new JsonObject();
            row.addProperty("slot", e.getKey());
            row.addProperty("id", c.get("id").getAsString());
            worn.add(row);
        }
        meta.add("cosmetics", worn);
        // This entry is written whenever the look has a pet object, whether or not withPet could
        // draw it.
        if (pet != null) {
            var p = new JsonObject();
            p.addProperty("id", str(pet, "id"));
            if (str(pet, "name") != null) p.addProperty("name", str(pet, "name"));
            meta.add("pet", p);
        }
        byte[] icon = null;
        if (featured != null) {
            meta.add("featured", tooltip(featured));
            icon = icon(featured);
        }
        return new Drawn(sheet.png(), icon, meta);
    }

    /** The item's icon as a PNG, or `null` when it can't be drawn. */
    byte[] icon(JsonObject item) {
        AssetReader reader = assets.reader();
        if (reader == null || item == null) return null;
        try {
            // Runtime failures inside the renderer are turned into null along with I/O failures.
            BufferedImage im = ItemIcons.of(reader, item(item));
            return im == null ? null : png(im);
        } catch (RuntimeException | IOException e) {
            return null;
        }
    }

    /**
     * A picture of an item by its id, at the given size, as a PNG. `null` when it can't be drawn.
     */
    byte[] picture(String id, int size) {
        // Defaults to an outline and no dye.
        return picture(id, size, true);
    }

    /** The same, with or without an outline. */
    byte[] picture(String id, int size, boolean outline) {
        return picture(id, size, outline, -1);
    }

    /** The same, dyed with `dye` unless it is negative. */
    byte[] picture(String id, int size, boolean outline, int dye) {
        AssetReader reader = assets.reader();
        if (reader == null) return null;
        try {
            BufferedImage im;
            // Older renderers lack the outline and size overloads; the smallest one's icon is scaled up here.
            try {
                try {
                    // The four-argument overload is tried first. If it is missing, the
                    // three-argument one is tried; if that is missing too, its error escapes to
                    // the outer catch.
                    im = ItemIcons.of(reader, look(id, dye), size, outline);
                } catch (NoSuchMethodError noOutline) {
                    im = ItemIcons.of(reader, look(id, dye), size);
                }
            } catch (NoSuchMethodError older) {
                im = ItemIcons.of(reader, look(id, dye));
                if (im != null) {
                    // In this branch the size is applied here by scaling, and the outline argument
                    // has no effect.
                    im = scaledUp(im, size);
                }
            }
            return im == null ? null : png(im);
        } catch (RuntimeException | IOException e) {
            return null;
        }
    }

    /** The items the pack defines; empty when there is no reader or it can't list them. */
    List<String> packItems() {
        AssetReader reader = assets.reader();
        if (reader == null) return List.of();
        try {
            // NoSuchMethodError is caught along with runtime errors, so a reader lacking packItems
            // yields an empty list.
            return reader.packItems();
        } catch (NoSuchMethodError | RuntimeException older) {
            return List.<String>of();
        }
    }

    /** The look of item `id`, dyed with `dye` unless it is negative. */
    private static ItemLook look(String id, int dye) {
        // A negative dye uses ItemLook.of. Otherwise the look carries only the id and the dye,
        // with the dye's top byte dropped.
        return dye < 0 ? ItemLook.of(id)
                : new ItemLook(id, null, null, null, null, dye & 0xFFFFFF, null, null, false);
    }

    /**
     * The image scaled up by a whole factor, nearest-neighbour, and centred on a canvas at
     * least `n` pixels on each side.
     */
    static BufferedImage scaledUp(BufferedImage im, int n) {
        // Example: a 16×12 icon at n=50 gives scale 3 and a 48×36 image, centred on a 50×50 canvas
        // at offset (1,7). An icon larger than n keeps scale 1 and its own size.
        int scale = Math.max(1, n / Math.max(im.getWidth(), im.getHeight()));
        int w = im.getWidth() * scale, h = im.getHeight() * scale;
        var out = new BufferedImage(Math.max(n, w), Math.max(n, h), BufferedImage.TYPE_INT_ARGB);
        int ox = (out.getWidth() - w) / 2, oy = (out.getHeight() - h) / 2;
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++)
            out.setRGB(ox + x, oy + y, im.getRGB(x / scale, y / scale));
        return out;
    }

    /** A font glyph, or `null` when there is none at that codepoint. */
    Glyphs.Glyph glyph(int codepoint) {
        AssetReader reader = assets.reader();
        if (reader == null) return null;
        // The volatile field is read once into a local, so the null check and the use see the same
        // instance.
        Glyphs g = glyphs;
        // The reader is compared by identity; a new reader instance causes the glyph set to be
        // rebuilt, so glyphs from the old assets aren't served.
        if (g == null || glyphsFor != reader) {
            g = new Glyphs(reader);
            glyphs = g;
            glyphsFor = reader;
        }
        try {
            return g.of(codepoint).orElse(null);
        } catch (RuntimeException e) {
            return null;
        }
    }

    private volatile Glyphs glyphs;
    private volatile AssetReader glyphsFor;

    static byte[] png(Glyphs.Glyph g) {
        try {
            // A null glyph and an image that fails to encode both give null.
            return g == null ? null : png(g.image());
        } catch (IOException e) {
            return null;
        }
    }

    static String base64(byte[] b) {
        return b == null ? null : Base64.getEncoder().encodeToString(b);
    }

    /**
     * The name, lore, enchantments and amount of an item as given, and its material (or its
     * model when there is no material).
     */
    static JsonObject tooltip(JsonObject item) {
        var out = new JsonObject();
        // Only keys present are copied, and their values are copied as given.
        for (String k : new String[] {"name", "lore", "enchants", "amount"}) {
            if (item.has(k)) out.add(k, item.get(k));
        }
        String material = str(item, "material");
        // The material falls back to the model. If both are missing, addProperty stores JSON null.
        out.addProperty("material", material != null ? material : str(item, "model"));
        return out;
    }

    /// An item's JSON as an ItemLook, with its custom model data, dye, trim and glint.
    static ItemLook item(JsonObject o) {
        if (o == null) return null;
        // Each list is filled from the f, b, s or c array of cmd; a missing key leaves its list
        // empty, never null.
        List<Float> floats = new ArrayList<>();
        List<Boolean> flags = new ArrayList<>();
        List<String> strings = new ArrayList<>();
        List<Integer> colors = new ArrayList<>();
        var cmd = obj(o.get("cmd"));
        if (cmd != null) {
            if (cmd.has("f")) for (var v : cmd.getAsJsonArray("f")) floats.add(v.getAsFloat());
            if (cmd.has("b")) for (var v : cmd.getAsJsonArray("b")) flags.add(v.getAsBoolean());
            if (cmd.has("s")) for (var v : cmd.getAsJsonArray("s")) strings.add(v.getAsString());
            if (cmd.has("c")) for (var v : cmd.getAsJsonArray("c")) colors.add(v.getAsInt());
        }
        // A missing model becomes "minecraft:air", the dye is masked to 24 bits or set to -1 when
        // absent, and the glint is off unless it is set to true.
        return new ItemLook(str(o, "model") == null ? "minecraft:air" : str(o, "model"),
                floats, flags, strings, colors,
                o.has("dye") ? o.get("dye").getAsInt() & 0xFFFFFF : -1,
                str(o, "trim"), str(o, "trimMaterial"),
                o.has("glint") && o.get("glint").getAsBoolean());
    }

    /// A copy of the item with the cosmetic's dye, or the item itself when there is no dye.
    private static JsonObject dyed(JsonObject item, JsonObject cosmetic) {
        // The dye goes onto a copy so the caller's item JSON is never changed.
        if (item == null || cosmetic == null || !cosmetic.has("dye")) return item;
        var copy = item.deepCopy();
        copy.add("dye", cosmetic.get("dye"));
        return copy;
    }

    private static JsonObject obj(JsonElement e) {
        return e != null && e.isJsonObject() ? e.getAsJsonObject() : null;
    }

    private static String str(JsonObject o, String k) {
        // Any primitive is returned in string form, so numbers and booleans become text; arrays,
        // objects and JSON null give null.
        return o != null && o.has(k) && o.get(k).isJsonPrimitive() ? o.get(k).getAsString() : null;
    }

    /**
     * The player's skin: the look's skin URL, or else the one in their profile, fetched only
     * from SKIN_HOST; otherwise Steve from the client jar.
     */
    private BufferedImage skin(JsonObject look, AssetReader reader) {
        // A skin URL on the look wins; the profile lookup runs only when there is none.
        String url = str(look, "skin");
        if (url == null) url = profileSkin(str(look, "uuid"));
        // Only URLs whose host is exactly SKIN_HOST are fetched. Any other URL, or one that isn't
        // a URL at all, falls through to the default skin.
        String host = null;
        try { host = url == null ? null : URI.create(url).getHost(); } catch (IllegalArgumentException malformed) { }
        if (SKIN_HOST.equals(host)) {
            BufferedImage cached = skins.get(url);
            if (cached != null) return cached;
            try {
                var r = http.send(HttpRequest.newBuilder(URI.create(url))
                        .timeout(Duration.ofSeconds(10)).build(), HttpResponse.BodyHandlers.ofByteArray());
                BufferedImage im = r.statusCode() == 200
                        ? ImageIO.read(new ByteArrayInputStream(r.body())) : null;
                // Only 64×64 or 64×32 images are accepted. Anything else, a non-200 status or an
                // unreadable body leaves nothing cached, so the fetch is tried again on the next
                // draw.
                if (im != null && im.getWidth() == 64 && (im.getHeight() == 64 || im.getHeight() == 32)) {
                    // The cache is emptied all at once rather than evicting single entries.
                    if (skins.size() > 512) skins.clear(); // keeps the cache bounded
                    skins.put(url, im);
                    return im;
                }
            } catch (IOException | InterruptedException | IllegalArgumentException e) {
                log.fine("Couldn't fetch a skin: " + e);
            }
        }
        // The default skin comes from the client jar.
        byte[] steve = reader.read("assets/minecraft/textures/entity/player/wide/steve.png");
        // Gives null when the jar lacks the file, and draw then fails with "no skin to draw".
        try { return steve == null ? null : ImageIO.read(new ByteArrayInputStream(steve)); }
        catch (IOException e) { return null; }
    }

    /**
     * The skin URL from Mojang's session profile for the uuid, or `null` when there is none
     * or anything goes wrong.
     */
    private String profileSkin(String uuid) {
        if (uuid == null) return null;
        try {
            var r = http.send(HttpRequest.newBuilder(URI.create(
                            "https://sessionserver.mojang.com/session/minecraft/profile/"
                                    + uuid.replace("-", "")))
                    .timeout(Duration.ofSeconds(10)).build(), HttpResponse.BodyHandlers.ofString());
            if (r.statusCode() != 200) return null;
            // The value of the "textures" property is Base64-encoded JSON, and its
            // textures.SKIN.url field holds the skin URL.
            for (var p : JsonParser.parseString(r.body()).getAsJsonObject().getAsJsonArray("properties")) {
                var prop = p.getAsJsonObject();
                if (!"textures".equals(prop.get("name").getAsString())) continue;
                var tex = JsonParser.parseString(new String(Base64.getDecoder()
                        .decode(prop.get("value").getAsString()), StandardCharsets.UTF_8))
                        .getAsJsonObject().getAsJsonObject("textures");
                // The first textures property decides the result; without a SKIN entry the result
                // is null and the default skin is used.
                return tex.has("SKIN") ? tex.getAsJsonObject("SKIN").get("url").getAsString() : null;
            }
            return null;
        } catch (Exception e) { // network, HTTP and JSON failures alike
            log.fine("Couldn't look up a profile: " + e);
            return null;
        }
    }

    /**
     * The output stream is in memory, so any IOException comes from the image encoder itself.
     */
    private static byte[] png(BufferedImage im) throws IOException {
        var out = new ByteArrayOutputStream();
        ImageIO.write(im, "png", out);
        return out.toByteArray();
    }
}
