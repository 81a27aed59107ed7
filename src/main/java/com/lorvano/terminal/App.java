/*
 * Boots the app-wide services in onCreate. Each step is wrapped on its own, so one failure is
 * logged and the rest still run: crash handler and logger, then preferences and night mode, then
 * notification channels, then activity tracking. Package and plugin setup, and the optional boot
 * scripts, are posted to the main looper so they run after onCreate returns. The static instance
 * is set at the start of onCreate. Until those posted steps finish, the prefs(), pkg(), plugins()
 * and notifications() accessors build any component that is still null on the calling thread.
 */
package com.lorvano.terminal;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.appcompat.app.AppCompatDelegate;

import com.lorvano.terminal.pkg.PackageManager;
import com.lorvano.terminal.plugins.PluginManager;
import com.lorvano.terminal.system.CrashHandler;
import com.lorvano.terminal.system.NotificationHelper;
import com.lorvano.terminal.util.Logger;
import com.lorvano.terminal.util.PrefUtils;

public class App extends Application {

    /**
     * Static so any code can reach the Application through get() or ctx(); it is assigned once at
     * the top of onCreate.
     */
    private static App instance;
    private PrefUtils prefs;
    private PackageManager packageManager;
    private PluginManager pluginManager;
    private NotificationHelper notifications;
    /**
     * Written only by ActivityTracker on the main thread, so it holds whichever activity last
     * resumed and has not paused since.
     */
    private Activity resumed;
    /**
     * Bound to the main looper, so work posted from onCreate runs on the UI thread once the
     * current message has finished.
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned before any component is built, so constructors below that call App.get()
        // already see a non-null instance.
        instance = this;

        // crash handler + logger first
        try { CrashHandler.attach(this); } catch (Throwable t) { Log.e("jolz.App", "crash handler attach failed", t); }
        try { Logger.init(this); } catch (Throwable t) { Log.e("jolz.App", "logger init failed", t); }

        // prefs + theme
        try {
            prefs = new PrefUtils(this);
            AppCompatDelegate.setDefaultNightMode(prefs.getThemeMode());
        } catch (Throwable t) {
            Log.e("jolz.App", "prefs init failed", t);
            // Reached when either the constructor or getThemeMode threw. The second construction
            // is not guarded, so a repeat failure propagates out of onCreate, and the theme mode
            // is left unset.
            prefs = new PrefUtils(this);
        }

        try {
            notifications = new NotificationHelper(this);
            notifications.createChannels();
        } catch (Throwable t) { Log.e("jolz.App", "notifications init failed", t); }

        registerActivityLifecycleCallbacks(new ActivityTracker());

        // package + plugin manager are deferred one tick.
        main.post(this::heavyInit);

        // Runs before heavyInit, so at this point the package and plugin managers are still null.
        Logger.i("App", "jolz booted on sdk " + Build.VERSION.SDK_INT);
    }

    /**
     * Runs one main-thread message after onCreate. The package manager gets one retry with a fresh
     * instance, while the plugin manager gets none. Each step is isolated, so a failed package
     * bootstrap still lets plugins load.
     */
    private void heavyInit() {
        try {
            packageManager = new PackageManager(this);
            packageManager.bootstrap();
        } catch (Throwable t) {
            Logger.e("App", "packageManager init failed", t);
            // retry once more
            try {
                packageManager = new PackageManager(this);
                packageManager.bootstrap();
            } catch (Throwable t2) {
                Logger.e("App", "packageManager init retry failed", t2);
            }
        }

        try {
            pluginManager = new PluginManager(this);
            pluginManager.loadInstalledPlugins();
        } catch (Throwable t) {
            Logger.e("App", "pluginManager init failed", t);
        }

        // opt-in boot scripts only when the user has enabled them.
        try {
            // pluginManager is assigned before loadInstalledPlugins, so it can be non-null here
            // even when loading threw, and boot scripts then still run.
            if (prefs != null && prefs.isBootScriptsEnabled() && pluginManager != null) {
                pluginManager.runBootScripts();
            }
        } catch (Throwable t) {
            Logger.e("App", "boot scripts failed", t);
        }
    }

    // singleton getter — null while we're still booting.
    public static App get() {
        // Only warns; callers still receive null and must handle it.
        if (instance == null) {
            Log.w("jolz.App", "App.get() called before onCreate");
        }
        return instance;
    }

    // accessor that throws instead of returning null.
    public static Context ctx() {
        App a = instance;
        if (a == null) throw new IllegalStateException("App not initialized");
        // Hands out the application context rather than the App itself, and fails loudly instead
        // of returning null.
        return a.getApplicationContext();
    }

    public PrefUtils prefs() {
        if (prefs == null) prefs = new PrefUtils(this);
        return prefs;
    }

    public PackageManager pkg() {
        // Builds the manager on the calling thread if heavyInit has not run yet or failed both
        // tries. Because the field is assigned before bootstrap, a bootstrap failure leaves a
        // non-null instance, and later calls do not retry.
        if (packageManager == null) {
            try { packageManager = new PackageManager(this); packageManager.bootstrap(); }
            catch (Throwable t) { Logger.e("App", "lazy pkg init failed", t); }
        }
        return packageManager;
    }

    public PluginManager plugins() {
        if (pluginManager == null) {
            // Same lazy pattern as pkg(): a failure in loadInstalledPlugins leaves the constructed
            // manager in place, so it is returned without its plugins loaded.
            try { pluginManager = new PluginManager(this); pluginManager.loadInstalledPlugins(); }
            catch (Throwable t) { Logger.e("App", "lazy plugins init failed", t); }
        }
        return pluginManager;
    }

    /** The activity in front, or null; plugin toasts show over it. */
    public Activity resumedActivity() { return resumed; }

    public NotificationHelper notifications() {
        // If createChannels throws, the helper is kept anyway, and later calls return it without
        // recreating channels.
        if (notifications == null) {
            try { notifications = new NotificationHelper(this); notifications.createChannels(); }
            catch (Throwable t) { Logger.e("App", "lazy notifications init failed", t); }
        }
        return notifications;
    }

    /** Tracks the resumed activity. */
    private final class ActivityTracker implements ActivityLifecycleCallbacks {
        @Override public void onActivityResumed(Activity a) { resumed = a; }
        /**
         * Clears only when the pausing activity is the one recorded, so a late pause from an old
         * activity cannot wipe a newer resumed one.
         */
        @Override public void onActivityPaused(Activity a) { if (resumed == a) resumed = null; }
        @Override public void onActivityCreated(Activity a, Bundle b) {}
        @Override public void onActivityStarted(Activity a) {}
        @Override public void onActivityStopped(Activity a) {}
        @Override public void onActivitySaveInstanceState(Activity a, Bundle b) {}
        @Override public void onActivityDestroyed(Activity a) {}
    }
}
