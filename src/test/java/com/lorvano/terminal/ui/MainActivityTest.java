/*
 * Runs the main terminal screen under Robolectric and checks what a user sees: the title bar,
 * shell output rows, extra keys, and built-in and pkg output measured against this machine's /proc
 * files. It also covers long-press and options menus, clipboard paste, pinch zoom, shared-text and
 * shortcut intents, and opening, closing and saving sessions. Private helpers build touch events,
 * long-press the view to get its dialog, pick dialog items, press toolbar entries and check the
 * next started activity. getNextStartedActivity removes the intent it returns, so each
 * assertStarted consumes exactly one start.
 */
package com.lorvano.terminal.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.pm.ShortcutInfoCompat;
import androidx.core.content.pm.ShortcutManagerCompat;

import com.lorvano.terminal.App;
import com.lorvano.terminal.R;
import com.lorvano.terminal.Term;
import com.lorvano.terminal.shell.ShellEnvironment;
import com.lorvano.terminal.terminal.SessionManager;
import com.lorvano.terminal.terminal.TerminalSession;
import com.lorvano.terminal.util.FileUtils;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launchOpensSessionWithTitle() {
        Term t = new Term();
        // The title is the app name, then the session's title, then the session count in brackets.
        assertEquals("jolz - jolz  [1]", t.title());
        t.type("printf '%s\\n' \"$0\"");
        t.assertRow("/system/bin/sh");
        t.type("echo hello");
        t.assertRow("hello");
        // "lsxy" with one character erased by the IME and one by the DEL key runs ls in home.
        InputConnection ic = t.view.onCreateInputConnection(new EditorInfo());
        ic.commitText("lsxy", 1);
        ic.deleteSurroundingText(1, 0);
        ic.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
        ic.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));
        ic.commitText("\n", 1);
        t.assertRow("plugins");
        t.assertRow("usr");
        // The two octal escapes form one UTF-8 character, which the row must show as a single é.
        t.type("printf 'caf\\303\\251\\n'");
        t.assertRow("café");
        // The OSC 0 sequence sets the session title to "work". The split quotes in 'do''ne' make
        // the shell print "done" while the typed command line never contains that word, so only
        // the output row can match.
        t.type("printf '\\033]0;work\\007'; printf 'do''ne\\n'");
        t.assertRow("done");
        // The title is checked only after the pending main-looper work has run.
        Term.idle();
        assertEquals("jolz - work  [1]", t.title());
    }

    @Test
    public void initialCommandRunsInsteadOfTheShell() {
        // This is set before the Term is built, so the session started with it picks up the pref.
        App.get().prefs().putString("initial_command", "printf 'fro''m-init\\n'");
        Term t = new Term();
        t.assertRow("from-init");
    }

    @Test
    public void extraKeysReachTheShell() {
        Term t = new Term();
        // IFS= and -r keep the line exactly as typed, and od -An -tx1 prints its bytes as hex
        // without offsets.
        t.type("printf 'rea''dy\\n'; IFS= read -r k; printf '%s' \"$k\" | od -An -tx1");
        t.assertRow("ready");
        InputConnection ic = t.view.onCreateInputConnection(new EditorInfo());
        key(t, "CTRL");
        ic.commitText("c", 1);
        // Each label must match a button in the extra keys row exactly; ALT is pressed just before
        // the x that follows.
        for (String k : new String[]{"ESC", "UP", "F1", "F6", "F12", "ALT"}) key(t, k);
        ic.commitText("x", 1);
        key(t, "ENTER");
        // These are the expected bytes in key order, spaced as od writes them.
        String hex = "03 1b 1b 5b 41 1b 4f 50 1b 5b 31 37 7e 1b 5b 32 34 7e 1b 78";
        String s = t.waitFor("7e 1b 78");
        // od wraps every 16 bytes and pads with spaces, so newlines are dropped and runs of spaces
        // collapsed before the 20 bytes are matched.
        assertTrue(s, s.replace("\n", "").replaceAll(" +", " ").contains(hex));
    }

    @Test
    public void builtinsAndPkgAnswerWithThisMachinesFigures() throws Exception {
        Term t = new Term();
        TerminalSession s = t.session();
        s.resize(200, 1000); // a tall screen keeps every line of the long outputs in view
        for (String line : new String[]{"jolz-version", "uname -a", "touch-jolz note", "ls-jolz",
                "exit", "pkg help", "sysinfo", "meminfo", "mounts", "ps"}) t.type(line);
        String out = s.getEmulator().buffer().dumpScreen(1000, 200);
        // The first line of /proc/meminfo gives the total in kB. Keeping only its digits and
        // multiplying by 1024 gives bytes, so "MemTotal: 2048 kB" becomes 2097152 before humanSize
        // formats it.
        String memTotal = FileUtils.humanSize(1024 * Long.parseLong(
                Files.readAllLines(new File("/proc/meminfo").toPath()).get(0).replaceAll("\\D", "")));
        // These are the fields of the first mount line; all four must appear in this order on one
        // row of the mounts output.
        String[] mount = Files.readAllLines(new File("/proc/mounts").toPath()).get(0).split(" ");
        // cmdline separates arguments with NUL bytes, which are turned into spaces. The ps row for
        // pid 1 is then matched on at most the first 20 characters, followed by anything.
        String init = new String(Files.readAllBytes(new File("/proc/1/cmdline").toPath()))
                .replace('\0', ' ');
        for (String row : new String[]{q("jolz 1.3.0 (build 130)"),
                q("Linux android " + Build.VERSION.RELEASE + " " + Build.SUPPORTED_ABIS[0] + " jolz"),
                "- 0 B +note", q("use back button to exit"), q("jolz pkg - package manager"),
                q("  help               show this help"),
                q("Cores:     " + Runtime.getRuntime().availableProcessors()),
                q("Mem total: " + memTotal), "MemTotal +" + q(memTotal),
                q(mount[0]) + " +" + q(mount[1]) + " +" + q(mount[2]) + " +" + q(mount[3]),
                "1 +" + q(init.substring(0, Math.min(20, init.length()))) + ".*"}) {
            // (?m) anchors each pattern to a single screen row, and " *$" allows the padding that
            // fills that row. q quotes the literal parts so characters such as ( or | are not read
            // as regex syntax.
            assertTrue(row + "\n" + out, Pattern.compile("(?m)^" + row + " *$").matcher(out).find());
        }
    }

    @Test
    public void touchAndOptionsMenus() {
        Term t = new Term();
        ClipboardManager cb = (ClipboardManager) t.activity.getSystemService(Context.CLIPBOARD_SERVICE);
        t.type("echo shown");
        AlertDialog d = longPress(t);
        List<String> items = new ArrayList<>();
        for (int i = 0; i < d.getListView().getAdapter().getCount(); i++) {
            items.add(d.getListView().getAdapter().getItem(i).toString());
        }
        assertEquals("[Copy all, Copy last line, Paste, New session, Close session, Settings, "
                + "Plugins]", items.toString());
        // The item list above fixes the indexes used in the clicks: 0 copy all, 1 copy last line,
        // 2 paste, 4 close session, 5 settings, 6 plugins.
        click(d, 1);
        assertEquals("shown", clip(cb).trim());
        click(longPress(t), 0);
        assertEquals(t.screen(), clip(cb));
        cb.setPrimaryClip(ClipData.newPlainText("", "echo from-menu\n"));
        click(longPress(t), 2);
        t.assertRow("from-menu");
        click(longPress(t), 5);
        assertStarted(t, SettingsActivity.class);
        click(longPress(t), 6);
        assertStarted(t, PluginsActivity.class);

        cb.setPrimaryClip(ClipData.newPlainText("", "echo from-tap\n"));
        long now = SystemClock.uptimeMillis();
        // These are two 50 ms taps, 100 ms apart, at the same x; the row check after them expects
        // this double tap to paste the clipboard.
        for (long dt : new long[]{0, 100}) {
            t.view.onTouchEvent(touch(now + dt, MotionEvent.ACTION_DOWN, 50));
            t.view.onTouchEvent(touch(now + dt + 50, MotionEvent.ACTION_UP, 50));
        }
        t.assertRow("from-tap");

        cb.setPrimaryClip(ClipData.newPlainText("", "echo from-option\n"));
        menu(t, R.id.action_paste);
        t.assertRow("from-option");
        menu(t, R.id.action_copy);
        assertEquals(t.screen(), clip(cb));
        menu(t, R.id.action_share);
        Intent chooser = shadowOf(t.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(t.screen(), share.getStringExtra(Intent.EXTRA_TEXT));
        // Menu ids and expected screens are paired by index.
        int[] ids = {R.id.action_sessions, R.id.action_pkg, R.id.action_files, R.id.action_plugins,
                R.id.action_settings, R.id.action_help, R.id.action_about};
        Class<?>[] screens = {SessionsActivity.class, PackageManagerActivity.class,
                FileExplorerActivity.class, PluginsActivity.class, SettingsActivity.class,
                HelpActivity.class, AboutActivity.class};
        for (int i = 0; i < ids.length; i++) {
            menu(t, ids[i]);
            assertStarted(t, screens[i]);
        }

        // Pinch out: the span grows from 200 to 400 (the scale starts) to 600 (x1.5).
        now = SystemClock.uptimeMillis();
        t.view.onTouchEvent(touch(now, MotionEvent.ACTION_DOWN, 100));
        // The action carries pointer index 1 shifted by 8 bits, the MotionEvent pointer index
        // shift, so this marks the second finger going down.
        t.view.onTouchEvent(touch(now, MotionEvent.ACTION_POINTER_DOWN | (1 << 8), 100, 300));
        t.view.onTouchEvent(touch(now + 20, MotionEvent.ACTION_MOVE, 0, 400));
        t.view.onTouchEvent(touch(now + 40, MotionEvent.ACTION_MOVE, -100, 500));
        t.view.onTouchEvent(touch(now + 60, MotionEvent.ACTION_POINTER_UP | (1 << 8), -100, 500));
        t.view.onTouchEvent(touch(now + 60, MotionEvent.ACTION_UP, -100));
        assertEquals(21, App.get().prefs().getFontSize());
    }

    @Test
    public void sharedTextAndLinksAskFirst() {
        Term t = new Term();
        t.controller.newIntent(new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "echo shared"));
        Term.idle();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("echo shared", message(d));
        // The shared text must not run before the dialog's positive button is pressed.
        assertFalse(t.screen().contains("shared"));
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        t.assertRow("shared");

        List<String> links = new ArrayList<>();
        Intent sysinfo = null;
        // Collects every dynamic shortcut's data URI and keeps the intent of the cmd_sysinfo
        // shortcut for the restart below.
        for (ShortcutInfoCompat sc : ShortcutManagerCompat.getDynamicShortcuts(t.activity)) {
            links.add(sc.getIntent().getDataString());
            if (sc.getId().equals("cmd_sysinfo")) sysinfo = sc.getIntent();
        }
        assertTrue(links.toString(),
                links.containsAll(List.of("jolz://sysinfo", "jolz://meminfo", "jolz://ps")));
        // The shortcut starts the app afresh.
        t.controller.pause().stop().destroy();
        // A new Term is started with the shortcut intent, which asks with the command name before
        // running it.
        Term t2 = new Term(sysinfo);
        d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("sysinfo", message(d));
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        t2.assertRow("Cores:     " + Runtime.getRuntime().availableProcessors());
    }

    @Test
    public void sessionsOpenCloseAndPersist() throws Exception {
        Term t = new Term();
        TerminalSession first = t.session();
        // The title change arrives a second later, after the second session is already in front.
        t.type("sleep 1; printf '\\033]0;bg\\007'");
        menu(t, R.id.action_new_session);
        assertNotSame(first, t.session());
        assertEquals("jolz - jolz  [2]", t.title());
        // The title set in the background session leaves the title bar alone.
        long end = System.currentTimeMillis() + 10_000;
        while (!first.getTitle().equals("bg") && System.currentTimeMillis() < end) Thread.sleep(20);
        Term.idle();
        assertEquals("jolz - jolz  [2]", t.title());

        // Item 4 is Close session. Closing the front session brings back the first one, now
        // showing its bg title and a count of 1.
        click(longPress(t), 4);
        assertSame(first, t.session());
        assertEquals("jolz - bg  [1]", t.title());
        t.type("printf 'sti''ll\\n'");
        t.assertRow("still");

        // Closing the only session leaves a new session in its place rather than none.
        click(longPress(t), 4);
        assertNotNull(t.session());
        assertNotSame(first, t.session());
        assertEquals("jolz - jolz  [1]", t.title());
        t.type("printf 'fre''sh\\n'");
        t.assertRow("fresh");

        // The saved list is read after pause; it must hold just the open session, with home as its
        // directory.
        t.controller.pause();
        List<SessionManager.SavedSession> saved = new SessionManager(t.activity).loadSaved();
        assertEquals(1, saved.size());
        assertEquals(t.session().getId(), saved.get(0).id);
        assertEquals(ShellEnvironment.homeDir().getAbsolutePath(), saved.get(0).cwd);
    }

    /**
     * Escapes s so that it matches literally inside a regex.
     */
    private static String q(String s) {
        return Pattern.quote(s);
    }

    /**
     * Clicks the first extra key whose label equals the text exactly, and fails the test when no
     * key matches.
     */
    private static void key(Term t, String label) {
        ViewGroup row = t.activity.findViewById(R.id.extra_keys_row);
        for (int i = 0; i < row.getChildCount(); i++) {
            TextView k = (TextView) row.getChildAt(i);
            if (k.getText().toString().equals(label)) { k.performClick(); return; }
        }
        throw new AssertionError("no key " + label);
    }

    /**
     * Asserts that the toolbar handled the id, then runs the posted main-looper work so its
     * effects can be checked.
     */
    private static void menu(Term t, int id) {
        Toolbar bar = t.activity.findViewById(R.id.toolbar);
        assertTrue(bar.getMenu().performIdentifierAction(id, 0));
        Term.idle();
    }

    /**
     * Holds a finger down 100 ms past the long-press timeout by advancing the main looper, then
     * lifts it. Callers treat the newest dialog it returns as the context menu.
     */
    private static AlertDialog longPress(Term t) {
        long now = SystemClock.uptimeMillis();
        t.view.onTouchEvent(touch(now, MotionEvent.ACTION_DOWN, 50));
        shadowOf(Looper.getMainLooper()).idleFor(
                Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
        t.view.onTouchEvent(touch(SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 50));
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Clicks the list row at item, using it as both position and id, then runs the work that
     * follows.
     */
    private static void click(AlertDialog d, int item) {
        assertTrue(d.isShowing());
        d.getListView().performItemClick(null, item, item);
        Term.idle();
    }

    private static String message(AlertDialog d) {
        return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * Returns the text of the first item in the primary clip.
     */
    private static String clip(ClipboardManager cb) {
        return cb.getPrimaryClip().getItemAt(0).getText().toString();
    }

    /**
     * Consumes the next started intent and checks its target class.
     */
    private static void assertStarted(Term t, Class<?> screen) {
        assertEquals(screen.getName(),
                shadowOf(t.activity).getNextStartedActivity().getComponent().getClassName());
    }

    /** A touch event with one pointer per x, all at y 100. */
    private static MotionEvent touch(long time, int action, float... xs) {
        // Pointer ids are 0 to n-1 in the order of xs. Callers fold the pointer index into
        // POINTER_DOWN and POINTER_UP themselves.
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[xs.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xs.length];
        for (int i = 0; i < xs.length; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xs[i];
            coords[i].y = 100;
        }
        // metaState, buttonState, deviceId, edgeFlags and flags are 0, both precisions are 1, and
        // the source is the touchscreen.
        return MotionEvent.obtain(time, time, action, xs.length, props, coords, 0, 0, 1, 1, 0, 0,
                InputDevice.SOURCE_TOUCHSCREEN, 0);
    }
}
