/*
 * Runs a memory booster screen: a circular WaveView whose water level is the used-memory fraction,
 * a percent and used/total readout, and a list of running items that can be cleared. initViews
 * reads total and available MB from PackageHelper and builds the wave and list; init then either
 * shows the stored cleaned state or loads the running list on a background task and totals its
 * sizes. Pressing clean starts one ValueAnimator that moves the readout, wave level, ring
 * rotations, colour and list removals together while PackageHelper.clean runs in the background.
 * onClick only calls clean once the list load has set adapter, because clean reads apps and
 * mTotalClearableMemory from that load.
 */
package com.dorritix.applocker;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.gelitenight.waveview.library.WaveView;
import com.dorritix.applocker.cleaner.CleanModel;
import com.dorritix.applocker.cleaner.CleanerItemAdapter;
import com.dorritix.applocker.cleaner.PackageHelper;
import com.dorritix.applocker.cleaner.SlideInOutLeftItemAnimator;
import com.dorritix.applocker.utils.BetterAsyncTask;
import com.dorritix.applocker.utils.Utilities;
import com.dorritix.applocker.view.CleanItemDecoration;

import java.util.List;

public class BoosterActivity extends BaseActivity implements View.OnClickListener {
    private WaveView             waveView;
    private ObjectAnimator       waveAnimator;
    private List<CleanModel>     apps;
    private int                  totalMb;
    private TextView             tvPercent;
    private int                  availableMb;
    private TextView             tvMemoryInfo;
    private TextView             tvClean;
    private PackageHelper        packageHelper;
    private CleanerItemAdapter   adapter;
    private RecyclerView         recyclerView;
    /**
     * Sum of getSize() over the loaded list, shown with an M suffix on the button and added to
     * availableMb as the clean animation runs.
     */
    private int                  mTotalClearableMemory = 0;
    private View                 progressBar;
    private ArgbEvaluator        evaluator             = new ArgbEvaluator();
    private int                  overheadColor, coolColor;
    /**
     * Set in init when used memory is at least 55%, and makes the clean animation fade the red
     * overhead colour back to the primary colour.
     */
    private boolean              hugeMemoryConsumption;
    private View                 topContainer;

    /**
     * Integer math truncates the percent: total 4000 and available 1000 give used 3000, text "75"
     * and "3000M/4000M".
     */
    private void updateText(int total, int available) {
        int used = total - available;
        tvPercent.setText("" + (100 * used / total));
        tvMemoryInfo.setText(used + "M" + "/" + total + "M");
    }

    private void initViews() {
        coolColor = ContextCompat.getColor(getApplicationContext(), R.color.colorPrimary);
        overheadColor = ContextCompat.getColor(getApplicationContext(), R.color.memory_overhead);

        findViewById(R.id.iv_back).setOnClickListener(this);
        topContainer = findViewById(R.id.ll_top_container);
        tvPercent = findViewById(R.id.tv_percent);
        tvMemoryInfo = findViewById(R.id.tv_memory_info);

        packageHelper = new PackageHelper(getApplicationContext());

        tvClean = findViewById(R.id.tv_clean);
        tvClean.setOnClickListener(this);

        totalMb = packageHelper.getTotalMemoryInMB();
        availableMb = packageHelper.getAvailableMemoryInMB();

        waveView = findViewById(R.id.waveView);
        waveView.setBorder(Utilities.dpToPixelInt(this, 1.2f), Color.WHITE);
        waveView.setCircleMargin(Utilities.dpToPixel(this, 5));
        waveView.setAmplitudeRatio(0.03f);
        waveView.setShapeType(WaveView.ShapeType.CIRCLE);
        // The level is the used fraction, so 4000 MB total with 1000 MB available fills the circle
        // to 0.75.
        waveView.setWaterLevelRatio((totalMb - availableMb) * 1f / totalMb);
        waveView.setShowWave(true);

        // Looping waveShiftRatio from 0 to 1 every 1500 ms scrolls the wave continuously until
        // onDestroy cancels it.
        waveAnimator = ObjectAnimator.ofFloat(waveView, "waveShiftRatio", new float[] {
                0f, 1f
        });
        waveAnimator.setRepeatCount(ObjectAnimator.INFINITE);
        waveAnimator.setDuration(1500);
        waveAnimator.setInterpolator(new LinearInterpolator());
        waveAnimator.start();

        progressBar = findViewById(R.id.progress_bar);

        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setHasFixedSize(true);
        final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.addItemDecoration(new CleanItemDecoration(0x50cdcdcd,
                                                               1,
                                                               1));
        recyclerView.setItemAnimator(new SlideInOutLeftItemAnimator(recyclerView));
        // The clean animation gives each app about 320 ms, so a 100 ms removal ends before the
        // next row is removed.
        recyclerView.getItemAnimator().setRemoveDuration(100);
        init();
    }

    private void init() {
        Utilities.init(getApplicationContext());
        // When Utilities reports no clean is due, the screen shows Utilities.cleanedMb as
        // available memory, disables the button and hides the list and spinner, skipping the list
        // load.
        if (!Utilities.shouldClean()) {
            availableMb = Utilities.cleanedMb;
            tvClean.setEnabled(false);
            tvClean.setText(R.string.cleaned);
            recyclerView.setVisibility(View.INVISIBLE);
            progressBar.setVisibility(View.INVISIBLE);
            updateText(totalMb, availableMb);
            waveView.setWaterLevelRatio((totalMb - availableMb) * 1f / totalMb);
            return;
        }
        // Example: 4000 MB total and 1800 MB available give 2200 * 100 / 4000 = 55, which reaches
        // the threshold and switches to the overhead colour.
        if ((totalMb - availableMb) * 100 / totalMb >= 55) {
            topContainer.setBackgroundColor(overheadColor);
            tvClean.setTextColor(overheadColor);
            hugeMemoryConsumption = true;
        }
        updateText(totalMb, availableMb);


        tvClean.setText("Calculating...");
        // The list is built off the UI thread; onPostExecute runs on the UI thread. On a null or
        // empty list, adapter stays null, the spinner stays visible and the button keeps
        // "Calculating...", so onClick ignores the clean button.
        new BetterAsyncTask<Void, Void, List<CleanModel>>() {

            @Override
            protected List<CleanModel> doInBackground(Void... voids) {
                return packageHelper.getAllRunningServices();
            }

            @Override
            protected void onPostExecute(List<CleanModel> list) {
                if (list != null && list.size() > 0) {
                    int size = 0;
                    for (CleanModel model : list) {
                        size += model.getSize();
                    }
                    mTotalClearableMemory = size;
                    tvClean.setText(getString(R.string.clean)
                            + " "
                            + mTotalClearableMemory
                            + "M");
                    progressBar.setVisibility(View.INVISIBLE);

                    apps = list;
                    adapter = new CleanerItemAdapter(getApplicationContext(), list);
                    recyclerView.setAdapter(adapter);
                }
            }
        }.execute();
    }

    private void clean() {
        tvClean.setEnabled(false);
        tvClean.setText(R.string.cleaning);

        // Snapshots the clearable total and its share of memory so each animation frame adds a
        // fraction of fixed values.
        final int totalClearable = mTotalClearableMemory;
        final float clearableFactor = mTotalClearableMemory * 1f / totalMb;
        final int totalAppsSize = apps.size();
        // Passes the expected available memory after cleaning, availableMb plus the clearable
        // total, to Utilities.
        Utilities.updateTime(this, availableMb + totalClearable);
        // Ten animated values per app over 320 ms per app, so the value / 10 step advances about
        // once every 320 ms.
        ValueAnimator valueAnimator = ValueAnimator.ofInt(0, 10 * (apps.size()));
        valueAnimator.setDuration(totalAppsSize * 320);
        valueAnimator.setInterpolator(new LinearInterpolator());
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            boolean isFinished;
            int     animatorValue = -1;

            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                float animatedFraction = valueAnimator.getAnimatedFraction();
                // The readout climbs from availableMb to availableMb plus the clearable total as
                // the fraction goes from 0 to 1.
                updateText(totalMb, (int) (availableMb + totalClearable * animatedFraction));
                if (hugeMemoryConsumption) {
                    // The colour runs from overheadColor at fraction 0 to coolColor at 1, on both
                    // the top container and the button text.
                    int evaluate = (int) evaluator.evaluate(animatedFraction,
                                                            overheadColor,
                                                            coolColor);
                    topContainer.setBackgroundColor(evaluate);
                    tvClean.setTextColor(evaluate);
                }
                // The level drops by the clearable share: 4000 total, 1000 available and 400
                // clearable start at 0.75 and end at 0.65.
                waveView.setWaterLevelRatio((totalMb - availableMb) * 1f / totalMb
                        - clearableFactor * animatedFraction);
                // Over the whole animation the outer ring turns 1.5 times and the middle ring 3
                // times.
                waveView.setOuterRotate(animatedFraction * 540);
                waveView.setMiddkeRotate(animatedFraction * 1080);

                // Acts only when the step changes, comparing the previous step to four fifths of
                // the app count. With 5 apps, steps run 0 to 5 and the threshold is 4: a row is
                // removed while the previous step is below 4, and adapter.reset runs once it has
                // reached 4.
                int newVal = (int) valueAnimator.getAnimatedValue() / 10;
                if (animatorValue != newVal) {
                    if (animatorValue >= (totalAppsSize * 4 / 5)) {
                        adapter.reset();
                        if (!isFinished) {
                            isFinished = true;
                        }
                    } else {
                        adapter.removeAt(0);
                    }
                    animatorValue = newVal;
                }
            }
        });
        valueAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // Changing the label away from the cleaning text also lets onBackPressed leave the
                // screen again.
                tvClean.setText(R.string.cleaned);
            }
        });
        valueAnimator.start();

        // The real clean runs in parallel with the animation; nothing waits for it, so the
        // animation timing does not depend on how long it takes.
        new BetterAsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... voids) {
                packageHelper.clean(apps);
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
            }
        }.execute();
    }


    private void exit() {
        Handler handler = new Handler();
        // Sets FLAG_FORCE_NOT_FULLSCREEN, then posts finish with a 1 ms delay so it runs on a
        // later pass of the message loop; overridePendingTransition(0, 0) drops the close
        // animation.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN,
                             WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        final Runnable r = new Runnable() {
            public void run() {
                finish();
                overridePendingTransition(0, 0);
            }
        };
        handler.postDelayed(r, 1);

    }

    @Override
    public void onBackPressed() {
        // Back is ignored while the button shows the cleaning text, set by clean and replaced when
        // its animation ends.
        if (tvClean.getText().equals(this.getResources().getText(R.string.cleaning))) {
            return;
        }
        exit();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
        case R.id.iv_back:
            exit();
            break;
        case R.id.tv_clean:
            // adapter is set only after a non-empty list has loaded, so taps before then or on an
            // empty result do nothing.
            if (adapter == null) {
                return;
            }
            clean();
            break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initStatusBar();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }
        setContentView(R.layout.activity_booster);
        initViews();
    }

    @Override
    protected void onDestroy() {
        // The wave animator repeats forever, so it must be cancelled here or it keeps driving the
        // destroyed WaveView.
        waveAnimator.cancel();
        super.onDestroy();
    }
}
