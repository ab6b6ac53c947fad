/*
 * Holds only string constants. The first five name screens and end in "_activity", and the rest
 * name user actions.
 */
package com.galberia.applocker.constants;

/**
 * Names of the screen and action events that are logged to analytics.
 */
public class IntentActions {
    public static final String launcherActivity = "launcher_activity";
    public static final String unlockMethodActivity = "unlock_method_activity";
    public static final String pinActivity = "pin_activity";
    public static final String patternActivity = "pattern_activity";
    public static final String appListActivity = "app_list_activity";
    /**
     * From here on the values name user actions rather than screens.
     */
    public static final String setPinAction = "set_pin";
    public static final String setPatternAction = "set_pattern";
    public static final String useFingerprintAction = "use_fingerprint";
    public static final String lockAppAction = "lock_app";
    public static final String unlockAppAction = "unlock_app";
}
