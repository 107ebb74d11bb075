// Stand-in for the Bukkit API's org.bukkit.inventory.ShapelessRecipe: a crafting recipe in any layout.
package org.bukkit.inventory;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.NamespacedKey;

/** Up to nine ingredients, placed anywhere. */
public class ShapelessRecipe implements Recipe {
    private final NamespacedKey key;
    private final ItemStack result;
    private final List<RecipeChoice> ingredients = new ArrayList<>();

    public ShapelessRecipe(NamespacedKey key, ItemStack result) {
        this.key = key;
        this.result = result;
    }

    public ShapelessRecipe addIngredient(RecipeChoice choice) {
        if (ingredients.size() == 9) throw new IllegalArgumentException("Shapeless recipes cannot have more than 9 ingredients");
        ingredients.add(choice);
        return this;
    }

    /**
     * Copies only the list, whereas Bukkit also clones each choice.
     */
    public List<RecipeChoice> getChoiceList() { return new ArrayList<>(ingredients); }

    public NamespacedKey getKey() { return key; }
    @Override public ItemStack getResult() { return result.clone(); }
}
