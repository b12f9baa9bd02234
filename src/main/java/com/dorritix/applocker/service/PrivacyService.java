/*
 * Keeps a long-running service that holds the system keyguard disabled while locking is enabled,
 * watches screen power and call state, and passes them on to SafeLockService as broadcasts scoped
 * to this package. Screen-off starts SafeLockService if it is not running, or tells it to lock
 * when it is running and no call is active. A ringing call sends hide, and the return to idle
 * after ringing sends show. On platforms above 5.1, start commands manage an AppLockLayout overlay
 * whose delegate callbacks come back here, and the hiding flag mutes most of them during the
 * delayed unlock after a failure in landscape.
 */
package com.dorritix.applocker.service;

import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.dorritix.applocker.HomeActivity;
import com.dorritix.applocker.LockActivity;
import com.dorritix.applocker.service.applock.AppLockLayout;
import com.dorritix.applocker.service.applock.IAppLockDelegate;

public class PrivacyService extends BasePrivacyService implements IAppLockDelegate {
    public static final String ACTION_SHOW = "locker.show";
    public static final String ACTION_HIDE = "locker.hide";
    public static final String ACTION_SCREEN_OFF = "locker.poweroff";
    public static final String ACTION_SCREEN_ON = "locker.poweron";
    public static final String EXTRA_PREVIEW = "preview";

    public static final String LOCK_ENABLE="com.lock.ENABLE";
    public static final String LOCK_DISABLE="com.lock.DISABLE";

    /**
     * Static lock that serializes onCall calls from the phone listener, so the isOnCall updates
     * and broadcasts for one call state finish before the next state is handled.
     */
    private static final Object mObject = new Object();
    /**
     * Set by LOCK_ENABLE and cleared by LOCK_DISABLE; while it is false, screen-off is ignored and
     * no lock is started.
     */
    private boolean enabled=true;
    private KeyguardManager mKeyguardManager=null;
    /**
     * Non-null while this service holds the keyguard disabled, and null after LOCK_DISABLE has
     * re-enabled it.
     */
    private KeyguardManager.KeyguardLock mLock=null;

    /**
     * Starts the service only when it is not already running, using the same running-services scan
     * that is used for SafeLockService.
     */
    public static void startService(Context context) {
        checkAndStartService(context, PrivacyService.class);
    }

    /**
     * On Android 8.0 and later the intent must go through startForegroundService, otherwise
     * through plain startService.
     */
    public static void startService(Context context, Intent serviceIntent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(serviceIntent);
        }
        else {
            context.startService(serviceIntent);
        }
    }

    public static void stopService(Context context) {
        Intent intent = new Intent(context, PrivacyService.class);
        intent.setPackage(context.getPackageName());
        context.stopService(intent);
    }

    private TelephonyManager tm;
    private PhoneListener listener;
    private BroadcastReceiver broadcastReceiver;
    /**
     * True from a landscape failure until mFailedRunnable runs; while set, hide, reload,
     * orientation and reset requests leave the overlay alone.
     */
    private boolean hiding = false;
    /**
     * Set only when a call rings and cleared on idle, so an outgoing call never sets it; for that
     * reason init also checks for the off-hook state.
     */
    private boolean isOnCall = false;
    private AppLockLayout mLockerLayout;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The keyguard is disabled as soon as the service is created, because enabled starts as
        // true.
        mKeyguardManager = (KeyguardManager)getSystemService(KEYGUARD_SERVICE);
        mLock = mKeyguardManager.newKeyguardLock("keyguard");
        mLock.disableKeyguard();
        tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        listener = new PhoneListener();
        tm.listen(listener, PhoneStateListener.LISTEN_CALL_STATE);
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(LOCK_ENABLE);
        filter.addAction(LOCK_DISABLE);
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                final String action = intent.getAction();
                if(action.equals(LOCK_ENABLE)) {
                    // A keyguard lock that is still held stays the one that DISABLE re-enables.
                    if(mLock==null) {
                        mLock=mKeyguardManager.newKeyguardLock("keyguard");
                        mLock.disableKeyguard();
                    }
                    enabled=true;
                } else if(action.equals(LOCK_DISABLE)) {
                    enabled=false;
                    if(mLock!=null) {
                        mLock.reenableKeyguard();
                    }
                    mLock=null;
                } else {
                    if (action.equals(Intent.ACTION_SCREEN_ON)) {
                        // Screen-on is forwarded unchanged, even while locking is disabled, so
                        // SafeLockService can react to it.
                        sendBroadcast(new Intent(ACTION_SCREEN_ON).setPackage(context.getPackageName()));
                    }
                    if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                        if(enabled==false) {
                            return;
                        }
                        init(context);
                    }
                }
            }
        };
        // From Android 13 the receiver is registered as not exported; earlier versions limit
        // senders with the permission instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(broadcastReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(broadcastReceiver, filter, RECEIVER_PERMISSION, null);
        }
    }


    /**
     * Locks only when no call is ringing or in progress. checkAndStartService returns true only if
     * SafeLockService was already running, so a service that has just been started gets no
     * screen-off broadcast and runs from its start intent instead.
     */
    private void init(Context context) {
        // check is on call
        if (!isOnCall && tm.getCallState() != TelephonyManager.CALL_STATE_OFFHOOK) {
            // safe-lock
            if (checkAndStartService(this, SafeLockService.class)) {
                sendBroadcast(new Intent(ACTION_SCREEN_OFF).setPackage(context.getPackageName()));
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // A sticky restart delivers a null intent, which is skipped here, and overlay actions are
        // handled only above Android 5.1.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1 && intent != null && intent.getAction() != null) {
            if (intent.getAction().equals("applock.hide")) {
                if (mLockerLayout == null) {
                    mLockerLayout = new AppLockLayout(this);
                }
                // While hiding, the pending mFailedRunnable does the unlock instead.
                if (!hiding) {
                    mLockerLayout.unlock();
                }
            }
            // Reset throws away any current overlay and adds a new one with no bundle.
            if (intent.getAction().equals("applock.reset")) {
                if (mLockerLayout != null) {
                    mLockerLayout.remove();
                    mLockerLayout = null;
                }
                mLockerLayout = new AppLockLayout(this);
                mLockerLayout.add(null);
            } else if (intent.getAction().equals("applock.show")) {
                if (mLockerLayout == null) {
                    mLockerLayout = new AppLockLayout(this);
                }
                // A show request without extras creates the overlay but adds nothing to it.
                Bundle arg = intent.getExtras();
                if (arg != null) {
                    mLockerLayout.add(arg);
                }
            }
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        if (broadcastReceiver != null) {
            unregisterReceiver(broadcastReceiver);
            broadcastReceiver = null;
        }
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1 && mLockerLayout != null) {
            mLockerLayout.remove();
            mLockerLayout = null;
        }
        // The keyguard is restored only if this service still holds it disabled.
        if(mLock!=null) {
            mLock.reenableKeyguard();
        }
        // Stops call-state callbacks so the listener no longer calls onCall once the service is
        // destroyed.
        tm.listen(listener, PhoneStateListener.LISTEN_NONE);
        super.onDestroy();
    }

    /**
     * Returns true only if a service of class c from this package is running. Otherwise it tries
     * to start c and returns false, and any exception is swallowed, which also gives false.
     */
    private static boolean checkAndStartService(Context context, Class<?> c) {
        try {
            ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            for (ActivityManager.RunningServiceInfo serviceInfo : manager.getRunningServices(Integer.MAX_VALUE)) {
                if (serviceInfo.service.getPackageName().equals(context.getPackageName())
                        && c.getName().equals(serviceInfo.service.getClassName())) {
                    return true;
                }
            }

            Intent intent = new Intent(context, c);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent);
            }
            else {
                context.startService(intent);
            }
        } catch (Exception e) {
        }

        return false;
    }

    class PhoneListener extends PhoneStateListener {

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            super.onCallStateChanged(state, incomingNumber);

            synchronized (mObject) {
                onCall(state);
            }
        }

    }

    /**
     * Example: RINGING sets isOnCall and sends hide; OFFHOOK changes nothing; the next IDLE sends
     * show once and clears the flag. An IDLE with no ringing before it sends nothing.
     */
    private void onCall(int state) {
        switch (state) {
            case TelephonyManager.CALL_STATE_IDLE:
                if (isOnCall)
                    sendBroadcast(new Intent(ACTION_SHOW).setPackage(getPackageName()));
                isOnCall = false;
                break;

            case TelephonyManager.CALL_STATE_OFFHOOK:
                break;

            case TelephonyManager.CALL_STATE_RINGING:
                isOnCall = true;
                sendBroadcast(new Intent(ACTION_HIDE).setPackage(getPackageName()));
                break;
        }
    }

    /**
     * Runs 2000 ms after a landscape failure; it unlocks the overlay and then clears hiding, so
     * the muted callbacks work again.
     */
    private final Runnable mFailedRunnable = new Runnable() {
        @Override
        public void run() {
            if (mLockerLayout != null) {
                mLockerLayout.unlock();
            }
            hiding = false;
        }
    };

    @Override
    public void onSuccess(Bundle arg) {
        if (arg == null) {
            Intent intent = new Intent(this, HomeActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } else {
            sendBroadcast(new Intent().setAction("applock.watcher.APP_UNLOCKED").putExtra("extra", arg.getString("extra.package_to_lock")).setPackage(getPackageName()));
        }
        if (mLockerLayout != null) {
            mLockerLayout.unlock();
        }
    }

    @Override
    public void onFailed() {
        {
            Intent intent = new Intent();
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            {
                intent.setAction(Intent.ACTION_MAIN)
                        .addCategory(Intent.CATEGORY_HOME)
                        .addFlags(
                                Intent.FLAG_ACTIVITY_CLEAR_TOP
                        );
            }
            startActivity(intent);
        }

        if (mLockerLayout == null)
            return;
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            mLockerLayout.unlock();
        } else {
            hiding = true;
            mLockerLayout.removeCallbacks(mFailedRunnable);
            mLockerLayout.postDelayed(mFailedRunnable, 2000);
        }
    }

    @Override
    public void onForget() {
        Intent chooseIntent = new Intent(getApplicationContext(), LockActivity.class);
        chooseIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        chooseIntent.putExtra("forget", true);
        chooseIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(chooseIntent);
    }

    @Override
    public void onReload(Bundle bundle, int screenOrientation, int lock, int attempt) {
        if (mLockerLayout == null)
            return;
        if (!hiding) {
            mLockerLayout.reloadAll(lock, attempt);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (mLockerLayout == null)
            return;
        if (!hiding) {
            mLockerLayout.handleOrientationChange(newConfig);
        }
    }

    @Override
    public void resetMode() {
        if (mLockerLayout == null)
            return;
        if (!hiding) {
            mLockerLayout.resetToNormal();
        }
    }

    @Override
    public Context getContext() {
        return this;
    }
}
