// Stand-in for Google Play services Maps (com.google.android.gms.maps): a filled shape on the map.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A filled shape; getPoints returns the polygon's internal list, and edits to it trigger no
 * changed() call, unlike Maps, whose returned list is detached from the polygon.
 */
public final class Polygon extends Overlay {
    private final List<LatLng> points;
    private int fillColor;
    private final int strokeColor;
    private final float strokeWidth;

    public Polygon(Owner owner, PolygonOptions options) {
        super(owner, 0);
        points = new ArrayList<>(options.getPoints());
        fillColor = options.getFillColor();
        strokeColor = options.getStrokeColor();
        strokeWidth = options.getStrokeWidth();
    }

    public List<LatLng> getPoints() {
        return points;
    }

    public int getFillColor() {
        return fillColor;
    }

    public void setFillColor(int color) {
        fillColor = color;
        changed();
    }

    public int getStrokeColor() {
        return strokeColor;
    }

    public float getStrokeWidth() {
        return strokeWidth;
    }
}
