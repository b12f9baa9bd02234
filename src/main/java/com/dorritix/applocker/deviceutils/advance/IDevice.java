/*
 * Declares the per-device operations: opening the autostart, overlay and usage-access screens, and
 * reporting overlay permission and autostart support.
 */
package com.dorritix.applocker.deviceutils.advance;

import android.content.Context;

public interface IDevice {

    boolean handleAutorun(Context context);

    void handleOverlay(Context context);

    void handleUsageAccess(Context context);

    boolean permittedOverlay(Context context);

    boolean hasAutoRun(Context context);
}
