/*
 * Onboarding page that connects a beacon device over Bluetooth. With no Bluetooth adapter the OK
 * button shows an unsupported message. With the adapter off it opens the system enable dialog, and
 * an OK result replays the click. Otherwise it runs startScan, guarded by a 10-second timeout.
 * Results arrive through onEvent, or through isBeaconConnected right after the scan starts, and
 * switch the page to its connected or failed state. Once connected, isConnecting is true and the
 * same button moves the host WelcomeActivity to its next page; a stored beaconConnected preference
 * shows that state straight away on resume.
 */
package com.obromex.ubi;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.obromex.dd.tracking.IBeaconConnectionManager;
import com.obromex.ubi.customviews.CustomTypefaceSpan;
import com.obromex.ubi.utils.StyledFormatter;
import com.obromex.ubi.utils.ViewAnimations;
import com.selective.drive.R;

public class BeaconFragment extends Fragment implements View.OnClickListener, IBeaconConnectionManager.IBeaconEventListener {


    @BindView(R.id.btnOk)
    Button btnOk;
    @BindView(R.id.imgAnimation)
    ImageView mImageViewFilling;
    @BindView(R.id.progressBar)
    ProgressBar progressBar;
    @BindView(R.id.tvSkip)
    TextView tvSkip;
    @BindView(R.id.tvNotification)
    TextView tvNotification;
    @BindView(R.id.tvNotificationAdd)
    TextView tvNotificationAdd;
    @BindView(R.id.tvNotificationFound)
    TextView tvNotificationFound;
    @BindView(R.id.enable)
    TextView tvEnable;

    private BluetoothAdapter bluetoothAdapter;
    private IBeaconConnectionManager beaconManager;
    private Handler handler;
    private SharedPreferences prefs;

    /**
     * Set true only by showConnected and false by both failure paths; while true, an OK click
     * advances instead of scanning.
     */
    private boolean isConnecting = false;
    /**
     * Fires 10 seconds after startScan unless a connect, a failure or onPause removes it first;
     * the null check skips it if no scan was ever started.
     */
    private final Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            if (beaconManager != null) {
                beaconManager.stopScan();
                showFailed();
            }
        }
    };


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        handler = new Handler();
        // Null on hardware without Bluetooth; onClick checks for that before anything else.
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_welcome_ibeacon, container, false);
        ButterKnife.bind(this, rootView);
        tvSkip.setText(Html.fromHtml(getString(R.string.Decive_skip)));
        Typeface font = Typeface.createFromAsset(getResources().getAssets(), getString(R.string.font_file_medium));
        CustomTypefaceSpan span = new CustomTypefaceSpan(font);
        tvEnable.setText(StyledFormatter.formatWithClickSpan(getString(R.string.Welcome_ibeacon), getString(R.string.Welcome_ibeacon_instruction), span));

        btnOk.setOnClickListener(this);
        tvSkip.setOnClickListener(this);

        return rootView;
    }

    /**
     * Removing the timeout first keeps a late timer from turning a connected page back into a
     * failed one. The frame animation is stopped before its background becomes a static image,
     * after which the instanceof checks in onResume and onPause no longer match.
     */
    private void showConnected() {
        isConnecting = true;
        handler.removeCallbacks(timeoutRunnable);
        btnOk.setText(getString(R.string.done_group).toUpperCase());
        tvNotificationFound.setText(getString(R.string.Device_ready));

        if (mImageViewFilling.getBackground() instanceof AnimationDrawable) {
            ((AnimationDrawable) mImageViewFilling.getBackground()).stop();
        }
        mImageViewFilling.setBackgroundResource(R.drawable.usb_6);

        ViewAnimations.fadeOutAndHide(progressBar);
        ViewAnimations.fadeOutAndHide(tvNotification);
        ViewAnimations.fadeOutAndHide(tvNotificationAdd);
        ViewAnimations.fadeInAndShow(btnOk);
        ViewAnimations.fadeInAndShow(tvNotificationFound);

    }

    private void showFailed() {
        isConnecting = false;
        handler.removeCallbacks(timeoutRunnable);

        // getString needs the fragment attached to an activity, and this method can run from the
        // timeout; the fades below only touch views and run either way.
        if (isAdded()) {
            tvNotification.setText(getString(R.string.Device_fail));
            tvNotificationAdd.setText(getString(R.string.Device_fail_add));
            btnOk.setText(getString(R.string.Device_try_again));
        }

        ViewAnimations.fadeOutAndHide(progressBar);
        ViewAnimations.fadeInAndShow(btnOk);
        ViewAnimations.fadeInAndShow(tvSkip);
        ViewAnimations.fadeInAndShow(tvNotification);
        ViewAnimations.fadeInAndShow(tvNotificationAdd);
    }

    /**
     * Unlike showFailed, it leaves tvNotification untouched. The Try again button leads back here
     * because bluetoothAdapter is set only in onCreate.
     */
    private void showBluetoothUnsupported() {
        isConnecting = false;
        handler.removeCallbacks(timeoutRunnable);

        tvNotificationAdd.setText(getString(R.string.Ibeacon_bluetooth_unsupported));
        btnOk.setText(getString(R.string.Device_try_again));

        ViewAnimations.fadeOutAndHide(progressBar);
        ViewAnimations.fadeInAndShow(btnOk);
        ViewAnimations.fadeInAndShow(tvSkip);
        ViewAnimations.fadeInAndShow(tvNotificationAdd);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mImageViewFilling.getBackground() instanceof AnimationDrawable) {
            ((AnimationDrawable) mImageViewFilling.getBackground()).start();
        }
        if (prefs.getBoolean("beaconConnected", false)) {
            showConnected();
        }
    }

    /**
     * Cancelling the timeout here keeps it from firing into a paused page.
     */
    @Override
    public void onPause() {
        super.onPause();
        handler.removeCallbacks(timeoutRunnable);
        if (mImageViewFilling.getBackground() instanceof AnimationDrawable) {
            ((AnimationDrawable) mImageViewFilling.getBackground()).stop();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnOk:
                if (bluetoothAdapter == null) {
                    showBluetoothUnsupported();
                } else if (!bluetoothAdapter.isEnabled()) {
                    // Request code 1 is the one matched in onActivityResult.
                    startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), 1);
                } else if (!isConnecting) {
                    ViewAnimations.fadeInAndShow(progressBar);
                    ViewAnimations.fadeOutAndHide(btnOk);
                    ViewAnimations.fadeOutAndHide(tvSkip);
                    ViewAnimations.fadeOutAndHide(tvNotification);
                    startScan();
                } else {
                    ((WelcomeActivity) getActivity()).nextPage();
                }
                break;
            case R.id.tvSkip:
                ((WelcomeActivity) getActivity()).nextPage();
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 1:
                if (resultCode == Activity.RESULT_OK) {
                    // Replaying the click now that Bluetooth is on reaches the scan branch, or
                    // advances if already connected.
                    onClick(btnOk);
                } else {
                    Toast.makeText(getActivity(), getString(R.string.Ibeacon_bluetooth_required), Toast.LENGTH_LONG).show();
                }
                break;
            default:
                break;
        }
    }

    /**
     * A scan needs a stored deviceMEID and a deviceType other than "ble"; an empty MEID or a "ble"
     * type goes straight to the failure state. The timer and the scan both use 10000 ms, and the
     * immediate isBeaconConnected check covers a device that is already connected.
     */
    private void startScan() {
        if (prefs.getString("deviceMEID", "").equals("")) {
            showFailed();
        } else if (!prefs.getString("deviceType", "").equals("ble")) {
            handler.postDelayed(timeoutRunnable, 10000);
            beaconManager = IBeaconConnectionManager.getInstance(getContext());
            beaconManager.startScanning(10000);
            beaconManager.setListener(this);
            if (beaconManager.isBeaconConnected()) {
                showConnected();
            }
        } else {
            showFailed();
        }
    }

    /**
     * Only the exact strings "connected" and "disconnected" change the page, and events are
     * dropped while the fragment is not added, since both handlers read string resources.
     */
    @Override
    public void onEvent(String event) {
        if (isAdded()) {
            if (event.equals("connected")) {
                showConnected();
            }
            if (event.equals("disconnected")) {
                showFailed();
            }
        }
    }
}
