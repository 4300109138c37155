// Stand-in for Bukkit's BarFlag, written from the plug-in's calls.
package org.bukkit.boss;

public enum BarFlag { DARKEN_SKY, PLAY_BOSS_MUSIC, CREATE_FOG }
