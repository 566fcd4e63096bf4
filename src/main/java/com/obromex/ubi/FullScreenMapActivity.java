/*
 * Hosts a single map fragment full screen, built from trip values carried by the launching intent.
 * The activity also owns a RoboSpice request manager tied to NetworkingService. It starts the
 * manager in onStart and stops it in onDestroy, and exposes it to hosted code through
 * getSpiceManager.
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

public class FullScreenMapActivity extends FragmentActivity {

    final SpiceManager spiceManager = new SpiceManager(
            NetworkingService.class);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The title feature must be requested before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_full_screen_map);
        // setImmersive is called only on API level 18 and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            setImmersive(true);
        }
        // Missing extras default to -1 for both ids and 0 for nth. Only the vehicle id uses a
        // literal key rather than a fragment constant.
        long deviceId = getIntent().getLongExtra("trip_trending_vehicle_id", -1);
        long id = getIntent().getLongExtra(FullScreenMapFragment.ARG_TRIP_TRENDING_ID, -1);
        String coordsStart = getIntent().getStringExtra(FullScreenMapFragment.ARG_COORDS_START);
        String coordsEnd = getIntent().getStringExtra(FullScreenMapFragment.ARG_COORDS_END);
        int nth = getIntent().getIntExtra(FullScreenMapFragment.ARG_NTH, 0);
        // When the fragment manager has restored a fragment under this tag, for example after a
        // configuration change, that instance is placed again. The intent values are then used
        // only for a newly built fragment.
        Fragment fullScreenMapFragmentTest = getSupportFragmentManager().findFragmentByTag(FullScreenMapFragment.TAG);
        if (fullScreenMapFragmentTest != null) {
            getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fullScreenMapFragmentTest, FullScreenMapFragment.TAG).commit();
        } else {
            FragmentTransaction fragmentTransaction = getSupportFragmentManager()
                    .beginTransaction();
            // The trip id is passed before the vehicle id, matching the order newInstance takes.
            fragmentTransaction.replace(android.R.id.content, FullScreenMapFragment.newInstance(
                    id, deviceId, nth, coordsStart, coordsEnd), FullScreenMapFragment.TAG);
            fragmentTransaction.commit();
        }
    }

    @Override
    protected void onStart() {
        // onStop never stops the manager, so onStart can run again while it is still running; the
        // check avoids starting it twice.
        if (!spiceManager.isStarted()) {
            spiceManager.start(this);
        }
        super.onStart();
    }
    @Override
    protected void onDestroy() {
        if (spiceManager.isStarted()) {
            // The manager stays running while the activity is stopped and is shut down only on
            // destruction.
            spiceManager.shouldStop();
        }
        super.onDestroy();
    }

    public SpiceManager getSpiceManager() {
        return spiceManager;
    }
}
