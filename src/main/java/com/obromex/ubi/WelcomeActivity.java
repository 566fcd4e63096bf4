/*
 * Runs the welcome pager shown at startup. onCreate builds the page list once from shared
 * preferences: a terms page when terms are enabled and not yet accepted, then a set of pages
 * chosen by "deviceType". The page counter and the status bar colour follow the selected page.
 * nextPage moves forward one page at a time and, on the last page, records that the welcome flow
 * is done and hands off to the next screen. With no pages at all, the activity leaves straight
 * away through the same finishWelcome path.
 */
package com.obromex.ubi;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.obromex.dd.UBIApplication;
import com.obromex.dd.networking.NetworkingService;
import com.obromex.ubi.adapters.FragmentListPagerAdapter;
import com.obromex.ubi.utils.PermissionUtils;
import com.obromex.ubi.utils.UbiTextUtils;
import com.octo.android.robospice.SpiceManager;
import com.selective.drive.R;

import java.util.ArrayList;

public class WelcomeActivity extends AppCompatActivity {

    /**
     * Filled with the 1-based page number and the page count, for example "3 / 5" on the third of
     * five pages.
     */
    private final String counterFormat = "%s / %s";
    private ViewPager viewPager;
    private ArrayList<Fragment> fragments;
    private Window window;
    /**
     * Started in onStart and told to stop in onDestroy.
     */
    final SpiceManager spiceManager = new SpiceManager(NetworkingService.class);
    /**
     * Index of the page on screen. onPageSelected and nextPage update it, and updateStatusBarColor
     * reads it.
     */
    private int currentPosition;
    private TextView counterView;
    private int pageCount;
    private SharedPreferences prefs;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_welcome);


        // window is assigned only here, on Lollipop and later, and updateStatusBarColor repeats
        // this version check before using it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        prefs = PreferenceManager.getDefaultSharedPreferences(UBIApplication.getAppContext());
        viewPager = (ViewPager) findViewById(R.id.pager);
        counterView = (TextView) findViewById(R.id.tvCounter);
        fragments = new ArrayList<>();
        buildFragmentList();
        // With no pages the flow ends at once, but the rest of onCreate still runs on the empty
        // list.
        if (fragments.size() == 0) {
            finishWelcome();
        }
        FragmentListPagerAdapter fragmentListPagerAdapter = new FragmentListPagerAdapter(getSupportFragmentManager(), fragments);
        pageCount = fragments.size();
        // The first counter value is set by hand because the page listener is added only after the
        // adapter, so it never sees the initial page.
        counterView.setText(String.format(counterFormat, "1", pageCount));
        updateStatusBarColor();
        viewPager.setAdapter(fragmentListPagerAdapter);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                currentPosition = position;
                updateStatusBarColor();
                counterView.setText(String.format(counterFormat, position + 1, pageCount));
                // Selecting the location page is what triggers its location permission request.
                if (fragments.get(currentPosition) instanceof WelcomeLocationFragment) ((WelcomeLocationFragment) fragments.get(currentPosition)).requestLocationPermission(WelcomeActivity.this);
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        requestPermissions();

    }

    private void requestPermissions() {
        // Asks for the storage, SMS and phone permissions as soon as the pager is set up; 5286 is
        // the request code passed along with them.
        PermissionUtils.requestPermissions(WelcomeActivity.this, 5286, new String[]{
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_SMS,
                Manifest.permission.SEND_SMS,
                Manifest.permission.RECEIVE_SMS,
                Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.CALL_PHONE,


        });
    }


    private void updateStatusBarColor() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The size check keeps get(currentPosition) from failing when no pages were built; a
            // page of any unlisted type leaves the colour unchanged.
            if (fragments.size() > 0) {
                if (fragments.get(currentPosition) instanceof WelcomePushNotificationFragment)
                    window.setStatusBarColor(ContextCompat.getColor(this, R.color.welcome_screen_bg_push_notifications));
                else if (fragments.get(currentPosition) instanceof WelcomeLocationFragment)
                    window.setStatusBarColor(ContextCompat.getColor(this, R.color.welcome_screen_bg_location));
                else if (fragments.get(currentPosition) instanceof WelcomeObdFragment)
                    window.setStatusBarColor(ContextCompat.getColor(this, R.color.welcome_screen_bg_obd));
                else if (fragments.get(currentPosition) instanceof BluetoothFragment)
                    window.setStatusBarColor(ContextCompat.getColor(this, R.color.welcome_screen_bg_bluetooth));
                else if (fragments.get(currentPosition) instanceof WelcomeWifiFragment)
                    window.setStatusBarColor(ContextCompat.getColor(this, R.color.welcome_screen_bg_wifi));
                else if (fragments.get(currentPosition) instanceof BeaconFragment || fragments.get(currentPosition) instanceof BoschFragment)
                    window.setStatusBarColor(ContextCompat.getColor(this, R.color.welcome_screen_bg_ibeacon));
                else if (fragments.get(currentPosition) instanceof WelcomeTosFragment)
                    window.setStatusBarColor(ContextCompat.getColor(this, R.color.welcome_screen_bg_tos));
                else if (fragments.get(currentPosition) instanceof WelcomeSetupCompleteFragment || fragments.get(currentPosition) instanceof SetupBoschCompleteFragment)
                    window.setStatusBarColor(ContextCompat.getColor(this, R.color.welcome_screen_bg_comlete));
            }
        }
    }


    @Override
    protected void onStart() {
        if (!spiceManager.isStarted()) spiceManager.start(this);
        super.onStart();
    }


    @Override
    protected void onDestroy() {
        if (spiceManager.isStarted()) {
            spiceManager.shouldStop();
        }
        super.onDestroy();
    }

    /**
     * Pages are shown in the order they are added. The terms page comes first when tosEnabled is
     * true and tosAcceptedAt is empty or UbiTextUtils.isNullOrEmptyOrNullString is true for it.
     * Device pages are added only when deviceType is set and "welcome_screen" is still true, which
     * holds until finishWelcome writes false; an unrecognised device type adds none. Example:
     * "obd" gives four pages, or five with the terms page.
     */
    private void buildFragmentList() {
        String deviceType = prefs.getString("deviceType", "");
        if (prefs.getBoolean("tosEnabled", false) && (TextUtils.isEmpty(prefs.getString("tosAcceptedAt", "")) || UbiTextUtils.isNullOrEmptyOrNullString(prefs.getString("tosAcceptedAt", "")))) {
            fragments.add(new WelcomeTosFragment());
        }
        if (!TextUtils.isEmpty(deviceType) && prefs.getBoolean("welcome_screen", true)) {
            switch (deviceType) {
                case "obd":
                    fragments.add(new WelcomeLocationFragment());
                    fragments.add(new WelcomePushNotificationFragment());
                    fragments.add(new WelcomeObdFragment());
                    fragments.add(new WelcomeSetupCompleteFragment());
                    break;
                case "smartphone":
                    fragments.add(new WelcomeLocationFragment());
                    fragments.add(new WelcomePushNotificationFragment());
                    fragments.add(new BluetoothFragment());
                    fragments.add(new WelcomeWifiFragment());
                    fragments.add(new WelcomeSetupCompleteFragment());
                    break;
                case "ibeacon":
                    fragments.add(new WelcomeLocationFragment());
                    fragments.add(new WelcomePushNotificationFragment());
                    fragments.add(new BluetoothFragment());
                    fragments.add(new BeaconFragment());
                    fragments.add(new WelcomeSetupCompleteFragment());
                    break;
                case "ble":
                    fragments.add(new BoschFragment());
                    fragments.add(new WelcomeLocationFragment());
                    fragments.add(new BluetoothFragment());
                    fragments.add(new SetupBoschCompleteFragment());
                    break;
            }
        }
    }


    public void nextPage() {
        // Example: with five pages, index 3 moves to 4, and index 4 ends the flow. currentPosition
        // is advanced here, and the pager's onPageSelected then sets it to the same value.
        if (currentPosition != fragments.size() - 1) {
            viewPager.setCurrentItem(++currentPosition);
        } else {
            finishWelcome();
        }
    }

    private void finishWelcome() {
        // Writing false to "welcome_screen" stops buildFragmentList from adding device pages on
        // later launches; the terms page depends only on the terms preferences.
        prefs.edit().putBoolean("welcome_screen", false).apply();
        UBIApplication.navigateToScreen(this, () -> {
            // The flip transition is used only when pages were shown; with no pages the activity
            // simply finishes.
            if(fragments.size() > 0) {
                overridePendingTransition(R.anim.flip_in, R.anim.flip_out);
            }
            finish();
        });
    }

    @Override
    public void onBackPressed() {

        // Back opens the home screen instead of calling super, so the back key does not finish
        // this activity.
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);

    }


}
