/*
 * Builds the settings form in code inside the shared list layout, in a fixed order: theme radio
 * group, then text fields and switches, each filled with its current value from PrefUtils. The six
 * text fields are kept in fields so saveTextFields can validate and save them from onPause.
 * onCreate must create all six before any pause, because saveTextFields reads every one.
 */
package com.lorvano.terminal.ui;

import android.os.Bundle;
import android.text.InputType;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.SwitchCompat;

import com.lorvano.terminal.App;
import com.lorvano.terminal.R;
import com.lorvano.terminal.util.PrefUtils;

/**
 * One control per setting read through PrefUtils. Switches and the theme mode are written as
 * soon as they change; text fields are written in onPause, which also covers leaving the screen.
 * Every control carries its PrefUtils key as its tag.
 */
public class SettingsActivity extends AppCompatActivity {

    /**
     * ARGB colour for the controls; addLabel uses a dimmer one for labels.
     */
    private static final int TEXT_COLOR = 0xFFCDD6F4;

    private PrefUtils prefs;
    private LinearLayout content;
    /**
     * Kept only so saveTextFields can read them back on pause; nothing here is saved while typing.
     */
    private EditText fontSize, fontFamily, colorScheme, initialCommand, shellPath, netTimeout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        App app = App.get();
        // Falls back to a PrefUtils built on this activity when App.get() returns null, so the
        // screen still works without the app instance.
        prefs = app != null ? app.prefs() : new PrefUtils(this);

        setContentView(R.layout.activity_list);
        setSupportActionBar(findViewById(R.id.toolbar));
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        setTitle("Settings");
        content = findViewById(R.id.list_container);

        addThemeMode();
        fontSize = addEdit("Font size", PrefUtils.KEY_FONT_SIZE,
                String.valueOf(prefs.getFontSize()), true);
        fontFamily = addEdit("Font family (monospace, sans, serif)", PrefUtils.KEY_FONT_FAMILY,
                prefs.getFontFamily(), false);
        colorScheme = addEdit("Colour scheme (dracula, nord, monokai, ...)",
                PrefUtils.KEY_COLOR_SCHEME, prefs.getColorScheme(), false);
        addSwitch("Keep screen on", PrefUtils.KEY_KEEP_SCREEN_ON, prefs.isKeepScreenOn());
        addSwitch("Fullscreen", PrefUtils.KEY_FULLSCREEN, prefs.isFullscreen());
        addSwitch("Immersive", PrefUtils.KEY_IMMERSIVE, prefs.isImmersive());
        addSwitch("Extra keys", PrefUtils.KEY_EXTRA_KEYS, prefs.isExtraKeysEnabled());
        addSwitch("Persist sessions", PrefUtils.KEY_PERSIST_SESSIONS, prefs.isPersistSessions());
        addSwitch("Vibrate on bell", PrefUtils.KEY_VIBRATE_BELL, prefs.isVibrateBell());
        addSwitch("Boot scripts", PrefUtils.KEY_BOOT_SCRIPTS, prefs.isBootScriptsEnabled());
        addSwitch("Verify package signatures", PrefUtils.KEY_VERIFY_SIGS, prefs.isVerifySigs());
        initialCommand = addEdit("Initial command", PrefUtils.KEY_INITIAL_COMMAND,
                prefs.getInitialCommand(), false);
        shellPath = addEdit("Shell path", PrefUtils.KEY_SHELL_PATH, prefs.getShellPath(), false);
        netTimeout = addEdit("Network timeout (seconds)", PrefUtils.KEY_NET_TIMEOUT,
                String.valueOf(prefs.getNetTimeout()), true);
    }

    private void addThemeMode() {
        addLabel("Theme");
        // modes and names are parallel arrays: index i gives a mode constant and its label.
        int[] modes = {AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM,
                AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.MODE_NIGHT_YES};
        String[] names = {"Follow system", "Light", "Dark"};
        RadioGroup group = new RadioGroup(this);
        group.setTag(PrefUtils.KEY_THEME_MODE);
        int current = prefs.getThemeMode();
        for (int i = 0; i < modes.length; i++) {
            RadioButton b = new RadioButton(this);
            b.setId(View.generateViewId());
            b.setText(names[i]);
            b.setTextColor(TEXT_COLOR);
            group.addView(b);
            // The current mode is checked before this button's listener is set, so building the
            // group neither writes the preference nor changes the night mode.
            if (modes[i] == current) group.check(b.getId());
            final int mode = modes[i];
            b.setOnCheckedChangeListener((v, checked) -> {
                // Ignores the button being unchecked and a mode that is already stored, so only a
                // real change writes the preference and applies it app-wide through
                // setDefaultNightMode.
                if (!checked || prefs.getThemeMode() == mode) return;
                prefs.putInt(PrefUtils.KEY_THEME_MODE, mode);
                AppCompatDelegate.setDefaultNightMode(mode);
            });
        }
        content.addView(group);
    }

    private void addSwitch(String label, String key, boolean checked) {
        SwitchCompat s = new SwitchCompat(this);
        s.setText(label);
        s.setTextColor(TEXT_COLOR);
        s.setTag(key);
        s.setPadding(0, 16, 0, 16);
        // setChecked runs before the listener is attached, so the initial value is not written
        // back.
        s.setChecked(checked);
        // Writes straight to the underlying SharedPreferences with apply, which saves without
        // blocking the UI thread.
        s.setOnCheckedChangeListener((v, on) -> prefs.raw().edit().putBoolean(key, on).apply());
        content.addView(s);
    }

    private EditText addEdit(String label, String key, String value, boolean number) {
        addLabel(label);
        EditText e = new EditText(this);
        e.setTag(key);
        e.setSingleLine(true);
        // Numeric fields get a number keypad, but the text is still parsed on save because it can
        // be empty.
        e.setInputType(number ? InputType.TYPE_CLASS_NUMBER : InputType.TYPE_CLASS_TEXT);
        e.setTextColor(TEXT_COLOR);
        // A null stored value shows as an empty field.
        e.setText(value == null ? "" : value);
        content.addView(e);
        return e;
    }

    private void addLabel(String text) {
        TextView t = new TextView(this);
        t.setText(text);
        t.setTextColor(0xFF7F849C);
        t.setPadding(0, 24, 0, 0);
        content.addView(t);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // super.onPause runs first. The fields are then saved every time the activity pauses, not
        // only when it finishes.
        saveTextFields();
    }

    /** Values the app cannot use (empty, non-numeric, <= 0) are skipped; the old value stays. */
    private void saveTextFields() {
        int size = positiveInt(fontSize);
        if (size > 0) prefs.setFontSize(size);
        String family = fontFamily.getText().toString().trim();
        if (!family.isEmpty()) prefs.setFontFamily(family);
        String scheme = colorScheme.getText().toString().trim();
        if (!scheme.isEmpty()) prefs.setColorScheme(scheme);
        // The initial command is stored as typed, untrimmed and even when empty, so clearing the
        // field clears the setting.
        prefs.putString(PrefUtils.KEY_INITIAL_COMMAND, initialCommand.getText().toString());
        String shell = shellPath.getText().toString().trim();
        if (!shell.isEmpty()) prefs.putString(PrefUtils.KEY_SHELL_PATH, shell);
        int timeout = positiveInt(netTimeout);
        if (timeout > 0) prefs.putInt(PrefUtils.KEY_NET_TIMEOUT, timeout);
    }

    /** Returns the field's value, or -1 when it is empty, not a number or not above 0. */
    private static int positiveInt(EditText e) {
        try {
            // Example: " 12 " trims to 12 and is returned. "0" or "-3" give -1, and "abc" or ""
            // throw and also give -1.
            int v = Integer.parseInt(e.getText().toString().trim());
            return v > 0 ? v : -1;
        } catch (NumberFormatException ex) {
            return -1;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) { finish(); return true; }
        return super.onOptionsItemSelected(item);
    }
}
