package com.dorritix.applocker.deviceutils.advance;

import android.content.Context;

import com.dorritix.applocker.deviceutils.PermissionHelper;

/**
 * Oppo (ColorOS) permission screens. Autorun opens the startup manager's app list, then the list
 * guide.
 */
public class OppoDevice extends OtherDevice  {

    @Override
    public boolean handleAutorun(Context context) {
        // Tries the ColorOS startup list, then the older Oppo safe center one. Returns false only
        // when both calls throw.
        try {
            PermissionHelper.start("com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity", context);
            PermissionHelper.startListGuide(context);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            try {
                PermissionHelper.start("com.oppo.safe", "com.oppo.safe.permission.startup.StartupAppListActivity", context);
                PermissionHelper.startListGuide(context);
                return true;
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
        return false;
    }

    /**
     * This is always true, so the autorun option applies to Oppo devices.
     */
    @Override
    public boolean hasAutoRun(Context context) {
        return true;
    }
}
