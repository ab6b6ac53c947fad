/*
 * Static helpers that check and request the system permissions the app depends on: drawing over
 * other apps, usage access, its accessibility service and its notification listener. Most helpers
 * check the platform version first. Below the relevant release, the overlay and usage checks
 * report true, the notification check reports false, and the overlay and usage requests do
 * nothing. The settings intents carry the new-task and exclude-from-recents flags. No state is
 * kept between calls.
 */
package com.galberia.applocker;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;

public class PermissionUtils {


    /**
     * Tries three screens in turn: the overlay screen for this package, then the generic overlay
     * list, then the main settings with a toast asking the user to find the setting. Below Android
     * M nothing happens, which matches canDrawOverlays returning true there.
     */
    public static void requestOverlayPermission(Activity context, int code) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            final String packageName = context.getPackageName();
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + packageName));
            Intent intent1 = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
            intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent1.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // resolveActivity confirms that some activity handles the intent, so startActivity is
            // only called for a screen the device has.
            if (intent.resolveActivity(context.getPackageManager()) != null) {
                context.startActivity(intent);
            } else if (intent1.resolveActivity(context.getPackageManager()) != null) {
                context.startActivity(intent1);
            } else {
                intent = new Intent(Settings.ACTION_SETTINGS);
                intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
                Toast.makeText(context, "Please find and enable \"Draw over other apps\" setting for AppLock ", Toast.LENGTH_LONG).show();
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    public static boolean canDrawOverlays(Context context) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(context);
    }


    public static boolean isAccessibilityServiceEnabled(Context context) {
        // Builds the package/ClassName form that the system uses in
        // ENABLED_ACCESSIBILITY_SERVICES, for example com.example/com.example.Service.
        final String service = context.getPackageName() + "/" + WindowChangeDetectingService.class.getCanonicalName();
        int accessibilityEnabled = 0;
        try {
            // A missing setting is logged and leaves accessibilityEnabled at 0, which makes the
            // method return false.
            accessibilityEnabled = Settings.Secure.getInt(
                    context.getApplicationContext().getContentResolver(),
                    Settings.Secure.ACCESSIBILITY_ENABLED);
            Log.v("Settings", "accessibilityEnabled = " + accessibilityEnabled);

        } catch (Settings.SettingNotFoundException e) {
            Log.e("Settings", "Error finding setting, default accessibility to not found: " + e.getMessage());
        }
        TextUtils.SimpleStringSplitter mStringColonSplitter = new TextUtils.SimpleStringSplitter(':');

        if (accessibilityEnabled == 1) {
            Log.v("Settings", "***ACCESSIBILITY IS ENABLED*** -----------------");
            final String settingValue = Settings.Secure.getString(
                    context.getApplicationContext().getContentResolver(),
                    Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
            if (settingValue != null) {
                // The setting lists services separated by ':'. Each entry is compared with the
                // built name ignoring case, and the first match returns true.
                mStringColonSplitter.setString(settingValue);

                while (mStringColonSplitter.hasNext()) {
                    String accessibilityService = mStringColonSplitter.next();

                    Log.v("Settings", "-------------- > accessibilityService :: " + accessibilityService + " " + service);
                    if (accessibilityService.equalsIgnoreCase(service)) {
                        Log.v("Settings", "We've found the correct setting - accessibility is switched on!");
                        return true;
                    }
                }
            }
        } else {
            Log.v("Settings", "***ACCESSIBILITY IS DISABLED***");
        }
        return false;
    }

    public static void openAccessibilitySettings(Fragment fragment) {
        Intent intent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        fragment.startActivity(intent);
    }

    /**
     * Asks AppOpsManager about the usage-stats op for this uid and package. Only MODE_ALLOWED
     * counts, so MODE_DEFAULT or MODE_IGNORED return false. Before Lollipop it returns true
     * without checking.
     */
    public static boolean hasUsageAccess(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            AppOpsManager mAppOpsManager =
                    (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            int mode = mAppOpsManager.checkOpNoThrow("android:get_usage_stats",
                    android.os.Process.myUid(), context.getPackageName());
            return mode == AppOpsManager.MODE_ALLOWED;
        }
        return true;
    }

    public static void openUsageAccessSettings(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Intent intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

            // A device without a usage access screen makes startActivity throw. The catch opens
            // the main settings, shows a toast asking the user to enable the setting by hand, and
            // reports the exception to Crashlytics.
            try {
                context.startActivity(intent);
            } catch (Exception e) {
                intent = new Intent(Settings.ACTION_SETTINGS);
                context.startActivity(intent);
                Toast.makeText(context, "Please find and enable \"Usage Access\" setting for AppLock ", Toast.LENGTH_LONG).show();
                Crashlytics.logException(e);
            }

        }
    }

    /**
     * Looks for this app's flattened NotificationService name in the
     * enabled_notification_listeners secure setting, using a substring test on the whole list.
     * Before JELLY_BEAN_MR2 it returns false.
     */
    public static boolean isNotificationListenerEnabled(Context context) {
        boolean enabled = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            ComponentName cn = new ComponentName(context, NotificationService.class);
            String flat = Settings.Secure.getString(context.getContentResolver(), "enabled_notification_listeners");
            enabled = flat != null && flat.contains(cn.flattenToString());
        }
        return enabled;
    }
}
