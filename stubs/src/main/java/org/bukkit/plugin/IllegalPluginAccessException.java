// Stand-in for Bukkit's IllegalPluginAccessException: a disabled plug-in registered a task or listener.
package org.bukkit.plugin;

public class IllegalPluginAccessException extends RuntimeException {
    public IllegalPluginAccessException(String message) { super(message); }
}
