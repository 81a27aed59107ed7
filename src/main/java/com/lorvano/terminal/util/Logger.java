package com.lorvano.terminal.util;

import android.content.Context;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

/**
 * App log: every line goes to android.util.Log under "jolz.<tag>" and into a bounded in-memory
 * buffer of the most recent lines, which tail() returns (the crash report includes it).
 */
public final class Logger {

    private static final int MAX_LINES = 500;
    private static final ArrayDeque<String> LINES = new ArrayDeque<>();
    private static final SimpleDateFormat TIME = new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US);

    private Logger() {}

    /** Marks the start of this process's log with the app's package name. */
    public static void init(Context ctx) {
        i("Logger", "started for " + ctx.getPackageName());
    }

    public static void i(String tag, String msg) {
        Log.i("jolz." + tag, msg);
        keep('I', tag, msg);
    }

    public static void w(String tag, String msg) {
        Log.w("jolz." + tag, msg);
        keep('W', tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e("jolz." + tag, msg);
        keep('E', tag, msg);
    }

    /** The throwable is logged with its stack trace; the buffer keeps only its one-line summary. */
    public static void e(String tag, String msg, Throwable t) {
        Log.e("jolz." + tag, msg, t);
        keep('E', tag, msg + ": " + t);
    }

    /** The last n buffered lines, oldest first, joined with newlines; "" when there are none. */
    public static synchronized String tail(int n) {
        StringBuilder sb = new StringBuilder();
        int skip = LINES.size() - n;
        Iterator<String> it = LINES.iterator();
        for (int i = 0; it.hasNext(); i++) {
            String line = it.next();
            if (i < skip) continue;
            if (sb.length() > 0) sb.append('\n');
            sb.append(line);
        }
        return sb.toString();
    }

    private static synchronized void keep(char level, String tag, String msg) {
        if (LINES.size() >= MAX_LINES) LINES.removeFirst();
        LINES.addLast(TIME.format(new Date()) + " " + level + "/" + tag + ": " + msg);
    }
}
