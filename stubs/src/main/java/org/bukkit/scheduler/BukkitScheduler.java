// Stand-in for Bukkit's BukkitScheduler: tasks run on the main thread as the host advances ticks.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.plugin.Plugin;

public class BukkitScheduler {
    private final List<BukkitTask> tasks = new ArrayList<>();
    private long currentTick;

    public BukkitTask runTask(Plugin plugin, Runnable task) { return runTaskLater(plugin, task, 1L); }
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) { return schedule(plugin, task, delay, -1L); }
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) { return schedule(plugin, task, delay, Math.max(1L, period)); }
    public void cancelTasks(Plugin plugin) { tasks.stream().filter(t -> t.owner == plugin).forEach(BukkitTask::cancel); }

    private BukkitTask schedule(Plugin plugin, Runnable task, long delay, long period) {
        if (!plugin.isEnabled()) throw new IllegalStateException("Plugin attempted to register task while disabled");
        BukkitTask scheduled = new BukkitTask(plugin, task, currentTick + Math.max(1L, delay), period);
        tasks.add(scheduled);
        return scheduled;
    }

    /** One server tick: runs every task that is due, in the order they were scheduled. */
    public void tick() {
        currentTick++;
        for (BukkitTask task : new ArrayList<>(tasks)) {
            if (task.isCancelled() || task.due > currentTick) continue;
            try {
                // Only RuntimeException is caught and logged here; Bukkit's scheduler logs any
                // Throwable, so an Error here ends the tick.
                task.task.run();
            } catch (RuntimeException e) {
                task.owner.getLogger().log(java.util.logging.Level.WARNING, "Task threw an exception", e);
            }
            if (task.period > 0) task.due = currentTick + task.period; else task.cancel();
        }
        tasks.removeIf(BukkitTask::isCancelled);
    }
}
