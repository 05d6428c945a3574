// Stand-in for the Minecraft server, written from the calls that AceMines makes; not the real Bukkit API.
package org.bukkit.scheduler;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

public abstract class BukkitRunnable implements Runnable {
    long nextTick;
    long period;
    boolean cancelled;

    public void cancel() {
        cancelled = true;
    }

    public void runTaskTimer(JavaPlugin plugin, long delay, long period) {
        BukkitScheduler scheduler = Bukkit.getScheduler();
        this.nextTick = scheduler.currentTick + Math.max(1, delay);
        this.period = Math.max(1, period);
        scheduler.tasks.add(this);
    }
}
