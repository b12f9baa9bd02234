/*
 * Opens the vendor system-manager screens where the user can grant the overlay and autostart
 * permissions. When one screen cannot start, it falls back through a chain of known activities.
 * After whichever screen opens, it shows a PermissionHelper guide. handleOverlay uses the standard
 * overlay settings screen on Android 6.0 and later, and tries the vendor screens only if that
 * throws or the device is older. handleAutorun first checks, through huawei, whether the
 * protected-apps activity resolves; if so, it launches that activity by shell command with the
 * user serial from getUserSerial, otherwise it tries the startup-manager, boot-app and
 * power-saving screens in turn.
 */
package com.dorritix.applocker.deviceutils.advance;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import com.dorritix.applocker.R;
import com.dorritix.applocker.deviceutils.PermissionHelper;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class EmuiDevice extends OtherDevice  {

    public void handleOverlay(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Android 6.0 and above: use the system overlay permission screen
            try {

                // An Activity launches for a result with request code 12 so it can react on
                // return; any other Context needs FLAG_ACTIVITY_NEW_TASK to start an activity
                // outside a task.
                if (context instanceof Activity) {
                    ((Activity) context).startActivityForResult(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + context.getPackageName())), 12);
                } else {
                    context.startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + context.getPackageName()))
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                }

                PermissionHelper.startGuideText(context, R.string.guide_drawing_over_other_apps);
                // Returning here skips the vendor fallbacks, which run only when the standard
                // screen threw or the SDK is below 23.
                return;
            } catch (Exception e) {
            }
        }
        // Each nested catch tries the next system-manager activity; if all three throw, nothing is
        // shown and no error reaches the caller.
        try {
            Intent intent = new Intent();
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setClassName("com.huawei.systemmanager", "com.huawei.systemmanager.addviewmonitor.AddViewMonitorActivity");
            context.startActivity(intent);
            PermissionHelper.startGuideText(context, R.string.guide_drawing_over_other_apps);
        } catch (Exception e) {
            try {
                Intent intent = new Intent();
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setClassName("com.huawei.systemmanager", "com.huawei.notificationmanager.ui.NotificationManagmentActivity");
                context.startActivity(intent);
                PermissionHelper.startGuideText(context, R.string.guide_drawing_over_other_apps);
            } catch (Exception e2) {
                try {
                    Intent intent = new Intent();
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setClassName("com.huawei.systemmanager", "com.huawei.systemmanager.mainscreen.MainScreenActivity");
                    context.startActivity(intent);
                    PermissionHelper.startGuideText(context, R.string.guide_drawing_over_other_apps);
                } catch (Exception e3) {
                }
            }
        }

    }




    /**
     * Returns true once some screen has been started. The protected-apps path is the only one that
     * passes 1000L to startListGuide; every other path uses the one-argument form.
     */
    public boolean handleAutorun(Context context) {
        if (huawei(context)) {
            // huaweiProtectedApps returns true as soon as the shell command is spawned, so true
            // here does not confirm that the screen appeared.
            if (huaweiProtectedApps(context)) {
                PermissionHelper.startListGuide(1000L, context);
                return true;
            }
        }
        try {
            PermissionHelper.start("com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity", context);
            PermissionHelper.startListGuide(context);
            return true;
        } catch (Exception e) {
            try {
                Intent intent = new Intent("huawei.intent.action.HSM_BOOTAPP_MANAGER");
                intent.setPackage("com.huawei.systemmanager");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
                PermissionHelper.startListGuide(context);
                return true;
            } catch (Exception e2) {
                try {
                    Intent intent = new Intent();
                    intent.setClassName("com.huawei.powersavingmode", "com.huawei.powersavingmode.PowerSavingModeActivity");
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                    PermissionHelper.startListGuide(context);
                    return true;
                } catch (Exception e3) {
                    // Only the last failure is printed; reaching false means none of the three
                    // screens could be started.
                    e3.printStackTrace();
                }
            }
        }
        return false;

    }
    /*
     * For detecting Huawei Devices
     * */
    public static boolean huawei(Context context) {
        Intent intent = new Intent();
        intent.setClassName("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity");
        return PermissionHelper.isCallable(context, intent);

    }

    /**
     * Show App protection activity for huawei devices.
     */
    private static boolean huaweiProtectedApps(final Context context) {
        // Starts the activity through the am shell command instead of startActivity. From Android
        // 4.2 the command gets a user option; for example, a serial of 0 gives "...
        // ProtectActivity --user 0". Only an IOException from exec is caught, and it yields false.
        try {
            String cmd = "am start -n com.huawei.systemmanager/.optimize.process.ProtectActivity";
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                cmd += " --user " + getUserSerial(context);
            }
            Runtime.getRuntime().exec(cmd);
            return true;
        } catch (IOException ignored) {
            return false;
        }
    }

    /**
     * Uses reflection to call Process.myUserHandle and then UserManager.getSerialNumberForUser on
     * that handle, returning the serial as decimal text. It returns an empty string when the
     * service is null, the serial is null, or one of the four caught reflection errors occurs.
     */
    private static String getUserSerial(final Context context) {
        final Object userManager = context.getSystemService(Context.USER_SERVICE);
        if (userManager == null) {
            return "";
        }
        try {
            // Null parameter types and null arguments select and invoke the no-argument static
            // method; the receiver is ignored because the call is static.
            final Method myUserHandleMethod = android.os.Process.class.getMethod("myUserHandle", (Class<?>[]) null);
            final Object myUserHandle = myUserHandleMethod.invoke(android.os.Process.class, (Object[]) null);
            final Method getSerialNumberForUser = userManager.getClass().getMethod("getSerialNumberForUser", myUserHandle.getClass());
            final Long userSerial = (Long) getSerialNumberForUser.invoke(userManager, myUserHandle);
            if (userSerial != null) {
                return String.valueOf(userSerial);
            }
        } catch (NoSuchMethodException |IllegalArgumentException |InvocationTargetException |IllegalAccessException ignored) {
        }
        return "";
    }


    /**
     * Reports that this device type has an autostart screen to offer, unlike the OtherDevice
     * default.
     */
    @Override
    public boolean hasAutoRun(Context context) {
        return true;
    }

}
