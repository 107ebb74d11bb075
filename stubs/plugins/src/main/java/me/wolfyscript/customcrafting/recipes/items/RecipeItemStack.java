// Stand-in for CustomCrafting's me.wolfyscript.customcrafting.recipes.items.RecipeItemStack: the items a recipe slot takes or makes.
package me.wolfyscript.customcrafting.recipes.items;

import java.util.List;

import org.bukkit.inventory.ItemStack;

/** Item choices, any of which will do. */
public class RecipeItemStack {
    private final List<ItemStack> choices;

    public RecipeItemStack(List<ItemStack> choices) {
        this.choices = List.copyOf(choices);
    }

    /** The choices as Bukkit items. */
    public List<ItemStack> bukkitChoices() {
        return choices;
    }
}
