/*
 * Runs the login screen: it picks a layout from stored preferences, stops the background tracking
 * services, disconnects any active device connection and styles the screen with remote images and
 * a configured button colour. When both fields are filled, a sign-in attempt first checks Google
 * Play Services, then swaps the form for a progress view and sends a LoginRequest through the
 * RoboSpice manager. A successful response stores the auth key and account and hands off to the
 * start screen. A failed one restores the form and shows an error taken from the nested network
 * exception. The SpiceManager is started in onStart and stopped in onDestroy, so requests run only
 * between those calls.
 */
package com.obromex.ubi;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixreno.device.DeviceManager;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.obromex.dd.CodedNetworkException;
import com.obromex.dd.LocationService;
import com.obromex.dd.LowPowerModeObserverService;
import com.obromex.dd.UBIApplication;
import com.obromex.dd.VehicleStatusService;
import com.obromex.dd.networking.JsonPayload;
import com.obromex.dd.networking.NetworkingService;
import com.obromex.dd.networking.request.LoginRequest;
import com.obromex.dd.networking.responses.LoginSpecResult;
import com.obromex.ubi.utils.AnalyticsTracker;
import com.obromex.ubi.utils.AppUtils;
import com.obromex.ubi.utils.DeviceUtils;
import com.obromex.ubi.utils.NetworkErrorHandler;
import com.obromex.ubi.utils.UbiTextUtils;
import com.obromex.ubi.utils.ViewAnimations;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.selective.drive.R;
import com.viewpagerindicator.CirclePageIndicator;

import org.json.JSONException;

public class SignInActivity extends FragmentActivity {
    /**
     * Runs LoginRequest through NetworkingService. It is started in onStart, before any click can
     * reach requestLogin.
     */
    private final SpiceManager spiceManager = new SpiceManager(NetworkingService.class);
    /**
     * The four fade animations are built once in initViews, each bound to either progressView or
     * fieldsView, and are reused by showLoading and hideLoading.
     */
    private Animation progressFadeIn;
    private Animation progressFadeOut;
    private View progressView;
    private Animation fieldsFadeIn;
    private Animation fieldsFadeOut;
    private View fieldsView;
    private EditText usernameField;
    private EditText passwordField;
    private TextView errorText;
    private SharedPreferences preferences;
    private TextView resetClientIdText;
    private TextView mDriveLinkText;
    private Button signInButton;
    private Button withoutFieldsButton;
    private ViewPager pager;
    private CirclePageIndicator pagerIndicator;
    private Context appContext;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // When this flag is set, the alternate layout is used, and that layout must contain
        // btnCreateAccount because the block further down looks it up without a null check.
        boolean isCreateAccount = preferences.getBoolean("account_order_create", false);
        if (isCreateAccount) {
            setContentView(R.layout.activity_sign_in_create);
        } else {
            setContentView(R.layout.activity_sign_in);
        }
        // Kept so the failure callback can show toasts from the application context instead of the
        // activity.
        appContext = getApplicationContext();

        // Any exception thrown while reaching or closing the active device connection is caught
        // and only logged, so sign-in setup carries on without a device.
        try {
            if (DeviceManager.getInstance() != null) {
                if (DeviceManager.getInstance().getActiveConnection() != null) {
                    DeviceManager.getInstance().getActiveConnection().disconnect();
                }
            }
        } catch (Exception e) {
            Log.i("MODUS", "DeviceManager.getInstance() == null");
        }
        // Must follow setContentView, since every lookup in initViews searches the layout just
        // inflated.
        initViews();

        // Location, low-power and vehicle-status services are stopped while signed out. Only the
        // low-power observer is started again, at the end of handleLogin.
        stopService(new Intent(this, LocationService.class));
        stopService(new Intent(this, LowPowerModeObserverService.class));
        stopService(new Intent(appContext, VehicleStatusService.class));
        AppUtils.applyTheme(preferences, this, SignInActivity.class.getSimpleName());

        ImageView backgroundView = (ImageView) findViewById(R.id.imageBg);
        DisplayImageOptions options = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).build();
        // The shared ImageLoader is set up at most once per process, so a second visit to this
        // screen reuses the existing configuration.
        if (!ImageLoader.getInstance().isInited()) {
            ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext()).build();
            ImageLoader.getInstance().init(config);
        }
        // The background and logo URLs come from preferences and fall back to an empty string. The
        // same logo is drawn on both the form and the loading view.
        ImageLoader.getInstance().displayImage(preferences.getString("login_bg_image", ""), backgroundView, options);

        backgroundView = (ImageView) findViewById(R.id.imageLogo);
        options = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).build();
        ImageLoader.getInstance().displayImage(preferences.getString("login_logo", ""), backgroundView, options);

        backgroundView = (ImageView) findViewById(R.id.imageLogoLoading);
        ImageLoader.getInstance().displayImage(preferences.getString("login_logo", ""), backgroundView, options);

        signInButton = (Button) findViewById(R.id.btnSignIn);
        // The colour string is parsed at runtime, with the built-in hex value used when no
        // buttons_color preference is stored.
        signInButton.setBackground(AppUtils.createButtonBackground(UBIApplication.getPreferences().getString("buttons_color", "#f15b2a")));
        if (isCreateAccount) {
            Button createAccountButton = (Button) findViewById(R.id.btnCreateAccount);
            createAccountButton.setBackground(AppUtils.createButtonBackground(UBIApplication.getPreferences().getString("buttons_color", "#f15b2a")));
            // An empty account_order_create_link opens CreateAccountActivity with request code
            // 9003, which onActivityResult matches. Any other value is parsed as a URI and opened
            // with ACTION_VIEW.
            createAccountButton.setOnClickListener(v -> {
                if (preferences.getString("account_order_create_link", "").isEmpty()) {
                    Intent intent = new Intent(this, CreateAccountActivity.class);
                    startActivityForResult(intent, 9003);
                } else {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(preferences.getString("account_order_create_link", "")));
                    startActivity(browserIntent);
                }
            });
        }

        TextView forgotPassText = (TextView) findViewById(R.id.btnForgotPassword);
        forgotPassText.setTextColor(Color.parseColor(UBIApplication.getPreferences().getString("buttons_color", "#f15b2a")));
        // The link is wired only when a url preference is set. Otherwise it is made INVISIBLE
        // rather than GONE, so it keeps its space in the layout.
        if (!TextUtils.isEmpty(preferences.getString("url", ""))) {
            forgotPassText.setOnClickListener(v -> {
                Intent intent = new Intent(SignInActivity.this, ForgotPasswordActivity.class);
                this.startActivity(intent);
                overridePendingTransition(R.anim.flip_in, R.anim.flip_out);
            });
        } else {
            forgotPassText.setVisibility(View.INVISIBLE);
        }

        final ProgressBar progress = (ProgressBar) findViewById(R.id.progressLogging);
        // The spinner rotation is fixed at 1000 ms and starts at once, so it is already running
        // when showLoading reveals the view.
        Animation rotate = AnimationUtils.loadAnimation(this, R.anim.rotate);
        rotate.setDuration(1000);
        progress.startAnimation(rotate);
        // The username is checked first, so with both fields empty only the username shakes. The
        // button is disabled only when both fields hold text, which blocks repeat submits until a
        // failure path enables it again.
        signInButton.setOnClickListener(v -> {
            AnalyticsTracker.trackEvent(this, "Login button click");
            Animation shake = AnimationUtils.loadAnimation(SignInActivity.this, R.anim.shake);
            if (TextUtils.isEmpty(usernameField.getText())) {
                usernameField.startAnimation(shake);
            } else if (TextUtils.isEmpty(passwordField.getText())) {
                passwordField.startAnimation(shake);
            } else {
                signInButton.setEnabled(false);
                hideKeyboard();
                startLogin();
            }
        });

        // Fills both fields with fixed credentials and logs in directly, skipping the empty-field
        // check. initViews sets this button to GONE.
        withoutFieldsButton.setOnClickListener(v -> {
            usernameField.setText("demo.user@mail.example");
            passwordField.setText("DEMO_PASSWORD");
            withoutFieldsButton.setEnabled(false);
            startLogin();
        });

        // Runs only when the layout has a pager. The form is moved to a 60 px top margin and the
        // pager, its indicator and the link text are hidden.
        if (pager != null) {
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) fieldsView.getLayoutParams();
            layoutParams.topMargin = 60;
            mDriveLinkText.setVisibility(View.GONE);
            pager.setVisibility(View.GONE);
            pagerIndicator.setVisibility(View.GONE);
        }

        resetClientIdText.setVisibility(View.GONE);
    }

    /**
     * Caches view references and builds the fade animations.
     */
    private void initViews() {
        fieldsView = findViewById(R.id.loginFields);
        progressView = findViewById(R.id.loginProgress);
        progressFadeIn = ViewAnimations.fadeIn(this, progressView);
        progressFadeOut = ViewAnimations.fadeOut(this, progressView);
        fieldsFadeIn = ViewAnimations.fadeIn(this, fieldsView);
        fieldsFadeOut = ViewAnimations.fadeOut(this, fieldsView);
        usernameField = (EditText) findViewById(R.id.username);
        passwordField = (EditText) findViewById(R.id.password);
        errorText = (TextView) findViewById(R.id.tvSignInError);
        resetClientIdText = (TextView) findViewById(R.id.tvResetClientId);
        mDriveLinkText = (TextView) findViewById(R.id.mDrive_link);
        pager = (ViewPager) findViewById(R.id.pager);
        pagerIndicator = (CirclePageIndicator) findViewById(R.id.pagerCircles);

        LinearLayout betaLayout = (LinearLayout) findViewById(R.id.loginBeta);
        withoutFieldsButton = (Button) findViewById(R.id.btnWithoutFields);
        // The beta container is shown, but its demo button is hidden inside it.
        betaLayout.setVisibility(View.VISIBLE);
        withoutFieldsButton.setVisibility(View.GONE);
    }

    private void hideKeyboard() {
        // Only the focused view's window token can dismiss the keyboard, so nothing happens when
        // no view has focus.
        View view = getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    @Override
    protected void onStart() {
        // The check stops a second start when the activity is restarted without being destroyed.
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

    private void completeSignIn(boolean firstSignIn) {
        // Stores whether this was a first sign-in, then lets UBIApplication choose the next
        // screen. finish is passed as the callback, so this activity closes only once routing
        // completes.
        preferences.edit().putBoolean("first_sign_in", firstSignIn).apply();
        UBIApplication.routeToStartScreen(this, spiceManager, this::finish);
    }

    @Override
    protected void onResume() {
        AnalyticsTracker.trackScreenView(this, "Login Screen");
        super.onResume();
    }

    private void startLogin() {
        // Without Play Services, the form is restored and the sign-in button is enabled again, so
        // the user can retry after fixing the error.
        if (checkGooglePlayServices()) {
            showLoading();
            requestLogin();
        } else {
            hideLoading();
            signInButton.setEnabled(true);
        }
    }

    private boolean checkGooglePlayServices() {
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();

        int result = googleAPI.isGooglePlayServicesAvailable(this);
        // A resolvable error shows the platform dialog with request code 9000. An unsupported
        // device closes the activity. Both cases return false, so no login request is sent.
        if (result != ConnectionResult.SUCCESS) {
            if (googleAPI.isUserResolvableError(result)) {
                googleAPI.getErrorDialog(this, result, 9000).show();
            } else {
                Log.i("MODUS", "This device is not supported.");
                finish();
            }
            return false;
        }
        return true;
    }

    private void requestLogin() {
        // The username is normalised by formatPhoneNumber before sending, and the device label is
        // the brand and model joined by one space.
        spiceManager.execute(new LoginRequest(UbiTextUtils.formatPhoneNumber(usernameField.getText().toString()), passwordField.getText().toString(), "android", Build.BRAND + " " + Build.MODEL),
                new RequestListener<LoginSpecResult>() {

                    @Override
                    public void onRequestSuccess(final LoginSpecResult accessToken) {
                        handleLogin(accessToken);
                    }

                    @Override
                    public void onRequestFailure(final SpiceException spiceException) {
                        hideLoading();

                        NetworkErrorHandler.showSpiceExceptionToast(spiceException, SignInActivity.this, "");
                        try {
                            // The HTTP code and JSON body are read from the cause of the cause. If
                            // that chain is missing or is not a CodedNetworkException, the catch
                            // below shows the generic unknown-error toast.
                            int code = ((CodedNetworkException) spiceException.getCause().getCause()).getCode();
                            JsonPayload errorJsonObject = new JsonPayload(spiceException.getCause().getCause().getMessage());
                            String errorTxt = errorJsonObject.optJSONObject("error_description").optString("account");

                            // Example: a 401 whose error_description has no account text shows the
                            // inline error label. A 401 with account text, or any other code,
                            // hides the label and toasts the payload's message field.
                            if (code == 401 && (errorTxt == null || errorTxt.isEmpty())) {
                                errorText.setVisibility(View.VISIBLE);
                            } else {
                                errorText.setVisibility(View.GONE);
                                Toast.makeText(appContext, errorJsonObject.getString("message"), Toast.LENGTH_LONG).show();
                            }
                        } catch (JSONException jsonException) {
                            // Taken when the body is not valid JSON or has no message field, in
                            // which case the first cause's message is toasted instead.
                            errorText.setVisibility(View.GONE);
                            Toast.makeText(appContext, spiceException.getCause().getMessage(), Toast.LENGTH_LONG).show();
                        } catch (NullPointerException | ClassCastException e) {
                            errorText.setVisibility(View.GONE);
                            Toast.makeText(appContext, getString(R.string.SingIn_unknown_error), Toast.LENGTH_LONG).show();
                        }

                        signInButton.setEnabled(true);
                        Animation shake = AnimationUtils.loadAnimation(SignInActivity.this, R.anim.shake);
                        // The shake is delayed by the fade-in length that hideLoading started, so
                        // the fields move only after they are visible again.
                        shake.setStartOffset(fieldsFadeIn.getDuration());
                        passwordField.startAnimation(shake);
                        usernameField.startAnimation(shake);

                        // The label shakes only in the 401 case that made it visible.
                        if (errorText.getVisibility() == View.VISIBLE)
                            errorText.startAnimation(shake);
                    }

                    public void handleLogin(final LoginSpecResult accessToken) {
                        DeviceUtils.initialize(getApplicationContext());

                        // Success is judged by an empty error message in the model, not by the
                        // HTTP status. A response that arrives with a message is treated as a
                        // failed login.
                        if (TextUtils.isEmpty(accessToken.getModel().getErrorMessage())) {
                            SharedPreferences.Editor editor = preferences.edit();
                            editor.putString("auth_key", accessToken.getLoginSpec().getAuthKey());
                            // The account is saved as typed, not in the phone-number form that was
                            // sent.
                            editor.putString("logged_in_account", usernameField.getText().toString());
                            editor.apply();

                            // The timestamp is written and applied separately, after the first
                            // apply has already queued the credentials.
                            editor.putLong("last_files_send", System.currentTimeMillis()).apply();
                            completeSignIn(true);

                        } else {
                            hideLoading();
                            Toast.makeText(SignInActivity.this, accessToken.getModel().getErrorMessage(), Toast.LENGTH_LONG).show();
                            signInButton.setEnabled(true);
                        }
                        // Runs on both branches, so the observer service is started even when the
                        // server reports an error.
                        LowPowerModeObserverService.start(getApplicationContext());
                    }
                }
        );
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful return from CreateAccountActivity closes this screen. A cancelled
        // result leaves the login form in place.
        if (resultCode == RESULT_OK && requestCode == 9003) {
            finish();
        }
    }

    private void showLoading() {
        // The progress view is made visible before its fade-in, so the animation has something to
        // draw while the form fades out.
        progressView.setVisibility(View.VISIBLE);
        progressView.startAnimation(progressFadeIn);
        fieldsView.startAnimation(fieldsFadeOut);
    }

    private void hideLoading() {
        // Reverses showLoading by fading the progress view out and the form back in, and leaves
        // their visibility flags to the animations.
        progressView.startAnimation(progressFadeOut);
        fieldsView.startAnimation(fieldsFadeIn);
    }

}
