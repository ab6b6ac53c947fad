/*
 * Checks how AppLockDatabase opens a "LockedApps" file written with an older schema. oldDatabase()
 * creates the file directly with SQLiteDatabase and stamps it with a version number; each test
 * builds the old tables and rows, closes the file, and then lets AppLockDatabase.getInstance open
 * it. A version 3 file keeps its values, mapped onto the current AppLockInfo and GlobalSettings
 * fields, and columns added later read their defaults. A version 1 file comes back with no apps
 * and no settings row until one is written.
 */
package com.galberia.applocker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppLockDatabaseUpgradeTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // Resets singletons, so getInstance opens the file prepared here instead of returning an
        // instance left over from another test.
        TestSupport.resetSingletons();
    }

    private SQLiteDatabase oldDatabase(int version) {
        // The databases directory may not exist yet, and openOrCreateDatabase cannot create the
        // file without it.
        context.getDatabasePath("LockedApps").getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("LockedApps"), null);
        // The stored schema version is what AppLockDatabase compares with its own when it opens
        // the file.
        db.setVersion(version);
        return db;
    }

    @Test
    public void version3KeepsRowsAndGetsNewColumnsAtDefaults() {
        SQLiteDatabase db = oldDatabase(3);
        db.execSQL("CREATE TABLE apps(_package TEXT PRIMARY KEY NOT NULL, _pin TEXT DEFAULT -1,"
                + " _pattern TEXT DEFAULT -1, _unlocked_at INTEGER DEFAULT 0, _timeout INTEGER DEFAULT 0,"
                + " _primary INTEGER DEFAULT -1, _secondary INTEGER DEFAULT 0, _crash INTEGER DEFAULT 0,"
                + " _custom INTEGER DEFAULT 0, _use_fingerprint INTEGER DEFAULT 0)");
        db.execSQL("CREATE TABLE global(_id INTEGER PRIMARY KEY, _pin TEXT DEFAULT -1, _pattern TEXT DEFAULT -1,"
                + " _timeout INTEGER DEFAULT 0, _primary INTEGER DEFAULT -1, _secondary INTEGER DEFAULT 0,"
                + " _id_isOn INTEGER DEFAULT 1, _use_fingerprint INTEGER DEFAULT 0)");
        // Values are positional: unlock time, timeout 5, primary 2, secondary 3, then crash,
        // custom and fingerprint all set to 1.
        db.execSQL("INSERT INTO apps VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                new Object[]{"com.example.mail", "5555", "159", 1700000000000L, 5, 2, 3, 1, 1, 1});
        db.execSQL("INSERT INTO global VALUES (?, ?, ?, ?, ?, ?, ?, ?)",
                new Object[]{0, "1234", "1478", 10, 3, 2, 0, 1});
        // Closed so that AppLockDatabase opens the file on its own connection.
        db.close();

        AppLockDatabase database = AppLockDatabase.getInstance(context);
        AppLockInfo app = database.getApp("com.example.mail");
        assertEquals("5555", app.pin);
        assertEquals("159", app.pattern);
        assertEquals(1700000000000L, app.unlockTime);
        assertEquals(5, app.relockMinutes);
        // The old _primary and _secondary columns map to lockType and altLockType.
        assertEquals(2, app.lockType);
        assertEquals(3, app.altLockType);
        assertEquals(1, app.fakeCrash);
        assertEquals(1, app.customEnabled);
        assertEquals(1, app.fingerprint);
        // onlyFingerprint and lockNotifications have no version 3 column, so they read 0.
        assertEquals(0, app.onlyFingerprint);
        assertEquals(0, app.lockNotifications);

        GlobalSettings settings = database.getGlobalSettings();
        assertEquals("1234", settings.pin);
        assertEquals("1478", settings.pattern);
        assertEquals(10, settings.relockMinutes);
        assertEquals(3, settings.lockType);
        assertEquals(2, settings.altLockType);
        // The old _id_isOn value 0 carries over as appEnabled.
        assertEquals(0, settings.appEnabled);
        assertEquals(1, settings.fingerprint);
        assertEquals(0, settings.onlyFingerprint);
        assertEquals(0, settings.stealthMode);
        assertEquals(0, settings.shufflePinPad);
        assertEquals(0, settings.captureIntruder);
        // wrongTries had no version 3 column but reads 3, not 0.
        assertEquals(3, settings.wrongTries);
        assertEquals(0, settings.lockNotifications);
        assertEquals(0, settings.lockNewApps);
    }

    @Test
    public void version1IsRebuiltEmpty() {
        SQLiteDatabase db = oldDatabase(1);
        db.execSQL("CREATE TABLE apps(_package TEXT PRIMARY KEY NOT NULL, _pin TEXT)");
        db.execSQL("INSERT INTO apps VALUES (?, ?)", new Object[]{"com.example.mail", "5555"});
        db.close();

        AppLockDatabase database = AppLockDatabase.getInstance(context);
        // Version 1 rows are dropped; both getters return null when nothing is stored.
        assertNull(database.getAllApps());
        assertNull(database.getGlobalSettings());
        // Writing a pattern creates the global row. Its other fields take their defaults: lockType
        // -1, appEnabled 1, wrongTries 3.
        database.setPattern("123");
        GlobalSettings settings = database.getGlobalSettings();
        assertEquals(-1, settings.lockType);
        assertEquals(1, settings.appEnabled);
        assertEquals(3, settings.wrongTries);
    }
}
