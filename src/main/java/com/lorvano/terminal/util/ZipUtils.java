/*
 * Unpacks a zip archive, or copies a folder tree, into a destination folder, and decompresses
 * single gzip files. unzip either hands a folder to copyTree, which recurses over its children and
 * copies each file through FileUtils, or streams each zip entry into a file under dest. gunzip
 * reports failure by its return value instead of throwing.
 */
package com.lorvano.terminal.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Unpacking of plugin archives and gzip files.
 */
public final class ZipUtils {

    private ZipUtils() {}

    /**
     * Extracts a zip into dest, or, when zipOrDir is a folder, copies its content into dest
     * recursively.
     */
    public static void unzip(File zipOrDir, File dest) throws IOException {
        if (zipOrDir.isDirectory()) {
            copyTree(zipOrDir, dest);
            return;
        }
        // Entries come in archive order; read returns only the current entry's bytes and stops at
        // its end, so one 8 KiB buffer serves every entry.
        try (ZipInputStream zin = new ZipInputStream(new FileInputStream(zipOrDir))) {
            ZipEntry e;
            byte[] buf = new byte[8192];
            while ((e = zin.getNextEntry()) != null) {
                File out = new File(dest, e.getName());
                if (e.isDirectory()) {
                    out.mkdirs();
                    continue;
                }
                // An entry's folder may have no entry of its own, so parents are made here; out
                // always has a parent because it is built under dest.
                out.getParentFile().mkdirs();
                try (OutputStream os = new FileOutputStream(out)) {
                    int n;
                    while ((n = zin.read(buf)) > 0) os.write(buf, 0, n);
                }
            }
        }
    }

    /** Decompresses a gzip file into out; false when in is missing or not valid gzip. */
    public static boolean gunzip(File in, File out) {
        // GZIPInputStream reads the header as it opens, before out is created, so a file that is
        // not gzip fails without touching out.
        try (InputStream gz = new GZIPInputStream(new FileInputStream(in));
             OutputStream os = new FileOutputStream(out)) {
            byte[] buf = new byte[8192];
            int n;
            while ((n = gz.read(buf)) > 0) os.write(buf, 0, n);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private static void copyTree(File src, File dst) throws IOException {
        if (src.isDirectory()) {
            if (!FileUtils.ensureDir(dst)) throw new IOException("cannot create " + dst);
            File[] children = src.listFiles();
            // A null listing means the folder could not be read, and it becomes an error instead
            // of an empty copy.
            if (children == null) throw new IOException("cannot list " + src);
            for (File c : children) copyTree(c, new File(dst, c.getName()));
        } else {
            FileUtils.copy(src, dst);
        }
    }
}
