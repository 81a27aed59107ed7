/*
 * Gives one plugin its view of the app: text and JSON storage under its own data folder, an
 * in-memory map, and permission-gated access to files, shell, network, notifications and
 * vibration. PluginManager builds one per loaded plugin from its manifest and granted permissions,
 * and hands it to the plugin through onLoad. Each gated method calls require first, so a missing
 * grant throws SecurityException before any work is done. Failures inside shell and httpGet are
 * logged and come back as an empty string rather than an exception.
 */
package com.lorvano.terminal.plugins;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Vibrator;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.lorvano.terminal.App;
import com.lorvano.terminal.util.FileUtils;
import com.lorvano.terminal.util.JsonUtils;
import com.lorvano.terminal.util.Logger;
import com.lorvano.terminal.util.NetUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * Facade for plugins.  Permission-gated methods check the plugin's granted
 * permissions and throw SecurityException when one is missing.
 */
public final class PluginApi {

    public static final String API_VERSION = "1.0";

    private final Context ctx;
    private final PluginManifest manifest;
    private final Set<PluginPermission> granted;
    private final Map<String, Object> store = new HashMap<>();
    private final File dataDir;

    public PluginApi(Context ctx, PluginManifest manifest,
                     Set<PluginPermission> granted) {
        this.ctx = ctx;
        this.manifest = manifest;
        // The grants are copied into a new set, so later changes to the caller's set neither widen
        // nor narrow what this plugin may do.
        this.granted = new HashSet<>(granted);
        // Inside the plugin's installed folder, so its data/ files come with it and go with it.
        this.dataDir = new File(ctx.getFilesDir(),
                "plugins/installed/" + manifest.id + "/data");
        if (!dataDir.exists()) dataDir.mkdirs();
    }

    public PluginManifest manifest() { return manifest; }
    public boolean hasPermission(PluginPermission p) {
        return granted.contains(p);
    }

    /**
     * Every gated method below calls this as its first step; the message names the plugin id and
     * the missing permission.
     */
    public void require(PluginPermission p) throws SecurityException {
        if (!hasPermission(p))
            throw new SecurityException("plugin " + manifest.id + " lacks permission " + p);
    }

    /* ---------- Basic UI ---------- */

    public void toast(String message) {
        // Without a resumed AppCompatActivity the message is dropped silently; otherwise the toast
        // is posted to that activity's UI thread.
        AppCompatActivity a = currentActivity();
        if (a == null) return;
        a.runOnUiThread(() -> {
            try {
                Toast.makeText(ctx, message, Toast.LENGTH_SHORT).show();
            } catch (Exception ignored) {}
        });
    }

    public void log(String tag, String message) {
        Logger.i("Plugin/" + manifest.id + "/" + tag, message);
    }

    /* ---------- Storage ---------- */

    public void persist(String key, String value) {
        File f = keyFile(key + ".txt");
        // A null value is stored as an empty file, which load then reports as the fallback; a key
        // that escapes dataDir is ignored without error.
        if (f != null) FileUtils.writeText(f, value == null ? "" : value);
    }

    public String load(String key, String fallback) {
        File f = keyFile(key + ".txt");
        if (f == null || !f.exists()) return fallback;
        String s = FileUtils.readText(f);
        // Only an empty file gives the fallback; trimming happens after that check, so a file
        // holding just whitespace comes back as an empty string.
        return s.isEmpty() ? fallback : s.trim();
    }

    public void persistJson(String key, JSONObject json) {
        File f = keyFile(key + ".json");
        if (f != null) FileUtils.writeText(f, json.toString());
    }

    public JSONObject loadJson(String key) {
        File f = keyFile(key + ".json");
        // A key rejected by keyFile is read as an empty string, so the result is whatever
        // JsonUtils.parseOrEmpty makes of empty input rather than an exception.
        return JsonUtils.parseOrEmpty(f == null ? "" : FileUtils.readText(f));
    }

    /** The key's file in dataDir; null when the key leads out of it. */
    private File keyFile(String name) {
        File f = new File(dataDir, name);
        try {
            // Both paths are canonicalised, resolving ".." and symlinks, so key "../../x" lands
            // outside and yields null; the trailing separator also rejects a sibling such as
            // "data2" whose path merely starts with "data".
            return f.getCanonicalPath().startsWith(dataDir.getCanonicalPath() + File.separator) ? f : null;
        } catch (IOException e) {
            return null;
        }
    }

    /* ---------- Key/value store (in-memory) ---------- */

    public void set(String k, Object v) { store.put(k, v); }
    public Object get(String k) { return store.get(k); }
    public <T> T get(String k, Class<T> cls) {
        Object v = store.get(k);
        // Class.cast throws ClassCastException when the stored value has another type; a missing
        // key gives null.
        return v == null ? null : cls.cast(v);
    }

    /* ---------- Shell / file system (permission gated) ---------- */

    public String readFile(File f) throws SecurityException {
        // Any File path is accepted once STORAGE is granted; it is not confined to dataDir.
        require(PluginPermission.STORAGE);
        return FileUtils.readText(f);
    }

    public boolean writeFile(File f, String content) throws SecurityException {
        require(PluginPermission.STORAGE);
        return FileUtils.writeText(f, content);
    }

    public String shell(String cmd) throws SecurityException {
        require(PluginPermission.SHELL);
        Process p = null;
        try {
            // stderr joins stdout, which is read to its end before waiting, so no pipe fills up.
            p = new ProcessBuilder("/system/bin/sh", "-c", cmd).redirectErrorStream(true).start();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = p.getInputStream().read(buf)) > 0) out.write(buf, 0, n);
            p.waitFor();
            return out.toString();
        } catch (Exception e) {
            Logger.e("PluginApi", "shell", e);
            // Any start, read or interrupt failure is logged and reported as empty output, which
            // callers cannot tell apart from a command that printed nothing.
            return "";
        } finally {
            // Runs whether the command succeeded or failed, so the child process is released on
            // both paths.
            if (p != null) p.destroy();
        }
    }

    /* ---------- Network ---------- */

    public String httpGet(String url) throws SecurityException {
        require(PluginPermission.NETWORK);
        try {
            return NetUtils.httpGet(url, 30);
        } catch (Exception e) {
            Logger.e("PluginApi", "httpGet", e);
            return "";
        }
    }

    /* ---------- Notification ---------- */

    public void notify(int id, String title, String body)
            throws SecurityException {
        require(PluginPermission.NOTIFICATION);
        App.get().notifications().showPlugin(id, manifest.name, title, body);
    }

    /* ---------- Vibration ---------- */

    public void vibrate(long[] pattern) throws SecurityException {
        require(PluginPermission.VIBRATE);
        try {
            Vibrator v =
                    (Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE);
            // Repeat index -1 plays the pattern once without looping; any failure, including a
            // missing service, is ignored.
            if (v != null) v.vibrate(pattern, -1);
        } catch (Exception ignored) {}
    }

    /* ---------- Runtime permission passthrough ---------- */

    public boolean hasAndroidPermission(String p) {
        // Checks the host app's Android permission, not a PluginPermission grant, and needs none
        // itself.
        return ctx.checkSelfPermission(p) == PackageManager.PERMISSION_GRANTED;
    }

    /* ---------- Environment access ---------- */

    public String env(String key) { return System.getenv(key); }

    public String pref(String key, String fallback) {
        // pref and setPref read and write the app's shared preferences with no PluginPermission
        // check.
        return App.get().prefs().raw().getString(key, fallback);
    }

    public void setPref(String key, String value) {
        App.get().prefs().putString(key, value);
    }

    /* ---------- File enumeration ---------- */

    public List<File> listFiles(File dir) throws SecurityException {
        require(PluginPermission.STORAGE);
        List<File> out = new ArrayList<>();
        File[] kids = dir.listFiles();
        // A null from File.listFiles, as when dir is not a directory or cannot be read, yields an
        // empty list.
        if (kids != null) for (File k : kids) out.add(k);
        return out;
    }

    /* ---------- Data dir ---------- */

    public File dataDir() { return dataDir; }

    /* ---------- Context escape hatch (use sparingly) ---------- */

    public Context context() { return ctx; }

    /* ---------- Internal helpers ---------- */

    private AppCompatActivity currentActivity() {
        // The resumed activity, as App tracks it; toasts are not shown without one.
        Activity a = App.get().resumedActivity();
        return a instanceof AppCompatActivity ? (AppCompatActivity) a : null;
    }

    /* ---------- Version ---------- */

    public String apiVersion() { return API_VERSION; }
}
