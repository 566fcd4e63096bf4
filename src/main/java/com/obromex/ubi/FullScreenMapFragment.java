/*
 * Shows one trending trip full screen on a Google map: its routes as polylines, the approximate
 * start and stop areas as circles, and its telemetry events as markers that open a detail dialog.
 * Arguments from newInstance are read in onCreate. The map arrives through getMapAsync, while
 * onResume fetches the trip through the activity's SpiceManager; drawTripOnMap runs after each and
 * draws only once both the map and the trip are present. drawTripOnMap builds the polyline options
 * and fits the camera, then refreshMapOverlays redraws everything from those lists, and a camera
 * idle listener re-runs it when the zoom crosses a threshold, switching between grouped and
 * per-point event markers. markerData ties each marker to its event group and point for the click
 * handler, which may look up an address and refresh a dialog that is still open.
 */
package com.obromex.ubi;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.obromex.dd.UBIApplication;
import com.obromex.dd.request.DeviceRequest;
import com.obromex.dd.networking.model.Coords;
import com.obromex.dd.networking.model.TelemetryPoint;
import com.obromex.dd.networking.model.Trip;
import com.obromex.dd.networking.model.TripRoute2;
import com.obromex.dd.networking.model.TripRoute;
import com.obromex.dd.networking.model.TripTrending;
import com.obromex.dd.networking.model.Vehicle;
import com.obromex.dd.networking.request.LocationRequest3;
import com.obromex.dd.networking.responses.GeocodingResponse;
import com.obromex.dd.networking.responses.TripTrendingResponse;
import com.obromex.ubi.adapters.holders.TripTrendingViewHolder;
import com.obromex.ubi.customviews.BaseDialog;
import com.obromex.ubi.utils.AnalyticsTracker;
import com.obromex.ubi.utils.DialogHelper;
import com.obromex.ubi.utils.MapIconUtils;
import com.obromex.ubi.utils.NetworkErrorHandler;
import com.obromex.ubi.utils.UbiTextUtils;
import com.obromex.ubi.utils.ViewAnimations;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.selective.drive.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Hosted by FullScreenMapActivity, whose SpiceManager it borrows for the trip request and the
 * address lookups; it also serves as the click listener for the satellite toggle.
 */
public class FullScreenMapFragment extends Fragment implements View.OnClickListener {
    public static final String TAG = FullScreenMapFragment.class.getSimpleName() + ".tag";
    /**
     * Argument keys are prefixed with the class name, while the vehicle id is stored under a
     * separate literal key that newInstance and onCreate must spell the same way.
     */
    public static final String ARG_TRIP_TRENDING_ID = FullScreenMapFragment.class.getSimpleName() + ".trip_trending_id";
    public static final String ARG_NTH = FullScreenMapFragment.class.getSimpleName() + ".nth";
    public static final String ARG_COORDS_START = FullScreenMapFragment.class.getSimpleName() + ".coords_start";
    public static final String ARG_COORDS_END = FullScreenMapFragment.class.getSimpleName() + ".coords_end";

    private SpiceManager spiceManager;
    private long tripTrendingId = 0;
    private TripTrending tripTrending;
    private Vehicle vehicle;
    private int nthTrip;
    private String coordsStart;
    private String coordsEnd;

    private TripTrendingViewHolder tripHeaderHolder;
    private View tripHeader;
    private View fullMapView;
    private ImageButton dailyMileageButton;
    private ImageButton drivingTimeButton;

    private MapView mapView;
    private GoogleMap googleMap;
    /**
     * Filled by drawTripOnMap and added to the map again by refreshMapOverlays after each
     * googleMap.clear(), because clear removes every shape already on the map.
     */
    private final List<PolylineOptions> outlinePolylines = new ArrayList<>();
    private List<PolylineOptions> routePolylines = new ArrayList<>();
    /**
     * Read by the marker click listener. Markers without an entry, such as the approximate start
     * and stop markers, fall through to the map's default click behaviour.
     */
    private Map<Marker, Pair<TripRoute2, TelemetryPoint>> markerData = new HashMap<>();
    /**
     * Zoom level right after the camera first fits the trip. It stays 0 until then, which keeps
     * the camera idle listener from switching marker modes.
     */
    private double lastZoom;
    /**
     * true draws one badge marker per event group; false draws one plain marker per telemetry
     * point.
     */
    private boolean showMarkers = true;
    /**
     * Point whose dialog is open, or null once it is closed. It lets a late address lookup update
     * only the dialog of its own point.
     */
    private TelemetryPoint selectedEvent = null;
    private FloatingActionButton floatingButton;

    private BaseDialog tripPointDialog = null;
    private Typeface lightTypeface;

    public FullScreenMapFragment() {
    }

    /**
     * Packs every value onCreate reads into the arguments bundle so that they are available again
     * if the fragment is recreated.
     */
    public static FullScreenMapFragment newInstance(long tripId, long vehicleId, int nth, String coordsStart, String coordsEnd) {
        FullScreenMapFragment fragment = new FullScreenMapFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_NTH, nth);
        args.putString(ARG_COORDS_START, coordsStart);
        args.putString(ARG_COORDS_END, coordsEnd);
        args.putLong(ARG_TRIP_TRENDING_ID, tripId);
        args.putLong("trip_trending_vehicle_id", vehicleId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the fragment instance, and with it the loaded trip and the polyline lists, across
        // activity configuration changes.
        this.setRetainInstance(true);

        nthTrip = getArguments().getInt(ARG_NTH);
        coordsStart = getArguments().getString(ARG_COORDS_START);
        coordsEnd = getArguments().getString(ARG_COORDS_END);
        tripTrendingId = getArguments().getLong(ARG_TRIP_TRENDING_ID);
        long vehicleId = getArguments().getLong("trip_trending_vehicle_id");
        // Vehicle comes from the local database and is passed to UbiTextUtils when building event
        // messages.
        vehicle = UBIApplication.getDatabase().getVehicle(vehicleId);
        // Light typeface is loaded once here and reused for the dialog text.
        lightTypeface = Typeface.createFromAsset(getActivity().getAssets(), getString(R.string.font_file_light));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View rootView = inflater.inflate(R.layout.fragment_full_screen_map, container, false);

        tripHeader = rootView.findViewById(R.id.trip_header);
        // Header stays hidden until the trip response has been bound to it.
        tripHeader.setVisibility(View.INVISIBLE);
        fullMapView = rootView.findViewById(R.id.full_view_of_full_map);

        rootView.findViewById(R.id.close_full_map).setOnClickListener(v -> getActivity().onBackPressed());
        ((ImageButton) rootView.findViewById(R.id.ibSatellite)).setOnClickListener(this);
        drivingTimeButton = (ImageButton) rootView.findViewById(R.id.driving_time);
        dailyMileageButton = (ImageButton) rootView.findViewById(R.id.daily_mileage);

        if (getActivity() != null) {
            // Cast assumes the host is FullScreenMapActivity.
            spiceManager = ((FullScreenMapActivity) getActivity()).spiceManager;
        }

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.mapView = (MapView) view.findViewById(R.id.map);
        // MapView needs its lifecycle forwarded by hand: onCreate here, then onResume, onPause and
        // onDestroy in the matching fragment callbacks.
        mapView.onCreate(savedInstanceState);
        // Map may be ready before or after the trip request finishes; drawTripOnMap is also called
        // from the request callback, so whichever arrives second does the drawing.
        mapView.getMapAsync(map -> {
            googleMap = map;
            FullScreenMapFragment.this.drawTripOnMap(googleMap);
        });

        floatingButton = (FloatingActionButton) view.findViewById(R.id.buttonFloat);
        floatingButton.setVisibility(View.INVISIBLE);
        // Details panel starts collapsed, and DetailsToggleListener expands it with an animation.
        fullMapView.setVisibility(View.GONE);

        tripHeaderHolder = new TripTrendingViewHolder(getContext(), tripHeader);
        // Header and floating button each get their own listener instance, so each keeps its own
        // animating flag.
        tripHeader.setOnClickListener(new DetailsToggleListener());
        floatingButton.setOnClickListener(new DetailsToggleListener());
    }

    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();
        // Trip is fetched again on every resume, and a successful response redraws the map.
        loadTripDetails();

        AnalyticsTracker.trackScreenView(getActivity(), "Trip Trending Trip Details Screen");
    }

    private void loadTripDetails() {
        DeviceRequest request = new DeviceRequest(tripTrendingId);
        spiceManager.execute(request, new RequestListener() {
            @Override
            public void onRequestSuccess(Object result) {
                onTripTrendingLoaded((TripTrendingResponse) result);
            }

            @Override
            public void onRequestFailure(SpiceException spiceException) {
                if (isAdded()) {
                    NetworkErrorHandler.handleSpiceException(spiceException, getActivity(), "");
                }
            }

            public void onTripTrendingLoaded(TripTrendingResponse response) {
                // Response can arrive after the fragment is detached, when getActivity() and the
                // views can no longer be used.
                if (!isAdded()) return;

                // Treated as success only when the model carries no error message and a trip is
                // present; any other case shows the error message as a toast.
                if (TextUtils.isEmpty(response.getModel().getErrorMessage()) && response.getTripTrending() != null) {
                    tripTrending = response.getTripTrending();

                    tripHeaderHolder.bind(nthTrip, tripTrending, coordsStart, coordsEnd, false, null);
                    tripHeader.setVisibility(View.VISIBLE);
                    floatingButton.setVisibility(View.VISIBLE);

                    // No-op if the map callback has not fired yet; it will draw once the map is
                    // ready.
                    drawTripOnMap(googleMap);
                } else {
                    Toast.makeText(getActivity(), response.getModel().getErrorMessage(), Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        this.mapView.onPause();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        this.mapView.onDestroy();
    }

    private void drawTripOnMap(final GoogleMap googleMap) {
        // Both the map and the trip are needed, and either one may still be missing because they
        // load independently.
        if (googleMap == null || tripTrending == null) return;

        googleMap.clear();
        routePolylines.clear();
        outlinePolylines.clear();
        // Grouped event markers are replaced by individual ones once zoomed in past the initial level
        googleMap.setOnCameraIdleListener(() -> {
            if (lastZoom > 0) {
                boolean old = showMarkers;
                // Example: if the first fit gave lastZoom 12, zooming to 13.5 (more than 13)
                // switches to per-point markers, and zooming back to 13 or less returns to grouped
                // markers; a redraw happens only when the mode changes.
                if (googleMap.getCameraPosition().zoom > lastZoom + 1) {
                    showMarkers = false;
                } else {
                    showMarkers = true;
                }
                if (old != showMarkers) refreshMapOverlays();
            }
        });
        // Pair holds the event group, whose type picks the dialog's title and icon, and the point
        // shown in the dialog.
        googleMap.setOnMarkerClickListener(marker -> {
            Pair pair = markerData.get(marker);
            if (pair != null) {
                final TelemetryPoint telemetryPoint = (TelemetryPoint) pair.second;
                final TripRoute2 tripRoute = (TripRoute2) pair.first;
                showTripPointDialog(telemetryPoint, tripRoute.getTripInfo());

                // Address is looked up only when the point has no comment yet, and the dialog is
                // shown right away with whatever text it has.
                if (org.apache.commons.lang3.StringUtils.isEmpty(telemetryPoint.getComment())) {
                    ((FullScreenMapActivity) getActivity()).getSpiceManager().execute(new LocationRequest3(new LatLng(telemetryPoint.getLatitude(), telemetryPoint.getLongitude()), telemetryPoint), new RequestListener() {
                        @Override
                        public void onRequestSuccess(Object result) {
                            onGeocodeResult((GeocodingResponse) result);
                        }

                        @Override
                        public void onRequestFailure(SpiceException spiceException) {
                            NetworkErrorHandler.handleSpiceException(spiceException, getActivity(), "");
                        }

                        public void onGeocodeResult(GeocodingResponse response) {

                            // Address is stored on the point and in the database, so a later click
                            // on the same point skips the lookup.
                            telemetryPoint.setComment(response.getFullAddress());
                            UBIApplication.getDatabase().updateAddress(telemetryPoint, response.getFullAddress());

                            // Dialog text is rebuilt only when the dialog still belongs to this
                            // point; another point's dialog or a closed one is left alone.
                            if (telemetryPoint.equals(selectedEvent) && tripPointDialog != null) {
                                MaterialDialog dialog = (MaterialDialog) tripPointDialog.getDialog();
                                if (dialog != null) {
                                    TextView tvTripPointDialogText = (TextView) dialog.getCustomView().findViewById(R.id.tvTripPointDialogText);
                                    tvTripPointDialogText.setText(UbiTextUtils.buildTripEventMessage(vehicle, tripRoute.getTripInfo(), telemetryPoint, lightTypeface));
                                    dialog.getCustomView().invalidate();
                                }
                            }
                        }
                    });
                }
                // true consumes the click, so the map shows no default info window and does not
                // move the camera.
                return true;
            }
            // Markers not in markerData get the default behaviour, such as showing their title.
            return false;
        });

        // Padding keeps polylines and markers away from the map edges and overlay controls.
        int padding = (int) getContext().getResources().getDimension(R.dimen.fifteen_dp);
        googleMap.setPadding(padding, padding, padding, padding);

        LatLngBounds.Builder builder = LatLngBounds.builder();
        // Routes are drawn gray except the first, which is blue and raised by 10 in z-index so it
        // lies above the others.
        for (int i = 0; i < tripTrending.getRoutes().size(); i++) {
            TripRoute route = (TripRoute) tripTrending.getRoutes().get(i);
            int color = ContextCompat.getColor(getActivity(), R.color.gray);
            int zIndex = getPolylineZIndex(route);
            if (i == 0) {
                color = ContextCompat.getColor(getActivity(), R.color.blue);
                zIndex += 10;
            }
            // Each route yields one route polyline and two gray outline polylines for its start
            // and stop parts, and every point of all three widens the camera bounds.
            routePolylines.add(buildPolyline(builder, route.getRoute(), color, zIndex));

            outlinePolylines.add(buildPolyline(builder, route.getStartPart(), ContextCompat.getColor(getActivity(), R.color.gray), zIndex));
            outlinePolylines.add(buildPolyline(builder, route.getStopPart(), ContextCompat.getColor(getActivity(), R.color.gray), zIndex));
        }

        refreshMapOverlays();

        // Fitting the bounds can throw, for example when the map view has not been laid out yet or
        // when no point was included.
        try {
            googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), MapIconUtils.dpToPx(getContext(), 10.0F)));
            lastZoom = googleMap.getCameraPosition().zoom;
        } catch (Exception e) {
            e.printStackTrace();
            // Fit is retried once the map has loaded, and lastZoom is set only after a successful
            // fit.
            googleMap.setOnMapLoadedCallback(() -> {
                googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), MapIconUtils.dpToPx(getContext(), 10.0F)));
                lastZoom = googleMap.getCameraPosition().zoom;
            });
        }
    }

    // Note: ^ is a bitwise XOR applied to the whole sum
    private int getPolylineZIndex(TripRoute route) {
        // Example: route count 4 and trip count 8 give 4*3/8 = 1 (integer division), 1+15 = 16,
        // and 16^2 = 18; with a trip count of 0, route count 4 gives 12+15 = 27, and 27^2 = 25.
        if (tripTrending.getUuidCount() != 0) {
            return route.getUuidCount() * 3 / tripTrending.getUuidCount() + 15 ^ 2;
        } else {
            return route.getUuidCount() * 3 + 15 ^ 2;
        }
    }

    private void refreshMapOverlays() {
        // Clearing removes every polyline, circle and marker, so everything is added again below
        // in this order.
        googleMap.clear();

        // Outlines are added before the routes; z-index still decides which one is drawn on top.
        for (PolylineOptions p : outlinePolylines) {
            googleMap.addPolyline(p);
        }

        for (PolylineOptions p : routePolylines) {
            googleMap.addPolyline(p);
        }

        drawStartEndCircles();

        // Grouped mode places one marker per event group at the group's own position; per-point
        // mode places one marker per telemetry point.
        if (showMarkers) {
            for (TripRoute2 tripRoute : tripTrending.getEvents()) {
                Trip.EventType eventType = tripRoute.getTripInfo();
                if (UbiTextUtils.hasEventDetail(eventType)) {
                    // START and STOP events are skipped because each route's start and stop
                    // markers are added at the end of this method.
                    if (eventType == Trip.EventType.START || eventType == Trip.EventType.STOP)
                        continue;

                    MarkerOptions markerOptions = new MarkerOptions().position(new LatLng(tripRoute.getLatitude(), tripRoute.getLongitude()));
                    BitmapFactory.Options opt = new BitmapFactory.Options();
                    opt.inMutable = true;
                    // Badge icon: for a 100x100 icon, the scaled copy is 90x90 and is drawn at y =
                    // 10, so it sits bottom-left and leaves room in the top right for a red circle
                    // of radius 25 centred at (75, 25).
                    Bitmap b = BitmapFactory.decodeResource(getContext().getResources(), Trip.getEventMarkerResId(eventType), opt);
                    Bitmap b2 = Bitmap.createScaledBitmap(b, (int) (b.getWidth() * 0.9f), (int) (b.getHeight() * 0.9f), true);
                    Bitmap markerBitmap = Bitmap.createBitmap(b.getWidth(), b.getHeight(), Bitmap.Config.ARGB_4444);
                    Canvas canvas = new Canvas(markerBitmap);
                    canvas.drawBitmap(b2, 0, canvas.getHeight() - b2.getHeight(), null);
                    // Source bitmaps are freed once drawn into markerBitmap, which is the only one
                    // passed to the marker.
                    b.recycle();
                    b2.recycle();


                    Paint backgroundPaint = new Paint();
                    backgroundPaint.setAntiAlias(true);
                    backgroundPaint.setColor(ContextCompat.getColor(getContext(), R.color.red));
                    canvas.drawCircle(markerBitmap.getWidth() * 0.75f, markerBitmap.getHeight() * 0.25f, markerBitmap.getHeight() * 0.25f, backgroundPaint);

                    Paint textPaint = new Paint();
                    textPaint.setColor(ContextCompat.getColor(getContext(), R.color.white));
                    // For a 100 px tall icon the count text is 35 px high with its baseline at y =
                    // 35, centred at x = 75 inside the badge circle.
                    textPaint.setTextSize(markerBitmap.getHeight() * 0.35f);
                    textPaint.setTextAlign(Paint.Align.CENTER);
                    textPaint.setTypeface(Typeface.createFromAsset(getContext().getAssets(), getContext().getString(R.string.font_file_light)));
                    textPaint.setAntiAlias(true);

                    canvas.drawText(String.valueOf(tripRoute.getPoints().size()), markerBitmap.getWidth() * 0.75f, markerBitmap.getHeight() * 0.35f, textPaint);


                    // Title combines the event name and the number of points in the group, the
                    // same count shown on the badge.
                    markerOptions
                            .title(getContext().getString(Trip.getEventTitleResId(tripRoute.getTripInfo())) + ": " + tripRoute.getPoints().size())
                            .icon(BitmapDescriptorFactory.fromBitmap(markerBitmap))
                            .anchor(0.5f, 0.5f);

                    Marker marker = googleMap.addMarker(markerOptions);
                    // Grouped marker opens the dialog for the group's first point.
                    markerData.put(marker, new Pair<>(tripRoute, tripRoute.getPoints().get(0)));

                } else if (Trip.EventType.DAILY_MILEAGE.equals(eventType)) {
                    dailyMileageButton.setVisibility(View.VISIBLE);
                    dailyMileageButton.setOnClickListener(view -> showTripPointDialog((TelemetryPoint) tripRoute.getPoints().get(0), eventType));
                } else if (Trip.EventType.DRIVING_TIME.equals(eventType)) {
                    drivingTimeButton.setVisibility(View.VISIBLE);
                    drivingTimeButton.setOnClickListener(view -> showTripPointDialog((TelemetryPoint) tripRoute.getPoints().get(0), eventType));
                }
            }
        } else {
            for (TripRoute2 tripRoute : tripTrending.getEvents()) {
                Trip.EventType eventType = tripRoute.getTripInfo();
                if (eventType == Trip.EventType.START || eventType == Trip.EventType.STOP)
                    continue;

                for (TelemetryPoint point : tripRoute.getPoints()) {
                    // In this mode the icon type is parsed from the group's trip id rather than
                    // taken from getTripInfo().
                    Trip.EventType type = Trip.parseEventType(tripRoute.getTripId());

                    MarkerOptions markerOptions = new MarkerOptions();
                    BitmapDescriptor icon = BitmapDescriptorFactory.fromResource(Trip.getEventIconResId(type));
                    markerOptions.icon(icon);
                    markerOptions.position(new LatLng(point.getLatitude(), point.getLongitude()));
                    Marker marker = googleMap.addMarker(markerOptions);
                    markerData.put(marker, new Pair<>(tripRoute, point));
                }
            }
        }

        // Every route gets small start and stop markers, redrawn in both marker modes.
        for (TripRoute tripRoute : tripTrending.getRoutes()) {
            MarkerOptions markerOptions = new MarkerOptions().position(new LatLng(tripRoute.getStart().getLatitude(), tripRoute.getStart().getLongitude()));
            BitmapDescriptor icon = BitmapDescriptorFactory.fromResource(R.drawable.ic_trip_start_small);
            markerOptions.icon(icon);
            Marker marker = googleMap.addMarker(markerOptions);
            // Placeholder TripRoute2 objects give the click handler an event type for these
            // markers.
            markerData.put(marker, new Pair<>(new TripRoute2("start"), tripRoute.getStart()));

            MarkerOptions markerOptions1 = new MarkerOptions().position(new LatLng(tripRoute.getStop().getLatitude(), tripRoute.getStop().getLongitude()));
            BitmapDescriptor icon1 = BitmapDescriptorFactory.fromResource(R.drawable.ic_trip_stop_small);
            markerOptions1.icon(icon1);
            Marker marker1 = googleMap.addMarker(markerOptions1);
            markerData.put(marker1, new Pair<>(new TripRoute2("stop"), tripRoute.getStop()));
        }
    }

    /**
     * Draws the approximate start area in blue and the stop area in red, each a circle whose
     * radius is given in metres, plus a titled marker at each centre; nothing is drawn if either
     * centre is missing.
     */
    public void drawStartEndCircles() {
        if (tripTrending.getApproxStart().getCenter() == null || tripTrending.getApproxStop().getCenter() == null)
            return;

        CircleOptions circleStart = new CircleOptions()
                .center(new LatLng(
                        tripTrending.getApproxStart().getCenter().getLatitude(),
                        tripTrending.getApproxStart().getCenter().getLongitude()))
                .radius(tripTrending.getApproxStart().getRadius())
                .strokeWidth(1)
                .strokeColor(Color.parseColor("#" + Integer.toHexString(ContextCompat.getColor(getActivity(), R.color.blue))))
                .fillColor(Color.parseColor("#" + Integer.toHexString(ContextCompat.getColor(getActivity(), R.color.blue_40))));

        CircleOptions circleStop = new CircleOptions()
                .center(new LatLng(
                        tripTrending.getApproxStop().getCenter().getLatitude(),
                        tripTrending.getApproxStop().getCenter().getLongitude()))
                .radius(tripTrending.getApproxStop().getRadius())
                .strokeWidth(1)
                .strokeColor(Color.parseColor("#" + Integer.toHexString(ContextCompat.getColor(getActivity(), R.color.red))))
                .fillColor(Color.parseColor("#" + Integer.toHexString(ContextCompat.getColor(getActivity(), R.color.red_40))));

        MarkerOptions startPosition = new MarkerOptions().position(new LatLng(tripTrending.getApproxStart().getCenter().getLatitude(), tripTrending.getApproxStart().getCenter().getLongitude()));
        startPosition.title(getString(R.string.start));
        startPosition.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_event_start));

        MarkerOptions stopPosition = new MarkerOptions().position(new LatLng(tripTrending.getApproxStop().getCenter().getLatitude(), tripTrending.getApproxStop().getCenter().getLongitude()));
        stopPosition.title(getContext().getString(R.string.stop));
        stopPosition.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_event_stop));

        googleMap.addMarker(startPosition);
        googleMap.addMarker(stopPosition);
        googleMap.addCircle(circleStart);
        googleMap.addCircle(circleStop);
    }

    private PolylineOptions buildPolyline(LatLngBounds.Builder builder, List<Coords> routeCoords, int color, int zIndex) {
        // Width is in screen pixels; z-index decides stacking between overlapping polylines.
        PolylineOptions options = new PolylineOptions().color(color).width(10).zIndex(zIndex);
        for (Coords c : routeCoords) {
            LatLng ll = new LatLng(c.getLatitude(), c.getLongitude());
            options.add(ll);
            // Every polyline point widens the bounds that drawTripOnMap later uses to fit the
            // camera.
            builder.include(ll);
        }
        return options;
    }

    private void showTripPointDialog(TelemetryPoint telemetryPoint, Trip.EventType tripEventType) {
        // Set before the dialog opens so that an address lookup started by the same click can
        // recognise its point.
        selectedEvent = telemetryPoint;
        View customView = getActivity().getLayoutInflater().inflate(R.layout.dialog_trip_point_info, null);
        TextView tvTripPointDialogText = (TextView) customView.findViewById(R.id.tvTripPointDialogText);
        tvTripPointDialogText.setText(UbiTextUtils.buildTripEventMessage(vehicle, tripEventType, telemetryPoint, lightTypeface));
        ImageView ivTripPointDialogIcon = (ImageView) customView.findViewById(R.id.ivTripPointDialogIcon);
        ivTripPointDialogIcon.setImageResource(Trip.getEventIconResId(tripEventType));
        AnalyticsTracker.trackEvent(getActivity(), "Event map marker click");
        // OK button clears selectedEvent and tripPointDialog, so later address results no longer
        // try to update this dialog.
        tripPointDialog = DialogHelper.showCustomViewDialog(getActivity().getSupportFragmentManager(), UbiTextUtils.getTripEventTitle(tripEventType, telemetryPoint).toString(), getResources().getString(R.string.OK), getActivity(), customView, (dialog, which) -> {
            selectedEvent = null;
            tripPointDialog = null;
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
                    // Normal map type switches to satellite; any other type switches back to
                    // normal.
                    if (googleMap.getMapType() == GoogleMap.MAP_TYPE_NORMAL) {
                        googleMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                    } else {
                        googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                    }
                }
                break;
            default:
                break;
        }
    }

    class DetailsToggleListener implements View.OnClickListener {

        /**
         * Ignores taps while an expand or collapse animation runs, so the two animations cannot
         * overlap.
         */
        private boolean animating = false;

        @Override
        public void onClick(View v) {
            AnalyticsTracker.trackEvent(getActivity(), "Show trip trending details button click");

            if (!animating) {
                animating = true;
                // Panel expands when it is GONE and collapses otherwise.
                if (fullMapView.getVisibility() == View.GONE) {
                    ViewAnimations.expand(fullMapView, new AnimationEndListener());
                } else {
                    ViewAnimations.collapse(fullMapView, new AnimationEndListener());
                }
            }
        }

        class AnimationEndListener implements Animation.AnimationListener {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Accepts taps again once the animation has finished.
                animating = false;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        }
    }
}
