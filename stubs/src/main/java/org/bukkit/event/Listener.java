// Stand-in for Bukkit's Listener, written from the plug-in's calls.
package org.bukkit.event;

public interface Listener {}
