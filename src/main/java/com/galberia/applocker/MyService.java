/*
 * Runs as a long-lived foreground service that watches which app is in front and covers locked
 * apps with a full-screen overlay until the user enters a PIN, draws a pattern or passes a
 * fingerprint check. One polling task runs on the detector thread every pollInterval milliseconds.
 * It writes the front package into currentPackage and posts refreshRunnable to the main handler,
 * which calls onForegroundAppChanged. That method looks the package or activity up in
 * AppLockDatabase, merges global and per-app settings into lockInfo, and then either hides the
 * overlay or calls showLockScreen. PIN edits, pattern callbacks and fingerprint broadcasts all end
 * in removeLockView(true) on success or onWrongTry on failure, and onCreate must build the views
 * and window parameters before any of these paths run.
 */
package com.galberia.applocker;

import android.Manifest;
import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.graphics.Palette;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.galberia.applocker.constants.RecentsConstants;
import com.galberia.applocker.intruders.CameraService;
import com.galberia.applocker.pro.R;
import com.github.ajalt.reprint.core.Reprint;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.squareup.picasso.Picasso;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class MyService extends Service implements TextWatcher, View.OnClickListener, View.OnLongClickListener, MaterialLockView.PatternListener {
    /**
     * Set in onCreate and reset to null in onDestroy, so it is non-null only while the service is
     * alive.
     */
    public static MyService instance = null;
    private final IBinder binder = new LocalBinder();
    /**
     * mainHandler is bound to the looper of the thread that runs onCreate, so view work and
     * refreshRunnable run there. detectorHandler and fingerprintHandler each run on their own
     * HandlerThread, started in onCreate.
     */
    Handler mainHandler, detectorHandler, fingerprintHandler;
    PackageManager packageManager;
    WindowManager windowManager;
    /**
     * All three are built in createWindowParams. showLockScreen chooses one according to the API
     * level and whether overlay permission is granted.
     */
    WindowManager.LayoutParams legacyOverlayParams, alertOverlayParams, overlayParams;
    View lockView, crashView;
    LinearLayout patternLayout, pinLayout, titleLayout, controlLayout, mainView;
    ImageView appIconView, fingerprintIcon;
    TextView fingerprintText, titleView;
    MaterialLockView patternView;
    ImageButton switchButton;
    EditText pinInput;
    /**
     * foundAppInfo is the raw database hit and currentAppInfo is the record written back on
     * unlock. lockInfo is one reusable object, created in onCreate, that loadLockState overwrites
     * with the effective settings each time.
     */
    AppLockInfo foundAppInfo, currentAppInfo, lockInfo;
    GlobalSettings lockSettings;
    /**
     * Holds the package that was just unlocked. While the front app matches it,
     * onForegroundAppChanged returns early so the overlay does not reappear right after a
     * successful unlock. It is cleared when another app takes the front or when the screen turns
     * off.
     */
    String pendingPackage = "";
    /**
     * Packages unlocked while relockMinutes is negative. They stay unlocked until
     * ScreenStateReceiver clears the set on screen off.
     */
    Set<String> unlockedPackages = new LinkedHashSet<>();
    /**
     * Written by the polling tasks on the detector thread and read on the main thread by
     * onForegroundAppChanged and showLockScreen.
     */
    String currentPackage = "", currentActivity = "";
    Runnable hideRunnable;
    Intent homeIntent;
    ScreenStateReceiver screenReceiver;
    String logTag = getClass().getName();
    boolean running = true;
    /**
     * Delay in milliseconds between runs of the polling task, so 100 gives about ten checks a
     * second.
     */
    int pollInterval = 100;
    /**
     * Sent through LocalBroadcastManager by removeLockView and cancelFingerprint whenever the
     * overlay or the fingerprint prompt should close.
     */
    Intent closeIntent = new Intent("action_close");
    Context appContext;
    /**
     * The relaunch loop in startFingerprintAuth keeps reposting only while this is true.
     * cancelFingerprint clears it.
     */
    boolean fingerprintActive = false;
    /**
     * Set only at the end of createLockView. onConfigurationChanged checks it so an orientation
     * change arriving before inflation does not touch null layouts.
     */
    boolean viewsReady = false;
    private AdView adView;
    private Button[] pinButtons = new Button[10];
    /**
     * Guards adView, which showAdRunnable creates and hideAdRunnable pauses.
     */
    private final Object viewLock = new Object();
    /**
     * Receives the fingerprint result under the local action that onCreate registers. The boolean
     * extra "result" picks between unlocking and counting a wrong try.
     */
    private final BroadcastReceiver fingerprintReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent.getAction().equals("com.galberia.applocker.pro.fp_bc")) {
                // Results are ignored while the overlay is off screen, so a late broadcast cannot
                // unlock or count against an app that is no longer covered.
                if (lockView.isShown()) {
                    boolean res = intent.getBooleanExtra("result", false);
                    if (res) {
                        // Success unlocks only while the main lock panel is visible, which means
                        // not while the fake crash screen is showing. A failure counts as
                        // wrong-try type 1.
                        if (mainView.getVisibility() == View.VISIBLE)
                            removeLockView(true);
                    } else
                        onWrongTry(1);
                }
            }
        }
    };
    /**
     * Both threads are started in onCreate and their loopers are quit in onDestroy.
     */
    HandlerThread detectorThread, fingerprintThread;
    /**
     * On its first run, finds the AdView inside mainView and attaches a listener. A network-error
     * failure hides the view and a successful load shows it. Every run resumes the view and
     * requests a fresh ad, all under viewLock.
     */
    Runnable showAdRunnable = new Runnable() {

        @Override
        public void run() {
            synchronized (viewLock) {
                if (adView == null) {
                    adView = mainView.findViewById(R.id.adView);
                    adView.setAdListener(new AdListener() {
                        @Override
                        public void onAdFailedToLoad(int i) {
                            super.onAdFailedToLoad(i);
                            if (i == AdRequest.ERROR_CODE_NETWORK_ERROR) {
                                adView.setVisibility(View.GONE);
                            }
                        }

                        @Override
                        public void onAdLoaded() {
                            super.onAdLoaded();
                            adView.setVisibility(View.VISIBLE);

                        }
                    });
                }
                adView.resume();
                AdRequest adRequest = new AdRequest.Builder()
                        .build();
                adView.loadAd(adRequest);
            }

        }
    };
    /**
     * Pauses the ad if one was ever created. It is posted whenever the overlay is removed or the
     * fake crash screen replaces the main panel.
     */
    Runnable hideAdRunnable = new Runnable() {

        @Override
        public void run() {
            synchronized (viewLock) {
                if (adView != null) {
                    adView.pause();
                }
            }
        }
    };
    /**
     * When shufflePinPad is on, this array is shuffled in place. Arrays.asList is backed by the
     * same array, so shuffling the list reorders randomInts itself, and button i then shows
     * randomInts[i].
     */
    Integer[] randomInts = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9};
    /**
     * Built in onCreate with an AppIconRequestHandler, so it can load the icon URIs that
     * showLockScreen requests.
     */
    private Picasso picasso;

    /**
     * Fills lockInfo with the effective settings. When customEnabled is 0, PIN, pattern, lock
     * types, relock time and fingerprint options come from globalSettings, and fakeCrash is forced
     * to 0. Any other value takes them all from the app record. packageName and unlockTime always
     * come from the app record.
     */
    void loadLockState(AppLockInfo globalAppInfo, GlobalSettings globalSettings) {
        //Load common data
        if (globalAppInfo.customEnabled == 0) {
            //Global Settings
            lockInfo.packageName = globalAppInfo.packageName;
            lockInfo.pin = globalSettings.pin;
            lockInfo.pattern = globalSettings.pattern;
            lockInfo.lockType = globalSettings.lockType;
            lockInfo.altLockType = globalSettings.altLockType;
            lockInfo.relockMinutes = globalSettings.relockMinutes;
            lockInfo.unlockTime = globalAppInfo.unlockTime;
            lockInfo.fakeCrash = 0;
            lockInfo.customEnabled = 0;
            lockInfo.fingerprint = globalSettings.fingerprint;
            lockInfo.onlyFingerprint = globalSettings.onlyFingerprint;
        } else {
            //Per App Settings
            lockInfo.packageName = globalAppInfo.packageName;
            lockInfo.pin = globalAppInfo.pin;
            lockInfo.pattern = globalAppInfo.pattern;
            lockInfo.lockType = globalAppInfo.lockType;
            lockInfo.altLockType = globalAppInfo.altLockType;
            lockInfo.relockMinutes = globalAppInfo.relockMinutes;
            lockInfo.unlockTime = globalAppInfo.unlockTime;
            lockInfo.fakeCrash = globalAppInfo.fakeCrash;
            lockInfo.customEnabled = 1;
            lockInfo.fingerprint = globalAppInfo.fingerprint;
            lockInfo.onlyFingerprint = globalAppInfo.onlyFingerprint;

        }
        //Load Special data
        lockInfo.stealthMode = globalSettings.stealthMode;
        lockInfo.shufflePinPad = globalSettings.shufflePinPad;
        lockInfo.captureIntruder = globalSettings.captureIntruder;
        lockInfo.wrongTries = globalSettings.wrongTries;
    }

    /**
     * Runs on the main thread through refreshRunnable. It shares the instance monitor with
     * showLockScreen and removeLockView, so lock decisions and overlay changes do not interleave.
     * Nothing is decided while this service's own package is in front.
     */
    synchronized void onForegroundAppChanged(){
        if (!currentPackage.equalsIgnoreCase(getPackageName())) {
            // Both recents activity prefixes collapse to one key, so a single database row stored
            // under that key covers the recents screen.
            if (currentActivity.startsWith("com.android.systemui.recents.") || currentActivity.startsWith("com.android.systemui.recent.")) {
                //recents view
                currentActivity = RecentsConstants.recentsPkgKey;
            }

            // The package name is looked up first. The activity name is only tried when the
            // package has no row.
            foundAppInfo = AppLockDatabase.getInstance(appContext).getApp(currentPackage);
            if (foundAppInfo == null) {

                //check activity
                foundAppInfo = AppLockDatabase.getInstance(appContext).getApp(currentActivity);
                if (foundAppInfo == null) {
                    // For an unlisted app, the pending unlock is forgotten and the overlay is
                    // hidden after 200 ms. showLockScreen removes hideRunnable, so switching
                    // quickly back to a locked app cancels the hide.
                    pendingPackage = currentPackage;
                    if (lockView.isShown())
                        mainHandler.postDelayed(hideRunnable, 200);


                } else {
                    //app found on activity check

                    lockSettings = AppLockDatabase.getInstance(appContext).getGlobalSettings();
                    // Since && binds tighter than ||, this returns early either when locking is
                    // globally off and the app is not this service's own package, or, regardless
                    // of appEnabled, when the app was just unlocked. pendingPackage is cleared
                    // only if the front package differs from the record's package.
                    if (lockSettings.appEnabled == 0 && !foundAppInfo.packageName.equalsIgnoreCase(getPackageName())
                            || (foundAppInfo.packageName.equalsIgnoreCase(pendingPackage))) {
                        Log.d(logTag, "onAccessibilityEvent: return from 1");
                        if (!currentPackage.equalsIgnoreCase(foundAppInfo.packageName))
                            pendingPackage = "";
                        return;
                    }
                    currentAppInfo = foundAppInfo;
                    loadLockState(currentAppInfo, lockSettings);
                    // The app counts as still unlocked when it is in the session set with a
                    // negative relock time, or when it has a stored unlockTime within
                    // relockMinutes*60 seconds. For example, unlockTime 1000 and relockMinutes 5
                    // keep it open until the clock passes 1300.
                    if ((unlockedPackages.contains(lockInfo.packageName) && lockInfo.relockMinutes < 0) ||
                            (lockInfo.unlockTime + lockInfo.relockMinutes * 60 > currentTimeSeconds() && lockInfo.unlockTime > 0)) {

                        Log.d(logTag, "onAccessibilityEvent: return from 2");
                        removeLockView(false);
                        pendingPackage = "";
                        return;
                    }
                    pendingPackage = "";
                    showLockScreen(true);

                }
            } else {
                //app found on current package check
                lockSettings = AppLockDatabase.getInstance(appContext).getGlobalSettings();
                if (lockSettings.appEnabled == 0 && !foundAppInfo.packageName.equalsIgnoreCase(getPackageName())
                        || (foundAppInfo.packageName.equalsIgnoreCase(pendingPackage))) {
                    Log.d(logTag, "onAccessibilityEvent: return from 1");
                    if (!currentPackage.equalsIgnoreCase(foundAppInfo.packageName))
                        pendingPackage = "";
                    return;
                }
                currentAppInfo = foundAppInfo;
                loadLockState(currentAppInfo, lockSettings);
                if ((unlockedPackages.contains(lockInfo.packageName) && lockInfo.relockMinutes < 0) ||
                        (lockInfo.unlockTime + lockInfo.relockMinutes * 60 > currentTimeSeconds() && lockInfo.unlockTime > 0)) {

                    Log.d(logTag, "onAccessibilityEvent: return from 2");
                    removeLockView(false);
                    pendingPackage = "";
                    return;
                }
                pendingPackage = "";
                showLockScreen(true);

            }

        }
    }
    /**
     * Clearing the text fires onTextChanged again, so this is also the point where a wrong PIN
     * attempt restarts.
     */
    void resetPinInput() {
        titleView.setVisibility(View.VISIBLE);
        pinInput.setText("");
    }

    /**
     * checkIntruder set to true lets the fake crash screen appear. A long press on the crash OK
     * button calls this with false to bring up the real lock.
     */
    synchronized void showLockScreen(boolean checkIntruder) {
        // On O and later, a locked package whose name contains "settings", shown while the front
        // activity name contains "overlay", sends the user to the home screen instead of adding
        // the overlay.
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) && this.lockInfo.packageName.toLowerCase().contains("settings") && currentActivity.toLowerCase().contains("overlay")) {
            try {
                startActivity(homeIntent);
            } catch (Exception ignored) {
            }
        } else {
            Log.d(logTag, "showLockScreen: ");
            // Cancels any delayed hide queued by onForegroundAppChanged, so it cannot remove the
            // overlay that is about to be shown.
            mainHandler.removeCallbacks(hideRunnable);
            resetPinInput();
            // Layout orientation is applied before showing because the overlay may last have been
            // laid out for the other orientation.
            if (getScreenOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                setLandscapeLayout();
            } else {
                setPortraitLayout();
            }
            // In fake crash mode the real lock panel is hidden, its ad paused and the crash view
            // shown. The rest of the setup is skipped until a long press calls this again with
            // false.
            if (lockInfo.fakeCrash == 1 && checkIntruder) {
                if (mainView.getVisibility() == View.VISIBLE) {
                    mainView.setVisibility(View.GONE);
                    mainHandler.post(hideAdRunnable);
                }
                if (crashView.getVisibility() != View.VISIBLE) {
                    crashView.setVisibility(View.VISIBLE);

                }
            } else {
                if ("pro".equals("free"))
                    mainHandler.post(showAdRunnable);
                // Lock type 2 is the pattern and 3 is the PIN, matching the layout tags in
                // createLockView. Any other value leaves both layouts as they were.
                if (lockInfo.lockType == 2) {
                    titleView.setText(getResources().getString(R.string.drawPattern));
                    patternLayout.setVisibility(View.VISIBLE);
                    pinLayout.setVisibility(View.GONE);
                } else if (lockInfo.lockType == 3) {
                    titleView.setText(getResources().getString(R.string.enterPinCode));
                    patternLayout.setVisibility(View.GONE);
                    pinLayout.setVisibility(View.VISIBLE);
                }
                // The switch button appears only when an alternative lock type is set. Its icon
                // shows the type the button switches to.
                if (lockInfo.altLockType <= 0) {
                    switchButton.setVisibility(View.GONE);
                } else
                    switchButton.setVisibility(View.VISIBLE);
                if (lockInfo.altLockType == 3) {
                    switchButton.setImageResource(R.drawable.pin);

                } else if (lockInfo.altLockType == 2) {
                    switchButton.setImageResource(R.drawable.pattern);
                }

                if (crashView.getVisibility() == View.VISIBLE) {
                    crashView.setVisibility(View.GONE);
                }
                if (mainView.getVisibility() != View.VISIBLE) {

                    mainView.setVisibility(View.VISIBLE);
                } else
                    resetPinInput();
                // Fingerprint is offered only when enabled, not on the recents key, and when
                // Reprint reports an enrolled finger. With onlyFingerprint set, every other input
                // and the title are hidden.
                if (lockInfo.fingerprint == 1 && !lockInfo.packageName.contains(RecentsConstants.recentsPkgKey) && Reprint.hasFingerprintRegistered()) {
                    if (lockInfo.onlyFingerprint == 1) {
                        patternLayout.setVisibility(View.GONE);
                        pinLayout.setVisibility(View.GONE);
                        switchButton.setVisibility(View.GONE);
                        titleView.setVisibility(View.GONE);
                    }
                    startFingerprintAuth();
                    fingerprintIcon.setVisibility(View.VISIBLE);
                    fingerprintText.setVisibility(View.VISIBLE);
                } else {
                    fingerprintIcon.setVisibility(View.GONE);
                    fingerprintText.setVisibility(View.GONE);
                }

                if (lockInfo.stealthMode == 1) {
                    patternView.setInStealthMode(true);
                } else {
                    patternView.setInStealthMode(false);
                }
                // Each button's label is set from the shuffled array. PinPadListener appends the
                // label text, so a shuffled pad still types the digit the user sees.
                if (lockInfo.shufflePinPad == 1) {

                    Collections.shuffle(Arrays.asList(randomInts));
                    for (int i = 0; i < 10; i++) {
                        pinButtons[i].setText("" + randomInts[i]);
                    }

                } else {
                    for (int i = 0; i < 10; i++) {
                        pinButtons[i].setText("" + i);
                    }
                }
            }
            // The overlay is added only if it is not already on screen. With overlay permission it
            // uses TYPE_APPLICATION_OVERLAY on O and later, and TYPE_SYSTEM_ALERT before that.
            // Without the permission it falls back to TYPE_TOAST below O and adds nothing on O and
            // later. Failures are reported to Crashlytics.
            try {
                if (!lockView.isShown()) {
                    if (PermissionUtils.canDrawOverlays(this)) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                            windowManager.addView(lockView, overlayParams);
                        else
                            windowManager.addView(lockView, legacyOverlayParams);
                    } else {
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
                            windowManager.addView(lockView, alertOverlayParams);
                    }

                }
            } catch (Exception e) {
                Crashlytics.logException(e);
                e.printStackTrace();
            }
            // Builds the background from the front app's icon. Any exception in this block leaves
            // the previous background in place.
            try {
                Drawable icon = packageManager.getApplicationIcon(currentPackage);
                Bitmap bitmap;
                try {
                    // Icons that are not a BitmapDrawable fail this cast. On O and later
                    // AppIconLoader renders them to a bitmap instead, while older versions keep
                    // null.
                    bitmap = ((BitmapDrawable) icon).getBitmap();
                } catch (ClassCastException e) {
                    bitmap = null;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                        bitmap = AppIconLoader.loadIconBitmap(packageManager, currentPackage);
                }
                // Palette returns 0x111111 when it finds no dominant colour. The HSV value is
                // raised by 1.4 for dark colours and cut to 0.6 for light ones, so a dark colour
                // with value 0.5 becomes 0.7. The gradient then runs from that shifted colour at
                // the top left to the original.
                int color = Palette.from(bitmap).generate().getDominantColor(0x111111);
                float[] colorHSV = new float[3];
                Color.colorToHSV(color, colorHSV);
                //smartBackgroundLogic
                if (isDarkColor(color))
                    colorHSV[2] *= 1.4f;
                else
                    colorHSV[2] *= 0.6f;
                int newColor = Color.HSVToColor(colorHSV);
                GradientDrawable gdBg = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{newColor, color});
                gdBg.setGradientType(GradientDrawable.LINEAR_GRADIENT);
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    mainView.setBackgroundDrawable(gdBg);
                } else {
                    mainView.setBackground(gdBg);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                // The icon is loaded for lockInfo.packageName through the custom request handler.
                // On error the white lock mipmap is shown.
                picasso.load(AppIconRequestHandler.buildAppIconUri(lockInfo.packageName)).error(R.mipmap.white_lock).into(appIconView);
            } catch (Exception ignored) {
            }
        }

    }

    /**
     * On the fingerprint thread, launches FingerprintActivity and reposts itself every 300 ms for
     * as long as the activity is not active and fingerprintActive stays true. The loop ends once
     * the activity reports itself active or cancelFingerprint clears the flag and the queue.
     */
    void startFingerprintAuth() {
        fingerprintActive = true;
        Log.d(logTag, "Do FingerprintAuthenticate: ");
        fingerprintHandler.post(new Runnable() {
            @Override
            public void run() {
                Log.d(logTag, "Is Created " + FingerprintActivity.isActive + " FPauth " + fingerprintActive);
                Intent intent = new Intent(getApplicationContext(), FingerprintActivity.class);
                // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a service context.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                if (!FingerprintActivity.isActive && fingerprintActive) {
                    startActivity(intent);
                    fingerprintHandler.postDelayed(this, 300);
                }
            }
        });
    }

    /**
     * Opens the launcher. It is used by the crash OK button and by the settings-overlay branch of
     * showLockScreen.
     */
    void createHomeIntent() {
        homeIntent = new Intent(Intent.ACTION_MAIN);
        homeIntent.addCategory(Intent.CATEGORY_HOME);
        homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    /**
     * Inflates the overlay with no parent because the view is later attached directly to
     * WindowManager. It caches every child the lock paths use and wires the listeners. viewsReady
     * is set last.
     */
    void createLockView() {

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        lockView = inflater.inflate(R.layout.view_lock_pro_2, null);

        crashView = lockView.findViewById(R.id.crash_view);
        crashView.findViewById(R.id.view_crash_btn_ok).setOnClickListener(this);

        // layouts are tagged with their lock type: 2 = pattern, 3 = pin
        patternLayout = lockView.findViewWithTag(Integer.toString(2));
        pinLayout = lockView.findViewWithTag(Integer.toString(3));

        titleLayout = lockView.findViewById(R.id.view_title);
        controlLayout = lockView.findViewById(R.id.view_control);

        appIconView = lockView.findViewById(R.id.iv_app_icon);
        fingerprintIcon = lockView.findViewById(R.id.iv_fp);
        fingerprintText = lockView.findViewById(R.id.tv_fp);

        switchButton = lockView.findViewById(R.id.view_lock_btn_other);
        switchButton.setOnClickListener(this);

        pinInput = lockView.findViewById(R.id.view_lock_et_pin);
        pinInput.addTextChangedListener(this);
        patternView = lockView.findViewById(R.id.view_lock_pattern);
        patternView.setOnPatternListener(this);
        titleView = lockView.findViewById(R.id.tv_title);
        PinPadListener clickListener = new PinPadListener();
        pinButtons[0] = lockView.findViewById(R.id.view_lock_btn_0);
        pinButtons[0].setOnClickListener(clickListener);
        pinButtons[1] = lockView.findViewById(R.id.view_lock_btn_1);
        pinButtons[1].setOnClickListener(clickListener);
        pinButtons[2] = lockView.findViewById(R.id.view_lock_btn_2);
        pinButtons[2].setOnClickListener(clickListener);
        pinButtons[3] = lockView.findViewById(R.id.view_lock_btn_3);
        pinButtons[3].setOnClickListener(clickListener);
        pinButtons[4] = lockView.findViewById(R.id.view_lock_btn_4);
        pinButtons[4].setOnClickListener(clickListener);
        pinButtons[5] = lockView.findViewById(R.id.view_lock_btn_5);
        pinButtons[5].setOnClickListener(clickListener);
        pinButtons[6] = lockView.findViewById(R.id.view_lock_btn_6);
        pinButtons[6].setOnClickListener(clickListener);
        pinButtons[7] = lockView.findViewById(R.id.view_lock_btn_7);
        pinButtons[7].setOnClickListener(clickListener);
        pinButtons[8] = lockView.findViewById(R.id.view_lock_btn_8);
        pinButtons[8].setOnClickListener(clickListener);
        pinButtons[9] = lockView.findViewById(R.id.view_lock_btn_9);
        pinButtons[9].setOnClickListener(clickListener);
        lockView.findViewById(R.id.view_lock_btn_pin_back).setOnClickListener(clickListener);
        // A long press on the back button clears the whole PIN through PinPadListener.
        lockView.findViewById(R.id.view_lock_btn_pin_back).setOnLongClickListener(clickListener);
        // A long press on the crash OK button reveals the real lock, while a short press goes
        // home.
        crashView.findViewById(R.id.view_crash_btn_ok).setOnLongClickListener(this);

        mainView = lockView.findViewById(R.id.main_view);

        viewsReady = true;
    }

    /**
     * FLAG_NOT_FOCUSABLE keeps the overlay from taking key focus. The PIN therefore arrives only
     * through the on-screen pad buttons.
     */
    void createWindowParams() {
        windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        int params = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        legacyOverlayParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.TYPE_SYSTEM_ALERT, params, PixelFormat.TRANSLUCENT);

        alertOverlayParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.TYPE_TOAST, params, PixelFormat.TRANSLUCENT);
        overlayParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, params, PixelFormat.TRANSLUCENT);
    }

    /**
     * A short press on the crash OK button goes home, but only while the crash view is visible.
     * The switch button swaps the PIN and pattern layouts, then updates its icon and the title to
     * offer the other method.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.view_crash_btn_ok) {
            if (crashView.getVisibility() == View.VISIBLE) {
                startActivity(homeIntent);
            }
        } else if (v.getId() == R.id.view_lock_btn_other) {

            if (pinLayout.getVisibility() == View.VISIBLE) {
                pinLayout.setVisibility(View.GONE);
                patternLayout.setVisibility(View.VISIBLE);
                switchButton.setImageResource(R.drawable.pin);
                titleView.setText(getResources().getString(R.string.drawPattern));
            } else if (patternLayout.getVisibility() == View.VISIBLE) {
                pinLayout.setVisibility(View.VISIBLE);
                patternLayout.setVisibility(View.GONE);
                switchButton.setImageResource(R.drawable.pattern);
                titleView.setText(getResources().getString(R.string.enterPinCode));
            }
            resetPinInput();
        }
    }

    @Override
    public boolean onLongClick(View v) {
        if (v.getId() == R.id.view_crash_btn_ok) {
            showLockScreen(false);
        }
        // Returning false leaves the long press unconsumed.
        return false;
    }

    /**
     * Resets the wrong-try count, stops the fingerprint loop and removes the window if it is
     * shown. On success it records the unlock: a negative relockMinutes adds a session unlock and
     * zeroes unlockTime, while any other value stores the current time and saves it to the
     * database. This service's own package is never recorded.
     */
    synchronized void removeLockView(boolean onSuccess) {
        wrongTries = 0;
        Log.d("removeView", "removeView");
        cancelFingerprint(true);
        if (lockView.isShown()) {
            windowManager.removeView(lockView);
            LocalBroadcastManager.getInstance(this).sendBroadcast(closeIntent);
            mainHandler.post(hideAdRunnable);
        }
        if (onSuccess && currentAppInfo !=null && lockInfo !=null) {
            // Marks the app as just unlocked, so the next refresh for the same package does not
            // relock it.
            pendingPackage = lockInfo.packageName;
            if (!lockInfo.packageName.equalsIgnoreCase(getPackageName())) {
                if (lockInfo.relockMinutes < 0) {
                    unlockedPackages.add(lockInfo.packageName);
                    currentAppInfo.unlockTime = 0;
                    lockInfo.unlockTime = 0;
                } else {
                    unlockedPackages.remove(lockInfo.packageName);
                    currentAppInfo.unlockTime = currentTimeSeconds();
                    lockInfo.unlockTime = currentTimeSeconds();
                }
                AppLockDatabase.getInstance(appContext).updateAppSettings(currentAppInfo);
            }
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    /**
     * An exact, case-insensitive match unlocks at once. From four characters on, text that is not
     * a prefix of the PIN counts as wrong. With PIN "123456", typing "1234" continues but "1235"
     * fails. The setText("") call re-enters this method with empty text.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (lockInfo.pin.equalsIgnoreCase(s.toString())) {

            removeLockView(true);
        } else if (s.toString().length() >= 4) {
            if (!lockInfo.pin.startsWith(s.toString())) {
                titleView.setText(getResources().getString(R.string.pinError));
                pinInput.setText("");
                onWrongTry(3);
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
    public void onPatternProgress(List<MaterialLockView.PatternCell> pattern, String simplePattern) {

    }

    /**
     * The pattern is compared as its string form, and the drawing is cleared whether it matched or
     * not.
     */
    @Override
    public void onPatternDetected(List<MaterialLockView.PatternCell> pattern, String simplePattern) {
        if (lockInfo.pattern.equalsIgnoreCase(simplePattern)) {

            removeLockView(true);
        } else {

            titleView.setText(getResources().getString(R.string.patternError2));

            onWrongTry(2);
        }
        patternView.clearPattern();
    }

    /**
     * Counts consecutive failures for the current lock. It is reset by removeLockView and whenever
     * a capture is triggered.
     */
    int wrongTries = 0;

    /**
     * lockType records where the failure came from: 1 fingerprint, 2 pattern, 3 PIN. When capture
     * is on and the count reaches lockInfo.wrongTries, it starts CameraService with the app label,
     * falling back to "App". With a threshold of 3, the third failure triggers it and the count
     * returns to 0.
     */
    void onWrongTry(int lockType) {
        wrongTries++;
        Log.d(logTag, "wrongTry: 1");
        if (lockInfo.captureIntruder == 1) {
            Log.d(logTag, "wrongTry: 2");
            if (wrongTries >= lockInfo.wrongTries) {
                Log.d(logTag, "wrongTry: 3");
                wrongTries = 0;
                Intent intent = new Intent(this, CameraService.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("Front_Request", true);
                intent.putExtra("Quality_Mode", 30);
                String appName = "App";
                try {
                    ApplicationInfo info = packageManager.getApplicationInfo(lockInfo.packageName, PackageManager.GET_META_DATA);
                    appName = (String) packageManager.getApplicationLabel(info);
                } catch (Exception e) {
                }
                intent.putExtra("app_name", appName);
                intent.putExtra("lock", lockType);

                // On M and later the service starts only when camera, storage and overlay
                // permissions are all granted. Otherwise the attempt is dropped, although the
                // count has already been reset.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    String permissions[] = {Manifest.permission.CAMERA,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE};
                    if (ContextCompat.checkSelfPermission(this, permissions[0])
                            == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this,
                            permissions[1])
                            == PackageManager.PERMISSION_GRANTED
                            && PermissionUtils.canDrawOverlays(this)) {
                        startService(intent);
                    }
                } else
                    startService(intent);
            }
        }
    }


    /**
     * Removes the overlay, unregisters both receivers, drops queued work and quits both looper
     * threads, then leaves the foreground state and clears instance before destroying the ad.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        removeLockView(false);
        if (screenReceiver != null) {
            unregisterReceiver(screenReceiver);
        }
        if (fingerprintReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(fingerprintReceiver);
        }
        running = false;
        detectorHandler.removeCallbacksAndMessages(null);
        detectorHandler.getLooper().quit();
        detectorThread.quit();
        fingerprintHandler.removeCallbacksAndMessages(null);
        fingerprintHandler.getLooper().quit();
        fingerprintThread.quit();
        stopService(new Intent(this, ForegroundService.class));
        stopForeground(true);
        instance = null;
        if (adView != null) {
            adView.destroy();
            adView = null;
        }
    }

    /**
     * Seconds since the epoch, the unit of unlockTime and of relockMinutes*60.
     */
    long currentTimeSeconds() {
        return (System.currentTimeMillis() / 1000L);
    }

    /**
     * Creates the notification channel, which is required on O and later, and promotes the service
     * using the same notification id as the compat path.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    private void startOreoForeground() {
        String channelId = "com.galberia.applocker.proNotificationChannel";
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        nm.createNotificationChannel(new NotificationChannel(channelId, "AppLock", NotificationManager.IMPORTANCE_MAX));
        RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.notification);
        Notification.Builder builder = new Notification.Builder(this, channelId);
        builder.setSmallIcon(R.drawable.ic_notification);
        builder.setContentTitle("AppLocker");
        builder.setContentText("Working!");
        builder.setCustomContentView(contentView);

        startForeground(1929, builder.build());
    }

    void startCompatForeground() {
        RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.notification);
        startForeground(1929, new NotificationCompat.Builder(this).setContent(contentView)
                .setSmallIcon(R.drawable.ic_notification).setContentTitle("AppLocker")
                .setContentText("Working!").build());
    }

    /**
     * Goes into the foreground first. Below N it tries ForegroundService and falls back to its own
     * notification if that cannot start. It then builds views, window parameters and receivers,
     * starts both threads and posts one polling task.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                startOreoForeground();
            } else
                startCompatForeground();
        } else {
            try {
                ComponentName name = startService(new Intent(this, ForegroundService.class));
                if (name == null) {
                    throw new RuntimeException("Couldn't find " + ForegroundService.class.getSimpleName());
                }
            } catch (Exception e) {
                startCompatForeground();
                Crashlytics.logException(e);
            }
        }
        Log.d(logTag, "onCreate");
        appContext = this;
        Reprint.initialize(this);
        Picasso.Builder builder = new Picasso.Builder(this);
        builder.addRequestHandler(new AppIconRequestHandler(this));
        picasso = builder.build();

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.galberia.applocker.pro.fp_bc");
        LocalBroadcastManager.getInstance(this).registerReceiver(fingerprintReceiver, filter);

        mainHandler = new Handler();
        lockInfo = new AppLockInfo();
        packageManager = getPackageManager();
        hideRunnable = new Runnable() {
            @Override
            public void run() {
                removeLockView(false);
            }
        };
        createLockView();
        createWindowParams();
        createHomeIntent();


        screenReceiver = new ScreenStateReceiver();
        IntentFilter filter_2 = new IntentFilter();
        filter_2.addAction(Intent.ACTION_SCREEN_ON);
        filter_2.addAction(Intent.ACTION_SCREEN_OFF);
        filter_2.addAction(Intent.ACTION_USER_PRESENT);
        registerReceiver(screenReceiver, filter_2);
        detectorThread = new HandlerThread("DetectorThread");
        detectorThread.start();
        detectorHandler = new Handler(detectorThread.getLooper());
        fingerprintThread = new HandlerThread("FPThread");
        fingerprintThread.start();
        fingerprintHandler = new Handler(fingerprintThread.getLooper());

        // This checks only that a usage-access settings screen exists, not that access was
        // granted. Without such a screen the process list is polled instead, and before Lollipop
        // the task list.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS).resolveActivity(packageManager) != null)
                detectorHandler.post(new UsagePollingTask());
            else
                detectorHandler.post(new ProcessPollingTask());
        } else
            detectorHandler.post(new TaskPollingThread());

        // When the accessibility service is enabled, this service stops itself and onDestroy runs
        // the teardown.
        if (PermissionUtils.isAccessibilityServiceEnabled(MyService.this)) {
            stopForeground(true);
            stopSelf();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        Log.d(logTag, "onStartCommand");
        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        Log.d("tag", "config changed");
        super.onConfigurationChanged(newConfig);

        int newOrientation = newConfig.orientation;
        // viewsReady protects against a configuration change arriving before createLockView. Any
        // orientation other than landscape falls back to the portrait layout.
        if (viewsReady) {
            if (newOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                Log.d("tag", "Portrait");
                setLandscapeLayout();

            } else if (newOrientation == Configuration.ORIENTATION_PORTRAIT) {
                Log.d("tag", "Landscape");
                setPortraitLayout();

            } else {
                setPortraitLayout();
            }
        }

    }

    /**
     * Puts the title, PIN and pattern areas side by side. A zero width along the row's axis means
     * their share of the row comes from layout weights.
     */
    void setLandscapeLayout() {
        controlLayout.setOrientation(LinearLayout.HORIZONTAL);
        titleLayout.getLayoutParams().width = 0;
        titleLayout.getLayoutParams().height = LinearLayout.LayoutParams.WRAP_CONTENT;
        pinLayout.getLayoutParams().width = 0;
        pinLayout.getLayoutParams().height = LinearLayout.LayoutParams.MATCH_PARENT;

        patternLayout.getLayoutParams().width = 0;
        patternLayout.getLayoutParams().height = LinearLayout.LayoutParams.WRAP_CONTENT;

    }

    /**
     * Stacks the areas vertically. A height of zero along the column's axis means each area's
     * share comes from layout weights.
     */
    void setPortraitLayout() {
        controlLayout.setOrientation(LinearLayout.VERTICAL);
        titleLayout.getLayoutParams().width = LinearLayout.LayoutParams.WRAP_CONTENT;
        titleLayout.getLayoutParams().height = 0;
        pinLayout.getLayoutParams().width = LinearLayout.LayoutParams.MATCH_PARENT;
        pinLayout.getLayoutParams().height = 0;

        patternLayout.getLayoutParams().width = LinearLayout.LayoutParams.WRAP_CONTENT;
        patternLayout.getLayoutParams().height = 0;

    }

    /**
     * Infers the device's natural orientation from the rotation and the pixel dimensions, then
     * maps the rotation to portrait or landscape. A phone at ROTATION_90 reporting 1920x1080 has
     * width greater than height, so it takes the natural-portrait branch and gives landscape.
     */
    private int getScreenOrientation() {
        int rotation = windowManager.getDefaultDisplay().getRotation();
        DisplayMetrics dm = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(dm);
        int width = dm.widthPixels;
        int height = dm.heightPixels;
        int orientation;
        // if the device's natural orientation is portrait:
        if ((rotation == Surface.ROTATION_0
                || rotation == Surface.ROTATION_180) && height > width ||
                (rotation == Surface.ROTATION_90
                        || rotation == Surface.ROTATION_270) && width > height) {
            switch (rotation) {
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
                    orientation =
                            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    break;
            }
            // if the device's natural orientation is landscape or if the device
            // is square:
        } else {
            switch (rotation) {
                case Surface.ROTATION_0:
                    orientation =
                            ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    break;
                case Surface.ROTATION_90:
                    orientation =
                            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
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
                    orientation =
                            ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    break;
            }
        }
        return orientation;
    }

    /**
     * Computes darkness as one minus the weighted luminance. Pure red gives 1 - 0.299 = 0.701,
     * which is dark, and grey 128 gives about 0.498, which is light.
     */
    public boolean isDarkColor(int color) {
        double darkness = 1 - (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
        if (darkness < 0.5) {
            return false; // It's a light color
        }
        return true; // It's a dark color
    }

    /**
     * Clears the flag and every queued fingerprint relaunch. Broadcasting closeIntent is optional
     * so callers can cancel without closing receivers.
     */
    void cancelFingerprint(boolean sendBroadcast) {
        fingerprintActive = false;
        fingerprintHandler.removeCallbacksAndMessages(null);

        if (sendBroadcast) {
            LocalBroadcastManager.getInstance(this).sendBroadcast(closeIntent);
        }

    }

    /**
     * Digit buttons append their own visible label, so shuffled labels still type the shown digit.
     * Back deletes the last character and does nothing when the text is empty.
     */
    class PinPadListener implements View.OnClickListener, View.OnLongClickListener {


        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.view_lock_btn_pin_back) {
                if (pinInput.getText().toString().length() >= 1)
                    pinInput.setText(pinInput.getText().toString().substring(0, pinInput.getText().toString().length() - 1));
            } else {
                pinInput.setText(pinInput.getText() + ((TextView) v).getText().toString());
            }
        }

        @Override
        public boolean onLongClick(View v) {
            if (v.getId() == R.id.view_lock_btn_pin_back) {
                pinInput.setText("");
            }
            return false;
        }
    }

    /**
     * Reads the hidden processState field by reflection. It takes the first foreground process
     * with an unknown reason code whose state equals 2 and uses the first entry of its package
     * list. A change is reported only when the package differs from the last one seen.
     */
    class ProcessPollingTask implements Runnable {
        String currentPackage = "", lastPackage = "";
        ActivityManager activityManager = (ActivityManager) MyService.this.appContext.getSystemService(Context.ACTIVITY_SERVICE);

        @Override
        public void run() {
            List<ActivityManager.RunningAppProcessInfo> appProcessList;
            ActivityManager.RunningAppProcessInfo fgProcessInfo = null;
            Field field = null;
            try {
                field = ActivityManager.RunningAppProcessInfo.class.getDeclaredField("processState");
            } catch (Exception e) {
            }
            appProcessList = activityManager.getRunningAppProcesses();
            if (appProcessList != null)
                for (ActivityManager.RunningAppProcessInfo pInfo : appProcessList) {
                    if (pInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND && pInfo.importanceReasonCode == ActivityManager.RunningAppProcessInfo.REASON_UNKNOWN) {
                        Integer state = null;
                        try {
                            state = field.getInt(pInfo);
                        } catch (Exception e) {
                        }
                        if (state != null && state == 2) {
                            // process state 2 is the foreground (top) process
                            fgProcessInfo = pInfo;
                            break;
                        }
                    }
                }
            if (fgProcessInfo != null) {
                currentPackage = fgProcessInfo.pkgList[0];
            } else {
                // When no process qualifies the package becomes empty, which is itself reported as
                // a change if the last package was not empty.
                currentPackage = "";
            }
            if (!lastPackage.equalsIgnoreCase(currentPackage)) {
                Log.d("-----Current APP-----", currentPackage);

                lastPackage = currentPackage;
                MyService.this.currentPackage = currentPackage;
                mainHandler.post(refreshRunnable);
            }
            detectorHandler.postDelayed(this, pollInterval);
        }
    }

    /**
     * Reads usage events from five seconds before to five seconds after now. The last
     * MOVE_TO_FOREGROUND event for another package wins, because events are iterated in order. It
     * reports on change, or repeatedly on O and later while a settings overlay activity is in
     * front.
     */
    class UsagePollingTask implements Runnable {
        String currentPackage = "", lastPackage = "";
        UsageStatsManager usageStatsManager = (UsageStatsManager) getSystemService(Context.USAGE_STATS_SERVICE);
        long eventTime;

        @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
        @Override
        public void run() {
            UsageEvents.Event event = new UsageEvents.Event();
            eventTime = System.currentTimeMillis();
            UsageEvents usageEvents = usageStatsManager.queryEvents(eventTime - 5000, eventTime + 5000);
            while (usageEvents.hasNextEvent()) {
                usageEvents.getNextEvent(event);
                if (event.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND) {
                    if (!event.getPackageName().equalsIgnoreCase(getPackageName())) {
                        currentPackage = event.getPackageName();
                        currentActivity = event.getClassName();
                    } else if (event.getClassName().contains("facebook")) {
                        currentPackage = "";
                        MyService.this.currentActivity = "";
                        MyService.this.currentPackage = "";
                    }
                }
            }
            if (!lastPackage.equalsIgnoreCase(currentPackage) || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    && currentActivity.toLowerCase().contains("overlay") && currentPackage.toLowerCase().contains("settings"))) {
                Log.d("-----Current APP-----", currentPackage + " Class= " + event.getClassName());
                // That one activity name is never reported, and lastPackage is left unchanged so
                // the previous app is still treated as current.
                if (!currentActivity.equalsIgnoreCase("com.google.android.apps.gsa.staticplugins.opa.OpaActivity")) {
                    lastPackage = currentPackage;
                    MyService.this.currentPackage = currentPackage;

                    mainHandler.post(refreshRunnable);
                }
            }
            detectorHandler.postDelayed(this, pollInterval);
        }
    }

    /**
     * Posted to detectorHandler like the other tasks, so run executes on the detector thread. It
     * reads the top activity of the first running task. Any exception leaves the previous values
     * in place, and the same activity name as in UsagePollingTask is skipped.
     */
    class TaskPollingThread extends Thread {
        String currentPackage = "";
        String lastPackage = "";
        ActivityManager activityManager = (ActivityManager) MyService.this.getBaseContext().getSystemService(ACTIVITY_SERVICE);

        @Override
        public void run() {
            try {
                currentPackage = activityManager.getRunningTasks(1).get(0).topActivity.getPackageName();
                currentActivity = activityManager.getRunningTasks(1).get(0).topActivity.getClassName();
                if (currentPackage.equalsIgnoreCase(MyService.this.getPackageName()) && currentActivity.contains("facebook")) {
                    currentPackage = "";
                    MyService.this.currentActivity = "";
                    MyService.this.currentPackage = "";
                }

            } catch (Exception e) {
            }
            if (!(lastPackage.equalsIgnoreCase(currentPackage)) && !(currentActivity.equalsIgnoreCase("com.google.android.apps.gsa.staticplugins.opa.OpaActivity"))) {
                Log.d("-----Current APP-----", currentPackage);
                lastPackage = currentPackage;
                MyService.this.currentPackage = currentPackage;
                mainHandler.post(refreshRunnable);
            }
            detectorHandler.postDelayed(this, pollInterval);
        }
    }

    //Screen Receiver
    public class ScreenStateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Screen off removes the overlay and clears both the pending unlock and the session
            // unlocks, so apps with a negative relock time lock again afterwards. Screen on
            // refreshes only when the keyguard is not showing, and user present refreshes after
            // 300 ms.
            if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
                Log.d("ACTION_SCREEN_OFF", "ACTION_SCREEN_OFF");
                removeLockView(false);
                pendingPackage = "";
                unlockedPackages.clear();
            } else if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
                Log.d("ACTION_SCREEN_ON", "ACTION_SCREEN_ON");
                KeyguardManager myKM = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
                if (!myKM.inKeyguardRestrictedInputMode()) {

                    mainHandler.post(refreshRunnable);
                }

            } else if (Intent.ACTION_USER_PRESENT.equals(intent.getAction())) {
                Log.d("ACTION_USER_PRESENT", "ACTION_USER_PRESENT");

                mainHandler.postDelayed(refreshRunnable, 300);

            }
        }
    }

    //Binder
    public class LocalBinder extends Binder {

    }

    /**
     * Always posted to mainHandler, so onForegroundAppChanged and every view change it causes run
     * on the main thread, never on the detector thread.
     */
    Runnable refreshRunnable = new Runnable() {

        @Override
        public void run() {
            onForegroundAppChanged();
        }
    };
}
