// Stand-in for Google Play services Maps (com.google.android.gms.maps), which only works against
// Google Play services on a phone: the map of a MapView. It keeps its markers, polylines,
// polygons and circles, its camera and type, and calls its listeners on the main thread as the
// real map does (camera idle after moves, loaded once the view has a size, clicks from taps).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Overlay;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap implements Overlay.Owner {
    public static final int MAP_TYPE_NONE = 0;
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_TERRAIN = 3;
    public static final int MAP_TYPE_HYBRID = 4;

    static final float MIN_ZOOM = 2f, MAX_ZOOM = 21f;

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    private final MapView view;
    private final List<Overlay> overlays = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), MIN_ZOOM, 0, 0);
    private final int[] padding = new int[4];
    private int mapType = MAP_TYPE_NORMAL;
    private boolean trafficEnabled;
    private boolean myLocationEnabled;
    private OnMarkerClickListener markerClickListener;
    private OnMapClickListener mapClickListener;
    private OnMapLoadedCallback mapLoadedCallback;
    private OnCameraIdleListener cameraIdleListener;
    private boolean idlePending;

    GoogleMap(MapView view) {
        this.view = view;
    }

    public final Marker addMarker(MarkerOptions options) {
        return add(new Marker(this, options));
    }

    public final Polyline addPolyline(PolylineOptions options) {
        return add(new Polyline(this, options));
    }

    public final Polygon addPolygon(PolygonOptions options) {
        return add(new Polygon(this, options));
    }

    public final Circle addCircle(CircleOptions options) {
        return add(new Circle(this, options));
    }

    private <T extends Overlay> T add(T overlay) {
        overlays.add(overlay);
        view.invalidate();
        return overlay;
    }

    /** Removes every marker, polyline, polygon and circle. */
    public final void clear() {
        overlays.clear();
        view.invalidate();
    }

    /** The overlays in drawing order (lowest z-index first). */
    List<Overlay> getOverlays() {
        List<Overlay> sorted = new ArrayList<>(overlays);
        sorted.sort((a, b) -> Float.compare(a.getZIndex(), b.getZIndex()));
        return sorted;
    }

    @Override
    public void onOverlayChanged() {
        view.invalidate();
    }

    @Override
    public void onOverlayRemoved(Overlay overlay) {
        overlays.remove(overlay);
        view.invalidate();
    }

    public final CameraPosition getCameraPosition() {
        return camera;
    }

    public final void moveCamera(CameraUpdate update) {
        CameraPosition next = update.move.apply(this);
        float zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, next.zoom));
        camera = new CameraPosition(next.target, zoom, next.tilt, next.bearing);
        view.invalidate();
        postCameraIdle();
    }

    public final void animateCamera(CameraUpdate update) {
        animateCamera(update, null);
    }

    public final void animateCamera(CameraUpdate update, CancelableCallback callback) {
        animateCamera(update, 0, callback);
    }

    /** The stand-in moves at once; the callback hears of the end on the main thread. */
    public final void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        moveCamera(update);
        if (callback != null) view.post(callback::onFinish);
    }

    private void postCameraIdle() {
        if (idlePending) return;
        idlePending = true;
        view.post(() -> {
            idlePending = false;
            if (cameraIdleListener != null) cameraIdleListener.onCameraIdle();
        });
    }

    CameraPosition fit(LatLngBounds bounds, int pad) {
        int width = view.getWidth(), height = view.getHeight();
        if (width == 0 || height == 0) {
            throw new IllegalStateException("Error using newLatLngBounds(LatLngBounds, int): Map size can't be 0."
                    + " Most likely, layout has not yet occured for the map view.");
        }
        double size = Projection.worldSize(0, view.getResources().getDisplayMetrics().density);
        double x1 = Projection.x(bounds.southwest.longitude, size), x2 = Projection.x(bounds.northeast.longitude, size);
        if (x2 < x1) x2 += size;
        double y1 = Projection.y(bounds.northeast.latitude, size), y2 = Projection.y(bounds.southwest.latitude, size);
        double availableWidth = Math.max(1, width - padding[0] - padding[2] - 2 * pad);
        double availableHeight = Math.max(1, height - padding[1] - padding[3] - 2 * pad);
        double zoom = MAX_ZOOM;
        if (x2 > x1) zoom = Math.min(zoom, Math.log(availableWidth / (x2 - x1)) / Math.log(2));
        if (y2 > y1) zoom = Math.min(zoom, Math.log(availableHeight / (y2 - y1)) / Math.log(2));
        LatLng target = Projection.latLng((x1 + x2) / 2 % size, (y1 + y2) / 2, size);
        // Keeps the current tilt and bearing, whereas the CameraUpdate from Play services'
        // newLatLngBounds has a bearing of 0 and a tilt of 0.
        return new CameraPosition(target, (float) zoom, camera.tilt, camera.bearing);
    }

    public final Projection getProjection() {
        return new Projection(camera, view.getResources().getDisplayMetrics().density, view.getWidth(), view.getHeight(), padding);
    }

    public final UiSettings getUiSettings() {
        return uiSettings;
    }

    public final int getMapType() {
        return mapType;
    }

    public final void setMapType(int type) {
        mapType = type;
        view.invalidate();
    }

    public final boolean isTrafficEnabled() {
        return trafficEnabled;
    }

    public final void setTrafficEnabled(boolean enabled) {
        // Only the flag changes here; the view draws no traffic layer.
        trafficEnabled = enabled;
        view.invalidate();
    }

    public final boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    public final void setMyLocationEnabled(boolean enabled) {
        // Only records the flag: nothing draws a location dot and no location permission is
        // checked, whereas Play services throws SecurityException without one.
        myLocationEnabled = enabled;
    }

    public final void setPadding(int left, int top, int right, int bottom) {
        padding[0] = left;
        padding[1] = top;
        padding[2] = right;
        padding[3] = bottom;
        view.invalidate();
    }

    public final void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public final void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    public final void setOnCameraIdleListener(OnCameraIdleListener listener) {
        cameraIdleListener = listener;
    }

    /** Called once the map has been drawn; at once (posted) when the view already has a size. */
    public final void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
        mapLoadedCallback = callback;
        if (view.getWidth() > 0 && view.getHeight() > 0) view.post(this::loaded);
    }

    void loaded() {
        OnMapLoadedCallback callback = mapLoadedCallback;
        mapLoadedCallback = null;
        if (callback != null) callback.onMapLoaded();
    }

    /** A drag by (dx, dy) pixels moves the camera the other way. */
    void pan(float dx, float dy) {
        Projection projection = getProjection();
        android.graphics.Point center = projection.toScreenLocation(camera.target);
        moveCamera(CameraUpdateFactory.newLatLngZoom(projection.fromScreenLocation(
                new android.graphics.Point(Math.round(center.x - dx), Math.round(center.y - dy))), camera.zoom));
    }

    /** A tap: the top marker under it gets the click (by default the camera goes to it), else the map. */
    void tap(float x, float y) {
        List<Overlay> drawn = getOverlays();
        for (int i = drawn.size() - 1; i >= 0; i--) {
            if (drawn.get(i) instanceof Marker && view.hit((Marker) drawn.get(i), x, y)) {
                Marker marker = (Marker) drawn.get(i);
                if (markerClickListener == null || !markerClickListener.onMarkerClick(marker)) {
                    // Only moves the camera; Play services' default for a marker click also opens
                    // the marker's info window.
                    animateCamera(CameraUpdateFactory.newLatLngZoom(marker.getPosition(), camera.zoom));
                }
                return;
            }
        }
        if (mapClickListener != null) {
            mapClickListener.onMapClick(getProjection().fromScreenLocation(new android.graphics.Point((int) x, (int) y)));
        }
    }
}
