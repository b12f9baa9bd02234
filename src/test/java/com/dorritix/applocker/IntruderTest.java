/*
 * Robolectric tests of the intruder-selfie feature. They cover the switch on
 * IntruderSelfieActivity that stores the capture setting only while the camera permission is held,
 * and LockActivity photographing with the front camera on repeated wrong patterns, storing the
 * result in IntruderDB and raising the badge count. They also cover the list screen with its
 * full-view dialog, the per-row delete and clear-all. setUp saves the hash of RIGHT as the
 * pattern, so drawing WRONG always fails, and the tests register cameras through ShadowCamera one
 * by one. record writes rows straight into IntruderDB with an empty picture file, so the deletes
 * can be checked on disk; rows, text and popupList are static and package-visible.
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
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.dorritix.applocker.intruder.IntruderDB;
import com.dorritix.applocker.intruder.IntruderItem;
import com.dorritix.applocker.utils.AppSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Intruder selfies: the capture switch, the photo on the second wrong pattern of
 * LockActivity (Robolectric's camera is the device), and the list with its full view and deletes.
 */
@RunWith(RobolectricTestRunner.class)
public class IntruderTest {

    /**
     * The saved pattern; 517 draws a different cell sequence, so every attempt with it fails.
     */
    private static final int[] RIGHT = {0, 1, 2, 5};
    private static final int[] WRONG = {6, 7, 8};

    private Application app;
    /**
     * The AppSettings singleton obtained after init, shared by setUp and the tests.
     */
    private AppSettings settings;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        AppSettings.init(app);
        settings = AppSettings.get();
        // The pattern is stored as the sha1 that PatternInput computes from the cell sequence.
        settings.savePattern(PatternInput.sha1(RIGHT));
        // drawWrong asserts that the pattern grid is visible, which holds with this lock mode
        // value.
        settings.setLockModeValue(0);
    }

    // ---- helpers -------------------------------------------------------------------------

    private static void drawWrong(Activity lock) {
        // The grid must be visible before touches are sent, otherwise the draw would reach no
        // cells.
        View grid = lock.findViewById(R.id.patternview_unlock);
        assertEquals(View.VISIBLE, grid.getVisibility());
        // A 300x300 layout gives the grid cell positions for PatternInput.draw to touch.
        PatternInput.layout(grid, 300, 300);
        PatternInput.draw(grid, WRONG);
        // Lets the failure handling that the draw posted run before the caller checks the camera
        // or the records.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void addCamera(int id, int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        // Registers a camera under id with the given facing; the tests pair id 0 with back and id
        // 1 with front.
        ShadowCamera.addCameraInfo(id, info);
    }

    private ActivityController<LockActivity> lock() {
        // LockActivity is started with a MAIN/LAUNCHER intent aimed at itself.
        return Robolectric.buildActivity(LockActivity.class, new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, LockActivity.class)).setup();
    }

    /** Idles the main looper until the list left its loading state (the adapters load on a thread). */
    static List<View> rows(RecyclerView rv) throws InterruptedException {
        // Up to 300 passes of 10 ms. Each pass idles, lays out and stops once a first child exists
        // without a visible progressbar; on timeout it returns whatever children are laid out.
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            PatternInput.layout(rv, 1080, 1920);
            View first = rv.getChildAt(0);
            View progress = first == null ? null : first.findViewById(R.id.progressbar);
            if (first != null && (progress == null || progress.getVisibility() != View.VISIBLE)) break;
            Thread.sleep(10);
        }
        List<View> list = new ArrayList<>();
        for (int i = 0; i < rv.getChildCount(); i++) list.add(rv.getChildAt(i));
        return list;
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private IntruderItem record(long time) throws Exception {
        // An empty file named after the timestamp in filesDir, so the delete checks can see it
        // vanish.
        File pic = new File(app.getFilesDir(), "pic" + time + ".jpg");
        new FileOutputStream(pic).close();
        IntruderItem item = new IntruderItem();
        item.setTime(time);
        item.setPackageName(app.getPackageName());
        item.setActivity("LauncherActivity");
        item.setPassType(1);
        item.setPicPath(pic.getAbsolutePath());
        // The database is opened and closed on each call, and addSnooper must report success.
        IntruderDB db = new IntruderDB(app);
        assertTrue(db.addSnooper(item));
        db.close();
        return item;
    }

    private List<IntruderItem> records() {
        IntruderDB db = new IntruderDB(app);
        // Reads every stored record through a fresh connection, so rows deleted by the screen are
        // seen.
        List<IntruderItem> list = db.getAllSnoopers();
        db.close();
        return list;
    }

    /** The list of the row menu last opened (an androidx PopupMenu shows it in a PopupWindow). */
    static ListView popupList() {
        // The latest popup window recorded by the application's shadow; null fails the test.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertNotNull("row menu shown", popup);
        View content = popup.getContentView();
        while (!(content instanceof ListView)) content = ((ViewGroup) content).getChildAt(0);
        return (ListView) content;
    }

    // ---- the switch ----------------------------------------------------------------------

    @Test
    public void switchAsksForCameraSavesCaptureAndClearsBadge() {
        // Two stored intrusions set the count to 2, and opening the screen must reset it to 0.
        settings.saveNewSnooper();
        settings.saveNewSnooper();
        IntruderSelfieActivity screen = Robolectric.buildActivity(IntruderSelfieActivity.class).setup().get();
        assertEquals("opening the screen clears the Home badge", 0, settings.getSnoopersCount());
        SwitchCompat sw = screen.findViewById(R.id.switch_bia);
        assertFalse(sw.isChecked());

        // Without camera permission the switch stays off and the permission is asked for.
        screen.findViewById(R.id.brek).performClick();
        // The tap neither turns the switch on nor stores anything while the permission is missing.
        assertFalse(sw.isChecked());
        assertFalse(settings.getAutoRecordPic());
        assertEquals(Manifest.permission.CAMERA,
                shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);

        // The grant is set before the result is delivered, so any permission check inside the
        // callback sees it.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        screen.onRequestPermissionsResult(13, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(sw.isChecked());
        assertTrue(settings.getAutoRecordPic());
        // A new screen reads the stored true and, with the permission held, shows the switch on.
        assertTrue(Robolectric.buildActivity(IntruderSelfieActivity.class).setup().get()
                .<SwitchCompat>findViewById(R.id.switch_bia).isChecked());

        // A stored "on" shows off once the permission is gone.
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        // The stored value is still true, yet the new screen shows off because the permission is
        // now denied.
        assertFalse(Robolectric.buildActivity(IntruderSelfieActivity.class).setup().get()
                .<SwitchCompat>findViewById(R.id.switch_bia).isChecked());

        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // On the first screen the switch still shows on, so this tap turns it off and stores
        // false.
        screen.findViewById(R.id.brek).performClick();
        assertFalse(sw.isChecked());
        assertFalse(settings.getAutoRecordPic());
    }

    // ---- the photo -----------------------------------------------------------------------

    @Test
    public void secondWrongPatternTakesFrontCameraPhoto() {
        // Permission, the stored capture flag and two cameras are all set before LockActivity
        // starts.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        settings.saveAutoRecordPic(true);
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT);
        ActivityController<LockActivity> controller = lock();
        LockActivity lock = controller.get();

        drawWrong(lock);
        // Id 1 is the front camera, so the back camera at id 0 is passed over.
        assertEquals("the first failure opens the front camera", 1, ShadowCamera.getLastOpenedCameraId());
        // Reflection reads the private fields mSelfieTaker and mCamera to reach the opened Camera
        // and check its preview.
        Object taker = ReflectionHelpers.getField(lock, "mSelfieTaker");
        Camera camera = ReflectionHelpers.getField(taker, "mCamera");
        assertTrue(shadowOf(camera).isPreviewing());
        assertTrue(records().isEmpty());

        // The second failure saves exactly one record, with passType 0 and a picture file under
        // filesDir.
        drawWrong(lock);
        List<IntruderItem> records = records();
        assertEquals(1, records.size());
        IntruderItem item = records.get(0);
        assertEquals(app.getPackageName(), item.getPackageName());
        assertEquals("LauncherActivity", item.getActivity());
        assertEquals(0, item.getPassType());
        File pic = new File(item.getPicPath());
        assertTrue(pic.isFile());
        assertTrue(pic.getAbsolutePath().startsWith(app.getFilesDir().getAbsolutePath()));
        // The same save raises the Home badge count from 0 to 1.
        assertEquals("Home badge raised", 1, settings.getSnoopersCount());

        // A full teardown must release the camera.
        controller.pause().stop().destroy();
        assertTrue("camera freed", shadowOf(camera).isReleased());
    }

    @Test
    public void nothingIsTakenWithoutFrontCameraOrWithCaptureOff() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        settings.saveAutoRecordPic(true);
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
        // Read before any lock screen opens, so an unchanged value afterwards means neither draw
        // opened a camera.
        int opened = ShadowCamera.getLastOpenedCameraId();
        LockActivity lock = lock().get();
        drawWrong(lock);
        drawWrong(lock);
        assertEquals("the back camera is never used", opened, ShadowCamera.getLastOpenedCameraId());

        // Capture off: even with a front camera nothing opens.
        settings.saveAutoRecordPic(false);
        // The front camera is added only after capture is turned off, so the flag alone must keep
        // it closed.
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT);
        lock = lock().get();
        drawWrong(lock);
        drawWrong(lock);
        assertEquals(opened, ShadowCamera.getLastOpenedCameraId());
        assertTrue(records().isEmpty());
        // No record is stored and the badge count stays 0.
        assertEquals(0, settings.getSnoopersCount());
    }

    // ---- list, full view, deletes ----------------------------------------------------------

    @Test
    public void listOpensFullViewDeletesOneAndClearsAll() throws Exception {
        // The older timestamp is smaller; the rows below must show the newer one first.
        IntruderItem older = record(1_600_000_000_000L);
        IntruderItem newer = record(1_700_000_000_000L);
        ActivityController<IntruderSelfieActivity> controller = Robolectric.buildActivity(IntruderSelfieActivity.class).setup();
        IntruderSelfieActivity screen = controller.get();
        RecyclerView rv = screen.findViewById(R.id.recyclerBreakIn);
        // Waits for the adapter's load before counting rows.
        List<View> rows = rows(rv);
        assertEquals(2, rows.size());
        String appName = app.getString(R.string.app_name);
        // The records use this app's package, so the row shows this app's name.
        assertEquals(appName, text(rows.get(0), R.id.app_name));
        assertEquals(IntruderSelfieActivity.getDateByTime(newer.getTime()), text(rows.get(0), R.id.time));
        assertEquals(IntruderSelfieActivity.getDateByTime(older.getTime()), text(rows.get(1), R.id.time));
        Toolbar toolbar = screen.findViewById(R.id.toolbar);
        // The clean action is visible while records exist.
        assertTrue(toolbar.getMenu().findItem(R.id.action_clean).isVisible());

        // Tap: the full view with its title, still there once the screen is turned.
        rows.get(0).performClick();
        // The idle shows the dialog fragment, and recreate checks that it survives a configuration
        // change.
        shadowOf(Looper.getMainLooper()).idle();
        controller.recreate();
        screen = controller.get();
        DialogFragment dialog = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("view_intruder");
        // The title is the title_intruder_detail format filled with the app name, the time text
        // and the lock_password string.
        assertEquals(app.getString(R.string.title_intruder_detail, appName,
                IntruderSelfieActivity.getTimeByMillis(newer.getTime()), app.getString(R.string.lock_password)),
                text(dialog.requireView(), R.id.title));
        // OK dismisses the fragment; after the idle it is gone from the fragment manager.
        dialog.requireView().findViewById(R.id.dialog_ok).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(screen.getSupportFragmentManager().findFragmentByTag("view_intruder"));
        // recreate built new views, so the list and the toolbar are looked up again on the new
        // screen.
        rv = screen.findViewById(R.id.recyclerBreakIn);
        toolbar = screen.findViewById(R.id.toolbar);
        rows = rows(rv);

        // Row menu: delete the newest record, its row and its picture.
        rows.get(0).findViewById(R.id.popup_menu_more).performClick();
        ListView menu = popupList();
        // A null view at position 0 picks the first menu entry.
        menu.performItemClick(null, 0, 0);
        // The removed row, tapped before the list is laid out again, opens nothing.
        rows.get(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(screen.getSupportFragmentManager().findFragmentByTag("view_intruder"));
        // Re-read after the idle: one row is left, holding the older record.
        rows = rows(rv);
        assertEquals(1, rows.size());
        assertEquals(IntruderSelfieActivity.getDateByTime(older.getTime()), text(rows.get(0), R.id.time));
        assertEquals(1, records().size());
        // The picture file is deleted together with its record.
        assertFalse(new File(newer.getPicPath()).exists());

        // Toolbar action: everything goes, "no intruders" shows and the action hides.
        assertTrue(toolbar.getMenu().performIdentifierAction(R.id.action_clean, 0));
        rows = rows(rv);
        // The only row left is the empty-state row showing no_intruders.
        assertEquals(app.getString(R.string.no_intruders), text(rows.get(0), R.id.tv_empty));
        assertTrue(records().isEmpty());
        assertFalse(new File(older.getPicPath()).exists());
        // With no records left, the clean action hides.
        assertFalse(toolbar.getMenu().findItem(R.id.action_clean).isVisible());
    }
}
