/*
 * Static helpers that run two view entrance animations and report progress to a callback. fadeIn
 * makes the view visible at zero alpha and animates it to full opacity. circularReveal grows a
 * circle from near the right edge until it covers the view. In fadeIn, the callback's return
 * values decide whether the view's drawing cache is switched on and off around the animation.
 */
package com.miguelcatalan.materialsearchview.utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPropertyAnimatorListener;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewAnimationUtils;

@SuppressWarnings("ALL")
public class SearchAnimations {

    public static int ANIMATION_DURATION_SHORT = 150;
    public static int ANIMATION_DURATION_MEDIUM = 400;
    public static int ANIMATION_DURATION_LONG = 800;

    public static void fadeIn(final View view, int duration, final AnimationCallback callback) {
        view.setVisibility(View.VISIBLE);
        view.setAlpha(0f);

        ViewPropertyAnimatorListener listener = null;

        // With no callback the listener stays null, and the fade runs without start or end hooks.
        if(callback != null) {
            listener = new ViewPropertyAnimatorListener() {
                @Override
                public void onAnimationStart(View view) {
                    // A false return from onStart turns the drawing cache on for the fade; a false
                    // from onEnd turns it off again.
                    if(!callback.onStart(view)) {
                        view.setDrawingCacheEnabled(true);
                    }
                }

                @Override
                public void onAnimationEnd(View view) {
                    if(!callback.onEnd(view)) {
                        view.setDrawingCacheEnabled(false);
                    }
                }

                @Override
                public void onAnimationCancel(View view) {

                }
            };
        }

        ViewCompat.animate(view).alpha(1f).setDuration(duration).setListener(listener);

    }


    /**
     * Needs API 21; unlike fadeIn, this method requires a non-null callback.
     */
    @TargetApi(21)
    public static void circularReveal(final View view, final AnimationCallback callback) {


        // The circle's centre sits 24dp in from the right edge at half the height. For a view 1080
        // pixels wide and 168 high at 3 pixels per dp, x is 1080 - 72 = 1008, y is 84 and the end
        // radius is 1080.
        int x = view.getWidth() - (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, view.getResources().getDisplayMetrics());
        int y = view.getHeight() / 2;
        float startRadius = 0;
        float endRadius = Math.max(view.getWidth(), view.getHeight());

        Animator reveal = ViewAnimationUtils.createCircularReveal(view, x, y, startRadius, endRadius);

        // The view becomes visible after the animator is built and before it starts, so the reveal
        // is what first shows it.
        view.setVisibility(View.VISIBLE);

        reveal.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                callback.onStart(view);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                callback.onEnd(view);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                // The callback's return values are ignored in this animation.
                callback.onCancel(view);
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
                //noop
            }
        });

        reveal.start();
    }

    public interface AnimationCallback {
        /**
         * @return False if the view should be set to draw a cache, true otherwise
         */
        boolean onStart(View view);

        /**
         * @return False if the view should remove the cache, true otherwise
         */
        boolean onEnd(View view);

        /**
         * Called when the circular reveal is cancelled.
         */
        boolean onCancel(View view);
    }
}
