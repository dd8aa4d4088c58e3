// Stand-in for the Paper server API: runs repeating tasks on the server's ticks, which advance
// only when the host calls tick().
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.plugin.java.JavaPlugin;

public class BukkitScheduler {
    private final List<BukkitTask> tasks = new ArrayList<>();
    private long currentTick;

    /**
     * A delay of 0 runs on the next tick, as on a server.
     */
    public BukkitTask runTaskTimer(JavaPlugin plugin, Runnable task, long delay, long period) {
        BukkitTask scheduled = new BukkitTask(task, currentTick + Math.max(1, delay), Math.max(1, period));
        tasks.add(scheduled);
        return scheduled;
    }

    public void tick() {
        currentTick++;
        for (BukkitTask scheduled : List.copyOf(tasks)) {
            if (!scheduled.isCancelled() && scheduled.nextRun <= currentTick) {
                scheduled.nextRun += scheduled.period;
                scheduled.task.run();
            }
        }
        tasks.removeIf(BukkitTask::isCancelled);
    }
}
