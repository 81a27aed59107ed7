/*
 * Keeps an ordered list of handlers per event name and runs them in registration order when onHook
 * fires that event. Handler return values are discarded, and each handler's exception is logged so
 * the rest still run.
 */
package com.lorvano.terminal.plugins.api;

import com.lorvano.terminal.plugins.BasePlugin;
import com.lorvano.terminal.plugins.PluginManifest;
import com.lorvano.terminal.util.Logger;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** HookPlugin - intercepta eventos */
public class HookPlugin extends BasePlugin {

    private final Map<String, List<HookHandler>> hooks = new LinkedHashMap<>();

    public interface HookHandler { Object handle(String event, Object[] args); }

    public HookPlugin(PluginManifest m) { super(m); }

    public void on(String event, HookHandler h) {
        // The same handler added twice runs twice.
        hooks.computeIfAbsent(event, k -> new ArrayList<>()).add(h);
    }

    public void off(String event, HookHandler h) {
        List<HookHandler> list = hooks.get(event);
        // Removes only the first equal entry; an emptied list stays in the map.
        if (list != null) list.remove(h);
    }

    public void onHook(String event, Object... args) {
        List<HookHandler> list = hooks.get(event);
        if (list == null) return;
        // Iterating a copy lets handlers call on or off during dispatch; changes apply from the
        // next event.
        for (HookHandler h : new ArrayList<>(list)) {
            try { h.handle(event, args); }
            catch (Exception e) { Logger.e("HookPlugin", manifest.id, e); }
        }
    }

    @Override public String typeId() { return TYPE_HOOK; }
}
