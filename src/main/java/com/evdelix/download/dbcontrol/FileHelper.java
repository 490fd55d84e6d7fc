package com.evdelix.download.dbcontrol;

import android.os.Environment;

import com.evdelix.downloader.BuildConfig;

/**
 * Where the downloader keeps finished packages and partial downloads.
 */
public class FileHelper {

    public static String getFileDefaultPath() {
        return Environment.getExternalStorageDirectory().getAbsolutePath() + BuildConfig.baseFilePath + "download";
    }

    public static String getTempDirPath() {
        return Environment.getExternalStorageDirectory().getAbsolutePath() + BuildConfig.baseFilePath + "temp";
    }

    /**
     * The id with every character that can't stand in a file name replaced by '_'.
     */
    public static String filterIDChars(String id) {
        return id == null ? "" : id.replaceAll("[\\\\/:*?\"<>|]", "_");
    }
}
