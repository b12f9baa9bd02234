/*
 * Stand-in for Reprint's AuthenticationFailureReason, written for this project: why a
 * fingerprint authentication failed, as handed to AuthenticationListener.onFailure.
 */
package com.github.ajalt.reprint.core;

public enum AuthenticationFailureReason {
    /** The device has no fingerprint reader. */
    NO_HARDWARE,
    /** The reader is present but cannot be used right now. */
    HARDWARE_UNAVAILABLE,
    /** No finger is enrolled on the device. */
    NO_FINGERPRINTS_REGISTERED,
    /** The reader could not read the finger (dirty sensor, moved too fast...). */
    SENSOR_FAILED,
    /** Too many attempts: the reader is locked for a while. */
    LOCKED_OUT,
    /** The reader gave up waiting for a finger. */
    TIMEOUT,
    /** A finger was read but it is not one of the enrolled ones. */
    AUTHENTICATION_FAILED,
    /** Any other error the reader reports. */
    UNKNOWN
}
