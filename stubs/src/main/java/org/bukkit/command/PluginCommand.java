// Stand-in for Bukkit's PluginCommand, written from the plug-in's calls: runs the executor set by its plug-in.
package org.bukkit.command;

import java.util.List;
import java.util.Map;
import org.bukkit.plugin.Plugin;

public final class PluginCommand extends Command {
    private final Plugin owner;
    private CommandExecutor executor;
    private TabCompleter completer;

    public PluginCommand(String name, Map<?, ?> spec, Plugin owner) {
        super(name, aliases(spec.get("aliases")), str(spec.get("permission")), str(spec.get("permission-message")),
                str(spec.get("usage")), str(spec.get("description")));
        this.owner = owner;
    }
    private static String str(Object o) { return o == null ? null : o.toString(); }
    private static List<String> aliases(Object o) {
        return o instanceof List<?> l ? l.stream().map(String::valueOf).toList() : o == null ? List.of() : List.of(o.toString());
    }

    public Plugin getPlugin() { return owner; }
    public CommandExecutor getExecutor() { return executor; }
    public void setExecutor(CommandExecutor executor) { this.executor = executor; }
    public void setTabCompleter(TabCompleter completer) { this.completer = completer; }

    public boolean execute(CommandSender sender, String label, String[] args) {
        if (!owner.isEnabled()) throw new IllegalStateException("Cannot execute command '" + label + "' in plugin " + owner.getName() + " - plugin is disabled.");
        if (!testPermission(sender)) return true;
        // Executor exceptions pass straight up here, while Bukkit wraps them in a
        // CommandException.
        boolean ok = executor != null && executor.onCommand(sender, this, label, args);
        if (!ok && getUsage() != null && !getUsage().isEmpty()) {
            for (String line : getUsage().replace("<command>", label).split("\n")) sender.sendMessage(line);
        }
        return ok;
    }

    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        // With no completer this gives null, while Bukkit then tries the executor and falls back
        // to player names.
        return completer == null ? null : completer.onTabComplete(sender, this, alias, args);
    }
}
