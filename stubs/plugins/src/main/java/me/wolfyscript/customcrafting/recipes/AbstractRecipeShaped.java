// Stand-in for CustomCrafting's me.wolfyscript.customcrafting.recipes.AbstractRecipeShaped: a crafting recipe laid out in a shape.
package me.wolfyscript.customcrafting.recipes;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import me.wolfyscript.customcrafting.recipes.items.Ingredient;
import me.wolfyscript.customcrafting.recipes.items.RecipeItemStack;

/** Rows of letters, each letter standing for an ingredient (a space for none). */
public class AbstractRecipeShaped<C extends AbstractRecipeShaped<C, S>, S> extends CraftingRecipe<C, S> {
    private final String[] shape;
    private final Map<Character, Ingredient> byLetter;

    public AbstractRecipeShaped(String key, RecipeItemStack result, boolean disabled, boolean hidden, int gridDimension,
                                String[] shape, Map<Character, Ingredient> byLetter) {
        super(key, result, disabled, hidden, gridDimension, inOrder(shape, byLetter));
        this.shape = shape.clone();
        this.byLetter = Map.copyOf(byLetter);
    }

    private static List<Ingredient> inOrder(String[] shape, Map<Character, Ingredient> byLetter) {
        List<Ingredient> out = new ArrayList<>();
        for (String row : shape) for (char c : row.toCharArray()) if (byLetter.containsKey(c)) out.add(byLetter.get(c));
        return out;
    }

    @Override public boolean isShapeless() { return false; }
    public String[] getShape() { return shape.clone(); }
    public Map<Character, Ingredient> getMappedIngredients() { return byLetter; }
}
