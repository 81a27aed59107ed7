/*
 * Opens the app's secondary screens under Robolectric and checks their behaviour end to end. It
 * covers menu navigation, settings that write prefs a new terminal then uses, light and dark
 * themes, plugin toggles written to plugin.json, the sessions list, help and about text, and the
 * file browser's order and back navigation. Helpers walk view trees for TextViews by contained
 * text and start each screen from the exact intent the menu fired.
 */
package com.lorvano.terminal.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;

import com.lorvano.terminal.App;
import com.lorvano.terminal.R;
import com.lorvano.terminal.Term;
import com.lorvano.terminal.shell.ShellEnvironment;
import com.lorvano.terminal.util.FileUtils;
import com.lorvano.terminal.util.PrefUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    @Test
    public void optionsMenuOpensEachScreen() {
        Term t = new Term();
        int[] ids = {R.id.action_sessions, R.id.action_pkg, R.id.action_files,
                R.id.action_plugins, R.id.action_settings, R.id.action_help, R.id.action_about};
        Class<?>[] screens = {SessionsActivity.class, PackageManagerActivity.class,
                FileExplorerActivity.class, PluginsActivity.class, SettingsActivity.class,
                HelpActivity.class, AboutActivity.class};
        for (int i = 0; i < ids.length; i++) {
            // Each screen must get through setup without finishing itself.
            assertFalse(open(t, ids[i], screens[i].asSubclass(Activity.class)).isFinishing());
        }
    }

    @Test
    public void settingsReachPrefsAndTerminal() {
        PrefUtils prefs = App.get().prefs();
        ActivityController<SettingsActivity> c =
                Robolectric.buildActivity(SettingsActivity.class).setup();
        View root = c.get().getWindow().getDecorView();
        // Settings views are found by their pref key tags; clicking the extra keys toggle turns
        // that option off.
        root.findViewWithTag(PrefUtils.KEY_EXTRA_KEYS).performClick();
        assertFalse(prefs.isExtraKeysEnabled());

        // The initial command and a blank shell path typed here are saved along with the size
        // passes below, and the blank path must read back as /system/bin/sh.
        EditText size = root.findViewWithTag(PrefUtils.KEY_FONT_SIZE);
        ((EditText) root.findViewWithTag(PrefUtils.KEY_INITIAL_COMMAND))
                .setText("echo from-settings");
        ((EditText) root.findViewWithTag(PrefUtils.KEY_SHELL_PATH)).setText(" ");
        // Each value is saved through pause and resume. An empty size or a zero size must leave
        // the 18 set by the first pass.
        String[] sizes = {"18", "", "0"};
        for (String s : sizes) {
            size.setText(s);
            c.pause().resume();
            assertEquals("font size after \"" + s + "\"", 18, prefs.getFontSize());
        }
        assertEquals("echo from-settings", prefs.getInitialCommand());
        assertEquals("/system/bin/sh", prefs.getShellPath());

        Term t = new Term();
        // A terminal opened after these changes hides the extra keys and runs the saved initial
        // command.
        assertEquals(View.GONE, t.activity.findViewById(R.id.extra_keys_scroll).getVisibility());
        String screen = t.waitFor("from-settings");
        assertTrue(screen, screen.contains("from-settings"));
    }

    @Test
    public void themeFollowsTheModeAndToolbarTitlesStayLight() throws Exception {
        // AppCompat's static list of live activities outlasts Robolectric's reset, and a mode
        // change would recreate those of earlier tests too; Robolectric can't recreate two at once.
        Field live = AppCompatDelegate.class.getDeclaredField("sActivityDelegates");
        live.setAccessible(true);
        ((Collection<?>) live.get(null)).clear();
        int[] primary = new int[2];
        String[] modes = {"Light", "Dark"};
        // Index 0 selects Light and index 1 selects Dark; the settings screen is destroyed only
        // after that mode's Term exists.
        for (int i = 0; i < 2; i++) {
            ActivityController<SettingsActivity> settings =
                    Robolectric.buildActivity(SettingsActivity.class).setup();
            find(settings.get().getWindow().getDecorView(), modes[i]).performClick();
            Term t = new Term();
            settings.pause().stop().destroy();
            // Reads textColorPrimary from the resolved theme as a color, then recycles the array.
            TypedArray a = t.activity.obtainStyledAttributes(new int[]{android.R.attr.textColorPrimary});
            primary[i] = a.getColor(0, 0);
            a.recycle();
            Toolbar bar = t.activity.findViewById(R.id.toolbar);
            // The title's own TextView is found by its text, and in both modes its color must be
            // light, with luminance above 0.5.
            int title = find(bar, bar.getTitle().toString()).getCurrentTextColor();
            assertTrue(modes[i] + " title " + Integer.toHexString(title), Color.luminance(title) > 0.5f);
            t.controller.pause().stop().destroy();
        }
        // Light mode must give dark primary text and dark mode light primary text.
        assertTrue(Color.luminance(primary[0]) < 0.5f && Color.luminance(primary[1]) > 0.5f);
    }

    @Test
    public void pluginsScreenListsAndToggles() throws Exception {
        Term.idle();
        for (String id : new String[]{"alpha", "beta"}) {
            File dir = new File(App.get().getCacheDir(), id);
            // These are minimal command-type manifests, written to the cache and installed from
            // there.
            FileUtils.writeText(new File(dir, "plugin.json"),
                    "{\"id\":\"" + id + "\",\"name\":\"" + id + "-plugin\",\"type\":\"command\"}");
            App.get().plugins().install(dir);
        }
        Activity a = Robolectric.buildActivity(PluginsActivity.class).setup().get();
        View root = a.getWindow().getDecorView();
        TextView beta = find(root, "beta-plugin");
        assertNotNull(find(root, "alpha-plugin"));
        // Each row ends with a status line, and clicking a row toggles that status.
        assertTrue(beta.getText().toString().endsWith("\nenabled"));
        beta.performClick();
        // This is the installed copy, where the toggle writes its state.
        File json = new File(App.get().plugins().installedDir(), "beta/plugin.json");
        // Each optBoolean default is the opposite of the expected value, so the key must actually
        // be written for this check and the later one to pass.
        assertFalse(new JSONObject(FileUtils.readText(json)).optBoolean("enabled", true));
        // Rows are looked up again after the click, and only beta's row may change.
        assertTrue(find(root, "beta-plugin").getText().toString().endsWith("\ndisabled"));
        assertTrue(find(root, "alpha-plugin").getText().toString().endsWith("\nenabled"));
        find(root, "beta-plugin").performClick();
        assertTrue(new JSONObject(FileUtils.readText(json)).optBoolean("enabled", false));
    }

    @Test
    public void sessionsScreenListsOpenSessions() {
        Term t = new Term();
        assertTrue(menu(t).performIdentifierAction(R.id.action_new_session, 0));
        // The second session is opened and the activity paused before the sessions screen is
        // shown; both sessions sit in home.
        t.controller.pause();
        Activity a = open(t, R.id.action_sessions, SessionsActivity.class);
        String home = ShellEnvironment.homeDir().getAbsolutePath();
        int rows = 0;
        for (TextView v : texts(a.getWindow().getDecorView())) {
            // Session rows end with a newline followed by the working directory.
            if (v.getText().toString().endsWith("\n" + home)) rows++;
        }
        assertEquals(2, rows);
    }

    @Test
    public void helpAndAboutShowTheirText() {
        Activity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertNotNull(find(about.getWindow().getDecorView(), "Version 1.3.0"));
        Activity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
        TextView text = help.findViewById(R.id.help_text);
        assertTrue(text.getText().toString().contains("pkg install <name>"));
    }

    @Test
    public void filesOpensAtHomeFoldersFirstAndBackClimbs() throws Exception {
        File home = ShellEnvironment.homeDir();
        FileUtils.writeText(new File(home, "aaa.txt"), "x");
        // Writing zdir/inner.txt gives a folder zdir holding one file.
        FileUtils.writeText(new File(home, "zdir/inner.txt"), "y");
        FileExplorerActivity a = Robolectric.buildActivity(FileExplorerActivity.class).setup().get();
        TextView path = a.findViewById(R.id.path_view);
        assertEquals(home.getAbsolutePath(), path.getText().toString());
        List<String> names = names(a);
        assertEquals("..", names.get(0));
        // Folders sort before files, even though zdir comes after aaa.txt by name.
        assertTrue(names.toString(), names.indexOf("zdir") < names.indexOf("aaa.txt"));

        ViewGroup list = a.findViewById(R.id.file_list);
        list.getChildAt(names.indexOf("zdir")).performClick();
        assertEquals(new File(home, "zdir").getAbsolutePath(), path.getText().toString());
        assertEquals("[.., inner.txt]", names(a).toString());
        // Back first climbs to the parent folder; only at home does it finish the activity.
        a.onBackPressed();
        assertEquals(home.getAbsolutePath(), path.getText().toString());
        assertFalse(a.isFinishing());
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    /**
     * Runs pending main-looper work first, then returns the toolbar's menu.
     */
    private static Menu menu(Term t) {
        Term.idle();
        return ((Toolbar) t.activity.findViewById(R.id.toolbar)).getMenu();
    }

    /** Taps an options-menu entry and opens the screen it starts, as the user then sees it. */
    private static <T extends Activity> T open(Term t, int id, Class<T> screen) {
        // Fails unless the menu handled id and the next started intent targets screen, then builds
        // that screen from the same intent.
        assertTrue(menu(t).performIdentifierAction(id, 0));
        Intent next = shadowOf(t.activity).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(screen, next).setup().get();
    }

    private static List<String> names(FileExplorerActivity a) {
        ViewGroup list = a.findViewById(R.id.file_list);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // The name is the second child of each row.
            out.add(((TextView) ((ViewGroup) list.getChildAt(i)).getChildAt(1)).getText().toString());
        }
        return out;
    }

    private static TextView find(View root, String text) {
        // Searches depth first and returns the first substring match, so "Version 1.3.0" can match
        // a longer label; returns null when nothing matches.
        for (TextView v : texts(root)) if (v.getText().toString().contains(text)) return v;
        return null;
    }

    private static List<TextView> texts(View v) {
        // Builds a pre-order list of the view itself and every TextView below it.
        List<TextView> out = new ArrayList<>();
        if (v instanceof TextView) out.add((TextView) v);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) out.addAll(texts(g.getChildAt(i)));
        }
        return out;
    }
}
