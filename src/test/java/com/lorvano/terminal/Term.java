package com.lorvano.terminal;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.lorvano.terminal.terminal.TerminalSession;
import com.lorvano.terminal.terminal.TerminalView;
import com.lorvano.terminal.ui.MainActivity;

import java.lang.reflect.Field;
import java.util.regex.Pattern;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Test helper: launches MainActivity as the launcher does, types through TerminalView's input
 * connection and reads the terminal screen.
 */
public final class Term {

    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;
    public final TerminalView view;

    public Term() {
        this(null);
    }

    /** Launches MainActivity with intent (a share, a jolz:// link), or as the launcher does. */
    public Term(Intent intent) {
        // On a device the App's deferred start runs before the first activity.
        idle();
        Context ctx = RuntimeEnvironment.getApplication();
        Intent launch = intent != null ? intent
                : ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
        controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        activity = controller.get();
        view = activity.findViewById(R.id.terminal_view);
        idle();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types a line and presses Enter, as the soft keyboard does. */
    public Term type(String line) {
        InputConnection ic = view.onCreateInputConnection(new EditorInfo());
        ic.commitText(line, 1);
        ic.commitText("\n", 1);
        idle();
        return this;
    }

    /** The session on screen (TerminalView keeps it private). */
    public TerminalSession session() {
        try {
            Field f = TerminalView.class.getDeclaredField("session");
            f.setAccessible(true);
            return (TerminalSession) f.get(view);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    public String screen() {
        TerminalSession s = session();
        return s == null ? "" : s.getEmulator().buffer().dumpScreen(view.getRows(), view.getCols());
    }

    /** The title bar's text. */
    public String title() {
        return ((TextView) activity.findViewById(R.id.title_bar)).getText().toString();
    }

    /** Waits until the screen has stayed the same for half a second (10 s at most). */
    public void settle() {
        long end = System.currentTimeMillis() + 10_000, still = System.currentTimeMillis();
        String last = screen();
        while (System.currentTimeMillis() - still < 500 && System.currentTimeMillis() < end) {
            try { Thread.sleep(20); } catch (InterruptedException e) { break; }
            idle();
            String s = screen();
            if (!s.equals(last)) { last = s; still = System.currentTimeMillis(); }
        }
    }

    /** Waits up to 10 s for the screen to show text; returns the screen. */
    public String waitFor(String text) {
        long end = System.currentTimeMillis() + 10_000;
        String s = screen();
        while (!s.contains(text) && System.currentTimeMillis() < end) {
            try { Thread.sleep(20); } catch (InterruptedException e) { break; }
            idle();
            s = screen();
        }
        return s;
    }

    /** Waits up to 10 s for a screen row reading text from column 0; fails with the screen if none. */
    public void assertRow(String text) {
        Pattern row = Pattern.compile("(?m)^" + Pattern.quote(text) + " *$");
        long end = System.currentTimeMillis() + 10_000;
        while (!row.matcher(screen()).find()) {
            if (System.currentTimeMillis() > end) throw new AssertionError(text + "\n" + screen());
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
            idle();
        }
    }
}
