/*
 * Runs the plugin boot scripts once per service instance on a background thread, under a
 * foreground notification on Android 8.0 and later, then stops itself. The work starts in onCreate
 * rather than onStartCommand, so repeated start requests while the service is alive do not run the
 * scripts again.
 */
package com.lorvano.terminal.system;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.lorvano.terminal.App;
import com.lorvano.terminal.R;
import com.lorvano.terminal.ui.MainActivity;
import com.lorvano.terminal.util.Logger;

public final class BootService extends Service {
    /**
     * Id passed to startForeground; it differs from ForegroundService's id, so the two
     * notifications stay separate.
     */
    private static final int NOTIF_ID = 0xB007;

    @Override public IBinder onBind(Intent intent) { return null; }

    @Override
    public void onCreate() {
        super.onCreate();
        Notification n = buildNotification("jolz boot scripts running");
        // Required after startForegroundService, which BootReceiver and PackageReceiver use on
        // these versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) startForeground(NOTIF_ID, n);
        new Thread(() -> {
            try {
                // Scripts run only when the preference is enabled. Exceptions are logged, and
                // stopSelf runs in every case so the service does not linger.
                if (App.get().prefs().isBootScriptsEnabled()) {
                    App.get().plugins().runBootScripts();
                }
            } catch (Exception e) {
                Logger.e("BootService", "boot scripts failed", e);
            }
            stopSelf();
        }, "jolz-boot").start();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) { return START_NOT_STICKY; }

    private Notification buildNotification(String text) {
        Intent open = new Intent(this, MainActivity.class);
        // Tapping the notification opens MainActivity in a fresh task.
        open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent pi = PendingIntent.getActivity(this, 0, open,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return new NotificationCompat.Builder(this, NotificationHelper.CHANNEL_BOOT)
            .setContentTitle("jolz")
            .setContentText(text)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentIntent(pi)
            .setAutoCancel(true)
            .setOngoing(false)
            .build();
    }
}
