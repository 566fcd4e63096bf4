/*
 * Shows a menu screen for the vehicle held by the hosting activity: a header with the vehicle's
 * display name and photo, and three rows that each open a separate limits activity. onCreateView
 * sets the activity title, reads the vehicle from the host and wires the rows. onResume logs the
 * screen view and repaints the header, and onClick routes a row tap to its activity, passing the
 * vehicle or its id as intent extras. The host is cast to both MainActivity and DriverActivity, so
 * it must be both.
 */
package com.obromex.ubi;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obromex.dd.networking.model.Vehicle;
import com.obromex.ubi.utils.AnalyticsTracker;
import com.obromex.ubi.utils.MapIconUtils;
import com.selective.drive.R;

public class LimitsFragment extends Fragment implements View.OnClickListener {
	private Vehicle vehicle;
	private TextView nameText;
	private ImageView photo;


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		final LinearLayout l = (LinearLayout) inflater.inflate(
				R.layout.fragment_limits, container, false);

		((MainActivity)getActivity()).setTitleText(getString(R.string.title_limits_fragment));
		// The vehicle is read once per view creation and kept for refreshHeader and onClick, which
		// both dereference it, so the host must return a non-null vehicle.
		vehicle = ((DriverActivity)getActivity()).getVehicle();

		initViews(l);
		return l;
	}

	private void initViews(View l) {
		LinearLayout llDrivingLimits = (LinearLayout) l
				.findViewById(R.id.llDrivingLimits);
		LinearLayout llBoundariesLimits = (LinearLayout) l
				.findViewById(R.id.llBoundariesLimits);
		LinearLayout llDestinationLimits = (LinearLayout) l
				.findViewById(R.id.llDestinationLimits);
		llDrivingLimits.setOnClickListener(this);
		llBoundariesLimits.setOnClickListener(this);
		llDestinationLimits.setOnClickListener(this);

		photo = (ImageView) l.findViewById(R.id.imagePhoto);
		nameText = (TextView)l.findViewById(R.id.tvName);
	}

	@Override
	public void onResume() {
		AnalyticsTracker.trackScreenView(getActivity(), "Limits Screen");
		super.onResume();
		// onResume always follows onCreateView, so nameText and photo are already set here; the
		// header is redrawn each time the screen returns to the foreground.
		refreshHeader();
	}

	private void refreshHeader() {
		nameText.setText(vehicle.getDisplayName());
		MapIconUtils.loadImageInto(photo, vehicle.getPhoto());
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.llDrivingLimits:
			Intent drivingLimitsIntent = new Intent(getActivity(),
					DrivingLimitsActivity.class);

			Bundle extras = new Bundle();
			// Driving limits get the whole Parcelable vehicle plus the boolean returned by the
			// host's setupToolbar, while the other two screens get only the id.
			extras.putParcelable("vehicle", vehicle);
			extras.putBoolean("speed_monitor", ((DriverActivity)getActivity()).setupToolbar());
			drivingLimitsIntent.putExtras(extras);
			startActivity(drivingLimitsIntent);
			break;
		case R.id.llBoundariesLimits:
			Intent geofenceIntent = new Intent(getActivity(),
					GeofenceActivity.class);
			// The id goes in under "_id", the same key the destination branch below puts through a
			// Bundle.
			geofenceIntent.putExtra("_id", vehicle.getVehicleId());
			startActivity(geofenceIntent);
			break;
		case R.id.llDestinationLimits:
			Intent setDestinationIntent = new Intent(getActivity(),
					DestinationActivity.class);
			Bundle extras_destination = new Bundle();
			extras_destination.putLong("_id", vehicle.getVehicleId());
			setDestinationIntent.putExtras(extras_destination);
			startActivity(setDestinationIntent);
			break;
		default:
			break;
		}
	}

}
