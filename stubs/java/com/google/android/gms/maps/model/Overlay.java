// Stand-in for Google Play services Maps (com.google.android.gms.maps): what markers, polylines,
// polygons and circles share: the map that holds them, which redraws or drops them.
package com.google.android.gms.maps.model;

public abstract class Overlay {
    /** The map side of an overlay (implemented by the stand-in's GoogleMap). */
    public interface Owner {
        void onOverlayChanged();

        void onOverlayRemoved(Overlay overlay);
    }

    private final Owner owner;
    private float zIndex;

    protected Overlay(Owner owner, float zIndex) {
        this.owner = owner;
        this.zIndex = zIndex;
    }

    protected void changed() {
        owner.onOverlayChanged();
    }

    public void remove() {
        owner.onOverlayRemoved(this);
    }

    public float getZIndex() {
        return zIndex;
    }

    public void setZIndex(float zIndex) {
        this.zIndex = zIndex;
        changed();
    }
}
