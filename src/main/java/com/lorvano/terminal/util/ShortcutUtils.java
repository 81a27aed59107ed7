package com.lorvano.terminal.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.pm.ShortcutInfoCompat;
import androidx.core.content.pm.ShortcutManagerCompat;
import androidx.core.graphics.drawable.IconCompat;

import com.lorvano.terminal.R;
import com.lorvano.terminal.ui.MainActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Launcher shortcuts. Each opens MainActivity with a jolz://<command> link, which it offers to run.
 */
public final class ShortcutUtils {

    private ShortcutUtils() {}

    /** Adds (or updates, on later calls) the sysinfo, meminfo and ps shortcuts. */
    public static void createAppShortcuts(Context ctx) {
        String[][] items = {
                {"sysinfo", "System info"},
                {"meminfo", "Memory"},
                {"ps", "Processes"},
        };
        List<ShortcutInfoCompat> list = new ArrayList<>();
        for (String[] it : items) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("jolz://" + it[0]))
                    .setClass(ctx, MainActivity.class);
            list.add(new ShortcutInfoCompat.Builder(ctx, "cmd_" + it[0])
                    .setShortLabel(it[1])
                    .setIcon(IconCompat.createWithResource(ctx, R.mipmap.ic_launcher))
                    .setIntent(intent)
                    .build());
        }
        ShortcutManagerCompat.addDynamicShortcuts(ctx, list);
    }
}
