package com.dorritix.applocker.dialog;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialog;

import com.dorritix.applocker.R;
import com.dorritix.applocker.utils.AppSettings;

/**
 * Sets or changes the secret number that recovers a forgotten pattern or passcode. The number
 * needs at least 4 digits; a shorter one is refused with an error on the field and nothing is
 * saved. A valid number is saved with AppSettings.saveLucky and the dialog closes.
 */
public class RecoveryPinDialog extends AppCompatDialog {

    private EditText editText;

    public RecoveryPinDialog(Activity activity) {
        super(activity);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // remove dialog title
        Window window = this.getWindow();
        window.requestFeature(Window.FEATURE_NO_TITLE);
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // set layout view
        setContentView(R.layout.dialog_recovery_pin);
        init();
    }

    private void init() {
        // The title says "set" the first time and "change" once a number is stored.
        boolean isNoLucky = TextUtils.isEmpty(AppSettings.get().getLucky());
        ((TextView) findViewById(R.id.tv_recovery_title)).setText(isNoLucky ? R.string.set_secret_num : R.string.change_secret_num);
        editText = findViewById(R.id.et_recovery_pin);
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any edit clears the previous length error.
                editText.setError(null);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    save();
                    return true;
                }
                return false;
            }
        });
        findViewById(R.id.bt_recovery_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
        findViewById(R.id.bt_recovery_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    private void save() {
        String number = editText.getText().toString();
        if (number.length() >= 4 && TextUtils.isDigitsOnly(number)) {
            AppSettings.get().saveLucky(number);
            dismiss();
        } else {
            editText.setError("Enter at least 4 digit");
        }
    }
}
