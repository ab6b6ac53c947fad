// Stand-in for Firebase Remote Config: there is no config server here, so it serves the in-app
// defaults (an XML resource of <entry><key/><value/></entry> items) and every fetch fails.
package com.google.firebase.remoteconfig;

import android.content.Context;
import android.content.res.XmlResourceParser;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.xmlpull.v1.XmlPullParser;

import java.util.HashMap;
import java.util.Map;

public class FirebaseRemoteConfig {
    private static FirebaseRemoteConfig instance;
    private final Context context;
    private final Map<String, String> values = new HashMap<>();
    private FirebaseRemoteConfigSettings settings = new FirebaseRemoteConfigSettings.Builder().build();

    private FirebaseRemoteConfig(Context context) {
        this.context = context;
    }

    /** Callers pass no context: the application is taken from the process's ActivityThread. */
    public static synchronized FirebaseRemoteConfig getInstance() {
        // Unlike Firebase, this needs no initialized FirebaseApp.
        if (instance == null) {
            try {
                instance = new FirebaseRemoteConfig((Context) Class.forName("android.app.ActivityThread")
                        .getMethod("currentApplication").invoke(null));
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        return instance;
    }

    public void setConfigSettings(FirebaseRemoteConfigSettings settings) {
        this.settings = settings;
    }

    public FirebaseRemoteConfigInfo getInfo() {
        return () -> settings;
    }

    public void setDefaults(int resourceId) {
        try (XmlResourceParser parser = context.getResources().getXml(resourceId)) {
            String tag = null, key = null, value = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    tag = parser.getName();
                    if ("entry".equals(tag))
                        key = value = null;
                } else if (event == XmlPullParser.TEXT) {
                    if ("key".equals(tag))
                        key = parser.getText().trim();
                    else if ("value".equals(tag))
                        value = parser.getText().trim();
                } else if (event == XmlPullParser.END_TAG) {
                    tag = null;
                    if ("entry".equals(parser.getName()) && key != null)
                        values.put(key, value == null ? "" : value);
                }
            }
        } catch (Exception e) {
            throw new IllegalArgumentException("Bad defaults resource " + resourceId, e);
        }
    }

    public boolean getBoolean(String key) {
        // Only "true" in any letter case counts as true here, where Firebase also accepts "1",
        // "t", "yes", "y" and "on".
        return Boolean.parseBoolean(values.get(key));
    }

    public long getLong(String key) {
        String value = values.get(key);
        // A value that is not a number throws NumberFormatException here, where Firebase returns
        // 0.
        return value == null ? 0 : Long.parseLong(value);
    }

    /** No server: the fetch completes unsuccessfully. */
    public Task<Void> fetch(long cacheExpirationSeconds) {
        return Tasks.forException(new IllegalStateException("There is no Remote Config server here"));
    }

    /** Nothing is ever fetched, so there is nothing to activate. */
    public boolean activateFetched() {
        return false;
    }
}
