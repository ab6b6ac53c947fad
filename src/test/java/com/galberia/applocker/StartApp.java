/*
 * Walks the app's start-up chain the way a launcher would. It builds LauncherActivity, then
 * repeatedly records the current activity and builds whatever activity that one started, passing
 * on the same intent, until an activity starts nothing. Each screen's class name goes to standard
 * output. When its window has a size, a PNG named by step number and class goes to target/screens.
 */
package com.galberia.applocker;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start example (not part of the test suite; run with {@code mvn -B test -Dtest=StartApp}).
 * Robolectric plays the phone: it creates LauncherActivity as the launcher would, then starts each
 * activity the app asks for, until a screen waits for the user. Each screen is printed and saved
 * as a PNG under target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        File dir = new File("target/screens");
        dir.mkdirs();
        // setup() runs create, start, resume and visible, so the window is attached and laid out
        // before it is drawn.
        Activity activity = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        for (int step = 1; ; step++) {
            System.out.println("Screen " + step + ": " + activity.getClass().getName());
            View root = activity.getWindow().getDecorView();
            // A window that has not been laid out has a size of 0, and createBitmap would throw,
            // so such a screen is only printed.
            if (root.getWidth() > 0 && root.getHeight() > 0) {
                Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
                root.draw(new Canvas(bitmap));
                File png = new File(dir, step + "-" + activity.getClass().getSimpleName() + ".png");
                try (FileOutputStream out = new FileOutputStream(png)) {
                    // PNG is lossless, so the quality of 100 has no effect.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                System.out.println("  saved " + png);
            }
            // getNextStartedActivity removes the intent it returns; a null, or an implicit intent
            // without a component, ends the walk because only an explicit class can be built here.
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next == null || next.getComponent() == null) {
                System.out.println("  waits for the user");
                return;
            }
            // The intent that started the activity is handed on, so its extras reach the next
            // activity; a class that is not an Activity fails asSubclass with ClassCastException.
            activity = Robolectric.buildActivity(
                    Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        }
    }
}
