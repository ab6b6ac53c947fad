/*
 * Holds a single constant, which stands in for a package name wherever locked apps are looked up.
 */
package com.galberia.applocker.constants;

/**
 * The recents screen has no package of its own to lock, so it is stored and matched under this key.
 */
public class RecentsConstants {
    public static final String recentsPkgKey = "com.android.systemui.recents.RecentsActivity";
}
