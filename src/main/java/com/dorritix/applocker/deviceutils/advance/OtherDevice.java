/*
 * Default IDevice implementation. It checks and requests the overlay permission through the
 * standard Settings screen, handles usage access by starting a UsagePermission watcher or opening
 * the usage-access settings screen, and reports no autostart support. The watcher created by
 * handleUsageAccess is kept in a field and stopped by destroy, which the callback calls when a
 * permission change is reported. startAutorunScreen lets subclasses try several vendor screens in
 * order.
 */
package com.dorritix.applocker.deviceutils.advance;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import com.dorritix.applocker.R;
import com.dorritix.applocker.deviceutils.IPermissionCallback;
import com.dorritix.applocker.deviceutils.PermissionHelper;
import com.dorritix.applocker.deviceutils.UsagePermission;

public class OtherDevice implements IDevice  {

    private UsagePermission permission;
    /**
     * Any reported change, granted or not, stops watching, so one watcher serves a single change.
     */
    private IPermissionCallback callback = new IPermissionCallback() {
        @Override
        public void onPermissionChange(boolean granted) {
            destroy();
        }
    };

    @Override
    public boolean permittedOverlay(Context context) {
        // Below Android 6.0 the overlay permission is granted at install time, so only API 23 and
        // later queries Settings.canDrawOverlays.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(context);
    }

    @Override
    public void handleOverlay(Context context) {
        // Exceptions, such as no activity handling the intent, are swallowed, so the caller gets
        // no sign that the screen failed to open.
        try {
            if (context instanceof Activity){
                ((Activity) context).startActivityForResult(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + context.getPackageName())), 12);
            }else {
                context.startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + context.getPackageName())).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
            PermissionHelper.startGuideText(context, R.string.guide_drawing_over_other_apps);
        } catch (Exception e) {
        }
    }

    public void destroy() {
        // Below Android 5.0 nothing is stopped; the null check covers destroy running before
        // handleUsageAccess has created a watcher.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            return;
        if (permission != null)
            permission.stopWatching();
    }


    @Override
    public void handleUsageAccess(Context context) {
        // An Activity gets a UsagePermission bound to its own class, which is stored in the field
        // so destroy can reach it. Only a plain Context opens the usage-access settings screen
        // here.
        if (context instanceof Activity){
            Activity activity = (Activity) context;
             permission = new UsagePermission(activity, activity.getClass(), callback);
            permission.startWatching();
        }else {
            try {
                context.startActivity(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                PermissionHelper.startUsageGuide(context);
            } catch (Exception e) {
            }
        }

    }

    @Override
    public boolean handleAutorun(Context context) {
        return false;
    }

    public boolean hasAutoRun(Context context) {
        return false;
    }

    /**
     * Opens the first of the maker's autostart screens, given as package and class pairs, that
     * starts, then the list guide. Returns false only when none starts.
     */
    protected boolean startAutorunScreen(Context context, String... packagesAndClasses) {
        // The i + 1 bound drops a trailing unpaired entry; with three arguments only the pair at
        // indexes 0 and 1 is tried. Each failure is printed before the next pair is tried.
        for (int i = 0; i + 1 < packagesAndClasses.length; i += 2) {
            try {
                PermissionHelper.start(packagesAndClasses[i], packagesAndClasses[i + 1], context);
                PermissionHelper.startListGuide(context);
                return true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

}
