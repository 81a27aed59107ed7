/*
 * Builds the KEY=VALUE environment array for a shell process. The host process environment is
 * copied first, then fixed terminal, locale, path, app and prompt variables are put over it, so
 * those keys always take the values set here. Paths come from the app files directory (HOME) and
 * its "usr" subdirectory (PREFIX). The static helpers return File objects for the same locations.
 */
package com.lorvano.terminal.shell;

import android.content.Context;

import com.lorvano.terminal.App;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds the environment passed to the shell process. Inherits the host env and
 * applies jolz's overrides (TERM, LANG, HOME, JOLZ_VERSION, etc.).
 */
public final class ShellEnvironment {

    private ShellEnvironment() {}

    public static String[] buildEnv(String cwd) {
        Map<String, String> env = new HashMap<>();
        Context ctx = App.ctx();
        File files = ctx.getFilesDir();
        String prefixPath = new File(files, "usr").getAbsolutePath();
        String homePath = files.getAbsolutePath();
        // A null cwd falls back to the home directory, which then becomes PWD.
        if (cwd == null) cwd = homePath;

        try {
            Map<String, String> systemEnv = System.getenv();
            if (systemEnv != null) {
                for (Map.Entry<String, String> e : systemEnv.entrySet()) {
                    // Entries with a null key or value are skipped. If reading the host
                    // environment fails, the map stays empty and only the overrides below are set.
                    if (e.getKey() != null && e.getValue() != null) {
                        env.put(e.getKey(), e.getValue());
                    }
                }
            }
        } catch (Exception ignored) {}

        // Terminal defaults + jolz overrides
        env.put("COLORTERM", "truecolor");
        env.put("LANG", "en_US.UTF-8");
        env.put("LANGUAGE", "en_US:en");
        env.put("LC_ALL", "en_US.UTF-8");
        env.put("TERM", "xterm-256color");
        env.put("TMPDIR", ctx.getCacheDir().getAbsolutePath());
        env.put("HOME", homePath);
        env.put("PWD", cwd);
        env.put("OLDPWD", homePath);
        // The app's own bin directory comes first, so its binaries are found before system ones of
        // the same name.
        env.put("PATH", prefixPath + "/bin:/system/bin:/system/xbin:/vendor/bin");
        env.put("PREFIX", prefixPath);

        // jolz-specific environment
        env.put("JOLZ_HOME", homePath);
        env.put("JOLZ_PREFIX", prefixPath);
        env.put("JOLZ_VERSION", "1.2.0");
        env.put("JOLZ_DEV", "alpha x beta | sample group");
        env.put("JOLZ_PKG_MANAGER", "pkg");
        env.put("JOLZ_PLUGINS_DIR", new File(homePath, "plugins").getAbsolutePath());
        env.put("JOLZ_BOOT_SCRIPTS_DIR", new File(homePath, "boot.d").getAbsolutePath());

        // Shell and prompt defaults
        env.put("SHELL", "/system/bin/sh");
        env.put("SHLVL", "1");
        // The Java escape yields a single backslash, so the shell sees \w in the prompt.
        env.put("PS1", "jolz:\\w$ ");
        env.put("PS2", "> ");

        List<String> out = new ArrayList<>();
        for (Map.Entry<String, String> e : env.entrySet()) {
            if (e.getValue() != null) out.add(e.getKey() + "=" + e.getValue());
        }
        // Entry order follows HashMap iteration and is not fixed.
        return out.toArray(new String[0]);
    }

    public static File homeDir() { return App.ctx().getFilesDir(); }
    /** $PREFIX ("usr" under the home directory). */
    public static File prefixDir() { return new File(App.ctx().getFilesDir(), "usr"); }
    /**
     * These directories sit under the same prefix as PREFIX, and binDir is the first PATH entry;
     * tmpDir is the same directory as TMPDIR.
     */
    public static File binDir()    { return new File(prefixDir(), "bin"); }
    public static File libDir()    { return new File(prefixDir(), "lib"); }
    public static File etcDir()    { return new File(prefixDir(), "etc"); }
    public static File varDir()    { return new File(prefixDir(), "var"); }
    public static File tmpDir()    { return App.ctx().getCacheDir(); }
    /**
     * Resolve to the same paths as JOLZ_PLUGINS_DIR and JOLZ_BOOT_SCRIPTS_DIR.
     */
    public static File pluginsDir() { return new File(homeDir(), "plugins"); }
    public static File bootScriptsDir() { return new File(homeDir(), "boot.d"); }
}
