// Stand-in for Bukkit's GameMode, written from the plug-in's calls.
package org.bukkit;

public enum GameMode { SURVIVAL, CREATIVE, ADVENTURE, SPECTATOR }
