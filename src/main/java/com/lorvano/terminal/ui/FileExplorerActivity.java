/*
 * Lists one directory at a time, starting at the shell's home directory, and lets the user move
 * through the tree by tapping rows. listDir is the only way the location changes: it stores the
 * directory in currentDir, rewrites the path label and rebuilds every row through addRow.
 * onCreate, row taps and the back key all go through it. Tapping a directory row opens that
 * directory, and tapping a file only shows a toast with its name and size.
 */
package com.lorvano.terminal.ui;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.lorvano.terminal.R;
import com.lorvano.terminal.shell.ShellEnvironment;
import com.lorvano.terminal.util.FileUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Simple one-pane file explorer: lists directories and files under the
 * current directory, with parent navigation and file info.
 */
public class FileExplorerActivity extends AppCompatActivity {

    private TextView pathView;
    private LinearLayout listContainer;
    private File currentDir;
    /**
     * One formatter is reused for every row. Locale.US keeps the output the same whatever the
     * device language is, but the time zone is still the device default.
     */
    private final SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file_explorer);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        pathView = findViewById(R.id.path_view);
        listContainer = findViewById(R.id.file_list);
        currentDir = ShellEnvironment.homeDir();
        listDir(currentDir);
    }

    private void listDir(File dir) {
        // onBackPressed reads currentDir to decide whether to go up or close, so it must be
        // updated on every change of directory.
        currentDir = dir;
        pathView.setText(dir.getAbsolutePath());
        // Old rows are removed first. Without this, rows from earlier directories would pile up
        // under the new ones.
        listContainer.removeAllViews();

        // ".." entry
        if (dir.getParentFile() != null) {
            // The filesystem root has no parent, so it gets no ".." row. The lambda captures dir,
            // so the row opens the parent of the directory that was shown when the row was built.
            addRow("..", "(parent)", 0, true, v -> listDir(dir.getParentFile()));
        }

        File[] files = dir.listFiles();
        // listFiles returns null when the path cannot be read as a directory. A readable but empty
        // directory returns an empty array instead, and shows nothing except "..".
        if (files == null) {
            addRow("(empty or inaccessible)", "", 0, false, null);
            return;
        }
        // sort: dirs first then files, both alphabetical
        List<File> sorted = new ArrayList<>();
        for (File f : files) sorted.add(f);
        Collections.sort(sorted, new Comparator<File>() {
            @Override public int compare(File a, File b) {
                // Directories always sort before files, and names are compared without case. For
                // example, b.txt, Apps/ and a.txt sort to Apps, a.txt, b.txt.
                if (a.isDirectory() != b.isDirectory()) return a.isDirectory() ? -1 : 1;
                return a.getName().compareToIgnoreCase(b.getName());
            }
        });
        for (File f : sorted) {
            String size = f.isDirectory() ? "<DIR>" : FileUtils.humanSize(f.length());
            // lastModified returns 0 when the time cannot be read, which formats as the start of
            // the epoch in the local time zone.
            String mod = fmt.format(new Date(f.lastModified()));
            addRow(f.getName(), size + "  " + mod, f.length(), f.isDirectory(),
                    v -> {
                        if (f.isDirectory()) listDir(f);
                        else toast("File: " + f.getName() + " (" + FileUtils.humanSize(f.length()) + ")");
                    });
        }
    }

    /**
     * Builds one horizontal row of three monospace TextViews: a directory marker, the name and the
     * info text.
     */
    private void addRow(String name, String info, long size, boolean isDir, View.OnClickListener onClick) {
        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setPadding(24, 16, 24, 16);
        row.setGravity(android.view.Gravity.CENTER_VERTICAL);
        TextView typeMarker = new TextView(this);
        typeMarker.setText(isDir ? "[D]" : "   ");
        typeMarker.setTextColor(0xFFCBA6F7);
        typeMarker.setTypeface(android.graphics.Typeface.MONOSPACE);
        typeMarker.setTextSize(13);
        row.addView(typeMarker, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        TextView nameText = new TextView(this);
        nameText.setText(name);
        nameText.setTextColor(isDir ? 0xFF8BE9FD : 0xFFCDD6F4);
        nameText.setTypeface(android.graphics.Typeface.MONOSPACE);
        nameText.setTextSize(13);
        // A width of zero with weight 1 lets the name take all the leftover space. This pushes
        // infoText to the right edge.
        LinearLayout.LayoutParams np = new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        np.setMarginStart(16);
        row.addView(nameText, np);
        TextView infoText = new TextView(this);
        infoText.setText(info);
        infoText.setTextColor(0xFF7F849C);
        infoText.setTypeface(android.graphics.Typeface.MONOSPACE);
        infoText.setTextSize(11);
        row.addView(infoText, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        // Rows without a listener, such as the inaccessible placeholder, get neither a click
        // handler nor the background.
        if (onClick != null) {
            row.setOnClickListener(onClick);
            row.setBackgroundResource(R.drawable.extra_key_bg);
        }
        listContainer.addView(row);
    }

    private void toast(String m) {
        android.widget.Toast.makeText(this, m, android.widget.Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onBackPressed() {
        // The back key climbs one level per press. It stops at the home directory or at the root,
        // and then leaves the activity normally.
        if (currentDir != null && currentDir.getParentFile() != null
                && !currentDir.equals(ShellEnvironment.homeDir())) {
            listDir(currentDir.getParentFile());
            return;
        }
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar Up arrow closes the whole explorer instead of moving to the parent
        // directory.
        if (item.getItemId() == android.R.id.home) { finish(); return true; }
        return super.onOptionsItemSelected(item);
    }
}
