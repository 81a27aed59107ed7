/*
 * Shows the plugins reported by the app's PluginManager as rows in the shared list layout, and
 * lets each row flip its plugin between enabled and disabled. refresh clears and rebuilds every
 * row from listInstalled. Each row's click handler calls enable or disable and then refresh again,
 * so the rows are re-read from the manager after every toggle.
 */
package com.lorvano.terminal.ui;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.lorvano.terminal.App;
import com.lorvano.terminal.R;
import com.lorvano.terminal.plugins.PluginManager;
import com.lorvano.terminal.plugins.PluginManifest;

import java.util.List;

/**
 * Lists installed plugins; tapping a row toggles it between enabled and disabled.
 */
public class PluginsActivity extends AppCompatActivity {

    public static final String EMPTY_TEXT = "No plugins installed";

    /**
     * Set in onCreate before the first refresh call, and emptied and refilled by each refresh.
     */
    private LinearLayout listContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list);
        setSupportActionBar(findViewById(R.id.toolbar));
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        setTitle("Plugins");
        listContainer = findViewById(R.id.list_container);
        refresh();
    }

    private void refresh() {
        listContainer.removeAllViews();
        App app = App.get();
        // A missing App or PluginManager is treated like an empty list, so the screen shows
        // EMPTY_TEXT instead of failing. Click handlers are only created when pm is non-null.
        PluginManager pm = app != null ? app.plugins() : null;
        List<PluginManifest> plugins = pm != null ? pm.listInstalled() : null;
        if (plugins == null || plugins.isEmpty()) {
            addRow(EMPTY_TEXT, null);
            return;
        }
        for (PluginManifest m : plugins) {
            addRow(m.summary() + "\n" + (m.enabled ? "enabled" : "disabled"), v -> {
                if (m.enabled) pm.disable(m.id);
                else pm.enable(m.id);
                refresh();
            });
        }
    }

    private void addRow(String text, View.OnClickListener onClick) {
        TextView row = new TextView(this);
        row.setText(text);
        row.setTextColor(0xFFCDD6F4);
        row.setTextSize(14);
        row.setPadding(24, 16, 24, 16);
        // Rows without a handler, such as the empty-list row, stay unclickable.
        if (onClick != null) row.setOnClickListener(onClick);
        listContainer.addView(row);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) { finish(); return true; }
        return super.onOptionsItemSelected(item);
    }
}
