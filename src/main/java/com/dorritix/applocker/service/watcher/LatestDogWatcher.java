/*
 * Finds the foreground app from recent usage events and polls through a delayed handler message
 * whose handling calls onUpdate, which checks once and schedules the next check 300 ms later.
 * Checks run only once usage access has been seen as granted; an app-ops listener rechecks the
 * grant whenever it changes for this app and runs a check. stopWatch and onDestroy remove the
 * pending message, which ends the loop.
 */
package com.dorritix.applocker.service.watcher;

import android.app.AppOpsManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Message;

public class LatestDogWatcher extends DogWatcher {

    private boolean permitted = false;
    private UsageStatsManager usm;

    public LatestDogWatcher(Context context) {
        super(context);
        permitted = isPermitUsageAccess();
        if (permitted) {
            usm = (UsageStatsManager) mContext.getSystemService(Context.USAGE_STATS_SERVICE);
        }
        // Relies on appOpsManager below, which is already set because field initializers run right
        // after super() and before this body.
        appOpsManager.startWatchingMode(AppOpsManager.OPSTR_GET_USAGE_STATS, mContext.getPackageName(), mCallback);
    }

    private final AppOpsManager.OnOpChangedListener mCallback = new AppOpsManager.OnOpChangedListener() {
        @Override
        public void onOpChanged(String op, String packageName) {
            if ((packageName != null) && (op != null)) {
                if (op.equals(AppOpsManager.OPSTR_GET_USAGE_STATS)) {
                    if (packageName.equals(mContext.getPackageName())) {
                        permitted = isPermitUsageAccess();

                        if (permitted) {
                            usm = (UsageStatsManager) mContext.getSystemService(Context.USAGE_STATS_SERVICE);
                        }

                        onUpdate();
                    }
                }
            }
        }
    };

    @Override
    public void onUpdate() {
        // usm stays null until access is seen as granted; returning here also stops the
        // self-rescheduling loop until the listener calls onUpdate again.
        if (usm == null) {
            return;
        }
        onPackageChanged(getCurrentPackage());
        startWatch(300);
    }

    private final AppOpsManager appOpsManager = (AppOpsManager) mContext.getSystemService(Context.APP_OPS_SERVICE);


    private final UpdateHandler mUpdateHandler = new UpdateHandler(this);

    private static class UpdateHandler extends Handler {
        DogWatcher dogWatcher;

        UpdateHandler(DogWatcher mWatcher) {
            dogWatcher = mWatcher;
        }

        @Override
        public void handleMessage(Message msg) {
            // Only code 4, the one startWatch posts, triggers a check.
            if (msg.what == 4) {
                dogWatcher.onUpdate();
            }
        }
    }

    @Override
    public void startWatch(long timeMillis) {
        // Removing first keeps at most one message pending, so a repeat call only moves the next
        // check.
        mUpdateHandler.removeMessages(4);
        mUpdateHandler.sendEmptyMessageDelayed(4, timeMillis);
    }

    @Override
    public void stopWatch() {
        mUpdateHandler.removeMessages(4);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stopWatch();
        if ((appOpsManager != null) && (mCallback != null)) {
            appOpsManager.stopWatchingMode(mCallback);
        }
    }

    private String getCurrentPackage() {
        String currentApp = null;

        try {
            UsageEvents mUsageEvents;
            long time = System.currentTimeMillis();

            // We get usage events for the last 10 seconds
            try {
                // Covers the last 10 seconds plus 2.5 seconds ahead; if that query throws, it is
                // retried ending at the current time.
                mUsageEvents = usm.queryEvents(time - 10000, time + 2500);
            } catch (Exception e) {
                e.printStackTrace();
                mUsageEvents = usm.queryEvents(time - 10000, time);
            }

            if (mUsageEvents == null) {
                return currentApp;
            }

            UsageEvents.Event currentEvent = new UsageEvents.Event();

            // The last MOVE_TO_FOREGROUND in the window wins; with none, null is returned and
            // onPackageChanged ignores it.
            while (mUsageEvents.hasNextEvent()) {
                mUsageEvents.getNextEvent(currentEvent);

                if (currentEvent.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND) {
                    currentApp = currentEvent.getPackageName();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return currentApp;
    }

    public boolean isPermitUsageAccess() {
        boolean isPermitUsageAccess;

        try {
            ApplicationInfo ai;
            ai = mPackageManager.getApplicationInfo(mContext.getPackageName(), 0);
            // Only MODE_ALLOWED counts as access; if this app's own package cannot be found, the
            // result is false.
            int mode = appOpsManager.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, ai.uid, ai.packageName);
            isPermitUsageAccess = (mode == AppOpsManager.MODE_ALLOWED);
        } catch (PackageManager.NameNotFoundException e) {
            isPermitUsageAccess = false;
        }

        return isPermitUsageAccess;
    }
}
