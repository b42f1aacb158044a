// Stand-in for the Minecraft server API: runs tasks on the server's ticks; takes tasks from any thread.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.plugin.Plugin;

public class BukkitScheduler {
    private final List<Task> tasks = new ArrayList<>();
    private long currentTick;
    private int lastId;

    private static final class Task {
        final Runnable runnable;
        final long period;
        long due;

        Task(Runnable runnable, long due, long period) {
            this.runnable = runnable;
            this.due = due;
            this.period = period;
        }
    }

    public synchronized int scheduleSyncDelayedTask(Plugin plugin, Runnable task, long delay) {
        return scheduleSyncRepeatingTask(plugin, task, delay, 0);
    }

    /**
     * The plugin is ignored here, unlike Bukkit, which refuses a null or disabled plugin.
     */
    public synchronized int scheduleSyncRepeatingTask(Plugin plugin, Runnable task, long delay, long period) {
        tasks.add(new Task(task, currentTick + delay, period));
        return ++lastId;
    }

    /** Stand-in's own: one tick of the server, which runs the tasks that are due. */
    public void tick() {
        List<Task> due = new ArrayList<>();
        synchronized (this) {
            currentTick++;
            for (Task task : new ArrayList<>(tasks)) {
                if (task.due <= currentTick) {
                    due.add(task);
                    if (task.period > 0) {
                        task.due += task.period;
                    } else {
                        tasks.remove(task);
                    }
                }
            }
        }
        for (Task task : due) {
            try {
                task.runnable.run();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
    }
}
