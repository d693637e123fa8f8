// Stand-in (stubs/): a plain replacement for the Bukkit API of a Minecraft server, written from
// the plug-in's calls. It is not the real server and holds only what the plug-in uses.
package org.bukkit.scheduler;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

/** A task that can schedule itself once, and cancel itself. */
public abstract class BukkitRunnable implements Runnable {
    private BukkitTask task;

    public BukkitTask runTask(JavaPlugin plugin) { return schedule(plugin, 0, -1, false); }

    public BukkitTask runTaskLater(JavaPlugin plugin, long delay) { return schedule(plugin, delay, -1, false); }

    public BukkitTask runTaskTimer(JavaPlugin plugin, long delay, long period) { return schedule(plugin, delay, period, false); }

    public BukkitTask runTaskAsynchronously(JavaPlugin plugin) { return schedule(plugin, 0, -1, true); }

    public BukkitTask runTaskTimerAsynchronously(JavaPlugin plugin, long delay, long period) {
        return schedule(plugin, delay, period, true);
    }

    public void cancel() {
        if (task == null) throw new IllegalStateException("Not scheduled yet");
        task.cancel();
    }

    private BukkitTask schedule(JavaPlugin plugin, long delay, long period, boolean async) {
        if (task != null) throw new IllegalStateException("Already scheduled");
        // Unlike Bukkit, a disabled plug-in may still schedule.
        task = Bukkit.getScheduler().schedule(plugin, this, delay, period, async);
        return task;
    }
}
