/*
 * Tests the accessibility service that locks apps. A window-state event for a locked package puts
 * its lock overlay up, and the right PIN or a fingerprint takes the overlay down and stores the
 * unlock time in seconds. setUp builds a database with one locked package and a fingerprint sensor
 * with an enrolled finger. It then creates the service and calls onServiceConnected by hand, since
 * buildService does not connect it the way the system would. Tests send events through
 * bringToFront and read the overlay through the service's fields lockView, mainView and
 * fingerprintIcon.
 */
package com.galberia.applocker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Looper;
import android.view.accessibility.AccessibilityEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;

@RunWith(RobolectricTestRunner.class)
public class WindowChangeDetectingServiceTest {
    private static final String LOCKED = "com.example.locked";
    private final Context context = RuntimeEnvironment.getApplication();
    private AppLockDatabase db;
    private WindowChangeDetectingService service;
    private ShadowFingerprintManager fingerprints;

    @Before
    public void setUp() throws Exception {
        db = TestSupport.freshWithLockedApp(context, LOCKED);
        // Set before the service is built, so whatever it reads from the manager sees hardware and
        // an enrolled finger; authenticationSucceeds later triggers the success callback.
        fingerprints = Shadow.extract(context.getSystemService(FingerprintManager.class));
        fingerprints.setIsHardwareDetected(true);
        fingerprints.setHasEnrolledFingerprints(true);
        service = Robolectric.buildService(WindowChangeDetectingService.class).create().get();
        service.onServiceConnected();
    }

    /** The window of an installed app's activity comes up, as the system reports it. */
    private void bringToFront(String pkg) {
        // Registers the named class as an activity of the package, so the event refers to a known
        // activity of an installed app.
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(new ComponentName(pkg, pkg + ".Main"));
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        event.setPackageName(pkg);
        event.setClassName(pkg + ".Main");
        service.onAccessibilityEvent(event);
        // Idles so overlay changes the service posts are applied before isShown is checked.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void typePin(String pin) {
        for (char c : pin.toCharArray())
            service.lockView.findViewById(context.getResources().getIdentifier("view_lock_btn_" + c, "id", context.getPackageName())).performClick();
    }

    @Test
    public void lockedAppInFrontShowsOverlayAndRightPinUnlocks() {
        // Connecting the service stops MyService, the first service stop recorded in this test.
        assertEquals(MyService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
        bringToFront(LOCKED);
        assertTrue(service.lockView.isShown());
        // The overlay background is a gradient, and its second colour is compared with a fixed
        // value while the package's only icon is the red bitmap from freshWithLockedApp.
        assertEquals(0xFFF80000, ((GradientDrawable) service.mainView.getBackground()).getColors()[1]);
        // Seconds, like unlockTime, taken before typing, so the stored time must be at or after
        // it.
        long before = System.currentTimeMillis() / 1000;
        typePin("1234");
        assertFalse(service.lockView.isShown());
        assertTrue(db.getApp(LOCKED).unlockTime >= before);
    }

    @Test
    public void appInsideItsRelockTimeIsNotLockedAgain() {
        GlobalSettings settings = db.getGlobalSettings();
        // A 5-minute relock window: an app unlocked less than 5 * 60 seconds ago comes back
        // without the lock.
        settings.relockMinutes = 5;
        db.updateGlobalSettings(settings);
        bringToFront(LOCKED);
        typePin("1234");
        // Another package comes to the front in between, so the next event for LOCKED is a return
        // to it.
        bringToFront("com.example.other");
        bringToFront(LOCKED);
        assertFalse(service.lockView.isShown());

        AppLockInfo app = db.getApp(LOCKED);
        // One second outside the window, 5 * 60 + 1 = 301 seconds before now, so the next return
        // shows the lock again.
        app.unlockTime = System.currentTimeMillis() / 1000 - 5 * 60 - 1;
        db.updateAppSettings(app);
        bringToFront("com.example.other");
        bringToFront(LOCKED);
        assertTrue(service.lockView.isShown());
    }

    /** As after a reboot: no screen of the app has set up Reprint, the service does it. */
    @Test
    public void fingerprintSuccessUnlocks() {
        db.setUseFingerprint(true);
        bringToFront(LOCKED);
        assertTrue(service.fingerprintIcon.isShown());
        fingerprints.authenticationSucceeds();
        assertFalse(service.lockView.isShown());
        assertTrue(db.getApp(LOCKED).unlockTime > 0);
    }
}
