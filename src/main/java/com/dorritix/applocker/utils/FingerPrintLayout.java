/*
 * Shows a fingerprint prompt inside a lock-screen container and tracks a fingerprint session
 * started through FingerPrintActivity.startFinger. startListener resets the prompt, registers a
 * receiver for six broadcast actions and starts the session. Each broadcast then changes the icon
 * and status text, shows the given view, or calls the unlock listener on success and on error.
 * stopListener ends the session and unregisters the receiver. ACTION_DESTROY does the same and
 * also resets the delegate's mode.
 */
package com.dorritix.applocker.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorritix.applocker.FingerPrintActivity;
import com.dorritix.applocker.R;
import com.dorritix.applocker.service.BasePrivacyService;
import com.dorritix.applocker.service.applock.IAppLockDelegate;

public class FingerPrintLayout {

  private ImageView mIcon;
  private TextView mErrorTextView;
  private View view;

  private IUnlockListener mListener;
  /**
   * True only while the receiver is registered, so stopListener unregisters it at most once.
   */
  private boolean started = false;
  /**
   * Black at 0x42 of 0xFF alpha, used for the faint idle hint text.
   */
  private int hintColor = 0x42000000;
  private final IAppLockDelegate mAppLockDelegate;

  public static final String ACTION_RESET = "applock.finger.ACTION_RESET";
  public static final String ACTION_SHOW = "applock.finger.ACTION_SHOW";
  public static final String ACTION_DESTROY = "applock.finger.ACTION_DESTROY";
  public static final String ACTION_ERROR = "applock.finger.ACTION_ERROR";
  public static final String ACTION_AUTHENTICATED = "applock.finger.ACTION_AUTHENTICATED";
  public static final String ACTION_AUTHENTICATED_PRE =
      "applock.finger.ACTION_AUTHENTICATED_PRE";

  private BroadcastReceiver mReceiver = new BroadcastReceiver() {
    @Override public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (action == null) return;

      // This action only calls the listener; the success icon and text come from
      // ACTION_AUTHENTICATED_PRE.
      if (action.equals(ACTION_AUTHENTICATED) && mListener != null) {
        mListener.onSuccess();
      } else if (action.equals(ACTION_SHOW) && view != null) {
        view.setVisibility(View.VISIBLE);
      } else if (action.equals(ACTION_AUTHENTICATED_PRE)) {
        mIcon.setImageResource(R.drawable.ic_fingerprint_success);
        mErrorTextView.setTextColor(Color.WHITE);
        mErrorTextView.setText(
            mErrorTextView.getResources().getString(R.string.fingerprint_success));
      } else if (action.equals(ACTION_ERROR)) {
        // The text comes from the "error_msg" extra; if the extra is missing, the status line
        // shows empty.
        String message = intent.getStringExtra("error_msg");
        mIcon.setImageResource(R.drawable.ic_fingerprint_error);
        mErrorTextView.setText(message);
        // Opaque orange-red for errors, in contrast with the faint hint colour.
        mErrorTextView.setTextColor(0xFFF4511E);

        if (mListener != null) {
          mListener.error();
        }
      } else if (action.equals(ACTION_RESET)) {
        reset();
      } else if (action.equals((ACTION_DESTROY))) {
        stopListener();
        if (mAppLockDelegate != null) {
          mAppLockDelegate.resetMode();
        }
      }
    }
  };

  public FingerPrintLayout(IAppLockDelegate delegate, FrameLayout container,
      IUnlockListener mListener) {
    this.mAppLockDelegate = delegate;
    this.mListener = mListener;
    // Without a fingerprint (as AppSettings.hasFinger reports), nothing is inflated, and mIcon and
    // mErrorTextView stay null.
    boolean hasFinger = AppSettings.hasFinger(delegate.getContext());
    if (hasFinger) {
      View view = LayoutInflater.from(getContext())
          .inflate(R.layout.fingerprint_dialog_content, container, false);
      mIcon = view.findViewById(R.id.fingerprint_icon);
      mErrorTextView = view.findViewById(R.id.fingerprint_status);

      // The container is emptied first so the prompt is its only child.
      container.removeAllViews();
      container.addView(view);
      mErrorTextView.setTextColor(hintColor);
    }
  }

  public Context getContext() {
    return mAppLockDelegate.getContext();
  }

  public void startListener(View view) {
    // This is the view that ACTION_SHOW makes visible.
    this.view = view;
    // Calling again first ends the earlier session and registration, so only one registration is
    // live at a time.
    if (started) stopListener();
    try {

      reset();

      IntentFilter filter = new IntentFilter();
      filter.addAction(ACTION_AUTHENTICATED);
      filter.addAction(ACTION_AUTHENTICATED_PRE);
      filter.addAction(ACTION_ERROR);
      filter.addAction(ACTION_RESET);
      filter.addAction(ACTION_SHOW);
      filter.addAction(ACTION_DESTROY);
      // From Android 13 the receiver is registered as not exported, so only broadcasts from this
      // app reach it. On earlier versions, senders must hold the service's receiver permission.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        mAppLockDelegate.getContext()
            .registerReceiver(mReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
      } else {
        mAppLockDelegate.getContext()
            .registerReceiver(mReceiver, filter, BasePrivacyService.RECEIVER_PERMISSION, null);
      }
      FingerPrintActivity.startFinger(mAppLockDelegate.getContext());
      // Set only when every step above succeeded; an exception leaves it false and is swallowed.
      started = true;
    } catch (Exception ignored) {
    }
  }

  public void stopListener() {
    try {
      // The session is stopped even when nothing was registered; only the unregister depends on
      // started.
      FingerPrintActivity.stopFinger();
      if (!started) return;
      mAppLockDelegate.getContext().unregisterReceiver(mReceiver);
      started = false;
    } catch (Exception ignored) {
    }
  }

  /**
   * Restores the idle look: the hint text in the faint colour and the ic_finger_g icon.
   */
  private void reset() {
    mErrorTextView.setTextColor(hintColor);
    mErrorTextView.setText(mErrorTextView.getResources().getString(R.string.fingerprint_hint));
    mIcon.setImageResource(R.drawable.ic_finger_g);
  }

  public interface IUnlockListener {
    void onSuccess();

    void error();
  }
}
