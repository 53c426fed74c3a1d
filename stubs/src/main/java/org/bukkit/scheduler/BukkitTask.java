// Stand-in for Paper's org.bukkit.scheduler.BukkitTask: a task waiting on the stand-in's main thread.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

public final class BukkitTask {
    private final Plugin owner;
    private final Runnable task;
    private final long period;
    private volatile long nextTick;
    private volatile boolean cancelled;

    BukkitTask(Plugin owner, Runnable task, long nextTick, long period) {
        this.owner = owner;
        this.task = task;
        this.nextTick = nextTick;
        this.period = period;
    }

    public Plugin getOwner() {
        return owner;
    }

    public void cancel() {
        cancelled = true;
    }

    /** Runs the task when it is due; returns whether it is to run again. */
    boolean runIfDue(long tick) {
        if (cancelled) {
            return false;
        }
        if (tick < nextTick) {
            return true;
        }
        task.run();
        if (period > 0) {
            nextTick = tick + period;
            return !cancelled;
        }
        return false;
    }
}
