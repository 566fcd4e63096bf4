/*
 * Startup screen that finds the server URL, checks it with a FetchTripsRequest and, on success,
 * stores setup values and routes to the start screen. onCreate prepares the image loader, the
 * saved language, the background image, the fade animations and the CallSaverService, and fills
 * the URL field. onResume checks a known URL at once, while the submit button checks whatever was
 * typed. One shared request listener handles success, saving the URL and the analytics and auth
 * settings, and failure, bringing the form back with a message. Progress and form views swap
 * through fade animations that set visibility when they end.
 */
package com.obromex.ubi;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.obromex.dd.CallSaverService;
import com.obromex.dd.UBIApplication;
import com.obromex.dd.networking.NetworkingService;
import com.obromex.dd.networking.request.FetchTripsRequest;
import com.obromex.dd.networking.responses.ServerCheckResponse;
import com.obromex.ubi.utils.UbiTextUtils;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.selective.drive.R;

public class InitActivity extends AppCompatActivity {

    /**
     * Started in onStart, stopped in onDestroy; fetchConfig runs requests on it and finishInit
     * passes it on to routeToStartScreen.
     */
    private final SpiceManager spiceManager = new SpiceManager(NetworkingService.class);

    private SharedPreferences preferences;
    private EditText clientIdField;
    private View progressView;
    private View fieldsView;
    private TextView errorText;
    private TextView progressText;
    private Animation progressFadeIn;
    private Animation progressFadeOut;
    private Animation fieldsFadeIn;
    private Animation fieldsFadeOut;
    /**
     * Built once in onCreate, before onResume can call fetchConfig, and reused for every check.
     */
    private RequestListener<ServerCheckResponse> requestListener;

    /**
     * URL of the latest check; fetchConfig overwrites it before each request and the success
     * handler stores it under "url".
     */
    private String serverUrl;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_init);

        // The ImageLoader singleton must be initialised once before displayImage; a second init is
        // skipped if it already ran.
        if (!ImageLoader.getInstance().isInited()) {
            ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext()).build();
            ImageLoader.getInstance().init(config);
        }

        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // The language from a_2.a() is saved only when no choice exists yet, so a stored language
        // is kept on later launches.
        if(preferences.getString("preferred_language","").isEmpty()){
            preferences.edit().putString("preferred_language", a.a.a.a.a_2.a().getLanguage()).apply();
        }
        a.a.a.a.a_2.a(this, "preferred_language", true);

        if(!UbiTextUtils.isNullOrEmptyOrNullString("tenant.example")){
            preferences.edit().putString("url", "tenant.example").apply();
        }
        // Empty when nothing was stored; onResume then leaves the form for manual entry.
        serverUrl = preferences.getString("url","");
        ImageView background = (ImageView) findViewById(R.id.imageBg);
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();
        // Background image URL comes from preferences and is cached in memory and on disk for
        // later launches.
        ImageLoader.getInstance().displayImage(preferences.getString("login_bg_image", ""), background, options);

        fieldsView = findViewById(R.id.llFields);
        progressView = findViewById(R.id.rlProgress);
        errorText = (TextView) findViewById(R.id.tvError);
        progressText = (TextView) findViewById(R.id.tvProgress);
        clientIdField = (EditText) findViewById(R.id.editClientId);

        // Fade-outs set their view GONE when they end and fade-ins set it VISIBLE, through
        // VisibilityAnimationListener.
        progressFadeIn = createFadeIn(progressView);
        progressFadeOut = createFadeOut(progressView);
        fieldsFadeIn = createFadeIn(fieldsView);
        fieldsFadeOut = createFadeOut(fieldsView);

        // Prefills the field with the stored URL so a failed automatic check can be resubmitted
        // unchanged.
        clientIdField.setText(serverUrl);
        createRequestListener();

        // Starts CallSaverService on every creation with the idle phone state as its "action"
        // extra.
        Intent callIntent = new Intent(InitActivity.this, CallSaverService.class);
        callIntent.putExtra("action", TelephonyManager.EXTRA_STATE_IDLE);
        startService(callIntent);

        Button btnSubmit = (Button) findViewById(R.id.btnSubmit);

        ProgressBar rotateProgressBar = (ProgressBar) findViewById(R.id.progressLogging);
        Animation rotateAnimation = AnimationUtils.loadAnimation(this, R.anim.rotate);
        // Forces one second per rotation whatever duration the animation resource holds.
        rotateAnimation.setDuration(DateUtils.SECOND_IN_MILLIS);
        rotateProgressBar.startAnimation(rotateAnimation);

        // The typed text is sent as is, with no trimming or emptiness check.
        btnSubmit.setOnClickListener(view -> fetchConfig(clientIdField.getText().toString()));
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, so returning to this screen with a known URL fires another check;
        // after a failure serverUrl holds the last attempted URL, so resuming retries it.
        if (!serverUrl.equals("")) {
            fieldsView.setVisibility(View.GONE);
            fetchConfig(serverUrl);
        }
    }

    private void createRequestListener() {
        requestListener = new RequestListener<ServerCheckResponse>() {
            @Override
            public void onRequestSuccess(ServerCheckResponse response) {
                handleResponse(response);
            }

            @Override
            public void onRequestFailure(SpiceException spiceException) {
                handleFailure();
            }

            public void handleResponse(ServerCheckResponse response) {
                // A null response or a missing server check counts as a failure.
                if (response != null && response.getServerCheck() != null) {
                    preferences.edit().putBoolean("initialized", true).apply();
                    preferences.edit().putString("url", serverUrl).apply();
                    // A tracking id of "" or "false" turns analytics off; any other value turns it
                    // on and is saved under "ga_trackingId".
                    if (response.getServerCheck().getAppInfo().getGaTrackingId().equals("")
                            || response.getServerCheck().getAppInfo().getGaTrackingId().equals("false")) {
                        GoogleAnalytics.getInstance(InitActivity.this).setAppOptOut(true);
                    } else {
                        GoogleAnalytics.getInstance(InitActivity.this).setAppOptOut(false);
                        preferences.edit().putString("ga_trackingId", response.getServerCheck().getAppInfo().getGaTrackingId()).apply();
                    }

                    // Only an empty auth key is written here, clearing any stored one; a non-empty
                    // key is not saved by this code.
                    if(response.getServerCheck().getAuthKey().equals("")){
                        preferences.edit().putString("auth_key", "").apply();
                    }

                    finishInit();
                } else {
                    handleFailure();
                }
            }
        };
    }

    private void finishInit() {
        // routeToStartScreen picks the next screen; the callback fades out and finishes this
        // activity so Back does not return here.
        UBIApplication.routeToStartScreen(InitActivity.this, spiceManager, () -> {
            overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
            finish();
        });
    }

    private void handleFailure() {
        // This test reads the stored preference, not serverUrl, so a first-time user with a wrong
        // URL gets the form back with the init message instead of the network message.
        if (!TextUtils.isEmpty(preferences.getString("url", ""))) {
            // Sets the progress text as well, though showFields then fades the progress view out.
            progressText.setText(getString(R.string.check_interent_progress_message) + ".");

            // If a URL was stored by an earlier run, a failure brings the form back with a network
            // message; submitting it or resuming the screen checks again.
            showFields();
            errorText.setText(getString(R.string.check_interent_progress_message));
        } else {
            fieldsView.setVisibility(View.VISIBLE);
            showFields();
            errorText.setText(getResources().getString(R.string.init_activity_message));
        }
    }

    /**
     * Stores the URL first so the success handler saves the URL that was actually checked.
     */
    private void fetchConfig(String url) {
        serverUrl = url;
        showProgress();
        spiceManager.execute(new FetchTripsRequest(url), requestListener);
    }

    @Override
    protected void onStart() {
        if (!spiceManager.isStarted()) {
            spiceManager.start(this);
        }
        super.onStart();
    }

    @Override
    protected void onDestroy() {
        if (spiceManager.isStarted()) {
            spiceManager.shouldStop();
        }
        super.onDestroy();
    }

    private Animation createFadeIn(View v) {
        Animation result = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
        result.setAnimationListener(new VisibilityAnimationListener(v, false));
        return result;
    }

    private Animation createFadeOut(View v) {
        Animation result = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
        result.setAnimationListener(new VisibilityAnimationListener(v, true));
        return result;
    }

    private void showProgress() {
        // Runs only while progress is GONE, so repeated calls do not restart the fades: progress
        // shows at once while the form fades out and ends GONE.
        if (progressView.getVisibility() == View.GONE) {
            progressView.setVisibility(View.VISIBLE);
            progressView.startAnimation(progressFadeIn);
            fieldsView.startAnimation(fieldsFadeOut);
        }
    }

    /**
     * The form is made visible first so its fade-in can be seen; progress ends GONE, letting the
     * next showProgress pass its check.
     */
    private void showFields() {
        fieldsView.setVisibility(View.VISIBLE);
        progressView.startAnimation(progressFadeOut);
        fieldsView.startAnimation(fieldsFadeIn);
    }

    /**
     * Sets the given view's visibility when an animation ends: GONE if hideOnEnd is true,
     * otherwise VISIBLE.
     */
    public class VisibilityAnimationListener implements Animation.AnimationListener {

        final View view;
        final boolean hideOnEnd;

        private VisibilityAnimationListener(View v, boolean hide) {
            view = v;
            hideOnEnd = hide;
        }

        public void onAnimationEnd(Animation animation) {
            if (hideOnEnd) {
                view.setVisibility(View.GONE);
            } else {
                view.setVisibility(View.VISIBLE);
            }
        }

        public void onAnimationRepeat(Animation animation) {
        }

        public void onAnimationStart(Animation animation) {
        }
    }

}
