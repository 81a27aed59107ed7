package com.lorvano.terminal.util;

import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * Runtime permission requests.
 */
public final class PermissionUtils {

    private PermissionUtils() {}

    /** Requests the permission unless it is already granted; the answer goes to the activity. */
    public static void ask(Activity activity, int requestCode, String permission) {
        if (ContextCompat.checkSelfPermission(activity, permission)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
        }
    }
}
