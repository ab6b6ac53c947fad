/*
 * Checks what happens when a package-install broadcast arrives: MyService is started, and the new
 * package is added to the locked apps in AppLockDatabase only when the lockNewApps global setting
 * is on. packageAdded builds the broadcast and calls every matching receiver directly, so its
 * effects can be asserted right after the call.
 */
package com.galberia.applocker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.net.Uri;
import android.os.Process;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainReceiverTest {
    private final Application context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
    }

    /** Robolectric drops the data scheme of manifest filters: the declared receivers get the intent directly. */
    private void packageAdded(String pkg) {
        Intent intent = new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + pkg));
        for (BroadcastReceiver receiver : shadowOf(context).getReceiversForIntent(intent))
            receiver.onReceive(context, intent);
    }

    @Test
    public void newPackageIsLockedWhenLockNewAppsIsOn() {
        // Usage access is allowed and a PIN stored before any broadcast, so both installs below
        // see the same setup; only lockNewApps changes between them.
        shadowOf((AppOpsManager) context.getSystemService(AppOpsManager.class)).setMode(
                AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), context.getPackageName(), AppOpsManager.MODE_ALLOWED);
        AppLockDatabase db = AppLockDatabase.getInstance(context);
        db.setPin("1234");
        packageAdded("com.example.first");
        // With lockNewApps not yet set, the first package gets no row, yet the service is still
        // started.
        assertNull(db.getApp("com.example.first"));
        assertEquals(MyService.class.getName(), shadowOf(context).getNextStartedService().getComponent().getClassName());

        GlobalSettings settings = db.getGlobalSettings();
        // The changed settings object is written back with updateGlobalSettings before the next
        // install, so the receiver reads lockNewApps as 1.
        settings.lockNewApps = 1;
        db.updateGlobalSettings(settings);
        packageAdded("com.example.second");
        assertNotNull(db.getApp("com.example.second"));
    }
}
