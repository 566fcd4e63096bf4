/*
 * Computes the position a given fraction of the way between two map points. The linear
 * implementation takes the shorter way across the 180° meridian.
 */
package com.obromex.ubi.utils;

import com.google.android.gms.maps.model.LatLng;

public interface LatLngInterpolator {

    LatLng interpolate(float fraction, LatLng a, LatLng b);

    class LinearLatLngInterpolator implements LatLngInterpolator {
        @Override
        public LatLng interpolate(float fraction, LatLng start, LatLng end) {
            double lat = (end.latitude - start.latitude) * fraction + start.latitude;
            double lng;
            double dLng = end.longitude - start.longitude;
            // A longitude gap over 180° is reversed. For example, 170 to -170 gives dLng = -340 +
            // 360 = 20, so the path crosses the antimeridian, and LatLng wraps any result that
            // lands past 180.
            if (Math.abs(dLng) > 180) {
                dLng -= Math.signum(dLng) * 360;
            }
            lng = dLng * fraction + start.longitude;
            return new LatLng(lat, lng);
        }
    }

}
