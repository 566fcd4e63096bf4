/*
 * Shows the maintenance plan of the current vehicle in three tabs, past, next and future, on a
 * pager that cannot be swiped and opens on the next service. It builds on MainActivity for the
 * vehicle, the request manager and the title. When the vehicle's plan is "in_progress" only a
 * preparing message appears; otherwise a VehicleRequest runs and each loaded tab fragment is told
 * to reload its data. scheduleService sends the chosen actions as one CompleteMaintenanceRequest
 * and, on success, fetches the list again.
 */
package com.obromex.ubi;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.obromex.dd.networking.model.Maintenance;
import com.obromex.dd.networking.model.MaintenanceAction;
import com.obromex.dd.networking.request.CompleteMaintenanceRequest;
import com.obromex.dd.networking.request.VehicleRequest;
import com.obromex.dd.networking.responses.MaintenanceResponse;
import com.obromex.ubi.adapters.MaintenancePagerAdapter;
import com.obromex.ubi.customviews.ViewPager;
import com.obromex.ubi.utils.AnalyticsTracker;
import com.obromex.ubi.utils.NetworkErrorHandler;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.selective.drive.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MaintenanceActivity extends MainActivity implements View.OnClickListener {

	private List<View> tabViews;
	private ViewPager pager;
	private TextView infoText;
	private View progressView;
	private View contentView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_maintenance);
		super.onCreate(savedInstanceState);
		setTitleText(getString(R.string.Maintenance_action_bar_title));
		// The id comes from saved state, else the intent extra, else stays 0, and is handed to
		// setCrashDataVehicleId.
		long vehicleId = 0;
		if (savedInstanceState != null) {
			vehicleId = savedInstanceState.getLong("_id");
		} else if (getIntent() != null) {
			vehicleId = getIntent().getLongExtra("_id", 0);
		}
		setCrashDataVehicleId(vehicleId);
		// List order matches pager pages (past 0, next 1, future 2); tapping the future tab finds
		// it at index 2 and shows page 2.
		tabViews = new ArrayList<>();
		View viewPastServices = findViewById(R.id.vwPastServices);
		viewPastServices.setOnClickListener(this);
		tabViews.add(viewPastServices);
		View viewNextservice = findViewById(R.id.vwNextService);
		viewNextservice.setOnClickListener(this);
		tabViews.add(viewNextservice);
		// Marks the next tab active to match the pager starting on page 1.
		viewNextservice.setActivated(true);
		View viewFuturServices = findViewById(R.id.vwFutureServices);
		viewFuturServices.setOnClickListener(this);
		tabViews.add(viewFuturServices);
		pager = (ViewPager) findViewById(R.id.vpMaintenances);
		MaintenancePagerAdapter adapter = new MaintenancePagerAdapter(this, getSupportFragmentManager());
		pager.setAdapter(adapter);
		// With swiping off, pages change only through tab taps, which keeps the active tab in step
		// with the page.
		pager.setSwipeEnabled(false);
		pager.setCurrentItem(1, false);

		progressView = findViewById(R.id.vwProgress);
		contentView = findViewById(R.id.main_content);
		infoText = (TextView) findViewById(R.id.info_message);

		// An "in_progress" plan hides the content and skips the fetch; with no vehicle, neither
		// branch runs.
		if (getVehicle() != null && "in_progress".equals(getVehicle().getServiceMaintenancesStatus())) {
			contentView.setVisibility(View.GONE);
			infoText.setText(getString(R.string.VehicleHealth_preparing_plan));
			infoText.setVisibility(View.VISIBLE);
		} else if (getVehicle() != null) {
			showProgress(true);
			sendBackgroundBroadcast();
		}
	}

	private void buildMenuItems() {
		// Only fragments already added by the adapter are refreshed, each through its own loading
		// method.
		List<Fragment> fragments = getSupportFragmentManager().getFragments();
		for (Fragment fragment : fragments) {
			if (fragment instanceof PastMaintenancesFragment) {
				((PastMaintenancesFragment) fragment).loadPastMaintenances();
			} else if (fragment instanceof NextMaintenanceFragment) {
				((NextMaintenanceFragment) fragment).fetchNextMaintenance();
			} else if (fragment instanceof FutureMaintenanceFragment) {
				((FutureMaintenanceFragment) fragment).loadFutureMaintenances();
			}
		}
	}

	private void sendBackgroundBroadcast() {
		// The callback is empty; the fetch result itself refreshes the fragments.
		fetchMaintenances(() -> {
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		AnalyticsTracker.trackScreenView(this, "Vehicle Maintenance Screen");
	}

	/**
	 * Needs a non-null vehicle. A non-empty list refreshes the fragments and runs the callback; an
	 * empty or null list swaps the content for a message and skips the callback; a failure reports
	 * the error, then still refreshes and runs the callback.
	 */
	public void fetchMaintenances(Runnable callback) {
		spiceManager.execute(new VehicleRequest(getVehicle().getVehicleId()), new RequestListener<MaintenanceResponse>() {
			@Override
			public void onRequestSuccess(MaintenanceResponse res) {
				handleResponse(res);
			}

			@Override
			public void onRequestFailure(SpiceException e) {
				NetworkErrorHandler.handleSpiceException(e, MaintenanceActivity.this, "");
				showProgress(false);
				buildMenuItems();
				callback.run();
			}

			public void handleResponse(MaintenanceResponse res) {
				showProgress(false);
				if (res.getMaintenances() != null && res.getMaintenances().size() > 0) {
					buildMenuItems();
					callback.run();
				} else {
					contentView.setVisibility(View.GONE);
					infoText.setText(getString(R.string.Maintenances_next_empty_dialog_text));
					infoText.setVisibility(View.VISIBLE);
				}
			}
		});
	}

	/**
	 * Sends the ids of all given actions with the vehicle, session id and timing, date, place and
	 * mileage in one request; success refetches, which hides progress, and failure refreshes the
	 * fragments and hides progress.
	 */
	public void scheduleService(Maintenance session, List<MaintenanceAction> actions, Date date, String place, long mileage) {
		showProgress(true);
		List<Long> ids = new ArrayList<>();
		for (MaintenanceAction action : actions) {
			ids.add(action.getId());
		}
		spiceManager.execute(new CompleteMaintenanceRequest(getVehicle().getVehicleId(), session.getId(), session.getTiming(), date, place, mileage, ids),
				new RequestListener<MaintenanceResponse>() {
					@Override
					public void onRequestSuccess(MaintenanceResponse res) {
						handleResponse(res);
					}

					@Override
					public void onRequestFailure(SpiceException e) {
						NetworkErrorHandler.handleSpiceException(e, MaintenanceActivity.this, "");
						buildMenuItems();
						showProgress(false);
					}

					public void handleResponse(MaintenanceResponse res) {
						sendBackgroundBroadcast();
					}
				});
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.vwFutureServices:
			case R.id.vwNextService:
			case R.id.vwPastServices:
				selectTab(view);
				break;
		}
	}

	private void selectTab(View view) {
		// Views are compared by reference: the tapped tab is activated and the pager scrolls to
		// its index, while every other tab is deactivated.
		for (int i = 0; i < tabViews.size(); i++) {
			View v = tabViews.get(i);
			if (v != view) {
				v.setActivated(false);
			} else {
				pager.setCurrentItem(i, true);
				view.setActivated(true);
			}
		}
	}

	private void showProgress(boolean show) {
		if (show) {
			progressView.setVisibility(View.VISIBLE);
		} else {
			progressView.setVisibility(View.GONE);
		}
	}

}
