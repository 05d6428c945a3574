// Stand-in for the Minecraft server, written from the calls that AceMines makes; not the real Bukkit API.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.plugin.java.JavaPlugin;

/** Runs the tasks that fall due on each tick. */
public class BukkitScheduler {
    final List<BukkitRunnable> tasks = new ArrayList<>();
    long currentTick;

    public void runTask(JavaPlugin plugin, Runnable task) {
        new BukkitRunnable() {
            @Override
            public void run() {
                cancel();
                task.run();
            }
        }.runTaskTimer(plugin, 1, 1);
    }

    public void tick() {
        currentTick++;
        for (BukkitRunnable task : new ArrayList<>(tasks)) {
            if (!task.cancelled && task.nextTick <= currentTick) {
                task.nextTick = currentTick + task.period;
                task.run();
            }
        }
        tasks.removeIf(task -> task.cancelled);
    }
}
