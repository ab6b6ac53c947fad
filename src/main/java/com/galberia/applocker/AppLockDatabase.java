/*
 * Stores per-app lock settings and one global settings row in a SQLite database at schema version
 * 6, shared through a single process-wide instance. Callers add or remove locked packages, read
 * them back into AppLockInfo and GlobalSettings objects, and write them back whole or change
 * single global fields. The global setters write the row with _id 0 and insert it when no row was
 * updated. setPin, setPattern and setUseFingerprint first read the global settings, so they can
 * also update apps whose stored value matches the current global one. The read methods map columns
 * by position, so they depend on the column order that onCreate and onUpgrade produce.
 */
package com.galberia.applocker;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.HashMap;

public class AppLockDatabase extends SQLiteOpenHelper {

    /**
     * Set once by getInstance and reused for the rest of the process.
     */
    private static AppLockDatabase instance;
    public final String columnPackage = "_package";
    public final String columnPin = "_pin";
    public final String columnPattern = "_pattern";
    public final String columnUnlockedAt = "_unlocked_at";
    public final String columnTimeout = "_timeout";
    public final String columnPrimary = "_primary";
    public final String columnSecondary = "_secondary";
    public final String columnCrash = "_crash";
    public final String columnCustom = "_custom";
    public final String columnId = "_id";
    public final String columnIdIsOn = "_id_isOn";
    public final String columnUseFingerprint = "_use_fingerprint";
    public final String columnOnlyFingerprint = "_only_fingerprint";
    public final String columnHidePattern = "_hide_pattern";
    public final String columnShufflePinPad = "_shuffle_pin_pad";
    public final String columnCaptureIntruder = "_capture_intruder";
    public final String columnWrongTries = "_wrong_tries";
    public final String columnLockNotifications = "_lock_notifications";
    public final String columnAutoLockNewApps = "_auto_lock_new_apps";
    private final String appsTable = "apps";
    private final String globalTable = "global";
    /**
     * Writable handle opened in the constructor and used by every query and update here; no method
     * in this class closes it.
     */
    private SQLiteDatabase database;

    public AppLockDatabase(Context context) {
        super(context, "LockedApps", null, 6);
        // Opening the database here runs onCreate for a new file, or onUpgrade when the stored
        // version is below 6, at construction time rather than on the first query.
        database = getWritableDatabase();
    }

    /**
     * Synchronized so that concurrent first calls build only one instance; the application context
     * is passed so the shared instance does not keep the caller's context.
     */
    public static synchronized AppLockDatabase getInstance(Context c) {
        if (instance == null)
            instance = new AppLockDatabase(c.getApplicationContext());
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // apps holds one row per locked package, keyed by package name. The TEXT columns declared
        // DEFAULT -1 store the text '-1' under SQLite's TEXT affinity, which is what pin and
        // pattern read as until they are set.
        db.execSQL("CREATE TABLE " + appsTable
                + "(" + columnPackage + " TEXT PRIMARY KEY NOT NULL,"
                + columnPin + " TEXT DEFAULT -1," + columnPattern + " TEXT DEFAULT -1,"
                + columnUnlockedAt + " INTEGER DEFAULT 0," + columnTimeout + " INTEGER DEFAULT 0,"
                + columnPrimary + " INTEGER DEFAULT -1," + columnSecondary + " INTEGER DEFAULT 0,"
                + columnCrash + " INTEGER DEFAULT 0," + columnCustom + " INTEGER DEFAULT 0,"
                + columnUseFingerprint + " INTEGER DEFAULT 0," + columnOnlyFingerprint + " INTEGER DEFAULT 0," + columnLockNotifications + " INTEGER DEFAULT 0)");

        // global holds the app-wide settings, which the setters below address as the row with _id
        // 0. _wrong_tries defaults to 3 and _id_isOn defaults to 1; the other flags default to 0.
        String command = "CREATE TABLE " + globalTable
                + "(" + columnId + " INTEGER PRIMARY KEY," + columnPin
                + " TEXT DEFAULT -1," + columnPattern + " TEXT DEFAULT -1,"
                + columnTimeout + " INTEGER DEFAULT 0," + columnPrimary
                + " INTEGER DEFAULT -1," + columnSecondary + " INTEGER DEFAULT 0,"
                + columnIdIsOn + " INTEGER DEFAULT 1," + columnUseFingerprint + " INTEGER DEFAULT 0,"
                + columnOnlyFingerprint + " INTEGER DEFAULT 0," + columnHidePattern
                + " INTEGER DEFAULT 0," + columnShufflePinPad + " INTEGER DEFAULT 0,"
                + columnCaptureIntruder + " INTEGER DEFAULT 0," + columnWrongTries + " INTEGER DEFAULT 3,"
                + columnLockNotifications + " INTEGER DEFAULT 0," + columnAutoLockNewApps + " INTEGER DEFAULT 0)";
        db.execSQL(command);
    }

    /**
     * Only rows with _custom 0 are reset, so apps with custom settings keep their stored unlock
     * time.
     */
    public void resetAllUnlockTimes() {
        ContentValues values = new ContentValues();
        values.put(columnUnlockedAt, 0);
        database.update(appsTable, values, columnCustom + " = 0", null);
    }

    /**
     * Clears one package's unlock time whatever its _custom value; an unknown package updates no
     * rows.
     */
    public void resetUnlockTime(String packageName) {
        ContentValues values = new ContentValues();
        values.put(columnUnlockedAt, 0);
        database.update(appsTable, values, columnPackage + "=?", new String[]{String.valueOf(packageName)});
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.d("test1", "onUpgrade: ");
        // Databases older than version 2 are rebuilt empty. The return skips the ALTER steps,
        // which would fail on duplicate columns because onCreate already made them.
        if (oldVersion < 2) {
            db.execSQL("DROP TABLE IF EXISTS " + appsTable);
            db.execSQL("DROP TABLE IF EXISTS " + globalTable);
            onCreate(db);
            return;
        }
        // The later blocks apply cumulatively: an upgrade from version 4, for example, runs only
        // the <5 and <6 blocks. ALTER TABLE appends each column at the end, and these blocks add
        // the columns in the order onCreate lists them, so the positional reads in getAllApps,
        // getApp and getGlobalSettings see the same layout on upgraded and new databases.
        if (oldVersion < 3) {
            db.execSQL("ALTER TABLE " + appsTable +
                    " ADD COLUMN " + columnUseFingerprint + " INTEGER DEFAULT 0");
            db.execSQL("ALTER TABLE " + globalTable +
                    " ADD COLUMN " + columnUseFingerprint + " INTEGER DEFAULT 0");
        }

        if (oldVersion < 4) {
            db.execSQL("ALTER TABLE " + appsTable +
                    " ADD COLUMN " + columnOnlyFingerprint + " INTEGER DEFAULT 0");
            db.execSQL("ALTER TABLE " + globalTable +
                    " ADD COLUMN " + columnOnlyFingerprint + " INTEGER DEFAULT 0");
        }
        if (oldVersion < 5) {
            db.execSQL("ALTER TABLE " + globalTable +
                    " ADD COLUMN " + columnHidePattern + " INTEGER DEFAULT 0");
            db.execSQL("ALTER TABLE " + globalTable +
                    " ADD COLUMN " + columnShufflePinPad + " INTEGER DEFAULT 0");
            db.execSQL("ALTER TABLE " + globalTable +
                    " ADD COLUMN " + columnCaptureIntruder + " INTEGER DEFAULT 0");
            db.execSQL("ALTER TABLE " + globalTable +
                    " ADD COLUMN " + columnWrongTries + " INTEGER DEFAULT 3");
        }
        if (oldVersion < 6) {
            db.execSQL("ALTER TABLE " + globalTable +
                    " ADD COLUMN " + columnLockNotifications + " INTEGER DEFAULT 0");
            db.execSQL("ALTER TABLE " + globalTable +
                    " ADD COLUMN " + columnAutoLockNewApps + " INTEGER DEFAULT 0");
            db.execSQL("ALTER TABLE " + appsTable +
                    " ADD COLUMN " + columnLockNotifications + " INTEGER DEFAULT 0");
        }
    }

    /**
     * Overwrites every global column except _id in the row with _id 0 and returns the number of
     * rows changed. It never inserts, so it returns 0 when that row does not exist yet.
     */
    int updateGlobalSettings(GlobalSettings globalSettings) {
        ContentValues values = new ContentValues();
        values.put(columnPin, globalSettings.pin);
        values.put(columnPattern, globalSettings.pattern);
        values.put(columnTimeout, globalSettings.relockMinutes);
        values.put(columnPrimary, globalSettings.lockType);
        values.put(columnSecondary, globalSettings.altLockType);
        values.put(columnIdIsOn, globalSettings.appEnabled);
        values.put(columnUseFingerprint, globalSettings.fingerprint);
        values.put(columnOnlyFingerprint, globalSettings.onlyFingerprint);
        values.put(columnHidePattern, globalSettings.stealthMode);
        values.put(columnShufflePinPad, globalSettings.shufflePinPad);
        values.put(columnCaptureIntruder, globalSettings.captureIntruder);
        values.put(columnWrongTries, globalSettings.wrongTries);
        values.put(columnAutoLockNewApps, globalSettings.lockNewApps);
        values.put(columnLockNotifications, globalSettings.lockNotifications);
        return database.update(globalTable, values, columnId + "=0", null);
    }

    /**
     * Writes the whole AppLockInfo, including its unlock time, to the row for its package and
     * returns the number of rows changed, which is 0 if the package was never inserted.
     */
    int updateAppSettings(AppLockInfo appLockInfo) {
        ContentValues values = new ContentValues();
        values.put(columnPattern, appLockInfo.pattern);
        values.put(columnPin, appLockInfo.pin);
        values.put(columnCustom, appLockInfo.customEnabled);
        values.put(columnCrash, appLockInfo.fakeCrash);
        values.put(columnUnlockedAt, appLockInfo.unlockTime);
        values.put(columnTimeout, appLockInfo.relockMinutes);
        values.put(columnPrimary, appLockInfo.lockType);
        values.put(columnSecondary, appLockInfo.altLockType);
        values.put(columnUseFingerprint, appLockInfo.fingerprint);
        values.put(columnOnlyFingerprint, appLockInfo.onlyFingerprint);
        values.put(columnLockNotifications, appLockInfo.lockNotifications);
        return database.update(appsTable, values, columnPackage + "=?", new String[]{String.valueOf(appLockInfo.packageName)});
    }

    public void setPin(String pin) {
        ContentValues values = new ContentValues();
        values.put(columnPin, pin);
        // The global settings are read before the global row is written, because the old PIN is
        // needed to find the apps that share it. Example: global 1234, app A 1234, app B 9999;
        // setPin("5555") moves A and the global row to 5555 and leaves B as it is. When there is
        // no global row yet, only the insert runs.
        GlobalSettings settings = getGlobalSettings();
        if (settings != null) {
            // apps still using the current global PIN follow the new one
            database.update(appsTable, values, columnPin + " = ?", new String[]{settings.pin});
        }
        ContentValues valuesGlobal = new ContentValues();
        valuesGlobal.put(columnPin, pin);
        valuesGlobal.put(columnId, 0);
        // Upsert of the _id 0 row: it updates first and inserts with _id 0 when nothing was
        // updated, so the first call creates the row with defaults in every other column.
        if (database.update(globalTable, valuesGlobal, columnId + "=0", null) <= 0)
            database.insert(globalTable, null, valuesGlobal);


    }

    public void setUseFingerprint(boolean bool) {
        ContentValues values = new ContentValues();
        values.put(columnUseFingerprint, bool);
        // Apps are picked by matching the global PIN, so every app whose PIN equals it receives
        // the new fingerprint flag, whatever its own flag was.
        GlobalSettings settings = getGlobalSettings();
        if (settings != null) {
            database.update(appsTable, values, columnPin + " = ?", new String[]{settings.pin});
        }
        ContentValues valuesGlobal = new ContentValues();
        valuesGlobal.put(columnUseFingerprint, bool);
        valuesGlobal.put(columnId, 0);
        if (database.update(globalTable, valuesGlobal, columnId + "=0", null) <= 0)
            database.insert(globalTable, null, valuesGlobal);


    }

    public void setPattern(String pattern) {
        ContentValues values = new ContentValues();
        values.put(columnPattern, pattern);
        // Same scheme as setPin, keyed on the pattern: apps whose pattern equals the current
        // global pattern take the new one before the global row changes.
        GlobalSettings settings = getGlobalSettings();
        if (settings != null) {
            database.update(appsTable, values, columnPattern + " = ?", new String[]{settings.pattern});
        }
        ContentValues valuesGlobal = new ContentValues();
        valuesGlobal.put(columnPattern, pattern);
        valuesGlobal.put(columnId, 0);
        if (database.update(globalTable, valuesGlobal, columnId + "=0", null) <= 0)
            database.insert(globalTable, null, valuesGlobal);

    }

    /**
     * Changes only the global lock type; per-app _primary values stay as they are.
     */
    public void setPrimary(int primary) {
        ContentValues values = new ContentValues();
        values.put(columnPrimary, primary);
        values.put(columnId, 0);
        if (database.update(globalTable, values, columnId + "=0", null) <= 0)
            database.insert(globalTable, null, values);
    }

    /**
     * The other columns take their table defaults. A package that is already present breaks the
     * primary key, which SQLiteDatabase.insert reports by returning -1 instead of throwing, so the
     * existing row is kept.
     */
    public void insertApp(String pack) {
        ContentValues values = new ContentValues();
        values.put(columnPackage, pack);
        database.insert(appsTable, null, values);
    }

    /**
     * Removes the package's row, including its PIN, pattern and unlock time; an unknown package
     * deletes nothing.
     */
    public void deleteApp(String pack) {
        database.delete(appsTable, columnPackage + " = ?", new String[]{String.valueOf(pack)});
    }

    /**
     * Returns null, not an empty map, when the table has no rows, so callers must check for null.
     * Indexes 0 to 11 follow the apps column order from onCreate.
     */
    public HashMap<String, AppLockInfo> getAllApps() {
        HashMap<String, AppLockInfo> map = null;
        Cursor cursor = database.query(appsTable, null, null, null, null, null, null, null);
        if (cursor.moveToFirst()) {
            map = new HashMap<>();
            do {
                AppLockInfo appInfo = new AppLockInfo();
                appInfo.packageName = cursor.getString(0);
                appInfo.pin = cursor.getString(1);
                appInfo.pattern = cursor.getString(2);
                appInfo.unlockTime = cursor.getLong(3);
                appInfo.relockMinutes = cursor.getInt(4);
                appInfo.lockType = cursor.getInt(5);
                appInfo.altLockType = cursor.getInt(6);
                appInfo.fakeCrash = cursor.getInt(7);
                appInfo.customEnabled = cursor.getInt(8);
                appInfo.fingerprint = cursor.getInt(9);
                appInfo.onlyFingerprint = cursor.getInt(10);
                appInfo.lockNotifications = cursor.getInt(11);
                map.put(appInfo.packageName, appInfo);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return map;
    }

    /**
     * Reads only the first row returned and skips column 0 (_id); returns null until one of the
     * setters has created the row.
     */
    public GlobalSettings getGlobalSettings() {
        GlobalSettings globalSettings = null;
        Cursor cursor = database.query(globalTable, null, null, null, null, null, null, null);
        if (cursor.moveToFirst()) {
            globalSettings = new GlobalSettings();
            globalSettings.pin = cursor.getString(1);
            globalSettings.pattern = cursor.getString(2);
            globalSettings.relockMinutes = cursor.getInt(3);
            globalSettings.lockType = cursor.getInt(4);
            globalSettings.altLockType = cursor.getInt(5);
            globalSettings.appEnabled = cursor.getInt(6);
            globalSettings.fingerprint = cursor.getInt(7);
            globalSettings.onlyFingerprint = cursor.getInt(8);
            globalSettings.stealthMode = cursor.getInt(9);
            globalSettings.shufflePinPad = cursor.getInt(10);
            globalSettings.captureIntruder = cursor.getInt(11);
            globalSettings.wrongTries = cursor.getInt(12);
            globalSettings.lockNotifications = cursor.getInt(13);
            globalSettings.lockNewApps = cursor.getInt(14);
        }
        cursor.close();
        return globalSettings;
    }

    /**
     * Returns null for an unknown package. The field mapping repeats the one in getAllApps, so the
     * two must change together.
     */
    public AppLockInfo getApp(String pack) {
        AppLockInfo appInfo = null;
        Cursor cursor = database.query(appsTable, null, columnPackage + "=?", new String[]{pack}, null, null, null);
        if (cursor.moveToFirst()) {
            appInfo = new AppLockInfo();
            appInfo.packageName = cursor.getString(0);
            appInfo.pin = cursor.getString(1);
            appInfo.pattern = cursor.getString(2);
            appInfo.unlockTime = cursor.getLong(3);
            appInfo.relockMinutes = cursor.getInt(4);
            appInfo.lockType = cursor.getInt(5);
            appInfo.altLockType = cursor.getInt(6);
            appInfo.fakeCrash = cursor.getInt(7);
            appInfo.customEnabled = cursor.getInt(8);
            appInfo.fingerprint = cursor.getInt(9);
            appInfo.onlyFingerprint = cursor.getInt(10);
            appInfo.lockNotifications = cursor.getInt(11);
        }
        cursor.close();
        return appInfo;
    }
}
