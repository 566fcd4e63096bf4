// Stand-in for Google Play services Maps (com.google.android.gms.maps): turns map points into
// screen points and back (Web Mercator, 256 dp tiles, camera target at the centre of the padded
// view).
package com.google.android.gms.maps;

import android.graphics.Point;
import android.graphics.PointF;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class Projection {
    private final double worldSize;
    private final double targetX, targetY;
    private final float centerX, centerY;

    /**
     * Ignores the camera's tilt and bearing, which the real projection takes into account, so
     * screen points match only a flat, north-up camera.
     */
    Projection(CameraPosition camera, float density, int width, int height, int[] padding) {
        worldSize = worldSize(camera.zoom, density);
        targetX = x(camera.target.longitude, worldSize);
        targetY = y(camera.target.latitude, worldSize);
        centerX = padding[0] + (width - padding[0] - padding[2]) / 2f;
        centerY = padding[1] + (height - padding[1] - padding[3]) / 2f;
    }

    static double worldSize(float zoom, float density) {
        return 256.0 * density * Math.pow(2, zoom);
    }

    static double x(double longitude, double size) {
        return (longitude + 180.0) / 360.0 * size;
    }

    static double y(double latitude, double size) {
        double s = Math.max(-0.9999, Math.min(0.9999, Math.sin(Math.toRadians(latitude))));
        return (0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI)) * size;
    }

    static LatLng latLng(double x, double y, double size) {
        double lng = x / size * 360.0 - 180.0;
        double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y / size))));
        return new LatLng(lat, lng);
    }

    PointF toScreen(LatLng point) {
        double dx = x(point.longitude, worldSize) - targetX;
        // the shorter way round the world
        if (dx > worldSize / 2) dx -= worldSize;
        else if (dx < -worldSize / 2) dx += worldSize;
        return new PointF((float) (centerX + dx), (float) (centerY + y(point.latitude, worldSize) - targetY));
    }

    /** Pixels per meter at a latitude. */
    float pixelsPerMeter(double latitude) {
        return (float) (worldSize / (2 * Math.PI * 6378137.0 * Math.cos(Math.toRadians(latitude))));
    }

    public Point toScreenLocation(LatLng location) {
        PointF p = toScreen(location);
        return new Point(Math.round(p.x), Math.round(p.y));
    }

    public LatLng fromScreenLocation(Point point) {
        return latLng(targetX + point.x - centerX, targetY + point.y - centerY, worldSize);
    }
}
