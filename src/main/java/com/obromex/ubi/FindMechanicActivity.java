/*
 * Finds mechanics near the device and shows them both as a list and as map markers. Once location
 * permission is held, a Play services client is built and connected; on connection, high-accuracy
 * location updates start. A fix becomes a GeocodingRequest, after which updates stop and the
 * client disconnects. The response goes to mechanicsListener, which updates the list adapter
 * through a diff, copies the results into the shared mechanics list and redraws the map. Drawing
 * needs both the map and the results, so it runs from the request callback and from the map-loaded
 * callback, and whichever comes last draws the markers.
 */
package com.obromex.ubi;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ProgressBar;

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
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.obromex.dd.networking.request.GeocodingRequest;
import com.obromex.dd.networking.model.MechanicInfo;
import com.obromex.dd.networking.responses.MechanicInfoResponse;
import com.obromex.ubi.adapters.holders.MechanicHolder;
import com.obromex.ubi.adapters.mechanics.MechanicDiffCallback;
import com.obromex.ubi.adapters.MechanicListAdapter;
import com.obromex.ubi.utils.AnalyticsTracker;
import com.obromex.ubi.utils.MapOverlays;
import com.obromex.ubi.utils.NetworkErrorHandler;
import com.obromex.ubi.utils.PermissionUtils;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.selective.drive.R;

import java.util.ArrayList;

public class FindMechanicActivity extends MainActivity implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, OnMapReadyCallback {
    /**
     * Request code sent with the location permission request and matched in
     * onRequestPermissionsResult; results with any other code are ignored.
     */
    private final int permissionRequestCode = 4545;

    @BindView(R.id.mapview)
    MapView mapView;

    @BindView(R.id.rvMechanics)
    RecyclerView rvMechanics;

    @BindView(R.id.llProgress)
    ProgressBar llProgress;

    private RequestListener<MechanicInfoResponse> mechanicsListener;
    private GoogleApiClient apiClient;
    /**
     * Shared copy of the latest results: setupToolbar reads it to place markers, and the marker
     * click handler uses it to find a marker's list row.
     */
    private ArrayList<MechanicInfo> mechanics = new ArrayList<>();
    private MechanicListAdapter mechanicsAdapter;
    private GoogleMap googleMap;

    /**
     * Asks for a fix every 5 s and no more often than every 3 s; updates are removed as soon as a
     * fix is handled.
     */
    private static final LocationRequest locationRequest = LocationRequest.create()
            .setInterval(5000)
            .setFastestInterval(3000)
            .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    private FusedLocationProviderClient locationClient;
    private LocationCallback locationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult result) {
            // One result can hold several locations; each one starts its own request, and
            // currentLocation ends up as the last of them.
            for (Location location : result.getLocations()) {
                fetchMechanics(location);
            }
        }
    };
    private LatLng currentLocation;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_find_mechanic);
        super.onCreate(savedInstanceState);
        ButterKnife.bind(this);
        setTitleText(getString(R.string.title_find_mechanic));

        locationClient = LocationServices.getFusedLocationProviderClient(this);
        // The spinner shows and the list stays hidden until the first response, success or
        // failure, swaps them.
        llProgress.setVisibility(View.VISIBLE);
        rvMechanics.setLayoutManager(new LinearLayoutManager(this));
        rvMechanics.setVisibility(View.GONE);

        mapView.onCreate(savedInstanceState);
        mapView.getMapAsync(this);

        // Has to run before any location can arrive, because fetchMechanics passes
        // mechanicsListener to the request.
        sendBackgroundBroadcast();

        this.mechanicsAdapter = new MechanicListAdapter(FindMechanicActivity.this, new MechanicHolder.MechanicListener() {
            @Override
            public void onMechanicClicked(MechanicInfo info) {
                AnalyticsTracker.trackEvent(FindMechanicActivity.this, "Mechanic item click");
                // Zoom 15 centres closely on the tapped mechanic; the camera does not move if the
                // map is not ready yet.
                CameraUpdate temp = CameraUpdateFactory.newLatLngZoom(info.getLocation(), 15);
                if (googleMap != null)
                    googleMap.animateCamera(temp);
            }

            @Override
            public void onAddressClicked(MechanicInfo info) {
                AnalyticsTracker.trackEvent(FindMechanicActivity.this, "Mechanic address click");
                // Opens a directions URL with the mechanic's latitude and longitude as the
                // destination, for example 41.5,-81.7.
                Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
                        Uri.parse("http://maps.google.com/maps?daddr=" + info.getLocation().latitude + "," + info.getLocation().longitude));
                startActivity(intent);
            }

            @Override
            public void onPhoneClicked(MechanicInfo info) {
                AnalyticsTracker.trackEvent(FindMechanicActivity.this, "Mechanic phone click");
                Intent phone_intent = new Intent(Intent.ACTION_VIEW);
                // The URI is the phone_prefix string followed directly by the number, with no
                // formatting or encoding in between.
                phone_intent.setData(Uri.parse(getResources().getString(R.string.phone_prefix) + info.getPhoneNumber()));
                startActivity(phone_intent);
            }
        });

        rvMechanics.setAdapter(mechanicsAdapter);
        // Runs last, so the adapter and the listener already exist before a location can arrive.
        buildMenuItems();
    }

    private void buildMenuItems() {
        // Fine and coarse location must both be held; otherwise the user is asked, and the flow
        // continues in onRequestPermissionsResult.
        if ((PermissionUtils.hasPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}))) {
            updateBanners();
        } else {
            PermissionUtils.requestPermissions(this, permissionRequestCode, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION});
        }
    }

    private void sendBackgroundBroadcast() {
        mechanicsListener = new RequestListener<MechanicInfoResponse>() {

            @Override
            public void onRequestFailure(SpiceException exception) {
                // On failure the spinner is still swapped for the list, which then shows whatever
                // it held before.
                NetworkErrorHandler.handleSpiceException(exception, FindMechanicActivity.this, "");
                llProgress.setVisibility(View.GONE);
                rvMechanics.setVisibility(View.VISIBLE);
            }

            @Override
            public void onRequestSuccess(MechanicInfoResponse mechanicsResponse) {
                showMechanics(mechanicsResponse);
            }

            void showMechanics(MechanicInfoResponse mechanicsResponse) {
                // The diff is computed against the adapter's current list before that list is
                // replaced, then dispatched afterwards. This way rows get insert, remove and
                // change updates instead of a full refresh.
                final android.support.v7.util.DiffUtil.DiffResult diffResult = android.support.v7.util.DiffUtil.calculateDiff(new MechanicDiffCallback(mechanicsAdapter.getMechanics(), mechanicsResponse.getMechanicInfos()));
                mechanicsAdapter.setMechanics(mechanicsResponse.getMechanicInfos());
                diffResult.dispatchUpdatesTo(mechanicsAdapter);

                if (mechanics != null) {
                    mechanics.clear();
                } else
                    mechanics = new ArrayList<>();
                mechanics.addAll(mechanicsResponse.getMechanicInfos());
                // Draws the markers now if the map is ready; if it is not, the map-loaded callback
                // draws them later.
                setupToolbar();
                if (rvMechanics.getVisibility() != View.VISIBLE) {
                    llProgress.setVisibility(View.GONE);
                    rvMechanics.setVisibility(View.VISIBLE);
                }
            }
        };
    }

    private void setupToolbar() {
        // Does nothing until the map exists and at least one mechanic is known. An empty response
        // therefore leaves the previous markers on the map.
        if (googleMap != null && mechanics.size() > 0) {
            googleMap.clear();
            LatLngBounds.Builder builder = LatLngBounds.builder();
            // The car marker shows currentLocation but is not added to the bounds, so only the
            // mechanics decide the framing.
            googleMap.addMarker(new MarkerOptions().icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_car)).position(currentLocation));
            for (MechanicInfo mechanic : mechanics) {
                googleMap.addMarker(new MarkerOptions().icon(BitmapDescriptorFactory.fromBitmap(mechanic.getMarkerIcon())).position(mechanic.getLocation()));
                builder.include(mechanic.getLocation());
            }

            try {
                // Padding is 20% of the shorter side: a 1080×720 view gives min(216, 144) = 144
                // px.
                int padding = (int) Math.min(mapView.getHeight() * 0.2F, mapView.getWidth() * 0.2F);
                CameraUpdate temp = CameraUpdateFactory.newLatLngBounds(builder.build(), padding);
                googleMap.animateCamera(temp);
            } catch (IllegalStateException e) {
                CameraUpdate temp = CameraUpdateFactory.newCameraPosition(new CameraPosition(currentLocation, 10, 0, 0));
                googleMap.animateCamera(temp);
            }
        }

    }

    @Override
    public void onResume() {
        mapView.onResume();
        super.onResume();
        setSelectedMenuItem(DrawerItem.FINDAMECHANIC);
        AnalyticsTracker.trackScreenView(this, "Find Mechanic Screen");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the updates in case the screen closes before any fix arrived.
        locationClient.removeLocationUpdates(locationCallback);
        mapView.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();
    }

    private void refreshBanners() {
        // The client is built only on the first call; later calls keep the existing client.
        if (apiClient == null) {
            apiClient = new GoogleApiClient.Builder(this)
                    .addApi(LocationServices.API)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .build();
        }
    }

    /**
     * After a fix arrives the client is disconnected, and the repeated updates asked for in
     * onConnected are removed here.
     */
    public void fetchMechanics(Location location) {
        // Saved for setupToolbar, which places the car marker here and falls back to this point
        // for the camera.
        currentLocation = new LatLng(location.getLatitude(), location.getLongitude());
        spiceManager.execute(new GeocodingRequest(location.getLatitude(), location.getLongitude())
                , mechanicsListener);
        locationClient.removeLocationUpdates(locationCallback);
        if (apiClient != null) {
            apiClient.disconnect();
        }

    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        // A null looper delivers the callbacks on the calling thread's looper.
        locationClient.requestLocationUpdates(locationRequest, locationCallback, null);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == permissionRequestCode) {
            // Any denied permission ends here with no location search; an empty results array
            // passes the loop and goes on to connect.
            for (int grantResult : grantResults) {
                if (grantResult != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
            }
            updateBanners();
        }
    }

    private void updateBanners() {
        refreshBanners();
        apiClient.connect();
    }

    @Override
    public void onPause() {
        super.onPause();
        mapView.onPause();

        // The client is connected again only through updateBanners, which runs from onCreate or
        // after a permission grant.
        if (apiClient != null) {
            apiClient.disconnect();
        }
    }

    @Override
    public void onConnectionSuspended(int i) {
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // If clearMap gives back null, googleMap stays null and setupToolbar never draws.
        this.googleMap = MapOverlays.clearMap(this, googleMap);
        if (this.googleMap != null) {
            this.googleMap.getUiSettings().setMyLocationButtonEnabled(false);
            this.googleMap.getUiSettings().setMapToolbarEnabled(false);

            MapsInitializer.initialize(this);
            // Starts from a wide zoom-1 view until results reframe the camera.
            CameraUpdate temp = CameraUpdateFactory.newLatLngZoom(new LatLng(37.8430094, -95.0098992), 1);
            this.googleMap.animateCamera(temp);

            this.googleMap.setOnMapLoadedCallback(FindMechanicActivity.this::setupToolbar);
            // Markers are matched to list rows by exact location equality, and the car marker
            // matches none. Returning true consumes the click, so the map's default marker
            // behaviour does not run.
            this.googleMap.setOnMarkerClickListener(marker -> {
                for (int i = 0; i < mechanics.size(); i++) {
                    if (mechanics.get(i).getLocation().equals(marker.getPosition())) {
                        rvMechanics.smoothScrollToPosition(i);
                        // Copied into a local variable because the delayed lambda cannot capture
                        // the changing loop variable.
                        int position = i;
                        // After 200 ms a zero-length smooth scroll is issued, and then the list
                        // jumps straight to the row.
                        rvMechanics.postDelayed(() -> {
                            rvMechanics.smoothScrollBy(0, 0);
                            rvMechanics.scrollToPosition(position);
                        }, 200);
                        break;
                    }
                }
                return true;
            });
        }
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
    }
}
