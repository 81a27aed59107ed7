/*
 * Keeps a table of named shell commands for this plugin. On load it reads JSON command definitions
 * out of manifest.mainClass and registers each as a handler that runs its exec string plus the
 * arguments through api.shell. Other code may register or remove handlers directly; execute
 * returns null for an unknown name and an "error:" string when a handler throws.
 */
package com.lorvano.terminal.plugins.api;

import com.lorvano.terminal.plugins.BasePlugin;
import com.lorvano.terminal.plugins.PluginApi;
import com.lorvano.terminal.plugins.PluginManifest;
import com.lorvano.terminal.util.JsonUtils;
import com.lorvano.terminal.util.StringUtils;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/** CommandPlugin - registra novos comandos no shell */
public class CommandPlugin extends BasePlugin {

    /**
     * Insertion order drives names(); re-registering a name replaces its handler but keeps its
     * original position.
     */
    private final Map<String, CommandHandler> commands = new LinkedHashMap<>();

    public CommandPlugin(PluginManifest m) { super(m); }

    @Override
    public void onLoad(PluginApi pluginApi) {
        super.onLoad(pluginApi);
        // Runs after the base load so the handlers it creates are bound once loading has finished.
        registerFromManifest();
    }

    private void registerFromManifest() {
        // Here mainClass carries JSON text, e.g. {"commands":[{"name":"hi","exec":"echo hi"}]}.
        if (manifest.mainClass == null || manifest.mainClass.isEmpty()) return;
        JSONObject defn = JsonUtils.parseOrEmpty(manifest.mainClass);
        JSONArray cmds = defn.optJSONArray("commands");
        if (cmds == null) return;
        for (int i = 0; i < cmds.length(); i++) {
            try {
                JSONObject c = cmds.getJSONObject(i);
                String name = JsonUtils.getStr(c, "name", "");
                String exec = JsonUtils.getStr(c, "exec", "");
                // Entries missing a name or exec are skipped, and a malformed entry is caught on
                // its own so later entries still register.
                if (!name.isEmpty() && !exec.isEmpty()) {
                    register(name, args -> {
                        try {
                            // With exec "echo hi" and args {"a","b"} this runs "echo hi a b"; with
                            // no args a trailing space is left.
                            return api.shell(exec + " " + StringUtils.join(args, " "));
                        } catch (Exception e) { return "error: " + e.getMessage(); }
                    });
                }
            } catch (Exception ignored) {}
        }
    }

    public interface CommandHandler {
        String execute(String[] args);
    }

    public void register(String name, CommandHandler h) {
        commands.put(name, h);
    }

    public void unregister(String name) { commands.remove(name); }

    public String execute(String name, String[] args) {
        CommandHandler h = commands.get(name);
        // Null marks an unknown command, distinct from any string a handler returns.
        if (h == null) return null;
        try { return h.execute(args); }
        catch (Exception e) { return "error: " + e.getMessage(); }
    }

    public boolean has(String name) { return commands.containsKey(name); }

    /**
     * This is the map's live key view, not a copy, so removing through it unregisters the command.
     */
    public Set<String> names() { return commands.keySet(); }

    @Override public String typeId() { return TYPE_COMMAND; }
}
