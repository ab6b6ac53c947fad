/*
 * Robolectric tests for the lock screen that AppListActivity shows when it is reached through
 * LauncherActivity. setUp resets singletons, allows overlays, and stores a PIN, a pattern and
 * primary type 3 in AppLockDatabase. settings() can overwrite the global lock types, intruder
 * capture and wrong-try limit, and it must run before open(). open() starts LauncherActivity,
 * replays its started intent into AppListActivity and asserts that the lock view covers the
 * screen. typePin, drawPattern and the fingerprint shadow then feed input, and the tests check
 * locked(), the title text, failedAttempts and the intruder-capture service intent.
 */
package com.galberia.applocker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.galberia.applocker.intruders.CameraService;
import com.galberia.applocker.pro.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowSettings;

import java.util.ArrayList;

/** The app's own lock screen in AppListActivity, opened from the launcher. */
@RunWith(RobolectricTestRunner.class)
public class AppListLockScreenTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private AppLockDatabase db;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
        // With overlays allowed, the launcher's next activity is AppListActivity, which open()
        // asserts.
        ShadowSettings.setCanDrawOverlays(true);
        db = AppLockDatabase.getInstance(app);
        db.setPin("1234");
        db.setPattern("1235");
        // Primary type 3 shows the keypad, the lock view's child tagged "3", as rightPinUnlocks
        // checks.
        db.setPrimary(3);
    }

    private AppListActivity open() {
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        // The launcher's started intent, extras included, is replayed unchanged into the app list.
        Intent next = shadowOf(launcher).getNextStartedActivity();
        assertEquals(AppListActivity.class.getName(), next.getComponent().getClassName());
        AppListActivity activity = Robolectric.buildActivity(AppListActivity.class, next).setup().get();
        assertTrue(locked(activity));
        return activity;
    }

    private void settings(int lockType, int altLockType, int captureIntruder, int wrongTries) {
        // Reads the current global row, changes four fields and writes it back, so the PIN and
        // pattern stored in setUp stay.
        GlobalSettings s = db.getGlobalSettings();
        s.lockType = lockType;
        s.altLockType = altLockType;
        s.captureIntruder = captureIntruder;
        s.wrongTries = wrongTries;
        db.updateGlobalSettings(s);
    }

    /** Presses the keys by their labels (the keypad may be shuffled). */
    private static void typePin(AppListActivity activity, String pin) {
        // The keypad is the lock view's child tagged "3"; keys are found inside it by their
        // labels.
        View keypad = activity.findViewById(R.id.view_lock).findViewWithTag("3");
        for (char digit : pin.toCharArray()) {
            ArrayList<View> keys = new ArrayList<>();
            // Because the keypad may be shuffled, keys are found by their text wherever they sit.
            // Only Buttons are clicked, so other views showing the same digit are ignored.
            keypad.findViewsWithText(keys, String.valueOf(digit), View.FIND_VIEWS_WITH_TEXT);
            for (View key : keys)
                if (key instanceof Button)
                    key.performClick();
        }
    }

    /** Draws the cells (1 to 9, row by row) in one stroke. */
    private static void drawPattern(AppListActivity activity, int... cells) {
        shadowOf(Looper.getMainLooper()).idle();
        View pad = activity.findViewById(R.id.view_lock_pattern);
        // The 3x3 grid uses a third of the shorter side per cell and is centred on the longer one.
        // For a 480x600 pad, cell is 160 and the vertical offset is 60, so cell 5 is touched at x
        // 240, y 300.
        float cell = Math.min(pad.getWidth(), pad.getHeight()) / 3f;
        long t = SystemClock.uptimeMillis();
        float x = 0, y = 0;
        for (int i = 0; i < cells.length; i++) {
            x = (pad.getWidth() - 3 * cell) / 2 + ((cells[i] - 1) % 3 + 0.5f) * cell;
            y = (pad.getHeight() - 3 * cell) / 2 + ((cells[i] - 1) / 3 + 0.5f) * cell;
            // Every event shares one timestamp. The first is DOWN and the rest are MOVE, so the
            // pad sees one continuous stroke through the cells.
            pad.dispatchTouchEvent(MotionEvent.obtain(t, t, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, x, y, 0));
        }
        // UP at the last cell's position ends the stroke, which is when the pattern is checked.
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
    }

    private static boolean locked(AppListActivity activity) {
        // Locked means all three hold at once: the lock view is visible, and the toolbar and pager
        // are hidden.
        return activity.findViewById(R.id.view_lock).getVisibility() == View.VISIBLE
                && activity.findViewById(R.id.toolbar).getVisibility() == View.GONE
                && activity.findViewById(R.id.pager).getVisibility() == View.GONE;
    }

    private static int shown(AppListActivity activity, String tag) {
        return activity.findViewById(R.id.view_lock).findViewWithTag(tag).getVisibility();
    }

    private static String title(AppListActivity activity) {
        return ((TextView) activity.findViewById(R.id.tv_title)).getText().toString();
    }

    @Test
    public void rightPinUnlocks() {
        AppListActivity activity = open();
        // Type 3 shows the keypad and hides the pattern view, which is tagged "2".
        assertEquals(View.VISIBLE, shown(activity, "3"));
        assertEquals(View.GONE, shown(activity, "2"));
        typePin(activity, "1234");
        assertFalse(locked(activity));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tabLayout).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.appBarLayout).getVisibility());
    }

    @Test
    public void switchToAlternativePatternAndUnlock() {
        // The main type is the keypad and the alternative is the pattern, with no intruder capture
        // and a limit of 3 wrong tries.
        settings(3, 2, 0, 3);
        AppListActivity activity = open();
        // The "other" button swaps the keypad for the alternative pattern view.
        activity.findViewById(R.id.view_lock_btn_other).performClick();
        assertEquals(View.GONE, shown(activity, "3"));
        assertEquals(View.VISIBLE, shown(activity, "2"));
        // The stroke through cells 1, 2, 3 and 5 matches the stored pattern "1235".
        drawPattern(activity, 1, 2, 3, 5);
        assertFalse(locked(activity));
    }

    @Test
    public void wrongPinShowsErrorWhenNoPrefix() {
        // A five-digit PIN makes "1234" a prefix, so no error shows yet. The extra "9" then breaks
        // it: one failure, the error title, and a cleared field.
        db.setPin("12345");
        AppListActivity activity = open();
        typePin(activity, "1234");
        assertEquals(app.getString(R.string.enterPinCode), title(activity));
        typePin(activity, "9");
        assertTrue(locked(activity));
        assertEquals(app.getString(R.string.pinError), title(activity));
        assertEquals("", ((TextView) activity.findViewById(R.id.view_lock_et_pin)).getText().toString());
        assertEquals(1, activity.failedAttempts);
    }

    @Test
    public void enrolledFingerprintUnlocks() {
        ShadowFingerprintManager fingerprints = Shadow.extract(app.getSystemService(FingerprintManager.class));
        fingerprints.setIsHardwareDetected(true);
        fingerprints.setHasEnrolledFingerprints(true);
        db.setUseFingerprint(true);
        AppListActivity activity = open();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.iv_fp).getVisibility());
        shadowOf(Looper.getMainLooper()).idle();
        // A height above zero after idling shows that the fingerprint hint was laid out, not just
        // made visible.
        assertTrue(activity.findViewById(R.id.tv_fp).getHeight() > 0);
        // A failed fingerprint counts toward failedAttempts, the same as a wrong PIN.
        fingerprints.authenticationFails();
        assertEquals(1, activity.failedAttempts);
        fingerprints.authenticationSucceeds();
        assertFalse(locked(activity));
    }

    @Test
    public void wrongPatternsStartCameraAtLimit() {
        // Pattern as the main type, intruder capture on, and a limit of 2 wrong tries.
        settings(2, 0, 1, 2);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        AppListActivity activity = open();
        assertEquals(View.VISIBLE, shown(activity, "2"));
        // Clears any service started during setup, so the null check below sees only services
        // started by wrong patterns.
        shadowOf(app).clearStartedServices();
        // A two-cell stroke is wrong. The first failure shows patternError2 and does not start the
        // camera yet.
        drawPattern(activity, 1, 2);
        assertEquals(app.getString(R.string.patternError2), title(activity));
        assertNull(shadowOf(app).getNextStartedService());
        drawPattern(activity, 4, 5);
        // The second wrong pattern reaches the limit of 2, which starts CameraService asking for
        // the front camera while the screen stays locked.
        Intent capture = shadowOf(app).getNextStartedService();
        assertEquals(CameraService.class.getName(), capture.getComponent().getClassName());
        assertEquals(2, capture.getIntExtra("lock", 0));
        assertTrue(capture.getBooleanExtra("Front_Request", false));
        assertTrue(locked(activity));
    }
}
