// Stand-in for Bukkit's Particle, written from the plug-in's calls.
package org.bukkit;

public enum Particle { TOTEM_OF_UNDYING }
