/*
 * Reacts to package broadcasts only for this app's own package, and starts BootService after the
 * app has been replaced.
 */
package com.lorvano.terminal.system;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.lorvano.terminal.util.Logger;

public final class PackageReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context ctx, Intent intent) {
        String action = intent.getAction() == null ? "" : intent.getAction();
        // For a package: URI the scheme-specific part is the package name. Without data, pkg stays
        // empty and never matches.
        String pkg = intent.getData() != null ? intent.getData().getSchemeSpecificPart() : "";
        Logger.i("PackageReceiver", action + " " + pkg);
        if (!pkg.equals(ctx.getPackageName())) return;
        if (Intent.ACTION_PACKAGE_REPLACED.equals(action)) {
            Intent svc = new Intent(ctx, BootService.class);
            // Starts in the foreground from API 26, as BootReceiver does.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ctx.startForegroundService(svc);
            else ctx.startService(svc);
        }
    }
}
