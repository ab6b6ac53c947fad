/*
 * The contract each device-specific fingerprint backend implements. The two queries let callers
 * check support before starting a scan, and tag says which backend answered.
 */
package com.github.ajalt.reprint.core;

import android.support.v4.os.CancellationSignal;

/**
 * A fingerprint API of one kind of device.
 */
public interface ReprintModule {
    boolean isHardwarePresent();

    boolean hasFingerprintRegistered();

    /**
     * Starts a scan that reports to the listener until it succeeds, fails fatally or the signal is
     * cancelled.
     */
    void authenticate(CancellationSignal cancellationSignal, AuthenticationListener listener,
                      Reprint.RestartPredicate restartPredicate);

    /**
     * Tells modules apart; reported to listeners as moduleTag.
     */
    int tag();
}
