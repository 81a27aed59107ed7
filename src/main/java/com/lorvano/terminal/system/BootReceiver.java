/*
 * Listens for boot, package-replaced and quick-boot broadcasts and starts BootService for each of
 * them, as a foreground service from Android 8.0 on.
 */
package com.lorvano.terminal.system;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.lorvano.terminal.util.Logger;

/**
 * Catches every boot-related broadcast and redirects to {@link BootService},
 * which runs the boot scripts off this receiver.
 */
public final class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context ctx, Intent intent) {
        // A missing action becomes "" so the log line and the comparisons below never see null.
        String action = intent.getAction() == null ? "" : intent.getAction();
        Logger.i("BootReceiver", "got " + action);
        if (!isBootAction(action)) return;

        Intent svc = new Intent(ctx, BootService.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From API 26 a background start needs startForegroundService, and BootService then
            // calls startForeground.
            ctx.startForegroundService(svc);
        } else {
            ctx.startService(svc);
        }
    }

    /**
     * Accepts the platform boot, locked-boot and package-replaced actions plus two vendor
     * quick-boot actions.
     */
    private boolean isBootAction(String a) {
        return Intent.ACTION_BOOT_COMPLETED.equals(a)
            || Intent.ACTION_LOCKED_BOOT_COMPLETED.equals(a)
            || Intent.ACTION_MY_PACKAGE_REPLACED.equals(a)
            || "android.intent.action.QUICKBOOT_POWERON".equals(a)
            || "com.htc.intent.action.QUICKBOOT_POWERON".equals(a);
    }
}
