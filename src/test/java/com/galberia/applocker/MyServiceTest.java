/*
 * Drives MyService through simulated foreground switches and checks when its lockView shows and
 * what hides it. bringToFront feeds a usage event into the UsageStatsManager shadow and creates
 * the service on first use. It then runs the detector thread's looper and the main looper, so the
 * service has polled and acted before the assertions. typePin clicks keypad buttons on the
 * overlay. setUp stores one locked app, each test changes global or per-app settings between
 * switches, and the kept controller lets tearDown destroy the service after every test.
 */
package com.galberia.applocker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;

import com.galberia.applocker.intruders.CameraService;
import com.galberia.applocker.pro.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowUsageStatsManager;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MyServiceTest {
    /**
     * Package stored as locked by setUp; the tests unlock it by typing 1234.
     */
    private static final String LOCKED = "com.example.locked";
    private final Context context = RuntimeEnvironment.getApplication();
    private AppLockDatabase db;
    private ServiceController<MyService> controller;
    private MyService service;
    /**
     * Timestamp of the last fed event, kept strictly rising so that a new event is always newer
     * than the previous one, even within the same millisecond.
     */
    private long clock;

    @Before
    public void setUp() throws Exception {
        db = TestSupport.freshWithLockedApp(context, LOCKED);
        // A phone has the usage access screen, so MyService polls UsageStatsManager.
        TestSupport.resolveSettingsScreen(context, new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS));
    }

    @After
    public void tearDown() {
        if (controller != null)
            controller.destroy();
    }

    /**
     * Unlocks LOCKED with the given relock time, switches to another app and comes back, so the
     * caller can check whether the return asks for the PIN again.
     */
    private void unlockAndComeBack(int relockMinutes) {
        GlobalSettings settings = db.getGlobalSettings();
        settings.relockMinutes = relockMinutes;
        db.updateGlobalSettings(settings);
        bringToFront(LOCKED);
        typePin("1234");
        bringToFront("com.example.other");
        bringToFront(LOCKED);
    }

    /** The app comes to the front, MyService's polling sees it and its main thread acts on it. */
    private void bringToFront(String pkg) {
        UsageStatsManager usm = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
        // Math.max(clock + 1, now) keeps timestamps unique and rising: two calls both at now 1000
        // give 1000, then 1001.
        shadowOf(usm).addEvent(ShadowUsageStatsManager.EventBuilder.buildEvent().setPackage(pkg).setClass(pkg + ".Main")
                .setTimeStamp(clock = Math.max(clock + 1, System.currentTimeMillis())).setEventType(UsageEvents.Event.MOVE_TO_FOREGROUND).build());
        // The service is created only after the first event exists; on later calls the main looper
        // advances 100 ms instead, so the next poll comes due.
        if (controller == null) {
            controller = Robolectric.buildService(MyService.class).create();
            service = controller.get();
        } else {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
        // The detector thread is idled first so its poll reads the event and hands the result to
        // the main thread; the main looper then runs that work and updates the overlay.
        shadowOf(service.detectorThread.getLooper()).idle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void typePin(String pin) {
        for (char c : pin.toCharArray())
            service.lockView.findViewById(context.getResources().getIdentifier("view_lock_btn_" + c, "id", context.getPackageName())).performClick();
    }

    @Test
    public void lockedAppInFrontShowsOverlayAndRightPinUnlocks() {
        bringToFront(LOCKED);
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        assertTrue(service.lockView.isShown());
        assertEquals(0xFFF80000, ((GradientDrawable) service.mainView.getBackground()).getColors()[1]);
        // unlockTime is stored in seconds, so the lower bound is also taken in seconds, before
        // typing.
        long before = System.currentTimeMillis() / 1000;
        typePin("1234");
        assertFalse(service.lockView.isShown());
        assertTrue(db.getApp(LOCKED).unlockTime >= before);
    }

    @Test
    public void appInsideItsRelockTimeIsNotLockedAgain() {
        unlockAndComeBack(5);
        assertFalse(service.lockView.isShown());

        AppLockInfo app = db.getApp(LOCKED);
        // Moves the unlock one second past the 5-minute window, 5 * 60 + 1 = 301 seconds ago, so
        // the next return must show the lock.
        app.unlockTime = System.currentTimeMillis() / 1000 - 5 * 60 - 1;
        db.updateAppSettings(app);
        bringToFront("com.example.other");
        bringToFront(LOCKED);
        assertTrue(service.lockView.isShown());
    }

    @Test
    public void unlockUntilScreenOffLastsUntilTheScreenGoesOff() {
        // With -1 the app stays unlocked until the screen goes off, rather than for a number of
        // minutes.
        unlockAndComeBack(-1);
        assertFalse(service.lockView.isShown());

        // Both broadcasts are sent and the main looper is run; the lock shows again even though
        // the locked app never left the front.
        context.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        context.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(service.lockView.isShown());
    }

    /** As after a reboot: no screen of the app has set up Reprint, the service does it. */
    @Test
    public void fingerprintSuccessInFingerprintActivityUnlocks() {
        // Both hardware and an enrolled finger are reported, so fingerprint use is available when
        // the service locks the app.
        ShadowFingerprintManager fingerprints = Shadow.extract(context.getSystemService(FingerprintManager.class));
        fingerprints.setIsHardwareDetected(true);
        fingerprints.setHasEnrolledFingerprints(true);
        db.setUseFingerprint(true);
        bringToFront(LOCKED);
        // The fingerprint work runs on its own thread; idling that looper lets the service start
        // FingerprintActivity.
        shadowOf(service.fingerprintThread.getLooper()).idle();
        Intent prompt = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(FingerprintActivity.class.getName(), prompt.getComponent().getClassName());
        ActivityController<FingerprintActivity> activity = Robolectric.buildActivity(FingerprintActivity.class, prompt).setup();
        // The result action sent by another app, with or without a result, unlocks nothing.
        context.sendBroadcast(new Intent("com.galberia.applocker.pro.fp_bc"));
        context.sendBroadcast(new Intent("com.galberia.applocker.pro.fp_bc").putExtra("result", true));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(service.lockView.isShown());

        // A real authentication success hides the lock, stores an unlock time and finishes the
        // prompt activity, which is then destroyed here.
        fingerprints.authenticationSucceeds();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(service.lockView.isShown());
        assertTrue(db.getApp(LOCKED).unlockTime > 0);
        assertTrue(activity.get().isFinishing());
        activity.destroy();
    }

    @Test
    public void appSwitchedOffLocksNothingAndFakeCrashLongPressShowsTheLock() {
        GlobalSettings settings = db.getGlobalSettings();
        // appEnabled 0 turns locking off entirely, even for the stored locked app.
        settings.appEnabled = 0;
        db.updateGlobalSettings(settings);
        bringToFront(LOCKED);
        assertFalse(service.lockView.isShown());

        settings.appEnabled = 1;
        db.updateGlobalSettings(settings);
        AppLockInfo app = db.getApp(LOCKED);
        // With customEnabled 1 the per-app values below apply: fake crash on, its own PIN 1234 and
        // lockType 3, the type SetPinActivity stores for a PIN.
        app.customEnabled = 1;
        app.fakeCrash = 1;
        app.pin = "1234";
        app.lockType = 3;
        db.updateAppSettings(app);
        bringToFront("com.example.other");
        bringToFront(LOCKED);
        assertTrue(service.lockView.isShown());
        assertEquals(View.VISIBLE, service.crashView.getVisibility());
        assertEquals(View.GONE, service.mainView.getVisibility());
        View ok = service.crashView.findViewById(R.id.view_crash_btn_ok);
        // A short press on OK sends the user home; a long press reveals the real lock behind the
        // crash screen.
        ok.performClick();
        assertTrue(shadowOf((Application) context).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        ok.performLongClick();
        assertEquals(View.GONE, service.crashView.getVisibility());
        assertEquals(View.VISIBLE, service.mainView.getVisibility());
        typePin("1234");
        assertFalse(service.lockView.isShown());
    }

    @Test
    public void wrongPinsOnTheOverlayStartCameraAtLimit() {
        GlobalSettings settings = db.getGlobalSettings();
        settings.captureIntruder = 1;
        // With wrongTries 2, the second wrong PIN reaches the limit and starts CameraService;
        // camera and storage permissions are granted beforehand.
        settings.wrongTries = 2;
        db.updateGlobalSettings(settings);
        shadowOf((Application) context).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        bringToFront(LOCKED);
        // Clears the services started so far, so that only a service started by the wrong PINs is
        // seen.
        shadowOf((Application) context).clearStartedServices();
        typePin("9999");
        assertNull(shadowOf((Application) context).getNextStartedService());
        typePin("9999");
        Intent capture = shadowOf((Application) context).getNextStartedService();
        assertEquals(CameraService.class.getName(), capture.getComponent().getClassName());
        assertEquals(3, capture.getIntExtra("lock", 0));
        assertTrue(service.lockView.isShown());
    }
}
