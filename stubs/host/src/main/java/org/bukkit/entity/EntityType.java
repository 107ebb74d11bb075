// Stand-in for the Bukkit API's org.bukkit.entity.EntityType: the kinds of entity.
package org.bukkit.entity;

/** The kinds of entity the host makes. */
public enum EntityType { PLAYER, ARMOR_STAND, UNKNOWN }
