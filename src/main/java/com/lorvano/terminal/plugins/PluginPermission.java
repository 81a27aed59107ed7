/*
 * Lists each permission name a manifest may request, with a short readable description;
 * PluginManager turns manifest strings into these constants through fromString and hands the
 * resulting set to PluginApi.
 */
package com.lorvano.terminal.plugins;

import java.util.Locale;

/**
 * Permissions a plugin can request in its manifest.
 */
public enum PluginPermission {
    SHELL("execute shell commands"),
    STORAGE("read/write files"),
    NETWORK("open network sockets"),
    NOTIFICATION("post notifications"),
    BOOT("run at boot"),
    THEME("modify terminal theme"),
    FONT("modify terminal font"),
    KEYBIND("register key bindings"),
    DEVICE_API("access Android device APIs"),
    CAMERA("use camera"),
    LOCATION("read device location"),
    SMS("read/send SMS"),
    CONTACTS("read/write contacts"),
    PHONE("read phone state"),
    BLUETOOTH("use bluetooth"),
    SENSORS("read device sensors"),
    VIBRATE("vibrate device"),
    AUDIO("record/play audio"),
    CLIPBOARD("read/write clipboard"),
    FOREGROUND("run as foreground service"),
    WAKE_LOCK("acquire wake locks"),
    BIOMETRIC("use biometric prompt"),
    SCHEDULER("schedule background tasks"),
    VIBRATION_PATTERN("custom vibration patterns"),
    OVERLAY("draw over apps"),
    SYSTEM_ALERT("show system alerts"),
    INSTALL_PACKAGES("install other APKs"),
    MODIFY_BOOT("modify boot scripts"),
    MODIFY_PACKAGES("modify installed packages");

    public final String description;

    PluginPermission(String description) { this.description = description; }

    public static PluginPermission fromString(String s) {
        if (s == null) return null;
        // Upper-cases with Locale.US so the match does not depend on the device language;
        // "network" maps to NETWORK, while null or an unknown name such as "net" gives null
        // instead of an exception.
        try { return PluginPermission.valueOf(s.toUpperCase(Locale.US)); }
        catch (Exception ignored) { return null; }
    }
}
