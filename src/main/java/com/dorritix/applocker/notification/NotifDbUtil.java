/*
 * Stores captured notifications in one SQLite table and maps rows to NotificationItem objects and
 * back. Every query and write gets its database from the helper held by the NotificationHandler
 * singleton, so NotificationHandler.initNotificationHandler must run before any method here.
 * getContentValues and getNewNotification are the two halves of the row mapping and must name the
 * same columns as the CREATE TABLE statement in NotificationDbHelper. Each notification's tap
 * target is kept as a JSON string in jsonContentIntent and turned back into an object by
 * ContentIntent.parse.
 */
package com.dorritix.applocker.notification;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotifDbUtil {

    /**
     * Builds an item from the cursor's current row, finding each column by name so the table's
     * column order does not matter. item._id receives logicId, not the table's autoincrement _id
     * column. postTime is stored as TEXT and read back with getLong, which SQLite converts. A null
     * or empty jsonContentIntent yields a ContentIntent with default fields.
     */
    private static NotificationItem getNewNotification(Cursor cursor) {
        NotificationItem item = new NotificationItem();
        item._id = cursor.getString(cursor.getColumnIndex("logicId"));
        item.notificationId = cursor.getInt(cursor.getColumnIndex("notificationId"));
        item.packageName = cursor.getString(cursor.getColumnIndex("packageName"));
        item.postTime = cursor.getLong(cursor.getColumnIndex("postTime"));
        item.title = cursor.getString(cursor.getColumnIndex("title"));
        item.content = cursor.getString(cursor.getColumnIndex("content"));
        item.iconName = cursor.getString(cursor.getColumnIndex("iconName"));
        item.ledARGB = cursor.getInt(cursor.getColumnIndex("ledARGB"));
        item.ledOnMS = cursor.getInt(cursor.getColumnIndex("ledOnMS"));
        item.ledOffMS = cursor.getInt(cursor.getColumnIndex("ledOffMS"));
        item.jsonData = cursor.getString(cursor.getColumnIndex("jsonData"));
        item.vibrateValue = cursor.getString(cursor.getColumnIndex("vibrateArray"));
        String contentJson = cursor.getString(cursor.getColumnIndex("jsonContentIntent"));
        item.contentIntent = ContentIntent.parse(contentJson);
        return item;
    }

    /**
     * Returns the first row whose logicId matches, or null when there is none;
     * NotificationHandler.add uses that null to choose between insert and update.
     */
    public static NotificationItem getNotificationById(String logicId) {

        SQLiteDatabase db = NotificationHandler.getInstance().getReadableDb();
        Cursor cursor = db.query("NotificationInfoTable", null, "logicId = ?" , new String[]{logicId}, null,null,null);
        NotificationItem item = null;
        if (cursor.moveToNext()) {
            item = getNewNotification(cursor);
        }

        cursor.close();

        return item;
    }


    /**
     * Deletes every row but leaves the stored icon files alone, which is why
     * NotificationHandler.clearAll deletes them before calling this.
     */
    public static void clearNotifications() {
        SQLiteDatabase db = NotificationHandler.getInstance().getWritableDb();
        db.delete("NotificationInfoTable",null,null);
    }

    /**
     * Adds a row without checking logicId, so calling it twice for one item stores two rows;
     * NotificationHandler.add looks the id up first to avoid that.
     */
    public static void insertNotification(NotificationItem item) {
        SQLiteDatabase db = NotificationHandler.getInstance().getWritableDb();
        db.insert("NotificationInfoTable",null,getContentValues(item));
    }

    /**
     * Overwrites every column of the rows whose logicId equals info._id; no row is added when none
     * matches.
     */
    public static void updateNotification(NotificationItem info) {
        SQLiteDatabase db = NotificationHandler.getInstance().getWritableDb();
        db.update("NotificationInfoTable",getContentValues(info),  "logicId = ?", new String[]{info._id});
    }

    public static void deleteNotificationById(String logId) {
        SQLiteDatabase db = NotificationHandler.getInstance().getWritableDb();
        db.delete("NotificationInfoTable",  "logicId = ?", new String[]{logId});
    }

    /**
     * Maps an item to column values for both insert and update. postTime is turned into a string,
     * so ordering by postTime compares text; values with the same digit count, such as
     * 1700000000000 and 1700000000500, still sort as they would as numbers.
     */
    private static ContentValues getContentValues(NotificationItem info) {
        ContentValues values = new ContentValues();
        values.put("logicId", info._id);
        values.put("notificationId", info.notificationId);
        values.put("packageName", info.packageName);
        values.put("postTime", info.postTime + "");
        values.put("title", info.title);
        values.put("content", info.content);
        values.put("iconName", info.iconName);
        values.put("ledARGB", info.ledARGB);
        values.put("ledOnMS", info.ledOnMS);
        values.put("ledOffMS", info.ledOffMS);
        values.put("jsonData", info.jsonData);
        values.put("vibrateArray", info.vibrateValue);
        values.put("jsonContentIntent", info.getContent());
        return values;
    }


    /**
     * Reads every row, newest postTime first (compared as text), and closes the cursor before
     * returning.
     */
    public static ArrayList<NotificationItem> getAllNotification() {
        ArrayList<NotificationItem> list = new ArrayList<>();
        SQLiteDatabase db = NotificationHandler.getInstance().getReadableDb();
        Cursor cursor = db.query("NotificationInfoTable", null, null, null, null,null, "postTime DESC");
        while (cursor.moveToNext()) {
            list.add(getNewNotification(cursor));
        }
        cursor.close();
        return list;

    }



    /**
     * One row per package name, ordered by post time descending.
     */
    public static ArrayList<NotificationItem> getAllNotificationInGroup()
    {
        // Groups by packageName with no aggregate, so SQLite picks which row of each package is
        // returned; the ORDER BY then sorts those chosen rows, not the rows inside a group.
        ArrayList<NotificationItem> list = new ArrayList<>();
        SQLiteDatabase db = NotificationHandler.getInstance().getReadableDb();
        Cursor cursor = db.query("NotificationInfoTable", null, null,
                null, "packageName",
                null, "postTime DESC");
        while (cursor.moveToNext()) {
            list.add(getNewNotification(cursor));
        }
        cursor.close();
        return list;
    }




    /**
     * Storable description of an Intent, filled from a PendingIntent by Utils.getContentIntent and
     * rebuilt into an Intent by Utils.getIntent. String fields default to empty so callers can
     * test them with TextUtils.isEmpty; categoryList stays null until parse or getContentIntent
     * creates it.
     */
    public static class ContentIntent {

        public String action = "";
        public String type = "";
        public String dataString = "";
        public String scheme = "";
        public ArrayList<String> categoryList;
        public String className = "";
        public String packageName="";

        /**
         * Null or empty input returns defaults with a null categoryList. Any parsed object gets a
         * non-null categoryList, left empty when the key is missing, and absent keys give ""
         * through optString. Malformed JSON makes the JSONObject constructor throw; the exception
         * is swallowed and all defaults remain.
         */
        public static ContentIntent parse(String jsonStr) {
            ContentIntent mContentIntent = new ContentIntent();
            if (TextUtils.isEmpty(jsonStr)) {
                return mContentIntent;
            }
            try {
                JSONObject object = new JSONObject(jsonStr);
                mContentIntent.action = object.optString("action");
                mContentIntent.type = object.optString("type");
                mContentIntent.dataString = object.optString("dataString");
                mContentIntent.scheme = object.optString("scheme");
                mContentIntent.className = object.optString("className");
                mContentIntent.packageName = object.optString("packageName");
                mContentIntent.categoryList = new ArrayList<>();
                JSONArray array = object.optJSONArray("categoryList");
                if (array == null) {
                    return mContentIntent;
                }
                for (int i = 0; i < array.length(); i++) {
                    mContentIntent.categoryList.add(array.getString(i));
                }
            } catch (JSONException e) {
            }
            return mContentIntent;
        }

        /**
         * Android's JSONObject.put drops a key whose value is null, so a null field is absent from
         * the output and comes back from parse as "". A null categoryList is written as an empty
         * array and parses back as an empty list.
         */
        public String toJson() {
            JSONObject object = new JSONObject();
            try {
                object.put("action", action);
                object.put("type", type);
                object.put("dataString", dataString);
                object.put("scheme", scheme);
                object.put("className", className);
                object.put("packageName", packageName);

                JSONArray array = new JSONArray();
                if (categoryList != null) {
                    for (Object o : categoryList) {
                        array.put(o);
                    }
                }

                object.put("categoryList", array);
                return object.toString();
            } catch (JSONException e) {
            }

            return object.toString();
        }

        @Override
        public String toString() {
            return "PendingIntentInfo{" +
                    "action='" + action + '\'' +
                    ", type='" + type + '\'' +
                    ", dataString='" + dataString + '\'' +
                    ", scheme='" + scheme + '\'' +
                    ", className='" + className + '\'' +
                    ", packageName='" + packageName + '\'' +
                    ", categoryList=" + categoryList +
                    '}';
        }
    }

    /**
     * Uses Notifications_data.db at schema version 1; SQLiteOpenHelper opens the file lazily on
     * the first getReadableDatabase or getWritableDatabase call and runs onCreate only when the
     * file is new.
     */
    public static class NotificationDbHelper extends SQLiteOpenHelper {

        public NotificationDbHelper(Context context) {
            super(context, "Notifications_data.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // If the CREATE statement throws, the exception is swallowed, setTransactionSuccessful
            // is skipped, and endTransaction rolls the work back.
            db.beginTransaction();
            try {
                db.execSQL("CREATE TABLE IF NOT EXISTS NotificationInfoTable (" +
                        "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                        "logicId TEXT, " +
                        "notificationId INTEGER, " +
                        "packageName TEXT, " +
                        "postTime TEXT," +
                        "title TEXT," +
                        "content TEXT," +
                        "iconName TEXT," +
                        "ledARGB INTEGER," +
                        "ledOnMS INTEGER," +
                        "ledOffMS INTEGER," +
                        "vibrateArray TEXT, " +
                        "jsonData TEXT," +
                        "jsonContentIntent TEXT" +
                        ");");
                db.setTransactionSuccessful();
            } catch (Exception e) {
            } finally {
                db.endTransaction();
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        }
    }
}
