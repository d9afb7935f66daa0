// Stand-in for Bukkit's scheduler: time moves only when the host ticks (console `tick n`, or a
// test). Sync tasks run on the ticking thread at their tick (delays under one tick mean the next
// tick); async tasks start at once on their own thread and the host waits for them at the end of
// every tick, so runs repeat.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.bukkit.plugin.Plugin;

import standin.Out;

public class BukkitScheduler {

    private final List<BukkitTask> tasks = new ArrayList<>();
    private final List<Thread> async = new ArrayList<>();
    private long tick;
    private int nextId = 1;

    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return schedule(plugin, task, 0, 0);
    }

    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return schedule(plugin, task, delay, 0);
    }

    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(plugin, task, delay, Math.max(1, period));
    }

    public synchronized BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        check(plugin);
        BukkitTask t = new BukkitTask(nextId++, plugin, task, tick, 0);
        Thread thread = new Thread(() -> run(t), "async-task-" + t.id);
        thread.setDaemon(true);
        async.add(thread);
        thread.start();
        return t;
    }

    private synchronized BukkitTask schedule(Plugin plugin, Runnable task, long delay, long period) {
        check(plugin);
        BukkitTask t = new BukkitTask(nextId++, plugin, task, tick + Math.max(1, delay), period);
        tasks.add(t);
        return t;
    }

    private static void check(Plugin plugin) {
        if (!plugin.isEnabled()) throw new IllegalStateException("Plugin attempted to register task while disabled");
    }

    public synchronized void cancelTasks(Plugin plugin) {
        for (BukkitTask t : tasks) if (t.owner == plugin) t.cancel();
    }

    /** Host side: one tick: runs the sync tasks due (the host then waits for the async ones). */
    public void tick() {
        List<BukkitTask> due = new ArrayList<>();
        synchronized (this) {
            tick++;
            tasks.removeIf(BukkitTask::isCancelled);
            for (BukkitTask t : tasks) if (t.due <= tick) due.add(t);
            due.sort(Comparator.comparingLong((BukkitTask t) -> t.due).thenComparingInt(t -> t.id));
        }
        for (BukkitTask t : due) {
            if (t.isCancelled()) continue;
            run(t);
            synchronized (this) {
                if (t.period > 0 && !t.isCancelled()) t.due = tick + t.period;
                else tasks.remove(t);
            }
        }
    }

    /** Host side: waits until no async task is running. */
    public void joinAsync() {
        while (true) {
            List<Thread> running;
            synchronized (this) {
                running = new ArrayList<>(async);
                async.clear();
            }
            if (running.isEmpty()) return;
            for (Thread t : running) {
                try {
                    t.join();
                } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    private static void run(BukkitTask t) {
        if (t.isCancelled()) return;
        try {
            t.runnable.run();
        } catch (Throwable ex) {
            Out.line("[WARNING] Task #" + t.id + " for " + t.owner.getName() + " generated an exception: " + ex);
            ex.printStackTrace();
        }
    }
}
