// Stand-in for the Bukkit API's org.bukkit.entity.Entity: a thing in a world.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.metadata.Metadatable;

/** An entity with an id and a world. */
public interface Entity extends CommandSender, Metadatable {
    UUID getUniqueId();
    World getWorld();
}
