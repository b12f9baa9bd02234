/*
 * Shows the lock screen as a full-screen overlay window and takes it down again. onStart checks
 * the lock-screen setting, gets the view from SafeLockManager and adds it to the WindowManager
 * using parameters from buildLayoutParams. onStop reverses this, sends any stored pending intent
 * and can report an unlock to the service. A non-null mWindowManager marks a running lock.
 * onStart, onStop, hide and show keep SafeLockService.isStarted in step, and screen and visibility
 * events are passed to SafeLockManager.
 */
package com.dorritix.applocker.service.safelock;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;

import com.dorritix.applocker.service.SafeLockService;
import com.dorritix.applocker.utils.AppSettings;

public class SafeLock implements ISafeLockDelegate {
    private final Context mContext;
    private final SafeLockService.ILockerService service;
    private WindowManager mWindowManager;
    private View mMainView;
    private LayoutParams mLayoutParam;

    private PendingIntent pendingIntent;

    public SafeLock(SafeLockService.ILockerService service) {
        this.mContext = service.getContext();
        this.service = service;
        this._appSettings = new AppSettings(mContext);
    }

    @Override
    public void onStart(Intent intent) {
        // When the lock screen is turned off, this reports an unlock at once and adds no window.
        if(!_appSettings.isLockScreen()) {
            this.service.onUnlock();
            return;
        }

        // Stops a second onStart from adding a second view; onStop clears this field so the lock
        // can start again.
        if (this.mWindowManager != null) {
            // Already start
            return;
        }

        SafeLockService.isStarted = true;

        this.mWindowManager = (WindowManager) this.mContext.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);

        this.mMainView = SafeLockManager.getInstance().initView(this.mContext, this);
        this.mWindowManager.addView(this.mMainView, this.buildLayoutParams());
    }


    private LayoutParams buildLayoutParams() {
        // The type starts as TYPE_SYSTEM_ERROR. The flags keep the window over the keyguard and
        // let it dismiss the keyguard.
        LayoutParams params = new LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT,
                LayoutParams.TYPE_SYSTEM_ERROR,
                LayoutParams.FLAG_HARDWARE_ACCELERATED
                        | LayoutParams.FLAG_DISMISS_KEYGUARD
                        | LayoutParams.FLAG_SHOW_WHEN_LOCKED,
                PixelFormat.OPAQUE
        );

        params.dimAmount = 1f;

        params.x = 0;
        params.y = 0;

        boolean secureLockDisabled = !_appSettings.isSecLockEnabled();

        // With secure lock off, the type drops to TYPE_PHONE.
        if (secureLockDisabled) {
            params.type = LayoutParams.TYPE_PHONE;
        }


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if (secureLockDisabled)
                params.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                );
            else
                params.systemUiVisibility = (View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                );

            Point sizeReal = new Point();
            mWindowManager.getDefaultDisplay().getRealSize(sizeReal);
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            // Takes the longer side of the real display size, which includes the system bars. A
            // 1080x1920 screen gives 1920 in either orientation, so the window covers the full
            // length.
            params.height = (sizeReal.y > sizeReal.x) ? sizeReal.y : sizeReal.x;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On Android O and later, apps can only add overlays of this type, so it replaces both
            // earlier choices.
            params.type = LayoutParams.TYPE_APPLICATION_OVERLAY;
        }


        // Starts with the keyboard kept away from the window; updateKeyboard clears this bit to
        // let the input method serve it.
        params.flags |= WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM;
        params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;

        params.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN;
        params.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_NOSENSOR;

        params.windowAnimations = android.R.style.Animation_Toast;

        params.systemUiVisibility = this.getFullScreenSystemUiVisibility();

        // Kept so that updateKeyboard and onStop can change this same object and apply it again.
        this.mLayoutParam = params;
        return params;
    }

    private int getFullScreenSystemUiVisibility() {
        // IMMERSIVE_STICKY and HIDE_NAVIGATION are used only from KitKat on; older versions get
        // only the fullscreen flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            return View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_FULLSCREEN;
        } else {
            return View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_FULLSCREEN;
        }
    }

    /**
     * show clears FLAG_ALT_FOCUSABLE_IM and hide sets it. Failures, including a call before
     * onStart, are ignored.
     */
    @Override
    public void updateKeyboard(boolean show) {
        try {
            if (show) {
                this.mLayoutParam.flags = this.mLayoutParam.flags & ~LayoutParams.FLAG_ALT_FOCUSABLE_IM;
            } else {
                this.mLayoutParam.flags = this.mLayoutParam.flags | LayoutParams.FLAG_ALT_FOCUSABLE_IM;
            }

            // Changing the stored parameters has no effect on the window until they are applied
            // again here.
            this.mWindowManager.updateViewLayout(this.mMainView, this.mLayoutParam);
        } catch (Exception e) {

        }
    }

    @Override
    public void onStop(boolean unlock) {
        if (this.mWindowManager != null) {
            if (this.mMainView != null) {
                // The manager's receivers are dropped before the view leaves the window.
                SafeLockManager.getInstance().unregister();

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    if (this.pendingIntent != null)
                        try {
                            // Send failures, such as a cancelled intent, are ignored so that the
                            // window is still removed.
                            this.pendingIntent.send();
                        } catch (Exception e) {

                        }
                }

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    // Clears the full-screen UI flags on the live window before removing it.
                    this.mLayoutParam.systemUiVisibility = 0;
                    this.mWindowManager.updateViewLayout(this.mMainView, this.mLayoutParam);
                }

                this.mWindowManager.removeView(this.mMainView);
                this.mMainView = null;
            }

            this.mWindowManager = null;
        }

        // This is reset even when no window was up.
        SafeLockService.isStarted = false;

        // The service hears of an unlock only when unlock is true.
        if (this.service != null && unlock) {
            this.service.onUnlock();
        }
    }

    @Override
    public void onScreenOn() {
        SafeLockManager.getInstance().onScreenOn();
    }

    @Override
    public void onScreenOff() {
        SafeLockManager.getInstance().onScreenOff();
    }

    @Override
    public void hide() {
        SafeLockService.isStarted = false;
        SafeLockManager.getInstance().onScreenOff();
        // Needs a started lock, since mMainView is null before onStart and after onStop. The
        // window stays attached but hidden, and isStarted reads false while hidden.
        this.mMainView.setVisibility(View.GONE);
    }

    @Override
    public void show() {
        // Has the same precondition as hide: mMainView must be non-null.
        this.mMainView.setVisibility(View.VISIBLE);
        SafeLockService.isStarted = true;
        SafeLockManager.getInstance().onScreenOn();
    }

    public LayoutParams getWindowLayoutParams() {
        // Null until onStart has built the parameters.
        return this.mLayoutParam;
    }

    @Override
    public void setPendingIntent(PendingIntent pendingIntent) {
        this.pendingIntent = pendingIntent;
    }

    /**
     * Set in the constructor, so getSettings never returns null after construction.
     */
    private AppSettings _appSettings;
    @Override
    public AppSettings getSettings() {
        return _appSettings;
    }
}
