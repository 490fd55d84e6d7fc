/*
 * Keeps retry requests in SQLite, one row per EvdelixRetryModel, so pending retries survive a
 * restart. add writes a model and copies the generated row id back into it, getAll rebuilds every
 * row into a model, and delete removes a row by that id. Each call opens and closes its own
 * database handle. Headers are stored as the Base64 text built by the model and are decoded by the
 * model on read.
 */
package com.evdelix.net_retry;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.evdelix.net_retry.http.request.Request;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class EvdelixRetryDb extends SQLiteOpenHelper {
    /**
     * Passed to SQLiteOpenHelper, which calls onCreate for a new database and onUpgrade when this
     * number is higher than the stored one.
     */
    private static final int DB_VERSION = 1;

    private static final String DB_NAME = "dl_retry";
    private static final String TABLE_NAME = DB_NAME;

    public EvdelixRetryDb(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        // Every column except id is NOT NULL, so every value written by add must be present;
        // headerData gets an empty string rather than null when a model has no headers.
        String CREATE_TABLE = "create table if not exists " + TABLE_NAME + "(id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "url text NOT NULL," +
                "requestMethod text NOT NULL," +
                "dataType text NOT NULL," +
                "paramsData text NOT NULL," +
                "headerData text NOT NULL," +
                "delayMillis long NOT NULL," +
                "createTime long NOT NULL" +
                ");";
        db.execSQL(CREATE_TABLE);
    }

    void add(EvdelixRetryModel model) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();

        values.put("url", model.getUrl());
        // Enums are stored with toString and read back with valueOf in getAll, so this text must
        // stay the constant name.
        values.put("dataType", model.getDataType().toString());
        values.put("requestMethod", model.getRequestMethod().toString());
        values.put("paramsData", model.getData());
        values.put("headerData", model.buildHeaderString());
        values.put("delayMillis", model.getDelayMillis());
        values.put("createTime", model.getCreateTime());
        //保存创建的model到数据库中，获取数据库中的id并且设置到model实体中
        long id = db.insert(TABLE_NAME, null, values);
        // The stored id lets the row be removed later through delete.
        model.setDbId(id);
        db.close();
    }

    List<EvdelixRetryModel> getAll() {
        List<EvdelixRetryModel> resultList = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.query(TABLE_NAME, null, null, null, null, null, null);

        while (cursor.moveToNext()) {
            String url = cursor.getString(cursor.getColumnIndex("url"));
            String method = cursor.getString(cursor.getColumnIndex("requestMethod"));
            Request.RequestMethod requestMethod = Request.RequestMethod.valueOf(method);
            long createTime = cursor.getLong(cursor.getColumnIndex("createTime"));
            long delayMillis = cursor.getLong(cursor.getColumnIndex("delayMillis"));
            // Headers start as null here and are filled from the decoded headerData below; an
            // empty stored header string decodes to a null map.
            EvdelixRetryModel evdelixRetryModel = new EvdelixRetryModel(url, requestMethod, null, delayMillis, createTime);
            evdelixRetryModel.setDbId(cursor.getLong(cursor.getColumnIndex("id")));
            String headerString = cursor.getString(cursor.getColumnIndex("headerData"));
            Map<String, String> headerMap = evdelixRetryModel.stringToParams(headerString);
            evdelixRetryModel.setHeaderMap(headerMap);

            String dataType = cursor.getString(cursor.getColumnIndex("dataType"));
            String paramsData = cursor.getString(cursor.getColumnIndex("paramsData"));
            evdelixRetryModel.setData(paramsData, Request.DataType.valueOf(dataType));
            resultList.add(evdelixRetryModel);

        }
        cursor.close();
        db.close();
        return resultList;
    }

    void delete(long id) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(TABLE_NAME, "id = ?", new String[]{String.valueOf(id)});
        db.close();
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
}
