package com.dorritix.applocker;

import android.os.Bundle;

/**
 * Shows the privacy policy text under the app's toolbar; the up arrow closes it.
 */
public class PrivacyActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initStatusBar();
        setContentView(R.layout.activity_privacy);
        initToolbar();
        tvTitle.setText(R.string.title_privacy);
    }
}
