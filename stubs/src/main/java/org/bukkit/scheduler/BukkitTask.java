// Stand-in (stubs/): a plain replacement for the Bukkit API of a Minecraft server, written from
// the plug-in's calls. It is not the real server and holds only what the plug-in uses.
package org.bukkit.scheduler;

import org.bukkit.plugin.java.JavaPlugin;

/** A scheduled task; it runs when the clock reaches its tick, and again each period if it repeats. */
public class BukkitTask {
    final JavaPlugin plugin;
    final Runnable runnable;
    final long period;
    final boolean async;
    long nextRun;
    private volatile boolean cancelled;

    BukkitTask(JavaPlugin plugin, Runnable runnable, long nextRun, long period, boolean async) {
        this.plugin = plugin;
        this.runnable = runnable;
        this.nextRun = nextRun;
        this.period = period;
        this.async = async;
    }

    public void cancel() { cancelled = true; }

    public boolean isCancelled() { return cancelled; }
}
