/*
 * Lets the user create or replace the unlock secret. The reset_mode extra selects a pattern
 * controller (0), a passcode controller (1), or, for any other value, a title with no input view.
 * The controllers report their stages, and onStepChanged maps them to step 0 (enter), 1 (confirm)
 * or 2 (confirmed), filling or emptying two OvalNumberView markers. Reaching step 2 from step 1
 * sets RESULT_OK and finishes after a short delay. Back presses move one stage back instead of
 * leaving while a confirmation is in progress.
 */
package com.dorritix.applocker;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.dorritix.applocker.passcodelock.PasscodeLockController;
import com.dorritix.applocker.patternlock.LockPatternUtils;
import com.dorritix.applocker.patternlock.LockPatternView;
import com.dorritix.applocker.patternlock.PatternLockController;
import com.dorritix.applocker.utils.AppSettings;
import com.dorritix.applocker.view.OvalNumberView;

import java.util.List;

public class ResetActivity extends AppCompatActivity {

    /**
     * 0 pattern, 1 passcode, anything else shows only the title; it defaults to 0 when the extra
     * is absent.
     */
    private int mode;
    private PatternLockController controller;
    private PasscodeLockController lockController;
    private LockPatternView mPatternView;
    private OvalNumberView numView1;
    private OvalNumberView numView2;
    /**
     * Current stage, 0 to 2, as last set by onStepChanged; onBackPressed uses it to decide whether
     * to step back or leave.
     */
    private int step = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Make sure the AppSettings are init
        AppSettings.init(getApplicationContext());
        setContentView(R.layout.activity_reset);
        // Get the mode from the Intent
        mode = getIntent().getIntExtra("reset_mode", 0);
        TextView titleReset = findViewById(R.id.title_reset);
        TextView tvSplashMsg = findViewById(R.id.tv_splash_message);
        mPatternView = findViewById(R.id.patternView_setup);
        View passcodeView = findViewById(R.id.passcode_lock);
        if (mode == 0) {
            // "Reset" when a pattern already exists, otherwise "Create"
            titleReset.setText(getString(AppSettings.get().getSha1Pattern() != null
                    && !AppSettings.get().getSha1Pattern().isEmpty()
                    ? R.string.title_reset : R.string.title_create, getString(R.string
                    .lock_pattern)));
            mPatternView.setVisibility(View.VISIBLE);
            controller = new PatternLockController(mPatternView, tvSplashMsg);
            controller.setIOnPatternListener(new PatternLockController.IOnPatternListener() {
                @Override
                public void onPatternSuccess(PatternLockController.STAGE stage, List<LockPatternView.Cell> cells) {
                    if (stage == PatternLockController.STAGE.ConfirmCorrect) {
                        // The pattern is stored as the SHA-1 string from LockPatternUtils, and
                        // only after the confirmation matches.
                        String sha1 = LockPatternUtils.patternToSha1(cells);
                        //save new pattern
                        AppSettings.get().savePattern(sha1);
                        // 0 records pattern as the lock type; the passcode branch records 1.
                        AppSettings.get().setLockModeValue(0);
                        onStepChanged(2);
                    }
                }

                @Override
                public void onPatternStageChanged(PatternLockController.STAGE stage) {
                    if (stage == PatternLockController.STAGE.Confirm) {
                        onStepChanged(1);
                    } else if (stage == PatternLockController.STAGE.Draw) {
                        onStepChanged(0);
                    }
                }

                @Override
                public void onPatternWrong(PatternLockController.STAGE stage) {

                }


            });
            controller.initView(PatternLockController.STAGE.Draw);
        } else if (mode == 1) {
            // "Reset" when a passcode already exists, otherwise "Create"
            titleReset.setText(getString(AppSettings.get().getPasscode() != null
                    && !AppSettings.get().getPasscode().isEmpty()
                    ? R.string.title_reset : R.string.title_create, getString(R.string.lock_password)));
            passcodeView.setVisibility(View.VISIBLE);
            // Anonymous subclass so that every mode change reaches onStepChanged, including the
            // setNewMode call made by onBackPressed.
            lockController = new PasscodeLockController(findViewById(R.id.content_reset), AppSettings
                    .get(), tvSplashMsg) {

                @Override
                public void setNewMode(PasscodeLockController.STAGE mode) {
                    super.setNewMode(mode);
                    if (mode == PasscodeLockController.STAGE.MODE_CONFIRM) {
                        onStepChanged(1);
                    } else if(mode == PasscodeLockController.STAGE.MODE_CREATE){
                        onStepChanged(0);
                    }
                }
            };
            lockController.setListener(new PasscodeLockController.IPasscodeListener() {
                @Override
                public void onPasscodeSuccess(PasscodeLockController.STAGE mode) {
                    if (mode == PasscodeLockController.STAGE.MODE_CONFIRM) {
                        AppSettings.get().setLockModeValue(1);
                        onStepChanged(2);
                    }

                }

                @Override
                public void onPasscodeWrong(PasscodeLockController.STAGE mode) {

                }

                @Override
                public void onPasscodeWrongSilent() {

                }
            });
            lockController.initCreateUi();
        } else {
            tvSplashMsg.setVisibility(View.INVISIBLE);
            titleReset.setText(getString(R.string.splash_setup_secret_number));
            findViewById(R.id.ll_top).setVisibility(View.INVISIBLE);
        }
        numView1 = findViewById(R.id.num1);
        numView2 = findViewById(R.id.num2);
        // Only the second marker is given a number here.
        numView2.setupNumber(2);
    }


    /**
     * Only one controller exists for a given mode, hence the null checks. From step 1, input
     * restarts at the first entry; from step 2, it returns to confirmation. From step 0, or in the
     * mode with no controller where step stays 0, the activity closes normally.
     */
    @Override
    public void onBackPressed() {
        if (step == 1) {
            if (controller != null)
                controller.initView(PatternLockController.STAGE.Draw);
            if (lockController != null)
                lockController.initCreateUi();
        } else if (step == 2) {
            if (controller != null)
                controller.initView(PatternLockController.STAGE.Confirm);
            if (lockController != null)
                lockController.setNewMode(PasscodeLockController.STAGE.MODE_CONFIRM);
        } else {
            super.onBackPressed();
        }

    }

    /**
     * Repeated reports of the same step are ignored. Only adjacent moves animate; a jump such as 0
     * to 2 just records the step. Example: Draw then Confirm moves 0 to 1 and fills numView1;
     * ConfirmCorrect then moves 1 to 2, fills numView2 and schedules the finish.
     */
    private void onStepChanged(int index) {
        if (step == index)
            return;

        if (index == 0 && step == 1) {
            numView1.unfill();
        }
        if (index == 1 && step == 0) {
            numView1.fillAnimate();
        }
        // Stepping back from done to confirm empties the second marker again.
        if (index == 1 && step == 2) {
            mPatternView.setVisibility(View.VISIBLE);
            numView2.unfill();
        }
        if (index == 2 && step == 1) {
            numView2.fillAnimate();
            // The Handler is created on the main thread, so the finish runs there 400 ms later,
            // after the fill animation has had time to show.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    setResult(RESULT_OK);
                    finish();
                }
            }, 400);
        }
        step = index;

    }

}
