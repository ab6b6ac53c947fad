/*
 * A thin wrapper that returns Glide's request manager for the activity, so loads follow that
 * activity's lifecycle.
 */
package com.galberia.applocker.intruders;

import android.app.Activity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;

/**
 * Entry point for loading intruder photos with Glide.
 */
public class GlideUtils {

    public static RequestManager with(Activity activity) {
        return Glide.with(activity);
    }
}
