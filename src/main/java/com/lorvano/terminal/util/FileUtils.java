package com.lorvano.terminal.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * Small file helpers. Text is always UTF-8.
 */
public final class FileUtils {

    private FileUtils() {}

    /** Size in 1024-based units: "512 B", "1.5 KB", "3.2 MB". */
    public static String humanSize(long bytes) {
        if (bytes < 1024) return bytes + " B";
        String[] units = {"KB", "MB", "GB", "TB", "PB", "EB"};
        double v = bytes / 1024.0;
        int u = 0;
        while (v >= 1024 && u < units.length - 1) { v /= 1024; u++; }
        return String.format(Locale.US, "%.1f %s", v, units[u]);
    }

    /**
     * Whole file as text; "" when it is missing or unreadable. Reads to end of stream, so /proc
     * files (which report length 0) work too.
     */
    public static String readText(File f) {
        try (InputStream in = new FileInputStream(f)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return "";
        }
    }

    /** Replaces the file's content, creating its parent folder; false on failure. */
    public static boolean writeText(File f, String text) {
        return writeBytes(f, text.getBytes(StandardCharsets.UTF_8));
    }

    /** Replaces the file's content, creating its parent folder; false on failure. */
    public static boolean writeBytes(File f, byte[] data) {
        File parent = f.getAbsoluteFile().getParentFile();
        if (parent != null) parent.mkdirs();
        try (OutputStream out = new FileOutputStream(f)) {
            out.write(data);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** Deletes a file or a folder with everything in it; false when f could not be deleted. */
    public static boolean deleteRecursive(File f) {
        if (f.isDirectory()) {
            File[] children = f.listFiles();
            if (children != null) for (File c : children) deleteRecursive(c);
        }
        return f.delete();
    }

    /** Total length of the files under f (f itself when it is a file). */
    public static long sizeRecursive(File f) {
        if (!f.isDirectory()) return f.length();
        long total = 0;
        File[] children = f.listFiles();
        if (children != null) for (File c : children) total += sizeRecursive(c);
        return total;
    }

    /** Copies src over dst (the parent folder of dst must exist). */
    public static void copy(File src, File dst) throws IOException {
        try (InputStream in = new FileInputStream(src);
             OutputStream out = new FileOutputStream(dst)) {
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        }
    }

    /** Creates the folder and its parents when missing; true when it exists afterwards. */
    public static boolean ensureDir(File dir) {
        return dir.isDirectory() || dir.mkdirs();
    }
}
