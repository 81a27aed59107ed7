/*
 * Opens the package screen through the main activity's menu and drives it against a Repo holding
 * three packages. It types pkg lines into the input and presses the screen's buttons. act runs
 * each step and waits for a marker in the output that step adds, and rows reads the results list.
 * The repo is built inside the test and stopped after it.
 */
package com.lorvano.terminal.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lorvano.terminal.R;
import com.lorvano.terminal.Term;
import com.lorvano.terminal.pkg.PkgCommandTest.Repo;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PackageManagerActivityTest {

    private Repo repo;
    private PackageManagerActivity activity;

    @After
    public void tearDown() {
        repo.stop();
    }

    /** Runs an action and waits up to 10 s for done in the output it adds; returns that output. */
    private String act(Runnable action, String done) {
        TextView out = activity.findViewById(R.id.pkg_output);
        // Remembers the current length so that only text added by this action is searched.
        int from = out.length();
        action.run();
        long end = System.currentTimeMillis() + 10_000;
        String s;
        do {
            Term.idle();
            s = out.getText().toString().substring(from);
            // An empty done is always contained, so such calls return after one pass of posted
            // work.
            if (s.contains(done)) return s;
            // An interrupt ends the wait, and the call then fails with whatever text was gathered.
            try { Thread.sleep(20); } catch (InterruptedException e) { break; }
        } while (System.currentTimeMillis() < end);
        throw new AssertionError("no \"" + done + "\" in:\n" + s);
    }

    private Runnable enter(String line) {
        return () -> {
            EditText input = activity.findViewById(R.id.pkg_input);
            input.setText(line);
            // IME_ACTION_GO submits the line as the keyboard's Go key would.
            input.onEditorAction(EditorInfo.IME_ACTION_GO);
        };
    }

    private Runnable click(int id) {
        return () -> activity.findViewById(id).performClick();
    }

    /** The results list's rows, laid out as the screen shows them. */
    private String rows() {
        RecyclerView list = activity.findViewById(R.id.pkg_results);
        Term.idle();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            sb.append(((TextView) list.getChildAt(i)).getText()).append('\n');
        }
        // The count comes from the adapter, so it can exceed the number of rows laid out as
        // children.
        return list.getAdapter().getItemCount() + ":\n" + sb;
    }

    @Test
    public void buttonsAndInputLineRunPackageJobs() throws Exception {
        // hello names hello-lib in its third argument; the install check below expects hello-lib
        // to be installed before hello.
        repo = new Repo().add("hello-lib", "1.0", null, "lib/libhello.so")
                .add("hello", "1.0", "hello-lib", "bin/hello").add("motd", "1.0", null, "x");
        MainActivity main = new Term().activity;
        shadowOf(main).clickMenuItem(R.id.action_pkg);
        activity = Robolectric.buildActivity(PackageManagerActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        act(enter("pkg mirror add " + repo.url + " local"), "mirror added");
        act(enter("pkg mirror select " + repo.url), "mirror selected");
        // An unknown mirror subcommand must end with exit 1 and never report exit 0.
        String out = act(enter("pkg mirror bogus"), "[exit 1]");
        assertFalse(out, out.contains("[exit 0]"));

        act(click(R.id.btn_update), "[ok] Index updated");
        act(click(R.id.btn_list), "");
        assertTrue(rows(), rows().startsWith("3:"));
        act(enter("search motd"), "");
        assertEquals("1:\n    motd 1.0\n    the motd tool\n", rows());

        out = act(enter("pkg install hello"), "[ok] Installed hello");
        assertTrue(out, out.indexOf("hello-lib 1.0 installed") < out.indexOf("hello 1.0 installed"));
        act(click(R.id.btn_installed), "");
        String rows = rows();
        assertTrue(rows, rows.startsWith("2:") && rows.contains("[i] hello 1.0"));

        // After the index update, the newer hello in the repo is what the upgrade must install.
        repo.add("hello", "1.1", "hello-lib", "bin/hello");
        act(click(R.id.btn_update), "[ok] Index updated");
        out = act(click(R.id.btn_upgrade), "[ok] Upgrade complete");
        assertTrue(out, out.contains("hello 1.1 installed"));

        act(click(R.id.btn_clean), "cache cleaned");
        out = act(click(R.id.btn_stats), "Cache: ");
        // After the clean, the cache shows 0 B, with two packages installed out of three
        // available.
        assertTrue(out, out.contains("Arch: arm\nInstalled: 2\nAvailable: 3\nCache: 0 B"));
    }
}
