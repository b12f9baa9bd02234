/*
 * Picks a brand-specific IDevice once, when the class loads, and routes overlay, autorun and
 * usage-access checks and settings navigation through it or through direct AppOps and package
 * manager queries. The show* methods answer whether a prompt is still needed, while the handle*
 * methods hand the settings navigation to the device object. The start* guide methods post a
 * delayed task that shows a guide layout as an overlay through GuideOverlayService when overlay
 * drawing is permitted, or as a GuideActivity otherwise. The remaining helpers read EMUI system
 * properties by reflection and query a Huawei provider for this app's auto-start entry.
 */
package com.dorritix.applocker.deviceutils;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import com.dorritix.applocker.GuideActivity;
import com.dorritix.applocker.R;
import com.dorritix.applocker.deviceutils.advance.EmuiDevice;
import com.dorritix.applocker.deviceutils.advance.HTCDevice;
import com.dorritix.applocker.deviceutils.advance.IDevice;
import com.dorritix.applocker.deviceutils.advance.LGDevice;
import com.dorritix.applocker.deviceutils.advance.OppoDevice;
import com.dorritix.applocker.deviceutils.advance.OtherDevice;
import com.dorritix.applocker.deviceutils.advance.SamsungDevice;
import com.dorritix.applocker.deviceutils.advance.VivoDevice;
import com.dorritix.applocker.deviceutils.advance.XiaomiDevice;
import com.dorritix.applocker.service.GuideOverlayService;
import com.dorritix.applocker.service.PrivacyService;

import java.lang.reflect.Method;
import java.util.List;

public class PermissionHelper {

    /**
     * Shared by every static method here; assigned only in the static initializer below, so the
     * brand choice is fixed for the life of the process.
     */
    private static IDevice device;

    static {
        // Brands are tested in order and the first matching substring wins. For example, "HONOR"
        // becomes "honor" and selects EmuiDevice, and any brand that matches nothing falls through
        // to OtherDevice.
        String brand = Build.BRAND.toLowerCase();
        Log.i("BRAND", brand);
        if (brand.contains("htc")) {
            device = new HTCDevice();
        } else if (brand.contains("samsung")) {
            device = new SamsungDevice();
        } else if (brand.contains("xiaomi")) {
            device = new XiaomiDevice();
        } else if(brand.contains("oppo")) {
            device = new OppoDevice();
        } else if(brand.contains("huawei") || brand.contains("honor")) {
            device = new EmuiDevice();
        } else if(brand.contains("vivo")){
            device = new VivoDevice();
        }else if(brand.contains("lg")){
            device = new LGDevice();
        }else {
            device = new OtherDevice();
        }
    }

    public static boolean showOverlay(final Context context) {
        // True means overlay drawing is not yet permitted, so the overlay prompt still has to be
        // shown.
        return !device.permittedOverlay(context);
    }

    /**
     * True only for packages with ApplicationInfo.FLAG_SYSTEM set; systemui is always
     * reported as non-system, and a missing package or any lookup error gives false.
     */
    public static boolean isSystem(Context context,String application) {
        try {
            if(application.equals("com.android.systemui")){
                return false;
            }else {
                // A package that is not installed throws here, and the catch below turns that into
                // false.
                int flags = context.getPackageManager().getApplicationInfo(application, PackageManager.GET_META_DATA).flags;
                if ((flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                    return true;
                }
                return false;
            }
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean showAutorun(final Context context) {
        // Devices without an autorun setting never show the prompt. Otherwise the stored flag
        // defaults to true, so the prompt appears until handleAutorun has run once.
        if (device.hasAutoRun(context)) {
            return context.getSharedPreferences("Autorun", Context.MODE_PRIVATE).getBoolean("to_show_start_checked", true);
        } else {
            return false;
        }
    }

    public static boolean showHandleUsageAccess(Context context) {
        return (!hasUsagePermitted(context));
    }

    public static boolean handleAutorun(final Context context) {
        // The flag is cleared before delegating, so the prompt is not offered again even if the
        // device call returns false.
        context.getSharedPreferences("Autorun",Context.MODE_PRIVATE).edit().putBoolean("to_show_start_checked",false).apply();
        return device.handleAutorun(context);
    }

    public static void handleUsageAccess(final Context context) {
        device.handleUsageAccess(context);
    }

    public static void handleOverlay(final Context context) {
        device.handleOverlay(context);
    }

    public static boolean hasUsagePermitted(Context context) {

        // The usage-stats app op check below is skipped on these versions and access counts as
        // granted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) return true;
        // Older than Android 5.0

        try {
            AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), 0);
            // Only MODE_ALLOWED counts as granted; MODE_DEFAULT, MODE_IGNORED or a failed lookup
            // all give false.
            int mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, applicationInfo.uid, applicationInfo.packageName);
            return (mode == AppOpsManager.MODE_ALLOWED);

        } catch (Exception e) {
            return false;
        }
    }

    public static void start(String packageName, String className, Context context) throws Exception {
        // The explicit component makes this start exactly that activity. If it does not exist,
        // startActivity throws and the exception reaches the caller. NEW_TASK lets a non-Activity
        // context start it.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setClassName(packageName, className);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static boolean showPermissionAlert(Context context) {
        // True if any of the three grants is still missing. For example, with usage access
        // granted, the autorun flag already cleared and overlay denied, the result is true because
        // of the overlay check alone.
        return !hasUsagePermitted(context) || showAutorun(context) || !device.permittedOverlay(context);
    }


    public static void startUsageGuide(final Context context) {
        // The no-argument Handler binds to the calling thread's Looper, so this must be called
        // from a thread that has one, such as the main thread.
        Handler handler = new Handler();

        // The 200 ms delay lets the settings screen opened just before come up first, so the guide
        // appears on top of it.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {

                try {
                    // With overlay permission the guide is drawn over other apps by the service.
                    // Without it, a GuideActivity shows the same layout instead.
                    if (device.permittedOverlay(context)) {
                        Intent serviceIntent = new Intent(context, GuideOverlayService.class);
                        serviceIntent.putExtra("overlay_id", R.layout.service_usage_guide);
                        PrivacyService.startService(context, serviceIntent);
                    } else {
                        Intent serviceIntent = new Intent(context, GuideActivity.class);
                        // NEW_TASK is required because the context passed in need not be an
                        // Activity.
                        serviceIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        serviceIntent.putExtra("overlay_id", R.layout.service_usage_guide);
                        context.startActivity(serviceIntent);
                    }
                } catch (Exception e) {
                    // A failure here is only logged, so the caller gets no sign that the guide did
                    // not appear.
                    e.printStackTrace();
                }
            }
        }, 200);
    }

    /**
     * Works the same way as startUsageGuide but shows the notification guide layout.
     */
    public static void startNotification(final Context context) {
        Handler handler = new Handler();

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    if (device.permittedOverlay(context)) {
                        Intent serviceIntent = new Intent(context, GuideOverlayService.class);
                        serviceIntent.putExtra("overlay_id", R.layout.service_notification_guide);
                        PrivacyService.startService(context, serviceIntent);

                    } else {
                        Intent serviceIntent = new Intent(context, GuideActivity.class);
                        serviceIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        serviceIntent.putExtra("overlay_id", R.layout.service_notification_guide);
                        context.startActivity(serviceIntent);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 200);
    }

    /**
     * Shows the permission list guide after a fixed 200 ms delay.
     */
    public static void startListGuide(final Context context) {
        Handler handler = new Handler();

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {

                try {
                    if (device.permittedOverlay(context)) {
                        Intent serviceIntent = new Intent(context, GuideOverlayService.class);
                        serviceIntent.putExtra("overlay_id", R.layout.activity_permission_list_guide);
                        PrivacyService.startService(context, serviceIntent);
                    } else {
                        Intent serviceIntent = new Intent(context, GuideActivity.class);
                        serviceIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        serviceIntent.putExtra("overlay_id", R.layout.activity_permission_list_guide);
                        context.startActivity(serviceIntent);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }


            }
        }, 200);

    }

        /**
         * Same as the fixed-delay overload, but the caller picks the delay in milliseconds.
         */
        public static void startListGuide( long delay, final Context context) {
            Handler handler = new Handler();

            handler.postDelayed(new Runnable() {
                @Override
                public void run() {

                    try {
                        if (device.permittedOverlay(context)) {
                            Intent serviceIntent = new Intent(context, GuideOverlayService.class);
                            serviceIntent.putExtra("overlay_id", R.layout.activity_permission_list_guide);
                            PrivacyService.startService(context, serviceIntent);
                        } else {
                            Intent serviceIntent = new Intent(context, GuideActivity.class);
                            serviceIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            serviceIntent.putExtra("overlay_id", R.layout.activity_permission_list_guide);
                            context.startActivity(serviceIntent);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }


                }
            }, delay);

        }

    /**
     * The text resource id travels with both the service and the activity intents, so either path
     * can show the chosen text. This one uses a 160 ms delay.
     */
    public static void startGuideText(final Context context, final int textId) {
        Handler handler = new Handler();

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {

                try {
                    if (device.permittedOverlay(context)) {
                        Intent serviceIntent = new Intent(context, GuideOverlayService.class);
                        serviceIntent.putExtra("overlay_id", R.layout.activity_permission_text_guide);
                        serviceIntent.putExtra("text_resource_id", textId);
                        PrivacyService.startService(context, serviceIntent);

                    } else {
                        Intent serviceIntent = new Intent(context, GuideActivity.class);
                        serviceIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        serviceIntent.putExtra("overlay_id", R.layout.activity_permission_text_guide);
                        serviceIntent.putExtra("text_resource_id", textId);
                        context.startActivity(serviceIntent);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 160);
    }

    public static boolean isCallable(Context context, Intent intent) {
        List<ResolveInfo> list;
        try {
            // MATCH_DEFAULT_ONLY counts only activities that accept CATEGORY_DEFAULT, so the
            // result tells whether startActivity with this intent can resolve.
            list = context.getPackageManager().queryIntentActivities(
                    intent, PackageManager.MATCH_DEFAULT_ONLY);
            return list.size() > 0;
        } catch (Exception e) {
            return false;
        }
    }

    //Accessing EMUI
    public static String get(String key) {
        String ret;
        try {
            // SystemProperties is not part of the public SDK, so it is reached by reflection. Any
            // failure, such as a missing class or method, yields null instead of throwing.
            Class<?> systemProperties = Class.forName("android.os.SystemProperties");
            Method get = systemProperties.getMethod("get", String.class);
            Object[] params = new Object[1];
            params[0] = key;
            // The method is static, so the class object passed as the receiver is ignored.
            ret = (String) get.invoke(systemProperties, params);
        } catch (Exception e) {
            ret = null;
        }
        return ret;
    }

    public static String getRomName() {
        String romName = "";
        try {
            // This can be null when reflection fails, because get catches its own exceptions.
            romName = get("ro.build.version.emui");
        } catch (Exception e) {
        }
        return romName;
    }

    public static boolean isEmotionUI_23() {
        // Calling equalsIgnoreCase on the constant stays correct when getRomName returns null, in
        // which case only the Build.DISPLAY check can match.
        return "EmotionUI_2.3".equalsIgnoreCase(getRomName())
                || android.os.Build.DISPLAY.toLowerCase().contains("emui2.3");
    }


    /**
     * Get the status of Auto Start in Emotion UI
     */
    public static boolean getAutoStartStatus(Context context) {
        // Off EMUI 2.3 the provider is not queried at all, so the result is false.
        if (!isEmotionUI_23()) {
            return false;
        }
        // Selects this app's row by package name. A null cursor, for example when the provider is
        // absent, gives false.
        Cursor cursor = context.getContentResolver().query(
                Uri.parse("content://com.huawei.android.batteryspriteprovider/startupallowapps"),
                null, "package_name=?", new String[]{context.getPackageName()}, null);
        if (cursor == null) {
            return false;
        }
        try {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                // Only an app_type of 1 in the first matching row counts as auto-start allowed;
                // any other value, or no rows, gives false.
                int type = cursor.getInt(cursor.getColumnIndex("app_type"));
                if (type == 1) {
                    cursor.close();
                    return true;
                }
            }
            cursor.close();
        } catch (Exception e) {
            return false;
        }
        return false;
    }
}
