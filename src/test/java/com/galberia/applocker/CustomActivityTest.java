/*
 * Tests CustomActivity, the per-app lock settings screen. setUp stores a PIN through TestSupport,
 * installs "com.example.mail" with a solid-colour icon and locks it. open() starts the screen the
 * way the app list's custom button does, with an AppLockInfo in the "app" extra, and then idles
 * the main looper. While the per-app switch is off, opening the screen rewrites the app's stored
 * row from the global settings and disables its controls; switching it on enables them. The tests
 * also cover the PIN dialog and the recents entry, which is stored under two package names.
 */
package com.galberia.applocker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.galberia.applocker.constants.RecentsConstants;
import com.galberia.applocker.pro.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class CustomActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private AppLockDatabase db;

    @Before
    public void setUp() throws Exception {
        db = TestSupport.freshWithPin(context);
        PackageInfo mail = new PackageInfo();
        mail.packageName = "com.example.mail";
        mail.applicationInfo = new ApplicationInfo();
        mail.applicationInfo.packageName = "com.example.mail";
        shadowOf(context.getPackageManager()).installPackage(mail);
        shadowOf(context.getPackageManager()).setApplicationIcon("com.example.mail", new ColorDrawable(0xFF336699));
        db.insertApp("com.example.mail");
    }

    /** The screen as the app list's custom button opens it for the locked app. */
    private CustomActivity open() {
        AppLockInfo info = new AppLockInfo();
        info.packageName = "com.example.mail";
        // Only the package and display name are set; the lock settings themselves come from the
        // database row.
        info.appName = "Mail";
        Intent intent = new Intent(context, CustomActivity.class).putExtra("app", info);
        CustomActivity activity = Robolectric.buildActivity(CustomActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void customOffMirrorsGlobalsUntilSwitchedOn() {
        // Different values are written first, so the test can see open() overwrite them.
        AppLockInfo stale = db.getApp("com.example.mail");
        stale.pin = "0000";
        stale.relockMinutes = 7;
        db.updateAppSettings(stale);
        CustomActivity activity = open();
        // The action bar title is the app name with two leading spaces.
        assertEquals("  Mail", activity.getSupportActionBar().getTitle().toString());
        AppLockInfo mail = db.getApp("com.example.mail");
        // With custom off, the app row copies the global PIN and lock type, and relockMinutes
        // drops to 0.
        assertEquals("1234", mail.pin);
        assertEquals(3, mail.lockType);
        assertEquals(0, mail.relockMinutes);
        assertFalse(activity.findViewById(R.id.sp_timeout).isEnabled());
        assertFalse(activity.findViewById(R.id.btn_custom_pin).isEnabled());
        assertFalse(activity.findViewById(R.id.radioGroup1).findViewWithTag("2").isEnabled());

        // Switching custom on stores customEnabled 1 and enables the timeout spinner, the PIN
        // button and the alternative-type choices.
        activity.findViewById(R.id.sw_custom).performClick();
        assertEquals(1, db.getApp("com.example.mail").customEnabled);
        assertTrue(activity.findViewById(R.id.sp_timeout).isEnabled());
        assertTrue(activity.findViewById(R.id.btn_custom_pin).isEnabled());
        assertTrue(activity.findViewById(R.id.radioGroup2).findViewWithTag("2").isEnabled());
        // the alternative's button for the main type stays off
        assertFalse(activity.findViewById(R.id.radioGroup2).findViewWithTag("3").isEnabled());
        activity.findViewById(R.id.sw_fake_crash).performClick();
        assertEquals(1, db.getApp("com.example.mail").fakeCrash);

        // Home goes back to AppListActivity with "lock" false, so the list opens without the lock
        // screen.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        Intent back = shadowOf(activity).getNextStartedActivity();
        assertEquals(AppListActivity.class.getName(), back.getComponent().getClassName());
        assertFalse(back.getBooleanExtra("lock", true));
    }

    @Test
    public void appPinSetThroughDialogLeavesGlobalPin() {
        CustomActivity activity = open();
        activity.findViewById(R.id.sw_custom).performClick();
        activity.findViewById(R.id.btn_custom_pin).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView title = dialog.findViewById(R.id.dialog_pin_tv_title);
        ((EditText) dialog.findViewById(R.id.dialog_pin_et_1)).setText("9");
        dialog.findViewById(R.id.dialog_pin_btn_comform).performClick();
        assertEquals(context.getString(R.string.pin_length_not_match), title.getText().toString());
        ((EditText) dialog.findViewById(R.id.dialog_pin_et_1)).setText("9876");
        ((EditText) dialog.findViewById(R.id.dialog_pin_et_2)).setText("9876");
        dialog.findViewById(R.id.dialog_pin_btn_comform).performClick();
        assertFalse(dialog.isShowing());
        assertEquals("9876", db.getApp("com.example.mail").pin);
        assertEquals("1234", db.getGlobalSettings().pin);

        // "use global" puts the global PIN back
        activity.findViewById(R.id.btn_custom_pin).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_pin_btn_useGlobalPin).performClick();
        assertEquals("1234", db.getApp("com.example.mail").pin);
    }

    @Test
    public void recentsTimeoutIsStoredUnderBothNamesAndRestartsItsUnlockTime() {
        // The recents screen's system package name is locked first, so its row exists for the
        // assertions below.
        db.insertApp("com.android.systemui.recent.RecentsActivity");
        AppListActivity list = Robolectric.buildActivity(AppListActivity.class,
                new Intent(context, AppListActivity.class).putExtra("lock", false)).setup().get();
        ((TabLayout) list.findViewById(R.id.tabLayout)).getTabAt(1).select();
        shadowOf(Looper.getMainLooper()).idle();
        // Turns on recents locking, then opens the recents custom screen; the started intent is
        // replayed into CustomActivity.
        list.settingsFragment.getView().findViewById(R.id.settings_sw_lockRecent).performClick();
        list.settingsFragment.getView().findViewById(R.id.btn_custom_recent).performClick();
        CustomActivity activity = Robolectric.buildActivity(CustomActivity.class,
                shadowOf(list).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("  Recent Apps", activity.getSupportActionBar().getTitle().toString());
        activity.findViewById(R.id.sw_custom).performClick();
        // The key entry gets a nonzero unlock time, so the reset below is observable.
        AppLockInfo recents = db.getApp(RecentsConstants.recentsPkgKey);
        recents.unlockTime = 77;
        db.updateAppSettings(recents);

        ((Spinner) activity.findViewById(R.id.sp_timeout)).setSelection(4);
        shadowOf(Looper.getMainLooper()).idle();
        for (String name : new String[]{RecentsConstants.recentsPkgKey, "com.android.systemui.recent.RecentsActivity"}) {
            assertEquals(3, db.getApp(name).relockMinutes);
            assertEquals(1, db.getApp(name).customEnabled);
        }
        // Changing the timeout sets the key entry's unlockTime back to 0.
        assertEquals(0, db.getApp(RecentsConstants.recentsPkgKey).unlockTime);
    }
}
