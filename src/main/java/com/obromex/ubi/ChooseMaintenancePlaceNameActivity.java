/*
 * Shows nearby mechanics on a map and in a list, and returns the chosen one's name as the
 * "E_PLACE_NAME" result extra. onCreate starts the RoboSpice manager, the map and a
 * GoogleApiClient. Once the client is connected and location permission is held, each fused
 * location fix sends a GeocodingRequest. The MechanicInfoResponse it returns refills the shared
 * mechanics list, the adapter and the map markers. A tap on a list row or a marker sets
 * selectedMechanic, which the Select action returns. The map and the list can arrive in either
 * order, so updateMapMarkers runs after each and waits until both exist.
 */
package com.obromex.ubi;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageButton;

import butterknife.BindView;
import butterknife.ButterKnife;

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
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.obromex.dd.networking.NetworkingService;
import com.obromex.dd.networking.request.GeocodingRequest;
import com.obromex.dd.networking.model.MechanicInfo;
import com.obromex.dd.networking.responses.MechanicInfoResponse;
import com.obromex.ubi.adapters.holders.MechanicHolder;
import com.obromex.ubi.adapters.MechanicListAdapter;
import com.obromex.ubi.utils.NetworkErrorHandler;
import com.obromex.ubi.utils.PermissionUtils;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.selective.drive.R;

import java.util.ArrayList;
import java.util.List;

public class ChooseMaintenancePlaceNameActivity extends AppCompatActivity implements
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, OnMapReadyCallback {

    @BindView(R.id.mapView)
    MapView mapView;
    @BindView(R.id.rvMechanics)
    RecyclerView rvMechanics;

    private View progressView;
    private MechanicListAdapter mechanicAdapter;
    private GoogleMap map;
    private GoogleApiClient apiClient;
    private LatLng currentLatLng;
    private RequestListener<MechanicInfoResponse> requestListener;
    private MechanicInfo selectedMechanic;

    /**
     * Asks for high-accuracy fixes about every 5 seconds, and no more often than every 3 seconds.
     */
    private static final LocationRequest locationRequest = LocationRequest.create()
            .setInterval(5000)
            .setFastestInterval(3000)
            .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

    /**
     * One list shared by the request listener, which replaces its contents, the adapter, which is
     * given this same list, and the marker click handler, which searches it by position.
     */
    private final List<MechanicInfo> mechanics = new ArrayList<>();
    private final SpiceManager spiceManager = new SpiceManager(NetworkingService.class);

    private FusedLocationProviderClient locationClient;
    /**
     * A single result can carry several locations, and each one becomes its own geocoding request.
     */
    private LocationCallback locationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult locationResult) {
            for (Location location : locationResult.getLocations()) {
                onLocationReceived(location);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_maintenance_place_name);
        ButterKnife.bind(this);

        setupViews();

        locationClient = LocationServices.getFusedLocationProviderClient(this);

        // The manager must be started before onLocationReceived executes requests; onDestroy stops
        // it again.
        if (!spiceManager.isStarted()) {
            spiceManager.start(this);
        }
        // The MapView needs each lifecycle call passed on: onCreate here, then onResume, onPause,
        // onDestroy and onLowMemory below.
        mapView.onCreate(savedInstanceState);
        mapView.getMapAsync(this);

        rvMechanics.setLayoutManager(new LinearLayoutManager(this));
        // A row tap selects that mechanic and zooms to level 15 at its location. The camera move
        // is skipped while the map is not ready, but the selection still counts. Phone and address
        // taps do nothing here.
        mechanicAdapter = new MechanicListAdapter(this, new MechanicHolder.MechanicListener() {
            @Override
            public void onMechanicClicked(MechanicInfo mechanicInfo) {
                selectedMechanic = mechanicInfo;
                CameraUpdate update = CameraUpdateFactory.newLatLngZoom(mechanicInfo.getLocation(), 15);
                if (map != null) {
                    map.animateCamera(update);
                }
            }

            @Override
            public void onPhoneClicked(MechanicInfo mechanicInfo) {
            }

            @Override
            public void onAddressClicked(MechanicInfo mechanicInfo) {
            }
        });
        rvMechanics.setAdapter(mechanicAdapter);

        progressView = findViewById(R.id.vwProgress);
        // The progress view stays visible until updateMapMarkers has both a map and a non-empty
        // list, so an empty response or a failed request leaves it showing.
        progressView.setVisibility(View.VISIBLE);

        requestListener = new MechanicsRequestListener();

        // The client must be built before connect; onConnected then starts the location updates.
        buildApiClient();
        apiClient.connect();
    }

    private void setupViews() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ImageButton btnUp = (ImageButton) findViewById(R.id.btnUp);

        if (toolbar != null && getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowHomeEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            toolbar.setTitle(R.string.Maintenance_uppercase);
            // selectedMechanic is null until the list loads or a mechanic is tapped, so tapping
            // Select before that does nothing.
            toolbar.findViewById(R.id.tvSelect).setOnClickListener(v -> {
                if (selectedMechanic == null) return;
                Intent intent = new Intent();
                intent.putExtra("E_PLACE_NAME", selectedMechanic.getName());
                setResult(RESULT_OK, intent);
                finish();
            });
        }
        // Up finishes without setResult, so the caller receives RESULT_CANCELED.
        btnUp.setOnClickListener(v -> finish());
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        mapView.onResume();
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        mapView.onPause();
    }


    @Override
    public void onDestroy() {
        // Teardown disconnects the client, removes the location callback and stops the request
        // manager before the map view is destroyed.
        if (apiClient != null) {
            apiClient.disconnect();
        }
        if (locationClient != null) {
            locationClient.removeLocationUpdates(locationCallback);
        }
        if (spiceManager.isStarted()) {
            spiceManager.shouldStop();
        }

        mapView.onDestroy();
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();
    }

    @Override
    public void onMapReady(GoogleMap gMap) {
        map = gMap;
        map.getUiSettings().setMyLocationButtonEnabled(false);
        map.getUiSettings().setMapToolbarEnabled(false);

        // A marker is matched to a mechanic by comparing LatLng values. Returning false lets the
        // map also run its default marker handling, centering the camera and showing the title.
        map.setOnMarkerClickListener(marker -> {
            for (int i = 0; i < mechanics.size(); i++) {
                MechanicInfo mechanic = mechanics.get(i);
                if (mechanic.getLocation().equals(marker.getPosition())) {
                    scrollToMechanic(mechanic, i);
                    break;
                }
            }
            return false;
        });
        updateMapMarkers();
    }

    public void onLocationReceived(Location location) {
        // The only place currentLatLng is set. updateMapMarkers uses it for the own-location
        // marker and the fallback camera position.
        currentLatLng = new LatLng(location.getLatitude(), location.getLongitude());

        spiceManager.execute(new GeocodingRequest(currentLatLng.latitude, currentLatLng.longitude), requestListener);

        if (apiClient != null) apiClient.disconnect();
    }

    @Override
    public void onConnected(Bundle bundle) {
        // Without either location permission no updates are requested and the list never loads.
        // This screen does not request those permissions itself.
        if (PermissionUtils.hasPermissions(this,
                new String[]{"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"})) {
            locationClient.requestLocationUpdates(locationRequest, locationCallback, null);
        }
    }

    @Override
    public void onConnectionSuspended(int i) {
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
    }

    private void buildApiClient() {
        if (apiClient == null) {
            apiClient = new GoogleApiClient.Builder(this)
                    .addApi(LocationServices.API)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .build();
        }
    }

    private void updateMapMarkers() {
        // Called from onMapReady and after each load, and returns until the map and a non-empty
        // list both exist.
        if (map == null || mechanics.isEmpty()) return;

        // The first mechanic is selected only when nothing has been chosen yet, keeping any earlier tap.
        if (selectedMechanic == null) selectedMechanic = mechanics.get(0);

        progressView.setVisibility(View.GONE);
        // Removes earlier markers so that a reload does not duplicate them.
        map.clear();
        LatLngBounds.Builder builder = LatLngBounds.builder();

        // This marker is not added to the bounds builder, so the camera fits the mechanics only
        // and the user's own position can fall outside the view.
        map.addMarker(new MarkerOptions()
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_mylocation))
                .position(currentLatLng));

        for (MechanicInfo mechanic : mechanics) {
            map.addMarker(new MarkerOptions()
                    .icon(BitmapDescriptorFactory.fromBitmap(mechanic.getMarkerIcon()))
                    .position(mechanic.getLocation())
                    .title(mechanic.getName()));
            builder.include(mechanic.getLocation());
        }
        try {
            // The padding is 10% of the smaller side of the map view. For example, a view 1000 px
            // tall and 600 px wide gives min(100, 60) = 60 px.
            int padding = (int) Math.min(mapView.getHeight() * 0.1f, mapView.getWidth() * 0.1f);
            CameraUpdate update = CameraUpdateFactory.newLatLngBounds(builder.build(), padding);
            map.animateCamera(update);
        } catch (IllegalStateException e1) {
            // Map not laid out yet: center on the current location instead
            CameraUpdate update = CameraUpdateFactory.newCameraPosition(new CameraPosition(currentLatLng, 10, 0, 0));
            map.animateCamera(update);
        }
    }

    /**
     * A raw listener whose success handler casts the result to MechanicInfoResponse, the type the
     * requestListener field expects.
     */
    private class MechanicsRequestListener implements RequestListener {
        @Override
        public void onRequestSuccess(Object o) {
            onMechanicsLoaded((MechanicInfoResponse) o);
        }

        @Override
        public void onRequestFailure(SpiceException e) {
            // On failure the list, the markers and the progress view are left as they were.
            NetworkErrorHandler.handleSpiceException(e, ChooseMaintenancePlaceNameActivity.this, "");
        }

        public void onMechanicsLoaded(MechanicInfoResponse response) {
            // Contents are replaced, not appended, so each geocoding result shows only its own
            // mechanics.
            mechanics.clear();
            mechanics.addAll(response.getMechanicInfos());
            mechanicAdapter.setMechanics(mechanics);
            mechanicAdapter.notifyDataSetChanged();
            updateMapMarkers();
        }
    }

    private void scrollToMechanic(MechanicInfo mechanicInfo, int i) {
        // Smooth-scrolls toward row i, then after 200 ms jumps straight to it, so the row ends in
        // place even if the smooth scroll has not finished.
        rvMechanics.smoothScrollToPosition(i);
        rvMechanics.postDelayed(() -> {
            rvMechanics.smoothScrollBy(0, 0);
            rvMechanics.scrollToPosition(i);
        }, 200);
        // The selection changes at once, before the list scroll settles.
        selectedMechanic = mechanicInfo;
    }
}
