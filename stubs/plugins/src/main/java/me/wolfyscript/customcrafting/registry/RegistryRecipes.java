// Stand-in for CustomCrafting's recipe registry: the recipes it has loaded.
package me.wolfyscript.customcrafting.registry;

import java.util.List;

import me.wolfyscript.customcrafting.recipes.CustomRecipe;

/** The loaded recipes. */
public final class RegistryRecipes {
    private final List<CustomRecipe<?>> recipes;

    public RegistryRecipes(List<CustomRecipe<?>> recipes) {
        this.recipes = List.copyOf(recipes);
    }

    /** Every recipe that loaded, switched off and hidden ones too. */
    public List<CustomRecipe<?>> getAvailable() {
        return recipes;
    }
}
