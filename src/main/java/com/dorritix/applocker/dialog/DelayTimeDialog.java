/*
 * Lets the user pick the relock delay from five preset radio buttons and exposes the choice, in
 * milliseconds, through getDelayTime. init checks the button that matches the relock time stored
 * in AppSettings and seeds delayTime with that value. A click updates delayTime and closes the
 * dialog half a second later. The dialog never writes the value back, so its owner has to read
 * getDelayTime.
 */
package com.dorritix.applocker.dialog;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.RadioButton;

import androidx.appcompat.app.AppCompatDialog;

import com.dorritix.applocker.R;
import com.dorritix.applocker.utils.AppSettings;

public class DelayTimeDialog extends AppCompatDialog implements View.OnClickListener {


    private RadioButton rb1Min;
    private RadioButton rb5Min;
    private RadioButton rb10Min;
    private RadioButton rb30Min;
    private RadioButton rb30sec;
    /**
     * In milliseconds; it equals the stored relock time until a button is clicked.
     */
    private long delayTime;

    public DelayTimeDialog(Context context) {
        super(context);
    }


    private void init() {
        rb30sec = findViewById(R.id.rb_30_sec);
        rb1Min = findViewById(R.id.rb_1_min);
        rb5Min = findViewById(R.id.rb_5_min);
        rb10Min = findViewById(R.id.rb_10_min);
        rb30Min = findViewById(R.id.rb_30_min);
        // Only exact matches check a button; a stored 120000 ms leaves all five unchecked, but
        // delayTime still takes that value.
        long currentDelay = AppSettings.get().getRelockTime();
        if (currentDelay == 30 * 1000) {
            rb30sec.setChecked(true);
        } else if (currentDelay == 1 * 60 * 1000) {
            rb1Min.setChecked(true);
        } else if (currentDelay == 5 * 60 * 1000) {
            rb5Min.setChecked(true);
        } else if (currentDelay == 10 * 60 * 1000) {
            rb10Min.setChecked(true);
        } else if (currentDelay == 30 * 60 * 1000) {
            rb30Min.setChecked(true);
        }
        delayTime = currentDelay;
        rb30sec.setOnClickListener(this);
        rb1Min.setOnClickListener(this);
        rb5Min.setOnClickListener(this);
        rb10Min.setOnClickListener(this);
        rb30Min.setOnClickListener(this);
    }

    public long getDelayTime() {
        return delayTime;
    }

    @Override
    public void onClick(View v) {
        // Maps the clicked id to milliseconds, for example rb_5_min to 5 * 60 * 1000 = 300000. An
        // unknown id leaves delayTime unchanged but still schedules the dismiss.
        switch (v.getId()) {
            case R.id.rb_30_sec:
                delayTime = 30 * 1000;
                break;
            case R.id.rb_1_min:
                delayTime = 1 * 60 * 1000;
                break;
            case R.id.rb_5_min:
                delayTime = 5 * 60 * 1000;
                break;
            case R.id.rb_10_min:
                delayTime = 10 * 60 * 1000;
                break;
            case R.id.rb_30_min:
                delayTime = 30 * 60 * 1000;
                break;
            default:
                break;
        }
        // The dialog closes 500 ms after the click rather than at once, so the new selection stays
        // visible briefly. Another click in that window changes delayTime again and posts a second
        // dismiss.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                dismiss();
            }
        }, 500);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // remove dialog title
        Window window = this.getWindow();
        // Must precede setContentView, otherwise requestFeature throws.
        window.requestFeature(Window.FEATURE_NO_TITLE);
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // set layout view
        setContentView(R.layout.ldialog_select_delay);
        init();
    }
}
