// Stand-in for the Bukkit API's org.bukkit.plugin.ServicePriority: which provider of a service wins.
package org.bukkit.plugin;

/** Highest wins. */
public enum ServicePriority { Lowest, Low, Normal, High, Highest }
