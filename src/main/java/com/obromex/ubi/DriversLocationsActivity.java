/*
 * Shows the fleet's vehicles as markers on a map. onCreate starts the asynchronous map and the
 * DriverLocationsRequest at the same time. Both the map-loaded callback and a successful reply
 * call showVehicles, which draws only once the map exists and has a size, so the markers appear
 * whichever finishes last. The "com.obromex.updateVehicles" broadcast starts the request again.
 * Each marker carries its Vehicle as its tag, so a tap can open that vehicle's details. The
 * MapView's lifecycle calls are forwarded from the activity's own.
 */
package com.obromex.ubi;

import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.obromex.dd.UBIApplication;
import com.obromex.dd.networking.model.Vehicle;
import com.obromex.dd.networking.responses.VehiclesResponse;
import com.obromex.dd.request.DriverLocationsRequest;
import com.obromex.ubi.utils.MapIconUtils;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.selective.drive.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The fleet's vehicles on one map, from the stored vehicle list; redrawn when the vehicles are
 * updated. Tapping a vehicle opens its details.
 */
public class DriversLocationsActivity extends MainActivity {
    private MapView mapView;
    private GoogleMap map;
    /**
     * Replaced as a whole by each successful reply and read by showVehicles, whichever callback
     * triggers it.
     */
    private final List<Vehicle> vehicles = new ArrayList<>();

    /** The stored vehicles that have a position. */
    public static ArrayList<Vehicle> getVehiclesFromDatabase() {
        ArrayList<Vehicle> located = new ArrayList<>();
        for (Vehicle vehicle : UBIApplication.getDatabase().getVehicles()) {
            // A vehicle at exactly 0,0 counts as having no position. If either coordinate is
            // nonzero, the vehicle is kept; for example (0, 12.5) is included.
            if (vehicle.getLatitude() != 0 || vehicle.getLongitude() != 0) {
                located.add(vehicle);
            }
        }
        return located;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_drivers_locations);
        super.onCreate(savedInstanceState);
        setTitleText(getString(R.string.d_drivers_locations));
        setUpButtonVisible(true);

        mapView = (MapView) findViewById(R.id.mapview);
        // The MapView has to receive the lifecycle calls itself: onCreate here, and onResume,
        // onPause and onDestroy below.
        mapView.onCreate(savedInstanceState);
        mapView.getMapAsync(googleMap -> {
            map = googleMap;
            map.getUiSettings().setMapToolbarEnabled(false);
            map.setOnMarkerClickListener(this::openVehicle);
            // Draws once the map has loaded, which covers a reply that arrived before the map was
            // ready.
            map.setOnMapLoadedCallback(this::showVehicles);
        });
        loadVehicles();
    }

    private void loadVehicles() {
        spiceManager.execute(new DriverLocationsRequest(), new RequestListener<VehiclesResponse>() {
            @Override
            public void onRequestFailure(SpiceException spiceException) {
            }

            @Override
            public void onRequestSuccess(VehiclesResponse response) {
                // Cleared first, so a reload replaces the list instead of adding to it.
                vehicles.clear();
                vehicles.addAll(response.getVehicles());
                showVehicles();
            }
        });
    }

    private void showVehicles() {
        // Fitting the camera to bounds needs the view to have a size. Before layout, the width is
        // 0, so drawing waits for the map-loaded callback.
        if (map == null || mapView.getWidth() == 0) {
            return;
        }
        // Clears the old markers so a reload does not stack duplicates; with no vehicles, the map
        // is left empty.
        map.clear();
        if (vehicles.isEmpty()) {
            return;
        }
        LatLngBounds.Builder bounds = LatLngBounds.builder();
        for (Vehicle vehicle : vehicles) {
            Marker marker = map.addMarker(new MarkerOptions().position(vehicle.getPosition()).title(vehicle.getDisplayName())
                    .icon(BitmapDescriptorFactory.fromBitmap(MapIconUtils.createMarkerBitmap(null, vehicle.getEffectiveDeviceStatus()))));
            marker.setTag(vehicle);
            bounds.include(vehicle.getPosition());
        }
        // A single vehicle gives bounds that are one point, so the camera centres on it at zoom
        // 14. Two or more are fitted inside the bounds with 48 dp of padding.
        if (vehicles.size() == 1) {
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(vehicles.get(0).getPosition(), 14));
        } else {
            map.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds.build(), MapIconUtils.dpToPx(this, 48)));
        }
    }

    private boolean openVehicle(Marker marker) {
        Vehicle vehicle = (Vehicle) marker.getTag();
        Intent intent = new Intent(this, DriverActivity.class);
        intent.putExtra("_id", vehicle.getVehicleId());
        startActivity(intent);
        // Returning true consumes the tap, so the map does not show an info window or move the
        // camera.
        return true;
    }

    @Override
    protected void handleBroadcast(Intent intent) {
        super.handleBroadcast(intent);
        if ("com.obromex.updateVehicles".equals(intent.getAction())) {
            loadVehicles();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();
    }

    @Override
    public void onPause() {
        // Paused before the activity's own onPause, the reverse of the order in onResume.
        mapView.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        mapView.onDestroy();
        super.onDestroy();
    }

    @Override
    public void navigateUp() {
        // Up just closes this screen and goes back to the previous one.
        finish();
    }
}
