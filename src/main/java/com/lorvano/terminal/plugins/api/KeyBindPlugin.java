/*
 * Stores key handlers under names and dispatches a key press by building a name from its modifiers
 * and key code. A handler runs only when it was bound under exactly that built string; otherwise,
 * or when the handler throws, the press counts as unhandled.
 */
package com.lorvano.terminal.plugins.api;

import com.lorvano.terminal.plugins.BasePlugin;
import com.lorvano.terminal.plugins.PluginManifest;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/** KeyBindPlugin - captura teclas e executa callback */
public class KeyBindPlugin extends BasePlugin {

    private final Map<String, KeyHandler> binds = new LinkedHashMap<>();

    public interface KeyHandler { boolean onKey(int keyCode, boolean ctrl, boolean alt, boolean shift, boolean meta); }

    public KeyBindPlugin(PluginManifest m) { super(m); }

    public void bind(String name, KeyHandler h) { binds.put(name, h); }

    public void unbind(String name) { binds.remove(name); }

    public boolean dispatch(int keyCode, boolean ctrl, boolean alt, boolean shift, boolean meta) {
        // Modifiers always appear in C, A, S, M order: Ctrl+Shift with code 29 gives "C-S-29", so
        // a bind under "S-C-29" never matches.
        String key = (ctrl ? "C-" : "") + (alt ? "A-" : "") + (shift ? "S-" : "") + (meta ? "M-" : "") + keyCode;
        KeyHandler h = binds.get(key);
        if (h != null) {
            try { return h.onKey(keyCode, ctrl, alt, shift, meta); }
            catch (Exception e) { return false; }
        }
        return false;
    }

    /**
     * Returns a copy, so changes to it leave the bindings alone, but a HashMap drops the binding
     * order.
     */
    public Map<String, KeyHandler> binds() { return new HashMap<>(binds); }

    @Override public String typeId() { return TYPE_KEYBIND; }
}
