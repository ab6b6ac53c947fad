/*
 * Tests IntroActivity, the permission walkthrough that LauncherActivity opens while the app cannot
 * draw overlays or read usage stats. setUp stores a PIN, denies both permissions and registers a
 * settings screen for each permission intent, so the intro has screens to send the user to.
 * startIntro goes through LauncherActivity. comeBack simulates leaving for settings and returning:
 * on each return the intro re-checks the permissions and moves the pager on. Once nothing is
 * missing, the intro starts LauncherActivity and finishes.
 */
package com.galberia.applocker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galberia.applocker.pro.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSettings;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class IntroActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
        AppLockDatabase.getInstance(context).setPin("1234");
        AppLockDatabase.getInstance(context).setPrimary(3);
        ShadowSettings.setCanDrawOverlays(false);
        // MODE_DEFAULT counts as not granted here, which is why both pages appear.
        setUsageAccess(AppOpsManager.MODE_DEFAULT);
        // The phone's settings app: the screens the intro pages open.
        TestSupport.resolveSettingsScreen(context, new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS));
        // The overlay screen is resolved for an intent carrying this app's "package:" URI,
        // matching what the overlay page's button starts.
        TestSupport.resolveSettingsScreen(context, new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, android.net.Uri.parse("package:" + context.getPackageName())));
    }

    private void setUsageAccess(int mode) {
        // Sets the usage-stats mode for this process's uid and package, which is the pair the
        // intro checks.
        shadowOf((AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), context.getPackageName(), mode);
    }

    /** From the app's start: LauncherActivity asks for the intro, which is then created. */
    private ActivityController<IntroActivity> startIntro() {
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        Intent next = shadowOf(launcher).getNextStartedActivity();
        assertEquals(IntroActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(IntroActivity.class, next).setup();
    }

    private String step(IntroActivity intro) {
        return ((TextView) intro.findViewById(R.id.tv_step)).getText().toString();
    }

    /** The user leaves for the settings screen and comes back. */
    private void comeBack(ActivityController<IntroActivity> controller) {
        // A full pause, stop, restart cycle, as when the user leaves for settings. The 3000 ms
        // idle runs delayed work posted on resume.
        controller.pause().stop().restart().start().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
    }

    @Test
    public void bothPagesWhenBothPermissionsMissing() {
        IntroActivity intro = startIntro().get();
        ViewPager pager = intro.findViewById(R.id.pager);
        // One page per missing permission, overlay first, with one dot per page and a step
        // counter.
        assertEquals(2, pager.getAdapter().getCount());
        assertTrue(intro.pagerAdapter.getItem(0) instanceof OverlayPermissionFragment);
        assertTrue(intro.pagerAdapter.getItem(1) instanceof UsageAccessFragment);
        assertEquals(2, ((LinearLayout) intro.findViewById(R.id.layoutDots)).getChildCount());
        assertEquals("Step 1 of 2", step(intro));

        // Tapping the second tab or swiping does not skip the step.
        View tab = ((ViewGroup) ((ViewGroup) intro.findViewById(R.id.tabLayout)).getChildAt(0)).getChildAt(1);
        tab.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        tab.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idle();
        // The pager consumes no touch, so swiping cannot move past a step either.
        assertFalse(pager.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0)));
        assertEquals(0, pager.getCurrentItem());
    }

    @Test
    public void grantingEachPermissionMovesOnThenBackToLauncher() {
        ActivityController<IntroActivity> controller = startIntro();
        IntroActivity intro = controller.get();
        ViewPager pager = intro.findViewById(R.id.pager);

        // Returning without the grant stays on the page.
        comeBack(controller);
        // Returning without the grant leaves the pager on page 0.
        assertEquals(0, pager.getCurrentItem());

        ShadowSettings.setCanDrawOverlays(true);
        comeBack(controller);
        // With overlays now allowed, the pager moves to page 1 and the step counter follows.
        assertEquals(1, pager.getCurrentItem());
        assertEquals("Step 2 of 2", step(intro));

        setUsageAccess(AppOpsManager.MODE_ALLOWED);
        comeBack(controller);
        // With both permissions granted, the intro starts LauncherActivity and finishes.
        assertEquals(LauncherActivity.class.getName(),
                shadowOf(intro).getNextStartedActivity().getComponent().getClassName());
        assertTrue(intro.isFinishing());
    }

    @Test
    public void buttonsOpenTheirSettingsScreens() {
        IntroActivity intro = startIntro().get();
        // Both pages use the id btn_usage for their button; page 0's opens the overlay settings
        // for this package's URI.
        intro.pagerAdapter.getItem(0).getView().findViewById(R.id.btn_usage).performClick();
        Intent overlay = shadowOf(intro).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.getAction());
        assertEquals("package:" + context.getPackageName(), overlay.getDataString());

        intro.pagerAdapter.getItem(1).getView().findViewById(R.id.btn_usage).performClick();
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(intro).getNextStartedActivity().getAction());
    }

    @Test
    public void withNothingToAskGoesBackToLauncher() {
        // Overlays granted, and usage access has no settings screen to ask on.
        ShadowSettings.setCanDrawOverlays(true);
        // Without a settings screen for usage access there is nothing left to ask, since overlays
        // are already allowed.
        shadowOf(context.getPackageManager()).removeResolveInfosForIntent(
                new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS), "com.android.settings");
        // The launcher skips the intro then (LauncherActivityTest); an intro still open from before
        // has no page.
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        assertEquals(LauncherActivity.class.getName(),
                shadowOf(intro).getNextStartedActivity().getComponent().getClassName());
        assertTrue(intro.isFinishing());
    }
}
