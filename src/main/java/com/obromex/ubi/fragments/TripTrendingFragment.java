/*
 * Lists the vehicle's trending trips, loaded through the parent ScoreFragment's trip trending
 * manager on every resume, and lets the user name a trip's start and end. An adapter removal
 * callback opens TripNameDialog. onTripNamed then marks the trip selected, sends a GetRouteRequest
 * through the activity's SpiceManager and deselects the trip when the answer arrives, saving the
 * server's copy to the database on success. For trips with a missing address, onTripIncomplete
 * reverse-geocodes the first or last coordinate and tells the adapter to refresh that entry. The
 * adapter, spiceManager and userId are set in onCreateView and shared by all of these steps.
 */
package com.obromex.ubi.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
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
import com.obromex.dd.networking.model.TripTrending;
import com.obromex.dd.networking.request.GetRouteRequest;
import com.obromex.dd.networking.request.LocationRequest3;
import com.obromex.dd.networking.responses.GeocodingResponse;
import com.obromex.dd.networking.responses.TripTrendingResponse;
import com.obromex.ubi.MainActivity;
import com.obromex.ubi.ScoreFragment;
import com.obromex.ubi.adapters.TripTrendingAdapter;
import com.obromex.ubi.dialogs.TripNameDialog;
import com.obromex.ubi.utils.AnalyticsTracker;
import com.obromex.ubi.utils.NetworkErrorHandler;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.selective.drive.R;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TripTrendingFragment extends Fragment implements TripTrendingAdapter.TripTrendingAdapterListener, TripNameDialog.TripNameListener {

    /**
     * Holds the vehicle id from MainActivity; it is passed to the adapter, to GetRouteRequest and
     * to the database save.
     */
    private long userId;

    private SpiceManager spiceManager;
    /**
     * Created in onCreateView and shut down in onDetach.
     */
    private ExecutorService executor;

    private final List<AsyncTask> pendingTasks = new ArrayList<>();

    private TripTrendingAdapter adapter;
    private ProgressBar progressBar;
    private TextView noTripsText;
    private LinearLayout mainInfoLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View root = inflater.inflate(R.layout.fragment_trending_trips, null);

        // Requires the host to be MainActivity with a vehicle set. It must run before setupList,
        // which hands userId to the adapter.
        userId = ((MainActivity) getActivity()).getVehicle().getVehicleId();
        spiceManager = ((MainActivity) getActivity()).spiceManager;

        setupList(root);

        executor = Executors.newCachedThreadPool();

        // Only the progress bar shows until showTrips receives usable data or a remote empty
        // result.
        showLoading();

        return root;
    }

    @Override
    public void onPause() {
        super.onPause();

        // cancel(true) also interrupts a task that is already running; tasks already cancelled are
        // skipped.
        for (AsyncTask task : pendingTasks) {
            if (!task.isCancelled()) task.cancel(true);
        }
    }

    private void setupList(View root) {
        RecyclerView tripList = (RecyclerView) root.findViewById(R.id.trip_list);
        tripList.setLayoutManager(new LinearLayoutManager(getActivity()));

        noTripsText = (TextView) root.findViewById(R.id.no_trips);
        noTripsText.setText(R.string.no_trending_trips);

        adapter = new TripTrendingAdapter(getActivity(), userId);
        adapter.setListener(this);
        tripList.setAdapter(adapter);

        progressBar = (ProgressBar) root.findViewById(R.id.progressBar);
        mainInfoLayout = (LinearLayout) root.findViewById(R.id.llMainInfo);
    }

    private void showLoading() {
        progressBar.setVisibility(View.VISIBLE);
        noTripsText.setVisibility(View.GONE);
        mainInfoLayout.setVisibility(View.GONE);
    }

    /**
     * Leaves noTripsText alone, so callers set the placeholder themselves.
     */
    private void showList() {
        progressBar.setVisibility(View.GONE);
        mainInfoLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void onDetach() {
        // The null check covers a detach without onCreateView; shutdownNow interrupts any running
        // work.
        if (executor != null && !executor.isShutdown()) executor.shutdownNow();
        super.onDetach();
    }

    /**
     * Only the first trip's route is checked. For example, a non-empty cached list whose first
     * trip has a route shows the list. An empty cached list (forced false) changes nothing, so the
     * spinner stays. An empty REMOTE list shows the no-trips text.
     */
    private void showTrips(List<TripTrending> trips, boolean forced) {
        if (isAdded()) {
            if (trips.size() != 0 && trips.get(0).getRoute() != null) {
                showList();
                adapter.setTrips(trips);
            } else if (forced) {
                showList();
                noTripsText.setVisibility(View.VISIBLE);
                mainInfoLayout.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onTripRemoved(TripTrending tripTrending) {
        // The dialog reports back to this fragment, and the entered names arrive in onTripNamed.
        TripNameDialog dialog = new TripNameDialog(tripTrending, this);
        dialog.show(getFragmentManager(), getTag());
    }

    @Override
    public void onResume() {
        super.onResume();
        ((ScoreFragment) getParentFragment()).getTripTrendingManager().load(new DataListener<List<TripTrending>>() {
            @Override
            public void onData(DataSource source, List<TripTrending> result) {
                if (isAdded()) {
                    // forced is true only for REMOTE data, so an empty cache cannot show the
                    // no-trips placeholder before the server answers.
                    showTrips(result, source == DataSource.REMOTE);
                }
            }

            @Override
            public void onError(Origin origin, boolean forced, Exception error) {
                switch (origin) {
                    case NETWORK:
                        if (forced) {
                            if (isAdded())
                                Toast.makeText(getActivity(), error.getMessage(), Toast.LENGTH_LONG).show();
                        } else
                            NetworkErrorHandler.handleSpiceException((SpiceException) error, getActivity(), "");
                        break;
                }
            }
        });
        AnalyticsTracker.trackScreenView(getActivity(), "Trip Trending Screen");
    }

    @Override
    public void onTripNamed(final TripTrending trip, String start, String end) {
        // The trip stays selected while the request runs; each outcome handled below deselects it
        // while the fragment is attached.
        adapter.selectTrip(trip);

        GetRouteRequest request = new GetRouteRequest(userId, trip.getTrendingId(), start, end);
        spiceManager.execute(request, new RequestListener<TripTrendingResponse>() {
            @Override
            public void onRequestFailure(SpiceException spiceException) {
                if (isAdded()) {
                    removeTrip(trip);
                    NetworkErrorHandler.handleSpiceException(spiceException, getActivity(), "");
                }
            }

            @Override
            public void onRequestSuccess(TripTrendingResponse tripTrendingResponse) {
                handleFeedbackResponse(tripTrendingResponse);
            }

            public void handleFeedbackResponse(TripTrendingResponse response) {
                if (isAdded()) {
                    // TextUtils.isEmpty treats a null error message as empty, so a missing message
                    // counts as success.
                    if (TextUtils.isEmpty(response.getModel().getErrorMessage())) {
                        // On success the server's returned trip is deselected, not the local one;
                        // the adapter must match it to the selected entry. It is kept where the list
                        // and the trip's map read it from.
                        UBIApplication.getDatabase().saveTripTrendings(userId, java.util.Collections.singletonList(response.getTripTrending()), false);
                        removeTrip(response.getTripTrending());
                    } else {
                        // On a server-side error, the local trip is deselected and the message
                        // shown as a toast.
                        removeTrip(trip);
                        Toast.makeText(getActivity(), response.getModel().getErrorMessage(), Toast.LENGTH_LONG).show();
                    }
                }
            }
        });
    }

    private void removeTrip(TripTrending trip) {
        adapter.deselectTrip(trip);
    }

    @Override
    public void onTripIncomplete(final TripTrending trip) {
        // A null or empty start address triggers a lookup of the first coordinate; the end address
        // below is checked independently, so both requests may run at once and finish in either
        // order.
        if (trip.getStartAddress() == null || trip.getStartAddress().equals("")) {
            LatLng start = new LatLng(trip.getFirstCoord().getLatitude(), trip.getFirstCoord().getLongitude());
            LocationRequest3 startlocationRequest = new LocationRequest3(start, trip, true);
            spiceManager.execute(startlocationRequest, new RequestListener<GeocodingResponse>() {
                @Override
                public void onRequestFailure(SpiceException spiceException) {
                    NetworkErrorHandler.handleSpiceException(spiceException, getActivity(), "");
                }

                @Override
                public void onRequestSuccess(GeocodingResponse geocodingResponse) {
                    applyStartAddress(geocodingResponse);
                }

                public void applyStartAddress(GeocodingResponse geocodingResponse) {
                    // The address is set on the trip object in place, then the adapter is told
                    // which coordinate changed.
                    trip.setStartAddress(geocodingResponse.getFullAddress());
                    setCoords(trip.getFirstCoord());
                }
            });
        }
        if (trip.getEndAddress() == null || trip.getEndAddress().equals("")) {
            LatLng end = new LatLng(trip.getLastCoord().getLatitude(), trip.getLastCoord().getLongitude());
            LocationRequest3 endlocationRequest = new LocationRequest3(end, trip, false);
            spiceManager.execute(endlocationRequest, new RequestListener<GeocodingResponse>() {
                @Override
                public void onRequestFailure(SpiceException spiceException) {
                    NetworkErrorHandler.handleSpiceException(spiceException, getActivity(), "");
                }

                @Override
                public void onRequestSuccess(GeocodingResponse geocodingResponse) {
                    applyEndAddress(geocodingResponse);
                }

                public void applyEndAddress(GeocodingResponse geocodingResponse) {
                    // Same as the start case, but keyed on the last coordinate.
                    trip.setEndAddress(geocodingResponse.getFullAddress());
                    setCoords(trip.getLastCoord());
                }
            });
        }
    }

    /**
     * The adapter uses the coordinate to find the entries it refreshes.
     */
    private void setCoords(Coords coords) {
        adapter.updateForCoords(coords);
    }

}
