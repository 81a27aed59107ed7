package com.lorvano.terminal.util;

import android.content.Context;
import android.os.Build;
import android.os.SystemClock;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Device and system facts, mostly read from /proc. Unreadable files give empty or zero results.
 */
public final class SysUtils {

    /** One process as seen in /proc. */
    public static class ProcessSnapshot {
        public final int pid;
        public final String cmdline;

        ProcessSnapshot(int pid, String cmdline) {
            this.pid = pid;
            this.cmdline = cmdline;
        }
    }

    private SysUtils() {}

    public static String deviceModel() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    /** Release and API level, e.g. "14 (sdk 34)". */
    public static String androidVersion() {
        return Build.VERSION.RELEASE + " (sdk " + Build.VERSION.SDK_INT + ")";
    }

    /** The preferred ABI, or the JVM's os.arch when the device lists none. */
    public static String abi() {
        String[] abis = Build.SUPPORTED_ABIS;
        return abis != null && abis.length > 0 ? abis[0] : System.getProperty("os.arch");
    }

    public static int cpuCores() {
        return Runtime.getRuntime().availableProcessors();
    }

    /** Time since boot as "2d 3h 4m", from /proc/uptime or else SystemClock.elapsedRealtime(). */
    public static String uptime() {
        long secs;
        try {
            secs = (long) Double.parseDouble(
                    FileUtils.readText(new File("/proc/uptime")).trim().split("\\s+")[0]);
        } catch (NumberFormatException e) {
            secs = SystemClock.elapsedRealtime() / 1000;
        }
        return String.format(Locale.US, "%dd %dh %dm",
                secs / 86400, secs % 86400 / 3600, secs % 3600 / 60);
    }

    /** The 1, 5 and 15 minute load averages from /proc/loadavg; zeros when unreadable. */
    public static double[] loadAvg() {
        double[] avg = new double[3];
        String[] f = FileUtils.readText(new File("/proc/loadavg")).trim().split("\\s+");
        try {
            for (int i = 0; i < 3 && i < f.length; i++) avg[i] = Double.parseDouble(f[i]);
        } catch (NumberFormatException ignored) {}
        return avg;
    }

    /** MemTotal in bytes; 0 when unknown. */
    public static long totalMem() {
        Long v = meminfo().get("MemTotal");
        return v == null ? 0 : v;
    }

    /** MemAvailable in bytes; 0 when unknown. */
    public static long freeMem() {
        Long v = meminfo().get("MemAvailable");
        return v == null ? 0 : v;
    }

    /**
     * /proc/meminfo as name to bytes, in file order. Only the kB-valued lines are kept (the
     * HugePages counts are not sizes).
     */
    public static Map<String, Long> meminfo() {
        Map<String, Long> out = new LinkedHashMap<>();
        for (String line : FileUtils.readText(new File("/proc/meminfo")).split("\n")) {
            int colon = line.indexOf(':');
            if (colon < 0) continue;
            String[] v = line.substring(colon + 1).trim().split("\\s+");
            if (v.length != 2 || !v[1].equals("kB")) continue;
            try {
                out.put(line.substring(0, colon).trim(), Long.parseLong(v[0]) * 1024);
            } catch (NumberFormatException ignored) {}
        }
        return out;
    }

    /** Text of /proc/cpuinfo; "" when unreadable. */
    public static String cpuInfo() {
        return FileUtils.readText(new File("/proc/cpuinfo"));
    }

    /** Size of the volume holding dir in bytes; 0 for null. */
    public static long totalStorage(File dir) {
        return dir == null ? 0 : dir.getTotalSpace();
    }

    /** Bytes this app may still use on the volume holding dir; 0 for null. */
    public static long freeStorage(File dir) {
        return dir == null ? 0 : dir.getUsableSpace();
    }

    /**
     * The processes visible in /proc, sorted by pid. The command line has its NUL separators as
     * spaces; when it is empty (kernel threads) the name from /proc/pid/comm is used.
     */
    public static List<ProcessSnapshot> listProcesses() {
        List<ProcessSnapshot> out = new ArrayList<>();
        File[] dirs = new File("/proc").listFiles();
        if (dirs == null) return out;
        for (File d : dirs) {
            int pid;
            try {
                pid = Integer.parseInt(d.getName());
            } catch (NumberFormatException e) {
                continue;
            }
            String cmd = FileUtils.readText(new File(d, "cmdline")).replace('\0', ' ').trim();
            if (cmd.isEmpty()) cmd = FileUtils.readText(new File(d, "comm")).trim();
            out.add(new ProcessSnapshot(pid, cmd));
        }
        Collections.sort(out, (a, b) -> Integer.compare(a.pid, b.pid));
        return out;
    }

    /** /proc/mounts, one map per line with the keys device, mount, type and opts. */
    public static List<Map<String, String>> mounts() {
        List<Map<String, String>> out = new ArrayList<>();
        for (String line : FileUtils.readText(new File("/proc/mounts")).split("\n")) {
            String[] f = line.trim().split("\\s+");
            if (f.length < 4) continue;
            Map<String, String> m = new HashMap<>();
            m.put("device", f[0]);
            m.put("mount", f[1]);
            m.put("type", f[2]);
            m.put("opts", f[3]);
            out.add(m);
        }
        return out;
    }

    /** The installed versionName of this app; "?" when it cannot be read. */
    public static String appVersionName(Context ctx) {
        try {
            String v = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
            return v != null ? v : "?";
        } catch (Exception e) {
            return "?";
        }
    }
}
