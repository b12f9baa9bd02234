/*
 * Runs a foreground service that hosts a SafeLock, driven by its own start commands and by
 * PrivacyService's show, hide, screen-on and screen-off broadcasts. When SafeLock reports an
 * unlock through ILockerService, the service stops itself, and onDestroy stops the SafeLock and
 * clears isStarted. The static isStarted flag decides whether show or hide is passed on; this
 * class only ever sets it to false.
 */
package com.dorritix.applocker.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;

import com.dorritix.applocker.R;
import com.dorritix.applocker.service.safelock.ISafeLockDelegate;
import com.dorritix.applocker.service.safelock.SafeLock;

public class SafeLockService extends Service {
    /**
     * Static, so it is read across instances: show is passed on only while it is false, and hide
     * only while it is true.
     */
    public static boolean isStarted = false;

    private ISafeLockDelegate mSafeLock;
    private BroadcastReceiver mBroadcastReceiver;
    /**
     * Connects SafeLock to this service: an unlock stops the service, which then goes through
     * onDestroy.
     */
    private final ILockerService mLockerService = new ILockerService() {
        @Override
        public void onUnlock() {
            stopSelf();
        }

        @Override
        public Context getContext() {
            return getApplicationContext();
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // A service started with startForegroundService on Android 8.0 and later must call
            // startForeground soon; 1222 is the notification id.
            startForeground(1222, BasePrivacyService.getNotificationBuilder(this, true)
                    .setSmallIcon(R.drawable.ic_notify)
                    .setContentTitle("Applock")
                    .setContentText("Applock is protecting your phone")
                    .build());
        }
        mSafeLock = new SafeLock(mLockerService);
        IntentFilter filter = new IntentFilter();
        filter.addAction(PrivacyService.ACTION_HIDE);
        filter.addAction(PrivacyService.ACTION_SHOW);
        filter.addAction(PrivacyService.ACTION_SCREEN_ON);
        filter.addAction(PrivacyService.ACTION_SCREEN_OFF);
        mBroadcastReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                // Broadcasts that arrive after onDestroy has cleared mSafeLock are ignored.
                if (mSafeLock == null) {
                    return;

                }
                final String action = intent.getAction();
                if (action.equals(PrivacyService.ACTION_SHOW)) {
                    if (!isStarted)
                        mSafeLock.show();
                } else if (action.equals(PrivacyService.ACTION_HIDE)) {
                    if (isStarted)
                        mSafeLock.hide();
                } else if (action.equals(PrivacyService.ACTION_SCREEN_ON )) {

                    if(mSafeLock!=null) {
                        mSafeLock.onScreenOn();
                    }
                } else if (action.equals(PrivacyService.ACTION_SCREEN_OFF)) {
                    if (mSafeLock != null)
                        mSafeLock.onScreenOff();
                    else if (mSafeLock == null) {
                        mSafeLock = new SafeLock(mLockerService);
                        mSafeLock.onStart(intent);
                    }
                }
            }
        };
        // Registered the same way as PrivacyService's receiver, so both services accept the same
        // senders.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mBroadcastReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mBroadcastReceiver, filter, BasePrivacyService.RECEIVER_PERMISSION, null);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each start command, including the null intent of a sticky restart, is passed to onStart.
        if (mSafeLock == null) {
            mSafeLock = new SafeLock(mLockerService);
        }
        mSafeLock.onStart(intent);
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Cleared first so that a later instance passes on show again.
        isStarted = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            // Removes the foreground notification as well.
            stopForeground(true);
        }
        if (mSafeLock != null) {
            // Stops the lock before the receiver is removed.
            mSafeLock.onStop(false);
            mSafeLock = null;
        }
        if (mBroadcastReceiver != null)
            unregisterReceiver(mBroadcastReceiver);
        super.onDestroy();
    }

    /**
     * Callback contract through which SafeLock reports an unlock and gets the application context.
     */
    public interface ILockerService {
        void onUnlock();

        Context getContext();
    }
}
