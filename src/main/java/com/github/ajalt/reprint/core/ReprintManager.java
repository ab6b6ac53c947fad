/*
 * Single shared entry point for fingerprint authentication: init picks at most one hardware
 * module, and the other methods delegate to it. init must run first. With no module, every check
 * reports false and authenticate fails with NO_HARDWARE. authenticate keeps the cancellation
 * signal of the scan it starts, so cancelAuthentication can stop that scan.
 */
package com.github.ajalt.reprint.core;

import android.content.Context;
import android.os.Build;
import android.support.annotation.StringRes;
import android.support.v4.os.CancellationSignal;

import com.github.ajalt.reprint.module.marshmallow.MarshmallowReprintModule;

@SuppressWarnings({"WeakerAccess", "unchecked"})
enum ReprintManager {
    INSTANCE;

    // No-op logger used when init is given a null callback, so modules never receive null.
    public static final Reprint.Logger EMPTY_CALLBACK = new Reprint.Logger() {
        @Override
        public void logException(Throwable exception, String helpMessage) {
        }

        @Override
        public void log(String helpMessage) {
        }
    };

    private ReprintModule module;
    private CancellationSignal cancellationSignal;
    private Context context;

    public ReprintManager init(Context context, Reprint.Logger callback) {
        // The context is stored even when the early return below skips module setup, so a second
        // init only refreshes it.
        this.context = context.getApplicationContext();
        // Module setup happens at most once, and never below API 17.
        if (module != null || Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return this;
        }

        if (callback == null) callback = EMPTY_CALLBACK;
        try {
            // This module class is looked up by name; if it cannot be loaded or constructed, the
            // exception is dropped and setup continues.
            addModule((ReprintModule) Class.forName("com.github.ajalt.reprint.module.spass.SpassReprintModule")
                    .getConstructor(Context.class, Reprint.Logger.class).newInstance(context, callback));
        } catch (Exception ignored) {
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Tried after the reflective module, so on API 23 and up it replaces that one when its
            // own hardware is present.
            addModule(new MarshmallowReprintModule(context, callback));
        }
        return this;
    }

    /**
     * Use the given module if its hardware is present and its tag differs from the current module's.
     */
    public ReprintManager addModule(ReprintModule newModule) {
        if (newModule != null && (module == null || newModule.tag() != module.tag()))
            if (newModule.isHardwarePresent()) module = newModule;
        return this;
    }

    /**
     * Check if fingerprint hardware is available on the current device.
     */
    public boolean isHardwareAvailable() {
        return module != null && module.isHardwarePresent();
    }

    /**
     * Check if fingerprints are registered with the current module.
     */
    public boolean hasFingerprint() {
        return module != null && module.hasFingerprintRegistered();
    }

    /**
     * Start a fingerprint scan, or report to the listener why no scan can be started.
     */
    public void authenticate(AuthenticationListener listener, Reprint.RestartPredicate restartPredicate) {
        if (module == null || !module.isHardwarePresent()) {
            listener.onFailure(AuthenticationFailureReason.NO_HARDWARE, true,
                    getString(R.string.fingerprint_error_hw_not_available), 0, 0);
        } else if (!module.hasFingerprintRegistered()) {
            listener.onFailure(AuthenticationFailureReason.NO_FINGERPRINTS_REGISTERED, true,
                    getString(R.string.fingerprint_not_recognized), 0, 0);
        } else {
            // A fresh signal for each scan; cancelAuthentication cancels it and then drops it.
            cancellationSignal = new CancellationSignal();
            module.authenticate(cancellationSignal, listener, restartPredicate);
        }
    }

    /**
     * Cancel the current fingerprint scan, if there is one.
     */
    public void cancelAuthentication() {
        if (cancellationSignal != null) {
            cancellationSignal.cancel();
            cancellationSignal = null;
        }
    }

    private String getString(@StringRes int strRef) {
        // Returns null before init, so failure messages passed to the listener are null until a
        // context is set.
        return context == null ? null : context.getString(strRef);
    }
}
