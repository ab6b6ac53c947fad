/*
 * Gives static calls to the ReprintManager singleton, so initialize must run before the other
 * calls. Each authenticate call uses a restart rule that ignores the reason and only counts
 * restarts.
 */
package com.github.ajalt.reprint.core;

import android.content.Context;

/**
 * Static entry point over the {@link ReprintManager} singleton.
 */
public class Reprint {

    /**
     * Receives the problems a module meets, e.g. a missing permission.
     */
    public interface Logger {
        void log(String message);

        void logException(Throwable throwable, String message);
    }

    /**
     * Asked after a non-fatal error stopped a scan: true starts the scan again.
     */
    public interface RestartPredicate {
        boolean invoke(AuthenticationFailureReason reason, int restartCount);
    }

    // A scan stopped by a non-fatal error (e.g. a timeout) is started again up to this many times.
    private static final int MAX_RESTARTS = 5;

    public static void initialize(Context context) {
        // No logger is passed.
        ReprintManager.INSTANCE.init(context, null);
    }

    public static boolean isHardwarePresent() {
        return ReprintManager.INSTANCE.isHardwareAvailable();
    }

    public static boolean hasFingerprintRegistered() {
        return ReprintManager.INSTANCE.hasFingerprint();
    }

    public static void authenticate(AuthenticationListener listener) {
        // A new predicate is made for each call, but it holds no state; the count comes from the
        // module.
        ReprintManager.INSTANCE.authenticate(listener, new RestartPredicate() {
            @Override
            public boolean invoke(AuthenticationFailureReason reason, int restartCount) {
                // The count starts at 0. Counts 0 to 4 return true, so a scan is restarted at most
                // five times, six scans in all, and a sixth stop is reported as fatal.
                return restartCount < MAX_RESTARTS;
            }
        });
    }

    public static void cancelAuthentication() {
        ReprintManager.INSTANCE.cancelAuthentication();
    }
}
