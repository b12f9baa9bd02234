/*
 * Shows one switch row each for usage access, overlay and autostart, and hides the rows
 * PermissionHelper says need no action. Switching a row on opens the matching settings screen.
 * Back and outside touches are ignored, so the dialog stays open until its owner dismisses it.
 * After the usage or overlay screen opens, TaskHandler polls every 200 ms until PermissionHelper
 * stops asking for that permission. refresh cancels that polling and redraws each visible row from
 * the current state, locking the rows that are granted.
 */
package com.dorritix.applocker.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.CompoundButton;

import androidx.appcompat.widget.SwitchCompat;

import com.dorritix.applocker.R;
import com.dorritix.applocker.deviceutils.PermissionHelper;
import com.dorritix.applocker.view.PermitIndicatorLayout;

public class PermissionDialog extends Dialog implements CompoundButton.OnCheckedChangeListener {

    /**
     * Message codes that select which of TaskHandler's two polling loops a message belongs to.
     */
    private static final int ACTION_CHECK_USAGE = 100;
    private static final int ACTION_CHECK_OVERLAY = 101;

    private com.dorritix.applocker.view.PermitIndicatorLayout llUsage;
    private PermitIndicatorLayout llOverDraw;
    private PermitIndicatorLayout llAutorun;
    private SwitchCompat scUsage;
    private SwitchCompat scOverdraw;
    private SwitchCompat scAutorun;
    /**
     * Created with the thread that builds the dialog, so its messages run on that thread's looper.
     */
    private Handler handler = new TaskHandler();

    public PermissionDialog(Context context) {
        super(context);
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
        setContentView(R.layout.dialog_permit);

        setCanceledOnTouchOutside(false);
        initViews();
    }

    @Override
    public void onBackPressed() {
        // disable back event.
    }

    private void initViews() {
        llUsage = findViewById(R.id.ll_usage);
        llOverDraw = findViewById(R.id.ll_overdraw);
        llAutorun = findViewById(R.id.ll_autoRun);
        scUsage = findViewById(R.id.sc_app_usage);
        scOverdraw = findViewById(R.id.sc_overdraw);
        scAutorun = findViewById(R.id.sc_auto_run);
        scAutorun.setOnCheckedChangeListener(this);
        scOverdraw.setOnCheckedChangeListener(this);
        scUsage.setOnCheckedChangeListener(this);

        // Rows are hidden once, at creation; refresh updates only the rows still visible and never
        // shows a hidden one again.
        if (!PermissionHelper.showAutorun(getContext())) {
            llAutorun.setVisibility(View.GONE);
        }
        if (!PermissionHelper.showHandleUsageAccess(getContext())) {
            llUsage.setVisibility(View.GONE);
        }
        if (!PermissionHelper.showOverlay(getContext())) {
            llOverDraw.setVisibility(View.GONE);
        }
    }

    public void refresh() {
        // Removes every pending poll, so polling stops after a refresh even if a permission is
        // still missing.
        handler.removeCallbacksAndMessages(null);
        boolean granted = true;
        if (llUsage.getVisibility() == View.VISIBLE) {
            granted = PermissionHelper.hasUsagePermitted(getContext());
            // Each listener is detached while its switch is set, so redrawing never opens a
            // settings screen.
            scUsage.setOnCheckedChangeListener(null);
            scUsage.setChecked(granted);
            // A granted row is checked and disabled so it cannot be switched off; a missing
            // permission leaves the row enabled for another try.
            scUsage.setEnabled(!granted);
            llUsage.setChecked(granted);
            scUsage.setOnCheckedChangeListener(this);
        }
        if (llAutorun.getVisibility() == View.VISIBLE) {
            scAutorun.setOnCheckedChangeListener(null);
            // Autorun and overlay count as granted once PermissionHelper no longer asks for them
            // to be shown.
            granted = !PermissionHelper.showAutorun(getContext());
            scAutorun.setChecked(granted);
            scAutorun.setEnabled(!granted);
            llAutorun.setChecked(granted);
            scAutorun.setOnCheckedChangeListener(this);
        }
        if (llOverDraw.getVisibility() == View.VISIBLE) {
            scOverdraw.setOnCheckedChangeListener(null);
            granted = !PermissionHelper.showOverlay(getContext());
            scOverdraw.setChecked(granted);
            scOverdraw.setEnabled(!granted);
            llOverDraw.setChecked(granted);
            scOverdraw.setOnCheckedChangeListener(this);
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        // Only switching on triggers an action; an off event does nothing.
        if(!b){
            return;
        }
        switch (compoundButton.getId()) {
            case R.id.sc_app_usage:
                PermissionHelper.handleUsageAccess(getContext());
                Message msg = handler.obtainMessage(ACTION_CHECK_USAGE);
                // The first check runs 200 ms after the settings screen is opened, and TaskHandler
                // repeats it from there.
                handler.sendMessageDelayed(msg, 200);
                break;
            case R.id.sc_auto_run:
                // Autorun is not polled; its row changes only on the next refresh.
                PermissionHelper.handleAutorun(getContext());
                break;
            case R.id.sc_overdraw:
                PermissionHelper.handleOverlay(getContext());
                Message msg1 = handler.obtainMessage(ACTION_CHECK_OVERLAY);
                handler.sendMessageDelayed(msg1, 200);
                break;
        }
    }

    private class TaskHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            // When a check passes, polling simply stops; the switches are not updated until
            // refresh runs.
            if (msg.what == ACTION_CHECK_USAGE) {
                // keep polling while usage access is still missing
                if (PermissionHelper.showHandleUsageAccess(getContext())) {
                    Message msg1 = obtainMessage(ACTION_CHECK_USAGE);
                    // Reposts through the outer handler field, which refers to this same
                    // TaskHandler.
                    handler.sendMessageDelayed(msg1, 200);
                }
            } else if (msg.what == ACTION_CHECK_OVERLAY) {
                // keep polling while the overlay permission is still missing
                if (PermissionHelper.showOverlay(getContext())) {
                    Message msg1 = obtainMessage(ACTION_CHECK_OVERLAY);
                    handler.sendMessageDelayed(msg1, 200);
                }
            }
        }
    }
}
