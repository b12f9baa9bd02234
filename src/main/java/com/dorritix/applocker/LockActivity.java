/*
 * Shows the unlock screen either for this app or for another package named in the launching
 * intent, and checks the user with a pattern, a passcode or a fingerprint according to stored
 * settings. onCreate decides which package is guarded. onInitLock then builds the layout, wires
 * the controllers' callbacks and picks the mode. Every success path sets isSuccess and goes
 * through onSuccess, which broadcasts the unlocked package. Wrong input goes through
 * onFailed(int), which counts attempts, may photograph the user and closes the screen at the
 * fourth, while onStop treats any exit without isSuccess as giving up.
 */
package com.dorritix.applocker;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.github.ajalt.reprint.core.AuthenticationFailureReason;
import com.github.ajalt.reprint.core.AuthenticationListener;
import com.github.ajalt.reprint.core.Reprint;
import com.github.ajalt.reprint.core.ReprintInternal;
import com.dorritix.applocker.intruder.IntruderItem;
import com.dorritix.applocker.intruder.IntruderSelfieTaker;
import com.dorritix.applocker.passcodelock.PasscodeLockController;
import com.dorritix.applocker.patternlock.LockPatternView;
import com.dorritix.applocker.patternlock.PatternLockController;
import com.dorritix.applocker.service.PrivacyService;
import com.dorritix.applocker.service.applock.AppLockLayout;
import com.dorritix.applocker.utils.AppSettings;
import com.dorritix.applocker.utils.Utilities;

import java.io.File;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class LockActivity extends Activity {
    /**
     * Static, so it outlives the activity and lets a later lock screen reuse the decoded wallpaper
     * by file path without loading it again; onResourceReady recycles and removes every entry
     * before adding one, so at most one bitmap is held here.
     */
    private static final Map<String, Bitmap> mLocalCache = Collections.synchronizedMap(new LinkedHashMap<>(3));
    /**
     * ARGB color with a low alpha for the fingerprint status text while no error is shown;
     * resetFinger restores it after the red-orange error color.
     */
    private final int hintColor = 0x42000000;
    /**
     * 0 means pattern and 1 means passcode, as read by onModeChange and forget; the value is also
     * passed to onFailed and to the reset screen.
     */
    private int mLockModeValue = 0;
    private IntruderSelfieTaker mSelfieTaker;
    private String blockedPackage;
    private String blockActivity;
    private boolean isOtherApp = false;
    private TextView mTvMessage;
    private PasscodeLockController mPasswordView;
    private PatternLockController mPatternView;
    private View layoutRecover;
    private boolean finger = false;
    /**
     * Set before every intended exit (success, opening the reset screen, onError) so that onStop
     * does not treat that stop as giving up.
     */
    private boolean isSuccess = false;
    private FrameLayout mFrameFinger;
    private ReprintInternal reprintInternal;
    private ImageView mIcon;
    private TextView mErrorTextView;

    /**
     * Counts wrong entries from all methods in this activity instance; onFailed(int) acts on the
     * values 1, 2 and 4.
     */
    int mAttempt = 0;
    private EditText editText;
    private AppSettings settings;

    protected void initStatusBar() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        // The translucent flag set just above is cleared again here, because setStatusBarColor
        // only takes effect with FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS and without the translucent
        // flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            // Transparent status bar with the content laid out behind it
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.TRANSPARENT);
        }
    }

    /**
     * Leaving the screen without unlocking counts as giving up. Every exit path that should not
     * trigger this sets isSuccess before the activity stops.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (!isSuccess) {
            //for closing this screen.
            onError();
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Fades the screen in instead of using the default window animation.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

        super.onCreate(savedInstanceState);
        // Settings must be initialized before AppSettings.get() is used below.
        AppSettings.init(getApplicationContext());

        settings = AppSettings.get();
        int mode = settings.getLockModeValue();

        // Without a stored pattern hash or with a negative mode, no lock is set up, so the user is
        // sent to setup and this screen closes before any layout is built.
        if (AppSettings.get().getSha1Pattern() == null || mode < 0) {
            startActivity(new Intent(this, StartActivity.class));
            finish();
            return;
        }

        Bundle bundle = getIntent().getExtras();
        // Only an "applock.show…" action that carries a package extra locks another app. Anything
        // else, a missing action too, guards this app itself.
        if (getIntent().getAction() != null && getIntent().getAction().startsWith("applock.show") && bundle != null && bundle.containsKey("extra.package_to_lock")) {
            blockedPackage = bundle.getString("extra.package_to_lock");
            isOtherApp = true;
        } else {
            blockedPackage = getPackageName();

        }

        // The activity extra is optional; null is passed on to the icon lookup and to intruder
        // records.
        if (bundle != null && bundle.containsKey("extra.app_activity_to_lock")) {
            blockActivity = bundle.getString("extra.app_activity_to_lock");
        } else {
            blockActivity = null;
        }


        initStatusBar();

        // Fetched before onInitLock, because initFinger starts authentication with this instance.
        reprintInternal = Reprint.getInstance(this);
        onInitLock(mode);

        final TextView tvAppname = findViewById(R.id.tv_appname);

        // Name and icon are filled in only for another app; for this app the layout's own content
        // stays.
        if (isOtherApp) {
            String appName = AppLockLayout.getAppName(this, blockedPackage);
            tvAppname.setText(appName);

            ImageView imageView = findViewById(R.id.iv_app_icon);

            Drawable drawable = AppLockLayout.getDrawable(getApplicationContext(), blockedPackage, blockActivity);

            if (drawable != null) {
                imageView.setImageDrawable(drawable);
                imageView.setVisibility(View.VISIBLE);
            } else {
                imageView.setVisibility(View.GONE);
            }
        }
    }

    private void onInitLock(int mode) {
        setContentView(R.layout.activity_lock);
        PrivacyService.startService(getApplicationContext());

        mFrameFinger = findViewById(R.id.finger_parent);

        // Created on every launch, but the camera is only prepared after the first wrong entry, as
        // onFailed(int) decides.
        mSelfieTaker = new IntruderSelfieTaker(this, settings);
        // Fingerprint is offered only when the device supports it and the user enabled it;
        // initFinger relies on this flag.
        finger = AppSettings.hasFinger(this) && settings.isFinger(this);
        initFinger();
        mTvMessage = findViewById(R.id.tv_unlock_message);
        layoutRecover = findViewById(R.id.ll_forget);

        layoutRecover.setVisibility(View.GONE);
        // The recovery secret. With none stored, the forgot button stays invisible, so the
        // recovery panel can only be reached through the forget extra.
        final String pin = settings.getLucky();

        findViewById(R.id.bt_forgot).setVisibility(pin == null ? View.INVISIBLE : View.VISIBLE);

        editText = findViewById(R.id.et_secret_num_an);
        // The keyboard's Done action submits the secret as if the button had been tapped.
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    findViewById(R.id.bt_secret_num).performClick();
                    return true;

                }
                return false;
            }
        });
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                ((EditText) findViewById(R.id.et_secret_num_an)).setError(null);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        findViewById(R.id.bt_secret_num).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Editable editable = ((EditText) findViewById(R.id.et_secret_num_an)).getText();
                // Input shorter than 4 characters is rejected before it is compared with the
                // secret; with none stored, any input is wrong.
                if (editable != null && editable.length() >= 4) {
                    if (editable.toString().equals(pin)) {
                        // Set before the reset screen covers this one, so onStop does not close
                        // the lock meanwhile; request code 22 is matched in onActivityResult.
                        isSuccess = true;
                        startActivityForResult(new Intent(LockActivity.this, ResetActivity.class)
                                .putExtra("reset_mode", mLockModeValue), 22);

                    } else {
                        ((EditText) findViewById(R.id.et_secret_num_an)).setError("Wront Secret");
                    }
                    // The keyboard is hidden after every attempt of full length, right or wrong.
                    hide();
                } else {
                    ((EditText) findViewById(R.id.et_secret_num_an)).setError("Enter at least 4 digit");

                }

            }
        });

        LockPatternView lockPatternView = findViewById(R.id.patternview_unlock);
        // Both controllers write their prompts into the same message view; onModeChange shows only
        // the one that matches the mode.
        mPatternView = new PatternLockController(lockPatternView, mTvMessage, settings);
        mPasswordView = new PasscodeLockController(findViewById(R.id.content_lock), settings, mTvMessage);

        findViewById(R.id.bt_forgot).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Uses the current mode so that the recovery text names either the pattern or the
                // password.
                forget(mLockModeValue);
            }
        });

        mPatternView.setIOnPatternListener(new PatternLockController.IOnPatternListener() {
            @Override
            public void onPatternStageChanged(PatternLockController.STAGE stage) {

            }

            @Override
            public void onPatternSuccess(PatternLockController.STAGE stage, List<LockPatternView.Cell> cells) {
                isSuccess = true;
                onSuccess();
            }

            @Override
            public void onPatternWrong(PatternLockController.STAGE stage) {
                onFailed(mLockModeValue);
            }
        });

        mPasswordView.setListener(new PasscodeLockController.IPasscodeListener() {
            @Override
            public void onPasscodeSuccess(PasscodeLockController.STAGE stage) {
                isSuccess = true;

                onSuccess();
            }

            @Override
            public void onPasscodeWrongSilent() {
                // Silent and visible wrong entries count the same toward the attempt limit.
                onFailed(mLockModeValue);

            }

            @Override
            public void onPasscodeWrong(PasscodeLockController.STAGE stage) {
                onFailed(mLockModeValue);
            }
        });

        // A forget extra opens straight into recovery. forget uses the mode only for its text and
        // onModeChange is skipped, so mLockModeValue is set here for onBackPressed and the reset
        // screen.
        if (getIntent().hasExtra("forget")) {
            forget(mode);
            mLockModeValue = mode;
        } else {
            onModeChange(mode);
        }
        int color = settings.getThemeColor();
        final TextView tvAppname = findViewById(R.id.tv_appname);
        tvAppname.setTextColor(color);

        // Runs last because it needs the image view from the layout set above.
        loadWallpaper();
    }

    /**
     * Hides the keyboard through the secret field's window token and drops focus so the keyboard
     * does not reopen.
     */
    private void hide() {
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(editText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        getWindow().getDecorView().clearFocus();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 22 is the reset screen started from the recovery panel; only RESULT_OK completes
        // the unlock.
        if (requestCode == 22) {
            if (resultCode == RESULT_OK) {
                isSuccess = true;
                onSuccess();
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Turns off the transition animation each time the screen becomes visible again.
        overridePendingTransition(0, 0);
    }

    @Override
    public void onBackPressed() {
        // Back inside the recovery panel returns to the lock for the current mode. Otherwise the
        // activity finishes without isSuccess, so onStop runs onError.
        if (layoutRecover.getVisibility() == View.VISIBLE) {

            findViewById(R.id.bt_forgot).setVisibility(View.VISIBLE);
            onModeChange(mLockModeValue);
            return;
        }
        super.onBackPressed();
    }

    private void initFinger() {

        // The fingerprint view is inflated into the placeholder frame and authentication starts at
        // once; without fingerprint the frame is just emptied.
        if (finger) {

            View v = getLayoutInflater().inflate(R.layout.fingerprint_dialog_content, null);

            mIcon = v.findViewById(R.id.fingerprint_icon);

            mErrorTextView = v.findViewById(R.id.fingerprint_status);
            mErrorTextView.setTextColor(hintColor);
            mFrameFinger.removeAllViews();
            mFrameFinger.addView(v);
            Reprint.authenticate(reprintInternal, new AuthenticationListener() {
                @Override
                public void onSuccess(int moduleTag) {
                    isSuccess = true;
                    LockActivity.this.onSuccess();
                }

                @Override
                public void onFailure(AuthenticationFailureReason failureReason, boolean fatal, CharSequence errorMessage, int moduleTag, int errorCode) {

                    // Each failure shows the error icon and the library's message in opaque
                    // red-orange, and counts as a wrong entry with pass type 2.
                    mIcon.setImageResource(R.drawable.ic_fingerprint_error);

                    mErrorTextView.setText(errorMessage);
                    mErrorTextView.setTextColor(0xfff4511e);
                    onFailed(2);

                }
            });
        } else {
            mFrameFinger.removeAllViews();
        }
    }

    private void resetFinger() {
        // Null when fingerprint was never set up, since only initFinger assigns these views.
        if (mErrorTextView == null) {
            return;
        }
        mErrorTextView.setTextColor(hintColor);
        mErrorTextView.setText(mErrorTextView.getResources().getString(R.string.fingerprint_hint));

        mIcon.setImageResource(R.drawable.ic_finger_g);
    }

    @Override
    protected void onDestroy() {
        Reprint.cancelAuthentication(reprintInternal);
        destroy();
        super.onDestroy();
    }

    /**
     * Values other than 0 and 1 change neither lock view but still hide the recovery panel.
     */
    public void onModeChange(int mode) {
        mLockModeValue = mode;
        if (mode == 0) {
            initPattern();
        } else if (mode == 1) {
            initPassword();
        }
        layoutRecover.setVisibility(View.GONE);
    }

    private void initPattern() {
        mPatternView.updateStage(PatternLockController.STAGE.Unlock);
        mPatternView.reset();
        findViewById(R.id.patternview_unlock).setVisibility(View.VISIBLE);
        findViewById(R.id.passcode_lock).setVisibility(View.GONE);
    }

    private void initPassword() {
        mPasswordView.initVerifyUi();
        mPasswordView.init(PasscodeLockController.STAGE.MODE_VERIFY);
        findViewById(R.id.patternview_unlock).setVisibility(View.GONE);
        findViewById(R.id.passcode_lock).setVisibility(View.VISIBLE);

    }

    /**
     * Replaces both lock views with the recovery panel, clears the secret field and hides the
     * forgot button until onBackPressed shows it again; any mode other than 0 is described as a
     * password.
     */
    private void forget(int mode) {

        editText.requestFocus();
        ((EditText) findViewById(R.id.et_secret_num_an)).setText("");
        mTvMessage.setText(getString(R.string.txt_forget_recovery, getString(mode == 0 ? R.string.lock_pattern : R.string.lock_password)));
        findViewById(R.id.bt_forgot).setVisibility(View.INVISIBLE);
        layoutRecover.setVisibility(View.VISIBLE);
        findViewById(R.id.patternview_unlock).setVisibility(View.GONE);
        findViewById(R.id.passcode_lock).setVisibility(View.GONE);
    }

    /**
     * Reached at the fourth wrong entry.
     */
    private void onFailed() {
        onError();
    }

    /**
     * The broadcast is limited to this app's own package and carries the unlocked package name in
     * "extra". For another app the lock only finishes; for this app the home screen opens first.
     */
    protected void onSuccess() {
        PrivacyService.startService(getApplicationContext());

        if (isOtherApp) {
            sendBroadcast(new Intent().setAction("applock.watcher.APP_UNLOCKED").putExtra("extra", blockedPackage).setPackage(getPackageName()));
            finish();
            return;
        }
        sendBroadcast(new Intent().setAction("applock.watcher.APP_UNLOCKED").putExtra("extra", getPackageName()).setPackage(getPackageName()));
        startActivity(new Intent(this, HomeActivity.class));
        finish();
    }

    /**
     * For another app, the user is sent to the launcher so the locked app stays hidden. isSuccess
     * is set so the onStop that follows finish() does not call this again.
     */
    protected void onError() {
        if (isOtherApp) {
            Intent intent = new Intent();
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
        isSuccess = true;

        finish();

    }

    private void loadWallpaper() {

        ImageView imageWallpaper = findViewById(R.id.image_wallpaper);
        // Style 0 is a plain color, 1 a gradient, and any other value an image file taken from
        // settings.
        int style = AppSettings.get().getWallpaperStyle(0);
        if (style == 0) {
            imageWallpaper.setImageDrawable(new ColorDrawable(AppSettings.get().getColorWallpaper(0)));

        } else if (style == 1) {
            imageWallpaper.setImageDrawable(Utilities.createGradientDrawable(this, 0));

        } else {

            File f;

            f = settings.getWallpaper(0);
            if (f == null)
                return;

            String file = f.getAbsolutePath();
            // A cached bitmap for the same path is reused unless it was recycled, which happens
            // when a different wallpaper took its place.
            if (mLocalCache.containsKey(file)) {
                Bitmap b = mLocalCache.get(file);
                if (b != null && !b.isRecycled()) {
                    imageWallpaper.setImageBitmap(b);
                    return;
                }
            }

            if (f != null && f.exists()) {

                // Glide decodes the file without a disk cache; the listener returns false so that
                // Glide still sets the image on the view itself.
                Glide.with(this).load(f).asBitmap().diskCacheStrategy(DiskCacheStrategy.NONE).
                        listener(new RequestListener<File, Bitmap>() {
                            @Override
                            public boolean onException(Exception e, File model, Target<Bitmap> target, boolean isFirstResource) {
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(Bitmap resource, File model, Target<Bitmap> target, boolean isFromMemoryCache, boolean isFirstResource) {

                                // A mutable ARGB_8888 copy is cached instead of the bitmap Glide
                                // placed in the view, so recycling the cached copy later leaves
                                // the shown bitmap alone.
                                Bitmap ground = resource.copy(Bitmap.Config.ARGB_8888, true);
                                // Every older entry is recycled and removed first, which keeps at
                                // most one bitmap in memory.
                                for (Iterator<Map.Entry<String, Bitmap>> iterator = mLocalCache.entrySet().iterator(); iterator.hasNext(); ) {
                                    Map.Entry<String, Bitmap> entry = iterator.next();
                                    Bitmap bmp = entry.getValue();
                                    if (bmp != null && !bmp.isRecycled()) {
                                        bmp.recycle();
                                    }
                                    iterator.remove();
                                }
                                if (f != null) {
                                    mLocalCache.put(f.getAbsolutePath(), ground);
                                }
                                return false;
                            }
                        })
                        .into(imageWallpaper);
            }

        }

    }

    public void onFailed(int lockModeValue) {
        // With auto photo on, the first wrong entry prepares the camera, the second takes the
        // photo and the third adds nothing. The fourth closes the screen through onFailed()
        // whatever the setting.
        mAttempt++;
        if (mAttempt >= 4) {
            onFailed();
        } else {
            if (settings.getAutoRecordPic()) {
                if (mAttempt == 1) {
                    mSelfieTaker.init();
                }

                if (mAttempt == 2) {
                    takePicture(lockModeValue);

                }
            }
        }
    }

    /**
     * Builds an intruder record with the time, the guarded package and the pass type as callers
     * pass it (0 pattern, 1 passcode, 2 fingerprint). When this app is guarded, the fixed label
     * LauncherActivity stands in for the activity name.
     */
    private void takePicture(int passType) {

        IntruderItem item = new IntruderItem();

        item.setTime(System.currentTimeMillis());
        item.setPackageName(blockedPackage);
        item.setPassType(passType);

        if (mSelfieTaker != null) {

            if (getPackageName().equals(blockedPackage)) {
                item.setActivity("LauncherActivity");
            } else {
                item.setActivity(blockActivity);

            }
            mSelfieTaker.takePicture(item);

        }
    }

    /**
     * Returns the controllers and fingerprint views to their idle state, releases the selfie taker
     * and cancels authentication; onDestroy calls it.
     */
    public void destroy() {

        if (mPasswordView != null) {
            mPasswordView.initVerifyUi();
        }

        if (mPatternView != null) {
            mPatternView.reset();
        }

        if (mSelfieTaker != null) {
            mSelfieTaker.release();
        }
        resetFinger();
        Reprint.cancelAuthentication(reprintInternal);

    }

}
