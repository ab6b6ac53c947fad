/*
 * Locks chosen apps behind a full-screen overlay, driven by window-state-change accessibility
 * events. Each accepted event sets the foreground package and class, and checkForegroundApp looks
 * them up in AppLockDatabase. For a lock entry outside its relock window, it merges the entry with
 * the global settings into lockState through copyLockSettings, then calls showLock to add the
 * overlay with a pattern, PIN, fingerprint or fake-crash screen. A correct pattern, PIN or
 * fingerprint calls hideLock(true), which records the unlock either as a stored unlockTime or in
 * the in-memory unlockedPackages set, and wrong input is counted by onWrongTry. ScreenReceiver
 * forgets unlocks on screen off and rechecks the foreground on screen on or user present.
 * onServiceConnected must build the views, window params and home intent before any event or
 * broadcast reaches the other methods.
 */
package com.galberia.applocker;

import android.Manifest;
import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.support.v7.graphics.Palette;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.galberia.applocker.constants.RecentsConstants;
import com.galberia.applocker.intruders.CameraService;
import com.galberia.applocker.pro.R;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.squareup.picasso.Picasso;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class WindowChangeDetectingService extends AccessibilityService implements TextWatcher, View.OnClickListener,
        View.OnLongClickListener, MaterialLockView.PatternListener {
    String tag = getClass().getName();
    ScreenReceiver screenReceiver;
    GlobalSettings globalSettings;
    WindowManager windowManager;
    WindowManager.LayoutParams systemAlertParams, toastParams, appOverlayParams;
    Handler handler;
    Runnable hideRunnable;
    View lockView, crashView;
    /**
     * foundLock is the database row found for the current foreground. lockState is one object,
     * created once and overwritten by copyLockSettings, holding the effective settings that every
     * input handler and showLock read.
     */
    AppLockInfo foundLock, lockState;
    /**
     * Package that checkForegroundApp skips while it stays in front, so an app just unlocked is
     * not locked again by its own later window events. It also takes the name of any package that
     * has no lock entry.
     */
    String lastUnlockedPackage = "";
    /**
     * Packages unlocked while their relockMinutes is negative. These stay open until
     * ScreenReceiver clears the set on screen off, and the set never holds duplicates.
     */
    Set<String> unlockedPackages = new LinkedHashSet<>();
    /**
     * The event fields take every event's raw names. The foreground fields change only after an
     * event passes all filters in onAccessibilityEvent, so showLockRunnable can re-run the check
     * on the last accepted window.
     */
    String foregroundPackage = "", foregroundClass = "", eventPackage = "", eventClass = "";
    PackageManager packageManager;
    /**
     * Database entry behind the lock now shown. hideLock writes unlockTime back into it and saves
     * it through updateAppSettings.
     */
    AppLockInfo currentLock;
    Intent homeIntent;
    LinearLayout mainView, titleLayout, controlLayout, pinContainer, patternContainer;
    ImageView appIconView, fingerprintIcon;
    TextView fingerprintText;
    MaterialLockView patternView;
    ImageButton switchButton;
    EditText pinEditText;
    TextView titleText;
    /**
     * Set last in initViews, so onConfigurationChanged never touches layout params that do not
     * exist yet.
     */
    boolean viewsReady = false;
    /**
     * Index i holds the button with id view_lock_btn_i. Its label may be a shuffled digit, and
     * PinPadListener always types the label.
     */
    private Button[] pinButtons = new Button[10];
    private AdView adView;
    /**
     * Monitor for the lazy creation, resume and pause of adView in loadAdRunnable and
     * pauseAdRunnable.
     */
    private final Object lock = new Object();
    private Picasso picasso;

    /**
     * Wrong inputs since the lock was last hidden or the capture threshold was last reached,
     * shared by all input types.
     */
    int wrongTryCount = 0;
    /**
     * Order matters here: views and window params must exist before the receiver is registered,
     * because ScreenReceiver calls hideLock, which reads lockView and windowManager. Events
     * arriving later use packageManager, handler and homeIntent set up here.
     */
    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        // MyService is stopped each time the accessibility service connects.
        stopService(new Intent(this,MyService.class));
        Picasso.Builder builder = new Picasso.Builder(this);
        // Lets Picasso resolve the URIs built by AppIconRequestHandler.buildAppIconUri, which
        // showLock loads into appIconView.
        builder.addRequestHandler(new AppIconRequestHandler(this));
        picasso = builder.build();
        handler = new Handler();
        lockState = new AppLockInfo();
        packageManager = getPackageManager();
        com.github.ajalt.reprint.core.Reprint.initialize(this);
        // Posted with a 200 ms delay when an unlocked app comes to front. showLock removes it
        // first, so a lock shown within that delay cancels the pending hide.
        hideRunnable = new Runnable() {
            @Override
            public void run() {
                hideLock(false);
            }
        };
        initViews();
        initWindowParams();
        initHomeIntent();

        screenReceiver = new ScreenReceiver();
        IntentFilter screenFilter = new IntentFilter();
        screenFilter.addAction(Intent.ACTION_SCREEN_ON);
        screenFilter.addAction(Intent.ACTION_SCREEN_OFF);
        screenFilter.addAction(Intent.ACTION_USER_PRESENT);
        // The three actions arrive at ScreenReceiver, which clears unlock memory on screen off and
        // re-runs checkForegroundApp otherwise.
        registerReceiver(screenReceiver, screenFilter);

        final AccessibilityServiceInfo info = new AccessibilityServiceInfo();
        // Only window-state changes are requested, and onAccessibilityEvent still checks the type
        // itself.
        info.eventTypes = AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED;
        info.feedbackType = AccessibilityServiceInfo.FEEDBACK_GENERIC;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            info.flags = AccessibilityServiceInfo.FLAG_INCLUDE_NOT_IMPORTANT_VIEWS;
        }
        // These settings replace the service info, so they set the event types and feedback the
        // service receives.
        setServiceInfo(info);

    }

    /**
     * An event counts only when its package and class resolve to an activity through
     * getActivityInfo, its type is a window-state change, and its class is not the one excluded
     * below. Example: a window whose class is a widget rather than an activity throws
     * NameNotFoundException inside getActivityInfo, gets null and is ignored, so the foreground
     * fields and any shown lock stay as they were.
     */
    @Override
    public void onAccessibilityEvent(AccessibilityEvent accessibilityEvent) {
        Log.d(tag, "onAccessibilityEvent-----: pkg = " + accessibilityEvent.getPackageName() + " , class = " + accessibilityEvent.getClassName() + " , type=" + accessibilityEvent.getEventType());
        if (accessibilityEvent == null) {
            return;
        }
        // A null package or class name becomes an empty string, so the ComponentName below and
        // later string calls get a non-null value.
        eventPackage = accessibilityEvent.getPackageName() != null ? accessibilityEvent.getPackageName().toString() : "";
        eventClass = accessibilityEvent.getClassName() != null ? accessibilityEvent.getClassName().toString() : "";
        if (getActivityInfo(new ComponentName(eventPackage, eventClass)) == null) {
            return;
        }
        if (accessibilityEvent.getEventType() != AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) return;
        // This one activity class is ignored, so when it appears the earlier foreground and lock
        // state remain.
        if (eventClass.equalsIgnoreCase("com.google.android.apps.gsa.staticplugins.opa.OpaActivity"))
            return;
        foregroundPackage = eventPackage;
        foregroundClass = eventClass;
        Log.d(tag, "onAccessibilityEvent: pkg = " + foregroundPackage + " , class = " + foregroundClass);
        checkForegroundApp();
    }

    @Override
    public void onInterrupt() {

    }

    /**
     * A customEnabled of 0 takes PIN, pattern, types, relock time and fingerprint from the global
     * settings, and forces fakeCrash off. Stealth, shuffle and intruder options always come from
     * the global settings. unlockTime always comes from the app entry.
     */
    void copyLockSettings(AppLockInfo appLockInfo, GlobalSettings globalSettings) {

        // lockState is overwritten in place, so every reader of that single object sees the new
        // settings at once.
        if (appLockInfo.customEnabled == 0) {
            lockState.packageName = appLockInfo.packageName;
            lockState.pin = globalSettings.pin;
            lockState.pattern = globalSettings.pattern;
            lockState.lockType = globalSettings.lockType;
            lockState.altLockType = globalSettings.altLockType;
            lockState.relockMinutes = globalSettings.relockMinutes;
            lockState.unlockTime = appLockInfo.unlockTime;
            lockState.fakeCrash = 0;
            lockState.customEnabled = 0;
            lockState.fingerprint = globalSettings.fingerprint;
            lockState.onlyFingerprint = globalSettings.onlyFingerprint;
        } else {
            lockState.packageName = appLockInfo.packageName;
            lockState.pin = appLockInfo.pin;
            lockState.pattern = appLockInfo.pattern;
            lockState.lockType = appLockInfo.lockType;
            lockState.altLockType = appLockInfo.altLockType;
            lockState.relockMinutes = appLockInfo.relockMinutes;
            lockState.unlockTime = appLockInfo.unlockTime;
            lockState.fakeCrash = appLockInfo.fakeCrash;
            lockState.customEnabled = 1;
            lockState.fingerprint = appLockInfo.fingerprint;
            lockState.onlyFingerprint = appLockInfo.onlyFingerprint;
        }
        lockState.stealthMode = globalSettings.stealthMode;
        lockState.shufflePinPad = globalSettings.shufflePinPad;
        lockState.captureIntruder = globalSettings.captureIntruder;
        // wrongTries is the threshold that onWrongTry compares wrongTryCount against.
        lockState.wrongTries = globalSettings.wrongTries;


    }

    /**
     * Decides whether the current foreground gets the overlay. It skips this app's own package and
     * skips the package last unlocked or last seen without an entry. It finds an entry by package,
     * then by class. It honours the global switch and then the relock window. The method is
     * synchronized with showLock and hideLock, so an event and a screen broadcast cannot
     * interleave their changes to the shared fields.
     */
    synchronized void checkForegroundApp() {
        // This app's own windows never lock from here, unless the class name contains the fixed
        // substring.
        if (foregroundPackage.equalsIgnoreCase(getPackageName()) && !foregroundClass.contains("facebook")) {
            return;
        }

        // Activities from both recents prefixes map to one RecentsConstants key, so a single
        // database entry covers the recents screen.
        if (foregroundClass.startsWith("com.android.systemui.recents.") ||
                foregroundClass.startsWith("com.android.systemui.recent.")) {
            foregroundClass = RecentsConstants.recentsPkgKey;
        }

        // Package entries take priority. The class lookup finds the recents key and any entry
        // stored under an activity class name.
        foundLock = AppLockDatabase.getInstance(this).getApp(foregroundPackage);
        if (foundLock == null) {
            foundLock = AppLockDatabase.getInstance(this).getApp(foregroundClass);
        }
        if (foundLock == null) {
            // Remembering the unlocked package makes the lastUnlockedPackage test return early for
            // it. A shown overlay is removed after 200 ms unless showLock runs first.
            lastUnlockedPackage = foregroundPackage;
            if (lockView.isShown()) {
                handler.postDelayed(hideRunnable, 200);
            }
            return;
        }

        globalSettings = AppLockDatabase.getInstance(this).getGlobalSettings();
        // && binds tighter than ||. With appEnabled 0, only an entry whose package is this app
        // still locks, and in every case the package in lastUnlockedPackage is skipped. Example:
        // appEnabled 0 with an entry for some other app returns here, while appEnabled 1 with that
        // entry unlocked a moment ago returns as well.
        if (globalSettings.appEnabled == 0 && !foundLock.packageName.equalsIgnoreCase(getPackageName()) || foundLock.packageName.equalsIgnoreCase(lastUnlockedPackage)) {
            Log.d(tag, "onAccessibilityEvent: return from 1");
            // lastUnlockedPackage is kept only while the same package stays in front. Switching to
            // another locked entry clears it, so coming back locks again.
            if (!foregroundPackage.equalsIgnoreCase(foundLock.packageName)) {
                lastUnlockedPackage = "";
            }
            return;
        }

        currentLock = foundLock;
        // currentLock keeps the database row for hideLock to update, and lockState gets the merged
        // values used for the checks below.
        copyLockSettings(currentLock, globalSettings);

        // Relock rule: a package in unlockedPackages with negative relockMinutes stays open until
        // the screen goes off. Otherwise it stays open while unlockTime + relockMinutes*60 is
        // later than now, and an unlockTime of 0 never counts. Example: unlockTime 1000 and
        // relockMinutes 5 keep it open until second 1300, so at 1200 the lock stays hidden.
        if ((unlockedPackages.contains(lockState.packageName) && lockState.relockMinutes < 0)
                || (((lockState.unlockTime + (lockState.relockMinutes * 60)) > currentTimeSeconds()) && lockState.unlockTime > 0)) {
            Log.d(tag, "onAccessibilityEvent: return from 2");
            // Passing false hides without storing anything, because the unlock is already on
            // record.
            hideLock(false);
            lastUnlockedPackage = "";
        } else {
            lastUnlockedPackage = "";
            // Passing true lets a fakeCrash entry show the crash screen first.
            showLock(true);
        }
    }

    /**
     * Clears typed digits and shows the title again, which the fingerprint-only mode may have
     * hidden. setText also fires onTextChanged with the now empty text.
     */
    void resetPinInput() {
        pinEditText.setText("");
        titleText.setVisibility(View.VISIBLE);
    }

    /**
     * Builds and attaches the overlay for lockState. It cancels any pending hide and resets input,
     * and it picks the layout for the current orientation. Next it shows either the crash screen
     * or the lock controls, then adds lockView to the window manager once. Last, it tints the
     * background from the foreground app's icon and loads the locked app's icon. Passing false
     * skips the crash screen, which is how a long press on the crash OK button reaches the real
     * lock.
     */
    synchronized void showLock(boolean allowChangeViews) {
        // Example: on Android O or later, with an entry whose package name contains "settings" and
        // a foreground class containing "overlay", the user is sent to the home screen and no
        // overlay is drawn.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && lockState.packageName.toLowerCase().contains("settings") &&
                foregroundClass.toLowerCase().contains("overlay")) {
            try {
                startActivity(homeIntent);
            } catch (Exception e) {

            }
            return;
        }

        handler.removeCallbacks(hideRunnable);
        resetPinInput();
        if (getScreenOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
            applyLandscapeLayout();
        } else {
            applyPortraitLayout();
        }
        // The fake crash hides mainView and pauses any ad; the real lock stays reachable by
        // long-pressing the crash OK button.
        if (lockState.fakeCrash == 1 && allowChangeViews) {
            if (mainView.getVisibility() == View.VISIBLE) {
                mainView.setVisibility(View.GONE);
                handler.post(pauseAdRunnable);
            }
            if (crashView.getVisibility() != View.VISIBLE) {
                crashView.setVisibility(View.VISIBLE);
            }
        } else {
            if ("pro".equals("free")) {
                handler.post(loadAdRunnable);
            }
            // lockType 2 shows the pattern and 3 the PIN pad; any other value leaves both
            // containers as they were.
            if (lockState.lockType == 2) {
                titleText.setText(getResources().getString(R.string.drawPattern));
                patternContainer.setVisibility(View.VISIBLE);
                pinContainer.setVisibility(View.GONE);
            } else if (lockState.lockType == 3) {
                titleText.setText(getResources().getString(R.string.enterPinCode));
                patternContainer.setVisibility(View.GONE);
                pinContainer.setVisibility(View.VISIBLE);
            }
            // The switch button shows only when an alternate type is set, and its icon names the
            // method it switches to.
            if (lockState.altLockType <= 0) {
                switchButton.setVisibility(View.GONE);
            } else {
                switchButton.setVisibility(View.VISIBLE);
            }
            if (lockState.altLockType == 3) {
                switchButton.setImageResource(R.drawable.pin);
            } else if (lockState.altLockType == 2) {
                switchButton.setImageResource(R.drawable.pattern);
            }
            if (crashView.getVisibility() == View.VISIBLE) {
                crashView.setVisibility(View.GONE);
            }
            if (mainView.getVisibility() != View.VISIBLE) {
                mainView.setVisibility(View.VISIBLE);
            } else {
                resetPinInput();
            }

            // Fingerprint needs both the setting and an enrolled finger. With onlyFingerprint,
            // every other input and the title are hidden, so the sensor is the only way in.
            if (lockState.fingerprint == 1 && com.github.ajalt.reprint.core.Reprint.hasFingerprintRegistered()) {
                if (lockState.onlyFingerprint == 1) {
                    patternContainer.setVisibility(View.GONE);
                    pinContainer.setVisibility(View.GONE);
                    switchButton.setVisibility(View.GONE);
                    titleText.setVisibility(View.GONE);
                }
                startFingerprint();
                fingerprintIcon.setVisibility(View.VISIBLE);
                fingerprintText.setVisibility(View.VISIBLE);
            } else {
                fingerprintIcon.setVisibility(View.GONE);
                fingerprintText.setVisibility(View.GONE);
            }
            if (lockState.stealthMode == 1) {
                patternView.setInStealthMode(true);
            } else {
                patternView.setInStealthMode(false);
            }
            // Arrays.asList over the Integer array writes through, so shuffling the list reorders
            // digits itself. Button i then shows digits[i], and because PinPadListener appends the
            // label rather than the index, a shuffled pad still enters the digits the user sees.
            if (lockState.shufflePinPad == 1) {
                Collections.shuffle(Arrays.asList(digits));
                for (int i = 0; i < 10; i++) {
                    pinButtons[i].setText(digits[i] + "");
                }
            } else {
                for (int i = 0; i < 10; i++) {
                    pinButtons[i].setText(i + "");
                }
            }
        }
        try {
            // The window is added only when not already attached. On O and later it uses the
            // app-overlay type with the overlay permission, and without that permission nothing is
            // added. Below O, it uses system-alert with the permission and toast without it.
            if (!lockView.isShown()) {
                if (PermissionUtils.canDrawOverlays(this)) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        windowManager.addView(lockView, appOverlayParams);
                    } else {
                        windowManager.addView(lockView, systemAlertParams);
                    }
                } else {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
                        windowManager.addView(lockView, toastParams);
                }
            }

        } catch (Exception e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        }
        try {
            // The icon comes from foregroundPackage, which for an entry keyed by class can differ
            // from lockState.packageName.
            Drawable drawable = packageManager.getApplicationIcon(foregroundPackage);
            Bitmap bmp = null;
            try {
                BitmapDrawable bitmapDrawable = ((BitmapDrawable) drawable);
                bmp = bitmapDrawable.getBitmap();
            } catch (ClassCastException e) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    bmp = AppIconLoader.loadIconBitmap(packageManager, foregroundPackage);
                }
            }
            // 0x111111 is the colour Palette returns when it finds no dominant swatch.
            int color1 = Palette.from(bmp).generate().getDominantColor(0x111111);
            float[] hsv = new float[3];
            Color.colorToHSV(color1, hsv);
            // The HSV value is raised for dark colours and lowered for light ones, giving a second
            // shade. Example: navy (0,0,128) is dark, so its value of about 0.502 becomes about
            // 0.703, roughly (0,0,179).
            if (isDarkColor(color1)) {
                hsv[2] *= 1.4f;
            } else {
                hsv[2] *= 0.6f;
            }
            int color2 = Color.HSVToColor(hsv);
            // Runs from the shifted shade at top-left to the icon's dominant colour at
            // bottom-right.
            GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                    new int[]{color2, color1});
            gradientDrawable.setGradientType(GradientDrawable.LINEAR_GRADIENT);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                mainView.setBackgroundDrawable(gradientDrawable);
            } else {
                mainView.setBackground(gradientDrawable);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // If the icon fails to load, the white lock mipmap is shown instead.
            picasso.load(AppIconRequestHandler.buildAppIconUri(lockState.packageName)).error(R.mipmap.white_lock).into(appIconView);
        } catch (Exception e) {

        }
    }

    /**
     * Re-initializes Reprint before every authenticate call. hideLock cancels the pending
     * authentication.
     */
    void startFingerprint() {
        com.github.ajalt.reprint.core.Reprint.initialize(this);
        com.github.ajalt.reprint.core.Reprint.authenticate(fingerprintCallback);
    }

    @Override
    public void onPatternStart() {
    }

    @Override
    public void onPatternCleared() {
    }

    @Override
    public void onPatternProgress(List<MaterialLockView.PatternCell> patternCells, String s) {
    }

    /**
     * A match, ignoring case, unlocks and stores the unlock. A miss shows the error and counts as
     * wrong-try type 2. The drawn pattern is cleared after either outcome.
     */
    @Override
    public void onPatternDetected(List<MaterialLockView.PatternCell> patternCells, String pattern) {
        if (lockState.pattern.equalsIgnoreCase(pattern)) {
            hideLock(true);
        } else {
            titleText.setText(getResources().getString(R.string.patternError2));
            onWrongTry(2);
        }
        patternView.clearPattern();
    }

    /**
     * The home intent is started from this service, not from an activity, so it carries
     * FLAG_ACTIVITY_NEW_TASK. The crash OK button and the settings-overlay case in showLock both
     * use it.
     */
    void initHomeIntent() {
        homeIntent = new Intent(Intent.ACTION_MAIN);
        homeIntent.addCategory(Intent.CATEGORY_HOME);
        homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    /**
     * Inflates the overlay once with no parent, since lockView is attached straight to the window
     * manager and reused for every showing. Listeners are wired here: this service handles the
     * crash button, the switch button, PIN text changes and pattern events, and PinPadListener
     * handles the digit and back buttons.
     */
    void initViews() {
        lockView = ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.view_lock_pro_2, null);
        crashView = lockView.findViewById(R.id.crash_view);
        crashView.findViewById(R.id.view_crash_btn_ok).setOnClickListener(this);


        // The containers are found by tags "2" and "3", the same numbers showLock uses for pattern
        // and PIN lockType.
        patternContainer = (LinearLayout) lockView.findViewWithTag(Integer.toString(2));
        pinContainer = (LinearLayout) lockView.findViewWithTag(Integer.toString(3));
        titleLayout = (LinearLayout) lockView.findViewById(R.id.view_title);
        controlLayout = (LinearLayout) lockView.findViewById(R.id.view_control);

        appIconView = (ImageView) lockView.findViewById(R.id.iv_app_icon);
        fingerprintIcon = (ImageView) lockView.findViewById(R.id.iv_fp);
        fingerprintText = (TextView) lockView.findViewById(R.id.tv_fp);

        switchButton = (ImageButton) lockView.findViewById(R.id.view_lock_btn_other);
        switchButton.setOnClickListener(this);

        pinEditText = (EditText) lockView.findViewById(R.id.view_lock_et_pin);
        pinEditText.addTextChangedListener(this);

        patternView = (MaterialLockView) lockView.findViewById(R.id.view_lock_pattern);
        patternView.setOnPatternListener(this);

        titleText = (TextView) lockView.findViewById(R.id.tv_title);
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
        // Tapping back deletes one digit; a long press clears all of them.
        lockView.findViewById(R.id.view_lock_btn_pin_back).setOnLongClickListener(pinPadListener);

        // A long press on the crash OK button goes to onLongClick, which calls showLock(false) to
        // reveal the real lock.
        crashView.findViewById(R.id.view_crash_btn_ok).setOnLongClickListener(this);

        mainView = (LinearLayout) lockView.findViewById(R.id.main_view);
        viewsReady = true;
    }

    /**
     * The three param sets differ only in window type, and showLock picks one by API level and
     * overlay permission. FLAG_NOT_FOCUSABLE keeps key focus off the window, and PIN digits come
     * from the on-screen buttons rather than a keyboard.
     */
    void initWindowParams() {
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        systemAlertParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_FULLSCREEN
                        | WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                PixelFormat.TRANSLUCENT);
        toastParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.TYPE_TOAST,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_FULLSCREEN
                        | WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                PixelFormat.TRANSLUCENT);
        appOverlayParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_FULLSCREEN
                        | WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                PixelFormat.TRANSLUCENT);
    }

    /**
     * Returns null when the component is not a known activity, which makes onAccessibilityEvent
     * drop the event. One hard-coded package always gets an empty ActivityInfo, so its events pass
     * whatever their class.
     */
    private ActivityInfo getActivityInfo(ComponentName componentName) {
        ActivityInfo activityInfo = null;
        try {
            if (componentName.getPackageName().equals("com.facebook.orca")) {
                activityInfo = new ActivityInfo();
            } else {
                activityInfo = packageManager.getActivityInfo(componentName, 0);
            }
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        return activityInfo;
    }

    /**
     * The crash OK button sends the user home only while the crash screen is visible. The switch
     * button swaps the PIN and pattern containers and sets its icon and title to the other method.
     * When neither container is visible, as in fingerprint-only mode, it only clears the PIN.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.view_crash_btn_ok) {
            if (crashView.getVisibility() == View.VISIBLE) {
                startActivity(homeIntent);
            }
        } else if (v.getId() == R.id.view_lock_btn_other) {
            if (pinContainer.getVisibility() == View.VISIBLE) {
                pinContainer.setVisibility(View.GONE);
                patternContainer.setVisibility(View.VISIBLE);
                switchButton.setImageResource(R.drawable.pin);
                titleText.setText(getResources().getString(R.string.drawPattern));
            } else if (patternContainer.getVisibility() == View.VISIBLE) {
                pinContainer.setVisibility(View.VISIBLE);
                patternContainer.setVisibility(View.GONE);
                switchButton.setImageResource(R.drawable.pattern);
                titleText.setText(getResources().getString(R.string.enterPinCode));
            }
            resetPinInput();
        }
    }

    /**
     * Returning false leaves the long press unconsumed, so a click follows on release.
     * showLock(false) has already hidden crashView by then, so that click does not send the user
     * home.
     */
    @Override
    public boolean onLongClick(View v) {
        if (v.getId() == R.id.view_crash_btn_ok) {
            showLock(false);
        }
        return false;
    }

    /**
     * Resets wrongTryCount, cancels fingerprint listening, and removes the overlay and pauses any
     * ad if the overlay is attached. Passing true also records the unlock for the relock rule in
     * checkForegroundApp. The method is safe to call when nothing is shown, which onDestroy and
     * ScreenReceiver rely on.
     */
    synchronized void hideLock(Boolean rememberState) {
        Log.d("removeView", "removeView");
        wrongTryCount = 0;
        com.github.ajalt.reprint.core.Reprint.cancelAuthentication();
        if (lockView.isShown()) {
            windowManager.removeView(lockView);
            handler.post(pauseAdRunnable);
        }
        if (rememberState && currentLock != null && lockState != null) {
            // Makes checkForegroundApp skip this package while it stays in front.
            lastUnlockedPackage = lockState.packageName;
            // Unlocking this app's own entry is never persisted, so it locks again once
            // lastUnlockedPackage is cleared.
            if (!lockState.packageName.equalsIgnoreCase(getPackageName())) {
                // A negative relockMinutes means unlock until screen off. It is kept in
                // unlockedPackages, not in the database, and unlockTime is stored as 0.
                if (lockState.relockMinutes < 0) {
                    unlockedPackages.add(lockState.packageName);
                    currentLock.unlockTime = 0;
                    lockState.unlockTime = 0;
                } else {
                    unlockedPackages.remove(lockState.packageName);
                    currentLock.unlockTime = currentTimeSeconds();
                    lockState.unlockTime = currentTimeSeconds();
                }
                // The saved unlockTime is what checkForegroundApp reads back from the database on
                // later events.
                AppLockDatabase.getInstance(this).updateAppSettings(currentLock);
            }
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    /**
     * Runs on every change to the PIN field. An exact match, ignoring case, unlocks. A value of
     * four or more characters that is not a prefix of the PIN counts as wrong-try type 3 and is
     * cleared, while shorter input never counts as wrong. Example: with PIN "123456", typing
     * "1234" keeps going, but "1235" is rejected.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (lockState.pin.equalsIgnoreCase(s.toString())) {
            hideLock(true);
        } else {
            if (s.toString().length() >= 4) {
                if (!lockState.pin.startsWith(s.toString())) {
                    titleText.setText(getResources().getString(R.string.pinError));
                    // Clearing the field fires onTextChanged again with the empty text.
                    pinEditText.setText("");
                    onWrongTry(3);
                }
            }
        }
    }

    @Override
    public void afterTextChanged(Editable s) {

    }


    @Override
    public void onDestroy() {
        // The receiver is unregistered only if onServiceConnected created it.
        super.onDestroy();
        if (screenReceiver != null)
            unregisterReceiver(screenReceiver);
        // Before onServiceConnected there is no overlay and no handler.
        if (handler != null) {
            hideLock(false);
            handler.removeCallbacksAndMessages(null);
        }
        if (adView != null) {
            adView.destroy();
            adView = null;
        }
    }

    /**
     * Finds and wires adView on the first run only, then resumes it and requests a new ad on each
     * run. A network error hides the ad view; other errors leave it as it was.
     */
    Runnable loadAdRunnable = new Runnable() {
        @Override
        public void run() {
            synchronized (lock) {
                if (adView == null) {
                    adView = (AdView) mainView.findViewById(R.id.adView);
                    adView.setAdListener(new AdListener() {
                        @Override
                        public void onAdLoaded() {
                            super.onAdLoaded();
                            adView.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onAdFailedToLoad(int errorCode) {
                            super.onAdFailedToLoad(errorCode);
                            if (errorCode == AdRequest.ERROR_CODE_NETWORK_ERROR)
                                adView.setVisibility(View.GONE);
                        }
                    });
                }
                adView.resume();
                AdRequest adRequest = new AdRequest.Builder().build();
                adView.loadAd(adRequest);
            }
        }
    };
    /**
     * Posted whenever the lock is hidden or the crash screen replaces mainView, so the ad does not
     * keep running while unseen.
     */
    Runnable pauseAdRunnable = new Runnable() {
        @Override
        public void run() {
            synchronized (lock) {
                if (adView != null) {
                    adView.pause();
                }
            }
        }
    };

    /**
     * Seconds since the epoch, the same unit as unlockTime and relockMinutes*60 in the relock
     * rule.
     */
    long currentTimeSeconds() {
        return System.currentTimeMillis() / 1000;
    }

    /**
     * Re-runs the check on the last accepted foreground fields without a new event.
     */
    Runnable showLockRunnable = new Runnable() {
        @Override
        public void run() {
            checkForegroundApp();
        }
    };

    /**
     * On screen off it hides the overlay without recording anything and forgets both kinds of
     * unlock, so every locked app asks again next time. On screen on it rechecks at once only when
     * the keyguard is not restricting input. On user present, that is after the keyguard is
     * passed, it rechecks after 300 ms.
     */
    public class ScreenReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction() == Intent.ACTION_SCREEN_OFF) {
                Log.d("ACTION_SCREEN_OFF", "ACTION_SCREEN_OFF");
                hideLock(false);
                lastUnlockedPackage = "";
                unlockedPackages.clear();
            } else if (intent.getAction() == Intent.ACTION_SCREEN_ON) {
                Log.d("ACTION_SCREEN_ON", "ACTION_SCREEN_ON");
                KeyguardManager myKM = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
                if (!myKM.inKeyguardRestrictedInputMode()) {
                    handler.post(showLockRunnable);
                }
            } else if (intent.getAction() == Intent.ACTION_USER_PRESENT) {

                Log.d("ACTION_USER_PRESENT", "ACTION_USER_PRESENT");
                handler.postDelayed(showLockRunnable, 300);
            }
        }
    }

    /**
     * Re-applies the control layout after a rotation. Any orientation other than landscape gets
     * the portrait layout. viewsReady is checked because a configuration change can arrive before
     * initViews.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Log.d("tag", "config changed");
        super.onConfigurationChanged(newConfig);
        //Checks the orientation of the screen
        int orientation = newConfig.orientation;
        if (viewsReady) {
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                Log.d("tag", "Portrait");
                applyLandscapeLayout();
            } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                Log.d("tag", "Landscape");
                applyPortraitLayout();
            } else {
                applyPortraitLayout();
            }
        }
    }

    /**
     * Puts the title, PIN pad and pattern side by side with width 0, while applyPortraitLayout
     * stacks them with height 0. The params are changed in place, and setOrientation requests the
     * new layout.
     */
    void applyLandscapeLayout() {
        controlLayout.setOrientation(LinearLayout.HORIZONTAL);

        titleLayout.getLayoutParams().width = 0;
        titleLayout.getLayoutParams().height = LinearLayout.LayoutParams.WRAP_CONTENT;

        pinContainer.getLayoutParams().width = 0;
        pinContainer.getLayoutParams().height = LinearLayout.LayoutParams.MATCH_PARENT;

        patternContainer.getLayoutParams().width = 0;
        patternContainer.getLayoutParams().height = LinearLayout.LayoutParams.WRAP_CONTENT;
    }

    void applyPortraitLayout() {
        controlLayout.setOrientation(LinearLayout.VERTICAL);

        titleLayout.getLayoutParams().width = LinearLayout.LayoutParams.WRAP_CONTENT;
        titleLayout.getLayoutParams().height = 0;

        pinContainer.getLayoutParams().width = LinearLayout.LayoutParams.MATCH_PARENT;
        pinContainer.getLayoutParams().height = 0;

        patternContainer.getLayoutParams().width = LinearLayout.LayoutParams.WRAP_CONTENT;
        patternContainer.getLayoutParams().height = 0;
    }

    // Returns the current screen orientation as SCREEN_ORIENTATION_LANDSCAPE or SCREEN_ORIENTATION_PORTRAIT.
    private int getScreenOrientation() {
        int orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        int rotation = windowManager.getDefaultDisplay().getRotation();

        DisplayMetrics dm = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(dm);
        int actualWidth = dm.widthPixels;
        int actualHeight = dm.heightPixels;
        // True when the device's natural orientation is portrait.
        boolean swap = ((rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) && (actualHeight > actualWidth) ||
                ((rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) && (actualWidth > actualHeight)));

        // Example: a portrait-first phone at ROTATION_90 reports width 1920 and height 1080, so
        // swap is true and the result is landscape. A landscape-first tablet at ROTATION_0 with
        // width greater than height gives swap false, and it too is landscape.
        if (swap) {
            switch (rotation) {
                case Surface.ROTATION_0:
                case Surface.ROTATION_180:
                    break;
                case Surface.ROTATION_90:
                case Surface.ROTATION_270:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    break;
                default:
                    Log.e("Error", "Unknown screen orientation. Defaulting to portrait.");
                    break;
            }
        } else {
            switch (rotation) {
                case Surface.ROTATION_0:
                case Surface.ROTATION_180:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    break;
                case Surface.ROTATION_90:
                case Surface.ROTATION_270:
                    break;
                default:
                    Log.e("Error", "Unknown screen orientation. Defaulting to landscape.");
                    orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    break;
            }
        }
        return orientation;
    }

    /**
     * Uses the BT.601 luma weights on 0 to 255 channels, so darkness runs from 0 for white to 1
     * for black, and 0.5 or more counts as dark. Example: grey (128,128,128) has luma of about
     * 0.502 and darkness of about 0.498, so it is not dark.
     */
    public boolean isDarkColor(int color) {
        double darkness = 1 - ((0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255);
        return !(darkness < 0.5);
    }


    /**
     * The onFailure override counts a failed fingerprint as wrong-try type 1. onSuccess unlocks and
     * stores the unlock.
     */
    com.github.ajalt.reprint.core.AuthenticationListener fingerprintCallback = new com.github.ajalt.reprint.core.AuthenticationListener() {
        @Override
        public void onFailure(com.github.ajalt.reprint.core.AuthenticationFailureReason failureReason, boolean fatal, CharSequence errorMessage, int moduleTag, int errorCode) {
            // Every reported failure counts once, whether or not it is fatal.
            onWrongTry(1);
        }

        @Override
        public void onSuccess(int moduleTag) {

            hideLock(true);
        }
    };


    /**
     * Each press rewrites the whole field with setText, so onTextChanged checks the PIN after
     * every digit or deletion.
     */
    class PinPadListener implements View.OnClickListener, View.OnLongClickListener {

        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.view_lock_btn_pin_back) {
                if (pinEditText.getText().toString().length() >= 1) {
                    pinEditText.setText(pinEditText.getText().toString().substring(0, pinEditText.getText().toString().length() - 1));
                }
            } else {
                // The button's label is appended, so a shuffled pad types the digit shown on it.
                pinEditText.setText(pinEditText.getText() + ((TextView) v).getText().toString());
            }
        }

        @Override
        public boolean onLongClick(View v) {
            if (v.getId() == R.id.view_lock_btn_pin_back) {
                pinEditText.setText("");
            }
            // Returning false leaves the long press unconsumed.
            return false;
        }
    }

    /**
     * wrongTryCount is shared by all lock types: 1 is fingerprint, 2 is pattern, 3 is PIN. It is
     * reset on every hide and each time the threshold is reached. A wrongTries of 1 or less
     * fires on every wrong try.
     */
    void onWrongTry(int lockType) {
        // The count rises even when captureIntruder is off, and only hideLock or reaching the
        // threshold resets it.
        wrongTryCount++;
        Log.d(tag, "wrongTry: 1");
        if (lockState.captureIntruder == 1) {
            Log.d(tag, "wrongTry: 2");
            // Example: with wrongTries 3, the third wrong input of any type starts capture and the
            // count drops back to 0.
            if (wrongTryCount >= lockState.wrongTries) {
                Log.d(tag, "wrongTry: 3");
                wrongTryCount = 0;
                Intent capturePasswordIntent = new Intent(this, CameraService.class);
                capturePasswordIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                capturePasswordIntent.putExtra("Front_Request", true);
                capturePasswordIntent.putExtra("Quality_Mode", 30);
                // Kept when the locked package's label cannot be read.
                String appName = "App";
                try {
                    appName = (String) packageManager.getApplicationLabel(packageManager.getApplicationInfo(lockState.packageName, PackageManager.GET_META_DATA));
                } catch (Exception e) {

                }
                capturePasswordIntent.putExtra("app_name", appName);
                capturePasswordIntent.putExtra("lock", lockType);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                    String[] PERMISSIONS = {
                            Manifest.permission.CAMERA,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                    };
                    // On Android M and later, capture needs camera and storage permissions plus
                    // the overlay permission, and otherwise it returns quietly. The count has
                    // already been reset by then, so the next attempt starts from zero.
                    if (android.support.v4.content.ContextCompat.checkSelfPermission(this, PERMISSIONS[0]) != PackageManager.PERMISSION_GRANTED ||
                            android.support.v4.content.ContextCompat.checkSelfPermission(this, PERMISSIONS[1]) != PackageManager.PERMISSION_GRANTED) {
                        return;
                    }
                    if (!PermissionUtils.canDrawOverlays(this)) {
                        return;
                    }
                }
                startService(capturePasswordIntent);
            }
        }
    }

    /**
     * Shuffled in place when shufflePinPad is on, so the order persists between showings.
     */
    Integer[] digits = new Integer[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9};
}
