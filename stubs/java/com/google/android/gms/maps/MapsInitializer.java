// Stand-in for Google Play services Maps (com.google.android.gms.maps): readies the maps API; the
// stand-in needs nothing readied, so it reports success (ConnectionResult.SUCCESS).
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {
    private MapsInitializer() {
    }

    public static synchronized int initialize(Context context) {
        if (context == null) throw new NullPointerException("context");
        return 0;
    }
}
