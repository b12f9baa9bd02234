/*
 * Main screen that turns the lock on and off through AppSettings, shows the intruder count badge
 * and opens the other feature screens. The lock state drives three views, the button text, lock
 * icon and panel background, which are set together on each tap and again in onResume. A
 * permission flow spans onPostCreate and onResume. When PermissionHelper says an alert is needed,
 * a PermissionDialog is shown and activation is disabled. Each resume while the dialog shows
 * checks again, and once no alert is needed it starts PrivacyService, dismisses the dialog and
 * enables activation again.
 */
package com.dorritix.applocker;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorritix.applocker.deviceutils.PermissionHelper;
import com.dorritix.applocker.dialog.PermissionDialog;
import com.dorritix.applocker.dialog.RatingDialog;
import com.dorritix.applocker.service.GuideOverlayService;
import com.dorritix.applocker.service.PrivacyService;
import com.dorritix.applocker.utils.AppSettings;
import com.dorritix.applocker.utils.PermissionUtils;

public class HomeActivity extends BaseActivity {

    private Button btnActivated;
    private LinearLayout frameActivated;
    private ImageView imageLock;
    private TextView tvCount;
    private PermissionDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initStatusBar();
        setContentView(R.layout.activity_home);
        initToolbar();
        btnActivated = findViewById(R.id.btn_activate);
        frameActivated = findViewById(R.id.ll_content);
        imageLock = findViewById(R.id.im_active_icon);
        btnActivated.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Flips the stored flag first, then sets the three views from the new value;
                // onResume uses the same mapping so they match the flag after returning from other
                // screens.
                boolean enable = !AppSettings.get().isEnable();
                AppSettings.get().setEnable(getApplicationContext(), enable);
                btnActivated.setText(enable ? "Deactivate" : "Activate");
                imageLock.setImageResource(enable ? R.drawable.locked : R.drawable.unlocked);
                frameActivated.setBackgroundResource(enable ? R.drawable.bg_home_unlocked : R.drawable.bg_home_locked);
            }
        });

        findViewById(R.id.iv_help).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(HomeActivity.this, FaqActivity.class));
            }
        });

        tvCount = findViewById(R.id.iv_count_flag);

        findViewById(R.id.ll_applock).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(HomeActivity.this, AppLockActivity.class));
            }
        });
        findViewById(R.id.ll_setting).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(HomeActivity.this, SettingsActivity.class));
            }
        });
        findViewById(R.id.ll_clean).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(HomeActivity.this, BoosterActivity.class));
            }
        });
        findViewById(R.id.ll_theme).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(HomeActivity.this, ThemesActivity.class));
            }
        });

        findViewById(R.id.fl_intruders).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Without storage permission, the screen opens only after the grant, from
                // onRequestPermissionsResult.
                if (PermissionUtils.hasStoragePermission(HomeActivity.this)) {
                    startActivity(new Intent(HomeActivity.this, IntruderSelfieActivity.class));
                } else {
                    PermissionUtils.requestStorage(HomeActivity.this);
                }
            }
        });

        findViewById(R.id.ll_liked).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                RatingDialog.showRateOnClick(HomeActivity.this);
            }
        });

        // API 25 and up shows the rating entry, hides the cleaner entry and wires notifications.
        // API 18 to 24 wires notifications and leaves the other entries as the layout sets them.
        // Below API 18, the notifications entry is hidden and the rating entry shown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            findViewById(R.id.ll_liked).setVisibility(View.VISIBLE);
            findViewById(R.id.ll_clean).setVisibility(View.GONE);
            findViewById(R.id.ll_notifcations).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startActivity(new Intent(HomeActivity.this, NotificationsPendingActivity.class));
                }
            });
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {

            findViewById(R.id.ll_notifcations).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startActivity(new Intent(HomeActivity.this, NotificationsPendingActivity.class));
                }
            });
        } else {
            findViewById(R.id.ll_liked).setVisibility(View.VISIBLE);
            findViewById(R.id.ll_notifcations).setVisibility(View.GONE);
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Acts only when PermissionUtils.onRequestPermissionsResult returns true for this request
        // code; the storage request then opens the intruder screen it was raised for.
        if (PermissionUtils.onRequestPermissionsResult(this, requestCode)) {
            switch (requestCode) {
                // storage permission request
                case PermissionUtils.STORAGE_PERMISSION_REQUEST:
                    startActivity(new Intent(HomeActivity.this, IntruderSelfieActivity.class));
                    break;
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        boolean enable = AppSettings.get().isEnable();
        btnActivated.setText(enable ? "Deactivate" : "Activate");
        imageLock.setImageResource(enable ? R.drawable.locked : R.drawable.unlocked);
        frameActivated.setBackgroundResource(enable ? R.drawable.bg_home_unlocked : R.drawable.bg_home_locked);
        int snoopersCount = AppSettings.get().getSnoopersCount();
        if (snoopersCount > 0) {
            tvCount.setVisibility(View.VISIBLE);
            tvCount.setText("" + snoopersCount);
        } else {
            // INVISIBLE rather than GONE, so the badge keeps its space in the layout when the
            // count is zero or below.
            tvCount.setVisibility(View.INVISIBLE);
        }

        // dialog is set only in onPostCreate, which runs before the first onResume, so this check
        // already runs once right after the dialog appears, and again on every later return to
        // this screen.
        if (dialog != null && dialog.isShowing()) {
            // The overlay service is stopped before the check, whether or not the alert is still
            // needed.
            GuideOverlayService.stopService(getApplicationContext());
            boolean permission = PermissionHelper.showPermissionAlert(this);
            if (!permission) {
                PrivacyService.startService(getApplicationContext());
                dialog.dismiss();
                btnActivated.setEnabled(true);
            } else {
                dialog.refresh();
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The rating prompt is offered only when no permission alert is shown, so the two dialogs
        // never open together on start.
        boolean permission = PermissionHelper.showPermissionAlert(this);
        if (permission) {
            dialog = new PermissionDialog(this);
            dialog.show();
            btnActivated.setEnabled(false);
        } else {
            btnActivated.setEnabled(true);
            RatingDialog.showRateOnStart(this);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void initToolbar() {
        super.initToolbar();
        tvTitle.setText(R.string.title_activity_main);
        // The home screen shows no up arrow; the title is set after the base toolbar setup runs.
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
    }
}
