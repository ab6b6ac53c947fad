/*
 * Drives SetPinActivity through its on-screen keypad after reaching it from the launcher and the
 * unlock-method chooser. type clicks digit buttons, entry and title read the PIN field and the
 * heading, and ok submits. A first PIN followed by a matching one stores the PIN and lockType 3 in
 * global settings and returns to the launcher. A mismatch shows an error, and the user starts
 * again.
 */
package com.galberia.applocker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.galberia.applocker.pro.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetPinActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private SetPinActivity activity;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
        // from the start: the launcher opens the method screen, where "PIN" is chosen
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        SetUnlockMethodActivity chooser = Robolectric.buildActivity(SetUnlockMethodActivity.class,
                shadowOf(launcher).getNextStartedActivity()).setup().get();
        chooser.findViewById(R.id.b_set_pin).performClick();
        Intent next = shadowOf(chooser).getNextStartedActivity();
        // The chooser finishes itself after starting the PIN screen.
        assertTrue(chooser.isFinishing());
        activity = Robolectric.buildActivity(SetPinActivity.class, next).setup().get();
    }

    private void type(String pin) {
        for (char c : pin.toCharArray())
            activity.findViewById(activity.getResources().getIdentifier(
                    "view_lock_btn_" + c, "id", activity.getPackageName())).performClick();
    }

    private String entry() {
        return ((TextView) activity.findViewById(R.id.et_pin)).getText().toString();
    }

    private String title() {
        return ((TextView) activity.findViewById(R.id.tv_title)).getText().toString();
    }

    private void ok() {
        activity.findViewById(R.id.view_lock_btn_ok).performClick();
    }

    @Test
    public void keypadSetsPinAndReturnsToLauncher() {
        type("129");
        // A click on back drops the last digit, so 129 becomes 12; a long click clears the whole
        // field.
        activity.findViewById(R.id.view_lock_btn_pin_back).performClick();
        assertEquals("12", entry());
        activity.findViewById(R.id.view_lock_btn_pin_back).performLongClick();
        assertEquals("", entry());
        // OK with an empty field keeps asking for the PIN instead of moving on to confirmation.
        ok();
        assertEquals(context.getString(R.string.enterPinCode), title());

        type("1234");
        ok();
        assertEquals(context.getString(R.string.confirmPinCode), title());
        // The field is emptied for the confirmation entry.
        assertEquals("", entry());
        type("1234");
        ok();

        GlobalSettings settings = AppLockDatabase.getInstance(context).getGlobalSettings();
        assertEquals("1234", settings.pin);
        assertEquals(3, settings.lockType);
        assertEquals(LauncherActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void mismatchStartsOver() {
        type("1234");
        ok();
        type("4321");
        ok();
        assertEquals(context.getString(R.string.pin_not_match), title());
        // After a mismatch nothing is stored, so settings stay null.
        assertNull(AppLockDatabase.getInstance(context).getGlobalSettings());

        // After the error, the next entry counts as a new first PIN and must be confirmed again.
        type("4321");
        ok();
        assertEquals(context.getString(R.string.confirmPinCode), title());
        type("4321");
        ok();
        assertEquals("4321", AppLockDatabase.getInstance(context).getGlobalSettings().pin);
    }
}
