// Stand-in for Bukkit's EventPriority (called in this order), written from the plug-in's calls.
package org.bukkit.event;

public enum EventPriority { LOWEST, LOW, NORMAL, HIGH, HIGHEST, MONITOR }
