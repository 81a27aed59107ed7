package com.lorvano.terminal.util;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.appcompat.app.AppCompatDelegate;

/**
 * Typed access to the app settings stored in the "jolz_prefs" SharedPreferences. Writes use
 * apply(), so they reach disk asynchronously.
 */
public final class PrefUtils {

    public static final String KEY_THEME_MODE = "theme_mode";
    public static final String KEY_BOOT_SCRIPTS = "boot_scripts";
    public static final String KEY_KEEP_SCREEN_ON = "keep_screen_on";
    public static final String KEY_FULLSCREEN = "fullscreen";
    public static final String KEY_IMMERSIVE = "immersive";
    public static final String KEY_EXTRA_KEYS = "extra_keys";
    public static final String KEY_INITIAL_COMMAND = "initial_command";
    public static final String KEY_VIBRATE_BELL = "vibrate_bell";
    public static final String KEY_PERSIST_SESSIONS = "persist_sessions";
    public static final String KEY_FONT_SIZE = "font_size";
    public static final String KEY_FONT_FAMILY = "font_family";
    public static final String KEY_COLOR_SCHEME = "color_scheme";
    public static final String KEY_SHELL_PATH = "shell_path";
    public static final String KEY_VERIFY_SIGS = "verify_sigs";
    public static final String KEY_NET_TIMEOUT = "net_timeout";
    public static final String KEY_ACTIVE_MIRROR = "active_mirror";

    private final SharedPreferences sp;

    public PrefUtils(Context ctx) {
        this.sp = ctx.getSharedPreferences("jolz_prefs", Context.MODE_PRIVATE);
    }

    public SharedPreferences raw() { return sp; }

    public void putString(String key, String value) { sp.edit().putString(key, value).apply(); }

    public void putInt(String key, int value) { sp.edit().putInt(key, value).apply(); }

    /** An AppCompatDelegate night mode; follows the system by default. */
    public int getThemeMode() {
        return sp.getInt(KEY_THEME_MODE, AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
    }

    /** Boot scripts are opt-in: off until the user enables them. */
    public boolean isBootScriptsEnabled() { return sp.getBoolean(KEY_BOOT_SCRIPTS, false); }

    public boolean isKeepScreenOn() { return sp.getBoolean(KEY_KEEP_SCREEN_ON, false); }

    public boolean isFullscreen() { return sp.getBoolean(KEY_FULLSCREEN, false); }

    public boolean isImmersive() { return sp.getBoolean(KEY_IMMERSIVE, false); }

    public boolean isExtraKeysEnabled() { return sp.getBoolean(KEY_EXTRA_KEYS, true); }

    public String getInitialCommand() { return sp.getString(KEY_INITIAL_COMMAND, ""); }

    public boolean isVibrateBell() { return sp.getBoolean(KEY_VIBRATE_BELL, true); }

    public boolean isPersistSessions() { return sp.getBoolean(KEY_PERSIST_SESSIONS, true); }

    public int getFontSize() { return sp.getInt(KEY_FONT_SIZE, 14); }

    public void setFontSize(int size) { putInt(KEY_FONT_SIZE, size); }

    public String getFontFamily() { return sp.getString(KEY_FONT_FAMILY, "monospace"); }

    public void setFontFamily(String family) { putString(KEY_FONT_FAMILY, family); }

    public String getColorScheme() { return sp.getString(KEY_COLOR_SCHEME, "dracula"); }

    public void setColorScheme(String name) { putString(KEY_COLOR_SCHEME, name); }

    public String getShellPath() { return sp.getString(KEY_SHELL_PATH, "/system/bin/sh"); }

    public boolean isVerifySigs() { return sp.getBoolean(KEY_VERIFY_SIGS, true); }

    /** Network timeout in seconds. */
    public int getNetTimeout() { return sp.getInt(KEY_NET_TIMEOUT, 30); }

    /** URL of the mirror the user selected; "" when none was. */
    public String getActiveMirror() { return sp.getString(KEY_ACTIVE_MIRROR, ""); }

    public void setActiveMirror(String url) { putString(KEY_ACTIVE_MIRROR, url); }
}
