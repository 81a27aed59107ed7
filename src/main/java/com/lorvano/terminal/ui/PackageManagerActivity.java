/*
 * Gives a screen for the package manager obtained from App. Buttons call its update, upgrade,
 * list, clean and stats operations, and a text field takes either a pkg command line or a search
 * term. Package lists go into one list that the adapter reads directly, so each change replaces
 * the list's contents in place and then notifies the adapter. Manager callbacks and command output
 * reach the output text through runOnUiThread. The listener set in onCreate is set to null in
 * onDestroy.
 */
package com.lorvano.terminal.ui;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lorvano.terminal.App;
import com.lorvano.terminal.R;
import com.lorvano.terminal.pkg.PackageInfo;
import com.lorvano.terminal.pkg.PackageManager;
import com.lorvano.terminal.pkg.PkgCommand;
import com.lorvano.terminal.util.FileUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * UI for jolz package manager.
 */
public class PackageManagerActivity extends AppCompatActivity {

    private EditText input;
    private TextView output;
    private RecyclerView results;
    /**
     * Shared by reference with the adapter, so it must be changed in place and never reassigned,
     * or the adapter would keep showing the old list.
     */
    private final List<PackageInfo> data = new ArrayList<>();
    private PkgAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pkg);
        setSupportActionBar(findViewById(R.id.toolbar));
        if (getSupportActionBar() != null) getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        input = findViewById(R.id.pkg_input);
        output = findViewById(R.id.pkg_output);
        results = findViewById(R.id.pkg_results);
        results.setLayoutManager(new LinearLayoutManager(this));
        adapter = new PkgAdapter(data);
        results.setAdapter(adapter);

        PackageManager pm = App.get().pkg();
        // Each callback goes through runOnUiThread because appendOut touches a view.
        pm.setListener(new PackageManager.Listener() {
            @Override public void onStateChanged(PackageManager.State s) {
                runOnUiThread(() -> appendOut("[state] " + s.name().toLowerCase()));
            }
            @Override public void onProgress(String step, int percent) {
                // A negative percent prints the step alone; step fetch with 40 prints "fetch
                // (40%)".
                runOnUiThread(() -> appendOut(step + (percent >= 0 ? " (" + percent + "%)" : "")));
            }
            @Override public void onComplete(String op, boolean ok) {
                runOnUiThread(() -> appendOut((ok ? "[ok] " : "[fail] ") + op));
            }
        });

        Button btnUpdate = findViewById(R.id.btn_update);
        Button btnUpgrade = findViewById(R.id.btn_upgrade);
        Button btnList = findViewById(R.id.btn_list);
        Button btnInstalled = findViewById(R.id.btn_installed);
        Button btnClean = findViewById(R.id.btn_clean);
        Button btnStats = findViewById(R.id.btn_stats);

        // Update and upgrade print nothing themselves; any output they produce arrives through the
        // listener above.
        btnUpdate.setOnClickListener(v -> pm.updateIndex());
        btnUpgrade.setOnClickListener(v -> pm.upgrade());
        btnList.setOnClickListener(v -> {
            data.clear();
            data.addAll(pm.availablePackages());
            adapter.notifyDataSetChanged();
        });
        btnInstalled.setOnClickListener(v -> {
            data.clear();
            data.addAll(pm.installedPackages());
            adapter.notifyDataSetChanged();
        });
        btnClean.setOnClickListener(v -> { pm.cleanCache(); appendOut("cache cleaned"); });
        // Stats queries both package lists afresh, so the counts reflect the manager at the moment
        // of the click.
        btnStats.setOnClickListener(v -> {
            appendOut("Arch: " + pm.arch());
            appendOut("Installed: " + pm.installedPackages().size());
            appendOut("Available: " + pm.availablePackages().size());
            appendOut("Cache: " + FileUtils.humanSize(pm.totalCacheSize()));
        });

        // Any editor action submits the trimmed line, whatever its action id. A blank line is
        // consumed without dispatch, and the field is cleared only after a dispatch.
        input.setOnEditorActionListener((v, a, e) -> {
            String line = input.getText().toString().trim();
            if (line.isEmpty()) return true;
            dispatch(line);
            input.setText("");
            return true;
        });
    }

    /**
     * Splits on runs of whitespace, and the first word picks the mode. With pkg, the rest become
     * arguments: "pkg install vim" gives [install, vim]. With search, only the second word is
     * used, so "search foo bar" searches for foo and a bare search passes an empty term. Any other
     * first word is ignored without output.
     */
    private void dispatch(String line) {
        String[] parts = line.split("\\s+");
        if (parts.length == 0) return;
        if (parts[0].equals("pkg")) {
            String[] args = new String[parts.length - 1];
            System.arraycopy(parts, 1, args, 0, args.length);
            // A new command object is built for each line. Its sink routes print, error and exit
            // through runOnUiThread, tagging errors with [err] and the exit code with [exit n].
            PkgCommand cmd = new PkgCommand(App.get().pkg(), new PkgCommand.OutputSink() {
                @Override public void print(String line) { runOnUiThread(() -> appendOut(line)); }
                @Override public void error(String line) { runOnUiThread(() -> appendOut("[err] " + line)); }
                @Override public void exit(int code) { runOnUiThread(() -> appendOut("[exit " + code + "]")); }
            });
            cmd.dispatch(args);
        } else if (parts[0].equals("search")) {
            data.clear();
            data.addAll(App.get().pkg().search(parts.length > 1 ? parts[1] : ""));
            adapter.notifyDataSetChanged();
        }
    }

    private void appendOut(String s) {
        output.append(s);
        output.append("\n");
    }

    @Override
    protected void onDestroy() {
        // Passes null so the shared manager is left without this screen's listener once the screen
        // is destroyed.
        App.get().pkg().setListener(null);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) { finish(); return true; }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Static, so it holds no reference to the activity; it binds rows from the list it was given,
     * which is the activity's data list.
     */
    private static class PkgAdapter extends RecyclerView.Adapter<PkgAdapter.VH> {
        private final List<PackageInfo> data;
        PkgAdapter(List<PackageInfo> d) { data = d; }
        /**
         * Rows are plain TextViews built in code, with no layout inflation.
         */
        @NonNull @Override public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            TextView tv = new TextView(parent.getContext());
            tv.setPadding(24, 16, 24, 16);
            tv.setTextSize(13);
            tv.setTextColor(0xFFE0E0E0);
            return new VH(tv);
        }
        @Override public void onBindViewHolder(@NonNull VH holder, int position) {
            PackageInfo p = data.get(position);
            // Installed packages get an [i] marker and others get three spaces, so the names line
            // up. Example: an installed vim 9.0 prints "[i] vim 9.0", then the description
            // indented on a second line; a null description leaves that line blank.
            String st = p.installed ? "[i]" : "   ";
            ((TextView) holder.itemView).setText(String.format(Locale.US,
                "%s %s %s\n    %s", st, p.name, p.version, p.description == null ? "" : p.description));
        }
        @Override public int getItemCount() { return data.size(); }
        static class VH extends RecyclerView.ViewHolder { VH(@NonNull View v) { super(v); } }
    }
}
