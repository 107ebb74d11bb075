/*
 * Exposes MCPets pets to the site as small JSON objects: the one pet a player has out, every pet
 * available to them, or one pet by id. Each query checks ready(), asks MCPetsAPI, then picks a
 * model name through model(), which prefers an entry in seen and otherwise falls back to
 * definedModel()'s config scan. Only active() fills seen, by reading the model live off the entity
 * through ModelEngine, so owned() and pet() give live answers once a matching pet has been out.
 * listen() lets the caller refresh an owner on spawn and despawn, and every API call is wrapped so
 * a mismatched build yields null plus a single warning.
 */
package com.brinevia.plugin;

import com.brinevia.core.Feeds;
import com.ticxo.modelengine.api.ModelEngineAPI;
import com.ticxo.modelengine.api.model.ModeledEntity;

import fr.nocsy.mcpets.api.MCPetsAPI;
import fr.nocsy.mcpets.data.Pet;
import fr.nocsy.mcpets.data.PetSkin;
import fr.nocsy.mcpets.events.PetDespawnEvent;
import fr.nocsy.mcpets.events.PetSpawnedEvent;

import io.lumine.mythic.api.mobs.MythicMob;
import io.lumine.mythic.bukkit.MythicBukkit;
import io.lumine.mythic.core.mobs.ActiveMob;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;

/**
 * MCPets, and the one part of it that is awkward: the model a pet wears is
 * not read from the pet itself but from the MythicMob behind it, which hangs
 * either off the pet's active skin or off the pet itself. So the configured
 * model is found by reading the {@code model{}} skill out of that MythicMob's
 * config.
 *
 * <p>A model that is actually alive on an entity is taken as the truth,
 * because that is the model players are seeing. Any model a spawned pet wears
 * is remembered, and the config is only read for pets that have not been seen
 * out this session.
 */
final class PetsBridge {

    /** Pulls a model name out of a `model{...}` skill line. */
    private static final Pattern MODEL_SKILL =
            Pattern.compile("model\\{[^}]*?\\b(?:mid|m|modelid|model)=([A-Za-z0-9_.-]+)");

    private final Logger log;
    /**
     * Config switch: when false, ready() is false, so every public method returns null or
     * registers nothing without touching MCPets.
     */
    private final boolean allowed;
    /**
     * Set by warn() after its first message and never cleared, so later failures from any method
     * stay silent.
     */
    private boolean warnedOnce;

    /**
     * The live result, by MythicMob. Once a pet has been out this session, the
     * model it actually wore is remembered here and used ever after, in
     * preference to reading the config again. See the class notes.
     */
    private final Map<String, String> seen = new ConcurrentHashMap<>();

    PetsBridge(Logger log, boolean allowed) {
        this.log = log;
        this.allowed = allowed;
    }

    /**
     * Checked first by every public method; MCPets must be both loaded and enabled, so a disabled
     * plugin counts the same as an absent one.
     */
    boolean ready() {
        if (!allowed) return false;
        Plugin mcPets = Bukkit.getPluginManager().getPlugin("MCPets");
        return mcPets != null && mcPets.isEnabled();
    }

    /** The player's currently spawned pet, as JSON, or null if they have none out. */
    String active(Player player) {
        if (!ready()) return null;
        try {
            List<Pet> active = MCPetsAPI.getActivePetsForPlayer(player.getUniqueId());
            if (active == null || active.isEmpty()) return null;
            // Only the first active pet is reported; with several out, the rest are ignored.
            Pet pet = active.getFirst();

            // The truth is what is on the entity now; only fall back to the
            // config when no model can be read off the entity.
            String model = liveModel(pet);
            if (model != null) {
                // Stored under key(), the skin's mob or the pet's own, so any later owned() or
                // pet() call for a pet resolving to that same mob returns this live model.
                seen.put(key(pet), model);
            } else {
                model = definedModel(pet);
            }
            // json() drops name and model when they are null, so a pet with neither comes out as
            // just its id.
            return json(pet.getId(), pet.getCurrentName(), model);
        } catch (RuntimeException | LinkageError e) {
            // An MCPets build whose API differs from the one expected here.
            warn(e);
            return null;
        }
    }

    /** Every pet available to the player, as a JSON array. */
    String owned(Player player) {
        if (!ready()) return null;
        try {
            StringBuilder out = new StringBuilder("[");
            for (Pet pet : MCPetsAPI.getAvailablePets(player)) {
                // Pets without an id are skipped, since the id is the one field json() always
                // writes.
                if (pet == null || pet.getId() == null) continue;
                out.append(json(pet.getId(), pet.getCurrentName(), model(pet))).append(',');
            }
            // Removes the comma after the last element; with no pets the buffer is still just "["
            // and the result is "[]".
            if (out.length() > 1) out.setLength(out.length() - 1);
            return out.append(']').toString();
        } catch (RuntimeException | LinkageError e) {
            warn(e);
            return null;
        }
    }

    /** One pet by id, or null if there is no such pet. */
    String pet(String id) {
        if (!ready() || id == null) return null;
        try {
            Pet pet = MCPetsAPI.getObjectPet(id);
            return pet == null ? null : json(pet.getId(), pet.getCurrentName(), model(pet));
        } catch (RuntimeException | LinkageError e) {
            warn(e);
            return null;
        }
    }

    /** The model a pet wears: the live one if it has been seen, else the configured one. */
    private String model(Pet pet) {
        String observed = seen.get(key(pet));
        return observed != null ? observed : definedModel(pet);
    }

    /** The MythicMob a pet's model lives on: its skin's mob if it has one, else its own. */
    private static String key(Pet pet) {
        // A skin with no mob id falls back to the pet's own mob name.
        PetSkin skin = pet.getActiveSkin();
        return (skin != null && skin.getMythicMobId() != null)
                ? skin.getMythicMobId()
                : pet.getMythicMobName();
    }

    /** What MCPets actually put on the entity, read from ModelEngine by the mob behind it. */
    private static String liveModel(Pet pet) {
        ActiveMob mob = pet.getActiveMob();
        // A pet with no active mob, or a mob with no entity, has no live model to read.
        if (mob == null || mob.getEntity() == null) return null;
        Entity entity = mob.getEntity().getBukkitEntity();
        // ModelEngine's presence is checked before its API is called, so a server without it falls
        // back to the configured model.
        if (entity == null || Bukkit.getPluginManager().getPlugin("ModelEngine") == null) {
            return null;
        }

        ModeledEntity modeled = ModelEngineAPI.getModeledEntity(entity);
        if (modeled == null || modeled.getModels().isEmpty()) return null;
        // When the entity carries several models, the first key in the map's iteration order is
        // taken.
        return modeled.getModels().keySet().iterator().next();
    }

    /**
     * Reads the model a pet's mob is configured to wear, out of the
     * {@code model{}} mechanic on the pet's mythic mob. null when there is
     * nothing to read it from, which leaves the pet modelless rather than wrong.
     */
    private static String definedModel(Pet pet) {
        String mythicId = key(pet);
        // MythicMobs must be loaded before MythicBukkit.inst() is touched.
        if (mythicId == null || Bukkit.getPluginManager().getPlugin("MythicMobs") == null) {
            return null;
        }

        Optional<MythicMob> mob = MythicBukkit.inst().getMobManager().getMythicMob(mythicId);
        if (mob.isEmpty() || mob.get().getConfig() == null) return null;

        // Skill lines are scanned in config order and the first match wins; for
        // "model{mid=dragon_pet}" the pattern takes the mid key and captures "dragon_pet",
        // stopping at the first character outside letters, digits, underscore, dot and hyphen.
        for (String skill : mob.get().getConfig().getStringList("Skills")) {
            Matcher matcher = MODEL_SKILL.matcher(skill);
            if (matcher.find()) return matcher.group(1);
        }
        return null;
    }

    /**
     * Writes the object by hand, passing every string through Feeds.escape; the id is always
     * written, while name and model are added only when non-null.
     */
    private static String json(String id, String name, String model) {
        StringBuilder out = new StringBuilder("{\"id\":\"").append(Feeds.escape(id)).append('"');
        if (name != null) out.append(",\"name\":\"").append(Feeds.escape(name)).append('"');
        if (model != null) out.append(",\"model\":\"").append(Feeds.escape(model)).append('"');
        return out.append('}').toString();
    }

    /**
     * Pushes when a pet is summoned or dismissed. The pet is reported against
     * its owner.
     */
    void listen(Plugin plugin, Consumer<UUID> changed) {
        // When MCPets is not ready nothing is registered, so changed is never called.
        if (!ready()) return;
        try {
            Bukkit.getPluginManager().registerEvents(new Listener() {
                // MONITOR priority runs after other listeners; both handlers only read the pet and
                // pass its owner's UUID on, skipping pets with no owner.
                @EventHandler(priority = EventPriority.MONITOR)
                public void spawned(PetSpawnedEvent e) {
                    if (e.getPet() != null && e.getPet().getOwner() != null) {
                        changed.accept(e.getPet().getOwner());
                    }
                }

                @EventHandler(priority = EventPriority.MONITOR)
                public void despawned(PetDespawnEvent e) {
                    if (e.getPet() != null && e.getPet().getOwner() != null) {
                        changed.accept(e.getPet().getOwner());
                    }
                }
            }, plugin);
        } catch (RuntimeException | LinkageError e) {
            // Registering can fail when the MCPets event classes don't match this build; that goes
            // through the same one-time warning.
            warn(e);
        }
    }

    /**
     * Shared by all methods; logs only the first failure, with the exception's text appended.
     */
    private void warn(Throwable e) {
        if (warnedOnce) return;
        log.warning("MCPets is installed but its API didn't behave as BrineVia expects "
                + "(likely a version mismatch): " + e);
        warnedOnce = true;
    }
}
