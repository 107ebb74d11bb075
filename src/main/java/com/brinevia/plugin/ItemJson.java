/*
 * Writes an item stack as the JSON object the site and LookRenderer read: the item id it is drawn
 * as (model), its material, custom model data (cmd), leather dye, armour trim, enchantment glint
 * and the equipment asset a worn armour piece shows; with tooltip also its amount, name, lore and
 * enchantments. Nothing to draw (null or air) gives the text null, which callers test for.
 */
package com.brinevia.plugin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Locale;
import java.util.Map;

import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ArmorMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.LeatherArmorMeta;

/**
 * An item as JSON: the fields LookRenderer.item draws from, and with a tooltip the ones
 * LookRenderer.tooltip shows.
 */
final class ItemJson {

    private ItemJson() {}

    /** The ends of the armour pieces' material names; what comes before names the equipment asset. */
    private static final String[] PIECES = {"_HELMET", "_CHESTPLATE", "_LEGGINGS", "_BOOTS"};

    /**
     * The item's JSON text, or "null" when there is nothing to draw. With {@code tooltip} the
     * amount, name, lore and enchantments are added; without it only what the drawing needs.
     */
    static String of(ItemStack item, boolean tooltip) {
        if (item == null || item.getType() == null || item.getType().isAir()) return "null";
        JsonObject o = new JsonObject();
        // The model is the item model when the item names one, so pack items draw as themselves.
        o.addProperty("model", RecipeLookup.idOf(item));
        o.addProperty("material", item.getType().getKey().toString());
        String asset = asset(item.getType().name());
        if (asset != null) o.addProperty("asset", asset);
        ItemMeta meta = item.getItemMeta();
        if (tooltip) o.addProperty("amount", item.getAmount());
        if (meta == null) return o.toString();

        if (meta.hasCustomModelData()) {
            // The single number of older servers is the first float of custom model data.
            JsonObject cmd = new JsonObject();
            JsonArray floats = new JsonArray();
            floats.add(meta.getCustomModelData());
            cmd.add("f", floats);
            o.add("cmd", cmd);
        }
        if (meta instanceof LeatherArmorMeta leather && leather.getColor() != null) {
            o.addProperty("dye", leather.getColor().asRGB());
        }
        if (meta instanceof ArmorMeta armour && armour.hasTrim()) {
            o.addProperty("trim", armour.getTrim().getPattern().getKey().toString());
            o.addProperty("trimMaterial", armour.getTrim().getMaterial().getKey().toString());
        }
        // Enchanted items shine.
        if (meta.hasEnchants()) o.addProperty("glint", true);

        if (tooltip) {
            if (meta.hasDisplayName()) o.addProperty("name", meta.getDisplayName());
            if (meta.hasLore()) {
                JsonArray lore = new JsonArray();
                for (String line : meta.getLore()) lore.add(line);
                o.add("lore", lore);
            }
            if (meta.hasEnchants()) {
                // For example {"minecraft:sharpness":5}.
                JsonObject enchants = new JsonObject();
                for (Map.Entry<Enchantment, Integer> e : meta.getEnchants().entrySet()) {
                    enchants.addProperty(e.getKey().getKey().toString(), e.getValue());
                }
                o.add("enchants", enchants);
            }
        }
        return o.toString();
    }

    /**
     * The equipment asset a vanilla armour piece is worn as, or null for anything else. For
     * example GOLDEN_BOOTS gives minecraft:gold and TURTLE_HELMET minecraft:turtle_scute.
     */
    private static String asset(String material) {
        if (material.equals("ELYTRA")) return "minecraft:elytra";
        if (material.equals("TURTLE_HELMET")) return "minecraft:turtle_scute";
        for (String piece : PIECES) {
            if (!material.endsWith(piece)) continue;
            String kind = material.substring(0, material.length() - piece.length()).toLowerCase(Locale.ROOT);
            return "minecraft:" + (kind.equals("golden") ? "gold" : kind);
        }
        return null;
    }
}
