/*
 * Computes a file's SHA-256 by streaming it in 8 KB chunks through MessageDigest, then hex-encodes
 * the 32-byte digest.
 */
package com.lorvano.terminal.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

/**
 * File digests.
 */
public final class HashUtils {

    private HashUtils() {}

    /** SHA-256 of the file as lower-case hex; "" when it cannot be read. */
    public static String sha256File(File f) {
        try (InputStream in = new FileInputStream(f)) {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) md.update(buf, 0, n);
            StringBuilder hex = new StringBuilder();
            // Each byte becomes two hex digits, high nibble first. Masking with 0xF drops the sign
            // bits, so byte -1 gives "ff".
            for (byte b : md.digest()) hex.append(Character.forDigit((b >> 4) & 0xF, 16))
                    .append(Character.forDigit(b & 0xF, 16));
            return hex.toString();
        } catch (Exception e) {
            return "";
        }
    }
}
