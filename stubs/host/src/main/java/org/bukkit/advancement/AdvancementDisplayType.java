// Stand-in for the Bukkit API's org.bukkit.advancement.AdvancementDisplayType: an advancement's frame.
package org.bukkit.advancement;

/** The frame an advancement shows in. */
public enum AdvancementDisplayType { TASK, CHALLENGE, GOAL }
