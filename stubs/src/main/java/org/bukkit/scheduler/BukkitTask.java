// Stand-in for Bukkit's BukkitTask, written from the plug-in's calls.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

public class BukkitTask {
    private final int id;
    private final Plugin owner;
    private final boolean sync;
    private volatile boolean cancelled;

    public BukkitTask(int id, Plugin owner, boolean sync) { this.id = id; this.owner = owner; this.sync = sync; }

    public int getTaskId() { return id; }
    public Plugin getOwner() { return owner; }
    public boolean isSync() { return sync; }
    public boolean isCancelled() { return cancelled; }
    /**
     * Sets a flag only; Bukkit's cancel unschedules the task.
     */
    public void cancel() { cancelled = true; }
}
