/*
 * Shows the app-lock settings screen and keeps every control in step with the values held by
 * AppSettings. onCreate inflates the layout and calls initToolbar, which finds each control, sets
 * its typeface and its state from storage, and only then attaches listeners, so loading never
 * writes anything back. Switch changes go through onCheckedChanged straight into AppSettings.
 * Radio buttons and rows go through onClick, which may first open a dialog or ResetActivity.
 * onResume re-reads lock mode, device-admin state, the lock-screen flag and the secret-number dot,
 * so changes made while another screen was in front show up here.
 */
package com.dorritix.applocker;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;

import com.dorritix.applocker.dialog.AboutDialog;
import com.dorritix.applocker.dialog.DelayTimeDialog;
import com.dorritix.applocker.dialog.LockScreenDialog;
import com.dorritix.applocker.dialog.RatingDialog;
import com.dorritix.applocker.dialog.RecoveryPinDialog;
import com.dorritix.applocker.service.DeviceAdminHelper;
import com.dorritix.applocker.utils.AppSettings;
import com.dorritix.applocker.utils.PermissionUtils;
import com.dorritix.applocker.utils.Utilities;

public class SettingsActivity extends BaseActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    private TextView modePasscode, lockScreenFlag;
    private AppCompatRadioButton rbDefault, rbScreenOff, rbDelay;
    private AppCompatRadioButton rbPin, rbPattern;

    private SwitchCompat scHidePattern, scRandomKeyboard, scFingerPrint, scNewAppAdded, scVibrate, scDeviceAdmin;

    /**
     * Last lock-screen dialog opened from the lock-screen row, kept so a phone-permission result
     * can refresh it. It is null until that row is first tapped.
     */
    LockScreenDialog dialog;
    /**
     * Marker shown while no secret number is stored and hidden once one exists.
     */
    private View dotView;

    /**
     * Runs once from onCreate after setContentView, because every findViewById here needs the
     * inflated layout. tvTitle is inherited from BaseActivity.
     */
    @Override
    protected void initToolbar() {
        super.initToolbar();
        Typeface typeface = Utilities.getTypeFace(this);
        tvTitle.setText(R.string.setting);
        rbDefault = findViewById(R.id.rb_default);
        rbScreenOff = findViewById(R.id.rb_screen_on_off);
        rbDelay = findViewById(R.id.rb_delay);
        rbDefault.setTypeface(typeface);
        rbScreenOff.setTypeface(typeface);
        rbDelay.setTypeface(typeface);
        // relock type: 0 = default, 1 = screen on/off, 2 = delay
        switch (AppSettings.get().getRelockType()) {
            // Any other stored value leaves all three buttons unchecked.
            case 0:
                rbDefault.setChecked(true);
                break;
            case 1:
                rbScreenOff.setChecked(true);
                break;
            case 2:
                rbDelay.setChecked(true);
                break;
        }
        // These take click listeners rather than check listeners, so the setChecked calls above
        // and in the delay dialog never write settings. Only a user tap reaches onClick.
        rbDefault.setOnClickListener(this);
        rbScreenOff.setOnClickListener(this);
        rbDelay.setOnClickListener(this);

        scHidePattern = findViewById(R.id.sc_hide_pattern);
        scHidePattern.setTypeface(typeface);
        scRandomKeyboard = findViewById(R.id.sc_random_key);
        scRandomKeyboard.setTypeface(typeface);
        scFingerPrint = findViewById(R.id.sc_fingerprint);
        scFingerPrint.setTypeface(typeface);
        scNewAppAdded = findViewById(R.id.sc_app_added);
        scNewAppAdded.setTypeface(typeface);
        scVibrate = findViewById(R.id.sc_vibrate);
        scVibrate.setTypeface(typeface);
        scDeviceAdmin = findViewById(R.id.sc_device_admin);
        scDeviceAdmin.setTypeface(typeface);
        // Each switch is checked from storage before its listener is set, so this initial sync
        // does not fire onCheckedChanged and rewrite the same value.
        scNewAppAdded.setChecked(AppSettings.get().isNewApp());
        scNewAppAdded.setOnCheckedChangeListener(this);
        scVibrate.setChecked(AppSettings.get().isPatternHapticEnabled());
        scVibrate.setOnCheckedChangeListener(this);
        // The device-admin switch takes a click listener, not a check listener, so the
        // programmatic setChecked here and in onResume never opens the confirm dialogs.
        scDeviceAdmin.setChecked(DeviceAdminHelper.isEnabled(this));
        scDeviceAdmin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // By the time this runs, the tap has already flipped the switch, so the branch is
                // chosen by DeviceAdminHelper and not by the switch. If admin is active, a dialog
                // asks before disabling it.
                if (DeviceAdminHelper.isEnabled(SettingsActivity.this)) {
                    new AlertDialog.Builder(SettingsActivity.this)
                            .setMessage(R.string.dialog_deactive_msg)
                            .setNegativeButton(R.string.dialog_deactive_cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.dismiss();
                                    // Cancel turns the switch back on, undoing the flip from the
                                    // tap, since admin stays active.
                                    scDeviceAdmin.setChecked(true);
                                }
                            })
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    // The switch already shows off from the tap, which matches the
                                    // disabled state.
                                    DeviceAdminHelper.disable(SettingsActivity.this);
                                }
                            }).create().show();
                } else {
                    // Not cancelable, so the only ways out are the two buttons. Either the switch
                    // is set back or the enable flow starts.
                    new AlertDialog.Builder(SettingsActivity.this)
                            .setCancelable(false)
                            .setTitle(R.string.dialog_active_title)
                            .setMessage(R.string.dialog_active_msg)
                            .setPositiveButton(R.string.dialog_active, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    // The switch stays on from the tap; onResume later sets it
                                    // from DeviceAdminHelper.isEnabled.
                                    DeviceAdminHelper.enable(SettingsActivity.this);
                                }
                            }).setNegativeButton(R.string.dialog_deactive_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // Cancel turns the switch back off, since admin was never enabled.
                            scDeviceAdmin.setChecked(false);
                            dialogInterface.dismiss();
                        }
                    }).create().show();
                }
            }
        });
        scHidePattern.setChecked(AppSettings.get().isPatternHidden());
        scHidePattern.setOnCheckedChangeListener(this);
        scRandomKeyboard.setChecked(AppSettings.get().isRandomPassword());
        scRandomKeyboard.setOnCheckedChangeListener(this);
        findViewById(R.id.rl_lockScreen).setOnClickListener(this);
        lockScreenFlag = findViewById(R.id.tv_lockScreen_flag);

        modePasscode = findViewById(R.id.tv_mode_passcode);
        modePasscode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens ResetActivity for the lock mode currently stored, so the user can redo
                // that credential.
                resetLock(AppSettings.get().getLockModeValue());
            }
        });

        // The fingerprint switch is shown and wired only when AppSettings.hasFinger reports
        // support. Otherwise it keeps its layout visibility and never writes a value.
        boolean hasFinger = AppSettings.hasFinger(this);
        if (hasFinger) {
            scFingerPrint.setVisibility(View.VISIBLE);
            scFingerPrint.setChecked(AppSettings.get().isFinger(this));
            scFingerPrint.setOnCheckedChangeListener(this);
        }

        rbPin = findViewById(R.id.rb_pin);
        rbPattern = findViewById(R.id.rb_pattern);
        rbPin.setTypeface(typeface);
        rbPattern.setTypeface(typeface);
        // lock mode: 0 = pattern, 1 = pin
        int mode = AppSettings.get().getLockModeValue();
        switch (mode) {
            case 0:
                rbPattern.setChecked(true);
                break;
            case 1:
                rbPin.setChecked(true);
                rbPattern.setChecked(true);
                break;
        }
        // Like the relock buttons, these use click listeners, so onResume can check them without
        // side effects.
        rbPin.setOnClickListener(this);
        rbPattern.setOnClickListener(this);

        findViewById(R.id.rl_feedback).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                RatingDialog.showRateOnClick(SettingsActivity.this);
            }
        });
        findViewById(R.id.rl_about).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new AboutDialog(SettingsActivity.this).show();
            }
        });

        findViewById(R.id.ll_num).setOnClickListener(this);
        final TextView tvNum = findViewById(R.id.tv_secret_num);
        dotView = findViewById(R.id.dot_view);
        // A null or empty stored value counts as none, which gives the "set" label and a visible
        // dot.
        boolean isNoLucky = TextUtils.isEmpty(AppSettings.get().getLucky());
        tvNum.setText(isNoLucky ? R.string.set_secret_num : R.string.change_secret_num);
        dotView.setVisibility(isNoLucky ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Matches each switch by id to its AppSettings setter and stores the new state at once. Other
     * ids, such as the device-admin switch, are ignored.
     */
    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isCheck) {
        if (compoundButton.getId() == R.id.sc_app_added) {
            AppSettings.get().setNewApp(isCheck);
        } else if (compoundButton.getId() == R.id.sc_vibrate) {
            AppSettings.get().setPatternHapticEnabled(isCheck);
        } else if (compoundButton.getId() == R.id.sc_hide_pattern) {
            AppSettings.get().setPatternHidden(isCheck);
        } else if (compoundButton.getId() == R.id.sc_random_key) {
            AppSettings.get().setRandomPassword(isCheck);
        } else if (compoundButton.getId() == R.id.sc_fingerprint) {
            AppSettings.get().setFingerPrint(isCheck);
        }
    }

    /**
     * Handles every view registered with this listener. The three blocks are tested in turn, but
     * each id matches in only one of them.
     */
    @Override
    public void onClick(View view) {
        boolean isRadioButton = (view instanceof AppCompatRadioButton);
        if (isRadioButton) {
            // For a radio button the click has already checked it, so isCheck is the new state.
            // Tapping an already-checked button also reads true and saves again.
            final boolean isCheck = ((AppCompatRadioButton) view).isChecked();
            switch (view.getId()) {
                case R.id.rb_default:
                    if (isCheck) {
                        AppSettings.get().setRelockType(this, 0, 0L);
                    }
                    break;

                case R.id.rb_screen_on_off:
                    if (isCheck) {
                        AppSettings.get().setRelockType(this, 1, -1L);
                    }
                    break;

                case R.id.rb_delay:
                    if (isCheck) {
                        // The delay option waits for the dialog and stores the choice only when it
                        // closes, using the delay the dialog reports.
                        final DelayTimeDialog dialog = new DelayTimeDialog(this);
                        dialog.show();
                        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialogInterface) {
                                long delay = dialog.getDelayTime();
                                if (delay > 0) {
                                    AppSettings.get().setRelockType(SettingsActivity.this, 2, delay);
                                } else {
                                    // no delay chosen: restore the previous selection
                                    switch (AppSettings.get().getRelockType()) {
                                        // If the stored type is already 2, neither case matches
                                        // and the delay button stays checked.
                                        case 0:
                                            rbDefault.setChecked(true);
                                            break;
                                        case 1:
                                            rbScreenOff.setChecked(true);
                                            break;
                                    }
                                }
                            }
                        });
                    }
                    break;
            }
        }

        if (isRadioButton) {
            boolean isCheck = ((AppCompatRadioButton) view).isChecked();
            switch (view.getId()) {
                case R.id.rb_pin:
                    if (isCheck) {
                        // Choosing PIN with no passcode stored sends the user to ResetActivity
                        // instead of switching. The radio button and label are then reset by
                        // onResume from whatever mode is saved.
                        boolean isNoPin = TextUtils.isEmpty(AppSettings.get().getPasscode());
                        if (isNoPin) {
                            resetLock(1);
                        } else {
                            AppSettings.get().setLockModeValue(1);
                            modePasscode.setText(R.string.pin_passcode);
                        }
                    }
                    break;
                case R.id.rb_pattern:
                    if (isCheck) {
                        // The same rule applies to pattern, keyed on the stored SHA-1 pattern
                        // string.
                        boolean isNoPattern = TextUtils.isEmpty(AppSettings.get().getSha1Pattern());
                        if (isNoPattern) {
                            resetLock(0);
                        } else {
                            modePasscode.setText(R.string.pattern_passcode);
                            AppSettings.get().setLockModeValue(0);
                        }
                    }
                    break;
            }
        }

        // These rows are not radio buttons, so only this block handles them.
        if (view.getId() == R.id.rl_lockScreen) {
            // Each tap creates a new dialog and replaces the field, so a permission result reaches
            // the latest one.
            dialog = new LockScreenDialog(this);
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    // On dismiss the flag follows the stored setting alone, while onResume also
                    // requires the phone permission before showing ON.
                    if (AppSettings.get().isLockScreen()) {
                        lockScreenFlag.setText("ON");
                        lockScreenFlag.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorAccent));
                    } else {
                        lockScreenFlag.setText("OFF");
                        lockScreenFlag.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.secondary_text));
                    }
                }
            });
            dialog.show();
        } else if (view.getId() == R.id.ll_num) {
            RecoveryPinDialog pinDialog = new RecoveryPinDialog(SettingsActivity.this);
            // A dialog does not pause the screen, so the dot is refreshed here as onResume does.
            pinDialog.setOnDismissListener(d -> dotView.setVisibility(TextUtils.isEmpty(AppSettings.get().getLucky()) ? View.VISIBLE : View.INVISIBLE));
            pinDialog.show();
        }
    }

    /**
     * Starts ResetActivity with the mode in the reset_mode extra and does not wait for a result;
     * onResume re-syncs the screen when the user returns.
     */
    private void resetLock(int mode) {
        Intent intent = new Intent(this, ResetActivity.class);
        intent.putExtra("reset_mode", mode);
        startActivity(intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // PermissionUtils is called first for every request code. The dialog is refreshed only
        // when it accepts the result and the request was the phone-permission one.
        if (PermissionUtils.onRequestPermissionsResult(this, requestCode) && requestCode == PermissionUtils.PHONE_PERMISSION_REQUEST) {
            if (dialog != null) dialog.updateLockScreen();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setContentView must come before initToolbar, whose lookups need the layout.
        initStatusBar();
        setContentView(R.layout.activity_setting);
        initToolbar();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Any mode other than 1 checks pattern, while the label shows pattern only for 0. For
        // example, a stored 1 checks PIN and shows the PIN label.
        int mode = AppSettings.get().getLockModeValue();
        if (mode == 1) rbPin.setChecked(true);
        else rbPattern.setChecked(true);
        modePasscode.setText(mode == 0 ? R.string.pattern_passcode : R.string.pin_passcode);

        // Re-read on every return, so an admin change made while another screen was in front is
        // reflected.
        scDeviceAdmin.setChecked(DeviceAdminHelper.isEnabled(this));
        // ON needs both the stored setting and the phone permission; missing either shows OFF.
        if (AppSettings.get().isLockScreen() && PermissionUtils.hasPhonePermission(this)) {
            lockScreenFlag.setText("ON");
            lockScreenFlag.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorAccent));
        } else {
            lockScreenFlag.setText("OFF");
            lockScreenFlag.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.secondary_text));
        }
        boolean isNoLucky = TextUtils.isEmpty(AppSettings.get().getLucky());
        dotView.setVisibility(isNoLucky ? View.VISIBLE : View.INVISIBLE);
    }

}
