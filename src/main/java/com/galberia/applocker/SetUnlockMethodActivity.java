/*
 * Lets the user choose PIN or pattern as the unlock method and turn fingerprint use on or off.
 * Each button opens the matching setup activity and closes this one. The switch mirrors the
 * fingerprint value from the global settings and, through onCheckedChanged, writes changes back to
 * AppLockDatabase, gated by listenerEnabled.
 */
package com.galberia.applocker;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.facebook.appevents.AppEventsLogger;
import com.galberia.applocker.constants.IntentActions;
import com.galberia.applocker.pro.R;
import com.github.ajalt.reprint.core.Reprint;

public class SetUnlockMethodActivity extends AppCompatActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    Button setPinButton;
    Button setPatternButton;
    Switch fingerprintSwitch;
    GlobalSettings settings;
    /**
     * Guards onCheckedChanged; it is true from the end of the restore step in onCreate onward.
     */
    boolean listenerEnabled = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.acivity_set_unlock_method);
        AppEventsLogger.newLogger(this).logEvent(IntentActions.unlockMethodActivity);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        setPinButton = (Button) findViewById(R.id.b_set_pin);
        setPatternButton = (Button) findViewById(R.id.b_set_pattern);
        setPatternButton.setOnClickListener(this);
        setPinButton.setOnClickListener(this);
        fingerprintSwitch =(Switch) findViewById(R.id.sw_useFingerprint);
        fingerprintSwitch.setOnCheckedChangeListener(this);
        settings = AppLockDatabase.getInstance(this).getGlobalSettings();
        // The listener is disabled while the saved state is restored
        if(settings!=null&&settings.fingerprint>0){
            listenerEnabled = false;
            fingerprintSwitch.setChecked(true);
            listenerEnabled = true;
        }else{
            listenerEnabled = false;
            fingerprintSwitch.setChecked(false);
            listenerEnabled = true;
        }
        // Reprint is initialized before its hardware and enrollment queries below.
        Reprint.initialize(this);
        // The switch is shown only when both Reprint.isHardwarePresent() and Reprint.hasFingerprintRegistered() return true. Its checked
        // state is restored either way.
        fingerprintSwitch.setVisibility(View.GONE);
        if(Reprint.isHardwarePresent()&&Reprint.hasFingerprintRegistered()){
            fingerprintSwitch.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        // Both choices finish this activity, so the setup screens do not return here; they open
        // LauncherActivity on back instead.
        if(v.getId()==R.id.b_set_pattern){
            startActivity(new Intent(this, SetPatternActivity.class));
            finish();
        }else if(v.getId()==R.id.b_set_pin){
            startActivity(new Intent(this, SetPinActivity.class));
            finish();
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Each user toggle stores the new value and logs an analytics event.
        if(buttonView.getId()==R.id.sw_useFingerprint&&listenerEnabled){
            AppLockDatabase.getInstance(this).setUseFingerprint(isChecked);
            AppEventsLogger.newLogger(this).logEvent(IntentActions.useFingerprintAction);
        }
    }
}
