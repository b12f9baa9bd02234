/*
 * Decides, each time a watcher reports the foreground package, whether to ask AppLockService to
 * show or hide the lock screen, and keeps the locked, allowed and temporarily allowed packages
 * that drive that choice. Settings are read once at construction, then kept current by a receiver
 * that handles the in-app list, enable and relock broadcasts, unlock notices, and screen off and
 * on, which stop and restart polling. Subclasses supply the polling through startWatch, stopWatch
 * and onUpdate and pass what they find to onPackageChanged. getWatcher picks the subclass by
 * platform level.
 */
package com.dorritix.applocker.service.watcher;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.dorritix.applocker.service.AppLockService;
import com.dorritix.applocker.service.BasePrivacyService;
import com.dorritix.applocker.utils.AppSettings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public abstract class DogWatcher implements IDogWatcher {

    public static final String ACTION_APPLIST_UPDATED = "applock.watcher.APPLIST_UPDATED";
    public static final String ACTION_APPLOCK_STATE_CHANGED = "applock.watcher.APPLOCK_STATE_CHANGED";
    public static final String ACTION_APPLOCK_RELOCK_CHANGED = "applock.watcher.APPLOCK_RELOCK_CHANGED";
    public static final String ACTION_APP_UNLOCKED = "applock.watcher.APP_UNLOCKED";
    public static final String ACTION_KILL_MAIN_PROCESS = "applock.watcher.KILL_MAIN_PROCESS";
    public static final String EXTRA = "extra";

    protected final Context mContext;
    final PackageManager mPackageManager;
    final ActivityManager mActivityManager;
    private final BroadcastReceiver mReceiver;
    private final String _myPackageName;
    /**
     * Static, so every instance shares one list; the constructor and the list-update broadcast
     * both replace its whole contents.
     */
    private final static List<String> apps = new ArrayList<>();
    /**
     * Package whose lock screen was last requested, or null when none is pending; static like the
     * next two fields, so shared by all instances.
     */
    private static String mLockedPackage = null;
    /**
     * Package let through without a lock; further reports of it return early until another package
     * replaces it or the screen turns on or off.
     */
    private static String mAllowedPackage = null;
    /**
     * Re-entry guard for onPackageChanged; each return in that method sets it back to false.
     */
    private static boolean isChecking = false;
    /**
     * Maps each temporarily allowed package to the runnable that will remove it, so a repeat
     * unlock can cancel the old timer.
     */
    private final HashMap<String, Runnable> mTempAllowedApps = new HashMap<>();
    /**
     * Runs relock timers on the main thread, the same thread as the receiver, so the map is not
     * touched from two threads.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private boolean mBlockApp = true;
    /**
     * Relock delay in milliseconds: a positive value allows an unlocked app until a timer ends, -1
     * allows it with no timer, and 0 turns temporary allowances off.
     */
    private long mRelockTime = 0;

    DogWatcher(Context context) {
        mContext = context;

        AppSettings settings = new AppSettings(context);

        _myPackageName = context.getPackageName();

        mPackageManager = mContext.getPackageManager();

        mActivityManager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);

        mBlockApp = settings.isEnable();

        mRelockTime = settings.getRelockTime();

        // Cleared first so a new instance does not keep entries from an earlier one in the shared
        // list.
        apps.clear();
        apps.addAll(settings.getAppsList());

        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_APPLIST_UPDATED);
        filter.addAction(ACTION_APPLOCK_STATE_CHANGED);
        filter.addAction(ACTION_APPLOCK_RELOCK_CHANGED);
        filter.addAction(ACTION_APP_UNLOCKED);


        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_USER_PRESENT);

        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                final String action = intent.getAction();

                if (action == null) {
                    return;
                }

                if (action.equals(ACTION_APPLIST_UPDATED) && intent.hasExtra(EXTRA)) {
                    apps.clear();
                    apps.addAll(intent.getStringArrayListExtra(EXTRA));
                    return;
                }

                if (action.equals(ACTION_APPLOCK_STATE_CHANGED) && intent.hasExtra(EXTRA)) {
                    mBlockApp = intent.getBooleanExtra(EXTRA, true);
                }

                if (action.equals(ACTION_APPLOCK_RELOCK_CHANGED) && intent.hasExtra(EXTRA)) {
                    mRelockTime = intent.getLongExtra(EXTRA, 0);
                    // The pending relock timers go with the allowances they would end.
                    mHandler.removeCallbacksAndMessages(null);
                    mTempAllowedApps.clear();
                }

                if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                    // With no timed relock, allowances, including those from -1, end when the
                    // screen turns off; positive-delay allowances keep their timers.
                    if (mRelockTime <= 0) {
                        mTempAllowedApps.clear();
                    }

                    mAllowedPackage = null;
                    mLockedPackage = null;

                    // Polling stops while the screen is off, and setPackage limits the kill
                    // broadcast to this app's own package.
                    stopWatch();
                    context.sendBroadcast(new Intent(ACTION_KILL_MAIN_PROCESS).setPackage(_myPackageName));
                    return;
                }

                if (Intent.ACTION_SCREEN_ON.equals(action)) {
                    mAllowedPackage = null;
                    mLockedPackage = null;
                    // Clearing both packages makes the first check after screen on treat the
                    // foreground app afresh, 300 ms later.
                    startWatch(300);
                    return;
                }

                if (action.equals(ACTION_APP_UNLOCKED) && intent.hasExtra(EXTRA)) {
                    mAllowedPackage = intent.getStringExtra(EXTRA);

                    if (mRelockTime > 0) {
                        Runnable runnable;

                        // Cancelling the old timer restarts the window from this unlock: with a
                        // 60000 ms delay, unlocks at 0 and 30000 ms end the allowance at 90000 ms,
                        // not 60000.
                        if (mTempAllowedApps.containsKey(mAllowedPackage)) {
                            //noinspection ConstantConditions
                            mHandler.removeCallbacks(mTempAllowedApps.get(mAllowedPackage));
                        }

                        runnable = new RemoveFromTempRunnable(mAllowedPackage);
                        mTempAllowedApps.put(mAllowedPackage, runnable);

                        mHandler.postDelayed(runnable, mRelockTime);
                    }

                    // Stored but never posted, so the entry lasts until screen off or a relock
                    // change clears the map.
                    if (mRelockTime == -1) {
                        Runnable runnable = new RemoveFromTempRunnable(mAllowedPackage);
                        mTempAllowedApps.put(mAllowedPackage, runnable);
                    }

                    mLockedPackage = null;
                }
            }
        };

        // Android 13 and later take a flag that keeps the receiver unexported; older versions
        // limit senders by permission instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            mContext.registerReceiver(mReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            mContext.registerReceiver(mReceiver, filter, BasePrivacyService.RECEIVER_PERMISSION, null);
        }
    }

    public static IDogWatcher getWatcher(BasePrivacyService mService) {
        // Lollipop and later get the usage-events watcher; older versions read the running task
        // list.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ? new LegacyDogWatcher(mService) : new LatestDogWatcher(mService);
    }

    @Override
    public boolean isActivated() {
        return mBlockApp;
    }

    @Override
    public void onDestroy() {
        destroy();
    }

    private void destroy() {
        if (mReceiver != null) {
            mContext.unregisterReceiver(mReceiver);
        }
        System.gc();
    }

    final void onPackageChanged(String pkgName) {
        onPackageChanged(pkgName, null);
    }

    /**
     * Checks run in order: allowed package, temporary allowance, already locked, own app, then the
     * lock list; the first match decides and returns.
     */
    final void onPackageChanged(String pkgName, String actName) {

        if (isChecking) {
            return;
        }
        isChecking = true;

        Log.e("Package", "p:" + pkgName + "/l:" + mLockedPackage + " from " + apps.toString() + " " + hashCode());

        if (mContext == null) {
            isChecking = false;
            return;
        }

        if (pkgName == null) {
            isChecking = false;
            return;
        }

        if (mAllowedPackage != null) {
            if (pkgName.equals(mAllowedPackage)) { //Stop checking
                isChecking = false;
                return;
            }
        }

        if (mRelockTime != 0) {
            if (mTempAllowedApps.containsKey(pkgName)) {//package is temp allowed
                // Promoting the package to mAllowedPackage lets later reports stop at the cheaper
                // check above.
                mAllowedPackage = pkgName;
                isChecking = false;
                return;
            }
        }


        if (mLockedPackage != null) {
            if (mLockedPackage.equals(pkgName)) { //Already showed Lock
                isChecking = false;
                return;
            }
        }

        if (pkgName.equals(_myPackageName)) {

            //Prevent locking when Lock Screen, Finger Print AC are showed.
            try {
                ActivityManager.RunningTaskInfo task;
                // If the task lookup throws, the catch falls through to the stop-lock step below.
                task = mActivityManager.getRunningTasks(1).get(0);
                String className = task.topActivity.getClassName();
                if (className.contains("FingerPrintActivity") || className.contains("LockActivity")) {
                    isChecking = false;
                    return;
                }
            } catch (Exception ignored) {
            }


            // Reaching here with a lock pending means this app is in front without its lock
            // activity on top, so the lock is dismissed and both packages reset.
            if (mLockedPackage != null) {
                AppLockService.stopLock(mContext);
                mLockedPackage = null;
                mAllowedPackage = null;
            }
            isChecking = false;
            return;
        }


        // Any other package clears the allowance first, so leaving an allowed app and coming back
        // is checked again.
        mAllowedPackage = null;
        if (mBlockApp && apps.contains(pkgName)) {
            Log.e("open lock", "p:" + pkgName);
            // Without an activity name the app's label is passed; that is null when the lookup
            // fails.
            AppLockService.startLock(mContext, pkgName, actName == null ? getActivityName(pkgName) : actName);
            mLockedPackage = pkgName;
        } else {
            AppLockService.stopLock(mContext);
            mLockedPackage = null;
            // An unlisted package, or any package while locking is off, is remembered as allowed
            // so repeat reports return early.
            mAllowedPackage = pkgName;
        }

        isChecking = false;
    }

    /**
     * Returns the app's label, or null if the package is not found or its info cannot be read.
     */
    private String getActivityName(String pkgName) {
        String actName = null;

        try {
            PackageInfo pkgInfo;
            pkgInfo = mPackageManager.getPackageInfo(pkgName, 0);
            ApplicationInfo appInfo = pkgInfo.applicationInfo;
            actName = appInfo.loadLabel(mPackageManager).toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return actName;
    }

    /**
     * Ends one package's temporary allowance when its relock timer fires.
     */
    private class RemoveFromTempRunnable implements Runnable {
        private String mPackageName;

        RemoveFromTempRunnable(String packageName) {
            mPackageName = packageName;
        }

        @Override
        public void run() {
            mTempAllowedApps.remove(mPackageName);
        }
    }
}
