// Stand-in for CustomCrafting's me.wolfyscript.customcrafting.recipes.CustomRecipe: a recipe of any kind.
package me.wolfyscript.customcrafting.recipes;

import me.wolfyscript.customcrafting.recipes.items.RecipeItemStack;

/** A recipe: its key, result, and whether it is switched off or hidden from recipe books. */
public abstract class CustomRecipe<C extends CustomRecipe<C>> {
    private final String key;
    private final RecipeItemStack result;
    private final boolean disabled;
    private final boolean hidden;

    protected CustomRecipe(String key, RecipeItemStack result, boolean disabled, boolean hidden) {
        this.key = key;
        this.result = result;
        this.disabled = disabled;
        this.hidden = hidden;
    }

    /** The recipe's key, namespace:key. */
    public String getNamespacedKey() { return key; }
    public RecipeItemStack getResult() { return result; }
    public boolean isDisabled() { return disabled; }
    public boolean isHidden() { return hidden; }
}
