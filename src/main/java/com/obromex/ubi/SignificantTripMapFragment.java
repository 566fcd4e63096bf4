/*
 * Shows one stored trip on a Google map. The route is drawn as a blue polyline, events appear as
 * badge markers, and daily-mileage and driving-time events get their own buttons. A summary header
 * expands a details panel. newInstance packs the trip id, the trip's ordinal and its start and end
 * address strings. onCreate loads the trip and the vehicle from the local database, and the
 * instance is retained. When the map is ready, initMap builds the route, fits the camera, records
 * the fitted zoom and installs the camera and marker listeners. redrawMap rebuilds every overlay
 * from the trip. Tapping a marker opens an info dialog. If the event has no comment, its start
 * point is geocoded, the address is saved, and the dialog is updated if that event is still shown.
 */
package com.obromex.ubi;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.obromex.dd.UBIApplication;
import com.obromex.dd.networking.model.Coords;
import com.obromex.dd.networking.model.Trip;
import com.obromex.dd.networking.model.Trip2;
import com.obromex.dd.networking.model.TripEvent;
import com.obromex.dd.networking.model.Vehicle;
import com.obromex.dd.networking.request.LocationRequest3;
import com.obromex.dd.networking.responses.GeocodingResponse;
import com.obromex.ubi.adapters.holders.TripSummaryHolder;
import com.obromex.ubi.customviews.BaseDialog;
import com.obromex.ubi.utils.AnalyticsTracker;
import com.obromex.ubi.utils.DialogHelper;
import com.obromex.ubi.utils.MapIconUtils;
import com.obromex.ubi.utils.NetworkErrorHandler;
import com.obromex.ubi.utils.UbiTextUtils;
import com.obromex.ubi.utils.ViewAnimations;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import org.apache.commons.lang3.StringUtils;
import com.selective.drive.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SignificantTripMapFragment extends Fragment implements View.OnClickListener {
    public static final String TAG_KEY = SignificantTripMapFragment.class.getSimpleName() + ".tag";
    public static final String SIGNIFICANT_TRIP_ID_KEY = SignificantTripMapFragment.class.getSimpleName() + ".significant_trip_id";
    public static final String NTH_KEY = SignificantTripMapFragment.class.getSimpleName() + ".nth";
    public static final String COORDS_START_KEY = SignificantTripMapFragment.class.getSimpleName() + ".coords_start";
    public static final String COORDS_END_KEY = SignificantTripMapFragment.class.getSimpleName() + ".coords_end";

    /**
     * Loaded from the local database in onCreate. initMap does nothing while it is null.
     */
    private Trip2 trip;
    private MapView mapView;
    private GoogleMap googleMap;
    private PolylineOptions routePolyline;
    /**
     * Polylines drawn beneath the route on every redrawMap.
     */
    private final List<PolylineOptions> polylines = new ArrayList<>();
    /**
     * True while the camera zoom is at most one level above baseZoom. It starts true to match the
     * fitted view.
     */
    private boolean fitZoom = true;
    /**
     * Zoom right after the camera fits the route. It stays 0 until the fit succeeds, and 0 turns
     * off the camera-idle check.
     */
    private double baseZoom;
    /**
     * Event whose info dialog is open. It is cleared by the dialog's OK button and checked by
     * geocoding results that arrive late.
     */
    private TripEvent selectedEvent = null;
    /**
     * The open info dialog, kept so a geocoding result can rewrite its text. It is cleared
     * together with selectedEvent.
     */
    private BaseDialog infoDialog = null;
    /**
     * Maps each drawn marker to its event and parsed type. It is emptied in redrawMap, since
     * clearing the map removes the old markers.
     */
    private Map<Marker, Pair<TripEvent, Trip.EventType>> markerTrips = new HashMap<>();
    private int nth;
    private String coordsStart;
    private String coordsEnd;
    private Vehicle vehicle;
    private View tripHeader;
    private View fullMapView;
    private Typeface lightTypeface;
    private ImageButton drivingTimeButton;
    private ImageButton dailyMileageButton;


    public SignificantTripMapFragment() {

    }

    public static SignificantTripMapFragment newInstance(int significantTripId, int nth, String coordsStart, String coordsEnd) {
        SignificantTripMapFragment fragment = new SignificantTripMapFragment();
        Bundle args = new Bundle();
        args.putInt(NTH_KEY, nth);
        args.putString(COORDS_START_KEY, coordsStart);
        args.putString(COORDS_END_KEY, coordsEnd);
        args.putInt(SIGNIFICANT_TRIP_ID_KEY, significantTripId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The retained instance keeps the trip, the vehicle and the typeface across configuration
        // changes, while the views and the MapView are recreated.
        setRetainInstance(true);

        trip = UBIApplication.getDatabase().getTrip(getArguments().getInt(SIGNIFICANT_TRIP_ID_KEY));
        nth = getArguments().getInt(NTH_KEY);
        coordsStart = getArguments().getString(COORDS_START_KEY);
        coordsEnd = getArguments().getString(COORDS_END_KEY);

        // The vehicle id comes from a shared preference and defaults to 0 when unset.
        vehicle = UBIApplication.getDatabase().getVehicle(UBIApplication.getPreferences().getLong("significant_trips_vehicle_id", 0L));

        // Loaded once here and reused for every event message built for the dialog.
        lightTypeface = Typeface.createFromAsset(getActivity().getAssets(), getString(R.string.font_file_light));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View v = inflater.inflate(R.layout.fragment_full_screen_map_significant, container, false);

        tripHeader = v.findViewById(R.id.trip_header);
        fullMapView = v.findViewById(R.id.full_view_of_full_map);
        // The close button simply goes back through the host activity.
        v.findViewById(R.id.close_full_map).setOnClickListener(view -> getActivity().onBackPressed());

        ImageButton satButton = (ImageButton) v.findViewById(R.id.ibSatellite);

        drivingTimeButton = (ImageButton) v.findViewById(R.id.driving_time);
        dailyMileageButton = (ImageButton) v.findViewById(R.id.daily_mileage);

        satButton.setOnClickListener(this);

        return v;
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        mapView = (MapView) v.findViewById(R.id.map);
        // MapView must receive the lifecycle calls itself; onCreate here is matched by onResume,
        // onPause and onDestroyView below.
        mapView.onCreate(savedInstanceState);
        // Map setup is asynchronous, and googleMap stays null until this callback runs. That is
        // why onClick checks it for null.
        mapView.getMapAsync(map -> {
            googleMap = map;
            initMap(googleMap);
        });

        FloatingActionButton doneBtn = (FloatingActionButton) v.findViewById(R.id.buttonFloat);

        // The details panel starts collapsed, and DetailsToggleListener expands it.
        fullMapView.setVisibility(View.GONE);

        // The header binding, the header click and the done button each get their own
        // DetailsToggleListener, so each one tracks its own animating flag.
        new TripSummaryHolder(getContext(), tripHeader).bind(nth, trip, coordsStart, coordsEnd, new DetailsToggleListener());
        tripHeader.setOnClickListener(new DetailsToggleListener());
        doneBtn.setOnClickListener(new DetailsToggleListener());
    }

    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();
        AnalyticsTracker.trackScreenView(getActivity(), "Significant Trips Trip Details Screen");
    }

    @Override
    public void onPause() {
        super.onPause();
        mapView.onPause();
    }

    @Override
    public void onDestroyView() {
        // The retained fragment outlives its views, so the MapView is destroyed together with the
        // view hierarchy rather than in onDestroy.
        mapView.onDestroy();
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private void initMap(GoogleMap map) {
        if (map != null && trip != null) {

            map.clear();
            // Redraw only when the zoom crosses one level above the fitted zoom
            map.setOnCameraIdleListener(() -> {
                // Only crossings redraw. With a fitted zoom of 12, zooming to 13 keeps fitZoom
                // true; 13.5 flips it to false and redraws; returning to 13 or below flips it back
                // and redraws again. Camera stops that do not cross leave the map alone.
                if (baseZoom > 0) {
                    boolean prev = fitZoom;
                    fitZoom = map.getCameraPosition().zoom <= baseZoom + 1;

                    if (prev != fitZoom) {
                        redrawMap();
                    }
                }
            });
            // The same pixel padding from a dimension resource is applied on all four sides of the
            // map.
            int padding = (int) getContext().getResources().getDimension(R.dimen.fifteen_dp);
            map.setPadding(padding, padding, padding, padding);

            LatLngBounds.Builder builder = LatLngBounds.builder();
            // buildPolyline also adds every route point to the bounds builder, so the camera fit
            // below covers the whole route.
            routePolyline = buildPolyline(builder, trip.getPoints(), ContextCompat.getColor(getActivity(), R.color.blue));
            // routePolyline has to be set first, or redrawMap would draw the map without the
            // route.
            redrawMap();
            try {
                // newLatLngBounds without an explicit size throws if the map has not been laid out
                // yet. The fallback retries the same fit once the map reports it has loaded.
                map.moveCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), MapIconUtils.dpToPx(getContext(), 10.0F)));
                baseZoom = map.getCameraPosition().zoom;
            } catch (Exception ex) {
                ex.printStackTrace();
                map.setOnMapLoadedCallback(() -> {
                    map.moveCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), MapIconUtils.dpToPx(getContext(), 10.0F)));
                    baseZoom = map.getCameraPosition().zoom;
                });
            }

            map.setOnMarkerClickListener(marker -> {
                // Returning true consumes the click, so the default info window and camera move
                // are skipped. Markers not in the map table return false and get the default
                // handling.
                Pair<TripEvent, Trip.EventType> tripEvent = markerTrips.get(marker);
                if (tripEvent != null) {

                    TripEvent theEvent = tripEvent.first;

                    Trip.EventType type = tripEvent.second;
                    showTripPointDialog(theEvent, type);
                    // An event with no comment gets a reverse-geocoded address. The request uses
                    // the host's spice manager, so the host must be a
                    // FullScreenMapSignificantActivity.
                    if (StringUtils.isEmpty(theEvent.getComment())) {
                        ((FullScreenMapSignificantActivity) getActivity()).getSpiceManager().execute(
                            new LocationRequest3(new LatLng(theEvent.getStart().getLatitude(), theEvent.getStart().getLongitude()), theEvent), new RequestListener() {

                                    @Override
                                    public void onRequestSuccess(Object o) {
                                        applyResult((GeocodingResponse) o);
                                    }

                                    @Override
                                    public void onRequestFailure(SpiceException spiceException) {
                                        NetworkErrorHandler.handleSpiceException(spiceException, getActivity(), "");
                                    }

                                    public void applyResult(GeocodingResponse result) {
                                        // The address is stored on the event object and also
                                        // persisted through saveEventAddress.
                                        theEvent.setDescription(result.getFullAddress());
                                        UBIApplication.getDatabase().saveEventAddress(theEvent, result.getFullAddress());

                                        // The result can arrive after the user has closed the
                                        // dialog or opened another event. The text is rewritten
                                        // only when this event is still selected and its dialog
                                        // still exists.
                                        if (theEvent.equals(selectedEvent)) {
                                            if (infoDialog != null) {
                                                MaterialDialog dialog = (MaterialDialog) infoDialog.getDialog();
                                                if (dialog != null) {
                                                    TextView tvTripPointDialogText = (TextView) dialog.getCustomView().findViewById(R.id.tvTripPointDialogText);
                                                    tvTripPointDialogText.setText(UbiTextUtils.buildTripEventMessage(vehicle, type, theEvent, lightTypeface));
                                                    dialog.getCustomView().invalidate();
                                                }
                                            }
                                        }
                                    }
                                }
                        );
                    }
                    return true;
                }
                return false;
            });
        }
    }

    private void redrawMap() {
        // A full rebuild: everything is cleared, then the polylines, the route and the markers are
        // added again.
        googleMap.clear();
        markerTrips.clear();

        for (PolylineOptions options : polylines) {
            googleMap.addPolyline(options);
        }

        if (routePolyline != null) {
            googleMap.addPolyline(routePolyline);
        }

        List<TripEvent> eventList = trip.getEvents();

        for (final TripEvent event : eventList) {
            // Events with marker detail become tappable markers. Daily-mileage and driving-time
            // events instead reveal their button. Each new listener replaces the previous one, so
            // a button shows the last event of its type in the list.
            Trip.EventType type = Trip.parseEventType(event.getType());

            if (UbiTextUtils.hasEventDetail(type)) {
                MarkerOptions options = new MarkerOptions();
                options.icon(BitmapDescriptorFactory.fromResource(Trip.getEventBadgeResId(type)));
                options.position(new LatLng(event.getStart().getLatitude(), event.getStart().getLongitude()));
                Marker marker = googleMap.addMarker(options);
                markerTrips.put(marker, new Pair<>(event, type));
            } else if (Trip.EventType.DAILY_MILEAGE.equals(type)) {
                dailyMileageButton.setVisibility(View.VISIBLE);
                dailyMileageButton.setOnClickListener(view -> {
                    showTripPointDialog(event, type);
                });
            } else if (Trip.EventType.DRIVING_TIME.equals(type)) {
                drivingTimeButton.setVisibility(View.VISIBLE);
                drivingTimeButton.setOnClickListener(view -> {
                    showTripPointDialog(event, type);
                });
            }
        }
    }

    private PolylineOptions buildPolyline(LatLngBounds.Builder builder, List<Coords> pointList, int color) {
        // Width 10 px and zIndex 2, so the route draws above overlays with a lower z-index.
        PolylineOptions pOpts = new PolylineOptions()
                .color(color)
                .width(10)
                .zIndex(2);

        for (Coords tp : pointList) {
            LatLng l = new LatLng(tp.getLatitude(), tp.getLongitude());
            pOpts.add(l);
            builder.include(l);
        }
        return pOpts;
    }

    private void showTripPointDialog(TripEvent event, Trip.EventType eventType) {
        // Set before the dialog opens so that a geocoding result can tell it belongs to this
        // event.
        selectedEvent = event;

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_trip_point_info, null);
        TextView messageView = (TextView) view.findViewById(R.id.tvTripPointDialogText);
        messageView.setText(UbiTextUtils.buildTripEventMessage(vehicle, eventType, event, lightTypeface));
        ImageView iconView = (ImageView) view.findViewById(R.id.ivTripPointDialogIcon);
        iconView.setImageResource(Trip.getEventMarkerResId(eventType));
        AnalyticsTracker.trackEvent(getActivity(), "Event map marker click");
        // The dialog reference is kept so applyResult can reach its custom view. The OK callback
        // clears both fields before cancelling the dialog.
        infoDialog = DialogHelper.showCustomViewDialog(getActivity().getSupportFragmentManager(), UbiTextUtils.getTripEventTitle(eventType, event).toString(),
                getResources().getString(R.string.OK), getActivity(), view, (dialog, which) -> {
                    selectedEvent = null;
                    infoDialog = null;
                    AnalyticsTracker.trackEvent(getActivity(), "Event info popup close button click");
                    dialog.cancel();
                });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ibSatellite:
                AnalyticsTracker.trackEvent(getActivity(), "Satellite button click");
                if (googleMap != null) {
                    // Switches between normal and satellite. Any other map type goes to normal.
                    if (googleMap.getMapType() == GoogleMap.MAP_TYPE_NORMAL) {
                        googleMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                    } else {
                        googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                    }
                }
                break;
        }
    }

   /**
    * Expands the details panel when it is gone and collapses it otherwise. Clicks while its own
    * animation is running are ignored.
    */
   class DetailsToggleListener implements View.OnClickListener {

        private boolean animating = false;

        @Override
        public void onClick(View view) {
            AnalyticsTracker.trackEvent(getActivity(), "Show significant trip details button click");
            // The flag is reset only by AnimationResetListener.onAnimationEnd, so this instance
            // ignores clicks until its current animation finishes.
            if (!animating) {
                animating = true;
                if (fullMapView.getVisibility() == View.GONE) {
                    ViewAnimations.expand(fullMapView, new AnimationResetListener());
                } else {
                    ViewAnimations.collapse(fullMapView, new AnimationResetListener());
                }
            }
        }

        /**
         * Only the end callback does anything: it re-enables clicks on the enclosing listener
         * instance.
         */
        class AnimationResetListener implements Animation.AnimationListener {

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                animating = false;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        }
    }

}
