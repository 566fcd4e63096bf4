/*
 * Shows a route on foot from the phone's newest known location to a vehicle and opens a map app on
 * the vehicle's coordinates. onCreate looks up the vehicle from the "_id" extra, makes it the
 * selected vehicle and reads the phone's position. If either is missing, only a message is shown;
 * otherwise a lookup request runs from phone to car. The map and the lookup answer can arrive in
 * either order, so showMap is called from both and draws whatever is ready at that moment.
 */
package com.obromex.ubi;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.maps.android.PolyUtil;
import com.obromex.dd.networking.model.Legs;
import com.obromex.dd.networking.model.Step;
import com.obromex.dd.networking.model.Vehicle;
import com.obromex.dd.networking.request.LocationLookupRequest;
import com.obromex.dd.networking.responses.LegsResponse;
import com.obromex.ubi.utils.MapIconUtils;
import com.obromex.ubi.utils.UnitUtils;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.selective.drive.R;

import java.util.Locale;

/**
 * Walking route from the phone's last known location to the vehicle ("_id" in the intent): the
 * route on a map with its distance and time; Start hands the route to a navigation app.
 */
public class FindMyCarActivity extends MainActivity {
    /**
     * These views are bound by ButterKnife.bind in onCreate.
     */
    MapView mapView;
    Button btnStart;
    TextView tvDistance;
    TextView tvDistanceUnits;
    TextView tvTime;
    LinearLayout llInfo;
    TextView tvInfo;
    View llProgress;

    /**
     * map is null until getMapAsync delivers; route is null until the lookup returns at least one
     * leg.
     */
    private GoogleMap map;
    private Vehicle car;
    private LatLng myPosition;
    private Legs route;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout must be set before super.onCreate, because MainActivity.onCreate looks up
        // title bar views that its setContentView inflates.
        setContentView(R.layout.activity_find_my_car);
        super.onCreate(savedInstanceState);
        ButterKnife.bind(this);
        setUpButtonVisible(true);
        setTitleText(getString(R.string.d_find_my_car));

        // A missing extra gives id 0; a null vehicle leads to the not-found message below.
        car = application.getVehicle(getIntent().getLongExtra("_id", 0));
        // Stores the vehicle and, when it is not null, records its id as the app's selected
        // vehicle.
        setCrashDataVehicle(car);
        myPosition = lastKnownPosition();

        llInfo.setVisibility(View.GONE);
        btnStart.setOnClickListener(v -> startNavigation());
        // MapView needs onCreate with the saved state before use; the other lifecycle calls are
        // forwarded further down.
        mapView.onCreate(savedInstanceState);
        mapView.getMapAsync(googleMap -> {
            map = googleMap;
            map.getUiSettings().setMapToolbarEnabled(false);
            showMap();
        });

        // Without car or position no lookup is sent; the map can still show the car alone once it
        // is ready.
        if (car == null || myPosition == null) {
            llProgress.setVisibility(View.GONE);
            tvInfo.setText(car == null ? R.string.vehicle_not_found : R.string.d_no_location);
            return;
        }
        llProgress.setVisibility(View.VISIBLE);
        // The origin is the phone and the destination is the car.
        spiceManager.execute(new LocationLookupRequest(myPosition.latitude, myPosition.longitude, car.getLatitude(), car.getLongitude()),
                new RequestListener<LegsResponse>() {
                    @Override
                    public void onRequestFailure(SpiceException spiceException) {
                        llProgress.setVisibility(View.GONE);
                        tvInfo.setText(R.string.d_no_route);
                    }

                    @Override
                    public void onRequestSuccess(LegsResponse response) {
                        llProgress.setVisibility(View.GONE);
                        if (response.getLegs() == null || response.getLegs().isEmpty()) {
                            tvInfo.setText(R.string.d_no_route);
                            return;
                        }
                        // Only the first leg is used; later legs are ignored.
                        route = response.getLegs().get(0);
                        showRoute();
                        showMap();
                    }
                });
    }

    /** The newest fix of the GPS and network providers, or null without permission or fix. */
    private LatLng lastKnownPosition() {
        // Only fine location is checked, and no permission is requested here, so without it the
        // no-location message appears.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return null;
        }
        LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        Location best = null;
        // Only enabled providers are read, and the fix with the latest getTime wins: a GPS fix at
        // time 1000 and a network fix at 2000 give the network fix.
        for (String provider : manager.getProviders(true)) {
            Location location = manager.getLastKnownLocation(provider);
            if (location != null && (best == null || location.getTime() > best.getTime())) {
                best = location;
            }
        }
        return best == null ? null : new LatLng(best.getLatitude(), best.getLongitude());
    }

    private void showRoute() {
        float meters = route.getDistance().getValue();
        boolean metric = UnitUtils.isMetricUnits();
        // The distance is in meters and is shown with one decimal in the default locale; in
        // metric, 1500 m is shown as 1.5 with the km unit.
        tvDistance.setText(String.format(Locale.getDefault(), "%.1f", metric ? UnitUtils.metersToKilometers(meters) : UnitUtils.metersToMiles(meters)));
        tvDistanceUnits.setText(metric ? R.string.d_km : R.string.d_mi);
        tvTime.setText(route.getDuration().getText());
        tvInfo.setText("");
        llInfo.setVisibility(View.VISIBLE);
    }

    /** The car, the phone and the route, with the camera over all of them. */
    private void showMap() {
        // Called both when the map is ready and when the route arrives; nothing is drawn until
        // both map and car exist.
        if (map == null || car == null) {
            return;
        }
        // Clearing first lets the second call redraw everything without duplicate markers or
        // lines.
        map.clear();
        LatLng carPosition = new LatLng(car.getLatitude(), car.getLongitude());
        LatLngBounds.Builder bounds = LatLngBounds.builder().include(carPosition);
        map.addMarker(new MarkerOptions().position(carPosition).title(car.getDisplayName())
                .icon(BitmapDescriptorFactory.fromBitmap(MapIconUtils.createMarkerBitmap(null, car.getEffectiveDeviceStatus()))));
        if (myPosition != null) {
            bounds.include(myPosition);
            map.addMarker(new MarkerOptions().position(myPosition).icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_mylocation)));
        }
        if (route != null) {
            PolylineOptions line = new PolylineOptions().color(Color.BLUE).width(10f);
            // Each step's encoded polyline is decoded by PolyUtil and added in order, and every
            // point also widens the camera bounds.
            for (Step step : route.getSteps()) {
                for (LatLng point : PolyUtil.decode(step.getPolyline().getPoints())) {
                    line.add(point);
                    bounds.include(point);
                }
            }
            map.addPolyline(line);
        }
        // With the car alone the camera centres on it at zoom 15. Otherwise it fits the bounds
        // with 48 dp padding, deferred to the map-loaded callback because bounds updates need the
        // map laid out.
        if (myPosition == null) {
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(carPosition, 15));
        } else {
            map.setOnMapLoadedCallback(() -> map.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds.build(), MapIconUtils.dpToPx(this, 48))));
        }
    }

    private void startNavigation() {
        if (car == null) {
            return;
        }
        // Only the car's coordinates go into the geo URI, with the same point repeated as the
        // query so map apps drop a pin there.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:" + car.getLatitude() + "," + car.getLongitude()
                + "?q=" + car.getLatitude() + "," + car.getLongitude()));
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, R.string.d_no_navigation_app, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // MapView calls follow the activity lifecycle: resume and low memory after super, pause
        // and destroy before it.
        mapView.onResume();
    }

    @Override
    public void onPause() {
        mapView.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        mapView.onDestroy();
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();
    }

    @Override
    public void navigateUp() {
        finish();
    }
}
