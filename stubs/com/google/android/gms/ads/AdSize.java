// Stand-in for the Google Mobile Ads AdSize: width and height in dp, -1 for full width; no ad is
// shown here, so nothing reads them.
package com.google.android.gms.ads;

public class AdSize {
    public AdSize(int width, int height) {
    }
}
