/*
 * Asks whether a package named in the launching intent should be locked, and shows its icon and
 * name. onCreate builds the views and creates the settings object before setData fills the views,
 * so setData can write to them and onClick can save. Confirming adds the package to the stored set
 * of locked apps; either button closes the screen.
 */
package com.dorritix.applocker;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.dorritix.applocker.service.applock.AppLockLayout;
import com.dorritix.applocker.utils.AppSettings;

import java.util.Set;
import java.util.TreeSet;

public class NewAppAddedActivity extends AppCompatActivity implements View.OnClickListener {

    private ImageView ivAppIcon;
    private TextView tvAppNotice;
    /**
     * Set by setData; an empty extra closes the screen before any lookup.
     */
    private String packageName;
    private AppSettings appSettings;

    private void setData() {
        Intent intent = getIntent();
        if (intent != null) {
            packageName = intent.getStringExtra("intent_extra_package");
            // finish() only schedules the close, so this return is what stops the icon lookup.
            if (TextUtils.isEmpty(packageName)) {
                finish();
                return;
            }
        }

        PackageManager pckManager = getPackageManager();

        // A package that cannot be found throws here and leaves the icon and notice unfilled.
        try {

            Drawable applicationIcon = pckManager.getApplicationIcon(packageName);
            ivAppIcon.setImageDrawable(applicationIcon);
            String appName = AppLockLayout.getAppName(this, packageName);
            tvAppNotice.setText(appName + " " + getResources().getString(R.string.app_added_notice));

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void initViews() {
        ivAppIcon = findViewById(R.id.iv_app_icon);
        tvAppNotice = findViewById(R.id.tv_notice);
        findViewById(R.id.tv_no).setOnClickListener(this);
        findViewById(R.id.tv_ok).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {

        switch (view.getId()) {
            case R.id.tv_no:
                finish();
                break;
            case R.id.tv_ok:
                appSettings.getAppsList();
                // The TreeSet copy keeps the saved list sorted and ignores a package that is
                // already locked.
                Set<String> apps = new TreeSet<>(appSettings.getAppsList());
                apps.add(packageName);
                appSettings.saveAppsList(NewAppAddedActivity.this, apps);
                finish();
                break;
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_newapp_added);
        initViews();
        appSettings = new AppSettings(this.getApplicationContext());

        setData();

    }
}
