// Stand-in for Bukkit's BarColor, written from the plug-in's calls.
package org.bukkit.boss;

public enum BarColor { PINK, BLUE, RED, GREEN, YELLOW, PURPLE, WHITE }
