/*
 * Finds a font file in the plugin's data directory during onLoad, preferring font.ttf and
 * otherwise the first .ttf or .otf that listFiles returns, and builds a Typeface from it. onEnable
 * then stores the manifest name as the app's font family, but only if that build succeeded.
 */
package com.lorvano.terminal.plugins.theme;

import android.graphics.Typeface;

import com.lorvano.terminal.App;
import com.lorvano.terminal.plugins.BasePlugin;
import com.lorvano.terminal.plugins.PluginApi;
import com.lorvano.terminal.plugins.PluginManifest;

import java.io.File;

/**
 * Font plugin: ships font.ttf (or another .ttf/.otf file) in its data dir, applied when enabled.
 */
public class FontPlugin extends BasePlugin {

    private Typeface typeface;
    private File fontFile;
    /**
     * Set only after createFromFile returns without throwing, so a non-null value means the
     * typeface was built.
     */
    private String familyName;

    public FontPlugin(PluginManifest m) { super(m); }

    @Override
    public void onLoad(PluginApi api) {
        super.onLoad(api);
        fontFile = new File(api.dataDir(), "font.ttf");
        if (!fontFile.exists()) {
            File[] ttfs = api.dataDir().listFiles((d, n) -> n.endsWith(".ttf") || n.endsWith(".otf"));
            if (ttfs != null && ttfs.length > 0) fontFile = ttfs[0];
        }
        // fontFile is always set by now, but it may still name a font.ttf that does not exist.
        if (fontFile != null && fontFile.exists()) {
            try {
                // A file that fails to load leaves typeface and familyName null, which makes
                // onEnable do nothing.
                typeface = Typeface.createFromFile(fontFile);
                familyName = manifest.name;
            } catch (Exception ignored) { }
        }
    }

    @Override
    public void onEnable() {
        if (familyName != null) App.get().prefs().setFontFamily(familyName);
    }

    public Typeface getTypeface() { return typeface; }
    public String getFamilyName() { return familyName; }
    public File getFontFile() { return fontFile; }

    @Override
    public String typeId() { return TYPE_FONT; }
}
