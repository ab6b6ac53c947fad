/*
 * Edits the lock settings of one app, named by the serialized "app" intent extra. The record is
 * reloaded from AppLockDatabase, and its unset values are filled from the global settings. Each
 * control listener changes a field on lockInfo, calls saveLockInfo to write the whole record, and
 * then calls a refresh method that redraws controls from lockInfo. The switch and radio refresh
 * methods turn off their listener's flag while they set views, so a change made in code is not
 * handled as a user action. Nested PIN and pattern dialogs take a new secret twice and may also
 * set the lock type. The activity finishes in onPause, so each visit starts from the stored state.
 */
package com.galberia.applocker;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.galberia.applocker.constants.RecentsConstants;
import com.galberia.applocker.pro.R;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestHandler;

import java.util.List;

public class CustomActivity extends android.support.v7.app.AppCompatActivity implements View.OnClickListener, AdapterView.OnItemSelectedListener, CompoundButton.OnCheckedChangeListener, RadioGroup.OnCheckedChangeListener {


    /**
     * Record being edited. It is loaded from the database by package name rather than taken from
     * the extra, and every change goes back through saveLockInfo.
     */
    AppLockInfo lockInfo;
    /**
     * Source of defaults for unset or non-custom values, and the reference the PIN and pattern
     * buttons compare against to pick their dot colour.
     */
    GlobalSettings globalSettings;
    Switch customSwitch, fakeCrashSwitch;
    Spinner timeoutSpinner;
    Button patternButton, pinButton;
    RadioGroup lockTypeGroup, altLockTypeGroup;
    // While false, the matching listener ignores changes made by the refresh methods
    Boolean lockTypeListenerEnabled = true, altLockTypeListenerEnabled = true, customListenerEnabled = true, fakeCrashListenerEnabled = true;
    RadioButton selectedRadio = null;
    CheckBox fingerprintCheckBox, onlyFingerprintCheckBox, notificationsCheckBox;
    /**
     * Held only so onDestroy can dismiss it if it is still showing.
     */
    AlertDialog notificationDialog;
    /**
     * Built in onCreate with an AppIconRequestHandler and shut down in onDestroy.
     */
    private Picasso picasso;

    /**
     * Deserialized from the "app" extra; only its packageName and appName are read here.
     */
    AppLockInfo extraAppInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_custom);
        Picasso.Builder builder = new Picasso.Builder(this);
        RequestHandler h = new AppIconRequestHandler(this);
        builder.addRequestHandler(h);
        picasso = builder.build();



        // The "app" extra is required. Without it, or when the database has no row for its
        // package, the activity finishes and returns before any view is looked up.
        if (getIntent().getExtras().containsKey("app")) {
            extraAppInfo = (AppLockInfo) getIntent().getExtras().getSerializable("app");
            lockInfo = AppLockDatabase.getInstance(getApplicationContext()).getApp(extraAppInfo.packageName);
            if (lockInfo == null) {
                finish();
                return;
            }
            globalSettings = AppLockDatabase.getInstance(getApplicationContext()).getGlobalSettings();
        } else {
            finish();
            return;
        }

        // Any failure here, such as getApplicationIcon throwing NameNotFoundException for a
        // removed package or the recents entry (no package), leaves out the icon.
        try {
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle("  " + extraAppInfo.appName);
            Drawable appIcon = getPackageManager().getApplicationIcon(lockInfo.packageName);
            // Shrinks the icon to 70% of its intrinsic size before showing it in the action bar;
            // scaleDrawable shows the arithmetic.
            appIcon = scaleDrawable(appIcon, 0.7f);
            getSupportActionBar().setIcon(appIcon);
        } catch (Exception e) {
        }


        customSwitch = (Switch) findViewById(R.id.sw_custom);
        fakeCrashSwitch = (Switch) findViewById(R.id.sw_fake_crash);

        // One listener serves both switches, and onCheckedChanged tells them apart by view id and
        // by their own enabled flag.
        customSwitch.setOnCheckedChangeListener(this);
        fakeCrashSwitch.setOnCheckedChangeListener(this);


        pinButton = (Button) findViewById(R.id.btn_custom_pin);
        patternButton = (Button) findViewById(R.id.btn_custom_pattern);
        patternButton.setOnClickListener(this);
        pinButton.setOnClickListener(this);
        timeoutSpinner = (Spinner) findViewById(R.id.sp_timeout);
        timeoutSpinner.setOnItemSelectedListener(this);
        lockTypeGroup = (RadioGroup) findViewById(R.id.radioGroup1);
        altLockTypeGroup = (RadioGroup) findViewById(R.id.radioGroup2);
        lockTypeGroup.setOnCheckedChangeListener(this);
        altLockTypeGroup.setOnCheckedChangeListener(this);
        fingerprintCheckBox = (CheckBox) findViewById(R.id.chk_fingerprint);
        fingerprintCheckBox.setOnClickListener(this);
        onlyFingerprintCheckBox = (CheckBox) findViewById(R.id.cb_only_fingerprint);
        onlyFingerprintCheckBox.setOnClickListener(this);
        notificationsCheckBox = (CheckBox) findViewById(R.id.cb_lock_notifications);
        notificationsCheckBox.setOnClickListener(this);
        // The notification-lock card is hidden below API 18, where notification listener services
        // do not exist, and for the recents entry.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2 || lockInfo.packageName.contains(RecentsConstants.recentsPkgKey)) {
            findViewById(R.id.lock_notification_cardview).setVisibility(View.GONE);
        }


        // Reprint must be initialized before the isHardwarePresent and hasFingerprintRegistered
        // calls below and in the refresh methods.
        com.github.ajalt.reprint.core.Reprint.initialize(this);

        // unset lock types fall back to the global ones
        if (lockInfo.lockType == -1) {
            lockInfo.lockType = globalSettings.lockType;
        }
        if (lockInfo.altLockType == -1) {
            lockInfo.altLockType = globalSettings.altLockType;
        }


        // default value for unset pin
        if (lockInfo.pin.equalsIgnoreCase("-1")) lockInfo.pin = globalSettings.pin;
        // default value for unset pattern
        if (lockInfo.pattern.equalsIgnoreCase("-1")) lockInfo.pattern = globalSettings.pattern;

        // With custom settings off, every lock value is overwritten with its global counterpart,
        // so the saved row and the screen show the global behaviour; fake crash and unlockTime are
        // zeroed.
        if (lockInfo.customEnabled == 0) {
            lockInfo.fakeCrash = 0;
            lockInfo.unlockTime = 0;
            lockInfo.fingerprint = globalSettings.fingerprint;
            lockInfo.onlyFingerprint = globalSettings.onlyFingerprint;
            lockInfo.pin = globalSettings.pin;
            lockInfo.pattern = globalSettings.pattern;
            lockInfo.lockType = globalSettings.lockType;
            lockInfo.altLockType = globalSettings.altLockType;
            lockInfo.relockMinutes = globalSettings.relockMinutes;
            lockInfo.lockNotifications = globalSettings.lockNotifications;
        }

        // The fingerprint cards are hidden when there is no sensor, or for the recents entry while
        // the accessibility service is off.
        if (!com.github.ajalt.reprint.core.Reprint.isHardwarePresent() || (lockInfo.packageName.contains(RecentsConstants.recentsPkgKey) && !PermissionUtils.isAccessibilityServiceEnabled(this))) {
            findViewById(R.id.fp_cardview).setVisibility(View.GONE);
            findViewById(R.id.only_fp_cardview).setVisibility(View.GONE);
        }

        // Saves before refreshing so the defaults filled in above are stored. The fingerprint
        // refresh methods may save again if they force fingerprint values to 0.
        saveLockInfo();
        refreshViews();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            // The Up button reopens AppListActivity with "lock" false. CLEAR_TOP removes
            // activities above an existing instance instead of stacking a new copy.
            case android.R.id.home:
                Intent back = new Intent(this, AppListActivity.class);
                back.putExtra("lock", false);
                back.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                back.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(back);
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // The super call already finishes this activity; the list screen is then started the same
        // way as for Up.
        super.onBackPressed();
        Intent back = new Intent(this, AppListActivity.class);
        back.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        back.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        back.putExtra("lock", false);
        startActivity(back);
        finish();
    }

    @Override
    protected void onPause() {
        // Finishing on every pause means that opening notification or security settings from this
        // screen also closes it, and coming back goes through AppListActivity.
        super.onPause();
        finish();
    }

    /**
     * refreshCustomSwitch runs near the end so its enable or disable pass overrides enabled states
     * set earlier. For example, the only-fingerprint box enabled by refreshFingerprintCheckBox is
     * disabled again when custom is off.
     */
    void refreshViews() {
        refreshFakeCrashSwitch();
        refreshLockTypeSelection();
        refreshAltLockTypeSelection();
        refreshTimeoutSpinner();
        refreshPinButtonIcon();
        refreshPatternButtonIcon();
        refreshFingerprintCheckBox();
        refreshOnlyFingerprintCheckBox();
        refreshCustomSwitch();
        refreshNotificationCheckBox();
    }

    /**
     * The box shows checked only when the notification listener permission is granted and
     * lockNotifications is 1. The stored value itself is left as it is.
     */
    void refreshNotificationCheckBox() {
        if (PermissionUtils.isNotificationListenerEnabled(this)) {
            if (lockInfo.lockNotifications == 1)
                notificationsCheckBox.setChecked(true);
            else if (lockInfo.lockNotifications == 0)
                notificationsCheckBox.setChecked(false);
        } else
            notificationsCheckBox.setChecked(false);
    }

    void refreshCustomSwitch() {
        // The flag stays false while setChecked runs, so onCheckedChanged does not treat the
        // change as a user toggle and save it again.
        customListenerEnabled = false;
        if (lockInfo.customEnabled == 1) {
            customSwitch.setChecked(true);
            enableAllControls();
        } else if (lockInfo.customEnabled == 0) {
            customSwitch.setChecked(false);
            disableAllControls();
        }

        customListenerEnabled = true;
    }

    void refreshFakeCrashSwitch() {
        fakeCrashListenerEnabled = false;
        if (lockInfo.fakeCrash == 1)
            fakeCrashSwitch.setChecked(true);
        else if (lockInfo.fakeCrash == 0)
            fakeCrashSwitch.setChecked(false);
        fakeCrashListenerEnabled = true;
    }

    void refreshLockTypeSelection() {
        lockTypeListenerEnabled = false;
        // Radio buttons are matched by a tag equal to the lock type as a string. If no button has
        // that tag, the current selection is kept.
        if (lockTypeGroup.findViewWithTag(Integer.toString(lockInfo.lockType)) != null)
            ((RadioButton) lockTypeGroup.findViewWithTag(Integer.toString(lockInfo.lockType))).setChecked(true);

        lockTypeListenerEnabled = true;
    }

    void refreshAltLockTypeSelection() {
        altLockTypeListenerEnabled = false;
        // A negative alternate type selects the button tagged "0".
        if (lockInfo.altLockType >= 0) {
            if (altLockTypeGroup.findViewWithTag(Integer.toString(lockInfo.altLockType)) != null)
                ((RadioButton) altLockTypeGroup.findViewWithTag(Integer.toString(lockInfo.altLockType))).setChecked(true);
        } else if (altLockTypeGroup.findViewWithTag(Integer.toString(0)) != null)
            ((RadioButton) altLockTypeGroup.findViewWithTag(Integer.toString(0))).setChecked(true);
        // With custom on, the alternate radio that equals the primary type is disabled so the two
        // cannot match. For example, lockType 3 disables alternate "3" and enables "2". Only tags
        // 2 and 3 are handled.
        if (lockInfo.customEnabled == 1) {
            for (int i = 2; i <= 3; i++) {
                if (i == lockInfo.lockType) {
                    ((RadioButton) altLockTypeGroup.findViewWithTag(
                            Integer.toString(
                                    i))).setEnabled(false);
                } else {
                    ((RadioButton) altLockTypeGroup.findViewWithTag(
                            Integer.toString(
                                    i))).setEnabled(true);
                }
            }
        }

        altLockTypeListenerEnabled = true;
    }

    void refreshTimeoutSpinner() {
        // Spinner position is relockMinutes + 1, so relockMinutes -1 is position 0 and relockMinutes 2 is position
        // 3. onItemSelected applies the reverse mapping.
        timeoutSpinner.setSelection(lockInfo.relockMinutes + 1);
    }

    /**
     * The dot is green when this app's PIN differs from the global one, and plain when they match,
     * with case ignored.
     */
    void refreshPinButtonIcon() {
        if (globalSettings.pin.equalsIgnoreCase(lockInfo.pin))
            pinButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.circle, 0, 0, 0);
        else
            pinButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.circle_green, 0, 0, 0);
    }

    void refreshFingerprintCheckBox() {
        // Without a sensor or an enrolled fingerprint, fingerprint is forced to 0 and saved, so
        // the stored row never asks for fingerprint unlock that cannot work.
        if (!com.github.ajalt.reprint.core.Reprint.isHardwarePresent() || !com.github.ajalt.reprint.core.Reprint.hasFingerprintRegistered()) {
            lockInfo.fingerprint = 0;
            saveLockInfo();
        }
        if (lockInfo.fingerprint == 1) {
            fingerprintCheckBox.setChecked(true);
            // Only-fingerprint can be toggled only while fingerprint itself is on.
            onlyFingerprintCheckBox.setEnabled(true);
        } else if (lockInfo.fingerprint == 0) {
            fingerprintCheckBox.setChecked(false);
            onlyFingerprintCheckBox.setEnabled(false);
        }
    }


    void refreshOnlyFingerprintCheckBox() {
        // Same rule as refreshFingerprintCheckBox, applied to the only-fingerprint flag.
        if (!com.github.ajalt.reprint.core.Reprint.isHardwarePresent() || !com.github.ajalt.reprint.core.Reprint.hasFingerprintRegistered()) {
            lockInfo.onlyFingerprint = 0;
            saveLockInfo();
        }
        if (lockInfo.onlyFingerprint == 1)
            onlyFingerprintCheckBox.setChecked(true);
        else if (lockInfo.onlyFingerprint == 0)
            onlyFingerprintCheckBox.setChecked(false);

    }

    void refreshPatternButtonIcon() {
        if (globalSettings.pattern.equalsIgnoreCase(lockInfo.pattern))
            patternButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.circle, 0, 0, 0);
        else
            patternButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.circle_green, 0, 0, 0);
    }

    /**
     * Used when custom settings are off. The values stay in lockInfo but cannot be changed from
     * the screen.
     */
    void disableAllControls() {
        for (int i = 0; i < lockTypeGroup.getChildCount(); i++) {
            ((RadioButton) lockTypeGroup.getChildAt(i)).setEnabled(false);
        }

        for (int i = 0; i < altLockTypeGroup.getChildCount(); i++) {
            ((RadioButton) altLockTypeGroup.getChildAt(i)).setEnabled(false);
        }

        fakeCrashSwitch.setEnabled(false);
        timeoutSpinner.setEnabled(false);
        pinButton.setEnabled(false);
        patternButton.setEnabled(false);
        fingerprintCheckBox.setEnabled(false);
        onlyFingerprintCheckBox.setEnabled(false);
        notificationsCheckBox.setEnabled(false);
    }

    void enableAllControls() {
        for (int i = 0; i < lockTypeGroup.getChildCount(); i++) {
            ((RadioButton) lockTypeGroup.getChildAt(i)).setEnabled(true);
        }


        for (int i = 0; i < altLockTypeGroup.getChildCount(); i++) {
            // The alternate radio whose tag equals the primary lock type is skipped, so it keeps
            // the disabled state set by refreshAltLockTypeSelection.
            if (!((RadioButton) altLockTypeGroup.getChildAt(i)).getTag().toString().equalsIgnoreCase(Integer.toString(lockInfo.lockType))) {
                ((RadioButton) altLockTypeGroup.getChildAt(i)).setEnabled(true);
            }
        }


        fakeCrashSwitch.setEnabled(true);
        timeoutSpinner.setEnabled(true);
        pinButton.setEnabled(true);
        patternButton.setEnabled(true);
        fingerprintCheckBox.setEnabled(true);
        // Only-fingerprint is re-enabled only if fingerprint is on and a sensor with an enrolled
        // fingerprint is present.
        if (lockInfo.fingerprint == 1 && com.github.ajalt.reprint.core.Reprint.isHardwarePresent() && com.github.ajalt.reprint.core.Reprint.hasFingerprintRegistered())
            onlyFingerprintCheckBox.setEnabled(true);
        notificationsCheckBox.setEnabled(true);
    }

    void saveLockInfo() {
        // the recents screen is saved under both of its activity names, ending on the key
        // (RecentsConstants.recentsPkgKey) that resetUnlockTime and the services use
        if (lockInfo.packageName.contains("com.android.systemui.recent") && lockInfo.packageName.contains("RecentsActivity")) {
            lockInfo.packageName = "com.android.systemui.recent.RecentsActivity";
            AppLockDatabase.getInstance(getApplicationContext()).updateAppSettings(lockInfo);
            lockInfo.packageName = "com.android.systemui.recents.RecentsActivity";
            AppLockDatabase.getInstance(getApplicationContext()).updateAppSettings(lockInfo);
        } else
            AppLockDatabase.getInstance(getApplicationContext()).updateAppSettings(lockInfo);
    }

    @Override
    public void onClick(View view) {
        // Both buttons open their dialog with a null mode, so a new secret is saved without
        // changing the lock type.
        if (view.getId() == R.id.btn_custom_pattern) {
            PatternDialog patternDialog = new PatternDialog(this, null);
            patternDialog.show();
        } else if (view.getId() == R.id.btn_custom_pin) {
            PinDialog pinDialog = new PinDialog(this, null);
            pinDialog.show();
        } else if (view.getId() == R.id.chk_fingerprint) {
            Log.d("fp", "onClick: fp");
            // Fingerprint can be turned on only when a fingerprint is enrolled. Turning it off
            // also clears only-fingerprint. Without an enrolled fingerprint, NoFingerDialog opens
            // and the box is unchecked again.
            if (com.github.ajalt.reprint.core.Reprint.hasFingerprintRegistered()) {
                if (((CheckBox) view).isChecked()) {
                    lockInfo.fingerprint = 1;
                } else {
                    lockInfo.fingerprint = 0;
                    lockInfo.onlyFingerprint = 0;
                }
                saveLockInfo();
                refreshFingerprintCheckBox();
                refreshOnlyFingerprintCheckBox();
            } else {
                NoFingerDialog dialog = new NoFingerDialog(this);
                dialog.show();
                ((CheckBox) view).setChecked(false);
            }
        } else if (view.getId() == R.id.cb_only_fingerprint) {
            // Without an enrolled fingerprint the click leaves lockInfo unchanged and nothing is
            // saved.
            if (com.github.ajalt.reprint.core.Reprint.hasFingerprintRegistered()) {
                if (((CheckBox) view).isChecked()) {
                    lockInfo.onlyFingerprint = 1;
                } else {
                    lockInfo.onlyFingerprint = 0;
                }
                saveLockInfo();
                refreshOnlyFingerprintCheckBox();
            }

        } else if (view.getId() == R.id.cb_lock_notifications) {
            // The choice is saved even without the listener permission.
            // refreshNotificationCheckBox then shows the box unchecked, and the dialog below
            // offers to open the settings screen.
            if (((CheckBox) view).isChecked()) {
                lockInfo.lockNotifications = 1;
            } else {
                lockInfo.lockNotifications = 0;
            }
            saveLockInfo();
            refreshNotificationCheckBox();
            if (!PermissionUtils.isNotificationListenerEnabled(this)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(getResources().getString(R.string.permissionRequired));
                builder.setMessage("Notification Service");

                builder.setPositiveButton(getResources().getString(R.string.grant), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        try {
                            // Exceptions from a missing settings screen are ignored. Leaving for
                            // settings pauses, and so finishes, this activity.
                            startActivity(new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS"));
                        } catch (Exception e) {
                        }
                    }
                });
                builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
                notificationDialog = builder.show();
            }
        }
    }

    /**
     * Takes a PIN twice. A mode of "s" also makes PIN (3) the alternate lock type, "p" makes it
     * the primary one, and null changes only the PIN. It works directly on the outer lockInfo and
     * calls the outer refresh methods.
     */
    class PinDialog extends Dialog implements View.OnClickListener {
        TextView titleView;
        EditText pinEdit, confirmPinEdit;
        Button confirmButton, cancelButton, globalPinButton;
        Activity ownerActivity;
        String mode = null;

        public PinDialog(Activity owner, String m) {
            super(owner);
            ownerActivity = owner;
            mode = m;
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            setContentView(R.layout.dialog_pin);
            setTitle("Edit Pin Code");

            titleView = (TextView) findViewById(R.id.dialog_pin_tv_title);
            confirmButton = (Button) findViewById(R.id.dialog_pin_btn_comform);
            cancelButton = (Button) findViewById(R.id.dialog_pin_btn_cancel);

            cancelButton.setOnClickListener(this);
            confirmButton.setOnClickListener(this);


            globalPinButton = (Button) findViewById(R.id.dialog_pin_btn_useGlobalPin);
            globalPinButton.setOnClickListener(this);

            pinEdit = (EditText) findViewById(R.id.dialog_pin_et_1);
            confirmPinEdit = (EditText) findViewById(R.id.dialog_pin_et_2);

            // Widens the dialog to the full window width, with height fitting its content.
            WindowManager.LayoutParams params = new WindowManager.LayoutParams();
            params.copyFrom(getWindow().getAttributes());
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;

            this.getWindow().setAttributes(params);


            // "Use global PIN" is hidden when the global PIN is still the unset value "-1".
            if (globalSettings.pin.equalsIgnoreCase("-1")) globalPinButton.setVisibility(View.GONE);
        }

        @Override
        public void onClick(View view) {
            if (view.getId() == R.id.dialog_pin_btn_comform) {
                // A PIN needs at least 2 characters, and both fields must match with case ignored.
                // For example, "1234" twice is saved, while "1" gets the length message and the
                // dialog stays open.
                if (pinEdit.getText().toString().length() > 1) {
                    if (pinEdit.getText().toString().equalsIgnoreCase(confirmPinEdit.getText().toString())) {
                        lockInfo.pin = pinEdit.getText().toString();
                        if (mode != null) {
                            if (mode.equalsIgnoreCase("s"))
                                lockInfo.altLockType = 3;
                            else if (mode.equalsIgnoreCase("p"))
                                lockInfo.lockType = 3;
                        }
                        // Both radio groups are redrawn because mode may have changed lockType or
                        // altLockType.
                        saveLockInfo();
                        refreshPinButtonIcon();
                        refreshLockTypeSelection();
                        refreshAltLockTypeSelection();
                        dismiss();
                        Toast.makeText(CustomActivity.this, getResources().getString(R.string.pin_changed), Toast.LENGTH_LONG).show();
                    } else
                        titleView.setText(getResources().getString(R.string.pin_not_match));
                } else {
                    titleView.setText(getResources().getString(R.string.pin_length_not_match));
                }
            } else if (view.getId() == R.id.dialog_pin_btn_cancel) {
                dismiss();
            } else if (view.getId() == R.id.dialog_pin_btn_useGlobalPin) {
                // Copies the global PIN, so the button dot turns plain. The lock type is not
                // touched.
                lockInfo.pin = globalSettings.pin;
                saveLockInfo();
                refreshPinButtonIcon();
                dismiss();
            }
        }
    }

    /**
     * Takes a pattern twice, using confirming and firstPattern as a two-step state. Mode works as
     * in PinDialog but sets type 2 (pattern).
     */
    class PatternDialog extends Dialog implements View.OnClickListener, MaterialLockView.PatternListener {
        TextView titleView;
        MaterialLockView patternView;
        Button cancelButton, globalPatternButton;
        Activity ownerActivity;
        boolean confirming = false;
        String firstPattern, mode;

        public PatternDialog(Activity owner, String m) {
            super(owner);
            ownerActivity = owner;
            mode = m;
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            setContentView(R.layout.dialog_pattern);

            titleView = (TextView) findViewById(R.id.dialog_pattern_tv_title);
            cancelButton = (Button) findViewById(R.id.dialog_pattern_btn_cancel);
            cancelButton.setOnClickListener(this);

            patternView = (MaterialLockView) findViewById(R.id.dialog_pattern_pattern);
            patternView.setOnPatternListener(this);

            globalPatternButton = (Button) findViewById(R.id.dialog_pattern_btn_useGlobalPattern);
            globalPatternButton.setOnClickListener(this);

            WindowManager.LayoutParams params = new WindowManager.LayoutParams();
            params.copyFrom(getWindow().getAttributes());
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;

            this.getWindow().setAttributes(params);


            if (globalSettings.pattern.equalsIgnoreCase("-1")) {
                globalPatternButton.setVisibility(View.GONE);
            }
        }

        @Override
        public void onClick(View view) {
            if (view.getId() == R.id.dialog_pattern_btn_cancel)
                dismiss();
            else if (view.getId() == R.id.dialog_pattern_btn_useGlobalPattern) {
                lockInfo.pattern = globalSettings.pattern;
                saveLockInfo();
                refreshPatternButtonIcon();
                dismiss();
            }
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

        @Override
        public void onPatternDetected(List<MaterialLockView.PatternCell> pattern, String simplePattern) {
            // Patterns of one cell or fewer are rejected and the state resets. Otherwise the first
            // drawing is stored and the title asks for confirmation. A matching second drawing is
            // saved, while a different one shows the mismatch text and makes the next drawing a
            // new first attempt.
            if (simplePattern.length() > 1) {
                if (confirming) {
                    if (firstPattern.equalsIgnoreCase(simplePattern)) {
                        lockInfo.pattern = simplePattern;
                        if (mode != null) {
                            if (mode.equalsIgnoreCase("s"))
                                lockInfo.altLockType = 2;
                            else if (mode.equalsIgnoreCase("p"))
                                lockInfo.lockType = 2;
                        }
                        saveLockInfo();
                        refreshPatternButtonIcon();
                        refreshLockTypeSelection();
                        refreshAltLockTypeSelection();
                        dismiss();
                        Toast.makeText(CustomActivity.this, getResources().getString(R.string.pattern_changed), Toast.LENGTH_LONG).show();
                    } else {
                        titleView.setText(getResources().getString(R.string.pattern_not_match));
                        confirming = false;
                    }
                } else {
                    firstPattern = simplePattern;
                    titleView.setText(getResources().getString(R.string.confirmPattern));
                    confirming = true;
                }
            } else {
                titleView.setText(getResources().getString(R.string.pattern_length_not_match));
                confirming = false;
            }
            // Cleared after every detection so the view is empty for the next drawing, whatever
            // the outcome.
            patternView.clearPattern();
        }
    }


    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long l) {
        // Reverses the refreshTimeoutSpinner mapping: position 0 becomes -1 and position 3 becomes
        // 2. After saving, resetUnlockTime is called for the package.
        lockInfo.relockMinutes = pos - 1;
        saveLockInfo();
        refreshTimeoutSpinner();
        AppLockDatabase.getInstance(getApplicationContext()).resetUnlockTime(lockInfo.packageName);
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        // Turning custom on re-enables the controls. Turning it off only disables them, and
        // lockInfo is overwritten with global values on the next onCreate.
        if (compoundButton.getId() == R.id.sw_custom && customListenerEnabled) {
            if (b) {
                lockInfo.customEnabled = 1;
                saveLockInfo();
                refreshCustomSwitch();
                Toast.makeText(this, getResources().getString(R.string.custom_settings_enabled), Toast.LENGTH_LONG).show();
            } else {
                lockInfo.customEnabled = 0;
                saveLockInfo();
                refreshCustomSwitch();
            }
        } else if (compoundButton.getId() == R.id.sw_fake_crash && fakeCrashListenerEnabled) {
            if (b) {
                lockInfo.fakeCrash = 1;
                saveLockInfo();
                refreshFakeCrashSwitch();
            } else {
                lockInfo.fakeCrash = 0;
                saveLockInfo();
                refreshFakeCrashSwitch();
            }
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int i) {

        if (radioGroup.getId() == R.id.radioGroup1 && lockTypeListenerEnabled) {
            // The checked button's tag string is parsed as the chosen lock type.
            int value = Integer.parseInt(radioGroup.findViewById(radioGroup.getCheckedRadioButtonId()).getTag().toString());
            // Choosing pattern (2) or PIN (3) while that secret is still "-1" opens the matching
            // dialog in mode "p" and snaps the radio back to the stored type. The dialog sets
            // lockType only after a secret is saved.
            if (value == 2) {
                if (lockInfo.pattern.equalsIgnoreCase("-1")) {
                    PatternDialog patternDialog = new PatternDialog(this, "p");
                    patternDialog.show();
                    refreshLockTypeSelection();
                    return;
                }
            } else if (value == 3) {
                if (lockInfo.pin.equalsIgnoreCase("-1")) {
                    PinDialog pinDialog = new PinDialog(this, "p");
                    pinDialog.show();
                    refreshLockTypeSelection();
                    return;
                }
            }

            // Picking the current alternate type as primary swaps the two. For example, lockType 2
            // and altLockType 3, then choosing 3, gives altLockType 2 and lockType 3.
            if (lockInfo.altLockType == value) {
                lockInfo.altLockType = lockInfo.lockType;
            }

            lockInfo.lockType = value;

            // Same enable rule as refreshAltLockTypeSelection, applied at once for the new primary
            // type.
            for (int j = 2; j <= 3; j++) {
                if (j == lockInfo.lockType) {
                    ((RadioButton) altLockTypeGroup.findViewWithTag(
                            Integer.toString(
                                    j))).setEnabled(false);
                } else {
                    ((RadioButton) altLockTypeGroup.findViewWithTag(
                            Integer.toString(
                                    j))).setEnabled(true);
                }
            }
            saveLockInfo();
            refreshLockTypeSelection();
            refreshAltLockTypeSelection();
        } else if (radioGroup.getId() == R.id.radioGroup2 && altLockTypeListenerEnabled) {
            int value = Integer.parseInt(radioGroup.findViewById(radioGroup.getCheckedRadioButtonId()).getTag().toString());
            // Same unset-secret check as for the primary group, with mode "s" so the dialog sets
            // altLockType.
            if (value == 2) {
                if (lockInfo.pattern.equalsIgnoreCase("-1")) {
                    PatternDialog patternDialog = new PatternDialog(this, "s");
                    patternDialog.show();
                    refreshAltLockTypeSelection();
                    return;
                }
            } else if (value == 3) {
                if (lockInfo.pin.equalsIgnoreCase("-1")) {
                    PinDialog pinDialog = new PinDialog(this, "s");
                    pinDialog.show();
                    refreshAltLockTypeSelection();
                    return;
                }
            }

            // No swap is needed here, because the alternate radio equal to the primary type is
            // disabled.
            lockInfo.altLockType = value;
            saveLockInfo();
            refreshLockTypeSelection();
            refreshAltLockTypeSelection();
        }

    }

    /**
     * Non-bitmap drawables and null are returned unscaled. A bitmap is resized to its intrinsic
     * size times scaleFactor, rounded; for example, 96 x 96 at 0.7 gives 67.2, so 67 x 67, without
     * filtering.
     */
    public Drawable scaleDrawable(Drawable image, float scaleFactor) {

        if ((image == null) || !(image instanceof BitmapDrawable)) {
            return image;
        }

        Bitmap b = ((BitmapDrawable) image).getBitmap();

        int sizeX = Math.round(image.getIntrinsicWidth() * scaleFactor);
        int sizeY = Math.round(image.getIntrinsicHeight() * scaleFactor);

        Bitmap bitmapResized = Bitmap.createScaledBitmap(b, sizeX, sizeY, false);

        image = new BitmapDrawable(getResources(), bitmapResized);

        return image;

    }

    /**
     * Shown when fingerprint is chosen with no fingerprint enrolled. One button opens security
     * settings, the other just closes the dialog.
     */
    class NoFingerDialog extends Dialog implements View.OnClickListener {
        Button settingsButton, cancelButton;
        Activity ownerActivity;

        public NoFingerDialog(Activity owner) {
            super(owner);
            ownerActivity = owner;
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            setContentView(R.layout.dialog_no_finger_registered);

            cancelButton = (Button) findViewById(R.id.dialog_finger_btn_cancel);
            settingsButton = (Button) findViewById(R.id.dialog_finger_btn_settings);

            cancelButton.setOnClickListener(this);
            settingsButton.setOnClickListener(this);

            WindowManager.LayoutParams params = new WindowManager.LayoutParams();
            params.copyFrom(getWindow().getAttributes());
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;

            this.getWindow().setAttributes(params);
        }

        @Override
        public void onClick(View view) {

            if (view.getId() == R.id.dialog_finger_btn_settings) {
                // NEW_TASK is added because the intent is started from a click handler inside the
                // dialog. Opening settings pauses, and so finishes, the outer activity.
                Intent i = new Intent(Settings.ACTION_SECURITY_SETTINGS);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
                dismiss();
            } else
                dismiss();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismisses the permission dialog if it exists, then shuts down the Picasso instance built
        // in onCreate.
        if (notificationDialog != null)
            notificationDialog.dismiss();
        picasso.shutdown();
    }
}
