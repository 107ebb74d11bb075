/*
 * The wardrobe: for the players the site names in each pull, reads their look on the main thread
 * (skin, armour through ItemJson, HMCCosmetics cosmetics, MCPets pet), draws it on a single
 * background thread through LookRenderer and posts the sheet, the featured item's icon and the
 * meta to LOOK. Each wanted player's owned cosmetics and pets go to OWNED, and the catalog
 * (cosmetics and pets, with icons) to CATALOG. Every post carries the hash of what it was made
 * from; sent, owned by the drawing thread, keeps the hash last posted under a key ("look:<uuid>",
 * "owned:<uuid>", "catalog"), so only what changed is drawn and posted. start seeds sent from what
 * the site says it holds (GET HELD); resend forgets it, so everything goes again.
 */
package com.brinevia.plugin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.MainHand;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.profile.PlayerTextures;
import org.bukkit.scheduler.BukkitTask;

/**
 * Draws the looks of the players the site wants, with their armour, cosmetics and pets, and sends
 * them with what each owns and the catalog they choose from.
 */
final class ArmorStandFeed {

    /** How the feed reaches the site. */
    interface Link {
        /** POST a JSON body; true when the site took it. */
        boolean post(String path, String json);

        /** GET a body, or null on an error or a status of 300 and above. */
        String get(String path, int timeoutSeconds);
    }

    /** One player's drawn look: {uuid, name, hash, sheet, icon?, meta, outfit?}. */
    static final String LOOK = "/api/ingest/wardrobe/look";
    /** What wanted players own: {players: {uuid: {hash, cosmetics, pets}}}. */
    static final String OWNED = "/api/ingest/wardrobe/owned";
    /** The catalog: {hash, cosmetics: [{id, slot, dyeable, item, icon}], pets: [{id, name, model, icon}]}. */
    static final String CATALOG = "/api/ingest/wardrobe/catalog";
    /** What the site holds: {"look:<uuid>": hash, "owned:<uuid>": hash, "catalog": hash}. */
    static final String HELD = "/api/ingest/wardrobe/held";

    /** How long a change waits, so a burst of changes is read once. */
    static final long SOON_TICKS = 20L;

    private static final Gson GSON = new Gson();

    private final BrineviaPlugin plugin;
    private final HmcCosmeticsBridge cosmetics;
    private final PetsBridge pets;
    private final Link link;
    private final LookRenderer renderer;

    /** Drawing and posting happen here, one run at a time, off the main thread. */
    private final ExecutorService drawing = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "BrineVia wardrobe");
        t.setDaemon(true);
        t.setPriority(Thread.MIN_PRIORITY);
        return t;
    });

    /** The hash last posted, by key. Only touched on the drawing thread. */
    private final Map<String, String> sent = new HashMap<>();

    /** What the last pull asked for; featured, featuredPets and outfits are keyed by uuid. */
    private volatile List<String> players = List.of();
    private volatile JsonObject featured, featuredPets, outfits;

    private final AtomicBoolean scheduled = new AtomicBoolean();
    private volatile BukkitTask timer;
    /** Whether failing to draw has been logged since the last look drawn. */
    private boolean saidCantDraw;

    ArmorStandFeed(BrineviaPlugin plugin, HmcCosmeticsBridge cosmetics, PetsBridge pets, Link link,
                   LookRenderer renderer) {
        this.plugin = plugin;
        this.cosmetics = cosmetics;
        this.pets = pets;
        this.link = link;
        this.renderer = renderer;
    }

    /** Learn what the site holds, listen for changes, and look again every {@code periodTicks}. */
    void start(long periodTicks) {
        drawing.execute(() -> {
            String held = link.get(HELD, 10);
            if (held == null) return;
            try {
                for (var e : JsonParser.parseString(held).getAsJsonObject().entrySet()) {
                    if (e.getValue().isJsonPrimitive()) sent.put(e.getKey(), e.getValue().getAsString());
                }
            } catch (RuntimeException e) {
                plugin.getLogger().fine("The site's wardrobe hashes didn't read: " + e);
            }
        });
        cosmetics.listen(plugin, p -> changed(p.getUniqueId()), this::soon);
        pets.listen(plugin, this::changed);
        timer = Bukkit.getScheduler().runTaskTimer(plugin, this::run, periodTicks, periodTicks);
    }

    void stop() {
        BukkitTask t = timer;
        if (t != null) t.cancel();
        drawing.shutdownNow();
    }

    /** Forget what the site holds, and send everything again. */
    void resend() {
        try {
            drawing.execute(sent::clear);
        } catch (RejectedExecutionException stopped) {
            return; // EnderAssets may still report changes after stop()
        }
        soon();
    }

    /** What the site wants, from a pull; the last three may be null. */
    void wanted(List<String> lookPlayers, JsonObject featured, JsonObject featuredPets, JsonObject outfits) {
        boolean same = lookPlayers.equals(players) && same(featured, this.featured)
                && same(featuredPets, this.featuredPets) && same(outfits, this.outfits);
        this.players = List.copyOf(lookPlayers);
        this.featured = featured;
        this.featuredPets = featuredPets;
        this.outfits = outfits;
        if (!same) soon();
    }

    private static boolean same(JsonObject a, JsonObject b) {
        return a == null ? b == null : a.equals(b);
    }

    /** A wanted player's cosmetics or pet changed. */
    private void changed(UUID player) {
        if (players.contains(player.toString())) soon();
    }

    /** Run after a short wait; further calls in that wait join it. */
    private void soon() {
        if (!scheduled.compareAndSet(false, true)) return;
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            scheduled.set(false);
            run();
        }, SOON_TICKS);
    }

    /** One wanted player as read on the main thread. */
    private record Look(String uuid, String name, JsonObject look, JsonObject featured,
                        Map<String, JsonObject> tryOn, JsonObject outfit, JsonObject owned) {}

    /** Read on the main thread, then draw and post on the drawing thread. */
    private void run() {
        List<Look> looks = new ArrayList<>();
        JsonElement catalog;
        JsonArray petList = new JsonArray();
        try {
            catalog = parse(cosmetics.catalog());
            Map<String, JsonObject> items = cosmeticItems(catalog);
            Set<String> petIds = new LinkedHashSet<>();
            for (String id : players) {
                Player p = online(id);
                if (p != null) looks.add(read(p, items, petIds));
            }
            for (String id : petIds) {
                JsonElement pet = parse(pets.pet(id));
                if (pet.isJsonObject()) petList.add(pet);
            }
        } catch (RuntimeException | LinkageError e) {
            plugin.getLogger().warning("Couldn't read the wardrobe: " + e);
            return;
        }
        try {
            drawing.execute(() -> send(looks, catalog, petList));
        } catch (RejectedExecutionException stopped) {
            // stop() came first
        }
    }

    private static Player online(String id) {
        try {
            return Bukkit.getPlayer(UUID.fromString(id));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** The player's look, featured item, outfit and what they own; their pets' ids go into petIds. */
    private Look read(Player p, Map<String, JsonObject> items, Set<String> petIds) {
        String uuid = p.getUniqueId().toString();
        JsonObject look = new JsonObject();
        look.addProperty("uuid", uuid);
        PlayerTextures textures = p.getPlayerProfile().getTextures();
        if (textures.getSkin() != null) look.addProperty("skin", textures.getSkin().toString());
        look.addProperty("slim", textures.getSkinModel() == PlayerTextures.SkinModel.SLIM);
        look.addProperty("leftHanded", p.getMainHand() == MainHand.LEFT);
        PlayerInventory inv = p.getInventory();
        JsonArray armor = new JsonArray();
        for (ItemStack item : new ItemStack[] {inv.getHelmet(), inv.getChestplate(), inv.getLeggings(), inv.getBoots()}) {
            armor.add(item == null ? JsonNull.INSTANCE : parse(ItemJson.of(item, false)));
        }
        look.add("armor", armor);
        JsonElement worn = parse(cosmetics.wearing(p));
        if (worn.isJsonObject()) look.add("cosmetics", worn);

        // a pet the site features for the player is drawn instead of the one out
        String petId = string(featuredPets, uuid);
        JsonElement pet = parse(petId != null ? pets.pet(petId) : pets.active(p));
        if (pet.isJsonObject()) {
            look.add("pet", pet);
            petIds.add(pet.getAsJsonObject().get("id").getAsString());
        }

        JsonObject owned = new JsonObject();
        owned.add("cosmetics", parse(cosmetics.owned(p)));
        JsonElement ownedPets = parse(pets.owned(p));
        owned.add("pets", ownedPets);
        if (ownedPets.isJsonArray()) for (JsonElement o : ownedPets.getAsJsonArray()) {
            if (o.isJsonObject()) petIds.add(o.getAsJsonObject().get("id").getAsString());
        }

        // an outfit is slot -> cosmetic id, tried on over what the player wears
        JsonObject outfit = outfits != null && outfits.get(uuid) instanceof JsonObject o ? o : null;
        Map<String, JsonObject> tryOn = null;
        if (outfit != null) {
            tryOn = new LinkedHashMap<>();
            for (var e : outfit.entrySet()) {
                JsonObject item = e.getValue().isJsonPrimitive() ? items.get(e.getValue().getAsString()) : null;
                if (item == null) continue;
                JsonObject on = new JsonObject();
                on.add("item", item);
                tryOn.put(e.getKey(), on);
            }
        }
        JsonObject item = featured != null && featured.get(uuid) instanceof JsonObject f ? f : null;
        return new Look(uuid, p.getName(), look, item, tryOn, outfit, owned);
    }

    /** The catalog's items by cosmetic id. */
    private static Map<String, JsonObject> cosmeticItems(JsonElement catalog) {
        Map<String, JsonObject> out = new HashMap<>();
        if (catalog.isJsonObject() && catalog.getAsJsonObject().get("cosmetics") instanceof JsonArray all) {
            for (JsonElement c : all) {
                JsonObject o = c.getAsJsonObject();
                if (o.get("item") instanceof JsonObject item) out.put(o.get("id").getAsString(), item);
            }
        }
        return out;
    }

    /** Post the catalog, what the players own, then their looks, each only if it changed. */
    private void send(List<Look> looks, JsonElement catalog, JsonArray petList) {
        try {
            sendCatalog(catalog, petList);
            JsonObject owned = new JsonObject();
            Map<String, String> ownedHashes = new HashMap<>();
            for (Look l : looks) {
                String hash = AuctionFeed.hash(GSON.toJson(l.owned()));
                if (hash.equals(sent.get("owned:" + l.uuid()))) continue;
                JsonObject o = l.owned().deepCopy();
                o.addProperty("hash", hash);
                owned.add(l.uuid(), o);
                ownedHashes.put("owned:" + l.uuid(), hash);
            }
            if (!owned.isEmpty()) {
                JsonObject body = new JsonObject();
                body.add("players", owned);
                if (link.post(OWNED, GSON.toJson(body))) sent.putAll(ownedHashes);
            }
            for (Look l : looks) sendLook(l);
        } catch (RuntimeException e) {
            plugin.getLogger().log(java.util.logging.Level.WARNING, "Couldn't send the wardrobe to the site", e);
        }
    }

    private void sendCatalog(JsonElement catalog, JsonArray petList) {
        if (!catalog.isJsonObject() && petList.isEmpty()) return;
        String hash = AuctionFeed.hash(GSON.toJson(catalog) + "|" + GSON.toJson(petList));
        if (hash.equals(sent.get("catalog"))) return;
        JsonArray all = new JsonArray();
        if (catalog.isJsonObject() && catalog.getAsJsonObject().get("cosmetics") instanceof JsonArray cs) {
            for (JsonElement c : cs) {
                JsonObject o = c.getAsJsonObject().deepCopy();
                if (o.get("item") instanceof JsonObject item) {
                    String icon = LookRenderer.base64(renderer.icon(item));
                    if (icon != null) o.addProperty("icon", icon);
                }
                all.add(o);
            }
        }
        JsonArray petsOut = new JsonArray();
        for (JsonElement p : petList) {
            JsonObject o = p.getAsJsonObject().deepCopy();
            String model = o.has("model") ? o.get("model").getAsString() : null;
            String icon = LookRenderer.base64(renderer.petIcon(model));
            if (icon != null) o.addProperty("icon", icon);
            petsOut.add(o);
        }
        JsonObject body = new JsonObject();
        body.addProperty("hash", hash);
        body.add("cosmetics", all);
        body.add("pets", petsOut);
        if (link.post(CATALOG, GSON.toJson(body))) sent.put("catalog", hash);
    }

    private void sendLook(Look l) {
        String hash = AuctionFeed.hash(GSON.toJson(l.look()) + "|" + GSON.toJson(l.featured())
                + "|" + GSON.toJson(l.tryOn()));
        if (hash.equals(sent.get("look:" + l.uuid()))) return;
        LookRenderer.Drawn drawn;
        try {
            drawn = renderer.draw(l.look(), l.featured(), l.tryOn());
        } catch (IOException | RuntimeException e) {
            if (!saidCantDraw) {
                saidCantDraw = true;
                plugin.getLogger().warning("Couldn't draw " + l.name() + "'s look for the wardrobe: " + e.getMessage());
            }
            return;
        }
        saidCantDraw = false;
        JsonObject body = new JsonObject();
        body.addProperty("uuid", l.uuid());
        body.addProperty("name", l.name());
        body.addProperty("hash", hash);
        body.addProperty("sheet", LookRenderer.base64(drawn.sheet()));
        if (drawn.featuredIcon() != null) body.addProperty("icon", LookRenderer.base64(drawn.featuredIcon()));
        body.add("meta", drawn.meta());
        if (l.outfit() != null) body.add("outfit", l.outfit());
        if (link.post(LOOK, GSON.toJson(body))) sent.put("look:" + l.uuid(), hash);
    }

    /** JSON text as a tree; null and unreadable text as JSON null. */
    private static JsonElement parse(String json) {
        if (json == null) return JsonNull.INSTANCE;
        try {
            return JsonParser.parseString(json);
        } catch (RuntimeException e) {
            return JsonNull.INSTANCE;
        }
    }

    private static String string(JsonObject o, String key) {
        return o != null && o.get(key) != null && o.get(key).isJsonPrimitive() ? o.get(key).getAsString() : null;
    }
}
