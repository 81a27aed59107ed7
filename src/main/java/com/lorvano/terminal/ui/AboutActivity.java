package com.lorvano.terminal.ui;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.lorvano.terminal.BuildInfo;

/**
 * Shows the app name, version, build number and developers from BuildInfo.
 */
public class AboutActivity extends AppCompatActivity {

    public static final String ABOUT_TEXT = BuildInfo.APP_NAME + "\n"
            + "Version " + BuildInfo.VERSION + " (build " + BuildInfo.VERSION_CODE + ")\n"
            + "Developers: " + BuildInfo.DEVELOPERS;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(0xFF1E1E2E);
        Toolbar toolbar = new Toolbar(this);
        toolbar.setTitle("About");
        toolbar.setTitleTextColor(0xFFCDD6F4);
        root.addView(toolbar);
        ScrollView scroll = new ScrollView(this);
        TextView text = new TextView(this);
        text.setText(ABOUT_TEXT);
        text.setTextColor(0xFFCDD6F4);
        text.setTextSize(14);
        text.setPadding(24, 16, 24, 16);
        scroll.addView(text);
        root.addView(scroll, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(root);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) { finish(); return true; }
        return super.onOptionsItemSelected(item);
    }
}
