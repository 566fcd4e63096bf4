// Stand-in for Google Play services Maps (com.google.android.gms.maps), which only works against
// Google Play services on a phone: a view showing one GoogleMap. It hands the map to
// getMapAsync callers on the main thread, draws the map's polygons, circles, polylines and
// markers over a plain background (no tiles), and turns taps and drags into marker/map clicks
// and camera moves.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Overlay;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.Polyline;

import java.util.List;

public class MapView extends FrameLayout {
    private final GoogleMap map = new GoogleMap(this);
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean destroyed;
    private float downX, downY, lastX, lastY;
    private boolean dragging;

    public MapView(Context context) {
        super(context);
        setWillNotDraw(false);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
    }

    public MapView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setWillNotDraw(false);
    }

    public MapView(Context context, GoogleMapOptions options) {
        // The options are ignored, unlike the real view, which applies them.
        super(context);
        setWillNotDraw(false);
    }

    /** The callback gets the map on the main thread, unless the view is destroyed first. */
    public void getMapAsync(OnMapReadyCallback callback) {
        // No main-thread check is made, unlike the real MapView, which throws
        // IllegalStateException when getMapAsync is called off the main thread.
        post(() -> {
            if (!destroyed) callback.onMapReady(map);
        });
    }

    public void onCreate(Bundle savedInstanceState) {
        destroyed = false;
    }

    /**
     * Does nothing in this stub, unlike the real view, which needs these lifecycle calls forwarded
     * to run the map.
     */
    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
        destroyed = true;
    }

    public void onLowMemory() {
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w > 0 && h > 0) post(map::loaded);
    }

    boolean hit(Marker marker, float x, float y) {
        PointF p = map.getProjection().toScreen(marker.getPosition());
        Bitmap icon = marker.getIcon() == null ? null : marker.getIcon().getBitmap(getContext());
        float w = icon != null ? icon.getWidth() : 24 * getResources().getDisplayMetrics().density;
        float h = icon != null ? icon.getHeight() : w;
        float left = p.x - marker.getAnchorU() * w, top = p.y - marker.getAnchorV() * h;
        return x >= left && x <= left + w && y >= top && y <= top + h;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Handles only one-finger drags and taps; there is no pinch or double-tap zoom, rotation,
        // tilt or fling as on the real map.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = event.getX();
                downY = lastY = event.getY();
                dragging = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
                if (dragging || Math.hypot(event.getX() - downX, event.getY() - downY) > slop) {
                    dragging = true;
                    map.pan(event.getX() - lastX, event.getY() - lastY);
                    lastX = event.getX();
                    lastY = event.getY();
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (!dragging) map.tap(event.getX(), event.getY());
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int type = map.getMapType();
        canvas.drawColor(type == GoogleMap.MAP_TYPE_SATELLITE || type == GoogleMap.MAP_TYPE_HYBRID
                ? 0xff3b4a3a : type == GoogleMap.MAP_TYPE_NONE ? 0xfff0f0f0 : 0xffe8e4d8);
        Projection projection = map.getProjection();
        for (Overlay overlay : map.getOverlays()) {
            if (overlay instanceof Polygon) {
                Polygon polygon = (Polygon) overlay;
                Path path = path(projection, polygon.getPoints(), true);
                fill(canvas, path, polygon.getFillColor());
                stroke(canvas, path, polygon.getStrokeColor(), polygon.getStrokeWidth());
            } else if (overlay instanceof Circle) {
                Circle circle = (Circle) overlay;
                PointF c = projection.toScreen(circle.getCenter());
                Path path = new Path();
                path.addCircle(c.x, c.y, (float) circle.getRadius() * projection.pixelsPerMeter(circle.getCenter().latitude), Path.Direction.CW);
                fill(canvas, path, circle.getFillColor());
                stroke(canvas, path, circle.getStrokeColor(), circle.getStrokeWidth());
            } else if (overlay instanceof Polyline) {
                Polyline line = (Polyline) overlay;
                stroke(canvas, path(projection, line.getPoints(), false), line.getColor(), line.getWidth());
            } else if (overlay instanceof Marker) {
                drawMarker(canvas, projection, (Marker) overlay);
            }
        }
    }

    private static Path path(Projection projection, List<LatLng> points, boolean close) {
        Path path = new Path();
        for (int i = 0; i < points.size(); i++) {
            PointF p = projection.toScreen(points.get(i));
            if (i == 0) path.moveTo(p.x, p.y);
            else path.lineTo(p.x, p.y);
        }
        if (close) path.close();
        return path;
    }

    private void fill(Canvas canvas, Path path, int color) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
        canvas.drawPath(path, paint);
    }

    private void stroke(Canvas canvas, Path path, int color, float width) {
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(width);
        paint.setColor(color);
        canvas.drawPath(path, paint);
    }

    private void drawMarker(Canvas canvas, Projection projection, Marker marker) {
        PointF p = projection.toScreen(marker.getPosition());
        Bitmap icon = marker.getIcon() == null ? null : marker.getIcon().getBitmap(getContext());
        if (icon != null) {
            canvas.drawBitmap(icon, p.x - marker.getAnchorU() * icon.getWidth(), p.y - marker.getAnchorV() * icon.getHeight(), null);
        } else {
            // the default pin: a red dot above the point
            float r = 12 * getResources().getDisplayMetrics().density;
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0xffd93025);
            canvas.drawCircle(p.x, p.y - r, r, paint);
        }
    }
}
