/*
 * Registers this app as a device administrator and checks or drops that status. The receiver class
 * itself is the admin component, so each static helper rebuilds the same ComponentName from
 * DeviceAdminHelper.class. enable only opens the system consent screen, so callers learn the
 * outcome afterwards through isEnabled.
 */
package com.dorritix.applocker.service;

import android.app.Activity;
import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.dorritix.applocker.R;

public class DeviceAdminHelper extends DeviceAdminReceiver {

    /**
     * Opens the system screen that asks the user to activate this admin, with a string resource as
     * the explanation shown there; the user's choice is not returned here.
     */
    public static void enable(Activity activity) {
        try {
            ComponentName componentName = new ComponentName(activity, DeviceAdminHelper.class);
            Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
            intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, componentName);
            intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, activity.getString(R.string.active_device_admin_desc));
            activity.startActivity(intent);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Drops admin status directly with no user prompt; any exception is logged and swallowed.
     */
    public static void disable(Context context) {
        try {
            DevicePolicyManager devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
            ComponentName componentName = new ComponentName(context, DeviceAdminHelper.class);
            devicePolicyManager.removeActiveAdmin(componentName);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns false both when the admin is inactive and when the lookup throws, so callers cannot
     * tell the two cases apart.
     */
    public static boolean isEnabled(Context context) {
        boolean active = false;
        try {
            DevicePolicyManager devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
            ComponentName componentName = new ComponentName(context, DeviceAdminHelper.class);
            active = devicePolicyManager.isAdminActive(componentName);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return active;
    }

    @Override
    public void onEnabled(Context context, Intent intent) {
        super.onEnabled(context, intent);
    }

    @Override
    public void onDisabled(Context context, Intent intent) {
        super.onDisabled(context, intent);
    }
}
