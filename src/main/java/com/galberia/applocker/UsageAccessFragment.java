/*
 * Permission screen for usage access. Each view creation logs an analytics event, and a tap on the
 * button opens the usage access settings through PermissionUtils.openUsageAccessSettings, which
 * falls back to the main settings screen.
 */
package com.galberia.applocker;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.galberia.applocker.analytics.FacebookEvents;
import com.galberia.applocker.pro.R;

public class UsageAccessFragment extends Fragment implements View.OnClickListener {

    Button usageButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.usage_access_fragment, container, false);
        com.facebook.appevents.AppEventsLogger.newLogger(getActivity()).logEvent(FacebookEvents.usageAccessPermissionActivity);
        usageButton = (Button) view.findViewById(R.id.btn_usage);
        usageButton.setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View view) {
        // Below Lollipop the helper does nothing, and hasUsageAccess already reports true there.
        PermissionUtils.openUsageAccessSettings(getContext());
    }
}
