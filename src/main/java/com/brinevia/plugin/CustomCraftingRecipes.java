/*
 * Finds CustomCrafting's recipes whose result matches an item id. It scans the plugin's available
 * recipes and keeps enabled, visible crafting recipes whose grid fits 3x3. Each match is laid into
 * a nine-slot grid from `RecipeLookup`, and entries are added to a caller-supplied list until it
 * holds ten.
 */
package com.brinevia.plugin;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import me.wolfyscript.customcrafting.CustomCrafting;
import me.wolfyscript.customcrafting.recipes.AbstractRecipeShaped;
import me.wolfyscript.customcrafting.recipes.CraftingRecipe;
import me.wolfyscript.customcrafting.recipes.CustomRecipe;
import me.wolfyscript.customcrafting.recipes.items.Ingredient;
import me.wolfyscript.customcrafting.recipes.items.RecipeItemStack;

import org.bukkit.inventory.ItemStack;

/**
 * CustomCrafting's crafting recipes, looked up by result. Only enabled, visible recipes that fit a
 * 3x3 grid are listed, at most ten in all.
 */
final class CustomCraftingRecipes {

    private CustomCraftingRecipes() {}

    /**
     * `found` may already hold entries from other sources. The cap counts them too, so a list
     * already at ten receives nothing.
     */
    static void find(String item, List<Map<String, Object>> found) {
        for (CustomRecipe<?> r : CustomCrafting.inst().getRegistries().getRecipes().getAvailable()) {
            if (found.size() >= RecipeLookup.MOST) break;
            if (!(r instanceof CraftingRecipe<?, ?> crafting) || r.isDisabled() || r.isHidden()) continue;
            if (crafting.getMaxGridDimension() > 3) continue;
            // Only the first result choice is compared with `item` and shown.
            List<ItemStack> results = choices(r.getResult());
            if (results.isEmpty() || !item.equals(RecipeLookup.idOf(results.get(0)))) continue;
            List<List<String>> grid = RecipeLookup.empty();
            boolean shapeless = crafting.isShapeless();
            // Letters with no mapped ingredient, such as a space, leave their slot at the grid's
            // default. For example, rows {"AB","C "} fill slots 0, 1 and 3.
            if (!shapeless && crafting instanceof AbstractRecipeShaped<?, ?> shaped) {
                // Laid out from the shape's rows and its letter-to-ingredient map.
                String[] rows = shaped.getShape();
                Map<Character, Ingredient> byLetter = shaped.getMappedIngredients();
                // A shape taller or wider than 3 skips the whole recipe rather than being cropped.
                if (rows == null || rows.length > 3
                        || Arrays.stream(rows).anyMatch(row -> row.length() > 3)) continue;
                for (int y = 0; y < rows.length; y++) {
                    for (int x = 0; x < rows[y].length(); x++) {
                        Ingredient ingredient = byLetter.get(rows[y].charAt(x));
                        if (ingredient != null) grid.set(y * 3 + x, RecipeLookup.ids(choices(ingredient)));
                    }
                }
            } else {
                List<Ingredient> ingredients = crafting.getIngredients();
                // An ingredient with no ids takes no slot. Three ingredients with an empty second
                // one therefore fill slots 0 and 1.
                if (ingredients.size() > 9) continue;
                // Otherwise the ingredients fill the grid densely, in order.
                int i = 0;
                for (Ingredient ingredient : ingredients) {
                    List<String> ids = RecipeLookup.ids(choices(ingredient));
                    if (!ids.isEmpty()) grid.set(i++, ids);
                }
            }
            // Identified by source and recipe key, and shown with its first result.
            found.add(RecipeLookup.recipe("customcrafting", String.valueOf(r.getNamespacedKey()),
                    shapeless, grid, results.get(0)));
        }
    }

    /** The stack's Bukkit choices, or an empty list when there are none. */
    private static List<ItemStack> choices(RecipeItemStack stack) {
        // Null stacks and null choice lists both become empty, so callers can treat them the same.
        if (stack == null) return List.of();
        List<ItemStack> choices = stack.bukkitChoices();
        return choices == null ? List.of() : choices;
    }
}
