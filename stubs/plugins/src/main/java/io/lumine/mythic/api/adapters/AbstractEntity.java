// Stand-in for MythicMobs' AbstractEntity: MythicMobs' wrapper of a Bukkit entity.
package io.lumine.mythic.api.adapters;

import org.bukkit.entity.Entity;

/** An entity as MythicMobs holds it. */
public interface AbstractEntity {
    Entity getBukkitEntity();
}
