/*
 * Hosts one full-screen map fragment for a significant trip, and owns the RoboSpice manager that
 * runs network requests while the activity is alive. onCreate removes the title and status bar. It
 * then either reattaches the fragment the fragment manager already holds under its tag, or builds
 * a new one from the launching intent's extras. The manager is started in onStart and asked to
 * stop in onDestroy, and getSpiceManager hands out that same instance.
 */
package com.obromex.ubi;

import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.Window;
import android.view.WindowManager;

import com.obromex.dd.networking.NetworkingService;
import com.octo.android.robospice.SpiceManager;
import com.selective.drive.R;

public class FullScreenMapSignificantActivity extends FragmentActivity {

    /**
     * Created along with the activity, but requests can only run on it after onStart has started
     * it.
     */
    final SpiceManager spiceManager = new SpiceManager(NetworkingService.class);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, so this call has to stay ahead
        // of it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow()
                .setFlags(
                        WindowManager.LayoutParams.FLAG_FULLSCREEN,
                        WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_full_screen_map_significant);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            setImmersive(true);
        }

        // After a recreation the fragment manager already holds the map fragment under this tag,
        // so that fragment is reused instead of being rebuilt from the extras.
        Fragment f = getSupportFragmentManager().findFragmentByTag(SignificantTripMapFragment.TAG_KEY);
        if (f != null) {
            getSupportFragmentManager().beginTransaction().replace(
                    android.R.id.content,
                    f,
                    SignificantTripMapFragment.TAG_KEY).commit();
        } else {
            // Missing extras fall back to -1 for the trip id and 0 for the index, and the two
            // coordinate strings come back null.
            int mSignificantTripId = getIntent().getIntExtra(SignificantTripMapFragment.SIGNIFICANT_TRIP_ID_KEY, -1);
            String mCoordsStr = getIntent().getStringExtra(SignificantTripMapFragment.COORDS_START_KEY);
            String mCoordsEndStr = getIntent().getStringExtra(SignificantTripMapFragment.COORDS_END_KEY);
            int mNth = getIntent().getIntExtra(SignificantTripMapFragment.NTH_KEY, 0);

            FragmentTransaction fragmentTransaction = getSupportFragmentManager()
                    .beginTransaction();
            fragmentTransaction.replace(android.R.id.content, SignificantTripMapFragment
                            .newInstance(mSignificantTripId, mNth, mCoordsStr, mCoordsEndStr),
                    SignificantTripMapFragment.TAG_KEY);
            fragmentTransaction.commit();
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

    public SpiceManager getSpiceManager() {
        return spiceManager;
    }
}
