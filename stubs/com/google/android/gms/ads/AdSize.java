// Stand-in for the Google Mobile Ads AdSize: width and height in dp, -1 for full width.
package com.google.android.gms.ads;

public class AdSize {
    private final int width;
    private final int height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
