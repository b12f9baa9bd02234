/*
 * Turns stored notifications back into actions and supports their storage. getContentIntent copies
 * the target of a captured PendingIntent into a NotifDbUtil.ContentIntent, and getPendingIntent
 * with the two getIntent overloads rebuilds something sendable from it. handleNotification prefers
 * the live Notification held by NotificationHandler and falls back to that rebuild. The other
 * helpers name, write and delete icon files and check whether this package is an enabled
 * notification listener.
 */
package com.dorritix.applocker.notification;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.Settings;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class Utils {
    private static final String ENABLED_NOTIFICATION_LISTENERS = "enabled_notification_listeners";

    /**
     * Does nothing for a null or empty path and ignores both a false return from File.delete and
     * any exception, so a missing file is not an error.
     */
    static void delete(String path) {
        if (TextUtils.isEmpty(path)) {
            return;
        }
        try {
            new File(path).delete();
        }catch (Exception e){}
    }

    /**
     * The live Notification exists only in memory, so after a process restart the lookup returns
     * null and a PendingIntent is rebuilt from the stored fields. Any exception from sending is
     * swallowed and the item is deleted either way, so a tap removes it even when nothing
     * launches.
     */
    public static void handleNotification(Context context, NotificationItem bean){
        Notification notification = NotificationHandler.getInstance().getNotification(bean._id);
        try{
            if(notification==null||
                    notification.contentIntent==null){
                getPendingIntent(context,bean).send();
            }else{
                notification.contentIntent.send();
            }
        }catch ( Exception e){}
        NotificationHandler.getInstance().deleteNotification(bean);
    }

    /**
     * Picks the target in order: with no stored package, the launcher activity of the notifying
     * app; otherwise the stored component as an activity, then as a service, then as a broadcast.
     * An activity or service that exists but is not exported is replaced by the launcher activity
     * of the stored package. Request code 0 with FLAG_UPDATE_CURRENT means Intents equal under
     * filterEquals share one PendingIntent whose extras are updated.
     */
    public static PendingIntent getPendingIntent(Context context, NotificationItem bean) {
        if (bean.contentIntent == null || TextUtils.isEmpty(bean.contentIntent.packageName)) {
            return PendingIntent.getActivity(context, 0, getIntent(context, bean.packageName), PendingIntent.FLAG_UPDATE_CURRENT);
        }

        Intent i =  getIntent(bean.contentIntent);

        PackageManager packageManager = context.getPackageManager();
        ComponentName componentName = new ComponentName(bean.contentIntent.packageName,bean.contentIntent.className);
        PendingIntent pendingIntent;

        try{
            if(packageManager.getActivityInfo(componentName,0).exported){
                pendingIntent = PendingIntent.getActivity(context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
            }else{
                pendingIntent = PendingIntent.getActivity(context,0, getIntent(context,bean.contentIntent.packageName),PendingIntent.FLAG_UPDATE_CURRENT);
            }
        }catch (PackageManager.NameNotFoundException e) {
            try{
                if(packageManager.getServiceInfo(componentName,0).exported){
                    pendingIntent = PendingIntent.getService(context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
                }else{
                    pendingIntent = PendingIntent.getActivity(context,0, getIntent(context,bean.contentIntent.packageName),PendingIntent.FLAG_UPDATE_CURRENT);
                }
            }catch ( PackageManager.NameNotFoundException e1){
                pendingIntent = PendingIntent.getBroadcast(context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
            }
        }
        return pendingIntent;
    }

    /**
     * Scans every launcher activity and returns an explicit Intent for the first one in the given
     * package, with FLAG_ACTIVITY_NEW_TASK so it can start from a non-activity context. Returns
     * null when no launcher activity matches or the query throws.
     */
    public static Intent getIntent(Context context, String packageName)
    {
        Intent launchIntent = new Intent(Intent.ACTION_MAIN);
        launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        try{
            PackageManager packageManager = context.getPackageManager();
            List<ResolveInfo> apps = packageManager.queryIntentActivities(launchIntent,0);

            for (int i = 0; i < apps.size(); i++)
            {
                ResolveInfo ri = apps.get(i);
                String activityPackage = ri.activityInfo.packageName;


                if (activityPackage.equals(packageName)) {

                    Intent intent = new Intent();
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setClassName(activityPackage, ri.activityInfo.name);

                    return intent;
                }
            }
        }catch (Exception e){}

        return null;
    }

    /**
     * Builds an explicit Intent naming the stored component; empty action, type and data are left
     * unset, and each stored category is added.
     */
    public static Intent getIntent(NotifDbUtil.ContentIntent contentIntent) {
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (!TextUtils.isEmpty(contentIntent.action)) {
            intent.setAction(contentIntent.action);
        }

        // setData clears the type and setType clears the data, so when both are stored they are
        // set together; for example type image/png with a content data string keeps both, while
        // setting them one after another would keep only the second.
        if (!TextUtils.isEmpty(contentIntent.type) && !TextUtils.isEmpty(contentIntent.dataString)) {
            intent.setDataAndType(Uri.parse(contentIntent.dataString), contentIntent.type);
        }else{
            if (!TextUtils.isEmpty(contentIntent.type)) {
                intent.setType(contentIntent.type);
            }
            if (!TextUtils.isEmpty(contentIntent.dataString)) {
                intent.setData(Uri.parse(contentIntent.dataString));
            }
        }

        TextUtils.isEmpty(contentIntent.scheme);

        intent.setClassName(contentIntent.packageName, contentIntent.className);

        if (contentIntent.categoryList != null) {
            for (String cat : contentIntent.categoryList) {
                intent.addCategory(cat);
            }
        }
        return intent;
    }

    /**
     * Returns 32 lowercase hex characters: the 36-character UUID string with its four dashes
     * removed.
     */
    public static String iconName(){
        return UUID.randomUUID().toString().replace("-","");
    }

    /**
     * Reads the Intent inside a PendingIntent by calling its non-public getIntent method through
     * reflection. If the lookup or call fails, the result keeps its empty defaults and null
     * categoryList. Getter results replace the defaults even when null, and without a component
     * packageName stays empty, which makes getPendingIntent fall back to the launcher activity.
     */
    public static NotifDbUtil.ContentIntent getContentIntent(PendingIntent pendingIntent) {
        NotifDbUtil.ContentIntent contentIntent = new NotifDbUtil.ContentIntent();
        Intent innerIntent;
        try {
            Method getIntent = pendingIntent.getClass().getDeclaredMethod("getIntent");
            getIntent.setAccessible(true);
            innerIntent = (Intent)getIntent.invoke(pendingIntent);

            contentIntent.action = innerIntent.getAction();
            contentIntent.type = innerIntent.getType();
            contentIntent.dataString = innerIntent.getDataString();
            contentIntent.scheme = innerIntent.getScheme();
            Set<String> set = innerIntent.getCategories();
            if (null != set) {
                contentIntent.categoryList = new ArrayList<String>();
                contentIntent.categoryList.addAll(set);
            }
            if (null != innerIntent.getComponent()) {
                contentIntent.className = innerIntent.getComponent().getClassName();
                contentIntent.packageName = innerIntent.getComponent().getPackageName();
            }

        } catch (Exception e) {
        }
        return contentIntent;
    }

    /**
     * Creates missing parent directories first. Returns null when the file cannot be opened or
     * written. PNG is lossless, so the quality argument of 100 has no effect.
     */
    static File saveImage(String fileName, Bitmap bitmap) {
        try {
            File file = new File(fileName);
            if (!file.getParentFile().exists()) {
                file.getParentFile().mkdirs();
            }
            // A FileOutputStream without append truncates an existing file, so saving under the
            // same path replaces the previous icon.
            FileOutputStream fos = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.close();
            return file;
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * The secure setting holds colon-separated flattened component names; for example
     * "a.b/.X:c.d/c.d.Y" splits into two entries. Any enabled component whose package equals this
     * app's counts, whatever its class; entries unflattenFromString cannot parse are skipped, and
     * an unset or empty setting gives false.
     */
    public static boolean isNotificationEnabled(Context context) {
        String pkgName = context.getPackageName();
        final String flat = Settings.Secure.getString(context.getContentResolver(),
                ENABLED_NOTIFICATION_LISTENERS);
        if (!TextUtils.isEmpty(flat)) {
            final String[] names = flat.split(":");
            for (int i = 0; i < names.length; i++) {
                final ComponentName cn = ComponentName.unflattenFromString(names[i]);
                if (cn != null) {
                    if (TextUtils.equals(pkgName, cn.getPackageName())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
}
