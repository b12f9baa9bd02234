/*
 * Shows one of several full-screen guide layouts, picked by the "overlay_id" extra with the usage
 * guide as default, and closes when one of that layout's controls is tapped. The activity is its
 * own click listener, so every wired view ends in finish, which also overrides the closing
 * transition.
 */
package com.dorritix.applocker;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class GuideActivity extends AppCompatActivity implements View.OnClickListener {

    @Override
    public void finish() {
        super.finish();
        // Called right after super.finish so that these values, -1 for both, replace the default
        // exit transition.
        overridePendingTransition(-1, -1);
    }

    @Override
    public void onClick(View view) {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final int layoutRes = getIntent().getIntExtra("overlay_id", R.layout.activity_usage_guide);
        setContentView(layoutRes);
        if (layoutRes == R.layout.activity_permission_list_guide) {
            findViewById(R.id.tv_got_it).setOnClickListener(this);
            findViewById(R.id.iv_close).setOnClickListener(this);
        } else if (layoutRes == R.layout.activity_permission_text_guide) {
            findViewById(R.id.tv_got_it).setOnClickListener(this);
            TextView tvGuide = findViewById(R.id.tv_guide);
            Intent intent = getIntent();
            if (intent != null) {
                // A missing extra gives -1, and only positive resource ids are applied, so
                // otherwise the layout's own text stays.
                int guideText = intent.getIntExtra("text_resource_id", -1);
                if (guideText > 0) {
                    tvGuide.setText(guideText);
                }
            }
        } else {
            // Any other layout closes on a tap anywhere on its R.id.content view.
            findViewById(R.id.content).setOnClickListener(this);
        }
    }
}
