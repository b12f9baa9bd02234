/*
 * Reacts to package install and removal broadcasts. Every broadcast first starts PrivacyService. A
 * first install of a package then opens NewAppAddedActivity with that package name, but only when
 * appSettings.isNewApp() is true and the package is not already in the stored app list.
 */
package com.dorritix.applocker.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.dorritix.applocker.NewAppAddedActivity;
import com.dorritix.applocker.utils.AppSettings;

import java.util.List;

public class AppInstallReceiver extends BroadcastReceiver {
    public AppInstallReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // This runs before the action is checked, so any delivered broadcast starts the service,
        // including removals.
        PrivacyService.startService(context);

        if(intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED)) {

            // EXTRA_REPLACING is true when an installed package is being updated; updates return
            // here, so only first installs can prompt.
            boolean isUpdate = intent.getBooleanExtra(Intent.EXTRA_REPLACING, false);
            Log.i("AppInstallReceiver", "Is app update: " + isUpdate);
            if (isUpdate) {
                return;
            }

            AppSettings appSettings = new AppSettings(context);
            if(!appSettings.isNewApp()){
                return;
            }

            // The data string is a URI such as package:com.example.app; an empty one stops here,
            // otherwise substring(8) below leaves com.example.app.
            if(TextUtils.isEmpty(intent.getDataString()))
                return;
            // strip the "package:" prefix
            String packageName = intent.getDataString().substring(8);
            Log.i("AppInstallReceiver", "onReceive: "+packageName);

            List<String> packages = appSettings.getAppsList();
            // A package already in the stored list gets no prompt.
            if(packages.contains(packageName)){
                return;
            }

            try{
                Intent locker = new Intent(context,
                        NewAppAddedActivity.class);
                locker.putExtra("intent_extra_package", packageName);
                // NEW_TASK is required because the receiver's Context is not an Activity.
                locker.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(locker);
            }catch (java.lang.SecurityException se){
                // ignored
            }

        } else if (intent.getAction().equals(Intent.ACTION_PACKAGE_REMOVED)) {

            boolean isUpdate = intent.getBooleanExtra(Intent.EXTRA_REPLACING, false);
            if (isUpdate) {
                return;
            }
            if(TextUtils.isEmpty(intent.getDataString()))
                return;

        }
    }
}
