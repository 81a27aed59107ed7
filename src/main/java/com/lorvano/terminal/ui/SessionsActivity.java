/*
 * Builds a read-only list of saved sessions in onCreate. It loads them once through a new
 * SessionManager and adds one text row per entry, or a single EMPTY_TEXT row when there are none.
 * Rows have no click handlers, and the up arrow finishes the activity.
 */
package com.lorvano.terminal.ui;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.lorvano.terminal.R;
import com.lorvano.terminal.terminal.SessionManager;

import java.util.List;

/**
 * Lists the saved sessions, one row each with title and folder.
 */
public class SessionsActivity extends AppCompatActivity {

    public static final String EMPTY_TEXT = "No saved sessions";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list);
        setSupportActionBar(findViewById(R.id.toolbar));
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        setTitle("Sessions");
        LinearLayout list = findViewById(R.id.list_container);

        // The list is loaded only here, so sessions saved while this screen is open do not appear
        // until it is recreated.
        List<SessionManager.SavedSession> saved = new SessionManager(this).loadSaved();
        if (saved.isEmpty()) {
            list.addView(row(EMPTY_TEXT));
        }
        for (SessionManager.SavedSession s : saved) {
            list.addView(row(s.title + "\n" + s.cwd));
        }
    }

    /**
     * Shared styling for every row, including the empty one.
     */
    private TextView row(String text) {
        TextView t = new TextView(this);
        t.setText(text);
        t.setTextColor(0xFFCDD6F4);
        t.setTextSize(14);
        t.setPadding(24, 16, 24, 16);
        return t;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) { finish(); return true; }
        return super.onOptionsItemSelected(item);
    }
}
