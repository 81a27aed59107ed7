/*
 * Runs the terminal screen. onCreate finds the views and registers this activity as the view's
 * listener. It then posts session creation so it runs after layout, when the view can report its
 * column and row counts. The key row, the long-tap menu, the options menu, and share or link
 * intents all turn into writes to the current session. Session callbacks are posted to the
 * main-looper handler before they touch views, so they can be delivered from any thread. The
 * fields sessions and current are shared by every path, and current stays null until initSession
 * succeeds.
 */
package com.lorvano.terminal.ui;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.lorvano.terminal.App;
import com.lorvano.terminal.R;
import com.lorvano.terminal.shell.ShellEnvironment;
import com.lorvano.terminal.system.ForegroundService;
import com.lorvano.terminal.terminal.SessionManager;
import com.lorvano.terminal.terminal.TerminalSession;
import com.lorvano.terminal.terminal.TerminalView;
import com.lorvano.terminal.util.PermissionUtils;
import com.lorvano.terminal.util.PrefUtils;
import com.lorvano.terminal.util.ShortcutUtils;

/**
 * jolz - Main terminal activity.
 * Hosts the terminal surface, extra key row, toolbar, and menu.
 * Implements TerminalSession.SessionListener and TerminalView.ViewListener.
 */
public class MainActivity extends AppCompatActivity
    implements TerminalSession.SessionListener, TerminalView.ViewListener {

  /**
   * Created lazily in initSession, so it is null until the first posted layout callback has run.
   */
  private SessionManager sessions;
  /**
   * The session shown in terminalView and the target of all key, paste and intent input; it is
   * null until initSession creates one.
   */
  private TerminalSession current;
  private TerminalView terminalView;
  private TextView titleBar;
  private LinearLayout extraKeysRow;
  private HorizontalScrollView extraKeysScroll;

  private final Handler handler = new Handler(Looper.getMainLooper());
  /**
   * Set by the first BACK press and cleared by a delayed post two seconds later; a second press
   * inside that window exits.
   */
  private boolean doubleBackToExitPressedOnce = false;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Initialise the prefs early; failures are only logged.
    try { App.get().prefs(); } catch (Throwable e) { Log.e("jolz.Main", "prefs init", e); }

    setContentView(R.layout.activity_main);

    // A single try wraps all view lookup and wiring, so a failure here is logged and the activity
    // stays open instead of crashing.
    try {
      setSupportActionBar(findViewById(R.id.toolbar));
      titleBar = findViewById(R.id.title_bar);
      extraKeysRow = findViewById(R.id.extra_keys_row);
      extraKeysScroll = findViewById(R.id.extra_keys_scroll);
      terminalView = findViewById(R.id.terminal_view);

      // Wire listener BEFORE setting the session.
      terminalView.setListener(this);

      // Init session with view dimensions once layout is done.
      terminalView.post(this::initSession);

      applyUiFlags();
      applyExtraKeys();

      // Handle intent (e.g., shortcuts, share-to-terminal).
      // Posted after initSession, so a share or link that starts the activity finds its session.
      terminalView.post(() -> handleIntent(getIntent()));

      // Install shortcuts (safe, non-fatal).
      try { ShortcutUtils.createAppShortcuts(this); } catch (Throwable ignored) {}
    } catch (Throwable e) {
      Log.e("jolz.Main", "onCreate", e);
    }

    // POST_NOTIFICATIONS is a runtime permission only from API 33, so older devices skip the
    // request; 4106 is the request code passed along.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      // Request notification permission.
      try { PermissionUtils.ask(this, 4106, android.Manifest.permission.POST_NOTIFICATIONS); }
      catch (Throwable ignored) {}
    }
  }

  /**
   * Reads three independent preference flags. Keep-screen-on adds a window flag, fullscreen lets
   * swiped system bars appear transiently, and immersive hides the bars. With both bar flags on,
   * the bars start hidden and a swipe reveals them briefly.
   */
  private void applyUiFlags() {
    PrefUtils p = App.get().prefs();
    if (p.isKeepScreenOn()) getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    if (p.isFullscreen()) {
      WindowInsetsControllerCompat c =
          WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
      c.setSystemBarsBehavior(
          WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
    }
    if (p.isImmersive()) {
      WindowInsetsControllerCompat c =
          WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
      c.hide(WindowInsetsCompat.Type.systemBars());
    }
  }

  private void applyExtraKeys() {
    // Cleared first, so calling this again rebuilds the row instead of appending a second set of
    // keys.
    extraKeysRow.removeAllViews();
    if (!App.get().prefs().isExtraKeysEnabled()) {
      extraKeysScroll.setVisibility(View.GONE);
      return;
    }
    extraKeysScroll.setVisibility(View.VISIBLE);
    // Each label is also the string handleExtraKey matches on, so changing a label here needs the
    // same change there; the dash entry acts as a separator that sends nothing.
    String[] keys = new String[]{
      "ESC", "TAB", "CTRL", "ALT",
      "—", "UP", "DOWN", "LEFT", "RIGHT",
      "HOME", "END", "PGUP", "PGDN",
      "F1", "F2", "F3", "F4",
      "F5", "F6", "F7", "F8",
      "F9", "F10", "F11", "F12",
      "-", "/", "*", "DEL", "ENTER"
    };
    for (String k : keys) {
      TextView b = new TextView(this);
      b.setText(k);
      b.setPadding(20, 12, 20, 12);
      b.setTextColor(Color.WHITE);
      b.setBackgroundResource(R.drawable.extra_key_bg);
      b.setTypeface(Typeface.MONOSPACE);
      // The handler reads the view's own label, so the shown text is exactly what gets dispatched.
      b.setOnClickListener(v -> handleExtraKey(((TextView) v).getText().toString()));
      LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
          ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      lp.setMargins(6, 6, 6, 6);
      extraKeysRow.addView(b, lp);
    }
  }

  private void handleExtraKey(String k) {
    // CTRL and ALT toggle before the session check, so they work with no session. Each applies to
    // the next single character, typed or from this row, and then switches off (see sendKey).
    if (k.equals("CTRL")) { terminalView.ctrlMode = !terminalView.ctrlMode; toast("CTRL " + (terminalView.ctrlMode ? "ON" : "OFF")); return; }
    if (k.equals("ALT"))  { terminalView.altMode  = !terminalView.altMode;  toast("ALT "  + (terminalView.altMode  ? "ON" : "OFF")); return; }
    // Every key below writes to the session, so all of them are ignored while there is none.
    if (current == null) return;
    if (k.equals("—")) return;
    // ENTER sends carriage return, DEL sends 0x7F and ESC the escape byte, as a terminal keyboard
    // would.
    if (k.equals("ENTER")) { current.write("\r"); return; }
    if (k.equals("DEL"))   { current.write("\u007F"); return; }
    if (k.equals("ESC"))   { current.write("\u001B"); return; }
    if (k.equals("TAB"))   { current.write("\t"); return; }
    // Arrows, HOME and END pass only the final letter of the standard cursor sequence (A up, B
    // down, C right, D left, H home, F end) to the emulator.
    if (k.equals("UP"))    { current.getEmulator().sendCursorKey("A"); return; }
    if (k.equals("DOWN"))  { current.getEmulator().sendCursorKey("B"); return; }
    if (k.equals("RIGHT")) { current.getEmulator().sendCursorKey("C"); return; }
    if (k.equals("LEFT"))  { current.getEmulator().sendCursorKey("D"); return; }
    if (k.equals("HOME"))  { current.getEmulator().sendCursorKey("H"); return; }
    if (k.equals("END"))   { current.getEmulator().sendCursorKey("F"); return; }
    // Page keys are written directly as the complete ESC [5~ and ESC [6~ sequences rather than
    // going through the emulator.
    if (k.equals("PGUP"))  { current.write("\u001b[5~"); return; }
    if (k.equals("PGDN"))  { current.write("\u001b[6~"); return; }
    // Placed after the exact matches. Function keys send the xterm sequences of a hardware
    // keyboard's, so F1 sends ESC O P and F12 sends ESC[24~.
    if (k.startsWith("F")) { terminalView.sendMetaKey(k); return; }
    // Only -, / and * are left to reach this line; every longer label has already returned above.
    if (k.length() == 1) terminalView.sendKey(k);
  }

  // ---- Session lifecycle ----
  private void initSession() {
    // Because this runs from a post on the view, getCols and getRows reflect the laid-out size. If
    // a session already exists, it is only rebound to the view with this activity as its listener.
    // Otherwise a new session is created in the home directory, which is made first if absent,
    // using the preferred initial command.
    try {
      if (sessions == null) sessions = new SessionManager(this);
      if (current == null) {
        int cols = terminalView.getCols();
        int rows = terminalView.getRows();
        PrefUtils p = App.get().prefs();
        String initial = p.getInitialCommand();
        String cwd = ShellEnvironment.homeDir().getAbsolutePath();
        if (!ShellEnvironment.homeDir().exists()) ShellEnvironment.homeDir().mkdirs();
        current = sessions.create(cols, rows, cwd, initial);
        current.setListener(this);
        terminalView.setSession(current);
        updateTitle(current.getTitle());
        // The first session starts the service that keeps sessions running.
        ContextCompat.startForegroundService(this, new Intent(this, ForegroundService.class));
      } else {
        current.setListener(this);
        terminalView.setSession(current);
      }
    } catch (Throwable t) {
      // Any failure in creation, binding or service start is logged and shown as a toast rather
      // than crashing the activity.
      Log.e("jolz.Main", "initSession", t);
      toast("Failed to init session: " + t.getMessage());
    }
  }

  // ---- ViewListener ----
  @Override public void onSizeChanged(int columns, int rows) {
    // Keeps the session's grid matching the view; this is ignored until initSession has created a
    // session.
    if (current != null) current.resize(columns, rows);
  }
  @Override public void onLongTap(float x, float y) { showLongTapMenu(x, y); }
  /**
   * A double tap pastes directly, without going through the menu.
   */
  @Override public void onDoubleTap(float x, float y) { terminalView.sendPaste(); }

  /**
   * The chosen index w maps by position into items, so reordering the array needs the same
   * reordering in the switch.
   */
  private void showLongTapMenu(float x, float y) {
    String[] items = new String[]{"Copy all", "Copy last line", "Paste", "New session", "Close session", "Settings", "Plugins"};
    new AlertDialog.Builder(this)
        .setTitle("jolz")
        .setItems(items, (d, w) -> {
          switch (w) {
            // Copy all dumps the buffer using the view's current row and column counts.
            case 0: terminalView.copySelection(current.getEmulator().buffer().dumpScreen(terminalView.getRows(), terminalView.getCols())); toast("Copied"); break;
            case 1: terminalView.copySelection(current.getEmulator().buffer().transcribeLine(current.getEmulator().getCursorRow()-1, 0, terminalView.getCols())); toast("Copied"); break;
            case 2: terminalView.sendPaste(); break;
            case 3: newSession(); break;
            case 4: closeSession(); break;
            case 5: startActivity(new Intent(this, SettingsActivity.class)); break;
            case 6: startActivity(new Intent(this, PluginsActivity.class)); break;
          }
        }).show();
  }

  // ---- Session management ----
  private void newSession() {
    // Unlike initSession, this passes no initial command. The previous session is not finished
    // here; it only stops being current.
    int cols = terminalView.getCols();
    int rows = terminalView.getRows();
    current = sessions.create(cols, rows, ShellEnvironment.homeDir().getAbsolutePath(), null);
    current.setListener(this);
    terminalView.setSession(current);
    updateTitle(current.getTitle());
    toast("New session");
  }

  private void closeSession() {
    if (current == null) return;
    String id = current.getId();
    // The session is finished before it is removed from the manager by its id.
    current.finish();
    sessions.remove(id);
    // If closing left no sessions, a fresh one replaces it so the view always has something to
    // show; otherwise the manager's active session becomes current.
    if (sessions.count() == 0) {
      newSession();
    } else {
      current = sessions.active();
      terminalView.setSession(current);
      updateTitle(current.getTitle());
    }
  }

  private void updateTitle(String title) {
    // Example: title bash with two sessions appends " - bash  [2]" to the app name. A null or
    // empty title drops the dash part, and before the manager exists the count shows 1.
    titleBar.setText("jolz" + (title == null || title.isEmpty() ? "" : " - " + title) + "  [" + (sessions == null ? 1 : sessions.count()) + "]");
  }

  @Override public void onTitleChanged(TerminalSession s, String t) {
    // The check runs inside the post because current may change before it runs; titles from
    // sessions not on screen are dropped.
    handler.post(() -> { if (current == s) updateTitle(t); });
  }

  @Override public void onScreenUpdate(TerminalSession s) {
    // No check of which session sent the update, so output from any session schedules a redraw of
    // the view.
    handler.post(() -> terminalView.notifyScreenUpdate());
  }

  @Override public void onBell(TerminalSession s) {
    handler.post(() -> {
      // The preference is read at each bell, so toggling it takes effect immediately; the buzz
      // lasts 50 ms.
      if (App.get().prefs().isVibrateBell()) {
        Vibrator v = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        if (v != null) v.vibrate(50);
      }
    });
  }

  @Override public void onSessionFinished(TerminalSession s, int code) {
    handler.post(() -> {
      // Only the shown session reports its exit code; the finished session is not removed or
      // replaced here.
      if (current == s) {
        toast("Session exited (" + code + ")");
      }
    });
  }

  /**
   * A palette change only triggers a full redraw; idx and color are not used.
   */
  @Override public void onColorChanged(TerminalSession s, int idx, int color) {
    handler.post(() -> terminalView.notifyScreenUpdate());
  }

  // ---- Intent handling ----
  @Override protected void onNewIntent(Intent i) { super.onNewIntent(i); handleIntent(i); }

  /**
   * Shared text is pasted with a trailing newline, and a link with the matching scheme writes its
   * host as a command line. Both wait for a confirmation dialog. The session is captured when the
   * intent arrives, so a later OK still targets it even if current has changed. With no session
   * yet, the intent is dropped.
   */
  private void handleIntent(Intent i) {
    if (i == null) return;
    String action = i.getAction();
    if (Intent.ACTION_SEND.equals(action)) {
      String text = i.getStringExtra(Intent.EXTRA_TEXT);
      if (text != null && current != null) {
        final TerminalSession s = current;
        confirmInput(text, () -> s.getEmulator().sendPaste(text + "\n"));
      }
    } else if (Intent.ACTION_VIEW.equals(action)) {
      Uri data = i.getData();
      if (data != null && "jolz".equals(data.getScheme())) {
        // Only the host part is used. For example, a link with host ls and path /tmp writes only
        // ls.
        String cmd = data.getHost();
        if (cmd != null && current != null) {
          final TerminalSession s = current;
          confirmInput(cmd, () -> s.write(cmd + "\n"));
        }
      }
    }
  }

  /**
   * Shows the exact text that will be sent; action runs only on OK, and Cancel does nothing.
   */
  private void confirmInput(String text, Runnable action) {
    new AlertDialog.Builder(this)
        .setTitle("jolz")
        .setMessage(text)
        .setPositiveButton(android.R.string.ok, (d, w) -> action.run())
        .setNegativeButton(android.R.string.cancel, null)
        .show();
  }

  // ---- Menu ----
  @Override public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.main, menu);
    return true;
  }

  @Override public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();
    if (id == R.id.action_new_session) { newSession(); return true; }
    if (id == R.id.action_sessions)    { startActivity(new Intent(this, SessionsActivity.class)); return true; }
    if (id == R.id.action_pkg)         { startActivity(new Intent(this, PackageManagerActivity.class)); return true; }
    if (id == R.id.action_files)       { startActivity(new Intent(this, FileExplorerActivity.class)); return true; }
    if (id == R.id.action_plugins)     { startActivity(new Intent(this, PluginsActivity.class)); return true; }
    if (id == R.id.action_settings)    { startActivity(new Intent(this, SettingsActivity.class)); return true; }
    if (id == R.id.action_help)        { startActivity(new Intent(this, HelpActivity.class)); return true; }
    if (id == R.id.action_about)       { startActivity(new Intent(this, AboutActivity.class)); return true; }
    if (id == R.id.action_paste)       { terminalView.sendPaste(); return true; }
    // Copy and share both read the current session's screen using the view's row and column
    // counts.
    if (id == R.id.action_copy)        { terminalView.copySelection(
        current.getEmulator().buffer().dumpScreen(terminalView.getRows(), terminalView.getCols())); toast("Copied"); return true; }
    if (id == R.id.action_share)       {
      String t = current.getEmulator().buffer().dumpScreen(terminalView.getRows(), terminalView.getCols());
      Intent s = new Intent(Intent.ACTION_SEND); s.setType("text/plain"); s.putExtra(Intent.EXTRA_TEXT, t);
      startActivity(Intent.createChooser(s, "Share"));
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  @Override protected void onDestroy() {
    super.onDestroy();
    if (sessions != null && App.get().prefs().isPersistSessions()) {
      sessions.persist();
    }
  }

  @Override protected void onPause() {
    super.onPause();
    // Persisting here as well as in onDestroy saves state every time the activity leaves the
    // foreground, since onDestroy is not guaranteed to run before the process is killed.
    if (sessions != null && App.get().prefs().isPersistSessions()) {
      sessions.persist();
    }
  }

  @Override public void onBackPressed() {
    // The first press only arms the flag and shows a hint; super.onBackPressed runs only when a
    // second press comes within 2000 ms.
    if (doubleBackToExitPressedOnce) { super.onBackPressed(); return; }
    doubleBackToExitPressedOnce = true;
    toast("Press BACK again to exit");
    handler.postDelayed(() -> doubleBackToExitPressedOnce = false, 2000);
  }

  private void toast(String s) { Toast.makeText(this, s, Toast.LENGTH_SHORT).show(); }
}
