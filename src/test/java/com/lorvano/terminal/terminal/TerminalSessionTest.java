/*
 * Drives a terminal session through the Term helper and its view's input connection, then checks
 * the rows and screen text the shell writes back. The tests cover line editing of UTF-8 text,
 * Ctrl+H from a hardware keyboard, the cursor blink timer, and resizing narrower and back. The
 * last test checks which of pkg, the built-ins, a plugin command and the shell answers a command
 * name.
 */
package com.lorvano.terminal.terminal;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import com.lorvano.terminal.Term;
import com.lorvano.terminal.shell.ShellEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class TerminalSessionTest {

    @Test
    public void editsTheLineLikeATty() {
        Term t = new Term();
        InputConnection ic = t.view.onCreateInputConnection(new EditorInfo());
        // DEL and BS each take a whole UTF-8 character off the line.
        ic.commitText("echo caf\u00e9", 1);
        // "echo café" loses é to the IME delete, and "e xé" then makes "echo cafe xé". The raw BS
        // byte drops é again and "y\n" ends the line, so the echo row reads "echo cafe xy" and the
        // output reads "cafe xy".
        ic.deleteSurroundingText(1, 0);
        ic.commitText("e x\u00e9", 1);
        t.session().write(new byte[]{8});
        ic.commitText("y\n", 1);
        t.assertRow("echo cafe xy");
        t.assertRow("cafe xy");
        // Ctrl+H on a hardware keyboard is BS as well.
        ic.commitText("echo ab", 1);
        // Ctrl+H removes the b, so "echo ac" runs and prints "ac".
        ic.sendKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_H, 0,
                KeyEvent.META_CTRL_ON));
        ic.commitText("c\n", 1);
        t.assertRow("ac");
        // DEL on an empty line leaves the program's output alone.
        t.type("printf abc");
        t.assertRow("abc");
        // printf leaves no newline, so the input line is empty here and the DEL must not reach
        // back into "abc"; the next command's echo lands right after it on the same row.
        ic.deleteSurroundingText(1, 0);
        t.type("echo x");
        t.assertRow("abcecho x");
        // A CR LF pair ends one line; lines after the first in one write run too.
        ic.commitText("echo one\r\necho two\r\n", 1);
        t.assertRow("two");
        String s = t.screen();
        // Screen rows are padded with spaces to the width, hence the " *" before each newline.
        assertTrue(s, s.matches("(?s).*\necho one *\none *\necho two *\ntwo *\n.*"));
    }

    @Test
    public void cursorBlinkAsksForItsNextFrame() {
        Term t = new Term();
        Canvas c = new Canvas(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        t.view.draw(c);   // toggles the cursor
        Term.idle();
        t.view.draw(c);   // too soon to toggle
        // Advancing the main looper by 600 ms lets the blink timer run, after which the view must
        // want another draw.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertTrue(t.view.isDirty());
    }

    @Test
    public void narrowerThenWiderKeepsTheText() {
        Term t = new Term();
        String wide = "0123456789".repeat(5);
        t.type("echo " + wide);
        t.assertRow(wide);
        // as a pinch out and back in resizes the session
        t.session().resize(30, 24);
        t.session().resize(80, 24);
        // After the pass at 30 columns, the first 30 characters of the line must still be on
        // screen at 80 columns.
        t.assertRow(wide.substring(0, 30));
        t.type("echo " + wide);
        t.assertRow(wide);
    }

    @Test
    public void pkgThenBuiltinsThenPluginsThenShell() throws Exception {
        // The plugin is placed as already installed under home before the Term starts.
        File dir = new File(ShellEnvironment.homeDir(), "plugins/installed/cmds");
        dir.mkdirs();
        JSONArray cmds = new JSONArray();
        for (String[] c : new String[][]{{"pkg", "printf plugin"}, {"whoami", "printf plugin"},
                {"id", "printf plugin-id"}}) {
            cmds.put(new JSONObject().put("name", c[0]).put("exec", c[1]));
        }
        JSONObject manifest = new JSONObject().put("id", "cmds").put("type", "command")
                .put("permissions", new JSONArray().put("shell"))
                .put("mainClass", new JSONObject().put("commands", cmds).toString());
        Files.write(new File(dir, "plugin.json").toPath(), manifest.toString().getBytes("UTF-8"));
        Term t = new Term();
        for (String line : new String[]{"pkg version", "whoami", "id", "printf 'sh''ell\\n'"}) {
            t.type(line);
        }
        // The plugin also defines pkg and whoami, but these rows expect the built-in answers. id
        // has no built-in, so the plugin prints it, and the quoted printf falls through to the
        // shell.
        t.assertRow("jolz-pkg 1.0.0 (alpha x beta | example group)");
        t.assertRow("jolz");
        t.assertRow("plugin-id");
        t.assertRow("shell");
    }
}
