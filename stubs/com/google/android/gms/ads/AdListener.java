// Stand-in for the Google Mobile Ads AdListener: callbacks of an ad load (ads are not served here).
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}
