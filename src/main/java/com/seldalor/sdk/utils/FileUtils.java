/*
 * Static file helpers with no state between calls: existence checks, copying a stream to a path,
 * MD5 hashing and comparison, and deletion. copyFile(File, File) opens the source and hands it to
 * the stream overload. compareMd5 hashes each file through getMd5ByFile.
 */
package com.seldalor.sdk.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;

public class FileUtils {

    public static boolean fileExists(String path) {
        return new File(path).exists();
    }

    public static void copyFile(File from, File to) throws IOException {
        // The stream overload closes the input stream opened here once copying ends.
        copyFile(new FileInputStream(from), to.getAbsolutePath());
    }

    /**
     * Writes the stream to the path and closes it.
     */
    public static void copyFile(InputStream in, String toPath) throws IOException {
        // An existing file at toPath is overwritten, not appended to.
        OutputStream out = new FileOutputStream(toPath);
        try {
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
        } finally {
            in.close();
            out.close();
        }
    }

    /**
     * The file's MD5 as 32 lower-case hex digits, or null when it can't be read.
     */
    public static String getMd5ByFile(File file) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            InputStream in = new FileInputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int len;
                while ((len = in.read(buffer)) != -1) {
                    digest.update(buffer, 0, len);
                }
            } finally {
                in.close();
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest()) {
                // %02x keeps the leading zero for bytes below 0x10 and prints a negative byte as
                // its unsigned value, so byte -1 becomes "ff" and the 16-byte digest always yields
                // 32 characters.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            // Any failure, including a missing or unreadable file, yields null instead of an
            // exception.
            return null;
        }
    }

    /**
     * True when both files exist and have the same MD5.
     */
    public static boolean compareMd5(File first, File second) {
        String md5 = getMd5ByFile(first);
        // A null first hash short-circuits to false, and a null second hash makes equals false, so
        // an unreadable file never matches, even another unreadable one.
        return md5 != null && md5.equals(getMd5ByFile(second));
    }

    public static void deleteFile(String path) {
        File file = new File(path);
        if (file.exists()) {
            // The result of delete is ignored, so a failed deletion goes unreported.
            file.delete();
        }
    }
}
