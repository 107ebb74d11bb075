// Stand-in for CustomCrafting's me.wolfyscript.customcrafting.recipes.CraftingRecipe: a recipe made on a crafting grid.
package me.wolfyscript.customcrafting.recipes;

import java.util.List;

import me.wolfyscript.customcrafting.recipes.items.Ingredient;
import me.wolfyscript.customcrafting.recipes.items.RecipeItemStack;

/** A crafting recipe: the grid it needs and its ingredients; shapeless unless it is shaped. */
public class CraftingRecipe<C extends CraftingRecipe<C, S>, S> extends CustomRecipe<C> {
    private final int gridDimension;
    private final List<Ingredient> ingredients;

    public CraftingRecipe(String key, RecipeItemStack result, boolean disabled, boolean hidden, int gridDimension,
                          List<Ingredient> ingredients) {
        super(key, result, disabled, hidden);
        this.gridDimension = gridDimension;
        this.ingredients = List.copyOf(ingredients);
    }

    /** The side of the grid it is made on: 3 for a crafting table, more for the bigger tables. */
    public int getMaxGridDimension() { return gridDimension; }
    public boolean isShapeless() { return true; }
    public List<Ingredient> getIngredients() { return ingredients; }
}
