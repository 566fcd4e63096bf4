// Stand-in for Google Play services Maps (com.google.android.gms.maps): a circle on the map.
package com.google.android.gms.maps.model;

/**
 * A map circle whose getters read its CircleOptions live, so later changes to those options show
 * through, while in Maps a circle's values are fixed when it is added.
 */
public final class Circle extends Overlay {
    private final CircleOptions options;

    public Circle(Owner owner, CircleOptions options) {
        super(owner, 0);
        this.options = options;
    }

    public LatLng getCenter() {
        return options.getCenter();
    }

    public double getRadius() {
        return options.getRadius();
    }

    public int getFillColor() {
        return options.getFillColor();
    }

    public int getStrokeColor() {
        return options.getStrokeColor();
    }

    public float getStrokeWidth() {
        return options.getStrokeWidth();
    }
}
