package com.dorritix.applocker.notification;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * A notification kept away from the status bar while its app is locked. _id is the logic id the
 * store and NotificationHandler match items by; the icon is saved as a PNG named after iconName
 * in the app's files.
 */
public class NotificationItem {

    public String _id;
    public int notificationId;
    public String packageName;
    public long postTime;
    public String title;
    public String content;
    public String iconName;
    public int ledARGB;
    public int ledOnMS;
    public int ledOffMS;
    public String jsonData;
    public String vibrateValue;
    public NotifDbUtil.ContentIntent contentIntent;

    /**
     * The content intent as the JSON stored in the database, or null when there is none.
     */
    public String getContent() {
        return contentIntent == null ? null : contentIntent.toJson();
    }

    /**
     * Path of this item's icon file, whether or not it has been written yet.
     */
    public String getFile(Context context) {
        return new File(new File(context.getFilesDir(), "notification_icons"), iconName + ".png")
                .getAbsolutePath();
    }

    /**
     * The icon file, or null when it was never written.
     */
    public File getIconFile(Context context) {
        File file = new File(getFile(context));
        return file.exists() ? file : null;
    }

    public Uri getUri(Context context) {
        return Uri.fromFile(new File(getFile(context)));
    }

    /**
     * Post time as shown in the list, e.g. "05 Mar, 09:41 PM".
     */
    public String getTime() {
        return new SimpleDateFormat("dd MMM, hh:mm a", Locale.ENGLISH).format(postTime);
    }
}
