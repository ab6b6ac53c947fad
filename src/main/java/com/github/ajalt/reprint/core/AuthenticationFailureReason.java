/*
 * Lists the reasons passed to onFailure. UNKNOWN covers any platform error code that has no
 * mapping.
 */
package com.github.ajalt.reprint.core;

public enum AuthenticationFailureReason {
    NO_HARDWARE,
    HARDWARE_UNAVAILABLE,
    NO_FINGERPRINTS_REGISTERED,
    SENSOR_FAILED,
    TIMEOUT,
    LOCKED_OUT,
    AUTHENTICATION_FAILED,
    UNKNOWN
}
