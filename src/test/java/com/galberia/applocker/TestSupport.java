/*
 * Fixtures shared by the Robolectric tests. resetSingletons clears static instances by reflection,
 * and freshWithPin and freshWithLockedApp build on it to give a database in a known state.
 * resolveSettingsScreen makes one implicit intent resolvable. Tests call freshWithPin or
 * resetSingletons in setup before building any activity or service, so nothing reaches a singleton
 * bound to an earlier test's application.
 */
package com.galberia.applocker;

import java.lang.reflect.Field;

/**
 * Robolectric gives each test a new application but keeps static fields: the singletons that hold
 * a context (the database helper, the fingerprint module, the running service, remote config) are
 * cleared before each test.
 */
public final class TestSupport {
    /**
     * Fields are looked up by name, so renaming one in its class makes every test fail in setup
     * with NoSuchFieldException.
     */
    public static void resetSingletons() throws Exception {
        clear(AppLockDatabase.class, null, "instance");
        clear(MyService.class, null, "instance");
        clear(com.google.firebase.remoteconfig.FirebaseRemoteConfig.class, null, "instance");
        // ReprintManager is loaded by name and used as an enum: its first constant owns the
        // instance field module, which is cleared on that constant rather than statically.
        Class<?> reprint = Class.forName("com.github.ajalt.reprint.core.ReprintManager");
        clear(reprint, reprint.getEnumConstants()[0], "module");
    }

    /** A fresh start whose global PIN "1234" is the lock type, as SetPinActivity stores it. */
    public static AppLockDatabase freshWithPin(android.content.Context context) throws Exception {
        resetSingletons();
        // Created after the reset, so the new helper holds this test's context.
        AppLockDatabase db = AppLockDatabase.getInstance(context);
        db.setPin("1234");
        db.setPrimary(3);
        return db;
    }

    /** As freshWithPin, with overlays allowed and an installed app, shown by a red icon, locked. */
    public static AppLockDatabase freshWithLockedApp(android.content.Context context, String pkg) throws Exception {
        AppLockDatabase db = freshWithPin(context);
        db.insertApp(pkg);
        // Makes Settings.canDrawOverlays report true for the code under test.
        org.robolectric.shadows.ShadowSettings.setCanDrawOverlays(true);
        android.graphics.Bitmap red = android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888);
        red.eraseColor(android.graphics.Color.RED);
        // The red 8 by 8 bitmap becomes the package's icon, so whatever reads that icon gets one
        // known colour.
        org.robolectric.Shadows.shadowOf(context.getPackageManager()).setApplicationIcon(pkg,
                new android.graphics.drawable.BitmapDrawable(context.getResources(), red));
        return db;
    }

    /** A screen of the phone's settings app that the given intent opens. */
    public static void resolveSettingsScreen(android.content.Context context, android.content.Intent intent) {
        android.content.pm.ResolveInfo info = new android.content.pm.ResolveInfo();
        info.activityInfo = new android.content.pm.ActivityInfo();
        info.activityInfo.packageName = "com.android.settings";
        info.activityInfo.name = "com.android.settings.Settings";
        // Without this ResolveInfo the shadow package manager finds no activity for the intent.
        org.robolectric.Shadows.shadowOf(context.getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    /**
     * owner is null for static fields and the object for instance fields; setAccessible lets
     * private fields be written.
     */
    private static void clear(Class<?> type, Object owner, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(owner, null);
    }
}
