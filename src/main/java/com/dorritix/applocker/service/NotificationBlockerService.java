package com.dorritix.applocker.service;

import android.app.Notification;
import android.content.Intent;
import android.os.Bundle;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dorritix.applocker.notification.NotificationHandler;
import com.dorritix.applocker.notification.NotificationItem;
import com.dorritix.applocker.notification.Utils;
import com.dorritix.applocker.utils.AppSettings;
import com.dorritix.applocker.utils.BetterAsyncTask;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Hides the notifications of protected apps while app lock is on: each one is kept through
 * NotificationHandler, removed from the status bar, and the notifications screen is told to
 * reload. Notifications of other apps are left alone.
 */
public class NotificationBlockerService extends NotificationListenerService {

    private static final String ACTION_NEW_NOTIFICATION = "inc.applock.action_new_notification";

    @Override
    public void onCreate() {
        super.onCreate();
        AppSettings.init(getApplicationContext());
        NotificationHandler.initNotificationHandler(this);
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        AppSettings settings = AppSettings.get();
        if (!settings.isEnable() || !settings.getBlockedNotiAppsList().contains(sbn.getPackageName())) {
            return;
        }
        Notification notification = sbn.getNotification();
        Bundle extras = notification.extras;

        NotificationItem item = new NotificationItem();
        // The key stays the same when the app updates its notification, so the kept item is
        // updated instead of added twice.
        item._id = sbn.getKey();
        item.notificationId = sbn.getId();
        item.packageName = sbn.getPackageName();
        item.postTime = sbn.getPostTime();
        item.title = text(extras, Notification.EXTRA_TITLE);
        item.content = text(extras, Notification.EXTRA_TEXT);
        item.iconName = Utils.iconName();
        item.ledARGB = notification.ledARGB;
        item.ledOnMS = notification.ledOnMS;
        item.ledOffMS = notification.ledOffMS;
        item.vibrateValue = vibrateJson(notification.vibrate);
        item.jsonData = extrasJson(extras);
        item.contentIntent = Utils.getContentIntent(notification.contentIntent);

        NotificationHandler.getInstance().add(item, notification);
        cancelNotification(sbn.getKey());
        // The handler stores the item on the serial background queue; announcing from that queue
        // lets the notifications screen find the item when it reloads.
        BetterAsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                LocalBroadcastManager.getInstance(NotificationBlockerService.this)
                        .sendBroadcast(new Intent(ACTION_NEW_NOTIFICATION));
            }
        });
    }

    private static String text(Bundle extras, String key) {
        if (extras == null) return null;
        CharSequence value = extras.getCharSequence(key);
        return value == null ? null : value.toString();
    }

    private static String vibrateJson(long[] pattern) {
        if (pattern == null) return null;
        JSONArray array = new JSONArray();
        for (long value : pattern) array.put(value);
        return array.toString();
    }

    /**
     * The texts of the notification (title, text, sub text, big text, summary) as a JSON object.
     */
    private static String extrasJson(Bundle extras) {
        JSONObject object = new JSONObject();
        String[] keys = {Notification.EXTRA_TITLE, Notification.EXTRA_TEXT, Notification.EXTRA_SUB_TEXT,
                Notification.EXTRA_BIG_TEXT, Notification.EXTRA_SUMMARY_TEXT};
        try {
            for (String key : keys) {
                String value = text(extras, key);
                if (value != null) object.put(key, value);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return object.toString();
    }
}
