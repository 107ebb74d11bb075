// Helper for the stand-in plug-ins that keep their data in a YAML file: loading and saving it, and the items written in it.
package com.brinevia.stubs.datafile;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.ChatColor;
import org.bukkit.Color;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ArmorMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.LeatherArmorMeta;
import org.bukkit.inventory.meta.trim.ArmorTrim;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

/**
 * A data file in a plug-in's folder, saved from the plug-in's jar when missing. An item is
 * written as its material ("DIAMOND") or as a map: type, amount, name, lore, model (custom model
 * data), item-model, enchants (key: level), dye (0xRRGGBB), trim (pattern, material).
 */
public final class DataFile {
    private DataFile() { }

    /** The file's top-level map; empty when it holds nothing or can't be read (the plug-in's log says why). */
    public static Map<String, Object> load(JavaPlugin plugin, String name) {
        Path file = plugin.getDataFolder().toPath().resolve(name);
        Map<String, Object> out = new LinkedHashMap<>();
        try {
            if (!Files.exists(file)) plugin.saveResource(name, false);
            Object read = new Yaml().load(Files.readString(file, StandardCharsets.UTF_8));
            if (read instanceof Map<?, ?> m) m.forEach((k, v) -> out.put(String.valueOf(k), v));
        } catch (IOException | RuntimeException e) {
            plugin.getLogger().warning("Couldn't read " + name + ": " + e.getMessage());
        }
        return out;
    }

    /** Writes the map back, keeping the file's leading comment lines; the plug-in's log tells of a failure. */
    public static void save(JavaPlugin plugin, String name, Map<String, Object> data) {
        Path file = plugin.getDataFolder().toPath().resolve(name);
        StringBuilder out = new StringBuilder();
        try {
            if (Files.exists(file)) {
                for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
                    if (!line.startsWith("#")) break;
                    out.append(line).append('\n');
                }
            }
            DumperOptions options = new DumperOptions();
            options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
            out.append(new Yaml(options).dump(data));
            Files.writeString(file, out, StandardCharsets.UTF_8);
        } catch (IOException e) {
            plugin.getLogger().warning("Couldn't write " + name + ": " + e.getMessage());
        }
    }

    /** The list at a key, each entry a map; entries of another kind are left out. */
    @SuppressWarnings("unchecked")
    public static List<Map<String, Object>> maps(Object list) {
        List<Map<String, Object>> out = new ArrayList<>();
        if (list instanceof List<?> l) for (Object o : l) if (o instanceof Map<?, ?> m) out.add((Map<String, Object>) m);
        return out;
    }

    /** The item's own name, else its kind in words ("Diamond Sword"); colour codes kept when asked. */
    public static String displayName(ItemStack item, boolean colour) {
        ItemMeta meta = item == null ? null : item.getItemMeta();
        if (meta != null && meta.hasDisplayName()) {
            return colour ? meta.getDisplayName() : ChatColor.stripColor(meta.getDisplayName());
        }
        if (item == null) return "";
        StringBuilder out = new StringBuilder();
        for (String word : item.getType().name().toLowerCase(Locale.ROOT).split("_")) {
            if (word.isEmpty()) continue;
            if (out.length() > 0) out.append(' ');
            out.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        return out.toString();
    }

    /** An item from its written form; IllegalArgumentException for an unknown one. */
    public static ItemStack item(Object form) {
        Map<?, ?> m = form instanceof Map<?, ?> map ? map : Map.of("type", String.valueOf(form));
        Material type = Material.matchMaterial(String.valueOf(m.get("type")));
        if (type == null) throw new IllegalArgumentException("no item type " + m.get("type"));
        ItemStack item = new ItemStack(type, m.get("amount") instanceof Number n ? n.intValue() : 1);
        ItemMeta meta = item.getItemMeta();
        if (meta == null || m.size() == 1) return item;
        if (m.get("name") != null) meta.setDisplayName(String.valueOf(m.get("name")));
        if (m.get("lore") instanceof List<?> lore) meta.setLore(lore.stream().map(String::valueOf).toList());
        if (m.get("model") instanceof Number n) meta.setCustomModelData(n.intValue());
        if (m.get("item-model") != null) meta.setItemModel(NamespacedKey.fromString(String.valueOf(m.get("item-model"))));
        if (m.get("enchants") instanceof Map<?, ?> enchants) enchants.forEach((k, level) ->
                meta.addEnchant(Enchantment.getByKey(NamespacedKey.fromString(String.valueOf(k))), ((Number) level).intValue(), true));
        if (m.get("dye") != null && meta instanceof LeatherArmorMeta leather) {
            leather.setColor(Color.fromRGB(m.get("dye") instanceof Number n ? n.intValue() : Integer.decode(String.valueOf(m.get("dye")))));
        }
        if (m.get("trim") instanceof Map<?, ?> trim && meta instanceof ArmorMeta armour) {
            NamespacedKey material = NamespacedKey.fromString(String.valueOf(trim.get("material")));
            NamespacedKey pattern = NamespacedKey.fromString(String.valueOf(trim.get("pattern")));
            armour.setTrim(new ArmorTrim(() -> material, () -> pattern));
        }
        item.setItemMeta(meta);
        return item;
    }
}
