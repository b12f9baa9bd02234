package com.dorritix.applocker.deviceutils.advance;

import android.content.Context;

/**
 * Xiaomi (MIUI) permission screens. Autorun opens the security center's autostart list, then the
 * list guide.
 */
public class XiaomiDevice extends OtherDevice  {

    @Override
    public boolean handleAutorun(Context context) {
        // Tries the MIUI autostart screen, then the security center's main screen.
        return startAutorunScreen(context,
                "com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity",
                "com.miui.securitycenter", "com.miui.securitycenter.MainActivity");
    }

    /**
     * This is always true, so the autorun option applies to Xiaomi devices.
     */
    @Override
    public boolean hasAutoRun(Context context) {
        return true;
    }
}
