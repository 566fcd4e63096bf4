/*
 * Onboarding page that polls Bluetooth once a second while resumed. Each poll enables the OK
 * button and sets the ON/OFF status text to match. Every poll that finds Bluetooth on calls
 * DeviceUtils.initDevice again. The title's second part depends on the device type, and anything
 * other than "smartphone" gets welcome_bluetooth_title. OK moves the host WelcomeActivity to its
 * next page.
 */
package com.obromex.ubi;

import android.bluetooth.BluetoothAdapter;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.obromex.ubi.customviews.CustomTypefaceSpan;
import com.obromex.ubi.utils.DeviceUtils;
import com.obromex.ubi.utils.StyledFormatter;
import com.selective.drive.R;

public class BluetoothFragment extends Fragment {

    @BindView(R.id.imgAnimation)
    ImageView mImageViewFilling;
    @BindView(R.id.tvStatus)
    TextView mTvBluetoothStatus;
    @BindView(R.id.btnOk)
    Button mBtnOk;

    private Handler handler;
    private Runnable pollRunnable;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_welcome_bluetooth, container, false);
        ButterKnife.bind(this, rootView);
        mBtnOk.setOnClickListener((v -> {
            ((WelcomeActivity) getActivity()).nextPage();
        }));
        Typeface tf = Typeface.createFromAsset(getActivity().getAssets(), getString(R.string.font_file_medium));
        CustomTypefaceSpan span = new CustomTypefaceSpan(tf);
        TextView tvTitle = (TextView) rootView.findViewById(R.id.tvTitle);
        tvTitle.setText(StyledFormatter.formatWithClickSpan(getString(R.string.bluetooth_enabled),
                !DeviceUtils.getDeviceType(getActivity()).equals("smartphone") ? getString(R.string.welcome_bluetooth_title) :
                        getString(R.string.welcome_bluetooth_as_title), span));
        return rootView;
    }

    @Override
    public void onResume() {
        // The image background must be an AnimationDrawable; unlike the other pages there is no
        // instanceof check, so any other drawable throws ClassCastException here and in onPause.
        super.onResume();
        ((AnimationDrawable) mImageViewFilling.getBackground()).start();
        startPolling();
    }

    private void updateState(boolean isBluetoothEnabled) {
        if (isBluetoothEnabled){
            DeviceUtils.initDevice(getActivity());
        }
        mBtnOk.setEnabled(isBluetoothEnabled);
        mTvBluetoothStatus.setText(String.format(getString(R.string.welcome_bluetooth_status), getString(isBluetoothEnabled ? R.string.ON : R.string.OFF)));
    }

    /**
     * A new Handler and Runnable are made on every resume, and onPause removes the current one, so
     * resume and pause must stay paired. The first check is posted at once, then each run reposts
     * itself 1000 ms later.
     */
    private void startPolling() {
        handler = new Handler();
        pollRunnable = new Runnable() {

            @Override
            public void run() {
                updateState(isBluetoothEnabled());
                handler.postDelayed(this, 1000);
            }
        };
        handler.post(pollRunnable);
    }

    @Override
    public void onPause() {
        super.onPause();
        ((AnimationDrawable) mImageViewFilling.getBackground()).stop();
        handler.removeCallbacks(pollRunnable);
    }

    /**
     * Returns false when the device has no adapter, so the button stays disabled.
     */
    private boolean isBluetoothEnabled() {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        return bluetoothAdapter != null && bluetoothAdapter.isEnabled();
    }
}
