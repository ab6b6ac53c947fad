/*
 * Hosts an app-list tab and a settings tab behind a lock overlay drawn inside the same activity.
 * onResume shows either the overlay (showLockScreen) or the tabbed content (showUnlocked), based
 * on startLocked; onPause sets startLocked back to true, so every return to the activity locks
 * again. The overlay accepts a PIN from a custom pin pad feeding pinInput, a pattern from
 * MaterialLockView, or a fingerprint through Reprint. Every success path ends in showUnlocked, and
 * every failure goes to captureIntruder, which counts failures and starts CameraService once the
 * configured threshold is reached. The lock settings come from AppLockDatabase's GlobalSettings
 * and are reloaded each time the overlay is shown.
 */
package com.galberia.applocker;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatSpinner;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.ads.InterstitialAd;
import com.facebook.appevents.AppEventsLogger;
import com.galberia.applocker.constants.IntentActions;
import com.galberia.applocker.intruders.CameraService;
import com.galberia.applocker.intruders.ViewIntruders;
import com.galberia.applocker.pro.R;
import com.github.ajalt.reprint.core.AuthenticationFailureReason;
import com.github.ajalt.reprint.core.AuthenticationListener;
import com.github.ajalt.reprint.core.Reprint;
import com.miguelcatalan.materialsearchview.MaterialSearchView;
import com.squareup.picasso.Picasso;

import net.grandcentrix.tray.AppPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The activity is itself the listener for tab changes, PIN text changes, the alternate-method
 * button, the filter spinner, pattern input and search queries, so all these callbacks share the
 * fields below.
 */
public class AppListActivity extends AppCompatActivity implements TabLayout.OnTabSelectedListener,
        TextWatcher, View.OnClickListener, AdapterView.OnItemSelectedListener, MaterialLockView.PatternListener, MaterialSearchView.OnQueryTextListener {
    private TabLayout tabLayout;
    /**
     * Paging is switched on in onCreate, and the adapter built by setupViewPager holds the app
     * list at position 0 and settings at position 1.
     */
    private CustomViewPager viewPager;

    /**
     * Assigned only in onCreateOptionsMenu, together with searchView; onTabSelected checks
     * searchView for null before touching this item.
     */
    MenuItem searchMenuItem;
    AlertDialog alertDialog;

    //These all will be needed to show app lock controls
    View lockView;
    //Unlock button for alterative unlock
    ImageButton lockOtherButton;

    //Pin View
    LinearLayout pinLayout;
    EditText pinInput;
    /**
     * Slot i holds the button with id view_lock_btn_i, but showLockScreen sets its label from
     * digitList. PinPadListener appends the label, not the slot index, so shuffled labels still
     * enter the digit the user sees.
     */
    private Button[] pinButtons = new Button[10];
    TextView titleText;

    //Pattern View
    MaterialLockView patternView;
    LinearLayout patternLayout;

    //Finger View
    ImageView fingerprintIcon;
    TextView fingerprintText;

    //Unlocked View
    AppBarLayout appBarLayout;
    Toolbar toolbar;
    MaterialSearchView searchView;
    SettingsFragment settingsFragment;
    AppListFragment appListFragment;
    AppListActivity.AppPagerAdapter pagerAdapter;
    /**
     * Supplies lockType, altLockType, pin, pattern, fingerprint, stealthMode, shufflePinPad,
     * captureIntruder and wrongTries to the lock logic; showLockScreen reloads it each time.
     */
    GlobalSettings lockState;

    private Picasso picasso;
    private InterstitialAd adInterstitial;
    LinearLayout mainLayout;
    LinearLayout titleLayout;
    LinearLayout controlLayout;
    ImageView appIconView;
    AppCompatSpinner spinnerNav;
    /**
     * True means the next onResume shows the lock overlay; onPause sets it back to true.
     */
    boolean startLocked = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("AppListActivity", "onCreate: ");
        setContentView(R.layout.activity_applist);
        AppEventsLogger.newLogger(this).logEvent(IntentActions.appListActivity);

        // A launch without the "lock" extra counts as locked, because the default is true.
        startLocked = getIntent().getBooleanExtra("lock", true);

        // This Picasso instance is built with AppIconRequestHandler added and is shut down in
        // onDestroy.
        Picasso.Builder builder = new Picasso.Builder(this);
        builder.addRequestHandler(new AppIconRequestHandler(this));
        picasso = builder.build();

        spinnerNav = (AppCompatSpinner) findViewById(R.id.spinner_nav);
        // Position 0 lists all apps and position 1 locked apps; onItemSelected depends on this
        // order.
        String[] items = new String[2];
        items[0] = getResources().getString(R.string.all_apps);
        items[1] = getResources().getString(R.string.locked_apps);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.spinner_item, items);
        spinnerNav.setAdapter(adapter);
        spinnerNav.setOnItemSelectedListener(this);

        // Tints the spinner background white with SRC_ATOP, so only its drawn pixels change
        // colour.
        spinnerNav.getBackground().setColorFilter(Color.parseColor("#FFFFFF"), PorterDuff.Mode.SRC_ATOP);


        //Use the toolbar as the action bar
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Any exception, such as a null action bar, is swallowed so that onCreate always goes on
        // to build the tabs.
        try {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        } catch (Exception ignored) {
        }

        //Tab layout related code
        tabLayout = (TabLayout) findViewById(R.id.tabLayout);
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        viewPager = (CustomViewPager) findViewById(R.id.pager);
        viewPager.setPagingEnabled(true);
        // The adapter must be set before setupWithViewPager, so the tabs take their titles from
        // getPageTitle.
        setupViewPager(viewPager);
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.addOnTabSelectedListener(this);


        // initLockViews searches inside this view for every lock control, so it must be found
        // before that call.
        lockView = findViewById(R.id.view_lock);


        // Read once here so lockState is set before any callback; showLockScreen reads it again,
        // so settings changed meanwhile apply the next time the lock shows.
        lockState = AppLockDatabase.getInstance(this).getGlobalSettings();
        appBarLayout = (AppBarLayout) findViewById(R.id.appBarLayout);
        toolbar = (Toolbar) findViewById(R.id.toolbar);


        //Ads are only shown in the free flavor
        if (adInterstitial == null && "pro".equals("free")) {
            adInterstitial = new InterstitialAd(this, "YOUR_FACEBOOK_PLACEMENT_ID");
            adInterstitial.loadAd();
        }

        // Runs last, after lockView is found; it attaches the pin, pattern and button listeners
        // the overlay needs.
        initLockViews();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The new intent's extra decides the next onResume, and setIntent makes later getIntent
        // calls, including the putExtra in onResume, act on this intent.
        startLocked = intent.getBooleanExtra("lock", true);
        setIntent(intent);
        Log.d("AppListActivity", "onNewIntent: ");
    }

    /**
     * Looks up the lock controls inside lockView, registers the listeners and fills digitList with
     * 0 to 9 in order. It must run once before showLockScreen, which only relabels and shows these
     * views.
     */
    void initLockViews() {
        //Layouts are tagged with their lock type: 2 is pattern, 3 is pin
        patternLayout = (LinearLayout) lockView.findViewWithTag(Integer.toString(2));
        pinLayout = (LinearLayout) lockView.findViewWithTag(Integer.toString(3));
        titleLayout = (LinearLayout) lockView.findViewById(R.id.view_title);
        controlLayout = (LinearLayout) lockView.findViewById(R.id.view_control);

        appIconView = (ImageView) lockView.findViewById(R.id.iv_app_icon);
        fingerprintIcon = (ImageView) lockView.findViewById(R.id.iv_fp);
        fingerprintText = (TextView) lockView.findViewById(R.id.tv_fp);

        lockOtherButton = (ImageButton) lockView.findViewById(R.id.view_lock_btn_other);
        lockOtherButton.setOnClickListener(this);

        pinInput = (EditText) lockView.findViewById(R.id.view_lock_et_pin);
        pinInput.addTextChangedListener(this);

        patternView = (MaterialLockView) lockView.findViewById(R.id.view_lock_pattern);
        patternView.setOnPatternListener(this);

        titleText = (TextView) lockView.findViewById(R.id.tv_title);


        // One listener serves all ten digit buttons and the back button; it tells the back button
        // apart by its id.
        PinPadListener pinPadListener = new PinPadListener();
        pinButtons[0] = (Button) lockView.findViewById(R.id.view_lock_btn_0);
        pinButtons[0].setOnClickListener(pinPadListener);
        pinButtons[1] = (Button) lockView.findViewById(R.id.view_lock_btn_1);
        pinButtons[1].setOnClickListener(pinPadListener);
        pinButtons[2] = (Button) lockView.findViewById(R.id.view_lock_btn_2);
        pinButtons[2].setOnClickListener(pinPadListener);
        pinButtons[3] = (Button) lockView.findViewById(R.id.view_lock_btn_3);
        pinButtons[3].setOnClickListener(pinPadListener);
        pinButtons[4] = (Button) lockView.findViewById(R.id.view_lock_btn_4);
        pinButtons[4].setOnClickListener(pinPadListener);
        pinButtons[5] = (Button) lockView.findViewById(R.id.view_lock_btn_5);
        pinButtons[5].setOnClickListener(pinPadListener);
        pinButtons[6] = (Button) lockView.findViewById(R.id.view_lock_btn_6);
        pinButtons[6].setOnClickListener(pinPadListener);
        pinButtons[7] = (Button) lockView.findViewById(R.id.view_lock_btn_7);
        pinButtons[7].setOnClickListener(pinPadListener);
        pinButtons[8] = (Button) lockView.findViewById(R.id.view_lock_btn_8);
        pinButtons[8].setOnClickListener(pinPadListener);
        pinButtons[9] = (Button) lockView.findViewById(R.id.view_lock_btn_9);
        pinButtons[9].setOnClickListener(pinPadListener);
        lockView.findViewById(R.id.view_lock_btn_pin_back).setOnClickListener(pinPadListener);
        lockView.findViewById(R.id.view_lock_btn_pin_back).setOnLongClickListener(pinPadListener);
        // Hides the view with id adView inside the lock overlay.
        lockView.findViewById(R.id.adView).setVisibility(View.GONE);

        mainLayout = (LinearLayout) lockView.findViewById(R.id.main_view);
        // Replaces the list created by the field initializer and fills it 0,1,...,9.
        // showLockScreen later shuffles or sorts this same list in place.
        digitList = new ArrayList<>();

        for (int i = 0; i < 10; i++) {
            digitList.add(i);
        }
    }


    //show lock screen state
    synchronized void showLockScreen() {
        //Load lock configuration from database
        lockState = AppLockDatabase.getInstance(this).getGlobalSettings();
        // Hides every part of the tabbed UI and shows the overlay, then clears any PIN left from
        // an earlier attempt.
        appBarLayout.setVisibility(View.GONE);
        toolbar.setVisibility(View.GONE);
        tabLayout.setVisibility(View.GONE);
        viewPager.setVisibility(View.GONE);
        lockView.setVisibility(View.VISIBLE);
        clearPinInput();
        // Picks the layout from the current rotation, because onConfigurationChanged only fires
        // when the orientation changes, not when the overlay first appears.
        if (getDesiredOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
            setLandscapeLayout();
        } else {
            setPortraitLayout();
        }

        // Type 2 shows only the pattern pad and type 3 only the pin pad; any other value leaves
        // both layouts as they were.
        if (lockState.lockType == 2) {
            /*Only shows pattern layout*/
            patternLayout.setVisibility(View.VISIBLE);
            pinLayout.setVisibility(View.GONE);
            titleText.setText(getResources().getString(R.string.drawPattern));
        } else if (lockState.lockType == 3) {
            /*Only shows pin layout*/
            patternLayout.setVisibility(View.GONE);
            pinLayout.setVisibility(View.VISIBLE);
            titleText.setText(getResources().getString(R.string.enterPinCode));
        }

        //Unlock button for alternative method
        if (lockState.altLockType <= 0) {
            lockOtherButton.setVisibility(View.GONE);
        } else {
            lockOtherButton.setVisibility(View.VISIBLE);
        }
        //If alternative method is pin
        if (lockState.altLockType == 3) {
            lockOtherButton.setImageResource(R.drawable.pin);

            //if alternative method is pattern
        } else if (lockState.altLockType == 2)
            lockOtherButton.setImageResource(R.drawable.pattern);

        // Reprint is initialized before hasFingerprintRegistered is queried, and again inside
        // startFingerprint.
        Reprint.initialize(this);
        // Fingerprint listening starts only when the setting equals 1 and a fingerprint is
        // enrolled; otherwise the fingerprint icon and hint are hidden.
        if (lockState.fingerprint == 1 && Reprint.hasFingerprintRegistered()) {
            startFingerprint();
            fingerprintIcon.setVisibility(View.VISIBLE);
            fingerprintText.setVisibility(View.VISIBLE);
        } else {
            fingerprintIcon.setVisibility(View.GONE);
            fingerprintText.setVisibility(View.GONE);
        }

        // Stealth mode is applied to patternView on each show, so turning it off in settings takes
        // effect the next time the lock appears.
        if (lockState.stealthMode == 1) {
            patternView.setInStealthMode(true);
        } else {
            patternView.setInStealthMode(false);
        }


        // For example, after a shuffle digitList might start [7,2,...], so pinButtons[0] reads
        // "7", and pressing it appends "7".
        if (lockState.shufflePinPad == 1) {
            //Set pin pad random
            //We already setup these from initlockview function just shuffle the keys
            Collections.shuffle(digitList);

            for (int i = 0; i < 10; i++) {

                pinButtons[i].setText("" + String.valueOf(digitList.get(i)));

            }

        } else {
            //Set pin pad sequential that is simple order without shuffle
            Collections.sort(digitList);

            for (int i = 0; i < 10; i++) {

                pinButtons[i].setText("" + String.valueOf(digitList.get(i)));

            }
        }

        // A failure to set the colour is only logged, so the overlay still shows with its default
        // background.
        try {
            mainLayout.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.colorPrimary));
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * Shared by initLockViews and showLockScreen; its current order is the pin pad's current
     * labelling.
     */
    private ArrayList<Integer> digitList = new ArrayList<>();

    //Clear everything in input views
    void clearPinInput() {
        // Clearing the field also fires onTextChanged with the empty text.
        pinInput.setText("");

    }


    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        // Position 0 is the app list, so only there are the search item and filter spinner shown
        // and the title hidden; on settings it is the other way round.
        viewPager.setCurrentItem(tab.getPosition());
        // searchView and searchMenuItem are set only once the options menu exists, so tab events
        // that arrive earlier skip the toolbar changes.
        if (searchView != null && spinnerNav != null) {
            if (viewPager.getCurrentItem() == 0) {
                searchMenuItem.setVisible(true);
                spinnerNav.setVisibility(View.VISIBLE);
                try {
                    getSupportActionBar().setDisplayShowTitleEnabled(false);
                } catch (Exception ignored) {
                }
            } else {
                Log.d("inv", "onTabSelected: ");
                searchMenuItem.setVisible(false);
                spinnerNav.setVisibility(View.GONE);

                try {
                    getSupportActionBar().setDisplayShowTitleEnabled(true);
                } catch (Exception ignored) {
                }
            }
            // Switching tabs always closes an open search, so the search bar never stays open over
            // the settings tab.
            if (searchView.isSearchOpen()) {
                searchView.closeSearch();
            }
        }
    }


    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
        //Nothing to do here yet
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {
        //Nothing to do here yet

    }


    /**
     * Keeps fragments and titles in two parallel lists that addFragment extends together, so index
     * i holds a page and its tab title. Asking for a position at or beyond getCount throws from
     * the list.
     */
    class AppPagerAdapter extends FragmentPagerAdapter {

        private final List<Fragment> fragments = new ArrayList<>();
        private final List<String> titles = new ArrayList<>();

        public AppPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        /**
         * The order of calls fixes each page's tab position.
         */
        public void addFragment(Fragment fragment, String title) {
            fragments.add(fragment);
            titles.add(title);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles.get(position);
        }

    }


    /**
     * Builds the two pages. The app list is added first (position 0) and settings second (position
     * 1), which onTabSelected and the spinner handler rely on.
     */
    private void setupViewPager(ViewPager viewPager) {
        pagerAdapter = new AppPagerAdapter(getSupportFragmentManager());

        appListFragment = new AppListFragment();
        settingsFragment = new SettingsFragment();

        // Both fragments are retained across configuration changes, so the fields here keep
        // referring to live instances.
        appListFragment.setRetainInstance(true);
        settingsFragment.setRetainInstance(true);

        pagerAdapter.addFragment(appListFragment, getResources().getString(R.string.applist));
        pagerAdapter.addFragment(settingsFragment, getResources().getString(R.string.settings));
        viewPager.setAdapter(pagerAdapter);
    }


    /**
     * Any position other than 0 is treated as the locked-apps filter.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        if (position == 0) {
            appListFragment.showAllApps();
        } else {
            appListFragment.showLockedApps();
        }

    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }


    /**
     * Edits pinInput only through setText, so every key press reaches onTextChanged, where the PIN
     * is checked.
     */
    class PinPadListener implements View.OnClickListener, View.OnLongClickListener {


        @Override
        public void onClick(View v) {
            // Back drops the last character, so "123" becomes "12"; an empty field stays empty.
            if (v.getId() == R.id.view_lock_btn_pin_back) {
                if (pinInput.getText().toString().length() >= 1) {
                    pinInput.setText(pinInput.getText().toString().substring(0, pinInput.getText().toString().length() - 1));
                }
            } else {
                // Appends the button's current label, which after shuffling differs from its slot
                // in pinButtons.
                pinInput.setText(pinInput.getText() + ((TextView) v).getText().toString());
            }
        }


        @Override
        public boolean onLongClick(View v) {
            // Back spacebar long press clear all
            if (v.getId() == R.id.view_lock_btn_pin_back) {
                pinInput.setText("");
            }
            // Returning false leaves the long press unconsumed, so the click that follows runs
            // onClick on an already empty field and changes nothing.
            return false;
        }
    }

    /**
     * True for the 5000 ms after a first back press; a second press inside that window leaves the
     * activity.
     */
    private boolean exitPending = false;


    /**
     * The alternate-method button swaps which pad is visible, sets its own icon to the method now
     * hidden, and updates the title to match.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.view_lock_btn_other) {
            //Toggle unlock view
            if (pinLayout.getVisibility() == View.VISIBLE) {
                pinLayout.setVisibility(View.GONE);
                patternLayout.setVisibility(View.VISIBLE);
                lockOtherButton.setImageResource(R.drawable.pin);
                titleText.setText(getResources().getString(R.string.drawPattern));
            } else if (patternLayout.getVisibility() == View.VISIBLE) {
                pinLayout.setVisibility(View.VISIBLE);
                patternLayout.setVisibility(View.GONE);
                lockOtherButton.setImageResource(R.drawable.pattern);
                titleText.setText(getResources().getString(R.string.enterPinCode));
            }
            // Any partial PIN is cleared on each switch, so digits typed before switching never
            // count toward a later match.
            clearPinInput();

        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    /**
     * Checks the whole text on every change. With stored PIN "1234", typing "1", "12" and "123"
     * does nothing and "1234" unlocks. "1235" reaches four characters, is not a prefix of the PIN,
     * so it shows the error, clears the field and records a pin failure (mode 3). Longer PINs keep
     * accepting input while the text is still a prefix.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (lockState.pin.equalsIgnoreCase(s.toString())) {

            showUnlocked();
        } else if (s.toString().length() >= 4) {
            if (!lockState.pin.startsWith(s.toString())) {
                titleText.setText(getResources().getString(R.string.pinError));
                pinInput.setText("");
                captureIntruder(3);

            }


        }
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    @Override
    public void onPatternStart() {

    }

    @Override
    public void onPatternCleared() {

    }

    @Override
    public void onPatternProgress(List<MaterialLockView.PatternCell> pattern, String patternString) {

    }

    /**
     * Called when a pattern is finished. A match unlocks; anything else shows an error and records
     * a pattern failure (mode 2). The drawn pattern is cleared either way.
     */
    @Override
    public void onPatternDetected(List<MaterialLockView.PatternCell> pattern, String patternString) {
        if (lockState.pattern.equalsIgnoreCase(patternString)) {
            showUnlocked();
        } else {
            titleText.setText(getResources().getString(R.string.patternError2));
            captureIntruder(2);

        }
        patternView.clearPattern();
    }


    /**
     * Resets the failure count, swaps the overlay for the tabs and cancels any fingerprint
     * listening still running. invalidateOptionsMenu rebuilds the menu, which redraws the intruder
     * icon and its badge through buildCounterDrawable.
     */
    void showUnlocked() {
        failedAttempts = 0;
        lockView.setVisibility(View.GONE);
        appBarLayout.setVisibility(View.VISIBLE);
        toolbar.setVisibility(View.VISIBLE);
        tabLayout.setVisibility(View.VISIBLE);
        viewPager.setVisibility(View.VISIBLE);
        Reprint.cancelAuthentication();
        invalidateOptionsMenu();
    }


    /**
     * On success the overlay is dismissed. Every reported failure is recorded as mode 1 and counts
     * toward the same wrongTries threshold as wrong PINs and patterns.
     */
    void startFingerprint() {
        Reprint.initialize(this);
        Reprint.authenticate(new AuthenticationListener() {
            @Override
            public void onSuccess(int moduleTag) {
                showUnlocked();
            }

            @Override
            public void onFailure(AuthenticationFailureReason failureReason, boolean fatal, CharSequence errorMessage, int moduleTag, int errorCode) {
                captureIntruder(1);
            }
        });
    }

    /**
     * In landscape, controls are laid out side by side, with zero on the main axis and
     * wrap_content across it; setPortraitLayout swaps both the orientation and these two values.
     */
    void setLandscapeLayout() {
        controlLayout.setOrientation(LinearLayout.HORIZONTAL);

        titleLayout.getLayoutParams().width = 0;
        titleLayout.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;

        pinLayout.getLayoutParams().width = 0;
        pinLayout.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
        patternLayout.getLayoutParams().width = 0;
        patternLayout.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
    }

    void setPortraitLayout() {

        controlLayout.setOrientation(LinearLayout.VERTICAL);

        titleLayout.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
        titleLayout.getLayoutParams().height = 0;

        pinLayout.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
        pinLayout.getLayoutParams().height = 0;
        patternLayout.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
        patternLayout.getLayoutParams().height = 0;
    }

    /**
     * Maps the display rotation to portrait or landscape, taking the device's natural orientation
     * from whether the current size agrees with the rotation. A phone held at ROTATION_90 with
     * width greater than height takes the first branch and returns LANDSCAPE. A tablet at
     * ROTATION_0 with width greater than height fails that test, takes the second branch and also
     * returns LANDSCAPE. A square display always takes the second branch.
     */
    private int getDesiredOrientation() {
        int currentRotation = this.getWindowManager().getDefaultDisplay().getRotation();
        DisplayMetrics dm = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(dm);
        int width = dm.widthPixels;
        int height = dm.heightPixels;

        int orientation;
        // if the device's natural orientation is portrait:
        if ((currentRotation == Surface.ROTATION_0
                || currentRotation == Surface.ROTATION_180)
                && height > width ||
                (currentRotation == Surface.ROTATION_90
                        || currentRotation == Surface.ROTATION_270)
                        && width > height) {
            switch (currentRotation) {
                case Surface.ROTATION_0:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    break;
                case Surface.ROTATION_90:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    break;
                case Surface.ROTATION_180:
                    orientation =
                            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    break;
                case Surface.ROTATION_270:
                    orientation =
                            ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    break;
                default:
                    Log.e("Error", "Unknown screen orientation. Defaulting to " +
                            "portrait.");
                    orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    break;
            }
        }
        // if the device's natural orientation is landscape or if the device
        // is square:
        else {
            switch (currentRotation) {
                case Surface.ROTATION_0:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    break;
                case Surface.ROTATION_90:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    break;
                case Surface.ROTATION_180:
                    orientation =
                            ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    break;
                case Surface.ROTATION_270:
                    orientation =
                            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    break;
                default:
                    Log.e("Error", "Unknown screen orientation. Defaulting to " +
                            "landscape.");
                    orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    break;
            }
        }
        return orientation;
    }

    /**
     * The vault item opens another package's activity by an explicit component. If that cannot be
     * resolved, it opens the store page, first with a market URI and then, if nothing handles
     * that, with the web URL. If starting the resolved activity throws, it falls back to that
     * package's launch intent.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_Vault) {
            Intent vaultInt = new Intent();
            vaultInt.setComponent(new ComponentName("com.galberia.vault", "com.galberia.vault.HomeActivity"));
            vaultInt.putExtra("from_app_lock", true);
            if (canResolveIntent(vaultInt)) {
                try {
                    startActivity(vaultInt);
                } catch (Exception e) {
                    startActivity(getPackageManager().getLaunchIntentForPackage("com.galberia.vault"));
                }
            } else {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=com.galberia.vault")));
                } catch (ActivityNotFoundException e) {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/details?id=com.galberia.vault")));
                }
            }
            return true;
        } else if (item.getItemId() == R.id.action_intruder) {
            startActivity(new Intent(this, ViewIntruders.class));
            return true;
        }


        return super.onOptionsItemSelected(item);
    }

    /**
     * True when at least one activity matches with MATCH_DEFAULT_ONLY.
     */
    private boolean canResolveIntent(Intent intent) {
        List<ResolveInfo> resolveInfo = getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return resolveInfo.size() > 0;
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        getMenuInflater().inflate(R.menu.main_menu, menu);

        // searchView and searchMenuItem are bound here, which is when the null checks in
        // onTabSelected, onPause and onBackPressed start to pass.
        searchView = (MaterialSearchView) findViewById(R.id.search_view);
        searchMenuItem = menu.findItem(R.id.action_search);
        searchView.setMenuItem(searchMenuItem);
        searchView.setOnQueryTextListener(this);


        MenuItem item = menu.findItem(R.id.action_intruder);
        // The intruder icon is replaced by a rendered drawable whose badge reflects the stored
        // "new" flag at the time the menu was built.
        item.setIcon(buildCounterDrawable(R.drawable.ic_camera));

        return true;
    }

    /**
     * Renders the intruder menu layout into a bitmap. The view has no parent, so it is measured
     * with UNSPECIFIED to take its natural size, laid out at that size and captured through the
     * drawing cache. The badge view counterBackground is visible only while the tray preference
     * "new" is true.
     */
    private Drawable buildCounterDrawable(int backgroundImageId) {

        View view = LayoutInflater.from(this).inflate(R.layout.intruder_action_menu_item, null);
        view.setBackgroundResource(backgroundImageId);

        AppPreferences mTray = new AppPreferences(getApplicationContext());

        Log.d("BC", "buildCounterDrawable: " + mTray.getBoolean("new", false));

        if (mTray.getBoolean("new", false)) {
            view.findViewById(R.id.counterBackground).setVisibility(View.VISIBLE);
        } else {
            view.findViewById(R.id.counterBackground).setVisibility(View.GONE);
        }


        view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec
                .makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());

        view.setDrawingCacheEnabled(true);
        view.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
        Bitmap bitmap = Bitmap.createBitmap(view.getDrawingCache());
        view.setDrawingCacheEnabled(false);
        return new BitmapDrawable(getResources(), bitmap);
    }

    @Override
    public boolean onQueryTextSubmit(String s) {
        return false;
    }

    /**
     * Filters the app list on every keystroke rather than on submit; returning false leaves the
     * search view's default handling in place.
     */
    @Override
    public boolean onQueryTextChange(String s) {
        Log.d("text", "onTextChanged: " + s);
        appListFragment.filterApps(s);
        return false;
    }


    /**
     * Counts failed pin, pattern and fingerprint attempts together; it is reset on unlock and
     * whenever a capture is triggered.
     */
    int failedAttempts = 0;

    /**
     * Closes search, stops fingerprint listening and marks the activity to be locked again, so
     * coming back from any other screen shows the lock.
     */
    @Override
    protected void onPause() {
        Log.d("AppListActivity", "onPause: ");
        super.onPause();
        if (searchView != null) {
            searchView.clearFocus();
            searchView.closeSearch();
        }
        Reprint.cancelAuthentication();
        startLocked = true;
    }

    @Override
    protected void onDestroy() {
        Log.d("AppListActivity", "onDestroy: ");
        super.onDestroy();
        if (alertDialog != null)
            alertDialog.dismiss();
        picasso.shutdown();


        if (adInterstitial != null) {
            adInterstitial.destroy();
        }

    }

    /**
     * Shows the content without a lock when "firstRun" is true, then sets that flag to false.
     * Otherwise startLocked chooses between the overlay and the content, and the intent is marked
     * "lock" false. Last, MyService is started or stopped from the PermissionUtils checks.
     */
    @Override
    //When we come back to activity
    protected void onResume() {
        Log.d("AppListActivity", "onResume: ");
        super.onResume();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        if (prefs.getBoolean("firstRun", false)) {
            SharedPreferences.Editor pref = prefs.edit();
            pref.putBoolean("firstRun", false);
            pref.apply();
            pref.commit();
            showUnlocked();

        } else {
            if (!startLocked) {
                showUnlocked();
            } else
                showLockScreen();
            getIntent().putExtra("lock", false);
        }

        //Start service to detect and lock apps
        if (PermissionUtils.hasUsageAccess(this) && !PermissionUtils.isAccessibilityServiceEnabled(this)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(new Intent(this, MyService.class));
            } else {
                startService(new Intent(this, MyService.class));
            }
        } else {
            stopService(new Intent(this, MyService.class));
        }
    }

    /**
     * Records one failure; mode is 1 for fingerprint, 2 for pattern and 3 for pin, and is passed
     * on as the "lock" extra. With wrongTries 3, the first two failures only count, and the third
     * resets the count to 0 and starts CameraService. The count still rises when capture is turned
     * off.
     */
    void captureIntruder(int mode) {
        failedAttempts++;
        if (lockState.captureIntruder == 1) {
            if (failedAttempts >= lockState.wrongTries) {
                failedAttempts = 0;
                Intent intent = new Intent(this, CameraService.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("Front_Request", true);
                intent.putExtra("Quality_Mode", 30);
                intent.putExtra("app_name", "AppLock");
                intent.putExtra("lock", mode);

                // From Android M the capture is skipped without any message if camera, storage
                // write or overlay permission is missing, and the failure count has already been
                // reset by then.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // Skip the capture when a permission is missing
                    String[] perms = new String[]{Manifest.permission.CAMERA,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE};
                    if ((ContextCompat.checkSelfPermission(this, perms[0]) != PackageManager.PERMISSION_GRANTED) ||
                            (ContextCompat.checkSelfPermission(this, perms[1]) != PackageManager.PERMISSION_GRANTED) || !PermissionUtils.canDrawOverlays(this)) {
                        return;
                    } else {
                        startService(intent);
                        return;
                    }
                }
                startService(intent);
            }
        }
    }


    /**
     * Applies the same layouts that showLockScreen picks; an orientation that is neither landscape
     * nor portrait leaves the layout unchanged.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Checks the orientation of the screen
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setLandscapeLayout();
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            setPortraitLayout();
        }
    }


    /**
     * Back closes an open search first. Otherwise the first press only shows a toast and sets
     * exitPending for 5000 ms, and a second press within that time runs the normal back handling.
     */
    @Override
    public void onBackPressed() {
        if (searchView != null && searchView.isSearchOpen())
            searchView.closeSearch();
        else {
            if (!exitPending) {
                Toast.makeText(this, getString(R.string.press_back_exit), Toast.LENGTH_SHORT).show();
                exitPending = true;
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        exitPending = false;
                    }
                }, 5000);

            } else {
                super.onBackPressed();
                if (adInterstitial != null && adInterstitial.isAdLoaded() && "pro".equals("free") && lockView.getVisibility() == View.GONE)
                    adInterstitial.show();
            }
        }
    }
}
