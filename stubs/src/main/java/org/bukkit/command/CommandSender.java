// Stand-in for Bukkit's CommandSender, written from the plug-in's calls.
package org.bukkit.command;

import org.bukkit.Server;

public interface CommandSender {
    void sendMessage(String message);
    String getName();
    boolean hasPermission(String node);
    boolean isOp();
    void setOp(boolean op);
    Server getServer();
}
