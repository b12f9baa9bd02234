/*
 * Wraps runtime permission checks and requests for writing external storage, reading phone state
 * and using the camera, each tied to its own request code. The has* methods only query the current
 * grant. The request* methods all pass through requestPermission, which remembers in the
 * "Permission" preferences whether a permission was asked for before. It then either asks the
 * system again or points the user to the app's settings page. When the system result arrives,
 * onRequestPermissionsResult maps the request code back to its permission and checks the grant
 * again.
 */
package com.dorritix.applocker.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class PermissionUtils {
    /**
     * Request codes handed to requestPermissions. onRequestPermissionsResult uses them to decide
     * which permission to check again, so each one must stay distinct.
     */
    public static final int STORAGE_PERMISSION_REQUEST = 12;
    public static final int CAMERA_PERMISSION_REQUEST = 13;
    public static final int PHONE_PERMISSION_REQUEST = 14;

    public static boolean hasStoragePermission(Activity activity) {
        return ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean hasPhonePermission(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE)
                == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean hasCameraPermission(Activity activity) {
        return ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    public static void requestStorage(Activity activity) {
        requestPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                STORAGE_PERMISSION_REQUEST);
    }

    public static void requestPhone(Activity activity) {
        requestPermission(activity, Manifest.permission.READ_PHONE_STATE,
                PHONE_PERMISSION_REQUEST);
    }

    public static void requestCamera(Activity activity) {
        requestPermission(activity, Manifest.permission.CAMERA,
                CAMERA_PERMISSION_REQUEST);
    }

    /**
     * Chooses one of three paths: a first request, a repeated request, or a settings dialog. Below
     * API 23 it returns without doing anything, because permissions are granted at install time
     * there.
     */
    private static void requestPermission(final Activity activity, String permission, int requestCode) {
        // Runtime permission requests only exist from Android M on.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }

        // The first request for a permission is always sent directly and remembered
        if (!activity.getSharedPreferences("Permission", Context.MODE_PRIVATE).getBoolean("checked_perm" + permission, false)) {
            activity.requestPermissions(new String[]{permission}, requestCode);
            // commit writes the flag synchronously, so the next call for the same permission
            // already takes the else branch. The key is per permission, for example "checked_perm"
            // followed by the camera permission name.
            activity.getSharedPreferences("Permission", Context.MODE_PRIVATE).edit().putBoolean("checked_perm" + permission, true).commit();
        } else {
            // After an earlier request, the system reports true here when the user denied without
            // choosing not to be asked again, so the system prompt is shown once more.
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {

                activity.requestPermissions(new String[]{permission}, requestCode);
            } else {
                // A false result after an earlier request usually means the system prompt would no
                // longer appear, so this dialog offers the app's settings page instead; Cancel
                // only closes the dialog.
                new AlertDialog.Builder(activity)
                        .setTitle("Need Permission!!")
                        .setMessage("Need permission to enable this feature ,Proceed to allow Permission from Settings.")
                        .setPositiveButton("Allow", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    Intent i = new Intent();
                                    i.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                    // The package: URI selects this app's own details page in
                                    // Settings.
                                    i.setData(Uri.fromParts("package", activity.getPackageName(), null));
                                    // The screen is launched with STORAGE_PERMISSION_REQUEST as
                                    // its request code whichever permission was asked for. Any
                                    // exception while launching is caught, and nothing else
                                    // happens.
                                    activity.startActivityForResult(i, STORAGE_PERMISSION_REQUEST);
                                } catch (Exception e) {
                                }
                            }
                        })
                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        })
                        .create()
                        .show();
            }
        }
    }

    /**
     * Checks whether the permission belonging to the given request code has been granted.
     */
    public static boolean onRequestPermissionsResult(Activity activity, int requestCode) {
        // Returns true only for a known request code whose permission is now held. For example,
        // requestCode 13 with the camera granted gives true, while 99 always gives false.
        if (STORAGE_PERMISSION_REQUEST == requestCode) {
            // We've just asked for permission, now check whether it was granted
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                return true;
            }
        } else if (CAMERA_PERMISSION_REQUEST == requestCode) {
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                return true;
            }
        } else if (PHONE_PERMISSION_REQUEST == requestCode) {
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                return true;
            }
        }
        return false;
    }

}
