/*
 * Shows the trips list with the showNotMineTrips argument set to true, placed in the content frame
 * when the activity is created.
 */
package com.obromex.ubi;

import android.os.Bundle;

import com.obromex.ubi.utils.AnalyticsTracker;
import com.selective.drive.R;

/**
 * Activity class extending base {@link com.obromex.ubi.MainActivity} class.
 * @see com.obromex.ubi.MainActivity
 */
public class TripsNotMineActivity extends MainActivity {

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle state) {
		setContentView(R.layout.activity_trips_not_mine);
		super.onCreate(state);

		// Passes the stored vehicle_id, or -1 when none is saved.
		setCrashDataVehicleId(preferences.getLong("vehicle_id", -1));

		TripsFragment tripsFragment = new TripsFragment();
        Bundle extras = new Bundle();
        extras.putBoolean("showNotMineTrips", true);
        tripsFragment.setArguments(extras);
		getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, tripsFragment).commit();
	}

	@Override
	public void onResume() {
		super.onResume();

		AnalyticsTracker.trackScreenView(this,
                "Not My Trips Screen");

        // Highlights the TRIPS_NOT_MINE drawer entry on every return to the screen.
        setSelectedMenuItem(DrawerItem.TRIPS_NOT_MINE);
	}
}
