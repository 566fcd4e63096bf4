/*
 * Shows one vehicle's live details: a map with a car marker, a sliding panel with status, time,
 * address, alerts, diagnostics, fuel and distance to the car, and rows for heading, speed and trip
 * duration. The vehicle starts as the hosting DriverActivity's copy. SpiceManager requests started
 * in onResume and by broadcasts replace it, and each successful response schedules updateUi 200 ms
 * later. Movement reaches the marker through MarkerAnimator in two ways: from PubNub "last_points"
 * messages, or from fused location updates when this device's own non-OBD vehicle is tracking. The
 * marker can only be placed after onMapReady has set map, and onPause removes it and drops every
 * subscription and location request.
 */
package com.obromex.ubi;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.obromex.dd.UBIApplication;
import com.obromex.dd.request.EventsRequest;
import com.obromex.dd.request.VehicleRequest;
import com.obromex.dd.networking.JsonPayload;
import com.obromex.dd.networking.request.EntityByIdRequest;
import com.obromex.dd.networking.request.LocationRequest3;
import com.obromex.dd.networking.responses.GeocodingResponse;
import com.obromex.dd.networking.responses.VehicleDiagnosticsResponse;
import com.obromex.dd.networking.responses.VehicleResponse;
import com.obromex.dd.networking.model.Vehicle;
import com.obromex.ubi.adapters.holders.DrivingInfoHolder;
import com.obromex.ubi.customviews.TouchableWrapperLayout;
import com.obromex.ubi.customviews.CallbackMapFragment;
import com.obromex.ubi.utils.AnimationPoint;
import com.obromex.ubi.utils.AppUtils;
import com.obromex.ubi.utils.DateUtils;
import com.obromex.ubi.utils.DeviceUtils;
import com.obromex.ubi.utils.DialogHelper;
import com.obromex.ubi.utils.LatLngInterpolator;
import com.obromex.ubi.utils.Logger;
import com.obromex.ubi.utils.MapIconUtils;
import com.obromex.ubi.utils.MarkerAnimator;
import com.obromex.ubi.utils.NetworkErrorHandler;
import com.obromex.ubi.utils.PermissionUtils;
import com.obromex.ubi.utils.AnalyticsTracker;
import com.obromex.ubi.utils.RelativeTimeUtils;
import com.obromex.ubi.utils.UbiTextUtils;
import com.obromex.ubi.utils.UnitUtils;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.pubnub.api.PNConfiguration;
import com.pubnub.api.PubNub;
import com.pubnub.api.callbacks.SubscribeCallback;
import com.pubnub.api.models.consumer.PNStatus;
import com.pubnub.api.models.consumer.pubsub.PNMessageResult;
import com.pubnub.api.models.consumer.pubsub.PNPresenceEventResult;
import com.selective.drive.R;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This one object handles its own clicks, the GoogleApiClient callbacks, marker clicks, the
 * map-ready callback and animator steps, so all of these read and change the same vehicle field.
 */
public class DriverDetailsFragment extends Fragment implements View.OnClickListener,
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,  GoogleMap.OnMarkerClickListener, OnMapReadyCallback, MarkerAnimator.AnimationStepListener {

    /**
     * Taken from DriverActivity in onCreateView; this fragment only executes requests on it and
     * never starts or stops it.
     */
    private SpiceManager spiceManager;
    /**
     * Stays null until onMapReady runs, so every map use checks it first.
     */
    private GoogleMap map;
    /**
     * Created by placeMarker the first time an icon is ready. onMapReady and onPause reset it to
     * null so that the next placeMarker adds a new marker.
     */
    private Marker carMarker = null;
    /**
     * Built once by buildApiClient. Its onConnected callback starts fused location updates and the
     * distance-to-car lookup.
     */
    private GoogleApiClient apiClient;

    /**
     * The "vehicle_id" preference, or 0 if it is absent. Comparing it with the shown vehicle's id
     * decides whether phone-location tracking, the tracking-off status and the unplugged override
     * apply.
     */
    private long vehicleId;
    /**
     * Replaced as a whole by each successful request. PubNub, location and animation callbacks
     * also write speed, heading and position into it.
     */
    private Vehicle vehicle;
    @BindView(R.id.llDrivingInfo)
    View llDrivingInfo;
    @BindView(R.id.llInfoTrip)
    LinearLayout llInfoTrip;
    @BindView(R.id.llFuel)
    View llFuel;
    @BindView(R.id.llVehicleAlert)
    View llVehicleAlert;
    /**
     * The status that updateUi displays and onMarkerClick checks. For this device's own vehicle
     * with tracking disabled, it holds the localized tracking-off text instead of the raw device
     * status.
     */
    private String vehicleStatus = "";
    /**
     * The device type, read once in onCreateView. The value "obd" turns off phone-location
     * animation and makes onResume subscribe to PubNub.
     */
    private String dataSource;
    @BindView(R.id.rlDetailsRoot)
    View rlDetailsRoot;


    /**
     * The three rows of the driving-info block; updateInfoRows writes to all of them.
     */
    private DrivingInfoHolder headingRow;
    private DrivingInfoHolder speedRow;
    private DrivingInfoHolder durationRow;

    /**
     * Divider views, three in each array. Index 1 sits with the fuel row and index 2 with the
     * vehicle-alert row, so code that hides or shows those rows does the same to the matching
     * dividers.
     */
    private View[] shortLines;
    private View[] longLines;

    @BindView(R.id.slidingUpPanellayout)
    SlidingUpPanelLayout slidingUpPanellayout;
    @BindView(R.id.scrollView)
    ScrollView scrollView;
    @BindView(R.id.ivKeepDriving)
    RelativeLayout ivKeepDriving;
    @BindView(R.id.tvStatus)
    TextView tvStatus;
    @BindView(R.id.tvDateTime)
    TextView tvDateTime;
    @BindView(R.id.tvLocation)
    TextView tvLocation;
    @BindView(R.id.tvAlerts)
    TextView tvAlerts;
    @BindView(R.id.tvDiagnostics)
    TextView tvDiagnostics;
    @BindView(R.id.tvFuel)
    TextView tvFuel;
    @BindView(R.id.tvDestinationToCar)
    TextView tvDestinationToCar;
    @BindView(R.id.tvStatus1)
    TextView tvStatus1;
    @BindView(R.id.tvDateTime1)
    TextView  tvDateTime1;
    @BindView(R.id.ibSatellite)
    ImageButton ibSatellite;
    @BindView(R.id.ibTraffic)
    ImageButton ibTraffic;
    @BindView(R.id.ibZoomIn)
    ImageButton ibZoomIn;
    @BindView(R.id.ibZoomOut)
    ImageButton ibZoomOut;
    @BindView(R.id.ivNoTrips)
    ImageView ivNoTrips;
    @BindView(R.id.ivAlerts)
    ImageView ivAlerts;
    @BindView(R.id.ivDiagnostics)
    ImageView ivDiagnostics;
    @BindView(R.id.ivFuel)
    ImageView ivFuel;
    @BindView(R.id.flFuelLevelDisplay)
    FrameLayout flFuelLevelDisplay;
    @BindView(R.id.lastStatusTime)
    TextView lastStatusTime;
    @BindView(R.id.heartBeatLayout)
    LinearLayout  heartBeatLayout;
    @BindView(R.id.ivGPS)
    ImageView ivGPS;
    @BindView(R.id.ivDataTrans)
    ImageView ivDataTrans;
    @BindView(R.id.ivDataTransBackground)
    LinearLayout ivDataTransBackground;
    @BindView(R.id.ivPower)
    ImageView ivPower;
    @BindView(R.id.ivPowerBackground)
    LinearLayout ivPowerBackground;
    /**
     * Used for the distance-to-car text: the number in the regular face, the unit word in the
     * light face.
     */
    private Typeface lightFont;
    private Typeface regularFont;
    @BindView(R.id.noSatellitesLabel)
    TextView noSatellitesLabel;
    @BindView(R.id.noSatellitesLayout)
    RelativeLayout noSatellitesLayout;

    /**
     * Supplies vehicle_id, diagnostic, role, scoring, inTripNow, preferred_language and
     * waiting_first_trip_bg.
     */
    private SharedPreferences prefs;

    @BindView(R.id.mapContainer)
    TouchableWrapperLayout mapContainer;

    /**
     * Blue-tinted copies shown on the buttons while satellite view or traffic is on. mutate()
     * keeps the tint from reaching other users of the same drawable resource.
     */
    private Drawable satelliteIcon;
    private Drawable trafficIcon;

    /**
     * Created in onCreateView, but it has no marker or map until placeMarker hands them over.
     */
    private MarkerAnimator markerAnimator;
    /**
     * Registered in onResume and unregistered in onPause; the filter holds the three actions added
     * in onCreateView.
     */
    private BroadcastReceiver statusReceiver;
    private IntentFilter receiverFilter;

    private PubNub pubNub;
    /**
     * Counts resubscribe attempts made after PubNub error statuses.
     */
    private int retryCount;
    /**
     * Error statuses trigger a resubscribe. Messages queue animation points and then start or stop
     * the animation. Presence events are ignored.
     */
    private final SubscribeCallback pubNubListener = new SubscribeCallback() {
        @Override
        public void status(PubNub pubnub, PNStatus pnStatus) {
            // subscribeToPubNub adds this listener again, so the listener is removed and all
            // channels dropped before the retry.
            if (pnStatus.isError()) {
                pubNub.removeListener(pubNubListener);
                pubNub.unsubscribeAll();
                // Starting from 0, a retry happens while the count is 0 through 5, which gives six
                // resubscribes; the seventh error is only logged.
                if(retryCount <= 5) {
                    subscribeToPubNub();
                    retryCount++;
                } else {
                    Logger.d("SUBSCRIBE : ERROR on channel " + pnStatus.getAffectedChannels().toString()
                            + " : " + pnStatus.getErrorData().toString(), "PUBNUB");
                }
            }
        }

        @Override
        public void message(PubNub pubnub, PNMessageResult pnMessageResult) {
            JSONObject msgObject;
            try {
                // The message is parsed again from its string form, so a payload that is not a
                // JSON object ends in the JSONException handler below.
                msgObject = new JsonPayload(pnMessageResult.getMessage().toString());
                // A message without "last_points" queues nothing but still runs the UI step below.
                if(msgObject.has("last_points")) {
                    JSONArray jArray = msgObject.getJSONArray("last_points");
                    JSONObject locationJson;
                    LatLng latLng;
                    Date date;
                    float speed;
                    int heading;
                    // Each point needs latitude, longitude, timestamp, speed and heading; the
                    // timestamp is normalized before it is parsed. A missing or mistyped key
                    // throws and skips the remaining points, but points already added stay queued.
                    for (int i = 0, size = jArray.length(); i < size; i++) {
                        locationJson = jArray.getJSONObject(i);
                        latLng = new LatLng(locationJson.getDouble("latitude"),locationJson.getDouble("longitude"));
                        date = RelativeTimeUtils.parseDate(DateUtils.normalizeTimestamp(locationJson.getString("timestamp")));
                        speed = (float) locationJson.getDouble("speed");
                        heading = locationJson.getInt("heading");
                        // Queued points only play once tryStartAnimation runs below.
                        markerAnimator.addPoint(new AnimationPoint(latLng, date,
                                speed, heading));
                    }
                }
            } catch (JSONException jsonException) {
                Logger.d("Last points parse exception: " + jsonException.getMessage(), "ANIMATION");
            }

            // Marker and view work is posted to the UI thread, and is skipped once the fragment no
            // longer has an activity.
            if(getActivity() != null) {
                getActivity().runOnUiThread(() -> {
                    if (markerAnimator != null) {
                        Logger.d("marker animator not null", "ANIMATION");
                        // A tracking vehicle starts, or keeps, the animation from its current
                        // heading and position. Otherwise the animation stops and the rows and
                        // marker snap to the vehicle's last known values.
                        if (vehicle.isTracking()) {
                            Logger.d("Start animation", "ANIMATION");
                            markerAnimator.tryStartAnimation(vehicle.getHeading(), 0,
                                    new LatLng(vehicle.getLatitude(), vehicle.getLongitude()));
                        } else {
                            markerAnimator.stopAnimation();
                            updateInfoRows(vehicle.getHeadingText(),
                                    vehicle.getHeadingDirection(), vehicle.getSpeedText(),
                                    vehicle.getElapsedTripTime(),
                                    new LatLng(vehicle.getLatitude(), vehicle.getLongitude()));
                        }
                    }
                });
            }
        }

        // Presence events carry nothing this screen uses.
        @Override
        public void presence(PubNub pubnub, PNPresenceEventResult pnPresenceEventResult) {

        }
    };
    private RequestListener<Vehicle> vehicleListener;
    private RequestListener<VehicleResponse> vehicleInfoListener;
    /**
     * Passes every location in a batched result to onLocationChanged, in order.
     */
    private LocationCallback locationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult locationResult) {
            for (Location location : locationResult.getLocations()) {
                onLocationChanged(location);
            }
        }
    };
    private FusedLocationProviderClient fusedLocationClient;
    /**
     * Static, so every instance shares it. It asks for high-accuracy fixes every 1750 ms, and
     * because the fastest interval is the same value, updates are not delivered more often than
     * that.
     */
    private static final LocationRequest locationRequest = LocationRequest.create()
            .setInterval(1750L)
            .setFastestInterval(1750L)
            .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

    /**
     * Takes the vehicle before buildApiClient runs, because buildApiClient only connects when
     * vehicle is non-null. The host must be a DriverActivity or the cast throws
     * ClassCastException.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        vehicle = ((DriverActivity) getActivity()).getVehicle();
        buildApiClient();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // A failure to initialize maps is only printed; setup carries on.
            MapsInitializer.initialize(context);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Created on attach, before any view exists, because onConnected, onLocationChanged and
        // onPause all use it.
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_driver_details, container, false);
        // Binding must come before initViews and before any use of the @BindView fields.
        ButterKnife.bind(this, view);
        lightFont = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Roboto-Light.ttf");
        regularFont = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Roboto-Regular.ttf");
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        vehicleId = prefs.getLong("vehicle_id", 0);
        spiceManager = ((DriverActivity) getActivity()).spiceManager;
        // Read from the activity again so that each new view starts from the activity's current
        // vehicle.
        vehicle = ((DriverActivity) getActivity()).getVehicle();

        // A null device type would make the later equals("obd") checks throw.
        dataSource = vehicle.getDeviceType();

        ((MainActivity)getActivity()).setTitleText(vehicle.getName());
        initViews(view);
        // The listeners must exist before the broadcast receiver, onResume or handleVehicleInfo
        // pass them to SpiceManager.
        createListeners();
        syncScrollViewSize();
        // The collapsed panel height, 45 dp converted to pixels, is the trip-info strip's full
        // height and the base for the slide shrink below.
        final float COLLAPSED_HEIGHT_DP = 45;
        float panelHeight = MapIconUtils.dpToPx(getActivity(), COLLAPSED_HEIGHT_DP);
        scrollView.setAlpha(0.9f);
        slidingUpPanellayout.addPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
            boolean slideStarted = false;

            // slideOffset runs from 0 when collapsed to 1 when expanded. Summary values fade in,
            // short dividers fade out and long dividers fade in.
            @Override
            public void onPanelSlide(View panel, float slideOffset) {
                tvDestinationToCar.setAlpha(slideOffset);
                tvFuel.setAlpha(slideOffset);
                tvDiagnostics.setAlpha(slideOffset);
                tvAlerts.setAlpha(slideOffset);

                // Short dividers use the complement: at offset 0.25 they sit at 0.75 alpha while
                // the long ones sit at 0.25.
                float remainingAlpha = 1 - slideOffset;
                applyShortLineAlpha(remainingAlpha);

                applyLongLineAlpha(slideOffset);

                // The strip shrinks to 60% at full expansion. At 3x density, 45 dp is 135 px
                // collapsed; offset 0.5 gives 135 × 0.8 = 108 px and offset 1 gives 81 px.
                llInfoTrip.getLayoutParams().height = (int) (panelHeight * (1 - slideOffset * 0.4));
                llInfoTrip.requestLayout();
                llInfoTrip.setAlpha(1 - slideOffset);
                // Opacity rises from 0.9 when collapsed to 1.0 when expanded.
                scrollView.setAlpha(0.9f + slideOffset * 0.1f);

                if (!slideStarted) {
                    slideStarted = true;
                }
            }

            @Override
            public void onPanelStateChanged(View panel, SlidingUpPanelLayout.PanelState previousState, SlidingUpPanelLayout.PanelState newState) {
                // Only collapsing changes anything; the other states are just logged.
                switch (newState) {
                    case COLLAPSED:
                        // On collapse the details scroll back to the top, and the satellite and
                        // traffic buttons are shown again.
                        scrollView.fullScroll(View.FOCUS_UP);
                        Log.i("SLIDING PANEL", "onPanelCollapsed");
                        ibSatellite.setVisibility(View.VISIBLE);
                        ibTraffic.setVisibility(View.VISIBLE);
                        break;
                    case EXPANDED:
                        Log.i("SLIDING PANEL", "Panel Expanded");
                        break;
                    case ANCHORED:
                        Log.i("SLIDING PANEL", "onPanelAnchored");
                        break;
                    case HIDDEN:
                        Log.i("SLIDING PANEL", "onPanelHidden");
                        break;
                    default:
                        break;
                }
            }
        });

        // The map is a child fragment placed in mapContainer. commitAllowingStateLoss lets the
        // transaction run even after state has been saved.
        CallbackMapFragment mapFragment = new CallbackMapFragment();
        getChildFragmentManager().beginTransaction().replace(R.id.mapContainer, mapFragment).commitAllowingStateLoss();
        // onMapReady runs later, so map is null until then.
        mapFragment.getMapAsync(this);
        // Moves the marker by linear interpolation between queued points.
        markerAnimator = new MarkerAnimator(new LatLngInterpolator.LinearLatLngInterpolator());
        // The publish and subscribe keys come from string resources; the auth key comes from the
        // vehicle.
        PNConfiguration pubnubConfiguration = new PNConfiguration()
                .setPublishKey(getString(R.string.pubnub_public_key))
                .setSubscribeKey(getString(R.string.pubnub_subscribe_key))
                .setAuthKey(vehicle.getSubscribeAuthKey());
        // Created here, but nothing is subscribed until onResume decides it should be.
        pubNub = new PubNub(pubnubConfiguration);
        statusReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A "com.obromex.updateVehicles" broadcast reloads the full vehicle, a status
                // broadcast reloads the vehicle info, and a connectivity change does nothing.
                switch(intent.getAction()) {
                    case "com.obromex.updateVehicles":
                        // Reloads only when the broadcast's "id" extra matches the shown vehicle;
                        // a missing extra reads as 0.
                        if(intent.getLongExtra("id", 0) == vehicle.getVehicleId()) {
                            spiceManager.execute(new VehicleRequest(vehicle.getVehicleId()), vehicleListener);
                        }
                        break;
                    case "com.obromex.updateVehicles.status":
                        spiceManager.execute(new EntityByIdRequest(vehicle.getVehicleId()),
                                vehicleInfoListener);
                        break;
                    case "android.net.conn.CONNECTIVITY_CHANGE":
                        break;
                }
            }
        };
        // Built here, but only registered in onResume.
        receiverFilter = new IntentFilter();
        receiverFilter.addAction("com.obromex.updateVehicles");
        receiverFilter.addAction("com.obromex.updateVehicles.status");
        receiverFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        return view;
    }

    /**
     * Sets the same alpha on every short divider.
     */
    private void applyShortLineAlpha(float remainingAlpha) {
        for (View shortLine : shortLines) {
            shortLine.setAlpha(remainingAlpha);
        }
    }

    /**
     * Sets the same alpha on every long divider.
     */
    private void applyLongLineAlpha(float alpha) {
        for (View longLine : longLines) {
            longLine.setAlpha(alpha);
        }
    }

    /**
     * Sets up the driving rows, the tinted map-button icons and the click handlers. It must run
     * after ButterKnife binding and after prefs is set, because it reads the "diagnostic"
     * preference.
     */
    private void initViews(View view) {
        FloatingActionButton btnShowPanel = (FloatingActionButton) view.findViewById(R.id.buttonFloat);
        View llGoToCar = view.findViewById(R.id.llGoToCar);
        View llDrivingAlert = view.findViewById(R.id.llDrivingAlert);

        // The array order matters: indices 1 and 2 are hidden together with the fuel and
        // vehicle-alert rows.
        shortLines = new View[]{
                view.findViewById(R.id.lineShort1),
                view.findViewById(R.id.lineShort2),
                view.findViewById(R.id.lineShort3)
        };

        longLines = new View[]{
                view.findViewById(R.id.lineLong1),
                view.findViewById(R.id.lineLong2),
                view.findViewById(R.id.lineLong3)
        };

        // Each holder takes a container id and a title string.
        headingRow = new DrivingInfoHolder(view, R.id.llDrivingInfoHeading,
                getString(R.string.heading));
        speedRow = new DrivingInfoHolder(view, R.id.llDrivingInfoSpeed, getString(R.string.speed));
        durationRow = new DrivingInfoHolder(view, R.id.lldrivingInfoDuration, getString(R.string.duration));

        // The unit shown under the speed row follows the app's unit setting.
        if (!UnitUtils.isMetricUnits()) {
            speedRow.setComment(getString(R.string.mph));
        } else {
            speedRow.setComment(getString(R.string.kmh));
        }
        durationRow.setComment(getString(R.string.hh_mm));
        // The driving rows stay hidden until updateUi finds the vehicle tracking or in trip with
        // data.
        llDrivingInfo.setVisibility(View.GONE);

        // Each icon is tinted with SRC_ATOP, so the blue colour replaces the icon's colour while
        // keeping its shape.
        satelliteIcon = ContextCompat.getDrawable(getActivity(), R.drawable.ic_satellite).mutate();
        satelliteIcon.setColorFilter(ContextCompat.getColor(getActivity(),
                R.color.blue),
                PorterDuff.Mode.SRC_ATOP);

        trafficIcon = ContextCompat.getDrawable(getActivity(), R.drawable.ic_traffic_light).mutate();
        trafficIcon.setColorFilter(ContextCompat.getColor(getActivity(),
                R.color.blue),
                PorterDuff.Mode.SRC_ATOP);
        ibSatellite.setOnClickListener(this);
        ibTraffic.setOnClickListener(this);
        ibZoomIn.setOnClickListener(this);
        ibZoomOut.setOnClickListener(this);

        btnShowPanel.setOnClickListener(this);
        llDrivingAlert.setOnClickListener(this);
        // The alert row only gets a click handler when the "diagnostic" preference is true.
        // updateUi and refreshPanelState later set its visibility by their own conditions.
        if (prefs.getBoolean("diagnostic", false)) {
            llVehicleAlert.setOnClickListener(this);
        } else {
            llVehicleAlert.setVisibility(View.GONE);
        }
        llGoToCar.setOnClickListener(this);
        llFuel.setOnClickListener(this);

        // Only the details header acts as the panel's drag handle.
        slidingUpPanellayout.setDragView(rlDetailsRoot);
        rlDetailsRoot.setClickable(false);

    }

    /**
     * Subscribes to the channel "vehicles-" followed by the vehicle's uuid; a uuid "abc" gives
     * "vehicles-abc". The listener is added before the subscription so that early messages and
     * statuses reach it.
     */
    private void subscribeToPubNub() {
        pubNub.addListener(pubNubListener);
        pubNub.subscribe().channels(Collections.singletonList("vehicles-" + vehicle.getUuid())).execute();
        Log.i("Driver Detail", "PUBNUB OVER");
    }

    private void createListeners() {
        // Both listeners are built once and reused for every refresh request.
        vehicleInfoListener = new RequestListener<VehicleResponse>() {
            @Override
            public void onRequestSuccess(VehicleResponse vehicleResponse) {
                handleVehicleInfo(vehicleResponse);
            }

            @Override
            public void onRequestFailure(SpiceException spiceException) {
                NetworkErrorHandler.handleSpiceException(spiceException, getActivity(), "");
            }

            public void handleVehicleInfo(final VehicleResponse response) {
                // Responses that arrive after the fragment is detached are dropped, because the
                // getActivity() casts below would fail.
                if (response != null && response.getVehicle() != null && isAdded()) {
                    vehicle = response.getVehicle();
                    // If this device's own vehicle has tracking disabled, the status is forced to
                    // "unplugged".
                    if (!DeviceUtils.isTrackingEnabled(getActivity()) && vehicleId == vehicle.getVehicleId()) {
                        vehicle.setDeviceStatus("unplugged");
                    }
                    ((DriverActivity) getActivity()).setCrashDataVehicle(vehicle);
                    // The if covers only the geocoding request. An empty address starts reverse
                    // geocoding, which schedules a second refresh once the address arrives.
                    if(TextUtils.isEmpty(vehicle.getAddress()))
                        spiceManager.execute(new LocationRequest3(vehicle.getPosition(), vehicle), new RequestListener<GeocodingResponse>() {
                            @Override
                            public void onRequestSuccess(GeocodingResponse geocoding) {
                                handleGeocoding(geocoding);
                            }

                            @Override
                            public void onRequestFailure(SpiceException spiceException) {
                                NetworkErrorHandler.handleSpiceException(spiceException, getActivity(), "");
                            }

                            // This path has no isAdded check, but scheduleRefresh does nothing
                            // when the view is gone.
                            public void handleGeocoding(GeocodingResponse geocoding){
                                vehicle.setAddress(geocoding.getFullAddress());
                                scheduleRefresh();
                            }
                        });
                    // Runs whether or not geocoding started, so the UI first shows the current
                    // data, such as "Unknown location", and updates again when an address comes
                    // in.
                    scheduleRefresh();
                }
            }

        };

        // A failed reload is ignored and the current vehicle stays on screen.
        vehicleListener = new RequestListener<Vehicle>() {
            @Override
            public void onRequestSuccess(Vehicle vehicleResponse) {
                handleVehicle(vehicleResponse);
            }

            public void handleVehicle(final Vehicle vehicleResponse) {
                if (vehicleResponse != null && isAdded()) {
                    vehicle = vehicleResponse;
                    ((DriverActivity) getActivity()).setCrashDataVehicle(vehicle);
                    // An "active" or "parked_with_alert" status stops live animation. A null
                    // device status would throw here.
                    if (vehicle.getDeviceStatus().equals("active") || vehicle.getDeviceStatus().equals("parked_with_alert")) {
                        markerAnimator.stopAnimation();
                    }
                    // Snaps an existing marker to the reported position; if no marker exists yet,
                    // placeMarker creates one later from updateUi.
                    if (carMarker != null) {
                        carMarker.setPosition(new LatLng(vehicle.getLatitude(), vehicle.getLongitude()));
                    }
                    scheduleRefresh();
                }
            }

            @Override
            public void onRequestFailure(SpiceException spiceException) {
                //do nothing
            }
        };
    }

    /**
     * Posts updateUi to the view 200 ms later. Each call posts its own run, and nothing is posted
     * once the view is gone.
     */
    private void scheduleRefresh() {
        if(null == getView()) return;
        getView().postDelayed(() -> updateUi(), 200);
    }

    /**
     * The map is only set up when both location permissions are held. Otherwise DriverActivity
     * requests them with request code 102, and only the marker click listener is set.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        if (map != null) {
            map.setOnMarkerClickListener(this);
            if (PermissionUtils.hasPermissions(UBIApplication.getAppContext(), "android.permission.ACCESS_FINE_LOCATION",
                    "android.permission.ACCESS_COARSE_LOCATION")) {
                // The built-in location layer and controls are off, because the fragment provides
                // its own zoom, satellite and traffic buttons.
                map.setMyLocationEnabled(false);
                map.getUiSettings().setMyLocationButtonEnabled(false);
                map.getUiSettings().setMapToolbarEnabled(false);
                map.getUiSettings().setZoomControlsEnabled(false);
                // A 40 dp top padding keeps the map's centre and controls clear of the overlay at
                // the top.
                googleMap.setPadding(0, MapIconUtils.dpToPx(getActivity(), 40),0,0);
                if (vehicle != null) {
                    moveCameraTo(vehicle.getLatitude(), vehicle.getLongitude());
                }
                // Drops any marker reference so that the next placeMarker adds a marker to this
                // map.
                carMarker = null;
            } else {
                PermissionUtils.requestPermissions(((DriverActivity)getActivity()), 102,
                        new String[]{"android.permission.ACCESS_FINE_LOCATION",
                        "android.permission.ACCESS_COARSE_LOCATION"});
            }
        }
    }

    /**
     * Redraws the whole screen from the vehicle field. Calling buildApiClient first reconnects the
     * location client after onPause disconnected it, or after vehicle was null at onCreate.
     */
    private void updateUi() {
        buildApiClient();
        // Stops when there is no vehicle or the fragment is detached, because the steps below use
        // getActivity() and resources.
        if (vehicle == null || !isAdded()) return;

        vehicleStatus = vehicle.getDeviceStatus();

        // For this device's own non-OBD vehicle with tracking disabled, the tracking-off string
        // replaces the status, and the marker icon is built from that text.
        if (!dataSource.equals("obd")
                && !DeviceUtils.isTrackingEnabled(getActivity())
                && vehicle.getVehicleId() == vehicleId) {
            vehicleStatus = getString(R.string.tracking_off);
        }

        // The host must be a DriverActivity. The trip tint, diagnostics tab and preferences are
        // refreshed on every redraw.
        DriverActivity activity = (DriverActivity) getActivity();
        activity.updateTripTint(vehicle.isTracking());
        activity.updateDiagnosticsTab(vehicle);
        activity.initPreferences();
        // The marker is drawn before any early return, so it updates in both modes.
        loadMarkerIcon(vehicleStatus, vehicle.getPhoto(), new LatLng(vehicle.getLatitude(), vehicle.getLongitude()));

        // There are two modes. A tracking or in-trip vehicle gets the map with driving rows and a
        // hidden panel; any other vehicle gets the summary panel.
        if (vehicle.isTracking() || vehicleStatus.equalsIgnoreCase("in_trip")) {
            ibZoomIn.setVisibility(View.VISIBLE);
            ibZoomOut.setVisibility(View.VISIBLE);

            ivKeepDriving.setVisibility(View.GONE);
            ibSatellite.setVisibility(View.VISIBLE);
            ibTraffic.setVisibility(View.VISIBLE);
            mapContainer.setVisibility(View.VISIBLE);
            slidingUpPanellayout.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);

            // While the device waits for data, the driving rows are replaced by a banner with the
            // last update time and the waiting text.
            if (vehicle.getDeviceStatus().equalsIgnoreCase("waiting_for_data")) {
                llDrivingInfo.setVisibility(View.GONE);
                mapContainer.setMoveCamera(true);

                noSatellitesLayout.setVisibility(View.VISIBLE);
                noSatellitesLabel.setText(DateUtils.formatTimeInZone(vehicle.getUpdatedAt(),
                        vehicle.getTimeZone()) + " " + getString(R.string.VehicleStatus_waiting_for_data));
            } else {
                mapContainer.setMoveCamera(false);
                llDrivingInfo.setVisibility(View.VISIBLE);
                noSatellitesLayout.setVisibility(View.GONE);
            }
        } else {
            llDrivingInfo.setVisibility(View.GONE);
            ibZoomIn.setVisibility(View.GONE);
            ibZoomOut.setVisibility(View.GONE);
            noSatellitesLayout.setVisibility(View.GONE);
            // Installed vehicles, and those not yet installed, have no trips to show. They get the
            // "waiting_first_trip_bg" image instead of the map and panel, and the method returns
            // before the summary rows.
            if (vehicle.getDeviceStatus().equals("installed")
                    || vehicle.getDeviceStatus().equals("not_installed")) {
                ivKeepDriving.setVisibility(View.VISIBLE);

                // The image is cached in memory and on disk, so repeated redraws do not download
                // it again.
                DisplayImageOptions options = new DisplayImageOptions.Builder()
                        .cacheInMemory(true)
                        .cacheOnDisk(true)
                        .build();

                ImageLoader.getInstance().displayImage(
                        prefs.getString("waiting_first_trip_bg", ""),
                        ivNoTrips, options);

                ibSatellite.setVisibility(View.GONE);
                ibTraffic.setVisibility(View.GONE);
                mapContainer.setVisibility(View.GONE);
                slidingUpPanellayout.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
                return;
            }

            ivKeepDriving.setVisibility(View.GONE);
            ibSatellite.setVisibility(View.VISIBLE);
            ibTraffic.setVisibility(View.VISIBLE);
            mapContainer.setVisibility(View.VISIBLE);
            mapContainer.setMoveCamera(true);
            slidingUpPanellayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);


            // Diagnostics are shown and requested only when the engine icon is not hidden and the
            // activity's sendBackgroundBroadcast() returns true. Otherwise the row and its
            // dividers are hidden.
            if (!vehicle.isHideEngineIcon() && ((DriverActivity) getActivity()).sendBackgroundBroadcast()) {
                llVehicleAlert.setVisibility(View.VISIBLE);
                spiceManager.execute(new EventsRequest(vehicle.getVehicleId()), new RequestListener<VehicleDiagnosticsResponse>() {
                    @Override
                    public void onRequestSuccess(VehicleDiagnosticsResponse diagnosticsResponse) {
                        handleDiagnostics(diagnosticsResponse);
                    }

                    @Override
                    public void onRequestFailure(SpiceException spiceException) {
                        NetworkErrorHandler.handleSpiceException(spiceException, getActivity(), "");
                    }

                    public void handleDiagnostics(final VehicleDiagnosticsResponse diagnosticsResponse) {
                        // With no error message, a computed value of 0 or less shows the green
                        // engine and anything above 0 shows red; the number shown is the same
                        // value. With an error message, it is shown as a toast and the row falls
                        // back to green with 0.
                        if (TextUtils.isEmpty(diagnosticsResponse.getModel().getErrorMessage())) {
                            if (AppUtils.computeDiagnosticsValue(diagnosticsResponse, vehicle.getCarMileage()) <= 0) {
                                ivDiagnostics.setImageResource(R.drawable.ic_engine_green);
                            } else {
                                ivDiagnostics.setImageResource(R.drawable.ic_engine_red);
                            }
                            tvDiagnostics.setText(Integer.toString(AppUtils.computeDiagnosticsValue(diagnosticsResponse, vehicle.getCarMileage())));
                        } else {
                            Toast.makeText(getActivity(), diagnosticsResponse.getModel().getErrorMessage(), Toast.LENGTH_LONG).show();
                            ivDiagnostics.setImageResource(R.drawable.ic_engine_green);
                            tvDiagnostics.setText(Integer.toString(0));
                        }
                    }
                });
            } else {
                llVehicleAlert.setVisibility(View.GONE);
                shortLines[2].setVisibility(View.GONE);
                longLines[2].setVisibility(View.GONE);
            }

            // Zero alerts shows the green background; any other count shows red.
            if (vehicle.getAlerts() == 0) {
                ivAlerts.setImageResource(R.drawable.bg_green_alert);
            } else {
                ivAlerts.setImageResource(R.drawable.ic_red_alerts);
            }
            tvAlerts.setText(Integer.toString(vehicle.getAlerts()));

            // Refreshes both status lines and their times.
            updateDateAndStatus();

            // An empty address and the literal "Unknown location" both display "Unknown location".
            // getAddress() must not be null here.
            if(!vehicle.getAddress().equals("") && !vehicle.getAddress().equals("Unknown location")) {
                tvLocation.setText(vehicle.getAddress());
            } else {
                tvLocation.setText("Unknown location");
            }

            // A level of 0 or more together with a location date fills the gauge and shows the
            // percentage. For example, 7.5 becomes the fraction 0.075, shown in red because it is
            // under 10, while 55 shows green and fills the gauge to 55%.
            if (vehicle.getCarFuelLevel() >= 0 && !TextUtils.isEmpty(vehicle.getLocationDate())) {
                setFuelLevel((int) vehicle.getCarFuelLevel());
                // getPercentFormat expects a fraction, so the level is divided by 100 first.
                String liters = UnitUtils.getPercentFormat()
                        .format(vehicle.getCarFuelLevel() / 100);
                tvFuel.setText(liters);
                if(vehicle.getCarFuelLevel() <10) {
                    tvFuel.setTextColor(ContextCompat.getColor(getActivity(), R.color.red));
                } else {
                    tvFuel.setTextColor(ContextCompat.getColor(getActivity(), R.color.score_green_dark));
                }
            } else if(!TextUtils.isEmpty(vehicle.getCarFuelStatus())) {
                tvFuel.setText("");
            } else {
                // With neither a usable level nor a fuel status, the fuel row and its dividers are
                // hidden. The fuel-status-only case above keeps the row but leaves its value
                // empty.
                llFuel.setVisibility(View.GONE);
                shortLines[1].setVisibility(View.GONE);
                longLines[1].setVisibility(View.GONE);
            }
        }
    }

    /**
     * Writes heading, direction, speed and duration. The marker moves only when a position is
     * given; animation steps pass null because the animator already moves the marker.
     */
    private void updateInfoRows(String heading, String direction,
                                String speed, String time, LatLng position) {
        headingRow.setValue(heading);
        headingRow.setComment(direction);
        speedRow.setValue(speed);
        durationRow.setValue(time);

        if (carMarker != null && position != null) {
            carMarker.setPosition(position);
        }
    }

    /**
     * Converts meters to miles or kilometers by the unit setting and rounds to two places. For
     * example, 1609.344 m gives 1.00 miles and 2500 m gives 2.50 km. The number is drawn at full
     * size and the unit at 0.6 size.
     */
    private void setDistanceToCar(float distanceInMeters) {
        if (isAdded()) {
            if (!UnitUtils.isMetricUnits()) {
                float miles = distanceInMeters * 0.0006213712f;
                tvDestinationToCar.setText(UbiTextUtils.buildStyledTextWithSizes(new String[]{
                                        UbiTextUtils.formatRoundedFloat(miles, 2), "miles"},
                        new Typeface[]{regularFont, lightFont},
                        new float[]{1f, 0.6f}, true));
            } else {
                tvDestinationToCar.setText(UbiTextUtils.buildStyledTextWithSizes(new String[]{
                                        UbiTextUtils.formatRoundedFloat(distanceInMeters * 0.001f, 2), "km"},
                        new Typeface[]{regularFont, lightFont},
                        new float[]{1f, 0.6f}, true));
            }
        }
    }

    /**
     * Styles a fixed label such as "N/A" followed by the current unit word, matching the numeric
     * distance layout.
     */
    private void setDistanceLabel(String distanceLabel) {
        if (isAdded()) {
            String unitsLabel = UnitUtils.isMetricUnits() ? "km" : "miles";
            tvDestinationToCar.setText(UbiTextUtils.buildStyledTextWithSizes(new String[]{
                                    distanceLabel, unitsLabel},
                    new Typeface[]{regularFont, lightFont},
                    new float[]{1f, 0.6f}, true));
        }
    }

    /**
     * Waits for a layout pass so that ivFuel has its measured size, then sizes the overlay to the
     * level's share of that height.
     */
    private void setFuelLevel(final int level) {
        ivFuel.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                ViewGroup.LayoutParams params = flFuelLevelDisplay.getLayoutParams();
                params.width = ivFuel.getWidth();
                // Integer arithmetic: a 200 px gauge at level 37 gives 7400 / 100 = 74 px, with
                // the remainder dropped.
                params.height = ivFuel.getHeight() * level / 100;
                flFuelLevelDisplay.setLayoutParams(params);
                // Each call adds its own one-shot listener, which removes itself after the first
                // layout.
                ivFuel.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
    }

    /**
     * Builds the "day + time (zone)" text for both status lines in the vehicle's time zone and in
     * the preferred language.
     */
    private void updateDateAndStatus() {
        String dateAsString;
        TimeZone timeZone = TimeZone.getTimeZone(vehicle.getTimeZone());
        SimpleDateFormat dateFormat;
        SimpleDateFormat timeFormat;
        // The locale comes from "preferred_language", defaulting to "en".
        try {
            dateFormat = new SimpleDateFormat(DateUtils.DATE_PATTERN, Locale.forLanguageTag(
                    prefs.getString("preferred_language", "en")));
            timeFormat = new SimpleDateFormat(DateUtils.TIME_PATTERN, Locale.forLanguageTag(
                    prefs.getString("preferred_language", "en")));
        } catch (NoSuchMethodError error) {
            // Falls back to US formats when Locale.forLanguageTag is not available on the running
            // platform.
            dateFormat = new SimpleDateFormat(DateUtils.DATE_PATTERN, Locale.US);
            timeFormat = new SimpleDateFormat(DateUtils.TIME_PATTERN, Locale.US);
        }
        dateFormat.setTimeZone(timeZone);
        timeFormat.setTimeZone(timeZone);
        Date lastDate;
        // A non-active status with a status-change time uses that time; in every other case the
        // time comes from getUpdatedAt().
        String status = vehicle.getDeviceStatus();
        if (!TextUtils.isEmpty(vehicle.getStatusChanged()) && !status.equals("active")) {
            lastDate = RelativeTimeUtils.parseDate(vehicle.getStatusChanged());
        } else if (!TextUtils.isEmpty(vehicle.getUpdatedAt()) &&
                status.equals("active")) {
            lastDate = RelativeTimeUtils.parseDate(vehicle.getUpdatedAt());
        } else {
            lastDate = RelativeTimeUtils.parseDate(vehicle.getUpdatedAt());
        }

        // RelativeTimeUtils chooses the day text, such as the today or yesterday wording or a date
        // in dateFormat, and the time and zone abbreviation are appended after it.
        dateAsString = RelativeTimeUtils.getRelativeDay(lastDate, timeZone, dateFormat,
                getString(R.string.today_at),
                getString(R.string.yesterday_at),
                "",
                getActivity());

        dateAsString += " " + timeFormat.format(lastDate) + " (" + vehicle.getTimeZoneAbbr() + ")";

        // The colour comes from the raw device status, not from vehicleStatus, so the tracking-off
        // override does not change it.
        int color = statusColor(status);

        tvDateTime.setText(dateAsString);
        tvStatus.setTextColor(color);

        tvDateTime1.setText(dateAsString);
        tvStatus1.setTextColor(color);

        // An empty status leaves the previous status text in place; otherwise both labels get the
        // same text followed by a colon.
        if (!TextUtils.isEmpty(status)) {
            dateAsString = getString(UbiTextUtils.getVehicleStatusText(vehicle));
            tvStatus.setText(dateAsString +":");
            tvStatus1.setText(dateAsString +":");
        }

        vehicle.getDeviceType().equals("obd");
        // The heartbeat layout is hidden on every call.
        heartBeatLayout.setVisibility(View.GONE);
    }

    /**
     * Maps a device status to its colour resource and resolves it against the current activity.
     */
    private int statusColor(String status){
        return ContextCompat.getColor(getActivity(), MapIconUtils.getStatusColorRes(status));
    }

    /**
     * Loads the vehicle's photo and turns it into the marker icon. The marker is placed or updated
     * once loading ends.
     */
    private void loadMarkerIcon(final String status, final String avatarUrl, final LatLng position) {
        // No marker is drawn when either coordinate is exactly 0. For example, (0, 12.5) is
        // skipped as well as (0, 0).
        if (position.latitude == 0 || position.longitude == 0) return;

        // A failed load places a default status icon right away, a completed load is decorated in
        // a background task, and a cancelled load does nothing.
        ImageLoader.getInstance().loadImage(avatarUrl, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String s, View view) {
            }

            @Override
            public void onLoadingCancelled(String s, View view) {
            }

            // A null bitmap asks MapIconUtils for its status-only icon.
            @Override
            public void onLoadingFailed(String s, View view, FailReason failReason) {
                placeMarker(BitmapDescriptorFactory.fromBitmap(
                        MapIconUtils.createMarkerBitmap(null, status)), position);
            }

            // The bitmap is decorated off the UI thread; placeMarker runs in onPostExecute.
            @Override
            public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                new MarkerIconTask(status, position).execute(bitmap);
            }
        });
    }

    /**
     * Does nothing until the map exists. Otherwise it adds the marker once, or updates its icon
     * and position, then hands the marker and map to the animator again.
     */
    private void placeMarker(BitmapDescriptor icon, LatLng position) {
        if (map != null) {
            if (carMarker == null) {
                carMarker = map.addMarker(new MarkerOptions()
                        .position(position).icon(icon));
            } else {
                carMarker.setIcon(icon);
                carMarker.setPosition(position);
            }
            // Rebinding on every call keeps the animator on the current marker after onPause has
            // removed the old one.
            markerAnimator.setMarker(carMarker);
            markerAnimator.setMap(map);
            markerAnimator.setFollowCamera(true);
            markerAnimator.setStepListener(this);
            // The animator takes the camera's current zoom, so its camera following keeps the zoom
            // the user chose.
            markerAnimator.setZoomLevel(map.getCameraPosition().zoom);
        }
    }

    /**
     * Stores each animated speed and heading on the vehicle and refreshes the rows. It passes no
     * position because the animator already moves the marker.
     */
    @Override
    public void onAnimationStep(float speed, int heading, Date updateTime) {
        vehicle.setSpeed(speed);
        vehicle.setHeading(heading);
        updateInfoRows(vehicle.getHeadingText(), vehicle.getHeadingDirection(),
                vehicle.getSpeedText(), vehicle.getElapsedTripTime(), null);
    }

    /**
     * A lighter redraw run in onResume from the cached vehicle before fresh data arrives. Unlike
     * updateUi, it also shows the alert dividers again when the alert row is visible.
     */
    private void refreshPanelState() {
        if (vehicle != null) {
            // Non-tracking vehicles get the panel rows; tracking vehicles get zoom buttons, a
            // hidden panel and the driving values.
            if (!vehicle.isTracking()) {
                if (vehicle.getDeviceStatus().equals("installed")
                        || vehicle.getDeviceStatus().equals("not_installed")) {
                    ivKeepDriving.setVisibility(View.VISIBLE);
                    ibSatellite.setVisibility(View.GONE);
                    ibTraffic.setVisibility(View.GONE);
                    mapContainer.setVisibility(View.GONE);
                    slidingUpPanellayout.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
                    return;
                }

                // Uses the same condition as updateUi for showing the vehicle-alert row.
                if (!vehicle.isHideEngineIcon() && ((DriverActivity) getActivity()).sendBackgroundBroadcast()) {
                    llVehicleAlert.setVisibility(View.VISIBLE);
                    shortLines[2].setVisibility(View.VISIBLE);
                    longLines[2].setVisibility(View.VISIBLE);
                } else {
                    llVehicleAlert.setVisibility(View.GONE);
                    shortLines[2].setVisibility(View.GONE);
                    longLines[2].setVisibility(View.GONE);
                }

                // Hides the fuel row only when there is neither a usable level nor a fuel status;
                // this method never shows it again.
                if ((vehicle.getCarFuelLevel() < 0 || TextUtils.isEmpty(vehicle.getLocationDate())) && TextUtils.isEmpty(vehicle.getCarFuelStatus())) {
                    llFuel.setVisibility(View.GONE);
                    shortLines[1].setVisibility(View.GONE);
                    longLines[1].setVisibility(View.GONE);
                }

                // Status and time are refreshed only in the non-tracking branch.
                updateDateAndStatus();
            } else {
                // The tracking branch does not redraw the marker; that happens in updateUi and in
                // animation.
                ibZoomIn.setVisibility(View.VISIBLE);
                ibZoomOut.setVisibility(View.VISIBLE);
                slidingUpPanellayout.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
                updateInfoRows(vehicle.getHeadingText(),
                        vehicle.getHeadingDirection(), vehicle.getSpeedText(), vehicle.getElapsedTripTime(), null);
            }
        }
    }

    /**
     * True only for the stored vehicle id, while that vehicle is tracking and its device is not
     * OBD. vehicle must be non-null.
     */
    private boolean isTrackingCurrentVehicle() {
        return vehicleId == vehicle.getVehicleId() &&
                vehicle.isTracking() &&
                !dataSource.equals("obd");
    }

    /**
     * Jumps, without animation, to the point at zoom level 14.
     */
    private void moveCameraTo(double lat, double lng) {
        if (map != null) {
            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(
                    new LatLng(lat, lng), 14.0f);
            map.moveCamera(cameraUpdate);
        }
    }

    /**
     * Builds the client once and connects whenever it is disconnected and a vehicle is known.
     * Because updateUi calls it, the client reconnects after each onPause.
     */
    private void buildApiClient() {
        if (apiClient == null) {
            apiClient = new GoogleApiClient.Builder(getActivity())
                    .addApi(LocationServices.API)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .build();
        }

        if (!apiClient.isConnected() && vehicle != null) {
            apiClient.connect();
        }
    }

    /**
     * Used only for this device's own tracked vehicle. Once that stops being true, location
     * updates are removed and the client disconnects until the next reconnect.
     */
    public void onLocationChanged(Location location) {
        if (getActivity() == null)
            return;

        // When this device is the vehicle's tracker, the fix overwrites the vehicle's heading,
        // speed and position.
        if (isTrackingCurrentVehicle()) {
            vehicle.setHeading((int) location.getBearing());
            // Speed in meters per second times 3.6 gives km/h; for example, 10 m/s becomes 36.
            vehicle.setSpeed(location.getSpeed() * 3.6f);
            vehicle.setLatitude(location.getLatitude());
            vehicle.setLongitude(location.getLongitude());
            Date updateTime = new Date();
            // The point's time is the fix time, not the time it arrived.
            updateTime.setTime(location.getTime());
            // Only non-OBD data sources animate from phone locations.
            if (markerAnimator != null && !TextUtils.isEmpty(dataSource) &&
                    !dataSource.equals("obd")) {
                if (vehicle.isTracking()) {
                    Logger.d("Start animation", "ANIMATION");
                    markerAnimator.tryStartAnimation(vehicle.getHeading(), 0,
                            new LatLng(vehicle.getLatitude(), vehicle.getLongitude()));
                    markerAnimator.addPoint(new AnimationPoint(new LatLng(vehicle.getLatitude(), vehicle.getLongitude()),
                            updateTime,
                            location.getSpeed() * 3.6f, (int) location.getBearing()));
                } else {
                    Logger.d("animation should be stopped here", "ANIMATION");
                    markerAnimator.stopAnimation();
                }
            }
        } else if (apiClient != null) {
            // Updates are removed only while connected, then the client disconnects. The next
            // buildApiClient reconnects it, and onConnected decides again.
            if (apiClient.isConnected()) {
                fusedLocationClient.removeLocationUpdates(locationCallback);
            }
            apiClient.disconnect();
        } else {
            // Reached only when onLocationChanged runs with no client.
            Logger.d("mGoogleApiClient is null, but location updates is enabled", "MGO WARNING");
        }
    }

    /**
     * Decorates the avatar into a marker icon on a background thread, then places the marker on
     * the UI thread.
     */
    private class MarkerIconTask extends AsyncTask<Bitmap, Void, Bitmap> {

        final String status;
        final LatLng position;

        MarkerIconTask(String status, LatLng position) {
            this.status = status;
            this.position = position;
        }

        /**
         * A signed-in driver who is in a trip always gets the "in_trip" icon; everyone else gets
         * the icon for the given status.
         */
        protected Bitmap decorateIcon(Bitmap... params) {
            // Reads "role" and "inTripNow" on the background thread at the time the task runs.
            if (prefs.getString("role", "")
                    .equals("driver") &&
                    prefs.getBoolean("inTripNow", false)) {
                return MapIconUtils.createMarkerBitmap(params[0], "in_trip");
            } else {
                return MapIconUtils.createMarkerBitmap(params[0], status);
            }
        }

        /**
         * A null result gets the status-only icon before it is turned into a descriptor.
         */
        protected void onIconDecorated(Bitmap result) {
            if (result == null) {
                result = MapIconUtils.createMarkerBitmap(result, status);
            }

            BitmapDescriptor icon = BitmapDescriptorFactory.fromBitmap(result);
            placeMarker(icon, position);
            super.onPostExecute(result);
        }

        /**
         * Runs on the AsyncTask worker thread.
         */
        @Override
        protected Bitmap doInBackground(Bitmap... params) {
            return decorateIcon(params);
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            onIconDecorated(result);
        }
    }

    /**
     * Starts the shared high-accuracy request only when both location permissions are held.
     * Without them, nothing is requested and no error is raised.
     */
    private void requestLocationUpdates() {
        if (PermissionUtils.hasPermissions(UBIApplication.getAppContext(), "android.permission.ACCESS_FINE_LOCATION",
                "android.permission.ACCESS_COARSE_LOCATION")) {
            // A null Looper delivers callbacks on the calling thread's looper.
            fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, null);
        }
    }

    /**
     * After a layout of the details root, the scroll view's layout params are fixed to its
     * measured width and height.
     */
    private void syncScrollViewSize() {
        rlDetailsRoot.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // The width and height stay at the values first measured.
                        ViewGroup.LayoutParams params = scrollView.getLayoutParams();
                        params.width = scrollView.getWidth();
                        params.height = scrollView.getHeight();
                        scrollView.setLayoutParams(params);
                        Log.i("HEIGHT", "" + params.height);
                        ivFuel.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                });
    }

    /**
     * Starts fused updates only for this device's own tracked vehicle. Separately, the device's
     * last location gives the straight-line distance to the car.
     */
    @Override
    public void onConnected(Bundle bundle) {
        if (isTrackingCurrentVehicle()) {
            requestLocationUpdates();
        }

        if (vehicle != null && PermissionUtils.hasPermissions(UBIApplication.getAppContext(), "android.permission.ACCESS_FINE_LOCATION",
                "android.permission.ACCESS_COARSE_LOCATION")) {
            // The callback reads vehicle when it runs, so it uses whatever vehicle is current at
            // that time.
            fusedLocationClient.getLastLocation().addOnSuccessListener(location-> {
                float[] results = new float[1];
                // With no device location, or a vehicle without a location date, the distance
                // reads "N/A". Otherwise results[0] holds the distance in meters.
                if (vehicle.hasLocationDate() && location != null) {
                    Location.distanceBetween(location.getLatitude(),
                            location.getLongitude(), vehicle.getLatitude(), vehicle.getLongitude(), results);
                    setDistanceToCar(results[0]);
                } else {
                    setDistanceLabel("N/A");
                }
            });
        }
    }

    /**
     * Suspension needs no action; buildApiClient reconnects on the next updateUi.
     */
    @Override
    public void onConnectionSuspended(int i) {
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
    }

    /**
     * Runs in this order: register the receiver, redraw from the cached vehicle, request fresh
     * vehicle info, subscribe to PubNub where needed, then schedule a full redraw.
     */
    @Override
    public void onResume() {
        // Pairs with the unregister in onPause.
        if (getActivity() != null) {
            getActivity().registerReceiver(statusReceiver, receiverFilter);
        }
        // Draws the cached vehicle straight away so the screen matches its state before the
        // network answers.
        refreshPanelState();
        // The vehicle-info response replaces vehicle and schedules its own refresh.
        spiceManager.execute(new EntityByIdRequest(vehicle.getVehicleId()), vehicleInfoListener);
        // PubNub feeds the animation when this device is not the vehicle's own tracker, or when
        // the data comes from an OBD device.
        if (vehicleId != vehicle.getVehicleId() || dataSource.equals("obd")) {
            subscribeToPubNub();
        }

        // A redraw is scheduled even before the request returns, so the marker and panel appear
        // from cached data.
        scheduleRefresh();
        AnalyticsTracker.trackScreenView(getActivity(), "Driver Details Screen");

        super.onResume();
    }

    /**
     * Undoes what onResume and the map set up. The marker is removed so that placeMarker adds a
     * new one after resuming.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (getActivity() != null) {
            getActivity().unregisterReceiver(statusReceiver);
        }

        // Unsubscribing here stops messages from queueing points while the screen is hidden.
        if (pubNub != null) {
            pubNub.removeListener(pubNubListener);
            pubNub.unsubscribeAll();
        }
        if (markerAnimator != null) {
            markerAnimator.stopAnimation();
        }
        // Nulling the reference lets the next placeMarker add a fresh marker instead of updating a
        // removed one.
        if (carMarker != null) {
            carMarker.remove();
            carMarker = null;
        }
        // Removes the updates even if the client is still connected, so no fixes arrive while
        // paused.
        if (fusedLocationClient != null) {
            fusedLocationClient.removeLocationUpdates(locationCallback);
        }
        if (apiClient != null) {
            apiClient.disconnect();
        }
    }

    /**
     * Repeats the PubNub teardown in case the fragment stops without passing through the onPause
     * code.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (pubNub != null) {
            pubNub.removeListener(pubNubListener);
            pubNub.unsubscribeAll();
        }
    }

    /**
     * Routes every registered click by view id; each branch except zoom logs an analytics event.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.buttonFloat:
                AnalyticsTracker.trackEvent(getActivity(),"Show details button click");
                // An expanded or hidden panel collapses; a collapsed or anchored panel expands.
                if (slidingUpPanellayout.getPanelState() != SlidingUpPanelLayout.PanelState.COLLAPSED
                        && slidingUpPanellayout.getPanelState() != SlidingUpPanelLayout.PanelState.ANCHORED) {
                    slidingUpPanellayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);

                } else {
                    slidingUpPanellayout.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
                }

                break;
            case R.id.llGoToCar:
                AnalyticsTracker.trackEvent(getActivity(),"Walk to Car button click");

                // Opens walking navigation to the car's coordinates in the Google Maps app. If
                // that app cannot handle the intent, FindMyCarActivity opens with the vehicle id
                // under "_id".
                Uri gmmIntentUri = Uri.parse("google.navigation:q=" + vehicle.getLatitude() + "," + vehicle.getLongitude() + "&mode=w");
                Intent intent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                intent.setPackage("com.google.android.apps.maps");
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException error) {
                    // Reached only when startActivity throws ActivityNotFoundException.
                    intent = new Intent(getActivity(), FindMyCarActivity.class);
                    intent.putExtra("_id" , vehicle.getVehicleId());
                    startActivity(intent);
                }
                break;
            case R.id.llFuel:
                AnalyticsTracker.trackEvent(getActivity(),"Fuel button click");

                // Shows the same condition as the fuel display: a level with a location date shows
                // a hint, and otherwise the fuel status text appears when present.
                if (vehicle.getCarFuelLevel() >= 0 && !TextUtils.isEmpty(vehicle.getLocationDate())) {
                    Toast.makeText(getActivity(), getString(R.string.last_known_fuel_percentage),
                            Toast.LENGTH_SHORT).show();
                } else if(!TextUtils.isEmpty(vehicle.getCarFuelStatus())) {
                    Toast.makeText(getActivity(), vehicle.getCarFuelStatus(),
                            Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.llDrivingAlert:
                AnalyticsTracker.trackEvent(getActivity(),"Driving Alerts button click");

                // Owner and dispatch roles open AlertsActivity with the vehicle id and time zone.
                // Other roles go through requestStoragePermission when sendBackgroundBroadcast()
                // returns true, passing 4 or 3 depending on the "scoring" preference and
                // buildMenuItems().
                if(prefs.getString("role", "").equals("owner")
                        || prefs.getString("role", "").equals("dispatch")) {
                    Intent alertActivity = new Intent(getActivity(), AlertsActivity.class);
                    alertActivity.putExtra("_id", vehicle.getVehicleId());
                    alertActivity.putExtra("time_zone_offset", vehicle.getTimeZone());
                    startActivity(alertActivity);

                } else if (getActivity() != null && ((DriverActivity)getActivity()).sendBackgroundBroadcast()) {
                    ((DriverActivity)getActivity()).requestStoragePermission(prefs.getBoolean("scoring", false)
                            && ((DriverActivity)getActivity()).buildMenuItems() ? 4 : 3);

                }
                break;
            case R.id.llVehicleAlert:
                // Passes 3 or 2 to requestStoragePermission by the same scoring and menu check as
                // the driving-alert branch.
                if(getActivity() != null &&  ((DriverActivity) getActivity()).sendBackgroundBroadcast()) {
                    ((DriverActivity)getActivity()).requestStoragePermission(prefs.getBoolean("scoring", false)
                            && ((DriverActivity) getActivity()).buildMenuItems() ? 3 : 2);
                }

                AnalyticsTracker.trackEvent(getActivity(),"Vehicle Alerts button click");
                break;
            case R.id.ibSatellite:
                AnalyticsTracker.trackEvent(getActivity(),"Satellite button click");
                if (map != null) {
                    // Map types 1 and 2 are GoogleMap's normal and satellite types; the tinted
                    // icon marks satellite view as on.
                    if (map.getMapType() == 1) {
                        map.setMapType(2);
                        ibSatellite.setImageDrawable(satelliteIcon);
                    } else {
                        map.setMapType(1);
                        ibSatellite.setImageResource(R.drawable.ic_satellite);
                    }
                }
                break;
            case R.id.ibTraffic:
                AnalyticsTracker.trackEvent(getActivity(),"Traffic button click");
                if (map != null) {
                    // Toggles the traffic layer; the tinted icon marks traffic as on.
                    if (map.isTrafficEnabled()) {
                        map.setTrafficEnabled(false);
                        ibTraffic.setImageResource(R.drawable.ic_traffic_light);
                    } else {
                        map.setTrafficEnabled(true);
                        ibTraffic.setImageDrawable(trafficIcon);
                    }
                }
                break;
            case R.id.ibZoomIn:
                if (map != null) {
                    // The zoom buttons do not move the camera themselves; they hand the camera
                    // zoom plus 1 to the animator, so 14 becomes 15.
                    float zoom = map.getCameraPosition().zoom + 1;
                    markerAnimator.setZoomLevel(zoom);
                }
                break;
            case R.id.ibZoomOut:
                if (map != null) {
                    float zoom = map.getCameraPosition().zoom - 1;
                    markerAnimator.setZoomLevel(zoom);
                }
                break;
        }
    }

    /**
     * Shows a hint dialog when the car marker is tapped while vehicleStatus is "parked_with_alert"
     * or "waiting_for_data". Taps on any other marker, or in other statuses, show nothing.
     */
    @Override
    public boolean onMarkerClick(Marker marker) {
        if(marker.equals(carMarker) &&
                vehicleStatus.equalsIgnoreCase("parked_with_alert")) {
            DialogHelper.showOkDialog(getFragmentManager(),
                    getString(R.string.VehicleStatus_parked_with_alert_hint), getActivity());
        } else if(marker.equals(carMarker) && vehicleStatus.equalsIgnoreCase("waiting_for_data")) {
            DialogHelper.showOkDialog(getFragmentManager(),
                    getString(R.string.VehicleStatus_waiting_for_data_hint), getActivity());
        }
        // Returning false keeps the map's default marker handling, which moves the camera to the
        // marker and shows its info window.
        return false;
    }
}
