/*
 * Collects a new PIN from an on-screen keypad, asks for it twice and saves it when both entries
 * match. PinClickListener turns key presses into edits of pinInput and, on OK, advances the
 * PinState machine held in state, keeping the entries in firstPin and confirmPin. setState shows
 * the matching prompt or, once confirmed, calls savePinAndFinish, which writes the PIN to
 * AppLockDatabase and returns to LauncherActivity. The orientation selects one of two arrangements
 * at creation and on configuration changes.
 */
package com.galberia.applocker;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.appevents.AppEventsLogger;
import com.galberia.applocker.constants.IntentActions;
import com.galberia.applocker.pro.R;

public class SetPinActivity extends AppCompatActivity {
    EditText pinInput;
    TextView titleView;
    LinearLayout mainLayout;
    LinearLayout titleLayout;
    LinearLayout pinLayout;
    String firstPin;
    String confirmPin;

    /**
     * NON waits for the first entry and NEED_CONFORMATION for the repeat; CONFORMED is set only on
     * a match and saves at once.
     */
    PinState state = PinState.NON;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_pin);
        AppEventsLogger.newLogger(this).logEvent(IntentActions.pinActivity);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        titleView = (TextView) findViewById(R.id.tv_title);
        pinInput = (EditText) findViewById(R.id.et_pin);
        pinInput.setText("");
        // One listener serves the ten digit keys, back and OK; back also gets the long-press
        // handler, which clears the field.
        PinClickListener pinClickListener = new PinClickListener();
        findViewById(R.id.view_lock_btn_0).setOnClickListener(pinClickListener);
        findViewById(R.id.view_lock_btn_1).setOnClickListener(pinClickListener);
        findViewById(R.id.view_lock_btn_2).setOnClickListener(pinClickListener);
        findViewById(R.id.view_lock_btn_3).setOnClickListener(pinClickListener);
        findViewById(R.id.view_lock_btn_4).setOnClickListener(pinClickListener);
        findViewById(R.id.view_lock_btn_5).setOnClickListener(pinClickListener);
        findViewById(R.id.view_lock_btn_6).setOnClickListener(pinClickListener);
        findViewById(R.id.view_lock_btn_7).setOnClickListener(pinClickListener);
        findViewById(R.id.view_lock_btn_8).setOnClickListener(pinClickListener);
        findViewById(R.id.view_lock_btn_9).setOnClickListener(pinClickListener);
        findViewById(R.id.view_lock_btn_pin_back).setOnClickListener(pinClickListener);
        findViewById(R.id.view_lock_btn_pin_back).setOnLongClickListener(pinClickListener);
        findViewById(R.id.view_lock_btn_ok).setOnClickListener(pinClickListener);

        mainLayout = (LinearLayout) findViewById(R.id.main_layout);
        titleLayout = (LinearLayout) findViewById(R.id.title_layout);
        pinLayout = (LinearLayout) findViewById(R.id.pin_layout);
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setLandscapeLayout();
        } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            setPortraitLayout();
        } else {
            setPortraitLayout();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setLandscapeLayout();
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            setPortraitLayout();
        } else {
            setPortraitLayout();
        }

    }

    /**
     * Dispatches on the clicked view's id. Back removes one character and OK advances the
     * confirmation state. Any other registered view is treated as a digit key.
     */
    class PinClickListener implements View.OnClickListener, View.OnLongClickListener {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.view_lock_btn_pin_back) {
                // Back on an empty field does nothing; otherwise "123" becomes "12".
                if (pinInput.getText().toString().length() >= 1) {
                    pinInput.setText(pinInput.getText().toString().substring(0, pinInput.getText().toString().length() - 1));
                }
            } else if (v.getId() == R.id.view_lock_btn_ok) {
                // An empty entry on OK is ignored and the state stays as it is.
                if (!pinInput.getText().toString().equals("")) {
                    if (state == PinState.NON) {
                        firstPin = pinInput.getText().toString();
                        setState(PinState.NEED_CONFORMATION);
                        pinInput.setText("");
                    } else if (state == PinState.NEED_CONFORMATION) {
                        confirmPin = pinInput.getText().toString();
                        // Example: entering 1234, OK, 1234, OK saves 1234; entering 1234 then 1243
                        // returns to NON with the mismatch message, and both entries must be typed
                        // again.
                        if (confirmPin.equalsIgnoreCase(firstPin)) {
                            setState(PinState.CONFORMED);
                        } else {
                            setState(PinState.NON);
                            // Set after setState, which has just shown the enter prompt, so the
                            // mismatch text wins.
                            titleView.setText(getResources().getString(R.string.pin_not_match));
                        }
                        pinInput.setText("");
                    } else if (state == PinState.CONFORMED) {
                        firstPin = pinInput.getText().toString();
                        setState(PinState.NEED_CONFORMATION);
                        pinInput.setText("");
                    }
                }
            } else {
                // Digit buttons append their label to the entered PIN
                pinInput.setText(pinInput.getText() + ((TextView) v).getText().toString());
            }
        }

        /**
         * Long-pressing back clears the whole entry. Returning false leaves the event unconsumed,
         * so the click on release also reaches onClick, where back on the now empty field does
         * nothing.
         */
        @Override
        public boolean onLongClick(View v) {
            if (v.getId() == R.id.view_lock_btn_pin_back) {
                pinInput.setText("");
            }
            return false;
        }
    }

    /**
     * Each state change resets the title, so callers that want custom text set it after this call.
     */
    void setState(PinState pinState) {
        state = pinState;
        if (state == PinState.NON) {
            titleView.setText(getResources().getString(R.string.enterPinCode));
        } else if (state == SetPinActivity.PinState.NEED_CONFORMATION) {
            titleView.setText(getResources().getString(R.string.confirmPinCode));
        } else if (state == SetPinActivity.PinState.CONFORMED) {
            savePinAndFinish();
        }
    }

    void savePinAndFinish() {
        // Saves the confirmed entry and records 3 as the primary value, where SetPatternActivity
        // records 2.
        AppLockDatabase.getInstance(this).setPin(confirmPin);
        AppLockDatabase.getInstance(this).setPrimary(3);
        Intent intent = new Intent(this, LauncherActivity.class);
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        editor.putBoolean("firstRun", true);
        editor.apply();
        editor.commit();
        AppEventsLogger.newLogger(this).logEvent(IntentActions.setPinAction);
        startActivity(intent);
        finish();
    }


    /**
     * Portrait stacks the title over the keypad; the keypad area wraps its content in width rather
     * than filling it as the pattern area in SetPatternActivity does.
     */
    void setPortraitLayout() {
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        titleLayout.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
        titleLayout.getLayoutParams().height = 0;
        pinLayout.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
        pinLayout.getLayoutParams().height = 0;
    }

    /**
     * Landscape places the areas side by side with zero width along the row; the keypad area wraps
     * its content in height.
     */
    void setLandscapeLayout() {
        mainLayout.setOrientation(LinearLayout.HORIZONTAL);
        titleLayout.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
        titleLayout.getLayoutParams().width = 0;
        pinLayout.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
        pinLayout.getLayoutParams().width = 0;
    }

    public static enum PinState {
        NON, NEED_CONFORMATION, CONFORMED
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        startActivity(new Intent(this, LauncherActivity.class));
        finish();
    }
}
