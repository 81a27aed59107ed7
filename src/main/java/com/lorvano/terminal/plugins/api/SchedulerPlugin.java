package com.lorvano.terminal.plugins.api;

import com.lorvano.terminal.plugins.BasePlugin;
import com.lorvano.terminal.plugins.PluginManifest;
import com.lorvano.terminal.plugins.PluginPermission;
import com.lorvano.terminal.util.Logger;

import java.util.Calendar;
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

    /** cron(expr, fn) - executa uma vez no proximo minuto que casa com a expressao */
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

    @Override public String typeId() { return TYPE_SCHEDULER; }

    /**
     * Delay to the start of the next minute that matches the five fields: minute, hour, day of
     * month, month, day of week (0 or 7 is Sunday). Days that don't match are skipped whole, then
     * hours, then minutes. As in cron, when both day fields are restricted either one may match.
     */
    private long nextCronDelayMs(String expr) {
        String[] f = expr.trim().split("\\s+");
        Calendar c = Calendar.getInstance();
        long now = c.getTimeInMillis();
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        c.add(Calendar.MINUTE, 1);
        // Eight years hold every date, 29 February included (2100 is no leap year).
        long end = now + 8 * 366 * 86_400_000L;
        while (c.getTimeInMillis() < end) {
            int dow = c.get(Calendar.DAY_OF_WEEK) - 1;
            boolean domMatches = matches(f[2], c.get(Calendar.DAY_OF_MONTH), 1, 31);
            boolean dowMatches = matches(f[4], dow, 0, 7) || (dow == 0 && matches(f[4], 7, 0, 7));
            boolean dayMatches = f[2].equals("*") || f[4].equals("*")
                    ? domMatches && dowMatches : domMatches || dowMatches;
            if (!dayMatches || !matches(f[3], c.get(Calendar.MONTH) + 1, 1, 12)) {
                c.add(Calendar.DAY_OF_MONTH, 1);
                c.set(Calendar.HOUR_OF_DAY, 0);
                c.set(Calendar.MINUTE, 0);
            } else if (!matches(f[1], c.get(Calendar.HOUR_OF_DAY), 0, 23)) {
                c.add(Calendar.HOUR_OF_DAY, 1);
                c.set(Calendar.MINUTE, 0);
            } else if (!matches(f[0], c.get(Calendar.MINUTE), 0, 59)) {
                c.add(Calendar.MINUTE, 1);
            } else {
                return c.getTimeInMillis() - now;
            }
        }
        throw new IllegalArgumentException("no time matches " + expr);
    }

    /** One field: "*", a number, a range "a-b", each with an optional step "/n", joined by commas. */
    private static boolean matches(String field, int value, int min, int max) {
        for (String part : field.split(",")) {
            String[] ps = part.split("/");
            int step = ps.length > 1 ? Integer.parseInt(ps[1]) : 1;
            String[] range = ps[0].split("-");
            int lo = ps[0].equals("*") ? min : Integer.parseInt(range[0]);
            // "a/n" runs from a to the field's end, as "a-max/n" does.
            int hi = ps[0].equals("*") || (range.length == 1 && ps.length > 1) ? max
                    : Integer.parseInt(range[range.length - 1]);
            if (value >= lo && value <= hi && (value - lo) % step == 0) return true;
        }
        return false;
    }
}
