package com.galberia.applocker;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.github.ajalt.reprint.core.AuthenticationFailureReason;
import com.github.ajalt.reprint.core.AuthenticationListener;
import com.github.ajalt.reprint.core.Reprint;

/**
 * Shows one fingerprint prompt and broadcasts each outcome. isActive is true from onCreate until
 * onDestroy.
 */
public class FingerprintActivity extends Activity {
    public static boolean isActive = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("FingerprintActivity", "onCreate: ");
        authenticate();
        // This receiver is unregistered in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(closeReceiver, new IntentFilter("action_close"));
        isActive = true;
    }

    void authenticate() {
        Reprint.initialize(this);/*Initialization*/
        Reprint.authenticate(new AuthenticationListener() {
            @Override
            public void onSuccess(int moduleTag) {
                // The result is broadcast before finish(), so listeners get success even as this
                // screen closes.
                signalResult(true);
                Log.d("FP", "onSuccess:");
                finish();
            }

            @Override
            public void onFailure(AuthenticationFailureReason failureReason, boolean fatal, CharSequence errorMessage, int moduleTag, int errorCode) {
                // Failure reports false but keeps the screen open, so one prompt can send several
                // false results.
                signalResult(false);
                Log.d("FP", "onFailure:");
            }
        });
    }

    private void signalResult(boolean result) {
        Intent intent = new Intent();
        intent.setAction("com.galberia.applocker.pro.fp_bc");
        // A local broadcast reaches only receivers in this app, and no other app can send one.
        intent.setPackage(getPackageName());
        intent.putExtra("result", result);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private BroadcastReceiver closeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equalsIgnoreCase("action_close"))//check action to close Activity
                finish();
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d("FingerprintActivity", "onDestroy: ");
        // Cleanup runs on every destroy, so a recreated screen starts with one receiver and one
        // scan.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(closeReceiver);
        Reprint.cancelAuthentication();
        isActive = false;

    }

    /**
     * super is not called, so no view state is saved.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        //nothing is saved
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        //go to home when user taps on back button to close this screen.
        Intent i = new Intent(Intent.ACTION_MAIN);
        i.addCategory(Intent.CATEGORY_HOME);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);
    }
}
