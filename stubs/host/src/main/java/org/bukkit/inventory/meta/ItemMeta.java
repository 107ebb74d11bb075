// Stand-in for the Bukkit API's org.bukkit.inventory.meta.ItemMeta: an item's name, lore, model data, enchantments, item model, dye and trim.
package org.bukkit.inventory.meta;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Color;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.meta.trim.ArmorTrim;

/** What an item carries besides its kind and amount. */
public interface ItemMeta extends Cloneable {
    boolean hasDisplayName();
    String getDisplayName();
    void setDisplayName(String name);
    boolean hasLore();
    List<String> getLore();
    void setLore(List<String> lore);
    boolean hasCustomModelData();
    int getCustomModelData();
    void setCustomModelData(Integer data);
    boolean hasEnchants();
    Map<Enchantment, Integer> getEnchants();
    boolean addEnchant(Enchantment enchantment, int level, boolean ignoreLevelRestriction);
    boolean hasItemModel();
    NamespacedKey getItemModel();
    void setItemModel(NamespacedKey model);
    boolean isEmpty();
    ItemMeta clone();

    /** Empty meta for an item of this kind. */
    static ItemMeta of(Material type) {
        // The material is ignored here, whereas Bukkit's item factory returns a meta class suited
        // to the kind, so dye and trim meta exist there only for items that can carry them.
        return new Plain();
    }

    /** The host's meta; one kind for every item, holding a dye and a trim too. */
    final class Plain implements ItemMeta, LeatherArmorMeta, ArmorMeta {
        private String displayName;
        private List<String> lore;
        private Integer modelData;
        private Map<Enchantment, Integer> enchants = new LinkedHashMap<>();
        private NamespacedKey itemModel;
        private Color color;
        private ArmorTrim trim;

        @Override public boolean hasDisplayName() { return displayName != null; }
        @Override public String getDisplayName() { return displayName; }
        @Override public void setDisplayName(String name) { displayName = name; }
        @Override public boolean hasLore() { return lore != null && !lore.isEmpty(); }
        @Override public List<String> getLore() { return lore == null ? null : new ArrayList<>(lore); }
        @Override public void setLore(List<String> lines) { lore = lines == null ? null : new ArrayList<>(lines); }
        @Override public boolean hasCustomModelData() { return modelData != null; }
        @Override public int getCustomModelData() {
            if (modelData == null) throw new IllegalStateException("no custom model data");
            return modelData;
        }
        @Override public void setCustomModelData(Integer data) { modelData = data; }
        @Override public boolean hasEnchants() { return !enchants.isEmpty(); }
        @Override public Map<Enchantment, Integer> getEnchants() { return new LinkedHashMap<>(enchants); }
        /**
         * The level is never checked and the flag is ignored, whereas Bukkit refuses a level
         * outside the enchantment's range unless the flag is true.
         */
        @Override public boolean addEnchant(Enchantment e, int level, boolean ignoreLevelRestriction) {
            return !Integer.valueOf(level).equals(enchants.put(e, level));
        }
        @Override public boolean hasItemModel() { return itemModel != null; }
        @Override public NamespacedKey getItemModel() { return itemModel; }
        @Override public void setItemModel(NamespacedKey model) { itemModel = model; }
        /**
         * Gives null for an undyed item, whereas Bukkit returns the default leather colour.
         */
        @Override public Color getColor() { return color; }
        @Override public void setColor(Color c) { color = c; }
        @Override public boolean hasTrim() { return trim != null; }
        @Override public ArmorTrim getTrim() { return trim; }
        @Override public void setTrim(ArmorTrim t) { trim = t; }
        @Override public boolean isEmpty() {
            return displayName == null && !hasLore() && modelData == null && enchants.isEmpty() && itemModel == null
                && color == null && trim == null;
        }

        @Override
        public Plain clone() {
            Plain copy = new Plain();
            copy.displayName = displayName;
            copy.setLore(lore);
            copy.modelData = modelData;
            copy.enchants = new LinkedHashMap<>(enchants);
            copy.itemModel = itemModel;
            copy.color = color;
            copy.trim = trim;
            return copy;
        }

        @Override
        public String toString() { return "meta{name=" + displayName + ", lore=" + lore + ", model=" + modelData + "}"; }
    }
}
