/*
 * Keeps one plugin's usage counters: enter opens an invocation and applies a rate limit of 100
 * calls per one-second window, and the track methods add up reported CPU time, network bytes and
 * memory, throwing SecurityException past a limit. Callers report usage themselves; nothing here
 * measures it.
 */
package com.lorvano.terminal.plugins;

import java.util.Locale;

/**
 * Sandbox enforcer.  Tracks a plugin's invocation rate, CPU time, memory
 * and network usage, and throws SecurityException when a limit is exceeded.
 */
public final class PluginSandbox {

    public static final long MAX_CPU_PER_INVOCATION = 5000;
    public static final long MAX_NET_PER_INVOCATION = 16L * 1024 * 1024;
    public static final long MAX_MEM_BYTES = 64L * 1024 * 1024;
    public static final int MAX_INVOCATIONS_PER_SECOND = 100;

    private final PluginManifest manifest;
    private final PluginApi api;
    private long cpuTimeMs = 0;
    private long memBytes = 0;
    private long netBytes = 0;
    private int invocations = 0;
    private long windowStart = 0;
    private boolean throttled = false;

    public PluginSandbox(PluginManifest manifest, PluginApi api) {
        this.manifest = manifest;
        this.api = api;
    }

    public void enter() throws SecurityException {
        long now = System.currentTimeMillis();
        // The first call opens a new window because windowStart begins at 0; within one window the
        // 101st call throws, and throttled stays set until a later window opens.
        if (now - windowStart < 1000 &&
                invocations >= MAX_INVOCATIONS_PER_SECOND) {
            throttled = true;
            throw new SecurityException("plugin " + manifest.id + " throttled");
        }
        // CPU and network budgets hold per invocation.
        if (now - windowStart > 1000) { invocations = 0; windowStart = now; throttled = false; }
        invocations++;
        // Per-invocation budgets restart here, so totals from earlier calls do not count against
        // this one.
        cpuTimeMs = 0;
        netBytes = 0;
    }

    public void trackCpu(long ms) {
        cpuTimeMs += ms;
        // CPU time accumulates across trackCpu calls within one invocation and is compared in
        // milliseconds against 5000.
        if (cpuTimeMs > MAX_CPU_PER_INVOCATION)
            throw new SecurityException("plugin " + manifest.id + " exceeded CPU budget");
    }

    public void trackMem(long bytes) {
        // Memory is a snapshot, not a sum: the latest reading replaces the old one, and an
        // over-limit reading throws before being stored.
        if (bytes > MAX_MEM_BYTES)
            throw new SecurityException("plugin " + manifest.id + " exceeded memory limit");
        memBytes = bytes;
    }

    public void trackNet(long bytes) {
        netBytes += bytes;
        if (netBytes > MAX_NET_PER_INVOCATION)
            throw new SecurityException("plugin " + manifest.id + " exceeded network limit");
    }

    public boolean isThrottled() { return throttled; }
    public long getCpuTimeMs() { return cpuTimeMs; }
    public long getMemBytes() { return memBytes; }
    public long getNetBytes() { return netBytes; }
    public int getInvocations() { return invocations; }

    public String stats() {
        return String.format(Locale.US, "cpu=%dms mem=%dB net=%dB invocations=%d throttled=%s",
                cpuTimeMs, memBytes, netBytes, invocations, throttled);
    }
}
