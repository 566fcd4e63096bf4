/*
 * Shows a vehicle's information in a fragment. On each resume it fetches the vehicle by id and
 * hands it to the base class. It then replaces the container with a VehicleInformationFragment
 * built from the id and from the mileage display and car image read back through getVehicle(). A
 * failed fetch does nothing, so the container keeps whatever fragment it already had.
 */
package com.obromex.ubi;

import android.os.Bundle;

import com.obromex.dd.request.VehicleRequest;
import com.obromex.dd.networking.model.Vehicle;
import com.obromex.ubi.utils.AnalyticsTracker;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.selective.drive.R;

public class VehicleInformationActivity extends MainActivity
{
	private long vehicleId = 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		setContentView(R.layout.activity_vehicle_information);
		
		super.onCreate(savedInstanceState);
		setTitleText(getString(R.string.vehicle_information));
		
		// Saved state wins over the intent extra; with neither, the id stays 0.
		if (savedInstanceState != null) vehicleId = savedInstanceState.getLong("_id");
		else if (getIntent() != null) vehicleId = getIntent().getLongExtra("_id", 0);
	}

	private void initPreferences() {
		spiceManager.execute(new VehicleRequest(vehicleId), new RequestListener() {
			@Override
			public void onRequestSuccess(final Object o) {
				handleVehicle((Vehicle) o);


			}

			public void handleVehicle(Vehicle vehicle) {
				setCrashDataVehicle( vehicle);
				buildMenuItems();


			}

			@Override
			public void onRequestFailure(SpiceException spiceException) {


			}
		});
	}

	private void buildMenuItems()
	{
		// Puts a new fragment tagged "VEHICLE_INFORMATION" in the container each time it runs, in
		// place of the one an earlier resume put there.
		getSupportFragmentManager().beginTransaction().
				replace(R.id.container_vehicle_information, VehicleInformationFragment.newInstance(vehicleId,getVehicle().getCarMileageDisplay(),getVehicle().getCarImage()), "VEHICLE_INFORMATION").commit();
	}

	@Override
	protected void onResume()
	{
		// The fetch starts before super.onResume, so each return to this screen reloads the
		// vehicle and rebuilds the fragment.
		initPreferences();
		super.onResume();
		AnalyticsTracker.trackScreenView(this, "Vehicle Information Screen");
	}
	
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		
		// Same "_id" key that onCreate reads back.
		outState.putLong("_id", vehicleId);
		super.onSaveInstanceState(outState);
	}
}
