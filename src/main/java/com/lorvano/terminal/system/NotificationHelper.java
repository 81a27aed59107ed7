/*
 * Creates the app's notification channels and posts notifications on them. Every posted
 * notification is built by base, which routes taps to MainActivity in a fresh task and dismisses
 * the notification when tapped. From Android 8.0 createChannels must run before posting, since a
 * notification naming a channel that does not exist is not shown there.
 */
package com.lorvano.terminal.system;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.lorvano.terminal.R;
import com.lorvano.terminal.ui.MainActivity;

public final class NotificationHelper {
    /**
     * Channel ids are shared with BootService (CHANNEL_BOOT) and ForegroundService
     * (CHANNEL_SESSION), so renaming one here also changes the channel their notifications name.
     */
    public static final String CHANNEL_DEFAULT = "jolz_default";
    public static final String CHANNEL_BOOT    = "jolz_boot";
    public static final String CHANNEL_PKG     = "jolz_pkg";
    public static final String CHANNEL_PLUGIN  = "jolz_plugin";
    public static final String CHANNEL_SESSION = "jolz_session";
    public static final String CHANNEL_ERROR   = "jolz_error";

    private final Context ctx;
    private final NotificationManager nm;

    public NotificationHelper(Context ctx) {
        this.ctx = ctx;
        this.nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public void createChannels() {
        // Channels exist only from API 26. Calling again with an existing id updates its name and
        // description rather than adding a second channel.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        createChannel(CHANNEL_DEFAULT, "Default", NotificationManager.IMPORTANCE_DEFAULT);
        createChannel(CHANNEL_BOOT,    "Boot scripts", NotificationManager.IMPORTANCE_LOW);
        createChannel(CHANNEL_PKG,     "Package manager", NotificationManager.IMPORTANCE_LOW);
        createChannel(CHANNEL_PLUGIN,  "Plugins", NotificationManager.IMPORTANCE_DEFAULT);
        createChannel(CHANNEL_SESSION, "Sessions", NotificationManager.IMPORTANCE_DEFAULT);
        createChannel(CHANNEL_ERROR,   "Errors", NotificationManager.IMPORTANCE_HIGH);
    }

    private void createChannel(String id, String name, int importance) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationChannel c = new NotificationChannel(id, name, importance);
        c.setDescription("jolz " + name + " channel");
        nm.createNotificationChannel(c);
    }

    public void show(int id, String title, String body) {
        nm.notify(id, base(CHANNEL_DEFAULT, title, body).build());
    }

    public void showPkg(int id, String title, String body) {
        nm.notify(id, base(CHANNEL_PKG, title, body).build());
    }

    public void showPlugin(int id, String pluginId, String title, String body) {
        NotificationCompat.Builder b = base(CHANNEL_PLUGIN, "[" + pluginId + "] " + title, body);
        // The id is offset by pluginId.hashCode(), so the same id from two plugins gives two
        // notifications. For example, pluginId "a" (hash 97) with id 1 posts as 98. pluginId must
        // be non-null, and the sum wraps on int overflow.
        nm.notify(id + pluginId.hashCode(), b.build());
    }

    public void showError(int id, String title, String body) {
        nm.notify(id, base(CHANNEL_ERROR, title, body).build());
    }

    private NotificationCompat.Builder base(String channel, String title, String body) {
        Intent intent = new Intent(ctx, MainActivity.class);
        // All notifications share request code 0 with FLAG_UPDATE_CURRENT, so they use one
        // PendingIntent.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent pi = PendingIntent.getActivity(ctx, 0, intent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return new NotificationCompat.Builder(ctx, channel)
            .setContentTitle(title)
            .setContentText(body)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentIntent(pi)
            .setAutoCancel(true);
    }

    /**
     * For plugin notifications, pass the offset id that showPlugin used.
     */
    public void cancel(int id) { nm.cancel(id); }
    public void cancelAll() { nm.cancelAll(); }
}
