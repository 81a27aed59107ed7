/*
 * Keeps the plugin registry: installed holds every parsed manifest, while loaded, apis, sandboxes
 * and byType hold only plugins that are currently running, all keyed by manifest id.
 * loadInstalledPlugins and install read plugin.json through parseManifest and pass enabled
 * manifests to loadPlugin, which builds the plugin by type along with its PluginApi and
 * PluginSandbox and registers them. unload tears those entries down; enable, disable and uninstall
 * all go through it, and enable and disable persist the changed flag with saveManifest. Failures
 * are logged per plugin rather than thrown to the caller.
 */
package com.lorvano.terminal.plugins;

import android.content.Context;

import com.lorvano.terminal.plugins.api.AndroidApiPlugin;
import com.lorvano.terminal.plugins.api.CommandPlugin;
import com.lorvano.terminal.plugins.api.HookPlugin;
import com.lorvano.terminal.plugins.api.KeyBindPlugin;
import com.lorvano.terminal.plugins.api.SchedulerPlugin;
import com.lorvano.terminal.plugins.boot.BootPlugin;
import com.lorvano.terminal.plugins.theme.ColorSchemePlugin;
import com.lorvano.terminal.plugins.theme.FontPlugin;
import com.lorvano.terminal.plugins.theme.ThemePlugin;
import com.lorvano.terminal.util.FileUtils;
import com.lorvano.terminal.util.JsonUtils;
import com.lorvano.terminal.util.Logger;
import com.lorvano.terminal.util.ZipUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * Discovers, loads, and tracks plugins.
 *
 * Plugin descriptors live in plugins/installed/<id>/plugin.json.  Manifests
 * list the plugin type and permissions.
 */
public final class PluginManager {

    private final Context ctx;
    private final File pluginsDir;
    private final File installedDir;
    private final File manifestsDir;
    /**
     * Insertion-ordered, so listLoaded and listInstalled report plugins in the order their ids
     * were first added.
     */
    private final Map<String, Plugin> loaded = new LinkedHashMap<>();
    private final Map<String, PluginManifest> installed = new LinkedHashMap<>();
    private final Map<String, PluginApi> apis = new HashMap<>();
    private final Map<String, PluginSandbox> sandboxes = new HashMap<>();
    /**
     * Maps a typeId to its loaded plugins; runBootScripts and runHook walk these lists.
     */
    private final Map<String, List<Plugin>> byType = new HashMap<>();

    public PluginManager(Context ctx) {
        this.ctx = ctx;
        this.pluginsDir = new File(ctx.getFilesDir(), "plugins");
        this.installedDir = new File(pluginsDir, "installed");
        this.manifestsDir = new File(pluginsDir, "manifests");
        if (!pluginsDir.exists()) pluginsDir.mkdirs();
        if (!installedDir.exists()) installedDir.mkdirs();
        if (!manifestsDir.exists()) manifestsDir.mkdirs();
    }

    /**
     * Scan installed plugins and load the enabled ones.
     */
    public void loadInstalledPlugins() {
        // Only subfolders are scanned; one without plugin.json is skipped, and an exception while
        // reading one folder is logged so the rest still load.
        File[] dirs = installedDir.listFiles(File::isDirectory);
        if (dirs == null) return;
        for (File d : dirs) {
            File manifest = new File(d, "plugin.json");
            if (!manifest.exists()) continue;
            try {
                JSONObject json = JsonUtils.parseOrEmpty(FileUtils.readText(manifest));
                PluginManifest pm = parseManifest(json);
                // A manifest without an id is ignored; otherwise it is registered under its id,
                // which need not match the folder name.
                if (pm.id == null) continue;
                installed.put(pm.id, pm);
                if (pm.enabled) loadPlugin(pm);
            } catch (Exception e) {
                Logger.e("PluginManager", "load " + d.getName(), e);
            }
        }
    }

    /* ---------- Manifest parsing ---------- */

    private PluginManifest parseManifest(JSONObject j) {
        PluginManifest m = new PluginManifest();
        m.id = JsonUtils.getStr(j, "id", null);
        // Defaults: name falls back to the id, type to command and enabled to true, so a minimal
        // {"id":"x"} loads as an enabled command plugin named x.
        m.name = JsonUtils.getStr(j, "name", m.id);
        m.version = JsonUtils.getStr(j, "version", "1.0");
        m.author = JsonUtils.getStr(j, "author", "unknown");
        m.description = JsonUtils.getStr(j, "description", "");
        m.type = JsonUtils.getStr(j, "type", Plugin.TYPE_COMMAND);
        m.mainClass = JsonUtils.getStr(j, "mainClass", "");
        m.minApi = JsonUtils.getStr(j, "minApi", "1");
        m.targetApi = JsonUtils.getStr(j, "targetApi", PluginApi.API_VERSION);
        m.homepage = JsonUtils.getStr(j, "homepage", "");
        m.license = JsonUtils.getStr(j, "license", "");
        m.enabled = JsonUtils.getBool(j, "enabled", true);
        // addPermission drops duplicate names; they stay raw strings until grantPermissions maps
        // them.
        for (String s : JsonUtils.strList(j.optJSONArray("permissions"))) m.addPermission(s);
        m.provides.addAll(JsonUtils.strList(j.optJSONArray("provides")));
        m.requires.addAll(JsonUtils.strList(j.optJSONArray("requires")));
        return m;
    }

    /* ---------- Plugin instantiation ---------- */

    private void loadPlugin(PluginManifest m) {
        Plugin plugin = instantiate(m);
        // A type with no case in instantiate, such as protocol, gives null, leaving the manifest
        // installed but nothing loaded.
        if (plugin == null) return;
        Set<PluginPermission> perms = grantPermissions(m);
        PluginApi api = new PluginApi(ctx, m, perms);
        PluginSandbox sandbox = new PluginSandbox(m, api);
        try {
            // onLoad runs before anything is registered, so a throwing onLoad leaves no trace in
            // the maps; onEnable comes after registration, so if it throws the plugin stays listed
            // as loaded.
            plugin.onLoad(api);
            loaded.put(m.id, plugin);
            apis.put(m.id, api);
            sandboxes.put(m.id, sandbox);
            byType.computeIfAbsent(plugin.typeId(),
                    k -> new ArrayList<>()).add(plugin);
            plugin.onEnable();
            Logger.i("PluginManager", "loaded " + m.id);
        } catch (Exception e) {
            Logger.e("PluginManager", "load " + m.id, e);
        }
    }

    private Plugin instantiate(PluginManifest m) {
        switch (m.type) {
            case Plugin.TYPE_THEME: return new ThemePlugin(m);
            case Plugin.TYPE_COLOR_SCHEME: return new ColorSchemePlugin(m);
            case Plugin.TYPE_FONT: return new FontPlugin(m);
            case Plugin.TYPE_COMMAND: return new CommandPlugin(m);
            case Plugin.TYPE_SCHEDULER: return new SchedulerPlugin(m);
            case Plugin.TYPE_BOOT: return new BootPlugin(m);
            case Plugin.TYPE_KEYBIND: return new KeyBindPlugin(m);
            case Plugin.TYPE_DEVICE_API: return new AndroidApiPlugin(m);
            case Plugin.TYPE_HOOK: return new HookPlugin(m);
            default: return null;
        }
    }

    private Set<PluginPermission> grantPermissions(PluginManifest m) {
        Set<PluginPermission> g = new HashSet<>();
        for (String s : m.permissions) {
            // Matching is case-insensitive through fromString, so "shell" grants SHELL; unknown
            // names are dropped without error.
            PluginPermission p = PluginPermission.fromString(s);
            if (p != null) g.add(p);
        }
        return g;
    }

    /* ---------- Lifecycle controls ---------- */

    public void unload(String id) {
        Plugin p = loaded.remove(id);
        // Ids that are not loaded are ignored, which lets enable, install and uninstall call this
        // unconditionally.
        if (p == null) return;
        // onDisable and onUnload each sit in their own try, so a failure in one still lets the
        // other run and the registry entries be removed.
        try { p.onDisable(); } catch (Exception e) { Logger.e("PluginManager", "disable " + id, e); }
        try { p.onUnload(); } catch (Exception e) { Logger.e("PluginManager", "unload " + id, e); }
        apis.remove(id);
        sandboxes.remove(id);
        List<Plugin> list = byType.get(p.typeId());
        if (list != null) list.remove(p);
    }

    public void enable(String id) {
        PluginManifest m = installed.get(id);
        if (m == null) return;
        m.enabled = true;
        // Unloading first keeps a second instance from being added to byType when the plugin is
        // already running.
        unload(id);
        loadPlugin(m);
        // Persisting the flag lets loadInstalledPlugins restore the choice on the next scan.
        saveManifest(m);
    }

    public void disable(String id) {
        PluginManifest m = installed.get(id);
        if (m == null) return;
        m.enabled = false;
        unload(id);
        saveManifest(m);
    }

    public void install(File zipOrDir) {
        try {
            // The folder name is the file name with every ".zip" and ".jolz-plugin" removed, e.g.
            // "clock.zip" unpacks into installed/clock.
            String id = zipOrDir.getName().replace(".zip", "")
                    .replace(".jolz-plugin", "");
            File dst = new File(installedDir, id);
            // Any leftover folder of that name is wiped before unpacking.
            if (dst.exists()) FileUtils.deleteRecursive(dst);
            dst.mkdirs();
            ZipUtils.unzip(zipOrDir, dst);
            File manifest = new File(dst, "plugin.json");
            if (!manifest.exists()) {
                Logger.w("PluginManager", "no plugin.json in " + zipOrDir);
                return;
            }
            JSONObject json = JsonUtils.parseOrEmpty(FileUtils.readText(manifest));
            PluginManifest pm = parseManifest(json);
            // The files move to the folder of the manifest's id, where loading, saveManifest and
            // uninstall look for them.
            File home = pm.id == null ? null : new File(installedDir, pm.id);
            // The id must name a direct child of installedDir after canonicalisation, so ids such
            // as "../x" or "a/b" are refused.
            if (home == null || !installedDir.getCanonicalFile().equals(home.getCanonicalFile().getParentFile())) {
                Logger.w("PluginManager", "no usable id in " + zipOrDir);
                return;
            }
            // The running copy is stopped before its folder is replaced.
            unload(pm.id);
            // When the id differs from the file-derived name, any existing folder for that id is
            // deleted and the unpacked folder is renamed into its place.
            if (!home.equals(dst)) { FileUtils.deleteRecursive(home); dst.renameTo(home); }
            installed.put(pm.id, pm);
            // Unlike enable, no saveManifest call follows; the unpacked plugin.json stays as
            // shipped.
            if (pm.enabled) loadPlugin(pm);
        } catch (Exception e) {
            Logger.e("PluginManager", "install", e);
        }
    }

    public void uninstall(String id) {
        unload(id);
        installed.remove(id);
        File dir = new File(installedDir, id);
        // The whole folder goes, including the data/ files PluginApi keeps there.
        if (dir.exists()) FileUtils.deleteRecursive(dir);
    }

    /* ---------- Listing / lookup ---------- */

    public List<PluginManifest> listInstalled() {
        return new ArrayList<>(installed.values());
    }

    public List<Plugin> listLoaded() {
        return new ArrayList<>(loaded.values());
    }

    public List<Plugin> byType(String type) {
        // Returns the internal list itself, or an immutable empty list for a type with nothing
        // loaded.
        return byType.getOrDefault(type, Collections.emptyList());
    }

    public Plugin get(String id) { return loaded.get(id); }

    public PluginApi api(String id) { return apis.get(id); }

    public PluginSandbox sandbox(String id) { return sandboxes.get(id); }

    /* ---------- Boot scripts ---------- */

    public void runBootScripts() {
        for (Plugin p : byType(Plugin.TYPE_BOOT)) {
            try {
                // Only BootPlugin instances are called, and an exception from one is logged
                // without stopping the rest.
                if (p instanceof BootPlugin)
                    ((BootPlugin) p).onBoot();
            } catch (Exception e) {
                Logger.e("PluginManager", "boot " + p.manifest().id, e);
            }
        }
    }

    /* ---------- Hooks ---------- */

    public void runHook(String event, Object... args) {
        for (Plugin p : byType(Plugin.TYPE_HOOK)) {
            try {
                // Each HookPlugin receives the event in the order it was loaded, and one failing
                // hook does not block the others.
                if (p instanceof HookPlugin)
                    ((HookPlugin) p).onHook(event, args);
            } catch (Exception e) {
                Logger.e("PluginManager", "hook " + event, e);
            }
        }
    }

    /* ---------- Manifest persistence ---------- */

    public void saveManifest(PluginManifest m) {
        File dir = new File(installedDir, m.id);
        File f = new File(dir, "plugin.json");
        JSONObject j = new JSONObject();
        try {
            j.put("id", m.id);
            j.put("name", m.name);
            j.put("version", m.version);
            j.put("author", m.author);
            j.put("description", m.description);
            j.put("type", m.type);
            j.put("mainClass", m.mainClass);
            j.put("minApi", m.minApi);
            j.put("targetApi", m.targetApi);
            j.put("homepage", m.homepage);
            j.put("license", m.license);
            j.put("enabled", m.enabled);
            // Every field parseManifest reads is written back under the same key, with two-space
            // indentation.
            j.put("permissions", JsonUtils.fromList(m.permissions));
            j.put("provides", JsonUtils.fromList(m.provides));
            j.put("requires", JsonUtils.fromList(m.requires));
            FileUtils.writeText(f, j.toString(2));
        } catch (Exception e) {
            Logger.e("PluginManager", "saveManifest", e);
        }
    }

    /* ---------- Accessors ---------- */

    public File pluginsDir() { return pluginsDir; }
    public File installedDir() { return installedDir; }
}
