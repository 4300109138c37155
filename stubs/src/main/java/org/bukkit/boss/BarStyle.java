// Stand-in for Bukkit's BarStyle, written from the plug-in's calls.
package org.bukkit.boss;

public enum BarStyle { SOLID, SEGMENTED_6, SEGMENTED_10, SEGMENTED_12, SEGMENTED_20 }
