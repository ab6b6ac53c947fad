/*
 * A plain Serializable holder with public fields and no logic, so it can be put into an Intent and
 * read back whole; callers fill and read the fields directly.
 */
package com.galberia.applocker;

import java.io.Serializable;

/**
 * One app of the list, and the lock settings stored for it in the "apps" table. It is passed to
 * CustomActivity as the Intent extra "app". stealthMode, shufflePinPad, captureIntruder and
 * wrongTries are not stored per app; the lock services copy them from the global settings.
 */
public class AppLockInfo implements Serializable {
    public String packageName, appName, pin, pattern;
    public long unlockTime;
    public int relockMinutes, lockType, altLockType, fakeCrash, customEnabled, fingerprint, onlyFingerprint,
            lockNotifications;
    /**
     * These start at Java's default of 0 until a lock service copies the global values in.
     */
    public int stealthMode, shufflePinPad, captureIntruder, wrongTries;
}
