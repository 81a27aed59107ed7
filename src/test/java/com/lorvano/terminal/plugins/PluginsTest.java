/*
 * Exercises the plugin system end to end under Robolectric. The static helpers build a plugin
 * folder from a plugin.json manifest plus optional data files, and can pack it into a zip. Tests
 * either write such folders straight into the app's installed directory before a Term starts, or
 * hand them to PluginManager.install. Each test then drives a Term, reads manifests back from
 * disk, reads private fields by reflection, or calls the per-type plugin objects returned by
 * PluginManager.get. The manifest, command and plugin helpers are public so SystemTest builds its
 * plugins the same way.
 */
package com.lorvano.terminal.plugins;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static java.nio.file.StandardCopyOption.REPLACE_EXISTING;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import com.lorvano.terminal.App;
import com.lorvano.terminal.Term;
import com.lorvano.terminal.plugins.api.AndroidApiPlugin;
import com.lorvano.terminal.plugins.api.HookPlugin;
import com.lorvano.terminal.plugins.api.KeyBindPlugin;
import com.lorvano.terminal.plugins.api.SchedulerPlugin;
import com.lorvano.terminal.plugins.theme.FontPlugin;
import com.lorvano.terminal.terminal.TerminalView;
import com.lorvano.terminal.util.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.DayOfWeek;
import java.time.Duration;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Robolectric supplies the Android classes used here, such as Canvas, KeyEvent and
 * InputConnection.
 */
@RunWith(RobolectricTestRunner.class)
public class PluginsTest {

    /**
     * Fresh for each test and removed afterwards; it holds source folders before install, kept
     * apart from the installed directory.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /** A plugin.json with id, name (= id), type and permissions. */
    public static JSONObject manifest(String id, String type, String... perms) throws Exception {
        // The display name is just the id, and an empty perms list still yields an empty
        // permissions array.
        return new JSONObject().put("id", id).put("name", id).put("type", type)
                .put("permissions", new JSONArray(Arrays.asList(perms)));
    }

    /** A command plugin whose command name runs exec in the shell. */
    public static JSONObject command(String id, String name, String exec, String... perms)
            throws Exception {
        JSONObject cmd = new JSONObject().put("name", name).put("exec", exec);
        // mainClass holds the commands object as a JSON string, not a nested object, with one
        // entry; command("greet", "greet", "echo hi", "SHELL") gives mainClass
        // {"commands":[{"name":"greet","exec":"echo hi"}]} as text.
        return manifest(id, Plugin.TYPE_COMMAND, perms).put("mainClass",
                new JSONObject().put("commands", new JSONArray().put(cmd)).toString());
    }

    /** Lays the folder parent/<id> with plugin.json and data files given as name, text pairs. */
    public static File plugin(File parent, JSONObject manifest, String... data) throws Exception {
        // The folder is named after the manifest id whatever the caller holds; the hello case
        // below renames it afterwards to test a package named apart from its id.
        File dir = new File(parent, manifest.getString("id"));
        assertTrue(FileUtils.writeText(new File(dir, "plugin.json"), manifest.toString()));
        // data holds name, text pairs at even and odd indexes, and an odd count throws
        // ArrayIndexOutOfBoundsException on the missing text; "theme.json" lands at
        // <id>/data/theme.json.
        for (int i = 0; i < data.length; i += 2)
            assertTrue(FileUtils.writeText(new File(dir, "data/" + data[i]), data[i + 1]));
        return dir;
    }

    /** Packs a plugin folder into <id>.zip beside it. */
    static File zip(File dir) throws IOException {
        // The zip is named after the folder, not the manifest id, and written into the folder's
        // parent.
        File zip = new File(dir.getParentFile(), dir.getName() + ".zip");
        Path root = dir.toPath();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
             Stream<Path> files = Files.walk(root)) {
            // The stream is turned into an Iterable so the loop body may throw the IOException of
            // Files.copy, which a forEach lambda could not; only regular files get entries, so the
            // archive root holds plugin.json and data/ directly with no directory entries.
            for (Path p : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                // Entry names use '/' as zip requires, even where the platform separator is a
                // backslash.
                out.putNextEntry(new ZipEntry(root.relativize(p).toString().replace('\\', '/')));
                Files.copy(p, out);
            }
        }
        return zip;
    }

    private static File installed() {
        // One folder per plugin id under the app's files directory.
        return new File(App.get().getFilesDir(), "plugins/installed");
    }

    @Test
    public void installedPluginsLoadAtStartAndTheirCommandsRunInTheTerminal() throws Exception {
        // Written to disk before any Term exists, so these reach the terminal only by being loaded
        // at start; hush is disabled in its manifest and nosh declares no permissions.
        plugin(installed(), command("greet", "greet", "echo hi from", "SHELL"));
        plugin(installed(), command("hush", "hush", "echo hushed", "SHELL").put("enabled", false));
        plugin(installed(), command("nosh", "nosh", "echo no"));
        Term t = new Term();
        // The typed argument is expected after the exec text, so "greet jolz" prints "hi from
        // jolz".
        String s = t.type("greet jolz").waitFor("hi from jolz");
        assertTrue(s, s.contains("hi from jolz"));
        // Without the SHELL permission the command is refused, not run.
        s = t.type("nosh").waitFor("lacks permission SHELL");
        assertTrue(s, s.contains("plugin nosh lacks permission SHELL"));
        // A disabled plugin's command is not taken: the line goes to the shell.
        s = t.type("hush").waitFor("hush: not found");
        assertTrue(s, s.contains("hush: not found"));
        assertFalse(s, s.contains("hushed"));
    }

    @Test
    public void enableDisableReinstallAndUninstallKeepTheManifest() throws Exception {
        Term t = new Term();
        PluginManager pm = App.get().plugins();
        File src = tmp.newFolder("src");
        // The provides array is there only to show that disabling rewrites the manifest without
        // dropping unrelated fields.
        pm.install(plugin(src, command("greet", "greet", "echo one-out", "SHELL").put("provides", new JSONArray().put("hi"))));
        assertTrue(t.type("greet").waitFor("one-out").contains("one-out"));
        File json = new File(installed(), "greet/plugin.json");

        pm.disable("greet");
        assertFalse(new JSONObject(FileUtils.readText(json)).getBoolean("enabled"));
        assertEquals("[\"hi\"]", new JSONObject(FileUtils.readText(json)).getJSONArray("provides").toString());
        assertTrue(t.type("greet").waitFor("greet: not found").contains("greet: not found"));
        pm.enable("greet");
        assertTrue(new JSONObject(FileUtils.readText(json)).getBoolean("enabled"));
        // Enabling an already enabled plugin must not register it a second time.
        pm.enable("greet");
        assertEquals(1, pm.byType(Plugin.TYPE_COMMAND).size());

        // A new version installed over the old one replaces it.
        File v2 = plugin(tmp.newFolder("v2"), command("greet", "greet", "echo two-out", "SHELL"));
        // Same id as the installed greet, so the zip replaces it instead of adding a second
        // plugin.
        pm.install(zip(v2));
        String s = t.type("greet").waitFor("two-out");
        assertTrue(s, s.contains("two-out"));

        pm.uninstall("greet");
        assertFalse(new File(installed(), "greet").exists());
        assertTrue(pm.listInstalled().isEmpty());
        assertNull(pm.get("greet"));

        // A package named apart from its id goes under its id; a disabled one is not loaded.
        File hello = new File(src, "hello-1.1");
        // renameTo reports failure with false, hence the assert; the folder is now hello-1.1 while
        // the manifest id stays hello.
        assertTrue(plugin(src, command("hello", "hello", "echo hi").put("enabled", false)).renameTo(hello));
        pm.install(hello);
        assertNull(pm.get("hello"));
        pm.uninstall("hello");
        // Both greet and hello are gone, so nothing at all is left in the installed directory.
        assertEquals(0, installed().list().length);
    }

    @Test
    public void themeSchemeAndFontPluginsAreWhatTheViewDrawsWithAfterRestart() throws Exception {
        Term t = new Term();
        PluginManager pm = App.get().plugins();
        File src = tmp.newFolder("src");
        // The colours are unsigned ARGB numbers: 4278190335 is 0xFF0000FF and 4294967040 is
        // 0xFFFFFF00, the values checked against the view below.
        pm.install(zip(plugin(src, manifest("night", Plugin.TYPE_THEME),
                "theme.json", "{\"back\":4278190335,\"fore\":4294967040}")));
        // Installed after night without a data file, so the expected colours stay night's.
        pm.install(plugin(src, manifest("plain", Plugin.TYPE_THEME))); // no theme.json: colours kept
        int[] palette = new int[16];
        // Sixteen distinct opaque greys, index 1 being 0xFF0F0F0F and index 15 0xFFE1E1E1, so a
        // default palette or a wrong order would not match.
        for (int i = 0; i < 16; i++) palette[i] = 0xFF000000 | i * 0x0F0F0F;
        pm.install(plugin(src, manifest("sea", Plugin.TYPE_COLOR_SCHEME), "scheme.json",
                new JSONObject().put("name", "sea").put("palette", new JSONArray(palette)).toString()));
        // The placeholder text is replaced by a real font when copyFont finds one; otherwise it
        // stays.
        File font = plugin(src, manifest("mono", Plugin.TYPE_FONT), "font.ttf", "none here");
        copyFont(new File(font, "data/font.ttf"));
        pm.install(font);

        // The first terminal is torn down so the new Term builds its view from the installed
        // plugins, as after a restart.
        t.controller.pause().stop().destroy();
        t = new Term();
        TerminalView v = t.view;
        assertArrayEquals(palette, (int[]) field(v, "palette"));
        assertEquals(0xFF0000FF, field(v, "defaultBg"));
        // Default text is drawn in the theme's fore colour.
        t.type("echo hi").assertRow("hi");
        List<Integer> drawn = new ArrayList<>();
        // Only drawText is recorded, one paint colour per call; other drawing is ignored.
        v.draw(new Canvas() {
            @Override public void drawText(String text, float x, float y, Paint paint) {
                drawn.add(paint.getColor());
            }
        });
        assertFalse(drawn.isEmpty());
        for (int c : drawn) assertEquals(0xFFFFFF00, c);
        assertNotNull(((FontPlugin) pm.get("mono")).getTypeface());
        // assertSame: the view must hold the plugin's own Typeface instance, not an equal one.
        assertSame(((FontPlugin) pm.get("mono")).getTypeface(), field(v, "typeface"));
    }

    @Test
    public void deviceApiSchedulerHookAndKeyBindPluginsRunWhatIsRegistered() throws Exception {
        PluginManager pm = App.get().plugins();
        File src = tmp.newFolder("src");
        pm.install(plugin(src, manifest("api-none", Plugin.TYPE_DEVICE_API)));
        pm.install(plugin(src, manifest("api", Plugin.TYPE_DEVICE_API, "VIBRATE")));
        // api-none declares no permissions, so vibrate must throw SecurityException instead of
        // returning.
        try {
            ((AndroidApiPlugin) pm.get("api-none")).vibrate(100);
            fail("vibrate without VIBRATE");
        } catch (SecurityException expected) { }
        assertEquals("ok", ((AndroidApiPlugin) pm.get("api")).vibrate(100));

        pm.install(plugin(src, manifest("tick", Plugin.TYPE_SCHEDULER, "SCHEDULER")));
        SchedulerPlugin sched = (SchedulerPlugin) pm.get("tick");
        AtomicInteger runs = new AtomicInteger();
        CountDownLatch later = new CountDownLatch(1);
        // Waiting on the 300 ms task gives the 10 ms task time to run, and it must have run
        // exactly once.
        sched.after(10, runs::incrementAndGet);
        sched.after(300, later::countDown);
        assertTrue(later.await(10, TimeUnit.SECONDS));
        assertEquals(1, runs.get());

        pm.install(plugin(src, manifest("hooks", Plugin.TYPE_HOOK)));
        List<Object> seen = new ArrayList<>();
        // Records each call as event:first argument, so the list shows which events reached the
        // handler and with what.
        HookPlugin.HookHandler h = (event, args) -> seen.add(event + ":" + args[0]);
        ((HookPlugin) pm.get("hooks")).on("session_start", h);
        pm.runHook("session_start", "s1");
        pm.runHook("session_end", "s1");
        ((HookPlugin) pm.get("hooks")).off("session_start", h);
        pm.runHook("session_start", "s2");
        // Only the first call counts: session_end has no handler and s2 comes after off.
        assertEquals(Arrays.asList("session_start:s1"), seen);

        pm.install(plugin(src, manifest("keys", Plugin.TYPE_KEYBIND)));
        KeyBindPlugin keys = (KeyBindPlugin) pm.get("keys");
        // The spec pairs C and S with the code; dispatch is expected to return true only with ctrl
        // and shift both set, so ctrl alone with the same code is not taken.
        keys.bind("C-S-29", (code, ctrl, alt, shift, meta) -> true);
        assertTrue(keys.dispatch(29, true, false, true, false));
        assertFalse(keys.dispatch(29, true, false, false, false));
    }

    @Test
    public void shellAndBootScriptsReadAllOutputAndStorageKeysStayInTheDataFolder() throws Exception {
        PluginManager pm = App.get().plugins();
        File src = tmp.newFolder("src");
        pm.install(plugin(src, manifest("sh", Plugin.TYPE_HOOK, "SHELL")));
        PluginApi api = pm.api("sh");
        // A long output; ending in 3000 shows the last line was read too, not only a first part.
        String out = api.shell("seq 3000");
        assertTrue(out, out.endsWith("\n3000\n"));
        // Output sent to stderr must come back the same as stdout output.
        assertEquals(out, api.shell("seq 3000 >&2"));
        // A key starting with ../ must not escape the data folder into the plugin folder, where it
        // would become sh/note.txt.
        api.persist("../note", "x");
        assertFalse(new File(installed(), "sh/note.txt").exists());
        // Likewise "../plugin" must not read the plugin's own plugin.json; an empty object comes
        // back.
        assertEquals(0, api.loadJson("../plugin").length());

        // A boot script with 100000 lines of output; the runner gets its own thread and a 20
        // second join so a hang fails the assert instead of stalling the run.
        pm.install(plugin(src, manifest("boot", Plugin.TYPE_BOOT), "boot.sh", "seq 100000"));
        Thread boot = new Thread(pm::runBootScripts);
        boot.start();
        boot.join(20000);
        assertFalse("boot script blocked on its output", boot.isAlive());
    }

    @Test
    public void sandboxCountsCallsPerSecondAndBudgetsEachInvocation() throws Exception {
        // No assertions: the test passes if enter and the track calls throw nothing. The 510 ms
        // pauses split 120 calls into three batches of 40, about 80 a second. Then two invocations
        // each use 3000 of cpu and 10 MiB (10L << 20 = 10485760 bytes) of network, expected to be
        // counted per invocation rather than summed.
        PluginSandbox box = new PluginSandbox(new PluginManifest(), null);
        for (int i = 0; i < 120; i++) { // 80 calls a second
            if (i == 40 || i == 80) Thread.sleep(510);
            box.enter();
        }
        for (int i = 0; i < 2; i++) {
            box.enter();
            box.trackCpu(3000);
            box.trackNet(10L << 20);
        }
    }

    @Test
    public void keyBindHandlersTakeTheirKeysBeforeTheSession() throws Exception {
        Term t = new Term();
        PluginManager pm = App.get().plugins();
        pm.install(plugin(tmp.newFolder("src"), manifest("keys", Plugin.TYPE_KEYBIND)));
        // Binds the plain key code with no modifiers; the handler records the code and returns the
        // true of List.add.
        List<Integer> seen = new ArrayList<>();
        ((KeyBindPlugin) pm.get("keys")).bind("" + KeyEvent.KEYCODE_X, (code, ctrl, alt, shift, meta) -> seen.add(code));
        InputConnection ic = t.view.onCreateInputConnection(new EditorInfo());
        ic.commitText("echo a", 1);
        // X should be taken by the plugin and C passed on, each sent as a down and an up event.
        for (int key : new int[]{KeyEvent.KEYCODE_X, KeyEvent.KEYCODE_C}) {
            ic.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
            ic.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
        }
        t.type("");
        // Only c reached the command line, so echo prints ac.
        t.assertRow("ac");
        // X appears once although both a down and an up event were sent.
        assertEquals(Arrays.asList(KeyEvent.KEYCODE_X), seen);
    }

    @Test
    public void cronWaitsForTheNextMatchingMinute() throws Exception {
        PluginManager pm = App.get().plugins();
        pm.install(plugin(tmp.newFolder("src"), manifest("cron", Plugin.TYPE_SCHEDULER, "SCHEDULER")));
        SchedulerPlugin sched = (SchedulerPlugin) pm.get("cron");
        // Insertion order keeps the cases checked in the order written.
        Map<String, Predicate<ZonedDateTime>> cases = new LinkedHashMap<>();
        cases.put("* * * * *", z -> true);
        // A list plus a stepped range: minutes 5, 10, 15 and 20.
        cases.put("5,10-20/5 * * * *", z -> Arrays.asList(5, 10, 15, 20).contains(z.getMinute()));
        cases.put("0 12 * * 7", z -> z.getDayOfWeek() == DayOfWeek.SUNDAY && z.getHour() == 12 && z.getMinute() == 0);
        // with both day fields given, either one may match
        cases.put("0 0 13 * 5", z -> (z.getDayOfMonth() == 13 || z.getDayOfWeek() == DayOfWeek.FRIDAY)
                && z.getHour() == 0 && z.getMinute() == 0);
        // Midnight on 1 January; the search below may step through most of a year of minutes.
        cases.put("0 0 1 1 *", z -> z.getDayOfYear() == 1 && z.getHour() == 0 && z.getMinute() == 0);
        // Maps the handle cron returns to its ScheduledFuture, whose delay is what gets checked.
        Map<?, ?> tasks = (Map<?, ?>) field(sched, "tasks");
        for (Map.Entry<String, Predicate<ZonedDateTime>> e : cases.entrySet()) {
            // The search starts at the next whole minute, so the current minute never counts even
            // if it matches.
            ZonedDateTime now = ZonedDateTime.now(), next = now.truncatedTo(ChronoUnit.MINUTES).plusMinutes(1);
            while (!e.getValue().test(next)) next = next.plusMinutes(1);
            long delay = ((ScheduledFuture<?>) tasks.get(sched.cron(e.getKey(), () -> { }))).getDelay(TimeUnit.MILLISECONDS);
            // The expected delay runs from now to the found minute, with 1000 ms allowed for time
            // passing between the two clock reads.
            assertEquals(e.getKey(), Duration.between(now, next).toMillis(), delay, 1000);
        }
    }

    /** Copies a font of this machine; Robolectric's Typeface takes any file, so lacking one, any. */
    private static void copyFont(File to) throws IOException {
        // Tries the system font directory, then the JDK's; a missing directory is skipped, the
        // first .ttf found wins, and if none is found the target keeps what it had.
        for (String dir : new String[]{"/usr/share/fonts", System.getProperty("java.home") + "/lib/fonts"}) {
            if (!new File(dir).isDirectory()) continue;
            try (Stream<Path> s = Files.walk(Paths.get(dir))) {
                Path p = s.filter(f -> f.toString().endsWith(".ttf")).findFirst().orElse(null);
                if (p != null) { Files.copy(p, to.toPath(), REPLACE_EXISTING); return; }
            }
        }
    }

    private static Object field(Object o, String name) throws ReflectiveOperationException {
        // getDeclaredField looks only at the object's own class, so the field must be declared
        // there, not inherited.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }
}
