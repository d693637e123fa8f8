// Stand-in (stubs/): a plain replacement for the Bukkit API of a Minecraft server, written from
// the plug-in's calls. It is not the real server and holds only what the plug-in uses.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * Runs tasks as the server's clock ticks. A task runs at the earliest on the tick after it was
 * scheduled. Asynchronous tasks run on a worker thread; the tick waits for each of them, so a run
 * is repeatable.
 */
public class BukkitScheduler {
    private final List<BukkitTask> tasks = new ArrayList<>();
    private final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "Stand-in async worker");
        thread.setDaemon(true);
        return thread;
    });
    private long currentTick;

    public BukkitTask runTask(JavaPlugin plugin, Runnable task) { return schedule(plugin, task, 0, -1, false); }

    public BukkitTask runTaskLater(JavaPlugin plugin, Runnable task, long delay) {
        return schedule(plugin, task, delay, -1, false);
    }

    public BukkitTask runTaskAsynchronously(JavaPlugin plugin, Runnable task) { return schedule(plugin, task, 0, -1, true); }

    /** A period of 0 or less runs the task once. */
    public synchronized BukkitTask schedule(JavaPlugin plugin, Runnable task, long delay, long period, boolean async) {
        // Bukkit turns a period of 0 into 1, repeating each tick; here it runs once.
        BukkitTask scheduled = new BukkitTask(plugin, task, currentTick + Math.max(1, delay), period, async);
        tasks.add(scheduled);
        return scheduled;
    }

    /** One tick of the clock: runs the tasks that are due, in the order of their due tick. */
    public void tick() {
        List<BukkitTask> due;
        synchronized (this) {
            currentTick++;
            due = new ArrayList<>(tasks.stream().filter(t -> t.nextRun <= currentTick).toList());
        }
        due.sort(Comparator.comparingLong(t -> t.nextRun));
        for (BukkitTask task : due) {
            if (task.isCancelled()) continue;
            try {
                if (task.async) worker.submit(task.runnable).get();
                else task.runnable.run();
            } catch (ExecutionException | RuntimeException e) {
                Logger.getLogger("Server").log(Level.WARNING, "Task of " + task.plugin.getName() + " threw an exception",
                        e instanceof ExecutionException ? e.getCause() : e);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
            synchronized (this) {
                if (task.period > 0) task.nextRun = currentTick + task.period;
                else task.cancel();
            }
        }
        synchronized (this) {
            tasks.removeIf(BukkitTask::isCancelled);
        }
    }

    public synchronized void cancelTasks(JavaPlugin plugin) {
        tasks.stream().filter(t -> t.plugin == plugin).forEach(BukkitTask::cancel);
        tasks.removeIf(BukkitTask::isCancelled);
    }

    public void shutdown() { worker.shutdownNow(); }
}
