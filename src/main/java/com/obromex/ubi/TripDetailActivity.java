/*
 * Shows one recorded trip for one vehicle: a map with the route, speeding stretches and event
 * markers, plus a sliding panel of trip statistics, driving feedback, the event list and buttons
 * for declining or tagging the trip. onCreate reads the vehicle and trip ids from the intent,
 * draws whatever the local database already holds and fires a vehicle request; its success starts
 * the chain of trip, feedback, tag, alert, boundary and limit requests. Each response updates
 * shared fields such as trip, tripCategory, boundaries and destinations, and then calls showTrip
 * or drawMapContent again. Both methods re-render from those fields, so responses may arrive in
 * any order.
 */
package com.obromex.ubi;

import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.util.StateSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.obromex.dd.UBIApplication;
import com.obromex.dd.networking.request.AlertSpecRequest;
import com.obromex.dd.networking.request.EntityByIdRequest;
import com.obromex.dd.networking.request.GetSessionRequest;
import com.obromex.dd.networking.request.LocationRequest2;
import com.obromex.dd.networking.request.LocationRequest3;
import com.obromex.dd.networking.request.SetTripCategoryRequest;
import com.obromex.dd.networking.request.SetTripDeclinedRequest;
import com.obromex.dd.networking.request.SettingsRequest;
import com.obromex.dd.networking.request.StatusRequest2;
import com.obromex.dd.networking.request.TripRequest;
import com.obromex.dd.networking.request.TripRequest3;
import com.obromex.dd.request.LanguageRequest;
import com.obromex.dd.request.LimitsRequest;
import com.obromex.dd.request.ProfileRequest;
import com.obromex.dd.request.SaveTripRequest;
import com.obromex.dd.request.VehicleRequest;
import com.obromex.dd.networking.responses.TripCategoriesResponse;
import com.obromex.dd.networking.responses.AlertsResponse;
import com.obromex.dd.networking.responses.BoundariesResponse;
import com.obromex.dd.networking.responses.FeatureToggleResponse;
import com.obromex.dd.networking.responses.FeedbackResponse;
import com.obromex.dd.networking.responses.GeocodingResponse;
import com.obromex.dd.networking.responses.LimitResponse;
import com.obromex.dd.networking.responses.TripsResponse;
import com.obromex.dd.networking.responses.VehicleResponse;
import com.obromex.dd.networking.model.AlertsSpec;
import com.obromex.dd.networking.model.BoundaryItem;
import com.obromex.dd.networking.model.ContentBlock;
import com.obromex.dd.networking.model.DestinationItem;
import com.obromex.dd.networking.model.FeatureFlags;
import com.obromex.dd.networking.model.LimitsArray;
import com.obromex.dd.networking.model.RouteNotMatched;
import com.obromex.dd.networking.model.Trip;
import com.obromex.dd.networking.model.TripCategory;
import com.obromex.dd.networking.model.Vehicle;
import com.obromex.ubi.adapters.holders.TripButton;
import com.obromex.ubi.adapters.holders.TripInfoCard;
import com.obromex.ubi.customviews.BaseDialog;
import com.obromex.ubi.customviews.EventsListView;
import com.obromex.ubi.customviews.TripFeedbackView;
import com.obromex.ubi.dialogs.TagsDialog;
import com.obromex.ubi.utils.AnalyticsTracker;
import com.obromex.ubi.utils.AppUtils;
import com.obromex.ubi.utils.ColorUtils;
import com.obromex.ubi.utils.DateUtils;
import com.obromex.ubi.utils.DialogHelper;
import com.obromex.ubi.utils.MapIconUtils;
import com.obromex.ubi.utils.MapOverlays;
import com.obromex.ubi.utils.NetworkErrorHandler;
import com.obromex.ubi.utils.UbiTextUtils;
import com.obromex.ubi.utils.UnitUtils;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.selective.drive.R;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Also acts as the click listener for its own buttons; onClick routes each click by view id.
 */
public class TripDetailActivity extends MainActivity implements View.OnClickListener {

    /**
     * Vehicle id from the "_id" intent extra, or 0 if the extra is absent; every server request
     * for this screen is keyed by it.
     */
    private long vehicleId = 0;
    /**
     * Trip id from the "tripId" intent extra; used to read the trip from the local database and to
     * address it in server requests.
     */
    private long tripId;

    private TextView tripTitleView;
    private ImageView tripTitleIcon;
    private TextView tripDateView;
    private TextView tripStartTimeView;
    private TextView tripStopTimeView;
    private ScrollView scrollView;
    private ViewGroup infoTripContainer;
    private ViewGroup previewStatsPanel;
    /**
     * Info cards keyed by their localized label string; each lookup must use the same getString
     * call that built the key, or get returns null.
     */
    private Map<String, TripInfoCard> infoItems;
    private TripButton notMyDrivingButton;
    private TripButton tagTripButton;
    private LinearLayout feedbackContainer;
    private SharedPreferences prefs;
    private Vehicle vehicle;
    private Trip trip;
    private ArrayList<ContentBlock> feedbackItems;
    private GoogleMap map;
    private TextView eventsCountView;
    private LinearLayout feedbackList;
    private LinearLayout eventsContainer;
    private EventsListView eventsListView;
    /**
     * Set once the map reports it has finished loading; until then drawMapContent only registers a
     * loaded callback instead of drawing.
     */
    private boolean mapLoaded;
    private TripCategory tripCategory;
    private Typeface fontMedium;
    private Typeface fontLight;
    private List<BoundaryItem> boundaries;
    private LimitsArray destinations;
    /**
     * Keeps the camera at its first position: only the first route draw fits the camera, so later
     * redraws do not undo the user's pan or zoom.
     */
    private boolean cameraMoved;
    /**
     * Time-of-day format built in showTrip and read by setTimeText, so setTimeText is only valid
     * after showTrip has assigned it.
     */
    private SimpleDateFormat dateFormat;
    private View progressView;
    private View spaceView;
    private MapView mapView;
    private ImageButton satelliteButton;
    private ImageButton drivingTimeButton;
    private ImageButton dailyMileageButton;
    private Drawable satelliteIcon;
    private boolean mapReady;
    private SlidingUpPanelLayout slidingPanel;
    private TextView previewDistanceView;
    private TextView previewDurationView;
    /**
     * Event whose info dialog is open; a geocoding callback compares against it to refresh the
     * dialog text once the address arrives.
     */
    private Trip.Event selectedPoint = null;
    /**
     * Dialog opened by showPointInfo, cleared again when that dialog is dismissed.
     */
    private BaseDialog pointDialog = null;
    private TextView previewEventsCountView;
    private ImageButton alertButton;
    private TextView loadingView;
    private Handler handler;
    /**
     * Loop that cycles the loading text; it reschedules itself on handler while loadingView is
     * visible.
     */
    private Runnable loadingRunnable;
    private ViewGroup topPanel;
    /**
     * Whether speed-monitor routes, markers and views are shown; it comes from the intent extra or
     * from the feature toggle lookup.
     */
    private boolean speedMonitor;
    /**
     * Counts geocoding requests still in flight for the latest trip load; a fresh counter is made
     * on each load, and the screen re-renders when it reaches zero.
     */
    private AtomicInteger pendingCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout is set before super.onCreate, and buildMenuItems below looks its views up by
        // id, so it needs the layout to be in place.
        setContentView(R.layout.activity_trip_detail);
        super.onCreate(savedInstanceState);

        // A missing extra gives id 0, which is then passed unchanged to the database lookups and
        // requests.
        vehicleId = getIntent().getLongExtra("_id", 0);
        tripId = getIntent().getLongExtra("tripId", 0);

        // An explicit extra wins; without it the flag starts false and loadSpeedMonitor sets it
        // later from the server or cached feature flags.
        if (getIntent().hasExtra("speed_monitor")) {
            speedMonitor = getIntent().getBooleanExtra("speed_monitor", false);
        } else {
            loadSpeedMonitor(vehicleId);
        }
        trip = UBIApplication.getDatabase().getTrip(tripId);
        vehicle = UBIApplication.getDatabase().getVehicle(vehicleId);

        setTitleText(getString(R.string.title_trip_detail));
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        long currentVehicleId = prefs.getLong("vehicle_id", 0L);

        // Binds all view fields; it must run before any line below touches alertButton, the trip
        // buttons or the panels.
        buildMenuItems();

        // alertButton only exists after buildMenuItems, so this listener cannot be attached any
        // earlier.
        alertButton.setOnClickListener(view -> showLowGpsDialog());

        // The map must exist before sendBackgroundBroadcast fills it with the six info cards that
        // showTrip and refreshBanners read.
        infoItems = new HashMap<>();
        sendBackgroundBroadcast();
        // The not-my-driving button is offered only for a smartphone-type vehicle that is also the
        // vehicle stored as "vehicle_id" in preferences.
        if (vehicle != null && vehicle.getDeviceType().equals("smartphone") && currentVehicleId == vehicle.getVehicleId()) {
            notMyDrivingButton.setVisibility(View.VISIBLE);
            notMyDrivingButton.setOnClickListener(this);
        } else {
            notMyDrivingButton.setVisibility(View.GONE);
        }
        tagTripButton.setOnClickListener(this);

        fontLight = Typeface.createFromAsset(getAssets(), getString(R.string.font_file_light));
        fontMedium = Typeface.createFromAsset(getAssets(), getString(R.string.font_file_medium));

        // Panel sizes in pixels used to scale the header, preview row and spacer while the panel
        // slides.
        final float spaceViewHeight = MapIconUtils.dpToPx(this, 30);
        final float topPanelHeight = MapIconUtils.dpToPx(this, 110);
        final float previewStatsHeight = MapIconUtils.dpToPx(this, 50);

        // The top panel starts collapsed to zero height and grows only as the sliding panel opens.
        topPanel.getLayoutParams().height = 0;
        topPanel.requestLayout();

        scrollView.setAlpha(0.9f);
        // Interpolates the panel sizes with the slide offset; at offset 0.5 the top panel is 55dp,
        // the preview row 25dp, the spacer 15dp and the alpha 0.95.
        slidingPanel.addPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {

            boolean slideStarted = false;

            @Override
            public void onPanelSlide(View panel, float slideOffset) {

                // The top panel grows linearly from 0 at offset 0 to 110dp at offset 1, while the
                // preview row and spacer below shrink in step.
                topPanel.getLayoutParams().height = (int) (topPanelHeight * slideOffset);
                topPanel.requestLayout();

                previewStatsPanel.getLayoutParams().height = (int) (previewStatsHeight * (1 - slideOffset));
                previewStatsPanel.requestLayout();

                spaceView.getLayoutParams().height = (int) (spaceViewHeight * (1 - slideOffset));
                spaceView.requestLayout();

                // The satellite button is hidden during any slide and comes back only when the
                // panel settles collapsed.
                if (satelliteButton.getVisibility() == View.VISIBLE) {
                    satelliteButton.setVisibility(View.GONE);
                }
                // Opacity goes linearly from 0.9 when collapsed to 1.0 when fully open.
                scrollView.setAlpha(0.9f + slideOffset * (1 - 0.9f));
                if (!slideStarted) {
                    slideStarted = true;
                }
            }

            @Override
            public void onPanelStateChanged(View panel, SlidingUpPanelLayout.PanelState previousState, SlidingUpPanelLayout.PanelState newState) {
                // When the panel collapses, the content scrolls back to the top so the next
                // opening starts at the header, and the satellite button returns.
                if (newState == SlidingUpPanelLayout.PanelState.COLLAPSED) {
                    scrollView.fullScroll(ScrollView.FOCUS_UP);
                    Log.i("SLIDING PANEL", "onPanelCollapsed");
                    satelliteButton.setVisibility(View.VISIBLE);
                }
            }
        });

        // Both flags start false, so the first drawMapContent call with a live map waits for the
        // map-loaded callback.
        mapReady = false;
        mapLoaded = false;
        mapView = findViewById(R.id.mapview);
        mapView.onCreate(savedInstanceState);

        // The map arrives asynchronously; it is stored, its built-in controls are turned off and
        // then the current content is drawn, which is a no-op until a trip exists.
        mapView.getMapAsync(googleMap -> {
            googleMap.clear();
            map = googleMap;
            map.getUiSettings().setMyLocationButtonEnabled(false);
            map.getUiSettings().setZoomControlsEnabled(false);
            map.getUiSettings().setMapToolbarEnabled(false);

            MapsInitializer.initialize(TripDetailActivity.this);
            drawMapContent();
        });

        // mutate gives this icon its own state, so the blue tint for satellite mode does not
        // spread to other uses of the same drawable.
        satelliteIcon = ContextCompat.getDrawable(this, R.drawable.ic_satellite).mutate();
        satelliteIcon.setColorFilter(ContextCompat.getColor(this, R.color.blue), PorterDuff.Mode.SRC_ATOP);
        satelliteButton.setOnClickListener(this);

        // The loading text starts cycling after 500 ms and the panel stays locked until showTrip
        // has real data to show.
        handler = new Handler();
        loadingRunnable = new LoadingTextRunnable();
        // showTrip re-enables the panel at its end, once there is a trip to show.
        slidingPanel.setEnabled(false);
        loadingView.setVisibility(View.VISIBLE);
        handler.postDelayed(loadingRunnable, 500);
        feedbackContainer.setVisibility(View.INVISIBLE);
        // The vehicle request starts the load chain; if it fails nothing further is requested and
        // only the local database copy is shown.
        spiceManager.execute(new VehicleRequest(vehicleId), new RequestListener<Vehicle>() {
            @Override
            public void onRequestFailure(SpiceException spiceException) {
            }

            @Override
            public void onRequestSuccess(Vehicle vehicle) {
                onVehicleLoaded(vehicle);
            }

            // Stores the fresh vehicle, then starts the idle-time refresh, the feedback load, the
            // trip refresh, the full trip load and the boundary and limit loads, which all run in
            // parallel.
            private void onVehicleLoaded(Vehicle vehicle) {
                TripDetailActivity.this.vehicle = vehicle;
                setCrashDataVehicle(vehicle);
                refreshBanners();
                drawFeedbackList();
                doNothing();
                initCrashReporting();
                drawMap();
            }
        });
    }

    /**
     * Fetches the feature toggles for the vehicle; on failure it falls back to the flags cached in
     * the application, or false if none are cached.
     */
    private void loadSpeedMonitor(long vehicleId) {
        spiceManager.execute(new TripRequest3(vehicleId), new RequestListener<FeatureToggleResponse>() {
            @Override
            public void onRequestFailure(SpiceException spiceException) {
                // Fallback path: uses cached flags, toggles the speed-monitor views and redraws
                // the map so monitor routes appear or disappear.
                FeatureFlags featureToggles = application.getFeatureFlags(vehicleId);
                if (featureToggles != null) {
                    speedMonitor = featureToggles.isSpeedMonitor();
                    setSpeedMonitorVisible(speedMonitor);
                    drawMapContent();
                } else {
                    speedMonitor = false;
                }
            }

            @Override
            public void onRequestSuccess(FeatureToggleResponse featureToggleResponse) {
                onFeatureTogglesLoaded(featureToggleResponse);
            }

            // The success path mirrors the failure fallback; a response without toggles turns the
            // speed monitor off without touching the views.
            private void onFeatureTogglesLoaded(FeatureToggleResponse response) {
                FeatureFlags featureToggles = response.getFeatureToggles();
                if (featureToggles != null) {
                    speedMonitor = featureToggles.isSpeedMonitor();
                    drawMapContent();
                    setSpeedMonitorVisible(speedMonitor);
                } else {
                    speedMonitor = false;
                }
            }
        });
    }

    /**
     * Binds every view field and sets up the drag handle; buildMenuItems runs before showTrip,
     * refreshBanners or drawMapContent touch these fields.
     */
    private void buildMenuItems() {

        slidingPanel = findViewById(R.id.sliding_layout);

        topPanel = findViewById(R.id.lEventsStatus);
        infoTripContainer = findViewById(R.id.infoTrip);
        previewStatsPanel = findViewById(R.id.lPreviewStats);
        scrollView = findViewById(R.id.scrollView);
        spaceView = findViewById(R.id.llSpace);

        FloatingActionButton buttonFloat = findViewById(R.id.buttonFloat);
        buttonFloat.setOnClickListener(this);

        tripTitleView = findViewById(R.id.tvTripTitle);
        tripTitleIcon = findViewById(R.id.ivTripTitle);
        tripDateView = findViewById(R.id.tvTripDate);
        tripStartTimeView = findViewById(R.id.tvTripStartTime);
        tripStopTimeView = findViewById(R.id.tvTripStopTime);
        feedbackList = findViewById(R.id.lvFeedback);
        eventsCountView = findViewById(R.id.tvCountEvents);
        previewDistanceView = findViewById(R.id.tvPreviewDistance);
        previewDurationView = findViewById(R.id.tvPreviewDuration);
        previewEventsCountView = findViewById(R.id.tvPreviewEventsCount);
        feedbackContainer = findViewById(R.id.feedback_container);
        eventsContainer = findViewById(R.id.events_container);
        alertButton = findViewById(R.id.ibTripTypeAlert);
        loadingView = findViewById(R.id.tvLoading);
        // TripButton wraps a layout button with its background, icon, tint and title;
        // updateBanners and updateSettingsBanner later restyle these two.
        notMyDrivingButton = new TripButton(this, R.id.btnNotMyDriving, R.drawable.btn_red_stroke_dark_red_rounded_radius_8, R.drawable.ic_not_checked_red, ContextCompat.getColor(this, R.color.red), getString(R.string.not_my_driving));
        tagTripButton = new TripButton(this, R.id.btnTagTrip, R.drawable.btn_black_stroke_gray_rounded_radius_8, R.drawable.ic_edit_white, ContextCompat.getColor(this, R.color.black), getString(R.string.TripDetails_tag_this_trip));
        progressView = findViewById(R.id.llProgress);
        satelliteButton = findViewById(R.id.ibSatellite);
        drivingTimeButton = findViewById(R.id.driving_time);
        dailyMileageButton = findViewById(R.id.daily_mileage);

        // Only this root view drags the sliding panel; making it non-clickable lets the drag
        // gestures through to the panel.
        final View dragView = findViewById(R.id.sf_details_root);

        slidingPanel.setDragView(dragView);
        dragView.setClickable(false);

        LinearLayout routeType = findViewById(R.id.lvRouteType);
        routeType.setOnClickListener(this);

        // Uses the flag as it stands at this point: the intent value, or false while the feature
        // toggle request is still pending.
        setSpeedMonitorVisible(speedMonitor);
    }

    /**
     * Shows or hides the speed-monitor divider and container together, so the layout never keeps
     * one without the other.
     */
    private void setSpeedMonitorVisible(boolean speedMonitor) {
        if (speedMonitor) {
            findViewById(R.id.speeding_monitor_divider).setVisibility(View.VISIBLE);
            findViewById(R.id.speeding_monitor_container).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.speeding_monitor_divider).setVisibility(View.GONE);
            findViewById(R.id.speeding_monitor_container).setVisibility(View.GONE);
        }
    }

    /**
     * Creates the six info cards for distance, duration, fuel, max speed, average speed and idle
     * time, each keyed by its label string.
     */
    private void sendBackgroundBroadcast() {
        infoItems.put(getString(R.string.distance), new TripInfoCard(this, R.id.llTripDistance, R.drawable.ic_trip_blue, getString(R.string.distance)));
        infoItems.put(getString(R.string.trip_info_duration), new TripInfoCard(this, R.id.llTripDuration, R.drawable.ic_clock_blue, getString(R.string.trip_info_duration)));
        infoItems.put(getString(R.string.Health_fuel), new TripInfoCard(this, R.id.llTripFuel, R.drawable.ic_fuel_blue, getString(R.string.Health_fuel)));
        infoItems.put(getString(R.string.trip_info_max_speed), new TripInfoCard(this, R.id.llTripMaxSpeed, R.drawable.ic_clock_max_speed_blue, getString(R.string.trip_info_max_speed)));
        infoItems.put(getString(R.string.trip_info_average_speed), new TripInfoCard(this, R.id.llTripAvgSpeed, R.drawable.ic_clock_avg_speed_blue, getString(R.string.trip_info_average_speed)));
        infoItems.put(getString(R.string.trip_info_idle_time), new TripInfoCard(this, R.id.llTripIdleTime, R.drawable.ic_cup_blue, getString(R.string.trip_info_idle_time)));
    }

    /**
     * Forwards onResume to the MapView, which needs its host's lifecycle calls, and re-renders the
     * trip each time the screen returns.
     */
    @Override
    public void onResume() {
        if (mapView != null) {
            mapView.onResume();
        }

        // Passing the field re-renders the current trip; when it is null, showTrip tries the
        // database again.
        showTrip(trip);
        AnalyticsTracker.trackScreenView(this, "Trip Detail Screen");
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mapView != null) {
            mapView.onPause();
        }
    }

    /**
     * Stopping the handler ends the loading-text loop, which would otherwise keep posting itself
     * after the activity is gone.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mapView != null) {
            mapView.onDestroy();
        }

        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (mapView != null) {
            mapView.onLowMemory();
        }
    }

    /**
     * Back first collapses an expanded or anchored panel; only a collapsed panel lets back leave
     * the screen.
     */
    @Override
    public void onBackPressed() {
        if (slidingPanel != null && (slidingPanel.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED ||
                slidingPanel.getPanelState() == SlidingUpPanelLayout.PanelState.ANCHORED)) {
            slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Loads the trip's alert events using the vehicle's time zone offset and shows them in the
     * events list; it needs vehicle to be set, so it runs only after the trip load succeeds.
     */
    private void setupToolbar() {
        spiceManager.execute(new AlertSpecRequest(vehicleId, tripId, vehicle.getTimeZoneOffset(), this), new RequestListener<AlertsResponse>() {

            @Override
            public void onRequestFailure(SpiceException spiceException) {
                NetworkErrorHandler.handleSpiceException(spiceException, TripDetailActivity.this, "");
            }

            @Override
            public void onRequestSuccess(AlertsResponse alertsResponse) {
                onAlertsLoaded(alertsResponse);
            }

            // A response without an alert leaves the current events list as it is.
            private void onAlertsLoaded(AlertsResponse response) {
                if (response.getAlert() != null) {
                    showAlerts(response.getAlert());
                }
            }
        });
    }

    /**
     * Dispatches the clicks of every view that registered this activity as its listener.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnNotMyDriving:
                AnalyticsTracker.trackEvent(this, "Not My Driving button click");
                updateStopTripBanner();
                break;
            case R.id.btnTagTrip:
                AnalyticsTracker.trackEvent(this, "Tag This Trip! button click");
                refreshSettingsIssues();
                break;
            // Formats the route legend dialog; the speed-monitor text is inserted only when the
            // feature is on, otherwise an empty string fills the placeholder.
            case R.id.lvRouteType:
                DialogHelper.showSpannedCancelDialog(getSupportFragmentManager(), Html.fromHtml(String.format(getString(R.string.route_dialog),
                        (speedMonitor ? getString(R.string.route_dialog_speed_monitor) : ""))), this);
                break;
            case R.id.buttonFloat:
                AnalyticsTracker.trackEvent(this, "Show trip details button click");
                // Toggles the panel: a collapsed or anchored panel expands, and any other state
                // collapses.
                if (slidingPanel != null && (slidingPanel.getPanelState() == SlidingUpPanelLayout.PanelState.COLLAPSED ||
                        slidingPanel.getPanelState() == SlidingUpPanelLayout.PanelState.ANCHORED)) {
                    slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
                } else {
                    slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
                }
                break;
            case R.id.ibSatellite:
                AnalyticsTracker.trackEvent(this, "Satellite button click");
                // Switches between normal and satellite map types and swaps the button between the
                // tinted and plain icon to match.
                if (map != null) {
                    if (map.getMapType() == GoogleMap.MAP_TYPE_NORMAL) {
                        map.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                        satelliteButton.setImageDrawable(satelliteIcon);
                    } else {
                        map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                        satelliteButton.setImageResource(R.drawable.ic_satellite);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Fills or hides the idle-time card; it does nothing until vehicle is known.
     */
    private void refreshBanners() {
        if (vehicle != null) {
            // When both the stored device type and the vehicle's device type are smartphone, idle
            // time is hidden along with its divider.
            if (prefs.getString("deviceType", "").equals("smartphone") && vehicle.getDeviceType().equals("smartphone")) {
                infoItems.get(getString(R.string.trip_info_idle_time)).setVisibility(View.GONE);
                findViewById(R.id.vDivider).setVisibility(View.GONE);
            } else {
                // Idle time is in seconds: 4000 s gives 4000 / 3600 = 1 hour and 4000 % 3600 / 60
                // = 6 minutes; with no trip both numbers show as "-".
                infoItems.get(getString(R.string.trip_info_idle_time))
                        .setSpannableValue(UbiTextUtils.buildStyledTextWithSizes(new String[]{"" + (trip != null ? trip.getIdleTime() / 3600 : "-"),
                                        getString(R.string.hour_short) + " ",
                                        "" + (trip != null ? trip.getIdleTime() % 3600 / 60 : "-"),
                                        getString(R.string.minute_short)},
                                new Typeface[]{fontMedium, fontLight, fontMedium, fontLight},
                                new float[]{1f, 0.6f, 1f, 0.6f},
                                false));
            }
        }
    }

    /**
     * Renders all trip details from the given trip, or from the database when it is null; it is
     * called again after each load that changes the trip, tag or events.
     */
    private void showTrip(Trip tripInfo) {

        // A non-null argument replaces the field, so callers can pass a freshly loaded trip or the
        // current one.
        if (tripInfo == null) {
            trip = UBIApplication.getDatabase().getTrip(tripId);
        } else {
            trip = tripInfo;
        }

        // With no trip in memory or in the database, the screen stays in its loading state.
        if (trip == null)
            return;

        // Hiding the loading view also ends the LoadingTextRunnable loop, which reschedules only
        // while the view is visible.
        loadingView.setVisibility(View.GONE);

        String[] parts;
        // Any harsh event turns the header red with an attention icon and tints the event count
        // icon red; no events gives green, a smile and gray.
        if (trip.getHarshEventsCount() > 0) {
            parts = new String[]{getString(R.string.TripDetail_trip_driving_events_detected) + "\n", getString(R.string.TripDetail_trip_have_events)};
            ((View) tripTitleView.getParent()).setBackgroundColor(ContextCompat.getColor(this, R.color.red));
            tripTitleIcon.setImageResource(R.drawable.ic_attention_white);
            for (Drawable drawable : previewEventsCountView.getCompoundDrawables()) {
                if (drawable != null)
                    drawable.setColorFilter(ContextCompat.getColor(this, R.color.red), PorterDuff.Mode.MULTIPLY);
            }
        } else {
            parts = new String[]{getString(R.string.TripDetail_trip_no_driving_events_detected) + "\n", getString(R.string.TripDetail_trip_have_no_events)};
            ((View) tripTitleView.getParent()).setBackgroundColor(ContextCompat.getColor(this, R.color.green));
            tripTitleIcon.setImageResource(R.drawable.ic_smile_white);
            for (Drawable drawable : previewEventsCountView.getCompoundDrawables()) {
                if (drawable != null)
                    drawable.setColorFilter(ContextCompat.getColor(this, R.color.gray), PorterDuff.Mode.MULTIPLY);
            }
        }
        tripTitleView.setText(UbiTextUtils.buildStyledTextWithSizes(parts, new Typeface[]{fontMedium, fontLight}, new float[]{1f, 0.8f}, false));
        previewEventsCountView.setText(UbiTextUtils.buildStyledTextWithSizes(new String[]{"" + trip.getHarshEventsCount(), getResources().getQuantityString(R.plurals.trip_details_events, trip.getHarshEventsCount())},
                new Typeface[]{fontMedium, fontLight},
                new float[]{1f, 0.8f},
                true));

        // Both formats use the stored preferred language; on platforms without
        // Locale.forLanguageTag the NoSuchMethodError fallback uses US formats.
        SimpleDateFormat normalDateFormat;
        try {
            normalDateFormat = new SimpleDateFormat(DateUtils.DATE_PATTERN, Locale.forLanguageTag(prefs.getString("preferred_language", "en")));
            dateFormat = new SimpleDateFormat(DateUtils.TIME_PATTERN, Locale.forLanguageTag(prefs.getString("preferred_language", "en")));
        } catch (NoSuchMethodError e) {
            normalDateFormat = new SimpleDateFormat(DateUtils.DATE_PATTERN, Locale.US);
            dateFormat = new SimpleDateFormat(DateUtils.TIME_PATTERN, Locale.US);
        }
        // Dates show in the vehicle's time zone offset, falling back to GMT when the vehicle or
        // its offset is unknown.
        TimeZone tz = TimeZone.getTimeZone(vehicle != null && vehicle.getTimeZoneOffset() != null ? vehicle.getTimeZoneOffset() : "GMT+00:00");
        normalDateFormat.setTimeZone(tz);
        dateFormat.setTimeZone(tz);
        tripDateView.setText(DateUtils.localizeDate(normalDateFormat.format(trip.getStartDate()), this));
        setTimeText(tripStartTimeView, trip.getStartDate());
        setTimeText(tripStopTimeView, trip.getEndDate());

        // Speeds are shown as whole numbers; this format has no fraction digits.
        DecimalFormat formatter = new DecimalFormat("0");
        boolean isMetric = UnitUtils.isMetricUnits();
        // Imperial mileage is plural outside 0.5 to 1.5: 1.2 gives "mile", while 2.0 and 0.3 give
        // "miles"; metric units take no suffix.
        String suffix = isMetric ? "" : (trip.getMileage() > 1.5 || trip.getMileage() < 0.5 ? "s" : "");
        infoItems.get(getString(R.string.distance)).setSpannableValue(UbiTextUtils.buildStyledTextWithSizes(new String[]{UnitUtils.getDecimalFormat().format(trip.getMileage()), (isMetric ? getString(R.string.km) : getString(R.string.mile) + suffix)}, new Typeface[]{fontMedium, fontLight}, new float[]{1f, 0.6f}, true));
        previewDistanceView.setText(UbiTextUtils.buildStyledTextWithSizes(new String[]{UnitUtils.getDecimalFormat().format(trip.getMileage()), (isMetric ? getString(R.string.km) : getString(R.string.mile) + suffix)}, new Typeface[]{fontMedium, fontLight}, new float[]{1f, 0.8f}, true));

        // Duration in milliseconds: 5,430,000 ms gives 1 hour and (5,430,000 % 3,600,000) / 60,000
        // = 30 minutes, with the remainder seconds dropped.
        long diff = trip.getEndDate().getTime() - trip.getStartDate().getTime();
        infoItems.get(getString(R.string.trip_info_duration)).setSpannableValue(UbiTextUtils.buildStyledTextWithSizes(new String[]{"" + diff / (60 * 60 * 1000), getString(R.string.hour_short) + " ", "" + (diff % (60 * 60 * 1000)) / 60000, getString(R.string.minute_short)}, new Typeface[]{fontMedium, fontLight, fontMedium, fontLight}, new float[]{1f, 0.6f, 1f, 0.6f}, false));
        previewDurationView.setText(UbiTextUtils.buildStyledTextWithSizes(new String[]{"" + diff / (60 * 60 * 1000), getString(R.string.hour_short) + " ", "" + (diff % (60 * 60 * 1000)) / 60000, getString(R.string.minute_short)}, new Typeface[]{fontMedium, fontLight, fontMedium, fontLight}, new float[]{1f, 0.8f, 1f, 0.8f}, false));

        // Trips flagged impossible show speeds as not available instead of numbers.
        if (!trip.isImpossible()) {
            infoItems.get(getString(R.string.trip_info_max_speed)).setSpannableValue(UbiTextUtils.buildStyledTextWithSizes(new String[]{formatter.format(trip.getMaxSpeedRounded()), getString(isMetric ? R.string.kmh : R.string.mph)}, new Typeface[]{fontMedium, fontLight}, new float[]{1f, 0.6f}, true));
            infoItems.get(getString(R.string.trip_info_average_speed)).setSpannableValue(UbiTextUtils.buildStyledTextWithSizes(new String[]{formatter.format(trip.getAvgSpeedRounded()), getString(isMetric ? R.string.kmh : R.string.mph)}, new Typeface[]{fontMedium, fontLight}, new float[]{1f, 0.6f}, true));
        } else {
            infoItems.get(getString(R.string.trip_info_max_speed)).showNotAvailable(ContextCompat.getColor(this, R.color.gray));
            infoItems.get(getString(R.string.trip_info_average_speed)).showNotAvailable(ContextCompat.getColor(this, R.color.gray));
        }

        // Called here as well as after the vehicle loads, because the idle value depends on the
        // trip that was just shown.
        refreshBanners();

        if (vehicle != null) {
            // Fuel is shown only once vehicle is known; it is converted to gallons for imperial
            // units before formatting.
            TripInfoCard tripInfoCard = infoItems.get(getString(R.string.Health_fuel));
            float fuelUsed = isMetric ? trip.getFuelUsed() : UnitUtils.litersToGallons(trip.getFuelUsed());
            String fuelUsedString = UnitUtils.getDecimalFormat().format(fuelUsed);
            // Splits the formatted number at "."; if the text has no ".", there is one part and
            // the full string is kept.
            String[] fuelUsedParts = fuelUsedString.split("\\.");
            boolean hasTensValue = fuelUsedParts.length > 1;
            // ceil is true when the fraction is all zeros, so "3.00" is shown as "3", while "3.50"
            // is shown unchanged.
            boolean ceil = hasTensValue ? fuelUsedParts[1].replace("0", "").equals("") : hasTensValue;
            // The volume unit is plural unless the formatted amount equals the formatted value of
            // 1.
            tripInfoCard.setSpannableValue(UbiTextUtils.buildStyledTextWithSizes(new String[]{(ceil ? fuelUsedParts[0] : fuelUsedString) + " ", getString(isMetric ? R.string.units_volume_metric : R.string.units_volume_imperial) + (fuelUsedString.equals(UnitUtils.getDecimalFormat().format(1L)) ? "" : "s")}, new Typeface[]{fontMedium, fontLight}, new float[]{1f, 0.6f}, false));
        }

        updateBanners();

        updateSettingsBanner();

        drawMapContent();

        // Driving feedback is shown unless the user turned the "driving_feedback" preference off;
        // it defaults to on.
        if (prefs.getBoolean("driving_feedback", true)) {
            showFeedback();
        }

        // Trips with status "impossible" or "unusual" show the low-GPS alert button, which opens
        // an explanation dialog.
        if (trip.getTripStatus().equals("impossible") || trip.getTripStatus().equals("unusual")) {
            alertButton.setVisibility(View.VISIBLE);
            alertButton.setAlpha(0.8f);
        } else {
            alertButton.setVisibility(View.GONE);
        }

        // Unlocks the panel that onCreate disabled, now that the trip content is in place.
        slidingPanel.setEnabled(true);
    }

    /**
     * Reuses one EventsListView across calls; its time zone is set only when the view is first
     * created.
     */
    private void showAlerts(AlertsSpec alertSpec) {
        // Removing the view first lets it be added again below; adding a view that already has a
        // parent throws.
        if (eventsListView != null) {
            eventsContainer.removeView(eventsListView);
        } else {
            eventsListView = new EventsListView(TripDetailActivity.this);
            eventsListView.setTimeZone(TimeZone.getTimeZone(vehicle.getTimeZoneOffset() != null ? vehicle.getTimeZoneOffset() : "GMT+00:00"));
        }
        // The events section is shown only when the alert spec has at least one event; otherwise
        // the whole container is hidden.
        if (alertSpec.getEvents() != null && alertSpec.getEvents().size() > 0) {
            eventsContainer.setVisibility(View.VISIBLE);
            eventsListView.setAlertsSpec(alertSpec);
            eventsContainer.addView(eventsListView);
            eventsCountView.setText(trip.getHarshEventsCount() + " " + getResources().getQuantityString(R.plurals.trip_details_events, trip.getHarshEventsCount()));
        } else {
            eventsContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Styles the not-my-driving button after the trip's declined state: filled red with a white
     * check when declined, red outline otherwise.
     */
    private void updateBanners() {
        if (trip.isDeclined()) {
            notMyDrivingButton.setBackgroundRes(R.drawable.btn_red_dark_red_rounded_radius_8);
            notMyDrivingButton.setIconRes(R.drawable.ic_checked_white);
            notMyDrivingButton.setTitleColor(ContextCompat.getColor(this, R.color.white));
        } else {
            notMyDrivingButton.setBackgroundRes(R.drawable.btn_red_stroke_dark_red_rounded_radius_8);
            notMyDrivingButton.setIconRes(R.drawable.ic_not_checked_red);
            notMyDrivingButton.setTitleColor(ContextCompat.getColor(this, R.color.red));
        }
    }

    /**
     * Styles the tag button: no category or "Untagged" gives the black outline and default title,
     * while a real category fills the button with its color and shows its name.
     */
    private void updateSettingsBanner() {
        if (tripCategory == null || tripCategory.getName().equals("Untagged")) {
            tagTripButton.setBackgroundRes(R.drawable.btn_black_stroke_gray_rounded_radius_8);
            Drawable drawable = ContextCompat.getDrawable(this, R.drawable.ic_edit_white).mutate();
            drawable.setColorFilter(ContextCompat.getColor(this, R.color.black), PorterDuff.Mode.SRC_ATOP);
            tagTripButton.setIconDrawable(drawable);
            tagTripButton.setTitle(getString(R.string.TripDetails_tag_this_trip));
            tagTripButton.setTitleColor(ContextCompat.getColor(this, R.color.black));
        } else {
            // Both backgrounds use 8dp corners to match the outlined drawable used for untagged
            // trips.
            GradientDrawable enabled = new GradientDrawable();
            enabled.setCornerRadius(MapIconUtils.dpToPx(this, 8));
            enabled.setColor(tripCategory.getColor());

            GradientDrawable pressed = new GradientDrawable();
            pressed.setCornerRadius(MapIconUtils.dpToPx(this, 8));
            pressed.setColor(ContextCompat.getColor(this, R.color.gray));

            // The pressed state goes in first because a StateListDrawable uses the first matching
            // entry, and the wildcard matches every state.
            StateListDrawable stateListDrawable = new StateListDrawable();
            stateListDrawable.addState(new int[]{android.R.attr.state_pressed}, pressed);
            stateListDrawable.addState(StateSet.WILD_CARD, enabled);

            tagTripButton.setBackgroundDrawable(stateListDrawable);
            // On dark category colors the icon and title stay white; on light colors the icon is
            // tinted black and the title is black for contrast.
            if (ColorUtils.isDarkColor(tripCategory.getColor())) {
                tagTripButton.setIconRes(R.drawable.ic_edit_white);
                tagTripButton.setTitleColor(ContextCompat.getColor(this, R.color.white));
            } else {
                Drawable drawable = ContextCompat.getDrawable(this, R.drawable.ic_edit_white).mutate();
                drawable.setColorFilter(ContextCompat.getColor(this, R.color.black), PorterDuff.Mode.SRC_ATOP);
                tagTripButton.setIconDrawable(drawable);
                tagTripButton.setTitleColor(ContextCompat.getColor(this, R.color.black));
            }
            tagTripButton.setTitle(tripCategory.getName());
        }
    }

    /**
     * Writes a time with the format set in showTrip; strings longer than 17 characters drop to 7sp
     * so they fit, others use 10sp.
     */
    private void setTimeText(TextView view, Date date) {
        String dateText = dateFormat.format(date);
        view.setText(dateText);
        if (dateText.length() > 17) view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 7);
        else view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
    }

    /**
     * Asks the user to confirm declining or reclaiming the trip; the dialog text follows the
     * current declined state, and confirming calls showInTripScreenIfNeeded.
     */
    private void updateStopTripBanner() {
        if (trip != null && !trip.isDeclined()) {
            DialogHelper.showCancelableMessageDialog(getSupportFragmentManager(),
                    (dialogInterface, action) -> {
                        showInTripScreenIfNeeded();
                        dialogInterface.cancel();
                    },
                    getResources().getString(R.string.TripTag_dialog_not_mine_title),
                    getResources().getString(R.string.TripTag_dialog_not_mine_button),
                    this,
                    getResources().getString(R.string.TripTag_dialog_not_mine));
        } else {
            DialogHelper.showCancelableMessageDialog(getSupportFragmentManager(),
                    (dialogInterface, action) -> {
                        showInTripScreenIfNeeded();
                        dialogInterface.cancel();
                    },
                    getResources().getString(R.string.TripTag_dialog_mine_title),
                    getResources().getString(R.string.TripTag_dialog_mine_button),
                    this,
                    getResources().getString(R.string.TripTag_dialog_mine));
        }
    }

    /**
     * Flips the trip's declined flag on the server; the button is disabled during the request so a
     * second tap cannot send a second flip.
     */
    private void showInTripScreenIfNeeded() {
        notMyDrivingButton.setClickable(false);
        spiceManager.execute(new SetTripDeclinedRequest(!trip.isDeclined(), trip.getTripId(), vehicleId), new RequestListener<String>() {
            @Override
            public void onRequestFailure(SpiceException spiceException) {
                NetworkErrorHandler.handleSpiceException(spiceException, TripDetailActivity.this, "");
                doNothing();
                notMyDrivingButton.setClickable(true);

            }

            @Override
            public void onRequestSuccess(String result) {
                onTripDeclinedSet(result);
            }

            // After a successful flip the trip is fetched again, which re-renders it with the new
            // declined state, and the vehicle is fetched for setCrashDataVehicle.
            private void onTripDeclinedSet(String result) {

                doNothing();

                spiceManager.execute(new EntityByIdRequest(vehicleId), new RequestListener<VehicleResponse>() {
                    @Override
                    public void onRequestFailure(SpiceException error) {
                        NetworkErrorHandler.handleSpiceException(error, TripDetailActivity.this, "");
                    }

                    @Override
                    public void onRequestSuccess(VehicleResponse response) {
                        onVehicleFetched(response);
                    }

                    private void onVehicleFetched(VehicleResponse response) {
                        setCrashDataVehicle(response.getVehicle());
                    }
                });
                // The button is re-enabled as soon as the follow-up requests are sent, without
                // waiting for their results.
                notMyDrivingButton.setClickable(true);
            }
        });
    }

    /**
     * Opens the tag dialog only for the vehicle stored in preferences or for the owner, dispatch
     * or customer roles; anyone else gets a short toast.
     */
    private void refreshSettingsIssues() {

        if (vehicleId == prefs.getLong("vehicle_id", 0L) || prefs.getString("role", "").equals("owner") || prefs.getString("role", "").equals("dispatch") || prefs.getString("role", "").equals("customer")) {
            // Saving a tag stores it, sends it to the server and restyles the button; changing it
            // only reloads the trip's current category from the server and restyles.
            TagsDialog.TagSelectionListener tagSelectionListener = new TagsDialog.TagSelectionListener() {

                @Override
                public void onTagSaved(TripCategory tripCategory) {
                    if (tripCategory != null) {
                        TripDetailActivity.this.tripCategory = tripCategory;
                        TripDetailActivity.this.loadTripEvents();
                        updateSettingsBanner();
                    }
                }

                @Override
                public void onTagChanged(TripCategory tripCategory) {
                    TripDetailActivity.this.tripCategory = tripCategory;
                    TripDetailActivity.this.loadTripTag(false);
                }
            };
            FragmentManager fragmentManager = TripDetailActivity.this.getSupportFragmentManager();
            TagsDialog dialog = new TagsDialog(trip, tagSelectionListener);
            dialog.show(fragmentManager, "TripTagsDialog");
        } else {
            Toast.makeText(this,
                    R.string.TripTag_trip_tag_other_user_message,
                    Toast.LENGTH_SHORT)
                    .show();
        }
    }

    /**
     * Loads the full trip, reusing the known trip when there is one, then geocodes events and
     * starts the tag and alert loads.
     */
    private void initCrashReporting() {
        TripRequest request = trip != null
                ? new TripRequest(vehicle, trip)
                : new TripRequest(vehicle, tripId);

        spiceManager.execute(request, new RequestListener<TripsResponse>() {
            @Override
            public void onRequestFailure(SpiceException spiceException) {
                NetworkErrorHandler.handleSpiceException(spiceException, TripDetailActivity.this, "");
            }

            @Override
            public void onRequestSuccess(TripsResponse tripsResponse) {
                onTripDetailLoaded(tripsResponse);
            }

            // A non-empty error message in the response is shown as a toast and nothing is
            // updated.
            private void onTripDetailLoaded(TripsResponse response) {
                if (TextUtils.isEmpty(response.getModel().getErrorMessage())) {
                    trip = response.getTrip();
                    // A new counter per load, so counts from an older load cannot mix with this
                    // one.
                    pendingCount = new AtomicInteger(0);
                    ArrayList<Trip.Event> toRequest = new ArrayList<>();
                    // Only events that have a detail view and no comment yet are geocoded; each is
                    // stamped through setEventId with the trip id before the request.
                    for (Trip.Event e : trip.getEvents()) {
                        if (TextUtils.isEmpty(e.getComment()) && UbiTextUtils.hasEventDetail(e.getType())) {
                            e.setEventId(trip.getTripId());
                            toRequest.add(e);
                            pendingCount.incrementAndGet();
                        }
                    }
                    // Events are saved to the application before any address arrives, so the saved
                    // copy has no geocoded addresses.
                    application.saveTripEvents(trip.getTripId(), trip.getEvents());

                    // One geocoding request per queued event; success and failure both count down,
                    // so the last reply, whatever its result, triggers the re-render.
                    for (Trip.Event e : toRequest) {
                        spiceManager.execute(new LocationRequest3(e.getLocation(), e), new RequestListener<GeocodingResponse>() {

                            @Override
                            public void onRequestFailure(SpiceException spiceException) {
                                pendingCount.decrementAndGet();
                                notifyIfDone();
                            }

                            @Override
                            public void onRequestSuccess(GeocodingResponse geocodingResponse) {
                                onLocationResolved(geocodingResponse);
                            }

                            // Stores the address on the event; if that event's dialog is open, its
                            // text is rebuilt so the address shows up without reopening it.
                            private void onLocationResolved(GeocodingResponse response) {
                                e.setAddress(response.getFullAddress());
                                pendingCount.decrementAndGet();
                                // The address refreshes the open dialog only for the event that
                                // showPointInfo recorded as selected.
                                if (e.equals(selectedPoint)) {
                                    if (pointDialog != null) {
                                        final com.afollestad.materialdialogs.MaterialDialog dialog = (com.afollestad.materialdialogs.MaterialDialog) pointDialog.getDialog();
                                        if (dialog != null) {
                                            ((TextView) dialog.getCustomView().findViewById(R.id.tvTripPointDialogText)).setText(
                                                    UbiTextUtils.buildTripEventMessage(vehicle, e.getType(), e, fontLight));
                                            dialog.getCustomView().invalidate();
                                        }
                                    }
                                }

                                notifyIfDone();
                            }

                            // Re-renders the trip once every geocoding reply has arrived; with no
                            // events queued it never runs, and the tag load below does the
                            // re-render.
                            private void notifyIfDone() {
                                if (pendingCount.get() == 0) {
                                    showTrip(trip);
                                }
                            }
                        });
                    }
                    // bindDataService leads to loadTripTag(true), which re-renders the trip, and
                    // setupToolbar loads the alert events.
                    bindDataService();
                    setupToolbar();
                } else {
                    Toast.makeText(TripDetailActivity.this, response.getModel().getErrorMessage(), Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Fetches the trip by id; a non-null result replaces the field and loadTripTag(true)
     * re-renders it. Failures are ignored.
     */
    private void doNothing() {
        spiceManager.execute(new com.obromex.dd.request.TripRequest(tripId), new RequestListener<TripsResponse>() {
            @Override
            public void onRequestFailure(SpiceException spiceException) {
            }

            @Override
            public void onRequestSuccess(TripsResponse tripsResponse) {
                onTripRefreshed(tripsResponse);
            }

            private void onTripRefreshed(TripsResponse response) {
                if (response.getTrip() != null) {
                    trip = response.getTrip();
                    loadTripTag(true);
                }
            }
        });
    }

    /**
     * Runs the session request; success and failure both go on to loadTripTag(true), so the tag
     * and a full re-render follow either way.
     */
    private void bindDataService() {
        spiceManager.execute(new GetSessionRequest(), new RequestListener<TripCategoriesResponse>() {

            @Override
            public void onRequestFailure(SpiceException spiceException) {
                NetworkErrorHandler.handleSpiceException(spiceException, TripDetailActivity.this, "");
                loadTripTag(true);
            }

            @Override
            public void onRequestSuccess(TripCategoriesResponse aiResponse) {
                onSessionLoaded(aiResponse);
            }

            private void onSessionLoaded(TripCategoriesResponse response) {
                loadTripTag(true);
            }
        });
    }

    /**
     * Loads the category named by the trip's category id. refresh true re-renders the whole trip;
     * false restyles only the tag button.
     */
    private void loadTripTag(boolean refresh) {
        if (trip == null)
            return;

        // On failure the previous tripCategory is kept and the view is still refreshed with it.
        spiceManager.execute(new ProfileRequest(trip.getTripCategoryId()), new RequestListener<TripCategory>() {
            @Override
            public void onRequestFailure(SpiceException spiceException) {
                refreshTagView();
            }

            @Override
            public void onRequestSuccess(TripCategory tripCategory) {
                onTripTagLoaded(tripCategory);
            }

            private void onTripTagLoaded(TripCategory category) {
                tripCategory = category;
                refreshTagView();
            }

            // Runs after both success and failure, so the screen always reflects whatever category
            // is held now.
            private void refreshTagView() {
                if (refresh) {
                    showTrip(TripDetailActivity.this.trip);
                } else {
                    updateSettingsBanner();
                }
            }
        });
    }

    /**
     * Loads the feedback texts; a null or empty result falls back to a second source and shows
     * feedback when the preference is on.
     */
    private void drawFeedbackList() {
        spiceManager.execute(new LanguageRequest(), new RequestListener<FeedbackResponse>() {
            @Override
            public void onRequestFailure(SpiceException spiceException) {
            }

            @Override
            public void onRequestSuccess(FeedbackResponse feedbackResponse) {
                onFeedbackLoaded(feedbackResponse);
            }

            // A non-empty first result is only stored; it appears on the next showTrip, which
            // calls showFeedback.
            private void onFeedbackLoaded(FeedbackResponse response) {
                feedbackItems = response.getFeedbacks();
                // The fallback request runs only when the first source returned no items.
                if (feedbackItems == null || feedbackItems.isEmpty())
                    spiceManager.execute(new SettingsRequest(), new RequestListener<FeedbackResponse>() {
                        @Override
                        public void onRequestFailure(SpiceException spiceException) {
                            NetworkErrorHandler.handleSpiceException(spiceException, TripDetailActivity.this, "");
                        }

                        @Override
                        public void onRequestSuccess(FeedbackResponse feedbackResponse) {
                            onFeedbackLoaded(feedbackResponse);
                        }

                        private void onFeedbackLoaded(FeedbackResponse response) {
                            feedbackItems = response.getFeedbacks();
                            if (prefs.getBoolean("driving_feedback", true))
                                showFeedback();
                        }
                    });
            }
        });
    }

    /**
     * Sends the chosen category for this trip to the server and blocks the tag button until the
     * reply, so the tag cannot be changed twice at once.
     */
    private void loadTripEvents() {
        if (tripCategory != null) {
            tagTripButton.setClickable(false);
        }
        spiceManager.execute(new SetTripCategoryRequest(vehicleId, tripId, tripCategory.getId()), new RequestListener<TripCategoriesResponse>() {

            @Override
            public void onRequestFailure(SpiceException spiceException) {
                NetworkErrorHandler.handleSpiceException(spiceException, TripDetailActivity.this, "");
                // On failure the category is reloaded from the server, so the button goes back to
                // the stored tag instead of the unsaved one.
                loadTripTag(false);
                tagTripButton.setClickable(true);
            }

            @Override
            public void onRequestSuccess(TripCategoriesResponse aiResponse) {
                onTripCategorySet(aiResponse);
            }

            // Only a "success" message updates the local trip and saves it; the save is sent
            // without a listener, so its result is not checked.
            private void onTripCategorySet(TripCategoriesResponse response) {
                if (response.getMessage().equals("success")) {
                    trip.setTripCategoryId(tripCategory.getId());
                    spiceManager.execute(new SaveTripRequest(trip, vehicleId), null);
                }

                tagTripButton.setClickable(true);
            }
        });
    }

    /**
     * Loads geofence boundaries and destination limits in parallel; each success stores its list
     * and redraws, so either may arrive first.
     */
    private void drawMap() {
        spiceManager.execute(new StatusRequest2(vehicleId), new RequestListener<BoundariesResponse>() {
            @Override
            public void onRequestFailure(SpiceException spiceException) {
                NetworkErrorHandler.handleSpiceException(spiceException, TripDetailActivity.this, "");
            }

            @Override
            public void onRequestSuccess(BoundariesResponse boundariesResponse) {
                onBoundariesLoaded(boundariesResponse);
            }

            private void onBoundariesLoaded(BoundariesResponse response) {
                if (TextUtils.isEmpty(response.getModel().getErrorMessage())) {
                    boundaries = response.getBoundaries();
                    drawMapContent();
                }
            }
        });

        // Limits are requested with the ALL sync type; an error message in the response leaves
        // destinations as they were.
        spiceManager.execute(new LimitsRequest(vehicleId, LocationRequest2.SyncType.ALL), new RequestListener<LimitResponse>() {
            @Override
            public void onRequestFailure(SpiceException spiceException) {
                NetworkErrorHandler.handleSpiceException(spiceException, TripDetailActivity.this, "");
            }

            @Override
            public void onRequestSuccess(LimitResponse limitResponse) {
                onLimitsLoaded(limitResponse);
            }

            private void onLimitsLoaded(LimitResponse response) {
                if (TextUtils.isEmpty(response.getModel().getErrorMessage())) {
                    destinations = response.getLimits();
                    drawMapContent();
                }
            }
        });
    }

    /**
     * Redraws all map content from the current fields; it clears the map first, so each call
     * replaces the previous overlays and no duplicates build up.
     */
    private void drawMapContent() {
        if (map == null)
            return;

        // Before the map has loaded, drawing waits: the loaded callback sets mapLoaded and calls
        // this method again.
        if (!mapLoaded && !mapReady) {
            map.setOnMapLoadedCallback(() -> {
                mapLoaded = true;
                drawMapContent();
            });
        } else if (trip != null) {
            map.clear();
            // Bottom padding is 1.1 times the height of the preview row and info panel, so the
            // route is framed above them; 150 px plus 300 px gives 495 px.
            map.setPadding(0, MapIconUtils.dpToPx(this, 20), 0, (int) ((previewStatsPanel.getHeight() + infoTripContainer.getHeight()) * 1.1f));

            // Route lines, the camera fit, the boundaries and the hiding of the progress view all
            // need at least one route point.
            if (trip.getRoute().size() > 0) {

                PolylineOptions lineOptions = new PolylineOptions();
                LatLngBounds.Builder latlngBuilder = LatLngBounds.builder();

                for (LatLng point : trip.getRoute()) {
                    lineOptions.add(point);
                    latlngBuilder.include(point);
                }

                // Layering by z-index: the full route at 1, speeding and unmatched stretches at 2,
                // speed-monitor stretches at 3 on top.
                int gpsStrokeColor = ContextCompat.getColor(this, R.color.TripDetail_polyline_general_route);
                map.addPolyline(lineOptions.color(gpsStrokeColor).width(12f).zIndex(1));

                // Each speeding stretch is drawn as its own polyline over the general route.
                int color = ContextCompat.getColor(this, R.color.TripDetails_speeding);
                for (ArrayList<LatLng> speedingRoute : trip.getSpeedingRoutes()) {
                    PolylineOptions lineOptions2 = new PolylineOptions();
                    for (LatLng point : speedingRoute) {
                        lineOptions2.add(point);
                    }
                    map.addPolyline(lineOptions2.color(color).width(12f).zIndex(2));
                }


                // Unmatched stretches are given as start and stop indexes into the route, both
                // inclusive, and drawn in gray.
                if (trip.getRouteNotMatched() != null) {
                    int grayColor = ContextCompat.getColor(this, R.color.gray);
                    for (RouteNotMatched route : trip.getRouteNotMatched()) {
                        PolylineOptions notMatchedRoute = new PolylineOptions();
                        // Indexes 4 to 6 add route points 4, 5 and 6.
                        for (int i = route.getStartIndex(); i <= route.getStopIndex(); i++) {
                            notMatchedRoute.add(trip.getRoute().get(i));
                        }
                        map.addPolyline(notMatchedRoute.color(grayColor).width(12f).zIndex(2));
                    }
                }

                // Speed-monitor stretches are drawn only when the feature is on and the trip has
                // them.
                if (trip.getMonitorSpeedingRoutes() != null && speedMonitor) {
                    int color2 = ContextCompat.getColor(this, R.color.TripDetails_speeding_monitor);
                    for (ArrayList<LatLng> speedingRoute : trip.getMonitorSpeedingRoutes()) {
                        PolylineOptions lineOptions2 = new PolylineOptions();
                        for (LatLng point : speedingRoute) {
                            lineOptions2.add(point);
                        }
                        map.addPolyline(lineOptions2.color(color2).width(12f).zIndex(3));
                    }
                }

                // Fits the camera to the route with 10dp padding; the bounds update throws
                // IllegalStateException if the map view has not been laid out yet.
                if (!cameraMoved) {
                    try {
                        final CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(latlngBuilder.build(), MapIconUtils.dpToPx(this, 10));
                        map.moveCamera(cu);
                    } catch (IllegalStateException ex) {
                        // The fallback centres the route's middle point at zoom 10: with 7 points
                        // it uses index 3.
                        final CameraUpdate cameraUpdate = CameraUpdateFactory.newCameraPosition(
                                new CameraPosition(trip.getRoute().get(trip.getRoute().size() / 2), 10f, 0f, 0f));
                        map.moveCamera(cameraUpdate);
                    }
                    // Set after either branch, so later redraws leave the camera where it is.
                    cameraMoved = true;
                }

                // Geofences and destinations are drawn only in this branch, so a trip with no
                // route shows neither.
                drawBoundaries();
                progressView.setVisibility(View.GONE);
            }
            // Events with a detail view get a marker; daily mileage and driving time events show
            // buttons instead.
            if (!trip.getEvents().isEmpty()) {
                for (final Trip.Event event : trip.getEvents()) {
                    if (UbiTextUtils.hasEventDetail(event.getType())) {
                        MarkerOptions markerOptions = new MarkerOptions();
                        markerOptions.position(event.getLocation()).title(event.getDriverId());
                        // Speeding markers are tagged "speeding" with z 0.1, so the click handler
                        // can match them by tag and position.
                        if (event.getType().equals(Trip.EventType.SPEEDING)) {
                            Marker marker = map.addMarker(markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_speeding_small)));
                            marker.setZIndex(0.1f);
                            marker.setTag("speeding");
                        } else if (event.getType().equals(Trip.EventType.MONITOR_SPEEDING) && speedMonitor) {
                            Marker marker = map.addMarker(markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_speed_monitor_map)));
                            marker.setZIndex(0.9f);
                            marker.setTag("monitor_speeding");
                        } else if (!event.getType().equals(Trip.EventType.MONITOR_SPEEDING)) {
                            map.addMarker(markerOptions.icon(BitmapDescriptorFactory.fromResource(Trip.getEventMarkerResId(event.getType()))));
                        }
                    } else {
                        // These two event types act through buttons; each button opens the info
                        // dialog for its own event.
                        if (Trip.EventType.DAILY_MILEAGE.equals(event.getType())) {
                            dailyMileageButton.setVisibility(View.VISIBLE);
                            dailyMileageButton.setOnClickListener(view -> showPointInfo(event));
                        } else if (Trip.EventType.DRIVING_TIME.equals(event.getType())) {
                            drivingTimeButton.setVisibility(View.VISIBLE);
                            drivingTimeButton.setOnClickListener(view -> showPointInfo(event));
                        }
                    }
                }

                // Finds the event behind a tapped marker by exact coordinate equality, using the
                // tag to restrict the event type for speeding markers.
                map.setOnMarkerClickListener(marker -> {
                    for (Trip.Event event : trip.getEvents()) {

                        // Tagged markers match only events of their own type, so a speeding and a
                        // monitor event at the same spot open the right dialog.
                        if (marker.getTag() != null) {
                            if (marker.getTag().equals("speeding") && event.getType().equals(Trip.EventType.SPEEDING) && event.getLatitude() == marker.getPosition().latitude && event.getLongitude() == marker.getPosition().longitude) {
                                showPointInfo(event);
                                return true;
                            } else if (marker.getTag().equals("monitor_speeding") && event.getType().equals(Trip.EventType.MONITOR_SPEEDING) && event.getLatitude() == marker.getPosition().latitude && event.getLongitude() == marker.getPosition().longitude) {
                                showPointInfo(event);
                                return true;
                            }
                        } else {
                            // Untagged markers match any event with a detail view at exactly the
                            // marker position.
                            if (event.getLatitude() == marker.getPosition().latitude && event.getLongitude() == marker.getPosition().longitude && UbiTextUtils.hasEventDetail(event.getType())) {
                                showPointInfo(event);
                                return true;
                            }
                        }
                    }
                    // Returning false leaves the map's default marker handling in place when no
                    // event matched; the true returns above suppress it.
                    return false;
                });
            }
        }
    }

    /**
     * Draws geofences and destinations if they have loaded; either list may still be null, since
     * they load separately.
     */
    private void drawBoundaries() {
        if (boundaries != null) {
            for (BoundaryItem item : boundaries) {
                MapOverlays.drawGeofence(this, map, item);
            }
        }
        if (destinations != null) {
            for (DestinationItem item : destinations.getDestinations()) {
                MapOverlays.drawDestination(map, item);
            }
        }
    }

    /**
     * Shows feedback only when feedback texts are loaded and the trip has non-empty event stats;
     * otherwise it leaves the section as it is.
     */
    private void showFeedback() {
        if (feedbackItems == null || trip == null || trip.getEventStats() == null || trip.getEventStats().isEmpty())
            return;

        TripFeedbackView tripFeedbackView = new TripFeedbackView(this);
        tripFeedbackView.setEvents(trip.getEventStats(), feedbackItems);
        // If the feedback view built no children, the section is hidden instead of showing an
        // empty box; otherwise the old content is replaced.
        if (tripFeedbackView.getChildCount() > 0) {
            feedbackList.removeAllViews();
            feedbackList.addView(tripFeedbackView);
            feedbackContainer.setVisibility(View.VISIBLE);
        } else {
            feedbackContainer.setVisibility(View.GONE);
        }
    }

    private void showLowGpsDialog() {
        DialogHelper.showTitledMessageDialog(getSupportFragmentManager(),
                getResources().getString(R.string.TripDetail_low_gps_title),
                getResources().getString(R.string.low_gps_dialog_message), this);
    }

    /**
     * Opens the info dialog for one event and records it with the dialog, so late geocoding
     * results can update its text in place.
     */
    private void showPointInfo(Trip.Event pointInfo) {
        selectedPoint = pointInfo;

        View v = getLayoutInflater().inflate(R.layout.dialog_trip_point_info, null, false);
        ((TextView) v.findViewById(R.id.tvTripPointDialogText)).setText(UbiTextUtils.buildTripEventMessage(vehicle, pointInfo.getType(), pointInfo, fontLight));
        ((ImageView) v.findViewById(R.id.ivTripPointDialogIcon)).setImageResource(Trip.getEventMarkerResId(pointInfo.getType()));

        // Dismissing through the dialog's action clears the recorded event and dialog, so later
        // geocoding replies stop updating it.
        pointDialog = DialogHelper.showCustomViewDialog(getSupportFragmentManager(),
                UbiTextUtils.getTripEventTitle(pointInfo.getType(), pointInfo).toString(),
                getResources().getString(R.string.OK),
                this,
                v,
                (dialogInterface, action) -> {
                    selectedPoint = null;
                    pointDialog = null;
                    dialogInterface.cancel();
                });
    }

    /**
     * Runnable that changes text every 500 ms
     */
    private class LoadingTextRunnable implements Runnable {

        /**
         * Loading messages from resources, shown one after another.
         */
        private final String[] loadingTextArray;
        /**
         * Index of the message shown next; it wraps to 0 after the last one.
         */
        private int i = 0;

        public LoadingTextRunnable() {
            loadingTextArray = getResources().getStringArray(R.array.loading);
        }

        /**
         * Shows the current message, then reschedules and advances only while loadingView is
         * visible, so hiding the view ends the loop.
         */
        @Override
        public void run() {
            loadingView.setText(loadingTextArray[i]);
            if (loadingView.getVisibility() == View.VISIBLE) {
                handler.postDelayed(loadingRunnable, 500);
                // Advances and wraps the index: with 3 messages it goes 0, 1, 2, 0.
                i = ++i % loadingTextArray.length;
            }
        }
    }

}
