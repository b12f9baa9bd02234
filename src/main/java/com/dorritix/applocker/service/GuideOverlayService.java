/*
 * Shows a floating guide view over other apps and removes it when the user taps or touches it; the
 * layout is chosen by an id passed in the start intent. onStartCommand decides whether to show
 * anything, showOverlay inflates and attaches the view, and onDestroy detaches it. Between those
 * calls, mWindowManager and mFloatingView hold the one current view. If adding the window throws
 * SecurityException, the same guide opens as GuideActivity instead. When the ecmo resource flag is
 * set, onCreate also puts the service in the foreground with a notification.
 */
package com.dorritix.applocker.service;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.dorritix.applocker.GuideActivity;
import com.dorritix.applocker.R;
import com.dorritix.applocker.deviceutils.PermissionHelper;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

public class GuideOverlayService extends Service implements View.OnClickListener {

    /**
     * Both fields being non-null is the condition later calls check before removing the current
     * view.
     */
    private WindowManager mWindowManager;
    private View mFloatingView;

    public GuideOverlayService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    // Builds a minimal notification through reflection; returns null on any failure.
    public static Notification getNotification(Context context, int iconResId) {
        try {
            // Every builder member is looked up by name, so a missing method or a failed invoke
            // returns null through the catch, and the caller then skips startForeground.
            Class<?> notificationBuilderClass = Class.forName("android.app.Notification$Builder");
            Constructor<?> notificationConstructor = notificationBuilderClass.getDeclaredConstructor(Context.class);
            notificationConstructor.setAccessible(true);
            Object notificationInstance = notificationConstructor.newInstance(context);
            Method setSmallIconMethod = notificationBuilderClass.getDeclaredMethod("setSmallIcon", int.class);
            Method setAutoCancelMethod = notificationBuilderClass.getDeclaredMethod("setAutoCancel", boolean.class);
            Method getNotificationMethod = notificationBuilderClass.getDeclaredMethod("getNotification");
            Method setPriorityMethod = notificationBuilderClass.getDeclaredMethod("setPriority", int.class);
            Method setWhenMethod = notificationBuilderClass.getDeclaredMethod("setWhen", long.class);
            setSmallIconMethod.invoke(notificationInstance, iconResId);
            setAutoCancelMethod.invoke(notificationInstance, true);
            // setWhen(0) sets the notification timestamp to zero.
            setPriorityMethod.invoke(notificationInstance, Notification.PRIORITY_MIN);
            setWhenMethod.invoke(notificationInstance, 0);
            Notification notification = (Notification) getNotificationMethod.invoke(notificationInstance);
            // Plain assignment replaces any flags the builder set, leaving only auto-cancel.
            notification.flags = Notification.FLAG_AUTO_CANCEL;
            return notification;
        } catch (Exception e) {
            return null;
        }
    }

    public static void startEcmoServiceNotification(Service service) {
        if (service == null) {
            return;
        }

        try {
            Notification notification = getNotification(service, R.drawable.ic_notify);
            if (notification == null) {
                return;
            }

            // SDK_INT above N means API 25 or later, so API 25 uses id 1225 and API 24 or lower
            // uses 1220. onCreate uses 1221 from API 26 on, so from there this path runs only on
            // 25 and below.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N) {
                service.startForeground(1225, notification);
            } else {
                service.startForeground(1220, notification);
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // From API 26 the notification comes from the shared builder with fixed English text.
        // Older releases take the reflective path, which silently skips the foreground start if
        // building fails.
        if (getResources().getBoolean(R.bool.ecmo)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Notification notification = BasePrivacyService.getNotificationBuilder(this, true)
                        .setSmallIcon(R.drawable.ic_notify)
                        .setContentTitle("Applock")
                        .setContentText("Applock is protecting your phone")
                        .build();
                startForeground(1221, notification);
            } else {
                startEcmoServiceNotification(this);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // The guide is shown only when the intent names a layout and the permission helper returns
        // false; any other start stops the service at once.
        if (intent != null && intent.hasExtra("overlay_id") &&
                !PermissionHelper.showOverlay(getApplicationContext())) {
            // Because hasExtra was checked, the default layout applies only if the extra is not
            // stored as an int. A missing or zero text id keeps the layout's own text.
            int id = intent.getIntExtra("overlay_id", R.layout.activity_usage_guide);
            int resId = intent.hasExtra("text_resource_id") ? intent.getIntExtra("text_resource_id", 0) : 0;
            showOverlay(id, resId);
        } else {
            stopSelf();
        }

        // Not sticky, so a killed service is not recreated with a null intent.
        return Service.START_NOT_STICKY;
    }

    private void showOverlay(int id, int resId) {
        try {
            // A newer guide takes the place of one still shown.
            if (mWindowManager != null && mFloatingView != null) {
                mWindowManager.removeView(mFloatingView);
            }
            mFloatingView = LayoutInflater.from(this).inflate(id, null);

            if (resId != 0) {
                TextView label = mFloatingView.findViewById(R.id.tv_guide);
                if (label != null) {
                    label.setText(resId);
                }
            }

            // Each layout gets listeners on the ids it contains. If one is absent, findViewById
            // returns null and the resulting exception reaches the general catch, which stops the
            // service.
            if (id == R.layout.activity_permission_list_guide) {
                mFloatingView.findViewById(R.id.tv_got_it).setOnClickListener(this);
                mFloatingView.findViewById(R.id.iv_close).setOnClickListener(this);
            } else if (id == R.layout.activity_permission_text_guide) {
                mFloatingView.findViewById(R.id.tv_got_it).setOnClickListener(this);
            } else {
                mFloatingView.findViewById(R.id.content).setOnClickListener(this);
            }

            // Any touch stops the service, whose onDestroy removes the view; returning false lets
            // the event still reach the click listeners.
            mFloatingView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    GuideOverlayService.this.stopSelf();

                    return false;
                }
            });

            mWindowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
            int orientation = this.getResources().getConfiguration().orientation;
            WindowManager.LayoutParams params = AppLockService.getViewParam(this, orientation);
            mWindowManager.addView(mFloatingView, params);
        } catch (SecurityException ex) {
            // Overlay not allowed: show the guide as an activity instead
            try {
                Intent intent = new Intent(getApplicationContext(), GuideActivity.class);
                // NEW_TASK is needed because the start comes from the application context rather
                // than an activity; the extras mirror those this service received.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("overlay_id", id);
                if (resId != 0) {
                    intent.putExtra("text_resource_id", resId);
                }
                getApplicationContext().startActivity(intent);
            } catch (Exception e) {
            }

            // The service stops whether or not the activity started, since no overlay view was
            // attached.
            stopSelf();
        } catch (Exception ex) {
            ex.printStackTrace();
            stopSelf();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (mWindowManager != null && mFloatingView != null) {
            try {
                mWindowManager.removeView(mFloatingView);
                mFloatingView = null;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        // Passing true also removes the foreground notification posted in onCreate.
        stopForeground(true);
    }

    /**
     * Stops the service from any context, after which onDestroy removes the overlay; errors are
     * ignored.
     */
    public static void stopService(Context context) {
        try {
            Intent intent = new Intent(context, GuideOverlayService.class);
            context.stopService(intent);
        } catch (Exception ex) {
        }
    }

    @Override
    public void onClick(View v) {
        stopSelf();
    }
}
