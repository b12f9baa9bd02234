/*
 * Robolectric tests of the lock screen that is shown over the screen-off event. `lockScreenOn`
 * sets the settings, grants the phone permission and creates `PrivacyService`. `screenOff` sends
 * SCREEN_OFF, builds `SafeLockService` from the intent `PrivacyService` started, and returns the
 * window it added, laid out if needed. The unlock tests drive that window by swipe, pattern,
 * keypad and buttons, then use `assertUnlocked` to check that the window is gone, the service
 * stopped itself and the static `isStarted` flag is cleared. Lockout timing is advanced with the
 * main looper's `idleFor`, which works because the class config instruments the safelock package
 * onto Robolectric's clock.
 */
package com.dorritix.applocker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.dorritix.applocker.patternlock.LockPatternUtils;
import com.dorritix.applocker.patternlock.LockPatternView;
import com.dorritix.applocker.service.PrivacyService;
import com.dorritix.applocker.service.SafeLockService;
import com.dorritix.applocker.utils.AppSettings;
import com.dorritix.applocker.view.DigitalSwitcher;
import com.dorritix.applocker.view.DisableViewPager;
import com.dorritix.applocker.view.ShimmerTextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

/**
 * Lock screen: the settings dialog, the window PrivacyService brings up on SCREEN_OFF,
 * unlocking by swipe, pattern, passcode, secret number and camera, and hiding it during a call.
 * The safelock package is instrumented so that its lockout clock follows Robolectric's clock.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"com.dorritix.applocker.service.safelock"})
public class SafeLockTest {

    /** Dots are numbered row * 3 + column. */
    private static final int[] PATTERN = {0, 1, 2, 5, 8};

    private Application app;
    private AppSettings settings;
    // Kept so the call test can reach the `TelephonyManager` from the service's own context.
    private PrivacyService privacy;
    // Set by `screenOff` and read by `assertUnlocked`.
    private SafeLockService lockService;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        AppSettings.init(app);
        settings = AppSettings.get();
    }

    // ---- helpers -------------------------------------------------------------------------

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lock screen on, phone permission held, PrivacyService running; sec: the password option. */
    private void lockScreenOn(boolean sec) {
        // The permission is granted before the service is created, so the service starts with
        // phone access.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        settings.setLockScreen(app, true);
        // `sec` switches on the password option, so unlocking needs a pattern or passcode instead
        // of a swipe.
        settings.setSecLockEnabled(sec);
        // Sets the solid wallpaper color that the window test reads back from the background
        // image.
        settings.setColorWallpaper(1, 0xFF336699);
        privacy = Robolectric.buildService(PrivacyService.class).create().get();
        // Forgets any earlier service starts, so the next started service seen by `screenOff` is
        // the one that SCREEN_OFF triggered.
        shadowOf(app).clearStartedServices();
    }

    /** Sends SCREEN_OFF and starts the service PrivacyService asked for; returns the window. */
    private View screenOff() {
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        // Broadcasts are delivered through the main looper, so nothing happens until this idle.
        idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(SafeLockService.class.getName(), started.getComponent().getClassName());
        // `startCommand(0, 1)` passes flags 0 and start id 1, as a first system start would.
        lockService = Robolectric.buildService(SafeLockService.class, started).create().startCommand(0, 1).get();
        idle();
        View window = window();
        assertNotNull("lock window added", window);
        // The window may not have been laid out yet. A fixed 480×800 layout gives the swipe and
        // pattern helpers real sizes to aim their touches at.
        if (window.getWidth() == 0) {
            window.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            window.layout(0, 0, 480, 800);
        }
        return window;
    }

    private View window() {
        // The window manager's shadow keeps every view added as a window, in order.
        ShadowWindowManagerImpl wm = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        List<View> views = wm.getViews();
        // The most recently added window, or null once all have been removed.
        return views.isEmpty() ? null : views.get(views.size() - 1);
    }

    private void assertUnlocked() {
        assertNull("window removed", window());
        assertTrue("service stopped", shadowOf(lockService).isStoppedBySelf());
        // A static flag, so it can be checked even after the service object has stopped.
        assertFalse(SafeLockService.isStarted);
    }

    /** A horizontal fling over the pager; toLeft turns to the next page. */
    private static void swipe(View window, boolean toLeft) {
        DisableViewPager pager = window.findViewById(R.id.pager_lock);
        float y = pager.getHeight() / 2f;
        // A left swipe runs from 90% to 10% of the width, and a right swipe the reverse. That
        // covers 80% of the width.
        float from = pager.getWidth() * (toLeft ? 0.9f : 0.1f);
        float to = pager.getWidth() * (toLeft ? 0.1f : 0.9f);
        long down = SystemClock.uptimeMillis();
        pager.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, from, y, 0));
        // Five moves 10 ms apart, then an up at 60 ms, make a quick fling that the pager takes as
        // a page turn.
        for (int i = 1; i <= 5; i++) {
            pager.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 10, MotionEvent.ACTION_MOVE,
                    from + (to - from) * i / 5, y, 0));
        }
        pager.dispatchTouchEvent(MotionEvent.obtain(down, down + 60, MotionEvent.ACTION_UP, to, y, 0));
    }

    /** Clears the keypad and types the digits. */
    private static void type(View window, String digits) {
        // A long click on clear empties the code, so earlier typing does not run into these
        // digits.
        window.findViewById(R.id.passcode_btn_clear).performLongClick();
        int[] ids = {R.id.passcode_btn0, R.id.passcode_btn1, R.id.passcode_btn2, R.id.passcode_btn3,
                R.id.passcode_btn4, R.id.passcode_btn5, R.id.passcode_btn6, R.id.passcode_btn7,
                R.id.passcode_btn8, R.id.passcode_btn9};
        for (char c : digits.toCharArray()) {
            // `c - '0'` turns each character into its button index, so `digits` must hold only
            // 0–9.
            window.findViewById(ids[c - '0']).performClick();
        }
    }

    /**
     * Robolectric's ViewAnimator shadow keeps its own idea of the shown child, so the digit is
     * looked for among the switcher's views.
     */
    private static boolean shows(DigitalSwitcher digit, String text) {
        for (int i = 0; i < digit.getChildCount(); i++) {
            // `contentEquals` compares the String with the view's CharSequence without converting
            // it.
            if (text.contentEquals(((TextView) digit.getChildAt(i)).getText())) {
                return true;
            }
        }
        return false;
    }

    private static String text(View window, int id) {
        return ((TextView) window.findViewById(id)).getText().toString();
    }

    // ---- the settings dialog -------------------------------------------------------------

    @Test
    public void dialogTurnsLockScreenOnAfterPhonePermission() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        TextView flag = activity.findViewById(R.id.tv_lockScreen_flag);
        // The flag starts at OFF because nothing has been saved yet.
        assertEquals("OFF", flag.getText().toString());
        activity.findViewById(R.id.rl_lockScreen).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        SwitchCompat lock = dialog.findViewById(R.id.sc_lock_screen);
        SwitchCompat psw = dialog.findViewById(R.id.sc_lock_screen_psw);
        // The password switch stays disabled until the lock screen itself is on.
        assertFalse(psw.isEnabled());

        // Without the phone permission the switch goes back and the permission is asked for.
        lock.performClick();
        assertFalse(lock.isChecked());
        assertFalse(settings.isLockScreen());
        // The dialog asked the activity to request `READ_PHONE_STATE`, which the shadow records.
        assertEquals(Manifest.permission.READ_PHONE_STATE,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // Reports the grant back with result 0, which is `PERMISSION_GRANTED`, as the system would
        // after the user agrees.
        activity.onRequestPermissionsResult(14, new String[]{Manifest.permission.READ_PHONE_STATE},
                new int[]{0});
        assertTrue(lock.isChecked());
        assertTrue(settings.isLockScreen());
        // Once the lock screen is on, the password switch becomes usable.
        assertTrue(psw.isEnabled());
        psw.performClick();
        assertTrue(settings.isSecLockEnabled());

        dialog.findViewById(R.id.dialog_close).performClick();
        // The idle runs the flag update that closing the dialog leads to.
        idle();
        assertEquals("ON", flag.getText().toString());

        // Switching the lock screen off shows the password switch off, keeping its setting.
        activity.findViewById(R.id.rl_lockScreen).performClick();
        dialog = ShadowDialog.getLatestDialog();
        SwitchCompat lock2 = dialog.findViewById(R.id.sc_lock_screen);
        SwitchCompat psw2 = dialog.findViewById(R.id.sc_lock_screen_psw);
        // The reopened dialog shows the saved password option.
        assertTrue(psw2.isChecked());
        lock2.performClick();
        assertFalse(settings.isLockScreen());
        assertFalse(psw2.isChecked());
        assertFalse(psw2.isEnabled());
        // Only the switch is shown off. The saved password option stays true.
        assertTrue(settings.isSecLockEnabled());
        dialog.findViewById(R.id.dialog_close).performClick();
        idle();
        assertEquals("OFF", flag.getText().toString());
    }

    // ---- SCREEN_OFF brings up the window -------------------------------------------------

    @Test
    public void screenOffShowsClockBatteryWallpaperAndHint() {
        // A sticky broadcast is handed to any receiver registered later, so the window sees this
        // level as soon as it registers.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 25)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING));
        lockScreenOn(false);
        View window = screenOff();
        assertTrue(SafeLockService.isStarted);

        Calendar now = Calendar.getInstance();
        // `Calendar.HOUR` runs 0–11, and 0 is shown as 12. For example, 12:30 gives HOUR 0, so 12,
        // digits "1" and "2"; 9:05 gives "0" and "9".
        int hour = now.get(Calendar.HOUR) == 0 ? 12 : now.get(Calendar.HOUR);
        DigitalSwitcher h1 = window.findViewById(R.id.digital_hour1);
        DigitalSwitcher h2 = window.findViewById(R.id.digital_hour2);
        assertTrue(shows(h1, String.valueOf(hour / 10)));
        assertTrue(shows(h2, String.valueOf(hour % 10)));
        // `AM_PM` 0 is AM.
        assertEquals(now.get(Calendar.AM_PM) == 0 ? "AM" : "PM", text(window, R.id.am_view));
        assertFalse(text(window, R.id.date_view).isEmpty());

        ImageView battery = window.findViewById(R.id.image_battery_indicator);
        assertEquals("25%", text(window, R.id.text_battery_value));
        // A level of 25 shows the `lock_battery_20` drawable.
        assertEquals(R.drawable.lock_battery_20, shadowOf(battery.getDrawable()).getCreatedFromResId());
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 95)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING));
        idle();
        assertEquals("95%", text(window, R.id.text_battery_value));
        assertEquals(R.drawable.lock_battery_charging, shadowOf(battery.getDrawable()).getCreatedFromResId());

        ImageView wallpaper = window.findViewById(R.id.image_lock_background);
        assertEquals(0xFF336699, ((ColorDrawable) wallpaper.getDrawable()).getColor());

        // Screen off and on again while the lock is up: PrivacyService relays both.
        ShimmerTextView hint = window.findViewById(R.id.slide_lock_text);
        assertTrue(hint.isShimmering());
        // Makes `ActivityManager` report `SafeLockService` as running. Later screen events then go
        // to the open window, and no second service is started.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, SafeLockService.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setServices(Collections.singletonList(running));
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle();
        assertFalse(hint.isShimmering());
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        idle();
        assertTrue(hint.isShimmering());
        // The same window is still on top, so the relay added no new one.
        assertEquals(window, window());
    }

    @Test
    public void lockScreenOffAddsNoWindow() {
        lockScreenOn(false);
        // The switch turned off: PrivacyService hears com.lock.DISABLE and ignores SCREEN_OFF.
        settings.setLockScreen(app, false);
        // The idle delivers the broadcast that the settings change sent.
        idle();
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle();
        // No service was started for SCREEN_OFF.
        assertNull(shadowOf(app).getNextStartedService());

        // A service started anyway stops at once without a window.
        lockService = Robolectric.buildService(SafeLockService.class).create().startCommand(0, 1).get();
        assertNull(window());
        // A start with nothing to show ends in `stopSelf` at once.
        assertTrue(shadowOf(lockService).isStoppedBySelf());
    }

    // ---- unlocking -----------------------------------------------------------------------

    @Test
    public void withoutPasswordSwipeOrCameraUnlocks() {
        lockScreenOn(false);
        View window = screenOff();
        // Without a password, the security area is hidden.
        assertEquals(View.GONE, window.findViewById(R.id.securiy_container).getVisibility());
        DisableViewPager pager = window.findViewById(R.id.pager_lock);
        // The pager opens on page 1. Turning to the next page is the unlock.
        assertEquals(1, pager.getCurrentItem());
        swipe(window, true);
        assertUnlocked();

        // The camera icon unlocks and then opens the camera.
        window = screenOff();
        window.findViewById(R.id.image_camera).performClick();
        assertUnlocked();
        // The camera is launched only after the lock has gone.
        Intent camera = shadowOf(app).getNextStartedActivity();
        assertEquals("android.media.action.STILL_IMAGE_CAMERA", camera.getAction());
    }

    @Test
    public void patternUnlocksAndLockoutReturnsInputAfter30s() {
        lockScreenOn(true);
        // The stored digest comes from drawing `PATTERN` on a separate grid, so it matches what
        // the window's grid produces for the same drawing.
        settings.savePattern(PatternInput.sha1(PATTERN));
        settings.setLockModeValue(0);
        View window = screenOff();
        DisableViewPager pager = window.findViewById(R.id.pager_lock);
        LockPatternView grid = window.findViewById(R.id.patternview_unlock);
        assertEquals(View.VISIBLE, grid.getVisibility());

        // With a lock, swiping to the empty page bounces back; swiping the other way shows it.
        swipe(window, true);
        // With a lock, the left swipe springs back to page 1 instead of unlocking.
        assertEquals(1, pager.getCurrentItem());
        assertEquals(window, window());
        swipe(window, false);
        // The right swipe turns to page 0, where the pattern grid is.
        assertEquals(0, pager.getCurrentItem());
        // A wrong pattern leaves the window in place.
        PatternInput.draw(grid, 0, 1, 2);
        assertEquals(window, window());
        PatternInput.draw(grid, PATTERN);
        assertUnlocked();

        // Passcode mode now: the wrong pattern above does not count, and five wrong codes block
        // the keypad for 30 s with a countdown.
        settings.savePasscode(LockPatternUtils.stringToSha1("1357"), 4);
        settings.setLockModeValue(1);
        window = screenOff();
        for (int i = 0; i < 4; i++) {
            type(window, "2468");
        }
        // Four wrong codes in passcode mode still leave the keypad enabled.
        assertTrue(window.findViewById(R.id.passcode_btn1).isEnabled());
        type(window, "2468");
        // The fifth wrong code disables the keypad.
        assertFalse(window.findViewById(R.id.passcode_btn1).isEnabled());
        assertEquals(app.getString(R.string.password_title_wait), text(window, R.id.tv_unlock_message));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        // After 11 of the 30 seconds, the message shows 30 − 11 = 19 seconds left.
        assertEquals(app.getString(R.string.password_title_wait_more, 19), text(window, R.id.tv_unlock_message));
        type(window, "1357");
        // The right code typed during the lockout does nothing, because the buttons are disabled.
        assertEquals(window, window());

        // Another 20 s, so 31 s in total, passes the 30 s lockout and restores the keypad and the
        // verify prompt.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertTrue(window.findViewById(R.id.passcode_btn1).isEnabled());
        assertEquals(app.getString(R.string.password_title_verify), text(window, R.id.tv_unlock_message));
        type(window, "1357");
        assertUnlocked();
    }

    @Test
    public void secretNumberOpensResetAndCameraWaitsForPasscode() {
        lockScreenOn(true);
        settings.savePasscode(LockPatternUtils.stringToSha1("1357"), 4);
        settings.setLockModeValue(1);
        // Saves "8642" as the secret number.
        settings.saveLucky("8642");
        View window = screenOff();
        View recover = window.findViewById(R.id.ll_forget);
        View passcode = window.findViewById(R.id.passcode_lock);
        assertEquals(View.VISIBLE, passcode.getVisibility());
        // The recovery form starts hidden behind the keypad.
        assertEquals(View.GONE, recover.getVisibility());

        // Forgot swaps the keypad for the recovery form and names the password as the thing being
        // recovered.
        window.findViewById(R.id.bt_forgot).performClick();
        assertEquals(View.VISIBLE, recover.getVisibility());
        assertEquals(View.GONE, passcode.getVisibility());
        assertEquals(app.getString(R.string.txt_forget_recovery, app.getString(R.string.lock_password)),
                text(window, R.id.tv_unlock_message));
        EditText secret = window.findViewById(R.id.et_secret_num_an);
        secret.setText("1111");
        window.findViewById(R.id.bt_secret_num).performClick();
        // A wrong secret number keeps the lock up.
        assertEquals(window, window());
        window.findViewById(R.id.bt_cancel).performClick();
        // Cancel swaps the forms back.
        assertEquals(View.GONE, recover.getVisibility());
        assertEquals(View.VISIBLE, passcode.getVisibility());

        window.findViewById(R.id.bt_forgot).performClick();
        secret.setText("8642");
        window.findViewById(R.id.bt_secret_num).performClick();
        assertUnlocked();
        Intent reset = shadowOf(app).getNextStartedActivity();
        assertEquals(ResetActivity.class.getName(), reset.getComponent().getClassName());
        // The correct number unlocks and opens `ResetActivity` with the `reset_mode` extra set to
        // 1.
        assertEquals(1, reset.getIntExtra("reset_mode", -1));

        // With a lock the camera icon first turns to the passcode; the camera opens on unlock.
        window = screenOff();
        window.findViewById(R.id.image_camera).performClick();
        // With a lock, the camera icon turns the pager to page 0 (the passcode) and starts nothing
        // yet.
        assertEquals(0, ((DisableViewPager) window.findViewById(R.id.pager_lock)).getCurrentItem());
        assertEquals(window, window());
        assertNull(shadowOf(app).getNextStartedActivity());
        type(window, "1357");
        // Unlocking with the code then launches the camera that was asked for earlier.
        assertUnlocked();
        assertEquals("android.media.action.STILL_IMAGE_CAMERA",
                shadowOf(app).getNextStartedActivity().getAction());
    }

    // ---- calls ---------------------------------------------------------------------------

    @Test
    public void ringingCallHidesWindowUntilCallEnds() {
        lockScreenOn(false);
        View window = screenOff();
        TelephonyManager tm = (TelephonyManager) privacy.getSystemService(Context.TELEPHONY_SERVICE);
        // The shadow's call state reaches the phone-state listeners during the idle that follows.
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING, "5550100");
        idle();
        // While ringing, the window is hidden, not removed, and `isStarted` is cleared.
        assertEquals(View.GONE, window.getVisibility());
        assertFalse(SafeLockService.isStarted);

        // Screen off during the call brings up nothing new.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle();
        // SCREEN_OFF during the call does not start a new lock service.
        assertNull(shadowOf(app).getNextStartedService());

        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE, null);
        idle();
        assertEquals(View.VISIBLE, window.getVisibility());
        // When the call ends, the same window is shown again and the flag is set again.
        assertTrue(SafeLockService.isStarted);
        assertEquals(window, window());
    }
}
