/*
 * Receives the outcome of a scan: onSuccess, or onFailure with fatal true, ends it, while
 * onFailure with fatal false may come any number of times before that.
 */
package com.github.ajalt.reprint.core;

public interface AuthenticationListener {
    void onSuccess(int moduleTag);

    /**
     * @param fatal False if the scan goes on and more results will follow.
     */
    void onFailure(AuthenticationFailureReason failureReason, boolean fatal, CharSequence errorMessage,
                   int moduleTag, int errorCode);
}
