/*
 * Shows a setup step that waits for a beacon connection through BoschConnectionManager and then
 * shows either a connected or a not-connected state. Each search hides the buttons, registers this
 * fragment as the manager's listener and posts a 20-second check. A bosch_connected event or an
 * already connected beacon shows the connected state and cancels that check. A disconnected event
 * or the timeout shows the not-connected state, which starts a new search when permissions allow;
 * without the permissions, location permissions are requested. Enter, once connected, and skip
 * both move WelcomeActivity to its next page.
 */
package com.obromex.ubi;

import android.Manifest;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.obromex.dd.tracking.BoschConnectionManager;
import com.obromex.ubi.utils.PermissionUtils;
import com.selective.drive.R;

public class SetupBoschCompleteFragment extends Fragment implements BoschConnectionManager.BoschEventListener {

    private SharedPreferences prefs;
    @BindView(R.id.imgAnimation)
    ImageView imageViewCompleted;
    @BindView(R.id.btnEnterApp)
    Button mEnterApp;
    @BindView(R.id.progressBar)
    ProgressBar mProgressBar;
    @BindView(R.id.setupComplete)
    TextView mSetupComplete;
    @BindView(R.id.tvReadyDrive)
    TextView mTvReadyDrive;
    @BindView(R.id.tvSkip)
    TextView mTvSkip;
    @BindView(R.id.tvSearching)
    TextView mTvSearching;
    private Handler handler;
    private BoschConnectionManager connectionManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        handler = new Handler();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_welcome_setup_complete_bosch,
                container, false);
        ButterKnife.bind(this, view);
        mTvSkip.setText(Html.fromHtml(getString(R.string.Decive_skip)));
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // A stored beaconConnected flag skips the search entirely.
        if (prefs.getBoolean("beaconConnected", false)) {
            showConnected();
        } else {
            mProgressBar.setVisibility(View.VISIBLE);
            startSearch();
        }
    }

    @OnClick(R.id.btnEnterApp)
    public void onEnterClick() {
        // Enter moves on only while the flag is set; otherwise it starts a new search.
        if (prefs.getBoolean("beaconConnected", false)) {
            ((WelcomeActivity) getActivity()).nextPage();
        } else {
            mProgressBar.setVisibility(View.VISIBLE);
            startSearch();
        }
    }

    @OnClick(R.id.tvSkip)
    public void onSkipClick() {
        ((WelcomeActivity) getActivity()).nextPage();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cancels the pending timeout and stops the animation; onResume decides the state again.
        handler.removeCallbacks(connectionCheckRunnable);
        AnimationDrawable anim = (AnimationDrawable) imageViewCompleted.getBackground();
        anim.stop();
    }

    @Override
    public void onEvent(String event) {
        // Events are ignored unless the fragment is attached to its activity.
        if(isAdded()){
            if(event.equals("bosch_connected")){
                showConnected();
            }
            if(event.equals("disconnected")){
                showNotConnected();
            }
        }
    }

    private void startSearch() {
        mEnterApp.setVisibility(View.GONE);
        mTvSkip.setVisibility(View.GONE);
        mSetupComplete.setText("");
        mTvReadyDrive.setText("");
        mTvSearching.setVisibility(View.VISIBLE);

        if (PermissionUtils.hasRequiredPermissions(getActivity())){
            // The check is posted before connectionManager is set, but both steps run in this same
            // call, so the field is set before the check can run.
            handler.postDelayed(connectionCheckRunnable, 20000);

            connectionManager = BoschConnectionManager.getInstance(getContext());
            connectionManager.setListener(this);

            // A beacon that is already connected sends no event, so its state is checked directly
            // here.
            if(connectionManager.isBeaconConnected()){
                showConnected();
            }
        } else {
            showNotConnected();
            requestLocationPermissions((WelcomeActivity) getActivity());
        }
    }

    public void requestLocationPermissions(AppCompatActivity activity){
        // Asks only when either location permission is missing, using request code 102.
        if (!PermissionUtils.hasPermissions(activity,
                new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION})){
            PermissionUtils.requestPermissions(activity, 102,
                    new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION});
        }
    }

    private void showConnected() {
        // Cancelling the timeout keeps it from switching the screen back to the not-connected
        // state.
        handler.removeCallbacks(connectionCheckRunnable);
        mTvSearching.setVisibility(View.GONE);
        mEnterApp.setVisibility(View.VISIBLE);
        mEnterApp.setText(R.string.Welcome_enter_app);
        imageViewCompleted.setVisibility(View.VISIBLE);
        mProgressBar.setVisibility(View.GONE);
        mSetupComplete.setText(R.string.welcome_bosch_success);
        mTvReadyDrive.setText(R.string.Welcome_setup_finish_2);
        AnimationDrawable anim = (AnimationDrawable) imageViewCompleted.getBackground();
        anim.start();
        mTvSkip.setVisibility(View.GONE);
    }

    private void showNotConnected() {
        mTvSearching.setVisibility(View.VISIBLE);
        handler.removeCallbacks(connectionCheckRunnable);
        // With permissions startSearch runs first and clears the texts, so the not-connected texts
        // set after it are the ones shown; it also posts a new 20 second timeout, so the check
        // repeats. Without them startSearch is what showed this state, and no search can run.
        if (PermissionUtils.hasRequiredPermissions(getActivity())) startSearch();
        mSetupComplete.setText(R.string.welcome_bosch_not_established);
        mTvReadyDrive.setText(R.string.welcome_bosch_not_established_description);
        mEnterApp.setVisibility(View.GONE);
        mTvSkip.setVisibility(View.VISIBLE);
        AnimationDrawable anim = (AnimationDrawable) imageViewCompleted.getBackground();
        anim.stop();
        imageViewCompleted.setVisibility(View.GONE);
    }

    // Switches to the not-connected state if the beacon did not connect in time
    private final Runnable connectionCheckRunnable = new Runnable() {
        @Override
        public void run() {
            if (connectionManager!=null && !connectionManager.isBeaconConnected()) {
                showNotConnected();
            }
        }
    };
}
