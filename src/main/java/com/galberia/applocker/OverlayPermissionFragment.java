/*
 * Permission screen for overlay access. Creating the view inflates the layout, logs an analytics
 * event and wires the button; a tap hands off to PermissionUtils.requestOverlayPermission with
 * this fragment's activity.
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

public class OverlayPermissionFragment extends Fragment implements View.OnClickListener {

    Button permissionButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.overlay_permission_fragment, container, false);
        // The event is logged on every view creation, so a recreated view logs it again.
        com.facebook.appevents.AppEventsLogger.newLogger(getActivity()).logEvent(FacebookEvents.overlayPermissionActivity);
        permissionButton = (Button) view.findViewById(R.id.btn_usage);
        permissionButton.setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View view) {
        PermissionUtils.requestOverlayPermission(getActivity(), 23);
    }
}
