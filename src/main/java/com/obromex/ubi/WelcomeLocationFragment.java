/*
 * A welcome step that waits until location services are on and location permission is granted,
 * then enables the button that advances the host WelcomeActivity. While the screen is resumed, a
 * handler polls the GPS and permission state. Each tick updates the button, the status text and
 * the status text's click action. Permission is requested automatically on the first tick that
 * finds it missing. onPause stops both the frame animation and the polling.
 */
package com.obromex.ubi;

import android.Manifest;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.obromex.ubi.customviews.CustomTypefaceSpan;
import com.obromex.ubi.utils.AppUtils;
import com.obromex.ubi.utils.DeviceUtils;
import com.obromex.ubi.utils.PermissionUtils;
import com.obromex.ubi.utils.StyledFormatter;
import com.selective.drive.R;

public class WelcomeLocationFragment extends Fragment {

    private ImageView animationImage;
    private Button okButton;
    private Handler handler;
    private Runnable locationPoller;
    private TextView statusText;
    /**
     * Set once the automatic permission request has been made; it lasts for the life of the
     * fragment, so returning to the screen does not ask again automatically.
     */
    private boolean locationPermissionRequested;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_welcome_loc_service, container, false);
        animationImage = view.findViewById(R.id.imgAnimation);
        okButton = view.findViewById(R.id.btnOk);
        statusText = view.findViewById(R.id.tvStatus);

        // nextPage can only be reached while the button is enabled, which updateLocationStatus
        // allows only when both GPS and permission are on.
        okButton.setOnClickListener(view1 -> {
            ((WelcomeActivity)getActivity()).nextPage();
        });

        TextView enableTextView = view.findViewById(R.id.enable);
        Typeface mediumTypeface = Typeface.createFromAsset(getResources().getAssets(),
                getString(R.string.font_file_medium));
        String enableText = getString(R.string.location_services);
        String instructionText = getString(R.string.Welcome_AS_instruction);
        CustomTypefaceSpan onClick = new CustomTypefaceSpan(mediumTypeface);
        // The location-services phrase is styled with the medium typeface inside the instruction
        // sentence.
        enableTextView.setText(StyledFormatter.formatWithClickSpan(enableText, instructionText, onClick));

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        AnimationDrawable frameAnimation = (AnimationDrawable) animationImage.getBackground();
        frameAnimation.start();
        startLocationPolling();
    }

    // Re-checks GPS state and location permission once a second while the screen is visible
    private void startLocationPolling() {
        // A new Handler and Runnable are made on each resume, and onPause removes that same
        // Runnable to stop the loop.
        handler = new Handler();
        locationPoller = new Runnable() {
            @Override
            public void run() {
                updateLocationStatus(AppUtils.isGpsEnabled(getActivity()),
                        PermissionUtils.hasPermissions(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION));
                // The Runnable reposts itself every 1000 ms, and the loop ends only when onPause
                // removes the callback.
                handler.postDelayed(this, 1000);
            }
        };
        // The first check runs straight away rather than after one second.
        handler.post(locationPoller);
    }

    @Override
    public void onPause() {
        super.onPause();
        AnimationDrawable frameAnimation = (AnimationDrawable) animationImage.getBackground();
        frameAnimation.stop();
        handler.removeCallbacks(locationPoller);
    }

    private void updateLocationStatus(final boolean isGpsEnabled, boolean isLocationPermitted) {
        // The device helper is notified on every tick while both are on, not only when the state
        // changes.
        if (isGpsEnabled && isLocationPermitted)
            DeviceUtils.onLocationEnabled(getActivity());

        // Runs on every poll tick, but while permission is missing the request is issued
        // automatically only once; the status text click can issue it again.
        if (!isLocationPermitted && !locationPermissionRequested) {
            locationPermissionRequested = true;
            requestLocationPermission((WelcomeActivity) getActivity());
        }

        okButton.setEnabled(isGpsEnabled && isLocationPermitted);

        statusText.setText(isGpsEnabled && isLocationPermitted ?
                R.string.welcome_location_enabled : R.string.welcome_location_disabled);
        // The click listener is replaced on each tick so it captures the latest values; it opens
        // the location settings, requests permission, or does both.
        statusText.setOnClickListener(view -> {
            if (!isGpsEnabled)
                startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
            if (!isLocationPermitted)
                requestLocationPermission((WelcomeActivity)getActivity());
        });
    }

    public void requestLocationPermission(AppCompatActivity activity) {
        // Nothing is requested if permission is already granted; 102 is the request code that the
        // activity's permission result will carry.
        if (!PermissionUtils.hasPermissions(activity, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)) {
            PermissionUtils.requestPermissions(activity, 102,
                    Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        }
    }
}
