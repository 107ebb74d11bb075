// Stand-in for the Bukkit API's org.bukkit.inventory.meta.ArmorMeta: an armour piece's trim.
package org.bukkit.inventory.meta;

import org.bukkit.inventory.meta.trim.ArmorTrim;

/** Meta with an armour trim. */
public interface ArmorMeta extends ItemMeta {
    boolean hasTrim();
    ArmorTrim getTrim();
    void setTrim(ArmorTrim trim);
}
