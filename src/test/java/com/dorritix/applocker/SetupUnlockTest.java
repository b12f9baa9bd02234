/*
 * Runs the lock flows end to end under Robolectric: first-run setup in StartActivity, unlocking
 * LockActivity by pattern, keypad and fingerprint, and the forgotten-lock path from the secret
 * number into ResetActivity. Patterns are entered as touch gestures by PatternInput.draw and
 * compared with the SHA-1 strings PatternInput.sha1 produces, while digits are typed by clicking
 * keypad buttons found by their labels. Stored state is seeded straight into AppSettings before an
 * activity is built. Started activities are read from the shadow's queue, so each check uses up
 * the next started Intent. Timed UI steps are let through by advancing the main looper clock with
 * idleFor.
 */
package com.dorritix.applocker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.dorritix.applocker.patternlock.LockPatternUtils;
import com.dorritix.applocker.patternlock.LockPatternView;
import com.dorritix.applocker.utils.AppSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowFingerprintManager;

import java.time.Duration;

/**
 * Setup, unlock and reset: patterns drawn with touch events on the
 * grid, digits typed on the keypad, the finger given through Robolectric's fingerprint reader.
 */
@RunWith(RobolectricTestRunner.class)
public class SetupUnlockTest {

    /** Dots are numbered row * 3 + column. */
    private static final int[] PATTERN_A = {0, 1, 2, 5};
    /**
     * Both patterns have four dots and share only dot 0: A runs along the top row and down to the
     * middle right, B runs down the left column then right.
     */
    private static final int[] PATTERN_B = {0, 3, 6, 7};

    private Application app;
    /**
     * Cached from AppSettings.get() after init, for seeding and checking the same settings the
     * activities use.
     */
    private AppSettings settings;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        AppSettings.init(app);
        settings = AppSettings.get();
    }

    // ---- helpers -------------------------------------------------------------------------

    private static void draw(Activity activity, int viewId, int... dots) {
        // Checks that the grid is shown and has a size before drawing, so a hidden or unmeasured
        // grid fails here with a clear message instead of later as a lock that did not open.
        LockPatternView view = activity.findViewById(viewId);
        assertEquals(View.VISIBLE, view.getVisibility());
        assertTrue("grid is laid out", view.getWidth() > 0 && view.getHeight() > 0);
        PatternInput.draw(view, dots);
        // Runs only what the gesture posted for now, so delayed resets of the grid stay pending
        // until a test advances the clock.
        idle(0);
    }

    private static void type(Activity activity, String digits) {
        ViewGroup pad = activity.findViewById(R.id.passcode_layout);
        // Each digit is matched by the button's label and not its id, so the right key is pressed
        // on a shuffled keypad; the clear key is skipped.
        for (char c : digits.toCharArray()) {
            boolean pressed = false;
            for (int i = 0; i < pad.getChildCount(); i++) {
                Button b = (Button) pad.getChildAt(i);
                if (b.getId() != R.id.passcode_btn_clear && b.getText().toString().equals(String.valueOf(c))) {
                    assertTrue(b.performClick());
                    pressed = true;
                    break;
                }
            }
            // Fails with the digit in the message when no button shows it.
            assertTrue("key " + c, pressed);
        }
    }

    private static void idle(long ms) {
        // Advances the paused main looper's clock by ms and runs what becomes due; with 0 only
        // tasks already due run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static Intent launcher() {
        // Aims a launcher-style MAIN Intent at LockActivity, as when the app is opened from the
        // home screen.
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), LockActivity.class);
    }

    private void storePattern(int... dots) {
        // Seeds a pattern lock: the SHA-1 of the dots, mode 0, and the secret number 4321 that the
        // forgotten-lock tests enter.
        settings.savePattern(PatternInput.sha1(dots));
        settings.setLockModeValue(0);
        settings.saveLucky("4321");
    }

    private static String nextStarted(Activity a) {
        Intent next = shadowOf(a).getNextStartedActivity();
        // Null when nothing was started or the next Intent has no explicit component.
        return next == null || next.getComponent() == null ? null : next.getComponent().getClassName();
    }

    // ---- first run -----------------------------------------------------------------------

    @Test
    public void firstRunDrawsConfirmsAndSetsSecretNumber() {
        Activity lock = Robolectric.buildActivity(LockActivity.class, launcher()).setup().get();
        // With nothing stored, opening from the launcher starts StartActivity.
        assertEquals(StartActivity.class.getName(), nextStarted(lock));

        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        assertEquals(app.getString(R.string.pattern_title_draw), text(start, R.id.tv_splash_message));
        // The first draw moves the title to the confirm step; a matching second draw saves the
        // pattern and shows the secret-number step.
        draw(start, R.id.patternView_setup, PATTERN_A);
        assertEquals(app.getString(R.string.pattern_title_confirm), text(start, R.id.tv_splash_message));
        draw(start, R.id.patternView_setup, PATTERN_A);
        assertEquals(PatternInput.sha1(PATTERN_A), settings.getSha1Pattern());
        assertEquals(0, settings.getLockModeValue());
        assertEquals(View.VISIBLE, start.findViewById(R.id.ll_secret_number).getVisibility());

        ((EditText) start.findViewById(R.id.et_secret_num_an)).setText("2468");
        // A four-digit secret is saved on the click, then RecommendedActivity starts and
        // StartActivity finishes.
        start.findViewById(R.id.bt_secret_num).performClick();
        assertEquals("2468", settings.getLucky());
        assertEquals(RecommendedActivity.class.getName(), nextStarted(start));
        assertTrue(start.isFinishing());
    }

    @Test
    public void firstRunRefusesShortPatternMismatchAndShortSecretAndStepsBack() {
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        // Three dots are too short; 1500 ms is let pass before drawing again so the delayed reset
        // of the grid has run.
        draw(start, R.id.patternView_setup, 0, 1, 2);
        assertEquals(app.getString(R.string.pattern_too_short), text(start, R.id.tv_splash_message));
        idle(1500);
        // Still drawing: a first pattern is asked for again.
        draw(start, R.id.patternView_setup, PATTERN_A);
        assertEquals(app.getString(R.string.pattern_title_confirm), text(start, R.id.tv_splash_message));
        // A different confirm pattern is refused and nothing is saved.
        draw(start, R.id.patternView_setup, PATTERN_B);
        assertEquals(app.getString(R.string.pattern_confirm_wrong), text(start, R.id.tv_splash_message));
        assertNull(settings.getSha1Pattern());

        // Back from confirm: draw again from the start.
        start.onBackPressed();
        assertEquals(app.getString(R.string.pattern_title_draw), text(start, R.id.tv_splash_message));
        draw(start, R.id.patternView_setup, PATTERN_B);
        draw(start, R.id.patternView_setup, PATTERN_B);
        assertEquals(PatternInput.sha1(PATTERN_B), settings.getSha1Pattern());

        EditText secret = start.findViewById(R.id.et_secret_num_an);
        // Three digits are refused: the field shows an error, nothing is stored or started, and
        // the activity stays open.
        secret.setText("123");
        start.findViewById(R.id.bt_secret_num).performClick();
        assertNotNull(secret.getError());
        assertNull(settings.getLucky());
        assertNull(shadowOf(start).getNextStartedActivity());
        assertFalse(start.isFinishing());

        // Back from the secret number: the grid is back, in the confirm stage.
        start.onBackPressed();
        assertEquals(View.VISIBLE, start.findViewById(R.id.patternView_setup).getVisibility());
        assertEquals(View.GONE, start.findViewById(R.id.ll_secret_number).getVisibility());
        assertEquals(app.getString(R.string.pattern_title_confirm), text(start, R.id.tv_splash_message));
    }

    // ---- unlock --------------------------------------------------------------------------

    @Test
    public void storedPatternUnlocksAndFourthWrongOneCloses() {
        storePattern(PATTERN_A);
        LockActivity lock = Robolectric.buildActivity(LockActivity.class, launcher()).setup().get();
        // The right pattern starts HomeActivity and finishes the lock.
        draw(lock, R.id.patternview_unlock, PATTERN_A);
        assertEquals(HomeActivity.class.getName(), nextStarted(lock));
        assertTrue(lock.isFinishing());

        // A new lock instance starts its attempt count at zero.
        lock = Robolectric.buildActivity(LockActivity.class, launcher()).setup().get();
        for (int i = 1; i <= 3; i++) {
            draw(lock, R.id.patternview_unlock, PATTERN_B);
            assertEquals(app.getString(R.string.pattern_wrong), text(lock, R.id.tv_unlock_message));
            // mAttempt counts wrong entries; the 1500 ms idle lets the wrong-pattern state clear
            // before the next draw.
            assertEquals(i, lock.mAttempt);
            assertFalse(lock.isFinishing());
            idle(1500);
        }
        // The fourth wrong pattern finishes the lock without starting anything.
        draw(lock, R.id.patternview_unlock, PATTERN_B);
        assertTrue(lock.isFinishing());
        assertNull(shadowOf(lock).getNextStartedActivity());
    }

    @Test
    public void passcodeModeUnlocksOnRandomKeypad() {
        storePattern(PATTERN_A);
        // stringToSha1 gives the form the keypad entry is compared against, so typing 2580
        // unlocks.
        settings.savePasscode(LockPatternUtils.stringToSha1("2580"), 4);
        settings.setLockModeValue(1);
        // With random password on, the keypad labels are shuffled; the loop reads labels in
        // button-id order and expects them not to read 0 to 9.
        settings.setRandomPassword(true);
        LockActivity lock = Robolectric.buildActivity(LockActivity.class, launcher()).setup().get();
        assertEquals(View.VISIBLE, lock.findViewById(R.id.passcode_lock).getVisibility());
        assertEquals(View.GONE, lock.findViewById(R.id.patternview_unlock).getVisibility());

        StringBuilder order = new StringBuilder();
        ViewGroup pad = lock.findViewById(R.id.passcode_layout);
        for (int id : new int[]{R.id.passcode_btn0, R.id.passcode_btn1, R.id.passcode_btn2, R.id.passcode_btn3,
                R.id.passcode_btn4, R.id.passcode_btn5, R.id.passcode_btn6, R.id.passcode_btn7,
                R.id.passcode_btn8, R.id.passcode_btn9}) {
            order.append(((Button) pad.findViewById(id)).getText());
        }
        assertNotEquals("0123456789", order.toString());

        // Four wrong digits are checked as soon as the fourth one is typed, with no done key, and
        // count as one attempt.
        type(lock, "1111");
        assertEquals(1, lock.mAttempt);
        // A long press on clear empties the typed digits before the right code is entered.
        lock.findViewById(R.id.passcode_btn_clear).performLongClick();
        type(lock, "2580");
        assertEquals(HomeActivity.class.getName(), nextStarted(lock));
        assertTrue(lock.isFinishing());
    }

    @Test
    public void fingerprintUnlocksAndRejectedFingerCounts() {
        storePattern(PATTERN_A);
        // Hardware plus one enrolled finger make LockActivity put a reader view into
        // finger_parent.
        ShadowFingerprintManager fm = Shadow.extract(app.getSystemService(Context.FINGERPRINT_SERVICE));
        fm.setIsHardwareDetected(true);
        fm.setDefaultFingerprints(1);

        LockActivity lock = Robolectric.buildActivity(LockActivity.class, launcher()).setup().get();
        FrameLayout finger = lock.findViewById(R.id.finger_parent);
        assertEquals(1, finger.getChildCount());
        // A rejected finger counts one attempt and replaces the hint with a status message.
        fm.authenticationFails();
        idle(0);
        assertEquals(1, lock.mAttempt);
        assertFalse(text(lock, R.id.fingerprint_status).equals(app.getString(R.string.fingerprint_hint)));
        // An accepted finger unlocks the same way a correct pattern does.
        fm.authenticationSucceeds();
        idle(0);
        assertEquals(HomeActivity.class.getName(), nextStarted(lock));
        assertTrue(lock.isFinishing());

        // With the setting off, the reader is not offered.
        settings.setFingerPrint(false);
        lock = Robolectric.buildActivity(LockActivity.class, launcher()).setup().get();
        // Nothing is added to finger_parent even though the shadow still reports hardware and an
        // enrolled finger.
        assertEquals(0, ((FrameLayout) lock.findViewById(R.id.finger_parent)).getChildCount());
    }

    // ---- forgotten lock ------------------------------------------------------------------

    @Test
    public void secretNumberOpensResetWhereNewPatternIsSavedAndLockOpens() {
        storePattern(PATTERN_A);
        LockActivity lock = Robolectric.buildActivity(LockActivity.class, launcher()).setup().get();
        // Forgot shows the secret-number panel; entering the stored 4321 starts ResetActivity for
        // a result with reset_mode 0, the pattern reset.
        lock.findViewById(R.id.bt_forgot).performClick();
        assertEquals(View.VISIBLE, lock.findViewById(R.id.ll_forget).getVisibility());
        ((EditText) lock.findViewById(R.id.et_secret_num_an)).setText("4321");
        lock.findViewById(R.id.bt_secret_num).performClick();
        ShadowActivity.IntentForResult forResult = shadowOf(lock).getNextStartedActivityForResult();
        assertEquals(ResetActivity.class.getName(), forResult.intent.getComponent().getClassName());
        assertEquals(0, forResult.intent.getIntExtra("reset_mode", -1));

        ResetActivity reset = Robolectric.buildActivity(ResetActivity.class, forResult.intent).setup().get();
        // Drawing PATTERN_B twice in ResetActivity saves it; after 500 ms the activity finishes
        // with RESULT_OK.
        draw(reset, R.id.patternView_setup, PATTERN_B);
        draw(reset, R.id.patternView_setup, PATTERN_B);
        assertEquals(PatternInput.sha1(PATTERN_B), settings.getSha1Pattern());
        idle(500);
        assertTrue(reset.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(reset).getResultCode());

        // RESULT_OK fed back to LockActivity opens HomeActivity without the pattern being drawn.
        shadowOf(lock).receiveResult(forResult.intent, Activity.RESULT_OK, null);
        assertEquals(HomeActivity.class.getName(), nextStarted(lock));
    }

    @Test
    public void wrongSecretRefusedAndResetPasscodeNeedsFourConfirmedDigits() {
        storePattern(PATTERN_A);
        LockActivity lock = Robolectric.buildActivity(LockActivity.class, launcher()).setup().get();
        lock.findViewById(R.id.bt_forgot).performClick();
        EditText secret = lock.findViewById(R.id.et_secret_num_an);
        // A secret that does not match shows an error and starts nothing.
        secret.setText("9999");
        lock.findViewById(R.id.bt_secret_num).performClick();
        assertNotNull(secret.getError());
        assertNull(shadowOf(lock).getNextStartedActivity());
        assertFalse(lock.isFinishing());

        // No secret stored: opened at the secret number, four digits are refused the same way.
        settings.saveLucky(null);
        // The forget extra opens LockActivity straight at the secret-number step; with no secret
        // stored even 4321 is refused.
        lock = Robolectric.buildActivity(LockActivity.class, launcher().putExtra("forget", true)).setup().get();
        secret = lock.findViewById(R.id.et_secret_num_an);
        secret.setText("4321");
        lock.findViewById(R.id.bt_secret_num).performClick();
        assertNotNull(secret.getError());
        assertNull(shadowOf(lock).getNextStartedActivity());

        // reset_mode 1 creates a passcode; here each entry is submitted with the done key instead
        // of being checked as digits arrive.
        Intent intent = new Intent(app, ResetActivity.class).putExtra("reset_mode", 1);
        ResetActivity reset = Robolectric.buildActivity(ResetActivity.class, intent).setup().get();
        View done = reset.findViewById(R.id.passcode_btn_done);
        // Three digits plus done keep the create title; the long press on clear then empties them.
        type(reset, "123");
        done.performClick();
        assertEquals(app.getString(R.string.password_title_create), text(reset, R.id.tv_splash_message));
        reset.findViewById(R.id.passcode_btn_clear).performLongClick();
        type(reset, "1234");
        done.performClick();
        assertEquals(app.getString(R.string.password_title_confirm), text(reset, R.id.tv_splash_message));
        // A mismatched confirm shows the wrong-confirm title and stores nothing; after 1000 ms the
        // confirm step is back with 1234 kept as the first entry.
        type(reset, "1235");
        done.performClick();
        assertEquals(app.getString(R.string.password_title_confirm_wrong), text(reset, R.id.tv_splash_message));
        assertNull(settings.getPasscode());
        idle(1000);
        type(reset, "1234");
        done.performClick();
        // A matching confirm stores the SHA-1 of 1234 and switches the lock mode to 1; the
        // activity finishes after 500 ms.
        assertEquals(LockPatternUtils.stringToSha1("1234"), settings.getPasscode());
        assertEquals(1, settings.getLockModeValue());
        idle(500);
        assertTrue(reset.isFinishing());
    }
}
