// Stand-in for Google Play services Maps (com.google.android.gms.maps): options a map view is
// made with (the app sets none).
package com.google.android.gms.maps;

public final class GoogleMapOptions {
}
