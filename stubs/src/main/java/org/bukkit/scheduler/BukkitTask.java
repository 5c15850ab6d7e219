// Stand-in for Bukkit's BukkitTask: a scheduled task that can be cancelled.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

/**
 * Bukkit also gives getTaskId, getOwner and isSync.
 */
public class BukkitTask {
    final Plugin owner;
    final Runnable task;
    final long period;
    long due;
    private boolean cancelled;

    BukkitTask(Plugin owner, Runnable task, long due, long period) { this.owner = owner; this.task = task; this.due = due; this.period = period; }

    public boolean isCancelled() { return cancelled; }
    public void cancel() { cancelled = true; }
}
