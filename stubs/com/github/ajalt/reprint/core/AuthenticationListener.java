/*
 * Stand-in for Reprint's AuthenticationListener, written for this project: the callback of
 * Reprint.authenticate.
 */
package com.github.ajalt.reprint.core;

public interface AuthenticationListener {
    /** A recognised finger was read. */
    void onSuccess(int moduleTag);

    /**
     * A read failed. When fatal is true the authentication has ended and no more callbacks
     * follow; otherwise the reader keeps listening.
     */
    void onFailure(AuthenticationFailureReason failureReason, boolean fatal, CharSequence errorMessage,
                   int moduleTag, int errorCode);
}
