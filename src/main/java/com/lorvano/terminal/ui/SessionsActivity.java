package com.lorvano.terminal.ui;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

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
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(0xFF1E1E2E);
        Toolbar toolbar = new Toolbar(this);
        toolbar.setTitle("Sessions");
        toolbar.setTitleTextColor(0xFFCDD6F4);
        root.addView(toolbar);
        ScrollView scroll = new ScrollView(this);
        LinearLayout list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(list);
        root.addView(scroll, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(root);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        List<SessionManager.SavedSession> saved = new SessionManager(this).loadSaved();
        if (saved.isEmpty()) {
            list.addView(row(EMPTY_TEXT));
        }
        for (SessionManager.SavedSession s : saved) {
            list.addView(row(s.title + "\n" + s.cwd));
        }
    }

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
