/*
 * Tests how the app meets the Android system under Robolectric: boot and package-replaced
 * broadcasts starting BootService, notification channels and the foreground service, plugin
 * notifications and toasts, the home screen widget, the crash handler and the bound plugin host.
 * runStartedService plays the system's part for a service the app asked to start, and broadcast
 * delivers an intent to the one receiver the manifest declares for it. Plugins are built with the
 * PluginsTest helpers, then installed through PluginManager or written into the installed folder.
 */
package com.lorvano.terminal.system;

import static com.lorvano.terminal.plugins.PluginsTest.command;
import static com.lorvano.terminal.plugins.PluginsTest.manifest;
import static com.lorvano.terminal.plugins.PluginsTest.plugin;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.lorvano.terminal.App;
import com.lorvano.terminal.R;
import com.lorvano.terminal.Term;
import com.lorvano.terminal.plugins.Plugin;
import com.lorvano.terminal.plugins.PluginManager;
import com.lorvano.terminal.plugins.PluginSandbox;
import com.lorvano.terminal.ui.MainActivity;
import com.lorvano.terminal.util.FileUtils;
import com.lorvano.terminal.util.PrefUtils;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SystemTest {

    private Application app;

    @Before
    public void setUp() {
        // The Robolectric application of the current test, used for shadows, files and the package
        // manager.
        app = RuntimeEnvironment.getApplication();
    }

    /** Runs the service the app last started, as the system does, until it stops itself. */
    private <T extends Service> T runStartedService(Class<T> cls, boolean stops) {
        // Takes the next unconsumed start request from the shadow's queue; null means no service
        // was started.
        Intent i = shadowOf(app).getNextStartedService();
        assertNotNull(cls.getSimpleName() + " not started", i);
        assertEquals(cls.getName(), i.getComponent().getClassName());
        // Runs create, then onStartCommand with flags 0 and start id 1.
        T s = Robolectric.buildService(cls, i).create().startCommand(0, 1).get();
        long end = System.currentTimeMillis() + 10_000;
        // When a stop is expected, polls every 20 ms for up to 10 seconds for work that finishes
        // asynchronously; when none is expected it checks at once.
        while (stops && !shadowOf(s).isStoppedBySelf() && System.currentTimeMillis() < end) {
            try { Thread.sleep(20); } catch (InterruptedException e) { break; }
        }
        // An interrupt ends the wait early, and this assert then decides.
        assertEquals(stops, shadowOf(s).isStoppedBySelf());
        return s;
    }

    /** Delivers a broadcast to the manifest's receivers as the system does (Robolectric's own
     *  delivery drops their data filters). */
    private void broadcast(Intent i) throws ReflectiveOperationException {
        List<ResolveInfo> receivers = app.getPackageManager().queryBroadcastReceivers(i, 0);
        // Exactly one manifest receiver must match, the action being the failure message; it is
        // built by class name through its no-arg constructor and called directly.
        assertEquals(i.getAction(), 1, receivers.size());
        ((BroadcastReceiver) Class.forName(receivers.get(0).activityInfo.name)
                .getDeclaredConstructor().newInstance()).onReceive(app, i);
    }

    @Test
    public void bootAndAppReplaceRunBootPluginsOnlyWhenBootScriptsAreOn() throws Exception {
        // The script appends the value of JOLZ_BOOT_PLUGIN to data/ran; the expected "motd\n"
        // shows it holds the plugin id, so each run adds one line.
        File dir = plugin(new File(app.getFilesDir(), "plugins/installed"),
                manifest("motd", Plugin.TYPE_BOOT, "BOOT"),
                "boot.sh", "echo $JOLZ_BOOT_PLUGIN >> \"$JOLZ_PLUGIN_DATA/ran\"\n");
        File ran = new File(dir, "data/ran");
        App.get().prefs().raw().edit().putBoolean(PrefUtils.KEY_BOOT_SCRIPTS, true).commit();
        // After Term.idle the start-up run is expected to have written its line.
        Term.idle();
        assertEquals("at app start", "motd\n", FileUtils.readText(ran));

        broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // BootService must stop itself after running the scripts, which adds a second line.
        BootService boot = runStartedService(BootService.class, true);
        assertEquals("at boot", "motd\nmotd\n", FileUtils.readText(ran));
        assertEquals(NotificationHelper.CHANNEL_BOOT,
                shadowOf(boot).getLastForegroundNotification().getChannelId());

        broadcast(new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:other.app")));
        // The receiver matched, but for another package it must start nothing.
        assertNull("another app replaced", shadowOf(app).getNextStartedService());
        App.get().prefs().raw().edit().putBoolean(PrefUtils.KEY_BOOT_SCRIPTS, false).commit();
        // With boot scripts off the app's own update still starts BootService, which stops without
        // running motd, so the file keeps two lines.
        broadcast(new Intent(Intent.ACTION_PACKAGE_REPLACED,
                Uri.parse("package:" + app.getPackageName())));
        runStartedService(BootService.class, true);
        assertEquals("boot scripts off", "motd\nmotd\n", FileUtils.readText(ran));
    }

    @Test
    public void startKeepsForegroundServiceAndNotificationsGoOnTheirChannels() throws Exception {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // All six channels are expected to exist before any notification is posted.
        for (String id : Arrays.asList("jolz_default", "jolz_boot", "jolz_pkg", "jolz_plugin",
                "jolz_session", "jolz_error"))
            assertNotNull(id, nm.getNotificationChannel(id));

        Term t = new Term();
        // false: the foreground service is expected to keep running instead of stopping itself.
        ForegroundService fg = runStartedService(ForegroundService.class, false);
        Notification n = shadowOf(fg).getLastForegroundNotification();
        assertEquals(NotificationHelper.CHANNEL_SESSION, n.getChannelId());
        // FLAG_ONGOING_EVENT keeps the session notification from being dismissed by the user.
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);

        PluginManager pm = App.get().plugins();
        pm.install(plugin(new File(app.getCacheDir(), "src"),
                manifest("news", Plugin.TYPE_HOOK, "NOTIFICATION")));
        // news declares NOTIFICATION; the posted title is expected to carry the plugin id in
        // brackets before the given title.
        pm.api("news").notify(1, "fresh", "three items");
        Notification posted = null;
        // The last notification on the plugin channel wins; others, such as the session one, are
        // skipped.
        for (Notification p : shadowOf(nm).getAllNotifications())
            if (NotificationHelper.CHANNEL_PLUGIN.equals(p.getChannelId())) posted = p;
        assertNotNull(posted);
        assertEquals("[news] fresh", posted.extras.getString(Notification.EXTRA_TITLE));

        pm.api("news").toast("over the terminal");
        assertEquals("over the terminal", ShadowToast.getTextOfLatestToast());
        // After pause, plugin toasts are expected to be dropped, so the latest toast text stays
        // the earlier one.
        t.controller.pause();
        pm.api("news").toast("nobody sees this");
        assertEquals("over the terminal", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void widgetShowsItsTextsAndOpensTheTerminal() {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        // Robolectric creates the widget through the provider and inflates its layout, giving a
        // real View to inspect.
        int id = widgets.createWidget(JolzWidgetProvider.class, R.layout.widget_jolz);
        View v = widgets.getViewFor(id);
        assertEquals("jolz", ((TextView) v.findViewById(R.id.widget_title)).getText().toString());
        assertEquals("Tap to open terminal",
                ((TextView) v.findViewById(R.id.widget_subtitle)).getText().toString());
        // Clicking the root must start MainActivity.
        v.findViewById(R.id.widget_root).performClick();
        Intent open = shadowOf(app).getNextStartedActivity();
        assertNotNull(open);
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
    }

    @Test
    public void crashHandlerWritesReportAndHandsCrashOn() throws Exception {
        // A new process: the platform's handler is the default when App attaches the crash
        // handler (once per process, so the one of an earlier test's App is set aside).
        Field instance = CrashHandler.class.getDeclaredField("instance");
        // Both the static instance and the default handler are saved so finally can put them back
        // for later tests.
        instance.setAccessible(true);
        Object earlier = instance.get(null);
        Thread.UncaughtExceptionHandler platform = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> handedOn = new ArrayList<>();
        try {
            // Clearing instance lets attach run again; the recording handler stands in for the
            // platform's, so attach should keep it as the handler crashes are handed on to.
            instance.set(null, null);
            Thread.setDefaultUncaughtExceptionHandler((th, e) -> handedOn.add(e));
            CrashHandler.attach(app);
            RuntimeException boom = new IllegalStateException("boom");
            // The exception escapes the worker thread, so it reaches the default uncaught handler
            // that attach installed.
            Thread worker = new Thread(() -> { throw boom; }, "worker");
            worker.start();
            worker.join();
            // The same exception object must reach the earlier handler, and only once.
            assertEquals(Arrays.asList(boom), handedOn);
            // Reports are named crash- plus a date and time stamp with .txt, and exactly one must
            // exist.
            File[] reports = new File(app.getFilesDir(), "crashes").listFiles(
                    (d, name) -> name.matches("crash-\\d{4}-\\d\\d-\\d\\d_\\d\\d-\\d\\d-\\d\\d\\.txt"));
            assertEquals(1, reports.length);
            String report = FileUtils.readText(reports[0]);
            assertTrue(report, report.contains("Thread: worker")
                    && report.contains("java.lang.IllegalStateException: boom"));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(platform);
            instance.set(null, earlier);
        }
    }

    @Test
    public void pluginHostListsPluginsRunsCommandsInTheSandboxAndCallsBack() throws Exception {
        PluginManager pm = App.get().plugins();
        pm.install(plugin(new File(app.getCacheDir(), "src"),
                command("greet", "greet", "echo hello", "SHELL")));
        // The service is created but never started; the binder from onBind exposes the host
        // interface.
        PluginHostService svc = Robolectric.buildService(PluginHostService.class).create().get();
        IPluginHost host = ((PluginHostService.HostBinder)
                svc.onBind(new Intent(app, PluginHostService.class))).host();

        // listPlugins returns a JSON array as text, with greet expected first.
        JSONObject listed = new JSONArray(host.listPlugins()).getJSONObject(0);
        assertEquals("greet", listed.getString("id"));
        assertTrue(listed.getBoolean("enabled"));

        List<String> events = new ArrayList<>();
        // The callback gets the plugin id and the same JSON string that executePlugin returns.
        host.registerCallback((id, json) -> events.add(id + " " + json));
        // Arguments come as a JSON array appended to the exec text: "echo hello" with ["you"]
        // prints "hello you".
        String answer = host.executePlugin("greet", "greet", "[\"you\"]");
        assertEquals("hello you\n", new JSONObject(answer).getString("output"));
        assertEquals(Arrays.asList("greet " + answer), events);
        // An unknown plugin or an unknown command gives an object with an error field instead of
        // throwing.
        assertTrue(new JSONObject(host.executePlugin("nope", "greet", "[]")).has("error"));
        assertTrue(new JSONObject(host.executePlugin("greet", "nope", "[]")).has("error"));

        // Beyond MAX_INVOCATIONS_PER_SECOND in a second the sandbox refuses the call.
        PluginSandbox sandbox = pm.sandbox("greet");
        while (sandbox.getInvocations() < PluginSandbox.MAX_INVOCATIONS_PER_SECOND) sandbox.enter();
        // The loop above called enter directly until the count reached MAX_INVOCATIONS_PER_SECOND,
        // so this call through the host is one too many.
        answer = host.executePlugin("greet", "greet", "[]");
        assertEquals(answer, "plugin greet throttled", new JSONObject(answer).optString("error"));
        // A second later it runs again.
        long end = System.currentTimeMillis() + 5_000;
        // The count resets after a second; polling every 50 ms for up to 5 seconds finds the first
        // accepted call, which with no arguments prints just hello.
        while (!new JSONObject(answer).has("output") && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            answer = host.executePlugin("greet", "greet", "[]");
        }
        assertEquals(answer, "hello\n", new JSONObject(answer).optString("output"));
    }
}
