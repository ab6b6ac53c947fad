/*
 * Decides on each resume where the user goes: to SetUnlockMethodActivity when no unlock method is
 * saved, to AppListActivity when overlay permission and usage access are present or no usage
 * access screen exists, and otherwise to IntroActivity. It then finishes itself, and on creation
 * logs one app event.
 */
package com.galberia.applocker;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.facebook.appevents.AppEventsLogger;
import com.galberia.applocker.constants.IntentActions;

public class LauncherActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Logged once per creation, not on every resume.
        AppEventsLogger.newLogger(this).logEvent(IntentActions.launcherActivity);
        Log.d("LauncherActivity", "onCreate");
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.d("LauncherActivity", "onNewIntent");
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d("LauncherActivity", "onResume");
        GlobalSettings settings = AppLockDatabase.getInstance(this).getGlobalSettings();
        // Missing settings or a lockType of 0 or less means no unlock method is set, so setup
        // comes first.
        if (settings==null || settings.lockType<=0) {
            startActivity(new Intent(LauncherActivity.this, SetUnlockMethodActivity.class));
        } else if (PermissionUtils.canDrawOverlays(this) && (PermissionUtils.hasUsageAccess(this)
                // Without a usage access screen the intro cannot ask for it, and MyService polls
                // processes instead.
                || new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS).resolveActivity(getPackageManager()) == null)) {
            Log.d("LauncherActivity", "Start Main Activty");
            Intent mainIntent = new Intent(LauncherActivity.this, AppListActivity.class);
            // AppListActivity is started with FLAG_ACTIVITY_NEW_TASK, unlike the other two
            // targets.
            mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(mainIntent);
        } else {
            startActivity(new Intent(LauncherActivity.this, IntroActivity.class));
        }
        // Runs after each of the three branches, so this routing screen is not left on the back
        // stack.
        finish();
    }
}
