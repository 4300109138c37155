// Stand-in for Bukkit's ServicePriority, written from the plug-in's calls.
package org.bukkit.plugin;

public enum ServicePriority { Lowest, Low, Normal, High, Highest }
