/*
 * Replaces notifications from locked apps with a generic one. onNotificationPosted filters by
 * package and clearability and checks the app's lock settings in AppLockDatabase. It then posts a
 * task to a Handler that cancels the original and calls showLockedNotification. That method builds
 * a replacement with the app's icon and label but a fixed locked text, and reuses the original's
 * content intent and id. getAppLabel and getAppIcon resolve the label and bitmap through
 * PackageManager, with fallbacks when either fails.
 */
package com.galberia.applocker;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.support.v4.app.NotificationCompat;

import com.crashlytics.android.Crashlytics;
import com.galberia.applocker.pro.R;

public class NotificationService extends NotificationListenerService {
    /**
     * Created in onCreate on the service's main thread, so posted tasks run on that thread's
     * looper.
     */
    Handler handler;

    @Override
    public void onCreate() {
        super.onCreate();
        handler = new Handler();
    }

    @Override
    public void onNotificationPosted(StatusBarNotification notification) {
        super.onNotificationPosted(notification);
        try {
            // Skipping this app's own package keeps the replacement notification from being
            // cancelled and replaced again; non-clearable notifications are left alone.
            if (!notification.getPackageName().equals(getPackageName()) && notification.isClearable()) {
                AppLockInfo info = AppLockDatabase.getInstance(this).getApp(notification.getPackageName());
                // Apps without a database entry are not locked, so their notifications pass
                // through.
                if (info!=null){
                    GlobalSettings globalSettings = AppLockDatabase.getInstance(this).getGlobalSettings();
                    // The app's own setting applies when it has custom settings, otherwise the global one
                    if ((info.customEnabled == 1 && info.lockNotifications == 1) || (info.customEnabled == 0 && globalSettings.lockNotifications == 1)) {
                        if (handler == null) {
                            handler = new Handler();
                        }
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Before Lollipop a notification has no key, so the original is
                                // identified by package, tag and id.
                                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                                    cancelNotification(notification.getPackageName(), notification.getTag(), notification.getId());
                                } else {
                                    cancelNotification(notification.getKey());
                                }
                                showLockedNotification(notification);
                            }
                        });

                    }
                }

            }
        } catch (Exception e) {
            // Exceptions from the lookups are sent to Crashlytics and the notification is left
            // untouched. One example is a null global settings object when the app has no custom
            // settings.
            Crashlytics.logException(e);
        }
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification notification) {
        super.onNotificationRemoved(notification);
    }

    public void showLockedNotification(StatusBarNotification data) {
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            // On Android O and later a notification needs a channel; creating one again with an
            // existing id does no harm, so this runs on every call.
            NotificationChannel notificationChannel = new NotificationChannel("com.galberia.applocker.proLockedNotificationChannel", "AppLock", NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this, "com.galberia.applocker.proLockedNotificationChannel");
        mBuilder.setSmallIcon(R.drawable.ic_lock_notification);
        Bitmap bitmap = null;
        try {
            bitmap = getAppIcon(data.getPackageName());
        } catch (Exception e) {

        }

        if (bitmap != null) {
            mBuilder.setLargeIcon(bitmap);
        }
        // Reusing the original content intent makes tapping the replacement open what the hidden
        // notification would have opened.
        if (data.getNotification().contentIntent != null) {
            mBuilder.setContentIntent(data.getNotification().contentIntent);
        }
        String title = null;
        try {
            title = getAppLabel(data.getPackageName());
        } catch (Exception e1) {
            title = "(" + getResources().getString(R.string.unknown) + ")";
        }
        mBuilder.setContentTitle(title);
        mBuilder.setContentText(getResources().getString(R.string.notification_locked));
        mBuilder.setAutoCancel(true);

// Gets an instance of the NotificationManager service
        NotificationManager mNotifyMgr =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

// Builds the notification and issues it.
        mNotifyMgr.notify(data.getId(), mBuilder.build());
    }

    /**
     * Throws NameNotFoundException for an unknown package; the caller catches it and uses its own
     * placeholder title.
     */
    String getAppLabel(String pkg) throws PackageManager.NameNotFoundException {
        PackageManager pm = getPackageManager();
        ApplicationInfo ai = pm.getApplicationInfo(pkg, 0);
        return (String) (ai != null ? pm.getApplicationLabel(ai) : "(" + getResources().getString(R.string.unknown) + ")");
    }

    /**
     * Returns the bitmap directly when the icon is a BitmapDrawable. Other drawables are converted
     * by AppIconLoader only on Android O and later. Below O the result is null and the caller sets
     * no large icon.
     */
    Bitmap getAppIcon(String pkg) throws PackageManager.NameNotFoundException {
        PackageManager pm = getPackageManager();
        Drawable icon = pm.getApplicationIcon(pkg);
        Bitmap b = null;
        try {

            b = ((BitmapDrawable) icon).getBitmap();


        } catch (ClassCastException e) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                b = AppIconLoader.loadIconBitmap(pm, pkg);
            }

        }

        return b;
    }
}
