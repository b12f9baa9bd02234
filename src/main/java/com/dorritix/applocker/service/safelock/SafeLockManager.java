/*
 * Builds the lock-screen overlay view and runs its unlock flow. initView inflates the layout,
 * wires a three-page pager, and sets up either a pattern controller or a passcode controller from
 * the settings, then returns the view to the caller. The delegate's onStop(true) is called on a
 * correct entry, or when the user swipes away an overlay with no lock. Five wrong entries in a row
 * start a 30-second lockout, which mRunnable counts down once per second. The screen on/off hooks
 * start and stop the shimmer bar and DynamicHandler, and they do nothing until initView has run.
 */
package com.dorritix.applocker.service.safelock;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Vibrator;
import android.text.Editable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.dorritix.applocker.R;
import com.dorritix.applocker.ResetActivity;
import com.dorritix.applocker.passcodelock.PasscodeLockController;
import com.dorritix.applocker.patternlock.LockPatternView;
import com.dorritix.applocker.patternlock.PatternLockController;
import com.dorritix.applocker.utils.AppSettings;
import com.dorritix.applocker.utils.Utilities;
import com.dorritix.applocker.view.DisableViewPager;
import com.dorritix.applocker.view.ShimmerTextView;

import java.io.File;
import java.util.List;

public class SafeLockManager {
    /**
     * A single shared instance, so every field below holds state from the most recent initView
     * call.
     */
    private static final SafeLockManager instance = new SafeLockManager();
    private View mMainView;
    private View mDynamicView;
    private ImageView lockImage;
    private View mProtectionLayout;
    private ShimmerTextView mUnlockBar;
    private DisableViewPager mPager;
    private AppSettings settings;
    private PasscodeLockController mPasscodeLockLayout;
    private PatternLockController mPatternLockLayout;
    private TextView textViewUnlock;
    private View layoutRecover;
    private Context mContext;
    /**
     * Wrong entries since initView or since the last lockout ended. The checkAttempt methods
     * compare it against 4.
     */
    private int attempt = 0;
    private boolean isSecured = false;
    /**
     * Zero means no lockout is running. Otherwise it holds the wall-clock millisecond when the
     * lockout began.
     */
    private long startTime = 0;
    /**
     * The no-argument Handler binds to the looper of the thread that first loads this class, and
     * mRunnable runs there.
     */
    private Handler mHandler = new Handler();

    private Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            // Ends the lockout once 30 000 ms have passed. For example, a start at 10 000 and a
            // current time of 40 000 meets the limit, so the count and start time reset and input
            // is enabled again.
            if ((System.currentTimeMillis() - startTime) >= 30 * 1000) {
                attempt = 0;
                startTime = 0;
                // At most one controller is non-null, because initView clears both and then
                // creates at most one.
                if (mPatternLockLayout != null) {
                    mPatternLockLayout.setEnable(true);
                    mPatternLockLayout.updateStage(PatternLockController.STAGE.Unlock);
                } else if (mPasscodeLockLayout != null) {
                    mPasscodeLockLayout.setEnable(true);
                    mPasscodeLockLayout.setNewMode(PasscodeLockController.STAGE.MODE_VERIFY);
                }
            } else {
                // Integer division rounds the elapsed time down. With 12 500 ms elapsed,
                // 12500/1000 = 12, so "18" seconds is shown.
                final int secondsLeft = (int) (30 - (System.currentTimeMillis() - startTime) / 1000);
                String msg = mContext.getString(R.string.password_title_wait_more, secondsLeft);
                if (mPatternLockLayout != null) {
                    mPatternLockLayout.setMessage(msg);
                } else if (mPasscodeLockLayout != null) {
                    mPasscodeLockLayout.setMessage(msg);
                }
                // Reschedules itself every second until the branch above ends the lockout.
                mHandler.postDelayed(mRunnable, 1000);
            }
        }
    };

    /**
     * Vibrates for the given number of milliseconds. It quietly does nothing before initView, when
     * haptics are off in settings, or when the device has no vibrator.
     */
    public void doVibration(long millis) {
        if (mContext == null || settings == null)
            return;
        if (!settings.isPatternHapticEnabled())
            return;

        Vibrator vibrator = (Vibrator) mContext.getSystemService(android.content.Context.VIBRATOR_SERVICE);

        if (vibrator == null || !vibrator.hasVibrator())
            return;
        vibrator.vibrate(millis);
    }

    private SafeLockManager() {

    }

    public static SafeLockManager getInstance() {
        return instance;
    }

    /**
     * Must run before the screen hooks. A secured overlay returns after wiring the forgot and
     * cancel buttons; an unsecured one returns early at the isSecured check without them.
     */
    public View initView(Context context, final ISafeLockDelegate delegate) {
        mContext = context;
        settings = delegate.getSettings();
        // The controllers and the wrong-entry count of an earlier window do not carry over.
        mPatternLockLayout = null;
        mPasscodeLockLayout = null;
        attempt = 0;
        mMainView = LayoutInflater.from(context).inflate(R.layout.service_layout_safelock, null);
        mMainView.setClickable(true);
        lockImage = mMainView.findViewById(R.id.image_lock_background);
        mProtectionLayout = mMainView.findViewById(R.id.securiy_parent);
        mDynamicView = mMainView.findViewById(R.id.layout_dynamic_content);
        final View mContainer = mMainView.findViewById(R.id.securiy_container);
        mUnlockBar = mMainView.findViewById(R.id.slide_lock_text);
        mPager = mMainView.findViewById(R.id.pager_lock);
        textViewUnlock = mMainView.findViewById(R.id.tv_unlock_message);
        layoutRecover = mMainView.findViewById(R.id.ll_forget);
        layoutRecover.setVisibility(View.GONE);

        // The branches below treat mode 0 as pattern lock and mode 1 as passcode lock.
        final int mode = delegate.getSettings().getLockModeValue();
        final String pin = delegate.getSettings().getLucky();
        // The forgot button is only shown when a recovery value is stored; INVISIBLE keeps its
        // space in the layout.
        mMainView.findViewById(R.id.bt_forgot).setVisibility(pin != null ? View.VISIBLE : View.INVISIBLE);

        final boolean hasPasscode = delegate.getSettings().isSecLockEnabled();
        final EditText editText = mMainView.findViewById(R.id.et_secret_num_an);
        // Pressing Done on the keyboard acts like tapping the submit button.
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    mMainView.findViewById(R.id.bt_secret_num).performClick();
                    return true;
                }
                return false;
            }
        });

        mMainView.findViewById(R.id.bt_secret_num).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Editable editable = editText.getText();
                // Entries shorter than four characters, and entries that don't match the stored
                // value, are ignored without feedback.
                if (editable == null || editable.length() < 4)
                    return;
                if (pin == null || !pin.equals(editable.toString()))
                    return;

                // NEW_TASK lets startActivity work from a Context that is not an Activity. The
                // lock mode is passed so the reset screen knows which kind of lock to reset.
                mContext.startActivity(new Intent(mContext, ResetActivity.class)
                        .putExtra("reset_mode", mode)
                        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                delegate.onStop(true);
            }
        });

        // Pages are not created here. Each position maps to the pager's existing child at that
        // index, and destroyItem does nothing, so the pages stay attached.
        mPager.setAdapter(new PagerAdapter() {
            @Override
            public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
                return view == (View) object;
            }

            @NonNull
            @Override
            public Object instantiateItem(@NonNull ViewGroup container, int position) {
                return mPager.getChildAt(position);
            }

            @Override
            public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {

            }

            @Override
            public int getCount() {
                return 3;
            }
        });

        // A limit of 3 keeps every page alive, so no page is ever destroyed.
        mPager.setOffscreenPageLimit(3);
        // Starts on the middle page with no animation. Page 0 holds the lock, and page 2 is the
        // other swipe direction.
        mPager.setCurrentItem(1, false);

        mPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // At position 0 the lock fades out as the drag moves toward page 1, while the
                // dynamic content fades in. For example, an offset of 0.25 gives the protection
                // layout alpha 0.75 and the dynamic view alpha 0.25.
                if (position == 0) {
                    mProtectionLayout.setAlpha(1 - positionOffset);
                    mDynamicView.setAlpha(positionOffset);
                } else if (position == 1) {
                    // Dragging from page 1 toward page 2 fades the dynamic content out.
                    mDynamicView.setAlpha(1 - positionOffset);
                }
            }

            @Override
            public void onPageSelected(int position) {
                if (position == 1) {
                    mDynamicView.setAlpha(1f);
                    // Landing back on the middle page drops any pending intent set by the camera
                    // button.
                    delegate.setPendingIntent(null);
                } else {
                    // With a lock in place, page 0 opens the lock and page 2 bounces back to the
                    // middle. Without a controller, either side dismisses the overlay.
                    if (hasPasscode && (mPasscodeLockLayout != null || mPatternLockLayout != null)) {
                        if (position == 0) {
                            openPasscodeLock();
                        } else {
                            mPager.setCurrentItem(1, true);
                        }
                    } else {
                        delegate.onStop(true);
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        isSecured = settings.isSecLockEnabled();
        mMainView.findViewById(R.id.image_camera).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The camera intent is wrapped in a PendingIntent and handed to the delegate.
                // FLAG_CANCEL_CURRENT replaces any earlier one. A secured overlay then shows the
                // lock first instead of dismissing at once.
                Intent newCameraActivity = new Intent("android.media.action.STILL_IMAGE_CAMERA")
                        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                PendingIntent pi = PendingIntent.getActivity(mContext, 23, newCameraActivity, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                delegate.setPendingIntent(pi);
                if (isSecured)
                    openPasscodeLock();
                else
                    delegate.onStop(true);
            }
        });

        setImage();

        // dynamic manager
        DynamicHandler._instance.onInit(mContext, mMainView);

        // The lock container is hidden and the view returned here, so this path never attaches the
        // forgot or cancel listeners.
        if (isSecured == false) {
            mContainer.setVisibility(View.GONE);
            return mMainView;
        } else {
            // The pattern controller is only built when a stored pattern hash exists.
            if (mode == 0 && !delegate.getSettings().getSha1Pattern().isEmpty()) {

                isSecured = true;
                final LockPatternView mLockUnlock = mMainView.findViewById(R.id.patternview_unlock);
                mLockUnlock.setVisibility(View.VISIBLE);
                mPatternLockLayout = new PatternLockController(mLockUnlock, textViewUnlock, delegate.getSettings());
                mPatternLockLayout.setIOnPatternListener(new PatternLockController.IOnPatternListener() {
                    @Override
                    public void onPatternStageChanged(PatternLockController.STAGE newStage) {
                    }

                    @Override
                    public void onPatternSuccess(PatternLockController.STAGE previousStage, List<LockPatternView.Cell> pattern) {
                        delegate.onStop(true);
                    }

                    @Override
                    public void onPatternWrong(PatternLockController.STAGE previousStage) {
                        // Only wrong entries in the Unlock stage vibrate, but every wrong entry
                        // counts toward the lockout.
                        if (previousStage == PatternLockController.STAGE.Unlock) {
                            doVibration(100);
                        }
                        attempt++;
                        checkAttemptPattern();
                    }
                });
                mPatternLockLayout.setViewPager(mPager);
                mPatternLockLayout.initView(PatternLockController.STAGE.Unlock);
                mProtectionLayout.setVisibility(View.VISIBLE);
            } else if (mode == 1 && !delegate.getSettings().getPasscode().isEmpty()) {
                isSecured = true;
                mMainView.findViewById(R.id.passcode_lock).setVisibility(View.VISIBLE);
                mPasscodeLockLayout = new PasscodeLockController(mMainView, delegate.getSettings(), textViewUnlock);
                mPasscodeLockLayout.initLockVerifyUi();
                mPasscodeLockLayout.setListener(new PasscodeLockController.IPasscodeListener() {
                    @Override
                    public void onPasscodeSuccess(PasscodeLockController.STAGE previousStage) {
                        delegate.onStop(true);
                    }

                    @Override
                    public void onPasscodeWrongSilent() {
                        // Silent and normal wrong passcodes both count toward the same limit.
                        attempt++;
                        checkAttempt();
                    }

                    @Override
                    public void onPasscodeWrong(PasscodeLockController.STAGE previousState) {
                        attempt++;
                        checkAttempt();
                    }
                });

                mProtectionLayout.setVisibility(View.VISIBLE);
            } else {
                // The secure setting is on, but nothing is stored for the chosen mode, so the
                // overlay behaves as unlocked. Swipes then dismiss it, because both controllers
                // are null.
                isSecured = false;
                mContainer.setVisibility(View.GONE);
            }
        }

        mMainView.findViewById(R.id.bt_forgot).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Replaces the status text with a recovery prompt naming the lock type. It then
                // hides both lock views, asks the delegate to show the keyboard, and focuses the
                // recovery field.
                textViewUnlock.setText(mContext.getString(R.string.txt_forget_recovery,
                        mContext.getString(mode == 0 ? R.string.lock_pattern
                                : R.string.lock_password)));
                mMainView.findViewById(R.id.bt_forgot).setVisibility(View.INVISIBLE);
                layoutRecover.setVisibility(View.VISIBLE);
                mMainView.findViewById(R.id.patternview_unlock).setVisibility(View.GONE);
                mMainView.findViewById(R.id.passcode_lock).setVisibility(View.GONE);
                delegate.updateKeyboard(true);
                editText.requestFocus();
            }
        });
        mMainView.findViewById(R.id.bt_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Undoes the forgot step and restores whichever lock view matches the mode.
                mMainView.findViewById(R.id.bt_forgot).setVisibility(View.VISIBLE);
                layoutRecover.setVisibility(View.GONE);
                delegate.updateKeyboard(false);
                if (mode == 0) {
                    mPatternLockLayout.updateStage(PatternLockController.STAGE.Unlock);
                    mMainView.findViewById(R.id.patternview_unlock).setVisibility(View.VISIBLE);
                } else {
                    mPasscodeLockLayout.initLockVerifyUi();
                    mMainView.findViewById(R.id.passcode_lock).setVisibility(View.VISIBLE);
                }
            }
        });
        return mMainView;
    }

    /**
     * Style 0 draws a solid colour and style 1 a gradient. Any other style loads the custom
     * wallpaper file through Glide without disk caching. If that file is missing, the previous
     * image stays as it was.
     */
    private void setImage() {
        int style = settings.getWallpaperStyle(1);
        if (style == 0) {
            lockImage.setImageDrawable(new ColorDrawable(settings.getColorWallpaper(1)));
        } else if (style == 1) {
            lockImage.setImageDrawable(Utilities.createGradientDrawable(mContext, 1));
        } else {
            File aCustomWallpaper = settings.getWallpaper(1);
            if (aCustomWallpaper != null && aCustomWallpaper.exists()) {
                Glide.with(mContext)
                        .load(aCustomWallpaper)
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .fitCenter()
                        .into(lockImage);
            }
        }
    }

    private void openPasscodeLock() {
        mPager.setCurrentItem(0);
    }

    /**
     * Returns to the middle page and resets the dynamic view's alpha, which a partial swipe may
     * have left faded.
     */
    private void closeLock() {
        mPager.setCurrentItem(1);
        mDynamicView.setAlpha(1f);
    }

    private void checkAttempt() {
        // True from the fifth wrong entry on. Input is disabled on every such entry. The startTime
        // guard keeps a second timer chain from starting while a lockout is already running.
        if (attempt > 4) {
            mPasscodeLockLayout.setEnable(false);
            if (startTime > 0)
                return;
            startTime = System.currentTimeMillis();
            // The first countdown tick comes one second later. After that, mRunnable reschedules
            // itself.
            mHandler.postDelayed(mRunnable, 1000);
            mPasscodeLockLayout.setNewMode(PasscodeLockController.STAGE.WAIT);
        }
    }

    /**
     * The pattern version of checkAttempt. It follows the same rules but puts the pattern
     * controller into its Wait stage.
     */
    private void checkAttemptPattern() {
        if (attempt > 4) {
            mPatternLockLayout.setEnable(false);
            if (startTime > 0)
                return;
            startTime = System.currentTimeMillis();
            mHandler.postDelayed(mRunnable, 1000);
            mPatternLockLayout.updateStage(PatternLockController.STAGE.Wait);
        }
    }

    void onScreenOn() {
        // mUnlockBar is only set by initView, so a null value means there is no overlay yet.
        if (mUnlockBar == null)
            return;
        mUnlockBar.start();
        DynamicHandler._instance.register(mContext);
    }

    /**
     * Besides stopping updates, it puts the pager back on the middle page and calls
     * setPagingEnabled(true), so the next screen-on starts from a closed lock.
     */
    void onScreenOff() {
        if (mUnlockBar == null)
            return;
        mUnlockBar.stop();
        DynamicHandler._instance.unRegister(mContext);
        closeLock();
        mPager.setPagingEnabled(true);
    }

    /**
     * Safe to call before initView, since each part is checked for null on its own.
     */
    public void unregister() {
        if (mUnlockBar != null)
            mUnlockBar.stop();
        if (mContext != null) {
            DynamicHandler._instance.unRegister(mContext);
        }
    }
}
