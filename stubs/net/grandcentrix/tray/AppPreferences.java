// Stand-in for Tray's AppPreferences: the same key-value store, kept in a SharedPreferences file.
package net.grandcentrix.tray;

import android.content.Context;
import android.content.SharedPreferences;

public class AppPreferences {
    private final SharedPreferences prefs;

    public AppPreferences(Context context) {
        prefs = context.getSharedPreferences("tray", Context.MODE_PRIVATE);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return prefs.getBoolean(key, defaultValue);
    }

    public void put(String key, boolean value) {
        // apply() saves to disk later; Tray's put writes synchronously.
        prefs.edit().putBoolean(key, value).apply();
    }
}
