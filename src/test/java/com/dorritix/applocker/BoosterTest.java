/*
 * Robolectric tests for BoosterActivity that feed in a fake process list through a custom
 * ActivityManager shadow. They check the memory figures, the listed apps, the clean animation and
 * the cleaned state. Each registered service has a uid, a pid and a PSS in MB; the shadow reports
 * that PSS back in kB and records each package passed to killBackgroundProcesses. Scanning and
 * killing run on AsyncTask's serial executor, so finishBackgroundWork waits for that queue and
 * then idles the main looper to deliver the results. Total memory is 4000 MB with 1000 MB
 * available, which gives the 75 % used figure the tests expect.
 */
package com.dorritix.applocker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Debug;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Memory booster: memory figures and running apps shown, the clean with its animation
 * and 60-s cleaned state, and back ignored while cleaning.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BoosterTest.ProcessShadowActivityManager.class)
public class BoosterTest {

    /**
     * Bytes per megabyte, 1048576; memory sizes below are multiples of it.
     */
    private static final long MB = 1024 * 1024;

    /** The activity-manager shadow, plus per-process PSS and a record of every kill. */
    @Implements(ActivityManager.class)
    public static class ProcessShadowActivityManager extends ShadowActivityManager {
        /**
         * PSS in kB keyed by pid. It is static, so setUp clears it before each test.
         */
        static final Map<Integer, Integer> pssKb = new HashMap<>();
        /**
         * Packages in the order killed. Guarded by its own lock because kills arrive from the
         * background executor thread while the test thread reads the list afterwards.
         */
        static final List<String> killed = new ArrayList<>();

        @Implementation
        protected Debug.MemoryInfo[] getProcessMemoryInfo(int[] pids) {
            // One entry per requested pid, in the same order. Only otherPss is filled, and a pid
            // with no recorded size reports 0.
            Debug.MemoryInfo[] infos = new Debug.MemoryInfo[pids.length];
            for (int i = 0; i < pids.length; i++) {
                infos[i] = new Debug.MemoryInfo();
                Integer kb = pssKb.get(pids[i]);
                infos[i].otherPss = kb == null ? 0 : kb;
            }
            return infos;
        }

        @Override
        @Implementation
        protected void killBackgroundProcesses(String packageName) {
            synchronized (killed) {
                killed.add(packageName);
            }
            // The parent shadow still handles the kill after it has been recorded.
            super.killBackgroundProcesses(packageName);
        }
    }

    private Application app;
    private ShadowActivityManager activityManager;
    /**
     * Accumulates across calls; setServices is given the whole list each time, so earlier services
     * stay registered.
     */
    private final List<ActivityManager.RunningServiceInfo> services = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ProcessShadowActivityManager.pssKb.clear();
        ProcessShadowActivityManager.killed.clear();
        activityManager = shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE));
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        memory.totalMem = 4000 * MB;
        memory.availMem = 1000 * MB;
        // Used memory is 4000 − 1000 = 3000 MB, shown as 75 %.
        activityManager.setMemoryInfo(memory);
    }

    private void runningApp(String packageName, String label, int uid, int pid, int pssMb) {
        TestApps.install(packageName, label, 0);
        // A colour drawable stands in as the icon, so each row has an image to show.
        shadowOf(app.getPackageManager()).setApplicationIcon(packageName, new ColorDrawable(pid));
        service(packageName, uid, pid, pssMb);
    }

    private void service(String packageName, int uid, int pid, int pssMb) {
        ActivityManager.RunningServiceInfo service = new ActivityManager.RunningServiceInfo();
        // The component's package is what groups services into apps; the class name only needs to
        // be distinct.
        service.service = new ComponentName(packageName, packageName + ".Service");
        service.uid = uid;
        service.pid = pid;
        services.add(service);
        activityManager.setServices(services);
        // MB is converted to kB to match what the shadow reports; for example 450 MB is stored as
        // 460800.
        ProcessShadowActivityManager.pssKb.put(pid, pssMb * 1024);
    }

    /** Music (500 MB over two processes) and Chat (300 MB) run besides three kinds never listed. */
    private void twoAppsRunning() {
        runningApp("com.example.music", "Music", 10100, 200, 450);
        // A second Music process on the same uid; the listed Music total is 450 + 50 = 500 MB.
        service("com.example.music", 10100, 201, 50);
        runningApp("com.example.chat", "Chat", 10101, 300, 300);
        service("android.process.acore", 1000, 10, 90);
        service(app.getPackageName(), 10050, 20, 90);
        service("com.android.systemui", 10060, 30, 90);
    }

    /** Lets the background queue of BetterAsyncTask drain, then runs what it posted back. */
    private static void finishBackgroundWork() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // The serial executor runs tasks one at a time in order, so this countdown runs only after
        // every task queued before it.
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        assertTrue(done.await(10, TimeUnit.SECONDS));
        // 50 ms on the main looper delivers the results the finished tasks posted back.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    private static String text(BoosterActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static float waterLevel(BoosterActivity activity) {
        // Reads the wave view's private field directly, since the test has no other way to read
        // it.
        return ReflectionHelpers.getField(activity.findViewById(R.id.waveView), "waterLevelRatio");
    }

    private static float waveShift(BoosterActivity activity) {
        return ReflectionHelpers.getField(activity.findViewById(R.id.waveView), "waveShiftRatio");
    }

    private BoosterActivity startAndScan() throws InterruptedException {
        BoosterActivity activity = Robolectric.buildActivity(BoosterActivity.class).setup().get();
        finishBackgroundWork();
        return activity;
    }

    @Test
    public void showsUsedMemoryAndListsOtherAppsRunningServices() throws InterruptedException {
        twoAppsRunning();
        // Frames follow the clock, so the wave can be watched moving.
        ShadowChoreographer.setPaused(true);
        ActivityController<BoosterActivity> controller = Robolectric.buildActivity(BoosterActivity.class).setup();
        BoosterActivity activity = controller.get();
        // 3000 used out of 4000 gives 75 and a water level of 0.75.
        assertEquals("75", text(activity, R.id.tv_percent));
        assertEquals("3000M/4000M", text(activity, R.id.tv_memory_info));
        assertEquals(0.75f, waterLevel(activity), 0.001f);
        // 75 % is over the 55 % mark: the top turns the overhead colour.
        int overhead = ContextCompat.getColor(app, R.color.memory_overhead);
        assertEquals(overhead,
                ((ColorDrawable) activity.findViewById(R.id.ll_top_container).getBackground()).getColor());

        finishBackgroundWork();
        // 500 MB for Music plus 300 MB for Chat gives the 800 M to clean; the three excluded
        // services add nothing.
        assertEquals("Clean 800M", text(activity, R.id.tv_clean));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.progress_bar).getVisibility());
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals(2, list.getChildCount());
        HashSet<String> rows = new HashSet<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            assertNotNull(((ImageView) row.findViewById(R.id.iv_appsIcon)).getDrawable());
            rows.add(((TextView) row.findViewById(R.id.tv_appName)).getText() + " "
                    + ((TextView) row.findViewById(R.id.tv_size)).getText());
        }
        assertEquals(new HashSet<>(Arrays.asList("Music 500MB", "Chat 300MB")), rows);

        // The wave moves while the screen is there and stops with it.
        float shift = waveShift(activity);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // 100 ms of frames must change the wave's shift while the activity is alive.
        assertNotEquals(shift, waveShift(activity), 0f);
        controller.pause().stop().destroy();
        shift = waveShift(activity);
        // After destroy, 500 ms of time must leave the shift unchanged.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(shift, waveShift(activity), 0f);
    }

    @Test
    public void cleanKillsAppsAnimatesRowsOutAndKeepsCleanedStateForAMinute()
            throws InterruptedException {
        twoAppsRunning();
        BoosterActivity activity = startAndScan();
        // Frames now follow the clock, so the animation can be watched on its way.
        ShadowChoreographer.setPaused(true);
        TextView clean = activity.findViewById(R.id.tv_clean);
        // The click sets the cleaning text and disables the button before any frames run.
        clean.performClick();
        assertEquals("Cleaning...", clean.getText().toString());
        assertFalse(clean.isEnabled());

        // Soon after: the first row is sliding out to the left, the figures move.
        for (int frame = 0; frame < 10; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        // The adapter has already dropped one of the two apps while its row is still drawn sliding
        // left.
        assertEquals(1, list.getAdapter().getItemCount());
        boolean sliding = false;
        for (int i = 0; i < list.getChildCount(); i++) {
            sliding |= list.getChildAt(i).getTranslationX() < 0;
        }
        assertTrue(sliding);
        int percent = Integer.parseInt(text(activity, R.id.tv_percent));
        // The percentage is part way from 75 toward the final 55.
        assertTrue(percent < 75 && percent > 55);

        // Free-running frames again: idling plays the rest out, then the kill task ends.
        ShadowChoreographer.setPaused(false);
        shadowOf(Looper.getMainLooper()).idle();
        finishBackgroundWork();
        // Exactly the two listed packages are killed; the core process, this app and the system UI
        // are not.
        assertEquals(new HashSet<>(Arrays.asList("com.example.music", "com.example.chat")),
                new HashSet<>(ProcessShadowActivityManager.killed));
        assertEquals(0, list.getAdapter().getItemCount());
        assertEquals(0, list.getChildCount());
        // 1000 M available plus 800 M freed.
        assertEquals("55", text(activity, R.id.tv_percent));
        assertEquals("2200M/4000M", text(activity, R.id.tv_memory_info));
        assertEquals(0.55f, waterLevel(activity), 0.001f);
        // 55 % is not above the 55 % mark, so the top returns to the primary colour.
        assertEquals(ContextCompat.getColor(app, R.color.colorPrimary),
                ((ColorDrawable) activity.findViewById(R.id.ll_top_container).getBackground()).getColor());
        assertEquals("Cleaned", clean.getText().toString());
        assertFalse(clean.isEnabled());

        // Opened again within the minute: the cleaned figure, no scan, button off.
        BoosterActivity again = Robolectric.buildActivity(BoosterActivity.class).setup().get();
        assertEquals("55", text(again, R.id.tv_percent));
        assertEquals("2200M/4000M", text(again, R.id.tv_memory_info));
        assertEquals("Cleaned", text(again, R.id.tv_clean));
        assertFalse(again.findViewById(R.id.tv_clean).isEnabled());
        assertEquals(View.INVISIBLE, again.findViewById(R.id.recyclerView).getVisibility());
        // While cleaned, the disabled button starts no new kill, so the count stays at two.
        again.findViewById(R.id.tv_clean).performClick();
        finishBackgroundWork();
        assertEquals(2, ProcessShadowActivityManager.killed.size());

        // Once the minute is over the scan runs again.
        app.getSharedPreferences("clean", Context.MODE_PRIVATE).edit()
                .putLong("_time", System.currentTimeMillis() - 61 * 1000).commit();
        BoosterActivity later = startAndScan();
        assertEquals("75", text(later, R.id.tv_percent));
        assertEquals("Clean 800M", text(later, R.id.tv_clean));
    }

    @Test
    public void nothingRunningKeepsCalculatingAndCleanDoesNothing() throws InterruptedException {
        // Only services that are never listed: a core process, this app and the system UI.
        service("android.process.acore", 1000, 10, 90);
        service(app.getPackageName(), 10050, 20, 90);
        service("com.android.systemui", 10060, 30, 90);
        BoosterActivity activity = startAndScan();
        TextView clean = activity.findViewById(R.id.tv_clean);
        // With no listable apps the button stays on Calculating... and the progress bar stays
        // visible.
        assertEquals("Calculating...", clean.getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.progress_bar).getVisibility());
        assertEquals(0, ((RecyclerView) activity.findViewById(R.id.recyclerView)).getChildCount());

        // Clicking with nothing listed neither kills anything nor changes the text.
        clean.performClick();
        finishBackgroundWork();
        assertEquals("Calculating...", clean.getText().toString());
        assertTrue(clean.isEnabled());
        assertTrue(ProcessShadowActivityManager.killed.isEmpty());
    }

    @Test
    public void backIsIgnoredWhileCleaning() throws InterruptedException {
        twoAppsRunning();
        BoosterActivity activity = startAndScan();
        activity.findViewById(R.id.tv_clean).performClick();
        // Pressed during the clean animation; after 100 ms the activity has still not finished.
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertFalse(activity.isFinishing());

        // Once the animation time has passed and the kill task has ended, back finishes the
        // activity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        finishBackgroundWork();
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        assertTrue(activity.isFinishing());
    }
}
