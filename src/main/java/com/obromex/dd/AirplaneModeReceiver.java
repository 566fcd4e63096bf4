/*
 * Handles airplane-mode changes. When the "state" extra is true and "inTripNow" is set, it records
 * a "stop" event on the LocationTracker; the airplane-mode notification is updated with the new
 * state in every case.
 */
package com.obromex.dd;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.obromex.dd.tracking.LocationTracker;
import com.obromex.ubi.utils.AppUtils;

public class AirplaneModeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        boolean state = intent.getExtras().getBoolean("state");
        if (state && UBIApplication.getPreferences().getBoolean("inTripNow", false)) {
            LocationTracker lt = LocationTracker.getInstance(context);
            lt.recordEvent("stop");
        }
        AppUtils.updateAirModeNotification(context, state);
    }

}
