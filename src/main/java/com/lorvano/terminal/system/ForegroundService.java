/*
 * Keeps the app in the foreground with an ongoing "jolz is running" notification on the sessions
 * channel, and every start command posts it again.
 */
package com.lorvano.terminal.system;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.lorvano.terminal.R;
import com.lorvano.terminal.ui.MainActivity;

public final class ForegroundService extends Service {
    private static final int NOTIF_ID = 0xF012;

    @Override public IBinder onBind(Intent intent) { return null; }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Notification n = buildNotification("jolz is running");
        // Below API 26 no foreground call is made, so the notification is not shown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) startForeground(NOTIF_ID, n);
        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY;
    }

    private Notification buildNotification(String text) {
        // Unlike BootService's intent, this one sets no task flags. FLAG_IMMUTABLE is required for
        // PendingIntents from Android 12.
        PendingIntent pi = PendingIntent.getActivity(this, 0,
            new Intent(this, MainActivity.class),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return new NotificationCompat.Builder(this, NotificationHelper.CHANNEL_SESSION)
            .setContentTitle("jolz")
            .setContentText(text)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentIntent(pi)
            .setOngoing(true)
            .build();
    }
}
