/*
 * A plain holder with public fields and no checks, so nothing here enforces the value ranges
 * above; every reader and writer must keep them.
 */
package com.galberia.applocker;

/**
 * The global settings row (_id 0 of the "global" table), filled by
 * AppLockDatabase.getGlobalSettings and written back by updateGlobalSettings. The on/off options
 * hold 1 or 0; lockType is -1 until an unlock method is set, then 2 (pattern) or 3 (PIN), and
 * altLockType is 0 (none), 2 or 3.
 */
public class GlobalSettings {
    public String pin, pattern;
    public int relockMinutes, lockType, altLockType, appEnabled, fingerprint, onlyFingerprint, stealthMode,
            shufflePinPad, captureIntruder, wrongTries, lockNotifications, lockNewApps;
}
