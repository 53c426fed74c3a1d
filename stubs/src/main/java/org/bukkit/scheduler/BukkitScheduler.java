// Stand-in for Paper's org.bukkit.scheduler.BukkitScheduler: tasks run on the thread that calls tick(),
// the stand-in's main thread, 20 ticks a second; tasks can be scheduled from any thread.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.plugin.IllegalPluginAccessException;
import org.bukkit.plugin.Plugin;

public final class BukkitScheduler {
    private final Queue<BukkitTask> scheduled = new ConcurrentLinkedQueue<>();
    private final List<BukkitTask> waiting = new ArrayList<>();
    private volatile long currentTick;

    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return schedule(plugin, task, 0L, 0L);
    }

    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return schedule(plugin, task, delay, 0L);
    }

    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        // Any period below 1 becomes 1 here, so a negative period repeats every tick, while Paper
        // treats a period of -1 or lower as run once.
        return schedule(plugin, task, delay, Math.max(1L, period));
    }

    public void cancelTasks(Plugin plugin) {
        scheduled.forEach(task -> cancelOwned(task, plugin));
        waiting.forEach(task -> cancelOwned(task, plugin));
    }

    /** Advances one tick and runs the tasks that are due, in the order they were scheduled. */
    public void tick() {
        long tick = ++currentTick;
        for (BukkitTask task; (task = scheduled.poll()) != null; ) {
            waiting.add(task);
        }
        for (BukkitTask task : new ArrayList<>(waiting)) {
            boolean again;
            try {
                again = task.runIfDue(tick);
            } catch (RuntimeException exception) {
                Logger.getLogger("Server").log(Level.WARNING, "Task of " + task.getOwner().getName() + " failed", exception);
                again = false;
            }
            if (!again) {
                waiting.remove(task);
            }
        }
    }

    private BukkitTask schedule(Plugin plugin, Runnable runnable, long delay, long period) {
        if (!plugin.isEnabled()) {
            throw new IllegalPluginAccessException("Plugin attempted to register task while disabled");
        }
        BukkitTask task = new BukkitTask(plugin, runnable, currentTick + Math.max(1L, delay), period);
        scheduled.add(task);
        return task;
    }

    private static void cancelOwned(BukkitTask task, Plugin plugin) {
        if (task.getOwner() == plugin) {
            task.cancel();
        }
    }
}
