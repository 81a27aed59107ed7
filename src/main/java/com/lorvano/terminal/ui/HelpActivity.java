/*
 * Shows a fixed help text in one TextView below a toolbar that has an Up arrow. All of the content
 * is in the HELP constant, so changing the help means editing that string. Nothing is loaded from
 * resources or computed at runtime.
 */
package com.lorvano.terminal.ui;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.lorvano.terminal.R;

public class HelpActivity extends AppCompatActivity {

    /**
     * The concatenated literals fold into one compile-time constant. Line breaks and leading
     * spaces are its only formatting: blank lines separate the sections, and padding spaces line
     * up the pkg command descriptions into a column.
     */
    private static final String HELP = ""
        + "jolz - Full-featured Android terminal\n\n"
        + "=== Quick Start ===\n\n"
        + "1. Open the terminal - you are dropped into a Linux shell.\n"
        + "2. Use 'pkg install <name>' to install new tools.\n"
        + "3. Use 'pkg search <query>' to find packages.\n"
        + "4. Long-press anywhere on the screen for menu.\n"
        + "5. Double-tap to paste from clipboard.\n\n"
        + "=== pkg commands ===\n\n"
        + "  pkg update              update package index\n"
        + "  pkg install <name>      install package\n"
        + "  pkg remove <name>       remove package\n"
        + "  pkg upgrade [name]      upgrade packages\n"
        + "  pkg search <query>      search packages\n"
        + "  pkg list installed      list installed packages\n"
        + "  pkg info <name>         package info\n"
        + "  pkg depends <name>      show dependencies\n"
        + "  pkg rdepends <name>     show reverse dependencies\n"
        + "  pkg files <name>        list files in package\n"
        + "  pkg mirror list         list mirrors\n"
        + "  pkg mirror add <url> <name>  add mirror\n"
        + "  pkg hold <name>         hold package\n"
        + "  pkg unhold <name>       unhold package\n"
        + "  pkg outdated            list outdated packages\n"
        + "  pkg clean               clear cache\n"
        + "  pkg stats               show stats\n"
        + "  pkg export [file]       export installed list\n"
        + "  pkg import < file>       restore installed list\n"
        + "  pkg self                show manager info\n\n"
        + "=== Extra Keys ===\n\n"
        + "Tap CTRL/ALT to toggle modifier, then tap a key.\n"
        + "Arrow keys, F1-F12, TAB, ESC, DEL, ENTER available.\n\n"
        + "=== Plugins ===\n\n"
        + "Plugins live in $JOLZ_HOME/plugins/installed/<id>/.\n"
        + "Each plugin has a plugin.json manifest.\n"
        + "Plugin types: theme, font, color_scheme, boot, keybind, device_api, command, scheduler, hook\n\n"
        + "=== Device API (via plugins) ===\n\n"
        + "AndroidApiPlugin exposes: vibrate, location, flashlight, sensors, battery, clipboard, notify, deviceInfo, networkInfo, storageInfo\n\n"
        + "=== Settings ===\n\n"
        + "Settings menu has font size, color scheme, theme mode, wake lock, vibration, sound, scrollback, initial command, fullscreen, immersive, keep screen on, persistent sessions, bell, etc.\n\n"
        + "=== Tips ===\n\n"
        + "  - Pinch to zoom font size\n"
        + "  - Long-press for menu\n"
        + "  - Double-tap to paste\n"
        + "  - Use 'pkg upgrade' to keep everything up to date\n"
        + "  - Boot scripts run automatically on device startup (enable in Settings)\n\n"
        + "Developers: Alex Doe x Sam Roe | Example Team\n"
        + "Site: terminal.example\n";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout must be inflated before findViewById can return the toolbar and the text
        // view. setSupportActionBar must run before the Up flag is set, and the null check skips
        // that flag if no action bar is available.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // The text is set once for each creation of the activity. HELP never changes, so nothing
        // needs to be refreshed later.
        TextView t = findViewById(R.id.help_text);
        t.setText(HELP);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // android.R.id.home is the id the Up arrow reports. Calling finish closes this screen and
        // returns to whatever was under it, and returning true marks the event as handled. All
        // other items fall through to the default handling.
        if (item.getItemId() == android.R.id.home) { finish(); return true; }
        return super.onOptionsItemSelected(item);
    }
}
