// Stand-in for Google Play services Maps (com.google.android.gms.maps): a marker on the map.
package com.google.android.gms.maps.model;

/**
 * A map marker; its icon and anchor getters exist only in this stub, as Maps' Marker only sets
 * those two.
 */
public final class Marker extends Overlay {
    private LatLng position;
    private BitmapDescriptor icon;
    private final String title;
    private final float anchorU, anchorV;
    private Object tag;

    public Marker(Owner owner, MarkerOptions options) {
        super(owner, options.getZIndex());
        if (options.getPosition() == null) throw new IllegalArgumentException("no position");
        position = options.getPosition();
        icon = options.getIcon();
        title = options.getTitle();
        anchorU = options.getAnchorU();
        anchorV = options.getAnchorV();
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
        changed();
    }

    public BitmapDescriptor getIcon() {
        return icon;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
        changed();
    }

    public String getTitle() {
        return title;
    }

    public float getAnchorU() {
        return anchorU;
    }

    public float getAnchorV() {
        return anchorV;
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }
}
