// Stand-in for the Google Mobile Ads NativeExpressAdView: an ad service that is not served here;
// shows nothing, and every load fails like AdView's.
package com.google.android.gms.ads;

import android.content.Context;

public class NativeExpressAdView extends AdView {
    public NativeExpressAdView(Context context) {
        super(context);
    }

    public void setAdSize(AdSize adSize) {
    }

    public void setAdUnitId(String adUnitId) {
    }
}
