// Stand-in for the Bukkit API's org.bukkit.inventory.meta.LeatherArmorMeta: a dyed item's colour.
package org.bukkit.inventory.meta;

import org.bukkit.Color;

/** Meta with a dye colour (null: not dyed). */
public interface LeatherArmorMeta extends ItemMeta {
    Color getColor();
    void setColor(Color color);
}
