/*
 * Stand-in for Reprint's ReprintInternal, written for this project: one fingerprint reader bound
 * to a context, handing on to Android's FingerprintManager (API 23+; older devices have none).
 */
package com.github.ajalt.reprint.core;

import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;

/**
 * Wraps Android's FingerprintManager for one context. manager() gives null below API 23 or when
 * the service lookup throws, and the presence checks and authenticate all go through it.
 * authenticate cancels any earlier listening first and keeps the new CancellationSignal in
 * mCancellationSignal, which cancelAuthentication uses. Callbacks of a cancelled signal are
 * dropped, and success and fatal errors clear the field. Rejected fingers and help messages go to
 * the listener as non-fatal failures, all under the one fixed module tag.
 */
public class ReprintInternal {

    /** Tag of the only module here, the system fingerprint reader. */
    private static final int MODULE_TAG = 1;

    private final Context mContext;
    private CancellationSignal mCancellationSignal;

    ReprintInternal(Context context) {
        mContext = context;
    }

    Context getContext() {
        return mContext;
    }

    @SuppressWarnings("deprecation")
    private FingerprintManager manager() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return null;
        }
        try {
            return (FingerprintManager) mContext.getSystemService(Context.FINGERPRINT_SERVICE);
        } catch (RuntimeException e) {
            // Some devices throw instead of returning null when the service is missing.
            return null;
        }
    }

    @SuppressWarnings("deprecation")
    boolean isHardwarePresent() {
        FingerprintManager manager = manager();
        return manager != null && manager.isHardwareDetected();
    }

    @SuppressWarnings("deprecation")
    boolean hasFingerprintRegistered() {
        FingerprintManager manager = manager();
        return manager != null && manager.hasEnrolledFingerprints();
    }

    /**
     * Cancels any listening still running, then listens again. Each call answers one listener;
     * a rejected finger leaves the reader listening, an error ends it.
     */
    @SuppressWarnings("deprecation")
    void authenticate(final AuthenticationListener listener) {
        cancelAuthentication();
        FingerprintManager manager = manager();
        if (manager == null || !manager.isHardwareDetected()) {
            listener.onFailure(AuthenticationFailureReason.NO_HARDWARE, true,
                    "Fingerprint reader not available", MODULE_TAG, 0);
            return;
        }
        if (!manager.hasEnrolledFingerprints()) {
            listener.onFailure(AuthenticationFailureReason.NO_FINGERPRINTS_REGISTERED, true,
                    "No fingerprint registered", MODULE_TAG, 0);
            return;
        }
        final CancellationSignal signal = new CancellationSignal();
        mCancellationSignal = signal;
        manager.authenticate(null, signal, 0, new FingerprintManager.AuthenticationCallback() {
            @Override
            public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
                if (signal.isCanceled()) return;
                if (mCancellationSignal == signal) mCancellationSignal = null;
                listener.onSuccess(MODULE_TAG);
            }

            @Override
            public void onAuthenticationFailed() {
                if (signal.isCanceled()) return;
                listener.onFailure(AuthenticationFailureReason.AUTHENTICATION_FAILED, false,
                        "Fingerprint not recognised, try again", MODULE_TAG, 0);
            }

            @Override
            public void onAuthenticationHelp(int helpCode, CharSequence helpString) {
                if (signal.isCanceled()) return;
                listener.onFailure(AuthenticationFailureReason.SENSOR_FAILED, false, helpString,
                        MODULE_TAG, helpCode);
            }

            @Override
            public void onAuthenticationError(int errorCode, CharSequence errString) {
                // The error a cancel causes is not reported: the caller asked for it.
                if (signal.isCanceled() || errorCode == FingerprintManager.FINGERPRINT_ERROR_CANCELED) return;
                if (mCancellationSignal == signal) mCancellationSignal = null;
                listener.onFailure(reasonOf(errorCode), true, errString, MODULE_TAG, errorCode);
            }
        }, new Handler(Looper.getMainLooper()));
    }

    private static AuthenticationFailureReason reasonOf(int errorCode) {
        switch (errorCode) {
            case FingerprintManager.FINGERPRINT_ERROR_HW_UNAVAILABLE:
                return AuthenticationFailureReason.HARDWARE_UNAVAILABLE;
            case FingerprintManager.FINGERPRINT_ERROR_LOCKOUT:
                return AuthenticationFailureReason.LOCKED_OUT;
            case FingerprintManager.FINGERPRINT_ERROR_TIMEOUT:
                return AuthenticationFailureReason.TIMEOUT;
            case FingerprintManager.FINGERPRINT_ERROR_UNABLE_TO_PROCESS:
                return AuthenticationFailureReason.SENSOR_FAILED;
            default:
                return AuthenticationFailureReason.UNKNOWN;
        }
    }

    /** Stops the running listening, if any. */
    void cancelAuthentication() {
        if (mCancellationSignal != null) {
            mCancellationSignal.cancel();
            mCancellationSignal = null;
        }
    }
}
