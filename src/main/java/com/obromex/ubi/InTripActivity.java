/*
 * Shows a full-screen "in trip" view with a frame animation while the "inTripNow" preference is
 * true, and closes itself as soon as that flag is false on resume. Three buttons end or leave the
 * screen: one marks the user as not driving and stops the trip through DeviceUtils, one records a
 * delayed "stop" event on LocationTracker, and one simply leaves. A broadcast with the trip-stop
 * action, received while the screen is resumed, shows the same stop dialog. Every dialog shares
 * one OK callback that either navigates through UBIApplication and then finishes, or only finishes
 * when the screen was opened from the app.
 */
package com.obromex.ubi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.obromex.dd.UBIApplication;
import com.obromex.dd.networking.NetworkingService;
import com.obromex.dd.tracking.LocationTracker;
import com.obromex.ubi.utils.DeviceUtils;
import com.obromex.ubi.utils.DialogHelper;
import com.obromex.ubi.utils.Logger;
import com.octo.android.robospice.SpiceManager;
import com.selective.drive.R;

public class InTripActivity extends FragmentActivity implements View.OnClickListener {

    /**
     * Started in onStart only if not already running and asked to stop in onDestroy, so it
     * survives pause and resume.
     */
    public final SpiceManager spiceManager = new SpiceManager(NetworkingService.class);

    private SharedPreferences preferences;
    private ImageView animationView;
    /**
     * Registered on every onResume and unregistered in onPause; the two trip-ending buttons
     * unregister it early and set it to null so onPause skips the second unregister.
     */
    private BroadcastReceiver tripStopReceiver;
    private IntentFilter tripStopFilter;
    /**
     * Read from the "openedfromapp" extra; when true, leaving only finishes this activity instead
     * of navigating through UBIApplication or starting HomeActivity.
     */
    private boolean openedFromApp = false;
    /**
     * One OK callback reused by every dialog shown here, whether a button or the broadcast
     * triggered it.
     */
    private MaterialDialog.SingleButtonCallback dialogListener;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_in_trip);

        initDialogListener();
        initReceiver();

        // Setting the status bar colour needs Lollipop; drawing the bar background and dropping
        // the translucent flag make the colour show.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(ContextCompat.getColor(this, R.color.in_trip_activity_black));
        }

        if (getIntent()!=null){
            openedFromApp = getIntent().getBooleanExtra("openedfromapp", false);
        }

        animationView = (ImageView) findViewById(R.id.imgAnimation);

        Button btnNotDriving = (Button) findViewById(R.id.btn_not_driving);
        btnNotDriving.setOnClickListener(this);

        Button btnTakeToApp = (Button) findViewById(R.id.btn_take_to_app);
        btnTakeToApp.setOnClickListener(this);

        Button btnTripIsDone = (Button) findViewById(R.id.btn_trip_is_done);
        btnTripIsDone.setOnClickListener(this);

        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Set on every creation and never cleared in this class.
        preferences.edit().putBoolean("intripscreenshown", true).apply();
    }

    @Override
    public void onResume() {
        super.onResume();

        // With no trip in progress the screen closes; when it was not opened from the app,
        // HomeActivity is started first so the user lands there.
        if (!preferences.getBoolean("inTripNow", false)) {
            if (!openedFromApp) {
                startActivity(new Intent(this, HomeActivity.class));
            }
            finish();
        }else{
            // The view background must be an AnimationDrawable, otherwise this cast throws.
            AnimationDrawable frameAnimation = (AnimationDrawable) animationView.getBackground();
            frameAnimation.start();
        }

        // Runs in both branches, even after finish(), so the unregister in onPause always has a
        // matching register.
        registerReceiver(tripStopReceiver, tripStopFilter);
    }

    @Override
    public void onPause() {
        super.onPause();

        AnimationDrawable frameAnimation = (AnimationDrawable) animationView.getBackground();
        frameAnimation.stop();

        if (tripStopReceiver != null) {
            unregisterReceiver(tripStopReceiver);
        }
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

    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_not_driving:
                // Unregistering before the dialog stops a later trip-stop broadcast from stacking
                // a second dialog; nulling keeps onPause from unregistering twice, which would
                // throw IllegalArgumentException.
                if (tripStopReceiver != null) {
                    unregisterReceiver(tripStopReceiver);
                }
                tripStopReceiver = null;
                // Records the not-driving mark, then stops the trip, then shows the confirmation.
                DeviceUtils.markNotDriving(InTripActivity.this);
                DeviceUtils.stopTrip(this);
                showDialog(getResources().getString(R.string.in_trip_screen_not_driving_pop_up), dialogListener);
                break;

            case R.id.btn_take_to_app:
                // navigateToScreen gets finish as its callback, so this activity closes only after
                // that navigation has been handled.
                if (!openedFromApp)
                    UBIApplication.navigateToScreen(InTripActivity.this, InTripActivity.this::finish);
                else
                    finish();
                break;

            case R.id.btn_trip_is_done:
                if (tripStopReceiver != null) {
                    unregisterReceiver(tripStopReceiver);
                }
                tripStopReceiver = null;
                // getInstance can give null here; the event is then skipped but the dialog still
                // shows.
                LocationTracker locationTracker = LocationTracker.getInstance(getApplicationContext());
                if (locationTracker != null) {
                    Logger.i("btn_trip_is_done");
                    locationTracker.recordDelayedEvent("stop");
                }
                showDialog(getResources().getString(R.string.in_trip_screen_stop_pop_up), dialogListener);
                break;
        }
    }

    /**
     * The dialog runs on the support fragment manager, and the listener fires when its single
     * button is pressed.
     */
    private void showDialog(String message, MaterialDialog.SingleButtonCallback listener) {
        DialogHelper.showOkCallbackDialog(getSupportFragmentManager(), message, InTripActivity.this, listener);
    }

    private void initReceiver(){
        tripStopReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                showDialog(getResources().getString(R.string.in_trip_screen_stop_pop_up), dialogListener);
            }
        };
        tripStopFilter = new IntentFilter();
        // The receiver reacts to this one action only.
        tripStopFilter.addAction("com.obromex.TRIP_STOP_NOTIFICATION");
    }

    private void initDialogListener() {
        dialogListener = (dialog, which) -> {
            if(!openedFromApp)
                UBIApplication.navigateToScreen(InTripActivity.this, InTripActivity.this::finish);
            else
                finish();
        };
    }

}
