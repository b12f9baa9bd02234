/*
 * Shows a full-screen overlay through the WindowManager that covers a locked app with its name,
 * icon and a wallpaper, plus a pattern or passcode control and an optional fingerprint area.
 * add(bundle) attaches the view once, then shows it for a non-null bundle or hides it for null.
 * The bundle names the package and activity whose label and icon are shown. Results go to
 * IAppLockDelegate: onSuccess with the stored bundle, onFailed after four wrong tries or from the
 * exit button, and onForget from the forgot button. Orientation and mode changes rebuild the
 * children through setUpUi and onLockMode, and wallpaper bitmaps sit in a static cache shared by
 * all instances.
 */
package com.dorritix.applocker.service.applock;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorritix.applocker.R;
import com.dorritix.applocker.intruder.IntruderItem;
import com.dorritix.applocker.intruder.IntruderSelfieTaker;
import com.dorritix.applocker.passcodelock.PasscodeLockController;
import com.dorritix.applocker.patternlock.LockPatternView;
import com.dorritix.applocker.patternlock.PatternLockController;
import com.dorritix.applocker.service.AppLockService;
import com.dorritix.applocker.utils.AppSettings;
import com.dorritix.applocker.utils.FingerPrintLayout;
import com.dorritix.applocker.utils.Utilities;

import java.io.File;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AppLockLayout extends FrameLayout {
    /**
     * Orientation the children were last inflated for; add and handleOrientationChange compare it
     * with the current configuration to decide whether to rebuild.
     */
    public int mOrientation;
    private final Handler mHandler;
    private PasscodeLockController mPasswordView;
    private PatternLockController mPatternView;
    private FingerPrintLayout mFingerPrintView;
    private FrameLayout mFrameFinger;
    private final IAppLockDelegate mAppLockDelegate;
    private final boolean isSupportFinger;
    /**
     * Starts as this app's own package until a bundle supplies one; used for the header, the
     * systemui fingerprint check and intruder records.
     */
    private String blockedPackage;
    private String blockActivity;
    /**
     * 0 selects the pattern and 1 the passcode; add sets -1 after a rebuild, a value no mode
     * matches.
     */
    private int mLockModeValue = 0;
    /**
     * Wrong tries since the last resetUi; onFailed compares it against 1, 2 and 4.
     */
    private int mAttempt = 0;
    private final IntruderSelfieTaker mSelfieTaker;
    private boolean showFinger = false;
    private final AppSettings settings;

    private ImageView mAppIconView;
    private TextView mTvAppName;
    /**
     * True once addView has succeeded; guards addView and updateViewLayout, which fail on a
     * detached view.
     */
    private boolean isAdded = false;
    /**
     * Last bundle given to add, handed back to the delegate on success and re-applied by
     * reloadAll.
     */
    private Bundle mBundle = null;
    private boolean isVisible = false;

    private View mRootView;
    private TextView mTvMessage;
    private final WindowManager mWindowManager;

    /**
     * Rebuilds every child view from scratch, then re-applies the last bundle and the given lock
     * mode. A visible overlay gets its fingerprint listener back and keeps the attempt count.
     * Layout params are refreshed only once attached, because updateViewLayout needs a view
     * that has already been added.
     */
    public void reloadAll(int lock, int attempt) {
        setUpUi();
        if (mBundle != null) init(mBundle);
        onLockMode(lock);
        if (isVisible) {
            resetUi();
            // resetUi zeroes mAttempt, so the saved count must be restored after it.
            mAttempt = attempt;
        }
        if (isAdded) mWindowManager.updateViewLayout(this, AppLockService.getViewParam(getContext(), mOrientation));
    }

    /**
     * If addView throws, returns before storing the bundle and leaves isAdded false, so the next
     * call tries again. A non-null bundle refreshes the header; null hides the overlay but leaves
     * it attached.
     */
    public void add(Bundle bundle) {
        if (!isAdded) {
            try {
                mWindowManager.addView(this, AppLockService.getViewParam(getContext(), mOrientation));
                isAdded = true;
            } catch (Exception e) {
                return;
            }
        }
        mBundle = bundle;
        int orientation = mAppLockDelegate.getContext().getResources().getConfiguration().orientation;
        if (mOrientation != orientation) {
            setUpUi();

            // Since -1 matches no mode, a following resetUi on a hidden overlay sees a change and
            // re-runs onLockMode on the new views.
            mLockModeValue = -1;
            mWindowManager.updateViewLayout(this, AppLockService.getViewParam(getContext(), mOrientation));
        }


        if (bundle != null) {
            init(bundle);
            // Resets and shows only on the hidden-to-visible step; a bundle for another app while
            // already shown updates the header but keeps the attempt count and input.
            if (!isVisible) {
                resetUi();
                setVisibility(VISIBLE);
                isVisible = true;
            }
        } else {
            setVisibility(GONE);
            isVisible = false;
        }

    }

    /**
     * Builds a fresh controller on the current mRootView, so it must run after setUpUi. Wrong
     * entries, silent ones included, count as failures under the current mode value; success
     * passes mBundle to the delegate.
     */
    private void initPassword() {
        mPasswordView = new PasscodeLockController(this, settings, mTvMessage);
        mRootView.findViewById(R.id.passcode_lock).setVisibility(VISIBLE);
        mPasswordView.setListener(new PasscodeLockController.IPasscodeListener() {
            @Override
            public void onPasscodeSuccess(PasscodeLockController.STAGE mode) {
                mAppLockDelegate.onSuccess(mBundle);
            }

            @Override
            public void onPasscodeWrongSilent() {
                onFailed(mLockModeValue);
            }

            @Override
            public void onPasscodeWrong(PasscodeLockController.STAGE mode) {
                onFailed(mLockModeValue);
            }
        });
        mPasswordView.initVerifyUi();
        mPasswordView.init(PasscodeLockController.STAGE.MODE_VERIFY);
    }


    /**
     * A new controller is set to the Unlock stage and reset so it starts with no pattern drawn; a
     * wrong pattern counts as a failure under the current mode value.
     */
    private void initPattern() {
        LockPatternView lockPattern = mRootView.findViewById(R.id.patternview_unlock);
        mPatternView = new PatternLockController(lockPattern, mTvMessage, settings);
        lockPattern.setVisibility(VISIBLE);

        mPatternView.updateStage(PatternLockController.STAGE.Unlock);
        mPatternView.setIOnPatternListener(new PatternLockController.IOnPatternListener() {
            @Override
            public void onPatternStageChanged(PatternLockController.STAGE stage) {
            }

            @Override
            public void onPatternSuccess(PatternLockController.STAGE stage, List<LockPatternView.Cell> pattern) {
                mAppLockDelegate.onSuccess(mBundle);
            }

            @Override
            public void onPatternWrong(PatternLockController.STAGE stage) {
                onFailed(mLockModeValue);
            }
        });
        mPatternView.updateStage(PatternLockController.STAGE.Unlock);
        mPatternView.reset();
    }

    /**
     * init may pass a null activity when the bundle has none; any exception from the activity
     * lookup falls back to the application icon. Returns null if the package is not found either,
     * which makes init hide the icon view.
     */
    public static Drawable getDrawable(Context c, String packageName, String activity) {
        PackageManager packageManager = c.getPackageManager();
        Drawable d = null;
        try {
            d = packageManager.getActivityIcon(new ComponentName(packageName, activity));
        } catch (Exception e) {
            try {
                ApplicationInfo app = packageManager.getApplicationInfo(packageName, 0);
                d = app.loadIcon(packageManager);
            } catch (PackageManager.NameNotFoundException e1) {
                e1.printStackTrace();
            }
        }

        return d;
    }

    /**
     * Returns "AppLock" when the package is not installed.
     */
    public static String getAppName(Context c, String packageName) {
        PackageManager packageManager = c.getPackageManager();
        try {
            return packageManager.getApplicationInfo(packageName, 0).loadLabel(packageManager).toString();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return "AppLock";
    }


    /**
     * Drops every child and the fingerprint listener, reinflates the layout and records the
     * orientation. No lock controller is built here, so callers follow it with onLockMode.
     */
    private void setUpUi() {
        removeAllViews();
        if (mFingerPrintView != null) mFingerPrintView.stopListener();
        mFingerPrintView = null;
        mOrientation = mAppLockDelegate.getContext().getResources().getConfiguration().orientation;
        mRootView = LayoutInflater.from(mAppLockDelegate.getContext()).inflate(R.layout.service_layout_applock, this, true);
        mTvMessage = mRootView.findViewById(R.id.tv_unlock_message);
        mTvAppName = mRootView.findViewById(R.id.tv_appname);
        mAppIconView = mRootView.findViewById(R.id.lock_appicon);
        mFrameFinger = mRootView.findViewById(R.id.finger_parent);
        String key = settings.getLucky();
        // INVISIBLE rather than GONE keeps the button's space when no recovery key is stored.
        mRootView.findViewById(R.id.bt_forgot).setVisibility(key != null ? VISIBLE : INVISIBLE);
        mRootView.findViewById(R.id.bt_forgot).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mAppLockDelegate.onForget();
            }
        });
        int statusbarHeight = getStatusBarHeight(getContext());
        // Pads the top by the status bar height (0 when it can't be resolved) so content starts
        // below the status bar.
        if (statusbarHeight >= 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            mRootView.findViewById(R.id.main).setPadding(0, statusbarHeight, 0, 0);
        }
        mRootView.findViewById(R.id.lock_exit).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Goes straight to the delegate, so leaving does not count as a wrong attempt.
                mAppLockDelegate.onFailed();
            }
        });
        loadWallpaper();

    }

    /**
     * Looks up the platform's status_bar_height dimen by name; returns 0 if the id is not found or
     * the lookup throws.
     */
    public static int getStatusBarHeight(Context context) {
        try {
            Resources resources = context.getResources();
            int id = resources.getIdentifier("status_bar_height", "dimen", "android");
            if (id > 0) {
                return resources.getDimensionPixelSize(id);
            }
        } catch (Exception ignored) {

        }
        return 0;
    }

    /**
     * Ignored until attached. A visible overlay is rebuilt on every call, even if the orientation
     * is unchanged; a hidden one only when the orientation differs. Mode and attempt count carry
     * over.
     */
    public void handleOrientationChange(Configuration newConfig) {
        if (!isAdded) return;
        if (isVisible) {
            reloadAll(mLockModeValue, mAttempt);
        } else if (mOrientation != newConfig.orientation) {
            reloadAll(mLockModeValue, mAttempt);
        }
    }

    public AppLockLayout(IAppLockDelegate appLockDelegate) {
        super(appLockDelegate.getContext());
        mHandler = new Handler(Looper.getMainLooper());
        mAppLockDelegate = appLockDelegate;
        settings = new AppSettings(this.mAppLockDelegate.getContext());
        // Being clickable makes the overlay consume touches on its own empty areas.
        setClickable(true);
        setBackgroundColor(0xff898989);
        mWindowManager = (WindowManager) appLockDelegate.getContext().getSystemService(Context.WINDOW_SERVICE);
        // Fingerprint is considered only above API 22 and when the device reports the hardware.
        isSupportFinger = Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1 && AppSettings.hasFinger(mAppLockDelegate.getContext());
        mSelfieTaker = new IntruderSelfieTaker(mAppLockDelegate.getContext(), settings);
        showFinger = isSupportFinger && settings.isFinger(getContext());
        blockedPackage = mAppLockDelegate.getContext().getPackageName();
        isAdded = false;
        mAttempt = 0;
        isVisible = false;
        setUpUi();
        // Recomputed after setUpUi, adding the rule that com.android.systemui never gets
        // fingerprint unlock.
        showFinger = isSupportFinger && settings.isFinger(getContext()) && !"com.android.systemui".equals(blockedPackage);
        int value = settings.getLockModeValue();
        onLockMode(value);
    }

    /**
     * Acts only while visible and only when the stored mode differs. It restarts the fingerprint
     * listener, which onLockMode stops.
     */
    public void resetToNormal() {
        if (isVisible) {
            int modeValue = settings.getLockModeValue();
            if (modeValue != mLockModeValue) {
                onLockMode(modeValue);
                if (mFingerPrintView != null) mFingerPrintView.startListener(this);
            }
        }
    }

    /**
     * Hides the overlay and releases its resources; it stays attached to the WindowManager until
     * remove.
     */
    public synchronized void unlock() {
        Log.e("unlock", "Called");
        isVisible = false;
        destroy();
        setVisibility(View.GONE);
    }

    /**
     * Missing keys fall back to this app's package and a null activity. The theme colour tints
     * both the app name and the exit icon.
     */
    private void init(Bundle bundle) {
        if (bundle != null && bundle.containsKey("extra.package_to_lock"))
            blockedPackage = bundle.getString("extra.package_to_lock");
        else blockedPackage = getContext().getPackageName();
        if (bundle != null && bundle.containsKey("extra.app_activity_to_lock"))
            blockActivity = bundle.getString("extra.app_activity_to_lock");
        else blockActivity = null;
        mBundle = bundle;
        String appName = AppLockLayout.getAppName(getContext(), blockedPackage);
        mTvAppName.setText(appName);
        int color = settings.getThemeColor();
        mTvAppName.setTextColor(color);
        ImageView view = findViewById(R.id.lock_exit);
        if (view != null) {
            view.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        }
        Drawable d = AppLockLayout.getDrawable(mAppLockDelegate.getContext(), blockedPackage, blockActivity);
        if (d != null) {
            mAppIconView.setImageDrawable(d);
            mAppIconView.setVisibility(View.VISIBLE);
        } else mAppIconView.setVisibility(View.GONE);
    }

    /**
     * Runs each time the overlay becomes visible, and when a visible one is rebuilt. It clears the
     * attempt count and re-reads the wallpaper, the lock mode and the fingerprint setting, since
     * any of them may have changed while hidden.
     */
    private void resetUi() {
        mAttempt = 0;
        loadWallpaper();

        // Re-read here because the setting may have changed while the overlay was hidden.
        showFinger = isSupportFinger && settings.isFinger(getContext()) && !"com.android.systemui".equals(blockedPackage);
        int value = settings.getLockModeValue();
        if (value != mLockModeValue) onLockMode(value);

        if (showFinger) {
            // An existing fingerprint view is reused, and its listener is restarted below.
            if (mFingerPrintView == null)
                mFingerPrintView = new FingerPrintLayout(mAppLockDelegate, mFrameFinger, new FingerPrintLayout.IUnlockListener() {
                    @Override
                    public void onSuccess() {
                        mAppLockDelegate.onSuccess(mBundle);
                    }

                    @Override
                    public void error() {
                        onFailed(2);
                    }
                });
            mFingerPrintView.startListener(this);
        } else {
            if (mFingerPrintView != null) mFingerPrintView.stopListener();
            // Empties the fingerprint container so no stale sensor UI stays on screen.
            mFrameFinger.removeAllViews();
            mFingerPrintView = null;
        }
        // Clears leftover input in the active controller.
        if (mLockModeValue == 0 && mPatternView != null) mPatternView.reset();
        if (mLockModeValue == 1 && mPasswordView != null) mPasswordView.initVerifyUiAppLock();
    }


    /**
     * Each call builds a new controller for mode 0 or 1; any other value only updates
     * mLockModeValue. The chosen container is made visible inside initPattern or initPassword, and
     * only the other one is hidden here.
     */
    public synchronized void onLockMode(int value) {
        if (mFingerPrintView != null) mFingerPrintView.stopListener();
        mLockModeValue = value;
        if (value == 0) {
            initPattern();
            mRootView.findViewById(R.id.passcode_lock).setVisibility(GONE);
        } else if (value == 1) {
            mRootView.findViewById(R.id.patternview_unlock).setVisibility(GONE);
            initPassword();
        }
    }

    /**
     * Releases resources, recycles and empties the static cache (shared with other instances),
     * then detaches. Exceptions are swallowed; if removal throws, isAdded stays true.
     */
    public void remove() {
        try {
            Log.e("Remove", "Called");
            destroy();
            Iterator<Map.Entry<String, Bitmap>> iterator = mLocalCache.entrySet().iterator();
            while (iterator.hasNext()) {
                Bitmap val = iterator.next().getValue();
                if (val != null && !val.isRecycled()) val.recycle();
                iterator.remove();
            }
            mWindowManager.removeViewImmediate(this);
            isAdded = false;
            mFingerPrintView = null;
            mPatternView = null;
        } catch (Exception ignored) {

        }
    }

    /**
     * Shared by every instance; startLoadImage empties it before each put, so it holds at most one
     * wallpaper.
     */
    private static Map<String, Bitmap> mLocalCache = Collections.synchronizedMap(
            new LinkedHashMap<String, Bitmap>(3));

    /**
     * Decodes the file off the main thread, using a new executor per call that ends after its
     * task, and touches the view and cache only through mHandler on the main thread. If decoding
     * returns null or throws, the current image is left unchanged.
     */
    public void startLoadImage(final File file, final ImageView imageView) {
        ExecutorService service = Executors.newSingleThreadExecutor();
        service.submit(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = null;
                try {
                    bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                    if (bitmap != null) {
                        final Bitmap finalBitmap = bitmap;
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {


                                // A mutable ARGB_8888 copy is what gets shown and cached; the
                                // decoded original is recycled below.
                                final Bitmap output = finalBitmap.copy(Bitmap.Config.ARGB_8888, true);
                                imageView.setImageBitmap(output);

                                // Keep only the current wallpaper in the cache
                                Iterator<Map.Entry<String, Bitmap>> iterator = mLocalCache.entrySet().iterator();
                                while (iterator.hasNext()) {
                                    Bitmap val = iterator.next().getValue();
                                    if (val != null && !val.isRecycled()) val.recycle();
                                    iterator.remove();
                                }
                                if (file != null)
                                    mLocalCache.put(file.getAbsolutePath(), output);

                                if (finalBitmap != null && !finalBitmap.isRecycled())
                                    finalBitmap.recycle();


                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });
        // shutdown lets the queued decode finish and then ends the thread.
        service.shutdown();
    }

    /**
     * Style 0 is a solid colour, 1 a gradient, and any other value an image file. A cached,
     * unrecycled bitmap for the same path is reused; otherwise loading is asynchronous and the old
     * image stays until it finishes. A null file changes nothing.
     */
    private void loadWallpaper() {
        ImageView mImage = mRootView.findViewById(R.id.image_wallpaper);

        int style = settings.getWallpaperStyle(0);
        if (style == 0) {
            mImage.setImageDrawable(new ColorDrawable(settings.getColorWallpaper(0)));
            return;
        }
        if (style == 1) {
            mImage.setImageDrawable(Utilities.createGradientDrawable(getContext(), 0));
            return;
        }

        File file = settings.getWallpaper(0);
        if (file == null) return;
        String path = file.getAbsolutePath();
        if (mLocalCache.containsKey(path)) {
            Bitmap bitmap = mLocalCache.get(path);
            if (bitmap != null && !bitmap.isRecycled()) {
                mImage.setImageBitmap(bitmap);
                return;
            }
        }

        startLoadImage(file, mImage);
    }

    /**
     * type is the current mode value for pattern or passcode and 2 for a fingerprint error. With
     * auto record on: attempt 1 prepares the camera, 2 takes a picture tagged with type, 3 does
     * nothing, 4 calls the delegate. Only resetUi clears the count.
     */
    public void onFailed(int type) {
        mAttempt++;
        // Four failures close the lock screen; the intruder camera is prepared on the first and fires on the second
        if (mAttempt >= 4) mAppLockDelegate.onFailed();
        else if (settings.getAutoRecordPic()) {
            if (mAttempt == 1) mSelfieTaker.init();
            if (mAttempt == 2) takePicture(type);
        }
    }


    /**
     * Records the time, the package (this app's own if none is set), the unlock type and, when
     * known, the activity.
     */
    private void takePicture(int type) {
        IntruderItem item = new IntruderItem();
        item.setTime(System.currentTimeMillis());
        item.setPackageName(blockedPackage == null ? getContext().getPackageName() : blockedPackage);
        item.setPassType(type);
        if (mSelfieTaker != null) {
            if (blockActivity != null) item.setActivity(blockActivity);

            mSelfieTaker.takePicture(item);
        }
    }

    /**
     * Clears input on both controllers, releases the camera and stops the fingerprint listener,
     * leaving views and window attachment as they are.
     */
    private void destroy() {
        isVisible = false;
        if (mPasswordView != null) mPasswordView.initVerifyUi();
        if (mPatternView != null) mPatternView.reset();

        if (mSelfieTaker != null) mSelfieTaker.release();
        if (mFingerPrintView != null) mFingerPrintView.stopListener();
    }
}
