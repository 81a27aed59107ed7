/*
 * Draws each home-screen widget instance with a fixed title and subtitle and a tap target that
 * opens MainActivity. triggerUpdate redraws all placed instances by broadcasting the standard
 * update action to this provider, which leads back into onUpdate.
 */
package com.lorvano.terminal.system;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.lorvano.terminal.R;
import com.lorvano.terminal.ui.MainActivity;

public final class JolzWidgetProvider extends AppWidgetProvider {
    @Override
    public void onUpdate(Context ctx, AppWidgetManager mgr, int[] ids) {
        // Each widget id gets its own RemoteViews. Because they all use request code 0 with
        // FLAG_UPDATE_CURRENT, they share one PendingIntent.
        for (int id : ids) {
            RemoteViews rv = new RemoteViews(ctx.getPackageName(), R.layout.widget_jolz);
            rv.setTextViewText(R.id.widget_title, "jolz");
            rv.setTextViewText(R.id.widget_subtitle, "Tap to open terminal");
            Intent i = new Intent(ctx, MainActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            PendingIntent pi = PendingIntent.getActivity(ctx, 0, i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            rv.setOnClickPendingIntent(R.id.widget_root, pi);
            mgr.updateAppWidget(id, rv);
        }
    }

    /**
     * Does nothing when no instance is placed. The broadcast carries all ids, so onUpdate redraws
     * each one. Any exception is swallowed.
     */
    public static void triggerUpdate(Context ctx) {
        try {
            AppWidgetManager mgr = AppWidgetManager.getInstance(ctx);
            int[] ids = mgr.getAppWidgetIds(new ComponentName(ctx, JolzWidgetProvider.class));
            if (ids != null && ids.length > 0) {
                Intent i = new Intent(ctx, JolzWidgetProvider.class);
                i.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
                ctx.sendBroadcast(i);
            }
        } catch (Exception ignored) {}
    }
}
