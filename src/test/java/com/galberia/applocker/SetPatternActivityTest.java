/*
 * Drives SetPatternActivity, reached as a user would through the launcher and the unlock-method
 * chooser, by dragging over its MaterialLockView with synthetic touch events. A first drawing asks
 * for confirmation. A matching second drawing stores the pattern and lockType 2 in global settings
 * and returns to the launcher. A mismatch shows an error and discards the first drawing.
 */
package com.galberia.applocker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TextView;

import com.galberia.applocker.pro.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetPatternActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private SetPatternActivity activity;
    private MaterialLockView pad;

    @Before
    public void setUp() throws Exception {
        // With no stored settings, the launcher opens the chooser, whose pattern button opens this
        // screen.
        TestSupport.resetSingletons();
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        SetUnlockMethodActivity chooser = Robolectric.buildActivity(SetUnlockMethodActivity.class,
                shadowOf(launcher).getNextStartedActivity()).setup().get();
        chooser.findViewById(R.id.b_set_pattern).performClick();
        activity = Robolectric.buildActivity(SetPatternActivity.class,
                shadowOf(chooser).getNextStartedActivity()).setup().get();
        pad = (MaterialLockView) activity.findViewById(R.id.patternview);
    }

    /** Drags a finger over the dots numbered 1..9 row by row, in the given order. */
    private void draw(int... dots) {
        // Cells are squares a third of the shorter side and the grid is centred: on a 300 by 600
        // pad each cell is 100, the grid starts 150 down, and dot 5 lands at (150, 300).
        float cell = Math.min(pad.getWidth(), pad.getHeight()) / 3f;
        long down = SystemClock.uptimeMillis();
        for (int i = 0; i < dots.length; i++) {
            float x = (pad.getWidth() - 3 * cell) / 2 + ((dots[i] - 1) % 3 + 0.5f) * cell;
            float y = (pad.getHeight() - 3 * cell) / 2 + ((dots[i] - 1) / 3 + 0.5f) * cell;
            // One gesture: DOWN on the first dot, MOVE over the rest, then UP at the last point,
            // all sharing one downTime.
            int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
            pad.dispatchTouchEvent(MotionEvent.obtain(down, down + i, action, x, y, 0));
            if (i == dots.length - 1)
                pad.dispatchTouchEvent(MotionEvent.obtain(down, down + i, MotionEvent.ACTION_UP, x, y, 0));
        }
    }

    private String title() {
        return ((TextView) activity.findViewById(R.id.tv_title)).getText().toString();
    }

    @Test
    public void drawnPatternIsConfirmedAndStored() {
        // The pad must already be laid out; with zero size every touch point would work out to 0.
        assertTrue(pad.getWidth() > 0);
        draw(1, 7, 9);
        assertEquals(context.getString(R.string.confirmPattern), title());
        // the dots passed on the way count, so the same drawing gives the same string
        draw(1, 4, 7, 8, 9);

        GlobalSettings settings = AppLockDatabase.getInstance(context).getGlobalSettings();
        assertEquals("14789", settings.pattern);
        assertEquals(2, settings.lockType);
        assertEquals(LauncherActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void mismatchShowsErrorAndStartsOver() {
        draw(1, 2, 3);
        draw(3, 2, 1);
        assertEquals(context.getString(R.string.patternError), title());
        // Nothing has been stored yet, so global settings are still null.
        assertNull(AppLockDatabase.getInstance(context).getGlobalSettings());

        // A single dot keeps the error title instead of asking for confirmation.
        draw(5);
        assertEquals(context.getString(R.string.patternError), title());
        draw(7, 8);
        assertEquals(context.getString(R.string.confirmPattern), title());
        draw(7, 8);
        assertEquals("78", AppLockDatabase.getInstance(context).getGlobalSettings().pattern);
    }
}
