// Stand-in for Bukkit's Statistic, written from the plug-in's calls.
package org.bukkit;

public enum Statistic { PLAY_ONE_MINUTE }
