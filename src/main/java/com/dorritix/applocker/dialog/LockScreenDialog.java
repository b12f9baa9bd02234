/*
 * Shows two linked switches, one for the lock-screen feature and one for its password option, each
 * mirrored by a PermitIndicatorLayout row, and saves every change to AppSettings. Turning the lock
 * screen on requires the phone permission; without it the switch is reset and
 * PermissionUtils.requestPhone is called on the owning Activity. updateLockScreen lets the owner
 * turn the switch on again afterwards. The password switch is enabled only while the lock screen
 * is on.
 */
package com.dorritix.applocker.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.CompoundButton;

import androidx.appcompat.widget.SwitchCompat;

import com.dorritix.applocker.HomeActivity;
import com.dorritix.applocker.R;
import com.dorritix.applocker.service.PrivacyService;
import com.dorritix.applocker.utils.AppSettings;
import com.dorritix.applocker.utils.PermissionUtils;
import com.dorritix.applocker.view.PermitIndicatorLayout;

public class LockScreenDialog extends Dialog implements CompoundButton.OnCheckedChangeListener {
   /**
    * The Activity used for the phone-permission check in initViews and for the permission request.
    */
   Activity activity;
    private com.dorritix.applocker.view.PermitIndicatorLayout llLockScreen;
    private com.dorritix.applocker.view.PermitIndicatorLayout llLockScreenPassword;
    private SwitchCompat scLockScreen;
    private SwitchCompat scLockScreenPassword;
    public LockScreenDialog(Activity activity) {
        super(activity);
        this.activity=activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // remove dialog title
        Window window = this.getWindow();
        window.requestFeature(Window.FEATURE_NO_TITLE);
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setDimAmount(0.7f);
        // set layout view
        setContentView(R.layout.dialog_screenlock_settings);

        setCanceledOnTouchOutside(true);


        initViews();
        AppSettings.init(getContext());
    }

    private void initViews() {
        llLockScreen = findViewById(R.id.ll_lockscreen);
        llLockScreenPassword = findViewById(R.id.ll_lockscreen_password);
        scLockScreen = findViewById(R.id.sc_lock_screen);
        scLockScreenPassword = findViewById(R.id.sc_lock_screen_psw);
        // The switch shows as on only when the setting is saved and the phone permission is still
        // held, so a revoked permission displays as off without changing the saved setting.
        boolean isLockEnabled = AppSettings.get().isLockScreen() && PermissionUtils.hasPhonePermission(activity);
        scLockScreen.setChecked(isLockEnabled);
        llLockScreen.setChecked(isLockEnabled);
        // Listeners are attached only after the initial setChecked calls, so restoring the display
        // writes nothing and requests nothing.
        scLockScreen.setOnCheckedChangeListener(this);
        llLockScreenPassword.setEnabled(isLockEnabled);
        scLockScreenPassword.setEnabled(isLockEnabled);
        boolean isSecLockEnabled = AppSettings.get().isSecLockEnabled();
        scLockScreenPassword.setChecked(isSecLockEnabled);
        llLockScreenPassword.setChecked(isSecLockEnabled);
        scLockScreenPassword.setOnCheckedChangeListener(this);
        findViewById(R.id.dialog_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    private static void openHomeActivity(Context activity) {
        Intent intent = new Intent();
        intent.setClass(activity, HomeActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        activity.startActivity(intent);
        PrivacyService.startService(activity.getApplicationContext());
    }


    @Override
    public void onBackPressed() {
        // Back dismisses instead of cancelling, so a cancel listener is not notified.
        dismiss();
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        switch (compoundButton.getId()) {
            case R.id.sc_lock_screen:
                // Resetting the switch to false re-enters this method with b false. That saves the
                // lock screen as off and disables the password switch before control returns here
                // to request the permission.
                if (b && !PermissionUtils.hasPhonePermission(compoundButton.getContext())) {
                    compoundButton.setChecked(false);

                    PermissionUtils.requestPhone(activity);
                    return;
                }
                AppSettings.get().setLockScreen(getContext(),b);
                // The password listener is detached while its state is forced, so turning the lock
                // off never clears the saved password preference. Turning the lock on restores the
                // saved value: a saved true checks the password switch again.
                scLockScreenPassword.setOnCheckedChangeListener(null);
                scLockScreenPassword.setChecked(b && AppSettings.get().isSecLockEnabled());
                llLockScreenPassword.setChecked(scLockScreenPassword.isChecked());
                scLockScreenPassword.setEnabled(b);
                scLockScreenPassword.setOnCheckedChangeListener(this);
                llLockScreen.setChecked(b);
                break;
            case R.id.sc_lock_screen_psw:
                // Saved on its own, independent of the lock-screen setting.
                AppSettings.get().setSecLockEnabled(b);
                llLockScreenPassword.setChecked(b);
                break;
        }
    }

    /**
     * If the switch changes, onCheckedChanged runs with true: the setting is saved when the phone
     * permission is now held, otherwise the switch resets and permission is requested again. If
     * the switch is already on, no listener fires.
     */
    public void updateLockScreen(){
        scLockScreen.setChecked(true);
    }
}
