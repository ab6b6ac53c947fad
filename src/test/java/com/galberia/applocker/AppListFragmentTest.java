/*
 * Robolectric tests for the app-list screen. setUp installs three launchable packages plus a
 * launcher entry for this app itself, locks one of them in AppLockDatabase, and gives that one a
 * non-bitmap icon. Each test opens AppListActivity with the "lock" extra set to false, waits for
 * the fragment's adapter, then measures and lays out the RecyclerView by hand so that every
 * position has a view holder. rows() and row() read those holders, so they work only after open()
 * has set the list field. The tests then drive clicks, the spinner, search and back presses, and
 * check row order, database rows and started intents.
 */
package com.galberia.applocker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.galberia.applocker.pro.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppListFragmentTest {
    /**
     * The one application object that the package manager shadow, the database singleton and the
     * started activities all share.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private AppListActivity activity;
    private RecyclerView list;

    @Before
    public void setUp() throws Exception {
        // Runs before anything is installed or inserted, so the database row added below lands in
        // the state TestSupport prepares.
        TestSupport.freshWithPin(context);
        install("com.example.bank", "Bank");
        install("com.example.camera", "Camera");
        install("com.example.atlas", "Atlas");
        // This app's package gets only a launcher entry, with no installed package, so the list
        // can be checked to leave it out.
        addLauncherEntry(context.getPackageName(), "AppLock");
        // Camera is the only locked app, which is why it sorts above the others and has its custom
        // button enabled.
        AppLockDatabase.getInstance(context).insertApp("com.example.camera");
        GradientDrawable cameraIcon = new GradientDrawable();
        // An explicit 8x6 intrinsic size; the icon assertions read exactly these dimensions back
        // from the bitmap the loader produces.
        cameraIcon.setSize(8, 6);
        shadowOf(context.getPackageManager()).setApplicationIcon("com.example.camera", cameraIcon);
    }

    /** An installed app with a launcher activity, as the phone's launcher would list it. */
    private void install(String packageName, String label) {
        PackageInfo packageInfo = new PackageInfo();
        packageInfo.packageName = packageName;
        packageInfo.applicationInfo = new ApplicationInfo();
        packageInfo.applicationInfo.packageName = packageName;
        // Makes the package known to the package manager; the launcher entry that the list queries
        // is added separately.
        shadowOf(context.getPackageManager()).installPackage(packageInfo);
        addLauncherEntry(packageName, label);
    }

    private void addLauncherEntry(String packageName, String label) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        // The activity name only has to differ per package; package plus ".Main" gives that.
        info.activityInfo.name = packageName + ".Main";
        info.activityInfo.nonLocalizedLabel = label;
        // Registered against the MAIN plus LAUNCHER intent, which is the query that lists
        // launchable apps.
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), info);
    }

    /** The list screen, unlocked, as after the lock screen; waits for the apps to load. */
    private void open() throws Exception {
        // With "lock" false the list opens straight away, without the lock view.
        Intent intent = new Intent(context, AppListActivity.class).putExtra("lock", false);
        activity = Robolectric.buildActivity(AppListActivity.class, intent).setup().get();
        // The app list loads off the main thread. This polls up to 500 times (5 s of real sleep,
        // 25 s of looper time) and stops as soon as the adapter is set. The sleep lets the
        // background work run, and idleFor delivers its result on the main looper.
        for (int i = 0; i < 500 && activity.appListFragment.adapter == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        list = activity.findViewById(R.id.rv);
        layout();
    }

    private void layout() {
        // Drains pending main-thread work, such as adapter updates, before the manual layout pass.
        shadowOf(Looper.getMainLooper()).idle();
        // Robolectric does not lay views out on its own. An exact 480x2000 pass binds holders for
        // the rows that fit, and findViewHolderForAdapterPosition returns null for any position
        // that was not laid out.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
    }

    /** Row names from the top; an ad placeholder reads as "ad". */
    private List<String> rows() {
        // Lays out again first, so a spinner or search change made since the last layout shows up
        // in the holders.
        layout();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // An ad placeholder row has no TV_appName view, so the lookup returns null and the row
            // is recorded as "ad".
            TextView name = list.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.TV_appName);
            names.add(name == null ? "ad" : name.getText().toString());
        }
        return names;
    }

    private View row(int position) {
        // Throws a NullPointerException if the position has no bound holder, so call it only after
        // layout().
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void listsLaunchableAppsLockedFirstWithIcons() throws Exception {
        open();
        // This app's own launcher entry is left out; the ad placeholder takes no room.
        assertEquals(List.of("ad", "Camera", "Atlas", "Bank"), rows());
        // Position 1 is the locked Camera, so its custom button is enabled; position 2 is Atlas,
        // which is unlocked.
        assertTrue(row(1).findViewById(R.id.btn_custom).isEnabled());
        assertFalse(row(2).findViewById(R.id.btn_custom).isEnabled());

        // Camera's icon is not a bitmap: AppIconLoader draws it at its own 8x6 size.
        ImageView icon = row(1).findViewById(R.id.IV_appIcon);
        // Icons load asynchronously. This polls up to 300 times until the ImageView has a
        // drawable.
        for (int i = 0; i < 300 && icon.getDrawable() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        // The loader turned the GradientDrawable into a BitmapDrawable whose bitmap keeps the 8x6
        // intrinsic size.
        assertEquals(8, ((BitmapDrawable) icon.getDrawable()).getBitmap().getWidth());
        assertEquals(6, ((BitmapDrawable) icon.getDrawable()).getBitmap().getHeight());
    }

    /** The screen is recreated (the list fragment is retained) while the apps are still loading. */
    @Test
    public void loadingWhileTheScreenIsRecreatedDoesNotCrash() throws Exception {
        // AsyncTask work is queued here instead of run, so the test decides exactly when each load
        // executes.
        List<Runnable> loads = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(loads::add);
        Intent intent = new Intent(context, AppListActivity.class).putExtra("lock", false);
        ActivityController<AppListActivity> controller = Robolectric.buildActivity(AppListActivity.class, intent).setup();
        // Kept from the first instance; because the fragment is retained, the same object must
        // receive the load results after recreation.
        AppListFragment fragment = controller.get().appListFragment;
        // The load runs while the retained fragment is between the old screen and the new one.
        Class<?> callbacks = Application.ActivityLifecycleCallbacks.class;
        ((Application) context).registerActivityLifecycleCallbacks((Application.ActivityLifecycleCallbacks) Proxy.newProxyInstance(
                callbacks.getClassLoader(), new Class<?>[]{callbacks}, (proxy, method, args) -> {
                    // The proxy turns every lifecycle callback into a no-op. Only
                    // onActivityPreCreated runs the first queued load, before the new activity
                    // instance is created.
                    if (method.getName().equals("onActivityPreCreated"))
                        loads.remove(0).run();
                    return null;
                }));
        controller.recreate();
        // The load queued during recreation runs once the new screen exists; remove(0) would throw
        // if no second load had been queued.
        loads.remove(0).run();
        shadowOf(Looper.getMainLooper()).idle();
        // Four entries, the same count as the four rows shown in the first test, so the loads
        // across recreation completed without a crash.
        assertEquals(4, fragment.items.size());
    }

    @Test
    public void lockToggleLocksAndUnlocksInDatabase() throws Exception {
        open();
        // Position 2 is Atlas, which starts out unlocked.
        View atlas = row(2);
        ImageButton toggle = atlas.findViewById(R.id.SW_isLocked);
        // One click inserts Atlas into the database, swaps the icon to the locked drawable and
        // enables its custom button.
        toggle.performClick();
        assertNotNull(AppLockDatabase.getInstance(context).getApp("com.example.atlas"));
        assertEquals(R.drawable.locked, shadowOf(toggle.getDrawable()).getCreatedFromResId());
        assertTrue(atlas.findViewById(R.id.btn_custom).isEnabled());

        atlas.findViewById(R.id.btn_custom).performClick();
        // The custom button starts CustomActivity with the row's AppLockInfo as the serializable
        // "app" extra.
        Intent custom = shadowOf(activity).getNextStartedActivity();
        assertEquals(CustomActivity.class.getName(), custom.getComponent().getClassName());
        assertEquals("com.example.atlas", ((AppLockInfo) custom.getSerializableExtra("app")).packageName);

        // A second click reverses all three effects: unlocked drawable, no database row, custom
        // button disabled.
        toggle.performClick();
        assertEquals(R.drawable.unlocked, shadowOf(toggle.getDrawable()).getCreatedFromResId());
        assertNull(AppLockDatabase.getInstance(context).getApp("com.example.atlas"));
        assertFalse(atlas.findViewById(R.id.btn_custom).isEnabled());
    }

    @Test
    public void spinnerSwitchesBetweenAllAndLockedApps() throws Exception {
        // Installed and locked before open(), so it is part of the first load and not a later
        // change.
        install("com.Slack.App", "Slack");
        AppLockDatabase.getInstance(context).insertApp("com.Slack.App");
        open();
        // Selection 1 shows only locked apps, still in label order. Selection 0 brings back all
        // apps, with the locked ones first.
        activity.spinnerNav.setSelection(1);
        assertEquals(List.of("ad", "Camera", "Slack"), rows());
        activity.spinnerNav.setSelection(0);
        assertEquals(List.of("ad", "Camera", "Slack", "Atlas", "Bank"), rows());
    }

    @Test
    public void searchNarrowsListAndBackClosesItThenAsksToExit() throws Exception {
        open();
        // Opens search through the toolbar's menu item, the way a tap on it would.
        activity.toolbar.getMenu().performIdentifierAction(R.id.action_search, 0);
        assertTrue(activity.searchView.isSearchOpen());
        ((EditText) activity.searchView.getChildAt(0)).setText("AN");
        assertEquals(List.of("ad", "Bank"), rows());

        // The first back press closes search and restores the full list. The second only shows the
        // press-back toast, and only the third finishes the activity.
        activity.onBackPressed();
        assertFalse(activity.searchView.isSearchOpen());
        assertEquals(List.of("ad", "Camera", "Atlas", "Bank"), rows());
        activity.onBackPressed();
        assertEquals(context.getString(R.string.press_back_exit), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
