/*
 * Stand-in for Reprint's Reprint facade, written for this project: static entry points that hand
 * on to Android's FingerprintManager through ReprintInternal.
 */
package com.github.ajalt.reprint.core;

import android.content.Context;

public class Reprint {

    private static ReprintInternal sInstance;

    private Reprint() {
    }

    /**
     * Binds the reader to the application context. Safe to call again: later calls only refresh
     * the binding.
     */
    public static void initialize(Context context) {
        getInstance(context);
    }

    /** The reader bound to the application context of the given context. */
    public static synchronized ReprintInternal getInstance(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (sInstance == null || sInstance.getContext() != app) {
            sInstance = new ReprintInternal(app);
        }
        return sInstance;
    }

    /** False until initialize has run, or when the device has no usable reader. */
    public static boolean isHardwarePresent() {
        return sInstance != null && sInstance.isHardwarePresent();
    }

    /** False until initialize has run, or when no finger is enrolled. */
    public static boolean hasFingerprintRegistered() {
        return sInstance != null && sInstance.hasFingerprintRegistered();
    }

    /**
     * Starts listening for a finger on the given reader; results go to the listener on the main
     * thread. Without a reader the listener gets a fatal NO_HARDWARE failure.
     */
    public static void authenticate(ReprintInternal reprint, AuthenticationListener listener) {
        if (reprint == null) {
            listener.onFailure(AuthenticationFailureReason.NO_HARDWARE, true,
                    "Fingerprint reader not available", 0, 0);
            return;
        }
        reprint.authenticate(listener);
    }

    /** Stops the listening started by authenticate, if any. */
    public static void cancelAuthentication(ReprintInternal reprint) {
        if (reprint != null) {
            reprint.cancelAuthentication();
        }
    }
}
