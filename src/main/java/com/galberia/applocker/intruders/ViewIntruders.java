/*
 * Hosts the intruder screens in one container. On each creation it clears the "new" flag, then
 * adds the list fragment on a fresh start only. Other fragments are pushed over the list through
 * addFragment.
 */
package com.galberia.applocker.intruders;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;

import com.galberia.applocker.pro.R;

import net.grandcentrix.tray.AppPreferences;

/**
 * Shows the intruder photos. Opening it marks them as seen, which clears the badge on the
 * intruder menu icon.
 */
public class ViewIntruders extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_intruders);
        // This runs on every creation, including a recreate after rotation, so the flag stays
        // cleared while the screen is open.
        new AppPreferences(getApplicationContext()).put("new", false);
        // After a restart the fragment manager brings the fragments back itself.
        if (savedInstanceState == null)
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.intruders_container, new IntruderListFragment()).commit();
    }

    /**
     * Shows the fragment in place of the current one; Back returns to the previous one.
     */
    public void addFragment(Fragment fragment) {
        // replace drops the current fragment's view, and addToBackStack lets Back undo the swap.
        // commit only schedules the change, which runs shortly after.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.intruders_container, fragment).addToBackStack(null).commit();
    }
}
