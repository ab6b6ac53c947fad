/*
 * Checks which screen LauncherActivity opens for each mix of stored unlock setup, overlay
 * permission and usage access. Each nextScreen call builds a fresh launcher and reads the class of
 * the activity it started. Between launches, setUsageAccess and Robolectric's settings shadow
 * change the permission state. The database singleton keeps what earlier steps stored, so the
 * steps must run in this order.
 */
package com.galberia.applocker;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.os.Process;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // Runs before each test so that state left by an earlier test, such as a stored PIN,
        // cannot change which screen opens first.
        TestSupport.resetSingletons();
    }

    private void setUsageAccess(int mode) {
        // Sets the app-op mode that decides usage access for this app's uid and package; the
        // routing test uses MODE_DEFAULT and MODE_ALLOWED.
        shadowOf((AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), context.getPackageName(), mode);
    }

    private String nextScreen() {
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        // Only the next started activity is read, so each launch must start exactly one screen; if
        // none were started, getComponent would fail on null.
        return shadowOf(launcher).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void routesBySetupAndPermissions() {
        ShadowSettings.setCanDrawOverlays(false);
        setUsageAccess(AppOpsManager.MODE_DEFAULT);
        assertEquals(SetUnlockMethodActivity.class.getName(), nextScreen());

        AppLockDatabase.getInstance(context).setPin("1234");
        AppLockDatabase.getInstance(context).setPrimary(3);
        // Once a PIN is stored, the launch moves past the method chooser to the intro, because
        // overlay and usage access are still missing.
        assertEquals(IntroActivity.class.getName(), nextScreen());

        ShadowSettings.setCanDrawOverlays(true);
        // With no usage access screen to ask on, the intro is skipped.
        assertEquals(AppListActivity.class.getName(), nextScreen());
        // Makes the usage access settings intent resolvable, so the launcher again has a screen to
        // ask on and goes back to the intro.
        TestSupport.resolveSettingsScreen(context, new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS));
        assertEquals(IntroActivity.class.getName(), nextScreen());

        setUsageAccess(AppOpsManager.MODE_ALLOWED);
        assertEquals(AppListActivity.class.getName(), nextScreen());
    }
}
