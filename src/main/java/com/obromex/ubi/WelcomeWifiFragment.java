/*
 * Runs one onboarding page that holds the user until Wi-Fi is switched on. onCreateView wires OK
 * and the status text and builds the styled instruction. onResume starts the background animation
 * and a self-reposting poller on a Handler, and onPause stops both, so the check only runs while
 * the page is resumed. OK hands control back to the hosting WelcomeActivity.
 */
package com.obromex.ubi;

import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.obromex.ubi.customviews.CustomTypefaceSpan;
import com.obromex.ubi.utils.AppUtils;
import com.obromex.ubi.utils.StyledFormatter;
import com.selective.drive.R;

/**
 * Welcome page of the smartphone setup that asks for Wi-Fi: OK is enabled while Wi-Fi is on, and
 * the status text opens the Wi-Fi settings while it is off.
 */
public class WelcomeWifiFragment extends Fragment {

    private ImageView animationImage;
    private Button okButton;
    private TextView statusText;
    private Handler handler;
    private Runnable wifiPoller;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_welcome_wifi, container, false);
        animationImage = view.findViewById(R.id.imgAnimation);
        okButton = view.findViewById(R.id.btnOk);
        statusText = view.findViewById(R.id.tvStatus);

        // The cast requires that the fragment is hosted by WelcomeActivity; nextPage moves the
        // setup on to the following page.
        okButton.setOnClickListener(v -> ((WelcomeActivity) getActivity()).nextPage());
        statusText.setOnClickListener(v -> startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS)));

        TextView enableTextView = view.findViewById(R.id.enable);
        // The medium font is loaded from the asset file named in resources and applied to the
        // instruction through a CustomTypefaceSpan.
        Typeface mediumTypeface = Typeface.createFromAsset(getResources().getAssets(), getString(R.string.font_file_medium));
        enableTextView.setText(StyledFormatter.formatWithClickSpan(getString(R.string.i_wifi),
                getString(R.string.i_wifi_instruction), new CustomTypefaceSpan(mediumTypeface)));
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        ((AnimationDrawable) animationImage.getBackground()).start();
        // Re-checks the Wi-Fi state once a second while the page is shown.
        handler = new Handler();
        // Each run reads the Wi-Fi state, updates OK and the status text, then schedules itself
        // 1000 ms later, so it loops until its callbacks are removed.
        wifiPoller = new Runnable() {
            @Override
            public void run() {
                boolean enabled = AppUtils.isWifiEnabled(getActivity().getApplicationContext());
                okButton.setEnabled(enabled);
                statusText.setText(enabled ? R.string.i_wifi_enabled : R.string.i_wifi_disabled);
                handler.postDelayed(this, 1000);
            }
        };
        // post runs the first check at once, so OK is right as soon as the page resumes instead of
        // one second later.
        handler.post(wifiPoller);
    }

    @Override
    public void onPause() {
        super.onPause();
        ((AnimationDrawable) animationImage.getBackground()).stop();
        // Removing the callbacks ends the loop. Without this the poller keeps running after pause.
        // A new Handler is created on every resume, so this removal is what keeps only one loop
        // alive.
        handler.removeCallbacks(wifiPoller);
    }
}
