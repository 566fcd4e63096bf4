/*
 * Onboarding page for a Bosch device: it shows a frame animation and styled instruction text, and
 * its OK button moves the host WelcomeActivity to the next page. When the view is created it calls
 * DeviceUtils.initDevice, but only if PermissionUtils reports the required permissions. On resume,
 * a stored beaconConnected preference replaces the animation with a finished image.
 */
package com.obromex.ubi;

import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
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
import com.obromex.ubi.utils.PermissionUtils;
import com.obromex.ubi.utils.StyledFormatter;
import com.selective.drive.R;

public class BoschFragment extends Fragment implements View.OnClickListener {


    @BindView(R.id.btnOk)
    Button btnOk;
    @BindView(R.id.imgAnimation)
    ImageView mImageViewFilling;
    @BindView(R.id.enable)
    TextView tvEnable;

    /**
     * Default shared preferences; only beaconConnected is read here.
     */
    private SharedPreferences prefs;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_welcome_bosch, container, false);
        ButterKnife.bind(this, rootView);
        Typeface font = Typeface.createFromAsset(getResources().getAssets(), getString(R.string.font_file_medium));
        CustomTypefaceSpan span = new CustomTypefaceSpan(font);
        tvEnable.setText(StyledFormatter.formatWithClickSpan(getString(R.string.Welcome_ibeacon),
                getString(R.string.Welcome_ibeacon_bosch_instruction), span));

        btnOk.setOnClickListener(this);

        ensureBluetoothOn();

        return rootView;
    }


    /**
     * Stops the animation, then replaces the background with a static drawable; afterwards the
     * instanceof checks in onResume and onPause skip it.
     */
    private void showConnected() {
        if (mImageViewFilling.getBackground() instanceof AnimationDrawable) {
            ((AnimationDrawable) mImageViewFilling.getBackground()).stop();
        }
        mImageViewFilling.setBackgroundResource(R.drawable.bosch_done);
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

    @Override
    public void onPause() {
        super.onPause();
        if (mImageViewFilling.getBackground() instanceof AnimationDrawable) {
            ((AnimationDrawable) mImageViewFilling.getBackground()).stop();
        }
    }

    @Override
    public void onClick(View view) {
        // btnOk is the only view given this listener, so no other case is needed.
        switch (view.getId()) {
            case R.id.btnOk:
                ((WelcomeActivity) getActivity()).nextPage();
                break;
        }
    }

    /**
     * Only calls DeviceUtils.initDevice when the required permissions are held, otherwise does
     * nothing; it runs once per view creation.
     */
    private void ensureBluetoothOn() {
        if (PermissionUtils.hasRequiredPermissions(getActivity())){
            DeviceUtils.initDevice(getActivity());
        }
    }
}
