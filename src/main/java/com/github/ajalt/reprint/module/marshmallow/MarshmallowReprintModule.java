/*
 * Wraps FingerprintManager for the ReprintModule contract. Each query fetches the system service
 * again and answers false when the service is missing or USE_FINGERPRINT is not granted, logging
 * the second case. A scan turns platform callbacks into listener calls: success, a non-fatal miss
 * for an unrecognised finger, or an error mapped by reasonOf. Timeouts and unreadable images start
 * a new scan on the same cancellation signal while the restart predicate allows it, and every
 * other error ends the scan with a fatal failure.
 */
package com.github.ajalt.reprint.module.marshmallow;

import android.annotation.TargetApi;
import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.support.v4.os.CancellationSignal;

import com.github.ajalt.reprint.core.R;
import com.github.ajalt.reprint.core.AuthenticationFailureReason;
import com.github.ajalt.reprint.core.AuthenticationListener;
import com.github.ajalt.reprint.core.Reprint;
import com.github.ajalt.reprint.core.ReprintModule;

/**
 * The platform fingerprint API of Android 6.0 (API 23) and later.
 */
@TargetApi(Build.VERSION_CODES.M)
public class MarshmallowReprintModule implements ReprintModule {
    /**
     * Sent as moduleTag with every success and failure from this module.
     */
    private static final int TAG = 1;

    private final Context context;
    private final Reprint.Logger logger;

    public MarshmallowReprintModule(Context context, Reprint.Logger logger) {
        // Keeps the application context, so the module does not hold on to an activity.
        this.context = context.getApplicationContext();
        this.logger = logger;
    }

    @Override
    public int tag() {
        return TAG;
    }

    @Override
    public boolean isHardwarePresent() {
        FingerprintManager fingerprintManager = fingerprintManager();
        try {
            // getSystemService returns null where the device has no fingerprint service, and then
            // the answer is false.
            return fingerprintManager != null && fingerprintManager.isHardwareDetected();
        } catch (SecurityException e) {
            logger.logException(e, "MarshmallowReprintModule: isHardwareDetected needs USE_FINGERPRINT");
            return false;
        }
    }

    @Override
    public boolean hasFingerprintRegistered() {
        FingerprintManager fingerprintManager = fingerprintManager();
        try {
            return fingerprintManager != null && fingerprintManager.hasEnrolledFingerprints();
        } catch (SecurityException e) {
            logger.logException(e, "MarshmallowReprintModule: hasEnrolledFingerprints needs USE_FINGERPRINT");
            return false;
        }
    }

    @Override
    public void authenticate(CancellationSignal cancellationSignal, AuthenticationListener listener,
                             Reprint.RestartPredicate restartPredicate) {
        // The public entry always starts counting restarts at 0.
        authenticate(cancellationSignal, listener, restartPredicate, 0);
    }

    private void authenticate(final CancellationSignal cancellationSignal, final AuthenticationListener listener,
                              final Reprint.RestartPredicate restartPredicate, final int restartCount) {
        // A null crypto object asks only for a match, with flags 0. The support signal wraps a
        // platform signal, and the same one is passed to every restart, so one cancel stops the
        // whole chain.
        fingerprintManager().authenticate(null,
                (android.os.CancellationSignal) cancellationSignal.getCancellationSignalObject(), 0,
                new FingerprintManager.AuthenticationCallback() {
                    @Override
                    public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
                        // A success ends the scan; no further callback is expected from this
                        // request.
                        listener.onSuccess(TAG);
                    }

                    @Override
                    public void onAuthenticationFailed() {
                        // The platform goes on scanning after a finger that is not recognised.
                        listener.onFailure(AuthenticationFailureReason.AUTHENTICATION_FAILED, false,
                                context.getString(R.string.fingerprint_not_recognized), TAG, 0);
                    }

                    @Override
                    public void onAuthenticationError(int errorCode, CharSequence errString) {
                        // The error that follows cancelAuthentication is no failure.
                        if (cancellationSignal.isCanceled()) return;
                        AuthenticationFailureReason reason = reasonOf(errorCode);
                        // Every error stops the scan; only a timeout or an unreadable image is
                        // worth a new one.
                        boolean fatal = reason != AuthenticationFailureReason.TIMEOUT
                                && reason != AuthenticationFailureReason.SENSOR_FAILED;
                        // When the predicate refuses, the retryable reason is still reported with
                        // fatal true. With Reprint's predicate that happens when restartCount
                        // reaches 5.
                        if (!fatal && restartPredicate.invoke(reason, restartCount)) {
                            // This runs inside the asynchronous callback, so each restart is a new
                            // request and not a deeper call stack.
                            authenticate(cancellationSignal, listener, restartPredicate, restartCount + 1);
                        } else {
                            // The platform's own message and code are passed on, so the listener
                            // can show the system text.
                            listener.onFailure(reason, true, errString, TAG, errorCode);
                        }
                    }
                }, null);
    }

    /**
     * Both lockout codes, timed and permanent, map to LOCKED_OUT. Any other code, such as a cancel
     * by the system, becomes UNKNOWN and is therefore fatal.
     */
    private static AuthenticationFailureReason reasonOf(int errorCode) {
        switch (errorCode) {
            case FingerprintManager.FINGERPRINT_ERROR_HW_UNAVAILABLE:
                return AuthenticationFailureReason.HARDWARE_UNAVAILABLE;
            case FingerprintManager.FINGERPRINT_ERROR_UNABLE_TO_PROCESS:
                return AuthenticationFailureReason.SENSOR_FAILED;
            case FingerprintManager.FINGERPRINT_ERROR_TIMEOUT:
                return AuthenticationFailureReason.TIMEOUT;
            case FingerprintManager.FINGERPRINT_ERROR_LOCKOUT:
            case FingerprintManager.FINGERPRINT_ERROR_LOCKOUT_PERMANENT:
                return AuthenticationFailureReason.LOCKED_OUT;
            case FingerprintManager.FINGERPRINT_ERROR_NO_FINGERPRINTS:
                return AuthenticationFailureReason.NO_FINGERPRINTS_REGISTERED;
            case FingerprintManager.FINGERPRINT_ERROR_HW_NOT_PRESENT:
                return AuthenticationFailureReason.NO_HARDWARE;
            default:
                return AuthenticationFailureReason.UNKNOWN;
        }
    }

    private FingerprintManager fingerprintManager() {
        // getSystemService with a class argument exists from API 23, in line with the TargetApi
        // above.
        return context.getSystemService(FingerprintManager.class);
    }
}
