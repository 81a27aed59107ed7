package com.lorvano.terminal.system;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.lorvano.terminal.App;
import com.lorvano.terminal.plugins.PluginManager;
import com.lorvano.terminal.plugins.PluginManifest;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds an IPluginHost implementation backed by the PluginManager.
 * Binding to this service returns no binder.
 */
public final class PluginHostService extends Service {
    private IPluginHost binder;
    private PluginManager plugins;
    /**
     * null is never added or removed; a callback registered twice is stored twice and removed one
     * entry at a time.
     */
    private final List<IPluginHostCallback> callbacks = new ArrayList<>();

    @Override public void onCreate() {
        super.onCreate();
        this.plugins = App.get().plugins();
        this.binder = new IPluginHost() {
            @Override public String listPlugins() {
                // Returns an empty JSON array when no manager is available or listing throws.
                if (plugins == null) return "[]";
                // delegate to the manager and serialise
                try {
                    StringBuilder sb = new StringBuilder("[");
                    boolean first = true;
                    for (PluginManifest m : plugins.listInstalled()) {
                        if (!first) sb.append(",");
                        // Each entry looks like {"id":"a","name":"b","enabled":true}; id and name
                        // are escaped, enabled is appended as is.
                        sb.append("{\"id\":\"").append(jsonEscape(m.id)).append("\",\"name\":\"")
                          .append(jsonEscape(m.name)).append("\",\"enabled\":").append(m.enabled).append("}");
                        first = false;
                    }
                    sb.append("]");
                    return sb.toString();
                } catch (Exception e) { return "[]"; }
            }
            @Override public String executePlugin(String id, String command, String argsJson) {
                return "{}";
            }
            @Override public void registerCallback(IPluginHostCallback cb) { if (cb != null) callbacks.add(cb); }
            @Override public void unregisterCallback(IPluginHostCallback cb) { if (cb != null) callbacks.remove(cb); }
        };
    }

    /** Escapes backslashes and quotes so the value stays inside its JSON string. */
    private static String jsonEscape(Object value) {
        // Backslashes are replaced before quotes; the other order would double the backslash added
        // in front of each quote. null becomes the text "null".
        return String.valueOf(value).replace("\\", "\\\\").replace("\"", "\\\"");
    }

    @Override public IBinder onBind(Intent intent) { return null; }
}
