/*
 * Draws boundaries and destinations onto a GoogleMap and clears the map. A boundary becomes a
 * filled polygon with a marker at each vertex, with its fill chosen from the boundary's arrival
 * trigger type. A destination becomes a circle plus a centre marker. Color arguments and
 * getStatusColor results are resource IDs, which the drawing code resolves through
 * ContextCompat.getColor.
 */
package com.obromex.ubi.utils;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.obromex.dd.networking.model.ArrivalType;
import com.obromex.dd.networking.model.BoundaryItem;
import com.obromex.dd.networking.model.Coords;
import com.obromex.dd.networking.model.DestinationItem;
import com.selective.drive.R;

public class MapOverlays {

    /**
     * Same as drawGeofenceWithStrokeColor, with the white color resource as the outline.
     */
    public static Polygon drawGeofence(Context context, GoogleMap googleMap, BoundaryItem boundary) {
        return drawGeofenceWithStrokeColor(context, googleMap, boundary, R.color.white);
    }

    /**
     * Returns a color resource ID, not a color value. ARRIVING_LEAVING and any other type share
     * semi_yellow, and a null type throws NullPointerException from the switch.
     */
    public static int getStatusColor(ArrivalType arrivalTriggerType) {
        switch (arrivalTriggerType) {
            case LEAVING:
                return R.color.semi_green;
            case ARRIVING:
                return R.color.semi_red;
            case ARRIVING_LEAVING:
                return R.color.semi_yellow;
            default:
                return R.color.semi_yellow;
        }
    }

    /**
     * Returns null without drawing anything when there is no map. The vertex markers are added to
     * the map on their own and are not tied to the returned Polygon, so removing the polygon
     * leaves them in place; clearMap removes both.
     */
    public static Polygon drawGeofenceWithStrokeColor(Context context, GoogleMap googleMap, BoundaryItem boundary, int strokeColorResId) {
        if (googleMap != null) {
            PolygonOptions options = new PolygonOptions();

            // Vertices are used in list order, and the polygon closes itself between the last
            // point and the first.
            for (Coords c : boundary.getGeofences()) {
                options.add(new LatLng(c.getLatitude(), c.getLongitude()));
                googleMap.addMarker(new MarkerOptions().position(new LatLng(c.getLatitude(), c.getLongitude()))
                        .anchor(0.5f, 0.5f)
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_geofence_point)));
            }

            int fillColorResId = getStatusColor(boundary.getTriggerType());
            options.fillColor(ContextCompat.getColor(context, fillColorResId));

            options.strokeColor(ContextCompat.getColor(context, strokeColorResId))
                    .strokeWidth(7);
            return googleMap.addPolygon(options);
        }
        return null;
    }

    /**
     * There is no null check here, so googleMap must be set. The radius is in meters, and a zero
     * or negative radius falls back to 100 m so the circle stays visible.
     */
    public static void drawDestination(GoogleMap googleMap, DestinationItem destination) {
        googleMap.addCircle(new CircleOptions()
                .center(destination.getLatLng())
                .radius(destination.getRadius() > 0 ? destination.getRadius() : 100)
                .strokeWidth(1)
                .strokeColor(Color.parseColor("#00AEEF"))
                .fillColor(Color.parseColor("#5000AEEF")));

        googleMap.addMarker(new MarkerOptions()
                .position(destination.getLatLng())
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_geofence_point))
                .anchor(0.5f, 0.5f));
    }

    /**
     * Clears the map only when Google Play services reports SUCCESS, then returns the same map;
     * otherwise nothing is cleared and the method returns null.
     */
    public static GoogleMap clearMap(Context context, GoogleMap googleMap) {
        if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(context)
                == ConnectionResult.SUCCESS) {

            System.gc();
            googleMap.clear();
        } else {
            return null;
        }
        return googleMap;
    }
}
