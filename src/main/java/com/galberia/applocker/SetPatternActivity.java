/*
 * Lets the user draw a new unlock pattern twice and stores it once both drawings match.
 * onPatternDetected drives a three-state machine held in state, keeping the first drawing in
 * firstPattern and the second in secondPattern. setState updates the prompt or, on a match, calls
 * savePatternAndFinish, which writes the pattern to AppLockDatabase and returns to
 * LauncherActivity. The orientation picks one of two arrangements of the same layouts, both at
 * creation and on configuration changes.
 */
package com.galberia.applocker;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.appevents.AppEventsLogger;
import com.galberia.applocker.constants.IntentActions;
import com.galberia.applocker.pro.R;

import java.util.List;

public class SetPatternActivity extends AppCompatActivity implements MaterialLockView.PatternListener {
    MaterialLockView patternView;
    TextView titleView;
    LinearLayout mainLayout;
    LinearLayout titleLayout;
    LinearLayout patternLayout;
    /**
     * NON waits for the first drawing and NEED_CONFORMATION for the repeat; CONFORMED is entered
     * only when they match and saves at once.
     */
    PatternState state = PatternState.NON;

    String firstPattern;
    String secondPattern;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_pattern);
        AppEventsLogger.newLogger(this).logEvent(IntentActions.patternActivity);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        patternView = (MaterialLockView) findViewById(R.id.patternview);
        patternView.setOnPatternListener(this);
        titleView = (TextView) findViewById(R.id.tv_title);
        mainLayout = (LinearLayout) findViewById(R.id.main_layout);
        titleLayout = (LinearLayout) findViewById(R.id.title_layout);
        patternLayout = (LinearLayout) findViewById(R.id.pattern_layout);
        // Orientations other than landscape, including an undefined one, fall back to the portrait
        // arrangement.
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
    @Override
    public void onPatternStart() {

    }

    @Override
    public void onPatternCleared() {

    }

    @Override
    public void onPatternProgress(List<MaterialLockView.PatternCell> pattern, String patternStr) {

    }

    @Override
    public void onPatternDetected(List<MaterialLockView.PatternCell> pattern, String patternStr) {
        // Pattern strings of zero or one character are ignored without changing state.
        if (patternStr.length() > 1) {
            if (state == PatternState.NON) {
                firstPattern = patternStr;
                setState(PatternState.NEED_CONFORMATION);
                patternView.clearPattern();
            } else if (state == PatternState.NEED_CONFORMATION) {
                secondPattern = patternStr;
                // Example: if the first drawing gives "123" and the second "123", the state
                // becomes CONFORMED and the pattern is saved; a second drawing of "124" sends it
                // back to NON.
                if (secondPattern.equalsIgnoreCase(firstPattern)) {
                    setState(SetPatternActivity.PatternState.CONFORMED);
                } else {
                    setState(SetPatternActivity.PatternState.NON);
                    // Set after setState, which has just shown the draw prompt, so the mismatch
                    // message replaces it.
                    titleView.setText(getResources().getString(R.string.patternError));
                }
                patternView.clearPattern();
            } else if (state == PatternState.CONFORMED){
                firstPattern = patternStr;
                setState(PatternState.NEED_CONFORMATION);
                patternView.clearPattern();
            }

        }
    }

    /**
     * Each state change resets the title, so callers that want custom text set it after this call.
     */
    void setState(PatternState patternState) {
        state = patternState;
        if (state == SetPatternActivity.PatternState.NON) {
            titleView.setText(getResources().getString(R.string.drawPattern));
        } else if (state == SetPatternActivity.PatternState.NEED_CONFORMATION) {
            titleView.setText(getResources().getString(R.string.confirmPattern));
        } else if (state == SetPatternActivity.PatternState.CONFORMED) {
            savePatternAndFinish();
        }
    }

    void savePatternAndFinish() {
        // Stores the confirmed drawing and records 2 as the primary value; SetPinActivity records
        // 3 after saving a PIN.
        AppLockDatabase.getInstance(this).setPattern(secondPattern);
        AppLockDatabase.getInstance(this).setPrimary(2);
        Intent intent = new Intent(this, LauncherActivity.class);
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        editor.putBoolean("firstRun", true);
        editor.apply();
        editor.commit();
        AppEventsLogger.newLogger(this).logEvent(IntentActions.setPatternAction);
        startActivity(intent);
        finish();
    }

    /**
     * Portrait stacks the two areas vertically; the zero height along the stacking axis mirrors
     * the zero width used in setLandscapeLayout.
     */
    void setPortraitLayout() {
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        titleLayout.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
        titleLayout.getLayoutParams().height = 0;
        patternLayout.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
        patternLayout.getLayoutParams().height = 0;
    }

    void setLandscapeLayout() {
        mainLayout.setOrientation(LinearLayout.HORIZONTAL);
        titleLayout.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
        titleLayout.getLayoutParams().width = 0;
        patternLayout.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
        patternLayout.getLayoutParams().width = 0;
    }

    public static enum PatternState{
        NON,NEED_CONFORMATION,CONFORMED
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        startActivity(new Intent(this,LauncherActivity.class));
        finish();
    }
}
