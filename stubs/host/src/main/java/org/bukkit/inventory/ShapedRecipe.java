// Stand-in for the Bukkit API's org.bukkit.inventory.ShapedRecipe: a crafting recipe laid out in a shape.
package org.bukkit.inventory;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.NamespacedKey;

/** Up to three rows of up to three letters; each letter stands for a choice (a space for none). */
public class ShapedRecipe implements Recipe {
    private final NamespacedKey key;
    private final ItemStack result;
    private String[] rows = new String[0];
    private final Map<Character, RecipeChoice> ingredients = new HashMap<>();

    public ShapedRecipe(NamespacedKey key, ItemStack result) {
        this.key = key;
        this.result = result;
    }

    public ShapedRecipe shape(String... shape) {
        if (shape == null || shape.length < 1 || shape.length > 3) throw new IllegalArgumentException("Crafting recipes should be 1, 2 or 3 rows");
        for (String row : shape) {
            if (row == null || row.isEmpty() || row.length() > 3) throw new IllegalArgumentException("Crafting rows should be 1, 2, or 3 characters");
        }
        rows = shape.clone();
        return this;
    }

    public ShapedRecipe setIngredient(char letter, RecipeChoice choice) {
        ingredients.put(letter, choice);
        return this;
    }

    public String[] getShape() { return rows.clone(); }

    /** Each letter of the shape with its choice; null for a letter with none. */
    public Map<Character, RecipeChoice> getChoiceMap() {
        Map<Character, RecipeChoice> out = new HashMap<>();
        for (String row : rows) for (char c : row.toCharArray()) out.put(c, ingredients.get(c));
        return out;
    }

    public NamespacedKey getKey() { return key; }
    @Override public ItemStack getResult() { return result.clone(); }
}
