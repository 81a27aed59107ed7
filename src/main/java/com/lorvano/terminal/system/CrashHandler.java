/*
 * Installs one process-wide default uncaught-exception handler. It writes a crash report under the
 * app files directory, then passes the exception to whatever default handler existed when attach
 * first ran. The report holds thread, device and app details, the stack trace and the result of
 * Logger.tail(200). A second file keeps the first chunk of a logcat dump.
 */
package com.lorvano.terminal.system;

import android.content.Context;
import android.os.Build;

import com.lorvano.terminal.util.FileUtils;
import com.lorvano.terminal.util.Logger;
import com.lorvano.terminal.util.SysUtils;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

/**
 * Installs a process-wide uncaught exception handler. Writes a stack trace +
 * recent log tail to $HOME/crashes/crash-<ts>.txt and then hands the exception
 * to the previously installed handler.
 */
public final class CrashHandler implements Thread.UncaughtExceptionHandler {
    private final Context ctx;
    /**
     * Captured at construction, so this is the handler that was the default before attach replaced
     * it.
     */
    private final Thread.UncaughtExceptionHandler previous;
    private static CrashHandler instance;

    private CrashHandler(Context ctx) {
        this.ctx = ctx;
        this.previous = Thread.getDefaultUncaughtExceptionHandler();
    }

    public static void attach(Context ctx) {
        if (instance == null) {
            // Repeated attach calls do nothing. The application context is kept, so the static
            // instance holds no activity.
            instance = new CrashHandler(ctx.getApplicationContext());
            Thread.setDefaultUncaughtExceptionHandler(instance);
        }
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        try {
            // Any failure while saving is swallowed, so the previous handler still receives the
            // exception.
            saveCrash(t, e);
        } catch (Exception ignored) {}
        if (previous != null) previous.uncaughtException(t, e);
    }

    private void saveCrash(Thread t, Throwable e) {
        File dir = new File(ctx.getFilesDir(), "crashes");
        if (!dir.exists()) dir.mkdirs();
        // Locale.US keeps digits and separators ASCII, giving names of the form
        // crash-yyyy-MM-dd_HH-mm-ss.txt.
        String ts = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.US).format(new Date());
        File out = new File(dir, "crash-" + ts + ".txt");
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        pw.println("=== jolz crash report ===");
        pw.println("Thread: " + t.getName());
        pw.println("Date: " + new Date());
        pw.println("Android: " + Build.VERSION.RELEASE + " (sdk " + Build.VERSION.SDK_INT + ")");
        pw.println("Device: " + Build.MANUFACTURER + " " + Build.MODEL);
        pw.println("App version: " + SysUtils.appVersionName(ctx));
        pw.println();
        e.printStackTrace(pw);
        pw.println();
        pw.println("=== logcat tail ===");
        pw.println(Logger.tail(200));
        FileUtils.writeText(out, sw.toString());
        Logger.e("CrashHandler", "crash saved to " + out.getAbsolutePath(), e);
        // also save the first chunk of `logcat -d -t 200` output
        try {
            // Only one read is made, so at most 8192 bytes, whatever that first read returns, go
            // to logcat-<ts>.txt beside the report. Failures here leave the already written report
            // intact.
            Process p = new ProcessBuilder("/system/bin/logcat", "-d", "-t", "200").start();
            byte[] buf = new byte[8192];
            int n = p.getInputStream().read(buf);
            if (n > 0) {
                FileUtils.writeBytes(new File(dir, "logcat-" + ts + ".txt"),
                    Arrays.copyOf(buf, n));
            }
        } catch (Exception ignored) {}
    }
}
