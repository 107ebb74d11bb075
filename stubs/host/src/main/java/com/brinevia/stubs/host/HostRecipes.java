// Part of the host stand-in (a Paper server): the crafting recipes, read from root/recipes.json.
package com.brinevia.stubs.host;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.Recipe;
import org.bukkit.inventory.RecipeChoice;
import org.bukkit.inventory.ShapedRecipe;
import org.bukkit.inventory.ShapelessRecipe;

/**
 * recipes.json, written like the game's recipe files, one per recipe id: shaped ones with
 * "pattern" and "key", shapeless ones with "ingredients"; an ingredient is an item id or a list
 * of ids any of which will do; "result" is {"id", "count"}. A leading # line is a comment.
 */
final class HostRecipes {
    private HostRecipes() { }

    static List<Recipe> read(Path file, HostLog log) {
        List<Recipe> out = new ArrayList<>();
        if (!Files.isRegularFile(file)) return out;
        try (Reader r = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            for (Map.Entry<String, JsonElement> e : JsonParser.parseReader(r).getAsJsonObject().entrySet()) {
                try {
                    out.add(recipe(NamespacedKey.fromString(e.getKey()), e.getValue().getAsJsonObject()));
                } catch (RuntimeException bad) {
                    log.warn("recipes.json: left out " + e.getKey() + ": " + bad.getMessage());
                }
            }
        } catch (IOException | RuntimeException e) {
            log.warn("Couldn't read recipes.json: " + e.getMessage());
        }
        return out;
    }

    private static Recipe recipe(NamespacedKey key, JsonObject o) {
        JsonObject made = o.getAsJsonObject("result");
        ItemStack result = new ItemStack(material(made.get("id").getAsString()),
            made.has("count") ? made.get("count").getAsInt() : 1);
        if (o.has("ingredients")) {
            ShapelessRecipe shapeless = new ShapelessRecipe(key, result);
            for (JsonElement i : o.getAsJsonArray("ingredients")) shapeless.addIngredient(choice(i));
            return shapeless;
        }
        List<String> rows = new ArrayList<>();
        for (JsonElement row : o.getAsJsonArray("pattern")) rows.add(row.getAsString());
        ShapedRecipe shaped = new ShapedRecipe(key, result).shape(rows.toArray(String[]::new));
        for (Map.Entry<String, JsonElement> k : o.getAsJsonObject("key").entrySet()) {
            shaped.setIngredient(k.getKey().charAt(0), choice(k.getValue()));
        }
        return shaped;
    }

    private static RecipeChoice choice(JsonElement ids) {
        List<Material> any = new ArrayList<>();
        if (ids.isJsonArray()) for (JsonElement id : (JsonArray) ids) any.add(material(id.getAsString()));
        else any.add(material(ids.getAsString()));
        return new RecipeChoice.MaterialChoice(any);
    }

    private static Material material(String id) {
        Material m = Material.matchMaterial(id);
        // An id that names no item, such as a "#" tag that the game's recipe files allow, throws
        // here, so read leaves out the whole recipe with a warning where the game would accept it.
        if (m == null) throw new IllegalArgumentException("no item " + id);
        return m;
    }
}
