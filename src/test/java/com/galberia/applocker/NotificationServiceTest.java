/*
 * Checks that NotificationService, acting as a notification listener, replaces a locked app's
 * notification with its own and leaves other notifications alone. setUp stores a PIN, locks the
 * chat package, turns on lockNotifications and installs the package with a label and an icon for
 * the replacement to show. post adds a notification to the listener shadow's active list, delivers
 * it to onNotificationPosted and runs the main looper. A replaced notification leaves the active
 * list and appears in NotificationManager under the same id.
 */
package com.galberia.applocker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.Process;
import android.service.notification.StatusBarNotification;

import com.galberia.applocker.pro.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationListenerService;

@RunWith(RobolectricTestRunner.class)
public class NotificationServiceTest {
    private static final String CHAT = "com.example.chat";
    private final Context context = RuntimeEnvironment.getApplication();
    private AppLockDatabase db;
    private NotificationService service;
    private ShadowNotificationListenerService listener;
    private NotificationManager manager;

    @Before
    public void setUp() throws Exception {
        db = TestSupport.freshWithPin(context);
        // CHAT is added as a locked app with its per-app settings untouched, so the global
        // lockNotifications setting applies to it.
        db.insertApp(CHAT);
        GlobalSettings settings = db.getGlobalSettings();
        settings.lockNotifications = 1;
        db.updateGlobalSettings(settings);
        PackageInfo chat = new PackageInfo();
        chat.packageName = CHAT;
        chat.applicationInfo = new ApplicationInfo();
        chat.applicationInfo.packageName = CHAT;
        // This label and the icon set below become the title and large icon of the replacement.
        chat.applicationInfo.nonLocalizedLabel = "Chat";
        shadowOf(context.getPackageManager()).installPackage(chat);
        shadowOf(context.getPackageManager()).setApplicationIcon(CHAT,
                new BitmapDrawable(context.getResources(), Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)));
        service = Robolectric.buildService(NotificationService.class).create().get();
        listener = shadowOf(service);
        manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** The system posts a notification of the package; it is active until a listener cancels it. */
    private StatusBarNotification post(String pkg, int id, int flags) {
        Notification notification = new Notification.Builder(context, "chat").setContentTitle("Secret message")
                .setContentIntent(PendingIntent.getActivity(context, 0, new Intent(pkg), PendingIntent.FLAG_IMMUTABLE)).build();
        // Extra flags such as FLAG_ONGOING_EVENT are or-ed in, to post notifications the service
        // must leave alone.
        notification.flags |= flags;
        StatusBarNotification sbn = new StatusBarNotification(pkg, pkg, id, null, Process.myUid(), 0, notification,
                Process.myUserHandle(), null, System.currentTimeMillis());
        // Added to the active list before delivery, so the service can find it there and cancel
        // it.
        listener.addActiveNotification(sbn);
        service.onNotificationPosted(sbn);
        shadowOf(Looper.getMainLooper()).idle();
        return sbn;
    }

    @Test
    public void lockedAppsNotificationIsReplaced() {
        StatusBarNotification original = post(CHAT, 7, 0);
        // The original was cancelled, which leaves no active notifications.
        assertEquals(0, service.getActiveNotifications().length);
        // The replacement is posted under the original id, 7, and reuses the original content
        // intent.
        Notification locked = shadowOf(manager).getNotification(7);
        assertEquals("Chat", shadowOf(locked).getContentTitle());
        assertEquals(context.getString(R.string.notification_locked), shadowOf(locked).getContentText());
        assertNotNull(locked.getLargeIcon());
        assertSame(original.getNotification().contentIntent, locked.contentIntent);
        // FLAG_AUTO_CANCEL makes the replacement go away once tapped.
        assertTrue((locked.flags & Notification.FLAG_AUTO_CANCEL) != 0);
    }

    /** A custom app with its own notification lock off, an unlocked app, and an ongoing notification. */
    @Test
    public void othersAreLeftAlone() {
        db.insertApp("com.example.mail");
        AppLockInfo mail = db.getApp("com.example.mail");
        // customEnabled 1 without mail's own notification lock makes its settings override the
        // global lockNotifications.
        mail.customEnabled = 1;
        db.updateAppSettings(mail);
        post("com.example.mail", 1, 0);
        // com.example.open was never inserted, so it is not locked.
        post("com.example.open", 2, 0);
        post(CHAT, 3, Notification.FLAG_ONGOING_EVENT);
        // All three stay active, and nothing is posted in their place.
        assertEquals(3, service.getActiveNotifications().length);
        assertEquals(0, shadowOf(manager).size());
    }
}
