/*
 * Tries the background-startup manager screen, then the excessive-power manager screen, and shows
 * the list guide after whichever starts. It returns false if both throw, reports autostart as
 * supported, and uses OtherDevice for everything else.
 */
package com.dorritix.applocker.deviceutils.advance;

import android.content.Context;

import com.dorritix.applocker.deviceutils.PermissionHelper;

public class VivoDevice extends OtherDevice  {

    @Override
    public boolean handleAutorun(Context context) {
        try {

            PermissionHelper.start("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity", context);
            PermissionHelper.startListGuide(context);
            return true;
        } catch (Exception e) {
            // The first failure is printed before the second screen is tried; a second failure is
            // printed too, and false is returned.
            e.printStackTrace();
            try {
                PermissionHelper.start("com.vivo.abe", "com.vivo.applicationbehaviorengine.ui.ExcessivePowerManagerActivity", context);
                PermissionHelper.startListGuide(context);
                return true;
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
        return false;
    }

    @Override
    public boolean hasAutoRun(Context context) {
        return true;
    }
}
