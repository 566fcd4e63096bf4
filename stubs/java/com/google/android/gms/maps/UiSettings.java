// Stand-in for Google Play services Maps (com.google.android.gms.maps): which map controls and
// gestures are on. The stand-in draws no controls and knows no zoom gestures, so these settings
// change nothing it shows.
package com.google.android.gms.maps;

public final class UiSettings {
    UiSettings() {
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
    }

    public void setMapToolbarEnabled(boolean enabled) {
    }

    public void setZoomControlsEnabled(boolean enabled) {
    }

    public void setZoomGesturesEnabled(boolean enabled) {
    }
}
