/*
 * Keeps live terminal sessions in creation order, keyed by id, and tracks which one is active.
 * create starts the configured shell and makes the new session active, while remove and finishAll
 * finish sessions before forgetting them. persist and loadSaved store and read back only each
 * session's id, working directory and title as JSON in private shared preferences.
 */
package com.lorvano.terminal.terminal;

import android.content.Context;

import com.lorvano.terminal.App;
import com.lorvano.terminal.util.Logger;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/** Registry of live sessions plus JSON-based persistence of the session list. */
public final class SessionManager {

    private static final String PREF_FILE = "jolz_sessions";

    private final Map<String, TerminalSession> sessions = new LinkedHashMap<>();
    private String activeId;
    private final Context ctx;

    public SessionManager(Context ctx) { this.ctx = ctx; }

    public TerminalSession create(int cols, int rows, String cwd, String command) {
        String shell = App.get().prefs().getShellPath();
        String[] argv;
        // A command that is null or only whitespace starts the shell interactively; otherwise the
        // shell gets -c plus the command, e.g. "ls" gives {shell, "-c", "ls"}.
        if (command != null && !command.trim().isEmpty()) {
            argv = new String[]{ shell, "-c", command };
        } else {
            argv = new String[]{ shell };
        }
        // argv[0] is passed as the executable and the remaining entries as its arguments, so the
        // interactive case passes an empty argument array.
        TerminalSession s = new TerminalSession(cols, rows, argv[0],
                argv.length > 1 ? subarray(argv, 1) : new String[0], cwd);
        sessions.put(s.getId(), s);
        activeId = s.getId();
        return s;
    }

    private String[] subarray(String[] arr, int from) {
        String[] out = new String[arr.length - from];
        System.arraycopy(arr, from, out, 0, out.length);
        return out;
    }

    public TerminalSession get(String id) { return sessions.get(id); }

    public TerminalSession active() {
        return activeId == null ? null : sessions.get(activeId);
    }

    public void setActive(String id) {
        // Unknown ids are ignored, leaving the active session unchanged.
        if (sessions.containsKey(id)) activeId = id;
    }

    public List<TerminalSession> all() { return new ArrayList<>(sessions.values()); }

    public void remove(String id) {
        TerminalSession s = sessions.remove(id);
        if (s != null) s.finish();
        if (activeId != null && activeId.equals(id)) {
            // Because the LinkedHashMap keeps insertion order, the oldest remaining session
            // becomes active. Removing the last one leaves no active session, so active() returns
            // null.
            activeId = sessions.isEmpty() ? null : sessions.keySet().iterator().next();
        }
    }

    public int count() { return sessions.size(); }

    public void finishAll() {
        // Iterate over a copy of the values while finishing each session.
        for (TerminalSession s : new ArrayList<>(sessions.values())) s.finish();
        sessions.clear();
        activeId = null;
    }

    // --- persistence -------------------------------------------------------

    public void persist() {
        try {
            JSONArray arr = new JSONArray();
            // Sessions are written in map order. apply() stores the string asynchronously, and any
            // exception is logged before anything is written, leaving the previously saved list in
            // place.
            for (TerminalSession s : sessions.values()) {
                JSONObject o = new JSONObject();
                o.put("id", s.getId());
                o.put("cwd", s.getCwd());
                o.put("title", s.getTitle());
                arr.put(o);
            }
            ctx.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE)
                    .edit().putString("sessions", arr.toString()).apply();
        } catch (Exception e) {
            Logger.e("SessionManager", "persist", e);
        }
    }

    public static class SavedSession {
        public final String id, cwd, title;
        public SavedSession(String id, String cwd, String title) {
            this.id = id; this.cwd = cwd; this.title = title;
        }
    }

    public List<SavedSession> loadSaved() {
        List<SavedSession> out = new ArrayList<>();
        try {
            String json = ctx.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE)
                    .getString("sessions", "");
            // No saved string yields an empty list. optString supplies a default for missing
            // fields instead of throwing, while a malformed array or entry is logged and ends the
            // loop, returning the entries collected before it.
            if (json == null || json.isEmpty()) return out;
            JSONArray arr = new JSONArray(json);
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.getJSONObject(i);
                out.add(new SavedSession(o.optString("id"), o.optString("cwd"),
                        o.optString("title")));
            }
        } catch (Exception e) {
            Logger.e("SessionManager", "loadSaved", e);
        }
        return out;
    }
}
