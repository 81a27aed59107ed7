/*
 * Reads a theme name, back, fore and accent colors and a dark flag from theme.json in the plugin's
 * data directory during onLoad. onEnable writes only the back and fore colors into the app
 * preferences, under back_color and fore_color. The accent color and dark flag are only exposed
 * through getters. onLoad must run first, because onEnable does nothing while themeName is null.
 */
package com.lorvano.terminal.plugins.theme;

import com.lorvano.terminal.App;
import com.lorvano.terminal.plugins.BasePlugin;
import com.lorvano.terminal.plugins.PluginApi;
import com.lorvano.terminal.plugins.PluginManifest;
import com.lorvano.terminal.util.FileUtils;
import com.lorvano.terminal.util.JsonUtils;

import java.io.File;

import org.json.JSONObject;

/**
 * Theme plugin: bundles a complete UI theme (background, foreground, colors).
 */
public class ThemePlugin extends BasePlugin {

    private String themeName;
    private int backColor;
    private int foreColor;
    private int accentColor;
    private boolean dark;
    private String[] palette;

    public ThemePlugin(PluginManifest m) { super(m); }

    @Override
    public void onLoad(PluginApi api) {
        super.onLoad(api);
        File f = new File(api.dataDir(), "theme.json");
        // Without theme.json every color stays 0 and themeName stays null; onEnable then keeps
        // the stored colors.
        if (!f.exists()) return;
        JSONObject j = JsonUtils.parseOrEmpty(FileUtils.readText(f));
        // A missing name falls back to the manifest name, so once theme.json exists themeName is
        // set and onEnable will write the colors.
        themeName = JsonUtils.getStr(j, "name", manifest.name);
        // Each default is an int literal widened to long, and the cast back restores it exactly; a
        // JSON value written unsigned, such as 4294967295, lands on the same 32-bit pattern as -1.
        backColor = (int) JsonUtils.getLong(j, "back", 0xFF1E1E2E);
        foreColor = (int) JsonUtils.getLong(j, "fore", 0xFFCDD6F4);
        accentColor = (int) JsonUtils.getLong(j, "accent", 0xFFCBA6F7);
        dark = JsonUtils.getBool(j, "dark", true);
    }

    @Override
    public void onEnable() {
        if (themeName == null) return;
        App.get().prefs().putInt("back_color", backColor);
        App.get().prefs().putInt("fore_color", foreColor);
    }

    public String getThemeName() { return themeName; }
    public int getBackColor() { return backColor; }
    public int getForeColor() { return foreColor; }
    public int getAccentColor() { return accentColor; }
    public boolean isDark() { return dark; }

    @Override
    public String typeId() { return TYPE_THEME; }
}
