/*
 * Answers the site's recipes.for: the crafting recipes whose result is an item, first the server's
 * own shaped and shapeless recipes, then CustomCrafting's when it is enabled, ten at most. Each is
 * laid on a nine-slot 3x3 grid, every slot a list of the item ids that may go there, and comes with
 * its result as ItemJson writes it. The recipes are read on the server's thread.
 */
package com.brinevia.plugin;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.Recipe;
import org.bukkit.inventory.RecipeChoice;
import org.bukkit.inventory.ShapedRecipe;
import org.bukkit.inventory.ShapelessRecipe;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.Plugin;

/**
 * Finds how an item is crafted, for the site's recipe pages.
 */
final class RecipeLookup {

    /** The most recipes one answer holds, the same cap CustomCraftingRecipes keeps to. */
    static final int MOST = 10;

    private final Plugin plugin;
    private final Logger log;

    RecipeLookup(Plugin plugin, Logger log) {
        this.plugin = plugin;
        this.log = log;
    }

    /**
     * The recipes that make {@code item}: {"item": id, "recipes": [...]}. A missing or blank item is
     * answered with ok false and why "no-item", a lookup that fails or takes over five seconds with
     * why "failed".
     */
    Map<String, Object> recipesFor(Map<String, Object> body) {
        String asked = body.get("item") instanceof String s ? s.trim().toLowerCase(Locale.ROOT) : "";
        if (asked.isEmpty()) return Map.of("ok", false, "why", "no-item");
        // A bare id is a minecraft one, as in ItemLook: "stick" asks for minecraft:stick.
        String item = asked.contains(":") ? asked : "minecraft:" + asked;
        List<Map<String, Object>> found;
        try {
            found = Bukkit.getScheduler().callSyncMethod(plugin, () -> find(item)).get(5, TimeUnit.SECONDS);
        } catch (Exception e) {
            log.fine("Couldn't look up the recipes for " + item + ": " + e.getClass().getSimpleName());
            return Map.of("ok", false, "why", "failed");
        }
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("item", item);
        out.put("recipes", found);
        return out;
    }

    /** The server's recipes for the item, then CustomCrafting's, up to {@link #MOST}. */
    private List<Map<String, Object>> find(String item) {
        List<Map<String, Object>> found = new ArrayList<>();
        Iterator<Recipe> all = Bukkit.recipeIterator();
        while (all.hasNext() && found.size() < MOST) {
            Recipe r = all.next();
            if (!item.equals(idOf(r.getResult()))) continue;
            List<List<String>> grid = empty();
            if (r instanceof ShapedRecipe shaped) {
                // Rows top to bottom, letters left to right, three by three at most; a letter with
                // no choice stays empty.
                String[] rows = shaped.getShape();
                Map<Character, RecipeChoice> byLetter = shaped.getChoiceMap();
                for (int y = 0; y < rows.length; y++) {
                    for (int x = 0; x < rows[y].length(); x++) {
                        RecipeChoice choice = byLetter.get(rows[y].charAt(x));
                        if (choice != null) grid.set(y * 3 + x, ids(choice));
                    }
                }
                found.add(recipe("server", shaped.getKey().toString(), false, grid, r.getResult()));
            } else if (r instanceof ShapelessRecipe shapeless) {
                // The ingredients, nine at most, fill the grid in order.
                int i = 0;
                for (RecipeChoice choice : shapeless.getChoiceList()) {
                    List<String> ids = ids(choice);
                    if (!ids.isEmpty()) grid.set(i++, ids);
                }
                found.add(recipe("server", shapeless.getKey().toString(), true, grid, r.getResult()));
            }
        }
        if (Bukkit.getPluginManager().isPluginEnabled("CustomCrafting")) {
            try {
                CustomCraftingRecipes.find(item, found);
            } catch (RuntimeException | LinkageError e) {
                // An incompatible CustomCrafting only costs its recipes.
                log.fine("Couldn't read CustomCrafting's recipes: " + e.getClass().getSimpleName());
            }
        }
        return found;
    }

    /** The ids a recipe choice allows, in its order. */
    private static List<String> ids(RecipeChoice choice) {
        if (choice instanceof RecipeChoice.ExactChoice exact) return ids(exact.getChoices());
        List<String> out = new ArrayList<>();
        if (choice instanceof RecipeChoice.MaterialChoice materials) {
            for (Material m : materials.getChoices()) {
                String id = m.getKey().toString();
                if (!out.contains(id)) out.add(id);
            }
        }
        return out;
    }

    /** A grid of nine empty slots, row by row. */
    static List<List<String>> empty() {
        List<List<String>> grid = new ArrayList<>();
        for (int i = 0; i < 9; i++) grid.add(List.of());
        return grid;
    }

    /**
     * The id the site knows an item by: its item model when it names one, else its material, as
     * minecraft:stick. Null for no item or air.
     */
    static String idOf(ItemStack item) {
        if (item == null || item.getType() == null || item.getType().isAir()) return null;
        ItemMeta meta = item.getItemMeta();
        try {
            if (meta != null && meta.hasItemModel()) return meta.getItemModel().toString();
        } catch (NoSuchMethodError older) {
            // servers before 1.21.4 give items no model of their own
        }
        return item.getType().getKey().toString();
    }

    /** The ids of the stacks, each once, in order; nothing for missing stacks and air. */
    static List<String> ids(List<ItemStack> stacks) {
        List<String> out = new ArrayList<>();
        for (ItemStack stack : stacks) {
            String id = idOf(stack);
            if (id != null && !out.contains(id)) out.add(id);
        }
        return out;
    }

    /** One recipe as the site gets it: where it comes from, its key, its grid and its result. */
    static Map<String, Object> recipe(String source, String key, boolean shapeless, List<List<String>> grid,
                                      ItemStack result) {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("source", source);
        out.put("key", key);
        out.put("shapeless", shapeless);
        out.put("grid", grid);
        JsonElement item = JsonParser.parseString(ItemJson.of(result, true));
        out.put("result", item.isJsonObject() ? SiteRequests.map(item.getAsJsonObject()) : null);
        return out;
    }
}
