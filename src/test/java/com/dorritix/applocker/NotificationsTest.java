/*
 * Tests of the notification listener and the notifications screen. `setUp` installs three fake
 * packages and locks two of them, counts local new-notification broadcasts in `announced`, and
 * creates the listener service. `post` builds a notification with a content intent, registers it
 * as active through the service's shadow, and hands it to `onNotificationPosted` as the system
 * would. Storing happens on the app's serial background queue, so `drain` and `stored` wait for
 * that queue and the main looper before anything is read back. The tests then check hiding and
 * storing, listing one row per app, reloading on broadcast, opening by tap, deleting from the row
 * menu, and clearing all.
 */
package com.dorritix.applocker;

import static com.dorritix.applocker.IntruderTest.popupList;
import static com.dorritix.applocker.IntruderTest.rows;
import static com.dorritix.applocker.IntruderTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dorritix.applocker.notification.NotifDbUtil;
import com.dorritix.applocker.notification.NotificationItem;
import com.dorritix.applocker.service.NotificationBlockerService;
import com.dorritix.applocker.utils.AppSettings;
import com.dorritix.applocker.utils.BetterAsyncTask;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Protected notifications: notifications posted through Robolectric's listener shadow
 * to NotificationBlockerService, then the notifications screen lists, opens and deletes them.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {

    /**
     * `CHAT` and `BANK` are locked in `setUp`. `MAIL` is installed but stays unlocked, which is
     * how the unlocked case is exercised.
     */
    private static final String CHAT = "com.example.chat";
    private static final String MAIL = "com.example.mail";
    private static final String BANK = "com.example.bank";

    private Application app;
    private AppSettings settings;
    private NotificationBlockerService service;
    /**
     * Counts the new-notification broadcasts received. JUnit makes a fresh instance for each test,
     * so every test starts at 0.
     */
    private int announced;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        AppSettings.init(app);
        settings = AppSettings.get();
        for (String pkg : new String[]{CHAT, MAIL, BANK}) {
            PackageInfo info = new PackageInfo();
            info.packageName = pkg;
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = pkg;
            // Each package gets an `ApplicationInfo` as well, so the package manager knows it as
            // an installed app.
            shadowOf(app.getPackageManager()).installPackage(info);
        }
        // Only `CHAT` and `BANK` go into the locked list.
        settings.saveAppsList(app, new HashSet<>(Arrays.asList(CHAT, BANK)));
        // `LocalBroadcastManager` delivers through the main looper, so `announced` only rises
        // after an idle. `drain` does that idle.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                announced++;
            }
        }, new IntentFilter("inc.applock.action_new_notification"));
        // The service is only created, not bound. Notifications reach it through direct
        // `onNotificationPosted` calls.
        service = Robolectric.buildService(NotificationBlockerService.class).create().get();
    }

    // ---- helpers -------------------------------------------------------------------------

    /** Posts a notification of pkg through the listener; returns its key. */
    private String post(String pkg, int id, String title, long when) {
        // The content intent names `pkg + ".Main"`, so the tap test can tell from the started
        // activity's component that the app's own intent was sent.
        Intent open = new Intent().setClassName(pkg, pkg + ".Main");
        Notification n = new Notification.Builder(app, "c")
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle(title)
                .setContentText("text of " + title)
                .setWhen(when)
                .setContentIntent(PendingIntent.getActivity(app, id, open, PendingIntent.FLAG_IMMUTABLE))
                .build();
        // The notification becomes active in the shadow, so a later `find` shows whether the
        // service cancelled it.
        String key = shadowOf(service).addActiveNotification(pkg, id, n);
        service.onNotificationPosted(find(key));
        return key;
    }

    private StatusBarNotification find(String key) {
        // Linear scan of the active notifications. Null means the notification is no longer
        // active.
        for (StatusBarNotification sbn : service.getActiveNotifications()) if (sbn.getKey().equals(key)) return sbn;
        return null;
    }

    private static void idle() {
        // Runs every task that is due on the main looper now; delayed tasks are left for
        // `idleFor`.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits until the jobs already on the app's serial background queue have run. */
    private static void drain() throws InterruptedException {
        idle(); // a dialog button's click reaches its listener through the main looper
        // The queue is serial, so once this latch job runs, every job queued before it has
        // finished.
        final CountDownLatch done = new CountDownLatch(1);
        BetterAsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                done.countDown();
            }
        });
        // The ten-second limit fails the test instead of hanging it if the queue stalls.
        assertTrue(done.await(10, TimeUnit.SECONDS));
        // Idling again lets main-thread work posted by those jobs run, such as broadcasts and list
        // reloads.
        idle();
    }

    private static NotificationItem stored(String key) throws InterruptedException {
        // Draining first means a null result reads as "never stored" rather than "not written
        // yet".
        drain();
        return NotifDbUtil.getNotificationById(key);
    }

    private NotificationsPendingActivity open() {
        // `setup()` runs the whole lifecycle, so the list has loaded and the permission check has
        // already run when this returns.
        return Robolectric.buildActivity(NotificationsPendingActivity.class,
                new Intent(app, NotificationsPendingActivity.class).putExtra("direct", true)).setup().get();
    }

    private void grantAccess() {
        // Lists this service in the secure setting `enabled_notification_listeners`. After that,
        // the opened screen no longer starts the listener settings screen, as the screen test
        // checks.
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                new ComponentName(app, NotificationBlockerService.class).flattenToString());
    }

    // ---- the listener --------------------------------------------------------------------

    @Test
    public void lockedAppNotificationIsKeptHiddenAndAnnounced() throws Exception {
        String key = post(CHAT, 7, "Anna", 1_700_000_000_000L);
        // A notification from a locked app while app lock is on is cancelled from the shade.
        assertNull("original cancelled", find(key));
        NotificationItem item = stored(key);
        // The broadcast is counted only after `stored` has drained and idled.
        assertEquals(1, announced);
        assertNotNull(item);
        assertEquals(CHAT, item.packageName);
        assertEquals(7, item.notificationId);
        assertEquals("Anna", item.title);
        assertEquals("text of Anna", item.content);
        assertEquals(1_700_000_000_000L, item.postTime);
        // The icon is saved under a name of exactly 32 lowercase hex digits.
        assertTrue(item.iconName.matches("[0-9a-f]{32}"));
        assertNotNull("icon saved", item.getIconFile(app));

        // An app that is not locked is left alone.
        String mail = post(MAIL, 1, "Offer", 1_700_000_001_000L);
        // For `MAIL`, which is not locked, the notification stays active.
        assertNotNull(find(mail));
        // So is a locked app while app lock is off.
        settings.setEnable(app, false);
        String chat = post(CHAT, 8, "Ben", 1_700_000_002_000L);
        assertNotNull(find(chat));
        // Each `stored` call drains first, so these nulls mean nothing was saved at all.
        assertNull(stored(mail));
        assertNull(stored(chat));
        // Still 1: neither of the last two posts was announced.
        assertEquals(1, announced);
    }

    // ---- the screen ----------------------------------------------------------------------

    @Test
    public void screenAsksForAccessListsOnePerAppNewestFirstAndReloads() throws Exception {
        NotificationsPendingActivity screen = open();
        // Without listener access, opening the screen first sends the user to the system's
        // listener settings.
        Intent settingsScreen = shadowOf(screen).getNextStartedActivity();
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, settingsScreen.getAction());
        // The guide is started after a delay of at most 250 ms, so only `idleFor` makes it appear.
        // A plain idle would not.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        // The guide is read from the application's shadow, not the activity's, because it is
        // started through the app context.
        Intent guide = shadowOf(app).getNextStartedActivity();
        assertEquals(GuideActivity.class.getName(), guide.getComponent().getClassName());
        // The guide is told which layout to show through the `overlay_id` extra.
        assertEquals(R.layout.service_notification_guide, guide.getIntExtra("overlay_id", 0));

        grantAccess();
        stored(post(CHAT, 1, "Anna", 1_700_000_000_000L));
        // Both `CHAT` items have the same post time, which leaves their order undecided.
        NotificationItem ben = stored(post(CHAT, 2, "Ben", 1_700_000_000_000L));
        screen = open();
        assertNull("access granted: no settings", shadowOf(screen).getNextStartedActivity());
        RecyclerView rv = screen.findViewById(R.id.recycler_notifications);
        List<View> rows = rows(rv);
        // Two notifications from one app fold into a single row.
        assertEquals("one row per app", 1, rows.size());
        String title = text(rows.get(0), R.id.nf_title);
        // Either title is allowed because the two post times are equal.
        assertTrue(title.equals("Anna") || title.equals("Ben"));
        assertEquals("text of " + title, text(rows.get(0), R.id.nf_content));
        // `getTime` formats `postTime`. Both items share it, so Ben's value matches whichever row
        // is shown.
        assertEquals(ben.getTime(), text(rows.get(0), R.id.nf_time));

        // A new one arrives while the screen is open: the broadcast reloads the list.
        stored(post(BANK, 1, "Payment", 1_700_000_002_000L));
        // No reopen happens here: `stored` drained, and the idle delivered the broadcast that made
        // the open screen reload.
        rows = rows(rv);
        assertEquals(2, rows.size());
        // The newest post time is listed first, so `BANK`'s Payment goes to the top.
        assertEquals("Payment", text(rows.get(0), R.id.nf_title));
        assertEquals("text of Payment", text(rows.get(0), R.id.nf_content));
    }

    // ---- open, delete one, clear all -------------------------------------------------------

    @Test
    public void tapOpensAndRemovesRowMenuDeletesClearAllAsks() throws Exception {
        grantAccess();
        String chat = post(CHAT, 1, "Anna", 1_700_000_000_000L);
        String bank = post(BANK, 1, "Payment", 1_700_000_001_000L);
        // Both items are stored before the screen opens, so its first load sees them.
        stored(bank);
        stored(chat);
        NotificationsPendingActivity screen = open();
        RecyclerView rv = screen.findViewById(R.id.recycler_notifications);
        List<View> rows = rows(rv);
        assertEquals(2, rows.size());
        Toolbar toolbar = screen.findViewById(R.id.toolbar);
        // The clear-all action is shown only while there is something to clear.
        assertTrue(toolbar.getMenu().findItem(R.id.action_clean).isVisible());

        // Tap: the app's own content intent goes out and the item is gone.
        assertEquals("Anna", text(rows.get(1), R.id.nf_title));
        // Row 1 is Anna, because Payment is newer and sits at the top.
        rows.get(1).performClick();
        Intent sent = shadowOf(app).getNextStartedActivity();
        // The tap sends the notification's own PendingIntent, which starts `CHAT`'s `.Main`
        // activity.
        assertEquals(CHAT + ".Main", sent.getComponent().getClassName());
        // Opening a notification also deletes it from the store.
        assertNull(stored(chat));
        rows = rows(rv);
        assertEquals(1, rows.size());

        // Row menu: Delete. The last row gives way to the empty row, and the list is told so.
        int[] told = reportedCount(rv);
        rows.get(0).findViewById(R.id.popup_menu_more).performClick();
        // Item 0 of the row's popup list is Delete.
        popupList().performItemClick(null, 0, 0);
        // Removing the last row and inserting the empty row must add up to the adapter's count.
        // For example, 1 − 1 + 1 = 1; RecyclerView fails on a mismatch.
        assertEquals(rv.getAdapter().getItemCount(), told[0]);
        assertNull(stored(bank));
        rows = rows(rv);
        assertEquals(app.getString(R.string.no_notification), text(rows.get(0), R.id.tv_empty));
        // With only the empty row left, clear-all is hidden again.
        assertFalse(toolbar.getMenu().findItem(R.id.action_clean).isVisible());

        // Toolbar action: asks first, then clears everything with the icons.
        stored(post(CHAT, 3, "Carl", 1_700_000_002_000L));
        String bank2 = post(BANK, 2, "Refund", 1_700_000_003_000L);
        NotificationItem refund = stored(bank2);
        rows = rows(rv);
        assertEquals(2, rows.size());
        // `performIdentifierAction` returns true when the activity handled the item.
        assertTrue(toolbar.getMenu().performIdentifierAction(R.id.action_clean, 0));
        // The action only opens a confirmation dialog, so nothing is deleted yet.
        assertNotNull("asks first", stored(bank2));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // `stored` idles first, which delivers the positive-button click before the read.
        assertNull(stored(bank2));
        assertTrue(NotifDbUtil.getAllNotification().isEmpty());
        // Clearing also deletes saved icon files, so `getIconFile` returns null.
        assertNull(refund.getIconFile(app));
        rows = rows(rv);
        assertEquals(app.getString(R.string.no_notification), text(rows.get(0), R.id.tv_empty));
        assertFalse(toolbar.getMenu().findItem(R.id.action_clean).isVisible());

        // Tapping the last one leaves the empty row too.
        stored(post(CHAT, 4, "Dora", 1_700_000_004_000L));
        rows = rows(rv);
        told = reportedCount(rv);
        // Tapping the only row opens it and must leave the same consistent count as Delete did.
        rows.get(0).performClick();
        assertEquals(rv.getAdapter().getItemCount(), told[0]);
        rows = rows(rv);
        assertEquals(app.getString(R.string.no_notification), text(rows.get(0), R.id.tv_empty));
    }

    /** The item count that the adapter's notices add up to; RecyclerView relies on it matching. */
    private static int[] reportedCount(RecyclerView rv) {
        final RecyclerView.Adapter<?> adapter = rv.getAdapter();
        // A one-element array lets the observer's callbacks change the number the caller holds.
        final int[] count = {adapter.getItemCount()};
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                // A full change notice resets the count to whatever the adapter now reports.
                count[0] = adapter.getItemCount();
            }

            @Override
            public void onItemRangeInserted(int start, int n) {
                // Insert and remove notices adjust the count by their size. Moves and range
                // changes keep the default no-op, since they do not change the count.
                count[0] += n;
            }

            @Override
            public void onItemRangeRemoved(int start, int n) {
                count[0] -= n;
            }
        });
        return count;
    }
}
