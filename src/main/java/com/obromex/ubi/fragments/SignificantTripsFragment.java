/*
 * Lists significant trips for the current vehicle, using data from the parent ScoreFragment's
 * manager, and fills in missing start and end addresses by reverse geocoding. onCreateView binds
 * the views, takes the activity's SpiceManager, shows the loading state and stores the vehicle id
 * in preferences. onResume starts the load, and each result goes through showTrips, which switches
 * between the list and the no-trips text. The adapter calls back through onLocationMissing, whose
 * geocoding results are written into the trip and passed to the adapter by coordinates.
 */
package com.obromex.ubi.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;
import com.obromex.dd.UBIApplication;
import com.obromex.dd.networking.datamanager.base.DataListener;
import com.obromex.dd.networking.model.Coords;
import com.obromex.dd.networking.model.Trip2;
import com.obromex.dd.networking.request.LocationRequest3;
import com.obromex.dd.networking.responses.GeocodingResponse;
import com.obromex.ubi.MainActivity;
import com.obromex.ubi.ScoreFragment;
import com.obromex.ubi.adapters.SignificantTripsAdapter;
import com.obromex.ubi.utils.AnalyticsTracker;
import com.obromex.ubi.utils.NetworkErrorHandler;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.selective.drive.R;

import java.util.ArrayList;
import java.util.List;

public class SignificantTripsFragment extends Fragment implements SignificantTripsAdapter.TripLocationListener {

    private View rootView;
    private RecyclerView tripList;
    private SignificantTripsAdapter tripAdapter;
    private LinearLayout mainInfoLayout;
    private TextView noTripsText;
    private ProgressBar progressBar;
    private SpiceManager spiceManager;
    /**
     * Tasks here are cancelled with interruption in onPause, skipping any that are already
     * cancelled.
     */
    private final List<AsyncTask> pendingTasks = new ArrayList<>();


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        rootView = inflater.inflate(R.layout.fragment_significant_trending_trips, null);
        bindViews(rootView);
        // The hosting activity must be a MainActivity, since both the SpiceManager and the vehicle
        // are read through this cast.
        spiceManager = ((MainActivity) getActivity()).spiceManager;
        showLoading();
        long vehicleId = ((MainActivity)getActivity()).getVehicle().getVehicleId();
        // Stores the current vehicle id under a fixed key each time the view is created.
        UBIApplication.getPreferences().edit().putLong("significant_trips_vehicle_id", vehicleId).apply();
        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
        for (AsyncTask pendingTask : this.pendingTasks){
            if (!pendingTask.isCancelled()){
                pendingTask.cancel(true);
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    private void bindViews(View rootView) {
        tripList = (RecyclerView) rootView.findViewById(R.id.trip_list);
        tripList.setLayoutManager(new LinearLayoutManager(getActivity()));
        noTripsText = (TextView) rootView.findViewById(R.id.no_trips);
        noTripsText.setText(R.string.no_significant_trips);
        tripAdapter = new SignificantTripsAdapter(getActivity());
        tripAdapter.setTripLocationListener(this);
        tripList.setAdapter(tripAdapter);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
        mainInfoLayout = (LinearLayout) rootView.findViewById(R.id.llMainInfo);
    }

    private void showLoading() {
        progressBar.setVisibility(View.VISIBLE);
        mainInfoLayout.setVisibility(View.GONE);
        noTripsText.setVisibility(View.GONE);
    }

    private void hideLoading() {
        progressBar.setVisibility(View.GONE);
        mainInfoLayout.setVisibility(View.VISIBLE);
    }

    /**
     * An empty cached list is ignored, so the spinner stays until the remote answer arrives; an
     * empty remote list shows the no-trips text. A non-empty list from either source replaces the
     * adapter's trips.
     */
    private void showTrips(List<Trip2> trips, boolean isFromRemote) {
        if (!isAdded()) {
            return;
        }
        if (trips.size() == 0) {
            if (isFromRemote) {
                hideLoading();
                mainInfoLayout.setVisibility(View.GONE);
                noTripsText.setVisibility(View.VISIBLE);
            }
            return;
        }
        hideLoading();
        tripAdapter.setTrips(trips);
        mainInfoLayout.setVisibility(View.VISIBLE);
        noTripsText.setVisibility(View.GONE);
    }

    @Override
    public void onResume() {
        super.onResume();
        ((ScoreFragment)getParentFragment()).getSignificantTripsManager().load(new DataListener<List<Trip2>>() {

            @Override
            public void onData(DataSource source, List<Trip2> trips) {
                if (isAdded())
                    showTrips(trips, source == DataSource.REMOTE);
            }

            @Override
            public void onError(DataListener.Origin origin, boolean isFromRemote, Exception exception) {
                switch (origin) {
                    case NETWORK:
                        if (isFromRemote) {
                            if (isAdded())
                                Toast.makeText(SignificantTripsFragment.this.getActivity(), exception.getMessage(), Toast.LENGTH_SHORT).show();
                        } else {
                            SpiceException spiceException = (SpiceException)exception;
                            NetworkErrorHandler.handleSpiceException(spiceException, getActivity(), exception.getMessage());
                        }
                        break;
                }
            }
        });
        AnalyticsTracker.trackScreenView(getActivity(), "Significant Trips Screen");
    }

    @Override
    public void onLocationMissing(final Trip2 trip) {
        if (trip.getLabel() == null || trip.getLabel().equals("")) {
            spiceManager.execute(new LocationRequest3(new LatLng(trip.getStartPoint().getLatitude(), trip.getStartPoint().getLongitude()), trip, true), new RequestListener<GeocodingResponse>() {
                @Override
                public void onRequestSuccess(GeocodingResponse response) {
                    onGeocoded(response);
                }

                @Override
                public void onRequestFailure(SpiceException e) {
                    NetworkErrorHandler.handleSpiceException(e, getActivity(), "");
                }

                public void onGeocoded(GeocodingResponse response) {
                    trip.setLabel(response.getFullAddress());
                    setAddress(trip.getStartPoint(), response.getFullAddress());
                }
            });
        }
        if (trip.getNote() == null || trip.getNote().equals("")) {
            spiceManager.execute(new LocationRequest3(new LatLng(trip.getEndPoint().getLatitude(), trip.getEndPoint().getLongitude()), trip, false), new RequestListener<GeocodingResponse>() {
                @Override
                public void onRequestSuccess(GeocodingResponse response) {
                    onGeocoded(response);
                }

                @Override
                public void onRequestFailure(SpiceException e) {
                    NetworkErrorHandler.handleSpiceException(e, getActivity(), "");
                }

                public void onGeocoded(GeocodingResponse response) {
                    trip.setNote(response.getFullAddress());
                    setAddress(trip.getEndPoint(), response.getFullAddress());
                }
            });
        }
    }

    /**
     * The adapter finds the rows to update by matching these coordinates.
     */
    private void setAddress(final Coords coords, final String address) {
        tripAdapter.updateTripLabel(coords, address);
    }

}
