/*
 * Robolectric tests that drive HomeActivity, AppLockActivity, NewAppAddedActivity, FaqActivity
 * with its About dialog, PrivacyActivity and RecommendedActivity through real clicks. They check
 * the intents, services and dialogs that start, and the values stored in AppSettings. setUp
 * initialises the AppSettings singleton on the test application and makes paused AsyncTasks run on
 * the calling thread, so their results are posted to the main looper, which idle() then drains.
 * setPermissions fakes the overlay and usage-stats grants, and installLauncherApp registers a
 * launcher ResolveInfo with the shadow package manager. The row and list helpers force a fixed
 * layout before reading children, because RecyclerView and ListView create no child views until
 * they are laid out.
 */
package com.dorritix.applocker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.dorritix.applocker.dialog.AboutDialog;
import com.dorritix.applocker.dialog.PermissionDialog;
import com.dorritix.applocker.service.AppInstallReceiver;
import com.dorritix.applocker.service.PrivacyService;
import com.dorritix.applocker.utils.AppSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSettings;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/**
 * Home, locked apps, new-app prompt, FAQ/about/privacy/rating and the recommended-apps step of
 * setup, driven through the app's screens.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    /**
     * The test application, shared by every helper to reach the shadows of the package manager,
     * the app ops and the started intents and services.
     */
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // AppSettings.get() everywhere else returns the singleton set up here, so this must run
        // before any activity is built.
        AppSettings.init(app);
        // Load tasks run on the calling thread; results post to the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /**
     * Covers the permission gate, the activate toggle, the intruder badge and the entries that
     * open other screens, all on one HomeActivity instance that is paused and resumed between
     * steps.
     */
    @Test
    public void homeTogglesLockShowsBadgeOpensScreensAndWaitsForPermissions() {
        // Overlay and usage access are both denied, so Home shows PermissionDialog during setup
        // and keeps the activate button disabled.
        setPermissions(false);
        ActivityController<HomeActivity> c = Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity home = c.get();
        Button activate = home.findViewById(R.id.btn_activate);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof PermissionDialog && dialog.isShowing());
        assertFalse(activate.isEnabled());

        // Granted in the settings screens, then back to Home: the dialog closes, activation opens.
        setPermissions(true);
        // Earlier starts are cleared first, so the service read below can only come from this
        // resume.
        shadowOf(app).clearStartedServices();
        // Pausing and then resuming stands in for returning from the system settings screens, and
        // Home checks the permissions again on resume.
        c.pause().resume();
        assertFalse(dialog.isShowing());
        assertTrue(activate.isEnabled());
        assertEquals(PrivacyService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());

        // Enabled by default: the button offers to deactivate, the icon shows locked.
        assertEquals("Deactivate", activate.getText().toString());
        // Each click flips the stored enable flag and the button text. Enabled shows "Deactivate";
        // one click stores false and shows "Activate", and a second click restores both.
        activate.performClick();
        assertFalse(AppSettings.get().isEnable());
        assertEquals("Activate", activate.getText().toString());
        // assertLook compares the resource ids the drawables were created from. While disabled,
        // the unlocked icon sits on the bg_home_locked background; while enabled, the locked icon
        // sits on bg_home_unlocked.
        assertLook(home, R.drawable.unlocked, R.drawable.bg_home_locked);
        activate.performClick();
        assertTrue(AppSettings.get().isEnable());
        assertEquals("Deactivate", activate.getText().toString());
        assertLook(home, R.drawable.locked, R.drawable.bg_home_unlocked);

        // Intruder badge: the stored count, hidden at zero.
        TextView badge = home.findViewById(R.id.iv_count_flag);
        assertEquals(View.INVISIBLE, badge.getVisibility());
        // Two stored intrusions raise the count to 2, and the badge only reads it on the next
        // resume.
        AppSettings.get().saveNewSnooper();
        AppSettings.get().saveNewSnooper();
        c.pause().resume();
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals("2", badge.getText().toString());
        // Clearing brings the count back to zero, and the badge hides again after a resume.
        AppSettings.get().clearSnoopers();
        c.pause().resume();
        assertEquals(View.INVISIBLE, badge.getVisibility());

        // Entries open their screens; on this API level cleaning is hidden and rating shown.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Cleared so that each assertOpens reads the intent started by its own click, not one left
        // over from setup.
        shadowOf(app).clearNextStartedActivities();
        assertOpens(home, R.id.ll_applock, AppLockActivity.class);
        assertOpens(home, R.id.ll_setting, SettingsActivity.class);
        assertOpens(home, R.id.ll_theme, ThemesActivity.class);
        assertOpens(home, R.id.fl_intruders, IntruderSelfieActivity.class);
        assertOpens(home, R.id.iv_help, FaqActivity.class);
        assertEquals(View.GONE, home.findViewById(R.id.ll_clean).getVisibility());
        assertEquals(View.VISIBLE, home.findViewById(R.id.ll_liked).getVisibility());
        home.findViewById(R.id.ll_liked).performClick();
        // Only the action is checked here; the rating target itself is checked in
        // faqAboutPrivacyAndRating.
        assertEquals(Intent.ACTION_VIEW, shadowOf(app).getNextStartedActivity().getAction());
    }

    /**
     * Covers the load, the sort order, the search filter, saving and broadcasting a toggle, and
     * the usage-access prompt on the locked-apps screen.
     */
    @Test
    public void lockedAppsListSortsFiltersAndSavesToggles() throws Exception {
        setPermissions(true);
        // Loaded after the list is up, with no icon found for any row: the list is still told.
        List<Runnable> loads = new ArrayList<>();
        // The load bodies are collected instead of run, so the activity finishes setup while its
        // load is still pending; running them afterwards exercises the late-load path.
        ShadowPausedAsyncTask.overrideExecutor(loads::add);
        RecyclerView.Adapter<?> early = ((RecyclerView) Robolectric.buildActivity(AppLockActivity.class)
                .setup().get().findViewById(R.id.recycler_apps)).getAdapter();
        boolean[] told = {false};
        // The observer is registered after setup but before the loads run, so onChanged can only
        // be set by the late load's notification.
        early.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                told[0] = true;
            }
        });
        loads.forEach(Runnable::run);
        idle();
        // No launcher apps are installed yet, so only the "Recent Apps" row remains, giving a
        // count of 1.
        assertEquals(1, early.getItemCount());
        assertTrue(told[0]);
        // Back to running AsyncTasks on the calling thread for the rest of the test.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);

        installLauncherApp("com.example.camera", "Camera");
        installLauncherApp("com.example.alpha", "alpha");
        installLauncherApp("com.example.zeta", "Zeta Notes");
        // Zeta is saved as locked before the activity loads, so its row starts checked and sorts
        // first.
        AppSettings.get().saveAppsList(app, new HashSet<>(Arrays.asList("com.example.zeta")));

        AppLockActivity activity = Robolectric.buildActivity(AppLockActivity.class).setup().get();
        idle();
        RecyclerView rv = activity.findViewById(R.id.recycler_apps);
        assertEquals(View.GONE, activity.findViewById(R.id.progress).getVisibility());
        // Checked first, then by name; this app itself is left out, "Recent Apps" is always there.
        assertEquals(Arrays.asList("Zeta Notes", "alpha", "Camera", "Recent Apps"), rowNames(rv));
        assertTrue(checkBox(rv, "Zeta Notes").isChecked());

        // Search through the toolbar's search view: case-insensitive, empty shows everything.
        MenuItem item = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search);
        item.expandActionView();
        SearchView search = (SearchView) item.getActionView();
        // "cAM" matches only "Camera", which shows that case is ignored; false means the query is
        // not submitted, so only the filter runs.
        search.setQuery("cAM", false);
        // Filtering finishes asynchronously, so the row count is polled until it reaches 1.
        waitForRows(rv, 1);
        assertEquals(Arrays.asList("Camera"), rowNames(rv));
        search.setQuery("", false);
        // Four rows: the three installed apps plus "Recent Apps".
        waitForRows(rv, 4);
        assertEquals(Arrays.asList("Zeta Notes", "alpha", "Camera", "Recent Apps"), rowNames(rv));

        // Toggling a row saves the set and broadcasts it.
        row(rv, "Camera").performClick();
        // Camera is added to the saved set next to zeta; a set comparison ignores the stored
        // order.
        assertEquals(new HashSet<>(Arrays.asList("com.example.zeta", "com.example.camera")),
                new HashSet<>(AppSettings.get().getAppsList()));
        // reduce keeps the last matching broadcast, which is the one this toggle sent.
        Intent sent = shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> "applock.watcher.APPLIST_UPDATED".equals(i.getAction())).reduce((a, b) -> b).get();
        // The extra is read as a serializable List of package names.
        assertTrue(((List<?>) sent.getSerializableExtra("extra")).contains("com.example.camera"));

        // Without usage access the toggle asks for it and keeps the row as it was.
        setUsageAccess(false);
        // With usage access now denied, the tap must not change the row.
        row(rv, "alpha").performClick();
        // A fresh layout rebinds the row, so the checkbox shows the state the adapter holds now.
        layout(rv);
        assertFalse(checkBox(rv, "alpha").isChecked());
        assertFalse(AppSettings.get().getAppsList().contains("com.example.alpha"));
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(ask.isShowing());
        // Cleared so that the next started activity is the one launched by the dialog's positive
        // button.
        shadowOf(app).clearNextStartedActivities();
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets anything the click posted to the main looper run before the started intent is read.
        idle();
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        // Once granted, the waiting row takes the new state.
        setUsageAccess(true);
        // No further click is made, so the save can only come from work queued on the main looper;
        // idle runs it for 50 ms of looper time.
        idle();
        assertTrue(AppSettings.get().getAppsList().contains("com.example.alpha"));
    }

    /**
     * Covers AppInstallReceiver's decision to open NewAppAddedActivity, the "No" and "OK" answers,
     * and the three cases that open nothing.
     */
    @Test
    public void newAppPromptOpensOnlyForFreshUnlockedInstallsWithSettingOn() {
        setPermissions(true);
        // The app is installed first so that the label "Fresh App" can be resolved for the
        // prompt's notice.
        installLauncherApp("com.example.fresh", "Fresh App");
        shadowOf(app).clearNextStartedActivities();

        // false marks a first install rather than an update, which is the only case here that
        // opens the prompt.
        sendPackageAdded("com.example.fresh", false);
        Intent prompt = shadowOf(app).getNextStartedActivity();
        assertEquals(NewAppAddedActivity.class.getName(), prompt.getComponent().getClassName());
        assertEquals("com.example.fresh", prompt.getStringExtra("intent_extra_package"));

        // "No" leaves the locked set alone.
        NewAppAddedActivity no = Robolectric.buildActivity(NewAppAddedActivity.class, prompt).setup().get();
        // The notice is the app's label, one space, then the app_added_notice string.
        assertEquals("Fresh App " + app.getString(R.string.app_added_notice),
                ((TextView) no.findViewById(R.id.tv_notice)).getText().toString());
        no.findViewById(R.id.tv_no).performClick();
        assertTrue(no.isFinishing());
        // After "No" the saved set stays empty.
        assertTrue(AppSettings.get().getAppsList().isEmpty());

        // "OK" adds it.
        NewAppAddedActivity ok = Robolectric.buildActivity(NewAppAddedActivity.class, prompt).setup().get();
        ok.findViewById(R.id.tv_ok).performClick();
        assertTrue(ok.isFinishing());
        // After "OK" the saved set holds exactly this one package.
        assertEquals(Arrays.asList("com.example.fresh"), AppSettings.get().getAppsList());

        // Already locked, an update, or the setting off: nothing opens.
        sendPackageAdded("com.example.fresh", false);
        // A second app is needed because "fresh" is already locked by the "OK" step.
        installLauncherApp("com.example.other", "Other");
        sendPackageAdded("com.example.other", true);
        // A separate AppSettings instance writes the new-app flag off; the next broadcast is an
        // unlocked first install, so only this flag keeps it from opening the prompt.
        new AppSettings(app).setNewApp(false);
        sendPackageAdded("com.example.other", false);
        // The earlier prompt was already taken from the queue, so any intent here would have come
        // from one of these three broadcasts.
        assertNull(shadowOf(app).getNextStartedActivity());

        // Home's notifications entry opens the kept-notifications screen.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Clears whatever Home's setup started, so assertOpens sees only the intent from the
        // click.
        shadowOf(app).clearNextStartedActivities();
        assertOpens(home, R.id.ll_notifcations, NotificationsPendingActivity.class);
    }

    /**
     * Covers FAQ answer toggling, the About dialog's three entries, the privacy screen and the
     * start-up rating dialog, with and without a store app that can handle market links.
     */
    @Test
    public void faqAboutPrivacyAndRating() {
        setPermissions(true);
        FaqActivity faq = Robolectric.buildActivity(FaqActivity.class).setup().get();
        ListView list = faq.findViewById(R.id.listview);
        assertEquals(faq.getString(R.string.title_faq), ((TextView) faq.findViewById(R.id.tv_title)).getText().toString());
        // Opening row 1 and then row 3 leaves only row 3 open, so one answer is shown at a time;
        // tapping row 3 again closes it.
        clickFaq(list, 1);
        assertEquals(Arrays.asList(1), openAnswers(list));
        clickFaq(list, 3);
        assertEquals(Arrays.asList(3), openAnswers(list));
        clickFaq(list, 3);
        assertTrue(openAnswers(list).isEmpty());

        // About: rate opens the store, feedback a mail, privacy the policy screen.
        shadowOf(app).clearNextStartedActivities();
        // Each about() call shows a new AboutDialog, clicks one entry and returns the intent it
        // started.
        Intent store = about(faq, R.id.ll_rate);
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // No store app installed: the web page.
        assertEquals("https://play.google.com/store/apps/details?id=" + app.getPackageName(), store.getDataString());
        Intent mail = about(faq, R.id.ll_feedback);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        assertEquals(app.getString(R.string.app_name), mail.getStringExtra(Intent.EXTRA_SUBJECT));
        Intent privacy = about(faq, R.id.tv_privacy);
        assertEquals(PrivacyActivity.class.getName(), privacy.getComponent().getClassName());

        PrivacyActivity policy = Robolectric.buildActivity(PrivacyActivity.class, privacy).setup().get();
        assertEquals(policy.getString(R.string.title_privacy), ((TextView) policy.findViewById(R.id.tv_title)).getText().toString());
        ArrayList<View> shown = new ArrayList<>();
        // findViewsWithText collects every view whose text contains the policy string; exactly one
        // must show it.
        policy.getWindow().getDecorView().findViewsWithText(shown, policy.getString(R.string.privacy_policy), View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, shown.size());

        // With a store app, the rating goes to its market page.
        Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + app.getPackageName()));
        // A null ApplicationInfo is enough for resolution. Once something resolves the market
        // intent, rating uses the market URI instead of the web page.
        addActivity(market, "com.android.vending", "Play Store", null);

        // Rating at start: closing without an answer asks again; Rate opens the store and ends it.
        Robolectric.buildActivity(HomeActivity.class).setup();
        // Launching Home shows the rating AlertDialog because no answer has been stored yet.
        AlertDialog rate = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(rate.isShowing());
        // A cancel stores no answer, so the next Home shows a new dialog instead of reusing this
        // one.
        rate.cancel();
        Robolectric.buildActivity(HomeActivity.class).setup();
        AlertDialog again = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(again != rate && again.isShowing());
        shadowOf(app).clearNextStartedActivities();
        // The positive button is the Rate action; idle lets the start it posts run.
        again.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Only the Uri data is compared, which is the market URI registered above.
        assertEquals(market.getData(), shadowOf(app).getNextStartedActivity().getData());
        Robolectric.buildActivity(HomeActivity.class).setup();
        // After Rate, a new Home shows no new dialog, so the latest dialog is still the one just
        // answered.
        assertSame(again, ShadowDialog.getLatestDialog());
    }

    /**
     * Covers RecommendedActivity's list of known apps, the check-all switch, single-row toggles
     * and both outcomes of Finish.
     */
    @Test
    public void recommendedAppsListedCheckedAndFinishSaves() {
        // Permissions start denied so that the first Finish goes down the permission-dialog path.
        setPermissions(false);
        installLauncherApp("com.whatsapp", "WhatsApp");
        installLauncherApp("com.instagram.android", "Instagram");
        // Notes is installed as a control; the assertion below shows it is not listed.
        installLauncherApp("com.example.notes", "Notes");

        ActivityController<RecommendedActivity> c = Robolectric.buildActivity(RecommendedActivity.class).setup();
        RecommendedActivity activity = c.get();
        idle();
        RecyclerView rv = activity.findViewById(R.id.recycler_app_recommended);
        // A set comparison is used because the row order is not checked; both recommended rows
        // start checked.
        assertEquals(new HashSet<>(Arrays.asList("WhatsApp", "Instagram")), new HashSet<>(rowNames(rv)));
        assertTrue(checkBox(rv, "WhatsApp").isChecked() && checkBox(rv, "Instagram").isChecked());

        // The check-all switch clears and sets every row; a row tap toggles that row.
        SwitchCompat all = activity.findViewById(R.id.sc_check_none);
        // All rows start checked, so the first click clears every row and the second sets them all
        // again.
        all.performClick();
        // A fresh layout rebinds the rows so the checkboxes show the adapter's current state.
        layout(rv);
        assertFalse(checkBox(rv, "WhatsApp").isChecked() || checkBox(rv, "Instagram").isChecked());
        all.performClick();
        layout(rv);
        assertTrue(checkBox(rv, "WhatsApp").isChecked() && checkBox(rv, "Instagram").isChecked());
        row(rv, "Instagram").performClick();
        layout(rv);
        assertFalse(checkBox(rv, "Instagram").isChecked());

        // Permissions missing: Finish saves the choice and shows the permission dialog.
        activity.findViewById(R.id.bt_finish).performClick();
        idle();
        // Instagram was unchecked by the row tap, so only WhatsApp is saved.
        assertEquals(Arrays.asList("com.whatsapp"), AppSettings.get().getAppsList());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof PermissionDialog && dialog.isShowing());
        // The screen stays open while the permission dialog is up.
        assertFalse(activity.isFinishing());

        // All granted: Finish starts the privacy service and opens Home.
        dialog.dismiss();
        setPermissions(true);
        shadowOf(app).clearStartedServices();
        shadowOf(app).clearNextStartedActivities();
        // No idle is needed, so the service start and the Home launch are recorded within the
        // click itself.
        activity.findViewById(R.id.bt_finish).performClick();
        assertEquals(PrivacyService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(HomeActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    /**
     * Sets together both grants the app checks: drawing overlays through ShadowSettings and usage
     * access through the app op.
     */
    private void setPermissions(boolean granted) {
        ShadowSettings.setCanDrawOverlays(granted);
        setUsageAccess(granted);
    }

    /**
     * Usage access is the GET_USAGE_STATS app op for this app's uid and package; MODE_IGNORED is
     * used for the denied case.
     */
    private void setUsageAccess(boolean granted) {
        AppOpsManager ops = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(ops).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, app.getApplicationInfo().uid,
                app.getPackageName(), granted ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_IGNORED);
    }

    /**
     * Installs through TestApps.install, gives the app a plain ColorDrawable icon so icon loading
     * finds one, and registers a MAIN/LAUNCHER activity so launcher queries list it under the
     * label.
     */
    private void installLauncherApp(String pkg, String label) {
        ApplicationInfo ai = TestApps.install(pkg, label, 0);
        shadowOf(app.getPackageManager()).setApplicationIcon(pkg, new ColorDrawable());
        addActivity(new Intent(Intent.ACTION_MAIN, null).addCategory(Intent.CATEGORY_LAUNCHER), pkg, label, ai);
    }

    /**
     * Builds a ResolveInfo whose activity is named pkg + ".MainActivity" and carries the label as
     * nonLocalizedLabel, so the label is read without resources; ai may be null, as in the store
     * entry.
     */
    private void addActivity(Intent intent, String pkg, String label, ApplicationInfo ai) {
        ResolveInfo ri = new ResolveInfo();
        ri.activityInfo = new ActivityInfo();
        ri.activityInfo.packageName = pkg;
        ri.activityInfo.name = pkg + ".MainActivity";
        ri.activityInfo.nonLocalizedLabel = label;
        ri.activityInfo.applicationInfo = ai;
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(intent, ri);
    }

    /** To the receiver the manifest registers (Robolectric's filter drops the "package" scheme). */
    private void sendPackageAdded(String pkg, boolean replacing) {
        // The package name is carried as the "package:" data Uri, the way a real package broadcast
        // arrives.
        Intent intent = new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + pkg));
        intent.putExtra(Intent.EXTRA_REPLACING, replacing);
        // Scans every registered receiver; the last one whose filter has PACKAGE_ADDED is kept,
        // and the assertion requires it to be AppInstallReceiver.
        BroadcastReceiver receiver = null;
        for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers()) {
            if (w.intentFilter.hasAction(Intent.ACTION_PACKAGE_ADDED)) receiver = w.broadcastReceiver;
        }
        assertTrue(receiver instanceof AppInstallReceiver);
        // onReceive is called directly, so the filter's data-scheme matching is skipped; idle then
        // runs whatever the receiver posted.
        receiver.onReceive(app, intent);
        idle();
    }

    private static void idle() {
        // idleFor moves the paused looper's clock 50 ms forward, so posts delayed up to 50 ms also
        // run, not only those already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    private void assertOpens(HomeActivity home, int id, Class<?> screen) {
        home.findViewById(id).performClick();
        Intent started = shadowOf(app).getNextStartedActivity();
        // The expected component is this app's package plus the screen class.
        assertEquals(new ComponentName(app, screen), started.getComponent());
    }

    private static void assertLook(HomeActivity home, int icon, int background) {
        assertEquals(icon, shadowOf(((ImageView) home.findViewById(R.id.im_active_icon)).getDrawable()).getCreatedFromResId());
        assertEquals(background, shadowOf(home.findViewById(R.id.ll_content).getBackground()).getCreatedFromResId());
    }

    /** Clicks an entry of a new About dialog; it closes and its target opens. */
    private Intent about(FaqActivity faq, int id) {
        // A new dialog is made on each call, because clicking an entry closes the previous one.
        AboutDialog about = new AboutDialog(faq);
        about.show();
        about.findViewById(id).performClick();
        assertFalse(about.isShowing());
        return shadowOf(app).getNextStartedActivity();
    }

    private static void layout(View v) {
        // An exact 1080x1920 size; only during layout do RecyclerView and ListView create child
        // views, and only for the rows that fit on screen.
        v.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 1080, 1920);
    }

    /** Filtering runs on the filter's own thread. */
    private static void waitForRows(RecyclerView rv, int count) throws InterruptedException {
        // Up to 300 tries of 10 ms, about 3 s; it stops early once the count matches. There is no
        // assertion on timeout, so the caller's row check fails instead.
        for (int i = 0; i < 300 && rv.getAdapter().getItemCount() != count; i++) {
            Thread.sleep(10);
            idle();
        }
        layout(rv);
    }

    private static List<String> rowNames(RecyclerView rv) {
        layout(rv);
        List<String> names = new ArrayList<>();
        // Reads only the laid-out children, so it returns the visible rows in screen order.
        for (int i = 0; i < rv.getChildCount(); i++) {
            names.add(((TextView) rv.getChildAt(i).findViewById(R.id.tv_appName)).getText().toString());
        }
        return names;
    }

    private static View row(RecyclerView rv, String name) {
        layout(rv);
        for (int i = 0; i < rv.getChildCount(); i++) {
            View row = rv.getChildAt(i);
            if (name.equals(((TextView) row.findViewById(R.id.tv_appName)).getText().toString())) return row;
        }
        // Fails the test when no visible row has that label.
        throw new AssertionError("no row " + name);
    }

    private static AppCompatCheckBox checkBox(RecyclerView rv, String name) {
        // R.id.sc is the row's checkbox.
        return row(rv, name).findViewById(R.id.sc);
    }

    private static void clickFaq(ListView list, int position) {
        layout(list);
        // The position is used as both the child index and the adapter position, which match
        // because the list is scrolled to the top after layout.
        list.performItemClick(list.getChildAt(position), position, 0);
    }

    private static List<Integer> openAnswers(ListView list) {
        layout(list);
        List<Integer> open = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Collects the indices of the child rows whose answer view is VISIBLE.
            if (list.getChildAt(i).findViewById(R.id.tv_item_faq_answer).getVisibility() == View.VISIBLE) open.add(i);
        }
        return open;
    }
}
