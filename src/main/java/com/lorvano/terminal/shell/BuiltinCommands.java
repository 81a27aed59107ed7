/*
 * Parses one command line and, when its first word names a built-in, runs that command in-process
 * and writes its result through the Output callback. tryHandle is the only public entry point: it
 * splits the line with StringUtils.parseArgs, passes the remaining words to a private cmd method,
 * and returns false for anything it does not recognise, leaving that line to the caller. The cmd
 * methods read device state through SysUtils, NetUtils, Build and the battery broadcast, or act on
 * files resolved against ShellEnvironment.homeDir(). Output is plain text lines; usage and lookup
 * failures go to out.error.
 */
package com.lorvano.terminal.shell;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Environment;

import com.lorvano.terminal.App;
import com.lorvano.terminal.util.FileUtils;
import com.lorvano.terminal.util.NetUtils;
import com.lorvano.terminal.util.StringUtils;
import com.lorvano.terminal.util.SysUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Bundle of jolz built-in shell commands.
 */
public final class BuiltinCommands {

    /**
     * Receives every line a command produces: print for normal output, error for usage and lookup
     * failures.
     */
    public interface Output {
        void print(String line);
        void error(String line);
    }

    /**
     * Set once in the constructor and the only state kept, so one instance can serve any number of
     * tryHandle calls.
     */
    private final Output out;

    public BuiltinCommands(Output output) { this.out = output; }

    /** @return true if handled. */
    public boolean tryHandle(String cmd) {
        // Null and blank lines return false before parsing, so the caller treats them as
        // unhandled.
        if (cmd == null || cmd.trim().isEmpty()) return false;

        String[] parts = StringUtils.parseArgs(cmd);
        // parseArgs can still yield no words, and that case is treated the same way.
        if (parts.length == 0) return false;
        String name = parts[0];
        // Drops the command word: for "ls-jolz docs" a is {"docs"}, and for a bare command it is
        // empty, which the usage checks below rely on.
        String[] a = Arrays.copyOfRange(parts, 1, parts.length);

        // Names must match exactly, case included; the hyphen and underscore spellings of the jolz
        // commands are aliases, and help maps to jolz-help.
        switch (name) {
            case "jolz-info": case "jolz_info":
                cmdInfo(a); return true;
            case "jolz-version": case "jolz_version":
                cmdVersion(); return true;
            case "jolz-help": case "jolz_help": case "help":
                cmdHelp(); return true;
            case "sysinfo":
                cmdSysinfo(); return true;
            case "netinfo":
                cmdNetinfo(); return true;
            case "meminfo":
                cmdMeminfo(); return true;
            case "cpuinfo":
                cmdCpuinfo(); return true;
            case "diskinfo":
                cmdDiskinfo(); return true;
            case "battery":
                cmdBattery(); return true;
            case "device":
                cmdDevice(); return true;
            case "uptime":
                cmdUptime(); return true;
            case "ps":
                cmdPs(); return true;
            case "mounts":
                cmdMounts(); return true;
            case "echo":
                // Rejoins the parsed words with one space between each.
                out.print(StringUtils.join(a, " ")); return true;
            case "ls-jolz":
                cmdLsJolz(a); return true;
            case "cat-jolz":
                cmdCatJolz(a); return true;
            case "mkdir-jolz":
                cmdMkdirJolz(a); return true;
            case "rm-jolz":
                cmdRmJolz(a); return true;
            case "touch-jolz":
                cmdTouchJolz(a); return true;
            case "which":
                cmdWhich(a); return true;
            case "date":
                // Locale.US keeps the digits and the zone name the same whatever the device locale
                // is.
                out.print(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z",
                        Locale.US).format(new Date())); return true;
            case "whoami": out.print("jolz"); return true;
            case "uname":
                cmdUname(a); return true;
            case "history-clear":
                out.print("history cleared (no-op stub)"); return true;
            case "exit":
                out.print("use back button to exit"); return true;
            default:
                return false;
        }
    }

    /**
     * Prints fixed app lines, followed by the live directories that the shell and the package
     * manager use.
     */
    private void cmdInfo(String[] a) {
        out.print("=== jolz info ===");
        out.print("App:      jolz 1.3.0");
        out.print("Build:    130");
        out.print("Devs:     alpha x beta | sample crew");
        out.print("Team:     sample crew");
        out.print("Features: 155+");
        out.print("Site:     jolz.samplecrew.example");
        out.print("Prefix:   " + ShellEnvironment.prefixDir().getAbsolutePath());
        out.print("Home:     " + ShellEnvironment.homeDir().getAbsolutePath());
        out.print("Cache:    " + App.get().pkg().cacheDir().getAbsolutePath());
        out.print("Plugins:  " + ShellEnvironment.pluginsDir().getAbsolutePath());
        out.print("Boot:     " + ShellEnvironment.bootScriptsDir().getAbsolutePath());
    }

    private void cmdVersion() {
        out.print("jolz 1.3.0 (build 130)");
        out.print("Developers: alpha x beta | sample crew");
    }

    private void cmdHelp() {
        out.print("jolz built-in commands:");
        out.print("  jolz-info          show app info");
        out.print("  jolz-version       show version");
        out.print("  jolz-help          this help");
        out.print("  sysinfo            system info");
        out.print("  netinfo            network info");
        out.print("  meminfo            memory info");
        out.print("  cpuinfo            cpu info");
        out.print("  diskinfo           disk usage");
        out.print("  battery            battery status");
        out.print("  device             device info");
        out.print("  uptime             device uptime");
        out.print("  ps                 process list");
        out.print("  mounts             mount points");
        out.print("  echo <args>        echo args");
        out.print("  ls-jolz <dir>      list jolz files");
        out.print("  cat-jolz < file>    cat a file");
        out.print("  mkdir-jolz <dir>   mkdir in jolz home");
        out.print("  rm-jolz <path>     rm in jolz home");
        out.print("  touch-jolz < file>  touch a file");
        out.print("  which <cmd>        locate a command");
        out.print("  date               show date/time");
        out.print("  whoami             print user");
        out.print("  uname [-a]         system name");
        out.print("  pkg <cmd>          package manager");
        out.print("  history-clear      clear history");
        out.print("  exit               exit info");
    }

    /**
     * Sizes are shown through FileUtils.humanSize, and the load average is shown in the bracketed
     * form produced by Arrays.toString.
     */
    private void cmdSysinfo() {
        out.print("Device:    " + SysUtils.deviceModel());
        out.print("Android:   " + SysUtils.androidVersion());
        out.print("ABI:       " + SysUtils.abi());
        out.print("Cores:     " + SysUtils.cpuCores());
        out.print("Uptime:    " + SysUtils.uptime());
        out.print("Load:      " + Arrays.toString(SysUtils.loadAvg()));
        out.print("Mem total: " + FileUtils.humanSize(SysUtils.totalMem()));
        out.print("Mem free:  " + FileUtils.humanSize(SysUtils.freeMem()));
    }

    private void cmdNetinfo() {
        out.print("Online:   " + NetUtils.isOnline(App.get()));
        out.print("Wifi:     " + NetUtils.isWifi(App.get()));
        out.print("Mobile:   " + NetUtils.isMobile(App.get()));
        out.print("SSID:     " + NetUtils.wifiSsid(App.get()));
        out.print("Local IP: " + NetUtils.localIp());
        out.print("Carrier:  " + NetUtils.carrier(App.get()));
    }

    /**
     * Each meminfo key is left-aligned in 25 columns and followed by its value through humanSize;
     * lines follow the map's iteration order.
     */
    private void cmdMeminfo() {
        Map<String, Long> mi = SysUtils.meminfo();
        for (Map.Entry<String, Long> e : mi.entrySet()) {
            out.print(String.format(Locale.US, "%-25s %s",
                    e.getKey(), FileUtils.humanSize(e.getValue())));
        }
    }

    private void cmdCpuinfo() {
        out.print(SysUtils.cpuInfo());
    }

    /**
     * Reports the filesystem holding the home directory and the external storage, then the package
     * manager's cache and installed totals.
     */
    private void cmdDiskinfo() {
        File home = ShellEnvironment.homeDir();
        out.print("Home total:    " + FileUtils.humanSize(SysUtils.totalStorage(home)));
        out.print("Home free:     " + FileUtils.humanSize(SysUtils.freeStorage(home)));
        File ext = Environment.getExternalStorageDirectory();
        out.print("SD total:      " + FileUtils.humanSize(SysUtils.totalStorage(ext)));
        out.print("SD free:       " + FileUtils.humanSize(SysUtils.freeStorage(ext)));
        out.print("Cache size:    " + FileUtils.humanSize(App.get().pkg().totalCacheSize()));
        out.print("Installed:     " + FileUtils.humanSize(App.get().pkg().totalInstalledSize()));
    }

    private void cmdBattery() {
        try {
            IntentFilter f = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            // Registering a null receiver for ACTION_BATTERY_CHANGED returns the last sticky
            // battery broadcast without subscribing to later ones; null means none is available.
            Intent i = App.get().registerReceiver(null, f);
            if (i == null) { out.print("battery: unknown"); return; }
            int level = i.getIntExtra(android.os.BatteryManager.EXTRA_LEVEL, -1);
            int scale = i.getIntExtra(android.os.BatteryManager.EXTRA_SCALE, -1);
            // Integer division scales the level to 100: level 45 with scale 50 gives 90, and a
            // missing or zero scale gives -1.
            int pct = scale > 0 ? level * 100 / scale : -1;
            int status = i.getIntExtra(android.os.BatteryManager.EXTRA_STATUS, -1);
            int temp = i.getIntExtra(android.os.BatteryManager.EXTRA_TEMPERATURE, -1);
            int plugged = i.getIntExtra(android.os.BatteryManager.EXTRA_PLUGGED, -1);
            out.print("Level:    " + pct + "%");
            // Only charging, full and discharging are named; any other status, including not
            // charging, prints unknown.
            out.print("Status:   " + (status == android.os.BatteryManager.BATTERY_STATUS_CHARGING ? "charging"
                    : status == android.os.BatteryManager.BATTERY_STATUS_FULL ? "full"
                    : status == android.os.BatteryManager.BATTERY_STATUS_DISCHARGING ? "discharging"
                    : "unknown"));
            out.print("Plugged:  " + (plugged == android.os.BatteryManager.BATTERY_PLUGGED_USB ? "USB"
                    : plugged == android.os.BatteryManager.BATTERY_PLUGGED_AC ? "AC"
                    : plugged == android.os.BatteryManager.BATTERY_PLUGGED_WIRELESS ? "Wireless"
                    : "unplugged"));
            // The temperature extra is in tenths of a degree, so 315 prints as 31.5 C.
            out.print("Temp:     " + (temp / 10.0) + " C");
        } catch (Exception e) {
            out.print("battery: " + e.getMessage());
        }
    }

    private void cmdDevice() {
        out.print("Model:         " + Build.MODEL);
        out.print("Manufacturer:  " + Build.MANUFACTURER);
        out.print("Brand:         " + Build.BRAND);
        out.print("Device:        " + Build.DEVICE);
        out.print("Product:       " + Build.PRODUCT);
        out.print("Board:         " + Build.BOARD);
        out.print("Hardware:      " + Build.HARDWARE);
        out.print("Display:       " + Build.DISPLAY);
        out.print("Fingerprint:   " + Build.FINGERPRINT);
        out.print("Android:       " + SysUtils.androidVersion());
        out.print("ABI:           " + SysUtils.abi());
    }

    private void cmdUptime() {
        out.print("Uptime: " + SysUtils.uptime());
        out.print("Load:   " + Arrays.toString(SysUtils.loadAvg()));
    }

    private void cmdPs() {
        List<SysUtils.ProcessSnapshot> p = SysUtils.listProcesses();
        out.print(String.format(Locale.US, "%-8s %s", "PID", "CMDLINE"));
        // At most 100 rows are printed, each command line cut by StringUtils.truncate to 80; with
        // 130 processes, 100 rows are followed by "... (30 more)".
        int n = Math.min(p.size(), 100);
        for (int i = 0; i < n; i++) {
            SysUtils.ProcessSnapshot s = p.get(i);
            out.print(String.format(Locale.US, "%-8d %s", s.pid,
                    StringUtils.truncate(s.cmdline, 80)));
        }
        if (p.size() > n) out.print("... (" + (p.size() - n) + " more)");
    }

    private void cmdMounts() {
        for (Map<String, String> m : SysUtils.mounts()) {
            out.print(String.format(Locale.US, "%-20s %-20s %-10s %s",
                    m.get("device"), m.get("mount"), m.get("type"), m.get("opts")));
        }
    }

    /**
     * A given path is taken relative to the home directory, and with no argument the home
     * directory itself is listed; entries come in whatever order listFiles returns.
     */
    private void cmdLsJolz(String[] a) {
        File dir;
        if (a.length > 0) dir = new File(ShellEnvironment.homeDir(), a[0]);
        else dir = ShellEnvironment.homeDir();
        if (!dir.exists() || !dir.isDirectory()) { out.error("not a dir: " + dir.getAbsolutePath()); return; }
        // listFiles can still return null on an I/O error, even after the directory check passed.
        File[] files = dir.listFiles();
        if (files == null) { out.error("cannot list"); return; }
        for (File f : files) {
            out.print(String.format(Locale.US, "%s %-10s %s",
                    f.isDirectory() ? "d" : "-",
                    FileUtils.humanSize(f.length()),
                    f.getName()));
        }
    }

    private void cmdCatJolz(String[] a) {
        if (a.length == 0) { out.error("usage: cat-jolz < file>"); return; }
        File f = new File(ShellEnvironment.homeDir(), a[0]);
        if (!f.exists()) { out.error("no such file"); return; }
        String content = FileUtils.readText(f);
        // split on "\n" drops trailing empty lines and leaves a carriage return at the end of
        // lines from CRLF files.
        for (String line : content.split("\n")) out.print(line);
    }

    /**
     * mkdirs also creates missing parents, and it returns false when the directory already exists,
     * so that case prints failed.
     */
    private void cmdMkdirJolz(String[] a) {
        if (a.length == 0) { out.error("usage: mkdir-jolz <dir>"); return; }
        File d = new File(ShellEnvironment.homeDir(), a[0]);
        out.print(d.mkdirs() ? "created" : "failed");
    }

    /**
     * The path is resolved against the home directory like the other file commands, and the
     * boolean from deleteRecursive picks the message.
     */
    private void cmdRmJolz(String[] a) {
        if (a.length == 0) { out.error("usage: rm-jolz <path>"); return; }
        File f = new File(ShellEnvironment.homeDir(), a[0]);
        out.print(FileUtils.deleteRecursive(f) ? "removed" : "failed");
    }

    private void cmdTouchJolz(String[] a) {
        if (a.length == 0) { out.error("usage: touch-jolz < file>"); return; }
        File f = new File(ShellEnvironment.homeDir(), a[0]);
        try {
            boolean ok = f.createNewFile();
            // createNewFile returns false when the file already exists, so an existing file gets
            // its modification time set to now instead; ok is true if either step succeeded.
            if (!ok) ok = f.setLastModified(System.currentTimeMillis());
            out.print(ok ? "ok" : "failed");
        } catch (Exception e) { out.error(e.getMessage()); }
    }

    /**
     * Looks in the shell's bin directory first, then /system/bin, /system/xbin and /vendor/bin,
     * and prints the first match that exists and is executable.
     */
    private void cmdWhich(String[] a) {
        if (a.length == 0) { out.error("usage: which <cmd>"); return; }
        String n = a[0];
        File bin = new File(ShellEnvironment.binDir(), n);
        if (bin.exists() && bin.canExecute()) { out.print(bin.getAbsolutePath()); return; }
        for (String p : new String[]{"/system/bin", "/system/xbin", "/vendor/bin"}) {
            File f = new File(p, n);
            if (f.exists() && f.canExecute()) { out.print(f.getAbsolutePath()); return; }
        }
        out.error("not found: " + n);
    }

    private void cmdUname(String[] a) {
        // Only an exact first argument of -a selects the long form; any other argument, or none,
        // prints just Linux.
        boolean all = a.length > 0 && a[0].equals("-a");
        if (all) out.print("Linux android " + Build.VERSION.RELEASE + " " + SysUtils.abi() + " jolz");
        else out.print("Linux");
    }
}
