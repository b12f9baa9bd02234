package com.dorritix.applocker.notification;

import android.app.Notification;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import com.dorritix.applocker.utils.BetterAsyncTask;
import com.dorritix.applocker.utils.Utilities;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Handler class for notifications
 */

public class NotificationHandler {

    /**
     * Created eagerly, but mNotificationDbHelper stays null until initNotificationHandler runs.
     * The database getters depend on that helper.
     */
    private static NotificationHandler _instance = new NotificationHandler();

    private static Context mContext;

    private NotifDbUtil.NotificationDbHelper mNotificationDbHelper;

    /**
     * Live Notification objects keyed by the item's _id (logicId). The map exists only in memory,
     * while database rows outlive the process. getNotification can therefore return null for a
     * stored item, and Utils.handleNotification then rebuilds a PendingIntent.
     */
    private HashMap<String, Notification> map = new HashMap<>();
    private ArrayList<Listener> listeners = new ArrayList<>();

    private NotificationHandler() {

    }

    /**
     * Init database..etc
     *
     * @param context Requre context
     */
    public static void initNotificationHandler(Context context) {
        // Only the application context is kept in the static field, so no activity is held by it.
        mContext = context.getApplicationContext();
        _instance.mNotificationDbHelper = new NotifDbUtil.NotificationDbHelper(context);
    }

    public static NotificationHandler getInstance() {
        return _instance;
    }

    /**
     * Notify all clients view to update with animations
     *
     * @param bean notification controller bean
     */
    private void notifyAnimate(NotificationItem bean) {
        for (Listener listener : listeners) listener.notifyAnimate(bean);
    }

    /**
     * Notify all clients view
     *
     * @param bean notification controller bean
     */
    private void notifyDefault(NotificationItem bean) {
        for (Listener listener : listeners) listener.notifyDefault(bean);
    }

    /**
     * Notify when the notification data had cleared.
     */
    private void onCleared() {
        for (Listener listener : listeners) listener.onNotificationCleared();
    }

    /**
     * Gets the relative notification
     *
     * @param id notification id
     * @return the notification
     */
    public Notification getNotification(String id) {
        return map.get(id);
    }

    /**
     * Add a notification listener.
     *
     * @param listener Listener interface
     */
    public void setListener(Listener listener) {
        // A listener is added at most once, so it gets one callback per event.
        if (listeners.contains(listener)) return;
        listeners.add(listener);
    }

    /**
     * Delete the notifications in the collection manager, including the database record.
     *
     * @param bean A notification controller item object
     */
    public void deleteNotification(final NotificationItem bean) {
        // The map and database work runs on a BetterAsyncTask. The listener callback is posted to
        // the main looper only after the row is deleted.
        BetterAsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                map.remove(bean._id);
                NotifDbUtil.deleteNotificationById(bean._id);
                final android.os.Handler mainThreadHandler = new android.os.Handler(Looper.getMainLooper());
                mainThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        notifyDefault(bean);
                    }
                });
            }
        });
    }

    /**
     * Add notification instance to the collection manager
     *
     * @param bean         Notification controller item object
     * @param notification Posted notification instance object
     */
    public void add(final NotificationItem bean, final Notification notification) {
        BetterAsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                // A null notification leaves the map, the icon file and the database untouched,
                // and no callback fires.
                if (notification == null) {
                    return;
                }
                map.put(bean._id, notification);
                // Falls back to the posting package's icon when the notification has no large
                // icon. The image is written before the row is stored.
                Bitmap icon = notification.largeIcon;
                if (null == icon) {
                    icon = Utilities.getBitmapByPackageName(mContext, bean.packageName);
                }
                Utils.saveImage(bean.getFile(mContext), icon);
                // A new logicId is inserted without notifying listeners. Only an update of an
                // existing logicId fires notifyAnimate.
                if (NotifDbUtil.getNotificationById(bean._id) == null) {
                    NotifDbUtil.insertNotification(bean);
                } else {
                    NotifDbUtil.updateNotification(bean);
                    final android.os.Handler mainThreadHandler = new android.os.Handler(Looper.getMainLooper());
                    mainThreadHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            notifyAnimate(bean);
                        }
                    });
                }
            }
        });
    }

    /**
     * Get a writable database instance
     *
     * @return the copy of database
     */
    public SQLiteDatabase getWritableDb() {
        // The helper opens or creates the database on first use, which is why callers here run it
        // from background tasks.
        return mNotificationDbHelper.getWritableDatabase();
    }

    /**
     * Remove the listener
     *
     * @param listener The listener instance
     */
    public void remove(Listener listener) {
        listeners.remove(listener);
    }

    /**
     * Get a readable instance of the database for reading data
     *
     * @return the copy of the database
     */
    public SQLiteDatabase getReadableDb() {
        return mNotificationDbHelper.getReadableDatabase();
    }

    /**
     * Clear all notifications in the collection manager, as well as database-saved notification records
     */
    public void clearAll() {
        BetterAsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                map.clear();
                // File paths are read from the rows before clearNotifications deletes them. After
                // the delete there would be no paths left to remove.
                for (NotificationItem item : NotifDbUtil.getAllNotification()) {
                    Utils.delete(item.getFile(mContext));
                }
                NotifDbUtil.clearNotifications();
                final android.os.Handler mainThreadHandler = new android.os.Handler(Looper.getMainLooper());
                mainThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        onCleared();
                    }
                });
            }
        });
    }

    /**
     * All callbacks arrive on the main thread, because NotificationHandler posts them through the
     * main looper.
     */
    public interface Listener {

        /**
         * With the animated effect to update views
         *
         * @param bean A notification controller bean
         */
        void notifyAnimate(NotificationItem bean);

        /**
         * Direct update view
         *
         * @param bean A notification controller bean
         */
        void notifyDefault(NotificationItem bean);

        /**
         * All notifications are deleted
         */
        void onNotificationCleared();
    }
}
