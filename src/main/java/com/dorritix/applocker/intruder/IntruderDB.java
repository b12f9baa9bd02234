package com.dorritix.applocker.intruder;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * SQLite store of the intruder records. Deleting a record also deletes its photo file, so the
 * app's files hold only pictures that are still listed.
 */
public class IntruderDB extends SQLiteOpenHelper {

    private static final String TABLE = "intruders";

    public IntruderDB(Context context) {
        super(context, "intruders.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE + " (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "time INTEGER, " +
                "packageName TEXT, " +
                "passType INTEGER, " +
                "activity TEXT, " +
                "picPath TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    /**
     * Stores the record and gives it its row id. Returns false when the insert failed.
     */
    public boolean addSnooper(IntruderItem item) {
        ContentValues values = new ContentValues();
        values.put("time", item.getTime());
        values.put("packageName", item.getPackageName());
        values.put("passType", item.getPassType());
        values.put("activity", item.getActivity());
        values.put("picPath", item.getPicPath());
        long id = getWritableDatabase().insert(TABLE, null, values);
        item.setId(id);
        return id != -1;
    }

    /**
     * Every record, newest first.
     */
    public List<IntruderItem> getAllSnoopers() {
        List<IntruderItem> list = new ArrayList<>();
        Cursor cursor = getReadableDatabase().query(TABLE, null, null, null, null, null,
                "time DESC, _id DESC");
        try {
            while (cursor.moveToNext()) {
                IntruderItem item = new IntruderItem();
                item.setId(cursor.getLong(cursor.getColumnIndexOrThrow("_id")));
                item.setTime(cursor.getLong(cursor.getColumnIndexOrThrow("time")));
                item.setPackageName(cursor.getString(cursor.getColumnIndexOrThrow("packageName")));
                item.setPassType(cursor.getInt(cursor.getColumnIndexOrThrow("passType")));
                item.setActivity(cursor.getString(cursor.getColumnIndexOrThrow("activity")));
                item.setPicPath(cursor.getString(cursor.getColumnIndexOrThrow("picPath")));
                list.add(item);
            }
        } finally {
            cursor.close();
        }
        return list;
    }

    /**
     * Deletes one record and its photo. True only when the row was there and is gone.
     */
    public boolean deleteSnooper(IntruderItem item) {
        int rows = getWritableDatabase().delete(TABLE, "_id = ?",
                new String[]{String.valueOf(item.getId())});
        if (rows > 0) deletePicture(item.getPicPath());
        return rows > 0;
    }

    /**
     * Deletes every record and every photo. False when the database could not be written.
     */
    public boolean deleteSnoopers() {
        try {
            List<IntruderItem> items = getAllSnoopers();
            getWritableDatabase().delete(TABLE, null, null);
            for (IntruderItem item : items) {
                deletePicture(item.getPicPath());
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    private static void deletePicture(String path) {
        if (path != null) new File(path).delete();
    }
}
