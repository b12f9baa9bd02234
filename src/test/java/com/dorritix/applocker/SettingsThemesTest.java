/*
 * Drives the settings, theme and gradient editor screens under Robolectric and checks that each
 * choice reaches AppSettings and is shown again when a screen is built anew. Each test starts from
 * AppSettings.init on the test application. Activities are built with
 * Robolectric.buildActivity(...).setup(), so they are created, started and resumed. Clicks and
 * dialog buttons post work to the main looper, so the helpers drain it before anything is read,
 * and dialogs are fetched through ShadowDialog.getLatestDialog right after the click that opens
 * them. Flows that cross screens take the Intent captured by one activity's shadow, build the next
 * activity from it, and hand results back with receiveResult.
 */
package com.dorritix.applocker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.hardware.fingerprint.FingerprintManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.dorritix.applocker.service.DeviceAdminHelper;
import com.dorritix.applocker.utils.AppSettings;
import com.dorritix.applocker.utils.Utilities;
import com.larswerkman.holocolorpicker.ColorPicker;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.Arrays;

import javax.imageio.ImageIO;

/**
 * Every setting and wallpaper choice is saved and takes effect, driven through
 * SettingsActivity, ThemesActivity, GradientEditorActivity and their dialogs.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsThemesTest {

    /**
     * Application of the current test, used to reach system service shadows and to rebuild
     * gradients through Utilities.createGradientDrawable.
     */
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Tests and activities read settings through AppSettings.get(), so init has to run before
        // any activity is built.
        AppSettings.init(app);
    }

    private static void idle() {
        // Runs the tasks already due on the paused main looper without moving its clock, so
        // anything posted with a delay stays pending; idleFor is used where a delay must pass.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Dialog lastDialog() {
        // Drains the looper first so a dialog shown from a posted task exists before the latest
        // dialog is fetched.
        idle();
        return ShadowDialog.getLatestDialog();
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // performClick runs the listener at once; the idle afterwards flushes what the listener
        // posted, such as showing a dialog.
        idle();
    }

    private static SettingsActivity settings() {
        // Each call builds a new SettingsActivity, so its views show what was restored from
        // AppSettings rather than state left on an earlier instance.
        return Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    /** Moves the open colour picker to the given colour, confirms, and returns what it picked. */
    private static int pickColour(int color) {
        AlertDialog dialog = (AlertDialog) lastDialog();
        ColorPicker picker = dialog.findViewById(R.id.color_picker);
        picker.setColor(color);
        // The colour is read back from the widget instead of returning the argument, so callers
        // compare against whatever the picker actually holds.
        int picked = picker.getColor();
        // The positive button is what stores the colour for the current target.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        return picked;
    }

    @Test
    public void relockChoicesAndSwitchesAreSavedAndShownAgain() {
        SettingsActivity activity = settings();
        click(activity, R.id.rb_screen_on_off);
        // Relock radio buttons map to stored types, as the asserts in this test show: default is
        // 0, screen on/off is 1, delay is 2.
        assertEquals(1, AppSettings.get().getRelockType());

        // Delay: the dialog's choice is saved once it closes.
        click(activity, R.id.rb_delay);
        Dialog delay = lastDialog();
        delay.findViewById(R.id.rb_5_min).performClick();
        // Advancing the clock by 500 ms lets a delayed close of the dialog run; a plain idle would
        // leave that task pending and the dialog still showing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertFalse(delay.isShowing());
        assertEquals(2, AppSettings.get().getRelockType());
        // The 5-minute option is stored in milliseconds: 5 * 60 * 1000 = 300000.
        assertEquals(5 * 60 * 1000L, AppSettings.get().getRelockTime());

        // Closing the delay dialog without a choice puts the previous choice back.
        click(activity, R.id.rb_default);
        click(activity, R.id.rb_delay);
        // Cancelling without a choice must restore type 0 from the rb_default click just before,
        // not keep the delay type.
        lastDialog().cancel();
        idle();
        assertEquals(0, AppSettings.get().getRelockType());
        assertTrue(((CompoundButton) activity.findViewById(R.id.rb_default)).isChecked());
        assertFalse(((CompoundButton) activity.findViewById(R.id.rb_delay)).isChecked());

        // Each click toggles one stored flag; the asserts show hide-pattern and random-key start
        // off while vibrate and new-app start on.
        click(activity, R.id.sc_hide_pattern);
        click(activity, R.id.sc_random_key);
        click(activity, R.id.sc_vibrate);
        click(activity, R.id.sc_app_added);
        assertTrue(AppSettings.get().isPatternHidden());
        assertTrue(AppSettings.get().isRandomPassword());
        assertFalse(AppSettings.get().isPatternHapticEnabled());
        assertFalse(AppSettings.get().isNewApp());
        // No fingerprint hardware: the switch stays hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.sc_fingerprint).getVisibility());

        // Hardware and one enrolled fingerprint are set on Robolectric's shadow before a new
        // activity is built, since the first activity, built without them, hid the switch.
        ShadowFingerprintManager fingerprints = Shadow.extract(app.getSystemService(FingerprintManager.class));
        fingerprints.setIsHardwareDetected(true);
        fingerprints.setDefaultFingerprints(1);
        // Sets relock type 1 again, after the cancelled delay dialog left it at 0, so the rebuilt
        // screen can be checked for it.
        click(activity, R.id.rb_screen_on_off);
        SettingsActivity again = settings();
        assertTrue(((CompoundButton) again.findViewById(R.id.rb_screen_on_off)).isChecked());
        assertTrue(((CompoundButton) again.findViewById(R.id.sc_hide_pattern)).isChecked());
        assertTrue(((CompoundButton) again.findViewById(R.id.sc_random_key)).isChecked());
        assertFalse(((CompoundButton) again.findViewById(R.id.sc_vibrate)).isChecked());
        assertFalse(((CompoundButton) again.findViewById(R.id.sc_app_added)).isChecked());
        CompoundButton finger = again.findViewById(R.id.sc_fingerprint);
        assertEquals(View.VISIBLE, finger.getVisibility());
        // The switch starts checked once a finger is enrolled, without the test ever setting it;
        // clicking it then stores the setting as off.
        assertTrue(finger.isChecked());
        click(again, R.id.sc_fingerprint);
        assertFalse(AppSettings.get().isFinger(again));
    }

    @Test
    public void lockModeAndDeviceAdmin() {
        // Mode 0 is the pattern mode, matching the pattern_passcode label checked below; mode 1 is
        // PIN.
        AppSettings.get().setLockModeValue(0);
        SettingsActivity activity = settings();
        ShadowActivity shadow = shadowOf(activity);
        TextView mode = activity.findViewById(R.id.tv_mode_passcode);
        assertEquals(activity.getString(R.string.pattern_passcode), mode.getText().toString());

        // No PIN stored: choosing PIN opens ResetActivity to create one and keeps the mode.
        click(activity, R.id.rb_pin);
        // reset_mode 1 asks ResetActivity to create a PIN, and the lock mode stays 0 until a PIN
        // exists.
        Intent reset = shadow.getNextStartedActivity();
        assertEquals(ResetActivity.class.getName(), reset.getComponent().getClassName());
        assertEquals(1, reset.getIntExtra("reset_mode", -1));
        assertEquals(0, AppSettings.get().getLockModeValue());

        // With a passcode stored, choosing PIN switches the mode directly and starts no activity.
        AppSettings.get().savePasscode("hash", 4);
        click(activity, R.id.rb_pin);
        assertNull(shadow.getNextStartedActivity());
        assertEquals(1, AppSettings.get().getLockModeValue());
        assertEquals(activity.getString(R.string.pin_passcode), mode.getText().toString());

        // Device admin: cancel puts the switch back, the positive button opens the consent screen.
        CompoundButton admin = activity.findViewById(R.id.sc_device_admin);
        // Turning the switch on first asks in a dialog; the negative button must leave the switch
        // unchecked.
        click(activity, R.id.sc_device_admin);
        ((AlertDialog) lastDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(admin.isChecked());
        click(activity, R.id.sc_device_admin);
        ((AlertDialog) lastDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The positive button starts the system consent screen; only the Intent action is checked.
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, shadow.getNextStartedActivity().getAction());

        // Admin on: turning the switch off asks, and OK removes the admin.
        shadowOf(app.getSystemService(DevicePolicyManager.class))
                .setActiveAdmin(new ComponentName(app, DeviceAdminHelper.class));
        // The shadow DevicePolicyManager now reports the helper's component as an active admin, so
        // a new SettingsActivity shows the switch checked.
        SettingsActivity again = settings();
        assertTrue(((CompoundButton) again.findViewById(R.id.sc_device_admin)).isChecked());
        click(again, R.id.sc_device_admin);
        ((AlertDialog) lastDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // OK on the removal dialog removes the admin, so DeviceAdminHelper.isEnabled reports
        // false.
        assertFalse(DeviceAdminHelper.isEnabled(app));
    }

    @Test
    public void secretNumberIsSavedAndHidesTheDot() {
        SettingsActivity activity = settings();
        // The dot stays visible while no secret number is stored and turns INVISIBLE once one is
        // saved.
        View dot = activity.findViewById(R.id.dot_view);
        assertEquals(View.VISIBLE, dot.getVisibility());

        click(activity, R.id.ll_num);
        Dialog dialog = lastDialog();
        // The title tells the cases apart: set_secret_num while none is stored, change_secret_num
        // once one exists.
        assertEquals(activity.getString(R.string.set_secret_num),
                ((TextView) dialog.findViewById(R.id.tv_recovery_title)).getText().toString());
        ((EditText) dialog.findViewById(R.id.et_recovery_pin)).setText("2580");
        dialog.findViewById(R.id.bt_recovery_ok).performClick();
        idle();
        assertFalse(dialog.isShowing());
        // The secret number is stored as the typed text.
        assertEquals("2580", AppSettings.get().getLucky());
        assertEquals(View.INVISIBLE, dot.getVisibility());

        // Changing it later replaces the stored number.
        click(activity, R.id.ll_num);
        dialog = lastDialog();
        assertEquals(activity.getString(R.string.change_secret_num),
                ((TextView) dialog.findViewById(R.id.tv_recovery_title)).getText().toString());
        ((EditText) dialog.findViewById(R.id.et_recovery_pin)).setText("135790");
        dialog.findViewById(R.id.bt_recovery_ok).performClick();
        // No idle is needed here: the new value is stored during the click itself.
        assertEquals("135790", AppSettings.get().getLucky());
    }

    @Test
    public void shortSecretNumberIsRefused() {
        SettingsActivity activity = settings();
        click(activity, R.id.ll_num);
        Dialog dialog = lastDialog();
        EditText field = dialog.findViewById(R.id.et_recovery_pin);
        // Three digits are refused: the field shows an error, the dialog stays open, nothing is
        // stored and the dot stays visible; the four digits "2580" in the previous test were
        // accepted.
        field.setText("123");
        dialog.findViewById(R.id.bt_recovery_ok).performClick();
        idle();
        assertNotNull(field.getError());
        assertTrue(dialog.isShowing());
        assertNull(AppSettings.get().getLucky());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.dot_view).getVisibility());
        // Replacing the text clears the error shown on the field.
        field.setText("1234");
        assertNull(field.getError());
    }

    @Test
    public void colourIsSavedForTheSelectedTarget() {
        ThemesActivity themes = Robolectric.buildActivity(ThemesActivity.class).setup().get();
        // Tapping a tile chooses which wallpaper the next option writes to; iv_safelock_wall is
        // index 1 here, and iv_applock_wall is index 0 in the later tests.
        click(themes, R.id.iv_safelock_wall);
        click(themes, R.id.theme_color);
        int picked = pickColour(0xFFFF0000);
        assertEquals(picked, AppSettings.get().getColorWallpaper(1));
        // Style 0 is a solid colour; the later tests show 1 for a gradient and 2 for a gallery
        // image.
        assertEquals(0, AppSettings.get().getWallpaperStyle(1));
        // Index 0 keeps the colour it started with, so only the selected target was written.
        assertEquals(0xFF2196F3, AppSettings.get().getColorWallpaper(0));
        // The tile previews the saved colour as a ColorDrawable, and the colour option's border is
        // marked selected.
        assertEquals(picked, ((ColorDrawable) ((ImageView) themes.findViewById(R.id.iv_safelock_wall)).getDrawable()).getColor());
        assertTrue(themes.findViewById(R.id.border_color).isSelected());
    }

    @Test
    public void gradientSurvivesReopeningTheEditor() {
        ThemesActivity themes = Robolectric.buildActivity(ThemesActivity.class).setup().get();
        click(themes, R.id.theme_gradient);
        Intent open = shadowOf(themes).getNextStartedActivity();
        // No tile was tapped first, and the editor is opened with Type 0, which matches wallpaper
        // index 0 checked below.
        assertEquals(0, open.getIntExtra("Type", -1));

        // The editor is built from the captured Intent so it edits the same target the themes
        // screen asked for.
        GradientEditorActivity editor = Robolectric.buildActivity(GradientEditorActivity.class, open).setup().get();
        click(editor, R.id.gradient_item_start);
        int start = pickColour(0xFFFF0000);
        // Two extra rows are added and the colour is picked on the second one (child 1), which
        // ends up last in the stored gradient.
        click(editor, R.id.iv_add_more);
        click(editor, R.id.iv_add_more);
        LinearLayout rows = editor.findViewById(R.id.lin_add_more);
        rows.getChildAt(1).findViewById(R.id.gradient_item).performClick();
        int last = pickColour(0xFF00FF00);
        click(editor, R.id.iv_rotate);
        // The expected order is the one createGradientDrawable returns: the start colour, two
        // colours the test did not pick, then the colour picked on row 1.
        int[] expected = {start, 0xff1976d2, 0xff2196f3, last};

        // Reopening with the same Intent rebuilds the rows from storage: two rows, with row 1's
        // tag holding the colour picked for it.
        GradientEditorActivity reopened = Robolectric.buildActivity(GradientEditorActivity.class, open).setup().get();
        rows = reopened.findViewById(R.id.lin_add_more);
        assertEquals(2, rows.getChildCount());
        assertEquals(last, rows.getChildAt(1).getTag());
        // Rebuilds target 0's drawable from stored settings alone, independent of the editor's
        // views, so this checks what was saved.
        GradientDrawable shown = Utilities.createGradientDrawable(app, 0);
        assertTrue(Arrays.equals(expected, shown.getColors()));
        assertEquals(GradientDrawable.Orientation.TR_BL, shown.getOrientation());
        // The rotate click is seen as TR_BL, and style 1 marks target 0 as a gradient.
        assertEquals(1, AppSettings.get().getWallpaperStyle(0));

        // Deleting the first extra row keeps the other one.
        rows.getChildAt(0).findViewById(R.id.iv_delete_item).performClick();
        // Deleting row 0 is saved at once: the 0xff2196f3 entry is gone, leaving three colours
        // with the picked one still last.
        assertTrue(Arrays.equals(new int[]{start, 0xff1976d2, last},
                Utilities.createGradientDrawable(app, 0).getColors()));

        // A new ThemesActivity marks the gradient border as selected and previews target 0 as a
        // GradientDrawable on the AppLock tile.
        ThemesActivity back = Robolectric.buildActivity(ThemesActivity.class).setup().get();
        assertTrue(back.findViewById(R.id.border_gradient).isSelected());
        assertTrue(((ImageView) back.findViewById(R.id.iv_applock_wall)).getDrawable() instanceof GradientDrawable);
    }

    @Test
    public void croppedImageBecomesTheWallpaper() throws Exception {
        // Storage permission is granted through the application shadow before the gallery option
        // is used.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File picture = new File(app.getCacheDir(), "picked.png");
        // A 300 by 200 PNG is written to the cache directory and later returned as the gallery
        // pick.
        ImageIO.write(new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB), "png", picture);

        ThemesActivity themes = Robolectric.buildActivity(ThemesActivity.class).setup().get();
        click(themes, R.id.iv_safelock_wall);
        click(themes, R.id.theme_gallery);
        // ThemesActivity starts the cropper for a result with CropImage's request code; the
        // cropper activity is then built by hand from that Intent.
        ShadowActivity.IntentForResult cropRequest = shadowOf(themes).getNextStartedActivityForResult();
        assertEquals(CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE, cropRequest.requestCode);

        CropImageActivity crop = Robolectric.buildActivity(CropImageActivity.class, cropRequest.intent).setup().get();
        Intent pick = shadowOf(crop).getNextStartedActivityForResult().intent;
        assertEquals("image/*", pick.getType());
        shadowOf(crop).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        assertTrue(crop.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());

        // Handing the crop result back to ThemesActivity writes a non-empty file for target 1,
        // sets style 2 and selects the gallery border.
        shadowOf(themes).receiveResult(cropRequest.intent, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
        File wallpaper = AppSettings.get().getWallpaper(1);
        assertNotNull(wallpaper);
        assertTrue(wallpaper.length() > 0);
        assertEquals(2, AppSettings.get().getWallpaperStyle(1));
        assertTrue(themes.findViewById(R.id.border_gallery).isSelected());

        // The AppLock tile's crop reaches LockActivity's wallpaper view through Glide.
        click(themes, R.id.iv_applock_wall);
        // The same flow for target 0, with the pick answered in a single step.
        click(themes, R.id.theme_gallery);
        cropRequest = shadowOf(themes).getNextStartedActivityForResult();
        crop = Robolectric.buildActivity(CropImageActivity.class, cropRequest.intent).setup().get();
        shadowOf(crop).receiveResult(shadowOf(crop).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(picture)));
        shadowOf(themes).receiveResult(cropRequest.intent, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
        // The stored crop is read back to get its own aspect ratio, which is not assumed to stay
        // 300:200 after cropping.
        BufferedImage cropped = ImageIO.read(AppSettings.get().getWallpaper(0));
        // A stored pattern with mode 0 makes LockActivity show its unlock screen rather than send
        // the user to first-run setup.
        AppSettings.get().savePattern("pattern");
        AppSettings.get().setLockModeValue(0);
        LockActivity lock = Robolectric.buildActivity(LockActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        ImageView wallpaperView = lock.findViewById(R.id.image_wallpaper);
        // Glide loads off the main thread, so the loop sleeps 10 ms and drains the looper up to
        // 300 times, about 3 seconds, until a BitmapDrawable appears.
        for (int i = 0; i < 300 && !(wallpaperView.getDrawable() instanceof BitmapDrawable); i++) {
            Thread.sleep(10);
            idle();
        }
        Bitmap shown = ((BitmapDrawable) wallpaperView.getDrawable()).getBitmap();
        // The bitmap Glide shows may be scaled, so only the width-to-height ratio is compared,
        // within 0.02.
        assertEquals((double) cropped.getWidth() / cropped.getHeight(), (double) shown.getWidth() / shown.getHeight(), 0.02);
    }
}
