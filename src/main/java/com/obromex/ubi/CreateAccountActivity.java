/*
 * Runs a five-page sign-up wizard in a ViewPager and sends its network calls through one RoboSpice
 * SpiceManager, which the page fragments also use. Pages move forward through nextPage, which is
 * called from pages such as the email page and after a successful device login; currentPage
 * follows the pager. saveCredentials triggers submitAccount. If the account is registered with no
 * error message, Play Services is checked and a LoginRequest registers this device, storing the
 * auth key and account in the default SharedPreferences before the wizard advances. showProgress
 * hides the pager for the duration of each request.
 */
package com.obromex.ubi;

import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.obromex.dd.LowPowerModeObserverService;
import com.obromex.dd.networking.NetworkingService;
import com.obromex.dd.networking.request.LoginRequest;
import com.obromex.dd.networking.request.RegisterAccountRequest;
import com.obromex.dd.networking.responses.LoginSpecResult;
import com.obromex.dd.networking.responses.TextResponse;
import com.obromex.ubi.utils.DeviceUtils;
import com.obromex.ubi.utils.NetworkErrorHandler;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.selective.drive.R;

import java.util.ArrayList;
import java.util.List;

public class CreateAccountActivity extends AppCompatActivity {

    /**
     * Filled by saveCredentials just before submitAccount reads them.
     */
    private String email;
    private String password;
    private String fullName;

    @BindView(R.id.pager)
    ViewPager pager;

    @BindView(R.id.progressBar)
    ProgressBar progress;

    /**
     * Shared with the page fragments, which run their own requests through it. It is started in
     * onStart and asked to stop in onDestroy.
     */
    final SpiceManager spiceManager = new SpiceManager(NetworkingService.class);

    /**
     * The index of the visible page. It is updated by the pager listener and by nextPage and
     * previousPage.
     */
    private int currentPage;
    private SharedPreferences prefs;

    /**
     * Set by the email page once the address is reported free. It is sent as the login in both the
     * registration and the login request.
     */
    private String login;
    private ArrayList<Fragment> fragments;
    /**
     * Set through setVerificationCode, and passed to both the registration and the login request.
     */
    private String verificationCode;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_account);
        ButterKnife.bind(this);

        // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS exists only from API 21, so older devices skip both
        // window changes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }

        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        fragments = new ArrayList<>();
        // The list must be filled before the adapter is built. Its order is the wizard order:
        // email, password, general info, summary, add device.
        addPages();

        FragmentsAdapter pagerAdapter = new FragmentsAdapter(getSupportFragmentManager(), fragments);
        pager.setAdapter(pagerAdapter);

        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageSelected(int i) {
                // Keeps currentPage in step with swipes, so nextPage and previousPage count from
                // the page actually shown.
                currentPage = i;
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });

    }

    @Override
    protected void onStart() {
        // The guard stops the manager from being started a second time when the activity returns
        // to the foreground.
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

    private void addPages() {
        fragments.add(CreateAccountEmailFragment.newInstance());
        fragments.add(CreateAccountPasswordFragment.newInstance());
        fragments.add(CreateAccountGeneralInfoFragment.newInstance());
        fragments.add(CreateAccountSummaryFragment.newInstance());
        fragments.add(AddDeviceFragment.newInstance());
    }

    /**
     * Does nothing on the last index. With five pages, index 4 stays where it is.
     */
    public void nextPage() {
        if (currentPage != fragments.size() - 1) {
            currentPage++;
            pager.setCurrentItem(currentPage);
        }
    }

    public void previousPage() {
        // Back depends on the position. With five pages, index 0 finishes without a result, index
        // 3 (the summary page) finishes with RESULT_OK, and indexes 1, 2 and 4 step back one page.
        if (currentPage != 0 && currentPage != fragments.size() - 2) {
            currentPage--;
            pager.setCurrentItem(currentPage);
        } else if (currentPage == fragments.size() - 2) {
            setResult(RESULT_OK);
            finish();
        } else {
            finish();
        }
    }

    /**
     * Storing the values and submitting happen in one call, so the registration request uses the
     * values just given.
     */
    void saveCredentials(String email, String password, String fullName) {
        this.email = email;
        this.password = password;
        this.fullName = fullName;
        submitAccount();
    }


    void setLogin(String email) {
        login = email;
    }

    void setVerificationCode(String verificationCode) {
        this.verificationCode = verificationCode;
        // Saving the code also advances the wizard right away.
        nextPage();
    }

    void submitAccount() {
        showProgress();

        // An empty error message in the response counts as success and leads to device
        // registration. Otherwise the pager returns and the message is shown as a toast.
        spiceManager.execute(new RegisterAccountRequest(login, fullName, email, password, verificationCode), new RequestListener<TextResponse>() {
            @Override
            public void onRequestSuccess(TextResponse response) {
                handleLoginResponse(response);
            }

            @Override
            public void onRequestFailure(SpiceException spiceException) {
                hideProgress();
                NetworkErrorHandler.handleSpiceException(spiceException, CreateAccountActivity.this, "");
            }

            public void handleLoginResponse(TextResponse response) {
                if (TextUtils.isEmpty(response.getModel().getErrorMessage())) {
                    registerDeviceIfSupported();
                } else {
                    hideProgress();
                    Toast.makeText(CreateAccountActivity.this, response.getModel().getErrorMessage(), Toast.LENGTH_SHORT).show();
                }

            }
        });
    }

    @Override
    public void onBackPressed() {
        previousPage();
    }


    protected void showProgress() {
        pager.setVisibility(View.INVISIBLE);
        progress.setVisibility(View.VISIBLE);
    }

    protected void hideProgress() {
        pager.setVisibility(View.VISIBLE);
        progress.setVisibility(View.GONE);
    }

    private void registerDeviceIfSupported() {
        // When Play Services is present, the progress view stays up through the login request.
        // Otherwise the account is registered but no device login is attempted, and the wizard
        // stays on its current page.
        if (checkPlayServices()) {
            showProgress();
            registerDevice();
        } else {
            hideProgress();
        }
    }

    private boolean checkPlayServices() {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(this);
        // A resolvable problem shows the Play Services dialog with request code 9000 and keeps the
        // activity open. Any other problem finishes the activity. Both cases return false.
        if (resultCode != ConnectionResult.SUCCESS) {
            if (apiAvailability.isUserResolvableError(resultCode)) {
                apiAvailability.getErrorDialog(this, resultCode, 9000)
                        .show();
            } else {
                Log.i("MODUS", "This device is not supported.");
                finish();
            }
            return false;
        }
        return true;
    }

    private void registerDevice() {

        // Logs in with the same login and verification code used for registration. The platform is
        // sent as "android", and the device name as brand and model joined by a space.
        spiceManager.execute(new LoginRequest(login, verificationCode, "android", Build.BRAND + " " + Build.MODEL), new RequestListener<LoginSpecResult>() {
            @Override
            public void onRequestSuccess(LoginSpecResult loginSpecResult) {
                handleLoginResult(loginSpecResult);
            }

            @Override
            public void onRequestFailure(SpiceException spiceException) {
                hideProgress();
                NetworkErrorHandler.showSpiceExceptionToast(spiceException, CreateAccountActivity.this, "");
            }

            public void handleLoginResult(LoginSpecResult loginSpecResult) {
                DeviceUtils.init(getApplicationContext());

                // A non-null login spec means success. The auth key, the account and the current
                // time as last_files_send are saved, and the wizard moves on. With no spec, the
                // model's error message is shown instead. LowPowerModeObserverService is started
                // in both cases.
                if (loginSpecResult.getLoginSpec() != null) {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("auth_key", loginSpecResult.getLoginSpec().getAuthKey());
                    editor.putString("logged_in_account", login);
                    editor.putLong("last_files_send", System.currentTimeMillis()).apply();
                    editor.apply();
                    hideProgress();
                    nextPage();
                } else {
                    hideProgress();
                    Toast.makeText(CreateAccountActivity.this, loginSpecResult.getModel().getErrorMessage(), Toast.LENGTH_LONG).show();
                }
                LowPowerModeObserverService.start(getApplicationContext());
            }
        });

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request code 4141 is forwarded to every AddDeviceFragment held by the fragment manager,
        // so that page can act on the result. Code 9002 retries registerDevice.
        switch (requestCode) {
            case 4141: {
                List<Fragment> fragments1 = getSupportFragmentManager().getFragments();
                if (fragments1 != null && fragments1.size() > 0) {
                    for (Fragment fragment : fragments1) {
                        if (fragment instanceof AddDeviceFragment) {
                            fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
                        }
                    }
                }
                break;
            }
            case 9002: {
                // The grant array can be empty, for example when the request is interrupted. An
                // empty array is treated as denied.
                if (grantResults.length >= 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    registerDevice();
                }
                break;
            }
        }
    }

    /**
     * Serves the fixed list built in addPages. FragmentPagerAdapter calls getItem only when a page
     * is first created and keeps that fragment in the fragment manager afterwards.
     */
    private class FragmentsAdapter extends android.support.v4.app.FragmentPagerAdapter {

        ArrayList<Fragment> fragments;

        FragmentsAdapter(FragmentManager fm, ArrayList<Fragment> fragments) {
            super(fm);
            this.fragments = fragments;
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }
    }
}
