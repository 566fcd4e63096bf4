/*
 * Limits a Google MapView to zoom levels 8 through 17 by turning off the map's own zoom controls
 * and gestures and handling pinch and double-tap itself. The GoogleMap arrives asynchronously, and
 * only then are the gesture detectors built; onInterceptTouchEvent feeds touches to them while the
 * map still handles its other gestures. Pinch steps move the camera at once, a double tap animates
 * over 250 ms, and isAnimating makes both gestures ignore input while an animation runs. Whenever
 * the camera stops, the zoom is snapped back into range.
 */
package com.obromex.ubi.customviews;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.LatLng;

public class RestrictedZoomLevelMap extends MapView {

    private float maxZoom = 17;
    private float minZoom = 8;

    private Context context;
    private GoogleMap map;

    private ScaleGestureDetector.SimpleOnScaleGestureListener scaleListener;
    private ScaleGestureDetector scaleDetector;
    private GestureDetector.SimpleOnGestureListener gestureListener;
    private GestureDetector gestureDetector;

    private boolean isAnimating = false;

    public RestrictedZoomLevelMap(Context context) {
        super(context);
        init(context);
    }

    public RestrictedZoomLevelMap(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public RestrictedZoomLevelMap(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public RestrictedZoomLevelMap(Context context, GoogleMapOptions options) {
        super(context, options);
        init(context);
    }

    private void init(final Context context) {
        // Runs before the map is requested so that classes such as CameraUpdateFactory are usable.
        MapsInitializer.initialize(context);
        this.context = context;
        getMapAsync(googleMap -> {
            map = googleMap;
            map.getUiSettings().setZoomControlsEnabled(false);
            map.getUiSettings().setZoomGesturesEnabled(false);
            clampZoom();
            // A camera move that ends outside the range, programmatic ones included, is pulled
            // back to the nearest bound. The corrective moveCamera ends inside the range, so the
            // next idle changes nothing.
            map.setOnCameraIdleListener(() -> clampZoom());
            scaleListener = new PinchZoomListener();
            scaleDetector = new ScaleGestureDetector(RestrictedZoomLevelMap.this.context, scaleListener);
            gestureListener = new DoubleTapListener();
            gestureDetector = new GestureDetector(RestrictedZoomLevelMap.this.context, gestureListener);
        });
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // The detectors are null until getMapAsync has delivered the map. Returning the super
        // result means watching gestures here never takes the event stream away from the map.
        if (scaleDetector != null) scaleDetector.onTouchEvent(ev);
        if (gestureDetector != null) gestureDetector.onTouchEvent(ev);
        return super.onInterceptTouchEvent(ev);
    }


    /**
     * A duration of zero or less moves the camera at once and leaves isAnimating alone; a longer
     * one sets the flag until the animation finishes or is cancelled.
     */
    private void animateToUpdate(CameraUpdate update, int duration_ms) {
        if (duration_ms <= 0) {
            map.moveCamera(update);
        } else {
            isAnimating = true;
            map.animateCamera(update,  duration_ms, new GoogleMap.CancelableCallback() {
                @Override public void onCancel() { isAnimating = false; }
                @Override public void onFinish() { isAnimating = false; }
            });
        }
    }

    private void clampZoom() {

        if (map.getCameraPosition().zoom > maxZoom) {
            map.moveCamera(CameraUpdateFactory.zoomTo(maxZoom));
        } else if (map.getCameraPosition().zoom < minZoom) {
            map.moveCamera(CameraUpdateFactory.zoomTo(minZoom));
        }
    }

    private CameraUpdate computeZoomUpdate(int x, int y, float zoom) {
        double curZoom = map.getCameraPosition().zoom;
        double zoomMod = 1.0 / zoom;
        LatLng zoomPoint = map.getProjection().fromScreenLocation(new Point(x, y));
        LatLng centerPoint = map.getCameraPosition().target;
        // Adds the base-2 log of the scale factor, so a factor of 2 adds one level and 0.5 removes
        // one; the result is then clamped to minZoom..maxZoom.
        double newZoom = curZoom + (Math.log(zoom)/Math.log(2));
        if (newZoom < minZoom) newZoom = minZoom;
        else if (newZoom > maxZoom) newZoom = maxZoom;
        double dX = normalizeLongitude(zoomPoint.longitude) - normalizeLongitude(centerPoint.longitude);
        // Wraps the difference into -180..180 so it takes the short way across the antimeridian:
        // 179 and -179 normalise to 179 and 181, which gives -2.
        if (dX > 180) dX -= 360; else if (dX < -180) dX += 360;
        double dY = zoomPoint.latitude - centerPoint.latitude;
        // Because zoomMod is 1/zoom, the multiplier is 1 - zoom. For the double-tap factor 2 it is
        // -1, so the new centre equals the touched point; a pinch factor of 1.1 moves the centre a
        // tenth of the way toward the focus.
        dX *= (1f - (1f/zoomMod));
        dY *= (1f - (1f/zoomMod));
        LatLng newCenter = new LatLng(centerPoint.latitude - dY, normalizeLongitude(centerPoint.longitude) - dX);
        return CameraUpdateFactory.newLatLngZoom(newCenter, (float) newZoom);
    }

    /**
     * Maps longitude into 0..360.
     */
    private double normalizeLongitude(double lon) {
        while (lon > 360) lon -= 360;
        while (lon < -360) lon += 360;
        // For example, -90 becomes 270 and 725 becomes 5.
        return lon < 0 ? lon + 360 : lon;
    }

    private class PinchZoomListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            if (!isAnimating) {
                // Duration 0 applies each pinch step at once. Returning true makes the detector
                // measure the next factor from this event, so the steps compound.
                animateToUpdate(computeZoomUpdate((int)detector.getFocusX(), (int)detector.getFocusY(), detector.getScaleFactor()), 0);
                return true;
            } else return false;
        }

    }

    private class DoubleTapListener extends GestureDetector.SimpleOnGestureListener {


        /**
         * Doubles the scale, which is one zoom level per double tap.
         */
        final float zoomFactor = 2f;

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            if (!isAnimating) {
                animateToUpdate(computeZoomUpdate((int)e.getX(), (int)e.getY(), zoomFactor), 250);
                return true;
            } else return false;
        }

    }

}
