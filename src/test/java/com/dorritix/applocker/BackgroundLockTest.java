/*
 * Robolectric tests that drive the lock flow from start to finish. setUp seeds the settings, puts
 * two packages on the locked list and grants usage access and the overlay permission. Each test
 * then starts PrivacyService, feeds foreground usage events through bringToFront, and checks the
 * service intents, overlay views, started activities and broadcasts that result. drain feeds every
 * PrivacyService start request back into the one running controller, so the code under test runs
 * rather than leaving requests queued. The watcher's static fields and the PermissionHelper device
 * outlive a single test, so they are reset or restored around each one.
 */
package com.dorritix.applocker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.dorritix.applocker.deviceutils.PermissionHelper;
import com.dorritix.applocker.deviceutils.advance.EmuiDevice;
import com.dorritix.applocker.deviceutils.advance.IDevice;
import com.dorritix.applocker.deviceutils.advance.OppoDevice;
import com.dorritix.applocker.deviceutils.advance.XiaomiDevice;
import com.dorritix.applocker.dialog.PermissionDialog;
import com.dorritix.applocker.patternlock.LockPatternUtils;
import com.dorritix.applocker.service.AppLockService;
import com.dorritix.applocker.service.GuideOverlayService;
import com.dorritix.applocker.service.JobSchedulerService;
import com.dorritix.applocker.service.PrivacyService;
import com.dorritix.applocker.service.applock.AppLockLayout;
import com.dorritix.applocker.service.watcher.DogWatcher;
import com.dorritix.applocker.utils.AppSettings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Background locking: the watcher in PrivacyService sees a locked app come to the front
 * (usage events), AppLockService covers it with the overlay or LockActivity, the passcode unlocks
 * it, relock follows the Settings choice, the job restarts the service, and the permission dialog
 * leads through the system screens and guides.
 */
@RunWith(RobolectricTestRunner.class)
public class BackgroundLockTest {
    /**
     * BANK and SYSTEM_APP go on the locked list in setUp. HOME is never installed or listed; tests
     * bring it to the front between visits so the next BANK event counts as a fresh return.
     */
    private static final String BANK = "com.example.bank";
    private static final String HOME = "com.example.launcher";
    private static final String SYSTEM_APP = "com.android.settings";

    private Application app;
    /**
     * Controller of the running PrivacyService. drain delivers intents through it, so startPrivacy
     * must run before drain or bringToFront is used.
     */
    private ServiceController<PrivacyService> privacy;
    /**
     * PermissionHelper's static device as found before the test. tearDown puts it back because the
     * Xiaomi test overwrites that field.
     */
    private IDevice device;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        device = ReflectionHelpers.getStaticField(PermissionHelper.class, "device");
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // The watcher keeps the package in front in static fields: one watcher per process.
        ReflectionHelpers.setStaticField(DogWatcher.class, "mLockedPackage", null);
        ReflectionHelpers.setStaticField(DogWatcher.class, "mAllowedPackage", null);
        // AppSettings must be initialised before any AppSettings.get() call below.
        AppSettings.init(app);
        TestApps.install(BANK, "Bank", 0);
        TestApps.install(SYSTEM_APP, "Settings", ApplicationInfo.FLAG_SYSTEM);
        AppSettings.get().saveAppsList(app, new HashSet<>(Arrays.asList(BANK, SYSTEM_APP)));
        // Stores the SHA-1 form of 1234 with length 4; typing "1234" on a lock screen must match
        // it, and any other four digits count as a failure.
        AppSettings.get().savePasscode(LockPatternUtils.stringToSha1("1234"), 4);
        AppSettings.get().setLockModeValue(1);
        setUsageAccess(true);
        ShadowSettings.setCanDrawOverlays(true);
        // Runs work that the settings writes posted to the main looper, so each test starts from a
        // settled state.
        ShadowLooper.idleMainLooper();
    }

    @After
    public void tearDown() {
        ReflectionHelpers.setStaticField(PermissionHelper.class, "device", device);
    }

    /**
     * Sets the usage-stats app op for this app's uid and package; MODE_IGNORED is how a test
     * withdraws usage access.
     */
    private void setUsageAccess(boolean granted) {
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS,
                app.getApplicationInfo().uid, app.getPackageName(),
                granted ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_IGNORED);
    }

    private void startPrivacy() {
        // Start id 1 here; drain redelivers with start id 2 to the same service instance.
        privacy = Robolectric.buildService(PrivacyService.class).create().startCommand(0, 1);
    }

    /** Hands every intent sent to PrivacyService to the running one; returns all started services. */
    private List<Intent> drain() {
        List<Intent> sent = new ArrayList<>();
        Intent intent;
        // Each started-service request is taken off the queue once. Only PrivacyService requests
        // are redelivered; others, such as the AppLockService show request, are only returned so
        // callers can read their action and extras.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            sent.add(intent);
            if (PrivacyService.class.getName().equals(intent.getComponent().getClassName())) {
                privacy.withIntent(intent).startCommand(0, 2);
            }
        }
        // Lets anything the redelivered commands posted to the main looper run before the caller
        // asserts.
        ShadowLooper.idleMainLooper();
        return sent;
    }

    /** Puts a package in front (a usage event) and lets the watcher tick once. */
    private List<Intent> bringToFront(String pkg) {
        shadowOf(app.getSystemService(UsageStatsManager.class))
                .addEvent(pkg, System.currentTimeMillis(), UsageEvents.Event.MOVE_TO_FOREGROUND);
        // 300 ms of main-looper time is given to the watcher's polling before the resulting start
        // requests are collected.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        return drain();
    }

    /**
     * True only if some sent intent has action applock.show and a PACKAGE_NAME extra equal to pkg;
     * an empty list gives false.
     */
    private static boolean showsLock(List<Intent> sent, String pkg) {
        for (Intent i : sent) {
            if ("applock.show".equals(i.getAction()) && pkg.equals(i.getStringExtra(AppLockService.PACKAGE_NAME))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Looks only at views added through PrivacyService's window manager and returns the first
     * AppLockLayout; null if no cover has been added yet.
     */
    private AppLockLayout overlay() {
        WindowManager wm = privacy.get().getSystemService(WindowManager.class);
        for (View v : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
            if (v instanceof AppLockLayout) return (AppLockLayout) v;
        }
        return null;
    }

    private void type(View root, String digits) {
        for (char c : digits.toCharArray()) {
            // Digit buttons are found by resource name, so "1234" clicks passcode_btn1 through
            // passcode_btn4. An unknown name resolves to id 0 and the click fails with a null
            // view.
            root.findViewById(getId("passcode_btn" + c)).performClick();
        }
        // Runs unlock or failure handling that the clicks posted.
        ShadowLooper.idleMainLooper();
    }

    private int getId(String name) {
        return app.getResources().getIdentifier(name, "id", app.getPackageName());
    }

    private boolean unlockedBroadcast(String pkg) {
        // Scans every broadcast sent so far, so an unlock from earlier in the same test would also
        // match.
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if ("applock.watcher.APP_UNLOCKED".equals(i.getAction()) && pkg.equals(i.getStringExtra("extra"))) return true;
        }
        return false;
    }

    private void assertWentHome() {
        // Consumes the next started activity; tests clear the queue first when earlier starts
        // could come before the home intent.
        Intent home = shadowOf(app).getNextStartedActivity();
        assertNotNull(home);
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
    }

    @Test
    public void lockedAppInFrontIsCoveredByOverlayNamingIt() {
        // Fingerprint hardware and one enrolled fingerprint are set before the service starts, so
        // the cover offers the finger option.
        ShadowFingerprintManager finger = Shadow.extract(app.getSystemService(Context.FINGERPRINT_SERVICE));
        finger.setIsHardwareDetected(true);
        finger.setDefaultFingerprints(1);
        startPrivacy();
        assertTrue(showsLock(bringToFront(BANK), BANK));
        AppLockLayout lock = overlay();
        assertNotNull(lock);
        assertEquals(View.VISIBLE, lock.getVisibility());
        assertEquals("Bank", ((TextView) lock.findViewById(R.id.tv_appname)).getText().toString());
        assertEquals(View.VISIBLE, lock.findViewById(R.id.lock_appicon).getVisibility());
        assertEquals(View.VISIBLE, lock.findViewById(R.id.passcode_lock).getVisibility());

        // Turned while showing: the rebuilt cover listens for the enrolled finger again.
        RuntimeEnvironment.setQualifiers("+land");
        // Cleared so the next started activity is the one caused by the configuration change.
        shadowOf(app).clearNextStartedActivities();
        // The new configuration is handed to the service by hand; changing qualifiers alone does
        // not call this method.
        privacy.get().onConfigurationChanged(app.getResources().getConfiguration());
        assertEquals(FingerPrintActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // One child under finger_parent shows the rebuilt cover has its fingerprint view again.
        assertEquals(1, ((ViewGroup) lock.findViewById(R.id.finger_parent)).getChildCount());

        // Without the overlay permission the lock opens as LockActivity for that package.
        ShadowSettings.setCanDrawOverlays(false);
        // HOME in between makes BANK's next event a fresh return rather than the same app staying
        // in front.
        bringToFront(HOME);
        shadowOf(app).clearNextStartedActivities();
        bringToFront(BANK);
        Intent activity = shadowOf(app).getNextStartedActivity();
        assertEquals(LockActivity.class.getName(), activity.getComponent().getClassName());
        assertEquals("applock.show", activity.getAction());
        assertEquals(BANK, activity.getStringExtra(AppLockService.PACKAGE_NAME));
    }

    @Test
    public void noLockWithoutUsageAccessForUnlistedAppsOrWhenDisabled() {
        // Access is withdrawn before the service starts, so the first BANK event finds no usage
        // access.
        setUsageAccess(false);
        startPrivacy();
        assertFalse(showsLock(bringToFront(BANK), BANK));
        // Granting usage access reaches the running watcher, which then sees the app in front.
        setUsageAccess(true);
        assertTrue(showsLock(drain(), BANK));

        assertFalse(showsLock(bringToFront("com.example.notes"), "com.example.notes"));
        // The cover added for BANK is still attached but hidden once an unlisted app is in front.
        assertEquals(View.GONE, overlay().getVisibility());

        // A system app is locked through LockActivity even when overlays are permitted.
        shadowOf(app).clearNextStartedActivities();
        bringToFront(SYSTEM_APP);
        Intent activity = shadowOf(app).getNextStartedActivity();
        assertEquals(LockActivity.class.getName(), activity.getComponent().getClassName());
        assertEquals(SYSTEM_APP, activity.getStringExtra(AppLockService.PACKAGE_NAME));

        AppSettings.get().setEnable(app, false);
        // Lets the disable reach the watcher before the next events.
        ShadowLooper.idleMainLooper();
        bringToFront(HOME);
        assertFalse(showsLock(bringToFront(BANK), BANK));
    }

    @Test
    public void rightPasscodeUnlocksWhileExitOrFourFailuresGoHome() {
        // Pattern cells 0, 1, 2, 5 and the number 2580 are stored; 2580 is typed later as the
        // secret number on the forgot screen.
        AppSettings.get().savePattern(PatternInput.sha1(0, 1, 2, 5));
        AppSettings.get().saveLucky("2580");
        startPrivacy();
        bringToFront(BANK);
        AppLockLayout lock = overlay();
        // Matches the passcode stored in setUp, so the cover hides and the unlock broadcast names
        // BANK.
        type(lock, "1234");
        assertEquals(View.GONE, lock.getVisibility());
        assertTrue(unlockedBroadcast(BANK));
        // The app stays open while it stays in front, and this app itself is never locked.
        assertFalse(showsLock(bringToFront(BANK), BANK));
        assertFalse(showsLock(bringToFront(app.getPackageName()), app.getPackageName()));

        bringToFront(HOME);
        assertTrue(showsLock(bringToFront(BANK), BANK));
        // The same AppLockLayout object is shown again, so later steps keep using the lock
        // reference.
        assertEquals(View.VISIBLE, lock.getVisibility());
        shadowOf(app).clearNextStartedActivities();
        // Three wrong entries, each followed by a long press on clear. Neither goes home nor hides
        // the cover, which puts the home jump at the fourth failure.
        for (int attempt = 1; attempt <= 3; attempt++) {
            type(lock, "9999");
            lock.findViewById(R.id.passcode_btn_clear).performLongClick();
        }
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(View.VISIBLE, lock.getVisibility());
        // Fourth wrong entry: home is started and the cover hides.
        type(lock, "9999");
        assertWentHome();
        assertEquals(View.GONE, lock.getVisibility());

        bringToFront(HOME);
        bringToFront(BANK);
        // The exit button alone, with no digits typed, sends the user home.
        lock.findViewById(R.id.lock_exit).performClick();
        assertWentHome();
        assertEquals(View.GONE, lock.getVisibility());

        // Forgot on the cover opens this app's lock at the secret number, which leads to reset.
        bringToFront(HOME);
        bringToFront(BANK);
        lock.findViewById(R.id.bt_forgot).performClick();
        // The activity is built from the intent the forgot button started, so it receives the same
        // extras.
        LockActivity forgot = Robolectric.buildActivity(LockActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        assertEquals(View.VISIBLE, forgot.findViewById(R.id.ll_forget).getVisibility());
        ((EditText) forgot.findViewById(R.id.et_secret_num_an)).setText("2580");
        forgot.findViewById(R.id.bt_secret_num).performClick();
        // Reset is started for a result, so it is read from the activity's own queue rather than
        // the application's.
        assertEquals(ResetActivity.class.getName(),
                shadowOf(forgot).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void relockFollowsTheChoiceMadeInSettings() {
        // The default relock mode is in force here because setUp sets no relock type.
        startPrivacy();
        // Default: every return to the front locks again.
        bringToFront(BANK);
        type(overlay(), "1234");
        bringToFront(HOME);
        assertTrue(showsLock(bringToFront(BANK), BANK));
        type(overlay(), "1234");

        // Screen off: the unlocked app stays open until the screen goes off.
        AppSettings.get().setRelockType(app, 1, -1L);
        ShadowLooper.idleMainLooper();
        bringToFront(HOME);
        bringToFront(BANK);
        type(overlay(), "1234");
        bringToFront(HOME);
        assertFalse(showsLock(bringToFront(BANK), BANK));
        // Screen off and then on, each followed by idling, so the watcher handles both broadcasts
        // before BANK returns.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        ShadowLooper.idleMainLooper();
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        ShadowLooper.idleMainLooper();
        assertTrue(showsLock(bringToFront(BANK), BANK));
        type(overlay(), "1234");

        // Delay: the app stays open until the delay has passed.
        AppSettings.get().setRelockType(app, 2, 5000L);
        ShadowLooper.idleMainLooper();
        bringToFront(HOME);
        bringToFront(BANK);
        type(overlay(), "1234");
        bringToFront(HOME);
        assertFalse(showsLock(bringToFront(BANK), BANK));
        bringToFront(HOME);
        // Advances the main looper past the 5000 ms delay with HOME in front; drain then takes
        // whatever that time produced, so the next BANK event is seen on its own.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        drain();
        assertTrue(showsLock(bringToFront(BANK), BANK));
    }

    @Test
    public void disablingOnHomeStopsServicesAndTheJobStartsThemAgain() throws Exception {
        startPrivacy();
        // Starting PrivacyService has scheduled job id 1, handled by JobSchedulerService.
        JobInfo job = app.getSystemService(JobScheduler.class).getPendingJob(1);
        assertEquals(JobSchedulerService.class.getName(), job.getService().getClassName());
        assertTrue(job.isPeriodic());
        // A persisted job is refused by the system unless the app holds the boot permission.
        assertTrue(job.isPersisted());
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
        assertTrue(Arrays.asList(info.requestedPermissions).contains(Manifest.permission.RECEIVE_BOOT_COMPLETED));

        // drain consumes the service starts HomeActivity made on setup, so the stopped-service
        // check below is not confused by them.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        drain();
        // On the enabled state left by setUp, the button turns locking off and stops
        // PrivacyService.
        home.findViewById(R.id.btn_activate).performClick();
        assertFalse(AppSettings.get().isEnable());
        assertEquals(PrivacyService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        ShadowLooper.idleMainLooper();
        // Destroying the controller runs the service's teardown; no start request may follow it.
        privacy.destroy();
        // The watcher heard of the switch, so the service does not start itself again.
        assertNull(shadowOf(app).getNextStartedService());

        JobSchedulerService jobService = Robolectric.buildService(JobSchedulerService.class).create().get();
        // A null JobParameters is passed; the job reports no further work and starts
        // PrivacyService.
        assertFalse(jobService.onStartJob(null));
        assertEquals(PrivacyService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // Activate again: the new watcher covers a locked app; the destroyed one polls no more.
        home.findViewById(R.id.btn_activate).performClick();
        // A new controller replaces the field, so drain now delivers only to the new service
        // instance.
        startPrivacy();
        assertTrue(showsLock(bringToFront(BANK), BANK));
        assertEquals(View.VISIBLE, overlay().getVisibility());
    }

    @Test
    public void permissionDialogOpensScreensWithGuidesAndMarksGrantedRows() {
        // Both permissions are missing before HomeActivity is built, so the permission dialog is
        // shown on setup and the activate button stays disabled.
        setUsageAccess(false);
        ShadowSettings.setCanDrawOverlays(false);
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof PermissionDialog && dialog.isShowing());
        assertFalse(controller.get().findViewById(R.id.btn_activate).isEnabled());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.ll_usage).getVisibility());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.ll_overdraw).getVisibility());
        // On the default device the autostart row is hidden; only the usage and overlay rows show.
        assertEquals(View.GONE, dialog.findViewById(R.id.ll_autoRun).getVisibility());

        SwitchCompat usage = dialog.findViewById(R.id.sc_app_usage);
        SwitchCompat overdraw = dialog.findViewById(R.id.sc_overdraw);
        shadowOf(app).clearNextStartedActivities();
        // Checking the switch opens the usage access screen at once; the guide activity follows
        // after 200 ms of main-looper time.
        usage.setChecked(true);
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        Intent guide = shadowOf(app).getNextStartedActivity();
        assertEquals(GuideActivity.class.getName(), guide.getComponent().getClassName());
        // overlay_id carries the guide layout; 0 is the default used if the extra were absent.
        assertEquals(R.layout.service_usage_guide, guide.getIntExtra("overlay_id", 0));
        GuideActivity guideActivity = Robolectric.buildActivity(GuideActivity.class, guide).setup().get();
        // Tapping the guide content finishes the guide.
        guideActivity.findViewById(R.id.content).performClick();
        assertTrue(guideActivity.isFinishing());

        // Back from the settings screen with usage access granted: only that row is marked.
        setUsageAccess(true);
        // Pause and resume make the dialog check the permissions again.
        controller.pause().resume();
        assertTrue(usage.isChecked());
        // A granted row is checked and disabled so it cannot be switched off again.
        assertFalse(usage.isEnabled());
        assertFalse(overdraw.isChecked());

        overdraw.setChecked(true);
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(app).getNextStartedActivity().getAction());
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        guide = shadowOf(app).getNextStartedActivity();
        // The overlay guide uses the text-guide layout, whose text is set to the
        // drawing-over-other-apps string.
        assertEquals(R.layout.activity_permission_text_guide, guide.getIntExtra("overlay_id", 0));
        guideActivity = Robolectric.buildActivity(GuideActivity.class, guide).setup().get();
        assertEquals(app.getString(R.string.guide_drawing_over_other_apps),
                ((TextView) guideActivity.findViewById(R.id.tv_guide)).getText().toString());

        ShadowSettings.setCanDrawOverlays(true);
        controller.pause().resume();
        // With both permissions granted, resuming dismisses the dialog and starts PrivacyService.
        assertFalse(dialog.isShowing());
        assertEquals(PrivacyService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // On an EMUI device the standard overlay screen opens from a context that is no activity.
        shadowOf(app).clearNextStartedActivities();
        new EmuiDevice().handleOverlay(app);
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void xiaomiAndOppoOpenTheirAutostartScreensWithTheListGuide() throws Exception {
        // Replaces the static device for this test; tearDown restores the original.
        ReflectionHelpers.setStaticField(PermissionHelper.class, "device", new XiaomiDevice());
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        PermissionDialog dialog = (PermissionDialog) ShadowDialog.getLatestDialog();
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.ll_autoRun).getVisibility());
        // On this device the autostart row is shown and the usage row is hidden.
        assertEquals(View.GONE, dialog.findViewById(R.id.ll_usage).getVisibility());
        shadowOf(app).clearNextStartedActivities();
        ((SwitchCompat) dialog.findViewById(R.id.sc_auto_run)).setChecked(true);
        assertEquals(new ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"),
                shadowOf(app).getNextStartedActivity().getComponent());

        // Overlays are permitted, so the list guide is drawn over the maker's screen.
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        // The guide for the maker's screen arrives as a start request for GuideOverlayService, not
        // as an activity.
        Intent guide = shadowOf(app).getNextStartedService();
        assertEquals(GuideOverlayService.class.getName(), guide.getComponent().getClassName());
        ServiceController<GuideOverlayService> overlay =
                Robolectric.buildService(GuideOverlayService.class, guide).create().startCommand(0, 1);
        ShadowWindowManagerImpl windows = Shadow.extract(overlay.get().getSystemService(WindowManager.class));
        // Window count with the first guide shown; the second start command must leave it
        // unchanged.
        int shown = windows.getViews().size();
        // A second request replaces the guide that is still shown.
        overlay.startCommand(0, 2);
        List<View> views = windows.getViews();
        assertEquals(shown, views.size());
        // The most recently added view is the current guide; its got-it button stops the service.
        views.get(views.size() - 1).findViewById(R.id.tv_got_it).performClick();
        assertTrue(shadowOf(overlay.get()).isStoppedBySelf());
        // refresh rereads the state, so the autostart switch now shows checked.
        dialog.refresh();
        assertTrue(((SwitchCompat) dialog.findViewById(R.id.sc_auto_run)).isChecked());
        assertTrue(new OppoDevice().hasAutoRun(home));

        // A missing screen falls back to the maker's older one; with none, autorun reports failure.
        shadowOf(app).checkActivities(true);
        // Neither autostart screen resolves yet, so handleAutorun returns false.
        assertFalse(new OppoDevice().handleAutorun(app));
        ComponentName older = new ComponentName("com.oppo.safe", "com.oppo.safe.permission.startup.StartupAppListActivity");
        TestApps.install(older.getPackageName(), "Safe", ApplicationInfo.FLAG_SYSTEM);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(older);
        // Installing the package and registering the activity with a VIEW filter makes the older
        // screen resolvable.
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(older, new IntentFilter(Intent.ACTION_VIEW));
        shadowOf(app).clearNextStartedActivities();
        // The fallback now starts, and the started component is the older screen itself.
        assertTrue(new OppoDevice().handleAutorun(app));
        assertEquals(older, shadowOf(app).getNextStartedActivity().getComponent());
    }
}
