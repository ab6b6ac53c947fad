/*
 * The fragment loads one GlobalSettings object from AppLockDatabase in onCreateView, registers
 * itself as listener on every widget, and then keeps screen and storage in step. Each listener
 * edits a field of that shared object, calls saveSettings, and then an update method redraws the
 * widget from the stored field. While an update method sets a switch or radio group from code, its
 * guard Boolean is cleared so the resulting callback is ignored. Three inner dialogs take a PIN,
 * take a pattern drawn twice, or send the user to security settings; the first two write into the
 * same settings object and redraw both radio groups. onResume re-reads state that can change
 * outside this screen: device admin, accessibility service, notification listener access and the
 * camera and storage permissions.
 */
package com.galberia.applocker;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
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
import com.galberia.applocker.intruders.ViewIntruders;
import com.galberia.applocker.pro.R;
import com.github.ajalt.reprint.core.Reprint;

import java.util.List;

/**
 * This screen edits the stored GlobalSettings. Every change is written through saveSettings and then
 * read back into the widgets by the matching update method.
 */
public class SettingsFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemSelectedListener,
        CompoundButton.OnCheckedChangeListener, RadioGroup.OnCheckedChangeListener {

    /**
     * Each spinner's position is an offset of a stored number: timeout position is relockMinutes
     * plus one, and wrong-tries position is wrongTries minus one.
     */
    Spinner timeoutSpinner, wrongTriesSpinner;
    Button changeAppLockPinButton, changePatternNumCodeButton, btnIntruders;
    RadioGroup lockTypeRadioGroup, secondaryLockTypeRadioGroup;
    Switch appToggleSwitch, lockRecentSwitch;
    /**
     * Shared by every listener and by the inner dialogs. It is read once in onCreateView and
     * passed whole to updateGlobalSettings on each save, so it must be current before any update
     * method reads it.
     */
    GlobalSettings settings;
    // guards that keep listener callbacks from acting while the UI is updated from code
    Boolean lockTypeBoolean = true, secondaryBoolean = true, appToggleBoolean = true, lockRecentBoolean = true, initSettings = true;
    TextView appToggleTV;
    /**
     * Kept so onDestroy can dismiss them. pinDialogAlert holds the camera and storage permission
     * alert built in onRequestPermissionsResult; no PIN dialog is stored in it.
     */
    AlertDialog pinDialogAlert, notificationAlert, permissionAlert;
    /**
     * Holds the accessibility prompt; each click on the improve-engine checkbox replaces it with a
     * new dialog.
     */
    Dialog currentDialog;
    Button noAdminButton, customRecentButton;
    DevicePolicyManager devicePolicyManager;
    /**
     * Names this app's DeviceAdminReceiver for the checks and removal in onClick and onResume; the
     * add-admin intent builds an equal component of its own.
     */
    ComponentName deviceAdmin;
    CheckBox cbFingerprint, cbOnlyFingerprint, cbImproveEngine, cbLockNotifications, cbLockNewApps, cbHidePattern, cbShufflePinPad,
            cbCaptureIntruder;
    /**
     * Order matters: index 0 must be the camera permission and index 1 the storage permission,
     * since the permission checks and the rationale checks read them by index.
     */
    String permissions[] = {android.Manifest.permission.CAMERA, android.Manifest.permission.WRITE_EXTERNAL_STORAGE};

    @Override
    public View
    onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Referring xml view
        View view = inflater.inflate(R.layout.settings_fragment, container, false);
        // settings must be loaded before initUI at the end of this method, because every update
        // method reads it.
        deviceAdmin = new ComponentName(getActivity(), DeviceAdminReceiver.class);
        devicePolicyManager = (DevicePolicyManager) getActivity().getSystemService(Context.DEVICE_POLICY_SERVICE);
        settings = AppLockDatabase.getInstance(getActivity().getApplicationContext()).getGlobalSettings();
        // Both radio groups report to the RadioGroup overload of onCheckedChanged, which tells
        // them apart by group id.
        lockTypeRadioGroup = (RadioGroup) view.findViewById(R.id.settings_radioGroup1);
        lockTypeRadioGroup.setOnCheckedChangeListener(this);
        secondaryLockTypeRadioGroup = (RadioGroup) view.findViewById(R.id.settings_radioGroup2);
        secondaryLockTypeRadioGroup.setOnCheckedChangeListener(this);

        changeAppLockPinButton = (Button) view.findViewById(R.id.settings_btn_change_pin);
        changeAppLockPinButton.setOnClickListener(this);

        changePatternNumCodeButton = (Button) view.findViewById(R.id.settings_btn_change_pattern);
        changePatternNumCodeButton.setOnClickListener(this);

        timeoutSpinner = (Spinner) view.findViewById(R.id.settings_sp_timeout);
        timeoutSpinner.setOnItemSelectedListener(this);

        // The two switches report to the CompoundButton overload of onCheckedChanged; the
        // checkboxes use click listeners instead, so setChecked from an update method never calls
        // back into onClick and needs no guard.
        appToggleSwitch = (Switch) view.findViewById(R.id.settings_sw_onOff);
        appToggleSwitch.setOnCheckedChangeListener(this);

        lockRecentSwitch = (Switch) view.findViewById(R.id.settings_sw_lockRecent);
        lockRecentSwitch.setOnCheckedChangeListener(this);

        noAdminButton = (Button) view.findViewById(R.id.btn_admin);
        noAdminButton.setOnClickListener(this);

        customRecentButton = (Button) view.findViewById(R.id.btn_custom_recent);
        customRecentButton.setOnClickListener(this);

        cbFingerprint = (CheckBox) view.findViewById(R.id.cb_fingerprint);
        cbFingerprint.setOnClickListener(this);

        cbOnlyFingerprint = (CheckBox) view.findViewById(R.id.cb_only_fingerprint);
        cbOnlyFingerprint.setOnClickListener(this);

        cbImproveEngine = (CheckBox) view.findViewById(R.id.cb_improveEngine);
        cbImproveEngine.setOnClickListener(this);

        cbHidePattern = (CheckBox) view.findViewById(R.id.cb_hide_pattern);
        cbHidePattern.setOnClickListener(this);

        cbShufflePinPad = (CheckBox) view.findViewById(R.id.cb_shuffle_pinPad);
        cbShufflePinPad.setOnClickListener(this);

        appToggleTV = (TextView) view.findViewById(R.id.settings_tv_onOff);

        cbCaptureIntruder = (CheckBox) view.findViewById(R.id.cb_capture_intruder);
        cbCaptureIntruder.setOnClickListener(this);

        wrongTriesSpinner = (Spinner) view.findViewById(R.id.settings_sp_wrong_tries);
        wrongTriesSpinner.setOnItemSelectedListener(this);

        btnIntruders = (Button) view.findViewById(R.id.settings_btn_intruders);
        btnIntruders.setOnClickListener(this);

        cbLockNotifications = (CheckBox) view.findViewById(R.id.cb_lock_notifications);
        cbLockNotifications.setOnClickListener(this);

        cbLockNewApps = (CheckBox) view.findViewById(R.id.cb_lock_new_apps);
        cbLockNewApps.setOnClickListener(this);

        // Must run before the hardware check below and before updateFingerprint and
        // updateOnlyFingerprint, which both query Reprint.
        Reprint.initialize(getActivity());


        Button btn = (Button) view.findViewById(R.id.btn_removeAds);
        btn.setOnClickListener(this);

        btn = (Button) view.findViewById(R.id.btn_vault);
        btn.setOnClickListener(this);

        // Notification listener services exist only from API 18, so the notification-lock card is
        // hidden on older systems.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            view.findViewById(R.id.lock_notification_cardview).setVisibility(View.GONE);
        }


        // Without fingerprint hardware both fingerprint cards are hidden; updateFingerprint and
        // updateOnlyFingerprint still force the stored flags to 0.
        if (!Reprint.isHardwarePresent()) {
            view.findViewById(R.id.fp_cardview).setVisibility(View.GONE);
            view.findViewById(R.id.only_fp_cardview).setVisibility(View.GONE);
        }


        // From Lollipop on, the usage-access card is shown only if some activity answers the
        // usage-access settings intent; below Lollipop it is always shown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            final Intent intent = new Intent(android.provider.Settings.ACTION_USAGE_ACCESS_SETTINGS);
            if (intent.resolveActivity(getActivity().getPackageManager()) != null)
                view.findViewById(R.id.settings_cardview).setVisibility(View.VISIBLE);
            else
                view.findViewById(R.id.settings_cardview).setVisibility(View.GONE);
        } else {
            view.findViewById(R.id.settings_cardview).setVisibility(View.VISIBLE);
        }

        // Runs after every widget is found and has its listener, so the guards in the update
        // methods already matter here.
        initUI();

        if ("pro".equals("free")) {
            view.findViewById(R.id.buy_pro_cardview).setVisibility(View.VISIBLE);
        } else {
            view.findViewById(R.id.buy_pro_cardview).setVisibility(View.GONE);
        }

        return view;
    }

    /**
     * Calls each update method once to draw the loaded settings. updateLockTypeGroup comes before
     * updateSecondaryGroup, and updateFingerprint sets whether the only-fingerprint box is enabled
     * before updateOnlyFingerprint sets its check.
     */
    void initUI() {
        // initialising UI elements which needs update
        updateTimeoutSpinner();
        updateAppToggle();
        updateLockRecent();
        updateLockTypeGroup();
        updateSecondaryGroup();
        updateCustomRecent();
        updateFingerprint();
        updateOnlyFingerprint();
        updateImproveEngine();
        updateHidePattern();
        updateShufflePinPad();
        updateCaptureIntruder();
        updateWrongTriesSpinner();
        updateNotificationCheckBox();
        updateNewAppsCheckBox();
    }

    /**
     * The box shows checked only when notification listener access is granted and
     * lockNotifications is 1. Without access it shows unchecked but the stored value is left
     * untouched; a value other than 0 or 1 leaves the box as it was.
     */
    void updateNotificationCheckBox() {
        if (PermissionUtils.isNotificationListenerEnabled(getActivity())) {
            if (settings.lockNotifications == 1)
                cbLockNotifications.setChecked(true);
            else if (settings.lockNotifications == 0) {
                cbLockNotifications.setChecked(false);
            }
        } else {
            cbLockNotifications.setChecked(false);
        }
    }

    /**
     * lockNewApps is stored as 1 or 0; any other value leaves the box as it was.
     */
    void updateNewAppsCheckBox() {
        if (settings.lockNewApps == 1)
            cbLockNewApps.setChecked(true);
        else if (settings.lockNewApps == 0) {
            cbLockNewApps.setChecked(false);
        }
    }

    /**
     * wrongTries is 1-based and the spinner is 0-based, so a stored 3 selects position 2.
     */
    void updateWrongTriesSpinner() {
        wrongTriesSpinner.setSelection(settings.wrongTries - 1);
    }

    /**
     * The wrong-tries spinner is enabled only while capture is on, because the count only matters
     * when a photo is taken.
     */
    void updateCaptureIntruder() {
        if (settings.captureIntruder == 1) {
            // From API 23 a stored 1 without both permissions is downgraded: the value is set to
            // 0, saved, and the method calls itself once.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (ContextCompat.checkSelfPermission(getActivity(), permissions[0]) != PackageManager.PERMISSION_GRANTED
                        || ContextCompat.checkSelfPermission(getActivity(), permissions[1]) != PackageManager.PERMISSION_GRANTED) {
                    settings.captureIntruder = 0;
                    saveSettings();
                    // The second call sees 0 and ends in the unchecked branch; it cannot repeat
                    // because the permission check is reached only when the value is 1.
                    updateCaptureIntruder();
                    return;
                }
            }

            cbCaptureIntruder.setChecked(true);
            wrongTriesSpinner.setEnabled(true);
        } else if (settings.captureIntruder == 0) {
            cbCaptureIntruder.setChecked(false);
            wrongTriesSpinner.setEnabled(false);
        }
    }

    /**
     * stealthMode drives the hide-pattern box; values other than 0 or 1 leave it as it was.
     */
    void updateHidePattern() {
        if (settings.stealthMode == 1)
            cbHidePattern.setChecked(true);
        else if (settings.stealthMode == 0) {
            cbHidePattern.setChecked(false);
        }
    }

    /**
     * shufflePinPad drives the shuffle box; values other than 0 or 1 leave it as it was.
     */
    void updateShufflePinPad() {
        if (settings.shufflePinPad == 1)
            cbShufflePinPad.setChecked(true);
        else if (settings.shufflePinPad == 0) {
            cbShufflePinPad.setChecked(false);
        }
    }

    /**
     * The checkbox shows only whether the accessibility service is enabled; nothing about it is
     * stored in settings.
     */
    void updateImproveEngine() {
        if (PermissionUtils.isAccessibilityServiceEnabled(getContext())) {
            // While the accessibility service is on, MyService is stopped. Otherwise it is started
            // when PermissionUtils.hasUsageAccess says so.
            getContext().stopService(new Intent(getContext(), MyService.class));
            cbImproveEngine.setChecked(true);
        } else {
            if (PermissionUtils.hasUsageAccess(getContext()) && !PermissionUtils.isAccessibilityServiceEnabled(getContext())) {
                // From API 26 a service started while the app may be in the background has to be
                // started with startForegroundService.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    getContext().startForegroundService(new Intent(getContext(), MyService.class));
                } else {
                    getContext().startService(new Intent(getContext(), MyService.class));
                }
            }
            cbImproveEngine.setChecked(false);
        }
    }

    /**
     * The button works only while the recents entry exists in the app table, which the lock-recent
     * switch adds and removes. A plain circle marks customEnabled 0 or no entry; a green circle
     * marks any other value.
     */
    void updateCustomRecent() {
        AppLockInfo recentApp = AppLockDatabase.getInstance(getActivity().getApplicationContext()).getApp(RecentsConstants.recentsPkgKey);
        if (recentApp != null) {
            customRecentButton.setEnabled(true);
            if (recentApp.customEnabled == 0)
                customRecentButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.circle, 0, 0, 0);
            else
                customRecentButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.circle_green, 0, 0, 0);

        } else {
            customRecentButton.setEnabled(false);
            customRecentButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.circle, 0, 0, 0);
        }
    }

    /**
     * Clears appToggleBoolean so the callback fired by setChecked is skipped, then sets it back.
     * An appEnabled other than 0 or 1 leaves switch and label as they were.
     */
    void updateAppToggle() {
        appToggleBoolean = false;
        if (settings.appEnabled == 0) {
            appToggleSwitch.setChecked(false);
            appToggleTV.setText(getResources().getString(R.string.settings_turn_on_app));
        } else if (settings.appEnabled == 1) {
            appToggleSwitch.setChecked(true);
            appToggleTV.setText(getResources().getString(R.string.settings_turn_off_app));
        }
        appToggleBoolean = true;
    }

    /**
     * On each call, a missing sensor or an empty set of enrolled fingers forces fingerprint to 0
     * and saves it. The only-fingerprint box is enabled only when fingerprint is 1, so it cannot
     * be set without the main option.
     */
    void updateFingerprint() {
        if (!Reprint.isHardwarePresent() || !Reprint.hasFingerprintRegistered()) {
            settings.fingerprint = 0;
            saveSettings();
        }
        if (settings.fingerprint == 1) {
            cbFingerprint.setChecked(true);
            cbOnlyFingerprint.setEnabled(true);
        } else if (settings.fingerprint == 0) {
            cbFingerprint.setChecked(false);
            cbOnlyFingerprint.setEnabled(false);
        }
    }

    /**
     * Uses the same hardware and enrolment test as updateFingerprint and likewise forces the
     * stored value to 0 when it fails.
     */
    void updateOnlyFingerprint() {
        if (!Reprint.isHardwarePresent() || !Reprint.hasFingerprintRegistered()) {
            settings.onlyFingerprint = 0;
            saveSettings();
        }
        if (settings.onlyFingerprint == 1) {
            cbOnlyFingerprint.setChecked(true);
        } else if (settings.onlyFingerprint == 0) {
            cbOnlyFingerprint.setChecked(false);
        }
    }

    /**
     * The switch state comes from whether the recents key has a row in the app table, not from any
     * settings field.
     */
    void updateLockRecent() {
        lockRecentBoolean = false;
        if (AppLockDatabase.getInstance(getActivity().getApplicationContext()).getApp(RecentsConstants.recentsPkgKey) == null) {
            lockRecentSwitch.setChecked(false);
        } else {
            lockRecentSwitch.setChecked(true);
        }
        lockRecentBoolean = true;
    }

    /**
     * Radio buttons carry lock type numbers as string tags, so lockType 2 checks the button tagged
     * "2". If no button has the tag, the group is left unchanged.
     */
    void updateLockTypeGroup() {
        lockTypeBoolean = false;
        if (lockTypeRadioGroup.findViewWithTag(Integer.toString(settings.lockType)) != null) {
            ((RadioButton) lockTypeRadioGroup.findViewWithTag(Integer.toString(settings.lockType))).setChecked(true);
        }
        lockTypeBoolean = true;
    }

    /**
     * A negative altLockType means no secondary type, and the button tagged "0" is checked
     * instead.
     */
    void updateSecondaryGroup() {
        secondaryBoolean = false;
        if (settings.altLockType >= 0) {
            if (secondaryLockTypeRadioGroup.findViewWithTag(Integer.toString(settings.altLockType)) != null) {
                ((RadioButton) secondaryLockTypeRadioGroup.findViewWithTag(Integer.toString(settings.altLockType))).setChecked(true);
            }
        } else {
            if (secondaryLockTypeRadioGroup.findViewWithTag(Integer.toString(0)) != null) {
                ((RadioButton) secondaryLockTypeRadioGroup.findViewWithTag(Integer.toString(0))).setChecked(true);
            }
        }
        // Disables whichever of tags "2" and "3" equals the primary type and enables the other;
        // for example lockType 3 disables "3" and enables "2". The casts are not null-checked, so
        // buttons tagged "2" and "3" must exist in this group.
        for (int i = 2; i <= 3; i++) {
            if (i == settings.lockType)
                ((RadioButton) secondaryLockTypeRadioGroup.findViewWithTag(Integer.toString(i))).setEnabled(false);
            else {
                ((RadioButton) secondaryLockTypeRadioGroup.findViewWithTag(Integer.toString(i))).setEnabled(true);
            }

        }
        secondaryBoolean = true;
    }

    /**
     * relockMinutes 0 selects position 1.
     */
    void updateTimeoutSpinner() {
        timeoutSpinner.setSelection(settings.relockMinutes + 1);
    }

    /**
     * Every listener calls this before its update method, so the update redraws from what was just
     * stored.
     */
    void saveSettings() {
        AppLockDatabase.getInstance(getActivity().getApplicationContext()).updateGlobalSettings(settings);
    }

    /**
     * Each branch also tests its guard, so changes made by updateAppToggle or updateLockRecent are
     * ignored here.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (buttonView.getId() == R.id.settings_sw_onOff && appToggleBoolean) {
            if (isChecked) {
                settings.appEnabled = 1;
                appToggleTV.setText(getResources().getString(R.string.settings_turn_off_app));
                Toast.makeText(getActivity(), getResources().getString(R.string.app_turned_on), Toast.LENGTH_LONG)
                        .show();
            } else {
                Toast.makeText(getActivity(), getResources().getString(R.string.app_turned_off), Toast.LENGTH_LONG)
                        .show();
                settings.appEnabled = 0;
                appToggleTV.setText(getResources().getString(R.string.settings_turn_on_app));
            }
            // updateAppToggle then redraws switch and label from the saved value with its guard
            // down.
            saveSettings();
            updateAppToggle();
        }

        // Locking recents means inserting or deleting the recents key in the app table, not
        // changing a settings field. updateCustomRecent follows because the custom button depends
        // on that row.
        if (buttonView.getId() == R.id.settings_sw_lockRecent && lockRecentBoolean) {

            if (isChecked) {
                AppLockDatabase.getInstance(getActivity().getApplicationContext()).insertApp(RecentsConstants.recentsPkgKey);
            } else {
                AppLockDatabase.getInstance(getActivity().getApplicationContext()).deleteApp(RecentsConstants.recentsPkgKey);
            }
            saveSettings();
            updateLockRecent();
            updateCustomRecent();
        }
    }

    /**
     * Dispatches on view id. For checkboxes the click has already toggled the box, so isChecked
     * gives the new state.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.settings_btn_change_pattern) {
            // A null mode makes the pattern and PIN dialogs change only the stored secret, not
            // either lock type.
            PatternDialog patternDialog = new PatternDialog(getActivity(), null);
            patternDialog.show();
        } else if (v.getId() == R.id.settings_btn_change_pin) {
            PinDialog pinDialog = new PinDialog(getActivity(), null);
            pinDialog.show();
        } else if (v.getId() == R.id.btn_admin) {
            // An active admin is removed at once and the label changed here. Otherwise the system
            // add-admin screen is opened, and onResume updates the label after the user returns.
            if (devicePolicyManager.isAdminActive(deviceAdmin)) {
                devicePolicyManager.removeActiveAdmin(deviceAdmin);
                noAdminButton.setText(getResources().getString(R.string.settings_make_admin));
            } else {
                Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
                intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, new ComponentName(getActivity(),
                        DeviceAdminReceiver.class));
                intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, getResources().getString(R.string.policy));
                startActivity(intent);

            }
        } else if (v.getId() == R.id.btn_custom_recent) {
            AppLockInfo recentApp = AppLockDatabase.getInstance(getActivity().getApplicationContext()).getApp(RecentsConstants.recentsPkgKey);
            // Does nothing when the recents row is absent. appName is set on the local object
            // before it is put in the intent as the "app" extra.
            if (recentApp != null) {
                Intent customRecentIntent = new Intent(getContext(), CustomActivity.class);
                customRecentIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                recentApp.appName = "Recent Apps";
                customRecentIntent.putExtra("app", recentApp);
                startActivity(customRecentIntent);
            }

        } else if (v.getId() == R.id.cb_fingerprint) {
            // Unchecking also clears onlyFingerprint, since that option depends on this one. With
            // no finger enrolled, nothing is saved; the no-finger dialog opens and the box is
            // unchecked again.
            if (Reprint.hasFingerprintRegistered()) {

                if (((CheckBox) v).isChecked()) {
                    settings.fingerprint = 1;
                } else {
                    settings.fingerprint = 0;
                    settings.onlyFingerprint = 0;
                }
                saveSettings();
                updateFingerprint();
                updateOnlyFingerprint();
            } else {
                NoFingerDialog dialog = new NoFingerDialog(getActivity());
                dialog.show();
                ((CheckBox) v).setChecked(false);
            }
        } else if (v.getId() == R.id.btn_removeAds) {
            // Tries the store app's market scheme first and falls back to the web store page when
            // no activity handles that scheme.
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.galberia.applocker.pro")));
            } catch (android.content.ActivityNotFoundException anfe) {
                startActivity(
                        new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.galberia.applocker.pro")));
            }
        } else if (v.getId() == R.id.cb_only_fingerprint) {
            // With no finger enrolled nothing is saved here.
            if (Reprint.hasFingerprintRegistered()) {
                if (((CheckBox) v).isChecked()) {
                    settings.onlyFingerprint = 1;
                } else {
                    settings.onlyFingerprint = 0;
                }
                saveSettings();
                updateOnlyFingerprint();
            }
        } else if (v.getId() == R.id.cb_improveEngine) {
            // The click is reverted at once: enabling unchecks the box and disabling re-checks it.
            // The state only changes when the user toggles the service in accessibility settings,
            // and onResume's updateImproveEngine then shows the real state.
            if (((CheckBox) v).isChecked()) {
                cbImproveEngine.setChecked(false);
                currentDialog = new Dialog(getContext());
                currentDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
                currentDialog.setContentView(R.layout.dialog_enable_accessibility);
                currentDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                currentDialog.findViewById(R.id.b_settings).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        PermissionUtils.openAccessibilitySettings(SettingsFragment.this);
                        currentDialog.dismiss();
                    }
                });
                currentDialog.findViewById(R.id.b_cancel).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        currentDialog.dismiss();
                    }
                });
                currentDialog.show();
            } else {
                currentDialog = new Dialog(getContext());
                currentDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
                currentDialog.setContentView(R.layout.dialog_disable_accessibility);
                currentDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                currentDialog.findViewById(R.id.b_settings).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        PermissionUtils.openAccessibilitySettings(SettingsFragment.this);
                        currentDialog.dismiss();
                    }
                });
                currentDialog.findViewById(R.id.b_cancel).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        currentDialog.dismiss();
                    }
                });
                currentDialog.show();
                cbImproveEngine.setChecked(true);
            }
        } else if (v.getId() == R.id.cb_hide_pattern) {
            // stealthMode is stored as 1 when the box is checked and 0 when not.
            if (((CheckBox) v).isChecked()) {
                settings.stealthMode = 1;
            } else {
                settings.stealthMode = 0;
            }
            saveSettings();
            updateHidePattern();
        } else if (v.getId() == R.id.cb_shuffle_pinPad) {
            if (((CheckBox) v).isChecked()) {
                settings.shufflePinPad = 1;
            } else {
                settings.shufflePinPad = 0;
            }
            saveSettings();
            updateShufflePinPad();
        } else if (v.getId() == R.id.btn_vault) {
            // Tries an explicit activity of the vault package with a marker extra. If it resolves
            // but fails to start, the package's launch intent is used; if it does not resolve, the
            // store page is opened.
            Intent vltLaunchIntent = new Intent();
            vltLaunchIntent.setComponent(new ComponentName("com.galberia.vault", "com.galberia.vault.HomeActivity"));
            vltLaunchIntent.putExtra("from_app_lock", true);
            if (isActivityAvailable(vltLaunchIntent)) {
                try {
                    startActivity(vltLaunchIntent);
                } catch (Exception e) {
                    startActivity(getActivity().getPackageManager().getLaunchIntentForPackage("com.galberia.vault"));
                }
            } else {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.galberia.vault")));
                } catch (android.content.ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.galberia.vault")));
                }
            }
        } else if (v.getId() == R.id.cb_capture_intruder) {
            // From API 23, a missing camera or storage permission starts a request and returns
            // without saving; the box stays ticked until onRequestPermissionsResult decides. The
            // request code must match the case in that method.
            if (((CheckBox) v).isChecked()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (ContextCompat.checkSelfPermission(getActivity(), permissions[0]) != PackageManager.PERMISSION_GRANTED
                            || ContextCompat.checkSelfPermission(getActivity(), permissions[1]) != PackageManager.PERMISSION_GRANTED) {
                        requestPermissions(permissions, 256);
                        return;
                    }
                }
                settings.captureIntruder = 1;
            } else {
                settings.captureIntruder = 0;
            }
            saveSettings();
            updateCaptureIntruder();
        } else if (v.getId() == R.id.settings_btn_intruders) {
            startActivity(new Intent(getActivity(), ViewIntruders.class));
        } else if (v.getId() == R.id.cb_lock_notifications) {
            // Unchecking stores 0 and also shows a dialog asking the user to turn off the listener
            // service in system settings.
            if (((CheckBox) v).isChecked()) {
                settings.lockNotifications = 1;
            } else {
                settings.lockNotifications = 0;
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(getResources().getString(R.string.please_disable_service));
                builder.setMessage("Notification Service");
                builder.setPositiveButton(getResources().getString(R.string.ok),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // The settings action is given as a literal string, and a missing
                                // activity is caught and ignored.
                                try {
                                    startActivity(new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS"));
                                } catch (Exception e) {
                                }
                            }
                        });
                builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.setNegativeButton(
                        getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        });
                notificationAlert = builder.show();
            }
            // After saving, a missing listener access raises a second dialog asking for it,
            // whether the box was checked or unchecked, so two dialogs can be shown from one
            // click.
            saveSettings();
            updateNotificationCheckBox();
            if (!PermissionUtils.isNotificationListenerEnabled(getActivity())) {
                String s = "Notification Service";
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(getResources().getString(R.string.permissionRequired));
                builder.setMessage(s);
                builder.setPositiveButton(getResources().getString(R.string.grant),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                                try {
                                    startActivity(new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS"));
                                } catch (Exception e) {
                                }
                            }
                        });
                builder.setNegativeButton(
                        getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        });
                permissionAlert = builder.show();
            }
        } else if (v.getId() == R.id.cb_lock_new_apps) {
            // lockNewApps is stored as 1 when the box is checked and 0 when not.
            if (((CheckBox) v).isChecked()) {
                settings.lockNewApps = 1;
            } else {
                settings.lockNewApps = 0;
            }
            saveSettings();
            updateNewAppsCheckBox();
        }
    }

    /**
     * MATCH_DEFAULT_ONLY limits the query to activities that accept CATEGORY_DEFAULT; an empty
     * list means the vault screen cannot be opened.
     */
    private boolean isActivityAvailable(Intent intent) {
        return getActivity().getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).size() > 0;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        if (parent.getId() == R.id.settings_sp_timeout) {
            // This is the inverse of updateTimeoutSpinner: position 0 stores -1 and position 3
            // stores 2. Only a timeout change asks AppLockDatabase to reset all unlock times.
            settings.relockMinutes = position - 1;
            saveSettings();
            updateTimeoutSpinner();
            AppLockDatabase.getInstance(getActivity()).resetAllUnlockTimes();
        } else if (parent.getId() == R.id.settings_sp_wrong_tries) {
            // Position 0 stores one wrong try and position 4 stores five.
            settings.wrongTries = position + 1;
            saveSettings();
            updateWrongTriesSpinner();
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Every button in both groups must carry a numeric string tag, or parseInt throws.
        if (group.getId() == R.id.settings_radioGroup1 && lockTypeBoolean) {
            int selectedId = group.getCheckedRadioButtonId();
            int newlockType = Integer.parseInt(group.findViewById(selectedId).getTag().toString());
            // The tag "-1" in pattern or pin marks that no secret is set. Choosing that type then
            // opens the matching dialog in mode "p" and redraws the group from the unchanged
            // settings, so the old choice comes back; the dialog sets lockType itself on success.
            if (newlockType == 2) {
                if (settings.pattern.equalsIgnoreCase("-1")) {
                    PatternDialog patternDialog = new PatternDialog(getActivity(), "p");
                    patternDialog.show();
                    updateLockTypeGroup();
                    return;
                }
            } else if (newlockType == 3) {
                if (settings.pin.equalsIgnoreCase("-1")) {
                    PinDialog pinDialog = new PinDialog(getActivity(), "p");
                    pinDialog.show();
                    updateLockTypeGroup();
                    return;
                }
            }
            // Swaps types when the new primary equals the secondary: lockType 2 with altLockType
            // 3, choosing 3, leaves altLockType 2 and lockType 3.
            if (settings.altLockType == newlockType) {
                settings.altLockType = settings.lockType;
            }
            settings.lockType = newlockType;
            for (int i = 2; i <= 3; i++) {
                if (i == settings.lockType)
                    ((RadioButton) secondaryLockTypeRadioGroup.findViewWithTag(Integer.toString(i))).setEnabled(false);
                else {
                    ((RadioButton) secondaryLockTypeRadioGroup.findViewWithTag(Integer.toString(i))).setEnabled(true);
                }

            }
            saveSettings();
            updateLockTypeGroup();
            updateSecondaryGroup();
        } else if (group.getId() == R.id.settings_radioGroup2 && secondaryBoolean) {
            int selectedId = group.getCheckedRadioButtonId();
            int newlockType = Integer.parseInt(group.findViewById(selectedId).getTag().toString());
            // Same rule as the primary group, but the dialog gets mode "s" so success sets
            // altLockType.
            if (newlockType == 2) {
                if (settings.pattern.equalsIgnoreCase("-1")) {
                    PatternDialog patternDialog = new PatternDialog(getActivity(), "s");
                    patternDialog.show();
                    updateSecondaryGroup();
                    return;
                }
            } else if (newlockType == 3) {
                if (settings.pin.equalsIgnoreCase("-1")) {
                    PinDialog pinDialog = new PinDialog(getActivity(), "s");
                    pinDialog.show();
                    updateSecondaryGroup();
                    return;
                }
            }
            settings.altLockType = newlockType;
            saveSettings();
            updateLockTypeGroup();
            updateSecondaryGroup();
        }
    }

    /**
     * Refreshes what can change in system settings while this screen is away, such as the admin
     * state after the add-admin screen returns.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (noAdminButton != null && devicePolicyManager != null) {
            if (devicePolicyManager.isAdminActive(deviceAdmin)) {
                noAdminButton.setText(getResources().getString(R.string.settings_remove_admin));
            } else {
                noAdminButton.setText(getResources().getString(R.string.settings_make_admin));
            }
        }
        if (customRecentButton != null)
            updateCustomRecent();

        updateImproveEngine();

        updateCaptureIntruder();

        updateNotificationCheckBox();

    }

    /**
     * Dismisses any dialog still showing so none outlives the fragment.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (currentDialog != null) {
            currentDialog.dismiss();
        }
        if (pinDialogAlert != null) {
            pinDialogAlert.dismiss();
        }
        if (permissionAlert != null) {
            permissionAlert.dismiss();
        }
        if (notificationAlert != null) {
            notificationAlert.dismiss();
        }

    }

    /**
     * Sets the PIN. Mode "p" also makes PIN the primary lock type, mode "s" the secondary one, and
     * null changes only the PIN.
     */
    class PinDialog extends Dialog implements View.OnClickListener {
        TextView titleText;
        EditText et1, et2;
        Button comformButton, cancelButton, useGlobalPinButton;
        String mode = null;
        Activity activity;

        public PinDialog(Activity activity, String mode) {
            super(activity);
            this.activity = activity;
            this.mode = mode;
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.dialog_pin);
            setTitle("Edit Pin Code");
            titleText = (TextView) findViewById(R.id.dialog_pin_tv_title);
            comformButton = (Button) findViewById(R.id.dialog_pin_btn_comform);
            cancelButton = (Button) findViewById(R.id.dialog_pin_btn_cancel);
            cancelButton.setOnClickListener(this);
            comformButton.setOnClickListener(this);
            useGlobalPinButton = (Button) findViewById(R.id.dialog_pin_btn_useGlobalPin);
            useGlobalPinButton.setOnClickListener(this);
            et1 = (EditText) findViewById(R.id.dialog_pin_et_1);
            et2 = (EditText) findViewById(R.id.dialog_pin_et_2);

            // Copying the current attributes first keeps everything but the size, which is widened
            // to full screen width.
            WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
            lp.copyFrom(getWindow().getAttributes());
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            getWindow().setAttributes(lp);

            // The global-PIN button is hidden; it keeps this listener, but onClick has no branch
            // for it.
            useGlobalPinButton.setVisibility(View.GONE);

        }

        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.dialog_pin_btn_comform) {
                // At least two characters are required: "1" is rejected and "12" passes to the
                // match check.
                if (et1.getText().toString().length() > 1) {
                    // The entry must equal the confirmation; a mismatch shows an error in the
                    // title and keeps the dialog open.
                    if (et1.getText().toString().equalsIgnoreCase(et2.getText().toString())) {
                        settings.pin = et1.getText().toString();
                        if (mode != null) {
                            if (mode.equalsIgnoreCase("s")) {
                                settings.altLockType = 3;
                            } else if (mode.equalsIgnoreCase("p")) {
                                settings.lockType = 3;
                            }

                        }
                        // The pin goes both to AppLockDatabase.setPin and into the saved settings
                        // object.
                        AppLockDatabase.getInstance(getActivity()).setPin(settings.pin);
                        saveSettings();
                        updateLockTypeGroup();
                        updateSecondaryGroup();
                        dismiss();
                        Toast.makeText(getActivity(), getResources().getString(R.string.pin_changed), Toast.LENGTH_LONG)
                                .show();
                    } else {
                        titleText.setText(getResources().getString(R.string.pin_not_match));
                    }
                } else {
                    titleText.setText(getResources().getString(R.string.pin_length_not_match));
                }
            } else if (v.getId() == R.id.dialog_pin_btn_cancel) {
                dismiss();
            }
        }
    }

    /**
     * Takes a pattern in two draws. The first draw is held in first and sets confirm; the second
     * must match it.
     */
    class PatternDialog extends Dialog implements View.OnClickListener, MaterialLockView.PatternListener {
        TextView titleText;
        MaterialLockView mlv;
        boolean confirm = false;
        String first;
        Button cancelButton, useGlobalPatternButton;
        Activity activity;
        String mode;

        public PatternDialog(Activity activity, String mode) {
            super(activity);
            this.activity = activity;
            this.mode = mode;
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.dialog_pattern);
            titleText = (TextView) findViewById(R.id.dialog_pattern_tv_title);
            cancelButton = (Button) findViewById(R.id.dialog_pattern_btn_cancel);
            cancelButton.setOnClickListener(this);
            mlv = (MaterialLockView) findViewById(R.id.dialog_pattern_pattern);
            mlv.setOnPatternListener(this);
            useGlobalPatternButton = (Button) findViewById(R.id.dialog_pattern_btn_useGlobalPattern);
            useGlobalPatternButton.setOnClickListener(this);

            WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
            lp.copyFrom(getWindow().getAttributes());
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            getWindow().setAttributes(lp);

            // The global-pattern button is hidden; it keeps this listener, but onClick handles
            // only the cancel button.
            useGlobalPatternButton.setVisibility(View.GONE);
        }

        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.dialog_pattern_btn_cancel) {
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
            // A pattern of one cell is rejected and the dialog goes back to the first draw.
            if (simplePattern.length() > 1) {
                if (confirm) {
                    if (first.equalsIgnoreCase(simplePattern)) {

                        settings.pattern = simplePattern;
                        if (mode != null) {
                            if (mode.equalsIgnoreCase("s")) {
                                settings.altLockType = 2;
                            } else if (mode.equalsIgnoreCase("p")) {
                                settings.lockType = 2;
                            }

                        }
                        AppLockDatabase.getInstance(getActivity()).setPattern(settings.pattern);
                        saveSettings();
                        updateLockTypeGroup();
                        updateSecondaryGroup();
                        dismiss();
                        Toast.makeText(getActivity(), getResources().getString(R.string.pattern_changed),
                                Toast.LENGTH_LONG).show();
                        Log.d("Secondary", "onPatternDetected: " + settings.altLockType);

                    } else {
                        titleText.setText(getResources().getString(R.string.pattern_not_match));
                        confirm = false;
                    }
                } else {
                    first = simplePattern;
                    titleText.setText(getResources().getString(R.string.confirmPattern));
                    confirm = true;
                }
            } else {
                titleText.setText(getResources().getString(R.string.pattern_length_not_match));
                confirm = false;
            }
            // Clears the grid after each draw, whether it was accepted or not.
            mlv.clearPattern();
        }

    }

    /**
     * Shown when the fingerprint option is chosen with no finger enrolled. The settings button
     * opens system security settings; any other click only closes it.
     */
    class NoFingerDialog extends Dialog implements View.OnClickListener {
        Button callSettings, cancel;
        Activity activity;

        public NoFingerDialog(Activity activity) {
            super(activity);
            this.activity = activity;
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.dialog_no_finger_registered);
            cancel = (Button) findViewById(R.id.dialog_finger_btn_cancel);
            callSettings = (Button) findViewById(R.id.dialog_finger_btn_settings);
            cancel.setOnClickListener(this);
            callSettings.setOnClickListener(this);
            WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
            lp.copyFrom(getWindow().getAttributes());
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            getWindow().setAttributes(lp);

        }

        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.dialog_finger_btn_settings) {
                Intent callSettings = new Intent(android.provider.Settings.ACTION_SECURITY_SETTINGS);
                // NEW_TASK lets the settings screen start from this dialog's context.
                callSettings.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(callSettings);
                dismiss();
            } else {
                dismiss();
            }
        }
    }

    /**
     * The field is read as this.permissions because the parameter of the same name hides it.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Log.d("BC", "onRequestPermissionsResult");
        switch (requestCode) {
            case 256: {
                // an empty result counts as not granted
                boolean flag = grantResults.length > 0;
                for (int i : grantResults) {
                    if (i != PackageManager.PERMISSION_GRANTED) {
                        flag = false;
                        break;
                    }
                }
                // All granted stores 1. Otherwise, if neither permission may show a rationale, the
                // user has usually chosen not to be asked again, so 0 is stored and a dialog
                // offers the app's details page where the permissions can be granted by hand.
                if (flag) {
                    Log.d("BC", "onRequestPermissionsResult: ALL");
                    settings.captureIntruder = 1;
                    saveSettings();
                    updateCaptureIntruder();
                } else if (!shouldShowRequestPermissionRationale(this.permissions[0])
                        && !shouldShowRequestPermissionRationale(this.permissions[1])) {
                    Log.d("BC", "onRequestPermissionsResult: NO");
                    settings.captureIntruder = 0;
                    saveSettings();
                    updateCaptureIntruder();
                    String s = "Camera\nStorage";
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(getResources().getString(R.string.permissionRequired));
                    builder.setMessage(s);
                    builder.setPositiveButton(getResources().getString(R.string.grant),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                    try {
                                        Intent intent = new Intent();
                                        intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                        Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
                                        intent.setData(uri);
                                        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                                        startActivity(intent);
                                    } catch (Exception ignored) {
                                    }
                                }
                            });
                    builder.setNegativeButton(getResources().getString(R.string.cancel),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            });
                    pinDialogAlert = builder.show();
                }
                // Redraws from whatever is stored. After a plain denial nothing was saved, and
                // this unticks the box left ticked by the click.
                updateCaptureIntruder();
            }
        }
    }
}
