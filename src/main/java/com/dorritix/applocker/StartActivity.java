/*
 * Runs first-time setup as steps tracked in step: draw a pattern (0), confirm it (1), then enter a
 * secret number (2). Reaching 3 opens RecommendedActivity and finishes. PatternLockController
 * drives the pattern view and reports stages through its listener, which calls onStepChanged. That
 * method swaps the visible views and fills or clears the progress ovals. The confirmed pattern is
 * saved as a SHA-1 string and the secret number as typed, both through AppSettings.
 */
package com.dorritix.applocker;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.StyleSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.dorritix.applocker.patternlock.LockPatternUtils;
import com.dorritix.applocker.patternlock.LockPatternView;
import com.dorritix.applocker.patternlock.PatternLockController;
import com.dorritix.applocker.utils.AppSettings;
import com.dorritix.applocker.view.OvalNumberView;

import java.util.List;

public class StartActivity extends AppCompatActivity {

    private PatternLockController controller;
    private LockPatternView mPatternView;
    private TextView tvMessage;
    private View llLuckyRoot;
    private EditText editText;

    private OvalNumberView numView1, numView2, numView3;
    /**
     * Current setup step, from 0 to 3, changed only by onStepChanged.
     */
    private int step = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before any AppSettings.get() call made by this screen's callbacks.
        AppSettings.init(getApplicationContext());
        setContentView(R.layout.activity_start);
        editText = findViewById(R.id.et_secret_num_an);
        llLuckyRoot = findViewById(R.id.ll_secret_number);
        // The secret-number entry stays hidden until the pattern is confirmed.
        llLuckyRoot.setVisibility(View.GONE);
        tvMessage = findViewById(R.id.tv_splash_message);
        mPatternView = findViewById(R.id.patternView_setup);
        numView1 = findViewById(R.id.num1);
        numView2 = findViewById(R.id.num2);
        numView3 = findViewById(R.id.num3);
        numView2.setupNumber(2);
        numView3.setupNumber(3);
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                // The keyboard's Done key runs the same check as the button. Returning false lets
                // normal action handling continue.
                if (EditorInfo.IME_ACTION_DONE == i) findViewById(R.id.bt_secret_num).performClick();
                return false;
            }
        });
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Typing clears any too-short error at once.
                editText.setError(null);
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        findViewById(R.id.bt_secret_num).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CharSequence s = editText.getText();
                // Accepts four or more characters. For example, "123" shows the error, while
                // "1234" is saved, the keyboard is hidden and step 3 is reached.
                if (s == null || s.length() >= 4) {
                    AppSettings.get().saveLucky(s.toString());
                    hide();
                    onStepChanged(3);
                } else {
                    editText.setError("Enter at least 4 digit");
                }
            }
        });
        controller = new PatternLockController(mPatternView, tvMessage);
        controller.setIOnPatternListener(new PatternLockController.IOnPatternListener() {
            @Override
            public void onPatternSuccess(PatternLockController.STAGE stage, List<LockPatternView.Cell> pattern) {
                // Only a correct confirmation saves. The step moves to 2, then the pattern is
                // stored as SHA-1 and pattern (mode 0) becomes the lock mode.
                if (stage == PatternLockController.STAGE.ConfirmCorrect) {
                    onStepChanged(2);
                    String patternString = LockPatternUtils.patternToSha1(pattern);
                    AppSettings.get().savePattern(patternString);
                    AppSettings.get().setLockModeValue(0);
                }
            }

            @Override
            public void onPatternWrong(PatternLockController.STAGE stage) {

            }

            @Override
            public void onPatternStageChanged(PatternLockController.STAGE stage) {
                // Stage changes move the step between draw and confirm in either direction.
                if (stage == PatternLockController.STAGE.Confirm) {
                    onStepChanged(1);
                } else if (stage == PatternLockController.STAGE.Draw) {
                    onStepChanged(0);
                }
            }
        });
        controller.initView(PatternLockController.STAGE.Draw);
        setText();
    }

    /**
     * Drops focus and asks the input method to hide the keyboard for the focused window. Any
     * exception, such as no focused view, is swallowed.
     */
    private void hide() {
        editText.clearFocus();
        try {
            InputMethodManager inputManager = (InputMethodManager)
                    this.getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        } catch (Exception e) {
        }
    }

    @Override
    public void onBackPressed() {
        // Back goes one step back instead of leaving: confirm returns to draw and the
        // secret-number step returns to confirm. Only other steps leave normally.
        if (step == 1) {
            controller.initView(PatternLockController.STAGE.Draw);
        } else if (step == 2) {
            controller.initView(PatternLockController.STAGE.Confirm);
        } else {
            super.onBackPressed();
        }
    }

    private void onStepChanged(int index) {
        // Only the adjacent moves listed below change views; any other pair, such as 0 to 2, just
        // records the new step.
        if (step == index) return;
        if (index == 0 && step == 1) {
            numView1.unfill();
        }
        if (index == 1 && step == 0) {
            numView1.fillAnimate();
        }
        // Leaving the secret-number step brings back the pattern view and clears the second oval.
        if (index == 1 && step == 2) {
            mPatternView.setVisibility(View.VISIBLE);
            llLuckyRoot.setVisibility(View.GONE);
            numView2.unfill();
        }
        if (index == 2 && step == 1) {
            numView2.fillAnimate();
            mPatternView.setVisibility(View.GONE);
            tvMessage.setText(R.string.splash_setup_secret_number);
            llLuckyRoot.setVisibility(View.VISIBLE);
            editText.requestFocus();
        }
        // Moving from 2 to 3 ends setup and closes this screen.
        if (index == 3 && step == 2) {
            startActivity(new Intent(this, RecommendedActivity.class));
            finish();
        }
        step = index;
    }

    /**
     * Makes the tail of the privacy message bold-italic and clickable, and a tap opens
     * PrivacyActivity.
     */
    private void setText() {
        TextView tv = findViewById(R.id.tv_privacy);
        ClickableSpan clickText = new ClickableSpan() {

            @Override
            public void onClick(View view) {
                startActivity(new Intent(StartActivity.this, PrivacyActivity.class));
            }

            @Override
            public void updateDrawState(TextPaint textPaint) {
                super.updateDrawState(textPaint);
                // Replaces the link color set by super with a fixed opaque color, keeping the rest
                // of its styling.
                textPaint.setColor(0xFFCFCFCF);

            }

        };
        String privacy = getResources().getString(R.string.text_privacy_msg);
        SpannableStringBuilder ssb = new SpannableStringBuilder(privacy);
        // the last 14 characters form the clickable privacy link
        ssb.setSpan(new StyleSpan(Typeface.BOLD_ITALIC),
                ssb.length() - 14, ssb.length(), 0);
        ssb.setSpan(clickText, ssb.length() - 14, ssb.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        // LinkMovementMethod routes taps to the ClickableSpan; without it the span is drawn but
        // does nothing.
        tv.setMovementMethod(LinkMovementMethod.getInstance());
        tv.setText(ssb, TextView.BufferType.SPANNABLE);
    }
}
