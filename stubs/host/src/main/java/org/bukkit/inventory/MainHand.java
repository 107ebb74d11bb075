// Stand-in for the Bukkit API's org.bukkit.inventory.MainHand: which hand a player uses.
package org.bukkit.inventory;

/** Left or right. */
public enum MainHand { LEFT, RIGHT }
