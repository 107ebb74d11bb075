// Part of the host stand-in (a Paper server): the scheduler, a main thread ticking 20 times a second and a pool for async tasks.
package com.brinevia.stubs.host;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

/** Sync tasks run on the main thread at their tick; async ones are started at their tick on the pool. */
final class HostScheduler implements BukkitScheduler {
    private final HostLog log;
    private final Map<Integer, Task> tasks = new ConcurrentHashMap<>();
    private final AtomicInteger ids = new AtomicInteger();
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "Craft Scheduler Thread");
        t.setDaemon(true);
        return t;
    });
    private volatile long tick;
    private volatile boolean running;
    private Thread main;

    HostScheduler(HostLog log) {
        this.log = log;
    }

    /** A scheduled task. */
    private final class Task implements BukkitTask {
        final int id = ids.incrementAndGet();
        final Plugin owner;
        final Runnable body;
        final boolean sync;
        final long period;
        volatile long due;
        volatile boolean cancelled;
        volatile boolean busy;

        Task(Plugin owner, Runnable body, boolean sync, long delay, long period) {
            this.owner = owner;
            this.body = body;
            this.sync = sync;
            this.period = period;
            this.due = tick + Math.max(1, delay);
        }

        void run() {
            busy = true;
            try {
                body.run();
            } catch (Throwable e) {
                log.error("Plugin " + (owner == null ? "(host)" : owner.getName()) + " generated an exception while executing task " + id, e);
            } finally {
                busy = false;
            }
        }

        @Override public int getTaskId() { return id; }
        @Override public void cancel() { cancelTask(id); }
    }

    /** Starts the main thread. */
    void start() {
        running = true;
        main = new Thread(this::loop, "Server thread");
        main.start();
    }

    boolean isTicking() {
        return running;
    }

    boolean isMainThread() {
        return Thread.currentThread() == main;
    }

    private void loop() {
        long next = System.nanoTime();
        while (running) {
            tick++;
            List<Task> due = new ArrayList<>();
            for (Task t : tasks.values()) if (t.due <= tick && !t.cancelled) due.add(t);
            due.sort((a, b) -> a.due != b.due ? Long.compare(a.due, b.due) : Integer.compare(a.id, b.id));
            for (Task t : due) {
                if (t.cancelled) continue;
                if (t.period > 0) t.due = tick + t.period;
                else tasks.remove(t.id);
                if (t.sync) t.run();
                else if (!t.busy) pool.execute(t::run);
            }
            next += 50_000_000L;
            long wait = next - System.nanoTime();
            if (wait > 0) {
                try {
                    Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L));
                } catch (InterruptedException e) {
                    return;
                }
            } else {
                next = System.nanoTime();
            }
        }
    }

    /** Stops ticking, waits for the main thread, and gives running async tasks a few seconds. */
    void stop() {
        running = false;
        if (main != null && !isMainThread()) {
            try { main.join(5000); } catch (InterruptedException ignored) { Thread.currentThread().interrupt(); }
        }
        pool.shutdown();
        try { pool.awaitTermination(5, TimeUnit.SECONDS); } catch (InterruptedException ignored) { Thread.currentThread().interrupt(); }
        pool.shutdownNow();
    }

    private BukkitTask add(Plugin plugin, Runnable body, boolean sync, long delay, long period) {
        if (plugin == null || body == null) throw new IllegalArgumentException("Plugin and task cannot be null");
        // Bukkit throws IllegalPluginAccessException for a disabled plug-in; this stub throws
        // IllegalStateException instead.
        if (!plugin.isEnabled()) throw new IllegalStateException("Plugin attempted to register task while disabled");
        Task t = new Task(plugin, body, sync, delay, period);
        tasks.put(t.id, t);
        return t;
    }

    @Override public BukkitTask runTask(Plugin p, Runnable r) { return add(p, r, true, 0, 0); }
    @Override public BukkitTask runTaskAsynchronously(Plugin p, Runnable r) { return add(p, r, false, 0, 0); }
    @Override public BukkitTask runTaskLater(Plugin p, Runnable r, long delay) { return add(p, r, true, delay, 0); }
    @Override public BukkitTask runTaskLaterAsynchronously(Plugin p, Runnable r, long delay) { return add(p, r, false, delay, 0); }
    /**
     * Here a negative period, as in the async variant below, repeats every tick; CraftScheduler
     * turns a period below zero into a task that runs once and raises only 0 to 1.
     */
    @Override public BukkitTask runTaskTimer(Plugin p, Runnable r, long delay, long period) { return add(p, r, true, delay, Math.max(1, period)); }
    @Override public BukkitTask runTaskTimerAsynchronously(Plugin p, Runnable r, long delay, long period) { return add(p, r, false, delay, Math.max(1, period)); }

    @Override
    public <T> Future<T> callSyncMethod(Plugin plugin, Callable<T> call) {
        FutureTask<T> future = new FutureTask<>(call);
        add(plugin, future, true, 0, 0);
        return future;
    }

    @Override
    public void cancelTask(int id) {
        Task t = tasks.remove(id);
        if (t != null) t.cancelled = true;
    }

    @Override
    public void cancelTasks(Plugin plugin) {
        for (Task t : tasks.values()) if (t.owner == plugin) cancelTask(t.id);
    }

    /**
     * Runs on the main thread and waits for it (at most the given seconds); runs at once when
     * already there or not ticking.
     */
    void runOnMain(Runnable body, Plugin as, long seconds) throws Exception {
        if (!running || isMainThread()) {
            body.run();
            return;
        }
        FutureTask<Void> future = new FutureTask<>(body, null);
        Task t = new Task(as, future, true, 0, 0);
        tasks.put(t.id, t);
        future.get(seconds, TimeUnit.SECONDS);
    }
}
