/*
 * Watches this app's usage-stats app op, then opens the Usage Access settings screen with a guide
 * on top. Each change to the op is checked again and reported through IPermissionCallback, and
 * PrivacyService is started each time. Once access is granted, it broadcasts an unlock for its own
 * package, returns to the chosen activity and stops watching. startWatching must come before any
 * stopWatching call, because isWatching records whether a listener is registered.
 */
package com.dorritix.applocker.deviceutils;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.dorritix.applocker.HomeActivity;
import com.dorritix.applocker.service.PrivacyService;

public class UsagePermission {

    private final Activity mActivity;
    private final IPermissionCallback lCallback;

    private boolean isWatching = false;
    private boolean permitted = false;
    private final Intent defaultIntent;

    public UsagePermission(Activity activity, IPermissionCallback callback) {
        mActivity = activity;
        lCallback = callback;
        // This activity is reopened once access is granted; the second constructor lets the caller
        // choose a different one.
        defaultIntent = new Intent(mActivity, HomeActivity.class);
        defaultIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        defaultIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
    }

    public UsagePermission(Activity activity, Class<? extends Activity> returnActivity, IPermissionCallback callback) {
        mActivity = activity;
        lCallback = callback;
        defaultIntent = new Intent(mActivity, returnActivity);
        defaultIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        defaultIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
    }

    /**
     * The listener is registered only while watching and is removed by stopWatching.
     */
    private AppOpsManager.OnOpChangedListener mCallback = new AppOpsManager.OnOpChangedListener() {
        @Override
        public void onOpChanged(String op, String packageName) {
            // Events for other ops or packages are ignored.
            if (op != null && packageName != null) {
                if (op.equals(AppOpsManager.OPSTR_GET_USAGE_STATS)) {
                    if (packageName.equals(mActivity.getPackageName())) {
                        // Reads the current mode again instead of assuming the change was a grant,
                        // because revoking access fires the same event.
                        permitted = isPermissionPermitted(mActivity);
                        lCallback.onPermissionChange(permitted);
                        PrivacyService.startService(mActivity.getApplicationContext());
                        if (permitted) {
                            // Sent only to this app's own package, naming this package as the
                            // extra.
                            Intent sendIntent = new Intent().setAction("applock.watcher.APP_UNLOCKED").putExtra("extra", mActivity.getPackageName()).setPackage(mActivity.getPackageName());
                            mActivity.sendBroadcast(sendIntent);
                            mActivity.startActivity(defaultIntent);
                            // Watching continues after a denial and stops only after a grant, so
                            // the user can still enable access later.
                            stopWatching();
                        }
                    }
                }
            }
        }
    };

    public void startWatching() {
        try {
            AppOpsManager appOpsManager = (AppOpsManager) mActivity.getSystemService(Context.APP_OPS_SERVICE);
            appOpsManager.startWatchingMode(AppOpsManager.OPSTR_GET_USAGE_STATS, mActivity.getPackageName(), mCallback);
            // Set once the listener is registered, so stopWatching removes it even if settings
            // fails to open; that failure skips the guide.
            isWatching = true;
            Intent intent = new Intent(android.provider.Settings.ACTION_USAGE_ACCESS_SETTINGS);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mActivity.startActivity(intent);
            // The guide is posted after the settings launch with the helper's 200 ms delay. If
            // anything above throws, the catch skips the rest silently.
            PermissionHelper.startUsageGuide(mActivity);
        } catch (Exception e) {
        }
    }

    public void stopWatching() {
        try {
            // Without this guard, calling stopWatching before startWatching, or calling it twice,
            // would try to remove a listener that was never added.
            if (!isWatching) {
                return;
            }
            AppOpsManager appOpsManager = (AppOpsManager) mActivity.getSystemService(Context.APP_OPS_SERVICE);
            appOpsManager.stopWatchingMode(mCallback);
            isWatching = false;
        } catch (Exception e) {
        }
    }

    public static boolean isPermissionPermitted(Context context) {

        // These versions have no usage-stats op, so access counts as granted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) return true;
        // Older than Android 5.0

        try {
            AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), 0);
            int mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, applicationInfo.uid, applicationInfo.packageName);
            return (mode == AppOpsManager.MODE_ALLOWED);

        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
