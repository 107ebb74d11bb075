// Stand-in for the CustomCrafting plug-in: its crafting recipes from plugins/CustomCrafting/recipes.yml, read on enable.
package me.wolfyscript.customcrafting;

import com.brinevia.stubs.datafile.DataFile;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import me.wolfyscript.customcrafting.recipes.AbstractRecipeShaped;
import me.wolfyscript.customcrafting.recipes.CraftingRecipe;
import me.wolfyscript.customcrafting.recipes.CustomRecipe;
import me.wolfyscript.customcrafting.recipes.items.Ingredient;
import me.wolfyscript.customcrafting.recipes.items.RecipeItemStack;
import me.wolfyscript.customcrafting.registry.CCRegistries;
import me.wolfyscript.customcrafting.registry.RegistryRecipes;

import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * recipes.yml: recipes.&lt;namespace:key&gt; with a result (an item, or a list of choices) and
 * either a shape (rows of letters) with ingredients by letter, or a list of ingredients
 * (shapeless); an ingredient is a list of items any of which will do. grid (3: a crafting table)
 * defaults to the shape's size, disabled and hidden to false.
 */
public final class CustomCrafting extends JavaPlugin {
    private static volatile CustomCrafting instance;

    private volatile CCRegistries registries = new CCRegistries(new RegistryRecipes(List.of()));

    public static CustomCrafting inst() {
        return instance;
    }

    public CCRegistries getRegistries() {
        return registries;
    }

    @Override
    public void onEnable() {
        List<CustomRecipe<?>> read = new ArrayList<>();
        if (DataFile.load(this, "recipes.yml").get("recipes") instanceof Map<?, ?> all) all.forEach((key, value) -> {
            try {
                read.add(recipe(String.valueOf(key), (Map<?, ?>) value));
            } catch (RuntimeException e) {
                getLogger().warning("recipes.yml: left out " + key + ": " + e.getMessage());
            }
        });
        registries = new CCRegistries(new RegistryRecipes(read));
        instance = this;
        getLogger().info(read.size() + " recipe(s)");
    }

    @Override
    public void onDisable() {
        instance = null;
    }

    private static CustomRecipe<?> recipe(String key, Map<?, ?> r) {
        RecipeItemStack result = new RecipeItemStack(items(r.get("result")));
        boolean disabled = Boolean.TRUE.equals(r.get("disabled"));
        boolean hidden = Boolean.TRUE.equals(r.get("hidden"));
        if (r.get("shape") instanceof List<?> rows) {
            String[] shape = rows.stream().map(String::valueOf).toArray(String[]::new);
            Map<Character, Ingredient> byLetter = new LinkedHashMap<>();
            ((Map<?, ?>) r.get("ingredients")).forEach((letter, items) ->
                    byLetter.put(String.valueOf(letter).charAt(0), new Ingredient(items(items))));
            int size = shape.length;
            for (String row : shape) size = Math.max(size, row.length());
            return new Shaped(key, result, disabled, hidden, grid(r, size), shape, byLetter);
        }
        List<Ingredient> ingredients = new ArrayList<>();
        for (Object items : (List<?>) r.get("ingredients")) ingredients.add(new Ingredient(items(items)));
        return new Shapeless(key, result, disabled, hidden, grid(r, 3), ingredients);
    }

    private static int grid(Map<?, ?> r, int size) {
        return r.get("grid") instanceof Number n ? n.intValue() : size;
    }

    /** One item, or a list of them. */
    private static List<ItemStack> items(Object form) {
        List<ItemStack> out = new ArrayList<>();
        for (Object one : form instanceof List<?> l ? l : List.of(form)) out.add(DataFile.item(one));
        return out;
    }

    private static final class Shaped extends AbstractRecipeShaped<Shaped, Object> {
        Shaped(String key, RecipeItemStack result, boolean disabled, boolean hidden, int grid, String[] shape,
               Map<Character, Ingredient> byLetter) {
            super(key, result, disabled, hidden, grid, shape, byLetter);
        }
    }

    private static final class Shapeless extends CraftingRecipe<Shapeless, Object> {
        Shapeless(String key, RecipeItemStack result, boolean disabled, boolean hidden, int grid, List<Ingredient> ingredients) {
            super(key, result, disabled, hidden, grid, ingredients);
        }
    }
}
