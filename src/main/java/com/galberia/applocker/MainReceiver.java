/*
 * Starts MyService on any broadcast it gets when usage access is granted and the accessibility
 * service is off, as a foreground start on Android O and later, and stops it otherwise. On a
 * package-added broadcast with lockNewApps equal to 1 it passes the new package name to insertApp.
 */
package com.galberia.applocker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

public class MainReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

        if (PermissionUtils.hasUsageAccess(context) && !PermissionUtils.isAccessibilityServiceEnabled(context)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                context.startForegroundService(new Intent(context, MyService.class));
            else
                context.startService(new Intent(context, MyService.class));
        } else
            context.stopService(new Intent(context, MyService.class));
        // The scheme-specific part of the package URI is the package name; the empty catch
        // swallows any failure, such as absent settings, so the receiver returns quietly.
        if (intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED)) {
            try {
                if (AppLockDatabase.getInstance(context).getGlobalSettings().lockNewApps == 1) {
                    AppLockDatabase.getInstance(context).insertApp(intent.getData().getEncodedSchemeSpecificPart());
                }
            } catch (Exception e) {
            }
        }
    }
}
