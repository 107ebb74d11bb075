// Stand-in for the Bukkit API's org.bukkit.inventory.RecipeChoice: what may go in one place of a recipe.
package org.bukkit.inventory;

import java.util.List;

import org.bukkit.Material;

/** Any of some materials, or any of some exact items. */
public interface RecipeChoice {

    /** Any item of these kinds. */
    final class MaterialChoice implements RecipeChoice {
        private final List<Material> choices;

        public MaterialChoice(List<Material> choices) {
            if (choices.isEmpty()) throw new IllegalArgumentException("Must have at least one choice");
            this.choices = List.copyOf(choices);
        }

        public List<Material> getChoices() { return choices; }
    }

    /** Any of these items, meta and all. */
    final class ExactChoice implements RecipeChoice {
        private final List<ItemStack> choices;

        public ExactChoice(List<ItemStack> choices) {
            if (choices.isEmpty()) throw new IllegalArgumentException("Must have at least one choice");
            this.choices = List.copyOf(choices);
        }

        public List<ItemStack> getChoices() { return choices; }
    }
}
