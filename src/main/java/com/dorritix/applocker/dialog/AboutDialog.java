/*
 * Shows an about dialog, with no title and a transparent window, whose three rows rate the app,
 * send feedback, or open PrivacyActivity. Each row closes the dialog after its action. Rating and
 * feedback go to RatingDialog's static helpers with the dialog's context.
 */
package com.dorritix.applocker.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.dorritix.applocker.PrivacyActivity;
import com.dorritix.applocker.R;

public class AboutDialog extends Dialog {

    public AboutDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // remove dialog title
        Window window = this.getWindow();
        // requestFeature has to run before setContentView, otherwise the window throws once
        // content has been added.
        window.requestFeature(Window.FEATURE_NO_TITLE);
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // set layout view
        setContentView(R.layout.dialog_about);

        // A touch outside does not close the dialog; a row click or the back key still does.
        setCanceledOnTouchOutside(false);
        init();
    }

    private void init() {
        findViewById(R.id.ll_rate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RatingDialog.showRateOnClick(getContext());
                dismiss();
            }
        });
        findViewById(R.id.ll_feedback).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RatingDialog.openFeedback(getContext());
                dismiss();
            }
        });
        findViewById(R.id.tv_privacy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No FLAG_ACTIVITY_NEW_TASK is set, so this relies on the dialog's context being
                // an Activity.
                getContext().startActivity(new Intent(getContext(),PrivacyActivity.class));
                dismiss();
            }
        });
    }
}
