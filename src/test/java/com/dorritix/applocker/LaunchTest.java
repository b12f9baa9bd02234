/*
 * Robolectric tests that start the app the way the home screen would and check which screen the
 * user lands on. `launch` resolves the package's launcher intent and builds that activity. If the
 * activity finishes after starting another, it builds that one instead, following a single hop
 * only. `print` turns the visible view tree into indented text for the test output. Both tests
 * rely on `AppSettings` being empty on first run, or being filled in before `launch` is called.
 */
package com.dorritix.applocker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorritix.applocker.patternlock.LockPatternUtils;
import com.dorritix.applocker.utils.AppSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app the way its launcher does: the manifest's MAIN/LAUNCHER intent, then whatever
 * screen that activity opens.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    /** Starts the launcher intent and follows the activity it hands on to, if any. */
    static Activity launch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // `getLaunchIntentForPackage` resolves the manifest's MAIN/LAUNCHER activity and returns
        // null when there is none, which the assert turns into a readable failure.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertNotNull("the manifest names a launcher", intent);
        Activity activity = start(intent);
        // The shadow records the intents that an activity starts, and this pops the first one. Any
        // later hops are not followed.
        Intent next = shadowOf(activity).getNextStartedActivity();
        // Both conditions are needed. An activity that keeps running is the result even if it
        // started something, and a finishing one that started nothing is returned as is.
        if (activity.isFinishing() && next != null) {
            activity = start(next);
        }
        return activity;
    }

    @SuppressWarnings("unchecked")
    private static Activity start(Intent intent) throws Exception {
        // `buildActivity` needs a Class, so the component's class name is loaded by reflection.
        // The cast is unchecked because `forName` returns `Class<?>`.
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // `setup()` drives create, start, post-create, resume and visible, so views are inflated
        // and laid out before the test reads them.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Prints the visible views of the screen: each id (where it has one) and text. */
    static void print(View view, String indent, StringBuilder out) {
        // A view that is INVISIBLE or GONE is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) return;
        String id = "";
        if (view.getId() != View.NO_ID) {
            // Ids that are not resource entries, such as generated ones, throw
            // `NotFoundException`. The id is then left empty rather than failing the dump.
            try {
                id = " @" + view.getResources().getResourceEntryName(view.getId());
            } catch (Resources.NotFoundException ignored) {
            }
        }
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        // A line looks like `TextView @title "Hello"`, with the class's simple name, then the
        // optional id, then the optional text.
        out.append(indent).append(view.getClass().getSimpleName()).append(id).append(text).append('\n');
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                // Each level of nesting adds two spaces of indent.
                print(group.getChildAt(i), indent + "  ", out);
            }
        }
    }

    @Test
    public void firstRunShowsSetupScreen() throws Exception {
        Activity activity = launch();
        StringBuilder screen = new StringBuilder();
        // `android.R.id.content` is the frame that holds the layout given to `setContentView`, so
        // the dump starts at the app's own views.
        print(activity.findViewById(android.R.id.content), "", screen);
        System.out.println("Screen reached: " + activity.getClass().getSimpleName() + "\n" + screen);

        assertEquals(StartActivity.class, activity.getClass());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.patternView_setup).getVisibility());
    }

    @Test
    public void storedPatternShowsLockScreen() throws Exception {
        AppSettings.init(RuntimeEnvironment.getApplication());
        // A pattern is stored as the digest produced by the app's own helper, so `LaunchTest` does
        // not depend on how the digest is computed.
        AppSettings.get().savePattern(LockPatternUtils.stringToSha1("0125"));
        // Lock mode 0 is the value these tests pair with a stored pattern.
        AppSettings.get().setLockModeValue(0);

        Activity activity = launch();

        assertEquals(LockActivity.class, activity.getClass());
        // Not finishing shows that `launch` stopped on the lock screen itself rather than hopping
        // past it.
        assertTrue(!activity.isFinishing());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.patternview_unlock).getVisibility());
    }
}
