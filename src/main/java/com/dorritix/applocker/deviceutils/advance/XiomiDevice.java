package com.dorritix.applocker.deviceutils.advance;

import android.content.Context;

import com.dorritix.applocker.deviceutils.PermissionHelper;

/**
 * Xiaomi (MIUI) permission screens. Autorun opens the security center's autostart list, then the
 * list guide.
 */
public class XiomiDevice extends OtherDevice  {

    @Override
    public boolean handleAutorun(Context context) {
        // Tries the MIUI autostart screen, then the security center's main screen. Returns false
        // only when both calls throw.
        try {
            PermissionHelper.start("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity", context);
            PermissionHelper.startListGuide(context);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            try {
                PermissionHelper.start("com.miui.securitycenter", "com.miui.securitycenter.MainActivity", context);
                PermissionHelper.startListGuide(context);
                return true;
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
        return false;
    }

    /**
     * This is always true, so the autorun option applies to Xiaomi devices.
     */
    @Override
    public boolean hasAutoRun(Context context) {
        return true;
    }
}
