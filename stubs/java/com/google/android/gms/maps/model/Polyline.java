// Stand-in for Google Play services Maps (com.google.android.gms.maps): a line on the map.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A map line; getPoints returns its internal list, and edits to it trigger no changed() call,
 * unlike Maps, whose returned list is detached from the line.
 */
public final class Polyline extends Overlay {
    private final List<LatLng> points;
    private final int color;
    private final float width;

    public Polyline(Owner owner, PolylineOptions options) {
        super(owner, options.getZIndex());
        points = new ArrayList<>(options.getPoints());
        color = options.getColor();
        width = options.getWidth();
    }

    public List<LatLng> getPoints() {
        return points;
    }

    public int getColor() {
        return color;
    }

    public float getWidth() {
        return width;
    }
}
