// Stand-in for Bukkit's Command, written from the plug-in's calls.
package org.bukkit.command;

import java.util.List;

public class Command {
    private final String name;
    private final List<String> aliases;
    private final String permission, permissionMessage, usage, description;

    protected Command(String name, List<String> aliases, String permission, String permissionMessage, String usage, String description) {
        this.name = name; this.aliases = aliases; this.permission = permission;
        this.permissionMessage = permissionMessage; this.usage = usage; this.description = description;
    }

    public String getName() { return name; }
    public List<String> getAliases() { return aliases; }
    public String getUsage() { return usage; }
    public String getDescription() { return description; }

    public boolean testPermission(CommandSender target) {
        if (permission == null || permission.isEmpty()) return true;
        for (String p : permission.split(";")) if (target.hasPermission(p)) return true;
        // Sends this as one message even if it is empty or has several lines, whereas Bukkit sends
        // none when it is empty and one message per line.
        target.sendMessage(permissionMessage != null ? permissionMessage.replace("<permission>", permission)
                : "\u00A7cI'm sorry, but you do not have permission to perform this command. Please contact the server administrators if you believe that this is in error.");
        return false;
    }
}
