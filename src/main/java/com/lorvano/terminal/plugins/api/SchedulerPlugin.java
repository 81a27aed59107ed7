package com.lorvano.terminal.plugins.api;

import com.lorvano.terminal.plugins.BasePlugin;
import com.lorvano.terminal.plugins.PluginManifest;
import com.lorvano.terminal.plugins.PluginPermission;
import com.lorvano.terminal.util.Logger;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;

/** SchedulerPlugin - cron jobs simples (every, after, cron) */
public class SchedulerPlugin extends BasePlugin {

    /**
     * Two threads are shared by all tasks of this plugin, so long tasks delay the others.
     */
    private final ScheduledExecutorService exec = Executors.newScheduledThreadPool(2);
    private final Map<Integer, ScheduledFuture<?>> tasks = new ConcurrentHashMap<>();
    private final java.util.concurrent.atomic.AtomicInteger nextId = new java.util.concurrent.atomic.AtomicInteger(1);

    public SchedulerPlugin(PluginManifest m) { super(m); }

    /** every(interval_ms, fn) - executa a cada intervalo */
    public int every(long ms, Runnable r) throws SecurityException {
        api.require(PluginPermission.SCHEDULER);
        // Ids start at 1 and are never reused.
        int id = nextId.getAndIncrement();
        // The first run comes one interval after the call, not immediately. An interval of zero or
        // less is rejected by the executor.
        ScheduledFuture<?> f = exec.scheduleAtFixedRate(wrap(r), ms, ms, java.util.concurrent.TimeUnit.MILLISECONDS);
        // Ids stay in the map, even after a one-shot task has run, until cancel() or unload.
        tasks.put(id, f);
        return id;
    }

    /** after(delay_ms, fn) - executa apos delay */
    public int after(long ms, Runnable r) throws SecurityException {
        api.require(PluginPermission.SCHEDULER);
        int id = nextId.getAndIncrement();
        ScheduledFuture<?> f = exec.schedule(wrap(r), ms, java.util.concurrent.TimeUnit.MILLISECONDS);
        tasks.put(id, f);
        return id;
    }

    /** cron simplificado: executa uma vez apos o atraso dado por nextCronDelayMs */
    public int cron(String expr, Runnable r) throws SecurityException {
        api.require(PluginPermission.SCHEDULER);
        long delay = nextCronDelayMs(expr);
        int id = nextId.getAndIncrement();
        ScheduledFuture<?> f = exec.schedule(wrap(r), delay, java.util.concurrent.TimeUnit.MILLISECONDS);
        tasks.put(id, f);
        return id;
    }

    public void cancel(int id) {
        ScheduledFuture<?> f = tasks.remove(id);
        // Passing false lets a run already in progress finish. An unknown or already cancelled id
        // does nothing.
        if (f != null) f.cancel(false);
    }

    /**
     * A periodic task that throws would get no further runs, so exceptions are caught and logged
     * here. Errors still escape.
     */
    private Runnable wrap(Runnable r) {
        return () -> {
            try { r.run(); }
            catch (Exception e) { Logger.e("SchedulerPlugin", manifest.id, e); }
        };
    }

    @Override
    public void onUnload() {
        for (ScheduledFuture<?> f : tasks.values()) f.cancel(false);
        tasks.clear();
        // This interrupts running tasks. The executor cannot be restarted, so scheduling after
        // unload is rejected.
        exec.shutdownNow();
        super.onUnload();
    }

    @Override public String typeId() { return "scheduler"; }

    private long nextCronDelayMs(String expr) {
        // implementacao simplificada: ignora a expressao
        return 60_000L;  // 1 min
    }
}
