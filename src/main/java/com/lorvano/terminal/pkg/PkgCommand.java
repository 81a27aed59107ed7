/*
 * Turns a `pkg` argument vector into calls on a PackageManager and reports the results as lines
 * through an OutputSink. dispatch picks a handler from the first argument, accepting several
 * aliases per command, and hands it the remaining arguments. Each handler checks its own argument
 * count, calls the manager, prints lines and then calls sink.exit, with 1 for usage errors and 0
 * otherwise. Install, remove, update and upgrade first attach a fresh ForwardingListener, so that
 * state, progress and completion events from the manager reach the sink while the call runs.
 * Mirror selection is written to the application preferences rather than to the manager.
 */
package com.lorvano.terminal.pkg;

import com.lorvano.terminal.App;
import com.lorvano.terminal.util.FileUtils;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * CLI argument dispatcher for the `pkg` builtin. Parses arguments and invokes
 * the appropriate PackageManager method, streaming output to the provided sink.
 */
public final class PkgCommand {

    /** Streams output lines back to the caller. */
    public interface OutputSink {
        void print(String line);
        void error(String line);
        /**
         * Every dispatch path ends with one call here, 0 for success and 1 for a usage error or
         * unknown subcommand; this class never stops anything itself, so what ending means is left
         * to the sink.
         */
        void exit(int code);
    }

    /**
     * Shared by all handlers; several handlers replace its listener before calling it.
     */
    private final PackageManager pm;
    private final OutputSink sink;

    public PkgCommand(PackageManager pm, OutputSink sink) {
        this.pm = pm;
        this.sink = sink;
    }

    /**
     * Returns true on every path, including unknown subcommands, so the outcome is carried only by
     * the exit code sent to the sink.
     */
    public boolean dispatch(String[] argv) {
        // No arguments counts as a request for help, so it exits with 0 rather than 1.
        if (argv == null || argv.length == 0) {
            printHelp();
            sink.exit(0);
            return true;
        }
        String cmd = argv[0];
        // Drops the subcommand name, e.g. ["install", "vim", "git"] gives ["vim", "git"]; with a
        // single argument the result is an empty array, never null, so handlers can rely on
        // args.length.
        String[] rest = Arrays.copyOfRange(argv, 1, argv.length);

        switch (cmd) {
            case "help":
            case "--help":
            case "-h":
                printHelp();
                sink.exit(0);
                return true;
            case "version":
            case "-v":
            case "--version":
                printVersion();
                sink.exit(0);
                return true;
            case "install":
            case "in":
                cmdInstall(rest);
                return true;
            case "remove":
            case "uninstall":
            case "rm":
            case "un":
                cmdRemove(rest);
                return true;
            case "update":
                cmdUpdate();
                return true;
            case "upgrade":
            case "up":
                cmdUpgrade(rest);
                return true;
            case "search":
            case "se":
                cmdSearch(rest);
                return true;
            case "list":
                cmdList(rest);
                return true;
            case "info":
            case "show":
                cmdInfo(rest);
                return true;
            case "depends":
                cmdDepends(rest);
                return true;
            case "rdepends":
                cmdRdepends(rest);
                return true;
            case "files":
            case "list-files":
                cmdFiles(rest);
                return true;
            case "mirror":
            case "mirrors":
                cmdMirror(rest);
                return true;
            case "clean":
                cmdClean();
                return true;
            case "hold":
                cmdHold(rest);
                return true;
            case "unhold":
                cmdUnhold(rest);
                return true;
            case "outdated":
                cmdOutdated();
                return true;
            case "stats":
                cmdStats();
                return true;
            case "export":
                cmdExport(rest);
                return true;
            case "import":
                cmdImport(rest);
                return true;
            case "self":
                cmdSelf(rest);
                return true;
            // Prints the error before the help text so the offending word is shown first, then
            // exits with 1.
            default:
                sink.error("unknown subcommand: " + cmd);
                printHelp();
                sink.exit(1);
                return true;
        }
    }

    // ---- handlers ----

    private void cmdInstall(String[] args) {
        if (args.length == 0) {
            sink.error("usage: pkg install <name>...");
            sink.exit(1);
            return;
        }
        sink.print("Resolving dependencies...");
        // Attached before the call so that events fired while install runs are forwarded to the
        // sink.
        pm.setListener(new ForwardingListener(sink));
        pm.install(args);
        // Exit code 0 is sent once install returns; failures reported through the listener's
        // onComplete do not change it.
        sink.exit(0);
    }

    private void cmdRemove(String[] args) {
        if (args.length == 0) {
            sink.error("usage: pkg remove <name>...");
            sink.exit(1);
            return;
        }
        pm.setListener(new ForwardingListener(sink));
        pm.remove(args);
        sink.exit(0);
    }

    private void cmdUpdate() {
        pm.setListener(new ForwardingListener(sink));
        pm.updateIndex();
        sink.exit(0);
    }

    /**
     * No argument check here: an empty array is passed straight to upgrade, matching the help
     * text, which lists package names as optional.
     */
    private void cmdUpgrade(String[] args) {
        pm.setListener(new ForwardingListener(sink));
        pm.upgrade(args);
        sink.exit(0);
    }

    private void cmdSearch(String[] args) {
        if (args.length == 0) {
            sink.error("usage: pkg search <query>");
            sink.exit(1);
            return;
        }
        // All words form one query, so `pkg search text editor` searches for "text editor".
        String query = String.join(" ", args);
        List<PackageInfo> results = pm.search(query);
        sink.print("Found " + results.size() + " package(s):");
        for (PackageInfo p : results) {
            // The blank marker is three spaces, the same width as "[i]", so names line up in one
            // column.
            String marker = p.installed ? "[i]" : "   ";
            // %-30s left-pads the name to 30 columns; a missing description prints as empty
            // instead of "null".
            sink.print(String.format(Locale.US, "%s %-30s %s",
                    marker, p.name, p.description == null ? "" : truncate(p.description, 50)));
        }
        sink.exit(0);
    }

    private void cmdList(String[] args) {
        // Any filter other than the three named ones, including none, falls through to the
        // combined listing.
        String filter = args.length > 0 ? args[0] : "all";
        switch (filter) {
            case "installed":
                for (PackageInfo i : pm.installedPackages()) sink.print(i.shortLine());
                break;
            case "available":
                for (PackageInfo i : pm.availablePackages()) sink.print(i.shortLine());
                break;
            case "outdated":
                for (PackageInfo i : pm.outdated()) sink.print(i.shortLine());
                break;
            default:
                // Installed packages are printed first with an [i] prefix; the second loop then
                // skips available entries already installed, so each installed name appears once.
                for (PackageInfo i : pm.installedPackages()) {
                    sink.print("[i] " + i.shortLine());
                }
                for (PackageInfo i : pm.availablePackages()) {
                    if (!pm.isInstalled(i.name)) {
                        sink.print("   " + i.shortLine());
                    }
                }
        }
        sink.exit(0);
    }

    private void cmdInfo(String[] args) {
        if (args.length == 0) {
            sink.error("usage: pkg info <name>");
            sink.exit(1);
            return;
        }
        // Only the first name is used; any further arguments are ignored, as in depends, rdepends,
        // files, hold and unhold.
        sink.print(pm.info(args[0]));
        sink.exit(0);
    }

    private void cmdDepends(String[] args) {
        if (args.length == 0) {
            sink.error("usage: pkg depends <name>");
            sink.exit(1);
            return;
        }
        for (PackageInfo d : pm.depends(args[0])) {
            sink.print(d.name + " " + d.version);
        }
        sink.exit(0);
    }

    private void cmdRdepends(String[] args) {
        if (args.length == 0) {
            sink.error("usage: pkg rdepends <name>");
            sink.exit(1);
            return;
        }
        for (PackageInfo d : pm.rdepends(args[0])) sink.print(d.name);
        sink.exit(0);
    }

    private void cmdFiles(String[] args) {
        if (args.length == 0) {
            sink.error("usage: pkg files <name>");
            sink.exit(1);
            return;
        }
        for (String f : pm.listFiles(args[0])) sink.print(f);
        sink.exit(0);
    }

    private void cmdMirror(String[] args) {
        if (args.length == 0) {
            // A bare `pkg mirror` behaves the same as `pkg mirror list`.
            for (Mirror m : pm.mirrors()) sink.print(m.toString());
            sink.exit(0);
            return;
        }
        switch (args[0]) {
            case "list":
                for (Mirror m : pm.mirrors()) sink.print(m.toString());
                break;
            case "add":
                if (args.length < 3) {
                    sink.error("usage: pkg mirror add <url> <name>");
                    sink.exit(1);
                    return;
                }
                // Arguments are taken as url then name, in the order given in the usage line.
                pm.addMirror(new Mirror(args[1], args[2]));
                sink.print("mirror added");
                break;
            case "remove":
                if (args.length < 2) {
                    sink.error("usage: pkg mirror remove <name>");
                    sink.exit(1);
                    return;
                }
                pm.removeMirror(args[1]);
                sink.print("mirror removed");
                break;
            case "select":
                if (args.length < 2) {
                    sink.error("usage: pkg mirror select <url>");
                    sink.exit(1);
                    return;
                }
                // Selection is stored in the application preferences, not on the manager, and only
                // the url argument is used.
                App.get().prefs().setActiveMirror(args[1]);
                sink.print("mirror selected");
                break;
            default:
                sink.error("unknown mirror subcommand: " + args[0]);
                sink.exit(1);
                // Each error branch returns right after exit(1) so that the exit(0) below is not
                // also sent.
                return;
        }
        sink.exit(0);
    }

    private void cmdClean() {
        pm.cleanCache();
        sink.print("cache cleaned");
        sink.exit(0);
    }

    private void cmdHold(String[] args) {
        if (args.length == 0) {
            sink.error("usage: pkg hold <name>");
            sink.exit(1);
            return;
        }
        pm.hold(args[0]);
        sink.print(args[0] + " is now held");
        sink.exit(0);
    }

    private void cmdUnhold(String[] args) {
        if (args.length == 0) {
            sink.error("usage: pkg unhold <name>");
            sink.exit(1);
            return;
        }
        pm.unhold(args[0]);
        sink.print(args[0] + " is no longer held");
        sink.exit(0);
    }

    private void cmdOutdated() {
        List<PackageInfo> outdated = pm.outdated();
        if (outdated.isEmpty()) {
            sink.print("All packages are up to date.");
        } else {
            sink.print("Outdated packages:");
            for (PackageInfo p : outdated) {
                sink.print("  " + p.name + " " + p.version);
            }
        }
        sink.exit(0);
    }

    private void cmdStats() {
        sink.print("Arch:       " + pm.arch());
        sink.print("Installed:  " + pm.installedPackages().size() + " package(s)");
        sink.print("Available:  " + pm.availablePackages().size() + " package(s)");
        sink.print("Cache size: " + FileUtils.humanSize(pm.totalCacheSize()));
        sink.print("Disk usage: " + FileUtils.humanSize(pm.totalInstalledSize()));
        sink.exit(0);
    }

    private void cmdExport(String[] args) {
        // Without an argument the backup goes to a fixed path on shared storage.
        String out = args.length > 0 ? args[0] : "/sdcard/jolz-backup.json";
        pm.backupTo(new File(out));
        sink.print("backup written to " + out);
        sink.exit(0);
    }

    private void cmdImport(String[] args) {
        if (args.length == 0) {
            sink.error("usage: pkg import < file>");
            sink.exit(1);
            return;
        }
        pm.restoreFrom(new File(args[0]));
        // The message only reports that restoreFrom was called and has returned.
        sink.print("restore started");
        sink.exit(0);
    }

    private void cmdSelf(String[] args) {
        sink.print("jolz package manager");
        sink.print("Developers: alpha x beta | example group");
        sink.print("Version: 1.0.0");
        sink.exit(0);
    }

    private void printHelp() {
        sink.print("jolz pkg - package manager");
        sink.print("usage: pkg <command> [args]");
        sink.print("");
        sink.print("commands:");
        sink.print("  install <pkgs>     install packages");
        sink.print("  remove <pkgs>      remove packages");
        sink.print("  update             update package index");
        sink.print("  upgrade [pkgs]     upgrade packages");
        sink.print("  search <query>     search for packages");
        sink.print("  list [installed|available|outdated]");
        sink.print("  info <pkg>         show package info");
        sink.print("  depends <pkg>      show direct dependencies");
        sink.print("  rdepends <pkg>     show reverse dependencies");
        sink.print("  files <pkg>        list files owned by package");
        sink.print("  mirror <list|add|remove|select>");
        sink.print("  clean              clear package cache");
        sink.print("  hold <pkg>         hold package from upgrade");
        sink.print("  unhold <pkg>       release held package");
        sink.print("  outdated           list outdated packages");
        sink.print("  stats              show statistics");
        sink.print("  export [file]      export installed list");
        sink.print("  import < file>      restore installed list");
        sink.print("  self               show self info");
        sink.print("  version            show version");
        sink.print("  help               show this help");
    }

    private void printVersion() {
        sink.print("jolz-pkg 1.0.0 (alpha x beta | example group)");
    }

    /**
     * Strings longer than max are cut to max - 3 characters plus "...", so the result is exactly
     * max long; e.g. a 60-character description with max 50 becomes 47 characters followed by
     * "...".
     */
    private String truncate(String s, int max) {
        return s.length() > max ? s.substring(0, max - 3) + "..." : s;
    }

    /**
     * Adapts manager events to sink lines; a new instance is created for each long-running command
     * and holds only the sink.
     */
    private static class ForwardingListener implements PackageManager.Listener {
        private final OutputSink sink;
        ForwardingListener(OutputSink sink) { this.sink = sink; }

        @Override
        public void onStateChanged(PackageManager.State s) {
            // The enum constant name is lowercased with Locale.ROOT, so the output does not depend
            // on the device locale.
            sink.print("[state] " + s.name().toLowerCase(Locale.ROOT));
        }

        @Override
        public void onProgress(String stage, int percent) {
            // A negative percent means progress is unknown, so only the stage is shown; e.g.
            // ("Downloading", 40) prints "Downloading (40%)" and ("Downloading", -1) prints
            // "Downloading".
            String pct = percent >= 0 ? " (" + percent + "%)" : "";
            sink.print(stage + pct);
        }

        @Override
        public void onComplete(String stage, boolean success) {
            // Failures go to the error channel, but they do not affect the exit code the calling
            // handler sends.
            if (success) sink.print("[ok] " + stage);
            else sink.error("[fail] " + stage);
        }
    }
}
