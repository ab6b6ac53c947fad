/*
 * Drives the Settings tab of AppListActivity through Robolectric and checks both what its controls
 * store in AppLockDatabase and what they show again. Each test starts from
 * TestSupport.freshWithPin, so the global PIN is "1234" and the main lock type is 3 (PIN). The
 * test then opens the tab with openTab and acts on it only through click, pick and draw. click and
 * pick idle the main looper so posted work has run before the asserts. Dialogs are reached through
 * ShadowDialog.getLatestDialog, and results are mostly read back from the database rather than
 * from the views.
 */
package com.galberia.applocker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.galberia.applocker.pro.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {
    /**
     * The application Robolectric creates for each test; the database singleton is bound to it
     * only after resetSingletons has cleared the previous one.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private AppLockDatabase db;
    private AppListActivity activity;
    /**
     * Root view of settingsFragment, replaced on every openTab; click, pick and checkedTag look
     * views up through it, so they need openTab first or they throw NullPointerException.
     */
    private View tab;

    @Before
    public void setUp() throws Exception {
        // Clears the singletons and stores the PIN before any activity is built, so the screen
        // opened later starts from this state.
        db = TestSupport.freshWithPin(context);
    }

    /** The list screen unlocked, on its "Settings" tab. */
    private void openTab() {
        // The activity is rebuilt on each call, so a second openTab gives a new fragment whose
        // views are filled from the database alone.
        Intent intent = new Intent(context, AppListActivity.class).putExtra("lock", false);
        activity = Robolectric.buildActivity(AppListActivity.class, intent).setup().get();
        ((TabLayout) activity.findViewById(R.id.tabLayout)).getTabAt(1).select();
        // Tab index 1 is the one this helper treats as Settings; idling after selecting it lets
        // the fragment's view exist before getView is read.
        shadowOf(Looper.getMainLooper()).idle();
        tab = activity.settingsFragment.getView();
    }

    private void click(int id) {
        tab.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns the tag of the checked button, where tags hold lock types as strings such as "3";
     * with nothing checked the id is -1, findViewById returns null and getTag throws
     * NullPointerException.
     */
    private String checkedTag(int groupId) {
        RadioGroup group = tab.findViewById(groupId);
        return group.findViewById(group.getCheckedRadioButtonId()).getTag().toString();
    }

    /**
     * Clicks the button carrying the lock-type tag inside the group, then idles so any dialog or
     * database write the click causes has happened.
     */
    private void pick(int groupId, String tag) {
        tab.findViewById(groupId).findViewWithTag(tag).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void draw(MaterialLockView pad, int... dots) {
        // Side of one cell of the 3 by 3 grid, taken from the shorter side and centred on the
        // longer one; a 300 by 300 pad gives cells of 100, and a pad not yet laid out gives 0,
        // putting every touch at the corner.
        float cell = Math.min(pad.getWidth(), pad.getHeight()) / 3f;
        long down = SystemClock.uptimeMillis();
        // Runs dots.length + 1 times: DOWN on the first dot, a MOVE for each later dot, then UP
        // repeated on the last dot, whose index Math.min clamps; for 1, 5, 9 that is DOWN, MOVE,
        // MOVE, UP.
        for (int i = 0; i <= dots.length; i++) {
            // Dots are numbered 1 to 9 row by row; dot 5 becomes index 4, column 4 % 3 = 1 and row
            // 4 / 3 = 1, so on a 300 by 300 pad it is touched at the centre, (150, 150).
            int dot = dots[Math.min(i, dots.length - 1)] - 1;
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == dots.length ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            // Event times step by 1 ms from one shared down time, so the pad receives a single
            // gesture.
            pad.dispatchTouchEvent(MotionEvent.obtain(down, down + i, action,
                    (pad.getWidth() - 3 * cell) / 2 + (dot % 3 + 0.5f) * cell, (pad.getHeight() - 3 * cell) / 2 + (dot / 3 + 0.5f) * cell, 0));
        }
    }

    @Test
    public void pinChangedThroughDialogIsFollowedByAppsOnTheOldPin() {
        // The app is given the same PIN as the global one, and the last asserts expect it to
        // follow the global change.
        db.insertApp("com.example.mail");
        AppLockInfo mail = db.getApp("com.example.mail");
        mail.pin = "1234";
        db.updateAppSettings(mail);
        openTab();
        click(R.id.settings_btn_change_pin);
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView title = dialog.findViewById(R.id.dialog_pin_tv_title);
        EditText first = dialog.findViewById(R.id.dialog_pin_et_1), second = dialog.findViewById(R.id.dialog_pin_et_2);

        // A single digit is rejected for its length before the two fields are compared.
        first.setText("5");
        dialog.findViewById(R.id.dialog_pin_btn_comform).performClick();
        assertEquals(context.getString(R.string.pin_length_not_match), title.getText().toString());
        first.setText("5678");
        second.setText("5679");
        dialog.findViewById(R.id.dialog_pin_btn_comform).performClick();
        assertEquals(context.getString(R.string.pin_not_match), title.getText().toString());
        // A mismatch leaves the stored PIN as it was, and the same dialog still takes the next
        // attempt.
        assertEquals("1234", db.getGlobalSettings().pin);

        second.setText("5678");
        dialog.findViewById(R.id.dialog_pin_btn_comform).performClick();
        assertFalse(dialog.isShowing());
        assertEquals("5678", db.getGlobalSettings().pin);
        assertEquals("5678", db.getApp("com.example.mail").pin);
        // Saving a new PIN leaves the main lock type at 3, the PIN type.
        assertEquals(3, db.getGlobalSettings().lockType);
    }

    @Test
    public void missingPatternIsAskedForThenTypesSwap() {
        openTab();
        // The alternative group disables the button of the current main type, here 3, the same
        // rule checked again after each change below.
        assertFalse(tab.findViewById(R.id.settings_radioGroup2).findViewWithTag("3").isEnabled());
        // no pattern yet: the dialog comes first and the main type stays PIN until it is drawn
        pick(R.id.settings_radioGroup1, "2");
        assertEquals("3", checkedTag(R.id.settings_radioGroup1));
        Dialog dialog = ShadowDialog.getLatestDialog();
        MaterialLockView pad = dialog.findViewById(R.id.dialog_pattern_pattern);
        // The dialog closes only after a second identical stroke, and the pattern is stored as the
        // dot numbers in order, "159".
        draw(pad, 1, 5, 9);
        draw(pad, 1, 5, 9);
        assertFalse(dialog.isShowing());
        assertEquals("159", db.getGlobalSettings().pattern);
        assertEquals(2, db.getGlobalSettings().lockType);
        assertEquals("2", checkedTag(R.id.settings_radioGroup1));
        assertFalse(tab.findViewById(R.id.settings_radioGroup2).findViewWithTag("2").isEnabled());

        // With a pattern stored and pattern (2) as main, PIN (3) can now be the alternative.
        pick(R.id.settings_radioGroup2, "3");
        assertEquals(3, db.getGlobalSettings().altLockType);
        // the alternative's type chosen as main: the two swap
        pick(R.id.settings_radioGroup1, "3");
        assertEquals(3, db.getGlobalSettings().lockType);
        assertEquals(2, db.getGlobalSettings().altLockType);
        // The alternative group shows the swapped value 2, and 3, now the main type, is disabled
        // there.
        assertEquals("2", checkedTag(R.id.settings_radioGroup2));
        assertFalse(tab.findViewById(R.id.settings_radioGroup2).findViewWithTag("3").isEnabled());
    }

    @Test
    public void switchesAreStoredAndShownWhenTheTabOpensAgain() {
        db.insertApp("com.example.mail");
        db.insertApp("com.example.bank");
        // customEnabled = 1 gives this app its own settings; its unlockTime of 55 must survive the
        // global timeout change.
        AppLockInfo bank = db.getApp("com.example.bank");
        bank.customEnabled = 1;
        bank.unlockTime = 55;
        db.updateAppSettings(bank);
        openTab();
        // Set after openTab, so a zero found later can only come from the timeout change and not
        // from anything the tab did while opening.
        AppLockInfo mail = db.getApp("com.example.mail");
        mail.unlockTime = 66;
        db.updateAppSettings(mail);

        click(R.id.settings_sw_onOff);
        assertEquals(context.getString(R.string.settings_turn_on_app), ((TextView) tab.findViewById(R.id.settings_tv_onOff)).getText().toString());
        ((Spinner) tab.findViewById(R.id.settings_sp_timeout)).setSelection(3);
        click(R.id.cb_hide_pattern);
        // capture stays off until camera and storage are granted
        click(R.id.cb_capture_intruder);
        assertEquals(0, db.getGlobalSettings().captureIntruder);
        // The request goes through the activity, so its result is delivered by hand: the shadow
        // grants the permissions first so later permission checks agree, then
        // onRequestPermissionsResult receives both results as 0, PERMISSION_GRANTED.
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{0, 0});
        ((Spinner) tab.findViewById(R.id.settings_sp_wrong_tries)).setSelection(0);
        shadowOf(Looper.getMainLooper()).idle();

        GlobalSettings settings = db.getGlobalSettings();
        assertEquals(0, settings.appEnabled);
        assertEquals(2, settings.relockMinutes);
        assertEquals(1, settings.stealthMode);
        assertEquals(1, settings.captureIntruder);
        assertEquals(1, settings.wrongTries);
        // the timeout restarts only the apps that follow the global settings
        assertEquals(0, db.getApp("com.example.mail").unlockTime);
        assertEquals(55, db.getApp("com.example.bank").unlockTime);

        // A new activity and fragment, so the checks below read only what the fragment loads from
        // the database, not view state left from the first opening.
        openTab();
        assertEquals(3, ((Spinner) tab.findViewById(R.id.settings_sp_timeout)).getSelectedItemPosition());
        assertEquals(0, ((Spinner) tab.findViewById(R.id.settings_sp_wrong_tries)).getSelectedItemPosition());
        assertTrue(tab.findViewById(R.id.settings_sp_wrong_tries).isEnabled());
        assertFalse(((CompoundButton) tab.findViewById(R.id.settings_sw_onOff)).isChecked());
        assertTrue(((CompoundButton) tab.findViewById(R.id.cb_hide_pattern)).isChecked());
        assertTrue(((CompoundButton) tab.findViewById(R.id.cb_capture_intruder)).isChecked());
    }
}
