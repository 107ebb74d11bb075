// Stand-in for CustomCrafting's registries: where its recipes are found.
package me.wolfyscript.customcrafting.registry;

/** CustomCrafting's registries (the recipes only). */
public final class CCRegistries {
    private final RegistryRecipes recipes;

    public CCRegistries(RegistryRecipes recipes) {
        this.recipes = recipes;
    }

    public RegistryRecipes getRecipes() {
        return recipes;
    }
}
