/*
 * Checks the fingerprint switch on SetUnlockMethodActivity. The switch is shown only when the
 * fingerprint shadow reports both hardware and an enrolled finger, and each click writes the new
 * state to global settings. fingerprintSwitch builds a fresh launcher and chooser on every call,
 * so a change to the shadow or the database is seen by the next call.
 */
package com.galberia.applocker;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.view.View;
import android.widget.Switch;

import com.galberia.applocker.pro.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;

@RunWith(RobolectricTestRunner.class)
public class SetUnlockMethodActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private ShadowFingerprintManager fingerprints;

    @Before
    public void setUp() throws Exception {
        // Reset so that the launcher, with no stored settings, always opens the chooser.
        TestSupport.resetSingletons();
        fingerprints = Shadow.extract(context.getSystemService(FingerprintManager.class));
    }

    private View fingerprintSwitch() {
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        return Robolectric.buildActivity(SetUnlockMethodActivity.class,
                shadowOf(launcher).getNextStartedActivity()).setup().get().findViewById(R.id.sw_useFingerprint);
    }

    @Test
    public void switchShownOnlyWithHardwareAndEnrolledFinger() {
        // The switch is hidden with neither hardware nor finger, still hidden with hardware alone,
        // and shown only once a finger is enrolled too.
        assertEquals(View.GONE, fingerprintSwitch().getVisibility());
        fingerprints.setIsHardwareDetected(true);
        assertEquals(View.GONE, fingerprintSwitch().getVisibility());
        fingerprints.setHasEnrolledFingerprints(true);
        assertEquals(View.VISIBLE, fingerprintSwitch().getVisibility());
    }

    @Test
    public void togglingSwitchStoresFingerprintFlag() {
        fingerprints.setIsHardwareDetected(true);
        fingerprints.setHasEnrolledFingerprints(true);
        View toggle = fingerprintSwitch();
        // The first click stores fingerprint 1 at once, before any PIN or pattern is set.
        toggle.performClick();
        assertEquals(1, AppLockDatabase.getInstance(context).getGlobalSettings().fingerprint);
        // a new screen shows the stored state without writing it again
        toggle = fingerprintSwitch();
        assertEquals(true, ((Switch) toggle).isChecked());
        // Clicking the already checked switch on the new screen stores 0.
        toggle.performClick();
        assertEquals(0, AppLockDatabase.getInstance(context).getGlobalSettings().fingerprint);
    }
}
