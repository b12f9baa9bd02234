/*
 * Shows and hides the app lock screen by one of two routes. The static helpers send the caller to
 * LockActivity when the overlay check passes or the target is a system app. Otherwise they send an
 * applock.show, applock.hide or applock.reset intent to a service: PrivacyService above API 22,
 * this class at 22 and below. As that service, onStartCommand applies these actions to a single
 * AppLockLayout it owns, and the layout reports back through the IAppLockDelegate callbacks. The
 * static isSystemAppOpened links calls: startLock sets it, and later stopLock calls read it.
 */
package com.dorritix.applocker.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.dorritix.applocker.HomeActivity;
import com.dorritix.applocker.LockActivity;
import com.dorritix.applocker.R;
import com.dorritix.applocker.deviceutils.PermissionHelper;
import com.dorritix.applocker.service.applock.AppLockLayout;
import com.dorritix.applocker.service.applock.IAppLockDelegate;

public class AppLockService extends Service implements IAppLockDelegate {

    public static final  String ACTIVITY_NAME		= "extra.app_activity_to_lock";
    public static final  String PACKAGE_NAME		= "extra.package_to_lock";

    /**
     * Set by getLockIntent for the package last passed to startLock, then read by startLock and
     * stopLock, so stopLock follows the route the most recent startLock took.
     */
    private static boolean isSystemAppOpened = false;

    /**
     * Window flags chosen by API level: from KitKat, translucent status and navigation bars and
     * LAYOUT_IN_SCREEN are added to the hardware-accelerated, inset-decor and fullscreen flags
     * used below it.
     */
    public static int flagWithKeyboard  = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
            ? WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION | WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
                    | WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED | WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR
                    | WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
            : WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED | WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR
                    | WindowManager.LayoutParams.FLAG_FULLSCREEN;
    /**
     * Flag bits applied by getViewParam; the field is static and not final, so its value at call
     * time is the one used.
     */
    static int flags 			        = 67368;

    /**
     * True only from the moment onFailed posts its delayed unlock until mFailedRunnable runs;
     * while it is true, hide, reload, rotation and reset requests leave the layout alone.
     */
    private boolean hiding              = false;

    /**
     * The one lock layout of this service: created lazily on show or hide, replaced on reset,
     * removed and set to null on destroy.
     */
    private AppLockLayout mLockerLayout;

    /**
     * Picks the target component, with a side effect on isSystemAppOpened. Example: on API 28,
     * with the overlay check failing and a non-system package, the intent targets PrivacyService;
     * with a system package it targets LockActivity.
     */
    private static Intent getLockIntent(Context context, String pkg){
        Intent serviceIntent = null;

        isSystemAppOpened = PermissionHelper.isSystem(context, pkg);
        if(PermissionHelper.showOverlay(context) || isSystemAppOpened) {
            serviceIntent = new Intent(context, LockActivity.class);
        }else{
            if(Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1)
                serviceIntent = new Intent(context, PrivacyService.class);
            else
               serviceIntent = new Intent(context, AppLockService.class);
        }
        serviceIntent.setPackage(context.getPackageName());
        return serviceIntent;
    }

    /**
     * getLockIntent must run first because it refreshes isSystemAppOpened, which the branch below
     * tests again. The service route uses startForegroundService from API 26, so the service
     * started must then call startForeground.
     */
    public static void startLock(Context mContext, String pack, String activity) {
        Intent serviceIntent = getLockIntent(mContext, pack);
        serviceIntent.putExtra(PACKAGE_NAME, pack);

        if(activity != null){
            serviceIntent.putExtra(ACTIVITY_NAME, activity);
        }
        serviceIntent.setAction("applock.show");
        if(PermissionHelper.showOverlay(mContext) || isSystemAppOpened) {
            serviceIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(serviceIntent);
        }else {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                mContext.startForegroundService(serviceIntent);
            else
                mContext.startService(serviceIntent);
        }
    }

    /**
     * Sends applock.hide only on the service route; when the overlay check passes or
     * isSystemAppOpened is still true from the last startLock, no intent is sent.
     */
    public static void stopLock(Context mContext) {
        if(PermissionHelper.showOverlay(mContext) || isSystemAppOpened) {

        }else {
            Intent serviceIntent;
            if(Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1)
                 serviceIntent = new Intent(mContext, PrivacyService.class);
            else
                serviceIntent = new Intent(mContext, AppLockService.class);
            serviceIntent.setPackage(mContext.getPackageName());
            serviceIntent.setAction("applock.hide");
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                mContext.startForegroundService(serviceIntent);
            else
                mContext.startService(serviceIntent);

        }
    }

    /**
     * Always takes the service route, whatever the overlay state, and sends applock.reset, which
     * rebuilds the layout in onStartCommand.
     */
    public static void reloadLock(Context context) {
        Intent serviceIntent;
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1)
             serviceIntent = new Intent(context, PrivacyService.class);
        else
            serviceIntent = new Intent(context, AppLockService.class);
        serviceIntent.setPackage(context.getPackageName());
        serviceIntent.setAction("applock.reset");
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            context.startForegroundService(serviceIntent);
        else
            context.startService(serviceIntent);
    }

    /**
     * Stops only this class, and only at API 22 and below, where it is the service route; on newer
     * versions this call stops nothing.
     */
    public static void stopLockService(Context context) {
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {

        }else {
            Intent serviceIntent = new Intent(context, AppLockService.class);
            serviceIntent.setPackage(context.getPackageName());
            context.stopService(serviceIntent);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // A service started through startForegroundService must call startForeground soon after,
        // so from API 26 the notification is posted at creation with id 1223, using the shared
        // channel builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForeground(1223, BasePrivacyService.getNotificationBuilder(this, true)
                    .setSmallIcon(R.drawable.ic_notify)
                    .setContentTitle("Applock")
                    .setContentText("Applock is protecting your private apps")
                    .build());
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY restarts deliver a null intent, which this guard skips. The hide check is a
        // separate if, so an applock.hide intent still goes on to the reset/show chain, where it
        // matches neither.
        if (intent != null && intent.getAction() != null) {
            if (intent.getAction().equals("applock.hide")) {
                if (mLockerLayout == null)
                    mLockerLayout = new AppLockLayout(this);
                // While a delayed exit is pending, mFailedRunnable will unlock, so a hide request
                // does nothing here.
                if (!hiding) {
                    mLockerLayout.unlock();
                }
            }

            if(intent.getAction().equals("applock.reset")){
                if(mLockerLayout != null){
                    // The old layout is removed before a new one replaces it, so at most one
                    // layout exists; add(null) gives the new one no extras.
                    mLockerLayout.remove();
                    mLockerLayout = null;
                }
                mLockerLayout = new AppLockLayout(this);
                mLockerLayout.add(null);
            }else if(intent.getAction().equals("applock.show")){
                if (mLockerLayout == null)
                    mLockerLayout = new AppLockLayout(this);
                Bundle extra = intent.getExtras();
                // A show intent without extras still creates the layout but adds nothing to the
                // screen.
                if (extra != null) {
                    mLockerLayout.add(extra);
                }
            }
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // The layout is taken off the screen before stopForeground(true), which also removes the
        // notification.
        if(mLockerLayout != null){
            mLockerLayout.remove();
            mLockerLayout = null;
        }
        stopForeground(true);
        super.onDestroy();
    }

  /**
   * Overlay parameters anchored at the top-left corner, with RGBA_8888 format and a fixed flags
   * value; width and height keep the LayoutParams defaults.
   */
  public static WindowManager.LayoutParams getViewParam2(Context context, int orientation) {
    WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
    lp.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
    lp.format = PixelFormat.RGBA_8888;
    lp.flags = 67328;
    lp.gravity = Gravity.TOP | Gravity.START;
    lp.x = 0;
    lp.y = 0;
    return lp;

  }

    /**
     * Full-screen lock window for the given orientation. The window type is
     * TYPE_APPLICATION_OVERLAY from API 26 and TYPE_PHONE below.
     */
    public static WindowManager.LayoutParams getViewParam(Context context, int orientation) {
        WindowManager.LayoutParams viewParam = new WindowManager.LayoutParams();

        viewParam.height                = ViewGroup.LayoutParams.MATCH_PARENT;
        viewParam.width                 = ViewGroup.LayoutParams.MATCH_PARENT;
        // Reads the shared static flags field.
        viewParam.flags                 = flags;
        viewParam.softInputMode         = WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED;
        viewParam.format                = PixelFormat.TRANSLUCENT;
        viewParam.screenOrientation     = orientation;
        viewParam.packageName           = context.getPackageName();
        viewParam.type                  = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE;
        return viewParam;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onSuccess(Bundle bundle) {
        // With no bundle, the user is sent to HomeActivity; otherwise an APP_UNLOCKED broadcast
        // carries the package name from PACKAGE_NAME. In both cases the layout is then unlocked.
        if(bundle == null){
            Intent homeIntent = new Intent(AppLockService.this, HomeActivity.class);
            homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(homeIntent);
        }else{
            // setPackage limits delivery to this app's own receivers.
            sendBroadcast(new Intent().setAction("applock.watcher.APP_UNLOCKED")
                    .putExtra("extra", bundle.getString(PACKAGE_NAME))
                    .setPackage(getPackageName()));
        }
        if(mLockerLayout != null){
            mLockerLayout.unlock();
        }
    }

    @Override
    public void onFailed() {
        // Sends the user to the home screen before the layout is handled.
        Intent i = new Intent();
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.setAction(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_HOME)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);

        if(mLockerLayout != null){
            // remove any existing listeners and delay the
            // exit
            if(getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT)
            {
                hiding = true;

                // Removing any pending run first means repeated failures do not stack: each one
                // restarts the 2000 ms delay. Example: failures at 0 ms and 1500 ms give one
                // unlock, at 3500 ms.
                mLockerLayout.removeCallbacks(mFailedRunnable);
                mLockerLayout.postDelayed(mFailedRunnable, 2000);
            } else {
                // unlock normally
                mLockerLayout.unlock();
            }
        }
    }

    /**
     * Posted on the layout and run after the delay; it unlocks, then clears hiding so later hide,
     * reload, rotation and reset requests take effect again.
     */
    private final Runnable mFailedRunnable = new Runnable() {

        @Override
        public void run() {
            if(mLockerLayout != null){
                mLockerLayout.unlock();
            }

            hiding = false;
        }
    };

    @Override
    public void onForget() {
        // Uses the application context, so NEW_TASK is required; forget=true is passed to
        // LockActivity, and NO_ANIMATION skips the transition.
        Intent locker = new Intent(getApplicationContext(), LockActivity.class);
        locker.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        locker.putExtra("forget", true);
        locker.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(locker);
    }

    @Override
    public void onReload(Bundle bundle, int previousTheme, int lock, int attempt) {
        // Only lock and attempt are passed to reloadAll, and nothing happens while a delayed exit
        // is pending.
        if(mLockerLayout != null && !hiding){
            mLockerLayout.reloadAll(lock, attempt);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // A rotation reaches the layout only when no delayed exit is pending.
        if(mLockerLayout != null && !hiding){
            mLockerLayout.handleOrientationChange(newConfig);
        }
    }

    @Override
    public void resetMode() {
        // A reset reaches the layout only when no delayed exit is pending.
        if(mLockerLayout != null && !hiding){
            mLockerLayout.resetToNormal();
        }
    }

    @Override
    public Context getContext() {
        return AppLockService.this;
    }


}
