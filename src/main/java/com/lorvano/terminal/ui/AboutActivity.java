/*
 * Builds a single about page. onCreate inflates the shared list layout, sets up the toolbar with
 * an up arrow and adds one text view holding ABOUT_TEXT. Choosing the up arrow finishes the
 * activity.
 */
package com.lorvano.terminal.ui;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.lorvano.terminal.R;
import com.lorvano.terminal.BuildInfo;

/**
 * Shows the app name, version, build number and developers from BuildInfo.
 */
public class AboutActivity extends AppCompatActivity {

    /**
     * Built once when the class loads, from the BuildInfo constants, as three lines: name, version
     * with build number, then developers.
     */
    public static final String ABOUT_TEXT = BuildInfo.APP_NAME + "\n"
            + "Version " + BuildInfo.VERSION + " (build " + BuildInfo.VERSION_CODE + ")\n"
            + "Developers: " + BuildInfo.DEVELOPERS;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list);
        setSupportActionBar(findViewById(R.id.toolbar));
        // getSupportActionBar can return null, so the up arrow is only enabled when an action bar
        // was set.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        setTitle("About");
        TextView text = new TextView(this);
        text.setText(ABOUT_TEXT);
        text.setTextColor(0xFFCDD6F4);
        text.setTextSize(14);
        LinearLayout list = findViewById(R.id.list_container);
        list.addView(text);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) { finish(); return true; }
        return super.onOptionsItemSelected(item);
    }
}
