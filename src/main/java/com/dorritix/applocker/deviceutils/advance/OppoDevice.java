package com.dorritix.applocker.deviceutils.advance;

import android.content.Context;

/**
 * Oppo (ColorOS) permission screens. Autorun opens the startup manager's app list, then the list
 * guide.
 */
public class OppoDevice extends OtherDevice  {

    @Override
    public boolean handleAutorun(Context context) {
        // Tries the ColorOS startup list, then the older Oppo safe center one.
        return startAutorunScreen(context,
                "com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity",
                "com.oppo.safe", "com.oppo.safe.permission.startup.StartupAppListActivity");
    }

    /**
     * This is always true, so the autorun option applies to Oppo devices.
     */
    @Override
    public boolean hasAutoRun(Context context) {
        return true;
    }
}
