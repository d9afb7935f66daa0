// Stand-in for Bukkit's BukkitTask: a scheduled task, which can be cancelled.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

/**
 * A class here; Bukkit's BukkitTask is an interface.
 */
public class BukkitTask {

    final int id;
    final Plugin owner;
    final Runnable runnable;
    final long period;
    long due;
    private volatile boolean cancelled;

    BukkitTask(int id, Plugin owner, Runnable runnable, long due, long period) {
        this.id = id;
        this.owner = owner;
        this.runnable = runnable;
        this.due = due;
        this.period = period;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void cancel() {
        cancelled = true;
    }
}
