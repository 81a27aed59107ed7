/*
 * Exposes plugin listing and execution through an IPluginHost built in onCreate over the app's
 * PluginManager; binding callers receive it via a HostBinder. listPlugins hand-builds a JSON array
 * from the installed manifests. executePlugin runs a command plugin in its sandbox, wraps the
 * result or error as a JSON object, and sends that string to every registered callback before
 * returning it. Callbacks live in a plain list that is filled and emptied through the same host.
 */
package com.lorvano.terminal.system;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.lorvano.terminal.App;
import com.lorvano.terminal.plugins.Plugin;
import com.lorvano.terminal.plugins.PluginManager;
import com.lorvano.terminal.plugins.PluginManifest;
import com.lorvano.terminal.plugins.PluginSandbox;
import com.lorvano.terminal.plugins.api.CommandPlugin;
import com.lorvano.terminal.util.JsonUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds an IPluginHost implementation backed by the PluginManager.
 * Binding to this service returns a HostBinder, from which a caller in the app's process gets it.
 */
public final class PluginHostService extends Service {
    private IPluginHost host;
    private PluginManager plugins;
    /**
     * Duplicates are allowed: a callback registered twice is called twice, and one unregister
     * removes one entry.
     */
    private final List<IPluginHostCallback> callbacks = new ArrayList<>();

    @Override public void onCreate() {
        super.onCreate();
        this.plugins = App.get().plugins();
        this.host = new IPluginHost() {
            @Override public String listPlugins() {
                // Also returns "[]" when listing or serialising throws.
                if (plugins == null) return "[]";
                // delegate to the manager and serialise
                try {
                    StringBuilder sb = new StringBuilder("[");
                    boolean first = true;
                    for (PluginManifest m : plugins.listInstalled()) {
                        if (!first) sb.append(",");
                        // Example: id ab"c, name Demo and enabled true produce
                        // {"id":"ab\"c","name":"Demo","enabled":true}; enabled is appended
                        // unquoted.
                        sb.append("{\"id\":\"").append(jsonEscape(m.id)).append("\",\"name\":\"")
                          .append(jsonEscape(m.name)).append("\",\"enabled\":").append(m.enabled).append("}");
                        first = false;
                    }
                    sb.append("]");
                    return sb.toString();
                } catch (Exception e) { return "[]"; }
            }
            /**
             * Runs a command plugin's command inside its sandbox; answers {"output":..} or
             * {"error":..}, which registered callbacks also receive.
             */
            @Override public String executePlugin(String id, String command, String argsJson) {
                JSONObject res = new JSONObject();
                try {
                    // An unknown id, or a plugin that is not a CommandPlugin, leaves out null and
                    // yields the error entry.
                    Plugin p = plugins == null ? null : plugins.get(id);
                    String out = null;
                    if (p instanceof CommandPlugin) {
                        PluginSandbox sandbox = plugins.sandbox(id);
                        // The sandbox is entered before execute whenever the manager returns one
                        // for this id.
                        if (sandbox != null) sandbox.enter();
                        // argsJson is parsed as a JSON array and its elements are passed as the
                        // string arguments.
                        out = ((CommandPlugin) p).execute(command, JsonUtils.strList(
                                JsonUtils.parseArrayOrEmpty(argsJson)).toArray(new String[0]));
                    }
                    if (out == null) res.put("error", "unknown plugin or command: " + id + " " + command);
                    else res.put("output", out);
                } catch (Exception e) {
                    // String.valueOf turns a null exception message into "null".
                    try { res.put("error", String.valueOf(e.getMessage())); } catch (JSONException ignored) {}
                }
                String json = res.toString();
                // Iterates over a copy, so a callback may register or unregister during dispatch.
                for (IPluginHostCallback cb : new ArrayList<>(callbacks)) cb.onPluginEvent(id, json);
                return json;
            }
            @Override public void registerCallback(IPluginHostCallback cb) { if (cb != null) callbacks.add(cb); }
            @Override public void unregisterCallback(IPluginHostCallback cb) { if (cb != null) callbacks.remove(cb); }
        };
    }

    /** Escapes backslashes and quotes so the value stays inside its JSON string. */
    private static String jsonEscape(Object value) {
        // Backslashes are escaped before quotes; the reverse order would double the backslash put
        // in front of each quote. Example: a"b becomes a\"b.
        return String.valueOf(value).replace("\\", "\\\\").replace("\"", "\\\"");
    }

    /** The binder bound callers in the app's process receive. */
    public final class HostBinder extends Binder {
        public IPluginHost host() { return host; }
    }

    /**
     * Each bind gets a new HostBinder, and all of them return the same host.
     */
    @Override public IBinder onBind(Intent intent) { return new HostBinder(); }
}
