// Stand-in for CustomCrafting's me.wolfyscript.customcrafting.recipes.items.Ingredient: what one slot of a recipe takes.
package me.wolfyscript.customcrafting.recipes.items;

import java.util.List;

import org.bukkit.inventory.ItemStack;

/** An ingredient: item choices. */
public final class Ingredient extends RecipeItemStack {
    public Ingredient(List<ItemStack> choices) {
        super(choices);
    }
}
