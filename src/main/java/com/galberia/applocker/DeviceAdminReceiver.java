package com.galberia.applocker;

/**
 * Device admin component that SettingsFragment activates, so the app cannot be uninstalled
 * while it is active. It needs no callbacks of its own.
 */
public class DeviceAdminReceiver extends android.app.admin.DeviceAdminReceiver {
}
