/*
 * Polls the top running task through a repeating AlarmManager alarm that starts PrivacyService at
 * the requested interval. onUpdate reads the top task's package and short activity name and passes
 * both to onPackageChanged. lastAlarmTime records the armed interval, so starting again with the
 * same interval does nothing until stopWatch resets it.
 */
package com.dorritix.applocker.service.watcher;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.SystemClock;

import com.dorritix.applocker.service.PrivacyService;

public class LegacyDogWatcher extends DogWatcher {

    private final AlarmManager mAlarmManager;
    private final PendingIntent mPendingIntent;
    private long lastAlarmTime = 0;

    public LegacyDogWatcher(Context context) {
        super(context);
        Intent serviceIntent = new Intent(mContext, PrivacyService.class);
        mPendingIntent = PendingIntent.getService(mContext, 0, serviceIntent, 0);
        mAlarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);

        startWatch(300);
    }

    @Override
    public void startWatch(long timeMillis) {
        // A repeat start with the armed interval returns early; stopWatch sets lastAlarmTime to 0
        // so the next start arms again.
        if (timeMillis == lastAlarmTime) {
            return;
        }
        if (mAlarmManager != null && mPendingIntent != null) {
            stopWatch();
            lastAlarmTime = timeMillis;
            // Fires at once, then every timeMillis; ELAPSED_REALTIME alarms do not wake a sleeping
            // device.
            mAlarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime(), timeMillis, mPendingIntent);
        }
    }

    @Override
    public void stopWatch() {
        if (mAlarmManager != null && mPendingIntent != null) {
            lastAlarmTime = 0;
            mAlarmManager.cancel(mPendingIntent);
        }
    }

    @Override
    public void onUpdate() {
        String[] pInfo;
        pInfo = getPName();
        // A null result, from any failed lookup, skips the check this round.
        if (pInfo != null && pInfo.length == 2) {
            onPackageChanged(pInfo[0], pInfo[1]);
        }
    }

    private String[] getPName() {
        String[] ret = null;
        try {
            ActivityManager.RunningTaskInfo task = mActivityManager.getRunningTasks(1).get(0);
            String pkgName = task.topActivity.getPackageName();
            String actName = task.topActivity.getShortClassName();

            // getPackageInfo throws for an unknown package; the catch then leaves the result null.
            PackageInfo pkgInfo = mPackageManager.getPackageInfo(pkgName, 0);
            if (pkgInfo != null) {
                ret = new String[]{pkgInfo.packageName, actName};
            }
        } catch (Exception ignored) {
        }
        return ret;
    }
}
