package com.lorvano.terminal.plugins;

/**
 * A pluggable extension.
 */
public interface Plugin {

    /** Invoked once after construction, before any other method. */
    void onLoad(PluginApi api);

    /** Invoked when the plugin is enabled. */
    void onEnable();

    /** Invoked when the plugin is disabled. */
    void onDisable();

    /** Invoked when the plugin is being removed. */
    void onUnload();

    /** Static metadata (id, version, author, license). */
    PluginManifest manifest();

    /** Type discriminator (one of TYPE_*). */
    String typeId();

    /* ---------- Plugin type constants ---------- */

    String TYPE_THEME         = "theme";
    String TYPE_COLOR_SCHEME  = "color_scheme";
    String TYPE_FONT          = "font";
    String TYPE_COMMAND       = "command";
    String TYPE_SCHEDULER     = "scheduler";
    String TYPE_BOOT          = "boot";
    String TYPE_KEYBIND       = "keybind";
    String TYPE_DEVICE_API    = "device_api";
    String TYPE_PROTOCOL      = "protocol";
    String TYPE_HOOK          = "hook";
}
