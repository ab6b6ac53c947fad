/*
 * Holds only string constants; changing a value logs events under a new name.
 */
package com.galberia.applocker.analytics;

/**
 * Names of the permission screen events that are logged to analytics.
 */
public class FacebookEvents {
    public static final String overlayPermissionActivity = "overlay_permission_activity";
    public static final String usageAccessPermissionActivity = "usage_access_permission_activity";
}
