/*
 * Loads a 16-entry color palette and a scheme name from scheme.json in the plugin's data directory
 * during onLoad. On onEnable it stores that name as the app's color scheme. Without the file, the
 * name stays null, onEnable does nothing and getPalette returns TerminalColor.DRACULA.
 */
package com.lorvano.terminal.plugins.theme;

import com.lorvano.terminal.App;
import com.lorvano.terminal.plugins.BasePlugin;
import com.lorvano.terminal.plugins.PluginApi;
import com.lorvano.terminal.plugins.PluginManifest;
import com.lorvano.terminal.terminal.TerminalColor;
import com.lorvano.terminal.util.FileUtils;
import com.lorvano.terminal.util.JsonUtils;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Color scheme plugin: ships scheme.json with 16-color palette.
 */
public class ColorSchemePlugin extends BasePlugin {

    private String schemeName;
    /**
     * The array is returned directly by getPalette, not copied, until a valid palette replaces it.
     */
    private int[] palette = TerminalColor.DRACULA;

    public ColorSchemePlugin(PluginManifest m) { super(m); }

    @Override
    public void onLoad(PluginApi api) {
        super.onLoad(api);
        File f = new File(api.dataDir(), "scheme.json");
        if (!f.exists()) return;
        JSONObject j = JsonUtils.parseOrEmpty(FileUtils.readText(f));
        schemeName = JsonUtils.getStr(j, "name", manifest.name);
        JSONArray arr = j.optJSONArray("palette");
        // An array of any other length is ignored as a whole, keeping the default; inside a
        // 16-entry array, an entry optLong cannot read falls back to the DRACULA entry at the same
        // index.
        if (arr != null && arr.length() == 16) {
            int[] p = new int[16];
            // The cast keeps the low 32 bits, so an unsigned ARGB value such as 4294967295 becomes
            // -1, the int form of 0xFFFFFFFF.
            for (int i = 0; i < 16; i++) p[i] = (int) arr.optLong(i, TerminalColor.DRACULA[i]);
            palette = p;
        }
    }

    @Override
    public void onEnable() {
        if (schemeName != null) App.get().prefs().setColorScheme(schemeName);
    }

    public int[] getPalette() { return palette; }
    public String getSchemeName() { return schemeName; }

    @Override
    public String typeId() { return TYPE_COLOR_SCHEME; }
}
