// Stand-in for Bukkit's PotionEffectType, written from the plug-in's calls.
package org.bukkit.potion;

public enum PotionEffectType { GLOWING }
