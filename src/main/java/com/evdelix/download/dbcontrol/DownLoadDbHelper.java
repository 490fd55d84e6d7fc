/*
 * Persists download tasks in one SQLite table keyed by task id. DownLoadManager writes rows with
 * save and delete and reads them back with getAll when it recovers tasks.
 */
package com.evdelix.download.dbcontrol;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.evdelix.download.dbcontrol.bean.SQLDownLoadInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The download tasks kept across restarts, one row per task id.
 */
public class DownLoadDbHelper extends SQLiteOpenHelper {
    private static final String TABLE = "download_info";

    public DownLoadDbHelper(Context context) {
        // Schema version 1; onUpgrade is only called when this number rises, so it is never
        // reached with this value.
        super(context, "evdelix_download.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // taskID is the primary key, which lets save's replace overwrite a task's earlier row
        // instead of adding another.
        db.execSQL("CREATE TABLE " + TABLE + " (taskID TEXT PRIMARY KEY, url TEXT, fileName TEXT,"
                + " filePath TEXT, fileSize INTEGER, downloadSize INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * replace inserts the row, or replaces the existing row with the same taskID, so saving a task
     * again updates its sizes.
     */
    public void save(SQLDownLoadInfo info) {
        ContentValues values = new ContentValues();
        values.put("taskID", info.getTaskID());
        values.put("url", info.getUrl());
        values.put("fileName", info.getFileName());
        values.put("filePath", info.getFilePath());
        values.put("fileSize", info.getFileSize());
        values.put("downloadSize", info.getDownloadSize());
        getWritableDatabase().replace(TABLE, null, values);
    }

    public void delete(String taskID) {
        // Deleting an id that has no row changes nothing.
        getWritableDatabase().delete(TABLE, "taskID = ?", new String[]{taskID});
    }

    public List<SQLDownLoadInfo> getAll() {
        List<SQLDownLoadInfo> infos = new ArrayList<>();
        // No order is requested, so rows come back in whatever order SQLite returns them. An empty
        // table gives an empty list.
        Cursor cursor = getReadableDatabase().query(TABLE, null, null, null, null, null, null);
        try {
            while (cursor.moveToNext()) {
                SQLDownLoadInfo info = new SQLDownLoadInfo();
                info.setTaskID(cursor.getString(cursor.getColumnIndex("taskID")));
                info.setUrl(cursor.getString(cursor.getColumnIndex("url")));
                info.setFileName(cursor.getString(cursor.getColumnIndex("fileName")));
                info.setFilePath(cursor.getString(cursor.getColumnIndex("filePath")));
                info.setFileSize(cursor.getLong(cursor.getColumnIndex("fileSize")));
                info.setDownloadSize(cursor.getLong(cursor.getColumnIndex("downloadSize")));
                infos.add(info);
            }
        } finally {
            // Closed in finally, so a failing getter does not leave the cursor open.
            cursor.close();
        }
        return infos;
    }
}
