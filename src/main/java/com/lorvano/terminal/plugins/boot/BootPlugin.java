/*
 * Runs a shell script from the plugin's data directory when onBoot is called. onLoad chooses the
 * script, preferring boot.sh and otherwise the first .sh file that listFiles returns. onBoot runs
 * something only after onLoad has chosen a script that still exists. The script runs under
 * /system/bin/sh with two environment variables naming the plugin and its data directory, and
 * readScript and writeScript edit the same chosen file.
 */
package com.lorvano.terminal.plugins.boot;

import com.lorvano.terminal.plugins.BasePlugin;
import com.lorvano.terminal.plugins.PluginApi;
import com.lorvano.terminal.plugins.PluginManifest;
import com.lorvano.terminal.util.FileUtils;
import com.lorvano.terminal.util.Logger;

import java.io.File;
import java.io.InputStream;

/**
 * Boot script runner: runs boot.sh (or the first .sh file) from the plugin data dir.
 */
public class BootPlugin extends BasePlugin {

    /**
     * Null until onLoad runs; afterwards it may still name a boot.sh that does not exist, when no
     * .sh file was found either.
     */
    private File scriptFile;

    public BootPlugin(PluginManifest m) { super(m); }

    @Override
    public void onLoad(PluginApi api) {
        super.onLoad(api);
        scriptFile = new File(api.dataDir(), "boot.sh");
        if (!scriptFile.exists()) {
            // listFiles returns names in no defined order, so with several .sh files and no
            // boot.sh, which one is picked is not fixed.
            File[] sh = api.dataDir().listFiles((d, n) -> n.endsWith(".sh"));
            if (sh != null && sh.length > 0) scriptFile = sh[0];
        }
    }

    public void onBoot() {
        // This also covers onBoot being called before onLoad, while scriptFile is still null.
        if (scriptFile == null || !scriptFile.exists()) {
            Logger.w("BootPlugin", "no boot script for " + manifest.id);
            return;
        }
        try {
            ProcessBuilder pb = new ProcessBuilder("/system/bin/sh", scriptFile.getAbsolutePath());
            pb.environment().put("JOLZ_BOOT_PLUGIN", manifest.id);
            pb.environment().put("JOLZ_PLUGIN_DATA", api.dataDir().getAbsolutePath());
            // Merging stderr into stdout lets the single read loop below empty both streams.
            pb.redirectErrorStream(true);
            Process p = pb.start();
            // The output is read to its end and dropped, so the script never blocks on a full pipe.
            try (InputStream in = p.getInputStream()) {
                byte[] buf = new byte[4096];
                while (in.read(buf) != -1) { }
            }
            // waitFor comes after the output is read to its end, and the exit code is only logged.
            int code = p.waitFor();
            Logger.i("BootPlugin", manifest.id + " exit " + code);
        } catch (Exception e) {
            Logger.e("BootPlugin", "boot " + manifest.id, e);
        }
    }

    public File getScriptFile() { return scriptFile; }
    public String readScript() { return FileUtils.readText(scriptFile); }
    public boolean writeScript(String content) { return FileUtils.writeText(scriptFile, content); }

    @Override
    public String typeId() { return TYPE_BOOT; }
}
