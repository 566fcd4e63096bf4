/*
 * Onboarding page that checks whether the vehicle device is active before the user continues. The
 * server url comes from the default shared preferences. A check runs only when OK is pressed while
 * the device is not yet ready: the button, skip text and message fade out, the progress bar shows,
 * and the reply leads to the ready state or the failure state. Once ready, OK moves the host
 * WelcomeActivity to its next page, and the skip text does so at any time. The frame animation
 * runs only between onResume and onPause.
 */
package com.obromex.ubi;

import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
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

import com.obromex.dd.networking.request.FetchTripsRequest;
import com.obromex.dd.networking.responses.ServerCheckResponse;
import com.obromex.ubi.customviews.CustomTypefaceSpan;
import com.obromex.ubi.utils.NetworkErrorHandler;
import com.obromex.ubi.utils.StyledFormatter;
import com.obromex.ubi.utils.ViewAnimations;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.selective.drive.R;

public class WelcomeObdFragment extends Fragment implements View.OnClickListener {
    private SpiceManager spiceManager;
    /**
     * Read once in onCreate from the "url" preference; empty if nothing was stored under that key.
     */
    private String url;
    private ProgressBar progressBar;
    private ImageView animationImage;
    private Button okButton;
    /**
     * Built once in onCreateView and reused by every status request.
     */
    private RequestListener<ServerCheckResponse> requestListener;
    private TextView notificationText;
    private TextView skipText;
    /**
     * Set only by showReadyState and never cleared, so after one success OK always advances.
     */
    private boolean deviceReady;

    public WelcomeObdFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getActivity() != null)
            spiceManager = ((WelcomeActivity) getActivity()).spiceManager;
        SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        url = defaultPrefs.getString("url", "");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_welcome_obd, container, false);

        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        animationImage = (ImageView) view.findViewById(R.id.imgAnimation);
        okButton = (Button) view.findViewById(R.id.btnOk);
        skipText = (TextView) view.findViewById(R.id.tvSkip);
        // The skip string is rendered as HTML markup.
        skipText.setText(Html.fromHtml(getString(R.string.Decive_skip)));
        notificationText = (TextView) view.findViewById(R.id.tvNotification);

        TextView enableTextView = (TextView) view.findViewById(R.id.enable);
        Typeface font = Typeface.createFromAsset(getResources().getAssets(), getString(R.string.font_file_medium));
        CustomTypefaceSpan clickSpan = new CustomTypefaceSpan(font);

        // StyledFormatter combines the heading and instruction strings with a span that uses the
        // medium font loaded from assets.
        enableTextView.setText(StyledFormatter.formatWithClickSpan(
                getString(R.string.Welcome_OBD),
                getString(R.string.Welcome_OBD_instruction),
                clickSpan));

        createRequestListener();

        okButton.setOnClickListener(this);
        skipText.setOnClickListener(this);
        return view;
    }

    private void requestDeviceStatus() {
        spiceManager.execute(new FetchTripsRequest(url), requestListener);
    }

    private void createRequestListener() {
        requestListener = new RequestListener() {
            @Override
            public void onRequestSuccess(Object o) {
                ServerCheckResponse statusResponse = (ServerCheckResponse) o;
                onServerCheck(statusResponse);
            }

            @Override
            public void onRequestFailure(SpiceException e) {
                NetworkErrorHandler.handleSpiceException(e, getActivity(), "");
                showFailureState();
            }

            public void onServerCheck(ServerCheckResponse statusResponse) {
                // A null reply changes nothing, so the progress bar stays and no button is shown
                // again.
                if (statusResponse != null) {
                    // The device counts as ready only when its spec exists and reports active; a
                    // missing spec or an inactive device both lead to the failure state.
                    if (statusResponse.getServerCheck().getDeviceSpec() != null) {
                        if (statusResponse.getServerCheck().getDeviceSpec().getActive()) {
                            showReadyState();
                        } else {
                            showFailureState();
                        }
                    } else {
                        showFailureState();
                    }
                }
            }
        };
    }

    private void showReadyState() {
        deviceReady = true;
        okButton.setText(getString(R.string.OK));
        notificationText.setText(getString(R.string.Device_ready));
        ViewAnimations.fadeOutAndHide(progressBar);
        ViewAnimations.fadeInAndShow(okButton);
        ViewAnimations.fadeInAndShow(notificationText);
    }

    private void showFailureState() {
        // OK is relabelled as try again, and since deviceReady stays false, pressing it runs
        // another check. The skip text is faded in here but not in showReadyState.
        okButton.setText(getString(R.string.Device_try_again));
        notificationText.setText(getString(R.string.Device_fail));
        ViewAnimations.fadeOutAndHide(progressBar);
        ViewAnimations.fadeInAndShow(okButton);
        ViewAnimations.fadeInAndShow(skipText);
        ViewAnimations.fadeInAndShow(notificationText);
    }

    @Override
    public void onResume() {
        super.onResume();
        AnimationDrawable frameAnimation =
                (AnimationDrawable) animationImage.getBackground();
        frameAnimation.start();
    }

    @Override
    public void onPause() {
        super.onPause();
        AnimationDrawable frameAnimation =
                (AnimationDrawable) animationImage.getBackground();
        frameAnimation.stop();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnOk:
                // While the device is not ready, the controls are hidden, progress is shown and
                // the server is asked again.
                if (!deviceReady) {
                    ViewAnimations.fadeInAndShow(progressBar);
                    ViewAnimations.fadeOutAndHide(okButton);
                    ViewAnimations.fadeOutAndHide(skipText);
                    ViewAnimations.fadeOutAndHide(notificationText);
                    requestDeviceStatus();
                } else {
                    if (getActivity() != null) {
                        ((WelcomeActivity) getActivity()).nextPage();
                    }
                }
                break;
            case R.id.tvSkip:
                if (getActivity() != null) {
                    ((WelcomeActivity) getActivity()).nextPage();
                }
                break;
        }
    }
}
